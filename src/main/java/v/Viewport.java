package v;

/**
 * A sprite with its own pixel buffer. The root Viewport runs the game: it takes the keys and the
 * pointer from its Vdisplay, draws what changed into its buffer and hands the frame on.
 */
public class Viewport extends Vsprite {
	public static final boolean FAST = false;
	public static final int ADHEIGHT = 50;     // Room kept for an advert banner.
	static final int WIPEN = 8;                // Steps of a wipe.

	public int[] m_rgb;
	public Vdisplay m_display;
	public int m_mousex, m_mousey;             // Pixel of the last press, 0 for none.
	public int m_dragx, m_dragy;               // Pixel motion while pressed.
	public int m_tlast;                        // Milliseconds between the last two waitMs.
	public boolean m_pause;
	public boolean m_soundOff;
	public boolean m_gtv;                      // Television mode.
	boolean m_running;
	long m_tprev;
	int m_color2;                              // Bottom colour of the background gradient.
	int m_dx0, m_dy0, m_dx1, m_dy1;            // Rectangle to draw again.
	final int[] m_keys = new int[64];          // Queued keys, each with its pointer place.
	int m_keyn;

	@Override
	public void setWidthHeight(int width, int height) {
		super.setWidthHeight(width, height);
		m_rgb = allocInt(width * height);
	}

	public void init(Vdisplay display) {
		m_display = display;
		display.m_viewport = this;
		m_running = true;
	}

	public void run() {
		while (isRunning()) {
			render();
			waitMs(32);
		}
	}

	public boolean isRunning() {
		return m_running;
	}

	// Queue a key; a press of the pointer is key 5 at the pixel x, y.
	synchronized void keyAdd(int key, int x, int y) {
		if (m_keyn < m_keys.length) {
			m_keys[m_keyn++] = key | x << 8 | y << 20;
		}
	}

	// Next key or 0; a pointer press also sets m_mousex and m_mousey.
	public synchronized char keyGet() {
		if (m_keyn == 0) {
			return 0;
		}
		int k = m_keys[0];
		System.arraycopy(m_keys, 1, m_keys, 0, --m_keyn);
		if ((k & 255) == 5 && k >>> 8 != 0) {
			m_mousex = k >> 8 & 4095;
			m_mousey = k >>> 20;
		}
		return (char) (k & 255);
	}

	// Sleep ms; m_tlast is the time since the last call, and waitMs(0) restarts that clock.
	public void waitMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			m_running = false;
		}
		long t = System.currentTimeMillis();
		m_tlast = ms == 0 ? 0 : (int) (t - m_tprev);
		m_tprev = t;
	}

	public void setColorGradient(int color) {
		m_color2 = color;
		m_csum++;
	}

	// Centre a sprite on the screen, on top of the others.
	public void addCenter(Vsprite s) {
		s.setXyi(m_width - s.m_width >> 1, m_height - s.m_height >> 1);
		addTail(s);
	}

	public boolean visible(Vsprite s) {
		return s.isLinked() && s.m_sx1 > 0 && s.m_sx0 < m_width && s.m_sy1 > 0 && s.m_sy0 < m_height
				&& s.m_sx0 < s.m_sx1;
	}

	// Add to the rectangle to draw again, clipped to the screen; x is kept even for Vterrain.
	void dirty(int x0, int y0, int x1, int y1) {
		x0 = Math.max(x0 & ~1, 0);
		y0 = Math.max(y0, 0);
		x1 = Math.min(x1 + 1 & ~1, m_width);
		y1 = Math.min(y1, m_height);
		if (x0 < x1 && y0 < y1) {
			if (m_dx0 < m_dx1) {
				x0 = Math.min(x0, m_dx0);
				y0 = Math.min(y0, m_dy0);
				x1 = Math.max(x1, m_dx1);
				y1 = Math.max(y1, m_dy1);
			}
			m_dx0 = x0;
			m_dy0 = y0;
			m_dx1 = x1;
			m_dy1 = y1;
		}
	}

	// Draw what changed into m_rgb; false when nothing did.
	boolean renderBuffer() {
		renderChangeDetect(0, 0, 32768);
		if (m_dx0 >= m_dx1) {
			return false;
		}
		drawAll(m_rgb, m_width, m_height, m_dx0, m_dy0, m_dx1, m_dy1);
		m_dx1 = 0;
		m_dx0 = 0;
		return true;
	}

	public void render() {
		if (renderBuffer()) {
			m_display.frame(m_rgb, m_width, m_height, m_width, m_height);
		}
	}

	public void renderWait() {
		render();
		waitMs(32);
	}

	public void wipeLeftToRight() {
		wipe(true);
	}

	public void wipeTopToBottom() {
		wipe(false);
	}

	// Draw the whole screen, then show it in growing strips.
	void wipe(boolean across) {
		redraw(0, 0, m_width, m_height);
		renderBuffer();
		for (int i = 1; i <= WIPEN; i++) {
			m_display.frame(m_rgb, m_width, m_height, across ? m_width * i / WIPEN : m_width,
					across ? m_height : m_height * i / WIPEN);
			waitMs(16);
		}
	}

	/**
	 * The root fills the background from m_color at the top to m_color2 at the bottom, black when
	 * both are 0; a Viewport inside another copies its own buffer.
	 */
	@Override
	void draw(int[] dst, int dw, int dh, int x0, int y0, int x1, int y1) {
		for (int y = y0; y < y1; y++) {
			if (dst != m_rgb) {
				System.arraycopy(m_rgb, (y - m_sy0) * m_width + x0 - m_sx0, dst, y * dw + x0, x1 - x0);
				continue;
			}
			int c = m_color2 == 0 ? m_color : bilurpRgb(m_color, m_color2, (y << 15) / m_height);
			java.util.Arrays.fill(dst, y * dw + x0, y * dw + x1, c | 0xff000000);
		}
	}
}
