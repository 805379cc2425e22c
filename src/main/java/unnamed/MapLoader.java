/*
 * Loads one stage's tile map from a packed file that is read into a static byte cache on first use
 * and then parsed from memory. The file holds a stage count byte, then for each stage a cols byte,
 * a rows byte, cols*rows tile bytes and cols*rows foreground bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MapLoader {
    private static MapLoader instance;
    public static byte[] cache;
    public int cols;
    public int rows;
    public int width;
    public int height;
    public byte[] tiles;
    public byte[] fore;

    public static final MapLoader getInstance() {
        if (instance == null) {
            instance = new MapLoader();
        }
        return instance;
    }

    public final void load(int stage, String path) {
        try {
            if (cache == null) {
                InputStream is = ImageLoader.class.getResourceAsStream(path);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = is.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                is.close();
                cache = out.toByteArray();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(cache));
            for (int n = in.readUnsignedByte(), s = 0; s < n; ++s) {
                int c = in.readUnsignedByte();
                int r = in.readUnsignedByte();
                if (s != stage) {
                    // Other stages are skipped by their two layers of cols*rows bytes each. If the
                    // stage is not found, the previous map fields stay in place.
                    in.skipBytes(c * r * 2);
                    continue;
                }
                cols = c;
                rows = r;
                // Tiles are 16 px square, so a 30x20 map is 480x320 px.
                width = c << 4;
                height = r << 4;
                tiles = new byte[c * r];
                fore = new byte[c * r];
                in.readFully(tiles);
                in.readFully(fore);
                return;
            }
        } catch (IOException e) {
            System.out.println("MapLoader.load " + stage + ": " + e);
        }
    }

    public final void release(boolean dropCache) {
        tiles = null;
        fore = null;
        if (dropCache) {
            // Keeping the cache lets the next load skip reading the file again.
            cache = null;
        }
    }
}
