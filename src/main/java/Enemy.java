import javax.microedition.lcdui.Graphics;

/**
 * 敌人：关卡的怪物、两个头目和过场角色。
 * Built by StageScene.loadEnemies from a 10-short row. Position as everywhere in the scene:
 * x = left x, y = feet y, width/height = body size (the heart of stage 17 hangs from its
 * top-centre instead). kind is the action: 4 active, 5 idle, 6 hurt, 7 defeated, 8 attack,
 * 17 dormant, 18 vanishing; the scene and the scripts set it through setAction.
 */
public class Enemy extends Actor {
	/**
	 * Source rectangles per roleId, loaded from /data/e<roleId>.rct. Every table has the same five
	 * frames: 0 and 1 the move cycle, 2 hurt, 3 attack, 4 the defeated or scripted pose.
	 */
	static short[][][] animRects = new short[20][][];

	/** Patrols turn at this distance from their origin, and the chaser tracks the player's y this fast. */
	static final byte RANGE = 72;
	static final byte TRACK = 2;
	/** Speed of the shots 22 and 35, and of the shot 25. */
	static final byte SHOT = 6;
	static final byte SHOT_25 = 8;

	StageScene game;
	public int hp;
	public byte roleId;
	public int originX;
	public int originY;
	public boolean facingLeft;
	/** Row column 8: pixels per tick. */
	byte speed;
	/** The action a hurt (6) returns to. */
	byte resumeAction;
	/** hp seen by the last update; a drop makes the stage-3 boss vanish for a moment. */
	int lastHp;
	/** cameraX at the last update: divers and the shot 25 move along the scrolling view. */
	int lastCameraX;

	public Enemy(StageScene game) {
		this.game = game;
	}

	/**
	 * Row: x, y, roleId, action, facing left (1), origin x, origin y, (unused), speed, hp.
	 */
	public void init(short[] row) {
		this.x = row[0];
		this.y = row[1];
		this.roleId = (byte) row[2];
		this.facingLeft = row[4] == 1;
		this.originX = row[5];
		this.originY = row[6];
		this.speed = (byte) row[8];
		this.hp = row[9];
		this.lastHp = this.hp;
		if (animRects[this.roleId] == null) {
			animRects[this.roleId] = this.game.loadRectTable("/data/e" + this.roleId + ".rct");
		}
		// Body size comes from frame 0, the first move frame.
		this.width = animRects[this.roleId][0][2];
		this.height = animRects[this.roleId][0][3];
		setAction((byte) row[3]);
	}

	/**
	 * Starts an action and restarts its timer. hp and facing stay.
	 */
	public void setAction(byte action) {
		// Only the first hurt records where to return. A second hit during 6 would otherwise store
		// 6, and the enemy would never leave the hurt action.
		if (action == 6 && this.kind != 6) {
			this.resumeAction = this.kind;
		}
		// The defeat puff plays once per defeat. Roles 14 and 16 keep a drawn pose instead.
		if (action == 7 && this.kind != 7 && this.roleId != 14 && this.roleId != 16) {
			StageScene.addEffect(this.x, this.y + 4, 8, 0);
		}
		this.kind = action;
		this.timer = 0;
		switch (this.roleId) {
			case 4:
				// It waits below the bottom of the screen and leaps from there.
				if (action == 4 || action == 5) {
					// With speedY = -2 * speed and y += speedY++ each tick, speed 5 starts at -10
					// and rises 10 + 9 + ... + 1 = 55 pixels above its hiding line before falling
					// back. Entering 5 resets this too, so every lurk starts from the same place.
					this.y = this.originY + this.height;
					this.speedY = (short) (-2 * this.speed);
				}
				break;
			case 7:
				if (action == 8) {
					this.y = this.originY;
				}
				break;
		}
	}

	public void update() {
		++this.timer;
		if (this.kind == 6) {
			if (this.hp <= 0) {
				setAction((byte) 7);
			} else if (this.timer >= 4) {
				// Returns after 4 ticks. With hp at 0 the enemy goes to the defeat instead.
				setAction(this.resumeAction);
			}
		} else if (this.kind != 7) {
			switch (this.roleId) {
				case 0:
				case 11:
					patrol(true);
					break;
				case 1:
				case 2:
				case 5:
					patrol(false);
					break;
				case 4:
					leap();
					break;
				case 7:
					chase();
					break;
				case 8:
				case 10:
					dive();
					break;
				case 9:
					shoot();
					break;
				case 12:
					breathe();
					break;
				case 6:
				case 13:
					boss();
					break;
				case 3:
					guard();
					break;
				case 14:
					// The heart sways between originX and the mirrored bound, so the dart must be aimed.
					if (this.kind == 5) {
						this.x += this.facingLeft ? -this.speed : this.speed;
						// Example: originX 40 on a 176-wide view keeps the heart between 40 and
						// 136. facingLeft becomes true at the right bound and false at the left.
						if (this.x <= this.originX || this.x >= MapCanvas.viewWidth - this.originX) {
							this.facingLeft = this.x > this.originX;
						}
					}
					break;
			}
		}
		// Stored after the role code has run, so the next tick sees exactly one frame of scroll.
		this.lastCameraX = MapCanvas.cameraX;
	}

	/**
	 * Back and forth within RANGE of originX, turning at walls; walkers also turn at ledges.
	 */
	private void patrol(boolean walks) {
		if (this.kind != 4) {
			return;
		}
		int step = this.facingLeft ? -this.speed : this.speed;
		int front = this.facingLeft ? this.x + step : this.x + this.width + step;
		// Any of these turns the enemy and uses up the tick without moving. With originX 100 the
		// patrol stays within 28..172.
		if (Math.abs(this.x + step - this.originX) > RANGE || this.game.camera.isSolid(front, this.y - this.height / 2)
			|| walks && !this.game.camera.isSolid(front, this.y + 1) && !this.game.camera.isFloorAt(front, this.y + 1)) {
			this.facingLeft = !this.facingLeft;
		} else {
			this.x += step;
		}
	}

	/**
	 * 5 lurks below the screen for 20 ticks, 4 leaps up and falls back.
	 */
	private void leap() {
		if (this.kind == 5) {
			if (this.timer >= 20) {
				setAction((byte) 4);
			}
		} else if (this.kind == 4) {
			this.y += this.speedY++;
			if (this.speedY > 0 && this.y >= this.originY + this.height) {
				setAction((byte) 5);
			}
		}
	}

	/**
	 * 8 races to the right faster than the scroll and re-enters from the left edge; 18 leaves.
	 */
	private void chase() {
		this.x += this.speed;
		if (this.kind == 8) {
			int ty = this.game.players[StageScene.activePlayer].y + 8;
			this.y += Math.max(-TRACK, Math.min(TRACK, ty - this.y));
			// Past the right edge of the view it reappears just off the left edge.
			if (this.x > MapCanvas.cameraX + MapCanvas.viewWidth) {
				this.x = MapCanvas.cameraX - this.width;
			}
		}
	}

	/**
	 * 4 waits; once on screen and close, 8 winds up for 5 ticks and then dives at the player
	 * along the view, until it leaves the view.
	 */
	private void dive() {
		Player2 p = this.game.players[StageScene.activePlayer];
		if (this.kind == 4) {
			this.facingLeft = p.x < this.x;
			if (onScreen() && Math.abs(p.x - this.x) < 120) {
				setAction((byte) 8);
			}
		} else if (this.kind == 8) {
			if (this.timer < 5) {
				// Ticks 1 to 4 shift by -2, +2, -2, +2, so the shake ends where it began.
				this.x += this.timer % 2 == 0 ? 2 : -2;
				return;
			}
			if (this.timer == 5) {
				// The direction is taken once. The dive then flies straight even if the player
				// moves.
				aim(this.x + this.width / 2, this.y - this.height / 2, this.speed);
			}
			// Adding the scroll since the last tick keeps the dive's path fixed relative to the
			// view rather than the map.
			this.x += this.speedX + MapCanvas.cameraX - this.lastCameraX;
			this.y += this.speedY;
			if (!onScreen()) {
				setAction((byte) 7);
			}
		}
	}

	/**
	 * 5 waits; on screen, every 28 ticks it attacks (8) with one shot 25 at the player.
	 */
	private void shoot() {
		this.facingLeft = this.game.players[StageScene.activePlayer].x < this.x;
		if (this.kind == 5) {
			// The timer keeps running off screen, so an enemy that waited there fires as soon as
			// it is seen.
			if (this.timer >= 28 && onScreen()) {
				setAction((byte) 8);
			}
		} else if (this.kind == 8) {
			if (this.timer == 4) {
				// x is the left edge of the 12-pixel shot centred on the enemy. The aim is taken
				// from the shot's centre.
				int x = this.x + this.width / 2 - 6;
				aim(x + 6, this.y, SHOT_25);
				this.game.addFx(x, this.y + 6, 25, this.facingLeft, 0, this.speedX + MapCanvas.cameraX - this.lastCameraX, this.speedY, 0, 0);
			}
			if (this.timer >= 8) {
				setAction((byte) 5);
			}
		}
	}

	/**
	 * 5 watches the player; in reach it breathes (8) a fireball 22 along its mouth line.
	 */
	private void breathe() {
		Player2 p = this.game.players[StageScene.activePlayer];
		this.facingLeft = p.x < this.x;
		int mouth = this.facingLeft ? this.x - 6 : this.x + this.width + 6;
		if (this.kind == 5) {
			if (this.timer >= 30 && Math.abs(p.x - this.x) < 144 && Math.abs(p.y - this.y) < 48
				&& mouth > MapCanvas.cameraX && mouth < MapCanvas.cameraX + MapCanvas.viewWidth) {
				setAction((byte) 8);
			}
		} else if (this.kind == 8) {
			if (this.timer == 3) {
				StageScene.addEffect(mouth, this.y - 6, 10, this.facingLeft ? 1 : 0);
				this.game.addFx(mouth, this.y - 10, 22, this.facingLeft, 0, this.facingLeft ? -SHOT : SHOT, 0, 0, 0);
			}
			if (this.timer >= 10) {
				setAction((byte) 5);
			}
		}
	}

	/**
	 * The bosses: 6 stands (5) and sends a wave -2 along the ground; 13 dashes to and fro (4) and
	 * casts (8) a wave or a ball 35 by turns. Their defeat ends the stage.
	 */
	private void boss() {
		Player2 p = this.game.players[StageScene.activePlayer];
		// Reached once: after setAction(7), update no longer calls boss, so changeStage is not
		// repeated.
		if (this.hp <= 0) {
			setAction((byte) 7);
			this.game.changeStage(this.game.stageId, (byte) 0);
			return;
		}
		// A drop in hp since the last tick sends the stage-3 boss into its vanishing blink.
		if (this.roleId == 6 && this.hp < this.lastHp) {
			setAction((byte) 18);
		}
		this.lastHp = this.hp;
		switch (this.kind) {
			case 18:
				// After a hit the stage-3 boss strikes back at once.
				if (this.roleId == 6 && this.timer >= 8) {
					setAction((byte) 8);
				}
				break;
			case 4:
				if (this.timer >= 24) {
					setAction((byte) 8);
				} else {
					this.x += this.facingLeft ? -this.speed : this.speed;
					if (Math.abs(this.x - this.originX) >= RANGE) {
						this.facingLeft = this.x > this.originX;
					}
				}
				break;
			case 5:
				this.facingLeft = p.x < this.x;
				if (this.timer >= 20) {
					setAction((byte) 8);
				}
				break;
			case 8:
				this.facingLeft = p.x < this.x;
				if (this.timer == 4) {
					// tick counts the casts. The first (tick 1) is a wave, the second a ball, and
					// so on by turns.
					if (this.roleId == 13 && ++this.tick % 2 == 0) {
						aim(this.x + this.width / 2, this.y - this.height / 2, SHOT);
						this.game.addFx(this.x + this.width / 2, this.y - this.height / 2, 35, this.facingLeft, 0, this.speedX, this.speedY, 0, 0);
					} else {
						this.game.addFx(this.facingLeft ? this.x - 15 : this.x + this.width + 15, this.y - 15, -2, this.facingLeft, 0, 0, 0, 0, 0);
					}
				}
				if (this.timer >= 12) {
					// The stage-3 boss goes back to standing, the other boss to dashing.
					setAction(this.roleId == 6 ? (byte) 5 : (byte) 4);
				}
				break;
		}
	}

	/**
	 * The demon king of stage 17 keeps under the heart (4) and now and then stops to throw (8) a
	 * ball 35 at the player.
	 */
	private void guard() {
		if (this.kind == 4) {
			// Follows enemies[1], the heart, whose x is its centre. The step is clamped to speed
			// so it never overshoots.
			int d = this.game.enemies[1].x - (this.x + this.width / 2);
			this.x += Math.max(-this.speed, Math.min(this.speed, d));
			if (this.timer >= 40) {
				setAction((byte) 8);
			}
		} else if (this.kind == 8) {
			if (this.timer == 4) {
				aim(this.x + this.width / 2, this.y, SHOT);
				this.game.addFx(this.x + this.width / 2, this.y, 35, this.facingLeft, 0, this.speedX, this.speedY, 0, 0);
			}
			if (this.timer >= 16) {
				setAction((byte) 4);
			}
		}
	}

	/**
	 * speedX/speedY = a step of v pixels from (x, y) toward the player's centre.
	 */
	private void aim(int x, int y, int v) {
		Player2 p = this.game.players[StageScene.activePlayer];
		// Player y is the feet, so the centre is half a height above it.
		int dx = p.x + p.width / 2 - x;
		int dy = p.y - p.height / 2 - y;
		// Floored at 1 so a player at the aim point does not divide by zero.
		int d = (int) Math.max(1, StageScene.sqrt(dx * dx + dy * dy));
		this.speedX = (short) (dx * v * 100 / d);
		this.speedY = (short) (dy * v * 100 / d);
	}

	private boolean onScreen() {
		// True for any overlap with the view: y is the feet and y - height is the top.
		return this.x + this.width > MapCanvas.cameraX && this.x < MapCanvas.cameraX + MapCanvas.viewWidth
			&& this.y > MapCanvas.cameraY && this.y - this.height < MapCanvas.cameraY + MapCanvas.viewHeight;
	}

	/**
	 * Queues the current frame. Defeated enemies vanish, except the poses of the heart and the
	 * mother; 18 blinks. The sheets face left.
	 */
	public void draw() {
		// Roles 14 and 16 still draw their defeated pose. Action 18 skips odd ticks to blink.
		if (this.kind == 7 && this.roleId != 14 && this.roleId != 16 || this.kind == 18 && this.timer % 2 == 1) {
			return;
		}
		// Moving actions alternate frames 0 and 1 every two ticks.
		int f = this.timer / 2 % 2;
		switch (this.kind) {
			case 6:
				f = 2;
				break;
			case 8:
				f = 3;
				break;
			case 7:
				f = 4;
				break;
		}
		if (this.roleId == 14) {
			Painter.draw(140 + this.roleId, this.x, this.y, animRects[this.roleId][f], Graphics.TOP | Graphics.HCENTER, (byte) 0, 50);
		} else {
			// The sheets face left, so transform 1 mirrors them when facing right. The feet are
			// drawn 4 pixels low.
			Painter.draw(140 + this.roleId, this.x, this.y + 4, animRects[this.roleId][f], Graphics.BOTTOM | Graphics.LEFT, this.facingLeft ? (byte) 0 : (byte) 1, 50);
		}
	}
}
