import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 17 and 18: the ending, the save record "fightm1" and Continue. */
public class StoryEndTest {
    @Test
    public void lastBossEndsTheGameAndUnlocksTheSecondMode() throws Exception {
        Phone.newGame(Phone.RIGHT_SOFT);
        PlayTest.readDialogs();
        // The command with which stage 9's last script enters stage 10.
        Phone.set("GameScreen", "currentScript", "R0a&S0000d8&A0000000460b4001&U000180");
        // Scene 20 is the ending reached after stage 10.
        Phone.play(() -> Phone.scene() == 20, 240);
        // setScene sets the scene before initResultScreen loads its images and unlocks the mode.
        Phone.until(() -> (Boolean) Phone.get("GameScreen", "modeUnlocked"), 5);
        Phone.press(Phone.FIRE);
        Phone.title();

        // restart keeps the record stores, so the unlock must survive into menu variant 1.
        Phone.restart();
        Phone.answer(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.num("GameScreen2", "menuVariant"));
        Phone.press(Phone.FIRE);
        Phone.waitScene(3, 10);
        // DOWN picks the second mode, which starts play with levelMode 1.
        Phone.press(Phone.DOWN);
        Phone.waitFor("GameScreen", "menuSlideX", 51, 10);
        Phone.press(Phone.FIRE);
        Phone.waitScene(4, 30);
        assertEquals(1, Phone.num("GameScreen", "levelMode"));
    }

    @Test
    public void continueBringsBackTheSavedHero() throws Exception {
        Phone.newGame(Phone.RIGHT_SOFT);
        // Record 1 of "fightm1" starts with the hero's 13 ints, and a new game saves level 1.
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("fightm1", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int[] hero = new int[13];
        for (int i = 0; i < hero.length; i++) {
            hero[i] = in.readInt();
        }
        assertEquals(1, hero[0]);
        // The hero as a later chapter saves it: level 3, 50 XP, 40 of 80 HP, one life, chapter 3.
        hero[0] = 3;
        hero[1] = 50;
        hero[4] = 40;
        hero[5] = 80;
        hero[11] = 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < hero.length; i++) {
            out.writeInt(hero[i]);
        }
        // After the ints come a boolean, an int and the chapter byte, here 3.
        out.writeBoolean(false);
        out.writeInt(0);
        out.writeByte(3);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());

        Phone.restart();
        Phone.answer(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // Continue starts play in stage 0 for a frame or two, until its 'R' opens the saved chapter.
        Phone.waitScene(21, 30);
        Phone.waitScene(4, 30);
        assertEquals(3, Phone.num("GameScreen", "stageNumber"));
        int[] now = Phone.stats(Phone.player());
        assertEquals(3, now[0]);
        assertEquals(50, now[1]);
        assertEquals(40, now[4]);
        assertEquals(1, now[11]);
        // Reopened to check that the game saved record 1 again with level 3.
        store = MIDletBridge.getRecordStoreManager().openRecordStore("fightm1", false);
        in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(3, in.readInt());
    }
}
