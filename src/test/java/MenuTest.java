/*
 * Checks the title menu by pressing keys through Phone and reading GameScreen's sound fields and
 * GameScreen2's menu fields after each press. Each test reaches the title with toTitle first.
 * Phone.press waits 240 ms in all, so each value is read after the game has handled the key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title's menus: jobs 3, 5, 6, 7, 19 and 20. */
public class MenuTest {
    /**
     * A missing player counts as CLOSED, so the state can be compared both before any music exists
     * and after muting drops the player.
     */
    static int musicState() throws Exception {
        Player music = (Player) Phone.get("GameScreen", "musicPlayer");
        return music == null ? Player.CLOSED : music.getState();
    }

    static int get(String name) throws Exception {
        return Phone.num("GameScreen2", name);
    }

    @Test
    public void soundOnPlaysAndOptionsToggleIt() throws Exception {
        Phone.toTitle(Phone.FIRE);
        Phone.until(() -> musicState() == Player.STARTED, 10);
        // Two DOWNs from the first row reach the row whose FIRE opens subState 2, where each FIRE
        // flips musicMuted.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, get("subState"));
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("GameScreen", "musicMuted"));
        // Muting leaves the music CLOSED or gone; unmuting must bring it back to STARTED within 10
        // seconds.
        assertEquals(Player.CLOSED, musicState());
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("GameScreen", "musicMuted"));
        Phone.until(() -> musicState() == Player.STARTED, 10);

        // One row further down, FIRE sets pendingMenu to 1, where DOWN and UP move aboutScroll by
        // one line.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, get("pendingMenu"));
        Phone.press(Phone.DOWN);
        assertEquals(1, get("aboutScroll"));
        Phone.press(Phone.UP);
        assertEquals(0, get("aboutScroll"));
        // RIGHT_SOFT backs out one level per press: first pendingMenu returns to -1, then
        // subState.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, get("pendingMenu"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, get("subState"));
    }

    @Test
    public void helpPagesWrapAndBackReturns() throws Exception {
        // Answering the prompt with RIGHT_SOFT leaves sound off, so no player is ever made.
        Phone.toTitle(Phone.RIGHT_SOFT);
        assertTrue((Boolean) Phone.get("GameScreen", "musicMuted"));
        assertNull(Phone.get("GameScreen", "musicPlayer"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, get("subState"));
        // RIGHT steps helpPage from 0 to 4; a fifth RIGHT wraps to 0, and LEFT from 0 wraps to 4,
        // so there are five pages.
        for (int page = 1; page < 5; page++) {
            Phone.press(Phone.RIGHT);
            assertEquals(page, get("helpPage"));
        }
        Phone.press(Phone.RIGHT);
        assertEquals(0, get("helpPage"));
        Phone.press(Phone.LEFT);
        assertEquals(4, get("helpPage"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, get("subState"));
        // Scene 2 shows Back returned to the title, not to another scene.
        assertEquals(2, Phone.scene());
    }

    @Test
    public void secondModeStaysLockedUntilTheEnd() throws Exception {
        Phone.toTitle(Phone.RIGHT_SOFT);
        // FIRE on the first row enters scene 3. DOWN moves levelSelect to 1, and while
        // modeUnlocked is false FIRE there leaves the scene at 3.
        Phone.press(Phone.FIRE);
        Phone.waitScene(3, 10);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.num("GameScreen", "levelSelect"));
        Thread.sleep(1000);
        assertFalse((Boolean) Phone.get("GameScreen", "modeUnlocked"));
        Phone.press(Phone.FIRE);
        Thread.sleep(500);
        assertEquals(3, Phone.scene());
        // RIGHT_SOFT goes back, and title() waits for the menu, so the test ends on a known
        // screen.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.title();
    }

    @Test
    public void exitEndsTheLoopAndTheMidlet() throws Exception {
        Phone.toTitle(Phone.RIGHT_SOFT);
        // UP from the first row lands on Exit. Scene -1 is the value Phone.start also writes to
        // end the frame loop, and the MIDlet then stops being current.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(-1, Phone.scene());
        Phone.until(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 5);
    }
}
