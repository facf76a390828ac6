package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameConfig;
import unnamed.GameScreen;

public class GameMIDlet extends MIDlet {

    private static GameMIDlet instance;
    private GameScreen game;

    public static String getProperty(String key) {
        return instance != null ? instance.getAppProperty(key) : null;
    }

/**
 *
 * Main MIDlet class. Initializes the game
 *
 */

    public GameMIDlet() {
        // Lets the static getProperty reach the application properties; before this runs, it
        // returns null.
        instance = this;
    }

   public void startApp() {               // called when the MIDlet is started
        // startApp runs again after a pause, so the screen and its thread are created only once.
        if (game == null) {
            try {
                GameConfig.init();
                game = new GameScreen(this);
                Display.getDisplay(this).setCurrent(game);
                new Thread(game).start();
            } catch (Exception ex) {
                // Signal error
                notifyDestroyed();
            }
        }
    }
    
    public void pauseApp () { }            // called when the MIDlet is temporarily stopped

    public void destroyApp (boolean unconditional) { }
    // called when the MIDlet ends

}
