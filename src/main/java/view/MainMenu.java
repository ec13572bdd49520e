/*
 * A List menu with three forms: choosing an entry opens its form, and Join on a form hands the
 * typed values to imoka.sessionManager, which then owns the join. The constructor ends in
 * showMenu, which reads imoka.storage, so the storage must exist before MainMenu is made. Back on
 * any form returns to the menu, and Exit destroys the MIDlet. returnScreen and groupName are
 * written here just before a join starts and are public for other screens to read. OK on the
 * licence form starts its worker. showMenu can be called again to add or drop the Activate entry.
 */
package view;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import app.chat2.FileShareSession;
import app.chat2.LicenceActivationForm;

/**
 * The main menu: licence activation while no licence is saved, file sharing and chat, each with
 * its form.
 */
public class MainMenu extends List implements CommandListener {
    /**
     * commandAction matches the chosen entry by these labels, and the two forms take them as
     * titles.
     */
    private static final String ACTIVATE = "Activate";
    private static final String FILE_SHARING = "File Sharing";
    private static final String CHAT = "Chat";
    /** The screen FileShareSession shows join errors over. */
    public Displayable returnScreen;
    /** The group name of the chat being joined. */
    public String groupName;
    /** The screen the chat's "File Browser" command shows. */
    public Displayable mainScreen;
    private Imoka imoka;
    private Form fileSharingForm;
    private TextField computerNameField;
    private TextField passwordField;
    private Form chatForm;
    private ChoiceGroup roomChoice;
    private TextField groupNameField;
    private TextField nicknameField;
    private LicenceActivationForm licenceForm;
    private Command joinCommand;
    private Command okCommand;
    private Command backCommand;
    private Command exitCommand;

    public MainMenu(Imoka imoka) {
        super("Menu", List.IMPLICIT);
        this.imoka = imoka;
        // Starts as the menu itself until some other code sets it.
        mainScreen = this;
        // The file sharing and chat forms share one Join command, so commandAction tells them
        // apart by the displayable the command came from.
        joinCommand = new Command("Join", Command.OK, 1);
        okCommand = new Command("OK", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        exitCommand = new Command("Exit", Command.EXIT, 1);

        fileSharingForm = new Form(FILE_SHARING);
        computerNameField = new TextField("Computer name:", "", 64, TextField.ANY);
        passwordField = new TextField("Password:", "", 64, TextField.PASSWORD);
        fileSharingForm.append(computerNameField);
        fileSharingForm.append(passwordField);

        chatForm = new Form(CHAT);
        // Index 0 must stay "Public": isPublicRoom tests only for index 0.
        roomChoice = new ChoiceGroup("Room:", ChoiceGroup.EXCLUSIVE,
                new String[] { "Public", "Private" }, null);
        groupNameField = new TextField("Group name:", "", 64, TextField.ANY);
        nicknameField = new TextField("Nickname:", "", 64, TextField.ANY);
        chatForm.append(roomChoice);
        chatForm.append(groupNameField);
        chatForm.append(nicknameField);

        licenceForm = new LicenceActivationForm(imoka);
        fileSharingForm.addCommand(joinCommand);
        chatForm.addCommand(joinCommand);
        licenceForm.addCommand(okCommand);

        // Without setCommandListener(this) on each form, Back, Join and OK would reach no handler
        // here.
        Form[] forms = { fileSharingForm, chatForm, licenceForm };
        for (int i = 0; i < forms.length; i++) {
            forms[i].addCommand(backCommand);
            forms[i].setCommandListener(this);
        }
        addCommand(exitCommand);
        setCommandListener(this);
        showMenu();
    }

    /** Lists the entries again: "Activate" first while no licence is saved. */
    public void showMenu() {
        // Clearing first keeps repeated calls from doubling the entries.
        deleteAll();
        if (!imoka.storage.hasLicence())
            append(ACTIVATE, null);
        append(FILE_SHARING, null);
        append(CHAT, null);
    }

    public boolean isPublicRoom() {
        return roomChoice.getSelectedIndex() == 0;
    }

    public String getNickname() {
        return nicknameField.getString();
    }

    /**
     * The first four branches match a command by identity; the last two catch any other command,
     * in practice Join, by the form it came from.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            imoka.destroyApp(true);
        } else if (command == backCommand) {
            imoka.setScreen(this);
        } else if (command == SELECT_COMMAND) {
            // Matching by text rather than index is needed because the indexes shift: with a
            // licence saved, "File Sharing" is row 0, without one it is row 1.
            String entry = getString(getSelectedIndex());
            // Anything that is neither Activate nor File Sharing is taken as Chat.
            if (entry.equals(ACTIVATE))
                imoka.setScreen(licenceForm);
            else if (entry.equals(FILE_SHARING))
                imoka.setScreen(fileSharingForm);
            else
                imoka.setScreen(chatForm);
        } else if (command == okCommand) {
            licenceForm.startWorker();
        } else if (displayable == fileSharingForm) {
            // Set before the join starts, so an error shown over returnScreen leads back to the
            // form the user came from.
            returnScreen = fileSharingForm;
            String computerName = computerNameField.getString();
            imoka.sessionManager.showStatus(0, computerName);
            imoka.sessionManager.joinSession(computerName, passwordField.getString());
        } else if (displayable == chatForm) {
            returnScreen = chatForm;
            groupName = groupNameField.getString();
            imoka.sessionManager.showStatus(0, groupName);
            // The public or private mode follows the room choice; the group and nickname are
            // passed as typed, even when empty.
            imoka.sessionManager.startChat(isPublicRoom() ? FileShareSession.PUBLIC_CHAT_MODE
                    : FileShareSession.PRIVATE_CHAT_MODE, groupName, getNickname());
        }
    }
}
