/*
 * Checks the MIDlet's start and exit. A fresh start shows the media canvas first, with Init
 * leading to the three-entry menu; Exit ends the MIDlet, closes its connection and lets a new
 * instance start.
 */
package view;

import static org.junit.Assert.*;

import org.junit.Test;

public class ImokaTest {
    @Test
    public void startShowsSplashThenInitOpensMenu() throws Exception {
        Imoka imoka = Phone.start();
        Phone.awaitScreen(imoka.mediaPlayer);
        Phone.press(imoka.mediaPlayer, "Init");
        Phone.awaitScreen(imoka.mainMenu);
        assertArrayEquals(new String[] { "Activate", "File Sharing", "Chat" }, Phone.rows(imoka.mainMenu));
    }

    @Test
    public void exitFromMenuClosesAtOnce() throws Exception {
        Imoka imoka = Phone.restart();
        Phone.press(imoka.mainMenu, "Exit");
        Phone.await(() -> Phone.imoka() == null);
        // After Exit, the private connection inside the message sender must report itself closed.
        Object connection = Phone.field(Phone.field(imoka.sessionManager, "messageSender"), "connection");
        assertEquals(true, Phone.field(connection, "closed"));
        Imoka again = Phone.start();
        assertNotSame(imoka, again);
        Phone.awaitScreen(again.mediaPlayer);
    }
}
