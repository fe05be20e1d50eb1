/*
 * Selects New Game and follows it through loading at state 3, then the two briefing pages at state
 * 9, each turned with 1, into play at state 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLoadsTheMissionThenItsBriefingThenPlay() throws Exception {
        Phone.startToMenu();
        Phone.press('5');
        Phone.waitFor("screenState", 3, 5);
        assertEquals(1, Phone.getInt("missionNumber"));
        Phone.waitFor("screenState", 9, 20);
        assertEquals("two briefing pages", 2, ((byte[]) Phone.get("pageList")).length);
        Phone.press('1');
        assertEquals(1, Phone.getInt("pageIndex"));
        Phone.press('1');
        Phone.waitFor("screenState", 0, 5);
    }
}
