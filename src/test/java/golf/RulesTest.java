/*
 * Checks the game's rules without running its loop. course() builds a Golf on the shared display
 * with a small terrain and picture library and loads a course's first hole, which surface() and
 * shot() then query. shot() sets a ball on the contour, aims it, hits it and steps its physics by
 * hand until it stays put, returning the ground distance covered.
 */
package golf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import v.Peek;
import v.V;
import v.Vdisplay;
import v.Vilib;
import v.Vsprite;
import v.Vterrain;

// The rules the jobs rest on: ball flight by club and force, and the surfaces of each course.
class RulesTest {
	static Vdisplay display = Peek.display();

	// A game, not running, with the first hole of a course loaded.
	static Golf course(int course) {
		Golf g = new Golf();
		g.m_display = display;
		g.m_terrain = new Vterrain(64, 64, false);
		g.m_lib = new Vilib(display, "golf", 0);
		g.m_course = course;
		g.terrainInit("c" + course + "_holes_1_3");
		return g;
	}

	static int surface(Golf g, int x, int z) {
		// Coordinates come in whole units and are shifted into 15-bit fixed point for the contour.
		return g.m_contour.getTexture(x << 15, z << 15);
	}

	// Where the ball stops, in metres from (x, z), hit towards (tx, tz) without wind.
	static int shot(Golf g, int club, int force, int x, int z, int tx, int tz) {
		g.m_ball = new Vsprite();
		g.m_ball.setWxyz(x << 15, g.m_contour.getHeight(x << 15, z << 15), z << 15);
		g.m_club = club;
		g.m_force = force << 15;
		g.m_oturn = true;
		// fatan2(0, 5) is 0, so a target straight ahead at smaller z gives aim 0; from (89, 436)
		// towards (75, 76) the arguments are -14 and 360.
		g.m_aim = V.fatan2(tx - x, z - tz);
		g.ballHit();
		int still = 0;
		// Ends after 20 steps in a row that each move less than Golf.INCHES; any larger move
		// resets the count, and 5000 steps is the cap.
		for (int i = 0; i < 5000 && still < 20; i++) {
			int px = g.m_ballp.m_position.m_x;
			int pz = g.m_ballp.m_position.m_z;
			g.m_ballp.step(32 << 5);
			still = V.fdist(g.m_ballp.m_position.m_x - px, g.m_ballp.m_position.m_z - pz) < Golf.INCHES ? still + 1 : 0;
		}
		// Reaching the step cap first leaves still below 20 and fails here.
		assertEquals(20, still, "the ball stops");
		// Only the x and z distance counts, shifted back to whole units.
		return V.fdist(g.m_ballp.m_position.m_x - (x << 15), g.m_ballp.m_position.m_z - (z << 15)) >> 15;
	}

	@Test
	void longerClubsAndMoreForceCarryFartherAndPuttsStop() {
		Golf g = course(0);
		int driver = shot(g, Golf.CLUBDRIVER, 200, 89, 436, 75, 76);
		assertTrue(driver > 150 && driver < 300, "driver " + driver);
		int iron = shot(g, 4, 200, 89, 436, 75, 76);
		assertTrue(iron > 100 && iron < driver, "5 iron " + iron);
		assertTrue(shot(g, Golf.CLUBDRIVER, 100, 89, 436, 75, 76) < iron);
		// The target is 16 units away, so the upper bound keeps the putt from rolling that far.
		int putt = shot(g, Golf.CLUBPUTTER, 20, 75, 92, 75, 76);
		assertTrue(putt > 1 && putt < 16, "putt " + putt);
	}

	@Test
	void eachCourseHasItsSurfacesWhereTheHoleIsLaidOut() {
		// tee, flag, water, bunker, ground by course
		int[][] at = {{89, 436, 75, 76, 123, 224, 101, 80, 9}, {79, 465, 58, 60, 110, 253, 84, 64, 7},
			{93, 461, 212, 60, 123, 249, 240, 66, 11}};
		for (int c = 0; c < 3; c++) {
			Golf g = course(c);
			int[] a = at[c];
			assertEquals(2, surface(g, a[0], a[1]), "fairway at the tee");
			assertEquals(4, surface(g, a[2], a[3]), "green at the flag");
			assertEquals(3, surface(g, a[4], a[5]), "water");
			assertEquals(6, surface(g, a[6], a[7]), "bunker");
			assertEquals(a[8], surface(g, 500, 10), "ground");
			assertEquals(1, surface(g, a[0] + 30, a[1]), "rough beside the tee");
			// On every course the water point lies lower than the tee.
			assertTrue(g.m_contour.getHeight(a[4] << 15, a[5] << 15) < g.m_contour.getHeight(a[0] << 15, a[1] << 15));
		}
	}
}
