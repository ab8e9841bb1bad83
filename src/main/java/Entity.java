/**
 * Base game object that holds a fixed-point position with a whole-pixel copy, a velocity taken
 * from a heading, and a box for overlap tests. For active objects, update runs updateLogic, then
 * moveByVelocity, then updateView, and subclasses fill in the two hooks. All instances share the
 * static game reference, and every constructor overwrites it with the screen's game. setPosition
 * and setPositionFromScreen keep both coordinate forms in step.
 */
class Entity {
	static GameCanvas2 game;
	Point position;
	Point screenPosition;
	Point size;
	Point halfSize;
	Point velocity;
	Point motion;
	Point center;
	Point halfExtents;
	int speed;
	boolean moving;
	boolean active;
	boolean stopped;
	boolean usesRawSpeed;
	boolean collidable;

	Entity(GameScreen screen) {
		this.position = new Point();
		this.screenPosition = new Point();
		this.size = new Point();
		this.halfSize = new Point();
		this.velocity = new Point();
		this.motion = new Point();
		this.center = new Point();
		this.halfExtents = new Point();
		// Static and overwritten by each new entity; moveByVelocity reads the clock, stage shift
		// and tile scale through it.
		game = screen.game;
		this.active = false;
		this.moving = false;
		this.stopped = false;
		this.collidable = false;
		this.resetMotion();
	}

	final void resetMotion() {
		this.motion.x = 0;
		this.motion.y = 0;
		this.setRotation(0, 0);
	}

	final void activate() {
		this.active = true;
		this.collidable = true;
	}

	void update() {
		if (this.active) {
			this.updateLogic();
			this.moveByVelocity();
			this.updateView();
		}
	}

	void updateLogic() {
	}

	void updateView() {
	}

	final void setPosition(int x, int y) {
		this.position.x = x;
		this.position.y = y;
		this.screenPosition.x = FixedPointMath.fromFixed(this.position.x);
		this.screenPosition.y = FixedPointMath.fromFixed(this.position.y);
	}

	final void setPositionFromScreen(int x, int y) {
		this.position.x = FixedPointMath.toFixed(x);
		this.position.y = FixedPointMath.toFixed(y);
		this.screenPosition.x = x;
		this.screenPosition.y = y;
	}

	final void setSize(int width, int height) {
		this.size.x = FixedPointMath.toFixed(width);
		this.size.y = FixedPointMath.toFixed(height);
		// Half of the fixed size: a width of 16 becomes 16384, with a half of 8192.
		this.halfSize.x = this.size.x >> 1;
		this.halfSize.y = this.size.y >> 1;
	}

	/**
	 * The box is an offset from position in the same units: bounds (-8, 8, -4, 4) give center (0,
	 * 0) and half extents (8, 4).
	 */
	final void setBounds(int x1, int x2, int y1, int y2) {
		this.center.x = (x2 + x1) / 2;
		this.center.y = (y1 + y2) / 2;
		this.halfExtents.x = FixedPointMath.abs(x1 - x2) / 2;
		this.halfExtents.y = FixedPointMath.abs(y1 - y2) / 2;
	}

	/**
	 * The angle is fixed point and truncated to whole degrees. A speed of 0 clears the velocity
	 * and moving. Angle 0 moves along -y: x uses the sine and y the cosine, which is -cos.
	 */
	final void setRotation(int fixedAngle, int speed) {
		short degrees = (short)FixedPointMath.fromFixed(fixedAngle);
		if (speed == 0) {
			this.velocity.x = 0;
			this.velocity.y = 0;
			this.moving = false;
		} else {
			this.velocity.x = FixedPointMath.sineScaled(speed, degrees);
			this.velocity.y = FixedPointMath.cosineScaled(speed, degrees);
			this.moving = true;
		}

		this.speed = speed;
	}

	final void setRotationDegrees(short degrees, int speed) {
		this.setRotation(FixedPointMath.toFixed(degrees), speed);
	}

	final boolean collidesWith(Entity other) {
		// The objects hit when the gap between box centers on each axis is at most the sum of the
		// half extents, so touching edges count; an object that is not collidable never hits.
		return !this.collidable || !other.collidable
				|| FixedPointMath.abs(this.position.x + this.center.x - (other.position.x + other.center.x)) > this.halfExtents.x + other.halfExtents.x
				|| FixedPointMath.abs(this.position.y + this.center.y - (other.position.y + other.center.y)) > this.halfExtents.y + other.halfExtents.y ? false
				: true;
	}

	final void moveByVelocity() {
		Point start = new Point();
		Point step = new Point();
		if (this.active && !this.stopped) {
			int frameTime = game.host.platform.frameTime;
			// Raw-speed motion builds up each frame from velocity times frameTime, and y also adds
			// the path point's y. Other motion is reset to the velocity every frame.
			if (this.usesRawSpeed) {
				this.motion.y += (game.host.game.pathPoint.y + this.velocity.y) * frameTime;
				this.motion.x += this.velocity.x * frameTime;
			} else {
				this.motion.x = this.velocity.x;
				this.motion.y = this.velocity.y;
			}

			// Zero motion leaves both the position and the screen position untouched.
			if ((this.motion.x | this.motion.y) != 0) {
				start.x = this.position.x;
				start.y = this.position.y;
				// The stage shift applies to both axes, then non-raw steps are scaled by the
				// play-area size in tile.
				step.x = this.motion.x * frameTime >> game.host.midlet.state.stage;
				step.y = this.motion.y * frameTime >> game.host.midlet.state.stage;
				if (!this.usesRawSpeed) {
					step.x = FixedPointMath.fixedMul(step.x, game.host.platform.tile.x);
					step.y = FixedPointMath.fixedMul(step.y, game.host.platform.tile.y);
				}

				this.setPosition(this.position.x + step.x, this.position.y + step.y);
			}
		}

	}
}
