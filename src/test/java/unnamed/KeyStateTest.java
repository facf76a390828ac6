/*
 * Checks which KeyState slot each key code fills, with several codes sharing one slot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyStateTest {
    @Test
    public void softKeysNumbersAndArrowsShareSlots() {
        int[][] codeSlot = { { -6, 4 }, { -5, 4 }, { 49, 4 }, { -7, 5 }, { 51, 5 }, { 53, 2 }, { -4, 1 }, { 55, 6 },
                { 57, 8 } };
        for (int[] pair : codeSlot) {
            KeyState.clearKeys();
            KeyState.setKeyState(true, pair[0]);
            assertEquals(pair[1], KeyState.firstPressedKey());
        }
        KeyState.setKeyState(false, 57);
        // With 57 released, 35 fills no slot, so nothing is pressed.
        KeyState.setKeyState(true, 35);
        assertEquals(-1, KeyState.firstPressedKey());
    }
}
