/*
 * Runs a castle-defence game on a MIDP Canvas: the day cycle, enemy spawning, arrows and a single
 * artillery shot, the shop and confirmation menus, scripted story lines, the tutorial, high scores
 * and saved games, and the painting of all of these. The host GameScreen calls update() each frame
 * and then the paint methods. The key handlers mostly change menuIndex and flags such as
 * startRequest, savePending and pendingAction, which update() and the paint code act on later.
 * Paid items go through a message flow: showMessage(74) shows a description, the left soft key
 * starts a send in mode 73, onSmsSent switches to mode 71 or 72, and the right soft key then
 * applies or cancels the pending item. A second constructor builds a splash canvas that decrypts
 * the bundled /_bb data into an image, shows it for 2048 ms of frame time and then raises
 * runState; until that happens openResource returns null and currentTime returns 0, so resource
 * reads must come after the splash ends.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable serves only the splash instance, whose run() counts frame time up to totalMs and then
 * restarts the MIDlet; the game instance is built with a GameScreen and driven by it.
 */
final class GameCanvas2 extends Canvas implements Runnable {
    /**
     * Owner of platform timing, fonts and screen sizes; the constructor sets host.game back to
     * this instance, and update() and updateSky() read the day clock through that link.
     */
    GameScreen host;
    static String versionLabel;
    /**
     * Factor that addScore applies to ordinary rewards; purchase 9 steps it 1, 2, 4, 6, 8, 10 and
     * then holds it at 10.
     */
    static int scoreMultiplier;
    /**
     * Set by purchase 5 and cleared by the next addScore call, so it lasts until the next reward
     * is counted.
     */
    static boolean bonusActive;
    /**
     * Purchase picked in menu 15 or 16: menu 15 items 0 to 4 give 0 to 4 and item 5 gives 10, menu
     * 16 items 0 to 4 give 5 to 9. onRightSoft uses it both to apply the purchase and to reopen
     * the menu it came from.
     */
    static int selectedMode;
    /**
     * Confirmation in progress: 1 after leaving shop menu 0, 2 after choosing the difficulty-5
     * mode, 3 after defense fell to zero, 4 on reaching day 11, and 0 for none. The right soft key
     * and onSmsSent branch on it.
     */
    static int pendingAction;
    /**
     * 1 for the normal start and 5 for the other mode of menu 13. At 5, addScore divides ordinary
     * rewards by 5, and the DeviceProfile panel sizes are switched with it. persistGame saves and
     * restores it.
     */
    static int difficulty;
    /**
     * Successful sends counted for pendingAction 2 and 4, kept as decimal text in the stores
     * userDie and userCur. Each unlock needs its count to reach 2.
     */
    static int dieCount;
    static int curCount;
    /**
     * Digit that replaces '%' in a description, computed as 2 minus the matching counter, so it
     * shows how many sends remain.
     */
    static char smsDigit;
    /**
     * Drawn in place of a helper picture while specialType is 6; stays null when /gfx/huoshen.png
     * fails to load.
     */
    Image bossImage;
    /** delays between the tutorial steps */
    byte[] cueDelays;
    /**
     * Reward table indexed per enemy kind; loadBalance overwrites it from /props.bal.
     */
    static short[] bountyTable;
    /**
     * This table and the following ones down to shotDelayTable are overwritten by loadBalance in
     * declaration order. Any entry the file does not reach keeps the value from the static block.
     */
    static short[][] damageTable;
    static byte[][] hitPointTable;
    static byte[] speedTable;
    static short[] attackDelayTable;
    static byte[] standOffTable;
    static short[] shotDelayTable;
    /**
     * The three *_TABLE arrays are final and are not read from the balance file, so only this
     * source sets them.
     */
    static final byte[] SHOT_X_TABLE;
    static final byte[] SHOT_Y_TABLE;
    static final byte[] TRAP_LOAD_TABLE;
    /**
     * Text of the current story line; each loadStoryLine call replaces it and wraps it into
     * storyWrapped.
     */
    static String storyText;
    /**
     * Sprite widths in pixels per sprite sheet; entry 6 gives the airstrike frame width that
     * paintGame uses.
     */
    static final byte[] spriteSizes;
    /**
     * Price tables read from /props.bal after costTables. bonusCosts is copied from costTables[2]
     * so that refreshCosts can reprice the defense upgrade from its base price.
     */
    static short[] towerCosts;
    static short[] upgradeCosts;
    static short baseCost;
    static short[] bonusCosts;
    /**
     * Cap on how many enemies of each type may be alive, compared with unitCounts in spawnEnemies;
     * types 3 to 8 are limited to one each.
     */
    byte[] unitLimits;
    /**
     * Ten tiers of ten slots each. spawnEnemies picks a slot with a roll from 0 to 9, so a kind
     * that fills more slots is picked more often. loadBalance rebuilds every row from per-kind
     * counts.
     */
    byte[][] waveTable;
    /**
     * Tier of waveTable used on each day, indexed by day minus 1 for days 1 to 100.
     */
    byte[] enemyKinds;
    /**
     * loadBalance reads its length minus 2 bytes from the balance file without storing them, which
     * keeps the later fields in step with the file.
     */
    short[] scoreSteps;
    /**
     * Spawn interval in tenths of a second for each block of ten days, with the last entry used on
     * every tenth day. setupDay blends neighbouring entries and multiplies by 100 to get
     * milliseconds.
     */
    byte[] waveDelays;
    /**
     * When set, the save path in update() sets up the next day with setupDay instead of ending the
     * game.
     */
    static boolean gameFinished;
    /**
     * stopMusic stops and deallocates this player, and does nothing unless soundAvailable is true.
     */
    static Player music;
    static boolean soundOn;
    static boolean soundAvailable;
    /**
     * Four helper pictures drawn while a special is active, indexed by specialType minus 1.
     */
    Image[] helpImages;
    /**
     * Portrait sheet with one 20-pixel row per face. paintStoryBox and paintEnding pick a row by
     * shifting the draw position up under a clip.
     */
    Image faceImage;
    /**
     * Portrait rows for the story lines of each day, indexed by day minus 1. The length of each
     * row is the number of lines that day has in /story.txt, and dayStartIndex sums these lengths
     * to find where a day's lines begin.
     */
    byte[][] waveUnits;
    /**
     * Speaker names. unitTypes maps a portrait row to an index here; for example row 12 maps to
     * name 3.
     */
    String[] unitNames;
    int[] unitTypes;
    /**
     * Headings for each block of ten days, shown with the day banner on days ending in 1.
     */
    String[][] levelHints;
    /**
     * While set, paintIntro scrolls introLines and update() skips the game step. introStart
     * records when the scroll began, and 0 means it has not begun.
     */
    boolean introActive;
    String[] introLines;
    long introStart;
    /**
     * Start of the ending sequence, 0 for none. While it is nonzero, paintEnding runs,
     * spawnEnemies returns at once and update() skips the game step.
     */
    static long eventTime;
    String[] modeLabels;
    String soundOnText;
    String soundOffText;
    String soundMutedText;
    /**
     * Prices per menu: row i belongs to menu i, and row 0 is all zeros for the shop's own entries.
     * Rows 1 to 4 come from /props.bal, refreshCosts recomputes row 2, and entry [4][3] is set
     * from powerLevels by weapon level.
     */
    static short[][] costTables;
    /** arrays of menu possible options */
    static String[][] menuLabels;
    /**
     * Two values per menu handed to Menu.open, in the same order as menuLabels.
     */
    byte[][] menuPositions;
    String[] menuTitles;
    String[] commonButtons;
    String dayLabel;
    String dayLabelShort;
    String savingText;
    String savedDaysText;
    String needCoinsText;
    String rankLabel;
    String scoreLabel;
    String highScoreLabel;
    String backLabel;
    String loadingText;
    String maxDefenseText;
    String gameOverText;
    String[] creditLines;
    String helpText;

    /** number of wrapped lines of the scroll list */
    int lineCount;

    /**
     * Character count of each help line written by wrapText, starting at index 1; index 0 is not
     * used, so at most 99 lines fit.
     */
    int[] lineWidths;

    /**
     * Row pitch in pixels for drawScrollList, which also divides the list height by it to get the
     * rows per page.
     */
    static int itemsPerPage;

    /** Total number of pages */
    int pageCount;

    /**
     * Help page shown by drawScrollList. onUp and onDown move it freely, and drawScrollList clamps
     * it to 0..pageCount before use.
     */
    int scrollPage;
    /**
     * Drawing target of drawScrollList and paintMessageBox; it must hold the current frame's
     * Graphics before either of them runs.
     */
    static Graphics listGraphics;
    Point pathPoint;
    Font smallFont;
    Font bigFont;
    /**
     * Copy of host.platform.elapsedTime taken at the top of update(); every timer in this class is
     * compared against it.
     */
    static int now;
    /**
     * Pool of maxArrows arrows. shootArrow and the arrow rain reuse the first inactive arrow, and
     * a shot is dropped when all of them are busy.
     */
    WireframeRenderer[] arrows;
    Image[] spriteImages;
    /**
     * Shared sheet for the cursor, sun, clouds and artillery frames. Each drawer clips to one cell
     * and offsets the image so that only that cell shows.
     */
    Image specialImage;
    Image backgroundImage;
    /**
     * Ten slots: slot 0 gets action 9 and fires when the player shoots, spawnEnemies fills slots 1
     * to 8, and callAllies uses slot 9.
     */
    static Monster[] units;
    /**
     * Single enemy shot. fireArtillery does nothing while it is in flight, and reaching the wall
     * costs 200 defense.
     */
    Entity artillery;
    /**
     * Aim cursor in fixed point. update() adds cursorVelX scaled by frame time and bounces the
     * cursor between the two ends of the field.
     */
    int cursorX;
    int cursorY;
    int cursorVelX;
    boolean cursorVisible;
    boolean tutorialMode;
    /**
     * Money spent in the shops, and also the value kept as the score in the high score table.
     */
    int coins;
    static int defense;
    static int maxDefense;
    /**
     * Number of defense upgrades bought; refreshCosts uses it to make each next upgrade dearer.
     */
    int upgradeLevel;
    /** current day, in the range of 1-100 */
    static int day;
    /**
     * Milliseconds since dayStartTime, refreshed by update(). The sun position and the end of the
     * day are both derived from it.
     */
    int elapsed;
    boolean redraw;
    /**
     * Platform time of the next day-timer check. While the day runs, a check starts a sky
     * transition if none is running and moves this time 20000 ms ahead.
     */
    int nextEventTime;
    /**
     * Start of the day clock. resetSpawn sets it a quarter of dayLength in the past, so elapsed
     * starts at 20000 with the default 80000.
     */
    int dayStartTime;
    int nextSpawnTime;
    /**
     * Milliseconds between spawns, set by setupDay.
     */
    int spawnInterval;
    /**
     * Ally waiting to be called with callAllies: 0 for none, 6 to 8 for the three kinds bought in
     * menu 4.
     */
    int allyType;
    /**
     * Ranges from 1 to 3. The price of the next level comes from powerLevels, and paintGame shows
     * the level above the archer when it is above 1.
     */
    int weaponLevel;
    /**
     * Set by beginFight when the day ends with defense left; shop menu 0 is open while it holds.
     */
    static boolean dayOver;
    /**
     * Platform time until which the day banner is drawn, about two seconds after setupDay.
     */
    int dayEndTime;
    boolean firstDay;
    boolean playing;
    boolean inGame;
    int gameOverTime;
    /**
     * Day to start on the next update(); 0 means no start is pending.
     */
    int startRequest;
    boolean gameEnding;
    /**
     * alliesCalled counts the allies sent this day. allyCallCount limits menu 4 to one purchase
     * per visit and is reset when beginFight opens the shop.
     */
    int alliesCalled;
    int allyCallCount;
    /**
     * Active special: specialType 1 to 4 are bought ones and 6 is the boss-picture effect.
     * specialEndTime ends it, and specialTime2 paces the arrow rain of type 3.
     */
    int specialEndTime;
    boolean specialActive;
    int specialType;
    int specialTime2;
    /**
     * Screen shake. update() flips its sign each frame and shrinks it by one every second frame,
     * and paintGame shifts the view by an eighth of it.
     */
    static int shakeOffset;
    /**
     * Start days offered in menu 7. The final 9999 only keeps onRight from moving past the last
     * real start day.
     */
    short[] startDays;
    /**
     * Parent menu for backMenu, and for leaving menus 3 and 4 after a purchase, indexed by menu
     * number.
     */
    byte[] menuNext;
    /**
     * True on days divisible by ten until spawnEnemies sends the type-5 enemy in the second half
     * of that day.
     */
    boolean bonusWave;
    /**
     * Either 0 or 4: selects which four-colour set of skyPalettes the sky cycles through; 4 is
     * used on every tenth day.
     */
    int skyColorIndex;
    /**
     * Price shown under the menu, and the amount menu 4 charges; set by refreshCosts.
     */
    short selectedCost;
    boolean airstrikeActive;
    Point targetPoint;
    int airstrikeStart;
    int airstrikeFrame;
    /**
     * Enemies spawned this day; on day 9 it forces type 3 for the first ten.
     */
    int enemiesSpawned;
    /**
     * Set when a day is finished or an unlock completes. The next update() writes the save,
     * records a high score and moves on.
     */
    boolean savePending;
    boolean showingHighScores;
    boolean loadingGame;
    /**
     * Five rows kept by findHighScorePos, sorted by day with the highest first and then by coins
     * within a day. The initial values stay until a store with ten records is loaded.
     */
    int[] highScores;
    int[] highDays;
    /**
     * Either 0 or 1, saved with the game; refreshCosts multiplies the defense upgrade price by
     * startMode plus 1.
     */
    int startMode;
    /**
     * Living enemies per type, compared against unitLimits; setupDay clears it.
     */
    byte[] unitCounts;
    /**
     * Length of a day, measured in elapsed milliseconds; the day's fighting ends through
     * beginFight once elapsed passes it.
     */
    int dayLength;
    int maxArrows;
    int hitCounter;
    int resetCounter;
    int allyIndex;
    int menuCount;
    /**
     * Open menu, or -1 during play; the input handlers and paintGame branch on it.
     */
    static int menuIndex;
    /**
     * Menu row height, a third more than the small font height.
     */
    int menuHeight;
    Menu[] menuItems;
    /**
     * Weapon upgrade price by current level: the base price from /props.bal, that base plus 800,
     * and 0 at the top level.
     */
    short[] powerLevels;
    Point[] clouds;
    Point sunPos;
    static short skyR;
    static short skyG;
    static short skyB;
    int skyIndex;
    int skyTransition;
    /**
     * Rows 0 to 3 hold the normal day colours and rows 4 to 7 the tenth-day colours; updateSky
     * indexes them with skyIndex plus skyColorIndex.
     */
    short[][] skyPalettes;
    /**
     * Line number in /story.txt of the line being shown; a day's lines start at
     * dayStartIndex(day).
     */
    int storyIndex;
    boolean storyActive;
    int endTime;
    int storyStartTime;
    /**
     * Wrapped story text, up to eight lines per story line.
     */
    String[] storyWrapped;
    int storyX;
    int storyY;
    int storyHeight;
    int storyPad;
    int storyLineCount;
    /**
     * Handles and buffers for the two counter stores; the persist methods clear the buffers after
     * each use.
     */
    public RecordStore dieStore;
    public RecordStore curStore;
    public byte[] dieBytes;
    public byte[] curBytes;
    public String dieText;
    public String curText;
    /**
     * Record store name of the saved game.
     */
    String saveName;
    int pendingSelection;
    int introStep;
    int helperIndex;
    int introClock;
    /**
     * Twenty texts built from the first 80 bytes of the decrypted payload, then passed through
     * decodeString one per paint.
     */
    private static String strings[] = new String[20];
    /**
     * Encrypted payload read from /_bb in the static block. loadProtectedData replaces it with the
     * plaintext and then drops it.
     */
    private static byte data[] = new byte[6013];
    private int pendingPaintCount = 0;
    /**
     * Frame budget in milliseconds for run(). totalMs is the frame time the splash stays up: 32
     * frames of 64 ms.
     */
    private int frameMs;
    private long totalMs;
    private static long elapsedMs;
    private static MIDlet midlet;
    private Image splash;
    /**
     * Format byte that decrypt requires at position 0 of the payload.
     */
    private byte keyLength = 2;
    /**
     * RC4 permutation and indices; rc4Crypt continues from where the previous call stopped.
     */
    private final byte rc4State[] = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values, bit count of finished blocks and the partial block buffer; sha1Reset
     * must run before sha1Update.
     */
    private int hashH0;
    private int hashH1;
    private int hashH2;
    private int hashH3;
    private int hashH4;
    private long hashBits;
    private int hashBufLen;
    private byte hashBuf[];
    private int hashWords[];
    /**
     * Stays 0 until the splash loop finishes and advanceState runs. While it is below 1,
     * currentTime returns 0 and openResource and currentDisplayable return null.
     */
    private static int runState = 0;
    /**
     * Constants that the checkKey methods compare against hashString of entries of strings.
     */
    private static int verifyKey0 = -1634563036;
    private static long verifyKey1 = -1740257126;
    private static int verifyKey2 = -507264578;
    private static long verifyKey3 = -1882539868;
    private static int verifyKey4 = -49051994;
    private static long verifyKey5 = -49051994;
    private static int verifyKey6 = -302911697;
    private static long verifyKey7 = -507264578;
    private static int verifyKey8 = 2079371780;
    private static long verifyKey9 = 977921326;
    private static int verifyKey10 = -2053660983;
    private static long verifyKey11 = 466684337;
    private static int verifyKey12 = 1856520200;
    private static long verifyKey13 = -118945223;
    private static int verifyKey14 = 418192297;
    private static long verifyKey15 = -1492727410;
    private static int verifyKey16 = 1518368538;
    private static long verifyKey17 = 1856520200;
    private static int verifyKey18 = 38223238;
    private static long verifyKey19 = 466668252;

    static {
        versionLabel = "\u672a\u77e5\u7248\u672c";
        scoreMultiplier = 1;
        bonusActive = false;
        selectedMode = -1;
        pendingAction = 0;
        difficulty = 1;
        dieCount = 0;
        curCount = 0;
        // Default balance values, replaced by loadBalance when /props.bal can be read.
        bountyTable = new short[]{10, 15, 25, 30, 35, 120, 0, 0, 0};
        damageTable = new short[][]{{5, 10, 12, 0, 20, 20}, {10, 15, 20, 0, 40, 15}};
        hitPointTable = new byte[][]{{1, 3, 2, 1, 2, 25, 1, 1, 1, 3}, {1, 4, 4, 2, 3, 50, 1, 1, 1, 3}};
        speedTable = new byte[]{10, 7, 15, 10, 10, 10, 10, 10, 15};
        attackDelayTable = new short[]{1, 2, 2, 2, 2, 5};
        standOffTable = new byte[]{0, 0, 0, 90, 80, 75};
        shotDelayTable = new short[]{0, 0, 0, 2, 4, 3};
        SHOT_X_TABLE = new byte[]{0, 0, 0, 11, 5, 11};
        SHOT_Y_TABLE = new byte[]{0, 0, 0, -18, -12, -30};
        TRAP_LOAD_TABLE = new byte[]{1, 2, 3, 3, 3, 3};
        storyText = "";
        spriteSizes = new byte[]{24, 39, 32, 19, 23, 39, 42, 21, 35, 21};
        towerCosts = new short[]{1300, 1500, 1700, 2000};
        upgradeCosts = new short[]{150, 500};
        baseCost = 250;
        bonusCosts = new short[]{600, 1200};
        gameFinished = false;
        soundOn = true;
        soundAvailable = false;
        eventTime = 0L;
        // The row lengths here fix how many prices loadBalance reads for each menu: 3, 2, 4 and 4
        // for rows 1 to 4.
        costTables = new short[][]{{0, 0, 0, 0, 0, 0}, {500, 1000, 2000}, {500, 1000}, {800, 1200, 1200, 3000},
                {400, 600, 2000, 600}};
        // Item lists of the 17 menus, indexed like menuItems; menus 8, 9, 11 and 12 have no items.
        menuLabels = new String[][]{{"\u4fee\u7406", "\u589e\u5f3a\u9632\u5fa1", "\u6b66\u5668\u5e93", "\u5175\u8425",
                "\u5b8c\u6210"},
                {"\u4fee\u7406100\u9632\u5fa1\u529b", "\u4fee\u7406500\u9632\u5fa1\u529b",
                "\u4fee\u74061000\u9632\u5fa1\u529b"},
                {"\u589e\u52a0500\u9632\u5fa1\u529b", "\u589e\u52a01000\u9632\u5fa1\u529b"},
                {"\u76f4\u5c04", "\u70b8\u7bad", "\u96e8\u7bad", "\u4e0a\u5e1d\u4e4b\u624b"},
                {"\u5de5\u5175", "\u6b65\u5175", "\u9a91\u58eb", "\u5f13\u7bad\u624b"}, {"\u5426", "\u662f"},
                {"\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9", "\u6700\u9ad8\u5206", "\u5173\u4e8e", "\u9000\u51fa"},
                {"\u65b0\u6e38\u620f", ""}, new String[0], new String[0], {"", "", "", "", ""}, new String[0],
                new String[0], {"\u6e38\u620f\u6559\u7a0b", "\u6b7b\u4ea1\u6a21\u5f0f", "\u666e\u901a"},
                {"\u97f3\u4e50"},
                {"\u8d2d\u4e70\u5de5\u5175", "\u8d2d\u4e70\u6b65\u5175", "\u8d2d\u4e70\u9a91\u58eb",
                "\u8d2d\u4e70\u76f4\u5c04", "\u8d2d\u4e70\u70b8\u7bad", "\u8d2d\u4e70\u96e8\u7bad"},
                {"\u8d2d\u4e70\u91d1\u5e01", "\u706b\u795e\u4e4b\u6012", "\u795e\u5723\u4e4b\u5149",
                "\u4e0a\u5e1d\u4e4b\u624b", "\u56fd\u5bb6\u5b9d\u85cf", "\u9000\u51fa\u6e38\u620f"}};
        itemsPerPage = 20;
        // Reads the encrypted payload once per class load. A missing resource is ignored here, and
        // decrypt later rejects the data because its format byte does not match.
        try {
            InputStream resourceStream = "".getClass().getResourceAsStream("/_bb");
            resourceStream.read(data);
            resourceStream.close();
        } catch (Exception readError) {
        }
    }

    /**
     * Builds the game instance: it loads the high scores and any saved game, creates the 17 menus,
     * reads /props.bal and checks for sound support. host must already have midlet.state and
     * platform ready, because the fonts and screen sizes come from them.
     */
    public GameCanvas2(GameScreen screenHost) {
        bossImage = null;
        cueDelays = new byte[]{40, 40, 5, 20, 10, 60, 60, 40, 10, 10, 40, 20, 10, 40, 40, 10, 40, 90, 40, 10, 10, 20, 60, 30,
                10, 10};
        unitLimits = new byte[]{9, 9, 9, 1, 1, 1, 1, 1, 1};
        waveTable = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 1, 1}, {0, 0, 0, 0, 0, 0, 1, 1, 2, 2},
                {0, 0, 0, 0, 1, 1, 2, 2, 3, 3}, {0, 0, 0, 0, 1, 1, 2, 2, 3, 4}, {0, 1, 2, 2, 2, 2, 2, 2, 2, 2},
                {4, 4, 4, 4, 4, 4, 4, 4, 4, 4}, {0, 1, 2, 3, 3, 3, 3, 3, 3, 3}, {0, 1, 1, 1, 1, 1, 1, 1, 1, 2},
                {0, 0, 1, 2, 4, 4, 4, 4, 4, 4}};
        enemyKinds = new byte[]{0, 0, 1, 1, 5, 2, 3, 3, 3, 0, 3, 4, 4, 4, 5, 4, 4, 4, 4, 1, 4, 4, 4, 4, 5, 4, 4, 4, 4, 2, 4, 4,
                4, 4, 5, 4, 4, 4, 4, 3, 4, 4, 4, 4, 4, 5, 4, 4, 4, 4, 4, 4, 4, 4, 5, 4, 4, 4, 4, 4, 4, 4, 6, 4, 4, 7, 4,
                4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 4, 4, 4, 4, 4, 4, 8, 4, 4, 5, 4, 6, 4, 4, 4};
        scoreSteps = new short[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 15, 20, 25, 30, 35, 37, 40, 46, 50, 60, 66, 69, 70, 77,
                85, 92, 95, 97, 99, 100, 101, 9999};
        waveDelays = new byte[]{30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 50};
        waveUnits = new byte[][]{{2, 10}, {12}, {7, 0}, {8}, {2, 7}, {2, 12}, {2, 6}, {0, 12}, {16, 0}, {15, 2, 18}, {12, 5},
                {6, 15}, {12, 8}, {7, 10}, {0, 5}, {17, 5}, {9, 6}, {8, 7, 10}, {0, 11, 12}, {11, 6, 14, 0, 18},
                {9, 7, 15, 2}, {5, 12}, {5, 12}, {2, 14}, {2, 14}, {12, 0}, {7, 15, 6}, {12, 0}, {16, 12, 5}, {20, 2},
                {5, 12, 7}, {0, 7}, {15, 7}, {6, 0}, {15, 6}, {17, 5}, {0, 5}, {15, 16}, {7, 2}, {2, 16, 18},
                {15, 7, 0}, {15}, {5, 12}, {0, 17}, {6, 0}, {15, 6}, {12, 5}, {7, 13}, {15, 0}, {18, 14}, {12, 5},
                {12, 17, 12}, {6}, {2, 15}, {6, 0}, {7, 0}, {16, 12}, {6, 0}, {2, 16, 0}, {20, 13}, {5, 17, 0}, {16, 0},
                {6, 2}, {12, 7}, {5, 12, 7}, {7, 2}, {6, 17, 6}, {2, 17}, {15, 2}, {7, 15, 2, 7}, {13, 1}, {15, 1, 15},
                {13}, {17, 12, 1}, {13, 17}, {17, 12}, {15, 17}, {12, 17}, {14, 17, 12}, {18}, {15, 17}, {13, 17},
                {15, 17}, {17, 15}, {15, 17}, {17, 15}, {13, 17}, {12, 17}, {12, 17}, {17, 14, 20}, {15, 17},
                {17, 0, 15}, {0, 14, 17}, {0, 12}, {0, 16}, {2}, {16, 0, 12}, {12, 2, 17}, {14, 17}, {17, 14, 0, 20},
                {0}};
        unitNames = new String[]{"\u5f13\u7bad\u961f\u957f \u5c0f\u9093", "\u4f55\u53f8\u4ee4", "\u9b4f\u5c06\u519b",
                "\u53f6\u5c06\u519b", "\u5c0f\u845b\uff08\u519c\u6c11\uff09", "\u7ea2\u9b54\u517d"};
        unitTypes = new int[]{0, 0, 0, 0, 0, 2, 2, 2, 1, 1, 1, 1, 3, 3, 3, 3, 4, 4, 5, 5, 5};
        levelHints = new String[][]{{"\u9ed1\u6697\u5341\u5929"}, {"\u6050\u614c", "\u4e0e\u80dc\u5229"},
                {"\u53f8\u4ee4\u4e4b\u6b7b"}, {"\u6597\u4e89,", "\u65b0\u9886\u5bfc\u4eba"},
                {"\u5f13\u7bad\u624b", "\u7684\u7bad"}, {"\u628a\u63e1\u751f\u673a"},
                {"\u66f4\u9ed1\u6697", "\u7684\u6218\u6597"}, {"\u65e0\u6bd4\u727a\u7272,", " "},
                {"\u519c\u6c11\u82f1\u96c4"}, {"\u6700\u540e\u7bc7\u7ae0"}};
        introActive = false;
        introLines = new String[]{"\u5728\u8bfa\u897f\u4e9a\u8fd9\u7247\u571f\u5730\u4e0a\u6709\u591a\u4e2a\u8981",
                "\u585e\u548c\u738b\u56fd\u4fdd\u536b\u7740\u8fd9\u91cc\u7684\u519c\u6c11\u3002",
                "\u4f46\u662f\u56fd\u738b\u4e0e\u519b\u961f\u4e4b\u95f4\u7684\u7eb7\u4e89\u6ca1",
                "\u6709\u505c\u6b47\u8fc7\uff0c\u90aa\u6076\u5e1d\u56fd\u8d81\u673a\u5411\u8fd9",
                "\u7247\u571f\u5730\u53d1\u7ed9\u4e86\u8fdb\u653b\u3002\u591a\u6570\u7684\u8981",
                "\u585e\u90fd\u592a\u665a\u610f\u8bc6\u5230\u4ed6\u4eec\u7684\u771f\u6b63\u654c",
                "\u4eba\uff0c\u88ab\u5360\u9886\u4e86\u3002\u7136\u800c\u8fd8\u6709\u6700\u540e",
                "\u4e00\u4e2a\u8981\u585e\uff0c\u4ed6\u4eec\u9009\u62e9\u4fdd\u536b\u8981\u585e",
                "\u8fd9\u91cc\u4ea7\u751f\u4e86\u82f1\u96c4\uff0c\u4e66\u5199\u7740\u53f2\u8bd7",
                "\u822c\u7684\u8f89\u714c\u3002"};
        introStart = 0L;
        modeLabels = new String[]{"(\u96be\u5ea6\uff1a\u666e\u901a)", "(\u96be\u5ea6\uff1a\u6b7b\u4ea1\u6a21\u5f0f)"};
        soundOnText = " \u5f00";
        soundOffText = " \u5173";
        soundMutedText = "\u9759\u97f3";
        menuPositions = new byte[][]{{3, 11}, {2, 1}, {2, 1}, {2, 1}, {2, 1}, {3, 0}, {3, 0}, {3, 1}, {9, 1}, {1, 0}, {1, 0},
                {4, 5}, {6, 7}, {3, 1}, {10, 1}, {3, 1}, {3, 1}};
        menuTitles = new String[]{"\u57ce\u5821\u5546\u5e97", "\u4fee\u7406", "\u589e\u5f3a\u9632\u5fa1",
                "\u52a0\u5f3a\u653b\u51fb", "\u8054\u519b", "\u9000\u51fa\u6e38\u620f - \u786e\u5b9a\uff1f", "",
                "\u5f00\u59cb\u6e38\u620f", "", "\u5173\u4e8e", "\u6700\u9ad8\u5206", "\u6682\u505c\u4e2d",
                "\u786e\u5b9a\u9000\u51fa\uff1f", "\u65b0\u6e38\u620f", "\u9009\u9879", "\u6b66\u5668\u5e93",
                "\u795e\u79d8\u5546\u5e97"};
        commonButtons = new String[]{"", "\u8fd4\u56de", "\u8d2d\u4e70", "\u9009\u62e9", "\u7ee7\u7eed", "\u9000\u51fa", "\u662f",
                "\u5426", "\u9000\u51fa\u6e38\u620f", "\u6e38\u620f\u6559\u7a0b", "\u66f4\u6539",
                "\u8d2d\u4e70\u91d1\u5e01"};
        dayLabel = "\u5929\u6570 ";
        dayLabelShort = "\u5929\u6570 ";
        savingText = "\u5b58\u50a8\u4e2d";
        savedDaysText = "\u5df2\u5b58\u6e38\u620f\u5929\u6570 ";
        needCoinsText = " \u9700\u8981\u91d1\u5e01: ";
        rankLabel = "\u540d\u6b21";
        scoreLabel = "\u5206\u6570";
        highScoreLabel = "\u6700\u9ad8\u5206";
        backLabel = "\u8fd4\u56de";
        loadingText = "\u8f7d\u5165\u4e2d";
        maxDefenseText = "\u6700\u5927\u9632\u5fa1\u529b: ";
        gameOverText = "\u6e38\u620f\u7ed3\u675f";
        creditLines = new String[]{"\u793a\u4f8b\u5de5\u4f5c\u5ba4   (c)2009", "\u7248\u6743\u6240\u6709",
                "\u5ba2\u670d\u7535\u8bdd:", "000-00000000", "\u5ba2\u670d\u90ae\u7bb1:", "info@studio.example"};
        helpText = "\u4f60\u7684\u4efb\u52a1\u662f\u8981\u4fdd\u536b\u4f60\u7684\u8981\u585e\uff0c\u963b\u6b62\u9b54\u9b3c\u7684\u5165\u4fb5\uff0c\u5e76\u5728\u6700\u540e\u4e00\u5173\uff0c\u7b2c100\u5173\u65f6\uff0c\u6253\u8d25\u9b54\u9b3c\u9996\u9886--\u7ea2\u9b54\u517d\u3002\u654c\u4eba\u6709\u7684\u6f5c\u4f0f\u5728\u4f60\u7684\u57ce\u5821\u5468\u56f4\uff0c\u6709\u6b65\u5175\u3001\u9a91\u5175\u3001\u653b\u57ce\u961f\u3001\u6cd5\u5e08\u7b49\uff0c\u4f60\u53ef\u4ee5\u5728\u6bcf\u5929\u7ed3\u675f\u65f6\u8d2d\u4e70\u6b66\u5668\u3001\u4fee\u7406\u57ce\u5899\u3001\u589e\u52a0\u9632\u5fa1\u3001\u8d2d\u4e70\u519b\u79cd\u7b49\u3002\u5728\u6e38\u620f\u6559\u7a0b\u91cc\u53ef\u4ee5\u5b66\u5230\u5982\u4f55\u73a9\u6e38\u620f\u3002\u6e38\u620f\u7684\u5206\u6570\u662f\u4f60\u7684\u91d1\u5e01\u6570\u3002\u64cd\u4f5c\u65f6\uff0c4\u30016\u952e\u5de6\u53f3\u79fb\u52a8\u5149\u6807\u9009\u5b9a\u5c04\u7bad\u76ee\u6807\uff0c5\u952e\u5c04\u7bad\uff0c\u8d2d\u4e70\u5f13\u7bad\u624b\u53ef\u4ee5\u52a0\u5feb\u5c04\u7bad\u7684\u9891\u7387\u3002\u5de6\u53f3\u529f\u80fd\u952e\u8d2d\u4e70\u6b66\u5668\u548c\u9053\u5177\uff0c2\u952e\u91ca\u653e\u7279\u6b8a\u5175\u79cd\uff0c8\u952e\u4f7f\u7528\u7279\u6b8a\u6b66\u5668\u3002";
        lineWidths = new int[100];
        pathPoint = new Point();
        startDays = new short[]{1, 5, 15, 25, 35, 45, 55, 65, 75, 85, 95, 9999};
        menuNext = new byte[]{0, 0, 0, 0, 0, 5, 6, 6, 6, 6, 6, 10, 10, 6, -1, 0};
        targetPoint = new Point();
        highScores = new int[]{600, 400, 300, 200, 100};
        highDays = new int[]{1, 1, 1, 1, 1};
        unitCounts = new byte[10];
        dayLength = 80000;
        maxArrows = 15;
        powerLevels = new short[]{1200, 2000, 0};
        skyPalettes = new short[][]{{238, 170, 91}, {0, 151, 255}, {26, 62, 143}, {183, 19, 19}, {238, 170, 91}, {255, 151, 0},
                {143, 62, 26}, {183, 19, 19}};
        storyWrapped = new String[]{"", "", "", "", "", "", "", ""};
        saveName = "\u4fdd\u5b58\u6e38\u620f";
        pendingSelection = -1;
        // The first tutorial cue waits 40 tenths of a second; selectMenuItem resets introClock to
        // 0 when the tutorial is started.
        introClock = cueDelays[0];
        host = screenHost;
        // Set before anything reads host.game, since update() and updateSky() reach this instance
        // through it.
        host.game = this;
        startRequest = 0;
        // Opens the score store with create set, so the store exists for later saves.
        persistHighScores(true);
        pathPoint.x = 0;
        pathPoint.y = 2;
        try {
            bossImage = Image.createImage("/gfx/huoshen.png");
        } catch (Exception imageError) {
        }
        smallFont = host.midlet.state.getSmallFont();
        bigFont = host.midlet.state.getBoldFont();
        // Reads the saved game straight into day, coins and the other fields; with no save the
        // defaults stay.
        persistGame(false);
        menuHeight = smallFont.getHeight() * 4 / 3;
        // Width divisor, title flag and scroll flag for each menu, in menu order; the scroll flag
        // is inverted when passed to Menu.open.
        byte[] widthDivisors = {8, 8, 8, 8, 8, 8, 3, 4, 4, 8, 4, 2, 2, 4, 2, 8, 8};
        boolean[] showTitles = {true, true, true, true, true, true, true, true, false, false, false, false, false, true, true,
                true, true};
        boolean[] scrollFlags = {true, true, true, true, true, true, true, false, false, false, false, true, true, false, false,
                true, true};
        menuCount = menuLabels.length;
        menuItems = new Menu[menuCount];
        for (int menuIdx = 0; menuIdx != menuCount; menuIdx++) {
            // The width comes from the game's y size: with a y size of 320 and divisor 4 it is 320
            // / 4 - 10 = 70.
            int menuWidth = host.platform.gameSize.y / widthDivisors[menuIdx] - 10;
            menuItems[menuIdx] = new Menu(menuLabels[menuIdx], menuTitles[menuIdx], showTitles[menuIdx], this);
            menuItems[menuIdx].open(menuWidth, menuPositions[menuIdx][0], menuPositions[menuIdx][1], !scrollFlags[menuIdx]);
        }
        host.platform.stopped = true;
        // Fills the balance tables and derives powerLevels and bonusCosts, which refreshCosts
        // needs before the first price is shown.
        loadBalance("/props.bal");
        // sound is available only when the MMAPI Player class can be loaded
        try {
            // Sound is turned off only when loading the class throws.
            Class.forName("javax.microedition.media.Player");
            soundAvailable = true;
        } catch (Exception classError) {
            soundAvailable = false;
        }
        // Appends the on or off suffix to the sound item of menu 14. When no player class exists,
        // the item is replaced by the muted label instead and sound is forced off.
        StringBuffer buffer = new StringBuffer();
        String[] soundItems = menuItems[14].items;
        soundItems[0] = buffer.append(soundItems[0]).append(soundOn ? soundOnText : soundOffText).toString();
        if (!soundAvailable) {
            menuItems[14].items[0] = soundMutedText;
            soundOn = false;
        }
    }

    /**
     * Shows title menu 6 outside a game. loadingStage 0 makes the host repaint the title screen,
     * and it also makes update() release the game units.
     */
    final void returnToTitle() {
        menuIndex = 6;
        inGame = false;
        host.loadingStage = 0;
        host.platform.resume();
    }

    /**
     * Leaves the game for the title and records the score if it ranks. findHighScorePos already
     * inserts the row when it returns a slot, so persistHighScores only has to write the table.
     */
    final void endGame() {
        returnToTitle();
        if (findHighScorePos() >= 0) {
            persistHighScores(false);
        }
        unloadGame();
        dayOver = false;
    }

    /**
     * Loads the art, builds the units, resets the run for newDay and sets up the day; update()
     * calls it when startRequest is set. A later start day grants a higher weapon level: day 5
     * gives 2, and day 15 or later gives 3.
     */
    final void startDay(int newDay) {
        loadAll();
        createUnits();
        resetDayState(newDay);
        storyIndex = 0;
        // setupDay sets storyIndex again, so this assignment only counts when setupDay returns
        // early for a day past 100.
        storyIndex = dayStartIndex(day);
        setupDay();
        inGame = true;
        if (newDay > 1) weaponLevel = 2;
        if (newDay >= 15) weaponLevel = 3;
    }

    /**
     * Resets money, defense to 1000 of 1000, weapon level to 1 and every purchase for a fresh run
     * starting at dayValue; setupDay has to follow to schedule the day.
     */
    final void resetDayState(int dayValue) {
        loadingGame = false;
        coins = 0;
        maxDefense = 1000;
        defense = 1000;
        day = dayValue;
        firstDay = true;
        gameEnding = false;
        specialActive = false;
        specialType = 0;
        allyType = 0;
        weaponLevel = 1;
        upgradeLevel = 0;
        storyActive = false;
        playing = false;
    }

    /**
     * Schedules one day: it clears the enemy counts, resets the spawn timers and the sky, works
     * out the spawn interval and the story window, and leaves the game ready to play. A day past
     * 100 returns to the title instead.
     */
    final void setupDay() {
        if (day > 100) {
            returnToTitle();
            return;
        }
        host.platform.stopped = false;
        redraw = true;
        for (int i = 0; i != unitCounts.length; i++) unitCounts[i] = 0;
        resetSpawn(0);
        resetSky();
        nextSpawnTime = now + 100000;
        // The interval blends the block's entry toward the next block's entry by the day's
        // position in the block. For day 25 with waveDelays[2] = 30 and waveDelays[3] = 40, it is
        // 30 + (4 * 10) / 10 = 34, later 3400 ms. Days ending in 1 take the block's value
        // unchanged.
        int waveIndex = day / 10;
        byte waveDelayA = waveDelays[waveIndex];
        // Day 100 gives index 10, the last entry, which has no neighbour to blend with.
        if (waveIndex + 1 == waveDelays.length) {
            spawnInterval = waveDelayA;
        } else {
            byte waveDelayB = waveDelays[waveIndex + 1];
            // In the block of days 91 to 99 the blend target is the block's own entry, so the
            // tenth-day entry at the end of the table never mixes in.
            if (waveIndex + 1 == waveDelays.length - 1) {
                waveDelayB = waveDelays[waveIndex];
            }
            spawnInterval = waveDelayA + (((day % 10) - 1) * (waveDelayB - waveDelayA)) / 10;
        }
        // Every tenth day uses the last entry whatever the blend gave.
        if (day % 10 == 0) {
            spawnInterval = waveDelays[waveDelays.length - 1];
        }
        spawnInterval *= 100;
        // now is pushed ahead only while the story window and the banner end are computed. With
        // sound on and now = T, the story starts at T + 7000, the banner ends at T + 5000, and now
        // is left at T + 1000 until the next update() refreshes it.
        now += 2000;
        if (soundOn) now += 1000;
        updateWaveTiming();
        dayEndTime = now + 2000;
        now -= 2000;
        dayOver = false;
        resetCounter = 0;
        hitCounter = 0;
        enemiesSpawned = 0;
        alliesCalled = 0;
        menuIndex = -1;
        airstrikeActive = false;
        bonusWave = (day % 10) == 0;

        if (bonusWave) skyColorIndex = 4;
        else skyColorIndex = 0;

        shakeOffset = 0;
        host.platform.stopped = true;
        gameFinished = false;
        if (!introActive) System.out.println(new StringBuffer("bSoundEnabled===").append(soundOn).append(" % ").append(soundAvailable).toString());
        eventTime = 0;
        introStart = 0;
        // This day's story lines start after all the lines of earlier days.
        storyIndex = dayStartIndex(day);
    }

    /**
     * Ends the day's fighting if defense is left. It opens shop menu 0 on its first item, allows
     * one ally purchase, prices the next weapon level and clears the arrows, the enemies, the ally
     * slot and the artillery shot. Slot 0 is left active.
     */
    final void beginFight() {
        eventTime = 0;
        if (defense > 0) {
            dayOver = true;
            menuIndex = 0;
            menuItems[0].selected = 0;
            allyCallCount = 0;
            cursorVisible = false;
            redraw = true;
            playing = false;
            selectedCost = 0;
            costTables[4][3] = powerLevels[weaponLevel - 1];
            for (int arrowIndex = 0; arrowIndex != maxArrows; arrowIndex++) arrows[arrowIndex].active = false;
            for (int unitIndex = 1; unitIndex != 10; unitIndex++) {
                units[unitIndex].active = false;
            }
            artillery.active = false;
        }
    }

    /**
     * Adds a reward to coins. The fixed amounts 10000, 20000 and 50000 skip both scaling steps;
     * any other amount is divided by 5 at difficulty 5 and then multiplied by scoreMultiplier. For
     * example, 35 at difficulty 5 with multiplier 2 adds 35 / 5 * 2 = 14.
     */
    final void addScore(int points) {
        System.out.println(new StringBuffer("score==").append(coins).toString());
        System.out.println(new StringBuffer("add=").append(points).toString());
        if (difficulty == 5 && points != 20000 && points != 50000 && points != 10000) points /= 5;
        switch (points) {
            case 10000: case 20000: case 50000: break;
            default: points *= scoreMultiplier; break;
        }
        coins += points;
        redraw = true;
        bonusActive = false;
    }

    /**
     * Takes defense away and shakes the view by half and a quarter of the damage, capped at 100
     * and 50: 200 damage gives 100 and 50, and 60 gives 30 and 15. When defense falls to zero or
     * below and the game is not already ending, it shows description group 2 item 2 in mode 74
     * with pendingAction 3, and declining it ends the game.
     */
    final void damageDefense(int amount) {
        redraw = true;
        if (defense > 0) {
            defense -= amount;
            int shakeX;
            if ((shakeX = amount / 2) > 100) shakeX = 100;
            int shakeY;
            if ((shakeY = amount / 4) > 50) shakeY = 50;
            host.midlet.state.updateCooldown(shakeX, shakeY, now);
            if (defense <= 0 && !gameEnding) {
                showMessage(74, 2, 2);
                pendingAction = 3;
                return;
            }
        }
    }

    /**
     * Heals up to maxDefense; any amount beyond the cap is lost.
     */
    final void addDefense(int amount) {
        defense += amount;
        if (defense > maxDefense) defense = maxDefense;
        redraw = true;
    }

    /**
     * During play it sets the cursor moving left at twice the cursor speed. In menu 7, with the
     * start-day item selected, it steps back to the previous start day.
     */
    final void onLeft() {
        System.out.println(new StringBuffer("InputLeftPressed=").append(menuIndex).toString());
        if (menuIndex == -1) {
            if (playing) {
                cursorVelX = -(host.midlet.state.cursorSpeed * 2);
                return;
            }
        } else if (
        menuItems[menuIndex].selected == 1 &&
        menuItems[menuIndex].scrollOffset > 0 &&
        menuIndex == 7) {
            menuItems[menuIndex].scrollOffset--;
            updateSpecialMenu();
        }
    }

    /**
     * During play it moves the cursor right at twice the cursor speed. On item 1 of any menu it
     * advances scrollOffset, up to index 10. For menu 7 it then steps back if that start day is
     * later than the best day reached; with highDays[0] = 30, a move from 25 to 35 is undone.
     */
    final void onRight() {
        System.out.println(new StringBuffer("InputRightPressed=").append(menuIndex).toString());
        if (menuIndex == -1) {
            if (playing) {
                cursorVelX = host.midlet.state.cursorSpeed * 2;
                return;
            }
        } else if (menuItems[menuIndex].selected == 1) {
            if (menuItems[menuIndex].scrollOffset < startDays.length - 2)
                menuItems[menuIndex].scrollOffset++;
            if (menuIndex == 7 && menuItems[menuIndex].selected == 1) {
                if (startDays[menuItems[menuIndex].scrollOffset] > highDays[0])
                    menuItems[menuIndex].scrollOffset--;
                updateSpecialMenu();
            }
        }
    }

    /** Refreshes the start-day item of the new game menu with the arrows that can still be used. */
    final void updateSpecialMenu() {
        int scrollIndex;
        String prefixText;
        // A left arrow shows when an earlier start day exists, and a right arrow when the next
        // start day is not later than the best day reached.
        if ((scrollIndex = menuItems[7].scrollOffset) > 0) {
            prefixText = "<  ";
        }
        else {
           prefixText = "   ";
        }
        String suffixText;
        if (startDays[scrollIndex + 1] > highDays[0]) {
            suffixText = "   ";
        }
        else {
            suffixText = "  >";
        }
        String levelText = new StringBuffer(dayLabel).append(startDays[scrollIndex]).toString();
        menuItems[7].items[1] = new StringBuffer().append(prefixText).append(levelText).append(suffixText).toString();
        // Reading the save also copies its fields into this instance. When a save exists, item 1
        // becomes the saved day and both items show; otherwise only the first item is left.
        if (!persistGame(false)) {
            menuItems[7].itemCount = 1;
            return;
        }
        menuItems[7].itemCount = 2;
        menuItems[7].items[1] = new StringBuffer().append(savedDaysText).append(day).toString();
    }

    /**
     * Moves the open menu's selection down, turns the help page forward and reprices the
     * selection; during play it does nothing.
     */
    final void onDown() {
        if (menuIndex >= 0) {
            System.out.println(new StringBuffer("InputDownPressed=").append(menuIndex).toString());
            scrollPage++;
            menuItems[menuIndex].moveDown();
            refreshCosts();
        }
    }

    /**
     * Shoots outside the tutorial once play has run 500 ms past the end of the day's story window,
     * and selects the menu item when a menu is open.
     */
    final void onFire() {
        System.out.println(new StringBuffer("InputFirePressed=").append(menuIndex).toString());
        if (!tutorialMode && playing && now > endTime + 500) {
            units[0].launchProjectile();
        }
        if (menuIndex >= 0) {
            selectMenuItem();
        }
    }

    /**
     * Outside the tutorial it moves the menu selection up, or fires during play.
     */
    final void onUp() {
        System.out.println(new StringBuffer("InputUpPressed=").append(menuIndex).toString());
        if (!tutorialMode) {
            if (menuIndex >= 0) {
                scrollPage--;
                menuItems[menuIndex].moveUp();
                refreshCosts();
                return;
            }
            onFire();
        }
    }

    /**
     * Right soft key. In message mode 74 it declines the offer, in mode 72 it backs out of a
     * failed send, and in mode 71 it applies what was paid for. Otherwise it goes back one menu,
     * or opens shop 16 during play.
     */
    final void onRightSoft() {
        System.out.println(new StringBuffer("InputRightSoftPressed=").append(menuIndex).toString());
        if (GameScreen.mode == 74) {
            host.platform.pause();
            // Declining after leaving the shop returns to shop menu 0.
            if (pendingAction == 1) {
                redraw = true;
                pendingAction = 0;
                GameScreen.mode = 0;
                menuIndex = 0;
                host.platform.resume();
                return;
            }
            // Declining the difficulty-5 unlock stops play and returns to new-game menu 7.
            if (pendingAction == 2) {
                playing = false;
                pendingAction = 0;
                GameScreen.mode = 0;
                menuIndex = 7;
                host.platform.resume();
                return;
            }
            // Declining after defense ran out, or declining the day-11 offer, ends the game two
            // seconds later.
            if (pendingAction == 3) {
                GameScreen.mode = 0;
                defense = 0;
                gameEnding = true;
                gameOverTime = host.platform.elapsedTime + 2000;
                playing = false;
                pendingAction = 0;
                host.platform.resume();
                return;
            }
            if (pendingAction == 4) {
                GameScreen.mode = 0;
                defense = 0;
                gameEnding = true;
                gameOverTime = host.platform.elapsedTime + 2000;
                playing = false;
                pendingAction = 0;
                host.platform.resume();
                return;
            }
            // Declining a purchase reopens the menu it came from: selectedMode 0 to 4 and 10 came
            // from menu 15, and 5 to 9 from menu 16.
            if (selectedMode <= 4) {
                menuIndex = 15;
            } else if (selectedMode == 10) {
                menuIndex = 15;
            } else menuIndex = 16;
            GameScreen.mode = 0;
            return;
        }
        // After a failed send, pendingAction 4 shows the day-11 offer again, so that offer stays
        // until it is paid or declined from mode 74.
        if (GameScreen.mode == 72) {
            if (pendingAction == 1) {
                pendingAction = 0;
                GameScreen.mode = 0;
                menuIndex = 0;
                host.platform.resume();
                return;
            }
            if (pendingAction == 2) {
                GameScreen.mode = 0;
                menuIndex = 7;
                host.platform.resume();
                return;
            }
            if (pendingAction == 3) {
                GameScreen.mode = 0;
                defense = 0;
                gameEnding = true;
                gameOverTime = host.platform.elapsedTime + 2000;
                playing = false;
                pendingAction = 0;
                host.platform.resume();
                return;
            }
            if (pendingAction == 4) {
                showMessage(74, 2, 1);
                return;
            }
            if (selectedMode <= 4) {
                menuIndex = 15;
            } else if (selectedMode == 10) {
                menuIndex = 15;
            } else menuIndex = 16;
            GameScreen.mode = 0;
            return;
        }
        // After a successful send the pending item takes effect.
        if (GameScreen.mode == 71) {
            if (pendingAction == 1) {
                // The offer made on leaving the shop grants 20000 coins and returns to menu 0.
                addScore(20000);
                pendingAction = 0;
                GameScreen.mode = 0;
                menuIndex = 0;
                host.platform.resume();
                return;
            }
            if (pendingAction == 2) {
                // The difficulty-5 unlock needs two successful sends; with fewer, the offer is
                // shown again with the remaining count. At two, the game starts on day 1 at
                // difficulty 5 with the larger panel size.
                if (dieCount < 2) {
                    showMessage(74, 2, 0);
                    return;
                }
                GameScreen.mode = 0;
                pendingAction = 0;
                startMode = 0;
                startRequest = 1;
                host.loadingStage = 0;
                loadingGame = true;
                introActive = true;
                difficulty = 5;
                DeviceProfile.panelX = 220;
                DeviceProfile.panelY = 140;
                menuIndex = -1;
                return;
            }
            if (pendingAction == 3) {
                // Hits every unit for 5, raises the cap by 1000, refills defense and adds 10000
                // coins.
                for (int unitIndex = 0; unitIndex != 10; unitIndex++) {
                    units[unitIndex].hit(5);
                }
                pendingAction = 0;
                GameScreen.mode = 0;
                maxDefense += 1000;
                defense = maxDefense;
                addScore(10000);
                menuIndex = -1;
                host.platform.resume();
                return;
            }
            if (pendingAction == 4) {
                // The day-11 offer also needs two sends. It then grants 5000 more cap, a full
                // refill and 50000 coins, and marks the day to be saved and continued.
                if (curCount < 2) {
                    showMessage(74, 2, 1);
                    return;
                }
                pendingAction = 0;
                GameScreen.mode = 0;
                maxDefense += 5000;
                defense = maxDefense;
                addScore(50000);
                gameFinished = true;
                savePending = true;
                menuIndex = -1;
                host.platform.resume();
                return;
            }
            // Paid items by selectedMode: 0 to 2 put an ally with action 6 to 8 into slot 1 at
            // once, 3 and 4 start a 20-second special, 5 sets bonusActive, 6 hits every unit and
            // shows the boss picture for 2 seconds, 7 raises the weapon level, 8 heals 500, 9
            // raises the score multiplier and 10 starts the arrow rain.
            switch (selectedMode) {
                case 0:
                allyType = 6;
                units[1].setAction(allyType);
                GameScreen.mode = 0;
                menuIndex = -1;
                host.platform.resume();
                return;

                case 1:
                allyType = 7;
                units[1].setAction(allyType);
                GameScreen.mode = 0;
                menuIndex = -1;
                host.platform.resume();
                return;

                case 2:
                allyType = 8;
                units[1].setAction(allyType);
                GameScreen.mode = 0;
                menuIndex = -1;
                host.platform.resume();
                return;

                case 3:
                specialType = 1;
                specialEndTime = now + 20000;
                specialActive = true;
                GameScreen.mode = 0;
                menuIndex = -1;
                host.platform.resume();
                return;

                case 4:
                specialType = 2;
                specialEndTime = now + 20000;
                specialActive = true;
                GameScreen.mode = 0;
                menuIndex = -1;
                host.platform.resume();
                return;

                case 5:
                bonusActive = true;
                menuIndex = -1;
                GameScreen.mode = 0;
                host.platform.resume();
                return;

                case 6: {
                    specialType = 6;
                    specialEndTime = now + 2000;
                    specialActive = true;
                    for (int unitIndex = 0; unitIndex != 10; unitIndex++) {
                        units[unitIndex].hit(5);
                    }
                    GameScreen.mode = 0;
                    menuIndex = -1;
                    host.platform.resume();
                    return;
                }

                case 7: {
                    if (weaponLevel < 3) {
                        weaponLevel++;
                        costTables[4][3] = powerLevels[weaponLevel - 1];
                    }
                    GameScreen.mode = 0;
                    menuIndex = -1;
                    host.platform.resume();
                    return;
                }

                case 8: specialType = 4; addDefense(500); specialEndTime = now + 2000; specialActive = true; GameScreen.mode = 0; menuIndex = -1; host.platform.resume(); return;

                // Steps from 1 to 2, then by 2 up to 10; at 10 or above it is held at 10.
                case 9:
                if (scoreMultiplier < 10) {
                    if (scoreMultiplier == 1) scoreMultiplier++;
                    else scoreMultiplier += 2;
                }
                else {
                    scoreMultiplier = 10;
                }
                GameScreen.mode = 0;
                menuIndex = -1;
                host.platform.resume();
                return;

                case 10:
                specialType = 3;
                specialEndTime = now + 20000;
                // The first rain arrow falls 100 ms after purchase, and update() then adds one
                // every 120 ms.
                specialTime2 = now + 100;
                specialActive = true;
                GameScreen.mode = 0;
                menuIndex = -1;
                host.platform.resume();
                break;

                default:
                break;
            }
            return;
        }
        // With no message showing, outside the tutorial and the intro: back out of an open menu,
        // or open shop 16 while not loading.
        if (!tutorialMode && !introActive) {
            if (menuIndex >= 0) {
                backMenu();
                return;
            }
            if (!loadingGame) {
                openShop(false);
            }
        }
    }

    /**
     * Left soft key. It skips the intro, confirms a mode-74 offer by starting a send, selects in
     * an open menu, or pauses play and opens menu 15.
     */
    final void onLeftSoft() {
        System.out.println(new StringBuffer("InputLeftSoftPressed=").append(menuIndex).toString());
        // Moving the intro start 40000 ms back gives a scroll of 40000 >> 7 = 312 pixels, past the
        // 250 at which paintIntro ends the intro on its next call.
        if (introStart != 0) {
            introStart = now - 40000;
        }
        // Buying starts the send, and mode 73 shows until onSmsSent reports the result.
        if (GameScreen.mode == 74) {
            showMessage(73, 0, 0);
            return;
        }
        if (!tutorialMode && !introActive) {
            if (menuIndex >= 0) {
                selectMenuItem();
                return;
            }
            // Pausing is refused while the ending runs, while loading, and until 500 ms after the
            // story window.
            if (eventTime == 0 && !loadingGame && playing && now > endTime + 500) {
                host.platform.pause();
                menuIndex = 15;
            }
        }
    }

    /**
     * During play, once the story window is 500 ms past and the platform is not paused, it pauses
     * and opens menu 16.
     */
    final void openShop(boolean unused) {
        if (!host.platform.paused & playing && now > endTime + 500) {
            host.platform.pause();
            menuIndex = 16;
        }
    }

    /**
     * Also acts as up in menus. During play it sends the waiting ally into slot 9 when that slot
     * is free; otherwise the ally keeps waiting.
     */
    final void callAllies() {
        if (menuIndex >= 0) {
            scrollPage--;
            menuItems[menuIndex].moveUp();
            refreshCosts();
        }
        if (!tutorialMode && playing && allyType > 0) {
            if (!units[9].active) {
                units[9].setAction(allyType);
                allyIndex = 9;
                alliesCalled++;
                allyType = 0;
            }
        }
    }

    /**
     * Also acts as down in menus. During play it starts the held special if none is running: type
     * 1 runs 24 s, types 2 and 3 run 20 s with type 3 raining arrows from 100 ms on, and type 4
     * heals 500 with a 2-second picture. specialType stays set while the special runs, and
     * update() clears it at the end.
     */
    final void updateSpecial() {
        if (menuIndex >= 0) {
            scrollPage++;
            menuItems[menuIndex].moveDown();
            refreshCosts();
        }
        if (playing && !specialActive) {
            switch (specialType) {
                case 1:
                specialEndTime = now + 24000;
                specialActive = true;
                return;

                case 2:
                specialEndTime = now + 20000;
                specialActive = true;
                return;

                case 3:
                specialEndTime = now + 20000;
                specialTime2 = now + 100;
                specialActive = true;
                return;

                case 4:
                addDefense(500);
                specialEndTime = now + 2000;
                specialActive = true;
                break;

                default:
                break;
            }
        }
    }

    final void refreshCosts() {
        if (menuIndex < 5 && menuIndex >= 0) {
            // The displayed price is the table entry, and only menus 0 to 4 have price tables.
            selectedCost = costTables[menuIndex][menuItems[menuIndex].selected];
        } else {
            selectedCost = 0;
        }
        // The defense upgrade price grows with each upgrade bought. With the defaults, 600 + 250 *
        // 1 * 1 = 850 and the larger option is 1700. After two upgrades in mode 1 it is 600 + 250
        // * 3 * 2 = 2100. Both prices stop at 32767, the largest a short holds.
        costTables[2][0] = (short) Math.min(bonusCosts[0] + baseCost * (upgradeLevel + 1) * (startMode + 1), Short.MAX_VALUE);
        costTables[2][1] = (short) Math.min(costTables[2][0] * 2, Short.MAX_VALUE);
    }

    /**
     * Applies the selected item of the open menu. Each case either changes menuIndex, spends
     * coins, or queues work for update() through startRequest, savePending and loadingGame. After
     * the switch, an open menu is repriced and redrawn.
     */
    final void selectMenuItem() {
        // menuIndexLocal keeps the menu that was open on entry, so the end can tell whether the
        // title menu was just entered.
        int selectedIndex = menuItems[menuIndex].selected;
        int menuIndexLocal = menuIndex;
        System.out.println(new StringBuffer("Menu ").append(menuIndex).append(", selected ").append(selectedIndex).toString());
        switch (menuIndex) {
            case 0:
            switch (selectedIndex) {
                // Items 0 to 3 of the castle shop open menus 1 to 4.
                case 0: case 1: case 2: case 3: menuIndex = selectedIndex + 1; break;
                case 4: {
                    // Finishing the shop moves to the next day. On reaching day 11 with fewer than
                    // two recorded sends, the day-11 offer is shown first; otherwise update()
                    // saves and sets up the day. With day already at 100, the title is shown
                    // instead.
                    if (day < 100) {
                        day++;
                        if (day == 11 && curCount < 2) {
                            pendingAction = 4;
                            showMessage(74, 2, 1);
                            return;
                        }
                        savePending = true;
                        gameFinished = true;
                        GameScreen.mode = 0;
                        menuIndex = -1;
                        host.platform.resume();
                        break;
                    }
                    returnToTitle();
                    break;
                }
                default:
                break;
            }
            break;

            case 1: {
                // Repair adds 100, 500 or 1000 defense for the matching price, capped at
                // maxDefense and refused at full defense; a refusal shakes the screen.
                short[] increments = {100, 500, 1000};
                if (coins >= costTables[menuIndex][selectedIndex] && defense < maxDefense) {
                    defense += increments[selectedIndex];
                    if (defense > maxDefense) defense = maxDefense;
                    coins -= costTables[menuIndex][selectedIndex];
                    break;
                }
                host.midlet.state.updateCooldown(50, 50, now);
                break;
            }

            case 2: {
                // Raising the cap by 500 or 1000 also raises defense when it was full, so a full
                // 1000 of 1000 becomes 1500 of 1500. The cap stops at 50000, and through
                // upgradeLevel each purchase makes the next one dearer.
                short[] increments = {500, 1000};
                if (selectedIndex < 2) {
                    if (coins >= costTables[menuIndex][selectedIndex] && maxDefense < 50000) {
                        if (defense == maxDefense) defense += increments[selectedIndex];
                        maxDefense += increments[selectedIndex];
                        if (maxDefense > 50000) maxDefense = 50000;
                        coins -= costTables[menuIndex][selectedIndex];
                        upgradeLevel++;
                        refreshCosts();
                        break;
                    }
                    host.midlet.state.updateCooldown(50, 50, now);
                }
                break;
            }

            case 3:
            // Only one special may be held at a time. specialType becomes the item number plus 1,
            // and menu 3 closes to its parent.
            if (coins >= costTables[menuIndex][selectedIndex] && specialType == 0) {
                specialType = selectedIndex + 1;
                coins -= costTables[menuIndex][selectedIndex];
                menuIndex = menuNext[menuIndex];
                break;
            }
            host.midlet.state.updateCooldown(50, 50, now);
            break;

            case 4: {
                // Allowed once per shop visit. Items 0 to 2 buy ally action 6 to 8, but only when
                // no ally is waiting; item 3 raises the weapon level up to 3 and reprices the next
                // level. The charge is selectedCost, set when the item was highlighted.
                boolean bought = false;
                if (coins >= selectedCost && allyCallCount == 0) {
                    if (selectedIndex < 3) {
                        if (allyType == 0) {
                            allyType = selectedIndex + 6;
                            bought = true;
                        }
                    } else if (weaponLevel < 3) {
                        weaponLevel++;
                        costTables[4][3] = powerLevels[weaponLevel - 1];
                        bought = true;
                    }
                }
                if (bought) {
                    allyCallCount++;
                    coins -= selectedCost;
                    menuIndex = menuNext[menuIndex];
                    break;
                }
                host.midlet.state.updateCooldown(50, 50, now);
                break;
            }

            case 5:
            // Item 0 returns to play; the other answer hands control to host.pauseGame.
            if (selectedIndex == 0) {
                host.platform.resume();
                menuIndex = -1;
                break;
            }
            firstDay = false;
            host.pauseGame();
            break;

            case 6:
            switch (selectedIndex) {
                // Title menu: item 0 opens menu 7 with its start-day line refreshed, item 1 opens
                // help with the text wrapped to the screen width, items 2 and 3 open menus 10 and
                // 9, and item 4 opens the exit question, menu 12.
                case 0:
                menuIndex = 7;
                menuItems[7].selected = 0;
                updateSpecialMenu();
                break;

                case 1:
                menuIndex = 8;
                scrollPage = 0;
                wrapText(helpText, host.platform.gameSize.x - 15);
                break;

                case 2:
                showingHighScores = true;
                menuIndex = 10;
                break;

                case 3:
                pendingSelection = 0;
                menuIndex = 9;
                break;

                case 4:
                menuIndex = 12;
                if (!inGame) host.loadingStage = 0;
                break;

                default:
                break;
            }
            break;

            case 7:
            // Item 0 opens difficulty menu 13. Item 1 starts from the save or from the chosen
            // start day, and update() tells these apart by menu 7's selection.
            startRequest = 0;
            System.out.println(new StringBuffer("777sel=").append(selectedIndex).toString());
            switch (selectedIndex) {
                case 0:
                menuIndex = 13;
                break;

                case 1:
                startRequest = 1;
                break;

                default:
                break;
            }
            if (startRequest > 0) {
                menuIndex = -1;
                host.loadingStage = 0;
                loadingGame = true;
            }
            break;

            case 8:
            // Selecting on the help screen starts the tutorial on day 1 behind the intro, with the
            // cue clock at 0.
            dayStartTime = now;
            tutorialMode = true;
            introStep = 0;
            introClock = 0;
            startMode = 0;
            startRequest = 1;
            host.loadingStage = 0;
            loadingGame = true;
            introActive = true;
            menuIndex = -1;
            break;

            case 11:
            menuIndex = -1;
            host.platform.resume();
            break;

            case 12:
            // Exit question: outside a game the MIDlet exits; after a finished day the next day is
            // saved; otherwise the running game ends.
            menuIndex = -1;
            if (!inGame) {
                GameScreen.keepRunning = false;
                host.midlet.exit();
                break;
            }
            if (dayOver) {
                day++;
                savePending = true;
                break;
            }
            endGame();
            break;

            case 13:
            // Item 0 starts the tutorial in start mode 1. Item 1 is the difficulty-5 mode and
            // needs two recorded sends; with fewer, the offer is shown and nothing starts. Item 2
            // is the normal mode.
            switch (selectedIndex) {
                case 0:
                startMode = 1;
                startRequest = 1;
                tutorialMode = true;
                introStep = 0;
                introClock = 0;
                host.loadingStage = 0;
                loadingGame = true;
                introActive = true;
                menuIndex = -1;
                break;

                case 1:
                if (dieCount < 2) {
                    pendingAction = 2;
                    showMessage(74, 2, 0);
                    return;
                }
                dieCount = 2;
                startMode = 0;
                startRequest = 1;
                introActive = true;
                difficulty = 5;
                DeviceProfile.panelX = 220;
                DeviceProfile.panelY = 140;
                break;

                case 2:
                difficulty = 1;
                DeviceProfile.panelX = 200;
                DeviceProfile.panelY = 206;
                startMode = 1;
                startRequest = 1;
                break;

                default:
                break;
            }
            // Every item that does not return early shows the intro and starts loading.
            host.loadingStage = 0;
            loadingGame = true;
            introActive = true;
            menuIndex = -1;
            System.out.println("show intro, menu 13");
            break;

            case 14:
            // The toggle is ignored without sound support, and turning sound off also stops the
            // player.
            if (soundAvailable) {
                soundOn = !soundOn;
                if (!soundOn) stopMusic();
                menuItems[14].items[0] = new StringBuffer("\u97f3\u4e50 ").append(soundOn ? "\u5f00" : "\u5173").toString();
            }
            break;

            case 15:
            // Each purchase pauses play and shows its description from group 0; item 5 maps to
            // selectedMode 10.
            switch (selectedIndex) {
                case 0:
                host.platform.pause();
                selectedMode = selectedIndex;
                showMessage(74, 0, selectedIndex);
                break;

                case 1:
                host.platform.pause();
                selectedMode = selectedIndex;
                showMessage(74, 0, selectedIndex);
                break;

                case 2:
                host.platform.pause();
                selectedMode = selectedIndex;
                showMessage(74, 0, selectedIndex);
                break;

                case 3:
                host.platform.pause();
                selectedMode = selectedIndex;
                showMessage(74, 0, selectedIndex);
                break;

                case 4:
                host.platform.pause();
                selectedMode = selectedIndex;
                showMessage(74, 0, selectedIndex);
                break;

                case 5:
                host.platform.pause();
                selectedMode = selectedIndex + 5;
                showMessage(74, 0, selectedIndex);
                break;

                default:
                break;
            }
            break;

            case 16:
            // Items 0 to 4 map to selectedMode 5 to 9, with descriptions from group 1; item 5
            // moves to the exit question.
            switch (selectedIndex) {
                case 0:
                host.platform.pause();
                selectedMode = selectedIndex + 5;
                showMessage(74, 1, selectedIndex);
                break;
                case 1:
                host.platform.pause();
                selectedMode = selectedIndex + 5;
                showMessage(74, 1, selectedIndex);
                break;
                case 2:
                host.platform.pause();
                selectedMode = selectedIndex + 5;
                showMessage(74, 1, selectedIndex);
                break;
                case 3:
                host.platform.pause();
                selectedMode = selectedIndex + 5;
                showMessage(74, 1, selectedIndex);
                break;
                case 4:
                host.platform.pause();
                selectedMode = selectedIndex + 5;
                showMessage(74, 1, selectedIndex);
                break;
                case 5:
                playing = false;
                menuIndex = 12;
                break;
                default:
                break;
            }
            break;

            default:
            break;
        }
        if (menuIndex >= 0) {
            // Returning to the title from another menu paints the title image again when no game
            // is running.
            if (menuIndexLocal != menuIndex && !inGame && menuIndex == 6) {
                host.loadingStage = 0;
            }
            refreshCosts();
            redraw = true;
        }
    }

    /**
     * Goes back one level from the open menu and reprices; when it returns to the title outside a
     * game, the host repaints the title. Leaving shop menu 0 shows an offer with pendingAction 1
     * instead of closing the shop.
     */
    final void backMenu() {
        switch (menuIndex) {
            case 0:
            showMessage(74, 1, 0);
            pendingAction = 1;
            if (!inGame) host.loadingStage = 0;
            break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 13:
            menuIndex = menuNext[menuIndex];
            if (!inGame && menuIndex == 6) host.loadingStage = 0;
            break;

            case 5:
            case 8:
            menuIndex = menuNext[menuIndex];
            host.loadingStage = 0;
            break;

            case 9:
            // Leaving menu 9 also clears the finished game and returns to the title.
            menuIndex = 6;
            pendingSelection = -1;
            host.loadingStage = 0;
            inGame = false;
            dayOver = false;
            host.loadingStage = 0;
            break;

            case 10:
            showingHighScores = false;
            menuIndex = menuNext[menuIndex];
            host.loadingStage = 0;
            break;

            case 11:
            menuIndex = 12;
            break;

            case 12:
            // Backing out of the exit question returns to the shop after a finished day, to play
            // during a game, and to the title otherwise.
            if (dayOver) {
                System.out.println("day finished");
                menuIndex = 0;
                break;
            }
            if (inGame) {
                System.out.println("game active");
                playing = true;
                menuIndex = -1;
                host.platform.resume();
                break;
            }
            System.out.println("back to title");
            menuIndex = 6;
            host.loadingStage = 0;
            break;

            case 14:
            menuIndex = 6;
            host.loadingStage = 0;
            break;

            case 15:
            menuIndex = -1;
            host.platform.resume();
            break;

            case 16:
            menuIndex = -1;
            host.platform.resume();
            break;

            default:
            break;
        }
        refreshCosts();
    }

    /**
     * Sets up the first idle arrow from origin toward targetX, turning the horizontal distance
     * into steps of rowHeight pixels. When every arrow is busy the shot is dropped.
     */
    final void shootArrow(Point origin, boolean mirrored, int targetX, int mode) {
        for (int arrowIndex = 0; arrowIndex != maxArrows; arrowIndex++) {
            if (!arrows[arrowIndex].active) {
                arrows[arrowIndex].mirrored = mirrored;
                int arrowDelta = (targetX - origin.x) / host.midlet.state.rowHeight;
                arrows[arrowIndex].setup(origin, arrowDelta, mode);
                return;
            }
        }
    }

    /**
     * Launches the artillery shot 10 units in front of origin, in fixed point, at the given angle,
     * with the speed shifted left by the stage value. It does nothing outside play or while a shot
     * is flying.
     */
    final void fireArtillery(Point origin, int speed, short rotation) {
        if (playing && !artillery.active) {
            int shotX = origin.x + FixedPointMath.toFixed(10);
            artillery.setPosition(shotX, origin.y);
            artillery.setRotationDegrees(rotation, speed << host.midlet.state.stage);
            artillery.activate();
        }
    }

    /**
     * Moves the shot, and ends it with 200 damage once it is more than 10 units past wallX.
     */
    final void updateArtillery() {
        if (artillery.active) {
            artillery.moveByVelocity();
            if (artillery.position.x - 10 > host.midlet.state.wallX) {
                artillery.active = false;
                damageDefense(200);
            }
        }
    }

    final void drawArtillery(Graphics graphics) {
        if (artillery.active) {
            int flip = host.platform.elapsedTime >> 6 & 1;
            graphics.setClip(artillery.screenPosition.x - 10, artillery.screenPosition.y - 5, 21, 11);
            // The projectile alternates between two 21-pixel frames every 64 ms of platform time,
            // inside the special sprite sheet.
            graphics.drawImage(specialImage, artillery.screenPosition.x - flip * 21 - 10 - 38, artillery.screenPosition.y - 5 - 48, 20);
        }
    }

    /**
     * First /story.txt line of a day: the sum of the story line counts of all earlier days. With
     * the initial waveUnits, day 3 gives 2 + 1 = 3, and days 1 and 0 give 0.
     */
    final int dayStartIndex(int dayValue) {
        int startIndex = 0;
        if (dayValue == 0) return 0;
        for (int dayCounter = 0; dayCounter < dayValue - 1; dayCounter++)
            startIndex += waveUnits[dayCounter].length;
        return startIndex;
    }

    /**
     * One game step, run each frame by the host. It handles a pending start, then a pending save.
     * Then, while a game runs and no intro shows, it moves the sky, shots and units, checks the
     * day clock, the tutorial and the story, and updates specials, shake and the cursor, ending
     * with enemy spawning.
     */
    final void update() {
        // Units, arrows and sprite images are dropped whenever the host reports loading stage 0.
        if (host.loadingStage == 0) releaseUnits();
        now = host.platform.elapsedTime;
        elapsed = host.platform.elapsedTime - host.game.dayStartTime;
        if (!host.platform.paused && eventTime == 0) {
            if (startRequest > 0) {
                startDay(startRequest);
                startRequest = 0;
                // The tutorial restarts the day clock at this frame. Starting from menu 7 with the
                // save line selected loads the save over the fresh day, then sets the day up again
                // for the loaded day.
                if (tutorialMode) {
                    dayStartTime = now;
                } else if (menuItems[7].selected == 1) {
                    persistGame(false);
                    storyIndex = 0;
                    storyIndex = dayStartIndex(day);
                    setupDay();
                    storyIndex = dayStartIndex(day);
                    updateWaveTiming();
                }
            }
            // A pending save writes the game and records a ranking score, then either sets up the
            // next day or ends the game.
            if (savePending) {
                savePending = false;
                persistGame(true);
                if (findHighScorePos() >= 0) {
                    persistHighScores(false);
                }
                if (gameFinished) {
                    setupDay();
                    return;
                }
                endGame();
                return;
            }
            if (inGame && !introActive) {
                updateSky();
                updateArtillery();
                for (int arrowIndex = 0; arrowIndex != maxArrows; arrowIndex++)
                    arrows[arrowIndex].update();
                for (int unitIndex = 0; unitIndex != 10; unitIndex++) {
                    units[unitIndex].update();
                }
                // Until dayLength has passed, each check starts a sky transition if none is
                // running and then sets the next check 20 s later. After that, the day ends
                // through beginFight.
                if (!tutorialMode && !dayOver && nextEventTime < host.platform.elapsedTime) {
                    if (elapsed < dayLength) {
                        if (skyTransition == 0) {
                            skyTransition = 1;
                            nextEventTime += 20000;
                        }
                    } else {
                        beginFight();
                    }
                }
                updateTutorial();
                updateEvents();
                if (airstrikeActive) {
                    // The airstrike frame moves from 3 to 4 over 500 ms, and the strike ends when
                    // it reaches 4.
                    airstrikeFrame = FixedPointMath.lerp(3, 4, now - airstrikeStart, 500);
                    if (airstrikeFrame >= 4) {
                        airstrikeActive = false;
                    }
                }
                // After the game is lost nothing else moves until gameOverTime, and then the game
                // ends.
                if (gameEnding) {
                    if (gameOverTime < now) {
                        endGame();
                        return;
                    }
                    return;
                }
                // The shake decays as 5, -5, 4, -4 and so on, down to 0.
                if (shakeOffset != 0) {
                    if (shakeOffset < 0) shakeOffset = -shakeOffset - 1;
                    else shakeOffset *= -1;
                }
                if (specialActive) {
                    // A special ends at specialEndTime. While the rain runs, one idle arrow falls
                    // from the top every 120 ms at a random x offset 20 pixels from the left.
                    if (specialEndTime < now) {
                        specialActive = false;
                        specialType = 0;
                    } else if (specialType == 3 && specialTime2 < now) {
                        specialTime2 += 120;
                        for (int arrowIndex = 0; arrowIndex != maxArrows; arrowIndex++) {
                            if (!arrows[arrowIndex].active) {
                                arrows[arrowIndex].mirrored = true;
                                Point arrowOrigin = new Point();
                                arrowOrigin.x = 20 + host.platform.nextRandom(host.midlet.state.wallX);
                                arrowOrigin.y = 0;
                                arrows[arrowIndex].setup(arrowOrigin, 0, 1);
                                break;
                            }
                        }
                    }
                }
                // The velocity is scaled by frame time and shifted by the stage. The cursor
                // bounces between -8 pixels and 10 pixels short of wallX, in fixed point.
                cursorX += cursorVelX * host.platform.frameTime >> host.midlet.state.stage;
                if (cursorX >= host.midlet.state.wallX - FixedPointMath.toFixed(10)) {
                    cursorX = host.midlet.state.wallX - FixedPointMath.toFixed(10);
                    cursorVelX = -host.midlet.state.cursorSpeed;
                }
                if (cursorX <= FixedPointMath.toFixed(-8)) {
                    cursorVelX = host.midlet.state.cursorSpeed;
                    if (cursorX < FixedPointMath.toFixed(-8)) cursorX = FixedPointMath.toFixed(-8);
                }
                spawnEnemies();
                return;
            }
            return;
        }
        elapsed = (int) (elapsed + (currentTime() - elapsed));
    }

    /**
     * Paints a frame of play and any open menu or overlay. The HUD bar is painted only when redraw
     * is set. The field is drawn back to front under a shake offset of an eighth of shakeOffset:
     * sky, archer, background, cursor, units clipped to baseY, arrows, artillery and airstrike.
     * Banners, specials, status text and the menu follow, with the story box last.
     */
    final void paintGame(Graphics graphics) {
        graphics.setFont(bigFont);
        int screenW = host.platform.gameSize.x;
        int screenH = host.platform.gameSize.y;
        if (inGame) {
            // HUD coordinates are relative to host.platform.offset; translate takes the difference
            // from the current translation, so the origin is set absolutely.
            graphics.translate(host.platform.offset.x - graphics.getTranslateX(), host.platform.offset.y - graphics.getTranslateY());
            graphics.setFont(smallFont);
            if (redraw) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, host.platform.barSize.x, host.platform.barSize.y + 5);
                drawHud(graphics);
                redraw = false;
            }
            graphics.translate(host.platform.origin.x + (shakeOffset >> 3) - graphics.getTranslateX(), host.platform.origin.y - graphics.getTranslateY() + 3);
            graphics.setClip(0, 0, screenW, screenH);
            paintSky(graphics);
            if (!dayOver && !gameEnding) {
                units[0].draw(graphics);
                graphics.setClip(0, 0, host.getWidth(), host.getHeight());
                if (weaponLevel > 1) {
                    graphics.setColor(255, 255, 255);
                    graphics.setFont(smallFont);
                    // weaponLevel + 48 is the level's digit character, so level 2 draws '2';
                    // anchor 33 is HCENTER | BOTTOM.
                    graphics.drawChar((char) (weaponLevel + 48), units[0].screenPosition.x, units[0].screenPosition.y - 25, 33);
                }
            }
            graphics.drawImage(backgroundImage, host.platform.gameSize.x, host.platform.gameSize.y, 40);
            // && binds tighter than ||, so the cursor shows during play, or in the tutorial when
            // it is visible and no menu is open.
            if (playing || tutorialMode && cursorVisible && menuIndex == -1) {
                graphics.setClip(FixedPointMath.fromFixed(cursorX), FixedPointMath.fromFixed(cursorY), 15, 16);
                graphics.drawImage(specialImage, FixedPointMath.fromFixed(cursorX) - 23, FixedPointMath.fromFixed(cursorY) - 48, 20);
            }
            graphics.setClip(0, 0, screenW, host.midlet.state.baseY);
            for (int unitIndex = 1; unitIndex != 10; unitIndex++) {
                units[unitIndex].draw(graphics);
            }
            graphics.setClip(0, 0, screenW, host.midlet.state.baseY);
            for (int drawIndex = 0; drawIndex != maxArrows; drawIndex++)
                arrows[drawIndex].draw(graphics);
            graphics.setClip(0, 0, screenW, host.midlet.state.baseY);
            drawArtillery(graphics);
            if (airstrikeActive) {
                int strikeHalf = spriteSizes[6] >> 1;
                // Clips to one frame of the airstrike sheet and shifts the sheet left by one frame
                // width per step; anchor 36 is LEFT | BOTTOM.
                graphics.setClip(targetPoint.x, targetPoint.y - spriteImages[6].getHeight(), strikeHalf * 2, spriteImages[6].getHeight());
                graphics.drawImage(spriteImages[6], targetPoint.x - strikeHalf * 2 * airstrikeFrame, targetPoint.y, 36);
            }
            graphics.setClip(0, 0, screenW, screenH);
            host.logoShown = false;
            if (host.platform.paused) {
                // While paused, the day number is drawn with a one-pixel shadow when no menu, or
                // menu 11, is open.
                if (menuIndex < 0 || menuIndex == 11) {
                    graphics.setFont(bigFont);
                    graphics.setColor(0, 0, 0);
                    graphics.drawString(new StringBuffer(dayLabel).append(day).toString(), screenW / 2 + 1, 6, 17);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(new StringBuffer(dayLabel).append(day).toString(), screenW / 2, 5, 17);
                }
            } else if (menuIndex == -1 && !tutorialMode) {
                graphics.setFont(bigFont);
                graphics.setColor(100, 100, 100);
                // The red day banner shows until dayEndTime. On days ending in 1 the block's
                // headings appear with it, in white on day 91, when the sky is dark.
                if (dayEndTime > host.platform.elapsedTime) {
                    graphics.drawString(new StringBuffer(dayLabelShort).append(day).toString(), screenW / 2 + 1, screenH / 2 + 1, 65);
                    graphics.setColor(220, 20, 20);
                    graphics.drawString(new StringBuffer(dayLabelShort).append(day).toString(), screenW / 2, screenH / 2, 65);
                    if ((day % 10) == 1) {
                        graphics.setColor(0);
                        if (day == 91) graphics.setColor(0xffffff);
                        // The headings start 30 pixels per heading above the centre and step down
                        // by the big font's height.
                        for (int hintIndex = 0; hintIndex < levelHints[day / 10].length; hintIndex++) {
                            graphics.drawString(new StringBuffer("- ").append(levelHints[day / 10][hintIndex]).append(" -").toString(), screenW / 2 + 1, screenH / 2 - 30 * levelHints[day / 10].length + hintIndex * bigFont.getHeight(), 65);
                        }
                    }
                } else if (gameEnding) {
                    graphics.setFont(smallFont);
                    graphics.drawString(gameOverText, screenW / 2 + 1, screenH / 2 + 1, 65);
                    graphics.setColor(220, 20, 20);
                    graphics.drawString(gameOverText, screenW / 2, screenH / 2, 65);
                } else {
                    graphics.setFont(smallFont);
                    graphics.setColor(255, 255, 0);
                    graphics.drawString("\u6b66\u5668\u5e93", 1, screenH - 8, 68);
                    graphics.drawString("\u795e\u79d8\u5546\u5e97", screenW - 1, screenH - 8, 72);
                }
                if (specialActive) {
                    if (specialType == 6) {
                        graphics.drawImage(bossImage, 0, 10, 20);
                        return;
                    }
                    // Types 1 to 4 pick helper pictures 0 to 3, and the last picture also gets a
                    // caption below it.
                    int helperIdx = specialType - 1;
                    graphics.drawImage(helpImages[helperIdx], 0, 10, 20);
                    if (helperIdx == helpImages.length - 1) {
                        graphics.setGrayScale(0);
                        graphics.setFont(host.midlet.state.getSmallFont());
                        graphics.drawString("\u5728\u9700\u8981\u7684\u65f6\u5019\u5e2e\u52a9\u6211\u4eec", host.getWidth() / 2, 20 + helpImages[helperIdx].getHeight(), 17);
                    }
                }
            }
        }
        // While saving or loading, music is stopped and a status line is drawn at the bottom.
        if (savePending | loadingGame) {
            stopMusic();
            graphics.setFont(host.midlet.state.getBoldFont());
            graphics.setColor(0, 0, 255);
            if (savePending) {
                graphics.drawString(savingText, screenW / 2, screenH - 1, 33);
            } else {
                graphics.drawString(loadingText, screenW / 2, screenH - 1 - smallFont.getHeight(), 33);
            }
        }
        if (menuIndex >= 0) {
            if (menuItems[menuIndex].highlightSelected) {
                host.logoShown = false;
            }
            menuItems[menuIndex].render(graphics, bigFont, smallFont, host.logoShown);
            switch (menuIndex) {
                case 1:
                case 2:
                host.platform.drawShadowedString(graphics, new StringBuffer("(").append(maxDefenseText).append(maxDefense).append(")").toString(), host.platform.gameSize.x / 2, host.getHeight() - 35, 255, 255, 0, 0, 33);
                break;

                case 3:
                case 4: {
                    // In menu 4 the weapon item, index 3, gets no hint. Otherwise the hint tells
                    // how to use the bought item, and it turns red when one is already held.
                    if (menuItems[menuIndex].selected == 3 && menuIndex != 3) {
                        break;
                    }
                    int textGreen = 255;
                    String hintText;
                    if (menuIndex == 3) {
                        if (specialType == 0) {
                            hintText = "( \u63098\u952e\u4f7f\u7528 )";
                        }
                        else {
                            hintText = "\u4f60\u7684\u80fd\u529b\u5df2\u7ecf\u63d0\u5347\u8fc7\u4e86\uff01";
                            textGreen = 0;
                        }
                    }
                    else if (allyType == 0) {
                        hintText = "( \u63092\u952e\u4f7f\u7528 )";
                    }
                    else {
                        hintText = "\u4f60\u5df2\u7ecf\u6709\u8054\u519b\u4e86\uff01";
                        textGreen = 0;
                    }
                    host.platform.drawShadowedString(graphics, hintText, host.platform.gameSize.x / 2, host.getHeight() - 35, 255, textGreen, 0, 0, 33);
                    break;
                }

                case 7:
                if (menuItems[menuIndex].selected > 0) {
                    String modeText = modeLabels[0];
                    // The label under menu 7 names the difficulty-5 mode only for the second item
                    // with start mode 0.
                    if (menuItems[menuIndex].selected == 1 && startMode == 0) modeText = modeLabels[1];
                    host.platform.drawShadowedString(graphics, modeText, host.platform.gameSize.x / 2, host.getHeight() - 5, 255, 255, 0, 150, 33);
                }
                break;

                case 8:
                graphics.drawString("\u5e2e\u52a9\u4fe1\u606f", host.platform.gameSize.x / 2, 2, 17);
                drawScrollList(helpText, 5, 15, host.platform.gameSize.x - 15, host.platform.gameSize.y - 30, 0xffffff, true);
                break;

                default:
                break;
            }
            // The price is yellow when affordable and red when not.
            if (selectedCost > 0) {
                if (selectedCost <= coins) {
                    graphics.setColor(0xffff00);
                }
                else {
                    graphics.setColor(220, 20, 20);
                }
                graphics.drawString(new StringBuffer(needCoinsText).append(selectedCost).toString(), host.platform.gameSize.x / 2, host.platform.gameSize.y - 2, 33);
            }
        }
        paintStoryBox(graphics);
    }

    /**
     * Draws money on the left and defense from four sevenths of the width, with defense in dark
     * red once it is 300 or less.
     */
    final void drawHud(Graphics graphics) {
        graphics.setFont(smallFont);
        graphics.setColor(255, 255, 255);
        graphics.drawString(new StringBuffer("\u91d1\u94b1: ").append(coins).toString(), 1, 0, 20);
        if (defense <= 300) {
            graphics.setColor(192, 0, 0);
        }
        graphics.drawString(new StringBuffer("\u9632\u5fa1\u529b: ").append(defense).toString(), host.platform.gameSize.x * 4 / 7, 0, 20);
    }

    /**
     * Loads the ten sprite sheets s0 to s9, the shared sheet, the background, the four helper
     * pictures and the face sheet. The first failure is printed and stops the rest, leaving the
     * later fields as they were.
     */
    final void loadImages() {
        spriteImages = new Image[10];
        int spriteIndex = 0;
        try {
            while (spriteIndex < 10) {
                spriteImages[spriteIndex] = Image.createImage(new StringBuffer("/gfx/s").append(spriteIndex).append(".png").toString());
                spriteIndex++;
            }
            specialImage = Image.createImage("/gfx/special_s60.png");
            backgroundImage = Image.createImage("/gfx/bg.png");
            String[] helpPaths = {
                    "/gfx/putrueshot.png",
                    "/gfx/puxplode.png",
                    "/gfx/puraining.png",
                    "/gfx/pugodhand.png"
            };
            // The old helper array is dropped and the collector asked to run before the new
            // pictures are decoded, which lowers peak memory.
            helpImages = null;
            System.gc();
            helpImages = new Image[4];
            for (int helpIndex = 0; helpIndex < 4; helpIndex++) {
                helpImages[helpIndex] = Image.createImage(helpPaths[helpIndex]);
            }
            faceImage = Image.createImage("/gfx/faces.png");
            return;
        }
        catch (Exception loadError) {
            System.out.println(new StringBuffer("LoadGraphics(): ").append(loadError.getMessage()).toString());
        }
    }

    /**
     * Loads the art and creates the clouds; startDay calls it before the units are built.
     */
    final void loadAll() {
        loadImages();
        createClouds();
    }

    /**
     * Frees the per-game objects so the title screen runs with less memory; startDay creates them
     * again.
     */
    final void unloadGame() {
        storyActive = false;
        releaseUnits();
        releaseClouds();
        artillery = null;
        System.gc();
    }

    /**
     * Builds fresh arrows, the artillery shot and ten units, and makes slot 0 the archer with
     * action 9.
     */
    final void createUnits() {
        arrows = new WireframeRenderer[maxArrows];
        artillery = new Entity(host);
        for (int arrowIndex = maxArrows - 1; arrowIndex >= 0; arrowIndex--) {
            arrows[arrowIndex] = new WireframeRenderer(host);
        }
        units = new Monster[10];
        for (int unitIndex = 9; unitIndex >= 0; unitIndex--)
            units[unitIndex] = new Monster(host);
        units[0].setAction(9);
    }

    /**
     * Nulls every slot of the pools and the sprite images, keeping the arrays themselves, and asks
     * the collector to run. Each array is checked for null, so this can run before any game
     * exists.
     */
    final void releaseUnits() {
        int unitIndex;
        if (arrows != null) {
            for (unitIndex = maxArrows - 1; unitIndex >= 0; unitIndex--) arrows[unitIndex] = null;
        }
        if (spriteImages != null) {
            for (unitIndex = 9; unitIndex >= 0; unitIndex--) spriteImages[unitIndex] = null;
        }
        if (units != null) {
            for (unitIndex = 9; unitIndex >= 0; unitIndex--) units[unitIndex] = null;
        }
        specialImage = null;
        backgroundImage = null;
        System.gc();
    }

    final void createClouds() {
        sunPos = new Point();
        clouds = new Point[3];
        for (int cloudIndex = 0; cloudIndex != 3; cloudIndex++) clouds[cloudIndex] = new Point();
    }

    final void releaseClouds() {
        sunPos = null;
        for (int cloudIndex = 0; cloudIndex != 3; cloudIndex++) clouds[cloudIndex] = null;
        clouds = null;
    }

    /**
     * Starts the sky on palette row 0 with no transition, and scatters the three clouds at heights
     * of 15, 30 and 40 pixels, stored in fixed point.
     */
    final void resetSky() {
        skyTransition = 0;
        skyIndex = 0;
        skyR = skyPalettes[skyIndex][0];
        skyG = skyPalettes[skyIndex][1];
        skyB = skyPalettes[skyIndex][2];
        for (int cloudIndex = 0; cloudIndex != 3; cloudIndex++)
        {
            int[] cloudHeights = {15, 30, 40};
            clouds[cloudIndex].x = host.platform.nextRandom(128);
            clouds[cloudIndex].y = FixedPointMath.toFixed(cloudHeights[cloudIndex]);
        }
    }

    /**
     * Each transition blends from the current row to the next over 170 frames, then advances
     * skyIndex, wrapping from 3 to 0 within the four-row set chosen by skyColorIndex.
     */
    final void updateSky() {
        if (skyTransition > 0) {
            int nextSky;
            if ((nextSky = skyIndex + 1) >= 4) nextSky = 0;
            skyR = (short) FixedPointMath.lerp(skyPalettes[skyIndex + skyColorIndex][0], skyPalettes[nextSky + skyColorIndex][0], skyTransition, 170);
            skyG = (short) FixedPointMath.lerp(skyPalettes[skyIndex + skyColorIndex][1], skyPalettes[nextSky + skyColorIndex][1], skyTransition, 170);
            skyB = (short) FixedPointMath.lerp(skyPalettes[skyIndex + skyColorIndex][2], skyPalettes[nextSky + skyColorIndex][2], skyTransition, 170);
            skyTransition++;
            if (skyTransition >= 170) {
                skyIndex++;
                if (skyIndex >= 4) skyIndex = 0;
                skyTransition = 0;
            }
        }
        // Clouds drift right by a fixed step per frame and wrap back to the left once they are 33
        // pixels past the right edge.
        int[] cloudSteps = {10, 50, 30};
        for (int cloudIndex = 0; cloudIndex != 3; cloudIndex++) {
            clouds[cloudIndex].x += cloudSteps[cloudIndex];
            if (FixedPointMath.fromFixed(clouds[cloudIndex].x) - 33 > host.platform.gameSize.x) {
                clouds[cloudIndex].x -= host.platform.fixedView.x + FixedPointMath.toFixed(66);
            }
        }
        // the sun moves along an arc over the day
        int sunRadius = host.platform.gameSize.y * 3 / 4;
        // The angle grows by 135 degrees over a day, starting from 265. With dayLength 80000 and
        // elapsed starting at 20000, the day opens at 265 + 33 = 298 degrees and ends at 400 mod
        // 360 = 40. The sun circles the bottom centre at a radius of three quarters of the game
        // height.
        int sunAngleDeg = (265 + host.game.elapsed * 135 / host.game.dayLength) % 360;
        sunPos.x = FixedPointMath.fromFixed(FixedPointMath.mulSine(sunRadius, (short) sunAngleDeg)) + host.platform.gameSize.x / 2;
        sunPos.y = FixedPointMath.fromFixed(FixedPointMath.mulCosine(sunRadius, (short) sunAngleDeg)) + host.platform.gameSize.y;
    }

    /**
     * Fills the sky with the blended colour up to day 90, a fixed dark colour after day 90, and
     * another colour while the ending runs. It then draws the sun during play and the three
     * clouds, each from its cell of the shared sheet.
     */
    final void paintSky(Graphics graphics) {
        int screenW = host.platform.gameSize.x;
        int screenH = host.platform.gameSize.y;
        if (day <= 90) {
            graphics.setColor(skyR, skyG, skyB);
        } else if (eventTime == 0) {
            graphics.setColor(20, 20, 80);
        } else {
            graphics.setColor(7389439);
        }
        graphics.fillRect(0, 0, screenW, screenH);
        if (playing) {
            int sunLift = 0;
            // After day 90 the source moves up 23 pixels, so the next cell of the sheet is drawn.
            if (day > 90 && eventTime == 0) sunLift = 23;
            graphics.setClip(sunPos.x - 10, sunPos.y - 10, 23, 23);
            graphics.drawImage(specialImage, sunPos.x - 10, sunPos.y - 10 - 48 - sunLift, 20);
        }
        int[] cloudHeights = {18, 16, 14};
        int[] cloudOffsets = {0, 18, 34};
        for (int cloudIndex = 0; cloudIndex != 3; cloudIndex++) {
            graphics.setClip(FixedPointMath.fromFixed(clouds[cloudIndex].x) - 33, FixedPointMath.fromFixed(clouds[cloudIndex].y), 82, cloudHeights[cloudIndex]);
            graphics.drawImage(specialImage, FixedPointMath.fromFixed(clouds[cloudIndex].x) - 33, FixedPointMath.fromFixed(clouds[cloudIndex].y) - cloudOffsets[cloudIndex], 20);
        }
        graphics.setClip(0, 0, host.getWidth(), host.getHeight());
    }

    /**
     * Stops and frees the player; any error raised while doing so is swallowed.
     */
    public final static void stopMusic() {
        if (!soundAvailable) return;
        try {
            if (music != null) {
                music.stop();
                music.deallocate();
            }
            return;
        } catch (Exception musicError) {
            return;
        }
    }

    /**
     * The day's story lines start 4 s after now and each lasts 4 s, so a day with two lines ends
     * its window 12 s after now.
     */
    final void updateWaveTiming() {
        storyStartTime = now + 4000;
        endTime = storyStartTime + (4000 * waveUnits[day - 1].length);
    }

    /**
     * Restarts the day clock a quarter day back, so elapsed resumes at dayLength / 4 minus offset.
     * It schedules the next day check and the next spawn offset ms later, and puts the cursor near
     * the wall. With offset 3000 and dayLength 80000, elapsed starts at 17000.
     */
    final void resetSpawn(int offset) {
        dayStartTime = offset + now - dayLength / 4;
        nextEventTime = offset + now + dayLength / 4;
        nextSpawnTime = now + 1000 + offset;
        cursorX = host.midlet.state.wallX - FixedPointMath.toFixed(10);
        cursorY = FixedPointMath.toFixed(host.midlet.state.baseY);
        cursorVelX = host.midlet.state.cursorSpeed;
        if (!tutorialMode) cursorVisible = true;
    }

    /**
     * Runs the day's story window once now is past storyStartTime. While a line shows it advances
     * every 4 s; when the day's lines run out or endTime passes, the box closes and play starts.
     * Outside a window, it opens the box with the current line if now is still before endTime.
     */
    final void updateEvents() {
        if (tutorialMode || now <= storyStartTime) return;
        if (storyActive) {
            if (now > endTime) {
                // Past endTime: once storyIndex reaches the next day's first line, the window is
                // closed for good by moving both bounds into the past, and spawning waits a
                // further 3 s; otherwise only the box closes.
                if (++storyIndex >= dayStartIndex(day + 1)) {
                    storyActive = false;
                    System.gc();
                    resetSpawn(0);
                    playing = true;
                    storyStartTime = endTime = now - 1;
                    System.gc();
                    resetSpawn(3000);
                    playing = true;
                    return;
                }
                storyActive = false;
                System.gc();
                resetSpawn(0);
                playing = true;
                return;
            }
            int dayBase = dayStartIndex(day);
            // The first line shows from storyStartTime and each later line takes over 4000 ms
            // after the one before, so the second line starts 4 s in.
            int nextStoryTime = (storyIndex - dayBase + 1) * 4000 + storyStartTime;
            if (now >= nextStoryTime) {
                storyIndex++;
                if (storyIndex - dayBase >= waveUnits[day - 1].length) {
                    storyActive = false;
                    System.gc();
                    resetSpawn(0);
                    playing = true;
                    storyStartTime = endTime = now - 1;
                    System.gc();
                    resetSpawn(3000);
                    playing = true;
                } else loadStoryLine();
            }
            return;
        }
        if (now < endTime) {
            System.out.println("story start");
            loadStoryLine();
            storyActive = true;
        }
    }

    /**
     * Reads line storyIndex of /story.txt and wraps it into storyWrapped to fit the screen width
     * minus 30 and half the padding. A line is cut when the running width reaches zero or less,
     * and its last two measured characters move to the next line. Any exception is swallowed and
     * ends the wrap at that point.
     */
    final void loadStoryLine() {
        try {
            storyY = host.platform.gameSize.y / 10;
            storyPad = host.platform.gameSize.x / 64;
            int storyXStart = host.platform.gameSize.x - 30 - storyPad / 2;
            int storyOffset = 0;
            storyText = readLocalizedLine("/story.txt", storyIndex);
            int storyLength = storyText.length();
            int storyHeightAccum = 0;
            int storyLineIndex = 0;
            storyLineCount = 0;
            do {
                int lineEnd = storyOffset;
                int remainingWidth = storyXStart;
                do {
                    char currentChar = storyText.charAt(lineEnd);
                    remainingWidth -= smallFont.charWidth(currentChar);
                    lineEnd++;
                    if (remainingWidth <= 0) lineEnd -= 2;
                } while (remainingWidth > 0 && lineEnd < storyLength);
                String lineText = storyText.substring(storyOffset, lineEnd);
                storyWrapped[storyLineCount] = lineText.trim();
                smallFont.stringWidth(storyWrapped[storyLineCount]);
                storyHeightAccum += smallFont.getHeight();
                storyOffset = lineEnd;
                storyLineCount++;
            } while (storyOffset < storyLength);
            storyHeight = storyHeightAccum;
            storyX = 1 + storyPad;
        } catch (Exception storyError) {
        }
    }

    /**
     * Draws text centred on the screen, wrapped at spaces to width pixels, one small-font row per
     * line starting at y - offsetY; x only sets the clip. Null, empty and single-space texts draw
     * nothing.
     */
    final void drawWrapped(Graphics graphics, String text, int x, int y, int width, int height, int color, int offsetY) throws Exception {
        if (text == null || text.compareTo("") == 0 || text.compareTo(" ") == 0) return;
        graphics.setColor(color);
        graphics.setClip(x, y, width, height + 15);
        host.midlet.state.getSmallFont();
        int textLength = text.length();
        int lineStart = 0;
        int lineEndPos;
        do {
            lineEndPos = lineStart;
            int remaining = width;
            int lastSpace = lineStart;
            do {
                char ch;
                if ((ch = text.charAt(lineEndPos)) == ' ') {
                    lastSpace = lineEndPos;
                }
                remaining -= smallFont.charWidth(ch);
                lineEndPos++;
                // While the line has no space yet, the character's width is given back, so the
                // line keeps growing until it meets a space or the end; text without spaces is
                // drawn as one line.
                if (remaining <= 0 && lastSpace == lineStart) remaining += smallFont.charWidth(ch);
            } while (remaining > 0 && lineEndPos < textLength);
            // The cut goes at the last space; that space starts the next line, where trim removes
            // it.
            if (remaining <= 0) {
                lineEndPos = lastSpace;
            }
            graphics.drawString(text.substring(lineStart, lineEndPos).trim(), host.getWidth() >> 1, y - offsetY, 17);
            y += smallFont.getHeight();
            lineStart = lineEndPos;
        } while (lineEndPos < textLength);
        graphics.setClip(0, 0, host.getWidth(), host.getHeight());
    }

    /**
     * Returns line targetLine of a text resource, counting from 0, with '%' turned into line
     * breaks. On any failure it prints the message and returns whatever result held at that point,
     * an empty string if nothing was read.
     */
    static final String readLocalizedLine(String path, int targetLine) {
        String result = "";
        try {
            InputStream stream = openResource(path.getClass(), path);
            if (stream == null) {
                throw new Exception("InputStream is null!");
            }

            // the file is read as a UTF string by prefixing a two-byte length
            byte[] rawBytes = new byte[12500];
            int rawLength = 0;
            int readLength;
            // Reads at most 12500 bytes; anything beyond that is not read.
            while (rawLength < rawBytes.length && (readLength = stream.read(rawBytes, rawLength, rawBytes.length - rawLength)) > 0) {
                rawLength += readLength;
            }
            byte[] framedBytes = new byte[rawLength + 2];
            framedBytes[0] = (byte) (rawLength >>> 8);
            framedBytes[1] = (byte) (rawLength);
            System.arraycopy(rawBytes, 0, framedBytes, 2, rawLength);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(framedBytes);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // readUTF decodes the buffer as modified UTF-8, and the first character of the file is
            // dropped.
            result = dataStream.readUTF().substring(1);
            byteStream.close();
            dataStream.close();
            stream.close();
            System.gc();
            int lineStartIndex = -1;
            int lineCounter = 0;
            int lineEndIndex = 0;
            // The trailing newline lets the last line end like the others. With file text a,
            // newline, b and targetLine 1, the first newline raises the count to 1, the start is
            // set at index 2, and the next newline at index 3 gives b.
            result = new StringBuffer().append(result).append("\n").toString();
            for (int charIndex = 0; charIndex < result.length(); charIndex++) {
                if (lineCounter == targetLine && lineStartIndex < 0) {
                    lineStartIndex = charIndex;
                } else if (result.charAt(charIndex) == '\n') {
                    lineCounter++;
                    if (lineStartIndex >= 0) {
                        lineEndIndex = charIndex;
                        break;
                    }
                }
            }
            result = result.substring(lineStartIndex, lineEndIndex).replace('%', '\n');
            System.gc();
        }
        catch (Exception readError) {
            System.out.println(new StringBuffer("LoadLocalizedString: ").append(readError.getMessage()).toString());
        }
        System.gc();
        return result;
    }

    /**
     * Reads /props.bal as big-endian shorts and bytes in a fixed order: rewards, damage, hit
     * points, speeds, attack delays, stand-off, shot delays, menu prices, tower, upgrade and base
     * costs, wave counts, day kinds, skipped bytes and wave delays. Any read error stops the load
     * silently, and everything not yet read keeps its default.
     */
    final void loadBalance(String path) {
        DataInputStream stream = new DataInputStream(openResource(path.getClass(), path));
        try {
            for (int i = 0; i < bountyTable.length; i++) {
                bountyTable[i] = stream.readShort();
            }
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 6; j++) {
                    damageTable[i][j] = stream.readShort();
                }
            }
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 10; j++) {
                    hitPointTable[i][j] = stream.readByte();
                }
            }
            for (int i = 0; i < speedTable.length; i++) {
                speedTable[i] = stream.readByte();
            }
            for (int i = 0; i < attackDelayTable.length; i++) {
                attackDelayTable[i] = stream.readShort();
            }
            for (int i = 0; i < standOffTable.length; i++) {
                standOffTable[i] = stream.readByte();
            }
            for (int i = 0; i < shotDelayTable.length; i++) {
                shotDelayTable[i] = stream.readShort();
            }
            for (int i = 1; i < 5; i++) {
                for (int j = 0; j < costTables[i].length; j++) {
                    costTables[i][j] = stream.readShort();
                }
            }
            // The derived prices are taken right after the menu prices: the weapon levels cost the
            // file's price and that price plus 800, and bonusCosts keeps the base defense prices
            // before refreshCosts overwrites row 2.
            powerLevels[0] = costTables[4][3];
            powerLevels[1] = (short) (powerLevels[0] + 800);
            powerLevels[2] = 0;
            bonusCosts[0] = costTables[2][0];
            bonusCosts[1] = costTables[2][1];
            for (int i = 0; i < towerCosts.length; i++) {
                towerCosts[i] = stream.readShort();
            }
            for (int i = 0; i < upgradeCosts.length; i++) {
                upgradeCosts[i] = stream.readShort();
            }
            baseCost = stream.readShort();
            // Each tier is given as five counts, for kinds 0 to 4, that fill consecutive slots;
            // counts 4, 2, 2, 2, 0 give 0,0,0,0,1,1,2,2,3,3. Counts adding up to more than 10 run
            // past the row and stop the load.
            for (int i = 0; i < 10; i++) {
                int dayStart = 0;
                for (int kind = 0; kind < 5; kind++) {
                    byte countOfKind = stream.readByte();
                    for (int slot = dayStart; slot < dayStart + countOfKind; slot++) {
                        waveTable[i][slot] = (byte) kind;
                    }
                    dayStart += countOfKind;
                }
            }
            for (int i = 0; i < enemyKinds.length; i++) {
                enemyKinds[i] = stream.readByte();
            }
            // These bytes are read and discarded.
            for (int i = 0; i < scoreSteps.length - 2; i++) {
                stream.readByte();
            }
            for (int i = 0; i < waveDelays.length; i++) {
                waveDelays[i] = stream.readByte();
            }
            stream.close();
        } catch (Exception balanceError) {
        }
    }

    /**
     * Scrolls the intro text up one pixel per 128 ms on black. Once the scroll passes 250 pixels,
     * about 32 s in, the intro ends and the day is set up.
     */
    final void paintIntro(Graphics graphics) {
        if (!introActive) return;
        if (introStart == 0) {
            introStart = now;
        }
        graphics.setGrayScale(0);
        graphics.fillRect(0, 0, host.getWidth(), host.getHeight());
        graphics.setFont(host.midlet.state.getBoldFont());
        graphics.setGrayScale(255);
        graphics.drawString("\u524d\u8a00", host.getWidth() >> 1, 15, 17);
        graphics.setFont(host.midlet.state.getSmallFont());
        int scrollY = (int) (now - introStart >> 7);
        try {
            graphics.setGrayScale(255);
            graphics.setClip(0, 40, host.getWidth(), host.getHeight() - 70);
            for (int lineIndex = 0; lineIndex < introLines.length; lineIndex++)
                graphics.drawString(introLines[lineIndex], host.getWidth() >> 1, 40 - scrollY + 100 + lineIndex * smallFont.getHeight(), 17);
            graphics.setClip(0, 0, host.getWidth(), host.getHeight());
            graphics.drawString("\u8df3\u8fc7", 5, host.getHeight() - 5, 36);
        } catch (Exception introError) {
        }
        graphics.setClip(0, 0, host.getWidth(), host.getHeight());
        if (scrollY > 250) {
            introActive = false;
            dayStartTime = now;
            setupDay();
        }
    }

    /**
     * Plays the ending, timed from eventTime: it paints the field, then one full-screen or boxed
     * step per time window, and finally opens menu 9 and leaves the game. It returns at once when
     * eventTime is 0.
     */
    final void paintEnding(Graphics graphics) {
        String endingText;
        if (eventTime == 0) return;
        specialActive = false;
        elapsed = (int) (elapsed + (currentTime() - elapsed));
        long sinceEvent = now - eventTime;

        if (shakeOffset != 0) {
            if (shakeOffset < 0) shakeOffset = -shakeOffset - 1;
            else shakeOffset *= -1;
        }

        graphics.translate(host.platform.origin.x + (shakeOffset >> 3) - graphics.getTranslateX(), host.platform.origin.y - graphics.getTranslateY());
        artillery.active = false;
        paintSky(graphics);
        paintGame(graphics);

        graphics.setGrayScale(255);

        long endingClock;
        // endingClock runs 4000 ms ahead of the time since the event, so the first second is a
        // white screen and the last step begins 56 s after the event.
        if ((endingClock = sinceEvent + 4000L) >= 4000L && endingClock < 5000L)
        {
            graphics.setColor(-1);
            graphics.fillRect(0, 0, host.getWidth(), host.getHeight());
            return;
        }

        if (endingClock >= 5000L && endingClock < 19000L)
        {
            graphics.setGrayScale(255);
            graphics.fillRect(0, 35, host.getWidth(), 130);
            graphics.setColor(0);
            graphics.drawRect(0, 35, host.getWidth(), 130);
            graphics.setFont(host.midlet.state.getSmallFont());
            endingText = "\u7ea2\u9b54\u517d\u88ab\u6253\u8d25\u4e86, \u9633\u5149\u53c8\u91cd\u65b0 \u7167\u8000\u5728\u8bfa\u897f\u4e9a\u7684\u571f\u5730\u4e0a. \u8054\u519b\u8ffd\u51fb\u8fd9\u654c\u4eba\u7684\u6b8b\u7559\u90e8\u961f,  \u56de\u5230\u8981\u585e.\u4ed6\u4eec\u53c8\u6574\u88c5\u5f85\u53d1, \u5411\u654c\u4eba\u5f00\u59cb\u4e86\u65b0\u4e00\u8f6e\u7684\u53d1\u51fb\uff01";
            try {
                drawWrapped(graphics, endingText, 0, 40, host.getWidth(), 100, 0, 0);
            }
            catch (Exception endingError) {
            }
            return;
        }

        if (endingClock >= 19000L && endingClock < 27000L)
        {
            graphics.setGrayScale(255);
            graphics.fillRect(0, 35, host.getWidth(), 100);
            graphics.setColor(0);
            graphics.drawRect(0, 35, host.getWidth(), 100);

            graphics.setFont(host.midlet.state.getSmallFont());
            endingText = "\u5f13\u7bad\u961f\u957f\u5c0f\u9093\u548c\u4ed6\u7684\u592a\u592a \u5728\u4e00\u4e2a\u519c\u573a\u5ea6\u8fc7\u4f59\u751f\uff0c \u4ed6\u4eec\u5171\u67097\u4e2a\u5b69\u5b50\uff01";
            try {
                drawWrapped(graphics, endingText, 0, 70, host.getWidth(), 100, 0, 0);
            }
            catch (Exception endingError) {
            }

            // Each portrait is chosen by a negative y under a 30 by 20 clip; -40 shows the face
            // two rows down.
            graphics.setClip(5, 40, 30, 20);
            graphics.drawImage(faceImage, 5, 40, 20);

            graphics.setClip(40, 40, 30, 20);
            graphics.drawImage(faceImage, 40, -40, 20);

            return;
        }

        if (endingClock >= 27000L && endingClock < 35000L)
        {
            endingText = "\u53f6\u5c06\u519b\u88ab\u63d0\u5347\u4e3a\u53f8\u4ee4\uff0c \u4ed6\u5e26\u9886\u90e8\u961f\u8ffd\u51fb\u654c\u4eba\uff01";

            graphics.setGrayScale(255);
            graphics.fillRect(0, 35, host.getWidth(), 100);
            graphics.setColor(0);
            graphics.drawRect(0, 35, host.getWidth(), 100);

            graphics.setFont(host.midlet.state.getSmallFont());
            try {
                drawWrapped(graphics, endingText, 0, 70, host.getWidth(), 100, 0, 0);
            }
            catch (Exception endingError) {
            }

            graphics.setClip(5, 40, 30, 20);
            graphics.drawImage(faceImage, 5, -200, 20);
            return;
        }

        if (endingClock >= 35000L && endingClock < 42000L)
        {
            endingText = "\u519c\u6c11\u5c0f\u845b\u4ee3\u66ff\u4e86\u9b4f\u5c06\u519b\uff0c \u6210\u4e3a\u519b\u4e2d\u7684\u4e8c\u53f7\u4eba\u7269\u3002";

            graphics.setGrayScale(255);
            graphics.fillRect(0, 50, host.getWidth(), 80);
            graphics.setColor(0);
            graphics.drawRect(0, 50, host.getWidth(), 80);

            graphics.setFont(host.midlet.state.getSmallFont());

            try {
                drawWrapped(graphics, endingText, 0, 80, host.getWidth(), 100, 0, 0);
            }
            catch (Exception endingError) {
            }

            graphics.setClip(5, 55, 30, 20);
            graphics.drawImage(faceImage, 5, -285, 20);

            return;
        }

        if (endingClock >= 42000L && endingClock < 49000L)
        {
            endingText = "\u9b4f\u5c06\u519b\u7684\u846c\u793c\u88ab\u9686\u91cd\u4e3e\u884c\uff0c \u4ed6\u7684\u9057\u4f53\u88ab\u846c\u5728\u56fd\u738b\u7684\u65c1\u8fb9\u3002";

            graphics.setGrayScale(255);
            graphics.fillRect(0, 50, host.getWidth(), 80);
            graphics.setColor(0);
            graphics.drawRect(0, 50, host.getWidth(), 80);

            graphics.setFont(host.midlet.state.getSmallFont());

            try {
                drawWrapped(graphics, endingText, 0, 80, host.getWidth(), 100, 0, 0);
            }
            catch (Exception endingError) {
            }

            graphics.setClip(5, 55, 30, 20);
            graphics.drawImage(faceImage, 5, -45, 20);

            return;
        }

        if (endingClock >= 49000L && endingClock < 57000L)
        {
            endingText = "\u4f55\u53f8\u4ee4\u5728\u7687\u5bb6\u5178\u793c\u4e0a\u88ab\u767e\u59d3 \u7eaa\u5ff5\u4ed6\u5728\u6218\u6597\u91cc\u7684\u4e30\u529f\u4f1f\u7ee9\u3002 \u4ed6\u7684\u9057\u4f53\u88ab\u846c\u5728\u56fd\u738b\u7684\u65c1\u8fb9\u3002";

            graphics.setGrayScale(255);
            graphics.fillRect(0, 50, host.getWidth(), 110);
            graphics.setColor(0);
            graphics.drawRect(0, 50, host.getWidth(), 110);

            graphics.setFont(host.midlet.state.getSmallFont());
            try {
                drawWrapped(graphics, endingText, 0, 80, host.getWidth(), 110, 0, 0);
            }
            catch (Exception endingError) {
            }

            graphics.setClip(5, 55, 30, 20);
            graphics.drawImage(faceImage, 5, -105, 20);

            return;
        }

        if (endingClock >= 57000L && endingClock < 60000L)
        {
            endingText = "\u7ed3\u675f";

            graphics.setGrayScale(255);
            graphics.fillRect(0, 70, host.getWidth(), 20);
            graphics.setColor(0);
            graphics.drawRect(0, 70, host.getWidth(), 20);

            graphics.setFont(host.midlet.state.getSmallFont());

            graphics.drawString(endingText, host.getWidth() / 2, 75, 17);
            return;
        }

        // The sequence ends by clearing the field through beginFight, opening menu 9 and leaving
        // the game; setting eventTime to 0 makes later calls return at once.
        if (endingClock >= 60000L) {
            pendingSelection = 0;
            beginFight();
            menuIndex = 9;
            eventTime = 0;
            inGame = false;
        }
    }

    /**
     * Draws the story box when a line is showing and no menu hides it, or always during the
     * tutorial: a white box sized to the wrapped text, the speaker's portrait and name, the lines,
     * and in the tutorial a hint near the bottom.
     */
    final void paintStoryBox(Graphics graphics) {
        if (storyActive && (tutorialMode || menuIndex == -1)) {
            int boxHeight;
            // The box height is the text height plus padding plus 30 for the name row.
            if ((boxHeight = storyHeight + storyPad * 2 + 30) < 30) boxHeight = 35;
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, storyY - storyPad, host.getWidth() - 1, boxHeight);
            graphics.setColor(0);
            graphics.drawRect(0, storyY - storyPad, host.getWidth() - 1, boxHeight);
            int faceY = storyY - storyPad + 5;
            graphics.setClip(storyX - storyPad / 2, faceY, 30, 21);

            byte faceRow;
            int nameIndex;
            // The tutorial uses portrait row 8; otherwise the row and the name come from
            // waveUnits, by the line's position within the day.
            if (tutorialMode) {
                faceRow = 8;
                nameIndex = unitTypes[8];
            }
            else {
                int lineIdx = storyIndex - dayStartIndex(day);
                nameIndex = unitTypes[waveUnits[day - 1][lineIdx]];
                faceRow = waveUnits[day - 1][lineIdx];
            }
            graphics.drawImage(faceImage, storyX - storyPad / 2 - 2, faceY - faceRow * 20, 20);
            graphics.setClip(0, 0, host.getWidth(), host.getHeight());
            graphics.setFont(smallFont);
            graphics.setColor(0);
            host.platform.drawShadowedString(graphics, unitNames[nameIndex], storyX + storyPad + 30, faceY, 20, 20, 20, 100, 20);
            int textY = storyY;
            for (int lineIdx = 0; lineIdx != storyLineCount; lineIdx++) {
                graphics.drawString(storyWrapped[lineIdx], storyX + storyPad + 30 - 2, textY + 2 + 10 + host.midlet.state.getSmallFont().getHeight(), 20);
                textY += smallFont.getHeight();
            }

            if (tutorialMode) {
                Font tutorialFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                graphics.setFont(tutorialFont);
                String tutorialHint = "\u6559\u7a0b\u4e2d...\u6309#\u8fdb\u5165\u6e38\u620f";
                System.out.println(host.getHeight());

                graphics.setColor(255, 0, 0);
                // The hint is centred as if it were ten characters wide.
                graphics.drawString(tutorialHint, (host.getWidth() - tutorialFont.charWidth('\u6309') * 10) / 2, host.getHeight() - tutorialFont.getHeight() * 5, 20);
            }
        }
    }

    /**
     * Puts one new enemy into the first idle slot from 1 to 8 once nextSpawnTime passes, during
     * the fight and outside the tutorial and the ending, and then waits spawnInterval for the
     * next. At most one enemy appears per call.
     */
    final void spawnEnemies() {
        if (eventTime != 0) return;
        if (!tutorialMode && nextSpawnTime < host.platform.elapsedTime && !dayOver) {
            for (int unitIdx = 1; unitIdx != 9; unitIdx++) {
                if (!units[unitIdx].active) {
                    int dayIdx = (day - 1) % 10;
                    int randomRoll = host.platform.nextRandom(10);
                    int enemyType;
                    // Type choice: day 9 sends type 3 for its first ten enemies. Days ending in 0
                    // send the type-5 enemy once past the middle of the day, and otherwise roll in
                    // tier day / 20, at most 4. Other days roll in tier enemyKinds[day - 1]; with
                    // the initial tables day 25 uses tier 5, where roll 0 gives type 0, roll 1
                    // type 1 and the rest type 2.
                    if (day == 9 && enemiesSpawned < 10) {
                        enemyType = 3;
                    } else if (dayIdx == 9) {
                        if (bonusWave && elapsed > dayLength / 2) {
                            enemyType = 5;
                            bonusWave = false;
                        } else {
                            int tierIdx;
                            if ((tierIdx = day / 20) > 4) tierIdx = 4;
                            enemyType = waveTable[tierIdx][randomRoll];
                        }
                    } else {
                        int kindIdx;
                        if ((kindIdx = day - 1) > 99) kindIdx = 99;
                        byte kindByte = enemyKinds[kindIdx];
                        enemyType = waveTable[kindByte][randomRoll];
                    }
                    nextSpawnTime = now + spawnInterval;
                    // A type already at its limit is replaced by one from nextRandom(3), which is
                    // not checked against the limit again.
                    if (unitCounts[enemyType] >= unitLimits[enemyType]) {
                        enemyType = host.platform.nextRandom(3);
                    }
                    units[unitIdx].setAction(enemyType);
                    enemiesSpawned++;
                    return;
                }
            }
        }
    }

    /**
     * Inserts the current day and coins into the table and returns the slot. It returns -1 when
     * the same pair is already there or the result ranks below all five rows. Rows are ordered by
     * day, highest first, then by coins. With days 10, 5, 5, 1, 1 and scores 0, 1000, 700, 100,
     * 50, a day-5 result of 800 passes row 0, passes row 1 with 1000, stops at row 2 and goes in
     * there, pushing the last row out.
     */
    final int findHighScorePos() {
        for (int scoreIndex = 0; scoreIndex < highDays.length; scoreIndex++) {
            if (highDays[scoreIndex] == day && highScores[scoreIndex] == coins)
                return -1;
        }
        int insertAt;
        for (insertAt = 0; insertAt < highDays.length && highDays[insertAt] > day; insertAt++) {}
        if (insertAt >= highDays.length) return -1;
        for (; insertAt < highDays.length && coins < highScores[insertAt] && day == highDays[insertAt]; insertAt++) {}
        if (insertAt >= highDays.length) return -1;
        int slot = insertAt;
        for (int shiftIndex = highDays.length - 1; shiftIndex > slot; shiftIndex--) {
            highDays[shiftIndex] = highDays[shiftIndex - 1];
            highScores[shiftIndex] = highScores[shiftIndex - 1];
        }
        highDays[slot] = day;
        highScores[slot] = coins;
        return slot;
    }

    /**
     * Draws the five rows in three columns, at a sixth, a half and five sixths of the width, each
     * text with a copy offset by one pixel as a shadow.
     */
    final void paintHighScores(Graphics graphics) {
        int centerX = host.platform.gameSize.x / 2;
        int topY = host.platform.gameSize.y / 8;
        graphics.setGrayScale(0);
        graphics.fillRect(0, 0, host.midlet.position.x, host.midlet.position.y);
        graphics.setFont(bigFont);
        graphics.setColor(120, 120, 120);
        graphics.drawString(highScoreLabel, centerX, topY, 65);
        graphics.setColor(255, 255, 0);
        graphics.drawString(highScoreLabel, centerX + 1, topY + 1, 65);
        int rankX = host.platform.gameSize.x / 6;
        int dayX = host.platform.gameSize.x * 5 / 6;
        int rowY = topY + (bigFont.getHeight() + 2);
        graphics.setFont(smallFont);
        graphics.setColor(255, 10, 10);
        graphics.drawString(rankLabel, rankX, rowY, 65);
        graphics.drawString(scoreLabel, centerX, rowY, 65);
        graphics.drawString(dayLabel, dayX, rowY, 65);
        graphics.setGrayScale(255);
        graphics.drawString(rankLabel, rankX + 1, rowY + 1, 65);
        graphics.drawString(scoreLabel, centerX + 1, rowY + 1, 65);
        graphics.drawString(dayLabel, dayX + 1, rowY + 1, 65);
        for (int rowIndex = 0; rowIndex != 5; rowIndex++) {
            rowY += bigFont.getHeight() - 1;
            graphics.setGrayScale(128);
            graphics.drawString("" + (rowIndex + 1), rankX, rowY, 65);
            graphics.drawString("" + highScores[rowIndex], centerX, rowY, 65);
            graphics.drawString("" + highDays[rowIndex], dayX, rowY, 65);
            graphics.setColor(255, 255, 255);
            graphics.drawString("" + (rowIndex + 1), rankX, rowY + 1, 65);
            graphics.drawString("" + highScores[rowIndex], centerX, rowY + 1, 65);
            graphics.drawString("" + highDays[rowIndex], dayX, rowY + 1, 65);
        }
        graphics.setFont(smallFont);
        graphics.setColor(255, 255, 0);
        graphics.drawString(backLabel, host.midlet.position.x - 1, host.midlet.position.y - 1, 40);
    }

    /**
     * Writes dieCount as decimal text into record 1 of store userDie, adding the record when the
     * store is empty, or reads it back. A missing record or bad text is printed and leaves
     * dieCount unchanged.
     */
    final void persistDieCount(boolean write) {
        try {

            dieStore = RecordStore.openRecordStore("userDie", true);

            if (write) {
                dieText = Integer.toString(dieCount);
                dieBytes = dieText.getBytes();
                if (dieStore.getNumRecords() > 0) {
                    dieStore.setRecord(1, dieBytes, 0, dieBytes.length);
                } else {
                    dieStore.addRecord(dieBytes, 0, dieBytes.length);
                }
                System.out.println(new StringBuffer("smsNumberDie==").append(dieCount).toString());
            } else {
                dieBytes = dieStore.getRecord(1);
                dieText = new String(dieBytes);
                dieCount = Integer.parseInt(dieText);
                System.out.println(new StringBuffer("smsNumberDie==").append(dieCount).toString());
            }
            dieStore.closeRecordStore();
            dieBytes = null;
            dieText = null;
        } catch (Exception storeError) {
            storeError.printStackTrace();
        }
    }

    /**
     * Works like persistDieCount, for curCount and the store userCur.
     */
    final void persistCurCount(boolean write) {
        try {
            curStore = RecordStore.openRecordStore("userCur", true);

            if (write) {
                curText = Integer.toString(curCount);
                curBytes = curText.getBytes();
                if (curStore.getNumRecords() > 0) {
                    curStore.setRecord(1, curBytes, 0, curBytes.length);
                } else {
                    curStore.addRecord(curBytes, 0, curBytes.length);
                }
                System.out.println(new StringBuffer("smsNumberCur==").append(curCount).toString());
            } else {
                curBytes = curStore.getRecord(1);
                curText = new String(curBytes);
                curCount = Integer.parseInt(curText);
                System.out.println(new StringBuffer("smsNumberCur==").append(curCount).toString());
            }
            curStore.closeRecordStore();
            curBytes = null;
            curText = null;

        }
        catch (Exception storeError) {
            storeError.printStackTrace();
        }
    }

    /** Loads the high score table when the flag is set, saves it otherwise. */
    final void persistHighScores(boolean load) {
        try {
            // The store is opened with create equal to the flag, so the load at startup creates it
            // and a save finds it. Five score and day pairs make exactly 10 records, and any other
            // count keeps the defaults.
            RecordStore store = RecordStore.openRecordStore("SiegeHS", load);
            int numRecords = store.getNumRecords();
            int recordIndex = 1;
            // Records alternate a score and then a day, so row i is in records 2i + 1 and 2i + 2.
            if (load) {
                if (numRecords == 10) {
                    for (int scoreIndex = 0; scoreIndex != 5; scoreIndex++) {
                        byte[] scoreRecord = store.getRecord(recordIndex++);
                        String scoreText = new String(scoreRecord);
                        highScores[scoreIndex] = Integer.parseInt(scoreText);
                        byte[] dayRecord = store.getRecord(recordIndex++);
                        String dayText = new String(dayRecord);
                        highDays[scoreIndex] = Integer.parseInt(dayText);
                    }
                }
            } else {
                for (int scoreIndex = 0; scoreIndex != 5; scoreIndex++) {
                    byte[] scoreBytes = Integer.toString(highScores[scoreIndex]).getBytes();
                    // With exactly ten records each one is overwritten in place; with any other
                    // count, ten new records are appended.
                    if (numRecords == 10) {
                        store.setRecord(recordIndex++, scoreBytes, 0, scoreBytes.length);
                    } else {
                        store.addRecord(scoreBytes, 0, scoreBytes.length);
                    }
                    byte[] dayBytes = Integer.toString(highDays[scoreIndex]).getBytes();
                    if (numRecords == 10) {
                        store.setRecord(recordIndex++, dayBytes, 0, dayBytes.length);
                    } else {
                        store.addRecord(dayBytes, 0, dayBytes.length);
                    }
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException storeError) {
        }
        System.gc();
    }

    /**
     * Saves or loads one 27-byte record: an int for coins, a byte for day, shorts for defense and
     * maxDefense, five bytes for weapon level, special, ally, start mode and upgrade level, a
     * boolean for sound, then ints for difficulty and both panel sizes. It returns true only when
     * a load reads every field; a save returns false.
     */
    final boolean persistGame(boolean write) {
        boolean success = false;
        try {
            // The store is created only when saving, so a load with no saved game throws and
            // returns false.
            RecordStore store = RecordStore.openRecordStore(saveName, write);
            int numRecords = store.getNumRecords();
            if (!write) {
                // A load reads the last record; a save adds the first record or overwrites record
                // 1.
                ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(numRecords));
                DataInputStream dataStream = new DataInputStream(byteStream);
                try {
                    coins = dataStream.readInt();
                    day = dataStream.readByte();
                    // A loaded day is clamped to the range 1 to 100.
                    if (day > 100)
                        day = 100;
                    else if (day < 1)
                        day = 1;
                    defense = dataStream.readShort();
                    maxDefense = dataStream.readShort();
                    weaponLevel = dataStream.readByte();
                    specialType = dataStream.readByte();
                    allyType = dataStream.readByte();
                    startMode = dataStream.readByte();
                    upgradeLevel = dataStream.readByte();
                    soundOn = dataStream.readBoolean();
                    difficulty = dataStream.readInt();
                    DeviceProfile.panelX = dataStream.readInt();
                    DeviceProfile.panelY = dataStream.readInt();
                    success = true;
                    dataStream.close();
                } catch (IOException readError) {
                }
                store.closeRecordStore();
            } else {
                ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
                DataOutputStream dataOutStream = new DataOutputStream(byteOutStream);
                try {
                    dataOutStream.writeInt(coins);
                    // day is clamped to 100 before it is written as one byte.
                    if (day > 100) day = 100;
                    dataOutStream.writeByte(day);
                    dataOutStream.writeShort(defense);
                    dataOutStream.writeShort(maxDefense);
                    dataOutStream.writeByte(weaponLevel);
                    dataOutStream.writeByte(specialType);
                    dataOutStream.writeByte(allyType);
                    dataOutStream.writeByte(startMode);
                    dataOutStream.writeByte(upgradeLevel);
                    dataOutStream.writeBoolean(soundOn);
                    dataOutStream.writeInt(difficulty);
                    dataOutStream.writeInt(DeviceProfile.panelX);
                    dataOutStream.writeInt(DeviceProfile.panelY);
                    dataOutStream.close();
                } catch (Exception writeError) {
                }
                byte[] bytes = byteOutStream.toByteArray();
                if (numRecords == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
                store.closeRecordStore();
            }
        } catch (RecordStoreException storeError) {
        }
        System.gc();
        return success;
    }

    final void paintCredits(Graphics graphics) {
        graphics.setGrayScale(0);
        graphics.fillRect(0, 0, host.midlet.position.x, host.midlet.position.y);
        graphics.setFont(smallFont);
        graphics.setColor(255, 255, 255);
        for (int lineIndex = 0; lineIndex < creditLines.length; lineIndex++) {
            graphics.drawString(creditLines[lineIndex], 10, 15 + 20 * lineIndex, 20);
        }
        graphics.setFont(host.midlet.state.getBoldFont());
        graphics.drawString("\u8fd4\u56de", host.getWidth() - 1, host.getHeight() - 1, 40);
    }

    /**
     * Drives the scripted tutorial. Each step fires once elapsed - 20000 passes 100 times
     * introClock, and introClock then grows by the step's cueDelays entry, in tenths of a second.
     * The steps load story lines, place or send units, open and step through the shop menu, fire
     * shots, and finally start day 1 for real.
     */
    final void updateTutorial() {
        if (!tutorialMode) return;
        // During steps 5 and 6 the archer fires by itself whenever enemy 1 or 2 is alive and 1 to
        // 4 pixels from the cursor.
        if (introStep == 5 || introStep == 6) {
            for (int unitIdx = 1; unitIdx < 3; unitIdx++) {
                int distance;
                if (units[unitIdx].hitPoints > 0
                && (distance = Math.abs(FixedPointMath.fromFixed(cursorX - units[unitIdx].position.x))) > 0
                && distance < 5)
                    units[0].launchProjectile();
            }
        }
        // After setupDay, resetSpawn has put elapsed at about 20000, so step 0 fires on the first
        // tutorial frame; with cueDelays[0] = 40, step 1 follows 4 s later.
        if (elapsed - 20000 > 100 * introClock) {
            switch (introStep) {
                case 0:
                storyIndex = 223;
                System.out.println("Set storyi to 223");
                loadStoryLine();
                storyActive = true;
                break;

                case 1:
                cursorVelX = host.midlet.state.cursorSpeed;
                cursorX = host.midlet.state.wallX;
                cursorVisible = true;
                storyIndex++;
                loadStoryLine();
                break;

                case 2:
                storyActive = false;
                units[3].setAction(1);
                break;

                case 3:
                // Step 3 falls through into step 4 with helperIndex 1, so step 3 places unit 1 at
                // half the width and step 4 places unit 2 at x 0; on a 240-pixel field that is
                // 120, then 0.
                helperIndex = 1;

                case 4: {
                    units[helperIndex].setAction(0);
                    int helperX = host.platform.gameSize.x / 2 * (2 - helperIndex);
                    units[helperIndex].setPositionFromScreen(helperX, units[helperIndex].screenPosition.y);
                    helperIndex++;
                    break;
                }

                case 5:
                weaponLevel = 1;
                break;

                case 7:
                storyIndex++;
                loadStoryLine();
                storyActive = true;
                break;

                case 9:
                storyActive = false;
                break;

                case 10:
                for (int unitIdx = 1; unitIdx != 4; unitIdx++)
                    units[unitIdx].active = false;
                cursorVisible = false;
                storyIndex++;
                loadStoryLine();
                storyActive = true;
                break;

                case 11:
                storyActive = false;
                menuIndex = 0;
                menuItems[menuIndex].selected = 0;
                break;

                case 12:
                menuItems[menuIndex].selected++;
                break;

                case 13:
                storyIndex++;
                loadStoryLine();
                storyActive = true;
                break;

                case 14:
                storyIndex++;
                loadStoryLine();
                storyActive = true;
                menuItems[menuIndex].selected++;
                break;

                case 15:
                menuItems[menuIndex].selected++;
                break;

                case 16:
                storyActive = false;
                units[1].setAction(0);
                units[1].setPositionFromScreen(0, units[helperIndex].screenPosition.y);
                menuIndex = -1;
                break;

                case 17:
                units[9].setAction(8);
                break;

                case 18:
                storyIndex++;
                loadStoryLine();
                storyActive = true;
                menuIndex = 0;
                menuItems[menuIndex].selected--;
                break;

                case 19:
                cursorVisible = true;
                storyActive = false;
                menuIndex = -1;
                break;

                case 20:
                specialType = 2;
                specialEndTime = now + 10000;
                specialActive = true;
                break;

                case 21:
                units[0].launchProjectile();
                break;

                case 22:
                units[0].launchProjectile();
                specialActive = false;
                break;

                case 23:
                storyIndex++;
                loadStoryLine();
                storyActive = true;
                cursorVisible = false;
                break;

                case 24:
                storyActive = false;
                storyIndex = 0;
                break;

                case 25:
                // The last step leaves tutorial mode and starts a fresh day 1.
                tutorialMode = false;
                cursorVisible = true;
                resetDayState(1);
                setupDay();
                break;

                default:
                break;
            }
            // Once step 25 has cleared tutorialMode, the cue clock stops advancing. Steps with no
            // case, such as 6 and 8, only take their delay.
            if (tutorialMode) {
                introClock += cueDelays[introStep];
                introStep++;
            }
        }
    }

    /**
     * Queues a start on day 1 in start mode 1 behind the intro, with tutorial mode off.
     */
    public final void startTutorialGame() {
        tutorialMode = false;
        startMode = 1;
        startRequest = 1;
        host.loadingStage = 0;
        introActive = true;
        menuIndex = -1;
    }

    /** Splits the text into lines of the given pixel width; '&' forces a line break. */
    private void wrapText(String text, int width) {
        int pixelSum = 0;
        int charCount = 0;
        lineCount = 0;
        Font measureFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int charIndex = 0; charIndex < text.length(); charIndex++)
        {
            pixelSum += measureFont.charWidth(text.charAt(charIndex));
            charCount++;
            // A line closes when the width is reached, at '&', or at the last character. When the
            // width is reached, the last character moves to the next line by stepping charIndex
            // back: with 4-pixel characters and width 10, the third character brings the sum to
            // 12, so the line keeps two characters and the third is measured again.
            if (pixelSum >= width || text.charAt(charIndex) == '&' || charIndex == text.length() - 1)
            {
                lineCount++;
                if (text.charAt(charIndex) == '&') {
                    lineWidths[lineCount] = charCount;
                }
                else if (pixelSum >= width) {
                    lineWidths[lineCount] = charCount - 1;
                    charIndex--;
                }
                else
                    lineWidths[lineCount] = charCount;

                pixelSum = 0;
                charCount = 0;
            }
        }
    }

    /**
     * Draws page scrollPage of the text wrapped by wrapText, perPage rows of itemsPerPage pixels
     * each, with an optional frame and scroll bar. wrapText must have run on the same text so that
     * lineWidths matches it.
     */
    final void drawScrollList(String text, int x, int y, int width, int height, int color, boolean withFrame) {
        // '&' becomes a space, so character offsets still match the counts that wrapText stored.
        String flatText = text.replace('&', ' ');
        int perPage = height / itemsPerPage;
        int charOffset = 0;
        // pageCount is the index of the last page: 25 lines at 10 per page give 2, and 20 lines
        // give 1.
        pageCount = (lineCount % perPage) == 0 ? (lineCount / perPage) - 1 : lineCount / perPage;
        if (scrollPage >= pageCount) {
            scrollPage = pageCount;
        } else if (scrollPage <= 0) {
            scrollPage = 0;
        }
        if (withFrame) {
            listGraphics.setFont(smallFont);
            listGraphics.setColor(color);
            listGraphics.drawRect(x, y + 4, width + 5, height + 5);
            listGraphics.drawRect(x + width + 5, y + 4, 3, height + 5);
            // The thumb is the frame height divided into pageCount + 1 parts, placed at the
            // current page.
            listGraphics.fillRect(x + width + 5, y + scrollPage * ((height + 5) / (pageCount + 1)) + 4, 3, (height + 5) / (pageCount + 1));
            x += 3;
            y += 10;
            // The start offset is the sum of the lengths of all lines on earlier pages; rows past
            // the last line have length 0 and draw empty strings.
            for (int skip = 0; skip < scrollPage * perPage; skip++) {
                charOffset += lineWidths[skip + 1];
            }
            for (int rowIndex = 0; rowIndex < perPage; rowIndex++) {
                listGraphics.drawString(flatText.substring(charOffset, charOffset + lineWidths[(scrollPage * perPage) + (rowIndex + 1)]), x, y + (rowIndex * itemsPerPage), 20);
                charOffset += lineWidths[(scrollPage * perPage) + (rowIndex + 1)];
            }
            return;
        }
        if (!withFrame) {
            listGraphics.setColor(color);
            for (int skip = 0; skip < scrollPage * perPage; skip++) {
                charOffset += lineWidths[skip + 1];
            }
            for (int rowIndex = 0; rowIndex < perPage; rowIndex++) {
                listGraphics.drawString(flatText.substring(charOffset, charOffset + lineWidths[(scrollPage * perPage) + (rowIndex + 1)]), x, y + (rowIndex * itemsPerPage), 20);
                charOffset += lineWidths[(scrollPage * perPage) + (rowIndex + 1)];
            }
        }
    }

	/**
	 * Whether sms sent successfully
	 *
	 * @param success
	 */
	public static final void onSmsSent(boolean success) {
		// A success counts toward the pending unlock, stores the count, and switches to mode 71,
		// where the right soft key applies the purchase; a failure switches to mode 72.
		if (success) {
			TextUtil.wrapText("\u77ed\u4fe1\u53d1\u9001\u6210\u529f", TextUtil.font, TextUtil.screenWidth, "\n");
			if (pendingAction == 2) {
				dieCount++;
				Midlet.instance.gameCanvas.game.persistDieCount(true);
			}
			if (pendingAction == 4) {
				curCount++;
				Midlet.instance.gameCanvas.game.persistCurCount(true);
			}
			GameScreen.mode = 71;
			return;
		}
		TextUtil.wrapText("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25", TextUtil.font, TextUtil.screenWidth, "\n");
		GameScreen.mode = 72;
	}

	/**
	 * Draws the wrapped message lines from TextUtil on black, as many as fit above the bottom row,
	 * then the soft-key labels for the current mode: buy and back in mode 74, none in mode 73, and
	 * back otherwise.
	 */
	public static final void paintMessageBox() {
		listGraphics.setFont(TextUtil.font);
		listGraphics.setColor(0);
		listGraphics.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
		if (TextUtil.lines == null || TextUtil.lines.size() == 0) {
			return;
		}
		listGraphics.setColor(16777215);
		int clipHeight = TextUtil.screenHeight - 5 - TextUtil.lineHeight;
		int visibleLines = clipHeight / TextUtil.lineHeight;
		if (visibleLines >= TextUtil.lines.size()) {
			visibleLines = TextUtil.lines.size();
		}
		// The first shown line is moved back by one when the window would run past the end.
		if (TextUtil.wrapCursor + visibleLines > TextUtil.lines.size()) {
			TextUtil.wrapCursor--;
		}
		TextUtil.wrapOffset = TextUtil.wrapCursor + visibleLines;
		if (TextUtil.wrapOffset > TextUtil.lines.size()) {
			TextUtil.wrapOffset--;
		}
		listGraphics.setClip(0, 5, TextUtil.screenWidth, clipHeight);
		for (int lineIdx = TextUtil.wrapCursor; lineIdx < TextUtil.wrapOffset; lineIdx++) {
			listGraphics.setColor(16777215);
			String lineString = (String) TextUtil.lines.elementAt(lineIdx);
			int hashIndex = lineString.indexOf("#");
			// lines containing '#' are drawn in green, without the prefix
			if (hashIndex != -1) {
				listGraphics.setColor(65280);
				lineString = lineString.substring(hashIndex + 1);
			}
			listGraphics.drawString(lineString, TextUtil.screenWidth >> 1, 5
					+ TextUtil.lineHeight * (lineIdx - TextUtil.wrapCursor), 17);
		}
		listGraphics.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
		if (GameScreen.mode == 74) {
			listGraphics.setColor(16777215);
			listGraphics.drawString("\u8d2d\u4e70", 2, TextUtil.screenHeight - 2, 36);
			listGraphics.drawString("\u8fd4\u56de", TextUtil.screenWidth - 2, TextUtil.screenHeight - 2, 40);
			return;
		}
		if (GameScreen.mode == 73) {
			return;
		}
		listGraphics.setColor(16777215);
		listGraphics.drawString("\u8fd4\u56de", TextUtil.screenWidth - 2, TextUtil.screenHeight - 2, 40);
	}

	/**
	 * Wraps the text for a message mode and switches GameScreen.mode: 71 for success, 72 for
	 * failure, 73 for sending, which also starts the send, and 74 for an item description from
	 * ItemDescriptions[group][index].
	 */
	private static void showMessage(int mode, int group, int index) {
		if (mode == 71) {
			TextUtil.wrapText("\u77ed\u4fe1\u53d1\u9001\u6210\u529f", TextUtil.font, TextUtil.screenWidth - 10, "\n");
			GameScreen.mode = mode;
			return;
		}
		if (mode == 72) {
			TextUtil.wrapText("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25", TextUtil.font, TextUtil.screenWidth - 10, "\n");
			GameScreen.mode = mode;
			return;
		}
		if (mode == 73) {
			TextUtil.wrapText("\u77ed\u4fe1\u53d1\u9001\u4e2d", TextUtil.font, TextUtil.screenWidth, "\n");
			GameScreen.mode = mode;
			SmsSender.getInstance().startSending(1);
			return;
		}
		if (mode == 74) {
			// For the two unlocks, '%' shows the sends still needed, 2 minus the count; other
			// descriptions reuse the last digit set.
			if (pendingAction == 2) {
				smsDigit = new StringBuffer("").append(2 - dieCount).toString().charAt(0);
			}
			if (pendingAction == 4) {
				smsDigit = new StringBuffer("").append(2 - curCount).toString().charAt(0);
			}
			TextUtil.wrapText(ItemDescriptions.descriptions[group][index].replace('%', smsDigit), TextUtil.font,
					TextUtil.screenWidth, "\n");
			GameScreen.mode = mode;
		}
	}

	/** RC4 key schedule. */
	private void rc4Init(byte[] key) {
		for (int i = 0; i < 256; i++) {
			rc4State[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// & binds after +, so the whole sum is taken mod 256, and signed bytes of state and
			// key still give an index from 0 to 255.
			j = j + rc4State[i] + key[i % key.length] & 0xff;
			byte swap = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = swap;
		}
		rc4I = 0;
		rc4J = 0;
	}

	/**
	 * Folds the bytes from last to first as h = h * 147 ^ b, starting from 147 and wrapping in 32
	 * bits; a one-byte text of value 65 gives 21609 ^ 65 = 21544. Bytes are signed, so values
	 * above 127 are mixed in as negatives.
	 */
	private static final int hashString(String text) {
		byte[] bytes = text.getBytes();
		int hash = 147;
		try {
			int length = bytes.length;
			while (length > 0) {
				length--;
				hash = hash * 147 ^ bytes[length];
			}
			return hash;
		} catch (Exception hashError) {
			return hash;
		}
	}

	/**
	 * System time once the splash has finished, 0 before that.
	 */
	public static long currentTime() {
		if (runState >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	/**
	 * Opens a resource through the given class, or through String with a leading '/' added when no
	 * class is given; it returns null before the splash has finished.
	 */
	public static InputStream openResource(Class resourceClass, String resourcePath) {
		if (runState >= 1) {
			if (resourceClass != null) {
				return resourceClass.getResourceAsStream(resourcePath);
			}
			if (!resourcePath.startsWith("/")) {
				resourcePath = new StringBuffer().append("/").append(resourcePath).toString();
			}
			return "".getClass().getResourceAsStream(resourcePath);
		}
		return null;
	}

	/**
	 * Subtracts 1 from each character and XORs the result with the character's position, 0 for the
	 * first.
	 */
	private String decodeString(String text) {
		char[] chars = new char[text.length()];
		text.getChars(0, text.length(), chars, 0);
		int mask = (char) 0;
		for (int charIdx = 0; charIdx < chars.length; charIdx++) {
			chars[charIdx] = (char) (chars[charIdx] - 1 ^ mask++);
		}
		return new String(chars);
	}

	/** RC4 keystream applied to the input. */
	private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int count) {
		int i = rc4I;
		int j = rc4J;
		for (int k = 0; k < count; k++) {
			// Standard RC4 output step; i and j are saved back so that a later call continues the
			// same keystream.
			i = i + 1 & 0xff;
			j = j + rc4State[i] & 0xff;
			byte swap = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = swap;
			output[outputOffset + k] = (byte) (input[inputOffset + k]
					^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
		}
		rc4I = i;
		rc4J = j;
	}

	/**
	 * Sets the standard SHA-1 starting values, clears the counters and allocates fresh buffers; it
	 * must be called again after sha1Finish drops them.
	 */
	private final void sha1Reset() {
		hashH0 = 1732584193;
		hashH1 = -271733879;
		hashH2 = -1732584194;
		hashH3 = 271733878;
		hashH4 = 0;
		hashBits = 0L;
		hashBufLen = 0;
		hashH4 = -1009589776;
		hashBuf = new byte[64];
		hashWords = new int[80];
	}

	/**
	 * Writes value big-endian into four bytes.
	 */
	private static void putInt(byte[] output, int offset, int value) {
		output[offset] = (byte) (value >>> 24);
		output[offset + 1] = (byte) (value >>> 16);
		output[offset + 2] = (byte) (value >>> 8);
		output[offset + 3] = (byte) value;
	}

	/** SHA-1 compression of one 64-byte block. */
	private void sha1Block(byte[] block, int offset) {
		int[] words = hashWords;
		int wordIdx = 0;
		// Takes sixteen big-endian words from the block and expands them to 80 with the
		// rotate-left-by-one rule.
		while (wordIdx < 16) {
			words[wordIdx] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16
					| (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
			wordIdx++;
			offset += 4;
		}
		for (int w = 16; w < 80; w++) {
			int mix = words[w - 3] ^ words[w - 8] ^ words[w - 14] ^ words[w - 16];
			words[w] = mix << 1 | mix >>> 31;
		}
		int a = hashH0;
		int b = hashH1;
		int c = hashH2;
		int d = hashH3;
		int e = hashH4;
		int t;
		// Four rounds of 20 steps, using the standard SHA-1 functions and constants.
		for (t = 0; t < 20; t++) {
			int temp = ((a << 5) | (a >>> 27)) + (b & c | ~b & d) + e + words[t] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 40; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 60; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[t] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		while (t < 80) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + words[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            t++;
        }
		hashH0 += a;
		hashH1 += b;
		hashH2 += c;
		hashH3 += d;
		hashH4 += e;
		// Every block, padding blocks included, adds 512 to the bit count.
		hashBits += 512L;
	}

	/**
	 * Pads the buffered bytes with 0x80, zeros and the 64-bit message length, using one extra
	 * block when more than 55 bytes are buffered, then writes the five chaining values big-endian.
	 * The buffers are dropped, so a second call only writes the same digest again.
	 */
	private final void sha1Finish(byte[] output, int offset) {
		byte[] buf = hashBuf;
		if (buf != null) {
			int pos = hashBufLen;
			// The length is taken before padding, so padding blocks are not counted in it.
			long totalBits = hashBits + (pos << 3);
			buf[pos++] = -128;
			if (pos > 56) {
				while (pos < 64) {
					buf[pos++] = 0;
				}
				sha1Block(buf, 0);
				pos = 0;
			}
			while (pos < 56) {
				buf[pos++] = 0;
			}
			putInt(buf, 56, (int) (totalBits >> 32));
			putInt(buf, 60, (int) totalBits);
			sha1Block(buf, 0);
			hashBuf = null;
			hashWords = null;
		}
		putInt(output, offset, hashH0);
		putInt(output, offset + 4, hashH1);
		putInt(output, offset + 8, hashH2);
		putInt(output, offset + 12, hashH3);
		putInt(output, offset + 16, hashH4);
	}

	/**
	 * Returns the 20-byte digest of everything passed to sha1Update since the last reset.
	 */
	private final byte[] sha1Digest() {
		byte[] digest = new byte[20];
		sha1Finish(digest, 0);
		return digest;
	}

	/**
	 * Completes a partial block first, hashes whole 64-byte blocks straight from input, and keeps
	 * the rest for later; input shorter than the gap is only appended.
	 */
	private final void sha1Update(byte[] input, int offset, int length) {
		if (hashBufLen > 0) {
			int fill = 64 - hashBufLen;
			if (length >= fill) {
				System.arraycopy(input, offset, hashBuf, hashBufLen, fill);
				sha1Block(hashBuf, 0);
				hashBufLen = 0;
				offset += fill;
				length -= fill;
			}
		}
		while (length >= 64) {
			sha1Block(input, offset);
			offset += 64;
			length -= 64;
		}
		System.arraycopy(input, offset, hashBuf, hashBufLen, length);
		hashBufLen += length;
	}

	/**
	 * The displayed screen, or null when none is set or before the splash has finished.
	 */
	public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null
				: runState < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Raises runState, which opens up currentTime, openResource and currentDisplayable.
	 */
	private void advanceState() {
		runState++;
	}

	/**
	 * Reads four bytes as a big-endian int.
	 */
	private static int readInt(byte[] input, int offset) {
		return (input[offset] & 0xff) << 24 | (input[offset + 1] & 0xff) << 16
				| (input[offset + 2] & 0xff) << 8 | input[offset + 3] & 0xff;
	}

	/** Checks the format byte and the SHA-1 tag, then returns the RC4-decrypted payload. */
	private byte[] decrypt(byte[] key, byte[] encrypted) {
		int length = encrypted.length;
		// 36 bytes is the least that holds the 8-byte header, the 8-byte inner header and the
		// 20-byte tag.
		if (length < 36 || encrypted[0] != keyLength) {
			throw new IllegalArgumentException();
		}
		// The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the key.
		sha1Reset();
		sha1Update(encrypted, 1, 7);
		sha1Update(key, 0, key.length);
		rc4Init(sha1Digest());
		byte[] plain = new byte[length - 8];
		rc4Crypt(encrypted, 8, plain, 0, length - 8);
		// The tag is the SHA-1 of the 8-byte header plus the plaintext before its last 20 bytes,
		// compared byte by byte.
		sha1Reset();
		sha1Update(encrypted, 0, 8);
		sha1Update(plain, 0, length - 28);
		byte[] expected = sha1Digest();
		for (int i = 0; i < 20; i++) {
			if (expected[i] != plain[length - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}
		// The plaintext begins with the payload length and a marker that must be -1; the payload
		// is length - 36 bytes taken from offset 8, so a 6013-byte input yields 5977 bytes.
		int declaredLength = readInt(plain, 0);
		int marker = readInt(plain, 4);
		byte[] result = new byte[declaredLength];
		if (marker != -1) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(plain, 8, result, 0, length - 36);
		return result;
	}

	/**
	 * Builds a 16-byte key from the first eight bytes of each of two decoded literals and decrypts
	 * data; any failure returns null.
	 */
	private byte[] decryptData() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(decodeString("c6gc5ge8").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("b7g6>8h6").getBytes(), 0, key, 8, 8);
			return decrypt(key, data);
		} catch (Exception keyError) {
			return null;
		}
	}

	/**
	 * Decrypts the payload, turns its first 80 bytes into 20 decimal texts, decodes the rest as
	 * the splash image and frees the buffer; any failure destroys the MIDlet.
	 */
	private void loadProtectedData() {
		try {
			data = decryptData();
			int offset = 0;
			for (int strIndex = 0; strIndex < strings.length; strIndex++) {
				strings[strIndex] = new StringBuffer().append("")
						.append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
								| (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff).toString();
				offset += 4;
			}
			splash = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (splash == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception loadError) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Draws text in white with a one-pixel black outline made of four offset copies.
	 */
	private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
		graphics.setColor(0);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(16777215);
		graphics.drawString(text, x, y, 20);
	}

	/**
	 * Hands control back to the MIDlet subclass by restarting and then resuming it.
	 */
	public void restartMidlet() throws Exception {
		((Midlet) midlet).restart();
		((Midlet) midlet).resume();
	}

	private void tick() {
	}

	/**
	 * Builds the splash canvas with 64 ms frames and 2048 ms of counted time, decrypts the payload
	 * and makes this canvas current; start() must then be called to run the timer.
	 */
	public GameCanvas2(MIDlet midletArg, int frameLimit) {
		frameMs = 64;
		totalMs = 2048L;
		elapsedMs = 0L;
		midlet = midletArg;
		loadProtectedData();
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Counts frame time only while the canvas is shown. Each frame adds frameMs whatever its real
	 * length, so the loop ends after 32 shown frames, and then runState is raised and the MIDlet
	 * restarted.
	 */
	public void run() {
		while (elapsedMs < totalMs) {
			if (((Displayable) this).isShown()) {
				long frameStart = System.currentTimeMillis();
				tick();
				((Canvas) this).repaint();
				((Canvas) this).serviceRepaints();
				int frameTime = (int) (System.currentTimeMillis() - frameStart);
				if (frameTime < frameMs) {
					try {
						Thread.sleep(frameMs - frameTime);
					} catch (Exception sleepError) {
					}
					elapsedMs += frameMs;
					continue;
				}
				elapsedMs += frameMs;
			}
		}
		advanceState();
		try {
			restartMidlet();
		} catch (Exception exitError) {
		}
	}

	public void start() {
		new Thread(this).start();
	}

	/**
	 * Before the splash ends, decodes one of the 20 texts per paint and draws the splash image
	 * centred on black; after that it draws nothing.
	 */
	public void paint(Graphics graphics) {
		if (runState < 1) {
			if (pendingPaintCount < 20) {
				strings[pendingPaintCount] = decodeString(strings[pendingPaintCount]);
				pendingPaintCount++;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, ((Canvas) this).getWidth(), ((Canvas) this).getHeight());
			graphics.setColor(16777215);
			if (splash != null) {
				graphics.drawImage(splash, ((Canvas) this).getWidth() / 2, ((Canvas) this).getHeight() / 2, 3);
			}
			return;
		}
	}

	/**
	 * True when verifyKey1 differs from the hash of strings[1] minus elapsedMs, which is 2048 once
	 * run() has finished.
	 */
	public static boolean checkKey1() {
		return verifyKey1 != hashString(strings[1]) - elapsedMs;
	}

	/**
	 * Same test as checkKey1, for entry 9 and verifyKey9.
	 */
	public static boolean checkKey9() {
		return verifyKey9 != hashString(strings[9]) - elapsedMs;
	}

	/**
	 * Same test as checkKey1, for entry 10 and verifyKey10.
	 */
	public static boolean checkKey10() {
		return verifyKey10 != hashString(strings[10]) - elapsedMs;
	}
}
