package unnamed;

import game.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TDMidlet extends MIDlet {
	private GameCanvas scene = new GameCanvas(this);
	public void startApp() {
		Display.getDisplay(this).setCurrent(scene);
		// The canvas is made current before it is marked visible and sound resumes.
		scene.visible = true;
		scene.unmuteSound();
	}
	public void pauseApp() {
		scene.visible = false;
		// Marked hidden first, then the game is paused, reversing startApp.
		scene.pauseGame();
	}
	public void destroyApp(boolean unconditional) {}
}
