/*
 * Tests a battle round from round start to round end: the computer's turn, its fallback aim when
 * walled in, its shot choice, and scoring, saving and menus after a win or a loss. Each test first
 * gets a fresh battle on flat ground, with the tanks at x 40 and 200. Private methods are reached
 * through the call helper and reflection. All tests share one static game, so tests that change
 * currentPlayer or saveData[15] set them back before they return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;


import org.junit.Before;
import org.junit.Test;

public class RoundTest extends GameTestSupport {

    @Before
    public void battle() throws Exception {
        startBattle();
        game.terrainMask = flatGround(50);
        game.tankX[0] = 40;
        game.tankX[1] = 200;
        for (int i = 0; i < 2; i++) {
            // This runs after the terrain mask and x positions are set, because the y it finds
            // depends on both.
            game.posY[i] = (Integer) call("findSurfaceY", i);
        }
    }

    /**
     * Calls the private computeAimAngle through reflection on a new ComputerAimThread bound to the
     * shared game, without starting that thread.
     */
    static int computerAim() throws Exception {
        Method m = ComputerAimThread.class.getDeclaredMethod("computeAimAngle");
        m.setAccessible(true);
        return (Integer) m.invoke(new ComputerAimThread(game));
    }

    @Test
    public void theComputerPlaysItsTurnAndHandsItBack() throws Exception {
        // Zeroing this first means the check after the turn can only pass if a new shot was fired.
        game.lastPowers[1] = 0;
        game.nextTurn();
        assertEquals(1, game.currentPlayer);
        assertTrue(waitFor(() -> game.state == 67, 5000));
        // && binds tighter than ||, so this waits up to a minute for either player 0 aiming again
        // in state 26, or state 20 if the shot ended the round.
        assertTrue(waitFor(() -> game.state == 26 && game.currentPlayer == 0 || game.state == 20, 60000));
        assertTrue("it fired with power", game.lastPowers[1] >= 8);
    }

    @Test
    public void walledInWithNoShotTheComputerStaysAndFiresOnItsSide() throws Exception {
        byte[] mask = game.terrainMask;
        build(mask, 190, 202, 0, 50);
        build(mask, 212, 230, 0, 50);
        // The player's tank is moved 80 below groundTop, so the aim must fall back.
        game.posY[0] = game.groundTop + 80;
        game.currentPlayer = 1;
        for (int facing = 0; facing < 2; facing++) {
            game.directions[1] = facing;
            assertEquals("no way to move", 0, computerAim());
            int angle = game.angles[1];
            // Facing 0 expects 30 to 59 and facing 1 expects 150 to 179.
            assertTrue("fallback angle " + angle, facing == 0 ? angle >= 30 && angle < 60 : angle >= 150 && angle < 180);
            assertTrue(game.powers[1] >= 28 && game.powers[1] < 56);
        }
        game.tankX[1] = 5;
        game.directions[1] = 1;
        build(mask, 10, 30, 0, 50);
        // Five runs, and each must return 0.
        for (int i = 0; i < 5; i++) {
            assertEquals("the left edge and a wall", 0, computerAim());
        }
        game.currentPlayer = 0;
    }

    @Test
    public void theComputerPicksOnlyWhatItHas() throws Exception {
        game.currentPlayer = 1;
        // With nothing in stock, every pick must be item 10, one past the last stock slot, and
        // weapon -1.
        game.itemCounts[1] = new int[10];
        game.ammoCounts[1] = new int[2];
        for (int i = 0; i < 20; i++) {
            call("chooseShot");
            assertEquals(10, game.selectedItems[1]);
            assertEquals(-1, game.chosenWeapon[1]);
        }
        int[] stock = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
        game.itemCounts[1] = stock.clone();
        game.ammoCounts[1] = new int[] {3, 3};
        // Stock is reset to all 3s after each run, so each pick must lower only its chosen item
        // and weapon by exactly one.
        for (int i = 0; i < 20; i++) {
            int[] before = game.itemCounts[1].clone();
            int[] movesLeft = game.ammoCounts[1].clone();
            call("chooseShot");
            int item = game.selectedItems[1];
            for (int k = 0; k < 10; k++) {
                assertEquals(before[k] - (k == item ? 1 : 0), game.itemCounts[1][k]);
            }
            int weapon = game.chosenWeapon[1];
            assertTrue(weapon == -1 || movesLeft[weapon] - 1 == game.ammoCounts[1][weapon]);
            game.itemCounts[1] = stock.clone();
            game.ammoCounts[1] = new int[] {3, 3};
        }
        game.currentPlayer = 0;
    }

    @Test
    public void aWinScoresSavesAndLeadsOn() throws Exception {
        game.score = 0;
        game.highScore = 0;
        game.gold = 100;
        game.saveData[14] = 2;
        game.saveData[15] = 4;
        game.health[0] = 80;
        game.health[1] = 10;
        // 40500 ms ago counts as 40 whole seconds in the score formula.
        game.roundStartTime = System.currentTimeMillis() - 40500;
        game.currentPlayer = 0;
        game.selectedItems[0] = 10;
        game.hitPointX = game.tankX[1] + 7;
        game.hitPointY = game.posY[1] + 12;
        call("resolveShot");
        assertEquals(0, game.health[1]);
        assertTrue(waitFor(() -> game.state == 20, 5000));
        assertEquals("(80 - 40 / 4) / 2 + 50 * 3", 185, game.score);
        assertEquals("the record follows", 185, game.highScore);
        assertEquals(250, game.gold);
        assertEquals(5, game.saveData[15]);
        byte[] saved = savedRecord();
        assertEquals(5, saved[15]);
        // The score byte is masked because 185 is negative as a signed byte.
        assertEquals(185, saved[5] & 0xff);
        press(OK);
        assertEquals("the next stage", 18, game.state);
        game.saveData[15] = 0;
        toMenu();
    }

    @Test
    public void theTwentiethStageAddsTheGoldAndCongratulates() throws Exception {
        game.score = 10;
        game.gold = 0;
        game.saveData[14] = 0;
        // Stage 19 is the last, so finishRound wraps it to 0.
        game.saveData[15] = 19;
        // Health 400 after 0 seconds gives (400 - 0 / 4) / 2 = 200.
        game.health[0] = 400;
        game.roundStartTime = System.currentTimeMillis();
        call("finishRound");
        assertEquals(0, game.saveData[15]);
        assertEquals("score 10 + 200 + 50, then the 150 gold", 10 + 250 + 150, game.score);
        press(OK);
        assertEquals(22, game.state);
        press(OK);
        assertEquals("back to the main menu", 3, game.state);
    }

    @Test
    public void aLossAsksForAReplay() throws Exception {
        game.score = 50;
        game.saveData[15] = 2;
        game.health[0] = 0;
        // Health 0 for player 0 makes this a loss.
        call("finishRound");
        assertEquals(20, game.state);
        assertEquals("nothing is scored", 50, game.score);
        press(OK);
        assertEquals(21, game.state);
        press(OK);
        assertEquals("the tank select", 17, game.state);
        // The state is set back to 21 to check that BACK there returns to the main menu.
        game.state = 21;
        press(BACK);
        assertEquals(3, game.state);
        game.saveData[15] = 0;
    }

    @Test
    public void afterAHostPauseTheFirstPaintRestoresTheTurn() throws Exception {
        game.state = 30;
        // busy stays true through pauseApp, and only the first full repaint after startApp clears
        // paused and busy and restores the turn.
        game.busy = true;
        TankWars midlet = game.game;
        midlet.pauseApp();
        assertTrue(TankWars.paused);
        assertTrue(game.busy);
        midlet.startApp();
        game.repaintRegion(0, 0, game.screenWidth, game.screenHeight);
        assertTrue(waitFor(() -> !TankWars.paused, 2000));
        assertEquals("back to aiming", 26, game.state);
        assertTrue(!game.busy && game.aimDotsShown);
    }
}
