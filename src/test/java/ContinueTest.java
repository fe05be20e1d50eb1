/*
 * Checks that progress and settings survive a restart. It starts mission 3 with difficulty and
 * veteran set, switches sound and hints off in the pause menu, then makes a last selection that
 * ends the MIDlet. A second MIDlet on the same record store must come back with mission 3, the
 * same settings, and Continue first, which leads to the briefing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ContinueTest {
    @Test
    public void progressAndSettingsComeBackAfterARestart() throws Exception {
        Phone.startToMenu();
        Phone.set("difficulty", 1);
        Phone.set("veteranUnlocked", 1);
        Phone.playMission(3);
        // The soft key opens the pause menu, and each 8 then 5 switches off sound, then hints, as
        // PauseTest checks. The final 8, 8, 5 ends the MIDlet.
        Phone.press(-6);
        Phone.press('8');
        Phone.press('5');
        Phone.press('8');
        Phone.press('5');
        Phone.press('8');
        Phone.press('8');
        Phone.press('5');
        Object first = Phone.midlet;
        // Polls for up to 10 seconds until the emulator drops this MIDlet, so the restart begins
        // only after the old instance has ended.
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == first && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        Phone.restart();
        Phone.waitFor("screenState", 4, 30);
        assertNotSame(first, Phone.midlet);
        assertEquals(3, Phone.getInt("missionNumber"));
        assertEquals(1, Phone.getInt("difficulty"));
        assertEquals(1, Phone.getInt("veteranUnlocked"));
        assertEquals(false, Phone.get("soundOn"));
        assertEquals(false, Phone.get("hintsOn"));
        assertEquals("Continue is offered first", 0, Phone.getInt("menuIndex"));
        Phone.press('5');
        // Screen state 9 is the briefing that Phone.playMission pages through.
        Phone.waitFor("screenState", 9, 20);
        assertEquals(3, Phone.getInt("missionNumber"));
    }
}
