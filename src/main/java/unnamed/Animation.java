/*
 * Loads one animation from a binary stream: an int colour, a screen byte, the number of parts, a
 * frame count with eight shorts of box data per frame, then each action as a byte step count
 * followed by (short, unsigned byte) pairs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Animation {
    public int id;
    public int color;
    public boolean screen;
    public int parts;
    public int frameCount;
    public short[] boxes;
    public short[][] actions;

    public Animation(DataInputStream in, int id) throws IOException {
        this.id = id;
        color = in.readInt();
        screen = in.readUnsignedByte() == 1;
        parts = in.readUnsignedByte();
        frameCount = in.readUnsignedShort();
        // Eight shorts per frame, so 10 frames read 80 values.
        boxes = new short[frameCount * 8];
        for (int i = 0; i < boxes.length; ++i) {
            boxes[i] = in.readShort();
        }
        actions = new short[in.readUnsignedShort()][];
        for (int a = 0; a < actions.length; ++a) {
            // Steps are stored flat as pairs, so an action with 3 steps is 6 shorts.
            short[] steps = new short[in.readUnsignedByte() * 2];
            for (int i = 0; i < steps.length; i += 2) {
                steps[i] = in.readShort();
                steps[i + 1] = (short) in.readUnsignedByte();
            }
            actions[a] = steps;
        }
    }

    public final short[] newSuitTable() {
        return new short[parts];
    }

    public final int actionCount() {
        return actions == null ? 0 : actions.length;
    }

    public final void release() {
        boxes = null;
        actions = null;
    }
}
