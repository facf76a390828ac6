package unnamed;

/** A mutable int used as a Hashtable key. */
public final class IntKey {
    public int value;

    public IntKey() {
    }

    public IntKey(int value) {
        this.value = value;
    }

    public boolean equals(Object o) {
        return o instanceof IntKey && ((IntKey) o).value == value;
    }

    public int hashCode() {
        return value;
    }
}
