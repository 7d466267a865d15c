package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: shows the canvas and sets its loop going. */
public class MazeGameMIDlet extends MIDlet {
	private MazeGameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new MazeGameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			canvas.showNotify();
		}
	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		canvas.saveSettings();
	}
}
