/*
 * Plays the game from the title onward through Phone's key presses and reflected fields: new game,
 * dialogs, combat, stage change, game over, the in-game menu and the pause on a hidden canvas. Bit
 * 1 of eventFlags marks an open dialog, which readDialogs and Phone.play page through with FIRE.
 * currentScript turning null marks a finished script. Some tests write actors' fields directly, or
 * set hidden, to build an exact case instead of playing into it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Play from the title on: jobs 4 and 8 to 16. */
public class PlayTest {
    /**
     * Returns the live Vector, so it holds the hero too and changes as actors come and go.
     */
    static Vector actors() throws Exception {
        return (Vector) Phone.get("GameScreen", "actors");
    }

    /** Pages through open dialogs until the running script has finished. */
    static void readDialogs() throws Exception {
        // FIRE is pressed only while a dialog is open, so no stray key reaches play once the
        // script is done.
        Phone.until(() -> {
            if ((Phone.num("GameScreen", "eventFlags") & 1) != 0) {
                Phone.press(Phone.FIRE);
            }
            return Phone.get("GameScreen", "currentScript") == null;
        }, 30);
    }

    @Test
    public void titleShowsStageZeroAndItsMenu() throws Exception {
        Phone.toTitle(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.num("GameScreen", "stageNumber"));
        // mapCols above 0 shows stage 0's map is loaded behind the title.
        assertTrue(Phone.num("GameScreen", "mapCols") > 0);
        assertEquals(0, Phone.num("GameScreen2", "menuVariant"));
        // Two DOWNs from row 0 reach row 2 and one UP returns to 1, so the cursor moves one row
        // per press.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.num("GameScreen2", "mainCursor"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.num("GameScreen2", "mainCursor"));
    }

    @Test
    public void newGameReachesPlayWithTheFirstDialog() throws Exception {
        Phone.newGame(Phone.RIGHT_SOFT);
        assertEquals(15, Phone.num("GameScreen", "previousScene"));
        // A new hero has stats[0] 1 and stats[1] 0, the same level and XP fields that play() waits
        // on in the next test.
        int[] hero = Phone.stats(Phone.player());
        assertEquals(1, hero[0]);
        assertEquals(0, hero[1]);
        Phone.until(() -> (Phone.num("GameScreen", "eventFlags") & 1) != 0, 10);
        assertEquals(2, Phone.num("GameScreen", "dialogId"));
        // dialogLines is an instance field, so it is read from the controller object rather than
        // statically.
        String[] lines = (String[]) Phone.field("GameScreen", "dialogLines").get(Phone.get("FantasySky", "controller"));
        assertEquals("Placeholder line", lines[0]);
        readDialogs();
        assertTrue(actors().size() > 1);
    }

    @Test
    public void attacksBeatAnEnemyForExperience() throws Exception {
        Phone.newGame(Phone.RIGHT_SOFT);
        readDialogs();
        // Copies the enemies present before the fight; the final wait passes once any one of them
        // has left actors.
        List<Object> enemies = new ArrayList<Object>(actors());
        enemies.remove(Phone.player());
        Phone.play(() -> Phone.stats(Phone.player())[1] > 0 || Phone.stats(Phone.player())[0] > 1, 120);
        Phone.until(() -> !actors().containsAll(enemies), 5);
    }

    static int action() throws Exception {
        return Phone.field("Actor", "action").getInt(Phone.player());
    }

    /** Job 11's costs: right, right, 5 is a combo that spends energy; 9 then 3 is super defence, for 5 HP. */
    @Test
    public void combosCostEnergyAndSuperDefenceCostsHp() throws Exception {
        Phone.newGame(Phone.RIGHT_SOFT);
        readDialogs();
        int energy = Phone.stats(Phone.player())[6];
        // RIGHT, RIGHT, FIRE, 20 ms apart, enter the combo. Energy in stats[6] must have dropped
        // by the time action 6 starts.
        for (int key : new int[] {Phone.RIGHT, Phone.RIGHT, Phone.FIRE}) {
            Phone.hold(key, 30);
            Thread.sleep(20);
        }
        Phone.until(() -> action() == 6, 2);
        assertTrue(Phone.stats(Phone.player())[6] < energy);
        // Waits for action 0 so the next input starts from an idle hero.
        Phone.until(() -> action() == 0, 5);
        int hp = Phone.stats(Phone.player())[4];
        // 57 and 51 are the key codes of keys 9 and 3. Once action 20 starts, HP in stats[4] must
        // be at least 5 lower.
        Phone.hold(57, 30);
        Thread.sleep(20);
        Phone.hold(51, 30);
        Phone.until(() -> action() == 20, 2);
        assertTrue(Phone.stats(Phone.player())[4] <= hp - 5);
    }

    /**
     * Job 11's hit rule, with the world stopped: a hero facing left swings at two enemies in reach,
     * then at one in reach beside one out of reach that already has a target.
     */
    @Test
    public void aSwingPushesEveryEnemyInReachTheWayTheHeroFaces() throws Exception {
        Phone.newGame(Phone.RIGHT_SOFT);
        readDialogs();
        // Setting hidden, then sleeping 300 ms, lets any running frame finish, so the values
        // written below stay as set until performAction runs.
        Phone.set("GameScreen", "hidden", true);
        Thread.sleep(300);
        Object hero = Phone.player();
        List<Object> enemies = new ArrayList<Object>();
        for (Object actor : actors()) {
            int[] p = Phone.property(actor);
            // property[0] from 1 to 6 marks an enemy, the same test Phone.step uses.
            if (p != null && p[0] > 0 && p[0] < 7) {
                enemies.add(actor);
            }
        }
        Object first = enemies.get(0), second = enemies.get(1);
        int[] me = Phone.property(hero);
        // The hero gets property[1] 13, facing value 3 and frameTime 6 << 8, that is 1536, the
        // state in which the swings below are resolved.
        me[1] = 13;
        me[4] = 3;
        Phone.field("Actor", "frameTime").setInt(hero, 6 << 8);
        Vector order = (Vector) Phone.get("GameScreen", "drawOrder");
        // drawOrder is emptied and refilled with just these two enemies' entries, each p[7] << 16.
        order.removeAllElements();
        for (Object actor : new Object[] {first, second}) {
            int[] p = Phone.property(actor);
            // order.size() is 0 and then 1, so the first enemy stands 20 px left of the hero and
            // the second 40 px, both on its row.
            p[2] = me[2] - 20 * order.size() - 20;
            p[3] = me[3];
            Phone.field("Actor", "action").setInt(actor, 0);
            Phone.field("Actor", "flags").setInt(actor, 0);
            Phone.field("Actor", "velX").setInt(actor, 0);
            order.addElement(p[7] << 16);
        }
        hero.getClass().getMethod("performAction").invoke(hero);
        // Both end with velX -5, a push to the left.
        assertEquals(-5, Phone.field("Actor", "velX").getInt(first));
        assertEquals(-5, Phone.field("Actor", "velX").getInt(second));

        // The second enemy is moved 100 px away and given first as its target. After the swing its
        // velX stays 0 and stats[2] is unchanged.
        Phone.field("Actor", "velX").setInt(second, 0);
        Phone.property(second)[2] = me[2] - 100;
        Phone.field("Actor", "target").set(second, first);
        int health = Phone.stats(second)[2];
        hero.getClass().getMethod("performAction").invoke(hero);
        assertEquals(0, Phone.field("Actor", "velX").getInt(second));
        assertEquals(health, Phone.stats(second)[2]);
    }

    @Test
    public void clearedStageLeadsToTheNext() throws Exception {
        Phone.newGame(Phone.RIGHT_SOFT);
        // A one-slot array lets the lambda keep the largest cameraX. More than 800 shows the hero
        // walked across stage 0 before stageNumber became 1.
        int[] camera = new int[1];
        Phone.play(() -> {
            camera[0] = Math.max(camera[0], Phone.num("GameScreen", "cameraX"));
            return Phone.num("GameScreen", "stageNumber") == 1;
        }, 240);
        assertTrue(camera[0] > 800);
        Phone.waitScene(4, 20);
    }

    /** Job 14, and job 12: the enemies come at a hero who does not fight back and wear him down. */
    @Test
    public void losingTheLastLifeIsGameOver() throws Exception {
        Phone.newGame(Phone.RIGHT_SOFT);
        // frameDelay is set to 10 for the rest of this run.
        Phone.set("GameScreen", "frameDelay", 10);
        int[] lives = {3};
        // Only dialogs are answered, so the hero never fights back. The lowest stats[11] seen is
        // kept until scene 12 appears, and it must have reached 0.
        Phone.until(() -> {
            if (Phone.scene() == 4 && (Phone.num("GameScreen", "eventFlags") & 1) != 0) {
                Phone.press(Phone.FIRE);
            }
            if (Phone.player() != null) {
                lives[0] = Math.min(lives[0], Phone.stats(Phone.player())[11]);
            }
            return Phone.scene() == 12;
        }, 240);
        assertEquals(0, lives[0]);
        Phone.press(Phone.FIRE);
        Phone.title();
    }

    @Test
    public void gameMenuFreezesPlayAndQuitsToTitle() throws Exception {
        Phone.newGame(Phone.RIGHT_SOFT);
        readDialogs();
        // LEFT_SOFT opens scene 5. An unchanged sceneTicks after 300 ms shows play is frozen, and
        // FIRE on the first row resumes scene 4.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(5, Phone.scene());
        long ticks = Phone.num("GameScreen", "sceneTicks");
        Thread.sleep(300);
        assertEquals(ticks, Phone.num("GameScreen", "sceneTicks"));
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.scene());

        Phone.press(Phone.LEFT_SOFT);
        // Rows 1 and 2 each open a page whose mainState equals the row, and RIGHT_SOFT closes it
        // back to -1. One more DOWN then reaches row 3, whose FIRE quits to the title.
        for (int row = 1; row < 3; row++) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertEquals(row, Phone.num("GameScreen2", "mainState"));
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(-1, Phone.num("GameScreen2", "mainState"));
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.title();
        // The title returns with menuVariant 1, not the 0 seen after a fresh start.
        assertEquals(1, Phone.num("GameScreen2", "menuVariant"));
    }

    @Test
    public void hiddenCanvasPausesUntilAKey() throws Exception {
        Phone.newGame(Phone.FIRE);
        Player music = (Player) Phone.get("GameScreen", "musicPlayer");
        Phone.until(() -> music.getState() == Player.STARTED, 10);
        DisplayAccess display = MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();
        Object canvas = display.getCurrent();
        // A Form hides the canvas as a call would, and the game moves to scene 18 with the music
        // no longer STARTED. Scene 18 holds after the canvas is shown again, until a key, here
        // LEFT, returns to play.
        display.setCurrent(new Form("Call"));
        Phone.until(() -> Phone.scene() == 18, 5);
        assertNotEquals(Player.STARTED, music.getState());
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Thread.sleep(300);
        assertEquals(18, Phone.scene());
        Phone.press(Phone.LEFT);
        Phone.waitScene(4, 5);
    }
}
