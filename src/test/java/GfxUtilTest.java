/*
 * Tests GfxUtil's drawing and storage helpers: bitmap font loading, measuring and centred drawing,
 * image placement flags, palette recolouring of an indexed PNG with its chunk CRC rewritten,
 * record save and replace, and counting numbered frame images. Results are checked by reading
 * single pixels back through pixel. The class setup calls startToPicker once before the tests run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GfxUtilTest extends GameRun {

    @BeforeClass
    public static void start() throws Exception {
        startToPicker();
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // Reads one pixel with a scan length of 1; the mask drops the alpha byte so an opaque
        // green 0xff00ff00 compares equal to 0x00ff00.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** testfont.dat: glyph height 8, spacing 1 and 1, missing glyph 3; A is 4 wide, B and b 5. */
    @Test
    public void bitmapFontLoadsMeasuresAndDrawsCentred() {
        assertEquals(-1, GfxUtil.loadBitmapFont("/badfont.png")); // text that does not decode
        GfxUtil.setBitmapFontEnabled(true);
        // Enabling is refused while no font has loaded, so the flag stays off.
        assertFalse(GfxUtil.isBitmapFontEnabled());

        assertEquals(0, GfxUtil.loadBitmapFont("/testfont")); // no extension, as loadImage allows
        assertEquals(0, GfxUtil.loadBitmapFont("/testfont.png"));
        GfxUtil.setBitmapFontEnabled(true);
        try {
            assertEquals(8, GfxUtil.getFontHeight(null)); // the first line, after the filler bytes
            assertEquals(6, GfxUtil.charWidth(null, 'A'));
            assertEquals(7, GfxUtil.charWidth(null, 'b'));
            // The widths of A, B, space and b add up to 6, 7, 3 and 7; the space falls back to the
            // missing glyph's width.
            assertEquals(6 + 7 + 3 + 7, GfxUtil.stringWidth(null, "AB b"));

            Image image = Image.createImage(176, 8);
            Graphics g = image.getGraphics();
            // A width of 13 gives a start of 20 - 6 = 14, so column 15 lies in A, column 21 in B,
            // and column 26 is left unpainted.
            GfxUtil.drawString(g, "AB", 20, 0, 5); // centred on x 20: starts at 20 - 13 / 2
            assertEquals(0xff0000, pixel(image, 15, 0)); // A from the sheet's first row
            assertEquals(0x0000ff, pixel(image, 21, 7)); // B wrapped to the sheet's second row
            assertEquals(0xffffff, pixel(image, 26, 0));
        } finally {
            // Turned off again so later tests draw with the default font.
            GfxUtil.setBitmapFontEnabled(false);
        }
    }

    @Test
    public void imagesCentreOnTheScreenWithFlag1AndOnXWithFlag5() {
        Image dot = Image.createImage(10, 2);
        Graphics d = dot.getGraphics();
        d.setColor(0x00ff00);
        d.fillRect(0, 0, 10, 2);

        Image image = Image.createImage(176, 2);
        // Flag 1 ignores x 20 and centres the 10-pixel dot on the 176 width, starting at 83; flag
        // 5 centres it on x, starting at 20 - 5 = 15.
        GfxUtil.drawImage(image.getGraphics(), dot, 20, 0, 1);
        assertEquals(0xffffff, pixel(image, 82, 0));
        assertEquals(0x00ff00, pixel(image, 83, 0)); // 176 / 2 - 10 / 2
        GfxUtil.drawImage(image.getGraphics(), dot, 20, 0, 5);
        assertEquals(0xffffff, pixel(image, 14, 0));
        assertEquals(0x00ff00, pixel(image, 15, 0));
    }

    @Test
    public void paletteColourIsSwappedWithTheChunkCrcMended() throws Exception {
        short[] redToGreen = {255, 0, 0, 0, 255, 0};
        Image image = GfxUtil.loadPaletteImage("/pal.png", redToGreen);
        assertEquals(0x00ff00, pixel(image, 0, 0));
        assertEquals(0x0000ff, pixel(image, 1, 0));
        Image plain = GfxUtil.loadImage("/item.png"); // true colour: no palette to swap
        assertEquals(pixel(plain, 0, 0), pixel(GfxUtil.loadPaletteImage("/item.png", redToGreen), 0, 0));

        byte[] png = GfxUtil.loadResourceBytes("/pal.png");
        Method recolor = GfxUtil.class.getDeclaredMethod("recolorPng", byte[].class, short[].class);
        recolor.setAccessible(true);
        recolor.invoke(null, png, redToGreen);
        // The 8 signature bytes plus the 25-byte IHDR chunk (length, type, 13 data bytes, CRC) put
        // PLTE at offset 33. Its CRC covers the type and six data bytes and is stored right after
        // them, at offset 14.
        int plte = 8 + 25; // after the signature and IHDR: length, "PLTE", six bytes, CRC
        CRC32 crc = new CRC32();
        crc.update(png, plte + 4, 4 + 6);
        // The stored CRC is big-endian; building it as a long keeps the top byte from turning the
        // value negative.
        long stored = ((png[plte + 14] & 0xffL) << 24) | ((png[plte + 15] & 0xff) << 16) | ((png[plte + 16] & 0xff) << 8) | (png[plte + 17] & 0xff);
        assertEquals(crc.getValue(), stored);
    }

    @Test
    public void recordIsSavedReplacedAndReadBack() {
        assertNull(GfxUtil.loadRecord("gfx"));
        GfxUtil.saveRecord("gfx", new byte[] {1, 2, 3});
        // The second save replaces the first, so only the single byte 4 is read back.
        GfxUtil.saveRecord("gfx", new byte[] {4});
        byte[] back = GfxUtil.loadRecord("gfx");
        assertEquals(1, back.length);
        assertEquals(4, back[0]);
    }

    @Test
    public void frameCountStopsAtTheFirstGap() {
        assertEquals(2, GfxUtil.countImageFrames("/frame", 0, ""));
        // Counting from 2 finds no /frame2 and returns 0, even though /frame3.png exists.
        assertEquals(0, GfxUtil.countImageFrames("/frame", 2, ""));
        assertTrue(GfxUtil.resourceExists("/frame3.png"));
    }
}
