package v;

import java.util.Random;

/**
 * Base of the engine: 15-bit fixed point arithmetic (32768 is 1.0), angles where one full turn is
 * 32768, random numbers and buffer allocation.
 */
public class V {
	public static Vilib m_lib;

	static final Random m_random = new Random();

	public static int fmul(int a, int b) {
		return (int) ((long) a * b >> 15);
	}

	public static int fdiv(int a, int b) {
		return (int) (((long) a << 15) / b);
	}

	// Sine of an angle in turns of 32768, e.g. fsin(8192) is 32768.
	public static int fsin(int a) {
		return (int) Math.round(Math.sin(a * Math.PI / 16384) * 32768);
	}

	public static int fcos(int a) {
		return fsin(a + 8192);
	}

	/**
	 * Angle of (x, y) from the x-axis like Math.atan2, in the range 0 to 32767.
	 */
	public static int fatan2(int y, int x) {
		return (int) Math.round(Math.atan2(y, x) * 16384 / Math.PI) & 32767;
	}

	// Square root of a fixed point value, e.g. fsqrtl(4 << 15) is 2 << 15.
	public static int fsqrtl(long a) {
		return (int) Math.sqrt((double) (a << 15));
	}

	public static int fdist(int dx, int dz) {
		return (int) Math.sqrt((double) dx * dx + (double) dz * dz);
	}

	// Random number from 0 to 32767.
	public static int fran() {
		return m_random.nextInt(32768);
	}

	// Random number from lo to hi, both included.
	public static int franRange(int lo, int hi) {
		return lo + m_random.nextInt(hi - lo + 1);
	}

	/**
	 * Blend each of the four channels from a towards b by the fraction f, where f = 0 gives a and
	 * f = 32768 gives b.
	 */
	public static int bilurpRgb(int a, int b, int f) {
		int c = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int ca = a >>> shift & 255;
			int cb = b >>> shift & 255;
			c |= (ca + ((cb - ca) * f >> 15)) << shift;
		}
		return c;
	}

	public static int[] allocInt(int n) {
		return new int[n];
	}

	public static byte[] allocByte(int n) {
		return new byte[n];
	}

	public static short[] allocShort(int n) {
		return new short[n];
	}

	// Buffers are left to the garbage collector.
	public static void deleteInt(int[] a) {
	}

	public static void deleteByte(byte[] a) {
	}
}
