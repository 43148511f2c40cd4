import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs in a JVM of its own (surefire forks one per class), since it ends the MIDlet. */
public class ExitTest extends GameTestSupport {

    @Test
    public void quitConfirmedEndsTheMidletThroughTheTitle() throws Exception {
        assertTrue("the main menu is shown", waitFor(() -> game.state == 3 && game.returnState == 3, 5000));
        TankWars midlet = game.game;
        press('5');
        assertEquals(53, game.state);
        press(OK);
        assertEquals(2, game.state);
        assertEquals(3, game.returnState);
        assertTrue(waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 5000));
        assertNull("the sound is stopped", game.player);
    }
}
