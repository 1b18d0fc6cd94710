import javax.microedition.lcdui.Canvas;

/**
 * Key codes and the keys held down. The soft keys are the codes GameScreen.commandAction sends
 * for the Ok (-6) and Back (-7) commands; the directions and fire are the canvas game actions or
 * the number keys 2, 8, 4, 6 and 5.
 */
public final class KeyInput {

    /** Bit set of the keys held down; GameScreen zeroes it to forget them. */
    public static int pressed;

    private static Canvas canvas;

    public static void attach(Canvas c) {
        canvas = c;
    }

    public static void pressKey(int code) {
        // One bit per code modulo 32, so codes 32 apart share a bit. Soft key -6 is bit 26 and -7
        // is bit 25.
        pressed |= 1 << (code & 31);
    }

    public static void releaseKey(int code) {
        pressed &= ~(1 << (code & 31));
    }

    public static int softLeftKey() {
        return -6;
    }

    public static int softRightKey() {
        return -7;
    }

    public static boolean isSoftLeft(int k) {
        return k == -6;
    }

    public static boolean isBack(int k) {
        return k == -7;
    }

    public static boolean isUp(int k) {
        return is(k, Canvas.UP, Canvas.KEY_NUM2);
    }

    public static boolean isDown(int k) {
        return is(k, Canvas.DOWN, Canvas.KEY_NUM8);
    }

    public static boolean isLeft(int k) {
        return is(k, Canvas.LEFT, Canvas.KEY_NUM4);
    }

    public static boolean isRight(int k) {
        return is(k, Canvas.RIGHT, Canvas.KEY_NUM6);
    }

    public static boolean isFire(int k) {
        return is(k, Canvas.FIRE, Canvas.KEY_NUM5);
    }

    private static boolean is(int k, int action, int numberKey) {
        // The number key is tried first. getGameAction throws for codes with no game action, and
        // canvas is null before attach; both give false.
        if (k == numberKey) {
            return true;
        }
        try {
            return canvas.getGameAction(k) == action;
        } catch (Exception e) {
            // codes the device does not know have no game action
            return false;
        }
    }
}
