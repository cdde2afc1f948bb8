public final class Actor {
    public int kind2;
    public int posY;
    public int flags;
    public int targetIndex = -1;
    public int state = -1;
    public int phase2;
    public int health;
    public int counter;
    public int[] bounds;
    public int[] hitBox;
    public boolean dirty;
    public Animation animation;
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
    public boolean facingLeft;
    public int attackTarget;
    public int delay;
    public int mode;
    public int alertLevel;
    public int energy;
    private boolean flag = false;
    public int timer;
    private int cachedFlags;
    public int angle;
    public int angleStep;
    public int ammo;
    public int phase;
    public int variant;
    private int baseX;
    private int hitCount;
    public static int instanceCount;
    public static boolean enabled = false;
    public static Actor grabTarget;
    public static Actor spawned;
    private int cooldown2 = 0;
    public static boolean airborne = false;
    public static int actionTimer;
    public static int cooldown;
    public static boolean cameraLocked = false;
    public static int axisSign;
    public static int difficulty;
    public static int bonusCount;
    public static int drawX;
    public static int drawY;
    public static int targetX;
    public static int targetY;
    public static Actor active = null;
    static Actor[] pool = new Actor[32];
    public static int holdTimer;
    private boolean dying = false;
    private int blinkTimer = 10;
    public static int engageMode = 0;
    public static int comboCount = 0;
    public static boolean finished = false;
    public static boolean debugMode = false;
    public static int spawnCount;

    private void updateChaser() {
        if (dying && !isNearPlayer()) {
            Game.removeActor(this);
            return;
        }
        if (updateStunned()) {
            return;
        }
        switch (state) {
            case 0:
                if (dying) {
                    velX = 0;
                    velY += 2048;
                    break;
                }
                if (angleStep >= 0) {
                    // angleStep stores a vertical offset from the camera while it is 0 or more.
                    // When posY2 gets within 10 units of cameraY + angleStep, the approach ends
                    // and angleStep is set to -1, so from then on the actor tracks the player
                    // instead.
                    if (Math.abs(posY2 - (Game.cameraY + angleStep)) > 10) {
                        if (posY2 < Game.cameraY + angleStep) {
                            velY += 2048;
                        } else if (posY2 > Game.cameraY + angleStep) {
                            velY -= 2048;
                        }
                        if (Game.cos(angle) != 0) {
                            // Steer sideways so the combined motion follows the direction of
                            // angle: velX = (fallSpeed - velY) * tan(angle). The cos check above
                            // prevents dividing by zero when the angle is vertical; in that case
                            // velX keeps its previous value.
                            velX = (Game.fallSpeed - velY) * Game.sin(angle) / Game.cos(angle);
                        }
                        break;
                    }
                    velX = 0;
                    angleStep = -1;
                    break;
                }
                // This compares the vertical midpoint of the box with the player's top and bottom
                // edges. Example: with bounds[1] = 40 and bounds[3] = 80 the midpoint is 60, so
                // the actor moves down while the player's top edge is above 60 and stops once it
                // is level.
                if (((bounds[1] + bounds[3]) >> 1) < Game.player.bounds[1]) {
                    velY += 2048;
                    break;
                }
                if (((bounds[1] + bounds[3]) >> 1) > Game.player.bounds[3]) {
                    velY -= 2048;
                    break;
                }
                // The actor is vertically level with the player, so it switches to state 3, the
                // chase.
                setAnim(3);
                break;

            case 1:
                if (isAnimDone()) {
                    timer = 10;
                    setAnim(3);
                }
                break;

            case 2:
                if (handleFallen()) {
                    return;
                }
                break;

            case 3:
                // The post-hit timer is set to 10 in state 1. While it runs, the actor backs away
                // from the player and faces the opposite way. When escapeWall() reports a wall, it
                // stops instead of backing into it.
                if (timer-- > 0) {
                    facingLeft = posX >= Game.player.posX;
                    if (escapeWall()) {
                        velX = 0;
                        break;
                    }
                    velX = posX < Game.player.posX ? -256 : 256;
                    break;
                }
                // After the retreat, the actor turns toward the player and closes in on both axes.
                facingLeft = posX < Game.player.posX;
                if (bounds[2] < Game.player.bounds[0]) {
                    velX = 256;
                } else if (bounds[0] > Game.player.bounds[2]) {
                    velX = -256;
                }
                if (bounds[1] < Game.player.bounds[1]) {
                    velY += 2048;
                } else if (bounds[3] > Game.player.bounds[3]) {
                    velY -= 2048;
                }
                // The attack starts only within 60 units horizontally and 100 units vertically of
                // the player.
                if (Math.abs(posX - Game.player.posX) < 60 && Math.abs(posY2 - Game.player.posY2) < 100) {
                    setAnim(4);
                }
                break;

            case 4:
                velX = 0;
                if (phase2 > 5) {
                    // From phase2 6 onward the actor lunges at 768 toward the player; before that
                    // it stands still.
                    velX = posX - Game.player.posX < 0 ? 768 : -768;
                }
                facingLeft = posX >= Game.player.posX;

                // A hitBox with equal left and right edges means no active attack frame, so
                // nothing is tested on those frames.
                if (hitBox[0] != hitBox[2] && boxesOverlap(Game.player.bounds, hitBox)) {
                    Game.player.receiveAttack(38, 0, 0, this);
                }
                if (isAnimDone()) {
                    // After a completed attack the actor is marked dying and leaves once
                    // isNearPlayer() turns false (see the top of the method).
                    dying = true;
                    setAnim(0);
                }
                break;

            default:
                break;
        }

        // A hazard hit or energy at or below zero sends the actor to the fallen state 2. Otherwise
        // a player hit costs 100 energy and causes the flinch state 1.
        if (energy > 0 && !hitsHazard()) {
            if (takeHitFromPlayer()) {
                setAnim(1);
            }
        } else {
            setAnim(2);
        }

        separateFromHero();
        updateBody(true);
    }

    private void updateGuard() {
        if (dying && !isNearPlayer()) {
            Game.removeActor(this);
            return;
        }
        if (updateStunned()) {
            return;
        }

        switch (state) {
            case 13:
                // Once hitCount reaches 2, phase counts down a rise sequence. While blinkTimer
                // lasts, the actor climbs 768 faster than fallSpeed; after that it matches
                // fallSpeed, and when phase runs out it moves to state 15.
                if (hitCount >= 2) {
                    if (phase-- > 0) {
                        if (blinkTimer-- > 0) {
                            velY = Game.fallSpeed - 768;
                            break;
                        }
                        velY = Game.fallSpeed;
                        break;
                    }
                    setAnim(15);
                    break;
                }
                if (dying) {
                    velX = 0;
                    velY += 2048;
                    break;
                }
                if (bounds[2] < Game.player.bounds[0]) {
                    velX = 256;
                } else if (bounds[0] > Game.player.bounds[2]) {
                    velX = -256;
                }
                if (bounds[1] < Game.player.bounds[1]) {
                    velY += 2048;
                } else if (bounds[3] > Game.player.bounds[3]) {
                    velY -= 2048;
                }

                // Inside 100 units vertically, velX is reversed so the guard backs away from the
                // player before attacking. The attack is held while the guard is within 10 units
                // horizontally but not yet overlapping.
                if (Math.abs(posY2 - Game.player.posY2) < 100) {
                    if (bounds[2] < Game.player.bounds[0]) {
                        velX = -256;
                    } else if (bounds[0] > Game.player.bounds[2]) {
                        velX = 256;
                    }
                    if (Math.abs(posX - Game.player.posX) <= 10 && !boxesOverlap(bounds, Game.player.bounds)) {
                        break;
                    }
                    setAnim(16);
                }
                break;

            case 14:
                if (((bounds[1] + bounds[3]) >> 1) < Game.player.bounds[1]) {
                    velY += 2048;
                    break;
                }
                if (((bounds[1] + bounds[3]) >> 1) > Game.player.bounds[3]) {
                    velY -= 2048;
                    break;
                }
                setAnim(13);
                break;

            case 15:
                // The actor rises at 2560 per tick until it reaches cameraY + angleStep, then
                // returns to state 14 with hitCount cleared.
                if (posY2 > Game.cameraY + angleStep) {
                    velY -= 2560;
                } else {
                    setAnim(14);
                    hitCount = 0;
                }
                if (hitBox[0] != hitBox[2] && boxesOverlap(Game.player.bounds, hitBox)) {
                    Game.player.receiveAttack(38, 0, 0, this);
                }
                break;

            case 16:
                target = null;
                velX = 0;
                facingLeft = posX >= Game.player.posX;
                if (hitBox[0] != hitBox[2] && boxesOverlap(Game.player.bounds, hitBox)) {
                    Game.player.receiveAttack(38, 0, 0, this);
                }
                if (isAnimDone()) {
                    dying = true;
                    setAnim(13);
                }
                break;

            case 17:
                if (isAnimDone()) {
                    setAnim(13);
                }
                break;

            case 18:
                if (handleFallen()) {
                    return;
                }
                break;

            default:
                break;
        }

        // The static active points at a guard standing almost directly above the player (within 5
        // units horizontally, player lower). It is cleared on every other guard update, so with
        // several guards only the last one updated decides its value.
        if (Math.abs(Game.player.posX - posX) < 5 && Game.player.posY2 - posY2 > 0 && state != 18) {
            active = this;
        } else {
            active = null;
        }

        // A hit does not restart an ongoing flinch (state 17), and it is ignored while the player
        // is in state 6.
        if (state != 17 && takeHitFromPlayer() && Game.player.state != 6) {
            setAnim(17);
        }

        separateFromHero();

        if (energy <= 0 || hitsHazard()) {
            setAnim(18);
        }
        // The body part is reset to animation 0 every tick before updateBody.
        body.setAnim(0);
        updateBody(true);
    }

    private boolean hitsHazard() {
        for (int i = 0; i < Game.actorCount; i++) {
            // Kind 28 hazards hurt only in state 0 or 7. When the hazard is touched in state 0, it
            // is set to animation 1 here, so that hazard reports a hit once on this path. Kind 12
            // actors hurt only in states 11 or 12 and only when they have bounds.
            if (Game.actors[i].kind == 28 && (Game.actors[i].state == 0 || Game.actors[i].state == 7)
                    && boxesOverlap(bounds, Game.actors[i].bounds)) {
                if (Game.actors[i].state == 0) {
                    Game.actors[i].setAnim(1);
                }
                return true;
            }
            if (Game.actors[i].kind == 12 && (Game.actors[i].state == 11 || Game.actors[i].state == 12)
                    && Game.actors[i].bounds != null && boxesOverlap(bounds, Game.actors[i].bounds)) {
                return true;
            }
        }
        return false;
    }

    private boolean handleFallen() {
        velY = 0;
        // Horizontal speed halves each tick, for example 1024 becomes 512 and then 256. Vertical
        // motion stops.
        velX >>= 1;
        dying = true;

        if (isAnimDone()) {
            jumpSpeed = 0;
            accel = 0;
            velX = 0;
            velY = 0;
            // Flag 0x40 is set once the fall animation ends; the same pattern in the other updates
            // marks a finished actor.
            flags |= 0x40;
        }

        // Actors with attackTarget -1 are removed once they are 67 units below cameraY + 380.
        if (attackTarget == -1 && posY2 > Game.cameraY + 380 + 67) {
            Game.removeActor(this);
            return true;
        }
        return false;
    }

    private boolean takeHitFromPlayer() {
        if (Game.player.hitBox[0] != Game.player.hitBox[2] && boxesOverlap(bounds, Game.player.hitBox)) {
            // Every tick of overlap with an active player hitBox costs 100 energy, so a long
            // attack frame can hit repeatedly.
            energy -= 100;
            return true;
        }
        return false;
    }

    // Keeps the player from walking through this actor.
    private void separateFromHero() {
        if (boxesOverlap(Game.player.bounds, bounds)) {
            if (Game.player.posX <= posX) {
                // The player is pushed back only in states 0, 1, 7 or 8, or in state 3 while
                // moving toward this actor. The clamp uses half of both widths, so the player's
                // centre ends up exactly touching this box.
                if ((Game.player.state == 3 && Game.player.facingLeft) || Game.player.state == 0 || Game.player.state == 1 || Game.player.state == 7 || Game.player.state == 8) {
                    if (Game.player.posX > posX - (Game.player.bounds[2] - Game.player.bounds[0]) / 2 - (bounds[2] - bounds[0]) / 2) {
                        Game.player.posX = posX - (Game.player.bounds[2] - Game.player.bounds[0]) / 2 - (bounds[2] - bounds[0]) / 2;
                    }
                    Actor hero = Game.player;
                    Game.player.jumpSpeed = 0;
                    hero.velX = 0;
                }
            } else if (Game.player.posX > posX && ((Game.player.state == 3 && !Game.player.facingLeft) || Game.player.state == 0 || Game.player.state == 1 || Game.player.state == 7 || Game.player.state == 8)) {
                if (Game.player.posX < posX + (Game.player.bounds[2] - Game.player.bounds[0]) / 2 + (bounds[2] - bounds[0]) / 2) {
                    Game.player.posX = posX + (Game.player.bounds[2] - Game.player.bounds[0]) / 2 + (bounds[2] - bounds[0]) / 2;
                }
                Actor hero = Game.player;
                Game.player.jumpSpeed = 0;
                hero.velX = 0;
            }
            // The player's bounds are recomputed after the overlap test even if nothing moved, so
            // a later overlap check sees the corrected position.
            Game.player.updateBody(true);
        }
    }

    private void updateSoldier() {
        if (dying && !isNearPlayer()) {
            Game.removeActor(this);
            return;
        }
        if (updateStunned()) {
            return;
        }

        // The labelled block lets states 5 and 8 fall through to the shared vertical-alignment
        // step below. The other states skip it with break stateLogic.
        stateLogic: {
            switch (state) {
                case 5:
                    break;

                case 6:
                    if (isAnimDone()) {
                        timer = 10;
                        setAnim(8);
                    }
                    break stateLogic;

                case 7:
                case 11:
                    if (handleFallen()) {
                        return;
                    }
                    break stateLogic;

                case 8:
                    if (timer-- > 0) {
                        facingLeft = posX >= Game.player.posX;
                        if (escapeWall()) {
                            velX = 0;
                            break stateLogic;
                        }
                        velX = posX < Game.player.posX ? -256 : 256;
                        break stateLogic;
                    }

                    facingLeft = posX < Game.player.posX;
                    // The soldier keeps a 50-unit horizontal gap from the player on either side.
                    if (posX < Game.player.posX - 50) {
                        velX = 256;
                        break;
                    }
                    if (posX > Game.player.posX + 50) {
                        velX = -256;
                    }
                    break;

                case 9:
                    velX = 0;
                    facingLeft = posX >= Game.player.posX;
                    if (isAnimDone()) {
                        // This lunge covers a quarter of the gap per tick in 8.8 fixed point.
                        // Example: a 40-unit gap gives (40 << 8) / 4 = 2560. The player's velY is
                        // added so the lunge follows a moving player.
                        velX = ((Game.player.posX - posX) << 8) / 4;
                        velY = ((Game.player.posY2 - posY2) << 8) / 4 + Game.player.velY;
                        setAnim(10);
                        dying = true;
                    }
                    break stateLogic;

                case 10:
                    if (isAnimDone()) {
                        if (boxesOverlap(bounds, Game.player.bounds)) {
                            velX = 0;
                            velY = Game.player.velY;
                            posX = Game.player.posX;
                            posY2 = Game.player.posY2 - 8;
                            setAnim(12);
                            Game.player.receiveAttack(39, 0, 0, this);
                            // delay is set to 101 when the soldier latches onto the player.
                            delay = 101;
                        } else {
                            velX = 0;
                            setAnim(11);
                        }
                    }
                    break stateLogic;

                case 12:
                    // While latched, the soldier and its target are pinned to the player each
                    // tick. accumulateAlert(65568) decides when the hold ends in a strike, and
                    // holdTimer running out ends it early.
                    accum = -98;
                    posX = target.posX = Game.player.posX;
                    posY2 = Game.player.posY2 - 8;
                    target.posY2 = Game.player.posY2 - 85;
                    if (accumulateAlert(65568)) {
                        Game.player.receiveAttack(39, 1, 0, this);
                        setAnim(11);
                        break stateLogic;
                    }
                    if (holdTimer <= 0) {
                        Game.player.setAnim(2);
                        setAnim(11);
                    }
                    break stateLogic;

                default:
                    break stateLogic;
            }

            // The soldier only attacks when it is within 30 units of the player's height.
            // Otherwise it moves vertically and stays in state 5.
            if (posY2 < Game.player.posY2 - 30) {
                velY += 2048;
                setAnim(5);
            } else if (posY2 > Game.player.posY2 + 30) {
                velY -= 2048;
                setAnim(5);
            } else if (state == 8) {
                setAnim(9);
            } else {
                setAnim(8);
            }
        }

        if (takeHitFromPlayer()) {
            if (state == 10) {
                setAnim(11);
            } else {
                setAnim(6);
            }
        }

        if (energy <= 0) {
            setAnim(7);
        }
        if (!dying) {
            separateFromHero();
            if (hitsHazard()) {
                setAnim(7);
            }
        }
        // Dying soldiers skip hero separation and hazards, and they pass false to updateBody.
        updateBody(!dying);
    }

    private void updateFollower() {
        // finished is static, so one follower leaving clears it for every follower and also clears
        // Game.boss.
        if (finished && !isNearPlayer()) {
            finished = false;
            Game.removeActor(this);
            Game.boss = null;
            return;
        }
        if (updateStunned()) {
            return;
        }

        switch (state) {
            case 0:
                if (finished) {
                    velY -= 2048;
                    break;
                }
                if (posY2 < Game.cameraY + 80) {
                    velY += 2048;
                }

                if (escapeWall()) {
                    velX = 0;
                    break;
                }

                // This patrol reverses direction every 30 ticks. A zero velX is first seeded to
                // 256 so the reversal has something to flip.
                if (timer-- > 0) {
                    velX = velX == 0 ? 256 : velX;
                    break;
                }

                velX = -velX;
                timer = 30;
                break;

            case 1:
                if (isAnimDone()) {
                    setAnim(0);
                }
                break;

            case 2:
                if (isAnimDone()) {
                    setAnim(0);
                }
                break;

            case 3:
                if (finished) {
                    velY = 0;
                    velX = 0;
                    break;
                }
                if (Game.boss != this) {
                    engageMode = 1;
                    Game.boss = this;
                }
                // baseX names the first waypoint actor. When this actor overlaps a waypoint, it
                // moves on along that waypoint's target2 chain. The waypoint's ammo field gives
                // the speed.
                if (baseX != -1 && target2 == null) {
                    target2 = Game.findActor(baseX);
                }
                if (target2 != null) {
                    if (comboCount > 0) {
                        posX = target2.bounds[0];
                        posY2 = target2.bounds[1];
                    } else {
                        velX = target2.posX - posX > 0 ? target2.ammo : -target2.ammo;
                        if (target2.posX - posX != 0) {
                            // The vertical speed is scaled to the slope toward the waypoint.
                            // Example: velX 512, dx 100, dy 50 adds 256 to velY. The dx check
                            // avoids division by zero.
                            velY += Math.abs(velX) * (target2.posY2 - posY2) / Math.abs(target2.posX - posX);
                        }
                    }
                }
                if (target2 != null && bounds != null && target2.bounds != null && boxesOverlap(target2.bounds, bounds)) {
                    target2 = target2.target2;
                }
                break;

            case 4:
                if (isAnimDone()) {
                    setAnim(3);
                }
                break;

            case 5:
                if (isAnimDone()) {
                    setAnim(3);
                }
                break;

            case 6:
                if (Game.boss == null || engageMode != 2) {
                    // On entering the engage-2 phase, the follower is placed at cameraY + 380 and
                    // rises until it reaches cameraY + 190.
                    posY2 = Game.cameraY + 380;
                    engageMode = 2;
                    Game.boss = this;
                }
                velY -= 2048;
                if (posY2 <= Game.cameraY + 190) {
                    setAnim(7);
                }
                break;

            case 7:
                if (isAnimDone()) {
                    energy = 400;
                    setAnim(8);
                }
                break;

            case 8:
                if (baseX != -1 && target2 == null) {
                    target2 = Game.findActor(baseX);
                }
                if (target2 != null) {
                    velX = target2.posX - posX > 0 ? target2.ammo : -target2.ammo;
                    if (target2.posX - posX != 0) {
                        velY += Math.abs(velX) * (target2.posY2 - posY2) / Math.abs(target2.posX - posX);
                    }
                }

                if (target2 != null && boxesOverlap(target2.bounds, bounds) && target2.hitCount != 1) {
                    target2 = target2.target2;
                }

                if (hitBox[0] != hitBox[2] && boxesOverlap(Game.player.bounds, hitBox)) {
                    Game.player.receiveAttack(38, 0, 0, this);
                }
                break;

            case 9:
                velY = 0;
                velX = 0;
                if (isAnimDone()) {
                    setAnim(8);
                }
                break;

            case 10:
                enabled = true;
                // Vertical speed decays to three quarters each tick, for example 1024 becomes 768.
                // Horizontal speed halves. The return skips the shared hit and separation code.
                velY = velY * 3 / 4;
                velX >>= 1;
                dying = true;
                if (isAnimDone()) {
                    jumpSpeed = 0;
                    accel = 0;
                    velX = 0;
                    velY = 0;
                    flags |= 0x40;
                }
                if (posY2 > Game.cameraY + 380 + 67) {
                    Game.boss = null;
                    Game.removeActor(this);
                }
                return;

            case 11:
                velX = 0;
                facingLeft = posX - Game.player.posX < 0;
                // A projectile is spawned on every tick that has an active hitBox, at the centre
                // of the hitBox.
                if (hitBox[0] != hitBox[2]) {
                    initEffect(12, 11, 16, 200);
                    spawned.attackTarget = -1;
                    spawned.facingLeft = facingLeft;
                    spawned.posX = (hitBox[0] + hitBox[2]) >> 1;
                    spawned.posY2 = (hitBox[1] + hitBox[3]) >> 1;
                    spawned.velX = facingLeft ? 1280 : -1280;
                    spawned.velY = velY;
                    spawned.computeBounds();
                    spawned.flags |= 0x10;
                    Game.addActor(spawned);
                }
                if (isAnimDone()) {
                    facingLeft = false;
                    setAnim(8);
                }
                break;

            case 12:
                velX = 0;
                facingLeft = posX - Game.player.posX < 0;
                if (target == null) {
                    spawnEffect(14, 13, 8, 302);
                }
                if (target != null) {
                    target.facingLeft = false;
                    target.posX = posX;
                    target.posY2 = posY2 - 100;
                }
                if (isAnimDone()) {
                    target = null;
                    setAnim(11);
                }
                break;

            case 13:
                if (accumulateAlert(65568)) {
                    Game.player.setAnim(12);
                    energy -= 100;
                    setAnim(9);
                    releaseChild();
                    break;
                }
                if (holdTimer <= 0) {
                    Game.player.setAnim(0);
                    setAnim(11);
                }
                break;

            default:
                break;
        }

        // When energy is gone, an explosion effect is spawned at the centre of the hitBox and the
        // actor switches to the defeat state 10.
        if (energy <= 0) {
            initEffect(28, 28, 15, 201);

            spawned.attackTarget = -1;
            spawned.posX = (hitBox[0] + hitBox[2]) >> 1;
            spawned.posY2 = (hitBox[1] + hitBox[3]) >> 1;
            spawned.velX = 0;
            spawned.velY = velY;
            spawned.computeBounds();
            spawned.flags |= 0x10;
            Game.addActor(spawned);

            setAnim(10);
            return;
        }
        if (engageMode == 2 && boxesOverlap(Game.player.hitBox, bounds) && state == 12) {
            setAnim(13);
            Game.player.receiveAttack(41, 0, 0, this);
        } else if (engageMode == 0 && boxesOverlap(Game.player.hitBox, bounds) && state != 1) {
            // In engage mode 0, touching the player's attack knocks the player 3840 away from this
            // actor.
            Game.player.velX = Game.player.posX < posX ? -3840 : 3840;
            Game.player.setAnim(13);
            setAnim(1);
        }

        separateFromHero();
        updateBody(true);
    }

    private void updateHostageAi() {
        mode = 1;
        switch (state) {
            case 58:
                // State 58 drops its target and then shares the state 69 setup. Only the animation
                // and child type differ afterwards.
                target = null;
                // falls through
            case 69:
                mode = 0;
                timer = 15;
                velX = 0;
                if (canReach()) {
                    if (state == 69) {
                        spawnChildAt(10, facingLeft, posX, posY2);
                        setAnim(68);
                    } else {
                        spawnChildAt(9, facingLeft, posX, posY2);
                        setAnim(64);
                    }
                }
                break;
            case 59:
                target = null;
                velX = 0;
                facingLeft = Game.player.posX - posX < 0;
                // The actor nudges forward only when both bottom corners have a tile code below 12
                // in the row just above its feet.
                if (Game.tileAt(bounds[0] / 24, bounds[3] / 24 - 1) < 12 && Game.tileAt(bounds[2] / 24, bounds[3] / 24 - 1) < 12) {
                    velX = facingLeft ? 768 : -768;
                }
                if (isAnimDone()) {
                    setAnim(62);
                }
                break;
            case 60:
            case 65:
                velX = 0;
                if (isAnimDone()) {
                    Game.player.releaseChild();
                    setAnim(61);
                    if (variant == 1) {
                        initEffect(16, 15, 0, 201);
                        spawned.facingLeft = false;
                        // kind2 and posY carry the effect's position in 8.8 fixed point, in step
                        // with posX and posY2.
                        spawned.kind2 = (posX - 70) << 8;
                        spawned.posY = (posY2 - 30) << 8;
                        spawned.posX = posX - 70;
                        spawned.posY2 = posY2 - 30;
                        Actor effectForVelX = spawned;
                        Actor effectForVelY = spawned;
                        Actor effectForJump = spawned;
                        spawned.accel = 0;
                        effectForJump.jumpSpeed = 0;
                        effectForVelY.velY = 0;
                        effectForVelX.velX = 0;
                        spawned.computeBounds();
                        Game.addActor(spawned);
                    }
                }
                return;
            case 61:
                releaseChild();
                velY = 0;
                velX = 0;
                flags |= 0x40;
                return;
            case 62:
                resolveTiles(true);
                facingLeft = Game.player.posX - posX > 0;
                velX = facingLeft ? -2048 : 2048;
                if (Math.abs(Game.player.posX - posX) < 144 && !hasWallAhead() && isWallAhead()) {
                    break;
                }
                facingLeft = Game.player.posX - posX < 0;
                velX = 0;
                setAnim(58);
                break;
            case 63:
            case 67:
                if (isAnimDone()) {
                    mode = 0;
                    timer = 15;
                    if (state == 67) {
                        setAnim(69);
                    } else {
                        setAnim(58);
                    }
                    Game.player.releaseChild();
                }
                break;
            case 64:
            case 68:
                if (!canReach()) {
                    mode = 0;
                    if (state == 68) {
                        setAnim(69);
                    } else {
                        setAnim(58);
                    }
                    Game.player.releaseChild();
                } else if (Math.abs(Game.player.posX - posX) < 48 && !hasWallBehind() && isWallBehind()) {
                    facingLeft = Game.player.posX - posX < 0;
                    setAnim(66);
                }
                timer--;
                if (isAnimDone()) {
                    flags |= 0x40;
                }
                // Launch the shared projectile once it is free.
                if (timer <= 0 && (Game.projectile.flags & 0x80) != 0) {
                    if (state == 68) {
                        setAnim(67);
                    } else {
                        setAnim(63);
                    }
                    flags &= ~0x40;
                    drawX = (hitBox[0] + hitBox[2]) << 7;
                    drawY = (hitBox[1] + hitBox[3]) << 7;
                    targetX = Game.player.posX - posX < 0 ? Game.cameraX << 8 : (Game.cameraX + 240) << 8;
                    targetY = (hitBox[1] + hitBox[3]) << 7;
                    Game.projectile.facingLeft = facingLeft;
                    Game.projectile.kind2 = drawX;
                    Game.projectile.posY = drawY;
                    Game.projectile.posX = drawX >> 8;
                    Game.projectile.posY2 = drawY >> 8;
                    Game.projectile.flags &= ~0x80;
                    Game.projectile.phase2 = (Game.distance(targetX - drawX, targetY - drawY) - 30 + 10) / 20;
                    Game.projectile.computeBounds();
                }
                break;
            case 66:
                target = null;
                resolveTiles(true);
                velX = facingLeft ? 512 : -512;
                Game.player.releaseChild();
                if (isAnimDone()) {
                    facingLeft = Game.player.posX - posX > 0;
                    setAnim(62);
                }
                break;
            case 70:
                target = null;
                if (Game.tileAt(posX / 24, posY2 / 24 + 1) == 20) {
                    setAnim(61);
                    accel = 0;
                    velY = 0;
                }
                break;
            default:
                break;
        }
        // A tile code below 12 under the actor starts a fall (state 70) with accel 1536. The fall
        // ends in state 70 on tile code 20.
        if (Game.tileAt(posX / 24, posY2 / 24) < 12 && state != 70) {
            setAnim(70);
            velX = 0;
            accel = 1536;
            velY = 5120;
        }
        if (fightOrFlee()) {
            // When fightOrFlee() returns true, the player's energy is set to 3 and the rest of the
            // update is skipped.
            Game.player.energy = 3;
            return;
        }
        if (Game.boss == null) {
            flags |= 0x10;
        }
        pushPlayerAside();
        advanceOnPartner(65);
    }

    private void checkPlayerHit() {
        if ((state == 45 || state == 10 || state == 15) && cooldown2 == 0
                && hitBox[0] != hitBox[2] && boxesOverlap(Game.player.bounds, hitBox)) {
            // Only states 45, 10 and 15 reach this point, so the state 7 branch never runs.
            if (state == 7 && cooldown2 == 0) {
                setTimer(3);
            }
            if (Game.player.state == 51 || Game.player.state == 25) {
                Game.player.receiveAttack(20, cachedFlags, 0, this);
            } else {
                Game.player.receiveAttack(4, cachedFlags, 0, this);
            }
        }
    }

    private void steerToTarget() {
        flags |= 0x10;
        Game.alertTimer = 60;
        faceHero();
        int horizontalDist;
        int verticalDist;
        if (anchorX != 0) {
            horizontalDist = Math.abs(anchorX - posX);
            verticalDist = Math.abs(anchorY - posY2);
            facingLeft = anchorX < posX;
            if (horizontalDist < 12) {
                anchorY = 0;
                anchorX = 0;
                Game.alertTimer = 0;
                mode = 0;
                setAnim(2);
            }
        } else {
            horizontalDist = Math.abs(Game.player.posX - posX);
            verticalDist = Math.abs(Game.player.posY2 - posY2);
        }
        // With alertLevel 0 and the player more than 300 units away horizontally or more than 50
        // vertically, a 60-tick give-up timer starts. When it expires or the player is out of
        // range, the alert ends. States 38 and above use a separate animation set.
        if (alertLevel == 0 && (horizontalDist > 300 || verticalDist > 50)) {
            if (timer == 0) {
                timer = 60;
                if (state >= 38) {
                    setAnim(42);
                } else {
                    setAnim(23);
                }
            } else {
                timer--;
                if (timer <= 0 || !isNearPlayer()) {
                    flags &= ~0x10;
                    Game.alertTimer = 0;
                    mode = 0;
                    if (flag) {
                        setAnim(state >= 38 ? 38 : 3);
                    } else {
                        setAnim(state >= 38 ? 40 : 2);
                    }
                    flag = false;
                }
            }
        } else if (alertLevel == 6) {
            if (state >= 38) {
                setAnim(42);
                if (timer-- < 0) {
                    setAnim(45);
                }
            } else {
                setAnim(23);
                if (timer-- <= 0) {
                    turnAndSetState(14, 9, hitCount);
                }
            }
        } else if (alertLevel == 5) {
            // cachedFlags increases on every tick at level 5 and is raised to at least 1. It is
            // passed to receiveAttack as the flags value.
            if (cachedFlags++ <= 0) {
                cachedFlags = 1;
            }
            if (state >= 38) {
                if (timer-- < 0) {
                    setAnim(45);
                } else {
                    setAnim(42);
                }
            } else if (timer-- < 0) {
                turnAndSetState(14, 9, hitCount);
            } else {
                setAnim(23);
            }
        } else if (alertLevel == 2) {
            if (state >= 38) {
                if (timer-- <= 0) {
                    setAnim(41);
                }
            } else if (timer-- <= 0) {
                setAnim(22);
            }
        } else if (alertLevel == 1) {
            if (state >= 38) {
                setAnim(41);
            } else {
                setAnim(4);
            }
        }
    }

    private boolean isOutOfRange(int x, int y) {
        if (hasWallAhead() || !isWallAhead()) {
            return true;
        }
        // The range is checked in tiles of 24 units, using the position offset by ammo, against
        // the left limit -x and the right limit y.
        if (((posX - ammo) / 24 < -x && facingLeft) || ((posX - ammo) / 24 > y && !facingLeft)) {
            return true;
        }
        return false;
    }

    private void turnAndSetState(int newStateLeft, int newStateRight, int phase2Type) {
        velX = facingLeft ? -2048 : 2048;
        if (alerted2) {
            setAnim(phase2Type == 1 ? newStateLeft : newStateRight);
            return;
        }
        // When alerted2 is false, phase2Type 1 selects 15 and any other value selects 10,
        // regardless of the arguments.
        setAnim(phase2Type == 1 ? 15 : 10);
    }

    private void spawnAtTarget(int animState, int yOffset) {
        spawnEffect(14, 13, animState, 302);
        target.facingLeft = false;
        target.posX = Game.cameraX + 120;
        target.posY2 = Game.cameraY + 190 - yOffset;
        Game.placeEffect(target.posX, target.posY2, state);
    }
}
