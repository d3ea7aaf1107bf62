/*
 * Models each on-screen entity as one class: the player (type 0), template-driven monsters,
 * spawned effects and pickups, with most state held in the int arrays property and stats. A tick
 * runs update(), which reads the key ring buffer through pickAction, lets the player think,
 * dispatches by category in tickLogic to runAi, idleAi or type-specific code, then moves the actor
 * with clipping against the walk area and a simple gravity on property[8]. performAction applies
 * the frame-keyed rules in actionRules whenever a new animation frame begins, dealing hits,
 * spawning actors, charging skills or changing type. draw() renders and advances frameTime in 8.8
 * fixed point, and when an animation ends it chains onward through setAction, which maps an action
 * index to animation, speed, facing and velocity via actionTable. Combo count, skill charge, the
 * casting flag, screen-shake angles and the level-up popup are static and shared by all actors.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor
{

	/**
	 * Seeded once from the clock and shared by all actors. nextInt() can be negative, so callers
	 * either take Math.abs, mask with & or accept signed offsets such as the -9..9 jitter from
	 * nextInt() % 10.
	 */
	static Random random = new Random(System.currentTimeMillis());

	boolean paused = false;

	/**
	 * Counts drawn frames of the hit spark while flag bit 1 is set, and of the short timer behind
	 * flag bit 4. It is reset to 0 whenever a new hit or that timer starts, and draw shows frame
	 * hitFrame / 2.
	 */
	int hitFrame;

	/**
	 * Non-player actors clear their hit-spark flag once hitFrame exceeds this shared value.
	 */
	static int hitFrameLimit;

	/**
	 * Combo counter shared by all attackers. A landed hit adds one, a gap of more than 12 idle
	 * ticks resets it before counting, and a value above 1 queues a popup in comboPopups.
	 */
	static int comboCount;

	/**
	 * Incremented by the player's think on every tick and reset to 0 by each landed hit, so it
	 * measures the gap between hits for the combo rule.
	 */
	static int idleTicks;

	/**
	 * Flat list of Integer groups of four pushed per combo hit: the count, an x 20 px left of the
	 * enemy, a y 40 px above its drawn height, and a 0 start value.
	 */
	static Vector comboPopups = new Vector();

	static final int SCREEN_WIDTH = 176;

	static final int SCREEN_HEIGHT = 208;

	/**
	 * Half the screen size (88, 104). draw adds these after subtracting the camera, so an actor at
	 * the camera position appears at the screen centre.
	 */
	static final int ORIGIN_X = SCREEN_WIDTH / 2;

	static final int ORIGIN_Y = SCREEN_HEIGHT / 2;

	static final int ATTACK_RANGE = 3;

	static final int MAX_SPEED = 25;

	static final int MIN_GAP = 3;

	static final int DEFAULT_RANGE = 7;

	static final int HIT_RADIUS = 7;

	static final int MAX_HEIGHT = 700;

	public static final int TEAM_NONE = 0;

	public static final int TEAM_PLAYER = 1;

	public static final int TEAM_ENEMY = 2;

	public static final int TEAM_ALLY = 3;

	/**
	 * While true, setAction refuses player actions whose animation lies in 4..17. It is set when a
	 * skill of table type other than 0, 2 or 4 is chosen (type 2 also sets it after aiming), and
	 * it is cleared in setAction's final player check for animations above 11 that pass the gate.
	 */
	public static boolean castingSkill;

	public static Item currentItem;

	public static Item previousItem;

	public static Item pendingItem;

	public static int startValue = 1;

	public static int limitValue = 3;

	/**
	 * Incremented each time a charge rule (kind 3) fires during the skill animation. It is
	 * compared against the skill's charge limit, reset to 0 when the player enters animation 18,
	 * and drawn as the bar above the player.
	 */
	public static int skillCharge = 0;

	/**
	 * Row of GameScreen.skillTable for the current skill, taken in setAction from a weapon effect
	 * value minus 128. A negative result aborts the skill.
	 */
	public static int skillIndex;

	/**
	 * Weapon effects change frame speed of attack animations, the damage of types 14 and 20, the
	 * range from getWeaponRange and which skill a command uses.
	 */
	Item weapon;

	/**
	 * Armor effects raise maximum health, attack and evasion, grant immunity to individual status
	 * timers, and shorten the skill charge limit.
	 */
	Item armor;

	public static int globalState = 0;

	/**
	 * Animation clock in 8.8 fixed point: frameTime >>> 8 is the frame index and the low byte is
	 * progress into that frame. A negative value makes draw count up and skip drawing until it
	 * reaches 0.
	 */
	int frameTime;

	/**
	 * Added to frameTime on each drawn tick and taken from column 1 of the actionTable row. 256
	 * advances one frame per tick and 128 one frame every two ticks.
	 */
	int frameSpeed = 1;

	/**
	 * Shared counter for the status overlays in draw. Each overlay wraps it at its own limit and
	 * shows frame effectFrame >>> 1, so frames change every second draw.
	 */
	int effectFrame;

	/**
	 * Copied into stats for the player unless GameScreen.resetRequest is set. Index 0 is used as
	 * the level and picks the XP threshold that then overwrites index 2.
	 */
	static final int[][] playerTemplates = {
			{ 1, 0, 9999, 5, 60, 60, 100, 0, 0, 3, 100, 3, 0 },
			new int[0], };

	/**
	 * Indexed by type (property[0]) and then by action. As read in setAction, each row holds the
	 * animation (values of 100 or more keep the current one, -2 switches type), the frame speed,
	 * the facing (9 keeps it), the next action and optional x and y velocities in columns 4 and 5.
	 */
	static final short[][][] actionTable = {
			{ { 0, 128, 9, -1 }, { 1, 128, 3, -3, -5 }, { 1, 128, 1, -3, 5 }, { 1, 128, 9, -3, 0, -3 },
					{ 1, 128, 9, -3, 0, 3 }, { 9, 128, 9, 0 }, { 13, 128, 9, 0 }, { 15, 128, 9, 0 },
					{ 16, 128, 1, 0, 5 }, { 16, 128, 3, 0, -5 }, { 17, 128, 9, 0 }, { 2, 128, 1, -1 }, { 2, 128, 3, -1 },
					{ 4, 128, 9, -1 }, { 14, 128, 9, -1 }, { 15, 128, 9, -1 }, { 16, 128, 9, -1 }, { 17, 128, 9, -1 },
					{ 18, 170, 9, 22 }, { 4, 128, 9, -1 }, { 5, 128, 9, -1 }, { 6, 128, 9, -1 }, { 3, 128, 9, -1 },
					{ 23, 150, 2, 25 }, { 24, 128, 9, 28 }, { 4, 128, 3, 41, -4 }, { 5, 128, 3, 42, -4 }, { 6, 128, 3, 43, -4 },
					{ 7, 128, 3, 44, -4 }, { 8, 128, 9, -3, 0, -4 }, { 9, 128, 9, -3, 0, -4 }, { 10, 128, 9, -3, 0, -4 },
					{ 11, 128, 9, -3, 0, -4 }, { 8, 128, 9, -3, 0, 4 }, { 9, 128, 9, -3, 0, 4 }, { 10, 128, 9, -3, 0, 4 },
					{ 11, 128, 9, -3, 0, 4 }, { 8, 128, 9, -3, -4 }, { 9, 128, 9, -3, -4 }, { 10, 128, 9, -3, -4 },
					{ 11, 128, 9, -3, -4 }, { 21, 180, 9, -2 }, { 4, 180, 3, 47, -5 }, { 8, 180, 3, 47, -6 } },
			{ { 0, 128, 1, -1, -4 }, { 0, 128, 3, -1, 4 }, { 0, 128, 9, -1, 0, -4 }, { 0, 128, 9, -1, 0, 4 },
					{ 0, 128, 9, -1 }, { 1, 64, 3, -1 }, { 1, 64, 1, -1 }, { 0, 128, 3, -1, -3 }, { 0, 128, 1, -1, 3 },
					{ 3, 128, 1, -1 }, { 3, 128, 3, -1 }, { 4, 128, 1, 17 }, { 4, 128, 3, 17 }, { 6, 128, 1, 13 },
					{ 6, 128, 3, 14 }, { 5, 128, 9, -1 }, { 7, 128, 9, 16 }, { 8, 128, 9, 15, 0, 0 },
					{ 8, 128, 9, 127, 0, 0 }, { 2, 128, 3, -1, 6, 0 }, { 2, 128, 1, -1, -6, 0 } },
			{ { 1, 128, 1, -1, -4 }, { 1, 128, 3, -1, 4 }, { 1, 128, 9, -1, 0, -4 }, { 1, 128, 9, -1, 0, 4 },
					{ 0, 128, 9, -1 }, { 2, 64, 3, -1 }, { 2, 64, 1, -1 }, { 1, 128, 3, -1, -3 }, { 1, 128, 1, -1, 3 },
					{ 3, 128, 1, -1 }, { 3, 128, 3, -1 }, { 4, 128, 1, 17 }, { 4, 128, 3, 17 }, { 6, 128, 1, 13 },
					{ 6, 128, 3, 14 }, { 5, 128, 9, -1 }, { 7, 128, 9, 16 }, { 8, 128, 9, 15, 0, 0 },
					{ 8, 128, 9, 127, 0, 0 } },
			{ { 1, 128, 1, -1, -4 }, { 1, 128, 3, -1, 4 }, { 1, 128, 9, -1, 0, -4 }, { 1, 128, 9, -1, 0, 4 },
					{ 0, 128, 9, -1 }, { 2, 64, 3, -1 }, { 2, 64, 1, -1 }, { 1, 128, 3, -1, -3 }, { 1, 128, 1, -1, 3 },
					{ 4, 128, 1, -1 }, { 4, 128, 3, -1 }, { 5, 128, 1, 17 }, { 5, 128, 3, 17 }, { 7, 128, 1, 13 },
					{ 7, 128, 3, 14 }, { 6, 128, 9, -1 }, { 8, 128, 9, 16 }, { 9, 128, 9, 15, 0, 0 },
					{ 9, 128, 9, 127, 0, 0 }, { 3, 128, 3, -1 }, { 3, 128, 1, -1 } },
			{ { 0, 128, 1, -1, -4 }, { 0, 128, 3, -1, 4 }, { 0, 128, 9, -1, 0, -4 }, { 0, 128, 9, -1, 0, 4 },
					{ 0, 128, 9, -1 }, { 1, 64, 3, -1 }, { 1, 64, 1, -1 }, { 0, 128, 3, -1, -3 }, { 0, 128, 1, -1, 3 },
					{ 3, 128, 1, -1 }, { 3, 128, 3, -1 }, { 4, 128, 1, 17 }, { 4, 128, 3, 17 }, { 6, 128, 1, 13 },
					{ 6, 128, 3, 14 }, { 5, 128, 9, -1 }, { 7, 128, 9, 16 }, { 8, 128, 9, 15, 0, 0 },
					{ 8, 128, 9, 127, 0, 0 }, { 2, 128, 3, -1 }, { 2, 128, 1, -1 } },
			{ { 0, 128, 1, -1, -4 }, { 0, 128, 3, -1, 4 }, { 0, 128, 9, -1, 0, -4 }, { 0, 128, 9, -1, 0, 4 },
					{ 0, 128, 9, -1 }, { 1, 64, 3, -1 }, { 1, 64, 1, -1 }, { 0, 128, 3, -1, -3 }, { 0, 128, 1, -1, 3 },
					{ 3, 128, 1, -1 }, { 3, 128, 3, -1 }, { 4, 128, 1, 17 }, { 4, 128, 3, 17 }, { 6, 128, 1, 13 },
					{ 6, 128, 3, 14 }, { 5, 128, 9, -1 }, { 7, 128, 9, 16 }, { 8, 128, 9, 15, 0, 0 },
					{ 8, 128, 9, 127, 0, 0 }, { 2, 128, 3, -1 }, { 2, 128, 1, -1 } },
			{ { 0, 128, 1, -1, -4 }, { 0, 128, 3, -1, 4 }, { 0, 128, 9, -1, 0, -4 }, { 0, 128, 9, -1, 0, 4 },
					{ 0, 128, 9, -1 }, { 1, 64, 3, -1 }, { 1, 64, 1, -1 }, { 0, 128, 3, -1, -3 }, { 0, 128, 1, -1, 3 },
					{ 3, 128, 1, -1 }, { 3, 128, 3, -1 }, { 4, 128, 1, 17 }, { 4, 128, 3, 17 }, { 6, 128, 1, 13 },
					{ 6, 128, 3, 14 }, { 5, 128, 9, -1 }, { 7, 128, 9, 16 }, { 8, 128, 9, 15, 0, 0 },
					{ 8, 128, 9, 127, 0, 0 } },
			{ { 3, 120, 9, -2, 1 }, { 3, 120, 9, -2, -1 }, { 2, 180, 3, -1 }, { 2, 180, 1, -1 }, { 1, 180, 1, -1, -2 },
					{ 1, 180, 3, -1, 2 }, { 1, 180, 3, -1, 1 }, { 1, 180, 1, -1, -1 }, { 1, 180, 3, -1, 0, 2 },
					{ 1, 180, 1, -1, 0, -2 }, { 1, 180, 3, -1, 1 }, { 0, 180, 1, -1 }, { 1, 180, 1, -1, -1 },
					{ 1, 180, 3, -1, 0, 1 }, { 1, 180, 1, -1, 0, -1 }, { 1, 180, 9, -1 } },
			{ { 100, 256, 9, 0 } },
			{ { 3, 120, 9, -2, 1 }, { 3, 120, 9, -2, -1 }, { 2, 180, 3, -1 }, { 2, 180, 1, -1 }, { 1, 180, 1, -1, -2 },
					{ 1, 180, 3, -1, 2 }, { 1, 180, 3, -1, 1 }, { 1, 180, 1, -1, -1 }, { 1, 180, 3, -1, 0, 2 },
					{ 1, 180, 1, -1, 0, -2 }, { 1, 180, 3, -1, 1 }, { 0, 180, 1, -1 }, { 1, 180, 1, -1, -1 },
					{ 1, 180, 3, -1, 0, 1 }, { 1, 180, 1, -1, 0, -1 }, { 1, 180, 9, -1 }, { 3, 120, 9, -2 } },
			{ { 4, 128, 9, -2, 1 }, { 4, 128, 9, -2, -1 }, { 2, 180, 3, -1 }, { 2, 180, 1, -1 }, { 1, 180, 1, -1, -2 },
					{ 1, 180, 3, -1, 2 }, { 1, 180, 3, -1, 1 }, { 1, 180, 1, -1, -1 }, { 1, 180, 3, -1, 0, 2 },
					{ 1, 180, 1, -1, 0, -2 }, { 1, 180, 3, -1, 1 }, { 0, 180, 1, -1 }, { 1, 180, 1, -1, -1 },
					{ 1, 180, 3, -1, 0, 1 }, { 1, 180, 1, -1, 0, -1 }, { 1, 180, 9, -1 } },
			{ { 5, 256, 9, 127 }, { 6, 256, 9, 127 }, { 3, 128, 9, 2 }, { 3, 256, 9, 3 }, { 4, 256, 9, 127 },
					{ 2, 256, 9, 5 }, { 0, 128, 9, 127 }, { 1, 100, 9, 7 } },
			{ { 3, 120, 9, -2, 1 }, { 3, 120, 9, -2, -1 }, { 2, 180, 3, -1 }, { 2, 180, 1, -1 }, { 1, 180, 1, -1, -2 },
					{ 1, 180, 3, -1, 2 }, { 1, 180, 3, -1, 1 }, { 1, 180, 1, -1, -1 }, { 1, 180, 3, -1, 0, 2 },
					{ 1, 180, 1, -1, 0, -2 }, { 1, 180, 3, -1, 1 }, { 0, 180, 1, -1 }, { 1, 180, 1, -1, -1 },
					{ 1, 180, 3, -1, 0, 1 }, { 1, 180, 1, -1, 0, -1 }, { 1, 180, 9, -1 } },
			{ { 3, 120, 9, -2, 1 }, { 3, 120, 9, -2, -1 }, { 2, 180, 3, -1 }, { 2, 180, 1, -1 }, { 1, 180, 1, -1, -3 },
					{ 1, 180, 3, -1, 3 }, { 1, 180, 3, -1, 1 }, { 1, 180, 1, -1, -1 }, { 1, 180, 3, -1, 0, 3 },
					{ 1, 180, 1, -1, 0, -3 }, { 1, 180, 3, -1, 1 }, { 0, 180, 1, -1 }, { 1, 180, 1, -1, -1 },
					{ 1, 180, 3, -1, 0, 1 }, { 1, 180, 1, -1, 0, -1 }, { 1, 180, 9, -1 } },
			{ { 0, 256, 9, 0, 5 }, { 0, 256, 9, 1, -5 } },
			{ { 0, 128, 9, 127 }, { 1, 128, 9, 127 }, { 2, 128, 9, 127 }, { 3, 128, 9, 127 }, { 4, 128, 9, 127 },
					{ 5, 128, 9, 127 } },
			{ { 2, 200, 9, 3 }, { 3, 200, 9, 127 }, { 0, 200, 9, 127 }, { 4, 200, 9, 3 }, { 0, 200, 9, 0 } },
			{ { 0, 128, 9, 127 } },
			{ { 0, 256, 9, 127 }, { 1, 128, 9, 127 }, { 2, 128, 9, 127 } },
			{ { 1, 256, 9, 0 }, { 2, 128, 9, 1 } },
			{ { 0, 256, 9, 0, 4 }, { 0, 256, 9, 1, -4 } },
			{ { 3, 4, 9, 0 }, { 5, 2, 9, 127 } },
			{ { 100, 200, 9, -1 }, { 100, 200, 9, -1 }, { 100, 200, 1, -1, 2 }, { 100, 200, 3, -1, -2 },
					{ 100, 200, 9, -1 }, { 100, 200, 3, 5 } },
			{ { 1, 128, 9, -1 }, { 2, 128, 9, -1 }, { 0, 128, 3, -1, 2 }, { 0, 128, 1, -1, -2 }, { 0, 128, 9, -1 } },
			{ { 0, 32, 9, 0 } },
			{ { 0, 128, 9, 0 } },
			{ { 3, 3, 9, -1 }, { 0, 2, 1, 5, 5 }, { 0, 2, 1, 6, -5 }, { 0, 2, 9, 7, 0, -5 }, { 0, 2, 9, 8, 0, 5 },
					{ 2, 2, 9, 5, 5 }, { 2, 2, 9, 6, -5 }, { 2, 2, 9, 7, 0, -5 }, { 2, 2, 9, 8, 0, 5 },
					{ 1, 2, 9, -1 } },
			{ { 3, 3, 9, -1 }, { 0, 2, 1, 5, 5 }, { 0, 2, 1, 6, -5 }, { 0, 2, 9, 7, 0, -5 }, { 0, 2, 9, 8, 0, 5 },
					{ 2, 2, 9, 5, 5 }, { 2, 2, 9, 6, -5 }, { 2, 2, 9, 7, 0, -5 }, { 2, 2, 9, 8, 0, 5 },
					{ 1, 2, 9, -1 } },
			{ { 3, 3, 9, -1 }, { 0, 2, 1, 5, 5 }, { 0, 2, 1, 6, -5 }, { 0, 2, 9, 7, 0, -5 }, { 0, 2, 9, 8, 0, 5 },
					{ 2, 2, 9, 5, 5 }, { 2, 2, 9, 6, -5 }, { 2, 2, 9, 7, 0, -5 }, { 2, 2, 9, 8, 0, 5 },
					{ 1, 2, 9, -1 } },
			{ { 3, 128, 9, -1 }, { 0, 128, 1, 5, 4 }, { 0, 128, 3, 6, -4 }, { 0, 128, 9, 7, 0, -4 },
					{ 0, 128, 9, 8, 0, 4 }, { 2, 128, 9, 5, 4 }, { 2, 128, 9, 6, -4 }, { 2, 128, 9, 7, 0, -4 },
					{ 2, 128, 9, 8, 0, 4 }, { 1, 128, 9, -1 } },
			new short[0][],
			{ { 7, 128, 9, -2, 1 }, { 7, 120, 9, -2, -1 }, { 6, 180, 3, -1 }, { 6, 180, 1, -1 }, { 1, 180, 1, -1, -2 },
					{ 1, 180, 3, -1, 2 }, { 1, 180, 1, 6, -4 }, { 7, 128, 9, 7 }, { 1, 180, 3, -1, 0, 2 },
					{ 1, 180, 1, -1, 0, -2 }, { 2, 180, 1, 10, -10 }, { 0, 180, 1, -1 }, { 1, 180, 1, -1, -1 },
					{ 1, 180, 3, -1, 0, 1 }, { 1, 180, 1, -1, 0, -1 }, { 0, 180, 9, -1 }, { 6, 128, 9, -1 },
					{ 2, 180, 1, -1, -4 }, { 2, 180, 3, -1, 4 }, { 2, 180, 3, -1, 0, 4 }, { 2, 180, 1, -1, 0, -4 },
					{ 4, 128, 9, 21 }, { 5, 128, 9, -1 }, { 3, 180, 1, -1, -4 }, { 3, 180, 3, -1, 4 },
					{ 3, 180, 3, -1, 0, 4 }, { 3, 180, 1, -1, 0, -4 } },
			{ { 4, 128, 9, -2, 1 }, { 4, 128, 9, -2, -1 }, { 2, 128, 3, -1 }, { 2, 128, 1, -1 }, { 1, 128, 1, -1, -4 },
					{ 1, 128, 3, -1, 4 }, { 1, 128, 3, -1, 1 }, { 1, 128, 1, -1, -1 }, { 1, 128, 3, -1, 0, 4 },
					{ 1, 128, 1, -1, 0, -4 }, { 1, 128, 3, -1, 1 }, { 0, 128, 1, -1 }, { 1, 128, 1, -1, -1 },
					{ 1, 128, 3, -1, 0, 1 }, { 1, 128, 1, -1, 0, -1 }, { 1, 128, 9, -1 }, { 3, 128, 3, -1 },
					{ 3, 128, 1, -1 } },
			{ { 0, 128, 1, 0 }, { 1, 128, 1, 2 }, { 1, 128, 3, 3 }, { -2, 2, 1, -1 }, { 2, 128, 1, 4 },
					{ -2, 2, 1, -1 } },
			{ { 0, 128, 1, -1 }, { 0, 128, 3, -1 }, { 1, 128, 1, -1 } } };

	/**
	 * Static, but rewritten at the start of every actor's update before that actor reads it. Each
	 * actor therefore sees the command computed in its own update call, zeroed if its own
	 * conditions block input.
	 */
	static int currentCommand;

	/**
	 * These constants are the command codes that pickAction returns into currentCommand. think and
	 * the type-29 logic compare currentCommand against the plain numbers 1..13.
	 */
	public static final byte STATE_WALK = 1;

	public static final byte STATE_CHASE = 2;

	public static final byte STATE_ATTACK = 3;

	public static final byte STATE_HURT = 4;

	public static final byte STATE_DYING = 5;

	public static final byte STATE_IDLE = 6;

	public static final byte STATE_RUN = 7;

	public static final byte STATE_JUMP = 8;

	public static final byte STATE_FALL = 9;

	public static final byte STATE_GUARD = 10;

	public static final byte STATE_CAST = 11;

	public static final byte STATE_RETREAT = 12;

	public static final byte STATE_SPECIAL = 13;

	/**
	 * Per-actor slots as used here: [0] type (low byte), [1] current animation (-1 finished, 127
	 * removed), [2] and [3] x and y in pixels, [4] facing (1 or 3), [5] and [6] a target point
	 * where 0,0 means none, [7] index in GameScreen.actors, and [8] height offset, which is 0 on
	 * the ground and negative above it.
	 */
	int[] property;

	/**
	 * Per-type numbers copied from a template. Monsters keep health in [2], contact damage in [4],
	 * XP reward in [1] and a row index in [6] that also picks aiParams and the seenMonsters entry.
	 * The player keeps health in [4], energy in [6] with its cap in [10], XP in [1] against the
	 * threshold in [2], and the level in [0].
	 */
	int[] stats;

	/**
	 * Three slots of {status id, ticks elapsed}, where -1 marks an empty slot. updateTimers
	 * applies and expires them.
	 */
	int[][] statusTimers;

	/**
	 * Next slot to overwrite when a new status arrives and no slot already holds it. It wraps 0,
	 * 1, 2, 0, ...
	 */
	int statusTimerSlot;

	int lastDamage;

	/**
	 * Ticks the current action must have lasted before draw may chain to nextAction.
	 * Integer.MAX_VALUE holds the animation on its last frame for good.
	 */
	int duration;

	/**
	 * Ticks since the last setAction. update increments it at its end, and draw compares it with
	 * duration.
	 */
	long actionTicks;

	int action;

	/**
	 * Set from column 3 of the actionTable row. draw calls setAction with it when the animation
	 * ends: -1 ends the animation, 127 removes the actor, -3 loops, and -2 (the loadState value)
	 * holds the last frame.
	 */
	int nextAction;

	/**
	 * Bit set: 1 hit spark, 2 return to action 0 on the next draw, 4 short busy timer, 8 one-shot
	 * effect overlay, 32 or 64 skip clipping and the monster status timers, and 0x8000, 0x10000,
	 * 0x20000, 0x40000 show overlays for status timers 1 to 4.
	 */
	int flags;

	/**
	 * Position at the start of update, before movement. Type 11 jitters and drops copies relative
	 * to it.
	 */
	int prevX;

	int prevY;

	/**
	 * Hit reaction waiting to be consumed. checkHit gives 5 or 6 depending on side, +20 marks a
	 * knockdown and +40 a launch. think (player) and runAi (monsters) turn it into an action.
	 */
	int pendingAction;

	/**
	 * Per-actor copy of a spriteData row: [0] behaviour mode, [1] attack range, [2] and [3]
	 * cooldown counter and limit, [4] and [5] decision timer and period, then pairs of (mode,
	 * percent chance).
	 */
	byte[] aiParams;

	int velX;

	int velY;

	int fallSpeed;

	/**
	 * For type 11 the actor to home in on. For an attacker, the last enemy it hit. Monsters with a
	 * non-null target are skipped by player hit checks.
	 */
	Actor target;

	/**
	 * Spawning actor. It decides whether this actor's hits count as the player's and whether
	 * skill-table damage applies.
	 */
	Actor owner;

	/**
	 * When set, update copies the leader's position into the target point every tick and follows
	 * at speed 4.
	 */
	Actor leader;

	/**
	 * Indexed by level. The player's stats[2] holds XP_THRESHOLDS[level], and levelUp stops at
	 * level 8, the last index.
	 */
	static final int[] XP_THRESHOLDS = { 0, 100, 300, 600, 1000, 1800, 2500, 5000, 9999 };

	static boolean levelUpShown = false;

	static int levelUpX;

	static int levelUpY;

	/**
	 * Counts up to 30 draws while the level-up sprite floats; its y rises by levelUpTimer / 2, so
	 * up to 15 px.
	 */
	static int levelUpTimer;

	int comboTimer;

	/**
	 * Screen-shake state for type 18 at animation 0. Each angle steps by 10 between 0 and 90, and
	 * the direction flags choose the sign of the camera offset around shakeBaseX and shakeBaseY.
	 */
	static boolean shakeRisingX = true;

	static boolean shakeRisingY = true;

	static int shakeAngleX = 30;

	static int shakeAngleY = 78;

	static int shakeBaseX;

	static int shakeBaseY;

	static final byte[] charMap = { 26, 26, 26, 26, 26, 26, 26, 26, 26, 32, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26,
			26, 26, 26, 26, 26, 26, 26, 26, 32, 26 };

	/**
	 * Types that use monster templates, in group order. A type's position here is its index into
	 * templates, and exactly the types listed here get category 2 from getCategory.
	 */
	static final byte[] ACTION_IDS = { 1, 2, 3, 4, 5, 6, 7, 9, 10, 12, 13, 31, 32 };

	/**
	 * Each row pairs a display name with a description. seenMonsters uses the same indexing, keyed
	 * by a monster's stats[6].
	 */
	static final String[][] monsterInfo = { { "00\u6a31\u6843\u5e03\u4e01\u602a",
			"\u8349\u8393\u5e03\u4e01\u602a\u662f\u68ee\u6797\u4e2d\u7231\u597d\u548c\u5e73\u7684\u751f\u7269\u4e4b\u4e00\uff0c\u53ea\u5728\u81ea\u6211\u4fdd\u62a4\u65f6\u624d\u4f1a\u653b\u51fb\u3002" },
			{ "01\u9999\u8549\u5e03\u4e01\u602a",
					"\u9999\u8549\u5e03\u4e01\u602a\u662f\u5e03\u4e01\u5bb6\u65cf\u4e2d\u552f\u4e00\u7684\u7d20\u98df\u4e3b\u4e49\u8005,\u800c\u4e14\u559c\u6b22\u767d\u5929\u6d3b\u52a8\u3002" },
			{ "02\u897f\u74dc\u5e03\u4e01\u602a",
					"\u897f\u74dc\u8865\u4e01\u602a\u4e0d\u4ec5\u7231\u5403\u897f\u74dc\uff0c\u4e5f\u7231\u7761\u5728\u897f\u74dc\u7530\u91cc\u9762\u3002" },
			{ "03\u84dd\u8393\u5e03\u4e01\u602a",
					"\u84dd\u8393\u5e03\u4e01\u602a\u662f\u96ea\u539f\u4e2d\u7231\u597d\u548c\u5e73\u7684\u751f\u7269\u4e4b\u4e00,\u53ea\u5728\u81ea\u6211\u4fdd\u62a4\u65f6\u624d\u4f1a\u653b\u51fb\u3002" },
			{ "04\u6c34\u5996\u7cbe", "\u6c34\u5996\u7cbe\u662f\u63a7\u5236\u6f6e\u6c50\u5996\u7cbe,\u4ed6\u662f\u6d77" },
			{ "05\u68ee\u6797\u5996\u7cbe",
					"\u68ee\u6797\u5996\u7cbe\u662f\u5927\u81ea\u7136\u7684\u5b88\u62a4\u8005,\u5f53\u6709\u4eba\u60f3\u8981\u7834\u574f\u68ee\u6797\u65f6\u5979\u4f1a\u6beb\u4e0d\u72b9\u8c6b\u7684\u4f5c\u51fa\u653b\u51fb\u3002" },
			{ "06\u6c99\u5c18\u5996\u7cbe",
					"\u6c99\u5c18\u5996\u7cbe\u662f\u64cd\u7eb5\u6c99\u66b4\u7684\u5996\u7cbe,\u9047\u4e0a\u5b83\u5219\u662f\u6c99\u6f20\u65c5\u884c\u8005\u7684\u5669\u68a6\u3002" },
			{ "07\u51b0\u5996\u7cbe",
					"\u4ece\u4e07\u5e74\u51b0\u971c\u4e2d\u7834\u88c2\u800c\u51fa\u7684\u5996\u7cbe\uff0c\u6240\u5230\u4e4b\u5904\uff0c\u6676\u83b9\u4e00\u7247\u3002" },
			{ "08\u98df\u4eba\u82b1",
					"\u98df\u4eba\u82b1\u53ef\u4e0d\u662f\u4ec0\u4e48\u5584\u826f\u7684\u690d\u7269\uff0c\u8840\u76c6\u5927\u53e3\u7684\u5b83\u541e\u6389\u4e86\u4e0d\u5c11\u68ee\u6797\u7684\u5c0f\u751f\u547d\u3002" },
			{ "09\u9ec4\u8c46\u7259",
					"\u9ec4\u8c46\u82bd\u662f\u751f\u957f\u5728\u6c99\u6f20\u4e2d\u7684\u690d\u7269,\u56e0\u4e3a\u957f\u671f\u7f3a\u6c34\u5b83\u53ea\u6709\u9760\u88ad\u51fb\u5176\u5b83\u751f\u7269\u6765\u83b7\u53d6\u517b\u4efd\u3002" },
			{ "0a\u7eff\u8c46\u7259",
					"\u7eff\u8c46\u82bd\u662f\u68ee\u6797\u4e2d\u6355\u98df\u6606\u866b\u7684\u597d\u730e\u624b,\u5076\u5c14\u4e5f\u4f1a\u56e0\u4e3a\u9965\u997f\u800c\u653b\u51fb\u5176\u5b83\u751f\u7269\u3002" },
			{ "0b\u9ab7\u9ac5\u6218\u58eb",
					"\u9ab7\u9ac5\u6218\u58eb\u662f\u6c99\u6f20\u4e2d\u9047\u96be\u65c5\u884c\u8005\u7684\u5c38\u9aa8,\u4ed6\u4eec\u73b0\u5728\u5728\u6c99\u6f20\u4e2d\u5f98\u5f8a\u5bfb\u627e\u7740\u540c\u4f34\u3002" },
			{ "0c\u90aa\u9ab8\u6d77\u76d7",
					"\u602a\u6c89\u8239\u91cc\u9762\u7684\u7075\u9b42\u8131\u79bb\u4e86\u8239\u4f53\u7684\u675f\u7f1a\uff0c\u5c31\u6210\u4e3a\u4e86\u5669\u68a6\u822c\u7684\u90aa\u9a87\u6d77\u76d7\u3002" },
			{ "0d\u6b7b\u4ea1\u9a91\u58eb",
					"\u6b7b\u4ea1\u9a91\u58eb\u662f\u5730\u72f1\u6765\u7684\u6267\u6cd5\u8005,\u6765\u5e26\u8d70\u6240\u6709\u7f6a\u6076\u7684\u7075\u9b42" },
			{ "0e\u9ec4\u91d1\u9ab7\u9ac5\u738b",
					"\u4ece\u79d8\u5b9d\u4e2d\u8d70\u51fa\u7684\u9057\u9ab8\uff0c\u4ece\u5fc3\u7075\u5230\u8eaf\u4f53\u90fd\u91d1\u5316\u7684\u4ed6\uff0c\u80fd\u529b\u4e5f\u8fdb\u5316\u5230\u65e0\u6cd5\u60f3\u8c61\u7684\u5730\u6b65\u3002" },
			{ "0f\u6ce1\u6ce1\u9f99",
					"\u4f20\u8bf4\u6ce1\u6ce1\u9f99\u80fd\u628a\u4e00\u9897\u5927\u6811\u90fd\u88c5\u8fdb\u6ce1\u6ce1\u91cc\u9762\u3002" },
			{ "10\u6c99\u76ae\u9f99",
					"\u4f20\u8bf4\u6c99\u76ae\u9f99\u8db4\u5728\u6c99\u6f20\u91cc\u9762\u7684\u65f6\u5019\uff0c\u6ca1\u4eba\u770b\u5f97\u51fa\u6765\uff0c\u5373\u4f7f\u4f60\u5934\u6795\u7740\u4ed6\u7761\u7740\u4e86\u3002" },
			{ "11\u9ed1\u9f99",
					"\u9ed1\u9f99\u6700\u5584\u4e8e\u9690\u85cf\uff0c\u9690\u85cf\u4ed6\u90a3\u950b\u5229\u7684\u7259\u9f7f\uff0c\u575a\u786c\u7684\u9cde\u7247\uff0c\u8fd8\u6709\u53ef\u6015\u7684\u706b\u7130\u3002" },
			{ "12\u9ec4\u91d1\u9f99",
					"\u9ec4\u91d1\u9f99\u662f\u4f20\u8bf4\u4e2d\u5b88\u62a4\u53e4\u4ee3\u5b9d\u85cf\u7684\u9f99,\u5bf9\u5b9d\u85cf\u5fc3\u6000\u4e0d\u8f68\u7684\u4eba\u90fd\u4f1a\u53d7\u5230\u5b83\u7684\u88ad\u51fb\u3002" },
			{ "13\u5c0f\u8759\u8760",
					"\u8759\u8760\u662f\u5728\u9634\u6697\u5904\u7684\u4f4f\u5ba2,\u7ecf\u5e38\u7fa4\u4f53\u6d3b\u52a8\u3002" },
			{ "14\u864e\u8760",
					"\u864e\u8760\u53ea\u6709\u5728\u591c\u665a\u7684\u6c99\u6f20\u4e2d\u624d\u4f1a\u51fa\u73b0,\u6027\u683c\u51f6\u66b4,\u7ecf\u5e38\u88ad\u51fb\u8fc7\u5f80\u6c99\u6f20\u7684\u65c5\u884c\u8005\u3002" },
			{ "15\u6843\u8272\u8759\u8760",
					"\u88ab\u6076\u9b54\u9b45\u60d1\u8fc7\u6e38\u79bb\u72b6\u6001\u7684\u8759\u8760\uff0c\u5438\u6536\u4e86\u5f3a\u5927\u7684\u529b\u91cf\uff0c\u4f46\u662f\u5374\u65e0\u76ee\u7684\u7684\u98d8\u52a8\u7740\u3002" },
			{ "16\u591c\u8759\u8760",
					"\u591c\u8759\u8760\u662f\u7eaf\u7cb9\u7684\u591c\u884c\u751f\u7269,\u767d\u5929\u4ece\u6765\u5c31\u770b\u4e0d\u5230\u5b83\u7684\u5f71\u5b50." },
			{ "17\u5438\u8840\u8759\u8760",
					"\u5438\u8840\u8759\u8760\u662f\u79cd\u5371\u9669\u7684\u55dc\u8840\u751f\u7269,\u7ecf\u5e38\u653b\u51fb\u4eba\u7c7b\u548c\u5176\u5b83\u751f\u7269" },
			{ "18\u5e7d\u7075",
					"\u5730\u7f1a\u7075\u662f\u6b7b\u540e\u5bf9\u4eba\u95f4\u8fd8\u6709\u7737\u604b\u7684\u4eba\u4eec\u7684\u601d\u5ff5\u96c6\u5408\u4f53\u3002" },
			{ "19\u95ea\u7075",
					"\u95ea\u7075\u5728\u6c99\u6f20\u4e2d\u5ffd\u9690\u5ffd\u73b0\u663e\u5f97\u975e\u5e38\u795e\u79d8,\u5176\u5b9e\u4ed6\u4eec\u662f\u6765\u81ea\u5916\u592a\u7a7a\u7684\u5916\u661f\u751f\u7269\u3002" },
			{ "1a\u9b3c\u592a\u90ce",
					"\u98d8\u98d8\u60a0\u60a0\uff0c\u6b32\u53bb\u8fd8\u7559\uff0c\u80cc\u540e\u4e00\u5200\uff0c\u5c0f\u547d\u6ca1\u6709\u3002" },
			{ "1b\u5e7d\u7075\u5c60\u592b",
					"\u4ee4\u4eba\u5bb3\u6015\u7684\u5e7d\u7075\u4e5f\u6709\u5bb3\u6015\u7684\u4e1c\u897f\uff0c\u90a3\u5c31\u662f\u5e7d\u7075\u5c60\u592b\uff0c\u636e\u8bf4\u4ed6\u7684\u65a7\u5934\u8fde\u84b8\u6c7d\u90fd\u80fd\u5288\u5f00" },
			{ "1c\u7638\u817f\u5e72\u5c38",
					"\u7638\u817f\u5e72\u5c38\u539f\u672c\u662f\u6c89\u7761\u5728\u68ee\u6797\u6df1\u5904\u9057\u8ff9\u4e2d\u7684\u53e4\u4ee3\u4eba\u9057\u4f53,\u5728\u68ee\u6797\u4e2d\u5f98\u5f8a\u5728\u653b\u51fb\u4eba\u7c7b\u3002" },
			{ "1d\u6728\u4e43\u4f0a",
					"\u6728\u4e43\u4f0a\u662f\u957f\u7720\u5728\u6c99\u6f20\u91d1\u5b57\u5854\u4e2d\u53e4\u4ee3\u738b\u56fd\u7684\u56fd\u738b,\u4ed6\u4e3a\u4e86\u518d\u6b21\u593a\u56de\u738b\u4f4d\u800c\u590d\u6d3b\u4e86\u3002" },
			{ "1e\u6728\u4e43\u4f0a\u5927\u738b",
					"\u662f\u4ed6\uff0c\u5524\u9192\u4e86\u6240\u6709\u7684\u6728\u4e43\u4f0a\uff0c\u4f46\u662f\u5374\u6ca1\u6709\u4eba\u77e5\u9053\u2026\u2026\u2026\u2026\u4ed6\u662f\u600e\u4e48\u9192\u6765\u7684\u3002" },
			{ "1f\u86c7\u5973",
					"\u6f02\u4eae\u7684\u86c7\u5973\u603b\u662f\u88ab\u5f88\u591a\u4eba\u8bef\u4f1a\uff0c\u9a71\u8d76\u3002" },
			{ "20\u6811\u5996",
					"\u6811\u5996\u62e5\u6709\u7740\u5996\u8273\u7684\u5916\u8c8c,\u4e13\u95e8\u8bf1\u60d1\u8fc7\u5f80\u7684\u65c5\u884c\u8005\u3002" },
			{ "21\u5a1c\u8fe6\u5973\u738b",
					"\u4eba\u8eab\u86c7\u5c3e\u7684\u5973\u5996,\u662f\u4f20\u8bf4\u4e2d\u5a1c\u8fe6\u65cf\u7684\u9996\u9886\u3002" },
			{ "22\u7f8e\u675c\u6c99",
					"\u6ca1\u4eba\u89c1\u8fc7\u5979\u7684\u6837\u5b50\uff0c\u6216\u8005\u8bf4\u6ca1\u4eba\u89c1\u8fc7\u5979\u73b0\u5728\u8fd8\u6d3b\u7740\uff0c\u603b\u662f\u5728\u96fe\u4e2d\u7684\u5979\uff0c\u795e\u79d8\u7f8e\u4e3d\u3002" },
			{ "23\u62c9\u7c73\u5a05",
					"\u5916\u8868\u7f8e\u4e3d\uff0c\u86c7\u874e\u5fc3\u80a0\u7684\u5973\u5996\uff0c\u4e0d\u77e5\u591a\u5c11\u751f\u547d\u846c\u9001\u5728\u5979\u7684\u7ea2\u8273\u4e4b\u4e0b\u3002" },
			{ "24\u6d41\u6c99\u6ce5\u6d46\u602a",
					"\u6d41\u6c99\u602a\u662f\u6f5c\u4f0f\u5728\u6c99\u5c42\u4e0b\u7684\u602a\u7269,\u4f1a\u628a\u8d70\u8fd1\u4ed6\u5de2\u7a74\u9644\u8fd1\u7684\u751f\u7269\u62c9\u8fdb\u5b83\u5236\u9020\u7684\u6d41\u6c99\u4e2d\u3002" },
			{ "25\u6cbc\u6cfd\u6ce5\u6d46\u602a",
					"\u5c45\u4f4f\u5728\u4e1b\u6797\u6cbc\u6cfd\u4e2d\u7684\u51f6\u66b4\u602a\u7269,\u7ecf\u5e38\u628a\u6765\u6cbc\u6cfd\u8fb9\u996e\u6c34\u7684\u751f\u7269\u62d6\u8fdb\u6cbc\u6cfd\u6df1\u5904\u2026" },
			{ "26\u706b\u7130\u6ce5\u6d46\u602a",
					"\u5ca9\u6d46\u602a\u662f\u5728\u706b\u5c71\u55b7\u53d1\u7684\u65f6\u5019\u8bde\u751f\u7684\u5996\u602a,\u4ed6\u7684\u4f53\u8868\u6e29\u5ea6\u5c31\u53ef\u4ee5\u7194\u5316\u94a2\u94c1\u3002" },
			{ "27\u6ce5\u5df4\u8d85\u4eba",
					"\u6ce5\u5df4\u8d85\u4eba\u5bf9\u81ea\u5df1\u7684\u4f53\u529b\u975e\u5e38\u6709\u81ea\u4fe1" },
			{ "28\u7ea2\u83b2\u9b54\u795e",
					"\u706b\u7130\u4e2d\u8bde\u751f\u7684\u6076\u7075\uff0c\u707c\u70e7\u4e00\u767e\u904d\u963f\u4e00\u767e\u904d\u3002" },
			{ "29\u82cd\u708e\u9b54\u795e",
					"\u53f7\u79f0\u4e0d\u706d\u4e4b\u706b\u7684\u82cd\u708e\uff0c\u4ed6\u7684\u9ad8\u70ed\u8db3\u4ee5\u878d\u5316\u4e00\u5207\uff0c\u4ece\u4e2d\u8bde\u751f\u7684\u9b54\u795e\u66f4\u662f\u4eba\u95f4\u5669\u68a6\u3002" },
			{ "2a\u51b0\u7ed3\u9b54\u795e",
					"\u4ece\u4e07\u5e74\u51b0\u971c\u4e2d\u7834\u88c2\u800c\u51fa\u7684\u9b54\u795e\uff0c\u6240\u5230\u4e4b\u5904\uff0c\u6676\u83b9\u4e00\u7247\u3002" },
			{ "2b\u96f7\u683c\u8389\u5854\uff08\u4eba\u578b\uff09",
					"\u5c45\u4f4f\u5728\u5669\u68a6\u4e4b\u57ce\u7684\u8ff7\u4e4b\u5c11\u5973\u3002" },
			{ "2c\u96f7\u683c\u8389\u5854\uff08\u9f99\u578b\uff09",
					"\u5669\u68a6\u4e4b\u57ce\u7684\u6050\u6016\u5de8\u9f99\u3002" },
			{ "2c\u706b\u7130\u98de\u9f99",
					"\u5728\u706b\u7130\u4e2d\u5de8\u5927\u9ed1\u5f71\u7684\u6b63\u4f53\uff0c\u4e00\u5207\u751f\u7269\u671b\u800c\u5374\u6b65\u7684\u9f99\u65cf\u3002" },
			{ "2c\u5bd2\u51b0\u98de\u9f99",
					"\u751f\u6d3b\u5728\u6781\u5730\u7684\u9f99\u65cf\uff0c\u5728\u51b0\u5929\u96ea\u5730\u4e2d\u751f\u6d3b\u7684\u5de8\u5927\u751f\u7269\u3002" },
			{ "2c\u9ed1\u6697\u98de\u9f99",
					"\u5728\u9ed1\u6697\u7684\u5730\u72f1\u751f\u6d3b\u7684\u6050\u6016\u751f\u7269\uff0c\u53ef\u6015\u7684\u529b\u91cf\u4ee4\u4eba\u671b\u800c\u751f\u754f\u3002" } };

	/**
	 * Marks with 1 each entry whose monster has been loaded through loadTemplate.
	 */
	static byte[] seenMonsters = new byte[monsterInfo.length];

	static final short[][] keyCodes = { { 3839, 1 }, { 3584, 1 }, { 3585, 1 }, { 3586, 1 }, { 7423, 2 }, { 7168, 2 }, { 7169, 2 }, { 7170, 2 },
			{ 7679, 3 }, { 7424, 3 }, { 7425, 3 }, { 8191, 4 }, { 7936, 4 }, { 7937, 4 }, { 7938, 4 }, { 8703, 5 }, { 8448, 5 },
			{ 8449, 5 }, { 8450, 5 }, { 9215, 6 }, { 8960, 6 }, { 8961, 6 }, { 8962, 6 }, { 8963, 6 }, { 8959, 7 }, { 8704, 7 },
			{ 8705, 7 }, { 8706, 7 }, { 7935, 9 }, { 7680, 9 }, { 7681, 9 }, { 9983, 10 }, { 9728, 10 }, { 9729, 10 }, { 9730, 10 },
			{ 9731, 10 }, { 9471, 12 }, { 9216, 12 }, { 9217, 12 }, { 9218, 12 }, { 8447, 13 }, { 8193, 13 }, { 8192, 13 }, { 12799, 31 },
			{ 13055, 32 }, { 12800, 32 }, { 13055, 32 }, { 12801, 32 } };

	static final byte KIND_NONE = 0;

	static final byte KIND_FIRST = 1;

	static final byte KIND_SECOND = 2;

	static final byte KIND_THIRD = 3;

	/**
	 * Grouped by the ACTION_IDS position of a type, with one row per variant chosen by the high
	 * byte of the type value. Column 6 of each row selects the spriteData row and the seenMonsters
	 * entry.
	 */
	static final short[][][] templates = { { { 1, 5, 150, 150, 2, 0, 0, 1, 5, 5, 5, 5, 5 },
			{ 1, 5, 150, 150, 2, 0, 6, 7, 5, 5, 5, 5, 5 } },
			{ { 36, 8, 200, 200, 3, 1, 1, 3, 82, 5, 5, 72, 5, 5 }, { 36, 8, 200, 200, 3, 1, 5, 10, 82, 5, 5, 72, 5, 5 } },
			{ { 36, 10, 200, 200, 4, 1, 2, 5, 82, 5, 5, 72, 5, 5 }, { 36, 50, 400, 400, 6, 1, 3, 12, 82, 5, 5, 72, 5, 5 },
					{ 36, 70, 400, 400, 6, 1, 11, 13, 82, 5, 5, 72, 5, 5 } },
			{ { 36, 12, 200, 200, 4, 1, 4, 2, 82, 5, 5, 72, 5, 5 }, { 36, 10, 500, 500, 12, 1, 12, 6, 82, 5, 5, 72, 5, 5 } },
			{ { 36, 60, 300, 300, 10, 1, 9, 4, 82, 5, 5, 72, 5, 5 }, { 36, 60, 300, 300, 8, 1, 10, 6, 82, 5, 5, 72, 5, 5 } },
			{ { 36, 70, 250, 250, 6, 1, 7, 0, 82, 5, 5, 72, 5, 5 }, { 36, 70, 400, 400, 8, 1, 8, 8, 82, 5, 5, 72, 5, 5 } },
			{ { 21, 42, 1300, 1300, 34, 0, 34, 1, 1, 41, 1, 1 }, { 4, 2, 4400, 4400, 100, 0, 25, 33, 5, 5, 44, 5, 5 },
					{ 28, 56, 3100, 3100, 45, 0, 26, 34, 1, 1, 63, 1, 1 }, { 31, 62, 3178, 3178, 55, 0, 27, 34, 1, 1, 86, 1, 1 } },
			{ { 20, 40, 1100, 1100, 32, 0, 28, 21, 5, 5, 62, 1, 1 }, { 23, 46, 2000, 2000, 36, 0, 29, 133, 5, 5, 80, 1, 1 },
					{ 42, 84, 7000, 7000, 110, 0, 30, 32, 5, 5, 56, 5, 5 } },
			{ { 18, 36, 920, 920, 28, 0, 31, 22, 5, 5, 64, 1, 1 }, { 7, 14, 400, 400, 13, 0, 32, 8, 5, 5, 80, 1, 1 },
					{ 43, 200, 8200, 8200, 120, 0, 33, 3, 5, 5, 43, 5, 5 }, { 26, 52, 2900, 2900, 42, 0, 34, 137, 5, 5, 61, 1, 1 },
					{ 29, 58, 3400, 3400, 48, 0, 35, 20, 5, 5, 83, 5, 5 } },
			{ { 15, 30, 750, 750, 25, 0, 36, 51, 5, 5, 8, 2, 2 }, { 10, 20, 500, 500, 18, 0, 37, 5, 5, 5, 60, 1, 1 },
					{ 24, 48, 1880, 1880, 34, 0, 38, 138, 5, 5, 71, 1, 1 }, { 38, 76, 5000, 5000, 70, 0, 39, 73, 5, 5, 1, 5, 5 } },
			{ { 30, 60, 3650, 3650, 52, 0, 40, 20, 5, 5, 88, 0, 1 }, { 35, 70, 4220, 4220, 60, 0, 41, 87, 5, 5, 65, 1, 1 },
					{ 4, 2, 50, 50, 10, 0, 42, 0, 100, 100, 23, 100, 100 } },
			{ { 46, 92, 9999, 9999, 140, 0, 43, 44, 10, 10, 45, 10, 10 } },
			{ { 47, 92, 18000, 18000, 180, 0, 44, 42, 100, 100, 90, 100, 100 },
					{ 45, 100, 14000, 14000, 150, 0, 45, 48, 5, 5, 135, 5, 5 },
					{ 49, 100, 22000, 22000, 220, 0, 46, 116, 5, 5, 75, 5, 5 },
					{ 50, 100, 22000, 22000, 250, 0, 47, 91, 5, 5, 66, 5, 5 } } };

	/**
	 * Rows copied into aiParams, in the layout described there. The pairs from index 6 onward are
	 * the weighted behaviour choices tested by runAi.
	 */
	static final byte[][] spriteData = { { 0, 40, 0, 4, 0, 60, 1, 10, 2, 20 }, { 0, 40, 0, 4, 0, 60, 1, 20, 2, 5 },
			{ 0, 40, 0, 4, 0, 60, 1, 20, 2, 5 }, { 0, 40, 0, 4, 0, 60, 1, 20, 2, 5 }, { 0, 50, 0, 4, 0, 60, 1, 20, 2, 5 },
			{ 0, 60, 0, 4, 0, 100, 1, 0, 2, 5 }, { 0, 80, 0, 4, 0, 100, 1, 0, 2, 5 }, { 0, 40, 0, 4, 0, 100, 1, 0, 2, 5 },
			{ 0, 40, 0, 4, 0, 100, 1, 0, 2, 5 }, { 0, 60, 0, 4, 0, 100, 1, 0, 2, 5 }, { 0, 40, 0, 4, 0, 100, 1, 0, 2, 5 },
			{ 0, 60, 0, 4, 0, 100, 1, 0, 2, 5 }, { 0, 60, 0, 4, 0, 100, 1, 0, 2, 5 } };

	static final short[][] pointTable = { { 5, 76, 1, 0 } };

	static final byte[] SPAWN_TABLE = { 9, 1, 1, 0, 9, 3, 1, 0, 9, 5, 1, 0, 9, 9, 1, 0, 12, 1, 1, 0, 12, 2, 1, 0, 13, 2, 1, 0,
			13, 4, 1, 0, 13, 6, 1, 2, 15, 2, 1, 1, 15, 6, 1, 4, 15, 7, 1, 3, 16, 100, 5, 10, 17, 1, 1, 0, 17, 3, 1, 0,
			17, 6, 1, 0, 17, 9, 1, 0, 17, 11, 1, 0, 17, 17, 1, 0, 17, 19, 1, 5, 17, 21, 1, 5, 17, 23, 1, 5, 17, 25, 1,
			5, 17, 28, 1, 4, 17, 29, 1, 3, 17, 37, 1, 6, 17, 38, 1, 7, 17, 40, 1, 7, 5, 3, 1, 5, 5, 4, 1, 9, 5, 5, 1, 8 };

	static final byte[] SPAWN_TABLE_B = { 9, 1, 1, 0, 9, 3, 1, 0, 9, 6, 1, 0, 9, 9, 1, 0, 12, 1, 1, 0, 12, 2, 1, 0, 13, 2, 1, 0, 13,
			4, 1, 0, 13, 6, 1, 2, 15, 2, 1, 1, 15, 3, 1, 1, 16, 100, 5, 10, 17, 1, 1, 0, 17, 2, 1, 0, 17, 4, 1, 0, 17,
			6, 1, 5, 17, 8, 1, 5, 17, 10, 1, 5, 17, 12, 1, 5, 17, 13, 1, 5, 5, 3, 1, 5, 5, 4, 1, 9, 5, 5, 1, 8 };

	// Rules per actor type, 4 bytes each: animation, frame (>99 = any), rule kind, parameter
	static byte[][] actionRules = { new byte[0], { 1, 1, 1, 1, 2, 100, 1, 1 }, { 2, 2, 1, 0 },
			{ 2, 2, 1, 0, 3, 2, 1, 13, 3, 3, 1, 13, 3, 4, 1, 14 },
			{ 1, 2, 1, 13, 2, 4, 1, 10, 2, 5, 1, 11, 2, 6, 1, 12, 2, 9, 4, 4 },
			{ 1, 2, 1, 13, 1, 4, 1, 13, 2, 5, 1, 10, 2, 7, 1, 11, 2, 8, 1, 12, 2, 9, 4, 5 }, { 1, 1, 1, 1 }, { 2, 2, 1, 7 },
			new byte[0], { 2, 2, 1, 7 }, { 2, 2, 1, 3 }, { 0, 9, 5, 0, 1, 100, 1, 10, 6, 0, 1, 11 }, { 2, 2, 1, 7 },
			{ 2, 2, 1, 7 }, { 0, 100, 1, 8 }, new byte[0], new byte[0], { 0, 0, 1, 11 },
			{ 0, 0, 1, 14, 0, 2, 1, 14, 0, 4, 1, 14, 0, 6, 1, 14, 0, 8, 1, 14, 0, 10, 1, 14, 0, 12, 1, 14, 1, 0, 1, 11,
					1, 2, 1, 11, 2, 0, 1, 11, 2, 2, 1, 11 },
			{ 1, 0, 1, 3, 1, 2, 1, 3, 1, 4, 1, 3, 1, 6, 1, 9, 1, 8, 1, 9, 1, 10, 1, 9, 1, 12, 1, 9, 1, 14, 1, 9, 1, 16,
					1, 9, 2, 100, 1, 9 }, { 0, 100, 1, 8 }, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
			new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], { 6, 2, 2, 11, 5, 17, 6, 32 },
			{ 2, 2, 1, 3, 3, 10, 1, 3, 3, 12, 1, 4, 3, 14, 1, 12, 3, 16, 1, 12, 3, 18, 1, 12, 3, 20, 1, 13 },
			{ 1, 0, 2, 34 }, { 0, 10, 6, 3, 1, 3, 6, 3 } };

	/**
	 * Rows {x, y, width, height, pushX, pushY} for hit rules (kind 1). x and y are offsets from
	 * the attacker, mirrored by checkHit for the other facing. pushX becomes the victim's velX and
	 * pushY its fallSpeed.
	 */
	static final short[][] hitBoxes = { { 0, -5, 45, 10, 0, 0 }, { 0, -5, 45, 10, 2, -15 }, { 0, -5, 65, 10, 5, -10 },
			{ 0, -5, 60, 10, 2, -15 }, { 0, -5, 70, 10, 2, -10 }, { -45, -5, 90, 10, 0, 0 }, { 0, -5, 100, 10, 0, -5 },
			{ 0, -5, 70, 10, 0, 0 }, { 0, -5, 45, 10, 2, -10 }, { -45, -5, 45, 10, -2, -10 }, { 50, -5, 40, 10, 0, 0 },
			{ 60, -5, 40, 10, 0, 0 }, { 70, -5, 40, 10, 0, 0 }, { 0, -5, 60, 10, 0, 0 }, { 0, -5, 60, 10, 2, -10 },
			{ -88, -50, 176, 100 } };

	/**
	 * For rule kind 4, a monster moves by [0] along its facing and by [1] vertically.
	 */
	static final byte[][] moveOffsets = { { 40, 0 }, { 4, -5 }, { 3, 2 }, { 2, 5 }, { 84, 0 }, { 65, 0 } };

	static final short[][][] stageLayouts = { { { 29, 0, 0, 0, 22, 120, 220, 2, 25, 450, 196, 3, 22, 600, 202, 0, 23, 100, 202, 1,
			23, 200, 202, 1, 23, 205, 220, 1, 23, 400, 220, 1, 23, 405, 200, 1, 23, 600, 190, 1, 23, 800, 198, 1, 23,
			710, 95, 1 },
			{ 29, 0, 0, 0, 22, 120, 220, 0, 22, 400, 210, 2, 22, 490, 220, 1, 22, 750, 220, 3, 23, 100, 202, 1, 23, 200,
					202, 1, 23, 205, 220, 1, 23, 400, 220, 1, 23, 405, 200, 1, 23, 600, 190, 1, 23, 800, 198, 1, 23, 710, 95, 1 },
			{ 29, 0, 0, 0, 22, 70, 220, 2, 22, 400, 208, 1, 22, 700, 212, 3, 23, 100, 95, 1, 23, 120, 95, 1, 23, 205,
					220, 1, 23, 400, 220, 1, 23, 405, 200, 1, 23, 600, 190, 1, 23, 800, 198, 1, 23, 710, 200, 1 }, { 29, 0, 0, 0 },
			new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], { 29, 0, 0, 0 },
			new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
			new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
			new short[0], new short[0], new short[0], new short[0], new short[0], new short[0] },
			{ { 29, 0, 0, 0 }, { 29, 0, 0, 0 }, { 29, 0, 0, 0 }, { 29, 0, 0, 0 }, new short[0], new short[0], new short[0],
					new short[0], new short[0], new short[0], { 29, 0, 0, 0 }, new short[0], new short[0], new short[0],
					new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
					new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
					new short[0], new short[0], new short[0] } };

	static final short[][][] layerTable = { { new short[0], new short[0], new short[0], { 1 }, { 6, 1 }, { 6, 257 }, { 3, 10 }, { 3 },
			{ 5, 268 }, { 5, 259 }, { 5, 259 }, { 514, 259 }, { 5, 259 }, { 262 }, { 262, 769 }, { 769 }, { 261 }, { 10 }, { 10 }, { 265 },
			{ 265 }, { 260, 778 }, { 260, 778 }, { 519, 1034, 1030 }, { 519, 1034 }, { 516, 13 }, { 519, 269 }, { 519, 516 },
			{ 519, 516 }, { 516, 269 }, { 519, 269 } },
			{ new short[0], new short[0], new short[0], { 513 }, { 774 }, { 774, 513 }, { 3, 258 }, { 258 }, { 5, 12 }, { 515, 12 },
					{ 515, 12 }, { 515, 12 }, { 5, 268 }, { 7 }, { 7, 4 }, { 4 }, { 517 }, { 10 }, { 524 }, { 9 }, { 9 }, { 519, 1030 }, { 1034, 1030 },
					{ 519, 1034, 1030 }, { 519, 1034 }, { 516, 13 }, { 519, 269 }, { 519, 516 }, { 519, 516 }, { 516, 269 }, { 519, 269 } } };

	// Reads the last four key presses and their hold times to pick a command
	public static final int pickAction()
	{
		// j, k and l are the three slots before keyIndex in the 4-entry key ring buffer, oldest
		// first. Adding 4 keeps the remainder non-negative: with keyIndex 1 they are 2, 3 and 0.
		int j = ((GameScreen.keyIndex - 3) + 4) % 4;
		int k = ((GameScreen.keyIndex - 2) + 4) % 4;
		int l = ((GameScreen.keyIndex - 1) + 4) % 4;

		// A 13 or 19 right after a briefly held 19 yields command 13 before any other pattern is
		// tested.
		if (GameScreen.keyCodes[GameScreen.keyIndex] == 13 || GameScreen.keyCodes[GameScreen.keyIndex] == 19)
		{
			if (GameScreen.keyCodes[l] == 19)
			{
				// A hold count below 3 counts as a tap. Most single-key commands require it, so a
				// held key yields 0.
				if (GameScreen.keyHold[l] < 3)
					return Actor.STATE_SPECIAL;
			}
		}
		if (GameScreen.keyCodes[GameScreen.keyIndex] == 1)
		{
			// Code 1 right after a 19, with the current key not yet held, gives command 6 instead
			// of 1.
			if (GameScreen.keyCodes[((GameScreen.keyIndex - 1) + 4) % 4] == 19 && GameScreen.keyHold[GameScreen.keyIndex] == 0)
				return Actor.STATE_IDLE;
			else if (GameScreen.keyHold[GameScreen.keyIndex] < 3)
				return Actor.STATE_WALK;
		} else if (GameScreen.keyCodes[GameScreen.keyIndex] == 2)
		{
			if (GameScreen.keyHold[GameScreen.keyIndex] < 3)
				return Actor.STATE_CHASE;
		} else if (GameScreen.keyCodes[GameScreen.keyIndex] == 3)
		{
			if (GameScreen.keyHold[GameScreen.keyIndex] < 3)
				return Actor.STATE_ATTACK;
		} else if (GameScreen.keyCodes[GameScreen.keyIndex] == 4)
		{
			if (GameScreen.keyHold[GameScreen.keyIndex] < 3)
				return Actor.STATE_HURT;
		} else if (GameScreen.keyCodes[GameScreen.keyIndex] == 19)
		{
			if (GameScreen.keyHold[GameScreen.keyIndex] < 3)
				return Actor.STATE_DYING;
		} else if (GameScreen.keyCodes[GameScreen.keyIndex] == 5 || GameScreen.keyCodes[GameScreen.keyIndex] == 13)
		{
			// For codes 5 and 13 the earlier keys decide: a long previous hold (over 4, or over 8
			// two keys back) gives 8, a double 2 or double 1 gives 9, a 4 then 3 gives 10, and 3,
			// 4, 2 or 3, 4, 1 within 12 hold ticks of the first give 11 or 12.
			if (GameScreen.keyHold[l] > 4)
			{
				if (GameScreen.keyHold[GameScreen.keyIndex] < 3)
					return Actor.STATE_JUMP;
			} else if (GameScreen.keyHold[k] > 8)
			{
				if (GameScreen.keyHold[GameScreen.keyIndex] < 3)
					return Actor.STATE_JUMP;
			} else if ((GameScreen.keyCodes[l] == 2 && GameScreen.keyCodes[k] == 2) || (GameScreen.keyCodes[l] == 1 && GameScreen.keyCodes[k] == 1))
				return Actor.STATE_FALL;
			else if (GameScreen.keyCodes[l] == 3 && GameScreen.keyCodes[k] == 4)
				return Actor.STATE_GUARD;
			else if (GameScreen.keyHold[j] < 12 && GameScreen.keyCodes[k] == 4 && GameScreen.keyCodes[j] == 3)
			{
				if (GameScreen.keyCodes[l] == 2)
					return Actor.STATE_CAST;
				else if (GameScreen.keyCodes[l] == 1)
					return Actor.STATE_RETREAT;
			}

			// With no sequence matched, a tapped 5 or 13 falls back to command 8.
			if (GameScreen.keyHold[GameScreen.keyIndex] < 3)
				return Actor.STATE_JUMP;
		}

		// 0 means no command. update also forces 0 under some event flags.
		return 0;
	}

	/**
	 * Initialises an actor from a spawn array. The low byte of values[0] becomes the type, while
	 * the full value goes to loadTemplate so its high byte can choose a variant. The animation
	 * starts at -1, so the caller must call setAction before the actor is drawn.
	 */
	public void loadState(int[] values, int mode)
	{
		property = new int[values.length];
		property[0] = values[0] & 255;
		for (int j = 1; j < property.length; j++)
		{
			property[j] = values[j];
		}
		property[1] = -1;
		duration = 0;
		frameTime = 0;
		// -2 keeps draw from chaining anywhere until setAction loads a real next action.
		nextAction = -2;
		loadTemplate(values[0]);
	}

	/**
	 * Classifies by type, first matching test wins: 0 is the player, 2 is the template monsters
	 * (exactly the ACTION_IDS types), 4 is types 22..25, 3 is type 11, and everything else, such
	 * as 8 or 14, is 1. tickLogic, isBusy, checkHit and moveTowards branch on this value.
	 */
	public int getCategory()
	{
		if (property[0] == 0)
			return 0;
		if (property[0] < 11 && property[0] != 8)
			return 2;
		if (property[0] == 12 || property[0] == 13)
			return 2;
		if (property[0] > 30 && property[0] < 33)
			return 2;
		if (property[0] > 16 && property[0] < 22)
			return 1;
		if (property[0] > 21 && property[0] < 26)
			return 4;
		if (property[0] == 11)
			return 3;
		return 1;
	}

	/**
	 * Moves an actor by tile data and keeps a marker in GameScreen.tileMap. The cell under the old
	 * position is cleared only if it holds this actor's marker -data[4]-2; the new cell gets the
	 * marker unless facing is 255. A tile coordinate t becomes pixel t*16+8, the cell centre, so
	 * tile 4 gives x 72 and marker value 3 is stored as -5.
	 */
	public void applyUpdate(int[] data)
	{
		{
			int col;
			col = property[2] / 16;
			int row = property[3] / 16;
			if (row < GameScreen.tileMap.length && col < GameScreen.tileMap[0].length)
			{
				if (GameScreen.tileMap[row][col] == -data[4] - 2)
				{
					GameScreen.tileMap[row][col] = -1;
				}
			}
		}
		// 255 in data[0] keeps the current position and only updates facing, animation and the
		// marker.
		if (data[0] != 255)
		{
			property[2] = (data[0] << 4) + 8;
			property[3] = (data[1] << 4) + 8;
		}
		property[4] = data[2];
		property[1] = data[3];
		int col;
		col = property[2] / 16;
		int row = property[3] / 16;
		if (property[4] != 255)
		{
			GameScreen.tileMap[row][col] = (byte) (-data[4] - 2);
		}
	}

	/**
	 * Fills stats for the actor's type. The player copies playerTemplates, or the saved
	 * GameScreen.statValues when a reset was requested. Other types search ACTION_IDS by the low
	 * byte and copy the template variant and its AI row; types not in ACTION_IDS keep their
	 * previous stats.
	 */
	public void loadTemplate(int type)
	{
		if (property[0] == 0)
		{
			stats = new int[playerTemplates[type].length];
			if (!GameScreen.resetRequest)
			{
				for (int j = 0; j < stats.length; j++)
				{
					stats[j] = playerTemplates[type][j];
				}
				stats[2] = XP_THRESHOLDS[stats[0]];
				// Difficulty 1 overrides stats[3], which the player's skill cost is paid from.
				if (GameScreen.difficulty == 1)
				{
					stats[3] = 10;
				}
			} else
			{
				for (int k = 0; k < stats.length; k++)
				{
					stats[k] = GameScreen.statValues[k];
				}
			}
		} else
		{
			for (int j = 0; j < ACTION_IDS.length; j++)
			{
				if ((type & 255) == ACTION_IDS[j])
				{
					// The high byte of type picks the variant row inside the template group for
					// this type.
					stats = new int[templates[j][type >> 8].length];
					for (int k = 0; k < stats.length; k++)
					{
						stats[k] = templates[j][type >> 8][k];
					}
					// aiParams is copied per actor because runAi increments its counters and
					// rewrites its mode; sharing the spriteData row would let monsters disturb
					// each other.
					aiParams = new byte[spriteData[stats[6]].length];
					for (int k = 0; k < aiParams.length; k++)
					{
						aiParams[k] = spriteData[stats[6]][k];
					}
					seenMonsters[stats[6]] = 1;
					break;
				}
			}
		}
		// Timers are created only once, so a type change through rule kind 6 or a -2 row reloads
		// stats but keeps running statuses.
		if (statusTimers == null)
		{
			initTimers();
		}
	}

	public void initTimers()
	{
		statusTimers = new int[3][2];
		statusTimerSlot = 0;
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 2; j++)
			{
				statusTimers[i][j] = -1;
			}
	}

	/**
	 * Adds a status only if no slot already holds it, so repeated hits do not restart an active
	 * timer. A new status takes the round-robin slot with tick -1, which updateTimers raises to 0
	 * on its first call; with all three slots busy the oldest-written slot is replaced.
	 */
	public void startTimer(int status)
	{
		int slot = 0;
		for (; slot < statusTimers.length; slot++)
		{
			if (statusTimers[slot][0] == status)
				break;
		}
		if (slot == statusTimers.length)
		{
			statusTimers[statusTimerSlot][0] = status;
			statusTimers[statusTimerSlot][1] = -1;
			statusTimerSlot++;
			if (statusTimerSlot > statusTimers.length - 1)
				statusTimerSlot = 0;
		}
	}

	/**
	 * Advances every active timer once per call. A timer starting at -1 applies its effect on 81
	 * calls (ticks 0..80) and on the 82nd clears its overlay flag and frees the slot.
	 */
	public void updateTimers()
	{
		for (int i = 0; i < statusTimers.length; i++)
		{
			if (statusTimers[i][0] > -1)
			{
				statusTimers[i][1]++;
				if (statusTimers[i][1] > 80)
				{
					switch (statusTimers[i][0])
					{
						case 1:
							flags &= ~0x8000;
							break;
						case 2:
							flags &= ~0x10000;
							break;
						case 3:
							flags &= ~0x20000;
							break;
						case 4:
							flags &= ~0x40000;
							break;
					}
					statusTimers[i][0] = -1;
				} else
				{
					switch (statusTimers[i][0])
					{
						case 1:
						{
							// The immunity checks only break out of the switch, so an immune
							// actor's timer still counts down and expires normally.
							if (property[0] == 0 && armor != null && (armor.hasEffect(110) || armor.hasEffect(121)))
								break;
							if (getCategory() == 2 && (stats[6] == 27 || stats[6] == 21 || stats[6] == 4 || stats[6] == 39 || stats[6] == 42 || stats[6] == 30 || stats[6] == 43 || stats[6] == 44 || stats[6] == 35))
								break;
							// Status 1 lowers each speed by 1 per tick down to 1 and keeps the
							// sign, so a velX of -5 becomes -4. A speed of 0 stays 0.
							int speedX = Math.abs(velX);
							int speedY = Math.abs(velY);
							if (speedX > 1)
								speedX--;
							if (speedY > 1)
								speedY--;
							velX = (velX > 0) ? speedX : -speedX;
							velY = (velY > 0) ? speedY : -speedY;
							if ((flags & 32768) == 0)
							{
								flags |= 32768;
							}
						}
						break;

						case 2:
						{
							if (property[0] == 0 && armor != null && (armor.hasEffect(113) || armor.hasEffect(121)))
								break;
							if (getCategory() == 2 && (stats[6] == 27 || stats[6] == 21 || stats[6] == 4 || stats[6] == 39 || stats[6] == 42 || stats[6] == 30 || stats[6] == 43 || stats[6] == 44))
								break;
							// Status 2 zeroes both velocities on every tick, holding the actor in
							// place for the timer's length.
							velY = 0;
							velX = 0;
							if ((flags & 65536) == 0)
							{
								flags |= 65536;
							}
						}
						break;

						case 3:
						{
							if (property[0] == 0 && armor != null && (armor.hasEffect(112) || armor.hasEffect(121)))
								break;
							if (getCategory() == 2 && (stats[6] == 27 || stats[6] == 21 || stats[6] == 4 || stats[6] == 39 || stats[6] == 42 || stats[6] == 30 || stats[6] == 43 || stats[6] == 44 || stats[6] == 40))
								break;
							// Status 3 deals 2 damage per tick, up to 162 over a full timer.
							takeDamage(2);
							if ((flags & 8192) == 0)
							{
								flags |= 131072;
							}
						}
						break;

						case 4:
						{
							if (property[0] == 0 && armor != null && (armor.hasEffect(111) || armor.hasEffect(121)))
								break;
							if (getCategory() == 2 && (stats[6] == 27 || stats[6] == 21 || stats[6] == 4 || stats[6] == 39 || stats[6] == 42 || stats[6] == 30 || stats[6] == 43 || stats[6] == 44 || stats[6] == 13))
								break;
							// Status 4 holds the actor still the same way as status 2, with its
							// own immunities and overlay bit.
							velY = 0;
							velX = 0;
							if ((flags & 262144) == 0)
							{
								flags |= 262144;
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Frees only the first slot holding the status; startTimer never stores a status twice.
	 */
	public void stopTimer(int status)
	{
		for (int slot = 0; slot < statusTimers.length; slot++)
		{
			if (statusTimers[slot][0] == status)
			{
				statusTimers[slot][0] = -1;
				statusTimers[slot][1] = -1;
				break;
			}
		}
	}

	/** Item's statuses 0 freeze, 1 burn, 2 slow and 3 stun are the timers 4, 3, 1 and 2 here. */
	public void clearStatus(int status)
	{
		int id = new int[] {4, 3, 1, 2}[status];
		stopTimer(id);
		// 0x4000 << id gives 0x8000 for timer 1 up to 0x40000 for timer 4, the same bits
		// updateTimers sets.
		flags &= ~(0x4000 << id);
	}

	/**
	 * Raises the level up to 8 and starts the popup. For the player the XP over the old threshold
	 * carries over: level 1 with 130 XP against 100 becomes level 2 with 30 XP against 300. It
	 * also raises both caps by 10 and refills health and energy to them.
	 */
	void levelUp()
	{
		if (stats[0] < 8)
		{
			stats[0]++;
			levelUpShown = true;
			levelUpTimer = 0;
			if (property[0] == 0)
			{
				stats[12] += 5;
				stats[1] = stats[1] - stats[2];
				stats[2] = XP_THRESHOLDS[stats[0]];
				stats[5] += 10;
				stats[10] += 10;
				stats[4] = stats[5];
				stats[6] = stats[10];
			}
		}
	}

	public void onHit(int i)
	{

	}

	/**
	 * Base health is stats[6] times 5 plus the armor's item stat. Only the strongest of effects
	 * 124 (double), 123 (+50%) and 122 (+20%) applies, and 120 adds 100 afterwards: a base of 300
	 * becomes 600, 450 or 360, then +100.
	 */
	public int getMaxHealth()
	{
		int health = stats[6] * 5;
		if (armor != null)
		{
			health += Item.itemStats[armor.itemId][0];
			if (armor.hasEffect(124))
				health <<= 1;
			else if (armor.hasEffect(123))
				health += health >> 1;
			else if (armor.hasEffect(122))
				health += health / 5;

			if (armor.hasEffect(120))
				health += 100;
		}

		return health;
	}

	/**
	 * Only the strongest armor bonus applies: 127 adds 180, 126 adds 100 and 125 adds 50.
	 */
	public int getAttack()
	{
		int attack = stats[7];
		if (armor != null)
		{
			if (armor.hasEffect(127))
			{
				attack += 180;
			} else if (armor.hasEffect(126))
			{
				attack += 100;
			} else if (armor.hasEffect(125))
			{
				attack += 50;
			}

		}

		return attack;
	}

	public int getEvasion()
	{
		int evasion = stats[8];
		if (armor != null)
		{
			if (armor.hasEffect(119))
				evasion += 100;
		}
		return evasion;
	}

	/**
	 * Returns false without change when health is already at or above the maximum. Otherwise it
	 * adds the amount and clamps, so 95 of 100 healed by 20 ends at 100.
	 */
	public boolean heal(int amount)
	{
		if (stats[5] < getMaxHealth())
		{
			stats[5] += amount;
			if (stats[5] > getMaxHealth())
			{
				stats[5] = getMaxHealth();
			}
			return true;
		}

		return false;
	}

	/**
	 * Like heal but for energy against the cap in stats[10].
	 */
	public boolean addEnergy(int amount)
	{
		if (stats[6] < stats[10])
		{
			stats[6] += amount;
			if (stats[6] > stats[10])
			{
				stats[6] = stats[10];
			}

			return true;
		}

		return false;
	}

	/**
	 * The player loses health from index 4, others from index 2. Results below 1 clamp to 0, so
	 * callers test for 0 to detect defeat.
	 */
	public void takeDamage(int amount)
	{
		int healthIndex = 2;
		if (property[0] == 0)
			healthIndex = 4;
		lastDamage = amount;
		stats[healthIndex] -= amount;
		if (stats[healthIndex] < 1)
		{
			// In stage 10 the actor of type 4 cannot drop below 1 healthIndex.
			if (GameScreen.stageNumber == 10 && property[0] == 4)
				stats[healthIndex] = 1;
			else
				stats[healthIndex] = 0;
		}
	}

	public void useEnergy(int amount)
	{
		stats[6] -= amount;
		if (stats[6] < 0)
			stats[6] = 0;
	}

	/**
	 * The range sits in the high byte of the weapon's category code. No weapon gives 0.
	 */
	public int getWeaponRange()
	{
		if (weapon != null)
		{
			return weapon.getCategoryCode() >> 8;
		} else
			return 0;
	}

	/**
	 * One tick of simulation for this actor. The order matters: the command is read before think,
	 * logic sets velocities before movement, and gravity runs after movement so a landing in this
	 * tick is seen by the monster landing check.
	 */
	public void update()
	{
		prevX = property[2];
		prevY = property[3];
		// Every actor reads the keys, but the result is zeroed under event flags 1024, 1 or 8, or
		// while the actor's animation is -1.
		currentCommand = Actor.pickAction();
		if ((GameScreen.eventFlags & 1024) != 0)
		{
			currentCommand = 0;
		}
		// A leader overrides the target point each tick, so the follower always heads for the
		// leader's current position.
		if (leader != null)
		{
			property[5] = leader.property[2];
			property[6] = leader.property[3];
		}
		if (property[1] == -1 || (GameScreen.eventFlags & 1) == 1)
		{
			currentCommand = 0;
		}
		if ((GameScreen.eventFlags & 8) != 0)
		{
			currentCommand = 0;
		}
		// Only the player turns commands into actions; all actors then run tickLogic.
		if (property[0] == 0)
		{
			think();
		}
		tickLogic();
		if (leader != null)
		{
			moveTowards(leader.property[2], leader.property[3], 4);
		} else
		{
			if (property[5] != 0 || property[6] != 0)
			{
				moveTowards(property[5], property[6], 5);
			}
		}
		int stepX;
		int stepY;
		stepX = velX;
		stepY = velY;
		// Clamps the step so it does not pass the target point: at x 100 with target 103 and velX
		// 5 the step becomes 3.
		if (property[5] != 0 || property[6] != 0)
		{
			if ((property[2] > property[5] && property[2] + velX < property[5]) || (property[2] < property[5] && property[2] + velX > property[5]))
				stepX = property[5] - property[2];
			if ((property[3] > property[6] && property[3] + velY < property[6]) || (property[3] < property[6] && property[3] + velY > property[6]))
				stepY = property[6] - property[3];
		}
		// Unless flag 32 or 64 is set, a blocked step shrinks one pixel at a time, x first and
		// then y, until the destination is inside the walk area. It stops when both reach 0.
		if ((flags & 96) == 0 && (stepX != 0 || stepY != 0))
			while (isBlocked(property[2] + stepX, property[3] + stepY))
			{
				if (stepX > 0)
					stepX--;
				else if (stepX < 0)
					stepX++;
				else if (stepY > 0)
					stepY--;
				else if (stepY < 0)
					stepY++;
				else
					break;
			}

		if (stepX != 0)
			property[2] += stepX;
		property[3] += stepY;
		// A positive fallSpeed means the actor is coming down, which selects action 16.
		if (fallSpeed > 0)
		{
			setAction(16, -1);
		}
		// property[8] is the height above ground (negative is up). Reaching or passing 0 lands the
		// actor and stops the fall.
		property[8] += fallSpeed;
		if (property[8] > 0)
		{
			property[8] = 0;
			fallSpeed = 0;
		}
		// A monster that lands during action 16 switches to action 17, whose duration setAction
		// defaults to 7.
		if (getCategory() == 2 && action == 16 && property[8] == 0)
		{
			setAction(17, -1);
		}

		// Gravity adds 2 per airborne tick. A launch with fallSpeed -10 gives heights -10, -18,
		// -24, -28, -30, -30; from the next tick fallSpeed is positive and action 16 starts.
		if (property[8] != 0)
			fallSpeed += 2;
		// Reaching the target point exactly clears it, so later ticks stop steering.
		if (property[5] != 0 || property[6] != 0)
		{
			if (property[2] == property[5] && property[3] == property[6])
			{
				property[5] = 0;
				property[6] = 0;
				comboTimer = 0;
			}
		}
		actionTicks++;
	}

	/**
	 * Turns the player's command into an action. While walking to a target point the player
	 * ignores input and its status timers pause.
	 */
	public void think()
	{
		if (property[5] != 0 || property[6] != 0)
			return;
		Actor.idleTicks++;
		// Energy regenerates by 2 every 10 scene ticks, up to the cap.
		if (GameScreen.sceneTicks % 10 == 0)
		{
			addEnergy(2);
		}
		// On the ground with no health, action 21 with an endless duration keeps the player on
		// that animation.
		if (property[8] == 0 && stats[4] == 0 && action != 21)
		{
			setAction(21, Integer.MAX_VALUE);
		} else if (property[8] == 0 && stats[6] < 50 && action != 22 && !isBusy())
		{
			setAction(22, 5);
		} else if (pendingAction != 0 && Actor.STATE_SPECIAL != currentCommand)
		{
			if (pendingAction == 5)
			{
				pendingAction = 0;
				setAction(12, -1);
			} else if (pendingAction == 6)
			{
				pendingAction = 0;
				setAction(11, -1);
			} else if (pendingAction == 25)
			{
				setAction(21, 17);
				pendingAction = 0;
			} else if (pendingAction == 26)
			{
				setAction(21, 17);
				pendingAction = 0;
			}
		}
		// Commands need energy above 50 and an animation other than 20 or 24. The four direction
		// commands act only from animation -1, 0 or 1 and only when the velocity on that axis does
		// not already point the other way.
		if (currentCommand != 0 && property[1] != 20 && property[1] != 24 && stats[6] > 50)
		{
			if (property[1] < 2 && currentCommand == 1 && velX > -1)
			{
				setAction(1, -1);
			} else if (property[1] < 2 && currentCommand == 2 && velX < 1)
			{
				setAction(2, -1);
			} else if (property[1] < 2 && currentCommand == 3 && velY > -1)
			{
				setAction(3, -1);
			} else if (property[1] < 2 && currentCommand == 4 && velY < 1)
			{
				setAction(4, -1);
			} else if (property[1] < 2 && currentCommand == 4 && velY < 1)
			{
				setAction(4, -1);
			} else if (property[1] < 2 && currentCommand == 5)
			{
				setAction(19, -1);
			} else if (currentCommand == 8)
			{
				if (property[1] < 2)
				{
					setAction(5, -1);
				}
			} else if (currentCommand == 9)
			{
				// Each special move checks and pays its cost: command 9 costs 5 energy, 10 costs
				// 10, 11 and 12 cost 20, and command 13 costs 5 health.
				if (action != 6 && stats[6] > 4)
				{
					setAction(6, -1);
					useEnergy(5);
				}
			} else if (currentCommand == 10 && stats[6] > 10)
			{
				if (action != 7)
				{
					useEnergy(10);
					setAction(7, -1);
				}
			} else if (currentCommand == 11 && stats[6] > 30)
			{
				if (action != 8)
				{
					useEnergy(20);
					setAction(8, -1);
				}
			} else if (currentCommand == 12 && stats[6] > 30)
			{
				if (action != 9)
				{
					useEnergy(20);
					setAction(9, -1);
				}
			} else if (currentCommand == 13 && stats[4] > 5 && action != 20)
			{
				takeDamage(5);
				setAction(20, -1);
			}
		} else if ((property[1] < 2 || property[1] == 9 && (GameScreen.keyHold[GameScreen.keyIndex] > 3 || currentCommand != 8)) && property[1] != 0)
		{
			setAction(0, -1);
		}

		updateTimers();
	}

	/**
	 * Monster decision logic, run once per tick from tickLogic. It handles hit reactions first,
	 * then landing recovery, then reacts to the player's state, and otherwise picks a mode and
	 * approaches, attacks or charges. After the decision it restarts finished animations, runs
	 * status timers and handles death and XP.
	 */
	public void runAi()
	{
		// Event flag 1 or 1024 freezes monster AI; a finished animation just restarts with action
		// 4.
		if ((GameScreen.eventFlags & 1025) != 0)
		{
			if (property[1] == -1)
			{
				setAction(4, -1);
			}
			return;
		}
		Actor player = GameScreen.player;

		if (player == null)
			return;

		// Hit reactions: 5 and 6 become actions 9 and 10, the knockdown codes 25 and 26 become 11
		// and 12, launches 45 and 46 become 13 and 14. Code 20 is kept for later ticks while the
		// monster turns toward the player; every other code is cleared after one tick.
		if (pendingAction != 0)
		{
			if (pendingAction == 5)
			{
				setAction(9, -1);
			} else if (pendingAction == 6)
			{
				setAction(10, -1);
			} else if (pendingAction == 25)
			{
				setAction(11, -1);
			} else if (pendingAction == 26)
			{
				setAction(12, -1);
			} else if (pendingAction == 45)
			{
				if (action != 13)
				{
					setAction(13, -1);
				}
			} else if (pendingAction == 46)
			{
				setAction(14, -1);
			}
			if (pendingAction == 20)
			{
				if (property[1] == -1)
				{
					setAction(4, -1);
				}
				// Monster facings are mirrored against the player's: 3 here means facing right,
				// toward a player with a larger x.
				if (player.property[2] > property[2])
					property[4] = 3;
				else
					property[4] = 1;
			} else
			{
				pendingAction = 0;
			}
		} else if (action == 17)
		{
			if (actionTicks == duration - 1)
			{
				if (stats[6] != 3 && stats[6] != 11)
				{
					if ((Actor.random.nextInt() & 1) == 0)
					{
						flags |= 4;
						hitFrame = 0;
					}
				} else if (property[2] < player.property[2])
				{
					setAction(19, -1);
				} else
				{
					setAction(20, -1);
				}
			}
		} else if (player.action == 21)
		{
			if (property[1] == -1)
			{
				setAction(Actor.random.nextInt() & 3, -1);
			}
		} else if (action != 13 && action != 14 && action != 16)
		{
			int range = aiParams[1];
			if (stats[6] == 6)
			{
				range -= 20;
			}
			// When the decision timer passes its period, a new mode is drawn from the weighted
			// pairs. Each pair is tested in order with chance() and the first success wins, so
			// pairs (1,10) then (2,20) give mode 1 10%, mode 2 18% and mode 0 72% of the time.
			if (aiParams[4] > aiParams[5])
			{
				int i = 6;
				while (i < aiParams.length)
				{
					if (!chance(aiParams[i + 1]))
					{
						i += 2;
						continue;
					}
					aiParams[0] = aiParams[i];
					// Mode 2 sends the monster to the player's x at the edge of the walk area
					// farther from the player: the top edge when the player is nearer the bottom,
					// otherwise the bottom.
					if (aiParams[0] == 2)
					{
						property[5] = player.property[2];
						if (player.property[3] - GameScreen.walkMinY > GameScreen.mapPixelHeight - player.property[3])
						{
							property[6] = GameScreen.walkMinY + 1;
						} else
						{
							property[6] = GameScreen.mapPixelHeight;
						}
					}
					break;
				}
				if (i >= aiParams.length)
					aiParams[0] = 0;
				aiParams[4] = 0;
			}

			aiParams[4]++;
			// In mode 2 the monster faces the player when idle. Once the target point is reached
			// it picks a spot 40 px beside the player, on the side given by its last action, and
			// falls back to mode 0. It returns so it never attacks in the same tick.
			if (action < 5 && aiParams[0] == 2)
			{
				int lastAction = action;
				if (property[1] == -1)
				{
					if (property[2] < player.property[2])
					{
						setAction(1, -1);
					} else
					{
						setAction(0, -1);
					}
				}
				if (property[5] == 0)
				{
					if (lastAction == 0)
					{
						property[5] = player.property[2] - 40;
					} else
					{
						property[5] = player.property[2] + 40;
					}
					property[6] = player.property[3] - 1;
					aiParams[0] = 0;
				}
				return;
			}
			// Mode 1 attacks from up to 70 px away on the same row. The attack is restarted unless
			// the monster already plays the approach animation while moving.
			if (action < 5 && aiParams[0] == 1 && property[1] == -1 && Math.abs(player.property[2] - property[2]) < 70
					&& Math.abs(property[3] - player.property[3]) < 5)
			{
				if (property[2] < player.property[2])
				{
					if (property[1] != actionTable[property[0]][1][0] || velX == 0)
					{
						setAction(7, -1);
					}
				} else if (property[1] != actionTable[property[0]][0][0] || velX == 0)
				{
					setAction(8, -1);
				}
			}
			if (action < 5)
			{
				// Inside range - 10 px and within 5 px vertically, the monster attacks toward the
				// player with action 7 or 8 and does nothing else this tick.
				if (Math.abs(player.property[2] - property[2]) < range - 10 && Math.abs(property[3] - player.property[3]) < 5)
				{
					if (property[2] < player.property[2])
					{
						if (property[1] != actionTable[property[0]][1][0] || velX == 0)
						{
							setAction(7, -1);
						}
					} else
					{
						if (property[1] != actionTable[property[0]][0][0] || velX == 0)
						{
							setAction(8, -1);
						}
					}
					return;
				}
				// When the cooldown is full and the player stands between range - 11 and range px
				// away on the same row (30..39 for range 40), the ranged actions 5 or 6 fire and
				// the cooldown restarts.
				if (aiParams[2] == aiParams[3])
				{
					if (player.property[2] - property[2] > range - 11 && player.property[2] - property[2] < range && Math.abs(player.property[3] - property[3]) < 5)
					{
						setAction(5, -1);
						aiParams[2] = 0;
						velX = 0;
						return;
					}
					if (property[2] - player.property[2] > range - 11 && property[2] - player.property[2] < range && Math.abs(player.property[3] - property[3]) < 5)
					{
						setAction(6, -1);
						aiParams[2] = 0;
						velX = 0;
						return;
					}
				}
				if (checkCharge())
				{
					return;
				}
			}
			// The cooldown counter climbs one per tick up to its limit.
			if (aiParams[2] < aiParams[3])
				aiParams[2]++;
			if (action < 5 && aiParams[0] != 1)
			{
				// Farther than range - 10, the monster walks to a point range - 10 px short of the
				// player and 1 px above, at the x speed of its action 1. With range 40 and the
				// player at x 200 it heads for x 170 from the left.
				if (Math.abs(player.property[2] - property[2]) > aiParams[1] - 10)
				{
					if (property[2] < player.property[2])
					{
						if (action != 1)
						{
							setAction(1, -1);
						}
						moveTowards(player.property[2] - aiParams[1] + 10, player.property[3] - 1, actionTable[property[0]][1][4]);
					} else
					{
						if (action != 0)
						{
							setAction(0, -1);
						}
						moveTowards(player.property[2] + aiParams[1] - 10, player.property[3] - 1, actionTable[property[0]][1][4]);
					}
				} else if (property[1] == -1 && Math.abs(property[3] - player.property[3]) > 4)
				{
					if (property[2] < player.property[2])
					{
						if (action != 1)
						{
							setAction(1, -1);
						}
						moveTowards(player.property[2] - aiParams[1] + 10, player.property[3] - 1, actionTable[property[0]][1][4]);
					} else
					{
						if (action != 0)
						{
							setAction(0, -1);
						}
						moveTowards(player.property[2] + aiParams[1] - 10, player.property[3] - 1, actionTable[property[0]][1][4]);
					}
				}
			}
		}

		// Any monster whose animation has ended restarts with action 4.
		if (property[1] == -1)
		{
			setAction(4, -1);
		}
		if ((flags & 96) == 0)
		{
			updateTimers();
		}

		// Defeated monsters play their death animation and hand experience to the player
		if (property[8] == 0 && getCategory() == 2 && stats[2] == 0 && property[0] != 16 && action != 18)
		{
			// A defeated monster first plays action 11 or 12, chosen by which side the player is
			// on. The next pass enters action 18 for 10 ticks and pays the XP, so the reward is
			// given once. Reaching the threshold triggers levelUp.
			if (action != 17 && action != 11 && action != 12)
			{
				if (property[2] > player.property[2])
				{
					setAction(11, -1);
				} else
				{
					setAction(12, -1);
				}
			} else
			{
				setAction(18, 10);
				if (GameScreen.player.stats[1] < 9999)
					GameScreen.player.stats[1] += stats[1];
				GameScreen.player.onHit(stats[0] << 2);
				if (GameScreen.player.stats[1] > GameScreen.player.stats[2] - 1)
				{
					GameScreen.player.levelUp();
				}
			}
		}
	}

	/**
	 * Per-row charge windows for stats[6] rows 3, 11, 6, 12 and 9. When the player stands on the
	 * same row (within 5 px) at the given horizontal distance, the monster starts action 19
	 * (player to the right) or 20 and runAi stops for this tick. Rows 3 and 11 use 50..59 px, rows
	 * 6 and 9 use 56..79 px, and row 12 uses 70..79 px. All rows except 6 also reset the cooldown
	 * and stop moving.
	 */
	boolean checkCharge()
	{
		Actor player = GameScreen.player;

		switch (stats[6])
		{
			case 3:
			case 11:
				if (player.property[2] - property[2] > 49 && player.property[2] - property[2] < 60 && Math.abs(player.property[3] - property[3]) < 5)
				{
					setAction(19, -1);
					aiParams[2] = 0;
					velX = 0;
					return true;
				}
				if (property[2] - player.property[2] > 49 && property[2] - player.property[2] < 60 && Math.abs(player.property[3] - property[3]) < 5)
				{
					setAction(20, -1);
					aiParams[2] = 0;
					velX = 0;
					return true;
				}
				break;
			case 6:
				if (player.property[2] - property[2] > 55 && player.property[2] - property[2] < 80 && Math.abs(player.property[3] - property[3]) < 5)
				{
					if (action != 19)
						setAction(19, -1);
					return true;
				}
				if (property[2] - player.property[2] > 55 && property[2] - player.property[2] < 80 && Math.abs(player.property[3] - property[3]) < 5)
				{
					if (action != 20)
						setAction(20, -1);
					return true;
				}
				break;
			case 12:
				if (player.property[2] - property[2] > 69 && player.property[2] - property[2] < 80 && Math.abs(player.property[3] - property[3]) < 5)
				{
					setAction(19, -1);
					aiParams[2] = 0;
					velX = 0;
					return true;
				}
				if (property[2] - player.property[2] > 69 && property[2] - player.property[2] < 80 && Math.abs(player.property[3] - property[3]) < 5)
				{
					setAction(20, -1);
					aiParams[2] = 0;
					velX = 0;
					return true;
				}
			case 9:
				if (player.property[2] - property[2] > 55 && player.property[2] - property[2] < 80 && Math.abs(player.property[3] - property[3]) < 5)
				{
					setAction(19, -1);
					aiParams[2] = 0;
					velX = 0;
					return true;
				}
				if (property[2] - player.property[2] > 55 && property[2] - player.property[2] < 80 && Math.abs(player.property[3] - property[3]) < 5)
				{
					setAction(20, -1);
					aiParams[2] = 0;
					velX = 0;
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Category 4 actors choose a new action only when their animation has ended.
	 */
	public void idleAi()
	{
		if (property[1] == -1)
		{
			if (property[0] < 25 && (GameScreen.eventFlags & 1) == 0)
			{
				// Types below 25 roll 0..99: below 60 picks action roll / 15, so actions 0..3 at
				// 15% each, otherwise action 4. Event flag 1024 forces the roll to 100 and so
				// action 4.
				int roll = Math.abs(Actor.random.nextInt() % 100);
				if ((GameScreen.eventFlags & 1024) != 0)
					roll = 100;
				if (roll < 60)
					setAction(roll / 15, -1);
				else
					setAction(4, -1);
			} else
			{
				setAction(0, -1);
			}
		}
	}

	public void tickLogic()
	{
		// Element 0 of GameScreen.actors is used as the hero for pickup distance checks.
		Actor hero = (Actor) GameScreen.actors.elementAt(0);
		if (getCategory() == 2)
		{
			runAi();
		} else if (getCategory() == 4)
		{
			idleAi();
		} else
		{
			boolean checkPickup = false;
			switch (property[0])
			{
				case 11:
				{
					// Type 11 in animation 1 jitters around its start position by up to 9 px
					// horizontally and 3 px vertically at each frame boundary, and is removed
					// after 10 ticks on the splash scene or 30 elsewhere.
					if (property[1] == 1)
					{
						if (frameTime % 256 == 0)
						{
							property[2] = prevX + Actor.random.nextInt() % 10;
							property[3] = prevY + Actor.random.nextInt() % 4;
						}
						if (actionTicks > (GameScreen.scene == GameScreen.SCENE_SPLASH ? 10 : 30))
						{
							property[1] = 127;
						}
					} else if (property[1] == 3 || property[1] == 2)
					{
						velY = 0;
						velX = 0;
						int limitY = 300;
						int limitX = 200;
						// A homing type 11 flies at speed 6. Within 10 px horizontally and 5 px
						// vertically it stops, damages the target and gives it hit reaction 6 or 5
						// by side.
						if (target != null)
						{
							// fly to target and attack
							int x = target.property[2];
							int y = target.property[3];
							moveTowards(x, y, 6);
							if (Math.abs(property[2] - x) < 10 && Math.abs(property[3] - y) < 5)
							{
								setAction(0, -1);
								target.takeDamage(getBonus(11, 2));
								if (property[2] > x)
								{
									target.pendingAction = 6;
								} else
								{
									target.pendingAction = 5;
								}
							}
						} else if ((property[5] != 0 || property[6] != 0) && frameTime >= 0 && frameTime % 256 == 0)
						{
							Actor copy = new Actor();
							int[] spawn = new int[8];
							spawn[0] = property[0];
							spawn[2] = prevX;
							spawn[3] = prevY;
							spawn[4] = property[4];
							spawn[7] = GameScreen.actors.size();
							copy.loadState(spawn, 1);
							if (property[1] == 3)
							{
								copy.setAction(0, -1);
							} else
							{
								copy.setAction(4, -1);
							}
							copy.frameTime = Actor.random.nextInt() & 256;
							copy.owner = this;
							GameScreen.actors.addElement(copy);
							moveTowards(property[5], property[6], 7);
							if (property[5] == property[2] && property[6] == property[3])
							{
								setAction(1, -1);
							}
						}
					}
				}
				break;
				case 14:
				case 20:
				{
					// Types 14 and 20 pick their animation from facing and are removed after 15
					// ticks.
					if (property[1] == -1)
					{
						if (property[4] == 1)
						{
							setAction(0, -1);
						} else
						{
							setAction(1, -1);
						}
					}
					if (actionTicks > 15)
					{
						property[1] = 127;
					}
				}
				break;
				case 16:
					checkPickup = true;
					break;
				case 18:
				{
					if (property[1] > 0)
					{
						// When frameTime equals 3 * frameSpeed, that is on the fourth drawn tick
						// of the animation, a type 18 owned by the player (directly or through its
						// owner) spawns a copy with up to 4 px of jitter. The copy plays the same
						// animation and is owned by this actor.
						if (frameTime == 3 * frameSpeed && owner != null && (owner == GameScreen.player || owner.owner == GameScreen.player))
						{
							Actor actor = new Actor();
							int[] spawn = new int[8];
							spawn[0] = property[0];
							spawn[2] = property[2] + Actor.random.nextInt() % 5;
							spawn[3] = property[3] + Actor.random.nextInt() % 5;
							spawn[4] = property[4];
							spawn[7] = GameScreen.actors.size();

							actor.loadState(spawn, 1);
							actor.setAction(property[1], -1);

							actor.owner = this;

							GameScreen.actors.addElement(actor);
						}
					} else
					{
						// Animation 0 sets event flag 4 and shakes the camera each tick. At an
						// angle of 90, scaleFactor gives about 10007, so the offset peaks at 4 px
						// horizontally and 10 px vertically.
						GameScreen.eventFlags |= 4;
						// shake screen
						if (Actor.shakeAngleX > 90)
						{
							Actor.shakeAngleX = 0;
							Actor.shakeRisingX = false;
						}
						if (Actor.shakeAngleX < 0)
						{
							Actor.shakeAngleX = 0;
							Actor.shakeRisingX = true;
						}
						if (Actor.shakeRisingX)
						{
							Actor.shakeAngleX += 10;
						} else
						{
							Actor.shakeAngleX -= 10;
						}
						int offset = ((Actor.scaleFactor(Actor.shakeAngleX) * 4) / 10000);
						GameScreen.targetCameraX = Actor.shakeBaseX;
						if (Actor.shakeRisingX)
						{
							GameScreen.targetCameraX += offset;
						} else
						{
							GameScreen.targetCameraX -= offset;
						}
						if (Actor.shakeAngleY > 90)
						{
							Actor.shakeAngleY = 0;
							Actor.shakeRisingY = false;
						}
						if (Actor.shakeAngleY < 0)
						{
							Actor.shakeAngleY = 0;
							Actor.shakeRisingY = true;
						}
						if (Actor.shakeRisingY)
						{
							Actor.shakeAngleY += 10;
						} else
						{
							Actor.shakeAngleY -= 10;
						}
						offset = ((Actor.scaleFactor(Actor.shakeAngleY) * 10) / 10000);
						GameScreen.targetCameraY = Actor.shakeBaseY;
						if (Actor.shakeRisingY)
						{
							GameScreen.targetCameraY -= offset;
						} else
						{
							GameScreen.targetCameraY += offset;
						}
					}
					checkPickup = true;
				}
				break;
				case 19:
					// Type 19 is removed after 19 ticks in animation 1 or 20 ticks in animation 2.
					if (property[1] == 1 && actionTicks > 19)
					{
						property[1] = 127;
					}
					if (property[1] == 2 && actionTicks > 20)
					{
						property[1] = 127;
					}
					break;
				case 29:
				{
					// Type 29 follows the commands only in animation 3, mapping commands 2 and 1
					// to actions 1 and 2 and commands 3 and 4 to actions 3 and 4. With no command,
					// animations 0 and 2 move to action 9.
					if (currentCommand != 0)
					{
						if (property[1] == 3)
						{
							if (currentCommand == 2)
							{
								setAction(1, -1);
							} else if (currentCommand == 1)
							{
								setAction(2, -1);
							} else if (currentCommand == 3)
							{
								setAction(3, -1);
							} else if (currentCommand == 4)
							{
								setAction(4, -1);
							}
						}
					} else
					{
						if (property[1] == 0 || property[1] == 2)
						{
							setAction(9, -1);
						}
					}
					if (property[1] == -1)
					{
						setAction(0, -1);
					}
				}
				break;
				default:
					break;
			}
			// Pickups: a finished animation goes to action 4, or to action 2 before collection.
			// For these types property[5] and property[6] hold item ids (-1 for none).
			if (checkPickup)
			{
				if (property[1] == -1)
				{
					if (pendingAction == 1)
					{
						setAction(4, -1);
					} else
					{
						setAction(2, -1);
					}
				} else if (property[1] == 4)
				{
					if (pendingAction == 5)
					{
						setAction(1, -1);
					} else
					{
						// When the hero comes within 18 px horizontally and 4 px vertically, each
						// item id is offered to Item.addNewItem and, if accepted, listed in
						// GameScreen.newItems. Setting pendingAction to 5 switches the pickup to
						// action 1 on the next tick, so it is collected once.
						if (isNear(property[2], property[3], hero))
						{
							if (property[5] != -1)
							{
								boolean added = Item.addNewItem(property[5], 0);

								if (added)
								{
									GameScreen.newItems.addElement(new Integer(property[5]));
								}
								if (added)
								{
									pendingAction = 5;
								}
							}
							if (property[6] != -1)
							{
								boolean added2 = Item.addNewItem(property[6], 0);
								if (added2)
								{
									GameScreen.newItems.addElement(new Integer(property[6]));
								}
								if (added2)
								{
									pendingAction = 5;
								}
							}
						}
					}
				}
			}
		}
		// Rules run only on the tick a new frame starts, when the fractional part is below
		// frameSpeed. With frameSpeed 128, frameTime goes 0, 128, 256, 384 and rules fire at 0 and
		// 256; with 256 they fire on every tick.
		if (frameTime % 256 < frameSpeed)
			performAction();
	}

	/**
	 * Returns the template group index of a type, or -1. getBonus uses it to give template
	 * monsters their stats[4] damage.
	 */
	public static int indexOfType(int type)
	{
		for (int j = 0; j < ACTION_IDS.length; j++)
		{
			if (type == ACTION_IDS[j])
			{
				return j;
			}
		}

		return -1;
	}

	public static int scaleFactor(int angle)
	{
		// Polynomial curve for angle from 0 to 90; angle=30 gives 5000-208=4792, and the
		// extra fourth-power terms above 60 correct the curve near its peak.
		int value = 1000 * angle / 6 - 10 * angle * angle * angle / 1296;
		// At angle 90 the cubic part gives 15000 - 5625 = 9375 and the fourth-power term adds 632,
		// so the peak is about 10007. Callers therefore divide by 10000 to turn the value into a
		// pixel offset.
		if (angle > 60)
			if (angle <= 70)
				value += (angle * angle * angle * angle) / 155520;
			else if (angle <= 80)
				value += (angle * angle * angle * angle) / 116640;
			else
				value += (angle * angle * angle * angle) / 103680;
		return value;
	}

	/**
	 * Tests whether the other actor's position lies inside the box in front of this one. The box
	 * is taken to the right for facing 1, with inclusive bounds, and mirrored to the left
	 * otherwise, with exclusive bounds; monster facings are swapped first. At x 100 with box
	 * (0,-5,45,10), facing 1 hits x 100..145 and returns 5, and facing 3 hits x 56..99 and returns
	 * 6. The result becomes the victim's pendingAction.
	 */
	public int checkHit(Actor actor, int offsetX, int offsetY, int width, int height)
	{
		int facing = property[4];
		if (getCategory() == 2)
		{
			if (facing == 1)
				facing = 3;
			else
				facing = 1;
		}
		if (facing == 1)
		{
			if (actor.property[2] >= property[2] + offsetX && actor.property[2] <= property[2] + offsetX + width && actor.property[3] >= property[3] + offsetY && actor.property[3] <= property[3] + offsetY + height)
				return 5;
		} else
		{
			if (actor.property[2] < property[2] - offsetX && actor.property[2] > (property[2] - offsetX) - width && actor.property[3] > property[3] + offsetY && actor.property[3] < (property[3] + offsetY) + height)
				return 6;
		}
		return 0;
	}

	/**
	 * Damage of this actor's current hit, chosen by its type. Player-owned types 11, 18 and 19
	 * take skill-table values picked by animation; types 14 and 20 use the player's health or
	 * attack plus the weapon's item stat 5; template monsters use stats[4].
	 */
	public int getBonus(int type, int ruleIndex)
	{
		int bonus = 0;
		switch (type)
		{
			case 0:
				bonus = stats[3];
				if (ruleIndex == 13)
					bonus++;
				else if (ruleIndex == 15)
					bonus += 3;
				else if (ruleIndex == 17)
					bonus += 2;
				break;
			case 11:
				if (owner != null)
				{
					if (owner == GameScreen.player)
					{
						if (property[1] == 3)
						{
							bonus = GameScreen.skillTable[1][0];
						} else if (property[1] == 6)
						{
							bonus = GameScreen.skillTable[3][0];
						} else if (property[1] == 1)
						{
							bonus = GameScreen.skillTable[10][0];
						}
					} else if (owner.property[0] == 31)
					{
						bonus = 50;
					}
				}
				if (owner == GameScreen.player)
				{
					// The factor is divided before multiplying, so it stays 1 until evasion
					// reaches 100 and is 2 at evasion 150.
					bonus *= (GameScreen.player.getEvasion() + 100) / 100;
				}
				break;
			case 14:
				bonus = GameScreen.player.stats[4] + (weapon != null ? Item.itemStats[weapon.itemId][5] : 0);
				break;
			case 17:
				// Here the multiplication comes first, so a table value of 40 with evasion 50
				// gives 40 * 150 / 100 = 60.
				bonus = GameScreen.skillTable[4][0] * (GameScreen.player.getEvasion() + 100) / 100;
				break;
			case 18:
				if (owner != null && owner == GameScreen.player)
				{
					if (property[1] == 0)
					{
						bonus = GameScreen.skillTable[5][0];
					} else if (property[1] == 1)
					{
						bonus = GameScreen.skillTable[8][0];
					} else if (property[1] == 2)
					{
						bonus = GameScreen.skillTable[8][0];
					}
				}
				if (owner == GameScreen.player)
				{
					bonus *= (GameScreen.player.getEvasion() + 100) / 100;
				}
				break;
			case 19:
				if (owner != null && owner == GameScreen.player)
				{
					if (property[1] == 1)
					{
						bonus = GameScreen.skillTable[2][0];
					} else if (property[1] == 2)
					{
						bonus = GameScreen.skillTable[0][0];
					}
				}
				if (owner == GameScreen.player)
				{
					bonus *= (GameScreen.player.getEvasion() + 100) / 100;
				}
				break;
			case 20:
				bonus = GameScreen.player.getAttack() + (weapon != null ? Item.itemStats[weapon.itemId][5] : 0);
				break;
			default:
				if (indexOfType(property[0]) != -1)
					bonus = stats[4];
				break;
		}
		return bonus;
	}

	/**
	 * Busy actors cannot be hit, and a busy player also blocks enemy hit rules. Monsters are busy
	 * in actions 11, 12, above 16, or while flag 4 is set; the player is busy in actions 6..12, 18
	 * and 21, or in animation 16.
	 */
	public boolean isBusy()
	{
		if (getCategory() == 2 && (action == 11 || action == 12 || action > 16) || (flags & 4) != 0 || action == 18)
		{
			return true;
		}
		if (property[0] == 0 && (action > 5 && action < 13 || action == 18 || action == 21 || property[1] == 16))
		{
			return true;
		}
		return false;
	}

	/**
	 * Applies the first rule of this type matching the current animation and frame; a frame value
	 * above 99 matches any frame. ruleIndex is the byte offset of that rule, and types past the
	 * end of actionRules have no rules.
	 */
	public void performAction()
	{
		byte ruleKind = -1;
		byte ruleParam = 0;
		int ruleIndex = 0;
		if (property[0] < actionRules.length)
		{
			for (int i = 0; i < actionRules[property[0]].length; i += 4)
			{
				if (property[1] == actionRules[property[0]][i] && (actionRules[property[0]][i + 1] > 99 || frameTime >>> 8 == actionRules[property[0]][i + 1]))
				{
					ruleKind = actionRules[property[0]][i + 2];
					ruleParam = actionRules[property[0]][i + 3];
					ruleIndex = i;
					break;
				}
			}
		}
		switch (ruleKind)
		{
			case 1:
			{
				short boxX = hitBoxes[ruleParam][0];
				short boxY = hitBoxes[ruleParam][1];
				short boxWidth = hitBoxes[ruleParam][2];
				short boxHeight = hitBoxes[ruleParam][3];
				int pushX = hitBoxes[ruleParam][4];
				short pushY = hitBoxes[ruleParam][5];
				int damage = getBonus(property[0], ruleIndex);
				int hit = 0;
				boolean popupShown = false;
				boolean landed = false;

				// Hits from actors not owned by the player target only the player.
				if (property[0] != 0 && (owner == null || owner != GameScreen.player))
				{
					// enemy attacks the player
					if (GameScreen.player.property[1] == 15 && GameScreen.player.frameTime >>> 8 > 2 || GameScreen.player.property[1] == 17 || GameScreen.player.property[1] == 5)
						return;

					if (GameScreen.player.isBusy())
						return;

					int result = checkHit(GameScreen.player, boxX, boxY, boxWidth, boxHeight);

					if (GameScreen.player.pendingAction == 0)
					{
						GameScreen.player.pendingAction = result;
					}
					if (GameScreen.player.pendingAction == 7)
					{
					}

					// Each hit raises the player's stats[8]. Passing stats[9], or a hit from an
					// action above 18, adds 20 to the reaction (a knockdown) and resets the count.
					if (result != 0)
					{
						GameScreen.player.stats[8]++;
						if (GameScreen.player.stats[8] > GameScreen.player.stats[9] || action > 18)
						{
							GameScreen.player.pendingAction += 20;
							GameScreen.player.stats[8] = 0;
						}

						GameScreen.player.flags |= 1;
						GameScreen.player.hitFrame = 0;
						GameScreen.player.takeDamage(damage);
					}
					break;
				}
				// player attacks
				for (int i = 0; i < GameScreen.drawOrder.size(); i++)
				{
					int entry = ((Integer) GameScreen.drawOrder.elementAt(i)).intValue();
					// drawOrder entries keep the actor index in the high 16 bits; the actor
					// itself is skipped.
					if (property[7] == entry >>> 16)
						continue;
					Actor enemy = (Actor) GameScreen.actors.elementAt(entry >>> 16);
					if (enemy.getCategory() == 2 && !enemy.isBusy())
					{
						hit = 0;
						if (enemy.target == null && enemy.stats[2] > 0)
						{
							hit = checkHit(enemy, boxX, boxY, boxWidth, boxHeight);
							// A new hit side replaces an empty reaction, or a pending 20 knockdown
							// marker when this hit connects.
							if (enemy.pendingAction == 0 || (enemy.pendingAction == 20 && hit != 0))
							{
								enemy.pendingAction = hit;
							}
						}
						if (hit != 0)
						{
							// Late frames of animation 9 knock down and pushY < 0 launches the
							// enemy. Push direction follows the attacker's facing, and fallSpeed
							// is only replaced on the ground or by rules 3 and 6, which can juggle
							// airborne enemies.
							if (property[1] == 9 && frameTime >>> 8 > 7)
							{
								enemy.pendingAction += 20;
							}
							if (pushY < 0)
							{
								enemy.pendingAction += 40;
							}
							enemy.velX = property[4] == 3 ? -pushX : pushX;
							if (enemy.fallSpeed == 0 || ruleParam == 3 || ruleParam == 6)
							{
								enemy.fallSpeed = pushY;
								if (pushY != 0)
								{
									enemy.velY = 0;
								}
							}
							// popupShown limits the combo to one step per rule firing even if
							// several enemies are hit. Hits within 12 ticks of each other count 1,
							// 2, 3, and the second hit queues the first popup.
							if (idleTicks > 12)
								Actor.comboCount = 0;
							if (!popupShown)
							{
								Actor.comboCount++;
								if (Actor.comboCount > 1)
								{
									comboPopups.addElement(new Integer(Actor.comboCount));
									comboPopups.addElement(new Integer(enemy.property[2] - 20));
									comboPopups.addElement(new Integer((enemy.property[3] + enemy.property[8]) - 40));
									comboPopups.addElement(new Integer(0));
								}
								Actor.idleTicks = 0;
								popupShown = true;
							}
							if ((enemy.flags & 1) == 0)
							{
								enemy.flags |= 1;
								enemy.hitFrame = 0;
							}
							enemy.takeDamage(damage);
							target = enemy;
							landed = true;
						}
					}
				}

				// An animation 9 swing that hits nothing sets flag 2, which returns the actor to
				// action 0 on the next draw.
				if (!landed && property[1] == 9)
					flags |= 2;
			}
			break;

			case 2:
			{
				// Spawns an actor of type ruleParam at this actor's position and facing, owned by
				// it. Type 31 spawns at the player instead and starts action 6. A spawned type 34
				// appears 35 px ahead on the facing side with the matching action.
				Actor actor = new Actor();
				int[] spawn = new int[8];
				spawn[0] = ruleParam;
				spawn[1] = -1;
				spawn[2] = property[2];
				spawn[3] = property[3];
				spawn[4] = property[4];
				if (property[0] == 31)
				{
					spawn[2] = GameScreen.player.property[2];
					spawn[3] = GameScreen.player.property[3];
				}
				spawn[7] = GameScreen.actors.size();
				actor.loadState(spawn, 1);
				if (spawn[0] == 34)
				{
					if (spawn[4] == 1)
					{
						actor.property[2] -= 35;
						actor.setAction(0, -1);
					} else
					{
						actor.property[2] += 35;
						actor.setAction(1, -1);
					}
				}
				if (property[0] == 31)
				{
					actor.setAction(6, -1);
				}
				actor.owner = this;

				GameScreen.actors.addElement(actor);
			}
			break;

			case 3:
			{
				// Each firing adds one charge. The limit from skill-table column 3 is halved by
				// armor effect 117 and forced to 2 by 118. Once passed, the player pays the column
				// 1 cost from stats[3] and moves to action 23 if stats[3] is strictly greater;
				// otherwise the animation ends.
				skillCharge++;
				int chargeLimit = GameScreen.skillTable[skillIndex][3];
				if (GameScreen.player.armor != null)
				{
					if (GameScreen.player.armor.hasEffect(117))
						chargeLimit >>= 1;
					if (GameScreen.player.armor.hasEffect(118))
						chargeLimit = 2;
				}
				if (skillCharge > chargeLimit)
				{
					if (GameScreen.player.stats[3] > GameScreen.skillTable[skillIndex][1])
					{
						GameScreen.player.stats[3] -= GameScreen.skillTable[skillIndex][1];
						setAction(23, -1);
						break;
					}
					setAction(-1, -1);
				}
			}
			break;

			case 4:
				// Only monsters are shifted; facing 3 moves right by the row's x and the y is
				// added either way.
				if (getCategory() == 2)
				{
					if (property[4] == 3)
					{
						property[2] += moveOffsets[ruleParam][0];
					} else
					{
						property[2] -= moveOffsets[ruleParam][0];
					}
					property[3] += moveOffsets[ruleParam][1];
				}
				break;

			case 5:
				// Switches to action ruleParam when any eligible monster is within 10 px
				// horizontally and 5 px vertically of this actor.
				for (int i = 0; i < GameScreen.drawOrder.size(); i++)
				{
					int entry = ((Integer) GameScreen.drawOrder.elementAt(i)).intValue();
					if (property[7] == entry >>> 16)
						continue;
					Actor other = (Actor) GameScreen.actors.elementAt(entry >>> 16);
					if (other.getCategory() == 2 && !other.isBusy() && other.target == null && other.stats[2] > 0 && checkHit(other, -10, -5, 20, 10) != 0)
					{
						setAction(ruleParam, -1);
					}
				}
				break;

			case 6:
				// Changes type in place, reloads stats (timers persist) and runs a full update at
				// once under the new type.
				property[0] = ruleParam;
				loadTemplate(property[0]);
				property[1] = -1;
				update();
				break;

			default:
				break;
		}
	}

	/**
	 * Rolls 0..99 from the shared generator and returns true when the roll is below percent. 100
	 * or more always succeeds, and 0 or less never does.
	 */
	static boolean chance(int percent)
	{
		int roll = Actor.random.nextInt() % 100;
		if (roll < 0)
			roll = -roll;
		if (roll < percent)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public boolean isWaitingState()
	{
		if (property[0] == 1 && property[1] == 0)
			return true;
		if (property[0] != 2 || property[1] != 1)
			return false;
		return true;
	}

	/**
	 * Sets velX and velY to a step of about speed pixels toward the target. Reaching the target
	 * exactly clears the velocity and the target point; that early return also keeps the distance
	 * above 0 for the division.
	 */
	public void moveTowards(int targetX, int targetY, int speed)
	{
		if (targetX == property[2] && targetY == property[3])
		{
			velX = 0;
			velY = 0;
			property[6] = 0;
			property[5] = 0;
			return;
		}
		int dx = Math.abs(targetX - property[2]);
		int dy = Math.abs(targetY - property[3]);
		// approximate distance without a square root
		int distance;
		// The estimate is max + min - min/2 - min/4 + min/8, about max + 0.375 * min.
		if (dx <= dy)
			distance = dy + dx - (dx >>> 1) - (dx >>> 2) + (dx >>> 3);
		else
			distance = dx + dy - (dy >>> 1) - (dy >>> 2) + (dy >>> 3);
		// Fixed-point step of length speed toward the target; for example dx=30, dy=40, speed=5
		// gives a distance of about 51, so velX=2 and velY=3 after truncation.
		velX = ((targetX - property[2] << 8) * (speed << 8)) / (distance << 8) >> 8;
		velY = ((targetY - property[3] << 8) * (speed << 8)) / (distance << 8) >> 8;

		// Monsters face 3 when moving right and others face 1. Non-monsters also switch to walking
		// action 1.
		if (getCategory() == 2)
		{
			if (velX > 0)
				property[4] = 3;
			else
				property[4] = 1;
		} else
		{
			if (velX > 0)
				property[4] = 1;
			else
				property[4] = 3;
			if (property[1] != 1)
			{
				setAction(1, -1);
			}
		}

		// A step that would reach or pass the target becomes the exact remainder: from x 100
		// toward 102 a step of 5 becomes 2.
		if ((targetX - property[2]) * (targetX - property[2] - velX) <= 0)
			velX = targetX - property[2];
		if ((targetY - property[3]) * (targetY - property[3] - velY) <= 0)
			velY = targetY - property[3];
	}

	/**
	 * The pickup range is 18 px horizontally and 4 px vertically.
	 */
	static boolean isNear(int x, int y, Actor actor)
	{
		if (Math.abs(x - actor.property[2]) > 18)
			return false;
		if (Math.abs(y - actor.property[3]) > 4)
			return false;
		else
			return true;
	}

	/**
	 * Non-monsters must stay 30 px inside the right edge of the walk area. Monsters may come
	 * within 10 px and one pixel above walkMinY. The bottom limit is mapPixelHeight for both.
	 */
	public boolean isBlocked(int x, int y)
	{
		if (getCategory() != 2)
		{
			if (x < GameScreen.walkMinX || x > GameScreen.walkMaxX - 30 || y < GameScreen.walkMinY || y > GameScreen.mapPixelHeight)
				return true;
		} else if (x < GameScreen.walkMinX || x > GameScreen.walkMaxX - 10 || y < GameScreen.walkMinY - 1 || y > GameScreen.mapPixelHeight)
			return true;
		return false;
	}

	public void tickCooldowns()
	{
		if (statusTimers == null)
			return;
		for (int i = 0; i < statusTimers.length; i++)
		{
			if (statusTimers[i][0] == 1)
			{
				lastDamage = (stats[0] * 20) / 100;

				takeDamage(lastDamage);
			}
			statusTimers[i][1]++;
			if (statusTimers[i][1] == 2)
			{
				statusTimers[i][0] = 0;
			}
		}

	}

	public void draw(Graphics g, int cameraX, int cameraY)
	{
		// Types 14 and 20 draw 15 px higher and type 29 draws 25 px higher.
		int offsetX = 0, offsetY = 0;
		switch (property[0])
		{
			case 14:
			case 20:
				offsetY = -15;
				break;
			case 29:
				offsetY = -25;
				break;
		}
		// Finished (-1) and removed (127) actors are not drawn and their animation clock stops.
		if (property[1] == -1 || property[1] == 127)
			return;

		if (frameTime < 0)
		{
			frameTime++;
			return;
		}

		// World to screen conversion: ORIGIN_X and ORIGIN_Y are half of the 176×208 screen.
		int screenX = (property[2] - cameraX) + ORIGIN_X + offsetX;

		// During airborne actions 13, 14 and 16 an extra frame of image set 8 is drawn at ground
		// level. Its frame follows the height: above -20 frame 0, down to -39 frame 1, higher
		// frame 2.
		if (action == 13 || action == 14 || action == 16)
		{

			int screenY = ((property[3] - cameraY) + ORIGIN_Y) + offsetY;

			int frame;
			if (property[8] > -20)
				frame = 0;
			else if (property[8] > -40)
				frame = 1;
			else
				frame = 2;
			GameScreen.drawFrameFlip(g, GameScreen.images, screenX, screenY, 8, stats[5], frame, GameScreen.animationData, 0);
		}

		// The main sprite is lifted by the height offset, so jumps show while the ground position
		// stays in property[3].
		int position = ((property[3] + property[8]) - cameraY) + ORIGIN_Y + offsetY;
		int flip = 0;
		if (property[4] == 3)
		{
			flip = 4;
		}

		// dying monsters blink
		if (getCategory() != 2 || action != 18 || GameScreen.sceneTicks % 4 >= 2)
		{
			try
			{
				GameScreen.drawFrameFlip(g, GameScreen.images, screenX, position, property[0], property[1], frameTime >>> 8, GameScreen.animationData, flip);

				// The popup state is shared, so whichever actor draws advances it. While no popup
				// shows, the player's draw records its screen position, which is where the next
				// popup appears.
				if (levelUpShown)
				{
					if (levelUpTimer < 30)
					{
						levelUpTimer++;
					} else
					{
						levelUpShown = false;
					}
					GameScreen2.drawSprite(levelUpX, levelUpY - levelUpTimer / 2 - 45, 3, 0);
				} else
				{
					if (property[0] == 0)
					{
						levelUpX = screenX;
						levelUpY = position;
					}
				}
			} catch (Exception exception)
			{
				// Drawing errors are printed with the type and animation and then ignored, so one
				// broken frame does not end the tick.
				System.out.println("m_property[0]=" + property[0]);
				System.out.println("m_property[1]=" + property[1]);

				exception.printStackTrace();
			}
		}
		if (flags != 0)
		{
			// The player's spark lasts four drawn ticks, or twelve in action 21, 28 px above the
			// feet and facing the attacker. Other actors keep theirs until hitFrame exceeds
			// hitFrameLimit.
			if ((flags & 1) != 0)
			{
				if (property[0] == 0)
				{
					if (hitFrame > (action == 21 ? 11 : 3))
					{
						flags &= ~1;
						return;
					}
					GameScreen.drawFrameFlip(g, GameScreen.images, screenX, position - 28, 7, action == 21 ? 1 : 0, hitFrame / 2, GameScreen.animationData, property[4] == 1 ? 3 : 1);
					hitFrame++;
				} else
				{
					GameScreen.drawFrameFlip(g, GameScreen.images, screenX, position - (action == 16 ? 10 : 28), 7, 2, hitFrame / 2, GameScreen.animationData, flip);
					hitFrame++;
					if (hitFrame > hitFrameLimit)
					{
						flags &= ~1;
					}
				}

			}
			if ((flags & 2) != 0)
			{
				if (nextAction != 0)
					nextAction = 0;
				setAction(nextAction, -1);
				flags &= ~2;
			}
			// Flag 4 lasts 11 draws, and runAi's isBusy checks treat the monster as busy
			// meanwhile.
			if ((flags & 4) != 0)
			{
				hitFrame++;
				if (hitFrame > 10)
				{
					flags &= ~4;
				}
			}
			// The one-shot overlay plays 8 draws at half rate (frames 0..3) and then clears
			// itself.
			if ((flags & 8) != 0)
			{
				GameScreen.drawFrameFlip(g, GameScreen.images, screenX, position, 34, 3, effectFrame >>> 1, GameScreen.animationData, 0);
				effectFrame++;
				if (effectFrame > 7)
				{
					flags &= ~8;
				}
			}
			// Status overlays stay while their bit is set. Each wraps the shared effectFrame at
			// its own length and plays at half rate.
			if ((flags & 32768) != 0)
			{
				if (effectFrame > 7)
					effectFrame = 0;
				GameScreen.drawFrameFlip(g, GameScreen.images, screenX, position - 17, 21, 2, effectFrame >>> 1, GameScreen.animationData, 0);
				effectFrame++;
			}
			if ((flags & 65536) != 0)
			{
				if (effectFrame > 5)
					effectFrame = 0;
				GameScreen.drawFrameFlip(g, GameScreen.images, screenX, position - 20, 21, 1, effectFrame >>> 1, GameScreen.animationData, 0);
				effectFrame++;
			}
			if ((flags & 131072) != 0)
			{
				if (effectFrame > 5)
					effectFrame = 0;
				GameScreen.drawFrameFlip(g, GameScreen.images, screenX, position - 17, 21, 0, effectFrame >>> 1, GameScreen.animationData, 0);
				effectFrame++;
			}
			if ((flags & 262144) != 0)
			{
				if (effectFrame > 7)
					effectFrame = 0;
				GameScreen.drawFrameFlip(g, GameScreen.images, screenX, position - 17, 21, 3, effectFrame >>> 1, GameScreen.animationData, 0);
				effectFrame++;
			}
		}
		// Animations freeze on the game menu and game-over scenes because frameTime is not
		// advanced there.
		if (GameScreen.scene != GameScreen.SCENE_GAME_MENU && GameScreen.scene != GameScreen.SCENE_GAME_OVER)
			frameTime += frameSpeed;
		// With 4 frames lastFrame is 1023, so clamping keeps the index at 3. Once duration has
		// elapsed, nextAction -1 or higher starts the next action, -3 loops back near frame 0, and
		// -2 holds the last frame.
		int lastFrame = (GameScreen.animationData[property[0]][property[1]].length << 8) - 1;
		if (frameTime > lastFrame)
		{
			frameTime = lastFrame;
			if (actionTicks >= duration)
			{
				if (nextAction > -2)
				{
					setAction(nextAction, -1);
				} else
				{
					if (nextAction == -3)
					{
						// loop
						frameTime -= lastFrame;
					}
				}
			}
		}
		if (property[0] == 0 && property[1] == 18)
		{
			g.setColor(0);
			// Black 21×4 outline 30 px above the player's feet, with the green fill one pixel
			// inside it.
			g.drawRect(screenX - 11, position - 30, 21, 4);
			g.setColor(0x00ff00);
			int chargeLimit = GameScreen.skillTable[skillIndex][3];
			if (GameScreen.player.armor != null)
			{
				if (GameScreen.player.armor.hasEffect(117))
					chargeLimit >>= 1;
				if (GameScreen.player.armor.hasEffect(118))
					chargeLimit = 2;
			}

			// With chargeLimit taken from the table, a full bar is 20 px; a charge of 5 against a
			// limit of 10 fills 10 px.
			g.fillRect(screenX - 10, position - 30 + 1, Actor.skillCharge * 20 / chargeLimit, 3);
		}
	}

	/**
	 * Starts an action: it looks up the row for this type, sets animation, speed, facing, velocity
	 * and next action, and resets the clocks. Player skills may intercept it first.
	 */
	public void setAction(int newAction, int newDuration)
	{
		// Action 17 defaults to 7 ticks, which runAi's landing check relies on.
		if (newAction == 17 && newDuration < 0)
		{
			newDuration = 7;
		}

		int lastAnim = property[1];
		int lastAction = action;
		if (newAction != -1)
			action = newAction;

		// -1 ends the animation but keeps the action index; 127 marks the actor for removal.
		if (newAction == -1)
		{
			property[1] = -1;
			return;
		}
		if (newAction == 127)
		{
			property[1] = 127;
			return;
		}
		switch (property[0])
		{
			// When the player enters the skill animation 18, command 13 takes the weapon's effect
			// 1 and command 11 its effect 0; other commands start the animation without choosing a
			// skill. Skill type 2 aims 20 px ahead and waits in casting mode, other types apart
			// from 0 and 4 enter casting mode directly, and types 0 and 4 start animation 18 at
			// once.
			case 0:
				if (lastAction != 18 && actionTable[property[0]][newAction][0] == 18)
				{
					if (currentCommand == 13)
					{
						skillIndex = weapon.getEffectValue(1) - 128;
					} else
					{
						if (currentCommand != 11)
						{
							break;
						}
						skillIndex = weapon.getEffectValue(0) - 128;
					}
					if (skillIndex < 0)
						return;
					if (GameScreen.skillTable[skillIndex][4] != 0)
					{
						if (GameScreen.skillTable[skillIndex][4] == 2)
						{
							if (property[4] == 1)
							{
								GameScreen.scrollX = property[2] + 20;
							} else
							{
								GameScreen.scrollX = property[2] - 20;
							}
							GameScreen.scrollY = property[3];
							if (!castingSkill)
							{
								GameScreen.levelSelect = 0;
							}
							castingSkill = true;
							return;
						}
						if (GameScreen.skillTable[skillIndex][4] != 4)
						{
							if (!castingSkill)
							{
								GameScreen.levelSelect = 0;
							}
							castingSkill = true;
							return;
						}
					}
				}
				if (actionTable[property[0]][newAction][0] > 3 && actionTable[property[0]][newAction][0] < 18 && castingSkill)
				{
					return;
				}
				break;
			default:
				break;
		}
		// A grounded actor starts each action still; airborne actors keep their momentum.
		if (fallSpeed == 0)
		{
			velY = 0;
			velX = 0;
		}
		duration = newDuration;
		actionTicks = 0;
		frameTime = 0;

		// Types past the table or with no rows keep their animation, speed and next action.
		if (property[0] < actionTable.length && actionTable[property[0]].length > 0)
		{
			if (actionTable[property[0]][newAction][0] < 100)
			{
				property[1] = actionTable[property[0]][newAction][0];
			} else
			{
				property[1] = lastAnim;
			}

			// -2 switches this actor to another type
			if (property[1] == -2)
			{
				property[1] = actionTable[property[0]][newAction][3];
				property[4] = actionTable[property[0]][newAction][2];
				property[0] = actionTable[property[0]][newAction][1];
				loadTemplate(property[0]);
				return;
			}
			frameSpeed = actionTable[property[0]][newAction][1];
			if (actionTable[property[0]][newAction][2] != 9)
				property[4] = actionTable[property[0]][newAction][2];
			nextAction = actionTable[property[0]][newAction][3];
			if (actionTable[property[0]][newAction].length > 4)
			{
				velX = actionTable[property[0]][newAction][4];
			}
			if (actionTable[property[0]][newAction].length > 5)
			{
				velY = actionTable[property[0]][newAction][5];
			}
		}

		// -2 from a row becomes -1, so draw ends that animation rather than holding the last frame
		// like the loadState value.
		if (nextAction < -1)
		{
			if (nextAction == -2)
				nextAction = -1;
		}

		switch (property[0])
		{
			case 0:
				// Weapon effect 98 adds 50 to the speed of player attack animations 12..17, and 99
				// sets it to 256, one frame per tick.
				if (property[1] > 11 && property[1] < 18 && GameScreen.player.weapon != null)
				{
					if (GameScreen.player.weapon.hasEffect(98))
						frameSpeed += 50;
					if (GameScreen.player.weapon.hasEffect(99))
						frameSpeed = 256;
				}
				// Entering animation 18 spawns two type-8 actors one pixel above and below the
				// player and resets the charge. property[1] is preset because type 8's only row
				// has animation 100, which keeps the current animation, so they play 0 and 1.
				if (property[1] == 18 && lastAnim != 18)
				{
					Actor actor = new Actor();
					int[] spawn = new int[8];
					spawn[0] = 8;
					spawn[1] = 0;
					spawn[2] = property[2];
					spawn[3] = property[3] - 1;
					spawn[4] = property[4];
					spawn[7] = GameScreen.actors.size();
					actor.loadState(spawn, 1);
					actor.property[1] = spawn[1];
					actor.setAction(0, -1);

					GameScreen.actors.addElement(actor);

					Actor actor2 = new Actor();
					spawn[0] = 8;
					spawn[1] = 1;
					spawn[2] = property[2];
					spawn[3] = property[3] + 1;
					spawn[4] = property[4];
					spawn[7] = GameScreen.actors.size();

					actor2.loadState(spawn, 1);
					actor2.property[1] = spawn[1];
					actor2.setAction(0, -1);

					GameScreen.actors.addElement(actor2);
					skillCharge = 0;
					break;
				}
				// Leaving animation 18 while any type-8 actor is still listed in drawOrder
				// re-enters action 18 with a 1000-tick duration.
				if (lastAnim == 18 && property[1] != 18)
				{
					for (int i = 0; i < GameScreen.drawOrder.size(); i++)
					{
						int entry = ((Integer) GameScreen.drawOrder.elementAt(i)).intValue();
						if (((Actor) GameScreen.actors.elementAt(entry >>> 16)).property[0] == 8)
						{
							setAction(18, 1000);
						}
					}

					break;
				}
				if (property[1] > 11)
					castingSkill = false;
				break;
			default:
				break;
		}
	}

	public void drawOverlay(Graphics g, int i)
	{
	}

}
