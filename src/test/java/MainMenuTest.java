/*
 * Walks the main menu. The cursor starts at 1, and 6 and 4 move it, with left wrapping from
 * Continue at 0 to Exit at 4. 5 opens Options and About, arrow down leaves Options, and -1 starts
 * New Game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void browsingAndSelectingLeadWhereTheMenuSays() throws Exception {
        Phone.startToMenu();
        assertEquals(1, Phone.getInt("menuIndex"));
        Phone.press('6');
        assertEquals(2, Phone.getInt("menuIndex"));
        Phone.press('4');
        Phone.press('4');
        Phone.press('4');
        assertEquals("left wraps from Continue to Exit", 4, Phone.getInt("menuIndex"));
        // From Exit at 4, three presses of 6 wrap to 0, then 1, then Options at 2.
        Phone.press('6');
        Phone.press('6');
        Phone.press('6');
        Phone.press('5');
        assertEquals("Options", 1, Phone.getInt("menuMode"));
        Phone.press(-2);
        assertEquals("arrow down goes back", 0, Phone.getInt("menuMode"));
        Phone.press('6');
        Phone.press('6');
        Phone.press('5');
        assertEquals("About", 6, Phone.getInt("screenState"));
        Phone.press('5');
        assertEquals(4, Phone.getInt("screenState"));
        // -1 acts on the entry that 6 reached, loading mission 1.
        Phone.press('6');
        Phone.press(-1);
        assertEquals("New Game loads mission 1", 3, Phone.getInt("screenState"));
        assertEquals(1, Phone.getInt("missionNumber"));
    }
}
