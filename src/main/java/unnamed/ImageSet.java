/*
 * Gives each frame of an Animation a solid rectangle image in the animation's colour with a darker
 * border, sized from that frame's box. Frames of equal size share one Image through a table keyed
 * by size, and frames with an empty box get no image.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSet {
    public Animation owner;
    public Image[] images;

    public ImageSet(Animation anim) {
        owner = anim;
        images = new Image[anim.frameCount];
        Hashtable made = new Hashtable();
        for (int f = 0; f < images.length; ++f) {
            // Each frame has 8 box values, of which the first four give left, top, right and
            // bottom; e.g. 2, 0, 18, 24 gives a 16 by 24 image.
            int w = anim.boxes[f * 8 + 2] - anim.boxes[f * 8];
            int h = anim.boxes[f * 8 + 3] - anim.boxes[f * 8 + 1];
            if (w <= 0 || h <= 0) {
                continue;
            }
            String key = w + "x" + h;
            Image img = (Image) made.get(key);
            if (img == null) {
                img = Image.createImage(w, h);
                Graphics g = img.getGraphics();
                g.setColor(anim.color);
                g.fillRect(0, 0, w, h);
                // Shifting right and masking with 0x7F7F7F halves each channel without carrying
                // bits between channels, which darkens the border.
                g.setColor((anim.color >> 1) & 0x7F7F7F);
                g.drawRect(0, 0, w - 1, h - 1);
                made.put(key, img);
            }
            images[f] = img;
        }
    }

    public final void release() {
        owner = null;
        images = null;
    }
}
