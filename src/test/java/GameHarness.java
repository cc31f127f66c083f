import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots MicroEmulator's default device headless and starts the MIDlet Main the way the emulator
 * does. Once its loop has shown the logos and the title, the loop is stopped and the tests run
 * GameCanvas frame by frame: update, then paint into an off-screen image. A dialog blocks its
 * frame until a key closes it, so step records it and answers fire.
 */
public abstract class GameHarness {
	static GameCanvas game;
	static GameView view;
	static long bootMillis;
	static Graphics screen;
	static final List<String> dialogs = new ArrayList<String>();
	static final ExecutorService frames = Executors.newSingleThreadExecutor();
	static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
	static final int MENU = -6, BACK = -7, CAST = Canvas.KEY_NUM0, STRONG = Canvas.KEY_NUM7;

	@BeforeClass
	public static void boot() throws Exception {
		if (game != null) {
			return;
		}
		long start = System.currentTimeMillis();
		Headless.main(new String[] { "--appclassloader", "system", "Main" });
		while (GameCanvas.state != 0x3000 && System.currentTimeMillis() - start < 20000) {
			Thread.sleep(20);
		}
		bootMillis = System.currentTimeMillis() - start;
		game = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		GameCanvas.running = false;
		Thread.sleep(300);
		view = (GameView) field(game, "engine");
		screen = Image.createImage(176, 209).getGraphics();
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** One frame; a dialog that comes up is recorded and closed page by page with fire. */
	static void step() throws Exception {
		Future<?> frame = frames.submit(new Runnable() {
			public void run() {
				game.update();
				game.paint(screen);
			}
		});
		for (int wait = 0;; wait++) {
			try {
				frame.get(10, TimeUnit.MILLISECONDS);
				return;
			} catch (TimeoutException e) {
				Assert.assertTrue("frame did not end", wait < 3000);
				if (view.mode != 0 && view.slide == 5 && view.closing == 0) {
					String text = view.text;
					if (dialogs.isEmpty() || !dialogs.get(dialogs.size() - 1).endsWith(text)) {
						dialogs.add(text);
					}
					press(FIRE);
				}
			}
		}
	}

	static void steps(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			step();
		}
	}

	static int code(int key) {
		return key >= 0 && key <= 8 ? game.getKeyCode(key) : key;
	}

	static void press(int key) {
		game.keyPressed(code(key));
	}

	/** Press, one frame, release. */
	static void tap(int key) throws Exception {
		hold(key, 1);
	}

	static void hold(int key, int frameCount) throws Exception {
		press(key);
		steps(frameCount);
		game.keyReleased(code(key));
	}

	/** Walks with the key held until the area changes. */
	static void walkOut(int key) throws Exception {
		int area = view.areaIndex;
		press(key);
		for (int i = 0; view.areaIndex == area; i++) {
			Assert.assertTrue("still in area " + area, i < 100);
			step();
		}
		game.keyReleased(code(key));
	}

	/** Runs frames until the state is reached. */
	static void until(int state) throws Exception {
		for (int i = 0; GameCanvas.state != state; i++) {
			Assert.assertTrue("state " + Integer.toHexString(GameCanvas.state), i < 2000);
			step();
		}
	}

	static String lastDialog() {
		return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
	}

	static void toTitle() throws Exception {
		view.keyAction = 0;
		GameCanvas.state = 0x3100;
		until(0x3000);
	}

	/** From the title: New game, the intro and the movie skipped, the opening script of area 10. */
	static void newGame() throws Exception {
		toTitle();
		game.menuRow = 0;
		tap(FIRE);
		until(0x9000);
		tap(FIRE);
		until(0x6000);
		tap(FIRE);
		until(0x1000);
		while (view.taskCounters[10] + view.taskCounters[11] + view.taskCounters[12] != 0 || (Integer) field(game, "subState") != 3) {
			step();
		}
	}

	static BattleUnit hero() {
		return (BattleUnit) view.actors[0];
	}

	/** Moves the hero to an area at a spot, as an area change does. */
	static void goTo(int area, int x, int y) throws Exception {
		view.areaIndex = (byte) area;
		hero().x = x;
		hero().y = y;
		GameCanvas.state = 0x1100;
		step();
	}
}
