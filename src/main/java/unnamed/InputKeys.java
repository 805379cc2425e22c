/*
 * Tracks key bits. mapKey turns a MIDP key code into a bit mask, setState records the held set and
 * latches bits that just went down, and tick hands the latch to the current frame. A tap that
 * starts and ends between two ticks therefore still reads as pressed for one frame. setState, tick
 * and clear are synchronized; the queries are not.
 */
package unnamed;

public class InputKeys {
    // held bits; callers write it directly (pressKey/releaseKey, updateDialog's auto fire)
    public static int keyState;
    private static int lastState;
    private static int latched;
    private static int framePressed;

    public static final int mapKey(int keyCode) {
        switch (keyCode) {
            case -1: case '2': return 1;
            case -2: case '8': return 2;
            case -3: case '4': return 4;
            case -4: case '6': return 8;
            case -5: case '5': return 16384;
            case -6: return 4096;
            case -7: return 8192;
            case '0': return 16;
            case '1': return 32;
            case '3': return 64;
            case '7': return 256;
            case '9': return 512;
            case '*': return 1024;
            case '#': return 2048;
            default: return 0;
        }
    }

    public static final synchronized void setState(int state) {
        // Only bits that were up at the previous setState are latched; e.g. last 1 and new 5
        // latches 4.
        latched |= state & ~lastState;
        lastState = state;
        keyState = state;
        if (Debug.traceKeys) {
            System.out.println(Integer.toHexString(state));
        }
    }

    public static final synchronized void tick() {
        framePressed = latched;
        latched = 0;
    }

    private static int pressedBits() {
        // Besides latched presses, bits set in keyState that setState has not yet recorded also
        // count as pressed, which covers direct writes to keyState.
        return framePressed | (keyState & ~lastState);
    }

    public static final boolean isPressed(int mask) {
        return (pressedBits() & mask) != 0;
    }

    public static final boolean isHeld(int mask) {
        return (keyState & mask) != 0;
    }

    public static final boolean anyPressed() {
        return pressedBits() != 0;
    }

    public static final synchronized void clear() {
        keyState = lastState = latched = framePressed = 0;
    }
}
