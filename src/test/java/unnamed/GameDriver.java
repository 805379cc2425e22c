package unnamed;

import game.CMIDlet;
import org.microemu.app.Headless;

/** Runs the MIDlet once in headless MicroEmulator (240x320) and plays it with key presses. */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Static, so every test class in the JVM shares one emulator and one running MIDlet.
     */
    private static boolean started;

    public interface Condition {
        boolean holds();
    }

    public static synchronized void start() {
        if (!started) {
            started = true;
            // Runs only once per JVM; later calls go straight to the wait below.
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "game.CMIDlet"});
        }
        // Key presses go to CMIDlet.canvas, so nothing may be pressed until it exists.
        waitFor(new Condition() {
            public boolean holds() {
                return CMIDlet.canvas != null;
            }
        }, 10000);
    }

    /** From the program's start through the first-run card offer to the title menu, ready for keys. */
    public static void toTitleMenu() {
        start();
        // Screen 26 shows only on the first run, so a missed wait is not a failure; later calls
        // find the title menu already up.
        if (waitScreen(26, 15000)) {
            press(SOFT_RIGHT);
        }
        check(waitScreen(2, 20000), "title menu");
        check(waitFor(new Condition() {
            public boolean holds() {
                Actor menu = (Actor) field(GameCanvas.class, "currentMenu");
                return menu != null && menu.mode == 1;
            }
        }, 10000), "menu entered");
    }

    /** Moves the title menu's selector down to item i and presses fire. */
    public static void chooseMenuItem(int i) {
        // Each press takes about 240 ms, so reaching item 3 from item 0 takes about 0.7 s.
        while (GameCanvas.menuCursor != i) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Runs r between two frames, on the thread that runs the game's screens. */
    public static void onGameThread(Runnable r) {
        // An array, so the inner class can set the flag through a final reference.
        final boolean[] done = new boolean[1];
        final Runnable job = r;
        // callSerially runs the job on the event thread after pending paints, never during one.
        javax.microedition.lcdui.Display.getDisplay(CMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                job.run();
                done[0] = true;
            }
        });
        // If the job throws, done stays false and the check fails after 5 s.
        check(waitFor(new Condition() {
            public boolean holds() {
                return done[0];
            }
        }, 5000), "game thread");
    }

    /** From the title menu, a new game until stage 1 plays. */
    public static void newGame() {
        toTitleMenu();
        chooseMenuItem(0);
        check(waitStage(1, 20000), "stage 1");
        sleep(500); // the stage shows before the new-game reset of the hero ends
    }

    /** Waits until the given stage plays (screen 4, not in a transition). */
    public static boolean waitStage(final int stage, long millis) {
        return waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.stageId == stage && GameCanvas.currentScreen == 4 && !GameCanvas.transitioning;
            }
        }, millis);
    }

    /**
     * Static fields only: get(null) on an instance field throws, and the error comes back wrapped
     * in a RuntimeException.
     */
    public static Object field(Class c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void check(boolean ok, String what) {
        if (!ok) {
            // The current screen is added to the message to show where a wait stopped.
            throw new AssertionError(what + " (screen " + GameCanvas.currentScreen + ")");
        }
    }

    /**
     * Polls every 20 ms. A zero or negative wait still checks once after the loop.
     */
    public static boolean waitFor(Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            sleep(20);
        }
        // A last check, so a condition that turns true during the final sleep still counts.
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
        // 120 ms held plus 120 ms after release: each press takes about 240 ms.
        hold(code, 120);
    }

    public static void hold(int code, long millis) {
        CMIDlet.canvas.keyPressed(code);
        sleep(millis);
        CMIDlet.canvas.keyReleased(code);
        // The pause after release lets the next press register as a separate key press.
        sleep(120);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
