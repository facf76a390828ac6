/*
 * Tests DataCache's static tables on a game reset by Play.fresh before each test. It covers events
 * that run once or repeat, owned-item counts, saving and restoring through byte streams and the
 * record store, and the effect frame tables.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class DataCacheTest {
    @Before
    public void setUp() throws Exception {
        Play.fresh();
    }

    @Test
    public void eventsRunOnceUnlessRepeatable() {
        assertNotNull(DataCache.toggleAndGetData(1));
        assertTrue(DataCache.isToggled(1));
        // Running a one-shot event a second time gives null, while repeatable event 2 returns its
        // data every time and its flag flips back to false.
        assertNull(DataCache.toggleAndGetData(1));
        assertNotNull(DataCache.toggleAndGetData(2));
        assertTrue(DataCache.isToggled(2));
        assertNotNull(DataCache.toggleAndGetData(2));
        assertFalse(DataCache.isToggled(2));
        try {
            // An unknown event id throws instead of reading as not run.
            DataCache.isToggled(99);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void marksCountOwnedItemsAndSortThemByKind() {
        DataCache.adjustMark(1, 2);
        DataCache.adjustMark(11, 1);
        assertTrue(DataCache.hasMark(1, 2));
        assertFalse(DataCache.hasMark(1, 3));
        Vector usable = new Vector();
        // Of items 1 and 11, only item 1 has a kind from 0 to 3, so it alone is collected, as an
        // IntKey, and its flag takes the 5 passed in.
        DataCache.collectMarked(new short[] { 0, 1, 2, 3 }, usable, 5);
        assertEquals(1, usable.size());
        assertEquals(1, ((IntKey) usable.elementAt(0)).value);
        assertEquals(5, DataCache.getItem(1).flag);
        // Taking away more than are owned stops the count at 0.
        DataCache.adjustMark(1, -5);
        assertFalse(DataCache.hasMark(1, 1));
        assertEquals(0, DataCache.getItem(1).count);
    }

    @Test
    public void eventsAndMarksAreSavedAndRestored() throws Exception {
        DataCache.toggleAndGetData(1);
        DataCache.adjustMark(3, 2);
        DataCache.getItem(3).state = 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        DataCache.saveToggles(os, false);
        DataCache.saveMarks(os);
        // The game restarts between the save and the restore, so what is asserted afterwards comes
        // from the stream.
        Play.core.startGame();
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        DataCache.restoreToggles(is, false);
        DataCache.loadMarks(is, false);
        assertTrue(DataCache.isToggled(1));
        assertFalse(DataCache.isToggled(2));
        assertTrue(DataCache.hasMark(3, 2));
        assertEquals(1, DataCache.getItem(3).state);
        // Bytes that do not match this game's items are refused with a RuntimeException.
        byte[] otherGame = { 0, 0, 0, 1, 0, 0, 0, 0 };
        try {
            DataCache.loadMarks(new DataInputStream(new ByteArrayInputStream(otherGame)), false);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void savedItemsComeBackWithTheirMissingArrays() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        // Builds an item record by hand: id 500 of kind 30, two texts, params 0, no buffs and
        // effects {7}, with both arrays written by the stored-array writer.
        os.writeInt(1);
        os.writeInt(500);
        os.writeByte(30);
        os.writeUTF("信");
        os.writeUTF("一封信");
        os.writeShort(0);
        Helpers.writeStoredShortArray(os, null);
        Helpers.writeStoredShortArray(os, new short[] { 7 });
        byte[] record = bytes.toByteArray();
        Helpers.saveRecord("item", record, record.length);
        Play.core.startGame();
        Item letter = DataCache.getItem(500);
        assertNull(letter.buffs);
        assertArrayEquals(new short[] { 7 }, letter.effects);
        DataCache.saveItems();
        // Saving again must write back the same bytes, so a null array stays null through the
        // round trip.
        assertArrayEquals(record, Helpers.loadRecord("item"));
        // Replaces the stored item record once the test is done.
        Helpers.saveRecord("item", new byte[4], 4);
    }

    @Test
    public void effectFramesFollowTheirReferences() {
        assertEquals(3, DataCache.getFrameCount(2));
        // Effect 2 has three frames; frame 0 holds -1 and shares its data array with frame 2, and
        // the first value of that array indexes effectNames.
        assertEquals(-1, DataCache.getFrameValue(2, 0));
        assertSame(DataCache.getFrameData(2, 0), DataCache.getFrameData(2, 2));
        assertEquals("effect_1", DataCache.effectNames[DataCache.getFrameData(2, 0)[0]]);
    }
}
