/*
 * Checks that # is ignored on the main menu, then ends mission 6 with it. The debriefing counts
 * the time and veteran becomes unlocked. 5 shows the reward, and 5 again returns to a menu that
 * offers the difficulty, with 1 saved in the record's third byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissionCompleteTest {
    @Test
    public void finishingMission6OnRecruitShowsTheRewardAndUnlocksVeteran() throws Exception {
        Phone.startToMenu();
        Phone.press('#');
        Phone.sleepFrames(10);
        assertEquals("# ends a mission in play only, not from the main menu", 4, Phone.getInt("screenState"));
        Phone.playMission(6);
        Phone.sleepFrames(20);
        // Sent straight to the display rather than through press, which would first wait for
        // inputLockTimer to reach 0.
        Phone.display().keyPressed('#');
        Phone.display().keyReleased('#');
        Phone.waitFor("screenState", 10, 20);
        assertTrue("the time is counted", Phone.stat(5) > 0);
        assertEquals(1, Phone.getInt("veteranUnlocked"));
        Phone.press('5');
        assertEquals("the reward", 17, Phone.getInt("screenState"));
        Phone.press('5');
        Phone.waitFor("screenState", 4, 20);
        assertEquals("New Game offers the difficulty", 2, Phone.getInt("menuMode"));
        assertEquals(1, Phone.getInt("missionNumber"));
        assertEquals("saved", 1, Phone.savedRecord()[2]);
    }
}
