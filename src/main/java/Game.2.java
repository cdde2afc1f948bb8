/*
 * Holds the shared static state and per-frame routines of a Canvas-based game: camera tracking,
 * temporary tile edits with an undo stack, the menu and loading screens, and the actor update and
 * draw pipeline. tickFrame drives a playing frame: it steps either a pending move or world
 * physics, lays out the screen, then moves the camera with updateCamera on kind-3 levels or
 * scrollCamera otherwise. updateWorld steps actor physics, and updateActors then rebuilds
 * drawOrder, sorted by delay, and renders it. Every screen draws into the shared screenGraphics
 * and leaves through setScreen on a key press. blinkPhase sets the staged loading steps, the timed
 * intro pages and the blinking prompts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game extends Canvas implements Runnable {

    static Animation font;

    public static Animation[] sprites;
    private static Image backgroundImage;
    private static Image overlayImage;

    private static Graphics screenGraphics;

    public static int[] hitX = new int[4];
    public static int[] bestTimes = new int[4];
    public static int[] bonuses = new int[4];
    public static int[] cups = new int[4];

    public static int currentScreen = 0;

    public static boolean inGame;
    public static int screenId;
    public static int lastScreenId;
    public static int blinkPhase;
    public static long lastFrameTime;
    public static boolean frameReady;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraLockX;
    public static int cameraPrevX;
    public static int cameraBottom;
    public static int playerOffset;
    public static int cameraPrevY;
    public static int frameTime;
    public static int scrollSpeed;
    public static int animTick;
    public static int cameraSpeed;
    public static int cameraSlowdown;
    public static boolean thirdPerson;
    /**
     * Rewritten by every updateCamera call as left, top, right, bottom of the 240x380 view:
     * {cameraX, cameraY, cameraX + 240, cameraY + 380}.
     */
    public static int[] cameraBounds = new int[4];

    public static int STATE_PLAYING = 1;
    public static int STATE_PAUSED = 2;
    public static int STATE_WAITING = 4;

    public static boolean inputLocked = false;
    public static Actor viewTarget;
    public static int cameraOffsetX;
    /**
     * playerOffset is clamped to the range from minPlayerOffset to maxPlayerOffset in
     * updateCamera, and at either limit the view target's velY is held to the scroll rate.
     */
    public static int minPlayerOffset = 77;
    public static int maxPlayerOffset = 370;
    public static Actor currentTarget;

    // undo stack of overwritten tiles: pairs of (old value, index)
    static int[] tileBuffer = new int[500];
    /**
     * Index of the newest filled slot in tileBuffer, -1 when the stack is empty; setTile
     * pre-increments it twice per edit, so after any edits it is odd.
     */
    static int activeId = -1;
    static int shakeAmount;
    static boolean shakeNegative;
    private static boolean backAllowed;
    private static Image logoImage;
    private static Animation loadedSheet;
    private static int tabIndex = 0;
    public static boolean dirty = false;
    public static boolean hasVibration = false;
    public static boolean hasMusic = false;
    public static boolean downArrowDown = false;
    /**
     * Indexed by currentLevel; a value of 3 selects vertical auto-scrolling with updateCamera and
     * the group activation in updateWorld, and any other value uses scrollCamera and plain physics
     * stepping.
     */
    static final int[] levelKinds = {0, 0, 0, 3, 1, 1, 1, 3, 2, 2, 2, 3, 2};
    public static int currentLevel;
    public static int currentGroup;
    static final int[] levelFlags = {0, 0, 2, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0};
    public static int menuChoice = 0;
    public static int charIndex = 0;
    private static int menuId = 0;
    public static int menuItem;
    /**
     * drawMainMenu takes the length of row 1 (six entries) as its item count.
     */
    private static int[][] menuItemCounts = {{1, 3, 46, 23, 5, 6, 7, 8}, {11, 12, 23, 6, 0, 8}, {10},
            {1, 2, 3, 46, 23, 5, 6, 7, 8}, {51, 52, 53}};
    public static byte defaultHealthLimit = 60, defaultManaLimit = 60;
    public static int hitCount;
    public static int messageTimer;
    public static int goldBackup;
    public static int focusIndex = -1;
    public static int scrollRowA = -1;
    public static int rowCounter = -1;
    public static int pendingMoves;
    public static Actor anchorSprite;
    /**
     * Only the first actorCount2 slots are scanned, and null slots are skipped everywhere.
     */
    public static Actor[] actorSlots = new Actor[ Game.MAX_ACTORS ];
    public static int actorCount2;
    /**
     * Rebuilt from scratch on every updateActors call; the first drawCount entries are valid and
     * sorted ascending by delay.
     */
    public static Actor[] drawOrder = new Actor[ Game.MAX_ACTORS ];
    public static int drawCount;
    public static Actor[] hudItems = new Actor[ Game.MAX_HUD ];
    public static int hudCount;
    private static int levelW;
    private static int levelPixelW;
    private static byte[] mapTypes;
    private static int frameTick;
    public static boolean actionPending;
    /**
     * Read at byte offsets 8 (charIndex), 10 (saveChecksum), 14 (currentLevel) and, from 46 on,
     * the stats table of three 13-short blocks.
     */
    static byte[] saveData = new byte[ 512 ];
    public static int saveChecksum;
    public static boolean highlight = false;
    static boolean rightHover = false;
    static boolean alertOn = false;
    public static boolean appAudioOn2 = true;

    /**
     * Applies all queued moves in a single jump: each move shifts the camera lock and the anchor
     * sprite down by 480 pixels and adds 20 to rowCounter, so pendingMoves = 2 gives a 960-pixel
     * shift and rowCounter + 40.
     */
    public static final void flushPendingMoves() {
        int shift = pendingMoves * 480;
        // cameraY and cameraLockX both take the shifted value, so the camera snaps to it with no
        // easing.
        cameraY = cameraLockX += shift;
        anchorSprite.posY2 += shift;
        anchorSprite.updateBody(true);
        rowCounter += pendingMoves * 20;
        pendingMoves = 0;
        // Clearing focusIndex and currentGroup lets updateWorld activate the next group from
        // scratch.
        focusIndex = -1;
        currentGroup = 0;
    }

    /**
     * Sets cameraOffsetX to the pixel centre of the first run of tiles below 10 in the row at
     * target.posY2 - 67, scanning the visible columns startCol..endCol of 24-pixel tiles.
     */
    public static final void camPixel(Actor target) {
        int startCol = cameraX / 24;
        int endCol = (cameraX + 240) / 24;
        int row = (target.posY2 - 67) / 24;
        // w counts half-tiles: 2 for each tile before the run, 1 for each tile in it, and the scan
        // stops at the first tile of 10 or more after the run; for cameraX 0 and tiles
        // 10,10,5,5,5,12, w = 7 and the result is 84, the centre of pixels 48..120.
        int w = startCol << 1;
        boolean first = false;
        int x;
        for(x = startCol; x <= endCol; x++) {
            int nextTile = getTile(x, row);
            if(nextTile < 10) {
                first = true;
                w++;
            } else if(first) {
                break;
            } else {
                w += 2;
            }
        }
        // With no tile below 10 in view, w reaches 2 * (endCol + 1) and the offset is the right
        // edge of the last scanned column.
        cameraOffsetX = w * 24 / 2;
    }

    public static final void updateCamera() {
        viewTarget = anchorSprite;

       // A non-zero animTick is taken once as the new cameraSpeed and then cleared, so the speed
       // holds until the next non-zero animTick.
       if (animTick != 0) {
           cameraSpeed = animTick;
           animTick = 0;
       }
       // Scaled by 256 so it can be compared directly with the target's velY.
       cameraSlowdown = cameraSpeed << 8;
       camPixel(viewTarget);
        // Aims to put the centre of the tile run in the middle of the 240-pixel-wide view.
        cameraTargetX = cameraOffsetX - 240 / 2;
        // The vertical lock advances by cameraSpeed each frame whatever the target does; cameraY
        // follows it below.
        cameraLockX += cameraSpeed;
        playerOffset = viewTarget.posY2 - cameraLockX;
        // Only the reported offset is clamped, not posY2; at the top limit the target's velY is
        // raised to at least the scroll rate, and at the bottom limit it is capped at it, so the
        // target keeps pace with the view.
        if (playerOffset <= minPlayerOffset) {
            playerOffset = minPlayerOffset;
            if (viewTarget.velY < cameraSlowdown)
                viewTarget.velY = cameraSlowdown;
        } else if (playerOffset >= maxPlayerOffset) {
            playerOffset = maxPlayerOffset;
            if (viewTarget.velY > cameraSlowdown)
                viewTarget.velY = cameraSlowdown;
        }
        // Eases the view sideways by half the remaining distance, at most 4 pixels a frame: a gap
        // of 20 moves 4, a gap of 5 moves 2.
        int camDx = clampStep(cameraTargetX - cameraX, 4);
        cameraX += camDx;
        cameraY = cameraLockX;

        // Keeps the view inside the level's pixel width.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > levelPixelW - 240) {
              cameraX = levelPixelW - 240;
         }

        cameraBounds[0] = cameraX;         cameraBounds[1] = cameraY;
        cameraBounds[2] = cameraX + 240;   cameraBounds[3] = (cameraY + 380);
    }

    /**
     * Returns delta / 2 clamped to plus or minus maxStep; Java division truncates toward zero, so
     * -3 gives -1 and a delta of 1 or -1 gives 0.
     */
    private static int clampStep(int delta, int maxStep) {
        int step = delta / 2;
        if (step > maxStep) {
            step = maxStep;
        } else if (step < -maxStep) {
            step = -maxStep;
        }
        return step;
    }


    /**
     * When the target's ammo is 1, surrounds its bounds, converted to 24-pixel tile coordinates,
     * with a ring two tiles thick of tile value 20; every overwrite goes on the undo stack so
     * unmarkBlockedTiles can restore it.
     */
    public static final void markBlockedTiles(Actor target) {
        currentTarget = target;
        if (currentTarget.ammo == 1) {
            int tx1 = (currentTarget.bounds[0] / 24);
            int ty1 = (currentTarget.bounds[1] / 24);
            int tx2 = (currentTarget.bounds[2] / 24);
            int ty2 = (currentTarget.bounds[3] / 24);
            // The side walls fill rows ty1..ty2-1 at columns tx1-1, tx1, tx2 and tx2+1, and are
            // skipped when either column index is 0.
            if (tx1 != 0 && tx2 != 0) {
                for (int i = ty1; i < ty2; i++) {
                    setTile(tx1, i, 20);
                    setTile(tx1 - 1, i, 20);
                    setTile(tx2, i, 20);
                    setTile(tx2 + 1, i, 20);
                }

            }
            // The top and bottom walls fill columns tx1..tx2-1 at rows ty1-1, ty1, ty2 and ty2+1,
            // and are skipped when either row index is 0.
            if (ty1 != 0 && ty2 != 0) {
                for (int i = tx1; i < tx2; i++) {
                    setTile(i, ty1, 20);
                    setTile(i, ty1 - 1, 20);
                    setTile(i, ty2, 20);
                    setTile(i, ty2 + 1, 20);
                }

            }
        }
    }

    /**
     * Repeats the ammo test of markBlockedTiles, so the undo runs only for a target that was
     * marked; currentTarget must still be the one passed to markBlockedTiles.
     */
    public static final void unmarkBlockedTiles() {
        if (currentTarget.ammo == 1)
            undoRecordedTiles();
        currentTarget = null;
    }

    /**
     * The map is row-major: index = x + y * levelW. An index at or past the end of mapTypes is
     * ignored and nothing is recorded.
     */
    static final void setTile(int x, int y, int value) {
        int index = x + y * levelW;
        if (index >= mapTypes.length)
            return;
        // The old value is pushed before the index, so undoRecordedTiles pops the index first;
        // tileBuffer's 500 ints hold 250 edits.
        tileBuffer[++activeId] = mapTypes[index];
        tileBuffer[++activeId] = index;
        int amount = value;
        mapTypes[index] = (byte) amount;
    }

    /**
     * Pops pairs newest first, so a tile written twice ends with its earliest value; one edit
     * leaves activeId at 1, and the two pops bring it to -1, which ends the loop.
     */
    static final void undoRecordedTiles() {
        while (activeId > 0) {
            int index = tileBuffer[activeId--];
            mapTypes[index] = (byte) tileBuffer[activeId--];
        }
    }
    /**
     * Stores the magnitude and the sign apart: a positive amount sets shakeNegative to true, and
     * zero or a negative amount sets it false with shakeAmount = -amount.
     */
    static final void setShakeAmount(int amount) {
        if (amount > 0) {
            shakeAmount = amount;
            shakeNegative = true;
            return;
        } else {
            shakeAmount = -amount;
            shakeNegative = false;
            return;
        }
    }

    /**
     * The first argument labels the right key area (x 170..240) and the second the left one (x
     * 0..70), both in the 18-pixel strip at y 362; 1 | 16 is Graphics.HCENTER | Graphics.TOP.
     */
    private static void drawSoftKeys(String rightText, String leftText) {
        String right = rightText;
        String left = leftText;
        String dummy = right;

        screenGraphics.setClip(0, 362, 240, 18);

        screenGraphics.setColor(0xffffff);
        font.fontStyle = 0;

        // The left key is drawn only on screens 2 and 14 while backAllowed is set, or on any
        // screen other than 2, 14 and 19.
        if (left != null && left != "" && (((screenId == 2 || screenId == 14) && backAllowed) || (screenId != 2 && screenId != 14 && screenId != 19))) {
            // alertOn, like rightHover for the right key, swaps in the red background and frame 48
            // of sheet 18 instead of the light one with frame 47.
            if (alertOn) {
                screenGraphics.setColor(0x900010);
                screenGraphics.fillRect(0, 362, 70, 18);
                sprites[18].drawFrame(screenGraphics, 48, 0, 70, 362, 1, 0, 0);
            } else {
                screenGraphics.setColor(0xF8F8F8);
                screenGraphics.fillRect(0, 362, 70, 18);
                sprites[18].drawFrame(screenGraphics, 47, 0, 70, 362, 1, 0, 0);
            }
            font.drawText(screenGraphics, left, 37, 365, 1 | 16);
        }
        if (dummy != null && dummy != "") {

            if (rightHover) {
                screenGraphics.setColor(0x900010);
                screenGraphics.fillRect(170, 362, 70, 18);
                sprites[18].drawFrame(screenGraphics, 48, 0, 170, 362, 0, 0, 0);
            } else {
                screenGraphics.setColor(0xF8F8F8);
                screenGraphics.fillRect(170, 362, 70, 18);
                sprites[18].drawFrame(screenGraphics, 47, 0, 170, 362, 0, 0, 0);
            }

            font.drawText(screenGraphics, dummy, 203, 365, 1 | 16);
        }
    }

    private static void drawMessageBox() {
        screenGraphics.setClip(0, 160, 240, 60);

        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 160, 239, 59);

        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(0, 160, 239, 59);

        switch (menuChoice) {

            case 1:
                font.drawText(screenGraphics, getString(0, 8), 120, 175, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 2:
                font.drawText(screenGraphics, getString(0, 12), 120, 175, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 3:
                font.drawText(screenGraphics, getString(0, 0), 120, 175, Graphics.HCENTER | Graphics.VCENTER);
                break;

            default:
                break;
        }

        String temp = getString(0, 13);
        font.drawText(screenGraphics, temp, 120, 190, Graphics.HCENTER | Graphics.VCENTER);

        drawSoftKeys(getString(0, 15), getString(0, 14)
        );
    }

    /**
     * Does one loading step per blinkPhase value while the progress bar shows blinkPhase out of
     * 50: at 1 save data and the sine table, at 16 the string blocks, at 31 the sprite sheets,
     * actors, panel and images, and from 50 on it leaves for screen 26.
     */
    private static void drawLogoScreen() throws Exception {
        screenGraphics.setClip(0, 0, 240, 380);

        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 380);

        // A failed load is swallowed and logoImage stays null, so the next frame tries again.
        try {
            if (logoImage == null) {
                logoImage = Image.createImage("/logo.png");
            }
        } catch (Exception e) {
        }

        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, 240, 380);
        screenGraphics.drawImage(logoImage, 240 / 2, 220, Graphics.HCENTER | Graphics.VCENTER);

        drawProgressBar(blinkPhase, 50);

        if (blinkPhase == 1) {
            loadProgress(false);

            // These bytes are read only after loadProgress(false) has filled saveData.
            charIndex = readByte(saveData, 8);
            saveChecksum = readByte(saveData, 8 + 2);

            loadSinTable();
        } else if (blinkPhase == 10 + 6) {
            loadStringBlock(1);
            loadStringBlock(0);
        } else if (blinkPhase == 20 + 10 + 1) {
            // Every loadSprites call here must sit between openResource("/2") and closeResource.
            openResource("/2");
            sprites[18] = loadSprites(18);
            sprites[17] = loadSprites(17);
            sprites[25 + 8] = loadSprites(25 + 8);
            sprites[25 + 9] = loadSprites(25 + 9);
            sprites[25 + 10] = loadSprites(25 + 10);
            sprites[32] = loadSprites(32);
            closeResource();

            // Sheet 18 has animation 0 started before initActors, initPanel and loadImages run;
            // the soft keys and stats arrows later draw from this sheet.
            sprites[18].playAnimation(0, 0, -1, -1);
            sprites[18].update();

            initActors();
            initPanel();

            loadImages();
        } else if (blinkPhase >= 50) {
            // Clearing logoImage is what makes drawIntroScreen load its own image into the same
            // field.
            logoImage = null;
            setScreen(26);
        }

        System.gc();

    }

    /**
     * Shows three pages of 75 blinkPhase steps each: the image with string 73 (0..74), string 78
     * (75..149) and string 80 (150..224), then moves to screen 31.
     */
    private static void drawIntroScreen() {
        screenGraphics.setClip(0, 0, 240, 380);

        try {
            if (logoImage == null) {
                logoImage = Image.createImage("/u.png");
            }
        } catch (Exception e) {
        }
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 380);

        if (blinkPhase < 75) {
            screenGraphics.drawImage(logoImage, 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);
            font.drawTextCentered(screenGraphics, getString(0, 73), 240 / 2, 290, Graphics.HCENTER | Graphics.VCENTER);
        } else if (blinkPhase < 75 + 75) {
            font.drawTextCentered(screenGraphics, getString(0, 78), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);
        } else if (blinkPhase < 75 + 75 + 75) {
            font.drawTextCentered(screenGraphics, getString(0, 80), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            setScreen(31);
            // Releases the shared logoImage so whichever screen uses it next loads its own image.
            logoImage = null;
        }

    }

    /**
     * Loads the title background (frame {@code type} of sheet 1) and the overlay image (sheet 2).
     */
    private static void loadTitleImages(int type) {
        // Any exception is swallowed, leaving the earlier images, or null, in place; the overlay
        // frame is cleared from its sheet before the sheet reference is dropped.
        try {
            openResource("/1");
            loadedSheet = loadSprites(1);
            loadedSheet.playAnimation(type, 0, -1, -1);
            backgroundImage = loadedSheet.frames[type][0];

            loadedSheet = loadSprites(2);
            loadedSheet.playAnimation(0, 0, -1, -1);
            overlayImage = loadedSheet.frames[0][0];
            loadedSheet.frames[0][0] = null;
            loadedSheet = null; // free resource
            closeResource();

        } catch (Exception e) {
        }
    }

    private static void drawTitleScreen() {
        screenGraphics.setClip(0, 0, 240, 380);

        // The first draw loads variant 0; leaving the screen reloads with variant 1 so the next
        // screen finds background frame 1.
        if (backgroundImage == null) {
            loadTitleImages(0);
        }

        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        screenGraphics.drawImage(overlayImage, 240 / 2, 175 - 60, Graphics.HCENTER | Graphics.TOP);
        font.fontStyle = 0;

        // blinking prompt
        if ((blinkPhase % 10) > (10 / 2)) {
            if (highlight) {
                font.fontStyle = 1;
            } else {
                font.fontStyle = 0;
            }
            font.drawText(screenGraphics, getString(0, 9), 240 / 2, 380 - 20, Graphics.HCENTER | Graphics.TOP);
        }

        if (isKeyPressed(65568)) {
            setScreen(2);
            loadTitleImages(1);
        }
    }

    private static void drawPauseScreen() {
        screenGraphics.setClip(0, 0, 240, 380);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 380);

        font.drawTextCentered(screenGraphics, getString(0, 26), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);

        if (highlight) {
            font.fontStyle = 1;
        } else {
            font.fontStyle = 0;
        }
        font.drawText(screenGraphics, getString(0, 9), 240 / 2, 380 - 40, Graphics.HCENTER | Graphics.TOP);

        // The single | evaluates both key checks every frame, not just the first.
        if (isKeyPressed(65536) | isKeyPressed(53)) {
            setScreen(23);
        }

    }

    private static void drawGameOverScreen() {
        screenGraphics.setClip(0, 0, 240, 380);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 380);

        font.drawText(screenGraphics, getString(0, 20), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);

        drawSoftKeys(getString(0, 15), getString(0, 14)
        );

        // Both choices lead to screen 18; only the second sets appAudioOn2 to true and starts
        // track 0.
        if (isKeyPressed(131072)) {
            appAudioOn2 = false;
            setScreen(18);
            return;

        } else if (isKeyPressed(65536) | isKeyPressed(262144)) {
            appAudioOn2 = true;
            setScreen(18);
            playTrack(0);
            return;
        }
    }



    private static void drawConfirmScreen() {
        screenGraphics.setClip(0, 0, 240, 380);
        sprites[32].drawFrameAt(screenGraphics, 0, 240 / 2, 190, 0, 0, 0);

        font.drawTextCentered(screenGraphics, getString(0, 88), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);

        drawSoftKeys(getString(0, 15), getString(0, 14)
        );

        // The first key leaves without changes; the second also resets progress: level 0 is
        // written to byte 14 of saveData before loadProgress(true) runs, and the health, mana and
        // gold defaults are restored.
        if (isKeyPressed(131072)) {
            setScreen(2);

        } else if (isKeyPressed(262144)) {
            setScreen(2);

            // reset saved progress
            currentLevel = 0;
            writeByte(saveData, 14, currentLevel);

            loadProgress(true);

            defaultHealthLimit = 60;
            defaultManaLimit = 60;
            goldBackup = 0;

            menuId = 4;
        }
    }

    private static void drawHelpScreen() {
        sprites[32].drawFrameAt(screenGraphics, 0, 240 / 2, 190, 0, 0, 0);
        font.fontStyle = 1;

        // Screen 12 shows the fixed string 74; any other screen shows string 70 + menuItem.
        if (screenId == 12) {
            font.drawText(screenGraphics, getString(0, 74), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            font.drawTextCentered(screenGraphics, getString(0, 70 + menuItem), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);
        }

        font.fontStyle = 0;

        font.drawTextCentered(screenGraphics, getString(0, 27), 240 / 2, 285, Graphics.HCENTER | Graphics.VCENTER);

        drawSoftKeys(getString(0, 15), getString(0, 14)
        );

        // Going back unloads the level before returning to screen 2, while the other key calls
        // restartGame(true) and leaves the screen change to it.
        if (isKeyPressed(131072)) {
            unloadLevel();
            setScreen(2);
            return;
        } else if (isKeyPressed(262144)) {
            restartGame(true);
            return;
        }
    }

    /**
     * Shows one of three tabs of a table kept in saveData: 13 shorts per tab from byte 46, 26
     * bytes apart, with eight rows visible from menuItem (0..4); for tab 1 and menuItem 2 the
     * first row, labelled 3, reads offset 46 + 26 + 4 = 76.
     */
    private static void drawStatsScreen() {
        screenGraphics.setClip(0, 0, 240, 380);
        sprites[32].drawFrameAt(screenGraphics, 0, 240 / 2, 190, 0, 0, 0);

        font.fontStyle = 1;
        font.drawText(screenGraphics, getString(0, 5), 240 / 2, 40, Graphics.HCENTER | Graphics.TOP);
        font.fontStyle = 0;
        font.drawText(screenGraphics, getString(0, 51 + tabIndex), 240 / 2, 80, Graphics.HCENTER | Graphics.VCENTER);
        String label;

        // tab arrows
        if (hasVibration) {
            sprites[18].drawFrame(screenGraphics, 39, blinkPhase % 2, 80, 80, 0, 0, 0);
        } else {
            sprites[18].drawFrame(screenGraphics, 38, blinkPhase % 2, 80, 80, 0, 0, 0);
        }

        if (dirty) {
            sprites[18].drawFrame(screenGraphics, 39, blinkPhase % 2, 160, 80, 1, 0, 0);
        } else {
            sprites[18].drawFrame(screenGraphics, 38, blinkPhase % 2, 160, 80, 1, 0, 0);
        }
        int bpStats = 0;

        for (int i = 0; i < 8; i++) {
            label = getLabel(2, 0) + " " + ((menuItem + i) + 1);
            font.drawText(screenGraphics, label, 30, 110 + (i * 20), Graphics.TOP | Graphics.LEFT);
            font.drawText(screenGraphics, "" + readShort(saveData, 46 + ((tabIndex) * 13 * 2) + ((menuItem + i) * 2)), 210, 110 + (i * 20), Graphics.TOP | Graphics.RIGHT);
        }

        // total over all 12 entries of the current tab
        for (int i = 0; i < 12; i++) {
            bpStats += readShort(saveData, 46 + ((tabIndex) * 13 * 2) + (i * 2));
        }

        // up arrow
        if (menuItem > 0) {
            if (hasMusic) {
                // Both arrow variants take their frame count from animations 43 and 45, so the
                // blink wraps the same way whichever variant is drawn.
                sprites[18].drawFrame(screenGraphics, 44, blinkPhase % sprites[18].getFrameCount(43), 240 / 2, 110 - 5, 0, 0, 0);
            } else {
                sprites[18].drawFrame(screenGraphics, 43, blinkPhase % sprites[18].getFrameCount(43), 240 / 2, 110 - 5, 0, 0, 0);
            }
        }

        // down arrow
        if (menuItem < 4) {
            if (downArrowDown) {
                sprites[18].drawFrame(screenGraphics, 46, blinkPhase % sprites[18].getFrameCount(45), 240 / 2, 270, 0, 0, 0);
            } else {
                sprites[18].drawFrame(screenGraphics, 45, blinkPhase % sprites[18].getFrameCount(45), 240 / 2, 270, 0, 0, 0);
            }
        }

        font.drawText(screenGraphics, getString(0, 24), 30, 290, Graphics.TOP | Graphics.LEFT);
        font.drawText(screenGraphics, "" + bpStats, 210, 290, Graphics.TOP | Graphics.RIGHT);

        drawSoftKeys(getString(0, 17), ""
        );

        // Up and down move the eight-row window within 0..4; the side keys cycle the tab through
        // 0..2 and wrap both ways.
        if (isKeyPressed(16388)) {
            if (menuItem > 0) {
                menuItem--;
            }
        } else if (isKeyPressed(33024)) {
            if (menuItem < 4) {
                menuItem++;
            }
        } else if (isKeyPressed(8256)) {
            // Java increments tabIndex before the modulo and then assigns the result, so 2 becomes
            // 3 and then 0.
            tabIndex = (++tabIndex % 3);
        } else if (isKeyPressed(4112)) {
            if (--tabIndex < 0) {
                tabIndex = 2;
            }
        } else if (isKeyPressed(131072)) {
            setScreen(2);
        }

    }

    private static void drawLanguageScreen() {
        screenGraphics.setClip(0, 0, 240, 380);
        sprites[32].drawFrameAt(screenGraphics, 0, 240 / 2, 190, 0, 0, 0);
        font.fontStyle = 1;
        font.drawText(screenGraphics, getString(0, 6), 240 / 2, 5, Graphics.HCENTER | Graphics.TOP);
        font.fontStyle = 0;
        font.drawTextCentered(screenGraphics, getString(0, 64 + menuItem), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);

        // Two pages: menuItem flips between 0 and 1 on each confirm, shown here as 1 / 2 or 2 / 2.
        font.drawTextCentered(screenGraphics, "" + (menuItem + 1) + " / " + 2, 240 / 2, 380 - 15, Graphics.HCENTER | Graphics.TOP);

        drawSoftKeys(getString(0, 17), getString(0, 16)
        );

        if (isKeyPressed(327712)) {
            menuItem++;
            menuItem = menuItem % 2;

        }

        // Returns to whichever screen was recorded in lastScreenId and resets menuItem so that
        // screen starts at its first item.
        if (isKeyPressed(131072)) {
            setScreen(lastScreenId);
            menuItem = 0;
        }
    }

    public static final void drawAboutScreen() {

        screenGraphics.setClip(0, 0, 240, 380);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 380);

        font.drawTextCentered(screenGraphics, getString(0, 84), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);

        drawSoftKeys("", getString(0, 16));

        // With a language loaded, moves to screen 7 and starts ScreenLayout.beginLoad with string
        // 25 plus an ellipsis and language index 0; the return skips the fallback to screen 2.
        if (isKeyPressed(327712)) {

            if (ScreenLayout.isLanguageLoaded()) {
                setScreen(7);
                int appCurrentLanguage2;
                appCurrentLanguage2 = 0;

                System.out.println("---AppCurrentLanguage2 = " + appCurrentLanguage2);

                ScreenLayout.beginLoad(getString(0, 25) + "...", appCurrentLanguage2);
                return;
            }
            setScreen(2);
        }
    }

    /**
     * Draws the ScreenLayout screen, then turns the first matching key, checked in a fixed
     * priority order, into an action code (21, 32, 23, 24, 26 or 25, otherwise 0); when
     * processMenuAction returns true, track 0 starts and the main menu comes back.
     */
    private static void handleInGameMenu() {
        ScreenLayout.drawLayout(screenGraphics);

        int key = 0;

        if (isKeyPressed(16388)) {
            key = 21;
        } else if (isKeyPressed(33024)) {
            key = 32;
        } else if (isKeyPressed(4112)) {
            key = 23;
        } else if (isKeyPressed(8256)) {
            key = 24;
        } else if (isKeyPressed(131072)) {
            key = 26;
        } else if (isKeyPressed(327712)) {
            key = 25;
        }

        boolean quit = false;
        if (quit = ScreenLayout.processMenuAction(key)) {
            playTrack(0);
            System.out.println("back to main menu from IGP");
            setScreen(2);
        }
    }

    private static void drawMainMenu() {

        // A pause request toggles Actor.paused even while the menu is showing.
        if (isPauseRequested()) {
            Actor.paused = !Actor.paused;
        }

        if (blinkPhase >= 0) {
            sprites[32].drawFrameAt(screenGraphics, 0, 240 / 2, 190, 0, 0, 0);
            font.fontStyle = 0;

            drawBanner(1, 240/2, 130);

            if (backAllowed) {
                drawMessageBox();
            }
        }

        // Any input resets blinkPhase to 0, so the count restarts from the last key press.
        if (hasInput()) {
            blinkPhase = 0;
        }
        // backAllowed switches between the message box and the item list; handleMenuKey(1) runs
        // every frame either way.
        if (!backAllowed) {
            drawMenuItems(menuItemCounts[1].length);
        }

        handleMenuKey(1);

    }

    /**
     * Rebuilds drawOrder each frame, then renders each entry's body, the entry itself, its nearby
     * target and its health bars in ascending delay order.
     */
    private static void updateActors() {

        setClipRect(0, 0, 240, 380);
        drawCount = 0;
        for (int i = 0; i < actorCount2; i++) {
            if (actorSlots[i] != null) {
                Actor actor = actorSlots[i];
                // A slot actor is drawn when it is near the player or has flag 0x10 or 0x100; on
                // kind-3 levels it must also have been activated (attackTarget -1).
                if (actor.isNearPlayer() ||
                        (actor.flags & 0x10) != 0 ||
                        (actor.flags & 0x100) != 0) {

                    if (levelKinds[currentLevel] != 3 || actorSlots[i].attackTarget == -1) {
                        insertActorByZ(actor);
                    }

                } else if (actor == Actor.active) {
                    Actor.active.releaseChild();
                    Actor.active = null;
                    Actor.bonusCount = 0;
                    Actor.difficulty = 0;
                }
            }

        }

        // HUD actors join the list only while a move is pending, and only if near the player
        // without flag 0x80; flag 0x80 likewise keeps the anchor sprite out.
        if (hasPendingMove()) {

            for (int i = 0; i < hudCount; i++) {

                if (hudItems[i] != null) {
                    Actor actor = hudItems[i];
                    if (actor.isNearPlayer() && (actor.flags & 0x80) == 0) {
                        insertActorByZ(actor);
                    }
                }

            }
        }

        if ((anchorSprite.flags & 0x80) == 0) {
            insertActorByZ(anchorSprite);
        }

        for (int i = 0; i < drawCount; i++) {

            Actor actor = drawOrder[i];
            if (actor.body != null) {
                actor.body.renderAndUpdate();
            }
            actor.renderAndUpdate();
            if (actor.target != null && actor.target.isNearPlayer() && (actor.target.flags & 0x80) == 0) {
                actor.target.renderAndUpdate();
            }
            drawHealthBars(actor);
        }

    }

    /**
     * Inserts the actor into the draw list, keeping it sorted by {@code delay}.
     */
    private static void insertActorByZ(Actor actor) {
        int insertIdx;
        for (insertIdx = 0; insertIdx < drawCount && drawOrder[insertIdx].delay < actor.delay;) {
            insertIdx++;
        }

        // Shifts the tail right by one to open the slot; drawOrder must have room for drawCount +
        // 1 entries.
        for (int j = drawCount; j > insertIdx; j--) {
            drawOrder[j] = drawOrder[j - 1];
        }

        drawOrder[insertIdx] = actor;
        drawCount++;
    }

    private static void updateWorld() {
        // The anchor sprite and its two linked actors are stepped every frame, before any slot
        // actor.
        anchorSprite.stepPhysics();

        if (anchorSprite.target2 != null) {
            anchorSprite.target2.stepPhysics();
        }
        if (anchorSprite.target != null) {
            anchorSprite.target.stepPhysics();
        }

        // Kind-3 levels run actors in groups: a slot with attackTarget > 0 waits until its group
        // is activated, and -1 marks it as running.
        if (levelKinds[currentLevel] == 3) {

            int actorStillRunning = 0;
            for (int i = 0; i < actorCount2; i++) {
                // An actor is considered unless it has flag 0x100, and only if it either has
                // jumpHeight below 2 without flag 0x20 or has flag 0x10.
                if (actorSlots[i] != null && (actorSlots[i].flags & 0x100) == 0
                        && (actorSlots[i].jumpHeight < 2 && (actorSlots[i].flags & 0x20) == 0 || (actorSlots[i].flags & 0x10) != 0)) {
                    // With no group active, the first waiting member with jumpHeight below 1
                    // activates its whole group; alignActorsToRow sets currentGroup, so this same
                    // actor then passes the next test.
                    if (currentGroup == 0 && actorSlots[i].jumpHeight < 1 && actorSlots[i].attackTarget > 0) {
                        alignActorsToRow(actorSlots[i].attackTarget);
                    }
                    if (actorSlots[i].attackTarget == currentGroup) {
                        if (actorSlots[i].kind == 28) {
                            // An actor of kind 28 in state 5 with non-zero ammo sets both scroll
                            // rates to its ammo value as its group starts.
                            if (actorSlots[i].currentState == 5 && actorSlots[i].ammo != 0) {
                                scrollSpeed = cameraSpeed = actorSlots[i].ammo;
                            }
                        } else if ((actorSlots[i].kind == 26 || actorSlots[i].kind == 26 + 5 || actorSlots[i].kind == 26 + 4) && actorSlots[i].attackTarget == 0) {
                            placeActorAtRow(actorSlots[i]);
                        }
                        actorSlots[i].attackTarget = -1;
                    }
                    if (actorSlots[i].attackTarget == -1) {
                        actorStillRunning++;

                        // actorSlots[i] is read again after each stepPhysics call, so a slot
                        // emptied during the step is not dereferenced.
                        actorSlots[i].stepPhysics();

                        if (actorSlots[i] != null && actorSlots[i].target2 != null && actorSlots[i].target2.kind != 10) {
                            actorSlots[i].target2.stepPhysics();
                        }

                        if (actorSlots[i] != null && actorSlots[i].target != null) {
                            actorSlots[i].target.stepPhysics();
                        }

                    }
                }
            }

            // Queued moves are applied only once no activated actor is left to step.
            if (actorStillRunning == 0) {
                if (pendingMoves != 0) {
                    flushPendingMoves();
                }
            }

            // The stage ends once scrollRowA equals frameTick / 20; loadTextLines, given the third
            // and fourth of the level's four stageRects entries, picks screen 21 over screen 15.
            if (scrollRowA == (frameTick / 20)) {
                if (loadTextLines(3, 1, stageRects[currentLevel * 4 + 2], stageRects[currentLevel * 4 + 3])) {
                    setScreen(21);
                    return;
                }
                setScreen(15);
                return;
            }
        } else {
            for (int i = 0; i < actorCount2; i++) {
                if (actorSlots[i] != null && (actorSlots[i].flags & 0x100) == 0
                        && (actorSlots[i].jumpHeight < 2 && (actorSlots[i].flags & 0x20) == 0 || (actorSlots[i].flags & 0x10) != 0)) {

                    actorSlots[i].stepPhysics();

                    if (actorSlots[i] != null && actorSlots[i].target2 != null) {
                        actorSlots[i].target2.stepPhysics();
                    }

                    if (actorSlots[i] != null && actorSlots[i].target != null) {
                        actorSlots[i].target.stepPhysics();
                    }

                }
            }

        }

    }

    /**
     * Makes spawnTile the current group and moves its members into view in two passes: the first
     * finds minX, the lowest posY2 among kinds 26, 30 and 31 with floorY 2, and maxX, the highest
     * posY2 among members of any kind with floorY -2.
     */
    private static void alignActorsToRow(int spawnTile) {
        currentGroup = spawnTile;
        int maxX = 0;
        int minX = Integer.MAX_VALUE;

        for (int i = 0; i < actorCount2; i++) {
            if (actorSlots[i] != null && actorSlots[i].attackTarget == currentGroup) {
                if (actorSlots[i].kind == 26 || actorSlots[i].kind == 26 + 4 || actorSlots[i].kind == 26 + 5) {
                    if (actorSlots[i].floorY == 2) {
                        if (minX > actorSlots[i].posY2) {
                            minX = actorSlots[i].posY2;
                        }
                    } else if (actorSlots[i].floorY == -2) {
                        if (maxX < actorSlots[i].posY2) {
                            maxX = actorSlots[i].posY2;
                        }
                    }
                } else if (actorSlots[i].floorY == -2) {
                    if (maxX < actorSlots[i].posY2) {
                        maxX = actorSlots[i].posY2;
                    }
                }
            }
        }
        // The second pass moves only kinds 26, 30 and 31, keeping their spacing: floorY 2 members
        // shift so minX lands at cameraY + 447 (cameraY 1000, minX 300: 300 to 1447, 324 to 1471),
        // and floorY -2 members shift so maxX lands at cameraY.
        for (int i = 0; i < actorCount2; i++) {
            if (actorSlots[i] != null && actorSlots[i].attackTarget == currentGroup) {
                // focusIndex ends as the sortKey of the last member in slot order.
                focusIndex = actorSlots[i].sortKey;

                if (actorSlots[i].kind == 26 || actorSlots[i].kind == 26 + 4 || actorSlots[i].kind == 26 + 5) {
                    if (actorSlots[i].floorY == 2) {
                        actorSlots[i].posY2 += (cameraY - minX + 380 + 67);
                    } else if (actorSlots[i].floorY == -2) {
                        actorSlots[i].posY2 += (cameraY - maxX);
                    }
                }

                actorSlots[i].isNearPlayer();
            }
        }
    }

    /**
     * Moves one actor to a fixed height from cameraY: floorY 2 gives posY2 = cameraY + 307 and
     * floorY -2 gives posY2 = cameraY; any other floorY leaves it where it is.
     */
    private static void placeActorAtRow(Actor actor) {
        if (actor.floorY == 2) {
            actor.posY2 += (cameraY - actor.posY2 + 240 + 67);
        } else if (actor.floorY == -2) {
            actor.posY2 += (cameraY - actor.posY2);
        }
        actor.isNearPlayer();
    }

    /**
     * A frame with a pending move steps that move instead of the world; actionPending then drains
     * every remaining move in one frame before layout and the camera update.
     */
    private static void tickFrame() {
        if (isKeyPressed(2048)) {
            Actor.cameraLocked = !Actor.cameraLocked;
        }

        if (hasPendingMove()) {
            stepPendingMove();
        } else {
            updateWorld();
        }

        if (actionPending) {
            while (hasPendingMove()) {
                stepPendingMove();
            }
            actionPending = false;
        }

        layoutScreen();
        // This key opens screen 14 with menuItem reset; the camera still updates for this frame.
        if (isKeyPressed(262144)) {
            menuItem = 0;
            setScreen(14);
        }

        if (levelKinds[currentLevel] == 3) {
            updateCamera();
        } else {
            scrollCamera(STATE_PLAYING);
        }
    }

}
