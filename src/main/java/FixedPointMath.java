/*
 * Provides 10-bit fixed-point arithmetic, table-based sine and cosine on whole degrees, and a
 * per-instance clock, random source and view layout. setViewPoints sets the game area below a top
 * bar and a tile scale of 1/128 of that area, which moving entities multiply their steps by.
 * updateClock turns wall time into a frameTime per call, and pause and resume cut paused spans out
 * of it. Time comes from GameCanvas2.currentTime, and the same source seeds the random generator.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Fixed-point math helpers (1.0 is 1024), plus the game clock, random source and view geometry.
final class FixedPointMath {
    static final short[] sineTable = new short[] {32767, 32762, 32747, 32722, 32687, 32642, 32587, 32523, 32448, 32364, 32269, 32165, 32051, 31927, 31794, 31650, 31498, 31335, 31163, 30982, 30791, 30591, 30381, 30162, 29934, 29697, 29451, 29196, 28931, 28659, 28377, 28087, 27788, 27481, 27165, 26841, 26509, 26169, 25821, 25465, 25101, 24729, 24350, 23964, 23570, 23170, 22762, 22347, 21925, 21497, 21062, 20621, 20173, 19719, 19260, 18794, 18323, 17846, 17364, 16876, 16383, 15885, 15383, 14876, 14364, 13848, 13327, 12803, 12274, 11742, 11207, 10668, 10125, 9580, 9031, 8480, 7927, 7371, 6812, 6252, 5690, 5125, 4560, 3993, 3425, 2855, 2285, 1714, 1143, 571, 0};
    Point gameSize;
    Point origin;
    Point barSize;
    Point offset;
    Point fixedDelta;
    Point fixedView;
    Point tile;
    int pausedElapsed;
    int unusedCounter;
    int elapsedTime;
    int frameTime;
    Random random;
    long nextDeadline;
    long startTime;
    boolean paused;
    boolean stopped;

    FixedPointMath(Canvas canvas) {
        this.gameSize = new Point();
        this.origin = new Point();
        this.barSize = new Point();
        this.offset = new Point();
        this.fixedDelta = new Point();
        this.fixedView = new Point();
        this.tile = new Point();
        this.startTime = now();
        this.elapsedTime = 0;
        this.frameTime = 0;
        this.pausedElapsed = 0;
        this.updateClock();
        this.paused = false;
        this.stopped = false;
        this.random = new Random(GameCanvas2.currentTime());
    }

    // Angle in degrees; result is scaled so that 1.0 is 65534.
    static final int sine(short angle) {
        // The offset keeps any short angle non-negative before the modulo (-32768 becomes 327142).
        // Because 359910 is 270 past a multiple of 360, the quadrant tests below see the angle
        // plus 270, folded into 0 to 359.
        int degrees = angle + 359910;
        if ((degrees = degrees % 360) >= 270) {
            // In every branch the table index stays between 0 and 90.
            return sineTable[360 - degrees] << 1;
        } else if (degrees >= 180) {
            return -sineTable[degrees - 180] << 1;
        } else {
            return degrees >= 90 ? -sineTable[180 - degrees] << 1 : sineTable[degrees] << 1;
        }
    }

    static final int cosine(short angle) {
        // sin(a - 90) is -cos(a): the y step of a heading on a screen whose y grows downwards, so
        // angle 0 points up.
        return sine((short)(angle - 90));
    }

    public static final int sineScaled(int value, short angle) {
        // Together with the shift below, this scales by the table value over 65536: a value of
        // 1024 at the table's largest entry gives 1024 * 65534 >> 10 >> 6 = 1023. The product
        // overflows an int once the value's magnitude reaches about 32768.
        value = fixedMul(value, sine(angle));
        return value >> 6;
    }

    public static final int cosineScaled(int value, short angle) {
        value = fixedMul(value, cosine(angle));
        return value >> 6;
    }

    public static final int mulSine(int value, short angle) {
        // Without the 10-bit shift, the result is 1024 times that of sineScaled, so a whole-number
        // value comes back in fixed point: 1 at the largest entry gives 1023.
        value *= sine(angle);
        return value >> 6;
    }

    public static final int mulCosine(int value, short angle) {
        value *= cosine(angle);
        return value >> 6;
    }

    public static final int toFixed(int value) {
        return value << 10;
    }

    public static final int fromFixed(int value) {
        return value >> 10;
    }

    public static final int fixedMul(int value, int factor) {
        // For example 1536 (1.5) times 2048 (2.0) gives 3072 (3.0); the product must fit in an int
        // before the shift.
        return value * factor >> 10;
    }

    public static final int fixedDiv(int value, int divisor) {
        // A divisor of 0 throws ArithmeticException, and values of 2^21 or more in magnitude
        // overflow in the shift.
        return (value << 10) / divisor;
    }

    public static final int abs(int value) {
        // Integer.MIN_VALUE stays negative, because its negation overflows.
        return value >= 0 ? value : -value;
    }

    // Approximates the length of a vector as the longer side plus half the shorter one.
    public static final int roughLength(int first, int second) {
        int shorter;
        int longer;
        if (first > second) {
            shorter = second;
            longer = first;
        } else {
            shorter = first;
            longer = second;
        }

        // For sides 3 and 4 this gives 4 + 1 = 5.
        return longer + (shorter >> 1);
    }

    public static final int lerp(int from, int to, int step, int steps) {
        // For example lerp(0, 100, 1, 4) is 25; steps of 0 throws ArithmeticException.
        return (to - from) * step / steps + from;
    }

    final void setViewPoints(int width, int height, int barWidth, int barHeight, int offsetX, int offsetY) {
        this.offset.x = offsetX;
        this.offset.y = offsetY;
        this.barSize.x = barWidth;
        this.barSize.y = barHeight;
        this.gameSize.x = width;
        // The bar takes rows off the top, so the game height excludes it and origin.y starts just
        // below it.
        this.gameSize.y = height - barHeight;
        this.fixedDelta.x = toFixed(this.gameSize.x);
        this.fixedDelta.y = toFixed(this.gameSize.y);
        this.origin.x = 0;
        this.origin.y = this.barSize.y;
        this.fixedView.x = this.fixedDelta.x;
        this.fixedView.y = this.fixedDelta.y;
        // A 240-pixel width is 245760 in fixed point, giving a tile of 1920, which is 1.875.
        this.tile.x = this.fixedDelta.x / 128;
        this.tile.y = this.fixedDelta.y / 128;
    }

    final void reset() {
        this.unusedCounter = 0;
        this.nextDeadline = this.elapsedTime + 1000;
    }

    final long now() {
        return GameCanvas2.currentTime();
    }

    final int elapsed() {
        return (int)(this.now() - this.startTime);
    }

    final void updateClock() {
        if (!this.paused) {
            // frameTime is the time since startTime minus the time already counted. At 1000 ms
            // elapsed with 950 counted it is 50, and the counted total then becomes 1000.
            this.elapsedTime += this.frameTime = this.elapsed() - this.pausedElapsed;
            this.pausedElapsed += this.frameTime;
        }
    }

    final void pause() {
        if (!this.paused) {
            this.paused = true;
        }
    }

    final void resume() {
        if (this.paused) {
            // Resetting the counted total to the current time drops the paused span, so the next
            // frame after a pause is not one long step.
            this.pausedElapsed = this.elapsed();
            this.paused = false;
        }
    }

    final int nextRandom(int bound) {
        // The remainder's magnitude is below bound, so the result is 0 to bound - 1; a bound of 0
        // throws ArithmeticException.
        return abs(this.random.nextInt() % bound);
    }

    final void drawShadowedString(Graphics graphics, String text, int x, int y, int red, int green, int blue, int shadowGray, int anchor) {
        // The shadow is drawn first, one pixel down and right, so the colored text is painted over
        // it.
        graphics.setGrayScale(shadowGray);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(red, green, blue);
        graphics.drawString(text, x, y, anchor);
    }
}
