import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// New game, play and level end, one run through the real MIDlet in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        assertTrue(runUntilState(3, 20));
        set("random", new java.util.Random(5));
    }

    @Test
    public void a_setupIsLockedOnAFirstStartAndStartsTheRun() throws Exception {
        fire();
        assertTrue(runUntilState(20, 5));
        command("Back");
        assertTrue(runUntilState(3, 3));
        fire();
        assertTrue(runUntilState(20, 5));
        int[] setup = (int[]) get("setupValues");
        for (int row = 0; row < 4; row++) {
            hold(Canvas.RIGHT, 15);
            hold(Canvas.LEFT, 15);
            tap(Canvas.DOWN);
        }
        assertEquals(3, getInt("setupRow"));
        assertEquals("[3, 0, 1, 1]", java.util.Arrays.toString(setup));
        // with one start-level upgrade the value stops at 1 + 1
        ((int[]) get("upgradeLevels"))[3] = 1;
        hold(Canvas.RIGHT, 40);
        assertEquals(2, setup[3]);
        hold(Canvas.LEFT, 40);
        assertEquals(1, setup[3]);
        ((int[]) get("upgradeLevels"))[3] = 0;
        fire();
        assertTrue(runUntilState(4, 3));
        assertEquals(1, getInt("currentLevel"));
        assertEquals(3, record("SETUP").readInt());
    }

    @Test
    public void b_readyBoxThenAShotVolleyLeavesThePaddle() throws Exception {
        assertTrue(runUntilState(11, 5));
        frames(20);
        fire();
        assertTrue(runUntilState(5, 40));
        // the paddle stops at the right wall
        hold(Canvas.RIGHT, 400);
        assertEquals(getInt("boardWidthFp") - getInt("cellWidthFp") - getInt("paddleWidthFp"), getInt("paddleX"));
        int stock = getInt("ballStock");
        fire();
        assertEquals(1, getInt("bodyCount"));
        assertEquals(stock - 1, getInt("ballStock"));
        // the launch speed is 6 columns per second whatever the frame rate
        int speed = AngleMath.length(((int[]) get("dirX"))[0], ((int[]) get("dirY"))[0]);
        assertEquals(6 * getInt("cellWidth"), speed * timer.frameRate() >> 20, 1);
        int y = ((int[]) get("bodyY"))[0];
        frames(2);
        assertTrue(((int[]) get("bodyY"))[0] < y);
    }

    @Test
    public void c_brickTakesItsHitsAndGoes() throws Exception {
        int[] cell = lowestBrick();
        int r = cell[0], c = cell[1];
        // a kind-3 brick takes 4 hits (no fireball, no falling bonus)
        set("ballDamage", 1);
        set("bonusCount", 0);
        java.lang.reflect.Method setTile =
                GameScreen.class.getDeclaredMethod("setTile", int.class, int.class, int.class, boolean.class);
        setTile.setAccessible(true);
        ((int[][]) get("cellKind"))[r][c] = -1;
        setTile.invoke(screen, c, r, 3, true);
        int lines = getInt("breakableCount");
        long score = (Long) get("score");
        int hits = 0;
        while (((int[][]) get("cellKind"))[r][c] == 3 && hits < 10) {
            int before = ((int[][]) get("cellHealth"))[r][c];
            shootUpAt(r, c);
            for (int i = 0; i < 30 && ((int[][]) get("cellHealth"))[r][c] == before; i++) {
                frames(1);
            }
            hits++;
        }
        assertEquals(4, hits);
        assertTrue(((int[][]) get("cellKind"))[r][c] <= 0);
        assertEquals(lines, getInt("breakableCount") + 1);
        assertEquals(score + 1000, ((Long) get("score")).longValue());
    }

    @Test
    public void d_caughtExtraBallBonusAddsToTheStock() throws Exception {
        int stock = getInt("ballStock");
        int tile = getInt("bonusWidth") << 10;
        ((int[]) get("bonusKind"))[0] = 5;
        ((int[]) get("bonusX"))[0] = getInt("paddleX") + getInt("paddleWidthFp") / 2 - tile / 2;
        ((int[]) get("bonusY"))[0] = getInt("paddleY") - (getInt("bonusHeight") << 10) - 4096;
        ((int[]) get("bonusSpeed"))[0] = 0;
        set("bonusCount", 1);
        for (int i = 0; i < 100 && getInt("bonusCount") > 0; i++) {
            frames(1);
        }
        assertEquals(0, getInt("bonusCount"));
        assertEquals(stock + 1, getInt("ballStock"));
        assertEquals(14, getInt("messageId"));
    }

    // Each bounce speeds a ball up, but never past maxBallSpeed (ballSpeedCap is compared with a length).
    @Test
    public void e_bounceSpeedUpStopsAtTheCap() throws Exception {
        // at 3/4 of the cap on each axis, moving up-left, 1 px right of the left wall
        int v = -getInt("maxBallSpeed") * 3 / 4;
        ball(getInt("cellWidthFp") + 1024, getInt("paddleY") - getInt("ballHeightFp") - getInt("cellHeightFp") / 2, v, v);
        frames(1);
        int[] dx = (int[]) get("dirX"), dy = (int[]) get("dirY");
        assertTrue(dx[0] > 0 && dy[0] < 0);
        assertEquals(getInt("maxBallSpeed"), AngleMath.length(dx[0], dy[0]), 2);
    }

    // A ball that reaches the paddle line half way through a tick spends the other half going up.
    @Test
    public void f_paddleBounceSpendsTheRestOfTheTick() throws Exception {
        set("stickyPaddle", false);
        int v = getInt("ballSpeed") & ~1;
        int top = getInt("paddleY") - getInt("ballHeightFp");
        ball(getInt("paddleX") + getInt("paddleWidthFp") / 2 - getInt("ballWidthFp") / 2, top - v / 2, 0, v);
        frames(1);
        assertTrue(((int[]) get("dirY"))[0] < 0);
        assertEquals(top - 1 - v / 2, ((int[]) get("bodyY"))[0], 2);
    }

    // A cell that turns hidden is redrawn as an empty cell (type 6 redraws once in 64 frames).
    @Test
    public void g_hiddenCellIsRedrawnEmpty() throws Exception {
        java.lang.reflect.Method setTile =
                GameScreen.class.getDeclaredMethod("setTile", int.class, int.class, int.class, boolean.class);
        java.lang.reflect.Method hitTile =
                GameScreen.class.getDeclaredMethod("hitTile", int.class, int.class, boolean.class, int.class);
        setTile.setAccessible(true);
        hitTile.setAccessible(true);
        // the top wall's first cell on the screen, which the ball going straight up misses
        setTile.invoke(screen, 1, 0, 6, true);
        hitTile.invoke(screen, 1, 0, false, 0);
        frames(70);
        int background = getInt("backgroundColor");
        assertTrue(wallCellCentre() != background);
        ((boolean[][]) get("cellSolid"))[0][1] = false;
        frames(70);
        assertEquals(background, wallCellCentre());
        setTile.invoke(screen, 1, 0, 5, true);
    }

    static int wallCellCentre() throws Exception {
        int[] px = new int[1];
        javax.microedition.lcdui.Image layer = ((javax.microedition.lcdui.Image[]) get("layerImages"))[0];
        layer.getRGB(px, 0, 1, getInt("layerOffsetX") + getInt("cellWidth") * 3 / 2, getInt("cellHeight") / 2, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    // A ball still bouncing after six passes in one tick is flushed; the ball beside it stays.
    @Test
    public void h_stuckBallIsFlushedAndNoOther() throws Exception {
        int x = getInt("boardWidthFp") / 2, y = getInt("paddleY") - 4 * getInt("cellHeightFp");
        ball(x, y, 0, -1024);
        set("bodyCount", 1);
        java.lang.reflect.Method add = GameScreen.class.getDeclaredMethod(
                "addBody", int.class, int.class, int.class, int.class, boolean.class, int.class);
        add.setAccessible(true);
        // 90 columns a tick: the leftover move crosses the field wall to wall more than six times
        add.invoke(screen, x, y, 90 * getInt("cellWidthFp"), 0, false, 0);
        ((int[]) get("restX"))[1] = 90 * getInt("cellWidthFp");
        frames(1);
        assertEquals(1, getInt("bodyCount"));
        assertEquals(0, ((int[]) get("dirX"))[0]);
    }

    @Test
    public void i_clearedLevelGivesTheBonusAndTheNextLevel() throws Exception {
        int[] cell = lowestBrick();
        int[][] kinds = (int[][]) get("cellKind");
        for (int r = 1; r < 30; r++) {
            for (int c = 1; c < 14; c++) {
                if (kinds[r][c] > 0 && kinds[r][c] != 5 && (r != cell[0] || c != cell[1])) {
                    kinds[r][c] = -1;
                }
            }
        }
        int kind = kinds[cell[0]][cell[1]];
        ((int[][]) get("cellHealth"))[cell[0]][cell[1]] = 1;
        set("breakableCount", 1);
        long banked = ((long[]) get("brickStock"))[kind];
        shootUpAt(cell[0], cell[1]);
        assertTrue(runUntilState(8, 60));
        long bonus = (Long) get("clearBonus");
        assertTrue(bonus > 0);
        long bank = ((long[]) get("brickStock"))[kind];
        assertEquals(banked + ((int[]) get("bricksBroken"))[kind], bank);
        assertEquals(bank, readLong(record("BRICKS"), kind));
        command("Details");
        assertTrue(runUntilState(21, 2));
        hold(Canvas.DOWN, 30);
        assertTrue(getInt("detailsScrollY") > 0);
        fire();
        assertEquals(8, state());
        long score = (Long) get("score");
        fire();
        assertTrue(runUntilState(4, 3));
        assertEquals(2, getInt("currentLevel"));
        assertEquals(score + bonus, ((Long) get("score")).longValue());
        DataInputStream ingame = record("INGAME");
        assertEquals(score + bonus, ingame.readLong());
        assertEquals(2, readLong(ingame, 1));
    }

    // The lowest brick (not wall) of the field, as {row, col}.
    static int[] lowestBrick() throws Exception {
        int[][] kinds = (int[][]) get("cellKind");
        for (int r = 29; r > 0; r--) {
            for (int c = 1; c < 14; c++) {
                if (kinds[r][c] > 0 && kinds[r][c] != 5 && kinds[r + 1][c] <= 0) {
                    return new int[] {r, c};
                }
            }
        }
        throw new AssertionError("no brick");
    }

    // Puts ball 0 in the middle of the row below the cell, moving straight up.
    static void shootUpAt(int r, int c) throws Exception {
        int cw = getInt("cellWidthFp"), rh = getInt("cellHeightFp");
        ball(c * cw + cw / 2 - getInt("ballWidthFp") / 2, (r + 1) * rh + rh / 2, 0, -getInt("ballSpeed"));
    }

    // Puts ball 0 (shooting one if none is in play) at (x, y) with the velocity (dx, dy).
    static void ball(int x, int y, int dx, int dy) throws Exception {
        if (getInt("bodyCount") == 0) {
            frames(1);
            fire();
        }
        int[] values = {x, y, dx, dy, dx, dy};
        String[] names = {"bodyX", "bodyY", "dirX", "dirY", "restX", "restY"};
        for (int i = 0; i < 6; i++) {
            ((int[]) get(names[i]))[0] = values[i];
        }
        ((boolean[]) get("heldOnPaddle"))[0] = false;
    }

    static DataInputStream record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    // The long i places after the stream's position.
    static long readLong(DataInputStream in, int i) throws Exception {
        in.skip(8L * i);
        return in.readLong();
    }
}
