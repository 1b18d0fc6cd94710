import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTest extends GameRun {

    @BeforeClass
    public static void start() throws Exception {
        startToMenu();
    }

    @Test
    public void rankingAgainstTheLastEntry() {
        SaveSlot table = new SaveSlot("rank", 3);
        assertEquals(1, table.slotValue(0)); // not full: any score gets in
        table.setName("A", 30);
        table.setName("C", 10);
        table.setName("B", 20);
        assertEquals(0, table.slotValue(10)); // full: equal to the last stays out
        assertEquals(0, table.slotValue(5));
        // The result is the 1-based rank: 11 goes after 30 and 20.
        assertEquals(3, table.slotValue(11));
        assertEquals(3, table.slotValue(20)); // below the equal score already there

        // D pushes out 10, leaving 30, 25, 20. Rows are read 1-based.
        table.setName("D", 25);
        assertEquals(3, table.count());
        assertEquals("D", table.label(2));
        assertEquals("20", table.detail(3));
    }

    /** A score that gets in asks for the name and shows it, tinted, in that mode's list. */
    @Test
    public void nameEntryPutsTheScoreInTheList() throws Exception {
        choose(3);
        waitFor(2);
        feed();
        feed();
        waitFor(41);
        press(UP); // T becomes U
        press(FIRE);
        waitFor(40);

        // The new entry is the last of ten rows (0-based), in the first table.
        assertEquals(9, GameScreen.highlightRow);
        assertEquals(0, GameScreen.highlightSlot);
        SaveSlot kept = new SaveSlot("HiS0", 10); // read from its record store, as after a restart
        // Row 10 (1-based) matches highlightRow 9.
        assertEquals("UINA", kept.label(10));
        assertEquals("20", kept.detail(10));
        press(FIRE);
        waitFor(1);
    }

    /** A score that does not get in goes straight to the list; left and right walk the tables. */
    @Test
    public void lowScoreShowsTheListAndItsTablesCanBeWalked() throws Exception {
        choose(3);
        waitFor(2);
        waitFor(40);
        assertEquals(0, GameScreen.slotIndex);
        // At the first table, left stays put rather than wrapping.
        press(LEFT);
        assertEquals(0, GameScreen.slotIndex);
        // Four presses from 0 stop at the last table, 3.
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals(3, GameScreen.slotIndex);
        assertEquals(GameScreen.slots[3], GameScreen.slot);
        press(FIRE);
        waitFor(1);
    }
}
