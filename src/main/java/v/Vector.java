package v;

/**
 * A 3D vector of 15-bit fixed point components.
 */
public class Vector extends V {
	public int m_x, m_y, m_z;

	public void set(int x, int y, int z) {
		m_x = x;
		m_y = y;
		m_z = z;
	}

	public void set(Vector v) {
		set(v.m_x, v.m_y, v.m_z);
	}

	public void add(Vector v) {
		add(v.m_x, v.m_y, v.m_z);
	}

	public void add(int x, int y, int z) {
		m_x += x;
		m_y += y;
		m_z += z;
	}

	public void sub(Vector v) {
		add(-v.m_x, -v.m_y, -v.m_z);
	}

	public void negate() {
		set(-m_x, -m_y, -m_z);
	}

	public void multiply(int k) {
		set(fmul(m_x, k), fmul(m_y, k), fmul(m_z, k));
	}

	// this += v * k
	public void mulAdd(Vector v, int k) {
		add(fmul(v.m_x, k), fmul(v.m_y, k), fmul(v.m_z, k));
	}

	public int dotProduct(Vector v) {
		return (int) (((long) m_x * v.m_x + (long) m_y * v.m_y + (long) m_z * v.m_z) >> 15);
	}

	// this = a x b; a or b may be this.
	public void crossProduct(Vector a, Vector b) {
		long x = (long) a.m_y * b.m_z - (long) a.m_z * b.m_y;
		long y = (long) a.m_z * b.m_x - (long) a.m_x * b.m_z;
		long z = (long) a.m_x * b.m_y - (long) a.m_y * b.m_x;
		set((int) (x >> 15), (int) (y >> 15), (int) (z >> 15));
	}

	// Scale to length 32768; the zero vector stays zero.
	public void normalize() {
		int m = magnitude();
		if (m != 0) {
			set(fdiv(m_x, m), fdiv(m_y, m), fdiv(m_z, m));
		}
	}

	public int magnitude() {
		return (int) Math.sqrt((double) m_x * m_x + (double) m_y * m_y + (double) m_z * m_z);
	}

	public int magnitudeApprox() {
		return magnitude();
	}
}
