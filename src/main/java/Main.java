import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp runs again after a pause, so the canvas and its thread are made once.
 */
public class Main extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.running = false;
		notifyDestroyed();
	}
}
