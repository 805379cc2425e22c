/*
 * Loads a menu layout from "/bin/layout.txt" into per-menu slot rectangles and labels. It then
 * draws those slots, a blinking cursor, optional triangle marks and wrapped, scrolling text. Slots
 * are kept in layout coordinates and every drawing call subtracts originX and originY, so moving
 * the origin shifts a whole menu. The constructor must run before any slot is looked up. Text
 * scrolling shares scrollKey and scroll across calls and restarts whenever a different key is
 * drawn or setCursor is called.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScreenOffset {
    // slotRects[menu][slot] = x, y, w, h, style (0 frame, 1 panel, 2 text only, 3 button), mark x, mark y
    public static short[][][] slotRects = new short[26][0][];
    public static String[][] labels = new String[26][0];
    public static int originX;
    public static int originY;
    public static int scrollKey = -1;
    public static int blinkTicks;
    private static int scroll;

    // layout.txt lines: menu slot count step x y w h dx dy style [| label,label,...]
    public ScreenOffset() {
        String[] lines = ItemTable.readLines("/bin/layout.txt");
        // The first pass only grows each menu's arrays to its highest slot number, and the second
        // fills them. Lines may therefore list a menu's slots in any order without a later resize
        // discarding filled entries.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() == 0 || lines[i].charAt(0) == '#') {
                    continue;
                }
                String[] f = ItemTable.split(lines[i], '|');
                short[] v = ItemTable.numbers(f[0]);
                String[] names = f.length > 1 ? ItemTable.split(f[1], ',') : null;
                int m = v[0];
                for (int k = 0; k < v[2]; k++) {
                    // Example: "3 2 4 1 10 20 50 16 0 18 1" gives menu 3 slots 2 to 5, each 50 by
                    // 16 at x 10, y 20, 38, 56 and 74, style 1.
                    int s = v[1] + k * v[3];
                    if (pass == 0) {
                        if (s >= slotRects[m].length) {
                            slotRects[m] = new short[s + 1][];
                            labels[m] = new String[s + 1];
                        }
                    } else {
                        slotRects[m][s] = new short[]{(short) (v[4] + k * v[8]), (short) (v[5] + k * v[9]), v[6], v[7], v[10], -1, -1};
                        // When fewer labels than slots are given, the extra slots take the first
                        // label.
                        labels[m][s] = names == null ? null : names[k < names.length ? k : 0];
                    }
                }
            }
        }
        // Slots no line defined become zero-width text-only rects, so lookups never meet null and
        // frame draws nothing for them.
        for (int m = 0; m < 26; m++) {
            for (int s = 0; s < slotRects[m].length; s++) {
                if (slotRects[m][s] == null) {
                    slotRects[m][s] = new short[]{0, 0, 0, 0, 2, -1, -1};
                }
            }
        }
    }

    public static final short[] getRect(int menu, int slot) {
        return slotRects[menu][slot];
    }

    public static final int getWidth(int menu, int slot) {
        return slotRects[menu][slot][2];
    }

    public static final void drawSlot(Graphics g, int menu, int slot) {
        drawSlotCell(g, menu, slot, 0, 0);
    }

    public static final void drawSlotCell(Graphics g, int menu, int slot, int dx, int dy) {
        short[] r = slotRects[menu][slot];
        int style = r[4];
        // Styles 1 and 3 get a fill colour and the others none; style 2 alone gets no border.
        frame(g, r, dx, dy, style == 1 ? 0x101830 : style == 3 ? 0x283860 : -1, style == 2 ? -1 : 0x6070A0, menu, slot);
        if (r[5] >= 0) {
            g.setColor(0xFFD000);
            int x = r[5] - originX + dx;
            int y = r[6] - originY + dy;
            // Right-pointing triangle 8 pixels tall and 5 wide, starting at the mark point.
            g.fillTriangle(x, y - 4, x, y + 4, x + 5, y);
        }
    }

    // the selected state of a slot
    public static final void drawSlotAt(Graphics g, int menu, int slot, int dx, int dy) {
        frame(g, slotRects[menu][slot], dx, dy, 0x4060A0, 0xFFD000, menu, slot);
    }

    private static void frame(Graphics g, short[] r, int dx, int dy, int fill, int line, int menu, int slot) {
        // Zero width marks a slot the layout never defined.
        if (r[2] == 0) {
            return;
        }
        int x = r[0] - originX + dx;
        int y = r[1] - originY + dy;
        // Resets the clip to the full 240 by 320 screen, since earlier drawing may have left a
        // smaller one.
        g.setClip(0, 0, 240, 320);
        if (fill >= 0) {
            g.setColor(fill);
            g.fillRect(x, y, r[2], r[3]);
        }
        if (line >= 0) {
            g.setColor(line);
            g.drawRect(x, y, r[2] - 1, r[3] - 1);
        }
        if (labels[menu][slot] != null) {
            text(g, labels[menu][slot], x, y, r[2], r[3], Graphics.HCENTER, 0xFFFFFF, -1, -1);
        }
    }

    public static final void drawCursor(Graphics g, int menu, int slot) {
        short[] r = slotRects[menu][slot];
        // p flips every 8 calls: calls 0 to 7 give 0 and 8 to 15 give 1, growing the rectangle one
        // pixel on each side.
        int p = (blinkTicks++ >> 3) & 1;
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFD000);
        g.drawRect(r[0] - originX - 1 - p, r[1] - originY - 1 - p, r[2] + 1 + 2 * p, r[3] + 1 + 2 * p);
    }

    public static final void drawText(Graphics g, String s, int menu, int slot, int anchor, int color, int outline, int key) {
        short[] r = slotRects[menu][slot];
        text(g, s, r[0] - originX, r[1] - originY, r[2], r[3], anchor, color, outline, key);
    }

    public static final void drawTextInRect(Graphics g, String s, Rect r, int color, int outline, int key) {
        text(g, s, r.x, r.y, r.w, r.h, 0, color, outline, key);
    }

    // wraps at '&' and at the width; a text longer than the box scrolls line by line while its key is highlighted
    private static void text(Graphics g, String s, int x, int y, int w, int h, int anchor, int color, int outline, int key) {
        if (s == null || w <= 0) {
            return;
        }
        Font f = g.getFont();
        // '&' becomes a line break; wrapping at w - 4 leaves the 2 pixel side margins used for tx
        // below.
        String[] lines = DialogUtil.wrapText(s.replace('&', '\n'), f, w - 4);
        int lh = f.getHeight();
        int n = lines.length;
        // At least one line is shown even when h is less than the font height.
        int fit = Math.max(1, h / lh);
        int first = 0;
        if (n > fit && key != -1) {
            if (key != scrollKey) {
                scrollKey = key;
                scroll = 0;
            }
            first = (scroll++ / 20) % (n - fit + 1);
        }
        g.setClip(x, y, w, h);
        // A single line is centred vertically; several lines start at the top.
        int ty = n == 1 ? y + (h - lh) / 2 : y;
        for (int i = first; i < n && i < first + fit; i++, ty += lh) {
            int lw = f.stringWidth(lines[i]);
            int tx = (anchor & Graphics.HCENTER) != 0 ? x + (w - lw) / 2 : (anchor & Graphics.RIGHT) != 0 ? x + w - lw - 2 : x + 2;
            DialogUtil.drawText(g, lines[i], tx, ty, Graphics.TOP | Graphics.LEFT, color, outline);
        }
        g.setClip(0, 0, 240, 320);
    }

    public static final void setCursor(int i) {
        // Restarts scrolling from the first line for the newly highlighted key.
        scrollKey = i;
        scroll = 0;
    }

    // where a slot's mark goes, and placing it there (-1 removes it)
    public static final short getMarkX(int menu, int slot) {
        // Marks sit 4 pixels in from the slot's left edge, vertically centred, in layout
        // coordinates like the rect itself.
        return (short) (slotRects[menu][slot][0] + 4);
    }

    public static final short getMarkY(int menu, int slot) {
        short[] r = slotRects[menu][slot];
        return (short) (r[1] + r[3] / 2);
    }

    public static final void setMarkX(int menu, int slot, short x) {
        slotRects[menu][slot][5] = x;
    }

    public static final void setMarkY(int menu, int slot, short y) {
        slotRects[menu][slot][6] = y;
    }
}
