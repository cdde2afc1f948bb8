import javax.microedition.lcdui.Graphics;

public final class Actor {

	public static Graphics canvas;

	public static Actor grabTarget;

	private int cooldown2 = 0;

	public static boolean airborne = false;

	public static int cooldown;

	private static int groundY;

	public int accum;

	public int posY;

	public int stepCount;

	public Actor target;

	public Actor target2;

	public int velX;

	public int velY;

	public int jumpSpeed;

	public int accel;

	public int posX;

	public int posY2;

	public boolean dirty;

	public int jumpHeight = 10;

	public int timer;

	public int count = 1;

	public Actor body;

	public static boolean cameraLocked = false;

	public int previousState = -1;

	public int state = -1;

	public int kind;

	public int flags;

	public int delay;

	public int alertLevel;

	public int energy;

	public int mode;

	public int health;

	public boolean facingLeft;

	public int spriteRow;

	public int floorY;

	public int aimX;

	public int aimY;

	public int phase;

	public int phase2;

	public static int difficulty;

	public static int actionTimer;

	public static int bonusCount;


	public Animation animation;

	public int[] bounds;


	public int[] hitBox;

	public static int drawX;

	public static int drawY;

	public static int targetX;

	public static int targetY;

	public static int beamEndX;

	public static int beamEndY;

	public static Actor current;

	public static Actor cameraTarget;
	public static Actor spawned;




	public static final int[] energyTableB = {
		100, 140, 200
	};

	public static final int[] damagePerHit = {
		50, 40, 30
	};

	public static final int[] damageBig = {
		80, 60, 40
	};

	public static final int[] ammoTable = { 20, 30, 30
	};

	public static final int[] chargeTicks = {
		15, 10, 5
	};

	public static final int[] ammoSteps = {
		15, 10, 5
	};

	static final int[] stepTable = {
		40, 30, 20
	};

	static final int[] hitBoxC = {
		77, 166, 167, 33024, 33024
	};

	static final int[] frameSetB = {
		77, 163, 164, 16388, 16388
	};

	public static int blockTimer;

	public static int comboCount2;

	public static int comboTimer;

	public static boolean airborne2 = false;

	private int baseX;

	private int hitCount;

	public static final int[] animTable = {
		0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 10, 16, 17, 21, 22, 23, 10, 24, 25, 26, 27, 28, 29, 26, 26, 22, 6, 31, 32, 20, -1, -1, -1
	};

	public static final int[] dropLimits = {
		150, 200, 250
	};

	public static int aimAngle = 90;

	static final int[] dropOffsets = {
		5, 8, 10
	};

	public static boolean paused;

	public static boolean paused2;

	public static int instanceCount;

	public static int[] timers;

	public final boolean renderAndUpdate() {

		// actors flagged with 16 are only drawn near the player
		if ((this.flags & 16) == 0 || this.isNearPlayer()) {

			if (this.kind == 13) {
				this.paint(Actor.canvas);
			}else {
				if ((Game.levelTypes[Game.levelIndex] == 3) && (this.kind == 25)) {
					if (Actor.airborne) {
						this.animation.variant = 0;
					}else {
						this.animation.variant = 0;
					}
				}
				if ((Game.levelTypes[Game.levelIndex] == 3) && (this.kind == 26)) {
					if (Actor.airborne) {
						this.animation.variant = 0;
					}else {
						this.animation.variant = 0;
					}
				}
				if ((Game.levelTypes[Game.levelIndex] == 3) && (this.kind == 34)) {
					if (Actor.airborne) {
						this.animation.variant = 0;
					}else {
						this.animation.variant = 0;
					}
				}
				if ((Game.levelTypes[Game.levelIndex] == 3) && (this.kind == 24)) {
					if (this == Game.player.body) {
						this.animation.variant = 0;
					}else {
						this.animation.variant = 1;
					}
				}
				if (this.kind == 1) {
					this.animation.variant = this.floorY;
				}
				if (this.kind == 11) {
					if (Actor.airborne) {
						this.animation.variant = this.baseX + 3;
					}else {
						this.animation.variant = this.baseX;
					}
				}
				if (this.kind == 23) {
					if (Actor.airborne) {
						this.animation.variant = 5;
					}else {
						this.animation.variant = 2;
					}
				}
				if (this.kind == 8) {
					if ((this == Game.player.target) && this.state == 14) {
						if (Actor.airborne) {
							this.animation.variant = 1;
						}else {
							this.animation.variant = 1;
						}
					}else {
						this.animation.variant = 1;
					}
				}
				if (this.kind == 21) {
					if (Actor.airborne) {
						this.animation.variant = 3;
					}else {
						this.animation.variant = 0;
					}
				}
				if (this.kind == 33) {
					if (Actor.airborne) {
						this.animation.variant = 3;
					}else {
						this.animation.variant = 0;
					}
				}
				if (this.kind == 7) {
					if (Actor.airborne) {
						this.animation.variant = 3;
					}else {
						this.animation.variant = 2;
					}
				}
				if (this.kind == 19) {
					if (Actor.airborne) {
						this.animation.variant = 0;
					}else {
						this.animation.variant = 0;
					}
				}
				if (this.kind == 4) {
					if (Actor.airborne) {
						this.animation.variant = 0;
					}else {
						this.animation.variant = 0;
					}
				}


				if (this.kind == 39) {
					if (Actor.airborne) {
						this.animation.variant = 0;
					}else {
						this.animation.variant = 0;
					}
				}
				if ((this.flags & 128) == 0) {
					if (this.kind == 39 && this.state == 0)
						Game.fillArea(0, 85, 240, 80);
					if (this.kind == 0 && this.state == 118) {
						this.draw(Actor.canvas);
					}else
						this.drawAt(Game.cameraX, Game.cameraY);
				}
			}

			if (this.kind == 0 && this.state == 108 && Game.gameState != 16) {
				this.drawSegments(Actor.canvas, Game.animations[15], 2, Actor.drawX, Actor.drawY, Actor.targetX, Actor.targetY);
				Game.animations[15].draw(Actor.canvas, 2, Game.frameCount % 4 >> 1, (Actor.targetX >> 8) - Game.cameraX, (Actor.targetY >> 8) - Game.cameraY, 0, 0, 0);
			} else if (this.kind == 0 && (Actor.beamEndX != 0 || Actor.beamEndY != 0)
					&& (this.state == 114 || this.state == 115 || this.state == 116 || this.state == 117 || this.state == 118))
				{
				this.computeBounds();
				// Beam start is the centre of the hitbox. The sum of the two edges is shifted left
				// by 7, which is the same as halving it and then shifting left by 8 into fixed
				// point, so it matches beamEndX/Y.
				this.drawSegments(Actor.canvas, Game.animations[15], 15, (this.hitBox[0] + this.hitBox[2]) << 7, (this.hitBox[1] + this.hitBox[3]) << 7, Actor.beamEndX, Actor.beamEndY);
			} else if (this.kind == 21 && (this.state == 19 || this.state == 20 || this.state == 22)) {
				this.computeBounds();
				Game.player.computeBounds();
				this.drawSegments(Actor.canvas, Game.animations[15], 15, (this.hitBox[0] + this.hitBox[2]) << 7, (this.hitBox[1] + this.hitBox[3]) << 7,
						(Game.player.hitBox[0] + Game.player.hitBox[2]) << 7, (Game.player.hitBox[1] + Game.player.hitBox[3]) << 7);
			} else if (this.kind == 0 && this.target2 != null && (this.state == 122 || this.state == 152)) {
				this.computeBounds();
				this.drawSegments(Actor.canvas, Game.animations[15], 15, (this.hitBox[0] + this.hitBox[2]) << 7, (this.hitBox[1] + this.hitBox[3]) << 7,
						(this.target2.bounds[0] + this.target2.bounds[2]) << 7, (this.target2.bounds[1] + this.target2.bounds[3]) << 7);
			} else if (this.kind == 16 && this.state == 7) {
				// The aim angle is mirrored around 90 so both halves map to a signed angle, and
				// then flipped for a left-facing player. (angle+90+11)/22+11 rounds it into one of
				// the segment frames. For example, angle 0 gives 101/22+11 = 15.
				int angle = (Actor.aimAngle <= 90) ? (-Actor.aimAngle) : (180 - Actor.aimAngle);
				if (Game.player.facingLeft) {
					angle = (-angle);
				}
				this.drawSegments(Actor.canvas, Game.animations[12], ((angle + 90) + (121 / 11)) / (242 / 11) + 11, Actor.drawX, Actor.drawY, this.posX << 8, this.posY2 << 8);
			} else if (this.kind == 21 && (this.state == 5 || this.state == 6 || this.state == 7 || this.state == 9)) {
				{
				this.computeBounds();
				this.drawSegments(Actor.canvas, Game.animations[15], 15, (this.hitBox[0] + this.hitBox[2]) << 7, (this.hitBox[1] + this.hitBox[3]) << 7,
						(this.target2.bounds[0] + this.target2.bounds[2]) << 7, (this.target2.bounds[1] + this.target2.bounds[3]) << 7);
			}
			}
		}

		// In state 108 the player only draws. phase2 takes the aim angle in 20-degree buckets,
		// with an offset of 30 minus 10: aimAngle 90 gives (90-20)/20 = 3. No frame is advanced in
		// this state.
		if (this.kind == 0 && this.state == 108) {
			this.phase2 = (Actor.aimAngle - 30 + 10) / 20;
			return true;
		}

		// While paused2 is set, animation frames advance only on frames that are a multiple of
		// instanceCount. This matches the slowed motion in stepPhysics.
		if (Actor.paused2 && Game.frameCount % Actor.instanceCount != 0)
			return true;
		if (Game.frozen && this.animation != Game.animations[18])
			return true;
		// A positive cooldown2 holds the current frame. On reaching zero it is decremented once
		// more to -1, so the next call goes back to advancing frames.
		if (this.cooldown2 > 0) {
			this.cooldown2--;

			if (this.cooldown2 == 0) {
				this.cooldown2--;
			}
		} else {
			this.advanceFrame();
		}

		return true;
	}

	public final void onEvent(int eventType, int primary, int secondary, final Actor other) {
		// A hit of type 4 taken while the player is in a jump state is turned into type 18, the
		// airborne knock-down, and horizontal velocity is cleared first.
		if (eventType == 4 && isJumpState(Game.player.state)) {
			eventType = 18;
			this.velX = 0;
		}

		switch (eventType) {
		case 6:
			this.setAnim(primary);
			this.posX = secondary;

			if (primary != 111) {
				this.posY2 = other.posY2;
			}
			this.accel = 0;
			this.velY = 0;
			this.velX = 0;
			break;
		case 8:
		case 24:
			this.setAnim(primary);
			this.accel = 0;
			this.velY = 0;
			this.velX = 0;
			this.posX = other.bounds[0];
			this.posY2 = other.bounds[1];
			break;
		case 9:
		case 25:
			if (this.state == primary) {

				// Velocity is set from the jump to the other actor's bounds, scaled to 8.8. accel
				// 1536 then gives gravity for the fall that follows.
				this.velX = (other.bounds[0] - this.posX) << 8;
				this.velY = (other.bounds[1] - this.posY2) << 8;
				this.posX = other.bounds[0];
				this.posY2 = other.bounds[1];
				this.accel = 1536;
				this.applyAlignment(51, 32);
			}
			break;
		case 10:

			if (this.kind == 1) {
				this.spawnAt(primary, secondary);
			}

			break;
		case 41:

			other.placeAt(8, this.posX, this.posY2 - 85);
			other.target.velY = Game.liftSpeed;

			this.posY2 = other.posY2;
			this.setAnim(11);
			Actor.actionTimer = 20;
			break;
		case 39:

			if (primary == 0) {
				other.placeAt(8, this.posX, this.posY2 - 85);
				other.target.velY = Game.liftSpeed;

				this.setAnim(9);
				Actor.actionTimer = 20;
			} else {

				other.releaseChild();
				this.setAnim(10);
			}
			break;
		case 40:
			// Grab only happens when this actor is not already in state 1 and triggerSpecial
			// succeeds. The short-circuit order means triggerSpecial is not called at all when the
			// state is 1.
			if (this.state != 1 && this.triggerSpecial() && this.state != 14) {

				Actor.grabTarget = other;
				this.energy = 3;
				this.setAnim(1);

				this.facingLeft = other.posX < this.posX;
				this.velX = this.facingLeft ? 512 : -512;
			}
			break;
		case 11:
			if (primary == 0) {
				this.setAnim(27);
			}else {
				this.setAnim(25);
			}
			this.posY2 = other.bounds[1];
			this.velY = secondary << 8;
			if (primary != 0) {
				this.facingLeft = (primary < 0);
			}
			this.velX = primary << 8;
			break;
		case 20:
		case 28:
			Actor.grabTarget = null;

			this.setAnim(51);

			if (this.triggerSpecial()) {
				if (other.kind == 33) {
					Actor.timers[1]++;
				}
			}

			Game.player.energy = 3;
			break;
		case 21:

			// The counter drops by the height fallen above groundY in steps of 24, minus 8, and is
			// clamped at zero. Small falls, under 8*24 units, add to it instead.
			Actor.timers[1] = (Actor.timers[1] - ((this.posY2 - Actor.groundY) / 24 - 8));
			if (Actor.timers[1] < 0) {
				Actor.timers[1] = 0;
			}
			break;
		case 4:
			// These player states ignore type-4 hits completely, and no sound is played for them.
			if (Game.player.state == 5 || Game.player.state == 6 || Game.player.state == 58 || Game.player.state == 133)
				return;

			if (Game.player.state == 45 || Game.player.state == 46 || Game.player.state == 47) {
				Actor.timers[1] = (Actor.timers[1] - 2);
			}

			if (this.state != 11 && this.triggerSpecial()) {
				Actor.grabTarget = null;
				Game.player.energy = 3;

				if (Game.player.state == 52 || Game.player.state == 53 || Game.player.state == 54 || Game.player.state == 55 || Game.player.state == 56 || Game.player.state == 80
						|| Game.player.state == 81) {
				this.setAnim(82);
				}else if (Game.player.state == 45 || Game.player.state == 46 || Game.player.state == 47) {
					this.setAnim(48);

					this.facingLeft = other.posX < this.posX;
					this.velX = this.facingLeft ? 3072 : -3072;
					// Knock-back velocity is cancelled when the actor is already against an edge,
					// so it is not pushed into it.
					if (this.isPushingEdge()) {
						this.velX = 0;
					}
				}else {
					this.setAnim(11);

					this.spawnChildAt(14, this.facingLeft, this.posX, this.posY2);
					if (other.kind == 11 || other.kind == 17 || other.kind == 23 || other.kind == 32 || other.kind == 7 || other.kind == 21 || other.kind == 33) {
						this.facingLeft = other.posX < this.posX;
					}

					this.velX = this.facingLeft ? 3072 : -3072;
					if (this.isPushingEdge()) {
						this.velX = 0;
					}
				}
			}
			if (this.triggerSpecial() && other.kind == 33) {
				Actor.timers[1]++;
			}

			Game.playSound(12);
			break;
		case 38:
			if (this.state != 1 && this.triggerSpecial() && this.state != 9) {
				Actor.grabTarget = other;
				this.energy = 3;
				this.setAnim(1);

				this.facingLeft = other.posX < this.posX;
				this.velX = this.facingLeft ? 512 : -512;
			}
			break;
		case 19:

			this.velY = 0;
			this.accel = 0;

			if (primary == 5) {
				this.posX = other.posX;
				this.velX = 0;
				this.setAnim(4);
			}
			this.delay = 99;
			break;
		case 32:
			// mode values above 1 keep their state and gain bits 4 or 8 as pending signals.
			// Otherwise mode is reset to 0 only when the other actor is within 150 units
			// horizontally.
			if (this.mode > 1) {
				this.mode |= 4;
				break;
			}

			int dx = this.posX - other.posX;
			if (dx > -150 && dx < 150) {
				this.mode = 0;
			}

			break;
		case 31:
			if (this.mode > 1) {
				this.mode |= 8;
			}

			break;
		case 30:
			this.setAnim(primary);

			this.velX = ((this.velX > 0) ? 1792 : (-1792));
			break;
		case 29:

			this.facingLeft = !other.facingLeft;
			this.setAnim(12);

			this.velX = this.facingLeft ? 3072 : (-3072);
			break;
		case 26:

			this.facingLeft = other.facingLeft;

			this.velX = this.facingLeft ? 4096 : (-4096);
			this.velY = -4096;
			this.accel = 1536;
			this.applyAlignment(51, 32);
			break;
		case 18:
			this.triggerSpecial();

			this.setAnim(51);
			break;
		case 36:
			this.posX = secondary;
			this.setAnim(119);
			break;
		case 37:
			this.posX = primary;
			this.posY2 = secondary;
			this.setAnim(151);
			break;
		case 34:
			if (other.kind == 33) {
				this.posX += this.facingLeft ? 1 : (-1);
				this.spawnChildAt(18, this.facingLeft, this.posX, this.posY2);
			}
			this.accel = 0;
			this.velY = 0;
			this.velX = 0;
			this.setAnim(8);
			Game.playSound(13);
			break;
		default:
			break;
		}

		// Event handlers change position and animation, so bounds are refreshed here when they are
		// marked dirty.
		if (this.dirty) {
			this.computeBounds();
		}
	}

	/**
	 * The previous child reference is dropped without being released. releaseChild is the path
	 * that releases it.
	 */
	public final void spawnEffect(final int kind, final int animIndex, final int row, final int delay) {
		if (this.target != null) {
			this.target = null;
		}

		this.initEffect(kind, animIndex, row, delay);
		this.target = Actor.spawned;
		Actor.spawned = null;
	}

	/**
	 * The new actor is handed over through the static spawned field. Callers must take it before
	 * the next initEffect call overwrites it. spawnEffect takes it and clears the field.
	 */
	public final void initEffect(final int kind, final int animIndex, final int row, final int delay) {
		Actor.spawned = new Actor();
		// Effects start with stepCount -1 and jumpHeight 0, which differ from the field defaults
		// of a normal actor.
		Actor.spawned.stepCount = -1;
		Actor.spawned.jumpHeight = 0;

		Actor.spawned.kind = kind;
		Actor.spawned.animation = Game.loadAnimation(animIndex);

		Actor.spawned.setAnim(row);
		Actor.spawned.delay = delay;
		Actor.spawned.posX = this.posX;
		Actor.spawned.posY2 = this.posY2;
		Actor.spawned.facingLeft = this.facingLeft;

		Actor.spawned.computeBounds();
	}

	public final void releaseChild() {
		if (this.target != null) {
			this.target.release();
			this.target = null;
		}
	}

	public final void stepPhysics() {
		// 8.8 fixed-point motion; while paused2 is set it is slowed by instanceCount
		if (paused2) {
			this.accum += (this.posX - (this.accum >> 8)) << 8;
			this.posY += (this.posY2 - (this.posY >> 8)) << 8;

			// In slowed mode each of velocity and acceleration is divided by instanceCount, so
			// motion runs at 1/instanceCount speed. With instanceCount 4 and velX 1024, accum
			// gains 256, one whole unit per step. instanceCount must not be zero here.
			this.accum += this.velX / instanceCount;
			this.posY += this.velY / instanceCount;

			this.velX += this.jumpSpeed / instanceCount;
			this.velY += this.accel / instanceCount;

			// jumpSpeed and accel are one-shot impulses. They are added once to the velocities and
			// then cleared, so a caller has to set them again on every step it wants them applied.
			this.jumpSpeed = 0;
			this.accel = 0;

			// Whole-unit positions are taken back from the fixed-point values only after velocity
			// is applied. The per-kind update below therefore sees this step's positions.
			this.posX = this.accum >> 8;
			this.posY2 = this.posY >> 8;
		} else {

			this.accum += (this.posX - (this.accum >> 8)) << 8;
			this.posY += (this.posY2 - (this.posY >> 8)) << 8;

			this.accum += this.velX;
			this.posY += this.velY;

			this.velX += this.jumpSpeed;
			this.velY += this.accel;

			this.jumpSpeed = 0;
			this.accel = 0;

			this.posX = this.accum >> 8;
			this.posY2 = this.posY >> 8;
		}

		switch (this.kind) {
		case 0:
			this.update();
			break;
		case 1:
			this.updateMovement3();
			break;
		case 2:
			this.saveProgress();
			break;
		case 3:
			this.updateBehavior3();
			break;
		case 4:
			this.updateState();
			break;
		case 5:
			this.updateInteractionState();
			break;
		case 6:
			this.updateChase();
			break;
		case 7:
			this.updateFall();
			break;
		case 8:
			this.updateTouch();
			break;
		case 9:
			this.stepBehavior();
			break;
		case 31:
			this.updateGuard();
			break;
		case 30:
			this.updateSoldier();
			break;
		case 11:
		case 17:
		case 23:
		case 32:
			this.updateByType();
			break;
		case 28:
			this.stepAttackState();
			break;
		case 16:
			this.updateAi();
			break;
		case 21:
			if (this.floorY == 0) {
				this.runAttackStates();
			}else {
				this.runAirStates();
			}
			break;
		case 26:
			this.updateChaser();
			break;
		case 37:
			this.handleInteraction();
			break;
		case 14:
			this.checkGround();
			break;
		case 12:
			this.updateState3();
			break;
		case 13:
			this.updateSwing();
			break;
		case 25:
			this.updateBehavior();
			break;
		case 34:
			this.updateFollower();
			break;
		case 27:
			this.checkCollision();
			break;
		case 29:
			this.checkOffscreen();
			break;
		case 36:
			this.chaseOrPatrol();
			break;
		case 33:
			this.updateBehavior2();
			break;
		case 19:
			this.stepChaseState();
			break;
		case 22:
			this.updateMovement2();
			break;
		case 10:
			this.checkInteractions();
			break;
		case 39:
			this.updateRespawn();
			break;
		}
		if (this.dirty) {
			this.computeBounds();
		}
		// Bit 1 of flags mirrors facingLeft after every step. Any write to facingLeft in the
		// updates above is picked up here, and a write made after this point only reaches the
		// flags on the next step.
		if (this.facingLeft)
			this.flags |= 1;
		else
			this.flags &= 0xfffffffe;
	}

	/**
	 * No player state counts as a weapon attack while blockTimer is running.
	 */
	private static boolean isAttackWeapon() {
		if (Actor.blockTimer != 0) {
			return false;
		}
		switch (Game.player.state) {
		case 77:
		case 78:
		case 79:
		case 91:
		case 101:
		case 162:
		case 163:
		case 164:
		case 165:
		case 166:
		case 167:
		case 47:
			return true;
		default:
			return false;
		}
	}

	/**
	 * These are the player states treated as airborne when hits are handled in onEvent.
	 */
	public static final boolean isJumpState(final int state) {
		switch (state) {
		case 17:
		case 18:
		case 20:
		case 21:
		case 23:
		case 25:
		case 26:
		case 27:
		case 30:
		case 43:
		case 44:
		case 124:
		case 123:
		case 51:
			return true;
		default:
			return false;
		}
	}

	private static boolean isGroundState(final int state) {
		switch (state) {
		case 0:
		case 1:
		case 3:
		case 9:
		case 13:
		case 14:
		case 15:
		case 16:
		case 31:
		case 89:
			return true;
		default:
			return false;
		}
	}
}
