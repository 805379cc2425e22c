/*
 * A fixed 50 ms frame gives 20 frames per second.
 */
package unnamed;

public class Timing {
    private static final int FRAME_MS = 50;

    public static final int fps() {
        return 1000 / FRAME_MS;
    }
}
