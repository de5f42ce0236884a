import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest extends GameHarness {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void loadsAndReachesTheTitleMenu() throws Exception {
        // the loading stages ran in the loop that startApp began and in start()
        assertTrue(screen.running);
        assertTrue(runUntilState(3, 20));
        // all strings and all 213 levels were read
        assertEquals(105, ((int[]) get("stringStarts")).length);
        assertEquals(213, getInt("levelCount"));
        assertEquals(213, getInt("levelsRead"));
        // first start: INGAME holds no game, so the menu offers "New game" (text 91)
        assertEquals(91, ((int[]) get("menuItems"))[0]);
        assertEquals(-1L, ((long[][]) get("savedGame"))[0][0]);
        // and the other stores fell back to their defaults
        assertArrayEquals(new int[] {3, 0, 1, 1}, (int[]) get("setupValues"));
        assertArrayEquals(new int[4], (int[]) get("upgradeLevels"));
        assertArrayEquals(new int[] {100 << 10, 100 << 10, 80 << 10, 100 << 10, 90 << 10, 1}, (int[]) get("garageValues"));
        assertEquals(0L, ((long[][]) get("highScores"))[0][0]);
        // this start counted as the first launch (achievement 1)
        assertEquals(1L, ((long[]) get("statValues"))[1]);
        // the title is drawn into the canvas buffer: the menu box is white, the field behind red
        frames(5);
        Image buffer = (Image) getTimerField("buffer");
        int w = buffer.getWidth(), h = buffer.getHeight();
        int[] px = new int[w * h];
        buffer.getRGB(px, 0, w, 0, 0, w, h);
        boolean white = false;
        for (int p : px) {
            white |= (p & 0xFFFFFF) == 0xFFFFFF;
        }
        assertTrue(white);
    }

    static Object getTimerField(String name) throws Exception {
        java.lang.reflect.Field f = GameTimer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(timer);
    }
}
