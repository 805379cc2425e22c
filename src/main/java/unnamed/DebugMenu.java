/*
 * Draws and times up to four translucent framed windows and a full-screen darken or flash effect.
 * Each window is an int[9] of {x, y, w, h, style, colour, speed, phase, openness}, where phase 1
 * is opening, 2 open and 3 closing, and openness runs 0 to 8. update advances the phases and the
 * effect timer; drawWindows and drawBehind/drawAbove paint through fillAlpha, which caches one
 * translucent strip image per colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DebugMenu {
    public static int mainWindow = -1;
    public static int subWindow = -1;
    public static int popupWindow = -1;
    public static int borderColor = 0xC0102848;
    public static int effectTimer;
    public static int effectLevel;
    public static boolean slowMotion;
    public static boolean windowReady = true;
    public static long lastTick;
    private static int[][] windows = new int[4][];
    private static Image shade;
    private static int shadeColor;

    public static final long currentTick() {
        return System.currentTimeMillis();
    }

    public static final int openWindow(int x, int y, int w, int h, int style, int color, int speed) {
        int i = 0;
        // Takes the first empty or closing slot; when none is found, slot 3 is overwritten.
        while (i < windows.length - 1 && windows[i] != null && windows[i][7] != 3) {
            ++i;
        }
        windows[i] = new int[]{x, y, w, h, style, color, speed, 1, 0};
        // Stays false until update sees no window opening.
        windowReady = false;
        return i;
    }

    public static final void closeWindow(int id) {
        // Starts the closing phase; update removes the window once openness falls to 0.
        if (id >= 0 && windows[id] != null) {
            windows[id][7] = 3;
        }
    }

    public static final void dismissWindow(int id) {
        if (id >= 0) {
            windows[id] = null;
        }
    }

    public static final void update() {
        boolean ready = true;
        for (int i = 0; i < windows.length; ++i) {
            int[] w = windows[i];
            if (w == null) {
                continue;
            }
            // Opening adds speed to openness up to 8, then the window counts as open; closing
            // subtracts it. With speed 3 a window opens in 3 updates.
            if (w[7] == 1 && (w[8] += w[6]) >= 8) {
                w[8] = 8;
                w[7] = 2;
            } else if (w[7] == 3 && (w[8] -= w[6]) <= 0) {
                windows[i] = null;
                continue;
            }
            ready &= w[7] != 1;
        }
        windowReady = ready;
        // When the timer runs out the effect level resets to 0.
        if (effectTimer > 0 && --effectTimer == 0) {
            effectLevel = 0;
        }
    }

    public static final void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The 240 × 8 strip is rebuilt only when the colour changes; a colour with alpha 0 gets
        // alpha 0xC0.
        if (shade == null || shadeColor != argb) {
            int[] px = new int[240 * 8];
            for (int i = 0; i < px.length; ++i) {
                px[i] = (argb >>> 24) == 0 ? argb | 0xC0000000 : argb;
            }
            shade = Image.createRGBImage(px, 240, 8, true);
            shadeColor = argb;
        }
        // The strip is tiled over the area and the clip trims the overhang, then the clip returns
        // to the 240 × 320 screen.
        g.setClip(x, y, w, h);
        for (int r = 0; r < h; r += 8) {
            for (int c = 0; c < w; c += 240) {
                g.drawImage(shade, x + c, y + r, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    public static final void drawBehind(Graphics g) {
        if (effectTimer > 0 && effectLevel > 0) {
            // Level 1 darkens with alpha 0x30, levels 4 and up with 0xC0.
            fillAlpha(g, 0, 0, 240, 320, Math.min(effectLevel, 4) * 0x30000000);
        }
    }

    public static final void drawAbove(Graphics g) {
        // White overlay on odd timer ticks only, alpha 0x18 per level, so it flickers.
        if (effectTimer > 0 && effectLevel > 0 && (effectTimer & 1) != 0) {
            fillAlpha(g, 0, 0, 240, 320, Math.min(effectLevel, 4) * 0x18000000 | 0xFFFFFF);
        }
    }

    public static final void drawWindows(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < windows.length; ++i) {
            int[] w = windows[i];
            if (w == null) {
                continue;
            }
            // Height scales with openness around the centre: h 80 at openness 4 draws 40 px
            // starting 20 px lower.
            int h = w[3] * w[8] / 8;
            int y = w[1] + (w[3] - h) / 2;
            fillAlpha(g, w[0], y, w[2], h, w[5]);
            // Style 1 has no gold double border.
            if (w[4] != 1) {
                g.setColor(0xE0C060);
                g.drawRect(w[0], y, w[2] - 1, h - 1);
                g.drawRect(w[0] + 2, y + 2, w[2] - 5, h - 5);
            }
        }
    }

    public static final void reset() {
        for (int i = 0; i < windows.length; ++i) {
            windows[i] = null;
        }
        mainWindow = subWindow = popupWindow = -1;
        windowReady = true;
        effectTimer = 0;
        effectLevel = 0;
        slowMotion = false;
    }

    public static final void release() {
        reset();
        shade = null;
    }
}
