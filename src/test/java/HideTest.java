/*
 * Checks that a player hidden in a niche goes unseen. In mission 2 the soldier keeps walking for
 * 150 frames with no alert. In mission 3 a beam and a searchlight raise no alert until the player
 * leaves the niche with 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HideTest {
    @Test
    public void soldiersBeamsAndSearchlightsIgnoreTheHiddenPlayer() throws Exception {
        Phone.startToMenu();
        Phone.playMission(2);
        Phone.putPlayer(184, 95);
        Phone.press('2', 2);
        assertEquals("hidden in the niche", 13, Phone.actor(Phone.player(), "state"));
        Object soldier = Phone.actors(0x1C02).get(0);
        // Checks every frame, so a single frame in any other state fails the test.
        for (int i = 0; i < 150; i++) {
            Phone.sleepFrames(1);
            assertEquals("the soldier walks on", 0x12, Phone.actor(soldier, "state"));
        }
        assertEquals(0, Phone.alert());

        Phone.nextMission();
        Phone.putPlayer(232, 95);
        Phone.press('2', 2);
        assertEquals(13, Phone.actor(Phone.player(), "state"));
        Phone.sleepFrames(120);
        assertEquals("beam and searchlight ignore the hidden player", 0, Phone.alert());
        Phone.press('6', 1);
        // Masking off bit 0 accepts state 0 or 1, both outside the niche.
        assertEquals("left the niche", 0, Phone.actor(Phone.player(), "state") & ~1);
        // Polls for up to 8 s for the alert to rise.
        long end = System.currentTimeMillis() + 8000;
        while (Phone.alert() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("seen once out of the niche", Phone.alert() > 0);
    }
}
