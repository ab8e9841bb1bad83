/*
 * Tests buying items by SMS. While setPaid(true) has not been called, every send throws, the game
 * shows mode 72 and grants nothing. Once paid, the send keeps its message, the game shows mode 71,
 * and the item is granted when the game loop next runs. Unlocks need two paid sends, and each
 * send's count is written at once as text to its own record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.function.IntSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.samsung.util.SMS;

/** Purchases by SMS: unpaid the stand-in refuses every send. */
public class SmsTest extends GameTestCase {
    /** Accepts the offer on screen with the left soft key and waits for the send to report. */
    private static void buy() throws InterruptedException {
        // Mode 74 is the offer screen, and the left soft key accepts it.
        assertEquals(74, GameScreen.mode);
        GameFixture.press(GameFixture.LEFT_SOFT);
        GameFixture.awaitSms();
    }

    private static String record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // The count is stored as the text of its digits, so two purchases read back as "2".
        String count = new String(store.getRecord(1));
        store.closeRecordStore();
        return count;
    }

    /** Two paid sends, the first of which offers the lock again; each is recorded at once. */
    private static void payTwice(IntSupplier count, String store) throws Exception {
        buy();
        assertEquals(71, GameScreen.mode);
        assertEquals(1, count.getAsInt());
        // The right soft key closes the success screen, and the lock is offered again for the
        // second send.
        GameFixture.press(GameFixture.RIGHT_SOFT);
        buy();
        assertEquals(2, count.getAsInt());
        assertEquals("2", record(store));
    }

    @Test
    public void anUnpaidPurchaseFailsAndAPaidOneGrantsTheItem() throws Exception {
        GameFixture.playDay1();
        GameFixture.press(GameFixture.LEFT_SOFT);
        GameFixture.choose(0);
        buy();
        assertEquals("the failure", 72, GameScreen.mode);
        // The send threw before it could keep the message, so nothing was recorded.
        assertNull(SMS.lastSent());
        GameFixture.press(GameFixture.RIGHT_SOFT);
        assertEquals(15, GameCanvas2.menuIndex);
        assertEquals("nothing granted", 0, game.allyType);
        GameFixture.press(GameFixture.RIGHT_SOFT);

        // setPaid also clears the last message, so later checks see only this test's sends.
        SMS.setPaid(true);
        int coins = game.coins;
        GameFixture.press(GameFixture.RIGHT_SOFT);
        assertEquals(16, GameCanvas2.menuIndex);
        GameFixture.choose(0);
        buy();
        assertEquals("the success", 71, GameScreen.mode);
        assertEquals("the hidden address and text are empty here", "", SMS.lastSent().getDestAddress());
        assertEquals("", SMS.lastSent().getData());
        // Coins are not yet changed when the send succeeds.
        assertEquals(coins, game.coins);
        GameFixture.press(GameFixture.RIGHT_SOFT);
        assertEquals(-1, GameCanvas2.menuIndex);
        // One run of the screen applies the grant: 20000 coins, and the bonus flag is cleared.
        GameFixture.screen.run();
        assertEquals(coins + 20000, game.coins);
        assertFalse(GameCanvas2.bonusActive);
    }

    @Test
    public void deathModeAndDayElevenStayLockedUntilTwoPurchases() throws Exception {
        GameFixture.press(GameFixture.SELECT);
        GameFixture.choose(0);
        GameFixture.choose(1);
        // Pending action 2 is the death-mode purchase offered from the title menu.
        assertEquals(2, GameCanvas2.pendingAction);
        buy();
        assertEquals(72, GameScreen.mode);
        assertEquals(0, GameCanvas2.dieCount);
        GameFixture.press(GameFixture.RIGHT_SOFT);
        assertEquals("still locked", 7, GameCanvas2.menuIndex);

        SMS.setPaid(true);
        GameFixture.choose(0);
        GameFixture.choose(1);
        // Death mode unlocks after two paid sends, counted in the "userDie" store.
        payTwice(() -> GameCanvas2.dieCount, "userDie");
        GameFixture.press(GameFixture.RIGHT_SOFT);
        assertEquals("death mode", 5, GameCanvas2.difficulty);
        assertEquals(0, game.startMode);
        GameFixture.frame();
        assertEquals(1, GameCanvas2.day);
        GameFixture.press(GameFixture.LEFT_SOFT);
        GameFixture.frame();

        // Day 10 is the last open day, so choice 4 at the next fight offers the unlock, pending
        // action 4.
        GameCanvas2.day = 10;
        game.beginFight();
        SMS.setPaid(false);
        GameFixture.choose(4);
        assertEquals(4, GameCanvas2.pendingAction);
        buy();
        assertEquals(72, GameScreen.mode);
        GameFixture.press(GameFixture.RIGHT_SOFT);
        assertEquals("the trial's end is offered again", 74, GameScreen.mode);
        SMS.setPaid(true);
        payTwice(() -> GameCanvas2.curCount, "userCur");
        GameFixture.press(GameFixture.RIGHT_SOFT);
        GameFixture.frame();
        assertEquals(11, GameCanvas2.day);
        // Day 11 starts with a maxDefense of 6000, and play resumes with no menu.
        assertEquals(6000, GameCanvas2.maxDefense);
        assertEquals(-1, GameCanvas2.menuIndex);
    }
}
