/*
 * In mission 3, a lift waits at y 47. Pressing 5 at x 296 brings it down to the floor at 95, a
 * player at x 336 is carried up to 47, and 6 walks him off onto the upper floor.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LiftTest {
    @Test
    public void aCalledLiftCarriesThePlayerUp() throws Exception {
        Phone.startToMenu();
        Phone.playMission(3);
        Object lift = Phone.actors(10).get(0);
        assertEquals("waits at the top", 47, Phone.actor(lift, "posY") >> 8);
        Phone.putPlayer(296, 95);
        Phone.press('5', 1);
        Phone.closeMessage();
        Phone.sleepFrames(20);
        assertEquals("came down", 95, Phone.actor(lift, "posY") >> 8);
        Phone.putPlayer(336, 95);
        Phone.sleepFrames(20);
        assertEquals("carried up", 47, Phone.playerY());
        assertEquals(47, Phone.actor(lift, "posY") >> 8);
        Phone.press('6', 10);
        assertEquals("stepped off onto the upper floor", 47, Phone.playerY());
    }
}
