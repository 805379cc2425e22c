// Stand-in for the Nokia UI API (com.nokia.mid.ui): hands out one DirectGraphics for any Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    private static final DirectGraphics INSTANCE = new DirectGraphics() {
    };

    /**
     * Ignores g and returns one shared object, unlike Nokia's, which wraps g.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return INSTANCE;
    }
}
