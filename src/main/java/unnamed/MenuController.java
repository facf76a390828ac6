package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A stack of menu levels over the lists it is given. Level d shows list typeAt(d); choosing an entry opens
 * its next list (Item.flag, Fighter.mode, -1 none) on the next frame. A list's layout row:
 * width, rows, text indent (9 px units), 0 for a boxed pop-up, -, x, y (-1: margin, columnX).
 */
public final class MenuController {
    /** 2 while a battle runs, else 0. */
    public static int state;

    /** The depth of the open level. */
    public int cursor;
    /** Set to 1 after a choice: go back a level instead of opening the entry's list. */
    public int nextState;
    /** Back at depth 0 is not reported. */
    public boolean lock;
    public boolean active = true;
    public boolean highlight = true;
    /** Entries a row at depth 0: left and right move by one, up and down by a row. */
    public int columns = 1;
    public int margin;
    public int columnX;
    public int menuWidth;
    public int indent;

    private Vector[] lists;
    private short[][] layouts;
    private int[] levels = new int[10];
    private boolean[] groups = new boolean[10];
    private int[] selected;
    // the list to open next frame, -2 back a level, -1 nothing
    private int opening = -1;

    public MenuController(Vector[] lists, short[][] layouts) {
        this.lists = lists;
        this.layouts = layouts;
        selected = new int[lists.length];
    }

    public void reset() {
        cursor = 0;
        nextState = 0;
        opening = -1;
        groups = new boolean[10];
    }

    // Reads the keys: 0 nothing, 1 moved, 2 chosen, 3 back
    public int currentType() {
        if ((nextState == 1 || opening == -2) && cursor > 0) {
            groups[cursor--] = false;
        } else if (nextState != 1 && opening >= 0) {
            levels[++cursor] = opening;
        }
        nextState = 0;
        opening = -1;
        if (!active) {
            return 0;
        }
        int list = levels[cursor];
        int n = lists[list].size();
        int step = 0;
        if (KeyState.isKeyDown(4)) {
            KeyState.clearKeys();
            Object item = itemAt(cursor);
            opening = item instanceof Item ? ((Item) item).flag : item instanceof Fighter ? ((Fighter) item).mode : -1;
            return 2;
        } else if (KeyState.isKeyDown(5)) {
            KeyState.clearKeys();
            if (cursor == 0 && lock) {
                return 0;
            }
            if (cursor > 0) {
                opening = -2;
            }
            return 3;
        } else if (KeyState.isKeyDown(0) || KeyState.isKeyDown(2)) {
            step = (KeyState.isKeyDown(0) ? -1 : 1) * (cursor == 0 ? columns : 1);
        } else if (cursor == 0 && columns > 1 && (KeyState.isKeyDown(3) || KeyState.isKeyDown(1))) {
            step = KeyState.isKeyDown(3) ? -1 : 1;
        }
        if (step == 0 || n == 0 || groups[cursor]) {
            return 0;
        }
        KeyState.clearKeys();
        selected[list] = (valueAt(cursor) + step + n * columns) % n;
        return 1;
    }

    public int typeAt(int level) {
        return levels[level];
    }

    public int valueAt(int level) {
        int n = lists[levels[level]].size();
        int v = selected[levels[level]];
        return v < n ? v : (n > 0 ? n - 1 : 0);
    }

    // The selected entry; IntKey entries stand for DataCache items
    public Object itemAt(int level) {
        Vector list = lists[levels[level]];
        return list.size() == 0 ? null : entry(list, valueAt(level));
    }

    private static Object entry(Vector list, int i) {
        Object o = list.elementAt(i);
        return o instanceof IntKey ? DataCache.getItem(((IntKey) o).value) : o;
    }

    public void setCursor(int list, int index) {
        selected[list] = index;
    }

    // the level chooses all its entries at once
    public void setEnabled(int level, boolean all) {
        groups[level] = all;
    }

    public boolean isGroup(int level) {
        return groups[level];
    }

    public Vector getGroup(int level) {
        return lists[levels[level]];
    }

    public void paint(BaseScreen screen, Graphics g) {
        for (int d = 0; d <= cursor; d++) {
            if (!screen.isSelectable(d) || screen.paintState(g, d)) {
                continue;
            }
            short[] layout = layouts[levels[d]];
            Vector list = lists[levels[d]];
            menuWidth = layout[0];
            indent = layout[2] * 9;
            int x = layout[5] < 0 ? margin + 6 : layout[5];
            int y = layout[6] < 0 ? columnX : layout[6];
            int rows = layout[1];
            int sel = valueAt(d);
            int first = sel < rows ? 0 : sel - rows + 1;
            if (layout[3] == 0) {
                drawBox(g, x - 4, y - 2, menuWidth + 8, rows * 19 + 4, 0);
                drawBoxEdge(g, x - 4, y - 2, menuWidth + 8, rows * 19 + 4, 0);
            }
            for (int i = first; i < first + rows && i < list.size(); i++) {
                Object item = entry(list, i);
                int iy = y + (i - first) * 19;
                if (i == sel || groups[d]) {
                    g.setColor(0x8B5A2B);
                    if (highlight) {
                        g.fillRect(x, iy, menuWidth, 19);
                    } else {
                        g.drawRect(x, iy, menuWidth - 1, 18);
                    }
                }
                g.setColor(0xFFFFFF);
                if (!screen.paint(g, d, item, i, x, iy)) {
                    boolean off = list.elementAt(i) instanceof IntKey && ((Item) item).flag < 0;
                    g.setColor(off ? 0x909090 : 0xFFFFFF);
                    Helpers.drawText(item instanceof Item ? ((Item) item).name : ((Fighter) item).name, 0, 0, 1, g,
                            x + indent, iy);
                }
                screen.paint(g, d, item, x + indent, iy);
            }
        }
    }

    // A box's background; the colour is left white for the text in it
    public static void drawBox(Graphics g, int x, int y, int w, int h, int style) {
        g.setColor(0x1C2C4C);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
    }

    public static void drawBoxEdge(Graphics g, int x, int y, int w, int h, int style) {
        drawBoxEdge(g, x, y, w, h, style, 0);
    }

    public static void drawBoxEdge(Graphics g, int x, int y, int w, int h, int style, int corners) {
        g.setColor(0xE8D090);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(0xFFFFFF);
    }
}
