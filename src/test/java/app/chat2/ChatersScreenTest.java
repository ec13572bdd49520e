/*
 * Drives the MIDlet through the view.Phone helpers, which open menu entries, press commands,
 * choose rows, wait for screens and read private fields by name. Before each test the app restarts
 * and a ChatPeer named bob joins group "friends", to be closed after. The tests cover joining and
 * the server's join errors, sending to the group and to one member with a template and an
 * emoticon, lines sent close together, leaving on Exit, the chat form's three-line window and how
 * rows come and go. Bob's received messages confirm what ann's phone sent.
 */
package app.chat2;

import static org.junit.Assert.*;
import static view.Phone.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.chat.ChatPeer;
import app.chat.Message;
import view.Imoka;

public class ChatersScreenTest {
    private Imoka imoka;
    private ChatersScreen chaters;
    private ChatPeer bob;
    private Form chatForm;
    private Form sendForm;

    @Before
    public void bobInFriends() throws Exception {
        // A fresh MIDlet per test keeps one test's chat from leaking into the next.
        imoka = restart();
        chaters = imoka.chatService;
        chatForm = (Form) field(chaters, "chatForm");
        sendForm = (Form) field(chaters, "sendForm");
        // Bob joins first, so he is already listed when ann joins.
        bob = new ChatPeer("friends", "bob");
    }

    @After
    public void bobLeaves() throws Exception {
        bob.close();
    }

    private void joinChat(String group, String nickname) throws Exception {
        // Item 0 is the room choice, 1 the group name and 2 the nickname, in the order MainMenu
        // appends them.
        Form form = (Form) open(imoka, "Chat");
        ((TextField) form.get(1)).setString(group);
        ((TextField) form.get(2)).setString(nickname);
        press(form, "Join");
    }

    /** ann joins "friends", where bob is, and bob is told. */
    private void annJoinsBob() throws Exception {
        joinChat("friends", "ann");
        awaitRows(chaters, "friends", "bob");
        // Takes bob's notice of ann's join off his queue, so a later wait for Broadcast sees only
        // newer notices.
        bob.next("Broadcast");
    }

    private String chatText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < chatForm.size(); i++)
            text.append(chatForm.get(i) instanceof StringItem ? ((StringItem) chatForm.get(i)).getText() : "[emotic]");
        return text.toString();
    }

    @Test
    public void joiningListsTheGroupThenItsMembers() throws Exception {
        joinChat("friends", "ann");
        awaitScreen(chaters);
        assertArrayEquals(new String[] { "friends", "bob" }, rows(chaters));
        Message joined = bob.next("Broadcast");
        assertEquals("ann", joined.getValue("ChatterName"));
        // State "1" marks a join; the Exit test expects "2" for leaving.
        assertEquals("1", joined.getValue("ChatterState"));
    }

    @Test
    public void aTakenNicknameOrNoGroupNameShowsTheServersError() throws Exception {
        // bob's nickname is taken in "friends", so the server refuses ann's join with it.
        joinChat("friends", "bob");
        Alert alert = awaitAlert("errorNickName");
        fire(alert, Alert.DISMISS_COMMAND);
        awaitScreen(imoka.mainMenu.returnScreen);
        // An empty group name gives the group name error instead.
        joinChat("", "ann");
        awaitAlert("errorGroupName");
    }

    @Test
    public void chattingWithTheGroupAndWithOneMember() throws Exception {
        annJoinsBob();
        // carl joining and then leaving checks that rows are both added and removed.
        ChatPeer carl = new ChatPeer("friends", "carl");
        awaitRows(chaters, "friends", "bob", "carl");
        carl.close();
        awaitRows(chaters, "friends", "bob");

        choose(chaters, "friends");
        assertEquals("friends", chatForm.getTitle());
        press(chatForm, "Send");
        ((TextField) sendForm.get(0)).setString("hi");
        press(sendForm, "Templates");
        javax.microedition.lcdui.List templates = (javax.microedition.lcdui.List) field(chaters, "templatesList");
        choose(templates, "Hi ");
        assertEquals("hi Hi ", ((TextField) sendForm.get(0)).getString());
        press(sendForm, "Emotics");
        ChatersScreen.EmoticonPicker picker = (ChatersScreen.EmoticonPicker) field(chaters, "emoticonPicker");
        // Moving right then down picks the emoticon that goes out as JxtaEmotic "8".
        picker.keyPressed(picker.getKeyCode(Canvas.RIGHT));
        picker.keyPressed(picker.getKeyCode(Canvas.DOWN));
        press(picker, "Select");
        assertTrue(sendForm.get(1) instanceof ImageItem);
        press(sendForm, "Send");
        Message line = bob.next("CHAT");
        assertEquals("ann", line.getValue("JxtaTalkSenderName"));
        assertEquals("hi Hi ", line.getValue("JxtaTalkSenderMessage"));
        assertEquals("8", line.getValue("JxtaEmotic"));
        // Ann's own line is also shown on her chat form, followed by its emoticon.
        await(() -> chatText().startsWith("ann> hi Hi \n[emotic]"));

        // Bob writes to ann by name.
        bob.say("ann", "hello", "0");
        await(() -> chatText().endsWith("bob> hello\n"));
        // Choosing a member row makes the next line go to that member.
        choose(chaters, "bob");
        press(chatForm, "Send");
        ((TextField) sendForm.get(0)).setString("psst");
        press(sendForm, "Send");
        assertEquals("psst", bob.next("CHAT").getValue("JxtaTalkSenderMessage"));
        assertEquals("ann> hi Hi \n[emotic]bob> hello\nann> psst\n", chatText());

        // File Browser sends a cancel request and then shows the main menu.
        press(chatForm, "File Browser");
        assertEquals("cancel", lastSent(imoka).getValue("request"));
        awaitScreen(imoka.mainMenu);
    }

    @Test
    public void quickLinesAndALineWithNoRowListedAreAllSent() throws Exception {
        annJoinsBob();
        choose(chaters, "friends");
        TextField text = (TextField) sendForm.get(0);
        // Held, so that both lines are handed over before either is written.
        synchronized (field(field(imoka.sessionManager, "messageSender"), "connection")) {
            text.setString("one");
            press(sendForm, "Send");
            text.setString("two");
            press(sendForm, "Send");
        }
        // A set, because the two lines may reach bob in either order.
        Set<String> lines = new HashSet<>();
        lines.add(bob.next("CHAT").getValue("JxtaTalkSenderMessage"));
        lines.add(bob.next("CHAT").getValue("JxtaTalkSenderMessage"));
        assertEquals(new HashSet<>(Arrays.asList("one", "two")), lines);

        // With every row removed, a line still goes out and reaches bob.
        chaters.removeChater("friends");
        chaters.removeChater("bob");
        text.setString("three");
        press(sendForm, "Send");
        assertEquals("three", bob.next("CHAT").getValue("JxtaTalkSenderMessage"));
    }

    @Test
    public void exitOnTheSendFormClosesTheChatThenTheApplication() throws Exception {
        annJoinsBob();
        press(sendForm, "Exit");
        // Waits until imoka() returns null, then checks that bob saw ann leave with state "2".
        await(() -> imoka() == null);
        Message left = bob.next("Broadcast");
        assertEquals("ann", left.getValue("ChatterName"));
        assertEquals("2", left.getValue("ChatterState"));
    }

    @Test
    public void theChatFormKeepsTheLastThreeMessages() throws Exception {
        // Only three lines stay: after "d" the first drops out. Emoticons "5" and "24" add an
        // image item; "0", "x" and "99" add none.
        chaters.showMessage("a", "1", "5");
        chaters.showMessage("b", "2", "0");
        chaters.showMessage("c", "3", "x");
        assertEquals("a> 1\n[emotic]b> 2\nc> 3\n", chatText());
        chaters.showMessage("d", "4", "0");
        assertEquals("b> 2\nc> 3\nd> 4\n", chatText());
        chaters.showMessage("e", "5", "24");
        assertEquals("c> 3\nd> 4\ne> 5\n[emotic]", chatText());
        chaters.showMessage("f", "6", "99");
        assertEquals("d> 4\ne> 5\n[emotic]f> 6\n", chatText());
    }

    @Test
    public void aGroupReplacesTheListAndMembersComeAndGo() throws Exception {
        // Adding the group with true replaces earlier rows, so "x" is gone.
        chaters.addChater("x", false);
        chaters.addChater("friends", true);
        chaters.addChater("bob", false);
        chaters.addChater("carl", false);
        assertArrayEquals(new String[] { "friends", "bob", "carl" }, rows(chaters));
        chaters.removeChater("bob");
        // Removing a name that is not listed changes nothing.
        chaters.removeChater("nobody");
        assertArrayEquals(new String[] { "friends", "carl" }, rows(chaters));
        // The send form's title follows the group.
        assertEquals("send to friends", sendForm.getTitle());
    }
}
