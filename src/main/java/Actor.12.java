public final class Actor
{
    public int kind;
    public int variant;
    public int flags;
    public int targetIndex = -1;
    public int state = -1;
    public int frame;
    public int frameDelay;
    public int animId;
    public int[] bounds;
    public int[] hitBox;
    public Animation anim;
    public Actor target;
    public Actor target2;
    public int velX;
    public int velY;
    public int jumpSpeed;
    public int accel;
    public int posX;
    public int posY2;
    public int offsetX = 0;
    public int offsetY = 0;
    public int damage;
    public int delay = 10;
    public boolean facingLeft;
    public int mode;
    public int energy;
    public int timer;
    public int ammo;
    public static Actor holder;
    private static int leftClear;
    private static int leftCode;
    public static int instanceCount;
    public static boolean frozen = false;
    public static boolean hidden = false;
    public static final int[] healthLimits = {300, 400, 500};
    public static final int[] dropLimits = {150, 200, 250};
    public static boolean stopped = false;

    private void updateState2()
    {
        boolean acted = false;
        switch (state)
        {
        case 39:
            mode = 0;
            acted = true;
            if (checkLaunch())
                setAnim(41);
            break;
        case 40:
            acted = true;
            if (!isFacingTarget(Game.player))
                facingLeft = !facingLeft;
            if (Math.abs(posX - Game.player.posX) > 100)
                velX = facingLeft ? -0x800 : 0x800;
            else
            {
                velY = 0;
                velX = 0;
                setAnim(45);
            }
            break;
        case 41:
            mode = 1;
            acted = true;
            if (!isFacingTarget(Game.player))
                facingLeft = !facingLeft;
            if (isAnimDone())
                setAnim(45);
            break;
        case 42:
            velY = 0;
            velX = 0;
            facingLeft = (Game.player.posX - posX < 0);
            if (Game.tileAt(bounds[0] / 24 - 0, bounds[3] / 24 - 1) < 12 && Game.tileAt(
                    bounds[2] / 24 + 0, bounds[3] / 24 - 1) < 12)
                velX = facingLeft ? 768 : -768;
            if (isAnimDone())
            {
                target = null;
                velY = 0;
                velX = 0;
                if (energy > 0)
                    setAnim(39);
                else
                    setAnim(43);
            }
            break;
        case 43:
            mode = 0;
            if (isAnimDone())
            {
                releaseChild();
                setAnim(44);
            }
            // States 43 and 44 return directly, so they never run the checks or the push below.
            return;
        case 44:
            velY = 0;
            velX = 0;
            flags |= 0x40;
            return;
        case 45:
            acted = true;
            if (!isFacingTarget(Game.player))
                facingLeft = !facingLeft;
            if (isAnimDone())
            {
                releaseChild();
                setAnim(46);
            }
            break;
        case 46:
            velY = -11520;
            accel = 1536;
            int px = Game.player.posX;
            // stop moving sideways once the next step would carry past the player
            if (Math.abs(posX + (velX >> 8) - px) > Math.abs(posX
                    - px))
                velX = 0;
            else
                velX = facingLeft ? -3840 : 3840;
            if (isAnimDone())
            {
                ammo = 30;
                setAnim(51);
            }
            break;
        case 47:
            velY = 7680;
            accel = 1536;
            px = Game.player.posX;
            if (Math.abs(posX + (velX >> 8) - px) > Math.abs(posX
                    - px))
                velX = 0;
            if (boxesOverlap(Game.player.bounds, bounds))
                Game.player.onEvent(4, 0, 0, this);
            // keep falling while none of the three tiles below is solid
            if (Game.tileAt(posX / 24, posY2 / 24) < 18 && Game.tileAt(
                    posX / 24, posY2 / 24 + 1) < 18 && Game.tileAt(
                    posX / 24, posY2 / 24 + 2) < 18)
                break;
            // When the tile at the feet is not solid but one one or two rows below is, drop posY2
            // by that many rows before snapping.
            if (Game.tileAt(posX / 24, posY2 / 24) < 18)
            {
                if (Game.tileAt(posX / 24, posY2 / 24 + 1) >= 18)
                    posY2 += 24;
                else if (Game.tileAt(posX / 24, posY2 / 24 + 2) >= 18)
                    posY2 += 48;
            }
            // Snap the feet onto a tile boundary plus one; with posY2 = 130, 130 / 24 * 24 + 1 =
            // 121. The preceding adjustments first move posY2 down 24 or 48 so the snap lands on
            // the solid tile found below.
            posY2 = posY2 / 24 * 24 + 1;
            accel = 0;
            jumpSpeed = 0;
            velY = 0;
            velX = 0;
            timer = 10;
            setAnim(48);
            break;
        case 48:
            acted = true;
            if (Math.abs(posX - Game.player.posX) > 100)
            {
                setAnim(40);
                break;
            }
            // Post-decrement: with timer set to 10 on landing, this fires on the eleventh tick.
            if (timer-- <= 0)
                if (energy <= dropLimits[Game.difficulty] >> 1)
                    setAnim(52);
                else
                    setAnim(45);
            break;
        case 49:
            if (!isFacingTarget(Game.player))
                facingLeft = !facingLeft;
            velY = 0;
            velX = 0;
            if (isAnimDone())
                setAnim(47);
            break;
        case 50:
            velY = 0;
            velX = 0;
            if (Math.abs(posX - Game.player.posX) >= 20)
                setAnim(51);
            // ammo was set to 30 when entering state 51, and states 50 and 51 share the count, so
            // alternating between them does not reset it.
            if (ammo-- <= 0)
                setAnim(49);
            break;
        case 51:
            velY = 0;
            facingLeft = (posX - Game.player.posX > 0);
            velX = facingLeft ? -768 : 768;
            if (Math.abs(posX - Game.player.posX) < 20)
                setAnim(50);
            if (ammo-- <= 0)
                setAnim(49);
            break;
        case 52:
            facingLeft = (posX - Game.player.posX > 0);
            if (target == null && Math.abs(posX - Game.player.posX) < 80)
                spawnAtTarget(13, 45);
            // Only reachable when the spawn above or an earlier tick set target; the player must
            // be within 80 units and pressing the key mask.
            if (target != null && Math.abs(posX - Game.player.posX) < 80 && Game.isKeyPressed(33024))
            {
                if (!Game.player.isFacingTarget(this))
                    Game.player.facingLeft = !Game.player.facingLeft;
                Game.player.velX = Game.player.facingLeft ? -2560 : 2560;
                releaseChild();
                spawnAtTarget(14, 45);
                Game.player.setAnim(132);
                setAnim(54);
                return;
            }
            if (isAnimDone())
            {
                spawnAtTarget(15, 45);
                setAnim(53);
            }
            break;
        case 53:
            if (boxesOverlap(Game.player.bounds, hitBox))
                Game.player.onEvent(4, 0, 0, this);
            velX = facingLeft ? -2048 : 2048;
            if (isAnimDone())
            {
                releaseChild();
                setAnim(45);
            }
            break;
        case 54:
            // From frame 6 on the player is pinned to this actor's position; before that the
            // player is pushed at 4608 in the direction it faces.
            if (frame >= 6)
            {
                releaseChild();
                Game.player.posX = posX;
                Game.player.posY2 = posY2;
            }
            else
                Game.player.velX = Game.player.facingLeft ? -4608 : 4608;
            if (Game.isKeyPressed(65568))
            {
                releaseChild();
                spawnAtTarget(19, 45);
                energy = 0;
                setAnim(43);
                Game.player.onEvent(6, 130, posX, this);
                Game.player.releaseChild();
                return;
            }
            if (isAnimDone())
            {
                releaseChild();
                spawnAtTarget(20, 45);
                setAnim(45);
                Game.player.setAnim(10);
                Game.player.releaseChild();
                return;
            }
            break;
        case 55:
            velY = 7680;
            accel = 1536;
            if (Game.tileAt(posX / 24, posY2 / 24) < 18 && Game.tileAt(posX / 24,
                    posY2 / 24 + 1) < 18 && Game.tileAt(posX / 24,
                    posY2 / 24 + 2) < 18)
                break;
            if (Game.tileAt(posX / 24, posY2 / 24) < 18)
            {
                if (Game.tileAt(posX / 24, posY2 / 24 + 1) >= 18)
                    posY2 += 24;
                else if (Game.tileAt(posX / 24, posY2 / 24 + 2) >= 18)
                    posY2 += 48;
            }
            posY2 = posY2 / 24 * 24 + 1;
            accel = 0;
            jumpSpeed = 0;
            velY = 0;
            velX = 0;
            timer = 10;
            if (energy > 0)
                setAnim(39);
            else
                setAnim(43);
        }
        // Only states that set acted are checked; on success the player's energy is set to 3 and
        // the rest of the tick is skipped, including the nearby-actor check and the push.
        if ((acted) && (fightOrFlee()))
        {
            Game.player.energy = 3;
            return;
        }
        // The state != 44 test keeps an actor already in 44 from being reset every tick.
        if ((hasNearbyActor(4, 80)) && (state != 44))
        {
            velY = 0;
            velX = 0;
            energy = 0;
            setAnim(44);
        }
        pushPlayerAside();
    }

    /**
     * Grounded when the tile one pixel below the bottom edge at either the left or right bound is
     * 12 or above; bounds are recomputed first so the test uses the current position.
     */
    private boolean isGrounded()
    {
        computeBounds();
        int code1 = Game.tileAt(bounds[0] / 24 - 0, (bounds[3] + 1) / 24);
        int code2 = Game.tileAt(bounds[2] / 24 + 0, (bounds[3] + 1) / 24);
        boolean grounded = (code1 >= 12) || (code2 >= 12);
        return grounded;
    }

    /**
     * Moves this actor along with the player while it is being pushed or held. Horizontal moves
     * copy the player's velX, so both stop together against a wall.
     */
    private void updateCarry()
    {
        if ((Game.isKeyDown(65568)) && (Game.player.target2 == this))
        {
            setAnim(0);
            Game.player.setAttached(null);
            Game.player.setAnim(0);
            Game.resetKeys();
            return;
        }
        if ((Game.isKeyDown(16398)) && (Game.player.target2 == this))
        {
            setAnim(0);
            Game.player.setAttached(null);
            return;
        }
        if (Game.isKeyDown(4112))
        {
            if (Game.player.facingLeft)
            {
                setAnim(23);
                if (Game.player.target2 == this)
                    Game.player.setAnim(86);
                else
                    Game.player.setAnim(87);
                Game.player.velX = -1280;
            }
            else if (Game.player.target2 == this)
            {
                setAnim(23);
                // leftClear and leftCode are static and are not written here, so their values are
                // shared by every Actor.
                if (leftClear >= 12)
                {
                    setAnim(0);
                    Game.player.setAnim(85);
                    Game.player.velX = 0;
                }
                else
                {
                    Game.player.setAnim(39);
                    Game.player.velX = -1280;
                }
            }
            else
            {
                setAnim(0);
                Game.player.setAnim(0);
            }
        }
        else if (Game.isKeyDown(8256))
        {
            if (!Game.player.facingLeft)
            {
                setAnim(23);
                if (Game.player.target2 == this)
                    Game.player.setAnim(86);
                else
                    Game.player.setAnim(87);
                Game.player.velX = 1280;
            }
            else if (Game.player.target2 == this)
            {
                setAnim(23);
                if (leftCode >= 12)
                {
                    setAnim(0);
                    Game.player.setAnim(85);
                    Game.player.velX = 0;
                }
                else
                {
                    Game.player.setAnim(39);
                    Game.player.velX = 1280;
                }
            }
            else
            {
                setAnim(0);
                Game.player.setAnim(0);
            }
        }
        else
        {
            setAnim(0);
            if (Game.player.target2 == this)
                Game.player.setAnim(85);
            else
                Game.player.setAnim(0);
            Game.player.velX = 0;
        }
        // Velocities are in 1/256 units of position; velX >> 8 is the step in pixels, so -1280
        // moves 5 pixels left.
        velX = Game.player.velX;
        // stop against solid tiles and count how long the push has been blocked
        if (velX > 0)
        {
            int tile1 = ((velX >> 8) + bounds[2]) / 24;
            if (Game.tileAt(tile1, (posY2 - 12) / 24) >= 12)
            {
                timer += 1;
                velX = 0;
                Game.player.velX = 0;
                // Places the actor so its right edge touches the blocking tile's left side; with
                // tile1 = 10 and a 20-wide box, posX becomes 240 - 10 = 230.
                posX = (tile1 * 24 - (bounds[2] - bounds[0]) / 2);
            }
            else
            {
                timer = 0;
            }
        }
        else if (velX < 0)
        {
            int tile1 = ((velX >> 8) + bounds[0]) / 24;
            if (Game.tileAt(tile1, (posY2 - 12) / 24) >= 12)
            {
                timer += 1;
                velX = 0;
                Game.player.velX = 0;
                // Mirror case: the left edge is placed on the right side of the blocking tile,
                // (tile1 + 1) * 24 plus half the width.
                posX = (tile1 * 24 + 24 + (bounds[2] - bounds[0]) / 2);
            }
            else
            {
                timer = 0;
            }
        }
        // Only the player that is attached, or one in state 87, is snapped against this actor's
        // side.
        if ((Game.player.target2 != this) && (Game.player.state != 87))
        {
            return;
        }
        Game.player.computeBounds();
        if (Game.player.posX - posX < 0)
            Game.player.posX = (posX - (bounds[2] - bounds[0] >> 1) - (Game.player.bounds[2] - Game.player.posX));
        else if (Game.player.posX - posX > 0)
            Game.player.posX = (posX + (bounds[2] - bounds[0] >> 1) + (Game.player.posX - Game.player.bounds[0]));
        // After more than 4 blocked ticks with an empty tile (code 0) above the box, the player is
        // detached, set to state 161 on the near edge, and this actor is recorded in the static
        // holder.
        if ((timer > 4) && (Game.tileAt(posX / 24, bounds[1] / 24 - 1) == 0))
        {
            setAnim(0);
            Game.player.velX = 0;
            Game.player.velY = 0;
            Game.player.setAnim(161);
            Game.player.setAttached(null);
            timer = 0;
            Game.player.posX = (Game.player.posX - posX > 0 ? bounds[2] : bounds[0]);
            holder = this;
        }
    }
}
