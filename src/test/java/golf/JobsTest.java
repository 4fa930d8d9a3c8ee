package golf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import v.Peek;
import v.Vmenu;
import v.Vsprite;
import v.Vtext;

// One test a job of the game, each through the game as main starts it.
class JobsTest {
	@BeforeEach
	void prefs() throws Exception {
		Play.prefs();
	}

	static String ids(Vsprite menu) {
		String s = "";
		for (Vsprite p = menu.m_child; p != null; p = p.m_sibling) {
			s += (char) p.m_id;
		}
		return s;
	}

	static Vsprite item(Vsprite menu, char id) {
		Vsprite p = menu.m_child;
		while (p.m_id != id) {
			p = p.m_sibling;
		}
		return p;
	}

	@Test
	void startShowsTitleThenMainMenuOverTheFirstHole() {
		try (Play p = new Play(800, 480)) {
			assertEquals("Loading...", Peek.text(p.golf.m_wait));
			assertEquals(Golf.STATE_MAIN_MENU, p.golf.m_state);
			assertTrue(p.golf.m_terrain.isLinked());
			assertEquals("c0_holes_1_3", p.golf.m_terrainName);
			assertEquals("NSHABE", ids(p.golf.m_menum));
		}
	}

	@Test
	void menusAnswerKeysLettersBackAndClicks() {
		try (Play p = new Play(800, 480)) {
			Vmenu m = p.golf.m_menum;
			p.keys("v");
			assertEquals(1, m.selectedOrdinal());
			p.keys("^^");
			assertEquals(5, m.selectedOrdinal());
			p.keys("A");
			assertTrue(p.golf.m_copyright.isLinked());
			p.keys("x");
			p.until(() -> !p.golf.m_copyright.isLinked());
			p.click(item(p.golf.m_menum, 'N'));
			p.until(() -> p.shown().contains("Start Game"));
			p.keys("S");
			p.until(() -> p.golf.m_state == Golf.STATESWINGWAIT);
			p.keys("\u001b");
			p.until(() -> p.golf.m_menum != null && ids(p.golf.m_menum).contains("R"));
		}
	}

	@Test
	void newGameSetsCoursePlayerOpponentAndStarts() {
		try (Play p = new Play(800, 480)) {
			p.keys("NC2");
			p.until(() -> "c1_holes_1_3".equals(p.golf.m_terrainName));
			assertEquals(1, p.golf.m_course);
			p.keys("PO");
			assertEquals(64, p.golf.m_golferPic);
			assertEquals(2, p.golf.m_opponent);
			p.keys("S");
			p.until(() -> p.golf.m_state == Golf.STATESWINGWAIT && p.golf.m_overlay.isLinked());
			assertEquals(64, p.golf.m_golfer.m_libi);
		}
	}

	@Test
	void perspectiveViewShowsTheHoleAndAims() {
		try (Play p = Play.game("OO")) {
			Golf g = p.golf;
			p.until(() -> g.visible(g.m_golfer) && g.visible(g.m_flag));
			String shown = p.shown();
			assertTrue(shown.contains("Hole 1|Par 4 - 1|Score 0|Yards 360|1W-250|Wind "), shown);
			int aim = g.m_aim;
			p.keys(">");
			assertEquals(aim + 128, g.m_aim);
			p.keys("4");
			assertEquals(aim, g.m_aim);
			int y = g.m_terrain.m_wy;
			p.keys("2");
			assertEquals(y + Golf.UPDOWN, g.m_terrain.m_wy);
			p.click(g.m_ball.m_sx0 - 200, g.m_ball.m_sy0);
			assertEquals(aim - 128, g.m_aim);
			p.mouse(MouseEvent.MOUSE_PRESSED, 150, 250);
			p.mouse(MouseEvent.MOUSE_DRAGGED, 160, 250);
			p.until(() -> g.m_aim == aim - 256 - 640);
		}
	}

	@Test
	void swingLaunchesTheBallAndTheViewFollowsIt() {
		try (Play p = Play.game("OO")) {
			Golf g = p.golf;
			int tee = g.m_ball.m_wz;
			p.keys("\n");
			assertEquals(Golf.STATE_FORCE_SET, g.m_state);
			assertTrue(g.m_forceControl.isLinked());
			Play.pause(800);
			p.keys("\n");
			p.until(() -> g.m_state == Golf.STATE_BALL_MOVE);
			p.ready();
			assertEquals(1, g.m_strokes);
			assertTrue(tee - g.m_ball.m_wz > 100 << 15, "carried " + (tee - g.m_ball.m_wz >> 15));
			assertEquals(g.m_ball.m_wx, g.m_golfer.m_wx);
			p.keys("\n");
			p.until(() -> g.m_state != Golf.STATE_FORCE_SET);
			assertTrue(g.m_bad);
		}
	}

	@Test
	void clubMenuPicksAClubAndTheGreenPicksThePutter() {
		try (Play p = Play.game("OO")) {
			Golf g = p.golf;
			assertEquals(Golf.CLUBDRIVER, g.m_club);
			p.keys("1");
			assertTrue(g.m_menuc.isLinked());
			p.keys("3");
			p.until(() -> !g.m_menuc.isLinked());
			assertEquals(2, g.m_club);
			assertEquals("3i-200", Peek.text(g.m_overlayClub));
			p.onGame(() -> {
				g.m_ball.setWxyz(g.m_flag.m_wx, g.m_flag.m_wy, g.m_flag.m_wz + (5 << 15));
				g.holeViewChange();
			});
			assertEquals(Golf.CLUBPUTTER, g.m_club);
			assertTrue(Peek.text(g.m_overlayYards).startsWith("Feet 1"));
		}
	}

	@Test
	void overheadMapScrollsZoomsAndGoesBack() {
		try (Play p = Play.game("OO")) {
			Golf g = p.golf;
			p.keys("7");
			p.until(() -> g.m_state == Golf.STATEOVERHEAD && g.m_overhead.isLinked());
			assertFalse(g.m_terrain.isLinked());
			int scale = g.m_overhead.getScale();
			p.keys("1");
			assertEquals(Golf.fmul(scale, Golf.ZOOMSCALE), g.m_overhead.getScale());
			int y = g.m_overhead.getY();
			p.keys("2");
			assertNotEquals(y, g.m_overhead.getY());
			p.keys("-");
			assertTrue(g.m_overhead.getScale() < Golf.fmul(scale, Golf.ZOOMSCALE));
			p.keys("\u001b");
			p.until(() -> g.m_state == Golf.STATESWINGWAIT && g.m_terrain.isLinked());
		}
	}

	@Test
	void waterOutOfBoundsAndTwelveStrokes() {
		try (Play p = Play.game("OO")) {
			Golf g = p.golf;
			int teex = g.m_ball.m_wx;
			p.onGame(() -> {
				g.m_ballpLast.set(g.m_ball.m_wx, g.m_ball.m_wy, g.m_ball.m_wz);
				g.m_ballp.setPosition(123 << 15, 2 << 15, 224 << 15);
				g.m_ballp.setVelocity(0, 0, 0);
				g.m_strokes = 1;
				g.m_state = Golf.STATE_BALL_MOVE;
			});
			p.until(() -> g.m_state == Golf.STATESWINGWAIT);
			assertEquals(2, g.m_strokes);
			assertEquals(teex, g.m_ball.m_wx);
			p.onGame(() -> {
				g.m_ballp.setPosition(1 << 15, 2 << 15, 224 << 15);
				g.m_ballp.setVelocity(-(40 << 15), 0, 0);
				g.m_state = Golf.STATE_BALL_MOVE;
			});
			p.until(() -> g.m_state == Golf.STATE_OVERHEAD_MESSAGE);
			assertTrue(p.shown().contains("Out of bounds"));
			assertEquals(3, g.m_strokes);
			p.keys("x");
			p.until(() -> g.m_state == Golf.STATESWINGWAIT);
			p.onGame(() -> {
				g.m_ballp.setPosition(g.m_ball.m_wx, g.m_ball.m_wy, g.m_ball.m_wz);
				g.m_ballp.setVelocity(0, 0, 0);
				g.m_strokes = 12;
				g.m_state = Golf.STATE_BALL_MOVE;
			});
			p.until(() -> g.m_state == Golf.STATE_SCORE);
		}
	}

	@Test
	void holingOutShowsScoreCardTopScoresAboutThenNextCourse() {
		try (Play p = Play.game("OO")) {
			Golf g = p.golf;
			p.onGame(() -> {
				g.m_ball.setWxyz(g.m_flag.m_wx, g.m_flag.m_wy, g.m_flag.m_wz + (2 << 15));
				g.holeViewChange();
				g.m_aim = 0;
				g.m_force = 20 << 15;
				g.m_windMph = g.m_windMph2 = 0; // The wind follows the clock: a head wind stops the putt short.
				g.m_state = Golf.STATE_PUTT;
			});
			p.until(() -> g.m_state == Golf.STATE_SCORE);
			String card = p.shown();
			assertTrue(card.contains("Double Eagle!|Hole 1\t\t\t\u0001-3|Strokes\t\t\t\u00011|"), card);
			p.keys("x");
			p.until(() -> p.shown().contains("Top Scores|1\t--\tSierra Pines|"));
			p.keys("\n");
			p.until(() -> g.m_copyright.isLinked());
			p.keys("x");
			p.until(() -> g.m_state == Golf.STATESWINGWAIT && "c1_holes_1_3".equals(g.m_terrainName));
		}
	}

	@Test
	void opponentTakesItsTurnWhenFartherFromTheFlag() {
		try (Play p = Play.game("")) {
			Golf g = p.golf;
			assertEquals(1, g.m_opponent);
			p.keys("\n");
			Play.pause(800);
			p.keys("\n");
			p.until(() -> g.m_oturn);
			assertEquals(114, g.m_golferPic);
			p.ready();
			assertEquals(1, g.m_ostrokes);
			assertEquals(1, g.m_pstrokes);
			p.onGame(() -> g.scoreCard());
			assertTrue(p.shown().contains("Strokes\t\t\u00011\t\u00011|"), p.shown());
		}
	}

	@Test
	void soundPlaysAndTogglesFromTheMainMenu() {
		try (Play p = new Play(800, 480)) {
			assertTrue(p.display.isAudioSupported());
			assertTrue(p.display.audio("hit"));
			p.keys("S");
			assertTrue(p.golf.m_soundOff);
			assertTrue(p.shown().contains("Sound: Off"));
			p.keys("S");
			assertFalse(p.golf.m_soundOff);
		}
	}

	@Test
	void helpShowsScrollsAndCloses() {
		try (Play p = new Play(800, 480)) {
			p.keys("H");
			p.until(() -> p.shown().contains("HOW TO PLAY"));
			Vsprite help = p.golf.m_child;
			while (!(help instanceof Vtext)) {
				help = help.m_sibling;
			}
			int y = help.getY();
			p.keys("v");
			assertTrue(help.getY() < y);
			p.mouse(MouseEvent.MOUSE_PRESSED, 300, 300);
			p.mouse(MouseEvent.MOUSE_DRAGGED, 300, 320);
			assertEquals(Math.min(0, help.getY()), help.getY());
			p.keys("x");
			p.until(() -> !p.shown().contains("HOW TO PLAY") && p.golf.m_menum.isLinked());
		}
	}

	@Test
	void buyFullVersionPrintsTheStoreLinkAndExitEnds() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try (Play p = new Play(800, 480)) {
			p.keys("B");
			p.until(() -> buf.toString().contains("market://details?id="));
			p.keys("E");
			p.thread.join(5000);
			assertFalse(p.thread.isAlive());
		}
		finally {
			System.setOut(out);
		}
		try (Play p = new Play(800, 480)) {
			p.frame.dispatchEvent(new WindowEvent(p.frame, WindowEvent.WINDOW_CLOSING));
			p.thread.join(5000);
			assertFalse(p.thread.isAlive());
		}
	}

	@Test
	void preferencesAreKeptBetweenRuns() {
		try (Play p = Play.game("POC3")) {
			p.onGame(() -> {
				p.golf.m_score = 7;
				p.golf.topInsert();
				p.golf.m_oscore = 5; // the opponent's total as a round against it leaves it
			});
			p.keys("\u001bS");
		}
		try (Play p = new Play(800, 480)) {
			assertEquals(64, p.golf.m_golferPic);
			assertEquals(2, p.golf.m_opponent);
			assertTrue(p.golf.m_soundOff);
			assertEquals(2, p.golf.m_course);
			assertEquals(7, p.golf.prefRead(Golf.PREFS_TOP));
			assertEquals(0, p.golf.m_oscore);
		}
	}

	@Test
	void resizeRelaysTheScreenAndMinimisingPauses() throws Exception {
		try (Play p = Play.game("OO")) {
			EventQueue.invokeAndWait(() -> p.canvas.setSize(1000, 600));
			p.until(() -> p.golf.m_width == 1000 && p.golf.m_terrain.m_width == 1000);
			assertEquals(600, p.golf.m_height);
			// The golfer stands where the terrain now projects it, as the trees do.
			Vsprite golfer = p.golf.m_golfer;
			int[] drawn = new int[2];
			p.onGame(() -> {});
			p.onGame(() -> {
				drawn[0] = golfer.m_sx1;
				p.golf.m_terrain.setScreenCoords(golfer);
				drawn[1] = golfer.m_sx1;
			});
			assertEquals(drawn[1], drawn[0]);
			p.frame.dispatchEvent(new WindowEvent(p.frame, WindowEvent.WINDOW_ICONIFIED));
			assertTrue(p.golf.m_pause);
			p.keys("7");
			assertEquals(Golf.STATESWINGWAIT, p.golf.m_state);
			p.frame.dispatchEvent(new WindowEvent(p.frame, WindowEvent.WINDOW_DEICONIFIED));
			p.until(() -> p.golf.m_state == Golf.STATEOVERHEAD);
		}
	}

	@Test
	void screenSizePicksFontMenusAndButtons() {
		int[][] sizes = {{160, 200, 10, 0, 12}, {176, 208, 10, 48, 12}, {240, 320, 13, 48, 13}, {1920, 1080, 48, 128, 15}};
		for (int[] s : sizes) {
			try (Play p = new Play(s[0], s[1])) {
				assertEquals(s[2], Vtext.getFontDefault().getHeight());
				assertEquals(s[3], p.golf.m_menu.m_square);
				assertEquals(s[4], p.golf.m_menum.m_child.m_child.m_libi);
				assertTrue(p.golf.m_menum.m_width <= s[0] && p.golf.m_menum.m_height <= s[1]);
			}
		}
	}

	@Test
	void gameMenuHidesAndShowsAgain() {
		try (Play p = Play.game("OO")) {
			Golf g = p.golf;
			p.keys("0");
			assertTrue(g.m_menuHide);
			assertFalse(g.m_overlay.isLinked());
			p.keys("0");
			assertFalse(g.m_menuHide);
			p.until(() -> g.m_overlay.isLinked() && g.m_overlay.m_sx1 > 0);
			p.click(g.m_overlay);
			assertTrue(g.m_menuHide);
			p.click(g.m_menu.m_child);
			assertFalse(g.m_menuHide);
			p.until(() -> item(g.m_menu, '1').m_sx1 > 0);
			p.click(item(g.m_menu, '1'));
			p.until(() -> g.m_menuc.isLinked());
		}
	}
}
