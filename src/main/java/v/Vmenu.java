package v;

/**
 * A menu of items, each with an id. A list menu stacks its text items downwards and shows the
 * selected one bright, the others dimmed. A touch menu (m_square set) places its icons along the
 * screen edges and shows only what lies inside its own rectangle.
 */
public class Vmenu extends Vsprite {
	public static boolean m_mouse;     // The screen has a pointer.
	public static boolean m_hd;
	public static Vilib m_lib;
	static int m_colorDefault;

	public Vsprite m_selected;
	public int m_square;               // Touch icon cell size, 0 for a list menu.
	public int m_dim = 20480;          // Opacity of items not selected.

	public Vmenu() {
		m_color = m_colorDefault;
	}

	public static void setColorDefault(int color) {
		m_colorDefault = color;
	}

	// Add a text item whose id is its first character.
	public Vtext add(String s) {
		return add(s, s.charAt(0));
	}

	public Vtext add(String s, int id) {
		Vtext t = new Vtext(s);
		t.setId(id);
		addRow(t, 0, false);
		if (m_selected == null) {
			m_selected = t;
		}
		return t;
	}

	// Add an item that shows picture pic once the menu is built on buttons.
	public Vtext addIcon(String s, int pic) {
		Vtext t = add(s);
		t.setImage(m_lib, pic);
		return t;
	}

	public void addTouch(int id, int pic) {
		Vsprite p = new Vsprite();
		p.setImage(m_lib, pic);
		p.setId(id);
		addTail(p);
	}

	public void select(int id) {
		for (Vsprite p = m_child; p != null; p = p.m_sibling) {
			if (p.m_id == id) {
				m_selected = p;
			}
		}
	}

	public void selectOrdinal(int n) {
		Vsprite p = m_child;
		for (; p != null && n > 0; n--) {
			p = p.m_sibling;
		}
		if (p != null) {
			m_selected = p;
		}
	}

	public int selectedOrdinal() {
		int n = 0;
		for (Vsprite p = m_child; p != null && p != m_selected; p = p.m_sibling) {
			n++;
		}
		return n;
	}

	public Vsprite getSelected() {
		return m_selected;
	}

	// Text of the selected item, which may be a child of it.
	public Vtext getSelectedText() {
		Vsprite p = m_selected;
		if (p instanceof Vtext || p == null) {
			return (Vtext) p;
		}
		for (p = p.m_child; p != null && !(p instanceof Vtext); p = p.m_sibling) {
		}
		return (Vtext) p;
	}

	/**
	 * Take a key, with the pointer place for a tap (key 5 with mx set). Returns the id of the item
	 * tapped, the selected id of a list menu on 5 or enter, the id of an item whose key was typed,
	 * 0 when the key only moved the selection or the tap missed, else the key as it came.
	 */
	public char key(char key, int mx, int my) {
		if (key == '\u0005' && mx != 0) {
			if (pick(mx, my)) {
				for (Vsprite p = m_child; p != null; p = p.m_sibling) {
					if (p.pick(mx, my)) {
						m_selected = p;
						return (char) p.m_id;
					}
				}
			}
			return 0;
		}
		if ((key == '\u0005' || key == '\n') && m_square == 0 && m_selected != null) {
			return (char) m_selected.m_id;
		}
		if (m_square == 0 && (key == '\u0003' || key == '\u0004') && m_child != null) {
			int count = count();
			selectOrdinal((selectedOrdinal() + (key == '\u0003' ? count - 1 : 1)) % count);
			return 0;
		}
		if (key != 0) {
			for (Vsprite p = m_child; p != null; p = p.m_sibling) {
				if (p.m_id == key) {
					m_selected = p;
					return key;
				}
			}
		}
		return key;
	}

	int count() {
		int n = 0;
		for (Vsprite p = m_child; p != null; p = p.m_sibling) {
			n++;
		}
		return n;
	}

	public void removeAllStar() {
		removeAll();
		m_selected = null;
	}

	/**
	 * Lay the touch icons out in a menu of w by h: the first half down the left edge, the rest down
	 * the right edge, both ending at the bottom, so that the first icon is the top one.
	 */
	public void resize(int w, int h) {
		int sq = m_square;
		int n = count();
		int left = n + 1 >> 1;
		int i = 0;
		for (Vsprite p = m_child; p != null; p = p.m_sibling, i++) {
			int rows = i < left ? left - i : n - i;
			p.setXyi((i < left ? 0 : w - sq) + (sq - p.m_width >> 1), h - rows * sq + (sq - p.m_height >> 1));
		}
		setWidthHeight(w, h);
	}

	// Items take their opacity from the selection before they are placed.
	@Override
	void renderChangeDetect(int x0, int y0, int zscale) {
		for (Vsprite p = m_child; p != null; p = p.m_sibling) {
			int alpha = p == m_selected && m_square == 0 ? 32768 : m_dim;
			if (p.m_alpha != alpha) {
				p.setAlpha(alpha);
			}
		}
		super.renderChangeDetect(x0, y0, zscale);
	}

	// A touch menu shows only what lies inside its rectangle.
	@Override
	void drawAll(int[] dst, int dw, int dh, int x0, int y0, int x1, int y1) {
		if (m_square != 0) {
			x0 = Math.max(x0, m_sx0);
			y0 = Math.max(y0, m_sy0);
			x1 = Math.min(x1, m_sx1);
			y1 = Math.min(y1, m_sy1);
		}
		super.drawAll(dst, dw, dh, x0, y0, x1, y1);
	}
}
