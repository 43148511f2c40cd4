public final class RenderThread extends Thread {
    private BattleCanvas game;

    public RenderThread(BattleCanvas g) {
        this.game = g;
    }

    public final void run() {
        game.repaintRegion(0, 0, game.screenWidth, game.screenHeight);
        int i = 0;
        // Redraws six times in all, reloading stage assets while state stays 19.
        while (i < 5) {
            if (game.state == 19) game.loadStageAssets();
            game.repaintRegion(0, 0, game.screenWidth, game.screenHeight);
            i++;
        }
        // Starts the round only if the state is still 19 after loading.
        if (game.state == 19) game.startRound();
    }
}
