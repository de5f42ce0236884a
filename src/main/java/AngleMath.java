/**
 * Heading and length of a vector (x, y). Headings are degrees * 1024 in [0, 360 * 1024), so that
 * TrigTable.cos(heading) * length ~ x and TrigTable.sin(heading) * length ~ y.
 */
public class AngleMath {
    public static int angleOf(int x, int y) {
        return atan2(x, y);
    }

    // x first, unlike Math.atan2(y, x). (0, 0) gives 0.
    public static int atan2(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        double ax = Math.abs((double) x), ay = Math.abs((double) y);
        // CLDC 1.1 has Math.tan but no atan, so the first octant is found by bisection.
        double t = Math.min(ax, ay) / Math.max(ax, ay), lo = 0, hi = Math.PI / 4;
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) / 2;
            if (Math.tan(mid) < t) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        double deg = Math.toDegrees(lo);
        if (ay > ax) {
            deg = 90 - deg;
        }
        if (x < 0) {
            deg = 180 - deg;
        }
        if (y < 0) {
            deg = 360 - deg;
        }
        int angle = (int) Math.floor(deg * 1024 + 0.5);
        return angle >= 360 << 10 ? 0 : angle;
    }

    // round(sqrt(x*x + y*y)), in the units of x and y.
    public static int length(int x, int y) {
        long s = (long) x * x + (long) y * y;
        long r = (long) Math.sqrt((double) s);
        while (r * r > s) {
            r--;
        }
        while ((r + 1) * (r + 1) <= s) {
            r++;
        }
        // sqrt(s) < r + 0.5 exactly when s <= r*r + r
        return (int) (s - r * r > r ? r + 1 : r);
    }

    // Alpha max plus beta min: max * 15/16 + min * 15/32, within about 6 % of length.
    public static int approxLength(int x, int y) {
        long ax = Math.abs((long) x), ay = Math.abs((long) y);
        return (int) ((Math.max(ax, ay) * 30 + Math.min(ax, ay) * 15 + 16) >> 5);
    }
}
