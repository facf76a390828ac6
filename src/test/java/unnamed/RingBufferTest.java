/*
 * Checks a RingBuffer of capacity 3 across a wrap, then that overflow and underflow throw.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RingBufferTest {
    @Test
    public void keepsOrderAcrossTheWrapAndRefusesOverflowAndUnderflow() {
        RingBuffer ring = new RingBuffer(3);
        ring.offer("a");
        ring.offer("b");
        assertEquals("a", ring.poll());
        ring.offer("c");
        ring.offer("d");
        // After one poll and two more offers, get(0) is the oldest element, "b", and get(2) the
        // newest, "d".
        assertEquals("b", ring.get(0));
        assertEquals("d", ring.get(2));
        try {
            ring.offer("e");
            fail();
        } catch (RuntimeException expected) {
        }
        ring.clear();
        try {
            ring.poll();
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
