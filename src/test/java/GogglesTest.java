/*
 * In mission 1, holding 0 switches to a free camera that 6 and 8 pan without moving the player,
 * and holding 0 again switches back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GogglesTest {
    @Test
    public void gogglesPanTheCameraAndSwitchBack() throws Exception {
        Phone.startToMenu();
        Phone.playMission(1);
        Phone.press('0', 2);
        assertEquals(true, Phone.get("freeCamera"));
        int x = Phone.getInt("freeCameraX");
        int y = Phone.getInt("freeCameraY");
        int playerX = Phone.playerX();
        Phone.press('6', 6);
        Phone.press('8', 4);
        // The free-camera values move opposite to the view: panning right lowers freeCameraX and
        // panning down lowers freeCameraY.
        assertTrue("panned right", Phone.getInt("freeCameraX") < x);
        assertTrue("panned down", Phone.getInt("freeCameraY") < y);
        assertEquals("the player stays", playerX, Phone.playerX());
        Phone.sleepFrames(6);
        Phone.press('0', 2);
        assertEquals(false, Phone.get("freeCamera"));
    }
}
