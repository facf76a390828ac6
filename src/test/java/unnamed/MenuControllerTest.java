/*
 * Drives a MenuController over two small lists with key presses. It checks that a choice opens or
 * closes a level one frame later, that back does nothing at a locked top, and that a group level
 * ignores moves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class MenuControllerTest {
    private Vector root = new Vector();
    private Vector second = new Vector();
    private MenuController menu;

    @Before
    public void setUp() {
        // Entries a and c open list 1 and b opens nothing; both lists share a plain layout three
        // rows high.
        Helpers.initList(root, new String[] { "a", "b", "c" }, null, new int[] { 1, -1, 1 });
        Helpers.initList(second, new String[] { "x", "y" }, null, null);
        short[] layout = { 50, 3, 0, 1, 0, 0, 0 };
        menu = new MenuController(new Vector[] { root, second }, new short[][] { layout, layout });
        KeyState.clearKeys();
    }

    private int press(int keyCode) {
        KeyState.setKeyState(true, keyCode);
        return menu.currentType();
    }

    @Test
    public void choosingOpensTheNextListOnTheNextFrame() {
        assertEquals(1, press(-2));
        // Two downs from 0 select c, whose list opens only on the following call.
        assertEquals(1, press(-2));
        assertEquals(2, press(-5));
        assertEquals(0, menu.cursor);
        assertEquals(0, menu.currentType());
        assertEquals(1, menu.typeAt(menu.cursor));
        assertEquals("x", ((Item) menu.itemAt(1)).name);
        assertEquals(1, press(-1));
        // Up from entry 0 of two wraps round: (0 - 1 + 2) % 2 = 1.
        assertEquals(1, menu.valueAt(1));
    }

    @Test
    public void backLeavesOnTheNextFrameAndNotAtALockedTop() {
        press(-5);
        menu.currentType();
        assertEquals(3, press(-7));
        assertEquals(1, menu.cursor);
        menu.currentType();
        assertEquals(0, menu.cursor);
        assertEquals(3, press(-7));
        menu.lock = true;
        assertEquals(0, press(-7));
    }

    @Test
    public void nextStateGoesBackInsteadAndMinusOneOpensNothing() {
        press(-5);
        menu.nextState = 1;
        menu.currentType();
        assertEquals(0, menu.cursor);
        press(-2);
        assertEquals(2, press(-5));
        // Entry b has flag -1, so choosing it opens nothing and the cursor stays at 0.
        menu.currentType();
        assertEquals(0, menu.cursor);
    }

    @Test
    public void aGroupLevelChoosesAllAndDoesNotMove() {
        press(-5);
        menu.setEnabled(1, true);
        menu.currentType();
        assertTrue(menu.isGroup(1));
        assertEquals(0, press(-2));
        assertEquals(0, menu.valueAt(1));
        // The -2 press is still held, because a move in a group level returns before the keys are
        // cleared; back is read first, so it still gives 3.
        assertEquals(3, press(-7));
        menu.currentType();
        assertFalse(menu.isGroup(1));
    }
}
