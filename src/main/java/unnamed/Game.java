/*
 * Renders the tile map held in the static mapData. draw first calls scrollTo, which works out the
 * visible tile range and caches it until the camera moves or dirty is set. It then paints parallax
 * scene bands and the tiles. Foreground decorations are drawn between actors by drawOver and then
 * finished by drawForeground, and both use lastDrawn to avoid painting any depth twice. A minimap
 * image with 2 px per tile is built once and drawn as a corner view or as a full overlay.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
    public static MapLoader mapData;
    /**
     * Set by the constructor, init, reset and loadScenes so that the next scrollTo recomputes the
     * visible range even when the camera has not moved.
     */
    public static boolean dirty;
    public static int[] palette;
    public static int[] scenes;
    public int lastDrawn = -1;
    private int viewX = -1;
    private int viewY = -1;
    private int col0, row0, col1, row1;
    private Graphics gfx;
    private Image mini;

    public Game(MapLoader loader) {
        mapData = loader;
        dirty = true;
    }

    public static final void init() {
        palette = new int[32];
        for (int t = 1; t < 32; ++t) {
            // Default colours ramp with the tile number, then entries 2 to 5 and 17 are
            // overridden; palette[0] stays 0, but tile 0 is never drawn.
            palette[t] = 0x604020 + t * 0x0A0C06;
        }
        palette[2] = 0x808080;
        palette[3] = 0x30A030;
        palette[4] = 0x2050D0;
        palette[5] = 0x1F6020;
        palette[17] = 0xC08040;
        dirty = true;
    }

    public static final void reset() {
        dirty = true;
    }

    public static final void loadScenes(int stage) {
        scenes = Resources.scenes;
        dirty = true;
    }

    /**
     * Outside the left, right or bottom edge reads as tile 1 and above the top as tile 0, so the
     * top of the map is open while the other sides behave like tile 1.
     */
    public final int tileAt(int tx, int ty) {
        if (tx < 0 || tx >= mapData.cols || ty >= mapData.rows) {
            return 1;
        }
        return ty < 0 ? 0 : mapData.tiles[ty * mapData.cols + tx] & 255;
    }

    public final void scrollTo(int cx, int cy, boolean force) {
        if (!force && !dirty && cx == viewX && cy == viewY) {
            return;
        }
        viewX = cx;
        viewY = cy;
        // Tiles are 16 px (shift by 4) and the view is 240 by 320; e.g. cx 100 gives columns 6 to
        // 21, clamped to the map width.
        col0 = Math.max(0, cx >> 4);
        row0 = Math.max(0, cy >> 4);
        col1 = Math.min(mapData.cols - 1, (cx + 239) >> 4);
        row1 = Math.min(mapData.rows - 1, (cy + 319) >> 4);
        dirty = false;
    }

    public final void draw(Graphics g, int cx, int cy) {
        gfx = g;
        scrollTo(cx, cy, false);
        g.setClip(0, 0, 240, 320);
        // Each scene band is four ints: colour, base y, height and a parallax factor in 1/256 of
        // camera movement. A non-zero factor also draws a row of 96 px wide triangles rising 24 px
        // above the band's top.
        for (int i = 0; scenes != null && i < scenes.length; i += 4) {
            g.setColor(scenes[i]);
            // E.g. factor 128 with cy 200 lifts the band by 100 px, half the camera's movement.
            int y = scenes[i + 1] - (cy * scenes[i + 3] >> 8);
            g.fillRect(0, y, 240, scenes[i + 2]);
            if (scenes[i + 3] > 0) {
                // Starting one 96 px period left of the wrapped offset and running to 336 keeps
                // the triangles spanning the screen width as the camera scrolls.
                for (int x = -((cx * scenes[i + 3] >> 8) % 96) - 96; x < 336; x += 96) {
                    g.fillTriangle(x, y, x + 48, y - 24, x + 96, y);
                }
            }
        }
        for (int ty = row0; ty <= row1; ++ty) {
            for (int tx = col0; tx <= col1; ++tx) {
                int t = mapData.tiles[ty * mapData.cols + tx] & 255;
                if (t != 0) {
                    g.setColor(palette[t & 31]);
                    // Tile 17 is a 4 px strip at the top of its cell and every other tile a full
                    // 16 px square; the colour uses only the low 5 bits of the tile.
                    g.fillRect((tx << 4) - cx, (ty << 4) - cy, 16, t == 17 ? 4 : 16);
                }
            }
        }
    }

    /**
     * Paints decorations whose depth d lies in (lo, hi]. It uses the range and view saved by the
     * last scrollTo and the Graphics saved by draw or drawForeground.
     */
    private void drawFore(int lo, int hi) {
        for (int ty = row0; ty <= row1 && gfx != null; ++ty) {
            for (int tx = col0; tx <= col1; ++tx) {
                int d = mapData.fore[ty * mapData.cols + tx];
                if (d > 0 && d > lo && d <= hi) {
                    gfx.setColor(0x208020 + d * 0x101010);
                    gfx.fillRect((tx << 4) - viewX, (ty << 4) - viewY + 6, 16, 10);
                }
            }
        }
    }

    /**
     * Called for each actor in drawing order. Before an actor on layer L, depths up to L that are
     * not yet drawn are painted, so they lie under it and deeper ones end up over it. Once
     * drawForeground has set lastDrawn to 127, nothing more is drawn here until lastDrawn is set
     * lower.
     */
    public final void drawOver(Actor actor) {
        if (actor.layer > lastDrawn) {
            drawFore(lastDrawn, actor.layer);
            lastDrawn = actor.layer;
        }
    }

    /**
     * Finishes the frame with every depth above lastDrawn, up to 127.
     */
    public final void drawForeground(Graphics g) {
        gfx = g;
        drawFore(lastDrawn, 127);
        lastDrawn = 127;
    }

    public final void prepare() {
        // Built once with 2 by 2 pixels per tile; drawMap only calls this while mini is null.
        mini = Image.createImage(mapData.cols * 2, mapData.rows * 2);
        Graphics g = mini.getGraphics();
        g.setColor(0x101830);
        g.fillRect(0, 0, mapData.cols * 2, mapData.rows * 2);
        for (int i = 0; i < mapData.tiles.length; ++i) {
            int t = mapData.tiles[i] & 255;
            if (t != 0) {
                g.setColor(palette[t & 31]);
                g.fillRect(i % mapData.cols * 2, i / mapData.cols * 2, 2, t == 17 ? 1 : 2);
            }
        }
    }

    private void drawMap(Graphics g, int x, int y, int w, int h, int px, int py) {
        if (mini == null) {
            prepare();
        }
        // A 16 px tile becomes 2 px, so px >> 3 is the player's spot on the minimap; the window
        // centres on it and is clamped to the image. E.g. px 800 with w 54 gives 100 - 27 = 73
        // before clamping.
        int sx = Math.max(0, Math.min(mini.getWidth() - w, (px >> 3) - w / 2));
        int sy = Math.max(0, Math.min(mini.getHeight() - h, (py >> 3) - h / 2));
        g.setClip(x, y, w, h);
        g.drawImage(mini, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFF0000);
        // A 3 by 3 red dot centred on the player's minimap position.
        g.fillRect(x - sx + (px >> 3) - 1, y - sy + (py >> 3) - 1, 3, 3);
        g.setClip(0, 0, 240, 320);
    }

    public final void drawMinimap(int x, int y, Graphics g) {
        drawMap(g, 182, 4, 54, 40, x, y);
    }

    public final void drawLayer(Graphics g) {
        int w = Math.min(224, mapData.cols * 2);
        int h = Math.min(300, mapData.rows * 2);
        g.setColor(0xFFFFFF);
        g.drawRect(119 - w / 2, 159 - h / 2, w + 1, h + 1);
        // Player position is shifted by 8 here, then by 3 in drawMap, so posX and posY are treated
        // as fixed point with 8 fractional bits.
        drawMap(g, 120 - w / 2, 160 - h / 2, w, h, GameCanvas.player.posX >> 8, GameCanvas.player.posY >> 8);
    }
}
