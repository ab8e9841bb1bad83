/*
 * Drives a full game in MicroEmulator through GameFixture to check play within a day: cursor and
 * arrows, enemies reaching the castle, story lines, armoury weapons, barracks allies, in-play
 * menus, game over and the day-100 ending. Each test advances game time in 40 ms frames with run
 * and runUntil. It then reads the static units array and fields of the shared game. The helpers
 * below pick units by slot, tell whether an enemy stands at the wall, aim a shot, and set or read
 * enemy strength so that damage can be measured.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Playing a day: enemies, arrows, story, special weapons, allies, game over and the ending. */
public class DayTest extends GameTestCase {
    private static Monster unit(int index) {
        return GameCanvas2.units[index];
    }

    /**
     * An enemy counts only while it is active with hit points left and its x plus halfSize.x has
     * reached the state's wallX; a dead or inactive unit never counts, wherever it stands.
     */
    private static boolean atCastle(Monster enemy) {
        return enemy.active && enemy.hitPoints > 0
                && enemy.position.x + enemy.halfSize.x >= Midlet.instance.state.wallX;
    }

    /** Aims the cursor a few pixels behind the enemy's anchor, inside its hit box, and fires. */
    private void fireAt(Monster enemy) {
        // The first test shows an arrow landing at the pixel of cursorX minus 7000, so adding 7000
        // cancels that offset and subtracting toFixed(4) puts the landing point 4 pixels short of
        // the enemy's x.
        game.cursorX = enemy.position.x + 7000 - FixedPointMath.toFixed(4);
        GameFixture.press('5');
    }

    @Test
    public void enemiesWalkToTheCastleAndArrowsShotAtTheCursorKillThem() {
        GameFixture.playDay1();
        game.redraw = true;
        // Paints into an off-screen 240 x 320 image and reads the row at y = 2; the pixel at x =
        // 120, masked to its RGB bits so alpha is ignored, must be black.
        Image frame = Image.createImage(240, 320);
        GameFixture.screen.paint(frame.getGraphics());
        int[] row = new int[240];
        frame.getRGB(row, 0, 240, 0, 2, 240, 1);
        assertEquals("the HUD bar is drawn at the top", 0, row[120] & 0xffffff);
        GameFixture.press('4');
        assertEquals(-720, game.cursorVelX);
        int x = game.cursorX;
        GameFixture.run(200);
        assertTrue(game.cursorX < x);
        GameFixture.press('6');
        assertEquals(720, game.cursorVelX);
        x = game.cursorX;
        GameFixture.run(80);
        assertTrue(game.cursorX > x);

        // The expected landing pixel is fromFixed(cursorX - 7000); once the arrow's screen y
        // reaches the cursor's pixel y, within 5 s, its x must be within 8 pixels of it.
        game.cursorX = FixedPointMath.toFixed(100);
        int target = FixedPointMath.fromFixed(game.cursorX - 7000);
        GameFixture.press('5');
        WireframeRenderer arrow = game.arrows[0];
        assertTrue(arrow.active);
        GameFixture.runUntil(() -> arrow.screenPosition.y >= FixedPointMath.fromFixed(game.cursorY), 5000);
        assertEquals("the arrow comes down on the cursor", target, arrow.screenPosition.x, 8);

        // Slot 1 holds the day's first enemy: up to 10 s to spawn, a kind equal to the first entry
        // of the wave row chosen by enemyKinds[0], then up to 30 s to reach the wall.
        Monster enemy = unit(1);
        assertTrue(GameFixture.runUntil(() -> enemy.active, 10000));
        assertEquals("day 1 sends kind 0", game.waveTable[game.enemyKinds[0]][0], enemy.kind);
        assertTrue("it walks to the castle", GameFixture.runUntil(() -> atCastle(enemy), 30000));
        int defense = GameCanvas2.defense;
        assertTrue("and attacks it", GameFixture.runUntil(() -> GameCanvas2.defense < defense, 3000));
        // Coins are read just before the killing shot, so after the kill they must have grown by
        // exactly the bounty for the enemy's kind.
        int coins = game.coins;
        fireAt(enemy);
        assertTrue(GameFixture.runUntil(() -> enemy.hitPoints <= 0, 4000));
        assertEquals(coins + GameCanvas2.bountyTable[enemy.kind], game.coins);
    }

    /**
     * Decodes the story resource as UTF-8, drops its first character and splits on newline, giving
     * the lines expected in storyText.
     */
    private static String[] storyLines() throws Exception {
        InputStream in = DayTest.class.getResourceAsStream("/story.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            bytes.write(b);
        }
        return bytes.toString("UTF-8").substring(1).split("\n");
    }

    @Test
    public void storyLinesShowWithTheirSpeakerAndAKeySkipsToTheNext() throws Exception {
        String[] lines = storyLines();
        GameFixture.newNormalGame();
        GameFixture.press(GameFixture.LEFT_SOFT);
        GameFixture.frame();
        assertTrue(GameFixture.runUntil(() -> game.storyActive, 10000));
        assertEquals(0, game.storyIndex);
        assertEquals(lines[0], GameCanvas2.storyText);
        // Joining the wrapped lines must give back the whole first story line, so wrapping neither
        // drops nor adds characters.
        String shown = "";
        for (int i = 0; i < game.storyLineCount; i++) {
            shown += game.storyWrapped[i];
        }
        assertEquals(lines[0], shown);
        // A Mockito spy on a real Graphics lets paintStoryBox draw normally while recording the
        // drawString calls checked below.
        Graphics graphics = spy(Image.createImage(240, 320).getGraphics());
        game.paintStoryBox(graphics);
        // day 1 opens with speaker 2, the archer captain
        verify(graphics, atLeastOnce()).drawString(eq(game.unitNames[0]), anyInt(), anyInt(), anyInt());
        verify(graphics, atLeastOnce()).drawString(eq(game.storyWrapped[0]), anyInt(), anyInt(), anyInt());
        GameFixture.press('0');
        assertEquals(1, game.storyIndex);
        assertEquals(lines[1], GameCanvas2.storyText);
    }

    @Test
    public void specialWeaponsBoughtInTheArmouryAreUsedWithEight() {
        // In the shop, item 2 opens the armoury (menu 3); its item 3 uses up all 3000 coins, sets
        // specialType 4 and returns to shop menu 0.
        GameFixture.toShop();
        game.coins = 3000;
        GameFixture.choose(2);
        assertEquals(3, GameCanvas2.menuIndex);
        GameFixture.choose(3);
        assertEquals(4, game.specialType);
        assertEquals(0, game.coins);
        assertEquals(0, GameCanvas2.menuIndex);
        GameFixture.nextDay();
        // '8' uses the weapon, raising defense from 300 to 800; after 2.1 s it is over and
        // specialType is back to 0, so it works once.
        GameCanvas2.defense = 300;
        GameFixture.press('8');
        assertEquals("god's hand", 800, GameCanvas2.defense);
        GameFixture.run(2100);
        assertFalse(game.specialActive);
        assertEquals(0, game.specialType);

        game.beginFight();
        game.coins = 1200;
        GameFixture.choose(2);
        GameFixture.choose(1);
        assertEquals(2, game.specialType);
        // A castle of 30000 holds while enemies gather; the test waits up to 30 s for at least two
        // of slots 1 to 8 to stand at the wall.
        GameCanvas2.maxDefense = GameCanvas2.defense = 30000;
        GameFixture.nextDay();
        assertTrue(GameFixture.runUntil(() -> {
            int gathered = 0;
            for (int i = 1; i < 9; i++) {
                gathered += atCastle(unit(i)) ? 1 : 0;
            }
            return gathered >= 2;
        }, 30000));
        Monster first = null;
        // Counting down and overwriting leaves first as the lowest slot at the wall; with slots 2
        // and 5 there, for example, it ends as unit(2).
        for (int i = 8; i > 0; i--) {
            first = atCastle(unit(i)) ? unit(i) : first;
        }
        GameFixture.press('8');
        assertTrue(game.specialActive);
        int[] strength = new int[9];
        for (int i = 1; i < 9; i++) {
            strength[i] = unit(i).active ? unit(i).hitPoints : 0;
        }
        fireAt(first);
        WireframeRenderer arrow = game.arrows[0];
        assertEquals("an explosive arrow", 2, arrow.mode);
        GameFixture.runUntil(() -> !arrow.active, 4000);
        assertTrue("it burst", game.airstrikeActive);
        int hit = 0;
        for (int i = 1; i < 9; i++) {
            // units move after the arrows in a frame, so one still walking may have stepped into
            // reach just after the burst
            if (strength[i] > 0 && unit(i).velocity.x == 0 && arrow.collidesWith(unit(i))) {
                assertEquals("every unit near the burst takes 2", strength[i] - 2, unit(i).hitPoints);
                hit++;
            }
        }
        assertTrue(hit >= 2);
    }

    /** Sets the strength of every enemy alive to 10, so that a hit shows its damage. */
    private static Monster[] strengthen() {
        // Slot 0 is skipped; the array is indexed by slot with null for slots not alive, so hurt
        // can scan the same indices later.
        Monster[] enemies = new Monster[9];
        for (int i = 1; i < 9; i++) {
            if (unit(i).active && unit(i).hitPoints > 0) {
                enemies[i] = unit(i);
                unit(i).hitPoints = 10;
            }
        }
        return enemies;
    }

    /**
     * Returns the first remembered enemy, by slot, whose strength has fallen below the 10 set by
     * strengthen, or null while none is hurt.
     */
    private static Monster hurt(Monster[] enemies) {
        for (int i = 1; i < 9; i++) {
            if (enemies[i] != null && enemies[i].hitPoints < 10) {
                return enemies[i];
            }
        }
        return null;
    }

    @Test
    public void alliesBoughtInTheBarracksAreCalledWithTwo() {
        GameCanvas2.maxDefense = 30000;
        GameFixture.toShop();
        GameCanvas2.defense = 30000;
        game.coins = 400;
        // Shop item 3 opens the barracks (menu 4), whose first entry costs 400; buying it with
        // exactly 400 coins sets allyType 6 and leaves 0.
        GameFixture.choose(3);
        assertEquals(4, GameCanvas2.menuIndex);
        assertEquals("the price shown", 400, game.selectedCost);
        GameFixture.choose(0);
        assertEquals("the bomber", 6, game.allyType);
        assertEquals("is the price paid", 0, game.coins);
        GameFixture.nextDay();
        GameFixture.runUntil(() -> atCastle(unit(1)), 20000);
        Monster[] enemies = strengthen();
        GameFixture.press('2');
        Monster ally = unit(9);
        assertEquals(6, ally.kind);
        assertTrue(ally.spawning);
        assertTrue(GameFixture.runUntil(() -> hurt(enemies) != null, 20000));
        // After 100 ms more, the first hurt enemy must be at 6, that is 10 minus 4, and the bomber
        // must leave the field within 1 s.
        GameFixture.run(100);
        assertEquals("the bomber explodes for 4", 6, hurt(enemies).hitPoints);
        assertTrue(GameFixture.runUntil(() -> !ally.active, 1000));

        game.beginFight();
        game.allyType = 7;
        GameFixture.nextDay();
        GameFixture.press('2');
        assertEquals("the trap", 7, ally.kind);
        // The loop keeps the highest slot that is trapped once the trap's counter has risen above
        // 0.
        assertTrue(GameFixture.runUntil(() -> ally.counter > 0, 30000));
        Monster held = null;
        for (int i = 1; i < 9; i++) {
            held = unit(i).trapped ? unit(i) : held;
        }
        int heldAt = held.position.x;
        for (int t = 0; t < 500 && held.trapped; t += 40) {
            assertEquals("a trapped enemy stands still", heldAt, held.position.x);
            GameFixture.run(40);
        }
        // The trap must break within 40 s after at least 3 hits and release every enemy it held.
        assertTrue(GameFixture.runUntil(() -> ally.hitPoints <= 0, 40000));
        assertTrue("it gives way at a load of 3", ally.hitCount >= 3);
        for (int i = 1; i < 9; i++) {
            assertFalse("and lets its catch go", unit(i).trapped);
        }

        game.beginFight();
        game.allyType = 8;
        GameFixture.nextDay();
        GameFixture.runUntil(() -> atCastle(unit(1)), 20000);
        Monster[] defenders = strengthen();
        GameFixture.press('2');
        assertEquals("the knight", 8, ally.kind);
        // Damage is summed over the strengthened enemies every 40 ms frame; each rise must be
        // exactly one more blow, at least 200 ms of platform time after the last, until 3 blows
        // land within 20 s.
        int blows = 0;
        int last = 0;
        for (int t = 0; t < 20000 && blows < 3; t += 40) {
            GameFixture.run(40);
            int damage = 0;
            for (int i = 1; i < 9; i++) {
                damage += defenders[i] == null ? 0 : 10 - defenders[i].hitPoints;
            }
            if (damage > blows) {
                assertEquals("the knight strikes 1 at a time", blows + 1, damage);
                assertTrue("each 200 ms", blows == 0 || GameFixture.screen.platform.elapsedTime - last >= 200);
                last = GameFixture.screen.platform.elapsedTime;
                blows = damage;
            }
        }
        assertEquals(3, blows);
    }

    @Test
    public void anAllyThatLeavesTheFieldIsNoLongerCounted() {
        // Calling the bomber sets resetCounter to 1; moving it one full width left of x = 0 takes
        // it off the field, and a single frame deactivates it and brings the counter back to 0.
        GameFixture.playDay1();
        game.allyType = 6;
        GameFixture.press('2');
        Monster ally = unit(9);
        assertEquals(1, game.resetCounter);
        ally.position.x = -ally.size.x;
        GameFixture.run(40);
        assertFalse(ally.active);
        assertEquals(0, game.resetCounter);
    }

    @Test
    public void eachKillingHitOnTheLauncherCostsAWeaponLevel() {
        // Each hit for the launcher's full hit points lowers weaponLevel by one, from 3 to 2 to 1;
        // a third such hit leaves it at 1, and the launcher keeps hit points throughout.
        GameFixture.playDay1();
        Monster launcher = unit(0);
        game.weaponLevel = 3;
        launcher.hit(launcher.hitPoints);
        assertEquals(2, game.weaponLevel);
        launcher.hit(launcher.hitPoints);
        assertEquals(1, game.weaponLevel);
        launcher.hit(launcher.hitPoints);
        assertEquals("the lowest level is kept", 1, game.weaponLevel);
        assertTrue(launcher.hitPoints > 0);
    }

    @Test
    public void softKeysOpenTheInPlayShopsAndOneOffersToQuit() {
        // Left soft opens menu 15 and right soft menu 16, each pausing the platform; right soft on
        // menu 15 closes it (-1) and resumes. Item 5 of menu 16 opens menu 12 and stops play.
        GameFixture.playDay1();
        GameFixture.press(GameFixture.LEFT_SOFT);
        assertEquals(15, GameCanvas2.menuIndex);
        assertTrue(GameFixture.screen.platform.paused);
        GameFixture.press(GameFixture.RIGHT_SOFT);
        assertEquals(-1, GameCanvas2.menuIndex);
        assertFalse(GameFixture.screen.platform.paused);
        GameFixture.press(GameFixture.RIGHT_SOFT);
        assertEquals(16, GameCanvas2.menuIndex);
        assertTrue(GameFixture.screen.platform.paused);
        GameFixture.choose(5);
        assertEquals(12, GameCanvas2.menuIndex);
        assertFalse(game.playing);
    }

    @Test
    public void hidingPausesPlayAndShowingResumesIntoTheShop() {
        GameFixture.playDay1();
        GameFixture.screen.hideNotify();
        assertTrue(GameFixture.screen.platform.paused);
        GameFixture.screen.showNotify();
        assertEquals(16, GameCanvas2.menuIndex);
    }

    @Test
    public void aFallenCastleOffersRevivalAndDecliningEndsTheGame() {
        // The seeded table makes 500 coins the second best score. At defense 15 the castle falls
        // into mode 74 with pendingAction 3. Declining with right soft brings back the title menu
        // 6 within 3 s, with 500 inserted at index 1 and 400 moved down to 2.
        game.highScores = new int[] {600, 400, 300, 200, 100};
        game.highDays = new int[] {1, 1, 1, 1, 1};
        GameFixture.playDay1();
        game.coins = 500;
        GameCanvas2.defense = 15;
        assertTrue(GameFixture.runUntil(() -> GameScreen.mode == 74, 40000));
        assertEquals(3, GameCanvas2.pendingAction);
        GameFixture.press(GameFixture.RIGHT_SOFT);
        assertEquals(0, GameScreen.mode);
        assertTrue(game.gameEnding);
        assertTrue(GameFixture.runUntil(() -> GameCanvas2.menuIndex == 6, 3000));
        assertFalse(game.inGame);
        assertEquals(500, game.highScores[1]);
        assertEquals(400, game.highScores[2]);
    }

    @Test
    public void killingTheBossOnDayHundredRunsTheEnding() {
        GameFixture.playDay1();
        // On day 100, slot 1 gets action 0 and slot 5 action 5 before the boss is killed; the kill
        // sets eventTime and leaves every slot from 0 to 9 inactive or at 0. Play runs past 30 s,
        // and by 61 s the credits are open.
        GameCanvas2.day = 100;
        unit(1).setAction(0);
        Monster boss = unit(5);
        boss.setAction(5);
        boss.hit(boss.hitPoints);
        assertNotEquals(0, GameCanvas2.eventTime);
        for (int i = 0; i < 10; i++) {
            assertTrue(!unit(i).active || unit(i).hitPoints == 0);
        }
        GameFixture.run(30000);
        assertTrue(game.inGame);
        GameFixture.run(31000);
        assertEquals("the credits", 9, GameCanvas2.menuIndex);
        assertEquals(0, game.pendingSelection);
        assertFalse(game.inGame);
    }
}
