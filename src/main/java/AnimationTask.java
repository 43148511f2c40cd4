import java.util.TimerTask;

// periodic redraw task that advances the animation counter
public final class AnimationTask extends TimerTask {
    private BattleCanvas game;
    private int frameTicks;

    public AnimationTask(TankWars midlet, BattleCanvas canvas) {
        this.game = canvas;
        // Constructing this task resets the pause flags and animCycle.
        canvas.busy = false;
        canvas.busyBeforePause = false;
        canvas.running = true;
        canvas.animCycle = 0;
        this.frameTicks = 0;
    }

    public final void run() {
        if (game.busy) return;

        // state-specific work before the full redraw
        if (game.state == 17) {
            game.repaintRegion(game.screenWidth / 2 - 15, game.titleY + 44 - 13, 30, 26);
        } else if (game.state == 32) {
            // running works as a one-shot gate: stepProjectile runs once until something sets running
            // again.
            if (!game.running) return;
            game.running = false;
            game.stepProjectile();
        }

        frameTicks++;
        // Only tick 300 skips its redraw. The counter keeps growing, so later ticks redraw
        // normally.
        if (frameTicks == 300) {
            return;
        }

        game.animCycle++;
        // animCycle cycles through 0..10.
        if (game.animCycle == 11) game.animCycle = 0;

        game.repaintRegion(0, 0, game.screenWidth, game.screenHeight);
    }
}
