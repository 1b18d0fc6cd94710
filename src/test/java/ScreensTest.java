import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreensTest extends GameRun {

    @BeforeClass
    public static void start() throws Exception {
        startToMenu();
    }

    /** Options switch sound and open the language picker, which comes back to them. */
    @Test
    public void optionsSwitchSoundAndLanguage() throws Exception {
        choose(50);
        waitFor(50);
        assertEquals("Sound on", Engine.itemText(10, 50));
        press(FIRE);
        assertEquals("Sound off", Engine.itemText(10, 50));
        press(FIRE);

        press(DOWN);
        assertEquals(2, GameScreen.nextState);
        press(FIRE);
        waitFor(12);
        press(DOWN);
        press(FIRE);
        waitFor(50);
        assertEquals("Sprache", Engine.itemText(12, 50));
        assertEquals(2, GameScreen.nextState); // still on the language item
        press(FIRE);
        waitFor(12);
        press(UP);
        press(FIRE); // English again
        waitFor(50);

        press(SOFT);
        waitFor(1);
        choose(50);
        waitFor(50);
        press(SOFT);
        waitFor(1);
        assertEquals(50, GameScreen.menuItems[GameScreen.nextState]); // the cursor where it was
    }

    /** Help scrolls its wrapped text and goes back on fire or a soft key. */
    @Test
    public void helpScrollsAndReturns() throws Exception {
        choose(5);
        waitFor(5);
        press(UP);
        assertEquals(0, Engine.helpScroll);
        press(DOWN);
        press(DOWN);
        assertEquals(2, Engine.helpScroll);
        press(UP);
        assertEquals(1, Engine.helpScroll);
        press(SOFT);
        waitFor(1);
        assertEquals(5, GameScreen.menuItems[GameScreen.nextState]);
    }

    /** The gallery walks the pictures, stopping at both ends, and goes back on fire. */
    @Test
    public void galleryBrowsesThePictures() throws Exception {
        choose(30);
        waitFor(30);
        assertEquals(4, GameScreen.girlId);
        press(LEFT);
        assertEquals(0, Engine.picture);
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals(3, Engine.picture);
        press(FIRE);
        waitFor(1);
    }
}
