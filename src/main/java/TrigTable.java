/**
 * Sine and cosine of angles in degrees * 1024, as values * 1024 (1024 is 1.0). Any int angle is
 * taken; multiples of 90 degrees give exactly 0, 1024 or -1024.
 */
public class TrigTable {
    private static final int FULL = 360 << 10;

    public static int sin(int angle) {
        int a = angle % FULL;
        if (a < 0) {
            a += FULL;
        }
        return (int) Math.floor(Math.sin(Math.toRadians(a / 1024.0)) * 1024 + 0.5);
    }

    public static int cos(int angle) {
        return sin(angle % FULL + (90 << 10));
    }
}
