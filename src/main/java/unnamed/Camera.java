/*
 * Keeps the top-left corner (camX, camY) of a 240 by 320 viewport following a requested center
 * point. It clamps the corner to the optional bounds and then to the map size in Game.mapData.
 * setCenter stores the desired center; updateCamera turns it into a clamped corner, either jumps
 * there or eases toward it, and then rewrites viewRect. All state is static and shared by every
 * caller.
 */
package unnamed;

public final class Camera {
    public static int centerX = 120;
    public static int centerY = 160;
    public static int camX;
    public static int camY;
    /**
     * Left, top, right and bottom of the visible area, rewritten at the end of each updateCamera.
     */
    public static short[] viewRect = new short[4];
    /**
     * Read as min x, min y, max x and max y, and used only when bounded is true.
     */
    public static short[] bounds = new short[4];
    public static boolean bounded;
    public static Actor target;

    public static final void updateCamera(boolean useTweening) {
        // The center is offset by half of 240 and 320 to get the corner, so centerX 120 gives newX
        // 0.
        int newX = centerX - 120;
        int newY = centerY - 160;
        int dx = 0;
        int dy = 0;
        // The bounds clamp runs first and the map clamp after it, so the map size wins wherever
        // the two disagree.
        if (Camera.bounded) {
            if (newX < Camera.bounds[0]) {
                newX = Camera.bounds[0];
            }
            if (newX >= Camera.bounds[2] - 240) {
                newX = Camera.bounds[2] - 240 - 1;
            }
            if (newY < Camera.bounds[1]) {
                newY = Camera.bounds[1];
            }
            if (newY >= Camera.bounds[3] - 320) {
                newY = Camera.bounds[3] - 320 - 1;
            }
            // Map-boundary clamp: keep viewport inside map bounds
            if (newX < 0) {
                newX = 0;
            }
            if (newX >= Game.mapData.width - 240) {
                newX = Game.mapData.width - 240 - 1;
            }
            if (newY < 0) {
                newY = 0;
            }
            if (newY >= Game.mapData.height - 320) {
                newY = Game.mapData.height - 320 - 1;
            }
        } else {
            // No bounds set — clamp to current map dimensions
            if (newX < 0) {
                newX = 0;
            }
            if (newX >= Game.mapData.width - 240) {
                newX = Game.mapData.width - 240 - 1;
            }
            if (newY < 0) {
                newY = 0;
            }
            if (newY >= Game.mapData.height - 320) {
                newY = Game.mapData.height - 320 - 1;
            }
        }
        if (useTweening) {
            dx = newX - Camera.camX;
            dy = newY - Camera.camY;
            int adx = dx >= 0 ? dx : -dx;
            int ady = dy >= 0 ? dy : -dy;
            // Limits the step on the dominant axis to 30 and scales the other axis by the same
            // ratio in 8-bit fixed point. For example, dx 100 and dy 50 give ratio 128, so dx
            // becomes 30 and dy becomes 30*128>>8 = 15.
            if (adx > ady) {
                if (adx > 30) {
                    int ratio = (dy << 8) / dx;
                    dx = dx > 0 ? 30 : -30;
                    dy = dx * ratio >> 8;
                }
            } else if (adx < ady && ady > 30) {
                int ratio = (dx << 8) / dy;
                dy = dy > 0 ? 30 : -30;
                dx = dy * ratio >> 8;
            }
            // Steps larger than 5 are halved, so a dx of 30 moves camX by 15. Steps of 5 or less
            // are applied whole, so the camera lands exactly on the target.
            if (Math.abs(dx) > 5) {
                Camera.camX += dx / 2;
            } else {
                Camera.camX += dx;
            }
            if (Math.abs(dy) > 5) {
                Camera.camY += dy / 2;
            } else {
                Camera.camY += dy;
            }
        } else {
            // Only this jump path rewrites centerX and centerY to match the clamped corner; the
            // eased path leaves them as they were requested.
            Camera.camX = newX;
            Camera.camY = newY;
            Camera.centerX = Camera.camX + 120;
            Camera.centerY = Camera.camY + 160;
        }
        Camera.viewRect[0] = (short)Camera.camX;
        Camera.viewRect[1] = (short)Camera.camY;
        Camera.viewRect[2] = (short)(Camera.camX + 240);
        Camera.viewRect[3] = (short)(Camera.camY + 320);
    }

    public static final void setCenter(int x, int y) {
        Camera.centerX = x;
        Camera.centerY = y;
    }
}
