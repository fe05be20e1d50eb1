/*
 * On difficulty 1, a fire press at x 570 in mission 4 must, within EnemiesTest.within limits of
 * 10, 40 and 60, push alert above 105, raise failCountdown above 1 and return the player to the
 * starting x, leaving alert 0 and stat 4 at 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VeteranTest {
    @Test
    public void anAlarmOnVeteranFailsAndRestartsTheMission() throws Exception {
        Phone.startToMenu();
        Phone.set("difficulty", 1);
        Phone.playMission(4);
        int startX = Phone.playerX();
        Phone.putPlayer(570, 95);
        Phone.press('5');
        assertTrue("DETECTED!", EnemiesTest.within(10, () -> Phone.alert() > 105));
        assertTrue("MISSION FAILED", EnemiesTest.within(40, () -> Phone.getInt("failCountdown") > 1));
        assertTrue("restarted", EnemiesTest.within(60, () -> Phone.playerX() == startX));
        assertEquals(0, Phone.alert());
        assertEquals(1, Phone.stat(4));
    }
}
