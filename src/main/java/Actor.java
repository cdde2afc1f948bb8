import javax.microedition.lcdui.Graphics;

public final class Actor {
  public int kind2;
  public int posY;
  public int flags;
  public int targetIndex = -1;
  public int hitTarget = -1;
  public int state = -1;
  public int phase2;
  public int health;
  public int acting;
  public int[] bounds;
  public int[] hitBox;
  public int[] history;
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
  public int screenDistance = 10;
  public int activeRange = 1;
  public boolean facingLeft;
  public int phase;
  public int kind;
  public int homeX;
  public int homeY;
  public int alertLevel;
  public int mode;
  public int hitCount;
  private boolean flag = false;
  public int timer;
  private int waitTicks;
  public int rangeLeft;
  public int rangeRight;
  public int rangeTop;
  public int rangeBottom;
  public int spawnId;
  public int spawnDelay;
  private int moveTicks;
  private int turnTicks;
  public static boolean paused;
  public static boolean paused2;
  public static int frameCounter;
  public static boolean enabled = false;
  private static int[] scratchBox = new int[4];
  public static int[] timers;
  public static Actor cameraTarget;
  public static Actor holder;
  public static Actor grabTarget;
  public static Actor spawned;
  static final int[] dropOffsets = { 5, 8, 10 };
  // state, follow-up states, then the key masks that trigger them
  static final int[] frameSetA = { 77, 78, 79, 65568, 65568 };
  static final int[] frameSetB = { 77, 163, 164, 16388, 16388 };
  static final int[] frameSetC = { 77, 166, 167, 33024, 33024 };
  private static int centerX;
  private static int centerY;
  private static int topTile;
  private static int tileUpRight;
  private static int bottomTile;
  private static int centerCode;
  private static int prevSector;
  private static int leftClear;
  private static int leftCode;
  private static int leftGap;
  private static int rightGap;
  private static int landingRows;
  private static int landingRowsRight;
  public static boolean standingOnSolid;
  private static boolean fragile;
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
  private static int groundY;
  private static int attemptCount;
  private static int overspeedTicks;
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
  public static int drawX;
  public static int drawY;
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
  public static final int[] scoreHigh = { 300, 400, 500 };
  public static final int[] scoreMid = { 150, 200, 250 };
  public static final int[] scoreLow = { 100, 140, 200 };
  public static final int[] spawnDelays = { 50, 40, 30 };
  public static final int[] attackDelays = { 80, 60, 40 };
  public static final int[] damageLow = { 20, 30, 30 };
  public static final int[] damageHigh = { 10, 20, 30 };
  private boolean dying = false;
  private int blinkTimer = 10;
  public static int aimAngle2 = 0;
  static final int[] recoverDelays = { 40, 30, 20 };
  public static Actor leader;
  private boolean released = false;
  public static int killCount = 0;
  public static boolean bossActive = false;
  private Actor linked = null;
  private int rowCount = 1;
  private int delayTicks = 10;
  private int angleVel = 0;
  private int angle2 = 0;
  public static final int[] healAmounts = { 15, 10, 5 };
  public static final int[] ammoAmounts = { 15, 10, 5 };
  public static int blockTimer;
  public static int cooldownA;
  public static int comboCount2;
  public static int abilityFlags;
  private static int spawnCounter = 0;
  public static boolean debugMode = false;
  public static int bonusCount;

  /**
   * Drops this actor's box arrays and target so they can be collected, and releases the attached
   * body first so the chain is freed recursively.
   */
  final void release() {
    this.bounds = null;
    this.hitBox = null;
    this.history = null;
    this.target = null;
    if (this.body != null)
      this.body.release();
    this.body = null;
  }

  // 0x100 in flags marks an actor that is attached to another one
  final void setAttached(Actor attached) {
    // Only one actor can be attached at a time: the previous one loses its 0x100 flag before the
    // new one gets it.
    if (this.target2 != null) {
      this.target2.flags &= 0xfffffeff;
      this.target2 = null;
    }
    if (attached != null) {
      this.target2 = attached;
      attached.flags |= 256;
    }
  }

  /**
   * Switches to a new animation state and resets frame, tick and per-state counters; calling it
   * with the current state does nothing, so the running frame is kept.
   */
  final void setAnim(int anim) {
    if (this.kind == 0) {
      if (this.state == 17 && paused2) {
        endLock();
      }
      if (anim == 51)
        groundY = this.posY2;
      if (anim == 51 && this.state == 70)
        this.posY2 += this.bounds[3] - this.bounds[1];
      // While in state 5 the player ignores every request except 6 and 146, so no other state can
      // interrupt it.
      if (this.state == 5 && anim != 6 && anim != 146)
        return;
    }
    if (game.gameMode == 8) {
      if ((this.kind == 11 && (anim == 0 || anim == 43)) || (this.kind == 17 && anim == 61) || (this.kind == 23 && anim == 80) || (this.kind == 32 && anim == 44) || (this.kind == 26 && anim == 2 && this.state != 2)
          || (this.kind == 30 && anim == 7 && this.state != 7) || (this.kind == 31 && anim == 18 && this.state != 18))
        game.playSound(0);
    }

    if (anim != this.state) {
      // State 43 is never stored as the previous state, so leaving it keeps the state from before
      // 43 in targetIndex.
      if (this.state != 43){
        this.targetIndex = this.state;
      }
      this.state = anim;
      this.phase2 = 0;
      this.health = 0;
      this.acting = 0;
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
    if (this.phase2 != this.animation.frameCount(this.state) - 1)
      return false;

    int frameLen;
    if ((frameLen = this.animation.frameDuration(this.state, this.phase2)) != 0 && this.health != frameLen - 1)
      return false;
    return true;
  }

  final void draw(int camX, int camY) {
    if (this.animation == null)
      return;
    game.drawCameraX = game.cameraX;
    game.drawCameraY = game.cameraY;

    // health works as the tick counter inside the current frame; a negative value selects the
    // whole-animation or single-module draw paths instead.
    if (this.health >= 0) {
      this.animation.drawFrame(canvas, this.state, this.phase2, this.posX, this.posY2, this.flags, camX, camY);
    } else if (this.state >= 0) {
      this.animation.drawAnim(canvas, this.state, this.posX, this.posY2, this.flags);
    } else if (this.phase2 >= 0) {
      this.animation.drawModule(canvas, this.phase2, this.posX, this.posY2, this.flags, camX, camY);
    }

    if (this.state == 18 && this.bounds != null) {
      game.markerBox = this.bounds;
    }
    if (this.kind == 14 && this.bounds != null) {
      game.spawnEffect(this.posX, this.posY2, this.state);
      int spare1 = 0;
      int spare2 = 0;
    }
  }

  /**
   * Adds one tick to the frame tick counter and to the acting counter, and moves to the next frame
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
    if ((frameLen = this.animation.frameDuration(this.state, this.phase2)) == 0)
      return;
    this.health++;
    this.acting++;
    if (frameLen > this.health)
      return;
    this.health = 0;
    this.phase2++;
    if (this.phase2 >= this.animation.frameCount(this.state)) {
      this.phase2 = 0;
      clearTimer();
    }
  }

  /**
   * Rebuilds three world-space boxes {left, top, right, bottom}: bounds (layer 0), hitBox (layer
   * 1) and history (layer -1). These kinds return their stored boxes unchanged, which may still be
   * null.
   */
  public final int[] computeBounds() {
    if (this.kind == 37 || (this.kind == 10 && (game.stageTypes[game.stageIndex] != 3 || this.state == 21)) || this.kind == 5)
      return this.bounds;
    if (this.kind == 14 && game.stageTypes[game.stageIndex] != 3)
      return this.bounds;
    this.dirty = false;
    // All three arrays are allocated together, so after this point the code can assume none of
    // them is null.
    if (this.bounds == null) {
      this.bounds = new int[4];
      this.hitBox = new int[4];
      this.history = new int[4];
    }
    if (this.animation != null) {
      if (this.health >= 0) {
        this.animation.frameBox(this.bounds, this.state, this.phase2, 0, this.flags, 0, 0);
      } else if (this.state >= 0) {
        this.animation.animBox(this.bounds, this.state, this.flags);
      } else if (this.phase2 >= 0) {
        this.animation.moduleBox(this.bounds, this.phase2, 0, this.flags, 0, 0);
      }
      if (this.health >= 0) {
        this.animation.frameBox(this.hitBox, this.state, this.phase2, 1, this.flags, 0, 0);
      } else
        this.animation.moduleBox(this.hitBox, this.state, 1, this.flags, 0, 0);

      // Kind 13 uses a fixed box whose size grows with delayTicks. Example: delayTicks 10 gives x
      // from -120 to 120 and y from 0 to 120 around its position.
      if (this.kind == 13) {
        this.history[0] = -this.delayTicks * 12;
        this.history[1] = 0;
        this.history[2] = this.delayTicks * 12;
        this.history[3] = this.delayTicks * 12;
      } else if (this.health >= 0) {
        this.animation.frameBox(this.history, this.state, this.phase2, -1, this.flags, 0, 0);
      } else {
        this.animation.moduleBox(this.history, this.state, -1, this.flags, 0, 0);
      }
    }
    // The animation boxes are relative to the actor's origin; adding the position turns them into
    // world coordinates.
    this.bounds[0] += this.posX;
    this.bounds[1] += this.posY2;
    this.bounds[2] += this.posX;
    this.bounds[3] += this.posY2;

    this.hitBox[0] += this.posX;
    this.hitBox[1] += this.posY2;
    this.hitBox[2] += this.posX;
    this.hitBox[3] += this.posY2;

    this.history[0] += this.posX;
    this.history[1] += this.posY2;
    this.history[2] += this.posX;
    this.history[3] += this.posY2;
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

  public final boolean isNearPlayer() {
    // distance from the screen centre, counted in screen halves
    int dx = this.posX - (game.cameraX + 120);
    int dy = this.posY2 - (game.cameraY + 190);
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
        if (game.stageTypes[game.stageIndex] == 3)
          return boxesOverlap(game.screenBox, this.bounds);
        return boxesOverlap(game.player.bounds, this.bounds);
      }
      return boxesOverlap(game.screenBox, this.history);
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
      this.posY2 = this.bounds[1];
    } else if ((align & 0x80) != 0) {
      this.posY2 = this.bounds[3];
    } else if ((align & 0x2000) != 0) {
      // Puts the bottom of the box on the last pixel row above its tile boundary. Example: bottom
      // 50 gives 47.
      this.posY2 = this.bounds[3] / 24 * 24 - 1;
    } else if ((align & 0x4000) != 0) {
      this.posY2 = (this.bounds[3] + 12) / 24 * 24 - 1;
    } else if ((align & 0x100) != 0) {
      this.posY2 = this.bounds[1] / 24 * 24 - 1;
    } else if ((align & 0x200) != 0) {
      this.posY2 = (this.bounds[1] / 24 + 1) * 24 - 1;
    } else if ((align & 0x20) != 0) {
      int center = this.bounds[1] + this.bounds[3] >> 1;
      this.posY2 += centerY - center;
    } else if ((align & 0x400) != 0) {
      this.posY2 += this.posY2 - this.bounds[1];
    }
    if ((align & 0x10) != 0) {
      this.posY2 -= this.posY2 % 24 - 12;
    }
    if ((align & 0x1) != 0)
      setAnim(anim);
  }

  private void startFall(int vy) {
    applyAlignment(51, 32);
    this.posY2 += 12;
    this.velY = vy;
    this.accel = 1536;
  }

  public static final boolean triggerSpecial() {
    // cooldown stops the action from firing again until something outside this method clears it.
    // The timers[1] cost depends on difficulty.
    if (cooldown == 0 && !paused) {
      cooldown = 3;
      if (timers[1] > 0) {
        timers[1] -=
            dropOffsets[game.difficultyLevel];
        game.playSound(3);
      }
      return true;
    }
    return false;
  }

  private void checkHitZones() {
    if (this.hitTarget != -1)
      return;
    if (matchHitZone(frameSetA))
      return;
    if ((abilityFlags & 0x10) != 0 && matchHitZone(frameSetB))
      return;
    if ((abilityFlags & 0x20) != 0 && matchHitZone(frameSetC))
      return;
  }

  /**
   * The array is laid out as: state, then follow-up states, then key masks. An entry triggers when
   * the state matches zones[i] and key zones[i+half] is pressed, and the next state is set to
   * zones[i+1].
   */
  private boolean matchHitZone(int[] zones) {
    int half = (zones.length + 1) / 2;
    for (int zone = 0; zone < half - 1; zone++) {
      if (this.state == zones[zone] && game.isKeyPressed(zones[zone + half])) {
        this.hitTarget = zones[zone + 1];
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
    if (boxesOverlap(game.player.bounds, box)) {
      // Only player states up to 51 are pushed. The player is moved flush against this actor's box
      // on the side it came from, and its horizontal speed is cleared.
      if (game.player.state <= 51)
        if ((game.player.posX <= this.posX && (game.player.velX > 0 || (game.player.state == 11 && game.player.velX <= 0)))) {
          game.player.posX = this.posX - (game.player.bounds[2] - game.player.bounds[0]) / 2 - (box[2] - box[0]) / 2;
          (game.player).jumpSpeed = 0;
          (game.player).velX = 0;
        } else if ((game.player.posX > this.posX && (game.player.velX < 0 || (game.player.state == 11 && game.player.velX >= 0)))) {
          game.player.posX = this.posX + (game.player.bounds[2] - game.player.bounds[0]) / 2 + (box[2] - box[0]) / 2;
          (game.player).jumpSpeed = 0;
          (game.player).velX = 0;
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
    int col2;
    if (this.facingLeft) {
      col = (this.bounds[0] - 6) / 24;
      col2 = col + 1;
    } else {
      col = (this.bounds[2] + 6) / 24;
      col2 = col - 1;
    }
    int tile;
    // Coming from state 70 blocks the step, so it cannot repeat right after a gate.
    if ((tile = game.tileAt(col, row)) >= 19 && this.targetIndex != 70 && game.tileAt(col, row - 1) <= 0 && game.tileAt(col2, row) <= 0 && game.tileAt(col2, row - 1) <= 0 && game.tileAt(col2, row + 1) <= 0 && game.tileAt(col2, row + 2) <= 0) {
      this.posX = this.facingLeft ? (col * 24 + 24) : (col * 24);
      this.posY2 = row * 24 - 1;
      setAnim((tile == 21) ? 102 : 69);
      return true;
    }
    return false;
  }

  private boolean trySpawnGate() {
    int row = (this.bounds[1] + 12) / 24;
    int col;
    int col2;
    if (this.facingLeft) {
      col = (this.bounds[0] - 30) / 24;
      col2 = col + 1;
    } else {
      // The extra +1 column when facing right makes the check reach further right than the
      // left-facing check reaches left.
      col = (this.bounds[2] + 30) / 24 + 1;
      col2 = col - 1;
    }
    int tile;
    if ((tile = game.tileAt(col, row)) >= 19 && game.tileAt(col, row - 1) <= 0 && game.tileAt(col2, row) <= 0 && game.tileAt(col2, row - 1) <= 0 && game.tileAt(col2, row + 1) <= 0 && game.tileAt(col2, row + 2) <= 0) {
      this.posX = this.facingLeft ? (col * 24 + 24) : (col * 24);
      this.posY2 = row * 24 - 1;
      if (tile == 21) {
        setAnim(102);
      } else {
        game.resetInput();
        setAnim(70);
        this.timer = 40;
        // spawnAt is expected to set this.target; the lines below read it without a null check.
        spawnAt(14, 13, 7, 302);
        this.target.posY2 = this.bounds[1] - 40;
        this.target.posX = this.posX;
        this.target.facingLeft = false;
        game.spawnEffect(this.target.posX, this.target.posY2, 7);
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
    if (this.velX > 0 && leftGap == 19 && centerCode == 0) {
      this.facingLeft = true;
      this.posX = this.posX / 24 * 24;
    } else if (this.velX < 0 && rightGap == 19 && centerCode == 0) {
      this.facingLeft = false;
      this.posX = this.posX / 24 * 24 + 24;
    } else {
      if (this.velX == 0 && centerCode == 19 && game.isKeyDown(33024)) {
        if (leftGap == 0)
          this.facingLeft = false;
        if (rightGap == 0)
          this.facingLeft = true;
        this.posX = this.posX / 24 * 24 + (this.facingLeft ? 24 : 0);
      } else {
        return false;
      }
    }
    this.accel = 0;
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
    topTile = game.tileAt(col = this.posX / 24, top / 24);
    tileUpRight = game.tileAt(col, top / 24 + 1);
    centerCode = game.tileAt(col, bottom / 24);
    bottomTile = game.tileAt(col, bottom / 24 - 1);
    prevSector = game.tileAt(col, bottom / 24 + 1);
    leftGap = game.tileAt(col - 1, bottom / 24);
    rightGap = game.tileAt(col + 1, bottom / 24);
    if (centerCode >= 10) {
      offset = bottom % 24;
      if (topTile >= 12 && tileUpRight >= 12) {
        onSlope = false;
      } else if (bottomTile >= 10) {
        offset += 24;
        prevSector = centerCode;
        centerCode = bottomTile;
        onEdge = false;
      }
      if (centerCode != 18)
        standingOnSolid = true;
      if ((centerCode >= 14 && centerCode <= 17) || (centerCode >= 24 && centerCode <= 27)) {
        int half = this.posX % 24 >> 1;
        if (centerCode == 14 || centerCode == 24) {
          offset -= half;
        } else if (centerCode == 15 || centerCode == 25) {
          offset -= half + 12;
          if (this.kind == 11)
            offset--;
        } else if (centerCode == 16 || centerCode == 26) {
          offset -= (12 - half) + 12;
        } else if (centerCode == 17 || centerCode == 27) {
          offset -= 12 - half;
        }
        if ((centerCode >= 24 && centerCode <= 27) || (centerCode >= 14 && centerCode <= 17 && (game.player).state == 33))
          offset -= 5;

        onEdge = false;
        onSlope = true;
      } else if (centerCode == 12) {
        offset -= this.posX % 24;
        onEdge = false;
      } else if (centerCode == 13) {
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
    fragile = false;
    leftClear = 0;
    leftCode = 0;
    if (recheck) {
      if (onSlope) {
        if (centerCode >= 10) {
          this.posY2 -= groundOffset;
        } else if (topTile >= 12 && topTile != 23) {
          fragile = true;
          this.posY2 += 24 - topY % 24 + 1;
        }
      }
      computeBounds();
      leftEdge = this.bounds[0] - 1;
      rightEdge = this.bounds[2] + 1;
      topY = this.bounds[1];
      bottomY = this.bounds[3] - 12;
    }

    int upLeft = game.tileAt(leftEdge / 24, topY / 24 - 1);
    int upRight = game.tileAt(rightEdge / 24, topY / 24 - 1);
    // Scans from the top row to the bottom row and stops at the first row that has a wall (18 or
    // higher) on either side.
    for (int row = topY / 24; row <= bottomY / 24; row++) {
      int tileL;
      if ((tileL = game.tileAt(leftEdge / 24, row)) > leftClear) {
        leftClear = tileL;
        if (leftClear >= 18) {
          if (upLeft >= 18) {
            landingRows = bottomY / 24 - (topY / 24 - 1) + 1;
          } else {
            landingRows = bottomY / 24 - row + 1;
          }
          hitLeftWall = true;
        }
      }
      int tileR;
      if ((tileR = game.tileAt(rightEdge / 24, row)) > leftCode) {
        leftCode = tileR;
        if (leftCode >= 18) {
          if (upRight >= 18) {
            landingRowsRight = bottomY / 24 - (topY / 24 - 1) + 1;
          } else {
            landingRowsRight = bottomY / 24 - row + 1;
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
      if (game.tileAt(col, row) < 19)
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
      if (game.tileAt(colL - 1, row) != 20 || game.tileAt(colR + 1, row) != 20)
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
    leftClear = game.tileAt(left / 24, top / 24);
    leftCode = game.tileAt(right / 24, top / 24);
    leftGap = game.tileAt(left / 24, bottom / 24);
    rightGap = game.tileAt(right / 24, bottom / 24);
    hitRightWall = false;
    hitLeftWall = false;
    if (leftClear >= 10 || leftGap >= 10 || leftCode >= 10 || rightGap >= 10) {
      if (game.pushOriginX < this.posX) {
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
    int dx = (game.player).posX - this.posX;
    int dy = (game.player).posY2 - this.posY2;
    if (boxesOverlap(game.player.bounds, this.bounds)) {
      System.out.println("Player in touch with enemy.........");
      game.playerTouching = true;
      game.touchBox = this.bounds;
      return 6;
    }
    game.playerTouching = false;
    if (dy <= -30 && dy >= -60) {
      int xMin = this.facingLeft ? -20 : 0;
      int xMax = this.facingLeft ? 0 : 20;
      if (dx >= xMin && dx <= xMax)
        return 7;
    }
    if ((game.player).state == 4 || (game.player).state == 146 || (game.player).state == 5)
      return 0;
    if (this.mode != 0 && lineBlocked(game.player))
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
      game.playerSpotted = false;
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
    if ((game.player).state == 4 || (game.player).state == 146 || (game.player).state == 5)
      return false;
    if (!isNearPlayer())
      return false;
    int dist = Math.abs(this.posX - other.posX);
    if ((inRange(other) && dist < 150) || boxesOverlap(other.bounds, this.bounds)) {
      if (this.alertLevel == 0) {
        if (!isFacingTarget(game.player))
          this.facingLeft = !this.facingLeft;
        if (muted) {
          pendingRetreat = false;
          game.triggerEvent(13);
          game.eventTimer = 0;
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
}
