/*
 * Checks TrigTable and AngleMath against exact values: axis angles, x-first headings and the exact
 * and approximate lengths.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The ball physics works in degrees * 1024 and values * 1024.
public class AngleRulesTest {
    @Test
    public void sinAndCosAreExactAtTheAxes() {
        for (int k = -4; k <= 4; k++) {
            int a = k * (90 << 10);
            int[] sin = {0, 1024, 0, -1024};
            // Maps k to a quadrant 0..3 even when k is negative, e.g. k = -1 gives 3, so sin(-90
            // degrees) is -1024.
            int q = ((k % 4) + 4) % 4;
            assertEquals(sin[q], TrigTable.sin(a));
            assertEquals(sin[(q + 1) % 4], TrigTable.cos(a));
        }
        assertEquals(512, TrigTable.sin(30 << 10));
        assertEquals(TrigTable.cos(120 << 10), FixedMath.cos(120 << 10));
    }

    @Test
    public void angleOfTakesXFirst() {
        assertEquals(0, AngleMath.angleOf(5, 0));
        assertEquals(90 << 10, AngleMath.angleOf(0, 5));
        assertEquals(180 << 10, AngleMath.angleOf(-5, 0));
        assertEquals(270 << 10, AngleMath.atan2(0, -5));
        assertEquals(45 << 10, AngleMath.atan2(7, 7));
        assertEquals(0, AngleMath.atan2(0, 0));
    }

    @Test
    public void lengthIsEuclidean() {
        assertEquals(5, AngleMath.length(3, 4));
        assertEquals(5000, AngleMath.length(-3000, 4000));
        int approx = AngleMath.approxLength(3000, 4000);
        // (4000 * 30 + 3000 * 15 + 16) >> 5 gives 5156, inside the 7 % tolerance of 350.
        assertEquals(5000, approx, 5000 * 7 / 100);
    }
}
