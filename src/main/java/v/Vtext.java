package v;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Lines of text in a font, optionally followed by a number or a field.
 */
public class Vtext extends Vsprite {
	static Vfont m_fontDefault;
	static int m_textColorDefault = 0xffffffff;

	Vfont m_font = m_fontDefault;
	int m_textColor = m_textColorDefault;
	String m_text = "";
	String m_tail = "";          // Number or field shown after the text.

	public Vtext() {
		setText("");
	}

	public Vtext(String s) {
		setText(s);
	}

	public static void setFontDefault(Vfont f) {
		m_fontDefault = f;
	}

	public static Vfont getFontDefault() {
		return m_fontDefault;
	}

	public static void setTextColorDefault(int color) {
		m_textColorDefault = color;
	}

	public void setText(String s) {
		m_text = s;
		m_tail = "";
		layout();
	}

	// Show the text followed by n.
	public void setNumber(int n) {
		m_tail = String.valueOf(n);
		layout();
	}

	// Show the text followed by the field.
	public void setField(StringBuffer field) {
		m_tail = field.toString();
		layout();
	}

	public void setTextColor(int color) {
		m_textColor = color;
		m_csum++;
	}

	// Size to the widest line and the count of lines.
	void layout() {
		String[] lines = (m_text + m_tail).split("\n", -1);
		int w = 0;
		for (String line : lines) {
			w = Math.max(w, m_font.stringWidth(line));
		}
		setWidthHeight(w, lines.length * m_font.getHeight());
	}

	/**
	 * Read a shipped text file and wrap its words to the width of this sprite, less the insets;
	 * the height grows to hold the lines.
	 */
	public void setFile(Vdisplay display, String name) {
		int w = m_width - (m_inset << 1);
		StringBuilder sb = new StringBuilder();
		try (InputStream file = display.open("/" + name)) {
			if (file == null) {
				throw new FileNotFoundException(name);
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(file, "UTF-8"));
			for (String para; (para = in.readLine()) != null; ) {
				String line = "";
				for (String word : para.split(" ")) {
					String next = line.isEmpty() ? word : line + " " + word;
					if (m_font.stringWidth(next) > w && !line.isEmpty()) {
						sb.append(line).append('\n');
						next = word;
					}
					line = next;
				}
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			sb.append("Could not open ").append(name);
		}
		int width = m_width;
		setText(sb.toString());
		setWidthHeight(width, m_height);
	}

	@Override
	void draw(int[] dst, int dw, int dh, int x0, int y0, int x1, int y1) {
		super.draw(dst, dw, dh, x0, y0, x1, y1);
		int x = m_sx0f + (m_text.indexOf('\n') >= 0 ? m_inset * m_sscale : 0);
		int y = m_sy0f;
		int lh = m_font.getHeight() * m_sscale;
		for (String line : (m_text + m_tail).split("\n", -1)) {
			if (y >> 15 < y1 && y + lh >> 15 > y0) {
				m_font.draw(dst, dw, x0, y0, x1, y1, line, x, y, m_sscale, m_textColor, m_salpha);
			}
			y += lh;
		}
	}
}
