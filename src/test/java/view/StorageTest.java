/*
 * Checks Storage against a fresh MIDlet: directory listings saved per path and removed by key, and
 * a trial counter that counts free downloads down to zero and then stops a download behind a
 * Register alert.
 */
package view;

import static org.junit.Assert.*;
import static view.Phone.*;

import org.junit.Test;

public class StorageTest {
    @Test
    public void listingsAreStoredPerPathAndRemovedByKey() throws Exception {
        Storage storage = restart().storage;
        storage.saveDirectory("", new String[] { "di*a", "fi*b" });
        storage.saveDirectory("a\\", new String[] { "fi*c" });
        // Saving the root path again replaces its listing rather than adding a second one.
        storage.saveDirectory("", new String[] { "di*a", "fi*b", "fi*d" });
        assertArrayEquals(new String[] { "di*a", "fi*b", "fi*d" }, storage.findDirectory(""));
        assertArrayEquals(new String[] { "fi*c" }, storage.findDirectory("a\\"));
        // A path never saved gives null, not an empty array.
        assertNull(storage.findDirectory("b\\"));
        // A key made of a backslash and an entry removes that entry from the root listing only;
        // the same form of key for fi*c leaves the a\ listing untouched.
        storage.removeEntry("\\fi*b", storage.directoryStoreName);
        storage.removeEntry("\\fi*c", storage.directoryStoreName);
        assertArrayEquals(new String[] { "di*a", "fi*d" }, storage.findDirectory(""));
        assertArrayEquals(new String[] { "fi*c" }, storage.findDirectory("a\\"));
    }

    @Test
    public void theTrialRunsOutAfterItsFreeDownloads() throws Exception {
        Imoka imoka = restart();
        join(imoka, COMPUTER, PASSWORD);
        awaitRows(imoka.fileBrowser, "Home", "Up", "Refresh", "Back", "Forward", "docs", "notes.txt");
        choose(imoka.fileBrowser, "docs");
        awaitRows(imoka.fileBrowser, "Home", "Up", "Refresh", "Back", "Forward", "photo.png");
        // checkLicence reports the downloads left, dropping by one on each incrementDownloadCount
        // until it reaches zero.
        for (int i = Storage.FREE_DOWNLOADS; i > 0; i--) {
            assertEquals(i, imoka.storage.checkLicence());
            imoka.storage.incrementDownloadCount();
        }
        assertEquals(0, imoka.storage.checkLicence());
        app.chat.Message before = lastSent(imoka);
        // With none left, choosing the photo shows a Register alert, sends no request and stores
        // nothing.
        choose(imoka.fileBrowser, "photo.png");
        awaitAlert("Register");
        assertSame(before, lastSent(imoka));
        assertFalse(imoka.storage.hasFile("photo.png"));
    }
}
