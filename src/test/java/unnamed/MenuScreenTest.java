/*
 * Tests the in-game menu by driving a new field game with key presses: setUp opens the menu with
 * fire, and each test walks to an entry with open and checks hero stats and the shared DataCache
 * item records. The tests cover using an item, casting a spell with and without enough of stat 5,
 * and equipping then unequipping. Every assertion depends on exact press counts, so reordering
 * menu entries breaks these tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuScreenTest {
    private GameCore core;
    private Fighter li;
    private Fighter linger;

    @Before
    public void setUp() throws Exception {
        core = Play.field();
        li = (Fighter) core.fighters.elementAt(0);
        linger = (Fighter) core.fighters.elementAt(1);
        Play.key(-5);
        assertTrue(core.current instanceof GameMenuScreen);
    }

    // main menu entry, then fire
    private void open(int entry) {
        Play.keys(-2, entry);
        Play.key(-5);
    }

    @Test
    public void anItemIsUsedOnAHeroAndItsCountFalls() {
        DataCache.adjustMark(1, 2);
        // Stat 3 is dropped to 10 so the item's effect shows; 50 later is a rise of 40.
        li.setStat(3, 0, 10, true);
        open(4);
        Play.key(-5);
        Play.key(-5);
        assertEquals(50, li.getStat(3, 0));
        // Two were added above, so one use leaves 1, given the cache held none of item 1 before.
        assertEquals(1, DataCache.getItem(1).count);
        // Three presses of -7 back out of the nested menu screens to the field.
        Play.keys(-7, 3);
        assertTrue(core.current instanceof FieldScreen);
    }

    @Test
    public void aSpellCostsMpAndOneTooDearCannotBeCast() {
        linger.setStat(3, 0, 5, true);
        open(3);
        Play.key(-4);
        Play.key(-5);
        Play.key(-2);
        Play.key(-5);
        // Stat 3 went from 5 to 45 and stat 5 stands at 25 after the cast.
        assertEquals(45, linger.getStat(3, 0));
        assertEquals(25, linger.getStat(5, 0));
        // With stat 5 at 4 the spell is too dear, so the second cast must leave both stats
        // unchanged.
        linger.setStat(5, 0, 4, true);
        linger.setStat(3, 0, 5, true);
        Play.keys(-4, 2);
        Play.key(-5);
        Play.key(-5);
        assertEquals(5, linger.getStat(3, 0));
        assertEquals(4, linger.getStat(5, 0));
    }

    @Test
    public void equippingChangesStatsAndTheEquippedCount() {
        DataCache.adjustMark(11, 1);
        open(2);
        Play.key(-5);
        Play.key(-2);
        Play.key(-5);
        // Slot 0 of itemUsage holds the equipped item's id, 11 here.
        assertEquals(11, li.itemUsage[0]);
        assertEquals(21, li.getStat(6, 3));
        // State 1 marks item 11 as equipped; the next two fire presses take it off, clearing the
        // slot and the state.
        assertEquals(1, DataCache.getItem(11).state);
        Play.key(-5);
        Play.key(-5);
        assertEquals(0, li.itemUsage[0]);
        assertEquals(0, DataCache.getItem(11).state);
    }
}
