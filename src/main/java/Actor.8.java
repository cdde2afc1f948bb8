public final class Actor {
	public int posX, posY;
	public int kind2;
	public int posY2;
	public int flags;
	public int kind;
	public boolean facingLeft;
	public Animation animation;
	public int[] bounds;
	public int[] hitBox;
	public Actor target;
	public int energy;
	public int timer;
	public int angle;
	public int angleStep;
	public int acting;
	public int ammo;
	public int[] history;
	public int health;
	public int state = -1;
	public Actor target2;
	public int phase;
	public int rounds;
	private int hitCount;
	public int anchorY = 0;
	public int velX;
	public int velY;
	public int jumpSpeed;
	public int accel;
	public static Actor spawned;
	public static Actor current;
	public int targetIndex = -1;
	private static int bonusBits;
	private static int bonusCount2;
	public int delay;
	public int phase2;
	public static boolean blockAllowed;
	public static int alertLevel2;
	private static boolean canTrigger = true;
	private int angleVel = 0;
	private int angle2 = 0;
	private static int pendingAction = 0;
	public static boolean sharedFlag = false;

	/**
	 * Alert builds up only while the player's state is 137, 114 or 152; any other state drops the
	 * shared level back to 0. Each spotted frame adds 8, or 5 in state 152 with no target2, so
	 * five spotted frames at 8 reach the 40 threshold.
	 */
	private boolean accumulateSightAlert(int code) {
		if (Game.debugMode.state == 137 || Game.debugMode.state == 114 || Game.debugMode.state == 152) {

			if (Game.isSpotted(code)) {// 精靈發現
				// The slower rate of 5 needs eight spotted frames to reach 40.
				alertLevel2 += ((Game.debugMode.state == 152) && Game.debugMode.target2 == null ? 5 : 8);
			} else {// 精靈沒有發現
				alertLevel2--;
			}
			// The level never goes below 0, so a long unseen stretch does not bank extra delay
			// before the next alert.
			if (alertLevel2 < 0)
				alertLevel2 = 0;
			if (alertLevel2 >= 40)
				return true;
			return false;
		} else {
			alertLevel2 = 0;// 角色如果在待機狀態ilde
			return false;
		}
	}

	/**
	 * This is the same rule as the sight alert without the player-state gate: +8 when spotted, -1
	 * otherwise, floor 0, and true at 40 or more.
	 */
	private boolean accumulateAlert(int code) {

		if (Game.isSpotted(code)) {// 精靈發現
			alertLevel2 += 8;
		} else {// 精靈沒有發現
			alertLevel2--;
		}
		if (alertLevel2 < 0)
			alertLevel2 = 0;
		if (alertLevel2 >= 40)
			return true;
		return false;

	}

	/**
	 * Noise alert counts only in player state 133. Each heard frame adds 3 and each quiet frame
	 * takes 2, so fourteen straight heard frames give 42 and trigger it.
	 */
	private boolean accumulateNoiseAlert(int code) {
		if (Game.debugMode.state != 133) {
			alertLevel2 = 0;
			return false;
		}

		if (Game.isHeard(code)) {
			alertLevel2 += 3;
		} else {
			alertLevel2 -= 2;
		}
		if (alertLevel2 < 0)
			alertLevel2 = 0;
		if (alertLevel2 >= 40)
			return true;
		return false;

	}

	/**
	 * canTrigger is static, so it is shared by every actor. Contact adds 15 once, and the bonus
	 * re-arms only after the boxes stop overlapping. Three separate contacts give 45.
	 */
	private boolean checkContactAndAlert() {
		if ((boxesOverlap(bounds, Game.debugMode.hitBox)) && canTrigger) {
			Game.playSound(12 + 1);// littleMan_Attack
			alertLevel2 += 15;
			canTrigger = false;
		} else {
			// The level also drops by one on the frame that uses up the trigger's cooldown while
			// contact continues.
			alertLevel2--;// 人不在的時候的過程
			if (!boxesOverlap(bounds, Game.debugMode.hitBox)) {
				canTrigger = true;
			}
		}
		if (alertLevel2 < 0)
			alertLevel2 = 0;
		if (alertLevel2 >= 40)
			return true;
		return false;
	}

	private void spawnChildAt(int kind, boolean facing, int x, int y) {
		if (target == null) {
			spawnEffect(7 + 1, 6 + 1, kind, delay - 1);
		}
		target.facingLeft = facing;
		target.posX = x;
		target.posY2 = y;
	}

	private void spawnAlternateChild(int kind, boolean facing, int x, int y) {
		if (target == null) {
			spawnEffect(11 + 1, 10 + 1, kind, delay - 1);// 掩護 11
		}
		target.facingLeft = facing;
		target.posX = x;
		target.posY2 = y;
	}

	private void runAttackStates() {
		boolean near;
		if (boxesOverlap(Game.debugMode.bounds, bounds)) {
			Game.playerOverlapping = true;
			Game.overlapBounds = bounds;
		} else {
			Game.playerOverlapping = false;
		}
		// target2 is resolved lazily from the ammo id. With no id (-1) the actor does nothing this
		// frame.
		if (target2 == null) {
			if (ammo == -1)
				return;
			setAttached(Game.findActor(ammo));
			// angle holds the x position of the attached actor and is used as the return point in
			// the states below.
			angle = target2.posX;
		}
		computeBounds();
		Actor.current = this;

		switch (state) {
		case 0 + 1:
			if (!isFacingTarget(Game.debugMode)) {
				facingLeft = !(facingLeft);
			}
			fightOrFlee();
			if (timer-- <= 0 && energy != 450) {
				facingLeft = (angle < posX);
				setAnim(3 + 1);
			}
			break;
		case 1 + 1:
			phase = energy;
			if (isAnimDone()) {
				if (energy < 44 + 1) {
					if (!isFacingTarget(Game.debugMode)) {
						facingLeft = !(facingLeft);
					}
					Game.debugMode.facingLeft = !(facingLeft);
					setAnim(17 + 1);
				} else {
					facingLeft = (angle < posX);
					setAnim(3 + 1);
				}
			}
			break;
		case 2 + 1:
			if (isAnimDone()) {
				timer = 25;
				setAnim(0 + 1);
			}
			break;
		case 3 + 1:
			// Velocities are in 1/256 pixel, so 8*256 moves 8 px a frame after the >> 8.
			velX = facingLeft ? -8 * 256 : 8 * 256;
			// near is true when the next step would land farther from angle than now, meaning it
			// would overshoot. The actor then snaps exactly onto angle.
			near = (Math.abs(posX + (velX >> 8) - angle) > Math.abs(posX - angle));
			if (near) {
				posX = angle;

				posX += (facingLeft ? 0 : 0);
				// This lifts the actor by 120 px, five tiles of 24.
				posY2 -= 24 * 5;
				setAnim(4 + 1);
			}
			break;
		case 4 + 1:
			accel = jumpSpeed = velY = velX = 0;
			if (isAnimDone()) {
				posX += facingLeft ? -3 * 30 : 3 * 30;
				posY2 += (5 * 0);
				timer = 15;
				rounds = Game.randomRange(1, 2 + 1);
				// Below 225 energy, the alternate attack (7) is chosen, and it also spawns a child
				// effect.
				setAnim((energy < (15 * 15) ? 6 + 1 : 5 + 1));
				if (state == 6 + 1) {
					spawnChildAt((1 + 1), facingLeft, posX, posY2);
				}
			}
			break;
		case 5 + 1:
		case 6 + 1:
			accel = jumpSpeed = velY = velX = 0;
			if (facingLeft) {
				if (Game.tileAt(bounds[0] / 24, posY2 / 24) < 1 + 11) {
					posX -= 12;
				}
			} else {
				if (Game.tileAt(bounds[2] / 24, posY2 / 24) < 1 + 11) {
					posX += 12;
				}
			}
			if (timer-- <= 0) {
				target = null;
				if (--rounds == 0) {
					facingLeft = !(facingLeft);
					setAnim(7 + 1);
				} else {
					posX += (facingLeft ? 3 * 30 : -3 * 30);
					posY2 += (5 * 0);
					timer = 15;
					setAnim(8 + 1);
				}
			}
			break;
		case 7 + 1:
			accel = 6 * 256;
			if (phase2 == 1) {
				if (health == 0) {
					velX = facingLeft ? -13 * 256 : 13 * 256;
					velY = -17 * 256;
				}
			}
			// The actor homes on target2 only when targetIndex is 7; otherwise it homes on the
			// player.
			int targetX = (targetIndex == 7 ? target2.posX : Game.debugMode.posX);
			near = (Math.abs(posX + (velX >> 8) - targetX) > Math.abs(posX - targetX));
			if (near) {
				velX = 0;
			}
			if (isAnimDone()) {
				setAnim(energy < (15 * 15) ? 10 + 1 : 9 + 1);
				if (state == 10 + 1) {
					spawnChildAt(3, facingLeft, posX, posY2);
				}
			}
			break;
		case 8 + 1:
			accel = jumpSpeed = velY = velX = 0;
			if (isAnimDone()) {
				facingLeft = !(facingLeft);
				posX += facingLeft ? -3 * 30 : 3 * 30;
				posY2 += 5 * 0;
				setAnim(energy < (15 * 15) ? 6 + 1 : 5 + 1);
				if (state == 6 + 1) {
					spawnChildAt((1 + 1), facingLeft, posX, posY2);
				}
			}
			break;
		// Case 11 keeps its child positioned and then falls through into case 10 on purpose.
		case 10 + 1:
			spawnChildAt(3, facingLeft, posX, posY2);
		case 9 + 1:
			accel = 6 * 256;
			targetX = (state == 10 + 1 ? target2.posX : Game.debugMode.posX);
			near = (Math.abs(posX + (velX >> 8) - targetX) > Math.abs(posX - targetX));
			if (near) {
				velX = 0;
			}
			if (boxesOverlap(Game.debugMode.bounds, bounds)) {
				Game.debugMode.onEvent(4, 0, 0, this);
			}
			if (spawned != null) {
				spawned.posX = posX;
				spawned.posY2 = posY2;
			}
			// landed once one of the three tiles below is solid
			if (Game.tileAt(posX / 24, posY2 / 24) >= 18 || Game.tileAt(posX / 24, posY2 / 24 + 1) >= 18
					|| Game.tileAt(posX / 24, posY2 / 24 + 2) >= 18) {
				// If the solid tile is one or two rows below, the actor drops by that many tiles
				// before snapping, so it lands on the first solid row.
				if (Game.tileAt(posX / 24, posY2 / 24) < 18) {
					if (Game.tileAt(posX / 24, posY2 / 24 + 1) >= 18) {
						posY2 += 24;
					} else if (Game.tileAt(posX / 24, posY2 / 24 + 2) >= 18) {
						posY2 += 2 * 24;
					}
				}
				// This snaps to the top of the tile plus 1, e.g. posY2 50 becomes 48 + 1 = 49.
				posY2 = posY2 / 24 * 24 + 1;
				accel = jumpSpeed = velY = velX = 0;
				// The landing of case 11 emits two identical effects, one facing each way.
				if (state == 10 + 1) {
					target = null;
					initEffect(7 + 1, 6 + 1, 3 + 1, 3 * 64 + 9);
					spawned.facingLeft = false;
					spawned.kind2 = posX << 8;
					spawned.posY = posY2 << 8;
					spawned.posX = posX;
					spawned.posY2 = posY2;
					spawned.velY = spawned.velX = spawned.jumpSpeed = spawned.accel = 0;
					spawned.computeBounds();
					Game.addActor(spawned);
					initEffect(7 + 1, 6 + 1, 3 + 1, 3 * 64 + 9);
					spawned.facingLeft = true;
					spawned.kind2 = posX << 8;
					spawned.posY = posY2 << 8;
					spawned.posX = posX;
					spawned.posY2 = posY2;
					spawned.velY = spawned.velX = spawned.jumpSpeed = spawned.accel = 0;
					spawned.computeBounds();
					Game.addActor(spawned);
				}
				setAnim(13 + 1);
			}
			break;
		case 13 + 1:
			fightOrFlee();
			if (isAnimDone()) {
				facingLeft = (angle < posX);
				setAnim(3 + 1);
			}
			break;
		case 15 + 1:
			energy = 0;
			if (isAnimDone()) {
				setAnim(16 + 1);
				endLock();
				pendingAction = 2;
			}
			break;
		case 16 + 1:
			// Bit 0x20 makes this spawn happen once; bit 0x40 is set with it.
			if ((flags & 0x20) == 0) {
				current = null;
				flags |= 0x40;
				flags |= 0x20;
				initEffect(15 + 1, 14 + 1, 11, 3 * 64 + 9);
				spawned.facingLeft = false;
				// This mirrors the player's x about this actor: actor at 200 and player at 150
				// gives 250.
				spawned.posX = posX + (posX - Game.debugMode.posX);
				spawned.posY2 = posY2 - 40;
				spawned.velY = spawned.velX = spawned.jumpSpeed = spawned.accel = 0;
				spawned.computeBounds();
				Game.addActor(spawned);
			}
			break;
		case 17 + 1:
			if (isAnimDone()) {
				setAnim(18 + 1);
				if (!Game.debugMode.isFacingTarget(this)) {
					Game.debugMode.facingLeft = !(Game.debugMode.facingLeft);
				}
				Game.debugMode.setAnim(150 + 1 + 1);
				Game.debugMode.velY = Game.debugMode.jumpSpeed = 0;
				Game.debugMode.velX = 0;
				spawnAtTarget(16 + 1, 34 + 1);
				// alertLevel2 is reused here as a countdown that the next state checks for 0.
				alertLevel2 = 20;
			}
			break;
		case 18 + 1:
			if (alertLevel2 == 0) {
				if (target != null)
					releaseChild();
				// The player is pushed toward this actor at 4 px per frame in 1/1024 units.
				Game.debugMode.velX = posX > Game.debugMode.posX ? 4 * 1024 : -4 * 1024;
				if (boxesOverlap(bounds, Game.debugMode.bounds)) {
					setAnim(20 + 1);
					Game.debugMode.onEvent(4, 0, 0, this);
					Game.debugMode.velY = Game.debugMode.jumpSpeed = 0;
					Game.debugMode.velX = 0;
				}
			} else {
				// Until the sight alert fires, the grab only bleeds the level down.
				if (accumulateSightAlert(65568)) {
					setAnim(19 + 1);
					startLock(4);
				}
			}
			break;
		case 19 + 1:
			if (target != null)
				releaseChild();
			velX = posX > Game.debugMode.posX ? -4 * 1024 : 4 * 1024;
			if (boxesOverlap(bounds, Game.debugMode.bounds)) {
				castMagic(1);
				velX = 0;
				setAnim(15 + 1);
				Game.debugMode.setAnim(48 + 8 + 1);
			}
			break;
		case 20 + 1:
			if (isAnimDone()) {
				facingLeft = (angle < posX);
				setAnim(3 + 1);
			}
			break;
		case 22 + 1:
			if (isAnimDone()) {
				setAnim(0 + 1);
			}
			break;
		default:
			break;
		}
	}

	private void runMoveStates() {
		boolean threatened = false;

		if (boxesOverlap(Game.debugMode.bounds, bounds)) {
			Game.playerOverlapping = true;
			Game.overlapBounds = bounds;
		} else {
			Game.playerOverlapping = false;
		}

		if (isNearPlayer())
			flags |= 16;

		computeBounds();
		Actor.current = this;

		if (target != null && target.isAnimDone())
			releaseChild();

		// Fall speed is capped at 5*1024.
		if (velY > 5 * 1024) {
			velY = 5 * 1024;
		}
		// angle2 records the player's floor height once, the first time blocking is allowed, and
		// is reused when landing in case 37.
		if (angle2 == 0 && Actor.blockAllowed) {
			angle2 = Game.debugMode.posY2;
		}

		// Any kind-4 actor in state 71 that touches this one knocks it into the falling state 37.
		// Other kind-4 actors that overlap count as a threat only when they lie ahead in the
		// facing direction.
		for (int i = 0; i < Game.actorCount; i++) {
			if (Game.actors[i].kind == 3 + 1 && boxesOverlap(Game.actors[i].bounds, bounds)) {
				if (Game.actors[i].state == 71 && state != 35 + 1 + 1) {
					angleStep = posY2;
					setAnim(35 + 1 + 1);
					velY = 10 * 256;
					accel = 6 * 256;
					jumpSpeed = 0;
					velX = 0;
				} else if (Game.actors[i].state != 71) {
					if ((facingLeft && bounds[2] < Game.actors[i].bounds[2])
							|| (!facingLeft && bounds[0] > Game.actors[i].bounds[0])) {
						threatened = true;
					}
				}
			}
		}

		switch (state) {
		case 23 + 1:
			if (angle == 0) {
				setAnim(31 + 1 + 1);
				return;
			}
			if (!isFacingTarget(Game.debugMode)) {
				facingLeft = !(facingLeft);
			}// 是否面向妙蛙
			fightOrFlee();
			timer++;
			// Every 10 ticks the actor alternates between attacks 29 and 31. Adding 5 puts the
			// timer out of step so that the attack state's countdown lands on a multiple of 10
			// again.
			if (timer % 10 == 0) {
				if ((timer / 10) % 2 == 1) {
					setAnim(27 + 1 + 1);
				} else {
					setAnim(29 + 1 + 1);
				}

				timer += 5; // 這邊打手分配的地方
			}
			break;
		case 24 + 1:
			velX = facingLeft ? -9 * 256 : 9 * 256;
			if (angle == 1) {
				if (!isNearPlayer()) {
					posY2 = angleStep;
					facingLeft = !(posX <= (Game.cameraX + 120));
					angle = 0;
					phase = energy;
					if (rounds == 1) {
						angleVel = 0;
						return;
					}
					break;
				}
			}
			if (angle == 0) {
				if (threatened) {
					if (isNearPlayer()) {
						if (rounds == 0) {
							facingLeft = !(facingLeft);
							velX = 0;
							setAnim(34 + 1 + 1);
							return;
						}
					}
				}
				if (rounds == 1) {
					if (hitCount == 0) {
						// The check is for being within 8 px of screen center, cameraX + 120.
						if (posX >= (Game.cameraX + 120 - 8) && posX <= (Game.cameraX + 120 + 8)) {
							velX = 0;
							setAnim(32 + 1 + 1);
							return;
						}
					} else if ((facingLeft && Game.tileAt(bounds[0] / 24, bounds[3] / 24 - 1) == 20)
							|| (!facingLeft && Game.tileAt(bounds[2] / 24, bounds[3] / 24 - 1) == 20)) {
						setAnim(34 + 1 + 1);
						velX = 0;
						hitCount = 0;
						return;
					}
				}
			}
			break;
		case 25 + 1:
			if (isAnimDone()) {
				setAnim(23 + 1);
				// This rounds the timer down to a multiple of 10, e.g. 37 becomes 30, to keep the
				// tick phase of case 24 aligned.
				timer -= (timer % 10);
			}
			break;
		case 26 + 1:
			if (phase2 == 1) {
				castMagic(1);
				pendingAction = 2;
				Actor l;
				if (ammo != -1) {
					l = Game.findActor(ammo);
					if (l != null) {
						l.setAnim(0);// idle
						l.delay = 200;
						l.facingLeft = false;
						// The helper is placed 50 px from the player, on the side toward screen
						// center.
						if (Game.debugMode.posX - Game.cameraX > 120) {
							l.posX = Game.debugMode.posX - 50;
						} else {
							l.posX = Game.debugMode.posX + 50;
						}
						l.posY2 = posY2 - 40;
						l.accel = l.velX = l.velY = l.jumpSpeed = 0;
					}
				}
				initEffect(13 + 1, 12 + 1, 28, 3 * 64 + 9);
				spawned.facingLeft = true;
				spawned.kind2 = Game.debugMode.posX << 8;
				spawned.posY = (Game.debugMode.posY2 - 80) << 8;
				spawned.posX = Game.debugMode.posX;
				spawned.posY2 = Game.debugMode.posY2 - 80;
				spawned.jumpSpeed = spawned.velY = spawned.velX = spawned.accel = 0;
				Game.addActor(spawned);
			}
			if (isAnimDone()) {
				current = null;
				flags |= 0x40;
				flags &= ~16;
			}
			break;
		case 27 + 1 + 1:
		case 29 + 1 + 1:
			fightOrFlee();
			if (target == null)
				spawnEffect(7 + 1, 6 + 1, state == 27 + 1 + 1 ? 12 : 13, delay - 1);
			target.facingLeft = facingLeft;
			target.posX = posX;
			target.posY2 = posY2;
			--timer;
			// The state check is always true inside these cases. state + 1 moves 29 to 30 and 31
			// to 32.
			if (timer % 10 == 0 && (state == 27 + 1 + 1 || state == 29 + 1 + 1))
				setAnim(state + 1);
			break;
		case 28 + 1 + 1:
		case 30 + 1 + 1:
			if (isAnimDone()) {
				setAnim(23 + 1);
				timer -= (timer % 10);
				initEffect(15 + 1, 14 + 1, 21, 3 * 64 + 9);
				spawned.facingLeft = facingLeft;
				spawned.kind2 = hitBox[0] << 8;
				spawned.posY = hitBox[1] << 8;
				spawned.posX = hitBox[0];
				spawned.posY2 = hitBox[1];
				spawned.jumpSpeed = spawned.accel = 0;
				spawned.velY = 0;
				spawned.velX = spawned.facingLeft ? -12 * 256 : 12 * 256;
				spawned.computeBounds();
				Game.addActor(spawned);
			}
			break;
		case 31 + 1 + 1:
			velX = facingLeft ? -9 * 256 : 9 * 256;
			if ((facingLeft && Game.tileAt(bounds[0] / 24, bounds[3] / 24 - 1) == 20)
					|| (!facingLeft && Game.tileAt(bounds[2] / 24, bounds[3] / 24 - 1) == 20)) {
				setAnim(34 + 1 + 1);
				velX = 0;
			}
			// One falling effect is dropped every sixth frame while the actor runs.
			if (Game.frameCount % 6 == 0) {
				initEffect(15 + 1, 14 + 1, 20, 3 * 64 + 9);
				spawned.facingLeft = false;
				spawned.kind2 = hitBox[0] << 8;
				spawned.posY = hitBox[1] << 8;
				spawned.posX = hitBox[0];
				spawned.posY2 = hitBox[1];
				spawned.jumpSpeed = spawned.accel = spawned.velX = 0;
				spawned.velY = 14 * 256;
				spawned.computeBounds();
				Game.addActor(spawned);
			}
			break;
		case 32 + 1 + 1:
			if (target == null)
				spawnEffect(7 + 1, 6 + 1, 11, delay - 1);
			target.facingLeft = facingLeft;
			target.posX = posX;
			target.posY2 = posY2;
			if (isAnimDone()) {
				setAnim(33 + 1 + 1);
			}
			break;
		case 33 + 1 + 1:
			if (isAnimDone()) {
				initEffect(15 + 1, 14 + 1, 22, 3 * 64 + 9);
				spawned.facingLeft = false;
				spawned.kind2 = hitBox[0] << 8;
				spawned.posY = hitBox[1] << 8;
				spawned.posX = hitBox[0];
				spawned.posY2 = hitBox[1];
				spawned.jumpSpeed = spawned.accel = spawned.velX = 0;
				spawned.velY = 14 * 256;
				spawned.computeBounds();
				Game.addActor(spawned);
				hitCount++;
				// Two strikes are needed, or three once energy falls below 150.
				if (hitCount < 2 + ((energy < 50 * 3) ? 1 : 0)) {
					setAnim(32 + 1 + 1);
				} else {
					if (Game.randomRange(0, 100) < 50) {
						facingLeft = !(facingLeft);
					}
					setAnim(24 + 1);
				}
			}
			break;

		case 36 + 1:
			if (Game.tileAt(bounds[2] / 24, bounds[3] / 24) == 20) {
				if (bounds[3] > Game.debugMode.bounds[1]
						&& bounds[3] > Game.cameraY + 285) {
					setAnim(36 + 1 + 1);
					velY = 0;
					accel = 0;
					posY2 = angle2;
					angle = 1;
				}
			}
			break;
		case 35 + 1:
			if (isAnimDone()) {
				// When rounds is 1, the animation replays two extra times before the actor moves
				// on.
				if (angleVel < 2 && rounds == 1) {
					angleVel++;
					break;
				}
				// Above 300 energy the actor returns to the fire state; otherwise it starts the
				// run state and marks rounds as 1.
				if (energy > 100 * 3) {
					setAnim(32 + 1);
				} else {
					setAnim(24 + 1);
					rounds = 1;
				}
				facingLeft = !(facingLeft);
				angleVel = 0;
			}
			break;
		case 37 + 1:
			if (isAnimDone()) {
				timer = 9;
				setAnim(23 + 1);
			}
			break;
		}
	}

}
