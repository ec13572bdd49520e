/*
 * Keeps one emulated Imoka per test JVM and drives it as a user would. start builds the shared
 * folder and servers once, then launches the MIDlet when none is running and waits until its menu
 * exists and its chat client is connected. restart runs the MIDlet's own destroy path first, so
 * each test gets a fresh one. Screen actions reach private MicroEmulator members by reflection and
 * call command listeners directly, and each wait polls until a condition holds or ten seconds
 * pass.
 */
package view;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.chat.ChatClient;
import app.chat.Message;
import app.chat.ProxyServer;
import app.chat2.LicenceServer;

/**
 * Test helper: the MIDlet started in MicroEmulator against the stand-in servers on 127.0.0.1, and
 * the user's actions on its screens.
 */
public class Phone {
    /**
     * Name and password the proxy server is started with; join enters them to reach the shared
     * folder.
     */
    public static final String COMPUTER = "PC";
    public static final String PASSWORD = "secret";
    /**
     * Temporary folder the proxy serves, holding docs/photo.png and notes.txt; it is set on the
     * first start and kept for the whole run.
     */
    public static File shared;
    public static ProxyServer proxy;

    /** The running Imoka, started (again after an Exit) when there is none. */
    public static synchronized Imoka start() throws Exception {
        // The fixture is built only on the first call; a non-null proxy marks that it already
        // exists.
        if (proxy == null) {
            System.setProperty("server.host", "127.0.0.1");
            System.setProperty("java.awt.headless", "true");
            shared = Files.createTempDirectory("shared").toFile();
            new File(shared, "docs").mkdir();
            // Noise, so that the picture takes several blocks.
            BufferedImage photo = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
            // A fixed seed makes the same noise, and so the same photo bytes, on every run.
            Random random = new Random(1);
            for (int x = 0; x < 80; x++)
                for (int y = 0; y < 60; y++)
                    photo.setRGB(x, y, random.nextInt(0xffffff));
            ImageIO.write(photo, "png", new File(shared, "docs/photo.png"));
            Files.write(new File(shared, "notes.txt").toPath(), "hello".getBytes());
            proxy = new ProxyServer(COMPUTER, PASSWORD, shared);
            proxy.start();
            LicenceServer.start();
        }
        // A running Imoka is reused; otherwise the emulator is launched headless with the system
        // class loader.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof Imoka)) {
            Headless.main(new String[] { "--appclassloader", "system", "view.Imoka" });
            await(() -> imoka() != null && imoka().mainMenu != null);
            ChatClient client = (ChatClient) field(imoka().sessionManager, "messageSender");
            // Callers may send at once, so start returns only after the chat client reports itself
            // connected.
            await(() -> client.connected);
        }
        return imoka();
    }

    /** A new Imoka: the running one is closed through its Exit path first. */
    public static Imoka restart() throws Exception {
        Imoka old = start();
        old.destroyApp(true);
        await(() -> imoka() == null);
        return start();
    }

    /** Menu, "File Sharing", the name and password, Join. */
    public static void join(Imoka imoka, String computer, String password) throws Exception {
        Form form = (Form) open(imoka, "File Sharing");
        ((TextField) form.get(0)).setString(computer);
        ((TextField) form.get(1)).setString(password);
        press(form, "Join");
    }

    /** Shows the menu and chooses that entry; the screen it opens. */
    public static Displayable open(Imoka imoka, String entry) throws Exception {
        imoka.setScreen(imoka.mainMenu);
        awaitScreen(imoka.mainMenu);
        choose(imoka.mainMenu, entry);
        // The chosen entry may open its screen later, so this waits for any screen other than the
        // menu and returns that screen, whatever it is.
        await(() -> current() != imoka.mainMenu);
        return current();
    }

    /** The last message the MIDlet handed to its connection. */
    public static Message lastSent(Imoka imoka) throws Exception {
        return (Message) field(field(field(imoka.sessionManager, "messageSender"), "connection"),
                "pendingMessage");
    }

    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static Imoka imoka() {
        return MIDletBridge.getCurrentMIDlet() instanceof Imoka ? (Imoka) MIDletBridge.getCurrentMIDlet() : null;
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds; on failure it names the screen being shown.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting; current screen: " + describe(current()));
            Thread.sleep(20);
        }
    }

    public static void awaitScreen(Displayable screen) throws InterruptedException {
        await(() -> current() == screen);
    }

    /** Waits for an alert whose title or text holds that part. */
    public static Alert awaitAlert(String part) throws InterruptedException {
        // Title and text are joined with a newline so that a part can match either one; a missing
        // title appears as "null".
        await(() -> current() instanceof Alert && (current().getTitle() + "\n" + ((Alert) current()).getString()).contains(part));
        return (Alert) current();
    }

    public static String describe(Displayable d) {
        if (d instanceof Alert)
            return "Alert " + d.getTitle() + ": " + ((Alert) d).getString();
        return d == null ? "none" : d.getClass().getSimpleName() + " " + d.getTitle();
    }

    /** Fires the command with that label on the screen, as the user pressing it. */
    public static void press(Displayable screen, String label) throws Exception {
        Command command = command(screen, label);
        if (command == null)
            throw new AssertionError("no command " + label + " on " + describe(screen));
        fire(screen, command);
    }

    public static Command command(Displayable screen, String label) throws Exception {
        // The commands live in a private Vector on Displayable; the first one with a matching
        // label wins, and null means there is none.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(screen);
        for (int i = 0; i < commands.size(); i++)
            if (((Command) commands.elementAt(i)).getLabel().equals(label))
                return (Command) commands.elementAt(i);
        return null;
    }

    public static void fire(Displayable screen, Command command) throws Exception {
        // The listener is called on the caller's thread, not on the emulator's event thread.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((javax.microedition.lcdui.CommandListener) listener.invoke(screen)).commandAction(command, screen);
    }

    /** Chooses the row with that text in an implicit list. */
    public static void choose(List list, String row) throws Exception {
        // Selecting first matters, because an implicit list acts on its selected row when
        // SELECT_COMMAND fires.
        list.setSelectedIndex(indexOf(list, row), true);
        fire(list, List.SELECT_COMMAND);
    }

    public static int indexOf(List list, String row) {
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(row))
                return i;
        throw new AssertionError("no row " + row + " in " + describe(list));
    }

    public static void awaitRows(List list, String... rows) throws InterruptedException {
        // Rows must match in count and order, so a partial listing keeps the wait going.
        await(() -> Arrays.equals(rows, rows(list)));
    }

    public static String[] rows(List list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = list.getString(i);
        return rows;
    }
}
