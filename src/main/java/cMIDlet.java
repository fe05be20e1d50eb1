/*
 * Serves as the MIDlet entry point. It creates the GameEngine at construction and maps the
 * platform's start and pause callbacks to resume and pause.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    
    static long magic = 0x12345678L;
    static cMIDlet instance;
    static GameEngine engine;

    public cMIDlet() {
        instance = this;
        engine = new GameEngine();
    }

    public final void startApp() {
        engine.resume();
    }

    public final void pauseApp() {
        engine.pause();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
