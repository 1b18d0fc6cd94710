import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class QuitTest extends GameRun {

    /** Quit in the menu ends the MIDlet, and the settings are stored on the way out. */
    @Test
    public void quitEndsTheGameWithTheSettingsStored() throws Exception {
        startToMenu();
        // Removes the settings store, so anything read below can only have been written on quit.
        RecordStore.deleteRecordStore("Cfg");

        choose(7);
        // Waits up to about 3 seconds for the game to stop.
        for (int i = 0; i < 300 && !Engine.isStopped(); i++) {
            Thread.sleep(10);
        }
        assertTrue(Engine.isStopped());
        DataInputStream cfg = new DataInputStream(new ByteArrayInputStream(GfxUtil.loadRecord("Cfg")));
        assertEquals(1, cfg.readByte());
        // The int is the language index, 0 for English.
        assertEquals(0, cfg.readInt());
    }
}
