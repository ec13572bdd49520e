/*
 * Each test restarts the MIDlet, joins the shared computer with the Phone helpers and waits for
 * the root listing. Listings show five fixed rows, Home, Up, Refresh, Back and Forward, then
 * folders, then files. The tests cover a wrong password, walking paths and the Back and Forward
 * history, Refresh against changed folders, stored listings after the connection drops, and
 * opening a file in the phone's browser.
 */
package app.chat2;

import static org.junit.Assert.*;
import static view.Phone.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

import app.chat.ProxyServer;
import view.Imoka;

public class FileBrowserScreenTest {
    private Imoka imoka;
    private FileBrowserScreen browser;

    @Before
    public void joined() throws Exception {
        imoka = restart();
        browser = imoka.fileBrowser;
        join(imoka, COMPUTER, PASSWORD);
        // Five fixed navigation rows come first, then folders, then files.
        awaitRows(browser, "Home", "Up", "Refresh", "Back", "Forward", "docs", "notes.txt");
    }

    @Test
    public void joinListsTheRootFoldersThenFiles() throws Exception {
        awaitScreen(browser);
        assertEquals("root", browser.getTitle());
    }

    @Test
    public void wrongPasswordShowsTheJoinErrorOverTheLoginForm() throws Exception {
        join(imoka, COMPUTER, "wrong");
        // returnScreen is read before the alert is dismissed, so the check compares it with the
        // screen shown next.
        Alert alert = awaitAlert("Error joining");
        Displayable form = imoka.mainMenu.returnScreen;
        fire(alert, Alert.DISMISS_COMMAND);
        awaitScreen(form);
        assertEquals("File Sharing", current().getTitle());
    }

    @Test
    public void browsingAsksTheServerForEachPath() throws Exception {
        choose(browser, "docs");
        awaitRows(browser, "Home", "Up", "Refresh", "Back", "Forward", "photo.png");
        assertEquals("docs\\", browser.getTitle());
        // Rows 3 and 4 are Back and Forward; their icons switch to the off images when history has
        // nothing in that direction.
        assertSame(browser.backIcon, browser.getImage(3));
        choose(browser, "Back");
        awaitRows(browser, "Home", "Up", "Refresh", "Back", "Forward", "docs", "notes.txt");
        assertSame(browser.backOffIcon, browser.getImage(3));
        assertSame(browser.forwardIcon, browser.getImage(4));
        choose(browser, "Forward");
        awaitRows(browser, "Home", "Up", "Refresh", "Back", "Forward", "photo.png");
        assertSame(browser.forwardOffIcon, browser.getImage(4));
        choose(browser, "Up");
        awaitRows(browser, "Home", "Up", "Refresh", "Back", "Forward", "docs", "notes.txt");
        assertEquals("root", browser.getTitle());
        choose(browser, "docs");
        awaitRows(browser, "Home", "Up", "Refresh", "Back", "Forward", "photo.png");
        choose(browser, "Home");
        awaitRows(browser, "Home", "Up", "Refresh", "Back", "Forward", "docs", "notes.txt");
        // Home is the empty path, which the title shows as "root".
        assertEquals("", browser.getCurrentPath());
        // A step taken after Back leaves Forward nothing to reach.
        choose(browser, "Back");
        awaitRows(browser, "Home", "Up", "Refresh", "Back", "Forward", "photo.png");
        choose(browser, "Up");
        awaitRows(browser, "Home", "Up", "Refresh", "Back", "Forward", "docs", "notes.txt");
        assertSame(browser.forwardOffIcon, browser.getImage(4));
        // goUp drops the last segment: "docs\old\" becomes "docs\", and from "docs\" it reaches
        // the root.
        browser.setCurrentPath("docs\\old\\");
        browser.goUp();
        assertEquals("docs\\", browser.getCurrentPath());
        browser.goUp();
        assertEquals("root", browser.getTitle());
    }

    @Test
    public void refreshDropsStoredEntriesGoneFromTheFolder() throws Exception {
        File gone = new File(shared, "gone.txt");
        assertTrue(gone.createNewFile());
        choose(browser, "Refresh");
        awaitRows(browser, "Home", "Up", "Refresh", "Back", "Forward", "docs", "gone.txt", "notes.txt");
        // gone.txt is stored along with docs and notes.txt, three entries in all.
        assertEquals(3, imoka.storage.findDirectory("").length);
        assertTrue(gone.delete());
        choose(browser, "Refresh");
        awaitRows(browser, "Home", "Up", "Refresh", "Back", "Forward", "docs", "notes.txt");
        // After the second Refresh, gone.txt is gone from storage too, not only from the rows.
        assertArrayEquals(new String[] { "di*docs", "fi*notes.txt" }, imoka.storage.findDirectory(""));
    }

    @Test
    public void afterTheConnectionDropsTheStoredListingsAreShown() throws Exception {
        choose(browser, "docs");
        awaitRows(browser, "Home", "Up", "Refresh", "Back", "Forward", "photo.png");
        // proxy and shared come from the Phone helper; the finally block starts a new server so
        // later tests have one.
        proxy.close();
        try {
            awaitAlert("Disconnected");
            browser.trimListing();
            // Refresh while offline shows an alert, and the rows stay as the stored listing for
            // docs.
            choose(browser, "Refresh");
            awaitAlert("You are no connected");
            assertArrayEquals(new String[] { "Home", "Up", "Refresh", "Back", "Forward", "photo.png" }, rows(browser));
        } finally {
            proxy = new ProxyServer(COMPUTER, PASSWORD, shared);
            proxy.start();
        }
    }

    @Test
    public void openInBrowserAsksThePlatformForTheFileAddress() throws Exception {
        List<String> requests = new ArrayList<>();
        // Captures the messages the emulator reports, among them the address passed to
        // platformRequest.
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        browser.openInBrowser("notes.txt", "127.0.0.1", "8080");
        // The address is built from host, port and file name.
        await(() -> requests.contains(
                "MIDlet requests that the device handle the following URL: http://127.0.0.1:8080/?event=retrieve_file&file_name=notes.txt"));
    }
}
