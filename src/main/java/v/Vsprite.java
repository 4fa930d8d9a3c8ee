package v;

/**
 * A node of the scene tree: a picture, a colour fill or text rows, placed relative to its parent.
 * Children are kept by z, larger z (farther) first, and drawn first to last. Screen places are
 * 15-bit fixed pixels; m_sx0..m_sy1 is the integer screen rectangle, end exclusive.
 */
public class Vsprite extends V {
	public static int m_inset;

	public Vsprite m_parent;
	public Vsprite m_child;
	public Vsprite m_sibling;

	public int m_sx, m_sy;           // Place relative to the parent, fixed.
	public int m_sz;                 // Depth, larger is farther.
	public int m_width, m_height;    // Whole pixels.
	public int m_scale = 32768;
	public int m_scalemin;
	public int m_wx, m_wy, m_wz;     // World place of sprites inside a Vterrain.

	public Vilib m_lib;
	public int m_libi = -1;          // Picture index, -1 for none.
	public int m_alpha = 32768;
	public int m_color;              // 0xAARRGGBB fill, the top byte its opacity.
	public boolean m_shadow;
	public boolean m_noSubPixel;
	public int m_id;

	public int m_sx0, m_sy0, m_sx1, m_sy1;
	public int m_sx0f, m_sy0f;
	public int m_sscale = 32768;
	public int m_zclipped;
	public int m_csum;
	int m_salpha = 32768;            // Opacity including the parents'.
	boolean m_unsorted;              // A child's z changed since the children were ordered.

	public Vsprite() {
	}

	public Vsprite(int x, int y, int w, int h, int color) {
		setXyi(x, y);
		setWidthHeight(w, h);
		setColor(color);
	}

	public Vsprite(Vsprite parent, Vilib lib, int pic, int x, int y) {
		setImage(lib, pic);
		setXyi(x, y);
		parent.add(this);
	}

//-----------------------
// Tree.
//-----------------------

	// Insert before the siblings of equal z.
	public void add(Vsprite s) {
		link(s, false);
	}

	// Insert after the siblings of equal z.
	public void addTail(Vsprite s) {
		link(s, true);
	}

	void link(Vsprite s, boolean tail) {
		s.off();
		sort();
		insert(s, tail);
		s.m_parent = this;
		s.m_csum++;
	}

	// Put s among the children by z.
	void insert(Vsprite s, boolean tail) {
		Vsprite prev = null;
		Vsprite p = m_child;
		while (p != null && (p.m_sz > s.m_sz || tail && p.m_sz == s.m_sz)) {
			prev = p;
			p = p.m_sibling;
		}
		s.m_sibling = p;
		if (prev == null) {
			m_child = s;
		}
		else {
			prev.m_sibling = s;
		}
	}

	// Order the children by z again after setZ, keeping the order of equal z.
	void sort() {
		if (m_unsorted) {
			m_unsorted = false;
			Vsprite p = m_child;
			m_child = null;
			while (p != null) {
				Vsprite next = p.m_sibling;
				insert(p, true);
				p = next;
			}
		}
	}

	public void remove(Vsprite s) {
		if (s == null || s.m_parent != this) {
			return;
		}
		s.erase();
		if (m_child == s) {
			m_child = s.m_sibling;
		}
		else {
			for (Vsprite p = m_child; p != null; p = p.m_sibling) {
				if (p.m_sibling == s) {
					p.m_sibling = s.m_sibling;
					break;
				}
			}
		}
		s.m_parent = null;
		s.m_sibling = null;
	}

	public void removeAll() {
		while (m_child != null) {
			remove(m_child);
		}
	}

	public void off() {
		if (m_parent != null) {
			m_parent.remove(this);
		}
	}

	public boolean isLinked() {
		return m_parent != null;
	}

	public void destroy() {
		removeAll();
		off();
	}

//-----------------------
// Place, size and look.
//-----------------------

	public void setXy(int x, int y) {
		m_sx = x;
		m_sy = y;
	}

	public void setXyi(int x, int y) {
		setXy(x << 15, y << 15);
	}

	public void addXy(int x, int y) {
		setXy(m_sx + x, m_sy + y);
	}

	public int getX() {
		return m_sx;
	}

	public int getY() {
		return m_sy;
	}

	// Centre this sprite in the rectangle (x0,y0)-(x1,y1) of whole pixels.
	public void center(int x0, int y0, int x1, int y1) {
		setXyi(x0 + (x1 - x0 - m_width >> 1), y0 + (y1 - y0 - m_height >> 1));
	}

	public void setWxyz(int x, int y, int z) {
		m_wx = x;
		m_wy = y;
		m_wz = z;
	}

	public int getWx() {
		return m_wx;
	}

	public int getWy() {
		return m_wy;
	}

	public int getWz() {
		return m_wz;
	}

	public void setWidthHeight(int width, int height) {
		m_width = width;
		m_height = height;
		m_csum++;
	}

	public int getWidth() {
		return m_width;
	}

	public int getHeight() {
		return m_height;
	}

	public void setScale(int scale) {
		m_scale = scale;
	}

	public int getScale() {
		return m_scale;
	}

	public void setScaleMin(int scale) {
		m_scalemin = scale;
	}

	// A change of z moves the sprite among its siblings when they are next drawn or added to, so a
	// walk over the siblings still reaches each one.
	public void setZ(int z) {
		if (z != m_sz) {
			m_sz = z;
			if (m_parent != null) {
				m_parent.m_unsorted = true;
			}
		}
	}

	// Show picture i of lib at its own size.
	public void setImage(Vilib lib, int i) {
		m_lib = lib;
		setImage(i);
	}

	public void setImage(int i) {
		m_libi = i;
		Vpicture p = m_lib == null ? null : m_lib.getPicture(i);
		if (p != null) {
			m_width = p.m_width;
			m_height = p.m_height;
		}
		m_csum++;
	}

	public void setAlpha(int alpha) {
		m_alpha = alpha;
		m_csum++;
	}

	public int getAlpha() {
		return m_alpha;
	}

	public void setColor(int color) {
		m_color = color;
		m_csum++;
	}

	public void setId(int id) {
		m_id = id;
	}

	public int getId() {
		return m_id;
	}

//-----------------------
// Text rows.
//-----------------------

	public Vtext addBs(String s) {
		return addRow(new Vtext(s), 0, false);
	}

	// A row with room for that many more digits.
	public Vtext addBottom(String s, int digits) {
		return addRow(new Vtext(s), digits, false);
	}

	public Vtext addCenterBs(String s) {
		return addRow(new Vtext(s), 0, true);
	}

	public Vtext addCenterBottom(String s, int chars) {
		return addRow(new Vtext(s), chars, true);
	}

	// Add a text row below the others, widening this sprite to hold it.
	Vtext addRow(Vtext t, int chars, boolean center) {
		t.m_width += chars * t.m_font.stringWidth("0");
		int w = t.m_width + (m_inset << 1);
		if (m_width < w) {
			m_width = w;
		}
		t.setXyi(center ? m_width - t.m_width >> 1 : m_inset, m_height);
		m_height += t.m_height;
		addTail(t);
		return t;
	}

//-----------------------
// Screen.
//-----------------------

	// Place on screen with the fixed place x, y and scale, keeping at least the minimum scale.
	// Children of a Vterrain stand on the point, bottom centre; a shadow widens them to the left.
	public void rescale(int x, int y, int scale) {
		if (scale < m_scalemin) {
			scale = m_scalemin;
		}
		long w = (long) m_width * scale;
		long h = (long) m_height * scale;
		if (m_parent instanceof Vterrain) {
			x -= w >> 1;
			y -= h;
		}
		if (m_noSubPixel) {
			x &= ~32767;
			y &= ~32767;
		}
		m_sx0f = x;
		m_sy0f = y;
		m_sscale = scale;
		m_sx0 = x >> 15;
		m_sy0 = y >> 15;
		m_sx1 = m_sx0 + (int) (w + 32767 >> 15);
		m_sy1 = m_sy0 + (int) (h + 32767 >> 15);
		if (m_shadow) {
			m_sx0 -= m_sy1 - m_sy0 >> 1;
		}
	}

	public void redraw() {
		redraw(m_sx0, m_sy0, m_sx1, m_sy1);
	}

	// Ask the root Viewport to draw this rectangle again.
	public void redraw(int x0, int y0, int x1, int y1) {
		Vsprite root = this;
		while (root.m_parent != null) {
			root = root.m_parent;
		}
		if (root instanceof Viewport) {
			((Viewport) root).dirty(x0, y0, x1, y1);
		}
	}

	// Redraw the area of this sprite and all its children.
	public void erase() {
		redraw();
		for (Vsprite p = m_child; p != null; p = p.m_sibling) {
			p.erase();
		}
	}

	public boolean pick(int x, int y) {
		return pick(x, y, 0);
	}

	public boolean pick(int x, int y, int margin) {
		return x >= m_sx0 - margin && x < m_sx1 + margin && y >= m_sy0 - margin && y < m_sy1 + margin;
	}

	/**
	 * Place this sprite at the fixed screen place x0, y0 with the scale zscale; when anything that
	 * shows has changed, redraw where it was and where it is. Then place the children.
	 */
	void renderChangeDetect(int x0, int y0, int zscale) {
		m_salpha = m_parent == null ? m_alpha : fmul(m_parent.m_salpha, m_alpha);
		int csum = x0 + y0 * 31 + zscale * 7 + (m_width << 16) + m_height + m_salpha * 3;
		if (csum != m_csum) {
			m_csum = csum;
			redraw();
			rescale(x0, y0, zscale);
			redraw();
		}
		for (Vsprite p = m_child; p != null; p = p.m_sibling) {
			p.renderChangeDetect(m_sx0f + fmul(p.m_sx, m_sscale), m_sy0f + fmul(p.m_sy, m_sscale),
					fmul(p.m_scale, m_sscale));
		}
	}

	// Draw this sprite and its children inside the rectangle (x0,y0)-(x1,y1).
	void drawAll(int[] dst, int dw, int dh, int x0, int y0, int x1, int y1) {
		sort();
		int a0 = Math.max(x0, m_sx0);
		int b0 = Math.max(y0, m_sy0);
		int a1 = Math.min(x1, m_sx1);
		int b1 = Math.min(y1, m_sy1);
		if (a0 < a1 && b0 < b1) {
			draw(dst, dw, dh, a0, b0, a1, b1);
		}
		// A Vterrain draws its own children.
		if (!(this instanceof Vterrain)) {
			for (Vsprite p = m_child; p != null; p = p.m_sibling) {
				p.drawAll(dst, dw, dh, x0, y0, x1, y1);
			}
		}
	}

	// Draw the colour fill, then the picture, clipped to (x0,y0)-(x1,y1).
	void draw(int[] dst, int dw, int dh, int x0, int y0, int x1, int y1) {
		int a = (m_color >>> 24) * m_salpha >> 15;
		if (a != 0) {
			for (int y = y0; y < y1; y++) {
				for (int i = y * dw + x0, e = i + x1 - x0; i < e; i++) {
					dst[i] = a >= 255 ? m_color : bilurpRgb(dst[i], m_color, a << 7);
				}
			}
		}
		if (m_libi >= 0 && m_lib != null) {
			m_lib.drawPicture(m_libi, dst, dw, dh, x0, y0, x1, y1, m_sx0f, m_sy0f, m_sscale, 0, m_salpha);
		}
	}
}
