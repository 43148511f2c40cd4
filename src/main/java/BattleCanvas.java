import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BattleCanvas extends Canvas implements Runnable {

    /* =====================================================================
     *  MIDlet / system interaction
     * ===================================================================== */
    public Player player2 = null;             // currently loaded sound player (or null)
    public Display display;                   // LCDUI display
    public TankWars game;                     // owning MIDlet
    public MenuScreen menuScreen;
    public InfoScreen infoScreen;
    public Timer timer;                       // shared game timer
    public boolean running = true;
    public boolean paused;
    public boolean exitRequested = false;
    public int state;                         // current game state
    public int previousState;
    public byte[] saveData = new byte[29];    // persistent settings; [1] enables vibration
    public int mapIndex;                      // selects the background tile set
    public static int powerBonus;             // added to every shot power
    public static int frameTick;
    public Image numberImage = null;          // digit strip used for damage numbers
    public Image backgroundImage;             // tiled map background
    public int screenWidth;                   // visible canvas width
    public int screenHeight;                  // visible canvas height
    public int menuIndex;
    public int menuTop;
    public int currentPlayer2;                // player whose damage is shown
    public int itemIndex;
    public int itemCount;
    public int scrollOffset;
    public int messageTime;
    public int blinkCount;
    public int pressedKey;

    /* =====================================================================
     *  Explosion debris
     * ===================================================================== */
    public int[][] arcX = new int[4][5];      // debris X offsets from the blast centre
    public int[][] arcY = new int[4][5];      // debris Y offsets from the blast centre

    public boolean homingLocked;              // true once a homing shot has turned toward its target
    public boolean[] alive2 = new boolean[2]; // whether each player was reached by the last blast
    public int[] damageDealt = new int[2];    // damage applied to each player this turn
    public int[] chosenWeapon = new int[2];   // 1 = damage doubled

    /* =====================================================================
     *  Saved clip rectangle
     * ===================================================================== */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;

    /* =====================================================================
     *  Images
     * ===================================================================== */
    public Image terrainImage;                // terrain layer drawn over the background
    public Image etcImage;
    public Image explosionImage;
    public Image bugBombImage;
    public Image explosionImage2;
    public byte[] terrainMask;                // terrain bitmap, one bit per pixel, 8 rows per byte

    /* =====================================================================
     *  Turn / camera state
     * ===================================================================== */
    public int cameraX;                       // horizontal scroll offset into the terrain
    public int cameraY;                       // vertical scroll offset into the terrain
    public int currentPlayer;                 // index of the active player (0 or 1)
    public int wind;                          // horizontal drift applied to unguided shots
    public int roundCount;
    public int turnCount;
    public int humanPlayer;
    public int[] aimAngles = new int[2];      // index into tankHealths per player
    public int[] selectedItems = new int[2];  // weapon selected by each player
    public int turnTimer;
    public int[] shotAngles = new int[2];     // launch angle per player (degrees)
    public int[] shotPowers = new int[2];     // launch power per player
    public int[] tankX = new int[2];          // X pixel of each tank (left edge)
    public int[] posY = new int[2];           // Y pixel of each tank (top edge)

    /* =====================================================================
     *  Projectile
     * ===================================================================== */
    public int flightTime;                    // ticks since launch
    public int baseX;                         // current shot X
    public int baseY;                         // current shot Y
    public int explosionTimer;                // previous shot X
    public int bombCount;                     // previous shot Y
    public int nextX;
    public int nextY;
    public int spriteIndex;                   // direction frame of the shot sprite
    public int nextSpriteIndex;
    public int launchX;
    public int launchY;
    public int hitPointX;                     // last pixel X where a collision was detected
    public int frameCounter;                  // last pixel Y where a collision was detected
    public int explosionStep;                 // explosion animation step
    public int animFrame2;
    public boolean aiming2;
    public boolean isExploding;
    public boolean hitTank;                   // true when the shot struck a tank
    public boolean fullRedraw = false;        // when true, the wind overlay is redrawn once
    public int explodingTank;                 // tank the explosion animation is centred on
    public int[] bombTimers;                  // X centre of each blast
    public int[] bombAngles;                  // Y centre of each blast
    public boolean[] bombActive;              // whether each blast slot is in use
    public int blastRadius;
    public static final int[] weaponDamage;
    public int viewHeight;                    // height of the visible play area
    public int groundTop;                     // world Y of the first terrain mask row
    public int bottomLimit;                   // world Y below which a shot is lost
    public int hudHeight;                     // HUD bar height at screen bottom
    public static final int[] tankHealths;
    public static int[] correctionTable;      // vertical drop per flight tick
    public static int[] sineTable;            // sine per degree, scaled
    public static int[] angleTable;           // tangent per degree, scaled by 1000
    public static int gate1 = 2997;
    public static int gate2 = 62318;
    public static int gate3 = 62318;
    public static int gate6 = 57466;
    public static int gate7 = 31005;

    /* =====================================================================
     *  Advances the shot by one tick, scrolls the camera after it and
     *  handles collisions and leaving the map.
     * ===================================================================== */
    public final void stepProjectile() {
        if (gate7 != SplashCanvas.keys[7]) return;
        // The old position is saved before baseX and baseY move on, so that rollWind can walk the
        // segment just flown, from (explosionTimer, bombCount) to (baseX, baseY).
        explosionTimer = baseX;
        bombCount = baseY;
        // The point shown this tick is the one computed on the previous tick. The nextX and nextY
        // computed below only take effect on the next call.
        baseX = nextX;
        baseY = nextY;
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
            // This aims at the point 7 px right of and 6 px below the target tank's top-left
            // corner. The flight then restarts from the current point at power 28 with flightTime
            // 0. homingLocked limits this to once per shot.
            shotAngles[currentPlayer] = angleTo(tankX[target] + 7 - baseX, posY[target] + 6 - baseY);
            launchX = baseX;
            launchY = baseY;
            shotPowers[currentPlayer] = 28;
            flightTime = 0;
        }
        int drift;
        if (homingLocked) {
            // Once homed, the shot ignores wind so the re-aimed path is not pushed off target.
            drift = 0;
        } else {
            drift = wind;
        }
        // flightTime is advanced before use, so the first point is already one tick from launch.
        // correctionTable needs an entry for every tick a shot can stay airborne; reading past its
        // end throws ArrayIndexOutOfBoundsException.
        flightTime++;
        int offsetX;
        int offsetY;
        int angle = shotAngles[currentPlayer];
        int power = shotPowers[currentPlayer] + powerBonus;
        // Each branch folds the angle into 0..90, so sineTable is only read at indices 0..90. The
        // angle must lie in 0..360, because anything outside gives a negative index.
        if (angle <= 90) {
            // Adding 1250 before dividing by 2500 rounds to nearest: a product of 3750 gives 2,
            // not 1. The wind term truncates toward zero: wind 3 at tick 10 adds 30 / 4 = 7 px,
            // and wind -3 subtracts 7.
            offsetX = (power * sineTable[90 - angle] * flightTime + 1250) / 2500 + drift * flightTime / 4;
            offsetY = (power * sineTable[angle] * flightTime + 1250) / 2500 - correctionTable[flightTime];
        } else if (angle <= 180) {
            offsetX = -(power * sineTable[90 - (180 - angle)] * flightTime + 1250) / 2500 + drift * flightTime / 4;
            offsetY = (power * sineTable[180 - angle] * flightTime + 1250) / 2500 - correctionTable[flightTime];
        } else if (angle <= 270) {
            offsetX = -(power * sineTable[90 - (angle - 180)] * flightTime + 1250) / 2500 + drift * flightTime / 4;
            offsetY = -(power * sineTable[angle - 180] * flightTime + 1250) / 2500 - correctionTable[flightTime];
        } else {
            offsetX = (power * sineTable[90 - (360 - angle)] * flightTime + 1250) / 2500 + drift * flightTime / 4;
            offsetY = -(power * sineTable[360 - angle] * flightTime + 1250) / 2500 - correctionTable[flightTime];
        }
        nextX = launchX + offsetX;
        // Screen Y grows downward, so an upward offset is subtracted.
        nextY = launchY - offsetY;
        int stepX = nextX - baseX;
        int stepY = nextY - baseY;
        nextSpriteIndex = directionIndex(stepX, stepY);
        // Moving right, the frame shown is capped at the new direction index. Moving left, it is
        // kept at or above it.
        if (stepX > 0) {
            if (spriteIndex > nextSpriteIndex) {
                spriteIndex = nextSpriteIndex;
            }
        } else if (stepX < 0 && spriteIndex < nextSpriteIndex) {
            spriteIndex = nextSpriteIndex;
        }

        // keep the shot inside the middle third of the view
        int screenX = baseX - cameraX;
        int screenY = baseY - cameraY;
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
        // Rising shots are held below the top third of the view and falling ones above the lower
        // third. cameraY stays within 0..bottomLimit - viewHeight.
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
        // Mode 1 tests tanks and terrain along the segment just flown. Any hit ends the flight
        // here, so the map-bounds test below runs only for a clear path.
        if ((collision = rollWind(1)) != 0) {
            stopTimers();
            dispatchAction();
            return;
        }
        // While fullRedraw is false, the HUD strip at the bottom is left out of the repaint.
        if (baseY <= bottomLimit && baseX >= 0 && baseX < 296) {
            if (fullRedraw) {
                repaintRegion(0, 0, screenWidth, screenHeight);
                return;
            }
            repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
            return;
        }
        // The shot left the map sideways or fell below bottomLimit. The turn passes without a
        // blast, after the last position is drawn.
        stopTimers();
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
        if (gate2 != SplashCanvas.keys[2]) return 0;
        int index;
        if (dx > 0) {
            if (dy < 0) {
                long ratio;
                if ((ratio = -1000 * dy / dx) >= angleTable[0] && ratio < angleTable[11]) {
                    index = 4;
                } else if (ratio >= angleTable[11] && ratio < angleTable[34]) {
                    index = 3;
                } else if (ratio >= angleTable[34] && ratio < angleTable[56]) {
                    index = 2;
                } else if (ratio >= angleTable[56] && ratio < angleTable[79]) {
                    index = 1;
                } else {
                    index = 0;
                }
            } else if (dy == 0) {
                index = 4;
            } else {
                long ratio;
                if ((ratio = 1000 * dy / dx) >= angleTable[0] && ratio < angleTable[11]) {
                    index = 4;
                } else if (ratio >= angleTable[11] && ratio < angleTable[34]) {
                    index = 5;
                } else if (ratio >= angleTable[34] && ratio < angleTable[56]) {
                    index = 6;
                } else if (ratio >= angleTable[56] && ratio < angleTable[79]) {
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
            if ((ratio = 1000 * dy / dx) >= angleTable[0] && ratio < angleTable[11]) {
                index = 12;
            } else if (ratio >= angleTable[11] && ratio < angleTable[34]) {
                index = 13;
            } else if (ratio >= angleTable[34] && ratio < angleTable[56]) {
                index = 14;
            } else if (ratio >= angleTable[56] && ratio < angleTable[79]) {
                index = 15;
            } else {
                index = 0;
            }
        } else if (dy == 0) {
            index = 12;
        } else {
            long ratio;
            if ((ratio = -1000 * dy / dx) >= angleTable[0] && ratio < angleTable[11]) {
                index = 12;
            } else if (ratio >= angleTable[11] && ratio < angleTable[34]) {
                index = 11;
            } else if (ratio >= angleTable[34] && ratio < angleTable[56]) {
                index = 10;
            } else if (ratio >= angleTable[56] && ratio < angleTable[79]) {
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
    public final int rollWind(int mode) {
        if (gate7 != SplashCanvas.keys[7]) return 0;
        if (isExploding && mode == 0) {
            return 0;
        }

        int endX = explosionTimer;
        int endY = bombCount;
        // The walk starts at the previous point (endX, endY) and stops on reaching the current
        // point (startX, startY). The starting pixel itself is never tested.
        int startX = baseX; // snapshot of current flight point
        int startY = baseY;

        int dx = Math.abs(startX - endX);
        int dy = Math.abs(startY - endY);

        int sx = (startX - endX) > 0 ? 1 : -1;
        int sy = (startY - endY) > 0 ? 1 : -1;

        // Bresenham's decision terms step the dominant axis on every pass. On an axis with no
        // movement, the zero increment keeps that axis fixed even though its step is -1.
        int pA, pB, inc1;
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
            // If the previous and current points are equal, the walk returns 0 at once.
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

            if (y >= bottomLimit) {
                return 0;
            }

            // This test must come before the mask lookup, because each mask row is exactly 296
            // bytes and x must stay inside it.
            if (x < 0 || x >= 296) {
                return 0;
            }

            // Pixels above groundTop skip both the tank and the terrain tests.
            if (y < groundTop) continue;

            // Mode 0 tests terrain only, 1 tanks and terrain, 2 tanks only, and 3 terrain plus
            // every tank except the shooter's.
            if (mode != 0) {
                // The other player is visited before the shooter, so where both tanks overlap the
                // opponent is reported.
                for (int playerIdx = currentPlayer + 1; playerIdx < currentPlayer + 3; ++playerIdx) {
                    int k = playerIdx % 2;
                    // The shot hitbox spans x tankX+1..tankX+13 on rows posY+11 and posY+12 only.
                    // The walk visits every row it crosses, so a segment passing through those
                    // rows inside that span is always caught.
                    if ((mode < 3 || currentPlayer != k) && x >= tankX[k] + 1 && x <= tankX[k] + 15 - 2
                            && (y == posY[k] + 13 - 1 || y == posY[k] + 13 - 2)) {
                        this.hitPointX = x;
                        this.frameCounter = y;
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

        this.hitPointX = x;
        this.frameCounter = y;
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
        if (gate1 != SplashCanvas.keys[1]) return;
        // Both totals are reset on each call, so they cover only the blasts in [from, to).
        damageDealt[0] = damageDealt[1] = 0;
        alive2[0] = false;
        alive2[1] = false;
        for (int i = from; i < to; i = (int) ((long) i + 1L)) {
            if (!bombActive[i])
                continue;
            for (int k = 0; k < 2; k = (int) ((long) k + 1L)) {
                // Distance is measured to the tank's bottom middle (tankX+7, posY+12), not to the
                // point a homing shot aims at.
                int dx = (bombTimers[i] - (tankX[k] + 7)) * (bombTimers[i] - (tankX[k] + 7));
                int dy = (bombAngles[i] - (posY[k] + 13 - 1)) * (bombAngles[i] - (posY[k] + 13 - 1));
                int dmg1 = 0;
                int scale = (blastRadius * 2 + 1) / 5 + 1;
                // Example: blastRadius 12 gives scale 6, so falloff ends at squared distance 300.
                // A squared distance of 90 gives 90 / 30 = 3, and damage 70. The result is always
                // a multiple of 10, up to 100.
                if (dx + dy < 5 * scale * 10) {
                    long _t = dx + dy;
                    long _d = (long) (5 * scale);
                    dmg1 = (int) (10L * (10L - (_t / _d)));
                }
                if (dmg1 <= 0)
                    continue;
                // Multiplying before dividing keeps precision in integer maths. Every blast uses
                // the current player's weapon and doubling flag, and the loop over k applies them
                // to the shooter's own tank too. A zero entry in tankHealths throws
                // ArithmeticException.
                int raw1 = weaponDamage[selectedItems[currentPlayer]] * (int) dmg1 / tankHealths[(int) aimAngles[k]];
                if (chosenWeapon[currentPlayer] == 1) {
                    raw1 = (int) ((long) raw1 * 2L); // doubled damage
                }
                long _s1 = (long) damageDealt[k];
                long _a1 = (long) raw1;
                damageDealt[k] = (int) (_s1 + _a1);
                alive2[k] = true;
            }
        }
    }

    /* =====================================================================
     *  Draws the damage taken by currentPlayer2 above its tank, followed
     *  by the symbol at offset 66 of the digit strip.
     * ===================================================================== */
    private synchronized void drawNumbers(Graphics graphics) {
        if (gate1 != SplashCanvas.keys[1]) return;
        int player = this.currentPlayer2;
        // Only the lowest three digits are shown. Zero damage still draws "0" and the symbol.
        int hundreds = damageDealt[player] / 100 % 10;
        int tens = damageDealt[player] / 10 % 10;
        int ones = damageDealt[player] % 10;
        // Digits are 6 px cells in the strip, with digit d at x = d * 6. The groups are 24, 18 and
        // 12 px wide and sit 12 px above the tank top.
        int topY = posY[player] - cameraY - 12;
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
        if (gate3 != SplashCanvas.keys[3])
            return;
        // Debris uses the same ballistic formula as a shot, without wind. Positive arcY is upward,
        // so drawing subtracts it. Angles must stay in 0..360 for the sineTable lookups.
        int[] speeds = new int[4];
        int[] angles = new int[4];
        for (int index = 0; index < 4; index++) {
            if (index < 2) {
                speeds[index] = 30 - this.randomBelow(15);
            } else {
                speeds[index] = 30 - this.randomBelow(15);
            }
            // Each of the four pieces starts from its own base angle, 70, 110, 200 or 340, moved
            // away from it by randomBelow(50).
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
                if (angles[projIdx] <= 90) {
                    // At step 0 the offset is (0, -correctionTable[0]).
                    arcX[projIdx][step] = (speeds[projIdx] * sineTable[90 - angles[projIdx]] * step + 1250) / 2500;
                    arcY[projIdx][step] = (speeds[projIdx] * sineTable[angles[projIdx]] * step + 1250) / 2500 - correctionTable[step];
                } else if (angles[projIdx] <= 180) {
                    arcX[projIdx][step] = -(speeds[projIdx] * sineTable[90 - (180 - angles[projIdx])] * step + 1250) / 2500;
                    arcY[projIdx][step] = (speeds[projIdx] * sineTable[180 - angles[projIdx]] * step + 1250) / 2500 - correctionTable[step];
                } else if (angles[projIdx] <= 270) {
                    arcX[projIdx][step] = -(speeds[projIdx] * sineTable[90 - (angles[projIdx] - 180)] * step + 1250) / 2500;
                    arcY[projIdx][step] = -(speeds[projIdx] * sineTable[angles[projIdx] - 180] * step + 1250) / 2500 - correctionTable[step];
                } else {
                    arcX[projIdx][step] = (speeds[projIdx] * sineTable[90 - (360 - angles[projIdx])] * step + 1250) / 2500;
                    arcY[projIdx][step] = -(speeds[projIdx] * sineTable[360 - angles[projIdx]] * step + 1250) / 2500 - correctionTable[step];
                }
            }
        }
    }

    /* =====================================================================
     *  Explosion visual
     *  Steps through the explosion animation, vibrates the device when
     *  enabled and the exploding tank is humanPlayer, then ends the round.
     *
     *    steps 0-2   wait 100ms each
     *    steps 3-12  wait  50ms each
     * ===================================================================== */
    private void playExplosion() {
        if (gate1 != SplashCanvas.keys[1]) return;
        // This runs on the calling thread and blocks for 3 * 100 + 10 * 50 + 250 = 1050 ms.
        // explosionStep ends at 12.
        stopTasks();
        playSound(4);
        explosionStep = 0;
        repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
        sleepMillis(100);
        explosionStep++;
        repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
        sleepMillis(100);
        if (saveData[1] == 1 && explodingTank == humanPlayer) {
            // Vibration starts after the second frame, only when saveData[1] is 1 and the tank is
            // humanPlayer's.
            display.vibrate(300);
        }
        explosionStep++;
        repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
        sleepMillis(100);
        for (int i = 0; i < 10; i++) {
            explosionStep++;
            repaintRegion(0, 0, screenWidth, screenHeight - hudHeight);
            sleepMillis(50);
        }
        sleepMillis(250);
        finishRound();
    }

    /* =====================================================================
     *  Redraws the tiled background and terrain inside a rectangle,
     *  clipped above the HUD.
     * ===================================================================== */
    private void drawBackground(Graphics g, int x, int y, int width, int height) {
        if (gate2 != SplashCanvas.keys[2]) return;
        saveClip(g);
        if (y < screenHeight - hudHeight) {
            // The clip is cut at the HUD's top edge. For example, with screenHeight 208, a 20 px
            // HUD and y 180, a 27 px tall request is clipped to 8 px.
            if (y + height > screenHeight - hudHeight) {
                g.setClip(x, y, width, screenHeight - hudHeight - y);
            } else {
                g.setClip(x, y, width, height);
            }
            try {
                // The image is loaded once. A failed load leaves it null, so loading is tried
                // again on the next call, while the terrain is still drawn.
                if (this.backgroundImage == null) {
                    this.backgroundImage = Image.createImage("/map_color1_" + (mapIndex % 5 + 1) + ".png");
                }
                for (int tileX = 0; tileX < width; tileX += 32) {
                    for (int tileY = 0; tileY < height; tileY += 32) {
                        drawImageSafe(g, this.backgroundImage, x + tileX, y + tileY, 20);
                    }
                }
            } catch (Exception ex) {
            }
            // Terrain is drawn at world offset so that it scrolls with the camera.
            drawImageSafe(g, terrainImage, -cameraX, groundTop - cameraY, 20);
        }
        restoreClip(g);
    }

    private void drawTerrain(Graphics g) {
        if (gate6 != SplashCanvas.keys[6]) return;
        // drawBackground saves again into the same clipX..clipHeight fields. Restoring here still
        // works because the clip does not change between the two saves.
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
        if (gate3 != SplashCanvas.keys[3]) return;
        try {
            g.drawImage(img, x, y, anchor);
        } catch (Exception ex) {
        }
    }

    /* =====================================================================
     *  Draws the current step of the explosion around explodingTank:
     *  three flash frames, then debris flying along arcX / arcY.
     * ===================================================================== */
    private void drawTankAnimation(Graphics g) {
        if (gate3 != SplashCanvas.keys[3]) return;
        // The effect is centred 7 px right of and 6 px below the tank's top-left corner.
        int effX = tankX[explodingTank] + 7 - cameraX;
        int effY = posY[explodingTank] + 6 - cameraY;

        g.setClip(0, 0, screenWidth, screenHeight - hudHeight);
        // Steps 0..2 show flash frames at source x 0, 27 and 54. Only step 0 clears the whole area
        // first; step 1 draws over step 0.
        if (explosionStep == 0) {
            drawTerrain(g);
            paintSky(g);
            drawClippedImageAboveBar(g, explosionImage2, effX - 13, effY - 13, 27, 27, 0, 0);
            return;
        }
        if (explosionStep == 1) {
            drawClippedImageAboveBar(g, explosionImage2, effX - 13, effY - 13, 27, 27, 27, 0);
            return;
        }
        if (explosionStep == 2) {
            drawBackground(g, effX - 13, effY - 13, 27, 27);
            paintSky(g);
            drawClippedImageAboveBar(g, explosionImage2, effX - 13, effY - 13, 27, 27, 54, 0);
            return;
        }
        // frameNum runs 0..9. The erase loop clears arc steps frameNum-5..frameNum-1, the
        // positions drawn last frame. The draw loop shows steps frameNum-4..frameNum, capped at 4.
        // At frameNum 9 nothing is drawn and step 4 is erased, which clears the last debris.
        int frameNum = explosionStep - 3;
        int firstStep = frameNum - 5;
        int lastStep = firstStep + 5;
        // This erases last frame's centre puff: lift 4 after frameNum 0 and lift 10 after frameNum
        // 2.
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
        paintSky(g);
        int spriteFrame = 4;
        // The sprite frame equals the piece's age in frames (lastStep - step), never below 2. For
        // example, at frameNum 6, steps 2, 3 and 4 use frames 4, 3 and 2.
        for (int step = lastStep - 4; step <= lastStep && step < 5; step++) {
            if (step < 0) {
                if (spriteFrame > 2) {
                    spriteFrame--;
                }
            } else {
                for (int bombIdx = 0; bombIdx < 4; bombIdx++) {
                    drawClippedImageAboveBar(g, explosionImage2,
                        effX + arcX[bombIdx][step] - 9,
                        effY - arcY[bombIdx][step] - 9, 18, 18,
                        spriteFrame * 18, 27);
                }
                if (frameNum <= 2) {
                    int lift;
                    if (frameNum == 0) {
                        lift = 4;
                    } else {
                        lift = 10;
                    }
                    // The centre puff uses frames 3..5 (x 81, 108, 135) and rises 4 px, then 10
                    // px.
                    drawClippedImageAboveBar(g, explosionImage2,
                        effX - 13, effY - 13 - lift, 27, 27, (frameNum + 3) * 27, 0);
                }
                if (spriteFrame > 2) {
                    spriteFrame--;
                }
            }
        }
    }

    private void drawCursor(Graphics g) {
        if (gate1 != SplashCanvas.keys[1]) return;
        drawTerrain(g);
        paintSky(g);
        // The wind overlay is painted once, and clearing the flag here ends stepProjectile's
        // full-screen repaints.
        if (fullRedraw) {
            paintWind(g);
            fullRedraw = false;
        }

        if (chosenWeapon[currentPlayer] == 1) {
            drawClippedImageAboveBar(g, etcImage,
                                     baseX - cameraX - 11, baseY - cameraY - 11, 22, 22,
                                     animFrame2 % 5 * 22, 0);
        }
        if (selectedItems[currentPlayer] == 4) {
            drawClippedImageAboveBar(g, explosionImage, baseX - cameraX - 4, baseY - cameraY - 4,
                                     9, 9, animFrame2 * 9, 0);
            return;
        }
        // Aiming sprites take 4 frames of 12 px per direction. The other sprites start at x 96
        // with 3 frames per direction, so for spriteIndex 2 and animFrame2 1 the source x is 96 +
        // 72 + 12 = 180. animFrame2 must stay below 4 and 3 respectively to stay in its
        // direction's block.
        if (aiming2) {
            drawClippedImageAboveBar(g, bugBombImage, baseX - cameraX - 5, baseY - cameraY - 5,
                                     12, 12, spriteIndex * 48 + animFrame2 * 12, 0);
            return;
        }
        drawClippedImageAboveBar(g, bugBombImage, baseX - cameraX - 5, baseY - cameraY - 5,
                                 12, 12, 96 + spriteIndex * 36 + animFrame2 * 12, 0);
    }

    private boolean checkTankHit(int x, int y) {
        if (gate2 != SplashCanvas.keys[2]) return false;
        // This box is wider than rollWind's: x tankX..tankX+15, rows posY+11..posY+13, with the
        // opponent tested first. The hit point recorded is baseX/baseY, not the x/y passed in.
        for (int playerIdx = currentPlayer + 1; playerIdx < currentPlayer + 3; ++playerIdx) {
            int k = playerIdx % 2;
            if (x >= tankX[k] && x <= tankX[k] + 15 && y >=
                posY[k] + 13 - 2 &&
                y <=
                posY[k] + 13) {
                isExploding = false;
                hitTank = true;
                hitPointX = baseX;
                frameCounter = baseY;
                state = 33;
                resolveShot();
                return true;
            }
        }
        return false;
    }
}
