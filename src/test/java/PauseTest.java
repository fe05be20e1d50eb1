/*
 * In mission 1, the -6 soft key opens pause at state 5, where sound and hints are switched off and
 * Resume returns to play. Then another Displayable covers the canvas for three frames, and when
 * the canvas returns it opens pause by itself. From there Menu at index 3 leads to the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    @Test
    public void theSoftKeyOrHidingOpensThePauseMenu() throws Exception {
        Phone.startToMenu();
        Phone.playMission(1);
        Phone.press(-6);
        assertEquals(5, Phone.getInt("screenState"));
        Phone.press('8');
        Phone.press('5');
        assertEquals("Sound off", false, Phone.get("soundOn"));
        Phone.press('8');
        Phone.press('5');
        assertEquals("Hints off", false, Phone.get("hintsOn"));
        // Two presses of -1 move the cursor from Hints back to Resume at 0.
        Phone.press(-1);
        Phone.press(-1);
        assertEquals(0, Phone.getInt("menuIndex"));
        Phone.press('5');
        assertEquals("Resume", 0, Phone.getInt("screenState"));

        Object canvas = Display.getDisplay(Phone.midlet).getCurrent();
        // A Form covers the canvas for three frames, as a call would, hiding it.
        Display.getDisplay(Phone.midlet).setCurrent(new Form("call"));
        Phone.sleepFrames(3);
        Display.getDisplay(Phone.midlet).setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Phone.waitFor("screenState", 5, 5);
        // Three presses of -2 move from Resume at 0 to Menu at 3.
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-2);
        assertEquals(3, Phone.getInt("menuIndex"));
        Phone.press('5');
        assertEquals("Menu", 4, Phone.getInt("screenState"));
    }
}
