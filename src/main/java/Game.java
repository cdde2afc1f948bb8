import javax.microedition.rms.RecordStore;
import javax.microedition.midlet.MIDlet;
import javax.microedition.media.Manager;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
/*
 * Drives a MIDP game canvas with a worker thread: run() requests a repaint about every 66 ms and
 * waits until paint() sets frameReady. paint() draws whatever screen screenId selects, then
 * converts the touch rectangles from world to screen coordinates. setScreen is the single path for
 * screen changes: it starts or stops music, records lastScreenId and clears input. hideNotify and
 * showNotify pause play and remember an interrupted track in pendingPlayer. Almost all state is
 * static and shared with Actor and the drawing routines, and updateCamera moves a 240 by 380 view
 * toward a target derived from cameraFocus before clamping it and publishing cameraBounds.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Main game canvas: shared state, lifecycle callbacks, the screen dispatcher and the camera logic.
final class Game extends Canvas implements Runnable {

	/**
     * Shared text sprite; its palette field is switched before a highlighted string and set back
     * to 0 after it, so later text keeps the normal colours.
     */
	static Animation textFont;
	/** 底层图块 */
	private static Animation bottomTiles;
	/** 上层图块 */
	private static Animation upperTiles;
	/** 调色板: palette 0 tints the bottom tiles, and its tiles are the overlays blended over them */
	private static Animation paletteSheet;
	/**
     * Sprite sheets by sheet number; sheet 18 holds most HUD and menu frames, and the level
     * unload keeps sheets 13, 17, 18 and 32 to 35.
     */
	public static Animation[] sprites;

	private static Image backgroundImage;
	private static Image overlayImage;
	private static Random random;
	/**
     * Target of every draw call in these methods.
     */
	private static Graphics screenGraphics;

	/**
	 * Actor sets targetShown with targetBounds while the hero touches an enemy (or a rider is
	 * near). When set, paint turns targetBounds into the screen-space target box; when clear,
	 * paint zeroes targetBounds. secondTargetShown (set nowhere) does the same for
	 * secondTargetBounds, and a set targetShown wins because its box is written last.
	 */
	public static boolean targetShown = false;
	public static boolean secondTargetShown = false;

	/**
	 * World rectangle as left, top, right, bottom, read by paint only while targetShown is set.
	 */
	public static int[] targetBounds = { 0, 0, 0, 0 };
	public static int[] secondTargetBounds = { 0, 0, 0, 0 };
	/**
	 * World rectangle that paint converts into the zone box on every frame that has an
	 * anchorSprite.
	 */
	public static int[] zoneBounds = { 0, 0, 0, 0 };
	// hit box of the touchable object: left, top, right, bottom
	public static int[] objectTouchBox = { 0, 0, 0, 0 };

	/**
     * Type passed to the last setHitBounds call, not a screenId; updateHover uses it to choose the
     * key a touch on objectTouchBox sends.
     */
	public static int objectTouchType = 0;
	/**
     * True while the last updateHover call saw the pointer inside the 240x380 area.
     */
	public static boolean pointerOnScreen = false;
	/**
     * Colour of the touch ring paintGameplay draws: 0xFF0000 while the pointer is on the zone or
     * target box on screen 8, 0xa0e0f8 otherwise.
     */
	public static int ringColor = 10543352;

	/**
	 * Time of the previous paint; a gap of 3500 ms or more is replayed as a hide/show cycle.
	 */
	public static long lastPaintTime;
	/**
	 * Handshake with run(): cleared before repaint() and set at the end of paint, even after a
	 * swallowed exception.
	 */
	public static boolean frameReady;
	/**
	 * Selects the painter in paint; the value 11 ends the run() loop.
	 */
	public static int screenId;
	/**
	 * Written by setScreen just before screenId changes, so it always holds the screen that was
	 * left.
	 */
	public static int lastScreenId;
	/**
	 * Incremented by every paint and reset to 0 by setScreen, so it counts frames spent on the
	 * current screen.
	 */
	public static int screenFrames;
	public static long frameTime;
	public static long frameElapsed;
	public static boolean flagPause;
	/**
	 * Top-left world corner of the 240 by 380 view; the target fields are where updateCamera is
	 * heading.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int targetCameraX;
	public static int targetCameraY;
	public static int cameraVelX;
	public static int cameraVelY;
	/**
	 * One-shot override for targetCameraX; updateCamera consumes it and sets it back to 0.
	 */
	public static int cameraOverrideX;
	/**
	 * One-shot override for targetCameraY, consumed like cameraOverrideX.
	 */
	public static int cameraOverrideY;
	public static int verticalScrollOffset;
	/**
	 * In updateCamera, a positive value is a left limit for cameraX; the snap path zeroes it
	 * together with the other limits.
	 */
	public static int cameraMinX;
	/**
	 * A positive value is a right world edge; cameraX is kept at most 240 less than it.
	 */
	public static int cameraMaxX;
	public static int cameraMinY;
	public static int cameraMaxY;
	public static int scrollSpeed;
	public static int nextScrollSpeed;
	/**
	 * Largest horizontal step per frame in updateCamera: 28 under follow lock, reset to 14 when
	 * the focus fixedX is unchanged, otherwise rising by one per frame up to 28. On kind 3 levels
	 * it is instead the vertical scroll per frame (negative, upward), and cameraSpeed is it << 8.
	 */
	public static int cameraAccel;
	public static int cameraSpeed;
	/**
	 * fixedX of the focus seen on the previous updateCamera call.
	 */
	public static int prevFocusFixedX;
	/**
	 * When true, updateCamera computes no target and no movement and only applies the clamps.
	 */
	public static boolean cameraLocked;
	/**
	 * Visible world rectangle as left, top, right, bottom, rewritten at the end of each
	 * updateCamera.
	 */
	public static int[] cameraBounds = new int[4];
	// camera update flags
	public static int cameraNormal = 1;
	/**
	 * Flag bit for updateCamera: refocus on anchorSprite and jump straight to the target.
	 */
	public static int cameraSnap = 2;
	/**
	 * Flag bit that lets the camera move horizontally even while the focus has no velocity.
	 */
	public static int cameraMoveAlways = 4;
	public static boolean cameraFollowLock = false;
	public static Actor cameraFocus;
	public static int tileRunCentreX;
	/**
     * verticalScrollOffset is clamped to the range from minScrollOffset to maxScrollOffset in
     * updateCamera, and at either limit the view target's velY is held to the scroll rate.
     */
	public static int minScrollOffset = 77;
	public static int maxScrollOffset = 370;
	public static Actor currentTarget;
	// undo stack of overwritten tiles: pairs of (old value, index)
	static int[] tileUndoStack = new int[500];
	/**
     * Index of the newest filled slot in tileUndoStack, -1 when the stack is empty; setTile
     * pre-increments it twice per edit, so after any edits it is odd.
     */
	static int tileUndoTop = -1;
	/**
	 * Countdown for the vertical shake in updateCamera; it drops by one per call.
	 */
	static int shakeAmount;
	static boolean shakeNegative;
	private static boolean confirmOpen;
	private static Image menuImage;
	private static Image titleImage;
	private static Animation menuAnimation;
	private static Actor menuActor;
	private static int scoresTab = 0;
	/**
     * On screens 4 and 19 these four flags mark which arrow zone is pressed (screen 19 has only
     * the left and right ones); a press outside the zones and pointerReleased clear all four.
     */
	public static boolean rightArrowPressed = false;
	public static boolean leftArrowPressed = false;
	public static boolean upArrowPressed = false;
	public static boolean downArrowPressed = false;
	/**
	 * Per-level kind indexed by currentLevel; kind 3 selects the vertical scroll setup in
	 * resetCameraState.
	 */
	static final int[] levelKinds = { 0, 0, 0, 3, 1, 1, 1, 3, 2, 2, 2, 3, 2 };
	static final int[] levelSectionTable = { 0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 15, 20, -1, -1, 21, 22, 23,
			26, 27, 28, 29, 32, -1, -1, 35, 37, -1, -1, -1, -1, 38, 43, -1, -1, 44, 46, 47, 47, 48, 48, 49, 52, -1,
			-1, -1, -1, -1, -1, -1, -1 };
	public static int currentLevel;
	public static int levelScore;
	public static int currentGroup;
	public static boolean overlayScreen;
	/**
     * Level tallies read by paintLevelComplete: slot 0 is shown and scored, slot 1 and slot 3 are only
     * shown, slot 2 holds elapsed time in milliseconds, and slot 4 is the bonus counter.
     */
	public static int[] counts = new int[5];
	/**
     * This array and the four below are indexed by difficultyLevel, so they allow difficulties 0 to
     * 2 only.
     */
	private static final int[] timeBonusScores = { 200, 300, 500 };
	private static final int[] killBonusScores = { 50, 100, 150 };
	private static final int[] itemBonusScores = { 150, 200, 300 };
	private static final int[] secretBonusScores = { 100, 150, 200 };
	private static final int[] comboBonusScores = { 50, 100, 150 };
	/**
     * setupLevelItems passes every entry below the current level to Actor.addFlags, so level L
     * gets the sum of entries 0..L-1.
     */
	static final int[] levelStartFlags = { 0, 0, 2, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0 };
	/**
   * Slot 0 is the menu cursor actor, which drawMenu moves to the selected row before drawing it.
   */
	private static Actor[] pairedActors = new Actor[2];
	public static int confirmKind = 0;
	public static int difficultyLevel = 0;
	/**
	 * Row of menuLayouts on show; setScreen(2) sets it to 0 when save byte 14 is zero and to 3
	 * otherwise.
	 */
	private static int currentMenu = 0;
	public static int menuItem;
	/**
     * String ids of the items of each menu: 0 main, 1 pause, 2 level select, 3 main with
     * continue, 4 difficulty. paintPauseMenu takes the length of row 1 (six entries) as its item
     * count.
     */
	private static int[][] menuLayouts = { { 1, 3, 46, 23, 5, 6, 7, 8 }, { 11, 12, 23, 6, 0, 8 }, { 10 },
			{ 1, 2, 3, 46, 23, 5, 6, 7, 8 }, { 51, 52, 53 } };
	/**
     * Three parallel stacks of eight slots, with menuStackTop -1 meaning empty; every popMenu must
     * follow a matching pushMenu, and at most eight pushes can nest.
     */
	private static int[] menuStackScreen = new int[8];
	private static int[] menuStackMenu = new int[8];
	private static int[] menuStackItem = new int[8];
	private static int menuStackTop = -1;
	/**
     * waveAmplitude is the wave amplitude from 0 to 256, wavePhase its phase, and waveGrowing the
     * direction: true grows the wave, false shrinks it.
     */
	static int waveAmplitude;
	static int wavePhase;
	static boolean waveGrowing;
	public static int letterboxTarget;
	public static int letterboxHeight;
	public static Actor healthFrameActor;
	/**
     * heroHealth is the health limit (60, 80 or 100) that scales the HUD bar; createPlayer and
     * paintPagePickup choose healthFrameActor's animation by it. The saved pair holds the values at
     * the start of the level, restored when it is played again.
     */
	public static byte heroHealth = 60;
	public static byte heroMaxHealth = 60;
	public static byte savedHeroHealth = 60;
	public static byte savedHeroMaxHealth = 60;
	public static int messageTimer;
	public static String messageText;
	public static int messageFrames;
	public static Actor ringActor;
	public static Actor pageActor;
	/**
     * Counts dialog pages: state 21 plays animation 23 plus this value and then increments it, and
     * the value is reset after the fourth page.
     */
	public static int pageCount;
	public static int savedPageCount;
	/** 能量槽 */
	public static Actor gaugeActor;
	/**
     * gaugeHeight is the full bar height and gaugeMax the value that fills it; they start at 100
     * and 280 and grow to 125 and 350.
     */
	static int gaugeHeight;
	static int gaugeMax = 280;
	/** 上层图块图像 */
	private static Image upperTileImage;
	/**
     * Two entries per level: index currentLevel*2 is the bottom sheet number and currentLevel*2+1
     * the upper sheet number, both passed to loadSprites; the 26 entries cover the 13 levels.
     */
	static byte[] levelThemes = { 0, 4, 0, 4, 0, 4, 3, 7, 1, 5, 1, 5, 1, 5, 3, 7, 2, 6, 2, 6, 2, 6, 3, 7, 2, 6 };
	/**
     * Palette index for each of those two sheets, using the same currentLevel*2 indexing.
     */
	static byte[] levelNightFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0 };
	/**
     * Tinted colours indexed as [palette colour][bottom-tile palette entry], filled by
     * buildTintedPalette.
     */
	static int[][] tintedPalette;
	/**
     * Ring buffer of 264 by 408 pixels (11 by 17 tiles); world tile (tx, ty) is kept at cell (tx %
     * 11, ty % 17).
     */
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	/**
     * Map index last drawn into each ring cell, written only for kind 3 levels and read back by
     * drawMap.
     */
	private static int[][] bufferCells;
	/**
     * Off-screen 240 by 380 screen that drawFadeTransition draws row by row with a wave shift.
     */
	private static Image fadeImage;
	/**
     * When true, the next updateMapView repaints the whole visible range instead of only the newly
     * exposed strips.
     */
	private static boolean fullRedraw;
	/**
     * The tile range drawn last time: drawnFirstCol and drawnLastCol are the first and last columns,
     * drawnFirstRow and drawnLastRow the first and last rows.
     */
	private static int drawnFirstCol;
	private static int drawnFirstRow;
	private static int drawnLastCol;
	private static int drawnLastRow;
	/**
     * Looping map state used by redrawTiles: scrollSegment below 0 turns looping off, segmentTopRow
     * is the top row of the current 20-row segment, and prevScrollSegment keeps the segment before
     * it. A group sets repeatSegment to the segment to go back to, and each segment gone back adds
     * a move to pendingSegmentMoves, which flushPendingMoves applies as 480 pixels.
     */
	public static int repeatSegment = -1;
	public static int scrollSegment = -1;
	public static int prevScrollSegment = -1;
	public static int segmentTopRow = -1;
	public static int pendingSegmentMoves;
	/**
	 * Scratch buffers of 576 = 24 x 24 pixels, one tile each, reused on every overlay draw.
	 */
	static int[] basePixels = new int[576];
	static int[] overlayPixels = new int[576];
	static int[] blendedPixels = new int[576];
	public static Actor anchorSprite;
	public static Actor heroWeapon;
	public static Actor heroShadow;
	public static Actor heroEffect;
	/**
	 * Sizes every per-actor array; actorData holds 14 bytes per actor, 4200 bytes in all.
	 */
	public static int maxActors = 300;
	/**
     * Only the first numActors slots are scanned, and null slots are skipped everywhere.
     */
	public static Actor[] actors = new Actor[maxActors];
	public static int numActors;
	/**
     * Rebuilt from scratch on every updateActors call; the first numVisibleActors entries are valid and
     * sorted ascending by delay.
     */
	public static Actor[] visibleActors = new Actor[maxActors];
	public static int numVisibleActors;
	public static int[] actorOrder = new int[maxActors];
	public static int orderCount = 0;
	public static int maxProjectiles = 10;
	public static Actor[] projectiles = new Actor[maxProjectiles];
	public static int numProjectiles;
	/**
	 * maxActors records of 14 bytes each (4200 bytes), laid out as saveActor writes them.
	 */
	public static byte[] actorData = new byte[maxActors * 14];
	public static byte[] actorStates = new byte[maxActors];
	private static byte[] levelData;
	/**
	 * One pack per level, with the same 13 entries as levelKinds.
	 */
	private static String[] levelFiles = { "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13",
			"/14", "/15" };
	/**
	 * One flag per sprite sheet. A value of 1 means the level's actor data needs that sheet.
	 */
	private static int[] sheetNeeded = new int[36];
	/**
     * Row width used by drawMap; redrawTiles uses topMapColumns instead.
     */
	private static int mapColumns;
	private static int mapRows;
	private static int levelWidth;
	private static int mapPixelHeight;
	/**
     * Tile index maps where 0xff means empty, each with a Flips array that packs two flip bits
     * per tile, four tiles per byte; collisionMap holds each cell's collision value.
     */
	private static byte[] bottomTileMap;
	private static byte[] bottomTileFlips;
	private static byte[] overlayTileMap;
	private static byte[] overlayTileFlips;
	private static byte[] collisionMap;
	private static byte[] topTileMap;
	private static byte[] topTileFlips;
	/**
     * Size of the top map, whose header is read first; topMapRows also clamps the first visible row
     * and sets the segment base in redrawTiles.
     */
	private static int topMapColumns;
	private static int topMapRows;
	/**
	 * Indexed by level like levelFiles, but several levels share one file here.
	 */
	private static final String[] levelTilesetFiles = { "/3", "/3", "/3", "/6", "/7", "/7", "/7", "/10", "/11",
			"/11", "/11", "/14", "/11" };
	/**
	 * 256 samples covering a full 360 degree turn.
	 */
	static int[] sineTable;
	/**
	 * Fifteen string groups; entering screen 6 rewrites strings[0][28] in place.
	 */
	private static String[][] strings = new String[15][];
	private static String currentResource;
	private static InputStream resourceStream;
	private static int resourceOffset;
	private static short chunkCount;
	private static int[] chunkOffsets;
	private static short entryCount;
	private static short[] entryOffsets;
	private static int resourceSize;
	private static byte[] resourceBuffer;
	/**
   * scriptTracks[script][track] holds one track's bytes copied by loadScripts, followed by two extra
   * bytes that store the track's first-key offset.
   */
	public static byte[][][] scriptTracks;
	/**
   * scriptIds holds each script's id, which findScript matches against.
   */
	public static short[] scriptIds;
	/**
   * scriptTicks holds each script's tick counter: 0 and up while running, -1 after resetScripts, -2
   * after stopScript; only values of 0 or more count as running.
   */
	public static short[] scriptTicks;
	/**
   * trackPositions holds each track's current read position within its scriptTracks array; a track is
   * finished once this reaches the array length minus 2.
   */
	public static int[][] trackPositions;
	/**
   * While true, updateScripts does nothing and isScriptRunning reports false, so all scripts are
   * held; resetScripts clears it.
   */
	public static boolean scriptsHeld;
	/**
     * Set by the right soft key (mask 0x20000) while scripts run, or when handleSoftKeys sends it
     * for a pointer in the right soft-key strip; updateGameplay then runs the scripts to their end
     * in one frame and clears it.
     */
	public static boolean skipScripts;
	// Argument sizes of the script commands 100 and up
	static final int[] commandArgSizes = { 6, 2, 2, 0, 2 };
	/**
	 * Persistent bytes; setScreen reads byte 14 to choose the main menu layout.
	 */
	static byte[] saveData = new byte[512];
	public static int saveSlot;
	public static int saveVersion;
	/**
    * framePresses and frameReleases are the masks latched by endFrame for the current frame;
    * pendingPresses and pendingReleases collect key events until then. keysDown holds the keys
    * down now, keysHeld the keys isKeyHeld sees (each press, and keysDown at each endFrame) and
    * heldFrames how long it has been unchanged; lastPresses and framesSincePress serve isKeyFresh.
    */
	static int framePresses;
	static int pendingPresses;
	static int keysDown;
	static int keysHeld;
	static int heldFrames;
	static int frameReleases;
	static int pendingReleases;
	static int lastPresses;
	static int framesSincePress;
	/**
     * True from pointerPressed until pointerReleased.
     */
	public static boolean touchActive = false;
	static int cheatStep = 0;
	/**
    * The cheat code checkCheatCode follows, with cheatStep the next key's index; masks from
    * keyCodeToMask, so the sequence is the digit keys 1, 0, 0, 5.
    */
	static final int[] cheatKeys = { 2, 1, 1, 32 };
	/**
     * The current press point and the last release point; -1 means none. renderFrame clears the
     * release point every frame.
     */
	public static int pointerX = 0;
	public static int pointerY = 0;
	public static int releaseX = 0;
	public static int releaseY = 0;
	/**
     * Time of the last press in milliseconds; zeroed after a double tap so a third tap cannot pair
     * with the second.
     */
	public static long pointerTime = 0L;
	public static boolean pointerDragged = false;
	/**
       * Subtracted from the position passed to setHitBounds, so objectTouchBox lies in the same
       * coordinates as pointerX and pointerY.
       */
	public static int screenOffsetX = -1;
	public static int screenOffsetY = -1;
	/**
	 * anchorSprite bounds in screen coordinates grown by 10 pixels per side; bounds left 100 with
	 * screenOffsetX 40 gives 50.
	 */
	public static int[] heroTouchBox = { 0, 0, 0, 0 };
	/**
       * Boxes tested against the pointer on screen 8. The button box is the centre pad from which
       * all direction zones are measured.
       */
	int heroBoxLeft = 0;
	int heroBoxTop = 0;
	int heroBoxRight = 0;
	int heroBoxBottom = 0;
	int targetBoxLeft = 0;
	int targetBoxTop = 0;
	int targetBoxRight = 0;
	int targetBoxBottom = 0;
	int zoneBoxLeft = 0;
	int zoneBoxTop = 0;
	int zoneBoxRight = 0;
	int zoneBoxBottom = 0;
	static int swipeDX = 0;
	static int swipeDY = 0;
	/**
     * Touch ring radius state for paintGameplay; 16 is the size at which the shrinking ring stops
     * drawing.
     */
	static int swipeThreshold = 16;
	static boolean swipeLeft = false;
	static boolean swipeRight = false;
	static boolean swipeUp = false;
	static boolean swipeDown = false;
	/**
     * Set on screen 16 whenever a direction box is touched; it makes renderFrame also send 53 and
     * is then cleared.
     */
	boolean touchHandled = false;
	/**
         * Last and current key chosen from the touch position, compared so that a key held under
         * the finger is sent once and not every frame.
         */
	int lastTouchKey = -1;
	int touchKey = -1;
	/**
         * Soft key found by the last and current handleSoftKeys calls: -6 for the left zone, -7
         * for the right zone, -1 for none.
         */
	int lastSoftKey = -1;
	int softKey = -1;
	/**
         * Thirty particle slots exist, but only the first trailLength of them are moved and
         * drawn.
         */
	static int[] trailX = new int[30];
	static int[] trailY = new int[30];
	static byte[] trailLife = new byte[30];
	static byte[] trailType = new byte[30];
	static boolean trailActive = false;
	static int trailLength = 20;
	/**
     * Group boundaries that split levels 0..12 into [0,4), [4,8) and [8,13); they pick the stage
     * picture and limit the level-select list.
     */
	public static final int[] chapterFirstLevel = { 0, 4, 8, 13 };
	/**
     * Level group chosen in the picker; chapterFirstLevel[chapter] and chapterFirstLevel[chapter + 1] bound
     * its levels.
     */
	public static int chapter;
	/**
     * Used by paintAboutScreen as the y position of the scrolling text.
     */
	private static int aboutScrollY;
	private static Player[] musicPlayers;
	public static boolean soundEnabled = true;
	/**
	 * Index into musicPlayers of the track last started.
	 */
	private static int activeTrack;
	/**
	 * Track to restart after an interruption, or -1 for none.
	 */
	private static int pendingPlayer = -1;
	/**
	 * Frames left before run() restarts pendingPlayer.
	 */
	private static int pendingDelay = 0;
	private static Actor portraitActor;
	/**
     * Text pages from loadTextLines: textType is the kind of text (on screens 21 and 27, a value
     * outside 1 to 7 lets a tap anywhere send 53; inside that range only the soft keys respond),
     * lineTexts and lineTypes the lines and their leading type digits, textLine the line shown,
     * textLineCount the number of lines, and textFollowUp what is applied when the text ends.
     */
	public static int textType;
	public static int textLine;
	public static int textLineCount;
	public static String[] lineTexts = new String[15];
	public static int[] lineTypes = new int[15];
	public static int textFollowUp;
	private static short[][] waveTables = {
			{ 184, 185, -1, 187, 188, 189, -1, 191, -1, 191, 190, 189, -1, 187, 186, -1 },
			{ 202, 199, 196, 193, 190, 187, 184, 181, 178, 181, 184, 187, 190, 193, 196, 199, 202, 205, 208, 205 },
			{ 250, 249, 248, 247, 246, 245, 244, 243, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251 },
			{ 210, 214, 218, 222, 226, 230, 226, 222, 222, 214, 210, 206, 202, 198, 194, 190, 186, 182, 178, 182,
					186, 190, 194, 198, 202, 206 } };
	static Image[] iconImages;
	public static int selectedIcon;
	public static boolean iconsLoaded;
	private static Actor tutorialActor;

	static {
		byte[][] unusedBoxes = { { 44, 107, 68, 107, 26 }, { 34, 93, 52, 93, 26 } };
		selectedIcon = -1;
	}

	/**
	 * Seeds the random generator with the current time; lastScreenId -1 means no screen has been
	 * left yet.
	 */
	Game() {
		flagPause = false;
		random = new Random(System.currentTimeMillis());
		screenId = 0;
		lastScreenId = -1;
		screenFrames = 0;
	}

	/**
	 * Remembers the active track only if its player is actually STARTED, so showNotify can resume
	 * it later; flagPause stops run() from repainting.
	 */
	protected final void hideNotify() {
		if (activeTrack >= 0 && musicPlayers[activeTrack] != null
				&& musicPlayers[activeTrack].getState() == Player.STARTED) {
			pendingPlayer = activeTrack;
			stopTrack();
		}
		flagPause = true;
	}

	protected final void showNotify() {
		flagPause = false;
		// The splash, loading, story and intro screens (1, 9, 15, 26 in the dispatch) keep their
		// frame count across the interruption.
		if (screenId != 1 && screenId != 9 && screenId != 15 && screenId != 26) {
			screenFrames = 0;
		}
		// Gameplay and the in-game menu are diverted to the pause menu with its first item
		// selected.
		if (screenId == 8 || screenId == 17) {
			menuItem = 0;
			setScreen(14);
		}
		// While confirmOpen is set, the pause menu keeps its current selection.
		if (screenId == 14 && !confirmOpen) {
			menuItem = 0;
		}
		// resume the interrupted music a few frames later
		if (pendingPlayer >= 0 && screenId != 14 && screenId != 17) {
			pendingDelay = 3;
		}
		// Clears input held from before the interruption.
		resetInput();
	}

	public final void paint(Graphics graphics) {
		// Drawn before the long-gap check and the screen dispatch.
		renderFrame(graphics);
		// a long gap between frames is handled like an interruption
		if (lastPaintTime != 0L && screenId != 1 && System.currentTimeMillis() - lastPaintTime >= 3500L) {
			hideNotify();
			showNotify();
		}
		// Updated after the check so that the next frame measures its own gap.
		lastPaintTime = System.currentTimeMillis();
		try {
			// The shared Graphics is valid only inside this try block and is cleared after the
			// screen painter returns.
			screenGraphics = graphics;
			Actor.canvas = graphics;
			screenFrames++;
			switch (screenId) {
				case 0:
					// Screen 0 performs the loading step from within paint.
					loadGameData();
					break;
				case 1:
					paintSplash();
					break;
				case 2:
					// Screen 2 stops music only when returning from play.
					if (confirmOpen) {
						stopTrack();
					}
					paintMainMenu();
					break;
				case 4:
					stopTrack();
					paintBestScores();
					break;
				case 5:
					stopTrack();
					paintHelpPages();
					break;
				case 6:
				case 20:
					// Screens 6 and 20 share one painter; only 6 silences music.
					if (screenId == 6) {
						stopTrack();
					}
					paintAboutScreen();
					break;
				case 7:
					paintMoreGames();
					break;
				case 8:
					// The only case here that advances game logic, so gameplay runs only while
					// this screen is painted.
					updateGameplay();
					paintGameplay();
					break;
				case 9:
					paintLoadingScreen();
					break;
				case 12:
				case 13:
					paintLevelFailed();
					break;
				case 14:
					paintPauseMenu();
					break;
				case 15:
					paintLevelComplete();
					break;
				case 16:
					// Screens 16 and 17 draw the game scene first and then overlay their own panel
					// on it.
					paintGameScene();
					paintWeaponRing();
					break;
				case 17:
					paintGameScene();
					paintPagePickup();
					break;
				case 18:
					paintTitleScreen();
					break;
				case 19:
					paintChapterSelect();
					break;
				case 21:
					paintTextScreen();
					break;
				case 23:
					paintExitConfirm();
					break;
				case 24:
					paintFinalFade();
					break;
				case 25:
					paintGameOver();
					break;
				case 26:
					paintIntroScreen();
					break;
				case 27:
					paintMoreGamesPrompt();
					break;
				case 28:
					paintUnlockScreen();
					break;
				case 30:
					paintOverwriteConfirm();
					break;
				case 31:
					paintEnableSound();
					break;
				default:
					break;
			}
			screenGraphics = null;
			endFrame();
		} catch (Exception ex) {
		}
		// Set after the try, so a failed frame still releases the wait loop in run().
		frameReady = true;
		if (anchorSprite != null) {
			heroBoxLeft = anchorSprite.bounds[0] - screenOffsetX - 10;
			heroBoxTop = anchorSprite.bounds[1] - screenOffsetY - 10;
			heroBoxRight = anchorSprite.bounds[2] - screenOffsetX + 10;
			heroBoxBottom = anchorSprite.bounds[3] - screenOffsetY + 10;
			heroTouchBox[0] = heroBoxLeft;
			heroTouchBox[1] = heroBoxTop;
			heroTouchBox[2] = heroBoxRight;
			heroTouchBox[3] = heroBoxBottom;
			// The zone box follows the camera each frame because screenOffsetX and screenOffsetY
			// are subtracted again on every paint.
			zoneBoxLeft = zoneBounds[0] - screenOffsetX;
			zoneBoxTop = zoneBounds[1] - screenOffsetY;
			zoneBoxRight = zoneBounds[2] - screenOffsetX;
			zoneBoxBottom = zoneBounds[3] - screenOffsetY;
			if (secondTargetShown) {
				targetBoxLeft = secondTargetBounds[0] - screenOffsetX - 5;
				targetBoxTop = secondTargetBounds[1] - screenOffsetY - 5;
				targetBoxRight = secondTargetBounds[2] - screenOffsetX + 5;
				targetBoxBottom = secondTargetBounds[3] - screenOffsetY + 5;
			} else {
				secondTargetBounds[0] = secondTargetBounds[1] = secondTargetBounds[2] = secondTargetBounds[3] = 0;
			}
			if (targetShown) {
				targetBoxLeft = targetBounds[0] - screenOffsetX - 5;
				targetBoxTop = targetBounds[1] - screenOffsetY - 5;
				targetBoxRight = targetBounds[2] - screenOffsetX + 5;
				targetBoxBottom = targetBounds[3] - screenOffsetY + 5;
				// Returning here skips zeroing targetBounds while targetShown is set.
				return;
			}
			targetBounds[0] = targetBounds[1] = targetBounds[2] = targetBounds[3] = 0;
		}
	}

	// picks the music track for the current level
	public static final void playLevelMusic() {
		// Levels 0 to 2 play track 1, levels 4 to 6 track 2 and levels 8 to 10 track 3. Levels 3,
		// 7 and 11 call startTrack(5, -1), and level 12 or above starts nothing.
		if (currentLevel < 3) {
			playTrack(1);
			return;
		}
		if (currentLevel > 3 && currentLevel < 7) {
			playTrack(2);
			return;
		}
		if (currentLevel > 7 && currentLevel < 11) {
			playTrack(3);
			return;
		}
		if (currentLevel == 3 || currentLevel == 7 || currentLevel == 11) {
			startTrack(5, -1);
		}
	}

	/**
	 * Music changes happen before screenId is updated, so the checks on screenId and lastScreenId
	 * see the screen being left and the one before it.
	 */
	public static final void setScreen(int newScreen) {
		if (newScreen == 9) {
			stopTrack();
		} else if (newScreen != 12 && newScreen != 13) {
			if (newScreen == 15) {
				stopTrack();
				playTrack(6);
			} else if ((newScreen == 8 || newScreen == 21) && screenId == 9) {
				playLevelMusic();
			} else if (newScreen == 8 && lastScreenId == 17) {
				newScreen = 17;
			}
		} else {
			stopTrack();
			playTrack(7);
		}
		if (newScreen == 6 || newScreen == 20) {
			// About and screen 20 start their scroll at 380, the view height.
			aboutScrollY = 380;
		}
		if (newScreen == 6) {
			// put the MIDlet version into the about text
			String text = getString(0, 28);
			String version = GloftASCR.instance.getAppProperty("MIDlet-Version");
			int placeholderAt;
			// After the first replacement the placeholder is gone, so later visits leave the text
			// unchanged; the version is inserted with a leading space.
			if ((placeholderAt = text.indexOf("X.X.X")) != -1) {
				strings[0][28] = text.substring(0, placeholderAt) + " " + version + text.substring(placeholderAt + 5);
			}
		}
		if (newScreen == 2) {
			if (readByte(saveData, 14) == 0) {
				currentMenu = 0;
			} else {
				currentMenu = 3;
			}
			menuItem = 0;
			// Arriving from a menu-family screen keeps the menu music, while arriving from any
			// other screen restarts track 0.
			switch (screenId) {
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 18:
				case 19:
				case 20:
				case 30:
					break;
				default:
					stopTrack();
					System.out.println("back from ingame");
					playTrack(0);
					break;
			}
		}
		// Pause and help remember a playing level track (1 to 4) so that returning to play can
		// restart it.
		if (newScreen == 14 || newScreen == 7) {
			if ((activeTrack == 1 || activeTrack == 2 || activeTrack == 3 || activeTrack == 4)
					&& musicPlayers[activeTrack] != null
					&& musicPlayers[activeTrack].getState() == Player.STARTED) {
				pendingPlayer = activeTrack;
			}
			stopTrack();
		}
		if (newScreen == 9) {
			// The loading screen drops menu and background images before level data is read.
			releaseMenuResources();
			overlayImage = null;
			backgroundImage = null;
		}
		overlayScreen = false;
		// Marks screens drawn over the game scene.
		if (newScreen == 21 || newScreen == 13 || newScreen == 12 || newScreen == 17 || newScreen == 16
				|| newScreen == 28) {
			overlayScreen = true;
		}
		// Leaving pause for play restarts the remembered track at once instead of waiting on
		// pendingDelay.
		if (newScreen == 8 && pendingPlayer >= 0 && screenId == 14) {
			playTrack(pendingPlayer);
		}
		screenFrames = 0;
		lastScreenId = screenId;
		screenId = newScreen;
		// Input is cleared on every screen change so a key from the old screen is not applied to
		// the new one.
		resetInput();
	}

	public final void run() {
		setFullScreenMode(true);
		// Runs until some code sets screenId to 11, then the MIDlet instance is destroyed.
		while (screenId != 11) {
			frameTime = System.currentTimeMillis();
			if (!flagPause) {
				// Counts down one per frame; on the frame it reaches zero the track plays once,
				// and the counter is left at -1, which the > 0 check ignores.
				if (pendingDelay > 0) {
					while (--pendingDelay == 0) {
						playTrack(pendingPlayer);
					}
				}
				frameReady = false;
				repaint();
				// Polls every 10 ms until paint signals that the frame is done.
				while (!frameReady) {
					try {
						Thread.sleep(10L);
					} catch (Exception ex) {
					}
				}
			}
			// keep a frame at least 66 ms long
			frameElapsed = System.currentTimeMillis() - frameTime;
			// Yields until 66 ms have passed since frameTime, about 15 frames per second; the > 0
			// guard leaves the loop if the clock reads earlier than frameTime.
			while (frameElapsed > 0L && frameElapsed < 66L) {
				Thread.yield();
				frameElapsed = System.currentTimeMillis() - frameTime;
			}
			// During gameplay, adds this frame's milliseconds to counts[2] whenever isScriptRunning()
			// returns false.
			if (screenId == 8 && !isScriptRunning() && System.currentTimeMillis() > frameTime) {
				counts[2] = (int) (counts[2] + (System.currentTimeMillis() - frameTime));
			}
		}
		GloftASCR.instance.destroyApp(true);
	}

	/**
	 * Also re-enters full-screen mode, but only if the game was paused.
	 */
	public final void resume() {
		if (flagPause) {
			flagPause = false;
			setFullScreenMode(true);
		}
	}

	public final void pause() {
		flagPause = true;
	}

	/**
	 * Only valid during paint, while screenGraphics is set.
	 */
	private static void setClipRect(int x, int y, int width, int height) {
		screenGraphics.setClip(x, y, width, height);
	}

	/**
	 * Requires anchorSprite and currentLevel to be set. Vertical levels get their scroll rows and
	 * speed computed here, and all other levels snap through updateCamera.
	 */
	private static void resetCameraState() {
		cameraY = 0;
		cameraX = 0;
		targetCameraY = 0;
		targetCameraX = 0;
		cameraVelY = 0;
		cameraVelX = 0;
		verticalScrollOffset = 0;
		cameraLocked = false;
		if (levelKinds[currentLevel] == 3) {
			// vertically scrolling level
			pendingSegmentMoves = 0;
			repeatSegment = -1;
			currentGroup = 0;
			// Scroll rows come from topMapRows in steps of 20 and the hero height in steps of 480:
			// topMapRows 100 and pixelY 960 give row 5-1-2=2, prevScrollSegment 1 and segmentTopRow
			// 100-20-40=40.
			scrollSegment = topMapRows / 20 - 1 - anchorSprite.pixelY / 480;
			prevScrollSegment = scrollSegment - 1;
			segmentTopRow = topMapRows - 20 - 20 * scrollSegment;
			verticalScrollOffset = maxScrollOffset;
			initVerticalScroll();
			// The hero is centred horizontally in the 240-pixel view and sits maxScrollOffset pixels
			// below the top.
			cameraX = targetCameraX = anchorSprite.posX - 120;
			cameraY = targetCameraY = anchorSprite.pixelY - maxScrollOffset;
			nextScrollSpeed = 0;
			cameraAccel = -10;
			scrollSpeed = -10;
			// The speed is kept in fixed point with 8 fraction bits, so -10 becomes -2560.
			cameraSpeed = cameraAccel << 8;
			return;
		}
		scrollSegment = -1;
		currentGroup = 0;
		cameraAccel = 0;
		updateCamera(cameraSnap);
	}

	/**
	 * Without the cameraSnap bit, the camera moves toward its target by clampStep steps; with
	 * it, the camera refocuses on anchorSprite, jumps to the target and clears all region limits.
	 * Clamps, shake and cameraBounds are always applied last.
	 */
	public static final void updateCamera(int flags) {
		if ((flags & cameraSnap) != 0) {
			anchorSprite.computeBounds();
			cameraFocus = anchorSprite;
			Actor.current = null;
			currentTarget = null;
			cameraOverrideY = 0;
			cameraOverrideX = 0;
		}
		// While the hero's attachedActor is a kind 4 actor in states 38 to 41, that actor becomes the
		// focus.
		if (cameraFocus == anchorSprite && anchorSprite.attachedActor != null && anchorSprite.attachedActor.kind == 4
				&& (anchorSprite.attachedActor.state == 38 || anchorSprite.attachedActor.state == 39
						|| anchorSprite.attachedActor.state == 40 || anchorSprite.attachedActor.state == 41)) {
			cameraFocus = anchorSprite.attachedActor;
		}
		if (!cameraLocked) {
			boolean forceFollow = false;
			if (cameraFocus.kind == 27) {
				switch (cameraFocus.state) {
					case 1:
						// A kind 27 focus is framed by its facing; posX 500 facing left gives
						// target 490, so it sits at screen x 10.
						targetCameraX = cameraFocus.facingLeft ? cameraFocus.posX - 10 : cameraFocus.posX - 230;
						forceFollow = true;
						break;
					case 2:
						targetCameraX = cameraFocus.facingLeft ? cameraFocus.posX - 80 : cameraFocus.posX - 160;
						targetCameraY = cameraFocus.pixelY - 340;
						forceFollow = true;
						break;
					default:
						break;
				}
			} else if (cameraFocus.kind == 4 && cameraFocus.state == 5) {
				targetCameraX = cameraFocus.posX - 120;
				forceFollow = true;
			} else {
				boolean xFixed = false;
				boolean yFixed = false;
				// These hero states make the camera follow even when the hero has no horizontal
				// velocity.
				forceFollow = cameraFocus == anchorSprite
						&& (cameraFocus.state == 95 || cameraFocus.state == 92 || cameraFocus.state == 94
								|| cameraFocus.state == 54 || cameraFocus.state == 55 || cameraFocus.state == 80
								|| cameraFocus.state == 96 || cameraFocus.state == 99 || cameraFocus.state == 100
								|| cameraFocus.state == 118 || cameraFocus.state == 117 || cameraFocus.state == 69
								|| cameraFocus.state == 70 || cameraFocus.state == 71 || cameraFocus.state == 83
								|| cameraFocus.state == 4
								|| (cameraFocus.state == 46 || cameraFocus.state == 47 || cameraFocus.state == 49)
										&& cameraFocus.attachedActor != null && cameraFocus.attachedActor.kind == 22);
				if (currentTarget != null && currentTarget.hitBox != null) {
					// rangeBottom 0 fixes both axes at the hitBox offset; hitBox[2] 300 with posX
					// 200 puts the target at focus posX minus 100. rangeBottom 2 fixes only the
					// axes whose offset is at least 1, and an offset of exactly 1 freezes that axis
					// target where it is.
					switch (currentTarget.rangeBottom) {
						case 0:
							targetCameraX = cameraFocus.posX - (currentTarget.hitBox[2] - currentTarget.posX);
							targetCameraY = cameraFocus.pixelY - (currentTarget.hitBox[3] - currentTarget.pixelY);
							forceFollow = true;
							yFixed = true;
							xFixed = true;
							break;
						case 2: {
							int offsetX = currentTarget.hitBox[2] - currentTarget.posX;
							int offsetY = currentTarget.hitBox[3] - currentTarget.pixelY;
							if (offsetX == 1) {
								xFixed = true;
							} else if (offsetX > 1) {
								targetCameraX = cameraFocus.posX - offsetX;
								xFixed = true;
							}
							if (offsetY == 1) {
								yFixed = true;
							} else if (offsetY > 1) {
								targetCameraY = cameraFocus.pixelY - offsetY;
								yFixed = true;
							}
							break;
						}
						default:
							break;
					}
				}
				if (cameraOverrideX != 0) {
					targetCameraX = cameraOverrideX;
					cameraOverrideX = 0;
				} else if (!xFixed) {
					// The midpoint is used when the current actor is within 120 pixels, or within
					// 240 when it is also the active one; posX 400 and 300 give a target of 230.
					if (Actor.current != null && (Math.abs(Actor.current.posX - cameraFocus.posX) < 120
							|| Actor.current == Actor.cameraTarget
									&& Math.abs(Actor.current.posX - cameraFocus.posX) < 240)) {
						// keep both the focus and the current actor in view
						targetCameraX = (Actor.current.posX + cameraFocus.posX) / 2 - 120;
					} else if (cameraFocus.state != 95 && cameraFocus.state != 92 && cameraFocus.state != 94) {
						if (cameraFocus == anchorSprite && (cameraFocus.state == 54 || cameraFocus.state == 55
								|| cameraFocus.state == 80 || cameraFocus.state == 118 || cameraFocus.state == 117
								|| cameraFocus.state == 96 || cameraFocus.state == 99 || cameraFocus.state == 100
								|| cameraFocus.state == 69 || cameraFocus.state == 70 || cameraFocus.state == 71
								|| cameraFocus.state == 39 || cameraFocus.state == 83 || cameraFocus.state == 4
								|| (cameraFocus.state == 46 || cameraFocus.state == 47 || cameraFocus.state == 49)
										&& cameraFocus.attachedActor != null && cameraFocus.attachedActor.kind == 22)) {
							targetCameraX = cameraFocus.posX - 120;
						} else {
							// Look-ahead framing: facing left puts the focus at screen x 180,
							// facing right at x 60.
							targetCameraX = cameraFocus.facingLeft ? cameraFocus.posX - 180 : cameraFocus.posX - 60;
						}
					} else {
						// States 95, 92 and 94 reverse the framing: facing left puts the focus at
						// x 80, facing right at x 160.
						targetCameraX = cameraFocus.posX - 120 - (cameraFocus.facingLeft ? -40 : 40);
					}
				}
				if (cameraOverrideY != 0) {
					targetCameraY = cameraOverrideY;
					cameraOverrideY = 0;
				} else if (!yFixed) {
					// The vertical target depends on the focus state: 290 pixels above the focus
					// when blocking is allowed or when snapping, 190 for the listed states, 253
					// for state 59, and otherwise unchanged.
					if (!Actor.standingOnSolid && (flags & cameraSnap) == 0) {
						if (cameraFocus.state != 36 && cameraFocus.state != 37) {
							if (cameraFocus.state != 60 && cameraFocus.state != 96 && cameraFocus.state != 99
									&& cameraFocus.state != 100 && cameraFocus.state != 52 && cameraFocus.state != 53
									&& cameraFocus.state != 54 && cameraFocus.state != 55 && cameraFocus.state != 56
									&& cameraFocus.state != 80 && cameraFocus.state != 81
									&& (cameraFocus.state != 46 || cameraFocus.attachedActor == null
											|| cameraFocus.attachedActor.kind != 22)
									&& (Actor.holder == null || Actor.holder.kind != 4 || Actor.holder.state != 90)) {
								if (cameraFocus.state == 59) {
									targetCameraY = cameraFocus.pixelY - 253;
								}
							} else {
								targetCameraY = cameraFocus.pixelY - 190;
							}
						} else {
							targetCameraY = cameraFocus.pixelY - 190;
						}
					} else {
						targetCameraY = cameraFocus.pixelY - 290;
					}
					// keep a 48 pixel margin around the focus
					if (cameraFocus.viewBox[1] < targetCameraY + 48) {
						// A target of 1000 with viewBox[1] at 1020 moves to 972, restoring the
						// 48-pixel margin.
						targetCameraY = cameraFocus.viewBox[1] - 48;
					} else if (cameraFocus.viewBox[3] > targetCameraY + 380 - 48) {
						targetCameraY = cameraFocus.viewBox[3] + 48 - 380;
					}
				}
				// A region target (rangeBottom 1) confines the view to its bounds; the left and top edges
				// are checked first and win.
				if (currentTarget != null && currentTarget.bounds != null && currentTarget.rangeBottom == 1) {
					int left = currentTarget.bounds[0];
					int top = currentTarget.bounds[1];
					int right = currentTarget.bounds[2];
					int bottom = currentTarget.bounds[3];
					if (targetCameraX < left) {
						targetCameraX = left;
					} else if (targetCameraX + 240 > right) {
						targetCameraX = right - 240;
					}
					if (targetCameraY < top) {
						targetCameraY = top;
					} else if (targetCameraY + 380 > bottom) {
						targetCameraY = bottom - 380;
					}
				}
				if (cameraFollowLock && prevFocusFixedX != cameraFocus.fixedX && ((cameraFocus.fixedX >> 8) < cameraX
						|| (cameraFocus.fixedX >> 8) > cameraX + 240)) {
					cameraFollowLock = false;
				}
				// Because prevFocusFixedX is overwritten just below, the comparison measures whether fixedX
				// changed since the previous frame.
				if (cameraFollowLock) {
					cameraAccel = 28;
				} else if (prevFocusFixedX != cameraFocus.fixedX) {
					if (cameraAccel < 28) {
						cameraAccel++;
					}
				} else {
					cameraAccel = 14;
				}
				prevFocusFixedX = cameraFocus.fixedX;
			}
			if ((flags & cameraSnap) != 0) {
				cameraX = targetCameraX;
				cameraY = targetCameraY;
				cameraVelX = 0;
				cameraVelY = 0;
				cameraMaxY = 0;
				cameraMaxX = 0;
				cameraMinY = 0;
				cameraMinX = 0;
			} else {
				// Horizontal motion freezes when the focus is still and nothing forces following;
				// vertical motion always continues at up to 28 per frame.
				if (cameraFocus.velX == 0 && (flags & cameraMoveAlways) == 0 && Actor.current == null && !forceFollow
						&& !cameraFollowLock) {
					cameraVelX = 0;
				} else {
					cameraVelX = clampStep(targetCameraX - cameraX, cameraAccel);
				}
				cameraVelY = clampStep(targetCameraY - cameraY, 28);
				cameraX += cameraVelX;
				cameraY += cameraVelY;
			}
		}
		if (Actor.cheatMode && Actor.cameraLocked) {
			// Centres the focus exactly, at half of 240 and half of 380.
			cameraX = cameraFocus.posX - 120;
			cameraY = cameraFocus.pixelY - 190;
		}
		// Clamps to the level first, then to the optional region limits, where zero means no
		// limit.
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > levelWidth - 240) {
			cameraX = levelWidth - 240;
		}
		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY > mapPixelHeight - 380) {
			cameraY = mapPixelHeight - 380;
		}
		if (cameraMinX > 0 && cameraX < cameraMinX) {
			cameraX = cameraMinX;
		} else if (cameraMaxX > 0 && cameraX > cameraMaxX - 240) {
			cameraX = cameraMaxX - 240;
		}
		if (cameraMinY > 0 && cameraY < cameraMinY) {
			cameraY = cameraMinY;
		} else if (cameraMaxY > 0 && cameraY > cameraMaxY - 380) {
			cameraY = cameraMaxY - 380;
		}
		// Odd counts shift the view up and even counts shift it down, so 3, 2, 1 give offsets -3,
		// +2, -1. The shake is applied after clamping.
		if (shakeAmount > 0) {
			int offset = shakeAmount;
			if ((shakeAmount & 1) != 0) {
				offset = -offset;
			}
			if (shakeNegative) {
				cameraY += offset;
			} else {
				cameraY += offset;
			}
			shakeAmount--;
		}
		// Published after the shake so that culling matches what is drawn.
		cameraBounds[0] = cameraX;
		cameraBounds[1] = cameraY;
		cameraBounds[2] = cameraX + 240;
		cameraBounds[3] = cameraY + 380;
	}

	/**
	 * Cleared by a guard that loses sight of the hero (Actor.evaluateEnemy); nothing reads it yet.
	 */
	public static boolean playerSpotted;

	/**
	 * Called by GloftASCR.destroyApp: silences the music and sets screenId to 11, so run() leaves
	 * its loop. When run() itself calls destroyApp, screenId is 11 already.
	 */
	public static final void quit(boolean stopMusic) {
		if (stopMusic) {
			stopTrack();
		}
		screenId = 11;
	}

	// The loading screen (setScreen(9)) drops the menu's images; drawMenu and the boot screens
	// load them again when they are next shown.
	private static void releaseMenuResources() {
		titleImage = null;
		menuImage = null;
	}

	/**
	 * Screen 23 (reached from drawPauseScreen): asks "Are you sure?" (string 13); the left soft key
	 * ends the game through screen 11, the right soft key goes back to the screen before.
	 */
	private static void paintExitConfirm() {
		screenGraphics.setClip(0, 0, 240, 380);
		sprites[32].drawFrame(screenGraphics, 0, 240 / 2, 190, 0, 0, 0);
		textFont.drawWrappedText(screenGraphics, getString(0, 13), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);
		drawSoftKeys(getString(0, 15), getString(0, 14));
		if (isKeyPressed(131072)) {
			setScreen(lastScreenId);
		} else if (isKeyPressed(262144)) {
			screenId = 11;
		}
	}

	// Kind-3 levels: the scroll rows were just recomputed, so the ring buffer is repainted whole.
	// Its cell table is cleared too: getTile reads it on the first frame, before redrawTiles has
	// refilled it, and the previous kind-3 level's cells may lie beyond this level's map.
	private static void initVerticalScroll() {
		fullRedraw = true;
		bufferCells = new int[SCREEN_WIDTH / TILE_WIDTH + 1][17];
	}

	// End of a type-2 text (paintTextScreen): runs the script whose id the text's trigger left.
	static void applyPending(int id) {
		int script = findScript(id);
		if (script >= 0) {
			startScript(script);
		}
	}

	// Screen 28 closed without a confirmation: drops the hint actor; initCursor builds it again.
	private static void closeOverlay() {
		tutorialActor = null;
	}

	/** Combat lock: startLock sets 35, an engaging guard 60, endLock and the guards 0; while it is above 0 the hero's mode stays at 1 or less. */
	public static int lockTimer;
	/** A door whose target has rangeRight 1 lets the hero through only when these are equal. */
	public static int keysCollected;
	public static int keysNeeded;
	/** Set to 190 by a kind-4 door whose rangeLeft is not 0. */
	public static int dialogId;
	/** Set when a kind-4 actor in state 40 ends its animation. */
	public static boolean triggered;
	/** Kind-25 bite meter: meterBase minus the presses; at -15 or below autoPlay starts. */
	public static int meter;
	public static int meterBase;

	/** Gates the hero's gauge countdown and his dust effects: only during play. */
	public static final boolean effectsEnabled() {
		return screenId == 8;
	}

	/** Drops the carried actor; true when there was one. */
	public static final boolean dropCarried() {
		boolean carried = heroWeapon != null;
		heroWeapon = null;
		return carried;
	}

	/** Set to 60 while an engaged guard or the kind-33 boss holds the hero's attention, 0 when it lets go; above 0 it holds the hero's mode at 1 or less, as lockTimer does. */
	public static int alertTimer;
	/** Tested for interactions instead of the hero while his mode bit 32 is set. */
	public static Actor partner;
	/** Ends a kind-11 throw at once, like a held fire key. */
	public static boolean actionFlag;
	/** A kind-3 rope (state 14) is grabbed only while this is 0 or less. */
	public static int grabDelay;

	/** The actor the hero is touching for an interaction (currentTarget). */
	public static final void setInteraction(Actor actor) {
		currentTarget = actor;
	}

	public static final void clearInteraction() {
		currentTarget = null;
	}




    /**
     * Applies all queued moves in a single jump: each move shifts the camera lock and the anchor
     * sprite down by 480 pixels and adds 20 to segmentTopRow, so pendingSegmentMoves = 2 gives a 960-pixel
     * shift and segmentTopRow + 40.
     */
    public static final void flushPendingMoves() {
        int shift = pendingSegmentMoves * 480;
        // cameraY and targetCameraY both take the shifted value, so the camera snaps to it with no
        // easing.
        cameraY = targetCameraY += shift;
        anchorSprite.pixelY += shift;
        anchorSprite.updateBody(true);
        segmentTopRow += pendingSegmentMoves * 20;
        pendingSegmentMoves = 0;
        // Clearing repeatSegment and currentGroup lets updateWorld activate the next group from
        // scratch.
        repeatSegment = -1;
        currentGroup = 0;
    }

    /**
     * Sets tileRunCentreX to the pixel centre of the first run of tiles below 10 in the row at
     * target.pixelY - 67, scanning the visible columns startCol..endCol of 24-pixel tiles.
     */
    public static final void findOpenRunCentre(Actor target) {
        int startCol = cameraX / 24;
        int endCol = (cameraX + 240) / 24;
        int row = (target.pixelY - 67) / 24;
        // halfTiles counts half-tiles: 2 for each tile before the run, 1 for each tile in it, and the
        // scan stops at the first tile of 10 or more after the run; for cameraX 0 and tiles
        // 10,10,5,5,5,12, halfTiles = 7 and the result is 84, the centre of pixels 48..120.
        int halfTiles = startCol << 1;
        boolean inRun = false;
        int x;
        for(x = startCol; x <= endCol; x++) {
            int nextTile = getTile(x, row);
            if(nextTile < 10) {
                inRun = true;
                halfTiles++;
            } else if(inRun) {
                break;
            } else {
                halfTiles += 2;
            }
        }
        // With no tile below 10 in view, halfTiles reaches 2 * (endCol + 1) and the offset is the
        // right edge of the last scanned column.
        tileRunCentreX = halfTiles * 24 / 2;
    }

    public static final void updateCamera() {
        cameraFocus = anchorSprite;

       // A non-zero nextScrollSpeed is taken once as the new cameraAccel and then cleared, so the speed
       // holds until the next non-zero nextScrollSpeed.
       if (nextScrollSpeed != 0) {
           cameraAccel = nextScrollSpeed;
           nextScrollSpeed = 0;
       }
       // Scaled by 256 so it can be compared directly with the target's velY.
       cameraSpeed = cameraAccel << 8;
       findOpenRunCentre(cameraFocus);
        // Aims to put the centre of the tile run in the middle of the 240-pixel-wide view.
        targetCameraX = tileRunCentreX - 240 / 2;
        // The vertical lock advances by cameraAccel each frame whatever the target does; cameraY
        // follows it below.
        targetCameraY += cameraAccel;
        verticalScrollOffset = cameraFocus.pixelY - targetCameraY;
        // Only the reported offset is clamped, not pixelY; at the top limit the target's velY is
        // raised to at least the scroll rate, and at the bottom limit it is capped at it, so the
        // target keeps pace with the view.
        if (verticalScrollOffset <= minScrollOffset) {
            verticalScrollOffset = minScrollOffset;
            if (cameraFocus.velY < cameraSpeed)
                cameraFocus.velY = cameraSpeed;
        } else if (verticalScrollOffset >= maxScrollOffset) {
            verticalScrollOffset = maxScrollOffset;
            if (cameraFocus.velY > cameraSpeed)
                cameraFocus.velY = cameraSpeed;
        }
        // Eases the view sideways by half the remaining distance, at most 4 pixels a frame: a gap
        // of 20 moves 4, a gap of 5 moves 2.
        int camDx = clampStep(targetCameraX - cameraX, 4);
        cameraX += camDx;
        cameraY = targetCameraY;

        // Keeps the view inside the level's pixel width.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > levelWidth - 240) {
              cameraX = levelWidth - 240;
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
     * When the target's rangeBottom is 1, surrounds its bounds, converted to 24-pixel tile coordinates,
     * with a ring two tiles thick of tile value 20; every overwrite goes on the undo stack so
     * unmarkBlockedTiles can restore it.
     */
    public static final void markBlockedTiles(Actor target) {
        currentTarget = target;
        if (currentTarget.rangeBottom == 1) {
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
     * Repeats the rangeBottom test of markBlockedTiles, so the undo runs only for a target that was
     * marked; currentTarget must still be the one passed to markBlockedTiles.
     */
    public static final void unmarkBlockedTiles() {
        if (currentTarget.rangeBottom == 1)
            undoRecordedTiles();
        currentTarget = null;
    }

    /**
     * The map is row-major: index = x + y * mapColumns. An index at or past the end of collisionMap is
     * ignored and nothing is recorded.
     */
    static final void setTile(int x, int y, int value) {
        if (x < 0 || y < 0 || x >= mapColumns || y >= mapRows) return;
        int index = x + y * mapColumns;
        if (index >= collisionMap.length)
            return;
        // The old value is pushed before the index, so undoRecordedTiles pops the index first;
        // tileUndoStack's 500 ints hold 250 edits.
        tileUndoStack[++tileUndoTop] = collisionMap[index];
        tileUndoStack[++tileUndoTop] = index;
        collisionMap[index] = (byte) value;
    }

    /**
     * Pops pairs newest first, so a tile written twice ends with its earliest value; one edit
     * leaves tileUndoTop at 1, and the two pops bring it to -1, which ends the loop.
     */
    static final void undoRecordedTiles() {
        while (tileUndoTop > 0) {
            int index = tileUndoStack[tileUndoTop--];
            collisionMap[index] = (byte) tileUndoStack[tileUndoTop--];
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
     * 0..70), both in the 18-pixel strip at y 362.
     */
    private static void drawSoftKeys(String rightText, String leftText) {
        screenGraphics.setClip(0, 362, 240, 18);

        screenGraphics.setColor(0xffffff);
        textFont.palette = 0;

        // The left key is drawn only on screens 2 and 14 while confirmOpen is set, or on any
        // screen other than 2, 14 and 19.
        if (leftText != null && leftText != "" && (((screenId == 2 || screenId == 14) && confirmOpen) || (screenId != 2 && screenId != 14 && screenId != 19))) {
            // swipeDown, like swipeUp for the right key, swaps in the red background and frame 48
            // of sheet 18 instead of the light one with frame 47.
            if (swipeDown) {
                screenGraphics.setColor(0x900010);
                screenGraphics.fillRect(0, 362, 70, 18);
                sprites[18].drawAnimFrame(screenGraphics, 48, 0, 70, 362, 1, 0, 0);
            } else {
                screenGraphics.setColor(0xF8F8F8);
                screenGraphics.fillRect(0, 362, 70, 18);
                sprites[18].drawAnimFrame(screenGraphics, 47, 0, 70, 362, 1, 0, 0);
            }
            textFont.drawString(screenGraphics, leftText, 37, 365, Graphics.HCENTER | Graphics.TOP);
        }
        if (rightText != null && rightText != "") {

            if (swipeUp) {
                screenGraphics.setColor(0x900010);
                screenGraphics.fillRect(170, 362, 70, 18);
                sprites[18].drawAnimFrame(screenGraphics, 48, 0, 170, 362, 0, 0, 0);
            } else {
                screenGraphics.setColor(0xF8F8F8);
                screenGraphics.fillRect(170, 362, 70, 18);
                sprites[18].drawAnimFrame(screenGraphics, 47, 0, 170, 362, 0, 0, 0);
            }

            textFont.drawString(screenGraphics, rightText, 203, 365, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void drawMessageBox() {
        screenGraphics.setClip(0, 160, 240, 60);

        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 160, 239, 59);

        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(0, 160, 239, 59);

        switch (confirmKind) {

            case 1:
                textFont.drawString(screenGraphics, getString(0, 8), 120, 175, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 2:
                textFont.drawString(screenGraphics, getString(0, 12), 120, 175, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 3:
                textFont.drawString(screenGraphics, getString(0, 0), 120, 175, Graphics.HCENTER | Graphics.VCENTER);
                break;

            default:
                break;
        }

        textFont.drawString(screenGraphics, getString(0, 13), 120, 190, Graphics.HCENTER | Graphics.VCENTER);

        drawSoftKeys(getString(0, 15), getString(0, 14)
        );
    }

    /**
     * Does one loading step per screenFrames value while the progress bar shows screenFrames out of
     * 50: at 1 save data and the sine table, at 16 the string blocks, at 31 the sprite sheets,
     * actors, panel and images, and from 50 on it leaves for screen 26.
     */
    private static void paintSplash() throws Exception {
        screenGraphics.setClip(0, 0, 240, 380);

        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 380);

        // A failed load is swallowed and menuImage stays null, so the next frame tries again.
        try {
            if (menuImage == null) {
                menuImage = Image.createImage("/logo.png");
            }
        } catch (Exception e) {
        }

        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, 240, 380);
        screenGraphics.drawImage(menuImage, 240 / 2, 220, Graphics.HCENTER | Graphics.VCENTER);

        drawProgressBar(screenFrames, 50);

        if (screenFrames == 1) {
            accessSaveData(false);

            // These bytes are read only after accessSaveData(false) has filled saveData.
            difficultyLevel = readByte(saveData, 8);
            saveSlot = readByte(saveData, 8 + 2);

            loadSinTable();
        } else if (screenFrames == 10 + 6) {
            loadStringBlock(1);
            loadStringBlock(0);
        } else if (screenFrames == 20 + 10 + 1) {
            // Every loadSprites call here must sit between openResource("/2") and closeResource.
            openResource("/2");
            sprites[18] = loadSprites(18);
            sprites[17] = loadSprites(17);
            sprites[13] = loadSprites(13);
            sprites[25 + 8] = loadSprites(25 + 8);
            sprites[25 + 9] = loadSprites(25 + 9);
            sprites[25 + 10] = loadSprites(25 + 10);
            sprites[32] = loadSprites(32);
            closeResource();

            // Sheet 18 has animation 0 started before initActors, initPanel and loadImages run;
            // the soft keys and stats arrows later draw from this sheet.
            sprites[18].buildImages(0, 0, -1, -1);
            sprites[18].releaseRawData();

            initActors();
            initPanel();

            loadImages();
        } else if (screenFrames >= 50) {
            // Clearing menuImage is what makes paintIntroScreen load its own image into the same
            // field.
            menuImage = null;
            setScreen(26);
        }

        System.gc();

    }

    /**
     * Shows three pages of 75 screenFrames steps each: the image with string 73 (0..74), string 78
     * (75..149) and string 80 (150..224), then moves to screen 31.
     */
    private static void paintIntroScreen() {
        screenGraphics.setClip(0, 0, 240, 380);

        try {
            if (menuImage == null) {
                menuImage = Image.createImage("/u.png");
            }
        } catch (Exception e) {
        }
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 380);

        if (screenFrames < 75) {
            screenGraphics.drawImage(menuImage, 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);
            textFont.drawWrappedText(screenGraphics, getString(0, 73), 240 / 2, 290, Graphics.HCENTER | Graphics.VCENTER);
        } else if (screenFrames < 75 + 75) {
            textFont.drawWrappedText(screenGraphics, getString(0, 78), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);
        } else if (screenFrames < 75 + 75 + 75) {
            textFont.drawWrappedText(screenGraphics, getString(0, 80), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            setScreen(31);
            // Releases the shared menuImage so whichever screen uses it next loads its own image.
            menuImage = null;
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
            menuAnimation = loadSprites(1);
            menuAnimation.buildImages(type, 0, -1, -1);
            backgroundImage = menuAnimation.images[type][0];

            menuAnimation = loadSprites(2);
            menuAnimation.buildImages(0, 0, -1, -1);
            overlayImage = menuAnimation.images[0][0];
            menuAnimation.images[0][0] = null;
            menuAnimation = null; // free resource
            closeResource();

        } catch (Exception e) {
        }
    }

    private static void paintTitleScreen() {
        screenGraphics.setClip(0, 0, 240, 380);

        // The first draw loads variant 0; leaving the screen reloads with variant 1 so the next
        // screen finds background frame 1.
        if (backgroundImage == null) {
            loadTitleImages(0);
        }

        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        screenGraphics.drawImage(overlayImage, 240 / 2, 175 - 60, Graphics.HCENTER | Graphics.TOP);
        textFont.palette = 0;

        // blinking prompt
        if ((screenFrames % 10) > (10 / 2)) {
            if (touchActive) {
                textFont.palette = 1;
            } else {
                textFont.palette = 0;
            }
            textFont.drawString(screenGraphics, getString(0, 9), 240 / 2, 380 - 20, Graphics.HCENTER | Graphics.TOP);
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

        textFont.drawWrappedText(screenGraphics, getString(0, 26), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);

        if (touchActive) {
            textFont.palette = 1;
        } else {
            textFont.palette = 0;
        }
        textFont.drawString(screenGraphics, getString(0, 9), 240 / 2, 380 - 40, Graphics.HCENTER | Graphics.TOP);

        // The single | evaluates both key checks every frame, not just the first.
        if (isKeyPressed(65536) | isKeyPressed(53)) {
            setScreen(23);
        }

    }

    private static void paintEnableSound() {
        screenGraphics.setClip(0, 0, 240, 380);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 380);

        textFont.drawString(screenGraphics, getString(0, 20), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);

        drawSoftKeys(getString(0, 15), getString(0, 14)
        );

        // Both choices lead to screen 18; only the second sets soundEnabled to true and starts
        // track 0.
        if (isKeyPressed(131072)) {
            soundEnabled = false;
            setScreen(18);
            return;

        } else if (isKeyPressed(65568) | isKeyPressed(262144)) {
            soundEnabled = true;
            setScreen(18);
            playTrack(0);
            return;
        }
    }



    private static void paintOverwriteConfirm() {
        screenGraphics.setClip(0, 0, 240, 380);
        sprites[32].drawFrame(screenGraphics, 0, 240 / 2, 190, 0, 0, 0);

        textFont.drawWrappedText(screenGraphics, getString(0, 88), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);

        drawSoftKeys(getString(0, 15), getString(0, 14)
        );

        // The first key leaves without changes; the second also resets progress: level 0 is
        // written to byte 14 of saveData before accessSaveData(true) runs, and the health, mana and
        // gold defaults are restored.
        if (isKeyPressed(131072)) {
            setScreen(2);

        } else if (isKeyPressed(262144)) {
            setScreen(2);

            // reset saved progress
            currentLevel = 0;
            writeByte(saveData, 14, currentLevel);

            accessSaveData(true);

            savedHeroHealth = 60;
            savedHeroMaxHealth = 60;
            savedPageCount = 0;

            currentMenu = 4;
        }
    }

    private static void paintLevelFailed() {
        sprites[32].drawFrame(screenGraphics, 0, 240 / 2, 190, 0, 0, 0);
        textFont.palette = 1;

        // Screen 12 shows the fixed string 74; any other screen shows string 70 + menuItem.
        if (screenId == 12) {
            textFont.drawString(screenGraphics, getString(0, 74), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            textFont.drawWrappedText(screenGraphics, getString(0, 70 + menuItem), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);
        }

        textFont.palette = 0;

        textFont.drawWrappedText(screenGraphics, getString(0, 27), 240 / 2, 285, Graphics.HCENTER | Graphics.VCENTER);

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
    private static void paintBestScores() {
        screenGraphics.setClip(0, 0, 240, 380);
        sprites[32].drawFrame(screenGraphics, 0, 240 / 2, 190, 0, 0, 0);

        textFont.palette = 1;
        textFont.drawString(screenGraphics, getString(0, 5), 240 / 2, 40, Graphics.HCENTER | Graphics.TOP);
        textFont.palette = 0;
        textFont.drawString(screenGraphics, getString(0, 51 + scoresTab), 240 / 2, 80, Graphics.HCENTER | Graphics.VCENTER);
        String label;

        // tab arrows
        if (leftArrowPressed) {
            sprites[18].drawAnimFrame(screenGraphics, 39, screenFrames % 2, 80, 80, 0, 0, 0);
        } else {
            sprites[18].drawAnimFrame(screenGraphics, 38, screenFrames % 2, 80, 80, 0, 0, 0);
        }

        if (rightArrowPressed) {
            sprites[18].drawAnimFrame(screenGraphics, 39, screenFrames % 2, 160, 80, 1, 0, 0);
        } else {
            sprites[18].drawAnimFrame(screenGraphics, 38, screenFrames % 2, 160, 80, 1, 0, 0);
        }
        int tabTotal = 0;

        for (int i = 0; i < 8; i++) {
            label = menuText(2, 0) + " " + ((menuItem + i) + 1);
            textFont.drawString(screenGraphics, label, 30, 110 + (i * 20), Graphics.TOP | Graphics.LEFT);
            textFont.drawString(screenGraphics, "" + readShort(saveData, 46 + ((scoresTab) * 13 * 2) + ((menuItem + i) * 2)), 210, 110 + (i * 20), Graphics.TOP | Graphics.RIGHT);
        }

        // total over all 12 entries of the current tab
        for (int i = 0; i < 12; i++) {
            tabTotal += readShort(saveData, 46 + ((scoresTab) * 13 * 2) + (i * 2));
        }

        // up arrow
        if (menuItem > 0) {
            if (upArrowPressed) {
                // Both arrow variants take their frame count from animations 43 and 45, so the
                // blink wraps the same way whichever variant is drawn.
                sprites[18].drawAnimFrame(screenGraphics, 44, screenFrames % sprites[18].getFrameCount(43), 240 / 2, 110 - 5, 0, 0, 0);
            } else {
                sprites[18].drawAnimFrame(screenGraphics, 43, screenFrames % sprites[18].getFrameCount(43), 240 / 2, 110 - 5, 0, 0, 0);
            }
        }

        // down arrow
        if (menuItem < 4) {
            if (downArrowPressed) {
                sprites[18].drawAnimFrame(screenGraphics, 46, screenFrames % sprites[18].getFrameCount(45), 240 / 2, 270, 0, 0, 0);
            } else {
                sprites[18].drawAnimFrame(screenGraphics, 45, screenFrames % sprites[18].getFrameCount(45), 240 / 2, 270, 0, 0, 0);
            }
        }

        textFont.drawString(screenGraphics, getString(0, 24), 30, 290, Graphics.TOP | Graphics.LEFT);
        textFont.drawString(screenGraphics, "" + tabTotal, 210, 290, Graphics.TOP | Graphics.RIGHT);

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
            // Java increments scoresTab before the modulo and then assigns the result, so 2 becomes
            // 3 and then 0.
            scoresTab = (++scoresTab % 3);
        } else if (isKeyPressed(4112)) {
            if (--scoresTab < 0) {
                scoresTab = 2;
            }
        } else if (isKeyPressed(131072)) {
            setScreen(2);
        }

    }

    private static void paintHelpPages() {
        screenGraphics.setClip(0, 0, 240, 380);
        sprites[32].drawFrame(screenGraphics, 0, 240 / 2, 190, 0, 0, 0);
        textFont.palette = 1;
        textFont.drawString(screenGraphics, getString(0, 6), 240 / 2, 5, Graphics.HCENTER | Graphics.TOP);
        textFont.palette = 0;
        textFont.drawWrappedText(screenGraphics, getString(0, 64 + menuItem), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);

        // Two pages: menuItem flips between 0 and 1 on each confirm, shown here as 1 / 2 or 2 / 2.
        textFont.drawWrappedText(screenGraphics, "" + (menuItem + 1) + " / " + 2, 240 / 2, 380 - 15, Graphics.HCENTER | Graphics.TOP);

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

    public static final void paintMoreGamesPrompt() {

        screenGraphics.setClip(0, 0, 240, 380);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 380);

        textFont.drawWrappedText(screenGraphics, getString(0, 84), 240 / 2, 190, Graphics.HCENTER | Graphics.VCENTER);

        drawSoftKeys("", getString(0, 16));

        // With a language loaded, moves to screen 7 and starts ScreenLayout.beginLoad with string
        // 25 plus an ellipsis and language index 0; the return skips the fallback to screen 2.
        if (isKeyPressed(327712)) {

            if (ScreenLayout.isLanguageLoaded()) {
                setScreen(7);
                int languageIndex;
                languageIndex = 0;

                System.out.println("---AppCurrentLanguage2 = " + languageIndex);

                ScreenLayout.beginLoad(getString(0, 25) + "...", languageIndex);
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
    private static void paintMoreGames() {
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

        if (ScreenLayout.processMenuAction(key)) {
            playTrack(0);
            System.out.println("back to main menu from IGP");
            setScreen(2);
        }
    }

    private static void paintPauseMenu() {

        // The cheat code toggles Actor.cheatMode even while the pause menu is showing.
        if (checkCheatCode()) {
            Actor.cheatMode = !Actor.cheatMode;
        }

        if (screenFrames >= 0) {
            sprites[32].drawFrame(screenGraphics, 0, 240 / 2, 190, 0, 0, 0);
            textFont.palette = 0;

            drawMenu(1, 240/2, 130);

            if (confirmOpen) {
                drawMessageBox();
            }
        }

        // Any input resets screenFrames to 0, so the count restarts from the last key press.
        if (hasInput()) {
            screenFrames = 0;
        }
        // confirmOpen switches between the message box and the item list; handleMenuKey(1) runs
        // every frame either way.
        if (!confirmOpen) {
            moveMenuSelection(menuLayouts[1].length);
        }

        handleMenuKey(1);

    }

    /**
     * Rebuilds visibleActors each frame, then renders each entry's body, the entry itself, its nearby
     * target and its health bars in ascending zOrder order.
     */
    private static void updateActors() {

        setClipRect(0, 0, 240, 380);
        numVisibleActors = 0;
        for (int i = 0; i < numActors; i++) {
            if (actors[i] != null) {
                Actor actor = actors[i];
                // A slot actor is drawn when it is near the player or has flag 0x10 or 0x100; on
                // kind-3 levels it must also have been activated (homeX -1).
                if (actor.isInView() ||
                        (actor.flags & 0x10) != 0 ||
                        (actor.flags & 0x100) != 0) {

                    if (levelKinds[currentLevel] != 3 || actors[i].homeX == -1) {
                        insertActorByZ(actor);
                    }

                } else if (actor == Actor.current) {
                    Actor.current.releaseChild();
                    Actor.current = null;
                    Actor.eventFlags = 0;
                    Actor.difficulty = 0;
                }
            }

        }

        // HUD actors join the list only while a script runs, and only if near the player
        // without flag 0x80; flag 0x80 likewise keeps the anchor sprite out.
        if (isScriptRunning()) {

            for (int i = 0; i < numProjectiles; i++) {

                if (projectiles[i] != null) {
                    Actor actor = projectiles[i];
                    if (actor.isInView() && (actor.flags & 0x80) == 0) {
                        insertActorByZ(actor);
                    }
                }

            }
        }

        if ((anchorSprite.flags & 0x80) == 0) {
            insertActorByZ(anchorSprite);
        }

        for (int i = 0; i < numVisibleActors; i++) {

            Actor actor = visibleActors[i];
            if (actor.body != null) {
                actor.body.renderAndUpdate();
            }
            actor.renderAndUpdate();
            if (actor.target != null && actor.target.isInView() && (actor.target.flags & 0x80) == 0) {
                actor.target.renderAndUpdate();
            }
            drawHealthBars(actor);
        }

    }

    /**
     * Inserts the actor into the draw list, keeping it sorted by {@code zOrder}.
     */
    private static void insertActorByZ(Actor actor) {
        int insertIdx;
        for (insertIdx = 0; insertIdx < numVisibleActors && visibleActors[insertIdx].zOrder < actor.zOrder;) {
            insertIdx++;
        }

        // Shifts the tail right by one to open the slot; visibleActors must have room for numVisibleActors +
        // 1 entries.
        for (int j = numVisibleActors; j > insertIdx; j--) {
            visibleActors[j] = visibleActors[j - 1];
        }

        visibleActors[insertIdx] = actor;
        numVisibleActors++;
    }

    private static void updateWorld() {
        // The anchor sprite and its two linked actors are stepped every frame, before any slot
        // actor.
        anchorSprite.stepPhysics();

        if (anchorSprite.attachedActor != null) {
            anchorSprite.attachedActor.stepPhysics();
        }
        if (anchorSprite.target != null) {
            anchorSprite.target.stepPhysics();
        }

        // Kind-3 levels run actors in groups: a slot with homeX > 0 waits until its group
        // is activated, and -1 marks it as running.
        if (levelKinds[currentLevel] == 3) {

            int runningCount = 0;
            for (int i = 0; i < numActors; i++) {
                // An actor is considered unless it has flag 0x100, and only if it either has
                // screenDistance below 2 without flag 0x20 or has flag 0x10.
                if (actors[i] != null && (actors[i].flags & 0x100) == 0
                        && (actors[i].screenDistance < 2 && (actors[i].flags & 0x20) == 0 || (actors[i].flags & 0x10) != 0)) {
                    // With no group active, the first waiting member with screenDistance below 1
                    // activates its whole group; activateGroup sets currentGroup, so this same
                    // actor then passes the next test.
                    if (currentGroup == 0 && actors[i].screenDistance < 1 && actors[i].homeX > 0) {
                        activateGroup(actors[i].homeX);
                    }
                    if (actors[i].homeX == currentGroup) {
                        if (actors[i].kind == 28) {
                            // An actor of kind 28 in state 5 with non-zero rangeBottom sets both scroll
                            // rates to its rangeBottom value as its group starts.
                            if (actors[i].state == 5 && actors[i].rangeBottom != 0) {
                                scrollSpeed = cameraAccel = actors[i].rangeBottom;
                            }
                        } else if ((actors[i].kind == 26 || actors[i].kind == 26 + 5 || actors[i].kind == 26 + 4) && actors[i].homeX == 0) {
                            placeActorAtRow(actors[i]);
                        }
                        actors[i].homeX = -1;
                    }
                    if (actors[i].homeX == -1) {
                        runningCount++;

                        // actors[i] is read again after each stepPhysics call, so a slot
                        // emptied during the step is not dereferenced.
                        actors[i].stepPhysics();

                        if (actors[i] != null && actors[i].attachedActor != null && actors[i].attachedActor.kind != 10) {
                            actors[i].attachedActor.stepPhysics();
                        }

                        if (actors[i] != null && actors[i].target != null) {
                            actors[i].target.stepPhysics();
                        }

                    }
                }
            }

            // Queued moves are applied only once no activated actor is left to step.
            if (runningCount == 0) {
                if (pendingSegmentMoves != 0) {
                    flushPendingMoves();
                }
            }

            // The stage ends once scrollSegment equals topMapRows / 20; loadTextLines, given the third
            // and fourth of the level's four levelSectionTable entries, picks screen 21 over screen 15.
            if (scrollSegment == (topMapRows / 20)) {
                if (loadTextLines(3, 1, levelSectionTable[currentLevel * 4 + 2], levelSectionTable[currentLevel * 4 + 3])) {
                    setScreen(21);
                    return;
                }
                setScreen(15);
                return;
            }
        } else {
            for (int i = 0; i < numActors; i++) {
                if (actors[i] != null && (actors[i].flags & 0x100) == 0
                        && (actors[i].screenDistance < 2 && (actors[i].flags & 0x20) == 0 || (actors[i].flags & 0x10) != 0)) {

                    actors[i].stepPhysics();

                    if (actors[i] != null && actors[i].attachedActor != null) {
                        actors[i].attachedActor.stepPhysics();
                    }

                    if (actors[i] != null && actors[i].target != null) {
                        actors[i].target.stepPhysics();
                    }

                }
            }

        }

    }

    /**
     * Makes the given group current and moves its members into view in two passes: the first
     * finds minY, the lowest pixelY among kinds 26, 30 and 31 with rangeTop 2, and maxY, the highest
     * pixelY among members of any kind with rangeTop -2.
     */
    private static void activateGroup(int group) {
        currentGroup = group;
        int maxY = 0;
        int minY = Integer.MAX_VALUE;

        for (int i = 0; i < numActors; i++) {
            if (actors[i] != null && actors[i].homeX == currentGroup) {
                if (actors[i].kind == 26 || actors[i].kind == 26 + 4 || actors[i].kind == 26 + 5) {
                    if (actors[i].rangeTop == 2) {
                        if (minY > actors[i].pixelY) {
                            minY = actors[i].pixelY;
                        }
                    } else if (actors[i].rangeTop == -2) {
                        if (maxY < actors[i].pixelY) {
                            maxY = actors[i].pixelY;
                        }
                    }
                } else if (actors[i].rangeTop == -2) {
                    if (maxY < actors[i].pixelY) {
                        maxY = actors[i].pixelY;
                    }
                }
            }
        }
        // The second pass moves only kinds 26, 30 and 31, keeping their spacing: rangeTop 2 members
        // shift so minY lands at cameraY + 447 (cameraY 1000, minY 300: 300 to 1447, 324 to 1471),
        // and rangeTop -2 members shift so maxY lands at cameraY.
        for (int i = 0; i < numActors; i++) {
            if (actors[i] != null && actors[i].homeX == currentGroup) {
                // repeatSegment ends as the spawnDelay of the last member in slot order.
                repeatSegment = actors[i].spawnDelay;

                if (actors[i].kind == 26 || actors[i].kind == 26 + 4 || actors[i].kind == 26 + 5) {
                    if (actors[i].rangeTop == 2) {
                        actors[i].pixelY += (cameraY - minY + 380 + 67);
                    } else if (actors[i].rangeTop == -2) {
                        actors[i].pixelY += (cameraY - maxY);
                    }
                }

                actors[i].isInView();
            }
        }
    }

    /**
     * Moves one actor to a fixed height from cameraY: rangeTop 2 gives pixelY = cameraY + 307 and
     * rangeTop -2 gives pixelY = cameraY; any other rangeTop leaves it where it is.
     */
    private static void placeActorAtRow(Actor actor) {
        if (actor.rangeTop == 2) {
            actor.pixelY += (cameraY - actor.pixelY + 240 + 67);
        } else if (actor.rangeTop == -2) {
            actor.pixelY += (cameraY - actor.pixelY);
        }
        actor.isInView();
    }

    /**
     * While a script runs, a frame steps the scripts instead of the world; skipScripts (set by
     * the skip key) then runs the scripts to their end in one frame before layout and the camera
     * update.
     */
    private static void updateGameplay() {
        if (isKeyPressed(2048)) {
            Actor.cameraLocked = !Actor.cameraLocked;
        }

        if (isScriptRunning()) {
            updateScripts();
        } else {
            updateWorld();
        }

        if (skipScripts) {
            while (isScriptRunning()) {
                updateScripts();
            }
            skipScripts = false;
        }

        paintGameScene();
        // This key opens screen 14 with menuItem reset; the camera still updates for this frame.
        if (isKeyPressed(262144)) {
            menuItem = 0;
            setScreen(14);
        }

        if (levelKinds[currentLevel] == 3) {
            updateCamera();
        } else {
            updateCamera(cameraNormal);
        }
    }


    private static void paintGameScene() {
        // Scales the camera position into the map view by ratio: with topMapColumns 21, mapColumns 31
        // and cameraX 10, screenX is 10*10/20 = 5. mapColumns must not be 11 and mapRows must
        // not be 17, or the division fails.
        int screenX = cameraX * (topMapColumns - 11) / (mapColumns - 11);
        int screenY = cameraY * (topMapRows - 17) / (mapRows - 17);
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
        drawLetterbox(screenFrames < 45 ? 0 + currentLevel : -1);
        if (isParticleScreen()) {
            drawSoftKeys(getString(0, 19), "");
            screenGraphics.setClip(0, 0, 240, 380);
        }
    }

    public static final void paintGameplay() {
        screenGraphics.setColor(ringColor);
        // Draws four rings one pixel apart so the outline looks thick. While the touch is held the
        // size grows 16, 18, 20, 22 and stops there because 22 is not below 21. After release it
        // shrinks by 2 each frame, 22, 20, 18, 16, 14, and the ring vanishes once the size is
        // below 16.
        if (swipeRight && !swipeLeft) {
            screenGraphics.drawArc(swipeDX - swipeThreshold / 2, swipeDY - swipeThreshold / 2, swipeThreshold, swipeThreshold, 0, 360);
            screenGraphics.drawArc(swipeDX - (swipeThreshold - 1) / 2, swipeDY - (swipeThreshold - 1) / 2, swipeThreshold - 1, swipeThreshold - 1, 0, 360);
            screenGraphics.drawArc(swipeDX - (swipeThreshold - 2) / 2, swipeDY - (swipeThreshold - 2) / 2, swipeThreshold - 2, swipeThreshold - 2, 0, 360);
            screenGraphics.drawArc(swipeDX - (swipeThreshold - 3) / 2, swipeDY - (swipeThreshold - 3) / 2, swipeThreshold - 3, swipeThreshold - 3, 0, 360);
            if (swipeThreshold < 21) {
                swipeThreshold += 2;
            }
        } else if (swipeThreshold >= 16) {
            screenGraphics.drawArc(swipeDX - swipeThreshold / 2, swipeDY - swipeThreshold / 2, swipeThreshold, swipeThreshold, 0, 360);
            screenGraphics.drawArc(swipeDX - (swipeThreshold - 1) / 2, swipeDY - (swipeThreshold - 1) / 2, swipeThreshold - 1, swipeThreshold - 1, 0, 360);
            screenGraphics.drawArc(swipeDX - (swipeThreshold - 2) / 2, swipeDY - (swipeThreshold - 2) / 2, swipeThreshold - 2, swipeThreshold - 2, 0, 360);
            screenGraphics.drawArc(swipeDX - (swipeThreshold - 3) / 2, swipeDY - (swipeThreshold - 3) / 2, swipeThreshold - 3, swipeThreshold - 3, 0, 360);
            swipeThreshold -= 2;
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

    private static void paintLevelComplete() {
        // screenFrames counts frames on this screen, so the level is unloaded exactly once, on the
        // second frame.
        if (screenFrames == 1) {
            unloadLevel();
        }
        screenGraphics.setClip(0, 0, 240, 380);
        sprites[32].drawFrame(screenGraphics, 0, 120, 190, 0, 0, 0);
        textFont.palette = 1;
        textFont.drawString(screenGraphics, getString(0, 75), 120, 35, Graphics.HCENTER | Graphics.TOP);
        textFont.palette = 0;
        // Each label row appears 10 frames after the one before it: row i shows once screenFrames
        // passes 10*i.
        for (int i = 0; i < 5; i++) {
            if (screenFrames > 10 * i) {
                textFont.drawString(screenGraphics, getString(0, 55 + i), 30, 100 + 20 * i, Graphics.LEFT | Graphics.VCENTER);
            }
        }
        // total is rebuilt every frame from only the rows revealed so far, so the stored score
        // depends on how many rows are visible when the key is taken.
        int total = timeBonusScores[difficultyLevel];
        int kills = counts[0];
        if (screenFrames > 0) {
            textFont.drawString(screenGraphics, "" + kills, 210, 100, Graphics.RIGHT | Graphics.VCENTER);
            total += kills * killBonusScores[difficultyLevel];
        }
        if (screenFrames > 10) {
            int hits = counts[1];
            textFont.drawString(screenGraphics, "" + hits, 210, 120, Graphics.RIGHT | Graphics.VCENTER);
        }
        if (screenFrames > 20) {
            int goldDelta = pageCount - savedPageCount;
            // A negative difference is wrapped by adding 4: savedPageCount 3 and pageCount 1 give -2,
            // which is shown as 2.
            if (goldDelta < 0) {
                goldDelta += 4;
            }
            textFont.drawString(screenGraphics, "" + goldDelta, 210, 140, Graphics.RIGHT | Graphics.VCENTER);
            total += goldDelta * killBonusScores[difficultyLevel];
        }
        if (screenFrames > 30) {
            int drops = counts[3];
            textFont.drawString(screenGraphics, "" + drops, 210, 160, Graphics.RIGHT | Graphics.VCENTER);
        }
        if (screenFrames > 40) {
            // Time bonus tiers: under 180 s is fast, under 300 s mid, under 600 s slow, and 600 s
            // or more gives nothing; for example 200 s earns secretBonusScores.
            int seconds = counts[2] / 1000;
            int timeBonus = 0;
            if (seconds < 180) {
                timeBonus = itemBonusScores[difficultyLevel];
            } else if (seconds < 300) {
                timeBonus = secretBonusScores[difficultyLevel];
            } else if (seconds < 600) {
                timeBonus = comboBonusScores[difficultyLevel];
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
            textFont.drawString(screenGraphics, timeText, 211, 180, Graphics.RIGHT | Graphics.VCENTER);
            total += timeBonus;
        }
        int row = 5;
        // Levels 2, 8, 11 and 12 get an extra row worth one timeBonusScores. row advances even before
        // that row is revealed, so the rows below keep fixed positions.
        if (currentLevel == 2 || currentLevel == 8 || currentLevel == 11 || currentLevel == 12) {
            if (screenFrames > 50) {
                textFont.drawString(screenGraphics, getString(0, 76), 30, 200, Graphics.LEFT | Graphics.VCENTER);
                textFont.drawString(screenGraphics, "1", 210, 200, Graphics.RIGHT | Graphics.VCENTER);
                total += timeBonusScores[difficultyLevel];
            }
            row++;
        }
        if (levelKinds[currentLevel] == 3) {
            System.out.println("Horse LEVEL ended............");
            // The BONUS row shows counts[4] but adds nothing to total.
            if (screenFrames > 10 * row) {
                textFont.drawString(screenGraphics, "BONUS", 30, 100 + 20 * row, Graphics.LEFT | Graphics.VCENTER);
                textFont.drawString(screenGraphics, "" + counts[4], 210, 100 + 20 * row, Graphics.RIGHT | Graphics.VCENTER);
            }
            row++;
        }
        // The total sits one empty row below the last tally row.
        textFont.drawString(screenGraphics, getString(0, 60), 30, 100 + 20 * (row + 1), Graphics.LEFT | Graphics.VCENTER);
        textFont.drawString(screenGraphics, "" + total, 210, 100 + 20 * (row + 1), Graphics.RIGHT | Graphics.VCENTER);
        drawSoftKeys(getString(0, 77), getString(0, 16));
        if (isKeyPressed(0x70020)) {
            // Best score per difficulty and level lives at 46 + difficultyLevel*26 + level*2; difficulty 1
            // on level 3 uses offset 78. A new total is kept only if it beats the stored one.
            if (total > readShort(saveData, 46 + difficultyLevel * 26 + currentLevel * 2)) {
                writeShort(saveData, 46 + difficultyLevel * 26 + currentLevel * 2, (short) total);
            }
            // After currentLevel is advanced, the run's health, mana and gold become the restart
            // defaults and are saved, but only when a next level exists (below 13).
            currentLevel++;
            if (currentLevel < 13) {
                savedHeroHealth = heroHealth;
                savedHeroMaxHealth = heroMaxHealth;
                savedPageCount = pageCount;
                writeByte(saveData, 8, difficultyLevel);
                writeByte(saveData, 10, saveSlot);
                // Offset 14 only ever grows, so replaying an earlier level never lowers the
                // unlocked progress.
                if (readByte(saveData, 14) < currentLevel) {
                    writeByte(saveData, 14, currentLevel);
                }
                writeShort(saveData, 40, (short) heroHealth);
                writeShort(saveData, 42, (short) heroMaxHealth);
                writeShort(saveData, 44, (short) pageCount);
                writeShort(saveData, 32, (short) 0);
                accessSaveData(true);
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
        textFont.drawString(screenGraphics, "" + (current * 100 / max) + "%", 120, 325, Graphics.HCENTER | Graphics.TOP);
    }

    private static void drawStageScreen() {
        int index;
        screenGraphics.setClip(0, 0, 240, 380);
        sprites[32].drawFrame(screenGraphics, 0, 120, 190, 0, 0, 0);
        // For the first 51 frames a loading animation and bar are shown. After that the prompt
        // blinks, visible for 5 frames out of every 10.
        if (screenFrames <= 51) {
            sprites[18].drawAnimFrame(screenGraphics, 40, screenFrames % sprites[18].getFrameCount(40), 120, 300, 0, 0, 0);
            drawProgressBar(screenFrames, 51);
        } else {
            if (touchActive) {
                textFont.palette = 1;
            } else {
                textFont.palette = 0;
            }
            if (screenFrames % 10 < 5) {
                textFont.drawString(screenGraphics, getString(0, 9), 120, 315, Graphics.HCENTER | Graphics.TOP);
            }
            sprites[18].drawAnimFrame(screenGraphics, 41, 0, 120, 300, 0, 0, 0);
        }
        if (screenFrames > 1) {
            screenGraphics.setClip(0, 0, 240, 380);
            index = 0;
            // Finds which chapterFirstLevel group holds currentLevel, so level 5 gives index 1. A level
            // outside every group falls back to 0.
            for (int i = 0; i < chapterFirstLevel.length - 1; i++) {
                if (currentLevel >= chapterFirstLevel[i] && currentLevel < chapterFirstLevel[i + 1]) {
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
            textFont.drawString(screenGraphics, getString(0, 66 + index), 120, 53, Graphics.HCENTER | Graphics.TOP);
            textFont.drawWrappedText(screenGraphics, getString(2 + currentLevel, 0), 40, 210, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    private static void paintLoadingScreen() {
        drawStageScreen();
        // Runs once handleLoadStep accepts the current frame and the key is pressed. It restores
        // health, mana and gold from the defaults saved when the last level was finished or
        // loaded.
        if (handleLoadStep(screenFrames) && isKeyPressed(0x10020)) {
            writeShort(saveData, 15, (short) 0);
            heroHealth = savedHeroHealth;
            heroMaxHealth = savedHeroMaxHealth;
            pageCount = savedPageCount;
            Actor.vitals[1] = heroHealth;
            resetCameraState();
            createPlayer();
            // Opens the letterbox fully at 190 px. drawLetterbox then closes it 20 px a frame
            // toward letterboxTarget 0: 190, 170 and so on down to 10, then snaps to 0.
            letterboxHeight = 190;
            letterboxTarget = 0;
            saveVersion = 0;
            // Each level owns four entries in levelSectionTable, and the first two pick its intro text.
            // If loadTextLines reports true, screen 21 is opened; otherwise play starts directly
            // on screen 8.
            if (loadTextLines(1, 1, levelSectionTable[currentLevel * 4], levelSectionTable[currentLevel * 4 + 1])) {
                setScreen(21);
            } else {
                setScreen(8);
            }
            setupLevelItems(currentLevel);
            // Level 12 uses fixed values of 3 for both counters; other levels take them from
            // per-difficulty tables.
            if (currentLevel == 12) {
                Actor.weapon4Ammo = 3;
                Actor.weapon1Ammo = 3;
            } else {
                Actor.weapon4Ammo = Actor.weapon4FullAmmo[difficultyLevel];
                Actor.weapon1Ammo = Actor.weapon1FullAmmo[difficultyLevel];
            }
        }
        // Runs on every frame of this screen, not only when the level starts.
        System.gc();
    }

    private static void setupLevelItems(int level) {
        Actor.activeIndex = 0;
        if (level > 0) {
            Actor.addEventFlags(1);
        }
        Actor.selectedWeapon = 0;
        Actor.abilityFlags = 0;
        // Counts the parameter down, so level 3 adds levelStartFlags[2], [1] and [0], which is 2,
        // 0 and 0.
        while (level-- > 0) {
            Actor.addFlags(levelStartFlags[level]);
        }
        // These thresholds read currentLevel rather than the parameter; the two match whenever
        // paintLoadingScreen is the caller.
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
                pairedActors[i] = new Actor();
                pairedActors[i].animation = sprites[18];
                if (i == 1) {
                    pairedActors[i].setAnim(42);
                }
            }
        } catch (Exception ex) {
        }
    }

    private static void paintMainMenu() {
        // The cheat toggles Actor.cheatMode, which handleMenuKey then reads to unlock all 13 levels
        // in level select.
        if (checkCheatCode()) {
            Actor.cheatMode = !Actor.cheatMode;
        }
        screenGraphics.setClip(0, 0, 240, 380);
        // Menus 0 and 3 draw the title images, loading them on demand because several menu actions
        // set them to null. Other menus use the plain panel sprite.
        if (!(currentMenu == 0 || currentMenu == 3)) {
            sprites[32].drawFrame(screenGraphics, 0, 120, 190, 0, 0, 0);
        } else {
            if (backgroundImage == null) {
                loadTitleImages(1);
            }
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            screenGraphics.drawImage(overlayImage, 120, 3, Graphics.HCENTER | Graphics.TOP);
        }
        textFont.palette = 0;
        drawMenu(currentMenu, 120, 110);
        textFont.palette = 0;
        if (confirmOpen) {
            drawMessageBox();
        } else {
            // The level-select range stops at the end of the group or at the last unlocked level,
            // whichever comes first. With chapter 1 (levels 4-7) and levelScore 6, limit is 6,
            // giving 6-4 = 2 choices.
            int limit = levelScore - 1 < chapterFirstLevel[chapter + 1] ? levelScore : chapterFirstLevel[chapter + 1];
            moveMenuSelection(currentMenu == 2 ? limit - chapterFirstLevel[chapter] : menuLayouts[currentMenu].length);
        }
        handleMenuKey(currentMenu);
    }

    /**
     * Saves the current screen, menu and selection, then starts the new menu at its first item.
     */
    public static final void pushMenu() {
        menuStackTop++;
        menuStackScreen[menuStackTop] = screenId;
        menuStackMenu[menuStackTop] = currentMenu;
        menuStackItem[menuStackTop] = menuItem;
        menuItem = 0;
    }

    public static final void popMenu() {
        screenId = menuStackScreen[menuStackTop];
        currentMenu = menuStackMenu[menuStackTop];
        menuItem = menuStackItem[menuStackTop];
        menuStackTop--;
    }

    private static void handleMenuKey(int menu) {
        // confirmOpen means a confirmation box is open, and confirmKind picks its text. One mask
        // closes it; the other runs the action code under the cursor: 8 opens screen 11, 12
        // restarts, and 0 leaves the level for screen 2.
        if (confirmOpen) {
            if (isKeyPressed(0x20000)) {
                confirmOpen = false;
                screenFrames = 0;
                return;
            }
            if (isKeyPressed(0x40000)) {
                confirmOpen = false;
                if (menuLayouts[menu][menuItem] == 8) {
                    screenId = 11;
                    return;
                }
                if (menuLayouts[menu][menuItem] == 12) {
                    restartGame(false);
                    return;
                } else if (menuLayouts[menu][menuItem] == 0) {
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
                currentLevel = menuItem + chapterFirstLevel[chapter];
                writeShort(saveData, 15, (short) 0);
                popMenu();
                setScreen(9);
                return;
            }
            if (menu == 4) {
                overlayImage = null;
                backgroundImage = null;
                // Stores the difficulty choice and opens screen 20; this path is reached from case
                // 1 below, which switches currentMenu to 4.
                difficultyLevel = menuItem;
                writeByte(saveData, 15, difficultyLevel);
                writeShort(saveData, 15, (short) 0);
                setScreen(20);
                aboutScrollY = 380;
                return;
            }
            switch (menuLayouts[menu][menuItem]) {
                case 0:
                    confirmKind = 3;
                    confirmOpen = true;
                    return;
                case 1:
                    // If any progress exists (offset 14 above 0), screen 30 is shown instead.
                    // Otherwise progress is reset to level 0 and saved, the defaults go back to 60
                    // health limit and 0 pages, and the difficulty menu opens in place.
                    if (readByte(saveData, 14) > 0) {
                        setScreen(30);
                        return;
                    }
                    currentLevel = 0;
                    writeByte(saveData, 14, currentLevel);
                    accessSaveData(true);
                    savedHeroHealth = 60;
                    savedHeroMaxHealth = 60;
                    savedPageCount = 0;
                    currentMenu = 4;
                    return;
                case 2:
                    overlayImage = null;
                    backgroundImage = null;
                    currentLevel = readByte(saveData, 14);
                    // A stored value of zero, as in a save that never finished a level, falls back
                    // to 60.
                    savedHeroHealth = (byte) readShort(saveData, 40);
                    if (savedHeroHealth == 0) {
                        savedHeroHealth = 60;
                    }
                    savedHeroMaxHealth = (byte) readShort(saveData, 42);
                    if (savedHeroMaxHealth == 0) {
                        savedHeroMaxHealth = 60;
                    }
                    savedPageCount = readShort(saveData, 44);
                    difficultyLevel = readByte(saveData, 8);
                    saveSlot = readByte(saveData, 10);
                    setScreen(9);
                    return;
                case 3:
                    pushMenu();
                    menuItem = 0;
                    // Level select lists every level when Actor.cheatMode is set; otherwise it lists
                    // the unlocked levels plus the next one.
                    if (Actor.cheatMode) {
                        levelScore = 13;
                    } else {
                        levelScore = readByte(saveData, 14) + 1;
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
                    confirmKind = 1;
                    confirmOpen = true;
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
                    confirmKind = 2;
                    confirmOpen = true;
                    return;
                case 23:
                    // Toggling resets screenFrames. Turning music off forgets the current track, and
                    // turning it on plays track 9 in menu 1 or track 0 elsewhere.
                    soundEnabled = !soundEnabled;
                    screenFrames = 0;
                    if (!soundEnabled) {
                        stopTrack();
                        activeTrack = -1;
                        return;
                    } else if (soundEnabled) {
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
                        setFlag(16);
                        writeByte(saveData, 10, saveSlot);
                        accessSaveData(true);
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
        sprites = new Animation[36];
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

    public static final void paintGameOver() {
        // For the first 60 frames the wave fade runs over the back buffer. After that the text
        // screen is drawn directly.
        if (screenFrames < 60) {
            drawFadeTransition(screenGraphics);
            return;
        }
        screenGraphics.setClip(0, 0, 240, 380);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 380);
        textFont.drawWrappedText(screenGraphics, getString(0, 43), 120, 190, Graphics.HCENTER | Graphics.VCENTER);
        drawSoftKeys("", getString(0, 16));
        if (isKeyPressed(0x50020)) {
            // Drops the back buffer; startFadeIn creates a new one when it is next needed.
            fadeImage = null;
            if (loadTextLines(6, 0, 44, 45)) {
                setScreen(21);
            } else if (ScreenLayout.isAvailable()) {
                setScreen(27);
            } else {
                setScreen(2);
            }
        }
    }

    private static void paintFinalFade() {
        drawFadeTransition(screenGraphics);
        // After 60 frames of waving, the level is unloaded and the game goes back to screen 25.
        // prepareFadeOut then redraws the text screen into fadeImage, which must still exist at
        // that point.
        if (screenFrames >= 60) {
            unloadLevel();
            currentLevel = 0;
            menuItem = 0;
            setScreen(25);
            prepareFadeOut();
        }
    }

    private static void startFadeIn() {
        if (fadeImage == null) {
            // Creates the back buffer once, then points both screenGraphics and Actor.canvas at it
            // so one game frame renders off-screen. The wave then starts flat and grows.
            fadeImage = Image.createImage(240, 380);
        }
        Actor.canvas = screenGraphics = fadeImage.getGraphics();
        paintGameScene();
        waveAmplitude = 0;
        wavePhase = 0;
        waveGrowing = true;
    }

    // Draws the back buffer line by line with a wave-shaped horizontal shift, wrapping around the edges.
    private static void drawFadeTransition(Graphics graphics) {
        Image backBuffer;
        if (waveGrowing) {
            wavePhase += 10;
        } else {
            wavePhase -= 10;
        }
        // Amplitude moves in steps of 8, so a full rise from 0 to 256 takes 32 frames, and it
        // stops at the limits.
        if (waveGrowing && waveAmplitude < 256) {
            waveAmplitude += 8;
        } else if (!waveGrowing && waveAmplitude > 0) {
            waveAmplitude -= 8;
        }
        backBuffer = fadeImage;
        for (int y = 0; y < 380; y++) {
            // The phase advances 8 per row and 10 per frame, so the wave both bends down the
            // screen and moves over time. The row's shift grows linearly with waveAmplitude.
            int shift = cos(y * 8 + wavePhase) * waveAmplitude * 30 >> 16;
            graphics.setClip(0, y, 240, 1);
            graphics.drawImage(backBuffer, shift, 0, Graphics.TOP | Graphics.LEFT);
            // Pixels pushed off one edge are redrawn on the other: a shift of 12 fills columns
            // 0-11 from the image placed at -228.
            if (shift > 0) {
                graphics.setClip(0, y, shift, 1);
                graphics.drawImage(backBuffer, shift - 240, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(shift + 240, y, -shift, 1);
                graphics.drawImage(backBuffer, shift + 240, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static final void prepareFadeOut() {
        Actor.canvas = screenGraphics = fadeImage.getGraphics();
        screenGraphics.setClip(0, 0, 240, 380);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 240, 380);
        // Draws the same text that paintGameOver shows, so the wave settles onto it as waveAmplitude
        // falls from 256.
        textFont.drawWrappedText(screenGraphics, getString(0, 43), 120, 190, Graphics.HCENTER | Graphics.VCENTER);
        waveAmplitude = 256;
        wavePhase = 320;
        waveGrowing = false;
    }

    private static void drawLetterbox(int unused) {
        // letterboxHeight moves toward letterboxTarget by 20 px each frame and snaps to it once the gap is
        // under 20.
        if (letterboxTarget != letterboxHeight) {
            int diff;
            if ((diff = letterboxTarget - letterboxHeight) > -20 && diff < 20) {
                letterboxHeight = letterboxTarget;
            } else {
                letterboxHeight += diff > 0 ? 20 : -20;
            }
        }
        screenGraphics.setClip(0, 0, 240, 380);
        // Equal black bars are drawn at the top and bottom, each letterboxHeight pixels high.
        if (letterboxHeight > 0) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 240, letterboxHeight);
            screenGraphics.fillRect(0, 380 - letterboxHeight, 240, letterboxHeight);
        }
    }

    private static void createPlayer() {
        healthFrameActor = null;
        healthFrameActor = new Actor();
        healthFrameActor.animation = sprites[18];
        // Chooses the player's starting animation from the health limit: 60, 80, or anything else.
        if (heroHealth == 60) {
            healthFrameActor.setAnim(12);
        } else if (heroHealth == 80) {
            healthFrameActor.setAnim(13);
        } else {
            healthFrameActor.setAnim(14);
        }
        healthFrameActor.posX = healthFrameActor.pixelY = 0;
        messageTimer = 0;
        Actor.level = -1;
        Actor.autoPlay = false;
        createCompanion();
        initDialog();
    }

    private static void drawMessage() {
        if (messageText != null && messageFrames != 0) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 340, 240, 40);
            textFont.drawWrappedText(screenGraphics, messageText, 120, 342, Graphics.HCENTER | Graphics.TOP);
            // A positive timer counts down and clears the message when it reaches 0. A negative
            // timer never changes, so the message stays until it is replaced.
            if (messageFrames > 0) {
                messageFrames--;
            }
            if (messageFrames == 0) {
                messageText = null;
            }
        }
    }

    private static void drawGameHud() {
        screenGraphics.setClip(0, 0, 240, 40);
        screenGraphics.setColor(0x4DD3EA);
        // A zero limit is reset to 60 before it is used as the divisor below.
        if (heroHealth == 0) {
            heroHealth = 60;
        }
        if (healthFrameActor.state == 27 || healthFrameActor.state == 28) {
            if (healthFrameActor.frameIndex == 1 && healthFrameActor.health == 0) {
                playTrack(10);
            }
            // When the state 27/28 animation ends, the health limit rises by 20, up to 100. Mana
            // rises by 20 only when that cap was not hit, so from 80 health both reach 100, but
            // from 100 neither changes.
            if (healthFrameActor.isAnimDone()) {
                heroHealth += 20;
                if (heroHealth > 100) {
                    heroHealth = 100;
                } else {
                    heroMaxHealth += 20;
                }
                Actor.vitals[1] = heroHealth;
                if (healthFrameActor.state == 27) {
                    healthFrameActor.setAnim(13);
                } else {
                    healthFrameActor.setAnim(14);
                }
            }
        }
        if (Actor.vitals[1] > heroHealth) {
            Actor.vitals[1] = heroHealth;
        }
        // The bar clip is vitals[1]*heroMaxHealth/heroHealth pixels wide, drawn over five 18-px
        // segments at a 21-px pitch. For example, 30*80/80 gives 30 px: the first segment full and
        // 9 px of the second.
        screenGraphics.setClip(35, 10, Actor.vitals[1] * heroMaxHealth / heroHealth, 5);
        for (int i = 0; i < 5; i++) {
            screenGraphics.fillRect(35 + i * 21, 10, 18, 5);
        }
        screenGraphics.setClip(0, 0, 240, 380);
        healthFrameActor.draw(0, 0);
        healthFrameActor.advanceFrame();
        if (effectsEnabled()) {
            drawGauge();
        }
        if (levelKinds[currentLevel] == 3) { // horse level
            sprites[28].drawAnimFrame(screenGraphics, 8, screenFrames % sprites[28].getFrameCount(8), 190, 20, 0, 0, 0);
            textFont.drawString(screenGraphics, counts[4] + "/30", 202, 10, Graphics.TOP | Graphics.LEFT);
        }
        drawWeaponIcon();
        drawMessage();
        if (screenId != 21) {
            if (swipeDown) {
                sprites[18].drawFrame(screenGraphics, 113, 20, 380, 0, 0, 0);
            } else {
                sprites[18].drawFrame(screenGraphics, 112, 20, 380, 0, 0, 0);
            }
        }
    }

    private static void drawWeaponIcon() {
        screenGraphics.setClip(0, 0, 240, 380);
        int iconFrame = 0;
        int remaining = Actor.selectedWeapon;
        // Counts halvings until zero, which is the position of the highest set bit: selectedWeapon 4
        // gives frame 3, 1 gives frame 1, and 0 gives frame 0.
        while (remaining > 0) {
            remaining /= 2;
            iconFrame++;
        }
        sprites[18].drawFrame(screenGraphics, iconFrame, 15, 40, 0, 0, 0);
        // The number beside the icon depends on the weapon: weapon4Ammo when selectedWeapon is 4,
        // weapon1Ammo when it is 1.
        if (Actor.selectedWeapon == 4) {
            textFont.drawString(screenGraphics, "" + Actor.weapon4Ammo, 40, 40, Graphics.HCENTER | Graphics.TOP);
        }
        if (Actor.selectedWeapon == 1) {
            textFont.drawString(screenGraphics, "" + Actor.weapon1Ammo, 39, 40, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void createCompanion() {
        ringActor = new Actor();
        ringActor.kind = 38;
        ringActor.animation = getSprites(18);
    }


    /**
     * Screen size in pixels; drawWrappedMap, the gauge and the full-screen fills use 240 and 380
     * as literals, so these must stay in step with them.
     */
    public static final int 	SCREEN_WIDTH 		= 240;
    public static final int 	SCREEN_HEIGHT 		= 380;

    /**
     * Tiles are square at 24 pixels; the drawing methods also use a literal 24 for source regions.
     */
    static final int 			TILE_HEIGHT 		= 24;
    static final int			TILE_WIDTH  		= 24;

    /**
     * Runs one menu frame; the companion's animation state is the menu state, and the shown
     * options and the accepted keys both depend on it.
     */
    private static void paintWeaponRing() {
        // The menu sits at screen point (120, 190); adding the camera turns it into the world
        // position the actor draws from.
        ringActor.posX = 120 + cameraX - 0;
        ringActor.pixelY = 190 + cameraY - 0;
        ringActor.renderAndUpdate();
        // State 2 is an intro animation that hands over to state 1 once it ends.
        if (ringActor.state == 2) {
            if (ringActor.isAnimDone()) {
                ringActor.setAnim(1);
            }
        } else {
            // States 1 and 4 to 11 show the menu; bits 1, 2 and 4 of Actor.abilityFlags each unlock
            // one option and its label.
            if (ringActor.state == 1 || ringActor.state >= 4 && ringActor.state <= 11) {
                sprites[18].drawFrame(screenGraphics, 0, 118, 220, 0, 0, 0);
                textFont.drawString(screenGraphics, getString(0, 87), 120, 275, Graphics.HCENTER | Graphics.TOP);
                textFont.drawString(screenGraphics, getString(0, 34), 120, 250, Graphics.HCENTER | Graphics.TOP);
                if ((Actor.abilityFlags & 1) != 0) {
                    sprites[18].drawFrame(screenGraphics, 1, 150, 190, 0, 0, 0);
                    textFont.drawString(screenGraphics, getString(0, 36), 155, 160, Graphics.TOP | Graphics.LEFT);
                }
                if ((Actor.abilityFlags & 2) != 0) {
                    sprites[18].drawFrame(screenGraphics, 2, 87, 190, 0, 0, 0);
                    textFont.drawString(screenGraphics, getString(0, 37), 85, 160, Graphics.TOP | Graphics.RIGHT);
                }
                if ((Actor.abilityFlags & 4) != 0) {
                    sprites[18].drawFrame(screenGraphics, 3, 120, 157, 0, 0, 0);
                    textFont.drawString(screenGraphics, getString(0, 35), 120, 120, Graphics.HCENTER | Graphics.TOP);
                }

                // Key masks pick options only while the matching abilityFlags bit is set, except
                // mask 33024, which always selects state 6.
                if (ringActor.state == 1 || ringActor.state >= 4 && ringActor.state <= 7) {
                    if (isKeyPressed(16388) && (Actor.abilityFlags & 4) != 0) {
                        ringActor.setAnim(4);
                    } else if (isKeyPressed(4112) && (Actor.abilityFlags & 2) != 0) {
                        ringActor.setAnim(5);
                    } else if (isKeyPressed(33024)) {
                        ringActor.setAnim(6);
                    } else if (isKeyPressed(8256) && (Actor.abilityFlags & 1) != 0) {
                        ringActor.setAnim(7);
                    }
                }
                if (ringActor.state >= 4 && ringActor.state <= 7) {
                    // Confirming maps the highlighted state to an anchorSprite mode (4 to 4, 5 to
                    // 2, 6 to 0, 7 to 1).
                    if (isKeyPressed(65568)) {
                        if (ringActor.state == 4) {
                            anchorSprite.requestMode(4);
                        } else if (ringActor.state == 5) {
                            anchorSprite.requestMode(2);
                        } else if (ringActor.state == 6) {
                            anchorSprite.requestMode(0);
                        } else if (ringActor.state == 7) {
                            anchorSprite.requestMode(1);
                        }
                        // Adds 4 to reach the confirm animation, for example state 5 plays
                        // animation 9.
                        ringActor.setAnim(ringActor.state + 4);
                    }
                }
                // Because && binds tighter than ||, this leaves either when a confirm animation (8
                // to 11) has finished or when key mask 1 is pressed in a choosing state; state 3
                // then closes the menu.
                if (ringActor.state >= 8 && ringActor.state <= 11 && ringActor.isAnimDone() || (ringActor.state == 1 || ringActor.state >= 4 && ringActor.state <= 7) && isKeyPressed(1)) {
                    ringActor.setAnim(3);
                    return;
                }
            } else if (ringActor.state == 3 && ringActor.isAnimDone()) {
                // The anchor actor is stopped before play resumes on screen 8.
                anchorSprite.velY = 0;
                anchorSprite.velX = 0;
                setScreen(8);
            }
        }
    }

    /**
     * Must run before paintPagePickup, which reads pageActor without a null check.
     */
    private static void initDialog() {
        pageActor = new Actor();
        pageActor.animation = getSprites(18);
    }

    private static void paintPagePickup() {
        pageActor.posX = 120 + cameraX;
        pageActor.pixelY = 190 + cameraY;
        pageActor.renderAndUpdate();

        // The pageActor state drives the dialog: 21 opens the next page, 23 to 26 are pages, and
        // 22 closes.
        switch (pageActor.state) {
            case 21: {
                if (pageActor.isAnimDone()) {
                    // Page animations are numbered from 23, so pageCount 0 to 3 shows animations
                    // 23 to 26.
                    pageActor.setAnim(23 + pageCount);
                    pageCount++;
                }
                return;
            }
            case 22: {
                if (pageActor.isAnimDone()) {
                    setScreen(8);
                }
                return;
            }
            case 23:
            case 24:
            case 25:
            case 26: {
                if (pageActor.isAnimDone()) {
                    // Every finished page plays closing animation 22.
                    pageActor.setAnim(22);
                    // After the fourth page key 8 can open text block 63 on screen 21; with or
                    // without the key, healthFrameActor is set from difficulty and the page count is
                    // reset.
                    if (pageCount == 4) {
                        if (isExtraFlagClear(8)) {
                            setExtraFlag(8);
                            if (loadTextLines(0, 0, 63, -1)) {
                                setScreen(21);
                            }
                        }
                        if (heroHealth == 60) {
                            healthFrameActor.setAnim(27);
                        } else if (heroHealth == 80) {
                            healthFrameActor.setAnim(28);
                        }
                        pageCount = 0;
                        return;
                    }
                    // On the earlier pages key 4 opens text block 62 on screen 21 instead.
                    if (isExtraFlagClear(4)) {
                        setExtraFlag(4);
                        if (loadTextLines(0, 0, 62, -1)) {
                            setScreen(21);
                            return;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * 绘制角色的血条和进度条
     */
    private static void drawHealthBars(Actor actor) {
        // Main energy bar: width is energy*157/450, so energy 300 gives 47100/450 = 104 pixels;
        // below 45 it blinks red and white on screenFrames parity, below 225 it is yellow, otherwise
        // green.
        if (actor.kind == 33 && actor.state != 17 && actor.state != 0 && !isScriptRunning() && screenId == 8) {
            sprites[18].drawFrame(screenGraphics, 4, 130, 302, 0, 0, 0);
            if (actor.hitCount < 45) {
                screenGraphics.setColor(screenFrames % 2 == 0 ? 0xff0000 : 0xffffff);
                screenGraphics.fillRect(53, 298, actor.hitCount * 157 / (45 * 10), 4);
            } else if (actor.hitCount < 45 * 5) {
                screenGraphics.setColor(0xffff00);
                screenGraphics.fillRect(53, 298, actor.hitCount * 157 / (45 * 10), 4);
            } else {
                screenGraphics.setColor(0x00ff00);
                screenGraphics.fillRect(53, 298, actor.hitCount * 157 / (45 * 10), 4);
            }
            sprites[18].drawFrame(screenGraphics, 93, 22, 292, 0, 0, 0);
        }
        // This check is separate from the kind 33 check above; from here on the kinds form one
        // else-if chain, so at most one of the following bars is drawn.
        if (actor.kind == 21) {
            // The energy bar is hidden in state 17 on floor 0 and in state 27 on floor 1.
            if ((actor.rangeTop == 0 && actor.state != 17 || actor.rangeTop == 1 && actor.state != 27) && !isScriptRunning()) {
                sprites[18].drawFrame(screenGraphics, 4, 130, 302, 0, 0, 0);
                if (actor.hitCount < 45) {
                    screenGraphics.setColor(screenFrames % 2 == 0 ? 0xff0000 : 0xffffff);
                    screenGraphics.fillRect(53, 298, actor.hitCount * 157 / (45 * 10), 4);
                } else if (actor.hitCount < 45 * 5) {
                    screenGraphics.setColor(0xffff00);
                    screenGraphics.fillRect(53, 298, actor.hitCount * 157 / (45 * 10), 4);
                } else {
                    screenGraphics.setColor(0x00ff00);
                    screenGraphics.fillRect(53, 298, actor.hitCount * 157 / (45 * 10), 4);
                }
                sprites[18].drawFrame(screenGraphics, 92, 22, 292, 0, 0, 0);
            }
            if (actor.rangeTop == 0 && actor.state == 19) {
                // Struggle bar, 102 pixels wide, centred on the midpoint between the actor and
                // the anchor actor.
                int x = (actor.posX + anchorSprite.posX) / 2 - cameraX + 0 - 50;
                int y = actor.pixelY - 80 - cameraY + 0;
                // Fill of alertLevel2*100/40 pixels, so alertLevel2 of 20 fills 50 of the 100
                // inner pixels.
                int l = Actor.alertLevel2 * 100 / (10 * 4);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(x, y, 102, 5);
                // 条从靠近主角的一侧开始增长
                if (anchorSprite.posX > actor.posX) {
                    screenGraphics.setColor(0xff0000);
                    screenGraphics.fillRect(x + 1, y + 1, l, 4);
                } else {
                    screenGraphics.setColor(0xff0000);
                    // The right-aligned fill keeps the bar's end at x + 100 while l grows.
                    screenGraphics.fillRect(x + 100 - l + 1, y + 1, l, 4);
                }
            }
        } else if (actor.kind == 34 && Actor.engageMode == 2) {
            sprites[18].drawFrame(screenGraphics, 92, 22, 292, 0, 0, 0);
            sprites[18].drawFrame(screenGraphics, 4, 130, 302, 0, 0, 0);
            if (actor.hitCount < 40) {
                screenGraphics.setColor(screenFrames % 2 == 0 ? 0xff0000 : 0xffffff);
                screenGraphics.fillRect(53, 298, actor.hitCount * 157 / (40 * 10), 4);
            } else if (actor.hitCount < 40 * 5) {
                screenGraphics.setColor(0xffff00);
                screenGraphics.fillRect(53, 298, actor.hitCount * 157 / (40 * 10), 4);
            } else {
                screenGraphics.setColor(0x00ff00);
                screenGraphics.fillRect(53, 298, actor.hitCount * 157 / (40 * 10), 4);
            }
        } else if (actor.kind == 0 && (actor.state == 137 || actor.state == 152 && actor.target != null)) {
            int[] bounds = actor.bounds;
            screenGraphics.setColor(0xffffff);
            if (actor.state == 152) {
                screenGraphics.drawRect(bounds[0] - cameraX, bounds[1] - cameraY + 8, 42, 5);
                screenGraphics.setColor(0xff0000);
                // The fill equals alertLevel2 in pixels, inside a 42-pixel frame; state 152 draws
                // it below the bounds top, state 137 above.
                screenGraphics.fillRect(bounds[0] - cameraX + 1, bounds[1] - cameraY + 9, Actor.alertLevel2 * 40 / 40, 4);
            } else {
                screenGraphics.drawRect(bounds[0] - cameraX, bounds[1] - cameraY - 20, 42, 5);
                screenGraphics.setColor(0xff0000);
                screenGraphics.fillRect(bounds[0] - cameraX + 1, bounds[1] - cameraY - 19, Actor.alertLevel2 * 40 / 40, 4);
            }
        } else if (actor.kind == 4 && actor.state == 48) {
            screenGraphics.setColor(0x7f7f7f);
            screenGraphics.fillRect(80, 80, 120, 4);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(80 - 1, 80 - 1, 121, 5);
            screenGraphics.setColor(0x00d800);
            // Progress is timer*120/rangeLeft (the wait state 46 starts); rangeLeft must be non-zero.
            screenGraphics.fillRect(80, 80, actor.timer * 120 / actor.rangeLeft, 4);
            actor.animation.drawFrame(screenGraphics, 0, 80, 60, 0, 0, 0);
        } else if (actor.kind == 4 && actor.state == 38 || actor.kind == 4 && actor.state == 73 || actor.kind == 25 && (actor.state == 9 || actor.state == 11)) {
            int x = actor.bounds[0] - cameraX;
            int y = actor.bounds[1] - cameraY - 20;
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(x, y, 42, 5);
            screenGraphics.setColor(0xff0000);
            // alertLevel2 of 40 fills the 40-pixel inner width.
            screenGraphics.fillRect(x + 1, y + 1, Actor.alertLevel2 * 40 / (10 * 4), 4);
        } else if (actor.kind == 11 && actor.alertLevel == 1 && actor.state != 24 && actor.state != 21 && actor.state != 0) {
            int y = actor.bounds[1] - cameraY - 10 + 0;
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(actor.posX - 20 - cameraX, y, 41, 5);
            // The bar stays green above half of the per-difficulty limit in Actor.energyHigh,
            // and its width is energy*40 over that limit.
            if (actor.hitCount > Actor.energyHigh[difficultyLevel] >> 1) {
                screenGraphics.setColor(0x00ff00);
            } else {
                screenGraphics.setColor(screenFrames % 2 == 0 ? 0xff0000 : 0xffffff);
            }
            screenGraphics.fillRect(actor.posX - 20 - cameraX + 1, y + 1, actor.hitCount * 40 / Actor.energyHigh[difficultyLevel], 4);
        } else if (actor.kind == 32 && actor.alertLevel == 1) {
            int x = actor.bounds[0] - cameraX;
            int y = actor.bounds[1] - cameraY - 10 + 0;
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(x, y, 41, 5);
            // Same as the bar above, with the limit taken from Actor.energyMid.
            if (actor.hitCount > Actor.energyMid[difficultyLevel] >> 1) {
                screenGraphics.setColor(0x00ff00);
            } else {
                screenGraphics.setColor(screenFrames % 2 == 0 ? 0xff0000 : 0xffffff);
            }
            screenGraphics.fillRect(x + 1, y + 1, actor.hitCount * 40 / Actor.energyMid[difficultyLevel], 4);
        } else if (actor.kind == 22 && actor.state == 1 && actor.timer > 0) {
            screenGraphics.setColor(0x7f7f7f);
            screenGraphics.fillRect(80, 100, 80, 4);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(80 - 1, 100 - 1, 81, 5);
            screenGraphics.setColor(0x00d800);
            // A 90-tick timer shown on 80 pixels, so 45 ticks give 40 pixels.
            screenGraphics.fillRect(80, 100, actor.timer * 80 / 90, 4);
            sprites[18].drawFrame(screenGraphics, 22, 80, 100, 0, 0, 0);
        } else if (actor.kind == 39 && Actor.playerOverlap) {
            // 全屏白色闪光，只绘制一次
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, 0, 240, 380);
            Actor.playerOverlap = false;
        } else if (actor.kind == 27 && actor.state == 2) {
            screenGraphics.setColor(0xffffff);
            // Whites out everything from the actor's screen Y down.
            screenGraphics.fillRect(0, actor.pixelY - cameraY, 240, 380);
        } else if (actor.kind == 14 && actor.state == 32 && Actor.level >= 0) {
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(anchorSprite.bounds[0] - cameraX, anchorSprite.bounds[1] - cameraY - 20, 42, 5);
            // Blue partial fill until the presses (Actor.level) reach meterBase + 15, where the
            // bite lets go (meter = meterBase - level <= -15), then a full 41-pixel yellow bar.
            if (Actor.level < Game.meterBase + 15) {
                screenGraphics.setColor(0x3068ff);
                screenGraphics.fillRect(anchorSprite.bounds[0] - cameraX + 1, anchorSprite.bounds[1] - cameraY - 19, Actor.level * 40 / (Game.meterBase + 15), 4);
            } else {
                screenGraphics.setColor(0xffff00);
                screenGraphics.fillRect(anchorSprite.bounds[0] - cameraX + 1, anchorSprite.bounds[1] - cameraY - 19, 41, 4);
            }
        }
    }

    /**
     * 绘制右侧的能量槽
     */
    private static void drawGauge() {
        // The first call builds the gauge actor and resets the scale values.
        if (gaugeActor == null) {
            gaugeActor = new Actor();
            gaugeActor.animation = getSprites(18);
            gaugeActor.setAnim(18);
            gaugeActor.posX = 220;
            gaugeActor.pixelY = 200;
            gaugeHeight = 100;
            gaugeMax = 280;
        }
        screenGraphics.setClip(0, 0, 240, 380);
        gaugeActor.draw(0, 0);
        gaugeActor.advanceFrame();
        if (gaugeActor.state == 19) {
            // 槽在动画播放期间逐步扩展
            int frames = gaugeActor.animation.getFrameCount(19);
            // The animation grows the gauge in equal integer steps; with 10 frames the height
            // rises by 2 and the scale by 7 each frame.
            gaugeHeight += 25 / frames;
            gaugeMax += 70 / frames;
            Actor.actionTimer += 70 / frames;
            if (gaugeActor.isAnimDone()) {
                gaugeActor.setAnim(20);
                // The end values are set outright, since integer steps can fall short (10 steps of
                // 2 reach only 120, not 125).
                gaugeHeight = 125;
                Actor.actionTimer = 350;
                gaugeMax = 350;
            }
        }
        // Height in pixels is actionTimer*gaugeHeight/gaugeMax; 175*125/350 gives 62, which is
        // above 41 but not above 83, so the bar is yellow.
        int h = Actor.actionTimer * gaugeHeight / gaugeMax;
        if (h > gaugeHeight * 2 / 3) {
            screenGraphics.setColor(0x00ff00);
        } else if (h > gaugeHeight / 3) {
            screenGraphics.setColor(0xffff00);
        } else {
            screenGraphics.setColor(0xff0000);
        }
        // The bar grows upward from y 195.
        screenGraphics.fillRect(223, 195 - h, 3, h);
    }

    /**
     * Loads the stage tile sheets for currentLevel; kind 2 does it all in step 0, other kinds
     * spread it over steps 0 to 3, called in that order because step 0 opens the resource that
     * step 1 closes.
     */
    private static void loadStage(int step) throws Exception {
    	if(levelKinds[currentLevel] == 2) {
    		if(step == 0) {
		   		openResource("/17");
		        bottomTiles = loadSprites(levelThemes[currentLevel * 2 + 0]);
		        upperTiles = loadSprites(levelThemes[currentLevel * 2 + 1]);
		        paletteSheet = loadSprites(8);
		        // Setting fullRedraw makes the next map update repaint the whole buffer with the
		        // new tiles.
		        fullRedraw = true;
		        closeResource();
		        
		        byte frame = levelNightFlags[currentLevel * 2 + 0];
		        // palette is set before buildTintedPalette, which reads the bottom palette
		        // through it.
		        bottomTiles.palette = frame;
		        bottomTiles.buildImages(frame,0,-1,-1);
		        buildTintedPalette();
		        
		        frame = levelNightFlags[currentLevel * 2 + 1];
		        upperTiles.palette = frame;
		        upperTiles.buildImages(frame,0,-1,-1);
		        // Only the one built image of the upper sheet is kept as upperTileImage; the sheet
		        // itself is dropped.
		        upperTiles.releaseRawData();
		        upperTileImage = upperTiles.images[frame][0];
		        upperTiles = null;
		    }
    	} else {
    		if(step == 0) {
    			openResource("/17");
    	        bottomTiles = loadSprites(levelThemes[currentLevel * 2 + 0]);
    		} else if(step == 1) {
    	        upperTiles = loadSprites(levelThemes[currentLevel * 2 + 1]);
    	        fullRedraw = true;
    	        closeResource();
		    } else if(step == 2) {
		    	byte frame = levelNightFlags[currentLevel * 2 + 0];
		    	bottomTiles.palette = frame;
		        bottomTiles.buildImages(frame,0,-1,-1);
		        bottomTiles.releaseRawData();
		    } else if(step == 3) {
		        byte frame = levelNightFlags[currentLevel * 2 + 1];
		        upperTiles.palette = frame;
		        upperTiles.buildImages(frame,0,-1,-1);
		        upperTiles.releaseRawData();
		        upperTileImage = upperTiles.images[frame][0];
		        upperTiles = null;
		    }
    	}
        System.gc();
    }
    
    private static void releaseTileImage() {
		upperTileImage = null;
		System.gc();
    }
    
    /**
     * Brightens base against tint as base*256/(255-tint), capped at 255: base 64 and tint 127 give
     * 16384/128 = 128, while base 100 and tint 155 give 256, capped to 255; tint of 255 returns 255
     * at once, so the division never divides by zero.
     */
    private static int blendChannel(int base, int tint) {
        if (tint == 0xff) {
            return 0xff;
        } else {
            int t = (base << 8) / (0xff - tint);
            if (t > 0xff) {
                t = 0xff;
            }
            return t;
        }
    }
    
    /**
     * 用调色板中的每种颜色对底层图块的颜色进行混合
     */
    private static void buildTintedPalette() {
        // One row per colour of palette sheet 0, each row the same length as the bottom palette.
        int[] pixel = bottomTiles.palettes[bottomTiles.palette];
        int[] color = paletteSheet.palettes[0];
        tintedPalette = new int[color.length][];
        for (int c = 0; c < tintedPalette.length; c++) {
            tintedPalette[c] = new int[pixel.length];
        }
        for (int i = 0; i < tintedPalette.length; i++) {
            for (int j = 0; j < pixel.length; j++) {
                // Alpha comes from the bottom pixel; only the RGB channels are blended.
                int a = pixel[j] & 0xff000000;
                int r = blendChannel((pixel[j] & 0xff0000) >> 16, (color[i] & 0xff0000) >> 16) << 16;
                int g = blendChannel((pixel[j] & 0xff00) >> 8, (color[i] & 0xff00) >> 8) << 8;
                int b = blendChannel(pixel[j] & 0xff, color[i] & 0xff);
                tintedPalette[i][j] = a | r | g | b;
            }
        }
    }

    private static void initBackBuffer() {
        if (bufferImage == null) {
            // Width 240 + 24 gives one spare column, and height 408 is 17 rows; these numbers are
            // repeated as literals in drawWrappedMap and redrawTiles.
            bufferImage = Image.createImage(SCREEN_WIDTH + TILE_WIDTH, 408);
            bufferCells = new int[SCREEN_WIDTH / TILE_WIDTH + 1][17];
        }
        if (bufferGraphics == null) {
            bufferGraphics = bufferImage.getGraphics();
        }
        fullRedraw = true;
    }

    /**
     * Brings the ring buffer up to date for camera (tx, ty) and then copies it to the screen.
     */
    private static void updateMapView(int tx, int ty) {
        // Integer division rounds toward zero, so a negative ty is moved back one tile first: ty
        // -10 becomes -34, giving row -1, where it would otherwise give row 0 and leave the
        // partial row above unpainted.
        if (ty < 0) {
            ty -= TILE_HEIGHT;
        }
        int x1 = tx / TILE_WIDTH;
        int x2 = (tx + SCREEN_WIDTH - 1) / TILE_WIDTH;
        int y1 = ty / TILE_HEIGHT;
        int y2 = (ty + SCREEN_HEIGHT - 1) / TILE_HEIGHT;
        if (ty < 0) {
            ty += TILE_HEIGHT;
        }
        int rowX1 = x1;
        int rowX2 = x2;
        // Only the first column is clamped; x2 is left as computed.
        if (x1 < 0) {
            x1 = rowX1 = 0;
        } else if (x1 > topMapColumns - 1) {
            x1 = topMapColumns - 1;
        }
        // Negative rows are kept only for kind 3 levels, whose rows wrap.
        if (y1 < 0 && levelKinds[currentLevel] != 3) {
            y1 = 0;
        } else if (y1 > topMapRows - 1) {
            y1 = topMapRows - 1;
        }
        // 只重绘新进入视野的图块，范围不重叠时全部重绘
        if (!fullRedraw) {
            if (x1 != drawnFirstCol || x2 != drawnLastCol) {
                if (x2 >= drawnFirstCol && x1 <= drawnLastCol) {
                    // With overlapping column ranges only the newly exposed columns are painted at
                    // full height, and rowX1 or rowX2 is narrowed so the row pass below does not paint
                    // them again; for example, a move from columns 0 to 10 to columns 1 to 11
                    // paints only column 11.
                    if (x1 < drawnFirstCol) {
                        rowX1 = drawnFirstCol;
                        redrawTiles(x1, y1, drawnFirstCol - 1, y2);
                    } else if (x2 > drawnLastCol) {
                        rowX2 = drawnLastCol;
                        redrawTiles(drawnLastCol + 1, y1, x2, y2);
                    }
                } else {
                    fullRedraw = true;
                }
            }
            if (!fullRedraw) {
                if (y1 != drawnFirstRow || y2 != drawnLastRow) {
                    // Rows work the same way over the old columns; ranges that do not overlap fall
                    // back to a full repaint.
                    if (y2 >= drawnFirstRow && y1 <= drawnLastRow) {
                        if (y1 < drawnFirstRow) {
                            redrawTiles(rowX1, y1, rowX2, drawnFirstRow - 1);
                        } else if (y2 > drawnLastRow) {
                            redrawTiles(rowX1, drawnLastRow + 1, rowX2, y2);
                        }
                    } else {
                        fullRedraw = true;
                    }
                }
            }
        }
        if (fullRedraw) {
            fullRedraw = false;
            redrawTiles(x1, y1, x2, y2);
        }
        // The range is stored for the next frame's comparison.
        drawnFirstCol = x1;
        drawnFirstRow = y1;
        drawnLastCol = x2;
        drawnLastRow = y2;
        drawWrappedMap(tx, ty);
    }

    private static void redrawTiles( int tx1, int ty1, int tx2, int ty2) {
        for (int ty = ty1; ty <= ty2; ty++) {
            // The ring row is ty % 17; rty is the map row read from the tile arrays.
            int bty = ty % 17;
            int rty;
            if (scrollSegment < 0) {
                rty = ty;
            } else {
                // 循环地图：每 20 行切换一次地图段
                if (ty < segmentTopRow) {
                    prevScrollSegment = scrollSegment;
                    if (repeatSegment >= 0 && repeatSegment <= scrollSegment) {
                        pendingSegmentMoves += scrollSegment - repeatSegment + 1;
                        scrollSegment = repeatSegment;
                    } else {
                        scrollSegment++;
                    }
                    segmentTopRow -= 20;
                }
                if (ty >= segmentTopRow && ty < segmentTopRow + 20) {
                    // Segment k reads map rows from the bottom upward: with topMapRows 100 and
                    // scrollSegment 0, row 85 reads 5 + (5-1-0)*20 = 85.
                    rty = ty % 20 + (topMapRows / 20 - 1 - scrollSegment) * 20;
                } else {
                    rty = ty % 20 + (topMapRows / 20 - 1 - prevScrollSegment) * 20;
                }
                // A negative source row is folded into 0 to 19.
                if (rty < 0) {
                    rty %= 20;
                    if (rty < 0) {
                        rty += 20;
                    }
                }
            }
            for (int tx = tx1; tx <= tx2; tx++) {
                int btx = tx % 11;
                if (levelKinds[currentLevel] == 3) {
                    // Kind 3 rows can be negative, so the ring row is moved into 0 to 16 before it
                    // is stored.
                    if (bty < 0) {
                        bty += 17;
                    }
                    bufferCells[btx][bty] = tx + rty * topMapColumns;
                }
                drawTopTile(bufferGraphics, btx * TILE_WIDTH, bty * TILE_HEIGHT, tx + rty * topMapColumns);
            }
        }
    }

    /**
     * Draws tiles straight onto the screen without the ring buffer; kind 3 looks the map index up
     * in bufferCells, so redrawTiles must have filled those cells first.
     */
    private static void drawMap(int x, int y) {
        if (y < 0) {
            y -= TILE_HEIGHT;
        }
        int x1 = x / TILE_WIDTH;
        int y1 = y / TILE_HEIGHT;
        int x2 = (x + SCREEN_WIDTH - 1) / TILE_WIDTH;
        int y2 = (y + SCREEN_HEIGHT - 1) / TILE_HEIGHT;
        setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (y < 0) {
            y += TILE_HEIGHT;
        }
        // The first column can start off-screen: x 30 gives column 1 at -6.
        int tx = x1 * TILE_WIDTH - x;
        for (int j = x1; j <= x2; j++) {
            int ty = y1 * TILE_HEIGHT - y + 0;
            for (int i = y1; i <= y2; i++) {
                if (levelKinds[currentLevel] == 3) {
                    int ringRow = i % 17;
                    if (ringRow < 0) {
                        ringRow += 17;
                    }
                    drawBottomTile(screenGraphics, tx, ty, bufferCells[j % 11][ringRow]);
                } else if (levelKinds[currentLevel] == 2) {
                    drawTile(screenGraphics, tx, ty, j + i * mapColumns);
                } else {
                    drawBottomTile(screenGraphics, tx, ty, j + i * mapColumns);
                }
                ty += TILE_HEIGHT;
            }
            tx += TILE_WIDTH;
        }
    }

    /**
     * 把环形后台缓冲区按最多四块拼接到屏幕上
     */
    private static void drawWrappedMap(int rx, int ry) {
        // Negative camera Y is folded into the buffer height; the % 408 below maps a result of
        // exactly 408 back to 0.
        if (ry < 0) {
            ry = ry % 408 + 408;
        }
        int tx = rx % 264;
        int ty = ry % 408;
        int tx2 = (rx + 240) % 264;
        int ty2 = (ry + 380) % 408;
        // When the right or bottom edge of the window wraps past the buffer edge, the view is
        // split: rx 100 gives tx 100 and tx2 76, so 164 columns come from x 100 and 76 from x 0,
        // placed at screen x 164.
        if (tx2 > tx) {
            if (ty2 > ty) {
                blitBackBuffer(tx, ty, 240, 380, 0, 0);
            } else {
                blitBackBuffer(tx, ty, 240, 380 - ty2, 0, 0);
                blitBackBuffer(tx, 0, 240, ty2, 0, 380 - ty2);
            }
        } else if ( ty2 > ty) {
            blitBackBuffer(tx, ty, 240 - tx2, 380, 0, 0);
            blitBackBuffer(0, ty, tx2, 380, 240 - tx2, 0);
        } else {
            blitBackBuffer(tx, ty, 240 - tx2, 380 - ty2, 0, 0);
            blitBackBuffer(tx, 0, 240 - tx2, ty2, 0, 380 - ty2);
            blitBackBuffer(0, ty, tx2, 380 - ty2, 240 - tx2, 0);
            blitBackBuffer(0, 0, tx2, ty2, 240 - tx2, 380 - ty2);
        }
    }

    /**
     * Clips to the destination rectangle (destX, destY, width, height) and draws the whole buffer
     * shifted so that source point (srcX, srcY) lands at (destX, destY).
     */
    private static void blitBackBuffer(int srcX, int srcY, int width, int height, int destX, int destY) {
        setClipRect(destX, destY, width, height);
        screenGraphics.drawImage(bufferImage, destX - srcX, destY - srcY, 0);
    }

    private static void drawTopTile(Graphics g, int dx, int dy, int idx) {
        // An index of 0xff marks an empty cell, which is skipped.
        if ((topTileMap[idx] & 0xff) != 0xff) {
            int mod = 0;
            int tileIdx = topTileMap[idx] & 0xff;
            // 每个图块占 2 位翻转标志，4 个图块一个字节
            int flip = (topTileFlips[idx >> 2] & 0xff) >> (3 - (idx & 3) << 1) & 3;
            if (flip != 0) {
                // Bit 1 gives transform 2 (mirror) and bit 2 gives 1 (mirror and rotate by 180, a
                // vertical flip); both together give 3, a 180-degree rotation.
                if ((flip & 1) != 0) {
                    mod = 2;
                }
                if ((flip & 2) != 0) {
                    mod |= 1;
                }
            }
            // Tiles are laid out in rows across upperTileImage: with a width of 240, tile 13 is at 312
            // % 240 = 72, 312 / 240 * 24 = 24.
            int sx = tileIdx * 24 % upperTileImage.getWidth();
            int sy = tileIdx * 24 / upperTileImage.getWidth() * 24;
            g.drawRegion(upperTileImage, sx, sy, 24, 24, mod, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawBottomTile(Graphics g, int dx, int dy, int idx) {
        // An out-of-range index is logged and screenId is set to 11.
        if (idx < 0 || idx >= bottomTileMap.length) {
            System.out.println(new StringBuffer().append("invalid bottom map index : ").append(idx).toString());
            screenId = 11;
        }
        if ((bottomTileMap[idx] & 0xff) != 0xff) {
            int mod = 0;
            int tileIdx = bottomTileMap[idx] & 0xff;
            int flip = (bottomTileFlips[idx >> 2] & 0xff) >> (3 - (idx & 3) << 1) & 3;
            if (flip != 0) {
                if ((flip & 1) != 0) {
                    mod = 2;
                }
                if ((flip & 2) != 0) {
                    mod |= 1;
                }
            }
            // Bottom tiles are separate 24-pixel images in the current palette, so the whole image
            // is drawn.
            g.drawRegion(bottomTiles.images[bottomTiles.palette][tileIdx], 0, 0, 24, 24, mod, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }


	private static final int BUFFER_SIZE = 512;

	/**
	 * Draws one 24x24 map cell at pixel (x, y). Tile byte 255 leaves the cell empty. Otherwise the
	 * cell is either blended with its overlay tile or drawn straight from the tile image.
	 */
	private static void drawTile(final Graphics graphics, final int x, final int y, final int index) {
		if (index < 0 || index >= bottomTileMap.length) {
			System.out.println("invalid bottom map index : " + index);
			screenId = 11;
		}
		if ((bottomTileMap[index] & 0xff) != 255) {
			int transform = 0;
			final int tile = bottomTileMap[index] & 0xff;
			// 每字节存4个图块的2位翻转标志
			final int flip = (bottomTileFlips[index >> 2] & 0xff) >> (3 - (index & 3) << 1) & 3;
			// These are the MIDP Sprite transform values. Bit 1 gives TRANS_MIRROR (2), bit 2
			// gives TRANS_MIRROR_ROT180 (1), and both give 3, which is TRANS_ROT180, a flip on
			// both axes.
			if (flip != 0) {
				if ((flip & 1) != 0) {
					transform = 2;
				}
				if ((flip & 2) != 0) {
					transform |= 1;
				}
			}
			// A clear high bit means the overlay is shown. setOverlayHidden sets this bit to force
			// the plain draw below.
			if ((overlayTileMap[index] & 0x80) != 128) {
				System.arraycopy(bottomTiles.getPixels(tile, flip), 0, basePixels, 0, 576);
				final int overlayTile = overlayTileMap[index] & 0xff;
				final int overlayFlip = (overlayTileFlips[index >> 2] & 0xff) >> (3 - (index & 3) << 1) & 3;
				System.arraycopy(paletteSheet.getPixels(overlayTile, overlayFlip), 0, overlayPixels, 0, 576);
				// 通过颜色表把底层与覆盖层的像素合成
				boolean hasAlpha = false;
				for (int i = 0; i < 576; i++) {
					// tintedPalette is indexed by the overlay colour byte first and the base colour
					// byte second.
					blendedPixels[i] = tintedPalette[overlayPixels[i] & 0xff][basePixels[i] & 0xff];
					if ((blendedPixels[i] & 0xff000000) != 0xff000000) {
						hasAlpha = true;
					}
				}
				// Alpha processing is requested only when some blended pixel is not fully opaque.
				graphics.drawRGB(blendedPixels, 0, 24, x, y, 24, 24, hasAlpha);
				return;
			}
			graphics.drawRegion(bottomTiles.images[bottomTiles.palette][tile], 0, 0, 24, 24, transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * area holds pixel left, top, right and bottom. It is widened by one tile on each side. For
	 * example {48, 24, 96, 72} covers columns 1..4 and rows 0..3. Cells whose overlay byte is -1
	 * are left untouched.
	 */
	public static final void setOverlayHidden(final int[] area, final boolean hidden) {
		if (overlayTileMap == null) {
			return;
		}
		for (int col = area[0] / 24 - 1; col < area[2] / 24 + 1; col++) {
			for (int row = area[1] / 24 - 1; row < area[3] / 24 + 1; row++) {
				final int index = col + row * mapColumns;
				if (index >= 0 && index < overlayTileMap.length && overlayTileMap[index] != -1) {
					if (hidden) {
						overlayTileMap[index] |= 0x80;
					} else {
						overlayTileMap[index] &= ~0x80;
					}
				}
			}
		}
	}

	/**
	 * Sends message 10, with the source's position, to every other actor of kind 1 whose alertLevel is
	 * 0 or 1. The return value is always 0.
	 */
	public static final int alertActors(final Actor source) {
		for (int i = 0; i < numActors; i++) {
			if (actors[i] != null && actors[i] != source && actors[i].kind == 1 && actors[i].alertLevel <= 1) {
				actors[i].onEvent(10, source.posX, source.pixelY, source);
			}
		}
		return 0;
	}

	/**
	 * Setting recordIndex to -98 marks the actor as having no saved record. Freed slots are reused
	 * last-in first-out before the array is extended. When all maxActors slots are used, the
	 * actor is dropped without notice.
	 */
	public static final void addActor(final Actor actor) {
		actor.recordIndex = -98;
		if (orderCount > 0) {
			actors[actorOrder[--orderCount]] = actor;
			return;
		}
		if (numActors >= maxActors) {
			return;
		}
		actors[numActors++] = actor;
	}

	/**
	 * Besides freeing the slot, this marks the actor's saved record with -99 when it has one.
	 */
	public static final void removeActor(final Actor actor) {
		if (actor == null) {
			return;
		}
		for (int i = 0; i < numActors; i++) {
			if (actors[i] == actor) {
				if (actor.recordIndex != -98) {
					actorStates[actor.recordIndex] = -99;
				}
				actors[i].release();
				actors[i] = null;
				actorOrder[orderCount++] = i;
				return;
			}
		}
	}

	/**
	 * anchorSprite is checked first because actors of kind 0 or 25 are never placed in actors.
	 */
	public static final Actor findActor(final int id) {
		if (anchorSprite != null && anchorSprite.phase == id) {
			return anchorSprite;
		}
		for (int i = 0; i < numActors; i++) {
			if (actors[i] != null && actors[i].phase == id) {
				return actors[i];
			}
		}
		return null;
	}

	/**
	 * Items past maxProjectiles (10) are dropped without notice.
	 */
	public static final void addHudItem(final Actor actor) {
		if (numProjectiles >= maxProjectiles) {
			return;
		}
		projectiles[numProjectiles++] = actor;
	}

	public static final void clearHudItems() {
		for (int i = 0; i < numProjectiles; i++) {
			projectiles[i] = null;
		}
		numProjectiles = 0;
	}

	public static final Actor findHudItem(final int id) {
		for (int i = 0; i < numProjectiles; i++) {
			if (projectiles[i] != null && projectiles[i].phase == id) {
				return projectiles[i];
			}
		}
		return null;
	}

	// 每个角色占14字节：状态、子状态、x、y及两个int
	public static final void saveActor(final Actor actor, final int slot) {
		actorData[slot * 14] = (byte) actor.state;
		actorData[slot * 14 + 1] = (byte) actor.mode;
		writeShort(actorData, slot * 14 + 2, (short) actor.posX);
		writeShort(actorData, slot * 14 + 4, (short) actor.pixelY);
		writeInt(actorData, slot * 14 + 6, actor.hitCount);
		writeInt(actorData, slot * 14 + 10, actor.timer);
	}

	public static final void loadActor(final Actor actor, final int slot) {
		// State comes back as a signed byte, so a saved 200 reads back as -56.
		actor.state = actorData[slot * 14];
		actor.mode = actorData[slot * 14 + 1];
		actor.posX = readShort(actorData, slot * 14 + 2);
		actor.pixelY = readShort(actorData, slot * 14 + 4);
		actor.hitCount = readInt(actorData, slot * 14 + 6);
		actor.timer = readInt(actorData, slot * 14 + 10);
	}

	/**
	 * When restore is false, the level starts fresh and each numbered actor's initial state is
	 * snapshotted. When it is true, actors are restored from actorData, and records whose
	 * first byte is -99 are skipped.
	 */
	static private void loadLevelActors(final boolean restore) {
		final short[] attrs = new short[20];
		Actor currentActor = null;
		int attrCount, index = 0;
		Actor.reset();
		if (restore == false)
			for (int i = 0; i < maxActors; i++) {
				actorStates[i] = 0;
			}
		for (int pos = 0; pos < levelData.length;)
		{
			// Each record is a count byte followed by that many little-endian shorts. For example,
			// 2, 0x05, 0x00, 0x10, 0x01 gives attributes {5, 272}. The high byte is signed, and at
			// most 20 attributes fit.
			attrCount = levelData[pos++];
			for (int n = 0; n < attrCount; n++)
				attrs[n] = (short) ((levelData[pos++] & 0xFF) + (levelData[pos++] << 8));
			currentActor = new Actor(attrs);
			if (currentActor.kind != 0 && currentActor.kind != 25) {
				currentActor.recordIndex = index++;
				if (restore == false) {
					saveActor(currentActor, index - 1);
				} else {
					if (actorData[(index - 1) * 14] == -99) {
						// index has already advanced, so the record numbering stays aligned with
						// the order in levelData even when an actor is skipped.
						continue;
					}
					loadActor(currentActor, index - 1);
				}
			}
			currentActor.applySpawnData(attrs);
			if (currentActor.kind != 0 && currentActor.kind != 25) {
				addActor(currentActor);
				// addActor overwrote recordIndex with -98. This restores it on the last appended slot,
				// which is where the actor went only when the free stack is empty, as it is after
				// clearAllActors.
				actors[numActors - 1].recordIndex = index - 1;
			} else {
				if (anchorSprite == null) {
					anchorSprite = currentActor;
				}
			}
		}
		Actor.actionTimer = gaugeMax;
	}

	/**
	 * Also resets orderCount, so stale free indexes cannot point past the new numActors of 0.
	 */
	public static final void clearAllActors() {
		for (int i = 0; i < numActors; i++) {
			if (actors[i] != null) {
				actors[i].release();
				actors[i] = null;
			}
		}
		numActors = 0;
		orderCount = 0;
		anchorSprite = null;
		heroWeapon = null;
		currentTarget = null;
		messageText = null;
		resetScripts();
	}

	private static void loadMainSprites() throws Exception {
		openResource("/1");
		textFont = loadSprites(0);
		closeResource();
	}

	/**
	 * Block 0 becomes levelData, the actor records. Block 7 is passed to loadScripts.
	 */
	private static void loadLevelPack(final int level) throws Exception {
		openResource(levelFiles[level]);
		final byte[] records = loadResource(0);
		final byte[] scripts = loadResource(7);
		closeResource();
		levelData = records;
		loadScripts(scripts);
		resetInput();
	}

	/**
	 * Walks the same record format as loadLevelActors. Attribute 0 is mapped through
	 * Actor.animTable to a sheet index, and -1 means the actor uses no sheet.
	 */
	private static void markLoadedSprites() {
		for (int i = 0; i < 36; i++)
			sheetNeeded[i] = 0;
		final short[] attrs = new short[20];
		for (int pos = 0; pos < levelData.length;) {
			final int n = levelData[pos++];
			for (int i = 0; i < n; i++)
				attrs[i] = (short) ((levelData[pos++] & 0xFF) + (levelData[pos++] << 8));
			if (attrs[0] < Actor.animTable.length && Actor.animTable[attrs[0]] != -1) {
				sheetNeeded[Actor.animTable[attrs[0]]] = 1;
			}
		}
	}

	/**
	 * Each call runs one step and returns true only once step exceeds 50. Steps 1..8 load strings,
	 * the back buffer, the map, four stages and the level pack. Steps 9..46 read sheets from "/2",
	 * 47..49 free sheets, and 50 spawns actors. Any exception is swallowed and reported as false.
	 */
	private static boolean handleLoadStep(final int step) {
		try {
			if (step == 1) {
				loadStringBlock(2 + currentLevel);
				return false;
			} else if (step == 2) {
				initBackBuffer();
				return false;
			} else if (step == 3) {
				loadMap(currentLevel);
				return false;
			} else if (step < 8) {
				loadStage(step - 4);
				return false;
			} else if (step == 8) {
				loadLevelPack(currentLevel);
				return false;
			} else if (step == 9) {
				// "/2" stays open from here through step 46. Every step in between reads from it,
				// so nothing may open another resource in that range.
				openResource("/2");
				markLoadedSprites();
				return false;
			} else if (step < 9 + sheetNeeded.length + 1) {
				final int i = step - 10;
				if (sheetNeeded[i] == 1)
				{
					sprites[i] = loadSprites(i);
				}
				return false;
			} else if (step == 46) {
				if (sprites[18] == null)
				{
					sprites[18] = loadSprites(18);
				}
				sprites[21] = loadSprites(21);
				sprites[7] = loadSprites(7);
				sprites[15] = loadSprites(15);
				if (levelKinds[currentLevel] == 3)
				{
					sprites[24] = loadSprites(24);
				}
				if (currentLevel == 12)
				{
					sprites[19] = loadSprites(19);
				}
				closeResource();
				return false;
			} else if (step == 47) {
				if (sprites[3] != null) {
					sprites[3].buildImages(0, 0, -1, -1);
					sprites[3].releaseRawData();
				}
				if (sprites[17] != null) {
					sprites[17].buildImages(0, 0, -1, -1);
					sprites[17].releaseRawData();
				}
				System.gc();
				return false;
			} else if (step == 48) {
				if (sprites[8] != null) {
					sprites[8].buildImages(0, 0, -1, -1);
					sprites[8].releaseRawData();
				}
				if (sprites[23] != null) {
					sprites[23].buildImages(0, 0, -1, -1);
					sprites[23].releaseRawData();
				}
				System.gc();
				return false;
			} else if (step == 49) {
				if (sprites[11] != null) {
					sprites[11].buildImages(0, 0, -1, -1);
					sprites[11].releaseRawData();
				}
				if (sprites[4] != null) {
					sprites[4].buildImages(0, 0, -1, -1);
					sprites[4].releaseRawData();
				}
				System.gc();
				return false;
			} else if (step == 50) {
				loadLevelActors(false);
				return false;
			} else if (step > 50) {
				return true;
			}
		} catch (final Exception e) {
		}
		return false;
	}

	/**
	 * Sheets 13, 17, 18 and 32..35 are kept across levels, and sheet 19 is also kept when currentLevel
	 * is 12. String tables 2..14 are dropped, while 0 and 1 stay.
	 */
	private static void unloadLevel() {
		clearAllActors();
		levelData = null;
		tintedPalette = null;
		gaugeActor = null;
		Actor.reset();
		clearScripts();
		releaseTileImage();
		clearMapData();
		bottomTiles = null;
		upperTiles = null;
		if (menuActor != null) {
			menuActor.animation = null;
			menuActor = null;
		}
		if (healthFrameActor != null) {
			healthFrameActor.animation = null;
			healthFrameActor = null;
		}
		for (int i = 0; i < 36; i++)
			if (sprites[i] != null && i != 18 && i != 17 && i != 13
					&& i != 32 && i != 33
					&& i != 34 && i != 35)
			{
				if (currentLevel == 12) {

					if (i != 19) {
						sprites[i] = null;
					}
				} else {
					sprites[i] = null;
				}
			}
		for (int i = 0; i < maxActors; i++) {
			if (visibleActors[i] != null) {
				visibleActors[i].animation = null;
				visibleActors[i] = null;
			}
		}
		for (int i = 2; i < 15; i++)
		{
			unloadStringTable(i);
		}
		if (cameraFocus != null)
		{
			cameraFocus.animation = null;
		}
		cameraFocus = null;
		ringActor = null;
		pageActor = null;
		Actor.cameraTarget = null;
	}

	/**
	 * fromSave true restores actors from their records and, if the short at saveData offset 15 is
	 * nonzero, restores the player and counters too. Otherwise counters are reset, the map is
	 * reread and the saved-game flag is cleared.
	 */
	private static void restartGame(final boolean fromSave) {
		clearBounds();
		resetInput();
		clearAllActors();
		loadLevelActors(fromSave);
		stopTrack();
		Game.targetShown = false;
		Game.secondTargetShown = false;
		System.out.println("Restarted");
		if (fromSave == false) {
			clearMapData();
			System.gc();
			try {
				// The map is reread because setTile edits collisionMap in place, and a fresh start
				// needs the original tiles.
				loadMap(currentLevel);
			} catch (final Exception e) {
			}
		}
		if (fromSave == true) {
			incrementCount(1);
			if (readShort(saveData, 15) != 0) {
				anchorSprite.posX = readShort(saveData, 16);
				anchorSprite.pixelY = readShort(saveData, 18);

				anchorSprite.facingLeft = readShort(saveData, 20) == 1;
				Actor.abilityFlags = readShort(saveData, 22);
				Actor.selectedWeapon = readShort(saveData, 24);
				counts[0] = readShort(saveData, 32);
				counts[3] = readShort(saveData, 34);
				// This value is stored in thousands, so a saved 7 becomes 7000.
				counts[2] = readShort(saveData, 36) * 1000;
				counts[4] = readShort(saveData, 38);
				heroHealth = (byte) readShort(saveData, 26);
				Game.heroMaxHealth = (byte) readShort(saveData, 28);
				pageCount = (byte) readShort(saveData, 30);
				if (gaugeActor != null) {
					// Anchor state 20 selects gaugeHeight 125 and a limit of 350. Any other state
					// selects 100 and 280.
					if (gaugeActor.state == 20) {
						Game.gaugeHeight = 125;
						Actor.actionTimer = gaugeMax = 350;
					} else {
						Game.gaugeHeight = 100;
						Actor.actionTimer = gaugeMax = 280;
					}
				}
			} else {
				resetCounts();
				setupLevelItems(currentLevel);
				heroHealth = Game.savedHeroHealth;
				Game.heroMaxHealth = Game.savedHeroMaxHealth;
				pageCount = Game.savedPageCount;
				gaugeActor = null;
			}
		} else {
			resetCounts();
			setupLevelItems(currentLevel);
			writeShort(saveData, 15, (short) 0);
			heroHealth = Game.savedHeroHealth;
			Game.heroMaxHealth = Game.savedHeroMaxHealth;
			pageCount = Game.savedPageCount;
			gaugeActor = null;
		}
		Actor.vitals[1] = heroHealth;
		clearHudItems();
		resetCameraState();
		createPlayer();
		Game.saveVersion = 0;
		// Level 12 uses fixed values of 3. Other levels take per-difficulty values indexed by
		// difficultyLevel.
		if (currentLevel == 12) {
			Actor.weapon4Ammo = 3;
			Actor.weapon1Ammo = 3;
		} else {
			Actor.weapon4Ammo = Actor.weapon4FullAmmo[Game.difficultyLevel];
			Actor.weapon1Ammo = Actor.weapon1FullAmmo[Game.difficultyLevel];
		}
		setScreen(8);
		playLevelMusic();
	}

	/**
	 * Besides returning the block, this overwrites mapColumns (columns) and mapRows (rows)
	 * with the two shorts at the start of table dataType + 1.
	 */
	private static byte[] loadMapWithHeader(final int dataType) throws Exception {
		final byte[] data = loadResource(dataType);
		seekResource(dataType + 1);
		mapColumns = readShort();
		mapRows = readShort();
		return data;
	}

	private static byte[] readLevelBytes(final int tableIndex) throws Exception {
		return loadResource(tableIndex);
	}

	private static void loadMap(final int level) throws Exception
	{
		System.out.println("LoadMap(int level)11111:" + level);
		openResource(levelTilesetFiles[level]);
		if (levelKinds[level] == 2) {
			topTileMap = loadMapWithHeader(11);
			topTileFlips = readLevelBytes(13);
		} else {
			topTileMap = loadMapWithHeader(8);
			topTileFlips = readLevelBytes(10);
		}
		// The dimensions of header A are copied here, before the later loadMapWithHeader calls
		// overwrite mapColumns and mapRows.
		topMapColumns = mapColumns;
		topMapRows = mapRows;
		closeResource();
		openResource(levelFiles[level]);
		System.out.println("LoadMap(int level)---pack_open(s_levelPack[level]):" + level);
		collisionMap = loadMapWithHeader(1);
		bottomTileMap = loadMapWithHeader(4);
		bottomTileFlips = readLevelBytes(6);
		if (levelKinds[level] == 2) {
			overlayTileMap = loadMapWithHeader(8);
			overlayTileFlips = readLevelBytes(10);
		}
		// The dimensions come from the last loadMapWithHeader call. For example, 40 columns give a
		// levelWidth of 960 pixels.
		levelWidth = mapColumns * 24;
		mapPixelHeight = mapRows * 24;
		closeResource();
		for (int i = 0; i < collisionMap.length; i++) {
			// The file uses -1 for empty cells. Storing 0 makes getTile return 0 for them.
			if (collisionMap[i] == -1) {
				collisionMap[i] = 0;
			}
		}
		tileUndoTop = -1;
	}

	private static void clearMapData() {
		bottomTileMap = null;
		bottomTileFlips = null;
		collisionMap = null;
		topTileMap = null;
		topTileFlips = null;
		overlayTileMap = null;
		overlayTileFlips = null;
	}

	public static final int getTile(final int x, final int y)
	{
	// Cells left, right or below the map read as 20. Cells above it read as 0 in wrap-around
	// levels and 20 elsewhere.
	if(x<0||x>=mapColumns ||y>=mapRows){return 20;}
		if (levelKinds[currentLevel] == 3)
			{if(y<0){return 0;}}
		else
		{
			if(y<0){return 20;}
		}

		int tile = 20;
		if (levelKinds[currentLevel] == 3) {
			// 无限挑战关卡的地图按 11x17 循环
			final int xi = x % 11;
			final int yj = y % 17;
			tile = collisionMap[bufferCells[xi][yj]];
		} else {
			tile = collisionMap[x + y * mapColumns];
		}
		return tile;
	}

	private static void loadSinTable()throws Exception {
		openResource("/18");
		seekResource(0);
		sineTable = new int[256];
		for (int i = 0; i < 256; i++)
			sineTable[i] = readInt();
		closeResource(); }

	/**
	 * Degrees are reduced into 0..359 and scaled to a table index. For example, 90 gives 64, and
	 * -30 becomes 330 and gives 234.
	 */
	public static final int sin(int d) {
		while (d < 0)
			d += 360;
		return sineTable[(d % 360) * 256 / 360];
	}

	public static final int cos(int d) {
		// cos(0) reads the table at sin(90), index 64.
		return sin(90 - d);
	}

	/**
	 * When max is greater than min, the result lies in [min, max). For example, min 5, max 8 and a
	 * draw of 10 give 5 + 10 % 3 = 6. Equal bounds return max.
	 */
	public static final int randomRange(final int min, final int max) {
		if (max != min) {
			int val = random.nextInt();
			if (val < 0) {
				val *= -1;
			}
			return min + (val) % (max - min);
		} else {
			return max;
		}
	}

	/**
	 * Octagonal estimate of the distance: dx + dy - n/2 - n/4 + n/8, where n is the smaller
	 * component. For example, (30, 40) gives 70 - 15 - 7 + 3 = 51, against a true 50.
	 */
	public static final int approxDistance(final int deltaX, final int deltaY) {
		if (deltaX == 0 && deltaY == 0) {
			return 0;
		}
		int dx = deltaX;
		if (dx < 0) {
			dx = -dx;
		}
		int dy = deltaY;
		if (dy < 0) {
			dy = -dy;
		}
		final int n = (dx > dy) ? dy : dx;
		return dx + dy - (n >> 1) - (n >> 2) + (n >> 3);
	}

	/**
	 * Returns 0..6, ignoring the sign of x. The result runs from 0 (straight, with deltaY not
	 * positive) through 3 (horizontal) to 6 (straight, with positive deltaY).
	 */
	public static final int getDirection(final int deltaX, final int deltaY) {
		int dx = deltaX;
		if (dx < 0) {
			dx = -dx;
		}
		if (dx == 0) {
			if (deltaY > 0) {
				return 6;
			}
			return 0;
		} else {
			if (deltaY == 0) {
				return 3;
			}
			// This is the slope scaled by 256. For example, dx 10 and dy -10 give 256, which lies
			// in (215, 443], so the result is 1. dx 10 and dy 5 give 128, so the result is 4.
			int n = (deltaY << 8) / dx;
			if (n < 0) {
				n = -n;
			}
			if (n <= 90) {
				return 3;
			}
			if (n <= 215) {
				if (deltaY > 0) {
					return 4;
				}
				return 2;
			} else {
				if (n <= 443) {
					if (deltaY > 0) {
						return 5;
					}
					return 1;
				}
				if (deltaY > 0) {
					return 6;
				}
				return 0;
			}
		}
	}

	/**
	 * Reads from whichever resource is currently open.
	 */
	private static Animation loadSprites(final int dataType) throws Exception {
		final Animation sprite = new Animation();
		final byte[] data = loadResource(dataType);
		sprite.load(data, 0);
		return sprite;
	}

	public static final Animation getSprites(final int index) {
		return Game.sprites[index];
	}

	private static void loadStringBlock(final int dataType) throws Exception {
		openResource("/16");
		final byte[] data = loadResource(dataType);
		closeResource();
		parseStringTable(dataType, data);
	}

	private static void unloadStringTable(final int dataType) {
		clearStringTable(dataType);
	}

	/**
	 * Skips a 6-byte header, then reads a big-endian count and that many modified-UTF strings.
	 * Unlike the little-endian helpers below, these use DataInputStream order. On an error the
	 * table is left partly filled.
	 */
	static final void parseStringTable(final int level, final byte[] data) {
		if (data == null) {
			return;
		}
		try {
			final InputStream byteStream = new ByteArrayInputStream(data);
			final DataInputStream stream = new DataInputStream(byteStream);
			stream.skip(6);
			final short count = stream.readShort();
			strings[level] = new String[count];
			for (int i = 0; i < count; i++) {
				strings[level][i] = stream.readUTF();
			}
			stream.close();
			byteStream.close();
		} catch (final Exception e) {
		}
	}

	static final void clearStringTable(final int level) {
		strings[level] = null;
	}

	/**
	 * Throws NullPointerException if the table for level is not loaded.
	 */
	static final String getString(final int level, final int id) {
		return strings[level][id];
	}

	/**
	 * The write helpers return the index just past the written bytes, so calls can be chained.
	 */
	static final int writeByte(final byte[] data, int offset, final int value){
		data[offset++] = (byte) value;
		return offset;
	}

	/**
	 * Little-endian: writing 0x1234 stores 0x34 and then 0x12.
	 */
	static final int writeShort(final byte[] data, int offset, final short value){
		data[offset++] = (byte) (value & 255);
		data[offset++] = (byte) (value >>> 8 & 255);
		return offset;
	}

	static final int writeInt(final byte[] data, int offset, final int value) {
		data[offset++] = (byte) (value & 255);
		data[offset++] = (byte) (value >>> 8 & 255);
		data[offset++] = (byte) (value >>> 16 & 255);
		data[offset++] = (byte) (value >>> 24 & 255);
		return offset;
	}

	static final byte readByte(final byte[] data, final int offset)
	{
		return data[offset];
	}

	static final short readShort(final byte[] data, int offset)
	{
		// The short cast sign-extends, so bytes 0xFF, 0xFF read back as -1.
		return (short) (data[offset++] & 255 | (data[offset] & 255) << 8);
	}

	static final int readInt(final byte[] data, int offset)
	{
		return data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | (data[offset] & 255)
				<< 24;
	}

	/**
	 * Asking for the resource already named returns without rewinding. The header holds the total
	 * size, the block count and each block's offset, and table 0 is then read.
	 */
	static final void openResource(final String fileName) throws Exception {
		if (currentResource != null && fileName.compareTo(currentResource) == 0) {
			return;
		}
		if (resourceStream != null) {
			closeResource();
		}
		currentResource = fileName;
		resourceStream = currentResource.getClass().getResourceAsStream(currentResource);
		chunkCount = (short) readShort();
		entryCount = (short) readShort();
		entryOffsets = new short[entryCount];

		for (int i = 0; i < entryCount; i++)
			entryOffsets[i] = (short) readShort();

		resourceSize = 0;
		loadResourceTable();
	}

	private static void loadResourceTable() throws Exception {
		// The last block runs to chunkCount. For example, offsets {0, 10, 25} with a size of 40
		// give block 1 a size of 15 and block 2 a size of 15. blockSize + 1 ints are read.
		final int blockSize = resourceSize == (entryCount - 1) ? chunkCount - entryOffsets[resourceSize]
				: entryOffsets[resourceSize + 1] - entryOffsets[resourceSize];
		chunkOffsets = new int[blockSize + 1];
		for (int i = 0; i < blockSize + 1; i++)
			chunkOffsets[i] = readInt();
	}

	/**
	 * Resets resourceOffset but keeps currentResource.
	 */
	static final void closeResource() throws Exception {
		if (resourceStream != null) {
			resourceStream.close();
			resourceStream = null;
		}
		resourceOffset = 0;
		System.gc();
	}


  // Opens the resource file holding the given id, moves to its data and returns its length.
   static final int seekResource(int id) throws Exception {
    // Scans from the last file down to the first one whose first id is not above id. For example,
    // with first ids {0, 40, 90}, id 55 selects file 1. This relies on entryOffsets being
    // ascending.
    int file;
    for (file = entryCount - 1; file >= 0 && entryOffsets[file] > id; file--) {
    }
    if (resourceSize != file) {
      resourceSize = file;
      closeResource();
      // File 0 begins with a header of two shorts plus one short per file, which must be consumed
      // before the offset table is read.
      if (resourceSize == 0) {
        resourceStream = currentResource.getClass().getResourceAsStream(currentResource);
        readShort();
        readShort();
        for (int i = 0; i < entryCount; i++) {
          readShort();
        }
      } else {
        resourceStream = currentResource.getClass().getResourceAsStream(new StringBuffer().append(currentResource).append(".").append(resourceSize).toString());
      }
      loadResourceTable();
    } else if (resourceStream == null) {
      if (resourceSize == 0) {
        resourceStream = currentResource.getClass().getResourceAsStream(currentResource);
      } else {
        resourceStream = currentResource.getClass().getResourceAsStream(new StringBuffer().append(currentResource).append(".").append(resourceSize).toString());
      }
    }
    int index = id - entryOffsets[resourceSize];
    int offset = chunkOffsets[index];
    // The entry's first byte is skipped by the readByte below, so the length excludes it. For
    // example, offsets 10 and 25 give a seek to 10, one byte consumed, and 14 data bytes at 11 to
    // 24.
    int length = (chunkOffsets[index + 1] - chunkOffsets[index]) - 1;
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
    if (resourceOffset == offset) {
      return;
    }
    if (resourceOffset > offset) {
      closeResource();
      if (resourceSize == 0) {
        resourceStream = currentResource.getClass().getResourceAsStream(currentResource);
      } else {
        resourceStream = currentResource.getClass().getResourceAsStream(new StringBuffer().append(currentResource).append(".").append(resourceSize).toString());
      }
    } else {
      offset -= resourceOffset;
    }
    skipBytes(offset);
  }

   static final void skipBytes(int count) throws Exception {
    if (count == 0) {
      return;
    }
    if (resourceBuffer == null) {
      resourceBuffer = new byte[256];
    }
    // Reads into a 256-byte scratch buffer created on first use. For example, a count of 600 reads
    // 256, 256 and then 88 bytes.
    while (count > 256) {
      readBytes(resourceBuffer, 0, 256);
      count -= 256;
    }
    if (count > 0) {
      readBytes(resourceBuffer, 0, count);
    }
  }

   static final int readByte() throws Exception {
    int value;
    // Only bytes actually read advance resourceOffset; the -1 end marker is passed back to the
    // caller.
    if ((value = resourceStream.read()) >= 0) {
      resourceOffset++;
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
    // Loops because a single read may return fewer bytes than asked for.
    while (remaining > 0) {
      int read = resourceStream.read(buffer, position, remaining);
      remaining -= read;
      position += read;
    }
    // Adds the requested length in one step, which matches the bytes read once the loop ends.
    resourceOffset += length;
    return length;
  }

  private static String menuText(int menu, int item) {
    return getString(0, menuLayouts[menu][item]);
  }

  private static void drawMenu(int menu, int centerX, int top) {
    try {
      if (titleImage == null) {
        // Loaded once and kept; if loading throws, the field stays null and the load is tried
        // again on the next call.
        titleImage = Image.createImage("/new_CZ.png");
      }
    } catch (Exception e) {
    }
    if (menu == 2) {
      // Level select shows the current group, which ends at the next group's start or at levelScore,
      // whichever is smaller. For example, with chapter 1 and levelScore 6, 5 < 8 gives lastLevel
      // 6, so rows show levels 5 and 6. With levelScore 10 the group ends at 8 and rows show levels
      // 5 to 8.
      int lastLevel = levelScore - 1 < chapterFirstLevel[chapter + 1] ? levelScore : chapterFirstLevel[chapter + 1];
      System.out.println(new StringBuffer().append("level2 ").append(lastLevel).append(" s_selectSmallMap ").append(chapter).append(" SMALL_MAP_LEVEL[s_selectSmallMap] ").append(chapterFirstLevel[chapter]).toString());
      for (int row = 0; row < lastLevel - chapterFirstLevel[chapter]; row++) {
        screenGraphics.setColor(5263440);
        screenGraphics.fillRoundRect(33, (top + (20 * row)) - 9, 175, 18, 10, 10);
        if (menuItem == row) {
          pairedActors[0].posX = 120;
          pairedActors[0].pixelY = top + (20 * row);
          // The cursor animation cycles through 29, 30 and 31 by row.
          pairedActors[0].setAnim(29 + (row % 3));
          textFont.palette = 2;
          pairedActors[0].draw(0, 0);
        } else {
          textFont.palette = 0;
        }
        textFont.drawString(screenGraphics, new StringBuffer().append(menuText(2, 0)).append(" ").append(row + chapterFirstLevel[chapter] + 1).toString(), 120, top + (20 * row), Graphics.HCENTER | Graphics.VCENTER);
      }
    } else {
      int row = 0;
      for (int item = 0; item < menuLayouts[menu].length; item++) {
        // In menus 0 and 3 the entry with text id 46 is drawn only when the extra content is
        // enabled. row advances only for drawn entries, so hidden entries leave no gap, while
        // menuItem is still compared with the item index.
        if ((menu != 0 && menu != 3) || ScreenLayout.isExtraEnabled() || menuLayouts[menu][item] != 46) {
          int textX = centerX;
          screenGraphics.setColor(5263440);
          screenGraphics.fillRoundRect(33, (top + (20 * row)) - 9, 175, 18, 10, 10);
          if (menu != 0 && menu != 3 && menuItem == item) {
            pairedActors[0].posX = 120;
            pairedActors[0].pixelY = top + (20 * row);
            pairedActors[0].setAnim(29 + (row % 3));
            pairedActors[0].draw(0, 0);
          }
          String text = menuText(menu, item);
          if ((menu == 0 || menu == 3) && ScreenLayout.isExtraEnabled() && menuLayouts[menu][item] == 46) {
            // palette 2 marks the selected entry and 1 marks the unselected extra entry; other
            // unselected entries use 0.
            textFont.palette = menuItem == item ? 2 : 1;
            // The icon blinks, visible for 5 of every 10 screenFrames values, while save flag 16 is
            // still clear.
            if (isFlagClear(16) && screenFrames % 10 < 5) {
              sprites[18].drawFrame(screenGraphics, 100, 208, (20 * row + top) - Animation.charHeight / 2, 0, 0, 0);
            }
          } else if (menu == 0 || menu == 3) {
            textFont.palette = menuItem == item ? 2 : 0;
          } else if (menuItem == item) {
            textFont.palette = 2;
          } else {
            textFont.palette = 0;
          }
          // The extra entry's label is replaced by string 48 or 47 according to
          // ScreenLayout.getExtraState(); other states keep the menu text.
          if (menuLayouts[menu][item] == 46) {
            switch (ScreenLayout.getExtraState()) {
              case 1:
                text = getString(0, 48);
                break;
              case 2:
                text = getString(0, 47);
                break;
            }
          }
          if (menuLayouts[menu][item] == 23) {
            // The entry with text id 23 also shows its on/off state, taken from soundEnabled.
            textFont.drawString(screenGraphics, new StringBuffer().append(text).append(": ").append(soundEnabled ? getString(0, 21) : getString(0, 22)).toString(), textX, top + (20 * row), Graphics.HCENTER | Graphics.VCENTER);
          } else {
            textFont.drawString(screenGraphics, text, textX, top + (20 * row), Graphics.HCENTER | Graphics.VCENTER);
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
      if ((currentMenu == 0 || currentMenu == 3) && !ScreenLayout.isExtraEnabled() && menuLayouts[currentMenu][menuItem] == 46 && screenId != 14) {
        menuItem += count - 1;
        menuItem %= count;
      }
    } else if (isKeyPressed(33024)) {
      menuItem++;
      menuItem %= count;
      if ((currentMenu == 0 || currentMenu == 3) && !ScreenLayout.isExtraEnabled() && menuLayouts[currentMenu][menuItem] == 46 && screenId != 14) {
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
    short scriptCount = data[0];
    scriptTracks = new byte[scriptCount][][];
    scriptIds = new short[scriptCount];
    trackPositions = new int[scriptCount][];
    for (int script = 0; script < scriptCount; script++) {
      scriptIds[script] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
      pos += 2;
      byte trackCount = data[pos++];
      pos += 2;
      scriptTracks[script] = new byte[trackCount][];
      trackPositions[script] = new int[trackCount];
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
        scriptTracks[script][track] = new byte[trackLength + 2];
        // The first-key offset is 4 for a track without an id and 6 for kinds 2 and 3. It is kept
        // in trackPositions now and in the two trailing bytes so that resetScripts can restore it.
        trackPositions[script][track] = commandsStart - trackStart;
        System.arraycopy(data, trackStart, scriptTracks[script][track], 0, trackLength);
        scriptTracks[script][track][trackLength] = (byte) (trackPositions[script][track] & 0xff);
        scriptTracks[script][track][trackLength + 1] = (byte) ((trackPositions[script][track] >> 8) & 0xff);
      }
    }
    scriptTicks = new short[scriptCount];
    resetScripts();
  }

  public static final void resetScripts() {
    scriptsHeld = false;
    for ( int i = 0; i < scriptTicks.length; i++) {
      scriptTicks[i] = -1;
    }
    for ( int i = 0; i < scriptIds.length; i++) {
      byte[][] tracks = scriptTracks[i];
      for ( int j = 0; j < tracks.length; j++) {
        byte[] track = tracks[j];
        // Rewinds every track to the offset saved in its two trailing bytes.
        trackPositions[i][j] = (track[track.length - 2] & 0xff) + ((track[track.length - 1] << 8) & 0xff);
      }
    }
  }

  public static final void clearScripts() {
    scriptTracks = null;
    scriptIds = null;
    scriptTicks = null;
    trackPositions = null;
  }

  public static final void startScript(int index) {
    cameraLocked = true;
    // The script starts at tick 0, and input is cleared so keys held before the script do not
    // carry into it.
    scriptTicks[index] = 0;
    letterboxTarget = 35;
    resetInput();
  }

  public static final void stopScript(int index) {
    cameraLocked = false;
    // -2 keeps the script from running again until resetScripts sets it back to -1.
    scriptTicks[index] = -2;
    letterboxTarget = 0;
    clearHudItems();
    // In state 15 the anchor actor is given a horizontal velocity of 2560 in the direction it
    // faces.
    if (anchorSprite.state == 15) {
      anchorSprite.velX = anchorSprite.facingLeft ? -2560 : 2560;
    }
  }

  public static final int findScript(int id) {
    for ( int i = 0; i < scriptIds.length; i++) {
      if (scriptIds[i] == id) {
        return i;
      }
    }
    return -1;
  }

  public static final boolean isScriptRunning() {
    if (scriptsHeld) {
      return false;
    }
    if (scriptTicks != null) {
      for ( int i = 0; i < scriptTicks.length; i++) {
        if (scriptTicks[i] >= 0) {
          return true;
        }
      }
    }
    return false;
  }

  // Advances every running script by one tick.
  public static final void updateScripts() {
    if (scriptsHeld) {
      return;
    }
    Actor argActor = null;
    // The key with mask 131072 (key code -7) sets skipScripts while scripts are being updated.
    if (isKeyPressed(131072)) {
      skipScripts = true;
    }
    for ( int i = 0; i < scriptIds.length; i++) {
      if (scriptTicks[i] >= 0) {
        int finished = 1;
        byte[][] tracks = scriptTracks[i];
        // Post-increment, so the first tick after startScript runs with time 0.
        short time = scriptTicks[i]++;
        for ( int j = 0; j < tracks.length; j++) {
          Actor actor = null;
          byte[] track = tracks[j];
          // Tracks whose position has reached the two trailing bytes are finished and are skipped.
          if (trackPositions[i][j] < track.length - 2) {
            byte kind = track[0];
            switch (kind) {
              case 2:
                actor = findActor((track[2] & 0xff) + ((track[3] & 0xff) << 8));
                break;
              case 3: {
                short hudId = (short) ((track[2] & 0xff) + ((track[3] & 0xff) << 8));
                // The HUD actor's key packs the id, script and track; for example, id 5, script 1
                // and track 2 give 327938. A missing one is spawned through
                // anchorSprite.initEffect and taken from Actor.spawned.
                int key = (hudId << 16) + (i << 8) + j;
                if ((actor = findHudItem(key)) == null) {
                  anchorSprite.initEffect(0, hudId, 0, 200);
                  actor = Actor.spawned;
                  Actor.spawned = null;
                  actor.phase = key;
                  actor.facingLeft = false;
                  addHudItem(actor);
                }
                break;
              }
            }
            int pos = trackPositions[i][j];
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
                      actor.pixelY = valueY;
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
                    argActor = findActor(actorId);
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
              trackPositions[i][j] = pos;
            } else if (keyTime < time) {
              trackPositions[i][j] = pos;
            }
            if (trackPositions[i][j] < track.length - 2) {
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
                actor.pixelY += (targetY - actor.pixelY) / ((endTime - time) + 1);
                actor.computeBounds();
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

   static final void runScriptCommand( int action,  int arg2,  int arg3,  int argCount) {
    // Only the two-argument form acts; action picks what it does.
    if (argCount == 1) {
      return;
    }
    if (argCount == 2) {
      switch (action) {
        case 0:
          letterboxTarget = 190;
          return;
        case 1:
          letterboxTarget = 35;
          return;
        case 2:
          letterboxTarget = 0;
          return;
        case 3:
          // Each level has four levelSectionTable entries, and entries 2 and 3 are used here. Screen 21
          // follows when the text loads, screen 15 otherwise.
          if (loadTextLines(3, 1, levelSectionTable[(currentLevel * 4) + 2], levelSectionTable[(currentLevel * 4) + 3])) {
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
    // Commands are numbered from 100, so command 104 reads commandArgSizes[4], which is 2.
    return commandArgSizes[command - 100];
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
        // applyCommand.
        findActor(actorId).applyCommand(first, second);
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
    // saveSlot is used as a set of flag bits; a flag is clear when none of the mask bits are
    // set.
    if ((saveSlot & mask) == 0) {
      return true;
    }
    return false;
  }

  public static final void setFlag(int mask) {
    // Only the low 8 bits of the mask are set; for example, setFlag(0x110) sets just 0x10.
    saveSlot |= mask & 0xff;
  }

  public static final boolean isExtraFlagClear(int mask) {
    if ((saveVersion & mask) == 0) {
      return true;
    }
    return false;
  }

  public static final void setExtraFlag(int mask) {
    // As with setFlag, only the low 8 bits of the mask reach saveVersion.
    saveVersion |= mask & 0xff;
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
      case KEY_NUM0:
        return 1;
      case KEY_NUM1:
        return 2;
      case KEY_NUM2:
        return 4;
      case KEY_NUM3:
        return 8;
      case KEY_NUM4:
        return 16;
      case KEY_NUM5:
        return 32;
      case KEY_NUM6:
        return 64;
      case KEY_NUM7:
        return 128;
      case KEY_NUM8:
        return 256;
      case KEY_NUM9:
        return 512;
      default:
        return 0;
    }
  }

  // Follows the key sequence in cheatKeys; any other key starts it over.
  private static boolean checkCheatCode() {
    // Each correct key advances one step. A full match plays track 9 and clears input. Any other
    // input restarts from the first key.
    if (isKeyPressed(cheatKeys[cheatStep])) {
      cheatStep++;
      if (cheatStep == cheatKeys.length) {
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

  public static final void endFrame() {
    // lastPresses keeps the most recent non-empty key set, and framesSincePress counts frames since
    // then, ending as 1 on a frame with keys held.
    if (framePresses != 0) {
      lastPresses = framePresses;
      framesSincePress = 0;
    }
    framesSincePress++;
    // heldFrames restarts at -1 whenever keysHeld changes. While that value is non-zero it
    // is then counted up, so the first frame of a new value reads 0.
    if (keysHeld != keysDown) {
      heldFrames = -1;
    }
    if (keysHeld != 0) {
      heldFrames++;
    }
    keysHeld = keysDown;
    // Latches the events collected since the last call as this frame's masks and clears the
    // collectors for the next frame.
    framePresses = pendingPresses;
    frameReleases = pendingReleases;
    pendingPresses = 0;
    pendingReleases = 0;
    // A double tap is reported for one frame only, this one, so play has read it; zeroing
    // pointerTime makes the next press measure from time zero.
    if (pointerDragged) {
      pointerDragged = false;
      pointerTime = 0;
    }
  }

    
    /**
     * Drops the back inputs (raw key 131072 or -6) on screens 2, 14 and 19 under the listed
     * conditions. Every other key goes through keyCodeToMask into the bit sets.
     */
    protected final void keyPressed(int key)
    {
       if(
(key == 131072 || key == -6) && (screenId == 2 && !confirmOpen || screenId == 19 && softKey == -1 || screenId == 14 && softKey == -1 && !confirmOpen) )
            
        
            return;
        // pendingPresses is only ORed here, so each later press re-adds every earlier bit to the
        // pending sets until resetInput clears it.
        pendingPresses |= keyCodeToMask(key);
        // On screen 8 while a corner square is lit (the finger on it), any accumulated set other
        // than exactly 131072 wipes all input instead of being queued, so the corner does not steer.
        if((swipeDown || swipeUp) && pendingPresses != 131072 && screenId == 8)
        {
            resetInput();
            return;
        }
        keysDown |= pendingPresses;
        keysHeld |= pendingPresses;
    }

    /**
     * The same back filter as keyPressed. The released bits leave keysDown but stay in
     * keysHeld, so isKeyHeld still sees them.
     */
    protected final void keyReleased(int key)
    {
        if((key == 131072 || key == -6) && (screenId == 2 && !confirmOpen || screenId == 19 && softKey == -1 || screenId == 14 && softKey == -1 && !confirmOpen))
            return;
        pendingReleases |= keyCodeToMask(key);
        keysDown &= ~pendingReleases;
    }

    // Presses the key that belongs to the touched hit box.
     public final void updateHover()
       {
           
           
           // Ignores points outside the 240x380 screen and on the edges. For example,
           // setHitBounds(100, 50, 4) with both offsets 0 gives objectTouchBox {86, 36, 114, 64}, and a
           // touch at (100, 50) then sends 53.
           if (pointerX > 0
                && pointerY > 0
                && pointerX < 240
                && pointerY < 380) {
            pointerOnScreen = true;
            if (Actor.pointInBox(pointerX, pointerY, objectTouchBox)) {
                if (objectTouchType == 4 || objectTouchType == 8 || objectTouchType == 17 || objectTouchType == 32 || objectTouchType == 30) {
                    keyPressed(KEY_NUM5);
                    sprites[13].palette = 1;
                    return;
                } else if (objectTouchType == 1 || objectTouchType == 7 || objectTouchType == 21) {
                    keyPressed(KEY_NUM2);
                    sprites[13].palette = 1;
                    return;
                } else if (objectTouchType == 13 || objectTouchType == 6 || objectTouchType == 12) {
                    keyPressed(KEY_NUM8);
                    sprites[13].palette = 1;
                    return;
                } 
                // A box hit for a type outside the three groups sends nothing and clears all four
                // boxes.
                clearBounds(); 
            } 
        }  else {
                                
         pointerOnScreen = false; 
        }
        
       
       }
    /**
     * Records the press, updates the soft-key highlights and the arrow flags for the screen,
     * checks for a double tap and at once lets updateHover act on hit boxes.
     */
    protected final void pointerPressed(int x, int y) {
        touchActive = true;
        pointerX = x;
        pointerY = y;

        swipeDX=pointerX;
        swipeDY=pointerY;
            
          
        ScreenLayout.onPointerPressed(pointerX, pointerY);
    // Soft-key highlight zones: 18 px strips along the bottom edge, or 35 px corner squares on
    // screen 8. Pressing a zone that is already lit falls to the last branch and clears both
    // flags, so a repeated press toggles it off.
    if(screenId!=8){
          if (pointerX > 0 && pointerY > 362 && pointerX < 64 && pointerY < 380 && !swipeDown) {
            swipeDown = true;
           }else if (pointerX > 161 && pointerY > 362 && pointerX < 240 && pointerY < 380 && !swipeUp) {
               swipeUp=true;
            }else {
                swipeUp = false;
               swipeDown = false;
           }
    }
        else if(screenId==8){
           
          if (pointerX > 0 && pointerY > 345 && pointerX < 35 && pointerY < 380 && !swipeDown) {
            swipeDown = true;
           }else if (pointerX > 205 && pointerY > 345 && pointerX < 240 && pointerY < 380 && !swipeUp) {
               swipeUp=true;
            }else {
                swipeUp = false;
               swipeDown = false;
           }
        } 
        // Screen 4 arrow zones: left and right block each other, up and down block each other, and
        // a press outside all four clears every flag.
        if(screenId==4)
        {
            if (pointerX > 55 && pointerY > 60 && pointerX < 90 && pointerY < 105 && rightArrowPressed == false) {
            leftArrowPressed = true;
            } else if (pointerX > 145 && pointerY > 42 && pointerX < 180 && pointerY < 105 && leftArrowPressed == false) {
                 rightArrowPressed = true; 
            }else {
                if (pointerX > 110 && pointerY > 94 && pointerX < 138 && pointerY < 120 && downArrowPressed == false) {
                    upArrowPressed = true; 
                } else if (pointerX > 110 && pointerY > 260 && pointerX < 138 && pointerY < 286 && upArrowPressed == false) {
                    downArrowPressed = true;  
                }else {
                   
                    leftArrowPressed = false; 
                    rightArrowPressed = false;
                    upArrowPressed = false;
                    downArrowPressed = false;  
                }
            }
        }
            else if(screenId==19)
        {
            if (pointerX > 25 && pointerY > 180 && pointerX < 40 && pointerY < 200 && rightArrowPressed == false) {
            leftArrowPressed = true;
            } else if (pointerX > 198 && pointerY > 180 && pointerX < 215 && pointerY < 200 && leftArrowPressed == false) {
                 rightArrowPressed = true; 
            }else {
                 
                    leftArrowPressed = false; 
                    rightArrowPressed = false;
                    upArrowPressed = false;
                    downArrowPressed = false;  
               
            }
        }else{
                   
                    leftArrowPressed = false; 
                    rightArrowPressed = false;
                    upArrowPressed = false;
                    downArrowPressed = false;  
               
            }
         // Whole seconds are compared, so presses 800 ms apart give 800 / 1000 = 0, which is under
         // 1 and sets the flag; 1000 ms or more does not.
         long currentTime = System.currentTimeMillis();
         long timeSinceLastInput = currentTime - pointerTime;
         long seconds = timeSinceLastInput / 1000L;
         if(seconds < 1L){
             pointerDragged=true;
         }
         
        // Stored only after the comparison, so the gap is always measured from the previous press.
        pointerTime = System.currentTimeMillis();
        swipeLeft = false;
        swipeRight = true;
         
            // Called here, and again in renderFrame, so a tap on a hit box sends its key within
            // this event.
            updateHover();
         
    }

    /**
     * Clears every touch flag and stores the release point for renderFrame. Moving all of
     * keysDown into pendingReleases and then masking leaves keysDown at zero, so a lift
     * releases every synthetic key at once.
     */
    protected final void pointerReleased(int x, int y) {
        rightArrowPressed = false;
        leftArrowPressed = false;
        upArrowPressed = false;
        downArrowPressed = false;
        touchActive = false;
        swipeUp = false;
        swipeDown = false;
        if (Config.touchMode) {
            ScreenLayout.onPointerReleased(x, y);
        } else {
            ScreenLayout.onPointerReleased(x, y);
        }
        releaseX = x;
        releaseY = y;
        pointerX = -1;
        pointerY = -1;
        pendingReleases |= keysDown;
        keysDown &= ~pendingReleases;
        swipeLeft = true;
        swipeRight = false;
        sprites[13].palette = 0;
    }

    /**
     * Screen 7 gets the drag as such. Other screens, except 5 and 8, treat each drag point as a
     * new press, which also moves the highlights and can set pointerDragged.
     */
    protected final void pointerDragged(int x, int y) {
        System.out.println("draggggg");
        if (screenId == 7) {
            ScreenLayout.onPointerDragged(x, y);
            return;
        }
        if (screenId != 5 && screenId != 8) {
            pointerPressed(x, y);
        }
    }
    
     /**
      * Maps the last release point to a soft key, with corner squares on screen 8 and bottom
      * strips elsewhere, then decides whether to send it.
      */
     private void handleSoftKeys()
    {
         lastSoftKey = softKey;
            softKey = -1;
            if(screenId==8){
                 if (releaseX > 0 && releaseY > 345 && releaseX < 35 && releaseY < 380) {
                 softKey = -6;
            } else if (releaseX > 205 && releaseY > 345 && releaseX < 240 && releaseY < 380) {
                softKey = -7;
            }
                
            } else {
            if (releaseX > 0 && releaseY > 362 && releaseX < 79 && releaseY < 380) {
                softKey = -6;
            } else if (releaseX > 161 && releaseY > 362 && releaseX < 240 && releaseY < 380) {
                softKey = -7;
            } 
        }
            // A left soft key on screens 2, 14 and 19 is dropped while confirmOpen is false.
            if(-6 == softKey &&(screenId == 2 || screenId==14 || screenId==19)&& !confirmOpen)
                    return;
                // On screens 8, 14 and 21 a soft key is sent only when it differs from the
                // previous call's result. Screens 24 and 25 send every found key, and other
                // screens send every key found. For example, on screen 8 two calls in one frame
                // both see -7; the first sends it and the second does not.
                if( (screenId!=8 && screenId!=14 && screenId!=21 && screenId!=25 && screenId!=24)|| softKey== -1 || softKey == lastSoftKey)
                {
                    if (softKey != -1 && screenId!=8 && screenId!=14 && screenId!=21) {
                    keyPressed(softKey);
                    }
                }else
                    keyPressed(softKey);

            // While the pointer rests in the lit right strip, this fires on every call, not once
            // per press.
            if ((swipeDown || swipeUp) && pointerX > 161 && pointerY > 362 && pointerX < 240 && pointerY < 380) {
                keyPressed(0x20000);
                skipScripts = true;
            }
    }
    /**
     * Called once per frame. Each screen block turns the pointer (still touching) or release (tap
     * finished) point into keys, and the points are cleared at the end.
     */
    public final void renderFrame(Graphics graphics) {
         updateHover();
            
         if (screenId == 23) {
             handleSoftKeys();
         }
         
         // On screen 18, any release in the area confirms with 53.
         if(screenId==18){
         if (releaseX > 0 && releaseY > 0 && releaseX < 240 && releaseY < 540) {
            keyPressed(KEY_NUM5);
        }
         }
        // Menu list: the pointer highlights a row and a release on a row confirms it.
        if (screenId == 2) {
            handleSoftKeys();

            int rowHeight = 0;
            int itemLimit = 0;
            if (currentMenu == 2) {
                // The level list shows rows up to levelScore, capped at the end of the group. With
                // chapter 0, levelScore 2 gives itemLimit 2 and 2 rows, and levelScore 6 gives 5 <
                // 4 false, so itemLimit 4 and 4 rows.
                itemLimit = levelScore - 1 < chapterFirstLevel[chapter+1] ? levelScore : chapterFirstLevel[chapter+1];
            }

            int skipped = 0;
            int itemIndex = -1;
            if (!confirmOpen) {
                for (int row = 0; currentMenu == 2 ? row < itemLimit - chapterFirstLevel[chapter] : row < menuLayouts[currentMenu].length; ++row) {
                    ++itemIndex;
                    // After the hidden item is skipped, itemIndex runs one ahead of row. The extra
                    // last pass would index past the row's end, so it is clamped and skipped.
                    if (!ScreenLayout.showsAllItems() && itemIndex == menuLayouts[currentMenu].length) {
                        itemIndex = menuLayouts[currentMenu].length - 1;
                        continue;
                    } else if (currentMenu == 0 || currentMenu == 3) {
                        // item 46 is hidden once, the rows after it move up
                        if (!ScreenLayout.showsAllItems() && menuLayouts[currentMenu][row] == 46 && skipped == 0) {
                            skipped = 1;
                            --row;
                            continue;
                        }
                    }

                    // Rows start at y 100 and are 20 px tall, or 22 px in the level list; row 1 of
                    // a normal menu spans 120 to 140, with both ends excluded.
                    rowHeight = 20;
                    if (currentMenu == 2) {
                        rowHeight = 22;
                    }

                    if (currentMenu != 2) {
                        if (pointerX > 30
                                && pointerY > 100 + row * rowHeight
                                && pointerX < 210
                                && pointerY < 100 + row * rowHeight + rowHeight) {
                            menuItem = itemIndex;
                        }else if  (releaseX > 30
                                && releaseY > 100 + row * rowHeight
                                && releaseX < 210
                                && releaseY < 100 + row * rowHeight + rowHeight) {
                            keyPressed(KEY_NUM5);
                        }
                    }

                    // The level list uses fixed 20 px bands from the top no matter which row the
                    // loop is on. The fifth band exists only for group 2, which has five levels (8
                    // to 12). Any release from 100 to 200 confirms.
                    if (currentMenu == 2) {
                        if (pointerX > 30 && pointerX < 208 && pointerY < 120) {
                            menuItem = 0;
                        } else if (pointerX > 30 && pointerX < 208 && pointerY > 121 && pointerY < 140) {
                            menuItem = 1;
                        } else if (pointerX > 30 && pointerX < 208 && pointerY > 141 && pointerY < 160) {
                            menuItem = 2;
                        } else if (pointerX > 30 && pointerX < 208 && pointerY > 161 && pointerY < 180) {
                            menuItem = 3;
                        } else if (chapter == 2 && pointerX > 30 && pointerX < 208 && pointerY > 181) {
                            menuItem = 4;
                        }
                        
                     if   (releaseX > 30 && releaseX < 208 && releaseY > 100 && releaseY < 200) {
                            keyPressed(KEY_NUM5);
                        }
                    }
                }
            }
        }

        // Screen 14 has one row per entry of menuLayouts[1], 20 px tall from y 120; the pointer
        // highlights and the release confirms.
        if (screenId == 14) {
            handleSoftKeys();

            if (!confirmOpen) {
                for (int row = 0; row < menuLayouts[1].length; ++row) {
                   
                    if (pointerX > 30
                                && pointerY > 120 + row * 20
                                && pointerX < 210
                                && pointerY < 120 + row * 20 + 20) 
                    {
                     menuItem  = row;
                    screenFrames = 0;
                   
                   }else if  (releaseX > 30
                                && releaseY > 120 + row * 20
                                && releaseX < 210
                                && releaseY < 120 + row * 20 + 20) {
                            keyPressed(KEY_NUM5);
                        }
                    
                }
            }
        }

        // These screens react only to the soft keys, except that screen 6 also confirms on any
        // release above the strip at 362.
        if(screenId==30||screenId==5||screenId==6||screenId==8|| screenId == 15 ||screenId==20||screenId==12||screenId==13||screenId==25||screenId==24)
        {
             handleSoftKeys();
             if(screenId==6){
               if (releaseX > 0 && releaseY > 0 && releaseX < 240 && releaseY < 360) {
            keyPressed(KEY_NUM5);
        } 
             }
        }
          if(screenId==31){
             if (releaseX > 0 && releaseY > 0 && releaseX < 240 && releaseY < 540) {
            keyPressed(KEY_NUM5);
        } 
        }
       // Release zones of the screen 4 arrows: left 52, right 54, up 50 only when menuItem is
       // above 0, and down 56 only when menuItem is below 4.
       if(screenId==4){
            handleSoftKeys();
            if(releaseX>60&&releaseY>65&&releaseX<85&&releaseY<95){
                keyPressed(KEY_NUM4);
            }
           if(releaseX>160&&releaseY>65&&releaseX<185&&releaseY<95){
                keyPressed(KEY_NUM6);
            }
           if(menuItem>0&&releaseX>110&&releaseY>95&&releaseX<138&&releaseY<115){
                keyPressed(KEY_NUM2);
            }
            if(menuItem<4&&releaseX>110&&releaseY>260&&releaseX<138&&releaseY<286){
                keyPressed(KEY_NUM8);
            }

       }
        if(screenId==21||screenId==27){
          if (textType < 1 || textType > 7 ) {
            if (releaseX > 0 && releaseY > 0 && releaseX < 240 && releaseY < 360) {
            keyPressed(KEY_NUM5);
        }
            } else {
                handleSoftKeys();
           }
        }
         
           if(screenId==9){
                 if (releaseX > 0 && releaseY > 0 && releaseX < 240 && releaseY < 380) {
            keyPressed(KEY_NUM5);
                }
            }
              // Screen 19: the right and left arrows are tested on their own. The centre box
              // confirms only when the left arrow was not hit.
              if(screenId==19){
                  
             if (releaseX > 198 && releaseY > 180 && releaseX < 215 && releaseY < 200 ) {
            keyPressed(KEY_NUM6);
        }if (releaseX > 25 && releaseY > 180 && releaseX < 40 && releaseY <200) {
            keyPressed(KEY_NUM4);
        }else if (releaseX > 45 && releaseY > 112 && releaseX < 195 && releaseY <210) {
            keyPressed(KEY_NUM5);
        }
            handleSoftKeys();
        
            }
        // Runs every frame while a soft-key zone is lit, so a finger held on the right strip keeps
        // sending 0x20000.
        if (swipeDown || swipeUp) {
            handleSoftKeys();
        } 

         // Screen 16 on-screen pad: the corner box sends 48 every frame, and the four boxes around
         // (120, 190) send 50, 56, 52 and 54. Each direction is sent only when it differs from
         // lastTouchKey, but any direction touch also sends 53. Two frames in a row in the up box
         // send 50 and 53, then only 53.
         if(screenId==16){
               if (pointerX > -2&&pointerX<32&&pointerY>23&&pointerY<57) {
                    touchKey=KEY_NUM0;

                    lastTouchKey = touchKey;
                
                    keyPressed(KEY_NUM0);
               } 

                     
                if (pointerX > 103&&pointerX<137&&pointerY>208&&pointerY<242 ) 
                {
                    touchKey = KEY_NUM8;
                    if (touchKey != lastTouchKey) {
                        lastTouchKey = touchKey;
                        keyPressed(KEY_NUM8);
                        touchHandled = true;
                    } else {
                       
                        touchHandled = true;
                    }
                } 
				
				
                if (pointerX > 103&&pointerX<137&&pointerY>138&&pointerY<172 ) {
                    touchKey = KEY_NUM2;
                    if (touchKey != lastTouchKey) {
                        lastTouchKey = touchKey;
                        keyPressed(KEY_NUM2);
                        touchHandled = true;
                    } else {
                        
                        touchHandled = true;
                    }
                }
				
                 
                if (pointerX > 68&&pointerX<102&&pointerY>173&&pointerY<207) {
                    touchKey = KEY_NUM4;
                    if (touchKey != lastTouchKey) {
                        lastTouchKey = touchKey;
                        keyPressed(KEY_NUM4);
                        touchHandled = true;
                    } else {
                        
                        touchHandled = true;
                    }
                }

                 
                if (pointerX > 138&&pointerX<172&&pointerY>173&&pointerY<207) {
                    touchKey = KEY_NUM6;
                    if (touchKey != lastTouchKey) {
                        lastTouchKey = touchKey;
                        keyPressed(KEY_NUM6);
                        touchHandled = true;
                    } else {
                       
                        touchHandled = true;
                    }
               
                }
                
                
                if (touchHandled) {
                    keyPressed(KEY_NUM5);
                    touchKey = KEY_NUM5;
                    touchHandled = false;
                }
       }
        
        
                  if(screenId==9){
                 if (releaseX > 0 && releaseY > 0 && releaseX < 240 && releaseY < 380) {
             keyPressed(KEY_NUM5);
                }
            }
        // Play screen: touchKey is rebuilt each frame from the held point. Zones are tested in
        // order, so a later matching zone overrides an earlier one.
        if(screenId==8)
           {
       lastTouchKey = touchKey;
                touchKey = -1;
                // A touch in this left-edge strip returns from renderFrame at once, skipping the
                // other zones, the soft keys and the end-of-frame clearing.
                if(pointerX < 30&&pointerY>285&&pointerY<320)
                return;
                // Five-zone layout: the centre is the button box grown by 10 px, left and right
                // take the full height, and up and down only the grown column. Where the centre
                // and right zones overlap, right wins because it is tested later.
                if (levelKinds[currentLevel] == 3) {
                    if (pointerX != -1 && pointerY != -1 && pointerX > heroBoxLeft - 10 && pointerX < heroBoxRight + 10 && pointerY > heroBoxTop - 10 && pointerY < heroBoxBottom + 10) {
                       
                    touchKey = KEY_NUM5;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > heroBoxRight && pointerX < 240 && pointerY > 0 && pointerY < 380) {
                       
                    touchKey = KEY_NUM6;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > 0 && pointerX < heroBoxLeft && pointerY > 0 && pointerY < 380) {
                       
                    touchKey = KEY_NUM4;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > heroBoxLeft - 10 && pointerX < heroBoxRight + 10 && pointerY > 0 && pointerY < heroBoxTop - 10) {
                      
                    touchKey = KEY_NUM2;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > heroBoxLeft - 10 && pointerX < heroBoxRight + 10 && pointerY > heroBoxBottom + 10 && pointerY < 380) {
                       
                    touchKey = KEY_NUM8;
                    }
                } else {
                    if (pointerX != -1 && pointerY != -1 && pointerX > heroBoxLeft&& pointerX < heroBoxRight && pointerY > heroBoxTop && pointerY < heroBoxBottom) {
                       
                    touchKey = KEY_NUM5;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > heroBoxRight && pointerX < 240 && pointerY > heroBoxTop && pointerY < heroBoxBottom + 40) {
                       
                    touchKey = KEY_NUM6;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > 0 && pointerX < heroBoxLeft && pointerY > heroBoxTop && pointerY < heroBoxBottom + 40) {
                       
                    touchKey = KEY_NUM4;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > heroBoxLeft&& pointerX < heroBoxRight && pointerY > 0 && pointerY < heroBoxTop) {
                     
                    touchKey = KEY_NUM2;
                        keyPressed(KEY_NUM2);
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > heroBoxLeft&& pointerX < heroBoxRight && pointerY > heroBoxBottom && pointerY < 380) {
                       
                    touchKey = KEY_NUM8;
                        keyPressed(KEY_NUM8);
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > 0 && pointerX < heroBoxLeft && pointerY > 0 && pointerY < heroBoxTop) {
                       
                    touchKey = KEY_NUM1;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > heroBoxRight && pointerX < 240 && pointerY > 0 && pointerY < heroBoxTop) {
                        
                    touchKey = KEY_NUM3;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > 0 && pointerX < heroBoxLeft && pointerY > heroBoxBottom + 40 && pointerY < 380) {
                       
                    touchKey = KEY_NUM7;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > heroBoxRight && pointerX < 240 && pointerY > heroBoxBottom + 40 && pointerY < 380) {
                     
                    touchKey = KEY_NUM9;
                    }
                }

                
                // During a jump state with Actor.selectedWeapon at 2, any touch on screen becomes 53.
                if (Actor.selectedWeapon == 2 && Actor.isJumpState(anchorSprite.state) && pointerX > 0 && pointerY > 0 && pointerX < 240 && pointerY < 380) {
                    touchKey = KEY_NUM5;
                }
                
                
                if (pointerX > -2&&pointerX<32&&pointerY>23&&pointerY<57) {
                    
                touchKey = KEY_NUM0;
                } 

                
                // The toggle test runs after the hover test, so while a toggle is shown a point
                // off the toggle box resets the colour even when it lies on the hover box.
                if (pointerX > zoneBoxLeft && pointerX < zoneBoxRight && pointerY > zoneBoxTop && pointerY < zoneBoxBottom) {
                    touchKey = KEY_NUM5;
                    ringColor = 0xFF0000;
                }

                else{
                    ringColor = 0xa0e0f8;
                        
                    }
                if(targetShown||secondTargetShown)
                {
                 if (pointerX > targetBoxLeft && pointerX < targetBoxRight && pointerY > targetBoxTop && pointerY < targetBoxBottom) {
                    touchKey = KEY_NUM5;
                    ringColor = 0xFF0000;
                }
                else{
                    ringColor = 0xa0e0f8;
                        
                    }    
                }
               
                
                 // && binds tighter than ||, so a key is sent when it is new, while 50 is sent
                 // every frame it stays chosen.
                 if (touchKey > -1 && touchKey != lastTouchKey||touchKey==KEY_NUM2) {
                    keyPressed(touchKey);
                }
                
                 
            handleSoftKeys();
           }
         // Screen 8 keeps the pointer point across frames so a held finger keeps steering until
         // pointerReleased sets it to -1.
         if(screenId!=8)
   {pointerX = -1;
        pointerY = -1;}
        releaseX = -1;
        releaseY = -1;
        
        
    }
 
    /**
     * Tests keysHeld, so a key counts from its press until resetInput, even after its
     * release.
     */
    public static final boolean isKeyHeld(int key)
    {
        if((keysHeld & key) != 0)
        {
	   return true;
        }else
	{
	   return false;
	}
    }
    
    public static final boolean isKeyPressed(int key)
    {
	if((framePresses & key) != 0)
	{
	   return true;
        }else
	{
	   return false;
	}
    }
    
    public static final boolean isKeyDown(int key)
    {
	if((frameReleases & key) != 0)
	{
	   return true;
        }else
	{
	   return false;
	}
    }

    /**
     * True only while key is in framePresses, framePresses equals lastPresses and framesSincePress is below 5;
     * a count of 4 passes and 5 does not.
     */
    public static final boolean isKeyFresh(int key)
    {
	if((framePresses & key) != 0 && framePresses == lastPresses && framesSincePress < 5)
	{
	   return true;
        }else
	{
	   return false;
	}
    }
    
    public static final boolean hasInput()
    {
	if(framePresses != 0)
	{
	   return true;
        }else
	{
	   return false;
	}
    }
    
    /**
     * Clears every bit set and the press point. lastPresses, framesSincePress and the release point are
     * left unchanged.
     */
    public static final void resetInput()
    {
	keysDown = 0;
	keysHeld = 0;
	framePresses = 0;
	frameReleases = 0;
	pendingPresses = 0;
	pendingReleases = 0;
        pointerX=-1;
        pointerY=-1;
    }

    
  

    public static final void clearBounds()
    {
        for(int index = 0; index < targetBounds.length; ++index)
        {
            targetBounds[index] = 0;
        }

        for(int index = 0; index < secondTargetBounds.length; ++index)
        {
            secondTargetBounds[index] = 0;
        }

        for(int index = 0; index < zoneBounds.length; ++index)
        {
            zoneBounds[index] = 0;
        }

        for(int index = 0; index < objectTouchBox.length; ++index)
        {
            objectTouchBox[index] = 0;
        }

    }

    

    /**
     * Stores type in objectTouchType and builds the touch box for that object type from its position
     * minus the offsets. A type outside the three groups leaves objectTouchBox unchanged. For type 13 at
     * (100, 50) with zero offsets, objectTouchBox becomes {95, 40, 105, 74}.
     */
    public static final void setHitBounds(int x, int y, int type) {
        objectTouchType = type;
    
      
        
        if (type == 4 || type == 8 || type == 17 || type == 32 || type == 30) {
            objectTouchBox[0] = x - 14 - screenOffsetX;
            objectTouchBox[1] = y - 14 - screenOffsetY;
            objectTouchBox[2] = x + 14 - screenOffsetX;
            objectTouchBox[3] = y + 14 - screenOffsetY;
        }

        if (type == 1 || type == 7 || type == 21) {
            objectTouchBox[0] = x - 5 - screenOffsetX;
            objectTouchBox[1] = y - 17 + 20 - screenOffsetY;
            objectTouchBox[2] = x + 5 - screenOffsetX;
            objectTouchBox[3] = y + 0 - screenOffsetY;
        }

        if (type == 13 || type == 6 || type == 12) {
            objectTouchBox[0] = x - 5 - screenOffsetX;
            objectTouchBox[1] = y - 10 - screenOffsetY;
            objectTouchBox[2] = x + 5 - screenOffsetX;
            objectTouchBox[3] = y + 24 - screenOffsetY;
        }
    }
    
    /**
     * Runs only on levels 4 to 6. The first call seeds all 30 slots: x steps by 8 px, y is a
     * percentage of 380 (a random 50 gives 190), the down speed is 10 plus a random value and the
     * left speed is 7 plus a random value. Each later call moves the particles down and left.
     */
    public static final void drawParticles()
    {
        if(!isParticleScreen())
        {
            return;
        }
        else
        {
            if(!trailActive)
            {
		for(int idx = 0; idx < 30; idx++)
		{
		    trailX[idx] = idx * 8;
                    trailY[idx] = (randomRange(0, 100) * 380) / 100;
                    trailLife[idx] = (byte)(10 + randomRange(0, 8));
                    trailType[idx] = (byte)(7 + randomRange(0, 6));
                } 

		trailActive = true;
            }
            screenGraphics.setColor(-2368549);
            for(int i = 0; i < trailLength; i++)
	    {
                trailY[i] += trailLife[i];
		trailX[i] -= trailType[i];
                // Wraps the particles into the 240x380 screen, so a particle at x 3 moving 7 px
                // left goes to -4 and then to 236.
                while(trailY[i] < 0) 
                    trailY[i] += 380;
                while(trailY[i] > 380)
                    trailY[i] -= 380;
                while(trailX[i] > 240)
		    trailX[i] -= 240;
                while(trailX[i] < 0)
		    trailX[i] += 240;
                if(isParticleScreen()) {
                    // The parity of y picks sprite frame 0 or 1, which makes particles alternate
                    // frames as they fall.
                    sprites[23].drawFrame(screenGraphics, trailY[i] & 1, trailX[i], trailY[i], 0, 0, 0);
                } else {
                    screenGraphics.drawLine(trailX[i], trailY[i], trailX[i] - 7, trailY[i] + 13);
                }
            }

	}
    }

    public static final boolean isParticleScreen()
    {
	return currentLevel == 4 || currentLevel == 5 || currentLevel == 6;
    }

    /**
     * Level-group picker. It shows the group's preview and name, an arrow on each side that can be
     * entered, and a prompt that blinks on for 5 of every 10 phases. Arrow frame 39 marks a
     * pressed arrow (leftArrowPressed for left, rightArrowPressed for right).
     */
    private static void paintChapterSelect() {
            sprites[32].drawFrame(screenGraphics, 0, 120, 190, 0, 0, 0);
            textFont.palette=1;
            textFont.drawString(screenGraphics, getString(0, 85), 120, 40, Graphics.HCENTER | Graphics.TOP);
            textFont.palette=0;
         if (screenFrames % 10 < 5) {
                        textFont.drawWrappedText(screenGraphics, getString(0, 86), 120, 285, Graphics.HCENTER | Graphics.TOP);
                    }
           

            sprites[33 + menuItem].drawFrame(screenGraphics, 0, 120, 190, 0, 0, 0);
            textFont.drawString(screenGraphics, getString(0, 66 + menuItem), 120, 148, Graphics.HCENTER | Graphics.TOP);

           
            if (menuItem != 0) {
                if (leftArrowPressed) {
                    sprites[18].drawAnimFrame(screenGraphics, 39, screenFrames % 2, 40, 190, 0, 0, 0);
                } else {
                    sprites[18].drawAnimFrame(screenGraphics, 38, screenFrames % 2, 40, 190, 0, 0, 0);
                }
            }

            // The right arrow appears only if the next group's first level is below levelScore. With
            // levelScore 5 it shows on group 0 (5 > 4) but not on group 1 (5 > 8 is false).
            if (menuItem != 2 && levelScore > chapterFirstLevel[menuItem + 1]) {
                if (rightArrowPressed) {
                    sprites[18].drawAnimFrame(screenGraphics, 39, screenFrames % 2, 200, 190, 1, 0, 0);
                } else {
                    sprites[18].drawAnimFrame(screenGraphics, 38, screenFrames % 2, 200, 190, 1, 0, 0);
                }
            }
            drawSoftKeys(getString(0, 17), getString(0, 16));
          
            // Mask 327712 opens the shown group only if its first level is below levelScore. It then
            // resets menuItem and switches to the level list of that group.
            if (isKeyPressed(327712)) {
                if (chapterFirstLevel[menuItem] < levelScore) {
                    chapter = menuItem;
                    menuItem = 0;
                    setScreen(2);
                    currentMenu = 2;
                    return;
                }
            }else if (isKeyPressed(131072)) {
            setScreen(2);
            }
            else if (isKeyPressed(4112)) {
                if (menuItem > 0) {
                    --menuItem;
                }
            } else if (isKeyPressed(8256)) {
                // The picker stops at group 2, and at any group whose next group is still locked.
                if (menuItem < 2 && levelScore > chapterFirstLevel[menuItem + 1]) {
                    ++menuItem;
                }
            }

        
    }

    /**
     * Text screen: the background is drawn with the full clip, then the clip is cut to 362 so the
     * text stays above the soft-key strip.
     */
    private static void paintAboutScreen() {
        screenGraphics.setClip(0, 0, 240, 380);
        sprites[32].drawFrame(screenGraphics, 0, 120, 190, 0, 0, 0);
        screenGraphics.setClip(0, 0, 240, 362);
        String text = getString(0, 33);
        if (screenId == 6) {
            text = getString(0, 28);
        } else if (screenId == 24) {
            text = getString(0, 69);
        }

        int textBottom;
        // Screen 24 shows its text centred and still. Other screens scroll it up by 15 px per
        // frame from y 380, and restart it at 380 once drawWrappedText returns a negative value.
        if (screenId == 24) {
            textBottom = textFont.drawWrappedText(screenGraphics, text, 120, 190, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // scrolls the text upwards and starts again below the screen once it has left it
            textBottom = textFont.drawWrappedText(screenGraphics, text, 120, aboutScrollY, Graphics.HCENTER | Graphics.TOP);
            if (textBottom < 0) {
                aboutScrollY = 380;
            } else {
                aboutScrollY -= 15;
            }
        }

        // The left label is blank on screen 24 and the right label blank on screen 6.
        drawSoftKeys(screenId == 24 ? "" : getString(0, 17), screenId == 6 ? "" : getString(0, 16));
        // The branches are checked in order, so while mask 65568 is held, adding 4 more px of
        // scroll per frame, mask 131072 is not checked on that frame.
        if (isKeyPressed(262144) && screenId == 20) {
            setScreen(9);
        } else if (isKeyPressed(327712) && screenId == 24) {
            setScreen(25);
        } else if (isKeyHeld(65568)) {
            aboutScrollY -= 4;
        } else if (isKeyPressed(131072) && screenId != 24) {
            setScreen(2);
        }
    }


    /**
     * Players are built in order from entries 0 to 16 of resource 19, each from an in-memory copy
     * of its bytes. An exception ends loading quietly, so later entries stay null, which
     * startTrack checks.
     */
    private static void loadMusicPlayers() {
        try {
            openResource("/" + 19);
            musicPlayers = new Player[17];
            for( int i = 0; i < 17; i++ ) {
                InputStream s = new ByteArrayInputStream( loadResource( i ) );
                musicPlayers[i] = Manager.createPlayer( s, "audio/midi" );
                musicPlayers[i].realize();
                s.close();
            }
            closeResource();
        } catch( Exception e ) {
        }
    }

    /**
     * Index -1 means no track and is ignored, as is every request while soundEnabled is false.
     */
    public static final void startTrack(int index, int loops) {
        if( index == -1 || !soundEnabled ) { return; }
        // on screen 8 of levels 3, 7 and 11 only tracks 5, 6 and 7 are started
        if(( currentLevel == 3 || currentLevel == 7 || currentLevel == 11 )&& index != 5) {
            if( screenId == 8 && ( index != 6 && index != 7 ) ) { return; }
        }
        // A track that is already playing is not restarted from the beginning.
        if( musicPlayers[index] == null || musicPlayers[index].getState() == Player.STARTED ) { return; }
        // tracks 1 to 4 are not interrupted while they are still playing
        if( (activeTrack == 1 || activeTrack == 2 || activeTrack == 3 || activeTrack == 4 ) &&
            activeTrack >= 0 && musicPlayers[activeTrack] != null
            && musicPlayers[activeTrack].getState() == Player.STARTED ) { return; }
        // activeTrack is set before the start attempt, so stopTrack targets this player even if
        // starting fails.
        activeTrack = index;
        try {
            // The loop count is set while the player is not started, then the player is prefetched
            // and rewound to zero so every start plays from the beginning.
            musicPlayers[index].setLoopCount(loops);
            musicPlayers[index].realize();
            musicPlayers[index].prefetch();
            musicPlayers[index].setMediaTime(0L);
            musicPlayers[index].start();
            // pendingPlayer is cleared only after a successful start.
            pendingPlayer = -1;
        } catch(Exception e) {}
    }
    public static final void playTrack(int i) {
        // A loop count of 1 plays the track once.
        startTrack( i, 1 );
    }
    public static final void stopTrack() {
        try {
            if( musicPlayers == null || activeTrack < 0 ||
                    musicPlayers[activeTrack] == null ) { return; }
            musicPlayers[activeTrack].stop();
            // Deallocating frees the player's resources; the realize and prefetch calls in
            // startTrack rebuild them on the next start.
            musicPlayers[activeTrack].deallocate();
        } catch( Exception e ) {}
    }

    /**
     * Returns false only when startLine is -1. The type is stored in textType, which
     * paintTextScreen uses to choose the layout and the screen that follows.
     */
    public static final boolean loadTextLines(int type, int table, int startLine, int endLine) {
        if( startLine == -1 ) { return false; }
        textType = type;
        String text;
        if( type == 0 || type == 4 || type == 5 || type == 7 ) {
            lineTexts[0] = getString(table,startLine);
        } else {
            if( endLine < startLine ) { endLine = startLine; }
            textLineCount = (endLine - startLine)+1;
            for( int i = 0; i < textLineCount; i++ ) {
                text = getString(table,startLine+i);
                if( type == 6 ) {
                    // Type 6 lines keep all their text and carry no type digit.
                    lineTexts[i] = text.substring(0,text.length());
                } else {
                    // the first character of a line holds its type digit
                    lineTypes[i] = text.charAt(0)-48;
                    // For example, "2Hello" gives line type 2, since '2' minus 48 is 2, and the
                    // text "Hello".
                    lineTexts[i] = text.substring(1,text.length());
                }
            }
            // The dialogue always restarts at its first line.
            textLine = 0;
        }
       return true;
    }
    /**
     * Must run before paintTextScreen shows line types 1 to 3, because it sets and draws this actor.
     */
    public static final void initPanel() {
        portraitActor = new Actor();
        portraitActor.animation = sprites[18];
        portraitActor.posX = 20;
    }
    /**
     * Fills a black box, then adds a two-pixel border above and below: the outer rows use 0x4DD3EA
     * and the inner rows 0x3274C2. Side borders are drawn only when the panel is narrower than the
     * full 240-pixel width.
     */
    public static final void drawPanel(int x, int y, int w, int h) {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(x,y,w,h);
        screenGraphics.setColor(0x4DD3EA);
            screenGraphics.drawLine(x,y-2,x+w,y-2);
            screenGraphics.drawLine(x,y+h+3,x+w,y+h+3);
            if( w < 240 ) {
                screenGraphics.drawLine(x-2,y,x-2,y+h);
                screenGraphics.drawLine(x+w+1,y,x+w+1,y+h);
            }
        screenGraphics.setColor(0x3274C2);
            screenGraphics.drawLine(x,y-1,x+w,y-1);
            screenGraphics.drawLine(x,y+h+2,x+w,y+h+2);
            if( w < 240 ) {
                screenGraphics.drawLine(x-1,y,x-1,y+h);
                screenGraphics.drawLine(x+w,y,x+w,y+h);
            }
    }
    private static void paintTextScreen() {
        // Clipping is reset to the whole screen so that drawing from an earlier clip cannot cut
        // off the panels.
        screenGraphics.setClip(0, 0, 240, 380);
        if( textType == 7 ) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0,0,240,380);
        } else if( textType == 6 ) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0,0,240,380);
            sprites[19].drawFrame( screenGraphics, 0, 0, 80, 0, 0, 0 );
        } else {
            paintGameScene();
        }
        int x = 0;
        int y = 0;
        int panelWidth = 240;
        int textHeight;
        switch( textType ) {
            case 0:
            case 4:
            case 5:
            case 7:
                // The value from measureText is used as the panel height; the panel sits 20 pixels
                // above the bottom edge, so a height of 40 gives y = 320.
                textHeight = textFont.measureText(lineTexts[0]);
                y = 380-textHeight-18-2;
                drawPanel(x,y,panelWidth,textHeight);
                textFont.drawString(screenGraphics,lineTexts[0],x+panelWidth/2,y+textHeight/2,Graphics.HCENTER | Graphics.VCENTER);
                // When the key is pressed, type 7 leads to screen 27, type 5 to screen 15, and
                // types 0 and 4 to screen 8.
                if ((isKeyPressed(65568))) {
                    if( textType == 7 ) {
                        setScreen( 27 );
                        return;
                    }
                    if( textType == 5 ) {
                        setScreen( 15 );
                        return;
                    } else {
                        setScreen( 8 );
                        return;
                    }
                }
            break;

            case 1:
            case 2:
            case 3:
            case 6:
                textHeight = textFont.measureText(lineTexts[textLine]);
                if( textType == 6 ) {
                    y = 380-textHeight-18-2;
                } else if( lineTypes[textLine] == 1 ) {
                    // Type 1 lines are placed at the bottom. A height of 82 gives y = 278, which
                    // is moved to 250 and then up 15 to 235; any other height is only moved up 15.
                    y = 380-textHeight-18-2-0;
                    if( y == 278 ) {
                        y = 250;
                    }
                    y -= 15;
                    portraitActor.setAnim(34);
                } else if( lineTypes[textLine] == 2 ) {
                    y = 10;
                    portraitActor.setAnim(32);
                } else if( lineTypes[textLine] == 3 ) {
                    y = 10;
                    portraitActor.setAnim(33);
                }
                // A height of 22 is widened to 50 for drawing the panel, but y has already been
                // computed from 22.
                if( textHeight == 22 ) { textHeight = 50; }
                drawPanel(x,y,panelWidth,textHeight+0);
                if( textType != 6 ) {
                    portraitActor.pixelY = y+20;
                }
                if( textType != 6 ) {
                    portraitActor.draw(0,0);
                }
                if( textType == 6 ) {
                    textFont.drawString(screenGraphics, lineTexts[textLine], x+panelWidth/2, y+40-27, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    textFont.drawString(screenGraphics, lineTexts[textLine], 20+20, y+4, Graphics.TOP | Graphics.LEFT);
                }
                drawSoftKeys(getString(0,19),getString(0,16));
            if ((isKeyPressed(327712))) {
                // This guard keeps textLine from passing textLineCount, which marks the end of the
                // dialogue.
                if( textLine < textLineCount ) {
                    textLine++;
                }
            }
            else if( isKeyPressed(131072) ) {
                textLine = textLineCount; //skip text
            }
            // Once every line has been shown, the next screen depends on the type and sometimes on
            // currentLevel.
            if( textLine == textLineCount ) {
                if( textType == 6 ) {
                    // The type 6 image in sprites[19] is released when its text ends.
                    sprites[19] = null;
                    setScreen( 27 );
                } else if( textType == 1 ) {
                    if( currentLevel == 13 ) {
                        currentLevel = 0;
                        unloadLevel();
                        setScreen( 2 );
                    } else {
                        setScreen( 8 );
                    }
                } else if( textType == 3 ) {
                    if( currentLevel == 12) {
                        startFadeIn();
                        setScreen( 24 );
                    } else {
                      setScreen( 15 );
                    }
                } else {
                    // For type 2, a textFollowUp of 0 or more is applied; otherwise an actor of
                    // kind 33 in state 0 has its animation set to 1.
                    if( textFollowUp > -1 ) {
                        applyPending( textFollowUp );
                    } else {
                        if( Actor.cameraTarget != null && Actor.cameraTarget.kind == 33 && Actor.cameraTarget.state == 0 ) {
                            Actor.cameraTarget.setAnim(1);
                        }
                    }
                    setScreen( 8 );
                }
            }
            break;
            default:
                break;
        }
    }
    /**
     * Each row of waveTables gives a y offset per step, chosen by screenFrames modulo the row
     * length. Row i uses iconImages[i], so there can be at most six rows.
     */
    static final void drawBackground() {
            for(int i = 0; i < waveTables.length; i++) {
                int id = screenFrames%waveTables[i].length;
                int k = waveTables[i][id];//y offset, nothing drawn if negative
                if( k >= 0 ) {
                    screenGraphics.drawImage(iconImages[i],0,k,0);
                }
            }
            // Entry 0 of row 3 moves down one pixel per call. After it passes 90 it restarts at
            // -50, so whenever that entry is selected the image stays hidden for 50 calls before
            // it appears again at 0.
            waveTables[3][0]++;
            if( waveTables[3][0] > 90 ) {
                waveTables[3][0] = -50;
            }
    }

    static final void loadImages() {
        // All images are ARGB with alpha; pixels that fillGradient does not write stay fully
        // transparent.
        iconImages = new Image[6];
        int[] data;
        int w,h;
        w = 44;
        h = 34;
        data = new int[(w*h)];
        // The band runs from (0,0) to (44,24) and is 10 rows deep, so it ends on row 33. That is
        // why the height is 24 plus 10.
        fillGradient(0,0, w,h-10, 180,0, 10, data, w);
        iconImages[0] = Image.createRGBImage(data, w, h, true);
        w = 107;
        h = 93;
        data = new int[(w*h)];
        fillGradient(0,0, w,h-40, 85,0, 40, data, w);
        iconImages[1] = Image.createRGBImage(data, w, h, true);
        w = 68;
        h = 52;
        data = new int[(w*h)];
        fillGradient(0,0, w,h-20, 120,0, 20, data, w);
        iconImages[2] = Image.createRGBImage(data, w, h, true);
        // Images 1 and 3 are the same object.
        iconImages[3] = iconImages[1];
            w = 26;h = 26;
            data = new int[(w*h)];
            fillGradient(0,0, w,h, 0,250, 1, data, w);
            iconImages[4] = Image.createRGBImage(data, w, h, true);
            w = 24;h = 72;
            data = new int[(w*h)];
            // A zero x range takes the vertical path: 71 rows, each 24 pixels wide, with alpha
            // rising from 0 toward 250 by 64000 / 71 = 901 in 8.8 units, about 3.5 per row.
            fillGradient(0,0, 0,h-1, 0,250, w, data, w);
            iconImages[5] = Image.createRGBImage(data, w, h, true);
    }

    // draws a band of "size" pixels along the line (x0,y0)-(x1,y1) into the pixels array (row width w),
    // fading the alpha from startAlpha to endAlpha along the line
    static final void fillGradient(int x0, int y0, int x1, int y1, int startAlpha, int endAlpha, int size, int[] pixels, int w) {
        // Alpha is kept in 8.8 fixed point (startAlpha << 8). Shifting it left 16 places moves its
        // whole part into the alpha byte.
        int dx = (x1 - x0);
        int dy = (y1 - y0);
        // With dx of zero, dy must be nonzero because it is divided by; a negative dy writes no
        // rows.
        if ( dx == 0 ) {
            int p = y0 * w + x0;
            int mulGradStart = (startAlpha << 8);
            int mulGradEnd = (endAlpha << 8);
            int mulGradStep = ((mulGradEnd-mulGradStart) / dy);
            for ( int i = 0; i < dy; i++ ) {
                int net = p;
                int a;
                // fade in over the first four pixels of the row
                for ( a = 0; a < 4; a++ ) {
                    // Each edge pixel gets a fraction of the row alpha: at alpha 100 the four
                    // fade-in pixels get 20, 40, 60 and 80. The first loop always writes four
                    // pixels, so size must be at least 4.
                    pixels[net] = (mulGradStart / 5 * (a + 1) & 0xff00) << 16 | 0xfffc4c;
                    net++;
                }
                int c = (mulGradStart & 0xff00) << 16 | 0xfffc4c;
                for ( ; a < size - 4; a++ ) {
                    pixels[net] = c;
                    net++;
                }
                // fade out over the last four pixels of the row
                for ( ; a < size; a++ ) {
                    pixels[net] = (mulGradStart / 5 * (size - a) & 0xff00) << 16 | 0xfffc4c;
                    net++;
                }
                mulGradStart += mulGradStep;
                p += w;
            }
        } else {
            // Bresenham-style walk along x
            int e = dx > 0 ? -(dx) : dx;
            int sx = dx > 0 ? 1 : -1;
            int p = (y0 * w) + x0;
            int alpha = (startAlpha << 8);
            int mulGradEnd = (endAlpha << 8);
            int mulGradStep = ((mulGradEnd - alpha) / dx);
            for ( int i = 0; i < dx; i++ ) {
                int net = p;
                int argb = alpha << 16 | 0xdbdab2;
                // Each column is a band of size pixels running down the rows, so the band must end
                // inside the pixels array.
                for ( int j = 0; j < size; j++ ) {
                    pixels[net] = argb;
                    net += w;
                }
                alpha += mulGradStep;
                p += sx;
                if ((e += dy << 1) >= 0) {
                    p += w;
                    e -= dx << 1;
                }
            }
        }
    }
    private static void initCursor() {
        tutorialActor = new Actor();
        tutorialActor.kind = 14;
        tutorialActor.animation = getSprites(13);
    }

    /**
     * The overlay actor is created lazily on first use.
     */
    public static final void paintUnlockScreen() {
        if( tutorialActor == null ) {
            initCursor();
        }
        // The selection closes and returns to screen 8 when selectedIcon is -1, when sprites[13]
        // has been released, or once screenFrames reaches 30.
        if( selectedIcon == -1 || sprites[13] == null || screenFrames >= 30 ) {
            letterboxTarget = 0;
            selectedIcon = -1;
            iconsLoaded = false;
            closeOverlay();
            setScreen( 8 );
            return;
        }
        letterboxTarget = 35;
        paintGameScene();
        // the overlay is shown above the anchor actor
        tutorialActor.posX = anchorSprite.posX;
        tutorialActor.pixelY = anchorSprite.pixelY-66;
        // selectedIcon selects the overlay's animation, so it also decides which values can be
        // confirmed below.
        tutorialActor.setAnim(selectedIcon);
        // overlayScreen is false only while the overlay renders and updates, and it is left true
        // afterwards.
        overlayScreen = false;
        tutorialActor.renderAndUpdate();
        overlayScreen = true;

        // Only values 1 and 7 can be confirmed. A confirmation leaves confirmed true and does not
        // call closeOverlay.
        if( (selectedIcon == 1 || selectedIcon == 7) && isKeyHeld(16388) ) {
            iconsLoaded = true;
            setScreen( 8 );
            letterboxTarget = 0;
            return;
        }
    }
}
