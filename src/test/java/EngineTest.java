import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * All tests share one running MIDlet. Each ends in the menu with mode 0, so their order does not
 * matter.
 */
public class EngineTest extends GameRun {

    @BeforeClass
    public static void start() throws Exception {
        startToMenu();
    }

    static void newGame() throws Exception {
        choose(3);
        waitFor(2);
    }

    /**
     * Waits for the crash, checks it opened name entry when the score gets into the mode's table
     * and the list otherwise, and leaves that screen for the menu.
     */
    static void crash() throws Exception {
        // Up to 10 s for the snake to reach a wall or itself.
        for (int i = 0; i < 1000 && state() == 2; i++) {
            Thread.sleep(10);
        }
        int screen = state();
        // 40 is the list and 41 is name entry.
        assertEquals(GameScreen.slots[Engine.gameMode].slotValue(Engine.score) == 0 ? 40 : 41, screen);
        // Name entry is left with Back (-7), the list with fire.
        press(screen == 41 ? -7 : FIRE);
        waitFor(1);
    }

    static void turn(int key, int dir) throws Exception {
        press(key);
        // Up to 3 s for the snake to move the new way.
        for (int i = 0; i < 300 && Engine.lastDir != dir; i++) {
            Thread.sleep(10);
        }
    }

    /** A new game runs at Easy's speed; the snake eats, grows, steers and ends at the wall. */
    @Test
    public void playEatSteerAndCrashIntoTheWall() throws Exception {
        newGame();
        assertEquals(200, Engine.nextDelay);
        assertEquals(3, Engine.length);
        feed();
        assertEquals(4, Engine.length);
        assertEquals(10, Engine.score);

        turn(DOWN, 2);
        press(UP); // no turning back onto itself
        // Longer than one 200 ms step, so the rejected key had a frame to act.
        Thread.sleep(250);
        assertEquals(2, Engine.lastDir);

        crash();
        // Easy's table.
        assertEquals(0, GameScreen.slotIndex);
        assertEquals(80, Engine.nextDelay);
    }

    @Test
    public void runningIntoItselfEndsTheGame() throws Exception {
        newGame();
        feed();
        feed();
        // Two bites make the length 5. At length 4, the cell below after up and left would be the
        // tail, which moves away, and the snake would live.
        turn(UP, 0);
        turn(LEFT, 3);
        turn(DOWN, 2);
        crash();
        // it ended on its first step down, one row above the start: into its own body
        assertEquals(Engine.rows / 2 - 1, Engine.body[0] / Engine.cols);
    }

    /** A soft key pauses into the menu with Resume on top; Resume goes on where play stopped. */
    @Test
    public void pauseAndResume() throws Exception {
        newGame();
        press(SOFT);
        waitFor(1);
        // Resume (6) is the item under the cursor.
        assertEquals(6, GameScreen.menuItems[GameScreen.nextState]);
        int head = Engine.body[0];
        // Half a second paused, and the head has not moved.
        Thread.sleep(500);
        assertEquals(head, Engine.body[0]);

        press(FIRE);
        waitFor(2);
        assertEquals(200, Engine.nextDelay);
        for (int i = 0; i < 100 && Engine.body[0] == head; i++) {
            Thread.sleep(5);
        }
        // One step right.
        assertEquals(head + 1, Engine.body[0]);
        crash();
    }

    /** The mode item cycles the modes and is kept in the settings; a game runs at its speed. */
    @Test
    public void modeCyclesAndSetsSpeedAndScore() throws Exception {
        choose(4);
        assertEquals(1, Engine.mode);
        assertEquals("Normal", Engine.itemText(4, 1));
        byte[] cfg = GfxUtil.loadRecord("Cfg");
        // The last eight bytes are mode and then unlocked as big-endian ints, so the mode's low
        // byte is at length - 5.
        assertEquals(1, cfg[cfg.length - 5]); // the mode, before the unlocked count

        newGame();
        assertEquals(150, Engine.nextDelay);
        feed();
        assertEquals(20, Engine.score);
        crash();
        // Normal's table.
        assertEquals(1, GameScreen.slotIndex);

        // Modes 2 and 3, then 0 again, leaving Easy for the other tests.
        for (int mode = 2; mode <= 4; mode++) {
            choose(4);
            assertEquals(mode % 4, Engine.mode);
        }
    }

    /** Every fifth bite unlocks the next picture with fireworks, up to the pictures there are. */
    @Test
    public void fifthBiteUnlocksAPictureWithFireworks() throws Exception {
        newGame();
        int unlocked = Engine.unlocked;
        // The next bite is the fifth.
        Engine.eaten = 4;
        feed();
        assertEquals(unlocked + 1, Engine.unlocked);
        assertTrue(Engine.fireworksEnd > Engine.nowMillis());
        assertTrue(sparks() > 0);

        // With all pictures unlocked, the tenth bite unlocks none.
        Engine.unlocked = GameScreen.girlCount;
        Engine.eaten = 9;
        feed();
        assertEquals(GameScreen.girlCount, Engine.unlocked);
        crash();
    }

    static int sparks() throws Exception {
        // The pool is private, so it is read by reflection.
        Field f = Particles.class.getDeclaredField("particles");
        f.setAccessible(true);
        Particle[] all = (Particle[]) f.get(null);
        int n = 0;
        for (int i = 0; i < all.length; i++) {
            n += all[i].alive ? 1 : 0;
        }
        return n;
    }
}
