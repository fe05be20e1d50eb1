/*
 * Calls pauseApp and startApp on the running MIDlet directly. It checks that stateTimer stops
 * while paused, and that after startApp paused is false and the timer advances more than 5 in 10
 * frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LifecycleTest {
    @Test
    public void pauseAppStopsPaintingAndStartAppShowsTheGameAgain() throws Exception {
        Phone.startToMenu();
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        // Lets any frame already under way finish before the timer is read.
        Phone.sleepFrames(2);
        int timer = Phone.getInt("stateTimer");
        Phone.sleepFrames(10);
        assertEquals("no painting while paused", timer, Phone.getInt("stateTimer"));
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        Phone.sleepFrames(10);
        assertEquals(false, Phone.get("paused"));
        assertTrue("painting again", Phone.getInt("stateTimer") > timer + 5);
    }
}
