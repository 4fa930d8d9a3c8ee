package v;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A bitmap font read from a .bin file: the height, then for the characters 32 to 126 a width
 * byte each, then each character's coverage bytes (0 to 255), row by row.
 */
public class Vfont extends V {
	static final int FIRST = 32;
	static final int LAST = 126;

	int m_height;
	byte[] m_widths = new byte[LAST - FIRST + 1];
	byte[][] m_glyphs = new byte[LAST - FIRST + 1][];
	int m_tab;

	public void open(Vdisplay display, String name) {
		try (InputStream in = display.open("/" + name)) {
			if (in == null) {
				throw new FileNotFoundException(name);
			}
			m_height = in.read();
			in.readNBytes(m_widths, 0, m_widths.length);
			for (int i = 0; i < m_glyphs.length; i++) {
				m_glyphs[i] = in.readNBytes(m_widths[i] * m_height);
			}
		} catch (IOException e) {
			System.out.println("Could not open " + name);
		}
		m_tab = stringWidth("Strokes") + m_height;
	}

	public int getHeight() {
		return m_height;
	}

	// Glyph index of c; characters outside the font show as '?'.
	static int index(char c) {
		return (c < FIRST || c > LAST ? '?' : c) - FIRST;
	}

	/**
	 * Width of one line; tabs go to the next stop, and the text after \u0001, up to the next tab,
	 * ends where the \u0001 stands (a number right-aligned to its tab stop).
	 */
	public int stringWidth(String s) {
		int x = 0;
		for (int i = 0; i < s.length(); i++) {
			x = advance(s, i, x);
		}
		return x;
	}

	// The place after character i of s, which stands at x.
	int advance(String s, int i, int x) {
		char c = s.charAt(i);
		return c == '\t' ? tab(x) : c == '\u0001' ? x - alignRight(s, i) : x + m_widths[index(c)];
	}

	// Width of the text after the \u0001 at i, up to the next tab.
	int alignRight(String s, int i) {
		int e = s.indexOf('\t', i);
		return stringWidth(s.substring(i + 1, e < 0 ? s.length() : e));
	}

	// The first tab stop after x; tab(0) is the width of a column.
	public int tab(int x) {
		return (x / m_tab + 1) * m_tab;
	}

	/**
	 * Draw one line scaled by scale at the fixed place (xf, yf) in the colour color, blended by
	 * alpha, clipped to (x0,y0)-(x1,y1).
	 */
	void draw(int[] dst, int dw, int x0, int y0, int x1, int y1, String s, int xf, int yf, int scale,
			int color, int alpha) {
		int a0 = (color >>> 24) * alpha >> 15;
		int x = 0;
		for (int i = 0; i < s.length(); x = advance(s, i++, x)) {
			char c = s.charAt(i);
			if (c == '\t' || c == '\u0001') {
				continue;
			}
			int g = index(c);
			int w = m_widths[g];
			int gx0 = xf + fmul(x << 15, scale) >> 15;
			int gx1 = Math.min(x1, xf + fmul(x + w << 15, scale) >> 15);
			int gy1 = Math.min(y1, yf + fmul(m_height << 15, scale) >> 15);
			for (int y = Math.max(y0, yf >> 15); y < gy1; y++) {
				int gy = Math.min(fdiv(y - (yf >> 15), scale), m_height - 1);
				for (int px = Math.max(x0, gx0); px < gx1; px++) {
					int cover = m_glyphs[g][gy * w + Math.min(fdiv(px - gx0, scale), w - 1)] & 255;
					int a = cover * a0 >> 8;
					if (a != 0) {
						int di = y * dw + px;
						dst[di] = bilurpRgb(dst[di], color, a << 7) & 0xffffff | dst[di] & 0xff000000;
					}
				}
			}
		}
	}
}
