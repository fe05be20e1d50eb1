/*
 * Runs the player through mission 1's course. putPlayer sets him before each obstacle, keys are
 * held for set numbers of frames, and the test checks pixel position, state, action and moveFlags
 * bits. The floor heights used are y 127, 111, 79, 63 and 143, where a smaller y is higher up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mission 1 is the training course: a step, a wall, a hang bar, ladders, a gap and a drop. */
public class MoveTest {
    /**
     * The player's current state field, read afresh on each call.
     */
    static int state() throws Exception {
        return Phone.actor(Phone.player(), "state");
    }

    @Test
    public void turnStepRunCrouchCrawlJumpClimbHangLadderAndFall() throws Exception {
        Phone.startToMenu();
        Phone.playMission(1);
        Object p = Phone.player();
        int x = Phone.playerX();
        // One frame of 4 only turns him; bit 0x1000000 of flags is facing left.
        Phone.press('4', 1);
        assertTrue("turned left", (Phone.actor(p, "flags") & 0x1000000) != 0);
        assertEquals("turning does not move", x, Phone.playerX());
        Phone.press('6', 1);
        // After the turn left, the first 6 turns him back and the second steps, which must move x
        // by less than 12 px.
        Phone.press('6', 1);
        Phone.sleepFrames(4);
        assertTrue("a step", Phone.playerX() > x && Phone.playerX() < x + 12);
        Phone.putPlayer(56, 127);
        Phone.press('2', 2);
        Phone.sleepFrames(8);
        // 127 minus the 16 px step gives 111.
        assertEquals("climbed the 16 px step", 111, Phone.playerY());
        Phone.putPlayer(204, 111);
        Phone.press('6', 8);
        // Eight frames of 6 from 204 must cover at least 20 px.
        assertTrue("a run, faster than steps", Phone.playerX() >= 224);

        Phone.putPlayer(92, 111);
        Phone.press('2', 2);
        Phone.sleepFrames(10);
        assertEquals("jumped and grabbed the wall", 8, state());
        Phone.press('2', 2);
        Phone.sleepFrames(6);
        assertEquals("climbed the 32 px wall", 79, Phone.playerY());

        Phone.putPlayer(220, 111);
        Phone.press('2', 2);
        // moveFlags bit 4 is hanging and bit 1 is crouching, as the messages name them.
        assertTrue("hangs from the bar", (Phone.actor(p, "moveFlags") & 4) != 0);
        x = Phone.playerX();
        Phone.press('6', 20);
        assertTrue("moves along the bar", Phone.playerX() > x + 10);
        Phone.press('8', 2);
        Phone.sleepFrames(8);
        assertEquals("dropped to the floor", 0, Phone.actor(p, "moveFlags") & 4);

        Phone.putPlayer(340, 111);
        // 24 frames of 2 climb the ladder from 111 to 63, which is 48 px.
        Phone.press('2', 24);
        Phone.sleepFrames(4);
        assertEquals("up the ladder", 63, Phone.playerY());
        Phone.putPlayer(412, 63);
        Phone.press('8', 2);
        assertEquals("crouched", 1, Phone.actor(p, "moveFlags") & 1);
        x = Phone.playerX();
        Phone.press('6', 10);
        assertEquals("crawls", 3, Phone.actor(p, "action"));
        assertTrue(Phone.playerX() > x + 10);

        Phone.putPlayer(484, 63);
        Phone.press('2', 2);
        Phone.sleepFrames(4);
        // A y smaller than 63 means he is above the floor, in the jump.
        assertTrue("in the air over the gap", Phone.playerY() < 63);
        Phone.sleepFrames(10);
        assertEquals("jumped the gap", 63, Phone.playerY());
        // Landing back at 63 with x beyond 528 shows he cleared the gap.
        assertTrue(Phone.playerX() > 528);
        Phone.putPlayer(536, 63);
        // A short 8 first, then a long hold, takes him from 63 down the ladder to 143.
        Phone.press('8', 2);
        Phone.sleepFrames(4);
        Phone.press('8', 30);
        assertEquals("down the ladder", 143, Phone.playerY());

        Phone.putPlayer(680, 63);
        Phone.press('6', 8);
        Phone.sleepFrames(12);
        // 143 − 63 = 80; the fall costs one point of timer, the health DeathTest watches, leaving
        // 2.
        assertEquals("fell 80 px", 143, Phone.playerY());
        assertEquals("fall damage", 2, Phone.actor(p, "timer"));
    }
}
