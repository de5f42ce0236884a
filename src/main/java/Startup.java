import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. GameScreen reads its resources through Startup.instance, and GameTimer ends the
 * application through it.
 */
public class Startup extends MIDlet {
    public static Startup instance;
    private GameTimer timer;

    public Startup() {
        instance = this;
    }

    public GameTimer getTimer() {
        return timer;
    }

    protected void startApp() {
        if (timer == null) {
            timer = new GameTimer();
        }
        Display.getDisplay(this).setCurrent(timer);
        timer.start();
    }

    // The emulator's pause (iconifying its window) calls only pauseApp and leaves the canvas
    // shown, so the game would play on unseen: queue the pause that hideNotify queues.
    protected void pauseApp() {
        if (timer != null) {
            timer.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (timer != null) {
            timer.stop();
        }
    }
}
