/*
 * Draws text in the primary font, either plain at a given anchor or inside a framed box.
 * drawFramedText turns the anchor into a top-left corner, has TextRenderer draw the box around it,
 * then draws the text anchored at that corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FontRenderer {
    public static final void drawString(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setFont(FontSet.primary);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // text in a dark box with a frame of the text colour
    public static final void drawFramedText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setFont(FontSet.primary);
        int w = FontSet.primary.stringWidth(text);
        int h = FontSet.lineHeight;
        // E.g. width 60 with HCENTER at x 120 gives left 90, and the box then spans 82 to 158,
        // with 8 px of padding on each side.
        int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
        int top = (anchor & Graphics.BOTTOM) != 0 ? y - h : (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : y;
        TextRenderer.drawBox(g, new short[]{(short) (left - 8), (short) (top - 6), (short) (w + 16), (short) (h + 12)}, 0xD0000000, color);
        drawString(g, text, left, top, Graphics.TOP | Graphics.LEFT, color);
    }
}
