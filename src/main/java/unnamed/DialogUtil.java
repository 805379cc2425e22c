/*
 * Shared static helpers for the game's screens: image loading, random numbers, box overlap, angle
 * math, and text layout and drawing. wrapText splits text into lines, and drawText draws each one,
 * using GameCanvas's outlined text when an outline colour is given. Drawing assumes a 240x320
 * screen.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogUtil {
    // glyph order of the digit strips (smallnum has all 16 cells, goldnum the first 10)
    private static final String GLYPHS = "0123456789+-/%:.";
    private static final Random random = new Random();
    private static int[] rowBuffer = new int[240];

    public static final Image loadImage(String name) {
        try {
            return Image.createImage("/img/" + name + ".png");
        } catch (Exception e) {
            Debug.log("no image " + name);
            return null;
        }
    }

    public static final int randomInt(int min, int max) {
        // Masking the sign bit keeps the remainder non-negative, so the result lies in min..max
        // inclusive. For example, randomInt(3, 5) takes a value mod 3 and adds 3.
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }

    // boxes are x0,y0,x1,y1; touching edges count as overlap
    public static final boolean intersects(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    // degrees, 0 = +x, 90 = +y (down); the angle whose unit vector best matches (dx, dy)
    public static final int angleTo(int dx, int dy) {
        // Tries every whole degree and keeps the first one with the largest dot product, so ties
        // go to the smaller angle. (0, 0) gives 0 and (0, 5) gives 90.
        int best = 0;
        double bestDot = -Double.MAX_VALUE;
        for (int a = 0; a < 360; a++) {
            double r = Math.toRadians(a);
            double d = dx * Math.cos(r) + dy * Math.sin(r);
            if (d > bestDot) {
                bestDot = d;
                best = a;
            }
        }
        return best;
    }

    public static final int cosScaled(int value, int angle) {
        return (int) (value * Math.cos(Math.toRadians(angle)));
    }

    public static final int sinScaled(int value, int angle) {
        return (int) (value * Math.sin(Math.toRadians(angle)));
    }

    public static final int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    public static final String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        int n = text.length();
        int s = 0;
        int brk = -1;
        for (int i = 0; i <= n; i++) {
            // A virtual newline past the end flushes the last line. An empty text therefore yields
            // one empty line, and a text ending in a newline adds an empty line.
            char c = i < n ? text.charAt(i) : '\n';
            // '&' forces a line break just like a newline, and the break character itself is
            // dropped.
            if (c == '\n' || c == '&') {
                lines.addElement(text.substring(s, i));
                s = i + 1;
                brk = -1;
                continue;
            }
            if (c == ' ') {
                brk = i;
            }
            // Measures chars s..i. The i > s test lets a single char wider than width stand alone
            // on its line.
            if (i > s && font.substringWidth(text, s, i - s + 1) > width) {
                // Cuts at the last space inside the line and drops that space. With no such space
                // it cuts just before char i.
                lines.addElement(text.substring(s, brk > s ? brk : i));
                s = brk > s ? brk + 1 : i;
                brk = -1;
                // Rewinds so the loop's increment resumes at the new line start and rescans the
                // carried-over chars.
                i = s - 1;
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    public static final void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
        if (outline != -1) {
            GameCanvas.drawOutlinedText(g, text, x, y, outline, color, anchor);
            return;
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static final void drawClippedText(Graphics g, String text, int x, int y, int w, int h, int color, int outline) {
        // Saves the clip and restores it afterwards, because clipRect only narrows the clip and
        // would otherwise affect later drawing.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        drawText(g, text, x, y, Graphics.TOP | Graphics.LEFT, color, outline);
        g.setClip(cx, cy, cw, ch);
    }

    public static final void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
        Graphics g = GameCanvas.currentGraphics;
        for (int i = 0; lines != null && i < lines.length; i++) {
            drawText(g, lines[i], x, y + i * FontSet.lineHeight, anchor, color, outline);
        }
    }

    // text drawn with a strip image of equal cells in GLYPHS order
    public static final void drawImageText(Graphics g, Image strip, String text, int x, int y, int anchor, int cells) {
        if (strip == null) {
            return;
        }
        // Cell width is strip width / cells. A char outside GLYPHS, or at an index >= cells, is
        // skipped but still takes its cell, which keeps later glyphs aligned.
        int cw = strip.getWidth() / cells;
        int h = strip.getHeight();
        int total = text.length() * cw;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= total / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= total;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        }
        for (int i = 0; i < text.length(); i++) {
            int k = GLYPHS.indexOf(text.charAt(i));
            if (k >= 0 && k < cells) {
                g.drawRegion(strip, k * cw, 0, cw, h, 0, x + i * cw, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // fill with an ARGB colour (alpha blended)
    public static final void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        // Clips to the 240x320 screen first. For example, x = -10, w = 50 becomes x = 0, w = 40,
        // and a fill lying fully off screen returns early.
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        w = Math.min(w, 240 - x);
        h = Math.min(h, 320 - y);
        if (w <= 0 || h <= 0) {
            return;
        }
        if (rowBuffer.length < w) {
            rowBuffer = new int[w];
        }
        for (int i = 0; i < w; i++) {
            rowBuffer[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            // One drawRGB per row with alpha processing on blends the colour over the existing
            // pixels. Scanlength w lets the one-row buffer serve every row.
            g.drawRGB(rowBuffer, 0, w, x, y + j, w, 1, true);
        }
    }

    // centred message box with soft key labels (left may be null)
    public static final void drawPrompt(Graphics g, String message, String left, String right, int color, int outline) {
        g.setClip(0, 0, 240, 320);
        g.setFont(FontSet.primary);
        String[] lines = wrapText(message, FontSet.primary, 188);
        // The box fits the text plus 10 px above and below and is centred on y = 160. For example,
        // 3 lines of 16 px give h = 68 and y = 126.
        int h = lines.length * FontSet.lineHeight + 20;
        int y = 160 - h / 2;
        TextRenderer.drawBox(g, new short[]{20, (short) y, 200, (short) h}, 0xD0000000, color);
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], 120, y + 10 + i * FontSet.lineHeight, Graphics.HCENTER | Graphics.TOP, color, outline);
        }
        GameCanvas.drawSoftKeys(g, left, right, color, outline);
    }
}
