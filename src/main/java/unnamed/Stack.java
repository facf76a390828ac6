/*
 * An array-backed int stack whose size field is also the next free slot.
 */
package unnamed;

/** A fixed-capacity stack of ints. */
public final class Stack {
    private int[] data;
    public int size;

    public Stack(int capacity) {
        data = new int[capacity];
    }

    public void push(int v) {
        data[size++] = v;
    }

    public int pop() {
        return data[--size];
    }

    public int peek() {
        return data[size - 1];
    }

    public int get(int i) {
        return data[i];
    }

    /**
     * Only resets size; the old values stay in the array until they are overwritten.
     */
    public void clear() {
        size = 0;
    }
}
