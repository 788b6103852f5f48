/*
 * Runs the game as a MIDlet: starting shows the one canvas made at construction and unmutes sound,
 * pausing marks it not visible and pauses the game.
 */
package unnamed;

import game.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TDMidlet extends MIDlet {
	private GameCanvas canvas = new GameCanvas(this);
	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
		canvas.visible = true;
		canvas.unmuteSound();
	}
	public void pauseApp() {
		canvas.visible = false;
		canvas.pauseGame();
	}
	public void destroyApp(boolean unconditional) {}
}
