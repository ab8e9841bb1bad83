import org.junit.After;
import org.junit.Before;
import org.mockito.MockedStatic;

/**
 * A test that drives the game from its title menu. Units update and draw only behind the
 * licence check, so each test runs behind it, on its own thread.
 */
public abstract class GameTestCase {
    GameCanvas2 game;
    private MockedStatic<GameCanvas2> licence;

    @Before
    public void title() throws Exception {
        game = GameFixture.start();
        // Opened after start, so startup runs unstubbed. It must be closed before the next test
        // opens another.
        licence = GameFixture.behindLicenceCheck();
    }

    @After
    public void closeLicenceStub() {
        licence.close();
    }
}
