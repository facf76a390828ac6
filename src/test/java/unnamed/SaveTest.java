/*
 * Tests saving and loading slot 1 on a field game. setUp deletes the "save1" store so each test
 * starts with no save. One test saves a known state, changes gold, the item mark, a stat, a toggle
 * and the player's position, then loads through the menu and checks that each came back. The other
 * checks that with no save the menu load does nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {
    private GameCore core;

    @Before
    public void setUp() throws Exception {
        try {
            // The store may not exist yet, so the failure to delete it is ignored.
            RecordStore.deleteRecordStore("save1");
        } catch (Exception none) {
        }
        core = Play.field();
    }

    // The menu's 读档, confirmed
    private void loadFromTheMenu() {
        // Fire opens the menu and five presses of -2 reach the load entry; the two later fire
        // presses choose and confirm it.
        Play.key(-5);
        Play.keys(-2, 5);
        Play.key(-5);
        Play.key(-5);
    }

    @Test
    public void aGameSavedAtTheSavePointComesBackThroughTheMenu() {
        Fighter li = (Fighter) core.fighters.elementAt(0);
        DataCache.adjustMark(1, 2);
        core.gold = 40;
        SceneObject player = core.sceneObjects.getObject(0);
        player.x = 12;
        player.y = 13;
        Play.key(-5);
        Play.key(-5);
        Play.key(-5);
        // The slot 1 summary must record the 40 gold set before saving.
        assertTrue(core.promptText(1, null).indexOf("金币40") > 0);
        core.gold = 99;
        DataCache.adjustMark(1, -1);
        li.setStat(3, 0, 1, true);
        DataCache.toggleAndGetData(2);
        player.x = 7;
        loadFromTheMenu();
        assertTrue(core.current instanceof FieldScreen);
        assertFalse(core.ready.isSet());
        assertEquals(40, core.gold);
        assertTrue(DataCache.hasMark(1, 2));
        // The fighter is read again from the list rather than through the reference taken before
        // the load.
        li = (Fighter) core.fighters.elementAt(0);
        assertEquals(60, li.getStat(3, 0));
        assertFalse(DataCache.isToggled(2));
        assertEquals(12, core.sceneObjects.getObject(0).x);
        assertEquals(1, core.log.size());
    }

    @Test
    public void withNoSaveTheMenuLoadsNothing() {
        core.gold = 7;
        // A null summary shows slot 1 is empty, so the load should stay on the menu and leave gold
        // at 7.
        assertNull(core.promptText(1, null));
        loadFromTheMenu();
        assertTrue(core.current instanceof GameMenuScreen);
        assertEquals(7, core.gold);
    }
}
