/*
 * Selects Exit on the main menu and checks that the MIDlet ends, that screenState becomes -1, and
 * that the saved record starts with mission 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        Phone.startToMenu();
        // From the starting index 1, two lefts go to Continue at 0 and then wrap to Exit at 4.
        Phone.press('4');
        Phone.press('4');
        assertEquals(4, Phone.getInt("menuIndex"));
        Phone.press('5');
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == Phone.midlet && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotSame("the emulator is back at its launcher", Phone.midlet, MIDletBridge.getCurrentMIDlet());
        // Read through the loaded engine class, whose static fields can still be read after the
        // MIDlet is gone.
        assertEquals(-1, Phone.getInt("screenState"));
        assertEquals("progress saved: mission 1", 1, Phone.savedRecord()[0]);
    }
}
