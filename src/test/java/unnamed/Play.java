package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots GameMIDlet once in MicroEmulator's windowless runner, then drives a game frame by frame. */
final class Play {
    static GameScreen screen;
    static GameCore core;
    private static Graphics g;

    static synchronized GameScreen boot() throws Exception {
        // The MIDlet boots once per JVM; every test after shares it.
        if (screen == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/game.jad",
                    "--device", "org/microemu/device/large/device.xml", "engine.GameMIDlet" });
            // Polls up to ten seconds for the GameScreen to become current.
            for (int i = 0; i < 100 && screen == null; i++) {
                Thread.sleep(100);
                Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                screen = current instanceof GameScreen ? (GameScreen) current : null;
            }
        }
        return screen;
    }

    // A new game on the title screen, run by the test instead of the MIDlet's thread
    static GameCore fresh() throws Exception {
        // Stops the MIDlet's own loop; the pause lets its thread finish its frame, so two threads
        // never update one game.
        boot().running = false;
        Thread.sleep(150);
        core = new GameCore(screen);
        // An off-screen 240x320 target so paint runs as on a device.
        g = Image.createImage(240, 320).getGraphics();
        return core;
    }

    // New game, the opening event run, on the field
    static GameCore field() throws Exception {
        fresh();
        key(-5);
        key(-5);
        key(-5);
        return core;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            core.update();
            core.paint(g);
        }
    }

    // A key press, then a few frames
    static void key(int keyCode) {
        // The press is taken up over the next few frames.
        KeyState.setKeyState(true, keyCode);
        frames(4);
    }

    static void keys(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            key(keyCode);
        }
    }

    static void run(String... command) {
        core.runScript(command, false);
        // One frame lets the command take effect before the test looks.
        frames(1);
    }
}
