/*
 * Holds the game's shared static state and the routines around it. They read packed resources from
 * one or more data files, draw the menus and the level-select list, run timed scripts that move
 * the camera and actors, keep save data in the record store, and turn key events into per-frame
 * bit masks. Resource reads go through seekResource, which picks the file and offset. The byte
 * readers then advance streamPosition so that later seeks can skip forward or reopen the file.
 * Scripts must be split by loadScripts before startScript or updateScripts touch the per-script
 * arrays.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

 final class Game extends Canvas implements Runnable {

  static Animation font;
  public static Animation[] sprites;
  private static Graphics screenGraphics;
  public static   int[] hitX  = {0,0, 0,0 };
  public static   int[] bestTimes   = {0,0, 0,0 };
  public static   int backgroundColor     = 10543352;

  public static  long lastTime;
  public static  boolean frameReady;
  public static  int screenId;
  public static  int lastScreenId;
  public static  int blinkPhase;
  public static  long frameTime;
  public static  long frameElapsed;
  public static boolean boldText;
  public static  int cameraX;
  public static  int cameraY;
  public static  int targetCameraX;
  public static  int fadeX;
  public static  int x;
  public static  int y;
  public static  int cameraLockX;
  public static  int cameraDeltaY;
  public static  int cameraMaxX;
  public static  int cameraMinY;
  public static  boolean cameraSnap;
  public static int dirBitC  = 4;
  public static boolean cameraFollowLock = false;
  static  boolean shakeNegative;
  private static  Image menuIconImage;
  public static int currentLevel;
  public static int maxLevel;

  /**
   * Slot 0 is the menu cursor actor, which drawMenu moves to the selected row before drawing it.
   */
  private static Actor[] actors = new Actor[2];
  private static int menuId           = 0;
  public static int menuItem;
  // Text ids of the entries of each menu
  private static int[][] menuItemCounts = {
      {  1,3,46,23,5,6,7,8},
      { 11,12,23,6, 0,8},
      { 10},
      { 1,2,3,46,23,5,6,7,8},
      { 51,52,53},
  };
  public static int menuIndex;
  public static String currentMapName;
  public static int menuResult;
  public static Actor anchorSprite;
  private static int levelWidth;
  private static int mapPixelHeight;
  private static String resourceName;
  private static InputStream resourceStream;
  private static int streamPosition;
  private static int[] resourceOffsets;
  private static short resourceFileCount;
  private static short[] resourceFirstIds;
  private static int currentResourceFile;
  private static byte[] skipBuffer;
  /**
   * tileData[script][track] holds one track's bytes copied by loadScripts, followed by two extra
   * bytes that store the track's first-key offset.
   */
  public static byte[][][] tileData;
  /**
   * spriteXs holds each script's id, which findScript matches against.
   */
  public static short[] spriteXs;
  /**
   * spriteYs holds each script's tick counter: 0 and up while running, -1 after resetScripts, -2
   * after stopScript; only values of 0 or more count as running.
   */
  public static short[] spriteYs;
  /**
   * spriteFrames holds each track's current read position within its tileData array; a track is
   * finished once this reaches the array length minus 2.
   */
  public static  int[][] spriteFrames;
  /**
   * While true, updateScripts does nothing and isScriptRunning reports false, so all scripts are
   * held; resetScripts clears it.
   */
  public static boolean musicEnabled;
  public static boolean actionPending;
  // Argument sizes of the script commands 100 and up
  static final int[] commandSizes = {6, 2, 2, 0, 2};
   /**
    * One 512-byte record, read and written whole by accessSaveData.
    */
   static byte[] saveData     = new byte[512];
  public static  int saveChecksum;
  public static  int stepCounter;
   /**
    * heldKeys and releasedKeys are the masks latched by updateKeyStates for the current frame;
    * pressedKeys and pendingReleaseB collect key events until then.
    */
   static int heldKeys;
   static int pressedKeys;
   static int pendingReleaseA;
   static int pendingPressA;
   static int keyHoldCount;
   static int releasedKeys;
   static int pendingReleaseB;
   static int lastKeys;
   static int keyRepeatCount;
   static int cheatStep  = 0;
   /**
    * Masks from keyCodeToMask, so the sequence is the digit keys 1, 0, 0, 5.
    */
   static final int[] cheatSequence  = {2, 1, 1, 32};
  /**
   * Index of the first level in each level-select group; the next entry ends the group, so
   * levelIndex can be 0 to 2.
   */
  public static final int[] menuRows = {0,4,8,13};
  public static  int levelIndex;
  public static  boolean musicEnabled2  = true;

  // Opens the resource file holding the given id, moves to its data and returns its length.
   static final int seekResource(int id) throws Exception {
    // Scans from the last file down to the first one whose first id is not above id. For example,
    // with first ids {0, 40, 90}, id 55 selects file 1. This relies on resourceFirstIds being
    // ascending.
    int file;
    for (file = resourceFileCount - 1; file >= 0 && resourceFirstIds[file] > id; file--) {
    }
    if (currentResourceFile != file) {
      currentResourceFile = file;
      closeResource();
      // File 0 begins with a header of two shorts plus one short per file, which must be consumed
      // before the offset table is read.
      if (currentResourceFile == 0) {
        resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
        readShort();
        readShort();
        for (int i = 0; i < resourceFileCount; i++) {
          readShort();
        }
      } else {
        resourceStream = resourceName.getClass().getResourceAsStream(new StringBuffer().append(resourceName).append(".").append(currentResourceFile).toString());
      }
      readResourceOffsets();
    } else if (resourceStream == null) {
      if (currentResourceFile == 0) {
        resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
      } else {
        resourceStream = resourceName.getClass().getResourceAsStream(new StringBuffer().append(resourceName).append(".").append(currentResourceFile).toString());
      }
    }
    int index = id - resourceFirstIds[currentResourceFile];
    int offset = resourceOffsets[index];
    // The entry's first byte is skipped by the readByte below, so the length excludes it. For
    // example, offsets 10 and 25 give a seek to 10, one byte consumed, and 14 data bytes at 11 to
    // 24.
    int length = (resourceOffsets[index + 1] - resourceOffsets[index]) - 1;
    seekTo(offset);
    readByte();
    return length;
  }

   static final byte[] loadResource(int id) throws Exception {
    int length;
    // A negative length means the next offset is not past this one; no data is read then.
    if ((length = seekResource(id)) < 0) {
      return null;
    }
    byte[] data = new byte[length];
    readBytes(data, 0, data.length);
    return data;
  }

   static final void seekTo(int offset) throws Exception {
    // The stream can only move forward, so a backward seek reopens the file and skips the full
    // offset from its start, while a forward seek skips only the difference.
    if (streamPosition == offset) {
      return;
    }
    if (streamPosition > offset) {
      closeResource();
      if (currentResourceFile == 0) {
        resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
      } else {
        resourceStream = resourceName.getClass().getResourceAsStream(new StringBuffer().append(resourceName).append(".").append(currentResourceFile).toString());
      }
    } else {
      offset -= streamPosition;
    }
    skipBytes(offset);
  }

   static final void skipBytes(int count) throws Exception {
    if (count == 0) {
      return;
    }
    if (skipBuffer == null) {
      skipBuffer = new byte[256];
    }
    // Reads into a 256-byte scratch buffer created on first use. For example, a count of 600 reads
    // 256, 256 and then 88 bytes.
    while (count > 256) {
      readBytes(skipBuffer, 0, 256);
      count -= 256;
    }
    if (count > 0) {
      readBytes(skipBuffer, 0, count);
    }
  }

   static final int readByte() throws Exception {
    int value;
    // Only bytes actually read advance streamPosition; the -1 end marker is passed back to the
    // caller.
    if ((value = resourceStream.read()) >= 0) {
      streamPosition++;
    }
    return value;
  }

  // Little-endian 16-bit value
   static final int readShort() throws Exception {
    return (readByte() & 0xff) | ((readByte() & 0xff) << 8);
  }

  // Little-endian 32-bit value
   static final int readInt() throws Exception {
    return (readByte() & 0xff) | ((readByte() & 0xff) << 8) | ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 24);
  }

   static final int readBytes(byte[] buffer, int offset, int length) throws Exception {
    int position = offset;
    int remaining = length;
    int done = 0;
    // Loops because a single read may return fewer bytes than asked for.
    while (remaining > 0) {
      int read = resourceStream.read(buffer, position, remaining);
      remaining -= read;
      position += read;
    }
    // Adds the requested length in one step, which matches the bytes read once the loop ends.
    streamPosition += length;
    return length;
  }

  private static String menuText(int menu, int item) {
    return getString(0, menuItemCounts[menu][item]);
  }

  private static void drawMenu(int menu, int centerX, int top) {
    try {
      if (menuIconImage == null) {
        // Loaded once and kept; if loading throws, the field stays null and the load is tried
        // again on the next call.
        menuIconImage = Image.createImage("/new_CZ.png");
      }
    } catch (Exception e) {
    }
    if (menu == 2) {
      // Level select shows the current group, which ends at the next group's start or at maxLevel,
      // whichever is smaller. For example, with levelIndex 1 and maxLevel 6, 5 < 8 gives lastLevel
      // 6, so rows show levels 5 and 6. With maxLevel 10 the group ends at 8 and rows show levels
      // 5 to 8.
      int lastLevel = maxLevel - 1 < menuRows[levelIndex + 1] ? maxLevel : menuRows[levelIndex + 1];
      System.out.println(new StringBuffer().append("level2 ").append(lastLevel).append(" s_selectSmallMap ").append(levelIndex).append(" SMALL_MAP_LEVEL[s_selectSmallMap] ").append(menuRows[levelIndex]).toString());
      for (int row = 0; row < lastLevel - menuRows[levelIndex]; row++) {
        int textX = 0;
        screenGraphics.setColor(5263440);
        screenGraphics.fillRoundRect(33, (top + (20 * row)) - 9, 175, 18, 10, 10);
        if (menuItem == row) {
          actors[0].posX = 120;
          actors[0].posY2 = top + (20 * row);
          // The cursor animation cycles through 29, 30 and 31 by row.
          actors[0].setAnim(29 + (row % 3));
          font.fontBold = 2;
          actors[0].draw(0, 0);
        } else {
          font.fontBold = 0;
        }
        font.drawString(screenGraphics, new StringBuffer().append(menuText(2, 0)).append(" ").append(row + menuRows[levelIndex] + 1).toString(), 120, top + (20 * row), 3);
      }
    } else {
      int row = 0;
      for (int item = 0; item < menuItemCounts[menu].length; item++) {
        // In menus 0 and 3 the entry with text id 46 is drawn only when the extra content is
        // enabled. row advances only for drawn entries, so hidden entries leave no gap, while
        // menuItem is still compared with the item index.
        if ((menu != 0 && menu != 3) || ScreenLayout.isExtraEnabled() || menuItemCounts[menu][item] != 46) {
          int textX = centerX;
          screenGraphics.setColor(5263440);
          screenGraphics.fillRoundRect(33, (top + (20 * row)) - 9, 175, 18, 10, 10);
          if (menu != 0 && menu != 3 && menuItem == item) {
            actors[0].posX = 120;
            actors[0].posY2 = top + (20 * row);
            actors[0].setAnim(29 + (row % 3));
            actors[0].draw(0, 0);
          }
          String text = menuText(menu, item);
          if ((menu == 0 || menu == 3) && ScreenLayout.isExtraEnabled() && menuItemCounts[menu][item] == 46) {
            // fontBold 2 marks the selected entry and 1 marks the unselected extra entry; other
            // unselected entries use 0.
            font.fontBold = menuItem == item ? 2 : 1;
            // The icon blinks, visible for 5 of every 10 blinkPhase values, while save flag 16 is
            // still clear.
            if (isFlagClear(16) && blinkPhase % 10 < 5) {
              sprites[18].drawFrame(screenGraphics, 100, 208, (20 * row + top) - Animation.charHeight / 2, 0, 0, 0);
            }
          } else if (menu == 0 || menu == 3) {
            font.fontBold = menuItem == item ? 2 : 0;
          } else if (menuItem == item) {
            font.fontBold = 2;
          } else {
            font.fontBold = 0;
          }
          // The extra entry's label is replaced by string 48 or 47 according to
          // ScreenLayout.getExtraState(); other states keep the menu text.
          if (menuItemCounts[menu][item] == 46) {
            switch (ScreenLayout.getExtraState()) {
              case 1:
                text = getString(0, 48);
                break;
              case 2:
                text = getString(0, 47);
                break;
            }
          }
          if (menuItemCounts[menu][item] == 23) {
            // The entry with text id 23 also shows its on/off state, taken from musicEnabled2.
            font.drawString(screenGraphics, new StringBuffer().append(text).append(": ").append(musicEnabled2 ? getString(0, 21) : getString(0, 22)).toString(), textX, top + (20 * row), 3);
          } else {
            font.drawString(screenGraphics, text, textX, top + (20 * row), 3);
          }
          row++;
        }
      }
    }
    // Menus 1, 2 and 4 get a left soft-key label (string 17). Menus 2 and 4 use string 16 on the
    // right, and the others use string 14.
    drawSoftKeys(menu == 1 || menu == 2 || menu == 4 ? getString(0, 17) : "", menu == 2 || menu == 4 ? getString(0, 16) : getString(0, 14));
  }

  // Moves the menu cursor, skipping the hidden extra entry.
  private static void moveMenuSelection(int count) {
    if (count <= 0) {
      return;
    }
    // 16388 combines the up-arrow mask and the digit-2 mask. Adding count-1 modulo count steps
    // back with wraparound; for example, with 8 entries, item 0 goes to 7.
    if (isKeyPressed(16388)) {
      menuItem += count - 1;
      menuItem %= count;
      // The hidden extra entry is skipped by one more step. This does not happen on screen 14,
      // where the entry can be reached.
      if ((menuId == 0 || menuId == 3) && !ScreenLayout.isExtraEnabled() && menuItemCounts[menuId][menuItem] == 46 && screenId != 14) {
        menuItem += count - 1;
        menuItem %= count;
      }
    } else if (isKeyPressed(33024)) {
      menuItem++;
      menuItem %= count;
      if ((menuId == 0 || menuId == 3) && !ScreenLayout.isExtraEnabled() && menuItemCounts[menuId][menuItem] == 46 && screenId != 14) {
        menuItem++;
        menuItem %= count;
      }
    }
  }

  // Splits the script data into one byte array per track; each track keeps its start offset in its last two bytes.
  public static final void loadScripts(byte[] data) {
    int pos = 0;
    pos++;
    // Layout: a count byte, then for each script a 16-bit id, a track-count byte and two unused
    // bytes. Each track is a kind byte, a spare byte, a 16-bit id for kinds 2 and 3, a 16-bit key
    // count, and then keys.
    short scriptCount = (short) data[0];
    tileData = new byte[scriptCount][][];
    spriteXs = new short[scriptCount];
    spriteFrames = new int[scriptCount][];
    for (int script = 0; script < scriptCount; script++) {
      spriteXs[script] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
      pos += 2;
      byte trackCount = data[pos++];
      pos += 2;
      tileData[script] = new byte[trackCount][];
      spriteFrames[script] = new int[trackCount];
      for (int track = 0; track < trackCount; track++) {
        int trackStart = pos;
        byte kind = data[pos++];
        pos++;
        // Kinds 2 and 3 carry a target id at track bytes 2 and 3, which updateScripts reads
        // directly.
        switch (kind) {
          case 2:
            pos += 2;
            break;
          case 3:
            pos += 2;
            break;
        }
        short keyCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
        pos += 2;
        int commandsStart = pos;
        // Each key is a 16-bit tick, a command-count byte and the commands. Here only their sizes
        // matter, and these must match the bytes updateScripts consumes.
        for (int key = 0; key < keyCount; key++) {
          pos += 2;
          byte commandCount = data[pos++];
          for (int c = 0; c < commandCount; c++) {
            byte command = data[pos++];
            if (command >= 100) {
              pos += commandSize(command);
            } else {
              switch (command) {
                case 11:
                case 12:
                case 21:
                case 31:
                case 41:
                  pos += 2;
                  pos += 2;
                  break;
                case 22:
                case 32:
                case 42:
                  pos++;
                  break;
                case 23:
                case 24:
                case 43:
                case 44:
                  pos += 4;
                  break;
                case 34:
                case 35:
                case 36:
                  // Commands 34 to 36 carry a 16-bit actor id plus one to three 16-bit arguments:
                  // 4, 6 or 8 bytes.
                  pos += ((((command - 34) % 3) + 1) << 1) + 2;
                  break;
                case 37:
                case 38:
                case 39:
                  // Commands 37 to 39 carry one to three 16-bit arguments only: 2, 4 or 6 bytes.
                  pos += ((command - 34) % 3) + 1 << 1;
                  break;
              }
            }
          }
        }
        int trackLength = pos - trackStart;
        tileData[script][track] = new byte[trackLength + 2];
        // The first-key offset is 4 for a track without an id and 6 for kinds 2 and 3. It is kept
        // in spriteFrames now and in the two trailing bytes so that resetScripts can restore it.
        spriteFrames[script][track] = commandsStart - trackStart;
        System.arraycopy(data, trackStart, tileData[script][track], 0, trackLength);
        tileData[script][track][trackLength] = (byte) (spriteFrames[script][track] & 0xff);
        tileData[script][track][trackLength + 1] = (byte) ((spriteFrames[script][track] >> 8) & 0xff);
      }
    }
    spriteYs = new short[scriptCount];
    resetScripts();
  }

  public static final void resetScripts() {
    musicEnabled = false;
    for ( int i = 0; i < spriteYs.length; i++) {
      spriteYs[i] = -1;
    }
    for ( int i = 0; i < spriteXs.length; i++) {
      byte[][] tracks = tileData[i];
      for ( int j = 0; j < tracks.length; j++) {
        byte[] track = tracks[j];
        // Rewinds every track to the offset saved in its two trailing bytes.
        spriteFrames[i][j] = (track[track.length - 2] & 0xff) + ((track[track.length - 1] << 8) & 0xff);
      }
    }
  }

  public static final void clearScripts() {
    tileData = (byte[][][]) null;
    spriteXs = null;
    spriteYs = null;
    spriteFrames = (int[][]) null;
  }

  public static final void startScript(int index) {
    cameraSnap = true;
    // The script starts at tick 0, and input is cleared so keys held before the script do not
    // carry into it.
    spriteYs[index] = 0;
    menuIndex = 35;
    resetInput();
  }

  public static final void stopScript(int index) {
    cameraSnap = false;
    // -2 keeps the script from running again until resetScripts sets it back to -1.
    spriteYs[index] = -2;
    menuIndex = 0;
    clearHud();
    // In state 15 the anchor actor is given a horizontal velocity of 2560 in the direction it
    // faces.
    if (anchorSprite.state == 15) {
      anchorSprite.velX = anchorSprite.facingLeft ? -2560 : 2560;
    }
  }

  public static final int findScript(int id) {
    for ( int i = 0; i < spriteXs.length; i++) {
      if (spriteXs[i] == id) {
        return i;
      }
    }
    return -1;
  }

  public static final boolean isScriptRunning() {
    if (musicEnabled) {
      return false;
    }
    if (spriteYs != null) {
      for ( int i = 0; i < spriteYs.length; i++) {
        if (spriteYs[i] >= 0) {
          return true;
        }
      }
    }
    return false;
  }

  // Advances every running script by one tick.
  public static final void updateScripts() {
    if (musicEnabled) {
      return;
    }
    Actor argActor = null;
    // The key with mask 131072 (key code -7) sets actionPending while scripts are being updated.
    if (isKeyPressed(131072)) {
      actionPending = true;
    }
    for ( int i = 0; i < spriteXs.length; i++) {
      if (spriteYs[i] >= 0) {
        int finished = 1;
        byte[][] tracks = tileData[i];
        // Post-increment, so the first tick after startScript runs with time 0.
        short time = spriteYs[i]++;
        for ( int j = 0; j < tracks.length; j++) {
          Actor actor = null;
          byte[] track = tracks[j];
          // Tracks whose position has reached the two trailing bytes are finished and are skipped.
          if (spriteFrames[i][j] < track.length - 2) {
            byte kind = track[0];
            switch (kind) {
              case 2:
                actor = findActorById((track[2] & 0xff) + ((track[3] & 0xff) << 8));
                break;
              case 3: {
                short hudId = (short) ((track[2] & 0xff) + ((track[3] & 0xff) << 8));
                // The HUD actor's key packs the id, script and track; for example, id 5, script 1
                // and track 2 give 327938. A missing one is spawned through
                // anchorSprite.initEffect and taken from Actor.spawned.
                int key = (hudId << 16) + (i << 8) + j;
                if ((actor = findHudActorById(key)) == null) {
                  anchorSprite.initEffect(0, hudId, 0, 200);
                  actor = Actor.spawned;
                  Actor.spawned = null;
                  actor.stepCount = key;
                  actor.facingLeft = false;
                  addHudActor(actor);
                }
                break;
              }
            }
            int pos = spriteFrames[i][j];
            int targetX = 0;
            int targetY = 0;
            short endTime = -1;
            // Only the key at the track's current position is read each tick; the position moves
            // on once its tick has been reached.
            short keyTime = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
            pos += 2;
            byte commandCount = track[pos++];
            for (int c = 0; c < commandCount; c++) {
              byte command;
              if ((command = track[pos++]) >= 100) {
                pos += runExtendedCommand(command, track, pos, time, keyTime);
              } else {
                switch (command) {
                  case 11:
                  case 12:
                  case 21:
                  case 31:
                  case 41: {
                    short valueX = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short valueY = (short) ((track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8));
                    pos += 2;
                    // Movement commands set a target while the key's tick is still ahead, and
                    // endTime then drives the interpolation below.
                    if (time <= keyTime) {
                      targetX = valueX;
                      targetY = valueY;
                      // Command 12 offsets the point by 120 and 190. Commands 11 and 12 then clamp
                      // the target so that a 240 by 380 window stays inside the map.
                      if (command == 12) {
                        targetX -= 120;
                        targetY -= 190;
                      }
                      if (command == 11 || command == 12) {
                        if (targetX < 0) {
                          targetX = 0;
                        } else if (targetX > levelWidth - 240) {
                          targetX = levelWidth - 240;
                        }
                        if (targetY < 0) {
                          targetY = 0;
                        } else if (targetY > mapPixelHeight - 380) {
                          targetY = mapPixelHeight - 380;
                        }
                      }
                      endTime = keyTime;
                    }
                    // For HUD tracks, a key at tick 0 places the actor at once on the first tick.
                    if (kind == 3 && time == 0 && keyTime == 0) {
                      actor.posX = valueX;
                      actor.posY2 = valueY;
                    }
                    continue;
                  }
                  case 22:
                  case 32:
                  case 42:
                    if (keyTime <= time) {
                      int anim;
                      // Turns the signed byte into an animation number from 0 to 255.
                      if ((anim = track[pos]) < 0) {
                        anim += 256;
                      }
                      actor.setAnim(anim);
                    }
                    pos++;
                    continue;
                  case 23:
                  case 43:
                    if (keyTime <= time) {
                      int value = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8)
                          + (track[pos + 2] & 0xff) << 16 + ((track[pos + 3] & 0xff) << 24);
                      actor.flags |= value >> 16;
                      actor.facingLeft = (actor.flags & 1) != 0;
                    }
                    pos += 4;
                    continue;
                  case 24:
                  case 44:
                    if (keyTime <= time) {
                      int value = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8)
                          + (track[pos + 2] & 0xff) << 16 + ((track[pos + 3] & 0xff) << 24);
                      actor.flags &= ~(value >> 16);
                    }
                    pos += 4;
                    continue;
                  case 34:
                  case 35:
                  case 36: {
                    int actorId = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                    pos += 2;
                    argActor = findActorById(actorId);
                    break;
                  }
                  case 37:
                  case 38:
                  case 39:
                    break;
                  default:
                    continue;
                }
                // Commands 34 and 37 carry one argument, 35 and 38 carry two, and 36 and 39 carry
                // three.
                int argCount = ((command - 34) % 3) + 1;
                int arg3 = -1;
                int arg2 = -1;
                int arg1 = -1;
                if (argCount >= 1) {
                  arg1 = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                  pos += 2;
                }
                if (argCount >= 2) {
                  arg2 = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                  pos += 2;
                }
                if (argCount >= 3) {
                  arg3 = (track[pos] & 0xff) + ((track[pos + 1] & 0xff) << 8);
                  pos += 2;
                }
                // After a 34 to 36 command its arguments are consumed and argActor is cleared
                // without running anything. Commands 37 to 39 run once, on their exact tick.
                if (argActor != null) {
                  argActor = null;
                } else if (keyTime == time) {
                  runScriptCommand(arg1, arg2, arg3, argCount);
                }
              }
            }
            // When keyTime is past the current time, the position stays put so the same key is
            // read again next tick.
            if (keyTime == time) {
              spriteFrames[i][j] = pos;
            } else if (keyTime < time) {
              spriteFrames[i][j] = pos;
            }
            if (spriteFrames[i][j] < track.length - 2) {
              finished = 0;
            } else if (kind == 3) {
              removeActor(actor);
            }
            if (endTime >= 0) {
              if (kind == 1) {
                // Each tick covers 1/(ticks left + 1) of the remaining distance, so the target is
                // reached exactly at endTime. For example, from 0 to 100 with endTime 3, the steps
                // go 25, 50, 75, 100. Integer truncation is absorbed by the last step, where the
                // divisor is 1.
                cameraX += (targetX - cameraX) / ((endTime - time) + 1);
                cameraY += (targetY - cameraY) / ((endTime - time) + 1);
              } else {
                actor.posX += (targetX - actor.posX) / ((endTime - time) + 1);
                actor.posY2 += (targetY - actor.posY2) / ((endTime - time) + 1);
                actor.updateBounds();
              }
            }
          }
        }
        // finished stays 1 only if no track has data left, including when a script has no tracks;
        // the script is then stopped.
        if (finished != 0) {
          stopScript(i);
        }
      }
    }
  }

   static final void runScriptCommand( int arg1,  int arg2,  int arg3,  int argCount) {
    // Only the two-argument form acts; arg1 picks the action.
    if (argCount == 1) {
      return;
    }
    if (argCount == 2) {
      switch (arg1) {
        case 0:
          menuIndex = 190;
          return;
        case 1:
          menuIndex = 35;
          return;
        case 2:
          menuIndex = 0;
          return;
        case 3:
          // Each level has four levelInfo entries, and entries 2 and 3 are used here. Screen 21
          // follows when the text loads, screen 15 otherwise.
          if (loadTextLines(3, 1, levelInfo[(currentLevel * 4) + 2], levelInfo[(currentLevel * 4) + 3])) {
            setScreen(21);
            return;
          } else {
            setScreen(15);
            return;
          }
        default:
          return;
      }
    }
  }

   static final int commandSize( int command) {
    // Commands are numbered from 100, so command 104 reads commandSizes[4], which is 2.
    return commandSizes[command - 100];
  }

   static final int runExtendedCommand( int command,  byte[] data,  int pos,  int time,  int keyTime) {
    int size = commandSize(command);
    // The full size is always returned so the caller skips the arguments, but the command acts
    // only on its exact key tick.
    if (time != keyTime) {
      return size;
    }
    switch (command) {
      case 100: {
        short actorId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
        pos += 2;
        short first = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
        pos += 2;
        short second = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
        // Command 100 reads an actor id and two values and passes the values to that actor's
        // applyEffect.
        findActorById(actorId).applyEffect(first, second);
        break;
      }
      case 101: {
        int effect = 0;
        break;
      }
      case 104:
        setShakeAmount((short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)));
        break;
    }
    return size;
  }

  // Writes the save data when write is true, reads it otherwise.
  public static final void accessSaveData(boolean write) {
    try {
      RecordStore store = RecordStore.openRecordStore("/assassin.sav", true);
      // With no record yet, a read leaves saveData unchanged, and a write creates record 1.
      if (store.getNumRecords() <= 0) {
        if (!write) {
          store.closeRecordStore();
          return;
        }
        store.addRecord(saveData, 0, 512);
      } else if (write) {
        store.setRecord(1, saveData, 0, 512);
      } else {
        store.getRecord(1, saveData, 0);
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  public static final boolean isFlagClear(int mask) {
    // saveChecksum is used as a set of flag bits; a flag is clear when none of the mask bits are
    // set.
    if ((saveChecksum & mask) == 0) {
      return true;
    }
    return false;
  }

  public static final void setFlag(int mask) {
    // Only the low 8 bits of the mask are set; for example, setFlag(0x110) sets just 0x10.
    saveChecksum |= mask & 0xff;
  }

  public static final boolean isExtraFlagClear(int mask) {
    if ((stepCounter & mask) == 0) {
      return true;
    }
    return false;
  }

  public static final void setExtraFlag(int mask) {
    // As with setFlag, only the low 8 bits of the mask reach stepCounter.
    stepCounter |= mask & 0xff;
  }

  private static int keyCodeToMask(int keyCode) {
    // The digit keys '0' to '9' (codes 48 to 57) map to bits 0 to 9. Negative device key codes map
    // to higher bits, and any other key maps to 0 so it is ignored.
    switch (keyCode) {
      case -7:
        return 131072;
      case -6:
        return 262144;
      case -5:
        return 65536;
      case -4:
        return 8192;
      case -3:
        return 4096;
      case -2:
        return 32768;
      case -1:
        return 16384;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 53:
        return 32;
      case 54:
        return 64;
      case 55:
        return 128;
      case 56:
        return 256;
      case 57:
        return 512;
      default:
        return 0;
    }
  }

  // Follows the key sequence in cheatSequence; any other key starts it over.
  private static boolean checkCheatCode() {
    // Each correct key advances one step. A full match plays track 9 and clears input. Any other
    // input restarts from the first key.
    if (isKeyPressed(cheatSequence[cheatStep])) {
      cheatStep++;
      if (cheatStep == cheatSequence.length) {
        cheatStep = 0;
        playTrack(9);
        resetInput();
        return true;
      }
    } else if (hasInput()) {
      cheatStep = 0;
    }
    return false;
  }

  public static final void updateKeyStates() {
    // lastKeys keeps the most recent non-empty key set, and keyRepeatCount counts frames since
    // then, ending as 1 on a frame with keys held.
    if (heldKeys != 0) {
      lastKeys = heldKeys;
      keyRepeatCount = 0;
    }
    keyRepeatCount++;
    // keyHoldCount restarts at -1 whenever pendingPressA changes. While that value is non-zero it
    // is then counted up, so the first frame of a new value reads 0.
    if (pendingPressA != pendingReleaseA) {
      keyHoldCount = -1;
    }
    if (pendingPressA != 0) {
      keyHoldCount++;
    }
    pendingPressA = pendingReleaseA;
    // Latches the events collected since the last call as this frame's masks and clears the
    // collectors for the next frame.
    heldKeys = pressedKeys;
    releasedKeys = pendingReleaseB;
    pressedKeys = 0;
    pendingReleaseB = 0;
  }
}
