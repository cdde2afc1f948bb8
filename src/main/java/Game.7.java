/*
 * Turns touch and key events on a 240x380 MIDP Canvas into game key input, and draws the
 * level-group picker, scrolling text screens and falling particles. Key callbacks fold key masks
 * into shared static bit sets, which the isKey queries test. Pointer callbacks record the press
 * and release points and set highlight flags. renderFrame then turns those points into synthetic
 * keyPressed calls for the current screenId. The numbers 48 to 57 it sends are the MIDP codes for
 * keys 0 to 9, so 53 is key 5. All state is static and shared, and a pointer or release coordinate
 * of -1 means no point is pending.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Game extends Canvas
    implements Runnable
{
    static Animation font;
    /**
     * Used by fixed slot: 13 gets mode 1 while a hit box is touched, 18 draws the picker arrows,
     * 23 the particles, 32 the menu background, and 33 onward one preview per level group.
     */
    public static Animation[] sprites;
    /**
     * Drawing target for the static draw methods in this class; it is assigned outside this code,
     * and nothing here checks it for null.
     */
    private static Graphics screenGraphics;
    /**
     * When either flag is set, screen 8 also tests the toggle box and can turn it into key 53.
     */
    public static boolean toggleShown = false;
    public static boolean toggleAltShown = false;
    /**
     * Four-element boxes that clearBounds zeroes together; of these, only cups is written by
     * setHitBounds and read by updateHover in this class.
     */
    public static int hitX[] = {0, 0, 0, 0};
    public static int bestTimes[] = {0, 0, 0, 0};
    public static int bonuses[] = {0, 0, 0, 0};
    // hit box of the touchable object: left, top, right, bottom
    public static int cups[] = {0, 0, 0, 0};
    /**
     * Type passed to the last setHitBounds call, not a screenId; updateHover uses it to choose the
     * key a touch on cups sends.
     */
    public static int currentScreen = 0;
    /**
     * True while the last updateHover call saw the pointer inside the 240x380 area.
     */
    public static boolean dirty2 = false;
    /**
     * Becomes 0xFF0000 while the pointer is on the hover or toggle box on screen 8, and returns to
     * 0xa0e0f8 otherwise.
     */
    public static int backgroundColor = 0xa0e0f8;
    /**
     * Selects which touch zones pointerPressed and renderFrame use; screen 8 is the play screen
     * with held-direction touch.
     */
    public static int screenId;
    /**
     * Read modulo 10 for blinking text and modulo 2 for arrow frames; pointing at a row on screen
     * 14 resets it to 0.
     */
    public static int blinkPhase;
    public static int fadeX;
    public static int cameraVelX;
    public static int cameraVelY;
    public static int cameraShake;
    public static int cameraLockX;
    public static int cameraDeltaY;
    public static int actorCount;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static boolean cameraFollowLock = false;
    private static boolean backAllowed;
    /**
     * On screens 4 and 19 these four flags mark which arrow zone is pressed; hasVibration is the
     * left arrow and dirty the right one. pointerReleased clears all four.
     */
    public static boolean dirty = false;
    public static boolean hasVibration = false;
    public static boolean hasMusic = false;
    public static boolean downArrowDown = false;
    /**
     * Indexed by currentLevel; the value 3 switches screen 8 to the five-zone layout around the
     * button box instead of the eight-zone one.
     */
    static final int levelKinds[] = {
        0, 0, 0, 3, 1, 1, 1, 3, 2, 2, 
        2, 3, 2
    };
    public static int currentLevel;
    public static int maxLevel;
    /**
     * Row of menuItemCounts used by the screen 2 touch handling; 2 means the level list of the
     * group in levelIndex.
     */
    private static int menuId = 0;
    public static int menuItem;
    /**
     * Each row lists the item ids of one menu. renderFrame uses a row's length as its row count
     * and looks for id 46 to hide it.
     */
    private static int menuItemCounts[][] = {
        {
            1, 3, 46, 23, 5, 6, 7, 8
        }, {
            11, 12, 23, 6, 0, 8
        }, {
            10
        }, {
            1, 2, 3, 46, 23, 5, 6, 7, 8
        }, {
            51, 52, 53
        }
    };
    public static Actor companion;
    public static Actor dialogSprite;
    public static int goldCount;
    public static Actor anchorSprite;
    /**
     * Set when handleSoftKeys sends 0x20000 because an active pointer rests in the right soft-key
     * strip.
     */
    public static boolean actionPending;
    /**
     * Bit sets shared by the key callbacks and queries: pendingPressA holds bits pressed and not
     * yet released, pendingReleaseA gains every pressed bit and loses them only in resetInput, and
     * pendingReleaseB collects released bits.
     */
    static int heldKeys;
    static int pressedKeys;
    static int pendingPressA;
    static int pendingReleaseA;
    static int releasedKeys;
    static int pendingReleaseB;
    static int lastKeys;
    static int keyRepeatCount;
            
    /**
     * True from pointerPressed until pointerReleased.
     */
    public static boolean highlight = false;
    /**
     * The current press point and the last release point; -1 means none. renderFrame clears the
     * release point every frame.
     */
    public static int pointerX = 0;
    public static int releaseX = 0;
    public static int pointerY = 0;
    public static int releaseY = 0;
    /**
     * Time of the last press in milliseconds; zeroed after a double tap so a third tap cannot pair
     * with the second.
     */
    public static long lastInputTime = 0L;
    public static boolean doubleTapFlag = false;

    /**
     * Set on screen 16 whenever a direction box is touched; it makes renderFrame also send 53 and
     * is then cleared.
     */
    boolean keyChanged;
        /**
         * Last and current key chosen from the touch position, compared so that a key held under
         * the finger is sent once and not every frame.
         */
        int previousKey = -1;
        int currentKey = -1;
        
        /**
         * Soft key found by the last and current handleSoftKeys calls: -6 for the left zone, -7
         * for the right zone, -1 for none.
         */
        int previousSoftKey = -1;
        int currentSoftKey = -1;
    
      /**
       * Subtracted from the position passed to setHitBounds, so cups lies in the same coordinates
       * as pointerX and pointerY.
       */
      public static int offsetX = -1;
      public static int offsetY = -1;
  
      /**
       * Boxes tested against the pointer on screen 8. The button box is the centre pad from which
       * all direction zones are measured.
       */
      int buttonLeft = 0;
  int buttonTop = 0;
  int buttonRight = 0;
  int buttonBottom = 0;
  int toggleLeft = 0;
  int toggleTop = 0;
  int toggleRight = 0;
  int toggleBottom = 0;
  int hoverLeft = 0;
  int hoverTop = 0;
  int hoverRight = 0;
  int hoverBottom = 0;
  
  
        /**
         * Thirty particle slots exist, but only the first particleCount of them are moved and
         * drawn.
         */
        static int []particleX = new int[30];
    static int []particleY = new int[30];
    static byte []particleSpeedY = new byte[30];
    static byte []particleSpeedX = new byte[30];
    static boolean particlesReady = false;
    static int particleCount = 20; 
    // first level of each level group
    public static final int[] menuRows = {0, 4, 8, 13};
    /**
     * Level group chosen in the picker; menuRows[levelIndex] and menuRows[levelIndex + 1] bound
     * its levels.
     */
    public static int levelIndex;
    /**
     * Used by drawTitleMenu as the y position of the scrolling text.
     */
    private static int audioState;
    /**
     * On screens 21 and 27, a value outside 1 to 7 lets a tap anywhere send 53; inside that range
     * only the soft keys respond.
     */
    public static int animationFrame;
    
    /**
     * Drops the back inputs (raw key 131072 or -6) on screens 2, 14 and 19 under the listed
     * conditions. Every other key goes through keyMask into the bit sets.
     */
    protected final void keyPressed(int key)
    {
       if(
(key == 131072 || key == -6) && (screenId == 2 && !backAllowed || screenId == 19 && currentSoftKey == -1 || screenId == 14 && currentSoftKey == -1 && !backAllowed) )
            
        
            return;
        // pressedKeys is only ORed here, so each later press re-adds every earlier bit to the
        // pending sets until resetInput clears it.
        pressedKeys |= keyMask(key);
        // On screen 8 with an active pointer, any accumulated set other than exactly 131072 wipes
        // all input instead of being queued.
        if(isPointerActive() && pressedKeys != 131072 && screenId == 8)
        {
            resetInput();
            return;
        }
        pendingPressA |= pressedKeys;
        pendingReleaseA |= pressedKeys;
    }

    /**
     * The same back filter as keyPressed. The released bits leave pendingPressA but stay in
     * pendingReleaseA, so isKeyHeld still sees them.
     */
    protected final void keyReleased(int key)
    {
        if((key == 131072 || key == -6) && (screenId == 2 && !backAllowed || screenId == 19 && currentSoftKey == -1 || screenId == 14 && currentSoftKey == -1 && !backAllowed))
            return;
        pendingReleaseB |= keyMask(key);
        pendingPressA &= ~pendingReleaseB;
    }
    static boolean pulsing = false;
    static boolean pulseDone = false;
    static int lastTouchX = 0;
    static int lastTouchY = 0;

    // Presses the key that belongs to the touched hit box.
     public final void updateHover()
       {
           
           
           // Ignores points outside the 240x380 screen and on the edges. For example,
           // setHitBounds(100, 50, 4) with both offsets 0 gives cups {86, 36, 114, 64}, and a
           // touch at (100, 50) then sends 53.
           if (pointerX > 0
                && pointerY > 0
                && pointerX < 240
                && pointerY < 380) {
            dirty2 = true;
            if (Actor.pointInBox(pointerX, pointerY, cups)) {
                if (currentScreen == 4 || currentScreen == 8 || currentScreen == 17 || currentScreen == 32 || currentScreen == 30) {
                    keyPressed(53);
                    sprites[13].mode = 1;
                    return;
                } else if (currentScreen == 1 || currentScreen == 7 || currentScreen == 21) {
                    keyPressed(50);
                    sprites[13].mode = 1;
                    return;
                } else if (currentScreen == 13 || currentScreen == 6 || currentScreen == 12) {
                    keyPressed(56);
                    sprites[13].mode = 1;
                    return;
                } 
                // A box hit for a type outside the three groups sends nothing and clears all four
                // boxes.
                clearBounds(); 
            } 
        }  else {
                                
         dirty2 = false; 
        }
        
       
       }
          
    
    static boolean rightHover = false;
    /**
     * Records the press, updates the soft-key highlights and the arrow flags for the screen,
     * checks for a double tap and at once lets updateHover act on hit boxes.
     */
    protected final void pointerPressed(int x, int y) {
        highlight = true;
        pointerX = x;
        pointerY = y;

        lastTouchX=pointerX;
        lastTouchY=pointerY;
            
          
        ScreenLayout.onPointerPressed(pointerX, pointerY);
    // Soft-key highlight zones: 18 px strips along the bottom edge, or 35 px corner squares on
    // screen 8. Pressing a zone that is already lit falls to the last branch and clears both
    // flags, so a repeated press toggles it off.
    if(screenId!=8){
          if (pointerX > 0 && pointerY > 362 && pointerX < 64 && pointerY < 380 && !alertOn) {
            alertOn = true;
           }else if (pointerX > 161 && pointerY > 362 && pointerX < 240 && pointerY < 380 && !rightHover) {
               rightHover=true;
            }else {
                rightHover = false;
               alertOn = false;
           }
    }
        else if(screenId==8){
           
          if (pointerX > 0 && pointerY > 345 && pointerX < 35 && pointerY < 380 && !alertOn) {
            alertOn = true;
           }else if (pointerX > 205 && pointerY > 345 && pointerX < 240 && pointerY < 380 && !rightHover) {
               rightHover=true;
            }else {
                rightHover = false;
               alertOn = false;
           }
        } 
        // Screen 4 arrow zones: left and right block each other, up and down block each other, and
        // a press outside all four clears every flag.
        if(screenId==4)
        {
            if (pointerX > 55 && pointerY > 60 && pointerX < 90 && pointerY < 105 && dirty == false) {
            hasVibration = true;
            } else if (pointerX > 145 && pointerY > 42 && pointerX < 180 && pointerY < 105 && hasVibration == false) {
                 dirty = true; 
            }else {
                if (pointerX > 110 && pointerY > 94 && pointerX < 138 && pointerY < 120 && downArrowDown == false) {
                    hasMusic = true; 
                } else if (pointerX > 110 && pointerY > 260 && pointerX < 138 && pointerY < 286 && hasMusic == false) {
                    downArrowDown = true;  
                }else {
                   
                    hasVibration = false; 
                    dirty = false;
                    hasMusic = false;
                    downArrowDown = false;  
                }
            }
        }
            else if(screenId==19)
        {
            if (pointerX > 25 && pointerY > 180 && pointerX < 40 && pointerY < 200 && dirty == false) {
            hasVibration = true;
            } else if (pointerX > 198 && pointerY > 180 && pointerX < 215 && pointerY < 200 && hasVibration == false) {
                 dirty = true; 
            }else {
                 
                    hasVibration = false; 
                    dirty = false;
                    hasMusic = false;
                    downArrowDown = false;  
               
            }
        }else{
                   
                    hasVibration = false; 
                    dirty = false;
                    hasMusic = false;
                    downArrowDown = false;  
               
            }
         // Whole seconds are compared, so presses 800 ms apart give 800 / 1000 = 0, which is under
         // 1 and sets the flag; 1000 ms or more does not.
         long currentTime = System.currentTimeMillis();
         long timeSinceLastInput = currentTime - lastInputTime;
         long seconds = timeSinceLastInput / 1000L;
         if(seconds < 1L){
             doubleTapFlag=true;
         }
         
        // Stored only after the comparison, so the gap is always measured from the previous press.
        lastInputTime = System.currentTimeMillis();
        pulseDone = false;
        pulsing = true;
         
            // Called here, and again in renderFrame, so a tap on a hit box sends its key within
            // this event.
            updateHover();
         
    }

    /**
     * Clears every touch flag and stores the release point for renderFrame. Moving all of
     * pendingPressA into pendingReleaseB and then masking leaves pendingPressA at zero, so a lift
     * releases every synthetic key at once.
     */
    protected final void pointerReleased(int x, int y) {
        dirty = false;
        hasVibration = false;
        hasMusic = false;
        downArrowDown = false;
        highlight = false;
        rightHover = false;
        alertOn = false;
        if (Options.touchMode) {
            ScreenLayout.onPointerReleased(x, y);
        } else {
            ScreenLayout.onPointerReleased(x, y);
        }
        releaseX = x;
        releaseY = y;
        pointerX = -1;
        pointerY = -1;
        pendingReleaseB |= pendingPressA;
        pendingPressA &= ~pendingReleaseB;
        pulseDone = true;
        pulsing = false;
        sprites[13].mode = 0;
    }

    /**
     * Screen 7 gets the drag as such. Other screens, except 5 and 8, treat each drag point as a
     * new press, which also moves the highlights and can set doubleTapFlag.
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
         previousSoftKey = currentSoftKey;
            currentSoftKey = -1;
            if(screenId==8){
                 if (releaseX > 0 && releaseY > 345 && releaseX < 35 && releaseY < 380) {
                 currentSoftKey = -6;
            } else if (releaseX > 205 && releaseY > 345 && releaseX < 240 && releaseY < 380) {
                currentSoftKey = -7;
            }
                
            } else {
            if (releaseX > 0 && releaseY > 362 && releaseX < 79 && releaseY < 380) {
                currentSoftKey = -6;
            } else if (releaseX > 161 && releaseY > 362 && releaseX < 240 && releaseY < 380) {
                currentSoftKey = -7;
            } 
        }
            // A left soft key on screens 2, 14 and 19 is dropped while backAllowed is false.
            if(-6 == currentSoftKey &&(screenId == 2 || screenId==14 || screenId==19)&& !backAllowed)
                    return;
                // On screens 8, 14 and 21 a soft key is sent only when it differs from the
                // previous call's result. Screens 24 and 25 send every found key, and other
                // screens send every key found. For example, on screen 8 two calls in one frame
                // both see -7; the first sends it and the second does not.
                if( (screenId!=8 && screenId!=14 && screenId!=21 && screenId!=25 && screenId!=24)|| currentSoftKey== -1 || currentSoftKey == previousSoftKey)
                {
                    if (currentSoftKey != -1 && screenId!=8 && screenId!=14 && screenId!=21) {
                    keyPressed(currentSoftKey);
                    }
                }else
                    keyPressed(currentSoftKey);

            // While the pointer rests in the right strip, this fires on every call, not once per
            // press.
            if (isPointerActive() && pointerX > 161 && pointerY > 362 && pointerX < 240 && pointerY < 380) {
                keyPressed(0x20000);
                actionPending = true;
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
            keyPressed(53);
        }
         }
        // Menu list: the pointer highlights a row and a release on a row confirms it.
        if (screenId == 2) {
            handleSoftKeys();

            int rowHeight = 0;
            int itemLimit = 0;
            if (menuId == 2) {
                // The level list shows rows up to menuItem, capped at the end of the group. With
                // levelIndex 0, menuItem 2 gives itemLimit 2 and 2 rows, and menuItem 6 gives 5 <
                // 4 false, so itemLimit 4 and 4 rows.
                itemLimit = menuItem - 1 < menuRows[levelIndex+1] ? menuItem : menuRows[levelIndex+1];
            }

            int skipped = 0;
            int itemIndex = -1;
            if (!backAllowed) {
                for (int row = 0; menuId == 2 ? row < itemLimit - menuRows[levelIndex] : row < menuItemCounts[menuId].length; ++row) {
                    ++itemIndex;
                    // After the hidden item is skipped, itemIndex runs one ahead of row. The extra
                    // last pass would index past the row's end, so it is clamped and skipped.
                    if (!ScreenLayout.showsAllItems() && itemIndex == menuItemCounts[menuId].length) {
                        itemIndex = menuItemCounts[menuId].length - 1;
                        continue;
                    } else if (menuId == 0 || menuId == 3) {
                        // item 46 is hidden once, the rows after it move up
                        if (!ScreenLayout.showsAllItems() && menuItemCounts[menuId][row] == 46 && skipped == 0) {
                            skipped = 1;
                            --row;
                            continue;
                        }
                    }

                    // Rows start at y 100 and are 20 px tall, or 22 px in the level list; row 1 of
                    // a normal menu spans 120 to 140, with both ends excluded.
                    rowHeight = 20;
                    if (menuId == 2) {
                        rowHeight = 22;
                    }

                    if (menuId != 2) {
                        if (pointerX > 30
                                && pointerY > 100 + row * rowHeight
                                && pointerX < 210
                                && pointerY < 100 + row * rowHeight + rowHeight) {
                            menuItem = itemIndex;
                        }else if  (releaseX > 30
                                && releaseY > 100 + row * rowHeight
                                && releaseX < 210
                                && releaseY < 100 + row * rowHeight + rowHeight) {
                            keyPressed(53);
                        }
                    }

                    // The level list uses fixed 20 px bands from the top no matter which row the
                    // loop is on. The fifth band exists only for group 2, which has five levels (8
                    // to 12). Any release from 100 to 200 confirms.
                    if (menuId == 2) {
                        if (pointerX > 30 && pointerX < 208 && pointerY < 120) {
                            menuItem = 0;
                        } else if (pointerX > 30 && pointerX < 208 && pointerY > 121 && pointerY < 140) {
                            menuItem = 1;
                        } else if (pointerX > 30 && pointerX < 208 && pointerY > 141 && pointerY < 160) {
                            menuItem = 2;
                        } else if (pointerX > 30 && pointerX < 208 && pointerY > 161 && pointerY < 180) {
                            menuItem = 3;
                        } else if (levelIndex == 2 && pointerX > 30 && pointerX < 208 && pointerY > 181) {
                            menuItem = 4;
                        }
                        
                     if   (releaseX > 30 && releaseX < 208 && releaseY > 100 && releaseY < 200) {
                            keyPressed(53);
                        }
                    }
                }
            }
        }

        // Screen 14 has one row per entry of menuItemCounts[1], 20 px tall from y 120; the pointer
        // highlights and the release confirms.
        if (screenId == 14) {
            handleSoftKeys();

            if (!backAllowed) {
                for (int row = 0; row < menuItemCounts[1].length; ++row) {
                   
                    if (pointerX > 30
                                && pointerY > 120 + row * 20
                                && pointerX < 210
                                && pointerY < 120 + row * 20 + 20) 
                    {
                     menuItem  = row;
                    blinkPhase = 0;
                   
                   }else if  (releaseX > 30
                                && releaseY > 120 + row * 20
                                && releaseX < 210
                                && releaseY < 120 + row * 20 + 20) {
                            keyPressed(53);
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
            keyPressed(53);
        } 
             }
        }
          if(screenId==31){
             if (releaseX > 0 && releaseY > 0 && releaseX < 240 && releaseY < 540) {
            keyPressed(53);
        } 
        }
       // Release zones of the screen 4 arrows: left 52, right 54, up 50 only when menuItem is
       // above 0, and down 56 only when menuItem is below 4.
       if(screenId==4){
            handleSoftKeys();
            if(releaseX>60&&releaseY>65&&releaseX<85&&releaseY<95){
                keyPressed(52);
            }
           if(releaseX>160&&releaseY>65&&releaseX<185&&releaseY<95){
                keyPressed(54);
            }
           if(menuItem>0&&releaseX>110&&releaseY>95&&releaseX<138&&releaseY<115){
                keyPressed(50);
            }
            if(menuItem<4&&releaseX>110&&releaseY>260&&releaseX<138&&releaseY<286){
                keyPressed(56);
            }

       }
        if(screenId==21||screenId==27){
          if (animationFrame < 1 || animationFrame > 7 ) {
            if (releaseX > 0 && releaseY > 0 && releaseX < 240 && releaseY < 360) {
            keyPressed(53);
        }
            } else {
                handleSoftKeys();
           }
        }
         
           if(screenId==9){
                 if (releaseX > 0 && releaseY > 0 && releaseX < 240 && releaseY < 380) {
            keyPressed(53);
                }
            }
              // Screen 19: the right and left arrows are tested on their own. The centre box
              // confirms only when the left arrow was not hit.
              if(screenId==19){
                  
             if (releaseX > 198 && releaseY > 180 && releaseX < 215 && releaseY < 200 ) {
            keyPressed(54);
        }if (releaseX > 25 && releaseY > 180 && releaseX < 40 && releaseY <200) {
            keyPressed(52);
        }else if (releaseX > 45 && releaseY > 112 && releaseX < 195 && releaseY <210) {
            keyPressed(53);
        }
            handleSoftKeys();
        
            }
        // Runs every frame while touching, so a finger held on the right strip keeps sending
        // 0x20000.
        if (isPointerActive()) {
            handleSoftKeys();
        } 

         // Screen 16 on-screen pad: the corner box sends 48 every frame, and the four boxes around
         // (120, 190) send 50, 56, 52 and 54. Each direction is sent only when it differs from
         // previousKey, but any direction touch also sends 53. Two frames in a row in the up box
         // send 50 and 53, then only 53.
         if(screenId==16){
               if (pointerX > -2&&pointerX<32&&pointerY>23&&pointerY<57) {
                    currentKey=48;

                    previousKey = currentKey;
                
                    keyPressed(48);
               } 

                     
                if (pointerX > 103&&pointerX<137&&pointerY>208&&pointerY<242 ) 
                {
                    currentKey = 56;
                    if (currentKey != previousKey) {
                        previousKey = currentKey;
                        keyPressed(56);
                        keyChanged = true;
                    } else {
                       
                        keyChanged = true;
                    }
                } 
				
				
                if (pointerX > 103&&pointerX<137&&pointerY>138&&pointerY<172 ) {
                    currentKey = 50;
                    if (currentKey != previousKey) {
                        previousKey = currentKey;
                        keyPressed(50);
                        keyChanged = true;
                    } else {
                        
                        keyChanged = true;
                    }
                }
				
                 
                if (pointerX > 68&&pointerX<102&&pointerY>173&&pointerY<207) {
                    currentKey = 52;
                    if (currentKey != previousKey) {
                        previousKey = currentKey;
                        keyPressed(52);
                        keyChanged = true;
                    } else {
                        
                        keyChanged = true;
                    }
                }

                 
                if (pointerX > 138&&pointerX<172&&pointerY>173&&pointerY<207) {
                    currentKey = 54;
                    if (currentKey != previousKey) {
                        previousKey = currentKey;
                        keyPressed(54);
                        keyChanged = true;
                    } else {
                       
                        keyChanged = true;
                    }
               
                }
                
                
                if (keyChanged) {
                    keyPressed(53);
                    currentKey = 53;
                    keyChanged = false;
                }
       }
        
        
                  if(screenId==9){
                 if (releaseX > 0 && releaseY > 0 && releaseX < 240 && releaseY < 380) {
             keyPressed(53);
                }
            }
        // Play screen: currentKey is rebuilt each frame from the held point. Zones are tested in
        // order, so a later matching zone overrides an earlier one.
        if(screenId==8)
           {
       previousKey = currentKey;
                currentKey = -1;
                // A touch in this left-edge strip returns from renderFrame at once, skipping the
                // other zones, the soft keys and the end-of-frame clearing.
                if(pointerX < 30&&pointerY>285&&pointerY<320)
                return;
                // Five-zone layout: the centre is the button box grown by 10 px, left and right
                // take the full height, and up and down only the grown column. Where the centre
                // and right zones overlap, right wins because it is tested later.
                if (levelKinds[currentLevel] == 3) {
                    if (pointerX != -1 && pointerY != -1 && pointerX > buttonLeft - 10 && pointerX < buttonRight + 10 && pointerY > buttonTop - 10 && pointerY < buttonBottom + 10) {
                       
                    currentKey = 53;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > buttonRight && pointerX < 240 && pointerY > 0 && pointerY < 380) {
                       
                    currentKey = 54;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > 0 && pointerX < buttonLeft && pointerY > 0 && pointerY < 380) {
                       
                    currentKey = 52;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > buttonLeft - 10 && pointerX < buttonRight + 10 && pointerY > 0 && pointerY < buttonTop - 10) {
                      
                    currentKey = 50;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > buttonLeft - 10 && pointerX < buttonRight + 10 && pointerY > buttonBottom + 10 && pointerY < 380) {
                       
                    currentKey = 56;
                    }
                } else {
                    if (pointerX != -1 && pointerY != -1 && pointerX > buttonLeft&& pointerX < buttonRight && pointerY > buttonTop && pointerY < buttonBottom) {
                       
                    currentKey = 53;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > buttonRight && pointerX < 240 && pointerY > buttonTop && pointerY < buttonBottom + 40) {
                       
                    currentKey = 54;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > 0 && pointerX < buttonLeft && pointerY > buttonTop && pointerY < buttonBottom + 40) {
                       
                    currentKey = 52;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > buttonLeft&& pointerX < buttonRight && pointerY > 0 && pointerY < buttonTop) {
                     
                    currentKey = 50;
                        keyPressed(50);
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > buttonLeft&& pointerX < buttonRight && pointerY > buttonBottom && pointerY < 380) {
                       
                    currentKey = 56;
                        keyPressed(56);
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > 0 && pointerX < buttonLeft && pointerY > 0 && pointerY < buttonTop) {
                       
                    currentKey = 49;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > buttonRight && pointerX < 240 && pointerY > 0 && pointerY < buttonTop) {
                        
                    currentKey = 51;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > 0 && pointerX < buttonLeft && pointerY > buttonBottom + 40 && pointerY < 380) {
                       
                    currentKey = 55;
                    }

                    if (pointerX != -1 && pointerY != -1 && pointerX > buttonRight && pointerX < 240 && pointerY > buttonBottom + 40 && pointerY < 380) {
                     
                    currentKey = 57;
                    }
                }

                
                // During a jump state with Actor.blockTimer at 2, any touch on screen becomes 53.
                if (Actor.blockTimer == 2 && Actor.isJumpState(anchorSprite.state) && pointerX > 0 && pointerY > 0 && pointerX < 240 && pointerY < 380) {
                    currentKey = 53;
                }
                
                
                if (pointerX > -2&&pointerX<32&&pointerY>23&&pointerY<57) {
                    
                currentKey = 48;
                } 

                
                // The toggle test runs after the hover test, so while a toggle is shown a point
                // off the toggle box resets the colour even when it lies on the hover box.
                if (pointerX > hoverLeft && pointerX < hoverRight && pointerY > hoverTop && pointerY < hoverBottom) {
                    currentKey = 53;
                    backgroundColor = 0xFF0000;
                }

                else{
                    backgroundColor = 0xa0e0f8;
                        
                    }
                if(toggleShown||toggleAltShown)
                {
                 if (pointerX > toggleLeft && pointerX < toggleRight && pointerY > toggleTop && pointerY < toggleBottom) {
                    currentKey = 53;
                    backgroundColor = 0xFF0000;
                }
                else{
                    backgroundColor = 0xa0e0f8;
                        
                    }    
                }
               
                
                 // && binds tighter than ||, so a key is sent when it is new, while 50 is sent
                 // every frame it stays chosen.
                 if (currentKey > -1 && currentKey != previousKey||currentKey==50) {
                    keyPressed(currentKey);
                }
                
                 
            handleSoftKeys();
           }
        // A double tap is reported for one frame only; zeroing lastInputTime makes the next press
        // measure from time zero.
        if(doubleTapFlag){
            doubleTapFlag=false;
           lastInputTime=0;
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
     * Tests pendingReleaseA, so a key counts from its press until resetInput, even after its
     * release.
     */
    public static final boolean isKeyHeld(int key)
    {
        if((pendingReleaseA & key) != 0)
        {
	   return true;
        }else
	{
	   return false;
	}
    }
    
    public static final boolean isKeyPressed(int key)
    {
	if((heldKeys & key) != 0)
	{
	   return true;
        }else
	{
	   return false;
	}
    }
    
    public static final boolean isKeyDown(int key)
    {
	if((releasedKeys & key) != 0)
	{
	   return true;
        }else
	{
	   return false;
	}
    }

    /**
     * True only while key is in heldKeys, heldKeys equals lastKeys and keyRepeatCount is below 5;
     * a count of 4 passes and 5 does not.
     */
    public static final boolean isKeyFresh(int key)
    {
	if((heldKeys & key) != 0 && heldKeys == lastKeys && keyRepeatCount < 5)
	{
	   return true;
        }else
	{
	   return false;
	}
    }
    
    public static final boolean hasInput()
    {
	if(heldKeys != 0)
	{
	   return true;
        }else
	{
	   return false;
	}
    }
    
    /**
     * Clears every bit set and the press point. lastKeys, keyRepeatCount and the release point are
     * left unchanged.
     */
    public static final void resetInput()
    {
	pendingPressA = 0;
	pendingReleaseA = 0;
	heldKeys = 0;
	releasedKeys = 0;
	pressedKeys = 0;
	pendingReleaseB = 0;
        pointerX=-1;
        pointerY=-1;
    }

    
  

    public static final void clearBounds()
    {
        for(int index = 0; index < hitX.length; ++index)
        {
            hitX[index] = 0;
        }

        for(int index = 0; index < bestTimes.length; ++index)
        {
            bestTimes[index] = 0;
        }

        for(int index = 0; index < bonuses.length; ++index)
        {
            bonuses[index] = 0;
        }

        for(int index = 0; index < cups.length; ++index)
        {
            cups[index] = 0;
        }

    }

    

    /**
     * Stores type in currentScreen and builds the touch box for that object type from its position
     * minus the offsets. A type outside the three groups leaves cups unchanged. For type 13 at
     * (100, 50) with zero offsets, cups becomes {95, 40, 105, 74}.
     */
    public static final void setHitBounds(int x, int y, int type) {
        currentScreen = type;
        int width = 0;
        int height = 0;
    
      
        
        if (type == 4 || type == 8 || type == 17 || type == 32 || type == 30) {
            cups[0] = x - 14 - offsetX;
            cups[1] = y - 14 - offsetY;
            cups[2] = x + 14 - offsetX;
            cups[3] = y + 14 - offsetY;
        }

        if (type == 1 || type == 7 || type == 21) {
            cups[0] = x - 5 - offsetX;
            cups[1] = y - 17 + 20 - offsetY;
            cups[2] = x + 5 - offsetX;
            cups[3] = y + 0 - offsetY;
        }

        if (type == 13 || type == 6 || type == 12) {
            cups[0] = x - 5 - offsetX;
            cups[1] = y - 10 - offsetY;
            cups[2] = x + 5 - offsetX;
            cups[3] = y + 24 - offsetY;
        }
    }
    static boolean alertOn = false;
    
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
            if(!particlesReady)
            {
		for(int idx = 0; idx < 30; idx++)
		{
		    particleX[idx] = idx * 8;
                    particleY[idx] = (randomRange(0, 100) * 380) / 100;
                    particleSpeedY[idx] = (byte)(10 + randomRange(0, 8));
                    particleSpeedX[idx] = (byte)(7 + randomRange(0, 6));
                } 

		particlesReady = true;
            }
            screenGraphics.setColor(-2368549);
            for(int i = 0; i < particleCount; i++)
	    {
                particleY[i] += particleSpeedY[i];
		particleX[i] -= particleSpeedX[i];
                // Wraps the particles into the 240x380 screen, so a particle at x 3 moving 7 px
                // left goes to -4 and then to 236.
                while(particleY[i] < 0) 
                    particleY[i] += 380;
                while(particleY[i] > 380)
                    particleY[i] -= 380;
                while(particleX[i] > 240)
		    particleX[i] -= 240;
                while(particleX[i] < 0)
		    particleX[i] += 240;
                if(isParticleScreen()) {
                    // The parity of y picks sprite frame 0 or 1, which makes particles alternate
                    // frames as they fall.
                    sprites[23].drawFrame(screenGraphics, particleY[i] & 1, particleX[i], particleY[i], 0, 0, 0);
                } else {
                    screenGraphics.drawLine(particleX[i], particleY[i], particleX[i] - 7, particleY[i] + 13);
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
     * pressed arrow (hasVibration for left, dirty for right).
     */
    private static void drawMainMenu2() {
            sprites[32].drawFrame(screenGraphics, 0, 120, 190, 0, 0, 0);
            font.mode=1;
            font.drawText(screenGraphics, getString(0, 85), 120, 40, 17);
            font.mode=0;
         if (blinkPhase % 10 < 5) {
                        font.drawWrappedText(screenGraphics, getString(0, 86), 120, 285, 17);
                    }
           

            sprites[33 + menuItem].drawFrame(screenGraphics, 0, 120, 190, 0, 0, 0);
            font.drawText(screenGraphics, getString(0, 66 + menuItem), 120, 148, 17);

           
            if (menuItem != 0) {
                if (hasVibration) {
                    sprites[18].drawAnimatedFrame(screenGraphics, 39, blinkPhase % 2, 40, 190, 0, 0, 0);
                } else {
                    sprites[18].drawAnimatedFrame(screenGraphics, 38, blinkPhase % 2, 40, 190, 0, 0, 0);
                }
            }

            // The right arrow appears only if the next group's first level is below maxLevel. With
            // maxLevel 5 it shows on group 0 (5 > 4) but not on group 1 (5 > 8 is false).
            if (menuItem != 2 && maxLevel > menuRows[menuItem + 1]) {
                if (dirty) {
                    sprites[18].drawAnimatedFrame(screenGraphics, 39, blinkPhase % 2, 200, 190, 1, 0, 0);
                } else {
                    sprites[18].drawAnimatedFrame(screenGraphics, 38, blinkPhase % 2, 200, 190, 1, 0, 0);
                }
            }
            drawSoftKeys(getString(0, 17), getString(0, 16));
          
            // Mask 327712 opens the shown group only if its first level is below maxLevel. It then
            // resets menuItem and switches to the level list of that group.
            if (isKeyPressed(327712)) {
                if (menuRows[menuItem] < maxLevel) {
                    levelIndex = menuItem;
                    menuItem = 0;
                    setScreen(2);
                    menuId = 2;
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
                if (menuItem < 2 && maxLevel > menuRows[menuItem + 1]) {
                    ++menuItem;
                }
            }

        
    }

    /**
     * Text screen: the background is drawn with the full clip, then the clip is cut to 362 so the
     * text stays above the soft-key strip.
     */
    private static void drawTitleMenu() {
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
            textBottom = font.drawWrappedText(screenGraphics, text, 120, 190, 3);
        } else {
            // scrolls the text upwards and starts again below the screen once it has left it
            textBottom = font.drawWrappedText(screenGraphics, text, 120, audioState, 17);
            if (textBottom < 0) {
                audioState = 380;
            } else {
                audioState -= 15;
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
            audioState -= 4;
        } else if (isKeyPressed(131072) && screenId != 24) {
            setScreen(2);
        }
    }
}
