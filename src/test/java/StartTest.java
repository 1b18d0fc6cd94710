import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameRun {

    /** Init starts the game; the soft keys come through Navigator's commands. */
    @Test
    public void startsIntoTheMenuAndTheCommandsReachTheGame() throws Exception {
        startToMenu();
        // The menu opens with the cursor on item 3.
        assertEquals(3, GameScreen.menuItems[GameScreen.nextState]);

        // MicroEmulator's default phone puts Back on the left soft key: in the menu it chooses
        GameScreen.instance.commandAction(GameScreen.backCommand, GameScreen.instance);
        // Choosing item 3 leads to state 2.
        waitFor(2);
        // Ok pauses the game into the menu, with Resume on top
        GameScreen.instance.commandAction(GameScreen.okCommand, GameScreen.instance);
        waitFor(1);
        // Item 6 is Resume.
        assertEquals(6, GameScreen.menuItems[GameScreen.nextState]);
    }
}
