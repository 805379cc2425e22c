package unnamed;

import game.CMIDlet;
import org.microemu.app.Headless;

/** Runs the MIDlet once in headless MicroEmulator (240x320) and plays it with key presses. */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    public interface Condition {
        boolean holds();
    }

    public static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "game.CMIDlet"});
        }
        waitFor(new Condition() {
            public boolean holds() {
                return CMIDlet.canvas != null;
            }
        }, 10000);
    }

    public static boolean waitFor(Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            sleep(20);
        }
        return c.holds();
    }

    public static boolean waitScreen(final int screen, long millis) {
        return waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.currentScreen == screen && !GameCanvas.transitioning;
            }
        }, millis);
    }

    /** Presses and releases a phone key as a player does, holding it for a few frames. */
    public static void press(int code) {
        hold(code, 120);
    }

    public static void hold(int code, long millis) {
        CMIDlet.canvas.keyPressed(code);
        sleep(millis);
        CMIDlet.canvas.keyReleased(code);
        sleep(120);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
