package unnamed;

/** An event: whether it ran, whether it may run again, and its script commands. */
public final class ToggleRecord {
    public int id;
    public boolean repeatable;
    public boolean active;
    public Object[] data;

    public ToggleRecord(int id, boolean repeatable, boolean active, Object[] data) {
        this.id = id;
        this.repeatable = repeatable;
        this.active = active;
        this.data = data;
    }
}
