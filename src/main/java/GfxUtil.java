import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Graphics and resource helpers for MIDP.
 *
 * <p>Provides:
 * <ul>
 *   <li><b>Alignment-aware drawing</b> — drawString, drawImage with flags</li>
 *   <li><b>Bitmap font pipeline</b> — load .dat/.png font sheets, draw glyphs</li>
 *   <li><b>Primitives</b> — drawLine, fillRoundRect, drawRectOutline</li>
 *   <li><b>Image utilities</b> — palette swapping, frame counting</li>
 *   <li><b>Resource I/O</b> — resource streaming, RecordStore save/load</li>
 * </ul>
 *
 * <h3>Packed resources:</h3>
 * The JAR is tried first. If the resource is not found there, a packed
 * archive is consulted using a resource index table. Entries in the index are
 * "offset,length" strings keyed by "/path".
 */
public final class GfxUtil {

    // Alignment flags. With bit 4 set, centering is done around the given
    // coordinate instead of the screen centre.
    private static final int ALIGN_DEFAULT = 0;
    /**
     * With the screen-centre bit clear, centering is done around the given coordinate; the mask
     * constants add bit 4 so a caller passing 5 or 6 keeps its own x or y as the centre.
     */
    private static final int ALIGN_HORIZONTAL_CENTER = 1;
    private static final int ALIGN_VERTICAL_CENTER = 2;
    private static final int ALIGN_HORIZONTAL_MASK = 5;
    private static final int ALIGN_VERTICAL_MASK = 6;
    private static final int ALIGN_SHADOW = 0x80;

    /** J2ME Canvas used for screen size and resource lookup. Set once at startup. */
    private static Canvas canvas = null;

    /** Inject the canvas reference once, early in the boot sequence. */
    public static void setCanvas(Canvas c) { canvas = c; }

    /** Set the drawing color on a graphics context. */
    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    /** Set drawing color from individual RGB components (0-255 each). */
    public static void setRgbColor(Graphics g, int r, int g2, int b) {
        g.setColor(r & 0xFF, g2 & 0xFF, b & 0xFF);
    }

    /** Create a font from face, style, and size constants. */
    public static Font createFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }

    /** Set the font on a graphics context. */
    public static void setFont(Graphics g, Font f) { g.setFont(f); }

    /** Get the current font from a graphics context. */
    public static Font getFont(Graphics g) { return g.getFont(); }

    /** Get font height — delegates to bitmap font when active. */
    public static int getFontHeight(Font f) {
        if (bitmapFontEnabled) return glyphHeight + baseline + descent;
        return f.getHeight();
    }

    // -------------------------------------------------------------------------
    // DRAWING ALIGNED TEXT
    // -------------------------------------------------------------------------

    /**
     * Draw a string with alignment flags. Coordinates refer to the top-left
     * of the string's bounding box unless HORIZONTAL_CENTER or VERTICAL_CENTER
     * are specified.
     *
     * @param g     graphics context
     * @param s     string to draw
     * @param x     x coordinate
     * @param y     y coordinate
     * @param flags combination of ALIGN_* flags; ALIGN_SHADOW draws a shadow
     *              when the bitmap font is not in use
     */
    public static void drawString(Graphics g, String s, int x, int y, int flags) {
        // Only ALIGN_DEFAULT or ALIGN_SHADOW alone skip the centering block; any other flag value
        // is tested bit by bit below.
        if (flags != ALIGN_DEFAULT && flags != ALIGN_SHADOW) {
            if ((flags & ALIGN_HORIZONTAL_CENTER) != 0) {
                // Equality with the mask is true only when bit 4 is clear, so plain 1 centres on
                // the screen while 5 centres on x.
                if ((flags & ALIGN_HORIZONTAL_MASK) == ALIGN_HORIZONTAL_CENTER) {
                    x = canvas.getWidth() / 2;
                }
                // Passing a null Graphics makes drawGlyphs measure without drawing, so the width
                // matches what the bitmap font will actually render.
                int sw = bitmapFontEnabled ? drawGlyphs(null, s, 0, 0)
                                           : g.getFont().stringWidth(s);
                // Example: a 60 pixel wide string centred on a 176 pixel screen starts at 88 - 30
                // = 58.
                x -= sw / 2;
            }
            if ((flags & ALIGN_VERTICAL_CENTER) != 0) {
                if ((flags & ALIGN_VERTICAL_MASK) == ALIGN_VERTICAL_CENTER) {
                    y = canvas.getHeight() / 2;
                }
                // Bitmap font height is the sum of glyph height, baseline and descent, the same
                // value getFontHeight reports.
                int sh = bitmapFontEnabled ? glyphHeight + baseline + descent
                                           : g.getFont().getHeight();
                y -= sh / 2;
            }
        }

        // Draw shadow if requested and not using bitmap font
        if (!bitmapFontEnabled && (flags & ALIGN_SHADOW) != 0) {
            // The shadow is drawn one pixel up and left before the text, then the caller's colour
            // is restored so the main text keeps it.
            int original = g.getColor();
            g.setColor(shadowColor);
            g.drawString(s, x - 1, y - 1, 0);
            g.setColor(original);
        }

        if (bitmapFontEnabled) {
            drawGlyphs(g, s, x, y);
        } else {
            g.drawString(s, x, y, 0);
        }
    }

    /**
     * Draw a substring with alignment. Same semantics as drawString
     * but operates on a substring slice.
     */
    public static void drawSubstring(Graphics g, String s, int start, int len, int x, int y, int flags) {
        drawString(g, s.substring(start, start + len), x, y, flags);
    }

    /** Draw a single character with optional shadow. */
    public static void drawChar(Graphics g, char c, int x, int y, int flags) {
        if (!bitmapFontEnabled && (flags & ALIGN_SHADOW) != 0) {
            int original = g.getColor();
            g.setColor(shadowColor);
            g.drawChar(c, x - 1, y - 1, 0);
            g.setColor(original);
        }

        // With the bitmap font on and a null Graphics this falls to the else branch and g.drawChar
        // is called on null.
        if (bitmapFontEnabled && g != null) {
            drawGlyph(g, c, x, y);
        } else {
            g.drawChar(c, x, y, 0);
        }
    }

    /** Measure character width — delegates to bitmap font when active. */
    public static int charWidth(Font f, char c) {
        // drawGlyph with a null Graphics returns the advance width only, including left and right
        // spacing.
        if (bitmapFontEnabled) return drawGlyph(null, c, 0, 0);
        return f.charWidth(c);
    }

    /** Measure string width — delegates to bitmap font when active. */
    public static int stringWidth(Font f, String s) {
        if (bitmapFontEnabled) return drawGlyphs(null, s, 0, 0);
        return f.stringWidth(s);
    }

    // -------------------------------------------------------------------------
    // DRAWING IMAGES
    // -------------------------------------------------------------------------

    /**
     * Draw an image with alignment flags.
     *
     * @param g     graphics context
     * @param img   image to draw
     * @param x     x coordinate (or center if aligned)
     * @param y     y coordinate (or center if aligned)
     * @param flags ALIGN_* flags — HORIZONTAL_CENTER centers horizontally,
     *              VERTICAL_CENTER centers vertically
     * @return true if drawn, false if the image or graphics context is null
     */
    public static boolean drawImage(Graphics g, Image img, int x, int y, int flags) {
        if (img == null || g == null) return false;

        // Same alignment rules as drawString, measured with the image size instead of the
        // string size.
        if (flags != ALIGN_DEFAULT && flags != ALIGN_SHADOW) {
            if ((flags & ALIGN_HORIZONTAL_CENTER) != 0) {
                if ((flags & ALIGN_HORIZONTAL_MASK) == ALIGN_HORIZONTAL_CENTER) {
                    x = canvas.getWidth() / 2;
                }
                x -= img.getWidth() / 2;
            }
            if ((flags & ALIGN_VERTICAL_CENTER) != 0) {
                if ((flags & ALIGN_VERTICAL_MASK) == ALIGN_VERTICAL_CENTER) {
                    y = canvas.getHeight() / 2;
                }
                y -= img.getHeight() / 2;
            }
        }

        g.drawImage(img, x, y, 0);
        return true;
    }

    // -------------------------------------------------------------------------
    // BASIC SHAPE DRAWING
    // -------------------------------------------------------------------------

    /** Outline a rectangle of the given size (x,y,w,h). */
    public static void drawRectOutline(Graphics g, int x, int y, int w, int h) {
        // Graphics.drawRect covers w+1 by h+1 pixels, so one is taken off each side to outline
        // exactly w by h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Fill a rectangle with the current color. */
    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** Fill a rounded rectangle with the current color. */
    public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    /** Draw a line between two points with the current color. */
    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    // -------------------------------------------------------------------------
    // IMAGE UTILITIES
    // -------------------------------------------------------------------------

    /**
     * Count the number of consecutive image frames matching a naming pattern.
     * Iterates from {@code start} upward checking that each
     * "{prefix}{index}{postfix}.png" (or .jpg) exists as a resource.
     */
    public static int countImageFrames(String prefix, int start, String postfix) {
        int i = start;
        while (true) {
            String path = prefix + i + postfix;
            // Counting stops at the first index with neither extension; a gap in the numbering
            // hides every later frame. Starting at a missing index returns 0.
            if (resourceExists(path + ".png") || resourceExists(path + ".jpg")) {
                i++;
            } else {
                return i - start;
            }
        }
    }

    // -------------------------------------------------------------------------
    // PERSISTENCE  –  RecordStore
    // -------------------------------------------------------------------------

    /**
     * Save a byte array to a named RecordStore (replacing any existing record).
     *
     * @param name   RecordStore name
     * @param bytes  data to persist
     */
    public static void saveRecord(String name, byte[] bytes) {
        if (name == null || bytes == null) return;

        RecordStore store = null;
        // The store holds one record, id 1, which loadRecord reads; it is replaced in place, so a
        // write that fails leaves the old data.
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() != 0) store.setRecord(1, bytes, 0, bytes.length);
            else store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) { /* no storage / quota exceeded */ }
        try { if (store != null) store.closeRecordStore(); } catch (Exception e) { /* ok */ }
    }

    /**
     * Load a previously saved byte array from a named RecordStore.
     *
     * @param name  RecordStore name
     * @return byte array, or null if no data was stored
     */
    public static byte[] loadRecord(String name) {
        byte[] result = null;
        RecordStore store = null;
        try {
            // Opening with create set to true makes an empty store on first call, which is then
            // reported as null.
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() != 0) {
                // Record ids start at 1 and saveRecord writes exactly one record.
                result = store.getRecord(1);
            }
        } catch (Exception e) { /* no data */ }
        try { if (store != null) store.closeRecordStore(); } catch (Exception e) { /* ok */ }
        return result;
    }

    // -------------------------------------------------------------------------
    // RESOURCE I/O + PACKED ARCHIVE SUPPORT
    // -------------------------------------------------------------------------

    /**
     * Load all bytes of a named resource. Tries the JAR first, then falls back
     * to the packed archive index.
     *
     * @param  filename  resource path
     * @return byte array, or null if not found
     */
    public static byte[] loadResourceBytes(String filename) {
        InputStream s;
        if ((s = openResource(filename)) == null) return null;

        byte[] result = null;
        try {
            // A positive length comes only from a packed-archive entry; reading stops there
            // because the stream is the whole archive skipped to the entry's offset.
            if (resourceLength > 0) {
                result = new byte[resourceLength];
                for (int i = 0; i < resourceLength; i++)
                    result[i] = toSignedByte(s.read());
            } else {
                // JAR streams report length -1, so they are read to end of stream into a growable
                // buffer.
                ByteArrayOutputStream out = null;
                try {
                    out = new ByteArrayOutputStream();
                    int x;
                    while ((x = s.read()) >= 0) out.write(x);
                    result = out.toByteArray();
                } catch (Exception e) { }
                try { if (out != null) out.close(); } catch (Exception e) { }
            }
        } catch (Exception e) { /* ignore */ }

        try { if (s != null) s.close(); } catch (Exception e) { /* ignore */ }
        // Collects the temporary read buffers right away.
        System.gc();
        return result;
    }

    /** Check whether a resource exists (JAR or packed archive). */
    public static boolean resourceExists(String filename) {
        InputStream s;
        if ((s = openResource(filename)) != null) {
            try { if (s != null) s.close(); } catch (Exception e) { /* ignore */ }
            return true;
        }
        return false;
    }

    /** Open a resource as an InputStream. Caller must close it. */
    public static InputStream openResource(String filename) {
        InputStream s = null;

        // Ensure absolute path (JAR classloader convention)
        if (filename.length() > 0 && filename.charAt(0) != '/')
            filename = "/" + filename;

        // 1. Try the JAR directly
        try {
            if ((s = canvas.getClass().getResourceAsStream(filename)) != null) {
                // resourceLength is shared static state; loadResourceBytes reads it right after
                // this call, so another openResource in between would change it.
                resourceLength = -1; // unknown length from JAR
                return s;
            }
        } catch (Exception e) { /* not in JAR, fall through to the archive */ }

        // 2. Try the packed archive using the resource index table
        if (archivePath == null) return null; // no archive configured

        String entry;
        if ((entry = (String) resourceOffsets.get(filename)) == null) return null;

        int comma = entry.indexOf(',');
        if (comma < 0) return null;

        // Example: the entry "1024,300" makes the stream start 1024 bytes into the archive and
        // reads 300 bytes.
        int offset = Integer.parseInt(entry.substring(0, comma));
        resourceLength = Integer.parseInt(entry.substring(comma + 1));

        try {
            if ((s = canvas.getClass().getResourceAsStream(archivePath)) != null) {
                // skip may skip fewer bytes than asked; the result is not checked.
                s.skip(offset);
            }
        } catch (Exception e) { /* archive lookup failed */ }

        return s;
    }

    /** Load an image from a path, trying .png then .jpg extensions. */
    public static Image loadImage(String filename) {
        Image result = null;

        // Try as-is
        try { result = Image.createImage(filename); } catch (Exception e) { }
        // Try .png
        try {
            if (result == null) result = Image.createImage(filename + ".png");
        } catch (Exception e) { }
        // Try .jpg
        try {
            if (result == null) result = Image.createImage(filename + ".jpg");
        } catch (Exception e) { }

        // Try loading raw bytes and decoding them (for packed resources)
        try {
            byte[] bfr = null;
            // Names already ending in .png or .jpg are loaded from the archive as they are;
            // otherwise, and if that fails, the two extensions are tried in turn.
            if (result == null
                && ((filename.endsWith(".png") || filename.endsWith(".jpg"))
                    && (bfr = loadResourceBytes(filename)) != null
                    || (bfr = loadResourceBytes(filename + ".png")) != null
                    || (bfr = loadResourceBytes(filename + ".jpg")) != null)) {
                result = Image.createImage(bfr, 0, bfr.length);
                System.gc();
            }
        } catch (Exception e) { }

        return result;
    }

    private static byte toSignedByte(int ubyte) {
        // Maps 0..255 to the signed byte with the same bit pattern, for example 200 to -56.
        if (ubyte < 128) return (byte) ubyte;
        else return (byte) (-(256 - ubyte));
    }

    private static byte toSignedByteLong(long ubyte) {
        if (ubyte < 128) return (byte) ubyte;
        else return (byte) (-(256 - ubyte));
    }

    // -------------------------------------------------------------------------
    // PALETTE SWAPPING
    // -------------------------------------------------------------------------

    /**
     * Load a PNG image in different colors by swapping palette entries in the
     * PNG image data. Only works with .png images.
     *
     * @param filename     path to the PNG image
     * @param remapColors  array of (from_r, from_g, from_b, to_r, to_g, to_b)
     *                     entries, 6 values per entry
     * @return the recolored image, or null on failure
     */
    public static Image loadPaletteImage(String filename, short[] remapColors) {
        if (remapColors == null) return loadImage(filename);

        byte[] png;
        if ((png = loadResourceBytes(filename)) == null) return null;
        return recolorPng(png, remapColors);
    }

    private static Image recolorPng(byte[] png, short[] colorTable) {
        // First find beginning of palette chunk "PLTE"
        int i = 0;
        // Searches for the first "PLTE" bytes; if none is found i ends at png.length - 4, is there
        // again after the length bytes, and the check below reads that as no palette.
        while (i < png.length - 4) {
            if (png[i] == 0x50 && png[i + 1] == 0x4C
                && png[i + 2] == 0x54 && png[i + 3] == 0x45)  // "PLTE"
                break;
            i++;
        }
        // Only the low 16 bits of the 4-byte big-endian length are read, enough for any palette,
        // which holds at most 768 bytes.
        i -= 2;  // the two bytes before hold the low half of the chunk length
        int chunkSize = (png[i++] & 0xFF) << 8;
        chunkSize += png[i++] & 0xFF;

        // Now follows chunk's name (4 B) and data (chunkSize B), then checksum (4 B)
        // Perform color replacement
        if (i != png.length - 4) {
            // idx marks the chunk name, where the CRC input begins.
            int idx = i;
            i += 4;
            int pos;
            // Each palette entry is three bytes of R, G, B; the bound also keeps pos + 2 inside
            // the array.
            for (pos = i; pos < i + chunkSize && pos < png.length - 3; pos += 3) {
                // Every remap entry is checked against each colour, so an entry can match a colour
                // that an earlier entry produced.
                for (int c = 0; c / 6 < colorTable.length / 6; c += 6) {
                    if (png[pos] == toSignedByte(colorTable[c])
                     && png[pos + 1] == toSignedByte(colorTable[c + 1])
                     && png[pos + 2] == toSignedByte(colorTable[c + 2])) {
                        png[pos] = toSignedByte(colorTable[c + 3]);
                        png[pos + 1] = toSignedByte(colorTable[c + 4]);
                        png[pos + 2] = toSignedByte(colorTable[c + 5]);
                    }
                }
            }
            // Recompute the chunk's CRC, which follows the palette data
            long crc = crc32(png, idx, chunkSize + 4);
            // pos has stopped just past the palette data, where the 4-byte big-endian CRC is
            // stored.
            png[pos] = toSignedByteLong((crc >> 24) & 0xFF);
            png[pos + 1] = toSignedByteLong((crc >> 16) & 0xFF);
            png[pos + 2] = toSignedByteLong((crc >> 8) & 0xFF);
            png[pos + 3] = toSignedByteLong(crc & 0xFF);
        }

        return Image.createImage(png, 0, png.length);

    }

    /** Calculate CRC32 checksum for PNG chunk verification (chunk name & data). */
    private static long crc32(byte[] data, int start, int len) {
        // Bitwise CRC-32 with the reflected polynomial 0xEDB88320, starting value and final XOR
        // all ones, as PNG requires.
        long crc = 0xFFFFFFFFL;
        for (int n = 0; n < len; ++n) {
            crc ^= data[n + start] & 0xFF;
            for (int k = 0; k < 8; ++k) {
                if ((crc & 1) != 0)
                    crc = 0xEDB88320L ^ (crc >> 1);
                else
                    crc >>= 1;
            }
        }
        return crc ^ 0xFFFFFFFFL;
    }

    // -------------------------------------------------------------------------
    // HELPERS
    // -------------------------------------------------------------------------

    private static void gcAndPause() {
        System.gc();
        try {
            // Gives the garbage collector time to run before the caller goes on.
            Thread.sleep(50);
        } catch (Exception e) { /* ignore */ }
    }

    /** Read the next non-empty line into sb; returns the index after it. */
    private static int readLine(StringBuffer sb, String s, int j) {
        sb.setLength(0);
        while (true) {
            if (j < s.length() && s.charAt(j) != '\n') {
                if (s.charAt(j) != '\r')
                    sb.append(s.charAt(j));
                ++j;
                continue;
            }
            // Skip blank lines, but stop at the end of the text
            if (sb.length() != 0 || j >= s.length()) {
                return j + 1;
            }
            ++j;
        }
    }

    /**
     * Decode UTF-8 text. The first three bytes are overwritten with a
     * readUTF length header and a space.
     */
    public static String decodeUtf(byte[] bytes) {
        if (bytes == null) return null;

        // The first three bytes are given up: two become the big-endian readUTF length and the
        // third a space. The length counts the space as well as the rest of the text.
        bytes[0] = (byte) (((bytes.length - 2) >> 8) & 0xFF);
        bytes[1] = (byte) ((bytes.length - 2) & 0xFF);
        bytes[2] = (byte) ' ';

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);
        String ret = null;
        try {
            // readUTF fails on lengths over 65535 or bad modified UTF-8, and this then returns
            // null.
            ret = dis.readUTF();
            dis.close();
            bais.close();
        } catch (Exception e) { /* ignore */ }

        return ret;
    }

    private static boolean bitmapFontEnabled;
    public static boolean isBitmapFontEnabled() { return bitmapFontEnabled; }

    public static void setBitmapFontEnabled(boolean val) {
        // The bitmap font can only be switched on once an atlas image is loaded.
        bitmapFontEnabled = (fontImage != null) ? val : false;
    }

    // -------------------------------------------------------------------------
    // BITMAP FONT RENDERING PIPELINE
    // -------------------------------------------------------------------------
    //
    // The font is loaded as a single atlas image plus a .dat descriptor file.
    // Each glyph is stored as {width, atlasX, atlasY} packed as:
    //   bits 24-31: glyph width
    //   bits 12-23: atlas x (lower 12 bits)
    //   bits  0-11: atlas y (lower 12 bits)
    //
    // Lines in .dat format:
    //   <glyphHeight>
    //   <spacingLeft>
    //   <spacingRight>
    //   <baseline>
    //   <descent>
    //   <missingGlyphWidth>
    //   <width>:<characters>...
    //

    private static Image fontImage;                    // atlas image
    private static final int[] glyphIndex = new int[256];
    private static byte glyphHeight, glyphSpacingLeft, glyphSpacingRight;
    private static byte baseline, descent, missingGlyphWidth;
    private static boolean drawGlyphBackground;

    private static int shadowColor = 0x606060;

    private static String archivePath;                // packed archive path
    private static Hashtable resourceOffsets;         // packed archive index
    private static int resourceLength;                // -1 for JAR resources

    private static int drawGlyph(Graphics g, char c, int x, int y) {
        // Characters above 255 and the space get the missing-glyph advance and are never drawn.
        if (c >= 256 || c == ' ') return missingGlyphWidth;

        // An unlisted character has entry 0, so it draws a zero-width region and advances only by
        // the spacing.
        final int i = glyphIndex[c];
        final int w = (i >> 24) & 0xFF;
        final int atlasX = (i >> 12) & 0xFFF;
        final int atlasY = i & 0xFFF;

        if (g != null) {
            if (drawGlyphBackground) {
                // Fills the glyph cell in the current colour first, so glyphs draw over a solid
                // box.
                fillRect(g, x + glyphSpacingLeft, y + baseline, w, glyphHeight);
            }
            g.drawRegion(fontImage, atlasX, atlasY, w, glyphHeight,
                         0, x + glyphSpacingLeft, y + baseline,
                         0);
        }
        return w + glyphSpacingLeft + glyphSpacingRight;
    }

    private static int drawGlyphs(Graphics g, String s, int x, int y) {
        final int startX = x;
        for (int j = 0; j < s.length(); ++j) {
            x += drawGlyph(g, s.charAt(j), x, y);
        }
        // Total advance; with a null Graphics this is only a measurement.
        return x - startX;
    }

    public static int loadBitmapFont(String name) {
        return loadBitmapFontSheet(name, null);
    }

    public static int loadBitmapFontSheet(String name, Image customImg) {
        fontImage = customImg;
        if (customImg == null)
            if ((fontImage = loadImage(name)) == null) return -1;

        byte[] data;
        String text;

        // Load .dat descriptor file
        // A name without an extension, which loadImage also takes, is used as it is.
        int dot = name.lastIndexOf('.');
        if ((data = loadResourceBytes((dot < 0 ? name : name.substring(0, dot)) + ".dat")) == null) {
            fontImage = null;
            return -1;
        }
        // decodeUtf overwrites the first three bytes, so the .dat file must begin with three
        // filler bytes.
        if ((text = decodeUtf(data)) == null) {
            fontImage = null;
            return -1;
        }

        StringBuffer sb;

        int i = 0;
        i = readLine(sb = new StringBuffer(), text, i);
        // Byte.parseByte throws on values outside -128..127 or on text that is not a number;
        // nothing here catches it.
        glyphHeight = Byte.parseByte(sb.toString().trim());  // glyph height

        i = readLine(sb, text, i);
        glyphSpacingLeft = Byte.parseByte(sb.toString().trim()); // glyph left spacing

        i = readLine(sb, text, i);
        glyphSpacingRight = Byte.parseByte(sb.toString().trim()); // glyph right spacing

        i = readLine(sb, text, i);
        baseline = Byte.parseByte(sb.toString().trim()); // baseline

        i = readLine(sb, text, i);
        descent = Byte.parseByte(sb.toString().trim()); // descent

        i = readLine(sb, text, i);
        missingGlyphWidth = Byte.parseByte(sb.toString().trim()); // missing glyph width

        // Parse glyph lines:  "<width>:<characters>", laid out left to right in the atlas
        int rx = 0, ry = 0;
        while (i < text.length()) {
            i = readLine(sb, text, i);
            String line = sb.toString().trim();
            int k;
            if ((k = line.indexOf(':')) < 0) continue;
            int w = Integer.parseInt(line.substring(0, k));

            // A glyph strip that does not fit on the current row starts a new row, glyphHeight
            // lower.
            if (rx + w > fontImage.getWidth()) {
                rx = 0; ry += glyphHeight;
            }

            // Example: width 8 at x 16, y 24 packs as 0x08010018; coordinates above 4095 wrap.
            int d = (w & 0xFF) << 24 | (rx & 0xFFF) << 12 | (ry & 0xFFF);
            int ch = ++k;
            while (ch < line.length()) {
                // Every character after the colon shares this glyph; a later line can overwrite an
                // earlier one.
                if (line.charAt(ch) < 256)
                    glyphIndex[ line.charAt(ch) ] = d;
                ++ch;
            }
            if ((rx += w) > fontImage.getWidth()) {
                rx = 0; ry += glyphHeight;
            }
        }

        sb.setLength(0);

        gcAndPause();
        return 0;
    }
}
