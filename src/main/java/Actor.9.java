import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int fixedX;
    public int fixedY;
    public int flags;
    public int prevState = -1;
    public int state = -1;
    public int frame;
    public int frameTime;
    public int frameCount;
    public int[] bounds;
    public int[] hitBox;
    public int[] auxBox;
    public boolean dirty;
    public Animation anim;
    public Actor target;
    public Actor contact;
    public Actor attached;
    public int velX;
    public int velY;
    public int jumpSpeed;
    public int accel;
    public int posX;
    public int posY;
    public int tick = 0;
    public boolean hidden = false;
    public int variant;
    public int health = 10;
    public int power = 1;
    public boolean facingLeft;
    public int subKind;
    public int kind;
    public int delay;
    public int status;
    public int contactState;
    public int energy;
    private boolean locked = false;
    public int timer;
    public int angle;
    public int angleStep;
    public int mode;
    public int config;
    public int phase;
    public int R;
    public static boolean paused;
    public static boolean paused2;
    public static int instanceCount;
    public static boolean enabled = false;
    public static int[] timers;
    public static Actor holder;
    public static Actor focus;
    public static Actor previous;
    public static Actor current;
    static final int[] dropOffsets = {5, 8, 10};
    static final int[] frameSetA = {77, 78, 79, 65536 | 32, 65536 | 32};
    static final int[] frameSetB = {77, 163, 164, 16384 | 4, 16384 | 4};
    static final int[] hitBoxC   = {77, 166, 167, 32768 | 256, 32768 | 256};
    private static int savedX;
    private static int savedY;
    public static boolean blockAllowed;
    public static final int[] animTable = {
        0,1,2,3,4,2,5,6,7,8,9,10,11,12,13,14,
        15,10,16,17,21,22,23,10,24,25,26,27,28,29,
        26,26,22,6,31,32,20,-1,-1,-1
    };
    public static Graphics canvas;
    private int cooldown2 = 0;
    public static boolean airborne = false;
    public static int cooldown;
    public static int difficulty;
    public static int targetY;
    public static int aimAngle = 90;
    public static int alertLevel2;
    public static boolean flag = false;
    public static final int[] damagePerHit = {50, 40, 30};
    private static int pendingAction = 0;
    public static boolean pendingRetreat = false;
    public static int bonusCount;

    private void updateBehavior2() {
        if (isNearPlayer()) flags |= 16;

        boolean alerted = false;
        boolean canAttack = false;
        boolean bossBusy = false;
        // Attacking is only considered while the player's contact is kind 10 in state 15.
        if (Game.player.contact != null && Game.player.contact.kind == 10 && Game.player.contact.state == 15) {
            canAttack = boxesOverlap(Game.player.contact.bounds, Game.player.bounds);
            // True when this actor's x lies within the contact's horizontal span, inclusive of
            // both edges.
            bossBusy = posX >= Game.player.contact.bounds[0] && posX <= Game.player.contact.bounds[2];
        }

        computeBounds();
        // current must point at this actor before evaluateEnemy and the state cases. Case 13
        // writes phase through it, and case 17 clears it.
        current = this;
        contactState = evaluateEnemy();

        switch (state) {
            case 1:
                alerted = true;
                if (!isFacingTarget(Game.player)) facingLeft = !facingLeft;
                if (contactState != 0) {
                    setAnim(4);
                }
                break;

            case 2:
            case 16:
                alerted = true;
                if (!isFacingTarget(Game.player)) {
                    if (state == 16) {
                        setAnim(2);
                        velX = 0;
                    }
                    facingLeft = !facingLeft;
                }

                if (contactState == 6 || (contactState > 3 && state == 2)) {
                    velX = 0;
                    if (Game.random(0, 2) == 0) setAnim(5);
                    else                        setAnim(16);
                } else if (canAttack) {
                    if (bossBusy) {
                        if (state == 16) velX = facingLeft ? 512 : -512;
                        else             velX = facingLeft ? -1024 : 1024;
                    } else {
                        if (state == 16) {
                            if (Game.random(0, 2) == 1) {
                                setAnim(12);
                                velX = 0;
                            } else {
                                setAnim(2);
                                velX = facingLeft ? -1024 : 1024;
                            }
                        } else {
                            accel = 0;
                            jumpSpeed = 0;
                            velY = 0;
                            velX = 0;
                            // Snap onto whichever horizontal edge of the contact's bounds is
                            // nearer to this actor.
                            if (Math.abs(Game.player.contact.bounds[0] - posX) < Math.abs(Game.player.contact.bounds[2] - posX)) {
                                posX = Game.player.contact.bounds[0];
                            } else {
                                posX = Game.player.contact.bounds[2];
                            }
                            if (isGroundState(Game.player.state)) posY = Game.player.posY;
                            setAnim(11);
                        }
                    }
                } else {
                    if (bossBusy) {
                        // angle and angleStep are reused by state 3: angle is the x to run to, and
                        // angleStep is the state to enter on arrival.
                        angle = Game.player.contact.bounds[posX < Game.player.posX ? 0 : 2];
                        angleStep = 12;
                        facingLeft = posX < Game.player.posX;
                        setAnim(3);
                    } else {
                        setAnim(12);
                    }
                }

                // The distance is in whole 24-pixel tiles. A 144-pixel gap gives 6, which is
                // enough to stop backing off, while 120 pixels gives 5, which is not.
                if (state == 16 && Math.abs(Game.player.posX - posX) / 24 > 5) {
                    setAnim(2);
                }
                break;

            case 3:
                // run towards angle, then switch to the state held in angleStep
                velX = facingLeft ? -2048 : 2048;
                // The arrival test depends on the direction. Moving left it waits for posX to pass
                // below angle; moving right, above it.
                if (facingLeft ? posX < angle : posX > angle) {
                    accel = 0;
                    velY = 0;
                    jumpSpeed = 0;
                    velX = 0;
                    setAnim(angleStep);
                }
                break;

            case 4:
                alerted = true;
                if (isAnimDone()) {
                    if (canAttack) {
                        if (bossBusy) {
                            setAnim(2);
                        } else {
                            accel = 0;
                            jumpSpeed = 0;
                            velY = 0;
                            velX = 0;
                            if (Game.random(0, 2) == 1) posX = Game.player.contact.bounds[0];
                            else                        posX = Game.player.contact.bounds[2];
                            if (isGroundState(Game.player.state)) posY = Game.player.posY;
                            setAnim(11);
                        }
                    } else {
                        setAnim(2);
                    }
                }
                break;

            case 5:
                alerted = true;
                if (isAnimDone()) {
                    setAnim(6);
                    break;
                }
            // When the animation is not done, execution continues into the hit test of states 7
            // and 8 in the same frame.
            case 6:
                alerted = true;
                if (isAnimDone()) {
                    // A roll of 0-1 picks state 7, 4-9 picks state 16, and 2-3 picks state 8.
                    int roll = Game.random(0, 10);
                    if (roll < 2) { setAnim(7); computeBounds(); }
                    else {
                        if (roll >= 4) { setAnim(16); break; }
                        setAnim(8); computeBounds();
                    }
                }
            case 7:
            case 8:
                alerted = true;
                if (boxesOverlap(hitBox, Game.player.bounds)) {
                    // The player's hit timer is only started when cooldown2 is 0.
                    if (cooldown2 == 0) setTimer(3);
                    if ((state == 5 || state == 6) && Game.player.isFacingTarget(this)
                            && Game.hasFlag(49412)) {
                        Game.player.onEvent(34, 0, 0, this);
                    } else {
                        if (isJumpState(Game.player.state)) Game.player.onEvent(20, 0, 0, this);
                        else                                Game.player.onEvent(4, 0, 0, this);
                    }
                }
                if (isAnimDone()) {
                    if (canAttack) setAnim(16);
                    else           setAnim(16);
                }
                break;

            case 9:
                if (isAnimDone()) setAnim(2);
                break;

            case 10:
                // config holds the energy value at the last retreat. Once more than 180 energy has
                // been lost since then, the mark is reset and the actor runs toward the contact's
                // contact.
                if (config - energy > 180) {
                    config = energy;
                    if (Game.player.contact != null && Game.player.contact.contact != null) {
                        angle = Game.player.contact.contact.posX;
                        angleStep = 13;
                        setAnim(3);
                        break;
                    }
                }
                if (isAnimDone()) setAnim(2);
                break;

            case 11:
                if (isAnimDone()) {
                    if (isGroundState(Game.player.state)) posY = Game.player.posY;
                    setAnim(2);
                }
                break;

            case 12:
                if (isAnimDone()) {
                    if (Game.player.contact != null) {
                        if (Math.abs(Game.player.contact.bounds[0] - posX) < Math.abs(Game.player.contact.bounds[2] - posX)) {
                            posX = Game.player.contact.bounds[0] - 80;
                        } else {
                            posX = Game.player.contact.bounds[2] + 80;
                        }
                    }
                    // 30 frames pass in state 15 before the next teleport-style reposition.
                    timer = 30;
                    setAnim(15);
                }
                break;

            case 13:
                if (isAnimDone()) {
                    if (Game.player.contact != null && Game.player.contact.contact != null) {
                        Game.player.contact.contact.setAnim(1);
                    }
                    // Each message shows once: phase moves from 0 or 1 to 2.
                    if (phase == 1 || phase == 0) {
                        current.phase = 2;
                        if (Game.showMessage(2, 0, 40, -1)) {
                            Game.setMode(21);
                        }
                    }
                    timer = 30;
                    setAnim(15);
                }
                break;

            case 14:
                if (boxesOverlap(hitBox, Game.player.bounds)) {
                    if (cooldown2 == 0) setTimer(3);
                    if (isJumpState(Game.player.state)) Game.player.onEvent(20, 0, 0, this);
                    else                                Game.player.onEvent(4, 0, 0, this);
                }
                if (isAnimDone()) setAnim(15);
                break;

            case 15:
                // The first entry into state 15 raises phase to 1 and shows its message once.
                if (phase == 0) {
                    phase = 1;
                    if (Game.showMessage(2, 0, 38, 39)) Game.setMode(21);
                }

                if (canAttack) {
                    if (timer == 0) {
                        accel = 0;
                        jumpSpeed = 0;
                        velY = 0;
                        velX = 0;
                        if (Math.abs(Game.player.contact.bounds[0] - posX) < Math.abs(Game.player.contact.bounds[2] - posX)) {
                            posX = Game.player.contact.bounds[0];
                        } else {
                            posX = Game.player.contact.bounds[2];
                        }
                        if (isGroundState(Game.player.state)) posY = Game.player.posY;
                        setAnim(11);
                    } else {
                        timer--;
                    }
                } else {
                    if (timer == 0) {
                        // 50 frames of state 15 pass before the next drop onto the player's x.
                        timer = 50;
                        accel = 0;
                        jumpSpeed = 0;
                        velY = 0;
                        velX = 0;
                        posX = Game.player.posX;
                        if (isGroundState(Game.player.state)) posY = Game.player.posY;
                        setAnim(14);
                    } else {
                        timer--;
                    }
                }
                break;

            case 17:
                if (isAnimDone()) {
                    flags |= 64;
                    if (Game.showMessage(3, 0, 41, 42)) Game.setMode(21);
                    current = null;
                }
                break;
        }

        if (alerted && boxesOverlap(bounds, Game.player.hitBox)) {
            // A higher energy raises the low end of the first roll. The player is then repelled
            // (the first branch) less often, and a hit lands more often.
            if (Game.random(energy, 450) < Game.random(0, 450)) {
                Game.player.setAnim(10);
                setAnim(9);
            } else {
                // Damage is indexed by difficulty, which must stay within 0..2. Difficulty 1 takes
                // 40 per hit.
                energy -= damagePerHit[Game.difficulty];
                if (energy <= 0) {
                    setAnim(17);
                    Game.playSound(14);
                } else {
                    Game.player.clearTimer();
                    Game.player.setTimer(3);
                    setAnim(10);
                    Game.playSound(14);
                }
            }
        }

        // The player is only pulled into facing this actor within 96 pixels (4 tiles) vertically.
        // States 0, 14 and 15 never trigger it.
        if (state != 0 && state != 15 && state != 14
                && Math.abs(posY - Game.player.posY) < 96) {
            Game.player.onEvent(32, 0, 0, this);
            Game.alertTimer = 60;
            if (!Game.player.isFacingTarget(this)) {
                Game.player.facingLeft = !Game.player.facingLeft;
                accel = 0;
                jumpSpeed = 0;
                velY = 0;
                velX = 0;
                Game.player.refreshTarget();
            }
        } else {
            Game.alertTimer = 0;
        }
    }

    private void handleInteraction() {
        // A scroll limit is released only while it still equals this actor's own edge, so a limit
        // set by another actor is kept. These checks run before the view test below, so they also
        // run when this actor is off screen.
        if (config == 10 && bounds[0] == Game.scrollLeft) Game.scrollLeft = 0;
        if (config == 11 && bounds[2] == Game.scrollRight) Game.scrollRight = 0;
        if (config == 12 && bounds[1] == Game.scrollTop) Game.scrollTop = 0;
        if (config == 13 && bounds[3] == Game.scrollBottom) Game.scrollBottom = 0;

        if (!boxesOverlap(bounds, Game.viewBounds)) return;

        Actor player = Game.player;
        // While player status bit 32 is set, the partner is the one tested for interactions.
        if ((Game.player.status & 32) != 0) player = Game.partner;

        if (config == 1 && !boxesOverlap(player.bounds, hitBox)) return;

        switch (config) {
            case 0:
            case 2:
                if (boxesOverlap(player.bounds, bounds) && player.state != 83) {
                    Game.setInteraction(this);
                } else if (Game.interaction != null && !boxesOverlap(player.bounds, Game.interaction.bounds)) {
                    Game.clearInteraction();
                }
                if (boxesOverlap(player.bounds, bounds) && Game.interaction != null
                        && Game.findActor(Game.interaction.phase) != null
                        && isSafeTarget(Game.findActor(Game.interaction.phase))) {
                    // Returning right after removal keeps the rest of this method from touching a
                    // removed actor.
                    Game.clearInteraction(); Game.removeActor(this); return;
                }
                break;

            case 1:
                if (Game.interaction == null && boxesOverlap(player.bounds, hitBox)) {
                    Game.setInteraction(this);
                }
                if (Game.interaction != null && isSafeTarget(Game.findActor(Game.interaction.phase))) {
                    Game.clearInteraction(); Game.removeActor(this); return;
                }
                break;

            case 3:
                if (boxesOverlap(player.bounds, bounds)) {
                    // The camera is offset by the hitBox corner's distance from this actor's
                    // position. A zero distance leaves that axis unchanged.
                    if (hitBox[2] - posX != 0) Game.cameraX = Game.cameraAnchor.posX - (hitBox[2] - posX);
                    if (hitBox[3] - posY != 0) Game.cameraY = Game.cameraAnchor.posY - (hitBox[3] - posY);
                    Game.removeActor(this); return;
                }
                break;

            case 10:
                if (boxesOverlap(bounds, Game.viewBounds)) Game.scrollLeft = bounds[0];
                break;
            case 11:
                if (boxesOverlap(bounds, Game.viewBounds)) Game.scrollRight = bounds[2];
                break;
            case 12:
                if (boxesOverlap(bounds, Game.viewBounds)) Game.scrollTop = bounds[1];
                break;
            case 13:
                if (boxesOverlap(bounds, Game.viewBounds)) Game.scrollBottom = bounds[3];
                break;
        }
    }

    private boolean isSafeTarget(Actor a) {
        // A missing actor counts as already satisfied.
        if (a == null) return true;
        if (a.kind == 7 && a.state == 23) return true;
        if (a.kind == 11 && (a.state == 43 || a.state == 0)) return true;
        if (a.kind == 21 && a.mode == 0 && a.state == 17) return true;
        if (a.kind == 21 && a.mode == 1 && a.state == 27) return true;
        return false;
    }

    // tiles are 24 pixels; tile values of 12 and above are solid
    private boolean hasWallAhead() {
        // This checks the column one tile ahead, at the three rows directly above the feet row
        // (posY/24 - 1 to - 3). Tile values of 12 and above block.
        int n = posX / 24 + (facingLeft ? -1 : 1);
        for (int i = 1; i <= 3; i++) {
            if (Game.tileAt(n, posY / 24 - i) >= 12) return true;
        }
        return false;
    }

    private boolean hasWallBehind() {
        int n = posX / 24 + (facingLeft ? 1 : -1);
        for (int i = 1; i <= 3; i++) {
            if (Game.tileAt(n, posY / 24 - i) >= 12) return true;
        }
        return false;
    }

    private boolean hasWallInBounds() {
        if (bounds == null) return false;
        // This checks the column just beyond the leading edge of the bounds, across every row the
        // bounds span.
        int n = (facingLeft ? bounds[0] : bounds[2]) / 24
              + (facingLeft ? -1 : 1);
        for (int i = bounds[1] / 24; i <= bounds[3] / 24; i++) {
            if (Game.tileAt(n, i) >= 12) return true;
        }
        return false;
    }

    private boolean onSpecialTile() {
        if (Game.tileAt(posX / 24, posY / 24) == 2) return true;
        return false;
    }

    private boolean isWallAhead() {
        int n = posX / 24 + (facingLeft ? -1 : 1);
        return Game.tileAt(n, posY / 24) >= 12;
    }

    private boolean isWallBehind() {
        int n = posX / 24 + (facingLeft ? 1 : -1);
        return Game.tileAt(n, posY / 24) >= 12;
    }

    private void updateChase() {
        switch (state) {
            case 3:
                if (boxesOverlap(Game.player.bounds, bounds)) setAnim(7);
                break;

            case 5:
                if (boxesOverlap(Game.player.bounds, bounds)) {
                    setAnim(6);
                }
                break;

            case 6:
            case 7:
                if (isAnimDone()) Game.removeActor(this);
                break;
        }
    }

    private void updateFall() {
        if (health <= 0) flags |= 16;
        contactState = evaluateEnemy();

        int tile = Game.tileAt(posX, (bounds[3] + 1) / 24);
        if (tile == 14 || tile == 15) {
            // On slope tiles the vertical speed follows the horizontal one at half rate. For
            // example, velX 1024 gives velY 512. The two slope directions use opposite signs.
            velY = velX >> 1;
        } else if (tile == 17 || tile == 16) {
            velY = -velX >> 1;
        }
        // Only downward motion is kept, so a slope never pushes this actor upward.
        if (velY < 0) velY = 0;

        switch (state) {
            case 20:
            case 21:
                if (isAnimDone()) {
                    if (state == 21) setAnim(20);
                    else             setAnim(21);
                }
                break;

            case 22:
            case 27:
                velX = 0;
                pendingAction = 2;
                if (isAnimDone()) {
                    setAnim(23);
                    Game.mount = null;
                    enabled = true;
                    Game.releaseActor(this);
                }
                // Returning here skips the riding and fight checks below while this actor is going
                // down.
                return;

            case 29:
                // After spawning, execution continues into case 23's handling, so state 29 also
                // clears bit 16 and releases a riding player.
                spawnAlternateChild(18, facingLeft, posX, posY);

            case 23:
                flags &= ~16;
                if (Game.player.state == 110) Game.player.startFall(0);
                return;

            case 24:
                Game.player.posX = posX;
                Game.player.posY = posY - 35;
                break;

            case 26:
                Game.player.posX = posX;
                Game.player.posY = posY - 67;
                break;

            case 28:
                spawnAlternateChild(17, facingLeft, posX, posY);
                if (isAnimDone()) {
                    target = null;
                    spawnEffect(1);
                    pendingAction = 2;
                    setAnim(29);
                }
                return;
        }

        // the player lands on top of this actor and rides it
        if (state != 22 && state != 26 && contactState == 6
                && (Game.player.state == 27 || Game.player.state == 25
                 || Game.player.state == 51 || Game.player.state == 43)
                && Game.player.bounds[3] < bounds[1] + bounds[3] >> 1) {
            Game.player.setAnim(110);
            velY = 0; velX = 0;
            Game.player.posY = bounds[1];
            // The same precedence applies: this is (left + right) >> 1, the horizontal centre. For
            // example, left 200 and right 248 put the player at x 224.
            Game.player.posX = bounds[0] + bounds[2] >> 1;
            // The fixed-point copies carry 8 fractional bits (x 256), so posY 120 becomes 30720.
            // They must be rewritten together with posX/posY, or the next physics step would move
            // the player back to its old spot.
            Game.player.fixedY = Game.player.posY << 8;
            Game.player.fixedX = Game.player.posX << 8;
            if (state >= 25) { setAnim(26); spawnEffect(1); }
            else             { setAnim(24); }
        }

        if (fightOrFlee()
                || checkContact()
                || (Game.player.contact != null && Game.player.contact.kind == 22
                    && boxesOverlap(Game.player.contact.bounds, bounds))) {
            if (state >= 25) {
                setAnim(27);
            } else {
                setAnim(22);
                spawnEffect(1);
                pendingAction = 2;
            }
        }
    }

    private void checkLedge() {
        int unused = 0;
        int unused2 = 0;
        int lx = posX / 24 + (facingLeft ? -1 : 1);
        if (Game.tileAt(lx, posY / 24 - 2) >= 12) velX = 0;
    }

    private void spawnAt(int posX, int posY) {
        // Only the resting and walking states 0-5 react. 18 + state % 3 maps them onto 18, 19 or
        // 20.
        if (state != 0 && state != 3 && state != 1 && state != 4
                && state != 2 && state != 5) return;
        Actor probe = new Actor();
        probe.posX = posX;
        probe.posY = posY;
        probe.computeBounds();
        // The probe is tested against two zones, one ahead reaching 140 and one centred reaching
        // 80 on each side.
        if (inArc(probe, 0, -32, 140, 32)
                || inArc(probe, -80, -32, 80, 32)) {
            setAnim(18 + state % 3);
        }
    }

    private void updateMovement3() {
        dirty = true;

        // While overlapping a kind 10 actor in state 3, this actor copies the player's delay plus
        // one and skips its own update.
        for (int i = 0; i < Game.actorCount; i++) {
            if (Game.actors[i] != null && Game.actors[i].kind == 10 && Game.actors[i].state == 3) {
                if (boxesOverlap(bounds, Game.actors[i].bounds)) {
                    delay = Game.player.delay + 1;
                    return;
                }
            }
        }

        switch (state) {
            case 0:
            case 1:
            case 2:
                velX = 0;
                // The post-decrement tests the old value, so a timer of 0 waits one more frame
                // before acting.
                if (timer-- < 0) {
                    if (angle == angleStep) {
                        setAnim(15 + state % 3);
                    } else {
                        // angle and angleStep are the left and right patrol limits. Equal limits
                        // mean the actor does not patrol.
                        if (posX <= angle || posX >= angleStep) {
                            facingLeft = !facingLeft;
                        }
                        setAnim(3 + state % 3);
                    }
                }
                break;

            case 3:
            case 4:
            case 5:
                velX = facingLeft ? -768 : 768;
                if ((facingLeft && posX <= angle)
                        || (!facingLeft && posX >= angleStep)
                        || hasWallAhead()) {
                    // The pause before walking again is config at the left limit and phase at the
                    // right limit.
                    timer = facingLeft ? config : phase;
                    setAnim(0 + state % 3);
                }
                break;

            case 6:
            case 7:
            case 8:
                velX = state - 6 + 768;
                if (facingLeft) velX = -velX;
                if (--timer == 0) {
                    setAnim(0 + state % 3);
                    velX = 0;
                }
                return;

            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                if (--timer < 0) {
                    setAnim(0 + state % 3);
                }
                return;

            case 15:
            case 16:
            case 17:
                delay = 98;
                break;

            case 18:
            case 19:
            case 20:
                velX = 0;
                if (isAnimDone() || (Game.player.status & 128) != 0) {
                    timer = 30;
                    setAnim(6 + state % 3);
                    facingLeft = posX < Game.player.posX;
                }
                return;

            case 24:
                velX = 0;
                flag = boxesOverlap(Game.player.bounds, bounds);
                if (isAnimDone()) flags |= 64;
                break;

            case 25:
                flag = boxesOverlap(Game.player.bounds, bounds);
                // The actor slows gradually. Below 768 a counter-push is applied, and at 192 or
                // less it stops in state 26 for 20 frames.
                if (Math.abs(velX) <= 768) {
                    jumpSpeed = facingLeft ? 5 : -5;
                }
                if (Math.abs(velX) <= 192) {
                    setAnim(26);
                    timer = 20;
                }
                if (boxesOverlap(Game.player.bounds, bounds)) {
                    Game.player.delay = 98;
                    delay = 99;
                } else {
                    Game.player.delay = 101;
                }
                if ((facingLeft && posX <= angle)
                        || (!facingLeft && posX >= angleStep)
                        || hasWallAhead()) {
                    setAnim(24);
                }
                break;

            case 26:
                velX = 0;
                flag = boxesOverlap(Game.player.bounds, bounds);
                if (boxesOverlap(Game.player.bounds, bounds) && timer <= 0) {
                    velX = facingLeft ? -768 : 768;
                    setAnim(25);
                }
                timer--;
                break;
        }

        if (!flag) {
            checkLedge();
        } else {
            Game.player.onEvent(31, 0, 0, null);
        }
    }

    private void updateInteractionState() {
        switch (state) {
            case 3:
                if (paused2) {
                    if (--timer <= 0) {
                        endLock();
                        flags |= 32;
                        Game.removeActor(this);
                    }
                } else if (boxesOverlap(Game.player.bounds, bounds)) {
                    startLock(phase);
                    if (instanceCount <= 0) instanceCount = 1;
                    // The lock length scales with config. For example, 660 gives a timer of 10.
                    timer = config / 66;
                }
                break;

            case 4:
                if (Game.player.state != 58 && timers[1] > 0
                        && boxesOverlap(Game.player.bounds, bounds)) {
                    // messageIds holds four entries per index, and entries 2 and 3 are the message
                    // pair.
                    if (Game.showMessage(3, 1, Game.messageIds[Game.messageIndex*4+2], Game.messageIds[Game.messageIndex*4+3])) {
                        Game.setMode(21);
                    } else {
                        Game.setMode(15);
                    }
                }
                break;

            case 8:
                if (boxesOverlap(Game.player.bounds, bounds)
                        && (blockAllowed || holder != null
                            || Game.player.state == 65)) {
                    Game.player.facingLeft = facingLeft;
                    if (facingLeft) Game.player.flags |= 1;
                    else            Game.player.flags &= ~1;
                    int result = Game.roomFor(R);
                    Game.enterRoom(result);
                    Game.removeActor(this);
                }
                break;

            case 10:
                Game.setMode(12);
                break;
        }
    }

    /**
     * The lock is shared by all actors through statics. lockTimer 35 runs while paused2 is set.
     */
    private static void startLock(int count) { paused2 = true; instanceCount = count; Game.lockTimer = 35; }
    private static void endLock() { paused2 = false; Game.lockTimer = 0; }

    private void updateTouch() {
        if (state == 5) return;

        if (state == 4) {
            computeBounds();
            if (boxesOverlap(bounds, Game.player.bounds)) {
                Game.player.onEvent(4, 0, 0, this);
            }
        }

        if (isAnimDone()) {
            Game.removeActor(this);
        }
    }

    private void updateByType() {
        computeBounds();
        switch (kind) {
            case 11: updateAi2(); break;
            case 17: updateHostageAi(); break;
            case 23: updateRetreat(); break;
            case 32: updateState2(); break;
        }
    }

    private boolean isFacingTarget(Actor other) {
        // True when the other actor is on the side this one faces: to the left while facingLeft,
        // otherwise to the right or level.
        if (other.posX < posX == facingLeft) return true;
        return false;
    }

    private static boolean facesEachOther(Actor first, Actor second) {
        // True when the two actors face opposite ways and first is turned toward second.
        if (first.facingLeft != second.facingLeft && first.posX > second.posX == first.facingLeft) return true;
        return false;
    }

    private void facePlayer() {
        facingLeft = Game.player.posX < posX;
    }

    private boolean updateStunned() {
        // Mode -3 waits idle until the player comes near, then moves to -2.
        if (mode == -3) {
            if (isNearPlayer()) mode = -2;
            return true;
        }

        if (energy > 0) {
            velY = Game.gravity;
        }

        // This actor shares the player's delay while it is not waiting.
        delay = Game.player.delay;

        // The post-decrement gives n frames of forced gravity for config n. Bit 128 is mirrored
        // onto the attached actor while it runs.
        if (config-- > 0) {
            velY = Game.gravity;
            flags |= 128;
            if (attached != null) attached.flags |= 128;
            return true;
        }

        flags &= ~128;
        if (attached != null) attached.flags &= ~128;
        return false;
    }
}
