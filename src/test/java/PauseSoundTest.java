import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Pause, save and quit, and the sound key. In name order: t5 ends the MIDlet, so it runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseSoundTest extends GameHarness {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        assertTrue(runUntilState(3, 50));
    }

    static String keys() throws Exception {
        Command l = (Command) get("leftCommand"), r = (Command) get("rightCommand");
        return (l == null ? "-" : l.getLabel()) + "/" + (r == null ? "-" : r.getLabel());
    }

    // Title, menu item 0 (New game: setup 20, FIRE; or Continue) -> 4 -> 11 (FIRE) -> 5.
    static void toPlay() throws Exception {
        assertTrue(runUntilState(3, 100));
        assertEquals(0, getInt("menuIndex"));
        fire();
        if (state() == 20) {
            fire();
        }
        assertTrue(runUntilState(11, 300));
        frames(20);
        fire();
        assertTrue(runUntilState(5, 100));
    }

    static long savedRun() throws Exception {
        return ((long[][]) get("savedGame"))[0][0];
    }

    @Test
    public void t1_pauseKeyOpensTheBoxFireResumesSaveKeepsQuitClears() throws Exception {
        toPlay();
        String playKeys = keys();
        command("Pause");
        int playFrames = getInt("levelFrames");
        assertEquals(16, state());
        assertEquals("Quit/Save", keys());
        // pausing again while paused changes nothing
        timer.hideNotify();
        frames(10);
        assertEquals(16, state());
        assertEquals(5, getInt("savedState"));
        assertEquals(playFrames, getInt("levelFrames"));
        // Quit asks, Cancel returns to the box
        command("Quit");
        assertEquals("Cancel/Yes", keys());
        command("Cancel");
        assertEquals(16, state());
        assertEquals("Quit/Save", keys());
        fire();
        assertEquals(5, state());
        assertEquals(playKeys, keys());
        assertEquals(playFrames + 1, getInt("levelFrames"));
        // clear level 1 so that a run is saved (INGAME), then go on to level 2
        set("breakableCount", Integer.valueOf(0));
        assertTrue(runUntilState(8, 5));
        fire();
        assertTrue(runUntilState(11, 300));
        assertTrue(savedRun() >= 0);
        frames(20);
        fire();
        assertTrue(runUntilState(5, 100));
        // Save, Yes: the title offers Continue (text 95) and the run is kept
        command("Pause");
        command("Save");
        assertEquals("Cancel/Yes", keys());
        command("Yes");
        assertTrue(runUntilState(3, 20));
        assertEquals(95, ((int[]) get("menuItems"))[0]);
        assertTrue(savedRun() >= 0);
        // Continue, Pause, Quit, Yes: the run is cleared and the title offers New game (text 91)
        toPlay();
        assertEquals(2, getInt("currentLevel"));
        command("Pause");
        command("Quit");
        command("Yes");
        assertTrue(runUntilState(3, 20));
        assertEquals(91, ((int[]) get("menuItems"))[0]);
        assertEquals(-1L, savedRun());
    }

    @Test
    public void t2_anotherScreenPausesUntilFire() throws Exception {
        toPlay();
        int playFrames = getInt("levelFrames");
        Display display = Display.getDisplay(Startup.instance);
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        frames(5);
        assertEquals(16, state());
        assertFalse(screen.pausedByCommand);
        assertEquals("Quit/Save", keys());
        display.setCurrent(timer);
        Thread.sleep(300);
        frames(5);
        assertEquals(16, state());
        assertEquals(playFrames, getInt("levelFrames"));
        fire();
        assertEquals(5, state());
        assertEquals("Snd:ON/Pause", keys());
    }

    @Test
    public void t3_soundKeyTurnsSoundOffAndOn() throws Exception {
        assertEquals(5, state());
        assertEquals("Snd:ON/Pause", keys());
        command("Snd:ON");
        frames(1);
        assertFalse(MidiSoundManager.soundOn);
        assertEquals("Snd:OFF/Pause", keys());
        command("Snd:OFF");
        frames(1);
        assertTrue(MidiSoundManager.soundOn);
        assertEquals("Snd:ON/Pause", keys());
        // on the title the key is the EXIT form, opposite Quit
        command("Pause");
        command("Quit");
        command("Yes");
        assertTrue(runUntilState(3, 20));
        assertEquals("Quit/Snd:ON", keys());
        command("Snd:ON");
        frames(1);
        assertFalse(MidiSoundManager.soundOn);
        assertEquals("Quit/Snd:OFF", keys());
        command("Snd:OFF");
        frames(1);
        assertTrue(MidiSoundManager.soundOn);
        assertEquals("Quit/Snd:ON", keys());
    }

    // The emulator's pause (its window iconified) calls only pauseApp.
    @Test
    public void t4_emulatorPausePausesPlay() throws Exception {
        toPlay();
        int playFrames = getInt("levelFrames");
        org.microemu.MIDletBridge.getMIDletAccess(Startup.instance).pauseApp();
        frames(5);
        assertEquals(16, state());
        assertEquals(playFrames, getInt("levelFrames"));
        fire();
        assertEquals(5, state());
    }

    // After an interruption (pausedByCommand == false) Save, Yes ends the MIDlet. Under Headless the frame
    // that does it then waits in serviceRepaints for good, so it runs in a daemon thread.
    @Test
    public void t5_interruptedSaveYesEndsTheApp() throws Exception {
        assertEquals(5, state());
        timer.hideNotify();
        frames(1);
        command("Save");
        assertEquals("Cancel/Yes", keys());
        final Command yes = (Command) get("rightCommand");
        Thread t = new Thread() {
            public void run() {
                timer.commandAction(yes, timer);
                frames(1);
            }
        };
        t.setDaemon(true);
        t.start();
        t.join(3000);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(Startup.instance));
        assertEquals(5, state());
    }
}
