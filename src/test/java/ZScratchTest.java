import org.junit.Test;

public class ZScratchTest {
    static void show(String what) throws Exception {
        Object p = Phone.player();
        System.out.println("## " + what + " x=" + Phone.playerX() + " y=" + Phone.playerY() + " state=" + Phone.actor(p, "state")
            + " action=" + Phone.actor(p, "action") + " mf=" + Phone.actor(p, "moveFlags") + " timer=" + Phone.actor(p, "timer")
            + " scr=" + Phone.getInt("screenState") + " prompt=" + Phone.getInt("promptType") + " alert=" + Phone.alert() + " f=" + Integer.toHexString(Phone.actor(p, "flags")));
    }

    @Test
    public void scratch() throws Exception {
        Phone.startToMenu();
        Phone.playMission(Integer.getInteger("m", 1));
        if (System.getProperty("at") != null) { String[] a = System.getProperty("at").split(","); Phone.putPlayer(Integer.parseInt(a[0]), Integer.parseInt(a[1])); }
        show("start");
        for (String step : System.getProperty("keys", "6:10").split(" ")) {
            String[] kv = step.split(":");
            int key = kv[0].equals("F") ? -6 : kv[0].equals("#") ? 35 : kv[0].charAt(0);
            if (kv[0].equals(".")) { for (int i = 0; i < Integer.parseInt(kv[1]); i++) { Phone.sleepFrames(1); show("wait"); } continue; }
            Phone.display().keyPressed(key);
            for (int i = 0; i < Integer.parseInt(kv[1]); i++) { Phone.sleepFrames(1); show(step); }
            Phone.display().keyReleased(key);
            Phone.sleepFrames(2);
            show(step + " released");
        }
    }
}
