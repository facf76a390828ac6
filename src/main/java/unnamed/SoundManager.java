/*
 * Keeps one shared player for MIDI files in the jar: get() creates the single instance on first
 * use, and play() stops whatever is playing before opening the next file, so a new tune replaces
 * the old one.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays the jar's MIDI files. */
public final class SoundManager {
    private static SoundManager instance;
    /** The file playing, null when none. */
    public String name;
    private Player player;

    public static SoundManager get() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public void play(String name, int loops) {
        // stop() also clears name, which is why name is assigned only after this call.
        stop();
        this.name = name;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + name), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
        name = null;
    }
}
