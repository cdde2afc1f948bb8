public final class Actor {

    public int typeId;
    public int subType;
    public int flags;
    public int animIndex = -1;
    public int state = -1;
    public int stepCount;
    public int frameDelay;
    public int frameCount;
    public int[] bounds;
    public int[] hitBox;
    public int[] extraBox;
    public boolean dirty;
    public Actor target;
    // Parent/child relationship used for attached characters.
    public Actor target2;
    public Actor body;
    public int velX;
    public int velY;
    public int jumpSpeed;
    public int accel;
    public int posX;
    public int posY2;
    public int anchorX = 0;
    public int accum;
    public int stepSize = 10;
    public int layer = 1;
    public boolean facingLeft;
    public int subKind;
    public int kind;
    public int attackTarget;
    public int delay;
    public int mode;
    public int param;
    public int energy;
    public int ammo;
    public int phase;
    private int baseX;
    private int hitCount;
    public static boolean enabled = false;
    public static int[] timers;
    public static Actor spawned;
    /**
     * 33024 appears twice, and it is also tested in stepBehavior as a held key.
     */
    static final int[] actionKeys = {77, 166, 167, 33024, 33024};
    private static int bonusBits;
    private static int bonusCount;
    public static final int[] animTable = {0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 10, 16, 17, 21, 22, 23, 10,
            24, 25, 26, 27, 28, 29, 26, 26, 22, 6, 31, 32, 20, -1, -1, -1};
    private static int bonusCount2;
    public static int actionTimer;
    public static int activeIndex;
    public static int modeIndex;
    public static int aimAngle = 90;
    public static int biteCount;
    public static boolean autoPlay;
    public static boolean holdActive = false;
    public static boolean muted = false;
    public static final int[] limitTable = {150, 200, 250};
    public static final int[] delayTable = {50, 40, 30};
    public static final int[] durationTable = {80, 60, 40};
    public static final int[] rewardTable = {20, 30, 30};
    public static final int[] bonusTable = {10, 20, 30};
    public static int engageMode = 0;
    static final int[] stepTable = {40, 30, 20};
    public static Actor cameraTarget;
    private boolean alerted = false;
    public static int comboCount = 0;
    public static boolean finished = false;
    public static final int[] chargeTicks = {15, 10, 5};
    public static final int[] ammoSteps = {15, 10, 5};
    public static int cooldownA;
    public static int comboCount2;
    public static boolean eventActive = false;
    public static int eventValue;

    private void stepChaseState() {
        dirty = true;
        switch (state) {
            case 0:
            case 1:
                if (isGroundState(Game.player.state) && boxesOverlap(Game.player.bounds, bounds)) {
                    if (Game.isFlagSet(2)) {
                        Game.clearFlag(2);
                        if (Game.queueMessage(0, 0, 61, -1)) {
                            Game.setGameState(21);
                        }
                    }
                    // The gauge rises by a per-difficulty step: 40, 30 or 20. It is capped at 100
                    // for a player of kind 25, else at Game.gaugeMax.
                    timers[1] += stepTable[Game.difficulty];
                    if (Game.player.kind == 25) {
                        if (timers[1] > 100) {
                            timers[1] = 100;
                        }
                    } else if (timers[1] > Game.gaugeMax) {
                        timers[1] = Game.gaugeMax;
                    }
                    setAnim(10);
                    Game.playSound(9);
                }
                break;

            case 2:
                if (boxesOverlap(Game.player.bounds, hitBox)) {
                    Game.player.onEvent(4, 0, 0, this);
                } else {
                    if (boxesOverlap(Game.player.hitBox, bounds)) {
                        setAnim(3);
                    }
                    facingLeft = posX < Game.player.posX;
                }
                break;

            case 3:
                if (isAnimDone()) {
                    setAnim(4);
                }
                break;

            case 4:
                if (isAnimDone()) {
                    flags &= ~16;
                }
                break;

            case 5:
                resolveTiles(true);
                if (isPushingEdge()) {
                    facingLeft = !facingLeft;
                    // Reverses at edges at a fixed speed of 2048. It stops and idles once the
                    // player is more than 120 units away in x, and state 6 resumes under 120.
                    velX = facingLeft ? -2048 : 2048;
                }
                if (Math.abs(Game.player.posX - posX) > 120) {
                    velX = 0;
                    setAnim(6);
                }
                break;

            case 6:
                if (Math.abs(Game.player.posX - posX) < 120) {
                    facingLeft = posX < Game.player.posX;
                    velX = facingLeft ? -2048 : 2048;
                    setAnim(5);
                }
                break;

            case 7:
            case 10:
            case 12:
                if (isAnimDone()) {
                    Game.removeActor(this);
                }
                break;

            case 11:
                if (isGroundState(Game.player.state) && boxesOverlap(bounds, Game.player.bounds)) {
                    if (Game.auxActor.state == 18) {
                        Game.auxActor.setAnim(19);
                    }
                    setAnim(12);
                    Game.playSound(9);
                    if (Game.queueMessage(0, 0, 32, -1)) {
                        Game.setGameState(21);
                    }
                    Game.player.setAnim(112);
                    Game.resetInput();
                    // All three locals are the player, so this zeroes the player's accel,
                    // jumpSpeed, velY and velX.
                    Actor first = Game.player; Actor second = Game.player; Actor third = Game.player;
                    Game.player.accel = 0; third.jumpSpeed = 0; second.velY = 0; first.velX = 0;
                }
                break;

            case 13:
                if (isGroundState(Game.player.state) && boxesOverlap(bounds, Game.player.bounds)) {
                    setAnim(14);
                    Game.player.setAnim(112);
                    Game.playSound(9);
                    Game.resetInput();
                    Actor first = Game.player; Actor second = Game.player; Actor third = Game.player;
                    Game.player.accel = 0; third.jumpSpeed = 0; second.velY = 0; first.velX = 0;
                }
                break;

            case 14:
                Game.resetInput();
                if (isAnimDone()) {
                    Game.setGameState(17);
                    Game.removeActor(this);
                    Game.endActor.setAnim(21);
                }
                break;

            case 15:
                // Refill happens only if either counter is below its per-difficulty value. This
                // stops a full player from retriggering every frame.
                if (isGroundState(Game.player.state) && (comboCount2 != ammoSteps[Game.difficulty] || cooldownA != chargeTicks[Game.difficulty])
                        && boxesOverlap(Game.player.bounds, bounds)) {
                    comboCount2 = ammoSteps[Game.difficulty];
                    cooldownA = chargeTicks[Game.difficulty];
                    Game.player.setAnim(112);
                    Actor first = Game.player; Actor second = Game.player; Actor third = Game.player;
                    Game.player.accel = 0; third.jumpSpeed = 0; second.velY = 0; first.velX = 0;
                    Game.playSound(9);
                    setAnim(16);
                }
                break;

            case 16:
                if (isAnimDone()) {
                    setAnim(15);
                    if (Game.queueMessage(0, 0, 79, -1)) {
                        Game.setGameState(21);
                    }
                }
                break;
        }
    }


    public final void spawnBurst() {
        for (int i = 0; i < 4; i++) {
            // initEffect is expected to set spawned. Four copies are spaced 10 units apart in x
            // with motion zeroed.
            initEffect(28, 28, 9, 300);
            spawned.posX = posX + (i * 10);
            spawned.posY2 = posY2;
            Actor first = spawned; Actor second = spawned; Actor third = spawned;
            spawned.accel = 0; third.jumpSpeed = 0; second.velY = 0; first.velX = 0;
            spawned.computeBounds();
            Game.addActor(spawned);
        }
    }

    private void stepAttackState() {
        switch (state) {
            case 0:
                if (Game.player.state != 6 && boxesOverlap(bounds, Game.player.bounds)) {
                    // Bounces the player upward from fallSpeed plus 768. Note there is no break,
                    // so the companion check below also runs for state 0.
                    Game.player.velY = 768 + Game.fallSpeed;
                    Game.player.onEvent(40, 0, 0, this);
                    setAnim(1);
                }

            	if (Game.companion != null) {
            		if(boxesOverlap(bounds, Game.companion.bounds)) {
            			Game.companion.setAnim(4);
            			setAnim(1);
            		}
            	}

                break;

            case 2:
                if (boxesOverlap(bounds, Game.player.bounds)) {
                    setAnim(state + 3);
                    Game.player.velY = 768 + Game.bounceSpeed;
                }
                if (boxesOverlap(bounds, Game.player.hitBox)) {
                    setAnim(state + 3);
                }
                break;
            case 3:
                if (isAnimDone()) {
                    // State 3 is certain inside this case, so spawnBurst always runs here before
                    // the move to anim 6.
                    if (state == 3) {
                        spawnBurst();
                    }
                    setAnim(state + 3);
                }
                break;
            case 7:
            case 12:
                // The player's position must lie inside the bounds. Otherwise, once the player
                // rises above this actor, the bite ends. State 7 ends the game state, while 12
                // just removes the actor.
                if (autoPlay && pointInBox(Game.player.posX, Game.player.posY2, bounds)) {
                    Game.player.setAnim(6);
                    Game.player.body.setAnim(1);
                    biteCount = -1;
                    autoPlay = false;
                    Game.removeActor(this);
                } else if (Game.player.posY2 < posY2 && Game.player.state != 6) {
                    biteCount = -1;
                    autoPlay = false;
                    if (state == 7) {
                        Game.setGameState(12);
                    } else {
                        Game.removeActor(this);
                    }
                }
                break;

            case 8:
                if (boxesOverlap(hitBox, Game.player.bounds)) {
                    setAnim(9);
                    Game.grantItem(4);
                    // Reaching 25 of item 4 fills timers[1] to 100.
                    if (Game.items[4] == 25) {
                        timers[1] = 100;
                    }
                }
                break;

            case 9:
                velX = posX < Game.player.posX ? 2560 : -2560;

                // Homes on the player: x at plus or minus 2560, y nudged by 512 toward the
                // player's vertical bounds.
                if (velY > Game.player.velY) {
                    velY -= 1536;
                }

                if (bounds[1] < Game.player.bounds[1]) {
                    velY = 512;
                } else if (bounds[3] > Game.player.bounds[3]) {
                    velY -= 512;
                }

                if (boxesOverlap(Game.player.bounds, bounds)) {
                    jumpSpeed = 0;
                    velY = 0;
                    velX = 0;
                    setAnim(16);
                }
                break;
            case 13:
            {
            	velY = Game.fallSpeed;
            	velX = posX < Game.player.posX ? 1280 : -1280;

                if (posY2 < Game.player.bounds[1]) {
                	velY += 1280;
                } else if (posY2 > Game.player.bounds[3]) {
                	velY -= 1280;
                }

                computeBounds();

                if (boxesOverlap(Game.player.bounds, bounds)) {
                    setAnim(14);
                }
            }
            break;
            case 14:

            	velY = Game.fallSpeed;
            	velX = 0;

            	if (isAnimDone()) {
        			Game.removeActor(this);

            		if (Game.queueMessage(5, 0, 50, -1)) {
            			Game.setGameState(21);
            		}
                }
            	break;

            case 15:
            	if (isAnimDone()) {
                    setAnim(13);
                }
                break;
            case 16:
                if (isAnimDone()) {
                    Game.removeActor(this);
                }
                break;
        }

        // Remove actors that are far below the camera
        if (attackTarget == -1 && posY2 > Game.cameraY + 380 + 190) {
            Game.removeActor(this);
        }
    }

    private void checkOffscreen() {
        if (attackTarget == -1 && posY2 > Game.cameraY + 380 + 190) {
            Game.removeActor(this);
        }
    }

    private void copyToPlayer() {
        Game.player.jumpSpeed = jumpSpeed;
        Game.player.accel = accel;
        Game.player.velX = velX;
        Game.player.velY = velY;
        Game.player.posX = posX;
        // The player's y is put at this actor's top bound, which sets the player on top of it.
        Game.player.posY2 = bounds[1];
        Game.player.facingLeft = facingLeft;
    }

    private void copyToParent() {
        target2.jumpSpeed = jumpSpeed;
        target2.accel = accel;
        target2.velX = velX;
        target2.velY = velY;
        target2.posX = posX;
        target2.posY2 = posY2;
        target2.facingLeft = facingLeft;
    }

    // Carried/ridden actor: moves with the player or its parent and mirrors its motion onto them.
    private void stepBehavior() {
        // While the player has this actor as target2 and is in state 58, this actor does nothing
        // this frame. It keeps its bounds and velocity unchanged and does not sync motion to the
        // player or its parent.
        if (Game.player.target2 == this && Game.player.state == 58) {
            return;
        }

        dirty = false;
        computeBounds();
        boolean flag = (Game.player.mode & 16) != 0;

        // baseX holds the id of the parent, resolved lazily. The lookup repeats each frame while
        // it returns null, and a baseX of -1 means no parent.
        if (target2 == null && baseX != -1) {
            setAttached(Game.findActor(baseX));
        }
        if (target2 != null) {
            // A parent in state 23 or 27 drops the attachment, so nothing is copied back to that
            // parent below.
            if (target2.state == 23 || target2.state == 27) {
                setAttached(null);
            }
        }
        // A kind-7 parent makes this actor the shared cameraTarget. That field is static, so the
        // last such actor stepped wins.
        if (target2 != null && target2.kind == 7) {
            cameraTarget = this;
        }
        switch (state) {
            case 0:
                velX = 0;
                // Bit 16 of the player's mode means "riding". Setting anim 1 can leave state
                // unchanged, so velX is set only if the state really became 1.
                if (flag && !isPushingEdge()) {
                    setAnim(1);
                    if (state == 1) {
                        velX = facingLeft ? -2560 : 2560;
                    }
                    Game.player.setAnim(28);
                } else if (Game.player.state != 58 && boxesOverlap(bounds, Game.player.bounds) && target2 == null) {
                    // Sets the player's delay to 101 as part of mounting.
                    Game.player.delay = 101;
                    flag = true;
                    Game.player.setAttached(this);
                    Game.player.setAnim(28);
                    Game.player.mode |= 16;
                }
                break;

            case 1:
                resolveTiles(true);

                if (isPushingEdge()) {
                    if (flag) {
                        Game.player.setAnim(28);
                    }
                } else {
                    // While cameraTarget is idle (state 0), this actor stops and aligns instead of
                    // moving on.
                    if (cameraTarget != null && cameraTarget.state == 0) {
                        velX = 0;
                        applyAlignment(0, 4);
                    } else {
                        if (target2 != null) {
                            flags |= 16;
                            if (target2.kind == 7) {
                                velX = facingLeft ? -3584 : 3584;
                                // With a kind-7 parent, the player drifting more than 280 units
                                // away in x ends the game with endReason 1.
                                if (Math.abs(Game.player.posX - posX) > 280) {
                                    Game.setGameState(13);
                                    Game.endReason = 1;
                                }
                            } else {
                                velX = facingLeft ? -3584 : 3584;
                                // The player is more than 100 units to the left. A riding player's
                                // speed takes over if it exceeds 2560 in magnitude; otherwise the
                                // speed is clamped to 2560 in the facing direction.
                                if (Game.player.posX - posX < -100) {
                                    if (flag) {
                                        velX = Math.abs(Game.player.velX) > 2560 ? Game.player.velX : (facingLeft ? -2560 : 2560);
                                    }
                                }
                            }
                        }
                        if (flag && Game.player.target2 == this) {
                            if (Game.player.state == 29 && (Game.isKeyDown(16388) || (facingLeft ? Game.isKeyDown(2) : Game.isKeyDown(8)))) {
                                setAnim(4);
                            } else if (Game.player.state == 29 && (Game.isKeyDown(33024) || (facingLeft ? Game.isKeyDown(128) : Game.isKeyDown(512)))) {
                                Game.player.setAnim(125);
                            } else {
                                // Speeds below 2560 in magnitude count as stalled.
                                if (Math.abs(velX) < 2560) {
                                    // Too slow to keep going: stop and go back to idle
                                    velX = 0;
                                    setAnim(0);
                                    Game.player.setAnim(28);
                                } else {
                                    int aimX = 0;
                                    if (facingLeft) {
                                        // jumpSpeed 0 at speeds beyond 3584 in magnitude,
                                        // otherwise plus or minus 256 toward the facing direction.
                                        // The sign always follows facingLeft.
                                        if (velX < -3584) {
                                            jumpSpeed = 0;
                                        } else {
                                            jumpSpeed = -256;
                                        }
                                    } else {
                                        if (velX > 3584) {
                                            jumpSpeed = 0;
                                        } else {
                                            jumpSpeed = 256;
                                        }
                                    }
                                    switch (Game.player.state) {
                                        case 125: {
                                            if (Game.player.isAnimDone()) {
                                                Game.player.setAnim(126);
                                            }
                                        }
                                        break;

                                        case 126:
                                            // spawnEffect is expected to set target. The next
                                            // lines dereference target without a further null
                                            // check.
                                            if (target == null) {
                                                spawnEffect(14, 13, 7, 302);
                                            }
                                            target.posY2 = bounds[1] - 20;
                                            target.posX = posX;
                                            target.facingLeft = false;
                                            // Clearing bit 0x80 on target keeps it shown while
                                            // held in state 126. State 127 sets the bit again.
                                            target.flags &= ~0x80;
                                            if (Game.isKeyDown(16388)) {
                                                Game.player.setAnim(127);
                                            }
                                            break;

                                        case 127:
                                            if (target != null) {
                                                target.flags |= 0x80;
                                            }
                                            if (Game.player.isAnimDone()) {
                                                Game.player.setAnim(29);
                                            }
                                            break;

                                        case 128:
                                            if (Game.player.isAnimDone()) {
                                                Game.player.setAnim(126);
                                            }
                                            break;

                                        default:
                                            Game.player.setAnim(29);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }

                break;

            case 3:
                // Halves velX each frame: 4096, 2048, 1024, ... until the animation ends.
                velX /= 2;
                if (isAnimDone()) {
                    setAnim(0);
                }
                break;

            case 4:
                velX = facingLeft ? -4608 : 4608;
                if (flag) {
                    Game.player.setAnim(129);
                }
                if (isAnimDone()) {
                    setAnim(1);
                }
                break;
        }

        // Synchronize data
        if (flag && Game.player.target2 == this) {
            copyToPlayer();
        }
        if (target2 != null) {
            copyToParent();
        }
    }

    // Trigger actors: react when the player (or companion) touches them.
    private void checkInteractions() {
        switch (state) {
            case 0:
                // Dismount: the player's target2 must be non-null while riding bit 16 is set,
                // because its bounds are read. The jump launches the player with velY -5120.
                if ((Game.player.mode & 16) != 0 && boxesOverlap(bounds, Game.player.target2.bounds)) {
                    bonusCount2 = Game.player.posY2;
                    Game.player.velX = Game.player.facingLeft ? -3584 : 3584;
                    Game.player.velY = -5120;
                    Game.player.mode &= ~16;
                    Game.player.setAnim(25);
                    Game.player.target2.setAnim(3);
                    // Setting 0x80 on the held object, the same bit that state 127 sets.
                    if (Game.player.target2.target != null) {
                        Game.player.target2.target.flags |= 0x80;
                    }
                    Game.player.setAttached(null);
                }
                break;
            case 1:
                if ((Game.player.mode & 0x80) != 0 && boxesOverlap(bounds, Game.player.target2.bounds)) {
                    if (Game.isKeyDown(16388) || Game.isKeyPressed(16388) || (Game.player.facingLeft ? Game.isKeyDown(2) : Game.isKeyDown(8))) {
                        Game.player.ammo = 1;
                        bonusCount2 = Game.player.posY2;
                    }
                }
                break;

            case 4:
                if (boxesOverlap(bounds, Game.player.bounds)) {
                    // popupTimer -1 keeps the text while the player overlaps. Once the player
                    // steps off, the text is cleared only when the timer is at or below 0.
                    Game.popupText = Game.getText(2 + Game.chapter, ammo);
                    Game.popupTimer = -1;
                } else if (Game.popupTimer <= 0) {
                    Game.popupText = null;
                }
                break;

            case 5:
                if (boxesOverlap(bounds, Game.player.bounds)) {
                    if (Game.isKeyDown(16388) || Game.isKeyPressed(16388) || (Game.player.facingLeft ? Game.isKeyDown(2) : Game.isKeyDown(8))) {
                        Game.player.setAnim(25);
                    }
                }
                break;

            case 6:
                if (boxesOverlap(bounds, Game.player.bounds)) {
                    muted = true;
                }
                break;

            case 7:
                if (boxesOverlap(bounds, Game.player.bounds)) {
                    muted = false;
                }
                break;

            case 9:
                // States 125 and 58 are excluded so the trigger fires once per entry rather than
                // each frame.
                if (Game.player.state != 125 && Game.player.state != 58 && boxesOverlap(bounds, Game.player.bounds)) {
                    Game.player.setAnim(125);
                    triggerSpecial();
                }
                break;

            case 10:
                // Resolves the linked actor lazily. This assigns target2 directly, bypassing
                // setAttached.
                if (target2 == null && baseX != -1) {
                    target2 = Game.findActor(baseX);
                }
                if (boxesOverlap(bounds, Game.player.bounds) && target2 != null) {
                    if (target2.state != 0) {
                        target2.setAnim(28);
                    }
                    Game.removeActor(this);
                }
                break;

            case 11:
                if (boxesOverlap(bounds, Game.player.bounds)) {
                    Actor other;
                    if (baseX != -1) {
                        other = Game.findActor(baseX);
                        if (other != null && other.kind == 27 && other.state == 0) {
                            other.flags &= ~0x20;
                        }
                    }
                    Game.removeActor(this);
                }
                break;

            case 12:
                if (boxesOverlap(bounds, Game.player.bounds)) {
                    Game.applyPickup(ammo);
                    Game.removeActor(this);
                }
                break;

            case 13:
            case 14:
                if (boxesOverlap(bounds, Game.player.bounds)) {
                    Actor other;
                    if (baseX != -1) {
                        other = Game.findActor(baseX);
                        if (other != null && other.kind == 22) {
                            other.flags |= 16;
                            if (state == 14) {
                                other.setAnim(10);
                            } else {
                                other.setAnim(9);
                            }
                        }
                    }
                    Game.removeActor(this);
                }
                break;

            case 15:
            {
            	Actor other;

            	if (baseX != -1) {
                    other = Game.findActor(baseX);

                    if (other != null) {
                        if (other.state == 0) {
                        	// Attaches only once the linked actor is in state 0. baseX is set to
                        	// -1 so the lookup is not repeated.
                        	setAttached(other);
                        	baseX = -1;
                        }
                    }
                }

            	if (target2 != null) {
            		if (target2.state == 0) {
            			// The player is attached while overlapping and detached on leaving, but
            			// only if no other actor already holds the player's target2.
            			if (Game.player.target2 == null) {
                            if (boxesOverlap(bounds, Game.player.bounds)) {
                                Game.player.setAttached(this);
                            }
            			} else if (Game.player.target2 == this) {
                            if (!boxesOverlap(bounds, Game.player.bounds)) {
                                Game.player.setAttached(null);
                            }
                        }
            		} else {
                        // Once the parent leaves state 0, the link and the player are both dropped
                        // and this actor's area is marked as blocking. The break exits the switch.
                        target2 = null;
                        Game.player.setAttached(null);

                        Game.setBlocking(bounds, true);
                    	break;
            		}
            	}
	           }
            break;

            case 16:
                // Removed once either static flag is set. Case 17 sets finished.
                if (finished || enabled) {
                	Game.removeActor(this);
                	break;
                }
                if (Game.companion == null) {
                    break;
                }

                if (Game.chapterTypes[Game.chapter] == 3) {
                    if (!alerted) {
                        // comboCount is a static countdown: 230 frames in engageMode 2, else 110.
                        // During it 2048 is added to the fall speed, and because it is shared all
                        // case-16 actors tick it.
                        if (engageMode == 2) {
                        	comboCount = 230;
                        } else {
                        	comboCount = 110;
                        }
                        alerted = true;
                        flags |= 16;
                    } else {
                    	velY = Game.fallSpeed;

                    	if (comboCount-- > 0) {
                    		velY += 2048;
                        }
                    }
                }

            	if (baseX != -1) {
            		if (target2 == null) {
            			target2 = Game.findActor(baseX);
            		}
            	}

                if (hitCount == 1 && engageMode == 2) {
                    if (boxesOverlap(Game.companion.bounds, bounds) && Game.companion.target2 == this) {
                        Game.companion.setAnim(12);
                        // Moves the companion's target to the next link in the chain.
                        Game.companion.target2 = Game.companion.target2.target2;
                    }
                }
                break;

            case 17:
                // Reads Game.companion.bounds with no null check, unlike case 16.
                if (boxesOverlap(Game.companion.bounds, bounds)) {
                    finished = true;
                    Game.removeActor(this);
                }
                break;

            case 19:
                break;

            case 20:
                if (boxesOverlap(Game.player.bounds, bounds)) {
                    if (Game.queueMessage(0, 2 + Game.chapter, ammo, -1)) {
                        Game.setGameState(21);
                    }
                    Game.removeActor(this);
                }
                break;

            case 21:
                if (boxesOverlap(Game.player.bounds, bounds)) {
                    // hitCount is passed as the message argument and baseX is stored as
                    // Game.linkedId before the trigger removes itself.
                    if (Game.queueMessage(2, 2 + Game.chapter, ammo, hitCount)) {
                        Game.setGameState(21);
                    }
                    Game.linkedId = baseX;
                    Game.removeActor(this);
                }
                break;

            case 22:
                if (boxesOverlap(bounds, Game.player.bounds)) {
                    // ammo picks the audio: a negative value stops the music, 5 plays music, and
                    // any other value plays a sound.
                    if (ammo < 0) {
                        Game.stopMusic();
                    } else if (ammo == 5) {
                        Game.playMusic(ammo, -1);
                    } else {
                        Game.playSound(ammo);
                    }

                    Game.removeActor(this);
                }
                break;

            case 23:
                for (int i = 0; i < Game.actorCount; i++) {
                    if (Game.actors[i].kind == 11) {
                        if (boxesOverlap(Game.actors[i].bounds, bounds)) {
                            Game.actors[i].alerted = true;
                        }
                    }
                }
                break;

            case 24:
                // Tiles are unmarked every frame and marked again only just before this actor is
                // removed after catching a kind-9 actor.
                markTiles(bounds, false);

                for (int i = 0; i < Game.actorCount; i++) {
                    if (Game.actors[i].kind == 9) {
                        if (boxesOverlap(bounds, Game.actors[i].bounds)) {
                            Game.actors[i].velX = 0;
                            Game.actors[i].applyAlignment(0, 8);

                            markTiles(bounds, true);
                            Game.removeActor(this);
                        }
                    }
                }
                break;

            case 25:
                if (boxesOverlap(Game.player.bounds, bounds)) {
                    Actor other;
                    if (baseX != -1) {
                        other = Game.findActor(baseX);
                        if (other != null && other.kind == 37 && other.ammo != 1) {
                            // Each lock edge is cleared only if it still equals the lock actor's
                            // own edge. ammo 10 to 13 map to left, right, top and bottom.
                            if (other.ammo == 10 && other.bounds[0] == Game.lockLeft) {
                                Game.lockLeft = 0;
                            }
                            if (other.ammo == 11 && other.bounds[2] == Game.lockRight) {
                                Game.lockRight = 0;
                            }
                            if (other.ammo == 12 && other.bounds[1] == Game.lockTop) {
                                Game.lockTop = 0;
                            }
                            if (other.ammo == 13 && other.bounds[3] == Game.lockBottom) {
                                Game.lockBottom = 0;
                            }

                            if (Game.scrollLock != null) {
                                Game.scrollLock = null;
                            }
                            Game.removeActor(other);
                        }
                    }
                    Game.removeActor(this);
                }
                break;

            case 26:
                if (
                        (Game.player.state == 15 || Game.player.state == 16)
                                && boxesOverlap(bounds, Game.player.bounds)
                                && Game.difficulty < 2
                ) {
                    Game.pendingItem = ammo;
                    Game.setGameState(28);
                    Game.removeActor(this);
                }
                break;
        }


    }

    // Applies this actor's effect to every actor it overlaps; true if any reacted.
    private boolean triggerNearby() {
        boolean changed = false;
        for (int i = 0; i < Game.actorCount; i++) {
            Actor other;
            // Null actors and null bounds are skipped. One actor can match only one branch in the
            // order shown, and earlier branches take priority.
            if ((other = Game.actors[i]) == null || other.bounds == null || bounds == null) {
                continue;
            }
            if (boxesOverlap(other.bounds, bounds)) {
                if (other.kind == 3 && other.state == 30) {
                    Game.playSound(8);
                    other.setAnim(37);
                    markTiles(other.bounds, true);
                    changed = true;
                } else if (other.kind == 4 && other.state == 50) {
                    Game.playSound(8);
                    other.setAnim(54);
                    changed = true;
                } else if (kind == 4 && other.kind == 7) {
                    if (other.state != 28 && other.state != 29 && other.state != 23) {
                        other.setAnim(28);
                    }
                    changed = true;
                } else if (kind == 4 && other.kind == 11) {
                    if (other.phase == 1) {
                        other.setAnim(30);
                        other.ammo = 20;
                    } else {
                        other.setAnim(57);
                    }
                    changed = true;
                    // energy is zeroed for kind 11 targets whichever animation is chosen.
                    other.energy = 0;
                } else if (other.kind == 12 && other.state == 1) {
                    Game.playSound(8);
                    other.setAnim(0);
                    Game.setBlocking(other.bounds, false);
                    changed = true;
                } else if (
                        (kind == 12 && state == 0)
                                || (kind == 4 && state == 54)
                ) {
                    if (other.kind == 22 && other.state == 18) {
                        other.setAnim(13);
                        changed = true;
                    }
                    if (other.kind == 22 && other.state == 4) {
                        other.setAnim(14);
                        changed = true;
                    }


                }
            }
        }
        return changed;
    }

    // Cohen-Sutherland outcode of a point against a box.
    public static final int computeOutcode(
            int x,
            int y,
            int minX,
            int minY,
            int maxX,
            int maxY
    ) {
        // Bits: 1 means below maxY (y > maxY), 2 above minY, 4 right of maxX, 8 left of minX. A
        // point exactly on an edge counts as inside. The result is 0 only when the point lies
        // inside the box.
        int outcode = 0;

        if (y > maxY) {
            outcode = 1;
        }

        if (y < minY) {
            outcode |= 2;
        }

        if (x > maxX) {
            outcode |= 4;
        }

        if (x < minX) {
            outcode |= 8;
        }

        return outcode;
    }

    // True if the segment (x0, y0)-(x1, y1) passes through the box.
    public static final boolean segmentClipsBox(
            int x0,
            int y0,
            int x1,
            int y1,
            int minX,
            int minY,
            int maxX,
            int maxY
    ) {
        int clipX = 0;
        int clipY = 0;
        int code0 = computeOutcode(x0, y0, minX, minY, maxX, maxY);
        int code1 = computeOutcode(x1, y1, minX, minY, maxX, maxY);

        // Cohen-Sutherland loop: stops when both outcodes are 0 (both ends inside, return true) or
        // when both ends share an outside bit (segment wholly on one side, return false).
        while ((code0 | code1) != 0) {
            if ((code0 & code1) != 0) {
                return false;
            }

            // Clips whichever end is still outside, preferring the first end. Each pass moves one
            // end onto a box edge, so every pass clears at least one outside bit.
            int outside = code0 != 0 ? code0 : code1;
            // Bit 1 (below maxY) is tested before bits 2, 4 and 8. The order matters because a
            // corner point has two bits set and only one edge is clipped per pass.
            if ((outside & 1) != 0) {
                // No division by zero here: bit 1 set on one end and clear on the other means y1
                // != y0. For example, (0,0)-(10,20) against maxY 10 gives clipX = 0 + 10*10/20 =
                // 5.
                clipX = x0 + ((x1 - x0) * (maxY - y0)) / (y1 - y0);
                clipY = maxY;
            } else if ((outside & 2) != 0) {
                clipX = x0 + ((x1 - x0) * (minY - y0)) / (y1 - y0);
                clipY = minY;
            } else if ((outside & 4) != 0) {
                // Same reasoning for x: bit 4 set on only one end guarantees x1 != x0. Integer
                // division truncates toward zero, so the clipped point can land one unit off the
                // exact edge crossing.
                clipY = y0 + ((y1 - y0) * (maxX - x0)) / (x1 - x0);
                clipX = maxX;
            } else if ((outside & 8) != 0) {
                clipY = y0 + ((y1 - y0) * (minX - x0)) / (x1 - x0);
                clipX = minX;
            }

            // The clipped point replaces whichever end was chosen above, and its outcode is
            // recomputed before the next pass.
            if (outside == code0) {
                x0 = clipX;
                y0 = clipY;
                code0 = computeOutcode(x0, y0, minX, minY, maxX, maxY);
                continue;
            }
            x1 = clipX;
            y1 = clipY;
            code1 = computeOutcode(x1, y1, minX, minY, maxX, maxY);
        }

        return true;
    }

    private void accumulateGauge() {
        if (boxesOverlap(bounds, Game.player.bounds)) {
            // Adds 6 per overlapping frame, capped at Game.gaugeLimit.
            actionTimer += 6;
            if (actionTimer > Game.gaugeLimit) {
                actionTimer = Game.gaugeLimit; // Cap at max
            }
        }
    }

}
