/*
 * Turns the rasterized polygon edge table into a 256 by 256 byte heightmap and uses it to texture
 * and shade terrain. makeHeight walks each row's packed edges, writes the low byte of each span's
 * colour as a height, then smooths the grid with repeated 1-2-1 blurs. getHeight reads that grid
 * with bilinear interpolation in 12-bit fixed-point fractions; off-grid points get m_zout. draw
 * picks a texture per pixel through the inherited getXy2 span cache and darkens or brightens it by
 * the height difference to the next diagonal cell. makeHeight must run before draw or getHeight,
 * because both read m_zcache.
 */
package v;

public class VpolyTerrain extends Vpolyn
{
	static final boolean		HDOUBLE4					= true;						//smooth single height lookup
	static final boolean		SMOOTH						= false;					//horizontal bilinear interpolation
	static final boolean		SMOOTH_SHADING				= false;					//samples terrain when shading
	public static final int	WORLDBITS					= 9;
	static final int		WORLDDIM					= 1 << WORLDBITS;					//512;
	/**
	 * Equals 512 << 15, the exclusive upper bound that draw checks wx and wy against.
	 */
	static final int		WORLDDIMF					= 1 << (15 + WORLDBITS);			//0x01000000;
	static final int		TEXBITS						= WORLDBITS;
	static final int		TEXDIM						= 1 << TEXBITS;						//512;
	static final int		TEXSHIFT					= 12;
	static final int		TEXSIZE						= 1 << 2 * TEXBITS;					//256K
	static final int		TEXFRACMASK					= (1 << TEXSHIFT) - 1;
	static final int		TEXMASK						= (1 << TEXBITS) - 1;
	static final int		HDIA						= 8;
	static final int		HDIABITS					= 3;
	static final int		ZCBITS						= 8;
	static final int		ZCDIA						= 8;
	static final int		ZCDBITS						= 3;
	static final int		ZCDIM						= 1 << ZCBITS;
	static final int		ZCFRAC						= 16;
	static final int		ZCR							= 1;
	static final int		ZCSIZE						= ZCDIM * ZCDIM;

	static final int		ZL							= 32768;
	static final int		ZHI							= 4096;
	static final int		ZHMASK						= ZHI - 1;
	static final int		ZHS							= 12;
	static final int		LIGHTSHIFT					= SMOOTH_SHADING ? 0 : 1;
	static final int		LIGHTMIN					= -(1 << 14);
	static final int		LIGHTMAX					= 1 << 14;

	int[]					m_friction;
	int[]					m_restitution;
	public byte[]			m_zcache;
	int						m_zout;

	void blur(byte[] inout, byte[] temp, int diabits)
	{
		// Each pass writes its output transposed, so the second pass blurs the other axis and
		// restores the original orientation; this relies on width equal to height.
		blur2(temp, inout, 256, 256, diabits);
		blur2(inout, temp, 256, 256, diabits);
	}

	//1-2-1 filter along each row, written transposed so that two passes blur both axes
	void blur2(byte[] out, byte[] in, int width, int height, int diabits)
	{
		int radbits = diabits - 1;
		int radius = 1 << radbits;
		int yh = 0;
		for (int yy = 0; yy < height; yy++)
		{
			// The output column is the input row, and each output step of height moves down one
			// row.
			int add = yy;
			int prev = in[yh] & 0xff;
			int cur = in[yh + 1] & 0xff;
			// At the left end the missing neighbour repeats prev, giving (3*prev + cur) / 4: prev
			// 100 and cur 20 give 80.
			int sum = prev + (prev << 1);
			out[add] = (byte) (sum + cur >> 2);
			add += height;
			int iend = yh + width - 1;
			for (int xx = yh + 1; xx < iend; xx++)
			{
				int next = in[xx + 1] & 0xff;
				// Interior weights are 1-2-1, so 10, 20, 30 give (10 + 40 + 30) >> 2 = 20.
				out[add] = (byte) ((cur << 1) + prev + next >> 2);
				prev = cur;
				cur = next;
				add += height;
			}
			sum = in[iend] & 0xff;
			sum += sum << 1;
			out[add] = (byte) (prev + sum >> 2);
			yh += width;
		}
	}

	//Gets palette colours from texture 
	@Override
	void draw(int dst[], int dw, int dh, int x0, int y0, int x1, int y1)
	{
		int scale = m_sscale;
		// Screen pixel step in world fixed-point: a scale of 32768 gives 32768, half a height cell
		// per pixel.
		int scaleinv = 0x40000000 / scale;
		int scale16 = scale >> 4;
		int di = y0 * dw + x0;
		int dt = x1 - x0;
		int da = dw - dt;
		int sx0 = m_sx0, sy0 = m_sy0;
		int wy = (y0 - sy0) * scaleinv;

		byte[] z = m_zcache;
		// A row of -1 matches no row, so the first pixel always fetches a texture.
		m_cachey = -1;						//disable cache
		int[] texrgb = null;

		for (int y = y0; y < y1; y++)
		{
			int wx = (x0 - sx0) * scaleinv;
			int hy = (wy >> 16) << ZCBITS;
			// TEXSHIFT 12 plus TEXMASK makes the texture repeat every 1 << 21 world units.
			int ty = ((wy >> TEXSHIFT) & TEXMASK) << TEXBITS;
			int ty1 = (wy & TEXFRACMASK) << 3;
			int e = x0;
			for (; e < x1; e++)
			{
				//Texture
				int xt = wx >> 11;
				// Uses the same >>11 and >>15 cell units as getXy, so a texture is fetched only
				// when the pixel leaves the cached span.
				if (m_cachey != wy >> 15 || m_cachex0 > xt || xt >= m_cachex1)
				{
					int t;
					if (wx >= 0 && wx < WORLDDIMF && wy >= 0 && wy < WORLDDIMF)
					{
						t = getXy2(wx, wy);
					} else
					{
						// Points outside the world use colour index 3.
						t = 3;
					}
					int tex = m_texlibi[t];
					Vpicture texp = m_texlib.getPicture(tex);
					texrgb = texp.m_rgb;
				}

				if (SMOOTH_SHADING)
				{
					//Texture
					int tx = (wx >> TEXSHIFT) & TEXMASK;
					int c = texrgb[ty + tx];

					if (SMOOTH && scaleinv < 4095)
					{
						int tx1 = (wx & TEXFRACMASK) << 3;
						int tx2 = tx + 1;
						if (tx2 == TEXDIM)
						{
							tx2 = 0;
						}
						c = bilurpRgb(c, texrgb[ty + tx2], tx1);

						int ty2 = ty + TEXDIM;
						if (ty2 >= TEXSIZE)
						{
							ty2 -= TEXSIZE;
						}
						int c2 = bilurpRgb(texrgb[ty2 + tx], texrgb[ty2 + tx2], tx1);
						c = bilurpRgb(c, c2, ty1);
					}
					dst[di++] = getLighting(wx, wy, c);
				} else
				{
					int tx = (wx >> TEXSHIFT) & TEXMASK;
					int c = texrgb[ty + tx];

					int hi = hy + (wx >> 16);
					// Keeps hi + ZCDIM + 1 within the 65536-byte cache: hi <= 65278 reads at most
					// index 65535; pixels left of or above the world give a negative hi.
					if (hi >= 0 && hi < 256 * 255 - 1)	//Fudge rather than catch exception
					{
						// The height drop to the cell one step right and one down, shifted up 10
						// bits: a drop of 4 gives 4096, so shade raises red 200 to 225.
						int lighting = (z[hi] & 0xff) - (z[hi + ZCDIM + 1] & 0xff);
						if (lighting != 0)
						{
							c = shade(c, lighting << (11 - LIGHTSHIFT));
						}
					}
					dst[di++] = c;
				}
				wx += scaleinv;
			}
			di += da;
			wy += scaleinv;
		}
	}

	//Returns height value.
	//	wx, wy: co-ordinates in the 8.16 format (wx>>16) gives the 0,0 to 255,255 integer coordinates
	public final int getHeight(int wx, int wy)
	{
		int x = wx >> 16;
		int y = wy >> 16;
		// Stopping at 254 keeps the x + 1 and y + 1 reads inside the grid.
		if (!(x >= 0 && x < ZCDIM - 1 && y >= 0 && y < ZCDIM - 1))	//Check 0,0 to 254,254 inclusive
		{
			return m_zout;
		}

		int c = (y << ZCBITS) | x;		//y*256 + x
		byte[] z = m_zcache;
		int z0 = z[c];
		int z1 = z[c + 1];					//top row
		c += ZCDIM;
		int z2 = z[c];
		int z3 = z[c + 1];					//bottom row

		// When bytes are equal the multiply is skipped, and four equal corners return immediately.
		if (z0 == z1)
		{
			z0 = (z0 & 0xff) << ZHS;
			if (z1 == z2 && z1 == z3)
			{
				return z0;
			}
		} else
		{
			z0 &= 0xff;
			z1 &= 0xff;
			// Bits 4 to 15 of wx are the 12-bit fraction within the cell: z0 10, z1 20, hfr 0x800
			// give 61440, which is 15 << 12.
			int hfr = (wx >> 4) & 0xfff;
			z0 = (z0 << ZHS) + (z1 - z0) * hfr;
		}
		if (z2 != z3)
		{
			z2 &= 0xff;
			z3 &= 0xff;
			int hfr = (wx >> 4) & 0xfff;
			z2 = (z2 << ZHS) + (z3 - z2) * hfr;
		} else
		{
			z2 = (z2 & 0xff) << ZHS;
		}
		//Second interpolation between the two rows
		if (z0 != z2)
		{
			int vfr = (wy >> 4) & 0xfff;
			// Only this lerp shifts, because both rows are already scaled by 4096.
			z0 += ((z2 - z0) * vfr) >> 12;
		}
		return z0;

	}

	//Returns shaded colour
	final int getLighting(int wx, int wy, int c)
	{
		// ZL is half a cell, so the two samples are half a cell apart along both axes.
		int lighting = (getHeight(wx, wy) - getHeight(wx + ZL, wy + ZL)) >> LIGHTSHIFT;
		return lighting != 0
			? shade(c, lighting)
			: c;
	}

	public int getTexture(int x, int y)
	{
		int t = getXy(x, y);
		return m_texlibi[t];
	}

	public void makeHeight()
	{
		byte[] z = m_zcache;
		if (z == null)
		{
			z = allocByte(ZCSIZE);
		}

		byte t0 = (byte) m_color[0];	//Use colour texture to set height
		int zi = 0;
		// e carries across rows, and each cache row consumes edges up to ybucket[2y], so one
		// height row covers two edge-table rows.
		int e = m_ybucket[0];
		int[] et = m_et;
		for (int y = 1; y <= ZCDIM; y++)
		{
			int elast = m_ybucket[y << 1];
			int x = 0;
			byte t = t0;
			for (; e < elast; e++)
			{
				int w = et[e];
				// Maps the 13-bit edge x, 0 to 8191, onto the 256 cache columns.
				int ze = (w & X0MAX) >> 5;	//height end
				while (x < ze)
				{
					z[zi++] = t;
					x++;
				}
				// Pixels after this edge take the height byte of the edge's right colour.
				t = (byte) m_color[(w >> TSHIFT) & TMAX];
			}
			// The rest of each row repeats the first cache byte.
			t = z[0];
			while (x < ZCDIM)
			{
				z[zi++] = t;
				x++;
			}
		}

		if (HDOUBLE4)
		{
			byte[] ztemp = allocByte(65536);
			blur(z, ztemp, 2);
			// Two calls give four 1-2-1 passes, two along each axis.
			blur(z, ztemp, 2);
			deleteByte(ztemp);
		}
		m_zcache = z;
		// Uses the same << 12 scale as getHeight, so off-grid points sit at the height of cell
		// 0,0.
		m_zout = (z[0] & 0xff) << ZHS;
	}

	public void setFrictionRestitution(int index, int friction, int restitution)
	{
		m_friction[index] = friction;
		m_restitution[index] = restitution;
	}

	@Override
	void setNcolors(int ncolors)
	{
		super.setNcolors(ncolors);
		m_friction = new int[ncolors];
		// Sized with the colour table, so setFrictionRestitution indices must be below ncolors.
		m_restitution = new int[ncolors];
	}

	int shade(int c, int lighting)
	{
		// Clamping to plus or minus 16384 out of 32768 keeps each channel between 0.5 and 1.5
		// times its value before the 0 to 255 clamp.
		if (lighting < LIGHTMIN)
		{
			lighting = LIGHTMIN;
		} else if (lighting > LIGHTMAX)
		{
			lighting = LIGHTMAX;
		}

		int r = (c >> 16) & 0xff;
		r += (r * lighting) >> 15;
		if (r < 0)
		{
			r = 0;
		} else if (r > 255)
		{
			r = 255;
		}

		int g = (c >> 8) & 0xff;
		g += (g * lighting) >> 15;
		if (g < 0)
		{
			g = 0;
		} else if (g > 255)
		{
			g = 255;
		}

		int b = (c) & 0xff;
		b += (b * lighting) >> 15;
		if (b < 0)
		{
			b = 0;
		} else if (b > 255)
		{
			b = 255;
		}

		// Bits above blue are rebuilt from r, g and b only, so any alpha in c is dropped.
		return (r << 16) | (g << 8) | b;
	}

}
