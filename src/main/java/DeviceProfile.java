/*
 * Turns key presses into calls on the game object and lays out the play area from the screen size.
 * layoutFor must run before anything reads baseY, wallX or the static panel coordinates, because
 * it fills them from the midlet's position and from the platform's game size, which it sets first.
 * While a story is active, handleKey first moves the shared clock past the current story step. It
 * then sends each key to at most one game action, guarded by GameScreen.mode. updateCooldown moves
 * the cooldown deadline forward only while the speed boost is on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

// Input handling and layout for the game canvas.
final class DeviceProfile extends GameCanvas {
	int stage;
	final Point scroll;
	boolean speedBoost;
	int cooldownUntil;
	int baseY;
	int wallX;
	static int panelX;
	static int panelY;
	int tileSize;
	int cursorSpeed;
	int horizon;
	int rowHeight;

	public DeviceProfile() {
		super(false);
		this.stage = 3;
		this.scroll = new Point();
		this.tileSize = 16;
		this.cursorSpeed = 360;
		this.horizon = -700;
		this.rowHeight = 168;
		// 1024 is 1.0 in the 10-bit fixed-point format used by FixedPointMath.
		this.scroll.x = 1024;
		this.scroll.y = 0;
		this.cooldownUntil = 0;
	}

	final void layoutFor(GameScreen screen) {
		int width = screen.midlet.position.x;
		// The bar height is 14, so a 240x320 screen gives a 240x306 game area that starts 14
		// pixels down, and a tile of 1920 by 2448 in fixed point.
		screen.platform.setViewPoints(width, screen.midlet.position.y, width, 14, 0, 0);
		this.baseY = screen.midlet.position.y - 28;
		// Stored in fixed point; a width of 240 gives pixel 207, which is 207 << 10.
		this.wallX = FixedPointMath.toFixed(screen.midlet.position.x - 48 + 15);
		// These read gameSize, so they depend on setViewPoints having run on the line above.
		panelX = screen.platform.gameSize.x - 40;
		panelY = screen.platform.gameSize.y - 100;
		System.out.println(new StringBuffer().append("c.platform.gameSize.x = ").append(screen.platform.gameSize.x).toString());
		System.out.println(new StringBuffer().append("c.platform.gameSize.y = ").append(screen.platform.gameSize.y).toString());
	}

	final void handleKey(int keyCode, GameCanvas2 game) {
		if (game.storyActive) {
			int dayStart = game.dayStartIndex(GameCanvas2.day);
			// The offset counts steps from the day's first one, plus one: when storyIndex equals
			// dayStart the clock becomes storyStartTime + 4001.
			int storyOffset = game.storyIndex - dayStart + 1;
			// Jump the clock to the start of the next story step
			GameCanvas2.now = storyOffset * 4000 + game.storyStartTime + 1;
			game.updateEvents();
		}

		if (game.host.running) {
			game.host.getGameAction(keyCode);
			switch (keyCode) {
			// The soft keys and the select key use handset-specific negative codes. The others are
			// arrows or the phone's digit keys and '#'/'*'.
			case -7:
				// Only mode 73 blocks the right soft key; modes 71 and 72 still reach onRightSoft.
				if (GameScreen.mode == 73) {
					return;
				}

				game.onRightSoft();
				return;
			case -6:
				if (GameScreen.mode == 73 || GameScreen.mode == 72 || GameScreen.mode == 71) {
					return;
				}

				game.onLeftSoft();
				return;
			case -5:
				if (this.isFinalState()) {
					return;
				}

				// Outside play, select behaves like the left soft key instead of firing.
				if (!game.playing) {
					game.onLeftSoft();
					return;
				}

				game.onFire();
				return;
			case -4:
			case Canvas.KEY_NUM6:
				if (this.isFinalState()) {
					return;
				}

				game.onRight();
				return;
			case -3:
			case Canvas.KEY_NUM4:
				if (this.isFinalState()) {
					return;
				}

				game.onLeft();
				return;
			case -2:
				if (this.isFinalState()) {
					return;
				}

				game.onDown();
				return;
			case -1:
				if (this.isFinalState()) {
					return;
				}

				game.onUp();
				return;
			case Canvas.KEY_POUND:
				if (this.isFinalState()) {
					return;
				}

				if (game.tutorialMode) {
					game.startTutorialGame();
				}
				break;
			case Canvas.KEY_STAR:
				if (this.isFinalState()) {
					return;
				}

				// The star key has no action beyond the final-state check.
				return;
			case Canvas.KEY_NUM2:
				if (this.isFinalState()) {
					return;
				}

				game.callAllies();
				return;
			case Canvas.KEY_NUM5:
				if (this.isFinalState()) {
					return;
				}

				if (!game.playing) {
					game.onLeftSoft();
					return;
				}

				game.onFire();
				return;
			case Canvas.KEY_NUM8:
				if (this.isFinalState()) {
					return;
				}

				game.updateSpecial();
			}

		}
	}

	public final boolean isFinalState() {
		return GameScreen.mode == 73 || GameScreen.mode == 72 || GameScreen.mode == 71;
	}

	final Font getSmallFont() {
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	final Font getBoldFont() {
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}

	final void updateCooldown(int value, int extraDelay, int currentTime) {
		// A cooldown that is still running is never extended; a new deadline is set only once the
		// old one has passed.
		if (this.speedBoost && this.cooldownUntil < currentTime) {
			try {
				this.cooldownUntil = currentTime + 1000 + extraDelay;
			} catch (Exception e) {
			}

		}
	}
}
