import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest extends GameRun {

    /** The music's state once it is started, or after a few menu frames. */
    static int music() throws Exception {
        // The player may not exist yet or may still be starting. Polls for about a second.
        for (int i = 0; i < 100 && (GameScreen.sound.current == null || GameScreen.sound.current.getState() != Player.STARTED); i++) {
            Thread.sleep(10);
        }
        // Returns the state even if it never started, so the assertion reports what was reached.
        return GameScreen.sound.current.getState();
    }

    /** The menu music stops when sound is switched off and plays again once it is back on. */
    @Test
    public void switchingSoundOffAndOnAgain() throws Exception {
        startToMenu();
        assertEquals(Player.STARTED, music());

        choose(50);
        waitFor(50);
        press(FIRE);
        // soundOn is 1 when sound is off.
        assertEquals(1, GameScreen.soundOn);
        assertEquals("Sound off", Engine.itemText(10, 50));
        press(SOFT);
        waitFor(1);
        // The player stays prefetched rather than closed. The wait runs its full length because it
        // never starts.
        assertEquals(Player.PREFETCHED, music());

        choose(50);
        waitFor(50);
        press(FIRE);
        assertEquals(0, GameScreen.soundOn);
        press(SOFT);
        waitFor(1);
        assertEquals(Player.STARTED, music());
    }
}
