/*
 * Simulates a point body over terrain. step slices the elapsed time, calcForces turns gravity,
 * drag, wind and ground contact into an acceleration, then velocity and position are integrated.
 * belowGround snaps the body onto the terrain and stores the contact normal, tangent, friction and
 * restitution that the next force pass and bounce response read. setGround must be called before
 * stepping.
 */
package v;

public class Vphob extends V {
	Vector m_acceleration = new Vector();
	public Vector m_collisionNormal = new Vector();
	Vector m_collisionTangent = new Vector();
	static int m_gravity;
	int m_drag = 1;
	int m_friction;
	public boolean m_grounded;
	public int m_height;
	Vector m_forces = new Vector();
	VpolyTerrain m_ground;
	public Vector m_position = new Vector();
	Vector scratchU = new Vector();
	Vector scratchV = new Vector();
	int restitution;
	public Vector m_velocity = new Vector();
	public Vector m_wind = new Vector();

	boolean belowGround() {
		boolean ret = false;
		int x = m_position.m_x;
		int zc = m_position.m_z;
		int y = m_ground.getHeight(x, zc);
		m_height = m_position.m_y - y;
		// Below the surface the body is clamped onto it, and the terrain cell's friction and
		// restitution are picked up.
		if (m_height < 0) {
			m_height = 0;
			m_position.m_y = y;
			int t = m_ground.getXy(x, zc);
			m_friction = m_ground.m_friction[t];
			restitution = m_ground.m_restitution[t];

			// collision normal (triangle normal)
			scratchU.set(32768, m_ground.getHeight(x + 32768, zc) - y,
					0);
			scratchV.set(0, m_ground.getHeight(x, zc - 32768) - y,
					-32768);
			m_collisionNormal.crossProduct(scratchU, scratchV);
			m_collisionNormal.normalize();
			// (n x v) x n is the part of velocity lying in the surface plane; negating it makes
			// the tangent oppose sliding.
			m_collisionTangent.crossProduct(m_collisionNormal, m_velocity);
			m_collisionTangent.crossProduct(m_collisionTangent,
					m_collisionNormal);
			m_collisionTangent.negate();
			m_collisionTangent.normalize();

			ret = true;
		}
		return ret;
	}

	public void calcForces() {
		if (m_drag != 0) {
			// Air drag opposes the velocity relative to the wind;
			// wind only counts when off the ground
			m_forces.set(m_velocity);
			if (m_height > 32768)
				m_forces.sub(m_wind);
			m_forces.negate();
			int speed = m_velocity.magnitudeApprox();
			// Drag grows with the square of the shifted speed: a speed of 3 << 15 gives 9 *
			// m_drag.
			int drag = speed >> 15;
			drag *= drag;
			drag *= m_drag;
			m_forces.multiply(drag);
			m_forces.add(0, m_gravity, 0);
		} else {
			m_forces.set(0, m_gravity, 0);
		}

		if (m_grounded) {
			// ground reaction along the normal plus friction along the tangent
			scratchU.set(m_forces);
			scratchU.negate();
			// Only the force component pressing into the surface is cancelled, and friction scales
			// with that reaction's size.
			int k = scratchU.dotProduct(m_collisionNormal);
			scratchU.set(m_collisionNormal);
			scratchU.multiply(k);
			int friction = fmul(m_friction, scratchU.magnitude());
			scratchU.mulAdd(m_collisionTangent, friction);
			m_forces.add(scratchU);
		}
		m_acceleration.set(m_forces);
	}

	public Vector getPosition() {
		return m_position;
	}

	public static void setGravity(int gravity) {
		m_gravity = gravity;
	}

	public void setGround(VpolyTerrain ground) {
		m_ground = ground;
	}

	public void setPosition(int x, int y, int z) {
		m_position.set(x, y, z);
	}

	public void setVelocity(int x, int y, int z) {
		m_velocity.set(x, y, z);
	}

	public void step(int t) {
		while (t != 0) {
			int dt = t;
			// Chunks of at most 512: t = 1200 runs as 512, 512, 176.
			if (dt > 512)
				dt = 512;
			t -= dt;
			calcForces();
			m_velocity.mulAdd(m_acceleration, dt); // v = v0+a*t
			m_position.mulAdd(m_velocity, dt); // p = p0+v*t
			m_grounded = belowGround();
			if (m_grounded) {
				// Full friction with no restitution makes the body stick outright.
				if (m_friction == 32768 && restitution == 0) {
					m_velocity.set(0, 0, 0);
					continue;
				}
				int vrn = m_velocity.dotProduct(m_collisionNormal);
				if (vrn < 0) {
					// Only when moving into the surface: adding -(restitution + 32768)-scaled
					// normal speed removes the inward speed and bounces back by restitution.
					int j = -fmul(restitution + 32768, vrn);
					scratchU.set(m_collisionNormal);
					scratchU.multiply(j);
					m_velocity.add(scratchU);

					int vrt = m_velocity.dotProduct(m_collisionTangent);
					if (vrt != 0) {
						scratchV.set(m_collisionTangent);
						int hispeed = m_gravity + (m_gravity >> 3);
						// Slow sliding is cancelled by friction, while faster sliding reuses the
						// normal impulse j.
						if (vrt < hispeed) {
							j = -vrt;
						}
						scratchV.multiply(fmul(m_friction, j));
						m_velocity.add(scratchV);
					}
				}
			}
		}
	}

} //Vphob
