import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import org.junit.Test;

public class StartTest {
    /** Started the way a phone starts it, without the licence file the MIDlet destroys itself. */
    @Test
    public void startWithoutLicenceFileRefuses() throws Exception {
        Object runState = GameFixture.getStatic(GameCanvas2.class, "runState");
        GameFixture.setStatic(GameCanvas2.class, "runState", 0);
        try {
            Midlet midlet = spy(GameFixture.newMidlet());
            doNothing().when(midlet).notifyDestroyed();
            try {
                midlet.startApp();
            } catch (RuntimeException destroyed) {
                // the destroyed MIDlet has no display to show the canvas on
            }
            verify(midlet).notifyDestroyed();
            Thread.sleep(300);
            assertEquals(0, GameFixture.getStatic(GameCanvas2.class, "runState"));
            assertEquals(0, Midlet.startCount);
        } finally {
            GameFixture.setStatic(GameCanvas2.class, "runState", runState);
        }
    }
}
