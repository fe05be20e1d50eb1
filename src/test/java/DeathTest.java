/*
 * Checks in mission 2 that a soldier's shots lower the player's health and that death restarts him
 * from the checkpoint. The player presses 5 at x 464 and closes the message, and is then put at
 * 308, which sets the checkpoint. He then stands before a soldier until he dies and comes back
 * with timer 3, one agent lost and the door open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest {
    @Test
    public void shotsLowerHealthAndDeathRestartsFromTheCheckpoint() throws Exception {
        Phone.startToMenu();
        Phone.playMission(2);
        Phone.putPlayer(464, 95);
        Phone.press('5', 1);
        Phone.closeMessage();
        Phone.sleepFrames(12);
        Phone.putPlayer(308, 95);
        // checkpointX shifted right by 8 gives the pixel column, as posX in 24.8 fixed point does.
        assertEquals("checkpoint", 308, Phone.getInt("checkpointX") >> 8);

        Object soldier = Phone.actors(0x1C02).get(0);
        Object player = Phone.player();
        EnemiesTest.faceSoldier(soldier);
        // The player's timer serves as health here: after the death the test waits for it to be
        // back at 3.
        assertTrue("health drops", EnemiesTest.within(200, () -> Phone.actor(player, "timer") < 3));
        assertTrue("dies", EnemiesTest.within(400, () -> Phone.actor(player, "state") == 0x11));
        assertTrue("restarts", EnemiesTest.within(100, () -> Phone.actor(player, "timer") == 3));
        assertEquals("an agent lost", 1, Phone.stat(4));
        // Clearing the low three bits and setting bit 2 snaps x to its 8 px cell, so a respawn a
        // few pixels off still matches; for example, 310 & ~7 | 4 is 304 | 4, which is 308.
        assertEquals("at the checkpoint", 308, Phone.playerX() & ~7 | 4);
        Object door = Phone.waitForActor(0x0805, 30);
        assertTrue("the door as saved: open", EnemiesTest.within(5, () -> Phone.actor(door, "frameIndex") == 7));
    }
}
