/*
 * Runs the game on a fixed 176x208 full-screen canvas. A thread started by the constructor
 * requests a repaint every frameDelay ms, and paint dispatches on the static scene number to
 * per-scene code, while setScene does each scene's one-time setup. In play, advanceScript picks
 * the stage's next script whose condition text (before '@') passes checkCondition, and runScript
 * carries out its '&'-joined commands, which place and move actors, set eventFlags bits, open
 * dialogs, steer the camera and change stage. A stage change spreads image loads over several
 * frames through drawLoadingBar, loadStage and loadImageStep and then reads the tile map; the
 * ground is kept in a 192x224 off-screen ring buffer that moveCamera patches strip by strip and
 * drawMap copies under the actors and HUD. Much of the state is static and shared with
 * GameScreen2, Actor and Item; keys reach the game as logical codes in a four-slot ring written by
 * keyPressed, and progress is saved to a RecordStore.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the frame loop in run; commandAction is empty, so input arrives only through
 * keyPressed and keyReleased.
 */
public class GameScreen extends Canvas implements Runnable, CommandListener {
    /**
     * Frame timings in milliseconds: updateActors stores the actor update time in index 0 and the
     * map drawing time in index 1.
     */
    static long[] timers = new long[4];
    static long frameStart;
    static int spareCounter;
    static int spareValue;
    static int spareIndex;
    /**
     * Either 0 or 1, kept equal to the mode-select cursor. startGameLoad patches the animation
     * data and picks Actor.actionRules[0] by it, and it is written to and read back from the save.
     */
    static int levelMode = 0;
    /**
     * Current x of the sliding info panel on the mode-select screen. Confirming needs it at 51,
     * the panel's resting place: panelX = 196 - (2t² + 19t) gives 51 at t = 5, the last slide
     * tick.
     */
    static int menuSlideX = 0;
    /**
     * When true, the next frame of the 0x4000000 particle effect in updateEffects reseeds the
     * positions instead of moving them.
     */
    static boolean particlesReset;
    /**
     * Positions of the 30 particles of that effect; they start at negative coordinates, off
     * screen, and drift 4 px right and 4 px down per frame.
     */
    static int[] particleX = new int[30];
    static int[] particleY = new int[30];
    /**
     * Frames the particle effect has run; it ends after 80 and deals damage on every 10th frame
     * after the 10th.
     */
    static int particleTicks;
    byte[] spareBytes = new byte[10];
    byte spareByte;
    public static byte spareFlag;
    public static final byte[][][] taskRules = {{{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}},
            {{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}}, {{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}},
            {{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}}, {{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}},
            {{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}}, {{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}},
            {{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}}};
    public static final byte[][] dropTable = {{0, 1, 80}, {82}};
    public static final short[][] levelThresholds = {{400, 500, 400, 600}, {700, 800, 700, 900}, {900, 900, 900, 900},
            {1000, 1000, 1000, 1000}, {1100, 1200, 1100, 1200}, {1400, 1500, 1400, 1500}, {1900, 2000, 1800, 1900},
            {2200, 2400, 2400, 2600}};
    public static byte pendingStage = -1;
    public static byte spareStage;
    /**
     * Character offset in the current dialog line where drawDialog starts the page; handleDialog
     * moves it to textEnd to show the next page.
     */
    public int textStart;
    /**
     * Offset just past the last character drawDialog fitted in the box; once it reaches the line
     * length, the next confirm moves on to the next line.
     */
    public int textEnd;
    /**
     * Index into dialogLines of the line being shown. In choice mode drawDialog shows the line
     * before it, since the choice line itself only holds the options.
     */
    public int dialogLineIndex;
    public String[] dialogLines;
    /**
     * Option texts split from a dialog line that contains '*'; choiceIndex selects one and wraps
     * at both ends.
     */
    public String[] choiceOptions;
    public int choiceIndex;
    /**
     * Section number in /dialog.txt for the next dialog, set by the script D command; a negative
     * id builds the task prompt instead of reading the file.
     */
    public static int dialogId;
    /**
     * One entry per dialog line, parallel to dialogLines, indexing speakerNames; speaker 0 gets a
     * different panel and text colour in drawDialog.
     */
    public byte[] speakerIds;
    public int dialogMode;
    static final String[] speakerNames = {"Hero", "Welfuo", "Shagei", "Arwan", "BaiLong", "System", "", ""};
    static long sceneTicks;
    static long spareTime;
    static long spareTimeB;
    static int spareCount;
    static byte fadeDirection;
    static byte introIndex;
    static int introTicks;
    /**
     * Event scripts. Each entry is condition text, then '@', then action commands joined by '&'. A
     * command is one letter followed by zero or more fixed-width hex fields read with parseHex, so
     * the field widths in checkCondition and runScript must match the text exactly; one wrong
     * width shifts every later command in the entry.
     */
    static String[] scripts = {"T20000001@R00&S0000d8&A0100010590b5001&A02000204909a001&M010f4fff&M020f4fff&I0b&T10A0000000000b4001&M00030fff&U000140D02A0100010e90a4001&A0200030d909a001&O0214&U030140",
            "E00010&L010264@O0200", "E00020&D@I08&U030240",
            "E00030&C1001810903031@A0100021fb0a4001&A02000120b09a001&A03000122b0ba001&U118198&I18",
            "E00040&E0003f&D@I08&U118298",
            "E00050&C1002b10903031@A0100023510a4001&A02000135109a001&A0300033a109a001&U258168&I18",
            "E00060&E00051&D@M003900a8",
            "E0006f&C10038a0a01010@R01&S0000d8&A0000000460b4001&A0100020e90a4001&A0200030d909a001&U030140",
            "E01000&D@I08&U030240",
            "E01010&C1001810903031@A0100021fb0a4001&A02000420b09a001&A03000322b0ba001&U118198&I18",
            "E01020&E0101f&D@I08&U118298",
            "E01030&C1002b10903031@A0100023510a4001&A02000335109a001&A0300033a109a001&U258168&I18",
            "E01040&E01031&D@M003900a8",
            "E01060&C10038a0a01010@R02&S0000d8&A0000000460aa001&A0101030e00a4001&A0201040ca0ab001&M00030fff&I0a&I0b&T10D04M02040fffI0b&T10E0203&I0c",
            "E02000&D@R03&S0000d8&A0000000460aa001&A0100010e90a4001&A0201020d909a001&U030140", "E03000&D@I08&U030240",
            "E03010&C1001810903031@A0101021fb0a4001&A02000120b09a001&A03000422b0ba001&U118198&I18",
            "E03020&E0301f&D@I08&U118298", "E03030&C1002b10903031@A0100043510a4001&A02010235109a001&U258168&I18",
            "E03040&E03031&D@M003900a8",
            "E0304f&C10038a0a01010@R04&S0000d8&A0000000460b4001&A0101010e90a4001&A0200040d909a001&U030140",
            "E04000&D@I08&U030240",
            "E04010&C1001810903031@A0101011fb0a4001&A02000220b09a001&A03000422b0ba001&U118198&I18",
            "E04020&E0401f&D@I08&U118298",
            "E04030&C1002b10903031@A0100043510a4001&A02010235109a001&A0300063a109a001&U258168&I18",
            "E04040&E04031&D@M003900a8",
            "E0404f&C10038a0a01010@R05&S0000d8&A0000000460b4001&A0101060a80a4001&J0111ff&A0201060e90ba001&J0211ff&U030140",
            "E05000@I0a&I0b&T02P0d0090&I0b&T10P000fff&I0b&T15D0cM000c00a8",
            "E05010&C1000bf0a71010@J010ffe&J020ffe&I0b&T05D0dI0c",
            "E05020&D@R06&S0000d8&A0000000460b4001&A0101020e90a4001&A0200060d909a001&U030140&I0cD0f",
            "E06000&D@I08&U030240",
            "E06010&C1001810903031@A0101031fb0a4001&A02010220b09a001&A03000622b0ba001&U118198&I18",
            "E06020&E0601f&D@I08&U118298",
            "E06030&C1002b10903031@A0101023510a4001&A02010335109a001&A0300063a109a001&U258198&I18",
            "E06040&E06031&D@M003900a8",
            "E0604f&C10038a0a01010@R07&S0000d8&A0000000460b4001&A0100050a80b4001&U030140&I0aD11J0109fe&I0b&T10D12I0c",
            "D@R08&S0000d8&A0000000460b4001&A0101020e90a4001&A0202030d909a001&U030140", "E08000&D@I08&U030240",
            "E08010&C1001810903031@A0102031fb0a4001&A02010220b09a001&A03010522b0ba001&U118198&I18",
            "E08020&E0801f&D@I08&U118298",
            "E08030&C1002b10903031@A0102033510a4001&A02010235109a001&A0301053a109a001&U258198&I18",
            "E08040&E08031&D@M003900a8",
            "E0804f&C10038a0a01010@R09&S0000d8&A0000000460b4001&A0101010e90a4001&A0201050d909a001&U030140",
            "E09000&D@I08&U030240",
            "E09010&C1001810903031@A0102031fb0a4001&A02010120b09a001&A03010522b0ba001&U118198&I18",
            "E09020&E0901f&D@I08&U118298",
            "E09030&C1002b10903031@A0102033510a4001&A02010135109a001&A0301053a109a001&U258198&I18",
            "E09040&E09031&D@M003900a8", "E0904f&C10038a0a01010@R0a&S0000d8&A0000000460b4001&U000180",
            "E0a000&C1001380903031@I0a&D16A0101040a8098003&P0a8098&I0b&T04I04D17I14M000c8098&I0b&T20D18I0c",
            "E0a010&L010202@I0aJ010cffJ010fff&I0b&T09D19M011800a8&I0b&T20E0102&D1aI04&M001800a8&I0b&T20E0001I03&I14"};
    /**
     * Action text still to run for the current script, consumed from the front by runScript; null
     * lets advanceScript pick a new script.
     */
    public static String currentScript;
    /**
     * One run counter per script. runScript adds one when a script's actions finish, handleDialog
     * stores choice + 1, the B command sets a value directly, and the E and R conditions compare
     * against it.
     */
    public static byte[] scriptCounters = new byte[scripts.length];
    /**
     * Per stage, the inclusive first and last script index that advanceScript searches. The E and
     * R conditions and the B action also use the first index as a base and add a two-digit offset
     * to address a counter in scriptCounters.
     */
    static final short[][] scriptRanges = {{0, 7}, {8, 13}, {14, 14}, {15, 20}, {21, 26}, {27, 29}, {30, 35}, {36, 36}, {37, 42},
            {43, 48}, {49, 50}, {151, 155}, {156, 157}, {158, 162}, {163, 165}, {166, 167}, {168, 172}, {173, 176},
            {177, 177}, {178, 180}, {181, 182}, {183, 194}, {185, 187}, {188, 189}, {190, 199}, {200, 204}, {205, 205},
            {206, 209}, {210, 213}, {214, 215}, {216, 217}, {218, 220}};
    /**
     * Actor index substituted when the F, J, M or Q command names actor 255.
     */
    static int focusActor;
    /**
     * Result of the last condition term. checkCondition combines terms through it, and runScript
     * clears it when it returns normally.
     */
    public static boolean conditionResult;
    /**
     * Index of the script whose actions are running; its counter is raised on completion or set by
     * a dialog choice.
     */
    public static int scriptIndex;
    /**
     * Where the next advanceScript search starts, so scripts in a range take turns instead of the
     * first passing one winning each time.
     */
    public static int scriptStart;
    public static int scriptTopIndex;
    public static int scriptBottomIndex;
    /**
     * Set by requestDisplay so that the next showCanvas makes this canvas current again before
     * repainting.
     */
    public static boolean displayPending = false;
    /**
     * True between hideNotify and showNotify; run stops requesting repaints and paint returns at
     * once while it is set.
     */
    public static boolean hidden = false;
    /**
     * Guards paint against running again while a previous call is still drawing.
     */
    public static boolean painting = false;
    /**
     * Scene active before the last setScene. Stage loading treats a load begun from the title
     * (scene 2) differently: it skips the area images and returns to the title.
     */
    public static int previousScene;
    public static int scene;
    /**
     * Bits read in this class: 1 dialog open (stops script selection and runScript), 2 dialog
     * choice, 4 fade-in after a load, 8 go to the ending, 0x10 freeze the camera, 0x100 new-item
     * blink, 0x200 script camera move, 0x400 letterbox bars, 0x1000 bars closing, 0x800 timed wait
     * (stops runScript), 0x4000000 particle effect. keyPressed also tests 0x4000.
     */
    public static int eventFlags;
    /**
     * Milliseconds run waits between repaint requests: 68 at start, 50 once play begins.
     */
    public static int frameDelay = 68;
    /**
     * Shared cursor: the mode-select choice, which startGameLoad then uses as the party index, and
     * during play the position in targetList of the chosen target.
     */
    public static int levelSelect = 0;
    public static int splashFrame;
    public static int previousSelection;
    public static Graphics screenGraphics;
    public static DirectGraphics directGraphics;
    public static final byte MAX_BUF = 4;
    /**
     * Ring of the last four logical keys, newest at keyIndex. keyPressed writes 1 and 2 for left
     * and right, 3 and 4 for up and down, 5 fire, 6 back, 11, 13, 17 and 19 for the corner digits,
     * 25 for the menu soft key and -1 for any other key; 0 marks an empty or consumed slot.
     */
    public static int[] keyCodes = new int[4];
    /**
     * Frames since each slot was written; updateGame empties a slot once its count passes 16.
     */
    public static int[] keyHold = new int[4];
    /**
     * True once a key is released; until then the newest slot does not age, so a held key keeps
     * its code.
     */
    boolean keyIdle;
    public static int keyIndex;
    static int keyMap;
    public static int spareKey = 0;
    public static Image[] titleImages;
    /**
     * Item ids granted by the W command; while any are present updateEffects blinks an indicator
     * through bit 0x100.
     */
    public static Vector newItems = new Vector();
    public static Image[] splashImages;
    public static long splashStart;
    /** Each entry: image index, source x, source y, width, height and an optional transform. */
    public static final short[][] spriteTable = {{0, 0, 167, 48, 48}, {0, 48, 167, 48, 48}, {0, 96, 167, 48, 48},
            {0, 144, 167, 48, 48}, {0, 0, 71, 48, 48}, {0, 48, 71, 48, 48}, {0, 48, 23, 48, 48}, {0, 0, 23, 48, 48},
            {0, 96, 119, 48, 48}, {0, 96, 71, 48, 48}, {0, 96, 23, 48, 48}, {1, 11, 119, 48, 48}, {1, 59, 119, 48, 48},
            {1, 59, 71, 48, 48}, {1, 11, 71, 48, 48}, {1, 11, 23, 48, 48}, {1, 59, 23, 48, 48}, {0, 0, 119, 48, 48},
            {0, 144, 64, 48, 7}, {0, 48, 119, 48, 48}, {0, 144, 71, 48, 48}, {0, 144, 119, 48, 48},
            {0, 144, 32, 22, 23}, {0, 144, 56, 48, 7}, {1, 0, 134, 11, 33}, {1, 107, 0, 59, 58}, {26, 0, 0, 48, 48},
            {26, 48, 0, 48, 48}, {26, 96, 0, 48, 48}, {26, 0, 195, 48, 48}, {26, 48, 195, 48, 48}, {26, 98, 49, 48, 48},
            {26, 0, 49, 48, 48}, {26, 48, 49, 48, 48}, {26, 0, 97, 48, 48}, {26, 48, 97, 48, 48}, {26, 0, 146, 48, 48},
            {26, 49, 146, 48, 48}, {26, 98, 98, 48, 48}, {27, 0, 0, 48, 48}, {27, 0, 48, 48, 48}, {27, 0, 96, 48, 48},
            {27, 0, 144, 48, 48}, {27, 48, 0, 48, 48}, {27, 48, 48, 48, 48}, {27, 48, 96, 48, 48},
            {27, 48, 144, 48, 48}, {27, 97, 0, 48, 48}, {27, 97, 48, 48, 48}, {27, 97, 96, 48, 48},
            {27, 97, 144, 48, 48}, {27, 146, 0, 48, 48}, {27, 146, 48, 48, 48}, {27, 146, 96, 48, 48},
            {27, 146, 144, 48, 48}, {26, 98, 146, 17, 48}, {27, 193, 144, 48, 48}, {27, 193, 96, 48, 48},
            {27, 193, 48, 48, 48}, {27, 193, 0, 48, 48}, {31, 0, 0, 48, 48}, {31, 48, 0, 48, 48}, {31, 0, 48, 48, 48},
            {31, 48, 48, 48, 48}, {31, 0, 96, 48, 48}, {31, 48, 96, 48, 48}, {31, 0, 144, 48, 48},
            {31, 48, 144, 48, 48}, {18, 0, 167, 48, 48}, {18, 48, 167, 48, 48}, {18, 0, 23, 48, 48},
            {18, 0, 71, 48, 48}, {18, 0, 119, 48, 48}, {18, 48, 119, 48, 48}, {18, 48, 71, 48, 48},
            {18, 48, 23, 48, 48}, {18, 97, 119, 12, 48}, {18, 48, 119, 36, 48}, {18, 97, 71, 12, 48},
            {18, 48, 71, 36, 48}, {18, 97, 23, 12, 48}, {18, 48, 23, 36, 48}, {18, 110, 119, 18, 48},
            {18, 66, 119, 30, 48}, {18, 110, 71, 18, 48}, {18, 66, 71, 30, 48}, {18, 110, 23, 18, 48},
            {18, 66, 23, 30, 48}, {18, 128, 0, 36, 66}, {18, 128, 66, 36, 37}, {18, 128, 103, 36, 37},
            {18, 0, 0, 48, 23}, {18, 48, 0, 48, 23}, {18, 97, 0, 12, 23}, {18, 48, 0, 36, 23}, {18, 110, 0, 18, 23},
            {18, 66, 0, 30, 23}, {9, 0, 0, 48, 48}, {9, 48, 0, 48, 48}, {2, 181, 81, 26, 8}, {2, 0, 0, 23, 45},
            {2, 47, 0, 24, 45}, {2, 23, 0, 23, 45}, {2, 71, 0, 19, 45}, {2, 212, 84, 38, 5}, {2, 90, 0, 33, 45},
            {2, 123, 0, 19, 45}, {2, 142, 0, 32, 45}, {2, 115, 49, 25, 40}, {12, 60, 56, 11, 11}, {12, 71, 58, 9, 9},
            {2, 140, 52, 18, 37}, {2, 207, 0, 27, 34}, {2, 184, 71, 19, 10}, {2, 207, 0, 44, 34},
            {2, 207, 0, 44, 34, 4}, {2, 207, 0, 27, 34, 4}, {2, 184, 71, 19, 10, 4}, {2, 207, 50, 45, 23},
            {2, 207, 78, 46, 5}, {2, 207, 35, 48, 15}, {2, 0, 45, 35, 44}, {13, 44, 45, 22, 10}, {2, 158, 45, 23, 44},
            {2, 35, 45, 34, 44}, {13, 19, 32, 13, 13}, {13, 15, 48, 11, 11}, {2, 69, 45, 21, 44}, {2, 91, 45, 23, 44},
            {13, 19, 0, 27, 32}, {13, 99, 8, 21, 7}, {13, 5, 0, 14, 26}, {13, 91, 34, 31, 31}, {13, 70, 39, 21, 21},
            {13, 0, 48, 15, 15}, {13, 35, 48, 9, 9}, {13, 26, 48, 9, 9}, {13, 26, 57, 6, 6}, {13, 33, 57, 5, 5},
            {13, 38, 58, 5, 5}, {2, 140, 45, 18, 44}, {6, 62, 28, 24, 16}, {2, 174, 0, 20, 47}, {2, 194, 7, 13, 8},
            {13, 5, 0, 14, 25}, {13, 0, 26, 17, 21}, {6, 41, 27, 21, 17}, {2, 197, 29, 10, 16}, {6, 62, 2, 24, 18},
            {2, 158, 45, 23, 44, 4}, {6, 41, 1, 22, 19}, {2, 140, 45, 18, 44, 4}, {2, 47, 0, 24, 45, 4},
            {13, 34, 58, 3, 3}, {13, 68, 0, 29, 34}, {0, 1, -1, 190, 217}, {13, 97, 0, 18, 7}, {13, 97, 15, 18, 7},
            {13, 46, 0, 22, 45}, {2, 207, 0, 25, 34}, {23, 5, 0, 37, 9}, {7, 0, 0, 31, 42}, {7, 31, 0, 30, 42},
            {7, 61, 0, 30, 42}, {7, 91, 0, 38, 42}, {7, 36, 42, 47, 43}, {6, 62, 28, 24, 16, 4}, {6, 41, 27, 21, 17, 4},
            {6, 62, 2, 24, 18, 4}, {6, 41, 1, 22, 19, 4}, {7, 0, 42, 36, 43}, {23, 4, 10, 39, 7}, {7, 83, 63, 48, 22},
            {23, 0, 18, 47, 5}, {23, 48, 0, 29, 7}, {15, 127, 0, 18, 49}, {15, 37, 2, 22, 47}, {15, 59, 2, 16, 47},
            {15, 75, 2, 22, 47}, {15, 0, 2, 37, 47}, {15, 97, 2, 30, 47}, {23, 48, 15, 48, 5}, {15, 145, 33, 43, 16},
            {23, 48, 8, 36, 6}, {16, 171, 55, 27, 32}, {16, 46, 43, 23, 44}, {16, 23, 43, 23, 44}, {16, 1, 43, 22, 44},
            {16, 112, 43, 24, 44}, {16, 69, 43, 43, 44}, {16, 15, 15, 37, 28}, {16, 166, 0, 20, 27},
            {16, 52, 0, 56, 43}, {16, 112, 44, 24, 43}, {16, 136, 43, 35, 44}, {16, 108, 27, 63, 15},
            {17, 0, 2, 30, 51}, {17, 30, 2, 33, 51}, {17, 63, 0, 25, 53}, {17, 11, 53, 35, 49}, {17, 0, 72, 11, 14},
            {17, 124, 55, 31, 21}, {17, 157, 55, 13, 14}, {17, 46, 53, 39, 39}, {17, 124, 0, 68, 41},
            {17, 85, 53, 37, 40}, {17, 125, 41, 49, 14}, {17, 88, 9, 36, 44}, {19, 0, 0, 35, 47}, {19, 36, 0, 37, 47},
            {19, 74, 0, 40, 47}, {19, 38, 47, 43, 49}, {20, 31, 26, 13, 13}, {19, 81, 57, 40, 39}, {20, 98, 63, 50, 8},
            {20, 0, 0, 44, 26}, {19, 114, 15, 26, 46}, {19, 140, 15, 8, 18}, {19, 141, 33, 29, 35}, {20, 63, 0, 47, 19},
            {20, 50, 0, 60, 47}, {20, 52, 47, 31, 22}, {20, 110, 0, 37, 60}, {20, 0, 54, 39, 17}, {20, 0, 26, 31, 28},
            {19, 0, 47, 38, 43}, {19, 114, 0, 52, 15}, {21, 0, 0, 45, 41}, {21, 45, 0, 43, 42}, {21, 88, 0, 40, 42},
            {21, 0, 42, 42, 55}, {21, 125, 46, 56, 45}, {21, 128, 0, 52, 46}, {21, 42, 42, 44, 42},
            {21, 43, 85, 63, 16}, {21, 0, 0, 0, 0}, {21, 87, 42, 36, 39}, {6, 0, 0, 21, 22}, {6, 0, 23, 24, 24},
            {6, 26, 29, 15, 15}, {6, 22, 3, 19, 19}, {3, 0, 10, 30, 21}, {3, 30, 4, 44, 31}, {3, 75, 0, 49, 37},
            {12, 0, 0, 6, 7}, {12, 6, 0, 6, 7}, {12, 12, 0, 6, 7}, {12, 18, 0, 6, 7}, {12, 24, 0, 6, 7},
            {12, 30, 0, 6, 7}, {12, 36, 0, 6, 7}, {12, 42, 0, 6, 7}, {12, 48, 0, 6, 7}, {12, 54, 0, 6, 7},
            {12, 60, 0, 6, 7}, {12, 66, 0, 8, 7}, {12, 74, 0, 8, 7}, {12, 7, 7, 8, 7}, {12, 15, 7, 6, 7},
            {12, 21, 7, 8, 7}, {12, 29, 7, 8, 7}, {12, 37, 7, 8, 7}, {12, 45, 7, 8, 7}, {12, 53, 7, 8, 7},
            {12, 61, 7, 8, 7}, {12, 69, 7, 8, 7}, {12, 77, 7, 8, 7}, {12, 0, 7, 7, 7}, {12, 0, 14, 3, 6},
            {12, 53, 14, 3, 6}, {12, 0, 31, 53, 13}, {10, 0, 0, 126, 13}, {12, 40, 45, 9, 11}, {12, 50, 45, 9, 11},
            {12, 60, 45, 11, 11}, {12, 72, 45, 11, 11}, {12, 40, 56, 9, 11}, {12, 50, 56, 9, 11}, {12, 5, 24, 5, 7},
            {12, 10, 24, 5, 7}, {12, 15, 24, 5, 7}, {12, 20, 24, 5, 7}, {12, 25, 24, 5, 7}, {12, 30, 24, 5, 7},
            {12, 35, 24, 5, 7}, {12, 40, 24, 5, 7}, {12, 45, 24, 5, 7}, {12, 50, 24, 5, 7}, {12, 56, 24, 13, 7},
            {12, 0, 44, 22, 22}, {22, 108, 69, 32, 22}, {10, 0, 13, 42, 42}, {10, 42, 13, 42, 42}, {10, 84, 13, 42, 42},
            {10, 0, 55, 42, 42}, {10, 42, 55, 42, 42}, {10, 84, 55, 42, 42}, {12, 85, 0, 16, 16}, {22, 0, 0, 125, 56},
            {22, 0, 56, 155, 13}, {22, 0, 69, 107, 15}, {22, 125, 20, 26, 24}, {22, 125, 0, 22, 20},
            {22, 0, 84, 73, 13}, {24, 0, 0, 73, 19}, {24, 73, 0, 73, 19}, {24, 12, 19, 49, 13}, {24, 12, 32, 49, 13},
            {24, 12, 45, 49, 13}, {24, 12, 58, 49, 13}, {24, 12, 71, 49, 13}, {24, 12, 84, 49, 13},
            {24, 12, 97, 49, 13}, {24, 12, 110, 49, 13}, {24, 85, 19, 49, 13}, {24, 85, 32, 49, 13},
            {24, 85, 45, 49, 13}, {24, 85, 58, 49, 13}, {24, 85, 71, 49, 13}, {24, 85, 84, 49, 13},
            {24, 85, 97, 49, 13}, {24, 85, 110, 49, 13}, {25, 0, 0, 16, 16}, {25, 15, 0, 16, 16}, {25, 30, 0, 16, 16},
            {25, 45, 0, 16, 16}, {25, 60, 0, 16, 16}, {25, 75, 0, 16, 16}, {25, 90, 0, 16, 16}, {25, 0, 15, 16, 16},
            {25, 15, 15, 16, 16}, {25, 30, 15, 16, 16}, {25, 45, 15, 16, 16}, {25, 60, 15, 16, 16},
            {25, 75, 15, 16, 16}, {25, 90, 15, 16, 16}, {12, 60, 31, 7, 7}, {12, 53, 38, 7, 7}, {12, 61, 15, 8, 8},
            {12, 53, 31, 7, 7}, {12, 60, 38, 7, 7}, {12, 67, 31, 7, 7}, {12, 74, 31, 7, 7}, {12, 67, 38, 7, 7},
            {12, 74, 38, 7, 7}, {12, 70, 15, 8, 8}, {8, 0, 0, 142, 91}, {8, 0, 91, 17, 12}, {8, 17, 91, 25, 9}};
    /**
     * Object-tile animation set for the current stage, chosen in loadStage and indexed by
     * objectTiles values.
     */
    static short[][][] tileAnimations;
    /**
     * Object-tile animations for stages 0-2: [animation][frame] holds one or more triples of
     * spriteTable index, x offset and y offset from the tile centre.
     */
    short[][][] tileAnimsLow = {{{17, 0, 0, 18, 0, 20}, {19, 0, 0, 18, 0, 20}, {20, 0, 0, 18, 0, 20}, {21, 0, 0, 18, 0, 20}},
            {{22, -1, -29}}, {{23, 0, 20}}, {{24, 18, -41, 23, 0, -28}}, {{25, 5, 5}}};
    /**
     * Object-tile animations for stages 3-5, same layout.
     */
    short[][][] tileAnimsMid = {{{55, -9, 7}}};
    short[][][] tileAnimsExtra = {{{88, 0, 13}}, {{89, -8, 37, 90, -16, -4}}, {{91, 14, -4, 92, 0, 13}}, {{93, -14, -4, 94, 0, 13}},
            {{95, 0, 13}}, {{92, 0, 13}}, {{96, 0, 13}}, {{97, -19, 14, 98, 18, 14}}, {{99, 8, 37, 100, 16, -4}},
            {{101, 0, 9}}, {{31, 0, 76}, {32, 0, 5, 33, 1, 76}, {32, 0, 5, 34, 0, 76}},
            {{35, 0, 115}, {36, 0, 115}, {37, 0, 115}}, {{41, 19, 14}, {42, 19, 14}, {43, 19, 14}},
            {{41, 19, 91}, {42, 19, 91}, {43, 19, 91}}, {{38, -17, 13}, {39, -17, 13}, {40, -17, 13}}};
    /**
     * Object-tile animations for stages 6-10, same layout.
     */
    short[][][] tileAnimsHigh = {{{76, -18, 0, 77, 6, 0}}, {{78, -18, 0, 79, 6, 0}}, {{80, -18, 0, 81, 6, 0}},
            {{82, 15, 0, 83, -9, 0}}, {{84, 15, 0, 85, -9, 0}}, {{86, 15, 0, 87, -9, 0}}, {{88, 0, -24}},
            {{89, 52, -4, 90, 16, -4}}, {{91, 0, 12}}, {{92, 0, 12}}, {{93, -18, 12, 94, 6, 12}},
            {{95, 15, 12, 96, -9, 12}}};
    short[][][] tileAnimsSpare = {{{111, 0, 15}}, {{117, -15, 2}}, {{115, 15, 2}}, {{117, -6, -9, 118, 0, 15}},
            {{117, -6, -9, 118, 0, 15, 119, 29, 17}}, {{115, 6, -9, 111, 0, 15}}, {{115, 6, -9, 112, 0, 15}},
            {{112, 0, 15}}, {{113, -17, 15, 114, 18, 12}}, {{41, 19, 139}, {42, 19, 139}, {43, 19, 139}},
            {{38, -17, 134}, {39, -17, 134}, {116, -17, 134}}, {{38, -19, 10}, {39, -19, 10}, {40, -19, 10}},
            {{31, 0, -19}, {33, 0, -19}, {34, 0, -19}}, {{35, 0, 48}, {36, 0, 45}, {37, 0, 45}},
            {{41, 13, 16}, {42, 13, 16}, {43, 13, 16}}, {{123, -17, -3}, {39, -17, -3}, {116, -17, -3}}};
    short[][][] effectAnims = {{{128, 0, 0}}, {{129, 0, 0}}, {{130, 0, 0}}, {{131, 0, -12, 131, 0, 12}}, {{132, 0, 0}},
            {{133, 0, 1, 134, -33, 21}}, {{135, 0, 13}}, {{136, 0, 0, 137, 0, 7}}, {{137, 0, 7}}, {{138, 0, 0}},
            {{139, 0, 0}}, {{140, 0, -10}}, {{141, 0, 0}}, {{142, 0, 0}}, {{143, 0, -10}},
            {{144, 18, 13, 145, -18, 13}}, {{146, 0, 18, 147, 0, -26}}, {{136, 0, 0, 148, 0, 18, 149, 0, 1}},
            {{136, 0, 0, 149, 0, 13}}, {{153, 0, 0}, {154, 0, 0}}, {{38, -17, 77}, {39, -17, 77}, {40, -17, 77}},
            {{150, 12, 77}, {151, 12, 77}, {152, 12, 77}}, {{38, -17, 77}, {39, -17, 77}, {40, -17, 77}},
            {{150, 12, 77}, {151, 12, 77}, {152, 12, 77}}, {{38, -17, 10}, {39, -17, 10}, {40, -17, 10}},
            {{41, 19, 12}, {42, 19, 12}, {43, 19, 12}}, {{31, 0, -29}, {32, 0, 5, 33, 0, -29}, {32, 0, 5, 34, 0, -29}},
            {{35, 0, 45}, {32, 0, 5, 36, 0, 45}, {32, 0, 5, 37, 0, 45}}, {{31, 47, -27}, {33, 47, -27}, {34, 47, -27}},
            {{35, -48, 45}, {36, -48, 45}, {37, -48, 45}}, {{155, 0, 18, 147, 0, -26}}};
    /**
     * Actor animation data read from /0.obj, indexed [animation][part][frame]; each frame is a run
     * of sprite, x offset, y offset triples.
     */
    static short[][][][] animationData;
    public static byte menuIndex;
    public static byte difficulty = 1;
    public static byte hudRow;
    public static byte hudCol;
    public static byte hudSize;
    /**
     * Actors in the scene. Each actor's property[7] holds its position in this Vector; addActorAt
     * and the removal pass in updateActors keep it in step. Actor 0 is treated as the hero by
     * collectTargets.
     */
    public static Vector actors = new Vector();
    /**
     * Integers packing an actor index in the high 16 bits and the low byte of its y below, sorted
     * by y so nearer actors draw over farther ones.
     */
    public static Vector drawOrder = new Vector();
    /**
     * Actor indices of enemies that collectTargets found ahead of the hero and within half a
     * screen of the camera.
     */
    public static Vector targetList = new Vector();
    public static GameScreen2 ui;
    public static Actor player;
    public static Actor target;
    /**
     * Three actors built by startGameLoad; player is the one chosen on the mode-select screen.
     */
    public static Actor[] party;
    /**
     * Set to the weapon's item id when the equipment screen opens. refreshSkillIcons then turns it
     * into the image index of that weapon class, compares it with the new weapon's class image and
     * swaps images when they differ; -1 means none.
     */
    public static short equippedItemId;
    /**
     * First mapped effect of the weapon when the equipment screen opened; refreshSkillIcons
     * reloads image 10 when the current weapon's value differs.
     */
    public static short equippedEffect;
    /**
     * Image indices the equipped weapon's skills need, rebuilt by each refreshSkillIcons call.
     */
    Vector scriptItems = new Vector();
    /**
     * Height in pixels of the black bars drawn at top and bottom while bit 0x400 or 0x1000 is set;
     * it grows to 20 and shrinks by 4 per frame.
     */
    public static int bottomBarHeight;
    /**
     * Length of a timed wait, set by the T command; while bit 0x800 is set updateEffects counts
     * elapsedTime up past it and runScript stays blocked.
     */
    public static int timeLimit;
    public static int elapsedTime;
    /**
     * Resource path for each image id; the position is the id used by images, the first column of
     * spriteTable and the load groups.
     */
    static String[] imagePaths = {"/bg01.png", "/bg02.png", "/play01.png", "/Bo1.png", "/Bo2.png", "/Bo3.png", "/bo4.png",
            "/Enemy01.png", "/Map.png", "/Map-bg.png", "/Role00.png", "/Role01.png", "/ui01.png", "/Bx1.png", "/11.GIF",
            "/Enemy02.png", "/Enemy03.png", "/Enemy04.png", "/bg11.png", "/Enemy05.png", "/Enemy05a.png",
            "/Enemy06.png", "/game-star.png", "/EnemyYY.png", "/ui02.png", "/ui03.png", "/bg004.png", "/bg004-2.png",
            "/bg03-3.png", "/bg03-1.png", "/bg03-2.png", "/bg21.png"};
    public static short[] spareShorts;
    public static short[][] slideOffsets;
    /**
     * Image id 11 is loaded here by loadImageAt instead of into images; the mode-select and result
     * screens draw their panels from it.
     */
    public static Image mapImage = null;
    /**
     * Cached images by id; null means not loaded. The loaders skip ids already present, so an id
     * must be freed before it can be read again.
     */
    public static Image[] images = new Image[imagePaths.length];
    static short[] imageSizes = {11605, 7019, 5723, 1141, 1141, 1141, 1426, 2440, 2106, 696, 7037, 7377, 2094, 1964, 9225,
            2074, 3742, 3843, 9500, 4016, 1509, 3753, 3469, 363, 2252, 1840, 6347, 10387, 1629, 8055, 7040, 9599};
    static final String[][] skillNames = {{"00\u95ea\u7535\u51b2\u51fb"}, {"01\u706b\u7403"}, {"02\u9f99\u5377\u98ce\u66b4"},
            {"03\u6d41\u661f\u96e8"}, {"04\u51b0\u67aa"}, {"05\u5927\u5730\u9707"}, {"06\u66b4\u98ce\u96ea"},
            {"07\u706b\u7130\u6d41\u661f\u9635"}, {"08\u6bd2\u6cbc"}, {"09\u7729\u6655"},
            {"10\u706b\u7130\u4e4b\u6e56"}};
    /**
     * One row per skill; a weapon effect value minus 128 selects the row. Column 4 chooses how a
     * cast picks its target in updateGame (1 or 3 cycle through enemies, 2 moves a free aim point,
     * others clear the target), column 5 is the effect image id (0 or less for none), and row 6
     * column 0 is the base of the particle damage.
     */
    static final int[][] skillTable = {{40, 200, 180, 10, 0, 27}, {60, 200, 180, 2, 1, 23}, {90, 200, 180, 5, 0, 24},
            {50, 200, 180, 7, 2, 23}, {120, 200, 180, 4, 3, 20}, {40, 200, 180, 12, 4, 25}, {50, 200, 180, 15, 0, -1},
            {60, 200, 180, 15, 2, 23}, {30, 200, 180, 5, 2, 22}, {30, 200, 180, 5, 2, 22}, {40, 200, 180, 8, 2, 22}};
    /**
     * Effect image ids that refreshSkillIcons frees when the current weapon's skills do not need
     * them, except on stage 31.
     */
    static byte[] effectImageIds = {20, 22, 23, 24, 25, 27, 37};
    static final int[][] skillEffects = {{19, 1, 0, 59, -4, 19, 1, 0, 59, 4}, {11, 3, 0, 0, 0}, {19, 0, 0, 70, 0},
            {11, 3, -20, 0, -160, 11, 3, 0, -10, -160, 11, 3, -10, 100, -150, 11, 3, -5, 50, -170, 11, 3, -15, -50,
            -150}, {17, 0, 0, 0, 0}, {18, 0, 0, 0, 0}, new int[0],
            {11, 3, -20, 0, -160, 11, 3, 0, -10, -160, 11, 3, -10, 100, -150, 11, 3, -5, 50, -170, 11, 3, -15, -50,
            -150},
            {18, 2, 0, 10, -15, 18, 1, 0, 0, -15, 18, 1, 0, -10, -15, 18, 2, 0, -15, 0, 18, 2, 0, 15, 0, 18, 2, 0, -5,
            0, 18, 1, 0, 5, 0, 18, 2, 0, 8, 15, 18, 1, 0, 4, 15, 18, 1, 0, -6, 15, 18, 2, 0, -12, 15}, new int[0],
            {11, 6, 0, 0, 0}};
    static final int[][] skillOffsets = {new int[0], new int[0], new int[0], {0, 0, -10, -5, 10, 5, 15, -5, -15, 5},
            new int[0], new int[0], new int[0], {0, 0, -10, -5, 10, 5, 15, -5, -15, 5}};
    /**
     * Index into musicPaths of the current track, or -1 after stopMusic; paint hands it to
     * startMusic every frame.
     */
    static int trackIndex;
    /**
     * Track remembered across hideNotify and showNotify.
     */
    static int lastTrack = -1;
    public static Player musicPlayer;
    /**
     * Starts true; the sound menu's fire key clears it and its back key sets it.
     */
    static boolean musicMuted = true;
    static final String[] musicPaths = {"/a02.mid", "/bg1.mid", "/a04.mid"};
    static boolean soundEnabled = true;
    /**
     * Progress of a stage load, one step per frame. After loading it is reused as the fade-in
     * counter for bit 4, counting back down to 0.
     */
    static int loadStep;
    /**
     * Steps in the current load: stage-group entries, area-group entries and one final step that
     * reads the map.
     */
    static int loadTotal;
    static int spareLoad;
    /** Image loads per stage group: image index in the high byte, 255 or a size index in the low byte. */
    static short[][] stageImageGroups = {{255, 511}, {255}, {6911, 7167}, {6911, 7167}, {8191}, {4863}};
    /**
     * Indexed by areaGroupOf(stage), which is stageAreas[stage]. Entries use the same high
     * byte/low byte encoding as stageImageGroups.
     */
    static short[][] areaImageGroups = {{767, 1791, 2047, 4095, 4351}, {767, 1791, 4607, 4095, 4351}, {767, 1791, 4352, 4096},
            {767, 1791, 4607, 3840, 2047}, {767, 1791, 4607, 3840, 1792, 5631}, {767, 1791, 5376},
            {767, 1791, 5631, 3840, 4096}, {767, 1791, 5119, 5375}, {767, 1791, 4864, 5375, 3840, 4097},
            {767, 1791, 4864, 5375, 1792, 4097}, {767, 1791, 4352, 4097}, {8960, 3586}, {3586, 9218}, {8448}, {9983},
            {7680}, {7936, 9730, 7681}, {9731, 8705, 8963}, {9731, 8705, 7938}, {7937, 8447, 8704}, {8705, 8193, 9729},
            {7937, 8706}, {7937, 8706}, {8193, 8706}, {3586}, {8962}, {3586, 8962}, {7679, 7168}, {8961, 7168},
            {8703, 9471}, {7425, 9471, 7423}, {8959}, {8959, 8191}, {8191, 9218}, {8449}, {9217, 7170}, {7935},
            {8705, 8963}, {9731, 8963, 7681}, {6143}, {9983, 7170}, {7425, 9471, 8450}};
    /**
     * Maps a stage number to its areaImageGroups row. Its length limits which stage numbers
     * areaGroupOf accepts.
     */
    static byte[] stageAreas = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 8, 7, 10, 11, 12, 13, 14, 40, 15, 15, 16, 16, 17, 18, 19, 20,
            21, 22, 19, 23, 39};
    /**
     * Text shown by the diagnostic scene 2000.
     */
    static String debugText;
    /**
     * Ground point aimed at by skills whose targeting mode (skillTable column 4) is 2; updateGame
     * moves it 4 px per key press and clamps it.
     */
    static int aimX;
    static int aimY;
    static final String[] areaNames = {"\u62c9\u7c73\u4e9a\u6751-\u5e7f\u573a", "\u62c9\u7c73\u4e9a\u6751-\u4e2d\u5fc3",
            "\u62c9\u7c73\u4e9a\u6751-\u6751\u53e3", "\u6c89\u7761\u68ee\u6797-\u5165\u53e3",
            "\u6c89\u7761\u68ee\u6797-\u7eff\u8272\u957f\u5eca", "\u6c89\u7761\u68ee\u6797-\u5927\u8349\u539f",
            "\u6c89\u7761\u68ee\u6797-\u9057\u5fd8\u6811\u6d77", "\u6c89\u7761\u68ee\u6797-\u6700\u6df1\u5904",
            "\u8352\u539f\u77f3\u6d77-\u5927\u8352\u91ce", "\u8352\u539f\u77f3\u6d77-\u9752\u7a7a\u4e4b\u9053",
            "\u8352\u539f\u77f3\u6d77-\u6c99\u5c18\u8c1c\u56fe", "\u8352\u539f\u77f3\u6d77-\u98ce\u4e4b\u8c37",
            "\u8352\u539f\u77f3\u6d77-\u51b0\u96ea\u4e4b\u5d16", "\u51b0\u5c01\u96ea\u57df-\u5bd2\u51b7\u5730\u5e26",
            "\u51b0\u5c01\u96ea\u57df-\u96ea\u4e4b\u8def", "\u51b0\u5c01\u96ea\u57df-\u6c38\u4e45\u51b0\u539f",
            "\u51b0\u5c01\u96ea\u57df-\u5927\u51b0\u539f", "\u51b0\u5c01\u96ea\u57df-\u5de8\u77f3\u4e4b\u9635",
            "\u51b0\u5c01\u96ea\u57df-\u51b0\u5c01\u5929\u5730", "\u53e4\u4ee3\u90fd\u5e02-\u5165\u53e3",
            "\u53e4\u4ee3\u90fd\u5e02-\u540a\u6865", "\u53e4\u4ee3\u90fd\u5e02-\u9ec4\u660f\u8d70\u5eca",
            "\u53e4\u4ee3\u90fd\u5e02-\u7a7a\u4e2d\u57ce\u5821", "\u5669\u68a6\u4e4b\u57ce-\u6b7b\u4ea1\u4e4b\u95e8",
            "\u5669\u68a6\u4e4b\u57ce-\u9ed1\u6697\u9053\u6807", "\u5669\u68a6\u4e4b\u57ce-\u9ed1\u8272\u8d70\u5eca",
            "\u5669\u68a6\u4e4b\u57ce-\u8d64\u8272\u8d70\u5eca", "\u5669\u68a6\u4e4b\u57ce-\u9752\u8272\u8d70\u5eca",
            "\u5669\u68a6\u4e4b\u57ce-\u7eff\u8272\u8d70\u5eca", "\u5669\u68a6\u4e4b\u57ce-\u5730\u72f1\u4e4b\u95e8",
            "\u5669\u68a6\u4e4b\u57ce-\u664b\u89c1\u4e4b\u5385", "\u5669\u68a6\u4e4b\u57ce-\u68a6\u5e7b\u5bab\u6bbf"};
    /**
     * Buffer column that holds map x bufferOriginX; columns to its right continue the map and wrap
     * at 192.
     */
    static int scrollColStart;
    /**
     * Buffer column drawn at screen x 0; moveCamera moves it with the camera and keeps it in
     * 0..191.
     */
    static int scrollX;
    /**
     * Map x stored at buffer column scrollColStart, so map x = bufferOriginX + distance right of
     * that column, wrapping at 192.
     */
    static int bufferOriginX;
    /**
     * The three row fields mirror the column fields above, wrapping at 224.
     */
    static int scrollRowStart;
    static int scrollY;
    static int bufferOriginY;
    /**
     * Fixed screen size the layout assumes; the canvas size is not queried.
     */
    static final int SCREEN_W = 176;
    static final int SCREEN_H = 208;
    static final int CENTER_X = 88;
    static final int CENTER_Y = 104;
    static Image scrollBackground;
    /**
     * Off-screen copy of the ground layer, one screen plus an 8-px margin on each side (176 + 16
     * by 208 + 16); moveCamera keeps it current and drawMap copies it to the screen.
     */
    static Image mapBuffer = Image.createImage(192, 224);
    /**
     * Graphics for mapBuffer, used by the full redraw and strip redraws in moveCamera.
     */
    static Graphics bufferGraphics = mapBuffer.getGraphics();
    static final int BUFFER_TOP = 0;
    static final int BUFFER_MARGIN = 8;
    /**
     * Stage being loaded or about to be; set by the R command and by a restored save.
     */
    static byte nextStage;
    /**
     * Stage now in play, set when a load finishes.
     */
    static byte stageNumber;
    /**
     * Stage whose images the next load frees first; -1 means none.
     */
    static byte lastStage;
    /**
     * Ground tile ids per [row][col], indexing spriteTable; a negative id is drawn as sky in the
     * top row and black elsewhere.
     */
    static byte[][] groundTiles;
    /**
     * Object tile ids per [row][col], indexing tileAnimations; a negative id draws nothing.
     */
    static byte[][] objectTiles;
    static byte[][] tileMap;
    public static int mapCols;
    public static int mapRows;
    public static int tileW;
    public static int tileH;
    public static int viewCols;
    public static int viewRows;
    public static int mapState;
    /**
     * Camera centre limits. loadStage keeps the centre half a screen inside the map; the U command
     * narrows the x range.
     */
    public static int minCameraX;
    public static int minCameraY;
    public static int maxCameraX;
    public static int maxCameraY;
    /**
     * Walking area; loadStage sets a 40-px strip at the bottom of the map, the U command replaces
     * the x range, and aim points and random spawns stay inside it.
     */
    public static int walkMinX;
    public static int walkMinY;
    public static int walkMaxX;
    public static int walkMaxY;
    /**
     * Forces moveCamera to redraw the whole buffer on its next call; loadStage sets it.
     */
    boolean resetCamera;
    static int mapPixelWidth;
    static int mapPixelHeight;
    /**
     * Tiles per axis needed to cover the screen, plus one for partial tiles at the edges.
     */
    static int drawCols;
    static int drawRows;
    static int drawCount;
    static int prevCameraX;
    static int prevCameraY;
    static int cameraX;
    static int cameraY;
    static int targetCameraX;
    static int targetCameraY;
    /**
     * Extra tiles drawn around the view in drawMap so object animations reaching past their tile
     * still show.
     */
    static byte tileMargin = 0;
    static final short[] tileFlags = {0, 0, 0, 0, 0, 0, 0, 518, 0, 2, 0, 773, 0, 0, 0, 780, 0, 0, 770, 0, 0, 0, 521, 0, 772,
            263, 522, 0, 0, 0, 0};
    int followTarget;
    /**
     * Pixels per frame the camera x moves; moveCamera sets it from the remaining distance.
     */
    int cameraSpeed = 0;
    int cameraDeltaX;
    /**
     * Scratch values for drawImageClipped, held in static fields, so that method is not reentrant.
     */
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int drawX;
    static int drawY;
    static int drawW;
    static int drawH;
    public static final int[][] markerTable = {{44, 50, 26, 182, 46, 26, 184, 73, 26, 452, 83, 26, 539, 65, 26, 633, 66, 26, 767,
            85, 26}, {44, 30, 26, 100, 46, 26, 184, 73, 26, 300, 83, 26, 439, 65, 26, 633, 66, 26, 767, 85, 26},
            {44, 30, 26, 100, 46, 26, 184, 73, 26, 300, 83, 26, 439, 65, 26, 633, 66, 26, 767, 85, 26}};
    /**
     * Rows indexed by stageNumber, in four-byte groups; the U condition compares the last byte of
     * group n with a digit.
     */
    public static final byte[][] gateTable = {{2, 2, 0, 0, 8, 2, 0, 0, 16, 2, 0, 0}, {4, 2, 0, 0, 9, 3, 0, 0, 12, 2, 0, 0},
            {10, 3, 0, 0, 17, 2, 0, 0}};
    /**
     * Frame count that times object-tile animations; loadStage sets it to -1 and drawMap advances
     * it.
     */
    private long frameCounter;
    /**
     * Groups 2 and 3 are loaded and unloaded by the mode select and the stage intro. Encoded like
     * stageImageGroups, with the image index in the high byte and the size index in the low byte.
     */
    static final short[][] menuImageGroups = {new short[0], new short[0], {2559, 2815, 3071, 3327}, {767, 2303, 2559}};
    public static final byte DIR_RIGHT = 2;
    public static final byte DIR_UP = 3;
    /**
     * Scene numbers dispatched by paint and setScene; several of them only hand a state number to
     * GameScreen2.setScreenState.
     */
    public static final byte SCENE_SPLASH = 1;
    public static final byte SCENE_TITLE = 2;
    public static final byte SCENE_MODE_SELECT = 3;
    public static final byte SCENE_PLAY = 4;
    public static final byte SCENE_GAME_MENU = 5;
    public static final byte SCENE_SOUND_MENU = 6;
    public static final byte SCENE_SCREEN_2 = 7;
    public static final byte SCENE_SCREEN_6 = 8;
    public static final byte SCENE_SCREEN_3 = 9;
    public static final byte SCENE_SCREEN_4 = 10;
    public static final byte SCENE_EQUIPMENT = 11;
    public static final byte SCENE_GAME_OVER = 12;
    public static final byte SCENE_SCREEN_7 = 13;
    public static final byte SCENE_SCREEN_8 = 14;
    public static final byte SCENE_LOADING = 15;
    public static final byte SCENE_LOAD_SAVE = 16;
    public static final byte SCENE_SCREEN_9 = 17;
    public static final byte SCENE_PAUSED = 18;
    public static final byte SCENE_RESERVED = 19;
    public static final byte SCENE_ENDING = 20;
    public static final byte SCENE_STAGE_INTRO = 21;
    /**
     * Not drawn by paint; setScene runs startGameLoad for it, which moves straight on to scene 4.
     */
    public static final byte SCENE_START_GAME = 40;
    public static final byte SCENE_NEXT = 41;
    /**
     * Set to 1 in the constructor and not read here.
     */
    public final int menuFlag;
    /**
     * Rows handed to GameScreen2.boxContents by the L command.
     */
    static byte[][] boxTable = {{0, 2, 0, 0, 0, 0, 0, 2, 0, 0, 5}};
    /**
     * Unlocks the second mode-select choice; set by the ending screen and kept in the save.
     */
    static boolean modeUnlocked = false;
    public static RecordStore recordStore = null;
    /**
     * RecordStore name per save slot.
     */
    static String[] saveNames = {"fightm1"};
    /**
     * When set, the next R command reloads slot 0 and resets party member 0 instead of reading a
     * stage number.
     */
    static boolean resetRequest = false;
    /**
     * The 13 ints read from the save by loadSave.
     */
    static int[] statValues = new int[13];
    static boolean startFlag = false;
    /**
     * When true, one updateGame call skips advancing sceneTicks and clears it.
     */
    static boolean loadedFlag = false;
    /**
     * Set when entering a stage intro other than the first; drawLoadingBar then substitutes a
     * fixed setup script for stages 3, 6 and 8.
     */
    static boolean musicPending = false;
    static byte currentTask = -1;
    static byte taskProgress;
    static long lastTick;
    static long sceneElapsed;

    /**
     * Makes this canvas the current screen of the MIDlet's display and starts the thread that runs
     * run, which begins with setScene(SCENE_SPLASH).
     */
    public GameScreen() {
        menuFlag = 1;
        setFullScreenMode(true);
        Display.getDisplay(FantasySky.instance).setCurrent(this);
        // The thread starts inside the constructor, so any field the loop reads must already be
        // set by the initialisers and the line above.
        new Thread(this).start();
    }

    /**
     * Makes the canvas current again only when requestDisplay asked for it, then requests a
     * repaint.
     */
    public final void showCanvas() {
        if (displayPending) {
            displayPending = false;
            Display.getDisplay(FantasySky.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Only marks the flag; the switch happens in the next showCanvas call.
     */
    public final void requestDisplay() {
        displayPending = true;
    }

    /**
     * Stops the music and clears the display's current screen.
     */
    public final void shutdown() {
        stopMusic();
        Display.getDisplay(FantasySky.instance).setCurrent(null);
    }

    /**
     * Stops the music while keeping the track to resume, and halts repaints through the hidden
     * flag.
     */
    public final void hideNotify() {
        hidden = true;
        lastTrack = trackIndex;
        if (musicPlayer != null) {
            try {
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }
            } catch (Exception e) {
            }
        }
        // Play is moved to scene 18 so the game waits for a key after returning; other scenes keep
        // their state.
        switch (scene) {
            case SCENE_PLAY:
                setScene(SCENE_PAUSED);
                break;
            default:
                break;
        }
    }

    /**
     * Only restores the flags; paint's startMusic call restarts the remembered track on the next
     * frame.
     */
    public final void showNotify() {
        trackIndex = lastTrack;
        hidden = false;
    }

    /** Decodes the script digits between the inclusive positions from and to. */
    public static int parseHex(String text, int from, int to) {
        int value = 0;
        for (int pos = from; pos < to + 1; pos++) {
            // Digits '0'..'9' give 0..9; lowercase 'a'..'f' lie more than 16 past '0', so they are
            // rebased to give 10..15.
            int digit = text.charAt(pos) - '0';
            if (digit > 16) {
                digit = text.charAt(pos) - 'a' + 10;
            }
            if (pos != to) {
                // Each digit but the last is shifted left by 2 << (to - pos) bits: 4 for the
                // second-to-last and 8 for the one before. So "1a5" gives 256 + 160 + 5 = 421, and
                // "2f" gives 32 + 15 = 47.
                digit <<= 2 << to - pos;
            }
            value += digit;
        }
        return value;
    }

    /**
     * Maps a raw key to a logical code in the next ring slot. Star, pound and 0 are ignored
     * entirely and leave the ring unchanged.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode != KEY_STAR && keyCode != KEY_POUND && keyCode != KEY_NUM0) {
            keyIdle = false;
            keyIndex = (keyIndex + 1) % 4;
            switch (keyCode) {
                case -7:
                    keyCodes[keyIndex] = 6;
                    break;
                case -6:
                case -5:
                case KEY_NUM5:
                    keyCodes[keyIndex] = 5;
                    break;
                case -4:
                case KEY_NUM6:
                    keyCodes[keyIndex] = 2;
                    break;
                case -3:
                case KEY_NUM4:
                    keyCodes[keyIndex] = 1;
                    break;
                case -2:
                case KEY_NUM8:
                    keyCodes[keyIndex] = 4;
                    break;
                case -1:
                case KEY_NUM2:
                    keyCodes[keyIndex] = 3;
                    break;
                case KEY_NUM1:
                    keyCodes[keyIndex] = 11;
                    break;
                case KEY_NUM3:
                    keyCodes[keyIndex] = 13;
                    break;
                case KEY_NUM7:
                    keyCodes[keyIndex] = 17;
                    break;
                case KEY_NUM9:
                    keyCodes[keyIndex] = 19;
                    break;
                default:
                    keyCodes[keyIndex] = 0;
                    break;
            }
            keyHold[keyIndex] = 0;
            // During play, unless bit 1, 8, 0x400 or 0x4000 of eventFlags is set, the left soft
            // key becomes code 25, which updateGame turns into the game menu.
            if (scene == SCENE_PLAY && (eventFlags & 0x4409) == 0 && keyCode == -6) {
                keyCodes[keyIndex] = 25;
            }
            // Unmapped keys are stored as -1 rather than 0 so the press still counts: scene 18
            // resumes on any nonzero code, while handleDialog's greater-than-zero test ignores
            // them.
            if (keyCodes[keyIndex] == 0) {
                keyCodes[keyIndex] = -1;
            }
        }
    }

    /**
     * Lets the newest slot start ageing in updateGame; the ignored keys do not count as releases.
     */
    protected void keyReleased(int keyCode) {
        if (keyCode != KEY_STAR && keyCode != KEY_POUND && keyCode != KEY_NUM0) {
            keyIdle = true;
        }
    }

    /**
     * Empties the whole ring and restarts it at slot 0, so no key carries into the next scene or
     * menu.
     */
    public static final void clearKeys() {
        for (int i = 0; i < keyCodes.length; i++) {
            keyCodes[i] = 0;
            keyHold[i] = 0;
        }
        keyIndex = 0;
    }

    public final void repaintTick() {
        repaint();
    }

    /**
     * Draws one frame: keeps the music going, clears to black, then runs the current scene's
     * draw-and-update code. Game logic advances here, once per repaint, so its speed is set by
     * run's delay.
     */
    public final void paint(Graphics graphics) {
        // Called each frame so music restarts after showNotify; with trackIndex -1 it does
        // nothing.
        startMusic(trackIndex);
        if (painting) {
            return;
        }
        painting = true;
        if (hidden) {
            painting = false;
            return;
        }
        screenGraphics = graphics;
        // GameScreen2 draws through its own static reference, which must point at this frame's
        // Graphics before any scene code runs.
        GameScreen2.graphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
        screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        screenGraphics.setFont(GameScreen2.textFont);
        switch (scene) {
            case SCENE_SPLASH:
                drawSplashScreen();
                break;
            case SCENE_TITLE:
                drawIntroScene();
                break;
            case SCENE_MODE_SELECT:
                drawModeSelect();
                break;
            case SCENE_PLAY:
                updateGame();
                break;
            case SCENE_GAME_MENU:
                drawGameMenu();
                break;
            case SCENE_SOUND_MENU:
                drawSoundMenu();
                break;
            case SCENE_GAME_OVER:
                drawGameOver();
                break;
            case SCENE_LOADING:
                drawLoadingBar();
                break;
            case SCENE_LOAD_SAVE:
                // Waits until GameScreen2 reports the records loaded, then sets lastStage to -1 so
                // the load frees nothing, puts the camera on the player's saved position and
                // starts loading stage 0.
                if (GameScreen2.recordsLoaded) {
                    titleImages[0] = null;
                    titleImages[1] = null;
                    titleImages[2] = null;
                    lastStage = -1;
                    nextStage = 0;
                    eventFlags = 0;
                    int x = player.property[2];
                    targetCameraX = x;
                    prevCameraX = x;
                    cameraX = x;
                    int y = player.property[3];
                    targetCameraY = y;
                    prevCameraY = y;
                    cameraY = y;
                    setScene(SCENE_LOADING);
                    GameScreen2.tasksReady = -1;
                    GameScreen2.isLoaded = false;
                    GameScreen2.recordsLoaded = false;
                    // Equipment ids go back to -1 so refreshSkillIcons treats the weapon as new
                    // and loads its images from scratch.
                    player.property[1] = -1;
                    equippedItemId = -1;
                    equippedEffect = -1;
                    refreshSkillIcons();
                }
                break;
            case SCENE_SCREEN_9:
                GameScreen2.drawScreen();
                // Back returns to the title by assigning scene directly, so initTitle does not run
                // and previousScene is not updated.
                if (keyCodes[keyIndex] == 6) {
                    scene = SCENE_TITLE;
                }
                break;
            case SCENE_PAUSED:
                GameScreen2.drawMessageBox("Any key Resume");
                // Any nonzero code resumes, including -1 from an unmapped key.
                if (keyCodes[keyIndex] != 0) {
                    clearKeys();
                    setScene(SCENE_PLAY);
                }
                break;
            case SCENE_ENDING:
                drawResultScreen();
                break;
            case SCENE_STAGE_INTRO:
                drawStageIntro();
                break;
            // Diagnostic view that prints debugText on a white square.
            case 2000:
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 100, 100);
                screenGraphics.setColor(0);
                screenGraphics.drawString("" + debugText, 0, 0, 0);
                break;
            default:
                break;
        }
        painting = false;
    }

    /**
     * Loads /sp0.png and /sp1.png and starts the one-second timer. A failed load is swallowed and
     * leaves its entry null, which keeps drawSplashScreen on a white screen without advancing.
     */
    public void loadSplash() {
        splashImages = new Image[2];
        int index = 0;
        try {
            for (; index < 2; index++) {
                splashImages[index] = Image.createImage("/sp" + index + ".png");
            }
            splashFrame = 0;
            splashStart = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    /**
     * Shows each splash image for a little over a second, then frees them and moves to the sound
     * menu.
     */
    void drawSplashScreen() {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        if (splashImages != null && splashImages[splashFrame] != null) {
            // The anchor is the bottom centre, so adding half the height to CENTER_Y centres the
            // image vertically.
            screenGraphics.drawImage(splashImages[splashFrame], CENTER_X, CENTER_Y + (splashImages[splashFrame].getHeight() >>> 1), Graphics.BOTTOM | Graphics.HCENTER);
            if (System.currentTimeMillis() - splashStart > 1000L) {
                splashFrame++;
                splashStart = System.currentTimeMillis();
            }
            // splashFrame runs 0, 1, 2; at 2 both images have been shown.
            if (splashFrame > 1) {
                releaseSplash();
                setScene(SCENE_SOUND_MENU);
            }
        }
    }

    void releaseSplash() {
        for (int i = 0; i < splashImages.length; i++) {
            splashImages[i] = null;
        }
        splashImages = null;
    }

    /**
     * Fire (5) turns music on and back (6) turns it off; either goes to the title, and other keys
     * keep the menu up.
     */
    void drawSoundMenu() {
        screenGraphics.setColor(16777215);
        screenGraphics.drawString(GameScreen2.TEXT_TABLE[0][0], CENTER_X, CENTER_Y, Graphics.BASELINE | Graphics.HCENTER);
        screenGraphics.drawString(GameScreen2.TEXT_TABLE[0][1], 20, 198, Graphics.BASELINE | Graphics.HCENTER);
        screenGraphics.drawString(GameScreen2.TEXT_TABLE[0][2], 156, 198, Graphics.BASELINE | Graphics.HCENTER);
        if (keyCodes[keyIndex] == 5) {
            musicMuted = false;
            setScene(SCENE_TITLE);
        } else if (keyCodes[keyIndex] == 6) {
            stopMusic();
            musicMuted = true;
            setScene(SCENE_TITLE);
        }
    }

    /**
     * Waits half a second by spinning on Thread.yield, clears the newest key, and on the first
     * visit loads the title images and runs a short inline script directly.
     */
    void initTitle() {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 500L) {
            Thread.yield();
        }
        keyCodes[keyIndex] = 0;
        // Image 22 doubles as a loaded marker. On the first visit the inline script's R command
        // switches the scene to loading with previousScene set to the title, so the load skips the
        // area images and returns here; on that second visit image 22 is present and this block is
        // skipped.
        if (images[22] == null) {
            loadImage(0);
            loadImage(12);
            loadImage(22);
            loadImage(24);
            loadImage(9);
            currentScript = "S0000d8&R00";
            runScript();
            sceneTicks = 0L;
            levelSelect = 0;
            GameScreen2.setScreenState(10);
            startMusic(0);
        }
    }

    /**
     * Frees every cached image, then spins for half a second, yielding, before returning.
     */
    static void clearImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 500L) {
            Thread.yield();
        }
    }

    /**
     * Title animation timed by sceneTicks, which counts to 100 and stops: a white curtain, a logo
     * that drops on a parabola, two sprites sliding in from opposite sides, a shrinking ring, a
     * flash, and from tick 21 the GameScreen2 menu opening.
     */
    void drawIntroScene() {
        updateActors();
        int curtainMax = 84;
        int logoY = 108;
        int ringX = 150;
        int logoTop = 40;
        int ringSize = 75;
        int dropDelay = 4;
        int slideDelay = 10;
        int ringDelay = 18;
        int flashDelay = 22;
        // The curtain grows 12 px per tick and stops at 84 from tick 7.
        int curtain = (int) sceneTicks * 12;
        if (curtain > curtainMax) {
            curtain = curtainMax;
        }
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, SCREEN_W, curtain);
        GameScreen2.fillTiles(0, curtain, SCREEN_W, 22, 32, 22, 1);
        int drop = (int) sceneTicks - dropDelay;
        if (sceneTicks > 30L) {
            drop = logoY;
        } else if (drop > 0) {
            // Parabolic drop: with d = ticks - 4, y = 20d - d²/2 - 8. At tick 10 (d = 6) that is
            // 120 - 18 - 8 = 94; the cap below holds it at 108, and after tick 30 it is fixed
            // there.
            drop = -(drop * drop >>> 1) + drop * 20 - 8;
        }
        if (drop > 0) {
            if (drop > logoY) {
                drop = logoY;
            }
            GameScreen2.drawSprite(CENTER_X, drop, 9, 1);
        }
        // From tick 11 both sprites move 15 px per tick until they reach 150, one from the left
        // edge and its partner mirrored from the right.
        int slide = ((int) sceneTicks - slideDelay) * 15;
        if (slide > 0) {
            if (slide > ringX) {
                slide = ringX;
            }
            GameScreen2.drawSprite(slide, logoTop + 38, 9, 2);
            GameScreen2.drawSprite(SCREEN_W - slide, logoTop, 9, 0);
        }
        // The ring's diameter starts at 75 and shrinks by 15 per tick after tick 18; it is drawn
        // only while positive, so at ticks 19 to 22 (60, 45, 30, 15).
        int ring = ((int) sceneTicks - ringDelay) * 15;
        if (ring > 0) {
            ring = ringSize - ring;
        }
        if (ring > 0) {
            screenGraphics.setColor(65535);
            screenGraphics.drawArc(ringX - ring / 2, logoTop + 27 - ring / 2, ring, ring, 0, 360);
        }
        // Sprite 3 shows for the first three ticks after tick 22, then sprite 4 stays, dropping
        // out at 7 and 8 for a short blink.
        int flash = (int) sceneTicks - flashDelay;
        if (flash > 0) {
            if (flash < 4) {
                GameScreen2.drawSprite(ringX, logoTop + 27, 9, 3);
            } else if (flash != 7 && flash != 8) {
                GameScreen2.drawSprite(ringX, logoTop + 27, 9, 4);
            }
        }
        if (sceneTicks > 20L) {
            int open = (int) sceneTicks - 20;
            int menuY = 108;
            int menuX = 52;
            // For four ticks the menu is revealed through a band centred 38 px below y 108 whose
            // half-height is 15o - o²/2 - 8, 7 px at o = 1 and 44 at o = 4; from o = 5 it is drawn
            // with the full-screen clip.
            if (open < 5) {
                int half = -(open * open >>> 1) + open * 15 - 8;
                screenGraphics.setClip(menuX, menuY + 38 - half, 100, half << 1);
            }
            GameScreen2.drawScreen();
        }
        if (sceneTicks < 100L) {
            sceneTicks += 1L;
        }
    }

    /**
     * Sets up the mode-select scene (3): loads image group 2 and builds a 48-px-wide column tiled
     * from image 9, which drawModeSelect repeats across the screen.
     */
    void initModeSelect() {
        clearKeys();
        levelMode = 0;
        slideOffsets = new short[3][2];
        loadImageGroup(2);
        fadeDirection = 0;
        sceneTicks = 0L;
        // The camera fields are reused as scroll offsets here: prevCameraX is the x of the
        // repeating banner sprite, and cameraX and cameraY offset the tiled background column.
        prevCameraX = -125;
        cameraX = 48;
        cameraY = 0;
        levelSelect = 0;
        mapPixelHeight = 256;
        // One 48-px-wide column of image 9 tiles, 256 px tall, which drawModeSelect repeats across
        // the screen.
        scrollBackground = Image.createImage(48, mapPixelHeight);
        Graphics graphics = scrollBackground.getGraphics();
        for (int y = 0; y < mapPixelHeight; y += 48) {
            drawImageClipped(graphics, images[9], 48, 0, 48, 48, 0, y, 0, 0);
        }
    }

    /**
     * Releases what initModeSelect and the mode select loaded.
     */
    void leaveModeSelect() {
        mapImage = null;
        unloadImageGroup(2);
    }

    /**
     * Draws the scrolling background and banner, slides the info panel for the highlighted choice,
     * draws the two choice icons and handles keys. sceneTicks runs 0..5 as the slide position: up
     * to 5 while showing, back down to 0 when the choice changes, then up again with the new
     * choice.
     */
    void drawModeSelect() {
        for (int x = -cameraX; x < SCREEN_W; x += 48) {
            screenGraphics.drawImage(scrollBackground, x, -cameraY, 0);
        }
        GameScreen2.fillTiles(0, 7, SCREEN_W, 22, 22, 22, 0);
        for (int x = prevCameraX; x < SCREEN_W; x += 125) {
            GameScreen2.drawSprite(x, 9, 3, 1);
        }
        if (fadeDirection == 0 && sceneTicks < 5L) {
            sceneTicks += 1L;
        } else if (fadeDirection == 1 && sceneTicks > 0L) {
            sceneTicks -= 1L;
        }
        if (fadeDirection == 1 && sceneTicks == 0L) {
            fadeDirection = 0;
        }
        int shown = levelSelect;
        if (fadeDirection == 1) {
            shown = previousSelection;
        }
        // Panel x = 196 - (2t² + 19t): 196, off screen, at t = 0; 196 - 75 = 121 at t = 3; 51 at t
        // = 5.
        int panelX = 196 - (int) ((sceneTicks * sceneTicks << 1) + 19L * sceneTicks);
        if (shown > 0) {
            // Choice 1 shows its panel only once modeUnlocked is set; otherwise a text line is
            // drawn and menuSlideX is 0, which blocks confirming.
            if (modeUnlocked) {
                menuSlideX = panelX;
                drawImageRegion(screenGraphics, panelX, 38, mapImage, 0, 0, 111, 159);
                drawImageRegion(screenGraphics, panelX + 5, 38, mapImage, 111, 0, 106, 159);
            } else {
                menuSlideX = 0;
                screenGraphics.setColor(255, 255, 255);
                screenGraphics.drawString("Levels Mode Start", 118, CENTER_Y, Graphics.BASELINE | Graphics.HCENTER);
            }
        } else {
            menuSlideX = panelX;
            drawImageRegion(screenGraphics, panelX, 38, mapImage, 0, 0, 111, 159);
        }
        int iconX = 36;
        int iconY = 61;
        // The body doubles i, so it runs with i = 0 and then i = 2 before i++ makes it 3 and ends
        // the loop. Row 0 uses frame 0 when selected and 3 otherwise; row 1 uses frame 2 or 5.
        for (int i = 0; i < 2; i++) {
            i *= 2;
            GameScreen2.drawSprite(iconX, iconY, 7, i / 2 == levelSelect ? i : i + 3);
            iconY += 48;
        }
        if (fadeDirection == 1 && sceneTicks == 0L) {
            sceneTicks = -1L;
        }
        // The banner steps 2 px right and stays between -125 and -1, the column offset falls by 2
        // modulo 48, and the vertical offset rises by 2 modulo 48, giving a diagonal drift.
        prevCameraX = (-125 + prevCameraX + 2) % 125;
        cameraX = (48 + cameraX - 2) % 48;
        cameraY = (cameraY + 2) % 48;
        if (keyCodes[keyIndex] == 5) {
            // Confirm works only with the panel fully in (menuSlideX 51), and for choice 1 only
            // when unlocked; otherwise the key is dropped.
            if (shown == 0 && menuSlideX == 51 || shown == 1 && menuSlideX == 51 && modeUnlocked) {
                leaveModeSelect();
                setScene(SCENE_START_GAME);
            } else {
                keyCodes[keyIndex] = 0;
            }
        } else if (keyCodes[keyIndex] == 6) {
            leaveModeSelect();
            setScene(SCENE_TITLE);
        } else if (keyCodes[keyIndex] == 3) {
            previousSelection = levelSelect;
            levelSelect--;
            levelMode = 0;
            if (levelSelect < 0) {
                levelSelect = 1;
                levelMode = 1;
            }
            fadeDirection = 1;
            clearKeys();
        } else if (keyCodes[keyIndex] == 4) {
            previousSelection = levelSelect;
            levelSelect++;
            levelMode = 1;
            if (levelSelect > 1) {
                levelSelect = 0;
                levelMode = 0;
            }
            fadeDirection = 1;
            clearKeys();
        }
    }

    /**
     * Same tiled background setup as initModeSelect, plus image group 3 for the intro art;
     * introIndex, set by the R command, decides how many stage markers show.
     */
    void initStageIntro() {
        clearKeys();
        loadImageGroup(3);
        introTicks = 0;
        fadeDirection = 0;
        sceneTicks = 0L;
        prevCameraX = -125;
        cameraX = 48;
        cameraY = 0;
        levelSelect = 0;
        mapPixelHeight = 256;
        scrollBackground = Image.createImage(48, mapPixelHeight);
        Graphics graphics = scrollBackground.getGraphics();
        for (int y = 0; y < mapPixelHeight; y += 48) {
            drawImageClipped(graphics, images[9], 48, 0, 48, 48, 0, y, 0, 0);
        }
    }

    void unloadStageImages() {
        unloadImageGroup(3);
    }

    /**
     * Stage intro: shows markers for stages already reached, blinks the current one, reveals the
     * stage title left to right and walks a character across; after 50 frames it switches to
     * loading.
     */
    void drawStageIntro() {
        for (int x = -cameraX; x < SCREEN_W; x += 48) {
            screenGraphics.drawImage(scrollBackground, x, -cameraY, 0);
        }
        if (fadeDirection == 0 && sceneTicks < 5L) {
            sceneTicks += 1L;
        } else if (fadeDirection == 1 && sceneTicks > 0L) {
            sceneTicks -= 1L;
        }
        if (fadeDirection == 1 && sceneTicks == 0L) {
            fadeDirection = 0;
        }
        if (fadeDirection == 1 && sceneTicks == 0L) {
            sceneTicks = -1L;
        }
        prevCameraX = (-125 + prevCameraX + 2) % 125;
        cameraX = (48 + cameraX - 2) % 48;
        cameraY = (cameraY + 2) % 48;
        GameScreen2.drawSprite(CENTER_X, CENTER_Y, 15, 0);
        short[][] markerOffsets = {{-47, -10}, {0, -20}, {40, -10}, {-35, 15}};
        // Markers before introIndex are drawn solid; the current one blinks, shown two frames in
        // every four.
        for (int i = 0; i < introIndex + 1; i++) {
            if (i < introIndex) {
                GameScreen2.drawSprite(CENTER_X + markerOffsets[i][0], CENTER_Y + markerOffsets[i][1], 15, 1);
            } else if (introTicks % 4 < 2) {
                GameScreen2.drawSprite(CENTER_X + markerOffsets[i][0], CENTER_Y + markerOffsets[i][1], 15, 2);
            }
        }
        // The subtraction binds before >>>, so this is (176 - width) / 2, the x that centres the
        // title.
        int titleX = SCREEN_W - GameScreen2.textFont.stringWidth(GameScreen2.TEXT_TABLE[7][introIndex]) >>> 1;
        // The reveal edge moves 4 px per frame, level with the walking character, and the clip
        // exposes the title up to that edge.
        if (introTicks << 2 > titleX) {
            screenGraphics.setClip(titleX, 30, (introTicks << 2) - titleX + 1, GameScreen2.textFont.getHeight());
            GameScreen2.drawOutlinedString(GameScreen2.TEXT_TABLE[7][introIndex], 16777215, 16711680, titleX, 30);
            screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        }
        // Part 1 of animation 0 walks right at 4 px per frame, its frame changing every two ticks.
        drawFrameFlip(screenGraphics, images, introTicks << 2, 50, 0, 1, (introTicks >>> 1) % 4, animationData, 0);
        introTicks++;
        // introTicks reaches 50 (200 px) after 50 frames, when the character has left the screen.
        if (introTicks << 2 > 196) {
            setScene(SCENE_LOADING);
        }
    }

    /**
     * Sets up the ending: the same background as the menus, a permanent unlock of mode 1, the
     * scrolling text, and an immediate save so the unlock is kept.
     */
    void initResultScreen() {
        clearKeys();
        slideOffsets = new short[3][2];
        loadImageGroup(2);
        modeUnlocked = true;
        fadeDirection = 0;
        sceneTicks = 0L;
        prevCameraX = -125;
        cameraX = 48;
        cameraY = 0;
        levelSelect = 0;
        mapPixelHeight = 256;
        scrollBackground = Image.createImage(48, mapPixelHeight);
        Graphics graphics = scrollBackground.getGraphics();
        for (int y = 0; y < mapPixelHeight; y += 48) {
            drawImageClipped(graphics, images[9], 48, 0, 48, 48, 0, y, 0, 0);
        }
        GameScreen2.setTextBlock(GameScreen2.TEXT_TABLE[6][0], 166, SCREEN_H, 20);
        GameScreen2.wrapText();
        // The text position starts at -208 and drawResultScreen raises it by 3 per frame until it
        // reaches 200.
        GameScreen2.textScrollPos = -SCREEN_H;
        saveGame(0);
    }

    void leaveResultScreen() {
        mapImage = null;
        unloadImageGroup(2);
    }

    /**
     * Draws the ending with the moving background and the scrolling text; fire frees the menu
     * images and returns to the title.
     */
    void drawResultScreen() {
        for (int x = -cameraX; x < SCREEN_W; x += 48) {
            screenGraphics.drawImage(scrollBackground, x, -cameraY, 0);
        }
        if (fadeDirection == 0 && sceneTicks < 5L) {
            sceneTicks += 1L;
        } else if (fadeDirection == 1 && sceneTicks > 0L) {
            sceneTicks -= 1L;
        }
        if (fadeDirection == 1 && sceneTicks == 0L) {
            fadeDirection = 0;
        }
        drawImageRegion(screenGraphics, SCREEN_W - slideOffsets[0][0], SCREEN_H - slideOffsets[0][1], mapImage, 0, 0, 111, 159);
        if (fadeDirection == 1 && sceneTicks == 0L) {
            sceneTicks = -1L;
        }
        prevCameraX = (-125 + prevCameraX + 2) % 125;
        cameraX = (48 + cameraX - 2) % 48;
        cameraY = (cameraY + 2) % 48;
        if (keyCodes[keyIndex] == 5) {
            leaveResultScreen();
            setScene(SCENE_TITLE);
        }
        screenGraphics.setColor(16777215);
        GameScreen2.drawTextBlock(5, 10);
        if (GameScreen2.textScrollPos < 200) {
            GameScreen2.textScrollPos += 3;
        }
    }

    /**
     * One frame of play: ages the key ring, picks and runs scripts, handles skill targeting while
     * a cast is pending, updates and draws actors and effects, then checks death, new items and
     * the menu key.
     */
    void updateGame() {
        for (int i = 0; i < keyCodes.length; i++) {
            // Older slots always age; the newest ages only after release. A slot is cleared once
            // it is more than 16 frames old, so a released key's code lasts 17 more frames unless
            // something consumes it.
            if (i != keyIndex || keyIdle) {
                keyHold[i]++;
                if (keyHold[i] > 16) {
                    keyCodes[i] = 0;
                }
            }
        }
        // loadedFlag lets one frame pass without advancing sceneTicks, which the T condition
        // compares against.
        if (!loadedFlag) {
            sceneTicks += 1L;
        } else {
            loadedFlag = false;
        }
        // A new script is chosen only when none is running and no dialog is open.
        if (currentScript == null && (eventFlags & 1) == 0) {
            advanceScript();
        }
        runScript();
        // If the script just started a stage change or intro, the rest of the frame is skipped.
        if (scene != SCENE_LOADING && scene != SCENE_STAGE_INTRO) {
            if (Actor.castingSkill) {
                // Targeting depends on column 4 of the skill row: modes 1 and 3 cycle through
                // enemies in front, mode 2 moves a free aim point, and any other mode clears the
                // target.
                if (skillTable[Actor.skillIndex][4] != 1 && skillTable[Actor.skillIndex][4] != 3) {
                    if (skillTable[Actor.skillIndex][4] == 2) {
                        if (keyCodes[keyIndex] == 2) {
                            aimX += 4;
                        }
                        if (keyCodes[keyIndex] == 1) {
                            aimX -= 4;
                        }
                        if (keyCodes[keyIndex] == 4) {
                            aimY += 4;
                        }
                        if (keyCodes[keyIndex] == 3) {
                            aimY -= 4;
                        }
                        if (keyCodes[keyIndex] == 5) {
                            player.setAction(22, -1);
                            keyCodes[keyIndex] = 0;
                        }
                        // The aim point stays in front of the player, at least 20 px ahead and no
                        // further than the screen edge on that side, and vertically between
                        // walkMinY + 5 and walkMaxY.
                        if (player.property[4] == 1) {
                            if (aimX < player.property[2] + 20) {
                                aimX = player.property[2] + 20;
                            }
                            if (aimX > cameraX + CENTER_X) {
                                aimX = cameraX + CENTER_X;
                            }
                        } else {
                            if (aimX > player.property[2] - 20) {
                                aimX = player.property[2] - 20;
                            }
                            if (aimX < cameraX - CENTER_X) {
                                aimX = cameraX - CENTER_X;
                            }
                        }
                        if (aimY < walkMinY + 5) {
                            aimY = walkMinY + 5;
                        }
                        if (aimY > walkMaxY) {
                            aimY = walkMaxY;
                        }
                    } else {
                        target = null;
                    }
                } else {
                    collectTargets();
                    if (targetList.size() > 0) {
                        // The cursor is recovered from the current target's actor index each
                        // frame, so it follows that enemy even if targetList changes order; if the
                        // target is no longer listed, the first entry is taken.
                        if (target != null) {
                            int i;
                            for (i = 0; i < targetList.size(); i++) {
                                if (target.property[7] == ((Integer) targetList.elementAt(i)).intValue()) {
                                    levelSelect = i;
                                    break;
                                }
                            }
                            if (i == targetList.size()) {
                                levelSelect = 0;
                            }
                            if (keyCodes[keyIndex] == 2) {
                                keyCodes[keyIndex] = 0;
                                levelSelect++;
                            }
                            if (keyCodes[keyIndex] == 1) {
                                keyCodes[keyIndex] = 0;
                                levelSelect--;
                            }
                            // Fire starts action 22 on the player and ends targeting.
                            if (keyCodes[keyIndex] == 5) {
                                keyCodes[keyIndex] = 0;
                                player.setAction(22, -1);
                                Actor.castingSkill = false;
                            }
                        }
                        // The cursor wraps at both ends, and target becomes the chosen enemy.
                        if (levelSelect > targetList.size() - 1) {
                            levelSelect = 0;
                        }
                        if (levelSelect < 0) {
                            levelSelect = targetList.size() - 1;
                        }
                        int actorIndex = ((Integer) targetList.elementAt(levelSelect)).intValue();
                        target = (Actor) actors.elementAt(actorIndex);
                    } else {
                        // With no enemy in range the cast is cancelled.
                        Actor.castingSkill = false;
                    }
                }
                if (keyCodes[keyIndex] == 6) {
                    keyCodes[keyIndex] = 0;
                    Actor.castingSkill = false;
                }
            }
            updateActors();
            updateEffects();
            if (scene == SCENE_GAME_OVER) {
                return;
            }
            // stats[4] is the value drawn as the filled bar in drawMap. At 0, one unit of
            // stats[11] refills it from stats[5]; with none left, the game ends once action 21 has
            // run for more than 10 ticks.
            if (player.stats[4] == 0) {
                if (player.stats[11] > 0) {
                    player.stats[11]--;
                    player.stats[4] = player.stats[5];
                } else if (player.action == 21 && player.actionTicks > 10L) {
                    setScene(SCENE_GAME_OVER);
                }
            }
            if (newItems.size() > 0) {
                eventFlags |= 0x100;
            }
            // Code 25 comes from the left soft key, as mapped in keyPressed.
            if (keyCodes[keyIndex] == 25) {
                setScene(SCENE_GAME_MENU);
            }
        }
    }

    /**
     * Loads image 24 and resets GameScreen2's screen state only when that image is not already
     * loaded.
     */
    void loadGameMenu() {
        if (images[24] == null) {
            loadImage(24);
            GameScreen2.setScreenState(0);
        }
    }

    static void unloadGameMenuImage() {
        unloadImage(24);
    }

    /**
     * The world keeps updating behind the menu, but updateActors lets only actors with property[1]
     * -1 move here.
     */
    void drawGameMenu() {
        updateActors();
        GameScreen2.drawScreen();
    }

    /**
     * Replaces the current script with one that sets event bits 10 and 11 (0x400 and 0x800): the
     * letterbox bars grow, and runScript stays blocked while the timer bit is set.
     */
    void setScriptStart() {
        currentScript = "I0a&I0b";
    }

    /**
     * Drops every image and the player reference. It is used when leaving the game-over screen.
     */
    void releaseImagesAndPlayer() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        player = null;
    }

    /**
     * The world keeps updating under the text; fire frees every image and the player and returns
     * to the title.
     */
    void drawGameOver() {
        updateGame();
        screenGraphics.setColor(16711680);
        screenGraphics.drawString(GameScreen2.TEXT_TABLE[4][0], CENTER_X, CENTER_Y, Graphics.BASELINE | Graphics.HCENTER);
        if (keyCodes[keyIndex] == 5) {
            releaseImagesAndPlayer();
            setScene(SCENE_TITLE);
        }
    }

    /**
     * Performs one load step per frame. While loadStep is below loadTotal each call does one step
     * of loadStage; on the frame it equals loadTotal the stage becomes current and the scene
     * switches.
     */
    void drawLoadingBar() {
        if (loadStep < loadTotal) {
            loadStage(nextStage);
        } else if (loadStep == loadTotal) {
            stageNumber = nextStage;
            // Bit 4 fades the new stage in: updateEffects draws black stripes that narrow as it
            // counts loadStep back to 0.
            eventFlags |= 4;
            // A load begun from the title returns to the title, as initTitle expects; otherwise
            // play begins.
            if (previousScene == SCENE_TITLE) {
                setScene(SCENE_TITLE);
            } else {
                setScene(SCENE_PLAY);
            }
            // The script search range becomes the new stage's range and starts at its first
            // script.
            scriptStart = scriptTopIndex = scriptRanges[nextStage][0];
            scriptBottomIndex = scriptRanges[nextStage][1];
            scriptStart = scriptTopIndex;
            // When coming from a stage intro other than the first, a fixed setup script replaces
            // any current one for stages 3, 6 and 8.
            if (musicPending) {
                switch (nextStage) {
                    case 3:
                        currentScript = "&S0000d8&A0000000460aa001&A0100010e90a4001&A0201020d909a001&U030140";
                        break;
                    case 6:
                        currentScript = "&S0000d8&A0000000460b4001&A0101020e90a4001&A0200060d909a001&U030140&I0cD0f";
                        break;
                    case 8:
                        currentScript = "&S0000d8&A0000000460b4001&A0101020e90a4001&A0202030d909a001&U030140";
                        break;
                    default:
                        break;
                }
                musicPending = false;
            }
            // Stage bands ask for tracks 0, 2, 3, 4 and 5; startMusic maps each of these to track
            // 1.
            if (stageNumber < 3) {
                startMusic(0);
            } else if (stageNumber < 8) {
                startMusic(2);
            } else if (stageNumber < 12) {
                startMusic(3);
            } else if (stageNumber < 19) {
                startMusic(4);
            } else {
                startMusic(5);
            }
        }
        // Raised on the finishing frame too, so loadStep ends at loadTotal + 1 and the fade-in
        // counts down from there.
        loadStep++;
        screenGraphics.setColor(16777215);
        screenGraphics.drawString(GameScreen2.TEXT_TABLE[5][0], CENTER_X, CENTER_Y, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Starts a new game from mode select: clears script state, loads the shared play images,
     * builds three party actors with zeroed state, chooses the player by levelSelect and reloads
     * the animation data, patched for mode 0.
     */
    void startGameLoad() {
        // sceneTicks is kept only when it is exactly 1; any other value restarts at 0.
        if (sceneTicks != 1L) {
            sceneTicks = 0L;
        }
        eventFlags = 0;
        currentScript = null;
        for (int i = 0; i < scriptCounters.length; i++) {
            scriptCounters[i] = 0;
        }
        scriptTopIndex = 0;
        scriptBottomIndex = 0;
        loadImage(12);
        loadImage(13);
        loadImage(23);
        loadImage(3);
        loadImage(25);
        loadImage(32);
        loadImage(33);
        loadImage(34);
        setScene(SCENE_PLAY);
        party = new Actor[3];
        for (int i = 0; i < party.length; i++) {
            int[] initialState = new int[9];
            party[i] = null;
            party[i] = new Actor();
            party[i].loadState(initialState, 0);
        }
        Actor.hitFrameLimit = 5;
        player = party[levelSelect];
        try {
            // /0.obj holds a count byte per level ([anim][part][frame]) followed by each frame's
            // big-endian shorts. read() returns -1 at the end, so a short file throws; the
            // exception is swallowed and later entries stay null.
            InputStream in = "".getClass().getResourceAsStream("/0.obj");
            DataInputStream data = new DataInputStream(in);
            animationData = new short[data.read()][][][];
            for (int i = 0; i < animationData.length; i++) {
                animationData[i] = new short[data.read()][][];
                for (int j = 0; j < animationData[i].length; j++) {
                    animationData[i][j] = new short[data.read()][];
                    for (int k = 0; k < animationData[i][j].length; k++) {
                        animationData[i][j][k] = new short[data.read()];
                        for (int m = 0; m < animationData[i][j][k].length; m++) {
                            animationData[i][j][k][m] = data.readShort();
                        }
                    }
                }
            }
            in.close();
        } catch (Exception e) {
        }
        if (levelMode == 0) {
            // source is the same array, not a copy, so parts 9 and 15 of animation 0 end up
            // sharing frame arrays with parts 10 and 12. Part 17 is rebuilt from part 14 with the
            // first triple, the first sprite, of each frame removed.
            short[][][][] source = animationData;
            for (int i = 0; i < 3; i++) {
                switch (i) {
                    case 0:
                        animationData[0][9] = source[0][10];
                        break;
                    case 1:
                        animationData[0][15] = source[0][12];
                        break;
                    case 2:
                        animationData[0][17] = new short[source[0][14].length][];
                        for (int j = 0; j < animationData[0][17].length; j++) {
                            animationData[0][17][j] = new short[source[0][14][j].length - 3];
                            for (int k = 0; k < animationData[0][17][j].length; k++) {
                                animationData[0][17][j][k] = source[0][14][j][3 + k];
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // Mode 0 uses SPAWN_TABLE_B as Actor.actionRules[0], mode 1 SPAWN_TABLE.
            Actor.actionRules[0] = Actor.SPAWN_TABLE_B;
        } else {
            Actor.actionRules[0] = Actor.SPAWN_TABLE;
        }
        // Sets the y offset of the first sprite in frame 0 of parts 7 and 8 of animation 4 to -8.
        for (int i = 0; i < 2; i++) {
            animationData[4][7 + i][0][2] = -8;
        }
    }

    /**
     * White band of the given height centred on centerY with 2-px borders above and below; the
     * text is drawn only when the band is taller than 14 px.
     */
    static void drawMessageBar(int height, int centerY, String text) {
        screenGraphics.setColor(16777215);
        int top = centerY - (height >> 1);
        screenGraphics.fillRect(0, top, SCREEN_W, height);
        screenGraphics.setColor(15071497);
        screenGraphics.fillRect(0, top - 2, SCREEN_W, 2);
        screenGraphics.fillRect(0, top + height, SCREEN_W, 2);
        screenGraphics.setColor(0);
        if (height > 14) {
            screenGraphics.drawString(text, 10, top + 3, 0);
        }
    }

    /**
     * Loads a set of images, creates a GameScreen2, reads the animation data and loads stage 39's
     * map directly: with loadTotal 0, loadStage skips the image steps and reads the map. The
     * camera is then placed near the bottom of that map.
     */
    void loadInitialAssets() {
        images = new Image[imagePaths.length];
        try {
            loadImage(9);
            loadImage(15);
            loadImage(16);
            loadImage(4);
            loadImage(5);
            loadImage(19);
            loadImage(52);
        } catch (Exception e) {
            System.out.println("Error:" + e.getMessage());
        }
        ui = new GameScreen2();
        try {
            InputStream in = "".getClass().getResourceAsStream("/0.obj");
            DataInputStream data = new DataInputStream(in);
            animationData = new short[data.read()][][][];
            for (int i = 0; i < animationData.length; i++) {
                animationData[i] = new short[data.read()][][];
                for (int j = 0; j < animationData[i].length; j++) {
                    animationData[i][j] = new short[data.read()][];
                    for (int k = 0; k < animationData[i][j].length; k++) {
                        animationData[i][j][k] = new short[data.read()];
                        for (int m = 0; m < animationData[i][j][k].length; m++) {
                            animationData[i][j][k][m] = data.readShort();
                        }
                    }
                }
            }
            in.close();
        } catch (Exception e) {
        }
        loadTotal = 0;
        stageNumber = 39;
        loadStage(39);
        cameraX = 82;
        cameraY = mapPixelHeight - CENTER_Y - 6;
        startMusic(0);
        levelSelect++;
    }

    /**
     * Actor types 14 and 20 get property[1] = 127, which makes the next updateActors remove them.
     */
    void updateActorStatus(Actor actor) {
        switch (actor.property[0]) {
            case 14:
            case 20:
                actor.property[1] = 127;
                break;
            default:
                break;
        }
    }

    /**
     * Removes flagged actors, builds the y-sorted draw list, updates the live actors, moves the
     * camera and draws the map with everything on it, timing the update and draw halves.
     */
    void updateActors() {
        frameStart = System.currentTimeMillis();
        drawOrder.removeAllElements();
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            // On removal property[7] becomes -12, which drawMap counts up to blink the target bar,
            // and each later actor's stored index drops by one to match its new position.
            if (actor.property != null && actor.property[1] == 127) {
                actor.property[7] = -12;
                actors.removeElementAt(i);
                for (int j = i; j < actors.size(); j++) {
                    Actor other = (Actor) actors.elementAt(j);
                    if (other.property != null) {
                        other.property[7]--;
                    }
                }
            }
        }
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.property != null) {
                // Sort key: the actor index in the high 16 bits and the low 8 bits of y below.
                // Only that low byte takes part in ordering, so y values 256 apart sort as equal.
                int sortKey = i << 16 | actor.property[3] & 0xff;
                drawOrder.addElement(new Integer(sortKey));
            }
        }
        for (int i = 0; i < drawOrder.size(); i++) {
            int sortKey = ((Integer) drawOrder.elementAt(i)).intValue();
            Actor actor = (Actor) actors.elementAt(sortKey >>> 16);
            // During the game menu and game over only actors with property[1] -1 update; actors
            // with a negative type do not update.
            if ((scene != SCENE_GAME_MENU && scene != SCENE_GAME_OVER || actor.property[1] == -1) && actor.property[0] > -1) {
                actor.update();
            }
        }
        // Bit 0x200 means a script camera move is under way, so the camera stops following the
        // player until it arrives.
        if ((eventFlags & 0x200) == 0) {
            followPlayerCamera();
        }
        moveCamera(cameraX, cameraY);
        // Sorting happens after the updates, on keys built from the y values before them.
        quickSortActors(drawOrder, 0, drawOrder.size() - 1);
        timers[0] = System.currentTimeMillis() - frameStart;
        frameStart = System.currentTimeMillis();
        drawMap(screenGraphics, cameraX, cameraY);
        timers[1] = System.currentTimeMillis() - frameStart;
    }

    /**
     * Applies the per-frame effects selected by eventFlags bits, each described at its test, then
     * handles the quick-use item key.
     */
    void updateEffects() {
        if (eventFlags != 0) {
            // A script camera move (0x200) ends once the camera reaches its target on both axes.
            if ((eventFlags & 0x200) != 0 && cameraX == targetCameraX && cameraY == targetCameraY) {
                eventFlags &= ~0x200;
            }
            // Letterbox: with 0x400 the bars grow 4 px per frame up to 20; with 0x1000 they
            // shrink, and once gone bits 0x1000, 0x400, 0x200 and 4 are all cleared.
            if ((eventFlags & 0x1400) != 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, SCREEN_W, bottomBarHeight);
                screenGraphics.fillRect(0, SCREEN_H - bottomBarHeight, SCREEN_W, bottomBarHeight);
                if ((eventFlags & 0x1000) != 0) {
                    bottomBarHeight -= 4;
                    if (bottomBarHeight < 0) {
                        eventFlags &= ~0x1604;
                    }
                } else if (bottomBarHeight < 20) {
                    bottomBarHeight += 4;
                }
            }
            // Bit 8 opens the ending scene once and is cleared.
            if ((eventFlags & 8) != 0) {
                setScene(SCENE_ENDING);
                eventFlags &= ~8;
            }
            // Bit 1: a dialog is open; it is drawn and driven here each frame.
            if ((eventFlags & 1) != 0) {
                handleDialog();
            }
            // Fade-in after loading. With loadTotal 5, loadStep starts at 6 and the stripes placed
            // every 20 px are 20, 16, 12, 8, 4 and 0 px wide on successive frames, after which the
            // bit is cleared.
            if ((eventFlags & 4) != 0) {
                if (loadStep > 0) {
                    loadStep--;
                    screenGraphics.setColor(0);
                    for (int x = 0; x < SCREEN_W; x += 20) {
                        screenGraphics.fillRect(x, 0, loadStep * 20 / loadTotal, SCREEN_H);
                    }
                } else {
                    eventFlags &= ~4;
                }
            }
            // Bit 0x100 blinks the new-item sprite, two frames in four.
            if ((eventFlags & 0x100) != 0 && sceneTicks % 4L < 2L) {
                GameScreen2.drawSprite(146, CENTER_Y, 4, 2);
            }
            if ((eventFlags & 8) != 0) {
                setScene(SCENE_ENDING);
                eventFlags &= ~8;
            }
            // Bit 0x800 counts frames until elapsedTime exceeds timeLimit; runScript waits while
            // it is set.
            if ((eventFlags & 0x800) != 0) {
                elapsedTime++;
                if (elapsedTime > timeLimit) {
                    eventFlags &= ~0x800;
                }
            }
            if ((eventFlags & 0x4000000) != 0) {
                // Reseed: particles 1 to 29 get random positions up to one screen above and left
                // of the view, particle 0 a fixed one; movement starts on the next frame.
                if (particlesReset) {
                    for (int i = 1; i < 30; i++) {
                        particleX[i] = -Math.abs(Actor.random.nextInt() % SCREEN_W);
                        particleY[i] = -Math.abs(Actor.random.nextInt() % SCREEN_H);
                    }
                    particleX[0] = -70;
                    particleY[0] = -120;
                    particlesReset = false;
                } else {
                    for (int i = 0; i < 30; i++) {
                        particleX[i] += 4;
                        particleY[i] += 4;
                        // The shape is chosen at random each frame, so particles flicker among
                        // three small sprites from image 26.
                        int shape = Actor.random.nextInt() & 3;
                        if (shape == 0) {
                            drawImageClipped(screenGraphics, images[26], 29, 6, 6, 6, particleX[i], particleY[i], 0, 0);
                        } else if (shape == 1) {
                            drawImageClipped(screenGraphics, images[26], 29, 0, 6, 6, particleX[i], particleY[i], 0, 0);
                        } else {
                            drawImageClipped(screenGraphics, images[26], 30, 12, 4, 4, particleX[i] - 1, particleY[i] - 1, 0, 0);
                        }
                    }
                    particleTicks++;
                    // The effect stops after 80 frames.
                    if (particleTicks > 80) {
                        eventFlags &= 0xfbffffff;
                    }
                    // On every 10th frame after the 10th, each enemy (category 2) in the draw list
                    // takes skillTable[6][0] * ((evasion + 100) / 100). The division is integer,
                    // so evasion 50 gives 50 * 1 = 50 and evasion 150 gives 50 * 2 = 100.
                    if (particleTicks > 10 && particleTicks % 10 == 0) {
                        int damage = skillTable[6][0] * ((player.getEvasion() + 100) / 100);
                        for (int i = 0; i < drawOrder.size(); i++) {
                            int sortKey = ((Integer) drawOrder.elementAt(i)).intValue();
                            Actor actor = (Actor) actors.elementAt(sortKey >>> 16);
                            if (actor.getCategory() == 2) {
                                actor.pendingAction = 5;
                                actor.takeDamage(damage);
                            }
                        }
                    }
                }
            }
        }
        // Code 17 uses the pending quick item: another of the same id is taken from inventory 0
        // and used when available; otherwise the pending item itself is used and cleared.
        if (keyCodes[keyIndex] == 17 && Actor.pendingItem != null) {
            Item item = Item.takeItemById(0, Actor.pendingItem.itemId);
            if (item != null) {
                item.use();
            } else {
                Actor.pendingItem.use();
                Actor.pendingItem = null;
            }
        }
    }

    /**
     * Brings the loaded images in line with the player's weapon: swaps the weapon-class image when
     * the class changed, sets the matching stance action, collects the effect images its skills
     * need, frees effect images no longer needed and loads the missing ones.
     */
    void refreshSkillIcons() {
        int usableEffect = -1;
        int mappedEffect = -1;
        if (player.weapon != null) {
            mappedEffect = player.weapon.findFirstMappedEffect();
            usableEffect = player.weapon.findFirstUsableEffect();
        }
        // Image per weapon class, indexed by (category >>> 8) - 1 for classes 1 to 4; class 1
        // items with an id above 46 use image 12 instead of 11.
        byte[] categoryImages = {11, 12, 17, 13};
        if (equippedItemId > -1) {
            if (equippedItemId > 46) {
                categoryImages[0] = 12;
            }
            // equippedItemId changes meaning here, from an item id to the image index of its
            // class, so it can be compared with newImage below.
            equippedItemId = categoryImages[(Item.getCategory(equippedItemId) >>> 8) - 1];
        }
        byte newImage = -1;
        if (player.weapon != null) {
            categoryImages[0] = 11;
            if (player.weapon.itemId > 46) {
                categoryImages[0] = 12;
            }
            newImage = categoryImages[(player.weapon.getCategoryCode() >>> 8) - 1];
        }
        if (equippedItemId != newImage) {
            if (equippedItemId > -1) {
                unloadImage(equippedItemId);
                // Image 21 goes with class image 13 and is freed and loaded together with it.
                if (equippedItemId == 13) {
                    unloadImage(21);
                }
            }
            if (newImage > -1) {
                loadImage(newImage);
                if (newImage == 13) {
                    loadImageAt(21, mappedEffect);
                }
                // The expression parses as (3 + class == 4) ? 5 : 3 + class, so classes 1 and 2
                // both give action 5, class 3 gives 6 and class 4 gives 7.
                player.setAction(3 + (player.weapon.getCategoryCode() >> 8) == 4 ? 5 : 3 + (player.weapon.getCategoryCode() >> 8), -1);
            }
        }
        scriptItems.removeAllElements();
        int slot = 0;
        if (player.weapon != null) {
            int effect;
            // Effect slots run until getEffectValue returns -2; -1 marks an empty slot, and a
            // value minus 128 is the skill row.
            for (; (effect = player.weapon.getEffectValue(slot)) != -2; slot++) {
                if (effect != -1) {
                    int imageId = skillTable[effect - 128][5];
                    if (imageId > 0) {
                        scriptItems.addElement(new Integer(imageId));
                        // Image 24 needs image 37 as well, and skill 10 also needs image 23.
                        if (imageId == 24) {
                            scriptItems.addElement(new Integer(37));
                        }
                        if (effect - 128 == 10) {
                            scriptItems.addElement(new Integer(23));
                        }
                    }
                }
            }
        }
        // Image 10 is freed and read again from its path; for class 4 weapons whose class image
        // did not change, image 21 is loaded too.
        if (mappedEffect != equippedEffect) {
            unloadImage(10);
            loadImageAt(10, mappedEffect);
            if (player.weapon != null && player.weapon.getCategoryCode() >>> 8 == 4 && equippedItemId == newImage) {
                loadImageAt(21, mappedEffect);
            }
        }
        // Image 22 is needed when the mapped effect is 0 to 3 or the usable effect is anything
        // other than 108.
        if (mappedEffect > -1 && mappedEffect < 4 || usableEffect != 108) {
            scriptItems.addElement(new Integer(22));
        }
        // Frees each effect image not listed in scriptItems, except on stage 31; the loop after
        // this loads any listed image still missing.
        for (int i = 0; i < effectImageIds.length; i++) {
            int j;
            for (j = 0; j < scriptItems.size() && effectImageIds[i] != ((Integer) scriptItems.elementAt(j)).intValue(); j++) {
            }
            if (j == scriptItems.size() && stageNumber != 31) {
                images[effectImageIds[i]] = null;
            }
        }
        for (int i = 0; i < scriptItems.size(); i++) {
            int imageId = ((Integer) scriptItems.elementAt(i)).intValue();
            if (images[imageId] == null) {
                loadImage(imageId);
            }
        }
    }

    /**
     * Shows the map with a filled box at the second entry of targetList, so it needs at least two
     * targets; fire returns to play.
     */
    void drawTargetPreview() {
        int actorIndex = ((Integer) targetList.elementAt(1)).intValue();
        target = (Actor) actors.elementAt(actorIndex);
        if (keyCodes[keyIndex] == 5) {
            setScene(SCENE_PLAY);
        }
        drawMap(screenGraphics, cameraX, cameraY);
        screenGraphics.fillRect(target.property[2] - cameraX + CENTER_X, target.property[3] - cameraY + CENTER_Y, 100, 20);
    }

    public void onStop() {
    }

    public void onStart() {
    }

    /**
     * Lists enemies (category 2) in the direction actor 0 faces: with property[4] 1, those to its
     * right and less than 88 px right of the camera centre; with 3, those to its left within 88
     * px. Example: camera at 300 facing 1, an enemy qualifies with x above the hero's and below
     * 388.
     */
    public void collectTargets() {
        targetList.removeAllElements();
        Actor hero = (Actor) actors.elementAt(0);
        for (int i = 0; i < drawOrder.size(); i++) {
            int sortKey = ((Integer) drawOrder.elementAt(i)).intValue();
            Actor actor = (Actor) actors.elementAt(sortKey >>> 16);
            if (hero.property[4] == 1 && actor.property[2] - hero.property[2] > 0 && actor.property[2] - cameraX < CENTER_X && actor.getCategory() == 2) {
                targetList.addElement(new Integer(sortKey >>> 16));
            } else if (hero.property[4] == 3 && hero.property[2] - actor.property[2] > 0 && cameraX - actor.property[2] < CENTER_X && actor.getCategory() == 2) {
                targetList.addElement(new Integer(sortKey >>> 16));
            }
        }
    }

    /**
     * Switches scene and runs the new scene's setup. The newest key is cleared first so the key
     * that caused the change does not act again in the new scene.
     */
    public void setScene(int newScene) {
        keyCodes[keyIndex] = 0;
        previousScene = scene;
        scene = newScene;
        switch (newScene) {
            case SCENE_SPLASH:
                loadSplash();
                break;
            case SCENE_TITLE:
                initTitle();
                break;
            case SCENE_MODE_SELECT:
                initModeSelect();
                break;
            case SCENE_PLAY:
                frameDelay = 50;
                break;
            case SCENE_GAME_MENU:
                loadGameMenu();
                break;
            case SCENE_SCREEN_2:
                GameScreen2.setScreenState(2);
                break;
            case SCENE_SCREEN_6:
                GameScreen2.setScreenState(6);
                break;
            case SCENE_SCREEN_3:
                GameScreen2.setScreenState(3);
                break;
            case SCENE_SCREEN_4:
                GameScreen2.setScreenState(4);
                break;
            case SCENE_EQUIPMENT:
                if (player.weapon != null) {
                    equippedItemId = player.weapon.itemId;
                    equippedEffect = (short) player.weapon.findFirstMappedEffect();
                } else {
                    equippedItemId = -1;
                    equippedEffect = -1;
                }
                GameScreen2.setScreenState(5);
                break;
            case SCENE_GAME_OVER:
                setScriptStart();
                break;
            case SCENE_SCREEN_7:
                GameScreen2.setScreenState(7);
                break;
            case SCENE_SCREEN_8:
                GameScreen2.setScreenState(8);
                break;
            case SCENE_LOADING:
                loadStep = 0;
                // Stage images, area images and one final step for the map. Example: stage 2 uses
                // stage group 1 (one entry) and area row 2 (four entries), giving 1 + 4 + 1 = 6.
                loadTotal = stageImageGroups[stageGroupOf(nextStage)].length + areaImageGroups[areaGroupOf(nextStage)].length + 1;
                break;
            case SCENE_LOAD_SAVE:
                GameScreen2.setScreenState(0);
                GameScreen2.tasksReady = 1;
                break;
            case SCENE_SCREEN_9:
                GameScreen2.setScreenState(9);
                break;
            case SCENE_ENDING:
                initResultScreen();
                break;
            case SCENE_STAGE_INTRO:
                initStageIntro();
                break;
            case SCENE_START_GAME:
                startGameLoad();
                break;
            default:
                break;
        }
    }

    public boolean canPause() {
        return false;
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Frame loop: requests a repaint, then yields until frameDelay ms have passed; nothing is
     * requested while hidden. An exception in one frame is printed and the loop goes on.
     */
    public final void run() {
        Thread.yield();
        setScene(SCENE_SPLASH);
        // Runs while scene is not negative; leaving the loop destroys the MIDlet.
        while (scene >= 0) {
            try {
                Thread.yield();
                if (!hidden) {
                    long start = System.currentTimeMillis();
                    repaintTick();
                    while (System.currentTimeMillis() - start < frameDelay) {
                        Thread.yield();
                    }
                }
            } catch (Exception e) {
                System.out.println("wwww" + e.getMessage());
            }
        }
        FantasySky.instance.destroyApp(true);
    }

    /**
     * Draws the open dialog and handles its keys. In choice mode (bit 2) left and right move the
     * choice and fire records it; otherwise fire pages through the line and then through the
     * lines. Returns the chosen index when a choice is confirmed, -1 otherwise.
     */
    int handleDialog() {
        drawDialog(dialogLines[dialogLineIndex], 12, 50, 152, 56);
        if ((eventFlags & 2) != 0) {
            if (keyCodes[keyIndex] > 0) {
                if (keyCodes[keyIndex] == 5) {
                    // The choice is stored as choice + 1 in the running script's counter so later
                    // conditions can branch on it; the rest of that script is dropped and both
                    // dialog bits are cleared.
                    scriptCounters[scriptIndex] = (byte) (choiceIndex + 1);
                    currentScript = null;
                    eventFlags &= ~3;
                    keyCodes[keyIndex] = 0;
                    return choiceIndex;
                }
                if (keyCodes[keyIndex] == 1) {
                    choiceIndex--;
                }
                if (keyCodes[keyIndex] == 2) {
                    choiceIndex++;
                }
                if (choiceIndex < 0) {
                    choiceIndex = choiceOptions.length - 1;
                } else if (choiceIndex > choiceOptions.length - 1) {
                    choiceIndex = 0;
                }
                keyCodes[keyIndex] = 0;
            }
        } else if (keyCodes[keyIndex] == 5) {
            // A new line starts only when the current page reached the end of the line; otherwise
            // fire shows the next page from textEnd.
            if (textEnd >= dialogLines[dialogLineIndex].length()) {
                dialogLineIndex++;
                // Past the last line, bits 1 and 2 are cleared and runScript may go on.
                if (dialogLineIndex >= dialogLines.length) {
                    eventFlags &= ~3;
                } else if (dialogLines[dialogLineIndex].indexOf('*') != -1) {
                    // a line containing '*' offers a choice between its parts
                    int pos = 0;
                    int count = 1;
                    while ((pos = dialogLines[dialogLineIndex].indexOf('*', pos + 1)) != -1) {
                        count++;
                    }
                    // Options are split at each '*': the text before the first one is option 0,
                    // and each later option starts at its own '*'.
                    choiceOptions = new String[count];
                    int start = 0;
                    int option = 1;
                    while ((pos = dialogLines[dialogLineIndex].indexOf('*', pos + 1)) != -1) {
                        choiceOptions[option - 1] = dialogLines[dialogLineIndex].substring(start, pos);
                        option++;
                        start = pos;
                    }
                    choiceOptions[option - 1] = dialogLines[dialogLineIndex].substring(start);
                    choiceIndex = 0;
                    eventFlags |= 2;
                }
                // Offsets reset for an ordinary new line; a choice line keeps them, since
                // drawDialog then shows the previous line.
                if ((eventFlags & 2) == 0) {
                    textEnd = 0;
                    textStart = 0;
                }
            }
            if ((eventFlags & 2) == 0) {
                textStart = textEnd;
            }
            keyCodes[keyIndex] = 0;
        }
        return -1;
    }

    /**
     * Sorts drawOrder in place by the low byte of each key, so actors higher on screen draw first
     * and nearer ones over them. Recursion depth can grow with the list length.
     */
    void quickSortActors(Vector vector, int low, int high) {
        if (low < high) {
            int pivot = partitionActors(vector, low, high);
            quickSortActors(vector, low, pivot - 1);
            quickSortActors(vector, pivot + 1, high);
        }
    }

    /**
     * Hole-based partition around the first element: values move into the hole from the right,
     * then from the left, with remove and insert standing in for assignment, and the pivot goes
     * into the final hole. Returns the pivot's position; keys equal to the pivot may end on either
     * side.
     */
    int partitionActors(Vector vector, int low, int high) {
        int pivotValue = vectorIntAt(vector, low);
        int pivotKey = pivotValue & 0xff;
        while (low < high) {
            for (; low < high && (vectorIntAt(vector, high) & 0xff) >= pivotKey; high--) {
            }
            int moved = vectorIntAt(vector, high);
            vector.removeElementAt(low);
            vector.insertElementAt(new Integer(moved), low);
            for (; low < high && (vectorIntAt(vector, low) & 0xff) <= pivotKey; low++) {
            }
            int movedBack = vectorIntAt(vector, low);
            vector.removeElementAt(high);
            vector.insertElementAt(new Integer(movedBack), high);
        }
        vector.removeElementAt(low);
        vector.insertElementAt(new Integer(pivotValue), low);
        return low;
    }

    int vectorIntAt(Vector vector, int index) {
        return ((Integer) vector.elementAt(index)).intValue();
    }

    /**
     * Inserts an actor and raises the stored index of each actor it pushes along, keeping
     * property[7] equal to position for them.
     */
    static void addActorAt(Actor actor, int index) {
        for (int i = index; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).property[7]++;
        }
        actors.insertElementAt(actor, index);
    }

    /**
     * Round-robin search over the stage's script range from scriptStart, wrapping once. Example:
     * range 8..13 with scriptStart 11 tries 11, 12, 13, 8, 9, 10. The first script whose condition
     * passes becomes current, its action text is what follows '@', and the next search begins just
     * after it.
     */
    private void advanceScript() {
        // end - scriptStart equals the range size, so each index is tried at most once.
        int end = scriptStart + scriptBottomIndex - scriptTopIndex + 1;
        int candidate = scriptStart;
        while (candidate < end) {
            int index = candidate;
            if (index > scriptBottomIndex) {
                index = scriptTopIndex + (index - scriptBottomIndex - 1);
            }
            if (!checkCondition(index)) {
                candidate++;
                continue;
            }
            scriptIndex = index;
            scriptStart = index + 1;
            if (scriptStart == scriptBottomIndex + 1) {
                scriptStart = scriptTopIndex;
            }
            currentScript = scripts[index].substring(scripts[index].indexOf('@') + 1, scripts[index].length());
            break;
        }
    }

    /** Evaluates the condition part of a script, the text before '@'. */
    private boolean checkCondition(int index) {
        if (scripts[index].length() == 0) {
            return false;
        }
        // Terms are read left to right with no precedence: '|' returns true at once if the result
        // so far is true, and '&' returns false at once if it is false. Each term sets
        // conditionResult and removes its own characters, so the text must end in '@'.
        String condition = scripts[index];
        char command;
        while ((command = condition.charAt(0)) != '@') {
            if (command == '|') {
                if (conditionResult) {
                    return true;
                }
                condition = condition.substring(1, condition.length());
                continue;
            }
            if (command == '&') {
                if (conditionResult) {
                    condition = condition.substring(1, condition.length());
                    continue;
                }
                return false;
            }
            if (command == 'T') {
                // T compares positions 2 to 8 with sceneTicks; the term takes nine characters.
                if (parseHex(condition, 2, 8) == sceneTicks) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                condition = condition.substring(9, condition.length());
                continue;
            }
            if (command == 'E') {
                // E: two-digit stage, two-digit counter offset into that stage's range, then one
                // expected digit. 15 means the script has run at least once; for script 94 it
                // means more than three runs.
                int stage = parseHex(condition, 1, 2);
                int counter = scriptRanges[stage][0] + parseHex(condition, 3, 4);
                int expected = parseHex(condition, 5, 5);
                if (expected == 15) {
                    conditionResult = false;
                    if (index != 94) {
                        if (scriptCounters[counter] > 0) {
                            conditionResult = true;
                        }
                    } else if (scriptCounters[counter] > 3) {
                        conditionResult = true;
                    }
                } else if (scriptCounters[counter] == expected) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                condition = condition.substring(6, condition.length());
                continue;
            }
            // K: true when the newest key has the given code.
            if (command == 'K') {
                int key = parseHex(condition, 1, 2);
                if (keyCodes[keyIndex] == key) {
                    conditionResult = true;
                    condition = condition.substring(3, condition.length());
                    continue;
                }
                conditionResult = false;
                condition = condition.substring(3, condition.length());
                continue;
            }
            // C tests an actor's position. Mode 0: exactly at x, y. Modes 1 and 2: inside a
            // rectangle, mode 2 negated. Mode 3: near a second actor, false if that index is out
            // of range or if either one leads the other.
            if (command == 'C') {
                int mode = parseHex(condition, 1, 1);
                int actorIndex = parseHex(condition, 2, 3);
                Actor actor = (Actor) actors.elementAt(actorIndex);
                if (mode == 0) {
                    if (actor.property[2] == parseHex(condition, 4, 6) && actor.property[3] == parseHex(condition, 7, 9)) {
                        conditionResult = true;
                    } else {
                        conditionResult = false;
                    }
                    condition = condition.substring(10, condition.length());
                } else if (mode != 1 && mode != 2) {
                    if (mode == 3) {
                        int otherIndex = parseHex(condition, 4, 5);
                        if (otherIndex > actors.size() - 1) {
                            conditionResult = false;
                        } else {
                            Actor other = (Actor) actors.elementAt(otherIndex);
                            if (Actor.isNear(actor.property[2], actor.property[3], other)) {
                                conditionResult = true;
                            } else {
                                conditionResult = false;
                            }
                            if (actor.leader == other || other.leader == actor) {
                                conditionResult = false;
                            }
                        }
                        condition = condition.substring(6, condition.length());
                    }
                } else {
                    if (GameScreen2.isInsideRect(actor.property[2], actor.property[3], parseHex(condition, 4, 6), parseHex(condition, 7, 9), parseHex(condition, 10, 11), parseHex(condition, 12, 13))) {
                        conditionResult = true;
                    } else {
                        conditionResult = false;
                    }
                    condition = condition.substring(14, condition.length());
                }
                if (mode == 2) {
                    conditionResult = !conditionResult;
                }
                continue;
            }
            // O and M: the actor's pendingAction equals (O) or differs from (M) the value.
            if (command == 'O') {
                if (((Actor) actors.elementAt(parseHex(condition, 1, 2))).pendingAction == parseHex(condition, 3, 4)) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                condition = condition.substring(5, condition.length());
                continue;
            }
            if (command == 'M') {
                if (((Actor) actors.elementAt(parseHex(condition, 1, 2))).pendingAction != parseHex(condition, 3, 4)) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                condition = condition.substring(5, condition.length());
                continue;
            }
            // H: at least n of the item in inventory 0.
            if (command == 'H') {
                if (Item.countItemById(0, parseHex(condition, 1, 2)) > parseHex(condition, 3, 3) - 1) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                condition = condition.substring(4, condition.length());
                continue;
            }
            // D: true when no enemy (category 2) remains in the actor list.
            if (command == 'D') {
                conditionResult = true;
                for (int i = 0; i < actors.size(); i++) {
                    if (((Actor) actors.elementAt(i)).getCategory() == 2) {
                        conditionResult = false;
                    }
                }
                condition = condition.substring(1, condition.length());
                continue;
            }
            // U: true when the last byte of gate n for the current stage differs from the digit.
            if (command == 'U') {
                if (gateTable[stageNumber][(parseHex(condition, 1, 1) << 2) + 3] != (byte) parseHex(condition, 2, 2)) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                condition = condition.substring(3, condition.length());
                continue;
            }
            // G: the current scene equals the value.
            if (command == 'G') {
                if (parseHex(condition, 1, 2) == scene) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                condition = condition.substring(3, condition.length());
                continue;
            }
            // R: like E, but with a two-digit expected value and no special case for script 94.
            if (command == 'R') {
                int stage = parseHex(condition, 1, 2);
                int counter = scriptRanges[stage][0] + parseHex(condition, 3, 4);
                int expected = parseHex(condition, 5, 6);
                if (expected == 15 && scriptCounters[counter] > 0) {
                    conditionResult = true;
                } else if (scriptCounters[counter] == expected) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                condition = condition.substring(7, condition.length());
                continue;
            }
            // V: player.stats[0] is at least the two-digit value, negated when the first digit is
            // 1.
            if (command == 'V') {
                int negate = parseHex(condition, 1, 1);
                if (player.stats[0] > parseHex(condition, 2, 3) - 1) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                if (negate == 1) {
                    conditionResult = !conditionResult;
                }
                condition = condition.substring(4, condition.length());
                continue;
            }
            // L: an actor's stat is below a value; false when the actor index is out of range.
            if (command == 'L') {
                int actorIndex = parseHex(condition, 1, 2);
                if (actorIndex < actors.size()) {
                    Actor actor = (Actor) actors.elementAt(actorIndex);
                    if (actor != null && actor.stats[parseHex(condition, 3, 4)] < parseHex(condition, 5, 6)) {
                        conditionResult = true;
                    } else {
                        conditionResult = false;
                    }
                } else {
                    conditionResult = false;
                }
                condition = condition.substring(7, condition.length());
                continue;
            }
            // Y: true while fadeDirection is 1.
            if (command == 'Y') {
                if (fadeDirection == 1) {
                    conditionResult = true;
                } else {
                    conditionResult = false;
                }
                condition = condition.substring(1, condition.length());
            }
        }
        return conditionResult;
    }

    /** Executes the action part of the current script, command by command. */
    private void runScript() {
        // Nothing runs while a dialog (bit 1) or a timed wait (0x800) is active.
        if (currentScript == null) {
            return;
        }
        if ((eventFlags & 0x801) != 0) {
            return;
        }
        boolean running = true;
        // Runs commands while each is followed by '&'. A D command sets the dialog bit, but the
        // commands after it still run in this call; the test above only stops later calls.
        while (running) {
            char command;
            try {
                command = currentScript.charAt(0);
            } catch (Exception e) {
                break;
            }
            running = false;
            switch (command) {
                case '#':
                    currentScript = currentScript.substring(1, currentScript.length());
                    break;
                // A places an actor. Fields: index, four-digit type, three-digit x and y, two
                // digits kept in property[8], and a facing digit. x 0xffe puts it at the camera
                // centre plus a random -4..4. An index past the end first pads the list with blank
                // actors.
                case 'A': {
                    int actorIndex = parseHex(currentScript, 1, 2);
                    if (actorIndex > actors.size() - 1) {
                        for (int size = actors.size(); size < actorIndex; size++) {
                            Actor filler = new Actor();
                            actors.addElement(filler);
                        }
                        int[] initialState = new int[9];
                        initialState[0] = parseHex(currentScript, 3, 6);
                        int x = parseHex(currentScript, 7, 9);
                        if (x == 4094) {
                            initialState[2] = cameraX + CENTER_X + Actor.random.nextInt() % 5;
                        } else {
                            initialState[2] = x;
                        }
                        initialState[3] = parseHex(currentScript, 10, 12);
                        initialState[4] = parseHex(currentScript, 15, 15);
                        initialState[7] = actors.size();
                        initialState[8] = parseHex(currentScript, 13, 14);
                        Actor actor = new Actor();
                        actor.loadState(initialState, 0);
                        actors.addElement(actor);
                    } else {
                        // For an existing actor, 0xfff keeps a coordinate and 0xffe uses the
                        // camera centre (y without jitter); the facing is kept when digit 13 is 9,
                        // and the template is reloaded only when the type changes.
                        Actor actor = (Actor) actors.elementAt(actorIndex);
                        int oldType = actor.property[0];
                        actor.property[0] = parseHex(currentScript, 3, 6) & 0xff;
                        int x = parseHex(currentScript, 7, 9);
                        if (x != 4095) {
                            if (x == 4094) {
                                actor.property[2] = cameraX + CENTER_X + Actor.random.nextInt() % 5;
                            } else {
                                actor.property[2] = x;
                            }
                        }
                        int y = parseHex(currentScript, 10, 12);
                        if (y != 4095) {
                            if (y == 4094) {
                                actor.property[3] = cameraY + CENTER_Y;
                            } else {
                                actor.property[3] = y;
                            }
                        }
                        actor.property[4] = parseHex(currentScript, 13, 13) == 9 ? actor.property[4] : parseHex(currentScript, 15, 15);
                        actor.property[5] = 0;
                        actor.property[6] = 0;
                        actor.property[8] = parseHex(currentScript, 13, 14);
                        actor.property[1] = -1;
                        actor.pendingAction = 0;
                        if (oldType != actor.property[0]) {
                            actor.loadTemplate(actor.property[0]);
                        }
                    }
                    currentScript = currentScript.substring(16, currentScript.length());
                    break;
                }
                // B sets a script counter directly, addressed the same way as in the E condition.
                case 'B': {
                    int stage = parseHex(currentScript, 1, 2);
                    int counter = scriptRanges[stage][0] + parseHex(currentScript, 3, 4);
                    scriptCounters[counter] = (byte) parseHex(currentScript, 5, 6);
                    currentScript = currentScript.substring(7, currentScript.length());
                    break;
                }
                // C: mode 0 loads an image id and takes six characters; any other mode frees it
                // and takes four.
                case 'C':
                    if (parseHex(currentScript, 1, 1) == 0) {
                        loadImageAt(parseHex(currentScript, 2, 3), parseHex(currentScript, 4, 5));
                        currentScript = currentScript.substring(6, currentScript.length());
                        break;
                    }
                    unloadImage(parseHex(currentScript, 2, 3));
                    currentScript = currentScript.substring(4, currentScript.length());
                    break;
                // D starts dialog section n. For the listed ids, a script that has already run
                // picks the next section half of the time.
                case 'D':
                    dialogId = parseHex(currentScript, 1, 2);
                    currentScript = currentScript.substring(3, currentScript.length());
                    if (scriptCounters[scriptIndex] > 0 && (Actor.random.nextInt() & 1) == 1
                            && (dialogId == 91 || dialogId == 89 || dialogId == 87 || dialogId == 93 || dialogId == 96 || dialogId == 98 || dialogId == 101)) {
                        dialogId++;
                    }
                    startDialog();
                    break;
                // E removes actors from index a up to but not including b: type 29 loses its
                // property array at once, others are flagged 127 for removal by updateActors.
                case 'E':
                    for (int i = parseHex(currentScript, 1, 2); i < parseHex(currentScript, 3, 4) && i <= actors.size() - 1; i++) {
                        Actor actor = (Actor) actors.elementAt(i);
                        if (actor.property[0] == 29) {
                            actor.property = null;
                        } else {
                            actor.property[1] = 127;
                        }
                    }
                    currentScript = currentScript.substring(5, currentScript.length());
                    break;
                // F makes the second actor the first one's leader.
                case 'F': {
                    int actorIndex = parseHex(currentScript, 1, 2);
                    if (actorIndex == 255) {
                        actorIndex = focusActor;
                    }
                    ((Actor) actors.elementAt(actorIndex)).leader = (Actor) actors.elementAt(parseHex(currentScript, 3, 4));
                    currentScript = currentScript.substring(5, currentScript.length());
                    break;
                }
                // G switches scene. The scripts at offsets 2 and 3 of stage 3's range also reset
                // GameScreen2 fields and the newest key.
                case 'G':
                    setScene(parseHex(currentScript, 1, 2));
                    if (scriptIndex != scriptRanges[3][0] + 1) {
                        if (scriptIndex == scriptRanges[3][0] + 2) {
                            GameScreen2.cursorRow = -1;
                            GameScreen2.lives = 1;
                            keyCodes[keyIndex] = 0;
                        } else if (scriptIndex == scriptRanges[3][0] + 3) {
                            GameScreen2.lives = 0;
                            GameScreen2.tasksReady = -1;
                            keyCodes[keyIndex] = 0;
                        }
                    }
                    currentScript = currentScript.substring(3, currentScript.length());
                    break;
                // I: when the first digit is 0 it sets, otherwise it clears, bit n of eventFlags,
                // where n is one hex digit (0 to 15).
                case 'I':
                    if (parseHex(currentScript, 1, 1) == 0) {
                        eventFlags |= 1 << parseHex(currentScript, 2, 2);
                    } else {
                        eventFlags &= ~(1 << parseHex(currentScript, 2, 2));
                    }
                    currentScript = currentScript.substring(3, currentScript.length());
                    break;
                // J sets an actor's action with a duration; 255 becomes Integer.MAX_VALUE and 254
                // becomes -1.
                case 'J': {
                    int actorIndex = parseHex(currentScript, 1, 2);
                    if (actorIndex == 255) {
                        actorIndex = focusActor;
                    }
                    Actor actor = (Actor) actors.elementAt(actorIndex);
                    int duration = parseHex(currentScript, 5, 6);
                    if (duration == 255) {
                        duration = Integer.MAX_VALUE;
                    }
                    if (duration == 254) {
                        duration = -1;
                    }
                    actor.setAction(parseHex(currentScript, 3, 4), duration);
                    currentScript = currentScript.substring(7, currentScript.length());
                    break;
                }
                // L sets box flag 1 in GameScreen2 and hands it a boxTable row.
                case 'L':
                    GameScreen2.boxFlags |= 1;
                    GameScreen2.boxContents = boxTable[parseHex(currentScript, 1, 2)];
                    currentScript = currentScript.substring(3, currentScript.length());
                    break;
                // M sets the actor's move target in property[5] and property[6]. When y is 0xfff,
                // x is relative: a sign digit (0 positive) and two digits of distance from the
                // current x, with y unchanged; sign 1 and distance 32 from x 200 gives 168.
                case 'M': {
                    int actorIndex = parseHex(currentScript, 1, 2);
                    if (actorIndex == 255) {
                        actorIndex = focusActor;
                    }
                    Actor actor = (Actor) actors.elementAt(actorIndex);
                    actor.property[5] = parseHex(currentScript, 3, 5);
                    actor.property[6] = parseHex(currentScript, 6, 8);
                    if (actor.property[6] == 4095) {
                        actor.property[5] = actor.property[2] + (parseHex(currentScript, 3, 3) == 0 ? parseHex(currentScript, 4, 5) : -parseHex(currentScript, 4, 5));
                        actor.property[6] = actor.property[3];
                    }
                    // A target of exactly (48, 180) also snaps x to 48 at once.
                    if (actor.property[5] == 48 && actor.property[6] == 180) {
                        actor.property[2] = 48;
                    }
                    currentScript = currentScript.substring(9, currentScript.length());
                    break;
                }
                // O sets pendingAction; an index at or past the end is moved back by one.
                case 'O': {
                    int actorIndex = parseHex(currentScript, 1, 2);
                    if (actorIndex >= actors.size()) {
                        actorIndex--;
                    }
                    ((Actor) actors.elementAt(actorIndex)).pendingAction = parseHex(currentScript, 3, 4);
                    currentScript = currentScript.substring(5, currentScript.length());
                    break;
                }
                // P scrolls the camera to a point, or to an actor when x is 0xfff (y then holds
                // the actor index). The target is clamped to the camera bounds, centred on maps no
                // larger than the screen, and bit 0x200 holds off player-follow until it is
                // reached.
                case 'P':
                    targetCameraX = parseHex(currentScript, 1, 3);
                    targetCameraY = parseHex(currentScript, 4, 6);
                    if (targetCameraX == 4095) {
                        Actor actor = (Actor) actors.elementAt(targetCameraY);
                        targetCameraX = actor.property[2];
                        targetCameraY = actor.property[3];
                    }
                    if (targetCameraY < minCameraY) {
                        targetCameraY = minCameraY;
                    } else if (targetCameraY > maxCameraY) {
                        targetCameraY = maxCameraY;
                    }
                    if (targetCameraX < minCameraX) {
                        targetCameraX = minCameraX;
                    } else if (targetCameraX > maxCameraX) {
                        targetCameraX = maxCameraX;
                    }
                    if (mapPixelWidth <= SCREEN_W) {
                        targetCameraX = mapPixelWidth >>> 1;
                    }
                    if (mapPixelHeight <= SCREEN_H) {
                        targetCameraY = mapPixelHeight >>> 1;
                    }
                    currentScript = currentScript.substring(7, currentScript.length());
                    eventFlags |= 0x200;
                    break;
                // Q sets (first digit 0) or clears a flag bit on an actor. Flag 5 also stores an
                // absolute point in statusTimers[0]; flag 6 a point relative to the actor, each
                // coordinate as a sign digit plus two digits.
                case 'Q': {
                    int actorIndex = parseHex(currentScript, 1, 2);
                    if (actorIndex == 255) {
                        actorIndex = focusActor;
                    }
                    Actor actor = (Actor) actors.elementAt(actorIndex);
                    int clear = parseHex(currentScript, 3, 3);
                    int flag = 1 << parseHex(currentScript, 4, 5);
                    if (clear == 0) {
                        actor.flags |= flag;
                        actor.effectFrame = 0;
                    } else {
                        actor.flags &= ~flag;
                    }
                    if (parseHex(currentScript, 4, 5) == 5) {
                        actor.statusTimers[0][0] = parseHex(currentScript, 6, 8);
                        actor.statusTimers[0][1] = parseHex(currentScript, 9, 11);
                        currentScript = currentScript.substring(12, currentScript.length());
                        break;
                    }
                    if (parseHex(currentScript, 4, 5) == 6) {
                        actor.statusTimers[0][0] = actor.property[2] + (parseHex(currentScript, 6, 6) == 0 ? parseHex(currentScript, 7, 8) : -parseHex(currentScript, 7, 8));
                        actor.statusTimers[0][1] = actor.property[3] + (parseHex(currentScript, 9, 9) == 0 ? parseHex(currentScript, 10, 11) : -parseHex(currentScript, 10, 11));
                        currentScript = currentScript.substring(12, currentScript.length());
                        break;
                    }
                    currentScript = currentScript.substring(6, currentScript.length());
                    break;
                }
                // R changes stage, with lastStage remembering the current one so its images are
                // freed. Outside the title, stages 0, 3, 6 and 8 go through the stage intro and
                // are saved first; others load directly. The method returns here, so text after R
                // stays in currentScript and resumes when play does.
                case 'R':
                    lastStage = stageNumber;
                    if (resetRequest) {
                        loadSave(0);
                        int[] initialState = new int[9];
                        party[0].loadState(initialState, 0);
                        resetRequest = false;
                    } else {
                        nextStage = (byte) parseHex(currentScript, 1, 2);
                    }
                    currentScript = currentScript.substring(3, currentScript.length());
                    if (scene != SCENE_TITLE) {
                        byte[] introStages = {0, 3, 6, 8};
                        for (byte i = 0; i < introStages.length; i++) {
                            if (introStages[i] == nextStage) {
                                introIndex = i;
                                setScene(SCENE_STAGE_INTRO);
                                saveGame(0);
                                if (i != 0) {
                                    musicPending = true;
                                }
                                break;
                            }
                        }
                    }
                    if (scene != SCENE_STAGE_INTRO) {
                        setScene(SCENE_LOADING);
                    }
                    return;
                // S jumps the camera, its target and its previous position to one point, so there
                // is no scroll and no follow lag.
                case 'S': {
                    int x = parseHex(currentScript, 1, 3);
                    targetCameraX = x;
                    prevCameraX = x;
                    cameraX = x;
                    int y = parseHex(currentScript, 4, 6);
                    targetCameraY = y;
                    prevCameraY = y;
                    cameraY = y;
                    currentScript = currentScript.substring(7, currentScript.length());
                    break;
                }
                // T starts a wait of n frames; it counts only while bit 0x800 is set.
                case 'T':
                    timeLimit = parseHex(currentScript, 1, 2);
                    elapsedTime = 0;
                    currentScript = currentScript.substring(3, currentScript.length());
                    break;
                // U sets the walk x range (start and width) and the camera x bounds. Start 100,
                // width 300 gives walk 100..400 and camera 140..312; a start below 48 gives the
                // floor 88.
                case 'U':
                    walkMinX = parseHex(currentScript, 1, 3);
                    walkMaxX = walkMinX + parseHex(currentScript, 4, 6);
                    minCameraX = walkMinX + CENTER_X - 48;
                    maxCameraX = walkMaxX - CENTER_X;
                    if (minCameraX < CENTER_X) {
                        minCameraX = CENTER_X;
                    }
                    currentScript = currentScript.substring(7, currentScript.length());
                    break;
                // V sets stat n of an actor.
                case 'V': {
                    int actorIndex = parseHex(currentScript, 1, 2);
                    ((Actor) actors.elementAt(actorIndex)).stats[parseHex(currentScript, 3, 4)] = parseHex(currentScript, 5, 6);
                    currentScript = currentScript.substring(7, currentScript.length());
                    break;
                }
                // W grants an item and queues its id for the new-item indicator.
                case 'W': {
                    int itemId = parseHex(currentScript, 1, 2);
                    newItems.addElement(new Integer(itemId));
                    Item.addNewItem(itemId, 0);
                    currentScript = currentScript.substring(3, currentScript.length());
                    break;
                }
                // Z removes n items of an id from inventory 0.
                case 'Z': {
                    int itemId = parseHex(currentScript, 1, 2);
                    int count = parseHex(currentScript, 3, 3);
                    for (int i = 0; i < count; i++) {
                        Item.takeItemById(0, itemId);
                    }
                    currentScript = currentScript.substring(4, currentScript.length());
                    break;
                }
                // An unknown letter consumes nothing, so the same text is met again on the next
                // call.
                default:
                    break;
            }
            if (currentScript.length() > 0 && currentScript.charAt(0) == '&') {
                running = true;
                currentScript = currentScript.substring(1, currentScript.length());
            }
        }
        // Finished: the script's counter rises so E and R conditions can see it ran.
        if (currentScript.length() == 0) {
            currentScript = null;
            if (scriptIndex > -1) {
                scriptCounters[scriptIndex]++;
            }
        }
        conditionResult = false;
    }

    /**
     * Loads the section and opens the dialog (bit 1) at its first line; for a negative id textEnd
     * is preset to the first line's length.
     */
    void startDialog() {
        loadDialog(dialogId);
        if (dialogId < 0) {
            textEnd = dialogLines[0].length();
        }
        textStart = 0;
        dialogLineIndex = 0;
        keyCodes[keyIndex] = 0;
        dialogMode = 1;
        eventFlags |= 1;
    }

    /**
     * Reads section id of /dialog.txt into dialogLines and speakerIds. Each line starts with a
     * two-hex-digit speaker, and '@' inserts the name of GameScreen2.lastItemId. A negative id
     * builds a two-line prompt from getTaskLabel with options 1 and 2, both for speaker 1.
     */
    void loadDialog(int id) {
        if (id < 0) {
            dialogLines = new String[2];
            dialogLines[0] = ui.getTaskLabel();
            dialogLines[1] = "1*2";
            speakerIds = new byte[2];
            speakerIds[1] = 1;
            speakerIds[0] = 1;
            return;
        }
        String path = "/dialog.txt";
        InputStream in = path.getClass().getResourceAsStream(path);
        int section = -1;
        byte[] header = new byte[2];
        Vector lines = new Vector();
        Vector speakers = new Vector();
        byte next = 126;
        try {
            // sections are separated by '|'
            do {
                // Counts '|' separators until section id is reached; section 0 is the text after
                // the first '|'.
                if ((byte) in.read() == '|') {
                    section++;
                }
            } while (section != id);
            boolean reading = true;
            boolean readHeader = true;
            while (reading) {
                if (readHeader) {
                    in.read(header);
                } else {
                    header[1] = next;
                }
                int speaker = parseHex(new String(header), 0, 1);
                speakers.addElement(new Integer(speaker));
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                while (true) {
                    byte value = (byte) in.read();
                    // A digit followed by a non-hex byte is ordinary text; a digit followed by 0-9
                    // or a-f is the next line's speaker header, so dialog text cannot hold such a
                    // pair.
                    if (value >= '0' && value <= '9') {
                        next = (byte) in.read();
                        if ((next < '0' || next > '9') && (next < 'a' || next > 'f')) {
                            buffer.write(value);
                            buffer.write(next);
                            continue;
                        }
                        readHeader = false;
                        header[0] = value;
                    } else {
                        if (value == '@') {
                            buffer.write(Item.getItemName(GameScreen2.lastItemId).getBytes("UTF-8"));
                            continue;
                        }
                        // A '|' ends the section and its last line.
                        if (value != '|') {
                            buffer.write(value);
                            continue;
                        }
                        reading = false;
                    }
                    break;
                }
                byte[] bytes = buffer.toByteArray();
                buffer.close();
                // The collected bytes of a line are decoded as UTF-8.
                String line = new String(bytes, "UTF-8");
                if (line.indexOf('@') > 0) {
                    line = line.substring(0, line.indexOf('@')) + Item.getItemName(GameScreen2.lastItemId)
                            + line.substring(line.indexOf('@') + 1);
                }
                lines.addElement(line);
            }
            in.close();
        } catch (Exception e) {
        }
        try {
            dialogLines = null;
            dialogLines = new String[lines.size()];
            for (int i = 0; i < dialogLines.length; i++) {
                dialogLines[i] = (String) lines.elementAt(i);
            }
        } catch (Exception e) {
        }
        speakerIds = new byte[speakers.size()];
        for (int i = 0; i < speakerIds.length; i++) {
            speakerIds[i] = (byte) ((Integer) speakers.elementAt(i)).intValue();
        }
    }

    /**
     * Draws the panel and as many 18-character rows as fit from textStart, then records in textEnd
     * where it stopped. In choice mode it draws the two choice sprites, the highlighted one
     * blinking every three ticks, and shows the previous line with its speaker's name.
     */
    void drawDialog(String text, int x, int y, int width, int height) {
        int textColor = 16738047;
        int lineIndex;
        if ((eventFlags & 2) != 0) {
            text = dialogLines[dialogLineIndex - 1];
            int blink = (int) (sceneTicks / 3L % 2L);
            GameScreen2.drawSprite(CENTER_X, CENTER_Y, 2, choiceIndex == 0 ? blink : 0);
            GameScreen2.drawSprite(CENTER_X, CENTER_Y, 3, choiceIndex == 1 ? blink : 0);
            if (choiceIndex == 0) {
                GameScreen2.drawSprite(CENTER_X, 136, 1, 13);
            } else {
                GameScreen2.drawSprite(CENTER_X, 136, 1, 12);
            }
            lineIndex = dialogLineIndex - 1;
            GameScreen2.drawOutlinedString(speakerNames[speakerIds[dialogLineIndex - 1]], 255, 16777215, x + 6, y + 5);
        } else {
            lineIndex = dialogLineIndex;
        }
        GameScreen2.drawPanel(0, 0, speakerIds[lineIndex] == 0 ? 0 : 1);
        screenGraphics.setFont(GameScreen2.textFont);
        if (speakerIds[lineIndex] != 0) {
            textColor = 255;
        }
        int pos = this.textStart;
        int lineY = y + 20;
        // At least one row is drawn; rows continue while another fits above the bottom of the box.
        do {
            String part;
            if (text.length() > pos + 18) {
                part = text.substring(pos, pos + 18);
                pos += 18;
            } else {
                part = text.substring(pos, text.length());
                pos = text.length();
            }
            GameScreen2.drawOutlinedString(part, textColor, 16777215, x + 6, lineY);
            lineY += GameScreen2.textFont.getHeight() + 2;
        } while (lineY < y + height - GameScreen2.textFont.getHeight());
        textEnd = pos;
    }

    /**
     * Creates a MIDI player for musicPaths[trackIndex]; on failure musicPlayer keeps its previous
     * value.
     */
    public static final void playMusic() {
        try {
            musicPlayer = Manager.createPlayer("".getClass().getResourceAsStream(musicPaths[trackIndex]), "audio/midi");
        } catch (Exception e) {
        }
    }

    /**
     * Plays music in a loop unless muted. Any track number other than -1 is replaced by 1, so
     * musicPaths[1] is the file used here; -1 changes nothing.
     */
    public static final void startMusic(int track) {
        if (track != -1) {
            track = 1;
        }
        if (track > -1) {
            trackIndex = track;
            lastTrack = track;
        }
        if (!musicMuted && track >= 0) {
            try {
                // trackIndex was just set to track, so an existing player is restarted when it is
                // not already playing. A new player is created only when there is none or
                // restarting throws, as a closed player does.
                if (track == trackIndex) {
                    if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                        return;
                    }
                    try {
                        if (musicPlayer != null) {
                            musicPlayer.realize();
                            musicPlayer.prefetch();
                            musicPlayer.setLoopCount(-1);
                            musicPlayer.start();
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                trackIndex = track;
                playMusic();
                if (musicPlayer != null) {
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.start();
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Stops, frees and closes the player and sets trackIndex to -1, which keeps paint's startMusic
     * calls from restarting it; the closed player stays referenced.
     */
    public static final void stopMusic() {
        if (musicPlayer == null) {
            return;
        }
        try {
            if (musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
            }
            if (musicPlayer.getState() == Player.PREFETCHED) {
                musicPlayer.deallocate();
            }
            musicPlayer.close();
            trackIndex = -1;
        } catch (Exception e) {
        }
    }

    /**
     * Maps a stage to its stageImageGroups row: 0 for stages 0-1, 1 for 2, 2 for 3, 3 for 4-5, 4
     * for 6-7, 5 for 8-10, and 0 for 11 and above. Negative stages give -1, meaning none.
     */
    static int stageGroupOf(int stage) {
        if (stage < 0) {
            return -1;
        }
        if (stage < 2) {
            return 0;
        }
        if (stage == 2) {
            return 1;
        }
        if (stage == 3) {
            return 2;
        }
        if (stage < 6) {
            return 3;
        }
        if (stage < 8) {
            return 4;
        }
        if (stage < 11) {
            return 5;
        }
        return 0;
    }

    /**
     * Row of areaImageGroups for a stage, through stageAreas; negative stages give -1, meaning
     * none.
     */
    static int areaGroupOf(int stage) {
        if (stage < 0) {
            return -1;
        }
        return stageAreas[stage];
    }

    /**
     * One step of stage image loading, with loadStep as the step number. Step 0 first frees the
     * previous stage's images, runs the garbage collector and sleeps half a second; then each step
     * loads one stage-group entry, then one area entry.
     */
    static void loadImageStep(int stage) {
        int oldGroup = stageGroupOf(lastStage);
        int newGroup = stageGroupOf(stage);
        int oldArea = areaGroupOf(lastStage);
        int newArea = areaGroupOf(stage);
        if (loadStep == 0) {
            if (oldGroup > -1) {
                for (int i = 0; i < stageImageGroups[oldGroup].length; i++) {
                    unloadImage(stageImageGroups[oldGroup][i] >> 8 & 0xff);
                }
            }
            if (oldArea > -1) {
                for (int i = 0; i < areaImageGroups[oldArea].length; i++) {
                    unloadImage(areaImageGroups[oldArea][i] >> 8 & 0xff);
                }
            }
            System.gc();
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
        }
        if (loadStep < stageImageGroups[newGroup].length) {
            short entry = stageImageGroups[newGroup][loadStep];
            // Low byte 255 loads with loadImage, any other value through loadImageAt; (5 << 8) |
            // 255 loads image 5.
            if ((entry & 0xff) == 255) {
                loadImage(entry >> 8 & 0xff);
            } else {
                loadImageAt(entry >> 8 & 0xff, entry & 0xff);
            }
        } else if (previousScene != SCENE_TITLE) {
            if (loadStep < stageImageGroups[newGroup].length + areaImageGroups[newArea].length) {
                short entry = areaImageGroups[newArea][loadStep - stageImageGroups[newGroup].length];
                if ((entry & 0xff) == 255) {
                    loadImage(entry >> 8 & 0xff);
                } else {
                    loadImageAt(entry >> 8 & 0xff, entry & 0xff);
                }
            }
        } else {
            // Loads begun from the title skip the area images by jumping loadStep. With one stage
            // entry and four area entries (loadTotal 6), at step 1 loadStep becomes 4,
            // drawLoadingBar raises it to 5, the next call reads the map and the one after
            // finishes.
            loadStep = stageImageGroups[newGroup].length + areaImageGroups[newArea].length - 1;
        }
    }

    /**
     * Loads an image once; a failure is printed and the slot stays null.
     */
    static void loadImage(int index) {
        try {
            if (images[index] == null) {
                images[index] = Image.createImage(imagePaths[index]);
            }
        } catch (Exception e) {
            System.out.println("Error:" + e.getMessage());
        }
    }

    /**
     * Type 11 maps to 0, any other type to -1.
     */
    public static int levelIndexOf(int type) {
        if (type == 11) {
            return 0;
        }
        return -1;
    }

    /**
     * Draws the width by height region at srcX, srcY of image at x, y by clipping to the
     * destination and offsetting the whole image. The clip is then reset to the full screen, not
     * to its earlier value.
     */
    public static void drawImageRegion(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    /**
     * Loads an image unless already cached; size is not used. Id 11 goes into mapImage instead, so
     * images[11] stays null and only mapImage's own null test prevents a reload.
     */
    static void loadImageAt(int index, int size) {
        if (images[index] != null) {
            return;
        }
        if (index == 11) {
            for (int i = 0; i < 1; i++) {
                try {
                    if (mapImage == null) {
                        mapImage = Image.createImage(imagePaths[index]);
                    }
                } catch (Exception e) {
                    System.out.println("Error:" + e.getMessage());
                }
            }
            return;
        }
        try {
            images[index] = Image.createImage(imagePaths[index]);
        } catch (Exception e) {
        }
    }

    static void unloadImage(int index) {
        images[index] = null;
    }

    /**
     * Calls before the last step do one image step each; the last clears the actor list, reads the
     * map and derives the view size, camera limits, walk area and tile animation set.
     */
    void loadStage(int stage) {
        if (loadStep < loadTotal - 1) {
            loadImageStep(stage);
        } else {
            actors.removeAllElements();
            mapState = 0;
            loadMap("/mapData.map", stage);
            // Tiles needed to cover the screen, rounded up: 16-px tiles give 11 by 13; 24-px tiles
            // give 8 columns (176 / 24 = 7, remainder 8).
            viewCols = SCREEN_W / tileW;
            viewRows = SCREEN_H / tileH;
            if (SCREEN_W % tileW != 0) {
                viewCols++;
            }
            if (SCREEN_H % tileH != 0) {
                viewRows++;
            }
            // frameCounter is set to -1 so moveCamera's full redraw raises it to 0.
            frameCounter = -1L;
            drawCols = viewCols + 1;
            drawRows = viewRows + 1;
            minCameraX = CENTER_X;
            minCameraY = CENTER_Y;
            // The camera centre stays half a screen inside the map edges: 20 columns of 16 px give
            // maxCameraX 320 - 88 = 232.
            maxCameraX = mapCols * tileW - minCameraX;
            maxCameraY = mapRows * tileH - minCameraY;
            walkMinX = 40;
            walkMaxX = mapCols * tileW;
            walkMaxY = mapRows * tileH;
            // Per-stage margins trim the walk range: listed stages lose 48 px on the right or gain
            // 48 on the left, stages above 20 lose 96 right and gain 50 left, then 40 more comes
            // off the right. walkMinY leaves a 40-px walking strip at the bottom.
            if (stage != 3 && stage != 4 && stage != 7 && stage != 10 && stage != 13 && stage != 17 && stage != 18) {
                if (stage > 20) {
                    walkMaxX -= 96;
                }
            } else {
                walkMaxX -= 48;
            }
            if (stage != 4 && stage != 5 && stage != 7 && stage != 8 && stage != 9 && stage != 11 && stage != 16 && stage != 17) {
                if (stage > 20) {
                    walkMinX += 50;
                }
            } else {
                walkMinX += 48;
            }
            walkMinY = walkMaxY - 40;
            resetCamera = true;
            walkMaxX -= 40;
            // Stages 11 and above keep whichever set was chosen last.
            if (stage < 3) {
                tileAnimations = tileAnimsLow;
            } else if (stage < 6) {
                tileAnimations = tileAnimsMid;
            } else if (stage < 11) {
                tileAnimations = tileAnimsHigh;
            }
            // The player joins the new actor list except when loading for the title.
            if (previousScene != SCENE_TITLE) {
                actors.addElement(player);
            }
        }
    }

    /**
     * Adds an actor of the type at a random point in the walk rectangle, facing 1. Both walk
     * ranges must be non-empty, or the modulo divides by zero.
     */
    void spawnRandomActor(int type) {
        Actor actor = new Actor();
        int[] initialState = new int[8];
        initialState[0] = type;
        initialState[2] = walkMinX + Math.abs(Actor.random.nextInt() % (walkMaxX - walkMinX));
        initialState[3] = walkMinY + Math.abs(Actor.random.nextInt() % (walkMaxY - walkMinY));
        initialState[4] = 1;
        initialState[7] = actors.size();
        actors.addElement(actor);
        actor.loadState(initialState, 0);
    }

    /**
     * Aims the camera 30 px ahead of the player in its facing direction and at the player's y.
     */
    void followPlayerCamera() {
        if (player != null) {
            int oldTarget = targetCameraX;
            if (player.property[4] == 1) {
                targetCameraX = player.property[2] + 30;
                followTarget = targetCameraX;
            } else {
                targetCameraX = player.property[2] - 30;
                followTarget = targetCameraX;
            }
            if (Math.abs(oldTarget - followTarget) > 5 && cameraSpeed != 1 || Math.abs(oldTarget - followTarget) > 0 && cameraSpeed < Math.abs(oldTarget - followTarget)) {
                cameraSpeed = Math.abs(cameraX - targetCameraX) / 20 + 10 - 2;
            }
            targetCameraY = player.property[3];
        }
    }

    /** Moves the camera toward its target and redraws the exposed strips of the wrapping map buffer. */
    void moveCamera(int x, int y) {
        // Bit 0x10 freezes the camera and the buffer.
        if ((eventFlags & 0x10) != 0) {
            return;
        }
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        cameraX = x;
        cameraY = y;
        if (cameraX != targetCameraX) {
            // x eases in: each frame moves a quarter of the remaining distance plus one. From 40
            // px away it steps 11, then 8, then 6, and never passes the target.
            cameraSpeed = Math.abs(cameraX - targetCameraX) / 4 + 1;
        }
        cameraDeltaX = cameraX - targetCameraX;
        if (cameraX < targetCameraX) {
            cameraX += cameraSpeed;
            if (cameraX > targetCameraX) {
                cameraX = targetCameraX;
            }
        } else if (cameraX > targetCameraX) {
            cameraX -= cameraSpeed;
            if (cameraX < targetCameraX) {
                cameraX = targetCameraX;
            }
        } else {
            cameraSpeed = 0;
        }
        if (cameraX < minCameraX) {
            cameraX = minCameraX;
        } else if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        // y moves a steady 4 px per frame.
        if (cameraY < targetCameraY) {
            cameraY += 4;
            if (cameraY > targetCameraY) {
                cameraY = targetCameraY;
            }
        } else if (cameraY > targetCameraY) {
            cameraY -= 4;
            if (cameraY < targetCameraY) {
                cameraY = targetCameraY;
            }
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
        // A map no wider or taller than the screen is simply centred on that axis.
        if (mapPixelWidth <= SCREEN_W) {
            cameraX = mapPixelWidth >>> 1;
        }
        if (mapPixelHeight <= SCREEN_H) {
            cameraY = mapPixelHeight >>> 1;
        }
        // Full redraw: the buffer is refilled from 8 px above and left of the view, so buffer
        // column 8 and row 8 line up with the screen's top left.
        if (resetCamera) {
            frameCounter += 1L;
            int top = cameraY - CENTER_Y - 8;
            int left = cameraX - CENTER_X - 8;
            drawGroundArea(bufferGraphics, left, top, 0, 0, 192, 224);
            scrollColStart = 0;
            scrollX = scrollColStart + 8;
            bufferOriginX = left;
            scrollRowStart = 0;
            scrollY = scrollRowStart + 8;
            bufferOriginY = top;
            resetCamera = false;
        } else {
            // Up to 8 px either way is absorbed by the buffer's margins and nothing is drawn. A
            // left move of 9 to 57 px draws the newly exposed strip on the left; other moves,
            // large jumps included, draw the map strip just past the buffer's right end. Strips
            // are split at the row wrap point, and again where they cross column 0 or 192.
            if (cameraX != prevCameraX) {
                scrollX += cameraX - prevCameraX;
                if (scrollX - scrollColStart <= 16 && (scrollX + SCREEN_W - scrollColStart <= 0 || scrollColStart - scrollX <= 50)) {
                    if (scrollColStart - scrollX > 0 && scrollColStart - scrollX < 50) {
                        if (scrollX < 8) {
                            drawGroundArea(bufferGraphics, bufferOriginX - (scrollColStart - scrollX + 8), bufferOriginY + SCREEN_H + 16 - scrollRowStart, scrollX + SCREEN_W + 16 - 8, 0, 8 - scrollX, scrollRowStart);
                            drawGroundArea(bufferGraphics, bufferOriginX - (scrollColStart - scrollX + 8), bufferOriginY, scrollX + SCREEN_W + 16 - 8, scrollRowStart, 8 - scrollX, 224 - scrollRowStart);
                            drawGroundArea(bufferGraphics, bufferOriginX - (scrollColStart - scrollX + 8) + 8 - scrollX, bufferOriginY + SCREEN_H + 16 - scrollRowStart, 0, 0, scrollColStart, scrollRowStart);
                            drawGroundArea(bufferGraphics, bufferOriginX - (scrollColStart - scrollX + 8) + 8 - scrollX, bufferOriginY, 0, scrollRowStart, scrollColStart, 224 - scrollRowStart);
                        } else {
                            drawGroundArea(bufferGraphics, bufferOriginX - (scrollColStart - scrollX + 8), bufferOriginY + SCREEN_H + 16 - scrollRowStart, scrollX - 8, 0, scrollColStart - scrollX + 8, scrollRowStart);
                            drawGroundArea(bufferGraphics, bufferOriginX - (scrollColStart - scrollX + 8), bufferOriginY, scrollX - 8, scrollRowStart, scrollColStart - scrollX + 8, 224 - scrollRowStart);
                        }
                        // Moving the origin with the wrap column keeps buffer column
                        // scrollColStart holding map x bufferOriginX.
                        bufferOriginX += scrollX - 8 - scrollColStart;
                        scrollColStart = scrollX - 8;
                    }
                } else {
                    if (scrollX - scrollColStart < 0) {
                        scrollX = scrollX + SCREEN_W + 16;
                    }
                    if (scrollX - 8 > 192) {
                        drawGroundArea(bufferGraphics, bufferOriginX + SCREEN_W + 16, bufferOriginY + SCREEN_H + 16 - scrollRowStart, scrollColStart, 0, 192 - scrollColStart, scrollRowStart);
                        drawGroundArea(bufferGraphics, bufferOriginX + SCREEN_W + 16, bufferOriginY, scrollColStart, scrollRowStart, 192 - scrollColStart, 224 - scrollRowStart);
                        drawGroundArea(bufferGraphics, bufferOriginX + SCREEN_W + 16 + SCREEN_W + 16 - scrollColStart, bufferOriginY + SCREEN_H + 16 - scrollRowStart, 0, 0, scrollX - 8 - SCREEN_W - 16, scrollRowStart);
                        drawGroundArea(bufferGraphics, bufferOriginX + SCREEN_W + 16 + SCREEN_W + 16 - scrollColStart, bufferOriginY, 0, scrollRowStart, scrollX - 8 - SCREEN_W - 16, 224 - scrollRowStart);
                    } else {
                        drawGroundArea(bufferGraphics, bufferOriginX + SCREEN_W + 16, bufferOriginY + SCREEN_H + 16 - scrollRowStart, scrollColStart, 0, scrollX - 8 - scrollColStart, scrollRowStart);
                        drawGroundArea(bufferGraphics, bufferOriginX + SCREEN_W + 16, bufferOriginY, scrollColStart, scrollRowStart, scrollX - 8 - scrollColStart, 224 - scrollRowStart);
                    }
                    bufferOriginX += scrollX - 8 - scrollColStart;
                    scrollColStart = scrollX - 8;
                    screenGraphics.drawImage(mapBuffer, 0, 0, 0);
                }
                // Normalises both positions into 0..191.
                if (scrollX < 0) {
                    scrollX += 192;
                }
                if (scrollColStart < 0) {
                    scrollColStart += 192;
                }
                scrollX %= 192;
                scrollColStart %= 192;
            }
            // Vertical scroll, the same scheme with rows, wrap row and the 224-px height.
            if (cameraY != prevCameraY) {
                scrollY += cameraY - prevCameraY;
                if (scrollY - scrollRowStart <= 16 && (scrollY + SCREEN_H - scrollRowStart <= 0 || scrollRowStart - scrollY <= 50)) {
                    if (scrollRowStart - scrollY > 0 && scrollRowStart - scrollY < 50) {
                        if (scrollY < 8) {
                            drawGroundArea(bufferGraphics, bufferOriginX + SCREEN_W + 16 - scrollColStart, bufferOriginY - (scrollRowStart - scrollY + 8), 0, scrollY + SCREEN_H + 16 - 8, scrollColStart, 8 - scrollY);
                            drawGroundArea(bufferGraphics, bufferOriginX, bufferOriginY - (scrollRowStart - scrollY + 8), scrollColStart, scrollY + SCREEN_H + 16 - 8, 192 - scrollColStart, 8 - scrollY);
                            drawGroundArea(bufferGraphics, bufferOriginX, bufferOriginY - (scrollRowStart - scrollY + 8) + 8 - scrollY, 0, 0, scrollColStart, scrollRowStart);
                            drawGroundArea(bufferGraphics, bufferOriginX + SCREEN_W + 16 - scrollColStart, bufferOriginY - (scrollRowStart - scrollY + 8) + 8 - scrollY, scrollColStart, 0, 192 - scrollColStart, scrollRowStart);
                        } else {
                            drawGroundArea(bufferGraphics, bufferOriginX + SCREEN_W + 16 - scrollColStart, bufferOriginY - (scrollRowStart - scrollY + 8), 0, scrollY - 8, scrollColStart, scrollRowStart - scrollY + 8);
                            drawGroundArea(bufferGraphics, bufferOriginX, bufferOriginY - (scrollRowStart - scrollY + 8), scrollColStart, scrollY - 8, 192 - scrollColStart, scrollRowStart - scrollY + 8);
                        }
                        bufferOriginY += scrollY - 8 - scrollRowStart;
                        scrollRowStart = scrollY - 8;
                    }
                } else {
                    if (scrollY - scrollRowStart < 0) {
                        scrollY = scrollY + SCREEN_H + 16;
                    }
                    if (scrollY - 8 > 224) {
                        drawGroundArea(bufferGraphics, bufferOriginX + SCREEN_W + 16 - scrollColStart, bufferOriginY + SCREEN_H + 16, 0, scrollRowStart, scrollColStart, 224 - scrollRowStart);
                        drawGroundArea(bufferGraphics, bufferOriginX, bufferOriginY + SCREEN_H + 16, scrollColStart, scrollRowStart, 192 - scrollColStart, 224 - scrollRowStart);
                        drawGroundArea(bufferGraphics, bufferOriginX + SCREEN_W + 16 - scrollColStart, bufferOriginY + SCREEN_H + 16 + SCREEN_H + 16 - scrollRowStart, 0, 0, scrollColStart, scrollY - 8 - SCREEN_H - 16);
                        drawGroundArea(bufferGraphics, bufferOriginX, bufferOriginY + SCREEN_H + 16 + SCREEN_H + 16 - scrollRowStart, scrollColStart, 0, 192 - scrollColStart, scrollY - 8 - SCREEN_H - 16);
                    } else {
                        drawGroundArea(bufferGraphics, bufferOriginX + SCREEN_W + 16 - scrollColStart, bufferOriginY + SCREEN_H + 16, 0, scrollRowStart, scrollColStart, scrollY - 8 - scrollRowStart);
                        drawGroundArea(bufferGraphics, bufferOriginX, bufferOriginY + SCREEN_H + 16, scrollColStart, scrollRowStart, 192 - scrollColStart, scrollY - 8 - scrollRowStart);
                    }
                    bufferOriginY += scrollY - 8 - scrollRowStart;
                    scrollRowStart = scrollY - 8;
                }
                if (scrollY < 0) {
                    scrollY += 224;
                }
                if (scrollRowStart < 0) {
                    scrollRowStart += 224;
                }
                scrollY %= 224;
                scrollRowStart %= 224;
            }
        }
    }

    /**
     * Overrides the tile counts drawMap covers, which loadStage otherwise sets.
     */
    public void setDrawRange(int cols, int rows) {
        drawCols = cols;
        drawRows = rows;
    }

    /**
     * Reads a stage's map: a table of four-byte big-endian offsets, one per stage, each counted
     * from just after its entry; then one byte each for columns, rows, tile width and height; then
     * the ground rows and the object rows, one byte per tile. Returns true whether or not it read
     * anything.
     */
    public boolean loadMap(String path, int stage) {
        InputStream in = path.getClass().getResourceAsStream(path);
        if (in != null) {
            try {
                in.skip(stage << 2);
                in.skip(in.read() << 24 | in.read() << 16
                        | in.read() << 8 | in.read());
                // The byte casts make header values above 127 negative.
                mapCols = (byte) in.read();
                mapRows = (byte) in.read();
                tileW = (byte) in.read();
                tileH = (byte) in.read();
                mapPixelWidth = mapCols * tileW;
                mapPixelHeight = mapRows * tileH;
            } catch (Exception e) {
            }
            groundTiles = new byte[mapRows][mapCols];
            objectTiles = new byte[mapRows][mapCols];
            for (int row = 0; row < groundTiles.length; row++) {
                try {
                    in.read(groundTiles[row], 0, mapCols);
                } catch (Exception e) {
                }
            }
            for (int row = 0; row < objectTiles.length; row++) {
                try {
                    in.read(objectTiles[row], 0, mapCols);
                } catch (Exception e) {
                }
            }
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Draws the world: the ground buffer, animated object tiles, actors in draw order, floating
     * damage numbers and the HUD with the target's bar. The world is shifted 8 px down, matching
     * the buffer offset, the tile y and the actors' centerY - 8.
     */
    public void drawMap(Graphics graphics, int centerX, int centerY) {
        frameCounter += 1L;
        int top = centerY - CENTER_Y;
        int left = centerX - CENTER_X;
        int firstRow = top / tileH;
        int rowOffset = top % tileH;
        int firstCol = left / tileW;
        int colOffset = left % tileW;
        int lastCol = firstCol + drawCols;
        int lastRow = firstRow + drawRows;
        int startX;
        if (firstCol < 0) {
            startX = -left;
            firstCol = 0;
        } else {
            startX = -colOffset;
        }
        int startY;
        if (firstRow < 0) {
            startY = -top;
            firstRow = 0;
        } else {
            startY = -rowOffset;
        }
        if (lastCol > mapCols) {
            lastCol = mapCols;
        }
        if (lastRow > mapRows) {
            lastRow = mapRows;
        }
        // The buffer is a ring, so up to four copies are drawn: shifted by 192 when the wrap
        // column falls inside the view, by 224 for the wrap row, and by both.
        graphics.drawImage(mapBuffer, -scrollX, -scrollY + 8, 0);
        if (scrollX > 15 && scrollY > 15) {
            graphics.drawImage(mapBuffer, -scrollX, 224 - scrollY + 8, 0);
            graphics.drawImage(mapBuffer, 192 - scrollX, -scrollY + 8, 0);
            graphics.drawImage(mapBuffer, 192 - scrollX, 224 - scrollY + 8, 0);
        } else if (scrollX > 15) {
            graphics.drawImage(mapBuffer, 192 - scrollX, -scrollY + 8, 0);
        } else if (scrollY > 15) {
            graphics.drawImage(mapBuffer, -scrollX, 224 - scrollY + 8, 0);
        }
        drawCount = 0;
        int tileCol = firstCol - tileMargin;
        int tileX;
        if (tileCol < 0) {
            tileX = startX - (tileMargin + tileCol) * tileW + (tileW >>> 1);
            tileCol = 0;
        } else {
            tileX = startX - tileMargin * tileW + (tileW >>> 1);
        }
        int tileRow = firstRow - tileMargin;
        int tileY;
        if (tileRow < 0) {
            tileY = startY - (tileMargin + tileRow) * tileH + (tileH >>> 1);
            tileRow = 0;
        } else {
            tileY = startY - tileMargin * tileH + (tileH >>> 1);
        }
        int endCol = tileCol + drawCols + tileMargin + 1;
        int endRow = tileRow + drawRows + tileMargin + 1;
        if (endCol > mapCols) {
            endCol = mapCols;
        }
        if (endRow > mapRows) {
            endRow = mapRows;
        }
        int rowLimit = endRow;
        int y = tileY + 8;
        for (int row = tileRow; row < rowLimit; row++) {
            int x = tileX;
            for (int col = tileCol; col < endCol; col++) {
                if (objectTiles[row][col] > -1) {
                    // frameCounter / 3 picks the frame, so each animation frame lasts three
                    // frames, and the modulo loops it.
                    drawAnim(graphics, images, x, y, objectTiles[row][col], (int) frameCounter / 3 % tileAnimations[objectTiles[row][col]].length, tileAnimations);
                }
                x += tileW;
            }
            y += tileH;
        }
        for (int i = 0; i < drawOrder.size(); i++) {
            int sortKey = ((Integer) drawOrder.elementAt(i)).intValue();
            Actor actor = (Actor) actors.elementAt(sortKey >>> 16);
            if (actor.property[0] > -1) {
                actor.draw(graphics, centerX, centerY - 8);
            }
        }
        // damage numbers are stored as groups of four: amount, x, y, age
        for (int i = 0; i < Actor.comboPopups.size(); i += 4) {
            int age = ((Integer) Actor.comboPopups.elementAt(i + 3)).intValue();
            if (age < 10) {
                int amount = ((Integer) Actor.comboPopups.elementAt(i)).intValue();
                int worldY = ((Integer) Actor.comboPopups.elementAt(i + 2)).intValue();
                int screenX = ((Integer) Actor.comboPopups.elementAt(i + 1)).intValue() - cameraX + CENTER_X;
                int screenY = ((Integer) Actor.comboPopups.elementAt(i + 2)).intValue() - cameraY + CENTER_Y - (age << 1);
                GameScreen2.drawNumber(amount, screenX, screenY + 8, 5);
                GameScreen2.drawSprite(screenX, screenY + 8, 5, 10);
                Actor.comboPopups.setElementAt(new Integer(worldY - 1), i + 2);
                Actor.comboPopups.setElementAt(new Integer(age + 1), i + 3);
            } else {
                Actor.comboPopups.removeElementAt(i);
                Actor.comboPopups.removeElementAt(i);
                Actor.comboPopups.removeElementAt(i);
                Actor.comboPopups.removeElementAt(i);
            }
        }
        if (player != null) {
            graphics.setColor(0);
            int barX = 20;
            int barY = 8;
            // Bar widths are four fifths of the values: stats[5] 100 gives an 80-px frame.
            int maxWidth = (player.stats[5] << 2) / 5;
            int hpWidth = (player.stats[4] << 2) / 5;
            graphics.fillRect(0, 0, SCREEN_W, 21);
            GameScreen2.drawSprite(2, 3, 8, 0);
            GameScreen2.drawSprite(barX + 5, barY - 8, 1, 10);
            GameScreen2.drawNumber(player.stats[11], barX + 24, barY - 8, 1);
            GameScreen2.drawSprite(barX, barY, 2, 0);
            GameScreen2.drawSprite(barX + maxWidth + 1, barY, 2, 1);
            graphics.setColor(0);
            graphics.drawLine(barX, barY, maxWidth + barX, barY);
            graphics.setColor(3092271);
            graphics.drawLine(barX, barY + 1, maxWidth + barX, barY + 1);
            graphics.drawLine(barX, barY + 5, maxWidth + barX, barY + 5);
            graphics.setColor(16757537);
            graphics.drawLine(barX, barY + 2, hpWidth + barX, barY + 2);
            graphics.drawLine(barX, barY + 4, hpWidth + barX, barY + 4);
            graphics.setColor(16771432);
            graphics.drawLine(barX, barY + 3, hpWidth + barX, barY + 3);
            graphics.setColor(2937);
            graphics.drawLine(barX, barY + 6, maxWidth + barX, barY + 6);
            graphics.drawLine(barX, barY + 9, maxWidth + barX, barY + 9);
            graphics.drawLine(barX - 1, barY + 6, barX - 1, barY + 9);
            graphics.drawLine(maxWidth + barX + 1, barY + 6, maxWidth + barX + 1, barY + 9);
            // The gauge in attributes[6] fills the lower bar up to 50. Above that, the range
            // 50..stats[10] fills a second, overlaid bar.
            if (player.stats[6] > 50) {
                graphics.setColor(18603);
                graphics.fillRect(barX, barY + 7, maxWidth, 2);
                // Example: stats[6] 75, stats[10] 100 and an 80-px bar fill 25 * 80 / 50 = 40 px.
                int overWidth = (player.stats[6] - 50) * maxWidth / (player.stats[10] - 50);
                graphics.setColor(16740464);
                graphics.drawLine(barX, barY + 7, overWidth + barX, barY + 7);
                graphics.setColor(13369344);
                graphics.drawLine(barX, barY + 8, overWidth + barX, barY + 8);
            } else {
                graphics.setColor(18603);
                graphics.fillRect(barX, barY + 7, player.stats[6] * maxWidth / 50, 2);
            }
            GameScreen2.drawNumber(player.stats[1], 140, barY - 4, 0);
            GameScreen2.drawSprite(147, barY - 4, 0, 10);
            GameScreen2.drawNumber(player.stats[2], 175, barY - 4, 0);
            // Eight pips, the first stats[0] of them drawn filled.
            for (int i = 0; i < 8; i++) {
                if (player.stats[0] > i) {
                    GameScreen2.drawSprite(121 + (i << 3), barY + 4, 0, 11);
                } else {
                    GameScreen2.drawSprite(121 + (i << 3), barY + 4, 0, 12);
                }
            }
            if (player.target != null) {
                // Target bar: the frame is a quarter of stats[3] and the fill a quarter of
                // stats[2], right-aligned at 156; enemy type 3 on stage 2, 9 and 12 get it at the
                // bottom left instead.
                int frameWidth = player.target.stats[3] >> 2;
                int fillWidth = player.target.stats[2] >> 2;
                int frameX = 156 - frameWidth;
                int frameY = 28;
                int iconX = 156;
                int enemyType = player.target.stats[6];
                int fillX = iconX - fillWidth;
                screenGraphics.setColor(0);
                if (enemyType == 3 && stageNumber == 2 || enemyType == 9 || enemyType == 12) {
                    frameX = 40;
                    frameY = 188;
                    iconX = 30;
                    fillX = frameX;
                }
                screenGraphics.drawRect(frameX - 1, frameY, frameWidth + 2, 5);
                screenGraphics.setColor(16640610);
                screenGraphics.fillRect(frameX, frameY + 1, frameWidth, 4);
                screenGraphics.setColor(13700098);
                screenGraphics.fillRect(fillX, frameY + 2, fillWidth, 2);
                // A negative index marks a removed target (updateActors sets -12). It counts up
                // each frame with the icon shown one frame in four, and the target is released at
                // -1, 11 frames later.
                if (player.target.property[7] < 0) {
                    player.target.property[7]++;
                    if (player.target.property[7] % 4 < -2) {
                        GameScreen2.drawSprite(iconX, frameY, 13, player.target.stats[7]);
                    }
                    if (player.target.property[7] > -2) {
                        player.target = null;
                    }
                    return;
                }
                GameScreen2.drawSprite(iconX, frameY, 13, player.target.stats[7]);
            }
        }
    }

    /**
     * Renders the ground tiles covering a map rectangle into graphics at destX, destY, clipped to
     * that rectangle. Empty tiles in the top row (from stage 21 on, only in the first 22 columns)
     * get a sky colour chosen by stage and fadeDirection; other empty tiles are black. Zero width
     * or height draws nothing.
     */
    public static void drawGroundArea(Graphics graphics, int mapX, int mapY, int destX, int destY, int width, int height) {
        if (width != 0 && height != 0) {
            graphics.setClip(destX, destY, width, height);
            graphics.fillRect(destX, destY, width, height);
            int firstRow = mapY / tileH;
            int rowOffset = mapY % tileH;
            int firstCol = mapX / tileW;
            int colOffset = mapX % tileW;
            int endCol = (mapX + width) / tileW;
            int endRow = (mapY + height) / tileH;
            endCol++;
            endRow++;
            int startX;
            // A negative map coordinate starts at tile 0, shifted right or down by the distance
            // before the map edge.
            if (firstCol < 0) {
                startX = destX - mapX;
                firstCol = 0;
            } else {
                startX = destX - colOffset;
            }
            int startY;
            if (firstRow < 0) {
                startY = destY - mapY;
                firstRow = 0;
            } else {
                startY = destY - rowOffset;
            }
            if (endCol > mapCols) {
                endCol = mapCols;
            }
            if (endRow > mapRows) {
                endRow = mapRows;
            }
            int y = startY;
            for (int row = firstRow; row < endRow; row++) {
                int x = startX;
                for (int col = firstCol; col < endCol; col++) {
                    if (groundTiles[row][col] > -1) {
                        short sheet = spriteTable[groundTiles[row][col]][0];
                        drawImageClipped(graphics, images[sheet], spriteTable[groundTiles[row][col]][1], spriteTable[groundTiles[row][col]][2], spriteTable[groundTiles[row][col]][3],
                                spriteTable[groundTiles[row][col]][4], x, y, 0,
                                spriteTable[groundTiles[row][col]].length == 6 ? spriteTable[groundTiles[row][col]][5] : 0);
                    } else if (row == 0 && (stageNumber < 21 || col < 22)) {
                        if (fadeDirection == 1) {
                            if (stageNumber > 18) {
                                graphics.setColor(6763292);
                            } else {
                                graphics.setColor(0);
                            }
                        } else if (stageNumber < 7) {
                            graphics.setColor(7916031);
                        } else {
                            graphics.setColor(428287);
                        }
                        graphics.fillRect(x, y, tileW, tileH);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(x, y, tileW, tileH);
                    }
                    x += tileW;
                }
                y += tileH;
            }
            // The clip is reset to the screen size afterwards, not restored.
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        }
    }

    /**
     * Draws one frame of an animation: each triple of sprite index and x, y offset is drawn
     * centred on (x + dx, y + dy), with the sprite's transform when its spriteTable row has one.
     */
    static void drawAnim(Graphics graphics, Image[] sheets, int x, int y, int anim, int frame, short[][][] anims) {
        int length = anims[anim][frame].length;
        for (int i = 0; i < length; i += 3) {
            short sprite = anims[anim][frame][i];
            drawImageClipped(graphics, sheets[spriteTable[sprite][0]], spriteTable[sprite][1], spriteTable[sprite][2], spriteTable[sprite][3], spriteTable[sprite][4],
                    x + anims[anim][frame][i + 1] - spriteTable[anims[anim][frame][i]][3] / 2,
                    y + anims[anim][frame][i + 2] - spriteTable[anims[anim][frame][i]][4] / 2, 0, spriteTable[sprite].length == 6 ? spriteTable[sprite][5] : 0);
        }
    }

    /**
     * Like drawAnim for four-level animation data, drawing from the given image except sprites on
     * sheet 15, which use images[15]; the transform is always 0.
     */
    static void drawFrame(Graphics graphics, Image image, int x, int y, int anim, int part, int frame, short[][][][] anims) {
        int length = anims[anim][part][frame].length;
        int transform = 0;
        for (int i = 0; i < length; i += 3) {
            short offsetX = anims[anim][part][frame][i + 1];
            short offsetY = anims[anim][part][frame][i + 2];
            short sprite = anims[anim][part][frame][i];
            Image sheet = image;
            if (spriteTable[sprite][0] == 15) {
                sheet = images[15];
            }
            drawImageClipped(graphics, sheet, spriteTable[sprite][1], spriteTable[sprite][2], spriteTable[sprite][3], spriteTable[sprite][4], x + offsetX - (spriteTable[sprite][3] >> 1),
                    y + offsetY - (spriteTable[sprite][4] >> 1), 0, transform);
        }
    }

    /**
     * Like drawFrame, but each sprite uses its own sheet and transform. flipType 4 mirrors the
     * frame: offsets are negated and transforms 0 and 4 swap. A missing sheet ends the frame
     * there.
     */
    static void drawFrameFlip(Graphics graphics, Image[] sheets, int x, int y, int anim, int part, int frame, short[][][][] anims, int flipType) {
        int length = anims[anim][part][frame].length;
        for (int i = 0; i < length; i += 3) {
            int offsetX = anims[anim][part][frame][i + 1];
            short offsetY = anims[anim][part][frame][i + 2];
            short sprite = anims[anim][part][frame][i];
            short transform;
            if (spriteTable[sprite].length < 6) {
                transform = 0;
            } else {
                transform = spriteTable[sprite][5];
            }
            if (flipType == 4) {
                offsetX = -offsetX;
                if (transform == 0) {
                    transform = 4;
                } else if (transform == 4) {
                    transform = 0;
                }
            }
            if (sheets[spriteTable[sprite][0]] == null) {
                return;
            }
            drawImageClipped(graphics, sheets[spriteTable[sprite][0]], spriteTable[sprite][1], spriteTable[sprite][2], spriteTable[sprite][3], spriteTable[sprite][4], x + offsetX - (spriteTable[sprite][3] >> 1),
                    y + offsetY - (spriteTable[sprite][4] >> 1), 0, transform);
        }
    }

    /** Draws a region of an image clipped to the current clip; transform 2 and 3 rotate, 4 and 5 mirror. */
    public static void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor, int transform) {
        // The current clip is saved so it can be restored after drawing through a narrower one.
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        // Nothing is drawn unless the destination meets the clip; the clip is then narrowed to the
        // intersection so only the region shows.
        if (x <= clipX + clipWidth - 1 && y <= clipY + clipHeight - 1 && x + width >= clipX && y + height >= clipY) {
            drawX = Math.max(clipX, x);
            drawY = Math.max(clipY, y);
            drawW = Math.min(clipX + clipWidth - drawX, x + width - drawX);
            drawH = Math.min(clipY + clipHeight - drawY, y + height - drawY);
            graphics.setClip(drawX, drawY, drawW, drawH);
            if (transform == 0) {
                // Untransformed regions are drawn by offsetting the whole image.
                graphics.drawImage(image, x - srcX, y - srcY, anchor);
            } else if (transform == 2) {
                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT180, x, y, anchor);
            } else if (transform == 3) {
                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT270, x, y, anchor);
            } else if (transform == 4) {
                // A horizontal flip mirrors the whole image, so the region's left edge moves to
                // imageWidth - srcX - width: a 100-px image with srcX 10 and width 20 is drawn at
                // x - 70.
                DirectUtils.getDirectGraphics(graphics)
                        .drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, anchor, DirectGraphics.FLIP_HORIZONTAL);
            } else if (transform == 5) {
                // Vertical flip: the same arithmetic with heights.
                DirectUtils.getDirectGraphics(graphics)
                        .drawImage(image, x - srcX, y - (image.getHeight() - srcY - height), anchor, DirectGraphics.FLIP_VERTICAL);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Loads each entry of a menuImageGroups row through loadImageAt.
     */
    static final void loadImageGroup(int group) {
        for (int i = 0; i < menuImageGroups[group].length; i++) {
            loadImageAt(menuImageGroups[group][i] >> 8 & 0xff, menuImageGroups[group][i] & 0xff);
        }
    }

    /**
     * Frees each image of a menuImageGroups row.
     */
    static final void unloadImageGroup(int group) {
        for (int i = 0; i < menuImageGroups[group].length; i++) {
            unloadImage(menuImageGroups[group][i] >> 8 & 0xff);
        }
    }

    /**
     * Opens the slot's store without creating it; if it does not exist the exception is swallowed
     * and recordStore keeps its previous value.
     */
    private static void openRecordStore(int slot) {
        try {
            recordStore = RecordStore.openRecordStore(saveNames[slot], false);
        } catch (Exception e) {
        }
    }

    /**
     * Closes and clears the store; a failed close is printed and leaves recordStore set.
     */
    private static void closeRecordStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            System.out.println("close_catch");
        }
    }

    /**
     * Reads the save: 13 ints into statValues, then modeUnlocked, levelMode and the stage to
     * resume in nextStage. Returns 1 on success and 0 when the store or record is missing, holds
     * only the one-byte placeholder or fails to read; the store is closed after any read attempt.
     */
    public static byte loadSave(int slot) {
        openRecordStore(slot);
        if (recordStore == null) {
            return 0;
        }
        try {
            if (slot == 0) {
                byte[] record = recordStore.getRecord(1);
                if (record == null) {
                    return 0;
                }
                if (record.length <= 1) {
                    return 0;
                }
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                // The layout lines up only when saveGame wrote exactly 13 ints, that is when
                // player.stats holds 13 values.
                for (int i = 0; i < statValues.length; i++) {
                    statValues[i] = in.readInt();
                }
                modeUnlocked = in.readBoolean();
                levelMode = in.readInt();
                nextStage = in.readByte();
                bytes.close();
                in.close();
            }
            return 1;
        } catch (Exception e) {
            System.out.println("read_catch");
            e.printStackTrace();
            return 0;
        } finally {
            closeRecordStore();
        }
    }

    /**
     * Writes the save for a slot, creating the store with a one-byte placeholder as record 1 when
     * it does not exist. The resume stage is written only if it is 0, 3, 6 or 8, the stages with
     * an intro; any other is written as 0.
     */
    private void saveGame(int slot) {
        openRecordStore(slot);
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore(saveNames[slot], true);
                byte[] placeholder = new byte[1];
                placeholder[0] = 0;
                recordStore.addRecord(placeholder, 0, placeholder.length);
            }
            if (slot == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (int i = 0; i < player.stats.length; i++) {
                    out.writeInt(player.stats[i]);
                }
                out.writeBoolean(modeUnlocked);
                out.writeInt(levelMode);
                if (nextStage != 0 && nextStage != 3 && nextStage != 6 && nextStage != 8) {
                    out.writeByte(0);
                } else {
                    out.writeByte(nextStage);
                }
                out.close();
                // Record 1 is overwritten; a new store gets it from the placeholder added above.
                recordStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
        } catch (Exception e) {
            System.out.println("write_catch");
            e.printStackTrace();
        } finally {
            closeRecordStore();
        }
    }
}
