/*
 * Runs the game's screens on a MIDP GameCanvas as a state machine keyed by the static int state.
 * The constructor starts a thread whose run first loads fonts, settings, strings, sound and save
 * slots while a splash progress bar is drawn. It then loops: take one latched key, tick Engine
 * during play, paint into the off-screen buffer and sleep out frameDelay. changeState is the only
 * method that assigns state; it clears the two corner soft-key labels, records the screen to go
 * back to, and passes states it does not own to Engine. Key handling and painting exclude each
 * other through the painting and busy flags, which are tested and claimed under a lock on the
 * class, and language, sound, vibrate and player name persist in the record Cfg.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * One canvas is expected: the constructor stores itself in the static instance, and the static
 * helpers reach repaint, commands and the display through it, so nearly all screen state lives in
 * static fields.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    /**
     * Screen that reenterState and the language menu return to; changeState stores the state being
     * left here, and selectSlot, showIntro and the name-entry submit overwrite it with 1 so those
     * paths lead back to the main menu.
     */
    private static int lastScreen = -1;
    private static Graphics graphics;
    /**
     * One-key latch between the system event thread and the game loop: keyPressed stores the
     * newest non-zero code and handleInput takes and zeroes it, so a second press before the loop
     * reads the first replaces it.
     */
    private static int pendingKey = 0;
    public static Init init;
    public static GameScreen instance;
    public static Thread thread;
    public static Font font;
    public static Font smallFont;
    public static SaveSlot[] slots;
    public static SaveSlot slot;
    public static Navigator navigator;
    public static SoundPlayer sound;
    public static Strings strings;
    public static int girlCount;
    public Display display;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Milliseconds one loop pass should last; run sleeps the remainder, and the play and gallery
     * screens copy Engine.nextDelay into it each frame.
     */
    private static int frameDelay = 80;
    private static int frameCount = 0;
    private static int loadProgress;
    /**
     * Sixteen grey levels that rise to white and fall back, indexed modulo 16 by the cycling
     * counters paletteTick, paletteIndex and marqueeIndex to make text shimmer.
     */
    public static final int[] palette = {
        0x202020, 0x404040, 0x606060, 0x808080, 0xa0a0a0, 0xc0c0c0, 0xe0e0e0, 0xf0f0f0, 0xffffff, 0xf0f0f0, 0xe0e0e0, 0xc0c0c0, 0xa0a0a0, 0x808080, 0x606060, 0x404040
    };
    public static StringBuffer textBuffer;
    public static int selectedIndex;
    private static int lastSelectedIndex;
    private static int listTop;
    /**
     * Stays -1 until the first language menu paint computes it, then keeps that value for the rest
     * of the run.
     */
    private static int rowSpacing = -1;
    public static byte[] menuItems;
    public static int lastSavedSlot;
    public static int musicId = -1;
    public static int textOffset;
    public static int textOffsetY;
    /**
     * Used as the cursor index into menuItems, not as a state number: moveCursor steps it,
     * paintScrollMenu highlights it, and changeState saves and restores it through savedState.
     */
    public static int nextState = 2;
    public static int savedState;
    public static int savedSlot;
    public static int slotIndex;
    private static int menuShown;
    private static String selectedLabel;
    private static String startLabel;
    private static String okLabel;
    private static String cancelLabel;
    public static Command okCommand;
    public static Command backCommand;
    private static int mode = 0;
    private static String topText;
    private static String bottomText;
    private static int topX;
    private static int topY;
    private static int topWidth;
    private static int topHeight;
    private static int bottomX;
    private static int bottomY;
    private static int bottomWidth;
    private static int bottomHeight;
    private static Image topImage;
    private static Image bottomImage;
    private static Image btsImage;
    private static int topImageOffset;
    private static int bottomImageOffset;
    private static int lineHeight;
    private static int spaceWidth;
    /**
     * Time of the first key on screens 2, 5, 30 and 40, or 0 when idle; 7.5 seconds after it,
     * paintMessage starts sliding the soft-key labels off the bottom.
     */
    private static long inputStart;
    /**
     * Pixels the labels have slid down; -1 means fully hidden, and setLabel or changeState put it
     * back to 0.
     */
    private static int scrollOffset;
    private static int state = 0;
    private static int loaded;
    /**
     * 1 while a paint pass owns the back buffer; handleInput leaves the key in the latch while it
     * is set, so the key is handled on a later loop pass rather than dropped.
     */
    private static int painting;
    /**
     * Set to 1 by pollPending to pause play: run stops calling Engine.tick and paint stops drawing
     * state 2 until changeState or resumeSlot clears it.
     */
    private static int pendingState;
    /**
     * Inverted flag: playSound only plays while it is 0, the menu label reads "off" when it is 1,
     * and the state-10 toggle flips it between the two and saves it.
     */
    public static int soundOn;
    private static int currentSound;
    public static int vibrateOn;
    public static int gameInProgress;
    private static int hasSettings;
    /**
     * Starts true so paint draws nothing until run has the screen size; handleInput also holds it
     * true while a key is dispatched, keeping paint out.
     */
    public static boolean busy = true;
    /**
     * Asks the current screen for a full redraw; each screen painter clears it after drawing
     * everything, and later frames redraw only the areas that change.
     */
    public static boolean repaintNeeded = true;
    private static Graphics backBuffer;
    private static int exitFlag;
    /**
     * Set when pollPending ran during a paint pass; paint then asks Engine for an event after
     * showing the frame.
     */
    private static int pendingMessage;
    private static Image splashTop;
    private static Image splashBottom;
    private static long splashStart;
    private static Image introImage;
    private static long introStart;
    public static Font bigFont;
    private static Image titleImage;
    private static String titleText;
    private static StringBuffer[] rowBuffers;
    private static int titleX;
    private static int titleY;
    private static int titleEndX;
    private static int paletteIndex;
    private static int listWidth;
    private static int listHeight;
    /**
     * Vertical offset of the score rows inside the list area; it starts at listBottom so the rows
     * rise in from below.
     */
    private static int scrollPos = -1;
    /**
     * 0 while the rows move up, 1 while they move back down; it also picks the direction the row
     * colours ripple.
     */
    private static int scrollDir;
    private static int rowHeight;
    private static int listX;
    private static int listY;
    private static int listBottom;
    private static int rowLength;
    /**
     * Length of the first row's detail text; later rows are padded on the left to it so the column
     * lines up.
     */
    private static int detailLength;
    /**
     * Set by handleNameKey and consumed by the next paintNameEntry, which stores the name.
     */
    private static int submitFlag;
    private static String charset;
    private static String hintText;
    private static String statusText;
    public static String playerName = "TINA";
    private static Font keyFont;
    /**
     * Zero-based row and slot index to paint with a red tint in the score list; set when a name is
     * submitted.
     */
    public static int highlightRow = -1;
    public static int highlightSlot = -1;
    private static int hintX;
    private static int statusX;
    private static int hintY;
    private static int statusY;
    private static int newScore;
    private static int cursorPos;
    private static int cursorIndex;
    /**
     * Five letters edited on the name screen, filled from playerName and padded with the first
     * charset character.
     */
    private static char[] nameChars;
    private static int charWidth;
    private static int charHeight;
    private static int charGap;
    private static int firstCharX;
    private static int charY;
    private static int charSize;
    /**
     * Animation counter shared by the name-entry arrows and the slot-list arrows; each painter
     * wraps it at its own limit.
     */
    private static int cursorPulse;
    public static int musicPending;
    public static Image titleArt;
    public static Image menuGirl;
    /**
     * moveCursor sets it so the next paintScrollMenu returns before clearing repaintNeeded.
     */
    public static int firstPaint = 1;

    private static int paletteTick;
    private static int settingsVersion;


    public GameScreen(Init init, Display display) {
        // false leaves key events flowing to keyPressed and keyReleased instead of suppressing
        // them for GameCanvas key-state polling.
        super(false);

        this.setFullScreenMode(true);

        instance = this;


        // Loaded here, before the thread starts, because paintSplash draws them while
        // loadResources is still running.
        splashTop = GfxUtil.loadImage("/de1.png");
        splashBottom = GfxUtil.loadImage("/de2.png");

        GfxUtil.setCanvas(this);

        KeyInput.attach(this);
        GameScreen.init = init;

        this.display = display;

        this.display.setCurrent(this);

        nameChars = new char[5];


        System.gc();
        // All loading and the frame loop run on this thread through run.
        thread = new Thread(this);

        thread.start();


    }

    public final void hideNotify() {
        // Display not visible anymore

        int n = -1;


        repaintNeeded = true;

        // Hidden during unpaused play: pollPending pauses the game and either returns an Engine
        // event state or opens the main menu and returns -1.
        if ((state == 2) && (pendingState == 0)) {
            n = pollPending();
            musicPending = 0;
        }
        KeyInput.pressed = 0;
        stopSound();
        if (n != -1) {
            changeState(n);
        }
    }

    /**
     * musicPending 1 tells the next menu or list paint to restart the music, since hideNotify
     * stopped it.
     */
    public final void showNotify() {
        // Display is visible

        int n = -1;

        repaintNeeded = true;
        // In play the same pause path runs; when hideNotify has already set pendingState,
        // pollPending goes straight to the main menu.
        if (state == 2) {
            n = pollPending();
        }

        musicPending = 1;


        KeyInput.pressed = 0;

        if (n != -1) {
            changeState(n);
        }

    }

    public final void paint(Graphics g)
    {

        frameCount++;

        // Cleared when an Engine draw call returns false; the soft-key labels are then not drawn
        // over that frame.
        boolean needsRepaint = true;

        // Once exit is requested a pass only releases the painting flag.
        if (exitFlag == 1) {
            painting = 0;
            return;
        }

        // painting guards against re-entry, because both the game thread and the system can call
        // paint; busy is true until run has the screen size and during key handling. The lock makes
        // the check and the claim one step, here and in handleInput.
        boolean claimed;
        synchronized (GameScreen.class) {
            if (claimed = (painting != 1 && !busy)) painting = 1;
        }
        if (claimed) {

            if (backBuffer == null) {
                backBuffer = getGraphics();
            }

            // All drawing goes to the GameCanvas off-screen buffer, whatever Graphics the system
            // passed; the end of this block shows it.
            Graphics shown = g;
            graphics = g = backBuffer;

            if (font != null) {
                GfxUtil.setFont(graphics, font);
            }

            // Every screen painter starts with the whole screen as clip; several narrow it for
            // partial redraws and restore it afterwards.
            graphics.setClip(0, 0, screenWidth, screenHeight);

            // -1 paints nothing, leaving the previous frame in the buffer.
            if (state == -1) {
                // do nothing
            } else if (state == 0) {

                paintSplash(graphics);

            } else if (state == 11) {

                paintIntro(graphics);

            } else if (state == 12) {

                paintLanguageMenu(graphics);

            } else if (state == 1) {

                // Restarts the menu music once after showNotify or a state change asked for it, if
                // sound is on.
                if ((musicPending == 1) && (soundOn == 0)) {
                    musicPending = 0;
                    playSound(musicId, 0);
                    repaintNeeded = true;
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                GfxUtil.setColor(graphics, 0x2C8BF4);
                GfxUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);

                // Title art is centred horizontally; on screens taller than 220 the menu layout
                // sits in a centred 220-pixel band, so a height of 320 puts the title at y 55,
                // otherwise it sits at y 5.
                paintRow(graphics, (screenWidth - titleArt.getWidth()) / 2,
                        (screenHeight > 220 ? ((screenHeight - 220) / 2 + 5) : 5),
                        titleArt.getWidth(), titleArt.getHeight(), titleArt,
                        0, 0, titleArt.getWidth(), titleArt.getHeight(), null, 0, 0);

                // The menu girl hangs from the bottom of that band, at the left edge of a centred
                // 208-pixel column.
                paintRow(graphics, (screenWidth > 208 ? (screenWidth - 208) / 2 : 0),
                        (screenHeight > 220 ? screenHeight - ((screenHeight - 220) / 2) : screenHeight) - menuGirl.getHeight(),
                        menuGirl.getWidth(), menuGirl.getHeight(), menuGirl,
                        0, 0, menuGirl.getWidth(), menuGirl.getHeight(),
                        null, 0, 0);

                // The menu column starts 10 pixels left of centre and 8 pixels below the title, is
                // 104 wide (half the screen on narrower screens) and runs to the band bottom;
                // itemCount caps the rows shown.
                paintScrollMenu(graphics,
                        menuItems,
                        (screenWidth / 2) - 10
                        + textOffset,
                        (screenHeight > 220 ? (((screenHeight - 220) / 2) + 5) : 5)
                        + titleArt.getHeight() + 8
                        + textOffsetY,
                        screenWidth > 208 ? 104 : screenWidth / 2,
                        screenHeight > 220
                        ? screenHeight - ((screenHeight - 220) / 2)
                        - ((((screenHeight - 220) / 2) + 5) + titleArt.getHeight() + 8)
                        : screenHeight - (5 + titleArt.getHeight() + 8 + 8),
                        0xADAD5E,
                        0x00FFFFFF, itemCount);

                // Advances the shimmer colour one step per menu frame, wrapping after 16.
                paletteTick++;
                paletteTick %= palette.length;
            } else if (state == 5) {

                paintHelp();

            } else if (state == 30) {

                paintGallery(graphics);

            } else if (state == 2) {

                // While paused by pollPending nothing is drawn for play, so the last frame stays
                // on screen.
                if (pendingState == 0) {
                    needsRepaint &= Engine.drawState(g, repaintNeeded);

                    // Tested again so the flag and frame delay are only taken over if the game is
                    // still in state 2 after drawing.
                    if (state == 2) {
                        repaintNeeded = false;
                        frameDelay = Engine.nextDelay;
                    }
                }

            } else if (state == 41) {

                paintNameEntry(graphics);

            } else if (state == 40) {

                paintSlotList(graphics);

            } else if (state == 7) {

                // Exit screen: blacks out the buffer on a full redraw and sets exitFlag, which
                // ends run's loop; later passes return at the exitFlag check.
                if (repaintNeeded) {
                    GfxUtil.setRgbColor(graphics, 0, 0, 0);
                    GfxUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                }

                exitFlag = 1;
                return;

            } else {

                // Every other state, including the engine-owned ones above 49, is drawn by Engine.
                needsRepaint &= Engine.drawScreen(g, state);

            }

            // Labels come last so they sit over whatever the screen drew.
            if (needsRepaint) {

                paintMessage(g, 0, topImageOffset);
                paintMessage(g, 1, bottomImageOffset);
            }

            // A paint from the system shows the buffer on its own Graphics: flushGraphics would
            // queue another system paint, and such a chain keeps painting at 1 and keys waiting.
            if (shown != backBuffer) {
                super.paint(shown);
            } else {
                flushGraphics();
            }

            // An Engine event deferred by pollPending is fetched only after the frame is shown,
            // and may switch state.
            if (pendingMessage == 1) {
                int n = Engine.pollEvent();
                pendingMessage = 0;
                if (n != -1) {
                    changeState(n);
                }
            }

            // Releases the claim so handleInput can dispatch the latched key.
            painting = 0;
        } else if (g != backBuffer) {
            // A paint from the system shows the off-screen buffer, as GameCanvas itself does.
            super.paint(g);
        }

    }

    public final void keyPressed(int key) {

        // While Engine reports stopped, presses are ignored entirely, though releases still reach
        // KeyInput.
        if (Engine.isStopped()) {
            return;
        }

        // KeyInput tracks held keys for polling; the latch drives the one-shot handlers in
        // handleInput.
        KeyInput.pressKey(key);

        if (key != 0) {
            pendingKey = key;
        }

    }

    public final void keyReleased(int key) {

        KeyInput.releaseKey(key);

    }

    public final void commandAction(Command c, Displayable d) {

        // Labels are compared by reference, and a match is replayed as a soft-key press so
        // commands take the same path as keys.
        if ((okCommand != null) && (okCommand.getLabel() == c.getLabel())) {
            instance.keyPressed(KeyInput.softLeftKey());
        } else if ((backCommand != null) && (backCommand.getLabel() == c.getLabel())) {
            instance.keyPressed(KeyInput.softRightKey());
        }
    }

    public final void sizeChanged(int width, int height) {

        // Engine is told first, then the cached size and a full redraw follow; values cached on
        // first paint, such as rowSpacing, are not recomputed here.
        Engine.setSize(width, height);

        screenWidth = width;
        screenHeight = height;

        repaintNeeded = true;

    }

    /**
     * btsImage is cut into three equal frames picked by offset 0, one third or two thirds of its
     * width. Screens 6, 40, 30, 5 and 2 put the first frame in the right corner while mode is 0;
     * the language and name screens put the third frame there, and the name screen also puts the
     * second frame in the left corner.
     */
    private static void refreshLabels() {
        if (((state == 6) || (state == 40)) || ((state == 30) || ((state == 5) || (state == 2)))) {
            if (mode == 0) {
                setLabel(startLabel, 1, btsImage, 0, btsImage.getWidth() / 3);
            }
        } else if ((state == 12) || (state == 41)) {
            setLabel(okLabel, 1, btsImage, (btsImage.getWidth() * 2) / 3, btsImage.getWidth() / 3);
        }
        if (state == 41) {
            setLabel(cancelLabel, 0, btsImage, btsImage.getWidth() / 3, btsImage.getWidth() / 3);
        }
    }

    /**
     * Position 0 is the bottom-left corner and 1 the bottom-right. A text label is its text width
     * plus one space wide, and when both corners hold text they share the wider width, e.g.
     * 30+4=34 against 40 gives both 40. An image label takes the given slice width, or the whole
     * image when width is 0, and the offset shifts the strip under that clip. Each call restarts
     * the slide-out timer.
     */
    private static void setLabel(String text, int position, Image image, int offset, int width) {
        int textWidth = 0;


        if (position == 0) {
            topText = text;
            topImage = image;
            if (topImage == null) {
                // With null text and null image the call returns before the geometry and slide-out
                // timer are touched.
                if (topText == null) {
                    return;
                }

                textWidth = GfxUtil.stringWidth(smallFont, topText);
                if (bottomText != null) {
                    topWidth = Math.max(textWidth + spaceWidth, bottomWidth);
                    if (bottomImage == null) {
                        bottomWidth = topWidth;
                        bottomX = screenWidth - bottomWidth;
                        bottomY = screenHeight - bottomHeight;
                    }
                } else {
                    topWidth = textWidth + spaceWidth;
                }
                topHeight = lineHeight;
            } else {
                topWidth = width != 0 ? width : topImage.getWidth();
                topHeight = topImage.getHeight();
                topImageOffset = offset;
            }
            topX = 0;
            topY = screenHeight - topHeight;
        } else if (position == 1) {
            bottomText = text;
            bottomImage = image;
            if (bottomImage == null) {
                if (bottomText == null) {
                    return;
                }

                textWidth = GfxUtil.stringWidth(smallFont, bottomText);
                if (topText != null) {
                    bottomWidth = Math.max(textWidth + spaceWidth, topWidth);
                    if (topImage == null) {
                        topWidth = bottomWidth;
                        topX = 0;
                        topY = screenHeight - topHeight;
                    }
                } else {
                    bottomWidth = textWidth + spaceWidth;
                }
                bottomHeight = lineHeight;
            } else {
                bottomWidth = width != 0 ? width : bottomImage.getWidth();
                bottomHeight = bottomImage.getHeight();
                bottomImageOffset = offset;
            }
            bottomX = screenWidth - bottomWidth;
            bottomY = screenHeight - bottomHeight;
        }

        inputStart = 0L;
        scrollOffset = 0;
    }

    private static void clearLabel(int position) {
        if (position == 0) {
            topText = null;
            topImage = null;
        } else if (position == 1) {
            bottomText = null;
            bottomImage = null;
        }
    }

    private static void paintMessage(Graphics g, int position, int imageOffset) {

        int textX = 0;
        int textY = 0;
        int textWidth = 0;
        int textHeight = 0;
        Image textImage = null;
        String text = null;
        int textCharWidth = -1;

        if (position == 0) {
            textX = topX;
            textY = topY;
            textWidth = topWidth;
            textHeight = topHeight;
            text = topText;
            textImage = topImage;
        } else {
            textX = bottomX;
            textY = bottomY;
            textWidth = bottomWidth;
            textHeight = bottomHeight;
            text = bottomText;
            textImage = bottomImage;
        }

        if (text == null && textImage == null) {
            return;
        }

        // Fully slid out; stays hidden until setLabel or changeState resets the offset to 0.
        if (scrollOffset < 0) {
            return;
        }

        if (inputStart != 0L) {
            // after 7.5 seconds the label slides out of the screen
            if (System.currentTimeMillis() - inputStart > 7500L) {
                // One pixel per 125 ms past 7.5 seconds, so 8.5 seconds gives 8 pixels.
                scrollOffset = (int) ((System.currentTimeMillis() - inputStart - 7500L) / 125L);
            }
            // Once the offset reaches the taller label's height both labels are gone and the timer
            // stops.
            if (scrollOffset >= Math.max(topHeight, bottomHeight)) {
                scrollOffset = -1;
                inputStart = 0L;
                return;
            }
        }

        if (text != null) {
            textCharWidth = GfxUtil.stringWidth(smallFont, text);
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // The box is drawn lower by the offset and the clip loses as many rows, so the label sinks
        // below the bottom edge.
        g.setClip(textX, textY + scrollOffset, textWidth, textHeight - scrollOffset);

        if (textImage != null) {
            // The image is shifted left by the frame offset so only the chosen third of btsImage
            // shows inside the clip.
            GfxUtil.drawImage(g, textImage, textX - imageOffset, textY + scrollOffset, 0);
        } else {
            // Text labels are a red rounded box with white text centred in it.
            GfxUtil.setColor(g, 0xff0000);
            GfxUtil.fillRoundRect(g, textX, textY + scrollOffset, textWidth, textHeight - scrollOffset, 5, 5);
            GfxUtil.setColor(g, 0xffffff);
            GfxUtil.setFont(g, smallFont);
            GfxUtil.drawString(g, text, textX
                    + ((textWidth - textCharWidth) / 2), scrollOffset + textY
                    + ((textHeight - lineHeight) / 2), 0);
        }

        // Restores the caller's clip, which paint had set to the whole screen.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void run() {
        long startTime = 0;
        long frameTime = 0;

        if (Engine.isStopped()) {
            return;
        }

        pendingMessage = 0;

        // Taken once; GameCanvas keeps drawing into this same off-screen buffer, and paint
        // redirects every pass to it.
        if (backBuffer == null) {
            backBuffer = getGraphics();
        }

        // This repaint finds busy still true, so paint only shows the buffer; the size is read
        // after it.
        repaint();
        serviceRepaints();

        screenWidth = getWidth();
        screenHeight = getHeight();

        Engine.setSize(screenWidth, screenHeight);

        // From here paint may draw, so the setProgress repaints during loadResources show the
        // splash bar.
        busy = false;

        loadResources();

        while (exitFlag == 0) {
            startTime = Engine.nowMillis();

            // KEY HANDLING
            handleInput();

            // FRAME HANDLING
            if ((state == 2) && (pendingState == 0)) {
                // Engine advances the game only during unpaused play.
                Engine.tick();
            }


            // Drawing Tick
            paint(backBuffer);

            // Sleeps out the rest of the frame, e.g. frameDelay 80 and a 30 ms pass sleep 50 ms; a
            // slower pass starts the next one at once.
            if ((frameTime = (Engine.nowMillis() - startTime)) < frameDelay) {
                try {
                    Thread.sleep(frameDelay - frameTime);
                } catch (Exception e) {
                }
            }
        }

        // After the loop ends the music stops, settings are written and the MIDlet is destroyed
        // through init.
        stopSound();

        saveSettings();

        init.destroyApp(false);
    }

    private static void handleInput() {

        int key;
        int stateOrResult = -1;

        // Taking the key and claiming busy share the lock with paint's claim, so a key is not
        // dispatched while a paint pass draws; if painting or busy, the key stays latched for the
        // next pass.
        synchronized (GameScreen.class) {
            if ((pendingKey == 0) || (painting == 1) || busy) {
                return;
            }

            key = pendingKey;
            pendingKey = 0;


            busy = true;
        }

        // The first key on these screens starts the label slide-out clock.
        if (((state == 2) || (state == 30) || (state == 40) || (state == 5)) && (inputStart == 0L)) {
            inputStart = System.currentTimeMillis();
        }


        switch (state) {

            case 0:
                onStartKey(key);
                break;
            case 1:
                moveCursor(key, menuItems, 0);
                break;
            case 2:
                gameKey(key);
                break;
            case 5:
                helpKey(key);
                break;
            // Any key on the exit screen ends the loop.
            case 7:
                exitFlag = 1;
                return;
            case 11:
                endIntro();
                break;
            case 12:
                handleLanguageKey(key);
                break;
            case 30:
                galleryKey(key);
                break;
            case 40:
                handleSlotListKey(key);
                break;
            case 41:
                handleNameKey(key);
                break;
            default:
                // Engine handles keys for its own states and returns a state to switch to, or -1.
                stateOrResult = Engine.keyInput(key);
                break;
        }

        if (stateOrResult > -1) {
            changeState(stateOrResult);
        }

        busy = false;

        // Outside play, KeyInput's held mask is reset after each dispatched key, so only the next
        // fresh press counts.
        if (state != 2) {
            KeyInput.pressed = 0;
        }
    }

    public static void setProgress(int progress) {
        // Progress only rises: lower values are ignored, so in loadResources 14 after 15 and 63
        // after 70 have no effect; values above 100 are capped.
        if (progress <= loadProgress) {
            return;
        }

        loadProgress = progress > 100 ? 100 : progress;

        // Forces a synchronous paint from the loading thread so the splash bar updates.
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void loadResources() {

        int fontSize, fontStyle, fontFace;

        // Runs once; loaded is set at the end.
        if (loaded == 1) {
            return;
        }

        settingsVersion = 0;

        // -2 as the current sound means nothing is remembered as playing.
        currentSound = -2;


        smallFont = GfxUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Font size follows the screen: both sides over 230 get large, over 120 medium, otherwise
        // small; bigFont is the monospace counterpart used by the score list.
        if ((screenHeight > 120) && (screenWidth > 120)) {
            if ((screenHeight > 230) && (screenWidth > 230)) {
                font = GfxUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                bigFont = GfxUtil.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
            } else {
                font = GfxUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                bigFont = GfxUtil.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            }

            // keyFont, used for the name-entry letters, is large bold on screens over 120 and
            // medium bold otherwise.
            fontSize = Font.SIZE_LARGE;
            fontStyle = Font.STYLE_BOLD;
            fontFace = Font.FACE_SYSTEM;
        } else {
            font = GfxUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            bigFont = GfxUtil.createFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            fontSize = Font.SIZE_MEDIUM;
            fontStyle = Font.STYLE_BOLD;
            fontFace = Font.FACE_SYSTEM;
        }

        keyFont = GfxUtil.createFont(fontFace, fontStyle, fontSize);

        setProgress(0);
        startLabel = "Stop";

        instance.setCommandListener(instance);

        setProgress(5);
        // Settings are read before the SoundPlayer exists so the stored sound flag can be applied
        // to it.
        hasSettings = loadSettings();

        setProgress(10);

        sound = new SoundPlayer(7);

        if ((hasSettings == 1) && (soundOn == 1)) {
            sound.setEnabled(true);
        }

        setProgress(15);

        setProgress(14);
        navigator = new Navigator(instance.display);

        setProgress(17);

        setProgress(21);


        // Four score slots named HiS0 to HiS3 with 10 entries each; slot defaults to the first.
        slots = new SaveSlot[4];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new SaveSlot("HiS" + i, 10);
        }
        slot = slots[0];

        setProgress(28);

        for (int i = 0; i < slots.length; i++) {

            // A slot with no entries becomes the current slot while Engine.initSave runs, so
            // initSave works on that slot; afterwards slot stays on the last empty one found, or
            // on slots[0].
            if (slots[i].count() == 0) {
                setProgress(35);

                GameScreen.slot = slots[i];

                Engine.initSave();
            }
        }
        setProgress(38);

        GfxUtil.loadBitmapFont("/font.png");

        GfxUtil.setBitmapFontEnabled(true);

        setProgress(42);
        new Preloader();

        textBuffer = new StringBuffer();

        strings = new Strings("/t");

        setProgress(49);

        // The stored language index is applied only while it is still inside the loaded list.
        if ((hasSettings == 1) && (selectedIndex < Strings.count())) {
            Strings.select((String) Strings.entries().elementAt(selectedIndex));
        }
        // Labels are reloaded in the chosen language, replacing the "Stop" placeholder set above.
        okLabel = Strings.text("mok");
        cancelLabel = Strings.text("mca");
        startLabel = Strings.text("m");
        setProgress(56);

        setProgress(59);
        setProgress(70);
        if (titleImage == null) {
            titleImage = GfxUtil.loadImage("/title.png");
        }

        setProgress(63);

        musicId = sound.load("/mm.mid");
        girlCount = GfxUtil.countImageFrames("/girl", 0, "");

        Engine.loadEngine();

        paletteTick = 0;

        // setLabel sizes text labels from these two metrics.
        spaceWidth = GfxUtil.charWidth(smallFont, ' ');
        lineHeight = GfxUtil.getFontHeight(smallFont);
        btsImage = GfxUtil.loadImage("/bts.png");
        introImage = GfxUtil.loadImage("/intro.png");


        setProgress(100);

        System.gc();

        // Marks loading as done for paintSplash, which leaves the splash one second later.
        splashStart = System.currentTimeMillis();

        // The menu music starts on its first paint.
        musicPending = 1;

        frameCount = 0;

        loaded = 1;



    }

    private static void changeState(int newState) {

        // Both flags are rebuilt on each call and acted on near the end.
        pendingReenter = 0;
        pendingMenu = 0;

        if (state == newState) {
            return;
        }

        // States above 49 come from engine screens opened from the menu; returning to the menu
        // restores the cursor saved on entry, before the block below overwrites savedState.
        // Leaving other screens resets the cursor to item 2 unless a game is in progress.
        if (state > 49 && newState == 1) {
            nextState = savedState;
        } else if (state > 6 && newState == 1 && gameInProgress == 0) {
            nextState = 2;
        }

        // When a screen is really left, it and the menu cursor are remembered, except for the
        // sound toggle 10 and the blank state -1.
        if (lastScreen != state) {
            if ((newState != 10) && (newState != -1)) {
                lastScreen = state;
                savedState = nextState;
            }
        }

        // 10 is a toggle, not a screen: it flips the sound, saves settings and returns with state
        // unchanged.
        if (newState == 10) {
            if (soundOn == 1) {
                soundOn = 0;
                sound.setEnabled(true);
                musicPending = 1;
            } else {
                soundOn = 1;
                sound.setEnabled(false);
                stopSound();
                musicPending = 0;
            }
            saveSettings();
            return;
        }

        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }

        // Both corner labels go; refreshLabels adds back the ones the new state uses.
        clearLabel(0);
        clearLabel(1);

        mode = 0;

        // Starting play from the main menu goes through the reenter path below, which calls
        // resumeSlot.
        if ((newState == 2) && (state == 1)) {
            pendingReenter = 1;
            pendingMenu = 1;
        } else {
            if (newState == 7) {
                stopSound();
            } else {
                if (newState == 1) {
                    initMenu();
                } else if (newState == 6) {
                    // State 6 resumes play: the slot comes from Engine, music stops,
                    // Engine.resumePlay runs, and the reenter path below turns the state into 2.
                    slotIndex = Engine.savedSlotIndex();
                    slot = slots[slotIndex];

                    stopSound();
                    Engine.resumePlay();

                    pendingReenter = 1;
                } else if (newState == 40) {
                    // An index outside 0 to 3 from Engine falls back to savedSlot.
                    slotIndex = Engine.savedSlotIndex();
                    if (slotIndex < 0 || slotIndex >= slots.length) {
                        slotIndex = savedSlot;
                    }
                    slot = slots[slotIndex];
                    // Music restarts except when arriving from name entry or the main menu.
                    if ((state != 41) && (state != 1)) {
                        musicPending = 1;
                    }

                    clearRows();

                } else if (newState == 41) {
                    enterNameScreen();
                } else if (newState == 12) {
                    prepareLanguageMenu();
                } else if (newState == 30) {
                    measureGallery();
                } else if (newState != 5 && newState != 11) {
                    if (state == 1) {
                        savedState = nextState;
                    }

                    newState = Engine.routeState(newState);
                    if (newState == 2) {
                        pendingReenter = 1;
                        pendingMenu = 1;
                    }
                }
            }
        }

        if (lastScreen != state) {
            if ((newState != 10) && (newState != -1)) {
                lastScreen = state;
                savedState = nextState;
            }
        }

        // The reenter path below can still override this with 2.
        state = newState;

        if (Engine.isNewState(newState)) {
            refreshLabels();
        }

        repaintNeeded = true;
        inputStart = 0L;
        scrollOffset = 0;

        // Reenter path: the menu item image is dropped, state becomes 2 whatever newState was, and
        // play is unpaused; when arriving from the menu the music stops and resumeSlot starts the
        // game.
        if (pendingReenter == 1) {
            pendingReenter = 0;
            releaseTitle();

            frameDelay = Engine.nextDelay;
            state = 2;

            if (Engine.isNewState(newState)) {
                refreshLabels();
            }

            pendingState = 0;

            if (pendingMenu == 1) {
                pendingMenu = 0;
                stopSound();
                resumeSlot();
            }
        }

        System.gc();
    }

    private static void resumeSlot() {

        // Takes the slot index Engine saved, starts play and marks a game in progress, which makes
        // menu item 6 visible.
        savedSlot = lastSavedSlot;


        slotIndex = Engine.savedSlotIndex();
        slot = slots[slotIndex];

        Engine.startPlay();

        pendingState = 0;

        gameInProgress = 1;
    }

    /**
     * Pauses play and picks where to go. The first call sets pendingState; outside a paint pass an
     * Engine event state is returned as is, inside one the poll is deferred to paint through
     * pendingMessage. With no event, or on a repeat call while already paused, the cursor is set
     * to 1 and the main menu opens, returning -1.
     */
    private static int pollPending() {
        int i;

        if (pendingState == 0) {
            pendingState = 1;

            if (painting == 1) {
                pendingMessage = 1;
            } else if ((i = Engine.pollEvent()) != -1) {
                return i;
            }
        }

        nextState = 1;
        changeState(1);
        return -1;

    }

    /**
     * Ends the game and picks the next screen: with newEntry and slot.slotValue(value) 0 the score
     * list opens directly; otherwise name entry opens with the cursor on the first letter and
     * charset cleared so paintNameEntry rebuilds its layout. With newEntry false the main menu
     * opens. lastScreen is set to 1 after the change so leaving those screens leads to the menu.
     */
    public static void selectSlot(boolean newEntry, int value) {

        clearLabel(0);
        clearLabel(1);

        gameInProgress = 0;
        nextState = 2;
        if (newEntry) {
            if (slot.slotValue(value) == 0) {

                changeState(40);
                lastScreen = 1;
                return;
            }
            cursorPos = 0;

            charset = null;
            submitFlag = 0;
            newScore = value;
            changeState(41);
            lastScreen = 1;
        } else {
            initMenu();
            changeState(1);
        }
    }

    private static void gameKey(int key) {

        Engine.gameKey(key);

    }

    public static void pollAndChange() {
        int poll = pollPending();
        if (poll != -1) {
            changeState(poll);
        }
    }

    /**
     * Leaves the splash: to the intro if its image loaded, else to the language menu when more
     * than one language exists and no valid choice was saved, else to the main menu. The splash
     * images are then released.
     */
    private static void showIntro() {
        if (introImage != null) {
            introStart = 0L;
            changeState(11);
        } else if ((Strings.count() > 1) && ((hasSettings != 1) || (selectedIndex >= Strings.count()))) {
            selectedIndex = Strings.index;

            changeState(12);

            lastScreen = 1;
            savedState = 2;
        } else {
            changeState(1);
        }
        splashTop = null;
        splashBottom = null;


        System.gc();

    }

    private static void onStartKey(int key) {

        // The left soft key quits from the splash; other keys skip it only once loading is done.
        if (KeyInput.isSoftLeft(key)) {
            stopSound();
            exitFlag = 1;
            return;
        }

        if (loaded == 1) {
            showIntro();
        }
    }

    private static final void paintSplash(Graphics g) {
        handleInput();

        GfxUtil.setColor(g, 0xffffff);

        int width = instance.getWidth();
        int height = instance.getHeight();

        // splashStart is 0 until loading ends, so the splash stays until then and one second more.
        if (splashStart != 0L && splashStart + 1000L < System.currentTimeMillis()) {
            showIntro();
            return;
        }

        GfxUtil.fillRect(g, 0, 0, width, height);

        if (splashTop != null && splashBottom != null) {
            // The two images stack with a 3-pixel gap, centred vertically as a pair.
            GfxUtil.drawImage(g, splashTop, 0, (height - (splashTop.getHeight() + splashBottom.getHeight() + 3)) / 2, Graphics.HCENTER);
            if (loadProgress != 0) {


                // The progress bar is the lower image uncovered from the centre outward: offset
                // pixels are whited out on each side, so width 100 at 40 percent shows the middle
                // 40 with 30 covered on either side.
                int offset = (splashBottom.getWidth() - ((splashBottom.getWidth() * loadProgress) / 100)) / 2;
                int y = (height - (splashTop.getHeight() + splashBottom.getHeight() + 3)) / 2 + splashTop.getHeight() + 3;
                int x = (width - splashBottom.getWidth()) / 2;

                GfxUtil.drawImage(g, splashBottom, x, y, 0);
                if (loadProgress < 100) {
                    GfxUtil.setColor(g, 0xffffff);
                    GfxUtil.fillRect(g, x, y, offset, splashBottom.getHeight());
                    GfxUtil.fillRect(g, x + splashBottom.getWidth() - offset, y, offset, splashBottom.getHeight());
                }
            }
        }
    }

    /**
     * Same choice as showIntro without the intro; lastScreen 1 makes leaving the language menu
     * lead to the main menu.
     */
    private static void skipIntro() {
        if ((Strings.count() > 1) && ((hasSettings != 1) || (selectedIndex >= Strings.count()))) {
            selectedIndex = Strings.index;

            changeState(12);

            lastScreen = 1;
            savedState = 2;
        } else {
            changeState(1);
        }

        introImage = null;

        System.gc();
    }

    private static void paintIntro(Graphics g) {

        // The first painted frame stamps the start; after 3 seconds, or with no image, the intro
        // is left.
        if (introStart == 0L) {
            introStart = System.currentTimeMillis();
        }
        if ((introImage == null) || (introStart != 0L && introStart + 3000L < System.currentTimeMillis())) {
            skipIntro();

        } else {
            if (repaintNeeded) {
                repaintNeeded = false;
                GfxUtil.setColor(g, 0xffffff);
                GfxUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
            }
            GfxUtil.drawImage(g, introImage, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void endIntro() {
        skipIntro();
    }

    /**
     * A character missing from charset maps to index 0, so the next up or down key replaces it
     * with a neighbour of the first charset character.
     */
    private static int indexOfChar(char ch) {


        for (int i = 0; i < charset.length(); i++) {
            if (charset.charAt(i) == ch) {
                return i;
            }
        }
        return 0;

    }

    /**
     * Shared backdrop for the name and score screens; the painters clip it to the area they
     * redraw.
     */
    private static void paintBackground(Graphics g) {
        GfxUtil.setColor(g, 0x6EB2FD);
        GfxUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
        if (titleImage != null) {
            GfxUtil.drawImage(g, titleImage, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void enterNameScreen() {

        musicPending = 1;
        cursorPulse = 2;

        slotIndex = Engine.savedSlotIndex();
        slot = slots[slotIndex];
    }

    private static void paintNameEntry(Graphics g) {
        GfxUtil.setFont(g, keyFont);

        // Built once per name entry, because selectSlot clears charset before opening it.
        if (charset == null) {
            charset = Strings.text("sch");
            hintText = Strings.text("sti");
            statusText = Strings.text("sgr") + " " + slot.slotValue(newScore);


            int i = 0;
            for (; i < nameChars.length && i < playerName.length(); i++) {
                nameChars[i] = playerName.charAt(i);
            }

            for (; i < nameChars.length; i++) {
                nameChars[i] = charset.charAt(0);
            }
            cursorIndex = indexOfChar(nameChars[0]);

            charWidth = 0;
            // Each cell is as wide as the widest charset glyph, rounded up to even so half-widths
            // stay whole.
            for (i = 0; i < charset.length(); i++) {
                int t = GfxUtil.charWidth(keyFont, charset.charAt(i));
                if (charWidth < t) {
                    charWidth = t;
                }
            }

            if ((charWidth & 1) != 0) {
                charWidth++;
            }
            charHeight = GfxUtil.getFontHeight(keyFont);
            charSize = charWidth;
            charSize &= ~1;
            // Spare width after seven cells (five letters plus one each side) is shared by the
            // four gaps and capped at a cell width; width 176 and cell 12 leave 92, 23 per gap,
            // capped to 12, so the row starts at (176-60-48)/2 = 34.
            charGap = (screenWidth - charWidth * (nameChars.length + 2));
            if (charGap > 0) {
                charGap /= (nameChars.length - 1);
                if (charGap > charWidth) {
                    charGap = charWidth;
                }
            } else {
                charGap = 0;
            }

            firstCharX = (screenWidth - charWidth * nameChars.length - charGap * (nameChars.length - 1)) / 2;

            hintX = (screenWidth - GfxUtil.stringWidth(font, hintText)) / 2;
            statusX = (screenWidth - GfxUtil.stringWidth(font, statusText)) / 2;

            // Letters sit at two thirds of the height; the hint and status lines are spaced in the
            // area above.
            charY = screenHeight * 2 / 3;

            hintY = (charY - charHeight - charHeight) / 2;
            statusY = hintY + (charY - hintY - charHeight) / 2;
        }

        // Submit is handled in paint rather than the key handler; the name is saved to settings
        // and to the slot with newScore, and the list opens with the new row highlighted.
        if (submitFlag == 1) {
            submitFlag = 0;

            // slotValue of the score gives a one-based rank, stored zero-based so the list
            // highlights the new row.
            int rank = slot.slotValue(newScore);

            highlightRow = rank - 1;
            highlightSlot = slotIndex;

            playerName = new String(nameChars);

            saveSettings();

            slot.setName(playerName.trim(), newScore);
            slot.commit();

            changeState(40);
            lastScreen = 1;
            savedState = 2;
            return;
        }

        int x = 0;
        int y = 0;
        int w = screenWidth;
        int h = screenHeight;

        // The first frame redraws everything and starts music; later frames redraw only the band
        // from two rows above the letters to below the lower arrows, one cell wider on each side.
        if (repaintNeeded) {
            if (musicPending == 1) {
                musicPending = 0;
                playSound(musicId, 0);
            }
            repaintNeeded = false;
        } else {

            x = firstCharX - charWidth;
            y = charY - charHeight - charHeight;
            w = charWidth * (nameChars.length + 2) + (nameChars.length - 1) * charGap;
            h = 3 * charHeight + charHeight + charHeight;
        }

        g.setClip(x, y, w, h);

        paintBackground(g);

        for (int i = 0; i < nameChars.length; i++) {

            int letterOffset = 1 + ((charWidth - GfxUtil.charWidth(keyFont, nameChars[i])) / 2);

            GfxUtil.setColor(g, 0xffffff);
            GfxUtil.drawChar(g, nameChars[i], firstCharX + i * (charWidth + charGap) + letterOffset, charY, 128);
        }

        if (++paletteIndex >= palette.length) {
            paletteIndex = 0;
        }

        GfxUtil.setFont(g, font);
        GfxUtil.drawString(g, hintText, hintX, hintY, 128);
        GfxUtil.drawString(g, statusText, statusX, statusY, 128);

        GfxUtil.setFont(g, keyFont);

        // The arrows bounce between 2 pixels and a quarter of the cell plus 2 away from the
        // letter.
        if (cursorPulse++ >= charSize / 4 + 2) {
            cursorPulse = 2;
        }
        int letterOffset = 1 + ((charWidth - GfxUtil.charWidth(keyFont, nameChars[cursorPos])) / 2);

        int cOffset = firstCharX + cursorPos * (charWidth + charGap);
        // arrows above and below the selected letter
        for (int i = -1; i < 2; i++) {
            // Each pass draws the chevron pair one pixel further right, giving three-pixel-thick
            // arrows.
            g.drawLine(cOffset + i, charY - cursorPulse, cOffset + charSize / 2 + i, charY - cursorPulse - charSize / 2);
            g.drawLine(cOffset + charSize / 2 + i, charY - cursorPulse - charSize / 2, cOffset + charSize + i, charY - cursorPulse);

            g.drawLine(cOffset + i, charY + cursorPulse + charHeight, cOffset + charSize / 2 + i, charY + cursorPulse + charHeight + charSize / 2);
            g.drawLine(cOffset + charSize / 2 + i, charY + cursorPulse + charHeight + charSize / 2, cOffset + charSize + i, charY + cursorPulse + charHeight);
        }
        // The selected letter is drawn again last so it stays on top of the arrows.
        GfxUtil.drawChar(g, nameChars[cursorPos], cOffset + letterOffset, charY, 128);

    }

    private static void handleNameKey(int key) {
        // Back leaves for the main menu without storing the name.
        if (KeyInput.isBack(key)) {
            changeState(1);
            return;
        } else if ((KeyInput.isLeft(key))) {
            // Left and right stop at the ends and reload cursorIndex from the letter now under the
            // cursor.
            if (cursorPos > 0) {
                cursorPos--;
            }
            cursorIndex = indexOfChar(nameChars[cursorPos]);
            return;
        } else if ((KeyInput.isRight(key))) {
            if (++cursorPos >= nameChars.length) {
                cursorPos = nameChars.length - 1;
            }
            cursorIndex = indexOfChar(nameChars[cursorPos]);
            return;
        } else if ((KeyInput.isDown(key))) {
            // Down steps back through charset and Up forward, each wrapping, e.g. with 27
            // characters Down from 0 gives 26.
            cursorIndex = ((cursorIndex > 0) ? cursorIndex : charset.length()) - 1;
            nameChars[cursorPos] = charset.charAt(cursorIndex);
        } else if ((KeyInput.isUp(key))) {
            if (++cursorIndex >= charset.length()) {
                cursorIndex = 0;
            }

            nameChars[cursorPos] = charset.charAt(cursorIndex);
        } else if ((KeyInput.isSoftLeft(key)) || (KeyInput.isFire(key))) {
            // The store itself is done by the next paintNameEntry.
            submitFlag = 1;
        }
    }

    private static void clearRows() {
        rowBuffers = null;
    }

    private static void paintSlotList(Graphics g) {

        // While labels slide, every frame is a full redraw so the sinking label leaves no trace.
        if ((scrollOffset > 0) && (inputStart != 0L)) {
            repaintNeeded = true;
        }
        GfxUtil.setFont(g, bigFont);

        // Rows are built once per slot; handleSlotListKey and clearRows drop them to force a
        // rebuild.
        if (rowBuffers == null) {
            detailLength = -1;
            scrollDir = 0;

            StringBuffer first = new StringBuffer(16);
            StringBuffer secondStringBuffer = new StringBuffer(16);

            rowBuffers = new StringBuffer[slot.count()];
            for (int i = 0; i < rowBuffers.length; i++) {
                rowBuffers[i] = new StringBuffer(20);
            }

            for (int i = 1; i <= slot.count(); i++) {
                first.setLength(0);
                first.append(slot.label(i));

                // The label is padded or cut to exactly five characters, so the detail part always
                // starts at index 5.
                for (int e = first.length(); e < 5; e++) {
                    first.append(' ');
                }

                first.setLength(5);

                secondStringBuffer.setLength(0);
                secondStringBuffer.append(slot.detail(i));

                if (detailLength == -1) {
                    detailLength = secondStringBuffer.length();
                } else {
                    for (int e = secondStringBuffer.length(); e < detailLength; e++) {
                        secondStringBuffer.insert(0, ' ');
                    }
                }

                rowBuffers[i - 1].append((Object) first).append((Object) secondStringBuffer);
            }

            titleText = Strings.text("mmo" + slotIndex);
            titleX = (screenWidth - GfxUtil.stringWidth(bigFont, titleText)) / 2;
            titleEndX = titleX + GfxUtil.stringWidth(bigFont, titleText);
            rowHeight = GfxUtil.getFontHeight(bigFont);

            listHeight = rowBuffers.length * rowHeight;
            listWidth = screenWidth - 14;
            listX = (screenWidth - listWidth) / 2;
            rowLength = rowBuffers[0].length();

            // Three font rows above the list are left for the title; listBottom is the list area
            // height, leaving one more row at the bottom.
            listY = 3 * rowHeight;
            listBottom = screenHeight - listY - rowHeight;

            // Rows become 1.5 font heights, then grow to fill the area when they fit, e.g. an area
            // of 200 with 4 rows of 24 (96) gives 24 + 103/4 = 49.
            rowHeight = rowHeight + (rowHeight / 2);
            listHeight = rowBuffers.length * rowHeight;

            if (listHeight < listBottom) {
                rowHeight += ((listBottom - listHeight - 1) / rowBuffers.length);
                listHeight = rowBuffers.length * rowHeight;
            }

            scrollPos = listBottom;
            titleY = (listY - rowHeight) / 2;

            if (titleY <= 0) {
                titleY = 1;
            }

        }

        // Partial frames clip to the list area so only the rows are repainted over the backdrop.
        if (!repaintNeeded && ((scrollOffset <= 0) || (inputStart == 0L))) {
            g.setClip(0, listY - 1, screenWidth, listBottom + 1);
            paintBackground(g);
        } else {
            if (musicPending == 1) {
                musicPending = 0;
                playSound(musicId, 0);
            }
            repaintNeeded = false;

            g.setClip(0, 0, screenWidth, screenHeight);
            paintBackground(g);
            g.setClip(0, listY - 1, screenWidth, listBottom + 1);
        }

        if (++paletteIndex >= palette.length) {
            paletteIndex = 0;
        }

        // Bounce scroll, one pixel per frame: rows rise from the bottom; a list that fits stops at
        // the top and stays, a taller list rises until its end reaches the area bottom (listBottom
        // - listHeight), falls back to 0, and rises again.
        if (scrollDir == 0) {
            if ((listBottom - listHeight) > 0) {
                if (--scrollPos <= 0) {
                    scrollDir ^= 1;
                }
            } else {
                if (--scrollPos < (listBottom - listHeight)) {
                    scrollDir ^= 1;
                }
            }
        } else {
            if ((listBottom - listHeight) < 0) {
                if (++scrollPos >= 0) {
                    scrollDir ^= 1;
                }
            }
        }

        int paletteI = paletteIndex;
        for (int i = 0; i < rowBuffers.length; i++) {

            int y = scrollPos + listY + i * rowHeight;
            // Rows wholly above or below the area are skipped.
            if ((listY > y + rowHeight) || (listY + listBottom < y)) {
                continue;
            }


            String row = rowBuffers[i].toString();
            // Each row's colour is one step on from the row above, so shades ripple through the
            // list in the scroll direction.
            if (scrollDir == 0) {
                if (--paletteI < 0) {
                    paletteI = palette.length - 1;
                }
            } else {
                if (++paletteI >= palette.length) {
                    paletteI = 0;
                }
            }

            int start;
            // Leading spaces of the detail are skipped so the text can be right-aligned at the
            // list's right edge.
            for (start = rowLength - detailLength; start < detailLength && row.charAt(start) == ' '; start++) {
            }

            // The new row has its red channel forced to f0 over the grey.
            if ((i == highlightRow) && (highlightSlot == slotIndex)) {
                GfxUtil.setColor(g, 0xf00000 | palette[paletteI]);
            } else {
                GfxUtil.setColor(g, palette[paletteI]);
            }

            GfxUtil.drawSubstring(g, row, 0, 5, listX, y, 0);

            GfxUtil.drawSubstring(g, row, start, row.length() - start, listX + listWidth - GfxUtil.stringWidth(bigFont,
                    row.substring(start)), y, 0);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // The side arrows bounce outward by up to one '>' width.
        if (cursorPulse++ >= GfxUtil.charWidth(bigFont, '>')) {
            cursorPulse = 0;
        }
        // The title strip is repainted each frame because the list clip leaves it out.
        g.setClip(0, titleY, screenWidth, GfxUtil.getFontHeight(bigFont));
        paintBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);

        GfxUtil.setColor(g, palette[paletteIndex]);
        GfxUtil.drawString(g, titleText, titleX, titleY, 128);


        // Arrows show only toward slots that exist in that direction.
        if (slotIndex > 0) {
            GfxUtil.drawChar(g, '<', titleX - GfxUtil.charWidth(bigFont, '<') - 3 - cursorPulse, titleY, 128);
        }

        if (slotIndex < slots.length - 1) {
            GfxUtil.drawChar(g, '>', titleEndX + 3 + cursorPulse, titleY, 128);
        }

    }

    private static void handleSlotListKey(int key) {

        // Back, left soft and fire all return to the menu and drop the rows.
        if (KeyInput.isBack(key) || KeyInput.isSoftLeft(key) || KeyInput.isFire(key)) {
            changeState(1);
            rowBuffers = null;
            System.gc();
            return;
        }

        // Left and right change slot within 0 to 3 and force a full redraw; other keys are
        // ignored.
        if (KeyInput.isLeft(key)) {
            if (slotIndex <= 0)
            {
                return;
            }
            repaintNeeded = true;
            slotIndex--;

        } else if (KeyInput.isRight(key)) {
            if (slotIndex + 1 >= slots.length)
            {
                return;
            }

            repaintNeeded = true;

            slotIndex++;

        } else {
            return;
        }

        slot = slots[slotIndex];
        rowBuffers = null;

    }

    private static void paintHelp() {

        // As in the score list, sliding labels force full redraws.
        if ((scrollOffset > 0) && (inputStart != 0L)) {
            repaintNeeded = true;
        }

        Engine.drawHelp(graphics);

        repaintNeeded = false;
    }

    public static void reenterState() {
        changeState(lastScreen);
    }

    private static void helpKey(int key) {

        Engine.helpKey(key);

    }

    private static void prepareLanguageMenu() {
        // Before any language is chosen, the confirm label falls back to Ok.
        if (Strings.selected() == null) {
            okLabel = "Ok";
        }

        marqueeCharWidth = GfxUtil.charWidth(font, '+');

    }

    private static void handleLanguageKey(int key) {

        // Up and down move the highlight and stop at the first and last entries.
        if ((KeyInput.isUp(key))) {
            if (selectedIndex > 0)
            {
                selectedIndex--;
            } else {
                return;
            }
        } else if ((KeyInput.isDown(key))) {
            if (++selectedIndex >= Strings.count()) {
                selectedIndex = Strings.count() - 1;
            } else {
                return;
            }
        } else if (!KeyInput.isBack(key) && !KeyInput.isFire(key) && !KeyInput.isSoftLeft(key)) {
            return;
        } else {
            // Confirming selects the language only when nothing was saved yet, nothing is selected
            // or the choice differs, then reloads the three labels and saves.
            if ((hasSettings == 0) || (Strings.selected() == null) || (Strings.selected().compareTo((String) Strings.entries().elementAt(selectedIndex)) != 0)) {
                Strings.select((String) Strings.entries().elementAt(selectedIndex));
                startLabel = Strings.text("m");
                okLabel = Strings.text("mok");
                cancelLabel = Strings.text("mca");
                saveSettings();
            }

            // Entered from an engine screen (49 or above) it returns there and restores the menu
            // cursor; otherwise it goes to the main menu.
            if (lastScreen >= 49) {
                changeState(lastScreen);
                nextState = savedState;
            } else {
                changeState(1);
            }
        }
    }

    private static void paintLanguageMenu(Graphics g) {

        // Full redraw on request, on a new selection, or while labels slide.
        if ((repaintNeeded) || (selectedIndex != lastSelectedIndex) || ((scrollOffset > 0) && (inputStart != 0))) {
            int menuHeight = GfxUtil.getFontHeight(GfxUtil.getFont(g));

            Vector languages = Strings.entries();
            int count = Strings.count();
            lastSelectedIndex = selectedIndex;

            repaintNeeded = false;

            if (rowSpacing < 0) {

                // Computed once as the spare height split among the gaps and clamped between 0 and
                // one font height; height 208, font 16 and 4 entries give (208-64)/3 = 48, clamped
                // to 16, and listTop (208-64-48)/2 = 48.
                rowSpacing = (screenHeight - menuHeight * count) / (count - 1);

                if (rowSpacing > menuHeight) {
                    rowSpacing = menuHeight;
                } else if (rowSpacing < 0) {
                    rowSpacing = 0;
                }
            }

            listTop = (screenHeight - menuHeight * count - (count - 1) * rowSpacing) / 2;
            if (listTop < 0) {
                listTop = 0;
            }

            GfxUtil.setColor(g, 0);
            GfxUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
            GfxUtil.setColor(g, 0xffffff);
            for (int i = 0; i < count; i++) {

                String currentLabel = (String) languages.elementAt(i);
                if (i == selectedIndex) {
                    paintMarquee(g, 1, '+', '+', listTop + i * (menuHeight + rowSpacing), marqueeCharWidth / 2, currentLabel, palette, true, 1, screenWidth, 0);
                    selectedLabel = currentLabel;
                }

                GfxUtil.setColor(g, 0xffffff);
                GfxUtil.drawString(g, currentLabel, 0, listTop + i * (menuHeight + rowSpacing), 129);
            }

            // Moved to the selected row, which each later frame redraws in the cycling colour.
            listTop += selectedIndex * (menuHeight + rowSpacing);
        }

        paletteTick++;
        paletteTick %= palette.length;
        GfxUtil.setColor(g, palette[paletteTick]);
        GfxUtil.drawString(g, selectedLabel, 0, listTop, 129);

        // align 0 reuses marqueeX from the full redraw's call above, which centred on the same
        // label.
        paintMarquee(g, 1, '+', '+', listTop, marqueeCharWidth / 2, selectedLabel, palette, true, 0, screenWidth, 0);

    }

    private static void measureGallery() {

        // The first girl image is loaded only to read its height and is dropped again.
        girlHeight = 0;
        if (girlImage == null) {
            girlImage = GfxUtil.loadImage("/girl0");
        }

        if (girlImage != null) {
            girlHeight = girlImage.getHeight();
            girlImage = null;
        }

        if (girlHeight > 0) {
            // Computed only while girlOffset is 0 or less: 6, at most the palette length, then
            // shrunk so twice the offset fits beside girlMargin across and beside the image height
            // down.
            if (girlOffset <= 0) {
                girlOffset = 6;
                if (girlOffset > palette.length) {
                    girlOffset = (byte) palette.length;
                }

                if (girlOffset * 2 > screenWidth - girlMargin) {
                    girlOffset = (byte) ((screenWidth - girlMargin - 2) / 2);
                }
                if (girlOffset * 2 > screenHeight - girlHeight) {
                    girlOffset = (byte) ((screenHeight - girlHeight - 2) / 2);
                }
            }
        }

    }

    private static final void paintGallery(Graphics g) {

        Engine.drawGallery(g, repaintNeeded);

        // On partial frames with a sliding label, Engine redraws the box behind the right-hand
        // label so the sinking label leaves no trace.
        if ((!repaintNeeded) && (scrollOffset > 0) && (inputStart != 0)) {
            Engine.drawBox(g, bottomX, bottomY, bottomWidth, bottomHeight);
        }

        if (state == 30) {
            repaintNeeded = false;
        }
        frameDelay = Engine.nextDelay;
    }

    public static void returnToMenu() {
        changeState(1);
    }

    private static void galleryKey(int key) {

        Engine.galleryKey(key);

    }

    private static void setMenuItems(byte[] items) {
        menuItems = items;
        itemCount = 0;
        for (int i = 0; i < menuItems.length; i++) {
            // An item shows when it is non-negative, item 6 only while a game is in progress and
            // item 12 only with more than one language; itemCount caps the rows paintScrollMenu
            // draws.
            if (menuItems[i] >= 0 && (menuItems[i] != 6 || gameInProgress != 0) && (menuItems[i] != 12 || Strings.count() > 1)) {
                itemCount++;
            }
        }
    }

    private static void initMenu() {
        clearLabel(0);
        clearLabel(1);

        marqueeCharWidth = Math.max(GfxUtil.charWidth(font, '+'), GfxUtil.charWidth(font, ' '));

        // Menu music is requested when coming from play or from a state below 1.
        if (state == 2 || state < 1 && menuShown == 0) {
            musicPending = 1;
        }

        // The -1 at each end is a boundary that moveCursor wraps at and the drawing loop skips;
        // seven items show with no game in progress, eight with one.
        setMenuItems(new byte[]{-1, 6, 3, 4, 30, 50, 5, 40, 7, -1});

        // Images load lazily; releaseTitle drops the item image during play and this reloads it.
        if (itemImage == null) {
            itemImage = GfxUtil.loadImage("/item.png");
        }
        if (titleArt == null) {
            titleArt = GfxUtil.loadImage("/title.png");
        }
        if (menuGirl == null) {
            menuGirl = GfxUtil.loadImage("/menugirl.png");
        }
    }

    private static void releaseTitle() {
        itemImage = null;
        System.gc();
    }

    public static void paintScrollMenu(Graphics g, byte[] items, int x, int y, int width, int height, int color, int selectedColor, int maxVisible) {
        int available = height == 0 ? screenHeight - y : height;
        int itemHeight = itemImage.getHeight();

        int visible;
        // Rows shrink from maxVisible until they fit, e.g. 150 pixels with 20-pixel items and 8
        // wanted gives 7.
        for (visible = maxVisible; visible * itemHeight > available; visible--) {
        }

        // The spare height goes evenly between rows and the block is centred: 150-140 over 6 gaps
        // gives 1, and top is y + 2.
        int gap = visible > 1 ? (available - visible * itemHeight) / (visible - 1) : 0;
        int top = y + (available - (visible * itemHeight + (visible - 1) * gap)) / 2;

        int following = 0;
        int index = 0;

        // With one row only the selected item shows; index starts just before nextState, as the
        // loop below moves it forward onto the first visible item.
        if (visible == 1) {
            index = nextState - 1;
        } else if (visible != maxVisible) {
            // not all items fit: find the first shown item so the selection stays near the middle
            for (int i = nextState + 1; i < items.length; i++) {
                if (items[i] >= 0 && (items[i] != 6 || gameInProgress != 0) && (items[i] != 12 || Strings.count() > 1)) {
                    following++;
                }
            }

            // following counts shown items after the cursor; the cursor normally gets visible/2
            // items after it, and near the end shift moves the window up. before counts shown
            // items to walk back, cursor included: 5 rows with 1 item after give shift 1 and
            // before 3, so three items above, the cursor and one below.
            int shift = following < visible - visible / 2 ? visible / 2 - following : 0;
            int before = shift + (visible - visible / 2 - 1);
            for (int i = nextState; i >= 0; i--) {
                if (items[i] >= 0 && (items[i] != 6 || gameInProgress != 0) && (items[i] != 12 || Strings.count() > 1)) {
                    if (before == 0) {
                        index = i - 1;
                        break;
                    }
                    before--;
                }
            }
        }

        Engine.prepareMenu(g);

        for (int row = 0; row < visible; row++) {
            do {
                // Each row advances to the next shown item; the first step from the start index
                // lands on the first row's item.
                index++;
            } while (items[index] < 0 || items[index] == 6 && gameInProgress == 0 || items[index] == 12 && Strings.count() <= 1);

            Image image = itemImage;
            int textColor = index == nextState ? selectedColor : color;

            if (image != null) {
                drawMenuItem(g, image, x + (width - image.getWidth()) / 2, top + row * (gap + itemHeight), 0, 0, 0, itemHeight,
                        itemLabel(items[index]), font, textColor, 133);
            } else {
                GfxUtil.setFont(g, font);
                GfxUtil.setColor(g, textColor);
                GfxUtil.drawString(g, itemLabel(items[index]), x + width / 2, top + row * (gap + itemHeight), 133);
            }

            // Marquee glyphs frame the selected item.
            if (index == nextState) {
                paintMarquee(g, 1, '+', ' ', top + row * (gap + itemHeight), 6, itemLabel(items[index]), palette, false, 1, width, x);
            }
        }

        // After a cursor move repaintNeeded is left set for one more frame.
        if (firstPaint == 1) {
            firstPaint = 0;
            return;
        }

        repaintNeeded = false;
    }

    private static void drawMenuItem(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, String text,
            Font textFont, int color, int anchor) {
        // A width or height of 0 or less means the whole image; the text is centred vertically on
        // the item, and horizontally too when anchor bit 1 is set.
        if (width <= 0) {
            width = image.getWidth();
        }
        if (height <= 0) {
            height = image.getHeight();
        }

        g.setClip(x, y, width, height);
        GfxUtil.drawImage(g, image, x - srcX, y - srcY, 0);

        GfxUtil.setFont(g, textFont);
        GfxUtil.setColor(g, color);

        if ((anchor & 1) != 0) {
            x += width / 2;
        }

        int textY = y + height / 2;

        g.setClip(0, 0, screenWidth, screenHeight);
        GfxUtil.drawString(g, text, x, textY, anchor | 2);
    }

    public static void paintRow(Graphics g, int x, int y, int width, int height, Image image, int srcX, int srcY, int imageWidth, int imageHeight,
            String text, int color, int gap) {
        GfxUtil.setColor(g, color);

        // With no text the image is centred in the box, width 0 meaning the screen width. With
        // text and width 0, image, gap and text are centred as a group, the text right-aligned to
        // the box and vertically centred on the image. With no image only the text is drawn.
        if (image != null) {
            if (imageWidth == 0) {
                imageWidth = image.getWidth();
            }
            if (imageHeight == 0) {
                imageHeight = image.getHeight();
            }
            if (height == 0) {
                height = imageHeight;
            }

            if (text == null) {
                if (width == 0) {
                    width = screenWidth;
                }
                g.setClip(x + (width - imageWidth) / 2, y + (height - imageHeight) / 2, imageWidth, imageHeight);
                GfxUtil.drawImage(g, image, x + (width - imageWidth) / 2, y + (height - imageHeight) / 2, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                return;
            }

            if (width == 0) {
                width = imageWidth + gap + GfxUtil.stringWidth(font, text);
                x += (screenWidth - width) / 2;
            }

            g.setClip(x, y, imageWidth, imageHeight);
            GfxUtil.drawImage(g, image, x - srcX, y - srcY, 0);
            g.setClip(0, 0, screenWidth, screenHeight);

            GfxUtil.drawString(g, text, x + width - GfxUtil.stringWidth(font, text), y + imageHeight / 2, 134);
        } else {
            if (text == null) {
                return;
            }

            GfxUtil.drawString(g, text, x, y, 135);
        }
    }

    private static void moveCursor(int key, byte[] options, int dir) {
        firstPaint = 1;

        // Down, or Right when dir is 1, steps forward past negative entries and, on the main menu,
        // hidden items; the last index wraps to 0 before stepping on. With no game, Down from item
        // 7 at index 8 passes 9 and 0, skips item 6 at index 1 and stops on index 2.
        if ((KeyInput.isDown(key)) || ((dir == 1) && (KeyInput.isRight(key)))) {
            do {
                if (options[++nextState] >= 0) {
                    if (!(((state == 1) && (options[nextState] == 6) && (gameInProgress == 0)) || ((state == 1) && (options[nextState] == 12) && (Strings.count() <= 1)))) {
                        break;
                    }
                }
                if (nextState == options.length - 1) {
                    nextState = 0;
                }
            } while (true);
        } else if ((KeyInput.isUp(key)) || ((dir == 1) && (KeyInput.isLeft(key)))) {
            // Up mirrors it, wrapping from index 0 to the end.
            do {
                if (options[--nextState] >= 0) {
                    if (!(((state == 1) && (options[nextState] == 6) && (gameInProgress == 0)) || ((state == 1) && (options[nextState] == 12) && (Strings.count() <= 1)))) {
                        break;
                    }
                }
                if (nextState == 0) {
                    nextState = options.length - 1;
                }
            } while (true);
        } else if (KeyInput.isBack(key) || KeyInput.isFire(key)) {
            // Fire or Back activates the item: its value is the state to enter.
            changeState(options[nextState]);
            return;
        }
    }

    private static String itemLabel(int option) {
        // Main menu labels come from Strings keys; item 6 with no game in progress is blank and
        // also puts the cursor back on index 2. Other items and all other screens are labelled by
        // Engine.
        if (state == 1) {
            if (option == -1) {
                return "n/a";
            }

            if (option == 6) {
                if (gameInProgress == 1) {
                    return Strings.text("mre");
                }

                nextState = 2;
                return "";
            }
            if (option == 2) {
                return Strings.text("mst");
            }
            if (option == 5) {
                return Strings.text("mhe");
            }
            if (option == 30) {
                return Strings.text("mga");
            }
            if (option == 10) {

                textBuffer.setLength(0);
                textBuffer.append(Strings.text("mso"));
                textBuffer.append(" ");
                textBuffer.append(Strings.text(soundOn == 1 ? "off" : "on"));


                return textBuffer.toString();
            }
            if (option == 40) {
                return Strings.text("msc");
            }

            if (option == 12) {
                return Strings.text("mla");
            }
            if (option == 7) {
                return Strings.text("mqu");
            }
        }

        return Engine.itemText(option, state);
    }

    public static void paintCenteredText(Graphics g, String text, int yOffset, int paintMode) {
        g.setClip(0, 0, screenWidth, screenHeight);

        // Mode 1 advances the shared colour counter each call; mode 0 draws with anchor 129
        // instead of 1, vertically centred plus yOffset.
        if (paintMode == 1) {
            if (++paletteTick >= palette.length) {
                paletteTick = 0;
            }
        }

        int style = 1;

        GfxUtil.setFont(g, font);

        GfxUtil.setColor(g, palette[paletteTick]);

        if (paintMode == 0) {
            style = 129;
        }

        GfxUtil.drawString(g, text, 0, (screenHeight / 2) - (GfxUtil.getFontHeight(font) / 2) + yOffset, style);

    }

    /**
     * Record layout, matching saveSettings: flag byte, language index int, sound and vibrate
     * bytes, player name as UTF, settingsVersion int, then Engine's own block. Returns 1 only when
     * all of it reads; a missing record or zero flag gives 0, and a read error also gives 0 while
     * fields read before it keep their new values.
     */
    private static int loadSettings() {

        boolean b = false;

        byte[] data;

        if ((data = GfxUtil.loadRecord("Cfg")) == null) {
            return 0;
        }

        ByteArrayInputStream inputstream = new ByteArrayInputStream(data);
        DataInputStream datainputstream = new DataInputStream(inputstream);

        try {
            if (datainputstream.readByte() != 0) {
                selectedIndex = datainputstream.readInt();
                soundOn = datainputstream.readByte();
                vibrateOn = datainputstream.readByte();
                playerName = datainputstream.readUTF();
                settingsVersion = datainputstream.readInt();

                Engine.readState(datainputstream);

                b = true;
            }
        } catch (Exception e) {
        }
        try {
            datainputstream.close();
        } catch (Exception e) {
        }
        try {
            inputstream.close();
        } catch (Exception e) {
        }

        return (b) ? 1 : 0;

    }

    public static void saveSettings() {

        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(outputstream);

        try {
            dataoutputstream.writeByte(1);
            dataoutputstream.writeInt(selectedIndex);
            dataoutputstream.writeByte(soundOn);
            dataoutputstream.writeByte(vibrateOn);
            dataoutputstream.writeUTF(playerName);
            dataoutputstream.writeInt(settingsVersion);

            Engine.writeState(dataoutputstream);

            GfxUtil.saveRecord("Cfg", outputstream.toByteArray());

            // hasSettings becomes 1 only when writing the record did not throw; errors are
            // swallowed.
            hasSettings = 1;
        } catch (Exception e) {
        }

        try {
            dataoutputstream.close();
        } catch (Exception e) {
        }
        try {
            outputstream.close();
        } catch (Exception e) {
        }

    }

    /**
     * Palette rotation for paintMarquee, advanced once per call.
     */
    private static int marqueeIndex;
    private static int pendingReenter;
    private static int pendingMenu;
    public static int itemCount;
    public static Image itemImage;
    private static Image girlImage;
    private static int girlHeight;
    private static int girlMargin;
    private static byte girlOffset;
    private static int marqueeCharWidth;
    /**
     * Added to the left glyphs and subtracted from the right ones; it stays 0 in this code.
     */
    private static int scrollBase = 0;
    /**
     * Left edge of the framed text, recomputed only when align is 1, so align 0 calls reuse the
     * last position.
     */
    private static int marqueeX;

    /**
     * Draws smearChars glyphs on each side of text in palette colours: each call rotates
     * marqueeIndex, the left glyphs walk the palette forward and the right backward, reversed when
     * swapChars also swaps the glyphs. smearChars 0 fills the space left of the text. With one
     * 8-pixel glyph, text at 50 and 40 wide and spread 6, the left glyph sits at 36 and the right
     * at 96.
     */
    private static void paintMarquee(Graphics g, int smearChars, char sampleLeft, char sampleRight, int y, int spread, String text, int[] palette, boolean swapChars, int align,
            int width, int x) {

        if (marqueeCharWidth == 0) {
            marqueeCharWidth = Math.max(GfxUtil.charWidth(font, sampleLeft), GfxUtil.charWidth(font, sampleRight));
        }

        if (align == 1) {
            marqueeX = ((width - GfxUtil.stringWidth(GfxUtil.getFont(g), text)) / 2) + x;
        }

        if (smearChars == 0) {
            smearChars = marqueeX / marqueeCharWidth + 1;
        }

        marqueeIndex++;
        marqueeIndex %= palette.length;


        char leftChar = sampleLeft;
        char rightChar = sampleRight;

        if (swapChars) {
            char tmp = leftChar;
            leftChar = rightChar;
            rightChar = tmp;
        }

        int back = marqueeIndex + smearChars;
        while (back >= palette.length) {
            back -= palette.length;
        }

        int leftX = marqueeX + scrollBase - spread - marqueeCharWidth;
        int rightX = marqueeX - scrollBase + spread - marqueeCharWidth + GfxUtil.stringWidth(GfxUtil.getFont(g), text) + smearChars * marqueeCharWidth;

        int front = marqueeIndex;

        for (int i = 0; i < smearChars; i++) {
            front++;
            front %= palette.length;
            if (--back < 0) {
                back = palette.length - 1;
            }

            int leftIndex = swapChars ? back : front;
            int rightIndex = swapChars ? front : back;

            // Glyphs sit marqueeCharWidth apart, the last one nearest the text, with spread pixels
            // of extra space.
            int offset = (i + 1 - smearChars) * marqueeCharWidth;

            int rightPixel = rightX + offset;
            int leftPixel = leftX + offset;

            GfxUtil.setColor(g, palette[leftIndex]);
            GfxUtil.drawChar(g, leftChar, leftPixel, y, 0);

            GfxUtil.setColor(g, palette[rightIndex]);
            GfxUtil.drawChar(g, rightChar, rightPixel, y, 0);
        }
    }

    public static void playSound(int idx, int loop) {

        // A non-looping request for the id already playing is ignored, and nothing plays unless
        // soundOn is 0. A looping request forgets the current id (-1) so a later non-looping
        // request for it plays again.
        if (((loop == 0) && (currentSound == idx)) || (sound == null)) {
            return;
        }

        if (soundOn == 0) {
            currentSound = idx;
            sound.play(idx, loop);
        }
        if ((loop != 0) && (currentSound > -1)) {
            currentSound = -1;
        }
    }

    public static void stopSound() {
        // -2 clears the remembered id so the next playSound of the music is not skipped.
        currentSound = -2;

        if (sound != null) {
            sound.stop();
        }

    }
}
