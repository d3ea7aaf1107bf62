/*
 * Draws the game's menu and overlay screens, serves key input to them, builds random tasks, and
 * saves and restores game state. Everything draws through the static graphics field. drawScreen
 * points it at GameScreen.screenGraphics each frame and dispatches on screenState, which
 * setScreenState changes after resetting that screen's sub-state. The menus read the current key
 * through getKeyPressed and zero GameScreen.keyCodes[keyIndex] once a key is handled, so later
 * checks in the same frame see 0. Text is shown by calling setTextBlock, then wrapText, then
 * drawTextBlock. loadRecords fills recordData from the record store, saveRecord writes one slot in
 * a fixed byte layout, and loadRecord reads the same layout back into GameScreen, Actor and Item
 * state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Most members are static, so the menus, drawing helpers and record loading work on shared fields.
 * The constructor only loads the UI images, and the task and save methods are the instance
 * members.
 */
public class GameScreen2 {
    /**
     * Index of the first about-text line shown by drawOptionsMenu. Scrolling keeps it between 0
     * and TEXT_TABLE[3].length - 8, and leaving the about view resets it to 0.
     */
    static int aboutScroll = 0;
    /**
     * -1 means the save-slot flag has not been read yet. drawTitleMenu fills it lazily from
     * GameScreen.loadSave(0), and a value of 1 adds a fifth main-menu entry.
     */
    static byte menuVariant = -1;
    /**
     * drawScreen sets this to true at the start of every frame, and getKeyPressed reports no key
     * while it is false. drawTitleMenu clears it when it hands control to mode select, so the rest
     * of that frame ignores the key.
     */
    static boolean inputEnabled;
    static int lastItemId;
    static byte cursorRow;
    static int boxFlags;
    static byte[] boxContents;
    /**
     * Step counter for animateGauge. It starts at 1 and is reset to 0 when a cycle ends, so later
     * cycles begin from zero width.
     */
    static byte animFrame = 1;
    /**
     * Start offsets into textBody for each wrapped line, stored as Integer objects. wrapText fills
     * it and drawTextBlock reads it.
     */
    static Vector textLines = new Vector();
    static String textBody;
    /**
     * Vertical scroll of the text block in pixels, not in lines. drawTextBlock divides it by
     * lineSpacing to find the first line.
     */
    static int textScrollPos;
    static int textWidth;
    static int textHeight;
    static int lineSpacing;
    /**
     * Lines drawn per frame: the visible height divided by lineSpacing, plus one for a line that
     * is partly scrolled into view.
     */
    static byte linesPerPage;
    static byte spareByte;
    /**
     * wrapText does no width check until more than this many characters have passed since the last
     * break, which saves stringWidth calls on short runs.
     */
    static byte maxCharsPerLine = 8;
    /**
     * loadRecord sets this to true once it has finished, even when reading stopped early on an
     * IOException.
     */
    static boolean recordsLoaded = false;
    static final int screenWidth = 176;
    static final int screenHeight = 208;
    /**
     * 176 >> 1 = 88 and 208 >> 1 = 104. Menus, message boxes and sprite groups are centred on this
     * point.
     */
    static final int centerX = screenWidth >> 1;
    static final int centerY = screenHeight >> 1;
    /**
     * Selects the branch in drawScreen and getItemValue. Change it only through setScreenState,
     * which also resets the sub-state that the new screen reads.
     */
    static int screenState;
    static int pendingState;
    /**
     * Target of every draw call here. drawScreen reassigns it each frame, so helpers called
     * outside drawScreen draw on whatever was set last.
     */
    static Graphics graphics;
    final static byte MENU_PAUSE = 0;
    final static byte MENU_SKILLS = 1;
    final static byte MENU_ITEMS = 2;
    final static byte MENU_STATUS = 3;
    final static byte MENU_OPTIONS = 4;
    final static byte MENU_SAVE = 5;
    final static byte MENU_LOAD = 6;
    final static byte MENU_EXIT = 7;
    final static byte MENU_HELP = 8;
    final static byte MENU_MAP = 10;
    final static byte MENU_SHOP = 9;
    final static byte SUB_IDLE = 0;
    final static byte SUB_MENU = 1;
    final static byte SUB_OPTIONS = 2;
    final static byte SUB_PAUSE = 3;
    final static byte SUB_ACTION = 4;
    /**
     * Highlighted title-menu entry. It wraps within 0..3, or within 0..4 when menuVariant is 1.
     */
    static byte mainCursor;
    /**
     * Title-screen sub-screen: -1 shows the main list, 1 help, 2 options, 0 and 3 draw nothing.
     * Set from mainCursor when an entry is confirmed.
     */
    static byte subState;
    /**
     * Current help page, 0..4. It selects both the body text TEXT_TABLE[1][helpPage + 1] and the
     * title TEXT_TABLE[1][6 + helpPage].
     */
    static byte helpPage;
    /**
     * Options-list cursor, wrapped within 0..1. Entry 0 is the sound toggle and entry 1 opens the
     * about text.
     */
    static byte optionCursor;
    /**
     * Pause-menu cursor, wrapped within 0..3.
     */
    static byte pauseCursor;
    final static byte TRACK_INTRO = 1;
    final static byte TRACK_NONE = 0;
    final static byte TRACK_FIELD = 1;
    final static byte TRACK_BATTLE = 2;
    final static byte TRACK_BOSS = 3;
    /**
     * Pause-screen sub-state with the same meaning as subState: -1 is the list, 1 help, 2 options.
     */
    static byte mainState;
    /**
     * Options view selector. 1 shows the scrolling about text; any other value shows the two-entry
     * list. Opening options sets it to -1.
     */
    static byte pendingMenu;
    /**
     * enterStage reads the item id for the new Item from this array at currentIndex.
     */
    static short[] upgradeValues;
    static byte unusedA;
    static byte currentIndex;
    static byte auxByte;
    static boolean isPaused;
    /**
     * enterStage treats column 0 of each row as an item id to remove from inventory 0.
     */
    static short[][] tileGrid;
    static final byte FLAG_OFF = 0;
    static final byte FLAG_ON = 1;
    static byte shopCursor;
    static byte subCursor;
    static byte selectedSlot;
    static final byte PANEL_HIDDEN = 0;
    static final byte PANEL_SHOWN = 1;
    static byte selectedRow;
    static byte subRow;
    /**
     * Eight task rows of four bytes: task type (0..3), target id, required count, and the hudSize
     * at creation time.
     */
    static byte[][] taskTable;
    static final byte TASK_KILL = 0;
    static final byte TASK_FIND = 1;
    static final byte TASK_DELIVER = 2;
    static byte taskIndex;
    static byte taskFlag;
    static byte selectedTask;
    static byte dialogState;
    static byte menuRow;
    static short hitboxesPlaceholder;
    final static short STAGE_POINTS[][] = new short[][]{
            {31, 32},
            {70, 41},
            {111, 26},
            {153, 52},
            {33, 85},
            {75, 102},
            {111, 73},
            {148, 100}
    };
    final static byte SCENE_TITLE = 0;
    final static byte SCENE_GAME = 1;
    final static byte SCENE_MAP = 2;
    final static byte SCENE_END = 3;
    static int listX = 88;
    static int listY = 104;
    static byte fadeLevel;
    static byte fadeStep;
    static Item mainMenuObj;
    static byte volume;
    static int scoreTotal;
    static byte lives;
    static byte energy;
    final static byte PHASE_START = 0;
    final static byte PHASE_RUN = 1;
    final static byte PHASE_END = 2;
    static byte tasksReady;
    static byte nextLevel2;
    final static byte ALIGN_LEFT = 0;
    final static byte ALIGN_CENTER = 1;
    final static byte ALIGN_RIGHT = 3;
    static int menuTimer;
    final static byte MODE_EASY = 0;
    final static byte MODE_NORMAL = 1;
    final static byte MODE_HARD = 2;
    static int frameCounter;
    static boolean waitFlag;
    static boolean holdFlag;
    static Image[] uiImages;
    static boolean helpShown;
    static int nextLevel;
    static short playerX;
    static short playerY;
    static short cameraX;
    static short cameraY;
    static boolean isBossStage;
    static Image bgImage;
    static short enemyCount;
    static byte weaponType;
    static byte armorType;
    final static byte STEP_IDLE = 0;
    final static byte STEP_OPEN = 1;
    final static byte STEP_SELECT = 2;
    final static byte STEP_CONFIRM = 3;
    final static byte STEP_APPLY = 4;
    final static byte STEP_DONE = 5;
    static int coinCount;
    static boolean musicOn;
    static boolean vibrateOn;
    static int ticks;
    /**
     * Images loaded in order by the constructor into uiImages at the same indexes. The entry
     * second from the end is also published as GameScreen.images[44].
     */
    final static String[] IMAGE_PATHS = new String[]{
            "/item2.png",
            "/item.png",
            "/play.png",
            "/ui01.png",
            "/ui02.png",
            "/ui03.png",
            "/ui04.png",
            "/ui05.png",
            "/MA-x10.png",
            "/Mission.png"
    };
    /**
     * Sprite definitions indexed [group][index]. Each row is a run of triples (part id, x offset,
     * y offset) into GameScreen.spriteTable, so a row of 6 or 60 values draws 2 or 20 parts.
     */
    static short[][][] SPRITE_DEFS = new short[][][]{
            {
                    {244, -3, 3},
                    {245, -3, 3},
                    {246, -3, 3},
                    {247, -3, 3},
                    {248, -3, 3},
                    {249, -3, 3},
                    {250, -3, 3},
                    {251, -3, 3},
                    {252, -3, 3},
                    {253, -3, 3},
                    {254, -3, 3},
                    {255, -4, 3},
                    {256, -4, 3}
            },
            {
                    {257, -4, 3},
                    {258, -3, 3},
                    {259, -4, 3},
                    {260, -4, 3},
                    {261, -4, 3},
                    {262, -4, 3},
                    {263, -4, 3},
                    {264, -4, 3},
                    {265, -4, 3},
                    {266, -4, 3},
                    {267, -4, 3}
            },
            {
                    {268, -2, 3},
                    {269, 1, 3}
            },
            {
                    {270, 2, -1},
                    {271, 62, 6}
            },
            {
                    {272, 0, -1},
                    {273, 0, -1},
                    {274, 0, -1},
                    {275, 0, -1},
                    {276, 0, -1},
                    {277, 0, -1}
            },
            {
                    {278, -3, 3},
                    {279, -3, 3},
                    {280, -3, 3},
                    {281, -3, 3},
                    {282, -3, 3},
                    {283, -3, 3},
                    {284, -3, 3},
                    {285, -3, 3},
                    {286, -3, 3},
                    {287, -3, 3},
                    {288, 7, 3},
                    {288, 7, 3, 287, -3, 3}
            },
            {
                    {289, 0, 0},
                    {290, 0, 0}
            },
            {
                    {291, 0, 0},
                    {292, 0, 0},
                    {293, 0, 0},
                    {294, 0, 0},
                    {295, 0, 0},
                    {296, 0, 0}
            },
            {{297, 8, 8}},
            {
                    {298, 62, 28},
                    {299, 0, -7},
                    {300, -54, 7},
                    {301, 0, 0},
                    {302, 0, 0},
                    {303, 0, -7},
                    {290, 16, 11}
            },
            {
                    {304, 36, 9},
                    {305, 36, 9}
            },
            {
                    {306, 37, 9},
                    {307, 37, 9},
                    {308, 37, 9},
                    {309, 37, 9},
                    {310, 37, 9},
                    {311, 37, 9},
                    {312, 37, 9},
                    {313, 37, 9}
            },
            {
                    {314, 37, 9},
                    {315, 37, 9},
                    {316, 37, 9},
                    {317, 37, 9},
                    {318, 37, 9},
                    {319, 37, 9},
                    {320, 37, 9},
                    {321, 37, 9}
            },
            {
                    {322, 8, 8},
                    {323, 8, 8},
                    {324, 8, 8},
                    {325, 8, 8},
                    {326, 8, 8},
                    {327, 8, 8},
                    {328, 8, 8},
                    {329, 8, 8},
                    {330, 8, 8},
                    {331, 8, 8},
                    {332, 8, 8},
                    {333, 8, 8},
                    {334, 8, 8},
                    {335, 8, 8}
            },
            {
                    {289, -45, -27, 336, 74, -37, 337, -76, 5, 289, 65, -27, 289, 65, -5, 338, -51, 10, 339, -76, -37, 289, -23, -27, 289, -1, -27, 340, 74, 5, 289, 21, -27, 289, 43, -27, 289, -65, -27, 289, -65, -5, 289, 43, -5, 289, 21, -5, 289, -1, -5, 289, -23, -5, 289, -45, -5},
                    {341, -76, -37, 342, 74, -37, 343, -76, 5, 344, 74, 5, 345, 51, 10, 289, -45, -5, 289, -23, -5, 289, -1, -5, 289, 21, -5, 289, 43, -5, 289, -65, -5, 289, 43, -27, 289, 21, -27, 289, -1, -27, 289, -23, -27, 289, 65, -5, 289, 65, -27, 289, -65, -27, 289, -45, -27}
            },
            {
                    {346, 0, -1},
                    {347, 0, 0},
                    {348, 0, 0}
            }
    };
    /**
     * Each row is one shape made of line segments, four ints per segment (x1, y1, x2, y2), drawn
     * by drawLineShape relative to an offset. drawCardSlot uses shapes 2 and 3.
     */
    final static int[][] LINE_DEFS = new int[][]{
            {
                    19, 6, 156, 6,
                    19, 8, 156, 8,
                    19, 24, 156, 24,
                    19, 26, 156, 26,
                    27, 98, 82, 98,
                    27, 102, 82, 102,
                    109, 98, 164, 98,
                    109, 102, 164, 102
            },
            {
                    19, 7, 156, 7,
                    19, 25, 156, 25
            },
            {
                    43, 18, 155, 18,
                    38, 23, 38, 137,
                    43, 142, 155, 142,
                    160, 23, 160, 137
            },
            {
                    43, 19, 155, 19,
                    39, 23, 39, 137,
                    43, 141, 155, 141,
                    159, 23, 159, 137
            },
            {
                    0, 3, 0, 47,
                    2, 3, 2, 47,
                    40, 3, 40, 47,
                    42, 3, 42, 47,
                    3, 0, 39, 0,
                    3, 2, 39, 2,
                    3, 48, 39, 48,
                    3, 50, 39, 50
            },
            {
                    1, 3, 1, 47,
                    41, 3, 41, 47,
                    3, 1, 39, 1,
                    3, 49, 39, 49
            },
            {
                    156, 19, 156, 176,
                    158, 19, 158, 176
            },
            {
                    157, 19, 157, 176
            }
    };
    final static short hitboxes[][] = new short[][]{
            {
                    153, 13,
                    137, 34,
                    138, 49,
                    138, 64,
                    138, 79,
                    171, 197
            },
            {
                    171, 197
            }
    };
    /**
     * Rows are looked up by fixed index. Row 1 holds the help page bodies at 1..5 and their titles
     * at 6..10, row 2 the option labels, and row 3 the about lines. In help bodies a '|' forces a
     * line break in wrapText.
     */
    final static String[][] TEXT_TABLE = new String[][]{
            {"Sounds On?", "Yes", "No"},
            {"Game Help", "Soft Key:|  menu|Menu Operation:|Navigation Key: move| Options|Left Soft Key: confirm|  Right Soft Key: Back", "Navigation Key:| move | Key 5 or Key 3:|  attack|Key 9:|jump", "Skill1|consume a little energy|Skill2|consume a little energy|Skill3|consume a lot of energy", "Key 9 then Key 3/9:|super defence|  consume a little energy ||", "ACT Game| Game Rule from| Game Controls||", "Normal Controls", "Game Controls", "Skills", "Special Controls", "Description & Rule"},
            {"Sound On", "Game About", "Sound Off"},
            {"Brightfield is a", "professional company", "which deals in mobile", "games and other mobile", "products, you can find", "the best and cheapest", "games here which can", "make your game", "experience much more", "wonderful, each game", "is selected carefully", "by our professional", "staffs in order to", "make you satisfied.", "If you have any", "questions or suggestions,", "please login our", "website", "www.brightfield.example", "to find the answers", "or email us at", "support@brightfield.example", "we will be always", "there and waiting", "for you!"},
            {"Game Over"},
            {"Loading..."},
            {"Fight King-Levels Mode|The game was produced by |||Game Design:|Studio North|Graphics:|Studio North|Program:|J. Doe|LRiverbend Technology Co., Ltd. PIXEL-FORGE|2007.5 produced|||Key 5: Back||New characters are landing"},
            {"Fight on the Sixth pier.", "Chase on street.", "Challenge in a factory.", "Final fight on Beirumo."}
    };
    final static String[] helpTexts = new String[]{
            "\u6e38\u620f\u4e2d\u6309\u65b9\u5411\u952e\u62162\uff0c4\uff0c6\uff0c8\u79fb\u52a8\uff0c5\u952e\u662f\u5bf9\u8bdd\u548c\u9009\u62e9\u786e\u5b9a\u3002|\u53e6\u5916\u5de6\u8f6f\u952e\u548c\u786e\u5b9a\u952e\u4e5f\u90fd\u53ef\u4ee5\u9009\u62e9\u548c\u786e\u5b9a\u9009\u9879\uff0c\u53f3\u8f6f\u952e\u53d6\u6d88\u5426\u5b9a\u9009\u62e9\u3002|\u5728\u5e73\u65f6\u6309\u53f3\u8f6f\u4ef6\u53ef\u4ee5\u8c03\u51fa\u83dc\u5355\uff0c\u5bdf\u770b\u4eba\u7269\u72b6\u6001\u3002|\u9047\u5230\u5230\u602a\u7269\u540e\u63095\u952e\u653b\u51fb\uff0c\u4e00\u76f4\u6309\u4f4f\u53ef\u4ee5\u6301\u7eed\u653b\u51fb\uff0c1\u30013\u4e3a\u9b54\u6cd5\u7684\u5feb\u6377\u952e\u30027\u30019\u4e3a\u9053\u5177\u7684\u5feb\u6377\u952e\u3002\u6d88\u706d\u602a\u7269\u4f1a\u83b7\u5f97\u76f8\u5e94\u7684\u7ecf\u9a8c\u548c\u9b54\u6676\u77f3\uff0c\u9b54\u6676\u77f3\u76f8\u5f53\u4e8e\u6e38\u620f\u4e2d\u7684\u8d27\u5e01\uff0c\u4f7f\u7528\u9b54\u6cd5\u4e5f\u4f1a\u6d88\u8017\u9b54\u6676\u77f3\u54e6",
            "\u6e38\u620f\u4e2d\u7684\u5730\u56fe\u8d70\u5230\u5c3d\u5934\u53ef\u4ee5\u8fdb\u5165\u4e0b\u4e2a\u573a\u666f\uff0c\u5c3d\u5934\u88ab\u5c01\u95ed\u7684\u5730\u56fe\u53ef\u4ee5\u901a\u8fc7\u4e0a\u4e0b\u952e\u8fdb\u51fa\u5176\u5b83\u5730\u56fe\u3002",
            "\u6e38\u620f\u4e2d\u7684\u9b54\u6cd5\u548c\u6280\u80fd\u53ea\u6709\u88c5\u5907\u5230\u6b66\u5668\u4e0a\u624d\u80fd\u53d1\u6325\u4f5c\u7528\uff0c\u70b9\u51fb\u4efb\u610f\u7684\u7269\u54c1\u53ef\u4ee5\u62fe\u53d6\u8be5\u7269\u54c1\uff0c\u7136\u540e\u6309\u65b9\u5411\u952e\u62d6\u52a8\u5230\u76f8\u5e94\u4f4d\u7f6e\u5373\u53ef\uff0c\u4f8b\u5982\u62fe\u53d6\u9b54\u6cd5\u62d6\u52a8\u5230\u6b66\u5668\u4e0a\u4e3a\u88c5\u5907\u9b54\u6cd5\u3002\u7136\u540e\u518d\u628a\u6b66\u5668\u62d6\u52a8\u5230\u6b66\u5668\u680f\u5373\u53ef\u88c5\u5907\u6b66\u5668\u4f7f\u7528\u9b54\u6cd5\u3002\u62fe\u53d6\u6b66\u5668\u540e\u539f\u5730\u518d\u6309\u4e00\u4e0b\u786e\u5b9a\u952e\u53ef\u4ee5\u5f39\u51fa\u83dc\u5355\uff0c\u53ef\u4ee5\u9009\u62e9\u4f7f\u7528\u7b49\u3002",
            "\u5546\u5e97\u4e2d\u53ef\u4ee5\u8d2d\u4e70\u5230\u5927\u591a\u6570\u7684\u7269\u54c1\u88c5\u5907\uff0c\u9700\u8981\u6d88\u8017\u9b54\u6676\u77f3\u3002\u7ec3\u91d1\u53ef\u4ee5\u5f97\u5230\u4efb\u4f55\u7684\u9053\u5177\uff0c\u4f46\u662f\u4ef7\u683c\u8f83\u8d35\uff0c\u9700\u8981\u8003\u8651\u6e05\u695a\u3002\u5f88\u591a\u6280\u80fd\u9700\u8981\u9053\u5177\u624d\u80fd\u5408\u6210\u51fa\u6765\uff0c\u6536\u96c6\u76f8\u5e94\u7684\u9053\u5177\u5e26\u5728\u8eab\u4e0a\u53bb\u5408\u6210\u5373\u53ef\u3002",
            "\u9b54\u6cd5\u8bbe\u5b9a\u597d\u4ee5\u540e\u6309\u76f8\u5e94\u7684\u5feb\u6377\u952e\u5373\u53ef\u4f7f\u7528\uff0c\u4f7f\u7528\u540e\u4f1a\u51fa\u73b0\u76ee\u6807\u9009\u62e9\u6846\uff0c\u79fb\u52a8\u5230\u6307\u5b9a\u4f4d\u7f6e\u540e\u6309\u786e\u5b9a\u952e\u5373\u53ef\u91ca\u653e\u9b54\u6cd5\u3002\u540c\u65f6\u5931\u53bb\u76f8\u5e94\u7684\u9b54\u6676\u77f3\u3002",
            "\u6e38\u620f\u4e2d\u53ef\u4ee5\u548c\u6751\u6c11\u4eec\u5bf9\u8bdd\u6216\u53bb\u5de5\u4f1a\u63a5\u53d7\u4efb\u52a1\uff0c\u63a5\u53d7\u5230\u7684\u4efb\u52a1\u53ef\u4ee5\u5728\u72b6\u6001\u680f\u4e2d\u67e5\u8be2\uff0c\u5b8c\u6210\u4efb\u52a1\u540e\u9700\u8981\u53bb\u5de5\u4f1a\u6c47\u62a5\uff0c\u9886\u53d6\u76f8\u5e94\u7684\u62a5\u916c\u3002"
    };
    /**
     * Small plain system font. wrapText and drawMessageBox measure text with it, so a different
     * font changes line breaks and box sizes.
     */
    final static Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * One byte array per save slot. Slot i is RMS record i + 1, because record ids in a new store
     * start at 1. Slot 3 is a raw 8-byte record that saveRecord stores unchanged.
     */
    static byte[][] recordData;
    static int recordSlot;
    static int lastKey;
    static byte[] saveBuffer;
    static boolean isLoaded;
    /**
     * Screen-sized offscreen image that drawScreen copies as the background in state 9.
     */
    static Image backBuffer = Image.createImage(
            screenWidth, screenHeight
    );
    static Graphics backGraphics = backBuffer.getGraphics();
    /**
     * Used both to open the existing store and to create it in loadRecords, so saves and loads
     * always address the same store.
     */
    final static String RECORD_STORE_NAME = "FantasySky";

    public GameScreen2() {
        // The array is sized to IMAGE_PATHS so each path keeps its index. An image that fails to
        // load stays null, and the loop goes on with the next one.
        uiImages = new Image[
                IMAGE_PATHS.length
                ];
        for (int index = 0; index < IMAGE_PATHS.length; index++) {
            try {
                uiImages[index] = Image.createImage(IMAGE_PATHS[index]);
                // With ten paths this matches index 8. Only a successful load is copied, because
                // the copy comes after createImage inside the try.
                if (index == IMAGE_PATHS.length - 2) {
                    GameScreen.images[44] = uiImages[index];
                }
            } catch (Exception ex) {
                System.out.println(
                        "eee:" + ex.getMessage()
                );
            }
        }
    }

    /**
     * Maps a list row to a player stat for the current screen. For example, screenState 0 with
     * subState 0 and index 2 returns stats[6], and screenState 1 or 2 returns stats[3] for index
     * 0. Every other combination returns 0.
     */
    static int getItemValue(
            int index) {
        switch (screenState) {
            case 0:
                switch (subState) {
                    case 0:
                        switch (index) {
                            case 0:
                                return GameScreen.player
                                        .stats[0];
                            case 1:
                                return GameScreen.player
                                        .stats[4];
                            case 2:
                                return GameScreen.player
                                        .stats[6];
                            case 3:
                                return GameScreen.player
                                        .stats[7];
                            case 4:
                                return GameScreen.player
                                        .stats[8];
                            case 5:
                                return GameScreen.player
                                        .stats[3];
                            default:
                                return 0;
                        }
                    case 1:
                        switch (index) {
                            case 0:
                                return GameScreen.player
                                        .stats[3];
                            default:
                                return 0;
                        }
                    default:
                        return 0;
                }
            case 1:
            case 2:
                switch (index) {
                    case 0:
                        return GameScreen.player
                                .stats[3];
                    default:
                        return 0;
                }
            default:
                break;
        }
        return 0;
    }

    /**
     * States 10 and 0 return from inside their branch. The other branches return 0, except state
     * 7, which returns 1 while bit 0 of GameScreen.keyMap is clear.
     */
    public static int drawScreen() {
        // Rebinding graphics and re-enabling input here means every screen starts its frame
        // drawing on the real screen with keys readable.
        graphics = GameScreen.screenGraphics;
        inputEnabled = true;
        switch (screenState) {
            case 10:
                drawTitleMenu();
                return 0;
            case 9:
                graphics.drawImage(backBuffer,
                        0, 0, 0);
                graphics.setColor(0);
                // Text rows are centred on x = 88, starting at baseline 40 and stepping 20 pixels,
                // drawn in black over the copied back buffer.
                for (int i = 0; i < TEXT_TABLE[25].length; i++) {
                    graphics.drawString(TEXT_TABLE[25][i],
                            centerX, 40 + (i * 20), Graphics.BASELINE | Graphics.HCENTER);
                }
                drawSprite(centerX, centerY, 0, 2);
                break;
            case 0:
                drawPauseMenu();
                return 0;
            case 7:
                // Covers the whole screen with 32x28 tiles: 176/32 rounds up to 6 columns and
                // 208/28 rounds up to 8 rows, so the last column and row overhang the edge.
                fillTiles(0, 0, screenWidth, screenHeight, 32, 32, 28);
                if ((GameScreen.keyMap & 1) == 0) {
                    return 1;
                }
                break;
        }
        return 0;
    }

    /**
     * Help pager with five pages. Left and right keys wrap helpPage within 0..4 and re-wrap the
     * page text before it is drawn next frame.
     */
    static void drawHelpPages() {
        // Fills the background and draws a separator at y = 183. The footer below it shows the
        // page title on the left and the page counter on the right.
        graphics.setColor(0x060045);
        // 绘制背景
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x8380A2);
        graphics.drawLine(0, 183, screenWidth, 183);
        graphics.setColor(0xFFFFFF);
        // Draws the wrapped help text at (10, 20), clipped to the size set by setTextBlock. The
        // text must have been wrapped before this frame.
        drawTextBlock(
                10, 20
        );
        graphics.setColor(0xFF30);
        graphics.drawString(
                TEXT_TABLE[1][6 + helpPage],
                10, 188, 0
        );
        // Builds a 1-based counter, so helpPage 2 shows "3 / 5".
        String label = "" + (helpPage + 1) + " / " + 5;

        graphics.drawString(label, 166, 188, Graphics.TOP | Graphics.RIGHT);
        // Page index 2 adds a grid of group-4 sprites: columns at x 90, 105 and 120 (and 135 on
        // the third row), rows at y 27, 67 and 107.
        if (helpPage == 2) {
            int baseY = 27;
            int gapX = 15;
            int gapY = 40;
            int startX = 90;
            drawSprite(startX, baseY, 4, 2);
            drawSprite(startX + gapX, baseY, 4, 2);
            drawSprite(startX + (gapX << 1), baseY, 4, 4);
            drawSprite(startX, baseY + gapY, 4, 0);
            drawSprite(startX + gapX, baseY + gapY, 4, 1);
            drawSprite(startX + (gapX << 1), baseY + gapY, 4, 4);
            drawSprite(startX, baseY + (gapY << 1), 4, 1);
            drawSprite(startX + gapX, baseY + (gapY << 1), 4, 0);
            drawSprite(startX + (gapX << 1), baseY + (gapY << 1), 4, 2);
            drawSprite(startX + gapX * 3, baseY + (gapY << 1), 4, 4);
        }
        // Key code 2 moves to the next page and code 1 to the previous one, both wrapping. The
        // text block is reset and wrapped again because the body text changes with the page.
        if (getKeyPressed() == 2) {
            helpPage++;
            if (helpPage > 4) {
                helpPage = 0;
            }
            setTextBlock(TEXT_TABLE[1][helpPage + 1],
                    156, 158, 20);
            wrapText();
            // Clearing the key stops the caller's own check, made after this method returns, from
            // acting on the same press.
            GameScreen.keyCodes[GameScreen.keyIndex] = 0;

        } else if (getKeyPressed() == 1) {
            helpPage--;
            if (helpPage < 0) {
                helpPage = 4;
            }
            setTextBlock(TEXT_TABLE[1][helpPage + 1],
                    156, 158, 20);
            wrapText();
            GameScreen.keyCodes[GameScreen.keyIndex] = 0;
        }
    }

    /**
     * Draws either the scrolling about text or the two-entry options list, depending on
     * pendingMenu. Key code 6 in the about view returns to the list, and the key is cleared so the
     * caller's back check does not also leave options.
     */
    static void drawOptionsMenu() {
        graphics.setColor(0x060045);
        // 绘制背景
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x8380A2);
        graphics.drawLine(0, 183, screenWidth, 183);
        if (pendingMenu == 1) {
            graphics.setColor(0xFFFFFF);
            // At most 8 lines are drawn, starting from aboutScroll. The scroll limit below keeps i
            // + aboutScroll inside the table.
            for (int i = 0; i < TEXT_TABLE[3].length
                    && i < 8;
                 i++) {
                graphics.drawString(TEXT_TABLE[3][i + aboutScroll],
                        centerX, 20 + (i * 20),
                        Graphics.BASELINE | Graphics.HCENTER);
            }

            // Code 6 leaves the about view; codes 3 and 4 scroll up and down one line.
            if (getKeyPressed() == 6) {
                aboutScroll = 0;
                pendingMenu = -1;
                // The key is zeroed here so drawTitleMenu and drawPauseMenu, which test code 6
                // next, do not also close the options screen.
                GameScreen.keyCodes[GameScreen.keyIndex] = 0;

            }

            if (getKeyPressed() == 3) {
                if (aboutScroll > 0) {
                    aboutScroll--;
                }
                GameScreen.keyCodes[GameScreen.keyIndex] = 0;

            }
            if (getKeyPressed() == 4) {
                if (aboutScroll + 8 < TEXT_TABLE[3].length) {
                    aboutScroll++;
                }
            GameScreen.keyCodes[GameScreen.keyIndex] = 0;

            }
        } else {
            for (int i = 0; i < 2; i++) {
                if (optionCursor == i) {
                    graphics.setColor(0xFFFFFF);
                } else {
                    graphics.setColor(0x8380A2);
                }
                int textIndex = i;
                // Row 0 shows TEXT_TABLE[2][2] instead of TEXT_TABLE[2][0] while music is muted,
                // so the label follows the current state.
                if (i == 0 && GameScreen.musicMuted) {
                    textIndex = 2;
                }

                graphics.drawString(TEXT_TABLE[2][textIndex],
                        centerX, 50 + (i * 20),
                        Graphics.BOTTOM | Graphics.HCENTER);
            }

            // Code 5 toggles sound when the cursor is on row 0. It then copies the cursor into
            // pendingMenu, so confirming row 1 opens the about view and row 0 stays on the list.
            if (getKeyPressed() == 5) {
                if (optionCursor == 0) {
                    GameScreen.musicMuted = !GameScreen.musicMuted;
                    // stopMusic clears trackIndex, so unmuting restarts the track remembered in
                    // lastTrack.
                    if (GameScreen.musicMuted) {
                        GameScreen.trackIndex = GameScreen.lastTrack;
                        GameScreen.stopMusic();
                    } else {

                        // startMusic is given lastTrack, so the music resumes with the track that
                        // was playing before muting.
                        GameScreen.startMusic(GameScreen.lastTrack);
                    }
                }

                pendingMenu = optionCursor;
                GameScreen.keyCodes[GameScreen.keyIndex] = 0;

            } else if (getKeyPressed() == 3) {
                optionCursor--;
                GameScreen.keyCodes[GameScreen.keyIndex] = 0;

            } else if (getKeyPressed() == 4) {
                optionCursor++;
                GameScreen.keyCodes[GameScreen.keyIndex] = 0;

            }

            // The cursor wraps, so moving up from row 0 lands on row 1 and moving down from row 1
            // lands on row 0.
            if (optionCursor < 0) {
                optionCursor = 1;
            }

            if (optionCursor > 1) {
                optionCursor = 0;
            }
        }
    }

    /**
     * -1 sends drawTitleMenu to its default branch, the main title list.
     */
    static void resetSubMenu() {
        subState = -1;
    }

    /**
     * Dispatches on subState: 1 shows help and 2 options, each closed with code 6; -1 draws and
     * drives the title list; 0 and 3 draw nothing here.
     */
    static void drawTitleMenu() {
        switch (subState) {
            case 0:
            case 3:
                break;
            case 1:
                drawHelpPages();
                if (getKeyPressed() == 6) {
                    subState = -1;
                    GameScreen.keyCodes[GameScreen.keyIndex] = 0;
                }
                break;
            case 2:
                drawOptionsMenu();
                if (getKeyPressed() == 6) {
                    subState = -1;
                GameScreen.keyCodes[GameScreen.keyIndex] = 0;
                }
                break;
            default: {
                int baseY = 113;
                int baseX = 52;
                int count = 4;
                // The save-slot flag is read once and cached, because -1 is only replaced here, in
                // drawPauseMenu and at field initialisation.
                if (menuVariant == -1) {
                    menuVariant = GameScreen.loadSave(0);
                }
                // The fifth entry shifts the list up 5 pixels, so the rows sit at y 108, 127, 146,
                // 165 and 184 instead of starting at 113.
                if (menuVariant == 1) {
                    count = 5;
                    baseY -= 5;
                }
                for (int i = 0; i < count; i++) {
                    // Each row is a background sprite from group 10 (frame 0 highlighted, frame 1
                    // normal) plus a label from group 11 or 12, using the row number as the frame.
                    if (i == mainCursor) {
                        drawSprite(baseX, baseY + (i * 19), 10, 0);
                        drawSprite(baseX, baseY + (i * 19), 11, i);
                    } else {
                        drawSprite(baseX, baseY + (i * 19), 10, 1);
                        drawSprite(baseX, baseY + (i * 19), 12, i);
                    }
                }
                if (getKeyPressed() != 0) {
                    if (getKeyPressed() == 5) {
                        // Entry 0 starts a new game by clearing images and switching the
                        // controller to mode select. It also disables input so nothing else in
                        // this frame reacts to the key.
                        if (mainCursor == 0) {
                            GameScreen.clearImages();

                            GameScreen2.inputEnabled = false;
                            FantasySky.controller.setScene(GameScreen.SCENE_MODE_SELECT);
                        }

                        // The confirmed entry becomes the sub-screen. Entry 1 prepares help text,
                        // entry 2 resets the options view, entry 3 sets GameScreen.scene to -1,
                        // and entry 4 loads slot 0 and starts the game with the reset and loaded
                        // flags set.
                        subState = mainCursor;
                        if (subState == MENU_SKILLS) {
                            setTextBlock(TEXT_TABLE[1][helpPage + 1],
                                    156, 158, 20);
                            wrapText();
                        } else if (subState == 3) {
                            GameScreen.scene = -1;
                        } else if (subState == MENU_ITEMS) {
                            pendingMenu = -1;
                        } else if (subState == 4) {
                            GameScreen.loadSave(0);
                            GameScreen.clearImages();
                            FantasySky.controller.setScene(GameScreen.SCENE_START_GAME);
                            GameScreen.resetRequest = true;
                            GameScreen.loadedFlag = true;

                            GameScreen2.inputEnabled = true;
                        }
                    }
                    if (getKeyPressed() == 3) {
                        mainCursor--;

                    }
                    if (getKeyPressed() == 4) {
                        mainCursor++;
                    }

                    // The wrap range follows menuVariant, giving 0..3 for the four-entry list and
                    // 0..4 for the five-entry list.
                    if (menuVariant == 0) {
                        if (mainCursor < 0) {
                            mainCursor = 3;
                        }
                        if (mainCursor > 3) {
                            mainCursor = 0;
                        }
                    } else if (menuVariant == 1) {
                        if (mainCursor < 0) {
                            mainCursor = 4;
                        }
                        if (mainCursor > 4) {
                            mainCursor = 0;
                        }
                    }
                    // Any handled key is cleared so it acts only once.
                    GameScreen.keyCodes[GameScreen.keyIndex] = 0;

                }
                break;
            }
        }
    }

    /**
     * -1 sends drawPauseMenu to its default branch, the four-entry pause list.
     */
    static void resetMenu() {
        mainState = -1;
    }

    /**
     * Pause screen with the same shape as drawTitleMenu. Entries 0 and 3 leave the pause screen,
     * entries 1 and 2 open help and options, and code 6 resumes the game from the list.
     */
    static void drawPauseMenu() {
        switch (mainState) {
            case 0:
            case 3:
                break;
            case 1:
                drawHelpPages();
                if (getKeyPressed() == 6) {
                    mainState = -1;
                    GameScreen.keyCodes[GameScreen.keyIndex] = 0;
                }
                break;
            case 2:
                drawOptionsMenu();
                if (getKeyPressed() == 6) {
                    mainState = -1;
                    GameScreen.keyCodes[GameScreen.keyIndex] = 0;
                }
                break;
            default: {
                // Four rows at y 66, 85, 104 and 123. Row 0 uses label frame 4, so the pause menu
                // shows its own first label while sharing the title labels for rows 1 to 3.
                int baseY = 66;
                int baseX = 52;
                for (int i = 0; i < 4; i++) {
                    if (i == pauseCursor) {
                        drawSprite(baseX, baseY + (i * 19), 10, 0);
                        drawSprite(baseX, baseY + (i * 19), 11, i == 0 ? 4 : i);
                    } else {
                        drawSprite(baseX, baseY + (i * 19), 10, 1);
                        drawSprite(baseX, baseY + (i * 19), 12, i == 0 ? 4 : i);
                    }
                }
                if (getKeyPressed() != 0) {
                    // Code 6, or confirming entry 0, unloads the menu image and returns the
                    // controller to the scene that was active before the pause.
                    if (getKeyPressed() == 6) {
                        GameScreen.unloadGameMenuImage();
                        FantasySky.controller.setScene(GameScreen.previousScene);
                    } else if (getKeyPressed() == 5) {
                        if (pauseCursor == 0) {
                            GameScreen.unloadGameMenuImage();
                            FantasySky.controller.setScene(GameScreen.previousScene);
                        } else if (pauseCursor == 3) {
                            // Entry 3 unloads every image slot, drops the player, re-reads the
                            // save flag for the title menu's entry count, resets levelMode, and
                            // switches to the title scene.
                            GameScreen.unloadGameMenuImage();
                            for (int i = 0; i < GameScreen.images.length;
                                 i++) {
                                GameScreen.unloadImage(i);
                            }
                            GameScreen.player = null;
                            menuVariant = GameScreen.loadSave(0);
                            GameScreen.levelMode = 0;

                            FantasySky.controller.setScene(GameScreen.SCENE_TITLE);
                        } else {
                            mainState = pauseCursor;
                            if (mainState == 1) {
                                setTextBlock(TEXT_TABLE[1][helpPage + 1],
                                        156, 158, 20);
                                wrapText();
                            } else if (mainState == 2) {
                                pendingMenu = -1;
                            }
                        }
                    } else if (getKeyPressed() == 3) {
                        pauseCursor--;
                    } else if (getKeyPressed() == 4) {
                        pauseCursor++;
                    }
                    if (pauseCursor < 0) {
                        pauseCursor = 3;
                    }
                    if (pauseCursor > 3) {
                        pauseCursor = 0;
                    }
                    GameScreen.keyCodes[GameScreen.keyIndex] = 0;
                }
                break;
            }
        }
    }

    static void onIdle() {

    }

    /**
     * Returns true when the active task's progress has reached its required count (progress >
     * count - 1, so count 5 is met at progress 5). With no active task (-1) it returns false.
     */
    boolean isTaskComplete() {
        if (GameScreen.currentTask != -1) {
            switch (taskTable[GameScreen.currentTask][0]) {
                case 0:
                case 1:
                    if (GameScreen.taskProgress > taskTable[GameScreen.currentTask][2] - 1) {
                        return true;
                    }
                    break;
                case 2:
                case 3:
                    // For types 2 and 3, progress is recounted from the number of items with the
                    // target id in inventory 0, so dropping items lowers it again. The count is
                    // cast to byte.
                    GameScreen.taskProgress = (byte) Item.countItemById(0, taskTable[GameScreen.currentTask][1]);
                    if (GameScreen.taskProgress > taskTable[GameScreen.currentTask][2] - 1) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Returns the key code in the current key slot, or 0 while input is disabled. Menus compare it
     * against codes 1 to 6 and zero the slot once a key is handled.
     */
    public static int getKeyPressed() {
        if (inputEnabled) {
            return GameScreen.keyCodes[GameScreen.keyIndex];
        }

        return 0;
    }

    /**
     * Only choice 0 acts. It removes one item per tileGrid row from inventory 0, then adds one new
     * item built from upgradeValues[currentIndex]. Any other choice returns without changes.
     */
    public void enterStage() {
        if (FantasySky.controller.choiceIndex
                == 0) {
            for (int i = 0; i < tileGrid.length;
                 i++) {
                Item.takeItemById(0, tileGrid[i][0]);
            }

            Item.addItem(new Item(upgradeValues[currentIndex]), 0);
            return;
        }
    }

    /**
     * The id must be stored on GameScreen before the controller starts the dialog, which reads it
     * from there.
     */
    void startDialog(int dialogId) {
        GameScreen.dialogId = dialogId;

        FantasySky.controller.startDialog();
    }

    /**
     * For types 0 and 1, column 1 packs a template reference: the high nibble picks the template
     * group and the low nibble the entry. For example, code 35 gives templates[2][3]. Field 6 of
     * that template indexes monsterInfo, and the name drops its first two characters.
     */
    String getTaskTargetName() {
        String name = null;
        switch (taskTable[taskIndex][0]) {
            case 0:
            case 1:
                byte code = taskTable[taskIndex][1];
                name = Actor.monsterInfo[Actor.templates[code >> 4][code & 15][6]][0].substring(2);
                break;
            case 2:
            case 3:
                name = Item.getItemName(taskTable[taskIndex][1]);
                break;
        }
        return name;
    }

    /**
     * Prefix, then the task-type word chosen by column 0, then the target name from
     * getTaskTargetName.
     */
    String getTaskLabel() {
        return TEXT_TABLE[15][4] + TEXT_TABLE[15][taskTable[taskIndex][0]] + getTaskTargetName();
    }

    /**
     * Mode 0 draws the panel and one line with the target and required count (after '*'), at y 158
     * and again at y 174. Other modes draw the target line, two further text rows and a sprite,
     * without a panel.
     */
    void drawTaskInfo(int mode) {
        if (mode == 0) {
            // 16777215 is non-zero, so drawPanel uses its grey frame and sprite frame 1.
            drawPanel(0, 0, 16777215);
        }

        graphics.setColor(0);
        String name = null;
        switch (taskTable[taskIndex][0]) {
            case 0:
            case 1:
                byte code = taskTable[taskIndex][1];
                name = Actor.monsterInfo[Actor.templates[code >> 4][code & 15][6]][0].substring(2);
                break;
            case 2:
            case 3:
                name = Item.getItemName(taskTable[taskIndex][1]);
                break;
        }

        if (mode == 0) {
            String line = TEXT_TABLE[9][taskTable[taskIndex][0]] + '\uff1a' + name + '*' + taskTable[taskIndex][2];
            graphics.drawString(line, 22, 158, 0);
            graphics.drawString(line, 22, 174, 0);
        } else {
            String line = TEXT_TABLE[9][taskTable[taskIndex][0]] + '\uff1a' + name;
            graphics.drawString(line, 22, 92, 0);
            graphics.drawString(TEXT_TABLE[12][1], 22, 106, 0);
            graphics.drawString(TEXT_TABLE[9][4] + '\uff1a', 22, 121, 0);
            drawSprite(63, 126, 1, 38);
        }
    }

    /**
     * Builds 8 random tasks. Nothing happens while a task is active (currentTask > -1), so tasks
     * are not replaced mid-task.
     */
    void generateTasks() {
        if (GameScreen.currentTask > -1) {
            return;
        }

        // A new zero-filled table replaces the old one, so any column a branch does not set stays
        // 0.
        taskTable = new byte[8][4];
        for (int i = 0; i < taskTable.length; i++) {
            // Masking with 3 gives 0..3 even for negative ints; for example, -7 & 3 is 1.
            taskTable[i][0] = (byte) (Actor.random.nextInt() & 3);
            // The rule table is indexed by hudSize and task type, and gives the lower bound,
            // upper bound and target count.
            byte low = GameScreen.taskRules[GameScreen.hudSize][taskTable[i][0]][0];
            byte high = GameScreen.taskRules[GameScreen.hudSize][taskTable[i][0]][1];
            taskTable[i][2] = GameScreen.taskRules[GameScreen.hudSize][taskTable[i][0]][2];
            // The hudSize at creation is kept in column 3, so the task records the setting that
            // chose its ranges.
            taskTable[i][3] = GameScreen.hudSize;
            switch (taskTable[i][0]) {
                case 0:
                case 1:
                    // Monster targets come from dropTable row low. Math.abs of the remainder gives
                    // an index in 0..length-1.
                    taskTable[i][1] = GameScreen.dropTable[low][Math.abs(Actor.random.nextInt() % GameScreen.dropTable[low].length)];
                    break;
                case 2:
                case 3:
                    int j;
                    // Scans items in order and takes the first one whose column 2 lies in
                    // low..high and that also passes a 10% roll. When no item passes, the target
                    // stays 0 from the allocation.
                    for (j = 0; j < Item.itemStats.length; j++) {
                        if (Item.itemStats[j][2]
                                > low - 1 && Item.itemStats[j][2]
                                < high + 1 && Math.abs(Actor.random.nextInt()) % 100 < 10) {
                            break;
                        }
                    }

                    if (j != Item.itemStats.length) {
                        taskTable[i][1] = (byte) j;
                    }
                    break;
            }
        }
    }

    /**
     * Fills a 116x118 card at (41 + x, 21 + y), bright or dull by variant. It adds a yellow border
     * and a one-pixel-larger dark border, then line shapes 2 and 3, whose segments at x 38 and 160
     * and y 18 and 142 sit just outside the card.
     */
    public void drawCardSlot(int x, int y, int variant) {
        int left = 41 + x;
        int top = 21 + y;
        int width = 116;
        int height = 118;
        if (variant == 0) {
            graphics.setColor(239, 181, 0);
        } else {
            graphics.setColor(179, 150, 60);
        }
        graphics.fillRect(left, top, width, height);
        graphics.setColor(255, 220, 0);
        graphics.drawRect(left, top, width, height);
        graphics.setColor(165, 57, 0);
        graphics.drawRect(left - 1, top - 1, width + 2, height + 2);
        graphics.setColor(0);
        drawLineShape(2, x, y);
        graphics.setColor(33, 66, 0);
        drawLineShape(3, x, y);
        drawSprite(centerX + x, centerY + y, 0, 1);
    }

    /**
     * Draws text with a one-pixel outline. The outline is drawn in color at the four side offsets,
     * then the text is drawn on top in the colour passed as x.
     */
    public static void drawOutlinedString(String text, int x, int color, int px, int py) {
        graphics.setColor(color);
        graphics.drawString(text, px - 1, py, 0);
        graphics.drawString(text, px + 1, py, 0);
        graphics.drawString(text, px, py - 1, 0);
        graphics.drawString(text, px, py + 1, 0);
        graphics.setColor(x);
        graphics.drawString(text, px, py, 0);
    }

    /**
     * Tiles a rectangle with sprite group 6 frame tile, using ceiling division so partial tiles at
     * the right and bottom edges are still drawn. Positions start half a tile in because
     * drawSprite centres each part on the given point.
     */
    public static void fillTiles(int x, int y, int w, int h, int cols, int rows, int tile) {
        int countX = w / cols;
        int countY = h / rows;
        if (w % cols != 0) {
            countX++;
        }
        if (h % rows != 0) {
            countY++;
        }
        int startX = x + (cols >>> 1);
        int startY = y + (rows >>> 1);
        for (int row = 0; row < countY; row++) {

            int cx = startX;
            for (int col = 0; col < countX; col++) {
                drawSprite(cx, startY, 6, tile);
                cx += cols;
            }
            startY += rows;
        }
    }

    /**
     * Adds the offset to every segment of the shape. A row must hold a multiple of four ints.
     */
    public static void drawLineShape(int shape, int x, int y) {
        for (int i = 0; i < LINE_DEFS[shape].length; i += 4) {
            graphics.drawLine(LINE_DEFS[shape][i] + x, LINE_DEFS[shape][i + 1] + y, LINE_DEFS[shape][i + 2] + x, LINE_DEFS[shape][i + 3] + y);
        }
    }

    /**
     * Draws a triple-line border: lines at offsets 0 and 2 in c2, and the middle line at offset 1
     * in c1. Horizontal lines are inset by r and vertical ones by b, which leaves the corners open
     * for corner sprites such as those drawMessageBox adds.
     */
    public static void drawFrame(int x, int y, int w, int h, int r, int b, int c1, int c2) {

        graphics.setColor(c2);
        graphics.drawLine(x + r, y, x + w - r, y);
        graphics.drawLine(x + r, y + 2, x + w - r, y + 2);
        graphics.drawLine(x + r, y + h - 3, x + w - r, y + h - 3);
        graphics.drawLine(x + r, y + h - 1, x + w - r, y + h - 1);
        graphics.drawLine(x, y + b, x, y + h - b);
        graphics.drawLine(x + 2, y + b, x + 2, y + h - b);
        graphics.drawLine(x + w - 3, y + b, x + w - 3, y + h - b);
        graphics.drawLine(x + w - 1, y + b, x + w - 1, y + h - b);
        graphics.setColor(c1);
        graphics.drawLine(x + r, y + 1, x + w - r, y + 1);
        graphics.drawLine(x + r, y + h - 2, x + w - r, y + h - 2);
        graphics.drawLine(x + 1, y + b, x + 1, y + h - b);
        graphics.drawLine(x + w - 2, y + b, x + w - 2, y + h - b);
    }

    /**
     * Draws digits right to left. x is the position of the units digit, and each further digit
     * moves left by 7, or 8 for kind 1. For 305 it draws 5, 0 and 3 at x, x-7 and x-14 and returns
     * x-21. Zero draws a single 0 and returns x unchanged; negative values draw nothing.
     */
    public static int drawNumber(int value, int x, int y, int kind) {
        int place = 1;
        int step = 7;
        if (kind == 1) {
            step = 8;
        }
        if (value == 0) {
            drawSprite(x, y, kind, 0);
        }
        for (; value >= place; place *= 10) {
            drawSprite(x, y, kind, value % (place * 10) / place);
            x -= step;
        }
        return x;
    }

    /**
     * The fifth argument is ignored; only the clip rectangle is set.
     */
    public static void setClip(int x, int y, int w, int h, int unused) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Draws a 157x49 framed panel at (9 + x, 64 + y): red for variant 0, grey otherwise. It adds
     * the matching group-14 sprite frame centred on the screen plus the offset.
     */
    public static void drawPanel(int x, int y, int variant) {
        int left = 9;
        int top = 64;
        int w = 157;
        int h = 49;
        int color = 0xFB5E5E;
        if (variant != 0) {
            color = 0x8A8A8A;
        }
        drawFrame(left + x, top + y, w, h, 5, 5, color, 0);
        drawSprite(centerX + x, centerY + y, 14, variant == 0 ? 0 : 1);
    }

    /**
     * Sizes the box from the measured text. For text 60 pixels wide, bx = 88 - 30 - 7 = 51 and the
     * frame spans 76 pixels. The fill is inset one pixel inside the frame, and four group-4 corner
     * sprites cover the open frame corners.
     */
    protected static void drawMessageBox(String text) {
        int textW = textFont.stringWidth(text);
        int bx = centerX - textW / 2 - 7;
        int by = centerY - textFont.getHeight() / 2 - 5;
        graphics.setColor(0x807AE3);
        graphics.fillRect(bx + 1, by + 1, textW + 14, 18);
        drawFrame(bx, by, textW + 16, 20, 3, 3, 0xFEDE00, 0);
        drawSprite(bx + 1, by + 1, 4, 0);
        drawSprite(bx + 1, by + 19, 4, 1);
        drawSprite(bx + textW + 16 - 1, by + 1, 4, 2);
        drawSprite(bx + textW + 16 - 1, by + 19, 4, 3);
        graphics.setColor(0);
        graphics.drawString(text, centerX, centerY + 4, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Resets the sub-state that the target screen reads before switching. Entering state 0 or 10
     * therefore shows the top-level list rather than a sub-screen left open last time.
     */
    public static void setScreenState(int screen) {
        switch (screen) {
            case 0:
                resetMenu();
                break;
            case 1:
            case 2:
                menuTimer = 0;
                break;
            case 10:
                resetSubMenu();
                break;
            case 5:
                shopCursor = -1;
                break;
            case 6:
                subCursor = -1;
                break;
            case 8:
                dialogState = -1;
                break;
        }
        screenState = screen;
    }

    /**
     * All four edges are exclusive, so a point exactly on rx or ry counts as outside.
     */
    static boolean isInsideRect(int px, int py, int rx, int ry, int rw, int rh) {
        if (px > rx && px < rx + rw && py > ry && py < ry + rh) {
            return true;
        }
        return false;
    }

    /**
     * Draws each (part id, x offset, y offset) triple of the sprite. Columns 1 to 4 of the part's
     * spriteTable row go to GameScreen.drawImageClipped, and columns 3 and 4 are also halved to
     * centre the part. A part 20 wide with offset -3 at x = 88 lands at 75. A sixth column, when
     * present, is passed as the last argument, otherwise 0.
     */
    static void drawSprite(int x, int y, int group, int index) {
        int length = SPRITE_DEFS[
                group
                ][index].length;
        for (int i = 0; i < length; i += 3) {
            // 获取组件ID
            short part = SPRITE_DEFS[
                    group
                    ][index][i];
            // 绘制单个组件
            GameScreen.drawImageClipped(graphics, GameScreen.images[
                    GameScreen.spriteTable[
                            part
                            ][0]
                    ], GameScreen.spriteTable[
                    part
                    ][1], GameScreen.spriteTable[
                    part
                    ][2], GameScreen.spriteTable[
                    part
                    ][3], GameScreen.spriteTable[
                    part
                    ][4], x + SPRITE_DEFS[
                    group
                    ][index][i + 1] - (GameScreen.spriteTable[
                    part
                    ][3] / 2),
                    y + SPRITE_DEFS[
                            group
                            ][index][i + 2] - (GameScreen.spriteTable[
                            part
                            ][4] / 2), 0, GameScreen.spriteTable[
                            part
                            ].length == 6 ? GameScreen.spriteTable[
                            part
                            ][5]
                            : 0);
        }
    }

    /**
     * Draws a gauge bar that widens over five steps and returns true once the cycle of steps ends.
     */
    boolean animateGauge(int value) {
        String label = TEXT_TABLE[4][9] + Item.getItemName(value);
        byte shown = animFrame;
        if (animFrame > 5) {
            shown = 5;
        }
        // Half-width 12s - s*s/2 with s capped at 5 gives 11, 22, 32, 40 and 48, so the bar eases
        // out to 97 pixels wide.
        int half = 12 * shown - (shown * shown >>> 1);
        int left = centerX - half;
        int right = centerX + half;
        graphics.setColor(0);
        graphics.fillRect(left, 95, right - left + 1, 19);
        graphics.setColor(0x2A251F);
        graphics.drawLine(left, 94, right, 94);
        graphics.drawLine(left, 114, right, 114);
        graphics.setColor(0xFFB500);
        graphics.drawLine(left, 93, right, 93);
        graphics.drawLine(left, 115, right, 115);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(TEXT_TABLE[4][9]
                        + Item.getItemName(value), centerX, 110,
                Graphics.BOTTOM | Graphics.HCENTER);
        drawSprite(left, centerY, 1, 39);
        drawSprite(right, centerY, 1, 41);
        // The call made while animFrame is 8 pushes it to 9, resets it to 0 and returns true. From
        // the initial value 1 that is the 8th call.
        animFrame++;
        if (animFrame > 8) {
            animFrame = 0;
            return true;
        }
        return false;
    }

    /**
     * Must be followed by wrapText before drawTextBlock, because the line offsets are not rebuilt
     * here.
     */
    static void setTextBlock(String text, int width, int height, int lineH) {
        textBody = text;
        textWidth = width;
        textHeight = height;
        lineSpacing = lineH;
        // For the help pages, 158 / 20 + 1 = 8 lines are drawn per frame.
        linesPerPage = (byte) (textHeight / lineSpacing + 1);
        textScrollPos = 0;
    }

    /**
     * Records the start offset of each line, the first at 0. A '|' starts a new line at its own
     * index, and drawTextBlock strips it. Other breaks are made one character back, once more than
     * maxCharsPerLine characters have passed since the last break and the run is wider than
     * textWidth.
     */
    static void wrapText() {
        textLines.removeAllElements();
        int start = 0;
        int lastBreak = 0;
        textLines.addElement(new Integer(start));
        for (; start < textBody.length(); start++) {

            if (textBody.charAt(start) == '|') {
                textLines.addElement(new Integer(start));
                lastBreak = start;
            } else if (start - lastBreak > maxCharsPerLine && textFont.stringWidth(textBody.substring(lastBreak, start)) > textWidth && start != textBody.length()) {
                textLines.addElement(new Integer(start - 1));
                lastBreak = start - 1;
            }
        }
    }

    static void drawTextBlock(int x, int y) {
        graphics.setClip(x, y, textWidth, textHeight);
        int first = textScrollPos / lineSpacing;
        int lineY = y - textScrollPos % lineSpacing;
        int count = textLines.size();
        int last = first + linesPerPage;
        if (last > count) {
            last = count;
        }
        for (int i = first; i < last; i++) {
            if (i < 0) {
                lineY += lineSpacing;
            } else {
                int lineStart = ((Integer) textLines.elementAt(i)).intValue();
                int lineEnd;
                if (i + 1 < count) {
                    lineEnd = ((Integer) textLines.elementAt(i + 1)).intValue();
                } else {
                    lineEnd = textBody.length();
                }
                String line = textBody.substring(lineStart, lineEnd);
                if (line.charAt(0) == '|') {
                    line = line.substring(1);
                }
                graphics.drawString(line, x, lineY, 0);
                lineY += lineSpacing;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills recordData with the four records. When the store is missing it is created with three
     * 1-byte records and an 8-byte record for slot 3. Any other open failure returns with
     * recordData left empty, and a read failure closes the store, leaving later slots null.
     */
    static void loadRecords() {
        recordData = new byte[
                4
                ][];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
        } catch (RecordStoreNotFoundException e1) {
            try {
                store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
                for (int i = 0; i < recordData.length; i++) {
                    if (i != 3) {
                        store.addRecord(new byte[]{
                                0
                        }, 0, 1);
                    } else {
                        store.addRecord(new byte[8], 0, 8);
                    }
                }
            } catch (Exception e2) {
            }
        } catch (Exception e1) {
        }
        if (store == null) {
            return;
        }
        try {
            for (int i = 0; i < recordData.length; i++) {
                recordData[i] = store.getRecord(i + 1);
            }
            store.closeRecordStore();
            return;
        } catch (Exception e1) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e2) {
            }
        }
    }

    /**
     * Reads four bytes as a big-endian int; for example, 00 00 01 2C gives 300.
     */
    static int readInt(byte[] bs, int offset) {
        return (bs[
                offset
                ] & 0xFF) << 24 | (bs[
                offset + 1
                ] & 0xFF) << 16 | (bs[
                offset + 2
                ] & 0xFF) << 8 | bs[
                offset + 3
                ] & 0xFF;
    }

    /**
     * Writes one save slot. Slot 3 stores recordData[3] unchanged. Other slots serialise the game
     * state into a new byte array, keep it in recordData[slot] and store it as record slot + 1. If
     * the store cannot be opened, nothing is written.
     */
    void saveRecord(int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
        } catch (Exception e1) {
        }

        if (store == null) {
            return;
        }
        if (slot == 3) {
            try {
                store.setRecord(slot + 1, recordData[
                        slot
                        ], 0, recordData[
                        slot
                        ].length);
                store.closeRecordStore();
            } catch (RecordStoreException e1) {
                e1.printStackTrace();
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e2) {
                }
            }
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                // Saved play time is the time since lastTick plus the elapsed time already carried
                // in sceneElapsed. loadRecord restores it and resets lastTick.
                out.writeLong(System.currentTimeMillis() - GameScreen.lastTick + GameScreen.sceneElapsed);
                out.writeByte(GameScreen.menuIndex);
                out.writeByte(GameScreen.difficulty);
                out.writeByte(GameScreen.hudSize);
                out.writeByte(GameScreen.hudRow);
                out.writeByte(GameScreen.hudCol);
                out.writeByte(GameScreen.player.stats.length);
                for (int i = 0; i < GameScreen.player.stats.length; i++) {
                    out.writeInt(GameScreen.player.stats[
                            i
                            ]);
                }

                // 255 marks an empty slot for equipment and item ids. Effect counts use a written
                // byte of 255, which readByte returns as -1, the value loadRecord tests for.
                out.writeInt(GameScreen.player.weapon == null ? 255 : GameScreen.player.weapon.itemId);
                if (GameScreen.player.weapon != null) {
                    if (GameScreen.player.weapon.effects != null) {
                        out.writeByte(GameScreen.player.weapon.effects.length);
                        for (int i = 0; i < GameScreen.player.weapon.effects.length; i++) {
                            out.writeShort(GameScreen.player.weapon.effects[
                                    i
                                    ]);
                        }
                    } else {
                        out.writeByte(255);
                    }
                }

                out.writeInt(GameScreen.player.armor == null ? 255 : GameScreen.player.armor.itemId);
                if (GameScreen.player.armor != null) {
                    if (GameScreen.player.armor.effects != null) {
                        out.writeByte(GameScreen.player.armor.effects.length);
                        for (int i = 0; i < GameScreen.player.armor.effects.length; i++) {
                            out.writeShort(GameScreen.player.armor.effects[
                                    i
                                    ]);
                        }
                    } else {
                        out.writeByte(255);
                    }
                }

                short primary;
                if (Actor.currentItem == null) {
                    primary = 255;
                } else {
                    primary = Actor.currentItem.itemId;
                }

                out.writeInt(primary);
                short secondary;
                if (Actor.previousItem == null) {
                    secondary = 255;
                } else {
                    secondary = Actor.previousItem.itemId;
                }
                out.writeInt(secondary);
                // Lists are written as a count byte followed by each item's id as a short and its
                // effects. loadRecord reads the fields in exactly this order, so any change must
                // be made in both methods.
                out.writeByte(Item.equipItems.size());

                for (int i = 0; i < Item.equipItems.size(); i++) {
                    Item item = (Item) Item.equipItems.elementAt(i);
                    out.writeShort(item.itemId);
                    if (item.effects != null) {
                        out.writeByte(item.effects.length);
                        for (int j = 0; j < item.effects.length; j++) {
                            out.writeShort(item.effects[
                                    j
                                    ]);
                        }
                    } else {
                        out.writeByte(255);
                    }
                }

                out.writeByte(Item.bagItems.size());

                for (int i = 0; i < Item.bagItems.size(); i++) {
                    Item item = (Item) Item.bagItems.elementAt(i);
                    out.writeShort(item.itemId);
                    if (item.effects != null) {
                        out.writeByte(item.effects.length);
                        for (int j = 0; j < item.effects.length; j++) {
                            out.writeShort(item.effects[
                                    j
                                    ]);
                        }
                    } else {
                        out.writeByte(255);
                    }
                }

                // Arrays are written as a short length followed by the raw bytes.
                out.writeShort(GameScreen.scriptCounters.length);

                out.write(GameScreen.scriptCounters);

                out.writeShort(Item.discovered.length);

                out.write(Item.discovered);

                out.writeShort(Actor.seenMonsters.length);
                // An IOException in this block stops serialising, but the bytes written so far are
                // still stored below.
                out.write(Actor.seenMonsters);
            } catch (IOException e1) {
            }

            out.close();
            out = null;
            recordData[
                    slot] = bytes.toByteArray();
            store.setRecord(slot + 1, recordData[
                    slot
                    ], 0, recordData[
                    slot
                    ].length);

            store.closeRecordStore();
            store = null;
            bytes.close();
            bytes = null;
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e2) {
            }
            return;
        }
    }

    /**
     * Reads the layout written by saveRecord from recordData[slot], so loadRecords must have run
     * first. Stats are written into the existing player.stats array, so the player must exist.
     */
    public void loadRecord(int slot) {
        ByteArrayInputStream bytes = new ByteArrayInputStream(recordData[
                slot
                ]);
        DataInputStream in = new DataInputStream(bytes);
        // lastTick is reset to now so play time continues from the saved sceneElapsed.
        GameScreen.lastTick = System.currentTimeMillis();
        try {
            GameScreen.sceneElapsed = in.readLong();
            // fadeDirection is 0 when the saved time is an exact multiple of 1800000, otherwise 1.
            GameScreen.fadeDirection = (byte) (GameScreen.sceneElapsed % 1800000L == 0L ? 0 : 1);
            GameScreen.menuIndex = in.readByte();
            GameScreen.difficulty = in.readByte();
            GameScreen.hudSize = in.readByte();
            GameScreen.hudRow = in.readByte();
            GameScreen.hudCol = in.readByte();


            byte attrCount = in.readByte();
            for (int i = 0; i < attrCount; i++) {
                GameScreen.player.stats[
                        i
                        ] = in.readInt();
            }

            int weaponId = in.readInt();
            if (weaponId != 255) {
                Item item = new Item(weaponId);
                byte effectCount = in.readByte();
                // A count of -1 means the effects were saved as absent, so the item keeps whatever
                // effects its constructor set.
                if (effectCount > -1) {
                    item.effects = new short[effectCount];
                    for (int i = 0; i < effectCount; i++) {
                        item.effects[
                                i
                                ] = in.readShort();
                    }
                }
                GameScreen.player.weapon = item;
            } else {
                GameScreen.player.weapon = null;
            }

            int armorId = in.readInt();
            if (armorId != 255) {
                Item item = new Item(armorId);
                byte effectCount = in.readByte();
                if (effectCount > -1) {
                    item.effects = new short[effectCount];
                    for (int i = 0; i < effectCount; i++) {
                        item.effects[
                                i
                                ] = in.readShort();
                    }
                }
                GameScreen.player.armor = item;
            } else {
                GameScreen.player.armor = null;
            }

            int primaryId = in.readInt();
            if (primaryId != 255) {
                Actor.currentItem = new Item(primaryId);
            } else {
                Actor.currentItem = null;
            }

            int secondaryId = in.readInt();
            if (secondaryId != 255) {
                Actor.previousItem = new Item(secondaryId);
            } else {
                Actor.previousItem = null;
            }

            byte equipCount = in.readByte();
            // The list is sized before the loop so swapItem can place each loaded item at index i
            // of list 0; the bag uses list 1 below.
            Item.ensureEquipSize(equipCount);
            for (int i = 0; i < equipCount; i++) {
                Item item = new Item(in.readShort());
                byte effectCount = in.readByte();
                if (effectCount > -1) {
                    item.effects = new short[effectCount];
                    for (int j = 0; j < effectCount; j++) {
                        item.effects[
                                j
                                ] = in.readShort();
                    }
                }
                Item.swapItem(item, 0, i);
            }

            byte bagCount = in.readByte();
            Item.ensureBagSize(bagCount);

            for (int i = 0; i < bagCount; i++) {
                Item item = new Item(in.readShort());
                byte effectCount = in.readByte();
                if (effectCount > -1) {
                    item.effects = new short[effectCount];
                    for (int j = 0; j < effectCount; j++) {
                        item.effects[
                                j
                                ] = in.readShort();
                    }
                }
                Item.swapItem(item, 1, i);
            }

            // Script counters get a new array of the saved length. The discovered and seenMonsters
            // lengths are only read to advance the stream, and their data fills the existing
            // arrays.
            GameScreen.scriptCounters = new byte[in.readShort()];

            in.read(GameScreen.scriptCounters);

            GameScreen.currentScript = null;

            short flagLength = in.readShort();

            in.read(Item.discovered);
            flagLength = in.readShort();

            in.read(Actor.seenMonsters);

            // After loading, lastStage is set from stageNumber and two player property entries get
            // the fixed values 260 and 197.
            GameScreen.lastStage = GameScreen.stageNumber;
            GameScreen.player.property[
                    2] = 260;
            GameScreen.player.property[
                    3] = 197;
        } catch (IOException e1) {
        }
        try {
            bytes.close();
            in.close();
            bytes = null;
            in = null;
        } catch (IOException e1) {
        }
        // Set after closing the streams whether or not the read finished.
        recordsLoaded = true;
    }
}
