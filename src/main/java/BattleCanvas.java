/*
 * Runs a two-tank artillery battle on a 296 x 104 terrain bitmap, plus every menu, help and result
 * screen around it, on one full-screen canvas driven by the integer field state. Key presses pass
 * through keyPressed, translateKey and handleKey to one handler per state. paint picks a draw
 * method for the same state, and run, queued with display.callSerially, advances the timed states
 * (charging, scrolling, panning, moving, turning) one frame per call. A shot goes from fireShot
 * through repeated stepProjectile ticks and traceCollision to dispatchAction, then resolveShot
 * carves terrainMask, applies damage and calls nextTurn or ends the round. Most methods first
 * compare a static guard value with SplashCanvas.guardValues and return at once when they differ.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BattleCanvas extends Canvas implements Runnable {


    /* =====================================================================
     *  MIDlet / system interaction
     * ===================================================================== */
    public Player player2 = null;             // currently loaded sound player (or null)
    public Display display;                   // LCDUI display
    public TankWars game;                     // owning MIDlet
    public Timer timer;                       // shared game timer
    /**
     * paint and drawBattle set this to true at their end. In states 30 and 31, run clears it
     * before a move or turn step, and while it is false run only sleeps 100 ms and requeues. Each
     * step therefore waits until the previous one has been painted.
     */
    public boolean running = true;
    public boolean paused;
    public boolean exitRequested = false;
    /**
     * paint picks its draw method and handleKey its input handler from this value. For example, -1
     * is the logo, -3 the overwrite prompt, 26 aiming, 27 power charge, 32 shot flight, 33 blasts,
     * 36 the item shop and 67 the computer's turn.
     */
    public int state;                         // current game state
    public int previousState;
    /**
     * Byte layout as used in this class: [0] sound on, [1] vibration on, [2..13] score, gold and
     * high score as big-endian ints written by packStats, [14] difficulty 0..2 and [15] the stage
     * counter. The first 29 bytes go to record 1 of the record store.
     */
    public byte[] saveData = new byte[29];    // persistent settings; [1] enables vibration
    /**
     * Copied from saveData[15] when a stage loads. mapIndex % 5 picks the background tile file
     * (1..5) and the column of the crater sprite in circleImage, so both change together from
     * stage to stage.
     */
    public int mapIndex;                      // selects the background tile set
    /**
     * fireShot and stepProjectile both add this to powers[currentPlayer]. The first flight point
     * and every later tick therefore come from the same effective power.
     */
    public static int powerBonus;             // added to every shot power
    public static int frameTick;
    /**
     * A strip of 6-pixel digit cells: digit d is at source x d * 6. drawPager draws the cell at x
     * 60 between the two page numbers, and drawDamage draws the cell at x 66 after a damage
     * figure.
     */
    public Image numberImage = null;          // digit strip used for damage numbers
    /**
     * Both drawBackground overloads share this cache. Whichever runs first after it is cleared
     * loads its own file, either the map tiles or back.png, and the other then reuses that image.
     * releaseBattleImages and releaseAllImages set it back to null.
     */
    public Image backgroundImage;             // tiled map background
    public int screenWidth;                   // visible canvas width
    public int screenHeight;                  // visible canvas height
    public int menuIndex;
    public int menuTop;
    /**
     * Used as a general cursor by several screens: the stage loading step, the tank shown on
     * cannon select, the key-help page, the New/Replay choice, and the player whose damage
     * drawDamage shows. Each screen sets it when it opens.
     */
    public int currentPlayer2;                // player whose damage is shown
    public int itemIndex;
    public int itemCount;
    /**
     * Index of the first text line that drawAboutText and drawNetworkText draw. handleScrollKey
     * keeps it within 0..textLines.length - visibleLines and sets it back to 0 when the screen is
     * left.
     */
    public int scrollOffset;
    public int messageTime;
    public int blinkCount;
    public int pressedKey;

    /* =====================================================================
     *  Explosion debris
     * ===================================================================== */
    public int[][] arcX = new int[4][5];      // debris X offsets from the blast centre
    /**
     * computeArcPoints fills both arrays as [debris 0..3][step 0..4]. arcY is positive upward, so
     * drawTankExplosion subtracts it from the screen y while it adds arcX.
     */
    public int[][] arcY = new int[4][5];      // debris Y offsets from the blast centre

    public boolean homingLocked;              // true once a homing shot has turned toward its target
    public boolean[] hitByBlast = new boolean[2]; // whether each player was reached by the last blast
    public int[] damageDealt = new int[2];    // damage applied to each player this turn
    /**
     * -1 means no weapon option. 0 makes nextTurn grant the same player a repeat shot and 1
     * doubles the damage in accumulateDamage. The value also picks the ammoCounts slot and the
     * icon column in the HUD and in the shop.
     */
    public int[] chosenWeapon = new int[2];   // 1 = damage doubled

    /* =====================================================================
     *  Saved clip rectangle
     * ===================================================================== */
    public int clipX;
    /**
     * These four fields hold one saved rectangle, not a stack. A nested saveClip overwrites them,
     * so an outer restoreClip gets back whatever the innermost save recorded. drawTerrain also
     * reads them right after saveClip to learn the caller's current clip.
     */
    public int clipY;
    public int clipWidth;
    public int clipHeight;

    /* =====================================================================
     *  Images
     * ===================================================================== */
    public Image terrainImage;                // terrain layer drawn over the background
    public Image etcImage;
    public Image weapon4Image;
    public Image weapon5Image;
    public Image explosionImage;
    // Terrain bitmap: 296 columns by 13 bytes (104 rows); a cleared bit marks solid ground
    public byte[] terrainMask;                // terrain bitmap, one bit per pixel, 8 rows per byte

    /* =====================================================================
     *  Turn / camera state
     * ===================================================================== */
    public int cameraX;                       // horizontal scroll offset into the terrain
    public int cameraY;                       // vertical scroll offset into the terrain
    public int currentPlayer;                 // index of the active player (0 or 1)
    /**
     * updateWind keeps this within -12..12. stepProjectile adds wind * flightTime / 4 pixels to
     * the x offset, so wind 8 at tick 10 moves the shot 20 px sideways. Homing and dropped shots
     * ignore it.
     */
    public int wind;                          // horizontal drift applied to unguided shots
    public int roundCount;
    public int turnCount;
    /**
     * Set to 0 in single play. handleBattleKey acts only on this player's turn, and the HUD shows
     * this player's last power, moves and item.
     */
    public int localPlayer;
    public int[] tankTypes = new int[2];      // index into tankArmour per player
    /**
     * Values 0..9 are shop items and 10 is the free standard shell. 11 and 12 appear only while a
     * bomb dropped for item 6 or 7 is falling; nextTurn and resolveShot turn them back into 6 and
     * 7.
     */
    public int[] selectedItems = new int[2];  // weapon selected by each player
    public int turnTimer;
    public int[] angles = new int[2];         // launch angle per player (degrees)
    public int[] powers = new int[2];         // launch power per player
    /**
     * Tanks are 15 px wide and 13 high. tankX + 7, posY + 6 is the centre used for aiming, the
     * muzzle and the camera, and posY + 12 is the bottom row used for damage and hit tests.
     */
    public int[] tankX = new int[2];          // X pixel of each tank (left edge)
    public int[] posY = new int[2];           // Y pixel of each tank (top edge)

    /* =====================================================================
     *  Projectile
     * ===================================================================== */
    public int flightTime;                    // ticks since launch
    public int shellX;                        // current shot X
    public int shellY;                        // current shot Y
    public int prevX;                         // previous shot X
    public int prevY;                         // previous shot Y
    /**
     * The position one tick ahead. At the start of each call, stepProjectile moves shellX and
     * shellY here, so the direction of the coming step is known before it is drawn.
     */
    public int nextX;
    public int nextY;
    public int spriteIndex;                   // direction frame of the shot sprite
    /**
     * Direction of the step from shellX/shellY to nextX/nextY as a directionIndex value: 0 points
     * up, 4 right, 8 down and 12 left, going clockwise.
     */
    public int nextSpriteIndex;
    /**
     * Origin of the current arc. Every tick's position is an absolute offset from launchX/launchY,
     * not a step from the last point; the homing turn and dropSkyBomb reset it.
     */
    public int launchX;
    public int launchY;
    public int hitPointX;                     // last pixel X where a collision was detected
    public int hitPointY;                     // last pixel Y where a collision was detected
    public int explosionStep;                 // explosion animation step
    /**
     * Frame of a rolling or falling shot, set by rollShot and read by drawRollingShot. rollShot
     * sets it to -1 when item 5 starts to drop off a ledge.
     */
    public int rollFrame;
    /**
     * measureClearance and findLandingOffset set it when their search runs past the bottom of the
     * terrain. rollShot then lets the shot drop out, and resolveShot and moveTank call fallDown
     * for a tank.
     */
    public boolean reachedBottom;
    public boolean isExploding;
    public boolean hitTank;                   // true when the shot struck a tank
    public boolean fullRedraw = false;        // when true, the wind overlay is redrawn once
    public int explodingTank;                 // tank the explosion animation is centred on
    public int[] blastX;                      // X centre of each blast
    public int[] blastY;                      // Y centre of each blast
    public boolean[] blastActive;             // whether each blast slot is in use
    /**
     * Half-size of the crater square that resolveShot sets: 2, 7, 10 or 12. carveTerrain, the
     * damage scale in accumulateDamage and the crater sprite row in circleImage all depend on it.
     */
    public int blastRadius;
    /**
     * Indexed by selectedItems[currentPlayer]; the 13 entries cover items 0..12, including the
     * dropped-bomb values 11 and 12.
     */
    public static final int[] weaponDamage;
    public int viewHeight;                    // height of the visible play area
    public int groundTop;                     // world Y of the first terrain mask row
    public int bottomLimit;                   // world Y below which a shot is lost
    public int hudHeight;                     // HUD bar height at screen bottom
    /**
     * accumulateDamage divides weapon damage by this value. Cannon select also draws a bar of
     * armour * 3 / 10 pixels, so 150 shows 45 px.
     */
    public static final int[] tankArmour;
    public static int[] dropTable;            // vertical drop per flight tick
    /**
     * 91 entries for 0..90 degrees. stepProjectile, computeArcPoints and resolveShot fold larger
     * angles into this range in their quadrant branches.
     */
    public static int[] sineTable;            // sine per degree, scaled
    /**
     * Read as 90 ints for 0..89 degrees. directionIndex and lookupAngle compare ratios of the form
     * 1000 * dy / dx against these entries.
     */
    public static int[] tangentTable;         // tangent per degree, scaled by 1000
    /**
     * Each value is compared with the SplashCanvas.guardValues entry of the same index at the top
     * of a method. On a mismatch the method returns at once, or returns 0, false or null.
     */
    public static int gate1 = 2997;
    public static int gate2 = 62318;
    public static int gate3 = 62318;
    public static int gate6 = 57466;
    public static int gate7 = 31005;

    public long lastBlinkTime;
    public long searchStartTime;
    public long frameTime;
    public long lastTime;

    static {
        // Base damage of items 0..12, scaled in accumulateDamage by distance and armour.
        weaponDamage = new int[] {100, 120, 100, 70, 150, 120, 150, 90, 60, 60, 120, 150, 90};
        // Armour, move budget, speed and the two built-in items of the five tanks.
        tankArmour = new int[] {150, 200, 120, 180, 100};
        // movesLeft is refilled from this array at the start of each of a player's turns, and
        // every step of moveTank that is taken uses one. Cannon select draws it as a bar one pixel
        // per move.
        tankMoveRanges = new int[] {30, 20, 40, 25, 35};
        // Read only by drawCannonSelect, which draws a bar of speed * 6 pixels.
        tankSpeeds = new int[] {5, 3, 8, 4, 7};
        // In initRound these two items start with four uses each and cost nothing. chooseShot
        // tries them first for the computer player.
        tankItems = new int[][] {{0, 2}, {3, 8}, {1, 5}, {4, 9}, {6, 7}};
        angleSteps = new int[11];
        // Eleven prices for items 0..10, read from battle.dat. initRound copies them into each
        // player's itemCosts and then makes the tank's two built-in items free.
        itemPrices = new int[11];
        // Indexed by tank type 0..4, as stored in tankTypes and by the cannon-select cursor.
        tankNames = new String[] {"Scout", "Guardian", "Thunderbolt", "Crusher", "Hornet"};
        tankDescriptions = new String[] {
                "A light tank with a long move and medium armour.",
                "Heavy armour, but it moves only a short way.",
                "Fast and far-moving, with thin armour.",
                "Strong armour and a fair move.",
                "Very light armour and a long move."};
        // Entries 11 and 12 describe the two weapon options, chosenWeapon 0 and 1, which
        // drawItemList shows with etcImage icons. They are not the temporary selectedItems values
        // 11 and 12 used while a bomb falls.
        itemNames = new String[] {"Small Shell", "Heat-seeking", "Twin Shot", "Chain Shot", "Bug Bomb",
                "Crawler", "Air Strike", "Carpet Bomb", "Drill", "Spread", "Standard", "Double Shot", "Power Up"};
        itemDescriptions = new String[] {
                "A small shell that cuts a small crater.",
                "Turns once toward the enemy tank when it comes near.",
                "Blasts twice, the second time further along its path.",
                "Four blasts in a row along its path.",
                "Rolls along the ground before it blows up.",
                "Crawls along the ground and climbs small hills.",
                "Calls a large bomb down from the sky.",
                "Calls three bombs down from the sky.",
                "Five blasts in a column.",
                "Five blasts in a row.",
                "The standard shell, free and unlimited.",
                "Fire again at the same angle and power.",
                "Doubles the damage of the shot."};
        // Entry 0 is empty because drawStageStart reads stageNames[saveData[15] + 1]. The 20 names
        // therefore match stage counter values 0..19, and finishRound wraps the counter back to 0
        // at 20.
        stageNames = new String[] {"", "Green Hills", "Dusty Plain", "Red Canyon", "Old Fort", "River Bank",
                "Stone Field", "Dry Lake", "Pine Ridge", "Sand Dunes", "Ice Valley", "Black Rock", "High Pass",
                "Salt Flat", "Ash Mountain", "Iron Gate", "Wolf Hill", "Storm Coast", "Last Bridge",
                "Fire Ridge", "Final Front"};
        // Soft-key labels: entries 2n (left key, back) and 2n + 1 (right key, confirm) of screen n.
        softKeyLabels = new String[] {"", "", "", "", "Back", "Select", "Menu", "", "No", "Yes", "", "Next",
                "", "", "", "", "Back", "Select", "", "", "Exit", "Select"};
    }

    /**
     * Reads the screen size from a ScreenSizeCanvas, sets the layout (33-pixel HUD, terrain band
     * from world y 100 to 204), allocates the lookup tables before loadResources fills them, loads
     * the saved settings, and starts in state -1, the title logo.
     */
    public BattleCanvas(TankWars midlet) {
        game = midlet;
        display = Display.getDisplay(midlet);
        setFullScreenMode(true);
        ScreenSizeCanvas size = new ScreenSizeCanvas();
        screenWidth = size.width;
        screenHeight = size.height;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        titleY = 5;
        cursorX = screenWidth / 2 - 70;
        hudHeight = 33;
        // With a 208-pixel screen, viewHeight is 175. bottomLimit is groundTop plus the 104
        // terrain rows, so world y runs from 0 to 204 and terrainMask row 0 is world y 100.
        viewHeight = screenHeight - hudHeight;
        groundTop = 100;
        bottomLimit = groundTop + 104;
        // Rows of text that fit below a 20-pixel margin. A 12-pixel font on a 208-pixel screen
        // gives (208 - 20) / 12 = 15.
        visibleLines = (screenHeight - 20) / lineHeight;
        // On screens taller than 128, drawPager places its line at titleY + pagerOffset - 9, which
        // works out to screenHeight - 19.
        pagerOffset = screenHeight - titleY - 10;
        random = new Random();
        blastX = new int[5];
        blastY = new int[5];
        blastActive = new boolean[5];
        // These static tables are allocated again for each canvas, and loadResources reads
        // battle.dat into them. They must exist before loadResources runs at the end of the
        // constructor.
        dropTable = new int[40];
        sineTable = new int[91];
        tangentTable = new int[90];
        craterMask2 = new byte[5];
        craterMask7 = new byte[30];
        craterMask10 = new byte[63];
        craterMask12 = new byte[100];
        aimCosTable = new byte[5][91];
        aimSinTable = new byte[5][91];
        smallOffsetX = new byte[16];
        smallOffsetY = new byte[16];
        mediumOffsetX = new byte[16];
        mediumOffsetY = new byte[16];
        muzzleOffsetX = new byte[16];
        muzzleOffsetY = new byte[16];
        largeOffsetX = new byte[16];
        largeOffsetY = new byte[16];
        loadResources();
        // loadRecordStore may replace saveData with the stored record, so the sound and vibration
        // settings are in place before the first paint.
        loadRecordStore();
        // run waits 1.5 s in state -1 and then moves to state 1 if no key has changed the state
        // first.
        state = -1;
    }

    /**
     * Blocks the calling thread for a frame delay; an interrupt only ends the sleep early.
     * resolveShot, playExplosion and the rolling and falling shots use it to pace their animations
     * in-line, so the calling thread is busy for the whole effect.
     */
    private void sleepFrame(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // Loads the sprite of the current player's item; items 11 and 12 are the falling bombs of 6
    // and 7 and use their sheets.
    private void loadBombImage() {
        if (gate4 != SplashCanvas.guardValues[4]) {
            return;
        }
        // Only one weapon sheet is held at a time: all are dropped first, then the current item's
        // sheet is loaded into its own field.
        releaseBombImages();
        int item = selectedItems[currentPlayer];
        // Example: item 11 becomes 6 and loads /weapon6.png into weapon6Image. Item 10 loads
        // /weapon10.png and falls to the default branch, filling weapon10Image.
        if (item > 10) {
            item -= 5;
        }
        Image image = loadImage("/weapon" + item + ".png");
        switch (item) {
            case 0: weapon0Image = image; break;
            case 1: weapon1Image = image; break;
            case 2: weapon2Image = image; break;
            case 3: weapon3Image = image; break;
            case 4: weapon4Image = image; break;
            case 5: weapon5Image = image; break;
            case 6: weapon6Image = image; break;
            case 7: weapon7Image = image; break;
            case 8: weapon8Image = image; break;
            case 9: weapon9Image = image; break;
            default: weapon10Image = image;
        }
    }

    /**
     * Drops every weapon sprite reference, so only the next loadBombImage result stays loaded.
     */
    private void releaseBombImages() {
        weapon0Image = weapon1Image = weapon2Image = weapon3Image = weapon4Image = weapon5Image = null;
        weapon6Image = weapon7Image = weapon8Image = weapon9Image = weapon10Image = null;
    }

    // Draws the soft-key labels of screen id: softKeyLabels[2 * id] over the left key and
    // softKeyLabels[2 * id + 1] over the right key.
    private void drawBottomText(Graphics graphics, int id) {
        if (gate1 != SplashCanvas.guardValues[1]) {
            return;
        }
        // Each label gets a black box at its bottom corner, as wide as "Select" plus 2 pixels. The
        // boxes are filled before the text so an earlier label is covered.
        int width = font.stringWidth("Select") + 2;
        // Callers may leave a smaller clip set from sprite drawing, so the clip is reset to the
        // full screen first.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, screenHeight - lineHeight, width, lineHeight);
        graphics.fillRect(screenWidth - width, screenHeight - lineHeight, width, lineHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString(softKeyLabels[2 * id], 1, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(softKeyLabels[2 * id + 1], screenWidth - 1, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // Puts the view on the tank at once, with the bounds updateCamera pans within.
    private void centerCamera(int player) {
        // Example: with screenWidth 176 and tankX 150, the view starts at 150 - 81 = 69, which
        // lies inside 0..120. A tank near either edge clamps the view to the map.
        cameraX = Math.max(0, Math.min(296 - screenWidth, tankX[player] - (screenWidth / 2 - 7)));
        // posY + 6 is the tank's centre row. It is placed at mid-height of the play area, within
        // 0..bottomLimit - viewHeight.
        cameraY = Math.max(0, Math.min(bottomLimit - viewHeight, posY[player] + 6 - viewHeight / 2));
    }

    // Opens the loading screen (state 19): frameStep is the number of steps and currentPlayer2 the
    // steps done.
    private void startLoading() {
        if (gate2 != SplashCanvas.guardValues[2]) {
            return;
        }
        state = 19;
        // frameStep 5 matches the five steps of loadStageAssets (cases 0..3 and the default
        // branch), so drawLoading's bar is full once currentPlayer2 reaches 5.
        frameStep = 5;
        currentPlayer2 = 0;
        // A RenderThread is started with this canvas, and this method returns without waiting for
        // it.
        new RenderThread(this).start();
    }

    // One loading step of the stage: the battle images, the terrain image and its mask.
    public final void loadStageAssets() {
        if (gate5 != SplashCanvas.guardValues[5]) {
            return;
        }
        // Each call does the step numbered by currentPlayer2 and then advances it, so the steps
        // must run in order from 0 to 4.
        switch (currentPlayer2) {
            case 0:
                etcImage = loadImage("/etc.png");
                explosionImage = loadImage("/explosion.png");
                hudImage = loadImage("/board.png");
                break;
            case 1:
                circleImage = loadImage("/circle.png");
                tankImage = loadImage("/cannon.png");
                numberImage = loadImage("/number.png");
                break;
            case 2:
                // This must happen before step 3 and before the map's drawBackground picks its
                // tile file from mapIndex.
                mapIndex = saveData[15];
                terrainImage = Image.createImage(296, 104);
                // graphicsContext draws into terrainImage. resolveShot later paints craters
                // through it, so the two must stay paired until releaseTerrain.
                graphicsContext = terrainImage.getGraphics();
                break;
            case 3:
                // A random ridge: sky above it, ground below. In terrainMask a set bit is open
                // air and a cleared bit solid ground.
                terrainMask = new byte[3848];
                graphicsContext.setColor(0x80C0FF);
                graphicsContext.fillRect(0, 0, 296, 104);
                graphicsContext.setColor(0x806030);
                // top starts at row 40..69. Every 8 columns the slope is drawn again from -2..2,
                // and top is clamped to 24..96, so each column keeps at least 8 rows of ground.
                int top = 40 + randomBelow(30);
                int slope = 0;
                for (int x = 0; x < 296; x++) {
                    if (x % 8 == 0) {
                        slope = randomBelow(5) - 2;
                    }
                    top = Math.max(24, Math.min(96, top + slope));
                    // The ground colour fills from top down to row 103, the same rows whose mask
                    // bits stay cleared below.
                    graphicsContext.fillRect(x, top, 1, 104 - top);
                    for (int y = 0; y < top; y++) {
                        terrainMask[296 * (y / 8) + x] |= 1 << y % 8;
                    }
                }
                break;
            default:
                // Step 4, and any later step, loads the shop sprites.
                loadShopImages();
        }
        currentPlayer2++;
    }

    // Starts the round once the stage is loaded: the view on the first player, whose turn state 29
    // then opens.
    public final void startRound() {
        if (gate6 != SplashCanvas.guardValues[6]) {
            return;
        }
        // initRound stands the tanks on the new terrain with findSurfaceY, so it must run after
        // loadStageAssets has built the mask.
        initRound();
        centerCamera(currentPlayer);
        fullRedraw = true;
        // In state 29, run calls updateCamera, which pans to focusPlayer and then opens aiming or
        // starts the computer's turn.
        state = 29;
        startBlinkTimer();
        // Queues run on the UI thread to start the panning loop.
        display.callSerially(this);
    }

    // Drives the computer's tank steps pixels (negative to the left) through moveTank, keeping
    // the angle it aimed with.
    private void runSteps(int steps) {
        if (gate1 != SplashCanvas.guardValues[1]) {
            return;
        }
        // moveTank mirrors the angle across 90 when it turns the tank, so the aimed angle is saved
        // here and put back at the end.
        int angle = angles[currentPlayer];
        // moveTank reads moveDirection 1 as left and 0 as right.
        moveDirection = steps < 0 ? 1 : 0;
        // If the tank faces the wrong way, this first call only turns it.
        if (directions[currentPlayer] != moveDirection) {
            moveTank(false);
        }
        // Stops early when moveTank returns false, which happens after the tank has fallen off the
        // bottom and the round has ended.
        for (int i = 0; i < Math.abs(steps) && moveTank(false); i++) {
            sleepFrame(50);
        }
        // 4 is the idle value that keyReleased also uses.
        moveDirection = 4;
        angles[currentPlayer] = angle;
    }

    // Faces the current tank the way its angle points and refreshes the aim dots.
    private void updateTurnDirection() {
        if (gate3 != SplashCanvas.guardValues[3]) {
            return;
        }
        // An angle of exactly 90 keeps the current facing.
        if (angles[currentPlayer] < 90) {
            directions[currentPlayer] = 0;
        } else if (angles[currentPlayer] > 90) {
            directions[currentPlayer] = 1;
        }
        updateAimTables();
    }

    /* =====================================================================
     *  Advances the shot by one tick, scrolls the camera after it and
     *  handles collisions and leaving the map.
     * ===================================================================== */
    public final void stepProjectile() {
        if (gate7 != SplashCanvas.guardValues[7]) return;
        // The old position is saved before shellX and shellY move on, so that traceCollision can
        // walk the segment just flown, from (prevX, prevY) to (shellX, shellY).
        prevX = shellX;
        prevY = shellY;
        shellX = nextX;
        shellY = nextY;
        // This frame index was computed for the step now starting, on the previous call.
        spriteIndex = nextSpriteIndex;
        // a homing shot re-aims at the other tank once
        if (selectedItems[currentPlayer] == 1 && !homingLocked && targetInRange()) {
            homingLocked = true;
            int target;
            if (currentPlayer == 0) {
                target = 1;
            } else {
                target = 0;
            }
            angles[currentPlayer] = computeAngle(tankX[target] + 7 - shellX, posY[target] + 6 - shellY);
            launchX = shellX;
            launchY = shellY;
            powers[currentPlayer] = 28;
            flightTime = 0;
        }
        int drift;
        if (homingLocked) {
            drift = 0;
        } else {
            drift = wind;
        }
        // flightTime is advanced before use, so the first point is already one tick from launch.
        // dropTable needs an entry for every tick a shot can stay airborne; reading past its
        // end throws ArrayIndexOutOfBoundsException.
        flightTime++;
        int offsetX;
        int offsetY;
        int angle = angles[currentPlayer];
        // Each branch folds the angle into 0..90: sineTable[90 - a] gives the horizontal share and
        // sineTable[a] the vertical one. The quadrant sets the signs, and dropTable[flightTime]
        // pulls the shot down as time grows.
        int power = powers[currentPlayer] + powerBonus;
        if (angle <= 90) {
            offsetX = (power * sineTable[90 - angle] * flightTime + 1250) / 2500 + drift * flightTime / 4;
            offsetY = (power * sineTable[angle] * flightTime + 1250) / 2500 - dropTable[flightTime];
        } else if (angle <= 180) {
            offsetX = -(power * sineTable[90 - (180 - angle)] * flightTime + 1250) / 2500 + drift * flightTime / 4;
            offsetY = (power * sineTable[180 - angle] * flightTime + 1250) / 2500 - dropTable[flightTime];
        } else if (angle <= 270) {
            offsetX = -(power * sineTable[90 - (angle - 180)] * flightTime + 1250) / 2500 + drift * flightTime / 4;
            offsetY = -(power * sineTable[angle - 180] * flightTime + 1250) / 2500 - dropTable[flightTime];
        } else {
            offsetX = (power * sineTable[90 - (360 - angle)] * flightTime + 1250) / 2500 + drift * flightTime / 4;
            offsetY = -(power * sineTable[360 - angle] * flightTime + 1250) / 2500 - dropTable[flightTime];
        }
        // offsetY is positive upward, so it is subtracted to get screen-space y.
        nextX = launchX + offsetX;
        nextY = launchY - offsetY;
        int stepX = nextX - shellX;
        int stepY = nextY - shellY;
        // Moving right, a lower next frame is adopted at once; moving left, a higher one is. The
        // sprite therefore turns toward the new heading one tick early.
        nextSpriteIndex = directionIndex(stepX, stepY);
        if (stepX > 0) {
            if (spriteIndex > nextSpriteIndex) {
                spriteIndex = nextSpriteIndex;
            }
        } else if (stepX < 0 && spriteIndex < nextSpriteIndex) {
            spriteIndex = nextSpriteIndex;
        }

        // keep the shot inside the middle third of the view
        int screenX = shellX - cameraX;
        int screenY = shellY - cameraY;
        if (stepX > 0) {
            if (screenX >= 2 * screenWidth / 3 && cameraX < 296 - screenWidth) {
                int scroll = screenX - 2 * screenWidth / 3;
                if (cameraX + scroll < 296 - screenWidth) {
                    cameraX += scroll;
                } else {
                    cameraX = 296 - screenWidth;
                }
            }
        } else if (screenX <= screenWidth / 3 && cameraX > 0) {
            int scroll = screenWidth / 3 - screenX;
            if (cameraX - scroll > 0) {
                cameraX -= scroll;
            } else {
                cameraX = 0;
            }
        }
        // On the way up the shot is kept below the upper third of the view, and on the way down
        // above the lower third. Level flight does not scroll vertically.
        if (stepY < 0) {
            if (screenY < viewHeight / 3 && cameraY > 0) {
                int scroll = viewHeight / 3 - screenY;
                if (cameraY - scroll >= 0) {
                    cameraY -= scroll;
                } else {
                    cameraY = 0;
                }
            }
        } else if (stepY > 0) {
            int maxCameraY = bottomLimit - viewHeight;
            if (screenY > viewHeight * 2 / 3 && cameraY < maxCameraY) {
                int scroll = screenY - viewHeight * 2 / 3;
                if (cameraY + scroll <= maxCameraY) {
                    cameraY += scroll;
                } else {
                    cameraY = maxCameraY;
                }
            }
        }

        int collision;
        // Mode 1 tests tanks and terrain along the segment just flown. On a hit the timer is
        // stopped first, since dispatchAction runs the whole impact before it returns.
        if ((collision = traceCollision(1)) != 0) {
            stopAnimTimer();
            dispatchAction();
            return;
        }
        // While the shot is still inside the world, only the play area is repainted, unless
        // fullRedraw asks for the HUD as well.
        if (shellY <= bottomLimit && shellX >= 0 && shellX < 296) {
            if (fullRedraw) {
                repaintRegion(0, 0, screenWidth, screenHeight);
                return;
            }
            repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
            return;
        }
        // The shot has left the map at a side or below: no blast, and the turn passes on.
        stopAnimTimer();
        if (fullRedraw) {
            repaintRegion(0, 0, screenWidth, screenHeight);
        } else {
            repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
        }
        nextTurn();
    }

    /* =====================================================================
     *  Maps a movement vector to one of 16 shot sprite directions.
     * ===================================================================== */
    public final int directionIndex(int dx, int dy) {
        // Sixteen sectors 22.5 degrees wide, 0 up and going clockwise, with edges taken from
        // tangentTable at 11, 34, 56 and 79 degrees. Example: dx 10, dy -10 gives ratio 1000,
        // between the 34 and 56 degree entries, so index 2 (up-right).
        if (gate2 != SplashCanvas.guardValues[2]) return 0;
        int index;
        if (dx > 0) {
            if (dy < 0) {
                long ratio;
                if ((ratio = -1000 * dy / dx) >= tangentTable[0] && ratio < tangentTable[11]) {
                    index = 4;
                } else if (ratio >= tangentTable[11] && ratio < tangentTable[34]) {
                    index = 3;
                } else if (ratio >= tangentTable[34] && ratio < tangentTable[56]) {
                    index = 2;
                } else if (ratio >= tangentTable[56] && ratio < tangentTable[79]) {
                    index = 1;
                } else {
                    index = 0;
                }
            } else if (dy == 0) {
                index = 4;
            } else {
                long ratio;
                if ((ratio = 1000 * dy / dx) >= tangentTable[0] && ratio < tangentTable[11]) {
                    index = 4;
                } else if (ratio >= tangentTable[11] && ratio < tangentTable[34]) {
                    index = 5;
                } else if (ratio >= tangentTable[34] && ratio < tangentTable[56]) {
                    index = 6;
                } else if (ratio >= tangentTable[56] && ratio < tangentTable[79]) {
                    index = 7;
                } else {
                    index = 8;
                }
            }
        } else if (dx == 0) {
            if (dy < 0) {
                index = 0;
            } else if (dy == 0) {
                index = 0;
            } else {
                index = 8;
            }
        } else if (dy < 0) {
            long ratio;
            if ((ratio = 1000 * dy / dx) >= tangentTable[0] && ratio < tangentTable[11]) {
                index = 12;
            } else if (ratio >= tangentTable[11] && ratio < tangentTable[34]) {
                index = 13;
            } else if (ratio >= tangentTable[34] && ratio < tangentTable[56]) {
                index = 14;
            } else if (ratio >= tangentTable[56] && ratio < tangentTable[79]) {
                index = 15;
            } else {
                index = 0;
            }
        } else if (dy == 0) {
            index = 12;
        } else {
            long ratio;
            if ((ratio = -1000 * dy / dx) >= tangentTable[0] && ratio < tangentTable[11]) {
                index = 12;
            } else if (ratio >= tangentTable[11] && ratio < tangentTable[34]) {
                index = 11;
            } else if (ratio >= tangentTable[34] && ratio < tangentTable[56]) {
                index = 10;
            } else if (ratio >= tangentTable[56] && ratio < tangentTable[79]) {
                index = 9;
            } else {
                index = 8;
            }
        }
        return index;
    }

    /* =====================================================================
     *  Terrain / tank collision
     *  Bresenham-style walk from the shot's previous position to its
     *  current position, checking each pixel against the terrain mask and
     *  optionally against tank hitboxes.
     *
     *  Returns 2 if a tank was struck, 1 if terrain was hit, 0 otherwise.
     * ===================================================================== */
    public final int traceCollision(int mode) {
        // Walks from (prevX, prevY) toward (shellX, shellY) one pixel at a time. Mode 0 tests
        // terrain only, mode 1 tanks and terrain, mode 2 tanks only, and mode 3 terrain plus the
        // opponent's tank only.
        if (gate7 != SplashCanvas.guardValues[7]) return 0;
        // Mode 0 finds nothing while isExploding is set.
        if (isExploding && mode == 0) {
            return 0;
        }

        int endX = prevX;
        int endY = prevY;
        int startX = shellX; // snapshot of current flight point
        int startY = shellY;

        int dx = Math.abs(startX - endX);
        int dy = Math.abs(startY - endY);

        // When a difference is zero its step is -1, but that axis never moves: its error term
        // stays negative and only the major axis advances.
        int sx = (startX - endX) > 0 ? 1 : -1;
        int sy = (startY - endY) > 0 ? 1 : -1;

        int pA, pB, inc1;
        // Bresenham error terms: the major axis steps every pixel, and the minor axis steps
        // whenever pA is not negative.
        if (dx >= dy) {
            pA = 2 * dy - dx;
            pB = 2 * dy;
            inc1 = 2 * (dy - dx);
        } else {
            pA = 2 * dx - dy;
            pB = 2 * dx;
            inc1 = 2 * (dx - dy);
        }

        int x = endX;
        int y = endY;

        while (true) {
            // The test comes before each step, so the start pixel is never tested, and reaching
            // the goal with no hit returns 0.
            if (x == startX && y == startY) {
                return 0;
            }

            if (dx >= dy) {
                if (pA < 0) {
                    pA += pB;
                    x += sx;
                } else {
                    pA += inc1;
                    x += sx;
                    y += sy;
                }
            } else {
                if (pA < 0) {
                    pA += pB;
                    y += sy;
                } else {
                    pA += inc1;
                    y += sy;
                    x += sx;
                }
            }

            // Crossing the bottom limit or a side edge ends the walk with no hit; stepProjectile
            // then treats the shot as lost.
            if (y >= bottomLimit) {
                return 0;
            }

            if (x < 0 || x >= 296) {
                return 0;
            }

            // Pixels above groundTop lie outside terrainMask and are skipped without any test,
            // tank tests included.
            if (y < groundTop) continue;

            if (mode != 0) {
                // The opponent is tested first: for currentPlayer 0 the loop visits tank 1 and
                // then tank 0.
                for (int playerIdx = currentPlayer + 1; playerIdx < currentPlayer + 3; ++playerIdx) {
                    int k = playerIdx % 2;
                    // A tank is hit only on its two bottom rows, posY + 11 and posY + 12, between
                    // x tankX + 1 and tankX + 13.
                    if ((mode < 3 || currentPlayer != k) && x >= tankX[k] + 1 && x <= tankX[k] + 15 - 2
                            && (y == posY[k] + 13 - 1 || y == posY[k] + 13 - 2)) {
                        this.hitPointX = x;
                        this.hitPointY = y;
                        return 2;
                    }
                }
            }

            // a cleared bit in the mask marks solid ground
            if ((mode == 0 || mode == 1 || mode == 3)
                    && (terrainMask[296 * ((y - groundTop) / 8) + x] & 1 << (y - groundTop) % 8) == 0) {
                break;
            }
        }

        // On a terrain hit, the first solid pixel on the path becomes the impact point.
        this.hitPointX = x;
        this.hitPointY = y;
        return 1;
    }

    /* =====================================================================
     *  Accumulate damage on both players from the blasts in [from, to)
     *
     *    scale  = (blastRadius * 2 + 1) / 5 + 1
     *    damage = 10 * (10 - squaredDist / (5*scale))  [only if positive]
     *
     *  The weapon's damage is scaled by that falloff and divided by the
     *  target's health factor.
     * ===================================================================== */
    private void accumulateDamage(int from, int to) {
        if (gate1 != SplashCanvas.guardValues[1]) return;
        // Both totals and flags are reset first, so each call reports only the blasts in [from,
        // to).
        damageDealt[0] = damageDealt[1] = 0;
        hitByBlast[0] = false;
        hitByBlast[1] = false;
        for (int i = from; i < to; i++) {
            if (!blastActive[i])
                continue;
            for (int k = 0; k < 2; k++) {
                // Distance is measured to the tank's centre column tankX + 7 and its bottom row
                // posY + 12, using squared pixels.
                int dx = (blastX[i] - (tankX[k] + 7)) * (blastX[i] - (tankX[k] + 7));
                int dy = (blastY[i] - (posY[k] + 13 - 1)) * (blastY[i] - (posY[k] + 13 - 1));
                int falloff = 0;
                int scale = (blastRadius * 2 + 1) / 5 + 1;
                // Example: blastRadius 10 gives scale 5, so the blast reaches squared distances
                // below 250. A tank 10 px away (100) gets falloff 10 * (10 - 100 / 25) = 60. Item
                // 10 (base 120) against armour 150 then deals 120 * 60 / 150 = 48.
                if (dx + dy < 5 * scale * 10) {
                    falloff = 10 * (10 - (dx + dy) / (5 * scale));
                }
                if (falloff <= 0)
                    continue;
                // Multiplying before dividing keeps precision in integer maths. Every blast uses
                // the current player's weapon and doubling flag, and the loop over k applies them
                // to the shooter's own tank too. A zero entry in tankArmour throws
                // ArithmeticException.
                int damage = weaponDamage[selectedItems[currentPlayer]] * falloff / tankArmour[tankTypes[k]];
                if (chosenWeapon[currentPlayer] == 1) {
                    damage *= 2; // doubled damage
                }
                damageDealt[k] += damage;
                hitByBlast[k] = true;
            }
        }
    }

    /* =====================================================================
     *  Draws the damage taken by currentPlayer2 above its tank, followed
     *  by the symbol at offset 66 of the digit strip.
     * ===================================================================== */
    private synchronized void drawDamage(Graphics graphics) {
        // hundreds is damage / 100 % 10, so 1000 or more shows only its last three digits, and
        // 1000 itself shows as a single 0.
        if (gate1 != SplashCanvas.guardValues[1]) return;
        int player = this.currentPlayer2;
        int hundreds = damageDealt[player] / 100 % 10;
        int tens = damageDealt[player] / 10 % 10;
        int ones = damageDealt[player] % 10;
        int topY = posY[player] - cameraY - 12;
        // The start x shifts right as the figure gets shorter, keeping it roughly centred over the
        // 15-px tank. Example: 48 damage draws 4, 8 and the symbol from tankX - cameraX + 2.
        if (hundreds > 0) {
            int origin = tankX[player] - cameraX - 1;
            drawClippedImageAboveBar(graphics, numberImage, origin, topY, 6, 7, hundreds * 6, 0);
            drawClippedImageAboveBar(graphics, numberImage, origin + 6, topY, 6, 7, tens * 6, 0);
            drawClippedImageAboveBar(graphics, numberImage, origin + 12, topY, 6, 7, ones * 6, 0);
            drawClippedImageAboveBar(graphics, numberImage, origin + 18, topY, 6, 7, 66, 0);
            return;
        }
        if (tens > 0) {
            int origin = tankX[player] - cameraX + 2;
            drawClippedImageAboveBar(graphics, numberImage, origin, topY, 6, 7, tens * 6, 0);
            drawClippedImageAboveBar(graphics, numberImage, origin + 6, topY, 6, 7, ones * 6, 0);
            drawClippedImageAboveBar(graphics, numberImage, origin + 12, topY, 6, 7, 66, 0);
            return;
        }
        int origin = tankX[player] - cameraX + 4;
        drawClippedImageAboveBar(graphics, numberImage, origin, topY, 6, 7, ones * 6, 0);
        drawClippedImageAboveBar(graphics, numberImage, origin + 6, topY, 6, 7, 66, 0);
    }

    /* =====================================================================
     *  Computes four randomized debris trajectories (five steps each)
     *  used by the explosion animation.
     * ===================================================================== */
    private void computeArcPoints() {
        if (gate3 != SplashCanvas.guardValues[3])
            return;
        // Speeds come out in 16..30. The four angles spread into 21..70, 110..159, 200..249 and
        // 291..340 degrees, so one piece of debris flies into each quadrant.
        int[] speeds = new int[4];
        int[] angles = new int[4];
        for (int index = 0; index < 4; index++) {
            if (index < 2) {
                speeds[index] = 30 - this.randomBelow(15);
            } else {
                speeds[index] = 30 - this.randomBelow(15);
            }
            if (index == 0) {
                angles[index] = 70 - this.randomBelow(50);
            } else if (index == 1) {
                angles[index] = 110 + this.randomBelow(50);
            } else if (index == 2) {
                angles[index] = 200 + this.randomBelow(50);
            } else {
                angles[index] = 340 - this.randomBelow(50);
            }
        }
        for (int projIdx = 0; projIdx < 4; projIdx++) {
            for (int step = 0; step < 5; step++) {
                // The same quadrant folding as stepProjectile, with no wind and the step number as
                // time.
                if (angles[projIdx] <= 90) {
                    // At step 0 the offset is (0, -dropTable[0]).
                    arcX[projIdx][step] = (speeds[projIdx] * sineTable[90 - angles[projIdx]] * step + 1250) / 2500;
                    arcY[projIdx][step] = (speeds[projIdx] * sineTable[angles[projIdx]] * step + 1250) / 2500 - dropTable[step];
                } else if (angles[projIdx] <= 180) {
                    arcX[projIdx][step] = -(speeds[projIdx] * sineTable[90 - (180 - angles[projIdx])] * step + 1250) / 2500;
                    arcY[projIdx][step] = (speeds[projIdx] * sineTable[180 - angles[projIdx]] * step + 1250) / 2500 - dropTable[step];
                } else if (angles[projIdx] <= 270) {
                    arcX[projIdx][step] = -(speeds[projIdx] * sineTable[90 - (angles[projIdx] - 180)] * step + 1250) / 2500;
                    arcY[projIdx][step] = -(speeds[projIdx] * sineTable[angles[projIdx] - 180] * step + 1250) / 2500 - dropTable[step];
                } else {
                    arcX[projIdx][step] = (speeds[projIdx] * sineTable[90 - (360 - angles[projIdx])] * step + 1250) / 2500;
                    arcY[projIdx][step] = -(speeds[projIdx] * sineTable[360 - angles[projIdx]] * step + 1250) / 2500 - dropTable[step];
                }
            }
        }
    }

    /* =====================================================================
     *  Explosion visual
     *  Steps through the explosion animation, vibrates the device when
     *  enabled and the exploding tank is localPlayer, then ends the round.
     *
     *    steps 0-2   wait 100ms each
     *    steps 3-12  wait  50ms each
     * ===================================================================== */
    private void playExplosion() {
        // Runs on the caller's thread for about 1.05 s: three 100 ms frames, ten 50 ms frames and
        // a 250 ms pause, each frame painted at once through repaintRegion.
        if (gate1 != SplashCanvas.guardValues[1]) return;
        // The blink timer is stopped so nothing else changes the screen during the effect.
        stopBlinkTimer();
        playSound(4);
        explosionStep = 0;
        repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
        sleepFrame(100);
        explosionStep++;
        repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
        sleepFrame(100);
        if (saveData[1] == 1 && explodingTank == localPlayer) {
            // Vibration starts after the second frame, only when saveData[1] is 1 and the tank is
            // localPlayer's.
            display.vibrate(300);
        }
        explosionStep++;
        repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
        sleepFrame(100);
        for (int i = 0; i < 10; i++) {
            explosionStep++;
            repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
            sleepFrame(50);
        }
        sleepFrame(250);
        // finishRound plays the win or lose music and switches to the result screen, state 20.
        finishRound();
    }

    /* =====================================================================
     *  Redraws the tiled background and terrain inside a rectangle,
     *  clipped above the HUD.
     * ===================================================================== */
    private void drawBackground(Graphics g, int x, int y, int width, int height) {
        if (gate2 != SplashCanvas.guardValues[2]) return;
        saveClip(g);
        // Only the part above the HUD is drawn: the rectangle is cut at screenHeight - hudHeight,
        // and a rectangle lying wholly in the HUD draws nothing.
        if (y < screenHeight - hudHeight) {
            if (y + height > screenHeight - hudHeight) {
                g.setClip(x, y, width, screenHeight - hudHeight - y);
            } else {
                g.setClip(x, y, width, height);
            }
            try {
                if (this.backgroundImage == null) {
                    this.backgroundImage = Image.createImage("/map_color1_" + (mapIndex % 5 + 1) + ".png");
                }
                // Tiles are laid from the rectangle's own corner in 32-pixel steps. A failed image
                // load skips the tiles, but the terrain is still drawn below.
                for (int tileX = 0; tileX < width; tileX += 32) {
                    for (int tileY = 0; tileY < height; tileY += 32) {
                        drawImageSafe(g, this.backgroundImage, x + tileX, y + tileY, 20);
                    }
                }
            } catch (Exception ex) {
            }
            // terrainImage sits at world y groundTop, so its screen y is groundTop - cameraY.
            drawImageSafe(g, terrainImage, -cameraX, groundTop - cameraY, 20);
        }
        restoreClip(g);
    }

    private void drawTerrain(Graphics g) {
        // Redraws background and terrain inside whatever clip the caller set, read through
        // saveClip and cut at the top of the HUD.
        if (gate6 != SplashCanvas.guardValues[6]) return;
        saveClip(g);
        if (clipY < screenHeight - hudHeight) {
            if (clipY + clipHeight > screenHeight - hudHeight) {
                drawBackground(g, clipX, clipY, clipWidth, screenHeight - hudHeight - clipY);
            } else {
                drawBackground(g, clipX, clipY, clipWidth, clipHeight);
            }
        }
        restoreClip(g);
    }

    private void drawImageSafe(Graphics g, Image img, int x, int y, int anchor) {
        if (gate3 != SplashCanvas.guardValues[3]) return;
        try {
            // An exception such as the NullPointerException from a null image is swallowed, so a
            // missing sprite draws nothing instead of stopping paint.
            g.drawImage(img, x, y, anchor);
        } catch (Exception ex) {
        }
    }

    /* =====================================================================
     *  Draws the current step of the explosion around explodingTank:
     *  three flash frames, then debris flying along arcX / arcY.
     * ===================================================================== */
    private void drawTankExplosion(Graphics g) {
        if (gate3 != SplashCanvas.guardValues[3]) return;
        // The centre of the exploding tank in screen coordinates.
        int effX = tankX[explodingTank] + 7 - cameraX;
        int effY = posY[explodingTank] + 6 - cameraY;

        g.setClip(0, 0, screenWidth, screenHeight - hudHeight);
        // Step 0 repaints the scene with the first 27-px flash, step 1 draws the second flash over
        // it without clearing, and step 2 clears the flash area before drawing the third.
        if (explosionStep == 0) {
            drawTerrain(g);
            drawTanks(g);
            drawClippedImageAboveBar(g, explosionImage, effX - 13, effY - 13, 27, 27, 0, 0);
            return;
        }
        if (explosionStep == 1) {
            drawClippedImageAboveBar(g, explosionImage, effX - 13, effY - 13, 27, 27, 27, 0);
            return;
        }
        if (explosionStep == 2) {
            drawBackground(g, effX - 13, effY - 13, 27, 27);
            drawTanks(g);
            drawClippedImageAboveBar(g, explosionImage, effX - 13, effY - 13, 27, 27, 54, 0);
            return;
        }
        // From step 3 on, frameNum counts debris frames. Arc steps frameNum - 5 .. frameNum - 1,
        // limited to 0..4, are erased before the tanks are redrawn.
        int frameNum = explosionStep - 3;
        int firstStep = frameNum - 5;
        int lastStep = firstStep + 5;
        // During the first four debris frames the rising flash area is cleared too, lifted 4 px
        // and then 10 px.
        if (frameNum <= 3) {
            int lift;
            if (frameNum <= 1) {
                lift = 4;
            } else {
                lift = 10;
            }
            drawBackground(g, effX - 13, effY - 13 - lift, 27, 27);
        }
        for (int buIdx = firstStep; buIdx < lastStep && buIdx < 5; buIdx++) {
            if (buIdx >= 0) {
                for (int bombIdx = 0; bombIdx < 4; bombIdx++) {
                    drawBackground(g, effX + arcX[bombIdx][buIdx] - 9, effY - arcY[bombIdx][buIdx] - 9, 18, 18);
                }
            }
        }
        drawTanks(g);
        int spriteFrame = 4;
        // Example: frameNum 6 draws arc steps 2, 3 and 4 with sprite frames 4, 3 and 2 of the
        // 18-px strip at row 27, so older positions use later frames.
        for (int step = lastStep - 4; step <= lastStep && step < 5; step++) {
            if (step < 0) {
                if (spriteFrame > 2) {
                    spriteFrame--;
                }
            } else {
                for (int bombIdx = 0; bombIdx < 4; bombIdx++) {
                    drawClippedImageAboveBar(g, explosionImage,
                        effX + arcX[bombIdx][step] - 9,
                        effY - arcY[bombIdx][step] - 9, 18, 18,
                        spriteFrame * 18, 27);
                }
                // For frameNum 0..2 the rising flash is drawn on top, using frames 3..5 of the top
                // strip.
                if (frameNum <= 2) {
                    int lift;
                    if (frameNum == 0) {
                        lift = 4;
                    } else {
                        lift = 10;
                    }
                    drawClippedImageAboveBar(g, explosionImage,
                        effX - 13, effY - 13 - lift, 27, 27, (frameNum + 3) * 27, 0);
                }
                if (spriteFrame > 2) {
                    spriteFrame--;
                }
            }
        }
    }

    private void drawRollingShot(Graphics g) {
        if (gate1 != SplashCanvas.guardValues[1]) return;
        // Paints state 37: field, tanks, HUD when fullRedraw is set, then the rolling shot.
        drawTerrain(g);
        drawTanks(g);
        if (fullRedraw) {
            drawStatusBar(g);
            fullRedraw = false;
        }

        // The doubled-damage ring cycles rollFrame % 5 through five 22-px cells.
        if (chosenWeapon[currentPlayer] == 1) {
            drawClippedImageAboveBar(g, etcImage,
                                     shellX - cameraX - 11, shellY - cameraY - 11, 22, 22,
                                     rollFrame % 5 * 22, 0);
        }
        // Item 4 has one row of 9-px frames, indexed directly by rollFrame, which rollShot keeps
        // within 0..15.
        if (selectedItems[currentPlayer] == 4) {
            drawClippedImageAboveBar(g, weapon4Image, shellX - cameraX - 4, shellY - cameraY - 4,
                                     9, 9, rollFrame * 9, 0);
            return;
        }
        // Aiming sprites take 4 frames of 12 px per direction. The other sprites start at x 96
        // with 3 frames per direction, so for spriteIndex 2 and rollFrame 1 the source x is 96 +
        // 72 + 12 = 180. rollFrame must stay below 4 and 3 respectively to stay in its
        // direction's block.
        if (reachedBottom) {
            drawClippedImageAboveBar(g, weapon5Image, shellX - cameraX - 5, shellY - cameraY - 5,
                                     12, 12, spriteIndex * 48 + rollFrame * 12, 0);
            return;
        }
        drawClippedImageAboveBar(g, weapon5Image, shellX - cameraX - 5, shellY - cameraY - 5,
                                 12, 12, 96 + spriteIndex * 36 + rollFrame * 12, 0);
    }

    private boolean checkTankHit(int x, int y) {
        if (gate2 != SplashCanvas.guardValues[2]) return false;
        // This box is wider than traceCollision's: x tankX..tankX+15, rows posY+11..posY+13, with
        // the opponent tested first. The hit point recorded is shellX/shellY, not the x/y passed
        // in.
        for (int playerIdx = currentPlayer + 1; playerIdx < currentPlayer + 3; ++playerIdx) {
            int k = playerIdx % 2;
            if (x >= tankX[k] && x <= tankX[k] + 15 && y >=
                posY[k] + 13 - 2 &&
                y <=
                posY[k] + 13) {
                // A hit runs the whole blast and turn change in resolveShot before this returns
                // true, so callers must return at once.
                isExploding = false;
                hitTank = true;
                hitPointX = shellX;
                hitPointY = shellY;
                state = 33;
                resolveShot();
                return true;
            }
        }
        return false;
    }

    /**
     * The one sound Player that playSound creates and stopSound closes; null while nothing is
     * playing.
     */
    public Player player = null;
    public boolean firstShow = true;
    public boolean ended = false;
    public static String[] texts;
    public static int stage;
    public Image circleImage;
    /**
     * Several screens use this field, and each sets it on entry: drawLoading reads the loading
     * step count, drawCannonSelect the cannon animation frame, and drawSkyBomb the flash step of a
     * dropped bomb.
     */
    public int frameStep;
    /**
     * Left edge of the cannon-select stat panel, 70 px left of the screen centre.
     */
    public int cursorX;
    /**
     * Row of the mode menu; 0 is single play, in which player 1 is driven by the computer-turn
     * code.
     */
    public int playMode;
    public int round;
    public int selectedWeapon;
    public int counter;
    public int tick;
    public int nextState;
    public int savedState;
    public boolean shotFired;
    public boolean repeatTurn;
    public Image weapon6Image;
    public Image weapon7Image;
    public int previousWind;
    public int windTrend;
    /**
     * Each round starts at 400 per tank. resolveShot subtracts damage and stops at 0, and a tank
     * at 0 triggers its explosion and the end of the round.
     */
    public int[] health = new int[2];
    /**
     * The tank that updateCamera pans to; nextTurn sets it to the player whose turn begins.
     */
    public int focusPlayer;
    /**
     * Direction of flight at impact, set by dispatchAction for items 2 and 3 so resolveShot can
     * place their extra blasts along it.
     */
    public int aimAngle;
    /**
     * Angle and power of each player's last shot. nextTurn restores the angle, which the homing
     * turn may have changed, and the HUD marks the last power.
     */
    public int[] prevAngles = new int[2];
    public int[] lastPowers = new int[2];
    /**
     * Steps left this turn; moveTank uses one per step and the HUD draws one tick per step.
     */
    public int[] movesLeft = new int[2];
    /**
     * Blast animation step 0..6, set by resolveShot and read by drawBlasts.
     */
    public int animStep;
    /**
     * True while the fire key is held in state 27 and power is rising. keyReleased clears it, and
     * chargePower then fires on its next frame.
     */
    public boolean powerGaugeShown;
    /**
     * Set by nextTurn and cleared when updateCamera reaches its target; the aim dots stay hidden
     * in between.
     */
    public boolean cameraPanning;
    /**
     * Set by key 5. updateCamera then only recentres and goes back to aiming, without starting a
     * computer turn.
     */
    public boolean centerRequested;
    /**
     * 0 draws 18-px blasts for up to 5 steps; 1 draws 27-px blasts for 6 steps that rise with
     * animStep.
     */
    public int blastMode;
    /**
     * Uses left of items 0..9 per player. initRound gives each item 1 use and the tank's two
     * built-in items 4; item 10 has no count.
     */
    public int[][] itemCounts = new int[2][10];
    public static final int[] tankMoveRanges;
    // Bit masks of the crater shapes, one per blast size.
    public static byte[] craterMask2;
    /**
     * Each mask is a (2r + 1)-wide bit grid in 8-row bands: 5 bytes for r 2, 30 for r 7 (15 x 2
     * bands), 63 for r 10 (21 x 3) and 100 for r 12 (25 x 4).
     */
    public static byte[] craterMask7;
    public static byte[] craterMask10;
    public static byte[] craterMask12;
    public Graphics graphicsContext;
    // Each routine runs only while its value matches the shared guard table.
    public static int guard0 = 56402;
    public static int guard1 = 2997;
    public static int guard2 = 62318;
    public static int guard4 = 49089;
    public static int guard5 = 37188;
    public static int guard6 = 57466;
    public static int guard7 = 31005;

    /**
     * Rolls the projectile along the ground from the impact point (hitPointX, hitPointY), one
     * pixel per 40 ms frame, until it explodes, leaves the world or runs out of steps. shellX
     * and shellY hold its world x and y while it moves; spriteIndex is the direction, 1 for left
     * and 0 for right.
     */
    private void rollShot() {
        if (guard0 != SplashCanvas.guardValues[0]) {
            return;
        }
        int moved = 0;
        int bounces = 0;
        this.shellX = this.hitPointX;
        this.shellY = this.hitPointY;
        int spin;
        // Item 4 continues its spin count from flightTime, so the rolling frames pick up from the
        // flight frames.
        if (this.selectedItems[this.currentPlayer] == 4) {
            spin = this.flightTime;
        } else {
            spin = 0;
        }

        // The impact point may already touch a tank, in which case the shot blows up at once.
        if (this.checkTankHit(this.shellX, this.shellY)) {
            return;
        }

        // Item 5 heads toward the opponent's centre; other rolling items keep moving away from the
        // shooter's tank.
        if (this.selectedItems[this.currentPlayer] == 5) {
            int other;
            if (this.currentPlayer == 0) {
                other = 1;
            } else {
                other = 0;
            }

            if (this.shellX > this.tankX[other] + 7) {
                this.spriteIndex = 1;
            } else {
                this.spriteIndex = 0;
            }
        } else if (this.shellX > this.tankX[this.currentPlayer]) {
            this.spriteIndex = 0;
        } else {
            this.spriteIndex = 1;
        }

        int steps = 0;
        int maxSteps;
        // Item 5 gets 45 steps and other items 60. A shot that is still moving when they run out
        // explodes where it stands.
        if (this.selectedItems[this.currentPlayer] == 5) {
            maxSteps = 45;
        } else {
            maxSteps = 60;
        }

        for (int step = 0; step < maxSteps; step++) {
            long startTime = System.currentTimeMillis();
            int dx = 0;
            int dy = 0;
            // When the shot comes within 20 px of either side of the view, the camera jumps 40 px,
            // clamped to the map.
            if (this.shellX - this.cameraX < 20 && this.cameraX != 0) {
                this.cameraX -= 40;
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                }
            } else if (this.shellX - this.cameraX > this.screenWidth - 20 && this.cameraX != 296 - this.screenWidth) {
                this.cameraX += 40;
                if (this.cameraX >= 296 - this.screenWidth) {
                    this.cameraX = 296 - this.screenWidth;
                }
            }

            if (this.spriteIndex == 1) {
                this.shellX--;
                if (this.selectedItems[this.currentPlayer] == 4) {
                    // Rolling left plays the 16 spin frames backwards.
                    this.rollFrame = 15 - spin % 16;
                }
            } else {
                this.shellX++;
                if (this.selectedItems[this.currentPlayer] == 4) {
                    this.rollFrame = spin % 16;
                }
            }

            // Rolling off either side of the map ends the turn with no blast.
            if (this.shellX < 0 || this.shellX >= 296) {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
                this.nextTurn();
                return;
            }

            // Clearance is measured over 5 columns. A negative value means the shot is inside the
            // ground and would have to climb.
            int slope = this.measureClearance(this.shellX, this.shellY, 2);
            int minSlope;
            if (this.selectedItems[this.currentPlayer] == 5) {
                minSlope = -5;
            } else {
                minSlope = -2;
            }

            // Item 5 may climb up to 5 px per step and other items 2.
            if (slope < minSlope) {
                // Too steep: turn around, and explode after three bounces in a row.
                if (++bounces == 3) {
                    this.hitPointX = this.shellX;
                    this.hitPointY = this.shellY;
                    this.isExploding = false;
                    this.hitTank = true;
                    this.state = 33;
                    this.resolveShot();
                    return;
                }

                // The shot takes back the pixel it moved and turns around. Item 4 mirrors its spin
                // so the roll reverses smoothly.
                if (this.spriteIndex == 1) {
                    this.shellX++;
                    this.spriteIndex = 0;
                    if (this.selectedItems[this.currentPlayer] == 4) {
                        spin = 15 - spin % 16;
                    }
                } else {
                    this.shellX--;
                    this.spriteIndex = 1;
                    if (this.selectedItems[this.currentPlayer] == 4) {
                        spin = 15 - spin % 16;
                    }
                }

                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
                long now = System.currentTimeMillis();
                int elapsed;
                if ((elapsed = (int)(now - startTime)) < 40) {
                    this.sleepFrame(40 - elapsed);
                }
            } else {
                bounces = 0;
                // While reachedBottom is set the projectile drops 4 px per frame, the camera
                // following, until it passes bottomLimit; the turn then ends without a blast.
                if (this.reachedBottom) {
                    while (this.shellY - 8 + 4 < this.bottomLimit) {
                        long fallStart = System.currentTimeMillis();
                        this.shellY += 4;
                        if (this.cameraY + 4 < this.bottomLimit - this.viewHeight) {
                            this.cameraY += 4;
                        }

                        spin++;
                        if (this.selectedItems[this.currentPlayer] == 5) {
                            this.rollFrame = spin % 4;
                        } else if (this.spriteIndex == 1) {
                            this.rollFrame = 15 - spin % 16;
                        } else {
                            this.rollFrame = spin % 16;
                        }

                        this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
                        long fallNow = System.currentTimeMillis();
                        int fallElapsed;
                        if ((fallElapsed = (int)(fallNow - fallStart)) < 40) {
                            this.sleepFrame(40 - fallElapsed);
                        }
                    }

                    this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
                    this.nextTurn();
                    return;
                }

                // A drop of up to 8 px is taken in one step. A longer one is animated pixel by
                // pixel, testing for a tank on the way.
                int landingY = this.shellY + slope;
                if (slope > 8) {
                    // The camera jumps down by the whole drop at once, clamped to the bottom.
                    if (this.cameraY != this.bottomLimit - this.viewHeight) {
                        this.cameraY += slope;
                        if (this.cameraY > this.bottomLimit - this.viewHeight) {
                            this.cameraY = this.bottomLimit - this.viewHeight;
                        }
                    }

                    if (this.selectedItems[this.currentPlayer] == 5) {
                        this.rollFrame = -1;
                    }

                    // reachedBottom is raised here during the fall so drawRollingShot uses the
                    // falling sprite layout; it is cleared once the fall is done.
                    this.reachedBottom = true;

                    for (; slope > 0; slope--) {
                        startTime = System.currentTimeMillis();
                        this.shellY++;
                        if (this.checkTankHit(this.shellX, this.shellY)) {
                            return;
                        }

                        spin++;
                        if (this.selectedItems[this.currentPlayer] == 5) {
                            this.rollFrame = spin % 4;
                        } else if (this.spriteIndex == 1) {
                            this.rollFrame = 15 - spin % 16;
                        } else {
                            this.rollFrame = spin % 16;
                        }

                        this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
                        long now = System.currentTimeMillis();
                        int elapsed;
                        if ((elapsed = (int)(now - startTime)) < 40) {
                            this.sleepFrame(40 - elapsed);
                        }
                    }

                    this.reachedBottom = false;
                    step -= slope;
                }

                // landingY was taken before the fall loop, so the shot ends exactly on the ground.
                this.shellY = landingY;
                if (this.checkTankHit(this.shellX, this.shellY)) {
                    return;
                }

                spin++;
                if (this.selectedItems[this.currentPlayer] == 5) {
                    this.rollFrame = spin % 3;
                }
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);

                long now = System.currentTimeMillis();
                int elapsed;
                if ((elapsed = (int)(now - startTime)) < 40) {
                    this.sleepFrame(40 - elapsed);
                }
            }
        }

        // Out of steps: the shot explodes where it stands.
        this.hitPointX = this.shellX;
        this.hitPointY = this.shellY;
        this.isExploding = false;
        this.hitTank = true;
        this.state = 33;
        this.resolveShot();
    }

    /**
     * Draws the dropped shot. While frameStep is 0 or 1 it shows the launch flash at the target,
     * using 18x17 frames of explosionImage at row 45. Later it draws item 11 as one bomb and
     * other items as three bombs 16 px apart. When chosenWeapon is 1, an etcImage overlay cycles
     * five 22-px frames; flightTime 7 gives x 44.
     */
    private void drawSkyBomb(Graphics graphics) {
        if (guard1 != SplashCanvas.guardValues[1]) {
            return;
        }
        this.drawTerrain(graphics);
        this.drawTanks(graphics);
        if (this.fullRedraw) {
            this.drawStatusBar(graphics);
            this.fullRedraw = false;
        }

        if (this.frameStep <= 1) {
            this.drawClippedImageAboveBar(graphics, this.explosionImage, this.hitPointX - this.cameraX - 9, this.hitPointY - this.cameraY - 8, 18, 17, this.frameStep * 18, 45);
        } else {
            // Nothing is drawn between the flash and the first fall tick, while flightTime is 0.
            if (this.flightTime > 0) {
                if (this.chosenWeapon[this.currentPlayer] == 1) {
                    this.drawClippedImageAboveBar(graphics, this.etcImage, this.shellX - this.cameraX - 11, this.shellY - this.cameraY - 11, 22, 22, this.flightTime % 5 * 22, 0);
                }

                // Item 11, the single bomb from item 6, uses frame x 30 of its sheet; item 12
                // draws three bombs from weapon7Image frame x 40.
                if (this.selectedItems[this.currentPlayer] == 11) {
                    this.drawClippedImageAboveBar(graphics, this.weapon6Image, this.shellX - this.cameraX - 3, this.shellY - this.cameraY - 10, 8, 12, 30, 0);
                } else {
                    this.drawClippedImageAboveBar(graphics, this.weapon7Image, this.shellX - this.cameraX - 3, this.shellY - this.cameraY - 8, 7, 10, 40, 0);
                    this.drawClippedImageAboveBar(graphics, this.weapon7Image, this.shellX - this.cameraX - 3 - 16, this.shellY - this.cameraY - 8, 7, 10, 40, 0);
                    this.drawClippedImageAboveBar(graphics, this.weapon7Image, this.shellX - this.cameraX - 3 + 16, this.shellY - this.cameraY - 8, 7, 10, 40, 0);
                    if (this.chosenWeapon[this.currentPlayer] == 1) {
                        this.drawClippedImageAboveBar(graphics, this.etcImage, this.shellX - this.cameraX - 16 - 11, this.shellY - this.cameraY - 11, 22, 22, this.flightTime % 5 * 22, 0);
                        this.drawClippedImageAboveBar(graphics, this.etcImage, this.shellX - this.cameraX + 16 - 11, this.shellY - this.cameraY - 11, 22, 22, this.flightTime % 5 * 22, 0);
                    }
                }
            }

        }
    }

    /**
     * Drops a bomb from the top of the map onto hitPointX. First come two 100 ms flash frames
     * (frameStep 0 and 1). Then comes a fall in which flightTime indexes dropTable for the distance
     * below launchY. dropTable must reach past bottomLimit before flightTime runs off its end,
     * since a hit or leaving the bottom are the only exits.
     */
    private void dropSkyBomb() {
        if (guard5 != SplashCanvas.guardValues[5]) {
            return;
        }
        this.frameStep = 0;
        while (this.frameStep < 2) {
            this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
            this.sleepFrame(100);
            ++this.frameStep;
        }

        // The view jumps to the top so the bomb is seen from its start at y 0.
        this.cameraY = 0;
        this.flightTime = 0;
        this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
        this.sleepFrame(100);
        // The bomb falls straight down at the x where the shot landed, with no wind.
        this.launchX = this.shellX = this.hitPointX;
        this.shellY = 0;
        this.launchY = 0;
        // Switching to 11 or 12 loads the same sheet through loadBombImage but lets resolveShot
        // give the bomb its own blast: 11 one radius-12 blast, 12 three radius-7 blasts in a row.
        if (this.selectedItems[this.currentPlayer] == 6) {
            this.selectedItems[this.currentPlayer] = 11;
        } else {
            this.selectedItems[this.currentPlayer] = 12;
        }

        this.loadBombImage();

        while (true) {
            // prevX/prevY keep the last point, so traceCollision(1) tests the whole segment fallen
            // this tick.
            this.prevX = this.shellX;
            this.prevY = this.shellY;
            ++this.flightTime;
            int fall = dropTable[this.flightTime];
            this.shellY = this.launchY + fall;
            int dx = 0;
            int dy = 0;
            int screenY = this.shellY - this.cameraY;
            int maxCameraY = this.bottomLimit - this.viewHeight;
            // Keep the falling bomb in the lower half of the view.
            if (screenY > this.viewHeight / 2 && this.cameraY < maxCameraY) {
                int shift = screenY - this.viewHeight / 2;
                if (this.cameraY + shift <= maxCameraY) {
                    this.cameraY += shift;
                } else {
                    this.cameraY = maxCameraY;
                }
            }

            int hit;
            // A non-zero result from traceCollision(1) ends the fall with a blast.
            if ((hit = this.traceCollision(1)) != 0) {
                this.isExploding = false;
                this.hitTank = true;
                this.state = 33;
                this.resolveShot();
                return;
            }

            // Falling past bottomLimit with no hit ends the turn.
            if (this.shellY > this.bottomLimit) {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
                this.nextTurn();
                return;
            }

            this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
            // Each fall tick takes 100 ms.
            this.sleepFrame(100);
        }
    }

    private void carveTerrain(int index) {
        if (guard7 != SplashCanvas.guardValues[7]) {
            return;
        }

        // Scans the (2r + 1) square around blast index, clipped to the map and to the terrain
        // rows. Every bit set in the current item's crater mask sets the matching terrainMask bit,
        // turning ground into open air.
        for (int x = this.blastX[index] - this.blastRadius; x < this.blastX[index] + this.blastRadius + 1; x++) {
            if (x >= 0 && x < 296) {
                for (int y = this.blastY[index] - this.blastRadius; y < this.blastY[index] + this.blastRadius + 1; y++) {
                    if (y >= this.groundTop && y <= this.bottomLimit - 1) {
                        int bit = 0;
                        // The item picks the mask, and its size must match blastRadius, which
                        // resolveShot sets from the same item, or the index runs past the mask.
                        // Items 6 and 7 arrive here already turned back from 11 and 12.
                        switch (this.selectedItems[this.currentPlayer]) {
                            case 0:
                                bit |= craterMask2[(this.blastRadius * 2 + 1) * ((y - this.blastY[index] + this.blastRadius) / 8) + x - this.blastX[index] + this.blastRadius] & 1 << (y - this.blastY[index] + this.blastRadius) % 8;
                                break;

                            case 1:
                            case 2:
                            case 10:
                                bit |= craterMask10[(this.blastRadius * 2 + 1) * ((y - this.blastY[index] + this.blastRadius) / 8) + x - this.blastX[index] + this.blastRadius] & 1 << (y - this.blastY[index] + this.blastRadius) % 8;
                                break;

                            case 3:
                            case 5:
                            case 7:
                            case 8:
                            case 9:
                            case 12:
                                // Example with r 7: a pixel 3 left of and 2 below the centre is
                                // mask column 4, row 9, band 1, so it reads byte 15 * 1 + 4 = 19,
                                // bit 1.
                                bit |= craterMask7[(this.blastRadius * 2 + 1) * ((y - this.blastY[index] + this.blastRadius) / 8) + x - this.blastX[index] + this.blastRadius] & 1 << (y - this.blastY[index] + this.blastRadius) % 8;
                                break;

                            case 4:
                            case 6:
                            case 11:
                                bit |= craterMask12[(this.blastRadius * 2 + 1) * ((y - this.blastY[index] + this.blastRadius) / 8) + x - this.blastX[index] + this.blastRadius] & 1 << (y - this.blastY[index] + this.blastRadius) % 8;
                        }

                        if (bit > 0) {
                            // terrainMask holds 296 bytes per eight-row band starting at groundTop,
                            // one bit per pixel; the bit of each pixel inside the crater is set.
                            this.terrainMask[296 * ((y - this.groundTop) / 8) + x] |= 1 << (y - this.groundTop) % 8;
                        }
                    }
                }
            }
        }
    }

    private void drawBlasts(Graphics graphics) {
        if (guard2 != SplashCanvas.guardValues[2]) {
            return;
        }

        int lift = 0;
        this.drawTerrain(graphics);
        if (this.fullRedraw) {
            this.drawStatusBar(graphics);
            this.fullRedraw = false;
        }

        this.drawTanks(graphics);
        // Large blasts rise 4 px at steps 2..3 and 11 px at steps 4..5.
        if (this.blastMode == 1) {
            if (this.animStep > 1 && this.animStep < 4) {
                lift = 4;
            } else if (this.animStep == 4 || this.animStep == 5) {
                lift = 11;
            }
        }

        // Every active slot is drawn from the same animStep, so all the blasts of one shot animate
        // together.
        for (int i = 0; i < 5; i++) {
            if (this.blastActive[i]) {
                if (this.blastMode == 0 && this.animStep < 5) {
                    this.drawClippedImageAboveBar(graphics, this.explosionImage, this.blastX[i] - this.cameraX - 9, this.blastY[i] - this.cameraY - 9, 18, 18, this.animStep * 18, 27);
                } else if (this.blastMode == 1 && this.animStep < 6) {
                    this.drawClippedImageAboveBar(graphics, this.explosionImage, this.blastX[i] - this.cameraX - 13, this.blastY[i] - this.cameraY - lift - 13, 27, 27, this.animStep * 27, 0);
                }
            }
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    private void resolveShot() {
        if (guard6 != SplashCanvas.guardValues[6]) {
            return;
        }
        // Blast slots from an earlier shot are cleared first; slot 0 is always the impact point.
        for (int i = 0; i < 5; i++) {
            this.blastActive[i] = false;
        }
        this.playSound(4);
        try {
            this.blastX[0] = this.hitPointX;
            this.blastY[0] = this.hitPointY;
            this.blastActive[0] = true;
            // Radius and draw mode per item: 0 radius 2 small; 1 and 10 radius 10 large; 2 radius
            // 10 large and 3 radius 7 small, each with blasts along the flight; 4 and 11 radius
            // 12; 5 radius 7 small; 8 and 9 radius 7 large in a column or row; 12 radius 7 large
            // with side blasts.
            switch (this.selectedItems[this.currentPlayer]) {
                case 0:
                    this.blastRadius = 2;
                    this.blastMode = 0;
                    break;
                case 1:
                case 10:
                    this.blastRadius = 10;
                    this.blastMode = 1;
                    break;
                case 2:
                case 3:
                    if (this.selectedItems[this.currentPlayer] == 2) {
                        this.blastRadius = 10;
                    } else {
                        this.blastRadius = 7;
                    }
                    if (this.selectedItems[this.currentPlayer] == 2) {
                        this.blastMode = 1;
                    } else {
                        this.blastMode = 0;
                    }
                    // Second blast lies along the aiming direction.
                    if (this.aimAngle >= 0 && this.aimAngle <= 90) {
                        this.blastX[1] = this.hitPointX + sineTable[90 - this.aimAngle] / 100;
                        this.blastY[1] = this.hitPointY - sineTable[this.aimAngle] / 100;
                    } else if (this.aimAngle >= 90 && this.aimAngle <= 180) {
                        this.blastX[1] = this.hitPointX - sineTable[90 - (180 - this.aimAngle)] / 100;
                        this.blastY[1] = this.hitPointY - sineTable[180 - this.aimAngle] / 100;
                    } else if (this.aimAngle >= 180 && this.aimAngle <= 270) {
                        this.blastX[1] = this.hitPointX - sineTable[90 - (this.aimAngle - 180)] / 100;
                        this.blastY[1] = this.hitPointY + sineTable[this.aimAngle - 180] / 100;
                    } else {
                        this.blastX[1] = this.hitPointX + sineTable[90 - (360 - this.aimAngle)] / 100;
                        this.blastY[1] = this.hitPointY + sineTable[360 - this.aimAngle] / 100;
                    }
                    // A follow-up blast off either side of the map stays inactive. Only x is
                    // checked, so one above or below the terrain stays active.
                    if (this.blastX[1] >= 0 && this.blastX[1] < 296) {
                        this.blastActive[1] = true;
                    }
                    if (this.selectedItems[this.currentPlayer] == 3) {
                        for (int i = 2; i < 4; i++) {
                            // Chain Shot repeats the step from blast 0 to blast 1: blast i lies i
                            // steps along, so slots 0..3 are evenly spaced.
                            this.blastX[i] = this.hitPointX + i * (this.blastX[1] - this.blastX[0]);
                            this.blastY[i] = this.hitPointY + i * (this.blastY[1] - this.blastY[0]);
                            if (this.blastX[i] >= 0 && this.blastX[i] < 296) {
                                this.blastActive[i] = true;
                            }
                        }
                    }
                    break;

                case 4:
                case 11:
                    this.blastRadius = 12;
                    this.blastMode = 1;
                    break;
                case 5:
                    this.blastRadius = 7;
                    this.blastMode = 0;
                    break;
                case 8:
                case 9:
                    this.blastRadius = 7;
                    this.blastMode = 1;

                    for (int i = 1; i < 5; i++) {
                        int offset;
                        // Offsets 8, -8, 16 and -16 put blasts 1..4 alternately on each side of
                        // the impact, 8 px apart.
                        if (i == 1) {
                            offset = 8;
                        } else if (i == 2) {
                            offset = -8;
                        } else if (i == 3) {
                            offset = 16;
                        } else {
                            offset = -16;
                        }

                        if (this.selectedItems[this.currentPlayer] == 8) {
                            this.blastX[i] = this.hitPointX;
                            this.blastY[i] = this.hitPointY + offset;
                        } else {
                            this.blastX[i] = this.hitPointX + offset;
                            this.blastY[i] = this.hitPointY;
                        }

                        if (this.blastX[i] >= 0 && this.blastX[i] < 296) {
                            this.blastActive[i] = true;
                        }
                    }
                    break;

                case 12:
                    this.blastRadius = 7;
                    this.blastMode = 1;

                    // Two extra blasts 16 px either side line up with the three bombs drawn 16 px
                    // apart in drawSkyBomb.
                    for (int i = 1; i < 3; i++) {
                        int offset = i == 1 ? 16 : -16;
                        this.blastX[i] = this.hitPointX + offset;
                        this.blastY[i] = this.hitPointY;
                        if (this.blastX[i] >= 0 && this.blastX[i] < 296) {
                            this.blastActive[i] = true;
                        }
                    }
            }

            // Items 11 and 12 exist only while a bomb from dropSkyBomb is falling. They are turned
            // back into 6 and 7 before carveTerrain runs, and nextTurn does the same on the paths
            // that never reach here.
            if (this.selectedItems[this.currentPlayer] == 11) {
                this.selectedItems[this.currentPlayer] = 6;
            } else if (this.selectedItems[this.currentPlayer] == 12) {
                this.selectedItems[this.currentPlayer] = 7;
            }

            // Damage is counted before the terrain changes or the tanks shake, so it uses the
            // positions at impact.
            this.accumulateDamage(0, 5);
            this.animStep = 0;
            if (this.fullRedraw) {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight);
            } else {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
            }

            this.sleepFrame(100);
            this.animStep = 1;
            if (this.fullRedraw) {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight);
            } else {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
            }

            this.sleepFrame(100);
            this.animStep = 2;
            if (this.fullRedraw) {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight);
            } else {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
            }

            this.sleepFrame(100);
            // Vibrates only when saveData[1] is 1 and the localPlayer is alive.
            if (this.saveData[1] == 1 && this.hitByBlast[this.localPlayer]) {
                this.display.vibrate(300);
            }
            boolean carved = false;

            int i;
            for (i = 0; i < 5; i++) {
                if (this.blastActive[i]) {
                    carved = true;
                    this.carveTerrain(i);
                }
            }

            if (carved) {
                for (i = 0; i < 5; i++) {
                    // circleImage rows by radius: 10 at y 25, 7 at y 46, 2 at y 61, any other
                    // radius at y 0. The column is mapIndex%5*25.
                    int frameY = 0;
                    if (this.blastRadius == 10) {
                        frameY = 25;
                    } else if (this.blastRadius == 7) {
                        frameY = 46;
                    } else if (this.blastRadius == 2) {
                        frameY = 61;
                    }

                    if (this.blastActive[i]) {
                        // The crater sprite is drawn into terrainImage through graphicsContext in
                        // terrain-image coordinates, hence the - groundTop, so the picture matches
                        // the mask just carved.
                        this.drawClippedImageAboveBar(this.graphicsContext, this.circleImage, this.blastX[i] - this.blastRadius, this.blastY[i] - this.blastRadius - this.groundTop, this.blastRadius * 2 + 1, this.blastRadius * 2 + 1, this.mapIndex % 5 * 25, frameY);
                    }
                }
            }

            // Shake the hit tanks sideways.
            if (this.damageDealt[0] > 0) {
                this.tankX[0] += 2;
            }

            if (this.damageDealt[1] > 0) {
                this.tankX[1] += 2;
            }

            // Step 3 draws the hit tanks 2 px to the right, step 4 back in place, and step 5 to
            // the right again.
            this.animStep = 3;
            if (this.fullRedraw) {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight);
            } else {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
            }

            if (this.damageDealt[0] > 0) {
                this.tankX[0] -= 2;
            }

            if (this.damageDealt[1] > 0) {
                this.tankX[1] -= 2;
            }

            this.animStep = 4;
            if (this.fullRedraw) {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight);
            } else {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
            }

            this.sleepFrame(200);
            if (this.damageDealt[0] > 0) {
                this.tankX[0] += 2;
            }

            if (this.damageDealt[1] > 0) {
                this.tankX[1] += 2;
            }

            this.animStep = 5;
            if (this.fullRedraw) {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight);
            } else {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
            }

            this.sleepFrame(100);
        } catch (Exception e) {
        }

        // Undoes the +2 of step 5, so a shaken tank ends at its starting x; it sits after the
        // catch so it runs even when the animation throws. The tanks stand shaken only while
        // animStep is 3 or 5, so a throw at another step leaves them where they are.
        if ((this.animStep == 3 || this.animStep == 5) && this.damageDealt[0] > 0) {
            this.tankX[0] -= 2;
        }

        if ((this.animStep == 3 || this.animStep == 5) && this.damageDealt[1] > 0) {
            this.tankX[1] -= 2;
        }

        this.animStep = 6;
        if (this.fullRedraw) {
            this.repaintRegion(0, 0, this.screenWidth, this.screenHeight);
        } else {
            this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
        }

        // Let both tanks settle, the opponent first, and apply the damage.
        for (int i = this.currentPlayer + 1; i < this.currentPlayer + 3; i++) {
            int tank = i % 2;
            // If the ground under the tank is gone all the way down, findLandingOffset sets
            // reachedBottom.
            int offset = this.findLandingOffset(this.tankX[tank], this.posY[tank]);
            // With reachedBottom set after the landing check, damage is applied and the method
            // returns without calling nextTurn.
            if (this.reachedBottom) {
                this.fallDown(tank);
                return;
            }

            // Drops over 8 px are animated. animateFall puts posY back, so the next line adds the
            // drop only once.
            if (offset > 8) {
                this.animateFall(tank, offset);
            }

            this.posY[tank] += offset;
            if (this.fullRedraw) {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight);
            } else {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
            }

            this.sleepFrame(100);
            if (this.damageDealt[tank] > 0) {
                // In state 34 paint draws only the damage figure of currentPlayer2. After half a
                // second the previous state returns.
                this.savedState = this.state;
                this.state = 34;
                this.currentPlayer2 = tank;
                this.health[tank] -= this.damageDealt[tank];
                if (this.health[tank] < 0) {
                    this.health[tank] = 0;
                }

                if (this.health[tank] == 0) {
                    this.ended = true;
                }

                if (this.fullRedraw) {
                    this.repaintRegion(0, 0, this.screenWidth, this.screenHeight);
                } else {
                    this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
                }

                this.sleepFrame(500);
                this.state = this.savedState;
                // A destroyed tank plays its explosion and the round ends there, so the remaining
                // tank is not settled.
                if (this.health[tank] == 0) {
                    this.sleepFrame(500);
                    this.ended = false;
                    this.computeArcPoints();
                    this.explodingTank = tank;
                    this.state = 35;
                    this.playExplosion();
                    return;
                }
            }
        }

        // Both tanks have settled and are alive: pass the turn.
        this.nextTurn();
    }

    /**
     * Moves wind by a random step times windTrend, which holds the direction, and keeps the old
     * value in previousWind. It runs only when the turn passes to player 0, so once per round.
     */
    private void updateWind() {
        if (guard4 != SplashCanvas.guardValues[4]) {
            return;
        }

        if (this.currentPlayer == 1) {
            return;
        }

        int roll = 0;
        // Example: windTrend -1 and a roll of 5 move wind from 3 to -2. Rolls run from 1 to 7.
        roll = this.randomBelow(7) + 1;
        int change = roll * this.windTrend;
        this.previousWind = this.wind;
        this.wind += change;
        // Bounce between -12 and 12.
        if (this.wind >= 12) {
            this.wind = 12;
            this.windTrend = -1;
            return;
        }

        if (this.wind <= -12) {
            this.wind = -12;
            this.windTrend = 1;
        }
    }

    public final void nextTurn() {
        if (guard1 != SplashCanvas.guardValues[1]) {
            return;
        }
        if (this.selectedItems[this.currentPlayer] == 11) {
            this.selectedItems[this.currentPlayer] = 6;
        } else if (this.selectedItems[this.currentPlayer] == 12) {
            this.selectedItems[this.currentPlayer] = 7;
        }

        this.angles[this.currentPlayer] = this.prevAngles[this.currentPlayer];
        this.shotFired = false;
        // chosenWeapon 0 grants the same player another shot, with powers reset from lastPowers.
        if (this.chosenWeapon[this.currentPlayer] == 0) {
            // The same player shoots once more.
            this.repeatTurn = true;
            // Setting -1 here grants the repeat only once.
            this.chosenWeapon[this.currentPlayer] = -1;
            this.powerGaugeShown = false;
            this.hitTank = false;
            this.centerCamera(this.currentPlayer);
            this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
            this.sleepFrame(500);
            this.powers[this.currentPlayer] = this.lastPowers[this.currentPlayer];
            // powerGaugeShown is false, so run's next state-27 frame goes straight to fireShot:
            // the second shot leaves at once with the same angle and power.
            this.state = 27;
            this.display.callSerially(this);
        } else {
            // Otherwise play passes to the other player, and state 29 pans the view to that tank.
            ++this.currentPlayer;
            if (this.currentPlayer == 2) {
                this.currentPlayer = 0;
            }

            this.cameraPanning = true;
            this.focusPlayer = this.currentPlayer;
            this.isExploding = false;
            this.centerRequested = false;
            this.hitTank = false;
            this.reachedBottom = false;
            this.chosenWeapon[this.currentPlayer] = -1;
            // An item with no uses left falls back to the standard shell, 10.
            if (this.selectedItems[this.currentPlayer] < 10 && this.itemCounts[this.currentPlayer][this.selectedItems[this.currentPlayer]] == 0) {
                this.selectedItems[this.currentPlayer] = 10;
            }

            // In single play only player 0's sheet is loaded here; for player 1, chooseShot loads
            // it once the item is chosen.
            if (this.playMode == 1 || this.currentPlayer == 0) {
                this.loadBombImage();
            }

            // movesLeft is looked up in tankMoveRanges by the player's tankTypes entry.
            this.movesLeft[this.currentPlayer] = tankMoveRanges[this.tankTypes[this.currentPlayer]];
            this.state = 29;
            // updateWind changes the wind only when the turn comes back to player 0.
            this.updateWind();
            this.display.callSerially(this);
        }
    }

    // Game canvas: title, menu, pause and result screens, the stage start and loading screens,
    // and the in-round playfield and HUD.

	public boolean blinkOn;
	public boolean gameOver = false;
	/**
	 * Set to 0 on the local player's turn in playMode 1. While it equals 63, handleBattleKey
	 * ignores everything except Back.
	 */
	public int aiCounter;

	public int visibleLines = 0;
	/**
	 * Lines built by buildAboutText or buildNetworkText; the text screens, the scroll bar and the
	 * scroll handler read its length.
	 */
	public String[] textLines;
	public static String[] tankNames;
	public static String[] softKeyLabels;
	public static String[] stageNames;
	public static int lastHeight;
	public Image gaugeImage = null;
	public Image cannonImage;
	public Image tankImage;
	public Image backBuffer;
	public Image itemShopImage;
	public int titleY;
	public int lineHeight;
	public int menuSelection;
	public int helpSelection;
	public int power;
	public int itemSelection;
	public int angle;
	public int pauseSelection;
	public int animCycle;
	public int difficultySelection;
	public int score;
	public int gold;
	public int highScore;
	public int returnState;
	public int rowSelection;
	public Image hudImage;
	public Image titleImage;
	/**
	 * Tread frame 0..2 per tank, advanced by each step or turn in moveTank.
	 */
	public int[] treadFrame = new int[2];
	/**
	 * Facing per tank, 0 right and 1 left. It picks the half of the tank sprite sheet and whether
	 * the angle lies in 0..90 or 90..180.
	 */
	public int[] directions = new int[2];
	public boolean aimDotsShown;
	
	public long roundStartTime;
	public long roundEndTime;
	public static final int[] itemPrices;
	/**
	 * Per-player prices of items 0..10, copied from itemPrices, with the tank's two built-in items
	 * set to 0.
	 */
	public int[][] itemCosts = new int[2][11];
	public static final int[][] tankItems;

	/**
	 * Uses left of the two weapon options (chosenWeapon 0 and 1) per player. Each starts at 1 per
	 * round.
	 */
	public int[][] ammoCounts = new int[2][2];
	/** Per-player muzzle offsets; index 1 gives the launch point relative to the tank. */
	public int[][] aimCos = new int[2][5]; 
	/**
	 * Five dot offsets along the barrel per player, taken from aimCosTable and aimSinTable by
	 * angle. updateAimTables fills them; drawAimDots and fireShot read them.
	 */
	public int[][] aimSin = new int[2][5]; 
	public static final int[] tankSpeeds;


	public Font font;
	/**
	 * Screen ids for drawBottomText: 3 labels the left key Menu, 5 labels the right key Next, and
	 * 6 leaves both keys blank.
	 */
	public int menuKeys = 3;
	public int nextKeys = 5;
	public int blankKeys = 6;
	/**
	 * run counts it in state 18 to confirm the stage start screen by itself after 30 ticks.
	 * drawStageStart resets it on every paint.
	 */
	public int idleTicks;

	// Each drawing routine only runs while its value matches SplashCanvas.guardValues
	public static int gate0 = 56402;
	public static int gate4 = 49089;
	public static int gate5 = 37188;
	
	private void drawTitleLogo(Graphics graphics) {
		// State -1: a white screen with the 38 x 73 cell of title.png at source (98, 102) centred
		// on it. The callSerially lets run hold it for 1.5 s.
		if(gate4!= SplashCanvas.guardValues[4])
		{
			return;
		}
		graphics.setColor(255,255,255);

		graphics.fillRect(0,0,screenWidth  , screenHeight);

		if(titleImage==null)
			titleImage = loadImage("/title.png");

		drawClippedImage(graphics,titleImage,(screenWidth - 38)/2,(screenHeight - 73)/2, 38, 73, 98, 102);

		display.callSerially(this);

	}
	private void drawIntro(Graphics graphics) {
		if(gate6!= SplashCanvas.guardValues[6])
		{
			return;
		}
		graphics.setColor(255,255,255);
		graphics.fillRect(0,0,screenWidth   , screenHeight);

		drawClippedImage(graphics,titleImage,(screenWidth-80)/2,(screenHeight-50)/2,80,50,0,127);
		// returnState 1 makes run's state-2 branch go on to the main menu; only returnState 3
		// makes state 2 exit.
		returnState = 1;
		display.callSerially(this);

	}
	private void drawTitleScreen(Graphics graphics) {

		if(gate5!= SplashCanvas.guardValues[5])
		{
			return;
		}
		graphics.setColor(0,0,0);
		graphics.fillRect(0,0,screenWidth   , screenHeight);
		if(titleImage==null)
			titleImage = loadImage("/title.png");
 

		drawClippedImage(graphics,titleImage,(screenWidth-114)/2,(screenHeight-102)/2,114,102,0,0);
		display.callSerially(this);

	}
	private void drawMainMenu(Graphics graphics) {
		if(gate3!= SplashCanvas.guardValues[3])
		{
			return;
		}
		String[] options = {"1. Play","2. Help","3. Options","4. About","5. Quit"};
		int i;
		int optionCount = 5;
		int maxWidth = font.stringWidth("3. Options");
		int startX = (screenWidth - maxWidth)/2;
		int startY = (screenHeight - optionCount*lineHeight)/2;	

		// The title image is dropped here, since the menus do not draw it.
		titleImage = null;
		// returnState 3 marks the main menu as the base screen: Help and Options return here, and
		// the title screen, state 2, treats it as the signal to exit.
		returnState = 3;	

		drawBackground(graphics);
		for( i=0;i<optionCount;i++)
		{
			// The row equal to menuSelection, 0..4, is highlighted.
			if(menuSelection==i)
				graphics.setColor(255,214,0);
			else
				graphics.setColor(255,255,255);

			graphics.drawString(options[i],startX,startY+lineHeight*i,20);
		}	


		return;

	}
	private void drawModeMenu(Graphics graphics) {


		if(gate5!= SplashCanvas.guardValues[5])
		{
			return;
		}
		String[] options = {"1.Single Play","2.Network Play","3.Network Option"};
		int i;
		int optionCount = 3;
		int maxWidth = font.stringWidth("3.Network Option");
		int startX = (screenWidth - maxWidth)/2;
		int startY;	

		drawBackground(graphics);
		graphics.setColor(255,255,255);
		graphics.drawString("PLAY",screenWidth/2,titleY,17);

		startY = (screenHeight - optionCount*lineHeight)/2;
		// The highlighted row is playMode itself.
		for( i=0;i<optionCount;i++)
		{
			if(playMode==i)
				graphics.setColor(255,214,0);
			else
				graphics.setColor(255,255,255);
			graphics.drawString(options[i],startX,startY+lineHeight*i,20);
		}
		drawPager(graphics, 0, 0);


		return;

	}
	private void drawDifficultyMenu(Graphics graphics) {
		if(gate4!= SplashCanvas.guardValues[4])
		{
			return;
		}
		String[] options = {"1. Easy","2. Normal", "3. Hard"};
		int i;
		int optionCount = 3;
		int maxWidth = font.stringWidth("2. Normal");
		int startX = (screenWidth - maxWidth)/2;
		int startY;	

		drawBackground(graphics);
		graphics.setColor(255,255,255);
		graphics.drawString("DIFFICULTY",screenWidth/2,titleY,17);

		startY = (screenHeight - optionCount*lineHeight)/2;
		for( i=0;i<optionCount;i++)
		{
			if(difficultySelection==i)
				graphics.setColor(255,214,0);
			else
				graphics.setColor(255,255,255);

			graphics.drawString(options[i],startX,startY+lineHeight*i,20);
		}
		drawPager(graphics, 0, 0);


		return;

	}
	private void drawCannonSelect(Graphics graphics) {

		if(gate0!= SplashCanvas.guardValues[0])
		{
			return;
		}
		int i;

		drawBackground(graphics);
		
		
		graphics.setColor(255,214,0);
		graphics.drawString(tankNames[currentPlayer2],screenWidth/2,titleY,17);				
		// frameStep steps 0, 1, 2 on each paint as the cannon animation frame, giving a source x of
		// 0, 30 or 60. drawLoading reads the same field as its step total.
		frameStep = frameStep+1;
		if(frameStep>=3)
			frameStep = 0;

		// Cannon sheet cells are 30 x 26: three animation frames across and one tank type per row
		// at currentPlayer2 * 26.
		drawClippedImage(graphics,cannonImage,screenWidth/2 - 15,titleY + 44 - 13,0x1e,0x1a,frameStep*0x1e, currentPlayer2*0x1a);	

		drawClippedImage(graphics,gaugeImage,cursorX + 5,titleY + 71,0x14,0x15,0,0);
		i = screenWidth/2 + 18;



		drawClippedImage(graphics,itemShopImage,i,titleY + 73,0x11,0x11,87,13);
		drawClippedImage(graphics,itemShopImage,i + 20,titleY + 73,0x11,0x11,87,13);

		// stat bars of the selected tank
		for(int j = 0;j<tankMoveRanges[currentPlayer2];j++)
		{
		 	drawClippedImage(graphics,gaugeImage,cursorX + 27 + j ,titleY + 72,1,4,20,0); 	
		}
		// Each bar is a run of 1-px columns: move range in pixels, speed * 6 and armour * 3 / 10.
		// For example, armour 150 draws 45 px.
		for(int j = 0;j< tankSpeeds[currentPlayer2]*6; j++)
		{
		 	drawClippedImage(graphics,gaugeImage,cursorX + 27 + j ,titleY + 79,1,4,20,0); 	
		}
		for(int j = 0;j< tankArmour[currentPlayer2]*3/10; j++)
		{
		 	drawClippedImage(graphics,gaugeImage,cursorX + 27 + j,titleY + 87,1,4,20,0); 	
		}

	

		// The tank's two built-in items come from the 13-px icon strip, each with digit 4, their
		// starting count.
		drawClippedImage(graphics,itemShopImage,i+2,titleY + 73 + 2,13,13,tankItems[currentPlayer2][0]*13, 0);



		drawClippedImage(graphics,itemShopImage,i+2 + 20,titleY + 73 + 2,13,13,tankItems[currentPlayer2][1]*13, 0);
		drawClippedImage(graphics,numberImage,i+2 + 9,titleY + 83,6,7,4*6, 0);
		drawClippedImage(graphics,numberImage,i+2 + 20 + 9,titleY + 83,6,7,4*6, 0);

		// The pager shows page currentPlayer2 + 1 of 5. drawPager always shows both arrows in
		// state 17, since the choice wraps.
		drawPager(graphics, currentPlayer2, 4);


		return;


	}

	private void drawResult(Graphics graphics) {
		if(gate7 !=  SplashCanvas.guardValues[7])
		{
			return;
		}


		int seconds;
		graphics.setColor(0,0,0);
		graphics.fillRect(0,0,screenWidth  , screenHeight); 
		drawBottomText(graphics,nextKeys);
		 // Whole seconds from round start to its end; integer division drops the
		 // fraction.
		 seconds = (int)((roundEndTime - roundStartTime)/1000);

		graphics.setColor(255,214,0);


	
		// Only single play fills in this screen. A surviving local player sees time, score, record
		// and gold; a beaten one sees the same lines without gold.
		if(playMode==0)
		{
			int startY;
			if(health[localPlayer] > 0)
			{
				graphics.drawString("Result",screenWidth/2,titleY,17);
				// startY centres four lines of text.
				startY = (screenHeight - (lineHeight*4))/2;
				graphics.setColor(255,255,255);
				graphics.drawString("Time: " + seconds + " sec",screenWidth/2,startY,17);
				graphics.drawString("Score: " + score,screenWidth/2,startY+lineHeight,17);
				graphics.drawString("Record: " + highScore,screenWidth/2,startY + lineHeight*2,17);
				graphics.drawString("Gold: " + gold+"G",screenWidth/2,startY + lineHeight*3,17);
				return;
			}

			graphics.drawString("GAME OVER",screenWidth/2,titleY,17);
			graphics.setColor(255,255,255);
			startY = (screenHeight - (lineHeight*3))/2;
			graphics.drawString("Time: " + seconds + " sec",screenWidth/2,startY,17);
			graphics.drawString("Score: " + score,screenWidth/2,startY+lineHeight,17);
			graphics.drawString("Record: " + highScore,screenWidth/2,startY + lineHeight*2,17);
		}

	}
	private void handleCongratulationsKey(int key) {
		if(gate3!= SplashCanvas.guardValues[3])
		{
			return;
		}
		if(key==KEY_CONFIRM || key == KEY_BACK)
		{
			// Leaving drops every sprite and the terrain, then returns to the main menu.
			releaseAllImages();
			releaseTerrain();
			state = STATE_MAIN_MENU;
			repaintRegion(0,0,screenWidth,screenHeight);

		}



	}
	private void drawCongratulations(Graphics graphics) {
		if(gate0!= SplashCanvas.guardValues[0])
		{
			return;
		}
		String message = "You have cleared all the stages.";
		drawBackground(graphics);
		graphics.setColor(255,214,0);
		graphics.drawString("Congratulations!",screenWidth/2,titleY,17);
		drawMessage(graphics,message);
	}
	private void drawScrollBar(Graphics graphics) {
		if(gate5!= SplashCanvas.guardValues[5])
		{
			return;
		}
		int height;
		// No bar is drawn when the text has fewer lines than fit on screen.
		if(textLines.length>= visibleLines)
		{
			height = visibleLines*lineHeight;
			graphics.setColor(255,255,255);
			graphics.fillRect(screenWidth-6 ,4,5 ,height+2);
			graphics.setColor(111,144,255);

			// The thumb's length is visibleLines/textLines.length of the track. With 5 rows of 12 px and
			// 20 textLines, the thumb is 15 px long, and an offset of 10 puts it at y=35.
			int y = scrollOffset*height/textLines.length + 5;
			int hint = (visibleLines*height)/textLines.length;
			
				graphics.fillRect(screenWidth - 5 ,y,3 ,hint); 
		
		}
	}
	private void drawStageStart(Graphics graphics) {
		if(gate3!= SplashCanvas.guardValues[3])
		{
			return;
		}
		String[] levels = {"EASY","NORMAL","HARD"};
		int startY = (screenHeight - (lineHeight*3))/2;
		graphics.setColor(0,0,0);
		graphics.fillRect(0,0,screenWidth  , screenHeight); 
		graphics.setColor(255,255,255);
		// saveData[15] holds the zero-based stage and saveData[14] the difficulty, which must be
		// 0..2. stageNames is indexed one past the stage.
		graphics.drawString("STAGE " + (saveData[15]+1) + " START ",screenWidth/2,startY,17);
		graphics.setColor(255,214,0);
		graphics.drawString(stageNames[saveData[15]+1],screenWidth/2,startY + lineHeight,17);
		graphics.setColor(255,255,255);
		graphics.drawString(levels[saveData[14]],screenWidth/2,startY + lineHeight*2,17);
		// The 3-second automatic confirm in run counts from the last repaint of this screen.
		idleTicks = 0;

	}
	private void initRound() {
		if(gate5!= SplashCanvas.guardValues[5])
		{
			return;
		}
		int i;
		cameraX = 0;
		cameraY = 0;
		treadFrame[0] = treadFrame[1] = 0;

		if(playMode==0)
		{
			localPlayer = 0;
			
			// Single play places one tank at x 20..69 and the other at 212..261, and draws again
			// until they are more than 150 px apart. Example: 69 and 212 are only 143 apart, so
			// that pair is drawn again.
			int xt = 20+randomBelow(50);
			int xo;
			// keep the two tanks more than 150 pixels apart
			do{ 
				xo = 296 - (35+randomBelow(50));
			}while(xt - xo >= -150 && xt - xo <= 150);

			if(randomBelow(2) == 0)
			{
				tankX[0] = xt;
				tankX[1] = xo;
			}
			else
			{
				tankX[0] = xo;
				tankX[1] = xt;
			}

		} 
		// This also runs when playMode is not 0 and tankX keeps its earlier values. Each tank is
		// turned toward the other, at 45 degrees facing right or 135 facing left.
		if(tankX[0] > tankX[1])
		{
			directions[0] = 1; 
			angles[0] = 135;

			directions[1] = 0;
			angles[1] = 45;

		}
		else
		{
			directions[0] = 0; 
			angles[0] = 45;
			directions[1] = 1;
			angles[1] = 135;
		}
		for(i = 0;i<2;i++)


		{

			// updateAimTables works on currentPlayer, so each index is made current in turn; it is
			// set back to 0 below.
			currentPlayer = i;
			updateAimTables();
			// findSurfaceY needs the terrain mask, so loadStageAssets must have built it before
			// initRound runs.
			posY[i] = findSurfaceY(i);


			// Every tank starts each round at 400 health, which is a full 20-px health bar.
			health[i] = 400;
			lastPowers[i] = powers[i] = 0;
			// tankTypes[i] is used here as the tank-type index into tankMoveRanges and
			// tankItems.
			movesLeft[i] = tankMoveRanges[tankTypes[i]];
			selectedItems[i] = 10;

			for(int j=0;j<11;j++)
				itemCosts[i][j] = itemPrices[j];
			
			itemCosts[i][tankItems[tankTypes[i]][0]] = 0;
			itemCosts[i][tankItems[tankTypes[i]][1]] = 0;

			// Items 0..9 get one use each. Item 10 has no count and is always available.
			for(int j=0;j<10;j++)
				itemCounts[i][j] = 1;
			itemCounts[i][tankItems[tankTypes[i]][0]] = 4;
			itemCounts[i][tankItems[tankTypes[i]][1]] = 4;
			ammoCounts[i][0] = 1;
			ammoCounts[i][1] = 1;			

			chosenWeapon[i] = -1;


		}	

		focusPlayer = 0;
		currentPlayer = 0;
		wind = 0;
		previousWind = 0;
		aimDotsShown = true;
		reachedBottom = false;


		hitTank = false;
		shotFired = false;
		ended = false;
		// windTrend is set randomly to +1 or -1.
		if(randomBelow(2)==1)
			windTrend = 1;
		else
			windTrend = -1;
		// Loads player 0's sheet, which after the reset above is the standard shell.
		loadBombImage();

		roundStartTime = System.currentTimeMillis();
	}
	private void drawLoading(Graphics graphics) {
		if(gate4!= SplashCanvas.guardValues[4])
		{
			return;
		}
		// The frame is maxProgress * 10 + 4 px wide and the bar grows 10 px per finished step, so
		// frameStep 5 gives a 54-px frame.
		int maxProgress = frameStep;
		graphics.setColor(0,0,0);
		graphics.fillRect(0,0,screenWidth,screenHeight);			//erase screen

		graphics.setColor(255,255,255);
		graphics.drawString("Loading",screenWidth/2,screenHeight/2-20,17);


		graphics.drawRect(screenWidth/2-(maxProgress*10+4)/2,screenHeight/2+5,maxProgress*10+4-1,18 );

		graphics.setColor(64,216,0);

		graphics.fillRect(screenWidth/2-maxProgress*10/2,screenHeight/2+7,currentPlayer2*10,15 );

	}
	private void drawAimDots(Graphics graphics) {
		if(gate3!= SplashCanvas.guardValues[3])
		{
			return;
		}
		int i;
		int x,y;
		// Dots are hidden off the local turn, during power charge (27), flight (32), blasts (33)
		// and tank explosion (35), and while the view pans, a shot falls or a blast runs.
		if(currentPlayer!=localPlayer 
		|| state == 27
		|| state == 35
		|| state == 32
		|| state == 33
		|| !aimDotsShown
		|| reachedBottom
		|| cameraPanning
		|| isExploding)
			return;

		for(i = 0;i<5;i++)
		{
			// Each dot is a 4 x 4 cell centred on the tank centre plus its table offset;
			// updateAimTables negates aimSin so that up is negative screen y.
			x = tankX[currentPlayer] - cameraX + 7 + aimCos[currentPlayer][i] - 1;
			y = posY[currentPlayer] - cameraY + 6 + aimSin[currentPlayer][i] - 1;
			drawClippedImageAboveBar(graphics,etcImage,x,y,0x4,0x4,6*16,30);

		}	
		return;
	}

	private void drawTanks(Graphics graphics) {
		
		if(gate4!= SplashCanvas.guardValues[4])
		{
			return;
		}
		
		int i;

		int x, y, barLen, tick; 


		saveClip(graphics);
		graphics.setClip(0,0,screenWidth,screenHeight-hudHeight);	



		for(i = 0;i<2;i++)
		{
			// A dead tank is not drawn unless gameOver is set. Tanks are culled by their left edge
			// and top edge against the view.
			if((health[i]!=0 || gameOver)
			&& tankX[i]-cameraX >= 0
			&& tankX[i]-cameraX  < screenWidth   
			&& posY[i] - cameraY < screenHeight-hudHeight)
			{
				// Source column is direction*3 frames*15 px plus treadFrame*15, so each facing has
				// three 15 px frames; the row is chosen by tankTypes[i].
				drawClippedImageAboveBar(graphics,tankImage,tankX[i] - cameraX,posY[i]-cameraY,0xf,0xd,directions[i]*3*0x0f+0xf*treadFrame[i],tankTypes[i]*0x0d );
				x = tankX[i] - cameraX - 3;
				y = posY[i] - cameraY + 0x0d+2;
	
				if(y<screenHeight-hudHeight)
				{
					// Under the tank comes a 22 x 4 frame, then a fill of health * 20 / 400 px, at
					// least 1 px.
					drawClippedImageAboveBar(graphics,etcImage,x,y,22,4, 3* 26,22);
	
					if(++y<screenHeight-hudHeight)
					{	


						// Example: health 250 gives a 12-px bar. Health of 200 or more uses one
						// colour cell and less uses the other.
						if((barLen= (health[i]*20)/400)==0)
							barLen = 1;

						for(tick = 0;tick<barLen;tick++)
						{
							if(++x<0 || x>=screenWidth)
								continue;
		
							if(health[i]>=100*2)
								drawClippedImageAboveBar(graphics,etcImage,x,y,1,2, 3*0x1f + 1, 33 );
	
							else
								drawClippedImageAboveBar(graphics,etcImage,x,y,1,2, 3*0x1f + 2, 33 );

						}
					}
				} 	

			} 

		};
		// The turn marker shows while aiming, moving, turning the barrel or during the computer's
		// turn (states 26, 30, 31 and 67).
		if((state == 26 || state == 30 || state == 31 || state == 67) && !reachedBottom) 
		{	

			// blinkOn moves the turn marker between 10 and 12 px above the tank, so it bobs
			// from one paint to the next.
			if(blinkOn)
				drawClippedImageAboveBar(graphics,etcImage,tankX[currentPlayer] - cameraX +7 - 6 , posY[currentPlayer] - cameraY - 10 ,12,7,6*13,33);
			else
				drawClippedImageAboveBar(graphics,etcImage,tankX[currentPlayer] - cameraX +7 - 6 , posY[currentPlayer] - cameraY - 12 ,12,7,6*13,33);


		}
		drawAimDots(graphics);

		restoreClip(graphics);
	}
	public final void drawWindGauge(Graphics g) {
		if(gate4!= SplashCanvas.guardValues[4])
		{
			return;
		}
		int i;
		int x,y;
		// The bar grows from x + 69 to the right or x + 68 to the left, 1 px per wind unit: whole
		// 4-px blocks plus a partial block of wind % 4. Example: wind -7 draws a 3-px piece at x +
		// 65 and one block at x + 61.
		int windSize=wind;
		int previousWindSize=previousWind;
		// m is 1 for a non-negative value and 0 for a negative one
		int m = 1;
		x = (screenWidth - 120)/2;
		y = viewHeight;
		if(windSize<0)
		{
			windSize=-windSize;
			m = 0; 
		}	

		if(windSize%4!=0)
		{
			if(m==1)
			{
				g.setClip(x+69,y+4,20,6);
				drawClippedImage(g,etcImage,x+69,y+4,windSize%4,4,90+m*4,36);
			}
			else
			{
				g.setClip(x+47,y+4,21,6);
				drawClippedImage(g,etcImage,x+68-(windSize%4),y+4,windSize%4,4,90+m*4,36);
			}
		}	
		g.setClip(0,0,screenWidth   , screenHeight);

		for(i = 0;i<windSize/4;i++)
		{
			if(m==1)
				drawClippedImage(g,etcImage,x+69+4*i+windSize%4,y+4,4,4,90+m*4,36);
			else
				drawClippedImage(g,etcImage,x+64-4*i-windSize%4,y+4,4,4,90+m*4,36);
		}
		// m is worked out again for previousWind. The 9 px marker is centred, hence the -4.
		if(previousWindSize<0)
		{
			previousWindSize=-previousWindSize;
			m = 0; 
		}
		else
			m = 1;
		if(m==1)
			drawClippedImage(g,etcImage,x+68+previousWindSize-4,y,9,7,87,26);
		else
			drawClippedImage(g,etcImage,x+68-previousWindSize-4,y,9,7,87,26);

	}	

	private void drawPauseMenu(Graphics graphics) {
		if(gate3!= SplashCanvas.guardValues[3])
		{
			return;
		}
		int i;
		int maxWidth;
		int maxHeight;
		int barWidth;
		int barHeight;
		int bx,by,w,h;
		String[] options = {"Options", "Help", "Quit", "Resume"};
		String message = "Game Paused";
		

		
		// returnState records which screen was painted last. Only 26 and 32 redraw a game screen
		// behind the pause box.
		if(returnState==26)
		{
			drawPlayField(graphics);
		}
		else if(returnState == 32)
		{
			drawBattle(graphics);
		}
		graphics.setClip(0,0,screenWidth,screenHeight);


		// The frame is sized to the message plus 20 px wide and lineHeight + 16 high, centred 7 px
		// above the middle of the screen.
		maxWidth = font.stringWidth(message);
		maxHeight = lineHeight;
		barWidth = maxWidth+20;
		barHeight = maxHeight+16;

		bx = (screenWidth-barWidth)/2;
		by =  (screenHeight- maxHeight - 16)/2-7;
		w = barWidth;
		h = barHeight;
		graphics.setColor(255,214,0); 
		graphics.drawRect(bx,by,w,h );

		bx = (screenWidth - maxWidth - 18)/2;
		by = (screenHeight - maxHeight - 14)/2-7;
		w = w-2;
		h = h-1;
		graphics.setColor(0,0,0); 
		graphics.fillRect(bx,by,w,h );

		graphics.setColor(255,255,255);
		graphics.drawString(message,screenWidth/2,(screenHeight-maxHeight)/2-7,17);
		graphics.setColor(32,0,160);
		// Two 20-px bands at the bottom hold the option name and the icon strip; the highlight
		// cell sits under the icon of the selected option.
		graphics.fillRect(0,screenHeight - 40 - 7,screenWidth,20 ); 
		graphics.setColor(64,144,255);
		graphics.fillRect(0,screenHeight - 20 - 7,screenWidth,20 ); 
		graphics.setColor(0x6f,0xff,255);

		// Each option has a 20 px highlight cell, so pauseSelection must stay within 0..3 to index
		// options.
		graphics.fillRect(20*pauseSelection,screenHeight - 20 - 7,20,20 ); 
		graphics.drawString(options[pauseSelection],1,screenHeight - 38 - 7,20);
		drawClippedImage(graphics,etcImage,1,screenHeight - 19 - 7,78,18,0,22);
	}	
	private void drawPlayField(Graphics graphics) {


		if(gate6!= SplashCanvas.guardValues[6])
		{
			return;
		}
		drawTerrain(graphics);
		// The HUD is redrawn only when fullRedraw is set or in states 26 and 30.
		if(fullRedraw || state == 26 || state == 30)
		{
			drawStatusBar(graphics);
			fullRedraw  =  false;
		}
		drawTanks(graphics);

		// On player 0's turn the left key is labelled Menu; otherwise both labels are blank.
		if(currentPlayer == 0)
			drawBottomText(graphics,menuKeys); 
		else
			drawBottomText(graphics,blankKeys); 
	}

	private void drawStatusBar(Graphics graphics) {
		// Draws the HUD for localPlayer: black band, board.png, the last-power marker, move ticks,
		// the wind gauge, the selected item icon and, if one is chosen, the weapon option icon.
		if(gate3!= SplashCanvas.guardValues[3])
		{
			return;
		}
		int x = (screenWidth - 120)/2;
		graphics.setColor(0,0,0);
		graphics.fillRect(0,screenHeight - hudHeight,screenWidth,hudHeight - 7 ); 
		drawImageSafe(graphics,hudImage,screenWidth/2,(screenHeight - hudHeight),17);
		// lastPowers of 0..56 moves the 9-px marker right from x + 36.
		drawClippedImage(graphics,etcImage,x+40+lastPowers[localPlayer]-4,viewHeight+19,9,7,78,26);
		int i=0;
		for(i = 0;i<movesLeft[localPlayer];i++)
		{
			drawClippedImage(graphics,etcImage,screenWidth/2 - 19 +i,viewHeight + 11,1,4,96,26);
		}

		drawWindGauge(graphics);		
		drawClippedImage(graphics,itemShopImage,screenWidth/2+44,viewHeight+10,13,13,13*selectedItems[localPlayer],0);
		if(chosenWeapon[localPlayer]>-1)
			drawClippedImage(graphics,etcImage,screenWidth/2 + 50,viewHeight+15,10,9,78+10*chosenWeapon[localPlayer],40);
	}	
	private void drawTankIcon(Graphics g) {
		if(gate5!= SplashCanvas.guardValues[5])
		{
			return;
		}
		int iconSize = 13;
		// Clips a 13 x 65 column from 50 px above the icon down to it, redraws field and tanks
		// inside it, then the icon, with its column chosen by chosenWeapon and facing.
		int x = tankX[currentPlayer] - cameraX +1;
		int y = posY[currentPlayer] - cameraY-0x0d - 2;

		g.setClip(x , y - 50 , iconSize, iconSize*5);

		drawTerrain(g);
		drawTanks(g);

		if(chosenWeapon[currentPlayer]==0)
			drawClippedImageAboveBar(g,etcImage,x,y,iconSize,iconSize,directions[currentPlayer]*iconSize,40);
		else
			drawClippedImageAboveBar(g,etcImage,x,y,iconSize,iconSize,2*iconSize+directions[currentPlayer]*iconSize,40);
		g.setClip(0,0,screenWidth   , screenHeight);

	}

    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] tankDescriptions;
    public static int pagerOffset;
    public Image arrowImage;
    public Image digitImage;
    public Image overlayImage;
    public int helpTopic;
    public int listSelection;
    public int optionSelection;
    public int stepCounter;
    public int delayCounter;
    public int selectedAngle;
    /**
     * Gold shown and spent inside the item shop. The player's gold itself is charged only when the
     * shot is confirmed in handleBattleKey.
     */
    public int shopGold;
    /**
     * The item selected before the shop opened. Back restores it, and confirm reloads the sheet
     * only when the item has changed.
     */
    public int previousItem;
    public int windForce;
    public int windDirection;
    public int goldAmount;
    public int rankLevel;
    public int shotTimer;
    public Image weapon0Image;
    public Image weapon2Image;
    public Image weapon9Image;
    public Image weapon8Image;
    public Image weapon1Image;
    public Image weapon3Image;
    public Image weapon10Image;
    /**
     * Where drawBattle draws the launch flash for the first six flight ticks; fireShot sets it
     * from muzzleOffsetX/Y for the launch direction.
     */
    public int muzzleX;
    public int muzzleY;
    /**
     * Set by fireShot; drawBattle draws the shot only while it is true.
     */
    public boolean projectileVisible;
    // Sprite offset tables (16 directions each, loaded from battle.dat)
    public static byte[] smallOffsetX;
    public static byte[] smallOffsetY;
    public static byte[] mediumOffsetX;
    public static byte[] mediumOffsetY;
    public static byte[] largeOffsetX;
    public static byte[] largeOffsetY;
    public int ownTurnMessage = 3;
    public int otherTurnMessage = 6;

    private void drawPowerPanel(Graphics graphics) {
        if (gate2 != SplashCanvas.guardValues[2]) {
            return;
        }
        // An item indicator shows only when the current player has an item (not -1) and
        // the power is exactly 1.
        if (chosenWeapon[currentPlayer] > -1 && powers[currentPlayer] == 1) {
            drawTankIcon(graphics);
        }
        if (powerGaugeShown) {
            // The marker moves right by the current player's power from a base of screen
            // centre minus 20.
            drawClippedImage(graphics, etcImage, screenWidth / 2 - 20 + powers[currentPlayer], viewHeight + 19, 1, 4, 97, 26);
            drawClippedImage(graphics, etcImage, (screenWidth - 120) / 2 + 40 + lastPowers[localPlayer] - 4, viewHeight + 19, 9, 7, 78, 26);
            return;
        }
        // Once the key is released, the full HUD is redrawn instead.
        drawStatusBar(graphics);
    }

    private void drawBackground(Graphics graphics) {
        if (gate4 != SplashCanvas.guardValues[4]) {
            return;
        }
        // The menu background: back.png tiled in 60 x 56 steps over the whole screen, after the
        // clip is reset.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImage == null) {
            backgroundImage = loadImage("/back.png");
        }
        int x = 0;
        int y = 0;
        // tile the background over the whole screen
        while (true) {
            drawImageSafe(graphics, backgroundImage, x, y, 20);
            x += 60;
            if (x >= screenWidth) {
                x = 0;
                y += 56;
                if (y >= screenHeight) {
                    return;
                }
            }
        }
    }

    private Image loadImage(String path) {
        if (gate0 != SplashCanvas.guardValues[0]) {
            return null;
        }
        Image image = null;
        try {
            // Returns null when the guard check fails or the resource cannot be read. Drawing code
            // passes that null to drawImageSafe, which ignores it.
            image = Image.createImage(path);
        } catch (Exception e) {}
        return image;
    }

    private void drawPager(Graphics graphics, int page, int lastPage) {
        if (gate7 != SplashCanvas.guardValues[7]) {
            return;
        }
        // Shown only when there is more than one page: a left arrow unless on the first page, a
        // right arrow unless on the last, and the page and total in 6-px digits. Example: page 1,
        // lastPage 2 draws 2, the separator cell and 3.
        if (lastPage > 0) {
            if (arrowImage == null) {
                arrowImage = loadImage("/arrow.png");
            }
            int x = (screenWidth - 21) / 2;
            int y = screenHeight - 16;
            // On screens 128 px high or less the line sits 16 px from the bottom.
            if (screenHeight > 128) {
                y = titleY + pagerOffset - 9;
            }
            if (page != 0 || state == 17) {
                drawClippedImage(graphics, arrowImage, x - 9, y, 7, 9, 31, 0);
            }
            if (page != lastPage || state == 17) {
                drawClippedImage(graphics, arrowImage, x + 23, y, 7, 9, 38, 0);
            }
            if (numberImage == null) {
                numberImage = loadImage("/number.png");
            }
            drawClippedImage(graphics, numberImage, x, y + 1, 6, 7, (page + 1) * 6, 0);
            drawClippedImage(graphics, numberImage, x + 7, y + 1, 6, 7, 60, 0);
            drawClippedImage(graphics, numberImage, x + 14, y + 1, 6, 7, (lastPage + 1) * 6, 0);
        }
    }

    private void drawHelpMenu(Graphics graphics) {
        if (gate2 != SplashCanvas.guardValues[2]) {
            return;
        }
        String[] entries = {"1.  Instructions", "2.  Weapons", "3.  Tanks"};
        int stringWidth = font.stringWidth("1.  Instructions");
        int x = (screenWidth - stringWidth) / 2;
        drawBackground(graphics);
        graphics.setColor(255, 255, 255);
        graphics.drawString("HELP", screenWidth / 2, titleY, 17);
        int top = (screenHeight - 3 * lineHeight) / 2;
        for (int row = 0; row < 3; row++) {
            if (helpSelection == row) {
                graphics.setColor(255, 214, 0);
            } else {
                graphics.setColor(255, 255, 255);
            }
            graphics.drawString(entries[row], x, top + lineHeight * row, 20);
        }
        drawPager(graphics, 0, 0);
    }

    private void drawInstructionsMenu(Graphics graphics) {
        if (gate5 != SplashCanvas.guardValues[5]) {
            return;
        }
        String[] entries = {"1. Tank Key", "2. Item Shop Key", "3. Network Play"};
        int stringWidth = font.stringWidth("2. Item Shop Key");
        int x = (screenWidth - stringWidth) / 2;
        drawBackground(graphics);
        graphics.setColor(255, 255, 255);
        graphics.drawString("INSTRUCTIONS", screenWidth / 2, titleY, 17);
        int top = (screenHeight - 3 * lineHeight) / 2;
        // Only the first two entries are drawn, matching the two topics handleInstructionsKey
        // chooses from.
        for (int row = 0; row < 2; row++) {
            if (helpTopic == row) {
                graphics.setColor(255, 214, 0);
            } else {
                graphics.setColor(255, 255, 255);
            }
            graphics.drawString(entries[row], x, top + lineHeight * row, 20);
        }
        drawPager(graphics, 0, 0);
    }

    private void buildNetworkText() {
        if (gate1 != SplashCanvas.guardValues[1]) {
            return;
        }
        // Wraps the help text into textLines at screenWidth - 15 for every line.
        textLines = wrapText("Network Play\n\nTo play a simple network game, you need to select a lobby(All, Beginner, Intermediate, Advanced).\nYou start out with private first class and you can choose either All or Beginner lobby.\nYou can choose Intermediate or Advanced lobby if you obtain the rank of the staff sergeant or major respectively.\nYou can choose any available player in your lobby and play the game.\nYou can play against your friend by creating a room. Once you create a room (* key), your friend can join you by refresh (# key).\nYou must shoot in 30 seconds. If the timer expires, a default bomb with medium power is shot.\nIf you win the game, you will get some gold (100+(opponent's rank - my rank)*5).\nYou can buy weapons or items with gold.\n \n ",
                font, screenWidth - 15, screenWidth - 15);
    }

    private void drawNetworkText(Graphics graphics) {
        if (gate4 != SplashCanvas.guardValues[4]) {
            return;
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // textLines must already be built, or this throws. Each row sits at 5 + lineHeight * (line
        // - scrollOffset), so the first visible line is always at y 5.
        for (int line = scrollOffset; line < scrollOffset + visibleLines && line < textLines.length; line++) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // This is true only when line and scrollOffset are both 0. The heading is centred and
            // yellow only while the text is not scrolled.
            if (line + scrollOffset == 0) {
                graphics.setColor(255, 214, 0);
                graphics.drawString(textLines[line], screenWidth / 2, 5 + lineHeight * (line - scrollOffset), 17);
            } else {
                graphics.setColor(255, 255, 255);
                graphics.drawString(textLines[line], 5, 5 + lineHeight * (line - scrollOffset), 20);
            }
        }
        drawScrollBar(graphics);
    }

    private void drawKeyHelp(Graphics graphics) {
        if (gate5 != SplashCanvas.guardValues[5]) {
            return;
        }
        // Entries 0..7 are two tank-key pages of four rows each, ending in blanks; entries 8..11
        // are the shop-key lines.
        String[] entries = {":Move Tank", ":Angle", "OK:Shot", "*:Choose Weapon", "2,8,4,6:Scan Map", "5:Center Tank", "",
                "", ":Move", "OK:Choose", "1:Double Shot", "2:Power Up"};
        drawBackground(graphics);
        if (arrowImage == null) {
            arrowImage = loadImage("/arrow.png");
        }
        int top = (screenHeight - 4 * lineHeight) / 2;
        int arrowOffset = (lineHeight - 10) / 2;
        if (helpTopic == 0) {
            graphics.setColor(255, 214, 0);
            graphics.drawString("TANK KEY", screenWidth / 2, titleY, 17);
            graphics.setColor(255, 255, 255);
            int stringWidth;
            if (currentPlayer2 == 0) {
                stringWidth = font.stringWidth("*:Choose Weapon");
            } else {
                stringWidth = font.stringWidth("2,8,4,6:Scan Map");
            }
            int x = (screenWidth - stringWidth) / 2;
            for (int row = 0; row < 4; row++) {
                if (currentPlayer2 == 0 && row == 0) {
                    // The first two rows of page 0 start with arrow glyphs from arrow.png, and
                    // their text is shifted right by the glyph width.
                    drawClippedImage(graphics, arrowImage, x, top + arrowOffset, 11, 9, 0, 0);
                    graphics.drawString(entries[0], x + 11, top, 20);
                } else if (currentPlayer2 == 0 && row == 1) {
                    drawClippedImage(graphics, arrowImage, x, top + arrowOffset + lineHeight + 2, 19, 9, 12, 0);
                    graphics.drawString(entries[1], x + 19, top + lineHeight + 2, 20);
                } else {
                    // Tank-key pages use entries currentPlayer2 * 4 + row. Page 1 reaches indices 4..7,
                    // where the last two are blank lines.
                    graphics.drawString(entries[currentPlayer2 * 4 + row], x, top + lineHeight * row, 20);
                }
            }
            drawPager(graphics, currentPlayer2, 1);
            return;
        }
        if (helpTopic == 1) {
            int stringWidth = font.stringWidth("1:Double Shot");
            int x = (screenWidth - stringWidth) / 2;
            graphics.setColor(255, 214, 0);
            graphics.drawString("ITEM SHOP KEY", screenWidth / 2, titleY, 17);
            graphics.setColor(255, 255, 255);
            for (int row = 0; row < 4; row++) {
                if (row == 0) {
                    drawClippedImage(graphics, arrowImage, x, top + arrowOffset, 31, 9, 0, 0);
                    graphics.drawString(entries[8], x + 32, top, 20);
                } else {
                    graphics.drawString(entries[8 + row], x, top + lineHeight * row, 20);
                }
            }
            drawPager(graphics, 0, 0);
            return;
        }
        // Any helpTopic other than 0 or 1 shows the network text, so textLines must be
        // built first.
        drawNetworkText(graphics);
    }

    private void drawItemList(Graphics graphics) {
        if (gate0 != SplashCanvas.guardValues[0]) {
            return;
        }
        drawBackground(graphics);
        int stringWidth = font.stringWidth("Heat-seeking");
        if (itemShopImage == null) {
            itemShopImage = loadImage("/item_shop.png");
        }
        if (etcImage == null) {
            etcImage = loadImage("/etc.png");
        }
        stringWidth += 28;
        int x = (screenWidth - stringWidth) / 2;
        int top;
        if (screenHeight < 120) {
            top = 2;
        } else {
            top = (screenHeight - 5 * lineHeight) / 2;
        }
        int item;
        // five items per page, thirteen items in total
        for (int row = 0; row < 5 && (item = 5 * (itemSelection / 5) + row) <= 12; row++) {
            int y = top + lineHeight * row;
            // Items 11 and 12 use the weapon option icons from etcImage row 40; the others use the
            // 13-px shop icon strip.
            if (item >= 11) {
                drawClippedImage(graphics, etcImage, x + 13, y, 13, 13, 26 * (item - 11), 40);
            } else {
                drawClippedImage(graphics, itemShopImage, x + 13, y, 13, 13, item * 13, 0);
            }
            if (itemSelection % 5 == row) {
                graphics.setColor(255, 214, 0);
            } else {
                graphics.setColor(255, 255, 255);
            }
            graphics.drawString(String.valueOf(row + 1), x, y, 20);
            graphics.drawString(itemNames[item], x + 28, y, 20);
        }
        // Three pages: items 0..4, 5..9 and 10..12.
        drawPager(graphics, itemSelection / 5, 2);
    }

    private void drawItemDetail(Graphics graphics) {
        if (gate6 != SplashCanvas.guardValues[6]) {
            return;
        }
        drawBackground(graphics);
        graphics.setColor(255, 214, 0);
        graphics.drawString(itemNames[itemSelection], screenWidth / 2, titleY, 17);
        drawMessage(graphics, itemDescriptions[itemSelection]);
    }

    private void drawTankList(Graphics graphics) {
        if (gate5 != SplashCanvas.guardValues[5]) {
            return;
        }
        int stringWidth = font.stringWidth("Thunderbolt");
        // The list width is the widest name plus 32 px for the number and icon, so the list is
        // centred.
        stringWidth += 32;
        drawBackground(graphics);
        int x = (screenWidth - stringWidth) / 2;
        int top = (screenHeight - 5 * lineHeight) / 2;
        for (int row = 0; row < 5; row++) {
            if (listSelection == row) {
                graphics.setColor(255, 214, 0);
            } else {
                graphics.setColor(255, 255, 255);
            }
            graphics.drawString(String.valueOf(row + 1), x, top + lineHeight * row, 20);
            if (tankImage == null) {
                tankImage = loadImage("/cannon.png");
            }
            // Each row shows the first frame of that tank type's row in cannon.png.
            drawClippedImage(graphics, tankImage, x + 14, top + lineHeight * row, 15, 13, 0, row * 13);
            graphics.drawString(tankNames[row], x + 32, top + lineHeight * row, 20);
        }
        drawPager(graphics, 0, 0);
    }

    private void drawTankDetail(Graphics graphics) {
        if (gate1 != SplashCanvas.guardValues[1]) {
            return;
        }
        drawBackground(graphics);
        graphics.setColor(255, 214, 0);
        // listSelection indexes both arrays directly and must be within 0..4.
        graphics.drawString(tankNames[listSelection], screenWidth / 2, titleY, 17);
        drawMessage(graphics, tankDescriptions[listSelection]);
    }

    private void buildAboutText() {
        if (gate6 != SplashCanvas.guardValues[6]) {
            return;
        }
        // Wraps the about text at screenWidth - 15 into textLines, for drawAboutText and the
        // scroll handler.
        textLines = wrapText("Tank Wars " + "1.0.2"
                + "\n\nFor other great games please visit http://www.games.example\n\nFor support please contact support@games.example\n\n2006 Example Games Inc.\n2006 Sample Studio Ltd.\nAll Rights Reserved\n ",
                font, screenWidth - 15, screenWidth - 15);
    }

    private void drawAboutText(Graphics graphics) {
        if (gate3 != SplashCanvas.guardValues[3]) {
            return;
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        for (int line = scrollOffset; line < scrollOffset + visibleLines && line < textLines.length; line++) {
            // This is true only when line and scrollOffset are both 0. The first line is centred and
            // yellow only while the text is scrolled fully up; after scrolling, every line is
            // left-aligned white.
            if (line + scrollOffset == 0) {
                graphics.setColor(255, 214, 0);
                graphics.drawString(textLines[line], screenWidth / 2, 5 + lineHeight * (line - scrollOffset), 17);
            } else {
                graphics.setColor(255, 255, 255);
                graphics.drawString(textLines[line], 5, 5 + lineHeight * (line - scrollOffset), 20);
            }
        }
        drawScrollBar(graphics);
    }

    private void drawOptions(Graphics graphics) {
        if (gate3 != SplashCanvas.guardValues[3]) {
            return;
        }
        drawBackground(graphics);
        graphics.setColor(255, 255, 255);
        graphics.drawString("Options", screenWidth / 2, titleY, 17);
        int stringWidth = font.stringWidth("1. Sound OFF");
        int x = (screenWidth - stringWidth) / 2;
        int top = (screenHeight - 2 * lineHeight) / 2;
        String soundLabel = "1. Sound ";
        String soundText;
        // The two rows read saveData[0] for sound and saveData[1] for vibration; 1 means on.
        if (saveData[0] == 1) {
            soundText = soundLabel + "ON";
        } else {
            soundText = soundLabel + "OFF";
        }
        if (optionSelection == 0) {
            graphics.setColor(255, 214, 0);
        } else {
            graphics.setColor(255, 255, 255);
        }
        graphics.drawString(soundText, x, top, 20);
        String vibrationLabel = "2. Vib. ";
        String vibrationText;
        if (saveData[1] == 1) {
            vibrationText = vibrationLabel + "ON";
        } else {
            vibrationText = vibrationLabel + "OFF";
        }
        if (optionSelection == 1) {
            graphics.setColor(255, 214, 0);
        } else {
            graphics.setColor(255, 255, 255);
        }
        graphics.drawString(vibrationText, x, top + lineHeight, 20);
        drawPager(graphics, 0, 0);
    }

    private void drawProjectile(Graphics graphics) {
        if (gate0 != SplashCanvas.guardValues[0]) {
            return;
        }
        // In state 32 the shot is drawn with its optional power-up ring. Each sprite is skipped
        // when its top-left corner is left of, right of or above the screen.
        if (chosenWeapon[currentPlayer] == 1) {
            int screenX = shellX - cameraX - 11;
            int screenY = shellY - cameraY - 11;
            if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                drawClippedImageAboveBar(graphics, etcImage, shellX - cameraX - 11, shellY - cameraY - 11, 22, 22, flightTime % 5 * 22, 0);
            }
        }
        // sprite depends on the current player's weapon
        switch (selectedItems[currentPlayer]) {
            // Items 0, 2, 8 and 9 have a sprite per direction, placed with the per-direction
            // offset tables; the others cycle their frames with flightTime.
            case 0:
                {
                    // The offset tables are indexed by spriteIndex, so spriteIndex must
                    // stay within their length.
                    int screenX = shellX - cameraX - mediumOffsetX[spriteIndex];
                    int screenY = shellY - cameraY - mediumOffsetY[spriteIndex];
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawClippedImageAboveBar(graphics, weapon0Image, shellX - cameraX - mediumOffsetX[spriteIndex], shellY - cameraY - mediumOffsetY[spriteIndex], 15, 15, spriteIndex * 15, 0);
                        return;
                    }
                    break;
                }
            case 1:
                {
                    int screenX = shellX - cameraX - 5;
                    int screenY = shellY - cameraY - 4;
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawClippedImageAboveBar(graphics, weapon1Image, shellX - cameraX - 5, shellY - cameraY - 4, 11, 9, flightTime % 3 * 11, 0);
                        return;
                    }
                    break;
                }
            case 2:
                {
                    int screenX = shellX - cameraX - smallOffsetX[spriteIndex];
                    int screenY = shellY - cameraY - smallOffsetY[spriteIndex];
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawClippedImageAboveBar(graphics, weapon2Image, shellX - cameraX - smallOffsetX[spriteIndex], shellY - cameraY - smallOffsetY[spriteIndex], 10, 10, spriteIndex * 10, 0);
                        return;
                    }
                    break;
                }
            case 3:
                {
                    int screenX = shellX - cameraX - 7;
                    int screenY = shellY - cameraY - 6;
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawClippedImageAboveBar(graphics, weapon3Image, shellX - cameraX - 7, shellY - cameraY - 6, 13, 11, flightTime % 4 * 13, 0);
                        return;
                    }
                    break;
                }
            case 4:
                {
                    int screenX = shellX - cameraX - 4;
                    int screenY = shellY - cameraY - 4;
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        // Item 4 spins forward when the tank faces right and backward when it
                        // faces left.
                        if (directions[currentPlayer] == 0) {
                            drawClippedImageAboveBar(graphics, weapon4Image, shellX - cameraX - 4, shellY - cameraY - 4, 9, 9, flightTime % 16 * 9, 0);
                            return;
                        }
                        drawClippedImageAboveBar(graphics, weapon4Image, shellX - cameraX - 4, shellY - cameraY - 4, 9, 9, (15 - flightTime % 16) * 9, 0);
                        return;
                    }
                    break;
                }
            case 5:
                {
                    int screenX = shellX - cameraX - 5;
                    int screenY = shellY - cameraY - 5;
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        // directions picks a 48 px strip of four 12 px frames. For
                        // example, direction 1 at frame 6 uses source x 48 + 2 * 12 = 72.
                        drawClippedImageAboveBar(graphics, weapon5Image, shellX - cameraX - 5, shellY - cameraY - 5, 12, 12, directions[currentPlayer] * 48 + flightTime % 4 * 12, 0);
                        return;
                    }
                    break;
                }
            case 6:
                {
                    int screenX = shellX - cameraX - 5;
                    int screenY = shellY - cameraY - 5;
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawClippedImageAboveBar(graphics, weapon6Image, shellX - cameraX - 5, shellY - cameraY - 5, 10, 10, flightTime % 3 * 10, 0);
                        return;
                    }
                    break;
                }
            case 7:
                {
                    int screenX = shellX - cameraX - 4;
                    int screenY = shellY - cameraY - 3;
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawClippedImageAboveBar(graphics, weapon7Image, shellX - cameraX - 4, shellY - cameraY - 3, 8, 7, flightTime % 5 * 8, 0);
                        return;
                    }
                    break;
                }
            case 8:
                {
                    int screenX = shellX - cameraX - largeOffsetX[spriteIndex];
                    int screenY = shellY - cameraY - largeOffsetY[spriteIndex];
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawClippedImageAboveBar(graphics, weapon8Image, shellX - cameraX - largeOffsetX[spriteIndex], shellY - cameraY - largeOffsetY[spriteIndex], 18, 18, spriteIndex * 18, 0);
                        return;
                    }
                    break;
                }
            case 9:
                {
                    int screenX = shellX - cameraX - largeOffsetX[spriteIndex];
                    int screenY = shellY - cameraY - largeOffsetY[spriteIndex];
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawClippedImageAboveBar(graphics, weapon9Image, shellX - cameraX - largeOffsetX[spriteIndex], shellY - cameraY - largeOffsetY[spriteIndex], 18, 18, spriteIndex * 18, 0);
                        return;
                    }
                    break;
                }
            case 10:
                {
                    int screenX = shellX - cameraX - 3;
                    int screenY = shellY - cameraY - 3;
                    if (screenX >= 0 && screenX < screenWidth && screenY >= 0) {
                        drawClippedImageAboveBar(graphics, weapon10Image, shellX - 3 - cameraX, shellY - 3 - cameraY, 7, 7, flightTime % 4 * 7, 0);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void drawBattle(Graphics graphics) {
        if (gate6 != SplashCanvas.guardValues[6]) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight - hudHeight);
        drawTerrain(graphics);
        drawTanks(graphics);
        if (projectileVisible) {
            drawProjectile(graphics);
        }
        // The launch flash shows for ticks 1..6 unless the shot has turned to home in; it rises 3
        // px and 4 px in the last two ticks.
        if (flightTime >= 1 && flightTime <= 6 && !homingLocked) {
            int lift = 0;
            if (flightTime == 5) {
                lift = 3;
            } else if (flightTime == 6) {
                lift = 4;
            }
            // Flash frames are the 18 x 17 cells of explosionImage row 45, one per tick.
            drawClippedImageAboveBar(graphics, explosionImage, muzzleX - 8 - cameraX, muzzleY - 8 - lift - cameraY, 18, 17, (flightTime - 1) * 18, 45);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (fullRedraw) {
            fullRedraw = false;
            drawStatusBar(graphics);
            if (playMode == 0 && currentPlayer == 0) {
                drawBottomText(graphics, ownTurnMessage);
            } else {
                drawBottomText(graphics, otherTurnMessage);
            }
        }
        // Marks the frame as painted; run checks this before the next move or turn step.
        running = true;
    }

    // draws a value rounded to tens as two digits, or a single zero
    private void drawTensValue(Graphics graphics, int value, int x, int y) {
        if (gate4 != SplashCanvas.guardValues[4]) {
            return;
        }
        // Only the tens digit is drawn, followed by a fixed 0 cell: 50 shows as 5 0, and 120 shows
        // as 2 0. Zero alone is drawn 3 px further right.
        if (value == 0) {
            drawClippedImage(graphics, digitImage, x + 3, y, 6, 7, 0, 0);
            return;
        }
        drawClippedImage(graphics, digitImage, x, y, 6, 7, value / 10 % 10 * 6, 0);
        drawClippedImage(graphics, digitImage, x + 6, y, 6, 7, 0, 0);
    }

    public final void openItemShop() {
        if (gate3 != SplashCanvas.guardValues[3]) {
            return;
        }
        // The shop spends from shopGold, a working value copied from gold, and any chosen weapon
        // option is reset.
        state = 36;
        shopGold = gold;
        chosenWeapon[currentPlayer] = -1;
        previousItem = selectedItems[currentPlayer];
    }


	/**
	 * Set while a turn action, animation or overlay is running, and cleared when control returns
	 * to aiming.
	 */
	public boolean busy = false;

	/**
	 * When paint notices the end of a pause, it copies this value into busy.
	 */
	public boolean busyBeforePause = false;

	public static int MENU_START_Y;

	public static int ITEM_LINE_HEIGHT;

	/**
	 * When set, drawErrorScreen draws this wrapped text instead of the message picked by
	 * messageIndex.
	 */
	public String errorText;

	public int gaugeValue;

	public int delayTicks;

	public int stepCount;

	public int lastKey;

	/**
	 * For scrollMap: 0 right, 1 left, 2 up, 3 down and 4 stop.
	 */
	public int scrollDirection;

	/**
	 * For moveTank: 0 right, 1 left and 4 stop. keyReleased sets 4.
	 */
	public int moveDirection;

	/**
	 * For adjustAngle: 2 raises the barrel, 3 lowers it and 4 stops.
	 */
	public int angleDirection;

	/**
	 * Selects a group of three lines in drawErrorScreen's table, starting at 3 * messageIndex;
	 * there are 22 groups.
	 */
	public int messageIndex;

	public int pauseMenuKeys = 2;

	public int noYesKeys = 4;

	public int backSelectKeys = 8;

	public int exitSelectKeys = 10;

	// Integrity values compared against SplashCanvas.guardValues; a mismatch makes a method do nothing.
	public static int guardCode0 = 56402;

	public static int guardCode1 = 2997;

	public static int guardCode2 = 62318;

	public static int guardCode4 = 49089;

	public static int guardCode5 = 37188;

	public static int guardCode6 = 57466;

	public static int guardCode7 = 31005;

	/**
	 * Names for some of the states. Most states appear as bare numbers in paint, run and
	 * handleKey.
	 */
	private static final int STATE_INTRO = 1;

	private static final int STATE_TITLE_SCREEN = 2;

	private static final int STATE_MAIN_MENU = 3;

	private static final int STATE_OPTIONS_MENU = 4;

	private static final int STATE_ABOUT = 5;

	private static final int STATE_HELP_MENU = 6;

	private static final int STATE_DIFFICULTY_MENU = 14;

	private static final int STATE_SINGLE_PLAY = 15;

	private static final int STATE_CANNON_SELECT = 17;

	private static final int STATE_AIM = 26;

	private static final int STATE_EXIT_PROMPT = 53;

	/**
	 * Input codes produced by translateKey: 1 up, 8 confirm and -8 back; 53 is the character code
	 * of the '5' key.
	 */
	private static final int KEY_UP = 1;

	private static final int KEY_CONFIRM = 8;

	private static final int KEY_NUM5 = 53;

	private static final int KEY_BACK = -8;

	private void drawItemShop(final Graphics g) {
		if (guardCode4 != SplashCanvas.guardValues[4]) {
			return;
		}
		// This centres the 120 x 116 panel. Example: screenWidth 176 gives left 28.
		int left = (screenWidth - 120) / 2;
		int top = (screenHeight - 116) / 2;
		g.setColor(0, 0, 0);
		g.drawRect(left, top, 120, 116);
		g.setColor(0, 0, 80);
		g.fillRect(left + 1, top + 1, 118, 114);
		g.setColor(208, 144, 0);
		g.drawRect(left + 1, top + 27, 118, 88);
		g.drawRect(left + 53, top + 1, 66, 24);
		this.drawClippedImage(g, this.itemShopImage, left + 1, top + 1, 7, 9, 73, 13);
		this.drawClippedImage(g, this.itemShopImage, left + 27, top + 1, 7, 9, 80, 13);

		// Two weapon option slots across the top, each with price 50, icon and uses left. Cell 19
		// covers a slot with no uses left, and cell 36 covers both when no option is chosen and
		// shopGold is under 50.
		for (int slot = 0; slot < 2; ++slot) {
			this.drawClippedImage(g, this.itemShopImage, left + 9 + 26 * slot, top + 10, 17, 17, 87, 13);
			this.drawClippedImage(g, this.itemShopImage, left + 1 + 26 * slot, top + 11, 7, 15, 53, 13);
			drawTensValue(g, 50, left + 12 + 26 * slot, top + 2);
			this.drawClippedImageAboveBar(g, this.etcImage, left + 11 + 26 * slot, top + 12, 13, 13, slot * 26, 40);
			// Ammo counts come from localPlayer. The count selects a 6-pixel-wide cell of
			// numberImage, so it must stay inside that strip.
			if (this.ammoCounts[this.localPlayer][slot] != 0) {
				this.drawClippedImageAboveBar(g, this.numberImage, left + 21 + 26 * slot, top + 20, 6, 7, this.ammoCounts[this.localPlayer][slot] * 6, 0);
			}

			if (this.ammoCounts[this.localPlayer][slot] == 0) {
				this.drawClippedImage(g, this.itemShopImage, left + 9 + 26 * slot, top + 12, 17, 13, 19, 13);
			} else if ((this.chosenWeapon[this.currentPlayer] == -1) && this.shopGold < 50) {
				this.drawClippedImage(g, this.itemShopImage, left + 9 + 26 * slot, top + 10, 17, 17, 36, 13);
			}
		}

		// The chosen option's slot gets a marker cell.
		if (this.chosenWeapon[this.currentPlayer] > -1) {
			this.drawClippedImage(g, this.itemShopImage, left + 11 + 26 * this.chosenWeapon[this.currentPlayer], top + 13, 13, 12, 60, 13);
		}

		g.setColor(111, 0, 0);
		g.fillRect(left + 54, top + 2, 65, 11);
		g.setColor(0, 0, 0);
		g.fillRect(left + 54, top + 13, 65, 11);
		int divisor = 100000;
		int offset;
		if (this.shopGold >= 10000) {
			offset = 6;
		} else if (this.shopGold >= 1000) {
			offset = 12;
		} else if (this.shopGold >= 100) {
			offset = 18;
		} else if (this.shopGold >= 10) {
			offset = 24;
		} else {
			offset = 30;
		}

		// The loop covers the places from 100000 down to 10, so the units place is never read.
		// Each drawn digit moves offset by 6, so the closing glyph always lands at left + 102.
		// Example: shopGold 1234 starts at offset 12, draws 1, 2 and 3 at +84, +90 and +96, then
		// the zero cell at +102.
		for (int digitIndex = 0; digitIndex < 5; ++digitIndex) {
			if (this.shopGold >= divisor) {
				int digit = this.shopGold / divisor % 10;
				this.drawClippedImageAboveBar(g, this.digitImage, left + 72 + offset, top + 4, 6, 7, digit * 6, 0);
				offset += 6;
			}

			divisor /= 10;
		}

		// This is always drawn from the zero cell of digitImage, even when shopGold is 0.
		this.drawClippedImageAboveBar(g, this.digitImage, left + 72 + offset, top + 4, 6, 7, 0, 0);
		// The selected item's price sits under the gold. Zero and non-zero prices start at
		// different x because drawTensValue draws them at different widths.
		if (this.itemCosts[this.localPlayer][selectedItems[localPlayer]] > 0) {
			drawTensValue(g, this.itemCosts[this.localPlayer][selectedItems[localPlayer]], left + 96, top + 16);
		} else {
			drawTensValue(g, this.itemCosts[this.localPlayer][selectedItems[localPlayer]], left + 99, top + 16);
		}

		// A grid of items 0..10, five per row, 22 px apart and 27 px per row. Item 10 gets a tag
		// cell instead of a count.
		for (int row = 0; row < 3; ++row) {
			for (int col = 0; col < 5 && row * 5 + col <= 10; ++col) {
				this.drawClippedImage(g, this.itemShopImage, left + 8 + col * 22, top + 41 + row * 27, 17, 17, 87, 13);
				drawTensValue(g, this.itemCosts[this.localPlayer][row * 5 + col], left + 11 + col * 22, top + 33 + row * 27);
				this.drawClippedImage(g, this.itemShopImage, left + 10 + col * 22, top + 43 + row * 27, 13, 13, (row * 5 + col) * 13, 0);
				if (row * 5 + col == 10) {
					this.drawClippedImage(g, this.itemShopImage, left + 13 + col * 22, top + 51 + row * 27, 12, 7, 60, 25);
				} else if (this.itemCounts[this.localPlayer][row * 5 + col] == 1) {
					this.drawClippedImage(g, this.numberImage, left + 20 + col * 22, top + 51 + row * 27, 6, 7, 6, 0);
				} else if (this.itemCounts[this.localPlayer][row * 5 + col] != 0) {
					this.drawClippedImage(g, this.numberImage, left + 19 + col * 22, top + 51 + row * 27, 6, 7, this.itemCounts[this.localPlayer][row * 5 + col] * 6, 0);
				}

				// Items other than 10 are covered when they are used up or cost more than
				// shopGold.
				if (row * 5 + col != 10) {
					if (this.itemCounts[this.localPlayer][row * 5 + col] == 0) {
						this.drawClippedImage(g, this.itemShopImage, left + 8 + col * 22, top + 43 + row * 27, 17, 13, 19, 13);
					} else if (this.itemCosts[this.localPlayer][row * 5 + col] > 0 && this.itemCosts[this.localPlayer][row * 5 + col] > this.shopGold) {
						this.drawClippedImage(g, this.itemShopImage, left + 8 + col * 22, top + 41 + row * 27, 17, 17, 36, 13);
					}
				}
			}
		}

		this.drawClippedImage(g, this.digitImage, left + 110, top + 4, 7, 7, 60, 0);
		this.drawClippedImage(g, this.digitImage, left + 110, top + 16, 7, 7, 60, 0);
		// The selection frame is drawn only while blinkOn is set.
		if (this.blinkOn) {
			this.drawClippedImage(g, this.itemShopImage, left + 7 + selectedItems[localPlayer] % 5 * 22, top + 40 + selectedItems[localPlayer] / 5 * 27, 19, 19, 0, 13);
		}

	}

	private void saveClip(Graphics g) {
		if (guardCode5 != SplashCanvas.guardValues[5]) {
			return;
		}
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	private void restoreClip(Graphics g) {
		if (guardCode6 != SplashCanvas.guardValues[6]) {
			return;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws the part of an image starting at (cx, cy) into the rectangle at (rx, ry).
	 */
	private void drawClippedImage(Graphics graphics, Image image, int rx, int ry,
			int width, int height, int cx, int cy) {
		if (guardCode7 != SplashCanvas.guardValues[7]) {
			return;
		}
		// Shows the width x height cell at (cx, cy) of a sheet by clipping to the target box and
		// drawing the whole sheet shifted by (-cx, -cy).
		saveClip(graphics);
		graphics.setClip(rx, ry, width, height);
		drawImageSafe(graphics, image, rx - cx,ry - cy,
				Graphics.TOP | Graphics.LEFT);
		restoreClip(graphics);
	}

	/**
	 * Like drawClippedImage, but never draws over the bottom bar.
	 */
	private void drawClippedImageAboveBar(Graphics graphics, Image img, int rx,
			int ry, int width, int height, int cx, int cy) {
		if (guardCode2 != SplashCanvas.guardValues[2]) {
			return;
		}
		saveClip(graphics);
		// The clip height is trimmed so the cell stops at screenHeight - hudHeight. Example: screenHeight
		// 208, hudHeight 20, ry 180 and height 13 give a clip 8 pixels high.
		if (ry + height > screenHeight - hudHeight) {
			// If ry is already below the bar, the clip height is negative and nothing is drawn.
			graphics.setClip(rx, ry, width, screenHeight - hudHeight - ry);
		} else {
			graphics.setClip(rx, ry, width, height);
		}
		drawImageSafe(graphics, img, rx - cx, ry - cy,
				Graphics.TOP | Graphics.LEFT);
		restoreClip(graphics);
	}

	/**
	 * Draws a framed message in the middle of the screen.
	 *
	 * @param graphics the drawing context
	 */
	private void drawCenteredMessage(Graphics graphics, String msg) {
		if (guardCode5 != SplashCanvas.guardValues[5]) {
			return;
		}
		// Frames the text with a box 20 px wider and 16 px taller than it, centred on the screen,
		// then draws the text on black inside.
		final int textWidth = font.stringWidth(msg);
		graphics.setColor(255, 214, 0);

		graphics.drawRect(
				(screenWidth - textWidth - 20) / 2,
				(screenHeight - lineHeight - 16) / 2,
				textWidth + 20,
				lineHeight + 16);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(
				(screenWidth - textWidth - 18) / 2,
				(screenHeight - lineHeight - 14) / 2,
				textWidth + 19,
				lineHeight + 15);
		graphics.setColor(255, 255, 255);

		graphics.drawString(
				msg,
				screenWidth / 2,
				(screenHeight - lineHeight) / 2,
				Graphics.TOP | Graphics.HCENTER);
	}

	private void drawExitPrompt(Graphics graphics) {
		if (guardCode4 != SplashCanvas.guardValues[4]) {
			return;
		}
		drawCenteredMessage(graphics, "Exit game?");
	}

	/**
	 * Draws a brief error/status overlay keyed by the current message index.
	 *
	 * @param graphics the drawing context
	 */
	private void drawErrorScreen(final Graphics graphics) {
		if (guardCode1 != SplashCanvas.guardValues[1]) {
			return;
		}
		final String[] messages = new String[]{
				"Can't create",
				"the map", "",
				"Network",
				"Disconnected", "",
				"Rank", "failure", "",
				"Game Lobby Users", "only", "",
				"", "Rating game", "",
				"Game Rated", "Successfully", "",
				"", "Rating Failed", "",
				"Sending", "Recommendation", "",
				"Game", "Recommended", "",
				"Recommendation", "Failed", "",
				"", "Posting Score", "",
				"", "Score Posted", "",
				"", "Posting Failed", "",
				"", "Getting Leaders", "",
				"Game Lobby", "is currently", "unavailable",
				"Connecting", "to", "Network",
				"", "Loading", "",
				"Connecting", "to", "Lobby",
				"Creating", "a room", "",
				"Network", "Unreachable", "",
				"Your Score", "has been", "deleted.",
				"Download", "Failed", ""};
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(255, 255, 255);

		final int top = (screenHeight - 3 * lineHeight) / 2;
		if(this.errorText!=null){
			drawWrappedText(graphics, errorText, titleY);
			return;
		}
		// messageIndex must stay within 0..21, the 22 groups of three lines in the table.
		graphics.drawString(messages[3 * this.messageIndex], screenWidth / 2, top, 17);
		graphics.drawString(messages[1 + 3 * this.messageIndex], screenWidth / 2, top + 2 + lineHeight, 17);
		graphics.drawString(messages[2 + 3 * this.messageIndex], screenWidth / 2, top + lineHeight * 2 + 4, 17);
	}
	/**
	 * Paints the canvas based on the current state.
	 *
	 * @param graphics the graphics context to draw on
	 */
	public final synchronized void paint(Graphics graphics) {
		if (guardCode0 != SplashCanvas.guardValues[0]) {
			return;
		}
		// After a pause the screen is redrawn in full. Player 0 caught in state 27, 30 or 31 is
		// sent back to the aim state with aimDotsShown set.
		if (TankWars.paused) {
			TankWars.paused = false;
			fullRedraw = true;
			if (currentPlayer == 0 && (state == 27 || state == 30 || state == 31)) {
				busyBeforePause = false;
				aimDotsShown = true;
				powerGaugeShown = false;
				state = STATE_AIM;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// For those states busyBeforePause was just cleared above, so busy follows it.
			// Otherwise busy takes the busyBeforePause value from before the pause.
			busy = busyBeforePause;
			display.callSerially(this);
		}

		// Screens outside the battle also draw their soft-key labels with their own screen id.
		switch (state) {
			case -3:
				drawOverwritePrompt(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case -1:
				drawTitleLogo(graphics);
				break;
			case 2:
				drawTitleScreen(graphics);
				break;
			case 3:
				drawMainMenu(graphics);
				drawBottomText(graphics, exitSelectKeys);
				break;
			case 6:
				drawHelpMenu(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 4:
				drawOptions(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 5:
				drawAboutText(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 7:
				drawInstructionsMenu(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 8:
				drawKeyHelp(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 9:
				drawItemList(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 10:
				drawItemDetail(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 11:
				drawTankList(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 12:
				drawTankDetail(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 13:
				drawModeMenu(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 14:
				drawDifficultyMenu(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 15:
				drawSinglePlayMenu(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 16:
				drawErrorScreen(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 17:
				drawCannonSelect(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 18:
				drawStageStart(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 19:
				drawLoading(graphics);
				break;
			case 20:
				drawResult(graphics);
				break;
			case 21:
				drawReplayPrompt(graphics);
				drawBottomText(graphics, noYesKeys);
				break;
			case 25:
				drawPauseMenu(graphics);
				drawBottomText(graphics, pauseMenuKeys);
				break;
			// State 27 redraws only the power panel, or the weapon icon on the other player's
			// turn; the rest of the screen stays from the previous frame.
			case 27:
				// The icon above the tank needs a chosen weapon (a chosenWeapon of -1 means none) and a
				// current player different from localPlayer.
				if (currentPlayer != localPlayer && chosenWeapon[currentPlayer] > -1) {
					drawTankIcon(graphics);
				} else {
					drawPowerPanel(graphics);
				}

				break;
			case 28:
			case 30:
			case 29:
			case 31:
				drawPlayField(graphics);
				break;
			case 26:
			case 67:
				drawPlayField(graphics);
				break;
			case 22:
				drawCongratulations(graphics);
				drawBottomText(graphics, backSelectKeys);
				break;
			case 1:
				drawIntro(graphics);
				break;
			case 53:
				drawExitPrompt(graphics);
				drawBottomText(graphics, noYesKeys);
				break;
			case 32:
				drawBattle(graphics);
				break;
			case 33:
				drawBlasts(graphics);
				break;
			case 34:
				drawDamage(graphics);
				break;
			case 35:
				// The explosion and shop overlays repaint the field under them only when
				// fullRedraw asks.
				if (fullRedraw) {
					drawPlayField(graphics);
				}
				drawTankExplosion(graphics);
				break;
			case 37:
				drawRollingShot(graphics);
				break;
			case 38:
				drawSkyBomb(graphics);
				break;
			case 36:
				if (fullRedraw) {
					drawPlayField(graphics);
				}
				drawItemShop(graphics);
				break;
			default:
				break;
		}
		// Tells run that a paint has happened.
		running = true;
	}


	/**
	 * Handles a key release by resetting the pending commands.
	 *
	 * @param key the released key code
	 */
	public final void keyReleased(int key) {
		if (guardCode2 != SplashCanvas.guardValues[2]) {
			return;
		}

		// Releasing any key stops scrolling, moving and turning the barrel. Clearing
		// powerGaugeShown ends the charge, so in state 27 chargePower fires on its next frame.
		this.scrollDirection = 4;
		this.moveDirection = 4;
		this.angleDirection = 4;
		powerGaugeShown = false;
	}

	/**
	 * Shows the title screen with returnState 3, after which run() ends the game.
	 */
	private void confirmExit() {
		if (guardCode1 != SplashCanvas.guardValues[1]) {
			return;
		}
		returnState = 3;
		state = STATE_TITLE_SCREEN;
		repaintRegion(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Stops the game and destroys the MIDlet.
	 */
	private void exitGame() {
		if (guardCode4 != SplashCanvas.guardValues[4]) {
			return;
		}
		// stopSound runs first. Any exception from notifyDestroyed is dropped, so the key handler
		// never sees it.
		stopSound();
		try {
			game.notifyDestroyed();
		} catch (Exception exception) {
		}

	}

	/**
	 * Opens screen 1 on fire; quits the game on back.
	 *
	 * @param key the pressed key code
	 */
	private void handleTitleLogoKey(int key) {
		if (guardCode0 != SplashCanvas.guardValues[0]) {
			return;
		}
		if (key == KEY_CONFIRM) {
			state = STATE_INTRO;
			repaintRegion(0, 0, screenWidth, screenHeight);
		} else if (key == KEY_BACK) {
			exitGame();
		}
	}

	/**
	 * Opens the title menu in mode 1 on fire; quits the game on back.
	 *
	 * @param key the pressed key code
	 */
	private void handleIntroKey(int key) {
		if (guardCode7 != SplashCanvas.guardValues[7]) {
			return;
		}
		if (key == KEY_CONFIRM) {
			returnState = 1;
			state = STATE_TITLE_SCREEN;
			repaintRegion(0, 0, screenWidth, screenHeight);
		} else if (key == KEY_BACK) {
			exitGame();
		}
	}

	/**
	 * Opens the new-game menu on fire; quits the game on back.
	 *
	 * @param key the pressed key code
	 */
	private void handleTitleScreenKey(int key) {
		if (guardCode5 != SplashCanvas.guardValues[5]) {
			return;
		}
		if (key == KEY_CONFIRM) {
			state = STATE_MAIN_MENU;
			repaintRegion(0, 0, screenWidth, screenHeight);
		} else if (key == KEY_BACK) {
			exitGame();
		}
	}

	/**
	 * Shows the exit prompt.
	 */
	private void showExitPrompt() {
		if (guardCode1 != SplashCanvas.guardValues[1]) {
			return;
		}
		state = STATE_EXIT_PROMPT;
		repaintRegion(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Handles input on the game menu and opens the chosen entry.
	 *
	 * @param key the pressed key code
	 */
	private void handleGameMenuKey(int key) {
		if (guardCode5 != SplashCanvas.guardValues[5]) {
			return;
		}
		switch (key) {
			case KEY_BACK:
				showExitPrompt();
				return;
			case KEY_UP:
				if (menuSelection > 0) {
					--menuSelection;
					repaintRegion(0, 0, screenWidth, screenHeight);
				}
				return;
			case 6:
				// menuSelection stays in 0..4, one value per menu row.
				if (menuSelection < 4) {
					++menuSelection;
					repaintRegion(0, 0, screenWidth, screenHeight);
				}
				return;
			case KEY_CONFIRM:
			case '1':
			case '2':
			case '3':
			case '4':
			case KEY_NUM5:
				if (key != KEY_CONFIRM) {
					// key - 49 maps '1' to '4' onto rows 0 to 3, and KEY_NUM5 (53, the '5'
					// character) onto row 4. FIRE keeps the row chosen with up and down.
					menuSelection = key - KEY_NUM1;
				}

				// Play goes to the difficulty menu when no stage is in progress (saveData[15] is
				// 0), and otherwise to the New/Continue menu.
				if (menuSelection == 0) {
					playMode = 0;
					if (this.saveData[15] == 0) {
						this.rowSelection = 0;
						state = STATE_DIFFICULTY_MENU;
					} else {
						this.rowSelection = 0;
						state = STATE_SINGLE_PLAY;
					}
					repaintRegion(0, 0, screenWidth, screenHeight);
					return;
				}

				if (menuSelection == 1) {
					state = STATE_HELP_MENU;
					helpSelection = 0;
					repaintRegion(0, 0, screenWidth, screenHeight);
					return;
				}

				if (menuSelection == 2) {
					state = STATE_OPTIONS_MENU;
					optionSelection = 0;
					repaintRegion(0, 0, screenWidth, screenHeight);
					return;
				}

				if (menuSelection == 3) {
					// The about text is built and scrolled to the top before the screen opens.
					this.buildAboutText();
					this.scrollOffset = 0;
					state = STATE_ABOUT;
					currentPlayer2 = 0;
					repaintRegion(0, 0, screenWidth, screenHeight);
					return;
				}

				showExitPrompt();
				return;
			default:
		}
	}

	/**
	 * Loads the images that are still missing and opens the round menu.
	 */
	private void startNewGame() {
		if (guardCode6 != SplashCanvas.guardValues[6]) {
			return;
		}
		// Stops any music, loads the cannon-select sprites still missing, opens state 17 and
		// starts the 100 ms animation timer.
		stopSound();
		if (this.cannonImage == null) {
			this.cannonImage = this.loadImage("/cannon_big.png");
		}
		if (this.gaugeImage == null) {
			this.gaugeImage = this.loadImage("/properties.png");
		}
		if (this.numberImage == null) {
			this.numberImage = this.loadImage("/number.png");
		}
		if (this.itemShopImage == null) {
			this.itemShopImage = this.loadImage("/item_shop.png");
		}
		currentPlayer2 = 0;
		frameStep = 0;

		state = STATE_CANNON_SELECT;
		repaintRegion(0, 0, screenWidth, screenHeight);
		startAnimTimer();
	}

	/**
	 * Handles input on the save-slot screen (new game setup).
	 *
	 * @param key the pressed key code
	 */
	private void handleDifficultyKey(int key) {
		if (guardCode6 != SplashCanvas.guardValues[6]) {
			return;
		}
		switch (key) {
			case KEY_BACK:
				if (this.saveData[15] == 0) {
					state = STATE_MAIN_MENU;
				} else {
					state = STATE_SINGLE_PLAY;
				}

				repaintRegion(0, 0, screenWidth, screenHeight);
				return;
			case KEY_UP:
				if (difficultySelection > 0) {
					--difficultySelection;
					repaintRegion(0, 0, screenWidth, screenHeight);
				}
				return;
			case 6:
				// difficultySelection stays in 0..2, one value per slot.
				if (difficultySelection < 2) {
					++difficultySelection;
					repaintRegion(0, 0, screenWidth, screenHeight);
				}
				return;
			case KEY_CONFIRM:
			case '1':
			case '2':
			case '3':
				if (key != KEY_CONFIRM) {
					difficultySelection = key - KEY_NUM1;
				}

				// A new game resets score to 0 and gold to 150, stores the difficulty and stage 0,
				// and saves them before cannon select.
				score = 0;
				gold = 150;
				this.saveData[14] = (byte) difficultySelection;

				this.saveData[15] = 0;
				saveRecordStore();
				startNewGame();
				return;
			default:
		}
	}

	/**
	 * Draws the post-round prompt asking whether to play again.
	 *
	 * @param graphics the drawing context
	 */
	private void drawReplayPrompt(Graphics graphics) {
		if (guardCode7 != SplashCanvas.guardValues[7]) {
			return;
		}
		this.drawBackground(graphics);
		graphics.setColor(255, 255, 255);
		graphics.drawString("Replay game?", screenWidth / 2, screenHeight / 2 - 20, 17);
	}

	/**
	 * Starts a new game on fire when the first entry is selected, otherwise
	 * returns to the new-game menu; back also returns there.
	 *
	 * @param key the pressed key code
	 */
	private void handleReplayKey(int key) {
		if (guardCode0 != SplashCanvas.guardValues[0]) {
			return;
		}
		switch (key) {
			case KEY_BACK:
				state = STATE_MAIN_MENU;
				repaintRegion(0, 0, screenWidth, screenHeight);
				break;
			case KEY_CONFIRM:
				if (key != KEY_CONFIRM) {
					currentPlayer2 = key - KEY_NUM1;
				}

				// handleResultKey set currentPlayer2 to 0 before this screen, so confirm starts a
				// new game.
				if (currentPlayer2 == 0) {
					startNewGame();
				} else {
					state = STATE_MAIN_MENU;
					repaintRegion(0, 0, screenWidth, screenHeight);
				}
				break;
			default:
		}
	}

	/**
	 * Draws the single-player New/Continue menu, highlighting the selected row.
	 *
	 * @param graphics the drawing context
	 */
	private void drawSinglePlayMenu(final Graphics graphics) {
		if (guardCode2 != SplashCanvas.guardValues[2]) {
			return;
		}
		final String[] entries = new String[]{"1.  New", "2.  Continue"};
		final int textWidth = font.stringWidth("2.  Continue");
		final int left = (screenWidth - textWidth) / 2;
		final int top = (screenHeight - 2 * lineHeight) / 2;
		drawBackground(graphics);
		graphics.setColor(255, 255, 255);
		graphics.drawString("SINGLE PLAY", screenWidth / 2, titleY, 17);

		for(int row = 0; row < 2; ++row) {
			if (rowSelection == row) {
				graphics.setColor(255, 214, 0);
			} else {
				graphics.setColor(255, 255, 255);
			}

			graphics.drawString(entries[row], left, top + lineHeight * row, 20);
		}

	}

	private void handleContinueKey(int key) {
		if (guardCode5 != SplashCanvas.guardValues[5]) {
			return;
		}
		switch (key) {
			case KEY_BACK:
				state = STATE_MAIN_MENU;
				repaintRegion(0, 0, screenWidth, screenHeight);
				break;
			case KEY_UP:
			case 6:
				if (rowSelection == 0) {
					rowSelection = 1;
				} else {
					rowSelection = 0;
				}

				repaintRegion(0, 0, screenWidth, screenHeight);
				return;
			case KEY_CONFIRM:
			case '1':
			case '2':
				if (key != KEY_CONFIRM) {
					rowSelection = key - KEY_NUM1;
				}

				stopSound();
				// Row 0, New, first asks whether to overwrite the save (state -3), with No
				// selected. Row 1 goes straight to cannon select, keeping score, gold and stage.
				if (rowSelection == 0) {
					state = -3;
					rowSelection = 1;
					repaintRegion(0, 0, screenWidth, screenHeight);
					break;
				} else {
					startNewGame();
				}
				return;
			default:
		}
	}

	private void drawOverwritePrompt(Graphics graphics) {
		if (guardCode5 != SplashCanvas.guardValues[5]) {
			return;
		}
		final String[] lines = new String[]{"Overwrite", "your currently", "saved game?", "1. Yes", "2. No"};
		int maxWidth = 0;

		for(int index = 0; index < 5; ++index) {
			if (maxWidth < font.stringWidth(lines[index])) {
				maxWidth = font.stringWidth(lines[index]);
			}
		}

		// Both choices start at the x that centres "2. No".
		int left = (screenWidth - font.stringWidth(lines[4])) / 2;
		drawBackground(graphics);
		graphics.setColor(255, 255, 255);
		graphics.drawString(lines[0], screenWidth / 2, titleY, 17);
		graphics.drawString(lines[1], screenWidth / 2, titleY + lineHeight, 17);
		graphics.drawString(lines[2], screenWidth / 2, titleY + 2 * lineHeight, 17);

		for(int index = 3; index < 5; ++index) {
			if (rowSelection + 3 == index) {
				graphics.setColor(255, 214, 0);
			} else {
				graphics.setColor(255, 255, 255);
			}

			graphics.drawString(lines[index], left, titleY + 2 * lineHeight + 5 + lineHeight * (index - 2), 20);
		}

	}

	private void handleOverwriteKey(int key) {
		if (guardCode7 != SplashCanvas.guardValues[7]) {
			return;
		}
		switch (key) {
			case KEY_BACK:
				state = STATE_SINGLE_PLAY;
				rowSelection = 0;
				repaintRegion(0, 0, screenWidth, screenHeight);
				break;
			case KEY_UP:
			case 6:
				if (rowSelection == 0) {
					rowSelection = 1;
				} else {
					rowSelection = 0;
				}

				repaintRegion(0, 0, screenWidth, screenHeight);
				return;
			case KEY_CONFIRM:
			case '1':
			case '2':
				if (key != KEY_CONFIRM) {
					rowSelection = key - KEY_NUM1;
				}

				stopSound();
				// Yes goes to difficulty selection, whose confirm resets the saved progress; No
				// returns to the New/Continue menu.
				if (rowSelection == 0) {
					state = STATE_DIFFICULTY_MENU;
					difficultySelection = 0;
					repaintRegion(0, 0, screenWidth, screenHeight);
					break;
				} else {
					state = STATE_SINGLE_PLAY;
					rowSelection = 0;
					repaintRegion(0, 0, screenWidth, screenHeight);
				}
				return;
			default:
		}
	}



    /**
     * Scheduled every 500 ms by startBlinkTimer; stopped during explosions and when leaving the
     * battle.
     */
    public BlinkTask blinkTask;

    /**
     * Scheduled every 100 ms on timer by startAnimTimer.
     */
    public AnimationTask animTask;

    public Timer blinkTimer;
    public static int bottomPanelOffset;
    public Image boardImage = null;
    public int shotMode;

    private void releaseShopImages() {
        if (gate4 != SplashCanvas.guardValues[4]) {
            return;
        }
        itemShopImage = null;
        digitImage = null;
    }

    private void loadShopImages() {
        if (gate2 != SplashCanvas.guardValues[2]) {
            return;
        }
        if (digitImage == null) {
            digitImage = loadImage("/money.png");
        }
        if (itemShopImage == null) {
            itemShopImage = loadImage("/item_shop.png");
        }
    }

    private void releaseBattleImages() {
        if (gate1 != SplashCanvas.guardValues[1]) {
            return;
        }
        itemShopImage = null;
        cannonImage = null;
        gaugeImage = null;
        backgroundImage = null;
        arrowImage = null;
    }

    public final void releaseTerrain() {
        if (gate7 != SplashCanvas.guardValues[7]) {
            return;
        }
        // After this, a stage must be loaded again through loadStageAssets before any terrain is
        // drawn or tested.
        terrainImage = null;
        terrainMask = null;
        graphicsContext = null;
    }

    public final void releaseAllImages() {
        if (gate7 != SplashCanvas.guardValues[7]) {
            return;
        }
        releaseBombImages();
        releaseBattleImages();
        releaseShopImages();
        explosionImage = null;
        circleImage = null;
        boardImage = null;
        hudImage = null;
        etcImage = null;
    }

    private void handleResultKey(int key) {
        if (gate1 != SplashCanvas.guardValues[1]) {
            return;
        }
        // returnState becomes the state to return to, 22 or 18 depending on saveData[15]. A player
        // with no health goes to state 21 instead.
        if (key == KEY_CONFIRM) {
            if (saveData[15] == 0) {
                returnState = 22;
            } else {
                returnState = 18;
            }
            if (playMode == 0) {
                if (health[localPlayer] > 0) {
                    state = returnState;
                    repaintRegion(0, 0, screenWidth,
                            screenHeight);
                    display.callSerially(this);
                    return;
                }
                state = 21;
                currentPlayer2 = 0;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
            }
        }
    }

    /**
     * currentPlayer2 cycles through 0..4 and wraps at both ends. Confirm stores it in
     * tankTypes[0], but only when playMode is 0.
     */
    private void handleCannonSelectKey(int key) {
        if (gate5 != SplashCanvas.guardValues[5]) {
            return;
        }
        switch (key) {
        case KEY_BACK:
            stopAnimTimer();
            if (playMode == 0) {
                if (saveData[15] == 0) {
                    state = STATE_DIFFICULTY_MENU;
                } else {
                    state = STATE_SINGLE_PLAY;
                }
            } else {
                state = 13;
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            break;
        case 2:
            currentPlayer2--;
            if (currentPlayer2 == -1) {
                currentPlayer2 = 4;
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        case 5:
            currentPlayer2++;
            if (currentPlayer2 == 5) {
                currentPlayer2 = 0;
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        case KEY_CONFIRM:
            stopAnimTimer();
            if (playMode == 0) {
                tankTypes[0] = currentPlayer2;
                // State 18 is the stage start screen; run confirms it by itself after about 3 s.
                state = 18;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                display.callSerially(this);
                return;
            }
            break;
        default:
            break;
        }
    }

    private void handleStageStartKey(int key) {
        if (gate3 != SplashCanvas.guardValues[3]) {
            return;
        }
        // Confirm frees menu sprites and starts loading the stage; Back returns to cannon select.
        if (key == KEY_CONFIRM) {
            releaseBattleImages();
            startLoading();
            return;
        }
        if (key == KEY_BACK) {
            startNewGame();
        }
    }

    private void handleHelpMenuKey(int key) {
        if (gate7 != SplashCanvas.guardValues[7]) {
            return;
        }
        switch (key) {
        case KEY_BACK:
            // Help opened from the pause menu (returnState 26 or 32) returns to the pause menu;
            // otherwise it returns to the main menu.
            if (returnState != 26 && returnState != 32) {
                state = STATE_MAIN_MENU;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                break;
            }
            state = 25;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        case KEY_UP:
            if (helpSelection > 0) {
                helpSelection--;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case 6:
            if (helpSelection < 2) {
                helpSelection++;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case KEY_CONFIRM:
        case KEY_NUM1:
        case KEY_NUM2:
        case KEY_NUM3:
            if (key != KEY_CONFIRM) {
                helpSelection = key - KEY_NUM1;
            }
            if (helpSelection == 0) {
                state = 7;
                helpTopic = 0;
            } else if (helpSelection == 1) {
                state = 9;
                itemSelection = 0;
            } else if (helpSelection == 2) {
                state = 11;
                listSelection = 0;
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        default:
            break;
        }
    }

    private void handleInstructionsKey(int key) {
        if (gate1 != SplashCanvas.guardValues[1]) {
            return;
        }
        switch (key) {
        case KEY_BACK:
            state = STATE_HELP_MENU;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            break;
        case KEY_UP:
        case 6:
            if (helpTopic == 1) {
                helpTopic = 0;
            } else {
                helpTopic = 1;
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        case KEY_CONFIRM:
        case KEY_NUM1:
        case KEY_NUM2:
            if (key != KEY_CONFIRM) {
                helpTopic = key - KEY_NUM1;
            }
            // drawKeyHelp shows the network text for any topic above 1, so that text must be built
            // before state 8 opens for such a topic.
            if (helpTopic == 2) {
                buildNetworkText();
            }
            scrollOffset = 0;
            state = 8;
            currentPlayer2 = 0;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        default:
            break;
        }
    }

    private void handleKeyHelpKey(int key) {
        if (gate2 != SplashCanvas.guardValues[2]) {
            return;
        }
        // Left and right move through the two tank-key pages; confirm or Back return to the
        // instructions menu.
        if (key != KEY_CONFIRM && key != KEY_BACK) {
            if (helpTopic == 0) {
                if (key == 5 && currentPlayer2 == 0) {
                    currentPlayer2++;
                    repaintRegion(0, 0, screenWidth,
                            screenHeight);
                    return;
                }
                if (key == 2 && currentPlayer2 == 1) {
                    currentPlayer2--;
                    repaintRegion(0, 0, screenWidth,
                            screenHeight);
                }
            }
            return;
        }
        state = 7;
        repaintRegion(0, 0, screenWidth,
                screenHeight);
    }

    private void handleItemListKey(int key) {
        if (gate6 != SplashCanvas.guardValues[6]) {
            return;
        }
        // Moves the cursor over a grid of five items a row, thirteen in all.
        switch (key) {
        case KEY_BACK:
            state = STATE_HELP_MENU;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            break;
        case KEY_UP:
            if (itemSelection != 0) {
                itemSelection--;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case 2:
            if (itemSelection >= 5) {
                // 5 * (n - 5) / 5 is just n - 5: the same row one page back. Right does n + 5,
                // capped at 12.
                itemSelection = 5 * (itemSelection - 5) / 5;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case 5:
            if (itemSelection < 10) {
                itemSelection = 5 * (itemSelection + 5) / 5;
                if (itemSelection > 12) {
                    itemSelection = 12;
                }
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case 6:
            if (itemSelection != 12) {
                itemSelection++;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case KEY_CONFIRM:
            state = 10;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        // Number keys pick a row of the current page directly. Keys 4 and 5 work only on the first
        // two pages, since the last page has three items.
        case KEY_NUM1:
        case KEY_NUM2:
        case KEY_NUM3:
            state = 10;
            itemSelection = 5 * (itemSelection / 5) + key - KEY_NUM1;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        case KEY_NUM4:
        case KEY_NUM5:
            if (itemSelection < 10) {
                state = 10;
                itemSelection = 5 * (itemSelection / 5) + key - KEY_NUM1;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        default:
            break;
        }
    }

    private void handleItemDetailKey(int key) {
        if (gate2 != SplashCanvas.guardValues[2]) {
            return;
        }
        if (key == KEY_CONFIRM || key == KEY_BACK) {
            state = 9;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
        }
    }

    private void handleTankListKey(int key) {
        if (gate1 != SplashCanvas.guardValues[1]) {
            return;
        }
        switch (key) {
        case KEY_BACK:
            state = STATE_HELP_MENU;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            break;
        case KEY_UP:
            if (listSelection > 0) {
                listSelection--;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case 6:
            if (listSelection < 4) {
                listSelection++;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            break;
        case KEY_CONFIRM:
        case KEY_NUM1:
        case KEY_NUM2:
        case KEY_NUM3:
        case KEY_NUM4:
        case KEY_NUM5:
            if (key != KEY_CONFIRM) {
                listSelection = key - KEY_NUM1;
            }
            state = 12;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        default:
            break;
        }
    }

    private void handleTankDetailKey(int key) {
        if (gate3 != SplashCanvas.guardValues[3]) {
            return;
        }
        if (key == KEY_CONFIRM || key == KEY_BACK) {
            state = 11;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
        }
    }

    private void handleOptionKey(int key) {
        if (gate2 != SplashCanvas.guardValues[2]) {
            return;
        }
        switch (key) {
        case KEY_BACK:
            if (returnState != 26 && returnState != 32) {
                state = STATE_MAIN_MENU;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                break;
            }
            state = 25;
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        case KEY_UP:
        case 6:
            if (optionSelection == 0) {
                optionSelection = 1;
            } else {
                optionSelection = 0;
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        case KEY_CONFIRM:
        case KEY_NUM1:
        case KEY_NUM2:
            if (key != KEY_CONFIRM) {
                optionSelection = key - KEY_NUM1;
            }
            // Each toggle is saved at once. Turning sound on plays the title music, and turning
            // vibration on gives a 500 ms buzz.
            if (optionSelection == 0) {
                if (saveData[0] == 1) {
                    saveData[0] = 0;
                    stopSound();
                } else {
                    saveData[0] = 1;
                    playSound(0);
                }
                saveRecordStore();
            } else if (optionSelection == 1) {
                if (saveData[1] == 1) {
                    saveData[1] = 0;
                } else {
                    saveData[1] = 1;
                    display.vibrate(500);
                }
                saveRecordStore();
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
            return;
        default:
            break;
        }
    }

    /**
     * scrollOffset stays in 0..textLines.length-visibleLines. Scrolling down needs textLines to be non-null.
     * Leaving resets the offset so the next visit starts at the top.
     */
    private void handleScrollKey(int key) {
        if (gate5 != SplashCanvas.guardValues[5]) {
            return;
        }
        if (key != KEY_CONFIRM && key != KEY_BACK) {
            if (key == KEY_UP) {
                if (scrollOffset != 0) {
                    scrollOffset--;
                    repaintRegion(0, 0, screenWidth,
                            screenHeight);
                    return;
                }
            } else if (key == 6
                    && textLines.length >= visibleLines
                    && scrollOffset != textLines.length - visibleLines) {
                scrollOffset++;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
            }
            return;
        }
        state = STATE_MAIN_MENU;
        scrollOffset = 0;
        repaintRegion(0, 0, screenWidth,
                screenHeight);
    }

    private void handleItemShopKey(int key) {
        if (gate4 != SplashCanvas.guardValues[4]) {
            return;
        }
        // Selection 10 is "no item".
        if (key == KEY_CONFIRM) {
            // Confirm is refused while a shop item with no uses left, or costing more than
            // shopGold, is selected.
            if (selectedItems[localPlayer] < 10
                    && (itemCounts[localPlayer][selectedItems[localPlayer]] == 0
                            || itemCosts[localPlayer][selectedItems[localPlayer]] > shopGold)) {
                return;
            }
            if (previousItem != selectedItems[localPlayer]) {
                loadBombImage();
            }
            state = STATE_AIM;
            repaint(0, 0, screenWidth, screenHeight);
        } else if (key == 2) {
            // Left and right step through 0..10 with wrap, skipping items that are used up or too
            // dear. Item 10 always passes, so the loop ends.
            do {
                selectedItems[localPlayer]--;
                if (selectedItems[localPlayer] == -1) {
                    selectedItems[localPlayer] = 10;
                }
            } while (selectedItems[localPlayer] != 10
                    && (itemCounts[localPlayer][selectedItems[localPlayer]] == 0
                            || itemCosts[localPlayer][selectedItems[localPlayer]] > shopGold));
        } else if (key == 5) {
            do {
                selectedItems[localPlayer]++;
                if (selectedItems[localPlayer] == 11) {
                    selectedItems[localPlayer] = 0;
                }
            } while (selectedItems[localPlayer] != 10
                    && (itemCounts[localPlayer][selectedItems[localPlayer]] == 0
                            || itemCosts[localPlayer][selectedItems[localPlayer]] > shopGold));
        } else if (key == KEY_UP) {
            // Up and down move by 5: below 0 wraps to 10, 11..14 become 10, and 15 becomes 0.
            do {
                selectedItems[localPlayer] -= 5;
                if (selectedItems[localPlayer] < 0) {
                    selectedItems[localPlayer] = 10;
                }
            } while (selectedItems[localPlayer] != 10
                    && (itemCounts[localPlayer][selectedItems[localPlayer]] == 0
                            || itemCosts[localPlayer][selectedItems[localPlayer]] > shopGold));
        } else if (key == 6) {
            do {
                selectedItems[localPlayer] += 5;
                if (selectedItems[localPlayer] > 10
                        && selectedItems[localPlayer] < 15) {
                    selectedItems[localPlayer] = 10;
                } else if (selectedItems[localPlayer] == 15) {
                    selectedItems[localPlayer] = 0;
                }
            } while (selectedItems[localPlayer] != 10
                    && (itemCounts[localPlayer][selectedItems[localPlayer]] == 0
                            || itemCosts[localPlayer][selectedItems[localPlayer]] > shopGold));
        } else if ((key == KEY_NUM1 || key == KEY_NUM2)
                && ammoCounts[currentPlayer][key - KEY_NUM1] > 0
                && (shopGold >= 50
                        || chosenWeapon[currentPlayer] != -1)) {
            // Keys 1 and 2 pick weapon option 0 or 1 when it has uses left. The first choice costs
            // 50 from shopGold; switching between options costs nothing more.
            if (chosenWeapon[currentPlayer] == -1) {
                shopGold -= 50;
            }
            chosenWeapon[currentPlayer] = key - KEY_NUM1;
        }
        // Back cancels: no option, the previous item, and back to aiming.
        if (key == KEY_BACK) {
            chosenWeapon[currentPlayer] = -1;
            selectedItems[localPlayer] = previousItem;
            state = STATE_AIM;
            repaint(0, 0, screenWidth, screenHeight);
        }
    }

    public final void stopAnimTimer() {
        if (gate0 != SplashCanvas.guardValues[0]) {
            return;
        }
        // Both task and timer are cancelled and dropped so startAnimTimer builds fresh ones, since
        // a cancelled java.util.Timer cannot schedule again.
        busy = true;
        if (animTask != null) {
            animTask.cancel();
            animTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Same pattern as stopAnimTimer, for the blinkTask/blinkTimer pair.
     */
    private void stopBlinkTimer() {
        if (gate2 != SplashCanvas.guardValues[2]) {
            return;
        }
        busy = true;
        if (blinkTask != null) {
            blinkTask.cancel();
            blinkTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
    }

    private void handlePauseMenuKey(int key) {
        if (gate5 != SplashCanvas.guardValues[5]) {
            return;
        }
        if (key == KEY_CONFIRM) {
            if (pauseSelection == 0) {
                state = STATE_OPTIONS_MENU;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            if (pauseSelection == 1) {
                state = STATE_HELP_MENU;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            // Quitting to the menu drops images, the terrain mask and the AI tasks. returnState 3
            // marks the menu as the return target.
            if (pauseSelection == 2) {
                releaseAllImages();
                releaseTerrain();
                stopBlinkTimer();
                returnState = 3;
                state = STATE_MAIN_MENU;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
                return;
            }
            closeOverlay();
            return;
        }
        // Right and left move pauseSelection within 0..3, repainting only the 40-px option band.
        if (key == 5) {
            if (pauseSelection < 3) {
                pauseSelection++;
                repaintRegion(0,
                        screenHeight - 47,
                        screenWidth, 40);
                return;
            }
        } else if (key == 2) {
            if (pauseSelection != 0) {
                pauseSelection--;
                repaintRegion(0,
                        screenHeight - 47,
                        screenWidth, 40);
                return;
            }
        } else if (key == KEY_BACK) {
            closeOverlay();
        }
    }

    /**
     * The HUD strip is requested with state 26 before state switches to the saved returnState. busy
     * is cleared in between, so input resumes.
     */
    private void closeOverlay() {
        if (gate3 != SplashCanvas.guardValues[3]) {
            return;
        }
        state = 26;
        repaintRegion(0, screenHeight - hudHeight,
                screenWidth, hudHeight);
        busy = false;
        state = returnState;
        repaintRegion(0, 0, screenWidth, screenHeight);
    }

    /**
     * Only the player whose turn it is may leave the battle. returnState keeps the current state so
     * the menus can return to it.
     */
    private void openPauseMenu() {
        if (gate6 != SplashCanvas.guardValues[6]) {
            return;
        }
        if (currentPlayer != localPlayer) {
            return;
        }
        returnState = state;
        busy = true;
        // Single play opens the pause menu; other modes go to the exit prompt, state 53.
        if (playMode == 0) {
            pauseSelection = 0;
            state = 25;
        } else {
            state = 53;
        }
        repaintRegion(0, 0, screenWidth, screenHeight);
    }

    private void handleBattleKey(int key) {
        if (gate7 != SplashCanvas.guardValues[7]) {
            return;
        }
        if (key == KEY_BACK) {
            openPauseMenu();
            return;
        }
        // Back is always handled. All other keys are ignored on the opponent's turn, and in
        // playMode 1 while aiCounter is 63.
        if (playMode == 1 && aiCounter == 63) {
            return;
        }
        if (currentPlayer != localPlayer) {
            return;
        }
        if (key == KEY_CONFIRM) {
            if (playMode == 1
                    && currentPlayer == localPlayer) {
                aiCounter = 0;
            }
            // Confirm starts charging in state 27 from power 0. The costs of the weapon option and
            // the item come out of gold at this point.
            state = 27;
            aimDotsShown = false;
            powerGaugeShown = true;
            powers[localPlayer] = 0;
            busy = true;
            // Weapon and item are paid for from gold only when the shot is confirmed, not when
            // chosen.
            if (chosenWeapon[currentPlayer] > -1) {
                ammoCounts[currentPlayer][chosenWeapon[currentPlayer]]--;
                gold -= 50;
            }
            if (selectedItems[currentPlayer] != 10) {
                itemCounts[currentPlayer][selectedItems[currentPlayer]]--;
                gold -= itemCosts[currentPlayer][selectedItems[currentPlayer]];
            }
            display.callSerially(this);
            return;
        }
        if (key == KEY_NUM4) {
            scrollDirection = 1;
            state = 28;
            aimDotsShown = false;
            busy = true;
            display.callSerially(this);
            return;
        }
        // Key 5 toggles shotMode and recentres the view through state 29.
        if (key == KEY_NUM5) {
            centerRequested = true;
            aimDotsShown = false;
            busy = true;
            state = 29;
            if (shotMode == 0) {
                shotMode = 1;
            } else {
                shotMode = 0;
            }
            display.callSerially(this);
            return;
        }
        if (key == KEY_NUM6) {
            scrollDirection = 0;
            state = 28;
            busy = true;
            aimDotsShown = false;
            display.callSerially(this);
            return;
        }
        if (key == KEY_NUM2) {
            scrollDirection = 2;
            state = 28;
            aimDotsShown = false;
            busy = true;
            display.callSerially(this);
            return;
        }
        if (key == KEY_NUM8) {
            scrollDirection = 3;
            state = 28;
            aimDotsShown = false;
            busy = true;
            display.callSerially(this);
            return;
        }
        if (key == 2) {
            moveDirection = 1;
            state = 30;
            busy = true;
            display.callSerially(this);
            return;
        }
        if (key == 5) {
            moveDirection = 0;
            state = 30;
            busy = true;
            display.callSerially(this);
            return;
        }
        if (key == KEY_UP) {
            angleDirection = 2;
            state = 31;
            busy = true;
            display.callSerially(this);
            return;
        }
        if (key == 6) {
            angleDirection = 3;
            state = 31;
            busy = true;
            display.callSerially(this);
            return;
        }
        if (key == KEY_STAR) {
            openItemShop();
            return;
        }
        if (key == KEY_NUM9) {
            health[1] = -1;
        }
    }

    private void handleErrorKey(int key) {
        if (gate0 != SplashCanvas.guardValues[0]) {
            return;
        }
        // Any key except one special code closes the message, going back to the saved screen, or
        // to Options when it was opened from the battle.
        if (key != -1235890) {
            stopAnimTimer();
            if (returnState != 26 && returnState != 32) {
                state = returnState;
            } else {
                state = STATE_OPTIONS_MENU;
            }
            repaintRegion(0, 0, screenWidth,
                    screenHeight);
        }
    }

    public final void keyPressed(int key) {
        if (gate2 != SplashCanvas.guardValues[2]) {
            return;
        }
        handleKey(translateKey(key));
    }

    // Turns the phone's key code into the game's input code
    // (8: confirm, -8: back, 1/6/2/5: up, down, left, right).
    private int translateKey(int key) {
        if (gate5 != SplashCanvas.guardValues[5]) {
            return 0;
        }
        int gameAction;
        // Keys other than the digits, #, * and the soft keys -6 and -7 are mapped through their
        // game action: FIRE becomes 8, and up, down, left and right become 1, 6, 2 and 5.
        if ((key < KEY_NUM0 || key > KEY_NUM9) && key != KEY_POUND && key != KEY_STAR
                && key != -6 && key != -7) {
            if ((gameAction = getGameAction(key)) == FIRE) {
                key = KEY_CONFIRM;
            } else if (gameAction == UP) {
                key = KEY_UP;
            } else if (gameAction == DOWN) {
                key = 6;
            } else if (gameAction == LEFT) {
                key = 2;
            } else if (gameAction == RIGHT) {
                key = 5;
            }
        }
        // -6, -21, 21, -202 and -204 all become Back (-8).
        if (key != -6 && key != -21 && key != 21 && key != -202
                && key != -204) {
            // These codes become confirm (8) everywhere except the battle screen 26. There they
            // become -12354, which handleBattleKey ignores, so they cannot fire a shot.
            if (key == -7 || key == -22 || key == 22
                    || key == -203) {
                if (state != 26) {
                    key = KEY_CONFIRM;
                } else {
                    key = -12354;
                }
            }
        } else {
            key = KEY_BACK;
        }
        return key;
    }

    public final void handleKey(int key) {
        if (gate7 != SplashCanvas.guardValues[7]) {
            return;
        }
        // Routes the translated key to the current state's handler; states without a case ignore
        // keys.
        switch (state) {
        case -3:
            handleOverwriteKey(key);
            break;
        case -1:
            handleTitleLogoKey(key);
            break;
        case 1:
            handleIntroKey(key);
            break;
        case 2:
            handleTitleScreenKey(key);
            break;
        case 3:
            handleGameMenuKey(key);
            break;
        case 4:
            handleOptionKey(key);
            break;
        case 5:
            handleScrollKey(key);
            break;
        case 6:
            handleHelpMenuKey(key);
            break;
        case 7:
            handleInstructionsKey(key);
            break;
        case 8:
            handleKeyHelpKey(key);
            break;
        case 9:
            handleItemListKey(key);
            break;
        case 10:
            handleItemDetailKey(key);
            break;
        case 11:
            handleTankListKey(key);
            break;
        case 12:
            handleTankDetailKey(key);
            break;
        case 14:
            handleDifficultyKey(key);
            break;
        case 15:
            handleContinueKey(key);
            break;
        case 16:
            handleErrorKey(key);
            break;
        case 17:
            handleCannonSelectKey(key);
            break;
        case 18:
            handleStageStartKey(key);
            break;
        case 20:
            handleResultKey(key);
            break;
        case 21:
            handleReplayKey(key);
            break;
        case 22:
            handleCongratulationsKey(key);
            break;
        case 25:
            handlePauseMenuKey(key);
            break;
        case 26:
            handleBattleKey(key);
            break;
        case 32:
            if (key == KEY_BACK) {
                openPauseMenu();
            }
            break;
        case 36:
            handleItemShopKey(key);
            break;
        // Confirm and back act here only when the return target is the menu (returnState 3).
        case 53:
            if (key == KEY_CONFIRM) {
                if (returnState == 3) {
                    confirmExit();
                }
            } else if (key == KEY_BACK && returnState == 3) {
                state = 3;
                repaintRegion(0, 0, screenWidth,
                        screenHeight);
            }
            break;
        default:
            break;
        }
    }

    // Looks up the angle (0-89 degrees) whose tangent x 1000 matches the ratio.
    private int lookupAngle(int value) {
        if (gate0 != SplashCanvas.guardValues[0]) {
            return 0;
        }
        // Linear search for the bracket tangentTable[i]..tangentTable[i + 1] that holds the ratio.
        // Ratios beyond entry 89 give 90.
        int absValue = value;
        if (value < 0) {
            absValue = -value;
        }
        for (int index = 0; index < 89; index++) {
            if (absValue >= tangentTable[index]
                    && absValue <= tangentTable[index + 1]) {
                return index;
            }
        }
        return 90;
    }

    // Returns the direction of the vector (dx, dy) in 0-359 degrees (screen coordinates, up is 90).
    private int computeAngle(int dx, int dy) {
        if (gate1 != SplashCanvas.guardValues[1]) {
            return 0;
        }
        // The signs of dx and dy pick the quadrant. Screen y grows downward, so dy < 0 points up:
        // dx -10, dy -10 is up-left and gives 180 minus the angle for ratio 1000.
        int sector = 0;
        int result;
        if (dx > 0) {
            if (dy < 0) {
                result = lookupAngle(-1000 * dy
                        / dx);
            } else if (dy == 0) {
                result = 0;
            } else {
                result = 360 - lookupAngle(1000 * dy
                        / dx);
            }
        } else if (dx == 0) {
            if (dy < 0) {
                result = 90;
            } else if (dy > 0) {
                result = 270;
            } else {
                // A zero vector keeps the current angle.
                result = angles[currentPlayer];
            }
        } else if (dy < 0) {
            result = 180
                    - lookupAngle(1000 * dy / dx);
        } else if (dy == 0) {
            result = 180;
        } else {
            result = 180 + lookupAngle(1000 * dy
                    / dx);
        }
        return result;
    }

    private void dispatchAction() {
        if (gate6 != SplashCanvas.guardValues[6]) {
            return;
        }
        // Items 4/5 and 6/7 have their own flight states. Everything else, including "none", goes
        // straight to resolveShot. Items 2 and 3 first aim along the flight, from the previous
        // point prevX/prevY toward shellX/shellY.
        if (selectedItems[currentPlayer] == 4
                || selectedItems[currentPlayer] == 5) {
            state = 37;
            reachedBottom = false;
            rollShot();
        } else if (selectedItems[currentPlayer] == 6
                || selectedItems[currentPlayer] == 7) {
            state = 38;
            dropSkyBomb();
        } else {
            isExploding = false;
            hitTank = true;
            if (selectedItems[currentPlayer] == 2
                    || selectedItems[currentPlayer] == 3) {
                aimAngle = computeAngle(
                        shellX - prevX,
                        shellY - prevY);
            }
            state = 33;
            resolveShot();
        }
    }


	public static int sharedCounter;
	public int menuOffset, listIndex, listOffset, pageIndex, levelIndex, roundNumber, windSpeed, shotPower, shotX;
	public int shotY, explosionRadius;
	public int explosionFrame;
	/**
	 * In playMode 1, updateCamera reads these to decide whether to start a computer turn; both
	 * start false.
	 */
	public boolean[] alive = new boolean[]{false,false};
	
	/**
	 * Set by findLandingOffset when a tank cannot take a step; moveTank then undoes the step.
	 */
	public boolean blocked;
	public boolean unconfirmedHit;
	/**
	 * Pixels the computer tank should drive, negative to the left. startComputerTurn sets it to 0
	 * and finishComputerTurn drives it.
	 */
	public int moveStep;
	/**
	 * Five dot distances by 91 angles, read from battle.dat.
	 */
	public static byte[][] aimCosTable;
	public static byte[][] aimSinTable;

	// Picks the computer player's item and weapon at random.
	private void chooseShot()
	{
		if (gate6 != SplashCanvas.guardValues[6]) {
			return;
		}
		int item = 10;
		// Starts from no weapon option and the standard shell.
		chosenWeapon[currentPlayer] = -1;
		selectedItems[currentPlayer] = 10;
		// With unconfirmedHit set, the computer fires the standard shell.
		if (unconfirmedHit){
			loadBombImage();
			return;
		}
		int roll;
		// Three times in four, one of the two items of the tank's type is tried. Otherwise, when
		// the first of them is used up, up to five random items in 0..8 are tried.
		if ((roll = randomBelow(4)) != 0)
		{
			int slot = randomBelow(2);
			if (itemCounts[currentPlayer][tankItems[tankTypes[currentPlayer]][slot]] > 0)
				selectedItems[currentPlayer] = tankItems[tankTypes[currentPlayer]][slot];
		} else if (itemCounts[currentPlayer][tankItems[tankTypes[currentPlayer]][roll]] == 0 && itemCounts[currentPlayer][tankItems[tankTypes[currentPlayer]][roll]] == 0)
		{
			int tries;
			for(tries = 0; tries < 5; tries++)
			{
				item = randomBelow(9);
				if (itemCounts[currentPlayer][item] != 0)
					break;
			}

			if (tries != 5)
				selectedItems[currentPlayer] = item;
		}
		// Half the time a weapon option is added to a chosen item, if that option has uses left.
		if (selectedItems[currentPlayer] != 10 && randomBelow(2) == 0)
		{
			int weapon = randomBelow(2);
			if (ammoCounts[currentPlayer][weapon] != 0)
				chosenWeapon[currentPlayer] = weapon;
		}
		// The computer pays only in uses; its gold is not touched.
		if (chosenWeapon[currentPlayer] > -1)
			ammoCounts[currentPlayer][chosenWeapon[currentPlayer]]--;
		if (selectedItems[currentPlayer] != 10)
			itemCounts[currentPlayer][selectedItems[currentPlayer]]--;
		loadBombImage();
	}

	/**
	 * In playMode 1 the screen flashes 2 to 9 times at 500 ms each. Aiming then runs on a
	 * separate thread, so this call returns without waiting for it.
	 */
	private void startComputerTurn()
	{
		if (gate0 != SplashCanvas.guardValues[0]) {
			return;
		}
		// State 67 shows the turn marker, and busy blocks other actions.
		state = 67;
		busy = true;
		if (playMode == 1)
		{
			int flashes = 2 + randomBelow(8);
			for (int j = 0; j < flashes; j++)
			{
				blinkOn = !blinkOn;
				repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
                sleepFrame(500);
			}

		}
		moveStep = 0;
		// A ComputerAimThread is started with this canvas; this method does not wait for it.
		new ComputerAimThread(this).start();
		return;
	}


	public final void finishComputerTurn()
	{
		if (gate2 != SplashCanvas.guardValues[2]) {
			return;
		}
		// Does nothing while the game is paused. Otherwise it drives moveStep pixels, chooses a
		// weapon, faces the aimed angle, waits 250..499 ms and fires through state 27 without
		// charging, since powerGaugeShown is false.
		if (TankWars.paused) {
			return;
		}
		if (moveStep != 0)
			runSteps(moveStep);
		chooseShot();
		updateTurnDirection();
        sleepFrame(250 + randomBelow(250));
		busy = true;
		powerGaugeShown = false;
		state = 27;
		display.callSerially(this);
	}

	private void updateCamera()
	{
		if (gate5 != SplashCanvas.guardValues[5]) {
			return;
		}
		boolean moved = false;
		if (powerGaugeShown && centerRequested)
			return;
		int targetX;
		// The target keeps the tank centre in the middle of the view, clamped to the map. Example:
		// screenWidth 176 and tankX 200 give 200 - 81 = 119.
		if (tankX[focusPlayer] < screenWidth / 2 - 7)
			targetX = 0;
		else if (tankX[focusPlayer] > 296 - (screenWidth / 2 - 7))
			targetX = 296 - screenWidth;
		else
			targetX = tankX[focusPlayer] - (screenWidth / 2 - 7);
		int targetY;
		if (posY[focusPlayer] + 6 < viewHeight / 2)
			targetY = 0;
		else if (posY[focusPlayer] + 6 > bottomLimit - viewHeight / 2)
			targetY = bottomLimit - viewHeight;
		else
			targetY = (posY[focusPlayer] + 6) - viewHeight / 2;
		int dx = targetX - cameraX;
		int dy = targetY - cameraY;
		int oldCameraX = cameraX;
		int stepX;
		// The view moves 4, 8 or 12 px per frame, and only when it is more than 4 px off, so it
		// settles within 4 px of the target rather than exactly on it.
		if (dx < -4 && cameraX != 0)
		{
			if (dx < -12)
				cameraX -= 12;
			else
			if (dx < -8)
				cameraX -= 8;
			else
				cameraX -= 4;
			if (cameraX < 0)
				cameraX = 0;
			moved = true;
		} else
		if (dx > 4 && cameraX != 296 - screenWidth)
		{
			if (dx > 12)
				cameraX += 12;
			else
			if (dx > 8)
				cameraX += 8;
			else
				cameraX += 4;
			if (cameraX > 296 - screenWidth)
				cameraX = 296 - screenWidth;
			moved = true;
		}
		// stepX is this frame's horizontal move. It is nonzero only if |dx| > 4, so the divisions
		// by dx below never see zero.
		if ((stepX = oldCameraX - cameraX) < 0)
			stepX = -stepX;
		if (dy <= -4 && cameraY != 0)
		{
			if (stepX == 0)
				if (dy <= -8)
					cameraY -= 8;
				else
					cameraY -= 4;
			else
			if (cameraX != targetX)
			{
				// While panning diagonally, the vertical step follows the horizontal one. For
				// example, dx = 20, stepX = 12 and dy = 10 give a step of 6.
				int stepY;
				if ((stepY = dy * stepX / dx) < 0)
					stepY = -stepY;
				cameraY -= stepY;
			}
			if (cameraY < 0)
				cameraY = 0;
			moved = true;
		} else
		if (dy >= 4 && cameraY != bottomLimit - viewHeight)
		{
			if (stepX == 0)
			{
				if (dy >= 8)
					cameraY += 8;
				else
					cameraY += 4;
			} else
			if (cameraX != targetX)
			{
				int stepY;
				if ((stepY = dy * stepX / dx) < 0)
					stepY = -stepY;
				cameraY += stepY;
			}
			if (cameraY > bottomLimit - viewHeight)
				cameraY = bottomLimit - viewHeight;
			moved = true;
		}
		if (moved)
		{
            if (fullRedraw) {
                repaintRegion(0, 0, screenWidth, screenHeight);
            } else {
                repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
            }
            display.callSerially(this);
			return;
		}
		cameraPanning = false;
		aimDotsShown = true;
		state = 26;
		if (centerRequested)
		{
			busy = false;
			centerRequested = false;
			if (fullRedraw){
				repaintRegion(0, 0, screenWidth, screenHeight);
			}else{
				repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
			}
			return;
		}
		repaintRegion(0, 0, screenWidth, screenHeight);
		// The computer moves player 1 in single play, or a player marked in alive in playMode 1.
		if (playMode == 0 && currentPlayer == 1 || playMode == 1 && alive[currentPlayer])
			startComputerTurn();
		else
			busy = false;
		return;
	}

	public final void updateAimTables()
	{
		if (gate3 != SplashCanvas.guardValues[3]) {
			return;
		}
		// Angles 0..90 read the tables directly; 91..180 mirror them with a negated x. Angles
		// outside 0..180 leave the old values in place.
		for (int i = 0; i < 5; i++)
			if(angles[currentPlayer]>=0 && angles[currentPlayer]<=90){
				aimCos[currentPlayer][i] = aimCosTable[i][angles[currentPlayer]];
				aimSin[currentPlayer][i] = - aimSinTable[i][angles[currentPlayer]];
			} else if(angles[currentPlayer]>90 && angles[currentPlayer] <= 180){
				aimCos[currentPlayer][i] = - aimCosTable[i][180 - angles[currentPlayer]];
				aimSin[currentPlayer][i] = - aimSinTable[i][180 - angles[currentPlayer]];
			}
		return;
	}

	private void adjustAngle()
	{
		if (gate2 != SplashCanvas.guardValues[2]) {
			return;
		}
			if(angleDirection==4)
			{
				busy = false;
				state = 26;
				repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
				return;
			}
			// Up always moves the barrel toward 90: facing right the angle rises to 90, facing
			// left it falls to 90. Down moves it to 0 or 180.
			if(angleDirection==2)
			{
				if(directions[currentPlayer]==0)
				{
					angles[currentPlayer]++;
					if(angles[currentPlayer]==91)
					{
						angles[currentPlayer] = 90;
					}
				} else
				{
					angles[currentPlayer]--;
					if(angles[currentPlayer]==89)
					{
						angles[currentPlayer] = 90;
					}
				}
			} else
			if (directions[currentPlayer] == 0)
			{
				angles[currentPlayer]--;
				if (angles[currentPlayer] == -1)
				{
					angles[currentPlayer] = 0;
				}
			} else
			{
				angles[currentPlayer]++;
				if (angles[currentPlayer] == 181)
				{
					angles[currentPlayer] = 180;
				}
			}
			updateAimTables();
			repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
			// Requeues itself, one degree per frame, until keyReleased sets angleDirection to 4.
			display.callSerially(this);
			return;
	}

	private void scrollMap(){
		if (gate3 != SplashCanvas.guardValues[3]) {
			return;
		}
		// Free look in state 28: the view moves 8 px per frame until a map edge or key release,
		// then aiming resumes.
		boolean stopped = false;
		if(scrollDirection==4)
		{
			stopped = true;
		} else if (scrollDirection==1)
		{
			if(cameraX >= 8)
				cameraX -= 8;
			else
				stopped = true;
		} else if(scrollDirection==0)
		{
			// Testing cameraX <= 288 - screenWidth keeps the 8-px step within 296 - screenWidth.
			if(cameraX <= 288 - screenWidth)
				cameraX += 8;
			else
				stopped = true;
		} else if(scrollDirection==2)
		{
			if(cameraY >= 8)
				cameraY -= 8;
			else
				stopped = true;
		} else if(scrollDirection==3)
		{
			if(cameraY <= bottomLimit - viewHeight - 8)
				cameraY += 8;
			else
				stopped = true;
		}
		if(stopped)
		{
			busy = false;
			state = 26;
			aimDotsShown = true;
			repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
			return;
		} else
		{
			repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
			display.callSerially(this);
			return;
		}
	}

	private boolean moveTank(boolean repost)
	{
		if (gate0 != SplashCanvas.guardValues[0]) {
			return false;
		}
		// One step in state 30 or from runSteps: turns the tank or moves it 1 px and settles it on
		// the ground. It returns false when the tank has fallen out of the world.
		int idle = 1;
		int drop = 0;
		reachedBottom = false;
		if(moveDirection==4)
		{
			busy = false;
			state = 26;
			if (fullRedraw) {
				repaintRegion(0, 0, screenWidth, screenHeight);
			} else {
				repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
			}
			playSound(5);
			return true;
		}
		if(moveDirection==1)
		{
			// When the tank faces the other way or has no moves left, this branch sets the facing
			// and mirrors the angle across 90 instead of moving.
			if(directions[currentPlayer]==1 && movesLeft[currentPlayer]>0)
			{
				// x stays within 5..276, so the 15-px sprite keeps clear of both edges.
				if(tankX[currentPlayer] > 5)
				{
					drop = findLandingOffset(--tankX[currentPlayer], posY[currentPlayer]);
					if (blocked)
						tankX[currentPlayer]++;
					else
						idle = 0;
				}
			} else
			{
				directions[currentPlayer] = 1;
				if (angles[currentPlayer] < 90)
					angles[currentPlayer] = 180 - angles[currentPlayer];
				updateAimTables();
				idle = 0;
			}
		} else
		if(directions[currentPlayer]==0 && movesLeft[currentPlayer]>0)
		{
			if(tankX[currentPlayer]	< 276)
			{
				drop = findLandingOffset(++tankX[currentPlayer], posY[currentPlayer]);
				if (blocked)
					tankX[currentPlayer]--;
				else
					idle = 0;
			}
		} else
		{
			directions[currentPlayer] = 0;
			if (angles[currentPlayer] > 90)
				angles[currentPlayer] = 180 - angles[currentPlayer];
			updateAimTables();
			idle = 0;
		}
		if(idle==0)
		{
			if(++treadFrame[currentPlayer] % 3 == 0)
				treadFrame[currentPlayer] = 0;
			// findLandingOffset found no ground below: the tank falls out and the round ends.
			if(reachedBottom)
			{
				fallDown(currentPlayer);
				return false;
			}
			// animateFall restores posY when it finishes, so the drop is added exactly once, on
			// the next line.
			if(drop > 8)
				animateFall(currentPlayer, drop);
			posY[currentPlayer] += drop;
			movesLeft[currentPlayer]--;
			repaintRegion(0, 0, screenWidth, screenHeight);
			if(repost)
				display.callSerially(this);
		} else
		{
			state = 26;
			if (fullRedraw) {
				repaintRegion(0, 0, screenWidth, screenHeight);
			} else {
				repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
			}
		}
		return true;
	}

	private void chargePower()
	{
		if (gate3 != SplashCanvas.guardValues[3]) {
			return;
		}
		// While the dialog is open on the local player's turn, the power counts up by one per frame
		// until it reaches 56.
		if(powerGaugeShown && powers[currentPlayer]!= 56 && localPlayer == currentPlayer)
		{
			powers[currentPlayer]++;
			repaintRegion(0, 0, screenWidth, screenHeight);
			display.callSerially(this);
			return;
		} else
		{
			powerGaugeShown = false;
			// For the computer there is a half-second pause showing the gauge before the shot.
			if(currentPlayer!=localPlayer)
			{
				repaintRegion(0, 0, screenWidth, screenHeight);
                sleepFrame(500);
			}
			fireShot();
			return;
		}
	}

	public final void stopSound()
	{
		if (gate5 != SplashCanvas.guardValues[5]) {
			return;
		}
		// Stops, frees and closes the current Player. A failure in one step is ignored so the next
		// still runs.
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			try {
				player.deallocate();
			} catch (Exception e) {
			}
			try {
				player.close();
			} catch (Exception e) {
			}
		}
		player = null;
	}

	private void playSound(int i) {
		if (gate0 != SplashCanvas.guardValues[0]) {
			return;
		}
		// Does nothing with sound off (saveData[0] is 0). Each new sound stops the previous one,
		// so at most one plays at a time.
		if (saveData[0] == 0) {
			return;
		}
		stopSound();
		String path = null;
		try {
			switch (i) {
				case 0:
					path = "/title.mid";
					break;
				case 1:
					path = "/win.mid";
					break;
				case 2:
					path = "/lose.mid";
					break;
				case 3:
					path = "/fire.wav";
					break;
				case 4:
					path = "/explode.wav";
					break;
				case 5:
					path = "/move.wav";
					break;

			}
			if (path != null) {
				// Sounds 0..2 are MIDI music; 3..5 are WAV effects, realized and prefetched before
				// they start.
				if (i <= 2) {
					player = Manager.createPlayer(Class.forName("BattleCanvas").getResourceAsStream(path), "audio/midi");
				} else {
					player = Manager.createPlayer(Class.forName("BattleCanvas").getResourceAsStream(path), "audio/x-wav");
					player.realize();
					player.prefetch();
				}
				player.start();
				return;
			}
		} catch (Exception e) {
		}
	}

	private void startAnimTimer()
	{
		if (gate1 != SplashCanvas.guardValues[1]) {
			return;
		}
		// Starts the 100 ms timer only if none is running, so a second call does not add another
		// task.
		if(timer==null)
		{
			timer = new Timer();
			if(animTask==null)
				animTask = new AnimationTask(game, this);
			timer.schedule(animTask, 0L, 100L);
			return;
		} else
		{
			return;
		}
	}

	private void startBlinkTimer()
	{
		if (gate3 != SplashCanvas.guardValues[3]) {
			return;
		}
		// Starts the 500 ms blink timer only if none is running.
		if(blinkTimer==null)
		{
			// aiCounter is reset only on the local player's turn in playMode 1. The task then
			// runs every 500 ms.
			if(playMode==1 && currentPlayer==localPlayer)
				aiCounter = 0;
			blinkTimer = new Timer();
			if(blinkTask==null)
				blinkTask = new BlinkTask(game, this);
			blinkTimer.schedule(blinkTask, 0L, 500L);
			return;
		} else
		{
			return;
		}
	}

	public final void run()
	{
		if (gate7 != SplashCanvas.guardValues[7]) {
			return;
		}
		if (TankWars.paused) {
			return;
		}
		long frameStart;
		long frameEnd;
		// Each state runs one step per call, queued with callSerially. The timed states measure
		// their work and sleep out the rest of a 40 or 50 ms frame.
		switch(state)
		{
		default:
			break;

		case 27:
			// Charging frames take 40 ms; chargePower requeues run while the key is held.
			frameStart = System.currentTimeMillis();
			chargePower();
			frameEnd = System.currentTimeMillis();
			int chargeTime;
			if((chargeTime = (int)(frameEnd - frameStart)) < 40)
				sleepFrame(40 - chargeTime);
			break;

		case 28:
			frameStart = System.currentTimeMillis();
			scrollMap();
			frameEnd = System.currentTimeMillis();
			int scrollTime;
			if((scrollTime = (int)(frameEnd - frameStart)) < 50)
				sleepFrame(50 - scrollTime);
			break;

		case 29:
			frameStart = System.currentTimeMillis();
			updateCamera();
			frameEnd = System.currentTimeMillis();
			int cameraTime;
			if((cameraTime = (int)(frameEnd - frameStart)) < 50)
				sleepFrame(50 - cameraTime);
			break;

		case 30:
			// Waits for a paint (running) before each step, so moves never get ahead of the
			// screen.
			if(!running)
			{
				sleepFrame(100);
				display.callSerially(this);
			} else
			{
				running = false;
				frameStart = System.currentTimeMillis();
				moveTank(true);
				frameEnd = System.currentTimeMillis();
				int moveTime;
				if((moveTime = (int)(frameEnd - frameStart)) < 50)
					sleepFrame(50 - moveTime);
			}
			break;

		case 31:
			if(!running)
			{
				sleepFrame(100);
				display.callSerially(this);
			} else
			{
				running = false;
				frameStart = System.currentTimeMillis();
				adjustAngle();
				frameEnd = System.currentTimeMillis();
				int angleTime;
				if((angleTime = (int)(frameEnd - frameStart)) < 50)
					sleepFrame(50 - angleTime);
			}
			break;

		case -1:
			sleepFrame(1500);
			// The logo is held 1.5 s and moves on only if a key has not changed the state
			// meanwhile.
			if(state==-1)
			{
				state = 1;
				repaintRegion(0, 0, screenWidth, screenHeight);
			}
			break;

		case 1:
			sleepFrame(1500);
			state = 2;
			repaintRegion(0, 0, screenWidth, screenHeight);
			break;

		case 2:
			if(returnState==3)
			{
				sleepFrame(1500);
				exitGame();
			} else
			{
				sleepFrame(1500);
				state = 3;
				playSound(0);
				repaintRegion(0, 0, screenWidth, screenHeight);
			}
			break;

		// After 30 idle ticks of 100 ms, about 3 s, KEY_CONFIRM is sent automatically.
		case 18:
			sleepFrame(100);
			display.callSerially(this);
			idleTicks++;
			if(state==18 && idleTicks>= 30)
			{
				handleStageStartKey(KEY_CONFIRM);
				idleTicks = 0;
			}
			break;
		}
	}

	private void finishRound(){
		if (gate7 != SplashCanvas.guardValues[7]) {
			return;
		}
		if (health[localPlayer] > 0) {
			playSound(1);
		} else {
			playSound(2);
		}
		state = 20;
		roundEndTime = System.currentTimeMillis();
		int seconds = (int) ((roundEndTime - roundStartTime) / 1000L);
		if (playMode == 0 && health[localPlayer] > 0) {
			int healthScore;
			// Example: health 300 after 60 s on Normal gives (300 - 15) / 2 = 142 plus 50 * 2 =
			// 100, so 242 points and 150 gold.
			if ((healthScore = (health[localPlayer] - seconds / 4) / 2) < 0) {
				healthScore = 0;
			}
			int roundScore = healthScore + 50 * (saveData[14] + 1);
			score += roundScore;
			gold += 150;
			// Every 20th scoring round adds the accumulated gold to the score.
			if (++saveData[15] == 20) {
				score += gold;
				saveData[15] = 0;
			}
			if (score > highScore) {
				highScore = score;
			}
			saveRecordStore();
		}
		repaintRegion(0, 0, screenWidth, screenHeight);
	}

	private void fallDown(int tank) {
		if (gate3 != SplashCanvas.guardValues[3]) {
			return;
		}
		stopBlinkTimer();
		// The tank drops 4 px per 50 ms frame until it is within 4 px of bottomLimit. Health is
		// then set to 0 and the round ends.
		while (posY[tank] + 4 < bottomLimit) {
			posY[tank] += 4;
			if (cameraY + 4 < bottomLimit - viewHeight) {
				cameraY += 4;
			}
			repaintRegion(0, 0, screenWidth, viewHeight);
            sleepFrame(50);
		}
		health[tank] = 0;
		repaintRegion(0, 0, screenWidth, viewHeight);
        sleepFrame(500);
		finishRound();
	}

	public final void animateFall(int tank, int drop) {
		if (gate3 != SplashCanvas.guardValues[3]) {
			return;
		}
		// Animates the drop in 4-pixel steps with aimDotsShown off, then puts posY back. When the
		// camera cannot scroll, only a 115x76 box around the tank is repainted.
		int savedY = posY[tank];
		aimDotsShown = false;
		while (drop > 0) {
			drop -= 4;
			posY[tank] += 4;
			if (cameraY + 4 < bottomLimit - viewHeight) {
				cameraY += 4;
				repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
			} else {
				repaintRegion(tankX[tank] + 7 - cameraX - 50, posY[tank] + 6 - cameraY - 50, 115, 76);
			}
            sleepFrame(50);
		}
		aimDotsShown = true;
		posY[tank] = savedY;
	}

	private boolean targetInRange(){
		if (gate6 != SplashCanvas.guardValues[6]) {
			return false;
		}
		int i ;
		if (currentPlayer == 0) {
			i = 1;
		} else {
			i = 0;
		}
		// A box 70 px wide around the opponent's centre, running from 35 px above the centre down
		// to posY + 13.
		if (shellX >= tankX[i] + 7 - 35 && shellX <= tankX[i] + 7 + 35
				&& shellY >= posY[i] + 6 - 35 && shellY <= posY[i] + 13) {
			return true;
		}
		return false;
	}

    public RecordStore recordStore = null;
    public Random random;
    /**
     * Scratch flag for findLandingOffset's current row test.
     */
    public boolean collided;
    public static byte[] muzzleOffsetX;
    public static byte[] muzzleOffsetY;
    public static final int[] angleSteps;
    public static int guard3 = 62318;

    /** Launches a shot for the current player from the tank's muzzle. */
    private void fireShot() {
        if (guard3 != SplashCanvas.guardValues[3]) {
            return;
        }
        if (homingLocked) {
            homingLocked = false;
        }
        // The muzzle is the tank centre plus aim dot 1. traceCollision(3) then checks that the
        // segment from centre to muzzle is clear of terrain and of the opponent.
        prevX = tankX[currentPlayer] + 7;
        prevY = posY[currentPlayer] + 6;
        shellX = prevX + aimCos[currentPlayer][1];
        shellY = prevY + aimSin[currentPlayer][1];
        flightTime = 0;
        lastPowers[currentPlayer] = powers[currentPlayer];
        prevAngles[currentPlayer] = angles[currentPlayer];
        if (currentPlayer == localPlayer) {
            repaintRegion(0, 0, screenWidth, screenHeight);
        }
        // A non-zero result from traceCollision(3) skips the launch and goes to dispatchAction.
        if (traceCollision(3) == 0) {
            if (currentPlayer == 0) {
                repaintRegion(0, screenHeight - hudHeight, screenWidth, hudHeight);
            }
            // origin stays fixed for the whole flight because every frame's position is computed
            // from it, while prevX and prevY track the drawn position.
            prevX = launchX = shellX;
            prevY = launchY = shellY;
            // Map the launch angle onto one of 16 sprite directions
            if (angles[currentPlayer] >= 0 && angles[currentPlayer] < 11) {
                spriteIndex = 4;
            } else if (angles[currentPlayer] >= 11 && angles[currentPlayer] < 34) {
                spriteIndex = 3;
            } else if (angles[currentPlayer] >= 34 && angles[currentPlayer] < 56) {
                spriteIndex = 2;
            } else if (angles[currentPlayer] >= 56 && angles[currentPlayer] < 79) {
                spriteIndex = 1;
            } else if (angles[currentPlayer] >= 79 && angles[currentPlayer] < 101) {
                spriteIndex = 0;
            } else if (angles[currentPlayer] >= 101 && angles[currentPlayer] < 124) {
                spriteIndex = 15;
            } else if (angles[currentPlayer] >= 124 && angles[currentPlayer] < 146) {
                spriteIndex = 14;
            } else if (angles[currentPlayer] >= 146 && angles[currentPlayer] < 169) {
                spriteIndex = 13;
            } else if (angles[currentPlayer] >= 169 && angles[currentPlayer] < 191) {
                spriteIndex = 12;
            } else if (angles[currentPlayer] >= 191 && angles[currentPlayer] < 214) {
                spriteIndex = 11;
            } else if (angles[currentPlayer] >= 214 && angles[currentPlayer] < 236) {
                spriteIndex = 10;
            } else if (angles[currentPlayer] >= 236 && angles[currentPlayer] < 259) {
                spriteIndex = 9;
            } else if (angles[currentPlayer] >= 259 && angles[currentPlayer] < 281) {
                spriteIndex = 8;
            } else if (angles[currentPlayer] >= 281 && angles[currentPlayer] < 304) {
                spriteIndex = 7;
            } else if (angles[currentPlayer] >= 304 && angles[currentPlayer] < 326) {
                spriteIndex = 6;
            } else if (angles[currentPlayer] >= 326 && angles[currentPlayer] < 349) {
                spriteIndex = 5;
            } else {
                spriteIndex = 4;
            }
            projectileVisible = true;
            state = 32;
            repaintRegion(0, 0, screenWidth, screenHeight);
            // The first drawn position is frame 1. dropTable has 40 entries, so flightTime must
            // stay below 40.
            flightTime++;
            int dx;
            int dy;
            if (angles[currentPlayer] <= 90) {
                // Positions are absolute offsets from origin for frame flightTime, not per-frame
                // steps. Adding 1250 before dividing by 2500 rounds to nearest: a product of 6250
                // gives (6250 + 1250) / 2500 = 3. dropTable[flightTime] is the fall subtracted at
                // that frame.
                dx = ((powers[currentPlayer] + powerBonus) * sineTable[90 - angles[currentPlayer]] * flightTime + 1250) / 2500;
                dy = ((powers[currentPlayer] + powerBonus) * sineTable[angles[currentPlayer]] * flightTime + 1250) / 2500 - dropTable[flightTime];
            } else {
                dx = -((powers[currentPlayer] + powerBonus) * sineTable[90 - (180 - angles[currentPlayer])] * flightTime + 1250) / 2500;
                dy = ((powers[currentPlayer] + powerBonus) * sineTable[180 - angles[currentPlayer]] * flightTime + 1250) / 2500 - dropTable[flightTime];
            }
            nextX = launchX + dx;
            nextY = launchY - dy;
            // nextSpriteIndex is taken from the displacement relative to the muzzle point, not from the
            // previous frame.
            nextSpriteIndex = directionIndex(nextX - shellX, nextY - shellY);
            // The launch flash is placed with the launch direction's offset from the launch point.
            muzzleX = launchX + muzzleOffsetX[spriteIndex];
            muzzleY = launchY + muzzleOffsetY[spriteIndex];
            playSound(3);
            // The 100 ms animation timer is started, and fireShot returns without waiting for the
            // flight.
            startAnimTimer();
            return;
        }
        // If the barrel is inside the ground or touches the opponent, the shot resolves at the
        // muzzle at once.
        dispatchAction();
    }

    /** Returns the y of the first solid terrain row under the tank's footprint. */
    private int findSurfaceY(int tank) {
        if (guard7 != SplashCanvas.guardValues[7]) {
            return 0;
        }
        // Scans rows from the top of the mask for the first row where any of columns 2..11 under
        // the tank is ground, and stands the 13-px tank on it: world y = row - 13 + groundTop.
        int row = 0;
        while (true) {
            for (int col = 2; col < 12; col++) {
                int byteIndex;
                if ((byteIndex = 296 * (row / 8) + tankX[tank] + col) >= 0 && byteIndex < 3848) {
                    if ((terrainMask[byteIndex] & 1 << row % 8) == 0) {
                        return row - 13 + groundTop;
                    }
                }
            }
            row++;
        }
    }

    /**
     * Returns how far (x, y) has to move vertically to rest on the terrain,
     * checking the columns x - radius .. x + radius: positive to fall, negative
     * to climb out of the ground. Sets reachedBottom when the bottom edge is hit.
     */
    private int measureClearance(int x, int y, int radius) {
        if (guard6 != SplashCanvas.guardValues[6]) {
            return 0;
        }
        // Example: a shot with ground 3 rows below it returns 2, the offset to the last free row
        // above the ground.
        int clearance = 0;
        reachedBottom = false;
        int direction = 1;
        int relY;
        if ((relY = y - groundTop) >= 0) {
            for (int col = -radius; col < radius + 1; col++) {
                int byteIndex;
                if (x + col >= 0 && x + col < 296 && (byteIndex = 296 * (relY / 8) + x + col) >= 0 && byteIndex < 3848) {
                    if ((terrainMask[byteIndex] & 1 << relY % 8) == 0) {
                        direction = -1;
                        break;
                    }
                }
            }
        }
        if (direction == 1) {
            // Free at the start: move down until ground is found
            while (true) {
                // Reaching row 104 below groundTop means there is no ground: reachedBottom is set
                // and 0 returned.
                if (relY + clearance == 104) {
                    reachedBottom = true;
                    return 0;
                }
                for (int col = -radius; col < radius + 1 && relY + clearance >= 0; col++) {
                    int byteIndex;
                    if (x + col >= 0 && x + col < 296 && (byteIndex = 296 * ((relY + clearance) / 8) + x + col) >= 0 && byteIndex < 3848
                            && (terrainMask[byteIndex] & 1 << (relY + clearance) % 8) == 0) {
                        return clearance - 1;
                    }
                }
                clearance++;
            }
        }
        // Inside the ground: move up until a free row is found
        for (; relY + clearance != 0; clearance--) {
            boolean hit = false;
            for (int col = -radius; col < radius + 1; col++) {
                int byteIndex;
                if (x + col >= 0 && x + col < 296 && (byteIndex = 296 * ((relY + clearance) / 8) + x + col) >= 0 && byteIndex < 3848
                        && (terrainMask[byteIndex] & 1 << (relY + clearance) % 8) == 0) {
                    hit = true;
                    break;
                }
            }
            if (!hit) {
                return clearance;
            }
        }
        return clearance;
    }

    /**
     * Returns the vertical adjustment that puts a tank at (x, y) onto the ground.
     * Sets blocked when the tank cannot move there and reachedBottom when it
     * falls past the bottom limit.
     */
    public final int findLandingOffset(int x, int y) {
        if (guard4 != SplashCanvas.guardValues[4]) {
            return 0;
        }
        // Moves a 10-px probe (columns 2..11) on the tank's bottom row down until it meets ground,
        // or up out of ground for at most 5 rows, then checks that the tank's top row is free as
        // well.
        int offset = 0;
        int direction = 0;
        int retries = 5;
        reachedBottom = false;
        blocked = false;
        while (true) {
            collided = false;
            // A tank whose bottom comes within 1 px of bottomLimit counts as fallen out.
            if (y + 13 + offset >= bottomLimit - 1) {
                reachedBottom = true;
                return 0;
            }
            for (int col = 2; col < 12 && y - groundTop + 13 - 1 + offset >= 0; col++) {
                int byteIndex;
                if ((byteIndex = 296 * ((y - groundTop + 13 - 1 + offset) / 8) + x + col) >= 0 && byteIndex < 3848) {
                    if ((terrainMask[byteIndex] & 1 << (y - groundTop + 13 - 1 + offset) % 8) == 0) {
                        collided = true;
                        if (direction == 1) {
                            // Moving down hit the ground: make sure the top row is clear
                            if (y - groundTop + offset > 0) {
                                for (int topCol = 3; topCol < 12; topCol++) {
                                    if ((terrainMask[296 * ((y - groundTop + offset) / 8) + x + topCol] & 1 << (y - groundTop + offset) % 8) == 0) {
                                        blocked = true;
                                        return 0;
                                    }
                                }
                            }
                            // After moving down, meeting ground means the row above is the resting
                            // place, hence offset - 1.
                            offset--;
                            return offset;
                        }
                        direction = -1;
                        offset--;
                        // A sixth row of climbing marks the step blocked.
                        if (retries-- == 0) {
                            blocked = true;
                            return 0;
                        }
                        break;
                    }
                }
            }
            if (!collided) {
                if (direction == -1) {
                    // Moved up out of the ground: make sure the top row is clear
                    if (y - groundTop + offset > 0) {
                        for (int col = 2; col < 12; col++) {
                            if ((terrainMask[296 * ((y - groundTop + offset) / 8) + x + col] & 1 << (y - groundTop + offset) % 8) == 0) {
                                blocked = true;
                                return 0;
                            }
                        }
                    }
                    return offset;
                }
                direction = 1;
                offset++;
            }
        }
    }

    /** Returns a random value in 0 .. bound - 1. */
    public final int randomBelow(int bound) {
        if (guard7 != SplashCanvas.guardValues[7]) {
            return 0;
        }
        // The bound must be positive, or % throws ArithmeticException.
        return Math.abs(random.nextInt()) % bound;
    }

    /** Write a 32-bit int into buf[offset..offset+3] in big-endian order. */
    private void writeInt(byte[] buf, int offset, int value) {
        if (guard0 != SplashCanvas.guardValues[0]) {
            return;
        }
        // Most significant byte first: 150 is written as 0, 0, 0, 150, the order loadRecordStore
        // reads it back in.
        buf[offset]     = (byte) ((value & 0xff000000) >> 24);
        buf[offset + 1] = (byte) ((value & 0x00ff0000) >> 16);
        buf[offset + 2] = (byte) ((value & 0x0000ff00) >> 8);
        buf[offset + 3] = (byte)  (value & 0x000000ff);
    }

    /** Write the three stat ints into saveData at offsets 2, 6 and 10. */
    private void packStats() {
        if (guard7 != SplashCanvas.guardValues[7]) {
            return;
        }
        writeInt(saveData, 2, score);
        writeInt(saveData, 6, gold);
        writeInt(saveData, 10, highScore);
    }

    /** Read a little-endian int from data[offset..offset+3]. */
    private int readInt(byte[] data, int offset) {
        if (guard7 != SplashCanvas.guardValues[7]) {
            return 0;
        }
        // Used for tangentTable from battle.dat: byte 0 is the lowest byte.
        return ((data[offset + 3] & 0xff) << 24)
                | ((data[offset + 2] & 0xff) << 16)
                | ((data[offset + 1] & 0xff) << 8)
                | (data[offset] & 0xff);
    }

    /** Read an unsigned little-endian 16-bit value from data[offset..offset+1]. */
    private char readShort(byte[] data, int offset) {
        if (guard3 != SplashCanvas.guardValues[3]) {
            return '\0';
        }
        // Example: bytes 0x10, 0x02 give 0x0210 = 528.
        return (char) (((data[offset + 1] & 0xff) << 8)
                | (data[offset] & 0xff));
    }

    // --- Resource loading ---

    /** Load the lookup tables from /battle.dat. */
    private void loadResources() {
        if (guard2 != SplashCanvas.guardValues[2]) {
            return;
        }
        // One 4096-byte buffer is reused for every block; the largest block is 5 * 91 = 455 bytes.
        byte[] raw = new byte[4096];
        try {
            // Blocks are read in a fixed order with fixed lengths, so each length must match the
            // file or every later table is shifted.
            InputStream is = Class.forName("BattleCanvas").getResourceAsStream("/battle.dat");

            // 40 unsigned shorts
            is.read(raw, 0, 40 * 2);
            for (int i = 0; i < 40; i++)
                dropTable[i] = readShort(raw, i * 2);

            // 91 unsigned shorts
            is.read(raw, 0, 91 * 2);
            for (int i = 0; i < 91; i++)
                sineTable[i] = readShort(raw, i * 2);

            // 90 ints
            is.read(raw, 0, 90 * 4);
            for (int i = 0; i < 90; i++)
                tangentTable[i] = readInt(raw, i * 4);

            is.read(raw, 0, 5);
            for (int i = 0; i < 5; i++)
                craterMask2[i] = raw[i];

            is.read(raw, 0, 30);
            for (int i = 0; i < 30; i++)
                craterMask7[i] = raw[i];

            is.read(raw, 0, 63);
            for (int i = 0; i < 63; i++)
                craterMask10[i] = raw[i];

            is.read(raw, 0, 100);
            for (int i = 0; i < 100; i++)
                craterMask12[i] = raw[i];

            // Two 5 x 91 byte tables
            is.read(raw, 0, 5 * 91);
            for (int radius = 0; radius < 5; radius++)
                for (int angle = 0; angle < 91; angle++)
                    aimCosTable[radius][angle] = raw[radius * 91 + angle];

            is.read(raw, 0, 5 * 91);
            for (int radius = 0; radius < 5; radius++)
                for (int angle = 0; angle < 91; angle++)
                    aimSinTable[radius][angle] = raw[radius * 91 + angle];

            // Sprite offset tables, 16 signed bytes each
            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                smallOffsetX[i] = raw[i];

            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                smallOffsetY[i] = raw[i];

            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                mediumOffsetX[i] = raw[i];

            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                mediumOffsetY[i] = raw[i];

            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                muzzleOffsetX[i] = raw[i];

            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                muzzleOffsetY[i] = raw[i];

            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                largeOffsetX[i] = raw[i];

            is.read(raw, 0, 16);
            for (int i = 0; i < 16; i++)
                largeOffsetY[i] = raw[i];

            // Angle steps and item prices, 11 bytes each
            is.read(raw, 0, 11);
            for (int i = 0; i < 11; i++)
                angleSteps[i] = raw[i];

            is.read(raw, 0, 11);
            for (int i = 0; i < 11; i++)
                itemPrices[i] = raw[i];

            is.close();
        } catch (Exception exc) {
            // Missing or short data leaves the tables as they are
        }
    }

    // --- Persistence ---

    /** Open / create the "tankwars" RecordStore and load the saved stats. */
    private void loadRecordStore() {
        if (guard7 != SplashCanvas.guardValues[7]) {
            return;
        }
        try {
            recordStore = RecordStore.openRecordStore("tankwars", true);

            // A first run writes 29 default bytes as record 1: sound on, vibration off, 150 gold
            // and stage 0.
            if (recordStore.getNumRecords() == 0) {
                // First run: write defaults
                saveData[0] = 1;
                saveData[1] = 0;
                score     = 0;
                gold       = 150;
                highScore   = 0;
                saveData[14] = 0; saveData[15] = 0;
                saveData[16] = 0x14;
                saveData[17] = 0;
                packStats();
                recordStore.addRecord(saveData, 0, 29);
            } else {
                // Record 1 replaces saveData as a whole, so its length is that of the stored
                // record. Score, gold and high score are decoded big-endian.
                saveData = recordStore.getRecord(1);
                score  = ((saveData[2] & 0xff) << 24) | ((saveData[3] & 0xff) << 16)
                        | ((saveData[4] & 0xff) << 8)  |  (saveData[5] & 0xff);
                gold    = ((saveData[6] & 0xff) << 24) | ((saveData[7] & 0xff) << 16)
                        | ((saveData[8] & 0xff) << 8)  |  (saveData[9] & 0xff);
                highScore= ((saveData[10] & 0xff) << 24) | ((saveData[11] & 0xff) << 16)
                        | ((saveData[12] & 0xff) << 8)  |  (saveData[13] & 0xff);
            }

            recordStore.closeRecordStore();
        }
        catch (RecordStoreException rse) {
        }
    }

    /** Flush the current stats to the RecordStore. */
    public final void saveRecordStore() {
        if (guard4 != SplashCanvas.guardValues[4]) {
            return;
        }
        // Overwrites record 1 with the current 29 bytes after packing the three stats. Failures
        // are ignored so play continues.
        try {
            recordStore = RecordStore.openRecordStore("tankwars", true);
            packStats();
            recordStore.setRecord(1, saveData, 0, 29);
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e) {
        }
    }

    // --- Text utilities ---

    public final String[] splitString(String s, char delim) {
        if (guard6 != SplashCanvas.guardValues[6]) {
            return null;
        }
        char[] chars = s.toCharArray();
        ObjectList list = null;
        int start = 0;
        int i = 0;

        // Example: "a\nb" split on '\n' gives {"a", "b"}. Text with no delimiter comes back as one
        // element, and a trailing delimiter adds an empty last string.
        while (i < chars.length) {
            if (chars[i] == delim) {
                if (list == null) list = new ObjectList();
                list.add(new String(chars, start, i - start));
                start = i + 1;
            }
            i++;
        }

        if (list == null)
            return new String[]{ s };

        list.add(new String(chars, start, chars.length - start));
        String[] result = new String[list.size];
        return (String[]) list.toArray(result);
    }

    /**
     * Word-wrap text.
     * @param text  raw string
     * @param font  font used to measure the text
     * @param w1    first-line max width
     * @param w2    max width of the following lines
     */
    public final String[] wrapText(String text, Font font, int w1, int w2) {
        if (guard0 != SplashCanvas.guardValues[0]) {
            return null;
        }
        if (w1 <= 0 || w2 <= 0) {
            return new String[]{ text };
        }
        boolean hasNewline = text.indexOf('\n') != -1;
        int totalWidth = font.stringWidth(text);
        // Text no wider than the first-line width is returned as it is, or split at its newlines.
        if (totalWidth <= w1) {
            if (hasNewline) return splitString(text, '\n');
            return new String[]{ text };
        } else {
            ObjectList linesList = new ObjectList();

            if (!hasNewline) {
                wrapWords(text, font, totalWidth, w1, w2, linesList);
            } else {
                // Wrap each paragraph on its own
                char[] chars = text.toCharArray();
                int paraStart = 0;
                int lineWidth;

                for (int i = 0; i < chars.length; i++) {
                    // A paragraph ends at each newline, and the last one at the final character,
                    // which it includes.
                    if (chars[i] != '\n' && i != chars.length - 1) continue;

                    String s = null;
                    if (i == chars.length - 1)
                        s = new String(chars, paraStart, i + 1 - paraStart);
                    else
                        s = new String(chars, paraStart, i - paraStart);

                    if ((lineWidth = font.stringWidth(s)) <= w1) {
                        linesList.add(s);
                    } else {
                        wrapWords(s, font, lineWidth, w1, w2, linesList);
                    }
                    paraStart = i + 1;
                    // Only the first paragraph uses w1; every one after it uses w2.
                    w1 = w2; // later paragraphs use the second width
                }
            }

            String[] result = new String[linesList.size];
            return (String[]) linesList.toArray(result);
        }
    }

    /** Word-wrap a single run of text (no embedded newlines) into linesList. */
    public final void wrapWords(String text, Font font, int totalWidth, int w1, int w2, ObjectList linesList) {
        if (guard2 != SplashCanvas.guardValues[2]) {
            return;
        }
        try {
            char[] chars = text.toCharArray();
            // Estimated width per character times 100, padded by 10%: 600 px over 100 characters
            // gives 660.
            int charWidth = totalWidth * 110 / chars.length; // average width per char, with margin
            int i = 0;
            while (true) {
                int charsPerLine;
                int breakAt;
                // Example: w1 150 with 660 gives 150 * 100 / 660 = 22 characters per line.
                if ((breakAt = (charsPerLine = w1 * 100 / charWidth) + i) >= chars.length) {
                    linesList.add(new String(chars, i, chars.length - i));
                    return;
                }
                // try to break at the preceding blank
                while (chars[breakAt] != ' ') {
                    if (--breakAt < i) {
                        breakAt = charsPerLine + i;
                        break;
                    }
                }
                linesList.add(new String(chars, i, breakAt - i));
                // A space at the break is consumed; otherwise the next line starts at the cut
                // character.
                if (chars[breakAt] != ' ' && chars[breakAt] != '\t') {
                    i = breakAt;
                } else {
                    i = breakAt + 1;
                }
                w1 = w2;
            }
        }
        catch (ArithmeticException ae) {
        }
    }

    // --- Drawing helpers ---

    /** Render a word-wrapped multi-line paragraph starting at (5, y). */
    private void drawWrappedText(Graphics g, String text, int y) {
        if (guard1 != SplashCanvas.guardValues[1]) {
            return;
        }
        // Draws greedy lines at x 5, each the longest prefix ending before a space that still fits
        // screenWidth - 10.
        g.setColor(255, 255, 255);
        String remaining = new String(text);
        int blankIdx    = 0;
        int lineNum     = 0;
        int lineW       = screenWidth - 10;
        try {
            while (remaining != null) {
                if (font.stringWidth(remaining) <= lineW) {
                    // whole remainder fits on one line
                    g.drawString(remaining, 5, y + lineHeight * lineNum, 20);
                    return;
                }
                // advance to the last space that still fits within lineW
                int spaceSearch;
                // blankIdx walks through the spaces while the text before the next one still fits;
                // spaceSearch keeps the last space that did.
                do {
                    spaceSearch = blankIdx;
                } while ((blankIdx = remaining.indexOf(' ', spaceSearch + 1)) != -1
                        && font.substringWidth(remaining, 0, blankIdx) <= lineW);

                g.drawString(remaining.substring(0, spaceSearch), 5, y + lineHeight * lineNum, 20);
                remaining = remaining.substring(spaceSearch + 1);
                blankIdx = 0;
                lineNum++;
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /** Draw a message word-wrapped below the title line. */
    private void drawMessage(Graphics g, String msg) {
        if (guard1 != SplashCanvas.guardValues[1]) return;
        // Starts one line plus 7 px below the title.
        int startY = titleY + 5 + lineHeight + 2;
        drawWrappedText(g, msg, startY);
    }

    public final void repaintRegion(int x, int y, int width, int height) {
        if (guard0 != SplashCanvas.guardValues[0]) return;
        // Skips rectangles that are wholly off screen or empty. Otherwise it repaints and waits
        // with serviceRepaints, so a caller that then sleeps shows a finished frame.
        if (x >= screenWidth || y >= screenHeight || x + width <= 0 || y + height <= 0) return;
        if (width > 0 && height > 0) {
            repaint(x, y, width, height);
            serviceRepaints();
        }
    }
}
