// computer opponent that picks a move and a firing angle and power
public final class ComputerAimThread extends Thread {

    private BattleCanvas game;

    // guard values
    public static int simulateGuard = 0x41D1;
    public static int spareGuard9 = 0x7A4A;
    public static int runGuard = 0xABEC;
    public static int spareGuard11 = 0x662C;
    public static int computeGuard = 0xB4E6;
    public static int spareGuard13 = 0x825A;

    public ComputerAimThread(BattleCanvas game) {
        this.game = game;
    }

    public final void run() {
        if (runGuard != SplashCanvas.guardValues[10]) return;
        // Runs off the UI thread. moveStep must be set before endRound reads the turn's result.
        game.moveStep = computeAimAngle();
        game.endRound();
    }

    // picks a move offset and sets the firing angle and power for the computer's turn
    private int computeAimAngle() {
        if (computeGuard != SplashCanvas.guardValues[12]) return 0;
        BattleCanvas g = game;
        int[] landingX = new int[3];
        int aimPass = 0;
        int simCash = 0;
        int simAngle = 0;
        int aimAngle = 0;
        int anglePool[] = {45, 50, 40, 55, 35, 60, 30, 65, 25, 70, 20};

        // adjust the shared height value when the referenced player leads in health
        if (g.health[g.localPlayer] > g.health[1 - g.localPlayer]) {
            // This uses a drop of 1 in gameState 1 and 2 otherwise.
            if (g.gameState == 1) {
                BattleCanvas.lastHeight--;
            } else {
                BattleCanvas.lastHeight -= 2;
            }
        }

        // random move distance and direction
        int nearMiss = g.randomBelow(2);
        int sign = g.randomBelow(2);
        if (sign == 0) sign = -1;
        // The offset is the width entry minus randomBelow of half that entry.
        int offset = BattleCanvas.tankWidths[g.aimAngles[g.currentPlayer]] - g.randomBelow(BattleCanvas.tankWidths[g.aimAngles[g.currentPlayer]] / 2);
        int endX[] = new int[3];
        int endY[] = new int[3];

        // three candidate move offsets
        if (nearMiss == 1) {
            // Candidate order matters because the first confirmed hit wins. nearMiss 1 tries
            // moving before staying put.
            landingX[0] = sign * offset;
            landingX[1] = -sign * offset;
            landingX[2] = 0;
        } else {
            landingX[0] = 0;
            landingX[1] = sign * offset;
            landingX[2] = -sign * offset;
        }

        for (int r = 0; r < 3; r++) {
            // walk the tank over the terrain, stopping at the edges or at obstacles
            int bx = g.tankX[g.currentPlayer];
            int by = g.posY[g.currentPlayer];
            // The walk goes one pixel per step. At an edge (x < 5 or x > 276) or an obstacle it
            // steps back and shrinks landingX[r] to the distance actually walked. Example: a
            // target of -10 blocked at step -4 stores -3.
            if (landingX[r] < 0) {
                for (int i = -1; i >= landingX[r]; i--) {
                    bx--;
                    if (bx < 5) { bx++; i++; landingX[r] = i; break; }
                    int dy = g.findLandingOffset(bx, by);
                    if (g.aiming2 || g.blocked) { bx++; i++; landingX[r] = i; break; }
                    by = by + dy;
                }
            } else if (landingX[r] > 0) {
                for (int i = 1; i <= landingX[r]; i++) {
                    bx++;
                    if (bx > 276) { bx--; i--; landingX[r] = i; break; }
                    int dy = g.findLandingOffset(bx, by);
                    if (g.aiming2 || g.blocked) { bx--; i--; landingX[r] = i; break; }
                    by = by + dy;
                }
            }
            endX[r] = bx; endY[r] = by;
        }
        // search the candidates within a time limit
        g.startTime = g.elapsedTime = System.currentTimeMillis();
        // pass 1 scans all powers. pass 0 retries only a remembered power, and stays 0 for every
        // later angle and candidate.
        int pass = 1;
        g.autoPlay = false;
        for (int r = 0; r < 3; r++) {
            int targetX = endX[r];
            int targetY = endY[r];
            // aim toward the opponent's side
            int toRight;
            // toRight is the opponent's index.
            if (g.currentPlayer == 0) toRight = 1; else toRight = 0;
            int dir;
            // A target left of the opponent fires right with angles below 90. Otherwise 180 -
            // angle mirrors the shot.
            if (targetX < g.tankX[toRight]) { dir = 0; } else { dir = 1; }
            if (dir == 0) {
                // anglePool fans out from 45 by 5 degrees on alternate sides.
                for (int a = 0; a < anglePool.length; a++) {
                    if (trySimulateShot(anglePool[a], pass, targetX, targetY)) {
                        // Only a hit on the confirming pass updates the aim dots and returns this
                        // candidate's move.
                        if (pass != 1) {
                            g.autoPlay = false;
                            g.updateAimTables();
                            return landingX[r];
                        }
                        // first hit: remember it and retry this angle with the found power
                        g.autoPlay = true;
                        pass = 0;
                        simCash = g.cash[g.currentPlayer];
                        simAngle = g.angles[g.currentPlayer];
                        aimAngle = r;
                        // The a-- retries the same angle at the found power.
                        a--;
                    }
                }
            } else {
                for (int a = 0; a < anglePool.length; a++) {
                    if (trySimulateShot(180 - anglePool[a], pass, targetX, targetY)) {
                        if (pass != 1) {
                            g.autoPlay = false;
                            g.updateAimTables();
                            return landingX[r];
                        }
                        // first hit: remember it and retry this angle with the found power
                        g.autoPlay = true;
                        pass = 0;
                        simCash = g.cash[g.currentPlayer];
                        simAngle = g.angles[g.currentPlayer];
                        aimAngle = r;
                        a--;
                    }
                }
            }
            // safety timeout, finish with best shot found so far
            g.frameTime = System.currentTimeMillis();
            // The 15 s limit is checked only between candidates, so one candidate's search can run
            // longer.
            if (g.frameTime - g.elapsedTime > 15000) {
                break;
            }
        }
        // use the remembered hit
        if (g.autoPlay) {
            // autoPlay still true means a first-pass hit was never confirmed, so it is used as is.
            g.cash[g.currentPlayer] = simCash;
            g.angles[g.currentPlayer] = simAngle;
            g.updateAimTables();
            return landingX[aimAngle];
        }
        // no hit found: random power and angle
        g.cash[g.currentPlayer] = 28 + g.randomBelow(28);
        // Fallback: a random power and an angle on the tank's facing side, with no move.
        if (g.directions[g.currentPlayer] == 0) g.angles[g.currentPlayer] = 30 + g.randomBelow(30);
        else g.angles[g.currentPlayer] = 150 + g.randomBelow(30);
        g.updateAimTables();
        return 0;
    }

    // simulates a single shot trajectory to check if it destroys the player's tank
    private boolean trySimulateShot(int angle, int pass, int x, int y) {
        // Overwrites the current player's angle, power and shell fields as side effects.
        if (simulateGuard != SplashCanvas.guardValues[8]) return false;
        int nx = 0, ny = 0;
        BattleCanvas g = game;
        g.angles[g.currentPlayer] = angle;
        g.updateAimTables();
        // explosionTimer and bombCount hold the previous shell position. The +7 and +6 offset the
        // launch point from the tank origin.
        g.explosionTimer = x + 7;
        g.bombCount = y + 6;
        g.baseX = g.explosionTimer + g.aimCos[g.currentPlayer][1];
        g.baseY = g.bombCount + g.aimSin[g.currentPlayer][1];
        int wr;
        // check the launch point itself
        if ((wr = g.rollWind(3)) == 2) {
            // rollWind returning 2 counts as a hit, and 1 ends the check. A hit at the launch
            // point records power 20.
            g.cash[g.currentPlayer] = 20;
            return true;
        }
        if (wr == 1) return false;
        // step through projectile arcs at each power
        g.baseX = x + 7 + g.aimCos[g.currentPlayer][1];
        g.baseY = y + 6 + g.aimSin[g.currentPlayer][1];
        g.explosionTimer = g.launchX = g.baseX;
        g.bombCount = g.launchY = g.baseY;
        // The first pass tries powers 8, 11, ..., 56, which is 17 values.
        int pMin = 8, pMax = 56;
        if (pass == 0) {
            // second pass: only the remembered power
            pMin = g.cash[g.currentPlayer];
            pMax = g.cash[g.currentPlayer];
        }
        for (int p = pMin; p <= pMax; p += 3) {
            g.baseX = g.explosionTimer = g.launchX;
            g.baseY = g.bombCount = g.launchY;
            // moves projectile step by step until it lands or hits target
            for (int t = 10; t <= 30; t++) {
                // Steps t run from 10 to 30. Angles over 90 reuse the table at 180 - angle with x
                // negated.
                if (angle <= 90) {
                    // Adding 1250 before dividing by 2500 rounds to nearest for positive products.
                    // coins * t / 4 adds horizontal drift.
                    nx = (((p + BattleCanvas.powerBonus) * BattleCanvas.sineTable[90 - angle] * t + 1250) / 2500) + g.coins * t / 4;
                    ny = (((p + BattleCanvas.powerBonus) * BattleCanvas.sineTable[angle] * t + 1250) / 2500) - BattleCanvas.correctionTable[t];
                } else {
                    nx = -(((p + BattleCanvas.powerBonus) * BattleCanvas.sineTable[90 - (180 - angle)] * t + 1250) / 2500) + g.coins * t / 4;
                    ny = (((p + BattleCanvas.powerBonus) * BattleCanvas.sineTable[180 - angle] * t + 1250) / 2500) - BattleCanvas.correctionTable[t];
                }
                g.baseX = g.launchX + nx;
                g.baseY = g.launchY - ny;
                // going off screen means miss
                if (g.baseY >= g.bottomLimit || g.baseX < 0 || g.baseX >= 296) break;
                // A positive dy means the shell is descending, since screen y grows downward.
                int dy = g.baseY - g.bombCount;
                int side;
                if (g.currentPlayer == 0) side = 1; else side = 0;
                // falling well below the opponent ends this arc
                if (dy > 0 && g.baseY > g.posY[side] + 30) break;
                // direct hit check
                if ((wr = g.rollWind(pass + 3)) == 2) {
                    g.cash[g.currentPlayer] = p;
                    return true;
                }
                if (wr == 1) break;
                // remember this step as the previous position
                g.explosionTimer = g.baseX; g.bombCount = g.baseY;
            }
            // toggle the blink flag and redraw every 500 ms during the search
            g.lastTime = System.currentTimeMillis();
            // This blink keeps the screen animating during long searches.
            if (g.lastTime - g.startTime >= 500) {
                g.startTime = g.lastTime;
                g.needsRedraw = !g.needsRedraw;
                g.repaintRegion(0, 0, g.screenWidth, g.screenHeight);
            }
        }
        return false;
    }
}
