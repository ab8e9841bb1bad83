/*
 * Runs the game on a full-screen canvas. startGame stores the screen size, builds the platform
 * clock and the game, shows two splash images for two seconds each, and then starts a thread
 * running run, which advances the clock and updates the game. paint draws the message box, a
 * splash image or one game view, and hideNotify and showNotify pause or resume play and music.
 * Most methods use platform, game or midlet, which stay null until startGame runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen
extends GameCanvas
implements Runnable {
    Midlet midlet;
    FixedPointMath platform;
    GameCanvas2 game;
    int frameCount;
    /**
     * Index into splashImages for the next paint. paint sets it to -1 after one attempt, so a
     * stage is not redrawn.
     */
    int loadingStage = 1;
    boolean logoShown;
    boolean running;
    boolean ready;
    static int mode = 0;
    /**
     * When not empty, startGame replaces menu label list 6 with six labels that end in this text.
     */
    static String extraItem = "";
    Thread gameThread;
    final String[] splashImages = new String[]{"/gfx/title.png", "/gfx/logo0.png", "/gfx/logo1.png"};
    static boolean keepRunning = true;

    public GameScreen() {
        super(false);
        this.setFullScreenMode(true);
        this.ready = false;
    }

    /**
     * Blocks the calling thread for about four seconds of platform time. ready is set only after
     * the splash phase, so paint shows no game view during it.
     */
    public final void startGame(Midlet midlet) {
        this.midlet = midlet;
        this.midlet.position.x = this.getWidth();
        this.midlet.position.y = this.getHeight();
        this.midlet.display.setCurrent(this);
        this.platform = new FixedPointMath(this);
        this.midlet.state.layoutFor(this);
        this.platform.reset();
        if (!extraItem.equals("")) {
            GameCanvas2.menuLabels[6] = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9", "\u6700\u9ad8\u5206", "\u5173\u4e8e", "\u9009\u9879", extraItem};
        }
        this.game = new GameCanvas2(this);
        this.loadingStage = 1;
        // serviceRepaints makes the splash paint now, before the busy wait below holds this
        // thread.
        this.repaint();
        this.serviceRepaints();
        this.platform.elapsedTime = 0;
        // Each splash image is held for two seconds of platform time by busy-waiting on the calling
        // thread before the game thread starts.
        do {
            this.platform.updateClock();
        } while (this.platform.elapsedTime < 2000);
        this.loadingStage = 2;
        this.repaint();
        this.serviceRepaints();
        this.platform.elapsedTime = 0;
        do {
            this.platform.updateClock();
        } while (this.platform.elapsedTime < 2000);
        this.game.returnToTitle();
        this.repaint();
        this.frameCount = 0;
        this.running = true;
        this.ready = true;
        // A failure in these calls is only printed, and the game thread still starts.
        try {
            Midlet.instance.gameCanvas.game.persistDieCount(false);
            Midlet.instance.gameCanvas.game.persistCurCount(false);
        }
        catch (Exception exception) {
            System.out.println("RMS");
        }
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final void pauseGame() {
        if (this.game.firstDay) {
            return;
        }
        this.running = false;
    }

    /**
     * Toggles the pause state. pauseApp calls it, so a second pauseApp undoes the first.
     */
    public final void updateFrame() {
        if (!this.platform.paused) {
            this.platform.pause();
        } else {
            this.platform.resume();
        }
    }

    /**
     * The loop never sleeps. Game updates run only while running is set and the platform is not
     * paused, and nextDeadline advances once per second of elapsed time.
     */
    public final void run() {
        do {
            if (this.running) {
                this.platform.updateClock();
                ++this.frameCount;
            }
            // While bonusActive stays set, 20000 points are added on every pass, even when running
            // is false.
            if (GameCanvas2.bonusActive) {
                this.game.addScore(20000);
            }
            // unusedCounter is reset here and raised once per game update, so it counts updates
            // since the last deadline. After a jump, the deadline moves only 1000 per pass:
            // elapsedTime 3500 with nextDeadline 1000 takes three passes to reach 4000.
            if (this.platform.elapsedTime >= this.platform.nextDeadline) {
                this.platform.nextDeadline += 1000L;
                this.platform.unusedCounter = 0;
            }
            if (!this.platform.paused && this.running) {
                this.game.update();
                ++this.platform.unusedCounter;
            }
            if (this.platform.stopped) {
                this.repaint();
                this.serviceRepaints();
            }
        } while (keepRunning);
    }

    /**
     * The platform is paused only when menuIndex is negative.
     */
    public final void hideNotify() {
        if (GameCanvas2.menuIndex < 0) {
            this.platform.pause();
        }
        try {
            // The music is stopped and released when the canvas is hidden.
            if (GameCanvas2.soundAvailable && GameCanvas2.music.getState() == Player.STARTED) {
                GameCanvas2.music.stop();
                GameCanvas2.music.deallocate();
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Outside tutorial mode with menuIndex negative, play resumes behind the shop. In tutorial
     * mode the intro fields are cleared and the day is set up again, timed from now.
     */
    public final void showNotify() {
        try {
            if (GameCanvas2.menuIndex == 6) {
                this.game.returnToTitle();
            }
            if (GameCanvas2.menuIndex < 0 && !this.game.tutorialMode) {
                this.platform.resume();
                this.game.openShop(true);
            } else if (this.game.tutorialMode) {
                this.platform.resume();
                this.game.introStep = 0;
                this.game.introClock = 0;
                this.game.startMode = 0;
                this.game.startRequest = 1;
                GameCanvas2.menuIndex = -1;
                this.game.introActive = false;
                this.game.dayStartTime = GameCanvas2.now;
                this.game.setupDay();
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void paint(Graphics graphics) {
        GameCanvas2.listGraphics = graphics;
        if (mode == 71 || mode == 72 || mode == 73 || mode == 74) {
            GameCanvas2.paintMessageBox();
            return;
        }
        // Anchor 3 is HCENTER plus VCENTER, so the image sits centred on a white fill.
        // loadingStage becomes -1 even when loading fails, so a missing image is not retried.
        if (this.loadingStage >= 0) {
            if (this.loadingStage >= this.splashImages.length) {
                return;
            }
            try {
                System.gc();
                Image image = Image.createImage(this.splashImages[this.loadingStage]);
                if (image != null) {
                    graphics.setGrayScale(255);
                    graphics.fillRect(0, 0, this.midlet.position.x, this.midlet.position.y);
                    graphics.drawImage(image, this.midlet.position.x / 2, this.midlet.position.y / 2, 3);
                }
                this.logoShown = true;
                System.gc();
            }
            catch (Exception exception) {}
            this.loadingStage = -1;
        }
        if (!this.ready) {
            return;
        }
        // Views are checked in this order: credits, high scores, the day-1 intro, then play.
        // paintEnding draws on top while eventTime is positive during play.
        if (this.game.pendingSelection >= 0) {
            this.game.paintCredits(graphics);
        } else if (this.game.showingHighScores) {
            this.game.paintHighScores(graphics);
        } else if (this.game.introActive && GameCanvas2.day == 1) {
            this.game.paintIntro(graphics);
        } else {
            this.game.paintGame(graphics);
        }
        if (GameCanvas2.eventTime > 0L && this.game.inGame) {
            this.game.paintEnding(graphics);
        }
    }

    protected final void keyPressed(int keyCode) {
        this.midlet.state.handleKey(keyCode, this.game);
    }

    protected final void keyReleased(int keyCode) {
        if (this.game.tutorialMode || this.game.playing || !this.game.storyActive) {
            return;
        }
        // Each story line lasts 3500 ms, and moving storyStartTime and endTime back by the time
        // left ends the current line now. With storyStartTime 1000, the day's first line and now
        // 3000, lineEnd is 4500, timeLeft is 1500, and storyStartTime -500 puts the line end at
        // 3000.
        int lineEnd = this.game.storyStartTime + (this.game.storyIndex + 1 - this.game.dayStartIndex(GameCanvas2.day)) * 3500;
        int timeLeft = lineEnd - GameCanvas2.now;
        this.game.storyStartTime -= timeLeft;
        this.game.endTime -= timeLeft;
    }
}
