/*
 * Exercises the file-sharing session through the running MIDlet. Each test starts a fresh Imoka,
 * joins the shared computer and browses into docs. It then either drives the screens or feeds
 * hand-built protocol messages straight into dispatchMessage. Outgoing traffic is checked through
 * lastSent, which reads the connection's last pending message, so "nothing was sent" is asserted
 * by comparing message identity before and after. Transfers are started with sendFile, and their
 * state is read from the public currentTransfer, transferStarted, lastRequestTime and
 * lastActivityTime fields, while the private progress form is reached by reflection.
 */
package app.chat2;

import static org.junit.Assert.*;
import static view.Phone.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

import app.chat.Element;
import app.chat.Message;
import view.Imoka;
import view.ProgressForm;

public class FileShareSessionTest {
    private Imoka imoka;
    private FileShareSession session;

    @Before
    public void inDocs() throws Exception {
        // Leaves the browser inside docs, where photo.png is the only file, so every test starts
        // from that listing.
        imoka = restart();
        session = imoka.sessionManager;
        join(imoka, COMPUTER, PASSWORD);
        awaitRows(imoka.fileBrowser, "Home", "Up", "Refresh", "Back", "Forward", "docs", "notes.txt");
        choose(imoka.fileBrowser, "docs");
        awaitRows(imoka.fileBrowser, "Home", "Up", "Refresh", "Back", "Forward", "photo.png");
    }

    /**
     * Builds a message from alternating name and value strings; values become bytes in the
     * platform charset, and an odd trailing name is dropped because pairs.length / 2 rounds down.
     */
    static Message message(String... pairs) {
        Element[] elements = new Element[pairs.length / 2];
        for (int i = 0; i < elements.length; i++)
            elements[i] = new Element(pairs[2 * i], pairs[2 * i + 1].getBytes(), null, null);
        return new Message(elements);
    }

    /**
     * One block of a 9-byte file "abc.png" cut into 3 blocks of 3 bytes under key k1, so blocks 0,
     * 1 and 2 carrying "abc", "def" and "ghi" rebuild "abcdefghi".
     */
    static Message block(int number, String data) {
        return message("MessageType", "FILE", "FileSize", "9", "FileKey", "k1", "FileName", "abc.png",
                "TotalBlocks", "3", "BlockSize", "3", "BlockNum", Integer.toString(number), "DataBlock", data);
    }

    @Test
    public void downloadSavesOpensAndOffersToOverwrite() throws Exception {
        byte[] photo = Files.readAllBytes(new File(shared, "docs/photo.png").toPath());
        // The first choice downloads the photo, opens it in the player and stores it under its
        // bare name, not its docs path.
        choose(imoka.fileBrowser, "photo.png");
        awaitScreen(imoka.mediaPlayer);
        assertEquals("photo.png", imoka.mediaPlayer.getTitle());
        assertArrayEquals(photo, imoka.storage.loadFile("photo.png"));
        assertTrue(Arrays.asList(rows(imoka.savedFiles)).contains("photo.png"));

        // Choosing it again finds the stored copy and asks before overwriting, instead of sending
        // a request.
        choose(imoka.fileBrowser, "photo.png");
        awaitScreen(imoka.savedFiles.overwriteForm);
        // The title is cleared so the await below passes only once No has reopened the stored
        // copy, with no transfer started.
        imoka.mediaPlayer.setTitle("");
        press(imoka.savedFiles.overwriteForm, "No");
        await(() -> "photo.png".equals(imoka.mediaPlayer.getTitle()));
        assertNull(session.currentTransfer);

        // Yes downloads anew; the path goes out with backslash separators and a trailing
        // backslash.
        press(imoka.savedFiles.overwriteForm, "Yes");
        assertEquals("FILE", lastSent(imoka).getValue("MessageType"));
        assertEquals("docs\\photo.png\\", lastSent(imoka).getValue("PathFile"));
    }

    @Test
    public void unsupportedTypeIsRefused() throws Exception {
        choose(imoka.fileBrowser, "Up");
        awaitRows(imoka.fileBrowser, "Home", "Up", "Refresh", "Back", "Forward", "docs", "notes.txt");
        Message before = lastSent(imoka);
        choose(imoka.fileBrowser, "notes.txt");
        awaitAlert("This phone doesn't have enough support for this file.");
        // The same message object means the text file was refused before any request left.
        assertSame(before, lastSent(imoka));
    }

    @Test
    public void directoryListingsSplitTheBlocks() throws Exception {
        // Each name in a block ends with "*", and the counts say how many entries to take; the
        // five navigation rows always stay on top.
        session.dispatchMessage(message("MessageType", "DIR_REQ", "DirsBlock", "a*b*", "FilesBlock", "c.png*",
                "NumDirsBlock", "2", "NumFilesBlock", "1"));
        assertArrayEquals(new String[] { "Home", "Up", "Refresh", "Back", "Forward", "a", "b", "c.png" },
                rows(imoka.fileBrowser));
        // An empty listing leaves just the five navigation rows.
        session.dispatchMessage(message("MessageType", "DIR_REQ", "NumDirsBlock", "0", "NumFilesBlock", "0"));
        assertEquals(5, imoka.fileBrowser.size());
    }

    @Test
    public void blocksAreAskedForUntilTheFileIsWhole() throws Exception {
        // Progress form items 1 and 2 show the file size and the total block count from the first
        // block's header.
        Form progress = (Form) field(session, "statusView");
        session.sendFile("abc.png\\");
        session.dispatchMessage(block(1, "def"));
        assertEquals("9", ((StringItem) progress.get(1)).getText());
        assertEquals("3", ((StringItem) progress.get(2)).getText());
        // BlockIn has one character per block, "1" for each block held. With only block 1 in,
        // "010" asks for blocks 0 and 2, and Ack stays "0" while the file is incomplete.
        Message request = lastSent(imoka);
        assertEquals("FILE_REQ", request.getValue("MessageType"));
        assertEquals("010", request.getValue("BlockIn"));
        assertEquals("0", request.getValue("Ack"));

        // An END with another file's key is ignored, while one with the current key resends the
        // same request as a new message.
        session.dispatchMessage(message("MessageType", "END", "FileKey", "other"));
        assertSame(request, lastSent(imoka));
        session.dispatchMessage(message("MessageType", "END", "FileKey", "k1"));
        assertNotSame(request, lastSent(imoka));
        assertEquals("010", lastSent(imoka).getValue("BlockIn"));

        // Blocks may arrive out of order. Once all three are in, the last request acknowledges
        // with "1" and "111", the bytes are stored and the transfer is dropped.
        session.dispatchMessage(block(0, "abc"));
        session.dispatchMessage(block(2, "ghi"));
        assertEquals("1", lastSent(imoka).getValue("Ack"));
        assertEquals("111", lastSent(imoka).getValue("BlockIn"));
        assertArrayEquals("abcdefghi".getBytes(), imoka.storage.loadFile("abc.png"));
        assertNull(session.currentTransfer);
    }

    @Test
    public void timeoutsResendTheRequestThenDropTheTransfer() throws Exception {
        session.sendFile("abc.png\\");
        session.dispatchMessage(block(0, "abc"));
        Message request = lastSent(imoka);
        // Right after a request, checkTimeouts sends nothing.
        session.checkTimeouts();
        assertSame(request, lastSent(imoka));
        // Moving the request time back makes the next check resend the request for the blocks
        // still missing, here blocks 1 and 2.
        session.lastRequestTime -= 31000;
        session.checkTimeouts();
        assertNotSame(request, lastSent(imoka));
        assertEquals("100", lastSent(imoka).getValue("BlockIn"));

        // Once no activity has been seen for longer than timeoutMillis, the transfer is cancelled
        // by its key and dropped.
        session.lastActivityTime -= session.timeoutMillis + 1;
        session.checkTimeouts();
        assertEquals("FILE_CANCEL", lastSent(imoka).getValue("MessageType"));
        assertEquals("k1", lastSent(imoka).getValue("FileKey"));
        assertNull(session.currentTransfer);
    }

    @Test
    public void cancelOnTheProgressFormCancelsTheTransfer() throws Exception {
        Form progress = (Form) field(session, "statusView");
        session.sendFile("abc.png\\");
        session.dispatchMessage(block(0, "abc"));
        // Cancel on the progress form sends FILE_CANCEL, resets both transfer fields and returns
        // to the file browser.
        press(progress, "Cancel");
        assertEquals("FILE_CANCEL", lastSent(imoka).getValue("MessageType"));
        assertNull(session.currentTransfer);
        assertFalse(session.transferStarted);
        awaitScreen(imoka.fileBrowser);
    }

    @Test
    public void cancelWhileABlockIsHandledWaitsForIt() throws Exception {
        Field statusView = FileShareSession.class.getDeclaredField("statusView");
        statusView.setAccessible(true);
        // The replacement form runs a cancel in the middle of block handling. The wait ends when
        // the cancel thread has finished or is blocked on the session's own monitor, so the hook
        // returns either way and block handling can go on.
        statusView.set(session, new ProgressForm(imoka) {
            public void setTransferred(String transferred) {
                // Cancel from another thread, as the screen does; go on once it has run or waits.
                Thread cancel = new Thread(() -> session.cancelFileTransfer(null));
                cancel.start();
                try {
                    await(() -> {
                        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(cancel.getId());
                        return info == null || info.getLockInfo() != null
                                && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(session);
                    });
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        session.sendFile("abc.png\\");
        session.dispatchMessage(block(0, "abc"));
        // The cancel must still take effect after the block has been handled, leaving no transfer
        // and a FILE_CANCEL as the last message.
        await(() -> session.currentTransfer == null);
        assertEquals("FILE_CANCEL", lastSent(imoka).getValue("MessageType"));
    }

    @Test
    public void singleBlockFilesLeaveTheConnectionWorking() throws Exception {
        File small = new File(shared, "docs/small.png");
        // Four bytes fit in one block, so each download starts and finishes with a single block.
        Files.write(small.toPath(), "tiny".getBytes());
        try {
            // Ten downloads in a row, each after removing the stored copy so that it is fetched
            // again; the Refresh afterwards checks that the connection still answers listings.
            for (int i = 0; i < 10; i++) {
                imoka.storage.removeEntry("small.png", imoka.storage.fileStoreName);
                session.sendFile("docs\\small.png\\");
                await(() -> imoka.storage.hasFile("small.png"));
            }
            choose(imoka.fileBrowser, "Refresh");
            awaitRows(imoka.fileBrowser, "Home", "Up", "Refresh", "Back", "Forward", "photo.png", "small.png");
        } finally {
            // Removed so that later tests still see photo.png as the only file in docs.
            small.delete();
        }
    }
}
