package unnamed;

import game.CMIDlet;
import javax.microedition.lcdui.Display;

// phone services toggled by the debug keys
public class Device {
    public static boolean soundOn;
    public static boolean showFps;
    public static boolean showHitBoxes;
    public static boolean showMemory;

    // MIDP has no vibration strength; only the duration is used
    public static final void vibrate(int strength, int ms) {
        if (CMIDlet.instance != null) {
            Display.getDisplay(CMIDlet.instance).vibrate(ms);
        }
    }

    public static final void setSound(boolean on) {
        soundOn = on;
        SoundToggle.enabled = on;
        if (on) {
            SoundToggle.play();
        } else {
            SoundToggle.stop();
        }
    }

    public static final void reset() {
        showFps = showHitBoxes = showMemory = false;
    }
}
