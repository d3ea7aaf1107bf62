/*
 * Drives FantasySky through Phone, which runs the MIDlet inside MicroEmulator and reads the game's
 * static fields by reflection. One test follows the scene number from launch to the sound prompt.
 * The other pauses, resumes and destroys the MIDlet through MIDletAccess, then checks the display
 * and the music player. Each test starts a fresh MIDlet with Phone.start, so neither depends on
 * the other.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 1 and 2: the phone starts, pauses, resumes and closes the MIDlet; the splash comes first. */
public class LaunchTest {
    @Test
    public void splashLeadsToSoundPrompt() throws Exception {
        Phone.start();
        // splashFrame reaching 1 between scene 1 and scene 6, the scene where Phone.answer expects
        // the sound question, shows the splash ran before the prompt.
        Phone.waitScene(1, 10);
        Phone.waitFor("GameScreen", "splashFrame", 1, 10);
        Phone.waitScene(6, 10);
    }

    @Test
    public void pauseResumeAndDestroy() throws Exception {
        Phone.toTitle(Phone.FIRE);
        MIDletAccess phone = MIDletBridge.getMIDletAccess(Phone.midlet);
        Display display = phone.getDisplayAccess().getDisplay();
        Object canvas = Phone.get("FantasySky", "controller");
        phone.pauseApp();
        // A Form takes the screen while the MIDlet is paused, as a call would; after startApp the
        // game canvas must be current again within 5 seconds.
        display.setCurrent(new Form("Call"));
        phone.startApp();
        Phone.until(() -> display.getCurrent() == canvas, 5);

        // FIRE answered the prompt with sound on, so a player appears, and destroyApp must leave
        // it CLOSED.
        Phone.until(() -> Phone.get("GameScreen", "musicPlayer") != null, 10);
        Player music = (Player) Phone.get("GameScreen", "musicPlayer");
        phone.destroyApp(true);
        assertEquals(Player.CLOSED, music.getState());
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
