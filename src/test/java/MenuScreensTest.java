/*
 * Walks the title, main menu, help, options, about and play set-up screens of the shared canvas by
 * pressing keys. After each press it checks the state number and the selected entry. Most tests
 * call toMenu first so that they start from the main menu whatever the previous test left.
 * Settings changed through the screens are checked in the record store and then put back, since
 * the same game object and store serve every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuScreensTest extends GameTestSupport {

    @Test
    public void titleScreensAdvanceToTheMainMenuByThemselves() throws Exception {
        // bootStates holds the distinct states seen while booting, in order. They must start with
        // -1, and show 1 before 2.
        assertTrue(waitFor(() -> game.state == 3, 10000));
        assertTrue("title states seen: " + bootStates,
                bootStates.indexOf(-1) == 0 && bootStates.indexOf(1) > 0 && bootStates.indexOf(2) > bootStates.indexOf(1));
        game.state = -1;
        // FIRE on title step -1 jumps straight to step 1, and the titles then go on to the menu by
        // themselves.
        action(FIRE);
        assertEquals("fire skips a title step", 1, game.state);
        assertTrue(waitFor(() -> game.state == 3, 5000));
    }

    @Test
    public void mainMenuOpensEachEntryAndQuitAsks() throws Exception {
        toMenu();
        game.menuSelection = 0;
        // Two DOWN presses from entry 0 select entry 2, which opens Options. Digits open entries
        // directly: 2 for Help, 4 for About and 5 for the exit prompt, which BACK cancels.
        action(DOWN);
        action(DOWN);
        assertEquals(2, game.menuSelection);
        action(FIRE);
        assertEquals("Options", 4, game.state);
        press(BACK);
        press('2');
        assertEquals("Help", 6, game.state);
        press(BACK);
        press('4');
        assertEquals("About", 5, game.state);
        press(BACK);
        action(UP);
        press('5');
        assertEquals("Quit opens the exit prompt", 53, game.state);
        press(BACK);
        assertEquals(3, game.state);
    }

    @Test
    public void helpScreensLeadDownAndBackUp() throws Exception {
        toMenu();
        press('2');
        press('1');
        assertEquals("Instructions", 7, game.state);
        press('1');
        assertEquals("Tank Key", 8, game.state);
        // The Tank Key has two pages in currentPlayer2: RIGHT stops at page 1 and LEFT goes back
        // to page 0.
        action(RIGHT);
        assertEquals(1, game.currentPlayer2);
        action(RIGHT);
        assertEquals("two pages", 1, game.currentPlayer2);
        action(LEFT);
        assertEquals(0, game.currentPlayer2);
        press(BACK);
        action(DOWN);
        action(FIRE);
        assertEquals("Item Shop Key", 1, game.helpTopic);
        assertEquals(8, game.state);
        press(BACK);
        press(BACK);
        assertEquals(6, game.state);
        press('2');
        assertEquals("Weapons", 9, game.state);
        // The weapon items come in pages of five. A digit d picks the page start + d - 1, so '4'
        // on the second page is item 5 + 3 = 8.
        action(RIGHT);
        press('4');
        assertEquals("a digit picks a column of the page", 10, game.state);
        assertEquals(8, game.itemSelection);
        press(BACK);
        // The last page holds items 10..12, so '4' there does nothing and '3' picks item 12.
        game.itemSelection = 10;
        press('4');
        assertEquals("the last page has three items", 9, game.state);
        press('3');
        assertEquals(12, game.itemSelection);
        press(BACK);
        press(BACK);
        press('3');
        assertEquals("Tanks", 11, game.state);
        // On the Tanks page, '5' opens entry 4, one less than the digit.
        press('5');
        assertEquals(12, game.state);
        assertEquals(4, game.listSelection);
        press(BACK);
        press(BACK);
        press(BACK);
        assertEquals(3, game.state);
    }

    @Test
    public void optionsToggleAndSaveAtOnce() throws Exception {
        toMenu();
        press('3');
        byte sound = game.saveData[0];
        byte vibration = game.saveData[1];
        // '1' toggles sound and '2' toggles vibration, and each is written to the record at once.
        press('1');
        press('2');
        byte[] saved = savedRecord();
        assertEquals(1 - sound, saved[0]);
        assertEquals(1 - vibration, saved[1]);
        // Putting the old value back in memory and then reloading proves the toggled value comes
        // from the store.
        game.saveData[0] = sound;
        call("loadRecordStore");
        assertEquals("read back on the next start", 1 - sound, game.saveData[0]);
        // Toggling both again restores the settings for later tests.
        press('1');
        press('2');
        press(BACK);
        assertEquals(3, game.state);
    }

    @Test
    public void aboutTextScrollsWithinItsLength() throws Exception {
        toMenu();
        press('4');
        int lines = game.textLines.length;
        int visible = game.visibleLines;
        // With four visible lines, scrolling stops at lines - 4 going down and at 0 going up, even
        // with three extra presses.
        game.visibleLines = 4;
        try {
            for (int i = 0; i < lines + 3; i++) {
                action(DOWN);
            }
            assertEquals(lines - 4, game.scrollOffset);
            for (int i = 0; i < lines + 3; i++) {
                action(UP);
            }
            assertEquals(0, game.scrollOffset);
            action(DOWN);
            press(BACK);
            assertEquals(3, game.state);
            assertEquals("the next visit starts at the top", 0, game.scrollOffset);
        } finally {
            // Restores visibleLines even if an assertion fails, because later tests use the same
            // canvas.
            game.visibleLines = visible;
        }
    }

    @Test
    public void playSetupChoosesDifficultyAndTank() throws Exception {
        toMenu();
        game.saveData[15] = 0;
        // With no stage saved, '1' goes to the difficulty screen. '3' stores difficulty 2, one
        // less than the digit, in the record.
        press('1');
        assertEquals("no stage saved: difficulty", 14, game.state);
        press('3');
        assertEquals(2, game.saveData[14]);
        assertEquals(2, savedRecord()[14]);
        assertEquals("tank select", 17, game.state);
        // The tank select starts at tank 0, so LEFT wraps to tank 4 and two RIGHTs then give 1. OK
        // stores that tank as tankTypes[0].
        action(LEFT);
        assertEquals("cycles back to the last tank", 4, game.currentPlayer2);
        action(RIGHT);
        action(RIGHT);
        assertEquals(1, game.currentPlayer2);
        press(OK);
        assertEquals(18, game.state);
        assertEquals(1, game.tankTypes[0]);
        press(BACK);
        assertEquals("back to the tank select", 17, game.state);
        press(BACK);
        assertEquals(14, game.state);

        toMenu();
        // A saved stage of 3 adds the New/Continue screen. New asks to overwrite: '2' means No,
        // '1' means Yes.
        game.saveData[15] = 3;
        press('1');
        assertEquals("stage saved: New/Continue", 15, game.state);
        press('1');
        assertEquals("New asks to overwrite", -3, game.state);
        press('2');
        assertEquals("No goes back", 15, game.state);
        press('1');
        press('1');
        assertEquals("Yes leads to the difficulty", 14, game.state);
        toMenu();
        // Continue goes straight to the tank select and keeps the saved stage.
        press('1');
        press('2');
        assertEquals("Continue keeps the stage", 17, game.state);
        assertEquals(3, game.saveData[15]);
        toMenu();
        // Clears the saved stage again so that later tests start from the difficulty screen.
        game.saveData[15] = 0;
    }

    @Test
    public void stageStartLoadsTheBattle() throws Exception {
        toMenu();
        game.saveData[15] = 0;
        press('1');
        press('1');
        assertEquals("state " + game.state + " hud " + game.menuSelection + " gs " + game.playMode, 17, game.state);
        press(OK);
        assertEquals(18, game.state);
        // The second OK starts the stage: the menu images are released, and both tanks stand on
        // the ground with 400 health.
        press(OK);
        assertNull("the menu images are released", game.cannonImage);
        assertTrue(waitFor(() -> game.state == 26 && !game.busy, 15000));
        assertEquals(5, game.currentPlayer2);
        assertTrue(game.terrainImage != null && game.terrainMask != null);
        for (int i = 0; i < 2; i++) {
            assertEquals("tank " + i + " on the ground", game.posY[i], call("findSurfaceY", i));
            assertEquals(400, game.health[i]);
        }
        assertEquals("the player's turn", 0, game.currentPlayer);
        toMenu();
    }

    @Test
    public void stageStartGoesOnByItself() throws Exception {
        toMenu();
        game.saveData[15] = 0;
        press('1');
        press('1');
        // Without a second OK, the stage screen in state 18 moves on to the battle by itself.
        press(OK);
        assertEquals(18, game.state);
        assertTrue("after about 3 s, the battle", waitFor(() -> game.state == 26 && !game.busy, 15000));
        toMenu();
    }

    @Test
    public void recordStoreHoldsDefaultsAndStats() throws Exception {
        byte[] before = game.saveData.clone();
        // Deleting the store makes loadRecordStore write a fresh 29-byte default record.
        RecordStore.deleteRecordStore("tankwars");
        call("loadRecordStore");
        byte[] saved = savedRecord();
        assertEquals(29, saved.length);
        assertEquals("sound on", 1, saved[0]);
        assertEquals("vibration off", 0, saved[1]);
        // Byte 9 is masked with 0xff because 150 does not fit in a signed byte.
        assertEquals("150 gold", 150, saved[9] & 0xff);
        assertEquals("first stage", 0, saved[15]);
        int score = game.score;
        int gold = game.gold;
        // Score and gold survive a save and a reload. The saved settings are then restored.
        game.score = 1234;
        game.gold = 567;
        call("saveRecordStore");
        game.score = game.gold = 0;
        call("loadRecordStore");
        assertEquals(1234, game.score);
        assertEquals(567, game.gold);
        game.score = score;
        game.gold = gold;
        game.saveData = before;
        call("saveRecordStore");
    }

    @Test
    public void textIsSplitAndWrapped() throws Exception {
        // splitString keeps empty pieces, including a trailing one, and an empty string gives a
        // single empty line.
        assertArrayEquals(new String[] {"a", "", "b", ""}, game.splitString("a\n\nb\n", '\n'));
        assertArrayEquals(new String[] {""}, game.splitString("", '\n'));
        assertArrayEquals(new String[] {""}, game.wrapText("", game.font, 100, 100));
        String text = "one two three four five six seven eight nine ten eleven twelve";
        // Every wrapped line must fit in 60 pixels, and joining the lines with single spaces must
        // give back the text. So breaks fall only at single spaces.
        String[] lines = game.wrapText(text, game.font, 60, 60);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], game.font.stringWidth(lines[i]) <= 60);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        assertEquals(text, joined.toString());
        // Built with the arguments 1 and 75, the list must still hold all 30 items in order.
        ObjectList list = new ObjectList(1, 75);
        for (int i = 0; i < 30; i++) {
            list.add("" + i);
        }
        assertEquals("29", list.toArray(new Object[30])[29]);
    }

    @Test
    public void pagerAndKeysMapAsThePhoneSends() throws Exception {
        game.state = 3;
        // In the main menu, FIRE and the confirm soft key (-7) both map to 8, and the back soft
        // key (-6) maps to -8. Digits keep their character code, so '5' gives 53.
        assertEquals(8, call("translateKey", game.getKeyCode(FIRE)));
        assertEquals(1, call("translateKey", game.getKeyCode(UP)));
        assertEquals(5, call("translateKey", game.getKeyCode(RIGHT)));
        assertEquals(-8, call("translateKey", -6));
        assertEquals(8, call("translateKey", -7));
        assertEquals(53, call("translateKey", (int) '5'));
        game.state = 26;
        // In battle state 26, the confirm soft key maps to a value different from FIRE's 8.
        assertEquals("the confirm soft key cannot fire", -12354, call("translateKey", -7));
        toMenu();
        game.state = 9;
        // Item 12 is the last one, so neither DOWN nor RIGHT moves past it.
        game.itemSelection = 12;
        action(DOWN);
        assertEquals("the list ends at the last item", 12, game.itemSelection);
        action(RIGHT);
        assertEquals(12, game.itemSelection);
        toMenu();
    }
}
