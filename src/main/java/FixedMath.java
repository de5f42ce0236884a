/**
 * The same sine and cosine as TrigTable, under the name the title demo calls them by.
 */
public class FixedMath {
    public static int sin(int angle) {
        return TrigTable.sin(angle);
    }

    public static int cos(int angle) {
        return TrigTable.cos(angle);
    }
}
