import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.app.Headless;

public class SplashQuitTest extends GameRun {

    /**
     * The splash, held for a second after loading, paints at the frame pace rather than in a chain
     * of system paints that keeps keys waiting, and the left soft key pressed on it ends the game
     * before the intro opens.
     */
    @Test
    public void softKeyOnTheSplashEndsTheGame() throws Exception {
        // Runs the emulator without a window, with Init as the MIDlet.
        Headless.main(new String[] {"--usesystemclassloader", "Init"});
        Field loaded = field("loaded");
        // Waits up to 5 seconds for loading to finish.
        for (int i = 0; i < 500 && loaded.getInt(null) == 0; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        // Fewer than 20 frames in 200 ms means painting follows the frame pace.
        assertTrue(field("frameCount").getInt(null) < 20);

        GameScreen.instance.keyPressed(SOFT);
        for (int i = 0; i < 300 && !Engine.isStopped(); i++) {
            Thread.sleep(10);
        }
        assertTrue(Engine.isStopped());
        // State 0 means the intro never opened.
        assertEquals(0, state());
    }
}
