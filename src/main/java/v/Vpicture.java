package v;

/**
 * An ARGB picture and its scaled drawing.
 */
public class Vpicture extends V {
	public int[] m_rgb;
	public int m_width, m_height;

	public Vpicture(int[] rgb, int width, int height) {
		m_rgb = rgb;
		m_width = width;
		m_height = height;
	}

	/**
	 * Darken the rows y0..y1 under the opaque pixels of the picture squashed to half its height and
	 * sheared one pixel right per row from its top left corner (x0f, y0f), leaving pixels nearer
	 * than rz; level 128 halves each channel.
	 */
	public int drawShadow(int[] rgb, int pitch, int h, int x0, int y0, int x1, int y1, int x0f, int y0f,
			int scale, int rz, int level) {
		return blit(rgb, pitch, x0, y0, x1, y1, x0f, y0f, scale, rz, 32768, level);
	}

	/**
	 * Draw scaled by scale with its top left corner at the fixed place (x0f, y0f), clipped to
	 * (x0,y0)-(x1,y1) and blended by alpha. A pixel whose top byte, the distance, is less than rz
	 * is left and counted; drawn pixels take rz as their distance. Returns the count left.
	 */
	int blit(int[] rgb, int pitch, int x0, int y0, int x1, int y1, int x0f, int y0f, int scale, int rz,
			int alpha, int shadow) {
		if (scale <= 0) {
			return 0;
		}
		long inv = (1L << 30) / scale;     // Picture pixels per screen pixel, 15-bit fraction.
		int depth = Math.max(0, Math.min(rz, 255)) << 24;
		int hidden = 0;
		for (int y = y0; y < y1; y++) {
			long ry = ((long) y << 15) + 16384 - y0f;
			int sy = (int) ((shadow != 0 ? ry << 1 : ry) * inv >> 30);
			if (ry < 0 || sy >= m_height) {
				continue;
			}
			long sx = (((long) x0 << 15) + 16384 - x0f - (shadow != 0 ? ry : 0)) * inv;
			int si = sy * m_width;
			for (int x = x0, di = y * pitch + x0; x < x1; x++, di++, sx += inv << 15) {
				int ix = (int) (sx >> 30);
				if (sx < 0 || ix >= m_width) {
					continue;
				}
				int c = m_rgb[si + ix];
				int a = (c >>> 24) * alpha >> 15;
				if (a == 0) {
					continue;
				}
				int d = rgb[di];
				if (d >>> 24 < rz) {
					hidden++;
				}
				else if (shadow != 0) {
					rgb[di] = bilurpRgb(d, d & 0xff000000, shadow << 7);
				}
				else {
					rgb[di] = depth | (a >= 255 ? c : bilurpRgb(d, c, a << 7)) & 0xffffff;
				}
			}
		}
		return hidden;
	}
}
