/*
 * Places the player on mission 1 zones in turn: at (188,111) a hint box (screenState 18) that fire
 * closes, at (344,63) a checkpoint whose checkpointX is 344 times 256, and at (760,143) the exit
 * (state 16); then with hintsOn false, after states 10 and 9, (110,95) must show no box.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ZonesTest {
    @Test
    public void hintCheckpointAndExitZones() throws Exception {
        Phone.startToMenu();
        Phone.playMission(1);
        Phone.putPlayer(188, 111);
        assertEquals("the hint's message box", 18, Phone.getInt("screenState"));
        Phone.sleepFrames(5);
        Phone.press('5');
        Phone.waitFor("screenState", 0, 5);

        Phone.putPlayer(344, 63);
        assertEquals("checkpoint saved", 344, Phone.getInt("checkpointX") >> 8);
        Phone.putPlayer(760, 143);
        assertEquals("the mission exit", 16, Phone.getInt("screenState"));

        Phone.set("hintsOn", false);
        Phone.waitFor("screenState", 10, 20);
        Phone.press('5');
        Phone.waitFor("screenState", 9, 20);
        // Presses '1' for as long as state 9 lasts; the loop has no limit.
        while (Phone.getInt("screenState") == 9) {
            Phone.press('1');
        }
        Phone.putPlayer(110, 95);
        Phone.sleepFrames(3);
        assertEquals("no hint with hints off", 0, Phone.getInt("screenState"));
    }
}
