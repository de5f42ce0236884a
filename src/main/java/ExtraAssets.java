/**
 * A loading stage of GameScreen's loader. Nothing reads what it would load (GameScreen draws its
 * graphics itself), so it only records that it has run.
 */
public class ExtraAssets {
    private static boolean loaded;

    public static boolean isLoaded() {
        return loaded;
    }

    public static void load() {
        loaded = true;
    }
}
