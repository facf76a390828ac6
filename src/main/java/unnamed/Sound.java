package unnamed;

/** A sound kept by DataCache; SoundManager plays the music, so it holds nothing. */
public final class Sound {
}
