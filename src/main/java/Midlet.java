/*
 * Entry point of the application. The first startApp constructs a GameCanvas2 with this midlet and
 * calls its start, while later calls run initResources, which reads the application properties and
 * hands this midlet to GameScreen.startGame. initObjects creates the shared point, device profile
 * and screen and publishes the instance that GameScreen reads through instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet
extends MIDlet
{
    Display display;
    Point position;
    DeviceProfile state;
    GameScreen gameCanvas;
    static Midlet instance;
    public static int startCount = 0;

    /**
     * startCount is static, so only the first startApp call takes the first branch.
     */
    public final void startApp() {
        if (startCount == 0) {
            new GameCanvas2(this, 0).start();
            ++startCount;
        } else {
            this.initResources();
        }
    }

    public final void pauseApp() {
        // updateFrame toggles the platform state, so pauseApp does not only pause.
        this.gameCanvas.updateFrame();
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void exit() {
        this.notifyDestroyed();
        System.gc();
    }

    public void initObjects() {
        this.position = new Point();
        this.state = new DeviceProfile();
        this.gameCanvas = new GameScreen();
        instance = this;
    }

    public void initResources() {
        // display must be set before startGame, which makes the canvas current on it.
        this.display = Display.getDisplay(this);
        String property = this.getAppProperty("JumpMenuHook");
        // startApp runs this again on a resume, and the item is added only once.
        if (property != null && property.equals("Enable") && (property = this.getAppProperty("JumpMenuItemText")) != null
                && !property.equals(GameCanvas2.menuLabels[6][GameCanvas2.menuLabels[6].length - 1])) {
            String[] labels = new String[GameCanvas2.menuLabels[6].length + 1];
            for (int i = 0; i < GameCanvas2.menuLabels[6].length; ++i) {
                labels[i] = new String(GameCanvas2.menuLabels[6][i]);
            }
            labels[labels.length - 1] = property;
            GameCanvas2.menuLabels[6] = labels;
        }
        GameCanvas2.versionLabel = this.getAppProperty("MIDlet-Version");
        if (GameCanvas2.versionLabel == null) {
            GameCanvas2.versionLabel = "unknown version";
        } else {
            GameCanvas2.versionLabel = "v".concat(GameCanvas2.versionLabel);
        }
        this.gameCanvas.startGame(this);
    }

    public void restart() {
        this.initObjects();
    }

    public void resume() {
        this.initResources();
    }
}
