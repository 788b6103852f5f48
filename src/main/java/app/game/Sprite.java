/*
 * Base class for drawable game objects, which keep their position and size in a Rect, plus static
 * helpers that draw one cell of a sheet image. drawRotated draws a cell through the Nokia
 * DirectGraphics API with a rotation code. drawAligned and drawAlignedClip place a cell by a
 * Graphics anchor. Both clip to the cell and then reset the clip to the full screen, so the code
 * that draws next is not cut off.
 */
package app.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
    private Rect position;
    private boolean alive;
    // 状态
    protected int state;
    public boolean removable;
    private static DirectGraphics directGraphics;

    // 旋转方向常量
    public static int ROT_0 = 0;
    public static int ROT_270 = 5;
    public static int ROT_180 = 1;
    public static int ROT_90 = 6;
    public static int ROT_0_MIRROR = 2;


    public static final int ALIGN_DEFAULT  = 0;
    public static final int ALIGN_CENTER_X = 1;
    public static final int ALIGN_RIGHT    = 2;
    public static final int ALIGN_CENTER_Y = 3;
    public static final int ALIGN_BOTTOM   = 4;

    public Sprite() {
        position = new Rect(0, 0);
    }

    public Sprite(Rect pos) {
        this.position = pos;
    }

    public void paintOverlay(Graphics g) {
    }

    public abstract void paint(Graphics g);

    /**
     * Subtracts the deltas, so a positive dx moves the sprite left.
     */
    public void move(int dx, int dy) {
        position.x -= dx;
        position.y -= dy;
    }

    public int getX() {
        return position.x;
    }

    public void setX(int x) {
        position.x = x;
    }

    public int getY() {
        return position.y;
    }

    public void setY(int y) {
        position.y = y;
    }

    public int getWidth() {
        return position.width;
    }

    public int getHeight() {
        return position.height;
    }

    public boolean isAlive() {
        return alive;
    }

    public void onEvent(int param) {
    }

    /**
     * The whole image is drawn transformed, so for every code except ROT_0 the cell offset is
     * measured from the opposite image edge. For example, ROT_0_MIRROR with a 100 px wide image
     * and a cell at x 10, width 20 draws the image at dstX - 70. ROT_90 and ROT_270 swap the clip
     * to h by w. Any other value draws nothing but still resets the clip.
     */
    public static void drawRotated(Graphics g, Image img, int x, int y, int w, int h, int rotation, int dstX, int dstY) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        if (rotation == ROT_0) {
            g.setClip(dstX, dstY, w, h);
            directGraphics.drawImage(img, dstX - x, dstY - y, 0, 0);
        } else if (rotation == ROT_0_MIRROR) {
            g.setClip(dstX, dstY, w, h);
            directGraphics.drawImage(img, dstX - (img.getWidth() - x - w), dstY - y, 0, 8192);
        } else if (rotation == ROT_90) {
            g.setClip(dstX, dstY, h, w);
            directGraphics.drawImage(img, dstX - y, dstY - (img.getWidth() - x - w), 0, 90);
        } else if (rotation == ROT_270) {
            g.setClip(dstX, dstY, h, w);
            directGraphics.drawImage(img, dstX - (img.getHeight() - y - h), dstY - x, 0, 270);
        } else if (rotation == ROT_180) {
            g.setClip(dstX, dstY, w, h);
            directGraphics.drawImage(img, dstX - (img.getWidth() - x - w), dstY - (img.getHeight() - y - h), 0, 180);
        }
        g.setClip(0, 0, TextRenderer.SCREEN_WIDTH, TextRenderer.SCREEN_HEIGHT);
    }

    public static void drawAligned(Graphics g, int x, int y, Image img, int clipX, int clipY, int clipW, int clipH, int anchor) {
        drawAlignedClip(g, x, y, img, clipX, clipY, clipW, clipH, anchor, true);
    }

    /**
     * Anchor bits shift x and y to the cell's top-left; for example, a 16x24 cell anchored HCENTER
     * | BOTTOM at (100, 200) starts at (92, 176). Without useClip the whole image is drawn, not
     * just the cell.
     */
    public static void drawAlignedClip(Graphics g, int x, int y, Image img, int clipX, int clipY, int clipW, int clipH, int anchor, boolean useClip) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= clipH / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= clipH;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= clipW / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= clipW;
        }
        if (useClip) {
            g.setClip(x, y, clipW, clipH);
        }
        // Offsetting by the cell origin lets the clip show just that cell.
        g.drawImage(img, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);
        if (useClip) {
            g.setClip(0, 0, TextRenderer.SCREEN_WIDTH, TextRenderer.SCREEN_HEIGHT);
        }
    }
}
