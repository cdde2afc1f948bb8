public final class Actor
{
    public int id;
    public int layer;
    public int flags;              // 0x10 hit, 0x20 hidden, 0x40 finished, 0x80 disabled, 0x100 no grab
    public int animIndex = -1;
    public int state = -1;
    public int frame;
    public int frameTick;
    public int frameCount;
    public int[] bounds;           // [left, top, right, bottom]
    public int[] attackBox;        // [left, top, right, bottom]
    public Animation animation;
    public Actor child;
    public Actor attachedTo;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int timer = 0;
    public int health;
    public int maxHealth = 10;
    public int power = 1;
    public boolean facingLeft;
    public int kind;
    public int mode;
    public int contactFlags;
    public int param;
    public int counter;
    public int angle;
    public int angleStep;
    public int anchor;
    public int linkedId;
    public int triggered;
    private int targetId;
    public static Actor holder;    // Object the player is currently standing on
    private static int tileCacheX;
    private static int tileCacheY;
    private static int ropeTile;
    public static boolean onLadder;
    public static int bonusTimer;
    public static boolean debugMode = false;
    public static final int[] speedTableA = {300, 400, 500};
    public static final int[] speedTableB = {150, 200, 250};
    public static final int[] speedTableC = {100, 140, 200};
    public static int grabCooldown;
    public static boolean muted = false;

    private void updateObject()
    {
        switch (this.state)
        {
        case 0:
            // State 0 falls into the state 23 handling after dropping the child, so both share the
            // player-contact logic below; state 23 differs only in that the grab key cannot attach
            // the player.
            child = null;
            // falls through
        case 23:
        {
            // Player state 58 releases any grab on this object before any bounds work, and the
            // object stops moving horizontally.
            if (Game.player.state == 58)
            {
                Game.player.setAttached(null);
                velX = 0;
                return;
            }
            computeBounds();
            velX = 0;
            // Order matters: an attached player is resolved first, then nearby contact is checked
            // only within 72 units horizontally, and a player standing on top is excluded so
            // landing logic is not rerun.
            if (holder != this && this == Game.player.attachedTo)
            {
                resolvePlayerContact();
            } else if (holder != this && Math.abs(Game.player.posX - posX) < 72 && Game.player.state != 58)
            {
                if (Math.abs(Game.player.posY - posY) < 48)
                {
                    handlePlayerContact();
                }
                if (Game.player.state == 87)
                {
                    resolvePlayerContact();
                } else if (isStandingState(Game.player.state) && Game.player.isFacing(this)
                        && Game.player.posY > bounds[1] + bounds[3] >> 1 && Math.abs(Game.player.posY - posY) < 24)
                {
                    // The grab key is consumed with clearKeys so the same press is not read again
                    // this frame by other actors.
                    if (Game.keyPressed(65568) && this.state != 23)
                    {
                        Game.clearKeys();
                        Game.player.setAttached(this);
                    }
                    if (overlaps(Game.player.bounds, bounds) || Game.player.attachedTo == this)
                    {
                        Game.player.velX = 0;
                        Game.player.velY = 0;
                        // Push the player out to the side it came from
                        if (Game.player.posX - posX < 0)
                        {
                            // Places the player so its right edge meets the object's left
                            // half-width; for an object 48 wide at posX 200 and a player whose
                            // right edge is 10 past its posX, the player ends at 200 - 24 - 10 =
                            // 166.
                            Game.player.posX = posX - (bounds[2] - bounds[0] >> 1) - (Game.player.bounds[2] - Game.player.posX);
                        } else if (Game.player.posX - posX > 0)
                        {
                            Game.player.posX = posX + (bounds[2] - bounds[0] >> 1) + (Game.player.posX - Game.player.bounds[0]);
                        }
                        resolvePlayerContact();
                    }
                } else if (holder == null && Game.player.posY < bounds[1] + bounds[3] >> 1 && overlaps(Game.player.bounds, bounds))
                {
                    if (!isFallingState(Game.player.state) && Game.player.state != 42)
                    {
                        // Player states 71 and 72 are handled while not falling; state 71 drops
                        // the player and state 72 steps it 12 units the way it faced and turns it
                        // around.
                        if (Game.player.state == 71)
                        {
                            Game.player.startFalling(2560);
                        } else if (Game.player.state == 72)
                        {
                            Game.player.posX = Game.player.posX + (Game.player.facingLeft ? -12 : 12);
                            Game.player.facingLeft = !Game.player.facingLeft;
                            Game.player.setState(0);
                        }
                    } else if (Game.player.velY > 0 && Game.player.posX > bounds[0] && Game.player.posX < bounds[2])
                    {
                        // Player lands on top of this object
                        holder = this;
                        Game.player.setState(7);
                        // One unit into the top edge keeps the player overlapping the object,
                        // which the release check below relies on to keep holder set.
                        Game.player.posY = bounds[1] + 1;
                        Game.player.velX = 0;
                        Game.player.velY = 0;
                        Game.player.accelY = 0;
                        // Holding a move or jump key while landing goes straight to state 25
                        // instead of standing.
                        if (Game.keyPressed(16388) || Game.keyHeld(16388)
                                || Game.player.facingLeft && (Game.keyPressed(2) || Game.keyHeld(2))
                                || !Game.player.facingLeft && (Game.keyPressed(8) || Game.keyHeld(8)))
                        {
                            Game.player.setState(25);
                        }
                    } else
                    {
                        // Side push depends on travel direction; a player moving away from the
                        // object is not pushed, only made to fall.
                        if (Game.player.posX <= posX && Game.player.velX > 0)
                        {
                            Game.player.posX = posX - (Game.player.bounds[2] - Game.player.bounds[0]) / 2 - (bounds[2] - bounds[0]) / 2;
                            Game.player.velX = Game.player.accelX = 0;
                        } else if (Game.player.posX > posX && Game.player.velX < 0)
                        {
                            Game.player.posX = posX + (Game.player.bounds[2] - Game.player.bounds[0]) / 2 + (bounds[2] - bounds[0]) / 2;
                            Game.player.velX = Game.player.accelX = 0;
                        }
                        Game.player.startFalling(2560);
                    }
                }
            } else if (holder == this && (Game.player.state < 159 || Game.player.state > 161) && !overlaps(Game.player.bounds, bounds))
            {
                holder = null;
            } else if ((onLadder || holder != null) && overlaps(Game.player.attackBox, bounds) && Math.abs(posY - Game.player.posY) < 48)
            {
                Game.player.setState(10);
            }
            // The target is looked up by id lazily, so it can be resolved on a later frame once
            // that actor exists; it stays null while findActor returns null.
            if (attachedTo == null && targetId != -1)
            {
                attachedTo = Game.findActor(targetId);
            }
            // Without ground beneath, and unless resting on a kind 4 actor, the object starts
            // falling; anchor records the starting Y so the fall height can be measured on landing
            // in state 10.
            if ((attachedTo == null || attachedTo.kind != 4) && !isOnGround())
            {
                setState(10);
                anchor = posY;
                velX = 0;
                velY = 2560;
                // A player holding or pushing this object in these states is released and reset so
                // it does not follow the falling object.
                if (Game.player.state == 86 || Game.player.state == 87 || Game.player.state == 39 || Game.player.state == 85)
                {
                    Game.player.setAttached(null);
                    Game.player.setState(0);
                    Game.clearKeys();
                    return;
                }
            }
            break;
        }
        case 1:
            if (frame == 1 && frameTick == 0)
            {
                Game.playSound(15);
            }
            if (isAnimationDone())
            {
                Game.removeActor(this);
                return;
            }
            break;
        case 2:
        {
            computeBounds();
            // Integer division truncates toward zero, so the distance tests accept |dx| under 24
            // and |dy| under 48 units.
            if (Game.player.attachedTo == null && Game.player.contactFlags == 2 && bounds[0] < Game.player.posX && bounds[2] > Game.player.posX
                    && Math.abs((posX - Game.player.posX) / 24) < 1 && Math.abs((posY - Game.player.posY) / 24) < 2 && facingLeft == Game.player.facingLeft
                    && isStandingState(Game.player.state))
            {
                // Chained assignment zeroes the player's velX and this object's velY.
                Game.player.velX = velY = 0;
                Game.player.setAttached(this);
                Game.player.setState(95);
            }
            if (Game.player.attachedTo == this && Game.player.state != 58)
            {
                Game.player.followPlatform();
                return;
            }
            break;
        }
        case 3:
        case 21:
        {
            computeBounds();
            if (Game.player.attachedTo == this && Game.player.state != 58)
            {
                Game.player.followPlatform();
            }
            if (isAnimationDone())
            {
                setState(2);
                return;
            }
            break;
        }
        case 4:
        {
            int centerY;
            // The assignment inside the condition only happens when the earlier tests pass; the
            // hit applies when the player's vertical centre is above this object's top while
            // moving down or resting.
            if (overlaps(Game.player.bounds, bounds) && Game.player.velY >= 0 && (centerY = Game.player.bounds[1] + Game.player.bounds[3] >> 1) < bounds[1])
            {
                Game.player.applyHit(2);
                Game.player.facingLeft = !facingLeft;
                Game.player.triggerEvent(11, angle, anchor, this);
                setState(5);
                return;
            }
            break;
        }
        case 5:
            if (isAnimationDone())
            {
                setState(4);
                return;
            }
            break;
        case 6:
            counter++;
            // With angle non-zero the object fires on its own every anchor frames; angle zero
            // means only player contact triggers it.
            triggered = angle != 0 && counter >= anchor ? 1 : 0;
            // && binds tighter than ||, so this is (overlap and same facing) or triggered.
            if (overlaps(Game.player.bounds, bounds) && Game.player.facingLeft == facingLeft || triggered != 0)
            {
                counter = 0;
                if (triggered == 0)
                {
                    Game.player.triggerEvent(24, 83, 0, this);
                }
                setState(7);
                return;
            }
            break;
        case 7:
        {
            computeBounds();
            if (isAnimationDone())
            {
                setState(6);
                Game.player.setState(51);
                Game.player.velX = facingLeft ? -1280 : 1280;
                Game.player.posY += 48;
                return;
            }
            if (triggered == 0)
            {
                // Events 24 and 25 are repeated each frame until the bounds collapse to a zero
                // width at posX.
                if (bounds[0] != bounds[2])
                {
                    Game.player.triggerEvent(24, 83, 0, this);
                    return;
                }
                if (bounds[0] != posX)
                {
                    Game.player.triggerEvent(25, 83, 0, this);
                    return;
                }
            }
            break;
        }
        case 10:
            if (holder == this)
            {
                holder = null;
                Game.player.startFalling(2560);
            }
            if (attachedTo != null && attachedTo.kind == 11 && overlaps(attachedTo.bounds, bounds))
            {
                attachedTo.setState(20);
                Game.playSound(14);
            }
            // The player is caught only when below this falling object; player state 151 carries
            // the player along with it instead.
            if (overlaps(Game.player.bounds, bounds) && posY < Game.player.posY && Game.player.state != 86 && Game.player.state != 87)
            {
                if (Game.player.state != 151)
                {
                    Game.player.triggerEvent(37, posX, posY, this);
                }
            } else if (Game.player.state == 151)
            {
                Game.player.posX = posX;
                Game.player.posY = posY;
            }
            if (isOnGround())
            {
                if (Game.player.state == 151)
                {
                    Game.player.setState(58);
                }
                // A long fall breaks the object
                if ((posY - anchor) / 24 > 4)
                {
                    setState(1);
                } else
                {
                    setState(0);
                }
                // Snaps to one unit below the top of the tile row containing the bottom edge; a
                // bottom at 130 gives 5 * 24 + 1 = 121.
                posY = bounds[3] / 24 * 24 + 1;
                velY = 0;
                accelY = 0;
                return;
            }
            velX = 0;
            // Constant downward acceleration while airborne; horizontal motion is stopped for the
            // whole fall.
            accelY = 512;
            return;
        case 14:
        {
            if (Game.player.state == 58)
            {
                velX = 0;
                Game.player.setAttached(null);
                return;
            }
            computeBounds();
            if (Game.player.attachedTo == null && Game.grabDelay <= 0)
            {
                if (overlaps(Game.player.bounds, bounds))
                {
                    // Grabbing from overlap needs the player to be falling, or standing and
                    // pressing the up key.
                    if (!isFallingState(Game.player.state) && (!Game.keyPressed(16388) || !isStandingState(Game.player.state)))
                    {
                        break;
                    }
                    Game.player.setAttached(this);
                    Game.player.setState(61);
                    Game.player.posX = posX;
                    // If the grab point is below the player's top, the player is lowered so its
                    // top lines up with the object's top.
                    if (bounds[1] > Game.player.bounds[1])
                    {
                        Game.player.posY = bounds[1] + Game.player.bounds[3] - Game.player.bounds[1];
                    }
                    velX = 0;
                    velY = 0;
                    return;
                }
                // A player standing just above the object within one tile (0 to 23 units gap) can
                // grab down onto it with the down key.
                if (posX > Game.player.bounds[0] && posX < Game.player.bounds[2] && bounds[1] - Game.player.bounds[3] > 0 && bounds[1] - Game.player.bounds[3] < 24
                        && Game.keyPressed(33024))
                {
                    Game.player.setAttached(this);
                    Game.player.setState(61);
                    Game.player.computeBounds();
                    Game.player.posX = posX;
                    Game.player.posY = bounds[1] + Game.player.bounds[3] - Game.player.bounds[1];
                    velX = 0;
                    velY = 0;
                    return;
                }
                break;
            }
            if (Game.player.attachedTo == this)
            {
                if (Game.player.state == 58)
                {
                    Game.player.setAttached(null);
                    return;
                }
                if (overlaps(Game.player.bounds, bounds))
                {
                    if (!isFallingState(Game.player.state))
                    {
                        Game.player.posX = posX;
                    }
                    // ropeTile 22 blocks climbing; values 12 and above end the climb with a
                    // separate action rather than moving up.
                    if (Game.keyPressed(16388) && ropeTile != 22)
                    {
                        Game.player.velX = 0;
                        if (ropeTile >= 12)
                        {
                            Game.player.setAttached(null);
                            Game.player.startAction(63, 257);
                            Game.clearKeys();
                            return;
                        }
                        Game.player.setState(59);
                        Game.player.velY = -2048;
                        if (bounds[1] > Game.player.bounds[1])
                        {
                            Game.player.posY = bounds[1] + Game.player.bounds[3] - Game.player.bounds[1];
                            Game.player.velY = 0;
                            return;
                        }
                        break;
                    }
                    if (Game.keyPressed(33024))
                    {
                        Game.player.velX = 0;
                        if (onLadder)
                        {
                            Game.player.setAttached(null);
                            Game.player.startAction(0, 8201);
                            Game.clearKeys();
                            return;
                        }
                        Game.player.setState(60);
                        Game.player.velY = 2048;
                        return;
                    }
                    // Sliding needs three free tile columns on that side; the object and the
                    // player move together at the same velocity.
                    if (Game.keyPressed(4112) && canSlide(true))
                    {
                        velX = -1536;
                        Game.player.velX = velX;
                        Game.player.facingLeft = facingLeft = true;
                        setState(22);
                        Game.player.setState(62);
                        return;
                    }
                    if (Game.keyPressed(8256) && canSlide(false))
                    {
                        velX = 1536;
                        Game.player.velX = velX;
                        Game.player.facingLeft = facingLeft = false;
                        setState(22);
                        Game.player.setState(62);
                        return;
                    }
                    if (Game.keyPressed(2) && ropeTile != 22 && !isFallingState(Game.player.state))
                    {
                        Game.player.facingLeft = true;
                        Game.player.setState(25);
                        return;
                    }
                    if (Game.keyPressed(8) && ropeTile != 22 && !isFallingState(Game.player.state))
                    {
                        Game.player.facingLeft = false;
                        Game.player.setState(25);
                        return;
                    }
                    if (!isFallingState(Game.player.state))
                    {
                        Game.player.setState(61);
                        Game.player.velX = 0;
                        Game.player.velY = 0;
                        Game.player.posX = posX;
                        return;
                    }
                    break;
                }
                // A player attached here but no longer overlapping is released.
                Game.player.setAttached(null);
                return;
            }
            break;
        }
        case 15:
        {
            computeBounds();
            // Assumes the player is attached to an actor whenever contact flag 0x10 is set, since
            // attachedTo is dereferenced without a null check.
            if ((Game.player.contactFlags & 0x10) != 0 && overlaps(Game.player.attachedTo.bounds, bounds))
            {
                Game.player.attachedTo.velX = Game.player.attachedTo.facingLeft ? -2560 : 2560;
                if (Game.player.state == 29)
                {
                    Game.player.setState(125);
                } else if (Game.player.state == 126)
                {
                    Game.player.setState(128);
                }
                registerHit();
                setState(20);
                Game.playSound(11);
                return;
            }
            break;
        }
        case 16:
        {
            computeBounds();
            if (Game.player.state != 105 && Game.player.state != 106 && overlaps(Game.player.bounds, bounds))
            {
                Game.player.posX = posX;
                Game.player.posY = posY;
                Game.player.velX = Game.player.velY = 0;
                Game.player.setState(105);
                return;
            }
            break;
        }
        case 18:
            if (isPlayerAttacking() && overlaps(Game.player.attackBox, bounds))
            {
                Game.player.resetMotion();
                Game.player.bump(2);
                Game.playSound(11);
                setState(19);
                return;
            }
            break;
        case 19:
        {
            // Frame 2 of the breaking animation enables the linked actor by clearing its disabled
            // flag; when the animation ends the linked actor is also unhidden and the link is
            // dropped once.
            Game.refresh();
            Actor linked;
            if (frame == 2 && linkedId != -1 && (linked = Game.findActor(linkedId)) != null)
            {
                linked.flags &= ~0x80;
            }
            if (isAnimationDone())
            {
                if (linkedId != -1)
                {
                    Actor linkedActor;
                    if ((linkedActor = Game.findActor(linkedId)) != null)
                    {
                        linkedActor.flags &= ~0x20;
                    }
                    linkedId = -1;
                }
                Game.removeActor(this);
                return;
            }
            break;
        }
        case 20:
            if (isAnimationDone())
            {
                Game.removeActor(this);
                return;
            }
            break;
        case 22:
            if (Game.player.state == 58)
            {
                velX = 0;
                setState(14);
                Game.player.setAttached(null);
                return;
            }
            if (isAnimationDone())
            {
                velX = 0;
                setState(14);
                Game.player.setState(61);
            }
            Game.player.velY = 0;
            Game.player.velX = velX;
            Game.player.posX = posX;
            return;
        case 24:
        case 25:
        {
            // A switch is held down by the player or by a kind 3 block in a resting or grounded
            // state; only the first such block counts.
            int pressed = 0;
            if (overlaps(bounds, Game.player.bounds))
            {
                pressed = 1;
            }
            if (pressed == 0)
            {
                // Movable blocks can also hold the switch down
                for (int index = 0; index < Game.actorCount; index++)
                {
                    if (Game.actors[index] != null && Game.actors[index].kind == 3
                            && (Game.actors[index].state == 0 || Game.actors[index].state == 23 || Game.actors[index].state == 38 || Game.actors[index].state == 39)
                            && overlaps(bounds, Game.actors[index].bounds))
                    {
                        if (Game.hasItem(2))
                        {
                            Game.useItem(2);
                            Game.playSound(8);
                        }
                        Game.actors[index].flags |= 0x10;
                        pressed = 1;
                        break;
                    }
                }
            }
            if (this.state == 24)
            {
                if (pressed != 0)
                {
                    setState(25);
                    return;
                }
                break;
            }
            // Flag 0x40 makes the linked actor's state 4 fire only once per press; it is not
            // cleared here when the switch is released.
            if (isAnimationDone() && (flags & 0x40) == 0)
            {
                flags |= 0x40;
                Actor linked;
                if (linkedId != -1 && (linked = Game.findActor(linkedId)) != null)
                {
                    linked.setState(4);
                }
            }
            if (pressed == 0)
            {
                setState(24);
                Actor linked;
                if (linkedId != -1 && (linked = Game.findActor(linkedId)) != null)
                {
                    linked.setState(42);
                    return;
                }
            }
            break;
        }
        case 26:
            if (overlaps(Game.player.bounds, bounds))
            {
                if (Game.keyPressed(33024) && Game.player.attachedTo != this)
                {
                    if (child != null)
                    {
                        removeChild();
                    }
                    Game.player.setState(143);
                    Game.player.setAttached(this);
                    Game.player.posX = posX;
                    mode = 1;
                    return;
                }
                if (child == null)
                {
                    // The child is created on first overlap and afterwards only shown or hidden
                    // with flag 0x80, not recreated.
                    spawnChild(14, 13, 6, 302);
                }
                child.flags &= ~0x80;
                child.posY = bounds[3] + 20;
                child.posX = posX;
                child.facingLeft = false;
                return;
            }
            if (Game.player.attachedTo == this)
            {
                Game.player.setAttached(null);
            }
            if (child != null)
            {
                child.flags |= 0x80;
                return;
            }
            break;
        case 27:
        {
            computeBounds();
            // The product is positive only when the block moves toward this actor, so blocks
            // moving away are not stopped.
            if (Game.player.attachedTo != null && Game.player.attachedTo.kind == 3 && (Game.player.attachedTo.state == 0 || Game.player.attachedTo.state == 23)
                    && Game.player.attachedTo.velX * (posX - Game.player.attachedTo.posX) > 0 && overlaps(Game.player.attachedTo.bounds, bounds))
            {
                Game.player.attachedTo.setState(0);
                Game.player.releaseGrab();
                Game.player.velX = Game.player.attachedTo.velX = 0;
                Game.player.setAttached(null);
                return;
            }
            // Stop blocks pushed against this one
            for (int index = 0; index < Game.actorCount; index++)
            {
                // Unlike the switch loop, array entries are used without a null check.
                if (Game.actors[index].kind == 3 && (Game.actors[index].state == 0 || Game.actors[index].state == 23) && overlaps(Game.actors[index].bounds, bounds)
                        && Game.actors[index].velX * (posX - Game.actors[index].posX) > 0)
                {
                    Game.actors[index].setState(0);
                    Game.actors[index].velX = 0;
                }
            }
            break;
        }
        case 31:
            if (isAnimationDone())
            {
                Game.removeActor(this);
                return;
            }
            break;
        case 34:
        {
            if (linkedId != -1)
            {
                Actor linked;
                if ((linked = Game.findActor(linkedId)) != null && linked.kind == 3 && linked.state == 36)
                {
                    linked.setState(8);
                }
                linkedId = -1;
            }
            // Caps fall speed at 5120 so a single frame cannot skip a whole tile row.
            if (velY > 5120)
            {
                velY = 5120;
            }
            int tile;
            // Tiles below 20, except tile 2, let the object keep falling; it snaps to the top of
            // its current tile row.
            if ((tile = Game.tileAt(posX / 24, posY / 24)) < 20 && tile != 2)
            {
                break;
            }
            velY = 0;
            posY = posY / 24 * 24;
            setState(35);
            return;
        }
        case 35:
            if (isAnimationDone())
            {
                flags |= 0x40;
                return;
            }
            break;
        case 37:
            if (isAnimationDone())
            {
                Game.removeActor(this);
                return;
            }
            break;
        case 38:
            mode = 101;
            if (!isOnGround())
            {
                setState(39);
                return;
            }
            break;
        case 39:
            mode = 101;
            if (isOnGround())
            {
                setState(38);
                computeBounds();
                snapToGround(bounds, false);
                // After snapping to ground the bottom row is recomputed so Y sits one unit below
                // the row's top.
                posY = bounds[3] / 24 * 24 + 1;
                velY = 0;
                accelY = 0;
                return;
            }
            accelY = 512;
            break;
        default:
            break;
        }
    }

    private void updateHazard()
    {
        switch (state)
        {
        case 0:
            // Inside case 0 state is always 0, so the state 21 test never applies here.
            if (isFallingState(Game.player.state) && overlaps(Game.player.bounds, bounds) && (state != 21 || frame > 4))
            {
                Game.player.posX = posX;
                Game.player.posY = posY;
                Game.player.velX = Game.player.velY = 0;
                Game.player.setState(65);
                return;
            }
            return;
        case 1:
            if (isFallingState(Game.player.state) && overlaps(Game.player.bounds, bounds) && (state != 21 || frame > 4))
            {
                Game.player.posX = posX;
                Game.player.posY = posY;
                Game.player.velX = Game.player.velY = 0;
                Game.player.setState(65);
                // counter gives 90 frames before the trap can release; player state 21 cancels the
                // countdown.
                counter = 90;
            }
            if (Game.player.state == 21)
            {
                counter = 0;
            }
            if (counter > 1)
            {
                counter--;
            }
            // Release fires when counter reaches 1; && binds tighter than ||, so the
            // animation-done test applies only to player state 74.
            if (counter == 1 && (Game.player.state == 68 || Game.player.state == 66 || Game.player.state == 74 && Game.player.isAnimationDone()))
            {
                Game.playSound(11);
                setState(2);
                Game.player.setState(51);
                Game.player.posY += 50;
                counter = 0;
                return;
            }
            return;
        case 2:
            if (isAnimationDone())
            {
                setState(3);
                return;
            }
            return;
        case 4:
        case 5:
            if (!onLadder && holder == null || !overlaps(Game.player.attackBox, bounds))
            {
                break;
            }
            Game.player.setState(10);
            break;
        case 7:
            velY = 4096;
            // Tile 2 or any tile of 12 or more below stops the drop.
            if (Game.tileAt(posX / 24, posY / 24 + 1) == 2 || Game.tileAt(posX / 24, posY / 24 + 1) >= 12)
            {
                velY = 0;
                setState(8);
            }
            if (overlaps(bounds, Game.player.bounds) && posY < Game.player.bounds[1])
            {
                Game.player.triggerEvent(4, 0, 0, this);
                return;
            }
            return;
        case 8:
        case 12:
            velY = 0;
            if (isAnimationDone())
            {
                Game.removeActor(this);
            }
            return;
        case 9:
            if (isAnimationDone())
            {
                setState(11);
                return;
            }
            return;
        case 10:
            if (isAnimationDone())
            {
                setState(7);
                return;
            }
            return;
        case 11:
            velY = 4096;
            if (overlaps(bounds, Game.player.bounds) && posY < Game.player.bounds[1])
            {
                Game.player.triggerEvent(4, 0, 0, this);
            }
            if (Game.tileAt(posX / 24, posY / 24 + 1) != 2 && Game.tileAt(posX / 24, posY / 24 + 1) < 12)
            {
                return;
            }
            velY = 0;
            setState(12);
            return;
        case 13:
            if (isAnimationDone())
            {
                setState(15);
                return;
            }
            return;
        case 14:
            if (isAnimationDone())
            {
                setState(16);
                return;
            }
            return;
        case 18:
            break;
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
            // Rolling objects are kept centred on their tile row; leaving tile type 5 ends the
            // roll.
            posY = posY / 24 * 24 + 12;
            velY = 0;
            if (Game.tileAt(posX / 24, posY / 24) != 5)
            {
                velX = 0;
                setState(26);
            }
            if (state == 20)
            {
                handlePlayerContact();
            }
            if (overlaps(Game.player.bounds, attackBox))
            {
                velX = 0;
                Game.player.triggerEvent(4, 0, 0, this);
                if (state != 20)
                {
                    setState(26);
                    return;
                }
                return;
            }
            // The product is non-positive when the player is behind or level with the motion, so
            // only a player not in its path can grab or hit it.
            if (overlaps(Game.player.bounds, bounds) && velX * (posX - Game.player.posX) <= 0 && grabCooldown == 0 && Game.keyPressed(65568))
            {
                Game.player.setState(47);
            }
            // A hit from the player sends it rolling, faster each time
            if (isPlayerAttacking() && overlaps(Game.player.attackBox, bounds) && velX * (posX - Game.player.posX) <= 0)
            {
                if (state == 20)
                {
                    velX = Game.player.facingLeft ? -1536 : 1536;
                } else
                {
                    // Each later hit adds a quarter of the speed and reverses direction; 1536
                    // becomes -1920, then 2400, and so on, one state step per hit up to 26.
                    velX += velX >> 2;
                    velX = -velX;
                }
                setState(state + 1);
                Game.player.setAttached(this);
                Game.player.bump(2);
                return;
            }
            return;
        case 26:
            if (isAnimationDone())
            {
                Game.player.setAttached(null);
                Game.removeActor(this);
                return;
            }
            return;
        case 27:
            return;
        case 28:
            if (Game.player.state == 58)
            {
                Game.player.setAttached(null);
            }
            flags |= 0x10;
            if (linkedId != -1)
            {
                setAttached(Game.findActor(linkedId));
                if (attachedTo != null)
                {
                    // The radius is computed in 8.8 fixed point and shifted back, then the link is
                    // cleared so it is measured only once.
                    anchor = Game.distance(Math.abs(posX - attachedTo.posX) << 8, Math.abs(posY - attachedTo.posY) << 8);
                    anchor >>= 8;
                    linkedId = -1;
                }
            }
            if (attachedTo == null)
            {
                return;
            }
            // Orbit around the linked actor at the anchor radius
            posX = attachedTo.posX + (Game.sin(angle) * anchor >> 8);
            posY = attachedTo.posY + (Game.cos(angle) * anchor >> 8);
            angle += angleStep;
            if (isFallingState(Game.player.state))
            {
                if (overlaps(Game.player.bounds, bounds))
                {
                    // Flag 0x100 prevents the player from grabbing while falling onto it.
                    if (Game.player.attachedTo != this && (flags & 0x100) == 0)
                    {
                        Game.player.setAttached(this);
                        Game.player.setState(46);
                        Game.clearKeys();
                    }
                } else if (Game.player.attachedTo == this)
                {
                    Game.player.setAttached(null);
                }
            }
            if (Game.player.attachedTo == this && (Game.player.state == 49 || Game.player.state == 50 || Game.player.state == 46 || Game.player.state == 47))
            {
                Game.player.accelX = 0;
                Game.player.accelY = 0;
                Game.player.velX = 0;
                Game.player.velY = 0;
                Game.player.posX = posX;
                Game.player.posY = posY;
                return;
            }
            return;
        default:
            return;
        }
        // Only states that break out of the switch reach the shared contact handling.
        handlePlayerContact();
    }

    // Checks three tile columns beside the actor for a free path
    private boolean canSlide(boolean left)
    {
        int step = left ? -1 : 1;
        // Rows just inside the top and bottom edges are tested; any tile above 12 in the three
        // columns blocks the slide.
        int column = left ? bounds[0] / 24 : bounds[2] / 24;
        int lowerRow = bounds[3] / 24 - 1;
        int upperRow = bounds[1] / 24 + 1;
        for (int count = 0; count < 3; count++)
        {
            if (Game.tileAt(column, lowerRow) > 12)
            {
                return false;
            }
            if (Game.tileAt(column, upperRow) > 12)
            {
                return false;
            }
            column += step;
        }
        return true;
    }
}
