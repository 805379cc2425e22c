package unnamed;

/**
 * Holds only static state.
 */
public final class Stage {
    // false while the hero's state holds the camera still (waits, spells)
    public static boolean cameraFollow = true;
}
