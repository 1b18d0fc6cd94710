import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreensTest extends GameRun {

    @BeforeClass
    public static void start() throws Exception {
        // All tests share one run. Each ends back in the menu, state 1, so the next can choose
        // from there.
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
        // Turns sound back on so later tests start with it on.
        press(FIRE);

        press(DOWN);
        // The cursor index: 2 is the language item.
        assertEquals(2, GameScreen.nextState);
        press(FIRE);
        waitFor(12);
        // Moves the picker to German.
        press(DOWN);
        press(FIRE);
        waitFor(50);
        assertEquals("Sprache", Engine.itemText(12, 50));
        assertEquals(2, GameScreen.nextState); // still on the language item
        press(FIRE);
        waitFor(12);
        // Back to English, so later tests see English texts.
        press(UP);
        press(FIRE); // English again
        waitFor(50);

        press(SOFT);
        waitFor(1);
        choose(50);
        waitFor(50);
        press(SOFT);
        waitFor(1);
        // Reopening options and leaving again keeps the menu cursor on Options.
        assertEquals(50, GameScreen.menuItems[GameScreen.nextState]); // the cursor where it was
    }

    /** Help scrolls its wrapped text and goes back on fire or a soft key. */
    @Test
    public void helpScrollsAndReturns() throws Exception {
        choose(5);
        waitFor(5);
        // At the top, up keeps the scroll at 0.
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
        assertEquals(4, GameScreen.girlCount);
        // Left on the first picture stays at 0.
        press(LEFT);
        assertEquals(0, Engine.picture);
        // Four presses from 0 stop at the last picture, 3.
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals(3, Engine.picture);
        press(FIRE);
        waitFor(1);
    }

    /** A menu with room for one row shows the selected item, the last one too. */
    @Test
    public void aOneRowMenuShowsTheSelection() throws Exception {
        waitFor(1);
        // Walks to item 7, the last one. The bound keeps the loop from running on.
        for (int i = 0; i < 10 && GameScreen.menuItems[GameScreen.nextState] != 7; i++) {
            press(DOWN);
        }
        assertTrue(oneRowShowsTheSelection());
        press(DOWN); // wraps to the first item
        assertTrue(oneRowShowsTheSelection());
    }

    /** Paints the menu in one row: the selection in red, the others in blue. */
    static boolean oneRowShowsTheSelection() {
        int h = GameScreen.itemImage.getHeight();
        Image image = Image.createImage(176, h);
        // The height is one item, so only one row fits. Normal items are blue, the selection red.
        GameScreen.paintScrollMenu(image.getGraphics(), GameScreen.menuItems, 0, 0, 176, h, 0x0000ff, 0xff0000, GameScreen.itemCount);
        int[] rgb = new int[176 * h];
        image.getRGB(rgb, 0, 176, 0, 0, 176, h);
        boolean red = false;
        for (int i = 0; i < rgb.length; i++) {
            // Any blue pixel means a row other than the selection was painted.
            if ((rgb[i] & 0xffffff) == 0x0000ff) {
                return false;
            }
            red |= (rgb[i] & 0xffffff) == 0xff0000;
        }
        // At least one red pixel means the selection is shown.
        return red;
    }
}
