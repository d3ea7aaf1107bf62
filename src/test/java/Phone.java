import java.lang.reflect.Field;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs FantasySky in-process the way the phone runs it: MicroEmulator's Headless loads the MIDlet
 * through its own class loader, so the game's static state is read and keys are pressed from here.
 */
class Phone {
    /**
     * Raw key codes handed straight to keyPressed, read by the game as these keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * The MIDlet of the latest start. Every reflective read goes through its class loader.
     */
    static MIDlet midlet;

    /**
     * Ends the previous MIDlet's frame loop as Exit does, then starts a fresh MIDlet. The frame
     * thread destroys its MIDlet and the phone shows its launcher from that thread, so it must
     * have finished before the next MIDlet becomes the current one.
     */
    static void start() throws Exception {
        for (int attempt = 1; ; attempt++) {
            if (midlet != null) {
                set("GameScreen", "scene", -1);
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().startsWith("MIDletThread")) {
                        // Each wait is capped at 10 s. A thread still running after that is left
                        // and the start goes on.
                        thread.join(10000);
                    }
                }
            }
            Headless.main(new String[] {"FantasySky"});
            midlet = MIDletBridge.getCurrentMIDlet();
            // MicroEmulator finds an image through the current MIDlet (none current: no image). The
            // frame thread, started in the constructor, can load the splash before the phone has
            // made the new MIDlet current, and the splash then never ends: such a start is retried.
            until(() -> get("GameScreen", "splashImages") != null, 10);
            // A further 200 ms gives splash[0] time to be filled if the image is loading at all.
            Thread.sleep(200);
            Object[] splash = (Object[]) get("GameScreen", "splashImages");
            // An array with an empty first slot means the splash loaded with no current MIDlet, so
            // the start is retried. At most three starts are made, and the third is kept whatever
            // its state.
            if (splash == null || splash[0] != null || attempt == 3) {
                return;
            }
        }
    }

    /** Starts the MIDlet again on the same phone, whose record stores are kept. */
    static void restart() throws Exception {
        // Taken before start and set on the emulator after it, so the new MIDlet reads the records
        // the previous one wrote.
        RecordStoreManager storage = MIDletBridge.getRecordStoreManager();
        start();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(storage);
    }

    /** Starts the MIDlet and answers "Sounds On?" until the title menu is up. */
    static void toTitle(int soundKey) throws Exception {
        start();
        answer(soundKey);
    }

    static void answer(int soundKey) throws Exception {
        waitScene(6, 20);
        press(soundKey);
        title();
    }

    /**
     * Waits for the title with its menu drawn: initTitle first stalls for half a second, and the
     * menu opens 20 frames later.
     */
    static void title() throws Exception {
        waitScene(2, 20);
        // The 600 ms covers initTitle's half-second stall. More than 30 ticks of scene 2 then
        // passes the 20 frames after which the menu opens.
        Thread.sleep(600);
        until(() -> scene() == 2 && num("GameScreen", "sceneTicks") > 30, 20);
    }

    /** Title, Start, and select once the first option's panel has slid in: the chapter intro, then play. */
    static void newGame(int soundKey) throws Exception {
        toTitle(soundKey);
        press(FIRE);
        waitScene(3, 10);
        // A menuSlideX of 51 means the first option's panel has slid in. Then comes the chapter
        // intro (21), then play (4).
        waitFor("GameScreen", "menuSlideX", 51, 10);
        press(FIRE);
        waitScene(21, 20);
        waitScene(4, 30);
    }

    static Field field(String cls, String name) throws Exception {
        // The game's classes come from Headless's loader, so looking them up through the test's
        // own loader would reach different statics.
        Field f = Class.forName(cls, true, midlet.getClass().getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        // Reads static fields only. Instance fields go through field(...).get(instance).
        return field(cls, name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static int num(String cls, String name) throws Exception {
        // Any numeric field reads as int through Number, and a long is truncated.
        return ((Number) get(cls, name)).intValue();
    }

    static int scene() throws Exception {
        return num("GameScreen", "scene");
    }

    static Object player() throws Exception {
        return get("GameScreen", "player");
    }

    static int[] property(Object actor) throws Exception {
        return (int[]) field("Actor", "property").get(actor);
    }

    static int[] stats(Object actor) throws Exception {
        return (int[]) field("Actor", "stats").get(actor);
    }

    /** Presses and releases a key as the phone's keypad does, then lets a few frames pass. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 40);
        Thread.sleep(200);
    }

    /** Holds a key down for the given milliseconds, as a player walks. */
    static void hold(int keyCode, int millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Waits up to the given seconds for the condition. */
    static void until(Callable<Boolean> done, int seconds) throws Exception {
        // The 1000L keeps seconds * 1000 from overflowing int. The condition is checked before the
        // deadline each round.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in " + seconds + " s; scene " + scene() + ", hidden "
                        + get("GameScreen", "hidden") + ", current MIDlet " + MIDletBridge.getCurrentMIDlet());
            }
            Thread.sleep(20);
        }
    }

    static void waitFor(String cls, String name, Object want, int seconds) throws Exception {
        until(() -> Objects.equals(want, get(cls, name)), seconds);
    }

    static void waitScene(int want, int seconds) throws Exception {
        waitFor("GameScreen", "scene", want, seconds);
    }

    /**
     * Plays as a player does until done holds: pages through open dialogs, lines up with the
     * nearest enemy and taps fire at it, and walks on to the right when no enemy is left.
     */
    static void play(Callable<Boolean> done, int seconds) throws Exception {
        until(() -> {
            if (done.call()) {
                return true;
            }
            // Keys are sent only in play (scene 4). In other scenes this just waits.
            if (scene() == 4) {
                step();
            }
            return false;
        }, seconds);
    }

    private static void step() throws Exception {
        // Bit 0 of eventFlags marks an open dialog, and FIRE pages it.
        if ((num("GameScreen", "eventFlags") & 1) != 0) {
            press(FIRE);
            return;
        }
        int[] me = property(player());
        int[] enemy = null;
        for (Object actor : (Vector) get("GameScreen", "actors")) {
            int[] p = property(actor);
            // An actor whose property[0] is 1 to 6 is taken as an enemy. The nearest is picked by
            // horizontal distance, property[2].
            if (p[0] > 0 && p[0] < 7 && (enemy == null || Math.abs(p[2] - me[2]) < Math.abs(enemy[2] - me[2]))) {
                enemy = p;
            }
        }
        if (enemy == null) {
            hold(RIGHT, 200);
            return;
        }
        int dx = enemy[2] - me[2];
        int dy = enemy[3] - me[3];
        // Line up within 3 vertically first. Then close to within 40 and face the enemy
        // (property[4] 1 faces right), then fire.
        if (Math.abs(dy) > 3) {
            hold(dy < 0 ? UP : DOWN, 50);
        } else if (Math.abs(dx) > 40 || (dx > 0) != (me[4] == 1)) {
            hold(dx > 0 ? RIGHT : LEFT, 60);
        } else {
            hold(FIRE, 30);
        }
        Thread.sleep(60);
    }
}
