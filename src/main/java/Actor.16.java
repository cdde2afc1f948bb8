public final class Actor {
    public int subX;
    public int subY;
    public int flags;
    public int targetIndex = -1;
    public int state = -1;
    public int frame;
    public int frameTime;
    public int tag;
    public int[] bounds;
    public int[] hitBox;
    public Animation animation;
    public Actor attached;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int timer;
    public int delay = 10;
    public int speed = 1;
    public boolean facingLeft;
    public int stepCount;
    public int kind;
    public int mode;
    public int hold;
    public int energy;
    private boolean busy = false;
    private int cachedFlags;
    public int variant;
    public int param;
    public int maxEnergy;
    private int pendingAttachId;
    private int hitCount;
    public static int[] stats;
    public static Actor holder;
    public static Actor spawned;
    public static Actor current;
    private static int lastIndex;
    private static int lastCount;
    public static boolean blockAllowed;
    public static final int[] animMap = {0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 10, 16, 17, 21, 22, 23, 10,
            24, 25, 26, 27, 28, 29, 26, 26, 22, 6, 31, 32, 20, -1, -1, -1};
    public static int cooldown;
    public static int startX;
    public static int startY;
    public static int targetX;
    public static int targetY;
    public static Actor active = null;
    public static int aimAngle = 90;
    public static int comboCount;
    public static final int[] damagePerHit = {50, 40, 30};
    public static final int[] damageBig = {80, 60, 40};
    static final int[] recoverAmount = {40, 30, 20,};
    public static final int[] chargeTicks = {15, 10, 5};
    public static final int[] boostTicks = {15, 10, 5};
    public static int chargeTimer;
    public static int boostTimer;
    private static int pendingAction = 0;
    public static boolean globalToggle = false;
    public static int eventFlags;

    private void updateAi() {
        if ((this.state == 1 || this.state == 7 || this.state == 12) && (this.flags & 128) == 0) {
            if (Game.getTile(this.posX / 24, this.posY / 24) == 20)
                this.flags |= 128;
            if (isFacingTarget(Game.player) && boxesOverlap(this.bounds, Game.player.bounds)) {
                Game.player.onEvent(4, 0, 0, this);
                this.flags |= 128;
            }
            // Direction and length of the start-to-target vector; frame holds the angle from
            // Game.angle, so it is recomputed every tick the actor is in flight.
            this.frame = Game.angle(Actor.targetX - Actor.startX, Actor.targetY - Actor.startY);
            int motion = Game.distance(Actor.targetX - Actor.startX, Actor.targetY - Actor.startY);
            // A zero-length vector would divide by zero below, so the flight ends here: the
            // player's mode is reset, the hook is set to animation 1 and flag 128 is raised to
            // stop further updates.
            if (motion == 0) {
                Game.player.requestMode(0);
                // In player states 46, 48, 49 and 50 the player gets animation 47 instead of the
                // normal jump handling.
                if (Game.player.state != 46 && Game.player.state != 49 && Game.player.state != 50 && Game.player.state != 48)
                    Game.player.handleJumpInput();
                else
                    Game.player.setAnim(47);
                Game.hook.setAnim(1);
                Game.hook.flags |= 128;
                return;
            }
            // Steps one fixed length along the unit direction in 8.8 fixed point: 5120 is 20
            // pixels. For a vector of (30, 40), motion is 50 and the step is (3072, 4096)
            // sub-units, that is (12, 16) pixels.
            int newTargetX = ((Actor.targetX - Actor.startX) * 5120) / motion + this.subX;
            int newTargetY = ((Actor.targetY - Actor.startY) * 5120) / motion + this.subY;
            // Overshoot test with Manhattan distance: if the step is longer than the remaining
            // distance from the current sub-position to the target, the actor has arrived and the
            // hit is resolved.
            if (Math.abs(newTargetX - this.subX) + Math.abs(newTargetY - this.subY) > Math.abs(Actor.targetX - this.subX) + Math.abs(Actor.targetY - this.subY)) {
                // Only states 1 and 12 resolve a hit on the active actor; state 7 just snaps and
                // ends.
                if (this.state == 1 || this.state == 12) {
                    if (active != null) {
                        if (active.kind == 11 && active.state != 0 && active.state != 43 && active.state != 54 && active.state != 55 && active.state != 30 && active.state != 57) {
                            active.computeBounds();
                            // The hit point becomes the centre of the struck actor's box. Bounds
                            // are in pixels, so (a + b) / 2 * 256 is the same as (a + b) << 7.
                            newTargetX = (active.bounds[0] + active.bounds[2]) << 7;
                            newTargetY = (active.bounds[1] + active.bounds[3]) << 7;
                            // current is cleared only when a kind-11 actor is hit.
                            current = null;
                            if (Game.player.mode <= 1)
                                Game.comboTimer = 0;
                            if (active.state == 33 || active.state == 32 || active.state == 34) {
                                active.setAnim(25);
                                active.setAttached(null);
                            } else if (active.state < 38) {
                                if (active.isFacingTarget(Game.player)) {
                                    active.setAnim(6);
                                    active.energy -= damagePerHit[Game.difficulty];
                                } else
                                    active.energy = 0;
                                if (active.energy <= 0)
                                    active.setAnim(21);
                            } else {
                                if (active.isFacingTarget(Game.player))
                                    active.setAnim(53);
                                else
                                    active.energy = 0;
                                if (active.energy <= 0)
                                    active.setAnim(21);
                            }
                        } else if ((active.kind == 7 && active.state != 23 && active.state != 29) || (active.kind == 33 && active.state != 17) || (active.kind == 32 && active.state != 44) ||
                                (active.kind == 17 && active.state != 61 && active.state != 65)) {
                            active.computeBounds();
                            newTargetX = (active.bounds[0] + active.bounds[2]) << 7;
                            newTargetY = (active.bounds[1] + active.bounds[3]) << 7;
                            if (active.kind == 7)
                                active.setAnim(22);
                            else if (active.kind == 33) {
                                // Kind 33 takes animation 17 only when energy drops below zero, so
                                // a hit that leaves exactly zero still plays 10. The same check in
                                // checkNearbyTargets uses "energy > 0" and so differs at zero.
                                active.energy -= damagePerHit[Game.difficulty];
                                if (active.energy < 0)
                                    active.setAnim(17);
                                else
                                    active.setAnim(10);
                            } else if (active.kind == 32) {
                                active.energy -= damageBig[Game.difficulty];
                                // Kind-32 states 45 to 51 take animation 55 and the rest take 42,
                                // whatever energy is left.
                                if (active.state >= 45 && active.state <= 51)
                                    active.setAnim(55);
                                else
                                    active.setAnim(42);
                            } else if (active.kind == 17)
                                active.setAnim(60);
                        } else if (active.kind == 4 && active.state == 87) {
                            active.computeBounds();
                            newTargetX = (active.bounds[0] + active.bounds[2]) << 7;
                            newTargetY = (active.bounds[1] + active.bounds[3]) << 7;
                            active.setAnim(88);
                        } else if (active.kind == 4 && (active.state == 72 || active.state == 73)) {
                            active.computeBounds();
                            newTargetX = (active.bounds[0] + active.bounds[2]) << 7;
                            newTargetY = (active.bounds[1] + active.bounds[3]) << 7;
                            if (active.state == 72) {
                                Game.playSound(8);
                                active.setAnim(74);
                                if (active.attached != null)
                                    active.attached.setAnim(71);
                            }
                        } else if (active.kind == 4 && active.state == 23) {
                            active.computeBounds();
                            newTargetX = (active.bounds[0] + active.bounds[2]) << 7;
                            newTargetY = (active.bounds[1] + active.bounds[3]) << 7;
                            active.setAnim(24);
                            // Chain reaction through param links. The kind-4 actor points to a
                            // kind-3 actor, which points to a kind-4 actor, which may point to
                            // another kind-4 actor. Each link is checked for null and for kind
                            // before it is used.
                            Actor other = Game.findActor(active.param);
                            if (other != null && other.kind == 3) {
                                other.setAnim(10);
                                Actor other2 = Game.findActor(other.param);
                                // The kind-3 link is cleared so that the chain fires only once.
                                other.param = -1;
                                if (other2 != null && other2.kind == 4) {
                                    other2.setAnim(22);
                                    Actor other3 = Game.findActor(other2.param);
                                    if (other3 != null && other3.kind == 4) {
                                        Game.playSound(8);
                                        other3.setAnim(4);
                                    }
                                }
                            }
                        } else if (active.kind == 12 && active.state == 4) {
                            active.computeBounds();
                            // Tiles under the hit box are marked before bounds are read again, and
                            // the actor is then dropped with a downward velocity of 2560 and
                            // gravity of 512.
                            Game.markTiles(active.hitBox, true);
                            newTargetX = (active.bounds[0] + active.bounds[2]) << 7;
                            newTargetY = (active.bounds[1] + active.bounds[3]) << 7;
                            active.setAnim(5);
                            active.velY = 2560;
                            active.accelY = 512;
                        } else if (active.kind == 19 && active.state == 2) {
                            active.computeBounds();
                            newTargetX = (active.bounds[0] + active.bounds[2]) << 7;
                            newTargetY = (active.bounds[1] + active.bounds[3]) << 7;
                            active.setAnim(3);
                        } else if (active.kind == 3 && active.state == 18) {
                            active.computeBounds();
                            newTargetX = (active.bounds[0] + active.bounds[2]) << 7;
                            newTargetY = (active.bounds[1] + active.bounds[3]) << 7;
                            active.setAnim(19);
                        } else if (active.kind == 3 && active.state == 33) {
                            active.computeBounds();
                            newTargetX = (active.bounds[0] + active.bounds[2]) << 7;
                            newTargetY = (active.bounds[1] + active.bounds[3]) << 7;
                            active.setAnim(34);
                            active.velY = 2560;
                            active.accelY = 512;
                        } else if (active.kind == 3 && active.state == 30) {
                            active.computeBounds();
                            newTargetX = (active.bounds[0] + active.bounds[2]) << 7;
                            newTargetY = (active.bounds[1] + active.bounds[3]) << 7;
                            // Kind-3 actors in state 30 only change tiles and animation when hit
                            // from state 12; from state 1 they only supply the snap point.
                            if (this.state == 12) {
                                active.markTiles(active.bounds, true);
                                active.setAnim(37);
                            }
                        }
                        // The active target is used up by this hit, even when no branch matched
                        // its kind and state.
                        active = null;
                    } else {
                        // With no active target, the actor snaps exactly onto the target point.
                        newTargetX = Actor.targetX;
                        newTargetY = Actor.targetY;
                    }
                }
                Game.hook.setAnim(1);
                Game.hook.flags |= 128;
            }
            // Sub-units are converted back to pixels with >> 8, which rounds toward negative
            // infinity for negative values.
            this.posX = newTargetX >> 8;
            this.posY = newTargetY >> 8;
            this.velY = 0;
            this.velX = 0;
        } else {
            // item pickups touched by the player
            if (this.state == 26 && boxesOverlap(this.bounds, Game.player.bounds)) {
                if (Game.triggerEvent(0, 0, 29, -1))
                    Game.changeState(21);
                boostTimer = boostTicks[Game.difficulty];
                Game.playSound(9);
                Game.player.setAnim(112);
                Game.refresh();
                // All four motion values are zeroed so the player cannot drift during the pickup
                // animation.
                Game.player.accelY = Game.player.accelX = Game.player.velY = Game.player.velX = 0;
                Game.removeActor(this);
                return;
            }
            if (this.state == 25 && boxesOverlap(this.bounds, Game.player.bounds)) {
                if (Game.triggerEvent(0, 0, 30, -1))
                    Game.changeState(21);
                chargeTimer = chargeTicks[Game.difficulty];
                Game.playSound(9);
                Game.player.setAnim(112);
                Game.refresh();
                Game.player.accelY = Game.player.accelX = Game.player.velY = Game.player.velX = 0;
                Game.removeActor(this);
                return;
            }
            if (this.state == 13 && boxesOverlap(this.bounds, Game.player.bounds)) {
                if (Game.triggerEvent(0, 0, 29, -1))
                    Game.changeState(21);
                addFlags(4);
                boostTimer = boostTicks[Game.difficulty];
                Game.player.requestMode(4);
                Game.playSound(9);
                Game.player.setAnim(112);
                Game.refresh();
                Game.player.accelY = Game.player.accelX = Game.player.velY = Game.player.velX = 0;
                Game.removeActor(this);
                return;
            }
            if (this.state == 0 && boxesOverlap(this.bounds, Game.player.bounds)) {
                if (Game.triggerEvent(0, 0, 30, -1))
                    Game.changeState(21);
                addFlags(1);
                chargeTimer = chargeTicks[Game.difficulty];
                Game.player.requestMode(1);
                Game.playSound(9);
                Game.player.setAnim(112);
                Game.refresh();
                Game.player.accelY = Game.player.accelX = Game.player.velY = Game.player.velX = 0;
                Game.removeActor(this);
                return;
            }
            if (this.state == 11 && boxesOverlap(this.bounds, Game.player.bounds)) {
                if (Game.triggerEvent(0, 0, 31, -1))
                    Game.changeState(21);
                addFlags(2);
                Game.player.requestMode(2);
                Game.playSound(9);
                Game.player.setAnim(112);
                Game.refresh();
                Game.player.accelY = Game.player.accelX = Game.player.velY = Game.player.velX = 0;
                Game.removeActor(this);
                return;
            }
            switch (this.state) {
                case 14:
                    if (isAnimDone()) {
                        computeBounds();
                        checkNearbyTargets();
                        setAnim(15);
                    }
                    break;
                case 15:
                    // The sound plays once, on the first tick of frame 1.
                    if (this.frame == 1 && this.frameTime == 0)
                        Game.playSound(16);
                    computeBounds();
                    checkNearbyTargets();
                    if (boxesOverlap(hitBox, Game.player.bounds))
                        Game.player.onEvent(4, 0, 0, this);
                    if (isAnimDone())
                        Game.removeActor(this);
                    break;
                case 16:
                    // Sliding bomb: accelerates against its facing under gravity 512. The clamp
                    // below stops it reversing through friction alone.
                    this.accelX = this.facingLeft ? 85 : -85;
                    accelY = 512;
                    if (checkNearbyTargets()) {
                        accelY = 0;
                        this.accelX = 0;
                        this.velY = 0;
                        this.velX = 0;
                        setAnim(15);
                    }
                    if (facingLeft) {
                        if (this.velX > 0)
                            this.velX = 0;
                    } else if (this.velX < 0)
                        this.velX = 0;
                    // On hitting a wall, position is snapped to the tile edge (tiles are 24
                    // pixels) before turning, so the actor does not stay inside the wall. Velocity
                    // reverses at half speed.
                    if (this.velX != 0 && hasWallInBounds()) {
                        if (facingLeft)
                            this.posX = this.posX / 24 * 24;
                        else
                            this.posX = (this.posX / 24 + 1) * 24;
                        facingLeft = !facingLeft;
                        this.velX = -this.velX / 2;
                    }
                    // Tile ids of 12 or more count as floor. A fall faster than 2048 bounces at
                    // half speed, a slow total speed under 1024 settles into state 15, and
                    // anything else just stops falling.
                    if (this.velY >= 0 && Game.getTile(this.posX / 24, this.posY / 24) >= 12) {
                        if (this.velY > 2048) {
                            this.velY = -this.velY / 2;
                            break;
                        } else if (Game.distance(this.velX, this.velY) < 1024) {
                            accelY = 0;
                            this.accelX = 0;
                            this.velY = 0;
                            this.velX = 0;
                            setAnim(15);
                        } else
                            this.velY = 0;
                    }
                    break;
                case 17:
                    if (checkNearbyTargets()) {
                        Game.removeActor(this);
                        break;
                    }
                    if (boxesOverlap(this.bounds, Game.player.bounds) && Game.player.isFacingTarget(this) &&
                            (blockAllowed || holder != null) && Game.isKeyDown(65568)) {
                        Game.player.setAnim(156);
                    }
                    if (boxesOverlap(this.hitBox, Game.player.hitBox)) {
                        if (Game.player.state == 156) {
                            // The deflect works only when the projectile is moving toward the
                            // player or is not moving at all (the product is 0 or less). The
                            // projectile is then thrown from the player's hit-box centre in the
                            // player's facing direction.
                            if ((this.velX * (this.posX - Game.player.posX)) <= 0) {
                                initEffect(8, 7, 15, 201);
                                spawned.facingLeft = Game.player.facingLeft;
                                spawned.subX = Game.player.posX << 8;
                                spawned.subY = Game.player.posY << 8;
                                spawned.posX = Game.player.posX;
                                spawned.posY = Game.player.posY;
                                spawned.accelX = spawned.accelY = spawned.velY = spawned.velX = 0;
                                spawned.computeBounds();
                                Game.addActor(spawned);
                                this.posX = (Game.player.hitBox[0] + Game.player.hitBox[2]) / 2;
                                this.posY = (Game.player.hitBox[1] + Game.player.hitBox[3]) / 2;
                                this.velX = Game.player.facingLeft ? -3840 : 3840;
                                this.velY = -1280;
                            }
                        } else {
                            this.velX = 0;
                            setAnim(18);
                        }
                    } else if (boxesOverlap(this.hitBox, Game.player.bounds))
                        Game.player.onEvent(4, 0, 0, this);
                    // Gravity of 256 per tick. Tile ids of 20 or more stop it, with posY snapped
                    // onto the tile boundary.
                    this.velY += 256;
                    if (Game.getTile(this.posX / 24, this.posY / 24) >= 20) {
                        this.velX = 0;
                        this.velY = 0;
                        this.posY = this.posY / 24 * 24;
                        setAnim(19);
                    }
                    break;
                case 18:
                    this.velY += 1280;
                    this.velX = 0;
                    if (isAnimDone())
                        Game.removeActor(this);
                    break;
                case 19:
                    if (isAnimDone())
                        Game.removeActor(this);
                    break;
                case 20:
                case 21:
                    // Removal does not return here, so the following checks still read bounds.
                    // Those checks assume bounds is not null.
                    if (this.bounds == null)
                        Game.removeActor(this);
                    if (boxesOverlap(Game.player.bounds, this.bounds)) {
                        Game.player.onEvent(4, 0, 0, this);
                        Game.removeActor(this);
                        return;
                    }
                    // State 20 ends on tile 20 only while its bottom edge is below the player's
                    // top edge.
                    if (this.state == 20 && Game.getTile(this.bounds[2] / 24, this.bounds[3] / 24) == 20 && this.bounds[3] > Game.player.bounds[1]) {
                        setAnim(23);
                        accelY = 0;
                        this.accelX = 0;
                        this.velY = 0;
                        this.velX = 0;
                        return;
                    }
                    if (this.state == 21 && !isNearPlayer()) {
                        Game.removeActor(this);
                        break;
                    }
                    break;
                case 22:
                    if (boxesOverlap(Game.player.bounds, this.bounds))
                        Game.player.onEvent(4, 0, 0, this);
                    // On landing, two effects are spawned facing opposite ways at the same point
                    // before this actor is removed. spawned is a shared static that initEffect
                    // overwrites, so each one must be added before the next call.
                    if (Game.getTile(this.bounds[2] / 24, this.bounds[3] / 24) == 20 && this.bounds[3] > Game.player.bounds[1]) {
                        initEffect(8, 7, 4, 201);
                        spawned.facingLeft = false;
                        spawned.subX = this.posX << 8;
                        spawned.subY = this.posY << 8;
                        spawned.posX = this.posX;
                        spawned.posY = this.posY;
                        spawned.accelX = spawned.accelY = spawned.velY = spawned.velX = 0;
                        spawned.computeBounds();
                        Game.addActor(spawned);
                        initEffect(8, 7, 4, 201);
                        spawned.facingLeft = true;
                        spawned.subX = this.posX << 8;
                        spawned.subY = this.posY << 8;
                        spawned.posX = this.posX;
                        spawned.posY = this.posY;
                        spawned.accelX = spawned.accelY = spawned.velY = spawned.velX = 0;
                        spawned.computeBounds();
                        Game.addActor(spawned);
                        Game.removeActor(this);
                    }
                    break;
                case 23:
                    if (isAnimDone())
                        Game.removeActor(this);
                    break;
            }
        }
    }

    /**
     * Applies this actor's hit box to every overlapping actor. Returns true if at least one of
     * them reacted; an actor that did not react leaves status unchanged, except kind 4, which can
     * set it back to false.
     */
    private boolean checkNearbyTargets() {
        boolean status = false;
        for (int i = 0; i < Game.actorCount; i++) {
            Actor other = Game.actors[i];
            if (other != null && other.bounds != null && this.hitBox != null && boxesOverlap(other.bounds, this.hitBox)) {
                if (other.kind == 4) {
                    status = true;
                    if (other.state == 59) {
                        other.setAnim(60);
                    } else if (other.state == 60) {
                        other.setAnim(61);
                    } else if (other.state == 61) {
                        other.setAnim(62);
                        Actor other2;
                        // Breaking the third stage of a kind-4 actor frees the kind-37 actor it
                        // links to. That actor's param of 10 to 13 picks which Game lock is
                        // cleared.
                        if (other.param != -1 && (other2 = Game.findActor(other.param)) != null && other2.kind == 37) {
                            if (other2.param == 10)
                                Game.lockA = 0;
                            if (other2.param == 11)
                                Game.lockB = 0;
                            if (other2.param == 12)
                                Game.lockC = 0;
                            if (other2.param == 13)
                                Game.lockD = 0;
                            Game.removeActor(other2);
                        }
                    } else if (other.state == 56) {
                        other.setAnim(57);
                    } else if (other.state == 64 || other.state == 65 || other.state == 66 || other.state == 67) {
                        other.setAnim(68);
                    } else if (other.state == 101) {
                        other.setAnim(102);
                    } else
                        status = false;
                }
                if (other.kind == 19 && other.state == 2) {
                    other.setAnim(3);
                    status = true;
                }
                if (other.kind == 3) {
                    if (other.state == 30) {
                        other.computeBounds();
                        other.markTiles(other.bounds, true);
                        other.setAnim(31);
                        status = true;
                    }
                    if (other.state == 18) {
                        other.setAnim(19);
                        status = true;
                    }
                }
                if (other.kind == 11 && other.state != 0 && other.state != 43 && other.state != 54 && other.state != 55 && other.state != 30 && other.state != 57) {
                    // An actor with maxEnergy of 1 gets animation 30 and param 20 instead of the
                    // stagger animations. Every kind-11 hit zeroes energy.
                    if (other.maxEnergy == 1) {
                        other.setAnim(30);
                        other.param = 20;
                    } else if (other.state == 32 || other.state == 33 || other.state == 34 || other.state == 36 || other.state == 25) {
                        other.setAnim(36);
                        other.setAttached(null);
                    } else
                        other.setAnim(57);
                    status = true;
                    other.energy = 0;
                }
                if (other.kind == 7 && other.state != 28 && other.state != 29 && other.state != 23) {
                    other.setAnim(28);
                    status = true;
                }
                // Damage to the listed kinds applies only when this actor is in state 16. Actors
                // already in their defeated state are excluded so they are not hit again.
                if (this.state == 16 && ((other.kind == 17 && other.state != 61 && other.state != 65) || (other.kind == 21 && ((other.variant == 0 && other.state != 16) || (other.variant == 1 && other.state != 27))) ||
                        (other.kind == 33 && other.state != 17) || (other.kind == 32 && other.state != 44) || (other.kind == 23 && other.state != 80))) {
                    other.energy -= damagePerHit[Game.difficulty];
                    if (other.energy > 0) {
                        if (other.kind == 17) {
                            other.setAnim(59);
                        } else if (other.kind == 21) {
                            if (other.variant == 0)
                                other.setAnim(3);
                            else if ((other.maxEnergy - other.energy) > (damagePerHit[Game.difficulty] * 4)) {
                                other.facingLeft = !other.facingLeft;
                                other.setAnim(25);
                            } else if (other.state != 25)
                                other.setAnim(26);
                        } else if (other.kind == 33) {
                            other.setAnim(10);
                        } else if (other.kind == 32) {
                            if (other.state >= 45 && other.state <= 51)
                                other.setAnim(55);
                            else
                                other.setAnim(42);
                        } else if (other.kind == 23)
                            other.setAnim(74);
                    } else if (other.kind == 17 && other.state != 61) {
                        other.setAnim(60);
                    } else if (other.kind == 21) {
                        if (other.variant == 0)
                            other.setAnim(16);
                        else
                            other.setAnim(27);
                    } else if (other.kind == 33) {
                        other.setAnim(17);
                    } else if (other.kind == 32) {
                        if (other.state >= 45 && other.state <= 51)
                            other.setAnim(55);
                        else
                            other.setAnim(42);
                    } else if (other.kind == 23)
                        other.setAnim(79);
                    Game.playSound(14);
                    status = true;
                }
            }
        }
        return status;
    }

    /**
     * True when the attached actor is in a state that releases this one. Case 21 falls through to
     * default, and both paths return false unless the state is 28.
     */
    private boolean isPendingAction() {
        if (this.attached == null)
            return false;
        switch (this.attached.kind) {
            case 11:
                if (this.attached.state == 0 || this.attached.state == 43)
                    return true;
                break;
            case 12:
                if (this.attached.state == 5)
                    return true;
                break;
            case 7:
                if (this.attached.state == 23)
                    return true;
                break;
            case 4:
                if (this.attached.state == 58 || this.attached.state == 68)
                    return true;
                break;
            case 23:
                if (this.attached.state == 80)
                    return true;
                break;
            case 17:
                if (this.attached.state == 61)
                    return true;
                break;
            case 3:
                if (this.attached.state == 1 || this.attached.state == 18)
                    return true;
                break;
            case 32:
                if (this.attached.state == 44)
                    return true;
                break;
            case 21:
                if (this.attached.state == 28)
                    return true;
            default:
                return false;
        }
        return false;
    }

    private void chaseOrPatrol() {
        // A deferred attachment is resolved once by id and then cleared, even if findActor found
        // nothing.
        if (this.pendingAttachId != -1 && this.attached == null) {
            setAttached(Game.findActor(this.pendingAttachId));
            this.pendingAttachId = -1;
        }
        switch (this.state) {
            case 0:
                if (this.attached == null)
                    return;
                this.posX = this.attached.posX;
                this.posY = this.attached.posY;
                if (!isPendingAction())
                    return;
                // Clears flag 128 (0xFFFFFF7F masks it out) so the actor is updated again, and
                // sets flag 16.
                this.flags &= 0xFFFFFF7F;
                this.flags |= 16;
                if (isAnimDone()) {
                    this.velX = (this.posX < Game.player.posX) ? 1280 : -1280;
                    setAnim(1);
                }
                break;
            case 1:
                // The horizontal chase only speeds up to the right. Leftward velocity has no cap
                // here.
                if (this.velX > 5120)
                    this.accelX = 0;
                else
                    this.accelX = (this.posX < Game.player.posX) ? 1280 : -1280;
                // Vertically it jumps at ±7680 to stay inside the player's box, with margins of 3
                // and 5 pixels.
                if (this.posY < Game.player.bounds[1] + 3)
                    this.velY = 7680;
                else if (this.posY > Game.player.bounds[3] - 5)
                    this.velY = -7680;
                else
                    this.velY = 0;
                if (boxesOverlap(Game.player.bounds, this.bounds)) {
                    this.accelX = 0;
                    this.velY = 0;
                    this.velX = 0;
                    this.posX = Game.player.posX;
                    // Always true inside case 1. Health is raised by the difficulty amount and
                    // capped at Game.maxHealth.
                    if (this.state == 1) {
                        stats[1] += recoverAmount[Game.difficulty];
                        if (stats[1] > Game.maxHealth)
                            stats[1] = Game.maxHealth;
                    }
                    Game.playSound(10);
                    setAnim(2);
                }
                break;
            case 2:
                this.posX = Game.player.posX;
                if (isAnimDone())
                    Game.removeActor(this);
                break;
        }
    }

    private void spawnEffect(int newAnim) {
        initEffect(39, 21, 0, 300);
        // Placed at a fixed offset from the camera, (120, 95). Flags 128 and 64 are set after the
        // actor is added. newAnim is not used.
        spawned.posX = Game.cameraX + 120;
        spawned.posY = Game.cameraY + 95;
        spawned.facingLeft = false;
        spawned.accelX = spawned.accelY = spawned.velY = spawned.velX = 0;
        spawned.computeBounds();
        Game.addActor(spawned);
        spawned.flags |= 128;
        spawned.flags |= 64;
    }

    private void updateRespawn() {
        if (pendingAction == 2) {
            // Clears flags 128 and 64 so the actor stays active and keeps a fixed position on
            // screen.
            this.flags &= 0xFFFFFF7F;
            this.flags &= 0xFFFFFFBF;
            this.posX = Game.cameraX + 120;
            this.posY = Game.cameraY + 95;
            switch (this.state) {
                case 0:
                    if (isAnimDone()) {
                        // The actor is removed before stage 2 or stage 8 flags and events are
                        // applied, so this runs only once.
                        Game.removeActor(this);
                        if (Game.stage == 2) {
                            addFlags(16);
                            if (Game.triggerEvent(0, 0, 82, -1))
                                Game.changeState(21);
                        } else if (Game.stage == 8) {
                            addFlags(32);
                            if (Game.triggerEvent(0, 0, 83, -1))
                                Game.changeState(21);
                        }
                        Game.player.accelX = Game.player.accelY = Game.player.velY = Game.player.velX = 0;
                    }
                    break;
            }
        } else {
            // Any pendingAction other than 2 deactivates this actor.
            this.flags |= 128;
        }
    }

    public static final void addEventFlags(int f) {
        eventFlags |= f;
    }

}
