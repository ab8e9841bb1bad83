/*
 * Checks the menus outside play by pressing keys on the shared game from the title menu (menu 6)
 * and asserting which menu index opens. The flows covered are high scores, help paging, exit, the
 * normal new game, skipping the intro and the tutorial. Tests that change shared state, such as
 * the help text or the midlet, restore it in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import org.junit.Test;

/** The menus outside play: title, new game, intro, help, exit, tutorial. */
public class MenuTest extends GameTestCase {
    /**
     * Moves down from the current selection, which survives back(). In the first test, selection 1
     * plus one DOWN gives 2 (menu 10); after back, one more gives 3 (menu 9), then 4 (menu 12).
     */
    private void open(int item, int menu) {
        for (int i = 0; i < item; i++) {
            GameFixture.press(GameFixture.DOWN);
        }
        GameFixture.press(GameFixture.SELECT);
        assertEquals(menu, GameCanvas2.menuIndex);
    }

    private void back() {
        GameFixture.press(GameFixture.RIGHT_SOFT);
        assertEquals(6, GameCanvas2.menuIndex);
    }

    @Test
    public void titleMenuMovesAndOpensEachItem() {
        assertEquals(6, GameCanvas2.menuIndex);
        assertEquals(5, game.menuItems[6].itemCount);
        GameFixture.press(GameFixture.UP);
        assertEquals(0, game.menuItems[6].selected);
        GameFixture.press(GameFixture.DOWN);
        GameFixture.press(GameFixture.DOWN);
        assertEquals(2, game.menuItems[6].selected);
        GameFixture.press(GameFixture.UP);
        assertEquals(1, game.menuItems[6].selected);
        GameFixture.press(GameFixture.SELECT);
        assertEquals(8, GameCanvas2.menuIndex);
        back();
        open(1, 10);
        assertTrue(game.showingHighScores);
        back();
        assertFalse(game.showingHighScores);
        open(1, 9);
        assertEquals(0, game.pendingSelection);
        back();
        open(1, 12);
        back();
        // With 5 items, nine DOWN presses from 4 must leave the selection at the last index, 4.
        for (int i = 0; i < 9; i++) {
            GameFixture.press(GameFixture.DOWN);
        }
        assertEquals("the selection stops at the last item", 4, game.menuItems[6].selected);
    }

    @Test
    public void normalNewGameStartsDayOne() {
        // Difficulty starts at 5 so the test shows that the normal choice (menus 7 and 13, item 2)
        // resets it to 1; the next frame loads day 1 with defense 1000 and no coins.
        GameCanvas2.difficulty = 5;
        open(0, 7);
        open(0, 13);
        open(2, -1);
        assertEquals(1, GameCanvas2.difficulty);
        assertEquals(1, game.startMode);
        assertEquals(200, DeviceProfile.panelX);
        GameFixture.frame();
        assertEquals(1, GameCanvas2.day);
        assertTrue(game.inGame);
        assertEquals(1000, GameCanvas2.defense);
        assertEquals(0, game.coins);
    }

    @Test
    public void leftSoftKeySkipsTheIntro() {
        GameFixture.newNormalGame();
        // After 2 s the intro is still running and play has not begun, so the skip below is what
        // ends it.
        GameFixture.run(2000);
        assertTrue("the intro plays on by itself", game.introActive);
        assertFalse(game.playing);
        GameFixture.press(GameFixture.LEFT_SOFT);
        GameFixture.frame();
        assertFalse(game.introActive);
        assertEquals(1, GameCanvas2.day);
        assertTrue(GameFixture.runUntil(() -> game.storyActive, 10000));
        assertTrue(GameFixture.runUntil(() -> game.playing, 20000));
    }

    @Test
    public void helpTextPagesWithUpAndDown() {
        String help = game.helpText;
        // The text is tripled so it spans several pages; lineWidths is read from index 1 to
        // lineCount, and together the lines must hold every character.
        game.helpText = help + help + help;
        try {
            open(1, 8);
            int chars = 0;
            for (int i = 1; i <= game.lineCount; i++) {
                chars += game.lineWidths[i];
            }
            assertEquals("every character is on one line", game.helpText.length(), chars);
            GameFixture.paint();
            assertEquals(0, game.scrollPage);
            assertTrue(game.pageCount > 0);
            GameFixture.press(GameFixture.DOWN);
            GameFixture.paint();
            assertEquals(1, game.scrollPage);
            // Extra DOWN presses must stop at pageCount, and one UP must then step back to
            // pageCount - 1.
            for (int i = 0; i < game.pageCount + 3; i++) {
                GameFixture.press(GameFixture.DOWN);
            }
            GameFixture.paint();
            assertEquals(game.pageCount, game.scrollPage);
            GameFixture.press(GameFixture.UP);
            GameFixture.paint();
            assertEquals(game.pageCount - 1, game.scrollPage);
        } finally {
            game.helpText = help;
        }
    }

    @Test
    public void exitConfirmedEndsTheLoopAndDestroysTheMidlet() {
        Midlet midlet = GameFixture.screen.midlet;
        // The spy keeps notifyDestroyed from ending the emulated MIDlet, and keepRunning is set
        // true so the test can see the confirmation clear it.
        Midlet exiting = spy(midlet);
        doNothing().when(exiting).notifyDestroyed();
        GameFixture.screen.midlet = exiting;
        GameScreen.keepRunning = true;
        try {
            open(4, 12);
            GameFixture.press(GameFixture.LEFT_SOFT);
            assertFalse(GameScreen.keepRunning);
            verify(exiting).notifyDestroyed();
        } finally {
            GameFixture.screen.midlet = midlet;
            GameScreen.keepRunning = false;
        }
    }

    @Test
    public void tutorialRunsItsStepsAndHashStartsAGame() {
        open(0, 7);
        open(0, 13);
        open(0, -1);
        assertTrue(game.tutorialMode);
        GameFixture.frame();
        GameFixture.press(GameFixture.LEFT_SOFT);
        GameFixture.frame();
        assertFalse(game.introActive);
        GameFixture.run(200);
        assertTrue(game.storyActive);
        assertEquals(223, game.storyIndex);
        assertTrue("helpers appear", GameFixture.runUntil(() -> GameCanvas2.units[3].active, 15000));
        assertTrue("the shop opens", GameFixture.runUntil(() -> GameCanvas2.menuIndex == 0, 40000));
        GameFixture.press('#');
        assertFalse(game.tutorialMode);
        assertEquals(1, game.startMode);
        GameFixture.frame();
        assertEquals(1, GameCanvas2.day);
        assertTrue(game.introActive);
        assertEquals(-1, GameCanvas2.menuIndex);
    }
}
