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
        // Runs off the UI thread. moveStep must be set before finishComputerTurn reads the turn's
        // result.
        game.moveStep = computeAimAngle();
        game.finishComputerTurn();
    }

    // picks a move offset and sets the firing angle and power for the computer's turn
    private int computeAimAngle() {
        if (computeGuard != SplashCanvas.guardValues[12]) return 0;
        BattleCanvas g = game;
        int[] moveOffsets = new int[3];
        int simPower = 0;
        int simAngle = 0;
        int simCandidate = 0;
        int anglePool[] = {45, 50, 40, 55, 35, 60, 30, 65, 25, 70, 20};

        // adjust the shared height value when the referenced player leads in health
        if (g.health[g.localPlayer] > g.health[1 - g.localPlayer]) {
            // This uses a drop of 1 in playMode 1 and 2 otherwise.
            if (g.playMode == 1) {
                BattleCanvas.lastHeight--;
            } else {
                BattleCanvas.lastHeight -= 2;
            }
        }

        // random move distance and direction
        int moveFirst = g.randomBelow(2);
        int sign = g.randomBelow(2);
        if (sign == 0) sign = -1;
        // The offset is the move-range entry minus randomBelow of half that entry.
        int offset = BattleCanvas.tankMoveRanges[g.tankTypes[g.currentPlayer]] - g.randomBelow(BattleCanvas.tankMoveRanges[g.tankTypes[g.currentPlayer]] / 2);
        int endX[] = new int[3];
        int endY[] = new int[3];

        // three candidate move offsets
        if (moveFirst == 1) {
            // Candidate order matters because the first confirmed hit wins. moveFirst 1 tries
            // moving before staying put.
            moveOffsets[0] = sign * offset;
            moveOffsets[1] = -sign * offset;
            moveOffsets[2] = 0;
        } else {
            moveOffsets[0] = 0;
            moveOffsets[1] = sign * offset;
            moveOffsets[2] = -sign * offset;
        }

        for (int r = 0; r < 3; r++) {
            // walk the tank over the terrain, stopping at the edges or at obstacles
            int bx = g.tankX[g.currentPlayer];
            int by = g.posY[g.currentPlayer];
            // The walk goes one pixel per step. At an edge (x < 5 or x > 276) or an obstacle it
            // steps back and shrinks moveOffsets[r] to the distance actually walked. Example: a
            // target of -10 blocked at step -4 stores -3.
            if (moveOffsets[r] < 0) {
                for (int i = -1; i >= moveOffsets[r]; i--) {
                    bx--;
                    if (bx < 5) { bx++; i++; moveOffsets[r] = i; break; }
                    int dy = g.findLandingOffset(bx, by);
                    if (g.reachedBottom || g.blocked) { bx++; i++; moveOffsets[r] = i; break; }
                    by = by + dy;
                }
            } else if (moveOffsets[r] > 0) {
                for (int i = 1; i <= moveOffsets[r]; i++) {
                    bx++;
                    if (bx > 276) { bx--; i--; moveOffsets[r] = i; break; }
                    int dy = g.findLandingOffset(bx, by);
                    if (g.reachedBottom || g.blocked) { bx--; i--; moveOffsets[r] = i; break; }
                    by = by + dy;
                }
            }
            endX[r] = bx; endY[r] = by;
        }
        // search the candidates within a time limit
        g.lastBlinkTime = g.searchStartTime = System.currentTimeMillis();
        // pass 1 scans all powers. pass 0 retries only a remembered power, and stays 0 for every
        // later angle and candidate.
        int pass = 1;
        g.unconfirmedHit = false;
        for (int r = 0; r < 3; r++) {
            int targetX = endX[r];
            int targetY = endY[r];
            // aim toward the opponent's side
            int opponent;
            if (g.currentPlayer == 0) opponent = 1; else opponent = 0;
            int dir;
            // A target left of the opponent fires right with angles below 90. Otherwise 180 -
            // angle mirrors the shot.
            if (targetX < g.tankX[opponent]) { dir = 0; } else { dir = 1; }
            if (dir == 0) {
                // anglePool fans out from 45 by 5 degrees on alternate sides.
                for (int a = 0; a < anglePool.length; a++) {
                    if (trySimulateShot(anglePool[a], pass, targetX, targetY)) {
                        // Only a hit on the confirming pass updates the aim dots and returns this
                        // candidate's move.
                        if (pass != 1) {
                            g.unconfirmedHit = false;
                            g.updateAimTables();
                            return moveOffsets[r];
                        }
                        // first hit: remember it and retry this angle with the found power
                        g.unconfirmedHit = true;
                        pass = 0;
                        simPower = g.powers[g.currentPlayer];
                        simAngle = g.angles[g.currentPlayer];
                        simCandidate = r;
                        // The a-- retries the same angle at the found power.
                        a--;
                    }
                }
            } else {
                for (int a = 0; a < anglePool.length; a++) {
                    if (trySimulateShot(180 - anglePool[a], pass, targetX, targetY)) {
                        if (pass != 1) {
                            g.unconfirmedHit = false;
                            g.updateAimTables();
                            return moveOffsets[r];
                        }
                        // first hit: remember it and retry this angle with the found power
                        g.unconfirmedHit = true;
                        pass = 0;
                        simPower = g.powers[g.currentPlayer];
                        simAngle = g.angles[g.currentPlayer];
                        simCandidate = r;
                        a--;
                    }
                }
            }
            // safety timeout, finish with best shot found so far
            g.frameTime = System.currentTimeMillis();
            // The 15 s limit is checked only between candidates, so one candidate's search can run
            // longer.
            if (g.frameTime - g.searchStartTime > 15000) {
                break;
            }
        }
        // use the remembered hit
        if (g.unconfirmedHit) {
            // unconfirmedHit still true means a first-pass hit was never confirmed, so it is used
            // as is.
            g.powers[g.currentPlayer] = simPower;
            g.angles[g.currentPlayer] = simAngle;
            g.updateAimTables();
            return moveOffsets[simCandidate];
        }
        // no hit found: random power and angle
        g.powers[g.currentPlayer] = 28 + g.randomBelow(28);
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
        // prevX and prevY hold the previous shell position. The +7 and +6 offset the
        // launch point from the tank origin.
        g.prevX = x + 7;
        g.prevY = y + 6;
        g.shellX = g.prevX + g.aimCos[g.currentPlayer][1];
        g.shellY = g.prevY + g.aimSin[g.currentPlayer][1];
        int collision;
        // check the launch point itself
        if ((collision = g.traceCollision(3)) == 2) {
            // traceCollision returning 2 counts as a hit, and 1 ends the check. A hit at the launch
            // point records power 20.
            g.powers[g.currentPlayer] = 20;
            return true;
        }
        if (collision == 1) return false;
        // step through projectile arcs at each power
        g.shellX = x + 7 + g.aimCos[g.currentPlayer][1];
        g.shellY = y + 6 + g.aimSin[g.currentPlayer][1];
        g.prevX = g.launchX = g.shellX;
        g.prevY = g.launchY = g.shellY;
        // The first pass tries powers 8, 11, ..., 56, which is 17 values.
        int pMin = 8, pMax = 56;
        if (pass == 0) {
            // second pass: only the remembered power
            pMin = g.powers[g.currentPlayer];
            pMax = g.powers[g.currentPlayer];
        }
        for (int p = pMin; p <= pMax; p += 3) {
            g.shellX = g.prevX = g.launchX;
            g.shellY = g.prevY = g.launchY;
            // moves projectile step by step until it lands or hits target
            for (int t = 10; t <= 30; t++) {
                // Steps t run from 10 to 30. Angles over 90 reuse the table at 180 - angle with x
                // negated.
                if (angle <= 90) {
                    // Adding 1250 before dividing by 2500 rounds to nearest for positive products.
                    // wind * t / 4 adds horizontal drift.
                    nx = (((p + BattleCanvas.powerBonus) * BattleCanvas.sineTable[90 - angle] * t + 1250) / 2500) + g.wind * t / 4;
                    ny = (((p + BattleCanvas.powerBonus) * BattleCanvas.sineTable[angle] * t + 1250) / 2500) - BattleCanvas.dropTable[t];
                } else {
                    nx = -(((p + BattleCanvas.powerBonus) * BattleCanvas.sineTable[90 - (180 - angle)] * t + 1250) / 2500) + g.wind * t / 4;
                    ny = (((p + BattleCanvas.powerBonus) * BattleCanvas.sineTable[180 - angle] * t + 1250) / 2500) - BattleCanvas.dropTable[t];
                }
                g.shellX = g.launchX + nx;
                g.shellY = g.launchY - ny;
                // going off screen means miss
                if (g.shellY >= g.bottomLimit || g.shellX < 0 || g.shellX >= 296) break;
                // A positive dy means the shell is descending, since screen y grows downward.
                int dy = g.shellY - g.prevY;
                int side;
                if (g.currentPlayer == 0) side = 1; else side = 0;
                // falling well below the opponent ends this arc
                if (dy > 0 && g.shellY > g.posY[side] + 30) break;
                // direct hit check
                if ((collision = g.traceCollision(pass + 3)) == 2) {
                    g.powers[g.currentPlayer] = p;
                    return true;
                }
                if (collision == 1) break;
                // remember this step as the previous position
                g.prevX = g.shellX; g.prevY = g.shellY;
            }
            // toggle the blink flag and redraw every 500 ms during the search
            g.lastTime = System.currentTimeMillis();
            // This blink keeps the screen animating during long searches.
            if (g.lastTime - g.lastBlinkTime >= 500) {
                g.lastBlinkTime = g.lastTime;
                g.blinkOn = !g.blinkOn;
                g.repaintRegion(0, 0, g.screenWidth, g.screenHeight);
            }
        }
        return false;
    }
}
