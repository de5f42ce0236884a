import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu and the screens it opens; quit runs last, as it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreensTest extends GameHarness {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Before
    public void atTheMenu() throws Exception {
        assertTrue(runUntilState(3, 20));
    }

    // Turns the roller to the item and selects it.
    static void open(int item) throws Exception {
        for (int i = 0; i < 7 && getInt("menuIndex") != item; i++) {
            tap(Canvas.DOWN);
        }
        assertEquals(item, getInt("menuIndex"));
        fire();
    }

    @Test
    public void achievementsPanStopsAtTheEndOfTheList() throws Exception {
        open(4);
        assertEquals(23, state());
        // distance 2038 is 1.99: its tenths carry into the whole part, so it looks as 2048 (2.0) does
        long[] stats = (long[]) get("statValues");
        for (int y = 0; y < getInt("achievementsHeight"); y += getInt("screenHeight") / 2) {
            set("achievementsScrollY", y);
            stats[11] = 2048;
            int[] whole = draw();
            stats[11] = 2038;
            assertArrayEquals(whole, draw());
        }
        stats[11] = 0;
        set("achievementsScrollY", 0);
        hold(Canvas.DOWN, 1500);
        hold(Canvas.RIGHT, 200);
        // the list is taller and wider than the screen: the pan stops one row below its bottom
        assertTrue(getInt("achievementsScrollY") > 0 && getInt("achievementsScrollX") > 0);
        assertEquals(getInt("achievementsHeight") + getInt("fontHeight") - getInt("screenHeight"), getInt("achievementsScrollY"));
        assertEquals(getInt("achievementsWidth") - getInt("screenWidth"), getInt("achievementsScrollX"));
        command("Back");
        frames(1);
        assertEquals(3, state());
    }

    @Test
    public void highScoresStopAtEntries100And1AndPanToTheWidestNumber() throws Exception {
        open(3);
        assertEquals(22, state());
        hold(Canvas.DOWN, 400);
        // the last row shown is entry 100 (index 99)
        assertEquals(100, (getInt("scoresTop") >> 10) + getInt("scoresRows"));
        hold(Canvas.UP, 400);
        assertEquals(0, getInt("scoresTop"));
        // the widest score fits the screen, so there is nothing to pan to
        ((long[][]) get("highScores"))[0][1] = 9999999999L;
        hold(Canvas.RIGHT, 100);
        assertEquals(0, getInt("extraWidth"));
        assertEquals(0, getInt("scoresPanX"));
        fire();
        assertEquals(3, state());
    }

    @Test
    public void infoScrollIsPinnedWhileItsContentFits() throws Exception {
        open(5);
        assertEquals(17, state());
        hold(Canvas.DOWN, 100);
        hold(Canvas.RIGHT, 100);
        assertTrue(getInt("infoHeight") <= getInt("screenHeight"));
        assertTrue(getInt("infoWidth") <= getInt("screenWidth"));
        assertEquals(0, getInt("infoScrollX"));
        assertEquals(0, getInt("infoScrollY"));
        command("Back");
        frames(1);
        assertEquals(3, state());
    }

    @Test
    public void menuWrapsBothWaysWhileTheDemoRuns() throws Exception {
        for (int i = 0; i < 7 && getInt("menuIndex") != 0; i++) {
            tap(Canvas.DOWN);
        }
        for (int i = 0; i < 7; i++) {
            tap(Canvas.DOWN);
        }
        assertEquals(0, getInt("menuIndex"));
        tap(Canvas.UP);
        assertEquals(6, getInt("menuIndex"));
        tap(Canvas.DOWN);
        // the demo: the field scrolls from end to end, the balls move and stay inside the walls
        int[] x = (int[]) get("bodyX"), y = (int[]) get("bodyY");
        int x0 = x[0], y0 = y[0], top = Integer.MAX_VALUE, bottom = 0;
        for (int i = 0; i < 800; i++) {
            frames(1);
            top = Math.min(top, getInt("scrollPosFp"));
            bottom = Math.max(bottom, getInt("scrollPosFp"));
        }
        assertEquals(0, top);
        assertEquals(getInt("boardHeightFp") - (getInt("screenHeight") << 10), bottom);
        assertTrue(x[0] != x0 || y[0] != y0);
        for (int i = 0; i < getInt("bodyCount"); i++) {
            assertTrue(x[i] > 0 && x[i] < getInt("boardWidthFp") && y[i] > 0 && y[i] < getInt("boardHeightFp"));
        }
        assertEquals(3, state());
    }

    @Test
    public void quitBySoftKeyAndByItem6EndsTheMidlet() throws Exception {
        command("Quit");
        assertTrue(destroyed());
        // Headless has no --quit: the emulator calls destroyApp, then shows its launcher, which
        // hides the canvas (a pause request). Drop that request and count the MIDlet alive again.
        java.util.Vector<?> events = (java.util.Vector<?>) timerField("events");
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(20);
        }
        events.removeAllElements();
        destroyedField().setBoolean(Startup.instance, false);
        open(6);
        assertTrue(destroyed());
    }

    static int[] draw() {
        int w = timer.getScreenWidth(), h = timer.getScreenHeight();
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(w, h);
        screen.renderScreen(img.getGraphics());
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    static java.lang.reflect.Field destroyedField() throws Exception {
        java.lang.reflect.Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f;
    }

    static boolean destroyed() throws Exception {
        return destroyedField().getBoolean(Startup.instance);
    }

    static Object timerField(String name) throws Exception {
        java.lang.reflect.Field f = GameTimer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(timer);
    }
}
