/*
 * A waiting form with three text lines: the current step with a name, the size and the bytes
 * received. Callers fill it through showProgress, setTotal and setTransferred and blank it with
 * resetProgress. Cancel asks the session to stop the transfer, then always shows the file browser,
 * whatever step was on screen.
 */
package view;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows what is under way: joining, opening a folder or downloading a file, with the file's size
 * and the bytes received so far.
 */
public class ProgressForm extends Form implements CommandListener {
    /**
     * showProgress indexes this array, so step must be 0, 1 or 2: showProgress(2, "a.txt") shows
     * "Downloading a.txt ...", and a step of 3 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] STEPS = { "Joining ", "Opening folder ", "Downloading " };
    private Imoka imoka;
    private StringItem stepItem;
    private StringItem totalItem;
    private StringItem transferredItem;
    private Command cancelCommand;

    public ProgressForm(Imoka imoka) {
        super("Please wait");
        this.imoka = imoka;
        stepItem = new StringItem(null, "");
        totalItem = new StringItem("Size: ", "");
        transferredItem = new StringItem("Received: ", "");
        append(stepItem);
        append(totalItem);
        append(transferredItem);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public void showProgress(int step, String name) {
        stepItem.setText(STEPS[step] + name + " ...");
    }

    public void setTotal(String total) {
        totalItem.setText(total);
    }

    public void setTransferred(String transferred) {
        transferredItem.setText(transferred);
    }

    public void resetProgress() {
        stepItem.setText("");
        totalItem.setText("");
        transferredItem.setText("");
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == cancelCommand) {
            // The transfer is cancelled before the screen changes.
            imoka.sessionManager.cancelFileTransfer(null);
            imoka.setScreen(imoka.fileBrowser);
        }
    }
}
