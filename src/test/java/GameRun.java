import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet on MicroEmulator's headless device in the test's JVM (each test class
 * gets a JVM of its own) and plays it with key presses.
 */
public abstract class GameRun {

    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int FIRE = Canvas.KEY_NUM5;
    /**
     * The code sent for the Ok command.
     */
    static final int SOFT = -6;

    /** Starts Init and waits for the language picker, past the splash and the intro. */
    static void startToPicker() throws Exception {
        // Uses the system class loader, so the game's classes are the same ones this test reads.
        Headless.main(new String[] {"--usesystemclassloader", "Init"});
        // 11 is the screen fire leaves past the intro; 12 is the language picker.
        waitFor(11);
        press(FIRE);
        waitFor(12);
    }

    /** Starts Init and picks the first language, which opens the main menu. */
    static void startToMenu() throws Exception {
        startToPicker();
        press(FIRE);
        waitFor(1);
    }

    /** The screen GameScreen shows. */
    static int state() throws Exception {
        return ((Integer) field("state").get(null)).intValue();
    }

    static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Presses and releases a key, then waits until the game thread has handled it. */
    static void press(int key) throws Exception {
        GameScreen.instance.keyPressed(key);
        GameScreen.instance.keyReleased(key);
        Field pending = field("pendingKey");
        // Up to 2 s until the key is taken and the game thread is idle, then 30 ms more.
        for (int i = 0; i < 200 && (pending.getInt(null) != 0 || GameScreen.busy); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(30);
    }

    static void waitFor(int screen) throws Exception {
        // Up to 10 s, then fails naming both screens.
        for (int i = 0; i < 1000 && state() != screen; i++) {
            Thread.sleep(10);
        }
        if (state() != screen) {
            throw new AssertionError("screen " + state() + " instead of " + screen);
        }
    }

    /**
     * Puts the food two cells ahead of the snake's head, moving right, and waits for the bite,
     * which ends with new food placed.
     */
    static void feed() throws Exception {
        int score = Engine.score;
        // Two cells right in the same row. This needs the snake moving right with room before the
        // edge.
        int food = Engine.body[0] + 2;
        Engine.food = food;
        // Both must change: the score marks the bite, and new food shows it is done.
        for (int i = 0; i < 300 && (Engine.score == score || Engine.food == food); i++) {
            Thread.sleep(10);
        }
    }

    /** Moves the menu cursor onto item and chooses it. */
    static void choose(int item) throws Exception {
        waitFor(1);
        // At most ten moves. If item never comes under the cursor, fire still chooses whatever is
        // there.
        for (int i = 0; i < 10 && GameScreen.menuItems[GameScreen.nextState] != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }
}
