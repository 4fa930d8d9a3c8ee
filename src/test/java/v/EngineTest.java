package v;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

// The engine's rules: fixed point, camera, scene order, redraw, picking, pictures, text, menus,
// keys, preferences, shapes and the icon panel.
class EngineTest {
	static Vdisplay display = Peek.display();

	// A 100 x 100 root with a red square of 10 pixels at (10, 10).
	static Viewport root(Vsprite s) {
		Viewport root = new Viewport();
		root.setWidthHeight(100, 100);
		root.add(s);
		root.renderBuffer();
		return root;
	}

	// A picture library holding a w x h picture of one colour as picture 0.
	static Vilib lib(int w, int h, int color) {
		Vilib lib = new Vilib(display, "none", 0);
		int[] rgb = new int[w * h];
		java.util.Arrays.fill(rgb, color);
		lib.m_pictures[0] = new Vpicture(rgb, w, h);
		return lib;
	}

	@Test
	void fixedPointAnglesAndBlending() {
		assertEquals(32768, V.fsin(8192));
		assertEquals(-32768, V.fcos(16384));
		assertEquals(0, V.fatan2(0, 5));
		assertEquals(8192, V.fatan2(5, 0));
		assertEquals(2 << 15, V.fsqrtl(4 << 15));
		assertEquals(0x80808080, V.bilurpRgb(0, 0xffffffff, 16384) + 0x01010101);
		boolean lo = false;
		boolean hi = false;
		for (int i = 0; i < 1000; i++) {
			int r = V.franRange(0, 2);
			lo |= r == 0;
			hi |= r == 2;
			assertTrue(r >= 0 && r <= 2);
		}
		assertTrue(lo && hi);
		Vector a = new Vector();
		a.set(32768, 0, 0);
		Vector b = new Vector();
		b.set(0, 32768, 0);
		a.crossProduct(a, b);
		assertEquals(32768, a.m_z);
		b.set(3 << 15, 4 << 15, 0);
		b.normalize();
		assertEquals(32768, b.magnitude(), 2);
	}

	@Test
	void cameraLooksAtAPointAndMovesTowardsIt() {
		Vterrain t = new Vterrain(64, 64, false);
		t.setWxyz(100 << 15, 0, 400 << 15);
		t.lookAt(100 << 15, 100 << 15);
		assertEquals(0, t.getHeading());
		t.lookAt(150 << 15, 300 << 15);
		int d = V.fdist((150 << 15) - t.m_wx, (300 << 15) - t.m_wz);
		t.move(10 << 15);
		assertEquals(d - (10 << 15), V.fdist((150 << 15) - t.m_wx, (300 << 15) - t.m_wz), 64);
	}

	@Test
	void childrenAreKeptByDepthFarthestFirst() {
		Vsprite root = new Vsprite();
		Vsprite p = new Vsprite();
		Vsprite q = new Vsprite();
		q.setZ(1);
		root.add(q);
		root.add(p);
		assertSame(q, root.m_child);
		Vsprite tail = new Vsprite();
		root.addTail(tail);
		Vsprite head = new Vsprite();
		root.add(head);
		assertSame(head, q.m_sibling);
		assertSame(tail, p.m_sibling);
		// A z change keeps the sprite's place in a walk and moves it before the next drawing.
		tail.setZ(5);
		assertSame(tail, p.m_sibling);
		root.drawAll(new int[0], 0, 0, 0, 0, 0, 0);
		assertSame(tail, root.m_child);
		root.remove(q);
		assertFalse(q.isLinked());
		root.remove(null);
	}

	@Test
	void onlyWhatChangedIsDrawnAgain() {
		Vsprite s = new Vsprite(10, 10, 10, 10, 0xffff0000);
		Viewport root = root(s);
		assertEquals(0xffff0000, root.m_rgb[15 * 100 + 15]);
		assertFalse(root.renderBuffer());
		s.setXyi(50, 50);
		root.renderChangeDetect(0, 0, 32768);
		assertArrayEquals(new int[] {10, 10, 60, 60}, new int[] {root.m_dx0, root.m_dy0, root.m_dx1, root.m_dy1});
		root.renderBuffer();
		assertEquals(0xff000000, root.m_rgb[15 * 100 + 15]);
		assertEquals(0xffff0000, root.m_rgb[55 * 100 + 55]);
		s.setAlpha(16384);
		assertTrue(root.renderBuffer());
		assertEquals(0x80, root.m_rgb[55 * 100 + 55] >> 16 & 255, 2);
		assertTrue(s.pick(55, 55));
		assertFalse(s.pick(61, 55));
		assertTrue(s.pick(61, 55, 2));
	}

	@Test
	void picturesScaleBlendAndHideBehindNearerTerrain() {
		Vilib lib = lib(2, 2, 0xff00ff00);
		int[] rgb = new int[8 * 8];
		java.util.Arrays.fill(rgb, 0xff000000);
		rgb[3 * 8 + 3] = 0x05000000;
		int hidden = lib.drawPicture(0, rgb, 8, 8, 0, 0, 8, 8, 0, 0, 65536, 10, 32768);
		assertEquals(1, hidden);
		assertEquals(0x0a00ff00, rgb[0]);
		assertEquals(0x05000000, rgb[3 * 8 + 3]);
		assertEquals(0xff000000, rgb[4 * 8 + 4]);
		lib.drawPicture(0, rgb, 8, 8, 4, 4, 8, 8, 4 << 15, 4 << 15, 32768, 0, 16384);
		assertEquals(0x80, rgb[4 * 8 + 4] >> 8 & 255, 2);
		java.util.Arrays.fill(rgb, 0xffffffff);
		lib.getPicture(0).drawShadow(rgb, 8, 8, 0, 0, 8, 8, 0, 0, 65536, 0, 128);
		assertEquals(0x80, rgb[0] & 255, 2);
		assertEquals(0x80, rgb[1 * 8 + 4] & 255, 2);
		assertEquals(0xffffffff, rgb[1 * 8]);
		assertEquals(0xffffffff, rgb[2 * 8 + 2]);
	}

	@Test
	void textNumbersTabsAndWrapping() {
		Vfont f = new Vfont();
		f.open(display, "f16.bin");
		Vtext.setFontDefault(f);
		Vtext t = new Vtext();
		t.setText("Feet ");
		t.setNumber(23);
		assertEquals("Feet 23", t.m_text + t.m_tail);
		assertEquals(f.stringWidth("Feet 23"), t.getWidth());
		t.setField(new StringBuffer("4_"));
		assertEquals("Feet 4_", t.m_text + t.m_tail);
		assertEquals(f.tab(0) + f.stringWidth("b"), f.stringWidth("a\tb"));
		assertEquals(f.tab(0) * 2, f.tab(f.tab(0)));
		assertEquals(f.tab(0), f.stringWidth("ab\t\u000112"));
		t.setWidthHeight(200, 0);
		t.setFile(display, "help.txt");
		String[] lines = t.m_text.split("\n");
		for (String line : lines) {
			assertTrue(f.stringWidth(line) <= 200 - (Vsprite.m_inset << 1), line);
		}
		assertEquals(200, t.getWidth());
		assertEquals((lines.length + 1) * 16, t.getHeight());
		Vsprite card = new Vsprite();
		card.setWidthHeight(100, 0);
		Vtext row = card.addCenterBottom("Key ", 3);
		assertEquals(f.stringWidth("Key 000"), row.getWidth());
		assertEquals(16, card.getHeight());
		assertEquals(100 - row.getWidth() >> 1, row.getX() >> 15);
	}

	@Test
	void menuKeysMoveSelectPickAndPassOn() {
		Vmenu m = new Vmenu();
		m.add("New Game");
		m.add("Help");
		m.add("Exit");
		assertEquals(0, m.selectedOrdinal());
		assertEquals(0, m.key('\u0004', 0, 0));
		assertEquals(1, m.selectedOrdinal());
		m.key('\u0003', 0, 0);
		m.key('\u0003', 0, 0);
		assertEquals(2, m.selectedOrdinal());
		assertEquals('E', m.key('\n', 0, 0));
		assertEquals('H', m.key('H', 0, 0));
		assertEquals("Help", m.getSelectedText().m_text);
		assertEquals('\u0006', m.key('\u0006', 0, 0));
		Viewport root = root(m);
		Vsprite exit = m.m_child.m_sibling.m_sibling;
		assertEquals('E', m.key('\u0005', exit.m_sx0 + 1, exit.m_sy0 + 1));
		assertEquals(0, m.key('\u0005', 99, 99));
		Vmenu touch = new Vmenu();
		Vmenu.m_lib = lib(32, 32, 0xffffffff);
		touch.m_square = 48;
		for (char id : "9174".toCharArray()) {
			touch.addTouch(id, 0);
		}
		touch.resize(200, 150);
		root.add(touch);
		root.renderBuffer();
		assertArrayEquals(new int[] {8, 62}, new int[] {touch.m_child.m_sx0, touch.m_child.m_sy0});
		assertEquals('4', touch.key('\u0005', 160, 140));
		assertEquals('\n', touch.key('\n', 0, 0));
		touch.setWidthHeight(48, 48);
		root.renderBuffer();
		assertEquals(0, touch.key('\u0005', 160, 140));
	}

	@Test
	void keysMapToTheGameCodesAndPreferencesAreKept() throws Exception {
		assertEquals('\u0001', Vdisplay.key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
		assertEquals('\u0004', Vdisplay.key(KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
		assertEquals('\u0006', Vdisplay.key(KeyEvent.VK_ESCAPE, '\u001b'));
		assertEquals('\n', Vdisplay.key(KeyEvent.VK_ENTER, '\n'));
		assertEquals('\b', Vdisplay.key(KeyEvent.VK_BACK_SPACE, '\b'));
		assertEquals('N', Vdisplay.key(KeyEvent.VK_N, 'n'));
		assertEquals('#', Vdisplay.key(KeyEvent.VK_3, '#'));
		assertEquals(0, Vdisplay.key(KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED));
		System.setProperty("prefs.dir", Files.createTempDirectory("prefs").toString());
		byte[] b = new byte[4];
		assertFalse(display.prefsRead("p", b));
		display.prefsWrite("p", new byte[] {1, 2, 3, 4});
		assertTrue(display.prefsRead("p", b));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, b);
	}

	@Test
	void shapesFillTheirInsideAndTurn() {
		Vpolyn arrow = new Vpolyn();
		new Vswf().make(display, arrow, "arrow", 32, 32, 48, 2, 0);
		assertEquals(2, arrow.m_colorn);
		assertEquals(1, arrow.getXy(16 << 15, 5 << 15));
		assertEquals(0, arrow.getXy(16 << 15, 30 << 15));
		assertEquals(0, arrow.getXy(2 << 15, 16 << 15));
		assertEquals(0, arrow.getXy(10 << 15, 17 << 15));
		new Vswf().make(display, arrow, "arrow", 32, 32, 48, 2, 16384);
		assertEquals(1, arrow.getXy(10 << 15, 17 << 15));	// not the old shape's cached answer
		assertEquals(0, arrow.getXy(16 << 15, 30 << 15) + arrow.getXy(16 << 15, 1 << 15));
		new Vswf().make(display, arrow, "arrow", 64, 64, 48, 2, 0);
		assertEquals(1, arrow.getXy(32 << 15, 10 << 15));
		// A box down to the bottom row, whose edges are added last.
		Vpolyn box = new Vpolyn();
		box.init(32, 32, 64, 4);
		int c = box.addColor(0xff0000);
		box.line(8 << 15, 8 << 15, 8 << 15, 32 << 15, c, 0);
		box.line(24 << 15, 32 << 15, 24 << 15, 8 << 15, c, 0);
		box.finish();
		assertEquals(0, box.getXy(28 << 15, 31 << 15));
		assertEquals(c, box.getXy(16 << 15, 31 << 15));
		// A bitmap fill's id comes before its matrix; past the end every read gives -1.
		Vswf swf = new Vswf();
		swf.m_contour = box;
		swf.m_in = new java.io.ByteArrayInputStream(new byte[] {2, 0x41, 7, 0, 0, 0, 0x12, 0x34, 0x56, 0, 9});
		swf.parseShapeStyle(2);
		assertEquals(0x123456, box.m_color[swf.m_cmap[2]]);
		assertArrayEquals(new int[] {9, -1, -1}, new int[] {swf.read(), swf.read(), swf.read()});
	}

	@Test
	void panelLinesIconsAlongTheBottom() {
		Vpanel panel = new Vpanel(lib(30, 10, 0xffffffff));
		panel.setWidthHeight(100, 100);
		panel.addIcon(0, 7);
		panel.addIcon(0, 8);
		Viewport root = root(panel);
		Vsprite second = panel.m_child;
		assertArrayEquals(new int[] {76, 8, 54 + 12, 83}, new int[] {panel.m_sy0, second.m_id, second.m_sx0, second.m_sy0});
		assertEquals(0x80, root.m_rgb[85 * 100 + 70] & 255, 2);
		assertEquals(0, root.m_rgb[85 * 100 + 50] & 0xffffff);
	}
}
