/*
 * Loads, looks up and frees per-stage animations. load reads a resource of id-tagged records and
 * builds an Animation plus its ImageSet for each wanted id not already loaded, and unload releases
 * them. getUnloadList picks the ids of a stage that the current stage does not also need.
 * imagesFor finds an animation's ImageSet, checking the single set before the active array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ImageLoader {
    public static ImageSet[] active;
    public static ImageSet single;

    public static final DataInputStream open(String path) {
        return new DataInputStream(ImageLoader.class.getResourceAsStream(path));
    }

    public static final void load(String path, int[] ids, Animation[] anims, ImageSet[] imgs) {
        if (ids == null) {
            return;
        }
        DataInputStream in = open(path);
        try {
            // The first short is read and ignored. Then come the record count and, for each
            // record, an id and a byte length followed by its data.
            in.readUnsignedShort();
            for (int n = in.readUnsignedShort(); n > 0; --n) {
                int id = in.readUnsignedShort();
                int len = in.readUnsignedShort();
                // Records that are already loaded or not wanted are skipped by their length, so
                // the stream stays aligned only if Animation's constructor reads exactly len
                // bytes.
                if (anims[id] == null && contains(ids, id)) {
                    anims[id] = new Animation(in, id);
                    imgs[id] = new ImageSet(anims[id]);
                } else {
                    in.skipBytes(len);
                }
            }
            in.close();
        } catch (IOException e) {
            System.out.println("ImageLoader.load " + path + ": " + e);
        }
    }

    public static final boolean contains(int[] ids, int id) {
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    public static final void unload(int[] ids, Animation[] anims, ImageSet[] imgs) {
        for (int i = 0; ids != null && i < ids.length; ++i) {
            int id = ids[i];
            if (anims[id] != null) {
                anims[id].release();
                anims[id] = null;
            }
            if (imgs[id] != null) {
                imgs[id].release();
                imgs[id] = null;
            }
        }
    }

    public static final void activate(ImageSet[] sets) {
        active = sets;
        single = null;
    }

    public static final void setImage(ImageSet set) {
        single = set;
    }

    /**
     * A set is returned only while its owner is this animation, so a released set (owner null) or
     * a slot holding another animation gives null.
     */
    public static final ImageSet imagesFor(Animation a) {
        if (single != null && single.owner == a) {
            return single;
        }
        if (active != null && a.id < active.length && active[a.id] != null && active[a.id].owner == a) {
            return active[a.id];
        }
        return null;
    }

    public static final int[] getLoadList(int stage) {
        if (stage < 0 || stage >= Resources.stageAnims.length) {
            return null;
        }
        short[] list = Resources.stageAnims[stage];
        int[] ids = new int[list.length];
        for (int i = 0; i < list.length; ++i) {
            ids[i] = list[i];
        }
        return ids;
    }

    /**
     * Compacts the given stage's list in place, keeping ids absent from GameCanvas.stageId's list;
     * e.g. old {4, 7, 9} with current {7} gives {4, 9}. A stage outside Resources.stageAnims gives
     * null, and an unknown current stage keeps every id.
     */
    public static final int[] getUnloadList(int stage) {
        int[] old = getLoadList(stage);
        int[] next = getLoadList(GameCanvas.stageId);
        if (old == null) {
            return null;
        }
        int n = 0;
        for (int i = 0; i < old.length; ++i) {
            if (next == null || !contains(next, old[i])) {
                old[n++] = old[i];
            }
        }
        int[] ids = new int[n];
        System.arraycopy(old, 0, ids, 0, n);
        return ids;
    }
}
