/*
 * Drives the castle shop that opens between days, where coins buy repairs and defense raises, and
 * then moves to the next day and reads back the saved record. It checks that a fresh session
 * continues from that save, and that high scores rank by day and then by coins and survive a write
 * and a read. The tests share the static GameCanvas2 fields with the fixture's game, so each test
 * sets the fields it checks before acting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The castle shop between days, the saved game and the high scores. */
public class ShopTest extends GameTestCase {
    @Test
    public void castleShopSellsRepairsAndDefenseThenSavesTheNextDay() throws Exception {
        GameFixture.playDay1();
        // a castle strong enough to last the day
        GameCanvas2.maxDefense = GameCanvas2.defense = 30000;
        // A bounded run of the game loop until the day ends and menu 0, the shop, is shown.
        assertTrue(GameFixture.runUntil(() -> GameCanvas2.menuIndex == 0, 70000));
        assertTrue(GameCanvas2.dayOver);
        // Defense at 500 of 1000 leaves room for a repair.
        GameCanvas2.maxDefense = 1000;
        GameCanvas2.defense = 500;
        game.coins = 600;
        GameFixture.choose(0);
        assertEquals(1, GameCanvas2.menuIndex);
        // A repair raises defense by 100 for 500 coins: 500 to 600 defense, 600 to 100 coins.
        GameFixture.choose(0);
        assertEquals(600, GameCanvas2.defense);
        assertEquals(100, game.coins);
        // With 100 coins a second repair is refused and nothing changes.
        GameFixture.choose(0);
        assertEquals("too few coins", 600, GameCanvas2.defense);
        assertEquals(100, game.coins);
        GameFixture.press(GameFixture.RIGHT_SOFT);
        assertEquals(0, GameCanvas2.menuIndex);

        game.coins = 2000;
        GameFixture.choose(1);
        assertEquals(2, GameCanvas2.menuIndex);
        // The raise lifts maxDefense from 1000 to 1500 and takes 1100 coins, so 2000 leaves 900.
        GameFixture.choose(0);
        assertEquals(1500, GameCanvas2.maxDefense);
        assertEquals("defense rises only when full", 600, GameCanvas2.defense);
        assertEquals("600 + 250 for the first raise, twice in a normal game", 900, game.coins);
        // The 900 coins left cannot pay for the next raise, so this choice changes nothing.
        GameFixture.choose(0);
        assertEquals("the next raise costs 1600", 1500, GameCanvas2.maxDefense);
        assertEquals(900, game.coins);
        GameFixture.press(GameFixture.RIGHT_SOFT);

        // Choice 4 leaves the shop, and one frame starts day 2 and saves.
        GameFixture.choose(4);
        GameFixture.frame();
        assertEquals(2, GameCanvas2.day);
        assertEquals(-1, GameCanvas2.menuIndex);
        RecordStore store = RecordStore.openRecordStore(game.saveName, false);
        // Record 1 holds the coins as an int and then the day as a byte, so reads must follow that
        // order.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(900, saved.readInt());
        assertEquals(2, saved.readByte());
    }

    @Test
    public void aNewSessionContinuesTheSavedDay() {
        GameFixture.toShop();
        game.coins = 321;
        GameFixture.choose(4);
        GameFixture.frame();
        // With the static day reset to 1, the new session can only learn day 2 from the save.
        GameCanvas2.day = 1;
        // A second canvas on the same screen; the finally puts the fixture's game back on the
        // screen for later tests.
        GameCanvas2 session = new GameCanvas2(GameFixture.screen);
        try {
            session.returnToTitle();
            GameFixture.paint();
            GameFixture.press(GameFixture.SELECT);
            // The continue menu has two items, and the second ends with the saved day.
            assertEquals(7, GameCanvas2.menuIndex);
            assertEquals(2, session.menuItems[7].itemCount);
            assertTrue(session.menuItems[7].items[1].endsWith(" 2"));
            GameFixture.choose(1);
            GameFixture.frame();
            assertEquals(2, GameCanvas2.day);
            assertEquals(321, session.coins);
            assertTrue(session.inGame);
        } finally {
            GameFixture.screen.game = game;
        }
    }

    @Test
    public void highScoresRankByDayThenCoinsAndPersist() {
        // Both lists are kept in descending order by day, then by coins.
        game.highScores = new int[] {900, 800, 700, 600, 500};
        game.highDays = new int[] {9, 7, 7, 5, 1};
        GameCanvas2.day = 7;
        game.coins = 750;
        // Day 7 with 750 coins ranks below (7, 800) and above (7, 700), so it goes in at 2, the
        // lower entries shift down, and (1, 500) drops off.
        assertEquals(2, game.findHighScorePos());
        assertArrayEquals(new int[] {900, 800, 750, 700, 600}, game.highScores);
        assertArrayEquals(new int[] {9, 7, 7, 7, 5}, game.highDays);
        assertEquals("a duplicate", -1, game.findHighScorePos());
        GameCanvas2.day = 8;
        game.coins = 1;
        // Day 8 beats every day-7 entry, so it goes in at 1 even with 1 coin.
        assertEquals("a later day ranks above more coins", 1, game.findHighScorePos());
        GameCanvas2.day = 7;
        game.coins = 10;
        // (7, 10) is below (7, 700), the last entry, so the lists stay as they are.
        assertEquals("too low", -1, game.findHighScorePos());
        assertArrayEquals(new int[] {900, 1, 800, 750, 700}, game.highScores);

        // False writes the scores; after the lists are zeroed, true reads them back.
        game.persistHighScores(false);
        game.highScores = new int[5];
        game.highDays = new int[5];
        game.persistHighScores(true);
        assertArrayEquals(new int[] {900, 1, 800, 750, 700}, game.highScores);
        assertArrayEquals(new int[] {9, 8, 7, 7, 7}, game.highDays);
    }
}
