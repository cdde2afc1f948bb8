public final class Actor {
    public int id;
    public int variant;
    public int flags;                 // bit flags (0x10, 0x40, 0x80 are set/cleared by state logic)
    public int prevState = -1;
    public int state = -1;            // current state; -1 = none
    public int frame;                 // current animation frame
    public int frameTick;             // tick counter within the current frame
    public int[] bounds;              // body box {left, top, right, bottom}
    public int[] hitBox;              // attack box {left, top, right, bottom}
    public boolean dirty;
    public Sprite sprite;
    public Actor effect;              // attached effect actor
    public Actor linked;              // actor this one is attached to
    public int velX;                  // velocity, fixed point (<<8)
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int animIndex = 0;
    public int spriteId;
    public int animSpeed = 10;
    public int animStep = 1;
    public boolean facingLeft;
    public int kind;                  // actor kind
    public int effectParam;
    public int mode;                  // bit flags; 0x80 = holding/held
    public int attribute;
    public int timer;
    public int param;                 // per-actor setting (duration, speed or mode)
    public int initialState;
    public int targetId;              // id of a related actor, -1 = none
    public int linkId;                // id of the actor to attach to, -1 = none
    public int tag;
    private int direction;
    public static boolean paused = false;
    public static Actor ridden;       // platform the player currently stands on
    private static int tileAbove;
    private static int tileBelow;
    private static int tileCenter;
    private static int tileLeft;
    private static int tileRight;
    public static boolean onGround;
    public static int globalTimer;
    private int savedParam;
    public static int countdown;
    public static final int[] THRESHOLDS = {10, 20, 30};
    public static int globalState = 0;
    public static boolean initialized = false;

    // Per-tick behaviour for the actor's current state.
    private void updateState() {
        // Sampled once before the switch, so a state change made in this tick does not alter it;
        // state 36 sets it to true locally so the sync after the switch runs on the same tick the
        // hold starts.
        boolean alerted = (Game.player.mode & 0x80) != 0;
        switch (this.state) {
            case 0:
            case 3:
                if ((onGround || (ridden != null)) &&
                    boxesOverlap(Game.player.bounds, this.bounds) &&
                    (Game.player.mode == 2)) {
                    // Key 16388 is pressed once per interaction. consumeInput stops the same press
                    // from firing again on this tick.
                    if (Game.isKeyPressed(16388)) {
                        if (this.targetId != -1) {
                            // param picks the action: 0 attaches the player to the target actor,
                            // any other value opens a dialog.
                            if (this.param == 0) {
                                Actor e0 = Game.findActor(this.targetId);
                                if (e0 != null) Game.player.setAttached(e0);
                            } else {
                                Game.dialogId = 190;
                            }
                            // The player is snapped to this actor's x and stopped, unless already
                            // in state 5.
                            if (Game.player.state != 5) {
                                Game.player.velX = Game.player.velY = Game.player.accelX = Game.player.accelY = 0;
                                Game.player.posX = this.posX;
                                Game.player.setAnim(5);
                            }
                        }
                        Game.consumeInput();
                    }
                    // With param 1 the player stays attached while in state 5, and flag 0x40 is
                    // set once the animation ends.
                    if (this.targetId != -1 && this.param == 1 && Game.player.state == 5) {
                        if (Game.player.isAnimDone()) Game.player.flags |= 0x40;
                        Actor e1 = Game.findActor(this.targetId);
                        if (e1 != null) Game.player.setAttached(e1);
                    }
                }
                if (this.linkId != -1 && this.linked != null && this.linked.kind == 4 &&
                    this.linked.state == 72) {
                    setAnim(42);
                }
                break;
            case 1:
            case 2:
                if (this.targetId != -1 && Game.isKeyHeld(16388) &&
                    boxesOverlap(Game.player.bounds, this.bounds)) {
                    Game.consumeInput();
                }
                if (this.linked == null && this.linkId != -1) {
                    this.setAttached(Game.findActor(this.linkId));
                }
                if (this.linked != null && this.linked.kind == 4 &&
                    this.linked.state == 75) {
                    setAnim(4);
                }
                break;
            case 4:
                if (this.isAnimDone()) setAnim(3);
                break;
            case 5:
                if (Game.isKeyPressed(16388) &&
                    boxesOverlap(Game.player.bounds, this.bounds) &&
                    (this.posY - Game.player.posY) < 6) {
                    Game.cameraTarget = this;
                    Game.player.onEvent(19, state, 0, this);
                    Game.consumeInput();
                }
                break;
            case 10:
                if (boxesOverlap(Game.player.bounds, this.bounds) && Game.player.state == 104) {
                    setAnim(11);
                }
                break;
            case 11:
                if (this.isAnimDone()) setAnim(19);
                break;
            case 12:
                if (boxesOverlap(Game.player.bounds, this.bounds)) {
                    setAnim(18);
                    this.updateBounds();
                    Game.player.posX = this.posX;
                    Game.player.setAnim(103);
                    Game.player.posY = this.posY;
                    Game.player.velY = 0;
                    // Both move together at 12 pixels per tick (3072 = 12 << 8), in the direction
                    // the player faces.
                    this.velX = Game.player.velX = Game.player.facingLeft ? -3072 : 3072;
                    this.timer = 0;
                }
                break;
            case 14:
                if (boxesOverlap(Game.player.hitBox, this.bounds) && isAttackFrame()) {
                    Game.player.stopMoving();
                    Game.player.takeDamage(2);
                    Game.playSound(11);
                    setAnim(15);
                }
                this.pushPlayerAside();
                break;
            case 15:
                if (this.isAnimDone()) this.flags |= 0x40;
                break;
            case 16:
            {
                this.updateBounds();
                // A stomp counts only while the player is falling with the origin strictly inside
                // the box; the bounce is -20 pixels per tick upward and 10 sideways.
                if (Game.player.velY > 0 &&
                    Game.player.posX > this.bounds[0] &&
                    Game.player.posX < this.bounds[2] &&
                    boxesOverlap(Game.player.bounds, this.bounds)) {
                    setAnim(17);
                    Game.player.setAnim(25);
                    Game.player.velX = Game.player.facingLeft ? -2560 : 2560;
                    Game.player.velY = -5120;
                }
                break;
            }
            case 17:
                if (this.isAnimDone()) Game.removeActor(this);
                break;
            case 18:
                // Pre-increment against param / 12: with param 120 the ride ends after 11 ticks;
                // param below 12 ends it on the first tick.
                if (++this.timer > this.param / 12) {
                    this.velX = 0;
                    Game.player.setAnim(51);
                    setAnim(25);
                }
                if (Game.player.state == 25) {
                    this.velX = 0;
                    setAnim(25);
                }
                break;
            case 19:
                if (this.isAnimDone()) this.flags |= 0x40;
                break;
            case 22:
            case 24:
                if (this.isAnimDone()) this.flags |= 0x40;
                break;
            case 31:
                // Frame 0 and tick 0 together mark the first tick of the animation, so tiles are
                // changed once on entry and not every tick.
                if (this.frame == 0 && this.frameTick == 0) {
                    this.updateBounds();  this.markTiles(this.bounds, false);
                }
                // Tile coordinates are pixels / 24. When the tile at the top edge is above 12, the
                // top is raised by one tile (24 pixels), at most once per tick.
                if (Game.getTile(this.posX / 24, this.bounds[1] / 24) > 12) this.bounds[1] -= 24;
                if (boxesOverlap(Game.player.bounds, this.bounds)) {
                    setAnim(32); this.timer = this.param;
                }
                break;
            case 32:
                // Both must hold: the timer must have run below zero and the animation must have
                // finished, whichever comes later.
                if (--this.timer < 0 && this.isAnimDone()) setAnim(33);
                break;
            case 33:
                // Tiles are changed on the first tick of frame 1, so they change one frame after
                // the state begins rather than on entry.
                if (this.frame == 1 && this.frameTick == 0) {
                    this.markTiles(this.bounds, true);
                }
                if (this.isAnimDone()) Game.removeActor(this);
                break;
            case 34:
            {
                this.resolveTiles(true);
                // When the player's targetId is 0 only tile 20 ahead stops the held actor;
                // otherwise tile 2 stops it too.
                boolean pt = (Game.player.targetId == 0) ?
                    (!this.facingLeft && tileRight == 20) || (this.facingLeft && tileLeft == 20) :
                    (!this.facingLeft && (tileRight == 2 || tileRight == 20)) ||
                    (this.facingLeft && (tileLeft == 2 || tileLeft == 20));
                if (pt && alerted) {
                    // Releasing drops the hold bit, the player's target and the attachment
                    // together, so the sync after the switch stops from the next tick.
                    Game.player.mode &= ~0x80;
                    // Only a player with a nonzero target plays the release animation.
                    if (Game.player.targetId != 0) { Game.player.targetId = 0; Game.player.setAnim(124); }
                    Game.player.setAttached(null);
                    Game.playSound(11);
                    setAnim(37); this.velX = 0; this.velY = 0;
                }
                break;
            }
            case 35:
                this.resolveTiles(true);
                if (tileCenter == 20) {
                    // On tile 20 the vertical speed turns into horizontal speed in the facing
                    // direction, then vertical motion stops.
                    this.velX += this.facingLeft ? -this.velY : this.velY;
                    this.velY = 0;
                    if (alerted) setAnim(34);
                    Game.player.setAnim(89);
                } else {
                    if (alerted) {
                        // Horizontal acceleration of 512 until the speed magnitude passes 2560 and
                        // 256 downward until velY passes 2560: a capped speed-up, not a hard
                        // clamp.
                        if (this.facingLeft) { if (this.velX < -2560) this.accelX = 0; else this.accelX = -512; }
                        else                 { if (this.velX >  2560) this.accelX = 0; else this.accelX =  512; }
                        if (this.velY > 2560) this.accelY = 0;
                        else                  this.accelY = 256;
                    }
                }
                break;
            case 36:
                // Velocity is zeroed first, so the velX == 0 test below is always true and only
                // alerted decides the branch.
                this.velX = 0;
                this.velY = 0;
                if (alerted && (!this.isPushingEdge() || this.velX == 0)) {
                    setAnim(35);
                    this.velX = this.facingLeft ? -512 : 512;
                    this.velY = 256;
                    Game.player.setAnim(33);
                } else if ((isJumpState(Game.player.state) || Game.player.state == 7) &&
                           boxesOverlap(this.bounds, Game.player.bounds) && this.linked == null) {
                    alerted = true;
                    Game.player.mode |= 0x80;
                    Game.player.setAttached(this);
                }
                break;
            case 37:
                if (this.isAnimDone()) Game.removeActor(this);
                break;
            case 38:
            {
                if (Game.player.state == 58) {
                    Game.player.setAttached(null);
                    Game.player.clearEffect();
                    break;
                }
                if (boxesOverlap(this.bounds, Game.player.bounds)) {
                    // Triggers when the two face opposite ways and the player is to the right of
                    // this actor's origin.
                    if (((!this.facingLeft && Game.player.facingLeft) || (this.facingLeft && !Game.player.facingLeft)) && (Game.player.posX - this.posX) > 0) {
                        Game.player.setAnim(133);
                    } else if ((Game.isKeyHeld(16388) && (Game.player.posX - this.posX) <= 0) || isJumpState(Game.player.state)) {
                        Game.player.posX = this.bounds[0];
                        Game.player.facingLeft = false;
                        Game.player.setAnim(135);
                    }
                    // Any overlap, with or without a branch above, stops the player, so the player
                    // cannot move through this actor.
                    Game.player.velX = Game.player.velY = Game.player.accelX = Game.player.accelY = 0;
                }
                if (Game.player.state == 133) {
                    // The player is pinned to the edge of the box on the side this actor faces.
                    Game.player.posX = this.facingLeft ? this.bounds[0] : this.bounds[2];
                    Game.player.posY = this.posY;
                    Game.player.spawnChildAt(8, this.facingLeft, this.posX, this.posY);
                } else {
                    Game.player.clearEffect();
                }
                if (this.accumulateNoiseAlert(65568)) {
                    Game.player.setAttached(this);
                    Game.player.clearEffect();
                    Game.player.setAnim(134);
                    setAnim(39);
                }
                this.pushPlayerAside();
                break;
            }
            case 39:
                this.velX = this.facingLeft ? 3840 : -3840;
                if (this.hasWallBehind()) {
                    this.velY = 0;
                    this.velX = 0;
                    setAnim(40);
                    Game.playSound(11);
                }
                break;
            case 40:
                if (this.isAnimDone()) {
                    Game.triggered = true;
                    Game.cameraTarget = Game.player;
                    Game.player.linked = null;
                    setAnim(41);
                }
                break;
            case 42:
                if (this.isAnimDone()) setAnim(2);
                break;
            case 43:
            {
                this.updateBounds();
                // Walking away or leaving the ground hides the prompt effect by setting its 0x80
                // flag instead of removing it, so the same effect is reused.
                if (!(onGround || (ridden != null)) || !boxesOverlap(Game.player.bounds, this.bounds)) {
                    if (this.effect != null) this.effect.flags |= 0x80;
                    break;
                }
                if (Game.isKeyPressed(65568)) {
                    setAnim(44);
                    Game.player.setAnim(136);
                    Game.player.velX = Game.player.accelX = Game.player.velY = Game.player.accelY = 0;
                    Game.player.posX = this.posX;
                } else {
                    // The effect is created once and then moved each tick to 40 pixels above the
                    // top of the box.
                    if (this.effect == null) this.spawnEffect(14, 13, 4, 302);
                    this.effect.flags &= ~0x80;
                    this.effect.posY = this.bounds[1] - 40;
                    this.effect.posX = this.posX;
                    this.effect.facingLeft = false;
                    Game.spawnParticles(this.effect.posX, this.effect.posY, 4);
                }
                break;
            }
            case 44:
                if (this.isAnimDone()) {
                    // countdown is static and shared by all actors; states 45 and 73 read it, and
                    // the code shown here does not decrease it.
                    countdown = 8; setAnim(45);
                    Game.player.setAnim(137);
                }
                break;
            case 45:
                if (this.accumulateSightAlert(65568)) {
                    Game.player.clearEffect();
                    Game.player.setAnim(138);
                    setAnim(46);
                } else if (countdown <= 0) {
                    Game.player.clearEffect();
                    Game.player.dropHold();
                    setAnim(47);
                }
                break;
            case 46:
            {
                if (this.isAnimDone()) {
                    if (this.targetId != -1) {
                        Actor cyc = Game.findActor(this.targetId);
                        if (cyc != null) {
                            if (Game.hasItem(1)) { Game.useItem(1); Game.playSound(8); }
                            cyc.setAnim(4);
                            cyc.flags |= 0x10;
                        }
                    }
                    this.timer = this.param;
                    setAnim(48);
                    this.flags |= 0x10;
                }
                break;
            }
            case 47:
                if (this.isAnimDone()) setAnim(43);
                break;
            case 48:
                this.timer--;
                // Player state 6 ends the wait at once.
                if (Game.player.state == 6) this.timer = 0;
                if (this.timer <= 0) setAnim(49);
                break;
            case 49:
                if (this.isAnimDone()) {
                    if (this.targetId != -1) {
                        Actor cyc = Game.findActor(this.targetId);
                        if (cyc != null) cyc.setAnim(42);
                    }
                    setAnim(43);
                    this.timer = 0;
                }
                break;
            case 50:
                if (onGround && Game.player.state != 15 &&
                    Game.player.state != 16 && boxesOverlap(Game.player.bounds, this.bounds)) {
                    // Each tick on this actor keeps 60% of the player's horizontal speed; integer
                    // division rounds toward zero, so small speeds drop to 0.
                    Game.player.velX = Game.player.velX * 60 / 100;
                }
                break;
            case 54:
                if (this.isAnimDone()) {
                    this.triggerNearby();
                    setAnim(55);
                }
                break;
            case 55:
                if (this.isAnimDone()) Game.removeActor(this);
                break;
            case 56:
                if (this.frame == 0 && this.frameTick == 0) {
                    this.updateBounds();  this.markTiles(this.bounds, false);
                }
                if ((onGround || (ridden != null)) && boxesOverlap(Game.player.hitBox, this.bounds))
                    Game.player.setAnim(10);
                break;
            case 57:
                if (this.frame == 1 && this.frameTick == 0) {
                    this.updateBounds();  this.markTiles(this.bounds, true);
                }
                if (this.isAnimDone()) Game.removeActor(this);
                break;
            case 59:
            case 60:
            case 61:
                // Player state 51 is left out; jumping, 41, 69 and 70 start a fall. Only variants
                // 60 and 61 send event 4.
                if (Game.player.state != 51 &&
                    (isJumpState(Game.player.state) || Game.player.state == 41 ||
                     Game.player.state == 69 || Game.player.state == 70) &&
                    boxesOverlap(Game.player.bounds, this.bounds)) {
                    Game.player.startFall(2560);
                }
                if (boxesOverlap(Game.player.bounds, this.bounds) && this.state != 59) {
                    Game.player.onEvent(4, 0, 0, this);
                }
                break;
            case 62:
                if (this.frame == 1 && this.frameTick == 0) {
                    this.updateBounds();  this.markTiles(this.bounds, true);
                }
                if (this.isAnimDone()) Game.removeActor(this);
                break;
            case 64:
                if (this.isAnimDone()) setAnim(65);
                break;
            case 65:
            case 66:
                this.updateBounds();
                for (int bi = 0; bi < Game.actorCount; bi++) {
                    if (Game.actors[bi].kind != 11) continue;
                    if (boxesOverlap(this.hitBox, Game.actors[bi].bounds))
                        Game.actors[bi].setAnim(57);
                }
                if (boxesOverlap(this.hitBox, Game.player.bounds))
                    Game.player.onEvent(4, 0, 0, this);
                // Only an actor whose initial state is not 66 cycles through 67 back to 64; one
                // that starts in 66 stays there.
                if (this.initialState != 66 && this.isAnimDone()) setAnim(67);
                break;
            case 67:
                if (this.isAnimDone()) setAnim(64);
                break;
            case 68:
                if (this.isAnimDone()) Game.removeActor(this);
                break;
            case 71:
                if (this.isAnimDone()) setAnim(69);
                break;
            case 72:
                if (this.linked == null && this.targetId != -1)
                    this.setAttached(Game.findActor(this.targetId));
                if (isAttackFrame() && boxesOverlap(this.bounds, Game.player.hitBox)) {
                    Game.player.takeDamage(2);
                    // Setting countdown to 0 and then adding 15 leaves it at 15 whatever its
                    // previous value.
                    countdown = 0;
                    countdown += 15;
                    Game.playSound(13);
                    setAnim(73);
                    if (this.linked != null) this.linked.setAnim(70);
                }
                break;
            case 73:
                // A contact in state 73 wins over the countdown: it uses item 4 if held and clears
                // countdown, so the 72 fallback is skipped.
                if (this.checkContactAndAlert()) {
                    if (Game.hasItem(4)) { Game.useItem(4); Game.playSound(8); }
                    countdown = 0;
                    setAnim(74);
                    if (this.linked != null) this.linked.setAnim(71);
                } else if (countdown <= 0) {
                    setAnim(72);
                    if (this.linked != null) this.linked.setAnim(69);
                }
                break;
            case 74:
                for (int bi = 0; bi < Game.actorCount; bi++) {
                    if (Game.actors[bi].kind == 4 && Game.actors[bi].state == 87 &&
                        boxesOverlap(this.bounds, Game.actors[bi].bounds)) {
                        setAnim(85); break;
                    }
                }
                if (this.isAnimDone()) {
                    this.savedParam = this.param;
                    setAnim(75);
                }
                break;
            case 75:
                // Post-decrement: param counts down to -1 before the state changes, so the wait
                // lasts param + 1 ticks; savedParam, stored on entry from 74 or 86, restores it
                // for the next cycle.
                if (this.param-- <= 0) {
                    this.param = this.savedParam;
                    setAnim(76);
                }
                break;
            case 76:
                for (int bi = 0; bi < Game.actorCount; bi++) {
                    if (Game.actors[bi].kind == 3 && Game.actors[bi].state == 0 &&
                        boxesOverlap(this.bounds, Game.actors[bi].bounds)) {
                        setAnim(77); break;
                    }
                }
                if (this.isAnimDone()) setAnim(72);
                break;
            case 77:
                for (int bi = 0; bi < Game.actorCount; bi++) {
                    // Goes to 78 as soon as any idle kind-3 actor is outside the box; the loop
                    // does not break, so setAnim(78) can run more than once in a tick.
                    if (Game.actors[bi].kind == 3 && Game.actors[bi].state == 0 &&
                        !boxesOverlap(this.bounds, Game.actors[bi].bounds))
                        setAnim(78);
                }
                break;
            case 78:
                if (this.isAnimDone()) setAnim(72);
                break;
            case 80:
                this.flags |= 0x10;
                if (this.linked == null && this.targetId != -1)
                    this.setAttached(Game.findActor(this.targetId));
                // Direction 1 opens on linked state 72 and closes on 75; other directions use the
                // reverse pairing, as case 82 does.
                if (this.direction == 1) {
                    if (this.linked != null && this.linked.kind == 4 &&
                        this.linked.state == 72) setAnim(81);
                } else {
                    if (this.linked != null && this.linked.kind == 4 &&
                        this.linked.state == 75) setAnim(81);
                }
                // Contact with the hit box sends the player to state 58 and returns, skipping the
                // hold sync below.
                if (boxesOverlap(Game.player.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velY = 0;
                    Game.player.setAnim(58);
                    return;
                }
                break;
            case 81:
                if (this.isAnimDone()) setAnim(82);
                break;
            case 82:
            {
                this.flags |= 0x10;
                if (this.direction == 1 && this.linked == null && this.targetId != -1)
                    this.setAttached(Game.findActor(this.targetId));
                if (this.direction == 1) {
                    if (this.linked != null && this.linked.kind == 4 &&
                        this.linked.state == 75) setAnim(84);
                } else {
                    if (this.linked != null && this.linked.kind == 4 &&
                        this.linked.state == 72) setAnim(83);
                }
                if (boxesOverlap(Game.player.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velY = 0;
                    Game.player.setAnim(58);
                    return;
                }
                break;
            }
            case 83:
                if (this.isAnimDone()) setAnim(84);
                break;
            case 84:
                if (this.isAnimDone()) setAnim(80);
                for (int bi = 0; bi < Game.actorCount; bi++) {
                    if (Game.actors[bi].kind == 7 && Game.actors[bi].state != 23 &&
                        boxesOverlap(this.bounds, Game.actors[bi].bounds)) {
                        // Only the first overlapping kind-7 actor not in state 23 is set to 22
                        // each tick.
                        Game.actors[bi].setAnim(22); return;
                    }
                }
                break;
            case 85:
                // No break, so setAnim(86) can run once for each matching actor in the same tick.
                for (int bi = 0; bi < Game.actorCount; bi++) {
                    if (Game.actors[bi].kind == 4 && Game.actors[bi].state == 88 &&
                        boxesOverlap(this.bounds, Game.actors[bi].bounds)) {
                        setAnim(86);
                    }
                }
                break;
            case 86:
                if (this.isAnimDone()) {
                    this.savedParam = this.param;
                    setAnim(75);
                }
                break;
            case 88:
                if (this.isAnimDone()) Game.removeActor(this);
                break;
            case 89:
                this.velY = 0;
                // fall through
            case 90:
            {
                if (this.linked == null && this.targetId != -1) {
                    Actor found = Game.findActor(this.targetId);
                    if (found != null) {
                        this.setAttached(found);
                        // Clearing targetId makes the lookup and the velocity reset run only once,
                        // even if the link is later dropped.
                        this.targetId = -1;
                        this.posX = this.linked.posX;
                        this.accelY = this.accelX = this.velY = this.velX = 0;
                        if (this.state == 90) {
                            // param is pixels per tick, shifted into the <<8 fixed-point velocity;
                            // direction then gives the sign. A zero product falls back to the
                            // still state 89.
                            this.velY = this.param << 8;
                            this.velY *= this.direction;
                            if (this.velY == 0) setAnim(89);
                        }
                    }
                }
                // reverse vertical travel at the ends of the linked actor's box
                boolean swap_dir = this.state == 90 && this.linked != null &&
                    ((this.posY + (this.velY >> 8) > this.linked.bounds[3] && this.velY > 0) ||
                     (this.posY + (this.velY >> 8) < this.linked.bounds[1] && this.velY < 0));
                if (swap_dir) this.velY = -this.velY;
                this.updateBounds();
                // A platform is taken only while falling or standing (velY >= 0) and with the
                // player's origin strictly inside the box horizontally, so a brush against a side
                // edge does not board it.
                if (ridden == null) {
                    if ((Game.player.velY >= 0) && Game.player.posX > this.bounds[0] &&
                        Game.player.posX < this.bounds[2] &&
                        boxesOverlap(Game.player.bounds, this.bounds)) {
                        ridden = this;
                        // Only the still variant 89 starts moving, and only once the player
                        // boards; a zero speed or zero direction keeps it still.
                        if (this.param * this.direction != 0 && this.state == 89) {
                            this.velY = this.param << 8;
                            this.velY *= this.direction;
                            setAnim(90);
                        }
                        Game.player.setAnim(7);
                        // One pixel below the top edge keeps the player's box overlapping, so the
                        // ridden check on later ticks keeps holding.
                        Game.player.posY = this.bounds[1] + 1;
                        Game.player.velX = this.velX;
                        Game.player.velY = this.velY;
                        Game.player.accelX = this.accelX;
                        Game.player.accelY = this.accelY;
                        if (Game.isKeyPressed(16388) || Game.isKeyHeld(16388) ||
                            ( Game.player.facingLeft &&
                              (Game.isKeyPressed(2) || Game.isKeyHeld(2))) ||
                            (!Game.player.facingLeft &&
                              (Game.isKeyPressed(8) || Game.isKeyHeld(8))))
                            Game.player.setAnim(25);
                    }
                } else if (ridden == this) {
                    // Only the actor stored in ridden updates or releases it, so at most one
                    // platform carries the player per tick.
                    if (!boxesOverlap(Game.player.bounds, this.bounds)) {
                        ridden = null;
                    } else {
                        Game.player.posY = this.bounds[1] + 1;
                        Game.player.velY = this.velY;
                        Game.player.accelY = this.accelY;
                    }
                }
                break;
            }
            case 94:
                this.effectParam = 102;
                // Goes to 95 either when the linked kind-3 actor reaches state 24, or when the
                // animation ends with nothing linked.
                if (this.linked != null &&
                    this.linked.kind == 3 && this.linked.state == 24)
                    setAnim(95);
                if (this.linked == null && this.isAnimDone())
                    setAnim(95);
                break;
            case 95:
            {
                this.updateBounds();
                if (boxesOverlap(Game.player.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velY = 0;
                    Game.player.setAnim(58);
                    return;
                }
                // The actor the player carries is checked first, then all listed actors; any idle
                // (0) or state-23 kind-3 actor overlapping the box changes to 96.
                if (Game.player.linked != null && Game.player.linked.kind == 3 &&
                    (Game.player.linked.state == 0 || Game.player.linked.state == 23) &&
                    boxesOverlap(this.bounds, Game.player.linked.bounds)) {
                    setAnim(96); return;
                }
                for (int bi = 0; bi < Game.actorCount; bi++)
                    if (Game.actors[bi].kind == 3 &&
                        (Game.actors[bi].state == 0 || Game.actors[bi].state == 23) &&
                        boxesOverlap(this.bounds, Game.actors[bi].bounds)) {
                        setAnim(96); return;
                    }
                if (this.isAnimDone()) setAnim(98);
                break;
            }
            case 96:
            {
                // Stays true only while no kind-3 actor in state 0 or 23 overlaps the box,
                // counting the one the player carries; then the state changes to 97.
                boolean no_move_roids = true;
                if (boxesOverlap(this.bounds, Game.player.bounds)) Game.player.setAnim(58);
                if (Game.player.linked != null && Game.player.linked.kind == 3 &&
                    (Game.player.linked.state == 23 || Game.player.linked.state == 0) &&
                    boxesOverlap(this.bounds, Game.player.linked.bounds)) {
                    // Player states 39 and 86 keep an effect on the carried actor; any other
                    // player state clears it.
                    if (Game.player.state != 39 && Game.player.state != 86) {
                        Game.player.clearEffect();
                    } else {
                        if (Game.player.effect == null)
                            Game.player.spawnEffect(8, 7, 16, this.effectParam - 1);
                        Game.player.effect.posX = Game.player.linked.posX;
                        Game.player.effect.posY = Game.player.linked.posY;
                    }
                    no_move_roids = false;
                } else {
                    Game.player.clearEffect();
                }
                for (int bi2 = 0; bi2 < Game.actorCount; bi2++) {
                    if (Game.actors[bi2].kind != 3) continue;
                    if ((Game.actors[bi2].state != 23) && (Game.actors[bi2].state != 0)) continue;
                    if (boxesOverlap(this.bounds, Game.actors[bi2].bounds)) {
                        // Flag 0x10 is set while a kind-3 actor overlaps the box and cleared when
                        // it does not.
                        Game.actors[bi2].flags |= 0x10;
                        if (Game.actors[bi2].state == 23) {
                            if (Game.actors[bi2].effect == null)
                                Game.actors[bi2].spawnEffect(8, 7, 16, this.effectParam - 1);
                            Game.actors[bi2].effect.posX = Game.actors[bi2].posX;
                            Game.actors[bi2].effect.posY = Game.actors[bi2].posY;
                        } else {
                            Game.actors[bi2].effect = null;
                        }
                        no_move_roids = false;
                    } else {
                        Game.actors[bi2].flags &= ~0x10;
                    }
                    // This runs for every kind-3 actor in state 0 or 23, so effects created just
                    // above do not outlast the loop.
                    Game.actors[bi2].effect = null;
                }
                if (no_move_roids) setAnim(97);
                break;
            }
            case 97:
            {
                this.updateBounds();
                if (boxesOverlap(Game.player.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velY = 0;
                    Game.player.setAnim(58);
                    return;
                }
                if (Game.player.linked != null && Game.player.linked.kind == 3 &&
                    (Game.player.linked.state == 0 || Game.player.linked.state == 23) &&
                    boxesOverlap(this.bounds, Game.player.linked.bounds)) {
                    setAnim(96); return;
                }
                for (int bi = 0; bi < Game.actorCount; bi++) {
                    if (Game.actors[bi].kind == 3 &&
                        (Game.actors[bi].state == 0 || Game.actors[bi].state == 23) &&
                        boxesOverlap(this.bounds, Game.actors[bi].bounds)) {
                        setAnim(96); return;
                    }
                }
                if (this.isAnimDone()) setAnim(99);
                break;
            }
            case 98:
            {
                this.updateBounds();
                if (this.linkId != -1 && this.linked == null)
                    this.setAttached(Game.findActor(this.linkId));
                if (this.linked != null && this.linked.kind == 3 &&
                    this.linked.state == 25) setAnim(99);
                if (boxesOverlap(Game.player.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velY = 0;
                    Game.player.setAnim(58);
                    return;
                }
                for (int bi = 0; bi < Game.actorCount; bi++) {
                    if (Game.actors[bi].kind == 3 &&
                        (Game.actors[bi].state == 0 || Game.actors[bi].state == 23) &&
                            boxesOverlap(this.bounds, Game.actors[bi].bounds)) {
                        Game.actors[bi].setAnim(0);
                        // Both the player's and the actor's horizontal speed are cleared.
                        Game.player.velX = Game.actors[bi].velX = 0;
                        // push the overlapping actor out to the nearer side
                        if (Game.actors[bi].posX <= this.posX) {
                            Game.actors[bi].posX += this.bounds[0] - Game.actors[bi].bounds[2] - 1;
                            return;
                        }
                        if (Game.actors[bi].posX > this.posX) {
                            Game.actors[bi].posX += this.bounds[2] - Game.actors[bi].bounds[0] + 1;
                        }
                        return;
                    }
                }
                // With a linked actor, the change to 99 happens only when the linked kind-3 actor
                // reaches state 25.
                if (this.linked == null && this.isAnimDone()) setAnim(99);
                break;
            }
            case 99:
            {
                this.updateBounds();
                if (boxesOverlap(Game.player.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velY = 0;
                    Game.player.setAnim(58);
                    return;
                }
                if (Game.player.linked != null && Game.player.linked.kind == 3 &&
                    (Game.player.linked.state == 0 || Game.player.linked.state == 23) &&
                    boxesOverlap(this.bounds, Game.player.linked.bounds)) {
                    setAnim(96); return;
                }
                for (int bi = 0; bi < Game.actorCount; bi++) {
                    if (Game.actors[bi].kind == 3 &&
                        (Game.actors[bi].state == 0 || Game.actors[bi].state == 23) &&
                        boxesOverlap(this.bounds, Game.actors[bi].bounds)) {
                        setAnim(96); return;
                    }
                }
                if (this.isAnimDone()) setAnim(94);
                break;
            }
            case 102: {
                this.updateBounds();
                this.markTiles(this.bounds, true);
                if (this.isAnimDone()) Game.removeActor(this);
                break;
            }
            default:
                break;
        }
        // while the player holds this actor in states 34..37, sync it to the player
        if (alerted && this.state >= 34 && this.state <= 37) {
            this.copyToPlayer();
            Game.player.dirty = true;
        }
    }
}
