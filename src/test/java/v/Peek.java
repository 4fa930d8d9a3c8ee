package v;

// Test helpers: what a Vtext shows, and one display for the tests that need its files.
public class Peek {
	static Vdisplay m_display;

	public static Vdisplay display() {
		if (m_display == null) {
			m_display = new Vdisplay(64, 64);
		}
		return m_display;
	}

	public static String text(Vsprite t) {
		return ((Vtext) t).m_text + ((Vtext) t).m_tail;
	}
}
