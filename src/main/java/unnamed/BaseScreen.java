package unnamed;

import javax.microedition.lcdui.Graphics;

/** A screen of the game, run by GameCore; the menu call-backs are MenuController's. */
public abstract class BaseScreen {
    public GameCore state;
    public DataCache cache = new DataCache();
    public KeyState keys = new KeyState();
    /** GameMenuScreen clears it; every screen paints the whole display, so nothing shows under one. */
    public boolean visible = true;

    public BaseScreen(GameCore core) {
        state = core;
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }

    public void setActive(boolean active) {
    }

    // true: the screen drew this menu level itself
    public boolean paintState(Graphics g, int level) {
        return false;
    }

    // true: the screen drew this entry itself
    public boolean paint(Graphics g, int level, Object item, int index, int x, int y) {
        return false;
    }

    // what the screen draws beside an entry
    public void paint(Graphics g, int level, Object item, int x, int y) {
    }

    public boolean isSelectable(int level) {
        return true;
    }
}
