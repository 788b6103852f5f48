/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves: only the
 * member that app.game.Sprite calls. It draws for real through MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Only these exact values turn the image; a vertical flip, or a flip added to a
                // rotation, draws unturned here, while Nokia's API combines them.
                int transform = Sprite.TRANS_NONE;
                if (manipulation == 8192) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (manipulation == 90) {
                    transform = Sprite.TRANS_ROT270;
                } else if (manipulation == 180) {
                    transform = Sprite.TRANS_ROT180;
                } else if (manipulation == 270) {
                    transform = Sprite.TRANS_ROT90;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
