public final class Actor {

    public int fixedX;
    public int fixedY;
    public int flags;
    public int pendingState = -1;
    public int state = -1;
    public int animFrame;
    public int animTick;
    public int animCounter;

    public int[] bounds;
    public int[] hitBox;
    public int[] overlap;

    public Animation animation;
    public Actor target;
    public Actor body;    // child actor created from the same spawn data

    public int timer;
    public int ySpeed;
    public int posX;
    public int posY2;
    public int offsetX = 0;
    public int offsetY = 0;
    public boolean alerted = false;
    public int stateTimer;
    public int jumpHeight = 10;
    public int depth = 1;
    public boolean facingLeft;
    public int id;
    public int kind;
    public int group;
    public int category;
    public int mode;
    public int alertLevel;
    public int energy;
    public int step;
    private int spareValue;
    public int rangeStart;
    public int rangeEnd;
    public int floorY;
    public int config;
    public int phase;
    public int variant;
    private int triggerId;
    private int eventId;

    public static boolean paused2;
    public static int instanceCount;
    public static boolean enabled = false;
    /**
     * Temporary buffer used by {@link #inArc} for building the test rectangle.
     */
    private static int[] tempBuf = new int[4];
    public static int[] timers;
    public static Actor holder;
    public static Actor grabTarget;
    public static Actor spawned;
    public static Actor message;
    public static boolean landed;

    public static final int[] ANIMTABLE = {
            0x00,
            0x01,
            0x02,
            0x03,
            0x04,
            0x02,
            0x05,
            0x06,
            0x07,
            0x08,
            0x09,
            0x0A,
            0x0B,
            0x0C,
            0x0D,
            0x0E,
            0x0F,
            0x0A,
            0x10,
            0x11,
            0x15,
            0x16,
            0x17,
            0x0A,
            0x18,
            0x19,
            0x1A,
            0x1B,
            0x1C,
            0x1D,
            0x1A,
            0x1A,
            0x16,
            0x06,
            0x1F,
            0x20,
            0x14,
            -1,
            -1,
            -1
    };

    private int reactTimer = 0;
    public static int totalSpawned;
    public static int aliveCount;
    public static int deadCount;
    public static Actor active = null;
    static Actor[] pool_ = new Actor[32];
    public static int viewDistance = 90;
    public static int eventCounter;
    public static boolean pendingRetreat = false;
    public static boolean retreatLocked = false;

    // tables indexed by difficulty
    public static final int[] fallDistances = {300, 400, 500};
    public static final int[] midEnergy = {150, 200, 250};
    public static final int[] lowEnergy = {100, 140, 200};
    public static final int[] damagePerHit = {50, 40, 30};
    public static final int[] damageBig = {80, 60, 40};
    public static final int[] ammoTable = {20, 30, 30};
    public static final int[] chaseChance = {10, 20, 30};

    public static int bonusCount = 0;
    private int interval = 10;
    private static int poolIndex = 0;
    public static int sharedCounter;

    /**
     * Fires only while this actor's bounds overlap a player hit box of non-zero width, on an
     * attack frame, and in a state below 38. Always returns false, so a caller never treats a
     * strike as having consumed the update.
     */
    private boolean attemptStrike() {
        if (Game.player.hitBox[0] != Game.player.hitBox[2]
            && boxesOverlap(bounds, Game.player.hitBox)
            && isAttackFrame()
            && state < 38) {
            Game.player.onEvent(17, 0, 0, this);
            if (state != 16) {
                setAnim(16);
            }
        }
        return false;
    }

    /**
     * Resolves a player hit on this actor. Returns true when the hit landed and the player's
     * reaction timer was set; false when no hit registered, or when an early exit leaves this
     * actor's animation unchanged.
     */
    private boolean fightOrFlee() {
        if (!isAttackFrame()) {
            return false;
        }

        // A hit box whose left and right edges are equal has no width and counts as no attack.
        // This keeps an idle player from damaging anything.
        if (Game.player.hitBox[0] != Game.player.hitBox[2]
            && boxesOverlap(bounds, Game.player.hitBox)) {

            // player states 79, 164 and 167 deal the bigger damage
            if (Game.player.state != 79
                && Game.player.state != 164
                && Game.player.state != 167) {
                if (kind == 11 && state >= 38) {
                    energy -= 0;
                } else {
                    energy -= damagePerHit[Game.difficulty];
                }
            } else {
                energy -= damageBig[Game.difficulty];
            }

            // Energy has already been reduced, so this branch is a hit that leaves the actor
            // alive. Each kind below picks its own flinch animation.
            if (energy > 0) {    // hit without dying
                if (kind == 11 && state != 48) {
                    target = null;
                }

                if (kind == 11) {
                    if (state >= 38) {
                        if (Game.player.state == 120 || Game.player.state == 119) {
                            return false;
                        }
                        setAnim(44);
                    } else if (energy <= fallDistances[Game.difficulty] >> 1) {
                        alerted = true;
                        if (Game.random(0, 100) < ammoTable[Game.difficulty]) {
                            // A successful roll refunds the damage just taken, so the hit is
                            // dodged rather than absorbed.
                            energy += damagePerHit[Game.difficulty];
                            setAnim(17);
                        } else {
                            setAnim(6);
                            Game.playEffect(14);
                        }
                    } else if (Game.random(0, 100) < chaseChance[Game.difficulty]) {
                        energy += damagePerHit[Game.difficulty];
                        setAnim(17);
                    } else {
                        setAnim(6);
                        Game.playEffect(14);
                    }
                } else if (kind == 17) {
                    if (state == 59) {
                        return false;
                    }
                    if (Game.player.state == 79
                        || Game.player.state == 164
                        || Game.player.state == 167) {
                        // The heavy player attacks (states 79, 164, 167) push the player 45 pixels
                        // out in front of this actor, on the side it faces, and level with it.
                        Game.player.posX = posX + (facingLeft ? -45 : 45);
                        Game.player.posY2 = posY2;
                    }
                    setAnim(59);
                    Game.playEffect(14);
                } else if (kind == 32) {
                    if (state == 42) {
                        return false;
                    }
                    if (Game.player.state == 79
                        || Game.player.state == 164
                        || Game.player.state == 167) {
                        Game.player.posX = posX + (facingLeft ? -45 : 45);
                        Game.player.posY2 = posY2;
                    }
                    setAnim(42);
                    Game.playEffect(14);
                    spawnChildAt(14, facingLeft, posX, posY2);
                } else if (kind == 23) {
                    if (Game.player.state == 79
                        || Game.player.state == 164
                        || Game.player.state == 167) {
                        Game.player.posX = posX + (facingLeft ? -45 : 45);
                        Game.player.posY2 = posY2;
                    }
                    Game.playEffect(14);
                    setAnim(74);
                } else if (kind == 21) {
                    if (floorY == 0) {
                        // Kind 21 starts with phase equal to its starting energy, so phase minus
                        // energy is the damage taken so far. At difficulty 0 this branch is
                        // entered once more than 50 * 4 = 200 has been lost, or once energy falls
                        // below 45.
                        if (phase - energy > damagePerHit[Game.difficulty] * 4
                            || energy < 45) {
                            if (energy < 45) {
                                // Clamped to 44 so that any energy under 45 is held at one fixed
                                // value.
                                energy = 44;
                            }
                            Game.player.setAnim(10);
                            if (state != 2) {
                                setAnim(2);
                            }
                            // Returns before the player timer below is set. This path hands
                            // control to the player animation 10 instead.
                            return true;
                        }
                        Game.playEffect(14);
                        setAnim(3);
                    } else if (phase - energy > damagePerHit[Game.difficulty] * 4) {
                        facingLeft = !facingLeft;
                        setAnim(25);
                    } else {
                        Game.playEffect(14);
                        setAnim(26);
                    }
                }
            } else if (kind == 11) {
                target = null;
                setAnim(21);
                Game.playEffect(14);
                // On a kill, the player event is placed 20 pixels on the side the player faces
                // away from.
                Game.player.onEvent(6, 77,
                    Game.player.facingLeft ? posX + 20 : posX - 20,
                    this);
            } else if (kind == 17) {
                setAnim(60);
                Game.playEffect(14);
                Game.player.onEvent(6, 77,
                    Game.player.facingLeft ? posX + 20 : posX - 20,
                    this);
            } else if (kind == 23) {
                setAnim(79);
                Game.playEffect(14);
            } else if (kind == 32) {
                setAnim(43);
                Game.playEffect(14);
                Game.player.onEvent(6, 77,
                    Game.player.facingLeft ? posX + 20 : posX - 20,
                    this);
            } else if (kind == 21) {
                if (floorY == 0) {
                    setAnim(16);
                    Game.playEffect(14);
                    Game.player.onEvent(6, 77,
                        Game.player.facingLeft ? posX + 20 : posX - 20,
                        this);
                    spawnEffect(1);
                } else {
                    Game.playEffect(14);
                    setAnim(27);
                }
            }

            // The reaction timer is cleared first so that setTimer below is not skipped because of
            // an earlier negative value.
            Game.player.clearTimer();
            int tempFlag = Game.player.state;
            // The heavy attacks and states 78, 163 and 166 get a reaction time of 3. Every other
            // player state gets 2.
            if (tempFlag != 79 && tempFlag != 164 && tempFlag != 167) {
                if (tempFlag != 78 && tempFlag != 163 && tempFlag != 166) {
                    Game.player.setTimer(2);
                } else {
                    Game.player.setTimer(3);
                }
            } else {
                Game.player.setTimer(3);
            }
            return true;
        }
        return false;
    }

    /**
     * Handles close-contact takedowns started by the player. Returns true only when a result
     * animation was chosen.
     */
    private boolean checkContact() {
        int dx = Game.player.posX - posX;
        int dy = Game.player.posY2 - posY2;
        int adx = dx < 0 ? -dx : dx;
        int ady = dy < 0 ? -dy : dy;
        int result = -1;

        // Contact is ignored only while a retreat is both pending and locked.
        if (pendingRetreat && retreatLocked) {
            return false;
        }

        if (Game.player.state != 4
            && Game.player.state != 146
            && Game.player.state != 5) {

            if (Game.isKeyDown(65568)
                && adx < 50 && ady < 20
                && (Game.player.state < 119 || Game.player.state > 121)) {
                if (isApproaching(Game.player, this) && state < 38) {
                    target = null;
                    result = 21;
                    Game.player.onEvent(6, 57, dx < 0 ? posX - 20 : posX + 20, this);
                } else if (Game.player.isFacingTarget(this) && state < 38) {
                    target = null;
                    result = 21;
                    Game.player.onEvent(6, 57, dx < 0 ? posX - 20 : posX + 20, this);
                }
            } else if (state == 48
                && Game.player.state == 119
                && (Game.isKeyDown(327712) || Game.actionPressed)) {
                releaseChild();
                // Each release costs a fixed 200 energy. The result depends on whether the actor
                // survives it: 50 if it does, 49 if not.
                energy -= 200;
                Game.player.clearTimer();
                if (energy > 0) {
                    result = 50;
                    Game.player.onEvent(6, 120, Game.player.posX, this);
                } else {
                    result = 49;
                    Game.player.onEvent(6, 120, Game.player.posX, this);
                }
            } else if (alertLevel == 6
                && Game.player.state == 110
                && (Game.isKeyDown(65568) || Game.actionPressed)) {
                System.out.println("PLAYER_IN_TOUCH and ASSASSIN_A_TOPKILL_READY + OK");
                mode = 2;
                energy = 0;
                Game.player.releaseChild();
                result = 20;
                Game.player.onEvent(6, 111, posX, this);
            }

            if (result == -1) {
                return false;
            }
            // Reached only when one of the branches above chose a result.
            timer = 0;
            if (kind == 7) {
                if (state >= 25) {
                    setAnim(27);
                    Game.playEffect(14);
                } else {
                    setAnim(22);
                    Game.playEffect(14);
                }
            } else if (kind == 11) {
                // For kind 11 the result code itself is the animation to play.
                setAnim(result);
                Game.playEffect(14);
            } else if (kind == 17) {
                setAnim(59);
                Game.playEffect(14);
            }
            return true;
        }
        return false;
    }

    private boolean canReach() {
        if (inRange(Game.player) && !lineBlocked(Game.player) && Game.player.state != 4) {
            return true;
        }
        return false;
    }

    /**
     * Only kinds 1, 11, 17 and 32 have a detection rectangle. Any other kind gets zero reach and
     * height, so only a player centre lying exactly on this actor's centre line passes.
     */
    private boolean inRange(Actor p) {
        int safeZone = 0;
        int offY = 0;
        int reach = 0;
        int height = 0;
        switch (kind) {
            case 1:
                reach = 140;
                offY = -32;
                height = 32;
                break;
            case 11:
                // Vertical distance is measured in 24-pixel rows. A gap of 48 pixels or more stops
                // detection before the kind 32 values are used.
                if (Math.abs(posY2 - p.posY2) / 24 > 1) {
                    return false;
                }
                // falls through to share the values of kind 32
            case 32:
                reach = 150;
                offY = -50;
                height = 144;
                break;
            case 17:
                reach = 180;
                offY = -144;
                height = 72;
                break;
            default:
                break;
        }
        return inArc(p, safeZone, offY, reach, height);
    }

    /**
     * Walks the 24-pixel tile grid from this actor's centre towards p's centre. The starting tile
     * is checked, but the loop stops before testing p's own tile.
     */
    private boolean lineBlocked(Actor p) {
        // Centres of both actors in pixels.
        int acX = (bounds[0] + bounds[2]) >> 1;
        int acY = (bounds[1] + bounds[3]) >> 1;
        int plX = (p.bounds[0] + p.bounds[2]) >> 1;
        int plY = (p.bounds[1] + p.bounds[3]) >> 1;

        // Convert to 24-pixel tile coordinates (Bresenham step)
        int x0 = acX / 24;
        int x1 = plX / 24;
        int y0 = acY / 24;
        int y1 = plY / 24;

        int dx = x1 - x0;
        int dy = y1 - y0;
        int sx, sy;

        if (dx < 0) {
            dx = -dx;
            sx = -1;
        } else
            sx = 1;

        if (dy < 0) {
            dy = -dy;
            sy = -1;
        } else
            sy = 1;

        // a tile value of 12 or more blocks the line
        if (dx > dy) {
            // Shallow line — iterate primarily along X
            int err = dx >> 1;
            while (x0 != x1) {
                int cell = Game.tileAt(x0, y0);
                if (cell >= 12)
                    return true;
                x0 += sx;
                err += dy;
                // Using > instead of >= makes the minor axis step one tile later on exact ties.
                if (err > dx) {
                    y0 += sy;
                    err -= dx;
                }
            }
        } else {
            // Steep line — iterate primarily along Y
            int err = dy >> 1;
            while (y0 != y1) {
                int cell = Game.tileAt(x0, y0);
                if (cell >= 12)
                    return true;
                y0 += sy;
                err += dx;
                if (err > dy) {
                    x0 += sx;
                    err -= dy;
                }
            }
        }
        return false;
    }

    /**
     * Tests whether the centre of {@code p} lies in a rectangle placed relative to this actor's centre.
     * The horizontal range is mirrored when the actor faces left.
     */
    private boolean inArc(Actor p, int safeZone, int offY, int reach, int height) {
        // p center
        int px = (p.bounds[0] + p.bounds[2]) >> 1;
        int py = (p.bounds[1] + p.bounds[3]) >> 1;
        // actor's center
        int ax = (bounds[0] + bounds[2]) >> 1;
        int ay = (bounds[1] + bounds[3]) >> 1;

        int arcBegin, arcEnd;
        // The rectangle grows forward from safeZone to reach. When facing left it is mirrored to
        // the range -reach to -safeZone.
        if (!facingLeft) {
            arcBegin = safeZone;
            arcEnd = reach;
        } else {
            arcBegin = -reach;
            arcEnd = -safeZone;
        }

        // The shared buffer is overwritten on every call, so it holds a valid rectangle only until
        // the next inArc call.
        tempBuf[0] = ax + arcBegin;
        tempBuf[1] = ay + offY;
        tempBuf[2] = ax + arcEnd;
        tempBuf[3] = ay + height;
        return pointInBox(px, py, tempBuf);
    }

    /**
     * Clears all the global actor state.
     */
    public static final void reset() {
        paused2 = false;
        // The instance count restarts at 1, not 0.
        instanceCount = 1;
        grabTarget = null;
        holder = null;
        spawned = null;
        timers = null;
        message = null;
        active = null;
        aliveCount = 0;
        deadCount = 0;
        totalSpawned = 0;

        pendingRetreat = false;
        retreatLocked = false;

        Game.player = null;
        Game.carriedActor = null;
        Game.leadActor = null;
        Game.markedActor = null;

        enabled = false;

        // All pool entries are cleared and the write index is rewound, so the next spawn starts at
        // slot 0.
        for (int i = 0; i < pool_.length; i++)
            pool_[i] = null;

        poolIndex = 0;
        eventCounter = 0;
        bonusCount = 0;
    }

    /**
     * Builds an actor from a spawn record. data[0] is the kind, data[1] the id, data[2] and
     * data[3] the position, data[5] the start animation and data[6] the flags. The meaning of
     * later entries depends on the kind. Kinds that create a body overwrite data[0] with 24, so
     * the caller's array is changed.
     */
    public Actor(short[] data) {
        id = data[1];
        posX = data[2];
        posY2 = data[3];
        // Stores the position with 8 fractional bits. For example, posX 10 becomes 2560.
        fixedX = posX << 8;
        fixedY = posY2 << 8;
        kind = data[0];
        facingLeft = (data[6] & 1) != 0;
        flags = data[6];
        // The animation is chosen from the kind in the spawn record, before the remapping below.
        // An entry of -1 means the kind has no animation.
        if (ANIMTABLE[kind] != -1) {
            animation = Game.loadAnimation(ANIMTABLE[kind]);
        }

        // some kinds turn into another kind depending on the start state
        if (kind == 11) {
            if (data[5] >= 71) {
                kind = 23;
            } else if (data[5] >= 58) {
                kind = 17;
            }
        }
        if (kind == 21 && data[5] >= 39) {
            kind = 32;
        }
        if (kind == 26) {
            if (data[5] >= 13) {
                kind = 31;
            } else if (data[5] >= 5) {
                kind = 30;
            }
        }
        if (kind == 33 && data[5] >= 20) {
            kind = 7;
        }

        switch (kind) {
            case 0:
                category = 101;
                // The shared static timers array is replaced by each kind 0 or 25 actor, so the
                // last one constructed owns it.
                timers = new int[2];
                timers[1] = Game.startDelay;
                mode = 2;
                energy = 3;
                break;
            case 1:
                category = 101;
                rangeStart = posX - data[7];
                rangeEnd = posX + data[8];
                config = data[9];
                phase = data[10];
                floorY = data[11];
                // floorY is clamped to the range 0 to 2.
                if (floorY < 0) {
                    floorY = 0;
                }
                if (floorY > 2) {
                    floorY = 2;
                }
                step = 0;
                break;
            case 2:
                category = 300;
                flags |= 0x80;
                break;
            case 3:
                if (data[5] == 26) {
                    category = 102;
                } else {
                    category = 1;
                }
                if (data[5] == 17) {
                    rangeStart = posX - data[7];
                    rangeEnd = posX + data[8];
                } else {
                    rangeStart = data[7];
                    floorY = data[8];
                }
                if (data[5] == 0 || data[5] == 15 || data[5] == 33) {
                    category = 2;
                }
                depth = 2;
                config = data[9];
                triggerId = data[10];
                break;
            case 4:
                category = 0;
                if (data[5] == 23 || data[5] == 43) {
                    category = 20;
                }
                if (data[5] == 50) {
                    flags |= 0x10;
                }
                rangeStart = data[4];
                floorY = data[5];
                config = data[7];
                phase = data[8];
                rangeEnd = data[9];
                eventId = data[10];
                depth = 2;
                break;
            case 5:
                category = 300;
                floorY = data[4];
                config = data[7];
                phase = data[8];
                variant = data[9];
                rangeStart = data[10];
                rangeEnd = data[11];
                flags |= 0x80;
                break;
            case 6:
                category = 100;
                break;
            case 7:
                Game.leadActor = this;
                rangeStart = data[7];
                rangeEnd = data[8];
                config = data[9];
                category = 100;
                break;
            case 9:
                category = 99;
                triggerId = data[7];
                break;
            case 10:
                category = 0;
                config = data[11];
                triggerId = data[12];
                eventId = data[13];
                variant = data[14];
                group = data[15];
                break;
            case 11:
                category = 100;
                config = data[2];
                variant = 1;
                if (data[4] == 1) {
                    variant = 0;
                }
                energy = fallDistances[Game.difficulty];
                rangeStart = data[7];
                rangeEnd = data[8];
                triggerId = data[9];
                eventId = data[10];
                phase = data[11];
                if (data[5] == 33) {
                    flags |= 0x10;
                }
                break;
            case 12:
                category = 0;
                if (data[5] == 1) {
                    flags |= 0x10;
                }
                config = data[7];
                floorY = data[8];
                break;
            case 13:
                category = 99;
                variant = 0;
                if (data[4] == 1) {
                    variant = 1;
                } else if (data[4] == 2) {
                    variant = 2;
                }
                interval = data[7];
                break;
            case 14:
                category = 302;
                rangeStart = data[7];
                floorY = data[8];
                break;
            case 15:
                category = 301;
                break;
            case 16:
                category = 200;
                if (data[5] == 1) {
                    flags |= 0x90;
                    Game.markedActor = this;
                }
                break;
            case 17:
                variant = data[4];
                category = 100;
                energy = fallDistances[Game.difficulty];
                break;
            case 18:
                category = -1;
                break;
            case 19:
                if ((data[6] & 0x20) != 0) {
                    flags |= 0xa0;
                }
                if (data[5] == 5) {
                    timer = 2048;
                }
                category = 200;
                break;
            case 20:
                category = 300;
                break;
            case 21:
                category = 102;
                energy = 450;
                floorY = data[7];
                config = data[8];
                phase = energy;
                break;
            case 22:
                rangeStart = data[7];
                rangeEnd = data[8];
                config = data[9];
                category = 1;
                if (data[5] != 28 && data[5] != 4 && data[5] != 18) {
                    break;
                }
                if (data[5] == 28) {
                    category = 2;
                }
                flags |= 0x10;
                break;
            case 23:
                category = 100;
                energy = lowEnergy[Game.difficulty];
                if (data[5] == 81) {
                    category = -1;
                }
                break;
            case 24:
                category = 99;
                break;
            case 25:
                category = 101;
                timers = new int[2];
                timers[1] = 100;
                mode = 2;
                energy = 3;
                ySpeed = -2560;
                // The body is built from the same record rewritten as kind 24, which only sets
                // animation 0 and takes the same position.
                data[0] = 24;
                body = new Actor(data);
                break;
            case 26:
                category = 100;
                group = data[4];
                data[0] = 24;
                body = new Actor(data);
                variant = data[7];
                floorY = data[8];
                config = data[9];
                energy = 100;
                rangeStart = data[10];
                rangeEnd = data[11];
                eventId = data[12];
                phase = data[13];
                triggerId = data[14];
                break;
            case 27:
                step = 0;
                category = 0;
                // floorY is data[4] tiles below the start position. For example, data[4] = 3
                // places it 72 pixels lower.
                floorY = posY2 + data[4] * 24;
                rangeStart = posY2;
                rangeEnd = data[7];
                config = data[8];
                if (data[5] != 0 && data[5] != 3) {
                    break;
                }
                flags |= 0x20;
                break;
            case 28:
                category = 100;
                group = data[4];
                variant = data[7];
                floorY = data[8];
                config = data[9];
                break;
            case 29:
                category = 300;
                group = data[4];
                variant = data[7];
                break;
            case 30:
                category = 100;
                group = data[4];
                data[0] = 24;
                body = new Actor(data);
                variant = data[7];
                floorY = data[8];
                config = data[9];
                energy = 100;
                rangeStart = data[10];
                rangeEnd = data[11];
                break;
            case 31:
                category = 100;
                group = data[4];
                data[0] = 24;
                body = new Actor(data);
                variant = data[7];
                floorY = data[8];
                config = data[9];
                energy = 400;
                rangeStart = data[10];
                rangeEnd = data[11];
                eventId = data[12];
                phase = data[13];
                triggerId = data[14];
                break;
            case 32:
                category = 100;
                energy = midEnergy[Game.difficulty];
                break;
            case 33:
                category = 102;
                energy = 450;
                config = energy;
                phase = 0;
                break;
            case 34:
                group = data[4];
                category = 100;
                energy = 400;
                data[0] = 24;
                body = new Actor(data);
                triggerId = data[7];
                variant = data[8];
                // Only the first kind 34 actor becomes the lead, unless a kind 7 actor claims it
                // later.
                if (Game.leadActor == null) {
                    Game.leadActor = this;
                }
                break;
            case 36:
                category = 300;
                triggerId = data[7];
                flags |= 0x80;
                break;
            case 37:
                config = data[13];
                phase = data[14];
                flags |= 0x10;
                break;
            default:
                break;
        }

        if (kind == 24) {
            setAnim(0);
        } else if (kind != 37) {
            if (kind == 27 && (flags & 0x40) != 0) {
                setAnim(data[5]);
                flags |= 0x40;
            } else {
                setAnim(data[5]);
            }
        }

        // Only kinds 0 and 1 are dropped to the ground. Kinds 14, 37 and 10 take explicit bounds
        // from the record, kind 5 takes them from data[12] and data[13], and all other kinds
        // derive them from their animation.
        if (kind != 0 && kind != 1) {
            if (kind != 14 && kind != 37 && kind != 10) {
                if (kind == 5) {
                    bounds = new int[4];
                    hitBox = new int[4];
                    overlap = new int[4];
                    bounds[0] = posX;
                    bounds[1] = posY2;
                    bounds[2] = bounds[0] + data[12];
                    bounds[3] = bounds[1] + data[13];
                    return;
                }
                updateBounds();
            } else {
                bounds = new int[4];
                hitBox = new int[4];
                overlap = new int[4];
                bounds[0] = data[7] + posX;
                bounds[1] = data[8] + posY2;
                bounds[2] = bounds[0] + data[9];
                bounds[3] = bounds[1] + data[10];
                if (kind == 37) {
                    hitBox[0] = posX;
                    hitBox[1] = posY2;
                    hitBox[2] = hitBox[0] + data[11];
                    hitBox[3] = hitBox[1] + data[12];
                    return;
                }
            }
            return;
        }
        dropToGround();
    }

    // moves down one tile at a time until the actor has landed
    private void dropToGround() {
        // Each pass probes with a downward speed of 1 and then restores zero speed. The actor is
        // lowered by one 24-pixel tile until move reports a landing, and the loop never ends if it
        // never lands.
        while (true) {
            ySpeed = 1;
            move(true);
            ySpeed = 0;
            if (landed) {
                return;
            }
            posY2 += 24;
        }
    }

    public final void applySpawnData(short[] data) {
        if (kind == 1) {
            // A kind 1 actor respawned higher than its current position is moved into category
            // 200.
            if (posY2 < data[3]) {
                category = 200;
            }
            posY2 = data[3];
            return;
        }
        // The blocking area of kind 27 spans from floorY to posY2 while it is at rest. Speed 1792
        // is then signed so that it moves towards floorY.
        if (kind == 27 && state != 1 && state != 2 && state != 4 && (flags & 0x40) == 0) {
            if (ySpeed == 0) {
                if (floorY < posY2) {
                    bounds[1] = floorY;
                    bounds[3] = posY2;
                    setBlocking(bounds, true);
                } else {
                    setBlocking(bounds, false);
                }
            }
            ySpeed = 1792;
            if (floorY < posY2) {
                ySpeed = -ySpeed;
            }
        } else {
            if (kind == 4 && (state == 59 || state == 60 || state == 61)) {
                setBlocking(hitBox, false);
                return;
            }
            if (kind == 3 && state == 30) {
                setBlocking(bounds, false);
            }
        }
    }

    final void applyCommand(int command, int value) {
        switch (command) {
            case 0:
                // Command 0 adds value to category, and a value of 0 changes nothing.
                if (value != 0) {
                    category += value;
                    return;
                }
                break;
            case 1:
                // Command 1: value 1 clears flag 0x20, value 0 sets it, and value 2 sets 0x10. Any
                // other value does nothing.
                if (value == 1) {
                    flags &= ~0x20;
                    return;
                }
                if (value == 0) {
                    flags |= 0x20;
                    return;
                }
                if (value == 2) {
                    flags |= 0x10;
                    return;
                }
                break;
            case 2:
                // Command 2 removes this actor from the game.
                Game.removeActor(this);
                break;
            default:
                break;
        }
    }

    // a negative timer is kept until cleared
    public final void setTimer(int reactTimer) {
        if (this.reactTimer >= 0) {
            this.reactTimer = reactTimer;
        }
    }

    public final void clearTimer() {
        reactTimer = 0;
    }
}
