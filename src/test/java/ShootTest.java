/*
 * Runs four firing checks in order on one game session: in mission 2 the first 0x1C02 and 0x0C04
 * actors are shot from set gaps and their timer fields checked, a shot after a '4' press at x 36
 * must leave its 0x0B actor at or right of pixel 16, and after nextMission into mission 3 the fire
 * key must create no 0x0F actor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShootTest {
    @Test
    public void shotsHitSoldiersAndTurretsStopAtWallsAndAreRefusedInMission3() throws Exception {
        Phone.startToMenu();
        Phone.playMission(2);
        Object soldier = Phone.actors(0x1C02).get(0);
        // posX holds pixels times 256, so dividing gives the pixel column putPlayer takes; the
        // player stands 60 pixels left of the actor.
        Phone.putPlayer(Phone.actor(soldier, "posX") / 256 - 60, 95);
        Phone.press('5');
        assertNotNull("a shot line", Phone.waitForActor(0x0F, 4));
        Phone.sleepFrames(8);
        assertEquals("one bullet fired", 1, Phone.stat(0));
        assertEquals("the soldier is hit", 1, Phone.actor(soldier, "timer"));

        Object turret = Phone.actors(0x0C04).get(0);
        Phone.putPlayer(Phone.actor(turret, "posX") / 256 - 40, 95);
        Phone.press('5');
        Phone.sleepFrames(8);
        assertEquals("the turret is hit", 9, Phone.actor(turret, "timer"));

        Phone.putPlayer(36, 95);
        Phone.press('4', 1);
        Phone.sleepFrames(2);
        Phone.press('5');
        Object impact = Phone.waitForActor(0x0B, 10);
        assertNotNull(impact);
        assertTrue("stopped at the wall", Phone.actor(impact, "posX") >= 16 << 8);

        Phone.nextMission();
        assertEquals(3, Phone.getInt("missionNumber"));
        Phone.press('5');
        assertNull("no weapon in mission 3", Phone.waitForActor(0x0F, 6));
        // Stat 0 read 1 in mission 2, and more shots followed, yet the test expects 0 here, so the
        // count starts over with the new mission.
        assertEquals(0, Phone.stat(0));
    }
}
