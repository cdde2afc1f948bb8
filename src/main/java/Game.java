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

	static Animation getFont;
	private static Animation fonRegular;
	private static Animation fontLittle;
	private static Animation fontHeader;
	public static Animation[] sprites;

	private static Image backgroundImage;
	private static Image overlayImage;
	private static Random random;
	private static Graphics screenGraphics;

	/**
	 * When set, paint turns hitX into the screen-space target box; when clear, paint zeroes hitX.
	 * flagD does the same for bestTimes, and a set flagC wins because its box is written last.
	 */
	public static boolean flagC = false;
	public static boolean flagD = false;

	/**
	 * World rectangle as left, top, right, bottom, read by paint only while flagC is set.
	 */
	public static int[] hitX = { 0, 0, 0, 0 };
	public static int[] bestTimes = { 0, 0, 0, 0 };
	/**
	 * World rectangle that paint converts into the zone box on every frame that has an
	 * anchorSprite.
	 */
	public static int[] bonuses = { 0, 0, 0, 0 };
	public static int[] cups = { 0, 0, 0, 0 };

	public static int currentScreen = 0;
	public static boolean dirty2 = false;
	public static int backgroundColor = 10543352;

	/**
	 * Time of the previous paint; a gap of 3500 ms or more is replayed as a hide/show cycle.
	 */
	public static long lastTime;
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
	public static int blinkPhase;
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
	public static int cameraShake;
	/**
	 * One-shot override for targetCameraY, consumed like cameraShake.
	 */
	public static int cameraLockX;
	public static int verticalScrollOffset;
	/**
	 * In updateCamera, a positive value is a left limit for cameraX; the snap path zeroes it
	 * together with the other limits.
	 */
	public static int actorCount;
	/**
	 * A positive value is a right world edge; cameraX is kept at most 240 less than it.
	 */
	public static int cameraMaxX;
	public static int cameraMinY;
	public static int cameraMaxY;
	public static int cameraPrevX;
	public static int animTick;
	/**
	 * Largest horizontal step per frame in updateCamera: 28 under follow lock, reset to 14 when
	 * the focus kind2 is unchanged, otherwise rising by one per frame up to 28.
	 */
	public static int cameraAccel;
	public static int cameraSpeed;
	/**
	 * kind2 of the focus seen on the previous updateCamera call.
	 */
	public static int combo;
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
	public static int STATE_PAUSED = 2;
	/**
	 * Flag bit that lets the camera move horizontally even while the focus has no velocity.
	 */
	public static int dirBitC = 4;
	public static boolean cameraFollowLock = false;
	public static Actor cameraFocus;
	public static int focusTimer;
	public static int focusMarginX = 77;
	public static int focusMarginY = 370;
	public static Actor currentTarget;
	static int[] eventQueue = new int[500];
	static int eventIndex = -1;
	/**
	 * Countdown for the vertical shake in updateCamera; it drops by one per call.
	 */
	static int shakeAmount;
	static boolean shakeNegative;
	private static boolean returningToMenu;
	private static Image menuImage;
	private static Image titleImage;
	private static Animation menuAnimation;
	private static Actor menuActor;
	private static int menuCounter = 0;
	public static boolean levelComplete = false;
	public static boolean levelFailed = false;
	public static boolean bonusFound = false;
	public static boolean secretFound = false;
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
	public static int[] counts = new int[5];
	private static final int[] timeBonusScores = { 200, 300, 500 };
	private static final int[] killBonusScores = { 50, 100, 150 };
	private static final int[] itemBonusScores = { 150, 200, 300 };
	private static final int[] secretBonusScores = { 100, 150, 200 };
	private static final int[] comboBonusScores = { 50, 100, 150 };
	static final int[] levelStartFlags = { 0, 0, 2, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0 };
	private static Actor[] pairedActors = new Actor[2];
	public static int menuScroll = 0;
	public static int menuScrollTarget = 0;
	/**
	 * setScreen(2) sets this to 0 when save byte 14 is zero and to 3 otherwise.
	 */
	private static int mainMenuIndex = 0;
	public static int menuItem;
	private static int[][] menuLayouts = { { 1, 3, 46, 23, 5, 6, 7, 8 }, { 11, 12, 23, 6, 0, 8 }, { 10 },
			{ 1, 2, 3, 46, 23, 5, 6, 7, 8 }, { 51, 52, 53 } };
	private static int[] menuItemX = new int[8];
	private static int[] menuItemY = new int[8];
	private static int[] menuItemWidth = new int[8];
	private static int menuHighlight = -1;
	static int textScroll;
	static int textLines;
	static boolean textDone;
	public static int scoreDisplay;
	public static int scoreTarget;
	public static Actor pickupActor;
	public static byte heroHealth = 60;
	public static byte heroMaxHealth = 60;
	public static byte bossHealth = 60;
	public static byte bossMaxHealth = 60;
	public static int messageTimer;
	public static String messageText;
	public static int messageColor;
	public static Actor bossActor;
	public static Actor doorActor;
	public static int hintIndex;
	public static int hintTimer;
	public static Actor hintActor;
	static int fadeLevel;
	static int fadeTarget = 280;
	private static Image hudImage;
	static byte[] levelThemes = { 0, 4, 0, 4, 0, 4, 3, 7, 1, 5, 1, 5, 1, 5, 3, 7, 2, 6, 2, 6, 2, 6, 3, 7, 2, 6 };
	static byte[] levelNightFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0 };
	static int[][] tileAnimations;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static int[][] tileLayers;
	private static Image tilesetImage;
	private static boolean bufferValid;
	private static int bufferTileX;
	private static int bufferTileY;
	private static int bufferOriginX;
	private static int bufferOriginY;
	public static int focusIndex = -1;
	public static int scrollRowA = -1;
	public static int scrollRowB = -1;
	public static int pendingOffset = -1;
	public static int cameraOffsetX;
	static int[] tileFlags = new int[576];
	static int[] tileIds = new int[576];
	static int[] tileParams = new int[576];
	public static Actor anchorSprite;
	public static Actor heroWeapon;
	public static Actor heroShadow;
	public static Actor heroEffect;
	/**
	 * Sizes every per-actor array; actorData holds 14 bytes per actor, 4200 bytes in all.
	 */
	public static int maxActors = 300;
	public static Actor[] actors = new Actor[maxActors];
	public static int numActors;
	public static Actor[] visibleActors = new Actor[maxActors];
	public static int numVisibleActors;
	public static int[] actorOrder = new int[maxActors];
	public static int orderCount = 0;
	public static int maxProjectiles = 10;
	public static Actor[] projectiles = new Actor[maxProjectiles];
	public static int numProjectiles;
	public static byte[] actorData = new byte[maxActors * 14];
	public static byte[] actorStates = new byte[maxActors];
	private static byte[] levelData;
	private static String[] levelFiles = { "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13",
			"/14", "/15" };
	private static int[] layerOffsets = new int[36];
	private static int mapColumns;
	private static int mapRows;
	private static int levelWidth;
	private static int mapPixelHeight;
	private static byte[] backgroundLayer;
	private static byte[] foregroundLayer;
	private static byte[] collisionLayer;
	private static byte[] decorLayer;
	private static byte[] objectLayer;
	private static byte[] triggerLayer;
	private static byte[] paletteData;
	private static int tileCount;
	private static int frameTick;
	private static final String[] levelTilesetFiles = { "/3", "/3", "/3", "/6", "/7", "/7", "/7", "/10", "/11",
			"/11", "/11", "/14", "/11" };
	static int[] paletteColors;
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
	public static byte[][][] frameData;
	public static short[] frameWidths;
	public static short[] frameHeights;
	public static int[][] frameOffsets;
	public static boolean loadingDone;
	public static boolean loadingFailed;
	static final int[] soundVolumes = { 6, 2, 2, 0, 2 };
	/**
	 * Persistent bytes; setScreen reads byte 14 to choose the main menu layout.
	 */
	static byte[] saveData = new byte[512];
	public static int saveSlot;
	public static int saveVersion;
	static int touchStartX;
	static int touchStartY;
	static int touchX;
	static int touchY;
	static int touchDeltaX;
	static int touchDeltaY;
	static int touchTime;
	static int touchState;
	static int touchRepeat;
	public static boolean touchActive = false;
	static int touchCount = 0;
	static final int[] touchKeyMap = { 2, 1, 1, 32 };
	public static int pointerX = 0;
	public static int pointerY = 0;
	public static int releaseX = 0;
	public static int releaseY = 0;
	public static long pointerTime = 0L;
	public static boolean pointerDragged = false;
	public static int screenOffsetX = -1;
	public static int screenOffsetY = -1;
	/**
	 * anchorSprite bounds in screen coordinates grown by 10 pixels per side; bounds left 100 with
	 * screenOffsetX 40 gives 50.
	 */
	public static int[] heroTouchBox = { 0, 0, 0, 0 };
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
	static int swipeThreshold = 16;
	static boolean swipeLeft = false;
	static boolean swipeRight = false;
	static boolean swipeUp = false;
	static boolean swipeDown = false;
	boolean touchHandled = false;
	int lastTouchX = -1;
	int lastTouchY = -1;
	int firstTouchX = -1;
	int firstTouchY = -1;
	static int[] trailX = new int[30];
	static int[] trailY = new int[30];
	static byte[] trailLife = new byte[30];
	static byte[] trailType = new byte[30];
	static boolean trailActive = false;
	static int trailLength = 20;
	public static final int[] chapterFirstLevel = { 0, 4, 8, 13 };
	public static int chapter;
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
	private static Actor followActor;
	public static int highScore;
	public static int lastScore;
	public static int bestRank;
	public static String[] highScoreNames = new String[15];
	public static int[] highScores = new int[15];
	public static int highScoreCount;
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
		blinkPhase = 0;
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
			blinkPhase = 0;
		}
		// Gameplay and the in-game menu are diverted to the pause menu with its first item
		// selected.
		if (screenId == 8 || screenId == 17) {
			menuItem = 0;
			setScreen(14);
		}
		// While returningToMenu is set, the pause menu keeps its current selection.
		if (screenId == 14 && !returningToMenu) {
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
		if (lastTime != 0L && screenId != 1 && System.currentTimeMillis() - lastTime >= 3500L) {
			hideNotify();
			showNotify();
		}
		// Updated after the check so that the next frame measures its own gap.
		lastTime = System.currentTimeMillis();
		try {
			// The shared Graphics is valid only inside this try block and is cleared after the
			// screen painter returns.
			screenGraphics = graphics;
			Actor.graphics = graphics;
			blinkPhase++;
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
					if (returningToMenu) {
						stopTrack();
					}
					paintMainMenu();
					break;
				case 4:
					stopTrack();
					paintConfirmScreen();
					break;
				case 5:
					stopTrack();
					paintOptionsScreen();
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
					paintHelpScreen();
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
					paintLevelResult();
					break;
				case 14:
					paintPauseMenu();
					break;
				case 15:
					paintStoryScreen();
					break;
				case 16:
					// Screens 16 and 17 draw the game scene first and then overlay their own panel
					// on it.
					paintGameScene();
					paintMapScreen();
					break;
				case 17:
					paintGameScene();
					paintInGameMenu();
					break;
				case 18:
					paintHighScores();
					break;
				case 19:
					paintLanguageScreen();
					break;
				case 21:
					paintStatsScreen();
					break;
				case 23:
					paintExitConfirm();
					break;
				case 24:
					paintSoundPrompt();
					break;
				case 25:
					paintGameOver();
					break;
				case 26:
					paintIntroScreen();
					break;
				case 27:
					paintTutorial();
					break;
				case 28:
					paintUnlockScreen();
					break;
				case 30:
					paintChapterMenu();
					break;
				case 31:
					paintEndingScreen();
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
			zoneBoxLeft = bonuses[0] - screenOffsetX;
			zoneBoxTop = bonuses[1] - screenOffsetY;
			zoneBoxRight = bonuses[2] - screenOffsetX;
			zoneBoxBottom = bonuses[3] - screenOffsetY;
			if (flagD) {
				targetBoxLeft = bestTimes[0] - screenOffsetX - 5;
				targetBoxTop = bestTimes[1] - screenOffsetY - 5;
				targetBoxRight = bestTimes[2] - screenOffsetX + 5;
				targetBoxBottom = bestTimes[3] - screenOffsetY + 5;
			} else {
				bestTimes[0] = bestTimes[1] = bestTimes[2] = bestTimes[3] = 0;
			}
			if (flagC) {
				targetBoxLeft = hitX[0] - screenOffsetX - 5;
				targetBoxTop = hitX[1] - screenOffsetY - 5;
				targetBoxRight = hitX[2] - screenOffsetX + 5;
				targetBoxBottom = hitX[3] - screenOffsetY + 5;
				// Returning here skips zeroing hitX while flagC is set.
				return;
			}
			hitX[0] = hitX[1] = hitX[2] = hitX[3] = 0;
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
			String appProperty = GloftASCR.instance.getAppProperty("MIDlet-Version");
			int indexOf;
			// After the first replacement the placeholder is gone, so later visits leave the text
			// unchanged; the version is inserted with a leading space.
			if ((indexOf = text.indexOf("X.X.X")) != -1) {
				strings[0][28] = text.substring(0, indexOf) + " " + appProperty + text.substring(indexOf + 5);
			}
		}
		if (newScreen == 2) {
			if (readByte(saveData, 14) == 0) {
				mainMenuIndex = 0;
			} else {
				mainMenuIndex = 3;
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
		blinkPhase = 0;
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
			// During gameplay, adds this frame's milliseconds to counts[2] whenever isMusicIdle()
			// returns false.
			if (screenId == 8 && !isMusicIdle() && System.currentTimeMillis() > frameTime) {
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
			cameraOffsetX = 0;
			focusIndex = -1;
			currentGroup = 0;
			// Scroll rows come from frameTick in steps of 20 and the hero height in steps of 480:
			// frameTick 100 and posY2 960 give row 5-1-2=2, scrollRowB 1 and pendingOffset
			// 100-20-40=40.
			scrollRowA = frameTick / 20 - 1 - anchorSprite.posY2 / 480;
			scrollRowB = scrollRowA - 1;
			pendingOffset = frameTick - 20 - 20 * scrollRowA;
			verticalScrollOffset = focusMarginY;
			initVerticalScroll();
			// The hero is centred horizontally in the 240-pixel view and sits focusMarginY pixels
			// below the top.
			cameraX = targetCameraX = anchorSprite.posX - 120;
			cameraY = targetCameraY = anchorSprite.posY2 - focusMarginY;
			animTick = 0;
			cameraAccel = -10;
			cameraPrevX = -10;
			// The speed is kept in fixed point with 8 fraction bits, so -10 becomes -2560.
			cameraSpeed = cameraAccel << 8;
			return;
		}
		scrollRowA = -1;
		currentGroup = 0;
		cameraAccel = 0;
		updateCamera(STATE_PAUSED);
	}

	/**
	 * Without the STATE_PAUSED bit, the camera moves toward its target by clampStep steps; with
	 * it, the camera refocuses on anchorSprite, jumps to the target and clears all region limits.
	 * Clamps, shake and cameraBounds are always applied last.
	 */
	public static final void updateCamera(int flags) {
		if ((flags & STATE_PAUSED) != 0) {
			anchorSprite.computeBounds();
			cameraFocus = anchorSprite;
			Actor.current = null;
			currentTarget = null;
			cameraLockX = 0;
			cameraShake = 0;
		}
		// While the hero's target2 is a kind 4 actor in states 38 to 41, that actor becomes the
		// focus.
		if (cameraFocus == anchorSprite && anchorSprite.target2 != null && anchorSprite.target2.kind == 4
				&& (anchorSprite.target2.state == 38 || anchorSprite.target2.state == 39
						|| anchorSprite.target2.state == 40 || anchorSprite.target2.state == 41)) {
			cameraFocus = anchorSprite.target2;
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
						targetCameraY = cameraFocus.posY2 - 340;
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
										&& cameraFocus.target2 != null && cameraFocus.target2.kind == 22);
				if (currentTarget != null && currentTarget.hitBox != null) {
					// Ammo 0 fixes both axes at the hitBox offset; hitBox[2] 300 with posX 200
					// puts the target at focus posX minus 100. Ammo 2 fixes only the axes whose
					// offset is at least 1, and an offset of exactly 1 freezes that axis target
					// where it is.
					switch (currentTarget.ammo) {
						case 0:
							targetCameraX = cameraFocus.posX - (currentTarget.hitBox[2] - currentTarget.posX);
							targetCameraY = cameraFocus.posY2 - (currentTarget.hitBox[3] - currentTarget.posY2);
							forceFollow = true;
							yFixed = true;
							xFixed = true;
							break;
						case 2: {
							int offsetX = currentTarget.hitBox[2] - currentTarget.posX;
							int offsetY = currentTarget.hitBox[3] - currentTarget.posY2;
							if (offsetX == 1) {
								xFixed = true;
							} else if (offsetX > 1) {
								targetCameraX = cameraFocus.posX - offsetX;
								xFixed = true;
							}
							if (offsetY == 1) {
								yFixed = true;
							} else if (offsetY > 1) {
								targetCameraY = cameraFocus.posY2 - offsetY;
								yFixed = true;
							}
							break;
						}
						default:
							break;
					}
				}
				if (cameraShake != 0) {
					targetCameraX = cameraShake;
					cameraShake = 0;
				} else if (!xFixed) {
					// The midpoint is used when the current actor is within 120 pixels, or within
					// 240 when it is also the active one; posX 400 and 300 give a target of 230.
					if (Actor.current != null && (Math.abs(Actor.current.posX - cameraFocus.posX) < 120
							|| Actor.current == Actor.active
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
										&& cameraFocus.target2 != null && cameraFocus.target2.kind == 22)) {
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
				if (cameraLockX != 0) {
					targetCameraY = cameraLockX;
					cameraLockX = 0;
				} else if (!yFixed) {
					// The vertical target depends on the focus state: 290 pixels above the focus
					// when blocking is allowed or when snapping, 190 for the listed states, 253
					// for state 59, and otherwise unchanged.
					if (!Actor.blockAllowed && (flags & STATE_PAUSED) == 0) {
						if (cameraFocus.state != 36 && cameraFocus.state != 37) {
							if (cameraFocus.state != 60 && cameraFocus.state != 96 && cameraFocus.state != 99
									&& cameraFocus.state != 100 && cameraFocus.state != 52 && cameraFocus.state != 53
									&& cameraFocus.state != 54 && cameraFocus.state != 55 && cameraFocus.state != 56
									&& cameraFocus.state != 80 && cameraFocus.state != 81
									&& (cameraFocus.state != 46 || cameraFocus.target2 == null
											|| cameraFocus.target2.kind != 22)
									&& (Actor.holder == null || Actor.holder.kind != 4 || Actor.holder.state != 90)) {
								if (cameraFocus.state == 59) {
									targetCameraY = cameraFocus.posY2 - 253;
								}
							} else {
								targetCameraY = cameraFocus.posY2 - 190;
							}
						} else {
							targetCameraY = cameraFocus.posY2 - 190;
						}
					} else {
						targetCameraY = cameraFocus.posY2 - 290;
					}
					// keep a 48 pixel margin around the focus
					if (cameraFocus.history[1] < targetCameraY + 48) {
						// A target of 1000 with history[1] at 1020 moves to 972, restoring the
						// 48-pixel margin.
						targetCameraY = cameraFocus.history[1] - 48;
					} else if (cameraFocus.history[3] > targetCameraY + 380 - 48) {
						targetCameraY = cameraFocus.history[3] + 48 - 380;
					}
				}
				// A region target (ammo 1) confines the view to its bounds; the left and top edges
				// are checked first and win.
				if (currentTarget != null && currentTarget.bounds != null && currentTarget.ammo == 1) {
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
				if (cameraFollowLock && combo != cameraFocus.kind2 && cameraFocus.kind2 < cameraX
						&& cameraFocus.kind2 > cameraX + 240) {
					cameraFollowLock = false;
				}
				// Because combo is overwritten just below, the comparison measures whether kind2
				// changed since the previous frame.
				if (cameraFollowLock) {
					cameraAccel = 28;
				} else if (combo != cameraFocus.kind2) {
					if (cameraAccel < 28) {
						cameraAccel++;
					}
				} else {
					cameraAccel = 14;
				}
				combo = cameraFocus.kind2;
			}
			if ((flags & STATE_PAUSED) != 0) {
				cameraX = targetCameraX;
				cameraY = targetCameraY;
				cameraVelX = 0;
				cameraVelY = 0;
				cameraMaxY = 0;
				cameraMaxX = 0;
				cameraMinY = 0;
				actorCount = 0;
			} else {
				// Horizontal motion freezes when the focus is still and nothing forces following;
				// vertical motion always continues at up to 28 per frame.
				if (cameraFocus.velX == 0 && (flags & dirBitC) == 0 && Actor.current == null && !forceFollow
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
		if (Actor.paused && Actor.cameraLocked) {
			// Centres the focus exactly, at half of 240 and half of 380.
			cameraX = cameraFocus.posX - 120;
			cameraY = cameraFocus.posY2 - 190;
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
		if (actorCount > 0 && cameraX < actorCount) {
			cameraX = actorCount;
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
}
