// Stand-in for the Nokia UI API (com.nokia.mid.ui), drawn with MIDP calls only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
