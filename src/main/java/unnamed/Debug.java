package unnamed;

public class Debug {
    public static boolean enabled;
    public static boolean traceKeys;
    public static int activeCount;

    // reports a failed condition; callers go on (activateActor returns null without a free shell)
    public static final void check(boolean ok, String message) {
        if (!ok) {
            log("check failed: " + message);
        }
    }

    public static final void log(String message) {
        System.out.println(message);
    }

    public static final void onActivate() {
        activeCount++;
        if (enabled) {
            log(" ++ _active_actors_count " + activeCount);
        }
    }
}
