package v;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * A numbered set of pictures, read when first used from the shipped files name/i.png.
 */
public class Vilib extends V {
	Vdisplay m_display;
	String m_name;
	Vpicture[] m_pictures = new Vpicture[16];

	public Vilib(Vdisplay display, String name, int flags) {
		m_display = display;
		m_name = name;
	}

	// Picture i, or null when there is none.
	public Vpicture getPicture(int i) {
		if (i < 0) {
			return null;
		}
		if (i >= m_pictures.length) {
			Vpicture[] a = new Vpicture[i + 16];
			System.arraycopy(m_pictures, 0, a, 0, m_pictures.length);
			m_pictures = a;
		}
		if (m_pictures[i] == null) {
			try (InputStream in = m_display.open("/" + m_name + "/" + i + ".png")) {
				BufferedImage img = in == null ? null : ImageIO.read(in);
				if (img != null) {
					int w = img.getWidth();
					int h = img.getHeight();
					m_pictures[i] = new Vpicture(img.getRGB(0, 0, w, h, null, 0, w), w, h);
				}
			} catch (IOException e) {
				return null;
			}
		}
		return m_pictures[i];
	}

	// Read the pictures first to last; false when one could not be read.
	public boolean preload(int first, int last) {
		boolean ok = true;
		for (int i = first; i <= last; i++) {
			ok &= getPicture(i) != null;
		}
		return ok;
	}

	public void deletePicture(int i) {
		if (i < m_pictures.length) {
			m_pictures[i] = null;
		}
	}

	/**
	 * Draw picture i as Vpicture.blit does; returns the count of pixels left where the terrain is
	 * nearer than rz.
	 */
	public int drawPicture(int i, int[] rgb, int pitch, int h, int x0, int y0, int x1, int y1, int x0f,
			int y0f, int scale, int rz, int alpha) {
		Vpicture p = getPicture(i);
		return p == null ? 0 : p.blit(rgb, pitch, x0, y0, x1, y1, x0f, y0f, scale, rz, alpha, 0);
	}
}
