/*
 * Renders and updates a tile-based game on an MIDP canvas: menu and dialog screens drive companion
 * actors through their animation states, HUD bars and a side gauge are drawn for the current
 * actor, and stage tile sheets are loaded in steps. Scrolling uses a ring back buffer of 11 by 17
 * tiles: updateMapView works out the visible tile range, redrawTiles repaints only the newly
 * exposed tiles into the buffer, and drawWrappedMap copies it to the screen in up to four pieces.
 * All drawing goes through the shared static screenGraphics, with the camera offset subtracted
 * from world positions. loadStage and initBackBuffer must run before the first map update, because
 * the map methods read the tile arrays, tileImage and backBuffer without checking them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主游戏类
 * 负责画面渲染和游戏逻辑
 */
final class Game extends Canvas implements Runnable {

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

    /** 字体 */
    static Animation			font;
    /** 底层图块 */
    private static Animation	bottomTiles;
    /** 上层图块 */
    private static Animation	altSheet;
    /** 调色板 */
    private static Animation	paletteSheet;

    /**
     * Sprite sheets by index; every HUD and menu frame here is drawn from sheet 18.
     */
    public static Animation[]	sprites;

    /**
     * Target of every draw call in these methods.
     */
    private static Graphics		screenGraphics;

    public static int[] hitCounts = {0,0,0,0};
    public static int[] bestScores = {0,0,0,0};

    public static int 			currentScreen		= 0;
    public static boolean 		animBlending		= false;
    public static int 			baseColor 			= 0xa0e0f8;
    public static long 			lastTime;
    public static int			screenId;
    public static int			blinkPhase;
    public static long 			frameTime;
    public static boolean 		invertVisibility;
    public static int			cameraX;
    public static int 			cameraY;
    static public int 			inputState;
    public static int 			bubbleAnim;
    public static int 			menuIndex;
    public static int[]			counters			= new int[4];

    /**
     * Level kind indexed by currentLevel (0 to 12): kind 2 loads everything in step 0 and draws
     * through drawTile, kind 3 allows negative rows and records ring cells in bigBackTileIndex,
     * and any other kind uses the plain bottom-tile path.
     */
    static final int[] 			LEVEL_TYPES			= { 0, 0, 0, 3, 1, 1, 1, 3, 2, 2, 2, 3, 2 };

    public static int 			currentLevel;
    public static int			charIndex			= 0;
    public static int 			menuItem;
    static int 					fadeAmount;
    static int 					fadeOffset;
    static boolean 				dirtyFlag;
    public static int			promptPhase;
    public static int 			promptFrame;
    public static Actor 		hudTarget;
    /**
     * Compared with 60 and 80 in updateDialog to choose hudTarget animation 27 or 28.
     */
    public static byte 	 		difficulty			= 60;
    public static Actor			companion;
    public static Actor 		companion2;
    /**
     * Counts dialog pages: state 21 plays animation 23 plus this value and then increments it, and
     * the value is reset after the fourth page.
     */
    public static int 			framesLeft;

    /** 能量槽 */
    public static Actor 		gaugeActor;
    /**
     * gaugeLevel is the full bar height and gaugeScale the value that fills it; they start at 100
     * and 280 and grow to 125 and 350.
     */
    static int 					gaugeLevel;
    static int 					gaugeScale			= 280;

    /** 上层图块图像 */
    private static Image	tileImage;

    /**
     * Two entries per level: index currentLevel*2 is the bottom sheet number and currentLevel*2+1
     * the upper sheet number, both passed to loadSprites; the 26 entries cover the 13 levels.
     */
    static byte[] 				directionBits		= { 0, 4, 0, 4, 0, 4, 3, 7, 1, 5, 1, 5, 1, 5, 3, 7, 2, 6, 2, 6, 2, 6, 3, 7, 2, 6 };
    /**
     * Palette index for each of those two sheets, using the same currentLevel*2 indexing.
     */
    static byte[] 				directionFlags		= { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0 };

    /**
     * Tinted colours indexed as [palette colour][bottom-tile palette entry], filled by
     * buildTintedPalette.
     */
    static int[][] 				colorMap;

    /**
     * Ring buffer of 264 by 408 pixels (11 by 17 tiles); world tile (tx, ty) is kept at cell (tx %
     * 11, ty % 17).
     */
    private static Image 		backBuffer;
    private static Graphics 	backBufferGraphics;

    /**
     * Map index last drawn into each ring cell, written only for kind 3 levels and read back by
     * drawMap.
     */
    private static int[][] 		bigBackTileIndex;
    /**
     * When true, the next updateMapView repaints the whole visible range instead of only the newly
     * exposed strips.
     */
    private static boolean 		bigBackInit;
    /**
     * The tile range drawn last time: oldtileW and oldRange are the first and last columns,
     * oldRowMin and oldRowMax the first and last rows.
     */
    private static int 			oldtileW;
    private static int 			oldRowMin;
    private static int 			oldRange;
    private static int 			oldRowMax;
    /**
     * Looping map state used by redrawTiles: mapScroll0 below 0 turns looping off, mapBack is the
     * top row of the current 20-row segment, and mapScroll1 keeps the segment before it.
     */
    public static int 			mapFocus			= -1;
    public static int 			mapScroll0			= -1;
    public static int 			mapScroll1			= -1;
    public static int 			mapBack				= -1;
    public static int 			mapScroll2;
    public static Actor 		anchorSprite;
    /**
     * Row width used by drawMap; redrawTiles uses mapColumns instead.
     */
    private static int 			mapStride;
    /**
     * Per-tile index arrays where 0xff means empty; the matching wall arrays pack two flip bits
     * per tile, four tiles per byte.
     */
    private static byte[] 		bottomTileIndex;
    private static byte[] 		bottomTileWall;
    private static byte[] 		topTileIndex;
    private static byte[] 		topTileWall;
    private static int 			mapColumns;
    /**
     * Used as the map's row count: it clamps the first visible row and sets the segment base in
     * redrawTiles.
     */
    private static int 			frameTick;

    /**
     * Runs one menu frame; the companion's animation state is the menu state, and the shown
     * options and the accepted keys both depend on it.
     */
    private static void updateMenu() {
        // The menu sits at screen point (120, 190); adding the camera turns it into the world
        // position the actor draws from.
        companion.posX = 120 + cameraX - 0;
        companion.posY2 = 190 + cameraY - 0;
        companion.renderAndUpdate();
        // State 2 is an intro animation that hands over to state 1 once it ends.
        if (companion.state == 2) {
            if (companion.isAnimDone()) {
                companion.setAnim(1);
            }
        } else {
            // States 1 and 4 to 11 show the menu; bits 1, 2 and 4 of Actor.comboTimer each unlock
            // one option and its label.
            if (companion.state == 1 || companion.state >= 4 && companion.state <= 11) {
                sprites[18].drawFrame(screenGraphics, 0, 118, 220, 0, 0, 0);
                font.drawTitleString(screenGraphics, getString(0, 87), 120, 275, 17);
                font.drawString(screenGraphics, getString(0, 34), 120, 250, 17);
                if ((Actor.comboTimer & 1) != 0) {
                    sprites[18].drawFrame(screenGraphics, 1, 150, 190, 0, 0, 0);
                    font.drawString(screenGraphics, getString(0, 36), 155, 160, 20);
                }
                if ((Actor.comboTimer & 2) != 0) {
                    sprites[18].drawFrame(screenGraphics, 2, 87, 190, 0, 0, 0);
                    font.drawString(screenGraphics, getString(0, 37), 85, 160, 24);
                }
                if ((Actor.comboTimer & 4) != 0) {
                    sprites[18].drawFrame(screenGraphics, 3, 120, 157, 0, 0, 0);
                    font.drawString(screenGraphics, getString(0, 35), 120, 120, 17);
                }

                // Key masks pick options only while the matching comboTimer bit is set, except
                // mask 33024, which always selects state 6.
                if (companion.state == 1 || companion.state >= 4 && companion.state <= 7) {
                    if (isKeyPressed(16388) && (Actor.comboTimer & 4) != 0) {
                        companion.setAnim(4);
                    } else if (isKeyPressed(4112) && (Actor.comboTimer & 2) != 0) {
                        companion.setAnim(5);
                    } else if (isKeyPressed(33024)) {
                        companion.setAnim(6);
                    } else if (isKeyPressed(8256) && (Actor.comboTimer & 1) != 0) {
                        companion.setAnim(7);
                    }
                }
                if (companion.state >= 4 && companion.state <= 7) {
                    // Confirming maps the highlighted state to an anchorSprite mode (4 to 4, 5 to
                    // 2, 6 to 0, 7 to 1).
                    if (isKeyPressed(65568)) {
                        if (companion.state == 4) {
                            anchorSprite.requestMode(4);
                        } else if (companion.state == 5) {
                            anchorSprite.requestMode(2);
                        } else if (companion.state == 6) {
                            anchorSprite.requestMode(0);
                        } else if (companion.state == 7) {
                            anchorSprite.requestMode(1);
                        }
                        // Adds 4 to reach the confirm animation, for example state 5 plays
                        // animation 9.
                        companion.setAnim(companion.state + 4);
                    }
                }
                // Because && binds tighter than ||, this leaves either when a confirm animation (8
                // to 11) has finished or when key mask 1 is pressed in a choosing state; state 3
                // then closes the menu.
                if (companion.state >= 8 && companion.state <= 11 && companion.isAnimDone() || (companion.state == 1 || companion.state >= 4 && companion.state <= 7) && isKeyPressed(1)) {
                    companion.setAnim(3);
                    return;
                }
            } else if (companion.state == 3 && companion.isAnimDone()) {
                // The anchor actor is stopped before play resumes on screen 8.
                anchorSprite.speedY = 0;
                anchorSprite.speedX = 0;
                setScreen(8);
            }
        }
    }

    /**
     * Must run before updateDialog, which reads companion2 without a null check.
     */
    private static void initDialog() {
        companion2 = new Actor();
        companion2.animation = getSprite(18);
    }

    private static void updateDialog() {
        companion2.posX = 120 + cameraX;
        companion2.posY2 = 190 + cameraY;
        companion2.renderAndUpdate();

        // The companion2 state drives the dialog: 21 opens the next page, 23 to 26 are pages, and
        // 22 closes.
        switch (companion2.state) {
            case 21: {
                if (companion2.isAnimDone()) {
                    // Page animations are numbered from 23, so framesLeft 0 to 3 shows animations
                    // 23 to 26.
                    companion2.setAnim(23 + framesLeft);
                    framesLeft++;
                }
                return;
            }
            case 22: {
                if (companion2.isAnimDone()) {
                    setScreen(8);
                }
                return;
            }
            case 23:
            case 24:
            case 25:
            case 26: {
                if (companion2.isAnimDone()) {
                    // Every finished page plays closing animation 22.
                    companion2.setAnim(22);
                    // After the fourth page key 8 can open text block 63 on screen 21; with or
                    // without the key, hudTarget is set from difficulty and the page count is
                    // reset.
                    if (framesLeft == 4) {
                        if (isKeyTapped(8)) {
                            consumeKey(8);
                            if (loadTextLines(0, 0, 63, -1)) {
                                setScreen(21);
                            }
                        }
                        if (difficulty == 60) {
                            hudTarget.setAnim(27);
                        } else if (difficulty == 80) {
                            hudTarget.setAnim(28);
                        }
                        framesLeft = 0;
                        return;
                    }
                    // On the earlier pages key 4 opens text block 62 on screen 21 instead.
                    if (isKeyTapped(4)) {
                        consumeKey(4);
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
    private static void drawHealthBars(Actor player) {
        // Main energy bar: width is energy*157/450, so energy 300 gives 47100/450 = 104 pixels;
        // below 45 it blinks red and white on blinkPhase parity, below 225 it is yellow, otherwise
        // green.
        if (player.kind == 33 && player.state != 17 && player.state != 0 && !isBusy() && screenId == 8) {
            sprites[18].drawFrame(screenGraphics, 4, 130, 302, 0, 0, 0);
            if (player.energy < 45) {
                screenGraphics.setColor(blinkPhase % 2 == 0 ? 0xff0000 : 0xffffff);
                screenGraphics.fillRect(53, 298, player.energy * 157 / (45 * 10), 4);
            } else if (player.energy < 45 * 5) {
                screenGraphics.setColor(0xffff00);
                screenGraphics.fillRect(53, 298, player.energy * 157 / (45 * 10), 4);
            } else {
                screenGraphics.setColor(0x00ff00);
                screenGraphics.fillRect(53, 298, player.energy * 157 / (45 * 10), 4);
            }
            sprites[18].drawFrame(screenGraphics, 93, 22, 292, 0, 0, 0);
        }
        // This check is separate from the kind 33 check above; from here on the kinds form one
        // else-if chain, so at most one of the following bars is drawn.
        if (player.kind == 21) {
            // The energy bar is hidden in state 17 on floor 0 and in state 27 on floor 1.
            if ((player.floorY == 0 && player.state != 17 || player.floorY == 1 && player.state != 27) && !isBusy()) {
                sprites[18].drawFrame(screenGraphics, 4, 130, 302, 0, 0, 0);
                if (player.energy < 45) {
                    screenGraphics.setColor(blinkPhase % 2 == 0 ? 0xff0000 : 0xffffff);
                    screenGraphics.fillRect(53, 298, player.energy * 157 / (45 * 10), 4);
                } else if (player.energy < 45 * 5) {
                    screenGraphics.setColor(0xffff00);
                    screenGraphics.fillRect(53, 298, player.energy * 157 / (45 * 10), 4);
                } else {
                    screenGraphics.setColor(0x00ff00);
                    screenGraphics.fillRect(53, 298, player.energy * 157 / (45 * 10), 4);
                }
                sprites[18].drawFrame(screenGraphics, 92, 22, 292, 0, 0, 0);
            }
            if (player.floorY == 0 && player.state == 19) {
                // Struggle bar, 102 pixels wide, centred on the midpoint between the player and
                // the anchor actor.
                int x = (player.posX + anchorSprite.posX) / 2 - cameraX + 0 - 50;
                int y = player.posY2 - 80 - cameraY + 0;
                // Fill of alertLevel2*100/40 pixels, so alertLevel2 of 20 fills 50 of the 100
                // inner pixels.
                int l = Actor.alertLevel2 * 100 / (10 * 4);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(x, y, 102, 5);
                // 条从靠近主角的一侧开始增长
                if (anchorSprite.posX > player.posX) {
                    screenGraphics.setColor(0xff0000);
                    screenGraphics.fillRect(x + 1, y + 1, l, 4);
                } else {
                    screenGraphics.setColor(0xff0000);
                    // The right-aligned fill keeps the bar's end at x + 100 while l grows.
                    screenGraphics.fillRect(x + 100 - l + 1, y + 1, l, 4);
                }
            }
        } else if (player.kind == 34 && Actor.engageMode == 2) {
            sprites[18].drawFrame(screenGraphics, 92, 22, 292, 0, 0, 0);
            sprites[18].drawFrame(screenGraphics, 4, 130, 302, 0, 0, 0);
            if (player.energy < 40) {
                screenGraphics.setColor(blinkPhase % 2 == 0 ? 0xff0000 : 0xffffff);
                screenGraphics.fillRect(53, 298, player.energy * 157 / (40 * 10), 4);
            } else if (player.energy < 40 * 5) {
                screenGraphics.setColor(0xffff00);
                screenGraphics.fillRect(53, 298, player.energy * 157 / (40 * 10), 4);
            } else {
                screenGraphics.setColor(0x00ff00);
                screenGraphics.fillRect(53, 298, player.energy * 157 / (40 * 10), 4);
            }
        } else if (player.kind == 0 && (player.state == 137 || player.state == 152 && player.target != null)) {
            int[] bounds = player.bounds;
            screenGraphics.setColor(0xffffff);
            if (player.state == 152) {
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
        } else if (player.kind == 4 && player.state == 48) {
            screenGraphics.setColor(0x7f7f7f);
            screenGraphics.fillRect(80, 80, 120, 4);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(80 - 1, 80 - 1, 121, 5);
            screenGraphics.setColor(0x00d800);
            // Progress is timer*120/timerMax; timerMax must be non-zero.
            screenGraphics.fillRect(80, 80, player.timer * 120 / player.timerMax, 4);
            player.animation.drawFrame(screenGraphics, 0, 80, 60, 0, 0, 0);
        } else if (player.kind == 4 && player.state == 38 || player.kind == 4 && player.state == 73 || player.kind == 25 && (player.state == 9 || player.state == 11)) {
            int x = player.bounds[0] - cameraX;
            int y = player.bounds[1] - cameraY - 20;
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(x, y, 42, 5);
            screenGraphics.setColor(0xff0000);
            // alertLevel2 of 40 fills the 40-pixel inner width.
            screenGraphics.fillRect(x + 1, y + 1, Actor.alertLevel2 * 40 / (10 * 4), 4);
        } else if (player.kind == 11 && player.mode == 1 && player.state != 24 && player.state != 21 && player.state != 0) {
            int y = player.bounds[1] - cameraY - 10 + 0;
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(player.posX - 20 - cameraX, y, 41, 5);
            // The bar stays green above half of the per-character limit in Actor.fallDistances,
            // and its width is energy*40 over that limit.
            if (player.energy > Actor.fallDistances[charIndex] >> 1) {
                screenGraphics.setColor(0x00ff00);
            } else {
                screenGraphics.setColor(blinkPhase % 2 == 0 ? 0xff0000 : 0xffffff);
            }
            screenGraphics.fillRect(player.posX - 20 - cameraX + 1, y + 1, player.energy * 40 / Actor.fallDistances[charIndex], 4);
        } else if (player.kind == 32 && player.mode == 1) {
            int x = player.bounds[0] - cameraX;
            int y = player.bounds[1] - cameraY - 10 + 0;
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(x, y, 41, 5);
            // Same as the bar above, with the limit taken from Actor.dropLimits.
            if (player.energy > Actor.dropLimits[charIndex] >> 1) {
                screenGraphics.setColor(0x00ff00);
            } else {
                screenGraphics.setColor(blinkPhase % 2 == 0 ? 0xff0000 : 0xffffff);
            }
            screenGraphics.fillRect(x + 1, y + 1, player.energy * 40 / Actor.dropLimits[charIndex], 4);
        } else if (player.kind == 22 && player.state == 1 && player.timer > 0) {
            screenGraphics.setColor(0x7f7f7f);
            screenGraphics.fillRect(80, 100, 80, 4);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(80 - 1, 100 - 1, 81, 5);
            screenGraphics.setColor(0x00d800);
            // A 90-tick timer shown on 80 pixels, so 45 ticks give 40 pixels.
            screenGraphics.fillRect(80, 100, player.timer * 80 / 90, 4);
            sprites[18].drawFrame(screenGraphics, 22, 80, 100, 0, 0, 0);
        } else if (player.kind == 39 && Actor.debugMode) {
            // 全屏白色闪光，只绘制一次
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, 0, 240, 380);
            Actor.debugMode = false;
        } else if (player.kind == 27 && player.state == 2) {
            screenGraphics.setColor(0xffffff);
            // Whites out everything from the actor's screen Y down.
            screenGraphics.fillRect(0, player.posY2 - cameraY, 240, 380);
        } else if (player.kind == 14 && player.state == 32 && Actor.biteCount >= 0) {
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawRect(anchorSprite.bounds[0] - cameraX, anchorSprite.bounds[1] - cameraY - 20, 42, 5);
            // Blue partial fill until biteCount reaches poolUsed, then a full 41-pixel yellow bar.
            if (Actor.biteCount < Actor.poolUsed) {
                screenGraphics.setColor(0x3068ff);
                screenGraphics.fillRect(anchorSprite.bounds[0] - cameraX + 1, anchorSprite.bounds[1] - cameraY - 19, Actor.biteCount * 40 / Actor.poolUsed, 4);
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
            gaugeActor.animation = getSprite(18);
            gaugeActor.setAnim(18);
            gaugeActor.posX = 220;
            gaugeActor.posY2 = 200;
            gaugeLevel = 100;
            gaugeScale = 280;
        }
        screenGraphics.setClip(0, 0, 240, 380);
        gaugeActor.drawAt(0, 0);
        gaugeActor.updateFrame();
        if (gaugeActor.state == 19) {
            // 槽在动画播放期间逐步扩展
            int frames = gaugeActor.animation.getFrameCount(19);
            // The animation grows the gauge in equal integer steps; with 10 frames the height
            // rises by 2 and the scale by 7 each frame.
            gaugeLevel += 25 / frames;
            gaugeScale += 70 / frames;
            Actor.gaugeValue += 70 / frames;
            if (gaugeActor.isAnimDone()) {
                gaugeActor.setAnim(20);
                // The end values are set outright, since integer steps can fall short (10 steps of
                // 2 reach only 120, not 125).
                gaugeLevel = 125;
                Actor.gaugeValue = 350;
                gaugeScale = 350;
            }
        }
        // Height in pixels is gaugeValue*gaugeLevel/gaugeScale; 175*125/350 gives 62, which is
        // above 41 but not above 83, so the bar is yellow.
        int h = Actor.gaugeValue * gaugeLevel / gaugeScale;
        if (h > gaugeLevel * 2 / 3) {
            screenGraphics.setColor(0x00ff00);
        } else if (h > gaugeLevel / 3) {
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
    	if(LEVEL_TYPES[currentLevel] == 2) {
    		if(step == 0) {
		   		openResource("/17");
		        bottomTiles = loadSprites(directionBits[currentLevel * 2 + 0]);
		        altSheet = loadSprites(directionBits[currentLevel * 2 + 1]);
		        paletteSheet = loadSprites(8);
		        // Setting bigBackInit makes the next map update repaint the whole buffer with the
		        // new tiles.
		        bigBackInit = true;
		        closeResource();
		        
		        byte frame = directionFlags[currentLevel * 2 + 0];
		        // paletteIndex is set before buildTintedPalette, which reads the bottom palette
		        // through it.
		        bottomTiles.paletteIndex = frame;
		        bottomTiles.buildImages(frame,0,-1,-1);
		        buildTintedPalette();
		        
		        frame = directionFlags[currentLevel * 2 + 1];
		        altSheet.paletteIndex = frame;
		        altSheet.buildImages(frame,0,-1,-1);
		        // Only the one built image of the upper sheet is kept as tileImage; the sheet
		        // itself is dropped.
		        altSheet.releaseRawData();
		        tileImage = altSheet.images[frame][0];
		        altSheet = null;
		    }
    	} else {
    		if(step == 0) {
    			openResource("/17");
    	        bottomTiles = loadSprites(directionBits[currentLevel * 2 + 0]);
    		} else if(step == 1) {
    	        altSheet = loadSprites(directionBits[currentLevel * 2 + 1]);
    	        bigBackInit = true;
    	        closeResource();
		    } else if(step == 2) {
		    	byte frame = directionFlags[currentLevel * 2 + 0];
		    	bottomTiles.paletteIndex = frame;
		        bottomTiles.buildImages(frame,0,-1,-1);
		        bottomTiles.releaseRawData();
		    } else if(step == 3) {
		        byte frame = directionFlags[currentLevel * 2 + 1];
		        altSheet.paletteIndex = frame;
		        altSheet.buildImages(frame,0,-1,-1);
		        altSheet.releaseRawData();
		        tileImage = altSheet.images[frame][0];
		        altSheet = null;
		    }
    	}
        System.gc();
    }
    
    private static void releaseTileImage() {
		tileImage = null;
		System.gc();
    }
    
    /**
     * Brightens c1 against c2 as c1*256/(255-c2), capped at 255: c1 64 and c2 127 give 16384/128 =
     * 128, while c1 100 and c2 155 give 256, capped to 255; c2 of 255 returns 255 at once, so the
     * division never divides by zero.
     */
    private static int blendChannel(int c1, int c2) {
        if (c2 == 0xff) {
            return 0xff;
        } else {
            int t = (c1 << 8) / (0xff - c2);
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
        int[] pixel = bottomTiles.palettes[bottomTiles.paletteIndex];
        int[] color = paletteSheet.palettes[0];
        colorMap = new int[color.length][];
        for (int c = 0; c < colorMap.length; c++) {
            colorMap[c] = new int[pixel.length];
        }
        for (int i = 0; i < colorMap.length; i++) {
            for (int j = 0; j < pixel.length; j++) {
                // Alpha comes from the bottom pixel; only the RGB channels are blended.
                int a = pixel[j] & 0xff000000;
                int r = blendChannel((pixel[j] & 0xff0000) >> 16, (color[i] & 0xff0000) >> 16) << 16;
                int g = blendChannel((pixel[j] & 0xff00) >> 8, (color[i] & 0xff00) >> 8) << 8;
                int b = blendChannel(pixel[j] & 0xff, color[i] & 0xff);
                colorMap[i][j] = a | r | g | b;
            }
        }
    }

    private static void initBackBuffer() {
        if (backBuffer == null) {
            // Width 240 + 24 gives one spare column, and height 408 is 17 rows; these numbers are
            // repeated as literals in drawWrappedMap and redrawTiles.
            backBuffer = Image.createImage(SCREEN_WIDTH + TILE_WIDTH, 408);
            bigBackTileIndex = new int[SCREEN_WIDTH / TILE_WIDTH + 1][17];
        }
        if (backBufferGraphics == null) {
            backBufferGraphics = backBuffer.getGraphics();
        }
        bigBackInit = true;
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
        int ox1 = x1;
        int ox2 = x2;
        // Only the first column is clamped; x2 is left as computed.
        if (x1 < 0) {
            x1 = ox1 = 0;
        } else if (x1 > mapColumns - 1) {
            x1 = mapColumns - 1;
        }
        // Negative rows are kept only for kind 3 levels, whose rows wrap.
        if (y1 < 0 && LEVEL_TYPES[currentLevel] != 3) {
            y1 = 0;
        } else if (y1 > frameTick - 1) {
            y1 = frameTick - 1;
        }
        // 只重绘新进入视野的图块，范围不重叠时全部重绘
        if (!bigBackInit) {
            if (x1 != oldtileW || x2 != oldRange) {
                if (x2 >= oldtileW && x1 <= oldRange) {
                    // With overlapping column ranges only the newly exposed columns are painted at
                    // full height, and ox1 or ox2 is narrowed so the row pass below does not paint
                    // them again; for example, a move from columns 0 to 10 to columns 1 to 11
                    // paints only column 11.
                    if (x1 < oldtileW) {
                        ox1 = oldtileW;
                        redrawTiles(x1, y1, oldtileW - 1, y2);
                    } else if (x2 > oldRange) {
                        ox2 = oldRange;
                        redrawTiles(oldRange + 1, y1, x2, y2);
                    }
                } else {
                    bigBackInit = true;
                }
            }
            if (!bigBackInit) {
                if (y1 != oldRowMin || y2 != oldRowMax) {
                    // Rows work the same way over the old columns; ranges that do not overlap fall
                    // back to a full repaint.
                    if (y2 >= oldRowMin && y1 <= oldRowMax) {
                        if (y1 < oldRowMin) {
                            redrawTiles(ox1, y1, ox2, oldRowMin - 1);
                        } else if (y2 > oldRowMax) {
                            redrawTiles(ox1, oldRowMax + 1, ox2, y2);
                        }
                    } else {
                        bigBackInit = true;
                    }
                }
            }
        }
        if (bigBackInit) {
            bigBackInit = false;
            redrawTiles(x1, y1, x2, y2);
        }
        // The range is stored for the next frame's comparison.
        oldtileW = x1;
        oldRowMin = y1;
        oldRange = x2;
        oldRowMax = y2;
        drawWrappedMap(tx, ty);
    }

    private static void redrawTiles( int tx1, int ty1, int tx2, int ty2) {
        for (int ty = ty1; ty <= ty2; ty++) {
            // The ring row is ty % 17; rty is the map row read from the tile arrays.
            int bty = ty % 17;
            int rty;
            if (mapScroll0 < 0) {
                rty = ty;
            } else {
                // 循环地图：每 20 行切换一次地图段
                if (ty < mapBack) {
                    mapScroll1 = mapScroll0;
                    if (mapFocus >= 0 && mapFocus <= mapScroll0) {
                        mapScroll2 += mapScroll0 - mapFocus + 1;
                        mapScroll0 = mapFocus;
                    } else {
                        mapScroll0++;
                    }
                    mapBack -= 20;
                }
                if (ty >= mapBack && ty < mapBack + 20) {
                    // Segment k reads map rows from the bottom upward: with frameTick 100 and
                    // mapScroll0 0, row 85 reads 5 + (5-1-0)*20 = 85.
                    rty = ty % 20 + (frameTick / 20 - 1 - mapScroll0) * 20;
                } else {
                    rty = ty % 20 + (frameTick / 20 - 1 - mapScroll1) * 20;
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
                if (LEVEL_TYPES[currentLevel] == 3) {
                    // Kind 3 rows can be negative, so the ring row is moved into 0 to 16 before it
                    // is stored.
                    if (bty < 0) {
                        bty += 17;
                    }
                    bigBackTileIndex[btx][bty] = tx + rty * mapColumns;
                }
                drawTopTile(backBufferGraphics, btx * TILE_WIDTH, bty * TILE_HEIGHT, tx + rty * mapColumns);
            }
        }
    }

    /**
     * Draws tiles straight onto the screen without the ring buffer; kind 3 looks the map index up
     * in bigBackTileIndex, so redrawTiles must have filled those cells first.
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
                if (LEVEL_TYPES[currentLevel] == 3) {
                    int j2 = i % 17;
                    if (j2 < 0) {
                        j2 += 17;
                    }
                    drawBottomTile(screenGraphics, tx, ty, bigBackTileIndex[j % 11][j2]);
                } else if (LEVEL_TYPES[currentLevel] == 2) {
                    drawTile(screenGraphics, tx, ty, j + i * mapStride);
                } else {
                    drawBottomTile(screenGraphics, tx, ty, j + i * mapStride);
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
     * Clips to the destination rectangle (x3, y3, width x2, height y2) and draws the whole buffer
     * shifted so that source point (x1, y1) lands at (x3, y3).
     */
    private static void blitBackBuffer(int x1, int y1, int x2, int y2, int x3, int y3) {
        setClipRect(x3, y3, x2, y2);
        screenGraphics.drawImage(backBuffer, x3 - x1, y3 - y1, 0);
    }

    private static void drawTopTile(Graphics g, int dx, int dy, int idx) {
        // An index of 0xff marks an empty cell, which is skipped.
        if ((topTileIndex[idx] & 0xff) != 0xff) {
            int mod = 0;
            int tileIdx = topTileIndex[idx] & 0xff;
            // 每个图块占 2 位翻转标志，4 个图块一个字节
            int flip = (topTileWall[idx >> 2] & 0xff) >> (3 - (idx & 3) << 1) & 3;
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
            // Tiles are laid out in rows across tileImage: with a width of 240, tile 13 is at 312
            // % 240 = 72, 312 / 240 * 24 = 24.
            int sx = tileIdx * 24 % tileImage.getWidth();
            int sy = tileIdx * 24 / tileImage.getWidth() * 24;
            // Anchor 0x14 is TOP | LEFT.
            g.drawRegion(tileImage, sx, sy, 24, 24, mod, dx, dy, 0x14);
        }
    }

    private static void drawBottomTile(Graphics g, int dx, int dy, int idx) {
        // An out-of-range index is logged and screenId is set to 11.
        if (idx < 0 || idx >= bottomTileIndex.length) {
            System.out.println(new StringBuffer().append("invalid bottom map index : ").append(idx).toString());
            screenId = 11;
        }
        if ((bottomTileIndex[idx] & 0xff) != 0xff) {
            int mod = 0;
            int tileIdx = bottomTileIndex[idx] & 0xff;
            int flip = (bottomTileWall[idx >> 2] & 0xff) >> (3 - (idx & 3) << 1) & 3;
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
            g.drawRegion(bottomTiles.images[bottomTiles.paletteIndex][tileIdx], 0, 0, 24, 24, mod, dx, dy, 0x14);
        }
    }
}
