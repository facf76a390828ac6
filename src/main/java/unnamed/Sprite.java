/*
 * Treats one decoded image as a grid of equal frames. The constructors fix the frame size and the
 * frames per row. draw shows one frame by clipping to its cell and shifting the whole image so
 * that the cell lands at x, y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A PNG cut into frames, numbered row by row. */
public final class Sprite {
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int columns;

    public Sprite(byte[] data, int length) {
        this(data, length, 1);
    }

    // frames side by side
    public Sprite(byte[] data, int length, int frames) {
        image = Image.createImage(data, 0, length);
        columns = frames;
        // Integer division: a 100 px image with 3 frames gives 33 px frames, and the last pixel
        // column is never shown.
        frameWidth = image.getWidth() / frames;
        frameHeight = image.getHeight();
    }

    // frames of width x height
    public Sprite(byte[] data, int length, int width, int height) {
        image = Image.createImage(data, 0, length);
        columns = image.getWidth() / width;
        frameWidth = width;
        frameHeight = height;
    }

    public int getWidth() {
        return frameWidth;
    }

    public int getHeight() {
        return frameHeight;
    }

    public void draw(Graphics g, int frame, int x, int y) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, frameWidth, frameHeight);
        // Frame 5 with 4 columns is column 1, row 1, so the image is shifted one frame width left
        // and one frame height up.
        g.drawImage(image, x - frame % columns * frameWidth, y - frame / columns * frameHeight,
                Graphics.TOP | Graphics.LEFT);
        // Puts back the caller's clip, which clipRect only narrowed.
        g.setClip(cx, cy, cw, ch);
    }

    public void draw(Graphics g, int x, int y) {
        draw(g, 0, x, y);
    }
}
