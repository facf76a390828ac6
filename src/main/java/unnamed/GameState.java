package unnamed;

/** A quest log entry: kind 0 unknown, 1 under way, 2 done. */
public final class GameState {
    public int kind;
    public String text;

    public GameState(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }
}
