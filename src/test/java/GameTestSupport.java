import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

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
        settle();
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

    /** Waits until the events queued so far, such as a camera step in progress, have run. */
    static void settle() throws InterruptedException {
        final boolean[] done = new boolean[1];
        game.display.callSerially(() -> done[0] = true);
        waitFor(() -> done[0], 5000);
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

    /** Calls a member of the canvas by name, private ones too. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : BattleCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The saved record as the record store holds it. */
    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("tankwars", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** Leaves whatever screen is shown for the main menu. */
    static void toMenu() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ComputerAimThread) {
                t.join(30000);
            }
        }
        call("stopAnimTimer");
        call("stopBlinkTimer");
        game.state = 3;
        game.busy = false;
    }

    /** Plays from the main menu to the player's first turn of a new single-player stage. */
    static void startBattle() throws Exception {
        toMenu();
        game.saveData[15] = 0;
        press('1');
        press('1');
        press(OK);
        press(OK);
        if (!waitFor(() -> game.state == 26 && !game.busy, 15000)) {
            throw new AssertionError("battle did not start, state " + game.state);
        }
        settle();
    }

    /** A terrain mask with flat ground from world row groundTop + top down. */
    static byte[] flatGround(int top) {
        byte[] mask = new byte[3848];
        for (int x = 0; x < 296; x++) {
            for (int y = 0; y < top; y++) {
                mask[296 * (y / 8) + x] |= 1 << y % 8;
            }
        }
        return mask;
    }

    /** Opens the air in the mask at world rows y0..y1 - 1 of columns x0..x1 - 1. */
    static void dig(byte[] mask, int x0, int x1, int y0, int y1) {
        for (int x = x0; x < x1; x++) {
            for (int y = y0 - game.groundTop; y < y1 - game.groundTop; y++) {
                mask[296 * (y / 8) + x] |= 1 << y % 8;
            }
        }
    }

    /** Fills mask rows r0..r1 - 1 of columns x0..x1 - 1 with ground. */
    static void build(byte[] mask, int x0, int x1, int r0, int r1) {
        for (int x = x0; x < x1; x++) {
            for (int r = r0; r < r1; r++) {
                mask[296 * (r / 8) + x] &= ~(1 << r % 8);
            }
        }
    }

    static final int BACK = -6;
    static final int OK = -7;
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
}
