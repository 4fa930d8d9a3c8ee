package v;

// Test helper: what a Vtext shows.
public class Peek {
	public static String text(Vsprite t) {
		return ((Vtext) t).m_text + ((Vtext) t).m_tail;
	}
}
