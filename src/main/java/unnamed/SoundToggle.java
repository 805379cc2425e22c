/*
 * Plays one looping MIDI track from "/snd/bgm.mid" through a single shared Player prepared by
 * init. play rewinds and starts, pause stops in place so resume continues, and stop also rewinds.
 * When init fails the player stays null, and every other call then does nothing.
 */
package unnamed;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// background music on/off; a missing audio device only leaves the game silent
public class SoundToggle {
    public static boolean enabled;
    private static Player player;

    public static final void init() {
        try {
            InputStream in = SoundToggle.class.getResourceAsStream("/snd/bgm.mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats the track without end.
            player.setLoopCount(-1);
        } catch (Throwable e) {
            Debug.log("no sound: " + e);
            // A player created before the failure is closed so its resources are released.
            if (player != null) {
                player.close();
            }
            player = null;
        }
    }

    public static final void play() {
        try {
            if (player != null) {
                player.setMediaTime(0);
                player.start();
            }
        } catch (Throwable e) {
            Debug.log("sound: " + e);
        }
    }

    public static final void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable e) {
            Debug.log("sound: " + e);
        }
    }

    public static final void stop() {
        pause();
        try {
            if (player != null) {
                player.setMediaTime(0);
            }
        } catch (Throwable e) {
            Debug.log("sound: " + e);
        }
    }

    public static final void resume() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Throwable e) {
            Debug.log("sound: " + e);
        }
    }
}
