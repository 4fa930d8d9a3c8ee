package golf;

import java.awt.Canvas;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import v.Peek;
import v.Vdisplay;
import v.Vsprite;

// Test helper: the game as main starts it, in a window, fed keys and clicks through that window.
class Play implements AutoCloseable {
	final Vdisplay display;
	volatile Runnable m_task;
	volatile boolean m_done;
	// Runs a task of the test on the game's own thread before it renders.
	final Golf golf = new Golf() {
		@Override
		public void render() {
			Runnable task = m_task;
			if (task != null) {
				m_task = null;
				task.run();
				m_done = true;
			}
			super.render();
		}
	};
	final Frame frame;
	final Canvas canvas;
	final Thread thread;

	static File prefs() throws Exception {
		File dir = Files.createTempDirectory("prefs").toFile();
		System.setProperty("prefs.dir", dir.getPath());
		return dir;
	}

	Play(int w, int h) {
		display = new Vdisplay(w, h);
		Frame[] frames = Frame.getFrames();
		frame = frames[frames.length - 1];
		canvas = (Canvas) frame.getComponent(0);
		golf.setWidthHeight(w, h);
		golf.init(display);
		thread = new Thread(golf::run);
		thread.start();
		until(() -> golf.m_menum != null && golf.m_menum.isLinked() && golf.m_terrain != null);
	}

	// Play a game with these New Game choices, on the first course, without an opponent.
	static Play game(String keys) {
		Play p = new Play(800, 480);
		p.keys("N" + keys + "S");
		p.ready();
		return p;
	}

	// Wait until the player can aim and swing, past the wipe that flushes keys.
	void ready() {
		until(() -> golf.m_state == Golf.STATESWINGWAIT && golf.m_overlay.isLinked() && !golf.m_oturn);
		pause(500);
	}

	void onGame(Runnable task) {
		m_done = false;
		m_task = task;
		until(() -> m_done);
	}

	void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			pause(20);
		}
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	void post(java.awt.AWTEvent e) {
		try {
			EventQueue.invokeAndWait(() -> canvas.dispatchEvent(e));
		} catch (Exception x) {
			throw new AssertionError(x);
		}
		pause(150);
	}

	void key(int code, char c) {
		post(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
	}

	// Type each character; \n is enter, \u001b escape, < > ^ v the arrows.
	void keys(String s) {
		for (char c : s.toCharArray()) {
			int i = "\n\u001b<>^v".indexOf(c);
			if (i >= 0) {
				key(new int[] {KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT,
					KeyEvent.VK_UP, KeyEvent.VK_DOWN}[i], KeyEvent.CHAR_UNDEFINED);
			}
			else {
				key(KeyEvent.getExtendedKeyCodeForChar(c), c);
			}
		}
	}

	void mouse(int id, int x, int y) {
		post(new MouseEvent(canvas, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	void click(int x, int y) {
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
		mouse(MouseEvent.MOUSE_RELEASED, x, y);
	}

	void click(Vsprite s) {
		click(s.m_sx0 + s.m_sx1 >> 1, s.m_sy0 + s.m_sy1 >> 1);
	}

	// The texts of the sprites shown on top of the game, last first.
	String shown() {
		StringBuilder sb = new StringBuilder();
		collect(golf, sb);
		return sb.toString();
	}

	static void collect(Vsprite s, StringBuilder sb) {
		for (Vsprite p = s.m_child; p != null; p = p.m_sibling) {
			if (p instanceof v.Vtext) {
				sb.append(Peek.text(p)).append('|');
			}
			collect(p, sb);
		}
	}

	@Override
	public void close() {
		display.exit();
		try {
			thread.join(10000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
