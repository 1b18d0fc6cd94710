import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's texts in several languages. The resource base ("/t") lists the language names, one a
 * line; language i's texts are in base + i, one key=text a line. Both files are UTF-8 and start
 * with a byte-order mark, which decodeUtf gives up as its three filler bytes.
 */
public final class Strings {

    /** Index of the loaded language; the first one at start. */
    public static int index;

    private static String base;
    /**
     * Static, so every Strings instance shares one language list and table; the constructor
     * replaces them.
     */
    private static Vector names = new Vector();
    private static Hashtable texts = new Hashtable();
    private static String selected;

    public Strings(String base) {
        Strings.base = base;
        names = new Vector();
        Vector lines = readLines(base);
        for (int i = 0; i < lines.size(); i++) {
            // Blank lines are skipped, so language i is the i-th non-blank name, and its file is
            // base + i.
            String name = ((String) lines.elementAt(i)).trim();
            if (name.length() > 0) {
                names.addElement(name);
            }
        }
        // The first language loads at start, but selected stays null until select.
        load(0);
    }

    public static int count() {
        return names.size();
    }

    public static Vector entries() {
        return names;
    }

    /** Loads the language with that name; an unknown name changes nothing. */
    public static void select(String name) {
        // indexOf compares with equals, so a name must match a trimmed line of the list exactly.
        int i = names.indexOf(name);
        if (i >= 0) {
            selected = name;
            load(i);
        }
    }

    /** The name chosen with select, null before. */
    public static String selected() {
        return selected;
    }

    /** The loaded language's text for key, the key itself when it has none. */
    public static String text(String key) {
        String s = (String) texts.get(key);
        return s == null ? key : s;
    }

    private static void load(int i) {
        index = i;
        texts = new Hashtable();
        Vector lines = readLines(base + i);
        for (int j = 0; j < lines.size(); j++) {
            String line = (String) lines.elementAt(j);
            int eq = line.indexOf('=');
            // Lines without '=', or starting with it, are skipped. A repeated key keeps the later
            // text.
            if (eq > 0) {
                // the text keeps its spaces: the name-entry letters start with one
                texts.put(line.substring(0, eq).trim(), line.substring(eq + 1));
            }
        }
    }

    private static Vector readLines(String path) {
        Vector lines = new Vector();
        String s = GfxUtil.decodeUtf(GfxUtil.loadResourceBytes(path));
        // With no decoded text there are no lines, and text then returns every key as it is.
        if (s == null) {
            return lines;
        }
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end);
            // CRLF files work because the \r before each \n is dropped. A final newline adds no
            // empty line.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        return lines;
    }
}
