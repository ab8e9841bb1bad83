/*
 * Checks the rules the game's code relies on, each against fixed inputs and expected values. The
 * rules covered are fixed-point sine and arithmetic, the pausable clock, box collision, text
 * wrapping, arrow heading and launch, score scaling and wave delays. Tests that change a shared
 * table restore it in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest extends GameTestCase {
    @Test
    public void sineFoldsEveryQuadrantOntoItsTable() {
        // Sine is scaled so that 90 degrees gives 65534 and 30 gives 32766. 150 mirrors 30, 210
        // and 270 are negated, -90 equals 270, 450 equals 90, and cosine(120) equals sine(30).
        assertEquals(0, FixedPointMath.sine((short) 0));
        assertEquals(32766, FixedPointMath.sine((short) 30));
        assertEquals(65534, FixedPointMath.sine((short) 90));
        assertEquals(32766, FixedPointMath.sine((short) 150));
        assertEquals(0, FixedPointMath.sine((short) 180));
        assertEquals(-32766, FixedPointMath.sine((short) 210));
        assertEquals(-65534, FixedPointMath.sine((short) 270));
        assertEquals(-65534, FixedPointMath.sine((short) -90));
        assertEquals(65534, FixedPointMath.sine((short) 450));
        assertEquals(FixedPointMath.sine((short) 30), FixedPointMath.cosine((short) 120));
    }

    @Test
    public void fixedPointArithmetic() {
        // The products and quotients fit 10 fractional bits: 1536 x 2048 / 1024 = 3072, and 1024 x
        // 1024 / 3072 = 341.33, truncated to 341.
        assertEquals(3072, FixedPointMath.fixedMul(1536, 2048));
        assertEquals(-512, FixedPointMath.fixedMul(-1024, 512));
        assertEquals(1536, FixedPointMath.fixedDiv(3072, 2048));
        assertEquals(341, FixedPointMath.fixedDiv(1024, 3072));
        try {
            FixedPointMath.fixedDiv(1024, 0);
            throw new AssertionError("a zero divisor throws");
        } catch (ArithmeticException expected) {
        }
        // Lerp truncates: from 3 to 4 at 499 of 500 is 3.998, giving 3, and only the full 500
        // reaches 4.
        assertEquals(25, FixedPointMath.lerp(0, 100, 1, 4));
        assertEquals(75, FixedPointMath.lerp(100, 0, 1, 4));
        assertEquals(3, FixedPointMath.lerp(3, 4, 499, 500));
        assertEquals(4, FixedPointMath.lerp(3, 4, 500, 500));
        assertEquals(5, FixedPointMath.roughLength(4, 3));
    }

    @Test
    public void theClockSkipsTimeSpentPaused() {
        FixedPointMath clock = GameFixture.screen.platform;
        clock.updateClock();
        int elapsed = clock.elapsedTime;
        // Moving startTime back 5 s while paused must leave elapsedTime unchanged; after resuming,
        // a 40 ms step gives a frame of at least 40 ms and under 1 s.
        clock.pause();
        clock.startTime -= 5000;
        clock.updateClock();
        assertEquals(elapsed, clock.elapsedTime);
        clock.resume();
        clock.startTime -= 40;
        clock.updateClock();
        assertTrue(clock.frameTime >= 40 && clock.frameTime < 1000);
        assertTrue(clock.elapsedTime - elapsed < 1000);
    }

    @Test
    public void boxesCollideWhenTheyOverlapOrTouch() {
        Entity a = new Entity(GameFixture.screen);
        Entity b = new Entity(GameFixture.screen);
        // Both boxes span -100 to 100. At (200, 150) their edges meet at x = 100 and count as
        // colliding; 201 leaves a one-pixel gap. Neither collides until both are activated.
        a.setBounds(-100, 100, -100, 100);
        b.setBounds(-100, 100, -100, 100);
        a.setPosition(0, 0);
        b.setPosition(200, 150);
        assertFalse("not collidable before activation", a.collidesWith(b));
        a.activate();
        assertFalse(a.collidesWith(b));
        b.activate();
        assertTrue("touching", a.collidesWith(b));
        b.setPosition(201, 0);
        assertFalse(a.collidesWith(b));
        b.setPosition(0, -201);
        assertFalse(a.collidesWith(b));
        b.setPosition(-150, 50);
        assertTrue(a.collidesWith(b));
    }

    @Test
    public void wrapTextBreaksAtNewlinesWidthAndBreakCharacters() {
        assertEquals(lines("ab", "cd"), TextUtil.wrapText("ab\ncd", null, 200, ""));
        int width = TextUtil.font.stringWidth("aaaa bb");
        // With a space as break character, the line breaks after "aaaa " and "bbbb" moves down
        // whole; with none, it breaks mid-word at the width of "aaaa bb".
        assertEquals(lines("aaaa ", "bbbb"), TextUtil.wrapText("aaaa bbbb", null, width, " "));
        for (Object line : TextUtil.wrapText("iiiiiiiiiiii\nWWWWWWWW", null, TextUtil.font.stringWidth("iiiiiiiiiiii"), "")) {
            assertTrue("a shorter but wider rest is wrapped too", TextUtil.font.stringWidth((String) line) <= TextUtil.font.stringWidth("iiiiiiiiiiii"));
        }
        assertEquals(lines("aaaa bb", "bb"), TextUtil.wrapText("aaaa bbbb", null, width, ""));
        assertSame("the message box reads the last result", TextUtil.wrapText("x", null, width, ""), TextUtil.lines);
    }

    private static Vector lines(String first, String second) {
        Vector lines = new Vector();
        lines.addElement(first);
        lines.addElement(second);
        return lines;
    }

    @Test
    public void arrowsHeadAlongTheirFlightAndArcWithinTheHorizon() {
        WireframeRenderer arrow = new WireframeRenderer(GameFixture.screen);
        // Each row is motion x, motion y and the expected heading in degrees; head vertex 0 and
        // tail vertex 7 lie 16 pixels apart along it.
        int[][] flights = {{100, 0, 91}, {0, 100, 180}, {-100, 0, 271}, {0, -100, 0}, {100, 100, 132}};
        for (int[] flight : flights) {
            arrow.motion.x = flight[0];
            arrow.motion.y = flight[1];
            arrow.computeHeading();
            assertEquals(flight[2], arrow.heading);
            arrow.updateVertex((short) 0);
            arrow.updateVertex((short) 7);
            Point head = arrow.vertices[0];
            Point tail = arrow.vertices[7];
            double heading = Math.toRadians(flight[2]);
            assertEquals("drawn head first", Math.sin(heading), (head.x - tail.x) / 16.0, 0.1);
            assertEquals(-Math.cos(heading), (head.y - tail.y) / 16.0, 0.1);
        }
        Point origin = new Point();
        arrow.mirrored = true;
        // Mirrored, a launch at 500 climbs by -(500 x 125) / 96, which is 62500 / 96 = 651
        // truncated, clamped between -350 and -700. Unmirrored, it climbs twice as fast, -1302.
        arrow.setup(origin, 500, 0);
        assertEquals(500, arrow.motion.x);
        assertEquals("-(500 * 125) / 96", -651, arrow.motion.y);
        assertTrue(arrow.usesRawSpeed);
        arrow.setup(origin, 96, 0);
        assertEquals("no flatter than half the horizon", -350, arrow.motion.y);
        arrow.setup(origin, 1000, 0);
        assertEquals("no steeper than the horizon", -700, arrow.motion.y);
        arrow.mirrored = false;
        arrow.setup(origin, 500, 0);
        assertEquals("enemy arrows climb twice as fast", -1302, arrow.motion.y);
        arrow.setup(origin, 500, 1);
        assertEquals(1000, arrow.velocity.x);
        assertEquals(1000, arrow.velocity.y);
        assertFalse(arrow.usesRawSpeed);
    }

    @Test
    public void scoresAreMultipliedAndCutOnDifficultyFive() {
        game.coins = 0;
        // With multiplier 3, 100 adds 300; at difficulty 5 the same 100 adds 60, while 20000 adds
        // exactly 20000.
        GameCanvas2.scoreMultiplier = 3;
        game.addScore(100);
        assertEquals(300, game.coins);
        GameCanvas2.difficulty = 5;
        game.addScore(100);
        assertEquals(360, game.coins);
        game.addScore(20000);
        assertEquals("fixed bonuses are paid as they are", 20360, game.coins);
    }

    @Test
    public void waveDelaysAreInterpolatedWithinEachTenDays() {
        GameFixture.newNormalGame();
        byte[] delays = game.waveDelays;
        // With this table, day 1 gives 10 x 100 = 1000 ms and day 15 gives 2800 ms, 100 times 28,
        // four tenths of the way from 20 to 40.
        game.waveDelays = new byte[] {10, 20, 40, 40, 40, 40, 40, 40, 40, 60, 90};
        int[][] days = {{1, 1000}, {15, 2800}, {20, 9000}, {95, 6000}, {100, 9000}};
        try {
            for (int[] day : days) {
                GameCanvas2.day = day[0];
                game.setupDay();
                assertEquals("day " + day[0], day[1], game.spawnInterval);
            }
        } finally {
            game.waveDelays = delays;
        }
    }
}
