import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Puts the Ok and Back commands on the screen the display shows, so the soft keys reach
 * GameScreen.commandAction.
 */
public final class Navigator {

    public Navigator(Display display) {
        // The OK and BACK types let the device place them on its soft keys. GameScreen keeps both
        // in its fields.
        GameScreen.okCommand = new Command("Ok", Command.OK, 1);
        GameScreen.backCommand = new Command("Back", Command.BACK, 1);

        Displayable screen = display.getCurrent();
        if (screen == null) {
            // the host may not show GameScreen yet, though it has been made current
            screen = GameScreen.instance;
        }
        screen.addCommand(GameScreen.okCommand);
        screen.addCommand(GameScreen.backCommand);
    }
}
