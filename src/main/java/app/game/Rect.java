/*
 * A mutable axis-aligned rectangle that holds a sprite's position and size.
 */
package app.game;

public class Rect {
    public int x = -1;
    public int y = -1;
    public int width = 0;
    public int height = 0;

    public Rect(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Edges are inclusive, so x 10 with width 5 contains px 10 through 15; a Rect built with two
     * arguments has size 0 and contains only its own point.
     */
    public boolean contains( int px, int py) {
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }

    /**
     * Tests only r's top-left corner, not overlap.
     */
    public boolean containsCorner(Rect r) {
        return r.x >= x && r.x <= x + width && r.y >= y && r.y <= y + height;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
