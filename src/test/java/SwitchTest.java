/*
 * Checks prompts and events at fixed spots on one session: in mission 2 a fire press at x 464 must
 * open the first 0x0805 actor; in mission 3 a press at x 296 must set parameter 2 of the first
 * type-10 actor to 1; the x 580 scanner must lock on the first press and reach screenState 16
 * after the alert ends and GrabTest.grab runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SwitchTest {
    @Test
    public void computersPromptAndFireTheirEvents() throws Exception {
        Phone.startToMenu();
        Phone.playMission(2);
        Object door = Phone.actors(0x0805).get(0);
        Phone.putPlayer(464, 95);
        assertTrue("PRESS FIRE", Phone.seen("promptType", 1, 30));
        Phone.press('5', 1);
        Phone.sleepFrames(2);
        assertEquals("ACTIVATED !", 3, Phone.getInt("promptType"));
        Phone.closeMessage();
        Phone.sleepFrames(12);
        assertEquals("the door is open", 7, Phone.actor(door, "frameIndex"));
        Phone.putPlayer(484, 95);
        // (x & ~7) | 4 snaps playerX to its 8-pixel cell with offset 4, e.g. 483 gives 484, so the
        // player must end in the cell starting at 480.
        assertEquals("and lets the player through", 484, Phone.playerX() & ~7 | 4);

        Phone.nextMission();
        Phone.putPlayer(296, 95);
        Phone.press('5', 1);
        Phone.closeMessage();
        assertEquals("the lift is called down", 1, Phone.param(Phone.actors(10).get(0), 2));

        Phone.putPlayer(580, 47);
        assertTrue("RETINAL SCANNER", Phone.seen("promptType", 2, 30));
        Phone.press('5', 1);
        assertTrue("ALARM ! SCANNER LOCKED !", Phone.seen("promptType", 4, 30));
        // Waits in 10-frame steps, with no time limit, until alert is back to 0.
        while (Phone.alert() > 0) {
            Phone.sleepFrames(10);
        }
        GrabTest.grab(Phone.actors(0x1C02).get(0), 47);
        Phone.putPlayer(576, 47);
        Phone.press('5', 1);
        Phone.waitFor("screenState", 16, 5);
    }
}
