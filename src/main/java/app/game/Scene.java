/*
 * Holds up to 1000 child sprites in a packed array with one optional selected index, and passes
 * painting, overlay painting and movement on to them. addChild fills the first empty slot and
 * removeChild shifts later children down, so children stay in slots 0 to count-1. Touch input
 * picks the child under the point, either selecting it or sending a key press to the canvas.
 */
package app.game;

import game.GameCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Scene extends Sprite {
	public Scene(Rect bounds) {}
	public Scene(Canvas canvas) {}
	private int selected = -1;
	public int getCount() { return count; }
	public Sprite getChild(int index) {
		if(index >= count) return null;
		return children[index];
	}
	public void paintOverlay(Graphics g) {
		for(int i = 0; i < count; i++) {
			if(children[i] != null) {
				children[i].paintOverlay(g);
			}
		}
	}
	public void paint(Graphics g) {
		// Painting in three passes: removable children from last to first, then non-removable ones
		// in state 2 from last to first, then the rest from first to last, so each later pass
		// draws over the earlier ones.
		for(int i = count-1; i >= 0; i--) {
			if(children[i] != null && children[i].removable) {
				children[i].paint(g);
			}
		}
		for(int i = count-1; i >= 0; i--) {
			if(children[i] != null && children[i].state == 2 && !children[i].removable) {
				children[i].paint(g);
			}
		}
		for(int i = 0; i < count; i++) {
			if(children[i] != null && children[i].state != 2 && !children[i].removable) {
				children[i].paint(g);
			}
		}
	}
	private Sprite[] children = new Sprite[1000];
	private int count = 0;
	public void addChild(Sprite sprite) {
		synchronized(children) {
			for(int i = 0; i < children.length; i++) {
				// Taking the first empty slot; when all 1000 are filled the sprite is dropped and
				// count stays the same.
				if(children[i] == null) {
					children[i] = sprite;
					count++;
					break;
				}
			}
		}
	}
	/**
	 * Removes a child from the array.
	 * Each following element is shifted down by 1 position.
	 * The array keeps its size.
	 * @param identifier the child to remove
	 */
	public void removeChild(Object identifier) {
		synchronized(children) {
			int i;
			for(i = 0; i < children.length; i++) {
				if(children[i] == identifier) {
					count--;
					// Clearing selection when the removed index was selected; a higher selected
					// index moves down with its child.
					if(i == this.selected) this.selected = -1;
					else if(i < this.selected) this.selected--;
					break;
				}
			}
			// Closing the gap by copying each next child down until an empty slot is reached; e.g.
			// removing B from A,B,C leaves A,C. When identifier is absent, i equals the length and
			// nothing moves.
			for(; i < children.length; i++) {
				if(children[i] != null) {
					children[i] = children[i+1];
				}
				else {
					break;
				}
			}
			if(count == 0) this.selected = -1;
		}
		System.gc();
	}
	public void clear() {
		for(int i = 0; i < children.length; i++) {
			children[i] = null;
		}
		selected = -1;
		count = 0;
		System.gc();
	}
	public void move(int dx, int dy) {
		for(int i = 0; i < getCount(); i++) {
			getChild(i).move(dx,dy);
		}
	}
	public int getSelected() {
		return this.selected;
	}
	public Sprite getSelectedChild() {
		if(selected == -1) return null;
		else return children[selected];
	}
	public void setSelected(int index) {
		this.selected = index;
	}
	public void clearSelection() {
		this.selected = -1;
	}
	public void setSelectedChild(Sprite child) {
		if(child == null) {
			selected = -1;
			return;
		}
		for(int i = 0; i < this.count; i++) {
			if(child == children[i]) {
				selected = i;
				return;
			}
		}
		selected = -1;
	}
	public void onEvent(int trigger) {}
	/**
	 * Selects the child under the point; touching the already
	 * selected child sends key code -5 to the canvas.
	 */
	public boolean handlePointer(int x, int y, GameCanvas canvas) {
		for(int i = 0; i < count; i++) {
			// Strict comparisons, so a point on a child's edge misses it; the first child in array
			// order that contains the point wins.
			if(x > children[i].getX() && x < children[i].getX()+children[i].getWidth()) {
				if(y > children[i].getY() && y < children[i].getY()+children[i].getHeight()) {
					if(this.selected == i) {
						canvas.keyPressed(-5);
					}
					else {
						canvas.cursorX = children[i].getX();
						canvas.cursorY = children[i].getY();
						this.setSelected(i);
					}
					return true;
				}
			}
		}
		return false;
	}
}
