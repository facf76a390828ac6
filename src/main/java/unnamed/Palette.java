package unnamed;

/** A colour palette kept by DataCache; the game's art is plain PNG, so it holds nothing. */
public final class Palette {
}
