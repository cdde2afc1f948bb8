public final class Actor {

	// 8.8 fixed-point position
	public int xFixed;
	public int yFixed;
	public int flags;
	public int prevState = -1;
	public int state = -1;
	public int rank;
	public int subType;
	public int spawnIndex;
	public int[] bounds;
	public int[] hitBox;
	public boolean visible;
	public Animation animation;
	public Actor effect;
	public Actor linked;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	public int posX;
	public int posY;
	public int anchorX = 0;
	public int anchorY = 0;
	public boolean triggered = false;
	public int score;
	public boolean facingLeft;
	public int mode;
	public int zone;
	public int health;
	private boolean patrolling = false;
	public int timer;
	private int grabSlot;
	public int homeX;
	public int homeY;
	public int lifetime;
	public int grabDelay;
	private int linkedId;
	private int throwVariant;
	public static boolean globalPause = false;
	public static Actor grabber;
	public static Actor lastSpawned;
	public static Actor engaged;
	public static int totalSpawned;
	public static Actor selected = null;
	static Actor[] pool = new Actor[32];
	public static int aimAngle = 90;
	public static int waveCount;
	public static int killCount;
	public static boolean cutscene;
	public static int alertTimer;
	public static boolean frozen = false;
	public static boolean tutorial = false;
	private boolean passive = false;
	public static int grabLock;
	public static boolean spawnFlag = false;
	public static int lastIndex;

	/**
	 * Runs one frame of a guard: the state switch sets velocity and mode, then shared checks
	 * (crush, falling, contact, attack, edge turning) run. Cases that return skip all of those
	 * shared checks.
	 */
	private void updateGuard() {
		velX = 0;
		int dying = 0;
		int doTurn = 1;
		int checkSpecial = 0;
		int checkAttacked = 0;
		int checkContact = 0;
		if (!faces(Game.player)) {
			checkContact = 1;
			checkAttacked = 1;
		}
		zone = computeZone();
		switch (state) {
		case 0:
		case 43:
		case 55:
			if (effect != null) {
				effect = null;
			}
			velX = 0;
			velY = 0;
			mode = 2;
			return;
		case 1:
		case 26:
		case 51:
			if (mode == 0) {
				facingLeft = Game.player.posX - posX > 0;
			}
			if (state == 26) {
				velX = facingLeft ? 2048 : -2048;
			} else {
				velX = facingLeft ? 2048 : -2048;
			}
			if (animationDone()) {
				if (state >= 38) {
					setState(52);
					return;
				}
				setState(25);
			}
			return;
		case 2:
		case 3:
		case 38:
		case 40:
			mode = 0;
			if (state == 3 || state == 38) {
				patrolling = true;
				velX = facingLeft ? -512 : 512;
				timer = 20;
			}
			if (patrolling && reachedPoint(homeX, homeY)) {
				if (state >= 38) {
					setState(40);
				} else {
					setState(2);
				}
				if (timer > 0) {
					timer--;
				} else {
					timer = 20;
					if (state >= 38) {
						setState(38);
					} else {
						setState(3);
					}
					facingLeft = !facingLeft;
				}
			}
			checkContact = 1;
			// Only in zone 6 and only while the player is in one of the listed airborne states
			// with feet above this actor's vertical midpoint. The player is then snapped onto the
			// top edge, centred on bounds. With bounds [100,40,124,88] that gives posX 112 and
			// posY 40.
			if (zone == 6
					&& (Game.player.state == 27 || Game.player.state == 25 || Game.player.state == 51
							|| Game.player.state == 43)
					&& Game.player.bounds[3] < bounds[1] + bounds[3] >> 1) {
				if (grabDelay == 0) {
					Game.player.setState(110);
					velY = 0;
					velX = 0;
					Game.player.posY = bounds[1];
					Game.player.posX = bounds[0] + bounds[2] >> 1;
					// The fixed-point copies must be rewritten along with posX and posY, or the
					// next movement step would restore the old 8.8 position.
					Game.player.yFixed = Game.player.posY << 8;
					Game.player.xFixed = Game.player.posX << 8;
					setState(24);
				}
				doTurn = 0;
			}
			// Stays in mode 0 unless it can see the player (and is not passive), or can see a
			// companion in state 23 or 29. Having just pinned the player in state 24 also forces
			// mode 1.
			if (state != 24 && (passive || !canSee(Game.player))
					&& (Game.companion == null
							|| Game.companion.state != 23 && Game.companion.state != 29
							|| !canSee(Game.companion))) {
				break;
			}
			mode = 1;
			break;
		case 4:
		case 22:
		case 41:
			updateFacing(true);
			checkAttacked = 1;
			checkContact = 0;
			checkSpecial = 1;
			if (state == 4) {
				velX = facingLeft ? -2048 : 2048;
			} else {
				velX = facingLeft ? -512 : 512;
			}
			if (overlaps(Game.player.bounds, bounds)) {
				timer = 3;
				if (state >= 38) {
					setState(42);
					break;
				}
				setState(23);
				break;
			}
			checkAttackReach();
			break;
		case 5:
		case 39:
			engaged = this;
			checkAttacked = 1;
			checkSpecial = 1;
			if (animationDone()) {
				if (anchorX != 0) {
					setState(4);
				}
				timer = 0;
				checkAttackReach();
			}
			break;
		case 6:
			attachEffect(14, facingLeft, posX, posY);
			if (tutorial) {
				frozen = false;
				Game.triggerEvent(13);
				Game.eventTimer = 0;
			}
			mode = 1;
			// Tiles below 12 are treated as passable. This pushes the actor back only when the row
			// just above its feet is open at both the left and right edges.
			if (Game.tileAt(bounds[0] / 24, bounds[3] / 24 - 1) < 12
					&& Game.tileAt(bounds[2] / 24, bounds[3] / 24 - 1) < 12) {
				velX = facingLeft ? 768 : -768;
			}
			if (animationDone()) {
				effect = null;
				setState(23);
			}
			break;
		case 7:
		case 10:
		case 15:
		case 45:
			doTurn = 1;
			checkAttacked = 1;
			checkContact = 0;
			checkSpecial = 1;
			// Both branches give zero, so this state never moves horizontally of its own accord.
			velX = facingLeft ? 0 : 0;
			// A grab needs four things in the same frame: the player in the hitBox, in state 8,
			// facing this actor, with that key held.
			if (overlaps(Game.player.bounds, hitBox) && Game.player.state == 8 && Game.player.faces(this)
					&& Game.isKeyDown(49412)) {
				Game.player.onEvent(34, 0, 0, this);
				grabSlot = -1;
				grabber = this;
				if (state == 45) {
					setState(53);
				} else if (state == 10) {
					setState(18);
				} else {
					setState(19);
				}
			}
			if (animationDone()) {
				stopMotion();
				if (state >= 38) {
					setState(42);
				} else {
					setState(23);
				}
				timer = 20;
			}
			break;
		case 9:
		case 14:
			checkAttacked = 1;
			if (effect == null && Math.abs(posX - Game.player.posX) < 80 && rank >= 6) {
				if (Game.hasItem(1)) {
					Game.useItem(1);
					if (Game.showMessage(0, 0, 54, -1)) {
						Game.triggerEvent(21);
					}
				}
				playSfx(13, 45);
			}
			if (effect != null && Math.abs(posX - Game.player.posX) < 80 && Game.player.state != 69
					&& Game.player.state != 70 && Game.player.state != 51 && Game.player.state != 133
					&& Game.isKeyPressed(33024) && grabLock == 0) {
				if (!Game.player.faces(this)) {
					Game.player.facingLeft = !Game.player.facingLeft;
				}
				Game.player.velX = Game.player.facingLeft ? -2560 : 2560;
				stopMotion();
				playSfx(14, 45);
				Game.player.setState(throwVariant == 0 ? 131 : 132);
				setState(throwVariant == 0 ? 12 : 13);
				return;
			}
			if (animationDone()) {
				playSfx(15, 45);
				if (state == 9) {
					setState(10);
					break;
				}
				setState(15);
			}
			break;
		case 12:
		case 13:
			updateFacing(true);
			if (rank >= 6) {
				stopMotion();
				Game.player.posX = posX;
				Game.player.posY = posY;
			} else {
				Game.player.velX = Game.player.facingLeft ? -4608 : 4608;
			}
			// While the key or action flag is held, the throw ends immediately with this actor
			// dead (health 0, state 20). Otherwise it finishes when the animation does.
			if (!Game.isKeyPressed(65568) && !Game.actionFlag) {
				if (animationDone()) {
					stopMotion();
					playSfx(20, 45);
					spawnDebris(15, 10, throwVariant);
					Game.player.setState(10);
					Game.player.stopMotion();
					return;
				}
				break;
			}
			Game.playSound(14);
			stopMotion();
			playSfx(19, 45);
			health = 0;
			setState(20);
			Game.player.onEvent(6, 130, posX, this);
			Game.player.stopMotion();
			return;
		// After possibly switching to 42, control drops into case 16. That means a finished
		// animation also runs checkAttackReach in the same frame.
		case 44:
			mode = 1;
			if (Game.player.state != 10) {
				Game.player.setState(10);
			}
			if (animationDone()) {
				setState(42);
			}
			// falls through
		case 16:
			if (animationDone()) {
				checkAttackReach();
			}
			break;
		case 17:
			Game.player.setState(10);
			if (animationDone()) {
				setState(23);
			}
			break;
		case 18:
		case 19:
		case 53:
			updateFacing(true);
			checkAttacked = 1;
			timer = 20;
			if (!isWallBehind()) {
				velX = facingLeft ? 768 : -768;
			}
			if (animationDone()) {
				if (state == 53) {
					setState(42);
					break;
				}
				setState(23);
			}
			break;
		case 20:
		case 49:
			checkContact = 1;
			if (animationDone()) {
				stopMotion();
				dying = 1;
				if (state == 49) {
					setState(43);
					break;
				}
				if (Game.tileAt(posX / 24, posY / 24) == 19) {
					setState(1);
					break;
				}
				setState(0);
				break;
			}
			return;
		case 21:
			if (animationDone()) {
				dying = 1;
				if (Game.tileAt(posX / 24, posY / 24) == 19) {
					setState(1);
					break;
				}
				facingLeft = !facingLeft;
				setState(0);
				break;
			}
			return;
		case 23:
		case 42:
			updateFacing(true);
			stopMotion();
			if (Game.tileAt(bounds[0] / 24, bounds[3] / 24 - 1) < 12
					&& Game.tileAt(bounds[2] / 24, bounds[3] / 24 - 1) < 12
					&& Game.tileAt(bounds[0] / 24, bounds[3] / 24 - 2) < 12
					&& Game.tileAt(bounds[2] / 24, bounds[3] / 24 - 2) < 12) {
				velX = facingLeft ? 512 : -512;
			}
			checkAttacked = 1;
			checkContact = 0;
			checkAttackReach();
			checkSpecial = 0;
			break;
		// Keeps re-pinning the player every frame and holds lockTimer at 60 so the pin cannot
		// lapse while this state lasts.
		case 24: {
			checkContact = 1;
			Game.lockTimer = 60;
			Game.player.velY = 0;
			Game.player.velX = 0;
			Game.player.posY = bounds[1];
			Game.player.posX = bounds[0] + bounds[2] >> 1;
			Game.player.yFixed = Game.player.posY << 8;
			Game.player.xFixed = Game.player.posX << 8;
			break;
		}
		// Falls with velY 5120 and accelY 1536. Tiles 18 and above count as solid floor.
		case 25:
		case 52:
			effect = null;
			velX = 0;
			accelY = 1536;
			velY = 5120;
			engaged = null;
			if (Game.player.mode <= 1) {
				Game.lockTimer = 0;
			}
			// Searches up to two tiles down for floor and snaps onto the one found. The result is
			// one pixel below a tile boundary: posY 70 becomes 72+1=73 after posY/24*24.
			if (Game.tileAt(posX / 24, posY / 24) >= 18 || Game.tileAt(posX / 24, posY / 24 + 1) >= 18
					|| Game.tileAt(posX / 24, posY / 24 + 2) >= 18) {
				if (Game.tileAt(posX / 24, posY / 24) < 18) {
					if (Game.tileAt(posX / 24, posY / 24 + 1) >= 18) {
						posY += 24;
					} else if (Game.tileAt(posX / 24, posY / 24 + 2) >= 18) {
						posY += 48;
					}
				}
				posY = posY / 24 * 24 + 1;
				accelY = 0;
				accelX = 0;
				velY = 0;
				velX = 0;
				if (state >= 38) {
					setState(43);
				} else {
					setState(0);
				}
				timer = 10;
			}
			if (hasFloorAhead() || Game.tileAt(posX / 24, posY / 24) == 2) {
				velY = 0;
				accelY = 0;
				if (state >= 38) {
					setState(43);
				} else {
					setState(0);
				}
				timer = 10;
			}
			return;
		case 27:
		case 56:
			effect = null;
			if (Game.tileAt(bounds[0] / 24, posY / 24) >= 12) {
				facingLeft = true;
			} else {
				if (Game.tileAt(bounds[2] / 24, posY / 24) < 12) {
					facingLeft = !facingLeft;
					if (state >= 38) {
						setState(52);
						return;
					}
					setState(25);
					return;
				}
				facingLeft = false;
			}
			if (Game.player.hitBox[0] != Game.player.hitBox[2] && overlaps(bounds, Game.player.hitBox)) {
				if (state >= 38) {
					setState(51);
					return;
				}
				setState(1);
				return;
			}
			if (animationDone()) {
				if (zone == 0) {
					Game.lockTimer = 0;
					velX = facingLeft ? -512 : 512;
					if (state >= 38) {
						setState(38);
						break;
					}
					setState(3);
					break;
				}
				velX = facingLeft ? -512 : 512;
				if (state >= 38) {
					setState(41);
					break;
				}
				setState(22);
			}
			break;
		case 28:
			// linkedId -1 means no link. linked is dereferenced without a null check, so this
			// state needs a valid link or an actor from actorById.
			if (linked == null && linkedId != -1) {
				linked = Game.actorById(linkedId);
			}
			linked.velX = velX = facingLeft ? -1024 : 1024;
			linked.setState(23);
			if (!linked.isActive()) {
				linked.setState(10);
				linked.velY = 2560;
				setLinked(null);
				facingLeft = !facingLeft;
				setState(3);
			}
			break;
		case 30:
			if (Game.player.mode <= 1) {
				Game.lockTimer = 0;
			}
			updateFacing(true);
			velX = facingLeft ? -2048 : 2048;
			// Post-decrement: the state ends only once lifetime has gone below zero, which takes
			// lifetime+2 frames from a value of zero or more.
			if (lifetime-- < 0) {
				setState(57);
			}
			if (overlaps(Game.player.bounds, hitBox)) {
				setState(57);
				Game.player.onEvent(4, 0, 0, this);
			}
			if (overlaps(Game.player.bounds, bounds) && Game.isKeyPressed(65568)) {
				Game.player.setState(156);
				setState(31);
			}
			return;
		case 31:
			velX = facingLeft ? 2048 : -2048;
			// falls through
		case 57:
			if (overlaps(bounds, Game.player.bounds)) {
				Game.player.onEvent(4, 0, 0, this);
			}
			// falls through
		case 54:
			if (animationDone()) {
				Game.lockTimer = 0;
				setState(55);
			}
			return;
		case 32:
			// Puts the actor at the vertical centre of the tile holding its top edge: bounds[1]=50
			// gives 48+12=60.
			posY = bounds[1] / 24 * 24 + 12;
			if (Game.tileAt(posX / 24, posY / 24) == 5) {
				velX = facingLeft ? -768 : 768;
			} else {
				setState(33);
			}
			if (Math.abs(posX - Game.player.posX) < 80) {
				setState(34);
			}
			return;
		case 33:
			applyMovement();
			if (linked == null && linkedId != -1) {
				setLinked(Game.actorById(linkedId));
			}
			followLinked();
			if (!checkProjectileHit() && !checkStomped()) {
				// The countdown only matters once the actor is exposed; timer keeps going negative
				// until then.
				if (timer-- < 0 && isExposed()) {
					setState(34);
				}
				return;
			}
			return;
		case 34:
			applyMovement();
			followLinked();
			if (!checkProjectileHit() && !checkStomped()) {
				if (animationDone()) {
					timer = 15;
					setState(33);
				}
				if (overlaps(hitBox, Game.player.bounds)) {
					Game.player.onEvent(4, 0, 0, this);
				}
				return;
			}
			return;
		case 35:
			followLinked();
			if (animationDone()) {
				if (health <= 0) {
					setState(25);
					setLinked(null);
					return;
				}
				setState(33);
			}
			return;
		case 36:
			if (animationDone()) {
				setState(25);
			}
			return;
		case 46:
		case 47:
			if (!isWallBehind() && hasFloorBehind()) {
				velX = facingLeft ? 1792 : -1792;
			}
			if (animationDone()) {
				setState(41);
			}
			break;
		case 48:
			checkContact = 1;
			if (animationDone()) {
				setState(47);
				stopMotion();
			}
			break;
		case 50:
			if (Game.player.hitBox[0] != Game.player.hitBox[2] && overlaps(bounds, Game.player.hitBox)) {
				Game.player.damage(2);
			}
			if (Game.tileAt(bounds[0] / 24, bounds[3] / 24 - 1) < 12
					&& Game.tileAt(bounds[2] / 24, bounds[3] / 24 - 1) < 12) {
				velX = facingLeft ? 3072 : -3072;
			}
			if (animationDone()) {
				setState(42);
			}
			break;
		default:
			break;
		}
		// Clears the effect attached in state 6 on the frame after leaving it.
		if (prevState == 6) {
			effect = null;
		}
		// Being overlapped by a kind-4 actor in state 80 kills this actor. The state 20 check
		// stops it re-entering death each frame.
		if (touchesActor(4, 80) && state != 20 && dying == 0) {
			health = 0;
			dying = 1;
			setState(20);
		}
		// If neither the actor's tile nor the one below is solid (at or above 12), it starts
		// falling, except in state 37. States 38 and above use their own falling state 56.
		if (Game.tileAt(posX / 24, posY / 24) < 12 && Game.tileAt(posX / 24, posY / 24 + 1) < 12 && state != 37) {
			if (state >= 38) {
				setState(56);
			} else {
				setState(27);
			}
		}
		if (dying != 0) {
			engaged = null;
			if (Game.player.mode <= 1) {
				Game.lockTimer = 0;
			}
			return;
		}
		// The special-attack check runs first and, if it fires, skips the contact checks for this
		// frame.
		if (checkSpecial != 0 && checkSpecialAttack()) {
			return;
		}
		// On contact or attack the player's health is set to 3 and the rest of the frame,
		// including movement, is skipped.
		if (checkContact != 0 && checkPlayerContact() || checkAttacked != 0 && checkPlayerAttack()) {
			Game.player.health = 3;
			return;
		}
		if (doTurn != 0) {
			turnAtEdges();
		}
		// Mode 0 clears flag bit 0x10 and mode 1 sets it. The else branch runs only for states 38
		// and above, when the player overlaps and faces this actor and is not in states 119 to
		// 121.
		if (mode == 0) {
			flags &= ~0x10;
			if (Game.player.mode > 2 && isExposed()) {
				Game.player.onEvent(32, 0, 0, this);
			}
		} else if (Game.player.state >= 119 && Game.player.state <= 121 || !Game.player.faces(this) || state < 38
				|| !overlaps(Game.player.bounds, bounds)) {
			flags |= 0x10;
			if (Game.player.mode <= 1 && Game.player.faces(this) && zone != 0) {
				Game.player.onEvent(32, 0, 0, this);
			}
		} else {
			spawnEffect(1, posX, bounds[1] - 45);
			if (Game.isKeyPressed(16388)) {
				effect = null;
				int centerX = bounds[0] + bounds[2] >> 1;
				int tileX = centerX / 24;
				int tileY = bounds[1] / 24;
				// The takedown goes ahead only if three tiles are open above the actor's top edge.
				if (Game.tileAt(tileX, tileY) < 12 && Game.tileAt(tileX, tileY - 1) < 12
						&& Game.tileAt(tileX, tileY - 2) < 12) {
					Game.player.onEvent(36, 0, centerX, this);
					facingLeft = !Game.player.facingLeft;
					setState(48);
					Game.player.posX = posX;
					Game.player.posY = posY;
					spawnEffect(8, posX + 47, bounds[1] - 45);
					System.out.println("HINt '2' added.........");
				}
			}
		}
		if (!frozen) {
			applyMovement();
		}
		checkBulletHit(54);
	}

	/**
	 * Returns true if any actor of the given kind in the given state has a hitBox that overlaps
	 * these bounds.
	 */
	private boolean touchesActor(int targetKind, int targetState) {
		for (int idx = 0; idx < Game.actorCount; idx++) {
			if (Game.actors[idx] != null && Game.actors[idx].kind == targetKind
					&& Game.actors[idx].state == targetState && Game.actors[idx].hitBox != null && bounds != null
					&& overlaps(bounds, Game.actors[idx].hitBox)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Follows a linked actor only when it is kind 22. Otherwise it recentres on its own tile row.
	 */
	private void followLinked() {
		if (linked != null && linked.kind == 22) {
			posX = linked.posX;
			posY = linked.posY;
			return;
		}
		posY = bounds[1] / 24 * 24 + 12;
	}

	private boolean checkStomped() {
		if (overlaps(Game.player.hitBox, bounds)) {
			Game.player.damage(2);
			health -= 250;
			Game.playSound(14);
			setState(35);
			return true;
		}
		return false;
	}

	/**
	 * Player projectiles in states 20 to 25 are the only ones considered. A hit from the front
	 * while this actor is exposed reflects the projectile at 1.25 times its speed: velX 1024
	 * becomes -1280.
	 */
	private boolean checkProjectileHit() {
		if (Game.player.linked != null && (Game.player.linked.state >= 26 || Game.player.linked.state < 20)) {
			return false;
		}
		if (Game.player.linked != null && Game.player.linked.state != 25
				&& overlaps(Game.player.linked.bounds, bounds)
				&& Game.player.linked.velX * (Game.player.linked.posX - posX) <= 0 && isExposed()) {
			// The projectile is scaled by 1.25 before being negated so that the reflected shot is
			// faster than the incoming one.
			Game.player.linked.velX += Game.player.linked.velX >> 2;
			Game.player.linked.velX = -Game.player.linked.velX;
			setState(34);
			Game.player.linked.setState(Game.player.linked.state + 1);
		}
		// Overlapping the projectile's hitBox knocks this actor into state 25 and consumes the
		// shot.
		if (Game.player.linked != null && overlaps(Game.player.linked.hitBox, bounds)) {
			Game.player.linked.setState(26);
			setState(25);
			return true;
		}
		return false;
	}

	/**
	 * Creates only one effect at a time; it does nothing while an effect already exists.
	 */
	public final void spawnEffect(int effectId, int effX, int effY) {
		if (effect == null) {
			createEffect(14, 13, effectId, 302);
			effect.posX = effX;
			effect.posY = effY;
			effect.facingLeft = false;
			Game.spawnSpark(effect.posX, effect.posY, state);
		}
	}

	private void checkBulletHit(int newState) {
		if (Game.player.linked == null) {
			return;
		}
		if (Game.player.linked.kind == 4 && Game.player.linked.state == 39
				&& overlaps(Game.player.linked.bounds, bounds)) {
			setState(newState);
			if (Game.player.mode <= 1) {
				Game.lockTimer = 0;
			}
		}
	}

	/**
	 * Runs one frame of a turret-type actor. It turns to face the player every frame unless it has
	 * landed in state 80.
	 */
	private void updateTurret() {
		mode = 1;
		if (!faces(Game.player) && state != 80) {
			facingLeft = !facingLeft;
		}
		int checkAttacked = 0;
		switch (state) {
		case 71:
			mode = 0;
			velX = 0;
			checkAttacked = 1;
			if (isTriggered()) {
				setState(75);
			}
			break;
		case 74:
			attachEffect(14, facingLeft, posX, posY);
			mode = 1;
			if (Game.tileAt(bounds[0] / 24, bounds[3] / 24 - 1) < 12
					&& Game.tileAt(bounds[2] / 24, bounds[3] / 24 - 1) < 12) {
				velX = facingLeft ? 768 : -768;
			}
			if (animationDone()) {
				effect = null;
				setState(71);
			}
			break;
		case 75:
			checkAttacked = 1;
			velX = 0;
			flags |= 0x10;
			// hitBox edges that are equal mean an empty box, so a projectile is spawned only on
			// frames where the animation has an active hitBox.
			if (hitBox[0] != hitBox[2]) {
				spawnProjectile(16, 15, 17, 200);
				lastSpawned.facingLeft = false;
				lastSpawned.posX = hitBox[0] + hitBox[2] >> 1;
				lastSpawned.posY = hitBox[1] + hitBox[3] >> 1;
				lastSpawned.velX = facingLeft ? -768 : 768;
				lastSpawned.velY = -2304;
				lastSpawned.updateBounds();
				lastSpawned.flags |= 0x10;
				Game.addActor(lastSpawned);
			}
			if (animationDone()) {
				if (Math.abs(Game.player.posX - posX) < 100) {
					setState(77);
				} else {
					setState(76);
				}
				timer = 30;
			}
			break;
		case 76:
			checkAttacked = 1;
			if (hasFloorAhead()) {
				velX = facingLeft ? -512 : 512;
			} else {
				velX = 0;
			}
			if (overlaps(Game.player.bounds, bounds)) {
				setState(77);
			}
			// Post-decrement: timer 30 lasts 32 frames before firing again.
			if (timer-- < 0) {
				setState(75);
			}
			break;
		case 77:
			checkAttacked = 1;
			if (hasFloorBehind()) {
				velX = facingLeft ? 512 : -512;
			} else {
				velX = 0;
			}
			if (timer-- < 0) {
				setState(75);
			}
			break;
		case 78:
			// Stays in the falling state until it finds solid floor (tile 18 or above) within two
			// tiles below.
			if (Game.tileAt(posX / 24, posY / 24) < 18 && Game.tileAt(posX / 24, posY / 24 + 1) < 18
					&& Game.tileAt(posX / 24, posY / 24 + 2) < 18) {
				break;
			}
			if (Game.tileAt(posX / 24, posY / 24) < 18) {
				if (Game.tileAt(posX / 24, posY / 24 + 1) >= 18) {
					posY += 24;
				} else if (Game.tileAt(posX / 24, posY / 24 + 2) >= 18) {
					posY += 48;
				}
			}
			posY = posY / 24 * 24 + 1;
			accelY = 0;
			accelX = 0;
			velY = 0;
			velX = 0;
			setState(80);
			break;
		case 79:
			if (animationDone()) {
				setState(80);
			}
			break;
		case 80:
			velY = 0;
			velX = 0;
			flags &= ~0x10;
			flags |= 0x40;
			break;
		case 81:
			if (overlaps(Game.player.bounds, bounds) && Game.player.state == 104) {
				Game.playSound(14);
				setState(82);
			}
			return;
		case 82:
			if (animationDone()) {
				setState(83);
			}
			return;
		case 83:
			if (animationDone()) {
				flags |= 0x40;
			}
			return;
		default:
			break;
		}
		if (state != 80) {
			applyMovement();
		}
		if (checkAttacked != 0) {
			checkPlayerAttack();
		}
		// Starts falling whenever the actor's own tile is not solid, except while it is already
		// falling.
		if (Game.tileAt(posX / 24, posY / 24) < 12 && state != 78) {
			setState(78);
			velX = 0;
			accelY = 1536;
			velY = 5120;
		}
	}
}
