/*
 * Keeps up to 16 floating texts in a fixed pool. add stores a string with its world position,
 * colour and a 20-frame life. Each draw moves every text one pixel up, paints it with a black
 * shadow relative to Camera, and frees the slot when its life runs out; clear empties all slots at
 * once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Effects {
    private static final String[] texts = new String[16];
    private static final int[] data = new int[16 * 4];

    public static final void add(String text, int x, int y, int color) {
        int i = 0;
        // The search stops at the last slot, so when all 16 are taken the newest text overwrites
        // slot 15 instead of being dropped.
        while (i < texts.length - 1 && texts[i] != null) {
            ++i;
        }
        texts[i] = text;
        data[i * 4] = x;
        data[i * 4 + 1] = y;
        data[i * 4 + 2] = color;
        data[i * 4 + 3] = 20;
    }

    public static final void clear() {
        for (int i = 0; i < texts.length; ++i) {
            texts[i] = null;
        }
    }

    public static final void draw(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < texts.length; ++i) {
            if (texts[i] == null) {
                continue;
            }
            int x = data[i * 4] - Camera.camX;
            // Post-decrement: the text is drawn at the stored y, then the stored y rises one pixel
            // for the next frame.
            int y = data[i * 4 + 1]-- - Camera.camY;
            g.setColor(0);
            g.drawString(texts[i], x + 1, y + 1, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(data[i * 4 + 2]);
            g.drawString(texts[i], x, y, Graphics.HCENTER | Graphics.BOTTOM);
            if (--data[i * 4 + 3] <= 0) {
                texts[i] = null;
            }
        }
    }
}
