import javax.microedition.lcdui.Graphics;

public final class Actor {

    // Fixed-point position (value >> 8 = pixel)
    public int              kind2;
    public int              posY;
    public int              flags;
    public int              activeIndex = -1;
    public int              state = -1;
    public int              phase2;
    public int              health;
    public int              acting;
    // Bounding boxes as {left, top, right, bottom} in pixels
    public int[]            bounds;
    public int[]            hitBox;
    public Animation        animation;
    public Actor            target;
    public Actor            partner;
    public Actor            nextActor;
    public int              velX;
    public int              velY;
    public int              jumpSpeed;
    public int              accel;
    // Pixel position
    public int              posX;
    public int              posY2;
    public int              anchorX = 0;
    public int              anchorY = 0;
    public boolean          toggled = false;
    public int              count = 1;
    public boolean          facingLeft;
    public int              stepCount;
    public int              kind;
    public int              attackTarget;
    public int              delay;
    public int              mode;
    public int              alertLevel;
    public int              timer;
    private int             cachedFlags;
    public int              StickyGlue;
    public int              angleStep;
    public int              floorY;
    public int              ammo;
    public int              ropeType;
    public static Actor     holder;
    public static Actor     active = null;
    public static int       aimAngle = 90;
    public static int       coinBomb;
    public static int       debugMode;
    public static boolean   autoPlay;
    public static int       launchMode = 0;
    private boolean         anchorSet = false;
    public static int       globalCounter = 0;
    public static boolean   globalToggle = false;
    // Actor hanging on this rope, or the rope this actor hangs on
    private Actor           linked = null;
    private int             rowCount = 1;
    private int             delayTicks = 10;
    // Swing angular velocity and angle (fixed point, angle >> 8 indexes the sine table)
    private int             angleVel = 0;
    private int             angle2 = 0;
    public static final int[] chargeTicks = {15, 10, 5};
    public static final int[] ammoSteps = {15, 10, 5};
    public static int       blockTimer;
    public static int       cooldownA;
    public static int       auxCount;
    public static int       comboTimer;
    public static boolean   sharedFlag = false;
    public static int       engageMode;

    private void updateMechanism() {
        computeBounds();
        switch (state) {
            case 0:
                {
                    if (Game.targetActor != null && (Game.targetActor.flags & 0x80) == 0
                            && overlapsBox(Game.targetActor.kind2 + Game.targetActor.velX >> 8, Game.targetActor.posY + Game.targetActor.velY >> 8, Game.targetActor.posX, Game.targetActor.posY2, hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
                        Game.targetActor.setAnim(12);
                        // Maps the aim angle to a frame index in steps of 20, rounded to the
                        // nearest. For example, aimAngle 90 gives (90 - 30 + 10) / 20 = 3.
                        Game.targetActor.phase2 = (aimAngle - 30 + 10) / 20;
                    }
                    moveAndCheck();
                }
                // falls through
            case 2:
            case 3:
                updateBehavior();
                // Only state 3 hurts the player, and a player already in state 58 is not hit
                // again.
                if (state == 3 && Game.player.state != 58 && boxesOverlap(hitBox, Game.player.bounds)) {
                    onPlayerContact();
                    Game.player.hitBy(4, 0, 0, this);
                }
                // When the player's partner of kind 22 in state 7 overlaps this box, the mechanism
                // switches to animation 8 and skips further checks this frame.
                if (state == 3 && Game.player.partner != null && Game.player.partner.kind == 22 && Game.player.partner.state == 7 && boxesOverlap(hitBox, Game.player.partner.bounds)) {
                    setAnim(8);
                    return;
                }
                break;
            case 1:
                Game.markArea(bounds, true);
                return;
            case 4:
                if (canPickUp() && boxesOverlap(Game.player.hitBox, bounds)) {
                    Game.markArea(hitBox, true);
                    // Velocity 2560 is 10 pixels per frame in 8.8 fixed point, with 2 pixels per
                    // frame of acceleration.
                    velY = 2560;
                    accel = 512;
                    flags |= 0x10;
                    setAnim(5);
                    // With a positive ammo the pickup ends here. The player's animation is reset
                    // and the break below is skipped.
                    if (ammo > 0) {
                        Game.giveItem(Game.itemForId(ammo));
                        Game.player.setAnim(0);
                        return;
                    }
                }
                break;
            case 5:
                // A true result from moveAndCheck removes the actor before any tile test runs.
                if (moveAndCheck()) {
                    Game.removeActor(this);
                    return;
                }
                // landed on a solid tile
                if (Game.tileAt(posX / 24, posY2 / 24) >= 20) {
                    velY = 0;
                    // Snaps the position to the top of the tile row. For example, 59 / 24 * 24 =
                    // 48.
                    posY2 = posY2 / 24 * 24;
                    Game.removeActor(this);
                    return;
                }
                break;
            case 8:
                if (isAnimDone()) {
                    setAnim(9);
                    return;
                }
                break;
            case 9:
                return;
            case 10:
                // Falls at 48 pixels per frame on top of the scroll speed until it reaches floorY
                // below the camera top.
                velY = Game.scrollSpeed + 12288;
                if (posY2 >= Game.cameraY + floorY) {
                    velY = Game.scrollSpeed;
                    setAnim(11);
                    return;
                }
                break;
            case 11:
                // An empty box (left == right) deals no damage, so damage is applied only on
                // frames whose animation gives a real hit box.
                if (hitBox[0] != hitBox[2] && boxesOverlap(Game.player.bounds, hitBox)) {
                    Game.player.hitBy(38, 0, 0, this);
                }
                velY = Game.scrollSpeed;
                if (isAnimDone()) {
                    setAnim(12);
                    return;
                }
                break;
            case 12:
                if (hitBox[0] != hitBox[2] && boxesOverlap(Game.player.bounds, hitBox)) {
                    Game.player.hitBy(38, 0, 0, this);
                }
                velY = 0;
                velX = 0;
                // Once off screen, state 12 removes itself, so it never outlives the view.
                if (!isVisible()) {
                    Game.removeActor(this);
                    return;
                }
                break;
            case 13:
                if (isVisible()) {
                    posY2 = Game.cameraY + floorY;
                }
                if (isAnimDone()) {
                    posY2 = Game.cameraY;
                    setAnim(10);
                    return;
                }
                break;
            case 14:
                // Without a hook actor, state 14 freezes: no velocity is set and no transition
                // happens.
                if (Game.hookActor == null) {
                    return;
                }
                if (Game.hookActor.bounds[1] > Game.player.posY2 && launchMode == 1) {
                    velY = Game.scrollSpeed - 2560;
                } else {
                    velY = Game.scrollSpeed + 2560;
                }
                // With launchMode 0 the shot ends at the floor line. With launchMode 1 it ends
                // within 7 pixels of the anchor on either axis.
                if (posY2 >= Game.cameraY + floorY && launchMode == 0 || (posY2 > anchorY - 7 && posY2 < anchorY + 7 || posX > anchorX - 7 && posX < anchorX + 7) && launchMode == 1) {
                    velX = 0;
                    velY = Game.scrollSpeed;
                    setAnim(11);
                    return;
                }
                break;
            case 15:
                // Delay is rewritten every frame while in state 15, so it stays at 301 for as long
                // as the launch lasts.
                delay = 301;
                if (launchMode == 1) {
                    if (!anchorSet) {
                        // start from the centre of the player
                        anchorX = posX = Game.player.bounds[0] + Game.player.bounds[2] >> 1;
                        anchorY = posY2 = Game.player.bounds[1] + Game.player.bounds[3] >> 1;
                        anchorSet = true;
                    } else {
                        // Keeps the anchor fixed on screen while the view scrolls.
                        anchorY -= Game.scrollSpeed;
                        velY = Game.scrollSpeed;
                    }
                } else if (isVisible() || launchMode == 0) {
                    posY2 = Game.cameraY + floorY;
                }
                if (isAnimDone()) {
                    // A zero vertical distance would divide by zero, so velX keeps its previous
                    // value in that case.
                    if (Game.hookActor != null && Game.hookActor.bounds[1] - posY2 != 0) {
                        if (launchMode == 0) {
                            // Horizontal speed is scaled by the dx/dy ratio against a
                            // 10-pixel-per-frame vertical speed.
                            velX = 2560 * (Game.hookActor.bounds[2] - posX) / (Game.hookActor.bounds[1] - posY2);
                        } else {
                            velX = 2560 * (Game.hookActor.bounds[2] - anchorX) / (Game.hookActor.bounds[1] - posY2);
                        }
                    }
                    if (launchMode == 1) {
                        // In launchMode 1 only the sign is reset, so the shot heads away from the
                        // player's side of the hook.
                        velX = Game.hookActor.bounds[2] < Game.player.posX ? Math.abs(velX) : -Math.abs(velX);
                    }
                    // Game.hookActor is used here without a null check. It is only
                    // non-null-guarded on the velocity branch above.
                    posX = Game.hookActor.bounds[2];
                    posY2 = Game.hookActor.bounds[1];
                    if (launchMode == 1) {
                        Game.hookActor.setAnim(5);
                    } else {
                        Game.hookActor.setAnim(2);
                    }
                    setAnim(14);
                    return;
                }
                break;
            case 16:
                if (boxesOverlap(Game.player.bounds, bounds)) {
                    Game.player.hitBy(38, 0, 0, this);
                }
                if (!isVisible()) {
                    Game.removeActor(this);
                }
                break;
            default:
                break;
        }
    }

    private void updateSwing() {
        // Pendulum physics: angular velocity is pulled back by the sine of the angle
        if (angleVel != 0 || angle2 != 0) {
            // The previous velocity is kept so a sign change, meaning a turning point, can be
            // detected.
            int aVP = angleVel;
            angle2  += angleVel << 1;
            angleVel -= Game.sin(angle2 >> 8) << 1;
            // On a ropeType 1 rope the player lets go automatically at each turning point, facing
            // the side the rope swung to.
            if (mode == 1 && linked == Game.player && ropeType == 1 && aVP * angleVel < 0) {
                facingLeft = (angle2 < 0);
                Game.player.releaseLink();
            }
            // Damp the swing each time it crosses the centre
            int newSign = (angle2 > 0 ? 1 : -1);
            // alertLevel holds the side of the centre the rope was on last frame, as +1 or -1. The
            // rope is damped by one-eighth when that side changes.
            if (alertLevel != newSign) {
                angleVel -= angleVel >> 3;
            }
            alertLevel = newSign;
        }

        if (mode == 1) {
            if (linked == Game.player) Game.player.handleInput();
            // Checked again because handleInput may have released the player and reset mode to 0.
            if (mode == 1) {
                followLink(linked);

                if (ropeType == 2) {
                    // spawnEffect is expected to set player.target, because it is dereferenced
                    // right after.
                    if (Game.player.target == null) Game.player.spawnEffect(14, 13, 11, 302);
                    Game.player.target.posY2 = (Game.player.bounds[1] + Game.player.bounds[3]) / 2;
                    Game.player.target.posX = Game.player.posX;
                    Game.player.target.facingLeft = false;
                }
            }
        }

        // Grab the rope when the jumping player reaches it
        if (isJumpState(Game.player.state) && Game.player.linked != this
                && (Game.player.mode & 0x40) == 0 && mode == 0) {
            int row = findRowFor(Game.player);
            if (row >= 0) {
                // requestMode(0) clears the selected mode first, so the player holds nothing else
                // while on the rope.
                requestMode(0);
                Game.clearInput();
                rowCount  = row;
                mode  = 1;
                linked = Game.player;
                Game.player.linked = this;
                Game.player.delay = 100 + 1;
                // Each grab kicks the rope one angle unit toward the player's facing side.
                if (Game.player.facingLeft) { angle2 -= 0x100; angleVel -= 0x200; }
                else     { angle2 += 0x100; angleVel += 0x200; }
                if (ropeType == 1) {
                    // ropeType 1 ropes start with four times the kick.
                    angle2  *= 4;
                    angleVel *= 4;
                }
                followLink(Game.player);
                Game.player.mode |= 0x40;
                Game.player.setAnim(96);
            }
        }

        // Angle limits
        if (angle2 < -0x5000) { angle2 = -0x5000; angleVel = 0; }
        if (angle2 > 20480) { angle2 = 20480; angleVel = 0; }

        // Stop on very small values
        if ((angle2 & ~0x7F) == 0 && (angleVel & ~0x7F) == 0) {
            angleVel = 0; angle2 = 0;
        }
    }

    private void followLink(Actor other) {
        // Place the hanging actor at the end of the rope row it holds
        int L   = rowCount * 0x0C00;
        int idx = angle2 >> 8;
        int dx  = (L * Game.sin(idx)) >> 8;
        int dy  = (L * Game.cos(idx)) >> 8;
        other.kind2 = kind2 + dx;
        // Adds the actor's own height so that its top, not its bottom, sits at the rope end.
        other.posY  = posY + dy + ((other.bounds[3] - other.bounds[1]) << 8);
        other.posX  = other.kind2 >> 8;
        other.posY2 = other.posY  >> 8;
        // Clears all motion so the physics step does not pull the actor off the rope.
        other.accel = 0; other.jumpSpeed = 0; other.velY = 0; other.velX = 0;
    }

    private void releaseLink() {
        // releaseLink runs on the hanging actor. linked is the rope here and must be non-null.
        if (linked.ropeType == 1) {
            setAnim(26);
            velX = facingLeft ? -10*256 : 10*256;
            velY = -10*256;
        } else {
            setAnim(51);
            velX = facingLeft ? -12 * 256 : 12 * 256;
            velY = -15 * 256;
            // Pushing against an edge cancels the horizontal part of the jump off the rope.
            if (isPushingEdge()) velX = 0;
        }

        if (linked.ropeType == 2) Game.player.releaseChild();
        linked.mode = 0;
        linked.linked = null;
        // Clearing 0x40 lets the player grab a rope again.
        mode &= ~0x40;
    }

    private void handleInput() {
        // ropeType 1 ropes take no input. They release on their own in updateSwing.
        if (linked.ropeType == 1) return;
        Actor cur = linked;

        if (Game.keyPressed(0x10020)) { setAnim(101);return; }
        if (Game.keyDown(0x1010))  { facingLeft = true;  return; }
        if (Game.keyDown(0x2040))  { facingLeft = false; return; }
        if (Game.keyPressed(2))                                       { facingLeft = true;  releaseLink(); return; }
        if (Game.keyPressed(8))                                       { facingLeft = false; releaseLink(); return; }

        // Pump the swing in either direction
        int step = 1280;
        if (Game.keyPressed(0x2040)) {
            // A pump only adds speed while the rope moves toward the pressed side from the
            // opposite side. This keeps the pumps in phase.
            if (cur.angle2 <= 0 && cur.angleVel >= 0) {
                if (cur.angle2 <= 0 && cur.angle2 > -step) cur.angle2 = -step;
                else                     cur.angle2 += 2<<8;
                // The boost shrinks as the angle nears the 20480 limit. For example, at angle
                // -1280 it is (20480 - 1280) / 80 = 240.
                cur.angleVel += (20480 + cur.angle2) / 80;
            }
            setAnim( !facingLeft ? 99 : 100);
            return;
        }
        if (Game.keyPressed(0x1010)) {
            if (cur.angle2 >= 0 && cur.angleVel <= 0) {
                if (cur.angle2 >= 0 && cur.angle2 < step) cur.angle2 = step;
                else                      cur.angle2 -= 2<<8;
                cur.angleVel -= (20480 - cur.angle2) / 80;
            }
            setAnim( facingLeft ? 99 : 100);
            return;
        }

        // Climbing along the rope
        if (Game.keyPressed(0x4004)) {
            if (cur.angleVel != 0 || cur.angle2 != 0) {
                cur.angle2 = 0;
                cur.angleVel = 0;
                return;
            }
            // A climb starts only from a settled pose, or from state 97 at frame 0.
            if (state == 96 || state == 98 || state == 97 && phase2 == 0 ) {
                // The top usable row is 1, so rowCount never drops below 1.
                if (cur.rowCount - 2 >= 0) { cur.rowCount--; setAnim(97); return; }
                setAnim(96);
                return;
            }
            if (state != 97 && isAnimDone()) {
                setAnim(96);
                return;
            }
        } else {
            if (Game.keyPressed(0x8100)) {
                if (cur.angleVel == 0 && cur.angle2 == 0) {
                    // Rows stop two short of the rope's total delayTicks links. One step past
                    // that, the player drops off.
                    if (cur.rowCount + 2 <= cur.delayTicks - 2) { cur.rowCount++; setAnim(60); return; }
                    // reached the end of the rope: let go
                    setAnim(51);
                    velX = 0; velY = 10*256;
                    if (linked.ropeType == 2) Game.player.releaseChild();
                    linked.mode = 0;
                    linked.linked = null;
                    mode &= ~0x40;
                    return;
                }
                // While the rope swings, pressing down stops it instead of climbing.
                cur.angle2 = 0; cur.angleVel = 0;
                return;
            }
            if (state != 96 && (isAnimDone() || phase2 == 0)) {
                setAnim(96);
            }
        }
    }

    private int findRowFor(Actor other) {
        // An actor above the rope's anchor can never grab it.
        if (other.posY < posY) return -1;
        // rng is the full rope length. For example, delayTicks 10 gives 0x7800, which is 120
        // pixels.
        int rng = 0x0C00 * delayTicks;
        if (other.kind2 > kind2 + rng) return -1;
        if (other.kind2 < kind2 - rng) return -1;
        if (other.posY > posY + rng + 16384) return -1;

        // The returned box is overwritten below with a 24-pixel reach on the side the rope faces.
        int[] actorBounds = other.computeBounds();
        if (this.facingLeft) {
            actorBounds[0] = (other.kind2 >> 8) - 24;
            actorBounds[2] = other.kind2 >> 8;
        } else {
            actorBounds[0] = (other.kind2 >> 8);
            actorBounds[2] = (other.kind2 >> 8) + 24;
        }

        // Box around the swinging part of the rope
        int L   = 0x0C00 * rowCount;
        int idx = angle2 >> 8;
        int pixDX = (L * Game.sin(idx) >> 8);
        int pixDY = (L * Game.cos(idx) >> 8);
        if (pixDX > 0) {
            bounds[0] = (kind2 >> 8) - 4;
            bounds[2] = ((kind2 + pixDX) >> 8) + 4;
        } else {
            bounds[0] = ((kind2 + pixDX) >> 8) - 4;
            bounds[2] = (kind2 >> 8) + 4;
        }
        bounds[1] = posY >> 8;
        // The box extends down by the unswung rest of the rope, which hangs straight.
        bounds[3] = (posY + pixDY + (rng - L)) >> 8;
        if (!boxesOverlap(actorBounds, bounds)) return -1;

        // The first 0x1800 (24 pixels) below the anchor map to row 0.
        int row = (other.posY - posY - 0x1800) / 0x0C00;
        if (row < 0)         row = 0;
        if (row > delayTicks - 2) row = delayTicks - 2;
        if (row < 0)         return -1;
        // The row is rounded down to an even number. The limit above keeps it at or under
        // delayTicks - 2.
        return row & 0xFFFE;
    }

    private void paint(Graphics g) {
        int  fX = 0 + (kind2 >> 8) - Game.cameraX;
        int  fY = 0  + (posY  >> 8) - Game.cameraY;
        int cur = angle2;
        int DX = 3072 * Game.sin(cur >> 8) >> 8;
        int DY = 3072 * Game.cos(cur >> 8) >> 8;
        // Maps the angle to a frame. Adding 23040 plus half a step (2880) and dividing by 5760
        // rounds to the nearest frame. For example, angle 0 gives frame 4.
        int frameIdx = (cur + 23040 + 2880) / 5760;
        int   RC = rowCount, OC = delayTicks;
        int x = fX<<8, y = (fY)<<8;
        // With no horizontal offset the rope is straight, so only one link is drawn swung and the
        // rest are drawn hanging.
        if (DX == 0) {
            RC = 1;
        }

        animation.draw(g, 9, fX, fY, flags, 0, 0);
        // swinging rope links
        int sy = y + 3072;
        for (int i = 1; i <= RC; i++) {
            animation.draw(g, frameIdx, x>>8, sy>>8, 0, 0, 0);
            x += DX; sy += DY;
        }
        // remaining links hang straight down
        int sx = x >> 8, sy2 = sy >> 8;
        for (int i = RC + 1; i <= OC; i++) {
            animation.draw(g, 4, sx, sy2, 0, 0, 0);
            sy2 += 12;
        }
    }


    private void checkGround() {
        if (state == 32) {
            if (posY2 >= Game.cameraY + floorY) {
                // A negative debugMode is cleared on landing and arms coinBomb 15 frames ahead.
                // This does not happen in autoplay.
                if (!autoPlay && debugMode <0) { debugMode = 0; coinBomb = Game.frameCount +0x0F; }
                posY2 = Game.cameraY + floorY;
                if (Game.player.state == 6 || isAnimDone()) {
                    Game.removeActor(this);
                }
            }
            return;
        }
        if (bounds == null) return;
        // Ammo 1 records that the player has entered. The actor is removed on the first frame
        // after the player leaves, and all key states are cleared.
        if (boxesOverlap(Game.player.bounds, this.bounds)) ammo = 1;
        if (ammo == 1 && !boxesOverlap(Game.player.bounds, this.bounds)) {
            Game.removeActor(this);
            for (int i = 0; i < Game.keyStates.length; i++) Game.keyStates[i]=0;
        }
    }

    private void checkCollision() {
        // Flag 64 marks a platform that has reached rest, so it is no longer processed.
        if ( (flags & 64) != 0) return;
        computeBounds();

        switch (this.state) {
            case 0, 3 -> {
                // player standing fully on top of this platform
                boolean bounce = bounds[0] < Game.player.bounds[0] && bounds[2] > Game.player.bounds[2] && boxesOverlap(this.bounds, Game.player.bounds);
                if (bounce) {
                    holder = this;
                }

                if (posY2 != floorY) {
                    timer++;
                    // After angleStep frames away from rest, the linked actor of kind 27 has flag
                    // 32 cleared. Ammo -1 makes sure this is done only once.
                    if (timer > angleStep && ammo != -1) {
                        Actor parent;
                        if ((parent = Game.findActor(ammo)) != null && parent.kind == 27 && (parent.state == 0 || parent.state == 3)) {
                            parent.flags &= ~32;
                        }
                        ammo = -1;
                    }
                }

                if (velY != 0) {
                    if (velY > 0) {
                          // StickyGlue tracks the last 24-pixel row whose tiles were updated as
                          // the platform moved.
                          if (posY2 - StickyGlue <= velY >> 8) {
                                bounds[1] = StickyGlue; bounds[3] = posY2 + 24; markTiles(bounds, true);
                          }
                          if ((posY2 - StickyGlue) / 24 > 0) StickyGlue = posY2;
                    } else if ((StickyGlue - posY2) / 24 > 0) {
                        bounds[1] = posY2; bounds[3] = StickyGlue; markTiles(bounds, false); StickyGlue = posY2;
                    }

                    if (bounds[0] > Game.player.bounds[2] || bounds[2] < Game.player.bounds[0]) {
                        holder = null;
                    }

                    // next step would overshoot the rest position: stop there
                    if (Math.abs((posY2 + (velY >> 8)) - floorY) > Math.abs(posY2 - floorY)) {
                        if (ammo != -1) {
                            Actor parent;
                            if ((parent = Game.findActor(ammo)) != null && parent.kind == 27 && (parent.state == 0 || parent.state == 3)) {
                                parent.flags &= ~32;
                            }
                            ammo = -1;
                        }
                        if (holder == this) {
                            Actor owner = Game.player; Game.player.accel = 0; owner.velY = 0; Game.player.posY2 = posY2;
                            holder = null;
                        }
                        flags |= 64;
                        // Tiles are written as solid at the rest position.
                        velY = 0; posY2 = floorY; markTiles(this.bounds, false);
                    }

                    // A player overlapping a moving platform it does not stand on is carried in
                    // hang or climb states, and otherwise made to fall.
                    if (holder != this && !bounce) {
                        if (boxesOverlap(this.bounds, Game.player.bounds)) {
                            if (Game.player.state == 41 || Game.player.state == 71 || Game.player.state == 69 || Game.player.state == 70) {
                                Game.player.velY = velY;
                                Game.player.posY2 = posY2;
                            } else if (Game.player.state != 51) {
                                if (isJumpState(Game.player.state)) Game.player.startFall(0);
                            }
                            return;
                        }
                    } else {
                        Game.player.handleJumpInput();
                        if (velY != 0) { Game.player.velY = velY; Game.player.posY2 = posY2; return; }
                    }
                } else {
                    if (holder == this && !bounce) {
                        if (velY != 0) {
                            Game.player.velY = velY;
                            Game.player.posY2 = posY2;
                        }
                        holder = null;

                        return;
                    }
                }
            }
            case 1 -> {
                flags |= 0x10;
                // The camera follows this actor only while it is within 120 pixels and the player
                // moves toward it.
                if (Math.abs(Game.player.posX - this.posX) < 120 && (facingLeft? Game.player.velX <= 0 : Game.player.velX >= 0) && Game.player.state != 0 && Game.player.state != 58) Game.cameraTarget = this;
                else Game.cameraTarget = Game.player;

                velX = facingLeft ? 4*256 : -4*256;

                // When more than 200 pixels behind, it matches a fast player's speed or moves at
                // 10 pixels per frame.
                if (Game.player.posX-this.posX > 200) velX = Math.abs(Game.player.velX) > 10*256 ? Game.player.velX : facingLeft ? 10*256 : -10*256;

                if (boxesOverlap(this.bounds, Game.player.bounds)) {
                    velX = 0;
                    Game.cameraTarget = Game.player; Game.player.setAnim(58);
                }
            }
            case 2 -> {
                flags |= 0x10;
                Game.cameraTarget = Game.player;
                delay = 302;
                posX = Game.cameraX + 150;
                velY = -256;

                if (Game.player.posY2-this.posY2 > 200) velY = Game.player.velY;

                if (boxesOverlap(this.bounds, Game.player.bounds)) {
                    Game.player.setAnim(58);
                }
            }
            default -> {
            }
        }
    }

    private void markTiles(int[] bounds, boolean remove) {
        // The 12-pixel inset counts only tiles whose centre lies inside the box.
        int minX = (bounds[0] + 12) / 24, maxX = (bounds[2] - 12) / 24 ;
        int minY = (bounds[1] + 12) / 24, maxY = (bounds[3] - 12) / 24;
        for (int bx = minX; bx <= maxX; bx++) {
            for (int by= minY; by <= maxY; by++) {
                // Clears the tiles, or sets them to 2 for kind 3 in state 30 and to 20 otherwise.
                if (remove) Game.setTile(bx, by, 0);
                else if (kind == 3 && state == 30) Game.setTile(bx, by, 2);
                else Game.setTile(bx, by, 20);
            }
        }
    }


    private void saveProgress() {
        if (Game.levelTypes[Game.levelIndex] == 3) {
            // On type-3 levels saving needs levelFlag 0 and the player level with or above this
            // actor. Other levels need an overlap.
            if (Game.levelFlag == 0 && posY2 >= Game.player.posY2) {
                // Slot 14 only ever increases, storing the highest level reached.
                if (Game.readSave(Game.saveData, 14) < Game.levelIndex) Game.writeSave(Game.saveData, 14, Game.levelIndex);
            } else {
                return;
            }
        } else {
            if (boxesOverlap(this.bounds, Game.player.bounds)) {
                if (Game.readSave(Game.saveData, 14) < Game.levelIndex) Game.writeSave(Game.saveData, 14, Game.levelIndex);
            } else {
                return;
            }
        }

        Game.writeSave(Game.saveData, 15, (short) stepCount);
        Game.writeSave(Game.saveData, 16, (short) posX);
        Game.writeSave(Game.saveData, 18, (short) posY2);
        Game.writeSave(Game.saveData, 20, (short) (Game.player.facingLeft ? 1 : 0));
        Game.writeSave(Game.saveData, 22, (short) comboTimer);
        Game.writeSave(Game.saveData, 24, (short) blockTimer);

        Game.writeSave(Game.saveData, 32, (short) Game.stats[0]);
        Game.writeSave(Game.saveData, 34, (short) Game.stats[3]);
        // Stats[2] is stored in thousands so it fits in a short.
        Game.writeSave(Game.saveData, 36, (short) (Game.stats[2]/1000));
        Game.writeSave(Game.saveData, 38, (short) Game.stats[4]);
        Game.writeSave(Game.saveData, 26, (short) Game.inventoryFlags);
        Game.writeSave(Game.saveData, 28, (short) Game.collectedFlags);
        Game.writeSave(Game.saveData, 30, (short) Game.eventFlags);
        Game.removeActor(this);

        for (int i = 0; i < Game.objectCount; i++) {
            // An object whose savedState is -98 is not stored.
            if (Game.objects[i] != null && Game.objects[i].savedState != -98) Game.storeObjectState(Game.objects[i], Game.objects[i].savedState);
        }
        // Make tile changes permanent
        for (int i = 0; i < Game.tileChangeCount; i++) {
            if (Game.tileChangeMarks[i] == -99) {
                // Each tile change record is 14 entries wide. Setting -99 in the first entry of a
                // marked change makes it permanent.
                Game.tileChangeData[i * 14] = -99;
            }
        }
    }

    public static final void addFlags(int mask) {
        comboTimer |= mask;
    }

    public final boolean requestMode(int sm) {
        // Mode 0 is always allowed. Other modes need their bit set by addFlags.
        if (sm == 0 || (comboTimer & sm) != 0) {
            blockTimer = sm;
            if (active != null) {
                if (active.target != null && active.target.kind == 16 && (active.target.state == 2 || active.target.state == 8)) {
                    active.releaseChild();
                }
            }

            if (sm == 1 || sm == 8) {
                // Mode 8 always fires. Mode 1 fires only while cooldownA is positive. Otherwise
                // the mode falls back to 0.
                if (cooldownA > 0 || sm == 8) {
                    if (state != 46 && state != 49) setAnim(108);
                    else setAnim(49);
                    Game.clearInput();
                    aimAngle = 90;
                    // Aim is reset to 90, which is frame (90 - 20) / 20 = 3.
                    phase2 = (aimAngle - 30 + 10) / 20;
                    computeBounds();
                    fireShot();

                    return true;
                }
                requestMode(0);
                if (active != null && active.target != null && active.target.kind == 16 && active.target.state == 2) {
                    active.releaseChild();
                }
                return false;
            } else if (sm != 0 && (state == 46 || state == 49)) {
                blockTimer = 0;
                if (active != null && active.target != null && active.target.kind == 16 && active.target.state == 2) {
                    active.releaseChild();
                }
                return false;
            }
        } else return false;

        return true;
    }

    public static final void drawSegments(Graphics g, Animation anim, int frame, int x1, int y1, int x2, int y2) {
        x1 -= (Game.cameraX << 8); x2 -= (Game.cameraX << 8); y1 -= (Game.cameraY << 8); y2 -= (Game.cameraY << 8);
        int dist = Game.distance(x1 - x2, y1 - y2);
        // Frame 75 uses 5-pixel segments and others use 10-pixel ones, with distances in 8.8 fixed
        // point.
        int segs = (frame == 75) ? (dist / 1280) : (dist / (10*256));
        // When the points are closer than one segment, a single sprite is drawn at the end point,
        // which also avoids a divide by zero.
        if (segs == 0) { anim.draw(g, frame, x2 >> 8, y2 >> 8, 0, 0, 0); return; }
        int dx = (x2 - x1) / segs, dy = (y2 - y1) / segs;
        for (int i = 0; i < segs; i++) anim.draw(g, frame, (x1 + i * dx ) >> 8, (y1 + i * dy ) >> 8, 0, 0, 0);
    }

}
