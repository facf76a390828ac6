/*
 * Draws text into an off-screen image and compares its pixels. This checks that Helpers.drawText
 * colours text in round brackets yellow and text after an unclosed square bracket cyan, and that
 * the brackets take up no room.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawTextTest {
    // On black the shadow does not show, and a smoothed glyph's pixels are its colour darkened
    private static int[] draw(String text, int width) {
        Image image = Image.createImage(120, 40);
        Graphics g = image.getGraphics();
        // The fill uses the new Graphics' default black, before the colour is set to white.
        g.fillRect(0, 0, 120, 40);
        g.setColor(0xFFFFFF);
        assertEquals(1, Helpers.drawText(text, width, 0, 0, g, 2, 2));
        assertEquals(0xFFFFFF, g.getColor());
        int[] rgb = new int[120 * 40];
        image.getRGB(rgb, 0, 120, 0, 0, 120, 40);
        for (int i = 0; i < rgb.length; i++) {
            // Drops the alpha byte so the pixels compare as plain RGB.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    // The colours drawn in the middle half of character n (w wide): 'w' white, 'y' yellow, 'c' cyan
    private static String colors(int[] rgb, int n, int w) {
        // Only the middle half of the cell is read, so edge pixels of neighbouring glyphs do not
        // count; with w 12 and n 1 that is columns 17 to 22.
        int from = 2 + n * w + w / 4;
        int to = 2 + (n + 1) * w - w / 4;
        String s = "";
        for (int i = 0; i < rgb.length; i++) {
            int r = rgb[i] >> 16;
            int b = rgb[i] & 0xFF;
            int least = Math.min(Math.min(r, b), rgb[i] >> 8 & 0xFF);
            // A pixel counts as white if every channel is above 0xC0, yellow if red exceeds blue
            // by more than 0x60, and cyan if blue exceeds red by more than 0x60; all others are
            // ignored.
            char c = least > 0xC0 ? 'w' : r - b > 0x60 ? 'y' : b - r > 0x60 ? 'c' : 0;
            if (i % 120 >= from && i % 120 < to && c != 0 && s.indexOf(c) < 0) {
                s += c;
            }
        }
        return s;
    }

    @Test
    public void bracketsColourTheTextAndAreNeitherDrawnNorMeasured() throws Exception {
        Play.boot();
        int w = Helpers.textWidth("李");
        int[] plain = draw("李逍遥", 0);
        int[] marked = draw("李(逍)遥[", 0);
        int[] open = draw("李[逍遥", 3 * w);
        for (int i = 0; i < plain.length; i++) {
            // The same pixels are lit with and without brackets, so no bracket is drawn and the
            // later glyphs do not shift.
            assertEquals(plain[i] != 0, marked[i] != 0);
            assertEquals(plain[i] != 0, open[i] != 0);
        }
        assertEquals("w", colors(marked, 0, w));
        assertEquals("y", colors(marked, 1, w));
        assertEquals("w", colors(marked, 2, w));
        assertEquals("c", colors(open, 1, w));
        assertEquals("c", colors(open, 2, w));
    }
}
