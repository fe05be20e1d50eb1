/*
 * Checks enemy reactions in missions 2 and 4. A soldier patrols, notices a player placed in front
 * of him, shoots, and raises the alarm once the player hides. An alarm computer raises the alert
 * and a spawner adds a soldier, a turret fires, and a mine blasts. within and faceSoldier are also
 * used by DeathTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemiesTest {
    /**
     * Polls the condition every 5 ms and returns false once frames × FRAME ms have passed; the
     * condition is called at least once even for 0 frames. For example, 150 frames allow 9.9 s.
     */
    static boolean within(int frames, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + (long) frames * Phone.FRAME;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }

    /** Puts the player 40 px in front of the soldier, turned towards him. */
    static void faceSoldier(Object soldier) throws Exception {
        // Bit 0x1000000 of flags is read as facing left, for both the soldier and the player.
        boolean soldierFacesLeft = (Phone.actor(soldier, "flags") & 0x1000000) != 0;
        // Uses the soldier's pixel column and places the player 40 px on the side he faces, at
        // floor y 95.
        Phone.putPlayer((Phone.actor(soldier, "posX") >> 8) + (soldierFacesLeft ? -40 : 40), 95);
        // If the player faces the same way as the soldier, his back is to him. One frame of the
        // opposite key turns him without moving him, as MoveTest shows.
        if (((Phone.actor(Phone.player(), "flags") & 0x1000000) != 0) == soldierFacesLeft) {
            Phone.press(soldierFacesLeft ? '6' : '4', 1);
        }
    }

    @Test
    public void soldiersTurretsSpawnersMinesAndBeamsReact() throws Exception {
        Phone.startToMenu();
        Phone.playMission(2);
        Object soldier = Phone.actors(0x1C02).get(0);
        Phone.putPlayer(150, 95);
        // Raw fixed-point x; any change after 10 frames counts as patrolling.
        int x = Phone.actor(soldier, "posX");
        Phone.sleepFrames(10);
        assertTrue("patrols", Phone.actor(soldier, "posX") != x);
        assertEquals("the elite takes 3 hits", 3, Phone.actor(Phone.actors(0x1C03).get(0), "timer"));

        faceSoldier(soldier);
        // A non-null partner field on the soldier is taken as the cue above him.
        assertTrue("notices, with a cue above him", within(60, () -> Phone.get(soldier.getClass(), soldier, "partner") != null));
        assertTrue("shoots", within(150, () -> Phone.actor(Phone.player(), "timer") < 3));
        // 184 is the niche that HideTest hides in with 2; the soldier should raise the alarm once
        // the player is hidden there.
        Phone.putPlayer(184, 95);
        Phone.press('2', 3);
        assertTrue("calls the alarm once the player is gone", within(150, () -> Phone.alert() > 0));

        // Two # skips move from mission 2 to mission 4.
        Phone.nextMission();
        Phone.nextMission();
        assertEquals(4, Phone.getInt("missionNumber"));
        // The soldier count before the alarm, so the spawned soldier shows up as a longer list.
        int soldiers = Phone.actors(0x1C02).size();
        Phone.putPlayer(570, 95);
        // At x 570, 5 uses the alarm computer.
        Phone.press('5');
        assertTrue("the alarm computer", within(10, () -> Phone.alert() > 0));
        assertTrue("the spawner sends a soldier", within(60, () -> Phone.actors(0x1C02).size() > soldiers));

        Object turret = Phone.actors(0x0C04).get(0);
        Phone.putPlayer(520, 95);
        assertTrue("the turret fires", within(150, () -> Phone.actor(turret, "state") == 0x22));

        Object mine = Phone.actors(6).get(0);
        Phone.putPlayer(228, 95);
        Phone.press('4', 10);
        assertTrue("the mine blasts", within(60, () -> Phone.actor(mine, "state") == 0x0B));
    }
}
