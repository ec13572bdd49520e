package view;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import app.chat2.ChatersScreen;
import app.chat2.FileBrowserScreen;
import app.chat2.FileShareSession;
import app.chat2.MediaPlayerCanvas;
import app.chat2.SavedFilesScreen;

/**
 * The MIDlet: creates the screens and the session, opens the connection to the server and shows
 * the splash screen.
 */
public class Imoka extends MIDlet {
    public Storage storage;
    public MainMenu mainMenu;
    public FileShareSession sessionManager;
    public ChatersScreen chatService;
    public FileBrowserScreen fileBrowser;
    public SavedFilesScreen savedFiles;
    public MediaPlayerCanvas mediaPlayer;
    private Timer timer;

    protected void startApp() {
        // The host calls startApp again after a pause; everything is made once.
        if (storage != null)
            return;
        storage = new Storage();
        fileBrowser = new FileBrowserScreen(this);
        savedFiles = new SavedFilesScreen(this);
        mediaPlayer = new MediaPlayerCanvas(this);
        chatService = new ChatersScreen(this);
        sessionManager = new FileShareSession(this);
        mainMenu = new MainMenu(this);
        sessionManager.connect();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                sessionManager.checkTimeouts();
            }
        }, 1000, 1000);
        setScreen(mediaPlayer);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        sessionManager.disconnect();
        timer.cancel();
        notifyDestroyed();
    }

    public static void logError(String errorToLog) {
        System.err.println(errorToLog);
    }

    public void setScreen(Displayable screen) {
        Display.getDisplay(this).setCurrent(screen);
    }

    public Displayable getCurrentDisplay() {
        return Display.getDisplay(this).getCurrent();
    }

    /**
     * Shows an alert before next; a timeout of 0 keeps it until it is dismissed.
     */
    public void showAlert(String title, String text, int timeout, final Displayable next) {
        final Alert alert = new Alert(title, text, null, null);
        alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
        final Display display = Display.getDisplay(this);
        // Queued behind the screens already asked for, so that none of them hides the alert.
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(alert, next);
            }
        });
    }
}
