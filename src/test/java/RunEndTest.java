import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Game over, achievements and high scores here over memory RMS; continue and the stores over a
// restart in child JVMs, each starting the MIDlet with file RMS (user.home/.microemulator/suite-null).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RunEndTest extends GameHarness {
    static int held;

    static void toMenu() throws Exception {
        for (int i = 0; i < 400 && !screen.running; i++) frames(1);
        assertTrue(runUntilState(3, 50));
    }

    // Menu item 0 (New game), setup FIRE, FIRE closes the "get ready" box.
    static void newGame() throws Exception {
        fire();
        assertTrue(runUntilState(20, 5));
        fire();
        assertTrue(runUntilState(11, 20));
        frames(30);
        fire();
        assertTrue(runUntilState(5, 50));
    }

    static void steer(int key) {
        if (held != 0) timer.keyReleased(timer.getKeyCode(held));
        if (key != 0) timer.keyPressed(timer.getKeyCode(key));
        held = key;
    }

    // Plays until the run ends: the paddle stays at the left wall and waiting balls are shot; after
    // 3000 frames every ball is sent past the paddle line, so the game loses it.
    static void lose() throws Exception {
        steer(Canvas.LEFT);
        for (int f = 0; state() == 5 && f < 10000; f++) {
            if (f > 3000) {
                int[] y = (int[]) get("bodyY"), dy = (int[]) get("dirY");
                for (int i = 0; i < getInt("bodyCount"); i++) {
                    y[i] = getInt("paddleY") + getInt("paddleHeightFp") + 1024;
                    dy[i] = Math.abs(dy[i]);
                }
            }
            frames(1);
            if (f % 20 == 0) {
                steer(0);
                fire();
                steer(Canvas.LEFT);
            }
        }
        steer(0);
        frames(1);
    }

    static long[] record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        long[] v = new long[in.available() / 8];
        for (int i = 0; i < v.length; i++) v[i] = in.readLong();
        rs.closeRecordStore();
        return v;
    }

    // The run ends with the tile fill; fire saves it and, nothing unlocked, skips 24
    // for the high scores with the new row marked.
    @Test
    public void a_gameOverSavesTheRun() throws Exception {
        start();
        toMenu();
        newGame();
        lose();
        assertEquals(9, state());
        long score = (Long) get("score");
        int drawn = getInt("drawnCount");
        frames(30);
        assertEquals(drawn + 30, getInt("drawnCount")); // a tile a frame
        fire();
        frames(2);
        assertEquals(22, state());
        assertEquals(0, getInt("highScoreIndex"));
        assertEquals("[1, " + score + ", 0]", Arrays.toString(Arrays.copyOf(record("SCORES"), 3)));
        assertEquals(1, record("STATS")[2]); // games
        assertEquals(Arrays.toString((long[]) get("brickStock")), Arrays.toString(record("BRICKS")));
        assertEquals(-1, record("INGAME")[0]);
    }

    // A run completing "45 games" shows it (reward 30 x upgrade 3), then the shop opens on
    // upgrade 0, for which bricks are banked. A score of 0 is not inserted.
    @Test
    public void b_achievementThenShop() throws Exception {
        start();
        command("Back");
        assertTrue(runUntilState(3, 5));
        ((long[]) get("statValues"))[2] = 44;
        ((long[]) get("brickStock"))[1] += 2;
        ((long[]) get("brickStock"))[2] += 1;
        long[] scores = record("SCORES");
        newGame();
        lose();
        assertEquals(9, state());
        set("score", Long.valueOf(0));
        fire();
        frames(7);
        assertEquals(24, state());
        assertTrue(((boolean[]) get("newlyCompleted"))[2]);
        assertEquals(30, record("UPGRADES")[1]); // the ints u2, u3 = 0, 30
        fire();
        frames(2);
        assertEquals(19, state());
        assertEquals(0, getInt("selectedUpgrade"));
        assertTrue(Arrays.equals(scores, record("SCORES")));
    }

    // After level 1, Pause, Save, Yes and Exit, the next start offers Continue (95), which
    // resumes level 2 with the same score, stock, shots, paddle and run stats.
    @Test
    public void c_continueAfterRestart() throws Exception {
        File home = Files.createTempDirectory("runend").toFile();
        String saved = child(home, "save");
        assertTrue(saved, saved.startsWith("95[2]"));
        assertEquals(saved, child(home, "continue"));
    }

    // The seven stores as a start left them (garage, shop, setup, game over, Exit) are read back.
    @Test
    public void d_storesSurviveRestart() throws Exception {
        File home = Files.createTempDirectory("runend").toFile();
        assertEquals(child(home, "fill"), child(home, "load"));
    }

    // A short INGAME record fails to load: the menu offers New game (91).
    @Test
    public void e_shortSavedRunShowsNewGame() throws Exception {
        File home = Files.createTempDirectory("runend").toFile();
        child(home, "short");
        assertEquals("91[-1]", child(home, "menu"));
    }

    static String child(File home, String mode) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "RunEndTest$Child", mode)
                .redirectErrorStream(true).start();
        String text = new java.util.Scanner(p.getInputStream()).useDelimiter("\\A").next();
        int at = text.lastIndexOf("RESULT ");
        assertTrue(text, at >= 0);
        return text.substring(at + 7, text.indexOf('\n', at));
    }

    public static class Child extends GameHarness {
        public static void main(String[] args) {
            try {
                run(args[0]);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            System.exit(0);
        }

        static void run(String mode) throws Exception {
            new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Startup"})).start();
            while (Startup.instance == null || Startup.instance.getTimer() == null) Thread.sleep(20);
            timer = Startup.instance.getTimer();
            Thread.sleep(500);
            timer.stop();
            Thread.sleep(200);
            screen = timer.getScreen();
            toMenu();
            String[] shown = {"currentLevel", "score", "ballStock", "shots", "paddleWidthFp", "runStats"};
            if (mode.equals("save")) {
                newGame();
                set("breakableCount", Integer.valueOf(0)); // the last brick that counts is gone
                assertTrue(runUntilState(8, 5));
                fire(); // level complete: on to level 2
                assertTrue(runUntilState(11, 5));
                frames(30);
                fire();
                assertTrue(runUntilState(5, 50));
                command("Pause");
                command("Save");
                command("Yes");
                assertTrue(runUntilState(3, 5));
            }
            String result = "" + ((int[]) get("menuItems"))[0];
            if (mode.equals("continue")) {
                fire();
                assertTrue(runUntilState(11, 5));
            } else if (mode.equals("fill")) {
                tap(Canvas.DOWN);
                fire(); // garage
                hold(Canvas.LEFT, 3);
                command("Back");
                assertTrue(runUntilState(3, 5));
                tap(Canvas.DOWN);
                Arrays.fill((long[]) get("brickStock"), 50); // bricks to buy with
                fire(); // shop: RIGHT selects upgrade 0, FIRE buys it
                tap(Canvas.RIGHT);
                fire();
                command("Back");
                assertTrue(runUntilState(3, 5));
                tap(Canvas.UP);
                tap(Canvas.UP);
                newGame();
                lose();
                fire();
                frames(2);
                command("Back"); // from the shop or the high scores
                assertTrue(runUntilState(3, 5));
                ((long[]) get("statValues"))[1]++; // the next start counts one more launch
            } else if (mode.equals("short")) {
                RecordStore rs = RecordStore.openRecordStore("INGAME", true);
                rs.addRecord(new byte[] {0, 0, 0, 0, 0, 0, 0, 5}, 0, 8);
                rs.closeRecordStore();
            } else if (mode.equals("menu")) {
                shown = new String[0];
                result += "[" + ((long[][]) get("savedGame"))[0][0] + "]";
            }
            if (mode.equals("fill") || mode.equals("load")) {
                shown = new String[] {"garageValues", "setupValues", "upgradeLevels", "brickStock", "highScores", "statValues", "savedGame"};
            }
            for (String n : shown) result += Arrays.deepToString(new Object[] {get(n)});
            System.out.println("RESULT " + result);
            if (state() == 3) { // Exit (item 6); that frame then waits for ever in serviceRepaints
                while (getInt("menuIndex") != 6) tap(Canvas.UP);
                Thread quit = new Thread(GameHarness::fire);
                quit.setDaemon(true);
                quit.start();
                quit.join(2000);
            }
        }
    }
}
