import javax.microedition.lcdui.Graphics;

public final class Actor {
  // -------------------------------------------------------------------
  // プロパティ
  // -------------------------------------------------------------------
  // 8.8 fixed-point position (x, y); posX and pixelY hold it in pixels
  public int fixedX;
  public int posY;
  /** 向きなど */
  // bit flags (0x10, 0x40, 0x80 are set/cleared by state logic); 0x1 = facing left,
  // 0x40 freezes the frame, 0x100 marks an attached actor
  public int flags;
  // the state before the current one (leaving 43 does not store it), -1 = none
  public int prevState = -1;
  // next combo state queued by matchComboChain, -1 = none
  public int queuedState = -1;
  /** 状態 */
  // current state; -1 = none
  public int state = -1;
  // current animation frame
  public int frameIndex;
  // tick counter within the current frame; negative selects the whole-animation or module paths
  public int health;
  // ticks since the current state began
  public int stateTicks;
  // body box {left, top, right, bottom}
  public int[] bounds;
  // attack box {left, top, right, bottom}
  public int[] hitBox;
  // box tested against the camera view {left, top, right, bottom}
  public int[] viewBox;
  // the boxes need rebuilding (set by setAnim, cleared by computeBounds)
  public boolean dirty;
  public Animation animation;
  // attached effect actor (spawnAt makes it, releaseChild frees it)
  public Actor target;
  /** 連携するアクタ */
  // set by setAttached, which marks it with flag 0x100
  public Actor attachedActor;
  // child actor created from the same spawn data
  public Actor body;
  /** ベロシティ */
  public int velX;
  public int velY;
  // added once to velX and velY by stepPhysics, then cleared
  public int accelX;
  public int accelY;
  /** 基準座標 */
  // Pixel position
  public int posX;
  public int pixelY;
  public int anchorX = 0;
  public int anchorY = 0;
  // kind 11: a hit left it at half energy or less
  public boolean wounded = false;
  // the actor's record in the saved actor data, -98 = none
  public int recordIndex;
  // distance from the screen centre in screen halves (isInView)
  public int screenDistance = 10;
  public int activeRange = 1;
  /** 向いている方向 */
  public boolean facingLeft;
  // the id Game.findActor looks up; -1 for effects
  public int phase;
  // actor kind
  public int kind;
  // group on kind-3 levels, -1 once activated
  public int homeX;
  // draw order, lower first (Game.insertActorByZ)
  public int zOrder;
  // enemies: alert level, 0 = none; the player: bit flags, 0x10 = riding, 0x80 = holding/held
  public int alertLevel;
  public int mode;
  // energy
  public int hitCount;
  private boolean flag = false;
  public int timer;
  private int waitTicks;
  // per-actor settings from the spawn data: limits, durations, speeds or modes, or the id of a
  // related actor (-1 = none)
  public int rangeLeft;
  public int rangeRight;
  public int rangeTop;
  public int rangeBottom;
  // id of the actor to attach to (-1 = none), or for some kinds the starting energy
  public int spawnId;
  public int spawnDelay;
  private int moveTicks;
  private int turnTicks;
  // -------------------------------------------------------------------
  // グローバルプロパティ
  // -------------------------------------------------------------------
  // toggled by the cheat code: every level open, no damage to the hero, free camera (with cameraLocked)
  public static boolean cheatMode;
  // while set, motion and animation run at 1/slowFactor speed (startLock, endLock)
  public static boolean slowMotion;
  public static int slowFactor;
  public static boolean enabled = false;
  /**
     * Temporary buffer used by {@link #inFacingBox} for building the test rectangle.
     */
  private static int[] scratchBox = new int[4];
  // [1] is the hero's health
  public static int[] vitals;
  public static Actor cameraTarget;
  // platform the player currently stands on
  public static Actor holder;
  public static Actor grabTarget;
  public static Actor spawned;
  // health the hero loses per hit, by difficulty
  static final int[] heroHitDamage = { 5, 8, 10 };
  // state, follow-up states, then the key masks that trigger them
  static final int[] comboA = { 77, 78, 79, 65568, 65568 };
  static final int[] comboB = { 77, 163, 164, 16388, 16388 };
  /**
     * 33024 appears twice, and it is also tested in updateMount as a held key.
     */
  static final int[] comboC = { 77, 166, 167, 33024, 33024 };
  // -------------------------------------------------------------------
  // グローバルプライベートプロパティ
  // -------------------------------------------------------------------
  // centre of the bounds after the last resolveTiles
  private static int centerX;
  private static int centerY;
  // tiles sampled by computeGroundOffset, resolveTiles and escapeWall
  private static int topTile;
  private static int belowTopTile;
  private static int aboveFootTile;
  private static int footTile;
  private static int belowFootTile;
  private static int leftTile;
  private static int rightTile;
  private static int footLeftTile;
  private static int footRightTile;
  private static int leftStepRows;
  private static int rightStepRows;
  public static boolean standingOnSolid;
  private static boolean hitCeiling;
  private static boolean hitLeftWall;
  private static boolean hitRightWall;
  private static boolean onEdge;
  private static boolean onSlope;
  public static final int[] animTable = { 0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 10, 16, 17, 21, 22, 23, 10,
      24, 25, 26, 27, 28, 29, 26, 26, 22, 6, 31, 32, 20, -1, -1, -1 };
  public static Graphics canvas;
  private int tickCount = 0;
  public static boolean cameraLocked = false;
  public static int cooldown;
  private static int fallStartY;
  private static int attemptCount;
  private static int overspeedTicks;
  // per-tick flags set by the player's state switch and read after it
  private static boolean pendingAction;
  private static boolean blocking;
  private static boolean dashReady;
  private static boolean stepLock;
  private static boolean turnLock;
  private static boolean jumpLock;
  private static boolean fallLock;
  private static boolean climbLock;
  private static boolean hangLock;
  public static int activeIndex;
  public static boolean airborne = false;
  // aim line in 8.8 fixed point, traced by traceRoute from aimStartX/aimStartY to targetX/targetY
  public static int aimStartX;
  public static int aimStartY;
  public static int targetX;
  public static int targetY;
  public static int targetY2;
  public static int alertLevel2;
  public static int axisSign;
  public static Actor current = null;
  static Actor[] pool = new Actor[32];
  public static int aimAngle = 90;
  public static int difficulty;
  public static int level;
  public static boolean autoPlay;
  private int idleTicks;
  public static int enemyCount;
  private static boolean blockAllowed = true;
  public static boolean pendingRetreat = false;
  public static boolean muted = false;
  // tables indexed by difficulty
  public static final int[] energyHigh = { 300, 400, 500 };
  public static final int[] energyMid = { 150, 200, 250 };
  public static final int[] energyLow = { 100, 140, 200 };
  public static final int[] strikeDamage = { 50, 40, 30 };
  public static final int[] finisherDamage = { 80, 60, 40 };
  public static final int[] dodgeChanceLow = { 20, 30, 30 };
  public static final int[] dodgeChanceHigh = { 10, 20, 30 };
  private boolean dying = false;
  private int blinkTimer = 10;
  // mode of the heroShadow encounter: 0, 1 or 2
  public static int engageMode = 0;
  // health the heal pickups give, by difficulty
  static final int[] healthGains = { 40, 30, 20 };
  public static Actor leader;
  private boolean released = false;
  public static int killCount = 0;
  public static boolean bossActive = false;
  // Actor hanging on this rope, or the rope this actor hangs on
  private Actor linked = null;
  private int ropeLength = 1;
  private int ropeLinks = 10;
  // Swing angular velocity and angle (fixed point, angle >> 8 indexes the sine table); one kind
  // keeps a floor y in angle2 instead
  private int angleVel = 0;
  private int angle2 = 0;
  // ammo of weapons 1 and 4 after a refill, by difficulty
  public static final int[] weapon1FullAmmo = { 15, 10, 5 };
  public static final int[] weapon4FullAmmo = { 15, 10, 5 };
  // 0 = none, else the bit of the weapon in use (1, 2, 4 or 8)
  public static int selectedWeapon;
  public static int weapon1Ammo;
  public static int weapon4Ammo;
  public static int abilityFlags;
  private static int spawnCounter = 0;
  // the player's bounds overlap a kind-1 actor
  public static boolean playerOverlap = false;
  // bits set by addEventFlags
  public static int eventFlags;

  /**
   * Drops this actor's box arrays and target so they can be collected, and releases the attached
   * body first so the chain is freed recursively.
   */
  final void release() {
    this.bounds = null;
    this.hitBox = null;
    this.viewBox = null;
    this.target = null;
    if (this.body != null)
      this.body.release();
    this.body = null;
  }

  // 0x100 in flags marks an actor that is attached to another one
  final void setAttached(Actor attached) {
    // Only one actor can be attached at a time: the previous one loses its 0x100 flag before the
    // new one gets it.
    if (this.attachedActor != null) {
      this.attachedActor.flags &= 0xfffffeff;
      this.attachedActor = null;
    }
    if (attached != null) {
      this.attachedActor = attached;
      attached.flags |= 256;
    }
  }

  /**
   * Switches to a new animation state and resets frame, tick and per-state counters; calling it
   * with the current state does nothing, so the running frame is kept.
   */
  final void setAnim(int anim) {
    if (this.kind == 0) {
      if (this.state == 17 && slowMotion) {
        endLock();
      }
      if (anim == 51)
        fallStartY = this.pixelY;
      if (anim == 51 && this.state == 70)
        this.pixelY += this.bounds[3] - this.bounds[1];
      // While in state 5 the player ignores every request except 6 and 146, so no other state can
      // interrupt it.
      if (this.state == 5 && anim != 6 && anim != 146)
        return;
    }
    if (Game.screenId == 8) {
      if ((this.kind == 11 && (anim == 0 || anim == 43)) || (this.kind == 17 && anim == 61) || (this.kind == 23 && anim == 80) || (this.kind == 32 && anim == 44) || (this.kind == 26 && anim == 2 && this.state != 2)
          || (this.kind == 30 && anim == 7 && this.state != 7) || (this.kind == 31 && anim == 18 && this.state != 18))
        Game.playTrack(0);
    }

    if (anim != this.state) {
      // State 43 is never stored as the previous state, so leaving it keeps the state from before
      // 43 in prevState.
      if (this.state != 43){
        this.prevState = this.state;
      }
      this.state = anim;
      this.frameIndex = 0;
      this.health = 0;
      this.stateTicks = 0;
      // Clears the 0x40 bit, which advanceFrame treats as "frame frozen", so the new state always
      // starts animating.
      this.flags &= 0xffffffbf;
      this.dirty = true;
    }
  }

  /**
   * True only on the last tick of the last frame. A frame with duration 0 counts as done as soon
   * as it is reached.
   */
  final boolean isAnimDone() {
    if (this.frameIndex != this.animation.getFrameCount(this.state) - 1)
      return false;

    int frameLen;
    if ((frameLen = this.animation.frameDuration(this.state, this.frameIndex)) != 0 && this.health != frameLen - 1)
      return false;
    return true;
  }

  final void draw(int camX, int camY) {
    if (this.animation == null)
      return;
    Game.screenOffsetX = Game.cameraX;
    Game.screenOffsetY = Game.cameraY;

    // health works as the tick counter inside the current frame; a negative value selects the
    // whole-animation or single-module draw paths instead.
    if (this.health >= 0) {
      this.animation.drawAnimFrame(canvas, this.state, this.frameIndex, this.posX, this.pixelY, this.flags, camX, camY);
    } else if (this.state >= 0) {
      this.animation.drawAnim(canvas, this.state, this.posX, this.pixelY, this.flags);
    } else if (this.frameIndex >= 0) {
      this.animation.drawModule(canvas, this.frameIndex, this.posX, this.pixelY, this.flags, camX, camY);
    }

    if (this.state == 18 && this.bounds != null) {
      Game.zoneBounds = this.bounds;
    }
    if (this.kind == 14 && this.bounds != null) {
      Game.setHitBounds(this.posX, this.pixelY, this.state);
    }
  }

  /**
   * Adds one tick to the frame tick counter and to the stateTicks counter, and moves to the next frame
   * once the tick counter reaches the frame's duration. Example: duration 3 gives ticks 1, 2, 3,
   * then frame+1 with ticks back at 0. After the last frame it wraps to frame 0.
   */
  final void advanceFrame() {
    if ((this.flags & 0x40) != 0)
      return;
    if (this.animation == null || this.health < 0)
      return;

    int frameLen;
    // A frame with duration 0 holds forever until the state changes.
    if ((frameLen = this.animation.frameDuration(this.state, this.frameIndex)) == 0)
      return;
    this.health++;
    this.stateTicks++;
    if (frameLen > this.health)
      return;
    this.health = 0;
    this.frameIndex++;
    if (this.frameIndex >= this.animation.getFrameCount(this.state)) {
      this.frameIndex = 0;
      clearTimer();
    }
  }

  /**
   * Rebuilds three world-space boxes {left, top, right, bottom}: bounds (layer 0), hitBox (layer
   * 1) and viewBox (layer -1). These kinds return their stored boxes unchanged, which may still be
   * null.
   */
  public final int[] computeBounds() {
    if (this.kind == 37 || (this.kind == 10 && (Game.levelKinds[Game.currentLevel] != 3 || this.state == 21)) || this.kind == 5)
      return this.bounds;
    if (this.kind == 14 && Game.levelKinds[Game.currentLevel] != 3)
      return this.bounds;
    this.dirty = false;
    // All three arrays are allocated together, so after this point the code can assume none of
    // them is null.
    if (this.bounds == null) {
      this.bounds = new int[4];
      this.hitBox = new int[4];
      this.viewBox = new int[4];
    }
    // Without an animation the boxes stay a point at the actor's position.
    for (int i = 0; i < 4; i++)
      this.bounds[i] = this.hitBox[i] = this.viewBox[i] = 0;
    if (this.animation != null) {
      if (this.health >= 0) {
        this.animation.frameBox(this.bounds, this.state, this.frameIndex, 0, this.flags, 0, 0);
      } else if (this.state >= 0) {
        this.animation.animBox(this.bounds, this.state, this.flags);
      } else if (this.frameIndex >= 0) {
        this.animation.moduleBox(this.bounds, this.frameIndex, 0, this.flags, 0, 0);
      }
      if (this.health >= 0) {
        this.animation.frameBox(this.hitBox, this.state, this.frameIndex, 1, this.flags, 0, 0);
      } else
        this.animation.moduleBox(this.hitBox, this.state, 1, this.flags, 0, 0);

      // Kind 13 uses a fixed box whose size grows with ropeLinks. Example: ropeLinks 10 gives x
      // from -120 to 120 and y from 0 to 120 around its position.
      if (this.kind == 13) {
        this.viewBox[0] = -this.ropeLinks * 12;
        this.viewBox[1] = 0;
        this.viewBox[2] = this.ropeLinks * 12;
        this.viewBox[3] = this.ropeLinks * 12;
      } else if (this.health >= 0) {
        this.animation.frameBox(this.viewBox, this.state, this.frameIndex, -1, this.flags, 0, 0);
      } else {
        this.animation.moduleBox(this.viewBox, this.state, -1, this.flags, 0, 0);
      }
    }
    // The animation boxes are relative to the actor's origin; adding the position turns them into
    // world coordinates.
    this.bounds[0] += this.posX;
    this.bounds[1] += this.pixelY;
    this.bounds[2] += this.posX;
    this.bounds[3] += this.pixelY;

    this.hitBox[0] += this.posX;
    this.hitBox[1] += this.pixelY;
    this.hitBox[2] += this.posX;
    this.hitBox[3] += this.pixelY;

    this.viewBox[0] += this.posX;
    this.viewBox[1] += this.pixelY;
    this.viewBox[2] += this.posX;
    this.viewBox[3] += this.pixelY;
    return this.bounds;
  }

  /**
   * Edges count as touching. A box that has collapsed to a single point never overlaps. A null or
   * short array gives false.
   */
  static final boolean boxesOverlap(int[] boxA, int[] boxB) {
    try {
      if (boxA[0] > boxB[2])
        return false;
      if (boxA[2] < boxB[0])
        return false;
      if (boxA[1] > boxB[3])
        return false;
      if (boxA[3] < boxB[1])
        return false;
      if (boxA[0] == boxA[2] && boxA[1] == boxA[3])
        return false;
      if (boxB[0] == boxB[2] && boxB[1] == boxB[3])
        return false;
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  static final boolean pointInBox(int x, int y, int[] box) {
    if (x < box[0])
      return false;
    if (x > box[2])
      return false;
    if (y < box[1])
      return false;
    if (y > box[3])
      return false;
    return true;
  }

  public final boolean isInView() {
    // distance from the screen centre, counted in screen halves
    int dx = this.posX - (Game.cameraX + 120);
    int dy = this.pixelY - (Game.cameraY + 190);
    if (dx < 0)
      dx = -dx;
    if (dy < 0)
      dy = -dy;
    this.screenDistance = dx / 120 + dy / 190;
    if (this.screenDistance <= this.activeRange) {
      computeBounds();
      if (this.kind == 14) {
        if (this.bounds == null)
          return true;
        if (Game.levelKinds[Game.currentLevel] == 3)
          return boxesOverlap(Game.cameraBounds, this.bounds);
        return boxesOverlap(Game.anchorSprite.bounds, this.bounds);
      }
      return boxesOverlap(Game.cameraBounds, this.viewBox);
    }
    return false;
  }

  public Actor() {}

  /**
   * Sets the animation, then snaps the position to the box or to the 24-pixel tile grid. Bit 0x1
   * delays the animation change until after snapping, so the snap uses the old state's box. The X
   * rules and the Y rules each apply only the first matching bit.
   */
  private void applyAlignment(int anim, int align) {
    if ((align & 0x1) == 0) {
      setAnim(anim);
      computeBounds();
    }
    if ((align & 0x800) != 0) {
      this.posX = this.bounds[0];
    } else if ((align & 0x1000) != 0) {
      this.posX = this.bounds[2];
    } else if ((align & 0x4) != 0) {
      int center = this.bounds[0] + this.bounds[2] >> 1;
      this.posX += centerX - center;
    } else if ((align & 0x8) != 0) {
      // Centres X in its 24-pixel tile. Example: posX 50 gives 50 - (2 - 12) = 60.
      this.posX -= this.posX % 24 - 12;
    }
    if ((align & 0x40) != 0) {
      this.pixelY = this.bounds[1];
    } else if ((align & 0x80) != 0) {
      this.pixelY = this.bounds[3];
    } else if ((align & 0x2000) != 0) {
      // Puts the bottom of the box on the last pixel row above its tile boundary. Example: bottom
      // 50 gives 47.
      this.pixelY = this.bounds[3] / 24 * 24 - 1;
    } else if ((align & 0x4000) != 0) {
      this.pixelY = (this.bounds[3] + 12) / 24 * 24 - 1;
    } else if ((align & 0x100) != 0) {
      this.pixelY = this.bounds[1] / 24 * 24 - 1;
    } else if ((align & 0x200) != 0) {
      this.pixelY = (this.bounds[1] / 24 + 1) * 24 - 1;
    } else if ((align & 0x20) != 0) {
      int center = this.bounds[1] + this.bounds[3] >> 1;
      this.pixelY += centerY - center;
    } else if ((align & 0x400) != 0) {
      this.pixelY += this.pixelY - this.bounds[1];
    }
    if ((align & 0x10) != 0) {
      this.pixelY -= this.pixelY % 24 - 12;
    }
    if ((align & 0x1) != 0)
      setAnim(anim);
  }

  private void startFall(int vy) {
    applyAlignment(51, 32);
    this.pixelY += 12;
    this.velY = vy;
    this.accelY = 1536;
  }

  public static final boolean takeHit() {
    // cooldown stops the action from firing again until something outside this method clears it.
    // The vitals[1] cost depends on difficulty.
    if (cooldown == 0 && !cheatMode) {
      cooldown = 3;
      if (vitals[1] > 0) {
        vitals[1] -=
            heroHitDamage[Game.difficultyLevel];
        Game.playTrack(3);
      }
      return true;
    }
    return false;
  }

  private void checkComboChain() {
    if (this.queuedState != -1)
      return;
    if (matchComboChain(comboA))
      return;
    if ((abilityFlags & 0x10) != 0 && matchComboChain(comboB))
      return;
    if ((abilityFlags & 0x20) != 0 && matchComboChain(comboC))
      return;
  }

  /**
   * The array is laid out as: state, then follow-up states, then key masks. An entry triggers when
   * the state matches chain[i] and key chain[i+half] is pressed, and the next state is set to
   * chain[i+1].
   */
  private boolean matchComboChain(int[] chain) {
    int half = (chain.length + 1) / 2;
    for (int i = 0; i < half - 1; i++) {
      if (this.state == chain[i] && Game.isKeyPressed(chain[i + half])) {
        this.queuedState = chain[i + 1];
        return true;
      }
    }
    return false;
  }

  private void pushPlayerAside() {
    int[] box = null;
    if ((this.kind == 12 && this.state == 3) || (this.kind == 22 && this.state == 20)) {
      box = this.hitBox;
    } else {
      box = this.bounds;
    }
    if (boxesOverlap(Game.anchorSprite.bounds, box)) {
      // Only player states up to 51 are pushed. The player is moved flush against this actor's box
      // on the side it came from, and its horizontal speed is cleared.
      if (Game.anchorSprite.state <= 51)
        if ((Game.anchorSprite.posX <= this.posX && (Game.anchorSprite.velX > 0 || (Game.anchorSprite.state == 11 && Game.anchorSprite.velX <= 0)))) {
          Game.anchorSprite.posX = this.posX - (Game.anchorSprite.bounds[2] - Game.anchorSprite.bounds[0]) / 2 - (box[2] - box[0]) / 2;
          (Game.anchorSprite).accelX = 0;
          (Game.anchorSprite).velX = 0;
        } else if ((Game.anchorSprite.posX > this.posX && (Game.anchorSprite.velX < 0 || (Game.anchorSprite.state == 11 && Game.anchorSprite.velX >= 0)))) {
          Game.anchorSprite.posX = this.posX + (Game.anchorSprite.bounds[2] - Game.anchorSprite.bounds[0]) / 2 + (box[2] - box[0]) / 2;
          (Game.anchorSprite).accelX = 0;
          (Game.anchorSprite).velX = 0;
        }
    }
  }

  /**
   * Looks for a wall tile (19 or higher) next to the actor at head height, with empty space above
   * it and an empty column behind it. If found, the actor snaps to that tile edge and starts the
   * climb. Tile 21 chooses state 102 instead of 69.
   */
  private boolean tryWallStep() {
    int row = (this.bounds[1] + 12) / 24;
    int col;
    int nextCol;
    if (this.facingLeft) {
      col = (this.bounds[0] - 6) / 24;
      nextCol = col + 1;
    } else {
      col = (this.bounds[2] + 6) / 24;
      nextCol = col - 1;
    }
    int tile;
    // Coming from state 70 blocks the step, so it cannot repeat right after a gate.
    if ((tile = Game.getTile(col, row)) >= 19 && this.prevState != 70 && Game.getTile(col, row - 1) <= 0 && Game.getTile(nextCol, row) <= 0 && Game.getTile(nextCol, row - 1) <= 0 && Game.getTile(nextCol, row + 1) <= 0 && Game.getTile(nextCol, row + 2) <= 0) {
      this.posX = this.facingLeft ? (col * 24 + 24) : (col * 24);
      this.pixelY = row * 24 - 1;
      setAnim((tile == 21) ? 102 : 69);
      return true;
    }
    return false;
  }

  private boolean trySpawnGate() {
    int row = (this.bounds[1] + 12) / 24;
    int col;
    int nextCol;
    if (this.facingLeft) {
      col = (this.bounds[0] - 30) / 24;
      nextCol = col + 1;
    } else {
      // The extra +1 column when facing right makes the check reach further right than the
      // left-facing check reaches left.
      col = (this.bounds[2] + 30) / 24 + 1;
      nextCol = col - 1;
    }
    int tile;
    if ((tile = Game.getTile(col, row)) >= 19 && Game.getTile(col, row - 1) <= 0 && Game.getTile(nextCol, row) <= 0 && Game.getTile(nextCol, row - 1) <= 0 && Game.getTile(nextCol, row + 1) <= 0 && Game.getTile(nextCol, row + 2) <= 0) {
      this.posX = this.facingLeft ? (col * 24 + 24) : (col * 24);
      this.pixelY = row * 24 - 1;
      if (tile == 21) {
        setAnim(102);
      } else {
        Game.resetInput();
        setAnim(70);
        this.timer = 40;
        // spawnAt is expected to set this.target; the lines below read it without a null check.
        spawnAt(14, 13, 7, 302);
        this.target.pixelY = this.bounds[1] - 40;
        this.target.posX = this.posX;
        this.target.facingLeft = false;
        Game.setHitBounds(this.target.posX, this.target.pixelY, 7);
      }
      return true;
    }
    return false;
  }

  /**
   * Turns the actor into a ledge hang (state 72) when it is moving toward a gap tile (19) while
   * standing on empty tile 0, or when it is standing still on 19 with the down keys held. It snaps
   * to the edge of the tile and stops all motion.
   */
  private boolean handleLedgeTurn() {
    if (this.velX > 0 && footLeftTile == 19 && footTile == 0) {
      this.facingLeft = true;
      this.posX = this.posX / 24 * 24;
    } else if (this.velX < 0 && footRightTile == 19 && footTile == 0) {
      this.facingLeft = false;
      this.posX = this.posX / 24 * 24 + 24;
    } else {
      if (this.velX == 0 && footTile == 19 && Game.isKeyHeld(33024)) {
        if (footLeftTile == 0)
          this.facingLeft = false;
        if (footRightTile == 0)
          this.facingLeft = true;
        this.posX = this.posX / 24 * 24 + (this.facingLeft ? 24 : 0);
      } else {
        return false;
      }
    }
    this.accelY = 0;
    this.velY = 0;
    this.velX = 0;
    applyAlignment(72, 16385);
    return true;
  }

  /**
   * Samples the tiles around the feet into shared static fields. Returns how far the feet are sunk
   * into the ground tile, adjusted for slopes. Codes 14 to 17 and 24 to 27 are half-slopes at
   * different heights; 24 to 27 sit 5 pixels lower. Example: code 14 with posX % 24 = 10 takes 5
   * off the depth.
   */
  private int computeGroundOffset() {
    computeBounds();
    int offset = 0;
    int top = this.bounds[1];
    int bottom = this.bounds[3] + 1;
    standingOnSolid = false;
    onSlope = (this.velY != 0);
    int col;
    topTile = Game.getTile(col = this.posX / 24, top / 24);
    belowTopTile = Game.getTile(col, top / 24 + 1);
    footTile = Game.getTile(col, bottom / 24);
    aboveFootTile = Game.getTile(col, bottom / 24 - 1);
    belowFootTile = Game.getTile(col, bottom / 24 + 1);
    footLeftTile = Game.getTile(col - 1, bottom / 24);
    footRightTile = Game.getTile(col + 1, bottom / 24);
    if (footTile >= 10) {
      offset = bottom % 24;
      if (topTile >= 12 && belowTopTile >= 12) {
        onSlope = false;
      } else if (aboveFootTile >= 10) {
        offset += 24;
        belowFootTile = footTile;
        footTile = aboveFootTile;
        onEdge = false;
      }
      if (footTile != 18)
        standingOnSolid = true;
      if ((footTile >= 14 && footTile <= 17) || (footTile >= 24 && footTile <= 27)) {
        int half = this.posX % 24 >> 1;
        if (footTile == 14 || footTile == 24) {
          offset -= half;
        } else if (footTile == 15 || footTile == 25) {
          offset -= half + 12;
          if (this.kind == 11)
            offset--;
        } else if (footTile == 16 || footTile == 26) {
          offset -= (12 - half) + 12;
        } else if (footTile == 17 || footTile == 27) {
          offset -= 12 - half;
        }
        if ((footTile >= 24 && footTile <= 27) || (footTile >= 14 && footTile <= 17 && (Game.anchorSprite).state == 33))
          offset -= 5;

        onEdge = false;
        onSlope = true;
      } else if (footTile == 12) {
        offset -= this.posX % 24;
        onEdge = false;
      } else if (footTile == 13) {
        offset -= 24 - this.posX % 24;
        onEdge = false;
      }
    }
    return offset;
  }

  /**
   * Sets the wall-contact statics used by isPushingEdge and the other checks. When recheck is true
   * it also snaps onto the ground and pushes out of a wall hit on one side only. Contact on both
   * sides is treated as no contact.
   */
  public final void resolveTiles(boolean recheck) {
    onEdge = true;
    int groundOffset = computeGroundOffset();
    int leftEdge = this.bounds[0] - 1;
    int rightEdge = this.bounds[2] + 1;
    int topY = this.bounds[1];
    int bottomY = this.bounds[3] - 12;
    if (this.state == 14 || this.state == 9 || this.state == 38 || this.state == 40)
      bottomY -= 12;

    hitLeftWall = false;
    hitRightWall = false;
    hitCeiling = false;
    leftTile = 0;
    rightTile = 0;
    if (recheck) {
      if (onSlope) {
        if (footTile >= 10) {
          this.pixelY -= groundOffset;
        } else if (topTile >= 12 && topTile != 23) {
          hitCeiling = true;
          this.pixelY += 24 - topY % 24 + 1;
        }
      }
      computeBounds();
      leftEdge = this.bounds[0] - 1;
      rightEdge = this.bounds[2] + 1;
      topY = this.bounds[1];
      bottomY = this.bounds[3] - 12;
    }

    int upLeft = Game.getTile(leftEdge / 24, topY / 24 - 1);
    int upRight = Game.getTile(rightEdge / 24, topY / 24 - 1);
    // Scans from the top row to the bottom row and stops at the first row that has a wall (18 or
    // higher) on either side.
    for (int row = topY / 24; row <= bottomY / 24; row++) {
      int tileL;
      if ((tileL = Game.getTile(leftEdge / 24, row)) > leftTile) {
        leftTile = tileL;
        if (leftTile >= 18) {
          if (upLeft >= 18) {
            leftStepRows = bottomY / 24 - (topY / 24 - 1) + 1;
          } else {
            leftStepRows = bottomY / 24 - row + 1;
          }
          hitLeftWall = true;
        }
      }
      int tileR;
      if ((tileR = Game.getTile(rightEdge / 24, row)) > rightTile) {
        rightTile = tileR;
        if (rightTile >= 18) {
          if (upRight >= 18) {
            rightStepRows = bottomY / 24 - (topY / 24 - 1) + 1;
          } else {
            rightStepRows = bottomY / 24 - row + 1;
          }
          hitRightWall = true;
        }
      }

      if (hitLeftWall || hitRightWall)
        break;
    }
    if (recheck && onEdge)
      if (hitLeftWall == hitRightWall) {
        hitRightWall = false;
        hitLeftWall = false;
      } else if (this.velX <= 0) {
        if (hitLeftWall) {
          this.posX += 24 - (leftEdge + 24) % 24 - 1;
          computeGroundOffset();
        } else {
          this.posX -= rightEdge % 24;
          computeGroundOffset();
        }
      } else if (hitRightWall) {
        this.posX -= rightEdge % 24;
        computeGroundOffset();
      } else {
        this.posX += 24 - (leftEdge + 24) % 24 - 1;
        computeGroundOffset();
      }
    computeBounds();
    centerX = this.bounds[0] + this.bounds[2] >> 1;
    centerY = this.bounds[1] + this.bounds[3] >> 1;
  }

  private boolean isPushingEdge() {
    if (this.velX < 0)
      return hitLeftWall;
    if (this.velX > 0)
      return hitRightWall;
    if (this.facingLeft)
      return hitLeftWall;
    return hitRightWall;
  }

  private boolean isEdgeClear() {
    int col = (this.velX < 0) ? (this.bounds[0] / 24 - 1) : (this.bounds[2] / 24 + 1);
    int rowStart = this.bounds[1] / 24;
    int rowEnd = this.bounds[3] / 24;
    for (int row = rowStart; row <= rowEnd; row++) {
      if (Game.getTile(col, row) < 19)
        return false;
    }
    return true;
  }

  private boolean isOnSafeGround() {
    if (standingOnSolid)
      return false;
    int colL = this.bounds[0] / 24;
    int colR = this.bounds[2] / 24;
    int rowStart = this.bounds[1] / 24;
    int rowEnd = this.bounds[3] / 24;
    for (int row = rowStart; row <= rowEnd; row++) {
      if (Game.getTile(colL - 1, row) != 20 || Game.getTile(colR + 1, row) != 20)
        return false;
    }
    return true;
  }

  private boolean escapeWall() {
    int left = this.bounds[0];
    int right = this.bounds[2];
    // The rows are wrapped into the range 408 to 815, so tile lookups stay inside a band 17 tiles
    // tall (17 × 24 = 408).
    int top = this.bounds[1] % 408 + 408;
    int bottom = this.bounds[3] % 408 + 408;
    leftTile = Game.getTile(left / 24, top / 24);
    rightTile = Game.getTile(right / 24, top / 24);
    footLeftTile = Game.getTile(left / 24, bottom / 24);
    footRightTile = Game.getTile(right / 24, bottom / 24);
    hitRightWall = false;
    hitLeftWall = false;
    if (leftTile >= 10 || footLeftTile >= 10 || rightTile >= 10 || footRightTile >= 10) {
      if (Game.anchorSprite.posX < this.posX) {
        hitRightWall = true;
        this.posX -= right % 24 + 1;
      } else {
        hitLeftWall = true;
        this.posX += 24 - (left + 24) % 24;
      }
      computeBounds();
      return true;
    }
    computeBounds();
    return false;
  }

  /**
   * Result codes: 6 touching, 7 the player is just above and in front, 5 close at the same height,
   * 4 far at the same height while the alert level is 3, 2 or 1 seen at medium or long range, 0
   * none.
   */
  private int evaluateEnemy() {
    int dx = (Game.anchorSprite).posX - this.posX;
    int dy = (Game.anchorSprite).pixelY - this.pixelY;
    if (boxesOverlap(Game.anchorSprite.bounds, this.bounds)) {
      System.out.println("Player in touch with enemy.........");
      Game.targetShown = true;
      Game.targetBounds = this.bounds;
      return 6;
    }
    Game.targetShown = false;
    if (dy <= -30 && dy >= -60) {
      int xMin = this.facingLeft ? -20 : 0;
      int xMax = this.facingLeft ? 0 : 20;
      if (dx >= xMin && dx <= xMax)
        return 7;
    }
    if ((Game.anchorSprite).state == 4 || (Game.anchorSprite).state == 146 || (Game.anchorSprite).state == 5)
      return 0;
    if (this.mode != 0 && lineBlocked(Game.anchorSprite))
      return 0;
    if (dy >= -50 && dy <= 144 && this.facingLeft == (dx <= 0)) {
      if (dx < 0)
        dx = -dx;
      if (dy < 0)
        dy = -dy;
      if (dy <= 15) {
        if (dx <= 70)
          return 5;
        if (this.alertLevel == 3)
          return 4;
      }
      if (dx <= 120)
        return 2;
      if (dx <= 150)
        return 1;
      Game.playerSpotted = false;
    }
    return 0;
  }

  /**
   * Raises the alert on first sight: the actor turns to face the player, and kind 11 is sent to
   * state 39 or state 5. Returns true only on that first transition from alert level 0.
   */
  private boolean tryEngage(Actor other) {
    if (lineBlocked(other))
      return false;
    if (pendingRetreat && muted)
      return false;
    if ((Game.anchorSprite).state == 4 || (Game.anchorSprite).state == 146 || (Game.anchorSprite).state == 5)
      return false;
    if (!isInView())
      return false;
    int dist = Math.abs(this.posX - other.posX);
    if ((inRange(other) && dist < 150) || boxesOverlap(other.bounds, this.bounds)) {
      if (this.alertLevel == 0) {
        if (!isFacingTarget(Game.anchorSprite))
          this.facingLeft = !this.facingLeft;
        if (muted) {
          pendingRetreat = false;
          Game.setScreen(13);
          Game.menuItem = 0;
        }
        this.alertLevel = 1;
        if (this.kind == 11)
          if (this.state >= 38) {
            setAnim(39);
          } else {
            setAnim(5);
          }
        return true;
      }
      return false;
    }
    return false;
  }


	/** The hero lets go of what he holds (kind-4 state 45 when its countdown runs out): back to standing. */
	final void dropHold() {
		setAnim(0);
	}

	/** Stops all motion: velocities and the one-shot impulses. */
	final void stopMotion() {
		velX = velY = 0;
		accelY = accelX = 0;
	}

	/** An actor is active while its disabled bit 0x80 is clear. */
	final boolean isActive() {
		return (flags & 0x80) == 0;
	}




    /**
     * Fires only while this actor's bounds overlap a player hit box of non-zero width, on an
     * attack frame, and in a state below 38. Always returns false, so a caller never treats a
     * strike as having consumed the update.
     */
    private boolean attemptStrike() {
        if (Game.anchorSprite.hitBox[0] != Game.anchorSprite.hitBox[2]
            && boxesOverlap(bounds, Game.anchorSprite.hitBox)
            && isAttackWeapon()
            && state < 38) {
            Game.anchorSprite.onEvent(17, 0, 0, this);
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
    private boolean resolvePlayerHit() {
        if (!isAttackWeapon()) {
            return false;
        }

        // A hit box whose left and right edges are equal has no width and counts as no attack.
        // This keeps an idle player from damaging anything.
        if (Game.anchorSprite.hitBox[0] != Game.anchorSprite.hitBox[2]
            && boxesOverlap(bounds, Game.anchorSprite.hitBox)) {

            // player states 79, 164 and 167 deal the bigger damage
            if (Game.anchorSprite.state != 79
                && Game.anchorSprite.state != 164
                && Game.anchorSprite.state != 167) {
                if (kind == 11 && state >= 38) {
                    hitCount -= 0;
                } else {
                    hitCount -= strikeDamage[Game.difficultyLevel];
                }
            } else {
                hitCount -= finisherDamage[Game.difficultyLevel];
            }

            // Energy has already been reduced, so this branch is a hit that leaves the actor
            // alive. Each kind below picks its own flinch animation.
            if (hitCount > 0) {    // hit without dying
                if (kind == 11 && state != 48) {
                    target = null;
                }

                if (kind == 11) {
                    if (state >= 38) {
                        if (Game.anchorSprite.state == 120 || Game.anchorSprite.state == 119) {
                            return false;
                        }
                        setAnim(44);
                    } else if (hitCount <= energyHigh[Game.difficultyLevel] >> 1) {
                        wounded = true;
                        if (Game.randomRange(0, 100) < dodgeChanceLow[Game.difficultyLevel]) {
                            // A successful roll refunds the damage just taken, so the hit is
                            // dodged rather than absorbed.
                            hitCount += strikeDamage[Game.difficultyLevel];
                            setAnim(17);
                        } else {
                            setAnim(6);
                            Game.playTrack(14);
                        }
                    } else if (Game.randomRange(0, 100) < dodgeChanceHigh[Game.difficultyLevel]) {
                        hitCount += strikeDamage[Game.difficultyLevel];
                        setAnim(17);
                    } else {
                        setAnim(6);
                        Game.playTrack(14);
                    }
                } else if (kind == 17) {
                    if (state == 59) {
                        return false;
                    }
                    if (Game.anchorSprite.state == 79
                        || Game.anchorSprite.state == 164
                        || Game.anchorSprite.state == 167) {
                        // The heavy player attacks (states 79, 164, 167) push the player 45 pixels
                        // out in front of this actor, on the side it faces, and level with it.
                        Game.anchorSprite.posX = posX + (facingLeft ? -45 : 45);
                        Game.anchorSprite.pixelY = pixelY;
                    }
                    setAnim(59);
                    Game.playTrack(14);
                } else if (kind == 32) {
                    if (state == 42) {
                        return false;
                    }
                    if (Game.anchorSprite.state == 79
                        || Game.anchorSprite.state == 164
                        || Game.anchorSprite.state == 167) {
                        Game.anchorSprite.posX = posX + (facingLeft ? -45 : 45);
                        Game.anchorSprite.pixelY = pixelY;
                    }
                    setAnim(42);
                    Game.playTrack(14);
                    spawnChildAt(14, facingLeft, posX, pixelY);
                } else if (kind == 23) {
                    if (Game.anchorSprite.state == 79
                        || Game.anchorSprite.state == 164
                        || Game.anchorSprite.state == 167) {
                        Game.anchorSprite.posX = posX + (facingLeft ? -45 : 45);
                        Game.anchorSprite.pixelY = pixelY;
                    }
                    Game.playTrack(14);
                    setAnim(74);
                } else if (kind == 21) {
                    if (rangeTop == 0) {
                        // Kind 21 starts with phase equal to its starting energy, so phase minus
                        // energy is the damage taken so far. At difficulty 0 this branch is
                        // entered once more than 50 * 4 = 200 has been lost, or once energy falls
                        // below 45.
                        if (spawnId - hitCount > strikeDamage[Game.difficultyLevel] * 4
                            || hitCount < 45) {
                            if (hitCount < 45) {
                                // Clamped to 44 so that any energy under 45 is held at one fixed
                                // value.
                                hitCount = 44;
                            }
                            Game.anchorSprite.setAnim(10);
                            if (state != 2) {
                                setAnim(2);
                            }
                            // Returns before the player timer below is set. This path hands
                            // control to the player animation 10 instead.
                            return true;
                        }
                        Game.playTrack(14);
                        setAnim(3);
                    } else if (spawnId - hitCount > strikeDamage[Game.difficultyLevel] * 4) {
                        facingLeft = !facingLeft;
                        setAnim(25);
                    } else {
                        Game.playTrack(14);
                        setAnim(26);
                    }
                }
            } else if (kind == 11) {
                target = null;
                setAnim(21);
                Game.playTrack(14);
                // On a kill, the player event is placed 20 pixels on the side the player faces
                // away from.
                Game.anchorSprite.onEvent(6, 77,
                    Game.anchorSprite.facingLeft ? posX + 20 : posX - 20,
                    this);
            } else if (kind == 17) {
                setAnim(60);
                Game.playTrack(14);
                Game.anchorSprite.onEvent(6, 77,
                    Game.anchorSprite.facingLeft ? posX + 20 : posX - 20,
                    this);
            } else if (kind == 23) {
                setAnim(79);
                Game.playTrack(14);
            } else if (kind == 32) {
                setAnim(43);
                Game.playTrack(14);
                Game.anchorSprite.onEvent(6, 77,
                    Game.anchorSprite.facingLeft ? posX + 20 : posX - 20,
                    this);
            } else if (kind == 21) {
                if (rangeTop == 0) {
                    setAnim(16);
                    Game.playTrack(14);
                    Game.anchorSprite.onEvent(6, 77,
                        Game.anchorSprite.facingLeft ? posX + 20 : posX - 20,
                        this);
                    spawnEffect(1);
                } else {
                    Game.playTrack(14);
                    setAnim(27);
                }
            }

            // The reaction timer is cleared first so that setTimer below is not skipped because of
            // an earlier negative value.
            Game.anchorSprite.clearTimer();
            int playerState = Game.anchorSprite.state;
            // The heavy attacks and states 78, 163 and 166 get a reaction time of 3. Every other
            // player state gets 2.
            if (playerState != 79 && playerState != 164 && playerState != 167) {
                if (playerState != 78 && playerState != 163 && playerState != 166) {
                    Game.anchorSprite.setTimer(2);
                } else {
                    Game.anchorSprite.setTimer(3);
                }
            } else {
                Game.anchorSprite.setTimer(3);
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
        int dx = Game.anchorSprite.posX - posX;
        int dy = Game.anchorSprite.pixelY - pixelY;
        int adx = dx < 0 ? -dx : dx;
        int ady = dy < 0 ? -dy : dy;
        int result = -1;

        // Contact is ignored only while a retreat is both pending and locked.
        if (pendingRetreat && muted) {
            return false;
        }

        if (Game.anchorSprite.state != 4
            && Game.anchorSprite.state != 146
            && Game.anchorSprite.state != 5) {

            if (Game.isKeyDown(65568)
                && adx < 50 && ady < 20
                && (Game.anchorSprite.state < 119 || Game.anchorSprite.state > 121)) {
                if (facesEachOther(Game.anchorSprite, this) && state < 38) {
                    target = null;
                    result = 21;
                    Game.anchorSprite.onEvent(6, 57, dx < 0 ? posX - 20 : posX + 20, this);
                } else if (Game.anchorSprite.isFacingTarget(this) && state < 38) {
                    target = null;
                    result = 21;
                    Game.anchorSprite.onEvent(6, 57, dx < 0 ? posX - 20 : posX + 20, this);
                }
            } else if (state == 48
                && Game.anchorSprite.state == 119
                && (Game.isKeyDown(327712) || Game.pointerDragged)) {
                releaseChild();
                // Each release costs a fixed 200 energy. The result depends on whether the actor
                // survives it: 50 if it does, 49 if not.
                hitCount -= 200;
                Game.anchorSprite.clearTimer();
                if (hitCount > 0) {
                    result = 50;
                    Game.anchorSprite.onEvent(6, 120, Game.anchorSprite.posX, this);
                } else {
                    result = 49;
                    Game.anchorSprite.onEvent(6, 120, Game.anchorSprite.posX, this);
                }
            } else if (mode == 6
                && Game.anchorSprite.state == 110
                && (Game.isKeyDown(65568) || Game.pointerDragged)) {
                System.out.println("PLAYER_IN_TOUCH and ASSASSIN_A_TOPKILL_READY + OK");
                alertLevel = 2;
                hitCount = 0;
                Game.anchorSprite.releaseChild();
                result = 20;
                Game.anchorSprite.onEvent(6, 111, posX, this);
            }

            if (result == -1) {
                return false;
            }
            // Reached only when one of the branches above chose a result.
            velX = 0;
            if (kind == 7) {
                if (state >= 25) {
                    setAnim(27);
                    Game.playTrack(14);
                } else {
                    setAnim(22);
                    Game.playTrack(14);
                }
            } else if (kind == 11) {
                // For kind 11 the result code itself is the animation to play.
                setAnim(result);
                Game.playTrack(14);
            } else if (kind == 17) {
                setAnim(59);
                Game.playTrack(14);
            }
            return true;
        }
        return false;
    }

    private boolean canReach() {
        if (inRange(Game.anchorSprite) && !lineBlocked(Game.anchorSprite) && Game.anchorSprite.state != 4) {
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
                if (Math.abs(pixelY - p.pixelY) / 24 > 1) {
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
        return inFacingBox(p, safeZone, offY, reach, height);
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
                int cell = Game.getTile(x0, y0);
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
                int cell = Game.getTile(x0, y0);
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
    private boolean inFacingBox(Actor p, int safeZone, int offY, int reach, int height) {
        // p center
        int px = (p.bounds[0] + p.bounds[2]) >> 1;
        int py = (p.bounds[1] + p.bounds[3]) >> 1;
        // actor's center
        int ax = (bounds[0] + bounds[2]) >> 1;
        int ay = (bounds[1] + bounds[3]) >> 1;

        int boxLeft, boxRight;
        // The rectangle grows forward from safeZone to reach. When facing left it is mirrored to
        // the range -reach to -safeZone.
        if (!facingLeft) {
            boxLeft = safeZone;
            boxRight = reach;
        } else {
            boxLeft = -reach;
            boxRight = -safeZone;
        }

        // The shared buffer is overwritten on every call, so it holds a valid rectangle only until
        // the next inFacingBox call.
        scratchBox[0] = ax + boxLeft;
        scratchBox[1] = ay + offY;
        scratchBox[2] = ax + boxRight;
        scratchBox[3] = ay + height;
        return pointInBox(px, py, scratchBox);
    }

    /**
     * Clears all the global actor state.
     */
    public static final void reset() {
        slowMotion = false;
        // The instance count restarts at 1, not 0.
        slowFactor = 1;
        grabTarget = null;
        holder = null;
        spawned = null;
        vitals = null;
        cameraTarget = null;
        current = null;
        alertLevel2 = 0;
        axisSign = 0;
        targetY2 = 0;

        pendingRetreat = false;
        muted = false;

        Game.anchorSprite = null;
        Game.heroWeapon = null;
        Game.heroShadow = null;
        Game.heroEffect = null;

        enabled = false;

        // All pool entries are cleared and the write index is rewound, so the next spawn starts at
        // slot 0.
        for (int i = 0; i < pool.length; i++)
            pool[i] = null;

        spawnCounter = 0;
        difficulty = 0;
        killCount = 0;
    }

    /**
     * Builds an actor from a spawn record. data[0] is the kind, data[1] the id, data[2] and
     * data[3] the position, data[5] the start animation and data[6] the flags. The meaning of
     * later entries depends on the kind. Kinds that create a body overwrite data[0] with 24, so
     * the caller's array is changed.
     */
    public Actor(short[] data) {
        phase = data[1];
        posX = data[2];
        pixelY = data[3];
        // Stores the position with 8 fractional bits. For example, posX 10 becomes 2560.
        fixedX = posX << 8;
        posY = pixelY << 8;
        kind = data[0];
        facingLeft = (data[6] & 1) != 0;
        flags = data[6];
        // The animation is chosen from the kind in the spawn record, before the remapping below.
        // An entry of -1 means the kind has no animation.
        if (animTable[kind] != -1) {
            animation = Game.getSprites(animTable[kind]);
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
                zOrder = 101;
                // The shared static vitals array is replaced by each kind 0 or 25 actor, so the
                // last one constructed owns it.
                vitals = new int[2];
                vitals[1] = Game.heroHealth;
                alertLevel = 2;
                hitCount = 3;
                break;
            case 1:
                zOrder = 101;
                rangeLeft = posX - data[7];
                rangeRight = posX + data[8];
                rangeBottom = data[9];
                spawnId = data[10];
                rangeTop = data[11];
                // rangeTop is clamped to the range 0 to 2.
                if (rangeTop < 0) {
                    rangeTop = 0;
                }
                if (rangeTop > 2) {
                    rangeTop = 2;
                }
                timer = 0;
                break;
            case 2:
                zOrder = 300;
                flags |= 0x80;
                break;
            case 3:
                if (data[5] == 26) {
                    zOrder = 102;
                } else {
                    zOrder = 1;
                }
                if (data[5] == 17) {
                    rangeLeft = posX - data[7];
                    rangeRight = posX + data[8];
                } else {
                    rangeLeft = data[7];
                    rangeTop = data[8];
                }
                if (data[5] == 0 || data[5] == 15 || data[5] == 33) {
                    zOrder = 2;
                }
                activeRange = 2;
                rangeBottom = data[9];
                moveTicks = data[10];
                break;
            case 4:
                zOrder = 0;
                if (data[5] == 23 || data[5] == 43) {
                    zOrder = 20;
                }
                if (data[5] == 50) {
                    flags |= 0x10;
                }
                rangeLeft = data[4];
                rangeTop = data[5];
                rangeBottom = data[7];
                spawnId = data[8];
                rangeRight = data[9];
                turnTicks = data[10];
                activeRange = 2;
                break;
            case 5:
                zOrder = 300;
                rangeTop = data[4];
                rangeBottom = data[7];
                spawnId = data[8];
                spawnDelay = data[9];
                rangeLeft = data[10];
                rangeRight = data[11];
                flags |= 0x80;
                break;
            case 6:
                zOrder = 100;
                break;
            case 7:
                Game.heroShadow = this;
                rangeLeft = data[7];
                rangeRight = data[8];
                rangeBottom = data[9];
                zOrder = 100;
                break;
            case 9:
                zOrder = 99;
                moveTicks = data[7];
                break;
            case 10:
                zOrder = 0;
                rangeBottom = data[11];
                moveTicks = data[12];
                turnTicks = data[13];
                spawnDelay = data[14];
                homeX = data[15];
                break;
            case 11:
                zOrder = 100;
                rangeBottom = data[2];
                spawnDelay = 1;
                if (data[4] == 1) {
                    spawnDelay = 0;
                }
                hitCount = energyHigh[Game.difficultyLevel];
                rangeLeft = data[7];
                rangeRight = data[8];
                moveTicks = data[9];
                turnTicks = data[10];
                spawnId = data[11];
                if (data[5] == 33) {
                    flags |= 0x10;
                }
                break;
            case 12:
                zOrder = 0;
                if (data[5] == 1) {
                    flags |= 0x10;
                }
                rangeBottom = data[7];
                rangeTop = data[8];
                break;
            case 13:
                zOrder = 99;
                spawnDelay = 0;
                if (data[4] == 1) {
                    spawnDelay = 1;
                } else if (data[4] == 2) {
                    spawnDelay = 2;
                }
                ropeLinks = data[7];
                break;
            case 14:
                zOrder = 302;
                rangeLeft = data[7];
                rangeTop = data[8];
                break;
            case 15:
                zOrder = 301;
                break;
            case 16:
                zOrder = 200;
                if (data[5] == 1) {
                    flags |= 0x90;
                    Game.heroEffect = this;
                }
                break;
            case 17:
                spawnDelay = data[4];
                zOrder = 100;
                hitCount = energyHigh[Game.difficultyLevel];
                break;
            case 18:
                zOrder = -1;
                break;
            case 19:
                if ((data[6] & 0x20) != 0) {
                    flags |= 0xa0;
                }
                if (data[5] == 5) {
                    velX = 2048;
                }
                zOrder = 200;
                break;
            case 20:
                zOrder = 300;
                break;
            case 21:
                zOrder = 102;
                hitCount = 450;
                rangeTop = data[7];
                rangeBottom = data[8];
                spawnId = hitCount;
                break;
            case 22:
                rangeLeft = data[7];
                rangeRight = data[8];
                rangeBottom = data[9];
                zOrder = 1;
                if (data[5] != 28 && data[5] != 4 && data[5] != 18) {
                    break;
                }
                if (data[5] == 28) {
                    zOrder = 2;
                }
                flags |= 0x10;
                break;
            case 23:
                zOrder = 100;
                hitCount = energyLow[Game.difficultyLevel];
                if (data[5] == 81) {
                    zOrder = -1;
                }
                break;
            case 24:
                zOrder = 99;
                break;
            case 25:
                zOrder = 101;
                vitals = new int[2];
                vitals[1] = 100;
                alertLevel = 2;
                hitCount = 3;
                velY = -2560;
                // The body is built from the same record rewritten as kind 24, which only sets
                // animation 0 and takes the same position.
                data[0] = 24;
                body = new Actor(data);
                break;
            case 26:
                zOrder = 100;
                homeX = data[4];
                data[0] = 24;
                body = new Actor(data);
                spawnDelay = data[7];
                rangeTop = data[8];
                rangeBottom = data[9];
                hitCount = 100;
                rangeLeft = data[10];
                rangeRight = data[11];
                turnTicks = data[12];
                spawnId = data[13];
                moveTicks = data[14];
                break;
            case 27:
                timer = 0;
                zOrder = 0;
                // rangeTop is data[4] tiles below the start position. For example, data[4] = 3
                // places it 72 pixels lower.
                rangeTop = pixelY + data[4] * 24;
                rangeLeft = pixelY;
                rangeRight = data[7];
                rangeBottom = data[8];
                if (data[5] != 0 && data[5] != 3) {
                    break;
                }
                flags |= 0x20;
                break;
            case 28:
                zOrder = 100;
                homeX = data[4];
                spawnDelay = data[7];
                rangeTop = data[8];
                rangeBottom = data[9];
                break;
            case 29:
                zOrder = 300;
                homeX = data[4];
                spawnDelay = data[7];
                break;
            case 30:
                zOrder = 100;
                homeX = data[4];
                data[0] = 24;
                body = new Actor(data);
                spawnDelay = data[7];
                rangeTop = data[8];
                rangeBottom = data[9];
                hitCount = 100;
                rangeLeft = data[10];
                rangeRight = data[11];
                break;
            case 31:
                zOrder = 100;
                homeX = data[4];
                data[0] = 24;
                body = new Actor(data);
                spawnDelay = data[7];
                rangeTop = data[8];
                rangeBottom = data[9];
                hitCount = 400;
                rangeLeft = data[10];
                rangeRight = data[11];
                turnTicks = data[12];
                spawnId = data[13];
                moveTicks = data[14];
                break;
            case 32:
                zOrder = 100;
                hitCount = energyMid[Game.difficultyLevel];
                break;
            case 33:
                zOrder = 102;
                hitCount = 450;
                rangeBottom = hitCount;
                spawnId = 0;
                break;
            case 34:
                homeX = data[4];
                zOrder = 100;
                hitCount = 400;
                data[0] = 24;
                body = new Actor(data);
                moveTicks = data[7];
                spawnDelay = data[8];
                // Only the first kind 34 actor becomes the lead, unless a kind 7 actor claims it
                // later.
                if (Game.heroShadow == null) {
                    Game.heroShadow = this;
                }
                break;
            case 36:
                zOrder = 300;
                moveTicks = data[7];
                flags |= 0x80;
                break;
            case 37:
                rangeBottom = data[13];
                spawnId = data[14];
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
                    viewBox = new int[4];
                    bounds[0] = posX;
                    bounds[1] = pixelY;
                    bounds[2] = bounds[0] + data[12];
                    bounds[3] = bounds[1] + data[13];
                    return;
                }
                computeBounds();
            } else {
                bounds = new int[4];
                hitBox = new int[4];
                viewBox = new int[4];
                bounds[0] = data[7] + posX;
                bounds[1] = data[8] + pixelY;
                bounds[2] = bounds[0] + data[9];
                bounds[3] = bounds[1] + data[10];
                if (kind == 37) {
                    hitBox[0] = posX;
                    hitBox[1] = pixelY;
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
            velY = 1;
            resolveTiles(true);
            velY = 0;
            if (standingOnSolid) {
                return;
            }
            pixelY += 24;
        }
    }

    public final void applySpawnData(short[] data) {
        if (kind == 1) {
            // A kind 1 actor respawned higher than its current position is moved into category
            // 200.
            if (pixelY < data[3]) {
                zOrder = 200;
            }
            pixelY = data[3];
            return;
        }
        // The blocking area of kind 27 spans from rangeTop to pixelY while it is at rest. Speed 1792
        // is then signed so that it moves towards rangeTop.
        if (kind == 27 && state != 1 && state != 2 && state != 4 && (flags & 0x40) == 0) {
            if (velY == 0) {
                if (rangeTop < pixelY) {
                    bounds[1] = rangeTop;
                    bounds[3] = pixelY;
                    markTiles(bounds, true);
                } else {
                    markTiles(bounds, false);
                }
            }
            velY = 1792;
            if (rangeTop < pixelY) {
                velY = -velY;
            }
        } else {
            if (kind == 4 && (state == 59 || state == 60 || state == 61)) {
                markTiles(hitBox, false);
                return;
            }
            if (kind == 3 && state == 30) {
                markTiles(bounds, false);
            }
        }
    }

    final void applyCommand(int command, int value) {
        switch (command) {
            case 0:
                // Command 0 adds value to category, and a value of 0 changes nothing.
                if (value != 0) {
                    zOrder += value;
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
        if (this.tickCount >= 0) {
            this.tickCount = reactTimer;
        }
    }

    public final void clearTimer() {
        tickCount = 0;
    }


	public static int actionTimer;

	public static int beamEndX;

	public static int beamEndY;

	public final boolean renderAndUpdate() {

		// actors flagged with 16 are only drawn while in view
		if ((this.flags & 16) == 0 || this.isInView()) {

			if (this.kind == 13) {
				this.paint(Actor.canvas);
			}else {
				if ((Game.levelKinds[Game.currentLevel] == 3) && (this.kind == 25)) {
					if (Actor.airborne) {
						this.animation.palette = 0;
					}else {
						this.animation.palette = 0;
					}
				}
				if ((Game.levelKinds[Game.currentLevel] == 3) && (this.kind == 26)) {
					if (Actor.airborne) {
						this.animation.palette = 0;
					}else {
						this.animation.palette = 0;
					}
				}
				if ((Game.levelKinds[Game.currentLevel] == 3) && (this.kind == 34)) {
					if (Actor.airborne) {
						this.animation.palette = 0;
					}else {
						this.animation.palette = 0;
					}
				}
				if ((Game.levelKinds[Game.currentLevel] == 3) && (this.kind == 24)) {
					if (this == Game.anchorSprite.body) {
						this.animation.palette = 0;
					}else {
						this.animation.palette = 1;
					}
				}
				if (this.kind == 1) {
					this.animation.palette = this.rangeTop;
				}
				if (this.kind == 11) {
					if (Actor.airborne) {
						this.animation.palette = this.moveTicks + 3;
					}else {
						this.animation.palette = this.moveTicks;
					}
				}
				if (this.kind == 23) {
					if (Actor.airborne) {
						this.animation.palette = 5;
					}else {
						this.animation.palette = 2;
					}
				}
				if (this.kind == 8) {
					if ((this == Game.anchorSprite.target) && this.state == 14) {
						if (Actor.airborne) {
							this.animation.palette = 1;
						}else {
							this.animation.palette = 1;
						}
					}else {
						this.animation.palette = 1;
					}
				}
				if (this.kind == 21) {
					if (Actor.airborne) {
						this.animation.palette = 3;
					}else {
						this.animation.palette = 0;
					}
				}
				if (this.kind == 33) {
					if (Actor.airborne) {
						this.animation.palette = 3;
					}else {
						this.animation.palette = 0;
					}
				}
				if (this.kind == 7) {
					if (Actor.airborne) {
						this.animation.palette = 3;
					}else {
						this.animation.palette = 2;
					}
				}
				if (this.kind == 19) {
					if (Actor.airborne) {
						this.animation.palette = 0;
					}else {
						this.animation.palette = 0;
					}
				}
				if (this.kind == 4) {
					if (Actor.airborne) {
						this.animation.palette = 0;
					}else {
						this.animation.palette = 0;
					}
				}


				if (this.kind == 39) {
					if (Actor.airborne) {
						this.animation.palette = 0;
					}else {
						this.animation.palette = 0;
					}
				}
				if ((this.flags & 128) == 0) {
					if (this.kind == 39 && this.state == 0)
						Game.drawPanel(0, 85, Game.SCREEN_WIDTH, 80);
					if (this.kind == 0 && this.state == 118) {
						this.draw(Actor.canvas);
					}else
						this.draw(Game.cameraX, Game.cameraY);
				}
			}

			if (this.kind == 0 && this.state == 108 && Game.screenId != 16) {
				this.drawSegments(Actor.canvas, Game.sprites[15], 2, Actor.aimStartX, Actor.aimStartY, Actor.targetX, Actor.targetY);
				Game.sprites[15].drawAnimFrame(Actor.canvas, 2, Game.screenFrames % 4 >> 1, (Actor.targetX >> 8) - Game.cameraX, (Actor.targetY >> 8) - Game.cameraY, 0, 0, 0);
			} else if (this.kind == 0 && (Actor.beamEndX != 0 || Actor.beamEndY != 0)
					&& (this.state == 114 || this.state == 115 || this.state == 116 || this.state == 117 || this.state == 118))
				{
				this.computeBounds();
				// Beam start is the centre of the hitbox. The sum of the two edges is shifted left
				// by 7, which is the same as halving it and then shifting left by 8 into fixed
				// point, so it matches beamEndX/Y.
				this.drawSegments(Actor.canvas, Game.sprites[15], 15, (this.hitBox[0] + this.hitBox[2]) << 7, (this.hitBox[1] + this.hitBox[3]) << 7, Actor.beamEndX, Actor.beamEndY);
			} else if (this.kind == 21 && (this.state == 19 || this.state == 20 || this.state == 22)) {
				this.computeBounds();
				Game.anchorSprite.computeBounds();
				this.drawSegments(Actor.canvas, Game.sprites[15], 15, (this.hitBox[0] + this.hitBox[2]) << 7, (this.hitBox[1] + this.hitBox[3]) << 7,
						(Game.anchorSprite.hitBox[0] + Game.anchorSprite.hitBox[2]) << 7, (Game.anchorSprite.hitBox[1] + Game.anchorSprite.hitBox[3]) << 7);
			} else if (this.kind == 0 && this.attachedActor != null && (this.state == 122 || this.state == 152)) {
				this.computeBounds();
				this.drawSegments(Actor.canvas, Game.sprites[15], 15, (this.hitBox[0] + this.hitBox[2]) << 7, (this.hitBox[1] + this.hitBox[3]) << 7,
						(this.attachedActor.bounds[0] + this.attachedActor.bounds[2]) << 7, (this.attachedActor.bounds[1] + this.attachedActor.bounds[3]) << 7);
			} else if (this.kind == 16 && this.state == 7) {
				// The aim angle is mirrored around 90 so both halves map to a signed angle, and
				// then flipped for a left-facing player. (angle+90+11)/22+11 rounds it into one of
				// the segment frames. For example, angle 0 gives 101/22+11 = 15.
				int angle = (Actor.aimAngle <= 90) ? (-Actor.aimAngle) : (180 - Actor.aimAngle);
				if (Game.anchorSprite.facingLeft) {
					angle = (-angle);
				}
				this.drawSegments(Actor.canvas, Game.sprites[12], ((angle + 90) + 11) / 22 + 11, Actor.aimStartX, Actor.aimStartY, this.posX << 8, this.pixelY << 8);
			} else if (this.kind == 21 && (this.state == 5 || this.state == 6 || this.state == 7 || this.state == 9)) {
				{
				this.computeBounds();
				this.drawSegments(Actor.canvas, Game.sprites[15], 15, (this.hitBox[0] + this.hitBox[2]) << 7, (this.hitBox[1] + this.hitBox[3]) << 7,
						(this.attachedActor.bounds[0] + this.attachedActor.bounds[2]) << 7, (this.attachedActor.bounds[1] + this.attachedActor.bounds[3]) << 7);
			}
			}
		}

		// In state 108 the player only draws. frameIndex takes the aim angle in 20-degree buckets,
		// with an offset of 30 minus 10: aimAngle 90 gives (90-20)/20 = 3. No frame is advanced in
		// this state.
		if (this.kind == 0 && this.state == 108) {
			this.frameIndex = (Actor.aimAngle - 30 + 10) / 20;
			return true;
		}

		// While slowMotion is set, animation frames advance only on frames that are a multiple of
		// slowFactor. This matches the slowed motion in stepPhysics.
		if (Actor.slowMotion && Game.screenFrames % Actor.slowFactor != 0)
			return true;
		if (Game.overlayScreen && this.animation != Game.sprites[18])
			return true;
		// A positive tickCount holds the current frame. On reaching zero it is decremented once
		// more to -1, so the next call goes back to advancing frames.
		if (this.tickCount > 0) {
			this.tickCount--;

			if (this.tickCount == 0) {
				this.tickCount--;
			}
		} else {
			this.advanceFrame();
		}

		return true;
	}

	public final void onEvent(int eventType, int primary, int secondary, final Actor other) {
		// A hit of type 4 taken while the player is in a jump state is turned into type 18, the
		// airborne knock-down, and horizontal velocity is cleared first.
		if (eventType == 4 && isJumpState(Game.anchorSprite.state)) {
			eventType = 18;
			this.velX = 0;
		}

		switch (eventType) {
		case 6:
			this.setAnim(primary);
			this.posX = secondary;

			if (primary != 111) {
				this.pixelY = other.pixelY;
			}
			this.accelY = 0;
			this.velY = 0;
			this.velX = 0;
			break;
		case 8:
		case 24:
			this.setAnim(primary);
			this.accelY = 0;
			this.velY = 0;
			this.velX = 0;
			this.posX = other.bounds[0];
			this.pixelY = other.bounds[1];
			break;
		case 9:
		case 25:
			if (this.state == primary) {

				// Velocity is set from the jump to the other actor's bounds, scaled to 8.8. accelY
				// 1536 then gives gravity for the fall that follows.
				this.velX = (other.bounds[0] - this.posX) << 8;
				this.velY = (other.bounds[1] - this.pixelY) << 8;
				this.posX = other.bounds[0];
				this.pixelY = other.bounds[1];
				this.accelY = 1536;
				this.applyAlignment(51, 32);
			}
			break;
		case 10:

			if (this.kind == 1) {
				this.spawnAt(primary, secondary);
			}

			break;
		case 41:

			other.spawnEffect(8, this.posX, this.pixelY - 85);
			other.target.velY = Game.cameraSpeed;

			this.pixelY = other.pixelY;
			this.setAnim(11);
			Actor.actionTimer = 20;
			break;
		case 39:

			if (primary == 0) {
				other.spawnEffect(8, this.posX, this.pixelY - 85);
				other.target.velY = Game.cameraSpeed;

				this.setAnim(9);
				Actor.actionTimer = 20;
			} else {

				other.releaseChild();
				this.setAnim(10);
			}
			break;
		case 40:
			// Grab only happens when this actor is not already in state 1 and takeHit
			// succeeds. The short-circuit order means takeHit is not called at all when the
			// state is 1.
			if (this.state != 1 && this.takeHit() && this.state != 14) {

				Actor.grabTarget = other;
				this.hitCount = 3;
				this.setAnim(1);

				this.facingLeft = other.posX < this.posX;
				this.velX = this.facingLeft ? 512 : -512;
			}
			break;
		case 11:
			if (primary == 0) {
				this.setAnim(27);
			}else {
				this.setAnim(25);
			}
			this.pixelY = other.bounds[1];
			this.velY = secondary << 8;
			if (primary != 0) {
				this.facingLeft = (primary < 0);
			}
			this.velX = primary << 8;
			break;
		case 20:
		case 28:
			Actor.grabTarget = null;

			this.setAnim(51);

			if (this.takeHit()) {
				if (other.kind == 33) {
					Actor.vitals[1]++;
				}
			}

			Game.anchorSprite.hitCount = 3;
			break;
		case 21:

			// The counter drops by the height fallen above fallStartY in steps of 24, minus 8, and is
			// clamped at zero. Small falls, under 8*24 units, add to it instead.
			Actor.vitals[1] = (Actor.vitals[1] - ((this.pixelY - Actor.fallStartY) / 24 - 8));
			if (Actor.vitals[1] < 0) {
				Actor.vitals[1] = 0;
			}
			break;
		case 4:
			// These player states ignore type-4 hits completely, and no sound is played for them.
			if (Game.anchorSprite.state == 5 || Game.anchorSprite.state == 6 || Game.anchorSprite.state == 58 || Game.anchorSprite.state == 133)
				return;

			if (Game.anchorSprite.state == 45 || Game.anchorSprite.state == 46 || Game.anchorSprite.state == 47) {
				Actor.vitals[1] = (Actor.vitals[1] - 2);
			}

			if (this.state != 11 && this.takeHit()) {
				Actor.grabTarget = null;
				Game.anchorSprite.hitCount = 3;

				if (Game.anchorSprite.state == 52 || Game.anchorSprite.state == 53 || Game.anchorSprite.state == 54 || Game.anchorSprite.state == 55 || Game.anchorSprite.state == 56 || Game.anchorSprite.state == 80
						|| Game.anchorSprite.state == 81) {
				this.setAnim(82);
				}else if (Game.anchorSprite.state == 45 || Game.anchorSprite.state == 46 || Game.anchorSprite.state == 47) {
					this.setAnim(48);

					this.facingLeft = other.posX < this.posX;
					this.velX = this.facingLeft ? 3072 : -3072;
					// Knock-back velocity is cancelled when the actor is already against an edge,
					// so it is not pushed into it.
					if (this.isPushingEdge()) {
						this.velX = 0;
					}
				}else {
					this.setAnim(11);

					this.spawnChildAt(14, this.facingLeft, this.posX, this.pixelY);
					if (other.kind == 11 || other.kind == 17 || other.kind == 23 || other.kind == 32 || other.kind == 7 || other.kind == 21 || other.kind == 33) {
						this.facingLeft = other.posX < this.posX;
					}

					this.velX = this.facingLeft ? 3072 : -3072;
					if (this.isPushingEdge()) {
						this.velX = 0;
					}
				}
			}
			if (this.takeHit() && other.kind == 33) {
				Actor.vitals[1]++;
			}

			Game.playTrack(12);
			break;
		case 38:
			if (this.state != 1 && this.takeHit() && this.state != 9) {
				Actor.grabTarget = other;
				this.hitCount = 3;
				this.setAnim(1);

				this.facingLeft = other.posX < this.posX;
				this.velX = this.facingLeft ? 512 : -512;
			}
			break;
		case 19:

			this.velY = 0;
			this.accelY = 0;

			if (primary == 5) {
				this.posX = other.posX;
				this.velX = 0;
				this.setAnim(4);
			}
			this.zOrder = 99;
			break;
		case 32:
			// alertLevel values above 1 keep their value and gain bits 4 or 8 as pending signals.
			// Otherwise alertLevel is reset to 0 only when the other actor is within 150 units
			// horizontally.
			if (this.alertLevel > 1) {
				this.alertLevel |= 4;
				break;
			}

			int dx = this.posX - other.posX;
			if (dx > -150 && dx < 150) {
				this.alertLevel = 0;
			}

			break;
		case 31:
			if (this.alertLevel > 1) {
				this.alertLevel |= 8;
			}

			break;
		case 30:
			this.setAnim(primary);

			this.velX = ((this.velX > 0) ? 1792 : (-1792));
			break;
		case 29:

			this.facingLeft = !other.facingLeft;
			this.setAnim(12);

			this.velX = this.facingLeft ? 3072 : (-3072);
			break;
		case 26:

			this.facingLeft = other.facingLeft;

			this.velX = this.facingLeft ? 4096 : (-4096);
			this.velY = -4096;
			this.accelY = 1536;
			this.applyAlignment(51, 32);
			break;
		case 18:
			this.takeHit();

			this.setAnim(51);
			break;
		case 36:
			this.posX = secondary;
			this.setAnim(119);
			break;
		case 37:
			this.posX = primary;
			this.pixelY = secondary;
			this.setAnim(151);
			break;
		case 34:
			if (other.kind == 33) {
				this.posX += this.facingLeft ? 1 : (-1);
				this.spawnChildAt(18, this.facingLeft, this.posX, this.pixelY);
			}
			this.accelY = 0;
			this.velY = 0;
			this.velX = 0;
			this.setAnim(8);
			Game.playTrack(13);
			break;
		default:
			break;
		}

		// Event handlers change position and animation, so bounds are refreshed here when they are
		// marked dirty.
		if (this.dirty) {
			this.computeBounds();
		}
	}

	/**
	 * The previous child reference is dropped without being released. releaseChild is the path
	 * that releases it.
	 */
	public final void spawnAt(final int kind, final int animIndex, final int row, final int delay) {
		if (this.target != null) {
			this.target = null;
		}

		this.initEffect(kind, animIndex, row, delay);
		this.target = Actor.spawned;
		Actor.spawned = null;
	}

	/**
	 * The new actor is handed over through the static spawned field. Callers must take it before
	 * the next initEffect call overwrites it. spawnEffect takes it and clears the field.
	 */
	public final void initEffect(final int kind, final int animIndex, final int row, final int delay) {
		Actor.spawned = new Actor();
		// Effects start with phase -1 and screenDistance 0, which differ from the field defaults
		// of a normal actor.
		Actor.spawned.phase = -1;
		Actor.spawned.screenDistance = 0;

		Actor.spawned.kind = kind;
		Actor.spawned.animation = Game.getSprites(animIndex);

		Actor.spawned.setAnim(row);
		Actor.spawned.zOrder = delay;
		Actor.spawned.posX = this.posX;
		Actor.spawned.pixelY = this.pixelY;
		Actor.spawned.facingLeft = this.facingLeft;

		Actor.spawned.computeBounds();
	}

	public final void releaseChild() {
		if (this.target != null) {
			this.target.release();
			this.target = null;
		}
	}

	public final void stepPhysics() {
		// 8.8 fixed-point motion; while slowMotion is set it is slowed by slowFactor
		if (slowMotion) {
			this.fixedX += (this.posX - (this.fixedX >> 8)) << 8;
			this.posY += (this.pixelY - (this.posY >> 8)) << 8;

			// In slowed mode each of velocity and acceleration is divided by slowFactor, so
			// motion runs at 1/slowFactor speed. With slowFactor 4 and velX 1024, recordIndex
			// gains 256, one whole unit per step. slowFactor must not be zero here.
			this.fixedX += this.velX / slowFactor;
			this.posY += this.velY / slowFactor;

			this.velX += this.accelX / slowFactor;
			this.velY += this.accelY / slowFactor;

			// accelX and accelY are one-shot impulses. They are added once to the velocities and
			// then cleared, so a caller has to set them again on every step it wants them applied.
			this.accelX = 0;
			this.accelY = 0;

			// Whole-unit positions are taken back from the fixed-point values only after velocity
			// is applied. The per-kind update below therefore sees this step's positions.
			this.posX = this.fixedX >> 8;
			this.pixelY = this.posY >> 8;
		} else {

			this.fixedX += (this.posX - (this.fixedX >> 8)) << 8;
			this.posY += (this.pixelY - (this.posY >> 8)) << 8;

			this.fixedX += this.velX;
			this.posY += this.velY;

			this.velX += this.accelX;
			this.velY += this.accelY;

			this.accelX = 0;
			this.accelY = 0;

			this.posX = this.fixedX >> 8;
			this.pixelY = this.posY >> 8;
		}

		switch (this.kind) {
		case 0:
			this.updatePlayer();
			break;
		case 1:
			this.updatePatrolGuard();
			break;
		case 2:
			this.saveProgress();
			break;
		case 3:
			this.updateObject();
			break;
		case 4:
			this.updateState();
			break;
		case 5:
			this.updateInteractionState();
			break;
		case 6:
			this.updateChase();
			break;
		case 7:
			this.updateFall();
			break;
		case 8:
			this.updateTouch();
			break;
		case 9:
			this.updateMount();
			break;
		case 31:
			this.updateGuard();
			break;
		case 30:
			this.updateSoldier();
			break;
		case 11:
		case 17:
		case 23:
		case 32:
			this.updateByType();
			break;
		case 28:
			this.stepAttackState();
			break;
		case 16:
			this.updateWeapon();
			break;
		case 21:
			if (this.rangeTop == 0) {
				this.runAttackStates();
			}else {
				this.runMoveStates();
			}
			break;
		case 26:
			this.updateChaser();
			break;
		case 37:
			this.handleInteraction();
			break;
		case 14:
			this.checkGround();
			break;
		case 12:
			this.updateMechanism();
			break;
		case 13:
			this.updateSwing();
			break;
		case 25:
			this.updateBehavior();
			break;
		case 34:
			this.updateFollower();
			break;
		case 27:
			this.checkCollision();
			break;
		case 29:
			this.checkOffscreen();
			break;
		case 36:
			this.updateHealthDrop();
			break;
		case 33:
			this.updateBoss();
			break;
		case 19:
			this.stepChaseState();
			break;
		case 22:
			this.updateHazard();
			break;
		case 10:
			this.checkInteractions();
			break;
		case 39:
			this.updateRespawn();
			break;
		}
		if (this.dirty) {
			this.computeBounds();
		}
		// Bit 1 of flags mirrors facingLeft after every step. Any write to facingLeft in the
		// updates above is picked up here, and a write made after this point only reaches the
		// flags on the next step.
		if (this.facingLeft)
			this.flags |= 1;
		else
			this.flags &= 0xfffffffe;
	}

	/**
	 * No player state counts as a weapon attack while a weapon is selected (selectedWeapon not 0).
	 */
	private static boolean isAttackWeapon() {
		if (Actor.selectedWeapon != 0) {
			return false;
		}
		switch (Game.anchorSprite.state) {
		case 77:
		case 78:
		case 79:
		case 91:
		case 101:
		case 162:
		case 163:
		case 164:
		case 165:
		case 166:
		case 167:
		case 47:
			return true;
		default:
			return false;
		}
	}

	/**
	 * These are the player states treated as airborne when hits are handled in onEvent.
	 */
	public static final boolean isJumpState(final int state) {
		switch (state) {
		case 17:
		case 18:
		case 20:
		case 21:
		case 23:
		case 25:
		case 26:
		case 27:
		case 30:
		case 43:
		case 44:
		case 124:
		case 123:
		case 51:
			return true;
		default:
			return false;
		}
	}

	private static boolean isGroundState(final int state) {
		switch (state) {
		case 0:
		case 1:
		case 3:
		case 9:
		case 13:
		case 14:
		case 15:
		case 16:
		case 31:
		case 89:
			return true;
		default:
			return false;
		}
	}


	private void updatePlayer() {

		// free camera movement while cheatMode
		if (cheatMode && cameraLocked) {
			velY = 0;
			velX = 0;
			if (Game.isKeyPressed(4112) || Game.isKeyHeld(4112)) posX -= 20;
			else if (Game.isKeyPressed(8256) || Game.isKeyHeld(8256)) posX += 20;
			else if (Game.isKeyPressed(16388) || Game.isKeyHeld(16388)) pixelY -= 20;
			else if (Game.isKeyPressed(33024) || Game.isKeyHeld(33024)) pixelY += 20;
			return;
		}

		if (cooldown > 0) cooldown--;

		if (vitals[1] <= 0) setAnim(58);

		// While alertLevel bit 0x10 is set outside state 58, or bit 0x80 is set, control is frozen. Only
		// the bounds are refreshed, and standingOnSolid is forced false so that no later tick treats
		// the actor as supported.
		if ((alertLevel & 0x10) != 0 && state != 58 || (alertLevel & 0x80) != 0) {
			standingOnSolid = false;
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
				takeHit();
			} else {
				// The timer only counts down when screenFrames is a multiple of 3 - difficultyLevel, for
				// example every 3rd frame at difficultyLevel 0 and every frame at difficultyLevel 2. A
				// difficultyLevel of 3 would make this a modulo by zero.
				if (Game.cameraFocus != null && Game.cameraFocus.state != 19 && Game.screenFrames % (3 - Game.difficultyLevel) == 0) {
					actionTimer--;
				}
				// This clamps the timer at 0 so the takeHit branch fires on a later tick
				// rather than skipping past zero.
				if (actionTimer < 0) actionTimer = 0;
			}
		}

		// While Game.lockTimer runs, or an engaged guard or the boss holds the hero (alertTimer),
		// alertLevel is held at no more than 1. Once both expire, an alertLevel of 0 or 1 is raised to
		// 2 and higher values are left alone.
		if (Game.lockTimer > 0 || Game.alertTimer > 0) {
			if (alertLevel > 1) alertLevel = 1;
		} else if (alertLevel <= 1) {
			alertLevel = 2;
		}

		// Tiles are resolved before the per-tick flags are cleared and before the switch. Every
		// state branch reads footTile, rightTile, leftTile, leftStepRows and the other tile
		// statics as they were set here. The argument is true only for states up to 51.
		resolveTiles(state <= 51);

		// These statics are per-tick outputs of the switch and are read by the tail after it. They
		// must be cleared on every tick that reaches this point, or a flag from the previous tick
		// leaks into this one.
		pendingAction = false;
		stepLock = false;
		turnLock = false;
		jumpLock = false;
		blocking = false;
		fallLock = false;
		climbLock = false;
		hangLock = false;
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
							if (isAnimDone()) {
								initEffect(16, 15, 16, 200);
								spawned.facingLeft = facingLeft;
								spawned.posX = facingLeft ? bounds[0] : bounds[2];
								spawned.pixelY = bounds[1];
								spawned.velX = facingLeft ? -0xF00 : 0xF00;
								spawned.velY = -0x400;
								spawned.accelX = facingLeft ? 85 : -85;
								spawned.accelY = 0x200;
								spawned.computeBounds();
								spawned.flags |= 0x10;
								Game.addActor(spawned);
								setAnim(prevState);
							}
							break done;
						case 4:
							Game.cameraOverrideX = Game.cameraX;
							Game.cameraOverrideY = Game.cameraY;

							if (isAnimDone()) {
								velX = 0;
								flags |= 0x40;
							}

							if (Game.isKeyPressed(45392)) {
								flags &= ~0x40;
								flags &= ~0x80;
								zOrder = 100;
								Game.cameraFocus = this;
								Game.resetInput();
								handleMoveInput();
							}
							break done;
						case 5:
						case 6:
							Game.updateCamera(Game.cameraMoveAlways);

							if (isAnimDone()) {
								flags |= 0x40;

								if (state == 5) {
									if (attachedActor != null) {
										// An attachedActor whose rangeRight is 1 only lets the actor
										// through once keysCollected equals keysNeeded. Passing it
										// then resets keysCollected to 0.
										if (attachedActor.rangeRight != 1 || Game.keysCollected == Game.keysNeeded) {
											facingLeft = (attachedActor.rangeLeft & 1) != 0;
											// This takes the horizontal midpoint of the target's
											// bounds. Because >> binds looser than +, it is
											// (bounds[0] + bounds[2]) >> 1.
											posX = attachedActor.bounds[0] + attachedActor.bounds[2] >> 1;
											pixelY = attachedActor.bounds[3];
											computeBounds();

											if (attachedActor.rangeRight == 1) {
												Game.updateCamera(Game.cameraSnap);
												Game.keysCollected = 0;
											}

											setAnim(6);
											setAttached(null);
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
							accelY = 0;
							if (Game.effectsEnabled()) {
								spawnChildAt(6, facingLeft, posX, pixelY);
							}
							// The up key, or up together with the facing direction, selects state
							// 25. Up with only the opposite direction selects 23. Either choice
							// drops the carried target.
							if (!Game.isKeyPressed(16388) && (!facingLeft || !Game.isKeyPressed(2)) && (facingLeft || !Game.isKeyPressed(8))) {
								if (!facingLeft && Game.isKeyPressed(2) || facingLeft && Game.isKeyPressed(8)) {
									target = null;
									setAnim(23);
								}
							} else {
								setAnim(25);
								target = null;
							}

							if (Game.isKeyHeld(94324)) {
								target = null;
								handleMoveInput();
								break done;
							}

							if (isAnimDone()) {
								target = null;
								setAnim(topTile > 12 ? 89 : 0);
								break done;
							}

							// Leaving state 7 depends on the centre tile code: codes 14 or 15 when
							// facing right, or 16 or 17 when facing left.
							if (!facingLeft && (footTile == 14 || footTile == 15)
									|| facingLeft && (footTile == 17 || footTile == 16)) {
								startSlide();
							}
							break done;
						case 8:
							accelY = 0;
							velY = 0;
							velX = 0;

							if (!Game.isKeyHeld(16388)) {
								handleMoveInput();
								flags &= ~0x40;
							}

							if (isAnimDone()) {
								flags |= 0x40;
								releaseChild();
							}
							break done;
						case 10:
							if (frameIndex == 1 && health == 0) Game.playTrack(13);

							accelY = 0;
							velY = 0;
							velX = 0;
							// The first zeroing of velX is overwritten at once. The actor is
							// pushed back against its facing at 0x300 per tick.
							velX = facingLeft ? 0x300 : -0x300;

							if (isAnimDone()) {
								flags |= 0x40;
								if (!handleMoveInput()) handleGroundInput();
							}
							break done;
						case 11:
						case 12: {
							velX /= 2;
							velY = 0;
							accelY = 0;
							if (target != null) {
								target.facingLeft = facingLeft;
								target.posX = posX;
								target.pixelY = pixelY;
							}
							if (!standingOnSolid && holder == null) {
								startFall(0);
							}
							// These states move the actor against its facing (a knock-back or a
							// back step), so the wall behind it stops horizontal motion. Tile codes
							// of 19 and above are treated as solid here.
							int wallCode = facingLeft ? rightTile : leftTile;
							if (wallCode >= 19) {
								velX = 0;
							}
							if (isAnimDone()) {
								target = null;
								handleMoveInput();
							}
							break done;
						}
						case 14:
							attemptCount++;
							if (velX != 0) {
								// leftStepRows gives the height of the climbable step on the facing
								// side. Heights 1, 2 and 3 map to states 159, 160 and 161, and
								// only when no holder is set.
								int landing = facingLeft ? leftStepRows : rightStepRows;
								int wallCode = facingLeft ? leftTile : rightTile;
								if (wallCode >= 19) {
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
									// attemptCount is cleared in state 16.
									if (attemptCount > 2 && isEdgeClear()) {
										if (tryWallStep()) {
											accelY = 0;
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
							if (!standingOnSolid && holder == null) {
								stepLock = false;
								startFall(0);
								break done;
							}

							attemptCount++;

							if (velX != 0) {
								int landing = facingLeft ? leftStepRows : rightStepRows;
								int wallCode = facingLeft ? leftTile : rightTile;
								if (wallCode >= 19) {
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
									if (attemptCount > 2 && isEdgeClear()) {
										if (tryWallStep()) {
											accelY = 0;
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

							stepLock = true;

							// A selectedIcon of 1 or 7 suppresses running. When iconsLoaded is also
							// set, a jump at -0x1E00 is launched and both are reset.
							if (Game.selectedIcon != 1 && Game.selectedIcon != 7) {
								if (facingLeft ? Game.isKeyHeld(4112) : Game.isKeyHeld(8256)) {
									velX = facingLeft ? -0xD00 : 0xD00;
									break done;
								}

								if (isPushingEdge()) {
									handleMoveInput();
									break done;
								}

								setAnim(16);
								break done;
							}

							if (Game.iconsLoaded) {
								setAnim(17);
								Game.resetInput();
								startLock(4);
								velY = -0x1E00;
								Game.iconsLoaded = false;
								Game.selectedIcon = -1;
							}
							break done;
						case 16: {
							if (!standingOnSolid && holder == null) {
								stepLock = false;
								startFall(0);
								break done;
							}
							attemptCount = 0;
							stepLock = true;

							if (Game.selectedIcon != 1 && Game.selectedIcon != 7) {
								accelX = facingLeft ? 0xD0 : -0xD0;
							} else if (Game.iconsLoaded) {
								setAnim(17);
								Game.resetInput();
								startLock(4);
								velY = -0x1E00;
								Game.iconsLoaded = false;
								Game.selectedIcon = -1;
							}
							// Control is handed back when the animation finishes, when any key in
							// 12368 is pressed, or when the actor is pushing an edge.
							if (!isAnimDone() && !Game.isKeyPressed(12368) && !isPushingEdge()) {
								break done;
							}

							handleMoveInput();
							break done;
						}
						case 17:
						case 20:
						case 21:
						case 25:
						case 26:
						case 44:
							hangLock = true;
							break airborne;
						case 18:
						case 43:
						case 51:
							hangLock = true;
							pendingAction = true;
							fallLock = true;
							dashReady = true;
							if (selectedWeapon == 2) blocking = true;

							// Landing is entered when the centre or previous sector reads solid
							// (12 and above) or reads code 3. Code 3 selects the alternate
							// landing.
							if (prevState != 144 && footTile >= 12 && aboveFootTile >= 12 && aboveFootTile != 23
									|| footTile >= 12 || belowFootTile >= 12 || footTile == 3 || belowFootTile == 3) {
								startLanding(footTile == 3 || belowFootTile == 3);
								break done;
							}
							if (topTile == 7 && footTile == 7) {
								applyAlignment(53, 40);
								velX = 0;
								velY = 0;
								break done;
							}
							accelY = 0x600;
							// velX is set to 1 only for the resolveTiles call, so the tile probe
							// looks ahead in the facing direction. It is zeroed again straight
							// after.
							if (isOnSafeGround()) {
								applyAlignment(37, 32);
								velX = 1;
								resolveTiles(true);
								velX = 0;
								velY = 0x600;
								accelY = 0;
							} else if (isPushingEdge()) {
								// grab the ledge in front and leave a marker effect there
								if (hangLock && prevState != 144 && rangeBottom != 0 && !hitCeiling
										&& (!facingLeft ? rightTile == 20 : leftTile == 20)) {
									rangeBottom = 0;
									accelY = 0;
									accelX = 0;
									velY = 0;
									velX = 0;

									// The actor snaps to the grid column on the side being faced,
									// with tiles 24 units wide. For example, bounds[2] = 100 gives
									// 100 / 24 * 24 + 23 = 119, the last unit of that column.
									if (facingLeft) posX = bounds[0] / 24 * 24 + 1;
									else posX = bounds[2] / 24 * 24 + 24 - 1;

									initEffect(8, 7, 17, 201);
									spawned.facingLeft = facingLeft;
									// fixedX and posY carry the position scaled by 256 (<< 8),
									// alongside the plain posX and pixelY.
									spawned.fixedX = posX << 8;
									spawned.posY = pixelY << 8;
									spawned.posX = posX;
									spawned.pixelY = pixelY;
									spawned.accelY = 0;
									spawned.accelX = 0;
									spawned.velY = 0;
									spawned.velX = 0;
									spawned.computeBounds();
									Game.addActor(spawned);
									setAnim(145);
									break done;
								}
								if (velX != 0) velX = velX > 0 ? 0x200 : -0x200;
							}
							if (state != 43 && isAnimDone()) {
								setAnim(43);
							}
							break done;
						case 19:
							velY = 0;
							velX = 0;
							if (isAnimDone()) {
								setAnim(20);
								velX = facingLeft ? -0xA00 : 0xA00;
								velY = -0x1400;
							}
							break done;
						case 22:
							velY = 0;
							velX = 0;
							if (isAnimDone()) {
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
							if (isAnimDone()) {
								if (Game.effectsEnabled()) releaseChild();
								setAnim(25);
								velX = facingLeft ? -0xA00 : 0xA00;
								velY = -0x1400;
							}
							break done;
						case 33:
							stepLock = true;
							if (Game.effectsEnabled()) {
								if (target == null) spawnAt(8, 7, 5, zOrder - 1);
								target.facingLeft = facingLeft;
								target.posX = posX;
								target.pixelY = pixelY;
							}
							if (footTile != 13 && footTile != 12 && footTile != 24 && footTile != 25
									&& footTile != 26 && footTile != 27 && footTile != 14
									&& footTile != 15 && footTile != 16 && footTile != 17) {
								if (Game.effectsEnabled()) releaseChild();
								setAnim(51);
							}
							break done;
						case 35:
							if (attachedActor == null) startFall(0);
							break done;
						case 36:
							if (Game.isKeyPressed(33024)) startFall(velY);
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
							if (isAnimDone()) flags |= 0x40;
							break done;
						case 38:
						case 40:
							if (!standingOnSolid && holder == null) {
								stepLock = false;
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

							if (isAnimDone()) {
								velX = 0;

								setAnim(prevState == 89 ? 89 : 0);

								if (state == 0) {
									computeGroundOffset();
									if (topTile > 12) setAnim(89);
								}
							}
							break done;
						case 39:
						case 85:
						case 86:
							if (attachedActor == null) handleMoveInput();
							stepLock = true;
							break done;
						case 41:
							pendingAction = true;
							accelY = 0x200;
							if ((facingLeft ? Game.isKeyHeld(4112) : Game.isKeyHeld(8256)) && velY < 0) {
								fallLock = true;
								if (isAnimDone()) {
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
										if (Game.getTile(col, row) >= 19 && Game.getTile(col, row - 1) <= 0
												&& Game.getTile(nextCol, row) <= 0 && Game.getTile(nextCol, row - 1) <= 0) {
											found = 1;
											break;
										}
									}
									if (found != 0 && tryWallStep()) {
										accelY = 0;
										velY = 0;
										velX = 0;
									}
								}
								break done;
							}
							fallLock = false;
							velX = 0;
							velY = 0x600;
							applyAlignment(42, 36);
							break done;
						case 42:
							if (Game.isKeyHeld(16388) || facingLeft && Game.isKeyHeld(8264) || !facingLeft && Game.isKeyHeld(4114)) {
								setAnim(113);
								initEffect(8, 7, 17, 201);
								spawned.facingLeft = facingLeft;
								spawned.fixedX = posX << 8;
								spawned.posY = pixelY << 8;
								spawned.posX = posX;
								spawned.pixelY = pixelY;
								spawned.accelY = 0;
								spawned.accelX = 0;
								spawned.velY = 0;
								spawned.velX = 0;
								spawned.computeBounds();
								Game.addActor(spawned);
							}
							if ((facingLeft ? leftTile : rightTile) != 20) {
								startFall(0);
							}
							if (footTile >= 19) {
								handleMoveInput();
							}
							break done;
						case 45:
							if (topTile != 5) {
								pixelY = bounds[3];
								setAnim(51);
								break done;
							}
							// The actor is snapped to the centre of its current tile row. For
							// example, bounds[1] = 50 gives 50 / 24 * 24 + 12 = 60.
							pixelY = bounds[1] / 24 * 24 + 12;
							velX = 0;

							if (selectedWeapon == 1 && Game.isKeyPressed(65568)) {
								setAnim(49);
								computeBounds();
								handleAiming();
							} else if (Game.isKeyPressed(65568)) {
								setAnim(47);
								break done;
							}

							if (facingLeft ? Game.isKeyHeld(4112) : Game.isKeyHeld(8256)) {
								setAnim(45);
								velX = facingLeft ? -0x600 : 0x600;
								break done;
							}

							if (facingLeft ? Game.isKeyPressed(8256) : Game.isKeyHeld(4112)) {
								facingLeft = !facingLeft;
								break done;
							}

							if (isAnimDone()) {
								setAnim(46);
							}
							break done;
						case 46:
						case 49:
							if (selectedWeapon == 1) {
								setAnim(49);
							} else {
								requestMode(0);
								setAnim(46);
							}

							if (attachedActor != null && attachedActor.kind == 22 && attachedActor.state == 28) {
								if (Game.isKeyPressed(1)) {
									Game.setScreen(16);
									Game.ringActor.setAnim(2);
								}

								if (state == 49) {
									handleAiming();
								}

								if (state != 49 && state != 50 && Game.isKeyPressed(65568)) {
									setAnim(47);
									break done;
								}

								if (Game.isKeyHeld(33024)) {
									setAnim(51);
									break done;
								}

								if (!Game.isKeyHeld(16388) && (facingLeft ? !Game.isKeyHeld(2) : !Game.isKeyHeld(8))) {
									if (facingLeft ? Game.isKeyPressed(8256) : Game.isKeyHeld(4112)) {
										facingLeft = !facingLeft;
									}
									break done;
								}

								setAnim(26);
								break done;
							}

							if (topTile != 5) {
								pixelY = bounds[3];
								setAnim(51);
								break done;
							}
							pixelY = bounds[1] / 24 * 24 + 12;
							velX = 0;

							if (Game.isKeyPressed(1)) {
								Game.setScreen(16);
								Game.ringActor.setAnim(2);
							}

							if (state == 49) {
								handleAiming();
							}

							if (state != 49 && state != 50 && Game.isKeyPressed(65568)) {
								setAnim(47);
								break done;
							}

							if (Game.isKeyHeld(33024)) {
								pixelY = bounds[3];
								setAnim(51);
								break done;
							}

							if (facingLeft ? Game.isKeyHeld(4112) : Game.isKeyHeld(8256)) {
								setAnim(45);
								break done;
							}

							if (facingLeft ? Game.isKeyPressed(8256) : Game.isKeyHeld(4112)) {
								facingLeft = !facingLeft;
							}
							break done;
						case 47:
						case 48:
							velX = 0;
							if (isAnimDone()) {
								setAnim(46);
							}
							break done;
						case 50:
							if (isAnimDone()) {
								setAnim(49);
							}
							break done;
						case 52:
						case 53:
						case 55:
						case 56:
						case 81:
						case 82:
							if (!isAnimDone()) break done;
							if (state == 52) {
								facingLeft = !facingLeft;
								Game.resetInput();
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
								if (!Game.isKeyHeld(10) && !Game.isKeyHeld(10) && !Game.isKeyPressed(10) && !Game.isKeyPressed(10)) {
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
							if (frameIndex == 1 && health == 0) {
								vitals[1] = 0;
								target = null;
								Game.playTrack(12);
							}
							velX >>= 2;
							velY = 0;
							accelY = 0;
							if (isAnimDone()) {
								Game.setScreen(12);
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
							if (isAnimDone()) {
								setAnim(68);
							}
							break done;
						case 144:
							velY = 0;
							velX = 0;
							if (isAnimDone()) {
								pixelY = bounds[3];
								setAnim(51);
							}
						// State 144 has no break, so after its own work it also runs the state 65
						// body in the same tick. The 65 body then picks 74 or 68 over any 51 just
						// set, whenever isAnimDone is still true.
						case 65:
							velY = 0;
							velX = 0;
							if (isAnimDone()) {
								if (Game.isKeyHeld(127999)) {
									setAnim(74);
								} else {
									setAnim(68);
								}
							}
							break done;
						case 66:
							velY = 0;
							velX = 0;
							if (isAnimDone()) {
								if (Game.isKeyHeld(127999)) {
									setAnim(74);
								} else {
									setAnim(68);
								}
							}
							break done;
						case 68:
							if (!Game.isKeyPressed(127999) && !Game.isKeyHeld(127999)) break done;
							setAnim(66);
							break done;
						case 69:
							if (prevState != 72 || Game.isKeyHeld(16388) || facingLeft && Game.isKeyHeld(4114) || !facingLeft && Game.isKeyHeld(8264)) {
								setAnim(71);
							}
							climbLock = true;
							break done;
						case 70:
							// The pre-decrement means timer reaches 0 on the tick it was 1. The
							// hold also ends early when the tile beside the facing side at
							// mid-height is below 12.
							if (--timer == 0 || Game.getTile((posX + (facingLeft ? -12 : 12)) / 24, (pixelY + 12) / 24) < 12) {
								releaseChild();
								pixelY += bounds[3] - bounds[1];
								startFall(0);
							}
							if (!Game.isKeyHeld(16388) && (!facingLeft || !Game.isKeyHeld(4114)) && (facingLeft || !Game.isKeyHeld(8264))) {
								break done;
							}
							releaseChild();
							setAnim(71);
							break done;
						case 71:
							if (isAnimDone()) {
								posX += facingLeft ? -12 : 12;
								applyAlignment(topTile > 12 ? 89 : 0, 9);
							}
							break done;
						case 72:
							if (isAnimDone()) {
								setAnim(69);
							}
							break done;
						case 74:
							if (Game.isKeyDown(127999)) {
								// The jump launch depends on how long the charge lasted: frameIndex up
								// to 3 gives a high short hop, up to 8 gives a medium one, and
								// above 8 gives a long flat leap.
								if (frameIndex <= 3) {
									posX += facingLeft ? -20 : 20;
									pixelY -= 20;
									velX = facingLeft ? -0x900 : 0x900;
									velY = -0xF00;
								} else if (frameIndex <= 8) {
									posX += facingLeft ? -20 : 20;
									pixelY -= 10;
									velX = facingLeft ? -0x700 : 0x700;
									velY = -0xA00;
								} else {
									posX += facingLeft ? -30 : 30;
									pixelY += 0;
									velX = facingLeft ? -0xD00 : 0xD00;
									velY = -0xF00;
								}
								setAnim(21);
								Game.resetInput();
							}
							break done;
						case 76:
							if (isAnimDone()) {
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
							checkComboChain();
							if (isAnimDone()) {
								if (queuedState != -1) {
									setAnim(queuedState);
									queuedState = -1;
								} else {
									handleMoveInput();
								}
							}
							break done;
						case 87:
							stepLock = true;
							break done;
						case 88:
						case 90:
							if (isAnimDone()) {
								if (state == 88) setAnim(89);
								else setAnim(1);
							}
							break done;
						case 92:
						case 94:
						case 95:
							if (attachedActor == null) startFall(0);
							break done;
						case 93:
							accelY = 0;
							accelX = 0;
							velY = 0;
							velX = 0;

							if (attachedActor == null) startFall(0);

							if (isAnimDone()) {
								facingLeft = !facingLeft;
								velX = facingLeft ? -0xD00 : 0xD00;
								velY = topTile == 20 ? 0 : -0x1100;
								applyAlignment(44, 36);
								attachedActor.setAnim(21);
								setAttached(null);
							}
							break done;
						case 101:
							if (isAnimDone()) {
								setAnim(96);
							}
							break done;
						case 102:
							if (isAnimDone()) {
								posX += facingLeft ? -36 : 36;
								setAnim(51);
							}
							break done;
						case 103:
							velY = 0;
							if (Game.isKeyPressed(65568)) {
								setAnim(104);
							}
							break done;
						case 104:
							velY = 0;
							if (isAnimDone()) {
								setAnim(103);
							}
							break done;
						case 105:
							accelY = 0;
							accelX = 0;
							velY = 0;
							velX = 0;
							if (isAnimDone()) {
								setAnim(106);
							}
							break done;
						case 106:
							velX = facingLeft ? -0x500 : 0x500;
							velY = 0;
							accelY = 0;
							accelX = 0;
							if (isAnimDone()) {
								posX += facingLeft ? -45 : 45;
								pixelY += 72;
								setAnim(51);
							}
							break done;
						case 107:
							if ((Game.heroEffect.flags & 0x80) != 0) {
								if (selectedWeapon == 1 && weapon1Ammo <= 0) {
									requestMode(0);
									handleMoveInput();
								} else {
									setAnim(0);
									handleMoveInput();
									Game.resetInput();
								}
							}
							break done;
						case 108:
							if (Game.isKeyHeld(12368)) {
								setAnim(0);
								handleMoveInput();
								break done;
							}
							handleAiming();
							break done;
						case 109:
							if (frameIndex % 2 == 0) setAnim(107);
							break done;
						case 110:
							spawnEffect(8, posX, bounds[1] - 40);
							velY = 0;
							velX = 0;
							if (isAnimDone()) {
								flags |= 0x40;
							}
							break done;
						case 111:
							velY = 0;
							if (isAnimDone()) {
								Game.resetInput();
								startFall(0);
							}
							break done;
						case 113:
						case 145:
							accelY = 0;
							accelX = 0;
							velY = 0;
							velX = 0;

							if (isAnimDone()) {
								facingLeft = !facingLeft;
								velX = facingLeft ? -0xD00 : 0xD00;
								velY = topTile == 20 ? 0 : -0x1100;

								if (velY == 0) {
									startFall(0);
								} else {
									applyAlignment(44, 36);
								}
							}
							break done;
						// State 116 sets accelY and falls through into the shared 114/115/152
						// handling. It takes the updateRopeTip branch without waiting for isAnimDone.
						case 116:
							accelY = 0x600;
						case 114:
						case 115:
						case 152:
							if (state == 152 && attachedActor == null) {
								if (footTile == 20) {
									accelY = 0;
									velY = 0;
								}
								break done;
							}

							if (state == 116) {
								updateRopeTip();
								break done;
							}

							if (isAnimDone()) {
								flags |= 0x40;
								updateRopeTip();
							}
							break done;
						case 117:
						case 118:
							cameraTarget = null;
							updateRopeSwing();
							break done;
						case 119:
							velX = 0;
							velY = 0;
							if (isAnimDone()) {
								setAnim(121);
							}
							break done;
						case 121:
							velX = facingLeft ? 0x900 : -0x900;
							if (isAnimDone()) {
								handleMoveInput();
							}
							break done;
						case 122:
							if (frameIndex == 1 && health == 0) {
								if (attachedActor.target != null) attachedActor.releaseChild();

								// This aims to land ahead of the target: the gap to the target's
								// position 9 ticks from now, divided over 8 ticks.
								velX = (attachedActor.fixedX + attachedActor.velX * 9 - fixedX) / 8;
								velY = (attachedActor.posY + attachedActor.velY * 9 - posY) / 8;
							}
							if (isAnimDone()) {
								cameraTarget = null;
								setAttached(null);
								setAnim(123);

								velX = facingLeft ? -0x1400 : 0x1400;
								velY = -0x1400;
							}
							break done;
						case 131:
						case 132:
							if (target == null && frameIndex >= 6) spawnAtTarget(17, 45);
							velY = 0;
							velX = 0;
							if (isAnimDone()) {
								flags |= 0x40;
							}
							break done;
						case 135:
							accelY = 0;
							accelX = 0;
							velY = 0;
							velX = 0;

							if (isAnimDone()) {
								facingLeft = !facingLeft;
								setAnim(133);
							}
							break done;
						case 136:
							if (isAnimDone()) {
								flags |= 0x40;
							}
							break done;
						case 143:
							velY = 0;
							velX = 0;
							if (isAnimDone()) {
								if (attachedActor != null) attachedActor.zOrder = zOrder - 1;
								setAnim(144);
							}
							break done;
						case 146:
							zOrder = 99;
							if (Game.isKeyHeld(33024)) {
								setAnim(147);
							}
							break done;
						case 147:
							if (isAnimDone()) {
								setAnim(0);
							}
							break done;
						case 148:
							if (standingOnSolid) {
								handleMoveInput();
								break done;
							}
							// The post-decrement means the first tick with timer at 0 already
							// falls. Leaving hold also drops the actor 25 units.
							if (timer-- > 0 && footTile == 3) {
								if (Game.isKeyHeld(4112)) {
									facingLeft = true;
									setAnim(149);
									break done;
								}
								if (Game.isKeyHeld(8256)) {
									facingLeft = false;
									setAnim(149);
									break done;
								}
								if (!Game.isKeyPressed(16388) && (!facingLeft || !Game.isKeyPressed(2)) && (facingLeft || !Game.isKeyPressed(8))) {
									break done;
								}
								setAnim(19);
								break done;
							}
							startFall(0);
							pixelY += 25;
							break done;
						case 149:
							velX = facingLeft ? -0xA00 : 0xA00;
							if (leftTile >= 12 && velX < 0) velX = 0;
							if (rightTile >= 12 && velX > 0) velX = 0;
							if (standingOnSolid) {
								handleMoveInput();
								break done;
							}
							if (footTile != 3) {
								startFall(0);
								break done;
							}
							if (!Game.isKeyPressed(16388) && (!facingLeft || !Game.isKeyPressed(2)) && (facingLeft || !Game.isKeyPressed(8))) {
								if (Game.isKeyHeld(4112)) {
									facingLeft = true;
									setAnim(149);
								} else if (Game.isKeyHeld(8256)) {
									facingLeft = false;
									setAnim(149);
								}
								if (isAnimDone()) {
									accelY = 0;
									accelX = 0;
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
						// which hands control back on isAnimDone.
						case 153:
							accelY = 0;
							accelX = 0;
							velY = 0;
							velX = 0;
						case 154:
						case 155:
							if (isAnimDone()) {
								handleMoveInput();
							}
							break done;
						case 159:
						case 160:
						case 161:
							if (isAnimDone()) {
								if (holder == null) {
									// Without a holder, the actor climbs 24 units per row: 1 row
									// for state 159, up to 3 rows for state 161. It also moves
									// half its width forward.
									pixelY -= (state - 159 + 1) * 24;
								} else {
									pixelY = holder.bounds[1] + 1;
								}
								posX += !facingLeft ? (bounds[2] - bounds[0]) / 2 : -(bounds[2] - bounds[0]) / 2;
								applyAlignment(0, 9);
							}
							break done;
						default:
							if (isAnimDone() && !handleMoveInput()) {
								startFall(0);
							}
							break done;
						}

						// hanging: states 52 and 54/80 arrive here
						if (Game.isKeyHeld(12378)) {
							velY = 0;
							if (!facingLeft && Game.isKeyHeld(4114) || facingLeft && Game.isKeyHeld(8264)) {
								setAnim(56);
								break done;
							}
							setAnim(52);
							break done;
						}
						if (topTile == 7 && Game.isKeyHeld(16388)) {
							setAnim(80);
							velY = -0x600;
							break done;
						}
						if (Game.isKeyHeld(33024)) {
							if (standingOnSolid) {
								applyAlignment(0, 0x2001);
								facingLeft = !facingLeft;
								velY = 0;
								Game.resetInput();
								break done;
							}
							if (footTile != 7 && belowFootTile != 7) {
								startFall(0xA00);
								break done;
							}
							setAnim(55);
							velY = 0x800;
							break done;
						}
						if (Game.isKeyPressed(65568)) {
							setAnim(81);
							velY = 0;
							break done;
						}
						setAnim(54);
						velY = 0;
						break done;
					}

					// airborne states
					pendingAction = true;
					fallLock = true;
					dashReady = true;
					if (selectedWeapon == 2) blocking = true;
					accelY = 0x600;
					// The launch velocity is applied only on the first tick of phase 1, when
					// health is 0, and not in state 21.
					if (frameIndex == 1 && health == 0 && state != 21) {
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
						if (hangLock && prevState != 144 && rangeBottom != 0 && !hitCeiling
								&& (!facingLeft ? rightTile == 20 : leftTile == 20)) {
							rangeBottom = 0;
							accelY = 0;
							accelX = 0;
							velY = 0;
							velX = 0;

							if (facingLeft) posX = bounds[0] / 24 * 24 + 1;
							else posX = bounds[2] / 24 * 24 + 24 - 1;

							initEffect(8, 7, 17, 201);
							spawned.facingLeft = facingLeft;
							spawned.fixedX = posX << 8;
							spawned.posY = pixelY << 8;
							spawned.posX = posX;
							spawned.pixelY = pixelY;
							spawned.accelY = 0;
							spawned.accelX = 0;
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
					// A topTile of 20 or above cancels any upward motion and turns it into a
					// fall.
					if (topTile >= 20 && velY < 0) {
						startFall(0);
					}
					if (state == 123) {
						Game.resetInput();
					}
					if (state == 123) {
						fallLock = false;
					}
					if (velY > 0 && (footTile >= 12 && aboveFootTile >= 12 && aboveFootTile != 23 || footTile >= 12 || belowFootTile >= 12)) {
						startLanding(false);
					}
					if (topTile == 7 && footTile == 7) {
						applyAlignment(53, 40);
						velX = 0;
						velY = 0;
						break done;
					}
					if (isAnimDone()) {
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
					spawnChildAt(7, facingLeft, posX, pixelY);
				}
			}

			if (state == 89) velX = 0;

			if (Game.isKeyHeld(33024) && handleLedgeTurn()) {
				target = null;
			} else if (!handleMoveInput()) {
				target = null;
				stepLock = false;
				startFall(0);
			}
		}

		if (state != 11 && target != null && target.state == 14) {
			target = null;
		}

		// The tail only runs off the special tile code 2, unless the state is 131 or 132.
		// Otherwise the actor is forced into state 58 at the bottom.
		if (footTile != 2 && topTile != 2 && !onSpecialTile() || state == 131 || state == 132) {
			if (topTile == 6 || footTile == 6) {
				onEvent(18, 0, 0, this);
			}

			// alertLevel bits 8 and 4 suppress the block and item handling for one tick each. Each bit
			// is cleared as soon as it is consumed.
			if ((alertLevel & 8) != 0) {
				blocking = false;
				alertLevel &= ~8;
			} else if (alertLevel == 0) {
				alertLevel = 1;
			}

			if ((alertLevel & 4) != 0) {
				alertLevel &= ~4;
			} else if (blocking) {
				if (selectedWeapon == 2) {
					if (current != null) current.releaseChild();

					current = null;

					if (alertLevel < 2) {
						requestMode(0);
					} else {
						// The centre is passed scaled by 128, which is the same as the midpoint
						// scaled by 256. Here + binds tighter than <<.
						selectTarget(bounds[0] + bounds[2] << 7, bounds[1] + bounds[3] << 7);

						if (current != null) {
							if (current.target == null) {
								current.spawnAt(16, 15, 8, current.zOrder + 1);
								current.target.facingLeft = false;
							}

							current.target.posX = (current.bounds[0] + current.bounds[2]) / 2;
							current.target.pixelY = (current.bounds[1] + current.bounds[3]) / 2;
						}
					}
				}
				if (Game.isKeyPressed(65568) && (attachedActor == null || attachedActor.kind != 10 || attachedActor.state != 3)) {
					if (selectedWeapon == 0) {
						velX = 0;
						velY = 0;
						accelY = 0;

						setAnim(state == 89 ? 91 : 77);
					} else if (selectedWeapon != 8 && (selectedWeapon != 1 || weapon1Ammo <= 0) || state == 108) {
						if (selectedWeapon == 2) {
							if (current != null) {
								if (current.isInView()) {
									if (standingOnSolid) {
										velX = 0;
										velY = 0;
										accelY = 0;
										setAnim(114);
									} else {
										setAnim(116);
									}
								} else {
									current.releaseChild();
									current = null;
								}
							} else if (standingOnSolid) {
								velX = 0;
								velY = 0;
								accelY = 0;
								setAnim(115);
							}
							alertLevel2 = 8;
						} else if (selectedWeapon == 4 && weapon4Ammo > 0) {
							setAnim(2);
							weapon4Ammo--;
							if (weapon4Ammo <= 0) {
								requestMode(0);
							}
							Game.resetInput();
						}
					} else {
						velX = 0;
						velY = 0;
						accelY = 0;

						setAnim(108);
						Game.resetInput();

						aimAngle = 90;
						// With a round-to-nearest over 20-degree steps from 30 degrees, aimAngle
						// 90 gives (90 - 30 + 10) / 20 = 3.
						frameIndex = (aimAngle - 30 + 20 / 2) / 20;
						computeBounds();

						handleAiming();
					}
				} else if (Game.isKeyPressed(1)) {
					Game.setScreen(16);
					Game.ringActor.setAnim(2);
				}
			}

			if (topTile == 7 || topTile == 9) {
				stepLock = false;
			}

			if (stepLock) {
				if (Game.isKeyPressed(16398)) {
					if (cameraTarget != null && cameraTarget.kind == 21 && Game.isKeyPressed(16388) && (standingOnSolid || holder != null)) {
						setAnim(27);
						velY = 0;
					} else if (!Game.isKeyPressed(16388) && (!facingLeft || !Game.isKeyPressed(2)) && (facingLeft || !Game.isKeyPressed(8))) {
						if (!facingLeft && Game.isKeyPressed(2) || facingLeft && Game.isKeyPressed(8)) {
							if (!standingOnSolid && holder == null) {
								setAnim(23);
							} else if (state != 89 && state != 40 && state != 38) {
								setAnim(22);
							} else if (Game.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12) {
								setAnim(22);
							}
							velY = 0;
						}
					} else {
						velY = 0;
						if (Game.lockTimer > 0) {
							setAnim(3);
						} else if (state != 15 && state != 16) {
							if (state != 89 && state != 40 && state != 38) {
								if (!standingOnSolid && holder == null) {
									setAnim(25);
								} else {
									setAnim(24);
								}
							} else if (Game.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12) {
								setAnim(24);
							}
						} else {
							setAnim(17);
							Game.resetInput();
						}
					}

					velX = 0;
					Game.resetInput();
				} else if ((facingLeft && Game.isKeyPressed(8256) || !facingLeft && Game.isKeyPressed(4112)) && Game.lockTimer > 0) {
					setAnim(30);
					velX = 0;
					velY = 0;
				}
			}

			if (pendingAction) {
				if (footTile == 10) {
					applyAlignment(61, 137);
					velX = 0;
					velY = 0;
					accelY = 0;
				} else if (topTile != 9 && belowTopTile != 9 || aboveFootTile != 9) {
					if (fallLock && (tryWallStep() || trySpawnGate())) {
						velX = 0;
						velY = 0;
						accelY = 0;
					}
				} else if (Game.isKeyPressed(16388) || state == 51) {
					applyAlignment(61, 40);
					velX = 0;
					velY = 0;
					accelY = 0;
				}
			}

			if (climbLock && Game.isKeyPressed(33024)) {
				startFall(0xA00);
				if (target != null && target.kind == 14) {
					releaseChild();
				}
			}

			if (turnLock && Game.isKeyHeld(4112) || jumpLock && Game.isKeyHeld(8256)) {
				applyAlignment(51, 32);
				posX += facingLeft ? -24 : 24;
				velX = facingLeft ? -0x600 : 0x600;
				velY = -0x200;
			}

			if (hangLock && (Game.isKeyHeld(16388) || Game.isKeyPressed(16388)
					|| facingLeft && (Game.isKeyHeld(8264) || Game.isKeyPressed(8264))
					|| !facingLeft && (Game.isKeyHeld(4114) || Game.isKeyPressed(4114)))) {
				rangeBottom = 1;
				Game.resetInput();
			}

			if (dashReady && topTile == 5) {
				setAnim(46);
				accelY = 0;
				accelX = 0;
				velY = 0;
				velX = 0;
				pixelY = bounds[1] / 24 * 24 + 12;
			}

			if ((footTile == 13
					|| footTile == 12
					|| footTile == 24
					|| footTile == 25
					|| footTile == 26
					|| footTile == 27
					|| footTile >= 14 && footTile <= 17 && Game.isKeyPressed(33024))
					&& state != 33 && state != 24 && state != 25) {
				startSlide();
			}
			return;
		}

		velY = 0;
		accelY = 0;
		setAnim(58);
	}


	private void startSlide() {
		facingLeft = footTile == 26 || footTile == 27 || footTile == 13
				|| footTile == 16 || footTile == 17;
		setAnim(33);
		target = null;
		velX = facingLeft ? -3072 : 3072;
		if (footTile <= 13) {
			velY = 1536;
		} else {
			velY = 768;
		}
		accelY = 0;
	}

	private void updateRopeTip() {
		// Bounds hold pixel coordinates; "(a + b) << 7" is the midpoint shifted into the 8-bit
		// fixed point of fixedX, because + binds tighter than <<. For example, 10 and 30 give 20 <<
		// 8 = 5120.
		int centerX = hitBox[0] + hitBox[2] << 7;
		int centerY = hitBox[1] + hitBox[3] << 7;
		// A rope tip at exactly (0, 0) means no rope is out. The tip starts at the hand and
		// switches to the outward phase.
		if (beamEndX == 0 && beamEndY == 0) {
			activeIndex = 0;
			beamEndX = centerX;
			beamEndY = centerY;
		}
		int goalX = 0, goalY = 0;
		if (current == null) {
			// With nothing selected, the rope flies 140 px (35840 >> 8) ahead in the facing
			// direction.
			goalX = facingLeft ? centerX - 35840 : centerX + 35840;
			goalY = centerY;
		} else {
			goalX = current.bounds[0] + current.bounds[2] << 7;
			goalY = current.bounds[1] + current.bounds[3] << 7;
		}
		if (activeIndex == 0) {
			// rope tip travels towards the goal
			int dist;
			// The tip moves a fixed 70 px per tick (17920 >> 8) along the unit direction. The
			// zero-distance branch keeps the division from running with a zero divisor.
			if ((dist = Game.approxDistance(goalX - beamEndX, goalY - beamEndY)) == 0) {
				beamEndX = goalX;
				beamEndY = goalY;
			} else {
				beamEndX += 17920 * (goalX - beamEndX) / dist;
				beamEndY += 17920 * (goalY - beamEndY) / dist;
			}
			// Once the tip is within one step of the goal, it counts as arrived. An empty shot
			// turns round (activeIndex 1); a hit resolves by target kind.
			if (dist < 17920) {
				if (current == null) {
					activeIndex = 1;
				} else if (current.kind == 3 && current.state == 8) {
					setAnim(118);
					beamEndX = goalX;
					beamEndY = goalY;
					if (current.target != null) {
						current.releaseChild();
					}
					current = null;
					// This starts a swing from the side the player faces. ropeLength is in 10 px
					// units (2560 >> 8), plus 4.
					angle2 = facingLeft ? 3840 : -3840;
					angleVel = -angle2 / 5;
					ropeLength = Game.approxDistance(goalX - centerX, goalY - centerY) / 2560 + 4;
				} else if (current.kind == 22
						&& (attachedActor == null || attachedActor.state != 7)) {
					// A held or accumulated fire input, or state 116, attaches the player
					// directly. Otherwise a rope charge pulls the target in, and with no charge
					// left the grab fails and the rope is dropped.
					if (accumulateSightAlert(0x00010020) || state == 116) {
						setAnim(155);
						current.setAnim(7);
						setAttached(current);
						current.target = null;
						current = null;
						target = null;
						beamEndY = beamEndX = 0;
					} else if (difficulty > 0) {
						setAnim(152);
						current.setAnim(6);
						setAttached(current);
						spawnEffect(8, posX + 0x0028, bounds[1]);
					} else {
						setAnim(153);
						current.setAnim(5);
						target = null;
						current = null;
						beamEndY = beamEndX = 0;
					}
				} else if (current.kind == 11) {
					if (accumulateSightAlert(0x00010020) || state == 116) {
						if (Game.isFlagClear(16)) {
							startLock(4);
							Game.setFlag(16);
						}
						setAnim(122);
						current.setAnim(26);
						setAttached(current);
						current = null;
						beamEndY = beamEndX = 0;
					} else if (difficulty > 0) {
						setAnim(152);
						current.setAnim(29);
						setAttached(current);
						spawnEffect(8, posX, bounds[1] - 0x0028);
					} else {
						setAnim(153);
						current.setAnim(2);
						target = null;
						current = null;
						beamEndY = beamEndX = 0;
					}
				}
			}
		} else {
			// rope tip is pulled back
			int dist;
			// While retracting, the tip moves back 70 px per tick. Within one step it is cleared
			// to (0, 0) and normal ground input resumes.
			if ((dist = Game.approxDistance(beamEndX - centerX, beamEndY - centerY)) == 0) {
				beamEndX = centerX;
				beamEndY = centerY;
			} else {
				beamEndX -= 17920 * (beamEndX - centerX) / dist;
				beamEndY -= 17920 * (beamEndY - centerY) / dist;
			}
			if (dist < 17920) {
				beamEndX = 0;
				beamEndY = 0;
				current = null;
				handleMoveInput();
			}
		}
	}

	private void updateRopeSwing() {
		if (angleVel != 0 || angle2 != 0) {
			// This is a simple pendulum: speed is reduced by the sine of the angle, and the angle
			// is advanced by speed. activeIndex is reused here as the side of the swing (+1 or -1),
			// so a sign change marks a pass through the bottom.
			angle2 += angleVel << 1;
			angleVel -= Game.sin(angle2 >> 8) << 1;
			int prevSide = activeIndex;
			activeIndex = angle2 > 0 ? 1 : -1;

			// damp the swing each time it passes the lowest point
			if (prevSide != activeIndex)
				angleVel -= angleVel >> 3;
			(Game.anchorSprite).facingLeft = angleVel < 0;
		}

		if (Game.isKeyPressed(4112)) {
			facingLeft = true;
		} else if (Game.isKeyPressed(8256)) {
			facingLeft = false;
		} else {
			if (Game.isKeyHeld(2)) {
				facingLeft = true;
				setAnim(51);
				velX = facingLeft ? -2560 : 0x0A00;
				velY = -2560;
				beamEndX = 0;
				beamEndY = 0;
				current = null;
				return;
			} else if (Game.isKeyHeld(8)) {
				facingLeft = false;
				setAnim(51);
				velX = facingLeft ? -2560 : 0x0A00;
				velY = -2560;
				beamEndX = 0;
				beamEndY = 0;
				current = null;
				return;
			}
			if (Game.isKeyHeld(8256)) {
				// A push is only added while the swing is on the matching side and already moving
				// that way. A push from rest jumps to the minimum angle of 1280.
				if (angle2 <= 0 && angleVel >= 0) {
					if (angle2 > 0 || angle2 <= -1280)
						angle2 += 512;
					else
						angle2 = -1280;
					angleVel += (20480 + angle2) / 80;
				}
				setAnim(118);
			} else if (Game.isKeyHeld(4112)) {
				if (angle2 >= 0 && angleVel <= 0) {
					if (angle2 < 0 || angle2 >= 1280)
						angle2 -= 512;
					else
						angle2 = 1280;
					angleVel -= (20480 - angle2) / 80;
				}
				setAnim(118);
			} else if (Game.isKeyHeld(16388)) {
				if (ropeLength > 8)
					ropeLength--;
			} else if (Game.isKeyHeld(33024)) {
				if (ropeLength < 12)
					ropeLength++;
			} else if (state != 117 && (isAnimDone() || frameIndex == 0)) {
				setAnim(117);
			}
		}
		// Input may set the length anywhere from 4 to 16. Outside 8..12 the length then eases back
		// by one unit per tick.
		if (ropeLength > 16)
			ropeLength = 16;
		if (ropeLength < 4)
			ropeLength = 4;

		if (ropeLength > 12)
			ropeLength--;
		if (ropeLength < 8)
			ropeLength++;

		Actor player = Game.anchorSprite;

		// For example, ropeLength 10 gives a radius of 25600 (100 px). The player always hangs
		// below the tip because of the abs on the cosine term.
		int radius = ropeLength * 2560;
		int angle = angle2 >> 8;
		int offsetX = (radius * Game.sin(angle)) >> 8;
		int offsetY = (radius * Game.cos(angle)) >> 8;

		player.fixedX = beamEndX + offsetX;
		player.posY = beamEndY + Math.abs(offsetY);
		player.posX = player.fixedX >> 8;
		player.pixelY = player.posY >> 8;
		player.accelY = 0;
		player.accelX = 0;
		player.velY = 0;
		player.velX = 0;

		// The angle is capped at ±15360 (60 in the units Game.sin takes after >> 8), and reaching
		// the cap stops the swing.
		if (angle2 < -15360) {
			angle2 = -15360;
			angleVel = 0;
		}
		if (angle2 > 15360) {
			angle2 = 15360;
			angleVel = 0;
		}
		// The "& ~0x7f" test is zero only for values 0..127. Small negative values therefore do
		// not snap to rest here.
		if ((angle2 & ~0x7f) == 0
				&& (angleVel & ~0x7f) == 0) {
			angleVel = 0;
			angle2 = 0;
		}
	}

	private void draw(Graphics g) {
		int screenX = (fixedX >> 8) - Game.cameraX;
		int screenY = (posY >> 8) - Game.cameraY;

		// The angle maps to a frame offset of (angle + 25600) / 5120. The range -15360..15360
		// gives 2..8, and hanging straight down gives 5.
		int angle, frame = (((angle = angle2 * (facingLeft ? -1 : 1))
				+ 23040 + 0x0A00) / 0x1400);

		animation.drawFrame(g, frame + 412, screenX, screenY, flags, 0, 0);
	}

    private void selectTarget(int x, int y) {
		// The pool is filled with candidates and read up to its first null. It is reset here
		// because traceRoute shares it.
		for (int i = 0; i < 32; i++)
			pool[i] = null;

		int numCandidates = 0;
        for (int i = 0; i < Game.numActors; i++) {
            Actor actor;
            if ((actor = Game.actors[i]) != null
					&& ((actor.kind == 3
							&& actor.state == 8 && Game.approxDistance(actor.posX
							- (Game.anchorSprite).posX, actor.pixelY
							- (Game.anchorSprite).pixelY) < 280
							|| actor.kind == 22 && (actor.state == 5 || actor.state == 6)) && ((Game.anchorSprite).alertLevel <= 2)
							&& ((Game.anchorSprite).isFacingTarget(actor)) && pixelY > actor.pixelY
							|| actor.kind == 11 && (actor.state == 3 || actor.state == 2) 
							&& Math.abs(actor.pixelY - (Game.anchorSprite).pixelY) / 24 < 2
							&& Game.approxDistance(actor.posX - (Game.anchorSprite).posX,
									actor.pixelY - (Game.anchorSprite).pixelY) < 280
									&& actor.spawnId == 2) && ((Game.anchorSprite).isFacingTarget(actor))
									&& ((Game.anchorSprite).alertLevel <= 2))
				pool[numCandidates++] = actor;

        }

        // The starting best distance is the length of a 240 × 380 px span, so anything on screen
        // can win.
        int best = Game.approxDistance(61440, 97280);

		for (int i = 0; i < 32 && pool[i] != null; i++) {
			pool[i].computeBounds();
			int dist;
			// A non-kind-3 candidate replaces a kind-3 selection regardless of distance. A kind-3
			// candidate never replaces a non-kind-3 selection.
			if (((dist = Game.approxDistance(
					(pool[i].bounds[0] + pool[i].bounds[2] << 7) - x,
					(pool[i].bounds[1] + pool[i].bounds[3] << 7) - y)) < best
					|| pool[i].kind != 3 && current != null && current.kind == 3)
					&& (pool[i].kind != 3 || current == null || current.kind == 3)) {
				best = dist;
				current = pool[i];
				cameraTarget = current;
			}
		}

		// A kind-22 target stays selected only while the player is in a ground state.
		if (current != null && current.kind == 22
				&& !isGroundState((Game.anchorSprite).state)) {
			current = null;
			cameraTarget = null;
		}
	}

    private void traceRoute(int x, int y) {
	int tx, ty, numCandidates = 0;

        for (int j = 0; j < 32; j++) {
            pool[j] = null;
        }

        for (int j = 0; j < Game.numActors; j++) {
            Actor actor;
            if ((actor = Game.actors[j]) != null
                    && (Game.anchorSprite).alertLevel <= 2
                    && ((selectedWeapon == 1 && (actor.kind == 11
                    || actor.kind == 7 || actor.kind == 33
                    || actor.kind == 32 || actor.kind == 17
                    || (actor.kind == 4 && actor.state == 23) || (actor.kind == 4 && actor.state == 72)
                    || (actor.kind == 4 && actor.state == 73) || (actor.kind == 4 && actor.state == 87)
                    || (actor.kind == 12 && actor.state == 4) || (actor.kind == 19 && actor.state == 2) || (actor.kind == 3 && actor.state == 18)
                    || (actor.kind == 3 && actor.state == 33) || (actor.kind == 3 && actor.state == 30))) || (selectedWeapon == 8 && actor.kind == 3 && actor.state == 8))
                    && actor.isInView()) {
                pool[numCandidates++] = actor;
            }

        }

        aimStartX = x;
        aimStartY = y;
        targetX = aimStartX;
        targetY = aimStartY;

        // The aim line advances two units of cos/sin of the angle per step. 90 points straight
        // ahead, and the horizontal part is mirrored when the player faces left.
        int stepX = 2 * Game.cos(90 - aimAngle)
                * (facingLeft ? -1 : 1);
        int stepY = -2 * Game.sin(90 - aimAngle);

	int lastTileX = (aimStartX >> 8) / 24;
	int lastTileY = (aimStartY >> 8) / 24;
        // walk along the aiming line until it leaves the screen, hits a wall or hits a target
        for (; ; targetX += stepX, targetY += stepY) {
            tx = (targetX >> 8) / 24;
            ty = (targetY >> 8) / 24;

            // Leaving the view sideways or vertically ends the trace with no target. The view is
            // 240 × 380 px from the camera.
            if (targetX < Game.cameraX << 8
                    || targetX > Game.cameraX + Game.SCREEN_WIDTH << 8) {
                return;
            }
            if (targetY < Game.cameraY << 8
                    || targetY > Game.cameraY + Game.SCREEN_HEIGHT << 8) {
                break;
            }

            // A tile id of 12 or more stops the line. Each tile is tested only once: at the start
            // point and then on entering a new tile.
            if (aimStartX == targetX && aimStartY == targetY) {
                if (Game.getTile(tx, ty) >= 12) {
                    return;
                }
            } else if (lastTileX != tx || lastTileY != ty) {
                if (Game.getTile(tx, ty) >= 12) {
                    return;
                }
                lastTileX = tx;
                lastTileY = ty;
            }
            for (int i = 0; i < 32 && pool[i] != null; i++) {
                Actor candidate;
                (candidate = pool[i]).computeBounds();
				// The first candidate whose bounds contain the current point is selected and ends
				// the trace.
				if (pointInBox(targetX >> 8, targetY >> 8, candidate.bounds)) {
					cameraTarget = candidate;
					current = candidate;
					return;
				}
			}
		}
	}

    private void handleAiming() {
        // This maps aimAngle 30..150 to frames 0..6. For example, 90 gives (90 - 20) / 20 = 3.
        frameIndex = (aimAngle - 30 + 10) / 20;

        // Aiming runs only while the projectile is idle (bit 0x80 set), and for weapon 1 only
        // while ammo remains.
        if ((Game.heroEffect.flags & 0x80) != 0 && (selectedWeapon != 1 || weapon1Ammo > 0)) {
            if (state == 49 || state == 46 || state == 45) {
                aimAngle = 90;
            } else {
                if (Game.isKeyHeld(16388)) {
                    aimAngle -= 5;
                } else if (Game.isKeyHeld(33024)) {
                    aimAngle += 5;
                }

				if (facingLeft) {
					if (Game.isKeyHeld(128)) {
						aimAngle = 130;
					} else if (Game.isKeyHeld(2)) {
						aimAngle = 50;
					}

				} else {

					if (Game.isKeyHeld(512)) {
						aimAngle = 130;
					} else if (Game.isKeyHeld(8)) {
						aimAngle = 50;
					}

				}

                if (aimAngle > 150) aimAngle = 150;
                if (aimAngle < 30) aimAngle = 30;
            }

            if (current != null && current.target != null
					&& current.target.kind == 16) {
				current.releaseChild();
			}

			current = null;

			traceRoute(hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7);

			// Releasing fire launches the projectile from the aim start point and clears its idle
			// bit. If weapon 1 has just run out of ammo, the weapon is reset to 0.
			if (Game.isKeyDown(0x00010020)) {
				accelY = accelX = velY = velX = 0;

				setAnim(state != 49 && state != 46 && state != 45 ? 109 : 50);

				Game.heroEffect.facingLeft = facingLeft;
				Game.heroEffect.fixedX = aimStartX;
				Game.heroEffect.posY = aimStartY;
				Game.heroEffect.posX = aimStartX >> 8;
				Game.heroEffect.pixelY = aimStartY >> 8;
				Game.heroEffect.flags &= ~0x80;
				Game.heroEffect.frameIndex = (aimAngle - 30 + 10) / 20;
				cameraTarget = null;

				if (selectedWeapon == 1) {
					Game.heroEffect.setAnim(1);
					weapon1Ammo--;
				} else if (selectedWeapon == 8) {
					Game.heroEffect.setAnim(7);
				}

				if (selectedWeapon != 1 || weapon1Ammo > 0) {
					if (state == 108)
						frameIndex = (aimAngle - 30 + 10) / 20 * 2;
					return;
				}

                requestMode(0);

				if (state != 49 && state != 50) {
					handleMoveInput();
				} else
					setAnim(46);
			}
		}
	}

	private void startLanding(boolean alternateLanding) {
		// The feet snap to the last pixel row above the tile boundary. For example, bounds[3] 50
		// gives 51 / 24 × 24 − 1 = 47. A landing that crosses a tile edge moves down one row.
		this.pixelY = (bounds[3] + 1) / 24 * 24;
		this.pixelY--;
		if (alternateLanding) {
			if (footTile != 3 && belowFootTile == 3) {
				this.pixelY += 24;
			}
		} else if (footTile < 12 && belowFootTile >= 12) {
			this.pixelY += 24;
		}

        velY = 1;
        boolean regularLanding = false;
        if (alternateLanding) {
            accelY = accelX = velY = velX = 0;
            timer = 18;
            setAnim(148);
        } else if (state == 18 || prevState == 18) {
            setAnim(38);
            velX = 0;
        } else {
            // A fall of 6 rows (144 px) or more uses the heavy landing. A fall of 8 rows (192 px)
            // or more also raises event 21 unless cheatMode.
            if ((this.pixelY - fallStartY) / 24 >= 6) {
                setAnim(38);
                velX = 0;
            } else {
                setAnim(7);
                velX = 0;
            }
            regularLanding = true;
        }
		if (state != 18 && prevState != 18) {
			if (!alternateLanding && regularLanding) {
				if ((this.pixelY - fallStartY) / 24 >= 8) {
					if (!cheatMode)
						onEvent(21, 0, 0, this);
				}
			}
		}
	}

	private void updateRiding() {
        if (attachedActor.state == 2) {
            if (facingLeft && Game.isKeyHeld(8)) {
                setAttached(null);
                facingLeft = false;
                setAnim(25);
            } else if (!facingLeft && Game.isKeyHeld(2)) {
                setAttached(null);
                facingLeft = true;
                setAnim(25);
            }
        }

		if (attachedActor != null) {
			accelY = 0;
			velY = 0;
			velX = 0;

			// The platform slopes up to the right when its bounds midpoint lies right of its posX.
			// The start and end points are chosen along that direction.
			boolean rising = (attachedActor.bounds[0] + attachedActor.bounds[2] >> 1) > attachedActor.posX;
			int startX, endX, topY, bottomY;
			if (attachedActor.bounds[0] == attachedActor.bounds[2]) {
				startX = endX = attachedActor.bounds[0];
			} else {
				if (rising) {
					startX = attachedActor.bounds[0];
					endX = attachedActor.bounds[2];
				} else {
					startX = attachedActor.bounds[2];
					endX = attachedActor.bounds[0];
				}
			}
			topY = attachedActor.bounds[1];
			bottomY = attachedActor.bounds[3];
			facingLeft = !rising;

			posX += velX >> 8;

			boolean atEnd = false;
			if (attachedActor.state != 3 && attachedActor.state != 21
					&& (attachedActor.state != 2 || attachedActor.stateTicks != 1)) {
				if (rising) {
					if (posX >= endX) {
						atEnd = true;
						posX = endX;
					} else if (posX < startX) {
						startFall(0);
						setAttached(null);
						return;
					}
				} else if (posX <= endX) {
					atEnd = true;
					posX = endX;
				} else if (posX > startX) {
					startFall(0);
					setAttached(null);
					return;
				}
			} else {
				velX = 0;
				posX = endX;
				atEnd = true;
			}

			if (state == 94 || state == 95 || state == 92) {
				if (!atEnd) {
					velX = facingLeft ? -1024 : 1024;
					setAnim(94);
				} else {
					velX = 0;
					if (attachedActor.state == 3) {
						setAnim(92);
					} else if (attachedActor.state == 2) {
                        setAnim(95);
                    }
                }
            }

            // follow the slope of the platform
            if (attachedActor.state != 3 && attachedActor.state != 21
                    && (attachedActor.state != 2 || attachedActor.stateTicks != 1)) {
                // Height is interpolated linearly along the slope. For example, topY 0, bottomY
                // 48, a width of 96 and 48 px travelled give pixelY 24.
                pixelY = bottomY
                        - (((bottomY - topY) * (rising ? posX - startX : startX - posX) << 8)
                                / (rising ? endX - startX : startX - endX) >> 8);
            } else {
                pixelY = topY;
            }

            if (state == 92 && attachedActor.state == 3) {
                if (attachedActor.frameIndex > 4 && attachedActor.frameIndex < 6) {
                    if (target == null) {
                        spawnAt(14, 13, facingLeft ? 9 : 10, 302);
                    }
                    target.pixelY = bounds[1] - 20;
                    target.posX = posX + (facingLeft ? 40 : -40);

                    target.facingLeft = false;
                    target.flags &= ~0x80;

                    // Each facing has its own key mask for dismounting with the spawned effect.
                    if (facingLeft ? Game.isKeyHeld(24652)
							: Game.isKeyHeld(20502)) {
						if (target != null) {
							releaseChild();
						}

						setAnim(93);
						attachedActor.flags |= 0x40;
						return;
					}
				} else if (target != null) {
					target.flags |= 0x80;
					return;
				}
			} else {
				if (atEnd && state != 35 && state != 92 && Game.isKeyHeld(65568)) {
					setAnim(35);
					return;
				}
				if (state == 35 && isAnimDone()) {
					setAnim(92);
					attachedActor.setAnim(3);
				}
			}
		}
	}

	private boolean handleMoveInput() {
        linked = null;
        rangeBottom = 0;
        pendingAction = true;
        stepLock = true;
        blocking = true;

        if (state == 89) {
            if (Game.isKeyHeld(4112)) {
                if (facingLeft) {
                    setAnim(Game.heldFrames < 4 && !Game.isKeyPressed(4112)
                    		? 40 : 38);
                    velX = isPushingEdge()
                            ? 0 : Game.heldFrames < 4
                                    ? -1280 : -4608;
                } else {
                    facingLeft = true;
                }
            } else if (Game.isKeyHeld(8256)) {
                if (!facingLeft) {
                    setAnim(Game.heldFrames < 4 && !Game.isKeyPressed(8256)
                    		? 40 : 38);
                    velX = isPushingEdge()
                            ? 0 : Game.heldFrames < 4
                                    ? 1280 : 4608;
                } else {
                    facingLeft = false;
                }
            }

            if (!Game.isKeyHeld(16388)) {
                if (!standingOnSolid && holder == null) {
                    return false;
                }
                return true;
            }
        }

        if ((alertLevel & 8) == 0 && (abilityFlags & 1) != 0) {
            // A double tap in the facing direction dashes, when ability bit 1 is set and alertLevel bit
            // 8 is clear. Tiles 18..23 under the next step cut the speed to 512.
            if (facingLeft ? Game.isKeyHeld(4112)
                    && Game.isKeyFresh(4112) : Game.isKeyHeld(8256)
                            && Game.isKeyFresh(8256)) {
                setAnim(15);

                if (facingLeft) {
				    velX = leftTile >= 18 && leftTile <= 23
						? -512 : -3328;
                } else {
				    velX = rightTile >= 18 && rightTile <= 23
						? 512 : 3328;
                }

                return true;
            }
        }

		if (Game.isKeyHeld(4112)) {
			if (facingLeft) {
				return handleForwardInput();
            }
            if (alertLevel == 0) {
                setAnim(12);
                velX = -4096;
                velX = isPushingEdge() ? 0 : velX;
                return true;
            }
            facingLeft = true;
        } else if (Game.isKeyHeld(8256)) {
            if (!facingLeft) {
				return handleForwardInput();
            }
            if (alertLevel == 0) {
                setAnim(12);
                velX = 4096;
                velX = isPushingEdge() ? 0 : velX;
                return true;
            }
            facingLeft = false;
        } else if ((state == 14 && attemptCount >= 8) || state == 13) {
            if (state != 13 || !isAnimDone()) {
                setAnim(13);
                velX = 0;
                return true;
            }
        }

		return handleGroundInput();
	}

    private boolean handleGroundInput() {
        velX = 0;
        velY = 0;

        // Without ground or a holder, the actor falls, and jumping and crouching stay blocked for
        // this tick.
        if (!standingOnSolid && holder == null) {
            startFall(0);
            stepLock = false;
            blocking = false;
            return false;
        }

        if (state == 89) {
			if (Game.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12
					&& Game.isKeyHeld(16388)) {
				setAnim(90);
				Game.resetInput();
			}
		} else if (state == 3 && Game.isKeyHeld(49412)) {
			setAnim(8);
			stepLock = false;
		} else if (state != 3 && Game.isKeyHeld(33024)) {
			if (Game.dropCarried()) {
				target = null;
			}

			setAnim(88);
		} else if (Game.isKeyHeld(16388) && aboveFootTile == 7) {
			applyAlignment(0x0035, 0x0028);
			velX = velY = 0;
		} else if (Game.lockTimer > 0) {
			setAnim(3);
		} else if (Game.screenFrames % 100 == 0) {
			setAnim(1);
		} else if (state != 1 || isAnimDone()) {
			if ((alertLevel & 8) != 0) {
				setAnim(142);
			} else {
				setAnim(state == 91 ? 89 : 0);
			}
		}

		if (state == 3)
			stepLock = false;

		return true;
	}

    private boolean handleForwardInput() {
        if (Game.dropCarried())
            target = null;

        velY = 0;

        if (!standingOnSolid && holder == null) {
            stepLock = false;
            blocking = false;
            return false;
        }

        if ((alertLevel & 8) != 0) {
            setAnim(141);
            velX = facingLeft ? -1280 : 1280;
        } else if (footTile > 18 && (facingLeft && footLeftTile < 12
				&& !hitLeftWall
                || !facingLeft && footRightTile < 12
                        && !hitRightWall)) {
            setAnim(31);
            velX = facingLeft ? -1280 : 1280;
        } else {
            if (state != 14) {
                attemptCount = 0;
            }

            setAnim(14);

            if (facingLeft) {
                velX = leftTile >= 18 && leftTile <= 23
                        ? -512 : -2560;

            } else {
                velX = rightTile >= 18 && rightTile <= 23
                        ? 512 : 2560;

            }
        }

        // vertical speed on slopes
        if (footTile == 14 || footTile == 15) {
            velY = velX >> 1;

        } else if (footTile == 17 || footTile == 16) {
            velY = -velX >> 1;
        }

        if (velY < 0) {
            velY = 0;
        }

        return true;
    }


// -------------------------------------------------------------------
// 制御
// -------------------------------------------------------------------
	/**
	 * 行動に応じて挙動を変える．
	 */
	private void updateBehavior()
	{
		// 減速するか
		boolean decelX = true, decelY = true;
		
		escapeWall();
		
		// クールダウンの減算
		if(cooldown > 0){
			--cooldown;
		}
		
		// タイマーが切れた場合
		if(vitals[1] <= 0){
			setAnim(2);
		}

		// 挙動別制御
		switch(state){
		case 1:
			if(isAnimDone() && grabTarget.kind == 28 && grabTarget.state == 1){
				setAnim(14);
				break;
			}
			
			// !break
		case 5:
		case 10:
			if(!isAnimDone()) break;
			
			// 共通制御
		case 0:
		case 3:
		case 4:
		case 7:
		case 8:
			if(Game.isKeyPressed(65568)){
				if(level < 0 || autoPlay){
					// 最寄りの対象の位置で向きを決める
					Actor target = findNearestTarget();
					// Sets the same animation either way; a target at or right of posX gives
					// facingLeft true; no target, or one left of posX, gives false.
					if(target != null && posX <= target.posX){
						setAnim(5);
						facingLeft = true;
					}
					else{
						setAnim(5);
						facingLeft = false;
					}
					if(target != null){
						System.out.println("ENEMY HORSE Rider is near by.....");
						Game.targetShown = true;
						Game.targetBounds = target.bounds;
					}
					else{
						Game.targetShown = false;
					}
					body.setAnim(0);
				}
				else if(level >= 0 && !autoPlay){
					++level;
					Game.meter = Game.meterBase - level;
					if(Game.meter <= -15){
						autoPlay = true;
					}
				}
			}

			// 左移動
			else if(Game.isKeyHeld(4112)){
				if(!hitLeftWall){
					// Adds 768 per frame up to a cap of -2048, so it takes three frames from rest
					// to reach full speed.
					if(velX > -2048) velX -= 768;
					if(velX < -2048) velX = -2048;
					decelX = false;
					setAnim(3);
					facingLeft = false;
					body.setAnim(2);
					body.facingLeft = false;
				}
			}

			// 右移動
			else if(Game.isKeyHeld(8256)){
				if(!hitRightWall){
					if(velX < 2048) velX += 768;
					if(velX > 2048) velX = 2048;
					decelX = false;
					setAnim(3);
					facingLeft = true;
					body.setAnim(2);
					body.facingLeft = true;
				}
			}

			// 上移動
			else if(Game.isKeyHeld(16388) && Game.verticalScrollOffset > Game.minScrollOffset){
				// The vertical limits are centred on Game.cameraSpeed, so with cameraSpeed 100 the upward
				// cap is -1948.
				if(velY > -2048 + Game.cameraSpeed) velY -= 768;
				if(velY < -2048 + Game.cameraSpeed) velY = -2048 + Game.cameraSpeed;
				decelY = false;
				facingLeft = false;
				setAnim(7);
				body.setAnim(0);
			}

			// 下移動
			else if(Game.isKeyHeld(33024) && Game.verticalScrollOffset < Game.maxScrollOffset){
				if(velY < 2048 + Game.cameraSpeed) velY += 768;
				if(velY > 2048 + Game.cameraSpeed) velY = 2048 + Game.cameraSpeed;
				decelY = false;
				facingLeft = false;
				setAnim(8);
				body.setAnim(0);
			}

			// 通常の場合
			else{
				facingLeft = false;
				setAnim(0);
				body.setAnim(0);
			}
			
			break;

		case 2:
			// 減速
			velX >>= 1;
			velY >>= 1;
			// Clears both flags so the general slowdown below does not also act on this frame.
			decelX = decelY = false;
			
			if(isAnimDone()){
				Game.setScreen(12);
			}
			break;
			
		case 6:
		case 12:
			if(isAnimDone()){
				if(state == 6){
					// Only state 6 resets level to -1 and clears autoPlay; state 12 restores
					// just the meter.
					level = -1;
					autoPlay = false;
				}
				setAnim(0);
				body.setAnim(0);
				Game.meter = Game.meterBase;
			}
			break;
			
		case 9:
			if(Game.isKeyHeld(4112)){
				this.posX--;
				body.setAnim(2);
				body.facingLeft = false;
			}
			else if(Game.isKeyHeld(8256)){
				this.posX++;
				body.setAnim(2);
				body.facingLeft = true;
			}
			break;
			
		case 13:
		case 14:
			if(isAnimDone()){
				setAnim(0);
			}
			break;
			
		default:
			break;
		}

		// 減速
		if(decelX){
			// Slows by 768 per frame and snaps to zero once within ±768, so the speed never flips
			// sign.
			if(velX > 768){
				velX -= 768;
			}
			else if(velX < -768){
				velX += 768;
			}
			else{
				velX = 0;
			}
		}

		// 減速
		if(decelY){
			if(velY > 768 + Game.cameraSpeed){
				velY -= 768;
			}
			else if(velY < -768 + Game.cameraSpeed){
				velY += 768;
			}
			else{
				// Vertical speed settles at Game.cameraSpeed instead of zero, so the actor keeps
				// drifting at rest.
				velY = Game.cameraSpeed;
			}
		}

		// 連携するアクタを同期
		updateBody(true);
	}
	
	/**
	 * 胴体としてドッキングしている場合の領域同期／分離処理
	 *
	 * @param dock 同期するか，分離させるか
	 */
	public final void updateBody(boolean dock)
	{
		// With no linked actor there is nothing to sync or detach.
		if(body == null) return;
		
		// 向きの同期
		if(body.facingLeft)
			body.flags |= 1;
		else
			body.flags &= ~1;

		if(dock){
			body.posX = this.posX;
			body.pixelY = this.pixelY;
			body.velX = this.velX;
			body.velY = this.velY;
			body.accelX = this.accelX;
			body.accelY = this.accelY;
		}
		else{
			// Once detached, the body keeps 4/5 of its fall speed per frame, loses all other
			// motion and is released after dropping 570 below cameraY.
			body.velY = body.velY * 4 / 5;
			body.accelX = body.accelY = body.velX = 0;
			if(body.pixelY > Game.cameraY + Game.SCREEN_HEIGHT + 190){
				body.release();
				body = null;
			}
		}
	}

// -------------------------------------------------------------------
// 敵AI
// -------------------------------------------------------------------
	/**
	 * 条件に合う最も近いアクタを探す．
	 */
	private Actor findNearestTarget()
	{
		// Only targets with a squared distance under 200000, about 447 units, count; nothing
		// nearer returns null.
		int d2Min = 200000;
		Actor nearest = null;
		for(int j = 0;j < Game.numActors;++j){
			Actor t = Game.actors[j];
			// Skips actors that already have an attack target, since homeX is 0 or more.
			if(t == null || t.homeX >= 0) continue;
			if(!(t.kind == 26 || t.kind == 30 || t.kind == 31 || (t.kind == 28 && t.state == 2) || t.kind == 34)){
				continue;
			}
			final int d2 = (t.posX - posX) * (t.posX - posX) + (t.pixelY - pixelY) * (t.pixelY - pixelY);
			if(d2 < d2Min){
				nearest = t;
				d2Min = d2;
			}
		}
		return nearest;
	}


    // Per-tick behaviour for the actor's current state.
    private void updateState() {
        // Sampled once before the switch, so a state change made in this tick does not alter it;
        // state 36 sets it to true locally so the sync after the switch runs on the same tick the
        // hold starts.
        boolean alerted = (Game.anchorSprite.alertLevel & 0x80) != 0;
        switch (this.state) {
            case 0:
            case 3:
                if ((standingOnSolid || (holder != null)) &&
                    boxesOverlap(Game.anchorSprite.bounds, this.bounds) &&
                    (Game.anchorSprite.alertLevel == 2)) {
                    // Key 16388 is pressed once per interaction. resetInput stops the same press
                    // from firing again on this tick.
                    if (Game.isKeyPressed(16388)) {
                        if (this.rangeBottom != -1) {
                            // rangeLeft picks the action: 0 attaches the player to the target actor,
                            // any other value opens a dialog.
                            if (this.rangeLeft == 0) {
                                Actor attachTo = Game.findActor(this.rangeBottom);
                                if (attachTo != null) Game.anchorSprite.setAttached(attachTo);
                            } else {
                                Game.dialogId = 190;
                            }
                            // The player is snapped to this actor's x and stopped, unless already
                            // in state 5.
                            if (Game.anchorSprite.state != 5) {
                                Game.anchorSprite.velX = Game.anchorSprite.velY = Game.anchorSprite.accelX = Game.anchorSprite.accelY = 0;
                                Game.anchorSprite.posX = this.posX;
                                Game.anchorSprite.setAnim(5);
                            }
                        }
                        Game.resetInput();
                    }
                    // With rangeLeft 1 the player stays attached while in state 5, and flag 0x40 is
                    // set once the animation ends.
                    if (this.rangeBottom != -1 && this.rangeLeft == 1 && Game.anchorSprite.state == 5) {
                        if (Game.anchorSprite.isAnimDone()) Game.anchorSprite.flags |= 0x40;
                        Actor attachTo = Game.findActor(this.rangeBottom);
                        if (attachTo != null) Game.anchorSprite.setAttached(attachTo);
                    }
                }
                if (this.spawnId != -1 && this.attachedActor != null && this.attachedActor.kind == 4 &&
                    this.attachedActor.state == 72) {
                    setAnim(42);
                }
                break;
            case 1:
            case 2:
                if (this.rangeBottom != -1 && Game.isKeyHeld(16388) &&
                    boxesOverlap(Game.anchorSprite.bounds, this.bounds)) {
                    Game.resetInput();
                }
                if (this.attachedActor == null && this.spawnId != -1) {
                    this.setAttached(Game.findActor(this.spawnId));
                }
                if (this.attachedActor != null && this.attachedActor.kind == 4 &&
                    this.attachedActor.state == 75) {
                    setAnim(4);
                }
                break;
            case 4:
                if (this.isAnimDone()) setAnim(3);
                break;
            case 5:
                if (Game.isKeyPressed(16388) &&
                    boxesOverlap(Game.anchorSprite.bounds, this.bounds) &&
                    (this.pixelY - Game.anchorSprite.pixelY) < 6) {
                    Game.cameraFocus = this;
                    Game.anchorSprite.onEvent(19, state, 0, this);
                    Game.resetInput();
                }
                break;
            case 10:
                if (boxesOverlap(Game.anchorSprite.bounds, this.bounds) && Game.anchorSprite.state == 104) {
                    setAnim(11);
                }
                break;
            case 11:
                if (this.isAnimDone()) setAnim(19);
                break;
            case 12:
                if (boxesOverlap(Game.anchorSprite.bounds, this.bounds)) {
                    setAnim(18);
                    this.computeBounds();
                    Game.anchorSprite.posX = this.posX;
                    Game.anchorSprite.setAnim(103);
                    Game.anchorSprite.pixelY = this.pixelY;
                    Game.anchorSprite.velY = 0;
                    // Both move together at 12 pixels per tick (3072 = 12 << 8), in the direction
                    // the player faces.
                    this.velX = Game.anchorSprite.velX = Game.anchorSprite.facingLeft ? -3072 : 3072;
                    this.timer = 0;
                }
                break;
            case 14:
                if (boxesOverlap(Game.anchorSprite.hitBox, this.bounds) && isAttackWeapon()) {
                    Game.anchorSprite.clearTimer();
                    Game.anchorSprite.setTimer(2);
                    Game.playTrack(11);
                    setAnim(15);
                }
                this.pushPlayerAside();
                break;
            case 15:
                if (this.isAnimDone()) this.flags |= 0x40;
                break;
            case 16:
            {
                this.computeBounds();
                // A stomp counts only while the player is falling with the origin strictly inside
                // the box; the bounce is -20 pixels per tick upward and 10 sideways.
                if (Game.anchorSprite.velY > 0 &&
                    Game.anchorSprite.posX > this.bounds[0] &&
                    Game.anchorSprite.posX < this.bounds[2] &&
                    boxesOverlap(Game.anchorSprite.bounds, this.bounds)) {
                    setAnim(17);
                    Game.anchorSprite.setAnim(25);
                    Game.anchorSprite.velX = Game.anchorSprite.facingLeft ? -2560 : 2560;
                    Game.anchorSprite.velY = -5120;
                }
                break;
            }
            case 17:
                if (this.isAnimDone()) Game.removeActor(this);
                break;
            case 18:
                // Pre-increment against rangeLeft / 12: with rangeLeft 120 the ride ends after 11
                // ticks; rangeLeft below 12 ends it on the first tick.
                if (++this.timer > this.rangeLeft / 12) {
                    this.velX = 0;
                    Game.anchorSprite.setAnim(51);
                    setAnim(25);
                }
                if (Game.anchorSprite.state == 25) {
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
                if (this.frameIndex == 0 && this.health == 0) {
                    this.computeBounds();  this.markTiles(this.bounds, false);
                }
                // Tile coordinates are pixels / 24. When the tile at the top edge is above 12, the
                // top is raised by one tile (24 pixels), at most once per tick.
                if (Game.getTile(this.posX / 24, this.bounds[1] / 24) > 12) this.bounds[1] -= 24;
                if (boxesOverlap(Game.anchorSprite.bounds, this.bounds)) {
                    setAnim(32); this.timer = this.rangeLeft;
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
                if (this.frameIndex == 1 && this.health == 0) {
                    this.markTiles(this.bounds, true);
                }
                if (this.isAnimDone()) Game.removeActor(this);
                break;
            case 34:
            {
                this.resolveTiles(true);
                // When the player's rangeBottom is 0 only tile 20 ahead stops the held actor;
                // otherwise tile 2 stops it too.
                boolean blockedAhead = (Game.anchorSprite.rangeBottom == 0) ?
                    (!this.facingLeft && rightTile == 20) || (this.facingLeft && leftTile == 20) :
                    (!this.facingLeft && (rightTile == 2 || rightTile == 20)) ||
                    (this.facingLeft && (leftTile == 2 || leftTile == 20));
                if (blockedAhead && alerted) {
                    // Releasing drops the hold bit, the player's target and the attachment
                    // together, so the sync after the switch stops from the next tick.
                    Game.anchorSprite.alertLevel &= ~0x80;
                    // Only a player with a nonzero rangeBottom plays the release animation.
                    if (Game.anchorSprite.rangeBottom != 0) { Game.anchorSprite.rangeBottom = 0; Game.anchorSprite.setAnim(124); }
                    Game.anchorSprite.setAttached(null);
                    Game.playTrack(11);
                    setAnim(37); this.velX = 0; this.velY = 0;
                }
                break;
            }
            case 35:
                this.resolveTiles(true);
                if (aboveFootTile == 20) {
                    // On tile 20 the vertical speed turns into horizontal speed in the facing
                    // direction, then vertical motion stops.
                    this.velX += this.facingLeft ? -this.velY : this.velY;
                    this.velY = 0;
                    if (alerted) setAnim(34);
                    Game.anchorSprite.setAnim(89);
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
                    Game.anchorSprite.setAnim(33);
                } else if ((isJumpState(Game.anchorSprite.state) || Game.anchorSprite.state == 7) &&
                           boxesOverlap(this.bounds, Game.anchorSprite.bounds) && this.attachedActor == null) {
                    alerted = true;
                    Game.anchorSprite.alertLevel |= 0x80;
                    Game.anchorSprite.setAttached(this);
                }
                break;
            case 37:
                if (this.isAnimDone()) Game.removeActor(this);
                break;
            case 38:
            {
                if (Game.anchorSprite.state == 58) {
                    Game.anchorSprite.setAttached(null);
                    Game.anchorSprite.releaseChild();
                    break;
                }
                if (boxesOverlap(this.bounds, Game.anchorSprite.bounds)) {
                    // Triggers when the two face opposite ways and the player is to the right of
                    // this actor's origin.
                    if (((!this.facingLeft && Game.anchorSprite.facingLeft) || (this.facingLeft && !Game.anchorSprite.facingLeft)) && (Game.anchorSprite.posX - this.posX) > 0) {
                        Game.anchorSprite.setAnim(133);
                    } else if ((Game.isKeyHeld(16388) && (Game.anchorSprite.posX - this.posX) <= 0) || isJumpState(Game.anchorSprite.state)) {
                        Game.anchorSprite.posX = this.bounds[0];
                        Game.anchorSprite.facingLeft = false;
                        Game.anchorSprite.setAnim(135);
                    }
                    // Any overlap, with or without a branch above, stops the player, so the player
                    // cannot move through this actor.
                    Game.anchorSprite.velX = Game.anchorSprite.velY = Game.anchorSprite.accelX = Game.anchorSprite.accelY = 0;
                }
                if (Game.anchorSprite.state == 133) {
                    // The player is pinned to the edge of the box on the side this actor faces.
                    Game.anchorSprite.posX = this.facingLeft ? this.bounds[0] : this.bounds[2];
                    Game.anchorSprite.pixelY = this.pixelY;
                    Game.anchorSprite.spawnChildAt(8, this.facingLeft, this.posX, this.pixelY);
                } else {
                    Game.anchorSprite.releaseChild();
                }
                if (this.accumulateNoiseAlert(65568)) {
                    Game.anchorSprite.setAttached(this);
                    Game.anchorSprite.releaseChild();
                    Game.anchorSprite.setAnim(134);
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
                    Game.playTrack(11);
                }
                break;
            case 40:
                if (this.isAnimDone()) {
                    Game.triggered = true;
                    Game.cameraFocus = Game.anchorSprite;
                    Game.anchorSprite.attachedActor = null;
                    setAnim(41);
                }
                break;
            case 42:
                if (this.isAnimDone()) setAnim(2);
                break;
            case 43:
            {
                this.computeBounds();
                // Walking away or leaving the ground hides the prompt effect by setting its 0x80
                // flag instead of removing it, so the same effect is reused.
                if (!(standingOnSolid || (holder != null)) || !boxesOverlap(Game.anchorSprite.bounds, this.bounds)) {
                    if (this.target != null) this.target.flags |= 0x80;
                    break;
                }
                if (Game.isKeyPressed(65568)) {
                    setAnim(44);
                    Game.anchorSprite.setAnim(136);
                    Game.anchorSprite.velX = Game.anchorSprite.accelX = Game.anchorSprite.velY = Game.anchorSprite.accelY = 0;
                    Game.anchorSprite.posX = this.posX;
                } else {
                    // The effect is created once and then moved each tick to 40 pixels above the
                    // top of the box.
                    if (this.target == null) this.spawnAt(14, 13, 4, 302);
                    this.target.flags &= ~0x80;
                    this.target.pixelY = this.bounds[1] - 40;
                    this.target.posX = this.posX;
                    this.target.facingLeft = false;
                    Game.setHitBounds(this.target.posX, this.target.pixelY, 4);
                }
                break;
            }
            case 44:
                if (this.isAnimDone()) {
                    // enemyCount is static and shared by all actors; states 45 and 73 read it, and
                    // the code shown here does not decrease it.
                    enemyCount = 8; setAnim(45);
                    Game.anchorSprite.setAnim(137);
                }
                break;
            case 45:
                if (this.accumulateSightAlert(65568)) {
                    Game.anchorSprite.releaseChild();
                    Game.anchorSprite.setAnim(138);
                    setAnim(46);
                } else if (enemyCount <= 0) {
                    Game.anchorSprite.releaseChild();
                    Game.anchorSprite.dropHold();
                    setAnim(47);
                }
                break;
            case 46:
            {
                if (this.isAnimDone()) {
                    if (this.rangeBottom != -1) {
                        Actor linkedActor = Game.findActor(this.rangeBottom);
                        if (linkedActor != null) {
                            if (Game.isExtraFlagClear(1)) { Game.setExtraFlag(1); Game.playTrack(8); }
                            linkedActor.setAnim(4);
                            linkedActor.flags |= 0x10;
                        }
                    }
                    this.timer = this.rangeLeft;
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
                if (Game.anchorSprite.state == 6) this.timer = 0;
                if (this.timer <= 0) setAnim(49);
                break;
            case 49:
                if (this.isAnimDone()) {
                    if (this.rangeBottom != -1) {
                        Actor linkedActor = Game.findActor(this.rangeBottom);
                        if (linkedActor != null) linkedActor.setAnim(42);
                    }
                    setAnim(43);
                    this.timer = 0;
                }
                break;
            case 50:
                if (standingOnSolid && Game.anchorSprite.state != 15 &&
                    Game.anchorSprite.state != 16 && boxesOverlap(Game.anchorSprite.bounds, this.bounds)) {
                    // Each tick on this actor keeps 60% of the player's horizontal speed; integer
                    // division rounds toward zero, so small speeds drop to 0.
                    Game.anchorSprite.velX = Game.anchorSprite.velX * 60 / 100;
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
                if (this.frameIndex == 0 && this.health == 0) {
                    this.computeBounds();  this.markTiles(this.bounds, false);
                }
                if ((standingOnSolid || (holder != null)) && boxesOverlap(Game.anchorSprite.hitBox, this.bounds))
                    Game.anchorSprite.setAnim(10);
                break;
            case 57:
                if (this.frameIndex == 1 && this.health == 0) {
                    this.computeBounds();  this.markTiles(this.bounds, true);
                }
                if (this.isAnimDone()) Game.removeActor(this);
                break;
            case 59:
            case 60:
            case 61:
                // Player state 51 is left out; jumping, 41, 69 and 70 start a fall. Only variants
                // 60 and 61 send event 4.
                if (Game.anchorSprite.state != 51 &&
                    (isJumpState(Game.anchorSprite.state) || Game.anchorSprite.state == 41 ||
                     Game.anchorSprite.state == 69 || Game.anchorSprite.state == 70) &&
                    boxesOverlap(Game.anchorSprite.bounds, this.bounds)) {
                    Game.anchorSprite.startFall(2560);
                }
                if (boxesOverlap(Game.anchorSprite.bounds, this.bounds) && this.state != 59) {
                    Game.anchorSprite.onEvent(4, 0, 0, this);
                }
                break;
            case 62:
                if (this.frameIndex == 1 && this.health == 0) {
                    this.computeBounds();  this.markTiles(this.bounds, true);
                }
                if (this.isAnimDone()) Game.removeActor(this);
                break;
            case 64:
                if (this.isAnimDone()) setAnim(65);
                break;
            case 65:
            case 66:
                this.computeBounds();
                for (int bi = 0; bi < Game.numActors; bi++) {
                    if (Game.actors[bi].kind != 11) continue;
                    if (boxesOverlap(this.hitBox, Game.actors[bi].bounds))
                        Game.actors[bi].setAnim(57);
                }
                if (boxesOverlap(this.hitBox, Game.anchorSprite.bounds))
                    Game.anchorSprite.onEvent(4, 0, 0, this);
                // Only an actor whose initial state is not 66 cycles through 67 back to 64; one
                // that starts in 66 stays there.
                if (this.rangeTop != 66 && this.isAnimDone()) setAnim(67);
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
                if (this.attachedActor == null && this.rangeBottom != -1)
                    this.setAttached(Game.findActor(this.rangeBottom));
                if (isAttackWeapon() && boxesOverlap(this.bounds, Game.anchorSprite.hitBox)) {
                    Game.anchorSprite.setTimer(2);
                    // Setting enemyCount to 0 and then adding 15 leaves it at 15 whatever its
                    // previous value.
                    enemyCount = 0;
                    enemyCount += 15;
                    Game.playTrack(13);
                    setAnim(73);
                    if (this.attachedActor != null) this.attachedActor.setAnim(70);
                }
                break;
            case 73:
                // A contact in state 73 wins over the countdown: it sets extra flag 4 (with track 8 the
                // first time) and clears enemyCount, so the 72 fallback is skipped.
                if (this.checkContactAndAlert()) {
                    if (Game.isExtraFlagClear(4)) { Game.setExtraFlag(4); Game.playTrack(8); }
                    enemyCount = 0;
                    setAnim(74);
                    if (this.attachedActor != null) this.attachedActor.setAnim(71);
                } else if (enemyCount <= 0) {
                    setAnim(72);
                    if (this.attachedActor != null) this.attachedActor.setAnim(69);
                }
                break;
            case 74:
                for (int bi = 0; bi < Game.numActors; bi++) {
                    if (Game.actors[bi].kind == 4 && Game.actors[bi].state == 87 &&
                        boxesOverlap(this.bounds, Game.actors[bi].bounds)) {
                        setAnim(85); break;
                    }
                }
                if (this.isAnimDone()) {
                    this.idleTicks = this.rangeLeft;
                    setAnim(75);
                }
                break;
            case 75:
                // Post-decrement: rangeLeft counts down to -1 before the state changes, so the wait
                // lasts rangeLeft + 1 ticks; idleTicks, stored on entry from 74 or 86, restores it
                // for the next cycle.
                if (this.rangeLeft-- <= 0) {
                    this.rangeLeft = this.idleTicks;
                    setAnim(76);
                }
                break;
            case 76:
                for (int bi = 0; bi < Game.numActors; bi++) {
                    if (Game.actors[bi].kind == 3 && Game.actors[bi].state == 0 &&
                        boxesOverlap(this.bounds, Game.actors[bi].bounds)) {
                        setAnim(77); break;
                    }
                }
                if (this.isAnimDone()) setAnim(72);
                break;
            case 77:
                for (int bi = 0; bi < Game.numActors; bi++) {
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
                if (this.attachedActor == null && this.rangeBottom != -1)
                    this.setAttached(Game.findActor(this.rangeBottom));
                // turnTicks 1 opens on linked state 72 and closes on 75; other values use the
                // reverse pairing, as case 82 does.
                if (this.turnTicks == 1) {
                    if (this.attachedActor != null && this.attachedActor.kind == 4 &&
                        this.attachedActor.state == 72) setAnim(81);
                } else {
                    if (this.attachedActor != null && this.attachedActor.kind == 4 &&
                        this.attachedActor.state == 75) setAnim(81);
                }
                // Contact with the hit box sends the player to state 58 and returns, skipping the
                // hold sync below.
                if (boxesOverlap(Game.anchorSprite.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velY = 0;
                    Game.anchorSprite.setAnim(58);
                    return;
                }
                break;
            case 81:
                if (this.isAnimDone()) setAnim(82);
                break;
            case 82:
            {
                this.flags |= 0x10;
                if (this.turnTicks == 1 && this.attachedActor == null && this.rangeBottom != -1)
                    this.setAttached(Game.findActor(this.rangeBottom));
                if (this.turnTicks == 1) {
                    if (this.attachedActor != null && this.attachedActor.kind == 4 &&
                        this.attachedActor.state == 75) setAnim(84);
                } else {
                    if (this.attachedActor != null && this.attachedActor.kind == 4 &&
                        this.attachedActor.state == 72) setAnim(83);
                }
                if (boxesOverlap(Game.anchorSprite.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velY = 0;
                    Game.anchorSprite.setAnim(58);
                    return;
                }
                break;
            }
            case 83:
                if (this.isAnimDone()) setAnim(84);
                break;
            case 84:
                if (this.isAnimDone()) setAnim(80);
                for (int bi = 0; bi < Game.numActors; bi++) {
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
                for (int bi = 0; bi < Game.numActors; bi++) {
                    if (Game.actors[bi].kind == 4 && Game.actors[bi].state == 88 &&
                        boxesOverlap(this.bounds, Game.actors[bi].bounds)) {
                        setAnim(86);
                    }
                }
                break;
            case 86:
                if (this.isAnimDone()) {
                    this.idleTicks = this.rangeLeft;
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
                if (this.attachedActor == null && this.rangeBottom != -1) {
                    Actor found = Game.findActor(this.rangeBottom);
                    if (found != null) {
                        this.setAttached(found);
                        // Clearing rangeBottom makes the lookup and the velocity reset run only once,
                        // even if the link is later dropped.
                        this.rangeBottom = -1;
                        this.posX = this.attachedActor.posX;
                        this.accelY = this.accelX = this.velY = this.velX = 0;
                        if (this.state == 90) {
                            // rangeLeft is pixels per tick, shifted into the <<8 fixed-point velocity;
                            // turnTicks then gives the sign. A zero product falls back to the
                            // still state 89.
                            this.velY = this.rangeLeft << 8;
                            this.velY *= this.turnTicks;
                            if (this.velY == 0) setAnim(89);
                        }
                    }
                }
                // reverse vertical travel at the ends of the linked actor's box
                boolean reverse = this.state == 90 && this.attachedActor != null &&
                    ((this.pixelY + (this.velY >> 8) > this.attachedActor.bounds[3] && this.velY > 0) ||
                     (this.pixelY + (this.velY >> 8) < this.attachedActor.bounds[1] && this.velY < 0));
                if (reverse) this.velY = -this.velY;
                this.computeBounds();
                // A platform is taken only while falling or standing (velY >= 0) and with the
                // player's origin strictly inside the box horizontally, so a brush against a side
                // edge does not board it.
                if (holder == null) {
                    if ((Game.anchorSprite.velY >= 0) && Game.anchorSprite.posX > this.bounds[0] &&
                        Game.anchorSprite.posX < this.bounds[2] &&
                        boxesOverlap(Game.anchorSprite.bounds, this.bounds)) {
                        holder = this;
                        // Only the still variant 89 starts moving, and only once the player
                        // boards; a zero rangeLeft or turnTicks keeps it still.
                        if (this.rangeLeft * this.turnTicks != 0 && this.state == 89) {
                            this.velY = this.rangeLeft << 8;
                            this.velY *= this.turnTicks;
                            setAnim(90);
                        }
                        Game.anchorSprite.setAnim(7);
                        // One pixel below the top edge keeps the player's box overlapping, so the
                        // holder check on later ticks keeps holding.
                        Game.anchorSprite.pixelY = this.bounds[1] + 1;
                        Game.anchorSprite.velX = this.velX;
                        Game.anchorSprite.velY = this.velY;
                        Game.anchorSprite.accelX = this.accelX;
                        Game.anchorSprite.accelY = this.accelY;
                        if (Game.isKeyPressed(16388) || Game.isKeyHeld(16388) ||
                            ( Game.anchorSprite.facingLeft &&
                              (Game.isKeyPressed(2) || Game.isKeyHeld(2))) ||
                            (!Game.anchorSprite.facingLeft &&
                              (Game.isKeyPressed(8) || Game.isKeyHeld(8))))
                            Game.anchorSprite.setAnim(25);
                    }
                } else if (holder == this) {
                    // Only the actor stored in holder updates or releases it, so at most one
                    // platform carries the player per tick.
                    if (!boxesOverlap(Game.anchorSprite.bounds, this.bounds)) {
                        holder = null;
                    } else {
                        Game.anchorSprite.pixelY = this.bounds[1] + 1;
                        Game.anchorSprite.velY = this.velY;
                        Game.anchorSprite.accelY = this.accelY;
                    }
                }
                break;
            }
            case 94:
                this.zOrder = 102;
                // Goes to 95 either when the linked kind-3 actor reaches state 24, or when the
                // animation ends with nothing linked.
                if (this.attachedActor != null &&
                    this.attachedActor.kind == 3 && this.attachedActor.state == 24)
                    setAnim(95);
                if (this.attachedActor == null && this.isAnimDone())
                    setAnim(95);
                break;
            case 95:
            {
                this.computeBounds();
                if (boxesOverlap(Game.anchorSprite.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velY = 0;
                    Game.anchorSprite.setAnim(58);
                    return;
                }
                // The actor the player carries is checked first, then all listed actors; any idle
                // (0) or state-23 kind-3 actor overlapping the box changes to 96.
                if (Game.anchorSprite.attachedActor != null && Game.anchorSprite.attachedActor.kind == 3 &&
                    (Game.anchorSprite.attachedActor.state == 0 || Game.anchorSprite.attachedActor.state == 23) &&
                    boxesOverlap(this.bounds, Game.anchorSprite.attachedActor.bounds)) {
                    setAnim(96); return;
                }
                for (int bi = 0; bi < Game.numActors; bi++)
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
                boolean noneOverlapping = true;
                if (boxesOverlap(this.bounds, Game.anchorSprite.bounds)) Game.anchorSprite.setAnim(58);
                if (Game.anchorSprite.attachedActor != null && Game.anchorSprite.attachedActor.kind == 3 &&
                    (Game.anchorSprite.attachedActor.state == 23 || Game.anchorSprite.attachedActor.state == 0) &&
                    boxesOverlap(this.bounds, Game.anchorSprite.attachedActor.bounds)) {
                    // Player states 39 and 86 keep an effect on the carried actor; any other
                    // player state clears it.
                    if (Game.anchorSprite.state != 39 && Game.anchorSprite.state != 86) {
                        Game.anchorSprite.releaseChild();
                    } else {
                        if (Game.anchorSprite.target == null)
                            Game.anchorSprite.spawnAt(8, 7, 16, this.zOrder - 1);
                        Game.anchorSprite.target.posX = Game.anchorSprite.attachedActor.posX;
                        Game.anchorSprite.target.pixelY = Game.anchorSprite.attachedActor.pixelY;
                    }
                    noneOverlapping = false;
                } else {
                    Game.anchorSprite.releaseChild();
                }
                for (int bi = 0; bi < Game.numActors; bi++) {
                    if (Game.actors[bi].kind != 3) continue;
                    if ((Game.actors[bi].state != 23) && (Game.actors[bi].state != 0)) continue;
                    if (boxesOverlap(this.bounds, Game.actors[bi].bounds)) {
                        // Flag 0x10 is set while a kind-3 actor overlaps the box and cleared when
                        // it does not.
                        Game.actors[bi].flags |= 0x10;
                        if (Game.actors[bi].state == 23) {
                            if (Game.actors[bi].target == null)
                                Game.actors[bi].spawnAt(8, 7, 16, this.zOrder - 1);
                            Game.actors[bi].target.posX = Game.actors[bi].posX;
                            Game.actors[bi].target.pixelY = Game.actors[bi].pixelY;
                        } else {
                            Game.actors[bi].target = null;
                        }
                        noneOverlapping = false;
                    } else {
                        Game.actors[bi].flags &= ~0x10;
                    }
                    // This runs for every kind-3 actor in state 0 or 23, so effects created just
                    // above do not outlast the loop.
                    Game.actors[bi].target = null;
                }
                if (noneOverlapping) setAnim(97);
                break;
            }
            case 97:
            {
                this.computeBounds();
                if (boxesOverlap(Game.anchorSprite.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velY = 0;
                    Game.anchorSprite.setAnim(58);
                    return;
                }
                if (Game.anchorSprite.attachedActor != null && Game.anchorSprite.attachedActor.kind == 3 &&
                    (Game.anchorSprite.attachedActor.state == 0 || Game.anchorSprite.attachedActor.state == 23) &&
                    boxesOverlap(this.bounds, Game.anchorSprite.attachedActor.bounds)) {
                    setAnim(96); return;
                }
                for (int bi = 0; bi < Game.numActors; bi++) {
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
                this.computeBounds();
                if (this.spawnId != -1 && this.attachedActor == null)
                    this.setAttached(Game.findActor(this.spawnId));
                if (this.attachedActor != null && this.attachedActor.kind == 3 &&
                    this.attachedActor.state == 25) setAnim(99);
                if (boxesOverlap(Game.anchorSprite.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velY = 0;
                    Game.anchorSprite.setAnim(58);
                    return;
                }
                for (int bi = 0; bi < Game.numActors; bi++) {
                    if (Game.actors[bi].kind == 3 &&
                        (Game.actors[bi].state == 0 || Game.actors[bi].state == 23) &&
                            boxesOverlap(this.bounds, Game.actors[bi].bounds)) {
                        Game.actors[bi].setAnim(0);
                        // Both the player's and the actor's horizontal speed are cleared.
                        Game.anchorSprite.velX = Game.actors[bi].velX = 0;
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
                if (this.attachedActor == null && this.isAnimDone()) setAnim(99);
                break;
            }
            case 99:
            {
                this.computeBounds();
                if (boxesOverlap(Game.anchorSprite.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velY = 0;
                    Game.anchorSprite.setAnim(58);
                    return;
                }
                if (Game.anchorSprite.attachedActor != null && Game.anchorSprite.attachedActor.kind == 3 &&
                    (Game.anchorSprite.attachedActor.state == 0 || Game.anchorSprite.attachedActor.state == 23) &&
                    boxesOverlap(this.bounds, Game.anchorSprite.attachedActor.bounds)) {
                    setAnim(96); return;
                }
                for (int bi = 0; bi < Game.numActors; bi++) {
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
                this.computeBounds();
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
            Game.anchorSprite.dirty = true;
        }
    }

	private static int bonusBits;
	private static int bonusCount2;

	/**
	 * Alert builds up only while the player's state is 137, 114 or 152; any other state drops the
	 * shared level back to 0. Each spotted frame adds 8, or 5 in state 152 with no attachedActor, so
	 * five spotted frames at 8 reach the 40 threshold.
	 */
	private boolean accumulateSightAlert(int keyMask) {
		if (Game.anchorSprite.state == 137 || Game.anchorSprite.state == 114 || Game.anchorSprite.state == 152) {

			if (Game.isKeyPressed(keyMask)) {// 精靈發現
				// The slower rate of 5 needs eight spotted frames to reach 40.
				alertLevel2 += ((Game.anchorSprite.state == 152) && Game.anchorSprite.attachedActor == null ? 5 : 8);
			} else {// 精靈沒有發現
				alertLevel2--;
			}
			// The level never goes below 0, so a long unseen stretch does not bank extra delay
			// before the next alert.
			if (alertLevel2 < 0)
				alertLevel2 = 0;
			if (alertLevel2 >= 40)
				return true;
			return false;
		} else {
			alertLevel2 = 0;// 角色如果在待機狀態ilde
			return false;
		}
	}

	/**
	 * This is the same rule as the sight alert without the player-state gate: +8 when spotted, -1
	 * otherwise, floor 0, and true at 40 or more.
	 */
	private boolean accumulateAlert(int keyMask) {

		if (Game.isKeyPressed(keyMask)) {// 精靈發現
			alertLevel2 += 8;
		} else {// 精靈沒有發現
			alertLevel2--;
		}
		if (alertLevel2 < 0)
			alertLevel2 = 0;
		if (alertLevel2 >= 40)
			return true;
		return false;

	}

	/**
	 * Noise alert counts only in player state 133. Each heard frame adds 3 and each quiet frame
	 * takes 2, so fourteen straight heard frames give 42 and trigger it.
	 */
	private boolean accumulateNoiseAlert(int keyMask) {
		if (Game.anchorSprite.state != 133) {
			alertLevel2 = 0;
			return false;
		}

		if (Game.isKeyHeld(keyMask)) {
			alertLevel2 += 3;
		} else {
			alertLevel2 -= 2;
		}
		if (alertLevel2 < 0)
			alertLevel2 = 0;
		if (alertLevel2 >= 40)
			return true;
		return false;

	}

	/**
	 * blockAllowed is static, so it is shared by every actor. Contact adds 15 once, and the bonus
	 * re-arms only after the boxes stop overlapping. Three separate contacts give 45.
	 */
	private boolean checkContactAndAlert() {
		if ((boxesOverlap(bounds, Game.anchorSprite.hitBox)) && blockAllowed) {
			Game.playTrack(13);// littleMan_Attack
			alertLevel2 += 15;
			blockAllowed = false;
		} else {
			// The level also drops by one on the frame that uses up the trigger's cooldown while
			// contact continues.
			alertLevel2--;// 人不在的時候的過程
			if (!boxesOverlap(bounds, Game.anchorSprite.hitBox)) {
				blockAllowed = true;
			}
		}
		if (alertLevel2 < 0)
			alertLevel2 = 0;
		if (alertLevel2 >= 40)
			return true;
		return false;
	}

	private void spawnChildAt(int kind, boolean facing, int x, int y) {
		if (target == null) {
			spawnAt(8, 7, kind, zOrder - 1);
		}
		target.facingLeft = facing;
		target.posX = x;
		target.pixelY = y;
	}

	private void spawnAlternateChild(int kind, boolean facing, int x, int y) {
		if (target == null) {
			spawnAt(12, 11, kind, zOrder - 1);// 掩護 11
		}
		target.facingLeft = facing;
		target.posX = x;
		target.pixelY = y;
	}

	private void runAttackStates() {
		boolean overshoot;
		if (boxesOverlap(Game.anchorSprite.bounds, bounds)) {
			Game.targetShown = true;
			Game.targetBounds = bounds;
		} else {
			Game.targetShown = false;
		}
		// attachedActor is resolved lazily from the ammo id. With no id (-1) the actor does nothing this
		// frame.
		if (attachedActor == null) {
			if (rangeBottom == -1)
				return;
			setAttached(Game.findActor(rangeBottom));
			// angle holds the x position of the attached actor and is used as the return point in
			// the states below.
			rangeLeft = attachedActor.posX;
		}
		computeBounds();
		Actor.cameraTarget = this;

		switch (state) {
		case 1:
			if (!isFacingTarget(Game.anchorSprite)) {
				facingLeft = !(facingLeft);
			}
			resolvePlayerHit();
			if (timer-- <= 0 && hitCount != 450) {
				facingLeft = (rangeLeft < posX);
				setAnim(4);
			}
			break;
		case 2:
			spawnId = hitCount;
			if (isAnimDone()) {
				if (hitCount < 45) {
					if (!isFacingTarget(Game.anchorSprite)) {
						facingLeft = !(facingLeft);
					}
					Game.anchorSprite.facingLeft = !(facingLeft);
					setAnim(18);
				} else {
					facingLeft = (rangeLeft < posX);
					setAnim(4);
				}
			}
			break;
		case 3:
			if (isAnimDone()) {
				timer = 25;
				setAnim(1);
			}
			break;
		case 4:
			// Velocities are in 1/256 pixel, so 8*256 moves 8 px a frame after the >> 8.
			velX = facingLeft ? -8 * 256 : 8 * 256;
			// overshoot is true when the next step would land farther from rangeLeft than now. The
			// actor then snaps exactly onto rangeLeft.
			overshoot = (Math.abs(posX + (velX >> 8) - rangeLeft) > Math.abs(posX - rangeLeft));
			if (overshoot) {
				posX = rangeLeft;

				// This lifts the actor by 120 px, five tiles of 24.
				pixelY -= 24 * 5;
				setAnim(5);
			}
			break;
		case 5:
			accelY = accelX = velY = velX = 0;
			if (isAnimDone()) {
				posX += facingLeft ? -90 : 90;
				timer = 15;
				spawnDelay = Game.randomRange(1, 3);
				// Below 225 energy, the alternate attack (7) is chosen, and it also spawns a child
				// effect.
				setAnim((hitCount < 225 ? 7 : 6));
				if (state == 7) {
					spawnChildAt(2, facingLeft, posX, pixelY);
				}
			}
			break;
		case 6:
		case 7:
			accelY = accelX = velY = velX = 0;
			if (facingLeft) {
				if (Game.getTile(bounds[0] / 24, pixelY / 24) < 12) {
					posX -= 12;
				}
			} else {
				if (Game.getTile(bounds[2] / 24, pixelY / 24) < 12) {
					posX += 12;
				}
			}
			if (timer-- <= 0) {
				target = null;
				if (--spawnDelay == 0) {
					facingLeft = !(facingLeft);
					setAnim(8);
				} else {
					posX += (facingLeft ? 90 : -90);
					timer = 15;
					setAnim(9);
				}
			}
			break;
		case 8:
			accelY = 6 * 256;
			if (frameIndex == 1) {
				if (health == 0) {
					velX = facingLeft ? -13 * 256 : 13 * 256;
					velY = -17 * 256;
				}
			}
			// The actor homes on attachedActor only when prevState is 7; otherwise it homes on the
			// player.
			int targetX = (prevState == 7 ? attachedActor.posX : Game.anchorSprite.posX);
			overshoot = (Math.abs(posX + (velX >> 8) - targetX) > Math.abs(posX - targetX));
			if (overshoot) {
				velX = 0;
			}
			if (isAnimDone()) {
				setAnim(hitCount < 225 ? 11 : 10);
				if (state == 11) {
					spawnChildAt(3, facingLeft, posX, pixelY);
				}
			}
			break;
		case 9:
			accelY = accelX = velY = velX = 0;
			if (isAnimDone()) {
				facingLeft = !(facingLeft);
				posX += facingLeft ? -90 : 90;
				setAnim(hitCount < 225 ? 7 : 6);
				if (state == 7) {
					spawnChildAt(2, facingLeft, posX, pixelY);
				}
			}
			break;
		// Case 11 keeps its child positioned and then falls through into case 10 on purpose.
		case 11:
			spawnChildAt(3, facingLeft, posX, pixelY);
		case 10:
			accelY = 6 * 256;
			targetX = (state == 11 ? attachedActor.posX : Game.anchorSprite.posX);
			overshoot = (Math.abs(posX + (velX >> 8) - targetX) > Math.abs(posX - targetX));
			if (overshoot) {
				velX = 0;
			}
			if (boxesOverlap(Game.anchorSprite.bounds, bounds)) {
				Game.anchorSprite.onEvent(4, 0, 0, this);
			}
			if (spawned != null) {
				spawned.posX = posX;
				spawned.pixelY = pixelY;
			}
			// landed once one of the three tiles below is solid
			if (Game.getTile(posX / 24, pixelY / 24) >= 18 || Game.getTile(posX / 24, pixelY / 24 + 1) >= 18
					|| Game.getTile(posX / 24, pixelY / 24 + 2) >= 18) {
				// If the solid tile is one or two rows below, the actor drops by that many tiles
				// before snapping, so it lands on the first solid row.
				if (Game.getTile(posX / 24, pixelY / 24) < 18) {
					if (Game.getTile(posX / 24, pixelY / 24 + 1) >= 18) {
						pixelY += 24;
					} else if (Game.getTile(posX / 24, pixelY / 24 + 2) >= 18) {
						pixelY += 2 * 24;
					}
				}
				// This snaps to the top of the tile plus 1, e.g. pixelY 50 becomes 48 + 1 = 49.
				pixelY = pixelY / 24 * 24 + 1;
				accelY = accelX = velY = velX = 0;
				// The landing of case 11 emits two identical effects, one facing each way.
				if (state == 11) {
					target = null;
					initEffect(8, 7, 4, 201);
					spawned.facingLeft = false;
					spawned.fixedX = posX << 8;
					spawned.posY = pixelY << 8;
					spawned.posX = posX;
					spawned.pixelY = pixelY;
					spawned.velY = spawned.velX = spawned.accelX = spawned.accelY = 0;
					spawned.computeBounds();
					Game.addActor(spawned);
					initEffect(8, 7, 4, 201);
					spawned.facingLeft = true;
					spawned.fixedX = posX << 8;
					spawned.posY = pixelY << 8;
					spawned.posX = posX;
					spawned.pixelY = pixelY;
					spawned.velY = spawned.velX = spawned.accelX = spawned.accelY = 0;
					spawned.computeBounds();
					Game.addActor(spawned);
				}
				setAnim(14);
			}
			break;
		case 14:
			resolvePlayerHit();
			if (isAnimDone()) {
				facingLeft = (rangeLeft < posX);
				setAnim(4);
			}
			break;
		case 16:
			hitCount = 0;
			if (isAnimDone()) {
				setAnim(17);
				endLock();
				spawnCounter = 2;
			}
			break;
		case 17:
			// Bit 0x20 makes this spawn happen once; bit 0x40 is set with it.
			if ((flags & 0x20) == 0) {
				cameraTarget = null;
				flags |= 0x40;
				flags |= 0x20;
				initEffect(16, 15, 11, 201);
				spawned.facingLeft = false;
				// This mirrors the player's x about this actor: actor at 200 and player at 150
				// gives 250.
				spawned.posX = posX + (posX - Game.anchorSprite.posX);
				spawned.pixelY = pixelY - 40;
				spawned.velY = spawned.velX = spawned.accelX = spawned.accelY = 0;
				spawned.computeBounds();
				Game.addActor(spawned);
			}
			break;
		case 18:
			if (isAnimDone()) {
				setAnim(19);
				if (!Game.anchorSprite.isFacingTarget(this)) {
					Game.anchorSprite.facingLeft = !(Game.anchorSprite.facingLeft);
				}
				Game.anchorSprite.setAnim(152);
				Game.anchorSprite.velY = Game.anchorSprite.accelX = 0;
				Game.anchorSprite.velX = 0;
				spawnAtTarget(17, 35);
				// alertLevel2 is reused here as a countdown that the next state checks for 0.
				alertLevel2 = 20;
			}
			break;
		case 19:
			if (alertLevel2 == 0) {
				if (target != null)
					releaseChild();
				// The player is pushed toward this actor at 16 px per frame (4 * 1024 in 1/256 px).
				Game.anchorSprite.velX = posX > Game.anchorSprite.posX ? 4 * 1024 : -4 * 1024;
				if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
					setAnim(21);
					Game.anchorSprite.onEvent(4, 0, 0, this);
					Game.anchorSprite.velY = Game.anchorSprite.accelX = 0;
					Game.anchorSprite.velX = 0;
				}
			} else {
				// Until the level is 0, accumulateSightAlert raises it on a key press and lowers it
				// otherwise; reaching 40 sends the actor to state 20.
				if (accumulateSightAlert(65568)) {
					setAnim(20);
					startLock(4);
				}
			}
			break;
		case 20:
			if (target != null)
				releaseChild();
			velX = posX > Game.anchorSprite.posX ? -4 * 1024 : 4 * 1024;
			if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
				spawnEffect(1);
				velX = 0;
				setAnim(16);
				Game.anchorSprite.setAnim(57);
			}
			break;
		case 21:
			if (isAnimDone()) {
				facingLeft = (rangeLeft < posX);
				setAnim(4);
			}
			break;
		case 23:
			if (isAnimDone()) {
				setAnim(1);
			}
			break;
		default:
			break;
		}
	}

	private void runMoveStates() {
		boolean threatened = false;

		if (boxesOverlap(Game.anchorSprite.bounds, bounds)) {
			Game.targetShown = true;
			Game.targetBounds = bounds;
		} else {
			Game.targetShown = false;
		}

		if (isInView())
			flags |= 16;

		computeBounds();
		Actor.cameraTarget = this;

		if (target != null && target.isAnimDone())
			releaseChild();

		// Fall speed is capped at 5*1024.
		if (velY > 5 * 1024) {
			velY = 5 * 1024;
		}
		// angle2 records the player's floor height once, the first time standingOnSolid is set, and
		// is reused when landing in case 37.
		if (angle2 == 0 && Actor.standingOnSolid) {
			angle2 = Game.anchorSprite.pixelY;
		}

		// Any kind-4 actor in state 71 that touches this one knocks it into the falling state 37.
		// Other kind-4 actors that overlap count as a threat only when they lie ahead in the
		// facing direction.
		for (int i = 0; i < Game.numActors; i++) {
			if (Game.actors[i].kind == 4 && boxesOverlap(Game.actors[i].bounds, bounds)) {
				if (Game.actors[i].state == 71 && state != 37) {
					rangeRight = pixelY;
					setAnim(37);
					velY = 10 * 256;
					accelY = 6 * 256;
					accelX = 0;
					velX = 0;
				} else if (Game.actors[i].state != 71) {
					if ((facingLeft && bounds[2] < Game.actors[i].bounds[2])
							|| (!facingLeft && bounds[0] > Game.actors[i].bounds[0])) {
						threatened = true;
					}
				}
			}
		}

		switch (state) {
		case 24:
			if (rangeLeft == 0) {
				setAnim(33);
				return;
			}
			if (!isFacingTarget(Game.anchorSprite)) {
				facingLeft = !(facingLeft);
			}// 是否面向妙蛙
			resolvePlayerHit();
			timer++;
			// Every 10 ticks the actor alternates between attacks 29 and 31. Adding 5 puts the
			// timer out of step so that the attack state's countdown lands on a multiple of 10
			// again.
			if (timer % 10 == 0) {
				if ((timer / 10) % 2 == 1) {
					setAnim(29);
				} else {
					setAnim(31);
				}

				timer += 5; // 這邊打手分配的地方
			}
			break;
		case 25:
			velX = facingLeft ? -9 * 256 : 9 * 256;
			if (rangeLeft == 1) {
				if (!isInView()) {
					pixelY = rangeRight;
					facingLeft = !(posX <= (Game.cameraX + 120));
					rangeLeft = 0;
					spawnId = hitCount;
					if (spawnDelay == 1) {
						angleVel = 0;
						return;
					}
					break;
				}
			}
			if (rangeLeft == 0) {
				if (threatened) {
					if (isInView()) {
						if (spawnDelay == 0) {
							facingLeft = !(facingLeft);
							velX = 0;
							setAnim(36);
							return;
						}
					}
				}
				if (spawnDelay == 1) {
					if (turnTicks == 0) {
						// The check is for being within 8 px of screen center, cameraX + 120.
						if (posX >= (Game.cameraX + 120 - 8) && posX <= (Game.cameraX + 120 + 8)) {
							velX = 0;
							setAnim(34);
							return;
						}
					} else if ((facingLeft && Game.getTile(bounds[0] / 24, bounds[3] / 24 - 1) == 20)
							|| (!facingLeft && Game.getTile(bounds[2] / 24, bounds[3] / 24 - 1) == 20)) {
						setAnim(36);
						velX = 0;
						turnTicks = 0;
						return;
					}
				}
			}
			break;
		case 26:
			if (isAnimDone()) {
				setAnim(24);
				// This rounds the timer down to a multiple of 10, e.g. 37 becomes 30, to keep the
				// tick phase of case 24 aligned.
				timer -= (timer % 10);
			}
			break;
		case 27:
			if (frameIndex == 1) {
				spawnEffect(1);
				spawnCounter = 2;
				Actor helper;
				if (rangeBottom != -1) {
					helper = Game.findActor(rangeBottom);
					if (helper != null) {
						helper.setAnim(0);// idle
						helper.zOrder = 200;
						helper.facingLeft = false;
						// The helper is placed 50 px from the player, on the side toward screen
						// center.
						if (Game.anchorSprite.posX - Game.cameraX > 120) {
							helper.posX = Game.anchorSprite.posX - 50;
						} else {
							helper.posX = Game.anchorSprite.posX + 50;
						}
						helper.pixelY = pixelY - 40;
						helper.accelY = helper.velX = helper.velY = helper.accelX = 0;
					}
				}
				initEffect(14, 13, 28, 201);
				spawned.facingLeft = true;
				spawned.fixedX = Game.anchorSprite.posX << 8;
				spawned.posY = (Game.anchorSprite.pixelY - 80) << 8;
				spawned.posX = Game.anchorSprite.posX;
				spawned.pixelY = Game.anchorSprite.pixelY - 80;
				spawned.accelX = spawned.velY = spawned.velX = spawned.accelY = 0;
				Game.addActor(spawned);
			}
			if (isAnimDone()) {
				cameraTarget = null;
				flags |= 0x40;
				flags &= ~16;
			}
			break;
		case 29:
		case 31:
			resolvePlayerHit();
			if (target == null)
				spawnAt(8, 7, state == 29 ? 12 : 13, zOrder - 1);
			target.facingLeft = facingLeft;
			target.posX = posX;
			target.pixelY = pixelY;
			--timer;
			// The state check is always true inside these cases. state + 1 moves 29 to 30 and 31
			// to 32.
			if (timer % 10 == 0 && (state == 29 || state == 31))
				setAnim(state + 1);
			break;
		case 30:
		case 32:
			if (isAnimDone()) {
				setAnim(24);
				timer -= (timer % 10);
				initEffect(16, 15, 21, 201);
				spawned.facingLeft = facingLeft;
				spawned.fixedX = hitBox[0] << 8;
				spawned.posY = hitBox[1] << 8;
				spawned.posX = hitBox[0];
				spawned.pixelY = hitBox[1];
				spawned.accelX = spawned.accelY = 0;
				spawned.velY = 0;
				spawned.velX = spawned.facingLeft ? -12 * 256 : 12 * 256;
				spawned.computeBounds();
				Game.addActor(spawned);
			}
			break;
		case 33:
			velX = facingLeft ? -9 * 256 : 9 * 256;
			if ((facingLeft && Game.getTile(bounds[0] / 24, bounds[3] / 24 - 1) == 20)
					|| (!facingLeft && Game.getTile(bounds[2] / 24, bounds[3] / 24 - 1) == 20)) {
				setAnim(36);
				velX = 0;
			}
			// One falling effect is dropped every sixth frame while the actor runs.
			if (Game.screenFrames % 6 == 0) {
				initEffect(16, 15, 20, 201);
				spawned.facingLeft = false;
				spawned.fixedX = hitBox[0] << 8;
				spawned.posY = hitBox[1] << 8;
				spawned.posX = hitBox[0];
				spawned.pixelY = hitBox[1];
				spawned.accelX = spawned.accelY = spawned.velX = 0;
				spawned.velY = 14 * 256;
				spawned.computeBounds();
				Game.addActor(spawned);
			}
			break;
		case 34:
			if (target == null)
				spawnAt(8, 7, 11, zOrder - 1);
			target.facingLeft = facingLeft;
			target.posX = posX;
			target.pixelY = pixelY;
			if (isAnimDone()) {
				setAnim(35);
			}
			break;
		case 35:
			if (isAnimDone()) {
				initEffect(16, 15, 22, 201);
				spawned.facingLeft = false;
				spawned.fixedX = hitBox[0] << 8;
				spawned.posY = hitBox[1] << 8;
				spawned.posX = hitBox[0];
				spawned.pixelY = hitBox[1];
				spawned.accelX = spawned.accelY = spawned.velX = 0;
				spawned.velY = 14 * 256;
				spawned.computeBounds();
				Game.addActor(spawned);
				turnTicks++;
				// Two strikes are needed, or three once energy falls below 150.
				if (turnTicks < 2 + ((hitCount < 150) ? 1 : 0)) {
					setAnim(34);
				} else {
					if (Game.randomRange(0, 100) < 50) {
						facingLeft = !(facingLeft);
					}
					setAnim(25);
				}
			}
			break;

		case 37:
			if (Game.getTile(bounds[2] / 24, bounds[3] / 24) == 20) {
				if (bounds[3] > Game.anchorSprite.bounds[1]
						&& bounds[3] > Game.cameraY + 285) {
					setAnim(38);
					velY = 0;
					accelY = 0;
					pixelY = angle2;
					rangeLeft = 1;
				}
			}
			break;
		case 36:
			if (isAnimDone()) {
				// When spawnDelay is 1, the animation replays two extra times (counted in angleVel)
				// before the actor moves on.
				if (angleVel < 2 && spawnDelay == 1) {
					angleVel++;
					break;
				}
				// Above 300 energy the actor returns to the fire state; otherwise it starts the
				// run state and sets spawnDelay to 1.
				if (hitCount > 300) {
					setAnim(33);
				} else {
					setAnim(25);
					spawnDelay = 1;
				}
				facingLeft = !(facingLeft);
				angleVel = 0;
			}
			break;
		case 38:
			if (isAnimDone()) {
				timer = 9;
				setAnim(24);
			}
			break;
		}
	}


    private void updateBoss() {
        if (isInView()) flags |= 16;

        boolean alerted = false;
        boolean playerInCover = false;
        boolean overCover = false;
        // The cover tests only apply while the player's contact (his cover) is kind 10 in state 15.
        if (Game.anchorSprite.attachedActor != null && Game.anchorSprite.attachedActor.kind == 10 && Game.anchorSprite.attachedActor.state == 15) {
            playerInCover = boxesOverlap(Game.anchorSprite.attachedActor.bounds, Game.anchorSprite.bounds);
            // True when this actor's x lies within the contact's horizontal span, inclusive of
            // both edges.
            overCover = posX >= Game.anchorSprite.attachedActor.bounds[0] && posX <= Game.anchorSprite.attachedActor.bounds[2];
        }

        computeBounds();
        // cameraTarget must point at this actor before evaluateEnemy and the state cases. Case 13
        // writes spawnId through it, and case 17 clears it.
        cameraTarget = this;
        mode = evaluateEnemy();

        switch (state) {
            case 1:
                alerted = true;
                if (!isFacingTarget(Game.anchorSprite)) facingLeft = !facingLeft;
                if (mode != 0) {
                    setAnim(4);
                }
                break;

            case 2:
            case 16:
                alerted = true;
                if (!isFacingTarget(Game.anchorSprite)) {
                    if (state == 16) {
                        setAnim(2);
                        velX = 0;
                    }
                    facingLeft = !facingLeft;
                }

                if (mode == 6 || (mode > 3 && state == 2)) {
                    velX = 0;
                    if (Game.randomRange(0, 2) == 0) setAnim(5);
                    else                        setAnim(16);
                } else if (playerInCover) {
                    if (overCover) {
                        if (state == 16) velX = facingLeft ? 512 : -512;
                        else             velX = facingLeft ? -1024 : 1024;
                    } else {
                        if (state == 16) {
                            if (Game.randomRange(0, 2) == 1) {
                                setAnim(12);
                                velX = 0;
                            } else {
                                setAnim(2);
                                velX = facingLeft ? -1024 : 1024;
                            }
                        } else {
                            accelY = 0;
                            accelX = 0;
                            velY = 0;
                            velX = 0;
                            // Snap onto whichever horizontal edge of the contact's bounds is
                            // nearer to this actor.
                            if (Math.abs(Game.anchorSprite.attachedActor.bounds[0] - posX) < Math.abs(Game.anchorSprite.attachedActor.bounds[2] - posX)) {
                                posX = Game.anchorSprite.attachedActor.bounds[0];
                            } else {
                                posX = Game.anchorSprite.attachedActor.bounds[2];
                            }
                            if (isGroundState(Game.anchorSprite.state)) pixelY = Game.anchorSprite.pixelY;
                            setAnim(11);
                        }
                    }
                } else {
                    if (overCover) {
                        // rangeLeft and rangeRight are reused by state 3: rangeLeft is the x to run
                        // to, and rangeRight is the state to enter on arrival.
                        rangeLeft = Game.anchorSprite.attachedActor.bounds[posX < Game.anchorSprite.posX ? 0 : 2];
                        rangeRight = 12;
                        facingLeft = posX < Game.anchorSprite.posX;
                        setAnim(3);
                    } else {
                        setAnim(12);
                    }
                }

                // The distance is in whole 24-pixel tiles. A 144-pixel gap gives 6, which is
                // enough to stop backing off, while 120 pixels gives 5, which is not.
                if (state == 16 && Math.abs(Game.anchorSprite.posX - posX) / 24 > 5) {
                    setAnim(2);
                }
                break;

            case 3:
                // run towards rangeLeft, then switch to the state held in rangeRight
                velX = facingLeft ? -2048 : 2048;
                // The arrival test depends on the direction. Moving left it waits for posX to pass
                // below rangeLeft; moving right, above it.
                if (facingLeft ? posX < rangeLeft : posX > rangeLeft) {
                    accelY = 0;
                    velY = 0;
                    accelX = 0;
                    velX = 0;
                    setAnim(rangeRight);
                }
                break;

            case 4:
                alerted = true;
                if (isAnimDone()) {
                    if (playerInCover) {
                        if (overCover) {
                            setAnim(2);
                        } else {
                            accelY = 0;
                            accelX = 0;
                            velY = 0;
                            velX = 0;
                            if (Game.randomRange(0, 2) == 1) posX = Game.anchorSprite.attachedActor.bounds[0];
                            else                        posX = Game.anchorSprite.attachedActor.bounds[2];
                            if (isGroundState(Game.anchorSprite.state)) pixelY = Game.anchorSprite.pixelY;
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
                    int roll = Game.randomRange(0, 10);
                    if (roll < 2) { setAnim(7); computeBounds(); }
                    else {
                        if (roll >= 4) { setAnim(16); break; }
                        setAnim(8); computeBounds();
                    }
                }
            case 7:
            case 8:
                alerted = true;
                if (boxesOverlap(hitBox, Game.anchorSprite.bounds)) {
                    // The player's hit timer is only started when tickCount is 0.
                    if (tickCount == 0) setTimer(3);
                    if ((state == 5 || state == 6) && Game.anchorSprite.isFacingTarget(this)
                            && Game.isKeyDown(49412)) {
                        Game.anchorSprite.onEvent(34, 0, 0, this);
                    } else {
                        if (isJumpState(Game.anchorSprite.state)) Game.anchorSprite.onEvent(20, 0, 0, this);
                        else                                Game.anchorSprite.onEvent(4, 0, 0, this);
                    }
                }
                if (isAnimDone()) {
                    if (playerInCover) setAnim(16);
                    else           setAnim(16);
                }
                break;

            case 9:
                if (isAnimDone()) setAnim(2);
                break;

            case 10:
                // rangeBottom holds the energy value at the last retreat. Once more than 180 energy has
                // been lost since then, the mark is reset and the actor runs toward the contact's
                // contact.
                if (rangeBottom - hitCount > 180) {
                    rangeBottom = hitCount;
                    if (Game.anchorSprite.attachedActor != null && Game.anchorSprite.attachedActor.attachedActor != null) {
                        rangeLeft = Game.anchorSprite.attachedActor.attachedActor.posX;
                        rangeRight = 13;
                        setAnim(3);
                        break;
                    }
                }
                if (isAnimDone()) setAnim(2);
                break;

            case 11:
                if (isAnimDone()) {
                    if (isGroundState(Game.anchorSprite.state)) pixelY = Game.anchorSprite.pixelY;
                    setAnim(2);
                }
                break;

            case 12:
                if (isAnimDone()) {
                    if (Game.anchorSprite.attachedActor != null) {
                        if (Math.abs(Game.anchorSprite.attachedActor.bounds[0] - posX) < Math.abs(Game.anchorSprite.attachedActor.bounds[2] - posX)) {
                            posX = Game.anchorSprite.attachedActor.bounds[0] - 80;
                        } else {
                            posX = Game.anchorSprite.attachedActor.bounds[2] + 80;
                        }
                    }
                    // 30 frames pass in state 15 before the next teleport-style reposition.
                    timer = 30;
                    setAnim(15);
                }
                break;

            case 13:
                if (isAnimDone()) {
                    if (Game.anchorSprite.attachedActor != null && Game.anchorSprite.attachedActor.attachedActor != null) {
                        Game.anchorSprite.attachedActor.attachedActor.setAnim(1);
                    }
                    // Each message shows once: spawnId moves from 0 or 1 to 2.
                    if (spawnId == 1 || spawnId == 0) {
                        cameraTarget.spawnId = 2;
                        if (Game.loadTextLines(2, 0, 40, -1)) {
                            Game.setScreen(21);
                        }
                    }
                    timer = 30;
                    setAnim(15);
                }
                break;

            case 14:
                if (boxesOverlap(hitBox, Game.anchorSprite.bounds)) {
                    if (tickCount == 0) setTimer(3);
                    if (isJumpState(Game.anchorSprite.state)) Game.anchorSprite.onEvent(20, 0, 0, this);
                    else                                Game.anchorSprite.onEvent(4, 0, 0, this);
                }
                if (isAnimDone()) setAnim(15);
                break;

            case 15:
                // The first entry into state 15 raises spawnId to 1 and shows its message once.
                if (spawnId == 0) {
                    spawnId = 1;
                    if (Game.loadTextLines(2, 0, 38, 39)) Game.setScreen(21);
                }

                if (playerInCover) {
                    if (timer == 0) {
                        accelY = 0;
                        accelX = 0;
                        velY = 0;
                        velX = 0;
                        if (Math.abs(Game.anchorSprite.attachedActor.bounds[0] - posX) < Math.abs(Game.anchorSprite.attachedActor.bounds[2] - posX)) {
                            posX = Game.anchorSprite.attachedActor.bounds[0];
                        } else {
                            posX = Game.anchorSprite.attachedActor.bounds[2];
                        }
                        if (isGroundState(Game.anchorSprite.state)) pixelY = Game.anchorSprite.pixelY;
                        setAnim(11);
                    } else {
                        timer--;
                    }
                } else {
                    if (timer == 0) {
                        // 50 frames of state 15 pass before the next drop onto the player's x.
                        timer = 50;
                        accelY = 0;
                        accelX = 0;
                        velY = 0;
                        velX = 0;
                        posX = Game.anchorSprite.posX;
                        if (isGroundState(Game.anchorSprite.state)) pixelY = Game.anchorSprite.pixelY;
                        setAnim(14);
                    } else {
                        timer--;
                    }
                }
                break;

            case 17:
                if (isAnimDone()) {
                    flags |= 64;
                    if (Game.loadTextLines(3, 0, 41, 42)) Game.setScreen(21);
                    cameraTarget = null;
                }
                break;
        }

        if (alerted && boxesOverlap(bounds, Game.anchorSprite.hitBox)) {
            // A higher energy raises the low end of the first roll. The player is then repelled
            // (the first branch) less often, and a hit lands more often.
            if (Game.randomRange(hitCount, 450) < Game.randomRange(0, 450)) {
                Game.anchorSprite.setAnim(10);
                setAnim(9);
            } else {
                // Damage is indexed by difficulty, which must stay within 0..2. Difficulty 1 takes
                // 40 per hit.
                hitCount -= strikeDamage[Game.difficultyLevel];
                if (hitCount <= 0) {
                    setAnim(17);
                    Game.playTrack(14);
                } else {
                    Game.anchorSprite.clearTimer();
                    Game.anchorSprite.setTimer(3);
                    setAnim(10);
                    Game.playTrack(14);
                }
            }
        }

        // The player is only pulled into facing this actor within 96 pixels (4 tiles) vertically.
        // States 0, 14 and 15 never trigger it.
        if (state != 0 && state != 15 && state != 14
                && Math.abs(pixelY - Game.anchorSprite.pixelY) < 96) {
            Game.anchorSprite.onEvent(32, 0, 0, this);
            Game.alertTimer = 60;
            if (!Game.anchorSprite.isFacingTarget(this)) {
                Game.anchorSprite.facingLeft = !Game.anchorSprite.facingLeft;
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                Game.anchorSprite.computeBounds();
            }
        } else {
            Game.alertTimer = 0;
        }
    }

    private void handleInteraction() {
        // A scroll limit is released only while it still equals this actor's own edge, so a limit
        // set by another actor is kept. These checks run before the view test below, so they also
        // run when this actor is off screen.
        if (rangeBottom == 10 && bounds[0] == Game.cameraMinX) Game.cameraMinX = 0;
        if (rangeBottom == 11 && bounds[2] == Game.cameraMaxX) Game.cameraMaxX = 0;
        if (rangeBottom == 12 && bounds[1] == Game.cameraMinY) Game.cameraMinY = 0;
        if (rangeBottom == 13 && bounds[3] == Game.cameraMaxY) Game.cameraMaxY = 0;

        if (!boxesOverlap(bounds, Game.cameraBounds)) return;

        Actor player = Game.anchorSprite;
        // While player status bit 32 is set, the partner is the one tested for interactions.
        if ((Game.anchorSprite.alertLevel & 32) != 0) player = Game.partner;

        if (rangeBottom == 1 && !boxesOverlap(player.bounds, hitBox)) return;

        switch (rangeBottom) {
            case 0:
            case 2:
                if (boxesOverlap(player.bounds, bounds) && player.state != 83) {
                    Game.setInteraction(this);
                } else if (Game.currentTarget != null && !boxesOverlap(player.bounds, Game.currentTarget.bounds)) {
                    Game.clearInteraction();
                }
                if (boxesOverlap(player.bounds, bounds) && Game.currentTarget != null
                        && Game.findActor(Game.currentTarget.spawnId) != null
                        && isSafeTarget(Game.findActor(Game.currentTarget.spawnId))) {
                    // Returning right after removal keeps the rest of this method from touching a
                    // removed actor.
                    Game.clearInteraction(); Game.removeActor(this); return;
                }
                break;

            case 1:
                if (Game.currentTarget == null && boxesOverlap(player.bounds, hitBox)) {
                    Game.setInteraction(this);
                }
                if (Game.currentTarget != null && isSafeTarget(Game.findActor(Game.currentTarget.spawnId))) {
                    Game.clearInteraction(); Game.removeActor(this); return;
                }
                break;

            case 3:
                if (boxesOverlap(player.bounds, bounds)) {
                    // The camera is offset by the hitBox corner's distance from this actor's
                    // position. A zero distance leaves that axis unchanged.
                    if (hitBox[2] - posX != 0) Game.cameraX = Game.cameraFocus.posX - (hitBox[2] - posX);
                    if (hitBox[3] - pixelY != 0) Game.cameraY = Game.cameraFocus.pixelY - (hitBox[3] - pixelY);
                    Game.removeActor(this); return;
                }
                break;

            case 10:
                if (boxesOverlap(bounds, Game.cameraBounds)) Game.cameraMinX = bounds[0];
                break;
            case 11:
                if (boxesOverlap(bounds, Game.cameraBounds)) Game.cameraMaxX = bounds[2];
                break;
            case 12:
                if (boxesOverlap(bounds, Game.cameraBounds)) Game.cameraMinY = bounds[1];
                break;
            case 13:
                if (boxesOverlap(bounds, Game.cameraBounds)) Game.cameraMaxY = bounds[3];
                break;
        }
    }

    private boolean isSafeTarget(Actor a) {
        // A missing actor counts as already satisfied.
        if (a == null) return true;
        if (a.kind == 7 && a.state == 23) return true;
        if (a.kind == 11 && (a.state == 43 || a.state == 0)) return true;
        if (a.kind == 21 && a.rangeTop == 0 && a.state == 17) return true;
        if (a.kind == 21 && a.rangeTop == 1 && a.state == 27) return true;
        return false;
    }

    // tiles are 24 pixels; tile values of 12 and above are solid
    private boolean hasWallAhead() {
        // This checks the column one tile ahead, at the three rows directly above the feet row
        // (pixelY/24 - 1 to - 3). Tile values of 12 and above block.
        int n = posX / 24 + (facingLeft ? -1 : 1);
        for (int i = 1; i <= 3; i++) {
            if (Game.getTile(n, pixelY / 24 - i) >= 12) return true;
        }
        return false;
    }

    private boolean hasWallBehind() {
        int n = posX / 24 + (facingLeft ? 1 : -1);
        for (int i = 1; i <= 3; i++) {
            if (Game.getTile(n, pixelY / 24 - i) >= 12) return true;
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
            if (Game.getTile(n, i) >= 12) return true;
        }
        return false;
    }

    private boolean onSpecialTile() {
        if (Game.getTile(posX / 24, pixelY / 24) == 2) return true;
        return false;
    }

    private boolean isWallAhead() {
        int n = posX / 24 + (facingLeft ? -1 : 1);
        return Game.getTile(n, pixelY / 24) >= 12;
    }

    private boolean isWallBehind() {
        int n = posX / 24 + (facingLeft ? 1 : -1);
        return Game.getTile(n, pixelY / 24) >= 12;
    }

    private void updateChase() {
        switch (state) {
            case 3:
                if (boxesOverlap(Game.anchorSprite.bounds, bounds)) setAnim(7);
                break;

            case 5:
                if (boxesOverlap(Game.anchorSprite.bounds, bounds)) {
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
        if (screenDistance <= 0) flags |= 16;
        mode = evaluateEnemy();

        int tile = Game.getTile(posX, (bounds[3] + 1) / 24);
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
                spawnCounter = 2;
                if (isAnimDone()) {
                    setAnim(23);
                    Game.heroShadow = null;
                    enabled = true;
                    Game.alertActors(this);
                }
                // Returning here skips the riding and fight checks below while this actor is going
                // down.
                return;

            case 29:
                // After spawning, execution continues into case 23's handling, so state 29 also
                // clears bit 16 and releases a riding player.
                spawnAlternateChild(18, facingLeft, posX, pixelY);

            case 23:
                flags &= ~16;
                if (Game.anchorSprite.state == 110) Game.anchorSprite.startFall(0);
                return;

            case 24:
                Game.anchorSprite.posX = posX;
                Game.anchorSprite.pixelY = pixelY - 35;
                break;

            case 26:
                Game.anchorSprite.posX = posX;
                Game.anchorSprite.pixelY = pixelY - 67;
                break;

            case 28:
                spawnAlternateChild(17, facingLeft, posX, pixelY);
                if (isAnimDone()) {
                    target = null;
                    spawnEffect(1);
                    spawnCounter = 2;
                    setAnim(29);
                }
                return;
        }

        // the player lands on top of this actor and rides it
        if (state != 22 && state != 26 && mode == 6
                && (Game.anchorSprite.state == 27 || Game.anchorSprite.state == 25
                 || Game.anchorSprite.state == 51 || Game.anchorSprite.state == 43)
                && Game.anchorSprite.bounds[3] < bounds[1] + bounds[3] >> 1) {
            Game.anchorSprite.setAnim(110);
            velY = 0; velX = 0;
            Game.anchorSprite.pixelY = bounds[1];
            // The same precedence applies: this is (left + right) >> 1, the horizontal centre. For
            // example, left 200 and right 248 put the player at x 224.
            Game.anchorSprite.posX = bounds[0] + bounds[2] >> 1;
            // The fixed-point copies carry 8 fractional bits (x 256), so pixelY 120 becomes 30720.
            // They must be rewritten together with posX/pixelY, or the next physics step would move
            // the player back to its old spot.
            Game.anchorSprite.posY = Game.anchorSprite.pixelY << 8;
            Game.anchorSprite.fixedX = Game.anchorSprite.posX << 8;
            if (state >= 25) { setAnim(26); spawnEffect(1); }
            else             { setAnim(24); }
        }

        if (resolvePlayerHit()
                || checkContact()
                || (Game.anchorSprite.attachedActor != null && Game.anchorSprite.attachedActor.kind == 22
                    && boxesOverlap(Game.anchorSprite.attachedActor.bounds, bounds))) {
            if (state >= 25) {
                setAnim(27);
            } else {
                setAnim(22);
                spawnEffect(1);
                spawnCounter = 2;
            }
        }
    }

    private void stopAtWall() {
        int aheadCol = posX / 24 + (facingLeft ? -1 : 1);
        if (Game.getTile(aheadCol, pixelY / 24 - 2) >= 12) velX = 0;
    }

    private void spawnAt(int alertX, int alertY) {
        // Only the resting and walking states 0-5 react. 18 + state % 3 maps them onto 18, 19 or
        // 20.
        if (state != 0 && state != 3 && state != 1 && state != 4
                && state != 2 && state != 5) return;
        Actor probe = new Actor();
        probe.posX = alertX;
        probe.pixelY = alertY;
        probe.computeBounds();
        // The probe is tested against two zones, one ahead reaching 140 and one centred reaching
        // 80 on each side.
        if (inFacingBox(probe, 0, -32, 140, 32)
                || inFacingBox(probe, -80, -32, 80, 32)) {
            setAnim(18 + state % 3);
        }
    }

    private void updatePatrolGuard() {
        dirty = true;

        // While overlapping a kind 10 actor in state 3, this actor copies the player's zOrder plus
        // one and skips its own update.
        for (int i = 0; i < Game.numActors; i++) {
            if (Game.actors[i] != null && Game.actors[i].kind == 10 && Game.actors[i].state == 3) {
                if (boxesOverlap(bounds, Game.actors[i].bounds)) {
                    zOrder = Game.anchorSprite.zOrder + 1;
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
                    if (rangeLeft == rangeRight) {
                        setAnim(15 + state % 3);
                    } else {
                        // rangeLeft and rangeRight are the left and right patrol limits. Equal
                        // limits mean the actor does not patrol.
                        if (posX <= rangeLeft || posX >= rangeRight) {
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
                if ((facingLeft && posX <= rangeLeft)
                        || (!facingLeft && posX >= rangeRight)
                        || hasWallAhead()) {
                    // The pause before walking again is rangeBottom at the left limit and spawnId
                    // at the right limit.
                    timer = facingLeft ? rangeBottom : spawnId;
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
                zOrder = 98;
                break;

            case 18:
            case 19:
            case 20:
                velX = 0;
                if (isAnimDone() || (Game.anchorSprite.alertLevel & 128) != 0) {
                    timer = 30;
                    setAnim(6 + state % 3);
                    facingLeft = posX < Game.anchorSprite.posX;
                }
                return;

            case 24:
                velX = 0;
                playerOverlap = boxesOverlap(Game.anchorSprite.bounds, bounds);
                if (isAnimDone()) flags |= 64;
                break;

            case 25:
                playerOverlap = boxesOverlap(Game.anchorSprite.bounds, bounds);
                // The actor slows gradually. Below 768 a counter-push is applied, and at 192 or
                // less it stops in state 26 for 20 frames.
                if (Math.abs(velX) <= 768) {
                    accelX = facingLeft ? 5 : -5;
                }
                if (Math.abs(velX) <= 192) {
                    setAnim(26);
                    timer = 20;
                }
                if (boxesOverlap(Game.anchorSprite.bounds, bounds)) {
                    Game.anchorSprite.zOrder = 98;
                    zOrder = 99;
                } else {
                    Game.anchorSprite.zOrder = 101;
                }
                if ((facingLeft && posX <= rangeLeft)
                        || (!facingLeft && posX >= rangeRight)
                        || hasWallAhead()) {
                    setAnim(24);
                }
                break;

            case 26:
                velX = 0;
                playerOverlap = boxesOverlap(Game.anchorSprite.bounds, bounds);
                if (boxesOverlap(Game.anchorSprite.bounds, bounds) && timer <= 0) {
                    velX = facingLeft ? -768 : 768;
                    setAnim(25);
                }
                timer--;
                break;
        }

        if (!playerOverlap) {
            stopAtWall();
        } else {
            Game.anchorSprite.onEvent(31, 0, 0, null);
        }
    }

    private void updateInteractionState() {
        switch (state) {
            case 3:
                if (slowMotion) {
                    if (--timer <= 0) {
                        endLock();
                        flags |= 32;
                        Game.removeActor(this);
                    }
                } else if (boxesOverlap(Game.anchorSprite.bounds, bounds)) {
                    startLock(spawnId);
                    if (slowFactor <= 0) slowFactor = 1;
                    // The lock length scales with rangeBottom. For example, 660 gives a timer of 10.
                    timer = rangeBottom / 66;
                }
                break;

            case 4:
                if (Game.anchorSprite.state != 58 && vitals[1] > 0
                        && boxesOverlap(Game.anchorSprite.bounds, bounds)) {
                    // levelSectionTable holds four entries per index, and entries 2 and 3 are the message
                    // pair.
                    if (Game.loadTextLines(3, 1, Game.levelSectionTable[Game.currentLevel*4+2], Game.levelSectionTable[Game.currentLevel*4+3])) {
                        Game.setScreen(21);
                    } else {
                        Game.setScreen(15);
                    }
                }
                break;

            case 8:
                if (boxesOverlap(Game.anchorSprite.bounds, bounds)
                        && (blockAllowed || holder != null
                            || Game.anchorSprite.state == 65)) {
                    Game.anchorSprite.facingLeft = facingLeft;
                    if (facingLeft) Game.anchorSprite.flags |= 1;
                    else            Game.anchorSprite.flags &= ~1;
                    Game.startScript(Game.findScript(spawnDelay));
                    Game.removeActor(this);
                }
                break;

            case 10:
                Game.setScreen(12);
                break;
        }
    }

    /**
     * The lock is shared by all actors through statics. lockTimer 35 runs while slowMotion is set.
     */
    private static void startLock(int count) { slowMotion = true; slowFactor = count; Game.lockTimer = 35; }
    private static void endLock() { slowMotion = false; Game.lockTimer = 0; }

    private void updateTouch() {
        if (state == 5) return;

        if (state == 4) {
            computeBounds();
            if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                Game.anchorSprite.onEvent(4, 0, 0, this);
            }
        }

        if (isAnimDone()) {
            Game.removeActor(this);
        }
    }

    private void updateByType() {
        computeBounds();
        switch (kind) {
            case 11: updateEnemy(); break;
            case 17: updateHostageAi(); break;
            case 23: updateTurret(); break;
            case 32: updateJumpingEnemy(); break;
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
        facingLeft = Game.anchorSprite.posX < posX;
    }

    private boolean updateStunned() {
        // Mode -3 waits idle until the player comes near, then moves to -2.
        if (rangeTop == -3) {
            if (isInView()) rangeTop = -2;
            return true;
        }

        if (hitCount > 0) {
            velY = Game.cameraSpeed;
        }

        // This actor shares the player's zOrder while it is not waiting.
        zOrder = Game.anchorSprite.zOrder;

        // The post-decrement gives n frames of forced gravity for rangeBottom n. Bit 128 is mirrored
        // onto the attached actor while it runs.
        if (rangeBottom-- > 0) {
            velY = Game.cameraSpeed;
            flags |= 128;
            if (body != null) body.flags |= 128;
            return true;
        }

        flags &= ~128;
        if (body != null) body.flags &= ~128;
        return false;
    }


    private void updateChaser() {
        if (dying && !isInView()) {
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
                if (rangeRight >= 0) {
                    // rangeRight stores a vertical offset from the camera while it is 0 or more.
                    // When pixelY gets within 10 units of cameraY + rangeRight, the approach ends
                    // and rangeRight is set to -1, so from then on the actor tracks the player
                    // instead.
                    if (Math.abs(pixelY - (Game.cameraY + rangeRight)) > 10) {
                        if (pixelY < Game.cameraY + rangeRight) {
                            velY += 2048;
                        } else if (pixelY > Game.cameraY + rangeRight) {
                            velY -= 2048;
                        }
                        if (Game.cos(rangeLeft) != 0) {
                            // Steer sideways so the combined motion follows the direction of
                            // rangeLeft: velX = (cameraSpeed - velY) * tan(rangeLeft). The cos check
                            // above prevents dividing by zero when the angle is vertical; in that
                            // case velX keeps its previous value.
                            velX = (Game.cameraSpeed - velY) * Game.sin(rangeLeft) / Game.cos(rangeLeft);
                        }
                        break;
                    }
                    velX = 0;
                    rangeRight = -1;
                    break;
                }
                // This compares the vertical midpoint of the box with the player's top and bottom
                // edges. Example: with bounds[1] = 40 and bounds[3] = 80 the midpoint is 60, so
                // the actor moves down while the player's top edge is above 60 and stops once it
                // is level.
                if (((bounds[1] + bounds[3]) >> 1) < Game.anchorSprite.bounds[1]) {
                    velY += 2048;
                    break;
                }
                if (((bounds[1] + bounds[3]) >> 1) > Game.anchorSprite.bounds[3]) {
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
                    facingLeft = posX >= Game.anchorSprite.posX;
                    if (escapeWall()) {
                        velX = 0;
                        break;
                    }
                    velX = posX < Game.anchorSprite.posX ? -256 : 256;
                    break;
                }
                // After the retreat, the actor turns toward the player and closes in on both axes.
                facingLeft = posX < Game.anchorSprite.posX;
                if (bounds[2] < Game.anchorSprite.bounds[0]) {
                    velX = 256;
                } else if (bounds[0] > Game.anchorSprite.bounds[2]) {
                    velX = -256;
                }
                if (bounds[1] < Game.anchorSprite.bounds[1]) {
                    velY += 2048;
                } else if (bounds[3] > Game.anchorSprite.bounds[3]) {
                    velY -= 2048;
                }
                // The attack starts only within 60 units horizontally and 100 units vertically of
                // the player.
                if (Math.abs(posX - Game.anchorSprite.posX) < 60 && Math.abs(pixelY - Game.anchorSprite.pixelY) < 100) {
                    setAnim(4);
                }
                break;

            case 4:
                velX = 0;
                if (frameIndex > 5) {
                    // From frameIndex 6 onward the actor lunges at 768 toward the player; before that
                    // it stands still.
                    velX = posX - Game.anchorSprite.posX < 0 ? 768 : -768;
                }
                facingLeft = posX >= Game.anchorSprite.posX;

                // A hitBox with equal left and right edges means no active attack frame, so
                // nothing is tested on those frames.
                if (hitBox[0] != hitBox[2] && boxesOverlap(Game.anchorSprite.bounds, hitBox)) {
                    Game.anchorSprite.onEvent(38, 0, 0, this);
                }
                if (isAnimDone()) {
                    // After a completed attack the actor is marked dying and leaves once
                    // isInView() turns false (see the top of the method).
                    dying = true;
                    setAnim(0);
                }
                break;

            default:
                break;
        }

        // A hazard hit or energy at or below zero sends the actor to the fallen state 2. Otherwise
        // a player hit costs 100 energy and causes the flinch state 1.
        if (hitCount > 0 && !hitsHazard()) {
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
        if (dying && !isInView()) {
            Game.removeActor(this);
            return;
        }
        if (updateStunned()) {
            return;
        }

        switch (state) {
            case 13:
                // Once turnTicks reaches 2, spawnId counts down a rise sequence. While blinkTimer
                // lasts, the actor climbs 768 faster than Game.cameraSpeed; after that it matches
                // it, and when spawnId runs out it moves to state 15.
                if (turnTicks >= 2) {
                    if (spawnId-- > 0) {
                        if (blinkTimer-- > 0) {
                            velY = Game.cameraSpeed - 768;
                            break;
                        }
                        velY = Game.cameraSpeed;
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
                if (bounds[2] < Game.anchorSprite.bounds[0]) {
                    velX = 256;
                } else if (bounds[0] > Game.anchorSprite.bounds[2]) {
                    velX = -256;
                }
                if (bounds[1] < Game.anchorSprite.bounds[1]) {
                    velY += 2048;
                } else if (bounds[3] > Game.anchorSprite.bounds[3]) {
                    velY -= 2048;
                }

                // Inside 100 units vertically, velX is reversed so the guard backs away from the
                // player before attacking. The attack is held while the guard is within 10 units
                // horizontally but not yet overlapping.
                if (Math.abs(pixelY - Game.anchorSprite.pixelY) < 100) {
                    if (bounds[2] < Game.anchorSprite.bounds[0]) {
                        velX = -256;
                    } else if (bounds[0] > Game.anchorSprite.bounds[2]) {
                        velX = 256;
                    }
                    if (Math.abs(posX - Game.anchorSprite.posX) <= 10 && !boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                        break;
                    }
                    setAnim(16);
                }
                break;

            case 14:
                if (((bounds[1] + bounds[3]) >> 1) < Game.anchorSprite.bounds[1]) {
                    velY += 2048;
                    break;
                }
                if (((bounds[1] + bounds[3]) >> 1) > Game.anchorSprite.bounds[3]) {
                    velY -= 2048;
                    break;
                }
                setAnim(13);
                break;

            case 15:
                // The actor rises at 2560 per tick until it reaches cameraY + rangeRight, then
                // returns to state 14 with turnTicks cleared.
                if (pixelY > Game.cameraY + rangeRight) {
                    velY -= 2560;
                } else {
                    setAnim(14);
                    turnTicks = 0;
                }
                if (hitBox[0] != hitBox[2] && boxesOverlap(Game.anchorSprite.bounds, hitBox)) {
                    Game.anchorSprite.onEvent(38, 0, 0, this);
                }
                break;

            case 16:
                target = null;
                velX = 0;
                facingLeft = posX >= Game.anchorSprite.posX;
                if (hitBox[0] != hitBox[2] && boxesOverlap(Game.anchorSprite.bounds, hitBox)) {
                    Game.anchorSprite.onEvent(38, 0, 0, this);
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

        // The static current points at a guard standing almost directly above the player (within 5
        // units horizontally, player lower). It is cleared on every other guard update, so with
        // several guards only the last one updated decides its value.
        if (Math.abs(Game.anchorSprite.posX - posX) < 5 && Game.anchorSprite.pixelY - pixelY > 0 && state != 18) {
            current = this;
        } else {
            current = null;
        }

        // A hit does not restart an ongoing flinch (state 17), and it is ignored while the player
        // is in state 6.
        if (state != 17 && takeHitFromPlayer() && Game.anchorSprite.state != 6) {
            setAnim(17);
        }

        separateFromHero();

        if (hitCount <= 0 || hitsHazard()) {
            setAnim(18);
        }
        // The body part is reset to animation 0 every tick before updateBody.
        body.setAnim(0);
        updateBody(true);
    }

    private boolean hitsHazard() {
        for (int i = 0; i < Game.numActors; i++) {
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
            accelX = 0;
            accelY = 0;
            velX = 0;
            velY = 0;
            // Flag 0x40 is set once the fall animation ends; the same pattern in the other updates
            // marks a finished actor.
            flags |= 0x40;
        }

        // Actors with phase -1 are removed once they are 67 units below cameraY + 380.
        if (phase == -1 && pixelY > Game.cameraY + 380 + 67) {
            Game.removeActor(this);
            return true;
        }
        return false;
    }

    private boolean takeHitFromPlayer() {
        if (Game.anchorSprite.hitBox[0] != Game.anchorSprite.hitBox[2] && boxesOverlap(bounds, Game.anchorSprite.hitBox)) {
            // Every tick of overlap with an active player hitBox costs 100 energy, so a long
            // attack frame can hit repeatedly.
            hitCount -= 100;
            return true;
        }
        return false;
    }

    // Keeps the player from walking through this actor.
    private void separateFromHero() {
        if (boxesOverlap(Game.anchorSprite.bounds, bounds)) {
            if (Game.anchorSprite.posX <= posX) {
                // The player is pushed back only in states 0, 1, 7 or 8, or in state 3 while
                // moving toward this actor. The clamp uses half of both widths, so the player's
                // centre ends up exactly touching this box.
                if ((Game.anchorSprite.state == 3 && Game.anchorSprite.facingLeft) || Game.anchorSprite.state == 0 || Game.anchorSprite.state == 1 || Game.anchorSprite.state == 7 || Game.anchorSprite.state == 8) {
                    if (Game.anchorSprite.posX > posX - (Game.anchorSprite.bounds[2] - Game.anchorSprite.bounds[0]) / 2 - (bounds[2] - bounds[0]) / 2) {
                        Game.anchorSprite.posX = posX - (Game.anchorSprite.bounds[2] - Game.anchorSprite.bounds[0]) / 2 - (bounds[2] - bounds[0]) / 2;
                    }
                    Game.anchorSprite.accelX = 0;
                    Game.anchorSprite.velX = 0;
                }
            } else if (Game.anchorSprite.posX > posX && ((Game.anchorSprite.state == 3 && !Game.anchorSprite.facingLeft) || Game.anchorSprite.state == 0 || Game.anchorSprite.state == 1 || Game.anchorSprite.state == 7 || Game.anchorSprite.state == 8)) {
                if (Game.anchorSprite.posX < posX + (Game.anchorSprite.bounds[2] - Game.anchorSprite.bounds[0]) / 2 + (bounds[2] - bounds[0]) / 2) {
                    Game.anchorSprite.posX = posX + (Game.anchorSprite.bounds[2] - Game.anchorSprite.bounds[0]) / 2 + (bounds[2] - bounds[0]) / 2;
                }
                Game.anchorSprite.accelX = 0;
                Game.anchorSprite.velX = 0;
            }
            // The player's bounds are recomputed after the overlap test even if nothing moved, so
            // a later overlap check sees the corrected position.
            Game.anchorSprite.updateBody(true);
        }
    }

    private void updateSoldier() {
        if (dying && !isInView()) {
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
                        facingLeft = posX >= Game.anchorSprite.posX;
                        if (escapeWall()) {
                            velX = 0;
                            break stateLogic;
                        }
                        velX = posX < Game.anchorSprite.posX ? -256 : 256;
                        break stateLogic;
                    }

                    facingLeft = posX < Game.anchorSprite.posX;
                    // The soldier keeps a 50-unit horizontal gap from the player on either side.
                    if (posX < Game.anchorSprite.posX - 50) {
                        velX = 256;
                        break;
                    }
                    if (posX > Game.anchorSprite.posX + 50) {
                        velX = -256;
                    }
                    break;

                case 9:
                    velX = 0;
                    facingLeft = posX >= Game.anchorSprite.posX;
                    if (isAnimDone()) {
                        // This lunge covers a quarter of the gap per tick in 8.8 fixed point.
                        // Example: a 40-unit gap gives (40 << 8) / 4 = 2560. The player's velY is
                        // added so the lunge follows a moving player.
                        velX = ((Game.anchorSprite.posX - posX) << 8) / 4;
                        velY = ((Game.anchorSprite.pixelY - pixelY) << 8) / 4 + Game.anchorSprite.velY;
                        setAnim(10);
                        dying = true;
                    }
                    break stateLogic;

                case 10:
                    if (isAnimDone()) {
                        if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                            velX = 0;
                            velY = Game.anchorSprite.velY;
                            posX = Game.anchorSprite.posX;
                            pixelY = Game.anchorSprite.pixelY - 8;
                            setAnim(12);
                            Game.anchorSprite.onEvent(39, 0, 0, this);
                            // zOrder is set to 101 when the soldier latches onto the player.
                            zOrder = 101;
                        } else {
                            velX = 0;
                            setAnim(11);
                        }
                    }
                    break stateLogic;

                case 12:
                    // While latched, the soldier and its target are pinned to the player each
                    // tick. accumulateAlert(65568) decides when the hold ends in a strike, and
                    // enemyCount running out ends it early.
                    recordIndex = -98;
                    posX = target.posX = Game.anchorSprite.posX;
                    pixelY = Game.anchorSprite.pixelY - 8;
                    target.pixelY = Game.anchorSprite.pixelY - 85;
                    if (accumulateAlert(65568)) {
                        Game.anchorSprite.onEvent(39, 1, 0, this);
                        setAnim(11);
                        break stateLogic;
                    }
                    if (enemyCount <= 0) {
                        Game.anchorSprite.setAnim(2);
                        setAnim(11);
                    }
                    break stateLogic;

                default:
                    break stateLogic;
            }

            // The soldier only attacks when it is within 30 units of the player's height.
            // Otherwise it moves vertically and stays in state 5.
            if (pixelY < Game.anchorSprite.pixelY - 30) {
                velY += 2048;
                setAnim(5);
            } else if (pixelY > Game.anchorSprite.pixelY + 30) {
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

        if (hitCount <= 0) {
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
        // bossActive is static, so one follower leaving clears it for every follower and also clears
        // Game.heroShadow (the lead).
        if (bossActive && !isInView()) {
            bossActive = false;
            Game.removeActor(this);
            Game.heroShadow = null;
            return;
        }
        if (updateStunned()) {
            return;
        }

        switch (state) {
            case 0:
                if (bossActive) {
                    velY -= 2048;
                    break;
                }
                if (pixelY < Game.cameraY + 80) {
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
                if (bossActive) {
                    velY = 0;
                    velX = 0;
                    break;
                }
                if (Game.heroShadow != this) {
                    engageMode = 1;
                    Game.heroShadow = this;
                }
                // moveTicks names the first waypoint actor. When this actor overlaps a waypoint, it
                // moves on along that waypoint's attachedActor chain. The waypoint's rangeBottom gives
                // the speed.
                if (moveTicks != -1 && attachedActor == null) {
                    attachedActor = Game.findActor(moveTicks);
                }
                if (attachedActor != null) {
                    if (killCount > 0) {
                        posX = attachedActor.bounds[0];
                        pixelY = attachedActor.bounds[1];
                    } else {
                        velX = attachedActor.posX - posX > 0 ? attachedActor.rangeBottom : -attachedActor.rangeBottom;
                        if (attachedActor.posX - posX != 0) {
                            // The vertical speed is scaled to the slope toward the waypoint.
                            // Example: velX 512, dx 100, dy 50 adds 256 to velY. The dx check
                            // avoids division by zero.
                            velY += Math.abs(velX) * (attachedActor.pixelY - pixelY) / Math.abs(attachedActor.posX - posX);
                        }
                    }
                }
                if (attachedActor != null && bounds != null && attachedActor.bounds != null && boxesOverlap(attachedActor.bounds, bounds)) {
                    attachedActor = attachedActor.attachedActor;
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
                if (Game.heroShadow == null || engageMode != 2) {
                    // On entering the engage-2 phase, the follower is placed at cameraY + 380 and
                    // rises until it reaches cameraY + 190.
                    pixelY = Game.cameraY + 380;
                    engageMode = 2;
                    Game.heroShadow = this;
                }
                velY -= 2048;
                if (pixelY <= Game.cameraY + 190) {
                    setAnim(7);
                }
                break;

            case 7:
                if (isAnimDone()) {
                    hitCount = 400;
                    setAnim(8);
                }
                break;

            case 8:
                if (moveTicks != -1 && attachedActor == null) {
                    attachedActor = Game.findActor(moveTicks);
                }
                if (attachedActor != null) {
                    velX = attachedActor.posX - posX > 0 ? attachedActor.rangeBottom : -attachedActor.rangeBottom;
                    if (attachedActor.posX - posX != 0) {
                        velY += Math.abs(velX) * (attachedActor.pixelY - pixelY) / Math.abs(attachedActor.posX - posX);
                    }
                }

                if (attachedActor != null && boxesOverlap(attachedActor.bounds, bounds) && attachedActor.turnTicks != 1) {
                    attachedActor = attachedActor.attachedActor;
                }

                if (hitBox[0] != hitBox[2] && boxesOverlap(Game.anchorSprite.bounds, hitBox)) {
                    Game.anchorSprite.onEvent(38, 0, 0, this);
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
                    accelX = 0;
                    accelY = 0;
                    velX = 0;
                    velY = 0;
                    flags |= 0x40;
                }
                if (pixelY > Game.cameraY + 380 + 67) {
                    Game.heroShadow = null;
                    Game.removeActor(this);
                }
                return;

            case 11:
                velX = 0;
                facingLeft = posX - Game.anchorSprite.posX < 0;
                // A projectile is spawned on every tick that has an active hitBox, at the centre
                // of the hitBox.
                if (hitBox[0] != hitBox[2]) {
                    initEffect(12, 11, 16, 200);
                    spawned.phase = -1;
                    spawned.facingLeft = facingLeft;
                    spawned.posX = (hitBox[0] + hitBox[2]) >> 1;
                    spawned.pixelY = (hitBox[1] + hitBox[3]) >> 1;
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
                facingLeft = posX - Game.anchorSprite.posX < 0;
                if (target == null) {
                    spawnAt(14, 13, 8, 302);
                }
                if (target != null) {
                    target.facingLeft = false;
                    target.posX = posX;
                    target.pixelY = pixelY - 100;
                }
                if (isAnimDone()) {
                    target = null;
                    setAnim(11);
                }
                break;

            case 13:
                if (accumulateAlert(65568)) {
                    Game.anchorSprite.setAnim(12);
                    hitCount -= 100;
                    setAnim(9);
                    releaseChild();
                    break;
                }
                if (enemyCount <= 0) {
                    Game.anchorSprite.setAnim(0);
                    setAnim(11);
                }
                break;

            default:
                break;
        }

        // When energy is gone, an explosion effect is spawned at the centre of the hitBox and the
        // actor switches to the defeat state 10.
        if (hitCount <= 0) {
            initEffect(28, 28, 15, 201);

            spawned.phase = -1;
            spawned.posX = (hitBox[0] + hitBox[2]) >> 1;
            spawned.pixelY = (hitBox[1] + hitBox[3]) >> 1;
            spawned.velX = 0;
            spawned.velY = velY;
            spawned.computeBounds();
            spawned.flags |= 0x10;
            Game.addActor(spawned);

            setAnim(10);
            return;
        }
        if (engageMode == 2 && boxesOverlap(Game.anchorSprite.hitBox, bounds) && state == 12) {
            setAnim(13);
            Game.anchorSprite.onEvent(41, 0, 0, this);
        } else if (engageMode == 0 && boxesOverlap(Game.anchorSprite.hitBox, bounds) && state != 1) {
            // In engage mode 0, touching the player's attack knocks the player 3840 away from this
            // actor.
            Game.anchorSprite.velX = Game.anchorSprite.posX < posX ? -3840 : 3840;
            Game.anchorSprite.setAnim(13);
            setAnim(1);
        }

        separateFromHero();
        updateBody(true);
    }

    private void updateHostageAi() {
        alertLevel = 1;
        switch (state) {
            case 58:
                // State 58 drops its target and then shares the state 69 setup. Only the animation
                // and child type differ afterwards.
                target = null;
                // falls through
            case 69:
                alertLevel = 0;
                timer = 15;
                velX = 0;
                if (canReach()) {
                    if (state == 69) {
                        spawnChildAt(10, facingLeft, posX, pixelY);
                        setAnim(68);
                    } else {
                        spawnChildAt(9, facingLeft, posX, pixelY);
                        setAnim(64);
                    }
                }
                break;
            case 59:
                target = null;
                velX = 0;
                facingLeft = Game.anchorSprite.posX - posX < 0;
                // The actor nudges forward only when both bottom corners have a tile code below 12
                // in the row just above its feet.
                if (Game.getTile(bounds[0] / 24, bounds[3] / 24 - 1) < 12 && Game.getTile(bounds[2] / 24, bounds[3] / 24 - 1) < 12) {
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
                    Game.anchorSprite.releaseChild();
                    setAnim(61);
                    if (spawnDelay == 1) {
                        initEffect(16, 15, 0, 201);
                        spawned.facingLeft = false;
                        // fixedX and posY carry the effect's position in 8.8 fixed point, in step
                        // with posX and pixelY.
                        spawned.fixedX = (posX - 70) << 8;
                        spawned.posY = (pixelY - 30) << 8;
                        spawned.posX = posX - 70;
                        spawned.pixelY = pixelY - 30;
                        spawned.accelY = 0;
                        spawned.accelX = 0;
                        spawned.velY = 0;
                        spawned.velX = 0;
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
                facingLeft = Game.anchorSprite.posX - posX > 0;
                velX = facingLeft ? -2048 : 2048;
                if (Math.abs(Game.anchorSprite.posX - posX) < 144 && !hasWallAhead() && isWallAhead()) {
                    break;
                }
                facingLeft = Game.anchorSprite.posX - posX < 0;
                velX = 0;
                setAnim(58);
                break;
            case 63:
            case 67:
                if (isAnimDone()) {
                    alertLevel = 0;
                    timer = 15;
                    if (state == 67) {
                        setAnim(69);
                    } else {
                        setAnim(58);
                    }
                    Game.anchorSprite.releaseChild();
                }
                break;
            case 64:
            case 68:
                if (!canReach()) {
                    alertLevel = 0;
                    if (state == 68) {
                        setAnim(69);
                    } else {
                        setAnim(58);
                    }
                    Game.anchorSprite.releaseChild();
                } else if (Math.abs(Game.anchorSprite.posX - posX) < 48 && !hasWallBehind() && isWallBehind()) {
                    facingLeft = Game.anchorSprite.posX - posX < 0;
                    setAnim(66);
                }
                timer--;
                if (isAnimDone()) {
                    flags |= 0x40;
                }
                // Launch the shared projectile once it is free.
                if (timer <= 0 && (Game.heroEffect.flags & 0x80) != 0) {
                    if (state == 68) {
                        setAnim(67);
                    } else {
                        setAnim(63);
                    }
                    flags &= ~0x40;
                    aimStartX = (hitBox[0] + hitBox[2]) << 7;
                    aimStartY = (hitBox[1] + hitBox[3]) << 7;
                    targetX = Game.anchorSprite.posX - posX < 0 ? Game.cameraX << 8 : (Game.cameraX + 240) << 8;
                    targetY = (hitBox[1] + hitBox[3]) << 7;
                    Game.heroEffect.facingLeft = facingLeft;
                    Game.heroEffect.fixedX = aimStartX;
                    Game.heroEffect.posY = aimStartY;
                    Game.heroEffect.posX = aimStartX >> 8;
                    Game.heroEffect.pixelY = aimStartY >> 8;
                    Game.heroEffect.flags &= ~0x80;
                    Game.heroEffect.frameIndex = (Game.approxDistance(targetX - aimStartX, targetY - aimStartY) - 30 + 10) / 20;
                    Game.heroEffect.computeBounds();
                }
                break;
            case 66:
                target = null;
                resolveTiles(true);
                velX = facingLeft ? 512 : -512;
                Game.anchorSprite.releaseChild();
                if (isAnimDone()) {
                    facingLeft = Game.anchorSprite.posX - posX > 0;
                    setAnim(62);
                }
                break;
            case 70:
                target = null;
                if (Game.getTile(posX / 24, pixelY / 24 + 1) == 20) {
                    setAnim(61);
                    accelY = 0;
                    velY = 0;
                }
                break;
            default:
                break;
        }
        // A tile code below 12 under the actor starts a fall (state 70) with accelY 1536. The fall
        // ends in state 70 on tile code 20.
        if (Game.getTile(posX / 24, pixelY / 24) < 12 && state != 70) {
            setAnim(70);
            velX = 0;
            accelY = 1536;
            velY = 5120;
        }
        if (resolvePlayerHit()) {
            // When resolvePlayerHit() returns true, the player's energy is set to 3 and the rest of the
            // update is skipped.
            Game.anchorSprite.hitCount = 3;
            return;
        }
        if (Game.heroShadow == null) {
            flags |= 0x10;
        }
        pushPlayerAside();
        checkBulletHit(65);
    }

    private void checkPlayerHit() {
        if ((state == 45 || state == 10 || state == 15) && tickCount == 0
                && hitBox[0] != hitBox[2] && boxesOverlap(Game.anchorSprite.bounds, hitBox)) {
            // Only states 45, 10 and 15 reach this point, so the state 7 branch never runs.
            if (state == 7 && tickCount == 0) {
                setTimer(3);
            }
            if (Game.anchorSprite.state == 51 || Game.anchorSprite.state == 25) {
                Game.anchorSprite.onEvent(20, waitTicks, 0, this);
            } else {
                Game.anchorSprite.onEvent(4, waitTicks, 0, this);
            }
        }
    }

    private void steerToTarget() {
        flags |= 0x10;
        Game.alertTimer = 60;
        facePlayer();
        int horizontalDist;
        int verticalDist;
        if (anchorX != 0) {
            horizontalDist = Math.abs(anchorX - posX);
            verticalDist = Math.abs(anchorY - pixelY);
            facingLeft = anchorX < posX;
            if (horizontalDist < 12) {
                anchorY = 0;
                anchorX = 0;
                Game.alertTimer = 0;
                alertLevel = 0;
                setAnim(2);
            }
        } else {
            horizontalDist = Math.abs(Game.anchorSprite.posX - posX);
            verticalDist = Math.abs(Game.anchorSprite.pixelY - pixelY);
        }
        // With mode 0 and the player more than 300 units away horizontally or more than 50
        // vertically, a 60-tick give-up timer starts. When it expires or the player is out of
        // range, the alert ends. States 38 and above use a separate animation set.
        if (mode == 0 && (horizontalDist > 300 || verticalDist > 50)) {
            if (timer == 0) {
                timer = 60;
                if (state >= 38) {
                    setAnim(42);
                } else {
                    setAnim(23);
                }
            } else {
                timer--;
                if (timer <= 0 || !isInView()) {
                    flags &= ~0x10;
                    Game.alertTimer = 0;
                    alertLevel = 0;
                    if (flag) {
                        setAnim(state >= 38 ? 38 : 3);
                    } else {
                        setAnim(state >= 38 ? 40 : 2);
                    }
                    flag = false;
                }
            }
        } else if (mode == 6) {
            if (state >= 38) {
                setAnim(42);
                if (timer-- < 0) {
                    setAnim(45);
                }
            } else {
                setAnim(23);
                if (timer-- <= 0) {
                    turnAndSetState(14, 9, turnTicks);
                }
            }
        } else if (mode == 5) {
            // waitTicks increases on every tick at level 5 and is raised to at least 1. It is
            // passed to onEvent as the flags value.
            if (waitTicks++ <= 0) {
                waitTicks = 1;
            }
            if (state >= 38) {
                if (timer-- < 0) {
                    setAnim(45);
                } else {
                    setAnim(42);
                }
            } else if (timer-- < 0) {
                turnAndSetState(14, 9, turnTicks);
            } else {
                setAnim(23);
            }
        } else if (mode == 2) {
            if (state >= 38) {
                if (timer-- <= 0) {
                    setAnim(41);
                }
            } else if (timer-- <= 0) {
                setAnim(22);
            }
        } else if (mode == 1) {
            if (state >= 38) {
                setAnim(41);
            } else {
                setAnim(4);
            }
        }
    }

    private boolean isOutOfRange(int leftReach, int rightReach) {
        if (hasWallAhead() || !isWallAhead()) {
            return true;
        }
        // The range is checked in tiles of 24 units, using the position offset by rangeBottom,
        // against the left limit -leftReach and the right limit rightReach.
        if (((posX - rangeBottom) / 24 < -leftReach && facingLeft) || ((posX - rangeBottom) / 24 > rightReach && !facingLeft)) {
            return true;
        }
        return false;
    }

    private void turnAndSetState(int newStateLeft, int newStateRight, int phase2Type) {
        velX = facingLeft ? -2048 : 2048;
        if (wounded) {
            setAnim(phase2Type == 1 ? newStateLeft : newStateRight);
            return;
        }
        // When wounded is false, phase2Type 1 selects 15 and any other value selects 10,
        // regardless of the arguments.
        setAnim(phase2Type == 1 ? 15 : 10);
    }

    private void spawnAtTarget(int animState, int yOffset) {
        spawnAt(14, 13, animState, 302);
        target.facingLeft = false;
        target.posX = Game.cameraX + 120;
        target.pixelY = Game.cameraY + 190 - yOffset;
        Game.setHitBounds(target.posX, target.pixelY, state);
    }


	/**
	 * Runs one frame of a guard: the state switch sets velocity and mode, then shared checks
	 * (crush, falling, contact, attack, edge turning) run. Cases that return skip all of those
	 * shared checks.
	 */
	private void updateEnemy() {
		velX = 0;
		int defeated = 0;
		int doTurn = 1;
		int checkSpecial = 0;
		int checkAttacked = 0;
		int checkContact = 0;
		if (!isFacingTarget(Game.anchorSprite)) {
			checkContact = 1;
			checkAttacked = 1;
		}
		mode = evaluateEnemy();
		switch (state) {
		case 0:
		case 43:
		case 55:
			if (target != null) {
				target = null;
			}
			velX = 0;
			velY = 0;
			alertLevel = 2;
			return;
		case 1:
		case 26:
		case 51:
			if (alertLevel == 0) {
				facingLeft = Game.anchorSprite.posX - posX > 0;
			}
			if (state == 26) {
				velX = facingLeft ? 2048 : -2048;
			} else {
				velX = facingLeft ? 2048 : -2048;
			}
			if (isAnimDone()) {
				if (state >= 38) {
					setAnim(52);
					return;
				}
				setAnim(25);
			}
			return;
		case 2:
		case 3:
		case 38:
		case 40:
			alertLevel = 0;
			if (state == 3 || state == 38) {
				flag = true;
				velX = facingLeft ? -512 : 512;
				timer = 20;
			}
			if (flag && isOutOfRange(rangeLeft, rangeRight)) {
				if (state >= 38) {
					setAnim(40);
				} else {
					setAnim(2);
				}
				if (timer > 0) {
					timer--;
				} else {
					timer = 20;
					if (state >= 38) {
						setAnim(38);
					} else {
						setAnim(3);
					}
					facingLeft = !facingLeft;
				}
			}
			checkContact = 1;
			// Only in zone 6 and only while the player is in one of the listed airborne states
			// with feet above this actor's vertical midpoint. The player is then snapped onto the
			// top edge, centred on bounds. With bounds [100,40,124,88] that gives posX 112 and
			// pixelY 40.
			if (mode == 6
					&& (Game.anchorSprite.state == 27 || Game.anchorSprite.state == 25 || Game.anchorSprite.state == 51
							|| Game.anchorSprite.state == 43)
					&& Game.anchorSprite.bounds[3] < bounds[1] + bounds[3] >> 1) {
				if (spawnDelay == 0) {
					Game.anchorSprite.setAnim(110);
					velY = 0;
					velX = 0;
					Game.anchorSprite.pixelY = bounds[1];
					Game.anchorSprite.posX = bounds[0] + bounds[2] >> 1;
					// The fixed-point copies must be rewritten along with posX and pixelY, or the
					// next movement step would restore the old 8.8 position.
					Game.anchorSprite.posY = Game.anchorSprite.pixelY << 8;
					Game.anchorSprite.fixedX = Game.anchorSprite.posX << 8;
					setAnim(24);
				}
				doTurn = 0;
			}
			// Stays in mode 0 unless it can see the player (and is not passive), or can see a
			// companion in state 23 or 29. Having just pinned the player in state 24 also forces
			// mode 1.
			if (state != 24 && (released || !tryEngage(Game.anchorSprite))
					&& (Game.heroShadow == null
							|| Game.heroShadow.state != 23 && Game.heroShadow.state != 29
							|| !tryEngage(Game.heroShadow))) {
				break;
			}
			alertLevel = 1;
			break;
		case 4:
		case 22:
		case 41:
			resolveTiles(true);
			checkAttacked = 1;
			checkContact = 0;
			checkSpecial = 1;
			if (state == 4) {
				velX = facingLeft ? -2048 : 2048;
			} else {
				velX = facingLeft ? -512 : 512;
			}
			if (boxesOverlap(Game.anchorSprite.bounds, bounds)) {
				timer = 3;
				if (state >= 38) {
					setAnim(42);
					break;
				}
				setAnim(23);
				break;
			}
			steerToTarget();
			break;
		case 5:
		case 39:
			cameraTarget = this;
			checkAttacked = 1;
			checkSpecial = 1;
			if (isAnimDone()) {
				if (anchorX != 0) {
					setAnim(4);
				}
				timer = 0;
				steerToTarget();
			}
			break;
		case 6:
			spawnChildAt(14, facingLeft, posX, pixelY);
			if (muted) {
				pendingRetreat = false;
				Game.setScreen(13);
				Game.menuItem = 0;
			}
			alertLevel = 1;
			// Tiles below 12 are treated as passable. This pushes the actor back only when the row
			// just above its feet is open at both the left and right edges.
			if (Game.getTile(bounds[0] / 24, bounds[3] / 24 - 1) < 12
					&& Game.getTile(bounds[2] / 24, bounds[3] / 24 - 1) < 12) {
				velX = facingLeft ? 768 : -768;
			}
			if (isAnimDone()) {
				target = null;
				setAnim(23);
			}
			break;
		case 7:
		case 10:
		case 15:
		case 45:
			doTurn = 1;
			checkAttacked = 1;
			checkContact = 0;
			checkSpecial = 1;
			// Both branches give zero, so this state never moves horizontally of its own accord.
			velX = facingLeft ? 0 : 0;
			// A grab needs four things in the same frame: the player in the hitBox, in state 8,
			// facing this actor, with that key held.
			if (boxesOverlap(Game.anchorSprite.bounds, hitBox) && Game.anchorSprite.state == 8 && Game.anchorSprite.isFacingTarget(this)
					&& Game.isKeyDown(49412)) {
				Game.anchorSprite.onEvent(34, 0, 0, this);
				waitTicks = -1;
				grabTarget = this;
				if (state == 45) {
					setAnim(53);
				} else if (state == 10) {
					setAnim(18);
				} else {
					setAnim(19);
				}
			}
			if (isAnimDone()) {
				stopMotion();
				if (state >= 38) {
					setAnim(42);
				} else {
					setAnim(23);
				}
				timer = 20;
			}
			break;
		case 9:
		case 14:
			checkAttacked = 1;
			if (target == null && Math.abs(posX - Game.anchorSprite.posX) < 80 && frameIndex >= 6) {
				if (Game.isExtraFlagClear(1)) {
					Game.setExtraFlag(1);
					if (Game.loadTextLines(0, 0, 54, -1)) {
						Game.setScreen(21);
					}
				}
				spawnAtTarget(13, 45);
			}
			if (target != null && Math.abs(posX - Game.anchorSprite.posX) < 80 && Game.anchorSprite.state != 69
					&& Game.anchorSprite.state != 70 && Game.anchorSprite.state != 51 && Game.anchorSprite.state != 133
					&& Game.isKeyPressed(33024) && selectedWeapon == 0) {
				if (!Game.anchorSprite.isFacingTarget(this)) {
					Game.anchorSprite.facingLeft = !Game.anchorSprite.facingLeft;
				}
				Game.anchorSprite.velX = Game.anchorSprite.facingLeft ? -2560 : 2560;
				stopMotion();
				spawnAtTarget(14, 45);
				Game.anchorSprite.setAnim(turnTicks == 0 ? 131 : 132);
				setAnim(turnTicks == 0 ? 12 : 13);
				return;
			}
			if (isAnimDone()) {
				spawnAtTarget(15, 45);
				if (state == 9) {
					setAnim(10);
					break;
				}
				setAnim(15);
			}
			break;
		case 12:
		case 13:
			resolveTiles(true);
			if (frameIndex >= 6) {
				stopMotion();
				Game.anchorSprite.posX = posX;
				Game.anchorSprite.pixelY = pixelY;
			} else {
				Game.anchorSprite.velX = Game.anchorSprite.facingLeft ? -4608 : 4608;
			}
			// While the key or action flag is held, the throw ends immediately with this actor
			// dead (health 0, state 20). Otherwise it finishes when the animation does.
			if (!Game.isKeyPressed(65568) && !Game.actionFlag) {
				if (isAnimDone()) {
					stopMotion();
					spawnAtTarget(20, 45);
					turnAndSetState(15, 10, turnTicks);
					Game.anchorSprite.setAnim(10);
					Game.anchorSprite.stopMotion();
					return;
				}
				break;
			}
			Game.playTrack(14);
			stopMotion();
			spawnAtTarget(19, 45);
			hitCount = 0;
			setAnim(20);
			Game.anchorSprite.onEvent(6, 130, posX, this);
			Game.anchorSprite.stopMotion();
			return;
		// After possibly switching to 42, control drops into case 16. That means a finished
		// animation also runs steerToTarget in the same frame.
		case 44:
			alertLevel = 1;
			if (Game.anchorSprite.state != 10) {
				Game.anchorSprite.setAnim(10);
			}
			if (isAnimDone()) {
				setAnim(42);
			}
			// falls through
		case 16:
			if (isAnimDone()) {
				steerToTarget();
			}
			break;
		case 17:
			Game.anchorSprite.setAnim(10);
			if (isAnimDone()) {
				setAnim(23);
			}
			break;
		case 18:
		case 19:
		case 53:
			resolveTiles(true);
			checkAttacked = 1;
			timer = 20;
			if (!hasWallBehind()) {
				velX = facingLeft ? 768 : -768;
			}
			if (isAnimDone()) {
				if (state == 53) {
					setAnim(42);
					break;
				}
				setAnim(23);
			}
			break;
		case 20:
		case 49:
			checkContact = 1;
			if (isAnimDone()) {
				stopMotion();
				defeated = 1;
				if (state == 49) {
					setAnim(43);
					break;
				}
				if (Game.getTile(posX / 24, pixelY / 24) == 19) {
					setAnim(1);
					break;
				}
				setAnim(0);
				break;
			}
			return;
		case 21:
			if (isAnimDone()) {
				defeated = 1;
				if (Game.getTile(posX / 24, pixelY / 24) == 19) {
					setAnim(1);
					break;
				}
				facingLeft = !facingLeft;
				setAnim(0);
				break;
			}
			return;
		case 23:
		case 42:
			resolveTiles(true);
			stopMotion();
			if (Game.getTile(bounds[0] / 24, bounds[3] / 24 - 1) < 12
					&& Game.getTile(bounds[2] / 24, bounds[3] / 24 - 1) < 12
					&& Game.getTile(bounds[0] / 24, bounds[3] / 24 - 2) < 12
					&& Game.getTile(bounds[2] / 24, bounds[3] / 24 - 2) < 12) {
				velX = facingLeft ? 512 : -512;
			}
			checkAttacked = 1;
			checkContact = 0;
			steerToTarget();
			checkSpecial = 0;
			break;
		// Keeps re-pinning the player every frame and holds lockTimer at 60 so the pin cannot
		// lapse while this state lasts.
		case 24: {
			checkContact = 1;
			Game.lockTimer = 60;
			Game.anchorSprite.velY = 0;
			Game.anchorSprite.velX = 0;
			Game.anchorSprite.pixelY = bounds[1];
			Game.anchorSprite.posX = bounds[0] + bounds[2] >> 1;
			Game.anchorSprite.posY = Game.anchorSprite.pixelY << 8;
			Game.anchorSprite.fixedX = Game.anchorSprite.posX << 8;
			break;
		}
		// Falls with velY 5120 and accelY 1536. Tiles 18 and above count as solid floor.
		case 25:
		case 52:
			target = null;
			velX = 0;
			accelY = 1536;
			velY = 5120;
			cameraTarget = null;
			if (Game.anchorSprite.alertLevel <= 1) {
				Game.lockTimer = 0;
			}
			// Searches up to two tiles down for floor and snaps onto the one found. The result is
			// one pixel below a tile boundary: pixelY 70 becomes 72+1=73 after pixelY/24*24.
			if (Game.getTile(posX / 24, pixelY / 24) >= 18 || Game.getTile(posX / 24, pixelY / 24 + 1) >= 18
					|| Game.getTile(posX / 24, pixelY / 24 + 2) >= 18) {
				if (Game.getTile(posX / 24, pixelY / 24) < 18) {
					if (Game.getTile(posX / 24, pixelY / 24 + 1) >= 18) {
						pixelY += 24;
					} else if (Game.getTile(posX / 24, pixelY / 24 + 2) >= 18) {
						pixelY += 48;
					}
				}
				pixelY = pixelY / 24 * 24 + 1;
				accelY = 0;
				accelX = 0;
				velY = 0;
				velX = 0;
				if (state >= 38) {
					setAnim(43);
				} else {
					setAnim(0);
				}
				timer = 10;
			}
			if (isWallAhead() || Game.getTile(posX / 24, pixelY / 24) == 2) {
				velY = 0;
				accelY = 0;
				if (state >= 38) {
					setAnim(43);
				} else {
					setAnim(0);
				}
				timer = 10;
			}
			return;
		case 27:
		case 56:
			target = null;
			if (Game.getTile(bounds[0] / 24, pixelY / 24) >= 12) {
				facingLeft = true;
			} else {
				if (Game.getTile(bounds[2] / 24, pixelY / 24) < 12) {
					facingLeft = !facingLeft;
					if (state >= 38) {
						setAnim(52);
						return;
					}
					setAnim(25);
					return;
				}
				facingLeft = false;
			}
			if (Game.anchorSprite.hitBox[0] != Game.anchorSprite.hitBox[2] && boxesOverlap(bounds, Game.anchorSprite.hitBox)) {
				if (state >= 38) {
					setAnim(51);
					return;
				}
				setAnim(1);
				return;
			}
			if (isAnimDone()) {
				if (mode == 0) {
					Game.lockTimer = 0;
					velX = facingLeft ? -512 : 512;
					if (state >= 38) {
						setAnim(38);
						break;
					}
					setAnim(3);
					break;
				}
				velX = facingLeft ? -512 : 512;
				if (state >= 38) {
					setAnim(41);
					break;
				}
				setAnim(22);
			}
			break;
		case 28:
			// moveTicks -1 means no link. attachedActor is dereferenced without a null check, so this
			// state needs a valid link or an actor from findActor.
			if (attachedActor == null && moveTicks != -1) {
				attachedActor = Game.findActor(moveTicks);
			}
			attachedActor.velX = velX = facingLeft ? -1024 : 1024;
			attachedActor.setAnim(23);
			if (!attachedActor.isActive()) {
				attachedActor.setAnim(10);
				attachedActor.velY = 2560;
				setAttached(null);
				facingLeft = !facingLeft;
				setAnim(3);
			}
			break;
		case 30:
			if (Game.anchorSprite.alertLevel <= 1) {
				Game.lockTimer = 0;
			}
			resolveTiles(true);
			velX = facingLeft ? -2048 : 2048;
			// Post-decrement: the state ends only once spawnId has gone below zero, which takes
			// spawnId+2 frames from a value of zero or more.
			if (spawnId-- < 0) {
				setAnim(57);
			}
			if (boxesOverlap(Game.anchorSprite.bounds, hitBox)) {
				setAnim(57);
				Game.anchorSprite.onEvent(4, 0, 0, this);
			}
			if (boxesOverlap(Game.anchorSprite.bounds, bounds) && Game.isKeyPressed(65568)) {
				Game.anchorSprite.setAnim(156);
				setAnim(31);
			}
			return;
		case 31:
			velX = facingLeft ? 2048 : -2048;
			// falls through
		case 57:
			if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
				Game.anchorSprite.onEvent(4, 0, 0, this);
			}
			// falls through
		case 54:
			if (isAnimDone()) {
				Game.lockTimer = 0;
				setAnim(55);
			}
			return;
		case 32:
			// Puts the actor at the vertical centre of the tile holding its top edge: bounds[1]=50
			// gives 48+12=60.
			pixelY = bounds[1] / 24 * 24 + 12;
			if (Game.getTile(posX / 24, pixelY / 24) == 5) {
				velX = facingLeft ? -768 : 768;
			} else {
				setAnim(33);
			}
			if (Math.abs(posX - Game.anchorSprite.posX) < 80) {
				setAnim(34);
			}
			return;
		case 33:
			pushPlayerAside();
			if (attachedActor == null && moveTicks != -1) {
				setAttached(Game.findActor(moveTicks));
			}
			followLinked();
			if (!checkProjectileHit() && !checkStomped()) {
				// The countdown only matters once the actor is exposed; timer keeps going negative
				// until then.
				if (timer-- < 0 && canReach()) {
					setAnim(34);
				}
				return;
			}
			return;
		case 34:
			pushPlayerAside();
			followLinked();
			if (!checkProjectileHit() && !checkStomped()) {
				if (isAnimDone()) {
					timer = 15;
					setAnim(33);
				}
				if (boxesOverlap(hitBox, Game.anchorSprite.bounds)) {
					Game.anchorSprite.onEvent(4, 0, 0, this);
				}
				return;
			}
			return;
		case 35:
			followLinked();
			if (isAnimDone()) {
				if (hitCount <= 0) {
					setAnim(25);
					setAttached(null);
					return;
				}
				setAnim(33);
			}
			return;
		case 36:
			if (isAnimDone()) {
				setAnim(25);
			}
			return;
		case 46:
		case 47:
			if (!hasWallBehind() && isWallBehind()) {
				velX = facingLeft ? 1792 : -1792;
			}
			if (isAnimDone()) {
				setAnim(41);
			}
			break;
		case 48:
			checkContact = 1;
			if (isAnimDone()) {
				setAnim(47);
				stopMotion();
			}
			break;
		case 50:
			if (Game.anchorSprite.hitBox[0] != Game.anchorSprite.hitBox[2] && boxesOverlap(bounds, Game.anchorSprite.hitBox)) {
				Game.anchorSprite.setTimer(2);
			}
			if (Game.getTile(bounds[0] / 24, bounds[3] / 24 - 1) < 12
					&& Game.getTile(bounds[2] / 24, bounds[3] / 24 - 1) < 12) {
				velX = facingLeft ? 3072 : -3072;
			}
			if (isAnimDone()) {
				setAnim(42);
			}
			break;
		default:
			break;
		}
		// Clears the effect attached in state 6 on the frame after leaving it.
		if (prevState == 6) {
			target = null;
		}
		// Being overlapped by a kind-4 actor in state 80 kills this actor. The state 20 check
		// stops it re-entering death each frame.
		if (touchesActor(4, 80) && state != 20 && defeated == 0) {
			hitCount = 0;
			defeated = 1;
			setAnim(20);
		}
		// If neither the actor's tile nor the one below is solid (at or above 12), it starts
		// falling, except in state 37. States 38 and above use their own falling state 56.
		if (Game.getTile(posX / 24, pixelY / 24) < 12 && Game.getTile(posX / 24, pixelY / 24 + 1) < 12 && state != 37) {
			if (state >= 38) {
				setAnim(56);
			} else {
				setAnim(27);
			}
		}
		if (defeated != 0) {
			cameraTarget = null;
			if (Game.anchorSprite.alertLevel <= 1) {
				Game.lockTimer = 0;
			}
			return;
		}
		// The special-attack check runs first and, if it fires, skips the contact checks for this
		// frame.
		if (checkSpecial != 0 && attemptStrike()) {
			return;
		}
		// On contact or attack the player's health is set to 3 and the rest of the frame,
		// including movement, is skipped.
		if (checkContact != 0 && checkContact() || checkAttacked != 0 && resolvePlayerHit()) {
			Game.anchorSprite.hitCount = 3;
			return;
		}
		if (doTurn != 0) {
			checkPlayerHit();
		}
		// Mode 0 clears flag bit 0x10 and mode 1 sets it. The else branch runs only for states 38
		// and above, when the player overlaps and faces this actor and is not in states 119 to
		// 121.
		if (alertLevel == 0) {
			flags &= ~0x10;
			if (Game.anchorSprite.alertLevel > 2 && canReach()) {
				Game.anchorSprite.onEvent(32, 0, 0, this);
			}
		} else if (Game.anchorSprite.state >= 119 && Game.anchorSprite.state <= 121 || !Game.anchorSprite.isFacingTarget(this) || state < 38
				|| !boxesOverlap(Game.anchorSprite.bounds, bounds)) {
			flags |= 0x10;
			if (Game.anchorSprite.alertLevel <= 1 && Game.anchorSprite.isFacingTarget(this) && mode != 0) {
				Game.anchorSprite.onEvent(32, 0, 0, this);
			}
		} else {
			spawnEffect(1, posX, bounds[1] - 45);
			if (Game.isKeyPressed(16388)) {
				target = null;
				int midX = bounds[0] + bounds[2] >> 1;
				int tileX = midX / 24;
				int tileY = bounds[1] / 24;
				// The takedown goes ahead only if three tiles are open above the actor's top edge.
				if (Game.getTile(tileX, tileY) < 12 && Game.getTile(tileX, tileY - 1) < 12
						&& Game.getTile(tileX, tileY - 2) < 12) {
					Game.anchorSprite.onEvent(36, 0, midX, this);
					facingLeft = !Game.anchorSprite.facingLeft;
					setAnim(48);
					Game.anchorSprite.posX = posX;
					Game.anchorSprite.pixelY = pixelY;
					spawnEffect(8, posX + 47, bounds[1] - 45);
					System.out.println("HINt '2' added.........");
				}
			}
		}
		if (!pendingRetreat) {
			pushPlayerAside();
		}
		checkBulletHit(54);
	}

	/**
	 * Returns true if any actor of the given kind in the given state has a hitBox that overlaps
	 * these bounds.
	 */
	private boolean touchesActor(int targetKind, int targetState) {
		for (int idx = 0; idx < Game.numActors; idx++) {
			if (Game.actors[idx] != null && Game.actors[idx].kind == targetKind
					&& Game.actors[idx].state == targetState && Game.actors[idx].hitBox != null && bounds != null
					&& boxesOverlap(bounds, Game.actors[idx].hitBox)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Follows a linked actor only when it is kind 22. Otherwise it recentres on its own tile row.
	 */
	private void followLinked() {
		if (attachedActor != null && attachedActor.kind == 22) {
			posX = attachedActor.posX;
			pixelY = attachedActor.pixelY;
			return;
		}
		pixelY = bounds[1] / 24 * 24 + 12;
	}

	private boolean checkStomped() {
		if (boxesOverlap(Game.anchorSprite.hitBox, bounds)) {
			Game.anchorSprite.setTimer(2);
			hitCount -= 250;
			Game.playTrack(14);
			setAnim(35);
			return true;
		}
		return false;
	}

	/**
	 * Player projectiles in states 20 to 25 are the only ones considered. A hit from the front
	 * while this actor is exposed reflects the projectile at 1.25 times its speed: velX 1024
	 * becomes -1280.
	 */
	private boolean checkProjectileHit() {
		if (Game.anchorSprite.attachedActor != null && (Game.anchorSprite.attachedActor.state >= 26 || Game.anchorSprite.attachedActor.state < 20)) {
			return false;
		}
		if (Game.anchorSprite.attachedActor != null && Game.anchorSprite.attachedActor.state != 25
				&& boxesOverlap(Game.anchorSprite.attachedActor.bounds, bounds)
				&& Game.anchorSprite.attachedActor.velX * (Game.anchorSprite.attachedActor.posX - posX) <= 0 && canReach()) {
			// The projectile is scaled by 1.25 before being negated so that the reflected shot is
			// faster than the incoming one.
			Game.anchorSprite.attachedActor.velX += Game.anchorSprite.attachedActor.velX >> 2;
			Game.anchorSprite.attachedActor.velX = -Game.anchorSprite.attachedActor.velX;
			setAnim(34);
			Game.anchorSprite.attachedActor.setAnim(Game.anchorSprite.attachedActor.state + 1);
		}
		// Overlapping the projectile's hitBox knocks this actor into state 25 and consumes the
		// shot.
		if (Game.anchorSprite.attachedActor != null && boxesOverlap(Game.anchorSprite.attachedActor.hitBox, bounds)) {
			Game.anchorSprite.attachedActor.setAnim(26);
			setAnim(25);
			return true;
		}
		return false;
	}

	/**
	 * Creates only one effect at a time; it does nothing while an effect already exists.
	 */
	public final void spawnEffect(int effectId, int effX, int effY) {
		if (target == null) {
			spawnAt(14, 13, effectId, 302);
			target.posX = effX;
			target.pixelY = effY;
			target.facingLeft = false;
			Game.setHitBounds(target.posX, target.pixelY, state);
		}
	}

	private void checkBulletHit(int newState) {
		if (Game.anchorSprite.attachedActor == null) {
			return;
		}
		if (Game.anchorSprite.attachedActor.kind == 4 && Game.anchorSprite.attachedActor.state == 39
				&& boxesOverlap(Game.anchorSprite.attachedActor.bounds, bounds)) {
			setAnim(newState);
			if (Game.anchorSprite.alertLevel <= 1) {
				Game.lockTimer = 0;
			}
		}
	}

	/**
	 * Runs one frame of a turret-type actor. It turns to face the player every frame unless it has
	 * landed in state 80.
	 */
	private void updateTurret() {
		alertLevel = 1;
		if (!isFacingTarget(Game.anchorSprite) && state != 80) {
			facingLeft = !facingLeft;
		}
		int checkAttacked = 0;
		switch (state) {
		case 71:
			alertLevel = 0;
			velX = 0;
			checkAttacked = 1;
			if (isInView()) {
				setAnim(75);
			}
			break;
		case 74:
			spawnChildAt(14, facingLeft, posX, pixelY);
			alertLevel = 1;
			if (Game.getTile(bounds[0] / 24, bounds[3] / 24 - 1) < 12
					&& Game.getTile(bounds[2] / 24, bounds[3] / 24 - 1) < 12) {
				velX = facingLeft ? 768 : -768;
			}
			if (isAnimDone()) {
				target = null;
				setAnim(71);
			}
			break;
		case 75:
			checkAttacked = 1;
			velX = 0;
			flags |= 0x10;
			// hitBox edges that are equal mean an empty box, so a projectile is spawned only on
			// frames where the animation has an active hitBox.
			if (hitBox[0] != hitBox[2]) {
				initEffect(16, 15, 17, 200);
				spawned.facingLeft = false;
				spawned.posX = hitBox[0] + hitBox[2] >> 1;
				spawned.pixelY = hitBox[1] + hitBox[3] >> 1;
				spawned.velX = facingLeft ? -768 : 768;
				spawned.velY = -2304;
				spawned.computeBounds();
				spawned.flags |= 0x10;
				Game.addActor(spawned);
			}
			if (isAnimDone()) {
				if (Math.abs(Game.anchorSprite.posX - posX) < 100) {
					setAnim(77);
				} else {
					setAnim(76);
				}
				timer = 30;
			}
			break;
		case 76:
			checkAttacked = 1;
			if (isWallAhead()) {
				velX = facingLeft ? -512 : 512;
			} else {
				velX = 0;
			}
			if (boxesOverlap(Game.anchorSprite.bounds, bounds)) {
				setAnim(77);
			}
			// Post-decrement: timer 30 lasts 32 frames before firing again.
			if (timer-- < 0) {
				setAnim(75);
			}
			break;
		case 77:
			checkAttacked = 1;
			if (isWallBehind()) {
				velX = facingLeft ? 512 : -512;
			} else {
				velX = 0;
			}
			if (timer-- < 0) {
				setAnim(75);
			}
			break;
		case 78:
			// Stays in the falling state until it finds solid floor (tile 18 or above) within two
			// tiles below.
			if (Game.getTile(posX / 24, pixelY / 24) < 18 && Game.getTile(posX / 24, pixelY / 24 + 1) < 18
					&& Game.getTile(posX / 24, pixelY / 24 + 2) < 18) {
				break;
			}
			if (Game.getTile(posX / 24, pixelY / 24) < 18) {
				if (Game.getTile(posX / 24, pixelY / 24 + 1) >= 18) {
					pixelY += 24;
				} else if (Game.getTile(posX / 24, pixelY / 24 + 2) >= 18) {
					pixelY += 48;
				}
			}
			pixelY = pixelY / 24 * 24 + 1;
			accelY = 0;
			accelX = 0;
			velY = 0;
			velX = 0;
			setAnim(80);
			break;
		case 79:
			if (isAnimDone()) {
				setAnim(80);
			}
			break;
		case 80:
			velY = 0;
			velX = 0;
			flags &= ~0x10;
			flags |= 0x40;
			break;
		case 81:
			if (boxesOverlap(Game.anchorSprite.bounds, bounds) && Game.anchorSprite.state == 104) {
				Game.playTrack(14);
				setAnim(82);
			}
			return;
		case 82:
			if (isAnimDone()) {
				setAnim(83);
			}
			return;
		case 83:
			if (isAnimDone()) {
				flags |= 0x40;
			}
			return;
		default:
			break;
		}
		if (state != 80) {
			pushPlayerAside();
		}
		if (checkAttacked != 0) {
			resolvePlayerHit();
		}
		// Starts falling whenever the actor's own tile is not solid, except while it is already
		// falling.
		if (Game.getTile(posX / 24, pixelY / 24) < 12 && state != 78) {
			setAnim(78);
			velX = 0;
			accelY = 1536;
			velY = 5120;
		}
	}


    private void updateJumpingEnemy()
    {
        boolean acted = false;
        switch (state)
        {
        case 39:
            alertLevel = 0;
            acted = true;
            if (canReach())
                setAnim(41);
            break;
        case 40:
            acted = true;
            if (!isFacingTarget(Game.anchorSprite))
                facingLeft = !facingLeft;
            if (Math.abs(posX - Game.anchorSprite.posX) > 100)
                velX = facingLeft ? -0x800 : 0x800;
            else
            {
                velY = 0;
                velX = 0;
                setAnim(45);
            }
            break;
        case 41:
            alertLevel = 1;
            acted = true;
            if (!isFacingTarget(Game.anchorSprite))
                facingLeft = !facingLeft;
            if (isAnimDone())
                setAnim(45);
            break;
        case 42:
            velY = 0;
            velX = 0;
            facingLeft = (Game.anchorSprite.posX - posX < 0);
            if (Game.getTile(bounds[0] / 24 - 0, bounds[3] / 24 - 1) < 12 && Game.getTile(
                    bounds[2] / 24 + 0, bounds[3] / 24 - 1) < 12)
                velX = facingLeft ? 768 : -768;
            if (isAnimDone())
            {
                target = null;
                velY = 0;
                velX = 0;
                if (hitCount > 0)
                    setAnim(39);
                else
                    setAnim(43);
            }
            break;
        case 43:
            alertLevel = 0;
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
            if (!isFacingTarget(Game.anchorSprite))
                facingLeft = !facingLeft;
            if (isAnimDone())
            {
                releaseChild();
                setAnim(46);
            }
            break;
        case 46:
            velY = -11520;
            accelY = 1536;
            int px = Game.anchorSprite.posX;
            // stop moving sideways once the next step would carry past the player
            if (Math.abs(posX + (velX >> 8) - px) > Math.abs(posX
                    - px))
                velX = 0;
            else
                velX = facingLeft ? -3840 : 3840;
            if (isAnimDone())
            {
                waitTicks = 30;
                setAnim(51);
            }
            break;
        case 47:
            velY = 7680;
            accelY = 1536;
            px = Game.anchorSprite.posX;
            if (Math.abs(posX + (velX >> 8) - px) > Math.abs(posX
                    - px))
                velX = 0;
            if (boxesOverlap(Game.anchorSprite.bounds, bounds))
                Game.anchorSprite.onEvent(4, 0, 0, this);
            // keep falling while none of the three tiles below is solid
            if (Game.getTile(posX / 24, pixelY / 24) < 18 && Game.getTile(
                    posX / 24, pixelY / 24 + 1) < 18 && Game.getTile(
                    posX / 24, pixelY / 24 + 2) < 18)
                break;
            // When the tile at the feet is not solid but one one or two rows below is, drop pixelY
            // by that many rows before snapping.
            if (Game.getTile(posX / 24, pixelY / 24) < 18)
            {
                if (Game.getTile(posX / 24, pixelY / 24 + 1) >= 18)
                    pixelY += 24;
                else if (Game.getTile(posX / 24, pixelY / 24 + 2) >= 18)
                    pixelY += 48;
            }
            // Snap the feet onto a tile boundary plus one; with pixelY = 130, 130 / 24 * 24 + 1 =
            // 121. The preceding adjustments first move pixelY down 24 or 48 so the snap lands on
            // the solid tile found below.
            pixelY = pixelY / 24 * 24 + 1;
            accelY = 0;
            accelX = 0;
            velY = 0;
            velX = 0;
            timer = 10;
            setAnim(48);
            break;
        case 48:
            acted = true;
            if (Math.abs(posX - Game.anchorSprite.posX) > 100)
            {
                setAnim(40);
                break;
            }
            // Post-decrement: with timer set to 10 on landing, this fires on the eleventh tick.
            if (timer-- <= 0)
                if (hitCount <= energyMid[Game.difficultyLevel] >> 1)
                    setAnim(52);
                else
                    setAnim(45);
            break;
        case 49:
            if (!isFacingTarget(Game.anchorSprite))
                facingLeft = !facingLeft;
            velY = 0;
            velX = 0;
            if (isAnimDone())
                setAnim(47);
            break;
        case 50:
            velY = 0;
            velX = 0;
            if (Math.abs(posX - Game.anchorSprite.posX) >= 20)
                setAnim(51);
            // waitTicks was set to 30 when entering state 51, and states 50 and 51 share the count, so
            // alternating between them does not reset it.
            if (waitTicks-- <= 0)
                setAnim(49);
            break;
        case 51:
            velY = 0;
            facingLeft = (posX - Game.anchorSprite.posX > 0);
            velX = facingLeft ? -768 : 768;
            if (Math.abs(posX - Game.anchorSprite.posX) < 20)
                setAnim(50);
            if (waitTicks-- <= 0)
                setAnim(49);
            break;
        case 52:
            facingLeft = (posX - Game.anchorSprite.posX > 0);
            if (target == null && Math.abs(posX - Game.anchorSprite.posX) < 80)
                spawnAtTarget(13, 45);
            // Only reachable when the spawn above or an earlier tick set target; the player must
            // be within 80 units and pressing the key mask.
            if (target != null && Math.abs(posX - Game.anchorSprite.posX) < 80 && Game.isKeyPressed(33024))
            {
                if (!Game.anchorSprite.isFacingTarget(this))
                    Game.anchorSprite.facingLeft = !Game.anchorSprite.facingLeft;
                Game.anchorSprite.velX = Game.anchorSprite.facingLeft ? -2560 : 2560;
                releaseChild();
                spawnAtTarget(14, 45);
                Game.anchorSprite.setAnim(132);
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
            if (boxesOverlap(Game.anchorSprite.bounds, hitBox))
                Game.anchorSprite.onEvent(4, 0, 0, this);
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
            if (frameIndex >= 6)
            {
                releaseChild();
                Game.anchorSprite.posX = posX;
                Game.anchorSprite.pixelY = pixelY;
            }
            else
                Game.anchorSprite.velX = Game.anchorSprite.facingLeft ? -4608 : 4608;
            if (Game.isKeyPressed(65568))
            {
                releaseChild();
                spawnAtTarget(19, 45);
                hitCount = 0;
                setAnim(43);
                Game.anchorSprite.onEvent(6, 130, posX, this);
                Game.anchorSprite.releaseChild();
                return;
            }
            if (isAnimDone())
            {
                releaseChild();
                spawnAtTarget(20, 45);
                setAnim(45);
                Game.anchorSprite.setAnim(10);
                Game.anchorSprite.releaseChild();
                return;
            }
            break;
        case 55:
            velY = 7680;
            accelY = 1536;
            if (Game.getTile(posX / 24, pixelY / 24) < 18 && Game.getTile(posX / 24,
                    pixelY / 24 + 1) < 18 && Game.getTile(posX / 24,
                    pixelY / 24 + 2) < 18)
                break;
            if (Game.getTile(posX / 24, pixelY / 24) < 18)
            {
                if (Game.getTile(posX / 24, pixelY / 24 + 1) >= 18)
                    pixelY += 24;
                else if (Game.getTile(posX / 24, pixelY / 24 + 2) >= 18)
                    pixelY += 48;
            }
            pixelY = pixelY / 24 * 24 + 1;
            accelY = 0;
            accelX = 0;
            velY = 0;
            velX = 0;
            timer = 10;
            if (hitCount > 0)
                setAnim(39);
            else
                setAnim(43);
        }
        // Only states that set acted are checked; on success the player's energy is set to 3 and
        // the rest of the tick is skipped, including the nearby-actor check and the push.
        if ((acted) && (resolvePlayerHit()))
        {
            Game.anchorSprite.hitCount = 3;
            return;
        }
        // The state != 44 test keeps an actor already in 44 from being reset every tick.
        if ((touchesActor(4, 80)) && (state != 44))
        {
            velY = 0;
            velX = 0;
            hitCount = 0;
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
        int leftTile = Game.getTile(bounds[0] / 24 - 0, (bounds[3] + 1) / 24);
        int rightTile = Game.getTile(bounds[2] / 24 + 0, (bounds[3] + 1) / 24);
        return (leftTile >= 12) || (rightTile >= 12);
    }

    /**
     * Moves this actor along with the player while it is being pushed or held. Horizontal moves
     * copy the player's velX, so both stop together against a wall.
     */
    private void updateCarry()
    {
        if ((Game.isKeyDown(65568)) && (Game.anchorSprite.attachedActor == this))
        {
            setAnim(0);
            Game.anchorSprite.setAttached(null);
            Game.anchorSprite.setAnim(0);
            Game.resetInput();
            return;
        }
        if ((Game.isKeyDown(16398)) && (Game.anchorSprite.attachedActor == this))
        {
            setAnim(0);
            Game.anchorSprite.setAttached(null);
            return;
        }
        if (Game.isKeyDown(4112))
        {
            if (Game.anchorSprite.facingLeft)
            {
                setAnim(23);
                if (Game.anchorSprite.attachedActor == this)
                    Game.anchorSprite.setAnim(86);
                else
                    Game.anchorSprite.setAnim(87);
                Game.anchorSprite.velX = -1280;
            }
            else if (Game.anchorSprite.attachedActor == this)
            {
                setAnim(23);
                // leftTile and rightTile are static and are not written here, so their values are
                // shared by every Actor.
                if (leftTile >= 12)
                {
                    setAnim(0);
                    Game.anchorSprite.setAnim(85);
                    Game.anchorSprite.velX = 0;
                }
                else
                {
                    Game.anchorSprite.setAnim(39);
                    Game.anchorSprite.velX = -1280;
                }
            }
            else
            {
                setAnim(0);
                Game.anchorSprite.setAnim(0);
            }
        }
        else if (Game.isKeyDown(8256))
        {
            if (!Game.anchorSprite.facingLeft)
            {
                setAnim(23);
                if (Game.anchorSprite.attachedActor == this)
                    Game.anchorSprite.setAnim(86);
                else
                    Game.anchorSprite.setAnim(87);
                Game.anchorSprite.velX = 1280;
            }
            else if (Game.anchorSprite.attachedActor == this)
            {
                setAnim(23);
                if (rightTile >= 12)
                {
                    setAnim(0);
                    Game.anchorSprite.setAnim(85);
                    Game.anchorSprite.velX = 0;
                }
                else
                {
                    Game.anchorSprite.setAnim(39);
                    Game.anchorSprite.velX = 1280;
                }
            }
            else
            {
                setAnim(0);
                Game.anchorSprite.setAnim(0);
            }
        }
        else
        {
            setAnim(0);
            if (Game.anchorSprite.attachedActor == this)
                Game.anchorSprite.setAnim(85);
            else
                Game.anchorSprite.setAnim(0);
            Game.anchorSprite.velX = 0;
        }
        // Velocities are in 1/256 units of position; velX >> 8 is the step in pixels, so -1280
        // moves 5 pixels left.
        velX = Game.anchorSprite.velX;
        // stop against solid tiles and count how long the push has been blocked
        if (velX > 0)
        {
            int nextCol = ((velX >> 8) + bounds[2]) / 24;
            if (Game.getTile(nextCol, (pixelY - 12) / 24) >= 12)
            {
                timer += 1;
                velX = 0;
                Game.anchorSprite.velX = 0;
                // Places the actor so its right edge touches the blocking tile's left side; with
                // nextCol = 10 and a 20-wide box, posX becomes 240 - 10 = 230.
                posX = (nextCol * 24 - (bounds[2] - bounds[0]) / 2);
            }
            else
            {
                timer = 0;
            }
        }
        else if (velX < 0)
        {
            int nextCol = ((velX >> 8) + bounds[0]) / 24;
            if (Game.getTile(nextCol, (pixelY - 12) / 24) >= 12)
            {
                timer += 1;
                velX = 0;
                Game.anchorSprite.velX = 0;
                // Mirror case: the left edge is placed on the right side of the blocking tile,
                // (nextCol + 1) * 24 plus half the width.
                posX = (nextCol * 24 + 24 + (bounds[2] - bounds[0]) / 2);
            }
            else
            {
                timer = 0;
            }
        }
        // Only the player that is attached, or one in state 87, is snapped against this actor's
        // side.
        if ((Game.anchorSprite.attachedActor != this) && (Game.anchorSprite.state != 87))
        {
            return;
        }
        Game.anchorSprite.computeBounds();
        if (Game.anchorSprite.posX - posX < 0)
            Game.anchorSprite.posX = (posX - (bounds[2] - bounds[0] >> 1) - (Game.anchorSprite.bounds[2] - Game.anchorSprite.posX));
        else if (Game.anchorSprite.posX - posX > 0)
            Game.anchorSprite.posX = (posX + (bounds[2] - bounds[0] >> 1) + (Game.anchorSprite.posX - Game.anchorSprite.bounds[0]));
        // After more than 4 blocked ticks with an empty tile (code 0) above the box, the player is
        // detached, set to state 161 on the near edge, and this actor is recorded in the static
        // holder.
        if ((timer > 4) && (Game.getTile(posX / 24, bounds[1] / 24 - 1) == 0))
        {
            setAnim(0);
            Game.anchorSprite.velX = 0;
            Game.anchorSprite.velY = 0;
            Game.anchorSprite.setAnim(161);
            Game.anchorSprite.setAttached(null);
            timer = 0;
            Game.anchorSprite.posX = (Game.anchorSprite.posX - posX > 0 ? bounds[2] : bounds[0]);
            holder = this;
        }
    }

    public static int grabCooldown;

    private void updateObject()
    {
        switch (this.state)
        {
        case 0:
            // State 0 falls into the state 23 handling after dropping the child, so both share the
            // player-contact logic below; state 23 differs only in that the grab key cannot attach
            // the player.
            target = null;
            // falls through
        case 23:
        {
            // Player state 58 releases any grab on this object before any bounds work, and the
            // object stops moving horizontally.
            if (Game.anchorSprite.state == 58)
            {
                Game.anchorSprite.setAttached(null);
                velX = 0;
                return;
            }
            computeBounds();
            velX = 0;
            // Order matters: an attached player is resolved first, then nearby contact is checked
            // only within 72 units horizontally, and a player standing on top is excluded so
            // landing logic is not rerun.
            if (holder != this && this == Game.anchorSprite.attachedActor)
            {
                updateCarry();
            } else if (holder != this && Math.abs(Game.anchorSprite.posX - posX) < 72 && Game.anchorSprite.state != 58)
            {
                if (Math.abs(Game.anchorSprite.pixelY - pixelY) < 48)
                {
                    pushPlayerAside();
                }
                if (Game.anchorSprite.state == 87)
                {
                    updateCarry();
                } else if (isGroundState(Game.anchorSprite.state) && Game.anchorSprite.isFacingTarget(this)
                        && Game.anchorSprite.pixelY > bounds[1] + bounds[3] >> 1 && Math.abs(Game.anchorSprite.pixelY - pixelY) < 24)
                {
                    // The grab key is consumed with resetInput so the same press is not read again
                    // this frame by other actors.
                    if (Game.isKeyPressed(65568) && this.state != 23)
                    {
                        Game.resetInput();
                        Game.anchorSprite.setAttached(this);
                    }
                    if (boxesOverlap(Game.anchorSprite.bounds, bounds) || Game.anchorSprite.attachedActor == this)
                    {
                        Game.anchorSprite.velX = 0;
                        Game.anchorSprite.velY = 0;
                        // Push the player out to the side it came from
                        if (Game.anchorSprite.posX - posX < 0)
                        {
                            // Places the player so its right edge meets the object's left
                            // half-width; for an object 48 wide at posX 200 and a player whose
                            // right edge is 10 past its posX, the player ends at 200 - 24 - 10 =
                            // 166.
                            Game.anchorSprite.posX = posX - (bounds[2] - bounds[0] >> 1) - (Game.anchorSprite.bounds[2] - Game.anchorSprite.posX);
                        } else if (Game.anchorSprite.posX - posX > 0)
                        {
                            Game.anchorSprite.posX = posX + (bounds[2] - bounds[0] >> 1) + (Game.anchorSprite.posX - Game.anchorSprite.bounds[0]);
                        }
                        updateCarry();
                    }
                } else if (holder == null && Game.anchorSprite.pixelY < bounds[1] + bounds[3] >> 1 && boxesOverlap(Game.anchorSprite.bounds, bounds))
                {
                    if (!isJumpState(Game.anchorSprite.state) && Game.anchorSprite.state != 42)
                    {
                        // Player states 71 and 72 are handled while not falling; state 71 drops
                        // the player and state 72 steps it 12 units the way it faced and turns it
                        // around.
                        if (Game.anchorSprite.state == 71)
                        {
                            Game.anchorSprite.startFall(2560);
                        } else if (Game.anchorSprite.state == 72)
                        {
                            Game.anchorSprite.posX = Game.anchorSprite.posX + (Game.anchorSprite.facingLeft ? -12 : 12);
                            Game.anchorSprite.facingLeft = !Game.anchorSprite.facingLeft;
                            Game.anchorSprite.setAnim(0);
                        }
                    } else if (Game.anchorSprite.velY > 0 && Game.anchorSprite.posX > bounds[0] && Game.anchorSprite.posX < bounds[2])
                    {
                        // Player lands on top of this object
                        holder = this;
                        Game.anchorSprite.setAnim(7);
                        // One unit into the top edge keeps the player overlapping the object,
                        // which the release check below relies on to keep holder set.
                        Game.anchorSprite.pixelY = bounds[1] + 1;
                        Game.anchorSprite.velX = 0;
                        Game.anchorSprite.velY = 0;
                        Game.anchorSprite.accelY = 0;
                        // Holding a move or jump key while landing goes straight to state 25
                        // instead of standing.
                        if (Game.isKeyPressed(16388) || Game.isKeyHeld(16388)
                                || Game.anchorSprite.facingLeft && (Game.isKeyPressed(2) || Game.isKeyHeld(2))
                                || !Game.anchorSprite.facingLeft && (Game.isKeyPressed(8) || Game.isKeyHeld(8)))
                        {
                            Game.anchorSprite.setAnim(25);
                        }
                    } else
                    {
                        // Side push depends on travel direction; a player moving away from the
                        // object is not pushed, only made to fall.
                        if (Game.anchorSprite.posX <= posX && Game.anchorSprite.velX > 0)
                        {
                            Game.anchorSprite.posX = posX - (Game.anchorSprite.bounds[2] - Game.anchorSprite.bounds[0]) / 2 - (bounds[2] - bounds[0]) / 2;
                            Game.anchorSprite.velX = Game.anchorSprite.accelX = 0;
                        } else if (Game.anchorSprite.posX > posX && Game.anchorSprite.velX < 0)
                        {
                            Game.anchorSprite.posX = posX + (Game.anchorSprite.bounds[2] - Game.anchorSprite.bounds[0]) / 2 + (bounds[2] - bounds[0]) / 2;
                            Game.anchorSprite.velX = Game.anchorSprite.accelX = 0;
                        }
                        Game.anchorSprite.startFall(2560);
                    }
                }
            } else if (holder == this && (Game.anchorSprite.state < 159 || Game.anchorSprite.state > 161) && !boxesOverlap(Game.anchorSprite.bounds, bounds))
            {
                holder = null;
            } else if ((standingOnSolid || holder != null) && boxesOverlap(Game.anchorSprite.hitBox, bounds) && Math.abs(pixelY - Game.anchorSprite.pixelY) < 48)
            {
                Game.anchorSprite.setAnim(10);
            }
            // The target is looked up by id lazily, so it can be resolved on a later frame once
            // that actor exists; it stays null while findActor returns null.
            if (attachedActor == null && moveTicks != -1)
            {
                attachedActor = Game.findActor(moveTicks);
            }
            // Without ground beneath, and unless resting on a kind 4 actor, the object starts
            // falling; rangeTop records the starting Y so the fall height can be measured on landing
            // in state 10.
            if ((attachedActor == null || attachedActor.kind != 4) && !isGrounded())
            {
                setAnim(10);
                rangeTop = pixelY;
                velX = 0;
                velY = 2560;
                // A player holding or pushing this object in these states is released and reset so
                // it does not follow the falling object.
                if (Game.anchorSprite.state == 86 || Game.anchorSprite.state == 87 || Game.anchorSprite.state == 39 || Game.anchorSprite.state == 85)
                {
                    Game.anchorSprite.setAttached(null);
                    Game.anchorSprite.setAnim(0);
                    Game.resetInput();
                    return;
                }
            }
            break;
        }
        case 1:
            if (frameIndex == 1 && health == 0)
            {
                Game.playTrack(15);
            }
            if (isAnimDone())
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
            if (Game.anchorSprite.attachedActor == null && Game.anchorSprite.alertLevel == 2 && bounds[0] < Game.anchorSprite.posX && bounds[2] > Game.anchorSprite.posX
                    && Math.abs((posX - Game.anchorSprite.posX) / 24) < 1 && Math.abs((pixelY - Game.anchorSprite.pixelY) / 24) < 2 && facingLeft == Game.anchorSprite.facingLeft
                    && isGroundState(Game.anchorSprite.state))
            {
                // Chained assignment zeroes the player's velX and this object's velY.
                Game.anchorSprite.velX = velY = 0;
                Game.anchorSprite.setAttached(this);
                Game.anchorSprite.setAnim(95);
            }
            if (Game.anchorSprite.attachedActor == this && Game.anchorSprite.state != 58)
            {
                Game.anchorSprite.updateRiding();
                return;
            }
            break;
        }
        case 3:
        case 21:
        {
            computeBounds();
            if (Game.anchorSprite.attachedActor == this && Game.anchorSprite.state != 58)
            {
                Game.anchorSprite.updateRiding();
            }
            if (isAnimDone())
            {
                setAnim(2);
                return;
            }
            break;
        }
        case 4:
        {
            // The hit applies when the player's vertical centre is above this object's top while
            // moving down or resting.
            if (boxesOverlap(Game.anchorSprite.bounds, bounds) && Game.anchorSprite.velY >= 0 && (Game.anchorSprite.bounds[1] + Game.anchorSprite.bounds[3] >> 1) < bounds[1])
            {
                Game.anchorSprite.setTimer(2);
                Game.anchorSprite.facingLeft = !facingLeft;
                Game.anchorSprite.onEvent(11, rangeLeft, rangeTop, this);
                setAnim(5);
                return;
            }
            break;
        }
        case 5:
            if (isAnimDone())
            {
                setAnim(4);
                return;
            }
            break;
        case 6:
            timer++;
            // With rangeLeft non-zero the object fires on its own every rangeTop frames; rangeLeft
            // zero means only player contact triggers it.
            spawnId = rangeLeft != 0 && timer >= rangeTop ? 1 : 0;
            // && binds tighter than ||, so this is (overlap and same facing) or triggered.
            if (boxesOverlap(Game.anchorSprite.bounds, bounds) && Game.anchorSprite.facingLeft == facingLeft || spawnId != 0)
            {
                timer = 0;
                if (spawnId == 0)
                {
                    Game.anchorSprite.onEvent(24, 83, 0, this);
                }
                setAnim(7);
                return;
            }
            break;
        case 7:
        {
            computeBounds();
            if (isAnimDone())
            {
                setAnim(6);
                Game.anchorSprite.setAnim(51);
                Game.anchorSprite.velX = facingLeft ? -1280 : 1280;
                Game.anchorSprite.pixelY += 48;
                return;
            }
            if (spawnId == 0)
            {
                // Events 24 and 25 are repeated each frame until the bounds collapse to a zero
                // width at posX.
                if (bounds[0] != bounds[2])
                {
                    Game.anchorSprite.onEvent(24, 83, 0, this);
                    return;
                }
                if (bounds[0] != posX)
                {
                    Game.anchorSprite.onEvent(25, 83, 0, this);
                    return;
                }
            }
            break;
        }
        case 10:
            if (holder == this)
            {
                holder = null;
                Game.anchorSprite.startFall(2560);
            }
            if (attachedActor != null && attachedActor.kind == 11 && boxesOverlap(attachedActor.bounds, bounds))
            {
                attachedActor.setAnim(20);
                Game.playTrack(14);
            }
            // The player is caught only when below this falling object; player state 151 carries
            // the player along with it instead.
            if (boxesOverlap(Game.anchorSprite.bounds, bounds) && pixelY < Game.anchorSprite.pixelY && Game.anchorSprite.state != 86 && Game.anchorSprite.state != 87)
            {
                if (Game.anchorSprite.state != 151)
                {
                    Game.anchorSprite.onEvent(37, posX, pixelY, this);
                }
            } else if (Game.anchorSprite.state == 151)
            {
                Game.anchorSprite.posX = posX;
                Game.anchorSprite.pixelY = pixelY;
            }
            if (isGrounded())
            {
                if (Game.anchorSprite.state == 151)
                {
                    Game.anchorSprite.setAnim(58);
                }
                // A long fall breaks the object
                if ((pixelY - rangeTop) / 24 > 4)
                {
                    setAnim(1);
                } else
                {
                    setAnim(0);
                }
                // Snaps to one unit below the top of the tile row containing the bottom edge; a
                // bottom at 130 gives 5 * 24 + 1 = 121.
                pixelY = bounds[3] / 24 * 24 + 1;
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
            if (Game.anchorSprite.state == 58)
            {
                velX = 0;
                Game.anchorSprite.setAttached(null);
                return;
            }
            computeBounds();
            if (Game.anchorSprite.attachedActor == null && Game.grabDelay <= 0)
            {
                if (boxesOverlap(Game.anchorSprite.bounds, bounds))
                {
                    // Grabbing from overlap needs the player to be falling, or standing and
                    // pressing the up key.
                    if (!isJumpState(Game.anchorSprite.state) && (!Game.isKeyPressed(16388) || !isGroundState(Game.anchorSprite.state)))
                    {
                        break;
                    }
                    Game.anchorSprite.setAttached(this);
                    Game.anchorSprite.setAnim(61);
                    Game.anchorSprite.posX = posX;
                    // If the grab point is below the player's top, the player is lowered so its
                    // top lines up with the object's top.
                    if (bounds[1] > Game.anchorSprite.bounds[1])
                    {
                        Game.anchorSprite.pixelY = bounds[1] + Game.anchorSprite.bounds[3] - Game.anchorSprite.bounds[1];
                    }
                    velX = 0;
                    velY = 0;
                    return;
                }
                // A player standing just above the object within one tile (0 to 23 units gap) can
                // grab down onto it with the down key.
                if (posX > Game.anchorSprite.bounds[0] && posX < Game.anchorSprite.bounds[2] && bounds[1] - Game.anchorSprite.bounds[3] > 0 && bounds[1] - Game.anchorSprite.bounds[3] < 24
                        && Game.isKeyPressed(33024))
                {
                    Game.anchorSprite.setAttached(this);
                    Game.anchorSprite.setAnim(61);
                    Game.anchorSprite.computeBounds();
                    Game.anchorSprite.posX = posX;
                    Game.anchorSprite.pixelY = bounds[1] + Game.anchorSprite.bounds[3] - Game.anchorSprite.bounds[1];
                    velX = 0;
                    velY = 0;
                    return;
                }
                break;
            }
            if (Game.anchorSprite.attachedActor == this)
            {
                if (Game.anchorSprite.state == 58)
                {
                    Game.anchorSprite.setAttached(null);
                    return;
                }
                if (boxesOverlap(Game.anchorSprite.bounds, bounds))
                {
                    if (!isJumpState(Game.anchorSprite.state))
                    {
                        Game.anchorSprite.posX = posX;
                    }
                    // topTile 22 blocks climbing; values 12 and above end the climb with a
                    // separate action rather than moving up.
                    if (Game.isKeyPressed(16388) && topTile != 22)
                    {
                        Game.anchorSprite.velX = 0;
                        if (topTile >= 12)
                        {
                            Game.anchorSprite.setAttached(null);
                            Game.anchorSprite.applyAlignment(63, 257);
                            Game.resetInput();
                            return;
                        }
                        Game.anchorSprite.setAnim(59);
                        Game.anchorSprite.velY = -2048;
                        if (bounds[1] > Game.anchorSprite.bounds[1])
                        {
                            Game.anchorSprite.pixelY = bounds[1] + Game.anchorSprite.bounds[3] - Game.anchorSprite.bounds[1];
                            Game.anchorSprite.velY = 0;
                            return;
                        }
                        break;
                    }
                    if (Game.isKeyPressed(33024))
                    {
                        Game.anchorSprite.velX = 0;
                        if (standingOnSolid)
                        {
                            Game.anchorSprite.setAttached(null);
                            Game.anchorSprite.applyAlignment(0, 8201);
                            Game.resetInput();
                            return;
                        }
                        Game.anchorSprite.setAnim(60);
                        Game.anchorSprite.velY = 2048;
                        return;
                    }
                    // Sliding needs three free tile columns on that side; the object and the
                    // player move together at the same velocity.
                    if (Game.isKeyPressed(4112) && canSlide(true))
                    {
                        velX = -1536;
                        Game.anchorSprite.velX = velX;
                        Game.anchorSprite.facingLeft = facingLeft = true;
                        setAnim(22);
                        Game.anchorSprite.setAnim(62);
                        return;
                    }
                    if (Game.isKeyPressed(8256) && canSlide(false))
                    {
                        velX = 1536;
                        Game.anchorSprite.velX = velX;
                        Game.anchorSprite.facingLeft = facingLeft = false;
                        setAnim(22);
                        Game.anchorSprite.setAnim(62);
                        return;
                    }
                    if (Game.isKeyPressed(2) && topTile != 22 && !isJumpState(Game.anchorSprite.state))
                    {
                        Game.anchorSprite.facingLeft = true;
                        Game.anchorSprite.setAnim(25);
                        return;
                    }
                    if (Game.isKeyPressed(8) && topTile != 22 && !isJumpState(Game.anchorSprite.state))
                    {
                        Game.anchorSprite.facingLeft = false;
                        Game.anchorSprite.setAnim(25);
                        return;
                    }
                    if (!isJumpState(Game.anchorSprite.state))
                    {
                        Game.anchorSprite.setAnim(61);
                        Game.anchorSprite.velX = 0;
                        Game.anchorSprite.velY = 0;
                        Game.anchorSprite.posX = posX;
                        return;
                    }
                    break;
                }
                // A player attached here but no longer overlapping is released.
                Game.anchorSprite.setAttached(null);
                return;
            }
            break;
        }
        case 15:
        {
            computeBounds();
            // Assumes the player is attached to an actor whenever contact flag 0x10 is set, since
            // attachedActor is dereferenced without a null check.
            if ((Game.anchorSprite.alertLevel & 0x10) != 0 && boxesOverlap(Game.anchorSprite.attachedActor.bounds, bounds))
            {
                Game.anchorSprite.attachedActor.velX = Game.anchorSprite.attachedActor.facingLeft ? -2560 : 2560;
                if (Game.anchorSprite.state == 29)
                {
                    Game.anchorSprite.setAnim(125);
                } else if (Game.anchorSprite.state == 126)
                {
                    Game.anchorSprite.setAnim(128);
                }
                spawnBurst();
                setAnim(20);
                Game.playTrack(11);
                return;
            }
            break;
        }
        case 16:
        {
            computeBounds();
            if (Game.anchorSprite.state != 105 && Game.anchorSprite.state != 106 && boxesOverlap(Game.anchorSprite.bounds, bounds))
            {
                Game.anchorSprite.posX = posX;
                Game.anchorSprite.pixelY = pixelY;
                Game.anchorSprite.velX = Game.anchorSprite.velY = 0;
                Game.anchorSprite.setAnim(105);
                return;
            }
            break;
        }
        case 18:
            if (isAttackWeapon() && boxesOverlap(Game.anchorSprite.hitBox, bounds))
            {
                Game.anchorSprite.clearTimer();
                Game.anchorSprite.setTimer(2);
                Game.playTrack(11);
                setAnim(19);
                return;
            }
            break;
        case 19:
        {
            // Frame 2 of the breaking animation enables the linked actor by clearing its disabled
            // flag; when the animation ends the linked actor is also unhidden and the link is
            // dropped once.
            Game.resetInput();
            Actor linked;
            if (frameIndex == 2 && rangeBottom != -1 && (linked = Game.findActor(rangeBottom)) != null)
            {
                linked.flags &= ~0x80;
            }
            if (isAnimDone())
            {
                if (rangeBottom != -1)
                {
                    Actor linkedActor;
                    if ((linkedActor = Game.findActor(rangeBottom)) != null)
                    {
                        linkedActor.flags &= ~0x20;
                    }
                    rangeBottom = -1;
                }
                Game.removeActor(this);
                return;
            }
            break;
        }
        case 20:
            if (isAnimDone())
            {
                Game.removeActor(this);
                return;
            }
            break;
        case 22:
            if (Game.anchorSprite.state == 58)
            {
                velX = 0;
                setAnim(14);
                Game.anchorSprite.setAttached(null);
                return;
            }
            if (isAnimDone())
            {
                velX = 0;
                setAnim(14);
                Game.anchorSprite.setAnim(61);
            }
            Game.anchorSprite.velY = 0;
            Game.anchorSprite.velX = velX;
            Game.anchorSprite.posX = posX;
            return;
        case 24:
        case 25:
        {
            // A switch is held down by the player or by a kind 3 block in a resting or grounded
            // state; only the first such block counts.
            int pressed = 0;
            if (boxesOverlap(bounds, Game.anchorSprite.bounds))
            {
                pressed = 1;
            }
            if (pressed == 0)
            {
                // Movable blocks can also hold the switch down
                for (int index = 0; index < Game.numActors; index++)
                {
                    if (Game.actors[index] != null && Game.actors[index].kind == 3
                            && (Game.actors[index].state == 0 || Game.actors[index].state == 23 || Game.actors[index].state == 38 || Game.actors[index].state == 39)
                            && boxesOverlap(bounds, Game.actors[index].bounds))
                    {
                        if (Game.isExtraFlagClear(2))
                        {
                            Game.setExtraFlag(2);
                            Game.playTrack(8);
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
                    setAnim(25);
                    return;
                }
                break;
            }
            // Flag 0x40 makes the linked actor's state 4 fire only once per press; it is not
            // cleared here when the switch is released.
            if (isAnimDone() && (flags & 0x40) == 0)
            {
                flags |= 0x40;
                Actor linked;
                if (rangeBottom != -1 && (linked = Game.findActor(rangeBottom)) != null)
                {
                    linked.setAnim(4);
                }
            }
            if (pressed == 0)
            {
                setAnim(24);
                Actor linked;
                if (rangeBottom != -1 && (linked = Game.findActor(rangeBottom)) != null)
                {
                    linked.setAnim(42);
                    return;
                }
            }
            break;
        }
        case 26:
            if (boxesOverlap(Game.anchorSprite.bounds, bounds))
            {
                if (Game.isKeyPressed(33024) && Game.anchorSprite.attachedActor != this)
                {
                    if (target != null)
                    {
                        releaseChild();
                    }
                    Game.anchorSprite.setAnim(143);
                    Game.anchorSprite.setAttached(this);
                    Game.anchorSprite.posX = posX;
                    zOrder = 1;
                    return;
                }
                if (target == null)
                {
                    // The child is created on first overlap and afterwards only shown or hidden
                    // with flag 0x80, not recreated.
                    spawnAt(14, 13, 6, 302);
                }
                target.flags &= ~0x80;
                target.pixelY = bounds[3] + 20;
                target.posX = posX;
                target.facingLeft = false;
                return;
            }
            if (Game.anchorSprite.attachedActor == this)
            {
                Game.anchorSprite.setAttached(null);
            }
            if (target != null)
            {
                target.flags |= 0x80;
                return;
            }
            break;
        case 27:
        {
            computeBounds();
            // The product is positive only when the block moves toward this actor, so blocks
            // moving away are not stopped.
            if (Game.anchorSprite.attachedActor != null && Game.anchorSprite.attachedActor.kind == 3 && (Game.anchorSprite.attachedActor.state == 0 || Game.anchorSprite.attachedActor.state == 23)
                    && Game.anchorSprite.attachedActor.velX * (posX - Game.anchorSprite.attachedActor.posX) > 0 && boxesOverlap(Game.anchorSprite.attachedActor.bounds, bounds))
            {
                Game.anchorSprite.attachedActor.setAnim(0);
                Game.anchorSprite.stopMotion();
                Game.anchorSprite.velX = Game.anchorSprite.attachedActor.velX = 0;
                Game.anchorSprite.setAttached(null);
                return;
            }
            // Stop blocks pushed against this one
            for (int index = 0; index < Game.numActors; index++)
            {
                // Unlike the switch loop, array entries are used without a null check.
                if (Game.actors[index].kind == 3 && (Game.actors[index].state == 0 || Game.actors[index].state == 23) && boxesOverlap(Game.actors[index].bounds, bounds)
                        && Game.actors[index].velX * (posX - Game.actors[index].posX) > 0)
                {
                    Game.actors[index].setAnim(0);
                    Game.actors[index].velX = 0;
                }
            }
            break;
        }
        case 31:
            if (isAnimDone())
            {
                Game.removeActor(this);
                return;
            }
            break;
        case 34:
        {
            if (rangeBottom != -1)
            {
                Actor linked;
                if ((linked = Game.findActor(rangeBottom)) != null && linked.kind == 3 && linked.state == 36)
                {
                    linked.setAnim(8);
                }
                rangeBottom = -1;
            }
            // Caps fall speed at 5120 so a single frame cannot skip a whole tile row.
            if (velY > 5120)
            {
                velY = 5120;
            }
            int tile;
            // Tiles below 20, except tile 2, let the object keep falling; it snaps to the top of
            // its current tile row.
            if ((tile = Game.getTile(posX / 24, pixelY / 24)) < 20 && tile != 2)
            {
                break;
            }
            velY = 0;
            pixelY = pixelY / 24 * 24;
            setAnim(35);
            return;
        }
        case 35:
            if (isAnimDone())
            {
                flags |= 0x40;
                return;
            }
            break;
        case 37:
            if (isAnimDone())
            {
                Game.removeActor(this);
                return;
            }
            break;
        case 38:
            zOrder = 101;
            if (!isGrounded())
            {
                setAnim(39);
                return;
            }
            break;
        case 39:
            zOrder = 101;
            if (isGrounded())
            {
                setAnim(38);
                computeBounds();
                markTiles(bounds, false);
                // After snapping to ground the bottom row is recomputed so Y sits one unit below
                // the row's top.
                pixelY = bounds[3] / 24 * 24 + 1;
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
            if (isJumpState(Game.anchorSprite.state) && boxesOverlap(Game.anchorSprite.bounds, bounds) && (state != 21 || frameIndex > 4))
            {
                Game.anchorSprite.posX = posX;
                Game.anchorSprite.pixelY = pixelY;
                Game.anchorSprite.velX = Game.anchorSprite.velY = 0;
                Game.anchorSprite.setAnim(65);
                return;
            }
            return;
        case 1:
            if (isJumpState(Game.anchorSprite.state) && boxesOverlap(Game.anchorSprite.bounds, bounds) && (state != 21 || frameIndex > 4))
            {
                Game.anchorSprite.posX = posX;
                Game.anchorSprite.pixelY = pixelY;
                Game.anchorSprite.velX = Game.anchorSprite.velY = 0;
                Game.anchorSprite.setAnim(65);
                // timer gives 90 frames before the trap can release; player state 21 cancels the
                // countdown.
                timer = 90;
            }
            if (Game.anchorSprite.state == 21)
            {
                timer = 0;
            }
            if (timer > 1)
            {
                timer--;
            }
            // Release fires when timer reaches 1; && binds tighter than ||, so the
            // animation-done test applies only to player state 74.
            if (timer == 1 && (Game.anchorSprite.state == 68 || Game.anchorSprite.state == 66 || Game.anchorSprite.state == 74 && Game.anchorSprite.isAnimDone()))
            {
                Game.playTrack(11);
                setAnim(2);
                Game.anchorSprite.setAnim(51);
                Game.anchorSprite.pixelY += 50;
                timer = 0;
                return;
            }
            return;
        case 2:
            if (isAnimDone())
            {
                setAnim(3);
                return;
            }
            return;
        case 4:
        case 5:
            if (!standingOnSolid && holder == null || !boxesOverlap(Game.anchorSprite.hitBox, bounds))
            {
                break;
            }
            Game.anchorSprite.setAnim(10);
            break;
        case 7:
            velY = 4096;
            // Tile 2 or any tile of 12 or more below stops the drop.
            if (Game.getTile(posX / 24, pixelY / 24 + 1) == 2 || Game.getTile(posX / 24, pixelY / 24 + 1) >= 12)
            {
                velY = 0;
                setAnim(8);
            }
            if (boxesOverlap(bounds, Game.anchorSprite.bounds) && pixelY < Game.anchorSprite.bounds[1])
            {
                Game.anchorSprite.onEvent(4, 0, 0, this);
                return;
            }
            return;
        case 8:
        case 12:
            velY = 0;
            if (isAnimDone())
            {
                Game.removeActor(this);
            }
            return;
        case 9:
            if (isAnimDone())
            {
                setAnim(11);
                return;
            }
            return;
        case 10:
            if (isAnimDone())
            {
                setAnim(7);
                return;
            }
            return;
        case 11:
            velY = 4096;
            if (boxesOverlap(bounds, Game.anchorSprite.bounds) && pixelY < Game.anchorSprite.bounds[1])
            {
                Game.anchorSprite.onEvent(4, 0, 0, this);
            }
            if (Game.getTile(posX / 24, pixelY / 24 + 1) != 2 && Game.getTile(posX / 24, pixelY / 24 + 1) < 12)
            {
                return;
            }
            velY = 0;
            setAnim(12);
            return;
        case 13:
            if (isAnimDone())
            {
                setAnim(15);
                return;
            }
            return;
        case 14:
            if (isAnimDone())
            {
                setAnim(16);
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
            pixelY = pixelY / 24 * 24 + 12;
            velY = 0;
            if (Game.getTile(posX / 24, pixelY / 24) != 5)
            {
                velX = 0;
                setAnim(26);
            }
            if (state == 20)
            {
                pushPlayerAside();
            }
            if (boxesOverlap(Game.anchorSprite.bounds, hitBox))
            {
                velX = 0;
                Game.anchorSprite.onEvent(4, 0, 0, this);
                if (state != 20)
                {
                    setAnim(26);
                    return;
                }
                return;
            }
            // The product is non-positive when the player is behind or level with the motion, so
            // only a player not in its path can grab or hit it.
            if (boxesOverlap(Game.anchorSprite.bounds, bounds) && velX * (posX - Game.anchorSprite.posX) <= 0 && grabCooldown == 0 && Game.isKeyPressed(65568))
            {
                Game.anchorSprite.setAnim(47);
            }
            // A hit from the player sends it rolling, faster each time
            if (isAttackWeapon() && boxesOverlap(Game.anchorSprite.hitBox, bounds) && velX * (posX - Game.anchorSprite.posX) <= 0)
            {
                if (state == 20)
                {
                    velX = Game.anchorSprite.facingLeft ? -1536 : 1536;
                } else
                {
                    // Each later hit adds a quarter of the speed and reverses direction; 1536
                    // becomes -1920, then 2400, and so on, one state step per hit up to 26.
                    velX += velX >> 2;
                    velX = -velX;
                }
                setAnim(state + 1);
                Game.anchorSprite.setAttached(this);
                Game.anchorSprite.setTimer(2);
                return;
            }
            return;
        case 26:
            if (isAnimDone())
            {
                Game.anchorSprite.setAttached(null);
                Game.removeActor(this);
                return;
            }
            return;
        case 27:
            return;
        case 28:
            if (Game.anchorSprite.state == 58)
            {
                Game.anchorSprite.setAttached(null);
            }
            flags |= 0x10;
            if (rangeBottom != -1)
            {
                setAttached(Game.findActor(rangeBottom));
                if (attachedActor != null)
                {
                    // The radius is computed in 8.8 fixed point and shifted back, then the link is
                    // cleared so it is measured only once.
                    rangeTop = Game.approxDistance(Math.abs(posX - attachedActor.posX) << 8, Math.abs(pixelY - attachedActor.pixelY) << 8);
                    rangeTop >>= 8;
                    rangeBottom = -1;
                }
            }
            if (attachedActor == null)
            {
                return;
            }
            // Orbit around the linked actor at the radius held in rangeTop
            posX = attachedActor.posX + (Game.sin(rangeLeft) * rangeTop >> 8);
            pixelY = attachedActor.pixelY + (Game.cos(rangeLeft) * rangeTop >> 8);
            rangeLeft += rangeRight;
            if (isJumpState(Game.anchorSprite.state))
            {
                if (boxesOverlap(Game.anchorSprite.bounds, bounds))
                {
                    // Flag 0x100 prevents the player from grabbing while falling onto it.
                    if (Game.anchorSprite.attachedActor != this && (flags & 0x100) == 0)
                    {
                        Game.anchorSprite.setAttached(this);
                        Game.anchorSprite.setAnim(46);
                        Game.resetInput();
                    }
                } else if (Game.anchorSprite.attachedActor == this)
                {
                    Game.anchorSprite.setAttached(null);
                }
            }
            if (Game.anchorSprite.attachedActor == this && (Game.anchorSprite.state == 49 || Game.anchorSprite.state == 50 || Game.anchorSprite.state == 46 || Game.anchorSprite.state == 47))
            {
                Game.anchorSprite.accelX = 0;
                Game.anchorSprite.accelY = 0;
                Game.anchorSprite.velX = 0;
                Game.anchorSprite.velY = 0;
                Game.anchorSprite.posX = posX;
                Game.anchorSprite.pixelY = pixelY;
                return;
            }
            return;
        default:
            return;
        }
        // Only states that break out of the switch reach the shared contact handling.
        pushPlayerAside();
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
            if (Game.getTile(column, lowerRow) > 12)
            {
                return false;
            }
            if (Game.getTile(column, upperRow) > 12)
            {
                return false;
            }
            column += step;
        }
        return true;
    }


    private void stepChaseState() {
        dirty = true;
        switch (state) {
            case 0:
            case 1:
                if (isGroundState(Game.anchorSprite.state) && boxesOverlap(Game.anchorSprite.bounds, bounds)) {
                    if (Game.isFlagClear(2)) {
                        Game.setFlag(2);
                        if (Game.loadTextLines(0, 0, 61, -1)) {
                            Game.setScreen(21);
                        }
                    }
                    // The gauge rises by a per-difficulty step: 40, 30 or 20. It is capped at 100
                    // for a player of kind 25, else at Game.heroMaxHealth.
                    vitals[1] += healthGains[Game.difficultyLevel];
                    if (Game.anchorSprite.kind == 25) {
                        if (vitals[1] > 100) {
                            vitals[1] = 100;
                        }
                    } else if (vitals[1] > Game.heroMaxHealth) {
                        vitals[1] = Game.heroMaxHealth;
                    }
                    setAnim(10);
                    Game.playTrack(9);
                }
                break;

            case 2:
                if (boxesOverlap(Game.anchorSprite.bounds, hitBox)) {
                    Game.anchorSprite.onEvent(4, 0, 0, this);
                } else {
                    if (boxesOverlap(Game.anchorSprite.hitBox, bounds)) {
                        setAnim(3);
                    }
                    facingLeft = posX < Game.anchorSprite.posX;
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
                if (Math.abs(Game.anchorSprite.posX - posX) > 120) {
                    velX = 0;
                    setAnim(6);
                }
                break;

            case 6:
                if (Math.abs(Game.anchorSprite.posX - posX) < 120) {
                    facingLeft = posX < Game.anchorSprite.posX;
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
                if (isGroundState(Game.anchorSprite.state) && boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                    if (Game.gaugeActor.state == 18) {
                        Game.gaugeActor.setAnim(19);
                    }
                    setAnim(12);
                    Game.playTrack(9);
                    if (Game.loadTextLines(0, 0, 32, -1)) {
                        Game.setScreen(21);
                    }
                    Game.anchorSprite.setAnim(112);
                    Game.resetInput();
                    // This zeroes the player's accelY, accelX, velY and velX.
                    Game.anchorSprite.accelY = 0; Game.anchorSprite.accelX = 0; Game.anchorSprite.velY = 0; Game.anchorSprite.velX = 0;
                }
                break;

            case 13:
                if (isGroundState(Game.anchorSprite.state) && boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                    setAnim(14);
                    Game.anchorSprite.setAnim(112);
                    Game.playTrack(9);
                    Game.resetInput();
                    Game.anchorSprite.accelY = 0; Game.anchorSprite.accelX = 0; Game.anchorSprite.velY = 0; Game.anchorSprite.velX = 0;
                }
                break;

            case 14:
                Game.resetInput();
                if (isAnimDone()) {
                    Game.setScreen(17);
                    Game.removeActor(this);
                    Game.pageActor.setAnim(21);
                }
                break;

            case 15:
                // Refill happens only if either counter is below its per-difficulty value. This
                // stops a full player from retriggering every frame.
                if (isGroundState(Game.anchorSprite.state) && (weapon4Ammo != weapon4FullAmmo[Game.difficultyLevel] || weapon1Ammo != weapon1FullAmmo[Game.difficultyLevel])
                        && boxesOverlap(Game.anchorSprite.bounds, bounds)) {
                    weapon4Ammo = weapon4FullAmmo[Game.difficultyLevel];
                    weapon1Ammo = weapon1FullAmmo[Game.difficultyLevel];
                    Game.anchorSprite.setAnim(112);
                    Game.anchorSprite.accelY = 0; Game.anchorSprite.accelX = 0; Game.anchorSprite.velY = 0; Game.anchorSprite.velX = 0;
                    Game.playTrack(9);
                    setAnim(16);
                }
                break;

            case 16:
                if (isAnimDone()) {
                    setAnim(15);
                    if (Game.loadTextLines(0, 0, 79, -1)) {
                        Game.setScreen(21);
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
            spawned.pixelY = pixelY;
            spawned.accelY = 0; spawned.accelX = 0; spawned.velY = 0; spawned.velX = 0;
            spawned.computeBounds();
            Game.addActor(spawned);
        }
    }

    private void stepAttackState() {
        switch (state) {
            case 0:
                if (Game.anchorSprite.state != 6 && boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                    // Bounces the player upward from Game.cameraSpeed plus 768. Note there is no break,
                    // so the companion check below also runs for state 0.
                    Game.anchorSprite.velY = 768 + Game.cameraSpeed;
                    Game.anchorSprite.onEvent(40, 0, 0, this);
                    setAnim(1);
                }

            	if (Game.heroShadow != null) {
            		if(boxesOverlap(bounds, Game.heroShadow.bounds)) {
            			Game.heroShadow.setAnim(4);
            			setAnim(1);
            		}
            	}

                break;

            case 2:
                if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                    setAnim(state + 3);
                    Game.anchorSprite.velY = 768 + Game.cameraSpeed;
                }
                if (boxesOverlap(bounds, Game.anchorSprite.hitBox)) {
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
                if (autoPlay && pointInBox(Game.anchorSprite.posX, Game.anchorSprite.pixelY, bounds)) {
                    Game.anchorSprite.setAnim(6);
                    Game.anchorSprite.body.setAnim(1);
                    level = -1;
                    autoPlay = false;
                    Game.removeActor(this);
                } else if (Game.anchorSprite.pixelY < pixelY && Game.anchorSprite.state != 6) {
                    level = -1;
                    autoPlay = false;
                    if (state == 7) {
                        Game.setScreen(12);
                    } else {
                        Game.removeActor(this);
                    }
                }
                break;

            case 8:
                if (boxesOverlap(hitBox, Game.anchorSprite.bounds)) {
                    setAnim(9);
                    Game.incrementCount(4);
                    // Reaching 25 of item 4 fills vitals[1] to 100.
                    if (Game.counts[4] == 25) {
                        vitals[1] = 100;
                    }
                }
                break;

            case 9:
                velX = posX < Game.anchorSprite.posX ? 2560 : -2560;

                // Homes on the player: x at plus or minus 2560, y nudged by 512 toward the
                // player's vertical bounds.
                if (velY > Game.anchorSprite.velY) {
                    velY -= 1536;
                }

                if (bounds[1] < Game.anchorSprite.bounds[1]) {
                    velY = 512;
                } else if (bounds[3] > Game.anchorSprite.bounds[3]) {
                    velY -= 512;
                }

                if (boxesOverlap(Game.anchorSprite.bounds, bounds)) {
                    accelX = 0;
                    velY = 0;
                    velX = 0;
                    setAnim(16);
                }
                break;
            case 13:
            {
            	velY = Game.cameraSpeed;
            	velX = posX < Game.anchorSprite.posX ? 1280 : -1280;

                if (pixelY < Game.anchorSprite.bounds[1]) {
                	velY += 1280;
                } else if (pixelY > Game.anchorSprite.bounds[3]) {
                	velY -= 1280;
                }

                computeBounds();

                if (boxesOverlap(Game.anchorSprite.bounds, bounds)) {
                    setAnim(14);
                }
            }
            break;
            case 14:

            	velY = Game.cameraSpeed;
            	velX = 0;

            	if (isAnimDone()) {
        			Game.removeActor(this);

            		if (Game.loadTextLines(5, 0, 50, -1)) {
            			Game.setScreen(21);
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
        if (homeX == -1 && pixelY > Game.cameraY + 380 + 190) {
            Game.removeActor(this);
        }
    }

    private void checkOffscreen() {
        if (homeX == -1 && pixelY > Game.cameraY + 380 + 190) {
            Game.removeActor(this);
        }
    }

    private void copyToPlayer() {
        Game.anchorSprite.accelX = accelX;
        Game.anchorSprite.accelY = accelY;
        Game.anchorSprite.velX = velX;
        Game.anchorSprite.velY = velY;
        Game.anchorSprite.posX = posX;
        // The player's y is put at this actor's top bound, which sets the player on top of it.
        Game.anchorSprite.pixelY = bounds[1];
        Game.anchorSprite.facingLeft = facingLeft;
    }

    private void copyToParent() {
        attachedActor.accelX = accelX;
        attachedActor.accelY = accelY;
        attachedActor.velX = velX;
        attachedActor.velY = velY;
        attachedActor.posX = posX;
        attachedActor.pixelY = pixelY;
        attachedActor.facingLeft = facingLeft;
    }

    // Carried/ridden actor: moves with the player or its parent and mirrors its motion onto them.
    private void updateMount() {
        // While the player has this actor as attachedActor and is in state 58, this actor does nothing
        // this frame. It keeps its bounds and velocity unchanged and does not sync motion to the
        // player or its parent.
        if (Game.anchorSprite.attachedActor == this && Game.anchorSprite.state == 58) {
            return;
        }

        dirty = false;
        computeBounds();
        boolean riding = (Game.anchorSprite.alertLevel & 16) != 0;

        // moveTicks holds the id of the parent, resolved lazily. The lookup repeats each frame while
        // it returns null, and a moveTicks of -1 means no parent.
        if (attachedActor == null && moveTicks != -1) {
            setAttached(Game.findActor(moveTicks));
        }
        if (attachedActor != null) {
            // A parent in state 23 or 27 drops the attachment, so nothing is copied back to that
            // parent below.
            if (attachedActor.state == 23 || attachedActor.state == 27) {
                setAttached(null);
            }
        }
        // A kind-7 parent makes this actor the shared leader. That field is static, so the
        // last such actor stepped wins.
        if (attachedActor != null && attachedActor.kind == 7) {
            leader = this;
        }
        switch (state) {
            case 0:
                velX = 0;
                // Bit 16 of the player's alertLevel means "riding". Setting anim 1 can leave state
                // unchanged, so velX is set only if the state really became 1.
                if (riding && !isPushingEdge()) {
                    setAnim(1);
                    if (state == 1) {
                        velX = facingLeft ? -2560 : 2560;
                    }
                    Game.anchorSprite.setAnim(28);
                } else if (Game.anchorSprite.state != 58 && boxesOverlap(bounds, Game.anchorSprite.bounds) && attachedActor == null) {
                    // Sets the player's zOrder to 101 as part of mounting.
                    Game.anchorSprite.zOrder = 101;
                    riding = true;
                    Game.anchorSprite.setAttached(this);
                    Game.anchorSprite.setAnim(28);
                    Game.anchorSprite.alertLevel |= 16;
                }
                break;

            case 1:
                resolveTiles(true);

                if (isPushingEdge()) {
                    if (riding) {
                        Game.anchorSprite.setAnim(28);
                    }
                } else {
                    // While leader is idle (state 0), this actor stops and aligns instead of
                    // moving on.
                    if (leader != null && leader.state == 0) {
                        velX = 0;
                        applyAlignment(0, 4);
                    } else {
                        if (attachedActor != null) {
                            flags |= 16;
                            if (attachedActor.kind == 7) {
                                velX = facingLeft ? -3584 : 3584;
                                // With a kind-7 parent, the player drifting more than 280 units
                                // away in x ends the game with Game.menuItem 1.
                                if (Math.abs(Game.anchorSprite.posX - posX) > 280) {
                                    Game.setScreen(13);
                                    Game.menuItem = 1;
                                }
                            } else {
                                velX = facingLeft ? -3584 : 3584;
                                // The player is more than 100 units to the left. A riding player's
                                // speed takes over if it exceeds 2560 in magnitude; otherwise the
                                // speed is clamped to 2560 in the facing direction.
                                if (Game.anchorSprite.posX - posX < -100) {
                                    if (riding) {
                                        velX = Math.abs(Game.anchorSprite.velX) > 2560 ? Game.anchorSprite.velX : (facingLeft ? -2560 : 2560);
                                    }
                                }
                            }
                        }
                        if (riding && Game.anchorSprite.attachedActor == this) {
                            if (Game.anchorSprite.state == 29 && (Game.isKeyDown(16388) || (facingLeft ? Game.isKeyDown(2) : Game.isKeyDown(8)))) {
                                setAnim(4);
                            } else if (Game.anchorSprite.state == 29 && (Game.isKeyDown(33024) || (facingLeft ? Game.isKeyDown(128) : Game.isKeyDown(512)))) {
                                Game.anchorSprite.setAnim(125);
                            } else {
                                // Speeds below 2560 in magnitude count as stalled.
                                if (Math.abs(velX) < 2560) {
                                    // Too slow to keep going: stop and go back to idle
                                    velX = 0;
                                    setAnim(0);
                                    Game.anchorSprite.setAnim(28);
                                } else {
                                    if (facingLeft) {
                                        // accelX 0 at speeds beyond 3584 in magnitude,
                                        // otherwise plus or minus 256 toward the facing direction.
                                        // The sign always follows facingLeft.
                                        if (velX < -3584) {
                                            accelX = 0;
                                        } else {
                                            accelX = -256;
                                        }
                                    } else {
                                        if (velX > 3584) {
                                            accelX = 0;
                                        } else {
                                            accelX = 256;
                                        }
                                    }
                                    switch (Game.anchorSprite.state) {
                                        case 125: {
                                            if (Game.anchorSprite.isAnimDone()) {
                                                Game.anchorSprite.setAnim(126);
                                            }
                                        }
                                        break;

                                        case 126:
                                            // spawnAt is expected to set target. The next
                                            // lines dereference target without a further null
                                            // check.
                                            if (target == null) {
                                                spawnAt(14, 13, 7, 302);
                                            }
                                            target.pixelY = bounds[1] - 20;
                                            target.posX = posX;
                                            target.facingLeft = false;
                                            // Clearing bit 0x80 on target keeps it shown while
                                            // held in state 126. State 127 sets the bit again.
                                            target.flags &= ~0x80;
                                            if (Game.isKeyDown(16388)) {
                                                Game.anchorSprite.setAnim(127);
                                            }
                                            break;

                                        case 127:
                                            if (target != null) {
                                                target.flags |= 0x80;
                                            }
                                            if (Game.anchorSprite.isAnimDone()) {
                                                Game.anchorSprite.setAnim(29);
                                            }
                                            break;

                                        case 128:
                                            if (Game.anchorSprite.isAnimDone()) {
                                                Game.anchorSprite.setAnim(126);
                                            }
                                            break;

                                        default:
                                            Game.anchorSprite.setAnim(29);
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
                if (riding) {
                    Game.anchorSprite.setAnim(129);
                }
                if (isAnimDone()) {
                    setAnim(1);
                }
                break;
        }

        // Synchronize data
        if (riding && Game.anchorSprite.attachedActor == this) {
            copyToPlayer();
        }
        if (attachedActor != null) {
            copyToParent();
        }
    }

    // Trigger actors: react when the player (or companion) touches them.
    private void checkInteractions() {
        switch (state) {
            case 0:
                // Dismount: the player's attachedActor must be non-null while riding bit 16 is set,
                // because its bounds are read. The jump launches the player with velY -5120.
                if ((Game.anchorSprite.alertLevel & 16) != 0 && boxesOverlap(bounds, Game.anchorSprite.attachedActor.bounds)) {
                    fallStartY = Game.anchorSprite.pixelY;
                    Game.anchorSprite.velX = Game.anchorSprite.facingLeft ? -3584 : 3584;
                    Game.anchorSprite.velY = -5120;
                    Game.anchorSprite.alertLevel &= ~16;
                    Game.anchorSprite.setAnim(25);
                    Game.anchorSprite.attachedActor.setAnim(3);
                    // Setting 0x80 on the held object, the same bit that state 127 sets.
                    if (Game.anchorSprite.attachedActor.target != null) {
                        Game.anchorSprite.attachedActor.target.flags |= 0x80;
                    }
                    Game.anchorSprite.setAttached(null);
                }
                break;
            case 1:
                if ((Game.anchorSprite.alertLevel & 0x80) != 0 && boxesOverlap(bounds, Game.anchorSprite.attachedActor.bounds)) {
                    if (Game.isKeyDown(16388) || Game.isKeyPressed(16388) || (Game.anchorSprite.facingLeft ? Game.isKeyDown(2) : Game.isKeyDown(8))) {
                        Game.anchorSprite.rangeBottom = 1;
                        fallStartY = Game.anchorSprite.pixelY;
                    }
                }
                break;

            case 4:
                if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                    // messageFrames -1 keeps the text while the player overlaps. Once the player
                    // steps off, the text is cleared only when the timer is at or below 0.
                    Game.messageText = Game.getString(2 + Game.currentLevel, rangeBottom);
                    Game.messageFrames = -1;
                } else if (Game.messageFrames <= 0) {
                    Game.messageText = null;
                }
                break;

            case 5:
                if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                    if (Game.isKeyDown(16388) || Game.isKeyPressed(16388) || (Game.anchorSprite.facingLeft ? Game.isKeyDown(2) : Game.isKeyDown(8))) {
                        Game.anchorSprite.setAnim(25);
                    }
                }
                break;

            case 6:
                if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                    muted = true;
                }
                break;

            case 7:
                if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                    muted = false;
                }
                break;

            case 9:
                // States 125 and 58 are excluded so the trigger fires once per entry rather than
                // each frame.
                if (Game.anchorSprite.state != 125 && Game.anchorSprite.state != 58 && boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                    Game.anchorSprite.setAnim(125);
                    takeHit();
                }
                break;

            case 10:
                // Resolves the linked actor lazily. This assigns attachedActor directly, bypassing
                // setAttached.
                if (attachedActor == null && moveTicks != -1) {
                    attachedActor = Game.findActor(moveTicks);
                }
                if (boxesOverlap(bounds, Game.anchorSprite.bounds) && attachedActor != null) {
                    if (attachedActor.state != 0) {
                        attachedActor.setAnim(28);
                    }
                    Game.removeActor(this);
                }
                break;

            case 11:
                if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                    Actor other;
                    if (moveTicks != -1) {
                        other = Game.findActor(moveTicks);
                        if (other != null && other.kind == 27 && other.state == 0) {
                            other.flags &= ~0x20;
                        }
                    }
                    Game.removeActor(this);
                }
                break;

            case 12:
                if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                    Game.applyPending(rangeBottom);
                    Game.removeActor(this);
                }
                break;

            case 13:
            case 14:
                if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                    Actor other;
                    if (moveTicks != -1) {
                        other = Game.findActor(moveTicks);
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

            	if (moveTicks != -1) {
                    other = Game.findActor(moveTicks);

                    if (other != null) {
                        if (other.state == 0) {
                        	// Attaches only once the linked actor is in state 0. moveTicks is set to
                        	// -1 so the lookup is not repeated.
                        	setAttached(other);
                        	moveTicks = -1;
                        }
                    }
                }

            	if (attachedActor != null) {
            		if (attachedActor.state == 0) {
            			// The player is attached while overlapping and detached on leaving, but
            			// only if no other actor already holds the player's attachedActor.
            			if (Game.anchorSprite.attachedActor == null) {
                            if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                                Game.anchorSprite.setAttached(this);
                            }
            			} else if (Game.anchorSprite.attachedActor == this) {
                            if (!boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                                Game.anchorSprite.setAttached(null);
                            }
                        }
            		} else {
                        // Once the parent leaves state 0, the link and the player are both dropped
                        // and this actor's area is marked as blocking. The break exits the switch.
                        attachedActor = null;
                        Game.anchorSprite.setAttached(null);

                        Game.setOverlayHidden(bounds, true);
                    	break;
            		}
            	}
	           }
            break;

            case 16:
                // Removed once either static flag is set. Case 17 sets bossActive.
                if (bossActive || enabled) {
                	Game.removeActor(this);
                	break;
                }
                if (Game.heroShadow == null) {
                    break;
                }

                if (Game.levelKinds[Game.currentLevel] == 3) {
                    if (!released) {
                        // killCount is a static countdown: 230 frames in engageMode 2, else 110.
                        // During it 2048 is added to the fall speed, and because it is shared all
                        // case-16 actors tick it.
                        if (engageMode == 2) {
                        	killCount = 230;
                        } else {
                        	killCount = 110;
                        }
                        released = true;
                        flags |= 16;
                    } else {
                    	velY = Game.cameraSpeed;

                    	if (killCount-- > 0) {
                    		velY += 2048;
                        }
                    }
                }

            	if (moveTicks != -1) {
            		if (attachedActor == null) {
            			attachedActor = Game.findActor(moveTicks);
            		}
            	}

                if (turnTicks == 1 && engageMode == 2) {
                    if (boxesOverlap(Game.heroShadow.bounds, bounds) && Game.heroShadow.attachedActor == this) {
                        Game.heroShadow.setAnim(12);
                        // Moves the companion's target to the next link in the chain.
                        Game.heroShadow.attachedActor = Game.heroShadow.attachedActor.attachedActor;
                    }
                }
                break;

            case 17:
                // Reads Game.heroShadow.bounds with no null check, unlike case 16.
                if (boxesOverlap(Game.heroShadow.bounds, bounds)) {
                    bossActive = true;
                    Game.removeActor(this);
                }
                break;

            case 19:
                break;

            case 20:
                if (boxesOverlap(Game.anchorSprite.bounds, bounds)) {
                    if (Game.loadTextLines(0, 2 + Game.currentLevel, rangeBottom, -1)) {
                        Game.setScreen(21);
                    }
                    Game.removeActor(this);
                }
                break;

            case 21:
                if (boxesOverlap(Game.anchorSprite.bounds, bounds)) {
                    // turnTicks is passed as the message argument and moveTicks is stored as
                    // Game.textFollowUp before the trigger removes itself.
                    if (Game.loadTextLines(2, 2 + Game.currentLevel, rangeBottom, turnTicks)) {
                        Game.setScreen(21);
                    }
                    Game.textFollowUp = moveTicks;
                    Game.removeActor(this);
                }
                break;

            case 22:
                if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
                    // rangeBottom picks the audio: a negative value stops the music, 5 plays music, and
                    // any other value plays a sound.
                    if (rangeBottom < 0) {
                        Game.stopTrack();
                    } else if (rangeBottom == 5) {
                        Game.startTrack(rangeBottom, -1);
                    } else {
                        Game.playTrack(rangeBottom);
                    }

                    Game.removeActor(this);
                }
                break;

            case 23:
                for (int i = 0; i < Game.numActors; i++) {
                    if (Game.actors[i].kind == 11) {
                        if (boxesOverlap(Game.actors[i].bounds, bounds)) {
                            Game.actors[i].released = true;
                        }
                    }
                }
                break;

            case 24:
                // Tiles are unmarked every frame and marked again only just before this actor is
                // removed after catching a kind-9 actor.
                markTiles(bounds, false);

                for (int i = 0; i < Game.numActors; i++) {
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
                if (boxesOverlap(Game.anchorSprite.bounds, bounds)) {
                    Actor other;
                    if (moveTicks != -1) {
                        other = Game.findActor(moveTicks);
                        if (other != null && other.kind == 37 && other.rangeBottom != 1) {
                            // Each lock edge is cleared only if it still equals the lock actor's
                            // own edge. rangeBottom 10 to 13 map to left, right, top and bottom.
                            if (other.rangeBottom == 10 && other.bounds[0] == Game.cameraMinX) {
                                Game.cameraMinX = 0;
                            }
                            if (other.rangeBottom == 11 && other.bounds[2] == Game.cameraMaxX) {
                                Game.cameraMaxX = 0;
                            }
                            if (other.rangeBottom == 12 && other.bounds[1] == Game.cameraMinY) {
                                Game.cameraMinY = 0;
                            }
                            if (other.rangeBottom == 13 && other.bounds[3] == Game.cameraMaxY) {
                                Game.cameraMaxY = 0;
                            }

                            if (Game.currentTarget != null) {
                                Game.currentTarget = null;
                            }
                            Game.removeActor(other);
                        }
                    }
                    Game.removeActor(this);
                }
                break;

            case 26:
                if (
                        (Game.anchorSprite.state == 15 || Game.anchorSprite.state == 16)
                                && boxesOverlap(bounds, Game.anchorSprite.bounds)
                                && Game.difficultyLevel < 2
                ) {
                    Game.selectedIcon = rangeBottom;
                    Game.setScreen(28);
                    Game.removeActor(this);
                }
                break;
        }


    }

    // Applies this actor's effect to every actor it overlaps; true if any reacted.
    private boolean triggerNearby() {
        boolean changed = false;
        for (int i = 0; i < Game.numActors; i++) {
            Actor other;
            // Null actors and null bounds are skipped. One actor can match only one branch in the
            // order shown, and earlier branches take priority.
            if ((other = Game.actors[i]) == null || other.bounds == null || bounds == null) {
                continue;
            }
            if (boxesOverlap(other.bounds, bounds)) {
                if (other.kind == 3 && other.state == 30) {
                    Game.playTrack(8);
                    other.setAnim(37);
                    markTiles(other.bounds, true);
                    changed = true;
                } else if (other.kind == 4 && other.state == 50) {
                    Game.playTrack(8);
                    other.setAnim(54);
                    changed = true;
                } else if (kind == 4 && other.kind == 7) {
                    if (other.state != 28 && other.state != 29 && other.state != 23) {
                        other.setAnim(28);
                    }
                    changed = true;
                } else if (kind == 4 && other.kind == 11) {
                    if (other.spawnId == 1) {
                        other.setAnim(30);
                        other.rangeBottom = 20;
                    } else {
                        other.setAnim(57);
                    }
                    changed = true;
                    // energy is zeroed for kind 11 targets whichever animation is chosen.
                    other.hitCount = 0;
                } else if (other.kind == 12 && other.state == 1) {
                    Game.playTrack(8);
                    other.setAnim(0);
                    Game.setOverlayHidden(other.bounds, false);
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
        int startCode = computeOutcode(x0, y0, minX, minY, maxX, maxY);
        int endCode = computeOutcode(x1, y1, minX, minY, maxX, maxY);

        // Cohen-Sutherland loop: stops when both outcodes are 0 (both ends inside, return true) or
        // when both ends share an outside bit (segment wholly on one side, return false).
        while ((startCode | endCode) != 0) {
            if ((startCode & endCode) != 0) {
                return false;
            }

            // Clips whichever end is still outside, preferring the first end. Each pass moves one
            // end onto a box edge, so every pass clears at least one outside bit.
            int outside = startCode != 0 ? startCode : endCode;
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
            if (outside == startCode) {
                x0 = clipX;
                y0 = clipY;
                startCode = computeOutcode(x0, y0, minX, minY, maxX, maxY);
                continue;
            }
            x1 = clipX;
            y1 = clipY;
            endCode = computeOutcode(x1, y1, minX, minY, maxX, maxY);
        }

        return true;
    }

    private void accumulateGauge() {
        if (boxesOverlap(bounds, Game.anchorSprite.bounds)) {
            // Adds 6 per overlapping frame, capped at Game.gaugeMax.
            actionTimer += 6;
            if (actionTimer > Game.gaugeMax) {
                actionTimer = Game.gaugeMax; // Cap at max
            }
        }
    }


    private void updateMechanism() {
        computeBounds();
        switch (state) {
            case 0:
                {
                    if (Game.heroEffect != null && (Game.heroEffect.flags & 0x80) == 0
                            && segmentClipsBox(Game.heroEffect.fixedX + Game.heroEffect.velX >> 8, Game.heroEffect.posY + Game.heroEffect.velY >> 8, Game.heroEffect.posX, Game.heroEffect.pixelY, hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
                        Game.heroEffect.setAnim(12);
                        // Maps the aim angle to a frame index in steps of 20, rounded to the
                        // nearest. For example, aimAngle 90 gives (90 - 30 + 10) / 20 = 3.
                        Game.heroEffect.frameIndex = (aimAngle - 30 + 10) / 20;
                    }
                    triggerNearby();
                }
                // falls through
            case 2:
            case 3:
                accumulateGauge();
                // Only state 3 hurts the player, and a player already in state 58 is not hit
                // again.
                if (state == 3 && Game.anchorSprite.state != 58 && boxesOverlap(hitBox, Game.anchorSprite.bounds)) {
                    pushPlayerAside();
                    Game.anchorSprite.onEvent(4, 0, 0, this);
                }
                // When the player's partner of kind 22 in state 7 overlaps this box, the mechanism
                // switches to animation 8 and skips further checks this frame.
                if (state == 3 && Game.anchorSprite.attachedActor != null && Game.anchorSprite.attachedActor.kind == 22 && Game.anchorSprite.attachedActor.state == 7 && boxesOverlap(hitBox, Game.anchorSprite.attachedActor.bounds)) {
                    setAnim(8);
                    return;
                }
                break;
            case 1:
                Game.setOverlayHidden(bounds, true);
                return;
            case 4:
                if (isAttackWeapon() && boxesOverlap(Game.anchorSprite.hitBox, bounds)) {
                    Game.setOverlayHidden(hitBox, true);
                    // Velocity 2560 is 10 pixels per frame in 8.8 fixed point, with 2 pixels per
                    // frame of acceleration.
                    velY = 2560;
                    accelY = 512;
                    flags |= 0x10;
                    setAnim(5);
                    // With a positive rangeBottom the pickup ends here. The player's animation is reset
                    // and the break below is skipped.
                    if (rangeBottom > 0) {
                        Game.startScript(Game.findScript(rangeBottom));
                        Game.anchorSprite.setAnim(0);
                        return;
                    }
                }
                break;
            case 5:
                // A true result from triggerNearby removes the actor before any tile test runs.
                if (triggerNearby()) {
                    Game.removeActor(this);
                    return;
                }
                // landed on a solid tile
                if (Game.getTile(posX / 24, pixelY / 24) >= 20) {
                    velY = 0;
                    // Snaps the position to the top of the tile row. For example, 59 / 24 * 24 =
                    // 48.
                    pixelY = pixelY / 24 * 24;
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
                // Falls at 48 pixels per frame on top of the scroll speed until it reaches rangeTop
                // below the camera top.
                velY = Game.cameraSpeed + 12288;
                if (pixelY >= Game.cameraY + rangeTop) {
                    velY = Game.cameraSpeed;
                    setAnim(11);
                    return;
                }
                break;
            case 11:
                // An empty box (left == right) deals no damage, so damage is applied only on
                // frames whose animation gives a real hit box.
                if (hitBox[0] != hitBox[2] && boxesOverlap(Game.anchorSprite.bounds, hitBox)) {
                    Game.anchorSprite.onEvent(38, 0, 0, this);
                }
                velY = Game.cameraSpeed;
                if (isAnimDone()) {
                    setAnim(12);
                    return;
                }
                break;
            case 12:
                if (hitBox[0] != hitBox[2] && boxesOverlap(Game.anchorSprite.bounds, hitBox)) {
                    Game.anchorSprite.onEvent(38, 0, 0, this);
                }
                velY = 0;
                velX = 0;
                // Once off screen, state 12 removes itself, so it never outlives the view.
                if (!isInView()) {
                    Game.removeActor(this);
                    return;
                }
                break;
            case 13:
                if (isInView()) {
                    pixelY = Game.cameraY + rangeTop;
                }
                if (isAnimDone()) {
                    pixelY = Game.cameraY;
                    setAnim(10);
                    return;
                }
                break;
            case 14:
                // Without a hook actor, state 14 freezes: no velocity is set and no transition
                // happens.
                if (Game.heroShadow == null) {
                    return;
                }
                if (Game.heroShadow.bounds[1] > Game.anchorSprite.pixelY && engageMode == 1) {
                    velY = Game.cameraSpeed - 2560;
                } else {
                    velY = Game.cameraSpeed + 2560;
                }
                // With engageMode 0 the shot ends at the floor line. With engageMode 1 it ends
                // within 7 pixels of the anchor on either axis.
                if (pixelY >= Game.cameraY + rangeTop && engageMode == 0 || (pixelY > anchorY - 7 && pixelY < anchorY + 7 || posX > anchorX - 7 && posX < anchorX + 7) && engageMode == 1) {
                    velX = 0;
                    velY = Game.cameraSpeed;
                    setAnim(11);
                    return;
                }
                break;
            case 15:
                // zOrder is rewritten every frame while in state 15, so it stays at 301 for as long
                // as the launch lasts.
                zOrder = 301;
                if (engageMode == 1) {
                    if (!released) {
                        // start from the centre of the player
                        anchorX = posX = Game.anchorSprite.bounds[0] + Game.anchorSprite.bounds[2] >> 1;
                        anchorY = pixelY = Game.anchorSprite.bounds[1] + Game.anchorSprite.bounds[3] >> 1;
                        released = true;
                    } else {
                        // Keeps the anchor fixed on screen while the view scrolls.
                        anchorY -= Game.cameraSpeed;
                        velY = Game.cameraSpeed;
                    }
                } else if (isInView() || engageMode == 0) {
                    pixelY = Game.cameraY + rangeTop;
                }
                if (isAnimDone()) {
                    // A zero vertical distance would divide by zero, so velX keeps its previous
                    // value in that case.
                    if (Game.heroShadow != null && Game.heroShadow.bounds[1] - pixelY != 0) {
                        if (engageMode == 0) {
                            // Horizontal speed is scaled by the dx/dy ratio against a
                            // 10-pixel-per-frame vertical speed.
                            velX = 2560 * (Game.heroShadow.bounds[2] - posX) / (Game.heroShadow.bounds[1] - pixelY);
                        } else {
                            velX = 2560 * (Game.heroShadow.bounds[2] - anchorX) / (Game.heroShadow.bounds[1] - pixelY);
                        }
                    }
                    if (engageMode == 1) {
                        // In engageMode 1 only the sign is reset, so the shot heads away from the
                        // player's side of the hook.
                        velX = Game.heroShadow.bounds[2] < Game.anchorSprite.posX ? Math.abs(velX) : -Math.abs(velX);
                    }
                    // Game.heroShadow is used here without a null check. It is only
                    // non-null-guarded on the velocity branch above.
                    posX = Game.heroShadow.bounds[2];
                    pixelY = Game.heroShadow.bounds[1];
                    if (engageMode == 1) {
                        Game.heroShadow.setAnim(5);
                    } else {
                        Game.heroShadow.setAnim(2);
                    }
                    setAnim(14);
                    return;
                }
                break;
            case 16:
                if (boxesOverlap(Game.anchorSprite.bounds, bounds)) {
                    Game.anchorSprite.onEvent(38, 0, 0, this);
                }
                if (!isInView()) {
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
            int prevAngleVel = angleVel;
            angle2  += angleVel << 1;
            angleVel -= Game.sin(angle2 >> 8) << 1;
            // On a spawnId 1 rope the player lets go automatically at each turning point, facing
            // the side the rope swung to.
            if (alertLevel == 1 && linked == Game.anchorSprite && spawnId == 1 && prevAngleVel * angleVel < 0) {
                facingLeft = (angle2 < 0);
                Game.anchorSprite.releaseLink();
            }
            // Damp the swing each time it crosses the centre
            int newSign = (angle2 > 0 ? 1 : -1);
            // mode holds the side of the centre the rope was on last frame, as +1 or -1. The
            // rope is damped by one-eighth when that side changes.
            if (mode != newSign) {
                angleVel -= angleVel >> 3;
            }
            mode = newSign;
        }

        if (alertLevel == 1) {
            if (linked == Game.anchorSprite) Game.anchorSprite.handleInput();
            // Checked again because handleInput may have released the player and reset alertLevel to 0.
            if (alertLevel == 1) {
                followLink(linked);

                if (spawnId == 2) {
                    // spawnAt is expected to set player.target, because it is dereferenced
                    // right after.
                    if (Game.anchorSprite.target == null) Game.anchorSprite.spawnAt(14, 13, 11, 302);
                    Game.anchorSprite.target.pixelY = (Game.anchorSprite.bounds[1] + Game.anchorSprite.bounds[3]) / 2;
                    Game.anchorSprite.target.posX = Game.anchorSprite.posX;
                    Game.anchorSprite.target.facingLeft = false;
                }
            }
        }

        // Grab the rope when the jumping player reaches it
        if (isJumpState(Game.anchorSprite.state) && Game.anchorSprite.linked != this
                && (Game.anchorSprite.alertLevel & 0x40) == 0 && alertLevel == 0) {
            int row = findRowFor(Game.anchorSprite);
            if (row >= 0) {
                // requestMode(0) clears the selected mode first, so the player holds nothing else
                // while on the rope.
                requestMode(0);
                Game.resetInput();
                ropeLength  = row;
                alertLevel  = 1;
                linked = Game.anchorSprite;
                Game.anchorSprite.linked = this;
                Game.anchorSprite.zOrder = 100 + 1;
                // Each grab kicks the rope one angle unit toward the player's facing side.
                if (Game.anchorSprite.facingLeft) { angle2 -= 0x100; angleVel -= 0x200; }
                else     { angle2 += 0x100; angleVel += 0x200; }
                if (spawnId == 1) {
                    // spawnId 1 ropes start with four times the kick.
                    angle2  *= 4;
                    angleVel *= 4;
                }
                followLink(Game.anchorSprite);
                Game.anchorSprite.alertLevel |= 0x40;
                Game.anchorSprite.setAnim(96);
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
        int ropeLen = ropeLength * 0x0C00;
        int idx = angle2 >> 8;
        int dx  = (ropeLen * Game.sin(idx)) >> 8;
        int dy  = (ropeLen * Game.cos(idx)) >> 8;
        other.fixedX = fixedX + dx;
        // Adds the actor's own height so that its top, not its bottom, sits at the rope end.
        other.posY  = posY + dy + ((other.bounds[3] - other.bounds[1]) << 8);
        other.posX  = other.fixedX >> 8;
        other.pixelY = other.posY  >> 8;
        // Clears all motion so the physics step does not pull the actor off the rope.
        other.accelY = 0; other.accelX = 0; other.velY = 0; other.velX = 0;
    }

    private void releaseLink() {
        // releaseLink runs on the hanging actor. linked is the rope here and must be non-null.
        if (linked.spawnId == 1) {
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

        if (linked.spawnId == 2) Game.anchorSprite.releaseChild();
        linked.alertLevel = 0;
        linked.linked = null;
        // Clearing 0x40 lets the player grab a rope again.
        alertLevel &= ~0x40;
    }

    private void handleInput() {
        // spawnId 1 ropes take no input. They release on their own in updateSwing.
        if (linked.spawnId == 1) return;
        Actor rope = linked;

        if (Game.isKeyPressed(0x10020)) { setAnim(101);return; }
        if (Game.isKeyDown(0x1010))  { facingLeft = true;  return; }
        if (Game.isKeyDown(0x2040))  { facingLeft = false; return; }
        if (Game.isKeyPressed(2))                                       { facingLeft = true;  releaseLink(); return; }
        if (Game.isKeyPressed(8))                                       { facingLeft = false; releaseLink(); return; }

        // Pump the swing in either direction
        int step = 1280;
        if (Game.isKeyPressed(0x2040)) {
            // A pump only adds speed while the rope moves toward the pressed side from the
            // opposite side. This keeps the pumps in phase.
            if (rope.angle2 <= 0 && rope.angleVel >= 0) {
                if (rope.angle2 <= 0 && rope.angle2 > -step) rope.angle2 = -step;
                else                     rope.angle2 += 2<<8;
                // The boost shrinks as the angle nears the 20480 limit. For example, at angle
                // -1280 it is (20480 - 1280) / 80 = 240.
                rope.angleVel += (20480 + rope.angle2) / 80;
            }
            setAnim( !facingLeft ? 99 : 100);
            return;
        }
        if (Game.isKeyPressed(0x1010)) {
            if (rope.angle2 >= 0 && rope.angleVel <= 0) {
                if (rope.angle2 >= 0 && rope.angle2 < step) rope.angle2 = step;
                else                      rope.angle2 -= 2<<8;
                rope.angleVel -= (20480 - rope.angle2) / 80;
            }
            setAnim( facingLeft ? 99 : 100);
            return;
        }

        // Climbing along the rope
        if (Game.isKeyPressed(0x4004)) {
            if (rope.angleVel != 0 || rope.angle2 != 0) {
                rope.angle2 = 0;
                rope.angleVel = 0;
                return;
            }
            // A climb starts only from a settled pose, or from state 97 at frame 0.
            if (state == 96 || state == 98 || state == 97 && frameIndex == 0 ) {
                // The top usable row is 1, so ropeLength never drops below 1.
                if (rope.ropeLength - 2 >= 0) { rope.ropeLength--; setAnim(97); return; }
                setAnim(96);
                return;
            }
            if (state != 97 && isAnimDone()) {
                setAnim(96);
                return;
            }
        } else {
            if (Game.isKeyPressed(0x8100)) {
                if (rope.angleVel == 0 && rope.angle2 == 0) {
                    // Rows stop two short of the rope's total ropeLinks links. One step past
                    // that, the player drops off.
                    if (rope.ropeLength + 2 <= rope.ropeLinks - 2) { rope.ropeLength++; setAnim(60); return; }
                    // reached the end of the rope: let go
                    setAnim(51);
                    velX = 0; velY = 10*256;
                    if (linked.spawnId == 2) Game.anchorSprite.releaseChild();
                    linked.alertLevel = 0;
                    linked.linked = null;
                    alertLevel &= ~0x40;
                    return;
                }
                // While the rope swings, pressing down stops it instead of climbing.
                rope.angle2 = 0; rope.angleVel = 0;
                return;
            }
            if (state != 96 && (isAnimDone() || frameIndex == 0)) {
                setAnim(96);
            }
        }
    }

    private int findRowFor(Actor other) {
        // An actor above the rope's anchor can never grab it.
        if (other.posY < posY) return -1;
        // ropeLen is the full rope length. For example, ropeLinks 10 gives 0x7800, which is 120
        // pixels.
        int ropeLen = 0x0C00 * ropeLinks;
        if (other.fixedX > fixedX + ropeLen) return -1;
        if (other.fixedX < fixedX - ropeLen) return -1;
        if (other.posY > posY + ropeLen + 16384) return -1;

        // The returned box is overwritten below with a 24-pixel reach on the side the rope faces.
        int[] actorBounds = other.computeBounds();
        if (this.facingLeft) {
            actorBounds[0] = (other.fixedX >> 8) - 24;
            actorBounds[2] = other.fixedX >> 8;
        } else {
            actorBounds[0] = (other.fixedX >> 8);
            actorBounds[2] = (other.fixedX >> 8) + 24;
        }

        // Box around the swinging part of the rope
        int swungLen = 0x0C00 * ropeLength;
        int idx = angle2 >> 8;
        int pixDX = (swungLen * Game.sin(idx) >> 8);
        int pixDY = (swungLen * Game.cos(idx) >> 8);
        if (pixDX > 0) {
            bounds[0] = (fixedX >> 8) - 4;
            bounds[2] = ((fixedX + pixDX) >> 8) + 4;
        } else {
            bounds[0] = ((fixedX + pixDX) >> 8) - 4;
            bounds[2] = (fixedX >> 8) + 4;
        }
        bounds[1] = posY >> 8;
        // The box extends down by the unswung rest of the rope, which hangs straight.
        bounds[3] = (posY + pixDY + (ropeLen - swungLen)) >> 8;
        if (!boxesOverlap(actorBounds, bounds)) return -1;

        // The first 0x1800 (24 pixels) below the anchor map to row 0.
        int row = (other.posY - posY - 0x1800) / 0x0C00;
        if (row < 0)         row = 0;
        if (row > ropeLinks - 2) row = ropeLinks - 2;
        if (row < 0)         return -1;
        // The row is rounded down to an even number. The limit above keeps it at or under
        // ropeLinks - 2.
        return row & 0xFFFE;
    }

    private void paint(Graphics g) {
        int  screenX = 0 + (fixedX >> 8) - Game.cameraX;
        int  screenY = 0  + (posY  >> 8) - Game.cameraY;
        int angle = angle2;
        int linkDX = 3072 * Game.sin(angle >> 8) >> 8;
        int linkDY = 3072 * Game.cos(angle >> 8) >> 8;
        // Maps the angle to a frame. Adding 23040 plus half a step (2880) and dividing by 5760
        // rounds to the nearest frame. For example, angle 0 gives frame 4.
        int frameIdx = (angle + 23040 + 2880) / 5760;
        int   swungLinks = ropeLength, linkCount = ropeLinks;
        int x = screenX<<8, y = (screenY)<<8;
        // With no horizontal offset the rope is straight, so only one link is drawn swung and the
        // rest are drawn hanging.
        if (linkDX == 0) {
            swungLinks = 1;
        }

        animation.drawFrame(g, 9, screenX, screenY, flags, 0, 0);
        // swinging rope links
        int sy = y + 3072;
        for (int i = 1; i <= swungLinks; i++) {
            animation.drawFrame(g, frameIdx, x>>8, sy>>8, 0, 0, 0);
            x += linkDX; sy += linkDY;
        }
        // remaining links hang straight down
        int sx = x >> 8, sy2 = sy >> 8;
        for (int i = swungLinks + 1; i <= linkCount; i++) {
            animation.drawFrame(g, 4, sx, sy2, 0, 0, 0);
            sy2 += 12;
        }
    }


    private void checkGround() {
        if (state == 32) {
            if (pixelY >= Game.cameraY + rangeTop) {
                // A negative level is cleared on landing and arms difficulty 15 frames ahead.
                // This does not happen in autoplay.
                if (!autoPlay && level <0) { level = 0; difficulty = Game.screenFrames +0x0F; }
                pixelY = Game.cameraY + rangeTop;
                if (Game.anchorSprite.state == 6 || isAnimDone()) {
                    Game.removeActor(this);
                }
            }
            return;
        }
        if (bounds == null) return;
        // rangeBottom 1 records that the player has entered. The actor is removed on the first frame
        // after the player leaves, and all key states are cleared.
        if (boxesOverlap(Game.anchorSprite.bounds, this.bounds)) rangeBottom = 1;
        if (rangeBottom == 1 && !boxesOverlap(Game.anchorSprite.bounds, this.bounds)) {
            Game.removeActor(this);
            for (int i = 0; i < Game.objectTouchBox.length; i++) Game.objectTouchBox[i]=0;
        }
    }

    private void checkCollision() {
        // Flag 64 marks a platform that has reached rest, so it is no longer processed.
        if ( (flags & 64) != 0) return;
        computeBounds();

        switch (this.state) {
            case 0:
            case 3: {
                // player standing fully on top of this platform
                boolean playerOnTop = bounds[0] < Game.anchorSprite.bounds[0] && bounds[2] > Game.anchorSprite.bounds[2] && boxesOverlap(this.bounds, Game.anchorSprite.bounds);
                if (playerOnTop) {
                    holder = this;
                }

                if (pixelY != rangeTop) {
                    timer++;
                    // After rangeRight frames away from rest, the linked actor of kind 27 has flag
                    // 32 cleared. rangeBottom -1 makes sure this is done only once.
                    if (timer > rangeRight && rangeBottom != -1) {
                        Actor parent;
                        if ((parent = Game.findActor(rangeBottom)) != null && parent.kind == 27 && (parent.state == 0 || parent.state == 3)) {
                            parent.flags &= ~32;
                        }
                        rangeBottom = -1;
                    }
                }

                if (velY != 0) {
                    if (velY > 0) {
                          // rangeLeft tracks the last 24-pixel row whose tiles were updated as
                          // the platform moved.
                          if (pixelY - rangeLeft <= velY >> 8) {
                                bounds[1] = rangeLeft; bounds[3] = pixelY + 24; markTiles(bounds, true);
                          }
                          if ((pixelY - rangeLeft) / 24 > 0) rangeLeft = pixelY;
                    } else if ((rangeLeft - pixelY) / 24 > 0) {
                        bounds[1] = pixelY; bounds[3] = rangeLeft; markTiles(bounds, false); rangeLeft = pixelY;
                    }

                    if (bounds[0] > Game.anchorSprite.bounds[2] || bounds[2] < Game.anchorSprite.bounds[0]) {
                        holder = null;
                    }

                    // next step would overshoot the rest position: stop there
                    if (Math.abs((pixelY + (velY >> 8)) - rangeTop) > Math.abs(pixelY - rangeTop)) {
                        if (rangeBottom != -1) {
                            Actor parent;
                            if ((parent = Game.findActor(rangeBottom)) != null && parent.kind == 27 && (parent.state == 0 || parent.state == 3)) {
                                parent.flags &= ~32;
                            }
                            rangeBottom = -1;
                        }
                        if (holder == this) {
                            Game.anchorSprite.accelY = 0; Game.anchorSprite.velY = 0; Game.anchorSprite.pixelY = pixelY;
                            holder = null;
                        }
                        flags |= 64;
                        // Tiles are written as solid at the rest position.
                        velY = 0; pixelY = rangeTop; markTiles(this.bounds, false);
                    }

                    // A player overlapping a moving platform it does not stand on is carried in
                    // hang or climb states, and otherwise made to fall.
                    if (holder != this && !playerOnTop) {
                        if (boxesOverlap(this.bounds, Game.anchorSprite.bounds)) {
                            if (Game.anchorSprite.state == 41 || Game.anchorSprite.state == 71 || Game.anchorSprite.state == 69 || Game.anchorSprite.state == 70) {
                                Game.anchorSprite.velY = velY;
                                Game.anchorSprite.pixelY = pixelY;
                            } else if (Game.anchorSprite.state != 51) {
                                if (isJumpState(Game.anchorSprite.state)) Game.anchorSprite.startFall(0);
                            }
                            return;
                        }
                    } else {
                        Game.anchorSprite.handleMoveInput();
                        if (velY != 0) { Game.anchorSprite.velY = velY; Game.anchorSprite.pixelY = pixelY; return; }
                    }
                } else {
                    if (holder == this && !playerOnTop) {
                        if (velY != 0) {
                            Game.anchorSprite.velY = velY;
                            Game.anchorSprite.pixelY = pixelY;
                        }
                        holder = null;

                        return;
                    }
                }
            }
                break;
            case 1: {
                flags |= 0x10;
                // The camera follows this actor only while it is within 120 pixels and the player
                // moves toward it.
                if (Math.abs(Game.anchorSprite.posX - this.posX) < 120 && (facingLeft? Game.anchorSprite.velX <= 0 : Game.anchorSprite.velX >= 0) && Game.anchorSprite.state != 0 && Game.anchorSprite.state != 58) Game.cameraFocus = this;
                else Game.cameraFocus = Game.anchorSprite;

                velX = facingLeft ? 4*256 : -4*256;

                // When more than 200 pixels behind, it matches a fast player's speed or moves at
                // 10 pixels per frame.
                if (Game.anchorSprite.posX-this.posX > 200) velX = Math.abs(Game.anchorSprite.velX) > 10*256 ? Game.anchorSprite.velX : facingLeft ? 10*256 : -10*256;

                if (boxesOverlap(this.bounds, Game.anchorSprite.bounds)) {
                    velX = 0;
                    Game.cameraFocus = Game.anchorSprite; Game.anchorSprite.setAnim(58);
                }
            }
                break;
            case 2: {
                flags |= 0x10;
                Game.cameraFocus = Game.anchorSprite;
                zOrder = 302;
                posX = Game.cameraX + 150;
                velY = -256;

                if (Game.anchorSprite.pixelY-this.pixelY > 200) velY = Game.anchorSprite.velY;

                if (boxesOverlap(this.bounds, Game.anchorSprite.bounds)) {
                    Game.anchorSprite.setAnim(58);
                }
            }
                break;
            default: {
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
        if (Game.levelKinds[Game.currentLevel] == 3) {
            // On type-3 levels saving needs Game.currentGroup 0 and the player level with or above this
            // actor. Other levels need an overlap.
            if (Game.currentGroup == 0 && pixelY >= Game.anchorSprite.pixelY) {
                // Slot 14 only ever increases, storing the highest level reached.
                if (Game.readByte(Game.saveData, 14) < Game.currentLevel) Game.writeByte(Game.saveData, 14, Game.currentLevel);
            } else {
                return;
            }
        } else {
            if (boxesOverlap(this.bounds, Game.anchorSprite.bounds)) {
                if (Game.readByte(Game.saveData, 14) < Game.currentLevel) Game.writeByte(Game.saveData, 14, Game.currentLevel);
            } else {
                return;
            }
        }

        Game.writeShort(Game.saveData, 15, (short) phase);
        Game.writeShort(Game.saveData, 16, (short) posX);
        Game.writeShort(Game.saveData, 18, (short) pixelY);
        Game.writeShort(Game.saveData, 20, (short) (Game.anchorSprite.facingLeft ? 1 : 0));
        Game.writeShort(Game.saveData, 22, (short) abilityFlags);
        Game.writeShort(Game.saveData, 24, (short) selectedWeapon);

        Game.writeShort(Game.saveData, 32, (short) Game.counts[0]);
        Game.writeShort(Game.saveData, 34, (short) Game.counts[3]);
        // Game.counts[2] is stored in thousands so it fits in a short.
        Game.writeShort(Game.saveData, 36, (short) (Game.counts[2]/1000));
        Game.writeShort(Game.saveData, 38, (short) Game.counts[4]);
        Game.writeShort(Game.saveData, 26, (short) Game.heroHealth);
        Game.writeShort(Game.saveData, 28, (short) Game.heroMaxHealth);
        Game.writeShort(Game.saveData, 30, (short) Game.pageCount);
        Game.removeActor(this);

        for (int i = 0; i < Game.numActors; i++) {
            // An actor whose recordIndex is -98 has no saved record (addActor) and is not stored.
            if (Game.actors[i] != null && Game.actors[i].recordIndex != -98) Game.saveActor(Game.actors[i], Game.actors[i].recordIndex);
        }
        // Make removals permanent
        for (int i = 0; i < Game.maxActors; i++) {
            if (Game.actorStates[i] == -99) {
                // Each actor record is 14 bytes wide. -99 in the first byte of a removed actor's
                // record makes loadLevelActors skip it.
                Game.actorData[i * 14] = -99;
            }
        }
    }

    public static final void addFlags(int mask) {
        abilityFlags |= mask;
    }

    public final boolean requestMode(int newMode) {
        // Mode 0 is always allowed. Other modes need their bit set by addFlags.
        if (newMode == 0 || (abilityFlags & newMode) != 0) {
            selectedWeapon = newMode;
            if (current != null) {
                if (current.target != null && current.target.kind == 16 && (current.target.state == 2 || current.target.state == 8)) {
                    current.releaseChild();
                }
            }

            if (newMode == 1 || newMode == 8) {
                // Mode 8 always fires. Mode 1 fires only while weapon1Ammo is positive. Otherwise
                // the mode falls back to 0.
                if (weapon1Ammo > 0 || newMode == 8) {
                    if (state != 46 && state != 49) setAnim(108);
                    else setAnim(49);
                    Game.resetInput();
                    aimAngle = 90;
                    // Aim is reset to 90, which is frame (90 - 20) / 20 = 3.
                    frameIndex = (aimAngle - 30 + 10) / 20;
                    computeBounds();
                    // The aim line is traced from the fresh hit box centre, as handleAiming does.
                    traceRoute(hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7);

                    return true;
                }
                requestMode(0);
                if (current != null && current.target != null && current.target.kind == 16 && current.target.state == 2) {
                    current.releaseChild();
                }
                return false;
            } else if (newMode != 0 && (state == 46 || state == 49)) {
                selectedWeapon = 0;
                if (current != null && current.target != null && current.target.kind == 16 && current.target.state == 2) {
                    current.releaseChild();
                }
                return false;
            }
        } else return false;

        return true;
    }

    public static final void drawSegments(Graphics g, Animation anim, int frame, int x1, int y1, int x2, int y2) {
        x1 -= (Game.cameraX << 8); x2 -= (Game.cameraX << 8); y1 -= (Game.cameraY << 8); y2 -= (Game.cameraY << 8);
        int dist = Game.approxDistance(x1 - x2, y1 - y2);
        // Frame 75 uses 5-pixel segments and others use 10-pixel ones, with distances in 8.8 fixed
        // point.
        int segs = (frame == 75) ? (dist / 1280) : (dist / (10*256));
        // When the points are closer than one segment, a single sprite is drawn at the end point,
        // which also avoids a divide by zero.
        if (segs == 0) { anim.drawFrame(g, frame, x2 >> 8, y2 >> 8, 0, 0, 0); return; }
        int dx = (x2 - x1) / segs, dy = (y2 - y1) / segs;
        for (int i = 0; i < segs; i++) anim.drawFrame(g, frame, (x1 + i * dx ) >> 8, (y1 + i * dy ) >> 8, 0, 0, 0);
    }


    private void updateWeapon() {
        if ((this.state == 1 || this.state == 7 || this.state == 12) && (this.flags & 128) == 0) {
            if (Game.getTile(this.posX / 24, this.pixelY / 24) == 20)
                this.flags |= 128;
            if (isFacingTarget(Game.anchorSprite) && boxesOverlap(this.bounds, Game.anchorSprite.bounds)) {
                Game.anchorSprite.onEvent(4, 0, 0, this);
                this.flags |= 128;
            }
            // Direction and length of the start-to-target vector; frameIndex holds the angle from
            // Game.getDirection, so it is recomputed every tick the actor is in flight.
            this.frameIndex = Game.getDirection(Actor.targetX - Actor.aimStartX, Actor.targetY - Actor.aimStartY);
            int distance = Game.approxDistance(Actor.targetX - Actor.aimStartX, Actor.targetY - Actor.aimStartY);
            // A zero-length vector would divide by zero below, so the flight ends here: the
            // player's mode is reset, the hook is set to animation 1 and flag 128 is raised to
            // stop further updates.
            if (distance == 0) {
                Game.anchorSprite.requestMode(0);
                // In player states 46, 48, 49 and 50 the player gets animation 47 instead of the
                // normal jump handling.
                if (Game.anchorSprite.state != 46 && Game.anchorSprite.state != 49 && Game.anchorSprite.state != 50 && Game.anchorSprite.state != 48)
                    Game.anchorSprite.handleMoveInput();
                else
                    Game.anchorSprite.setAnim(47);
                Game.heroEffect.setAnim(1);
                Game.heroEffect.flags |= 128;
                return;
            }
            // Steps one fixed length along the unit direction in 8.8 fixed point: 5120 is 20
            // pixels. For a vector of (30, 40), distance is 50 and the step is (3072, 4096)
            // sub-units, that is (12, 16) pixels.
            int newTargetX = ((Actor.targetX - Actor.aimStartX) * 5120) / distance + this.fixedX;
            int newTargetY = ((Actor.targetY - Actor.aimStartY) * 5120) / distance + this.posY;
            // Overshoot test with Manhattan distance: if the step is longer than the remaining
            // distance from the current sub-position to the target, the actor has arrived and the
            // hit is resolved.
            if (Math.abs(newTargetX - this.fixedX) + Math.abs(newTargetY - this.posY) > Math.abs(Actor.targetX - this.fixedX) + Math.abs(Actor.targetY - this.posY)) {
                // Only states 1 and 12 resolve a hit on the active actor; state 7 just snaps and
                // ends.
                if (this.state == 1 || this.state == 12) {
                    if (current != null) {
                        if (current.kind == 11 && current.state != 0 && current.state != 43 && current.state != 54 && current.state != 55 && current.state != 30 && current.state != 57) {
                            current.computeBounds();
                            // The hit point becomes the centre of the struck actor's box. Bounds
                            // are in pixels, so (a + b) / 2 * 256 is the same as (a + b) << 7.
                            newTargetX = (current.bounds[0] + current.bounds[2]) << 7;
                            newTargetY = (current.bounds[1] + current.bounds[3]) << 7;
                            // cameraTarget is cleared only when a kind-11 actor is hit.
                            cameraTarget = null;
                            if (Game.anchorSprite.alertLevel <= 1)
                                Game.lockTimer = 0;
                            if (current.state == 33 || current.state == 32 || current.state == 34) {
                                current.setAnim(25);
                                current.setAttached(null);
                            } else if (current.state < 38) {
                                if (current.isFacingTarget(Game.anchorSprite)) {
                                    current.setAnim(6);
                                    current.hitCount -= strikeDamage[Game.difficultyLevel];
                                } else
                                    current.hitCount = 0;
                                if (current.hitCount <= 0)
                                    current.setAnim(21);
                            } else {
                                if (current.isFacingTarget(Game.anchorSprite))
                                    current.setAnim(53);
                                else
                                    current.hitCount = 0;
                                if (current.hitCount <= 0)
                                    current.setAnim(21);
                            }
                        } else if ((current.kind == 7 && current.state != 23 && current.state != 29) || (current.kind == 33 && current.state != 17) || (current.kind == 32 && current.state != 44) ||
                                (current.kind == 17 && current.state != 61 && current.state != 65)) {
                            current.computeBounds();
                            newTargetX = (current.bounds[0] + current.bounds[2]) << 7;
                            newTargetY = (current.bounds[1] + current.bounds[3]) << 7;
                            if (current.kind == 7)
                                current.setAnim(22);
                            else if (current.kind == 33) {
                                // Kind 33 takes animation 17 only when energy drops below zero, so
                                // a hit that leaves exactly zero still plays 10. The same check in
                                // checkNearbyTargets uses "energy > 0" and so differs at zero.
                                current.hitCount -= strikeDamage[Game.difficultyLevel];
                                if (current.hitCount < 0)
                                    current.setAnim(17);
                                else
                                    current.setAnim(10);
                            } else if (current.kind == 32) {
                                current.hitCount -= finisherDamage[Game.difficultyLevel];
                                // Kind-32 states 45 to 51 take animation 55 and the rest take 42,
                                // whatever energy is left.
                                if (current.state >= 45 && current.state <= 51)
                                    current.setAnim(55);
                                else
                                    current.setAnim(42);
                            } else if (current.kind == 17)
                                current.setAnim(60);
                        } else if (current.kind == 4 && current.state == 87) {
                            current.computeBounds();
                            newTargetX = (current.bounds[0] + current.bounds[2]) << 7;
                            newTargetY = (current.bounds[1] + current.bounds[3]) << 7;
                            current.setAnim(88);
                        } else if (current.kind == 4 && (current.state == 72 || current.state == 73)) {
                            current.computeBounds();
                            newTargetX = (current.bounds[0] + current.bounds[2]) << 7;
                            newTargetY = (current.bounds[1] + current.bounds[3]) << 7;
                            if (current.state == 72) {
                                Game.playTrack(8);
                                current.setAnim(74);
                                if (current.attachedActor != null)
                                    current.attachedActor.setAnim(71);
                            }
                        } else if (current.kind == 4 && current.state == 23) {
                            current.computeBounds();
                            newTargetX = (current.bounds[0] + current.bounds[2]) << 7;
                            newTargetY = (current.bounds[1] + current.bounds[3]) << 7;
                            current.setAnim(24);
                            // Chain reaction through param links. The kind-4 actor points to a
                            // kind-3 actor, which points to a kind-4 actor, which may point to
                            // another kind-4 actor. Each link is checked for null and for kind
                            // before it is used.
                            Actor block = Game.findActor(current.rangeBottom);
                            if (block != null && block.kind == 3) {
                                block.setAnim(10);
                                Actor blockLink = Game.findActor(block.rangeBottom);
                                // The kind-3 link is cleared so that the chain fires only once.
                                block.rangeBottom = -1;
                                if (blockLink != null && blockLink.kind == 4) {
                                    blockLink.setAnim(22);
                                    Actor lastLink = Game.findActor(blockLink.rangeBottom);
                                    if (lastLink != null && lastLink.kind == 4) {
                                        Game.playTrack(8);
                                        lastLink.setAnim(4);
                                    }
                                }
                            }
                        } else if (current.kind == 12 && current.state == 4) {
                            current.computeBounds();
                            // Tiles under the hit box are marked before bounds are read again, and
                            // the actor is then dropped with a downward velocity of 2560 and
                            // gravity of 512.
                            Game.setOverlayHidden(current.hitBox, true);
                            newTargetX = (current.bounds[0] + current.bounds[2]) << 7;
                            newTargetY = (current.bounds[1] + current.bounds[3]) << 7;
                            current.setAnim(5);
                            current.velY = 2560;
                            current.accelY = 512;
                        } else if (current.kind == 19 && current.state == 2) {
                            current.computeBounds();
                            newTargetX = (current.bounds[0] + current.bounds[2]) << 7;
                            newTargetY = (current.bounds[1] + current.bounds[3]) << 7;
                            current.setAnim(3);
                        } else if (current.kind == 3 && current.state == 18) {
                            current.computeBounds();
                            newTargetX = (current.bounds[0] + current.bounds[2]) << 7;
                            newTargetY = (current.bounds[1] + current.bounds[3]) << 7;
                            current.setAnim(19);
                        } else if (current.kind == 3 && current.state == 33) {
                            current.computeBounds();
                            newTargetX = (current.bounds[0] + current.bounds[2]) << 7;
                            newTargetY = (current.bounds[1] + current.bounds[3]) << 7;
                            current.setAnim(34);
                            current.velY = 2560;
                            current.accelY = 512;
                        } else if (current.kind == 3 && current.state == 30) {
                            current.computeBounds();
                            newTargetX = (current.bounds[0] + current.bounds[2]) << 7;
                            newTargetY = (current.bounds[1] + current.bounds[3]) << 7;
                            // Kind-3 actors in state 30 only change tiles and animation when hit
                            // from state 12; from state 1 they only supply the snap point.
                            if (this.state == 12) {
                                current.markTiles(current.bounds, true);
                                current.setAnim(37);
                            }
                        }
                        // The active target is used up by this hit, even when no branch matched
                        // its kind and state.
                        current = null;
                    } else {
                        // With no active target, the actor snaps exactly onto the target point.
                        newTargetX = Actor.targetX;
                        newTargetY = Actor.targetY;
                    }
                }
                Game.heroEffect.setAnim(1);
                Game.heroEffect.flags |= 128;
            }
            // Sub-units are converted back to pixels with >> 8, which rounds toward negative
            // infinity for negative values.
            this.posX = newTargetX >> 8;
            this.pixelY = newTargetY >> 8;
            this.velY = 0;
            this.velX = 0;
        } else {
            // item pickups touched by the player
            if (this.state == 26 && boxesOverlap(this.bounds, Game.anchorSprite.bounds)) {
                if (Game.loadTextLines(0, 0, 29, -1))
                    Game.setScreen(21);
                weapon4Ammo = weapon4FullAmmo[Game.difficultyLevel];
                Game.playTrack(9);
                Game.anchorSprite.setAnim(112);
                Game.resetInput();
                // All four motion values are zeroed so the player cannot drift during the pickup
                // animation.
                Game.anchorSprite.accelY = Game.anchorSprite.accelX = Game.anchorSprite.velY = Game.anchorSprite.velX = 0;
                Game.removeActor(this);
                return;
            }
            if (this.state == 25 && boxesOverlap(this.bounds, Game.anchorSprite.bounds)) {
                if (Game.loadTextLines(0, 0, 30, -1))
                    Game.setScreen(21);
                weapon1Ammo = weapon1FullAmmo[Game.difficultyLevel];
                Game.playTrack(9);
                Game.anchorSprite.setAnim(112);
                Game.resetInput();
                Game.anchorSprite.accelY = Game.anchorSprite.accelX = Game.anchorSprite.velY = Game.anchorSprite.velX = 0;
                Game.removeActor(this);
                return;
            }
            if (this.state == 13 && boxesOverlap(this.bounds, Game.anchorSprite.bounds)) {
                if (Game.loadTextLines(0, 0, 29, -1))
                    Game.setScreen(21);
                addFlags(4);
                weapon4Ammo = weapon4FullAmmo[Game.difficultyLevel];
                Game.anchorSprite.requestMode(4);
                Game.playTrack(9);
                Game.anchorSprite.setAnim(112);
                Game.resetInput();
                Game.anchorSprite.accelY = Game.anchorSprite.accelX = Game.anchorSprite.velY = Game.anchorSprite.velX = 0;
                Game.removeActor(this);
                return;
            }
            if (this.state == 0 && boxesOverlap(this.bounds, Game.anchorSprite.bounds)) {
                if (Game.loadTextLines(0, 0, 30, -1))
                    Game.setScreen(21);
                addFlags(1);
                weapon1Ammo = weapon1FullAmmo[Game.difficultyLevel];
                Game.anchorSprite.requestMode(1);
                Game.playTrack(9);
                Game.anchorSprite.setAnim(112);
                Game.resetInput();
                Game.anchorSprite.accelY = Game.anchorSprite.accelX = Game.anchorSprite.velY = Game.anchorSprite.velX = 0;
                Game.removeActor(this);
                return;
            }
            if (this.state == 11 && boxesOverlap(this.bounds, Game.anchorSprite.bounds)) {
                if (Game.loadTextLines(0, 0, 31, -1))
                    Game.setScreen(21);
                addFlags(2);
                Game.anchorSprite.requestMode(2);
                Game.playTrack(9);
                Game.anchorSprite.setAnim(112);
                Game.resetInput();
                Game.anchorSprite.accelY = Game.anchorSprite.accelX = Game.anchorSprite.velY = Game.anchorSprite.velX = 0;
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
                    if (this.frameIndex == 1 && this.health == 0)
                        Game.playTrack(16);
                    computeBounds();
                    checkNearbyTargets();
                    if (boxesOverlap(hitBox, Game.anchorSprite.bounds))
                        Game.anchorSprite.onEvent(4, 0, 0, this);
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
                    if (this.velY >= 0 && Game.getTile(this.posX / 24, this.pixelY / 24) >= 12) {
                        if (this.velY > 2048) {
                            this.velY = -this.velY / 2;
                            break;
                        } else if (Game.approxDistance(this.velX, this.velY) < 1024) {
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
                    if (boxesOverlap(this.bounds, Game.anchorSprite.bounds) && Game.anchorSprite.isFacingTarget(this) &&
                            (standingOnSolid || holder != null) && Game.isKeyDown(65568)) {
                        Game.anchorSprite.setAnim(156);
                    }
                    if (boxesOverlap(this.hitBox, Game.anchorSprite.hitBox)) {
                        if (Game.anchorSprite.state == 156) {
                            // The deflect works only when the projectile is moving toward the
                            // player or is not moving at all (the product is 0 or less). The
                            // projectile is then thrown from the player's hit-box centre in the
                            // player's facing direction.
                            if ((this.velX * (this.posX - Game.anchorSprite.posX)) <= 0) {
                                initEffect(8, 7, 15, 201);
                                spawned.facingLeft = Game.anchorSprite.facingLeft;
                                spawned.fixedX = Game.anchorSprite.posX << 8;
                                spawned.posY = Game.anchorSprite.pixelY << 8;
                                spawned.posX = Game.anchorSprite.posX;
                                spawned.pixelY = Game.anchorSprite.pixelY;
                                spawned.accelX = spawned.accelY = spawned.velY = spawned.velX = 0;
                                spawned.computeBounds();
                                Game.addActor(spawned);
                                this.posX = (Game.anchorSprite.hitBox[0] + Game.anchorSprite.hitBox[2]) / 2;
                                this.pixelY = (Game.anchorSprite.hitBox[1] + Game.anchorSprite.hitBox[3]) / 2;
                                this.velX = Game.anchorSprite.facingLeft ? -3840 : 3840;
                                this.velY = -1280;
                            }
                        } else {
                            this.velX = 0;
                            setAnim(18);
                        }
                    } else if (boxesOverlap(this.hitBox, Game.anchorSprite.bounds))
                        Game.anchorSprite.onEvent(4, 0, 0, this);
                    // Gravity of 256 per tick. Tile ids of 20 or more stop it, with pixelY snapped
                    // onto the tile boundary.
                    this.velY += 256;
                    if (Game.getTile(this.posX / 24, this.pixelY / 24) >= 20) {
                        this.velX = 0;
                        this.velY = 0;
                        this.pixelY = this.pixelY / 24 * 24;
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
                    if (boxesOverlap(Game.anchorSprite.bounds, this.bounds)) {
                        Game.anchorSprite.onEvent(4, 0, 0, this);
                        Game.removeActor(this);
                        return;
                    }
                    // State 20 ends on tile 20 only while its bottom edge is below the player's
                    // top edge.
                    if (this.state == 20 && Game.getTile(this.bounds[2] / 24, this.bounds[3] / 24) == 20 && this.bounds[3] > Game.anchorSprite.bounds[1]) {
                        setAnim(23);
                        accelY = 0;
                        this.accelX = 0;
                        this.velY = 0;
                        this.velX = 0;
                        return;
                    }
                    if (this.state == 21 && !isInView()) {
                        Game.removeActor(this);
                        break;
                    }
                    break;
                case 22:
                    if (boxesOverlap(Game.anchorSprite.bounds, this.bounds))
                        Game.anchorSprite.onEvent(4, 0, 0, this);
                    // On landing, two effects are spawned facing opposite ways at the same point
                    // before this actor is removed. spawned is a shared static that initEffect
                    // overwrites, so each one must be added before the next call.
                    if (Game.getTile(this.bounds[2] / 24, this.bounds[3] / 24) == 20 && this.bounds[3] > Game.anchorSprite.bounds[1]) {
                        initEffect(8, 7, 4, 201);
                        spawned.facingLeft = false;
                        spawned.fixedX = this.posX << 8;
                        spawned.posY = this.pixelY << 8;
                        spawned.posX = this.posX;
                        spawned.pixelY = this.pixelY;
                        spawned.accelX = spawned.accelY = spawned.velY = spawned.velX = 0;
                        spawned.computeBounds();
                        Game.addActor(spawned);
                        initEffect(8, 7, 4, 201);
                        spawned.facingLeft = true;
                        spawned.fixedX = this.posX << 8;
                        spawned.posY = this.pixelY << 8;
                        spawned.posX = this.posX;
                        spawned.pixelY = this.pixelY;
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
        for (int i = 0; i < Game.numActors; i++) {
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
                        Actor lock;
                        // Breaking the third stage of a kind-4 actor frees the kind-37 actor it
                        // links to. That actor's rangeBottom of 10 to 13 picks which Game lock is
                        // cleared.
                        if (other.rangeBottom != -1 && (lock = Game.findActor(other.rangeBottom)) != null && lock.kind == 37) {
                            if (lock.rangeBottom == 10)
                                Game.cameraMinX = 0;
                            if (lock.rangeBottom == 11)
                                Game.cameraMaxX = 0;
                            if (lock.rangeBottom == 12)
                                Game.cameraMinY = 0;
                            if (lock.rangeBottom == 13)
                                Game.cameraMaxY = 0;
                            Game.removeActor(lock);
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
                    // An actor with spawnId of 1 gets animation 30 and rangeBottom 20 instead of the
                    // stagger animations. Every kind-11 hit zeroes energy.
                    if (other.spawnId == 1) {
                        other.setAnim(30);
                        other.rangeBottom = 20;
                    } else if (other.state == 32 || other.state == 33 || other.state == 34 || other.state == 36 || other.state == 25) {
                        other.setAnim(36);
                        other.setAttached(null);
                    } else
                        other.setAnim(57);
                    status = true;
                    other.hitCount = 0;
                }
                if (other.kind == 7 && other.state != 28 && other.state != 29 && other.state != 23) {
                    other.setAnim(28);
                    status = true;
                }
                // Damage to the listed kinds applies only when this actor is in state 16. Actors
                // already in their defeated state are excluded so they are not hit again.
                if (this.state == 16 && ((other.kind == 17 && other.state != 61 && other.state != 65) || (other.kind == 21 && ((other.rangeTop == 0 && other.state != 16) || (other.rangeTop == 1 && other.state != 27))) ||
                        (other.kind == 33 && other.state != 17) || (other.kind == 32 && other.state != 44) || (other.kind == 23 && other.state != 80))) {
                    other.hitCount -= strikeDamage[Game.difficultyLevel];
                    if (other.hitCount > 0) {
                        if (other.kind == 17) {
                            other.setAnim(59);
                        } else if (other.kind == 21) {
                            if (other.rangeTop == 0)
                                other.setAnim(3);
                            else if ((other.spawnId - other.hitCount) > (strikeDamage[Game.difficultyLevel] * 4)) {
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
                        if (other.rangeTop == 0)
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
                    Game.playTrack(14);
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
    private boolean isCarrierDefeated() {
        if (this.attachedActor == null)
            return false;
        switch (this.attachedActor.kind) {
            case 11:
                if (this.attachedActor.state == 0 || this.attachedActor.state == 43)
                    return true;
                break;
            case 12:
                if (this.attachedActor.state == 5)
                    return true;
                break;
            case 7:
                if (this.attachedActor.state == 23)
                    return true;
                break;
            case 4:
                if (this.attachedActor.state == 58 || this.attachedActor.state == 68)
                    return true;
                break;
            case 23:
                if (this.attachedActor.state == 80)
                    return true;
                break;
            case 17:
                if (this.attachedActor.state == 61)
                    return true;
                break;
            case 3:
                if (this.attachedActor.state == 1 || this.attachedActor.state == 18)
                    return true;
                break;
            case 32:
                if (this.attachedActor.state == 44)
                    return true;
                break;
            case 21:
                if (this.attachedActor.state == 28)
                    return true;
            default:
                return false;
        }
        return false;
    }

    private void updateHealthDrop() {
        // A deferred attachment is resolved once by id and then cleared, even if findActor found
        // nothing.
        if (this.moveTicks != -1 && this.attachedActor == null) {
            setAttached(Game.findActor(this.moveTicks));
            this.moveTicks = -1;
        }
        switch (this.state) {
            case 0:
                if (this.attachedActor == null)
                    return;
                this.posX = this.attachedActor.posX;
                this.pixelY = this.attachedActor.pixelY;
                if (!isCarrierDefeated())
                    return;
                // Clears flag 128 (0xFFFFFF7F masks it out) so the actor is updated again, and
                // sets flag 16.
                this.flags &= 0xFFFFFF7F;
                this.flags |= 16;
                if (isAnimDone()) {
                    this.velX = (this.posX < Game.anchorSprite.posX) ? 1280 : -1280;
                    setAnim(1);
                }
                break;
            case 1:
                // The horizontal chase only speeds up to the right. Leftward velocity has no cap
                // here.
                if (this.velX > 5120)
                    this.accelX = 0;
                else
                    this.accelX = (this.posX < Game.anchorSprite.posX) ? 1280 : -1280;
                // Vertically it jumps at ±7680 to stay inside the player's box, with margins of 3
                // and 5 pixels.
                if (this.pixelY < Game.anchorSprite.bounds[1] + 3)
                    this.velY = 7680;
                else if (this.pixelY > Game.anchorSprite.bounds[3] - 5)
                    this.velY = -7680;
                else
                    this.velY = 0;
                if (boxesOverlap(Game.anchorSprite.bounds, this.bounds)) {
                    this.accelX = 0;
                    this.velY = 0;
                    this.velX = 0;
                    this.posX = Game.anchorSprite.posX;
                    // Always true inside case 1. Health is raised by the difficulty amount and
                    // capped at Game.heroMaxHealth.
                    if (this.state == 1) {
                        vitals[1] += healthGains[Game.difficultyLevel];
                        if (vitals[1] > Game.heroMaxHealth)
                            vitals[1] = Game.heroMaxHealth;
                    }
                    Game.playTrack(10);
                    setAnim(2);
                }
                break;
            case 2:
                this.posX = Game.anchorSprite.posX;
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
        spawned.pixelY = Game.cameraY + 95;
        spawned.facingLeft = false;
        spawned.accelX = spawned.accelY = spawned.velY = spawned.velX = 0;
        spawned.computeBounds();
        Game.addActor(spawned);
        spawned.flags |= 128;
        spawned.flags |= 64;
    }

    private void updateRespawn() {
        if (spawnCounter == 2) {
            // Clears flags 128 and 64 so the actor stays active and keeps a fixed position on
            // screen.
            this.flags &= 0xFFFFFF7F;
            this.flags &= 0xFFFFFFBF;
            this.posX = Game.cameraX + 120;
            this.pixelY = Game.cameraY + 95;
            switch (this.state) {
                case 0:
                    if (isAnimDone()) {
                        // The actor is removed before stage 2 or stage 8 flags and events are
                        // applied, so this runs only once.
                        Game.removeActor(this);
                        if (Game.currentLevel == 2) {
                            addFlags(16);
                            if (Game.loadTextLines(0, 0, 82, -1))
                                Game.setScreen(21);
                        } else if (Game.currentLevel == 8) {
                            addFlags(32);
                            if (Game.loadTextLines(0, 0, 83, -1))
                                Game.setScreen(21);
                        }
                        Game.anchorSprite.accelX = Game.anchorSprite.accelY = Game.anchorSprite.velY = Game.anchorSprite.velX = 0;
                    }
                    break;
            }
        } else {
            // Any spawnCounter other than 2 deactivates this actor.
            this.flags |= 128;
        }
    }

    public static final void addEventFlags(int f) {
        eventFlags |= f;
    }
}
