/*
 * In mission 5 the player grabs a soldier and walks him right to an edge, where he is thrown into
 * the pit and counted in stat 1. A second soldier is grabbed, and after another 5 he is let go
 * knocked out and counted in stat 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GrabTest {
    /** Touches the soldier and presses 5 as a player does; he moves on his own, so a miss is tried again. */
    static void grab(Object soldier, int y) throws Exception {
        // Up to three tries. Each moves the player to the soldier's current pixel x and holds 5
        // for 4 frames, and it stops as soon as the player's state is 0x19.
        for (int i = 0; i < 3 && Phone.actor(Phone.player(), "state") != 0x19; i++) {
            Phone.putPlayer(Phone.actor(soldier, "posX") >> 8, y);
            Phone.press('5', 4);
        }
        assertEquals("holding the soldier", 0x19, Phone.actor(Phone.player(), "state"));
        assertEquals("held", 0x15, Phone.actor(soldier, "state"));
    }

    @Test
    public void aGrabbedSoldierIsWalkedThrownOffAnEdgeOrKnockedOut() throws Exception {
        Phone.startToMenu();
        Phone.playMission(5);
        Object soldier = Phone.actors(0x1C02).get(0);
        grab(soldier, 79);
        int x = Phone.playerX();
        // Holding 6 for 40 frames walks both of them right until the soldier goes over the edge.
        Phone.press('6', 40);
        assertTrue("walked with him to the edge", Phone.playerX() > x);
        Phone.sleepFrames(20);
        assertEquals("thrown into the pit", 0x1E, Phone.actor(soldier, "state"));
        assertEquals(1, Phone.stat(1));
        // Bit 0x10, which is set in the holding state 0x19, must be clear once the throw is over.
        assertEquals(0, Phone.actor(Phone.player(), "state") & 0x10);

        Object second = Phone.actors(0x1C02).get(1);
        grab(second, 79);
        Phone.sleepFrames(8);
        // A second 5 while holding makes the player let go of the soldier, who is left knocked
        // out.
        Phone.press('5', 4);
        Phone.sleepFrames(4);
        assertEquals("let go, knocked out", 13, Phone.actor(second, "action"));
        assertEquals("counted as stunned", 1, Phone.stat(2));
    }
}
