import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Only the first startApp shows the splash. Later calls, such as resuming after pauseApp, show the
 * game directly.
 */
public class TankWars extends MIDlet {
    // static objects shared across the app
    public static Display display;
    public static BattleCanvas game;

    // flag and guard values for state/launch checks
    public static int launchCount = 0;
    public static boolean paused = false;

    public static int pauseGuard = 0xE07A;
    public static int resumeGuard = 0x9144;
    public static int initGuard = 0xF675;
    public static int destroyGuard = 0xC634;

    public final void startApp() {
        if (launchCount == 0) {
            new SplashCanvas(this).startThread();
            launchCount++;
        } else {
            showGame();
        }
    }

    public final void pauseApp() {
        // Each guarded method here does nothing unless its guard equals the matching
        // SplashCanvas.guardValues slot, which decodeConstant rewrites during the splash.
        if (pauseGuard != SplashCanvas.guardValues[14]) return;
        paused = true;
        // The previous busy value is saved in busyBeforePause before busy is forced on, so the
        // timer tasks skip their work while paused.
        game.busyBeforePause = game.busy;
        game.busy = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (destroyGuard != SplashCanvas.guardValues[17]) return;
    }

    // creates the LCDUI display and main game canvas
    public void initDisplay() {
        if (initGuard != SplashCanvas.guardValues[16]) return;
        display = Display.getDisplay(this);
        game = new BattleCanvas(this);
    }

    // switches the display to show the game canvas
    public void showGame() {
        if (initGuard != SplashCanvas.guardValues[16]) return;
        System.out.println();
        // The canvas is created here if initDisplay never ran. The display must already be set, or
        // setCurrent throws.
        if (game == null) game = new BattleCanvas(this);
        display.setCurrent(game);
    }

    // guarded entry point for display initialization
    public void initGame() {
        if (resumeGuard != SplashCanvas.guardValues[15]) return;
        initDisplay();
    }

    // guarded entry point for showing the game canvas
    public void resumeGame() {
        if (resumeGuard != SplashCanvas.guardValues[15]) return;
        showGame();
    }
}
