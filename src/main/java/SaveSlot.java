import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * A high-score table, best first, kept in its own RecordStore. Entries are numbered from 1.
 */
public final class SaveSlot {

    private final String recordName;
    private final int max;
    private final Vector names = new Vector();
    private final Vector values = new Vector();

    public SaveSlot(String recordName, int max) {
        this.recordName = recordName;
        this.max = max;

        byte[] data = GfxUtil.loadRecord(recordName);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Layout as commit writes it: the entry count, then a UTF name and an int value per
            // entry.
            for (int n = in.readInt(); n > 0; n--) {
                names.addElement(in.readUTF());
                values.addElement(new Integer(in.readInt()));
            }
        } catch (Exception e) {
            // a damaged record keeps what was read
        }
    }

    public int count() {
        return names.size();
    }

    public String label(int i) {
        // i runs from 1 to count(); 0 throws.
        return (String) names.elementAt(i - 1);
    }

    public String detail(int i) {
        return String.valueOf(value(i));
    }

    /** The rank value would take, or 0 when the table is full and value is not above the last. */
    public int slotValue(int value) {
        // an equal score ranks below the ones already there
        for (int i = 1; i <= count(); i++) {
            // With 100 and 90 and max 3, 95 ranks 2 and 90 ranks 3. With max 2, 90 gets 0.
            if (value > value(i)) {
                return i;
            }
        }
        return count() < max ? count() + 1 : 0;
    }

    /** Puts name in at the rank its value takes; the entry pushed past max is dropped. */
    public void setName(String name, int value) {
        int rank = slotValue(value);
        if (rank == 0) {
            return;
        }
        names.insertElementAt(name, rank - 1);
        values.insertElementAt(new Integer(value), rank - 1);
        // At most one entry is over max, since entries are added one at a time; the dropped one is
        // the last.
        if (count() > max) {
            names.removeElementAt(max);
            values.removeElementAt(max);
        }
    }

    public void commit() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(count());
            for (int i = 1; i <= count(); i++) {
                out.writeUTF(label(i));
                out.writeInt(value(i));
            }
        } catch (Exception e) {
            // writing to memory does not fail
        }
        // An empty table is saved too, as a count of 0.
        GfxUtil.saveRecord(recordName, bytes.toByteArray());
    }

    private int value(int i) {
        return ((Integer) values.elementAt(i - 1)).intValue();
    }
}
