// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas: a full-screen Canvas, so the soft keys reach keyPressed as -6/-7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    public FullCanvas() {
        setFullScreenMode(true);
    }
}
