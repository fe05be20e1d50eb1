/*
 * Polls screenState every 5 ms for up to 30 seconds, keeping a value only when it differs from the
 * last kept one, and stops once 4 is kept; the run must show exactly 8, 1, 4 and end with
 * loadProgress 100 and menuIndex 1.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashCreditsAndLoadingLeadToTheMainMenu() throws Exception {
        Phone.start();
        List<Integer> states = new ArrayList<>();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && (states.isEmpty() || states.get(states.size() - 1) != 4)) {
            int state = Phone.getInt("screenState");
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
            Thread.sleep(5);
        }
        assertEquals(List.of(8, 1, 4), states);
        assertEquals(100, Phone.getInt("loadProgress"));
        assertEquals(1, Phone.getInt("menuIndex"));
    }
}
