/*
 * Stand-in for Nokia's UI API FullCanvas, which no registry serves. It is a plain MIDP 2 Canvas
 * that switches itself to full-screen mode, so the host hands the soft keys to keyPressed and
 * the game gets the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
