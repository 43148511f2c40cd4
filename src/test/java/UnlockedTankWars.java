/**
 * Test-scope MIDlet: starts the game behind the splash. It sets SplashCanvas.guardValues from the
 * plain gate constants the classes hold, as the splash would, and creates the display and canvas
 * as its notifyGame does; the host's startApp then shows the game.
 */
public class UnlockedTankWars extends TankWars {
    public UnlockedTankWars() {
        int[] g = SplashCanvas.guardValues;
        g[0] = BattleCanvas.gate0;
        g[1] = BattleCanvas.gate1;
        g[2] = BattleCanvas.gate2;
        g[3] = BattleCanvas.gate3;
        g[4] = BattleCanvas.gate4;
        g[5] = BattleCanvas.gate5;
        g[6] = BattleCanvas.gate6;
        g[7] = BattleCanvas.gate7;
        g[8] = ComputerAimThread.simulateGuard;
        g[9] = ComputerAimThread.spareGuard9;
        g[10] = ComputerAimThread.runGuard;
        g[11] = ComputerAimThread.spareGuard11;
        g[12] = ComputerAimThread.computeGuard;
        g[13] = ComputerAimThread.spareGuard13;
        g[14] = pauseGuard;
        g[15] = resumeGuard;
        g[16] = initGuard;
        g[17] = destroyGuard;
        g[18] = ObjectList.addGuard;
        g[19] = ObjectList.spareGuard19;
        launchCount = 1;
        initGame();
    }
}
