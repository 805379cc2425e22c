/*
 * Checks which actors the stage keeps active against the camera view and how computeTileMask maps
 * boxes onto 512-unit map cells. checkActivation recomputes the expected set on the game thread
 * and compares it with actorSlots, before and after the hero walks right for 6 s. The test then
 * probes computeTileMask with fixed boxes.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StageEngineTest {
    /**
     * Written inside the game-thread runnable and read by the test afterwards; each
     * checkActivation call allocates a new array.
     */
    private static boolean[] active;
    private static String mismatch;

    // Actors are active exactly when always-loaded or in view (tile cells and box), as updateActorLinks rules.
    private static void checkActivation() {
        // Scanning on the game thread keeps actorSlots from changing halfway through the loop.
        GameDriver.onGameThread(new Runnable() {
            public void run() {
                long view = GameCanvas.computeTileMask(Camera.viewRect);
                active = new boolean[Resources.actorCount];
                mismatch = null;
                for (int i = 0; i < Resources.actorCount; i++) {
                    short[] box = GameCanvas.readActorBox(i, new short[4]);
                    boolean always = (Resources.actorData[Resources.actorOffsets[i] + 2] & 4) != 0;
                    // Expected active: the always bit (4) is set, or the actor shares a map cell
                    // with the view and its box meets the view rectangle.
                    boolean want = always || (GameCanvas.actorMasks[i] & view) != 0 && DialogUtil.intersects(Camera.viewRect, box);
                    active[i] = GameCanvas.actorSlots[i] >= 0;
                    // Actors whose data has bit 0x40 set are not compared.
                    if (want != active[i] && (Resources.actorData[Resources.actorOffsets[i] + 2] & 0x40) == 0) {
                        mismatch = "actor " + i;
                    }
                }
            }
        });
        assertNull(mismatch);
    }

    @Test
    public void actorsActivateByViewAndDeactivateBehindByTileMask() {
        GameDriver.newGame();
        assertEquals("hero is actor shell 0", GameCanvas.player, GameCanvas.actors[GameCanvas.actorSlots[0]]);
        checkActivation();
        // Safe to keep, because the next checkActivation replaces active with a new array instead
        // of overwriting this one.
        boolean[] before = active;
        GameDriver.hold(GameDriver.RIGHT, 6000);
        checkActivation();
        boolean deactivated = false;
        for (int i = 0; i < before.length; i++) {
            deactivated |= before[i] && !active[i];
        }
        assertTrue("an actor left behind is deactivated", deactivated);

        // one bit per 512x512 map cell the box covers
        int cols = (Game.mapData.width - 1 >> 9) + 1;
        // A box inside cell 0 sets only bit 0, giving 1.
        assertEquals(1L, GameCanvas.computeTileMask(new short[]{10, 10, 100, 100}));
        // A box crossing x = 512 covers cells 0 and 1, giving bits 0 and 1, that is 3.
        assertEquals(3L, GameCanvas.computeTileMask(new short[]{500, 10, 520, 100}));
        assertEquals("clamped to the map", GameCanvas.computeTileMask(new short[]{0, 0, 10, 10}),
                GameCanvas.computeTileMask(new short[]{-300, -300, 10, 10}));
        // Only maps taller than 512 have a second row. With width 1300, cols = (1299 >> 9) + 1 =
        // 3, so a box at y = 600 sets bit 3, giving 8.
        if (Game.mapData.height > 512) {
            assertEquals(1L << cols, GameCanvas.computeTileMask(new short[]{10, 600, 20, 610}));
        }
    }
}
