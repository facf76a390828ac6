/*
 * Loads one map into a row-major tile array and keeps the objects placed on it, which GameCore
 * adds, saves and restores. Each update either moves object 0 one tile on a direction key, or on
 * fire runs the event of another object on its tile and otherwise opens the menu screen. Painting
 * draws the tiles and then the objects as 16-pixel cells.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the field (screen 4): the current map (map 0 of /mapdata.bin) and its scene objects.
 * The arrow keys move the player (object 0) a tile over tiles above 0; fire runs the event of the object the
 * player stands on, or opens the menu.
 */
public final class FieldScreen extends BaseScreen {
    /** The map's tile sprite, 16x16 frames. */
    public String spriteName;
    public Vector objects = new Vector();
    private int width;
    private int height;
    private byte[] tiles;

    public FieldScreen(GameCore core) {
        super(core);
        try {
            Helpers.loadMap("/mapdata.bin", 0);
            // The map record is width, height, a sprite number, then width*height tile bytes. A
            // tile at (x, y) is at index y*width+x, so on a 15-wide map (3, 2) is byte 33 and is
            // drawn at pixel (48, 32).
            width = Helpers.mapTiles.readInt();
            height = Helpers.mapTiles.readInt();
            spriteName = "tile_" + Helpers.mapTiles.readByte();
            tiles = new byte[width * height];
            Helpers.mapTiles.readFully(tiles);
            Helpers.clearMap();
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    public SceneObject getObject(int id) {
        for (int i = 0; i < objects.size(); i++) {
            SceneObject o = (SceneObject) objects.elementAt(i);
            if (o.id == id) {
                return o;
            }
        }
        return null;
    }

    public void update() {
        SceneObject player = getObject(0);
        // Nothing moves while a message is open or before object 0 exists.
        if (!state.ready.isSet() || player == null) {
            return;
        }
        // Left beats right and up beats down when both are held. With no direction key, x and y
        // stay on the player, which the fire branch relies on.
        int x = player.x + (keys.isKeyDown(3) ? -1 : keys.isKeyDown(1) ? 1 : 0);
        int y = player.y + (keys.isKeyDown(0) ? -1 : keys.isKeyDown(2) ? 1 : 0);
        if (x != player.x || y != player.y) {
            keys.clearKeys();
            // Tiles are signed bytes, so only values 1 to 127 can be walked on; 0 and values read
            // as negative block the move.
            if (x >= 0 && y >= 0 && x < width && y < height && tiles[y * width + x] > 0) {
                player.x = x;
                player.y = y;
            }
        } else if (keys.isKeyDown(4)) {
            keys.clearKeys();
            // The search runs from the last object back, so the object added latest on the tile
            // wins.
            for (int i = objects.size() - 1; i >= 0; i--) {
                SceneObject o = (SceneObject) objects.elementAt(i);
                if (o != player && o.x == x && o.y == y) {
                    state.runEvent(o.event);
                    return;
                }
            }
            state.changeScreen(2, 0);
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        Sprite tile = cache.getSprite(spriteName);
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] > 0) {
                tile.draw(g, tiles[i], i % width * 16, i / width * 16);
            }
        }
        // Objects are drawn in the same reverse order, so the one at index 0 ends up on top.
        for (int i = objects.size() - 1; i >= 0; i--) {
            SceneObject o = (SceneObject) objects.elementAt(i);
            cache.getSprite(o.sprite).draw(g, o.x * 16, o.y * 16);
        }
    }
}
