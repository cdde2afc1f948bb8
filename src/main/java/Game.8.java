/*
 * Game-wide static state and helpers for a 240 by 380 canvas: MIDI music playback, dialogue text
 * panels, a scrolling gradient background and a selection overlay above an anchor actor. Seventeen
 * players are built once from a resource pack, and startTrack decides whether a request may
 * replace the current track. loadTextLines fills saveNames, lineTypes and lineCount, which
 * paintScreen then reads each frame to draw panels and move to the next screen. loadImages must
 * run before drawBackground, and initPanel before paintScreen shows line types 1 to 3.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Game extends Canvas implements Runnable {
    static Animation font;
    public static Animation[] sprites;
    private static Graphics screenGraphics;
    public static int[] hitX = {0,0,0,0};
    public static int[] bestTimes = {0,0,0,0};
    public static int[] bonuses = {0,0,0,0};
    public static int currentScreen = 0;
    public static long lastTime;
    public static int screenId;
    public static int lastScreenId;
    public static int blinkPhase;
    public static long frameTime;
    public static int fadeX;
    public static int cameraVelX;
    public static int cameraLockX;
    public static int cameraDeltaY;
    public static int cameraMaxY;
    public static int cameraPrevX;
    public static int animTick;
    public static int cameraSpeed;
    public static int cameraAccel;
    public static boolean dirty = false;
    public static int currentLevel;
    public static int currentGroup;
    public static boolean gameOver;
    public static int menuIndex;
    public static byte defaultHealthLimit = 60;
    public static int goldBackup;
    public static Actor lastEntity;
    static int progressPart;
    public static Actor anchorSprite;

    private static Player[] musicPlayers;
    public static boolean musicEnabled2 = true;
    /**
     * Index of the last player started; stopTrack stops only this one.
     */
    private static int currentTrack;
    private static int pendingPlayer = -1;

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
                InputStream s = new ByteArrayInputStream( loadResourceBytes( i ) );
                musicPlayers[i] = Manager.createPlayer( s, "audio/midi" );
                musicPlayers[i].realize();
                s.close();
            }
            closeResource();
        } catch( Exception e ) {
        }
    }

    /**
     * Index -1 means no track and is ignored, as is every request while musicEnabled2 is false.
     */
    public static final void startTrack(int index, int loops) {
        if( index == -1 || !musicEnabled2 ) { return; }
        // on screen 8 of levels 3, 7 and 11 only tracks 5, 6 and 7 are started
        if(( currentLevel == 3 || currentLevel == 7 || currentLevel == 11 )&& index != 5) {
            if( screenId == 8 && ( index != 6 && index != 7 ) ) { return; }
        }
        // State 400 is Player.STARTED, so a track that is already playing is not restarted from
        // the beginning.
        if( musicPlayers[index] == null || musicPlayers[index].getState() == 400 ) { return; }
        // tracks 1 to 4 are not interrupted while they are still playing
        if( (currentTrack == 1 || currentTrack == 2 || currentTrack == 3 || currentTrack == 4 ) &&
            currentTrack >= 0 && musicPlayers[currentTrack] != null
            && musicPlayers[currentTrack].getState() == 400 ) { return; }
        // currentTrack is set before the start attempt, so stopTrack targets this player even if
        // starting fails.
        currentTrack = index;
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
            if( musicPlayers == null || currentTrack < 0 ||
                    musicPlayers[currentTrack] == null ) { return; }
            musicPlayers[currentTrack].stop();
            // Deallocating frees the player's resources; the realize and prefetch calls in
            // startTrack rebuild them on the next start.
            musicPlayers[currentTrack].deallocate();
        } catch( Exception e ) {}
    }

    public static int animationFrame;
    public static int lineIndex;
    public static int lineCount;
    public static String[] saveNames = new String[15];
    public static int[] lineTypes = new int[15];

    /**
     * Returns false only when startLine is -1. The type is stored in animationFrame, which
     * paintScreen uses to choose the layout and the screen that follows.
     */
    public static final boolean loadTextLines(int type, int j, int startLine, int endLine) {
        if( startLine == -1 ) { return false; }
        animationFrame = type;
        String text;
        if( type == 0 || type == 4 || type == 5 || type == 7 ) {
            saveNames[0] = getString(j,startLine);
        } else {
            if( endLine < startLine ) { endLine = startLine; }
            lineCount = (endLine - startLine)+1;
            for( int i = 0; i < lineCount; i++ ) {
                text = getString(j,startLine+i);
                if( type == 6 ) {
                    // Type 6 lines keep all their text and carry no type digit.
                    saveNames[i] = text.substring(0,text.length());
                } else {
                    // the first character of a line holds its type digit
                    lineTypes[i] = text.charAt(0)-48;
                    // For example, "2Hello" gives line type 2, since '2' minus 48 is 2, and the
                    // text "Hello".
                    saveNames[i] = text.substring(1,text.length());
                }
            }
            // The dialogue always restarts at its first line.
            lineIndex = 0;
        }
       return true;
    }

    private static Actor musicTrack;
    /**
     * Must run before paintScreen shows line types 1 to 3, because it sets and draws this actor.
     */
    public static final void initPanel() {
        musicTrack = new Actor();
        musicTrack.animation = sprites[18];
        musicTrack.posX = 20;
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
    private static void paintScreen() {
        // Clipping is reset to the whole screen so that drawing from an earlier clip cannot cut
        // off the panels.
        screenGraphics.setClip(0, 0, 240, 380);
        if( animationFrame == 7 ) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0,0,240,380);
        } else if( animationFrame == 6 ) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0,0,240,380);
            sprites[19].drawFrame( screenGraphics, 0, 0, 80, 0, 0, 0 );
        } else {
            layoutScreen();
        }
        int x = 0;
        int y = 0;
        int panelWidth = 240;
        int textWidth;
        switch( animationFrame ) {
            case 0:
            case 4:
            case 5:
            case 7:
                // The value from measureText is used as the panel height; the panel sits 20 pixels
                // above the bottom edge, so a height of 40 gives y = 320.
                textWidth = font.measureText(saveNames[0]);
                y = 380-textWidth-18-2;
                drawPanel(x,y,panelWidth,textWidth);
                font.drawText(screenGraphics,saveNames[0],x+panelWidth/2,y+textWidth/2,3);
                // When the key is pressed, type 7 leads to screen 27, type 5 to screen 15, and
                // types 0 and 4 to screen 8.
                if ((isKeyPressed(65568))) {
                    if( animationFrame == 7 ) {
                        setScreen( 27 );
                        return;
                    }
                    if( animationFrame == 5 ) {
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
                textWidth = font.measureText(saveNames[lineIndex]);
                if( animationFrame == 6 ) {
                    y = 380-textWidth-18-2;
                } else if( lineTypes[lineIndex] == 1 ) {
                    // Type 1 lines are placed at the bottom. A height of 82 gives y = 278, which
                    // is moved to 250 and then up 15 to 235; any other height is only moved up 15.
                    y = 380-textWidth-18-2-0;
                    if( y == 278 ) {
                        y = 250;
                    }
                    y -= 15;
                    musicTrack.setAnim(34);
                } else if( lineTypes[lineIndex] == 2 ) {
                    y = 10;
                    musicTrack.setAnim(32);
                } else if( lineTypes[lineIndex] == 3 ) {
                    y = 10;
                    musicTrack.setAnim(33);
                }
                // A height of 22 is widened to 50 for drawing the panel, but y has already been
                // computed from 22.
                if( textWidth == 22 ) { textWidth = 50; }
                drawPanel(x,y,panelWidth,textWidth+0);
                if( animationFrame != 6 ) {
                    musicTrack.posY2 = y+20;
                }
                if( animationFrame != 6 ) {
                    musicTrack.draw(0,0);
                }
                if( animationFrame == 6 ) {
                    font.drawText(screenGraphics, saveNames[lineIndex], x+panelWidth/2, y+40-27, 3);
                } else {
                    font.drawText(screenGraphics, saveNames[lineIndex], 20+20, y+4, 20);
                }
                drawSoftKeys(getString(0,19),getString(0,16));
            if ((isKeyPressed(327712))) {
                // This guard keeps lineIndex from passing lineCount, which marks the end of the
                // dialogue.
                if( lineIndex < lineCount ) {
                    lineIndex++;
                }
            }
            else if( isKeyPressed(131072) ) {
                lineIndex = lineCount; //skip text
            }
            // Once every line has been shown, the next screen depends on the type and sometimes on
            // currentLevel.
            if( lineIndex == lineCount ) {
                if( animationFrame == 6 ) {
                    // The type 6 image in sprites[19] is released when its text ends.
                    sprites[19] = null;
                    setScreen( 27 );
                } else if( animationFrame == 1 ) {
                    if( currentLevel == 13 ) {
                        currentLevel = 0;
                        unloadLevel();
                        setScreen( 2 );
                    } else {
                        setScreen( 8 );
                    }
                } else if( animationFrame == 3 ) {
                    if( currentLevel == 12) {
                        startFadeIn();
                        setScreen( 24 );
                    } else {
                      setScreen( 15 );
                    }
                } else {
                    // For type 2, a pendingAction of 0 or more is applied; otherwise an actor of
                    // kind 33 in state 0 has its animation set to 1.
                    if( pendingAction > -1 ) {
                        applyPending( pendingAction );
                    } else {
                        if( Actor.current != null && Actor.current.kind == 33 && Actor.current.state == 0 ) {
                            Actor.current.setAnim(1);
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
    static Image[] backgroundImages;
    /**
     * Each row of levelPatterns gives a y offset per step, chosen by blinkPhase modulo the row
     * length. Row i uses backgroundImages[i], so there can be at most six rows.
     */
    static final void drawBackground() {
            for(int i = 0; i < levelPatterns.length; i++) {
                int id = blinkPhase%levelPatterns[i].length;
                int k = levelPatterns[i][id];//y offset, nothing drawn if negative
                if( k >= 0 ) {
                    screenGraphics.drawImage(backgroundImages[i],0,k,0);
                }
            }
            // Entry 0 of row 3 moves down one pixel per call. After it passes 90 it restarts at
            // -50, so whenever that entry is selected the image stays hidden for 50 calls before
            // it appears again at 0.
            levelPatterns[3][0]++;
            if( levelPatterns[3][0] > 90 ) {
                levelPatterns[3][0] = -50;
            }
    }

    static final void loadImages() {
        // All images are ARGB with alpha; pixels that fillGradient does not write stay fully
        // transparent.
        backgroundImages = new Image[6];
        int[] data;
        int w,h;
        w = 44;
        h = 34;
        data = new int[(w*h)];
        // The band runs from (0,0) to (44,24) and is 10 rows deep, so it ends on row 33. That is
        // why the height is 24 plus 10.
        fillGradient(0,0, w,h-10, 180,0, 10, data, w);
        backgroundImages[0] = Image.createRGBImage(data, w, h, true);
        w = 107;
        h = 93;
        data = new int[(w*h)];
        fillGradient(0,0, w,h-40, 85,0, 40, data, w);
        backgroundImages[1] = Image.createRGBImage(data, w, h, true);
        w = 68;
        h = 52;
        data = new int[(w*h)];
        fillGradient(0,0, w,h-20, 120,0, 20, data, w);
        backgroundImages[2] = Image.createRGBImage(data, w, h, true);
        // Images 1 and 3 are the same object.
        backgroundImages[3] = backgroundImages[1];
            w = 26;h = 26;
            data = new int[(w*h)];
            fillGradient(0,0, w,h, 0,250, 1, data, w);
            backgroundImages[4] = Image.createRGBImage(data, w, h, true);
            w = 24;h = 72;
            data = new int[(w*h)];
            // A zero x range takes the vertical path: 71 rows, each 24 pixels wide, with alpha
            // rising from 0 toward 250 by 64000 / 71 = 901 in 8.8 units, about 3.5 per row.
            fillGradient(0,0, 0,h-1, 0,250, w, data, w);
            backgroundImages[5] = Image.createRGBImage(data, w, h, true);
    }

    // draws a band of "size" pixels along the line (x0,y0)-(x1,y1) into arr (row width w),
    // fading the alpha from sR to eR along the line
    static final void fillGradient(int x0, int y0, int x1, int y1, int sR, int eR, int size, int[] arr, int w) {
        // Alpha is kept in 8.8 fixed point (sR << 8). Shifting it left 16 places moves its whole
        // part into the alpha byte.
        int dx = (x1 - x0);
        int dy = (y1 - y0);
        // With dx of zero, dy must be nonzero because it is divided by; a negative dy writes no
        // rows.
        if ( dx == 0 ) {
            int p = y0 * w + x0;
            int mulGradStart = (sR << 8);
            int mulGradEnd = (eR << 8);
            int mulGradStep = ((mulGradEnd-mulGradStart) / dy);
            for ( int i = 0; i < dy; i++ ) {
                int net = p;
                int a;
                // fade in over the first four pixels of the row
                for ( a = 0; a < 4; a++ ) {
                    // Each edge pixel gets a fraction of the row alpha: at alpha 100 the four
                    // fade-in pixels get 20, 40, 60 and 80. The first loop always writes four
                    // pixels, so size must be at least 4.
                    arr[net] = (mulGradStart / 5 * (a + 1) & 0xff00) << 16 | 0xfffc4c;
                    net++;
                }
                int c = (mulGradStart & 0xff00) << 16 | 0xfffc4c;
                for ( ; a < size - 4; a++ ) {
                    arr[net] = c;
                    net++;
                }
                // fade out over the last four pixels of the row
                for ( ; a < size; a++ ) {
                    arr[net] = (mulGradStart / 5 * (size - a) & 0xff00) << 16 | 0xfffc4c;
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
            int y = (sR << 8);
            int mulGradEnd = (eR << 8);
            int mulGradStep = ((mulGradEnd - y) / dx);
            for ( int i = 0; i < dx; i++ ) {
                int net = p;
                int argb = y << 16 | 0xdbdab2;
                // Each column is a band of size pixels running down the rows, so the band must end
                // inside arr.
                for ( int j = 0; j < size; j++ ) {
                    arr[net] = argb;
                    net += w;
                }
                y += mulGradStep;
                p += sx;
                if ((e += dy << 1) >= 0) {
                    p += w;
                    e -= dx << 1;
                }
            }
        }
    }

    private static Actor activeOverlay;
    private static void initCursor() {
        activeOverlay = new Actor();
        activeOverlay.kind = 14;
        activeOverlay.animation = getSprites(13);
    }

    public static int pendingAction;
    public static int resourceCount;
    public static boolean confirmed;

    /**
     * The overlay actor is created lazily on first use.
     */
    public static final void updateSelection() {
        if( activeOverlay == null ) {
            initCursor();
        }
        // The selection closes and returns to screen 8 when resourceCount is -1, when sprites[13]
        // has been released, or once blinkPhase reaches 30.
        if( resourceCount == -1 || sprites[13] == null || blinkPhase >= 30 ) {
            menuIndex = 0;
            resourceCount = -1;
            confirmed = false;
            closeOverlay();
            setScreen( 8 );
            return;
        }
        menuIndex = 35;
        layoutScreen();
        // the overlay is shown above the anchor actor
        activeOverlay.posX = anchorSprite.posX;
        activeOverlay.posY2 = anchorSprite.posY2-66;
        // resourceCount selects the overlay's animation, so it also decides which values can be
        // confirmed below.
        activeOverlay.setAnim(resourceCount);
        // gameOver is false only while the overlay renders and updates, and it is left true
        // afterwards.
        gameOver = false;
        activeOverlay.renderAndUpdate();
        gameOver = true;

        // Only values 1 and 7 can be confirmed. A confirmation leaves confirmed true and does not
        // call closeOverlay.
        if( (resourceCount == 1 || resourceCount == 7) && isKeyHeld(16388) ) {
            confirmed = true;
            setScreen( 8 );
            menuIndex = 0;
            return;
        }
    }
}
