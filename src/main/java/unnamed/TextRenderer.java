/*
 * Draws bordered boxes and text into rectangles given as x, y, width, height arrays, leaving the
 * painting itself to DialogUtil. drawCenteredText works in ScreenOffset layout coordinates, while
 * drawBox and drawWrappedText use coordinates as given.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextRenderer {
    // rect = x, y, w, h; fill is ARGB
    public static final void drawBox(Graphics g, short[] rect, int fillArgb, int border) {
        DialogUtil.fillRect(g, rect[0], rect[1], rect[2], rect[3], fillArgb);
        g.setColor(border);
        g.drawRect(rect[0], rect[1], rect[2] - 1, rect[3] - 1);
    }

    // one line in a menu rect (ScreenOffset coordinates): horizontal place from the anchor, vertically centred
    public static final void drawCenteredText(Graphics g, String text, int anchor, short[] rect, int color) {
        int x = rect[0] - ScreenOffset.originX;
        int y = rect[1] - ScreenOffset.originY;
        // LEFT wins over RIGHT, and any other anchor centres.
        int align = (anchor & Graphics.LEFT) != 0 ? Graphics.LEFT : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.HCENTER;
        if (align == Graphics.RIGHT) {
            x += rect[2];
        } else if (align == Graphics.HCENTER) {
            x += rect[2] / 2;
        }
        // Placing the bottom at y + (h + font height) / 2 centres the line: height 20 and font 12
        // put it at y + 16, its top at y + 4.
        DialogUtil.drawText(g, text, x, y + (rect[3] + g.getFont().getHeight()) / 2, align | Graphics.BOTTOM, color, -1);
    }

    public static final void drawText(Graphics g, String text, int startLine, short[] rect, int anchor, int color, int outline) {
        drawWrappedText(g, text, startLine, rect[0], rect[1], rect[2], rect[3], anchor, color, outline);
    }

    // wraps text to w and draws the lines from startLine that fit in h
    public static final void drawWrappedText(Graphics g, String text, int startLine, int x, int y, int w, int h, int anchor, int color, int outline) {
        if (text == null) {
            return;
        }
        int lh = g.getFont().getHeight();
        String[] lines = DialogUtil.wrapText(text, g.getFont(), w);
        int hx = (anchor & Graphics.HCENTER) != 0 ? x + w / 2 : (anchor & Graphics.RIGHT) != 0 ? x + w : x;
        int ha = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        // Only whole lines are drawn: with h 40 and line height 12, three lines from startLine
        // fit.
        for (int i = startLine; i < lines.length && (i - startLine + 1) * lh <= h; i++) {
            // An anchor with no horizontal part draws left aligned.
            DialogUtil.drawText(g, lines[i], hx, y + (i - startLine) * lh, (ha == 0 ? Graphics.LEFT : ha) | Graphics.TOP, color, outline);
        }
    }
}
