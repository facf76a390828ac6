package unnamed;

/** Something on the field: the player (id 0) or a thing whose event runs when the player stands on it. */
public final class SceneObject {
    /**
     * Id 0 is the player, fetched as getObject(0).
     */
    public int id;
    public int x;
    public int y;
    public int event;
    public String sprite;
}
