/*
 * An entity drawn as a ten-vertex wire shape whose heading follows its motion. setup places it,
 * picks the motion, colour and damage from the mode, computes the heading and activates it. Each
 * frame updateLogic recomputes the heading, draw rotates and projects all vertices with
 * updateVertex and then draws the segments, and updateView deactivates it once it falls below the
 * play area or hits a unit in GameCanvas2.units. In mode 2 both events call resetView, which
 * widens the collision box and starts the game's airstrike effect, screen shake and cooldown.
 */
import javax.microedition.lcdui.Graphics;

final class WireframeRenderer extends Entity {
    /**
     * Fixed-point offsets of each vertex from position, before rotation; index k of vertexX and
     * vertexY is vertex k.
     */
    final int[] vertexX;
    final int[] vertexY;
    /**
     * Segment k joins vertex segmentFrom[k] to vertex segmentTo[k]; both arrays must have the same
     * length and hold indices below 10.
     */
    final byte[] segmentFrom;
    final byte[] segmentTo;
    /**
     * draw reassigns these to entries of vertices, so after a draw they refer to the same Point
     * objects as the vertex array.
     */
    Point scratchA;
    Point scratchB;
    /**
     * Whole-pixel screen positions written by updateVertex; the entries are created once in the
     * constructor and then overwritten in place.
     */
    Point[] vertices;
    /**
     * Degrees written by computeHeading; 0 makes updateVertex skip the rotation.
     */
    short heading;
    /**
     * Units whose spawning flag equals this value are never hit; it also decides whether setup
     * doubles the vertical motion.
     */
    boolean mirrored;
    short colorR;
    short colorG;
    short colorB;
    int mode;
    int damage;

    final void reset() {
        this.scratchA = new Point();
        this.scratchB = new Point();
        this.heading = 0;
    }

    final void draw(Graphics graphics) {
        if (this.active) {
            int width;
            int height;
            int segment;
            int from;
            int to;
            int x1;
            int x2;
            int y1;
            // All ten vertices are recomputed on every draw, so changes to position or heading
            // show up without another call.
            for(int vertex = 9; vertex >= 0; --vertex) {
                this.updateVertex((short)vertex);
            }

            width = this.game.host.platform.gameSize.x;
            height = this.game.host.platform.gameSize.y;
            graphics.setColor(this.colorR, this.colorG, this.colorB);

            for(segment = this.segmentFrom.length - 1; segment >= 0; --segment) {
                from = this.segmentFrom[segment];
                to = this.segmentTo[segment];
                this.scratchA = this.vertices[from];
                this.scratchB = this.vertices[to];
                x1 = this.scratchA.x;
                x2 = this.scratchB.x;
                y1 = this.scratchA.y;
                int y2 = this.scratchB.y;

                // skip segments lying entirely off screen
                if ((x1 >= 0 || x2 >= 0) && (x1 < width || x2 < width) && (y1 >= 0 || y2 >= 0) && (y1 < height || y2 < height)) {
                    graphics.drawLine(x1, y1, x2, y2);
                }
            }

        }
    }

    /**
     * Vertex offsets come from vertexX and vertexY, are rotated by heading, moved by position,
     * and stored as whole screen pixels in vertices.
     */
    final void updateVertex(short vertex) {
        int offsetX = this.vertexX[vertex];
        int offsetY = this.vertexY[vertex];

        int rotatedX;
        int rotatedY;
        if (this.heading == 0) {
            rotatedX = offsetX;
            rotatedY = offsetY;
        } else {
            // rotate the vertex offset by the current heading; cosine is -cos, so 180 - heading
            // gives the rotation by heading
            short angle = (short)(180 - this.heading);
            int sine = FixedPointMath.sine(angle) >> 6;
            int cosine = FixedPointMath.cosine(angle) >> 6;
            // Standard 2D rotation: x' = cos·x − sin·y and y' = sin·x + cos·y, done with
            // fixed-point products.
            rotatedX = FixedPointMath.fixedMul(cosine, offsetX) - FixedPointMath.fixedMul(sine, offsetY);
            rotatedY = FixedPointMath.fixedMul(sine, offsetX) + FixedPointMath.fixedMul(cosine, offsetY);
        }

        // Position is added after rotation, so the shape turns about its own origin, the point
        // with offset (0,0).
        rotatedX += this.position.x;
        rotatedY += this.position.y;
        // Only x is scaled by scroll.x before the conversion from fixed point, so the
        // horizontal scale can differ from the vertical one.
        rotatedX = FixedPointMath.fromFixed(FixedPointMath.fixedMul(rotatedX, this.game.host.midlet.state.scroll.x));
        rotatedY = FixedPointMath.fromFixed(rotatedY);
        this.vertices[vertex].x = rotatedX;
        this.vertices[vertex].y = rotatedY;
    }

    WireframeRenderer(GameScreen context) {
        super(context);
        this.vertexX = new int[]{0, -2048, 2048, 0, 0, -2048, 2048, 0, -2048, 2048};
        this.vertexY = new int[]{-2048, 2048, 2048, 2048, 10240, 12288, 12288, 14336, 16384, 16384};
        // Segments 0-1, 1-2 and 2-0 form a triangle; the rest join 3-7, 4-5, 4-6, 7-8 and 7-9.
        this.segmentFrom = new byte[]{0, 1, 2, 3, 4, 4, 7, 7};
        this.segmentTo = new byte[]{1, 2, 0, 7, 5, 6, 8, 9};
        this.reset();
        this.vertices = new Point[10];
        for (int index = 0; index != 10; ++index) {
            this.vertices[index] = new Point();
        }
    }

    final void setup(Point origin, int speed, int newMode) {
        // Mode 2 does 2 damage and modes 0, 1 and 3 do 1; any mode outside 0..3 throws
        // ArrayIndexOutOfBoundsException at the lookup below.
        byte[] damageByMode = new byte[]{1, 1, 2, 1};
        this.mode = newMode;
        this.setPosition(origin.x, origin.y);
        this.setSize(3, 3);
        this.setBounds(-this.halfSize.x, this.halfSize.x, -this.halfSize.y, this.halfSize.y);

        // Mode 1 moves at double speed horizontally with a fixed vertical 1000, and velocity is
        // set to the same values as motion.
        if (this.mode == 1) {
            this.velocity.x = this.motion.x = speed << 1;
            this.velocity.y = this.motion.y = 1000;
            this.usesRawSpeed = false;
        } else {
            this.motion.x = speed;
            // Integer arithmetic gives a negative vertical value that grows with the square of
            // speed. Example: speed 48 gives 48/4 = 12, 48·12 = 576 and −576/96 = −6; with a
            // horizon of −20, −6 is above −10 and becomes −10, which is not below −20, so −10 is
            // kept.
            speed = -(speed * (speed / 4)) / 96;
            if (speed > this.game.host.midlet.state.horizon / 2) {
                speed = this.game.host.midlet.state.horizon / 2;
            }

            if (speed < this.game.host.midlet.state.horizon) {
                speed = this.game.host.midlet.state.horizon;
            }

            if (this.mirrored) {
                this.motion.y = speed;
            } else {
                this.motion.y = speed * 2;
            }

            this.velocity.y = 0;
            this.velocity.x = 0;
            this.usesRawSpeed = true;
        }

        if (this.mode != 2) {
            this.colorR = this.colorG = this.colorB = 0;
        } else {
            this.colorR = 220;
            this.colorG = 0;
            this.colorB = 100;
        }

        this.damage = damageByMode[this.mode];
        // The heading is set before activation so the first draw already uses it.
        this.computeHeading();
        this.activate();
    }

    final void updateLogic() {
        this.computeHeading();
    }

    final void computeHeading() {
        int horizontalSpeed = this.motion.x;
        int verticalSpeed = this.motion.y;

        int baseAngle;
        // When horizontal motion is negative and vertical is exactly 0, no earlier branch matches
        // and the base angle is 270.
        if (horizontalSpeed >= 0 && verticalSpeed >= 0) {
            baseAngle = 0;
        } else if (horizontalSpeed >= 0 && verticalSpeed < 0) {
            baseAngle = 90;
        } else if (horizontalSpeed < 0 && verticalSpeed > 0) {
            baseAngle = 180;
        } else {
            baseAngle = 270;
        }

        int axisLength = FixedPointMath.abs(verticalSpeed);
        horizontalSpeed = FixedPointMath.abs(horizontalSpeed);
        horizontalSpeed = FixedPointMath.roughLength(horizontalSpeed, axisLength);
        // Guards the division below when both motion components are 0.
        if (horizontalSpeed == 0) {
            horizontalSpeed = 1;
        }

        int sineValue = FixedPointMath.fixedDiv(axisLength, horizontalSpeed);
        sineValue <<= 5;
        short angleIndex;
        // look up the angle whose sine matches the speed ratio
        if (sineValue >= FixedPointMath.sineTable[0]) {
            angleIndex = 0;
        } else if (sineValue > FixedPointMath.sineTable[89]) {
            angleIndex = 0;
            short searchIndex = 0;

            while (true) {
                if (searchIndex == 89) {
                    break;
                }

                if (FixedPointMath.sineTable[searchIndex] < sineValue || FixedPointMath.sineTable[searchIndex + 1] > sineValue) {
                    ++searchIndex;
                    continue;
                }

                angleIndex = searchIndex;
                break;
            }
        } else {
            angleIndex = 89;
        }

        // In these two quadrants the angle is measured from the other axis, so it is replaced by
        // its complement.
        if (baseAngle == 90 || baseAngle == 270) {
            angleIndex = (short)(90 - angleIndex);
        }

        this.heading = (short)(angleIndex + baseAngle);
        // For base angles 0 and 90 the heading is mirrored to 180 − heading. Example: base 0 and
        // index 30 give 30, then 150, and updateVertex turns it back into a 30-degree rotation.
        if (baseAngle < 180) {
            this.heading = (short)(180 - this.heading);
        }

    }

    final void updateView() {
        // Leaving the bottom of the play area deactivates it; in mode 2 this also starts the
        // strike at that spot.
        if (this.screenPosition.y > this.game.host.platform.gameSize.y) {
            this.active = false;
            if (this.mode == 2) {
                this.resetView();
            }
        }

        int index = 0;

        while(true) {
            if (index == 10) {
                return;
            }

            // Only live units on the other side (spawning differs from mirrored) with hit points
            // left can be hit.
            if (GameCanvas2.units[index].active && GameCanvas2.units[index].spawning != this.mirrored && GameCanvas2.units[index].hitPoints > 0 && this.collidesWith(GameCanvas2.units[index])) {
                // Modes other than 2 damage only the first unit they touch, then stop.
                if (this.mode != 2) {
                    GameCanvas2.units[index].hit(this.damage);
                    this.active = false;
                    return;
                } else {
                    // In mode 2 the first contact while active calls resetView, which widens the
                    // bounds to ±30000, and index −1 restarts the scan at 0. On that second pass
                    // active is false, so each matching unit is hit once.
                    if (this.active) {
                        this.resetView();
                        this.active = false;
                        index = -1;
                    } else {
                        GameCanvas2.units[index].hit(this.damage);
                    }
                }
            }

            ++index;
        }
    }

    /**
     * Moves the entity to its screen x at the state's baseY, widens its bounds to ±30000, sets
     * shake to 16, starts a cooldown, and records the target point, frame 29 and start time for
     * the game's airstrike.
     */
    final void resetView() {
        this.setPositionFromScreen(this.screenPosition.x, this.game.host.midlet.state.baseY);
        this.setBounds(-30000, 30000, -30000, 30000);
        GameCanvas2.shakeOffset = 16;
        this.game.host.midlet.state.updateCooldown(50, 10, GameCanvas2.now);
        this.game.airstrikeActive = true;
        this.game.targetPoint.x = this.screenPosition.x;
        this.game.targetPoint.y = this.screenPosition.y;
        this.game.airstrikeFrame = 29;
        this.game.airstrikeStart = GameCanvas2.now;
    }
}
