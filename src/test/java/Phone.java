import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs FantasySky in-process the way the phone runs it: MicroEmulator's Headless loads the MIDlet
 * through its own class loader, so the game's static state is read and keys are pressed from here.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static MIDlet midlet;

    /** Ends the previous MIDlet's frame loop as Exit does, then starts a fresh MIDlet. */
    static void start() throws Exception {
        if (midlet != null) {
            set("GameScreen", "scene", -1);
        }
        Headless.main(new String[] {"FantasySky"});
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    static Field field(String cls, String name) throws Exception {
        Field f = Class.forName(cls, true, midlet.getClass().getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static int scene() throws Exception {
        return ((Integer) get("GameScreen", "scene")).intValue();
    }

    /** Presses and releases a key as the phone's keypad does, then lets a few frames pass. */
    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(40);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Waits up to the given seconds for a static field to hold the value; fails with the value it holds. */
    static void waitFor(String cls, String name, Object want, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!want.equals(get(cls, name))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls + "." + name + " is " + get(cls, name) + ", not " + want);
            }
            Thread.sleep(20);
        }
    }

    static void waitScene(int want, int seconds) throws Exception {
        waitFor("GameScreen", "scene", want, seconds);
    }
}
