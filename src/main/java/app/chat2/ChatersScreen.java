/*
 * Keeps a List of online chat members and also owns the chat screens: chatForm shows recent
 * messages, sendForm composes one, templatesList offers canned phrases, and an inner Canvas picks
 * an emoticon from a grid. One commandAction serves all five displayables, first testing which one
 * fired and then switching screens through imoka.setScreen. addChater and removeChater keep the
 * list rows and the chaters table in step, and a group entry replaces every row. showMessage
 * appends to chatForm and trims the oldest message using the itemsDisplayed flags, which clearChat
 * resets together with the form. The emoticon code chosen in the picker goes out with the next
 * send and is set back to "0" once a send succeeds.
 */
package app.chat2;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import view.Imoka;

public class ChatersScreen extends List implements CommandListener {

    /**
     * The row index in templatesList equals the index here because loadTemplates appends in array
     * order, and commandAction relies on that to look up the chosen phrase.
     */
    private static final String[] templates =
    {
        "Hi ",
        "My name is",
        "Im from ",
        "I like it",
        "would you like",
        "see you ",
        "Move!",
        "Excuse me",
        "bye! ...",
        "hahaha..."
    };
    /**
     * This also sizes itemsDisplayed, and showMessage reads itemsDisplayed[2] directly, so any
     * value below 3 would index past the array.
     */
    private static final int maxMessages = 3; //must be more than 2
    private Image chaterIcon;
    private Image groupIcon;
    /**
     * Maps a display name to "chatter" or "group". The send command reads it to decide whether
     * startChat is also called.
     */
    private Hashtable chaters;
    /**
     * Indexed by emoticon code, with slot 0 left null because code 0 means no emoticon. The whole
     * array is null if any image failed to load.
     */
    public Image[] emoticonImages;
    private List templatesList;
    private Imoka imoka;
    private Form sendForm;
    private Form chatForm;
    private EmoticonPicker emoticonPicker;
    private Command emoticonsCommand;
    private Command templatesCommand;
    private Command chatersCommand;
    private Command fileBrowserCommand;
    private Command exitCommand;
    private TextField messageField;
    private Command sendCommand;
    private Command sendToCommand;
    private Command selectCommand;
    private Command backCommand;
    private Command chatRoomCommand;
    /**
     * Entry k is true when the message k places back from the newest was followed by an emoticon
     * item, so it takes two form items instead of one.
     */
    private boolean itemsDisplayed[] = new boolean[maxMessages];
    /**
     * Counts messages since clearChat. It is only compared with maxMessages and keeps growing past
     * it.
     */
    private int messageCount;

    public ChatersScreen(Imoka imoka) {
        // IMPLICIT means choosing a row fires List.SELECT_COMMAND, which commandAction treats like
        // SendTo.
        super("Chaters online", List.IMPLICIT);
        chaters = new Hashtable();
        this.imoka = imoka;
        try {
            initUi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Image[] loadEmoticonImages() {
        // Loads 24 images. A failure on any one discards them all, logs, and yields null.
        // showMessage checks for null, but the picker preview in commandAction does not.
        Image[] result;
        try {
            Image image1 = Image.createImage("/res/1.png");

            Image image2 = Image.createImage("/res/2.png");

            Image image3 = Image.createImage("/res/3.png");

            Image image4 = Image.createImage("/res/4.png");

            Image image5 = Image.createImage("/res/5.png");

            Image image6 = Image.createImage("/res/6.png");

            Image image7 = Image.createImage("/res/7.png");

            Image image8 = Image.createImage("/res/8.png");

            Image image9 = Image.createImage("/res/9.png");

            Image image10 = Image.createImage("/res/10.png");

            Image image11 = Image.createImage("/res/11.png");

            Image image12 = Image.createImage("/res/12.png");

            Image image13 = Image.createImage("/res/13.png");

            Image image14 = Image.createImage("/res/14.png");

            Image image15 = Image.createImage("/res/15.png");

            Image image16 = Image.createImage("/res/16.png");

            Image image17 = Image.createImage("/res/17.png");

            Image image18 = Image.createImage("/res/18.png");

            Image image19 = Image.createImage("/res/19.png");

            Image image20 = Image.createImage("/res/20.png");

            Image image21 = Image.createImage("/res/21.png");

            Image image22 = Image.createImage("/res/22.png");

            Image image23 = Image.createImage("/res/23.png");

            Image image24 = Image.createImage("/res/24.png");

            // The leading null makes code n map to result[n], so codes 1 to 24 from the picker
            // grid index directly.
            result = new Image[]
            {
                null,
                image1,
                image2,
                image3,
                image4,
                image5,
                image6,
                image7,
                image8,
                image9,
                image10,
                image11,
                image12,
                image13,
                image14,
                image15,
                image16,
                image17,
                image18,
                image19,
                image20,
                image21,
                image22,
                image23,
                image24
            };

        } catch (Exception e) {
            imoka.logError("No se cargaron los emoticons.png");
            result = null;
        }
        return result;
    }

    private void initUi() throws Exception {
        emoticonImages = loadEmoticonImages();
        sendForm = new Form("Send Message");
        chatForm = new Form("chat");
        // The same selectCommand and backCommand objects go to both templatesList and
        // emoticonPicker; commandAction tells them apart by checking the displayable before the
        // command.
        emoticonPicker = new EmoticonPicker();
        templatesList = new List("Templates", List.IMPLICIT);
        messageField = new TextField("", "", 256, TextField.ANY);
        chatersCommand = new Command("Chaters", Command.SCREEN, 1);
        fileBrowserCommand = new Command("File Browser", Command.SCREEN, 1);
        exitCommand = new Command("Exit", Command.SCREEN, 3);
        emoticonsCommand = new Command("Emotics", Command.SCREEN, 1);
        templatesCommand = new Command("Templates", Command.SCREEN, 1);
        chatRoomCommand = new Command("ChatRoom", Command.SCREEN, 1);
        backCommand = new Command("Back", Command.EXIT, 1);
        selectCommand = new Command("Select", Command.OK, 1);
        sendCommand = new Command("Send", Command.EXIT, 1);
        sendToCommand = new Command("SendTo", Command.EXIT, 1);

        sendForm.append(messageField);
        sendForm.addCommand(sendCommand);
        sendForm.addCommand(emoticonsCommand);
        sendForm.addCommand(templatesCommand);
        sendForm.addCommand(chatersCommand);
        sendForm.addCommand(chatRoomCommand);
        sendForm.addCommand(fileBrowserCommand);
        sendForm.addCommand(exitCommand);
        templatesList.addCommand(selectCommand);
        templatesList.addCommand(backCommand);
        emoticonPicker.addCommand(selectCommand);
        emoticonPicker.addCommand(backCommand);
        addCommand(sendToCommand);
        addCommand(chatRoomCommand);
        addCommand(fileBrowserCommand);
        addCommand(exitCommand);
        chatForm.addCommand(sendCommand);
        chatForm.addCommand(chatersCommand);
        chatForm.addCommand(fileBrowserCommand);
        chatForm.addCommand(exitCommand);
        templatesList.setCommandListener(this);
        emoticonPicker.setCommandListener(this);
        chatForm.setCommandListener(this);
        sendForm.setCommandListener(this);
        setCommandListener(this);
        // If an icon fails to load it stays null, and List.append accepts a null image, so rows
        // then show without an icon.
        loadChaterIcons();
        loadTemplates();
    }

    public void loadChaterIcons() {
        try {
            chaterIcon = Image.createImage("/res/chateronline.png");
            groupIcon = Image.createImage("/res/group.png");
            imoka.logError("imagechater loaded");

        } catch (Exception e) {
            imoka.logError("Error loading chaterState image");

        }
    }

    public void loadTemplates() {
        for (int i = 0; i < templates.length; i++) {

            templatesList.append(templates[i], null);
        }
    }

    public void addChater(String displayName, boolean isGroup) {

        // A member is appended without checking for an existing row, so adding the same name twice
        // gives two rows but one table entry.
        if (!isGroup) {

            chaters.put(displayName, "chatter");


            append(displayName, chaterIcon);
            imoka.logError("added a new chater:" + displayName);
        } else {
            // A group replaces everything: rows and table are cleared, both form titles name the
            // group, and the group becomes the single row.
            deleteAll();

            chaters.clear();
            chatForm.setTitle(displayName);
            sendForm.setTitle("send to " + displayName);

            chaters.put(displayName, "group");
            append(displayName, groupIcon);

            imoka.logError("added a new chater:" + displayName);
        }

    }

    public void removeChater(String chaterName) {


        //find the chater with the correspond name
        int total = this.size();

        // The row count is read once; breaking right after the delete keeps the shifted indices
        // from mattering. Only the first matching row is removed, and a null name throws
        // NullPointerException when the list has rows.
        for (int i = 0; i < total; i++) {

            String chater = this.getString(i);

            if (chaterName.equals(chater)) //find the one with the same name
            {
                delete(i);
                break;
            }


        }
        chaters.remove(chaterName);
        imoka.logError("added a new chater:" + chaterName);

    }

    /**
     * Dispatches on the source screen first, because several commands (send, back, select, exit,
     * file browser) are shared between screens.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == chatForm) {
            if (command == fileBrowserCommand) {
                // The file browser route pings the server, then prepares and shows the main menu;
                // the same three calls appear for sendForm and this list.
                imoka.sessionManager.pingServer();
                imoka.mainMenu.showMenu();

                imoka.setScreen(imoka.mainMenu.mainScreen);

            } else if (command == sendCommand) {
                imoka.setScreen(sendForm);
            } else if (command == chatersCommand) {
                imoka.setScreen(this);
            } else if (command == exitCommand) {


                // Exit from chatForm and from this list ends the app directly, while Exit from
                // sendForm only calls closeSession.
                imoka.destroyApp(true);
            }
        } else if (displayable == sendForm) {
            if (command == sendCommand) {
                String textSend = messageField.getString();
                // The recipient is whatever row of this list is currently selected, if any.
                int index = this.getSelectedIndex();
                // With nothing selected the name is "", which has no table entry, so chatType is
                // null.
                String chaterName = index == -1 ? "" : this.getString(index);
                String chatType = (String) chaters.get(chaterName);
                // No recipient is passed here; the destination was set earlier by
                // setDestinationChat when a row was chosen in this list.
                boolean sent = imoka.sessionManager.sendChatMessage(textSend, emoticonPicker.selectedCode);

                // For non-group chats startChat is also called with the same text and code,
                // whatever sendChatMessage returned. A row that has no type is a member's.
                if (!"group".equals(chatType)) {
                    imoka.chatService.startChat(imoka.mainMenu.getNickname(), textSend, emoticonPicker.selectedCode);
                }
                // State is reset only on success. On failure the user stays on sendForm with the
                // text and chosen emoticon kept.
                if (sent) {
                    emoticonPicker.selectedCode = "0";


                    imoka.setScreen(chatForm);
                    messageField.setString("");
                    // Item 0 of sendForm is messageField, and a second item can only be the
                    // emoticon preview added when an emoticon is picked.
                    if (sendForm.size() == 2) {
                        sendForm.delete(1);
                    }
                }


            } else if (command == emoticonsCommand) {
                imoka.setScreen(emoticonPicker);
            } else if (command == templatesCommand) {
                imoka.setScreen(templatesList);

            } else if (command == chatersCommand) {
                imoka.setScreen(this);

            } else if (command == chatRoomCommand) {
                imoka.setScreen(chatForm);
            } else if (command == fileBrowserCommand) {
                imoka.sessionManager.pingServer();
                imoka.mainMenu.showMenu();
                imoka.setScreen(imoka.mainMenu.mainScreen);
            } else if (command == exitCommand) {
                imoka.sessionManager.closeSession();
            }

        } else if (displayable == templatesList) {

            if ((command == List.SELECT_COMMAND) || (command == selectCommand)) //selected item then append to messagefield
{
                // The template is appended with a space in front, so "ok" plus "Hi " gives "ok Hi
                // ".
                if (templatesList.getSelectedIndex() != -1) {
                    int index = templatesList.getSelectedIndex();
                    String currentText = messageField.getString();
                    messageField.setString(currentText + " " + templates[index]);
                    imoka.setScreen(sendForm);
                }
            } else if (command == backCommand) {
                imoka.setScreen(sendForm);
            }
        } else if (displayable == this) {

            if ((command == List.SELECT_COMMAND) || (command == sendToCommand)) {

                //select chater and set it in the send message title

                if (this.getSelectedIndex() != -1) {
                    // Choosing a row makes it the destination and retitles both forms before
                    // opening the chat.
                    int index = this.getSelectedIndex();
                    String chatName = this.getString(index);

                    imoka.sessionManager.setDestinationChat(chatName);

                    chatForm.setTitle(chatName);
                    sendForm.setTitle("send to " + chatName);
                    imoka.setScreen(chatForm);
                }
            } else if (command == chatRoomCommand) {
                imoka.setScreen(chatForm);
            } else if (command == fileBrowserCommand) {
                imoka.sessionManager.pingServer();
                imoka.mainMenu.showMenu();
                imoka.setScreen(imoka.mainMenu.mainScreen);
            } else if (command == exitCommand) {
                imoka.destroyApp(true);
            }
        } else if (displayable == emoticonPicker) {
            if (command == selectCommand) {

                // The old preview is removed first so sendForm never holds more than one.
                if (sendForm.size() == 2) {
                    sendForm.delete(1);
                }
                // Records the grid cell under the cursor as selectedCode and puts the cursor back
                // at the top-left cell.
                emoticonPicker.selectEmoticon();

                int code = 0;

                try {
                    // A code that does not parse leaves 0, so no preview is shown.
                    code = Integer.parseInt(emoticonPicker.selectedCode);
                } catch (Exception exc) {
                }
                if (code != 0) {

                    // The code comes from the picker grid, 1 to 24, which matches the
                    // emoticonImages indices.
                    ImageItem preview = new ImageItem("", emoticonImages[code], Item.LAYOUT_NEWLINE_AFTER,
                            "Emotic");
                    sendForm.append(preview);
                }


                imoka.setScreen(sendForm);
            } else if (command == backCommand) {
                imoka.setScreen(sendForm);
            }

        }

    }

    /**
     * Keeps the last maxMessages messages. When a new one exceeds that count, the oldest is
     * removed from the front. It is one StringItem, or two items if it had an emoticon, as
     * recorded in itemsDisplayed[2]. Example: on the 4th message, [2] describes the 1st.
     */
    public void showMessage(String speaker, String message, String emoticon) {

        imoka.logError("itemsDisplayed[2]" + itemsDisplayed[2]);
        imoka.logError("itemsDisplayed[1]" + itemsDisplayed[1]);
        imoka.logError("itemsDisplayed[0]" + itemsDisplayed[0]);

        //show next message and delete after the third message

        messageCount++;


        // A non-numeric emoticon prints a trace and leaves 0, so the message is shown as text
        // only.
        int emoCode = 0;

        try {
            emoCode = Integer.parseInt(emoticon);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Once past maxMessages, exactly one message is dropped per new one. The flag for the
        // oldest decides whether it used one item or two.
        if (messageCount > maxMessages) {

            if (!(itemsDisplayed[2])) //small message before
            {

                chatForm.delete(0);

            } else {
                chatForm.delete(0);
                chatForm.delete(0);
            }
        }

        // A speaker "A" with message "hi" gives the line "A> hi" followed by a newline.
        String appendString = speaker + "> " + message + "\n";
        StringItem stringItem = new StringItem(null, appendString);
        chatForm.append(stringItem);



        // Codes outside 1 to length-1 are ignored, as is everything when the images did not load;
        // the flag then records a one-item message.
        if (emoCode > 0 && emoticonImages != null && emoCode < emoticonImages.length) {
            ImageItem emoticonItem = new ImageItem("", emoticonImages[emoCode], Item.LAYOUT_NEWLINE_AFTER,
                    "Emotic");
            chatForm.append(emoticonItem);
            shiftItemsDisplayed(true);
        } else {
            shiftItemsDisplayed(false);
        }

        // Passes empty texts, a duration argument of 1 and chatForm to imoka.showAlert after every
        // message.
        imoka.showAlert("", "", 1, chatForm);
    }

    /**
     * Shows the user's own line sent to one member, to whom alone the server relays it.
     */
    public void startChat(String speaker, String message, String emoticon) {
        // Shows the line through the same path as incoming messages, so it counts toward the
        // trimming window.
        showMessage(speaker, message, emoticon);
    }

    public void shiftItemsDisplayed(boolean value) {
        // Shifts older flags back one place and puts the newest at index 0; the old value of index
        // 2 is dropped because its message has just been trimmed.
        itemsDisplayed[2] = itemsDisplayed[1];
        itemsDisplayed[1] = itemsDisplayed[0];
        itemsDisplayed[0] = value;

    }

    public void clearChat() {
        // The count, the form and the flags must be cleared together, or the next trim would
        // delete items by stale flags.
        messageCount = 0;
        chatForm.deleteAll();

        itemsDisplayed[2] = false;
        itemsDisplayed[1] = false;
        itemsDisplayed[0] = false;

        imoka.setScreen(this);
    }

    /**
     * A Canvas showing one sheet image of emoticons laid out in 16-pixel cells; the cursor's pixel
     * position and its grid indices move together, and the enclosing class reads and resets
     * selectedCode directly.
     */
    static class EmoticonPicker extends Canvas {
        private Image emoticonsImage;
        private Image selectorImage;
        /**
         * Four rows of six, filled with codes 1 to 24 row by row, so row 1 column 2 holds 9.
         */
        final private int[][] emoticonGrid = new int[4][6];

        /**
         * Set from the real screen size at construction, then overwritten with 96 and 65 by every
         * paint, so keyPressed bounds use those fixed values after the first paint.
         */
        private int canvasHeight = 0, canvasWidth = 0;
        private int cursorX = 0, cursorY = 0, gridColumn = 0, gridRow = 0;
        private String selectedCode = "0";

        public EmoticonPicker() {
            canvasWidth = this.getWidth();
            canvasHeight = this.getHeight();


            loadImages();
            fillGrid();

        }

        public void fillGrid() {
            int count = 1;
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 6; j++) {

                    emoticonGrid[i][j] = count++;
                }
            }

        }

        public void keyPressed(int keyCode) {

            switch (getGameAction(keyCode)) {
                case Canvas.RIGHT:
                    // With width 96, cursorX stops at 80 because 80+16 is not below 96, giving
                    // columns 0 to 5.
                    if ((cursorX + 16) < canvasWidth) {
                        cursorX += 16;
                        gridColumn++;
                    }
                    break;
                case Canvas.LEFT:
                    if (cursorX > 0) {
                        cursorX -= 16;
                        gridColumn--;
                    }
                    break;
                case Canvas.UP:
                    if (cursorY > 0) {
                        cursorY -= 16;
                        gridRow--;
                    }
                    break;
                case Canvas.DOWN:
                    // With height 65, cursorY stops at 48 because 48+17 is not below 65, giving
                    // rows 0 to 3.
                    if ((cursorY + 17) < canvasHeight) {
                        cursorY += 16;
                        gridRow++;
                    }
                    break;
            }

            repaint();


        }

        public void loadImages() {
            try {
                emoticonsImage = Image.createImage("/res/emotics.png");
                selectorImage = Image.createImage("/res/selec.png");
                System.out.println("emotics loaded");
            } catch (Exception e) {
                System.out.println("Error loading Emotics");
            }
        }

        public void paint(Graphics g) {
            canvasWidth = 96;
            canvasHeight = 65;
            g.setColor(0xffffff);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            // Only the bottom row has cursorY above 47. The sheet and the selector are both drawn
            // 16 pixels higher so that row fits; the two selector draws, 14 pixels apart, frame
            // the cell.
            if ((cursorY > 47)) {
                // lower rows: draw the sheet shifted up one row
                g.drawImage(emoticonsImage, 0, -16, Graphics.TOP | Graphics.LEFT);
                g.drawImage(selectorImage, cursorX, cursorY - 16, Graphics.TOP | Graphics.LEFT);
                g.drawImage(selectorImage, cursorX, cursorY - 2, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(emoticonsImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(selectorImage, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(selectorImage, cursorX, cursorY + 14, Graphics.TOP | Graphics.LEFT);
            }

            System.out.println("posicion x: " + gridColumn);
            System.out.println("posicion y: " + gridRow);
        }

        public void selectEmoticon() {
            cursorX = 0;
            cursorY = 0;
            // Reads the indices before resetting them, so the next time the picker opens it starts
            // at the top-left cell.
            selectedCode = String.valueOf(emoticonGrid[gridRow][gridColumn]);
            gridColumn = 0;
            gridRow = 0;
        }
    }
}
