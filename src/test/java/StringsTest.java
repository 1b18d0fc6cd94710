import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class StringsTest extends GameRun {

    /** The first start asks for the language; German is shown and kept in the settings. */
    @Test
    public void pickerChoosesGermanAndKeepsIt() throws Exception {
        startToPicker();
        assertEquals(2, Strings.count());
        assertEquals("English", Strings.entries().elementAt(0));
        // On the first start no language is chosen yet.
        assertNull(Strings.selected());

        // Moves to the second entry, Deutsch.
        press(DOWN);
        press(FIRE);
        waitFor(1);
        assertEquals("Deutsch", Strings.selected());
        assertEquals(1, Strings.index);
        assertEquals("Neues Spiel", Strings.text("mng"));
        assertEquals("Menü", field("startLabel").get(null));

        DataInputStream cfg = new DataInputStream(new ByteArrayInputStream(GfxUtil.loadRecord("Cfg")));
        assertEquals(1, cfg.readByte());
        // The int is the language index, 1 for German.
        assertEquals(1, cfg.readInt());

        // a key the texts lack shows as itself
        assertEquals("no-such-key", Strings.text("no-such-key"));
    }
}
