/*
 * Starts the MIDlet in the emulator the way a phone does: without the licence file, startApp calls
 * notifyDestroyed and the game never starts running. After a pause and a restart, the jump menu
 * item from the descriptor is added to the title menu exactly once. This class does not extend
 * GameTestCase, so each test saves and restores the static state it changes.
 */
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import java.lang.reflect.Field;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class StartTest {
    /** Started the way a phone starts it, without the licence file the MIDlet destroys itself. */
    @Test
    public void startWithoutLicenceFileRefuses() throws Exception {
        Object runState = GameFixture.getStatic(GameCanvas2.class, "runState");
        // runState 0 makes this a first start; the saved value is put back in the finally.
        GameFixture.setStatic(GameCanvas2.class, "runState", 0);
        try {
            Midlet midlet = spy(GameFixture.newMidlet());
            // The spy keeps notifyDestroyed from really ending the emulator, while verify can
            // still see the call.
            doNothing().when(midlet).notifyDestroyed();
            try {
                midlet.startApp();
            } catch (RuntimeException destroyed) {
                // the destroyed MIDlet has no display to show the canvas on
            }
            verify(midlet).notifyDestroyed();
            // The pause gives any started thread time to change runState; it is still 0 afterward.
            Thread.sleep(300);
            assertEquals(0, GameFixture.getStatic(GameCanvas2.class, "runState"));
            assertEquals(0, Midlet.startCount);
        } finally {
            GameFixture.setStatic(GameCanvas2.class, "runState", runState);
        }
    }

    /** A phone starts the MIDlet again after a pause; the jump menu item is added only once. */
    @Test
    public void aResumeAddsTheJumpMenuItemOnce() throws Exception {
        Midlet midlet = GameFixture.newMidlet();
        // A mock canvas lets resume run without a real screen.
        midlet.gameCanvas = mock(GameScreen.class);
        // The descriptor attributes sit in the emulator's private jad field, so they are set
        // through reflection and removed in the finally.
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        Attributes properties = ((Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        properties.putValue("JumpMenuHook", "Enable");
        properties.putValue("JumpMenuItemText", "More games");
        String[] title = GameCanvas2.menuLabels[6];
        try {
            midlet.resume();
            // startCount 1 marks the MIDlet as already started, so the startApp after pauseApp
            // counts as a resume.
            Midlet.startCount = 1;
            midlet.pauseApp();
            midlet.startApp();
            assertEquals(title.length + 1, GameCanvas2.menuLabels[6].length);
            assertEquals("More games", GameCanvas2.menuLabels[6][title.length]);
        } finally {
            Midlet.startCount = 0;
            GameCanvas2.menuLabels[6] = title;
            properties.remove(new Attributes.Name("JumpMenuHook"));
            properties.remove(new Attributes.Name("JumpMenuItemText"));
        }
    }
}
