/*
 * With veteran unlocked and missionUnlocked[0] set to 3, New Game asks for the difficulty and then
 * the mission. 6 steps difficulty from 1 to 0, and steps the mission 1, 2, 3 and back to 1. 4
 * steps back, and 5 starts mission 3's briefing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MissionChoiceTest {
    @Test
    public void onceUnlockedNewGameOffersDifficultyAndMission() throws Exception {
        Phone.startToMenu();
        Phone.set("veteranUnlocked", 1);
        ((int[]) Phone.get("missionUnlocked"))[0] = 3;
        Phone.press('5');
        assertEquals("difficulty menu", 2, Phone.getInt("menuMode"));
        Phone.press('6');
        assertEquals(1, Phone.getInt("difficulty"));
        Phone.press('6');
        assertEquals(0, Phone.getInt("difficulty"));
        Phone.press('5');
        assertEquals("mission menu", 4, Phone.getInt("menuMode"));
        Phone.press('6');
        Phone.press('6');
        assertEquals(3, Phone.getInt("missionNumber"));
        Phone.press('6');
        assertEquals("only unlocked missions", 1, Phone.getInt("missionNumber"));
        Phone.press('4');
        assertEquals(3, Phone.getInt("missionNumber"));
        Phone.press('5');
        Phone.waitFor("screenState", 9, 20);
        assertEquals(3, Phone.getInt("missionNumber"));
    }
}
