package unnamed;

/** The heroes' faces from /face.bin: face_id in the menus, face_(id + 20) in battle. */
public final class PortraitLoader {
    public static Sprite get(int id) {
        String name = "face_" + id;
        DataCache.loadSprite("/face.bin", name);
        return DataCache.getSprite(name);
    }
}
