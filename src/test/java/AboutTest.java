/*
 * Opens About from the main menu, checks the game reports version 1.0.0, and checks that a key
 * pressed after the credits returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest {
    @Test
    public void creditsShowTheJadVersionAndAKeyReturns() throws Exception {
        Phone.startToMenu();
        assertEquals("1.0.0", Phone.get("version"));
        Phone.press('6');
        Phone.press('6');
        Phone.press('5');
        assertEquals(6, Phone.getInt("screenState"));
        Phone.sleepFrames(20);
        Phone.press('5');
        assertEquals(4, Phone.getInt("screenState"));
        assertEquals(0, Phone.getInt("menuMode"));
    }
}
