/*
 * Timer task that flips the canvas blink flag and repaints the whole screen each run, doing
 * nothing while busy is set.
 */
import java.util.TimerTask;

public final class BlinkTask extends TimerTask {
    private BattleCanvas game;

    public BlinkTask(TankWars midlet, BattleCanvas canvas) {
        this.game = canvas;
        canvas.busy = false;
        canvas.aiCounter = 0;
    }

    public final void run() {
        if (game.busy) {
            return;
        }
        game.blinkOn = !game.blinkOn;
        game.repaintRegion(0, 0, game.screenWidth, game.screenHeight);
    }
}
