import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sound clips on MMAPI. One clip plays at a time; a phone without an audio device
 * simply stays silent.
 */
public final class SoundPlayer {

    private final Player[] players;
    private int count;
    /** The clip last started, or null. */
    Player current;
    private boolean enabled = true;

    public SoundPlayer(int capacity) {
        players = new Player[capacity];
    }

    /** Makes a MIDI player from a resource; returns its index, or -1 when it cannot. */
    public int load(String path) {
        byte[] data = GfxUtil.loadResourceBytes(path);
        // Also -1 once all capacity slots hold players.
        if (data == null || count >= players.length) {
            return -1;
        }
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            // Realized now, so play starts without that step.
            p.realize();
            players[count] = p;
            // Returns the slot, then counts it.
            return count++;
        } catch (Exception e) {
            return -1;
        }
    }

    /** loop 0 repeats until stopped, n above 0 plays n times. */
    public void play(int idx, int loop) {
        if (!enabled || idx < 0 || idx >= count) {
            return;
        }
        // Stops the last clip, so one plays at a time.
        stop();
        try {
            current = players[idx];
            // MMAPI loops forever on -1 and rejects 0, hence the mapping.
            current.setLoopCount(loop == 0 ? -1 : loop);
            current.start();
        } catch (Exception e) {
            // no audio device
        }
    }

    public void stop() {
        try {
            if (current != null) {
                current.stop();
            }
        } catch (Exception e) {
            // no audio device
        }
    }

    /** false stops the clip and keeps play silent until true allows it again. */
    public void setEnabled(boolean on) {
        if (!on) {
            stop();
        }
        // Set after stopping. While false, play returns at once.
        enabled = on;
    }
}
