package v;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * The game's link to the machine: a java.awt window showing the root Viewport's frames, its keys
 * and pointer, the shipped files, preferences kept under the user's home (or the folder named by
 * the property prefs.dir) and sound. Two members are stand-ins: ads shows no advert banner, and
 * showUrl prints the store link instead of opening a store.
 */
public class Vdisplay {
	Viewport m_viewport;
	Frame m_frame;
	Canvas m_canvas;
	BufferedImage m_image;
	int m_lastx, m_lasty;

	public Vdisplay(int width, int height) {
		Vmenu.m_mouse = true;
		m_frame = new Frame("Golf");
		m_canvas = new Canvas() {
			@Override
			public void paint(Graphics g) {
				if (m_image != null) {
					g.drawImage(m_image, 0, 0, null);
				}
			}

			@Override
			public void update(Graphics g) {
				paint(g);
			}
		};
		m_canvas.setPreferredSize(new Dimension(width, height));
		m_canvas.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				char key = key(e.getKeyCode(), e.getKeyChar());
				if (key != 0 && m_viewport != null) {
					m_viewport.keyAdd(key, 0, 0);
				}
			}
		});
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				m_canvas.requestFocus();
				m_lastx = e.getX();
				m_lasty = e.getY();
				if (m_viewport != null) {
					m_viewport.keyAdd(5, Math.max(m_lastx, 1), Math.max(m_lasty, 0));
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (m_viewport != null) {
					m_viewport.m_dragx += e.getX() - m_lastx;
					m_viewport.m_dragy += e.getY() - m_lasty;
				}
				m_lastx = e.getX();
				m_lasty = e.getY();
			}
		};
		m_canvas.addMouseListener(mouse);
		m_canvas.addMouseMotionListener(mouse);
		m_canvas.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (m_viewport != null && m_canvas.getWidth() > 0 && m_canvas.getHeight() > 0) {
					m_viewport.setWidthHeight(m_canvas.getWidth(), m_canvas.getHeight());
				}
			}
		});
		m_frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}

			@Override
			public void windowIconified(WindowEvent e) {
				if (m_viewport != null) {
					m_viewport.m_pause = true;
				}
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
				if (m_viewport != null) {
					m_viewport.m_pause = false;
				}
			}
		});
		m_frame.add(m_canvas);
		m_frame.pack();
		m_frame.setVisible(true);
		m_canvas.requestFocus();
	}

	/**
	 * The game's code for a key: arrows 1 to 4, escape 6 (back), enter \n, backspace \b; digits,
	 * letters (upper case), + - * # and space as they are; 0 for any other key.
	 */
	public static char key(int code, char c) {
		switch (code) {
			case KeyEvent.VK_LEFT:
				return '\u0001';
			case KeyEvent.VK_RIGHT:
				return '\u0002';
			case KeyEvent.VK_UP:
				return '\u0003';
			case KeyEvent.VK_DOWN:
				return '\u0004';
			case KeyEvent.VK_ESCAPE:
				return '\u0006';
			case KeyEvent.VK_ENTER:
				return '\n';
			case KeyEvent.VK_BACK_SPACE:
				return '\b';
			default:
				break;
		}
		if (c < 128 && (Character.isLetterOrDigit(c) || "+-*# ".indexOf(c) >= 0)) {
			return Character.toUpperCase(c);
		}
		return 0;
	}

	// Show the part (0,0)-(x1,y1) of a frame of w by h pixels.
	void frame(int[] rgb, int w, int h, int x1, int y1) {
		if (m_image == null || m_image.getWidth() != w || m_image.getHeight() != h) {
			m_image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		}
		int[] dst = ((DataBufferInt) m_image.getRaster().getDataBuffer()).getData();
		for (int y = 0; y < y1; y++) {
			System.arraycopy(rgb, y * w, dst, y * w, x1);
		}
		Graphics g = m_canvas.getGraphics();
		if (g != null) {
			g.drawImage(m_image, 0, 0, null);
			g.dispose();
			Toolkit.getDefaultToolkit().sync();
		}
	}

	// A shipped file, or null when there is none.
	public InputStream open(String path) {
		return Vdisplay.class.getResourceAsStream(path);
	}

	public int time() {
		return (int) System.currentTimeMillis();
	}

	static File prefsFile(String name) {
		return new File(System.getProperty("prefs.dir", System.getProperty("user.home") + "/.golf"), name);
	}

	// Read saved preferences into bytes; false when there are none.
	public boolean prefsRead(String name, byte[] bytes) {
		try (InputStream in = Files.newInputStream(prefsFile(name).toPath())) {
			in.readNBytes(bytes, 0, bytes.length);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void prefsWrite(String name, byte[] bytes) {
		File f = prefsFile(name);
		try {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), bytes);
		} catch (IOException e) {
			System.out.println("Could not write " + f);
		}
	}

	// The desktop has no device PIN.
	public String getPin() {
		return "";
	}

	public boolean isAudioSupported() {
		try {
			AudioSystem.getClip().close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Play the shipped sound name.wav; false when it cannot be played.
	public boolean audio(String name) {
		try (InputStream in = open("/" + name + ".wav")) {
			Clip clip = AudioSystem.getClip();
			clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(in)));
			clip.addLineListener(e -> {
				if (e.getType() == LineEvent.Type.STOP) {
					clip.close();
				}
			});
			clip.start();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Stand-in for the advert banner: shows none.
	public void ads(boolean on) {
	}

	// Stand-in for the app store: prints the link.
	public void showUrl(String url) {
		System.out.println(url);
	}

	// End the game loop and close the window.
	public void exit() {
		if (m_viewport != null) {
			m_viewport.m_running = false;
		}
		m_frame.dispose();
	}
}
