import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import com.samsung.util.SMS;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Runs the game headless in MicroEmulator on a 240 x 320 screen, begun behind the startup check
 * the way restartMidlet begins it, and drives it on the test thread.
 */
final class GameFixture {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2;
    static Midlet midlet;
    static GameScreen screen;
    static GameCanvas2 game;
    private static Image frame;

    private GameFixture() {
    }

    static synchronized void startEmulator() {
        // The emulator is started once per JVM. Later calls find it and return.
        if (MIDletBridge.getMicroEmulator() != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return GameFixture.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // In-memory record stores leave nothing behind between runs. The 240 x 320 device matches
        // the frames the tests paint.
        new Common(context).initParams(new ArrayList(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, "org/microemu/device/resizable/device.xml", true, false),
                J2SEDevice.class);
    }

    /** A MIDlet of its own, registered in a fresh MIDlet context. */
    static Midlet newMidlet() {
        startEmulator();
        // Each new MIDlet gets its own context on this thread.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        return new Midlet();
    }

    /** Starts the game once per test run, behind the startup check, on the title menu. */
    static synchronized GameCanvas2 start() throws Exception {
        if (midlet == null) {
            midlet = newMidlet();
            // With keepRunning false, the game thread returns after startup, so the join below
            // ends and the test thread drives every frame.
            GameScreen.keepRunning = false;
            setStatic(GameCanvas2.class, "runState", 1);
            midlet.restart();
            midlet.resume();
            screen = midlet.gameCanvas;
            screen.gameThread.join();
            game = screen.game;
            // One image is reused for every paint.
            frame = Image.createImage(240, 320);
        }
        toTitle();
        return game;
    }

    /** Back on the title menu with no game loaded and nothing bought. */
    static void toTitle() {
        // The game is shared across tests, so every static and flag a test may change is reset
        // here.
        GameScreen.mode = 0;
        GameCanvas2.pendingAction = 0;
        GameCanvas2.eventTime = 0;
        GameCanvas2.scoreMultiplier = 1;
        GameCanvas2.difficulty = 1;
        GameCanvas2.dieCount = 0;
        GameCanvas2.curCount = 0;
        game.tutorialMode = false;
        game.introActive = false;
        game.storyActive = false;
        game.playing = false;
        game.showingHighScores = false;
        game.pendingSelection = -1;
        game.savePending = false;
        game.loadingGame = false;
        game.startRequest = 0;
        for (int i = 0; i < game.menuItems.length; i++) {
            game.menuItems[i].selected = 0;
        }
        SMS.setPaid(false);
        game.returnToTitle();
        paint();
    }

    static void press(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    static void paint() {
        screen.paint(frame.getGraphics());
    }

    /** One frame of the game loop: the clock, an update, a paint. */
    static void frame() {
        screen.platform.updateClock();
        screen.game.update();
        paint();
    }

    /** Runs the game for ms of game time in 40 ms frames, however long they take. */
    static void run(int ms) {
        for (int t = 0; t < ms; t += 40) {
            // Rewinds startTime so that the next updateClock measures exactly 40 ms, whatever wall
            // time has passed.
            screen.platform.startTime = GameCanvas2.currentTime() - screen.platform.pausedElapsed - 40;
            frame();
        }
    }

    /** Runs the game until the condition holds, for at most ms of game time; true if it held. */
    static boolean runUntil(BooleanSupplier condition, int ms) {
        // The condition is checked before each step. The last check catches it turning true on the
        // final step.
        for (int t = 0; t < ms && !condition.getAsBoolean(); t += 40) {
            run(40);
        }
        return condition.getAsBoolean();
    }

    /** title -> start -> new game -> normal: day 1 loaded, its intro showing. */
    static void newNormalGame() {
        // Title item 0 opens menu 7, item 0 there opens menu 13, and item 2 of menu 13 is the
        // normal game.
        press(SELECT);
        press(SELECT);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        frame();
    }

    /** A normal game on day 1 after the intro and the day's story, with the cursor live. */
    static void playDay1() {
        newNormalGame();
        // The left soft key skips the intro.
        press(LEFT_SOFT);
        frame();
        runUntil(() -> game.playing, 30000);
        run(600);
    }

    /** Picks an item of the open menu with the arrow keys and selects it. */
    static void choose(int item) {
        Menu menu = screen.game.menuItems[GameCanvas2.menuIndex];
        // Pressing up itemCount times reaches item 0 from any selection, since the selection stops
        // at the ends.
        for (int i = 0; i < menu.itemCount; i++) {
            press(UP);
        }
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** A normal game on day 1, played until the day ends in the castle shop. */
    static void toShop() {
        playDay1();
        game.beginFight();
    }

    /** From the castle shop, 完成 starts the next day, played until its story is over. */
    static void nextDay() {
        choose(4);
        frame();
        runUntil(() -> game.playing, 30000);
        run(600);
    }

    /** Waits for the SMS sender's thread to report. */
    static void awaitSms() throws InterruptedException {
        // Waits at most 500 x 10 ms, or 5 s, while mode stays 73.
        for (int i = 0; i < 500 && GameScreen.mode == 73; i++) {
            Thread.sleep(10);
        }
    }

    /** The licence check answers false on this thread while the returned stub is open. */
    static MockedStatic<GameCanvas2> behindLicenceCheck() {
        // CALLS_REAL_METHODS keeps every other method real. A Mockito static mock acts only on the
        // creating thread and only until it is closed.
        MockedStatic<GameCanvas2> check = Mockito.mockStatic(GameCanvas2.class, Mockito.CALLS_REAL_METHODS);
        check.when(GameCanvas2::checkKey1).thenReturn(false);
        return check;
    }

    static Object getStatic(Class type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
