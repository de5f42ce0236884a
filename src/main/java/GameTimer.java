import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas that hosts GameScreen. It owns the frame loop (one update and one renderScreen per
 * frame, into an image that keeps its contents), keeps the frame timing GameScreen sets, shows
 * GameScreen's soft commands and hands keys and commands to it on the loop's thread.
 */
public class GameTimer extends Canvas implements CommandListener, Runnable {
    private static final Object PAUSE = new Object();
    private final int width = getWidth();
    private final int height = getHeight();
    private final Image buffer = Image.createImage(width, height);
    private final Graphics graphics = buffer.getGraphics();
    // Keys (game action << 1 | pressed as an Integer), commands and PAUSE, in arrival order.
    private final Vector<Object> events = new Vector<Object>();
    private final GameScreen screen;
    private volatile boolean running;
    // Set by exitApp: the MIDlet is gone, and a repaint would never be serviced.
    private boolean exited;
    private int frame;
    private long interval = 10000;
    private long nextFrame;
    private boolean inGame;
    private long busySum;
    private long busyFrames;

    public GameTimer() {
        setCommandListener(this);
        screen = new GameScreen(this);
    }

    public GameScreen getScreen() {
        return screen;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    // GameScreen measures its texts with this font and draws them without setting one.
    public void setFont(Font font) {
        graphics.setFont(font);
    }

    // The next frame is due one interval from now, with no catch-up for frames missed.
    public void resetTiming() {
        nextFrame = System.currentTimeMillis() * 1000;
    }

    public void setTiming(long fps, long intervalMicros) {
        interval = intervalMicros;
    }

    // Frames per second * 1024.
    public long frameRate() {
        return (1000000L << 10) / interval;
    }

    // Busy microseconds per frame (update, render and blit; no sleep), averaged over recent frames.
    public long getBusyTime() {
        return busyFrames == 0 ? 0 : busySum * 1000 / busyFrames;
    }

    public void resetBusyTime() {
        busySum = 0;
        busyFrames = 0;
    }

    // True while a game runs, which freezes the getBusyTime() average at what the menus measured.
    public void setInGame(boolean on) {
        inGame = on;
    }

    public void removeCommand(Command c) {
        if (c != null) {
            super.removeCommand(c);
        }
    }

    // Called from update() on the loop's thread.
    public void exitApp() {
        stop();
        exited = true;
        Startup.instance.notifyDestroyed();
    }

    public void start() {
        if (!running) {
            running = true;
            resetTiming();
            new Thread(this).start();
        }
    }

    // The loop ends after the frame in progress. No join: that frame may be waiting in
    // serviceRepaints for the thread that calls this.
    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            step();
            long now = System.currentTimeMillis();
            if (!inGame) {
                if (busyFrames == 32) {
                    busySum /= 2;
                    busyFrames /= 2;
                }
                busySum += now - start;
                busyFrames++;
            }
            nextFrame = Math.max(nextFrame + interval, now * 1000);
            try {
                Thread.sleep(Math.max(1, nextFrame / 1000 - now));
            } catch (InterruptedException e) {
            }
        }
    }

    // One frame: queued events, update, render, blit.
    void step() {
        applyEvents();
        try {
            screen.update(frame++);
            screen.renderScreen(graphics);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (!exited) {
            repaint();
            serviceRepaints();
        }
    }

    // A release waits for the next frame when this frame applied its press, so that an update
    // sees every tap.
    private void applyEvents() {
        boolean[] pressed = new boolean[FIRE + 1];
        while (!events.isEmpty()) {
            Object e = events.firstElement();
            if (e instanceof Integer) {
                int action = ((Integer) e).intValue() >> 1;
                boolean down = (((Integer) e).intValue() & 1) != 0;
                if (!down && pressed[action]) {
                    return;
                }
                pressed[action] = down;
                setKey(action, down);
            } else if (e instanceof Command) {
                Command c = (Command) e;
                if ("Snd:ON".equals(c.getLabel())) {
                    MidiSoundManager.soundOn = false;
                } else if ("Snd:OFF".equals(c.getLabel())) {
                    MidiSoundManager.soundOn = true;
                }
                GameScreen.handleCommand(c);
            } else if (screen.running) {
                screen.enterPause(false);
            }
            events.removeElementAt(0);
        }
    }

    private static void setKey(int action, boolean down) {
        switch (action) {
        case UP:
            GameScreen.setUpHeld(down);
            break;
        case DOWN:
            GameScreen.setDownHeld(down);
            break;
        case LEFT:
            GameScreen.setLeftHeld(down);
            break;
        case RIGHT:
            GameScreen.setRightHeld(down);
            break;
        case FIRE:
            GameScreen.setFirePressed(down);
            GameScreen.setFireHeld(down);
            break;
        }
    }

    private void queueKey(int keyCode, boolean down) {
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return;
        }
        // UP, LEFT, RIGHT, DOWN and FIRE are the game actions from 1 to 8.
        if (action > 0 && action <= FIRE) {
            events.addElement(Integer.valueOf(action << 1 | (down ? 1 : 0)));
        }
    }

    protected void keyPressed(int keyCode) {
        queueKey(keyCode, true);
    }

    protected void keyRepeated(int keyCode) {
        queueKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        queueKey(keyCode, false);
    }

    public void commandAction(Command c, Displayable d) {
        events.addElement(c);
    }

    protected void hideNotify() {
        events.addElement(PAUSE);
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
