/**
 * Called by GameScreen's loader after BaseAssets.load(). Nothing reads what it would prepare.
 */
public class SharedAssets {
    public static void prepare() {
    }
}
