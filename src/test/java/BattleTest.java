/*
 * Drives one battle on the shared canvas through its key handlers and private methods. Before each
 * test, layGround loads a battle if needed and waits for player 0's turn. It then replaces the
 * terrain with flat ground and resets both tanks. The tests check movement, aim, firing, craters,
 * damage, wind, the shop, the camera and the menus against numbers worked out from that fixed
 * layout. Tests that set terrainMask to null or call toMenu make the next layGround start a fresh
 * battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BattleTest extends GameTestSupport {

    /** A fresh battle on flat ground (air above mask row 50), the player's turn. */
    @Before
    public void layGround() throws Exception {
        // A null mask or a state below 26 means no battle is loaded, so one is played in from the
        // main menu.
        if (game.terrainMask == null || game.state < 26) {
            startBattle();
        }
        // Waits up to a minute for player 0 to be back in state 26 or 20 with nothing in progress.
        // If that never happens, toMenu stops any aiming thread and the timers so that they cannot
        // change the fields set below.
        if (!waitFor(() -> (game.state == 26 || game.state == 20) && game.currentPlayer == 0 && !game.busy, 60000)) {
            toMenu();
        }
        // Drains queued display events first, so a pending camera or animation step cannot
        // overwrite the fields set below.
        settle();
        // Mask rows 0..49 become air and ground starts at row 50, so world row groundTop + 50 is
        // the surface.
        game.terrainMask = flatGround(50);
        game.tankX[0] = 60;
        game.tankX[1] = 220;
        // Runs from player 1 down to player 0, so currentPlayer ends on the player whose turn it
        // is. Each pass sets currentPlayer before calling findSurfaceY and updateAimTables.
        for (int i = 1; i >= 0; i--) {
            game.currentPlayer = i;
            game.posY[i] = (Integer) call("findSurfaceY", i);
            game.health[i] = 400;
            game.movesLeft[i] = 30;
            game.directions[i] = i;
            // Player 0 faces right at 45 degrees and player 1 faces left at 135, its mirror image.
            game.angles[i] = i == 0 ? 45 : 135;
            game.chosenWeapon[i] = -1;
            game.selectedItems[i] = 10;
            game.updateAimTables();
        }
        game.wind = 0;
        game.state = 26;
    }

    @Test
    public void moveTurnsFirstThenSpendsTheBudget() throws Exception {
        // The tank starts facing left with three moves left. Holding RIGHT spends the first move
        // turning, which mirrors 135 to 45, and the other two moving from x 60 to 62.
        game.directions[0] = 1;
        game.angles[0] = 135;
        game.movesLeft[0] = 3;
        int right = game.getKeyCode(RIGHT);
        game.keyPressed(right);
        assertTrue(waitFor(() -> game.movesLeft[0] <= 0, 3000));
        game.keyReleased(right);
        assertTrue(waitFor(() -> game.state == 26, 2000));
        assertEquals("faces right, angle mirrored", 0, game.directions[0]);
        assertEquals(45, game.angles[0]);
        assertEquals("turning took one step, then two pixels", 62, game.tankX[0]);
        assertEquals(game.posY[0], call("findSurfaceY", 0));
    }

    @Test
    public void groundUnderTheTankDecidesEachStep() throws Exception {
        int y = game.posY[0];
        byte[] mask = game.terrainMask;
        // The dig opens world rows groundTop + 50 to groundTop + 61 from column 70 onward, so a
        // step there falls 12 rows.
        assertEquals("flat", 0, game.findLandingOffset(61, y));
        dig(mask, 70, 296, game.groundTop + 50, game.groundTop + 62);
        assertEquals("a drop is fallen", 12, game.findLandingOffset(70, y));
        assertFalse(game.blocked);
        game.terrainMask = mask = flatGround(50);
        // Four mask rows (46..49) of ground become a climb of -4. Adding rows 40..45 makes a wall
        // of ten rows, which sets blocked instead.
        build(mask, 70, 296, 46, 50);
        assertEquals("four pixels are climbed, onto the ground", -4, game.findLandingOffset(61, y));
        assertFalse(game.blocked);
        build(mask, 70, 296, 40, 46);
        game.findLandingOffset(61, y);
        assertTrue("a wall of ten is refused", game.blocked);
        game.terrainMask = mask = flatGround(50);
        // Columns 60..79 are opened from the surface down to bottomLimit, so the tank's column has
        // no floor at all.
        dig(mask, 60, 80, game.groundTop + 50, game.bottomLimit);
        game.findLandingOffset(61, y);
        assertTrue("a hole to the bottom", game.reachedBottom);
        game.moveDirection = 0;
        // State 30 with moveDirection 0 drives right into the hole. moveTank then sets health to
        // zero and the state to 20.
        game.state = 30;
        call("moveTank", false);
        assertEquals("driving into it destroys the tank", 0, game.health[0]);
        assertEquals(20, game.state);
        // A null mask makes the next layGround start a new battle instead of reusing this one.
        game.terrainMask = null;
    }

    @Test
    public void aimMovesTowardAndAwayFrom90() throws Exception {
        int up = game.getKeyCode(UP);
        game.keyPressed(up);
        // Holding UP raises the angle from 45 toward 90. Starting at 89, a 300 ms hold must stop
        // at 90. Starting at 2, a 400 ms hold on DOWN must stop at 0.
        assertTrue(waitFor(() -> game.angles[0] >= 50, 3000));
        game.keyReleased(up);
        assertTrue(waitFor(() -> game.state == 26, 2000));
        game.angles[0] = 89;
        game.keyPressed(up);
        Thread.sleep(300);
        game.keyReleased(up);
        assertTrue(waitFor(() -> game.state == 26, 2000));
        assertEquals("held at 90", 90, game.angles[0]);
        game.angles[0] = 2;
        game.updateAimTables();
        int down = game.getKeyCode(DOWN);
        game.keyPressed(down);
        Thread.sleep(400);
        game.keyReleased(down);
        assertTrue(waitFor(() -> game.state == 26, 2000));
        assertEquals("held at 0", 0, game.angles[0]);
        // After the clamp to 0, dot 4 of player 0's aim table must hold the shared table's entry
        // for angle 0.
        assertEquals("the aim dots follow", BattleCanvas.aimCosTable[4][0], game.aimCos[0][4]);
    }

    @Test
    public void heldFireFillsTheGaugeAndTheShotLands() throws Exception {
        int fire = game.getKeyCode(FIRE);
        game.keyPressed(fire);
        // Holding FIRE fills the power gauge. After it reaches 56, a further 200 ms must not raise
        // it.
        assertTrue(waitFor(() -> game.powers[0] == 56, 4000));
        Thread.sleep(200);
        assertEquals("the gauge stops at 56", 56, game.powers[0]);
        // The angle is changed while the key is still held, just before release.
        game.angles[0] = 60;
        game.updateAimTables();
        game.keyReleased(fire);
        // Release launches the shot, which passes through state 32, the state in which
        // stepProjectile advances a shell. The turn then goes to player 1.
        assertTrue(waitFor(() -> game.state == 32, 2000));
        assertTrue(waitFor(() -> game.currentPlayer == 1, 10000));
        assertTrue("a crater or a miss", game.state >= 29);
    }

    @Test
    public void aLaunchInsideTheGroundBlowsUpAtOnce() throws Exception {
        game.currentPlayer = 1;
        // Player 1 stands at x 220 and aims along the ground to the left. The columns 200..219 are
        // filled from row 0 down, so the muzzle starts inside ground.
        game.angles[1] = 180;
        game.updateAimTables();
        byte[] mask = game.terrainMask;
        build(mask, 200, 220, 0, 50);
        call("fireShot");
        assertEquals("no flight", 0, game.flightTime);
        // The shot hits column 219, the filled column right next to the tank, with no flight time.
        // The bit read at the hit point must now be air, since a set bit means air in this mask.
        assertEquals("the wall between tank and muzzle", 219, game.hitPointX);
        assertEquals("the crater is cut", 1, (mask[296 * ((game.hitPointY - game.groundTop) / 8) + game.hitPointX]
                >> (game.hitPointY - game.groundTop) % 8) & 1);
        assertTrue(waitFor(() -> game.currentPlayer == 0 && game.state == 26, 5000));
    }

    @Test
    public void itemsLayOutTheirBlasts() throws Exception {
        // Each pair is an item number and the number of active blasts out of five. The shot hits
        // (150, groundTop + 50) with aim angle 0.
        int[][] expected = {{8, 5}, {9, 5}, {3, 4}, {0, 1}};
        for (int[] item : expected) {
            // Each item starts from a fresh layout, so blasts left over from the previous item are
            // not counted.
            layGround();
            game.currentPlayer = 1;
            game.selectedItems[1] = item[0];
            game.hitPointX = 150;
            game.hitPointY = game.groundTop + 50;
            game.aimAngle = 0;
            call("resolveShot");
            int active = 0;
            for (int i = 0; i < 5; i++) {
                active += game.blastActive[i] ? 1 : 0;
            }
            assertEquals("blasts of item " + item[0], item[1], active);
            if (item[0] == 8) {
                // The spread blasts of item 8 share the hit column, those of item 9 share the hit
                // row, and those of item 3 step along the aim. With aim angle 0, blast 3 of item 3
                // is 30 pixels to the right.
                assertEquals("a column", 150, game.blastX[4]);
            } else if (item[0] == 9) {
                assertEquals("a row", game.groundTop + 50, game.blastY[4]);
            } else if (item[0] == 3) {
                assertEquals("along the aim", 150 + 30, game.blastX[3]);
            }
        }
    }

    @Test
    public void cratersHaveTheItemsRadius() throws Exception {
        // Each pair is an item and a blast radius. Starting from solid ground (flatGround(0)), the
        // count of opened bits must equal the number of points with dx*dx + dy*dy <= r*r. For r =
        // 2 that is 13.
        int[][] radii = {{0, 2}, {3, 7}, {10, 10}, {4, 12}};
        for (int[] r : radii) {
            game.terrainMask = flatGround(0);
            game.selectedItems[0] = r[0];
            game.blastRadius = r[1];
            game.blastX[0] = 100;
            game.blastY[0] = game.groundTop + 40;
            call("carveTerrain", 0);
            int open = 0;
            for (int x = 0; x < 296; x++) {
                for (int y = 0; y < 104; y++) {
                    open += (game.terrainMask[296 * (y / 8) + x] >> y % 8) & 1;
                }
            }
            int area = 0;
            for (int dx = -r[1]; dx <= r[1]; dx++) {
                for (int dy = -r[1]; dy <= r[1]; dy++) {
                    area += dx * dx + dy * dy <= r[1] * r[1] ? 1 : 0;
                }
            }
            assertEquals("radius " + r[1], area, open);
        }
        // With the last radius of 12 at x 290, the circle reaches past column 295. Any spill there
        // would land in column 0 of the next eight-row band of the mask, so column 0 must stay
        // ground in every row.
        game.blastX[0] = 290;
        call("carveTerrain", 0);
        for (int y = 0; y < 104; y++) {
            assertEquals("nothing past the right edge is carved", 0, (game.terrainMask[296 * (y / 8)] >> y % 8) & 1);
        }
    }

    @Test
    public void damageFallsOffWithDistanceArmourAndPowerUp() throws Exception {
        game.blastActive[0] = true;
        for (int i = 1; i < 5; i++) {
            game.blastActive[i] = false;
        }
        game.blastRadius = 10;
        // The blast sits on a point of tank 1, and player 0's selected item is 10. The expected
        // damage is 80 for tank type 0 and 60 for type 1, then 36 with the blast ten pixels off,
        // and 72 with weapon 1 chosen.
        game.blastX[0] = game.tankX[1] + 7;
        game.blastY[0] = game.posY[1] + 12;
        game.selectedItems[0] = 10;
        game.tankTypes[1] = 0;
        call("accumulateDamage", 0, 5);
        assertEquals("direct hit", 120 * 100 / 150, game.damageDealt[1]);
        assertEquals("the shooter is out of reach", 0, game.damageDealt[0]);
        game.tankTypes[1] = 1;
        call("accumulateDamage", 0, 5);
        assertEquals("heavier armour", 120 * 100 / 200, game.damageDealt[1]);
        game.blastX[0] += 10;
        call("accumulateDamage", 0, 5);
        assertEquals("ten pixels off", 120 * 60 / 200, game.damageDealt[1]);
        game.chosenWeapon[0] = 1;
        call("accumulateDamage", 0, 5);
        assertEquals("power up doubles", 2 * (120 * 60 / 200), game.damageDealt[1]);
        // Forty pixels off, the blast is beyond its radius of 10, so tank 1 is not marked as hit.
        game.blastX[0] += 30;
        call("accumulateDamage", 0, 5);
        assertFalse(game.hitByBlast[1]);
        // Restores tank type 0, because the canvas is shared with later tests.
        game.tankTypes[1] = 0;
    }

    @Test
    public void windStaysWithinItsBoundsAndBendsTheShot() throws Exception {
        // With a trend of +1, wind 11 steps to 12 and the trend flips to -1. From -11, the -1
        // trend gives -12 and flips back to +1.
        game.wind = 11;
        game.windTrend = 1;
        call("updateWind");
        assertEquals(12, game.wind);
        assertEquals("turns back", -1, game.windTrend);
        assertEquals("the last value is kept", 11, game.previousWind);
        game.wind = -11;
        call("updateWind");
        assertEquals(-12, game.wind);
        assertEquals(1, game.windTrend);
        int[] landed = new int[2];
        // Fires the same vertical shot twice, with wind 0 and then wind 8, from (100, 20) with
        // power 10. Two steps later, the windy shot's nextX must be 4 pixels further right.
        for (int w = 0; w < 2; w++) {
            game.wind = w * 8;
            // State 32 and an unlocked homing flag are set so that stepProjectile advances the
            // shell.
            game.state = 32;
            game.launchX = game.nextX = game.shellX = 100;
            game.launchY = game.nextY = game.shellY = 20;
            game.flightTime = 0;
            game.angles[0] = 90;
            game.powers[0] = 10;
            game.homingLocked = false;
            game.stepProjectile();
            game.stepProjectile();
            landed[w] = game.nextX;
        }
        assertEquals("wind 8 pushes 8 * 2 / 4 pixels", landed[0] + 4, landed[1]);
        game.state = 26;
    }

    @Test
    public void doubleShotGivesTheSamePlayerAnotherShot() throws Exception {
        game.currentPlayer = 1;
        // Weapon 0 is the double shot, and state 33 with busy set is the moment the first shot has
        // ended. nextTurn keeps player 1, clears the weapon and restores the last power and angle
        // for the second shot.
        game.chosenWeapon[1] = 0;
        game.lastPowers[1] = 33;
        game.prevAngles[1] = 120;
        game.busy = true;
        game.state = 33;
        game.nextTurn();
        assertEquals(1, game.currentPlayer);
        assertEquals(-1, game.chosenWeapon[1]);
        assertEquals("same power", 33, game.powers[1]);
        assertEquals("same angle", 120, game.angles[1]);
        // The second shot either flies or the turn has already passed to player 0; either way play
        // returns to player 0 in state 26.
        assertTrue(waitFor(() -> game.state == 32 || game.currentPlayer == 0, 3000));
        assertTrue(waitFor(() -> game.currentPlayer == 0 && game.state == 26, 10000));
    }

    @Test
    public void battleShopChoosesWhatTheGoldBuys() throws Exception {
        // With 100 gold, item 1 costs 120 (too dear), item 2 has none left, and item 3 costs 30
        // with one in stock. Stepping right from item 0 therefore lands on item 3.
        game.gold = 100;
        game.itemCounts[0][2] = 0;
        game.itemCosts[0][1] = 120;
        game.itemCosts[0][3] = 30;
        game.itemCounts[0][3] = 1;
        game.selectedItems[0] = 0;
        press('*');
        assertEquals(36, game.state);
        assertEquals(100, game.shopGold);
        action(RIGHT);
        assertEquals("out of stock and too dear are skipped", 3, game.selectedItems[0]);
        press(BACK);
        assertEquals("back restores the item", 0, game.selectedItems[0]);
        assertEquals(26, game.state);
        press('*');
        action(RIGHT);
        // Choosing the double shot takes 50 from the shop's gold, 100 down to 50. The real gold
        // stays at 100 until FIRE is pressed in battle.
        press('1');
        assertEquals("double shot chosen", 0, game.chosenWeapon[0]);
        assertEquals(50, game.shopGold);
        action(FIRE);
        assertEquals(26, game.state);
        assertEquals("nothing is paid before the shot", 100, game.gold);
        int fire = game.getKeyCode(FIRE);
        game.keyPressed(fire);
        // The shot pays both the double shot and item 3: 100 - 50 - 30 = 20 gold, and item 3's
        // stock drops to 0.
        assertEquals("paid when fired", 100 - 50 - 30, game.gold);
        assertEquals(0, game.itemCounts[0][3]);
        game.keyReleased(fire);
        assertTrue(waitFor(() -> game.currentPlayer == 1, 20000));
    }

    @Test
    public void mapScrollsWhileHeldAndFiveCentres() throws Exception {
        game.cameraX = 0;
        // Key 6 scrolls the map while held. Once released, a 200 ms wait must leave cameraX where
        // it was.
        game.keyPressed('6');
        assertTrue(waitFor(() -> game.cameraX >= 32, 2000));
        game.keyReleased('6');
        assertTrue(waitFor(() -> game.state == 26, 2000));
        int x = game.cameraX;
        Thread.sleep(200);
        assertEquals("stops on release", x, game.cameraX);
        // Key 5 centres on player 0's tank at x 60, which brings cameraX back to 4 or less.
        game.focusPlayer = 0;
        press('5');
        assertTrue(waitFor(() -> game.state == 26 && game.cameraX <= 4, 3000));
    }

    @Test
    public void pauseMenuLeadsToOptionsHelpAndBack() throws Exception {
        // BACK opens the pause menu in state 25. Its entries, reached by pressing RIGHT, are
        // Options, Help, Resume and Quit.
        press(BACK);
        assertEquals(25, game.state);
        action(FIRE);
        assertEquals("Options", 4, game.state);
        press(BACK);
        assertEquals(25, game.state);
        action(RIGHT);
        action(FIRE);
        assertEquals("Help", 6, game.state);
        press(BACK);
        action(RIGHT);
        action(RIGHT);
        action(FIRE);
        assertEquals("Resume", 26, game.state);
        press(BACK);
        action(RIGHT);
        action(RIGHT);
        action(FIRE);
        // Quit returns to the main menu and sets terrainMask to null, so the next test starts a
        // new battle.
        assertEquals("Quit", 3, game.state);
        assertTrue(game.terrainMask == null);
    }

    @Test
    public void segmentsHitTanksAndGroundByMode() throws Exception {
        // The segment runs straight down through tank 1, from 20 above its posY to 20 below. The
        // results are 0 for air, 1 for ground and 2 for a tank, and the argument chooses what
        // counts.
        game.prevX = game.tankX[1] + 7;
        game.prevY = game.posY[1] - 20;
        game.shellX = game.tankX[1] + 7;
        game.shellY = game.posY[1] + 20;
        assertEquals("tanks and ground: the tank first", 2, game.traceCollision(1));
        assertEquals(game.posY[1] + 11, game.hitPointY);
        assertEquals("ground only", 1, game.traceCollision(0));
        assertEquals(game.groundTop + 50, game.hitPointY);
        assertEquals("tanks only", 2, game.traceCollision(2));
        game.currentPlayer = 1;
        // Mode 3 ignores the current player's own tank, so with player 1 as shooter the segment
        // goes on to the ground.
        assertEquals("the shooter's own tank is passed", 1, game.traceCollision(3));
        game.currentPlayer = 0;
        // The segment now ends five rows above posY[1], so it meets neither the tank nor the
        // ground.
        game.shellY = game.posY[1] - 5;
        assertEquals("in the air", 0, game.traceCollision(1));
    }

    @Test
    public void clearanceAndDirectionsFollowTheGround() throws Exception {
        int surface = game.groundTop + 50;
        // Ten rows above the surface leave nine rows of fall to the last free row. Starting inside
        // the ground returns -1.
        assertEquals("falls to the last free row", 9, call("measureClearance", 100, surface - 10, 2));
        assertEquals("climbs out", -1, call("measureClearance", 100, surface, 2));
        game.state = 26;
        // Each case is dx, dy, the angle and the direction index, with dy negative upward. For
        // (20, -10), atan(10 / 20) is about 26.6 degrees, so the angle is 26. The other three
        // cases mirror this to 154, 206 and 334.
        int[][] cases = {{20, -10, 26, 3}, {-20, -10, 154, 13}, {-20, 10, 206, 11}, {20, 10, 334, 5}};
        for (int[] c : cases) {
            assertEquals(c[2], call("computeAngle", c[0], c[1]));
            assertEquals(c[3], game.directionIndex(c[0], c[1]));
        }
    }

    @Test
    public void theCameraFollowsTheShotWithinTheMap() throws Exception {
        // The shot starts 10 pixels inside the right side of the view, with the camera 3 pixels
        // short of its right limit. Following the shot must clamp cameraX at 296 - screenWidth.
        game.cameraX = 296 - game.screenWidth - 3;
        game.cameraY = 0;
        game.state = 32;
        game.angles[0] = 0;
        game.powers[0] = 56;
        game.flightTime = 0;
        game.launchX = game.nextX = game.shellX = game.cameraX + game.screenWidth - 10;
        game.launchY = game.nextY = game.shellY = game.groundTop - 60;
        game.stepProjectile();
        game.stepProjectile();
        assertEquals("held at the right edge", 296 - game.screenWidth, game.cameraX);
        // A vertical shot 30 ticks into its flight must move cameraY down off 0, but not past
        // bottomLimit - viewHeight.
        game.flightTime = 30;
        game.angles[0] = 90;
        game.launchX = game.nextX = game.shellX = 100;
        game.cameraX = 0;
        game.stepProjectile();
        game.stepProjectile();
        assertTrue(game.cameraY > 0 && game.cameraY <= game.bottomLimit - game.viewHeight);
        game.flightTime = 0;
        game.angles[0] = 0;
        // Launched flat from x 290, the shell leaves the 296-column map. The turn passes to player
        // 1 with the mask left unchanged.
        game.launchX = game.nextX = game.shellX = 290;
        game.launchY = game.nextY = game.shellY = game.groundTop - 60;
        byte[] mask = game.terrainMask.clone();
        game.stepProjectile();
        game.stepProjectile();
        assertEquals("off the map: the turn passes", 1, game.currentPlayer);
        assertTrue("with no blast", java.util.Arrays.equals(mask, game.terrainMask));
        assertTrue(waitFor(() -> game.currentPlayer == 0 && game.state == 26, 20000));
    }

    @Test
    public void aHomingShotTurnsOnceTowardTheOtherTank() throws Exception {
        // Item 1 is the homing shot. With the shell 20 pixels left of and above tank 1, one step
        // locks it onto the tank at angle 317 and power 28.
        game.selectedItems[0] = 1;
        game.state = 32;
        game.homingLocked = false;
        game.flightTime = 5;
        game.angles[0] = 60;
        game.powers[0] = 30;
        game.launchX = game.nextX = game.shellX = game.tankX[1] - 20;
        game.launchY = game.nextY = game.shellY = game.posY[1] - 20;
        game.stepProjectile();
        assertTrue(game.homingLocked);
        assertEquals("toward the tank, downward to the right", 317, game.angles[0]);
        assertEquals(28, game.powers[0]);
        // A second step after moving launchX must leave launchX unchanged, which shows the turn
        // toward the tank happens only once.
        game.launchX = game.tankX[1] - 30;
        game.stepProjectile();
        assertEquals("only once", game.tankX[1] - 30, game.launchX);
        // Going to the menu makes the next layGround load a new battle.
        toMenu();
    }

    @Test
    public void rollersRollAndSkyBombsFall() throws Exception {
        game.currentPlayer = 1;
        // Item 4, fired by player 1 onto the ground at x 120, rolls left into tank 0. Its blast
        // centre is tankX[0] + 15 = 75.
        game.selectedItems[1] = 4;
        game.hitPointX = game.shellX = game.prevX = 120;
        game.hitPointY = game.shellY = game.prevY = game.groundTop + 49;
        call("dispatchAction");
        assertEquals("rolled along the ground into the tank", game.tankX[0] + 15, game.blastX[0]);
        assertTrue(waitFor(() -> game.currentPlayer == 0 && game.state == 26, 5000));
        layGround();
        game.currentPlayer = 1;
        // Item 6 turns a hit at x 100 into a bomb that lands on the ground at (100, groundTop +
        // 50). Player 1's selected item is then item 6 again.
        game.selectedItems[1] = 6;
        game.hitPointX = 100;
        call("dispatchAction");
        assertEquals("from the sky onto the ground", 100, game.blastX[0]);
        assertEquals(game.groundTop + 50, game.blastY[0]);
        assertEquals("turned back into its item", 6, game.selectedItems[1]);
        assertTrue(waitFor(() -> game.currentPlayer == 0 && game.state == 26, 5000));
    }
}
