/*
 * Opens Help from Options, pages right past the end to check that paging stops at the fourth page,
 * steps back once, and leaves to Options.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
    @Test
    public void theFourTutorialPagesThenBackToOptions() throws Exception {
        Phone.startToMenu();
        // 6 then 5 opens Options at index 0; two presses of 4 wrap through Back at 4 to Help at 3.
        Phone.press('6');
        Phone.press('5');
        Phone.press('4');
        Phone.press('4');
        assertEquals("Help", 3, Phone.getInt("menuIndex"));
        Phone.press('5');
        assertEquals(13, Phone.getInt("screenState"));
        // Five presses of 6 from page 0 could reach 5, so a briefingIndex of 3 shows that paging
        // stops at the last page.
        for (int page = 1; page < 6; page++) {
            Phone.press('6');
        }
        assertEquals("stops at page 4/4", 3, Phone.getInt("briefingIndex"));
        Phone.press('4');
        assertEquals(2, Phone.getInt("briefingIndex"));
        Phone.press('5');
        assertEquals(4, Phone.getInt("screenState"));
        assertEquals("back in Options", 1, Phone.getInt("menuMode"));
    }
}
