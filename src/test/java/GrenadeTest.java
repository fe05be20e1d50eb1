/*
 * In mission 4, holding 7 at x 448 throws a flash grenade. The test waits for the white fade, then
 * checks that the grenade count fell from 3 to 2 and that stat 0 counted it. It also checks that a
 * soldier, a turret, a beam and a searchlight are each put out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GrenadeTest {
    @Test
    public void aFlashGrenadeStunsSoldiersWrecksTurretsAndSwitchesOffBeamsAndLights() throws Exception {
        Phone.startToMenu();
        Phone.playMission(4);
        Object player = Phone.player();
        assertEquals("three grenades from mission 4", 3, Phone.param(player, 4));
        Phone.putPlayer(448, 95);
        Phone.press('7', 30);
        // Spins without sleeping for up to 3 s, so a flash that sets fadeTimer above zero only
        // briefly is not missed.
        long end = System.currentTimeMillis() + 3000;
        int flash = 0;
        while (flash == 0 && System.currentTimeMillis() < end) {
            flash = Phone.getInt("fadeTimer");
        }
        assertTrue("the white flash", flash > 0);
        assertEquals(2, Phone.param(player, 4));
        assertEquals("counted as fired", 1, Phone.stat(0));
        assertEquals("soldier stunned", 0x15, Phone.actor(Phone.actors(0x1C02).get(0), "state"));
        assertEquals("turret wrecked", 0x1E, Phone.actor(Phone.actors(0x0C04).get(0), "state"));
        // -100 marks off for good; the beam keeps it at params index 5 and the searchlight at
        // index 3.
        assertEquals("beam off for good", -100, Phone.param(Phone.actors(7).get(0), 5));
        assertEquals("searchlight off for good", -100, Phone.param(Phone.actors(8).get(0), 3));
    }
}
