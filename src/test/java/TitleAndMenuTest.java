import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleAndMenuTest extends GameTestSupport {

    @Test
    public void titleScreensAdvanceToTheMainMenuByThemselves() throws Exception {
        assertTrue(waitFor(() -> game.state == 3, 10000));
        assertEquals(Integer.valueOf(3), bootStates.get(bootStates.size() - 1));
        assertTrue("title states seen: " + bootStates, bootStates.indexOf(1) >= 0 && bootStates.indexOf(2) > bootStates.indexOf(1));
    }
}
