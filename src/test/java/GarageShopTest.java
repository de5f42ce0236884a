import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The garage with its test drive, and the upgrade shop, each entered from the title menu. */
public class GarageShopTest extends GameHarness {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        assertTrue(runUntilState(3, 50));
    }

    // From the title (state 3), DOWN moves the roller to the item; FIRE opens it.
    static void openMenuItem(int item) throws Exception {
        assertTrue(runUntilState(3, 50));
        for (int i = 0; i < 7 && getInt("menuIndex") != item; i++) {
            tap(Canvas.DOWN);
        }
        fire();
        frames(1);
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    @Test
    public void garageTunesTheHandlingAndTestDrivesIt() throws Exception {
        openMenuItem(1);
        assertEquals(18, state());
        int[] levels = (int[]) get("garageValues");
        // UP stops at row 0, DOWN at row 5
        tap(Canvas.UP);
        assertEquals(0, getInt("garageRow"));
        for (int i = 0; i < 7; i++) {
            tap(Canvas.DOWN);
        }
        assertEquals(5, getInt("garageRow"));
        // row 5 is a switch: LEFT gives 0 ("Off"), RIGHT 1 ("On")
        hold(Canvas.LEFT, 2);
        assertEquals(0, levels[5]);
        hold(Canvas.RIGHT, 2);
        assertEquals(1, levels[5]);
        // row 4: held LEFT steps 1, 2, 3 ... valueAccel each frame, then stops at -200 % (harmless)
        tap(Canvas.UP);
        int step = getInt("valueAccel");
        int before = levels[4];
        hold(Canvas.LEFT, 3);
        assertEquals(before - 6 * step, levels[4]);
        hold(Canvas.LEFT, 1000);
        assertEquals(-200 << 10, levels[4]);
        // Test: the walled empty field with endless bricks, spin -200 % of the frame-rate value
        int spin = getInt("spinSpeed");
        command("Test");
        assertTrue(runUntilState(5, 5));
        frames(3);
        assertEquals(-1, getInt("currentLevel"));
        assertEquals(9999, getInt("breakableCount"));
        assertEquals(spin * -2, getInt("spinSpeed"));
        command("Back");
        assertTrue(runUntilState(18, 3));
        // a second drive gets the same handling, not spin x 4
        command("Test");
        assertTrue(runUntilState(5, 5));
        assertEquals(spin * -2, getInt("spinSpeed"));
        command("Back");
        assertTrue(runUntilState(18, 3));
        // Back from the garage saves GARAGE and goes to the title
        command("Back");
        assertTrue(runUntilState(3, 5));
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(record("GARAGE")));
        in.skipBytes(16);
        assertEquals(-200 << 10, in.readInt());
    }

    @Test
    public void shopSpendsBankedBricksOnAnUpgrade() throws Exception {
        // bank 5 bricks of kind 1 and 1 of kind 2 in BRICKS (nine longs, saveLongArray's format)
        // and rerun the loader that read BRICKS at start-up
        assertTrue(runUntilState(3, 50));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        long[] bank = {0, 5, 1, 0, 0, 0, 0, 0, 0};
        for (long n : bank) {
            out.writeLong(n);
        }
        RecordStore rs = RecordStore.openRecordStore("BRICKS", true);
        byte[] b = bytes.toByteArray();
        if (rs.getNumRecords() == 0) {
            rs.addRecord(b, 0, b.length);
        } else {
            rs.setRecord(1, b, 0, b.length);
        }
        rs.closeRecordStore();
        Method load = GameScreen.class.getDeclaredMethod("loadBricks");
        load.setAccessible(true);
        load.invoke(screen);

        openMenuItem(2);
        assertEquals(19, state());
        int[] levels = (int[]) get("upgradeLevels");
        // FIRE on the overview buys nothing (harmless)
        fire();
        assertEquals(0, levels[0]);
        // LEFT wraps from the overview to upgrade 3; RIGHT twice wraps on to upgrade 0
        tap(Canvas.LEFT);
        assertEquals(3, getInt("selectedUpgrade"));
        tap(Canvas.RIGHT);
        tap(Canvas.RIGHT);
        assertEquals(0, getInt("selectedUpgrade"));
        // all seven costs covered (five are 0): no red text, the "FIRE: upgrade" band is up
        assertEquals(Boolean.TRUE, get("canBuy"));
        int red = count(0xff0000);
        // affordable (cost 2 + 1): FIRE buys level 1 and doubles the cost
        fire();
        assertEquals(1, levels[0]);
        assertArrayEquals(new long[] {0, 3, 0, 0, 0, 0, 0, 0, 0}, (long[]) get("brickStock"));
        assertEquals(4, ((int[][]) get("upgradeRequirements"))[0][1]);
        // now short of kinds 1 and 2: those rows turn red; FIRE does nothing (harmless)
        assertEquals(Boolean.FALSE, get("canBuy"));
        assertTrue(count(0xff0000) > red);
        fire();
        assertEquals(1, levels[0]);
        // Back saves UPGRADES and BRICKS and returns to the menu
        command("Back");
        assertTrue(runUntilState(3, 3));
        assertEquals(1, new DataInputStream(new java.io.ByteArrayInputStream(record("UPGRADES"))).readInt());
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(record("BRICKS")));
        assertEquals(0L, in.readLong());
        assertEquals(3L, in.readLong());
        // the setup screen's balls row now reaches 3 + 1
        openMenuItem(0);
        assertEquals(20, state());
        int[] setup = (int[]) get("setupValues");
        hold(Canvas.LEFT, 60);
        assertEquals(3, setup[0]);
        hold(Canvas.RIGHT, 60);
        assertEquals(4, setup[0]);
        command("Back");
    }

    // The pixels of this colour in the last frame.
    static int count(int rgb) throws Exception {
        java.lang.reflect.Field f = GameTimer.class.getDeclaredField("buffer");
        f.setAccessible(true);
        javax.microedition.lcdui.Image img = (javax.microedition.lcdui.Image) f.get(timer);
        int w = img.getWidth(), h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        int n = 0;
        for (int p : px) {
            if ((p & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }
}
