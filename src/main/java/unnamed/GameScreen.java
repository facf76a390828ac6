/*
 * A full-screen canvas whose run loop updates the game core, repaints and waits for the paint to
 * finish, then sleeps for the rest of a 66 ms frame, about 15 frames a second. Key events are
 * passed on to KeyState.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The full-screen canvas: a frame loop that updates and paints the game. */
public final class GameScreen extends Canvas implements Runnable {
    private GameMIDlet midlet;
    public GameCore core;
    boolean running = true;

    public GameScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        core = new GameCore(this);
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            core.update();
            repaint();
            serviceRepaints();
            // A frame that took 20 ms sleeps 46; one over 66 ms still sleeps 1 ms. An interrupt
            // ends the loop.
            long wait = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        core.paint(g);
    }

    protected void keyPressed(int keyCode) {
        KeyState.setKeyState(true, keyCode);
    }

    protected void keyRepeated(int keyCode) {
        KeyState.setKeyState(true, keyCode);
    }

    // 退出 confirmed: the game ends
    public void show() {
        running = false;
        SoundManager.get().stop();
        midlet.notifyDestroyed();
    }
}
