/*
 * Drives the saved-files list end to end. A photo saved through the file browser is listed, opened
 * in the player, renamed through the rename form and deleted, with each step checked against both
 * the list rows and the storage.
 */
package app.chat2;

import static org.junit.Assert.*;
import static view.Phone.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import view.Imoka;

public class SavedFilesScreenTest {
    @Test
    public void savedFilesAreListedOpenedRenamedAndDeleted() throws Exception {
        Imoka imoka = restart();
        SavedFilesScreen saved = imoka.savedFiles;
        byte[] photo = Files.readAllBytes(new File(shared, "docs/photo.png").toPath());
        imoka.fileBrowser.saveFile(photo, "a.png");
        // Cleared so that the title check below proves that choosing the row opened this file.
        imoka.mediaPlayer.setTitle("");
        press(imoka.fileBrowser, "Local Files");
        awaitScreen(saved);
        assertArrayEquals(new String[] { "a.png" }, rows(saved));
        choose(saved, "a.png");
        awaitScreen(imoka.mediaPlayer);
        assertEquals("a.png", imoka.mediaPlayer.getTitle());

        press(saved, "Rename");
        Form form = (Form) field(saved, "renameForm");
        awaitScreen(form);
        TextField name = (TextField) form.get(0);
        assertEquals("a.png", name.getString());
        // An empty name is not applied, and the list keeps the old name.
        name.setString("");
        press(form, "OK");
        assertArrayEquals(new String[] { "a.png" }, rows(saved));
        name.setString("b.png");
        press(form, "OK");
        // Renaming moves the stored bytes to the new name and removes the old entry.
        assertArrayEquals(new String[] { "b.png" }, rows(saved));
        assertArrayEquals(photo, imoka.storage.loadFile("b.png"));
        assertFalse(imoka.storage.hasFile("a.png"));

        // Delete removes the selected entry from both the list and the storage.
        press(saved, "Delete");
        assertEquals(0, saved.size());
        assertFalse(imoka.storage.hasFile("b.png"));
        press(saved, "Back");
        awaitScreen(imoka.fileBrowser);
    }
}
