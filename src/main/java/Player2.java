import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The roles the player controls: 0 the robot, 1 and 2 the witch girl (2 shrunk), 3 and 4 the
 * witch girl on the flying carpet, 5 the robot seen from above (stage 13), 6 the dart thrower
 * (stage 17). x/y are the left edge and the feet, width/height the size of the hit box, as
 * everywhere in StageScene.
 *
 * Actions (kind): 1 walk, 2 jump rising, 3 look down, 4 scripted move (phase), 5 stand, 6 hurt,
 * 7 dead, 8 sword, 10 aiming the snow-cloud base, 11 second jump rising, 12 stomp bounce,
 * 13 falling, 17 carpet hovering at the spawn, 19 gadget pose, 21 copter flight, 25 sliding on
 * ice, 26 skidding off the ice, 27 reflect cape, 28 scripted strike, 30 falling after the second
 * jump. 13 and 30 are the stomping falls that StageScene tests against the monsters.
 */
public final class Player2 extends Actor {
	/**
	 * Slots of keys, the keys held down.
	 */
	static final byte KEY_UP = 0;
	static final byte KEY_LEFT = 1;
	static final byte KEY_RIGHT = 2;
	static final byte KEY_DOWN = 3;

	static final int WALK = 4;
	static final int JUMP = 11;
	static final int SPRING_JUMP = 16;
	static final int DOUBLE_JUMP = 9;
	static final int BOUNCE = 8;
	static final int MAX_FALL = 12;
	static final int SLIDE = 6;
	static final int LOOK_DOWN = 96;
	static final int COPTER_FRAMES = 70;
	static final int CAPE_FRAMES = 20;
	static final int HURT_FRAMES = 8;
	static final int DEATH_FRAMES = 24;
	static final int AIM_RANGE = 96;
	static final int SHOT_SPEED = 8;
	static final int SHOT_LIFE = 40;
	static final int MAX_HP = 4;
	static final int GRID = 24;

	/**
	 * Grid steps of the top-down role, in the order up, down, left, right (the order of
	 * StageScene.keyDown and of phase).
	 */
	static final byte[] DIR_X = { 0, 0, -1, 1 };
	static final byte[] DIR_Y = { -1, 1, 0, 0 };
	static final byte[] DIR_KEY = { KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT };

	/**
	 * Per-role caches, one slot per roleId: source rectangles {x, y, w, h} and, one row per action
	 * code, frames of 5 bytes {rect, dx, dy, hitMode, duration}. StageScene.updateLoading empties
	 * them for each stage.
	 */
	public static short[][][] animRects = new short[7][][];
	public static byte[][][] animFrames = new byte[7][][];

	/**
	 * The player's shots, int[10] {x, y, type, flag, vx, vy, w, h, age, frame}. Types: 22 a
	 * fireball sent back by the cape, 34 the big dart, 41 the dart, 99 the air cannon shell, 102
	 * the release barrier.
	 */
	public static Vector shots = new Vector();

	/**
	 * Frames left without contact damage. Counted down once a frame by the active role.
	 */
	public static int hitCooldown = 0;

	/**
	 * aimLocked: the camera is held on the snow-cloud base's landing point (set by
	 * StageScene.isAimed). aimReady: the camera has arrived there.
	 */
	public static boolean aimLocked = false;
	public static boolean aimReady = false;

	StageScene game;

	public int hp;
	public int maxHp;
	public byte roleId;
	/**
	 * Number of items the role has; StageScene.selectedItem selects one of 0..skill-1.
	 */
	public byte skill;
	public boolean[] keys = new boolean[4];
	public boolean facingLeft;
	/**
	 * Camera target: x and feet y, moved below while looking down and to the landing point while
	 * aiming.
	 */
	public int focusX;
	public int focusY;
	/**
	 * Sword box relative to (x, y): hitMode is 13 (role 1) or 7 (role 2) on the one
	 * frame of action 8 that hits, 0 otherwise.
	 */
	public int hitMode;
	public int hitOffsetX;
	public int hitOffsetY;
	public int hitW;
	public int hitH;

	/**
	 * The kind set by the last setAction; a different kind means the scene wrote kind directly.
	 */
	byte lastKind = -1;
	/**
	 * Facing as a direction up, down, left, right (top-down role), and the direction of the grid
	 * step under way.
	 */
	byte dir;
	byte stepDir;
	int stepLeft;
	int pushIndex = -1;
	int aimIndex;
	int aimStep;
	int aimX;
	int aimY;

	public Player2(StageScene game) {
		this.game = game;
	}

	/**
	 * Row of StageScene.roleSpawns: x, feet y, roleId, first action, facing (up, down, left,
	 * right), visible (1), skill.
	 */
	public void init(short[] row) {
		this.x = row[0];
		this.y = row[1];
		this.roleId = (byte) row[2];
		this.dir = (byte) row[4];
		// dir 2 is left, in the order up, down, left, right.
		this.facingLeft = this.dir == 2;
		this.visible = row[5] == 1;
		this.skill = (byte) row[6];
		switch (this.roleId) {
		case 3:
		case 4:
		case 5:
			this.width = 24;
			this.height = 24;
			break;
		default:
			this.width = 20;
			this.height = 30;
			break;
		}
		this.maxHp = MAX_HP;
		this.hp = this.maxHp;
		this.keys = new boolean[4];
		// The sequences load with the rectangles, once per role until the scene empties the
		// caches.
		if (animRects[this.roleId] == null) {
			animRects[this.roleId] = this.game.loadRectTable("/data/p" + this.roleId + ".rct");
			animFrames[this.roleId] = this.game.loadByteTable("/data/p" + this.roleId + ".seq");
		}
		// Every role's init empties the shared shot list and resets the cooldown.
		shots.removeAllElements();
		hitCooldown = 0;
		this.focusX = this.x;
		this.focusY = this.y;
		setAction((byte) row[3]);
	}

	/**
	 * Starts an action from any state. phase is cleared, so a scripted move (4) without a phase
	 * walks the way the role faces.
	 */
	public void setAction(byte action) {
		this.kind = action;
		this.lastKind = action;
		this.timer = 0;
		this.tick = 0;
		this.hitMode = 0;
		this.phase = -1;
		// Every action change releases the aiming camera, so leaving action 10 by any path frees
		// it.
		aimLocked = false;
		aimReady = false;
		switch (action) {
		case 5:
			this.speedX = 0;
			this.speedY = 0;
			break;
		case 6:
			// Knocked back away from the way it faces, 3 px a frame, and upward at 4.
			this.speedX = (short) (this.facingLeft ? 3 : -3);
			this.speedY = -4;
			break;
		case 7:
			this.speedX = 0;
			this.speedY = 0;
			if (MainCanvas.soundOn) {
				MusicPlayer.play(1);
			}
			break;
		case 8:
			this.hitW = this.roleId == 1 ? 28 : 16;
			this.hitH = this.roleId == 1 ? 26 : 18;
			// The box sits in front: left of x when facing left, at the right edge otherwise.
			this.hitOffsetX = this.facingLeft ? -this.hitW : this.width;
			this.hitOffsetY = -4;
			break;
		case 12:
			this.speedY = -BOUNCE;
			break;
		case 21:
		case 25:
			this.speedY = 0;
			break;
		}
	}

	public void update() {
		// Only the active role counts down, so the shared cooldown falls by one per frame even
		// with two roles updated.
		if (this == this.game.players[StageScene.activePlayer] && hitCooldown > 0) {
			hitCooldown--;
		}
		// A kind written directly by the scene gets the same reset of timers, speeds and aim as
		// one set here.
		if (this.kind != this.lastKind) {
			setAction(this.kind);
		}
		// Runs before the role code, so no role moves in the frame its hp reaches 0.
		if (this.hp <= 0 && this.kind != 7) {
			setAction((byte) 7);
		}
		if (this.kind == 7) {
			// Death lasts DEATH_FRAMES (24) frames before a life is used. Nothing else runs
			// meanwhile.
			if (++this.timer >= DEATH_FRAMES) {
				loseLife();
			}
			return;
		}
		switch (this.roleId) {
		case 3:
		case 4:
			updateFlying();
			break;
		case 5:
			updateGrid();
			break;
		case 6:
			updateThrower();
			break;
		default:
			updatePlatform();
			break;
		}
		this.tick++;
		// While aimLocked is set, the focus that aim() chose is kept.
		if (!aimLocked) {
			this.focusX = this.x;
			this.focusY = this.kind == 3 ? this.y + LOOK_DOWN : this.y;
		}
	}

	/**
	 * With lives left one is used and the role respawns at the last checkpoint passed; without,
	 * the stage is lost: hp stays at 0 and the square wipe (STATE_CLOSING_WIPE) returns to the menu.
	 */
	private void loseLife() {
		if (StageScene.health > 0) {
			StageScene.health--;
			this.game.enterStage(this.game.stageId);
		} else {
			MainCanvas.setState(MainCanvas.STATE_CLOSING_WIPE);
		}
	}

	/* ---------------------------------------------------------------------------------------
	 * Platform roles 0, 1, 2
	 * --------------------------------------------------------------------------------------- */

	private void updatePlatform() {
		MapCanvas map = this.game.camera;
		// Both arrows held cancel out.
		boolean steer = this.keys[KEY_LEFT] != this.keys[KEY_RIGHT];
		int vx = 0;
		switch (this.kind) {
		case 1:
		case 3:
		case 5:
			if (steer) {
				this.facingLeft = this.keys[KEY_LEFT];
				vx = this.facingLeft ? -WALK : WALK;
			}
			break;
		case 2:
		case 11:
		case 12:
		case 13:
		case 30:
			if (steer) {
				this.facingLeft = this.keys[KEY_LEFT];
				this.speedX = (short) (this.facingLeft ? -WALK : WALK);
			}
			vx = this.speedX;
			break;
		case 21:
			if (steer) {
				this.facingLeft = this.keys[KEY_LEFT];
				vx = this.facingLeft ? -WALK : WALK;
			}
			this.speedY = (short) (this.keys[KEY_UP] ? -WALK : 1);
			break;
		case 25:
			vx = this.facingLeft ? -SLIDE : SLIDE;
			break;
		case 6:
		case 8:
		case 26:
			vx = this.speedX;
			break;
		case 4:
			// Phases 0 and 1 move up and down 4 px a frame straight through the map, without
			// collision or gravity. Phases 2 and 3 turn left or right and walk; -1 walks the way
			// the role faces.
			if (this.phase == 2 || this.phase == 3) {
				this.facingLeft = this.phase == 2;
			}
			if (this.phase < 2) {
				this.y += this.phase == 0 ? -WALK : this.phase == 1 ? WALK : 0;
			}
			if (this.phase != 0 && this.phase != 1) {
				vx = this.facingLeft ? -WALK : WALK;
			}
			break;
		}
		// On ice, anything that stops the slide turns the role round.
		if (moveX(vx) && this.kind == 25) {
			this.facingLeft = !this.facingLeft;
		}
		if (this.kind != 4 || this.phase != 0 && this.phase != 1) {
			// Gravity also applies on the ground while rising, so a jump leaves the floor. speedY
			// grows by one a frame up to MAX_FALL. With JUMP 11 the role rises 11 + 10 + ... + 1 =
			// 66 px unless a ceiling stops it; SPRING_JUMP 16 gives 136 and DOUBLE_JUMP 9 gives
			// 45.
			if (!onGround() || this.speedY < 0) {
				moveY(this.speedY);
				// The copter sets its own speedY each frame: -4 while up is held, 1 otherwise.
				if (this.kind != 21) {
					this.speedY = (short) Math.min(this.speedY + 1, MAX_FALL);
				}
			} else {
				this.speedY = 0;
			}
		}
		boolean grounded = onGround();

		switch (this.kind) {
		case 1:
		case 3:
		case 5:
			if (!grounded) {
				this.speedX = 0;
				setAction((byte) 13);
			} else {
				// Walking wins over looking down, which wins over standing.
				byte next = (byte) (vx != 0 ? 1 : this.keys[KEY_DOWN] ? 3 : 5);
				if (next != this.kind) {
					setAction(next);
				}
			}
			break;
		case 2:
		case 11:
		case 12:
			if (this.speedY >= 0) {
				// The fall after the second jump is 30 rather than 13, so pressJump cannot start a
				// third jump.
				setAction((byte) (this.kind == 11 ? 30 : 13));
			}
			break;
		case 13:
		case 30:
			if (grounded) {
				setAction((byte) 5);
			}
			break;
		case 21:
			if (++this.timer >= COPTER_FRAMES) {
				setAction((byte) (grounded ? 5 : 13));
			}
			break;
		case 25:
			this.speedX = (short) vx;
			// The slide lasts while ice (kind 6) lies under the middle of the feet.
			if (map.findMonsterAt(this.x + 10, this.y + 4, 6) == -1) {
				setAction((byte) 26);
			}
			break;
		case 26:
			// Halving rounds toward zero: the skid moves 6, 3, then 1 pixels over its 3 frames,
			// then stops.
			this.speedX = (short) (this.speedX / 2);
			if (++this.timer >= 3) {
				setAction((byte) (grounded ? 5 : 13));
			}
			break;
		case 6:
			if (++this.timer >= HURT_FRAMES) {
				setAction((byte) (grounded ? 5 : 13));
			}
			break;
		case 8: {
			byte[] seq = animFrames[this.roleId][8];
			int f = frameOffset(seq, this.timer);
			// Only frames whose hitMode is non-zero hurt. The action ends after one pass through
			// the sequence.
			this.hitMode = seq[f + 3];
			if (++this.timer >= sequenceLength(seq)) {
				setAction((byte) (grounded ? 5 : 13));
			}
			break;
		}
		case 27:
			if (++this.timer >= CAPE_FRAMES) {
				setAction((byte) 5);
			}
			break;
		case 10:
			aim();
			break;
		}

		// A pit below the map, a hazard tile, or a kind-1 object (the spikes under the snow clouds)
		// costs a life.
		int cx = this.x + this.width / 2;
		int below = map.findObjectAt(cx, this.y + 1);
		// The pit test waits until the whole body is below the map. A hazard at the centre two
		// pixels above the feet always kills. One at the feet line, or a kind-1 object below,
		// kills only when standing.
		if (this.y > MapCanvas.mapSize[1] * MapCanvas.tileHeight + this.height || map.isHazardAt(cx, this.y - 2)
				|| grounded && (map.isHazardAt(cx, this.y) || below != -1 && map.objects[below][2] == 1)) {
			this.hp = 0;
			setAction((byte) 7);
		}
	}

	/**
	 * Standing ground at x under the feet: a tile row starts at the feet line, while objects, ice
	 * and springs hold only points strictly inside their boxes, so they are probed one pixel
	 * lower. Floor tiles hold the role only when the feet are exactly on their top.
	 */
	private boolean isGroundAt(int x) {
		MapCanvas map = this.game.camera;
		int y = this.y + 1;
		return map.isSolid(x, this.y) || map.findObjectAt(x, y) != -1 || map.findMonsterAt(x, y, 6) != -1 || map.findTriggerAt(x, y) != -1
				|| this.y % MapCanvas.tileHeight == 0 && map.isFloorAt(x, this.y);
	}

	private boolean onGround() {
		return isGroundAt(this.x + 2) || isGroundAt(this.x + this.width - 2);
	}

	private boolean isWall(int x) {
		MapCanvas map = this.game.camera;
		return !map.isClearAt(x, this.y - 2) || !map.isClearAt(x, this.y - this.height / 2) || !map.isClearAt(x, this.y - this.height + 2);
	}

	/**
	 * Moves pixel by pixel; walls stop the role and a resting spring in the way is pushed along.
	 * Returns true when something stopped the move.
	 */
	private boolean moveX(int dx) {
		int step = dx > 0 ? 1 : -1;
		for (int i = 0; i != dx; i += step) {
			// The probe column is the first pixel beyond the leading edge.
			int x = step > 0 ? this.x + this.width : this.x - 1;
			if (x < 0 || x >= MapCanvas.mapSize[0] * MapCanvas.tileWidth) {
				return true;
			}
			int t = this.game.camera.findTriggerAt(x, this.y - 2);
			if (t != -1) {
				// A spring in the way either moves one pixel with the role or stops it.
				if (!pushSpring(t, step)) {
					return true;
				}
			} else if (isWall(x)) {
				return true;
			}
			this.x += step;
		}
		return false;
	}

	private boolean pushSpring(int t, int step) {
		int[] spring = MapCanvas.triggers[t];
		int ahead = step > 0 ? spring[0] + MapCanvas.tileWidth : spring[0] - 1;
		// Only a resting spring (state 7) moves, and only when the column ahead is free at two
		// heights, 2 and 26 px above its base.
		if (spring[4] != 7 || !this.game.camera.isFreeAt(ahead, spring[1] - 2) || !this.game.camera.isFreeAt(ahead, spring[1] - 26)) {
			return false;
		}
		spring[0] += step;
		return true;
	}

	private void moveY(int dy) {
		int step = dy > 0 ? 1 : -1;
		for (int i = 0; i != dy; i += step) {
			if (step > 0 ? onGround() : this.game.camera.isSolid(this.x + 2, this.y - this.height - 1)
					|| this.game.camera.isSolid(this.x + this.width - 2, this.y - this.height - 1)) {
				// A blocked step clears the vertical speed, so a ceiling cuts a jump short and the
				// next frame turns it into a fall.
				this.speedY = 0;
				return;
			}
			this.y += step;
		}
	}

	private int springUnder() {
		int t = this.game.camera.findTriggerAt(this.x + 2, this.y + 1);
		return t != -1 ? t : this.game.camera.findTriggerAt(this.x + this.width - 2, this.y + 1);
	}

	/**
	 * Up (2), or 1/3 with side -1/1: a jump from the ground (higher from a spring), or the witch
	 * girl's second jump in the air, whose height depends on how much of the first is left.
	 */
	private void pressJump(int side) {
		int vx = side * WALK;
		if (side != 0) {
			this.facingLeft = side < 0;
		} else if (this.keys[KEY_LEFT] != this.keys[KEY_RIGHT]) {
			vx = this.keys[KEY_LEFT] ? -WALK : WALK;
		}
		switch (this.kind) {
		case 1:
		case 3:
		case 5:
		case 25:
		case 26: {
			int t = springUnder();
			this.speedX = (short) vx;
			if (t != -1) {
				this.speedY = -SPRING_JUMP;
				// The role takes the higher jump, and the spring under it is put into state 2 with
				// field 5 at 0.
				MapCanvas.triggers[t][4] = 2;
				MapCanvas.triggers[t][5] = 0;
			} else {
				this.speedY = -JUMP;
			}
			setAction((byte) 2);
			break;
		}
		case 2:
		case 12:
		case 13:
			// Only the witch girl can do this, and only from the first rise, a stomp bounce or a
			// plain fall. From 11 or 30 there is no further jump.
			if (this.roleId == 1 || this.roleId == 2) {
				this.speedY = -DOUBLE_JUMP;
				if (side != 0) {
					this.speedX = (short) vx;
				}
				setAction((byte) 11);
			}
			break;
		}
	}

	/**
	 * Key presses on the platform stages.
	 */
	public void handleInput(int code) {
		switch (code) {
		case MainCanvas.KEY_UP:
		case MainCanvas.KEY_2:
			this.keys[KEY_UP] = true;
			pressJump(0);
			break;
		case MainCanvas.KEY_1:
			pressJump(-1);
			break;
		case MainCanvas.KEY_3:
			pressJump(1);
			break;
		case MainCanvas.KEY_LEFT:
		case MainCanvas.KEY_4:
			this.keys[KEY_LEFT] = true;
			if (this.kind == 10) {
				this.facingLeft = true;
			}
			break;
		case MainCanvas.KEY_RIGHT:
		case MainCanvas.KEY_6:
			this.keys[KEY_RIGHT] = true;
			if (this.kind == 10) {
				this.facingLeft = false;
			}
			break;
		case MainCanvas.KEY_DOWN:
		case MainCanvas.KEY_8:
			this.keys[KEY_DOWN] = true;
			break;
		case MainCanvas.KEY_FIRE:
		case MainCanvas.KEY_5:
			useItem();
			break;
		case MainCanvas.KEY_0:
			if (this.skill > 0) {
				// Cycles through 0..skill-1.
				this.game.selectedItem = (byte) ((this.game.selectedItem + 1) % this.skill);
			}
			break;
		case MainCanvas.KEY_STAR:
			if (this.game.players.length == 2 && this.kind != 7) {
				this.game.swapping = true;
				// The other role may have fewer items, so the choice restarts at 0.
				this.game.selectedItem = 0;
			}
			break;
		}
	}

	/**
	 * Key releases on the platform stages. Releasing 5 fires the snow-cloud base being aimed.
	 */
	public void handleInputRelease(int code) {
		releaseDirection(code);
		if ((code == MainCanvas.KEY_FIRE || code == MainCanvas.KEY_5) && this.kind == 10) {
			fireSnowCloud();
		}
	}

	/**
	 * 5 uses the selected item. The robot: 0 air cannon, 1 snow-cloud base, 2 four-seasons badge,
	 * 3 reflect cape. The witch girl: 0 sword, 1 levitation, 2 release barrier, 3 transposition.
	 */
	private void useItem() {
		boolean ground = this.kind == 5 || this.kind == 1 || this.kind == 3 || this.kind == 25 || this.kind == 26;
		boolean air = this.kind == 2 || this.kind == 11 || this.kind == 12 || this.kind == 13 || this.kind == 30;
		if (this.skill == 0 || !ground && !air) {
			return;
		}
		MapCanvas map = this.game.camera;
		// The witch girl's items are numbered 4..7 here.
		switch (this.roleId == 0 ? this.game.selectedItem : this.game.selectedItem + 4) {
		case 0:
			// One shell at a time.
			if (!isShotAlive(99, 99)) {
				addFx(this.x + (this.facingLeft ? -16 : this.width), this.y - 8, 99, 0, this.facingLeft ? -SHOT_SPEED : SHOT_SPEED, 0, 16, 16, 0, 0);
			}
			break;
		case 1:
			// Needs projectile[2] at 1 and bossPhase at 0. fireSnowCloud sets them to 0 and 1, so
			// a second base cannot be aimed while one is in flight.
			if (ground && this.kind != 25 && StageScene.projectile[2] == 1 && this.game.bossPhase == 0) {
				setAction((byte) 10);
				// The sweep starts at index 5, the middle of the 11 angles, moving up.
				this.aimIndex = 5;
				this.aimStep = 1;
				aim();
			}
			break;
		case 2:
			for (int d = 0; d <= 48; d += 24) {
				int x = this.facingLeft ? this.x + this.width / 2 - d : this.x + this.width / 2 + d;
				// The road under the feet, and ice ahead anywhere from the feet up to the head.
				for (int y = this.y + 4; y > this.y - this.height; y -= this.height / 2) {
					int ice = map.findMonsterAt(x, y, 6);
					if (ice != -1) {
						map.setSpriteState((byte) 3, ice, MapCanvas.monsters);
					}
				}
			}
			break;
		case 3:
			if (ground) {
				setAction((byte) 27);
			}
			break;
		case 4:
			// On the ground the sword stops the role; in the air the role keeps its momentum.
			this.speedX = ground ? 0 : this.speedX;
			setAction((byte) 8);
			break;
		case 5: {
			int carpet = map.findObjectAt(this.x + this.width / 2, this.y + 1);
			// Only a carpet (object kind 4) in state 2 under the feet counts. Held arrows are
			// cleared so the role does not walk once input returns.
			if (ground && carpet != -1 && map.objects[carpet][2] == 4 && map.objects[carpet][3] == 2) {
				map.objects[carpet][3] = map.objects[carpet][6];
				map.objects[carpet][4] = 0;
				this.game.inputLocked = true;
				this.keys[KEY_LEFT] = false;
				this.keys[KEY_RIGHT] = false;
			}
			break;
		}
		case 6:
			if (!isShotAlive(102, 102)) {
				addFx(this.x + (this.facingLeft ? -12 : this.width), this.y - 15, 102, 0, this.facingLeft ? -SHOT_SPEED : SHOT_SPEED, 0, 12, 12, 0, 0);
			}
			break;
		case 7:
			for (int d = 12; d <= 36; d += 24) {
				int x = this.facingLeft ? this.x - d : this.x + this.width + d;
				int obstacle = map.findMonsterAt(x, this.y - 12, 9);
				if (obstacle != -1) {
					map.setSpriteState((byte) 3, obstacle, MapCanvas.monsters);
					StageScene.addEffect(MapCanvas.monsters[obstacle][0] + 24, MapCanvas.monsters[obstacle][1], 7, 0);
					// Only the nearer obstacle of the two probes (12 and 36 px ahead) is cleared.
					break;
				}
			}
			break;
		}
	}

	/**
	 * While 5 is held the aim sweeps the 11 angles of positionTable (down to up on the side the
	 * role faces) and the camera shows where the shot will land.
	 */
	private void aim() {
		// The index moves every other frame and reverses at both ends: from 5 it goes up to 10,
		// then back down to 0.
		if (this.tick % 2 == 1) {
			this.aimIndex += this.aimStep;
			if (this.aimIndex <= 0 || this.aimIndex >= this.game.positionTable[0].length - 1) {
				this.aimStep = -this.aimStep;
			}
		}
		int angle = this.game.positionTable[this.facingLeft ? 1 : 0][this.aimIndex];
		this.aimX = this.x + this.width / 2 + AIM_RANGE * this.game.engine.cosValue(angle) / 1000;
		// Screen y grows downward, hence the minus. The lob starts from the top of the head.
		this.aimY = this.y - this.height - AIM_RANGE * this.game.engine.sinValue(angle) / 1000;
		aimReady = this.game.isAimed(this.aimX, this.aimY);
		// focusX is a left edge, so half the width is taken off to centre the aim point.
		this.focusX = this.aimX - this.width / 2;
		this.focusY = this.aimY + 10;
	}

	/**
	 * Arms the lobbed shot that StageScene.drawFx flies from the role's head to the aimed point.
	 */
	private void fireSnowCloud() {
		StageScene.projectile[0] = (short) (this.x + this.width / 2);
		StageScene.projectile[1] = (short) (this.y - this.height);
		StageScene.projectile[2] = 0;
		StageScene.projectile[3] = 0;
		StageScene.projectile[4] = 0;
		this.game.targetX = (short) this.aimX;
		this.game.targetY = (short) this.aimY;
		this.game.bossPhase = 1;
		setAction((byte) 5);
	}

	/**
	 * Two types are checked so the dart and the big dart share one slot.
	 */
	private static boolean isShotAlive(int type, int other) {
		for (int i = 0; i < shots.size(); i++) {
			int[] e = (int[]) shots.elementAt(i);
			if (e[2] == type || e[2] == other) {
				return true;
			}
		}
		return false;
	}

	/* ---------------------------------------------------------------------------------------
	 * Flying roles 3, 4 (stages 4, 5, 6, 8, 9)
	 * --------------------------------------------------------------------------------------- */

	/**
	 * The carpet moves with the scroll (4 px a frame) and the arrows steer it 4 px a frame each
	 * way through StageScene.keyDown {up, down, left, right}. It hovers at its spawn in action 17.
	 */
	private void updateFlying() {
		int dx = 0;
		int dy = 0;
		if (this.kind == 5) {
			boolean[] k = this.game.keyDown;
			// The base WALK is the scroll: left cancels it to 0 px, right doubles it to 8.
			dx = WALK + (k[2] ? -WALK : 0) + (k[3] ? WALK : 0);
			dy = (k[0] ? -WALK : 0) + (k[1] ? WALK : 0);
		} else if (this.kind == 4) {
			dx = this.phase == 2 ? -WALK : this.phase == 3 ? WALK : 0;
			dy = this.phase == 0 ? -WALK : this.phase == 1 ? WALK : 0;
		}
		MapCanvas map = this.game.camera;
		int step = dx > 0 ? 1 : -1;
		for (int i = 0; i != dx; i += step) {
			int x = step > 0 ? this.x + this.width : this.x - 1;
			if (!map.isClearAt(x, this.y - 2) || !map.isClearAt(x, this.y - this.height / 2) || !map.isClearAt(x, this.y - this.height + 2)) {
				break;
			}
			this.x += step;
		}
		step = dy > 0 ? 1 : -1;
		for (int i = 0; i != dy; i += step) {
			int y = step > 0 ? this.y : this.y - this.height - 1;
			// Vertical moves also stop at the top and bottom of the map.
			if (y < 0 || y > MapCanvas.mapSize[1] * MapCanvas.tileHeight || !map.isClearAt(this.x + 2, y) || !map.isClearAt(this.x + this.width - 2, y)) {
				break;
			}
			this.y += step;
		}
	}

	/* ---------------------------------------------------------------------------------------
	 * Top-down role 5 (stage 13)
	 * --------------------------------------------------------------------------------------- */

	/**
	 * Moves one 24-px cell at a time, 4 px a frame, while a direction is held; a block in the way
	 * is pushed along with the role.
	 */
	private void updateGrid() {
		if (this.kind == 1) {
			int dx = DIR_X[this.stepDir] * WALK;
			int dy = DIR_Y[this.stepDir] * WALK;
			this.x += dx;
			this.y += dy;
			if (this.pushIndex != -1) {
				this.game.camera.blocks[this.pushIndex][0] += dx;
				this.game.camera.blocks[this.pushIndex][1] += dy;
			}
			// A cell of GRID 24 takes 6 frames at 4 px, and the pushed block moves in the same
			// steps.
			this.stepLeft -= WALK;
			if (this.stepLeft <= 0) {
				this.pushIndex = -1;
				setAction((byte) 5);
			}
		} else if (this.kind == 5 && this.keys[DIR_KEY[this.dir]]) {
			// While the direction is still held, the next step starts the frame after the last one
			// ends.
			tryStep(this.dir);
		}
	}

	private void tryStep(byte d) {
		MapCanvas map = this.game.camera;
		int cx = this.x + GRID / 2 + DIR_X[d] * GRID;
		int cy = this.y - GRID / 2 + DIR_Y[d] * GRID;
		// The target is the centre of the next cell. Closed cells and holes (kind 14) stop the
		// role.
		if (!map.isOpenAt(cx, cy) || map.findMonsterAt(cx, cy, 14) != -1) {
			return;
		}
		int b = map.findBlockExcluding(-1, cx, cy);
		if (b != -1 && !canPush(b, d)) {
			return;
		}
		this.pushIndex = b;
		this.stepDir = d;
		this.stepLeft = GRID;
		setAction((byte) 1);
	}

	/**
	 * A block moves only onto open cells free of other blocks; a live hole takes it only when the
	 * block lands exactly on it (MapCanvas then sinks the block and fills the hole).
	 */
	private boolean canPush(int b, byte d) {
		MapCanvas map = this.game.camera;
		short[] block = map.blocks[b];
		int nx = block[0] + DIR_X[d] * GRID;
		int ny = block[1] + DIR_Y[d] * GRID;
		for (int i = 0; i < block[3]; i += GRID) {
			for (int j = 0; j < block[4]; j += GRID) {
				int cx = nx + i + GRID / 2;
				int cy = ny - j - GRID / 2;
				// Every cell the block would cover is checked; block[3] and block[4] are its size
				// in pixels.
				if (!map.isOpenAt(cx, cy) || map.findBlockExcluding(b, cx, cy) != -1) {
					return false;
				}
				int hole = map.findMonsterAt(cx, cy, 14);
				// A hole takes the block only when the block's new corner matches the hole's
				// exactly.
				if (hole != -1 && (MapCanvas.monsters[hole][0] != nx || MapCanvas.monsters[hole][1] != ny)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Key presses on stage 13: the arrows turn and walk, 5 digs the dirt in front.
	 */
	public void handleKey(int code) {
		switch (code) {
		case MainCanvas.KEY_UP:
		case MainCanvas.KEY_2:
			this.keys[KEY_UP] = true;
			// The arrows turn the role even when the way is blocked; only left and right change
			// facingLeft.
			this.dir = 0;
			break;
		case MainCanvas.KEY_DOWN:
		case MainCanvas.KEY_8:
			this.keys[KEY_DOWN] = true;
			this.dir = 1;
			break;
		case MainCanvas.KEY_LEFT:
		case MainCanvas.KEY_4:
			this.keys[KEY_LEFT] = true;
			this.dir = 2;
			this.facingLeft = true;
			break;
		case MainCanvas.KEY_RIGHT:
		case MainCanvas.KEY_6:
			this.keys[KEY_RIGHT] = true;
			this.dir = 3;
			this.facingLeft = false;
			break;
		case MainCanvas.KEY_FIRE:
		case MainCanvas.KEY_5:
			// Digging works only while standing, and only on the cell faced.
			if (this.kind == 5) {
				int cx = this.x + GRID / 2 + DIR_X[this.dir] * GRID;
				int cy = this.y - GRID / 2 + DIR_Y[this.dir] * GRID;
				int dirt = this.game.camera.findMonsterAt(cx, cy, 11);
				if (dirt != -1) {
					this.game.camera.setSpriteState((byte) 3, dirt, MapCanvas.monsters);
					StageScene.addEffect(cx, cy + GRID / 2, 3, 0);
				}
			}
			break;
		}
	}

	/**
	 * Key releases on stage 13.
	 */
	public void handleKeyRelease(int code) {
		releaseDirection(code);
	}

	private void releaseDirection(int code) {
		switch (code) {
		case MainCanvas.KEY_UP:
		case MainCanvas.KEY_2:
			this.keys[KEY_UP] = false;
			break;
		case MainCanvas.KEY_DOWN:
		case MainCanvas.KEY_8:
			this.keys[KEY_DOWN] = false;
			break;
		case MainCanvas.KEY_LEFT:
		case MainCanvas.KEY_4:
			this.keys[KEY_LEFT] = false;
			break;
		case MainCanvas.KEY_RIGHT:
		case MainCanvas.KEY_6:
			this.keys[KEY_RIGHT] = false;
			break;
		}
	}

	/* ---------------------------------------------------------------------------------------
	 * Dart thrower role 6 (stage 17, screen coordinates)
	 * --------------------------------------------------------------------------------------- */

	private void updateThrower() {
		switch (this.kind) {
		case 1:
		case 5: {
			int vx = 0;
			if (this.keys[KEY_LEFT] != this.keys[KEY_RIGHT]) {
				this.facingLeft = this.keys[KEY_LEFT];
				vx = this.facingLeft ? -WALK : WALK;
			}
			// Kept inside the screen, from 0 to viewWidth - width.
			this.x = Math.max(0, Math.min(MapCanvas.viewWidth - this.width, this.x + vx));
			byte next = (byte) (vx != 0 ? 1 : 5);
			if (next != this.kind) {
				setAction(next);
			}
			break;
		}
		case 6:
			if (++this.timer >= HURT_FRAMES) {
				setAction((byte) 5);
			}
			break;
		}
	}

	/**
	 * Key presses on stage 17: 4/6 move, 5 throws a dart if none is in the air.
	 */
	public void handleAction(int code) {
		switch (code) {
		case MainCanvas.KEY_LEFT:
		case MainCanvas.KEY_4:
			this.keys[KEY_LEFT] = true;
			break;
		case MainCanvas.KEY_RIGHT:
		case MainCanvas.KEY_6:
			this.keys[KEY_RIGHT] = true;
			break;
		case MainCanvas.KEY_FIRE:
		case MainCanvas.KEY_5:
			// Only one dart, big or small, can be in the air at a time.
			if ((this.kind == 5 || this.kind == 1) && !isShotAlive(41, 34)) {
				addFx(this.x + this.width / 2, this.y - this.height, 41, 0, 0, -SHOT_SPEED, 7, 15, 0, 0);
			}
			break;
		}
	}

	/**
	 * Key releases on stage 17.
	 */
	public void handleActionRelease(int code) {
		releaseDirection(code);
	}

	/* ---------------------------------------------------------------------------------------
	 * Shots and drawing
	 * --------------------------------------------------------------------------------------- */

	public void addFx(int x, int y, int type, int flag, int vx, int vy, int w, int h, int age, int frame) {
		shots.addElement(new int[] { x, y, type, flag, vx, vy, w, h, age, frame });
	}

	/**
	 * Moves, draws and expires the shots: they leave once out of the view or SHOT_LIFE frames old.
	 * The scene's hit tests remove the ones that hit.
	 */
	public static void updateShots() {
		// Iterates backwards so removing an element does not skip the next one.
		for (int i = shots.size() - 1; i >= 0; i--) {
			int[] e = (int[]) shots.elementAt(i);
			e[0] += e[4];
			e[1] += e[5];
			switch (e[2]) {
			case 22:
				Painter.draw(22, e[0] - 6, e[1] + 6, 0, 0, 12, 12, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 45);
				break;
			case 34:
				Painter.draw(41, e[0] - 6, e[1], 0, 0, 12, 29, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 45);
				break;
			case 41:
				Painter.draw(136, e[0] - 3, e[1], 0, 32, 7, 15, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 45);
				break;
			case 99:
				Painter.draw(130, e[0] + 1, e[1] - 1, 0, 32, 16, 16, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 45);
				break;
			case 102:
				Painter.draw(131, e[0] - 6, e[1] + 6, 0, 32, 12, 12, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 45);
				break;
			}
			// At 8 px a frame a shot lives at most 40 frames (320 px), or until it is 32 px past
			// any edge of the view.
			if (++e[8] >= SHOT_LIFE || e[0] < MapCanvas.cameraX - 32 || e[0] > MapCanvas.cameraX + MapCanvas.viewWidth + 32 || e[1] < MapCanvas.cameraY - 32
					|| e[1] > MapCanvas.cameraY + MapCanvas.viewHeight + 32) {
				shots.removeElementAt(i);
			}
		}
	}

	/**
	 * Offset in seq of the frame shown t frames into the sequence, which loops.
	 */
	private static int frameOffset(byte[] seq, int t) {
		// t wraps at the total duration, so a sequence needs a non-zero total or % divides by
		// zero. Example: durations 2 and 3 total 5; t = 6 wraps to 1 and shows the first frame,
		// and t = 3 shows the second, at offset 5.
		t %= sequenceLength(seq);
		for (int i = 0; i < seq.length; i += 5) {
			t -= seq[i + 4];
			if (t < 0) {
				return i;
			}
		}
		return 0;
	}

	private static int sequenceLength(byte[] seq) {
		int total = 0;
		for (int i = 4; i < seq.length; i += 5) {
			total += seq[i];
		}
		return total;
	}

	/**
	 * Called by the scene in every frame it paints, dialogs included, so it only draws.
	 */
	public void updateSwap() {
		draw();
	}

	/**
	 * Draws the current frame of the action's sequence (the standing one for actions without
	 * frames of their own), centred on the hit box, mirrored when facing left, blinking while the
	 * active role cannot be hurt.
	 */
	public void draw() {
		// The blink stops for the last two cooldown frames, so the role is steady once it can be
		// hurt again.
		if (hitCooldown > 2 && hitCooldown % 2 == 1 && this == this.game.players[StageScene.activePlayer]) {
			return;
		}
		byte[] seq = animFrames[this.roleId][this.kind];
		// Actions with an empty row draw the standing sequence.
		if (seq.length == 0) {
			seq = animFrames[this.roleId][5];
		}
		int f = frameOffset(seq, this.tick);
		short[] rect = animRects[this.roleId][seq[f]];
		int dx = this.facingLeft ? -seq[f + 1] : seq[f + 1];
		// The sheets face right here. Transform 1 mirrors them when facing left, and the frame's
		// dx is mirrored with them.
		Painter.draw(130 + this.roleId, this.x + this.width / 2 - rect[2] / 2 + dx, this.y + seq[f + 2], rect, Graphics.BOTTOM | Graphics.LEFT, (byte) (this.facingLeft ? 1 : 0), 40);
		if (this.kind == 10) {
			// The marker is white once the camera has reached the landing point and grey before.
			// Layer 60 draws it above the role's 40.
			Painter.draw((byte) 1, this.aimX - 3, this.aimY - 3, 6, 6, true, Graphics.TOP | Graphics.LEFT, aimReady ? 0xffffff : 0x808080, 60);
		}
	}
}
