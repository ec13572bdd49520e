/*
 * Fills every field of the activation form with made-up values and checks that activation is
 * refused with an alert, no licence is stored and the Activate entry stays in the menu.
 */
package view;

import static org.junit.Assert.*;
import static view.Phone.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void activationIsRefusedAndTheEntryStays() throws Exception {
        Imoka imoka = restart();
        Form form = (Form) open(imoka, "Activate");
        assertEquals("Activate Product", form.getTitle());
        for (int i = 0; i < form.size(); i++)
            ((TextField) form.get(i)).setString("field" + i);
        press(form, "OK");
        awaitAlert("Cannot Activate Licence");
        assertFalse(imoka.storage.hasLicence());
        assertArrayEquals(new String[] { "Activate", "File Sharing", "Chat" }, rows(imoka.mainMenu));
    }
}
