/*
 * Plays frame animations from an `Animation`, whose `actions` hold (frame, duration) pairs per
 * action. `update` advances the timer and sets flag 4 when an action ends or is missing;
 * `setAction` clears it. Each frame owns eight `boxes` entries, a body box then an attack box.
 * `draw` places the body box with the camera offset and fills it with the frame image or an
 * outline. It then adds bars and the attack box. `drawScrollList` reuses `draw` by temporarily
 * overwriting this sprite's position and frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int x;
    public int y;
    public int frameIndex;
    public int transform;
    public int mirror;
    public int flags;
    public int action;
    public int timer;
    public boolean world = true;
    public Animation frames;

    public Sprite(Animation a) {
        this(a, 0, 0, 0);
    }

    public Sprite(Animation a, int x, int y) {
        this(a, x, y, 0);
    }

    public Sprite(Animation a, int x, int y, int action) {
        frames = a;
        this.x = x;
        this.y = y;
        setAction(action);
    }

    private short[] steps() {
        // An animation with no action table is dropped for good, so every later call behaves as if
        // no animation were set.
        if (frames != null && frames.actions == null) {
            frames = null;
        }
        if (frames == null || action < 0 || action >= frames.actions.length) {
            return null;
        }
        return frames.actions[action];
    }

    public final void setAction(int a) {
        action = a;
        frameIndex = 0;
        timer = 0;
        // Bit 4 marks a finished action; a new action starts unfinished.
        flags &= ~4;
    }

    public final int getAction() {
        return action;
    }

    public final void setFrame(int f) {
        short[] s = steps();
        // `s.length >> 1` is the number of pairs, so with 3 pairs `f = 7` selects frame 1.
        frameIndex = s == null || s.length == 0 ? 0 : f % (s.length >> 1);
        timer = 0;
    }

    public final void update() {
        short[] s = steps();
        if (s == null || s.length == 0) {
            flags |= 4;
            return;
        }
        // The odd entry is the frame's duration in updates; with duration 3 the frame advances on
        // every third call, and wrapping past the last pair loops to 0 and sets bit 4.
        if (++timer >= s[frameIndex * 2 + 1]) {
            timer = 0;
            if (++frameIndex >= s.length >> 1) {
                frameIndex = 0;
                flags |= 4;
            }
        }
    }

    public final boolean hasFlag(int f) {
        return (flags & f) != 0;
    }

    public final void setFlag(int f) {
        flags |= f;
    }

    public final void clearFlag(int f) {
        flags &= ~f;
    }

    public final void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public final boolean flipped() {
        return mirror == -1 || transform != 0;
    }

    private int frame() {
        short[] s = steps();
        // An out-of-range index falls back to the first pair instead of reading past the array.
        return s == null || s.length == 0 ? -1 : s[(frameIndex < s.length >> 1 ? frameIndex : 0) * 2];
    }

    public final boolean getBox(int kind, short[] out) {
        int f = frame();
        // Body box is at `f * 8` and attack box at `f * 8 + 4`, each left, top, right, bottom; an
        // all-zero box counts as absent.
        int b = f * 8 + (kind == 2 ? 4 : 0);
        if (f < 0 || (frames.boxes[b] | frames.boxes[b + 1] | frames.boxes[b + 2] | frames.boxes[b + 3]) == 0) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return false;
        }
        if (flipped()) {
            // Mirroring negates and swaps the horizontal offsets so left stays below right:
            // offsets -4..10 at x = 100 become 90..104.
            out[0] = (short) (x - frames.boxes[b + 2]);
            out[2] = (short) (x - frames.boxes[b]);
        } else {
            out[0] = (short) (x + frames.boxes[b]);
            out[2] = (short) (x + frames.boxes[b + 2]);
        }
        out[1] = (short) (y + frames.boxes[b + 1]);
        out[3] = (short) (y + frames.boxes[b + 3]);
        return true;
    }

    public final boolean isAttackFrame() {
        int f = frame();
        if (f < 0) {
            return false;
        }
        int b = f * 8 + 4;
        return (frames.boxes[b] | frames.boxes[b + 1] | frames.boxes[b + 2] | frames.boxes[b + 3]) != 0;
    }

    /**
     * One buffer shared by all sprites; `draw` fills it with the body box and then overwrites it
     * with the attack box.
     */
    private static final short[] box = new short[4];

    public final void draw(Graphics g, short[] suit) {
        int f = frame();
        if (f < 0 || !getBox(1, box)) {
            return;
        }
        // Screen-space animations and sprites with `world` false ignore the camera.
        int dx = world && !frames.screen ? -Camera.camX : 0;
        int dy = world && !frames.screen ? -Camera.camY : 0;
        int left = box[0] + dx;
        int top = box[1] + dy;
        int w = box[2] - box[0];
        ImageSet set = ImageLoader.imagesFor(frames);
        Image img = set == null ? null : set.images[f];
        if (img != null) {
            g.drawImage(img, left, top, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(frames.color);
            g.drawRect(left, top, w - 1, box[3] - box[1] - 1);
        }
        for (int p = 0; suit != null && p < suit.length; ++p) {
            if (suit[p] != 0) {
                // Each non-zero entry draws a 2-pixel bar, stacked 4 pixels apart, its colour
                // derived from the value and masked to 24-bit RGB.
                g.setColor(suit[p] * 0x2F1B37 & 0xFFFFFF);
                g.fillRect(left + 1, top + 3 + p * 4, w - 2, 2);
            }
        }
        if (getBox(2, box)) {
            g.setColor(0xFF2020);
            g.drawRect(box[0] + dx, box[1] + dy, box[2] - box[0] - 1, box[3] - box[1] - 1);
        }
    }

    public final int drawScrollList(Graphics g, int count, int cursor, int cx, int cy, boolean vertical, short[] suit) {
        short[] s = steps();
        if (s == null || s.length == 0) {
            return cursor;
        }
        int n = s.length >> 1;
        // The cursor moves one step toward `frameIndex` per call, so the caller must keep the
        // returned value for the list to scroll.
        cursor += cursor < frameIndex ? 1 : cursor > frameIndex ? -1 : 0;
        int ox = x, oy = y, of = frameIndex;
        boolean ow = world;
        world = false;
        for (int i = 0; i < count; ++i) {
            // Draws `count` entries centred on the cursor, 32 pixels apart; only the entry equal
            // to the saved frame receives `suit`.
            int k = cursor - count / 2 + i;
            if (k < 0 || k >= n) {
                continue;
            }
            frameIndex = k;
            x = vertical ? cx : cx + (k - cursor) * 32;
            y = vertical ? cy + (k - cursor) * 32 : cy;
            draw(g, k == of ? suit : null);
        }
        x = ox;
        y = oy;
        frameIndex = of;
        world = ow;
        return cursor;
    }

    public final void release() {
        frames = null;
    }
}
