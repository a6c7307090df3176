package PSOL;

// Anchor for resource loading: getResourceAsStream is asked through a class of the game, so the
// host finds the game's own files.
public final class Resources {

    public static Object anchor = new Resources();
}
