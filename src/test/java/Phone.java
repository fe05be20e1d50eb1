import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet (jar and JAD) under MicroEmulator's headless launcher, as the phone
 * does, with an empty record store of its own, and reaches the game through its class loader.
 */
class Phone {
    /**
     * One game frame in ms, about 15 per second. All frame-based waits are multiples of it.
     */
    static final int FRAME = 66;
    static MIDlet midlet;
    static Class<?> engine;

    static void start() throws Exception {
        // deleteOnExit removes the directory only if it is empty by then.
        File home = Files.createTempDirectory("phone").toFile();
        home.deleteOnExit();
        // The file record store follows user.home, so each start begins with no saves.
        System.setProperty("user.home", home.getPath());
        restart();
    }

    /** Starts the MIDlet again, keeping the record store, as when the phone starts it anew. */
    static void restart() throws Exception {
        // Remembered so the wait below skips the MIDlet that is ending.
        MIDlet before = midlet;
        // --rms file keeps records on disk, so a restart sees the saves.
        final String[] args = {"--rms", "file", "--appclasspath", System.getProperty("game.jar"), "cMIDlet",
                "--propertiesjad", System.getProperty("game.jad")};
        // The launcher runs on its own thread so this one can poll for the MIDlet.
        new Thread(() -> Headless.main(args)).start();
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for a new cMIDlet instance. The old one and any other MIDlet, such as
        // the launcher's, do not count.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == before
                || !midlet.getClass().getName().equals("cMIDlet")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        // The game jar is handed to the launcher, so GameEngine is loaded through the MIDlet's
        // class loader.
        engine = midlet.getClass().getClassLoader().loadClass("GameEngine");
    }

    static Object get(String name) throws Exception {
        return get(engine, null, name);
    }

    /**
     * A null target reads a static field. setAccessible lets private fields be read.
     */
    static Object get(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Any numeric field as int; a non-numeric one throws ClassCastException.
     */
    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /**
     * Writes a static GameEngine field. The value must fit its type, such as an Integer for an
     * int.
     */
    static void set(String name, Object value) throws Exception {
        Field f = engine.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Waits until the static int field has the value, failing after the timeout. */
    static void waitFor(String name, int value, int seconds) throws Exception {
        // A field that never reaches the value fails after the timeout, reporting its last value.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (getInt(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stayed " + getInt(name) + ", expected " + value);
            }
            Thread.sleep(10);
        }
    }

    static void sleepFrames(int frames) throws InterruptedException {
        Thread.sleep((long) frames * FRAME);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Presses a key once the game takes keys again, holds it for some frames, releases it; a key
     * that ended the MIDlet (Exit) is not released, as the MIDlet has no display any more.
     */
    static void press(int key, int frames) throws Exception {
        // The key is sent only once inputLockTimer is 0; otherwise this fails after 10 s.
        waitFor("inputLockTimer", 0, 10);
        display().keyPressed(key);
        sleepFrames(frames);
        // Looked up again because the key may have ended the MIDlet. With no context or display,
        // the release is skipped.
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        DisplayAccess display = context == null ? null : context.getMIDletAccess().getDisplayAccess();
        if (display != null) {
            display.keyReleased(key);
        }
        // Two frames after the release, so the game sees it before the next key.
        sleepFrames(2);
    }

    static void press(int key) throws Exception {
        press(key, 2);
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void startToMenu() throws Exception {
        start();
        // Up to 30 s for the launch and the game's start-up to reach the menu.
        waitFor("screenState", 4, 30);
    }

    /** The game's saved progress record, read from the record store as the game writes it. */
    static byte[] savedRecord() throws Exception {
        // The home is fresh, so the first store listed is the game's. With no store yet,
        // listRecordStores returns null and this throws.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(
                javax.microedition.rms.RecordStore.listRecordStores()[0], false);
        try {
            // Returns the first record the enumeration yields.
            return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            store.closeRecordStore();
        }
    }

    static Object player() throws Exception {
        return get("player");
    }

    /** A field of an actor, such as the player's posX (24.8 fixed point) or state. */
    static int actor(Object actor, String name) throws Exception {
        return ((Number) get(actor.getClass(), actor, name)).intValue();
    }

    static int playerX() throws Exception {
        // >> 8 drops the 8 fraction bits, so posX 0x1234 is pixel 0x12 (18).
        return actor(player(), "posX") >> 8;
    }

    static int playerY() throws Exception {
        return actor(player(), "posY") >> 8;
    }

    /** From the main menu, Continue with the given saved mission, through its briefing into play. */
    static void playMission(int mission) throws Exception {
        set("missionNumber", mission);
        // missionNumber was set above so Continue loads it. From New Game at 1, left reaches
        // Continue at 0.
        Phone.press('4');
        Phone.press('5');
        waitFor("screenState", 9, 20);
        // Key 1 turns briefing pages until play starts, whatever the mission's page count.
        while (getInt("screenState") == 9) {
            press('1');
        }
        waitFor("screenState", 0, 5);
        // Waits out the lock after the briefing so the test's first key counts.
        waitFor("inputLockTimer", 0, 5);
    }

    /** Puts the player at a pixel position of the map, standing, and the camera on him. */
    static void putPlayer(int x, int y) throws Exception {
        Object p = player();
        // These Field objects are reused on cameraTarget below, so it must be of the player's
        // class.
        Field fx = p.getClass().getDeclaredField("posX");
        Field fy = p.getClass().getDeclaredField("posY");
        fx.setAccessible(true);
        fy.setAccessible(true);
        // Pixels to 24.8 fixed point, so 95 becomes 24320.
        fx.setInt(p, x << 8);
        fy.setInt(p, y << 8);
        Object camera = get("cameraTarget");
        // The camera holds the negated position plus 0x4000 and 0x2800 (64 and 40 px), which puts
        // the view on the player.
        fx.setInt(camera, -(x << 8) + 0x4000);
        fy.setInt(camera, -(y << 8) + 0x2800);
        // Three frames for the game to take up the new position.
        sleepFrames(3);
    }

    /** The live actors of the given type, in the game's actor table order. */
    static java.util.List<Object> actors(int type) throws Exception {
        java.util.List<Object> found = new java.util.ArrayList<>();
        // Empty slots in the table are null and skipped.
        for (Object a : (Object[]) get("actors")) {
            if (a != null && actor(a, "type") == type) {
                found.add(a);
            }
        }
        return found;
    }

    static int param(Object actor, int index) throws Exception {
        return ((int[]) get(actor.getClass(), actor, "params"))[index];
    }

    static int stat(int index) throws Exception {
        return ((int[]) get("stats"))[index];
    }

    static int alert() throws Exception {
        // alert is static on the player's class, hence the null target.
        return ((Number) get(player().getClass(), null, "alert")).intValue();
    }

    /** Ends the mission with # and goes through the debriefing into the next mission's play. */
    static void nextMission() throws Exception {
        // # is sent directly, skipping press()'s wait on inputLockTimer.
        display().keyPressed('#');
        display().keyReleased('#');
        waitFor("screenState", 10, 20);
        // 5 leaves the debriefing, state 10.
        press('5');
        waitFor("screenState", 9, 20);
        while (getInt("screenState") == 9) {
            press('1');
        }
        waitFor("inputLockTimer", 0, 5);
    }

    /** Polls for an actor of the type for some frames; null when none showed up. */
    static Object waitForActor(int type, int frames) throws Exception {
        // Widened to long before multiplying, as in sleepFrames.
        long end = System.currentTimeMillis() + (long) frames * FRAME;
        // do-while checks at least once, even when frames is 0.
        do {
            java.util.List<Object> found = actors(type);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            Thread.sleep(2);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Waits for a message box in play and closes it with a key. */
    static void closeMessage() throws Exception {
        // State 18 is the message box. Play resumes at state 0 once it is closed.
        waitFor("screenState", 18, 5);
        sleepFrames(5);
        press('1');
        waitFor("screenState", 0, 5);
    }

    /** Polls the static int field for some frames, true once it had the value. */
    static boolean seen(String name, int value, int frames) throws Exception {
        long end = System.currentTimeMillis() + (long) frames * FRAME;
        // Busy-waits without sleeping, so a value held only briefly is still caught.
        while (System.currentTimeMillis() < end) {
            if (getInt(name) == value) {
                return true;
            }
        }
        return false;
    }
}
