public final class Actor {
	public int kind2;
	public int posY;
	public int flags;
	public int targetIndex = -1;
	public int queuedState = -1;
	public int state = -1;
	public int phase2;
	public int health;
	public int extra;
	public int[] bounds;
	public int[] history;
	public boolean enabled;
	public Actor target;
	public Actor target2;
	public Actor body;
	public int velX;
	public int velY;
	public int jumpSpeed;
	public int accel;
	public int posX;
	public int posY2;
	public int anchorX = 0;
	public int anchorY = 0;
	public boolean alerted2 = false;
	public int accum;
	public int jumpHeight = 10;
	public boolean facingLeft;
	public int subKind;
	public int kind;
	public int variant;
	public int delay;
	public int mode;
	public int level;
	public int step;
	public int timer;
	private int spare;
	public int angle;
	public int angleStep;
	public int offset;
	public int ammo;
	public int range;

	public static boolean paused;
	public static int[] timers;
	public static Actor holder;
	public static Actor spawned;
	public static Actor current;
	private static int actionId;
	private static int sideTile;
	private static int bottomTile;
	private static int centerCode;
	private static int prevSector;
	private static int leftClear;
	private static int leftCode;
	private static int landingRows;
	private static int landingRowsRight;
	public static boolean blockAllowed;
	private static boolean fragile;
	public static int cooldown;
	private static int overspeedTicks;
	private static int blockTimer;
	private static boolean actionReady;
	private static boolean controlActive;
	private static boolean climbing;
	private static boolean attacking;
	private static boolean blocking;
	private static boolean stunned;
	private static boolean dead;
	private static boolean jumpRequested;
	private static boolean dashReady;
	public static int actionTimer;
	public static boolean cameraLocked = false;
	public static int globalCount;
	public static int globalState;
	public static Actor active = null;
	public static int aimAngle = 90;
	public static int alertLevel2;
	public static final int[] LEVEL_VALUES = {300, 400, 500};
	public static final int[] LEVEL_RATES = {80, 60, 40};
	private Actor linked = null;
	public static int selectedItem;
	public static int cooldownA;
	public static int comboCount2;

	private void update() {

		// free camera movement while paused
		if (paused && cameraLocked) {
			velY = 0;
			velX = 0;
			if (Game.keyPressed(4112) || Game.keyDown(4112)) posX -= 20;
			else if (Game.keyPressed(8256) || Game.keyDown(8256)) posX += 20;
			else if (Game.keyPressed(16388) || Game.keyDown(16388)) posY2 -= 20;
			else if (Game.keyPressed(33024) || Game.keyDown(33024)) posY2 += 20;
			return;
		}

		if (cooldown > 0) cooldown--;

		if (timers[1] <= 0) setAnim(58);

		// While mode bit 0x10 is set outside state 58, or bit 0x80 is set, control is frozen. Only
		// the bounds are refreshed, and blockAllowed is forced false so that no later tick treats
		// the actor as supported.
		if ((mode & 0x10) != 0 && state != 58 || (mode & 0x80) != 0) {
			blockAllowed = false;
			computeBounds();
			return;
		}

		// Downward speed is capped at 0x1400. overspeedTicks counts consecutive capped ticks and
		// drops back to 0 on the first tick at or under the cap.
		if (velY > 0x1400) {
			velY = 0x1400;
			overspeedTicks++;
		} else {
			overspeedTicks = 0;
		}

		if (Game.effectsEnabled()) {
			if (actionTimer == 0) {
				triggerSpecial();
			} else {
				// The timer only counts down when frameCount is a multiple of 3 - speedLevel, for
				// example every 3rd frame at speedLevel 0 and every frame at speedLevel 2. A
				// speedLevel of 3 would make this a modulo by zero.
				if (Game.focus != null && Game.focus.state != 19 && Game.frameCount % (3 - Game.speedLevel) == 0) {
					actionTimer--;
				}
				// This clamps the timer at 0 so the triggerSpecial branch fires on a later tick
				// rather than skipping past zero.
				if (actionTimer < 0) actionTimer = 0;
			}
		}

		// While modeTimer runs, mode is held at no more than 1. Once it expires, a mode of 0 or 1
		// is raised to 2 and higher modes are left alone.
		if (Game.modeTimer > 0) {
			if (mode > 1) mode = 1;
		} else if (mode <= 1) {
			mode = 2;
		}

		// Tiles are resolved before the per-tick flags are cleared and before the switch. Every
		// state branch reads centerCode, leftCode, leftClear, landingRows and the other tile
		// statics as they were set here. The argument is true only for states up to 51.
		resolveTiles(state <= 51);

		// These statics are per-tick outputs of the switch and are read by the tail after it. They
		// must be cleared on every tick that reaches this point, or a flag from the previous tick
		// leaks into this one.
		actionReady = false;
		controlActive = false;
		climbing = false;
		attacking = false;
		blocking = false;
		stunned = false;
		dead = false;
		jumpRequested = false;
		dashReady = false;

		// The labelled blocks route each state to a shared tail: break airborne runs the airborne
		// physics, break idle runs endLock and the child spawn and then the grounded tail, break
		// grounded runs only the grounded tail, and break done skips all three. A plain break out
		// of the switch (states 52, 54, 80 and the 53/55/81/82 path) falls into the hanging logic.
		done: {
			grounded: {
				idle: {
					airborne: {
						switch (state) {
						case 0:
							break idle;
						case 1:
						case 3:
						case 9:
						case 13:
						case 31:
						case 89:
						case 141:
							break grounded;
						case 2:
							// The projectile is spawned at the leading edge of the bounds, moving
							// away from the facing side. Its spin sign is the opposite of its
							// horizontal direction.
							if (canReach()) {
								initEffect(16, 15, 16, 200);
								spawned.facingLeft = facingLeft;
								spawned.posX = facingLeft ? bounds[0] : bounds[2];
								spawned.posY2 = bounds[1];
								spawned.velX = facingLeft ? -0xF00 : 0xF00;
								spawned.velY = -0x400;
								spawned.jumpSpeed = facingLeft ? 85 : -85;
								spawned.accel = 0x200;
								spawned.computeBounds();
								spawned.flags |= 0x10;
								Game.addActor(spawned);
								setAnim(targetIndex);
							}
							break done;
						case 4:
							Game.savedX = Game.viewX;
							Game.savedY = Game.viewY;

							if (canReach()) {
								velX = 0;
								flags |= 0x40;
							}

							if (Game.keyPressed(45392)) {
								flags &= ~0x40;
								flags &= ~0x80;
								delay = 100;
								Game.activeActor = this;
								Game.resetKeys();
								handleJumpInput();
							}
							break done;
						case 5:
						case 6:
							Game.setScreen(Game.doorScreen);

							if (canReach()) {
								flags |= 0x40;

								if (state == 5) {
									if (target2 != null) {
										// A target2 whose angleStep is 1 only lets the actor
										// through once keysCollected equals keysNeeded. Passing it
										// then resets keysCollected to 0.
										if (target2.angleStep != 1 || Game.keysCollected == Game.keysNeeded) {
											facingLeft = (target2.angle & 1) != 0;
											// This takes the horizontal midpoint of the target's
											// bounds. Because >> binds looser than +, it is
											// (bounds[0] + bounds[2]) >> 1.
											posX = target2.bounds[0] + target2.bounds[2] >> 1;
											posY2 = target2.bounds[3];
											computeBounds();

											if (target2.angleStep == 1) {
												Game.setScreen(Game.mainScreen);
												Game.keysCollected = 0;
											}

											setAnim(6);
											setAttached((Actor) null);
										}
									} else {
										setAnim(146);
									}
								} else {
									setAnim(0);
								}

								velX = 0;
							}
							break done;
						case 7:
							endLock();
							linked = null;
							velX = 0;
							velY = 0;
							accel = 0;
							if (Game.effectsEnabled()) {
								spawnChildAt(6, facingLeft, posX, posY2);
							}
							// The up key, or up together with the facing direction, selects state
							// 25. Up with only the opposite direction selects 23. Either choice
							// drops the carried target.
							if (!Game.keyPressed(16388) && (!facingLeft || !Game.keyPressed(2)) && (facingLeft || !Game.keyPressed(8))) {
								if (!facingLeft && Game.keyPressed(2) || facingLeft && Game.keyPressed(8)) {
									target = null;
									setAnim(23);
								}
							} else {
								setAnim(25);
								target = null;
							}

							if (Game.keyDown(94324)) {
								target = null;
								handleJumpInput();
								break done;
							}

							if (canReach()) {
								target = null;
								setAnim(actionId > 12 ? 89 : 0);
								break done;
							}

							// Leaving state 7 depends on the centre tile code: codes 14 or 15 when
							// facing right, or 16 or 17 when facing left.
							if (!facingLeft && (centerCode == 14 || centerCode == 15)
									|| facingLeft && (centerCode == 17 || centerCode == 16)) {
								resetState();
							}
							break done;
						case 8:
							accel = 0;
							velY = 0;
							velX = 0;

							if (!Game.keyDown(16388)) {
								handleJumpInput();
								flags &= ~0x40;
							}

							if (canReach()) {
								flags |= 0x40;
								releaseChild();
							}
							break done;
						case 10:
							if (phase2 == 1 && health == 0) Game.playSound(13);

							accel = 0;
							velY = 0;
							velX = 0;
							// The first zeroing of velX is overwritten at once. The actor is
							// pushed back against its facing at 0x300 per tick.
							velX = facingLeft ? 0x300 : -0x300;

							if (canReach()) {
								flags |= 0x40;
								if (!handleJumpInput()) handleGroundInput();
							}
							break done;
						case 11:
						case 12: {
							velX /= 2;
							velY = 0;
							accel = 0;
							if (target != null) {
								target.facingLeft = facingLeft;
								target.posX = posX;
								target.posY2 = posY2;
							}
							if (!blockAllowed && holder == null) {
								startFall(0);
							}
							// The wall on the side being faced stops horizontal motion. Tile codes
							// of 19 and above are treated as solid here.
							int wallCode = facingLeft ? leftCode : leftClear;
							if (wallCode >= 19) {
								velX = 0;
							}
							if (canReach()) {
								target = null;
								handleJumpInput();
							}
							break done;
						}
						case 14:
							blockTimer++;
							if (velX != 0) {
								// landingRows gives the height of the climbable step on the facing
								// side. Heights 1, 2 and 3 map to states 159, 160 and 161, and
								// only when no holder is set.
								int landing = facingLeft ? landingRows : landingRowsRight;
								int code = facingLeft ? leftClear : leftCode;
								if (code >= 19) {
									if (landing == 1 && holder == null) {
										velX = 0;
										velY = 0;
										setAnim(159);
										break done;
									}
									if (landing == 2 && holder == null) {
										velX = 0;
										velY = 0;
										setAnim(160);
										break done;
									}
									if (landing == 3 && holder == null) {
										velX = 0;
										velY = 0;
										setAnim(161);
										break done;
									}
									// A solid wall with no step height only leads to a wall-step
									// or a 41 jump after more than 2 consecutive ticks of pushing.
									// blockTimer is cleared in state 16.
									if (blockTimer > 2 && isEdgeClear()) {
										if (tryWallStep()) {
											accel = 0;
											velY = 0;
											velX = 0;
											break done;
										}
										setAnim(41);
										velX = 0;
										velY = -0xC00;
										break done;
									}
								}
							}
							break idle;
						case 15:
							if (!blockAllowed && holder == null) {
								controlActive = false;
								startFall(0);
								break done;
							}

							blockTimer++;

							if (velX != 0) {
								int landing = facingLeft ? landingRows : landingRowsRight;
								int code = facingLeft ? leftClear : leftCode;
								if (code >= 19) {
									if (landing == 1 && holder == null) {
										velX = 0;
										velY = 0;
										setAnim(159);
										break done;
									}
									if (landing == 2 && holder == null) {
										velX = 0;
										velY = 0;
										setAnim(160);
										break done;
									}
									if (landing == 3 && holder == null) {
										velX = 0;
										velY = 0;
										setAnim(161);
										break done;
									}
									if (blockTimer > 2 && isEdgeClear()) {
										if (tryWallStep()) {
											accel = 0;
											velY = 0;
											velX = 0;
											break done;
										}
										setAnim(41);
										velX = 0;
										velY = -0xC00;
										break done;
									}
								}
							}

							controlActive = true;

							// A comboInput of 1 or 7 suppresses running. When comboReady is also
							// set, a jump at -0x1E00 is launched and the combo is consumed.
							if (Game.comboInput != 1 && Game.comboInput != 7) {
								if (facingLeft ? Game.keyDown(4112) : Game.keyDown(8256)) {
									velX = facingLeft ? -0xD00 : 0xD00;
									break done;
								}

								if (isPushingEdge()) {
									handleJumpInput();
									break done;
								}

								setAnim(16);
								break done;
							}

							if (Game.comboReady) {
								setAnim(17);
								Game.resetKeys();
								startLock(4);
								velY = -0x1E00;
								Game.comboReady = false;
								Game.comboInput = -1;
							}
							break done;
						case 16: {
							if (!blockAllowed && holder == null) {
								controlActive = false;
								startFall(0);
								break done;
							}
							blockTimer = 0;
							controlActive = true;

							if (Game.comboInput != 1 && Game.comboInput != 7) {
								jumpSpeed = facingLeft ? 0xD0 : -0xD0;
							} else if (Game.comboReady) {
								setAnim(17);
								Game.resetKeys();
								startLock(4);
								velY = -0x1E00;
								Game.comboReady = false;
								Game.comboInput = -1;
							}
							// Control is handed back when the animation finishes, when any key in
							// 12368 is pressed, or when the actor is pushing an edge.
							if (!canReach() && !Game.keyPressed(12368) && !isPushingEdge()) {
								break done;
							}

							handleJumpInput();
							break done;
						}
						case 17:
						case 20:
						case 21:
						case 25:
						case 26:
						case 44:
							jumpRequested = true;
							break airborne;
						case 18:
						case 43:
						case 51:
							jumpRequested = true;
							actionReady = true;
							stunned = true;
							dashReady = true;
							if (selectedItem == 2) blocking = true;

							// Landing is entered when the centre or previous sector reads solid
							// (12 and above) or reads code 3. Code 3 selects the alternate
							// landing.
							if (targetIndex != 144 && centerCode >= 12 && bottomTile >= 12 && bottomTile != 23
									|| centerCode >= 12 || prevSector >= 12 || centerCode == 3 || prevSector == 3) {
								startLanding(centerCode == 3 || prevSector == 3);
								break done;
							}
							if (actionId == 7 && centerCode == 7) {
								applyAlignment(53, 40);
								velX = 0;
								velY = 0;
								break done;
							}
							accel = 0x600;
							// velX is set to 1 only for the resolveTiles call, so the tile probe
							// looks ahead in the facing direction. It is zeroed again straight
							// after.
							if (isOnSafeGround()) {
								applyAlignment(37, 32);
								velX = 1;
								resolveTiles(true);
								velX = 0;
								velY = 0x600;
								accel = 0;
							} else if (isPushingEdge()) {
								// grab the ledge in front and leave a marker effect there
								if (jumpRequested && targetIndex != 144 && ammo != 0 && !fragile
										&& (!facingLeft ? leftCode == 20 : leftClear == 20)) {
									ammo = 0;
									accel = 0;
									jumpSpeed = 0;
									velY = 0;
									velX = 0;

									// The actor snaps to the grid column on the side being faced,
									// with tiles 24 units wide. For example, bounds[2] = 100 gives
									// 100 / 24 * 24 + 23 = 95, the last unit of that column.
									if (facingLeft) posX = bounds[0] / 24 * 24 + 1;
									else posX = bounds[2] / 24 * 24 + 24 - 1;

									initEffect(8, 7, 17, 201);
									spawned.facingLeft = facingLeft;
									// kind2 and posY carry the position scaled by 256 (<< 8),
									// alongside the plain posX and posY2.
									spawned.kind2 = posX << 8;
									spawned.posY = posY2 << 8;
									spawned.posX = posX;
									spawned.posY2 = posY2;
									spawned.accel = 0;
									spawned.jumpSpeed = 0;
									spawned.velY = 0;
									spawned.velX = 0;
									spawned.computeBounds();
									Game.addActor(spawned);
									setAnim(145);
									break done;
								}
								if (velX != 0) velX = velX > 0 ? 0x200 : -0x200;
							}
							if (state != 43 && canReach()) {
								setAnim(43);
							}
							break done;
						case 19:
							velY = 0;
							velX = 0;
							if (canReach()) {
								setAnim(20);
								velX = facingLeft ? -0xA00 : 0xA00;
								velY = -0x1400;
							}
							break done;
						case 22:
							velY = 0;
							velX = 0;
							if (canReach()) {
								setAnim(23);
								velX = facingLeft ? 0xA00 : -0xA00;
								velY = -0x1800;
							}
							break done;
						case 23:
						case 27:
						case 30:
						case 123:
						case 124:
							break airborne;
						case 24:
							velY = 0;
							velX = 0;
							if (canReach()) {
								if (Game.effectsEnabled()) releaseChild();
								setAnim(25);
								velX = facingLeft ? -0xA00 : 0xA00;
								velY = -0x1400;
							}
							break done;
						case 33:
							controlActive = true;
							if (Game.effectsEnabled()) {
								if (target == null) spawnEffect(8, 7, 5, delay - 1);
								target.facingLeft = facingLeft;
								target.posX = posX;
								target.posY2 = posY2;
							}
							if (centerCode != 13 && centerCode != 12 && centerCode != 24 && centerCode != 25
									&& centerCode != 26 && centerCode != 27 && centerCode != 14
									&& centerCode != 15 && centerCode != 16 && centerCode != 17) {
								if (Game.effectsEnabled()) releaseChild();
								setAnim(51);
							}
							break done;
						case 35:
							if (target2 == null) startFall(0);
							break done;
						case 36:
							if (Game.keyPressed(33024)) startFall(velY);
							break done;
						case 37:
							if (facingLeft) {
								// These lines align the actor's edge to the 24-unit grid. For
								// example, bounds[0] = 50 gives 50 % 24 = 2, so posX moves 2 to
								// the left.
								if (bounds[2] % 24 != 0) posX += 24 - (bounds[2] % 24);
							} else if (bounds[0] % 24 != 0) {
								posX -= bounds[0] % 24;
							}
							if (!isOnSafeGround()) {
								setAnim(36);
								velY = 0;
							}
							if (canReach()) flags |= 0x40;
							break done;
						case 38:
						case 40:
							if (!blockAllowed && holder == null) {
								controlActive = false;
								startFall(0);
								break done;
							}

							if (state == 38) {
								velX = facingLeft ? -0x1200 : 0x1200;
							}

							if (isPushingEdge() && velX != 0) {
								velX = 0;
								applyAlignment(state, 4);
							}

							if (canReach()) {
								velX = 0;

								setAnim(targetIndex == 89 ? 89 : 0);

								if (state == 0) {
									computeGroundOffset();
									if (actionId > 12) setAnim(89);
								}
							}
							break done;
						case 39:
						case 85:
						case 86:
							if (target2 == null) handleJumpInput();
							controlActive = true;
							break done;
						case 41:
							actionReady = true;
							accel = 0x200;
							if ((facingLeft ? Game.keyDown(4112) : Game.keyDown(8256)) && velY < 0) {
								stunned = true;
								if (canReach()) {
									// look for a solid block with free space above it and beside it
									int found = 0;
									// The search starts at the row 12 units below the top of the
									// bounds and looks at the column 6 units past the facing edge.
									// nextCol is the column back toward the actor.
									int row = (bounds[1] + 12) / 24;
									int col;
									int nextCol;
									if (facingLeft) {
										col = (bounds[0] - 6) / 24;
										nextCol = col + 1;
									} else {
										col = (bounds[2] + 6) / 24;
										nextCol = col - 1;
									}
									// row -= step subtracts 0 and then 1, so the scan checks the
									// start row and then the row above it. It needs a solid block
									// (19 and above) with empty tiles above it and in the
									// neighbouring column.
									for (int step = 0; step < 2; step++) {
										row -= step;
										if (Game.tileAt(col, row) >= 19 && Game.tileAt(col, row - 1) <= 0
												&& Game.tileAt(nextCol, row) <= 0 && Game.tileAt(nextCol, row - 1) <= 0) {
											found = 1;
											break;
										}
									}
									if (found != 0 && tryWallStep()) {
										accel = 0;
										velY = 0;
										velX = 0;
									}
								}
								break done;
							}
							stunned = false;
							velX = 0;
							velY = 0x600;
							applyAlignment(42, 36);
							break done;
						case 42:
							if (Game.keyDown(16388) || facingLeft && Game.keyDown(8264) || !facingLeft && Game.keyDown(4114)) {
								setAnim(113);
								initEffect(8, 7, 17, 201);
								spawned.facingLeft = facingLeft;
								spawned.kind2 = posX << 8;
								spawned.posY = posY2 << 8;
								spawned.posX = posX;
								spawned.posY2 = posY2;
								spawned.accel = 0;
								spawned.jumpSpeed = 0;
								spawned.velY = 0;
								spawned.velX = 0;
								spawned.computeBounds();
								Game.addActor(spawned);
							}
							if ((facingLeft ? leftClear : leftCode) != 20) {
								startFall(0);
							}
							if (centerCode >= 19) {
								handleJumpInput();
							}
							break done;
						case 45:
							if (actionId != 5) {
								posY2 = bounds[3];
								setAnim(51);
								break done;
							}
							// The actor is snapped to the centre of its current tile row. For
							// example, bounds[1] = 50 gives 50 / 24 * 24 + 12 = 60.
							posY2 = bounds[1] / 24 * 24 + 12;
							velX = 0;

							if (selectedItem == 1 && Game.keyPressed(65568)) {
								setAnim(49);
								computeBounds();
								handleAiming();
							} else if (Game.keyPressed(65568)) {
								setAnim(47);
								break done;
							}

							if (facingLeft ? Game.keyDown(4112) : Game.keyDown(8256)) {
								setAnim(45);
								velX = facingLeft ? -0x600 : 0x600;
								break done;
							}

							if (facingLeft ? Game.keyPressed(8256) : Game.keyDown(4112)) {
								facingLeft = !facingLeft;
								break done;
							}

							if (canReach()) {
								setAnim(46);
							}
							break done;
						case 46:
						case 49:
							if (selectedItem == 1) {
								setAnim(49);
							} else {
								requestMode(0);
								setAnim(46);
							}

							if (target2 != null && target2.kind == 22 && target2.state == 28) {
								if (Game.keyPressed(1)) {
									Game.changeState(16);
									Game.menu.open(2);
								}

								if (state == 49) {
									handleAiming();
								}

								if (state != 49 && state != 50 && Game.keyPressed(65568)) {
									setAnim(47);
									break done;
								}

								if (Game.keyDown(33024)) {
									setAnim(51);
									break done;
								}

								if (!Game.keyDown(16388) && (facingLeft ? !Game.keyDown(2) : !Game.keyDown(8))) {
									if (facingLeft ? Game.keyPressed(8256) : Game.keyDown(4112)) {
										facingLeft = !facingLeft;
									}
									break done;
								}

								setAnim(26);
								break done;
							}

							if (actionId != 5) {
								posY2 = bounds[3];
								setAnim(51);
								break done;
							}
							posY2 = bounds[1] / 24 * 24 + 12;
							velX = 0;

							if (Game.keyPressed(1)) {
								Game.changeState(16);
								Game.menu.open(2);
							}

							if (state == 49) {
								handleAiming();
							}

							if (state != 49 && state != 50 && Game.keyPressed(65568)) {
								setAnim(47);
								break done;
							}

							if (Game.keyDown(33024)) {
								posY2 = bounds[3];
								setAnim(51);
								break done;
							}

							if (facingLeft ? Game.keyDown(4112) : Game.keyDown(8256)) {
								setAnim(45);
								break done;
							}

							if (facingLeft ? Game.keyPressed(8256) : Game.keyDown(4112)) {
								facingLeft = !facingLeft;
							}
							break done;
						case 47:
						case 48:
							velX = 0;
							if (canReach()) {
								setAnim(46);
							}
							break done;
						case 50:
							if (canReach()) {
								setAnim(49);
							}
							break done;
						case 52:
						case 53:
						case 55:
						case 56:
						case 81:
						case 82:
							if (!canReach()) break done;
							if (state == 52) {
								facingLeft = !facingLeft;
								Game.resetKeys();
								break;
							}
							if (state == 56) {
								// This alignment value is taken before facingLeft is flipped, so
								// it reflects the facing held on entry.
								int alignment = facingLeft ? 0x800 : 0x1000;
								facingLeft = !facingLeft;
								posX = facingLeft ? bounds[0] : bounds[2];
								velX = facingLeft ? -0x800 : 0x800;
								velY = -0x200;
								if (!Game.keyDown(10) && !Game.keyDown(10) && !Game.keyPressed(10) && !Game.keyPressed(10)) {
									applyAlignment(51, alignment);
									break done;
								}
								applyAlignment(25, alignment);
								break done;
							}
							break;
						case 54:
						case 80:
							break;
						case 58:
							if (phase2 == 1 && health == 0) {
								timers[1] = 0;
								target = null;
								Game.playSound(12);
							}
							velX >>= 2;
							velY = 0;
							accel = 0;
							if (canReach()) {
								Game.changeState(12);
							}
							return;
						case 59:
						case 60:
						case 61:
						case 62:
						case 83:
						case 96:
						case 97:
						case 98:
						case 99:
						case 100:
						case 133:
						case 137:
						case 151:
							break done;
						case 64:
							if (canReach()) {
								setAnim(68);
							}
							break done;
						case 144:
							velY = 0;
							velX = 0;
							if (canReach()) {
								posY2 = bounds[3];
								setAnim(51);
							}
						// State 144 has no break, so after its own work it also runs the state 65
						// body in the same tick. The 65 body then picks 74 or 68 over any 51 just
						// set, whenever canReach is still true.
						case 65:
							velY = 0;
							velX = 0;
							if (canReach()) {
								if (Game.keyDown(127999)) {
									setAnim(74);
								} else {
									setAnim(68);
								}
							}
							break done;
						case 66:
							velY = 0;
							velX = 0;
							if (canReach()) {
								if (Game.keyDown(127999)) {
									setAnim(74);
								} else {
									setAnim(68);
								}
							}
							break done;
						case 68:
							if (!Game.keyPressed(127999) && !Game.keyDown(127999)) break done;
							setAnim(66);
							break done;
						case 69:
							if (targetIndex != 72 || Game.keyDown(16388) || facingLeft && Game.keyDown(4114) || !facingLeft && Game.keyDown(8264)) {
								setAnim(71);
							}
							dead = true;
							break done;
						case 70:
							// The pre-decrement means timer reaches 0 on the tick it was 1. The
							// hold also ends early when the tile beside the facing side at
							// mid-height is below 12.
							if (--timer == 0 || Game.tileAt((posX + (facingLeft ? -12 : 12)) / 24, (posY2 + 12) / 24) < 12) {
								releaseChild();
								posY2 += bounds[3] - bounds[1];
								startFall(0);
							}
							if (!Game.keyDown(16388) && (!facingLeft || !Game.keyDown(4114)) && (facingLeft || !Game.keyDown(8264))) {
								break done;
							}
							releaseChild();
							setAnim(71);
							break done;
						case 71:
							if (canReach()) {
								posX += facingLeft ? -12 : 12;
								applyAlignment(actionId > 12 ? 89 : 0, 9);
							}
							break done;
						case 72:
							if (canReach()) {
								setAnim(69);
							}
							break done;
						case 74:
							if (Game.keyReleased(127999)) {
								// The jump launch depends on how long the charge lasted: phase2 up
								// to 3 gives a high short hop, up to 8 gives a medium one, and
								// above 8 gives a long flat leap.
								if (phase2 <= 3) {
									posX += facingLeft ? -20 : 20;
									posY2 -= 20;
									velX = facingLeft ? -0x900 : 0x900;
									velY = -0xF00;
								} else if (phase2 <= 8) {
									posX += facingLeft ? -20 : 20;
									posY2 -= 10;
									velX = facingLeft ? -0x700 : 0x700;
									velY = -0xA00;
								} else {
									posX += facingLeft ? -30 : 30;
									posY2 += 0;
									velX = facingLeft ? -0xD00 : 0xD00;
									velY = -0xF00;
								}
								setAnim(21);
								Game.resetKeys();
							}
							break done;
						case 76:
							if (canReach()) {
								applyAlignment(51, 32);
							}
							break done;
						case 77:
						case 78:
						case 79:
						case 163:
						case 164:
						case 166:
						case 167:
							blocking = false;
							updateAttack();
							if (canReach()) {
								if (queuedState != -1) {
									setAnim(queuedState);
									queuedState = -1;
								} else {
									handleJumpInput();
								}
							}
							break done;
						case 87:
							controlActive = true;
							break done;
						case 88:
						case 90:
							if (canReach()) {
								if (state == 88) setAnim(89);
								else setAnim(1);
							}
							break done;
						case 92:
						case 94:
						case 95:
							if (target2 == null) startFall(0);
							break done;
						case 93:
							accel = 0;
							jumpSpeed = 0;
							velY = 0;
							velX = 0;

							if (target2 == null) startFall(0);

							if (canReach()) {
								facingLeft = !facingLeft;
								velX = facingLeft ? -0xD00 : 0xD00;
								velY = actionId == 20 ? 0 : -0x1100;
								applyAlignment(44, 36);
								target2.setAnim(21);
								setAttached((Actor) null);
							}
							break done;
						case 101:
							if (canReach()) {
								setAnim(96);
							}
							break done;
						case 102:
							if (canReach()) {
								posX += facingLeft ? -36 : 36;
								setAnim(51);
							}
							break done;
						case 103:
							velY = 0;
							if (Game.keyPressed(65568)) {
								setAnim(104);
							}
							break done;
						case 104:
							velY = 0;
							if (canReach()) {
								setAnim(103);
							}
							break done;
						case 105:
							accel = 0;
							jumpSpeed = 0;
							velY = 0;
							velX = 0;
							if (canReach()) {
								setAnim(106);
							}
							break done;
						case 106:
							velX = facingLeft ? -0x500 : 0x500;
							velY = 0;
							accel = 0;
							jumpSpeed = 0;
							if (canReach()) {
								posX += facingLeft ? -45 : 45;
								posY2 += 72;
								setAnim(51);
							}
							break done;
						case 107:
							if ((Game.controlled.flags & 0x80) != 0) {
								if (selectedItem == 1 && cooldownA <= 0) {
									requestMode(0);
									handleJumpInput();
								} else {
									setAnim(0);
									handleJumpInput();
									Game.resetKeys();
								}
							}
							break done;
						case 108:
							if (Game.keyDown(12368)) {
								setAnim(0);
								handleJumpInput();
								break done;
							}
							handleAiming();
							break done;
						case 109:
							if (phase2 % 2 == 0) setAnim(107);
							break done;
						case 110:
							placeAt(8, posX, bounds[1] - 40);
							velY = 0;
							velX = 0;
							if (canReach()) {
								flags |= 0x40;
							}
							break done;
						case 111:
							velY = 0;
							if (canReach()) {
								Game.resetKeys();
								startFall(0);
							}
							break done;
						case 113:
						case 145:
							accel = 0;
							jumpSpeed = 0;
							velY = 0;
							velX = 0;

							if (canReach()) {
								facingLeft = !facingLeft;
								velX = facingLeft ? -0xD00 : 0xD00;
								velY = actionId == 20 ? 0 : -0x1100;

								if (velY == 0) {
									startFall(0);
								} else {
									applyAlignment(44, 36);
								}
							}
							break done;
						// State 116 sets accel and falls through into the shared 114/115/152
						// handling. It takes the followTarget branch without waiting for canReach.
						case 116:
							accel = 0x600;
						case 114:
						case 115:
						case 152:
							if (state == 152 && target2 == null) {
								if (centerCode == 20) {
									accel = 0;
									velY = 0;
								}
								break done;
							}

							if (state == 116) {
								followTarget();
								break done;
							}

							if (canReach()) {
								flags |= 0x40;
								followTarget();
							}
							break done;
						case 117:
						case 118:
							current = null;
							detachCurrent();
							break done;
						case 119:
							velX = 0;
							velY = 0;
							if (canReach()) {
								setAnim(121);
							}
							break done;
						case 121:
							velX = facingLeft ? 0x900 : -0x900;
							if (canReach()) {
								handleJumpInput();
							}
							break done;
						case 122:
							if (phase2 == 1 && health == 0) {
								if (target2.target != null) target2.releaseChild();

								// This aims to land ahead of the target: the gap to the target's
								// position 9 ticks from now, divided over 8 ticks.
								velX = (target2.kind2 + target2.velX * 9 - kind2) / 8;
								velY = (target2.posY + target2.velY * 9 - posY) / 8;
							}
							if (canReach()) {
								current = null;
								setAttached((Actor) null);
								setAnim(123);

								velX = facingLeft ? -0x1400 : 0x1400;
								velY = -0x1400;
							}
							break done;
						case 131:
						case 132:
							if (target == null && phase2 >= 6) spawnAtTarget(17, 45);
							velY = 0;
							velX = 0;
							if (canReach()) {
								flags |= 0x40;
							}
							break done;
						case 135:
							accel = 0;
							jumpSpeed = 0;
							velY = 0;
							velX = 0;

							if (canReach()) {
								facingLeft = !facingLeft;
								setAnim(133);
							}
							break done;
						case 136:
							if (canReach()) {
								flags |= 0x40;
							}
							break done;
						case 143:
							velY = 0;
							velX = 0;
							if (canReach()) {
								if (target2 != null) target2.delay = delay - 1;
								setAnim(144);
							}
							break done;
						case 146:
							delay = 99;
							if (Game.keyDown(33024)) {
								setAnim(147);
							}
							break done;
						case 147:
							if (canReach()) {
								setAnim(0);
							}
							break done;
						case 148:
							if (blockAllowed) {
								handleJumpInput();
								break done;
							}
							// The post-decrement means the first tick with timer at 0 already
							// falls. Leaving hold also drops the actor 25 units.
							if (timer-- > 0 && centerCode == 3) {
								if (Game.keyDown(4112)) {
									facingLeft = true;
									setAnim(149);
									break done;
								}
								if (Game.keyDown(8256)) {
									facingLeft = false;
									setAnim(149);
									break done;
								}
								if (!Game.keyPressed(16388) && (!facingLeft || !Game.keyPressed(2)) && (facingLeft || !Game.keyPressed(8))) {
									break done;
								}
								setAnim(19);
								break done;
							}
							startFall(0);
							posY2 += 25;
							break done;
						case 149:
							velX = facingLeft ? -0xA00 : 0xA00;
							if (leftClear >= 12 && velX < 0) velX = 0;
							if (leftCode >= 12 && velX > 0) velX = 0;
							if (blockAllowed) {
								handleJumpInput();
								break done;
							}
							if (centerCode != 3) {
								startFall(0);
								break done;
							}
							if (!Game.keyPressed(16388) && (!facingLeft || !Game.keyPressed(2)) && (facingLeft || !Game.keyPressed(8))) {
								if (Game.keyDown(4112)) {
									facingLeft = true;
									setAnim(149);
								} else if (Game.keyDown(8256)) {
									facingLeft = false;
									setAnim(149);
								}
								if (canReach()) {
									accel = 0;
									jumpSpeed = 0;
									velY = 0;
									velX = 0;
									timer = 18;
									setAnim(148);
								}
								break done;
							}
							setAnim(19);
							break done;
						// State 153 zeroes all motion and then falls through to the 154/155 check,
						// which hands control back on canReach.
						case 153:
							accel = 0;
							jumpSpeed = 0;
							velY = 0;
							velX = 0;
						case 154:
						case 155:
							if (canReach()) {
								handleJumpInput();
							}
							break done;
						case 159:
						case 160:
						case 161:
							if (canReach()) {
								if (holder == null) {
									// Without a holder, the actor climbs 24 units per row: 1 row
									// for state 159, up to 3 rows for state 161. It also moves
									// half its width forward.
									posY2 -= (state - 159 + 1) * 24;
								} else {
									posY2 = holder.bounds[1] + 1;
								}
								posX += !facingLeft ? (bounds[2] - bounds[0]) / 2 : -(bounds[2] - bounds[0]) / 2;
								applyAlignment(0, 9);
							}
							break done;
						default:
							if (canReach() && !handleJumpInput()) {
								startFall(0);
							}
							break done;
						}

						// hanging: states 52 and 54/80 arrive here
						if (Game.keyDown(12378)) {
							velY = 0;
							if (!facingLeft && Game.keyDown(4114) || facingLeft && Game.keyDown(8264)) {
								setAnim(56);
								break done;
							}
							setAnim(52);
							break done;
						}
						if (actionId == 7 && Game.keyDown(16388)) {
							setAnim(80);
							velY = -0x600;
							break done;
						}
						if (Game.keyDown(33024)) {
							if (blockAllowed) {
								applyAlignment(0, 0x2001);
								facingLeft = !facingLeft;
								velY = 0;
								Game.resetKeys();
								break done;
							}
							if (centerCode != 7 && prevSector != 7) {
								startFall(0xA00);
								break done;
							}
							setAnim(55);
							velY = 0x800;
							break done;
						}
						if (Game.keyPressed(65568)) {
							setAnim(81);
							velY = 0;
							break done;
						}
						setAnim(54);
						velY = 0;
						break done;
					}

					// airborne states
					actionReady = true;
					stunned = true;
					dashReady = true;
					if (selectedItem == 2) blocking = true;
					accel = 0x600;
					// The launch velocity is applied only on the first tick of phase 1, when
					// health is 0, and not in state 21.
					if (phase2 == 1 && health == 0 && state != 21) {
						if (state == 23) {
							velX = facingLeft ? 0xA00 : -0xA00;
						} else if (state == 30) {
							velX = facingLeft ? 0x500 : -0x500;
						} else if (state == 17) {
							velX = facingLeft ? -0x1300 : 0x1300;
						} else if (state == 44) {
							velX = facingLeft ? -0xD00 : 0xD00;
						} else if (state == 27) {
							velX = 0;
						} else {
							velX = facingLeft ? -0xA00 : 0xA00;
						}
						if (state == 23) {
							velY = -0x1800;
						} else if (state == 124) {
							velY = -0x1700;
						} else if (state == 44) {
							velY = -0x1100;
						} else if (state == 17) {
							velY = -0x1E00;
						} else {
							velY = -0x1400;
						}
					}
					if (isPushingEdge()) {
						// grab the ledge in front and leave a marker effect there
						if (jumpRequested && targetIndex != 144 && ammo != 0 && !fragile
								&& (!facingLeft ? leftCode == 20 : leftClear == 20)) {
							ammo = 0;
							accel = 0;
							jumpSpeed = 0;
							velY = 0;
							velX = 0;

							if (facingLeft) posX = bounds[0] / 24 * 24 + 1;
							else posX = bounds[2] / 24 * 24 + 24 - 1;

							initEffect(8, 7, 17, 201);
							spawned.facingLeft = facingLeft;
							spawned.kind2 = posX << 8;
							spawned.posY = posY2 << 8;
							spawned.posX = posX;
							spawned.posY2 = posY2;
							spawned.accel = 0;
							spawned.jumpSpeed = 0;
							spawned.velY = 0;
							spawned.velX = 0;
							spawned.computeBounds();
							Game.addActor(spawned);
							setAnim(145);
							break done;
						}
						if (state == 25 || state == 30 || state == 17 || state == 21) {
							velX = velX > 0 ? 0x200 : -0x200;
						}
					}
					// An actionId of 20 or above cancels any upward motion and turns it into a
					// fall.
					if (actionId >= 20 && velY < 0) {
						startFall(0);
					}
					if (state == 123) {
						Game.resetKeys();
					}
					if (state == 123) {
						stunned = false;
					}
					if (velY > 0 && (centerCode >= 12 && bottomTile >= 12 && bottomTile != 23 || centerCode >= 12 || prevSector >= 12)) {
						startLanding(false);
					}
					if (actionId == 7 && centerCode == 7) {
						applyAlignment(53, 40);
						velX = 0;
						velY = 0;
						break done;
					}
					if (canReach()) {
						if (state == 17) {
							applyAlignment(18, 36);
						} else {
							applyAlignment(51, 36);
						}
						resolveTiles(true);
					}
					break done;
				}

				endLock();
				if (Game.effectsEnabled()) {
					spawnChildAt(7, facingLeft, posX, posY2);
				}
			}

			if (state == 89) velX = 0;

			if (Game.keyDown(33024) && attemptStrike()) {
				target = null;
			} else if (!handleJumpInput()) {
				target = null;
				controlActive = false;
				startFall(0);
			}
		}

		if (state != 11 && target != null && target.state == 14) {
			target = null;
		}

		// The tail only runs off the special tile code 2, unless the state is 131 or 132.
		// Otherwise the actor is forced into state 58 at the bottom.
		if (centerCode != 2 && actionId != 2 && !onSpecialTile() || state == 131 || state == 132) {
			if (actionId == 6 || centerCode == 6) {
				onEvent(18, 0, 0, this);
			}

			// Mode bits 8 and 4 suppress the block and item handling for one tick each. Each bit
			// is cleared as soon as it is consumed.
			if ((mode & 8) != 0) {
				blocking = false;
				mode &= ~8;
			} else if (mode == 0) {
				mode = 1;
			}

			if ((mode & 4) != 0) {
				mode &= ~4;
			} else if (blocking) {
				if (selectedItem == 2) {
					if (active != null) active.releaseChild();

					active = null;

					if (mode < 2) {
						requestMode(0);
					} else {
						// The centre is passed scaled by 128, which is the same as the midpoint
						// scaled by 256. Here + binds tighter than <<.
						selectTarget(bounds[0] + bounds[2] << 7, bounds[1] + bounds[3] << 7);

						if (active != null) {
							if (active.target == null) {
								active.spawnEffect(16, 15, 8, active.delay + 1);
								active.target.facingLeft = false;
							}

							active.target.posX = (active.bounds[0] + active.bounds[2]) / 2;
							active.target.posY2 = (active.bounds[1] + active.bounds[3]) / 2;
						}
					}
				}
				if (Game.keyPressed(65568) && (target2 == null || target2.kind != 10 || target2.state != 3)) {
					if (selectedItem == 0) {
						velX = 0;
						velY = 0;
						accel = 0;

						setAnim(state == 89 ? 91 : 77);
					} else if (selectedItem != 8 && (selectedItem != 1 || cooldownA <= 0) || state == 108) {
						if (selectedItem == 2) {
							if (active != null) {
								if (active.isValid()) {
									if (blockAllowed) {
										velX = 0;
										velY = 0;
										accel = 0;
										setAnim(114);
									} else {
										setAnim(116);
									}
								} else {
									active.releaseChild();
									active = null;
								}
							} else if (blockAllowed) {
								velX = 0;
								velY = 0;
								accel = 0;
								setAnim(115);
							}
							alertLevel2 = 8;
						} else if (selectedItem == 4 && comboCount2 > 0) {
							setAnim(2);
							comboCount2--;
							if (comboCount2 <= 0) {
								requestMode(0);
							}
							Game.resetKeys();
						}
					} else {
						velX = 0;
						velY = 0;
						accel = 0;

						setAnim(108);
						Game.resetKeys();

						aimAngle = 90;
						// With a round-to-nearest over 20-degree steps from 30 degrees, aimAngle
						// 90 gives (90 - 30 + 10) / 20 = 3.
						phase2 = (aimAngle - 30 + 20 / 2) / 20;
						computeBounds();

						handleAiming();
					}
				} else if (Game.keyPressed(1)) {
					Game.changeState(16);
					Game.menu.open(2);
				}
			}

			if (actionId == 7 || actionId == 9) {
				controlActive = false;
			}

			if (controlActive) {
				if (Game.keyPressed(16398)) {
					if (current != null && current.kind == 21 && Game.keyPressed(16388) && (blockAllowed || holder != null)) {
						setAnim(27);
						velY = 0;
					} else if (!Game.keyPressed(16388) && (!facingLeft || !Game.keyPressed(2)) && (facingLeft || !Game.keyPressed(8))) {
						if (!facingLeft && Game.keyPressed(2) || facingLeft && Game.keyPressed(8)) {
							if (!blockAllowed && holder == null) {
								setAnim(23);
							} else if (state != 89 && state != 40 && state != 38) {
								setAnim(22);
							} else if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12) {
								setAnim(22);
							}
							velY = 0;
						}
					} else {
						velY = 0;
						if (Game.modeTimer > 0) {
							setAnim(3);
						} else if (state != 15 && state != 16) {
							if (state != 89 && state != 40 && state != 38) {
								if (!blockAllowed && holder == null) {
									setAnim(25);
								} else {
									setAnim(24);
								}
							} else if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12) {
								setAnim(24);
							}
						} else {
							setAnim(17);
							Game.resetKeys();
						}
					}

					velX = 0;
					Game.resetKeys();
				} else if ((facingLeft && Game.keyTapped(8256) || !facingLeft && Game.keyTapped(4112)) && Game.modeTimer > 0) {
					setAnim(30);
					velX = 0;
					velY = 0;
				}
			}

			if (actionReady) {
				if (centerCode == 10) {
					applyAlignment(61, 137);
					velX = 0;
					velY = 0;
					accel = 0;
				} else if (actionId != 9 && sideTile != 9 || bottomTile != 9) {
					if (stunned && (tryWallStep() || trySpawnGate())) {
						velX = 0;
						velY = 0;
						accel = 0;
					}
				} else if (Game.keyPressed(16388) || state == 51) {
					applyAlignment(61, 40);
					velX = 0;
					velY = 0;
					accel = 0;
				}
			}

			if (dead && Game.keyPressed(33024)) {
				startFall(0xA00);
				if (target != null && target.kind == 14) {
					releaseChild();
				}
			}

			if (climbing && Game.keyDown(4112) || attacking && Game.keyDown(8256)) {
				applyAlignment(51, 32);
				posX += facingLeft ? -24 : 24;
				velX = facingLeft ? -0x600 : 0x600;
				velY = -0x200;
			}

			if (jumpRequested && (Game.keyDown(16388) || Game.keyPressed(16388)
					|| facingLeft && (Game.keyDown(8264) || Game.keyPressed(8264))
					|| !facingLeft && (Game.keyDown(4114) || Game.keyPressed(4114)))) {
				ammo = 1;
				Game.resetKeys();
			}

			if (dashReady && actionId == 5) {
				setAnim(46);
				accel = 0;
				jumpSpeed = 0;
				velY = 0;
				velX = 0;
				posY2 = bounds[1] / 24 * 24 + 12;
			}

			if ((centerCode == 13
					|| centerCode == 12
					|| centerCode == 24
					|| centerCode == 25
					|| centerCode == 26
					|| centerCode == 27
					|| centerCode >= 14 && centerCode <= 17 && Game.keyPressed(33024))
					&& state != 33 && state != 24 && state != 25) {
				resetState();
			}
			return;
		}

		velY = 0;
		accel = 0;
		setAnim(58);
	}
}
