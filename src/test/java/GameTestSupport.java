import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/** Boots the game once in MicroEmulator's headless host, behind the splash, for all tests. */
public abstract class GameTestSupport {
    static BattleCanvas game;
    /** The states seen while the game booted, in order. */
    static final List<Integer> bootStates = new ArrayList<Integer>();

    interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static void boot() throws Exception {
        if (TankWars.game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "UnlockedTankWars"});
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                BattleCanvas g = TankWars.game;
                if (g != null && (bootStates.isEmpty() || bootStates.get(bootStates.size() - 1) != g.state)) {
                    bootStates.add(g.state);
                }
                if (g != null && g.state == 3) {
                    break;
                }
                Thread.sleep(10);
            }
        }
        game = TankWars.game;
    }

    static boolean waitFor(Condition c, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Presses and releases a key as the phone would. */
    static void press(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    static void press(char digit) {
        press((int) digit);
    }

    static void action(int gameAction) {
        press(game.getKeyCode(gameAction));
    }

    static final int BACK = -6;
    static final int OK = -7;
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
}
