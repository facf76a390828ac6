/*
 * Draws the title and two centred entries. Keys 0 and 2 toggle between the entries. Fire on the
 * first starts a game and runs event 1. Fire on the second starts a game and runs a reset script,
 * but only when promptText returns non-null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Stand-in for the title (screen 0): fire starts a new game or loads the saved one. */
public final class TitleScreen extends BaseScreen {
    private static final String[] entries = { "新游戏", "读档" };
    private int selected;

    public TitleScreen(GameCore core) {
        super(core);
    }

    public void update() {
        if (keys.isKeyDown(0) || keys.isKeyDown(2)) {
            keys.clearKeys();
            // 1 - selected flips between 0 and 1, so either key wraps around the two entries.
            selected = 1 - selected;
        } else if (keys.isKeyDown(4)) {
            keys.clearKeys();
            if (selected == 0) {
                state.startGame();
                state.runEvent(1);
            } else if (state.promptText(1, null) != null) {
                state.startGame();
                state.runScript(new String[] { "reset" }, false);
            }
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        Helpers.drawBackground(g, 0);
        g.setColor(0xFFFFFF);
        // Centring on x = 120 matches the 240 px wide clip set above.
        Helpers.drawText("无名之旅", 0, 0, 1, g, 120 - Helpers.textWidth("无名之旅") / 2, 100);
        for (int i = 0; i < entries.length; i++) {
            g.setColor(i == selected ? 0xFFE040 : 0xA0A0A0);
            Helpers.drawText(entries[i], 0, 0, 1, g, 120 - Helpers.textWidth(entries[i]) / 2, 180 + i * 24);
        }
    }
}
