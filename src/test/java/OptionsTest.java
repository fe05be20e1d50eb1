/*
 * In Options, 5 switches sound off, then hints off after the cursor skips the facade entry. Both
 * are saved as zero bytes 6 and 7 of the record, and Back at index 4 returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundAndHintsAreToggledAndSaved() throws Exception {
        Phone.startToMenu();
        Phone.press('6');
        Phone.press('5');
        assertEquals(1, Phone.getInt("menuMode"));
        assertEquals(0, Phone.getInt("menuIndex"));
        Phone.press('5');
        assertFalse((Boolean) Phone.get("soundOn"));
        Phone.press('6');
        assertEquals("the facade entry is skipped", 2, Phone.getInt("menuIndex"));
        Phone.press('5');
        assertFalse((Boolean) Phone.get("hintsOn"));
        // Read right after the toggles, so the record must already hold both settings.
        byte[] saved = Phone.savedRecord();
        assertEquals(0, saved[6]);
        assertEquals(0, saved[7]);
        // Two presses of 6 from Hints at 2 reach Back at 4.
        Phone.press('6');
        Phone.press('6');
        assertEquals(4, Phone.getInt("menuIndex"));
        Phone.press('5');
        assertEquals("Back returns to the main menu", 0, Phone.getInt("menuMode"));
    }
}
