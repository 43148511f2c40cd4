import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BattleCanvas extends Canvas implements Runnable {
    public Player player = null;
    public Display display;
    public GameMenu menu;
    public GameStore store;
    public Timer timer;
    public boolean paused = false;
    public boolean firstShow = true;
    public boolean ended = false;
    public int state;
    public int previousState;
    public byte[] saveData = new byte[29];
    public int bonus2;
    public static String[] texts;
    public static int stage;
    public Image circleImage;
    public Image backgroundImage;
    public int screenWidth;
    public int screenHeight;
    public int menuIndex;
    public int damagedPlayer;
    public int scrollOffset;
    public int groundY;
    public int cursorX;
    public int gameState;
    public int round;
    public int selectedWeapon;
    public int counter;
    public int tick;
    public int nextState;
    public int savedState;
    public boolean shotFired;
    public boolean repeatTurn;
    public boolean[] alive2 = new boolean[2];
    public int[] damageDealt = new int[2];
    public int[] chosenWeapon = new int[2];
    public Image etcImage;
    public Image bombImage;
    public Image carpetBombImage;
    public Image explosionImage2;
    /**
     * 296 bytes per eight-row band from groundTop down, one bit per pixel.
     */
    public byte[] heightMap;
    public int cameraX;
    public int cameraY;
    public int currentPlayer;
    public int coins;
    public int fuel;
    public int fireDelay;
    public int opponent;
    public int[] health = new int[2];
    public int[] aimAngles = new int[2];
    public int[] selectedItems = new int[2];
    public int activePlayer;
    public int aimAngle;
    public int[] angles = new int[2];
    public int[] prevAngles = new int[2];
    public int[] cash = new int[2];
    public int[] energyLevels = new int[2];
    public int[] ammo = new int[2];
    public int[] tankX = new int[2];
    public int[] posY = new int[2];
    public int bonus;
    public int animFrame5;
    public int animFrame6;
    public int shotXPrev;
    public int shotYPrev;
    public int shotCount;
    public int dropX;
    public int dropOriginY;
    public int hitPointX;
    public int frameCounter;
    public int animStep;
    public int animFrame3;
    public boolean aiming2;
    public boolean confirmDialogOpen;
    public boolean isExploding;
    public boolean isShaking;
    public boolean isHit;
    public boolean hitTank;
    public boolean fullRedraw = false;
    public int activeTankIndex;
    // Centres of the blasts of the current shot (up to five).
    public int[] blastX;
    public int[] blastY;
    public boolean[] bombActive;
    public int blastRadius;
    public int blastMode;
    /**
     * Per player, the count held of each item 0..9.
     */
    public int[][] itemCounts = new int[2][10];
    public int viewHeight;
    public int groundTop;
    public int bottomLimit;
    public int hudHeight;
    public static final int[] ammoTable;
    public static int[] fallSteps;
    public static int[] sineTable;
    // Bit masks of the crater shapes, one per blast size.
    public static byte[] flagsL;
    public static byte[] flagsM;
    public static byte[] flagsN;
    public static byte[] flagsO;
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
     * Rolls the projectile along the ground from the impact point (hitPointX, frameCounter), one
     * pixel per 40 ms frame, until it explodes, leaves the world or runs out of steps. animFrame5
     * and animFrame6 hold its world x and y while it moves; shotCount is the direction, 1 for left
     * and 0 for right.
     */
    private void simulateFlight() {
        if (guard0 != SplashCanvas.guardValues[0]) {
            return;
        }
        int moved = 0;
        int bounces = 0;
        this.animFrame5 = this.hitPointX;
        this.animFrame6 = this.frameCounter;
        int spin;
        if (this.selectedItems[this.currentPlayer] == 4) {
            spin = this.bonus;
        } else {
            spin = 0;
        }

        if (this.checkTankHit(this.animFrame5, this.animFrame6)) {
            return;
        }

        // Item 5 heads left when it lands more than 7 px right of the other tank, else right;
        // other items roll away from the shooter.
        if (this.selectedItems[this.currentPlayer] == 5) {
            int other;
            if (this.currentPlayer == 0) {
                other = 1;
            } else {
                other = 0;
            }

            if (this.animFrame5 > this.tankX[other] + 7) {
                this.shotCount = 1;
            } else {
                this.shotCount = 0;
            }
        } else if (this.animFrame5 > this.tankX[this.currentPlayer]) {
            this.shotCount = 0;
        } else {
            this.shotCount = 1;
        }

        int steps = 0;
        int maxSteps;
        if (this.selectedItems[this.currentPlayer] == 5) {
            maxSteps = 45;
        } else {
            maxSteps = 60;
        }

        // Item 5 rolls at most 45 steps, others 60; running out explodes the shot below the loop.
        for (int step = 0; step < maxSteps; step++) {
            long startTime = System.currentTimeMillis();
            int dx = 0;
            int dy = 0;
            // The camera jumps 40 px once the shot is within 20 px of a view edge, clamped to
            // 0..296-screenWidth, 296 being the world width.
            if (this.animFrame5 - this.cameraX < 20 && this.cameraX != 0) {
                this.cameraX -= 40;
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                }
            } else if (this.animFrame5 - this.cameraX > this.screenWidth - 20 && this.cameraX != 296 - this.screenWidth) {
                this.cameraX += 40;
                if (this.cameraX >= 296 - this.screenWidth) {
                    this.cameraX = 296 - this.screenWidth;
                }
            }

            if (this.shotCount == 1) {
                this.animFrame5--;
                if (this.selectedItems[this.currentPlayer] == 4) {
                    // Spin frames run 0..15; rolling left mirrors them as 15 - spin%16, so spin 3
                    // shows frame 12.
                    this.animFrame3 = 15 - spin % 16;
                }
            } else {
                this.animFrame5++;
                if (this.selectedItems[this.currentPlayer] == 4) {
                    this.animFrame3 = spin % 16;
                }
            }

            // Leaving the 296-px world ends the turn with no blast.
            if (this.animFrame5 < 0 || this.animFrame5 >= 296) {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
                this.nextTurn();
                return;
            }

            int slope = this.checkCollision(this.animFrame5, this.animFrame6, 2);
            int minSlope;
            if (this.selectedItems[this.currentPlayer] == 5) {
                minSlope = -5;
            } else {
                minSlope = -2;
            }

            if (slope < minSlope) {
                // Too steep: turn around, and explode after three bounces in a row.
                if (++bounces == 3) {
                    this.hitPointX = this.animFrame5;
                    this.frameCounter = this.animFrame6;
                    this.isExploding = false;
                    this.hitTank = true;
                    this.state = 33;
                    this.resolveShot();
                    return;
                }

                // Reflecting spin keeps the shown frame the same across the turn-around, since the
                // other direction reads it unmirrored.
                if (this.shotCount == 1) {
                    this.animFrame5++;
                    this.shotCount = 0;
                    if (this.selectedItems[this.currentPlayer] == 4) {
                        spin = 15 - spin % 16;
                    }
                } else {
                    this.animFrame5--;
                    this.shotCount = 1;
                    if (this.selectedItems[this.currentPlayer] == 4) {
                        spin = 15 - spin % 16;
                    }
                }

                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
                long now = System.currentTimeMillis();
                int elapsed;
                // Each frame is padded to 40 ms; a frame that already took longer is not delayed
                // further.
                if ((elapsed = (int)(now - startTime)) < 40) {
                    this.sleepFrame(40 - elapsed);
                }
            } else {
                bounces = 0;
                // While aiming2 is set the projectile drops 4 px per frame, the camera following,
                // until it passes bottomLimit; the turn then ends without a blast.
                if (this.aiming2) {
                    while (this.animFrame6 - 8 + 4 < this.bottomLimit) {
                        long fallStart = System.currentTimeMillis();
                        this.animFrame6 += 4;
                        if (this.cameraY + 4 < this.bottomLimit - this.viewHeight) {
                            this.cameraY += 4;
                        }

                        spin++;
                        if (this.selectedItems[this.currentPlayer] == 5) {
                            this.animFrame3 = spin % 4;
                        } else if (this.shotCount == 1) {
                            this.animFrame3 = 15 - spin % 16;
                        } else {
                            this.animFrame3 = spin % 16;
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

                // slope is the height change to the next ground pixel. A drop of up to 8 px is
                // taken in one step; a larger one is animated a pixel at a time, with a tank-hit
                // check on each.
                int landingY = this.animFrame6 + slope;
                if (slope > 8) {
                    if (this.cameraY != this.bottomLimit - this.viewHeight) {
                        this.cameraY += slope;
                        if (this.cameraY > this.bottomLimit - this.viewHeight) {
                            this.cameraY = this.bottomLimit - this.viewHeight;
                        }
                    }

                    if (this.selectedItems[this.currentPlayer] == 5) {
                        this.animFrame3 = -1;
                    }

                    this.aiming2 = true;

                    for (; slope > 0; slope--) {
                        startTime = System.currentTimeMillis();
                        this.animFrame6++;
                        if (this.checkTankHit(this.animFrame5, this.animFrame6)) {
                            return;
                        }

                        spin++;
                        if (this.selectedItems[this.currentPlayer] == 5) {
                            this.animFrame3 = spin % 4;
                        } else if (this.shotCount == 1) {
                            this.animFrame3 = 15 - spin % 16;
                        } else {
                            this.animFrame3 = spin % 16;
                        }

                        this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
                        long now = System.currentTimeMillis();
                        int elapsed;
                        if ((elapsed = (int)(now - startTime)) < 40) {
                            this.sleepFrame(40 - elapsed);
                        }
                    }

                    this.aiming2 = false;
                    step -= slope;
                }

                this.animFrame6 = landingY;
                if (this.checkTankHit(this.animFrame5, this.animFrame6)) {
                    return;
                }

                spin++;
                if (this.selectedItems[this.currentPlayer] == 5) {
                    this.animFrame3 = spin % 3;
                }
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);

                long now = System.currentTimeMillis();
                int elapsed;
                if ((elapsed = (int)(now - startTime)) < 40) {
                    this.sleepFrame(40 - elapsed);
                }
            }
        }

        // Running out of steps explodes the shot where it stopped.
        this.hitPointX = this.animFrame5;
        this.frameCounter = this.animFrame6;
        this.isExploding = false;
        this.hitTank = true;
        this.state = 33;
        this.resolveShot();
    }

    /**
     * Draws the dropped shot. While groundY is 0 or 1 it shows the launch flash at the target,
     * using 18x17 frames of explosionImage2 at row 45. Later it draws item 11 as one bomb and
     * other items as three bombs 16 px apart. When chosenWeapon is 1, an etcImage overlay cycles
     * five 22-px frames; bonus 7 gives x 44.
     */
    private void paintProjectile(Graphics graphics) {
        if (guard1 != SplashCanvas.guardValues[1]) {
            return;
        }
        this.paintSky(graphics);
        this.paintWind(graphics);
        if (this.fullRedraw) {
            this.paintAim(graphics);
            this.fullRedraw = false;
        }

        if (this.groundY <= 1) {
            this.drawClippedImageAboveBar(graphics, this.explosionImage2, this.hitPointX - this.cameraX - 9, this.frameCounter - this.cameraY - 8, 18, 17, this.groundY * 18, 45);
        } else {
            if (this.bonus > 0) {
                if (this.chosenWeapon[this.currentPlayer] == 1) {
                    this.drawClippedImageAboveBar(graphics, this.etcImage, this.animFrame5 - this.cameraX - 11, this.animFrame6 - this.cameraY - 11, 22, 22, this.bonus % 5 * 22, 0);
                }

                if (this.selectedItems[this.currentPlayer] == 11) {
                    this.drawClippedImageAboveBar(graphics, this.bombImage, this.animFrame5 - this.cameraX - 3, this.animFrame6 - this.cameraY - 10, 8, 12, 30, 0);
                } else {
                    this.drawClippedImageAboveBar(graphics, this.carpetBombImage, this.animFrame5 - this.cameraX - 3, this.animFrame6 - this.cameraY - 8, 7, 10, 40, 0);
                    this.drawClippedImageAboveBar(graphics, this.carpetBombImage, this.animFrame5 - this.cameraX - 3 - 16, this.animFrame6 - this.cameraY - 8, 7, 10, 40, 0);
                    this.drawClippedImageAboveBar(graphics, this.carpetBombImage, this.animFrame5 - this.cameraX - 3 + 16, this.animFrame6 - this.cameraY - 8, 7, 10, 40, 0);
                    if (this.chosenWeapon[this.currentPlayer] == 1) {
                        this.drawClippedImageAboveBar(graphics, this.etcImage, this.animFrame5 - this.cameraX - 16 - 11, this.animFrame6 - this.cameraY - 11, 22, 22, this.bonus % 5 * 22, 0);
                        this.drawClippedImageAboveBar(graphics, this.etcImage, this.animFrame5 - this.cameraX + 16 - 11, this.animFrame6 - this.cameraY - 11, 22, 22, this.bonus % 5 * 22, 0);
                    }
                }
            }

        }
    }

    /**
     * Drops a bomb from the top of the map onto hitPointX. First come two 100 ms flash frames
     * (groundY 0 and 1). Then comes a fall in which bonus indexes fallSteps for the distance below
     * dropOriginY. fallSteps must reach past bottomLimit before bonus runs off its end, since a
     * hit or leaving the bottom are the only exits.
     */
    private void launchShot() {
        if (guard5 != SplashCanvas.guardValues[5]) {
            return;
        }
        this.groundY = 0;
        while (this.groundY < 2) {
            this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
            this.sleepFrame(100);
            ++this.groundY;
        }

        this.cameraY = 0;
        this.bonus = 0;
        this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
        this.sleepFrame(100);
        this.dropX = this.animFrame5 = this.hitPointX;
        this.animFrame6 = 0;
        this.dropOriginY = 0;
        // Item 6 drops as 11 and any other item as 12; both are turned back after the shot.
        if (this.selectedItems[this.currentPlayer] == 6) {
            this.selectedItems[this.currentPlayer] = 11;
        } else {
            this.selectedItems[this.currentPlayer] = 12;
        }

        this.loadBombImage();

        while (true) {
            this.shotXPrev = this.animFrame5;
            this.shotYPrev = this.animFrame6;
            ++this.bonus;
            int fall = fallSteps[this.bonus];
            this.animFrame6 = this.dropOriginY + fall;
            int dx = 0;
            int dy = 0;
            int screenY = this.animFrame6 - this.cameraY;
            int maxCameraY = this.bottomLimit - this.viewHeight;
            // Keep the falling bomb in the lower half of the view.
            if (screenY > this.viewHeight / 2 && this.cameraY < maxCameraY) {
                // For viewHeight 100 and the bomb 70 px down the view, the camera moves 20 px,
                // capped at bottomLimit - viewHeight.
                int shift = screenY - this.viewHeight / 2;
                if (this.cameraY + shift <= maxCameraY) {
                    this.cameraY += shift;
                } else {
                    this.cameraY = maxCameraY;
                }
            }

            int hit;
            // A non-zero result from rollWind(1) ends the fall with a blast.
            if ((hit = this.rollWind(1)) != 0) {
                this.isExploding = false;
                this.hitTank = true;
                this.state = 33;
                this.resolveShot();
                return;
            }

            if (this.animFrame6 > this.bottomLimit) {
                this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
                this.nextTurn();
                return;
            }

            this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
            this.sleepFrame(100);
        }
    }

    private void carveTerrain(int index) {
        if (guard7 != SplashCanvas.guardValues[7]) {
            return;
        }

        for (int x = this.blastX[index] - this.blastRadius; x < this.blastX[index] + this.blastRadius + 1; x++) {
            if (x >= 0) {
                for (int y = this.blastY[index] - this.blastRadius; y < this.blastY[index] + this.blastRadius + 1; y++) {
                    if (y >= this.groundTop && y <= this.bottomLimit - 1) {
                        // The mask is a (2r+1)-wide square packed eight rows per byte: byte
                        // (2r+1)*(dy/8)+dx, bit dy%8, with dx and dy measured from its top-left
                        // corner. For r = 2 the width is 5, so dx = 4, dy = 3 reads bit 3 of byte
                        // 4. Each mask must match the radius resolveShot sets for the same item.
                        int bit = 0;
                        switch (this.selectedItems[this.currentPlayer]) {
                            case 0:
                                bit |= flagsL[(this.blastRadius * 2 + 1) * ((y - this.blastY[index] + this.blastRadius) / 8) + x - this.blastX[index] + this.blastRadius] & 1 << (y - this.blastY[index] + this.blastRadius) % 8;
                                break;

                            case 1:
                            case 2:
                            case 10:
                                bit |= flagsN[(this.blastRadius * 2 + 1) * ((y - this.blastY[index] + this.blastRadius) / 8) + x - this.blastX[index] + this.blastRadius] & 1 << (y - this.blastY[index] + this.blastRadius) % 8;
                                break;

                            case 3:
                            case 5:
                            case 7:
                            case 8:
                            case 9:
                            case 12:
                                bit |= flagsM[(this.blastRadius * 2 + 1) * ((y - this.blastY[index] + this.blastRadius) / 8) + x - this.blastX[index] + this.blastRadius] & 1 << (y - this.blastY[index] + this.blastRadius) % 8;
                                break;

                            // Items 6 and 7 appear here because resolveShot turns 11 back into 6
                            // and 12 back into 7 before it carves. So 6 gets the radius-12 mask of
                            // 11, and 7 gets the radius-7 mask of 12.
                            case 4:
                            case 6:
                            case 11:
                                bit |= flagsO[(this.blastRadius * 2 + 1) * ((y - this.blastY[index] + this.blastRadius) / 8) + x - this.blastX[index] + this.blastRadius] & 1 << (y - this.blastY[index] + this.blastRadius) % 8;
                        }

                        if (bit > 0) {
                            // heightMap holds 296 bytes per eight-row band starting at groundTop,
                            // one bit per pixel; the bit of each pixel inside the crater is set.
                            this.heightMap[296 * ((y - this.groundTop) / 8) + x] |= 1 << (y - this.groundTop) % 8;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws up to five blasts. Mode 0 uses 18x18 frames at row 27 for animStep 0..4. Mode 1 uses
     * 27x27 frames at row 0 for animStep 0..5, raised 4 px at steps 2-3 and 11 px at steps 4-5.
     */
    private void paintTargets(Graphics graphics) {
        if (guard2 != SplashCanvas.guardValues[2]) {
            return;
        }

        int lift = 0;
        this.paintSky(graphics);
        if (this.fullRedraw) {
            this.paintAim(graphics);
            this.fullRedraw = false;
        }

        this.paintWind(graphics);
        if (this.blastMode == 1) {
            if (this.animStep > 1 && this.animStep < 4) {
                lift = 4;
            } else if (this.animStep == 4 || this.animStep == 5) {
                lift = 11;
            }
        }

        for (int i = 0; i < 5; i++) {
            if (this.bombActive[i]) {
                if (this.blastMode == 0 && this.animStep < 5) {
                    this.drawClippedImageAboveBar(graphics, this.explosionImage2, this.blastX[i] - this.cameraX - 9, this.blastY[i] - this.cameraY - 9, 18, 18, this.animStep * 18, 27);
                } else if (this.blastMode == 1 && this.animStep < 6) {
                    this.drawClippedImageAboveBar(graphics, this.explosionImage2, this.blastX[i] - this.cameraX - 13, this.blastY[i] - this.cameraY - lift - 13, 27, 27, this.animStep * 27, 0);
                }
            }
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Lays out the blasts for the current item and animates them through animStep 0..6. It then
     * carves the terrain, shakes and settles the tanks and applies damage. Last it passes the
     * turn, unless a tank is destroyed.
     */
    private void resolveShot() {
        if (guard6 != SplashCanvas.guardValues[6]) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            this.bombActive[i] = false;
        }
        this.playSound(4);
        // Any exception in the layout or animation is swallowed, and the shot still goes on to
        // settling and the next turn.
        try {
            this.blastX[0] = this.hitPointX;
            this.blastY[0] = this.frameCounter;
            this.bombActive[0] = true;
            switch (this.selectedItems[this.currentPlayer]) {
                case 0:
                    // The radius sets both the carve mask size and the circleImage row used below.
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
                        // aimAngle is folded into 0..90 per quadrant, with sineTable[90 - a]
                        // giving the horizontal term; table values divided by 100 give pixel
                        // offsets.
                        this.blastX[1] = this.hitPointX + sineTable[90 - this.aimAngle] / 100;
                        this.blastY[1] = this.frameCounter - sineTable[this.aimAngle] / 100;
                    } else if (this.aimAngle >= 90 && this.aimAngle <= 180) {
                        this.blastX[1] = this.hitPointX - sineTable[90 - (180 - this.aimAngle)] / 100;
                        this.blastY[1] = this.frameCounter - sineTable[180 - this.aimAngle] / 100;
                    } else if (this.aimAngle >= 180 && this.aimAngle <= 270) {
                        this.blastX[1] = this.hitPointX - sineTable[90 - (this.aimAngle - 180)] / 100;
                        this.blastY[1] = this.frameCounter + sineTable[this.aimAngle - 180] / 100;
                    } else {
                        this.blastX[1] = this.hitPointX + sineTable[90 - (360 - this.aimAngle)] / 100;
                        this.blastY[1] = this.frameCounter + sineTable[360 - this.aimAngle] / 100;
                    }
                    if (this.blastX[1] >= 0 && this.blastY[1] < 296) {
                        this.bombActive[1] = true;
                    }
                    if (this.selectedItems[this.currentPlayer] == 3) {
                        // Item 3 adds blasts at two and three times the first offset, so blasts
                        // 0..3 lie evenly spaced on one line; blast 4 stays off.
                        for (int i = 2; i < 4; i++) {
                            this.blastX[i] = this.hitPointX + i * (this.blastX[1] - this.blastX[0]);
                            this.blastY[i] = this.frameCounter + i * (this.blastY[1] - this.blastY[0]);
                            if (this.blastX[i] >= 0 && this.blastY[i] < 296) {
                                this.bombActive[i] = true;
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

                    // Four extra blasts at +8, -8, +16 and -16 px: item 8 stacks them vertically,
                    // item 9 lays them in a row.
                    for (int i = 1; i < 5; i++) {
                        int offset;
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
                            this.blastY[i] = this.frameCounter + offset;
                        } else {
                            this.blastX[i] = this.hitPointX + offset;
                            this.blastY[i] = this.frameCounter;
                        }

                        if (this.blastX[i] >= 0 && this.blastY[i] < 296) {
                            this.bombActive[i] = true;
                        }
                    }
                    break;

                case 12:
                    this.blastRadius = 7;
                    this.blastMode = 1;

                    // Two extra blasts 16 px either side line up with the three bombs drawn 16 px
                    // apart in paintProjectile.
                    for (int i = 1; i < 3; i++) {
                        int offset = i == 1 ? 16 : -16;
                        this.blastX[i] = this.hitPointX + offset;
                        this.blastY[i] = this.frameCounter;
                        if (this.blastX[i] >= 0 && this.blastX[i] < 296) {
                            this.bombActive[i] = true;
                        }
                    }
            }

            // Items 11 and 12 exist only while a bomb from launchShot is falling. They are turned
            // back into 6 and 7 before carveTerrain runs, and nextTurn does the same on the paths
            // that never reach here.
            if (this.selectedItems[this.currentPlayer] == 11) {
                this.selectedItems[this.currentPlayer] = 6;
            } else if (this.selectedItems[this.currentPlayer] == 12) {
                this.selectedItems[this.currentPlayer] = 7;
            }

            // Damage is gathered before the animation because the shake steps below read
            // damageDealt.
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
            // Vibrates only when saveData[1] is 1 and the opponent is alive.
            if (this.saveData[1] == 1 && this.alive2[this.opponent]) {
                this.display.vibrate(300);
            }
            boolean carved = false;

            int i;
            for (i = 0; i < 5; i++) {
                if (this.bombActive[i]) {
                    carved = true;
                    this.carveTerrain(i);
                }
            }

            if (carved) {
                for (i = 0; i < 5; i++) {
                    // circleImage rows by radius: 10 at y 25, 7 at y 46, 2 at y 61, any other
                    // radius at y 0. The column is bonus2%5*25.
                    int frameY = 0;
                    if (this.blastRadius == 10) {
                        frameY = 25;
                    } else if (this.blastRadius == 7) {
                        frameY = 46;
                    } else if (this.blastRadius == 2) {
                        frameY = 61;
                    }

                    if (this.bombActive[i]) {
                        // Drawn into graphicsContext, so y is taken relative to groundTop and no
                        // camera offset applies.
                        this.drawClippedImageAboveBar(this.graphicsContext, this.circleImage, this.blastX[i] - this.blastRadius, this.blastY[i] - this.blastRadius - this.groundTop, this.blastRadius * 2 + 1, this.blastRadius * 2 + 1, this.bonus2 % 5 * 25, frameY);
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
        // catch so it runs even when the animation throws.
        if (this.damageDealt[0] > 0) {
            this.tankX[0] -= 2;
        }

        if (this.damageDealt[1] > 0) {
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
            // i runs over currentPlayer+1 and currentPlayer+2, so when player 0 fired, tank 1
            // settles before tank 0.
            int tank = i % 2;
            int offset = this.findLandingOffset(this.tankX[tank], this.posY[tank]);
            // With aiming2 set after the landing check, damage is applied and the method returns
            // without calling nextTurn.
            if (this.aiming2) {
                this.applyDamage(tank);
                return;
            }

            // Drops of more than 8 px are animated; shorter ones snap to the ground.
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
                // State 34 shows the damage for 500 ms, after which the previous state returns.
                this.savedState = this.state;
                this.state = 34;
                this.damagedPlayer = tank;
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
                // A destroyed tank starts the end sequence in state 35; the other tank is not
                // settled and nextTurn is not called.
                if (this.health[tank] == 0) {
                    this.sleepFrame(500);
                    this.ended = false;
                    this.computeArcPoints();
                    this.activeTankIndex = tank;
                    this.state = 35;
                    this.playExplosion();
                    return;
                }
            }
        }

        this.nextTurn();
    }

    /**
     * Moves coins by a random step times fireDelay, which holds the direction, and keeps the old
     * value in fuel. It runs only when the turn passes to player 0, so once per round.
     */
    private void updateWobble() {
        if (guard4 != SplashCanvas.guardValues[4]) {
            return;
        }

        if (this.currentPlayer == 1) {
            return;
        }

        int roll = 0;
        roll = this.randomBelow(7) + 1;
        int change = roll * this.fireDelay;
        this.fuel = this.coins;
        this.coins += change;
        // Bounce between -12 and 12.
        if (this.coins >= 12) {
            this.coins = 12;
            this.fireDelay = -1;
            return;
        }

        if (this.coins <= -12) {
            this.coins = -12;
            this.fireDelay = 1;
        }
    }

    /**
     * Ends a shot. Shots that miss also end here, so this reverts items 11 and 12 to 6 and 7
     * itself.
     */
    public final void nextTurn() {
        if (guard1 != SplashCanvas.guardValues[1]) {
            return;
        }
        if (this.selectedItems[this.currentPlayer] == 11) {
            this.selectedItems[this.currentPlayer] = 6;
        } else if (this.selectedItems[this.currentPlayer] == 12) {
            this.selectedItems[this.currentPlayer] = 7;
        }

        // The working angle goes back to prevAngles whenever a shot ends.
        this.angles[this.currentPlayer] = this.prevAngles[this.currentPlayer];
        this.shotFired = false;
        // chosenWeapon 0 grants the same player another shot, with cash reset from energyLevels.
        if (this.chosenWeapon[this.currentPlayer] == 0) {
            // The same player shoots once more.
            this.repeatTurn = true;
            this.chosenWeapon[this.currentPlayer] = -1;
            this.confirmDialogOpen = false;
            this.hitTank = false;
            this.centerCamera(this.currentPlayer);
            this.repaintRegion(0, 0, this.screenWidth, this.screenHeight - this.hudHeight);
            this.sleepFrame(500);
            this.cash[this.currentPlayer] = this.energyLevels[this.currentPlayer];
            this.state = 27;
            // callSerially queues run() on the UI thread after pending events.
            this.display.callSerially(this);
        } else {
            ++this.currentPlayer;
            if (this.currentPlayer == 2) {
                this.currentPlayer = 0;
            }

            this.isShaking = true;
            this.activePlayer = this.currentPlayer;
            this.isExploding = false;
            this.isHit = false;
            this.hitTank = false;
            this.aiming2 = false;
            this.chosenWeapon[this.currentPlayer] = -1;
            // An item under 10 with none left falls back to item 10; items 10 and up have no
            // count.
            if (this.selectedItems[this.currentPlayer] < 10 && this.itemCounts[this.currentPlayer][this.selectedItems[this.currentPlayer]] == 0) {
                this.selectedItems[this.currentPlayer] = 10;
            }

            if (this.gameState == 1 || this.currentPlayer == 0) {
                this.loadBombImage();
            }

            // ammo is looked up in ammoTable by the player's aimAngles entry.
            this.ammo[this.currentPlayer] = ammoTable[this.aimAngles[this.currentPlayer]];
            this.state = 29;
            this.updateWobble();
            this.display.callSerially(this);
        }
    }
}
