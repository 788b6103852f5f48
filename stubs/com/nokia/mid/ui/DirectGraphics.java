/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves: only the
 * member that app.game.Sprite calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Unlike Nokia's interface, this declares no FLIP or ROTATE constants and no other drawing
 * methods.
 */
public interface DirectGraphics {
    /**
     * Draws the whole image with a manipulation: 0 none, 8192 horizontal flip, 90, 180 and 270
     * degrees counter-clockwise.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
