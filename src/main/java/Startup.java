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

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (timer != null) {
            timer.stop();
        }
    }
}
