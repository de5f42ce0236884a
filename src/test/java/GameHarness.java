import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * Starts the real MIDlet headless in MicroEmulator (one per test JVM), stops its frame loop and
 * drives the frames, keys and commands from the test thread through GameTimer.
 */
public abstract class GameHarness {
    static GameTimer timer;
    static GameScreen screen;

    static synchronized void start() throws Exception {
        if (timer != null) {
            return;
        }
        Thread emulator = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Startup"});
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 30000;
        while ((Startup.instance == null || Startup.instance.getTimer() == null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        timer = Startup.instance.getTimer();
        // startApp starts the loop just after it creates the timer
        Thread.sleep(500);
        timer.stop();
        Thread.sleep(200);
        screen = timer.getScreen();
        // finish the loading stages the loop has not run
        for (int i = 0; i < 400 && !screen.running; i++) {
            timer.step();
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            timer.step();
        }
    }

    // Runs frames until the game is in the state, at most limit frames.
    static boolean runUntilState(int state, int limit) throws Exception {
        for (int i = 0; i < limit && state() != state; i++) {
            timer.step();
        }
        return state() == state;
    }

    static int state() throws Exception {
        return ((Integer) get("currentState")).intValue();
    }

    // A tap: pressed for one frame, then released.
    static void tap(int gameAction) {
        hold(gameAction, 1);
    }

    static void hold(int gameAction, int n) {
        int code = timer.getKeyCode(gameAction);
        timer.keyPressed(code);
        frames(n);
        timer.keyReleased(code);
        frames(1);
    }

    static void fire() {
        tap(Canvas.FIRE);
    }

    // Picks the soft command with this label, as the device's soft key would.
    static void command(String label) throws Exception {
        Command c = null;
        for (String name : new String[] {"leftCommand", "rightCommand"}) {
            Command shown = (Command) get(name);
            if (shown != null && shown.getLabel().equals(label)) {
                c = shown;
            }
        }
        if (c == null) {
            throw new AssertionError("no soft command " + label + " is shown");
        }
        timer.commandAction(c, timer);
        frames(1);
    }

    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(screen, value);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }
}
