/*
 * Static helpers shared by the screens: loading one entry of a packed resource into a shared
 * buffer with a map reader built on it, length-prefixed stream arrays and script commands,
 * one-record RMS stores, small number helpers, and text, digit, bar and background drawing. The
 * buffer, its length and the map stream are shared static state: loadMap fills them, callers read
 * mapTiles, and clearMap drops them before the next load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class Helpers {
    // Resource packs: an int count, then per entry an int length and its bytes.
    // A path read with index -1 is one plain file.
    public static byte[] resourceData;
    public static int resourceMeta;
    public static DataInputStream mapTiles;

    private static final Random rand = new Random();

    public static void loadResource(String path, int index) {
        try {
            DataInputStream is = new DataInputStream(Helpers.class.getResourceAsStream(path));
            // A negative index copies the whole resource in 1 KB chunks.
            if (index < 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = is.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                resourceData = out.toByteArray();
            } else {
                // An index at or above the pack's count fails. Otherwise each earlier entry is
                // skipped by its length, so index 2 skips entries 0 and 1.
                if (index >= is.readInt()) {
                    throw new IOException();
                }
                for (int i = 0; i < index; i++) {
                    is.skipBytes(is.readInt());
                }
                resourceData = new byte[is.readInt()];
                is.readFully(resourceData);
            }
            resourceMeta = resourceData.length;
            is.close();
        } catch (Exception e) {
            // Any failure is rethrown as a RuntimeException naming the path and index.
            throw new RuntimeException(path + " " + index);
        }
    }

    // The number after the name's last '_', -1 without one
    public static int resourceIndex(String name) {
        int i = name.lastIndexOf('_');
        // "tile_3" gives 3 and "barback" gives -1; text after the '_' that is not a number throws.
        return i < 0 ? -1 : Integer.parseInt(name.substring(i + 1));
    }

    public static void releaseResource() {
        resourceData = null;
        resourceMeta = 0;
    }

    public static void loadMap(String path, int id) {
        loadResource(path, id);
        mapTiles = new DataInputStream(new ByteArrayInputStream(resourceData, 0, resourceMeta));
    }

    public static void clearMap() {
        mapTiles = null;
        releaseResource();
    }

// Streams
    public static String readString(DataInputStream is) throws IOException {
        return is.readUTF();
    }

    public static int[] readIntArray(DataInputStream is) throws IOException {
        // Lengths are signed shorts, so an array holds at most 32767 values.
        int[] a = new int[is.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = is.readInt();
        }
        return a;
    }

    public static void writeIntArray(DataOutputStream os, int[] a) throws IOException {
        os.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            os.writeInt(a[i]);
        }
    }

    public static short[] readShortArray(DataInputStream is) throws IOException {
        short[] a = new short[is.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = is.readShort();
        }
        return a;
    }

    public static void writeShortArray(DataOutputStream os, short[] a) throws IOException {
        os.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            os.writeShort(a[i]);
        }
    }

    // Like the plain arrays, with null kept as a length of -1
    public static short[] readStoredShortArray(DataInputStream is) throws IOException {
        // A negative marker means null; otherwise the marker is followed by a normal
        // length-prefixed array, so {5, 6} is stored as 0, 2, 5, 6 and null as -1.
        if (is.readShort() < 0) {
            return null;
        }
        return readShortArray(is);
    }

    public static void writeStoredShortArray(DataOutputStream os, short[] a) throws IOException {
        os.writeShort(a == null ? -1 : 0);
        if (a != null) {
            writeShortArray(os, a);
        }
    }

    // An int count of objects, each a script command: a short count of strings
    public static Object[] readObjects(DataInputStream is) throws IOException {
        Object[] objects = new Object[is.readInt()];
        for (int i = 0; i < objects.length; i++) {
            String[] command = new String[is.readShort()];
            for (int j = 0; j < command.length; j++) {
                command[j] = readString(is);
            }
            objects[i] = command;
        }
        return objects;
    }

// RMS records: one record store a name, the data in its first record
    public static byte[] loadRecord(String name) {
        try {
            // The store is opened without creating it, so an absent store throws and gives null,
            // as does an empty one. The data is always record 1.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(String name, byte[] data, int length) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // A new store gets the data as its first record, id 1; later saves overwrite record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, length);
            } else {
                rs.setRecord(1, data, 0, length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException(name);
        }
    }

// Numbers
    public static int parseInt(String s, int from, int to) {
        return Integer.parseInt(s.substring(from, to));
    }

    public static int random(int n) {
        // Gives 0 to n-1; n must be positive.
        return rand.nextInt(n);
    }

    public static int clamp(int v, int max) {
        return v < 0 ? 0 : (v > max ? max : v);
    }

// Menus
    public static void initList(Vector list, String[] names, String[] descriptions, int[] next) {
        list.removeAllElements();
        for (int i = 0; i < names.length; i++) {
            // Entries are kind 0 with their index as id, get an empty description when none are
            // given, and get flag -1 when next is null.
            Item item = new Item(i, (byte) 0, names[i], descriptions == null ? "" : descriptions[i], (short) 0,
                    null, null);
            item.flag = (byte) (next == null ? -1 : next[i]);
            list.addElement(item);
        }
    }

// Drawing
    public static int textWidth(String s) {
        return Font.getDefaultFont().stringWidth(s);
    }

    // Wraps at width (0: no wrap) and at '|'; draws maxLines (0: all) from firstLine in the current colour over a
    // dark shadow; returns the line count. Markup, neither drawn nor measured: '(' and '[' switch the rest of the text
    // to a highlight colour each, ')' back to the current colour.
    public static int drawText(String text, int width, int firstLine, int maxLines, Graphics g, int x, int y) {
        Font font = Font.getDefaultFont();
        g.setFont(font);
        int color = g.getColor();
        int mark = color;
        int line = 0;
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i <= text.length(); i++) {
            // The index runs one past the text so the end closes the last line like a '|'. The end
            // check comes first so charAt never reads past the text.
            boolean end = i == text.length() || text.charAt(i) == '|';
            int w = end || "([)".indexOf(text.charAt(i)) >= 0 ? 0 : font.charWidth(text.charAt(i));
            // A character joins the line while it fits, and the first that does not ends the line
            // before it. With width 20 and 8-pixel letters, "abcd" breaks after "ab" because c
            // would make 24.
            if (!end && (width == 0 || lineWidth + w <= width)) {
                lineWidth += w;
                continue;
            }
            // Lines before firstLine or beyond maxLines are laid out but not drawn, and still
            // counted. Drawn lines start at y and are 19 pixels apart.
            boolean shown = line >= firstLine && (maxLines == 0 || line < firstLine + maxLines);
            int lx = x;
            int ly = y + (line - firstLine) * 19;
            for (int j = start, k; j < i; j = k) {
                int m = "([)".indexOf(text.charAt(j));
                // Each run is either one markup character or the longest stretch of plain text
                // before the next one.
                for (k = j + 1; m < 0 && k < i && "([)".indexOf(text.charAt(k)) < 0; k++) {
                }
                if (m >= 0) {
                    mark = m == 0 ? 0xFFE040 : m == 1 ? 0x60E0FF : color;
                } else if (shown) {
                    // The shadow is drawn in black one pixel right and down, then the run is drawn
                    // on top in the markup colour.
                    g.setColor(0);
                    g.drawSubstring(text, j, k - j, lx + 1, ly + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(mark);
                    g.drawSubstring(text, j, k - j, lx, ly, Graphics.TOP | Graphics.LEFT);
                    lx += font.substringWidth(text, j, k - j);
                }
            }
            // A colour set by markup carries into the next line; only the Graphics colour is
            // restored.
            g.setColor(color);
            line++;
            start = end ? i + 1 : i;
            lineWidth = w;
        }
        return line;
    }

    // Digits of the sprite's frames 0-9, '/' its frame 10; align 0 left, 1 centre, 2 right
    private static void drawDigits(String s, int align, Sprite digits, Graphics g, int x, int y) {
        int w = digits.getWidth();
        // Alignment shifts left by half the text width per step: "123" with 8-pixel digits moves
        // 12 pixels for centre and 24 for right.
        x -= s.length() * w * align / 2;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            digits.draw(g, c == '/' ? 10 : c - '0', x + i * w, y);
        }
    }

    public static void drawNumber(int value, int align, Sprite digits, Graphics g, int x, int y) {
        // The sign is dropped, so -15 draws as 15.
        drawDigits(String.valueOf(Math.abs(value)), align, digits, g, x, y);
    }

    // HP (or MP) as current/maximum, right-aligned at x or from x
    public static void drawStatNumber(Fighter f, boolean hp, boolean right, Graphics g, Sprite digits, int x, int y) {
        // Reads stat 3 over stat 2 for HP and stat 5 over stat 4 for MP.
        drawDigits(f.getStat(hp ? 3 : 5, 0) + "/" + f.getStat(hp ? 2 : 4, 3), right ? 2 : 0, digits, g, x, y);
    }

    public static void drawValue(int value, boolean sign, int align, Graphics g, int x, int y) {
        g.setFont(Font.getDefaultFont());
        // Only positive values get a '+': 0 shows as 0 and negatives keep their own minus.
        g.drawString((sign && value > 0 ? "+" : "") + value, x, y,
                Graphics.TOP | (align == 0 ? Graphics.LEFT : align == 1 ? Graphics.HCENTER : Graphics.RIGHT));
    }

    private static void drawBar(int cur, int max, int color, Graphics g, int x, int y, int w, int h) {
        g.setColor(0x202020);
        g.fillRect(x, y, w, h);
        g.setColor(color);
        // The fill is w*cur/max rounded down: 30 of 120 on a 40-pixel bar fills 10. A zero maximum
        // leaves only the dark background.
        g.fillRect(x, y, max > 0 ? w * cur / max : 0, h);
    }

    public static void drawBar(Fighter f, boolean hp, Graphics g, int x, int y, int w, int h) {
        drawBar(f.getStat(hp ? 3 : 5, 0), f.getStat(hp ? 2 : 4, 3), hp ? 0xE03020 : 0x3060E0, g, x, y, w, h);
    }

    // The HP bar's low-HP look
    public static void drawHpBar(Fighter f, Graphics g, int x, int y, int w, int h) {
        // Same as drawBar's HP bar but filled yellow.
        drawBar(f.getStat(3, 0), f.getStat(2, 3), 0xFFE040, g, x, y, w, h);
    }

    // A filled panel in the current colour
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    // Stripes scrolled by offset
    public static void drawBackground(Graphics g, int offset) {
        g.setColor(0x3A2410);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x4A3018);
        // Stripes 26 pixels wide repeat every 52, starting at offset: offset 10 gives stripes at
        // 10, 62, 114, 166 and 218.
        for (int x = offset; x < 240; x += 52) {
            g.fillRect(x, 0, 26, 320);
        }
    }
}
