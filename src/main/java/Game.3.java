/*
 * Runs a fixed 240x380 canvas game as a set of static screens: the title and sub-menus, a stage
 * intro with loading bar, the in-level view with its HUD, a results tally, and wave-shaped fade
 * transitions. All drawing goes through screenGraphics, which startFadeIn and prepareFadeOut point
 * at the off-screen backBuffer2 and share with Actor.canvas. blinkPhase serves as each screen's
 * frame counter, so text and rows appear after set frame counts and timed steps fire on fixed
 * frames. Progress lives in the saveData byte record, written at fixed offsets and then stored
 * with saveGame. Menus nest through a small stack filled by pushMenu and emptied by popMenu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class Game extends Canvas implements Runnable {

    /**
     * Shared text sprite; its palette field is switched before a highlighted string and set back
     * to 0 after it, so later text keeps the normal colours.
     */
    static Sprite font;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image overlayImage;
    public static int[] hitX = new int[]{0, 0, 0, 0};
    public static int[] bestTimes = {0, 0, 0, 0};
    public static int[] bonuses = {0, 0, 0, 0};
    public static int[] cups = {0, 0, 0, 0};
    private static Graphics screenGraphics;
    public static int currentScreen = 0;
    public static boolean dirty2 = false;
    public static int backgroundColor = 0xA0E0F8;
    public static long lastTime;
    public static boolean frameReady;
    public static int screenId;
    public static int blinkPhase;
    public static long frameTime;
    public static int cameraX;
    public static int cameraY;
    public static int fadeX;
    public static int cameraVelX;
    public static int cameraLockX;
    public static int cameraDeltaY;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static int animTick;
    public static int cameraSpeed;
    public static int combo;
    public static boolean cameraSnap;
    public static int[] cameraBounds = new int[4];
    public static int dirBitC = 4;
    static int activeId = -1;
    private static boolean backAllowed;
    public static boolean dirty = false;
    public static boolean hasVibration = false;
    public static boolean hasMusic = false;
    public static boolean downArrowDown = false;
    /**
     * Indexed by currentLevel 0..12; a value of 3 adds the BONUS row on the results screen, shows
     * the counts[4] "/30" counter in the HUD and restarts track 5 when play resumes from a menu.
     */
    static final int[] levelKinds = {0, 0, 0, 3, 1, 1, 1, 3, 2, 2, 2, 3, 2};
    public static int currentLevel;
    public static int maxLevel;
    public static int currentGroup;
    public static boolean gameOver;
    /**
     * Level tallies read by drawResults: slot 0 is shown and scored, slot 1 and slot 3 are only
     * shown, slot 2 holds elapsed time in milliseconds, and slot 4 is the bonus counter.
     */
    public static int[] counts = new int[5];
    /**
     * This array and the four below are indexed by charIndex, so they allow character indices 0 to
     * 2 only.
     */
    private static final int[] scoreBase = {200, 300, 500};
    private static final int[] scorePerUnit = {50, 100, 150};
    private static final int[] timeBonusFast = {150, 200, 300};
    private static final int[] timeBonusMid = {100, 150, 200};
    private static final int[] timeBonusSlow = {50, 100, 150};
    /**
     * setupLevelItems passes every entry below the current level to Actor.addFlags, so level L
     * gets the sum of entries 0..L-1.
     */
    static final int[] levelBonusItems = {0, 0, 2, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0};
    private static Actor[] actors = new Actor[2];
    public static int menuChoice = 0;
    public static int charIndex = 0;
    private static int menuId = 0;
    public static int menuItem;
    /**
     * Action codes per menuId; menuItem indexes a row and handleMenuKey switches on the code it
     * finds, while the row length sets the cursor range for every menu except 2.
     */
    private static int[][] menuItemCounts = 
	{{1, 3, 46, 23, 5, 6, 7, 8}, {11, 12, 23, 6, 0, 8}, {10}, {1, 2, 3, 46, 23, 5, 6, 7, 8}, {51, 52, 53}};
    /**
     * Three parallel stacks of eight slots, with stackDepth -1 meaning empty; every popMenu must
     * follow a matching pushMenu, and at most eight pushes can nest.
     */
    private static int[] savedCounts = new int[8];
    private static int[] savedMenus = new int[8];
    private static int[] savedSelections = new int[8];
    private static int stackDepth = -1;
    /**
     * fadeAmount is the wave amplitude from 0 to 256, fadeOffset its phase, and dirtyFlag the
     * direction: true grows the wave, false shrinks it.
     */
    static int fadeAmount;
    static int fadeOffset;
    static boolean dirtyFlag;
    public static int menuIndex;
    public static int currentScroll;
    public static Actor hudTarget;
    public static byte difficulty = 60;
    public static byte manaLimit = 60;
    public static byte defaultHealthLimit = 60;
    public static byte defaultManaLimit = 60;
    public static int hitCount;
    public static String currentMapName;
    public static int messageTimer;
    public static Actor companion;
    public static int goldCount;
    public static int goldBackup;
    private static Image backBuffer2;
    private static int tileStride;
    private static int canvasHeight;
    private static int mapColumns;
    private static int frameTick;
    /**
     * Save record; the offsets used here are 8 character, 10 checksum, 14 highest level reached,
     * 15 cleared on level start, 32, 40/42/44 health, mana and gold, and 46 onward the best
     * scores.
     */
    static byte[] saveData = new byte[512];
    public static int saveChecksum;
    public static int stepCounter;
    public static boolean highlight = false;
    static int lastTouchX = 0;
    static int lastTouchY = 0;
    /**
     * Touch ring radius state for drawPulse; 16 is the size at which the shrinking ring stops
     * drawing.
     */
    static int pulseSize = 16;
    static boolean pulseDone = false;
    static boolean pulsing = false;
    static boolean alertOn = false;
    /**
     * Group boundaries that split levels 0..12 into [0,4), [4,8) and [8,13); they pick the stage
     * picture and limit the level-select list.
     */
    public static final int[] menuRows = 
	{0, 4, 8, 13};
    public static int levelIndex;
    private static int audioState;
    public static boolean musicEnabled2 = true;
    private static int currentTrack;

    private static void layoutScreen() {
        // Scales the camera position into the map view by ratio: with mapColumns 21, tileStride 31
        // and cameraX 10, screenX is 10*10/20 = 5. tileStride must not be 11 and canvasHeight must
        // not be 17, or the division fails.
        int screenX = cameraX * (mapColumns - 11) / (tileStride - 11);
        int screenY = cameraY * (frameTick - 17) / (canvasHeight - 17);
        updateMapView(screenX, screenY);
        drawMap(cameraX, cameraY);
        // Layers are drawn in order: map, actors, particles, then the background only on levels
        // 0-2, then the HUD, then the letterbox bars on top.
        updateActors();
        drawParticles();
        if (currentLevel < 3) {
            drawBackground();
        }
        if (!isParticleScreen()) {
            drawGameHud();
        }
        drawLetterbox(blinkPhase < 45 ? 0 + currentLevel : -1);
        if (isParticleScreen()) {
            drawSoftKeys(getString(0, 19), "");
        }
    }

    public static final void drawPulse() {
        screenGraphics.setColor(backgroundColor);
        // Draws four rings one pixel apart so the outline looks thick. While the touch is held the
        // size grows 16, 18, 20, 22 and stops there because 22 is not below 21. After release it
        // shrinks by 2 each frame, 22, 20, 18, 16, 14, and the ring vanishes once the size is
        // below 16.
        if (pulsing && !pulseDone) {
            screenGraphics.drawArc(lastTouchX - pulseSize / 2, lastTouchY - pulseSize / 2, pulseSize, pulseSize, 0, 360);
            screenGraphics.drawArc(lastTouchX - (pulseSize - 1) / 2, lastTouchY - (pulseSize - 1) / 2, pulseSize - 1, pulseSize - 1, 0, 360);
            screenGraphics.drawArc(lastTouchX - (pulseSize - 2) / 2, lastTouchY - (pulseSize - 2) / 2, pulseSize - 2, pulseSize - 2, 0, 360);
            screenGraphics.drawArc(lastTouchX - (pulseSize - 3) / 2, lastTouchY - (pulseSize - 3) / 2, pulseSize - 3, pulseSize - 3, 0, 360);
            if (pulseSize < 21) {
                pulseSize += 2;
            }
        } else if (pulseSize >= 16) {
            screenGraphics.drawArc(lastTouchX - pulseSize / 2, lastTouchY - pulseSize / 2, pulseSize, pulseSize, 0, 360);
            screenGraphics.drawArc(lastTouchX - (pulseSize - 1) / 2, lastTouchY - (pulseSize - 1) / 2, pulseSize - 1, pulseSize - 1, 0, 360);
            screenGraphics.drawArc(lastTouchX - (pulseSize - 2) / 2, lastTouchY - (pulseSize - 2) / 2, pulseSize - 2, pulseSize - 2, 0, 360);
            screenGraphics.drawArc(lastTouchX - (pulseSize - 3) / 2, lastTouchY - (pulseSize - 3) / 2, pulseSize - 3, pulseSize - 3, 0, 360);
            pulseSize -= 2;
        }
    }

    public static final void incrementCount(int slot) {
        // Slot must be 0..4; there is no bounds check.
        counts[slot]++;
    }

    public static final void resetCounts() {
        for (int i = 0; i < 5; i++) {
            counts[i] = 0;
        }
    }

    private static void drawResults() {
        // blinkPhase counts frames on this screen, so the level is unloaded exactly once, on the
        // second frame.
        if (blinkPhase == 1) {
            unloadLevel();
        }
        screenGraphics.setClip(0, 0, 240, 380);
        sprites[32].drawFrame(screenGraphics, 0, 120, 190, 0, 0, 0);
        font.palette = 1;
        font.drawString(screenGraphics, getString(0, 75), 120, 35, 17);
        font.palette = 0;
        // Each label row appears 10 frames after the one before it: row i shows once blinkPhase
        // passes 10*i.
        for (int i = 0; i < 5; i++) {
            if (blinkPhase > 10 * i) {
                font.drawString(screenGraphics, getString(0, 55 + i), 30, 100 + 20 * i, 6);
            }
        }
        // total is rebuilt every frame from only the rows revealed so far, so the stored score
        // depends on how many rows are visible when the key is taken.
        int total = scoreBase[charIndex];
        int kills = counts[0];
        if (blinkPhase > 0) {
            font.drawString(screenGraphics, "" + kills, 210, 100, 10);
            total += kills * scorePerUnit[charIndex];
        }
        if (blinkPhase > 10) {
            int hits = counts[1];
            font.drawString(screenGraphics, "" + hits, 210, 120, 10);
        }
        if (blinkPhase > 20) {
            int goldDelta = goldCount - goldBackup;
            // A negative difference is wrapped by adding 4: goldBackup 3 and goldCount 1 give -2,
            // which is shown as 2.
            if (goldDelta < 0) {
                goldDelta += 4;
            }
            font.drawString(screenGraphics, "" + goldDelta, 210, 140, 10);
            total += goldDelta * scorePerUnit[charIndex];
        }
        if (blinkPhase > 30) {
            int drops = counts[3];
            font.drawString(screenGraphics, "" + drops, 210, 160, 10);
        }
        if (blinkPhase > 40) {
            // Time bonus tiers: under 180 s is fast, under 300 s mid, under 600 s slow, and 600 s
            // or more gives nothing; for example 200 s earns timeBonusMid.
            int seconds = counts[2] / 1000;
            int timeBonus = 0;
            if (seconds < 180) {
                timeBonus = timeBonusFast[charIndex];
            } else if (seconds < 300) {
                timeBonus = timeBonusMid[charIndex];
            } else if (seconds < 600) {
                timeBonus = timeBonusSlow[charIndex];
            }
            // Formats the time as minutes, then zero-padded seconds: 125 s becomes 2'05".
            String timeText = seconds / 60 + "'";
            int secs = seconds % 60;
            if (secs < 0) {
                secs = -secs;
            }
            if (secs < 10) {
                timeText = timeText + "0";
            }
            timeText = timeText + secs + "\"";
            font.drawString(screenGraphics, timeText, 211, 180, 10);
            total += timeBonus;
        }
        int row = 5;
        // Levels 2, 8, 11 and 12 get an extra row worth one scoreBase. row advances even before
        // that row is revealed, so the rows below keep fixed positions.
        if (currentLevel == 2 || currentLevel == 8 || currentLevel == 11 || currentLevel == 12) {
            if (blinkPhase > 50) {
                font.drawString(screenGraphics, getString(0, 76), 30, 200, 6);
                font.drawString(screenGraphics, "1", 210, 200, 10);
                total += scoreBase[charIndex];
            }
            row++;
        }
        if (levelKinds[currentLevel] == 3) {
            System.out.println("Horse LEVEL ended............");
            // The BONUS row shows counts[4] but adds nothing to total.
            if (blinkPhase > 10 * row) {
                font.drawString(screenGraphics, "BONUS", 30, 100 + 20 * row, 6);
                font.drawString(screenGraphics, "" + counts[4], 210, 100 + 20 * row, 10);
            }
            row++;
        }
        // The total sits one empty row below the last tally row.
        font.drawString(screenGraphics, getString(0, 60), 30, 100 + 20 * (row + 1), 6);
        font.drawString(screenGraphics, "" + total, 210, 100 + 20 * (row + 1), 10);
        drawSoftKeys(getString(0, 77), getString(0, 16));
        if (isKeyPressed(0x70020)) {
            // Best score per character and level lives at 46 + charIndex*26 + level*2; character 1
            // on level 3 uses offset 78. A new total is kept only if it beats the stored one.
            if (total > readShort(saveData, 46 + charIndex * 26 + currentLevel * 2)) {
                writeShort(saveData, 46 + charIndex * 26 + currentLevel * 2, (short) total);
            }
            // After currentLevel is advanced, the run's health, mana and gold become the restart
            // defaults and are saved, but only when a next level exists (below 13).
            currentLevel++;
            if (currentLevel < 13) {
                defaultHealthLimit = difficulty;
                defaultManaLimit = manaLimit;
                goldBackup = goldCount;
                writeByte(saveData, 8, charIndex);
                writeByte(saveData, 10, saveChecksum);
                // Offset 14 only ever grows, so replaying an earlier level never lowers the
                // unlocked progress.
                if (readByte(saveData, 14) < currentLevel) {
                    writeByte(saveData, 14, currentLevel);
                }
                writeShort(saveData, 40, (short) difficulty);
                writeShort(saveData, 42, (short) manaLimit);
                writeShort(saveData, 44, (short) goldCount);
                writeShort(saveData, 32, (short) 0);
                saveGame(true);
            }
            // These checks run inside the outer key branch. Passing level 12 wraps currentLevel to
            // 0 and opens screen 24 instead of the next stage.
            if (isKeyPressed(0x50020)) {
                if (currentLevel < 13) {
                    setScreen(9);
                } else {
                    currentLevel = 0;
                    menuItem = 0;
                    setScreen(24);
                }
            } else if (isKeyPressed(0x20000)) {
                setScreen(2);
            }
        }
    }

    static final void drawProgressBar(int current, int max) {
        // The bar is 120 px wide with fill width current*120/max; for example 17 of 51 fills 40 px
        // and shows "33%". max must be nonzero.
        screenGraphics.setClip(60, 315, 120, 22);
        screenGraphics.setColor(0x484848);
        screenGraphics.fillRect(60, 315, 120, 2);
        if (current > 0) {
            screenGraphics.setColor(0xFF0000);
            screenGraphics.fillRect(60, 315, current * 120 / max, 2);
        }
        font.drawString(screenGraphics, "" + (current * 100 / max) + "%", 120, 325, 17);
    }

    private static void drawStageScreen() {
        int index;
        screenGraphics.setClip(0, 0, 240, 380);
        sprites[32].drawFrame(screenGraphics, 0, 120, 190, 0, 0, 0);
        // For the first 51 frames a loading animation and bar are shown. After that the prompt
        // blinks, visible for 5 frames out of every 10.
        if (blinkPhase <= 51) {
            sprites[18].drawAnimFrame(screenGraphics, 40, blinkPhase % sprites[18].getFrameCount(40), 120, 300, 0, 0, 0);
            drawProgressBar(blinkPhase, 51);
        } else {
            if (highlight) {
                font.palette = 1;
            } else {
                font.palette = 0;
            }
            if (blinkPhase % 10 < 5) {
                font.drawString(screenGraphics, getString(0, 9), 120, 315, 17);
            }
            sprites[18].drawAnimFrame(screenGraphics, 41, 0, 120, 300, 0, 0, 0);
        }
        if (blinkPhase > 1) {
            screenGraphics.setClip(0, 0, 240, 380);
            index = 0;
            // Finds which menuRows group holds currentLevel, so level 5 gives index 1. A level
            // outside every group falls back to 0.
            for (int i = 0; i < menuRows.length - 1; i++) {
                if (currentLevel >= menuRows[i] && currentLevel < menuRows[i + 1]) {
                    index = i;
                    break;
                }
            }
            screenGraphics.setClip(0, 0, 240, 380);
            // Group pictures in slots 33-35 of the 36-slot array are loaded from "/2" on first
            // use. A failed load is swallowed and leaves the slot null.
            if (sprites[33 + index] == null) {
                try {
                    openResource("/2");
                    sprites[33 + index] = loadSprites(33 + index);
                    closeResource();
                } catch (Exception ex) {
                }
            }
            sprites[33 + index].drawFrame(screenGraphics, 0, 120, 95, 0, 0, 0);
            font.drawString(screenGraphics, getString(0, 66 + index), 120, 53, 17);
            font.drawWrapped(screenGraphics, getString(2 + currentLevel, 0), 40, 210, 6);
        }
    }

    private static void startLevel() {
        drawStageScreen();
        // Runs once handleLoadStep accepts the current frame and the key is pressed. It restores
        // health, mana and gold from the defaults saved when the last level was finished or
        // loaded.
        if (handleLoadStep(blinkPhase) && isKeyPressed(0x10020)) {
            writeShort(saveData, 15, (short) 0);
            difficulty = defaultHealthLimit;
            manaLimit = defaultManaLimit;
            goldCount = goldBackup;
            Actor.timers[1] = difficulty;
            resetCameraState();
            createPlayer();
            // Opens the letterbox fully at 190 px. drawLetterbox then closes it 20 px a frame
            // toward menuIndex 0: 190, 170 and so on down to 10, then snaps to 0.
            currentScroll = 190;
            menuIndex = 0;
            stepCounter = 0;
            // Each level owns four entries in levelTextIds, and the first two pick its intro text.
            // If loadTextLines reports true, screen 21 is opened; otherwise play starts directly
            // on screen 8.
            if (loadTextLines(1, 1, levelTextIds[currentLevel * 4], levelTextIds[currentLevel * 4 + 1])) {
                setScreen(21);
            } else {
                setScreen(8);
            }
            setupLevelItems(currentLevel);
            // Level 12 uses fixed values of 3 for both counters; other levels take them from
            // per-character tables.
            if (currentLevel == 12) {
                Actor.comboCount2 = 3;
                Actor.cooldownA = 3;
            } else {
                Actor.comboCount2 = Actor.ammoSteps[charIndex];
                Actor.cooldownA = Actor.chargeTicks[charIndex];
            }
        }
        // Runs on every frame of this screen, not only when the level starts.
        System.gc();
    }

    private static void setupLevelItems(int level) {
        Actor.activeIndex = 0;
        if (level > 0) {
            Actor.addFlags2(1);
        }
        Actor.blockTimer = 0;
        Actor.comboTimer = 0;
        // Counts the parameter down, so level 3 adds levelBonusItems[2], [1] and [0], which is 2,
        // 0 and 0.
        while (level-- > 0) {
            Actor.addFlags(levelBonusItems[level]);
        }
        // These thresholds read currentLevel rather than the parameter; the two match whenever
        // startLevel is the caller.
        if (currentLevel > 2) {
            Actor.addFlags(16);
        }
        if (currentLevel > 8) {
            Actor.addFlags(32);
        }
    }

    private static void initActors() {
        try {
            // Builds two actors on sprite set 18, with the second starting on animation 42. Any
            // exception leaves the remaining slots unfilled.
            for (int i = 0; i < 2; i++) {
                actors[i] = new Actor();
                actors[i].animation = sprites[18];
                if (i == 1) {
                    actors[i].setAnim(42);
                }
            }
        } catch (Exception ex) {
        }
    }

    private static void drawMenuScreen() {
        // The cheat toggles Actor.paused, which handleMenuKey then reads to unlock all 13 levels
        // in level select.
        if (cheatEntered()) {
            Actor.paused = !Actor.paused;
        }
        screenGraphics.setClip(0, 0, 240, 380);
        // Menus 0 and 3 draw the title images, loading them on demand because several menu actions
        // set them to null. Other menus use the plain panel sprite.
        if (!(menuId == 0 || menuId == 3)) {
            sprites[32].drawFrame(screenGraphics, 0, 120, 190, 0, 0, 0);
        } else {
            if (backgroundImage == null) {
                loadTitleImages(1);
            }
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            screenGraphics.drawImage(overlayImage, 120, 3, 17);
        }
        font.palette = 0;
        drawMenu(menuId, 120, 110);
        font.palette = 0;
        if (backAllowed) {
            drawMessageBox();
        } else {
            // The level-select range stops at the end of the group or at the last unlocked level,
            // whichever comes first. With levelIndex 1 (levels 4-7) and maxLevel 6, limit is 6,
            // giving 6-4 = 2 choices.
            int limit = maxLevel - 1 < menuRows[levelIndex + 1] ? maxLevel : menuRows[levelIndex + 1];
            updateMenuCursor(menuId == 2 ? limit - menuRows[levelIndex] : menuItemCounts[menuId].length);
        }
        handleMenuKey(menuId);
    }

    /**
     * Saves the current screen, menu and selection, then starts the new menu at its first item.
     */
    public static final void pushMenu() {
        stackDepth++;
        savedCounts[stackDepth] = screenId;
        savedMenus[stackDepth] = menuId;
        savedSelections[stackDepth] = menuItem;
        menuItem = 0;
    }

    public static final void popMenu() {
        screenId = savedCounts[stackDepth];
        menuId = savedMenus[stackDepth];
        menuItem = savedSelections[stackDepth];
        stackDepth--;
    }

    private static void handleMenuKey(int menu) {
        // backAllowed means a confirmation box is open, and menuChoice picks its text. One mask
        // closes it; the other runs the action code under the cursor: 8 opens screen 11, 12
        // restarts, and 0 leaves the level for screen 2.
        if (backAllowed) {
            if (isKeyPressed(0x20000)) {
                backAllowed = false;
                blinkPhase = 0;
                return;
            }
            if (isKeyPressed(0x40000)) {
                backAllowed = false;
                if (menuItemCounts[menu][menuItem] == 8) {
                    screenId = 11;
                    return;
                }
                if (menuItemCounts[menu][menuItem] == 12) {
                    restartGame(false);
                    return;
                } else if (menuItemCounts[menu][menuItem] == 0) {
                    unloadLevel();
                    stopTrack();
                    setScreen(2);
                    return;
                }
            }
        } else if (isKeyPressed(0x20000)) {
            if (menu == 2) {
                popMenu();
                return;
            } else if (menu == 4) {
                setScreen(2);
                return;
            } else if (menu == 1) {
                setScreen(8);
                if (levelKinds[currentLevel] == 3) {
                    startTrack(5, -1);
                    return;
                }
            }
        } else if (isKeyPressed(0x50020)) {
            if (menu == 2) {
                overlayImage = null;
                backgroundImage = null;
                System.gc();
                // The chosen row is relative to its group: item 1 in group 2 selects level 8 + 1 =
                // 9.
                currentLevel = menuItem + menuRows[levelIndex];
                writeShort(saveData, 15, (short) 0);
                popMenu();
                setScreen(9);
                return;
            }
            if (menu == 4) {
                overlayImage = null;
                backgroundImage = null;
                // Stores the character choice and opens screen 20; this path is reached from case
                // 1 below, which switches menuId to 4.
                charIndex = menuItem;
                writeByte(saveData, 15, (byte) charIndex);
                writeShort(saveData, 15, (short) 0);
                setScreen(20);
                audioState = 380;
                return;
            }
            switch (menuItemCounts[menu][menuItem]) {
                case 0:
                    menuChoice = 3;
                    backAllowed = true;
                    return;
                case 1:
                    // If any progress exists (offset 14 above 0), screen 30 is shown instead.
                    // Otherwise progress is reset to level 0 and saved, the defaults go back to 60
                    // health, 60 mana and 0 gold, and character select opens in place.
                    if (readByte(saveData, 14) > 0) {
                        setScreen(30);
                        return;
                    }
                    currentLevel = 0;
                    writeByte(saveData, 14, currentLevel);
                    saveGame(true);
                    defaultHealthLimit = 60;
                    defaultManaLimit = 60;
                    goldBackup = 0;
                    menuId = 4;
                    return;
                case 2:
                    overlayImage = null;
                    backgroundImage = null;
                    currentLevel = readByte(saveData, 14);
                    // A stored value of zero, as in a save that never finished a level, falls back
                    // to 60.
                    defaultHealthLimit = (byte) readShort(saveData, 40);
                    if (defaultHealthLimit == 0) {
                        defaultHealthLimit = 60;
                    }
                    defaultManaLimit = (byte) readShort(saveData, 42);
                    if (defaultManaLimit == 0) {
                        defaultManaLimit = 60;
                    }
                    goldBackup = readShort(saveData, 44);
                    charIndex = readByte(saveData, 8);
                    saveChecksum = readByte(saveData, 10);
                    setScreen(9);
                    return;
                case 3:
                    pushMenu();
                    menuItem = 0;
                    // Level select lists every level when Actor.paused is set; otherwise it lists
                    // the unlocked levels plus the next one.
                    if (Actor.paused) {
                        maxLevel = 13;
                    } else {
                        maxLevel = readByte(saveData, 14) + 1;
                    }
                    setScreen(19);
                    return;
                case 4:
                default:
                    break;
                case 5:
                    setScreen(4);
                    menuItem = 0;
                    return;
                case 6:
                    menuItem = 0;
                    setScreen(5);
                    return;
                case 7:
                    setScreen(6);
                    return;
                case 8:
                    menuChoice = 1;
                    backAllowed = true;
                    return;
                // These codes have no action here.
                case 9:
                case 10:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 47:
                case 48:
                case 50:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                    break;
                case 11:
                    setScreen(8);
                    if (levelKinds[currentLevel] == 3) {
                        startTrack(5, -1);
                        return;
                    }
                    break;
                case 12:
                    menuChoice = 2;
                    backAllowed = true;
                    return;
                case 23:
                    // Toggling resets blinkPhase. Turning music off forgets the current track, and
                    // turning it on plays track 9 in menu 1 or track 0 elsewhere.
                    musicEnabled2 = !musicEnabled2;
                    blinkPhase = 0;
                    if (!musicEnabled2) {
                        stopTrack();
                        currentTrack = -1;
                        return;
                    } else if (musicEnabled2) {
                        if (menu == 1) {
                            playTrack(9);
                            return;
                        } else {
                            playTrack(0);
                            return;
                        }
                    }
                    break;
                case 46:
                    // Does nothing when ScreenLayout is not available. Otherwise it grants the
                    // bonus, saves the checksum byte and opens the layout.
                    if (ScreenLayout.isAvailable()) {
                        grantBonus(16);
                        writeByte(saveData, 10, (byte) saveChecksum);
                        saveGame(true);
                        setScreen(7);
                        ScreenLayout.open("", 0);
                    }
                    break;
                case 49:
                    setScreen(7);
                    return;
            }
        }
    }


    private static void loadGameData() throws Exception {
        // Allocates the 36 sprite slots that loaders and lazy loads fill.
        sprites = new Sprite[36];
        loadMainSprites();
        loadMusicPlayers();
        String appProperty;
        if ((appProperty = ((MIDlet) GloftASCR.instance).getAppProperty("GL-Censored")) != null) {
            // Only a property that reads "true", ignoring case and surrounding spaces, sets the
            // flag. An absent property leaves the flag as it was.
            Actor.airborne = appProperty.trim().toLowerCase().compareTo("true") == 0;
        }
        setScreen(1);
    }

    public static final void drawIntro() {
        // For the first 60 frames the wave fade runs over the back buffer. After that the text
        // screen is drawn directly.
        if (blinkPhase < 60) {
            drawFadeTransition(screenGraphics);
            return;
        }
        screenGraphics.setClip(0, 0, 240, 380);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 380);
        font.drawWrapped(screenGraphics, getString(0, 43), 120, 190, 3);
        drawSoftKeys("", getString(0, 16));
        if (isKeyPressed(0x50020)) {
            // Drops the back buffer; startFadeIn creates a new one when it is next needed.
            backBuffer2 = null;
            if (loadTextLines(6, 0, 44, 45)) {
                setScreen(21);
            } else if (ScreenLayout.isAvailable()) {
                setScreen(27);
            } else {
                setScreen(2);
            }
        }
    }

    private static void finishFade() {
        drawFadeTransition(screenGraphics);
        // After 60 frames of waving, the level is unloaded and the game goes back to screen 25.
        // prepareFadeOut then redraws the text screen into backBuffer2, which must still exist at
        // that point.
        if (blinkPhase >= 60) {
            unloadLevel();
            currentLevel = 0;
            menuItem = 0;
            setScreen(25);
            prepareFadeOut();
        }
    }

    private static void startFadeIn() {
        if (backBuffer2 == null) {
            // Creates the back buffer once, then points both screenGraphics and Actor.canvas at it
            // so one game frame renders off-screen. The wave then starts flat and grows.
            backBuffer2 = Image.createImage(240, 380);
        }
        Actor.canvas = screenGraphics = backBuffer2.getGraphics();
        layoutScreen();
        fadeAmount = 0;
        fadeOffset = 0;
        dirtyFlag = true;
    }

    // Draws the back buffer line by line with a wave-shaped horizontal shift, wrapping around the edges.
    private static void drawFadeTransition(Graphics graphics) {
        Image backBuffer;
        if (dirtyFlag) {
            fadeOffset += 10;
        } else {
            fadeOffset -= 10;
        }
        // Amplitude moves in steps of 8, so a full rise from 0 to 256 takes 32 frames, and it
        // stops at the limits.
        if (dirtyFlag && fadeAmount < 256) {
            fadeAmount += 8;
        } else if (!dirtyFlag && fadeAmount > 0) {
            fadeAmount -= 8;
        }
        backBuffer = backBuffer2;
        for (int y = 0; y < 380; y++) {
            // The phase advances 8 per row and 10 per frame, so the wave both bends down the
            // screen and moves over time. The row's shift grows linearly with fadeAmount.
            int shift = cos(y * 8 + fadeOffset) * fadeAmount * 30 >> 16;
            graphics.setClip(0, y, 240, 1);
            // Anchor 20 is Graphics.TOP|Graphics.LEFT.
            graphics.drawImage(backBuffer, shift, 0, 20);
            // Pixels pushed off one edge are redrawn on the other: a shift of 12 fills columns
            // 0-11 from the image placed at -228.
            if (shift > 0) {
                graphics.setClip(0, y, shift, 1);
                graphics.drawImage(backBuffer, shift - 240, 0, 20);
            } else {
                graphics.setClip(shift + 240, y, -shift, 1);
                graphics.drawImage(backBuffer, shift + 240, 0, 20);
            }
        }
    }

    public static final void prepareFadeOut() {
        Actor.canvas = screenGraphics = backBuffer2.getGraphics();
        screenGraphics.setClip(0, 0, 240, 380);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 380);
        // Draws the same text that drawIntro shows, so the wave settles onto it as fadeAmount
        // falls from 256.
        font.drawWrapped(screenGraphics, getString(0, 43), 120, 190, 3);
        fadeAmount = 256;
        fadeOffset = 320;
        dirtyFlag = false;
    }

    private static void drawLetterbox(int unused) {
        // currentScroll moves toward menuIndex by 20 px each frame and snaps to it once the gap is
        // under 20.
        if (menuIndex != currentScroll) {
            int diff;
            if ((diff = menuIndex - currentScroll) > -20 && diff < 20) {
                currentScroll = menuIndex;
            } else {
                currentScroll += diff > 0 ? 20 : -20;
            }
        }
        screenGraphics.setClip(0, 0, 240, 380);
        // Equal black bars are drawn at the top and bottom, each currentScroll pixels high.
        if (currentScroll > 0) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 240, currentScroll);
            screenGraphics.fillRect(0, 380 - currentScroll, 240, currentScroll);
        }
    }

    private static void createPlayer() {
        hudTarget = null;
        hudTarget = new Actor();
        hudTarget.animation = sprites[18];
        // Chooses the player's starting animation from the health limit: 60, 80, or anything else.
        if (difficulty == 60) {
            hudTarget.setAnim(12);
        } else if (difficulty == 80) {
            hudTarget.setAnim(13);
        } else {
            hudTarget.setAnim(14);
        }
        hudTarget.posX = hudTarget.posY2 = 0;
        hitCount = 0;
        Actor.biteCount = -1;
        Actor.autoPlay = false;
        createCompanion();
        initDialog();
    }

    private static void drawMessage() {
        if (currentMapName != null && messageTimer != 0) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 340, 240, 40);
            font.drawWrapped(screenGraphics, currentMapName, 120, 342, 17);
            // A positive timer counts down and clears the message when it reaches 0. A negative
            // timer never changes, so the message stays until it is replaced.
            if (messageTimer > 0) {
                messageTimer--;
            }
            if (messageTimer == 0) {
                currentMapName = null;
            }
        }
    }

    private static void drawGameHud() {
        screenGraphics.setClip(0, 0, 240, 40);
        screenGraphics.setColor(0x4DD3EA);
        // A zero limit is reset to 60 before it is used as the divisor below.
        if (difficulty == 0) {
            difficulty = 60;
        }
        if (hudTarget.state == 27 || hudTarget.state == 28) {
            if (hudTarget.frameIndex == 1 && hudTarget.health == 0) {
                playTrack(10);
            }
            // When the state 27/28 animation ends, the health limit rises by 20, up to 100. Mana
            // rises by 20 only when that cap was not hit, so from 80 health both reach 100, but
            // from 100 neither changes.
            if (hudTarget.isAnimDone()) {
                difficulty += 20;
                if (difficulty > 100) {
                    difficulty = 100;
                } else {
                    manaLimit += 20;
                }
                Actor.timers[1] = difficulty;
                if (hudTarget.state == 27) {
                    hudTarget.setAnim(13);
                } else {
                    hudTarget.setAnim(14);
                }
            }
        }
        if (Actor.timers[1] > difficulty) {
            Actor.timers[1] = difficulty;
        }
        // The bar clip is timers[1]*manaLimit/difficulty pixels wide, drawn over five 18-px
        // segments at a 21-px pitch. For example, 30*80/80 gives 30 px: the first segment full and
        // 9 px of the second.
        screenGraphics.setClip(35, 10, Actor.timers[1] * manaLimit / difficulty, 5);
        for (int i = 0; i < 5; i++) {
            screenGraphics.fillRect(35 + i * 21, 10, 18, 5);
        }
        screenGraphics.setClip(0, 0, 240, 380);
        hudTarget.draw(0, 0);
        hudTarget.advanceFrame();
        if (isLoading()) {
            drawLoadingScreen();
        }
        if (levelKinds[currentLevel] == 3) { // horse level
            sprites[28].drawAnimFrame(screenGraphics, 8, blinkPhase % sprites[28].getFrameCount(8), 190, 20, 0, 0, 0);
            font.drawString(screenGraphics, counts[4] + "/30", 202, 10, 20);
        }
        drawLives();
        drawMessage();
        if (screenId != 21) {
            if (alertOn) {
                sprites[18].drawFrame(screenGraphics, 113, 20, 380, 0, 0, 0);
            } else {
                sprites[18].drawFrame(screenGraphics, 112, 20, 380, 0, 0, 0);
            }
        }
    }

    private static void drawLives() {
        screenGraphics.setClip(0, 0, 240, 380);
        int lives = 0;
        int remaining = Actor.blockTimer;
        // Counts halvings until zero, which is the position of the highest set bit: blockTimer 4
        // gives frame 3, 1 gives frame 1, and 0 gives frame 0.
        while (remaining > 0) {
            remaining /= 2;
            lives++;
        }
        sprites[18].drawFrame(screenGraphics, lives, 15, 40, 0, 0, 0);
        // The number beside the icon depends on the timer: comboCount2 when blockTimer is 4,
        // cooldownA when it is 1.
        if (Actor.blockTimer == 4) {
            font.drawString(screenGraphics, "" + Actor.comboCount2, 40, 40, 17);
        }
        if (Actor.blockTimer == 1) {
            font.drawString(screenGraphics, "" + Actor.cooldownA, 39, 40, 17);
        }
    }

    private static void createCompanion() {
        companion = new Actor();
        companion.kind = 38;
        companion.animation = getSprites(18);
    }
}
