package unnamed;

/**
 * Holds only static state; nothing here needs an instance.
 */
public final class Hud {
    public static boolean visible;
    // index in Actor.properties: 1 = the actor fights on the hero's side
    public static final int ownerSlot = 0;
}
