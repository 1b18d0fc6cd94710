import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself: Snake on a grid that fills the screen, in four modes (difficulties) with their
 * own speed and high-score table, and the engine's own screens: options (50), help (5) and the
 * gallery of girl pictures (30), which the game unlocks.
 */
public final class Engine {

    public static int width;
    public static int height;
    public static Random random = new Random();
    /** Frame time in ms: the mode's speed in play, 80 outside the game. */
    public static int nextDelay = 80;

    /**
     * Set by Init.destroyApp; isStopped reports it.
     */
    static boolean stopped;

    /** The mode chosen in the menu, and the number of girl pictures unlocked. */
    static int mode;
    static int unlocked;

    /**
     * Frame time in ms for each mode, indexed by mode and gameMode. routeState cycles mode over
     * this array's length, so its size sets the number of modes.
     */
    private static final int[] SPEED = {200, 150, 100, 70};
    private static final int MENU_DELAY = 80;
    /**
     * Steps for dir 0 up, 1 right, 2 down, 3 left. (d + 2) % 4 is the opposite direction, which
     * gameKey relies on.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {-1, 0, 1, 0};
    /**
     * The options screen's items by cursor position: 10 is sound and 12 is language. keyInput
     * toggles the cursor between 1 and 2.
     */
    private static final byte[] OPTIONS = {-1, 10, 12, -1};
    private static final int BACKGROUND = 0x103818;

    // board geometry, set by loadEngine
    private static int cell;
    static int cols;
    static int rows;
    private static int boardX;
    private static int boardY;

    // the game: cells are y * cols + x, the head is body[0]
    static int gameMode = -1;
    static int[] body;
    static int length;
    static int dir;
    static int lastDir;
    static int food;
    static int score;
    static int eaten;
    static long fireworksEnd;
    private static boolean playing;

    private static int askedState = -1;

    private static String helpText;
    private static Vector helpLines;
    static int helpScroll;

    static int picture;
    private static Image pictureImage;
    private static int pictureLoaded = -1;
    private static int frameTick;

    public static void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static boolean isStopped() {
        return stopped;
    }

    /** Fits the board to the screen below a score line. */
    public static void loadEngine() {
        int header = GfxUtil.getFontHeight(GameScreen.smallFont) + 2;
        // Cells are square, at least 4 px, about a sixteenth of the shorter side. On 240x320 with
        // a 14 px header: cell = min(240, 306) / 16 = 15, cols 16, rows 20, boardX 0, boardY 14 +
        // 6 / 2 = 17.
        cell = Math.max(4, Math.min(width, height - header) / 16);
        cols = width / cell;
        rows = (height - header) / cell;
        boardX = (width - cols * cell) / 2;
        boardY = header + (height - header - rows * cell) / 2;
        // One entry per cell, so the snake can never outgrow the array.
        body = new int[cols * rows];
    }

    /** Fills the empty table GameScreen.slot with ten default entries. */
    public static void initSave() {
        for (int i = 0; i < 10; i++) {
            // Scores 100 down to 10. setName ranks each one, so the table ends up best first.
            GameScreen.slot.setName("-----", (10 - i) * 10);
        }
        GameScreen.slot.commit();
    }

    public static void readState(DataInputStream in) throws IOException {
        // Same order as writeState: mode, then unlocked, each four bytes.
        mode = in.readInt();
        unlocked = in.readInt();
    }

    public static void writeState(DataOutputStream out) throws IOException {
        out.writeInt(mode);
        out.writeInt(unlocked);
    }

    /** Labels of the menu items GameScreen leaves to the engine. */
    public static String itemText(int option, int state) {
        if (option == 3) {
            return Strings.text("mng");
        }
        if (option == 4) {
            return Strings.text("mmo" + mode);
        }
        if (option == 50) {
            return Strings.text("mop");
        }
        if (option == 10) {
            return Strings.text("mso") + " " + Strings.text(GameScreen.soundOn == 1 ? "off" : "on");
        }
        if (option == 12) {
            return Strings.text("mla");
        }
        return "";
    }

    /** The menu items that are not GameScreen's own screens. */
    public static int routeState(int n) {
        if (n == 3) {
            newGame();
            return 2;
        }
        if (n == 4) {
            // Wraps to 0 after the last mode and is saved at once.
            mode = (mode + 1) % SPEED.length;
            GameScreen.saveSettings();
            return 1;
        }
        if (n == 50) {
            // Options open with the cursor on OPTIONS[1].
            GameScreen.nextState = 1;
        }
        return n;
    }

    public static int savedSlotIndex() {
        return gameMode;
    }

    private static void newGame() {
        gameMode = mode;
        score = 0;
        eaten = 0;
        fireworksEnd = 0L;
        length = 3;
        dir = lastDir = 1;
        // The head is in the middle with the body to its left, moving right. With 16 x 20 cells
        // the body is 168, 167, 166.
        int head = (rows / 2) * cols + cols / 2;
        for (int i = 0; i < length; i++) {
            body[i] = head - i;
        }
        placeFood();
        playing = true;
    }

    /** Starts play of the game routeState set up. */
    public static void startPlay() {
        nextDelay = SPEED[gameMode];
    }

    /** Before Resume: one step a frame again, so nothing is owed for the time in the menu. */
    public static void resumePlay() {
        nextDelay = SPEED[gameMode];
    }

    /** One step of the snake. */
    public static void tick() {
        if (!playing) {
            return;
        }
        // The direction actually moved. gameKey checks against it, not dir, so two presses in one
        // frame (up, then left while moving right) cannot reverse onto the neck.
        lastDir = dir;
        // Edges are checked on x and y before they form an index, since x = -1 or x = cols would
        // wrap into the neighbouring row.
        int x = body[0] % cols + DX[dir];
        int y = body[0] / cols + DY[dir];
        int next = y * cols + x;
        boolean eats = next == food;

        // the tail moves away this step unless the snake grows
        if (x < 0 || x >= cols || y < 0 || y >= rows || indexInBody(next, eats ? length : length - 1) >= 0) {
            // Game over: frames go back to menu speed and the score goes to GameScreen.selectSlot.
            playing = false;
            nextDelay = MENU_DELAY;
            GameScreen.selectSlot(true, score);
            return;
        }

        // Shifts the body one cell toward the tail; arraycopy copies overlapping ranges correctly.
        // When growing, all length cells move and the old tail stays.
        System.arraycopy(body, 0, body, 1, eats ? length : length - 1);
        body[0] = next;
        if (eats) {
            length++;
            // 10 points a bite in mode 0, up to 40 in mode 3.
            score += 10 * (gameMode + 1);
            // eaten is reset each game, so every fifth bite of a game counts. Nothing unlocks past
            // girlCount.
            if (++eaten % 5 == 0 && unlocked < GameScreen.girlCount) {
                unlocked++;
                GameScreen.saveSettings();
                for (int i = 0; i < 3; i++) {
                    Particles.spawnRocket();
                }
                // drawState returns false for these 4.5 s.
                fireworksEnd = nowMillis() + 4500L;
            }
            placeFood();
        }
    }

    private static int indexInBody(int c, int n) {
        for (int i = 0; i < n; i++) {
            if (body[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /** Food goes to a random free cell; food is set once, as other threads read it. */
    private static void placeFood() {
        // A random count of free cells to skip, from 0 to cols * rows - length - 1. The abs of the
        // remainder stays below the divisor.
        int free = Math.abs(random.nextInt() % (cols * rows - length));
        int c;
        // Occupied cells are passed without using up the count, since || stops before free--. With
        // body {0, 1} and free 1: cells 0 and 1 are skipped, 2 is counted, and food lands on 3.
        for (c = 0; indexInBody(c, length) >= 0 || free-- > 0; c++) {
        }
        // Assigned only once the search ends, so no reader sees a cell passed through mid-search.
        food = c;
    }

    /** Keys in play: the directions, no turning back onto itself; the soft keys pause. */
    public static void gameKey(int key) {
        if (KeyInput.isSoftLeft(key) || KeyInput.isBack(key)) {
            // Pause: menu frame speed until resumePlay.
            nextDelay = MENU_DELAY;
            GameScreen.pollAndChange();
            return;
        }
        int d = KeyInput.isUp(key) ? 0 : KeyInput.isRight(key) ? 1 : KeyInput.isDown(key) ? 2 : KeyInput.isLeft(key) ? 3 : -1;
        // The opposite of the last move is ignored; other keys give -1.
        if (d >= 0 && d != (lastDir + 2) % 4) {
            dir = d;
        }
    }

    public static int pollEvent() {
        return -1;
    }

    /** Board, snake, food and score; false while fireworks run, so no labels cover them. */
    public static boolean drawState(Graphics g, boolean repaint) {
        GfxUtil.setColor(g, 0);
        GfxUtil.fillRect(g, 0, 0, width, height);
        GfxUtil.setColor(g, BACKGROUND);
        GfxUtil.fillRect(g, boardX, boardY, cols * cell, rows * cell);

        GfxUtil.setColor(g, 0xff3030);
        g.fillArc(boardX + food % cols * cell, boardY + food / cols * cell, cell, cell, 0, 360);
        // Tail first, head last. Each cell is inset 1 px so segments stay apart.
        for (int i = length - 1; i >= 0; i--) {
            GfxUtil.setColor(g, i == 0 ? 0xffff40 : 0x40e040);
            GfxUtil.fillRect(g, boardX + body[i] % cols * cell + 1, boardY + body[i] / cols * cell + 1, cell - 2, cell - 2);
        }

        GfxUtil.setColor(g, 0xffffff);
        GfxUtil.setFont(g, GameScreen.smallFont);
        GfxUtil.drawString(g, String.valueOf(score), 2, 1, 0);

        if (nowMillis() < fireworksEnd) {
            Particles.updateAndDraw(g);
            return false;
        }
        return true;
    }

    /** True when n differs from the state asked about last time. */
    public static boolean isNewState(int n) {
        // askedState starts at -1, so the first call is true for any real state.
        boolean changed = n != askedState;
        askedState = n;
        return changed;
    }

    // -------------------------------------------------------------------------
    // OPTIONS (50)
    // -------------------------------------------------------------------------

    public static boolean drawScreen(Graphics g, int state) {
        GfxUtil.setColor(g, 0x2C8BF4);
        GfxUtil.fillRect(g, 0, 0, width, height);
        GameScreen.paintScrollMenu(g, OPTIONS, 0, height / 3, width, height / 3, 0xADAD5E, 0x00FFFFFF, Strings.count() > 1 ? 2 : 1);
        return true;
    }

    public static int keyInput(int key) {
        if (KeyInput.isSoftLeft(key) || KeyInput.isBack(key)) {
            return 1;
        }
        if (KeyInput.isFire(key)) {
            // Returns the item's code, 10 or 12, for the cursor position.
            return OPTIONS[GameScreen.nextState];
        }
        if ((KeyInput.isUp(key) || KeyInput.isDown(key)) && Strings.count() > 1) {
            // two items: either key moves to the other one
            GameScreen.nextState = 3 - GameScreen.nextState;
        }
        return -1;
    }

    public static void prepareMenu(Graphics g) {
        g.setClip(0, 0, width, height);
        GfxUtil.setFont(g, GameScreen.font);
    }

    // -------------------------------------------------------------------------
    // HELP (5)
    // -------------------------------------------------------------------------

    /** The help text wrapped to the screen width, from the scroll position down. */
    public static void drawHelp(Graphics g) {
        String text = Strings.text("hlp");
        // A reference check. texts keeps the same objects until another language loads, which
        // makes new ones and forces a rewrap.
        if (text != helpText) {
            helpText = text;
            helpLines = wrap(text, width - 8);
        }
        GfxUtil.setColor(g, 0x2C8BF4);
        GfxUtil.fillRect(g, 0, 0, width, height);
        GfxUtil.setColor(g, 0xffffff);
        GfxUtil.setFont(g, GameScreen.font);
        int lineHeight = GfxUtil.getFontHeight(GameScreen.font);
        // Stops at the last line, or once a line would start below the screen.
        for (int i = helpScroll; i < helpLines.size() && (i - helpScroll) * lineHeight < height; i++) {
            GfxUtil.drawString(g, (String) helpLines.elementAt(i), 4, 4 + (i - helpScroll) * lineHeight, 0);
        }
    }

    /**
     * Splits at single spaces. A word wider than maxWidth gets a line to itself, unbroken. Empty
     * text gives one empty line.
     */
    private static Vector wrap(String text, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            if (line.length() > 0 && GfxUtil.stringWidth(GameScreen.font, line + " " + word) > maxWidth) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            start = end + 1;
        }
        lines.addElement(line.toString());
        return lines;
    }

    public static void helpKey(int key) {
        // helpLines is null until the first drawHelp. Down stops with the last line at the top.
        if (KeyInput.isUp(key) && helpScroll > 0) {
            helpScroll--;
        } else if (KeyInput.isDown(key) && helpLines != null && helpScroll < helpLines.size() - 1) {
            helpScroll++;
        } else if (KeyInput.isFire(key) || KeyInput.isSoftLeft(key) || KeyInput.isBack(key)) {
            GameScreen.returnToMenu();
        }
    }

    // -------------------------------------------------------------------------
    // GALLERY (30)
    // -------------------------------------------------------------------------

    /** Picture "/girl" + picture in a frame of palette colours, or the locked text. */
    public static void drawGallery(Graphics g, boolean repaint) {
        int[] palette = GameScreen.palette;
        // Advances every frame, so the frame colours cycle.
        frameTick = (frameTick + 1) % palette.length;
        if (repaint) {
            GfxUtil.setColor(g, 0);
            GfxUtil.fillRect(g, 0, 0, width, height);
        }
        GfxUtil.setFont(g, GameScreen.font);
        // Only unlocked pictures show. The rest draw the locked text, and only on a repaint.
        if (picture < unlocked) {
            // Keeps one image, loaded again only when picture changes.
            if (pictureLoaded != picture) {
                pictureImage = GfxUtil.loadImage("/girl" + picture);
                pictureLoaded = picture;
            }
            int w = pictureImage.getWidth();
            int h = pictureImage.getHeight();
            // Three outlines 1 to 3 px outside the picture, each in the next palette colour.
            for (int i = 1; i <= 3; i++) {
                GfxUtil.setColor(g, palette[(frameTick + i) % palette.length]);
                GfxUtil.drawRectOutline(g, (width - w) / 2 - i, (height - h) / 2 - i, w + 2 * i, h + 2 * i);
            }
            GfxUtil.drawImage(g, pictureImage, 0, 0, 3);
        } else if (repaint) {
            GfxUtil.setColor(g, 0xffffff);
            GfxUtil.drawString(g, Strings.text("glo"), 0, 0, 3);
        }
        if (repaint) {
            GfxUtil.setColor(g, 0xffffff);
            GfxUtil.drawString(g, (picture + 1) + "/" + GameScreen.girlCount, 0, 2, 1);
        }
    }

    /** Left and right browse the pictures; fire or a soft key goes back to the menu. */
    public static void galleryKey(int key) {
        if (KeyInput.isLeft(key) && picture > 0) {
            picture--;
        } else if (KeyInput.isRight(key) && picture < GameScreen.girlCount - 1) {
            picture++;
        } else if (KeyInput.isFire(key) || KeyInput.isSoftLeft(key) || KeyInput.isBack(key)) {
            // Drops the image on leaving. pictureLoaded -1 makes the next visit load it again.
            pictureImage = null;
            pictureLoaded = -1;
            GameScreen.returnToMenu();
            return;
        } else {
            return;
        }
        // Only a move repaints; other keys have returned above.
        GameScreen.repaintNeeded = true;
    }

    /** The gallery background over the box a sliding label leaves. */
    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        GfxUtil.setColor(g, 0);
        GfxUtil.fillRect(g, x, y, w, h);
    }
}
