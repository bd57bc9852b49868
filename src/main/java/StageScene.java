/*
 * Runs one game stage. It loads per-stage player and enemy tables, updates them every frame and
 * resolves contact between the active player, enemies, enemy effect records, player shots and map
 * objects. It also moves the camera by following the player or by auto-scroll, and plays cutscene
 * scripts timed by actionTick. updateLoading must run its numbered steps first, because it resets
 * shared static state and then builds enemies, players and the map in that order. Each frame
 * updateFrame runs triggers, scripts, actor updates, camera, exit checks and the two-player swap,
 * and paint draws the map, actors, HUD and the animation queues. When stageId is 7, updateLoading
 * prepares a 3x3 sliding-tile puzzle instead, drawn and driven by the puzzle methods at the end.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 关卡场景：玩家 + 敌人 + 相机 + TileMap 渲染 + HUD。
 */
public final class StageScene {
	/**
	 * Taken from MainCanvas.instance in the constructor. It is used for the dialog index, the
	 * dialog flag and stage music.
	 */
	MainCanvas engine;

	/**
	 * Owns the tile map, the clamp and follow logic and the map objects. Its static cameraX and
	 * cameraY are the offsets that paint translates by and that every HUD and overlay position is
	 * built from.
	 */
	MapCanvas camera;

	/**
	 * One entry per roleSpawns row, rebuilt by loadRoles. activePlayer picks the controlled one,
	 * and stages with two rows allow updateSwap to switch between entries 0 and 1.
	 */
	Player2[] players;

	/**
	 * Parallel to the enemyData rows, rebuilt by loadEnemies. Entry 0 is the one that enterStage,
	 * scrollCamera and the scripts reposition in stages 3, 5, 6, 12 and 17.
	 */
	Enemy[] enemies;

	int swapStartViewX;
	int layoutX;
	/**
	 * layoutW and layoutH are the size of the map-object box that applyZone tests. They are set to
	 * 24 by 24 for type 5 just before its overlap check.
	 */
	int layoutW;
	int layoutY;
	int layoutH;

	/**
	 * Static index into players. updateSwap toggles it between 0 and 1, and load step 10 resets it
	 * to 0.
	 */
	public static byte activePlayer = 0;
	/**
	 * Each row of ten shorts is passed unchanged to Enemy.init. The row count decides how many
	 * enemies exist.
	 */
	short[][] enemyData;
	short[][] stageLayout;

	/**
	 * Enemy effect records: int[9] arrays built by addFx. updateFxList moves and ages them,
	 * updateProjectile draws them and updatePickups tests them against the player. Load step 10
	 * replaces the Vector.
	 */
	Vector effects;

	/**
	 * Selects the spawn, enemy, trigger and exit tables, the input routing and the camera mode.
	 * changeStage writes it and resetState sets it back to 0.
	 */
	byte stageId;
	byte subStage;
	byte spare = 0;
	/**
	 * Shared by randomInt, which draws particle values and puzzle shuffle directions.
	 */
	static Random random = new Random();

	/**
	 * Raised by changeStage when the new stage is 6 and cleared at load step 10.
	 */
	public static boolean finished = false;
	/**
	 * While positive, clampCamera counts it down and jitters cameraY by 2 px per frame.
	 */
	public static byte shakeTimer = 0;

	short scrollX;

	short scrollY;

	/**
	 * The x target that auto-scroll stages feed to followTarget. It starts at 72 and scrollCamera
	 * adds 4 each frame, so scroll positions stay multiples of 4 apart from 72.
	 */
	short cameraTargetX= 72;

	/**
	 * Direction state for auto-scroll stages, set by pressKey and cleared by releaseKey: 0 up, 1
	 * down, 2 left, 3 right. Load step 10 replaces it.
	 */
	boolean[] keyDown = new boolean[4];

	/**
	 * 35 particles of 7 shorts each: 0 x, 1 y, 2 animation frame, 3 fall speed, 4 horizontal burst
	 * speed, 5 drift, 6 signed vertical burst value.
	 */
	short[][] particles = new short[35][7];

	/**
	 * Phase counter for updateParticles. It runs from 0 to 40 and restarts at 0.
	 */
	int particleTick = 0;

	public static final byte ACTION_IDLE = 0;
	public static final byte ACTION_WALK = 1;
	public static final byte ACTION_JUMP = 2;
	public static final byte ACTION_FALL = 3;
	public static final byte ACTION_HIT = 4;
	public static final byte ACTION_STAND = 5;
	public static final byte ACTION_WIN = 6;

	/**
	 * Static rows handed to Player2.init, one per player. updateRoles and updateSwappedRoles loop
	 * over its length, so its row count has to match players.
	 */
	public static short[][] roleSpawns;
	public static byte pendingMessage = -1;

	public static final byte MSG_NONE = 0;
	public static final byte MSG_SHOW = 1;

	byte variant;
	/**
	 * One-shot trigger flags shared across instances. A trigger fires only while its slot is not 1
	 * and then sets it to 1. enterStage clears slots 11 and 18 so boss scripts can replay after a
	 * respawn. Load step 10 and resetState zero all of them.
	 */
	public static byte[] stageFlags = new byte[39];

	/**
	 * Dialog id that script 0 opens at tick 11. checkTriggers sets it before starting that script.
	 */
	short triggerId;

	/**
	 * Frame count of the running script. runScript increments it only outside dialogs and resets
	 * it to 0 once actionDuration is reached.
	 */
	int actionTick = 0;
	/**
	 * Length of the current script in ticks. Each script case rewrites it on every call.
	 */
	int actionDuration = 0;
	/**
	 * While true, updateFrame calls runScript every frame, keyAction ignores input and takeDamage
	 * deals no damage.
	 */
	boolean transitioning = false;

	/**
	 * Script number passed to runScript. Values 11, 12 and 13 end in STATE_CLOSING_WIPE instead of
	 * returning to play.
	 */
	byte pendingAction;
	/**
	 * When true, updateFrame moves cameraY down 4 px per frame instead of following the player.
	 */
	boolean cameraLocked = false;
	/**
	 * Frame counter of updateSwap, from 0 to 5.
	 */
	byte transitionPhase = 0;
	/**
	 * Set by scripts 5 to 8 and 12 when the other character must take over. It blocks key presses
	 * and enemy updates until updateSwap finishes.
	 */
	boolean swapping = false;
	/**
	 * An extra gate in keyAction: while true, presses are dropped.
	 */
	boolean inputLocked = false;

	int tickCount;
	int flashTimer;
	int score;
	int timer;
	boolean playing;

	/**
	 * drawEffects clears this whenever any queued animation finishes.
	 */
	static boolean drawingLock = false;
	int menuSelection;
	/**
	 * Column of the HUD skill icon; drawHud multiplies it by 16 for the source x.
	 */
	byte selectedItem = -1;

	/**
	 * Each row is passed whole to Painter.draw as the source for one HUD piece. Row 0 is drawn at
	 * the top left, rows 1 and 2 depend on roleId, row 4 is drawn once per maxHp, row 5 once per
	 * hp at the same spots, and row 6 at the bottom left beside health.
	 */
	byte[][] hudFrames = {
		{0, 0, 39, 22},
		{39, 0, 12, 24},
		{51, 0, 12, 24},
		{63, 0, 10, 19},
		{25, 24, 15, 11},
		{40, 24, 15, 11},
		{0, 23, 24, 12}
	};

	/**
	 * Selected by toFrameIndex from the active roleId.
	 */
	byte[][] hudIcons = {
		{0, 0, 24, 22},
		{24, 0, 24, 22},
		{48, 0, 24, 22}};

	/**
	 * Ten 10x12 cells laid side by side; drawHud passes them with health to Painter.draw.
	 */
	byte[][] numberFrames = {
		{0, 0, 10, 12},
		{10, 0, 10, 12},
		{20, 0, 10, 12},
		{30, 0, 10, 12},
		{40, 0, 10, 12},
		{50, 0, 10, 12},
		{60, 0, 10, 12},
		{70, 0, 10, 12},
		{80, 0, 10, 12},
		{90, 0, 10, 12}
	};
	/**
	 * Static counter raised by type 3 map objects up to 9 and drawn at the bottom of the HUD.
	 * resetState sets it to 5.
	 */
	public static byte health = 5;
	int loadTimer = 0;
	/**
	 * Step counter of updateLoading. Each call advances it by one until it reaches 42.
	 */
	int loadStep = 0;

	/**
	 * In stages 10 to 12, drawTimer takes 1 away every 40 ticks and sets hp to 0 when it reaches
	 * 0. It is also the gauge bar height. Respawn and load restore 25, and type 10 objects add 15,
	 * capped at 25.
	 */
	byte ammo = 25;

	public static final byte MODE_0 = 0;

	public static final byte MODE_1 = 1;

	public static final byte MODE_2 = 2;

	public static final byte MODE_3 = 3;

	public static final byte MODE_4 = 4;

	public static final byte LONG_0 = 0;
	public static final byte LONG_1 = 1;
	public static final byte LONG_2 = 2;
	public static final byte LONG_3 = 3;
	public static final byte LONG_4 = 4;
	public static final byte LONG_5 = 5;
	public static final byte LONG_6 = 6;
	public static final byte LONG_7 = 7;
	public static final byte LONG_8 = 8;
	public static final byte LONG_9 = 9;
	public static final byte LONG_10 = 10;
	public static final byte LONG_11 = 11;
	public static final byte LONG_12 = 12;
	public static final byte LONG_13 = 13;
	/**
	 * Static queue of one-shot animations, each int[5] {x, y, frame, id, flip}. addEffect appends
	 * and drawEffects plays and removes them.
	 */
	public static Vector messages = new Vector();

	short[][] positionTable = {{310, 320, 330, 340, 350, 0, 10, 20, 30, 40, 50}, {230, 220, 210, 200, 190, 180, 170, 160, 150, 140, 130}};

	/**
	 * drawFx sets it to 0 when the lobbed shot finishes.
	 */
	byte bossPhase = 0;
	/**
	 * Static lobbed shot used by drawFx: 0 and 1 position, 2 mode (0 flying, other values idle), 3
	 * step counter, 5 and 6 velocity. It starts at -100, -100 in mode 1.
	 */
	public static short[] projectile = {-100, -100, 1, 0, 0, 0, 0, 0, 0};

	/**
	 * Landing point the lobbed shot aims for; stepCount, clampStep and calcArc use it.
	 */
	short targetX;

	short targetY;

	/**
	 * Step limit for the lobbed shot: at most 12 moves, and at most 12 px of x per move.
	 */
	byte maxStep = 12;

	/**
	 * 3x3 puzzle grid of tile numbers, where 0 is the empty cell. It counts as solved when it
	 * equals solution, which has the empty cell at the top left.
	 */
	short[][] board = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}};

	final short[][] solution = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}};

	/**
	 * Grid origin relative to the puzzle's position: 69 px across and 100 px down.
	 */
	short gridX = 34 * 2 + 1;
	short gridY = 50 * 2;
	/**
	 * Size of one puzzle cell. It is used both as the screen spacing and as the source width of a
	 * tile in image 33.
	 */
	byte cellWidth = 34;
	byte cellHeight = 46;

	/**
	 * Direction the shuffle may not pick next: moveTile stores the key that would undo the move it
	 * just made.
	 */
	int lastMove;
	/**
	 * Number of successful shuffle moves so far. shufflePuzzleStep stops at 30.
	 */
	int moveCount;
	/**
	 * randomInt(3) yields 0 to 3, so all four entries can be picked.
	 */
	int[] moveDirs = {MainCanvas.KEY_UP, MainCanvas.KEY_DOWN, MainCanvas.KEY_LEFT, MainCanvas.KEY_RIGHT};

	/**
	 * Frame counter of drawPuzzleReveal, from 0 to 42.
	 */
	int revealTick;
	/**
	 * Index into the drawAnimatedRole tables. It wraps when it reaches the length of roleFrame.
	 */
	byte animFrame;
	/**
	 * True only on frames where drawAnimatedRole draws its beam, that is animFrame 8 to 23.
	 * updateProjectileHits then stops type 41 shots at the strip at y 170.
	 */
	boolean showingEffect = false;
	/**
	 * Set from tick 25 of script 13. drawRoleStatus then covers the screen and draws image -18 on
	 * top.
	 */
	boolean showExit;

	public StageScene()
	{
		// MainCanvas.instance must exist before a scene is built. The camera gets a back reference
		// to this scene and the full screen size.
		engine = MainCanvas.instance;
		this.camera = new MapCanvas(this, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
	}

	/**
	 * Respawns the active player at a checkpoint for the current stage. The stage is taken from
	 * this.stageId, not from the argument.
	 */
	public void enterStage(int stageId)
	{
		// Full hp, the standing action, facing right and a fresh key array, so no key held before
		// the death carries over.
		this.players[activePlayer].hp = this.players[activePlayer].maxHp;
		this.players[activePlayer].setAction(StageScene.ACTION_STAND);
		this.players[activePlayer].facingLeft = false;

		this.players[activePlayer].keys = new boolean[4];
		// The checkpoint is the first threshold, in 24 px tiles, that the player's current x does
		// not exceed. For example, in stage 1 with x = 1000 (past 29*24 = 696, within 47*24 =
		// 1128) the player restarts at 624, 216. Beyond the last threshold the position is left as
		// it was.
		switch (this.stageId)
		{
			case 0:
				this.players[activePlayer].x = 28 * 24;
				this.players[activePlayer].y = 7 * 24;
				break;
			case 1:
				if (this.players[activePlayer].x <= 29 * 24)
				{
					this.players[activePlayer].x = 1 * 24;
					this.players[activePlayer].y = 12 * 24;
					break;
				}
				if (this.players[activePlayer].x <= 47 * 24)
				{
					this.players[activePlayer].x = 26 * 24;
					this.players[activePlayer].y = 9 * 24;
					break;
				}
				if (this.players[activePlayer].x <= 84 * 24)
				{
					this.players[activePlayer].x = 50 * 24;
					this.players[activePlayer].y = 2 * 24;
					break;
				}
				if (this.players[activePlayer].x <= 123 * 24)
				{
					this.players[activePlayer].x = 81 * 24;
					this.players[activePlayer].y = 5 * 24;
					break;
				}
				if (this.players[activePlayer].x <= 150 * 24)
				{
					this.players[activePlayer].x = 116 * 24;
					this.players[activePlayer].y = 2 * 24;
				}
				break;
			case 2:
				if (this.players[activePlayer].x <= 51 * 24)
				{
					this.players[activePlayer].x = 1 * 24;
					this.players[activePlayer].y = 10 * 24;
					break;
				}
				if (this.players[activePlayer].x <= 97 * 24)
				{
					this.players[activePlayer].x = 51 * 24;
					this.players[activePlayer].y = 10 * 24;
				}
				break;
			case 3:
				if (this.players[activePlayer].x <= 46 * 24)
				{
					this.players[activePlayer].x = 1 * 24;
					this.players[activePlayer].y = 17 * 24;
					break;
				}
				if (this.players[activePlayer].x <= 87 * 24)
				{
					this.players[activePlayer].x = 46 * 24;
					this.players[activePlayer].y = 12 * 24;
					// Respawning before the stage 3 boss also puts enemy 0 back at 2232, 264 with
					// 10 hp and clears flag 11, so the trigger at x 2184 runs its script again.
					this.enemies[0].x = 93 * 24;
					this.enemies[0].y = 11 * 24;
					this.enemies[0].hp = 10;
					this.enemies[0].setAction((byte) 17);
					this.stageFlags[11] = 0;
					break;
				}
				if (this.players[activePlayer].x <= 99 * 24)
				{
					this.players[activePlayer].x = 87 * 24;
					this.players[activePlayer].y = 9 * 24;
					this.enemies[0].x = 93 * 24;
					this.enemies[0].y = 11 * 24;
					this.enemies[0].hp = 10;
					this.enemies[0].setAction((byte) 17);
					this.stageFlags[11] = 0;
				}
				break;
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
				// Auto-scroll stages always restart at the start, with cameraTargetX back at 72 so
				// the scroll begins again.
				this.players[activePlayer].x = 1 * 24;
				this.players[activePlayer].y = 8 * 24;
				this.cameraTargetX = 72;
				break;
			case 10:
				if (this.players[activePlayer].x <= 46 * 24)
				{
					this.players[activePlayer].x = 1 * 24;
					this.players[activePlayer].y = 11 * 24;
				}
				else if (this.players[activePlayer].x <= 80 * 24)
				{
					this.players[activePlayer].x = 46 * 24;
					this.players[activePlayer].y = 8 * 24;
				}
				else if (this.players[activePlayer].x <= 101 * 24)
				{
					this.players[activePlayer].x = 80 * 24;
					this.players[activePlayer].y = 12 * 24;
				}
				// Stages 10, 11 and 12 refill the ammo that drawTimer drains.
				this.ammo = 25;
				break;
			case 11:
				if (this.players[activePlayer].x <= 51 * 24)
				{
					this.players[activePlayer].x = 1 * 24;
					this.players[activePlayer].y = 11 * 24;
				}
				else if (this.players[activePlayer].x <= 87 * 24)
				{
					this.players[activePlayer].x = 51 * 24;
					this.players[activePlayer].y = 11 * 24;
				}
				else if (this.players[activePlayer].x <= 112 * 24)
				{
					this.players[activePlayer].x = 87 * 24;
					this.players[activePlayer].y = 3 * 24;
				}
				this.ammo = 25;
				break;
			case 12:
				if (this.players[activePlayer].x <= 31 * 24)
				{
					this.players[activePlayer].x = 1 * 24;
					this.players[activePlayer].y = 7 * 24;
				}
				else if (this.players[activePlayer].x <= 67 * 24)
				{
					this.players[activePlayer].x = 31 * 24;
					this.players[activePlayer].y = 11 * 24;
				}
				else if (this.players[activePlayer].x <= 77 * 24)
				{
					// Literal pixels here: 1608 is 67*24, and 5760 / 24 is 240, which is 10*24.
					this.players[activePlayer].x = 1608;
					this.players[activePlayer].y = 5760 / 24;
				}
				this.ammo = 25;
				// In stage 12, enemy 0 and flag 18 are reset whichever checkpoint was chosen, so
				// reaching x 1704 starts script 9 again.
				this.enemies[0].x = 73 * 24;
				this.enemies[0].y = 10 * 24;
				this.enemies[0].facingLeft = true;
				this.enemies[0].setAction((byte) 17);
				this.enemies[0].hp = 15;
				this.stageFlags[18] = 0;
				break;
			case 15:
				if (this.players[activePlayer].x <= 42 * 24)
				{
					this.players[activePlayer].x = 1 * 24;
					this.players[activePlayer].y = 7 * 24;
					break;
				}
				if (this.players[activePlayer].x <= 74 * 24)
				{
					this.players[activePlayer].x = 42 * 24;
					this.players[activePlayer].y = 4 * 24;
					break;
				}
				if (this.players[activePlayer].x <= 100 * 24)
				{
					this.players[activePlayer].x = 74 * 24;
					this.players[activePlayer].y = 5 * 24;
				}
				break;
			case 16:
				if (this.players[activePlayer].x <= 49 * 24)
				{
					this.players[activePlayer].x = 1 * 24;
					this.players[activePlayer].y = 12 * 24;
					break;
				}
				if (this.players[activePlayer].x <= 100 * 24)
				{
					this.players[activePlayer].x = 49 * 24;
					this.players[activePlayer].y = 9 * 24;
				}
				break;
		}

		// The camera jumps straight to the respawn point instead of easing, clamped to the map and
		// aimed 12 px right of the player's x.
		MapCanvas.cameraX = (short) this.camera.clampX(this.players[activePlayer].x + 12);
		MapCanvas.cameraY = (short) this.camera.clampY(this.players[activePlayer].y);

		// Music is always stopped and is restarted only when sound is on.
		MusicPlayer.stopAll();

		if (MainCanvas.soundOn)
			this.engine.playStageMusic();
	}

	/**
	 * Auto-scroll used by stages 4, 5, 6, 8 and 9. cameraTargetX acts as the camera's x target and
	 * advances 4 pixels per frame.
	 */
	public void scrollCamera()
	{
		// Kind 7 is what updatePickups sets once hp is 0. In that kind the push, the crush check
		// and the clamp are all skipped.
		if (this.players[activePlayer].kind != 7)
		{
			this.cameraTargetX = (short) (this.cameraTargetX + 4);

			// 检查玩家右侧是否有障碍；被卷轴推到屏幕左缘时判定死亡
			if (!this.camera.isClearAt(
					this.players[activePlayer].x + this.players[activePlayer].width + 1, this.players[activePlayer].y - 1)
				|| !this.camera.isClearAt(
					this.players[activePlayer].x + this.players[activePlayer].width + 1, this.players[activePlayer].y - this.players[activePlayer].height + 1)
				|| !this.camera.isClearAt(
					this.players[activePlayer].x + this.players[activePlayer].width + 1, this.players[activePlayer].y - this.players[activePlayer].height / 2 + 1))
			{
				if (Math.abs(this.players[activePlayer].x - MapCanvas.cameraX) <= 4)
				{
					this.players[activePlayer].hp = 0;
				}
			}

			// Keeps x inside cameraX to cameraX + viewWidth. For example, with cameraX 300 a
			// player at 290 is moved to 300.
			this.players[activePlayer].x = (short) Math
				.max(MapCanvas.cameraX, this.players[activePlayer].x);
			this.players[activePlayer].x = (short) Math
				.min(MapCanvas.cameraX + MapCanvas.viewWidth, this.players[activePlayer].x);
		}

		// The equality tests rely on cameraX passing these exact values. With targets growing by 4
		// from 72, 216, 936, 1464 and 2016 are all on that sequence.
		switch (this.stageId)
		{
			case 5:
			case 6:
				// At fixed scroll positions enemy 0 toggles between kind 18 and action 8. It is
				// placed 20 pixels left of the view when it appears. These exact positions are
				// only hit because cameraTargetX moves in steps of 4.
				if (MapCanvas.cameraX == 216 && this.enemies[0].kind == 18)
				{
					this.enemies[0].x = (short) (MapCanvas.cameraX - 20);
					this.enemies[0].setAction((byte) 8);
					break;
				}
				if (MapCanvas.cameraX == 936 && this.enemies[0].kind != 18)
				{
					this.enemies[0].setAction((byte) 18);
					break;
				}
				if (MapCanvas.cameraX == 1464 && this.enemies[0].kind == 18)
				{
					this.enemies[0].x = (short) (MapCanvas.cameraX - 20);
					this.enemies[0].setAction((byte) 8);
					break;
				}
				if (MapCanvas.cameraX == 2016 && this.enemies[0].kind != 18)
				{
					this.enemies[0].setAction((byte) 18);
				}
				break;
		}

		// The scroll target is the x goal, and y follows the player's focusY plus a quarter tile.
		this.camera.followTarget(this.cameraTargetX, this.players[activePlayer].focusY + MapCanvas.tileWidth / 4);
	}

	public void keyReleased(int code)
	{
		// Releases are routed the same way keyAction routes presses, so each handler pair sees
		// matching events. They are not blocked by swapping or scripts, so held keys can still be
		// cleared then.
		if (this.stageId != 4 && this.stageId != 5 && this.stageId != 6 && this.stageId != 8 && this.stageId != 9)
		{
			if (this.stageId == 13)
			{
				this.players[activePlayer].handleKeyRelease(code);
			}
			else if (this.stageId == 17)
			{
				this.players[activePlayer].handleActionRelease(code);
			}
			else
			{
				this.players[activePlayer].handleInputRelease(code);
			}
		}
		else
		{
			releaseKey(code);
		}
	}

	public void keyAction(int code)
	{
		// Presses are dropped during a swap, a script or while inputLocked is set.
		if (this.swapping || this.transitioning)
		{
			return;
		}
		if (this.inputLocked)
		{
			return;
		}
		// Auto-scroll stages only record directions in keyDown. Stages 13 and 17 use their own
		// Player2 handlers, and all others use handleInput.
		if (this.stageId != 4 && this.stageId != 5 && this.stageId != 6 && this.stageId != 8 && this.stageId != 9)
		{
			if (this.stageId == 13)
			{
				this.players[activePlayer].handleKey(code);
			}
			else if (this.stageId == 17)
			{
				this.players[activePlayer].handleAction(code);
			}
			else
			{
				this.players[activePlayer].handleInput(code);
			}
		}
		else
		{
			pressKey(code);
		}
	}

	public void pressKey(int code)
	{
		switch (code)
		{
			// The arrow code and its number-pad key set the same slot.
			case MainCanvas.KEY_UP:
			case MainCanvas.KEY_2:
				this.keyDown[0] = true;
				break;
			case MainCanvas.KEY_DOWN:
			case MainCanvas.KEY_8:
				this.keyDown[1] = true;
				break;
			case MainCanvas.KEY_LEFT:
			case MainCanvas.KEY_4:
				this.keyDown[2] = true;
				break;
			case MainCanvas.KEY_RIGHT:
			case MainCanvas.KEY_6:
				this.keyDown[3] = true;
				break;
		}
	}

	public void releaseKey(int code)
	{
		switch (code)
		{
			case MainCanvas.KEY_UP:
			case MainCanvas.KEY_2:
				this.keyDown[0] = false;
				break;
			case MainCanvas.KEY_DOWN:
			case MainCanvas.KEY_8:
				this.keyDown[1] = false;
				break;
			case MainCanvas.KEY_LEFT:
			case MainCanvas.KEY_4:
				this.keyDown[2] = false;
				break;
			case MainCanvas.KEY_RIGHT:
			case MainCanvas.KEY_6:
				this.keyDown[3] = false;
				break;
		}
	}

	public void updateParticles(int x, int y) {
		int dy;
		// Tick 0 seeds every particle at (x, y). The frame is 0 to 3, the fall speed 1 to 6, the
		// burst speed -120 to 120 and the drift -3 to 2. The vertical value spreads about 0 by 121
		// minus the burst speed's size. For example, a burst speed of 100 gives r = 21 and a value
		// of 10 - (0..21), so -11 to 10.
		if (this.particleTick == 0) {
			for (int i = 0; i < this.particles.length; ++i) {
				this.particles[i][0] = (short) x;
				this.particles[i][1] = (short) y;
				this.particles[i][2] = (short) this.randomInt(3);
				this.particles[i][3] = (short) (1 + this.randomInt(5));
				this.particles[i][4] = (short) (120 - this.randomInt(240));
				this.particles[i][5] = (short) (2 - this.randomInt(5));
				this.particles[i][6] = (short) ((120 - Math.abs(this.particles[i][4]) + 1) / 2 - this.randomInt(120 - Math.abs(this.particles[i][4]) + 1));
			}
		} else if (this.particleTick < 5) {
			for (int i = 0; i < this.particles.length; ++i) {
				this.particles[i][0] = (short) (this.particles[i][0] + this.particles[i][4] / 4);
				dy = this.particles[i][6] * this.particles[i][6] * (this.particles[i][6] > 0 ? 1 : -1) / 16;
				this.particles[i][1] = (short) (this.particles[i][1] + dy);
			}
		} else {
			for (int i = 0; i < this.particles.length; ++i) {
				this.particles[i][0] += this.particles[i][5] + (1 - this.randomInt(3));
				this.particles[i][1] += this.particles[i][3];
			}
		}
		// Nothing is drawn on the seeding tick. The frame steps through 0, 1, 2 (a seeded 3
		// becomes 0), and frame * 5 is passed to Painter.draw.
		if (this.particleTick > 0) {
			int i;
			for (i = 0; i < this.particles.length; i++) {
				if (++this.particles[i][2] > 2) {
					this.particles[i][2] = 0;
				}
				Painter.draw(27, this.particles[i][0], this.particles[i][1], this.particles[i][2] * 5, 0, 5, 4, 20, (byte) 0, 100);
			}
		}
		// After tick 40 the cycle restarts, so a new burst is seeded every 41 calls.
		if (++this.particleTick > 40) {
			this.particleTick = 0;
		}
	}

	public void loadRoles(int stageId) {
		// Each row goes unchanged to Player2.init. Stages 2, 3, 10, 11, 12, 15 and 16 have two
		// rows, and these are the stages where a swap between players 0 and 1 can happen. An id
		// with no case leaves roleSpawns as it was.
		switch (stageId) {
			case 0:
				StageScene.roleSpawns = new short[][] {
					{24, 264, 0, 5, 0, 1, 0}
				};
				break;
			case 1:
				StageScene.roleSpawns = new short[][] {
					{24, 336, 0, 5, 0, 1, 2}
				};
				break;
			case 2:
				StageScene.roleSpawns = new short[][]{
					{24, 240, 0, 5, 0, 1, 2},
					{24, 240, 1, 5, 0, 0, 2}
				};
				break;
			case 3:
				StageScene.roleSpawns = new short[][]{
					{24, 408, 0, 5, 0, 1, 2},
					{24, 408, 1, 5, 0, 0, 2}
				};
				break;
			case 4:
				StageScene.roleSpawns = new short[][] {
					{24, 240, 3, 17, 0, 1, 2}
				};
				break;
			case 5:
			case 6:
				StageScene.roleSpawns = new short[][] {
					{24, 144, 3, 17, 0, 1, 2}
				};
				break;
			case 8:
				StageScene.roleSpawns = new short[][] {
					{24, 144, 4, 17, 0, 1, 2}
				};
				break;
			case 9:
				StageScene.roleSpawns = new short[][] {
					{24, 192, 4, 17, 0, 1, 2}
				};
				break;
			case 10:
				StageScene.roleSpawns = new short[][]{
					{24, 264, 0, 5, 0, 1, 2},
					{24, 264, 2, 5, 0, 0, 2}
				};
				break;
			case 11:
				StageScene.roleSpawns = new short[][]{
					{24, 264, 0, 5, 0, 1, 4},
					{24, 264, 2, 5, 0, 0, 4}
				};
				break;
			case 12:
				StageScene.roleSpawns = new short[][]{
					{24, 168, 0, 5, 0, 1, 4},
					{24, 168, 2, 5, 0, 0, 4}
				};
				break;
			case 13:
				StageScene.roleSpawns = new short[][] {
					{216, 216, 5, 5, 1, 1, 4}
				};
				break;
			case 14:
				StageScene.roleSpawns = new short[][] {
					{108, 180, 3, 17, 0, 0, 2}
				};
				break;
			case 15:
				StageScene.roleSpawns = new short[][]{
					{24, 168, 0, 5, 0, 1, 4},
					{24, 168, 1, 5, 0, 0, 4}
				};
				break;
			case 16:
				StageScene.roleSpawns = new short[][]{
					{24, 288, 0, 5, 0, 1, 4},
					{24, 288, 1, 5, 0, 0, 4}
				};
				break;
			case 17:
				// Stage 17 positions come from the view size because paint draws that stage with
				// the camera at 0, 0.
				StageScene.roleSpawns = new short[][] {
					{(short)(MapCanvas.viewWidth / 2 - 10), (short)(MapCanvas.viewHeight - 70), 6, 5, 0, 1, 0}
				};
				break;
		}
		if (StageScene.roleSpawns != null) {
			this.players = new Player2[StageScene.roleSpawns.length];
			for (int i = 0; i < StageScene.roleSpawns.length; ++i) {
				this.players[i] = new Player2(this);
				this.players[i].init(StageScene.roleSpawns[i]);
			}
		} else {
			System.out.println("Load role Data Fail");
		}
		return;
	}

	public void loadEnemies(int stage) {
		// Both fields are cleared first. A stage with no case, such as 13, therefore ends with
		// enemies null, and updateFrame skips enemy updates and collisions for stage 13.
		this.enemies = null;
		this.enemyData = null;
		switch (stage) {
			case 0:
				this.enemyData = new short[][] {
					{792, 168, 0, 4, 1, 792, 168, 1, 1, 2},
					{1008, 264, 0, 4, 1, 1008, 264, 1, 1, 2},
					{1080, 264, 0, 4, 1, 1080, 264, 1, 1, 2}
				};
				break;
			case 1:
				this.enemyData = new short[][] {
					{462, 192, 1, 4, 0, 462, 120, 1, 4, 3},
					{838, 336, 1, 4, 1, 838, 264, 1, 4, 3},
					{1248, 312, 1, 4, 1, 1248, 240, 1, 4, 3},
					{1324, 264, 1, 4, 0, 1324, 192, 1, 4, 3},
					{2206, 168, 1, 4, 1, 2206, 96, 1, 4, 3},
					{2330, 192, 1, 4, 0, 2330, 120, 1, 4, 3},
					{2490, 264, 1, 4, 1, 2490, 192, 1, 4, 3},
					{2490, 120, 1, 4, 1, 2490, 48, 1, 4, 3},
					{2790, 120, 1, 4, 0, 2790, 48, 1, 4, 3},
					{458, 120, 0, 4, 1, 458, 48, 1, 1, 2},
					{748, 264, 0, 4, 0, 748, 192, 1, 1, 2},
					{1414, 192, 0, 4, 1, 1414, 120, 1, 1, 2},
					{2088, 168, 0, 4, 0, 2088, 96, 1, 1, 2},
					{2684, 384, 0, 4, 1, 2684, 312, 1, 1, 2},
					{3190, 360, 0, 4, 1, 3192, 288, 1, 1, 2}
				};
				break;
			case 2:
				this.enemyData = new short[][] {
					{468, 466, 4, 4, 0, 468, 466, 0, 8, 1},
					{1176, 466, 4, 5, 0, 1176, 466, 0, 8, 1},
					{528, 192, 2, 4, 1, 528, 192, 1, 6, 3},
					{816, 96, 2, 4, 1, 816, 96, 1, 6, 3},
					{1120, 192, 2, 4, 1, 1120, 192, 1, 6, 3},
					{2184, 192, 2, 4, 1, 2184, 192, 1, 6, 3},
					{192, 264, 5, 4, 1, 192, 264, 1, 6, 3},
					{1104, 312, 5, 4, 1, 1104, 312, 1, 6, 3},
					{336, 312, 0, 4, 1, 336, 312, 1, 1, 2},
					{912, 288, 0, 4, 0, 912, 288, 0, 1, 2},
					{1872, 192, 0, 4, 0, 1872, 192, 0, 1, 2},
					{240, 360, 1, 4, 0, 240, 360, 0, 4, 3},
					{1104, 360, 1, 4, 1, 1104, 360, 1, 4, 3},
					{1448, 312, 1, 4, 1, 1448, 312, 1, 4, 3},
					{1752, 288, 1, 4, 0, 1752, 288, 0, 4, 3},
					{2016, 288, 1, 4, 1, 2016, 288, 1, 4, 3},
					{1944, 240, 1, 4, 1, 1944, 240, 1, 4, 3}
				};
				break;
			case 3:
				this.enemyData = new short[][] {
					{2232, 264, 6, 17, 1, 2232, 264, 1, 4, 10},
					{685, 486, 4, 4, 0, 685, 486, 0, 8, 1},
					{1488, 486, 4, 5, 0, 1488, 486, 0, 8, 1},
					{1536, 486, 4, 5, 0, 1536, 486, 0, 8, 1},
					{288, 264, 2, 4, 1, 288, 264, 1, 6, 3},
					{792, 216, 2, 4, 1, 792, 216, 1, 6, 3},
					{1368, 144, 2, 4, 1, 1368, 144, 1, 6, 3},
					{1632, 288, 2, 4, 1, 1632, 288, 1, 6, 3},
					{528, 216, 5, 4, 1, 528, 216, 1, 6, 3},
					{1176, 312, 5, 4, 1, 1176, 312, 1, 6, 3},
					{1800, 336, 5, 4, 1, 1800, 336, 1, 6, 3},
					{264, 360, 0, 4, 1, 264, 360, 1, 1, 2},
					{456, 264, 0, 4, 0, 456, 264, 0, 1, 2},
					{648, 96, 0, 4, 1, 648, 96, 1, 1, 2},
					{936, 168, 0, 4, 0, 936, 168, 0, 1, 2},
					{1344, 240, 0, 4, 0, 1344, 240, 0, 1, 2},
					{1872, 240, 0, 4, 0, 1872, 240, 0, 1, 2},
					{384, 312, 1, 4, 0, 384, 312, 0, 4, 3},
					{600, 312, 1, 4, 1, 600, 312, 1, 4, 3},
					{1224, 360, 1, 4, 1, 1224, 360, 1, 4, 3},
					{1583, 336, 1, 4, 0, 1583, 336, 0, 4, 3},
					{1848, 360, 1, 4, 0, 1848, 360, 0, 4, 3}
				};
				break;
			case 4:
				this.enemyData = new short[][] {
					{216, 336, 4, 4, 0, 216, 336, 0, 8, 1},
					{456, 336, 4, 5, 0, 456, 336, 0, 8, 1},
					{1080, 336, 4, 5, 0, 1080, 336, 0, 8, 1},
					{1632, 336, 4, 4, 0, 1632, 336, 0, 8, 1},
					{1944, 336, 4, 5, 0, 1944, 336, 0, 8, 1},
					{1392, 120, 2, 4, 1, 1392, 120, 1, 6, 3},
					{1584, 264, 2, 4, 1, 1584, 264, 1, 6, 3},
					{2280, 120, 2, 4, 1, 2280, 120, 1, 6, 3},
					{696, 186, 1, 4, 0, 696, 186, 0, 4, 3},
					{1728, 96, 1, 4, 0, 1728, 96, 0, 4, 3}
				};
				break;
			case 5:
				// Row 0 of stages 5 and 6 starts at -100, -100. scrollCamera moves it to 20 px
				// left of the view at fixed scroll positions.
				this.enemyData = new short[][] {
					{-100, -100, 7, 18, 0, 216, 336, 0, 8, 1},
					{456, 336, 4, 4, 0, 456, 336, 0, 8, 1},
					{600, 336, 4, 4, 0, 600, 336, 0, 8, 1},
					{864, 336, 4, 4, 0, 864, 336, 0, 8, 1},
					{1224, 336, 4, 4, 0, 1224, 336, 0, 8, 1},
					{1824, 336, 4, 4, 0, 1824, 336, 0, 8, 1},
					{2088, 336, 4, 4, 0, 2088, 336, 0, 8, 1},
					{576, 96, 2, 4, 1, 576, 96, 1, 6, 3},
					{1344, 120, 2, 4, 1, 1344, 120, 1, 6, 3},
					{1992, 240, 2, 4, 1, 1992, 240, 1, 6, 3},
					{1944, 216, 5, 4, 1, 1944, 216, 1, 6, 3},
					{1104, 240, 1, 4, 1, 1104, 240, 1, 4, 3},
					{1448, 144, 1, 4, 0, 1448, 144, 0, 4, 3},
					{504, 72, 8, 4, 0, 504, 72, 0, 4, 3},
					{1512, 72, 8, 4, 0, 1512, 72, 0, 4, 3}
				};
				break;
			case 6:
				this.enemyData = new short[][] {
					{-100, -100, 7, 18, 0, 216, 336, 0, 8, 1},
					{264, 336, 4, 4, 0, 264, 336, 0, 8, 1},
					{1224, 336, 4, 4, 0, 1224, 336, 0, 8, 1},
					{1800, 336, 4, 4, 0, 1800, 336, 0, 8, 1},
					{1944, 336, 4, 4, 0, 1944, 336, 0, 8, 1},
					{816, 120, 2, 4, 1, 816, 120, 1, 6, 3},
					{2160, 120, 2, 4, 1, 2160, 120, 1, 6, 3},
					{1080, 240, 1, 4, 1, 1080, 240, 1, 4, 3},
					{2208, 240, 1, 4, 1, 2208, 240, 1, 4, 3},
					{888, 72, 9, 5, 0, 888, 72, 0, 4, 3},
					{1488, 48, 9, 5, 0, 1488, 48, 0, 4, 3},
					{1968, 72, 9, 5, 0, 1968, 72, 0, 4, 3},
					{528, 96, 8, 4, 0, 528, 96, 0, 4, 3},
					{1704, 72, 8, 4, 0, 1704, 72, 0, 4, 3}
				};
				break;
			case 8:
				this.enemyData = new short[][] {
					{288, 48, 10, 4, 0, 288, 48, 0, 8, 1},
					{576, 96, 10, 4, 0, 576, 96, 0, 8, 1},
					{840, 72, 10, 4, 0, 840, 72, 0, 8, 1},
					{1176, 48, 10, 4, 0, 1176, 48, 0, 8, 1},
					{1296, 96, 10, 4, 0, 1296, 96, 0, 8, 1},
					{1560, 24, 10, 4, 0, 1560, 24, 0, 8, 1},
					{1872, 72, 10, 4, 0, 1872, 72, 0, 8, 1},
					{2040, 72, 10, 4, 0, 2040, 72, 0, 8, 1},
					{2136, 72, 10, 4, 0, 2136, 72, 0, 8, 1}
				};
				break;
			case 9:
				this.enemyData = new short[][] {
					{168, 96, 10, 4, 0, 168, 96, 0, 8, 1},
					{312, 96, 10, 4, 0, 312, 96, 0, 8, 1},
					{912, 24, 10, 4, 0, 912, 24, 0, 8, 1},
					{1032, 24, 10, 4, 0, 1032, 24, 0, 8, 1},
					{1296, 24, 10, 4, 0, 1296, 24, 0, 8, 1},
					{1448, 24, 10, 4, 0, 1448, 24, 0, 8, 1},
					{1704, 72, 10, 4, 0, 1704, 72, 0, 8, 1},
					{1800, 96, 10, 4, 0, 1800, 96, 0, 8, 1},
					{2064, 24, 10, 4, 0, 2064, 24, 0, 8, 1},
					{2280, 72, 10, 4, 0, 2280, 72, 0, 8, 1}
				};
				break;
			case 10:
				this.enemyData = new short[][] {
					{552, 264, 11, 4, 1, 552, 264, 1, 2, 3},
					{1124, 240, 11, 4, 1, 1124, 240, 1, 2, 3},
					{2088, 168, 11, 4, 1, 2088, 168, 1, 2, 3},
					{840, 216, 12, 5, 0, 840, 216, 0, 2, 2}
				};
				break;
			case 11:
				this.enemyData = new short[][] {
					{360, 264, 11, 4, 1, 360, 264, 1, 2, 3},
					{504, 72, 11, 4, 0, 504, 72, 0, 2, 3},
					{600, 72, 11, 4, 1, 600, 72, 1, 2, 3},
					{1416, 144, 11, 4, 1, 1416, 144, 1, 2, 3},
					{1656, 264, 11, 4, 1, 1656, 264, 1, 2, 3},
					{1776, 264, 11, 4, 1, 1776, 264, 1, 2, 3},
					{2088, 312, 11, 4, 0, 2088, 312, 0, 2, 3},
					{2208, 312, 11, 4, 1, 2208, 312, 1, 2, 3},
					{696, 144, 11, 4, 1, 696, 144, 1, 2, 2},
					{960, 264, 12, 5, 0, 960, 264, 0, 2, 2},
					{1608, 264, 12, 5, 0, 1608, 264, 0, 2, 2},
					{1680, 264, 12, 5, 0, 1680, 264, 0, 2, 2},
					{1728, 264, 12, 5, 0, 1728, 264, 0, 2, 2},
					{2328, 72, 12, 5, 0, 2328, 72, 0, 2, 2}
				};
				break;
			case 12:
				this.enemyData = new short[][] {
					{1752, 240, 13, 17, 1, 1752, 240, 1, 8, 15},
					{360, 264, 11, 4, 0, 360, 264, 0, 2, 3},
					{744, 264, 11, 4, 1, 744, 264, 1, 2, 3},
					{1080, 264, 11, 4, 1, 1080, 264, 1, 2, 3},
					{1536, 264, 11, 4, 1, 1536, 264, 1, 2, 3},
					{600, 264, 12, 5, 0, 600, 264, 0, 2, 2},
					{1320, 192, 12, 5, 0, 1320, 192, 0, 2, 2}
				};
				break;
			case 14:
				// Rows 1 and 2 start at negated coordinates. Script 11 copies their originX and
				// originY into place at ticks 8 and 10 and moves them back to -100 at tick 42.
				this.enemyData = new short[][]{
					{96, 180, 15, 5, 1, 96, 180, 1, 2, 3},
					{-48, -192, 15, 5, 1, 48, 192, 1, 2, 3},
					{-144, -192, 15, 5, 1, 144, 192, 1, 2, 3}
				};
				break;
			case 15:
				this.enemyData = new short[][] {
					{336, 288, 11, 4, 0, 336, 288, 0, 2, 3},
					{1056, 216, 11, 4, 0, 1056, 216, 0, 2, 3},
					{1296, 288, 11, 4, 0, 1296, 288, 0, 2, 3},
					{1872, 288, 11, 4, 0, 1872, 288, 0, 2, 3},
					{792, 144, 12, 5, 0, 600, 264, 0, 2, 2},
					{2304, 96, 12, 5, 0, 2304, 96, 0, 2, 2}
				};
				break;
			case 16:
				this.enemyData = new short[][] {
					{2280, 264, 16, 5, 0, 2280, 264, 0, 2, 3},
					{240, 216, 11, 4, 1, 240, 216, 1, 2, 3},
					{288, 96, 11, 4, 0, 288, 96, 0, 2, 3},
					{408, 96, 11, 4, 1, 408, 96, 1, 2, 3},
					{432, 312, 11, 4, 0, 432, 312, 0, 2, 3},
					{768, 288, 11, 4, 0, 768, 288, 0, 2, 3},
					{1872, 120, 11, 4, 0, 1872, 120, 0, 2, 3},
					{552, 312, 12, 5, 0, 552, 312, 0, 2, 2},
					{840, 288, 12, 5, 0, 840, 288, 0, 2, 2}
				};
				break;
			case 17:
				// Like the stage 17 player, these x positions are taken from the view width.
				this.enemyData = new short[][]{
					{(short) (MapCanvas.viewWidth / 2 - 32), 70, 3, 4, 1, 56, 70, 1, 2, 3},
					{(short) (MapCanvas.viewWidth / 2), 0, 14, 5, 1, 56, 70, 1, 2, 1}
				};
				break;
		}
		// Enemies are built in row order, so enemies[i] always matches enemyData[i].
		if (this.enemyData != null) {
			this.enemies = new Enemy[this.enemyData.length];
			for (int i = 0; i < this.enemyData.length; ++i) {
				this.enemies[i] = new Enemy(this);
				this.enemies[i].init(this.enemyData[i]);
			}
		} else {
			System.out.println("Load Enemy Data Fail");
		}
		return;
	}

	public void updateEnemies() {
		if (this.enemies != null) {
			for (int i = 0; i < this.enemies.length; ++i) {
				this.enemies[i].update();
			}
		}
	}

	public void updateRoles() {
		if (this.players != null) {
			// Players whose visible flag is false, such as the one hidden during a swap, are not
			// updated.
			for (int i = 0; i < StageScene.roleSpawns.length; ++i) {
				if (this.players[i].visible) {
					this.players[i].update();
				}
			}
		}
	}

	public void updateSwappedRoles() {
		if (this.players != null) {
			for (int i = 0; i < StageScene.roleSpawns.length; ++i) {
				if (this.players[i].visible) {
					this.players[i].updateSwap();
				}
			}
		}
	}

	public void paintEnemies(final Graphics g) {
		if (this.enemies != null) {
			for (int i = 0; i < this.enemies.length; ++i) {
				this.enemies[i].draw();
			}
		}
	}

	public void checkTriggers() {
		short x = (short) this.players[activePlayer].x;
		// Each trigger fires once. When the active player's x reaches its threshold and its flag
		// is not 1, it either opens a dialog or starts a script through pendingAction and
		// transitioning. The checks are separate ifs, so if two thresholds are crossed in one
		// frame both flags are set and the later check's pendingAction wins. A threshold of 0
		// fires on the first frame.
		switch (this.stageId) {

			case 0:
				if (x >= 0 && this.stageFlags[0] != 1) {
					this.showDialog(7);
					this.stageFlags[0] = 1;
				}
				if (x >= 168 && this.stageFlags[1] != 1) {
					this.pendingAction = 0;
					this.transitioning = true;
					this.triggerId = 8;
					this.stageFlags[1] = 1;
				}
				if (x >= 556 && this.stageFlags[2] != 1) {
					this.pendingAction = 0;
					this.transitioning = true;
					this.triggerId = 9;
					this.stageFlags[2] = 1;
				}
				if (x >= 710 && this.stageFlags[3] != 1) {
					this.pendingAction = 1;
					this.transitioning = true;
					this.stageFlags[3] = 1;
				}
				if (x >= 1174 && this.stageFlags[4] != 1) {
					this.pendingAction = 0;
					this.transitioning = true;
					this.triggerId = 13;
					this.stageFlags[4] = 1;
				}
				if (x >= 1388 && this.stageFlags[5] != 1) {
					this.pendingAction = 0;
					this.transitioning = true;
					this.triggerId = 14;
					this.stageFlags[5] = 1;
				}
				if (x >= 1574 && this.stageFlags[6] != 1) {
					this.pendingAction = 2;
					this.transitioning = true;
					this.stageFlags[6] = 1;
				}
				break;

			case 2:
				if (x >= 0 && this.stageFlags[7] != 1) {
					this.showDialog(34);
					this.stageFlags[7] = 1;
				}
				if (x >= 648 && this.stageFlags[8] != 1) {
					this.pendingAction = 0;
					this.transitioning = true;
					this.triggerId = 35;
					this.stageFlags[8] = 1;
				}
				if (x >= 1488 && this.stageFlags[9] != 1) {
					this.pendingAction = 0;
					this.transitioning = true;
					this.triggerId = 36;
					this.stageFlags[9] = 1;
				}
				// This check comes after the one at 1488, so if both fire in one frame, script 0
				// shows dialog 37.
				if (x >= 1248 && this.stageFlags[10] != 1) {
					this.pendingAction = 0;
					this.transitioning = true;
					this.triggerId = 37;
					this.stageFlags[10] = 1;
				}
				break;

			case 3:
				// Entering the boss area also puts enemy 0 into action 5.
				if (x >= 2184 && this.stageFlags[11] != 1) {
					this.pendingAction = 0;
					this.transitioning = true;
					this.triggerId = 38;
					this.stageFlags[11] = 1;
					this.enemies[0].setAction((byte) 5);
				}
				break;

			case 4:
				if (x >= 0 && this.stageFlags[12] != 1) {
					this.pendingAction = 3;
					this.transitioning = true;
					this.stageFlags[12] = 1;
				}
				break;

			case 10:
				if (x >= 0 && this.stageFlags[13] != 1) {
					this.pendingAction = 4;
					this.transitioning = true;
					this.stageFlags[13] = 1;
				}
				if (x >= 216 && this.stageFlags[14] != 1) {
					this.pendingAction = 5;
					this.transitioning = true;
					this.stageFlags[14] = 1;
				}
				if (x >= 456 && this.stageFlags[15] != 1) {
					this.pendingAction = 6;
					this.transitioning = true;
					this.stageFlags[15] = 1;
				}
				if (x >= 1128 && this.stageFlags[17] != 1) {
					this.pendingAction = 8;
					this.transitioning = true;
					this.stageFlags[17] = 1;
				}
				if (x >= 1992 && this.stageFlags[16] != 1) {
					this.pendingAction = 7;
					this.transitioning = true;
					this.stageFlags[16] = 1;
				}
				break;

			case 12:
				if (x >= 1704 && this.stageFlags[18] != 1) {
					this.pendingAction = 9;
					this.transitioning = true;
					this.stageFlags[18] = 1;
				}
				break;

			case 13:
				// Stages 13 and 14 start their script on the first frame, with no position test.
				if (this.stageFlags[19] != 1) {
					this.pendingAction = 10;
					this.transitioning = true;
					this.stageFlags[19] = 1;
				}
				break;

			case 14:
				if (this.stageFlags[20] != 1) {
					this.pendingAction = 11;
					this.transitioning = true;
					this.stageFlags[20] = 1;
				}
				break;

			case 16:
				if (x >= 2208 && this.stageFlags[21] != 1) {
					this.pendingAction = 12;
					this.transitioning = true;
					this.stageFlags[21] = 1;
				}
				break;
		}
	}

	public void drawBeam(final int phase) {
		// Six sprites of image 41 at fixed positions, each lifted 12 px per phase. For example,
		// phase 3 raises them 36 px. The full-view fill afterwards is passed 998 where the sprites
		// get 999.
		final short[][] srcXY = {{72, 106, 96, 124, 158, 140}, {216, 198, 232, 216, 220, 240}};
		for (int i = 0; i < 6; i++) {
			Painter.draw(41, srcXY[0][i], srcXY[1][i] - phase * 12, 0, 0, 12, 29, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 999);
		}
		Painter.draw((byte) 1, MapCanvas.cameraX, MapCanvas.cameraY, MapCanvas.viewWidth, MapCanvas.viewHeight, true, Graphics.TOP | Graphics.LEFT, 0, 998);
	}

	public void drawLaser(final int phase) {
		final short[][] srcXY = {{0, 0, 4, 19}, {4, 0, 8, 19}, {12, 0, 10, 19}, {22, 0, 16, 19}, {38, 0, 8, 16}, {0, 0, 0, 0}};
		final short[][] baseSrcXY = {{0, 19, 4, 5}, {4, 19, 8, 5}, {12, 19, 10, 5}, {22, 19, 16, 5}, {0, 0, 0, 0}, {0, 0, 0, 0}};
		// phase indexes frameIndex and xOffset, which have 24 entries, so valid phases are 0 to
		// 23. runScript passes actionTick - 40 for ticks 40 to 63. Frame index 5 selects the
		// all-zero rectangle at both ends of the sequence.
		byte[] frameIndex = {5, 5, 0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1, 0, 0, 5, 5};
		byte[] xOffset = {0, 0, -2, -2, -4, -4, -5, -5, -8, -8, -8, -8, -8, -8, -8, -8, -5, -5, -4, -4, -2, -2, 0, 0};
		for (int i = 0; i < 12; i++) {
			Painter.draw(-16, 120 + xOffset[phase], 219 - 19 * i, srcXY[frameIndex[phase]], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 999);
		}
		Painter.draw(-16, 120 + xOffset[phase], 224, baseSrcXY[frameIndex[phase]], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 999);
		Painter.draw(-16, 116, 240, srcXY[4], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 999);
		Painter.draw((byte) 1, MapCanvas.cameraX, MapCanvas.cameraY, MapCanvas.viewWidth, MapCanvas.viewHeight, true, Graphics.TOP | Graphics.LEFT, 0, 998);
	}

	/**
	 * During ticks strictly between tickMin and tickMax, steers an actor toward a coordinate.
	 * Modes 0 and 1 compare the player's y, and modes 2 and 3 compare x. Matching pos exactly, or
	 * already being past it, sets action 5. Otherwise the actor gets the given action, with mode
	 * stored in phase.
	 */
	public void checkActionWindow(final int tickMin, final int tickMax, final int target, final int actorIndex, final byte action, final byte mode, final int pos) {
		if (target == 0) {
			if (this.actionTick > tickMin && this.actionTick < tickMax) {
				if (this.players[activePlayer].y == pos || this.players[activePlayer].x == pos) {
					this.players[actorIndex].setAction((byte) 5);
					return;
				}
				// Once the target is reached or passed in the mode's direction, an actor already
				// in the action is stopped with action 5. Short of it, the action is started once.
				// For example, with mode 2 and pos 300, x 280 stops the actor and x 320 starts it.
				if (mode == 0 && this.players[activePlayer].y < pos
					|| mode == 1 && this.players[activePlayer].y > pos
					|| mode == 2 && this.players[activePlayer].x < pos
					|| mode == 3 && this.players[activePlayer].x > pos) {
					if (this.players[actorIndex].kind == action) {
						this.players[actorIndex].setAction((byte) 5);
					}
				} else if (this.players[actorIndex].kind != action && (mode == 0 && this.players[activePlayer].y > pos || mode == 1 && this.players[activePlayer].y < pos || mode == 2 && this.players[activePlayer].x > pos || mode == 3 && this.players[activePlayer].x < pos)) {
					this.players[actorIndex].setAction(action);
					this.players[actorIndex].phase = mode;
				}
			}
		} else if (this.enemies[actorIndex].kind != action && this.actionTick > tickMin && this.actionTick < tickMax) {
			this.enemies[actorIndex].setAction(action);
			this.enemies[actorIndex].phase = mode;
		}
	}

	/**
	 * During the open tick window, gives an actor the given action and a facing once. It is not
	 * reapplied while the actor already has that kind. target 0 selects players and 1 selects
	 * enemies.
	 */
	public void setActionInWindow(final int tickMin, final int tickMax, final int target, final int actorIndex, final byte action, final boolean facingLeft) {
		if (target == 0) {
			if (this.actionTick > tickMin && this.actionTick < tickMax) {
				if (this.players[actorIndex].kind != action) {
					this.players[actorIndex].setAction(action);
					this.players[actorIndex].facingLeft = facingLeft;
				}
			}
		} else if (target == 1 && this.actionTick > tickMin && this.actionTick < tickMax) {
			if (this.enemies[actorIndex].kind != action) {
				this.enemies[actorIndex].setAction(action);
				this.enemies[actorIndex].facingLeft = facingLeft;
			}
		}
	}

	public void setActionAtTick(final int tick, final int target, final int actorIndex, final byte action, final boolean facingLeft) {
		if (target == 0) {
			// Fires only on the exact tick. For players it runs even when the kind already
			// matches, which restarts the action; the enemy branch skips an actor already in that
			// kind. Any target other than 0 or 1 does nothing.
			if (this.actionTick == tick) {
				this.players[actorIndex].setAction(action);
				this.players[actorIndex].facingLeft = facingLeft;
			}
		} else if (target == 1 && this.enemies[actorIndex].kind != action && this.actionTick == tick) {
			this.enemies[actorIndex].setAction(action);
			this.enemies[actorIndex].facingLeft = facingLeft;
		}
	}

	/**
	 * showDialog switches MainCanvas to STATE_STAGE_DIALOG, which pauses actionTick in runScript until the
	 * dialog ends. Consecutive ticks therefore show consecutive dialogs one after another.
	 */
	public void triggerAtTick(final int tick, final int dialogId) {
		if (this.actionTick == tick) {
			this.showDialog(dialogId);
		}
	}

	public void fillEllipse(final int x, final int y, final int w, final int h, final int color, final int layer) {
		Painter.draw((byte) 2, x, y, w, h, 0, 360, true, Graphics.BOTTOM | Graphics.LEFT, color, layer);
	}

	private void resetActorForScript() {
		// Only a player not already in kind 5 is forced into action 5 and given cleared keys, so a
		// held direction does not resume after the script.
		if (this.players[activePlayer].kind != 5) {
			this.players[activePlayer].setAction((byte) 5);
			this.players[activePlayer].keys = new boolean[4];
		}
	}

	public void runScript(byte script)
	{
		// The clock does not advance while a dialog (STATE_STAGE_DIALOG) is showing, so scripted timings
		// count only non-dialog frames.
		if (MainCanvas.currentState != MainCanvas.STATE_STAGE_DIALOG)
		{
			this.actionTick++;
		}
		// Each case rewrites actionDuration on every call. Its effects are keyed to fixed ticks:
		// the helpers act on exactly their tick, or strictly inside their window.
		switch (script)
		{
			case 0:
				this.actionDuration = 12;
				// Script 0 freezes the player on tick 1, opens dialog triggerId on tick 11 and
				// ends at tick 12.
				if (this.actionTick == 1 && this.players[activePlayer].kind != 5)
				{
					this.players[activePlayer].setAction((byte) 5);
					this.players[activePlayer].keys = new boolean[4];
				}
				triggerAtTick(11, this.triggerId);
				break;
			case 1:
				this.actionDuration = 40;
				// Script 1 grants skill 1 on tick 1 and opens dialog 10 at tick 11. The player is
				// in action 19 for ticks 12 to 36 and back in action 5 at 37, followed by dialogs
				// 11 and 12, and the script ends at 40. Scripts 2, 5 and 6 follow the same
				// timeline.
				if (this.actionTick == 1)
				{
					resetActorForScript();
					this.variant = 0;
					this.selectedItem = 0;
					this.players[activePlayer].skill = 1;
				}
				triggerAtTick(11, 10);
				setActionInWindow(11, 37, 0, activePlayer, (byte) 19, false);
				setActionAtTick(37, 0, activePlayer, (byte) 5, false);
				triggerAtTick(38, 11);
				triggerAtTick(39, 12);
				break;
			case 2:
				this.actionDuration = 40;
				if (this.actionTick == 1)
				{
					resetActorForScript();
					this.variant = 1;
					this.players[activePlayer].skill = 2;
				}
				triggerAtTick(11, 15);
				setActionInWindow(11, 37, 0, activePlayer, (byte) 19, false);
				setActionAtTick(37, 0, activePlayer, (byte) 5, false);
				triggerAtTick(38, 16);
				triggerAtTick(39, 17);
				break;
			case 3:
				this.actionDuration = 3;
				triggerAtTick(1, 41);
				triggerAtTick(2, 42);
				if (this.actionTick == 3)
				{
					this.players[activePlayer].setAction((byte) 5);
				}
				break;
			case 4:
				this.actionDuration = 3;
				triggerAtTick(1, 69);
				triggerAtTick(2, 70);
				break;
			case 5:
				this.actionDuration = 40;
				if (this.actionTick == 1)
				{
					resetActorForScript();
					this.variant = 2;
					this.players[0].skill = 3;
					// The skill always goes to player 0. If player 1 is in control, swapping
					// starts so that updateSwap hands control back to player 0.
					if (activePlayer != 0)
					{
						this.swapping = true;
						this.selectedItem = 0;
					}
				}
				triggerAtTick(11, 71);
				setActionInWindow(11, 37, 0, activePlayer, (byte) 19, false);
				setActionAtTick(37, 0, activePlayer, (byte) 5, false);
				triggerAtTick(38, 72);
				triggerAtTick(39, 73);
				break;
			case 6:
				this.actionDuration = 40;
				if (this.actionTick == 1)
				{
					resetActorForScript();
					this.variant = 3;
					this.players[0].skill = 4;
					if (activePlayer != 0)
					{
						this.swapping = true;
						this.selectedItem = 0;
					}
				}
				triggerAtTick(11, 74);
				setActionInWindow(11, 37, 0, activePlayer, (byte) 19, false);
				setActionAtTick(37, 0, activePlayer, (byte) 5, false);
				triggerAtTick(38, 75);
				triggerAtTick(39, 76);
				break;
			case 7:
				this.actionDuration = 13;
				if (this.actionTick == 1)
				{
					resetActorForScript();
					// Scripts 7 and 8 give the skill to player 1 and swap to it when player 0 is
					// active.
					this.players[1].skill = 4;
					if (activePlayer != 1)
					{
						this.swapping = true;
						this.selectedItem = 0;
					}
				}
				triggerAtTick(11, 79);
				triggerAtTick(12, 80);
				break;
			case 8:
				this.actionDuration = 13;
				if (this.actionTick == 1)
				{
					resetActorForScript();
					this.players[1].skill = 3;
					if (activePlayer != 1)
					{
						this.swapping = true;
						this.selectedItem = 0;
					}
				}
				triggerAtTick(11, 77);
				triggerAtTick(12, 78);
				break;
			case 9:
				this.actionDuration = 13;
				if (this.actionTick == 1 && this.players[activePlayer].kind != 5)
				{
					this.players[activePlayer].setAction((byte) 5);
					this.players[activePlayer].keys = new boolean[4];
				}
				triggerAtTick(11, 81);
				triggerAtTick(12, 82);
				// On tick 13, the last one, enemy 0 is given action 4.
				if (this.actionTick == 13)
				{
					this.enemies[0].setAction((byte) 4);
				}
				break;
			case 10:
				this.actionDuration = 4;
				triggerAtTick(1, 87);
				triggerAtTick(2, 88);
				triggerAtTick(3, 89);
				break;
			case 11:
				// Script 11 runs for 103 ticks. Ticks 20 to 32 give drawBeam phases 0 to 12, ticks
				// 40 to 63 give drawLaser phases 0 to 23, and ticks 78 to 91 give drawBeam phases
				// 1 to 14. Dialogs fill the gaps between them.
				this.actionDuration = 103;
				triggerAtTick(1, 91);
				triggerAtTick(2, 92);
				triggerAtTick(3, 93);
				triggerAtTick(4, 94);
				triggerAtTick(5, 95);
				triggerAtTick(6, 96);
				triggerAtTick(7, 97);
				if (this.actionTick >= 8 && this.actionTick <= 14)
				{
					Painter.draw((byte) 1, MapCanvas.cameraX, MapCanvas.cameraY, MapCanvas.viewWidth, MapCanvas.viewHeight, true, Graphics.TOP | Graphics.LEFT, 0, 25);
				}
				if (this.actionTick == 8)
				{
					this.enemies[1].x = this.enemies[1].originX;
					this.enemies[1].y = this.enemies[1].originY;
				}
				if (this.actionTick == 10)
				{
					this.enemies[2].x = this.enemies[2].originX;
					this.enemies[2].y = this.enemies[2].originY;
				}
				triggerAtTick(18, 98);
				triggerAtTick(19, 99);
				if (this.actionTick >= 20 && this.actionTick <= 32)
				{
					drawBeam(this.actionTick - 20);
				}
				triggerAtTick(36, 100);
				triggerAtTick(37, 101);
				if (this.actionTick >= 40 && this.actionTick <= 63)
				{
					drawLaser(this.actionTick - 40);
				}
				if (this.actionTick == 42)
				{
					this.enemies[2].y = -100;
					this.enemies[2].x = -100;
					this.enemies[1].y = -100;
					this.enemies[1].x = -100;
				}
				setActionInWindow(63, 73, 1, 0, (byte) 18, false);
				setActionAtTick(73, 1, 0, (byte) 5, false);
				triggerAtTick(75, 102);
				triggerAtTick(76, 103);
				triggerAtTick(77, 104);
				if (this.actionTick >= 78 && this.actionTick <= 91)
				{
					drawBeam(this.actionTick - 77);
				}
				triggerAtTick(93, 105);
				triggerAtTick(94, 106);
				triggerAtTick(95, 107);
				triggerAtTick(96, 108);
				if (this.actionTick == 97 || this.actionTick == 98 || this.actionTick == 100 || this.actionTick == 101)
				{
					Painter.draw((byte) 1, MapCanvas.cameraX, MapCanvas.cameraY, MapCanvas.viewWidth, MapCanvas.viewHeight, true, Graphics.TOP | Graphics.LEFT, 0xffffff, 999);
				}
				triggerAtTick(102, 109);
				break;
			case 12:
				this.actionDuration = 140;
				// Script 12 pins the camera's x offset to 40 on every frame it runs.
				this.camera.offsetX = 40;
				if (this.actionTick == 1)
				{
					resetActorForScript();
					if (activePlayer != 1)
					{
						this.swapping = true;
						this.selectedItem = 0;
					}
				}
				triggerAtTick(11, 113);
				triggerAtTick(12, 114);
				triggerAtTick(18, 115);
				triggerAtTick(19, 116);
				// Player 1 is in action 4 for ticks 21 to 24 and in action 28 for ticks 26 to 39,
				// with action 5 at ticks 25 and 40 in between.
				setActionInWindow(20, 25, 0, 1, (byte) 4, false);
				setActionAtTick(25, 0, 1, (byte) 5, false);
				setActionInWindow(25, 40, 0, 1, (byte) 28, false);
				setActionAtTick(40, 0, 1, (byte) 5, false);
				if (this.actionTick == 39)
				{
					addEffect(this.enemies[0].x + 8, this.enemies[0].y - 15, 3, 0);
				}
				// Enemy 0 is in action 7, facing left, for ticks 43 to 125.
				setActionInWindow(42, 126, 1, 0, (byte) 7, true);
				setActionInWindow(110, 115, 0, 1, (byte) 4, false);
				setActionAtTick(115, 0, 1, (byte) 5, false);
				triggerAtTick(120, 117);
				triggerAtTick(121, 118);
				triggerAtTick(122, 119);
				triggerAtTick(123, 120);
				triggerAtTick(124, 121);
				triggerAtTick(125, 122);
				setActionInWindow(125, 132, 1, 0, (byte) 18, true);
				setActionAtTick(132, 1, 0, (byte) 5, true);
				// Enemy 0 leaves the view at tick 131, one tick before it is given action 5.
				if (this.actionTick == 131)
				{
					this.enemies[0].y = -100;
					this.enemies[0].x = -100;
				}
				triggerAtTick(135, 123);
				triggerAtTick(136, 124);
				triggerAtTick(137, 125);
				triggerAtTick(138, 126);
				break;
			case 13:
				this.actionDuration = 26;
				// Script 13 sets enemy 0 to action 17 on tick 1 and flashes white on ticks 1, 2, 4
				// and 6. Enemy 1 is in action 7 for ticks 9 to 21, and the exit overlay is shown
				// from tick 25.
				setActionAtTick(1, 1, 0, (byte) 17, true);
				if (this.actionTick == 1 || this.actionTick == 2 || this.actionTick == 4 || this.actionTick == 6)
				{
					Painter.draw((byte) 1, MapCanvas.cameraX, MapCanvas.cameraY, MapCanvas.viewWidth, MapCanvas.viewHeight, true, Graphics.TOP | Graphics.LEFT, 0xffffff, 999);
				}
				setActionInWindow(8, 22, 1, 1, (byte) 7, true);
				triggerAtTick(23, 129);
				triggerAtTick(24, 130);
				if (this.actionTick >= 25)
				{
					this.showExit = true;
				}
				triggerAtTick(25, 131);
				break;
		}
		// Ending a script returns to play (STATE_GAME). Scripts 11, 12 and 13 go to STATE_CLOSING_WIPE, the
		// same state changeStage uses.
		if (this.actionTick >= this.actionDuration)
		{
			this.transitioning = false;
			// Resetting here means the next script starts at tick 1 on its first call.
			this.actionTick = 0;
			if (this.pendingAction != 11 && this.pendingAction != 12 && this.pendingAction != 13)
			{
				MainCanvas.setState(MainCanvas.STATE_GAME);
			}
			else
			{
				MainCanvas.setState(MainCanvas.STATE_CLOSING_WIPE);
			}
		}
	}

	public boolean updateLoading() {
		// Called once per frame, each call does at most one step keyed by loadStep and then
		// advances it. At step 42 it returns true without advancing, so further calls keep
		// returning true while loadStep stays at 42.
		if (this.stageId == 7) {
			switch (this.loadStep) {
				case 10:
					preparePuzzle();
					break;
				case 42:
					return true;
			}
		} else{
			switch (loadStep) {
				case 10:
					// Step 10 resets the camera, the scroll target, keys, dialog and text state,
					// the tick, flags, ammo, effects and the message queue. It also replaces the
					// Enemy and Player2 animation tables with fresh arrays of 20 and 7 slots.
					MapCanvas.setCamera(0, 0);
					cameraLocked = false;
					cameraTargetX = 72;
					keyDown = new boolean[4];
					Enemy.animRects = new short[20][][];
					Player2.animRects = new short[7][][];
					Player2.animFrames = new byte[7][][];
					this.camera.flashing = false;
					StageScene.finished = false;
					this.engine.inDialog = false;
					this.engine.dialogIndex = 0;
					MainCanvas.textReveal = 0;
					MainCanvas.textFinished = false;
					MainCanvas.textPage = 0;
					MainCanvas.tick = 0;

					this.showExit = false;
					activePlayer = 0;
					this.ammo = 25;
					this.transitioning = false;
					this.camera.tiles = null;
					this.actionTick = 0;
					this.selectedItem = 0;
					for (int i = 0; i < this.stageFlags.length; i++) {
						this.stageFlags[i] = 0;
					}
					MainCanvas.tick = 0;
					this.effects = null;
					this.effects = new Vector();
					messages.removeAllElements();

					// Stage 0 also runs resetState, which restores health, the stage id and the
					// stage 0 spawn row.
					switch (this.stageId) {
						case 0:
							resetState();
							break;
					}
					System.gc();
					break;
				case 15:
					// Step 15 passes empty id lists to Painter before enemies, roles and the map
					// load in steps 20, 30 and 35.
					Painter.preloadImages(new int[0]);
					Painter.loadSprites(new int[0]);
					System.gc();
					break;
				case 20:
					loadEnemies(this.stageId);
					System.gc();
					break;
				case 30:
					loadRoles(this.stageId);
					System.gc();
					break;
				case 35:
					this.camera.loadStage(this.stageId);
					System.gc();
					break;
				case 42:
					return true;
			}
		}
		++this.loadStep;
		return false;
	}

	public void resetState()
	{
		// A fresh start: dialog index 0, stage 0, health 5, all flags cleared, and the stage 0
		// spawn row so players can be built from it.
		engine.dialogIndex = 0;
		this.stageId = 0;
		health = 5;
		for (int i = 0; i < this.stageFlags.length; i++) {
			this.stageFlags[i] = 0;
		}
		StageScene.roleSpawns = new short[][] {
			{24, 264, 0, 5, 0, 1, 0}
		};
	}

	public void updateFrame()
	{
		// Triggers run first so that a script they start runs in the same frame. Enemies move
		// before collisions, and roles move after them, so hits test new enemy positions against
		// the player's position from the previous frame. The camera moves after the actors and is
		// clamped before the swap step.
		checkTriggers();

		if (this.transitioning) {
			runScript(this.pendingAction);
		}

		if (this.stageId != 13) {
			// Enemies freeze during a swap, but collisions still run.
			if (!this.swapping) {
				updateEnemies();
			}
			updateCollisions();
		}

		updateRoles();

		if (this.stageId == 4 || this.stageId == 5 || this.stageId == 6 || this.stageId == 8 || this.stageId == 9)
		{
			scrollCamera();
		}
		else if (this.stageId == 14)
		{
			this.camera.followTarget(120, 192);
		}
		else
		{
			// Outside auto-scroll and stage 14, the camera either sinks while cameraLocked is set
			// or follows the middle of the player's width, 10 px above focusY.
			if (this.cameraLocked)
			{
				MapCanvas.cameraY += 4;
			}
			else
			{
				this.camera.followTarget(this.players[activePlayer].focusX + this.players[activePlayer].width / 2, this.players[activePlayer].focusY - 10);
			}
		}

		checkStageExit();

		clampCamera();

		updateSwap();
	}

	public void updateCollisions()
	{
		updateEnemyHits();
		updatePickups();
		updateProjectileHits();
	}

	private void updatePickups()
	{
		// Map objects are found by type at a point 10 px right of and 10 px above the player's x,
		// y, and -1 means none. A found object is set to state 3 and animation 4 is queued. Type 1
		// is taken only by roleId 0: it sets action 21 and clears keys 1 and 2.
		if (this.players[activePlayer].roleId == 0 && this.camera.findMonsterAt(this.players[activePlayer].x + 10, this.players[activePlayer].y - 10, 1) != -1)
		{
			byte idx = (byte) this.camera.findMonsterAt(this.players[activePlayer].x + 10, this.players[activePlayer].y - 10, 1);
			this.camera.setSpriteState((byte) 3, idx, MapCanvas.monsters);
			addEffect(this.players[activePlayer].x + 10, this.players[activePlayer].y + 4, 4, 0);
			this.players[activePlayer].setAction((byte) 21);
			this.players[activePlayer].keys[1] = false;
			this.players[activePlayer].keys[2] = false;
		}

		// Type 3 raises health by 1 and type 4 raises hp by 1. Each stops at its cap, 9 or maxHp,
		// but the object is consumed either way.
		if (this.camera.findMonsterAt(this.players[activePlayer].x + 10, this.players[activePlayer].y - 10, 3) != -1) {
			byte idx = (byte) this.camera.findMonsterAt(this.players[activePlayer].x + 10, this.players[activePlayer].y - 10, 3);
			this.camera.setSpriteState((byte) 3, idx, MapCanvas.monsters);
			addEffect(this.players[activePlayer].x + 10, this.players[activePlayer].y + 4, 4, 0);
			if (health < 9) {
				++health;
			}
		}
		if (this.camera.findMonsterAt(this.players[activePlayer].x + 10, this.players[activePlayer].y - 10, 4) != -1) {
			final byte idx = (byte) this.camera.findMonsterAt(this.players[activePlayer].x + 10, this.players[activePlayer].y - 10, 4);
			this.camera.setSpriteState((byte) 3, idx, MapCanvas.monsters);
			addEffect(this.players[activePlayer].x + 10, this.players[activePlayer].y + 4, 4, 0);
			if (this.players[activePlayer].hp < this.players[activePlayer].maxHp) {
				++this.players[activePlayer].hp;
			}
		}
		if (this.camera.findMonsterAt(this.players[activePlayer].x + 10, this.players[activePlayer].y - 10, 10) != -1) {
			final byte idx = (byte) this.camera.findMonsterAt(this.players[activePlayer].x + 10, this.players[activePlayer].y - 10, 10);
			this.camera.setSpriteState((byte) 3, idx, MapCanvas.monsters);
			addEffect(this.players[activePlayer].x + 10, this.players[activePlayer].y + 4, 4, 0);
			this.ammo = (byte) Math.min(25, this.ammo + 15);
		}
		// Type 6 is probed 4 px below y and is not consumed. Unless the player is already in kind
		// 25 or 26, or is in kind 7, it sets action 25 and puts the player's y one tile above the
		// object.
		if (this.camera.findMonsterAt(this.players[activePlayer].x + 10, this.players[activePlayer].y + 4, 6) != -1 && this.players[activePlayer].kind != 7) {
			final byte idx = (byte) this.camera.findMonsterAt(this.players[activePlayer].x + 10, this.players[activePlayer].y + 4, 6);
			if (this.players[activePlayer].kind != 25 && this.players[activePlayer].kind != 26) {
				this.players[activePlayer].setAction((byte) 25);
				this.players[activePlayer].y = MapCanvas.monsters[idx][1] - MapCanvas.tileHeight;
			}
		}
		// Contact damage is checked only while hp is above 0. Otherwise the player becomes kind 7,
		// which the other checks skip.
		if (this.players[activePlayer].hp > 0)
		{
			// The effect loop runs backward from the size read here, so removing entry i leaves
			// the entries still to visit in place.
			final int size = this.effects.size();
			for (int i = 0; i < this.enemies.length; ++i) {
				if (Player2.hitCooldown == 0 && this.enemies[i].kind != 7 && this.players[activePlayer].kind != 7) {
					// Contact rules by enemy roleId. 0, 1, 2 and 5 hurt unless the player is in
					// kind 13, and 4, 11 and 12 always hurt on overlap. 7 hurts only in enemy kind
					// 8, with a 24x6 box 30 px right of the enemy. 8 and 10 hurt only in kind 8
					// with timer at 5 or more, and then the enemy is set to action 7.
					switch (this.enemies[i].roleId) {
						case 0:
						case 1:
						case 2:
						case 5:
							if (this.players[activePlayer].kind != 13 && Painter.checkHit(this.players[activePlayer].x, this.players[activePlayer].y + 4, this.players[activePlayer].width, this.players[activePlayer].height, this.enemies[i].x, this.enemies[i].y + 4, this.enemies[i].width, this.enemies[i].height))
								takeDamage(1);
							break;
						case 4:
						case 11:
						case 12:
							if (Painter.checkHit(this.players[activePlayer].x, this.players[activePlayer].y + 4, this.players[activePlayer].width, this.players[activePlayer].height, this.enemies[i].x, this.enemies[i].y + 4, this.enemies[i].width, this.enemies[i].height))
								takeDamage(1);
							break;
						case 7:
							if (this.enemies[i].kind == 8 && Painter.checkHit(this.players[activePlayer].x, this.players[activePlayer].y + 4, this.players[activePlayer].width, this.players[activePlayer].height, this.enemies[i].x + 30, this.enemies[i].y - 11 + 3, 24, 6))
								takeDamage(1);
							break;
						case 8:
						case 10:
							if (this.enemies[i].kind == 8 && this.enemies[i].timer >= 5 && Painter.checkHit(this.players[activePlayer].x, this.players[activePlayer].y + 4, this.players[activePlayer].width, this.players[activePlayer].height, this.enemies[i].x, this.enemies[i].y, this.enemies[i].width, this.enemies[i].height))
							{
								takeDamage(1);
								this.enemies[i].setAction((byte) 7);
							}
							break;
					}
				}
			}
			for (int i = size - 1; i >= 0; --i) {
				final int[] e = (int[]) this.effects.elementAt(i);

				// Hit boxes by type: -2 and 35 use a 30x30 box around the point, 22 a 12x12 box,
				// 24 the size in e[5] and e[6], and 25 12x12 at the point. A record is removed
				// only when it hits while hitCooldown is 0; otherwise it keeps going.
				switch (e[2]) {
					case -2:
					case 35:
						if (Painter.checkHit(this.players[activePlayer].x, this.players[activePlayer].y, this.players[activePlayer].width, this.players[activePlayer].height, e[0] - 15, e[1] + 15, 30, 30)) {
							if (Player2.hitCooldown == 0) {
								takeDamage(1);
								this.effects.removeElementAt(i);
							}
						}
						break;
					case 22:
						if (Painter.checkHit(this.players[activePlayer].x, this.players[activePlayer].y, this.players[activePlayer].width, this.players[activePlayer].height, e[0] - 6, e[1] + 6, 12, 12)) {
							if (Player2.hitCooldown == 0) {
								// In kind 27 a type 22 record does no damage. Player2.addFx
								// instead spawns a type 22 shot on the side the player faces, 32
								// px right of x or 12 px left.
								if (this.players[activePlayer].kind != 27) {
									takeDamage(1);
								} else {
									this.players[activePlayer].addFx(this.players[activePlayer].x + (this.players[activePlayer].facingLeft ? -12 : 32), this.players[activePlayer].y - 10, 22, 0,
										this.players[activePlayer].facingLeft ? -8 : 8, 0, 12, 12, 0, 0);
								}
								this.effects.removeElementAt(i);
							}
						}
						break;
					case 24:
						if (Painter.checkHit(this.players[activePlayer].x, this.players[activePlayer].y, this.players[activePlayer].width, this.players[activePlayer].height, e[0], e[1], e[5], e[6])) {
							if (Player2.hitCooldown == 0) {
								takeDamage(1);
								this.effects.removeElementAt(i);
							}
						}
						break;
					case 25:
						if (Painter.checkHit(this.players[activePlayer].x, this.players[activePlayer].y, this.players[activePlayer].width, this.players[activePlayer].height, e[0], e[1], 12, 12)) {
							if (Player2.hitCooldown == 0) {
								takeDamage(1);
								this.effects.removeElementAt(i);
							}
						}
						break;
				}
			}
		}
		else
		{
			this.players[activePlayer].kind = 7;
		}
	}

	private void updateEnemyHits() {
		if (this.enemies == null && MapCanvas.sprites == null) {
			return;
		}
		// Breakable map objects are tested first, with the same attack box.
		applyZone(5);
		for (int i = 0; i < this.enemies.length; ++i) {
			// Melee counts only in player kind 8 with a matching attack: roleId 2 with hitMode 7,
			// or roleId 1 with hitMode 13. The attack box is the player's hit offset and size,
			// shifted 4 px down like the enemy box.
			if (this.players[activePlayer].kind == 8 && this.enemies[i].kind != 7 && (this.players[activePlayer].roleId == 2 && this.players[activePlayer].hitMode == 7 || this.players[activePlayer].roleId == 1 && this.players[activePlayer].hitMode == 13)) {
				switch (this.enemies[i].roleId) {
					case 0:
					case 1:
					case 2:
					case 4:
					case 5:
					case 11:
						if (Player2.hitCooldown == 0 && Painter.checkHit(this.players[activePlayer].x + this.players[activePlayer].hitOffsetX, this.players[activePlayer].y + 4 + this.players[activePlayer].hitOffsetY, this.players[activePlayer].hitW, this.players[activePlayer].hitH, this.enemies[i].x, this.enemies[i].y + 4, this.enemies[i].width, this.enemies[i].height))
						{
							this.enemies[i].hp--;
							this.enemies[i].setAction((byte) 6);
							addEffect(this.enemies[i].x + 5, this.enemies[i].y - 2, 3, 0);
							// A short cooldown of 2 after a landed hit keeps one swing from
							// removing several hp in consecutive frames; a longer one (hurt)
							// stands, and no hit lands until it is over.
							Player2.hitCooldown = 2;
						}
						break;
					case 6:
						// roleId 6 does not check hitCooldown and sets none, so it loses 1 hp on
						// every frame of overlap. It takes no hits in kinds 17 and 18.
						if (this.enemies[i].kind != 18 && this.enemies[i].kind != 17 && Painter.checkHit(this.players[activePlayer].x + this.players[activePlayer].hitOffsetX, this.players[activePlayer].y + 4 + this.players[activePlayer].hitOffsetY, this.players[activePlayer].hitW, this.players[activePlayer].hitH, this.enemies[i].x, this.enemies[i].y + 4, this.enemies[i].width, this.enemies[i].height))
						{
							this.enemies[i].hp--;
							addEffect(this.enemies[i].x + 7, this.enemies[i].y - 25, 3, 0);
						}
						break;
					case 13:
						// roleId 13 takes no melee hits in kinds 8 and 17.
						if (Player2.hitCooldown == 0 && this.enemies[i].kind != 8 && this.enemies[i].kind != 17 && Painter.checkHit(this.players[activePlayer].x + this.players[activePlayer].hitOffsetX, this.players[activePlayer].y + 4 + this.players[activePlayer].hitOffsetY, this.players[activePlayer].hitW, this.players[activePlayer].hitH, this.enemies[i].x, this.enemies[i].y + 4, this.enemies[i].width, this.enemies[i].height)) {
							this.enemies[i].hp--;
							addEffect(this.enemies[i].x + 7, this.enemies[i].y - 2, 3, 0);
							Player2.hitCooldown = 2;
						}
						break;
				}
			}
			// Kinds 13 and 30 hit with a fixed 8x8 box 8 px right of x. A hit also puts the player
			// into action 12 and starts the 2-frame cooldown.
			if ((this.players[activePlayer].kind == 13 || this.players[activePlayer].kind == 30) && this.enemies[i].kind != 7) {
				switch (this.enemies[i].roleId) {
					case 0:
					case 1:
					case 2:
					case 5:
						if (Player2.hitCooldown == 0 && Painter.checkHit(this.players[activePlayer].x + 8, this.players[activePlayer].y + 4, 8, 8, this.enemies[i].x, this.enemies[i].y + 4, this.enemies[i].width, this.enemies[i].height)) {
							this.enemies[i].hp--;
							this.enemies[i].setAction((byte) 6);
							this.players[activePlayer].setAction((byte) 12);
							addEffect(this.enemies[i].x + 5, this.enemies[i].y - 2, 3, 0);
							Player2.hitCooldown = 2;
						}
						break;
				}
			}
		}
	}

	/**
	 * Player projectiles against enemies. Every enemy is tested against every shot.
	 * Effects are scanned backward so consumed entries can be removed inside the loop.
	 */
	private void updateProjectileHits() {
		if (this.enemies == null && MapCanvas.sprites == null) {
			return;
		}
		for (int i = 0; i < this.enemies.length; ++i) {
			for (int j = Player2.shots.size() - 1; j >= 0; --j) {
				final int[] effectStat = (int[]) Player2.shots.elementAt(j);
				// By shot type: 22 hurts only roleId 12. 34 and 41 are absorbed by roleId 3 and 14
				// without removing hp, and a type 34 hit on roleId 14 starts script 13. 99 hurts
				// the common roles and roleId 13, and 102 breaks type 8 map objects.
				switch (effectStat[2]) {
					case 22:
						switch (this.enemies[i].roleId) {
							case 12:
								if (this.enemies[i].kind != 7 && Painter.checkHit(effectStat[0] - 6, effectStat[1] + 6, 12, 12, this.enemies[i].x, this.enemies[i].y, this.enemies[i].width, this.enemies[i].height)) {
									this.enemies[i].setAction((byte) 6);
									this.enemies[i].hp--;
									addEffect(this.enemies[i].x + 5, this.enemies[i].y - 2, 3, 0);
									Player2.shots.removeElementAt(j);
								}
								break;
						}
						break;
					case 34:
						switch (this.enemies[i].roleId) {
							case 3:
								if (this.enemies[i].kind != 7 && Painter.checkHit(effectStat[0] - 6, effectStat[1], 12, 29, this.enemies[i].x, this.enemies[i].y, this.enemies[i].width, this.enemies[i].height)) {
									addEffect(effectStat[0], effectStat[1], 12, 0);
									Player2.shots.removeElementAt(j);
								}
								break;
							case 14:
								// For roleId 14 the box sits one width left of and one height
								// below the enemy's x, y. The type 41 test below shifts only half
								// a width.
								if (this.enemies[i].kind != 7 && Painter.checkHit(effectStat[0] - 6, effectStat[1], 12, 29, this.enemies[i].x - this.enemies[i].width, this.enemies[i].y + this.enemies[i].height, this.enemies[i].width, this.enemies[i].height))
								{
									addEffect(effectStat[0], effectStat[1], 12, 0);
									Player2.shots.removeElementAt(j);
									this.transitioning = true;
									this.pendingAction = 13;
								}
								break;
						}
						break;
					case 41:
						// While the stage 17 beam is showing, a type 41 shot touching the 16 px
						// strip at y 170 is replaced through Player2.addFx by a type 34 shot, and
						// the break skips the enemy tests for it.
						if (this.showingEffect) {
							if (Painter.checkHit(effectStat[0] - 3, effectStat[1], 7, 15, 0, 170, MapCanvas.viewWidth, 16)) {
								Player2.shots.removeElementAt(j);
								this.players[activePlayer].addFx(effectStat[0], effectStat[1], 34, 0, 0, -8, 12, 19, 0, 0);
								break;
							}
						}
						switch (this.enemies[i].roleId) {
							case 3:
								if (this.enemies[i].kind != 7 && Painter.checkHit(effectStat[0] - 3, effectStat[1], 7, 15, this.enemies[i].x, this.enemies[i].y, this.enemies[i].width, this.enemies[i].height)) {
									addEffect(effectStat[0], effectStat[1], 11, 0);
									Player2.shots.removeElementAt(j);
								}
								break;
							case 14:
								if (this.enemies[i].kind != 7 && Painter.checkHit(effectStat[0] - 3, effectStat[1], 7, 15, this.enemies[i].x - this.enemies[i].width / 2, this.enemies[i].y + this.enemies[i].height, this.enemies[i].width, this.enemies[i].height)) {
									addEffect(effectStat[0], effectStat[1], 11, 0);
									Player2.shots.removeElementAt(j);
								}
								break;
						}
						break;
					case 99:
						switch (this.enemies[i].roleId) {
							case 0:
							case 1:
							case 2:
							case 4:
							case 5:
							case 11:
								if (this.enemies[i].kind != 7 && Painter.checkHit(effectStat[0] + 1, effectStat[1] - 1, 16, 16, this.enemies[i].x, this.enemies[i].y, this.enemies[i].width, this.enemies[i].height)) {
									this.enemies[i].setAction((byte) 6);
									this.enemies[i].hp--;
									addEffect(effectStat[0] + 8, effectStat[1] - 8, 2, 0);
									addEffect(this.enemies[i].x + 5, this.enemies[i].y - 2, 3, 0);
									Player2.shots.removeElementAt(j);
								}
								break;
							case 13:
								if (this.enemies[i].kind != 7 && this.enemies[i].kind != 8 && Painter.checkHit(effectStat[0] + 1, effectStat[1] - 1, 16, 16, this.enemies[i].x, this.enemies[i].y, this.enemies[i].width, this.enemies[i].height))
								{
									this.enemies[i].hp--;
									addEffect(effectStat[0] + 8, effectStat[1] - 8, 2, 0);
									addEffect(this.enemies[i].x + 7, this.enemies[i].y - 25, 3, 0);
									Player2.shots.removeElementAt(j);
								}
								break;
						}
						break;
					case 102:
						// The type 8 object at the shot's point gets state 3 and field 4 set to 0,
						// and the shot is removed.
						if (this.camera.findMonsterAt(effectStat[0], effectStat[1], 8) != -1) {
							final byte idx = (byte) this.camera.findMonsterAt(effectStat[0], effectStat[1], 8);
							MapCanvas.monsters[idx][3] = 3;
							MapCanvas.monsters[idx][4] = 0;
							Player2.shots.removeElementAt(j);
						}
						break;
				}
			}
		}
	}

	public void updateProjectile()
	{
		// Records are aged first, and size is read afterwards, so entries removed this frame are
		// not drawn.
		updateFxList();
		final int size = this.effects.size();
		for (int i = 0; i < size; ++i) {
			final int[] e = (int[]) this.effects.elementAt(i);
			switch (e[2])
			{
				case -2:
				{
					final short[][] srcXY = {{107, 0, 40, 33}, {55, 0, 52, 33}, {0, 0, 55, 33}, {147, 0, 35, 30}, {182, 1, 30, 30}};
					// Type -2 picks its frame by age e[7]. updateFxList removes it once the age
					// reaches the length of its xCheck table. Facing -1 uses offset row 0 and flip
					// 0, and facing 1 uses row 1 and flip 1.
					final byte[] frameIndex = {3, 4, 3, 4, 3, 4, 3, 4, 0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 0};
					final byte[][] bx = {{-18, -15, -18, -15, -18, -15, -18, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15, -15}, {-18, -15, -18, -15, -18, -15, -18, -15, -25, -37, -40, -40, -40, -40, -40, -40, -40, -40, -40, -40, -40, -40, -40, -40, -40, -40, -40, -40, -40, -40, -40, -40, -40, -40, -37, -25}};
					Painter.draw(-2, e[0] + bx[(e[3] == -1) ? 0 : 1][e[7]], e[1] + 16, srcXY[frameIndex[e[7]]], Graphics.BOTTOM | Graphics.LEFT, (e[3] == -1) ? ((byte) 0) : ((byte) 1), 5000);
					break;
				}
				case 22:
				{
					byte[][] srcXY = { {0, 0, 12, 12 }, { 12, 2, 8, 8 } };
					// e[8] alternates 0 and 1 with age, which picks one of the two rectangles, and
					// the sprite is centred on the point by half its size.
					Painter.draw(22, e[0] - srcXY[e[8]][3] / 2, e[1] + srcXY[e[8]][3] / 2, srcXY[e[8]], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5000);
					break;
				}
				case 24:
				{
					byte[][] srcXY = { {0, 0, 9, 23 }, { 9, 0, 9, 23 } };
					Painter.draw(24, e[0] - 4, e[1], srcXY[e[8] % 2], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5000);
					break;
				}
				case 25:
				{
					byte[][] srcXY = { {42, 0, 10, 12} };
					Painter.draw(25, e[0] - 5, e[1] + 6, srcXY[0], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5000);
					break;
				}
				case 35:
				{
					Painter.draw(35, e[0] - 15, e[1] + 15, 228, 24, 30, 30, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5000);
					break;
				}
			}
		}
	}

	public void updateFxList()
	{
		// Scans backward so removeElementAt(i) does not shift records that are still to be
		// visited.
		for (int i = this.effects.size() - 1; i >= 0; --i) {
			final int[] e = (int[]) this.effects.elementAt(i);
			switch (e[2]) {
				case -2: {
					// Type -2 stays put for its first 8 frames, then moves 4 px per frame in the
					// direction of e[3].
					final byte[] xCheck = {0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
					e[0] += (e[3] == -1) ? (-xCheck[e[7]]) : xCheck[e[7]];
					if (++e[7] >= xCheck.length) {
						this.effects.removeElementAt(i);
					}
					break;
				}
				case 22: {
					// Moving records hold still on age 0. A type 22 record is dropped at age 35 or
					// when x leaves the range strictly between cameraX and cameraX + viewWidth.
					if (e[7] != 0) {
						e[0] += e[5];
						e[1] += e[6];
					}
					e[8] = e[7] % 2;
					if (++e[7] < 35 && e[0] > MapCanvas.cameraX && e[0] < MapCanvas.cameraX + MapCanvas.viewWidth) {
						break;
					}
					this.effects.removeElementAt(i);
					break;
				}
				case 24: {
					// Type 24 does not move; e[8] counts to 12 and also picks its frame. Types 25
					// and 35 last 20 and 35 frames.
					if (++e[8] >= 12) {
						this.effects.removeElementAt(i);
					}
					break;
				}
				case 25: {
					if (e[7] != 0) {
						e[0] += e[5];
						e[1] += e[6];
					}
					if (++e[7] >= 20) {
						this.effects.removeElementAt(i);
					}
					break;
				}
				case 35: {
					if (e[7] != 0) {
						e[0] += e[5];
						e[1] += e[6];
					}
					if (++e[7] >= 35) {
						this.effects.removeElementAt(i);
					}
					break;
				}
			}
		}
	}

	/**
	 * Effect layout: 0 and 1 are the position, 2 is the type, 3 is the facing (-1 or 1), 4 is
	 * unused here, 5 and 6 are the per-frame velocity, 7 is the age and 8 is the frame.
	 */
	public void addFx(final int x, final int y, final int type, final boolean facingLeft, final int unused, final int vx, final int vy, final int age, final int frame) {
		final int[] e = new int[9];
		e[0] = x;
		e[1] = y;
		e[2] = type;
		e[3] = facingLeft ? -1 : 1;
		e[4] = unused;
		e[5] = vx;
		e[6] = vy;
		e[7] = age;
		e[8] = frame;
		this.effects.addElement(e);
	}

	/**
	 * Moves the lobbed shot needs to cover the x distance a to b, at most maxStep px a move:
	 * ceil(|b - a| / maxStep), kept in 1..maxStep.
	 */
	public int stepCount(int a, int b) {
		// For a = 100 and b = 160: (60 + 11) / 12 = 5 moves. A 200 px gap gives 17, which is
		// capped at 12, and equal points still give 1.
		return Math.min(Math.max((Math.abs(b - a) + this.maxStep - 1) / this.maxStep, 1), this.maxStep);
	}

	/**
	 * x velocity that covers a to b in n moves, kept in -maxStep..maxStep.
	 */
	public int clampStep(int a, int b, int n) {
		// Sixty px in 5 moves gives 12 per move. -200 over 12 moves gives -16, which is clamped to
		// -12.
		return Math.min(Math.max((b - a) / n, -this.maxStep), this.maxStep);
	}

	/**
	 * Upward launch speed that brings the shot from y a to y b in n moves while gravity adds 1
	 * each move: (a - b + n(n - 1) / 2) / n.
	 */
	public int calcArc(int a, int b, int n) {
		// From y 200 to 140 in 5 moves: (60 + 10) / 5 = 14. drawFx negates it, so the moves -14,
		// -13, -12, -11 and -10 sum to -60.
		return (a - b + n * (n - 1) / 2) / n;
	}

	private void drawFx() {
		byte[][] mouthSrcXY = { {0 , 0 , 20 , 19}, {20, 0, 26 , 24} };
		// steps is recomputed from the current x every frame, so it shrinks as the shot closes in.
		// The launch velocities are set only on step 0.
		byte steps = (byte) stepCount(projectile[0], targetX);

		switch (projectile[2])
		{
			case 0:
			{
				if (projectile[3] == 0)
				{
					projectile[5] = (short) clampStep(projectile[0], targetX, steps);
					projectile[6] = (short) (calcArc(projectile[1], targetY, steps) * -1);
				}
				// Movement starts the frame after launch, and the downward speed grows by 1 on
				// each move.
				if (projectile[3] > 0)
				{
					projectile[0] += projectile[5];
					projectile[1] += projectile[6];
					projectile[6] += 1;
				}
				++projectile[3];

				// The shot stays 12 frames past steps, then parks at -100, -100 in mode 1 and
				// resets bossPhase.
				if (projectile[3] >= steps + 12) {
					projectile[0] = -100;
					projectile[1] = -100;
					projectile[3] = 0;
					projectile[2] = 1;
					bossPhase = 0;
				}

				// projectile[3] % 2 alternates the two rectangles, and the sprite is centred on
				// the shot.
				Painter.draw(13, projectile[0] - mouthSrcXY[projectile[3] % 2][2] / 2, projectile[1] + mouthSrcXY[projectile[3] % 2][3] / 2, mouthSrcXY[projectile[3] % 2], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
				break;
			}
		}
	}

	public void paint(final Graphics g) {
		// Stage 17 is drawn in screen space with the camera at 0, 0. Other stages translate g by
		// minus the camera so map coordinates can be drawn directly.
		if (this.stageId == 17) {
			MapCanvas.setCamera(0, 0);
			drawAnimatedRole();
		} else {
			g.translate(-MapCanvas.cameraX, -MapCanvas.cameraY);
		}

		this.camera.paint(g);
		updateSwappedRoles();
		paintEnemies(g);
		drawFx();

		// The HUD appears only in normal play with no script running, and never in stages 13, 14
		// or 17.
		if (MainCanvas.currentState == MainCanvas.STATE_GAME && !this.transitioning && (this.stageId != 13) && (this.stageId != 14) && (this.stageId != 17)) {
			drawHud(g, MapCanvas.cameraX, MapCanvas.cameraY, this.players[activePlayer].hp, this.players[activePlayer].maxHp);
		}

		// Effect records, animations and shots advance only in play or dialog states, so in any
		// other state they neither move nor draw.
		if (MainCanvas.currentState == MainCanvas.STATE_GAME || MainCanvas.currentState == MainCanvas.STATE_STAGE_DIALOG) {
			drawEffects(g);
			updateProjectile();
			flushFx();
		}
	}

	public void flushFx() {
		Player2.updateShots();
	}

	public void checkCollision(final int x, final int y, final int w, final int h) {
		// Uses the player's x, y and width with a fixed height of 20. The stage is left only while
		// the player's kind is 5.
		if (Painter.checkHit(this.players[activePlayer].x, this.players[activePlayer].y, this.players[activePlayer].width, 20, x, y, w, h)) {
			if (this.players[activePlayer].kind == 5) {
				MainCanvas.setState(MainCanvas.STATE_CLOSING_WIPE);
			}
		}
	}

	/**
	 * Switches stage via STATE_CLOSING_WIPE. The active player is set to kind 5, which checkCollision also
	 * treats as the condition for exiting.
	 */
	public void changeStage(final byte stage, final byte entry)
	{
		this.stageId = stage;
		this.subStage = entry;
		this.players[activePlayer].kind = 5;
		MainCanvas.setState(MainCanvas.STATE_CLOSING_WIPE);
		// Switching to stage 6 also raises the static finished flag, which load step 10 clears.
		if (this.stageId == 6) {
			finished = true;
		}
	}

	public void checkStageExit() {
		// Exit boxes in map pixels, tested with checkCollision. Stages with no case here, such as
		// 3, 12, 14 and 17, have no exit box in this method.
		switch (this.stageId) {
			case 0:
				checkCollision(2052, 264, 24, 24);
				break;
			case 1:
				checkCollision(3552, 144, 48, 48);
				break;
			case 2:
				checkCollision(2280, 360, 48, 48);
				break;
			case 4:
				checkCollision(2376, 216, 48, 48);
				break;
			case 5:
				checkCollision(2376, 216, 48, 48);
				break;
			case 6:
				checkCollision(2376, 168, 48, 48);
				break;
			case 8:
				checkCollision(2376, 240, 48, 48);
				break;
			case 9:
				checkCollision(2472, 192, 48, 48);
				break;
			case 10:
				checkCollision(2400, 264, 48, 48);
				break;
			case 11:
				checkCollision(2664, 312, 48, 48);
				break;
			case 13:
				checkCollision(264, 96, 24, 24);
				break;
			case 15:
				checkCollision(2376, 96, 48, 48);
				break;
			case 16:
				checkCollision(2376, 264, 48, 48);
				break;
		}
	}

	public void updateSwap() {
		// Six frames. Frame 0 queues animation 7 at the current player and frame 1 hides it. Frame
		// 2 puts the other player, (activePlayer + 1) % 2, in the same spot and facing, standing
		// and visible. Frame 3 switches activePlayer, and frames 4 and 5 only count. Because of
		// the modulo, only players 0 and 1 take part.
		if (this.swapping) {
			if (this.transitionPhase == 0) {
				addEffect(this.players[activePlayer].x - 16, this.players[activePlayer].y + 4, 7, 0);
			}
			if (this.transitionPhase == 1) {
				this.players[activePlayer].visible = false;
			}
			if (this.transitionPhase == 2) {
				this.players[(activePlayer + 1) % 2].x = this.players[activePlayer].x;
				this.players[(activePlayer + 1) % 2].y = this.players[activePlayer].y;
				this.players[(activePlayer + 1) % 2].facingLeft = this.players[activePlayer].facingLeft;
				this.players[(activePlayer + 1) % 2].setAction((byte) 5);
				this.players[(activePlayer + 1) % 2].visible = true;
			}
			if (this.transitionPhase == 3) {
				activePlayer = (byte)((activePlayer == 0) ? 1 : 0);
			}
			if (++this.transitionPhase >= 6) {
				this.transitionPhase = 0;
				this.swapping = false;
			}
		}
	}

	/**
	 * Opens dialog idx. Setting STATE_STAGE_DIALOG pauses runScript's clock until the dialog closes.
	 */
	public void showDialog(final int idx) {
		// The cursor is reset so the dialog starts from its first choice, and currentDialog is the
		// id the dialog state shows.
		MainCanvas.cursor = 0;
		MainCanvas.currentState = MainCanvas.STATE_STAGE_DIALOG;
		MainCanvas.currentDialog = (short)idx;
	}

	public void clampCamera() {
		// The count goes down before the parity test. From 4, the remaining values 3, 2, 1, 0 give
		// -2, +2, -2, +2, so the shake ends where it started.
		if (shakeTimer > 0) {
			shakeTimer--;
			MapCanvas.cameraY = (short) (shakeTimer % 2 == 0 ? MapCanvas.cameraY + 2 : MapCanvas.cameraY - 2);
		}
		// Only y is clamped here, to 0 up to the map height minus the view height.
		MapCanvas.cameraY = (short)Math.max(MapCanvas.cameraY, 0);
		MapCanvas.cameraY = (short)Math.min(MapCanvas.cameraY, MapCanvas.mapSize[1] * MapCanvas.tileHeight - MapCanvas.viewHeight);
	}

	// 相机是否已移动到以 (x, y) 为目标的位置附近
	public boolean isAimed(final int x, final int y) {
		this.camera.followTarget(x, y);
		// Every call also sets the aim flags on Player2, whether or not the camera has arrived.
		Player2.aimLocked = true;
		Player2.aimReady = true;
		// cx and cy are where the camera settles for this target: the target minus the camera
		// offset, clamped to the map. Being within 6 px on both axes counts as aimed. For example,
		// x 500 with offsetX 120 gives cx 380.
		final short cx = (short)Math.min(Math.max((short)(x - this.camera.offsetX), 0), MapCanvas.mapSize[0] * MapCanvas.tileWidth - MapCanvas.viewWidth);
		final short cy = (short)Math.min(Math.max((short)(y - this.camera.offsetY), 0), MapCanvas.mapSize[1] * MapCanvas.tileHeight - MapCanvas.viewHeight);
		return Math.abs(MapCanvas.cameraX - cx) < 6 && Math.abs(MapCanvas.cameraY - cy) < 6;
	}

	public static final long sqrt(final long n) {
		// For n = 2, scaled is 20000 and the result is 141, that is √2 scaled by 100. Zero or
		// negative n returns 0.
		if (n > 0L) {
			// Multiplying by 10000 makes the integer root come out 100 times larger. Newton's
			// iteration starts at scaled, above the root, each step replaces the guess with
			// (scaled / guess + guess) / 2, and it stops once the estimate no longer decreases.
			long scaled = n * 10000L;
			long guess = scaled;
			long prev = 0L;
			do {
				prev = guess;
				guess = (scaled / guess + guess >> 1);
			} while (guess < prev);
			// prev holds the last estimate before the sequence stopped shrinking, and that is the
			// root.
			return prev;
		}
		return 0L;
	}

	public int randomInt(int max) {
		// The bound is incremented first, so the result lies in 0..max inclusive. For example,
		// randomInt(3) yields 0, 1, 2 or 3.
		return Math.abs(random.nextInt()) % ++max;
	}

	public int findRoleSlot(final int id) {
		if (MapCanvas.sprites == null) {
			return -1;
		}

		final int size = Player2.shots.size();

		for (int i = 0; i < MapCanvas.sprites.length; ++i) {
			if (id == MapCanvas.sprites[i][2]) {
				for (int j = size - 1; j >= 0; --j) {
					int[] effectState = (int[]) Player2.shots.elementAt(j);
				}
			}
		}
		return -1;
	}

	/**
	 * Sets breakable map objects of the given type (only 5 is handled) from state 2 to 3 when the
	 * attack box overlaps them. The return value is always -1.
	 */
	public int applyZone(final int type) {
		if (MapCanvas.monsters == null) {
			return -1;
		}

		for (int i = 0; i < MapCanvas.monsters.length; ++i) {
			if (type == MapCanvas.monsters[i][2]) {
				switch(type){
					case 5:
						this.layoutW = 24;
						this.layoutH = 24;
						break;
				}

				if (this.players[activePlayer].roleId == 1 && this.players[activePlayer].hitMode == 13 || this.players[activePlayer].roleId == 2 && this.players[activePlayer].hitMode == 7) {
					final int cx = this.players[activePlayer].x + this.players[activePlayer].hitOffsetX;
					final int cy = this.players[activePlayer].y + this.players[activePlayer].hitOffsetY;
					final int cw = this.players[activePlayer].hitW;
					final int ch = this.players[activePlayer].hitH;
					// The box is the player's attack offset and size without the 4 px shift used
					// against enemies. Only objects in state 2 break, and each queues animation 3
					// 9 px right of and 12 px above the object's point.
					if (Painter.checkHit(cx, cy, cw, ch, MapCanvas.monsters[i][0], MapCanvas.monsters[i][1], this.layoutW, this.layoutH) && type == 5) {
						if (MapCanvas.monsters[i][3] == 2) {
							addEffect(MapCanvas.monsters[i][0] + 9, MapCanvas.monsters[i][1] - 12, 3, 0);
							MapCanvas.monsters[i][3] = 3;
						}
					}
				}
			}
		}
		return -1;
	}

	public void takeDamage(final int damage) {
		// Damage is refused while hitCooldown is non-zero or a script runs. Each hit sets
		// hitCooldown to 50 and starts the camera flash.
		if (Player2.hitCooldown == 0 && !this.transitioning) {
			this.players[activePlayer].hp -= damage;
			this.camera.flashing = true;
			Player2.hitCooldown = 50;
			// roleId 3 and 4 keep their current action when hit; the others are set to action 6.
			if (this.players[activePlayer].roleId != 3 && this.players[activePlayer].roleId != 4) {
				this.players[activePlayer].setAction((byte) 6);
			}
			addEffect(this.players[activePlayer].x + 10, this.players[activePlayer].y - 15, 0, 0);
		}
	}

	public byte toFrameIndex(int roleId) {
		int frame = 0;
		// Returns the hudIcons row: 0 for roleId 0, 1 for roleId 1 and 3, and 2 for roleId 2 and
		// 4. Any other id also gives 0.
		switch (roleId) {
			case 0:
				frame = 0;
				break;
			case 1:
			case 3:
				frame = 1;
				break;
			case 2:
			case 4:
				frame = 2;
				break;
		}
		return (byte) frame;
	}

	final void drawHud(final Graphics g, final int x, final int y, final int hearts, final int count) {
		// Stages 10 to 12 also show the ammo gauge, and drawing it is what drains ammo.
		if (this.stageId == 10 || this.stageId == 11 || this.stageId == 12) {
			drawTimer(x, y);
		}
		Painter.draw(120, x + 4, y + 2, this.hudFrames[0], Graphics.TOP | Graphics.LEFT, (byte) 0, 9000);
		// Rows 1 or 2 (roleId 0 or not) and row 3 are each drawn twice. The second copy sits
		// further right and is passed 1 instead of 0 as the byte argument.
		Painter.draw(120, x + MapCanvas.viewWidth - 35, y + 1, this.hudFrames[(this.players[activePlayer].roleId == 0) ? 1 : 2], Graphics.TOP | Graphics.LEFT, (byte) 0, 9000);
		Painter.draw(120, x + MapCanvas.viewWidth - 35 + 12, y + 1, this.hudFrames[(this.players[activePlayer].roleId == 0) ? 1 : 2], Graphics.TOP | Graphics.LEFT, (byte) 1, 9000);
		Painter.draw(120, x + MapCanvas.viewWidth - 45, y + 5, this.hudFrames[3], Graphics.TOP | Graphics.LEFT, (byte) 0, 9000);
		Painter.draw(120, x + MapCanvas.viewWidth - 11, y + 5, this.hudFrames[3], Graphics.TOP | Graphics.LEFT, (byte) 1, 9000);
		Painter.draw(57, x + 12, y + 24, this.hudIcons[toFrameIndex(this.players[activePlayer].roleId)], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 9000);

		// One row 4 piece per maxHp and one row 5 piece per hp, 16 px apart from x + 50. For
		// example, hp 3 with maxHp 5 draws five row 4 pieces, the first three covered by row 5.
		for (int i = 0; i < count; ++i) {
			Painter.draw(120, x + 50 + i * 16, y + 12, this.hudFrames[4], Graphics.TOP | Graphics.LEFT, (byte) 0, 9000);
		}
		for (int i = 0; i < hearts; ++i) {
			Painter.draw(120, x + 50 + i * 16, y + 12, this.hudFrames[5], Graphics.TOP | Graphics.LEFT, (byte) 0, 9000);
		}
		if (this.players[activePlayer].skill > 0) {
			// The skill icon is shown only once a skill is granted. Its source x is selectedItem *
			// 16, and its source y is 0 for roleId 0 and 16 otherwise.
			Painter.draw(68, x + MapCanvas.viewWidth - 31, y + 21, this.selectedItem * 16, (this.players[activePlayer].roleId == 0) ? 0 : 16, 16, 16, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 9000);
		}

		Painter.draw(120, x + 5, y + MapCanvas.viewHeight - 5, this.hudFrames[6], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 9000);
		Painter.draw(health, x + 41, y + MapCanvas.viewHeight - 5, this.numberFrames, 83, 1, 9000);
	}

	public void drawNumber(final short value, final int posX, final int posY) {
		byte[][] src = { {0, 0 , 8, 10}, {8, 0 , 8, 10}, {16, 0 , 8, 10}, {24, 0 , 8, 10}, {32, 0 , 8, 10}, {40, 0 , 8, 10}, {48, 0 , 8, 10}, {56, 0 , 8, 10}, {64, 0 , 8, 10}, {72, 0 , 8, 10}, {80, 0 , 8, 10} };
		byte a = (byte) (value / 100);
		byte b = (byte) (value % 100 / 10);
		byte c = (byte) (value % 10);
	}

	public void drawTimer(final int x, final int y) {
		// ammo drops by 1 on each MainCanvas.tick that is a multiple of 40 during play, so a full
		// 25 lasts about 1000 ticks. At 0, hp is forced to 0 on every draw.
		if (MainCanvas.currentState == MainCanvas.STATE_GAME && MainCanvas.tick % 40 == 0 && this.ammo > 0) {
			--this.ammo;
		}
		if (this.ammo == 0) {
			this.players[activePlayer].hp = 0;
		}
		final int gaugeBottom = 70;
		final int barHeight = 28;
		Painter.draw(121, x + 2, y + gaugeBottom, 0, 0, 14, barHeight + 2, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 500);
		// The inner bar is ammo px tall, taken from source y barHeight - ammo. With ammo 10 it
		// takes a 10 px strip starting at y 18, so the bar shrinks as ammo falls.
		Painter.draw(121, x + 5, y + gaugeBottom - 2, 14, barHeight - this.ammo, 8, this.ammo, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 500);
	}

	public static void drawEffects(final Graphics g) {
		// Entries are {x, y, frame, id, flip}. The id selects per-frame tables: order maps the
		// frame to a source rectangle, and flip 0 uses offX while other values use offXF.
		for (int j = 0; j < messages.size(); ++j) {
			final int[] entry = (int[]) messages.elementAt(j);
			int imgId = -1;
			short[][] srcXY = null;
			byte[] order = null;
			short[] offY = null;
			byte[] offX = null;
			byte[] offXF = null;
			int layer = 0;
			switch (entry[3]) {
				case 0:
					srcXY = new short[][]{{0, 0, 20, 18}, {0, 18, 23, 20}, {23, 0, 29, 30}};
					order = new byte[]{0, 1, 2};
					offY = new short[]{9, 10, 14};
					offX = new byte[]{-10, -12, -15};
					imgId = 66;
					layer = 999;
					break;
				case 1:
					srcXY = new short[][]{{0, 0, 13, 11}, {13, 0, 18, 16}, {31, 3, 13, 12}};
					order = new byte[]{0, 1, 2};
					offX = new byte[]{0, 1, 5};
					offY = new short[]{0, -1, -4};
					offXF = new byte[]{-13, -19, -18};
					imgId = 29;
					layer = 30;
					break;
				case 2:
					srcXY = new short[][]{{18, 0, 25, 26}, {43, 0, 25, 26}};
					order = new byte[]{0, 1};
					offX = new byte[]{-12, -12};
					offY = new short[]{13, 13};
					offXF = new byte[]{-12, -13};
					imgId = 99;
					layer = 45;
					break;
				case 3:
					srcXY = new short[][]{{0, 0, 11, 11}, {59, 16, 18, 17}, {0, 12, 24, 21}, {25, 11, 32, 32}, {12, 0, 32, 11}, {45, 0, 32, 10},
							{0, 0, 0, 0}};
					order = new byte[]{0, 1, 2, 3, 4, 5, 6};
					offY = new short[]{0, 3, 5, 10, 2, 5, 0};
					offX = new byte[]{0, -4, -7, -11, -11, -11, 0};
					imgId = 60;
					layer = 999;
					break;
				case 4:
					srcXY = new short[][]{{24, 0, 31, 28}, {0, 28, 31, 28}, {31, 28, 17, 11}};
					order = new byte[]{0, 1, 0, 1, 2};
					offX = new byte[]{-15, -15, -15, -15, -8};
					offY = new short[]{-5, -5, -10, -10, -40};
					imgId = 58;
					layer = 9999;
					break;
				case 5:
					srcXY = new short[][]{{0, 25, 29, 25}, {29, 25, 29, 25}, {58, 25, 29, 25}, {58, 25, 29, 25}, {29, 11, 29, 14}, {29, 0, 29, 8}};
					order = new byte[]{0, 1, 0, 1, 0, 1, 2, 3, 4, 5};
					offX = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
					offY = new short[]{0, 0, 0, 0, 0, 0, 0, -17, -33, -41};
					imgId = 111;
					layer = 45;
					break;
				case 7:
					srcXY = new short[][]{{0, 0, 52, 58}, {0, 58, 52, 58}, {0, 116, 52, 58}};
					order = new byte[]{0, 0, 1, 1, 2, 2};
					offX = new byte[]{0, 0, 0, 0, 0, 0};
					offY = new short[]{0, 0, 0, 0, 0, 0};
					imgId = 110;
					layer = 45;
					break;
				case 8:
					srcXY = new short[][]{{0, 9, 28, 24}, {29, 0, 32, 33}, {62, 3, 36, 30}, {99, 4, 36, 29}};
					order = new byte[]{0, 1, 2, 3};
					offX = new byte[]{0, -3, -4, -4};
					offY = new short[]{0, 0, -1, -2};
					imgId = 87;
					layer = 45;
					break;
				case 9:
					srcXY = new short[][]{{0, 0, 19, 29}, {19, 0, 24, 29}, {43, 3, 15, 29}};
					order = new byte[]{0, 1, 2};
					offX = new byte[]{-10, -12, -8};
					offY = new short[]{0, 0, 0};
					imgId = 5;
					layer = 95;
					break;
				case 10:
					srcXY = new short[][]{{0, 0, 7, 15}, {7, 0, 23, 20}, {30, 0, 13, 10}, {0, 20, 31, 4}};
					order = new byte[]{0, 1, 2, 3};
					offX = new byte[]{0, 2, 17, 19};
					offXF = new byte[]{-7, -24, -28, -50};
					offY = new short[]{7, 9, 6, 2};
					imgId = 127;
					layer = 45;
					break;
				case 11:
					srcXY = new short[][]{{43, 0, 7, 12}, {50, 0, 7, 12}};
					order = new byte[]{0, 1, 0, 1, 0, 1};
					offX = new byte[]{-3, -3, -3, -3, -3, -3};
					offY = new short[]{0, 0, 0, 0, 0, 0};
					imgId = 41;
					layer = 200;
					break;
				case 12:
					srcXY = new short[][]{{12, 0, 12, 24}, {24, 0, 12, 24}};
					order = new byte[]{0, 1, 0, 1, 0, 1};
					offX = new byte[]{-6, -6, -6, -6, -6, -6};
					offY = new short[]{0, 0, 0, 0, 0, 0};
					imgId = 41;
					layer = 200;
					break;
				case 13:
					srcXY = new short[][]{{0, 0, 24, 24}, {24, 0, 30, 26}, {54, 0, 36, 28}, {0, 0, 0, 0},};
					order = new byte[]{0, 1, 2, 3, 2, 3, 2};
					offX = new byte[]{-12, -15, -18, 0, -18, 0, -18};
					offY = new short[]{12, 13, 14, 0, 14, 0, 14};
					imgId = -10;
					layer = 45;
					break;
			}
			// One frame is drawn per call. The entry is removed once its frame reaches
			// order.length, and j steps back so the next entry is not skipped.
			Painter.draw(imgId, entry[0] + ((entry[4] == 0) ? offX[entry[2]] : offXF[entry[2]]), entry[1] + offY[entry[2]], srcXY[order[entry[2]]], Graphics.BOTTOM | Graphics.LEFT, (byte) entry[4], layer);
			if (++entry[2] >= order.length) {
				drawingLock = false;
				messages.removeElementAt(j);
				--j;
			}
		}
	}

	/**
	 * Queues a one-shot animation starting at frame 0. flip is stored as its flip flag.
	 */
	public static void addEffect(final int x, final int y, final int id, final int flip) {
		messages.addElement(new int[]{x, y, 0, id, flip});
	}

	public void preparePuzzle() {
		// The board starts solved, and STATE_PUZZLE_SHUFFLE scrambles it later. Images 30 to 33
		// for the puzzle screens are loaded here.
		this.board = new short[][]{{0, 1, 2}, {3, 4, 5}, {6, 7, 8}};
		Painter.preloadImages(new int[0]);
		Painter.loadSprites(new int[0]);
		Painter.loadImage(31);
		Painter.loadImage(32);
		Painter.loadImage(33);
		Painter.loadImage(30);
	}

	private boolean isSolved() {
		for (int i = 0; i < solution.length; ++i) //可以直接使用solution.length因为solution长度固定
		{
			for (int j = 0; j < solution[0].length; ++j) {
				// Returns false at the first mismatch. The empty cell must also be back at the top
				// left, since solution[0][0] is 0.
				if (this.board[i][j] != this.solution[i][j]) {
					return false;
				}
			}
		}
		return true;
	}

	public void drawPuzzle(final Graphics g, final int posX, final int posY)
	{
		Painter.draw(31, posX, posY, 20, (byte) 0, 0);
		Painter.draw((byte) 4, "查看", MapCanvas.viewWidth, MapCanvas.viewHeight, 40, 0xffffff, 40);
		for (int i = 0; i < this.board.length; ++i)
		{
			for (int j = 0; j < this.board[0].length; ++j) {
				if (this.board[i][j] != 0)
				{
					// Tile v is drawn from source x (v - 1) * cellWidth, and 0, the empty cell, is
					// skipped. For example, tile 5 at row 1, column 2 is drawn at posX + 69 + 68,
					// posY + 100 + 46 from source x 136.
					Painter.draw(33, posX + this.gridX + j * this.cellWidth, posY + this.gridY + i * this.cellHeight, (this.board[i][j] - 1) * this.cellWidth, 0, this.cellWidth,  this.cellHeight, 20, (byte) 0, 20);
				}
			}
		}
		if (MainCanvas.currentState == MainCanvas.STATE_PUZZLE)
		{
			byte[][] hintSrc = { {0, 0, 36, 48} , {36, 0, 34, 46} };
			// Reaching the solved layout moves straight to STATE_PUZZLE_SOLVED.
			if (this.isSolved())
			{
				MainCanvas.setState(MainCanvas.STATE_PUZZLE_SOLVED);
			}
			else
			{
				// A hint is drawn on each neighbour of the empty cell that exists: above unless it
				// is in row 0, below unless in row 2, and the same for columns. Every fourth tick
				// uses frame 1. Each frame is centred on its cell by half the size difference;
				// frame 0 is 36x48, so it shifts 1 px left and up.
				if (this.findEmptyCell()[0] != 0)
				{
					byte idx = (byte) (MainCanvas.tick % 4 == 0 ? 1 : 0);
					int hintX = posX + this.gridX + this.findEmptyCell()[1] * this.cellWidth;
					hintX -= (hintSrc[idx][2] - this.cellWidth) / 2;
					int hintY = posY + this.gridY + (this.findEmptyCell()[0] - 1) * this.cellHeight;
					hintY -= (hintSrc[idx][3] - this.cellHeight) / 2;
					Painter.draw(30, hintX, hintY, hintSrc[idx], 20, (byte) 0, 50);
				}
				if (this.findEmptyCell()[0] != 2)
				{
					byte idx = (byte) (MainCanvas.tick % 4 == 0 ? 1 : 0);
					int hintX = posX + this.gridX + this.findEmptyCell()[1] * this.cellWidth;
					hintX -= (hintSrc[idx][2] - this.cellWidth) / 2;
					int hintY = posY + this.gridY + (this.findEmptyCell()[0] + 1) * this.cellHeight;
					hintY -= (hintSrc[idx][3] - this.cellHeight) / 2;
					Painter.draw(30, hintX, hintY, hintSrc[idx], 20, (byte) 0, 50);
				}
				if (this.findEmptyCell()[1] != 0)
				{
					byte idx = (byte) (MainCanvas.tick % 4 == 0 ? 1 : 0);
					int hintX = posX + this.gridX + (this.findEmptyCell()[1] - 1) * this.cellWidth;
					hintX -= (hintSrc[idx][2] - this.cellWidth) / 2;
					int hintY = posY + this.gridY + this.findEmptyCell()[0] * this.cellHeight;
					hintY -= (hintSrc[idx][3] - this.cellHeight) / 2;
					Painter.draw(30, hintX, hintY, hintSrc[idx], 20, (byte) 0, 50);
				}
				if (this.findEmptyCell()[1] != 2)
				{
					byte idx = (byte) (MainCanvas.tick % 4 == 0 ? 1 : 0);
					int hintX = posX + this.gridX + (this.findEmptyCell()[1] + 1) * this.cellWidth;
					hintX -= (hintSrc[idx][2] - this.cellWidth) / 2;
					int hintY = posY + this.gridY + this.findEmptyCell()[0] * this.cellHeight;
					hintY -= (hintSrc[idx][3] - this.cellHeight) / 2;
					Painter.draw(30, hintX, hintY, hintSrc[idx], 20, (byte) 0, 50);
				}
			}
		}
	}

	public void drawPuzzleSolved()
	{
		Painter.draw(31, 0, 0, 20, (byte) 0, 0);
		Painter.draw(32, this.gridX, this.gridY, 20, (byte) 0, 30);
		// cursor counts frames on this screen. At 1 and 3 the screen is filled white. From 5 on
		// the particles play, and the prompt shows whenever cursor is not a multiple of 3.
		if (MainCanvas.cursor != 1 && MainCanvas.cursor != 3)
		{
			if (MainCanvas.cursor >= 5) {
				this.updateParticles(MapCanvas.viewWidth / 2, MapCanvas.viewHeight / 2);
				if (MainCanvas.cursor % 3 != 0)
				{
					Painter.draw((byte) 4, "按任意键继续", MapCanvas.viewWidth / 2, MapCanvas.cameraY + 30, 17, 0, 0xffffff, 50);
				}
			}
		}
		else
		{
			Painter.draw((byte) 1, 0, 0, MapCanvas.viewWidth, MapCanvas.viewHeight, true, 20, 0xffffff, 50);
		}
		++MainCanvas.cursor;
	}

	public boolean stepPuzzleMove() {
		boolean success = false;
		// A direction equal to lastMove is refused, so the shuffle never undoes its last move.
		// Refused and border-blocked tries do not add to moveCount.
		int dir = this.moveDirs[this.randomInt(3)];
		if (dir != this.lastMove && this.moveTile(dir)) {
			success = true;
			++this.moveCount;
		}
		return success;
	}

	public void drawPuzzlePicture() {
		Painter.draw(31, 0, 0, 20, (byte) 0, 0);
		Painter.draw(32, this.gridX, this.gridY, 20, (byte) 0, 30);
		Painter.draw((byte) 4, "返回", MapCanvas.viewWidth, MapCanvas.viewHeight, 40, 0xffffff, 40);
	}

	/**
	 * Reveals image 32 from the bottom at 6 pixels per tick. It then draws the four horizontal
	 * grid lines (ticks 30 to 33) and the four vertical ones (34 to 37), flashes at 40 and 42, and
	 * switches to STATE_PUZZLE_SHUFFLE at tick 43.
	 */
	public void drawPuzzleReveal() {
		Painter.draw(31, 0, 0, 20, (byte) 0, 0);
		// The reveal height is the smaller of revealTick * 6 and the image height, and its source
		// y is the height minus that, so the bottom rows appear first. At tick 10 the lowest 60 px
		// are drawn.
		Painter.draw(32, this.gridX, this.gridY, 0, Painter.loadImage(32).getHeight() - Math.min(this.revealTick * 6, Painter.loadImage(32).getHeight()), Painter.loadImage(32).getWidth(), Math.min(this.revealTick * 6, Painter.loadImage(32).getHeight()), 20, (byte) 0, 30);
		for (int i = 0; i < 4; ++i) {
			if (this.revealTick >= 30 + i) {
				Painter.draw((byte) 1, 0, this.gridY + i * this.cellHeight - 1, MapCanvas.viewWidth, 2, true, 20, 0xffffff, 50);
			}
		}
		for (int i = 0; i < 4; ++i) {
			if (this.revealTick >= 34 + i) {
				Painter.draw((byte) 1, this.gridX + i * this.cellWidth - 1, 0, 2, MapCanvas.viewHeight, true, 20, 0xffffff, 50);
			}
		}
		if (this.revealTick == 40 || this.revealTick == 42) {
			Painter.draw((byte) 1, 0, 0, MapCanvas.viewWidth, MapCanvas.viewHeight, true, 20, 0xffffff, 50);
		}
		if (++this.revealTick >= 43) {
			MainCanvas.setState(MainCanvas.STATE_PUZZLE_SHUFFLE);
			this.revealTick = 0;
		}
	}

	/**
	 * Keeps shuffling until 30 successful moves are made, then hands control to the player in
	 * STATE_PUZZLE.
	 */
	public void shufflePuzzleStep() {
		if (this.moveCount < 30) {
			stepPuzzleMove();
		} else {
			MainCanvas.setState(MainCanvas.STATE_PUZZLE);
			// moveCount is reset so the next shuffle starts from 0.
			this.moveCount = 0;
		}
	}

	private byte[] findEmptyCell() {
		// Scans every cell and keeps the last 0 found, returning {row, column}. With no 0 on the
		// board it returns {0, 0}.
		byte[] pos = {0, 0};
		for (int i = 0; i < this.board.length; ++i) {
			for (int j = 0; j < this.board[0].length; ++j) {
				if (this.board[i][j] == 0) {
					pos[0] = (byte) i;
					pos[1] = (byte) j;
				}
			}
		}
		return pos;
	}

	/**
	 * Moves the neighbour in the pressed direction into the empty cell. lastMove records the
	 * opposite direction so the shuffle does not immediately undo the move. The right soft key leaves the
	 * puzzle via STATE_PUZZLE_PICTURE.
	 */
	public boolean moveTile(final int dir) {
		byte[] emptyPos = this.findEmptyCell();
		final byte i = emptyPos[0];
		final byte j = emptyPos[1];
		boolean result = false;
		switch (dir) {
			case MainCanvas.KEY_UP:
			case MainCanvas.KEY_2:
				// Key up moves the tile below the empty cell up into it, so the empty cell moves
				// down; this fails on the bottom row. The other keys mirror this, and only a moved
				// tile returns true.
				if (i != this.board.length - 1) {
					this.board[i][j] = this.board[i + 1][j];
					this.board[i + 1][j] = 0;
					this.lastMove = MainCanvas.KEY_DOWN;
					result = true;
				}
				break;
			case MainCanvas.KEY_DOWN:
			case MainCanvas.KEY_8:
				if (i != 0) {
					this.board[i][j] = this.board[i - 1][j];
					this.board[i - 1][j] = 0;
					this.lastMove = MainCanvas.KEY_UP;
					result = true;
				}
				break;
			case MainCanvas.KEY_RIGHT:
			case MainCanvas.KEY_6:
				if (j != 0) {
					this.board[i][j] = this.board[i][j - 1];
					this.board[i][j - 1] = 0;
					this.lastMove = MainCanvas.KEY_LEFT;
					result = true;
				}
				break;
			case MainCanvas.KEY_LEFT:
			case MainCanvas.KEY_4:
				if (j != this.board[0].length - 1) {
					this.board[i][j] = this.board[i][j + 1];
					this.board[i][j + 1] = 0;
					this.lastMove = MainCanvas.KEY_RIGHT;
					result = true;
				}
				break;
			// The soft key only changes state and returns false, so a shuffle step never counts
			// it.
			case MainCanvas.KEY_SOFT_RIGHT:
				MainCanvas.setState(MainCanvas.STATE_PUZZLE_PICTURE);
				break;
		}
		return result;
	}

	private void drawRoleStatus(int x, int y) {
		// Hearts here always reflect player 0. Row 4 is drawn per maxHp and covered by row 5 per
		// hp, 16 px apart along the bottom.
		for (int i = 0; i < this.players[0].maxHp; i++) {
			Painter.draw(120, x + 5 + i * 16, y + MapCanvas.viewHeight - 2, this.hudFrames[4], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 1000);
		}
		for (int i = 0; i < this.players[0].hp; i++) {
			Painter.draw(120, x + 5 + i * 16, y + MapCanvas.viewHeight - 2, this.hudFrames[5], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 1000);
		}
		if (this.showExit) {
			Painter.draw((byte) 1, x, y, MapCanvas.viewWidth, MapCanvas.viewHeight, true, Graphics.TOP | Graphics.LEFT, 0, 4000);
			Painter.draw(-18, x + (MapCanvas.viewWidth - 124) / 2, y + 40, 20, (byte) 0, 4000);
		}
	}

	private void drawAnimatedRole() {
		// showingEffect is cleared every frame and set again only while the beam frames 8 to 23
		// are drawn, the same range where roleFrame picks the second role sprite.
		showingEffect = false;
		drawRoleStatus(MapCanvas.cameraX, MapCanvas.cameraY);

		byte[][] roleSrcXY = {{37, 0, 28, 41}, {0, 0, 37, 41}};
		byte[][] beamEndSrcXY = {{0, 0, 5, 4}, {0, 4, 5, 8}, {0, 12, 5, 10}, {0, 22, 5, 16}};
		byte[][] beamSrcXY = {{5, 0, 19, 4}, {5, 4, 19, 8}, {5, 12, 19, 10}, {5, 22, 19, 16}};

		byte[] frameIndex = {0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 0};
		byte[] yOffset = {2, 4, 5, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 4, 2};
		byte[] roleFrame = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0};

		byte[] xOffset = {4, 8, 12, 16, 20, 24, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28,
				28, 28, 28, 24, 20, 16, 12, 8, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

		// xOffset slides the role in from 4 px to 28 px, holds, and slides back out.
		Painter.draw(40, -28 + xOffset[animFrame], 178, roleSrcXY[roleFrame[animFrame]], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);

		// frameIndex and yOffset are read at animFrame - 8, that is 0 to 15. Twelve beam pieces go
		// 19 px apart from x 39, with an end piece at x 34.
		if (animFrame >= 8 && animFrame <= 23) {
			showingEffect = true;
			for (int i = 0; i < 12; ++i) {
				Painter.draw(38, 39 + 19 * i, 112 + yOffset[animFrame - 8] + 50, beamSrcXY[frameIndex[animFrame - 8]], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
			}

			Painter.draw(38, 34, 112 + yOffset[animFrame - 8] + 50, beamEndSrcXY[frameIndex[animFrame - 8]], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
		}

		++animFrame;
		if (animFrame >= roleFrame.length) {
			animFrame = 0;
		}
	}

	public short[][] loadRectTable(String path) {
		// Format: a short row count, then four big-endian shorts per row. If an IOException
		// occurs, its stack trace is printed and whatever was built so far, possibly null, is
		// returned.
		DataInputStream din = new DataInputStream(getClass().getResourceAsStream(path));

		short[][] table = null;
		int rows;

		try {
			rows = din.readShort();
			table = new short[rows][4];
			for (int i = 0; i < rows; ++i) {
				table[i][0] = din.readShort();
				table[i][1] = din.readShort();
				table[i][2] = din.readShort();
				table[i][3] = din.readShort();
			}

			din.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception ignored){}

		return table;
	}

	public byte[][] loadByteTable(String path) {
		DataInputStream din = new DataInputStream(getClass().getResourceAsStream(path));

		byte[][] table = null;
		byte rows;

		try {
			rows = din.readByte();
			table = new byte[rows][];
			for (int i = 0; i < rows; ++i) {
				// Each row's byte count is multiplied by 5, so rows hold 5-byte records. A count
				// of 3 reads 15 bytes.
				int count = din.readByte() * 5;
				table[i] = new byte[count];
				for (int j = 0; j < count; ++j) {
					table[i][j] = din.readByte();
				}
			}
			din.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return table;
	}

	public short[][] loadShortArray2D(String path) {
		DataInputStream din = new DataInputStream(getClass().getResourceAsStream(path));

		short[][] table = null;
		short rows;

		try {
			// Format: a short row count, then for each row its own short length followed by that
			// many shorts.
			rows = din.readShort();
			table = new short[rows][];
			for (int i = 0; i < rows; ++i) {
				short count = din.readShort();

				table[i] = new short[count];
				for (int j = 0; j < count; ++j) {
					table[i][j] = din.readShort();
				}
			}
			din.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return table;
	}
}
