import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It makes the one GameScreen, whose own thread runs the game.
 */
public final class Init extends MIDlet {

    protected void startApp() {
        // startApp runs again after a pause; the screen is made only the first time.
        if (GameScreen.instance == null) {
            new GameScreen(this, Display.getDisplay(this));
        }
    }

    protected void pauseApp() {
    }

    /** Called by GameScreen.run after Quit, and by the host when it closes the game. */
    public void destroyApp(boolean unconditional) {
        // Set before notifyDestroyed, so Engine.isStopped is true by the time the MIDlet is gone.
        Engine.stopped = true;
        notifyDestroyed();
    }
}
