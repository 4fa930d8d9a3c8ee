package v;

public class Vpolyn extends Vsprite
{

	static final boolean	CACHEON		= true;
	static final boolean	CACHESTAT	= false;
	static final int		EXSHIFT		= 11;
	static final int		EYSHIFT		= 15;
	static final int		EXROUND		= 1 << (EXSHIFT - 1);
	static final int		EYROUND		= 1 << (EYSHIFT - 1);
	static final int		EXBITS		= 4;
	static final int		EYBITS		= 0;
	static final int		TBITS		= 6;
	static final int		TMAX		= (1 << TBITS) - 1;
	static final int		TSHIFT		= 13;
	static final int		X0BITS		= 13;
	static final int		X0MAX		= (1 << X0BITS) - 1;
	static final int		XSTEPSHIFT	= 32 - X0BITS;						//19
	static final int		XSTEPBITS	= 32 - XSTEPSHIFT;					//13
	static final int		XSTEPMAX	= (1 << (XSTEPBITS - 1)) - 1;		//signed field

	public int				m_colorn;									//zero relative
	public int				m_rotate;
	int						m_widthf, m_heightf;						//width and height fixed-point
	int						m_cachehit;
	int						m_cachen;
	int						m_cachex0, m_cachex1, m_cachet, m_cachey;
	int[]					m_texlibi;									//one scaled texture/colour per polygon
	public int[]			m_color;

	int[]					m_et;										//edge table: xstep, texture and x0 packed per edge
	int[]					m_ybucket;									//index of first edge
	int[]					m_ylast;									//last accessed edge per row
	int						m_etn;
	int						m_etgapy, m_etgapn;
	Vilib					m_texlib;

	/**
	 * Linear search; a new colour is appended, so m_colorn must be below the array length.
	 */
	public int addColor(int color)	//Used for regular auto-add
	{
		int i = 0;
		for (; i < m_colorn; i++)
		{
			if (m_color[i] == color)
			{
				return i;
			}
		}
		m_colorn++;
		m_color[i] = color;
		return i;
	}

	/**
	 * Rows share one edge table with a single gap of free slots at the end of row m_etgapy - 1;
	 * each insert first moves the gap to row y0.
	 */
	void addEdge(int x0, int y0, int x1, int lefti, int righti, boolean ends)
	{
		if (x0 > X0MAX)
		{
			x0 = X0MAX;				//clunky filter - use sign bit instead
		}
		int xstep = x1 - x0;
		if (xstep < -XSTEPMAX)
		{
			xstep = -XSTEPMAX;
		} else if (xstep > XSTEPMAX)
		{
			xstep = XSTEPMAX;
		}

		int etend;
		int e;
		int[] ybucket = m_ybucket;
		int[] et = m_et;

		e = ybucket[y0];
		etend = ybucket[y0 + 1];
		// The gap slots are not live edges of that row.
		if (y0 + 1 == m_etgapy)
		{
			etend -= m_etgapn;
		}

		boolean del = false;

		// Rows stay sorted by x0; for an edge's first row, equal x0 are ordered by ascending
		// xstep.
		for (; e < etend; e++)
		{
			int w = m_et[e];
			int ex = w & X0MAX;
			if (x0 <= ex)
			{
				if (x0 < ex)
				{
					break;
				} else if (ends)
				{
					//Order equal edges by step
					int exstep = w >> XSTEPSHIFT;
					if (xstep < exstep)
					{
						break;
					}
				}
			}
		}

		//allocate a new et if needed
		int gap = m_etgapn;
		// Gap exhausted: the table grows by 2048 and every row after y0 moves up, leaving the new
		// slots at the end of row y0.
		if (gap == 0)
		{
			gap = 2048;
			m_etn += gap;
			m_et = allocInt(m_etn);

			System.arraycopy(et, 0, m_et, 0, etend);
			System.arraycopy(et, etend, m_et, etend + gap, m_etn - etend - gap);
			deleteInt(et);
			et = m_et;
			for (int y = y0 + 1; y <= m_height; y++)
			{
				ybucket[y] += gap;
			}
		} else if (y0 + 1 < m_etgapy)	//move down
		{
			int gapstart = ybucket[m_etgapy] - gap;
			System.arraycopy(et, etend, et, etend + gap, gapstart - etend);	//pushing downwards
			for (int y = y0 + 1; y < m_etgapy; y++)
			{
				ybucket[y] += gap;
			}
		} else if (m_etgapy < y0 + 1)		//move up
		{
			int gapend = ybucket[m_etgapy];
			System.arraycopy(et, gapend, et, gapend - gap, ybucket[y0 + 1] - gapend);
			for (int y = m_etgapy; y < y0 + 1; y++)
			{
				ybucket[y] -= gap;
			}
			// e and etend were found before the shift and must follow row y0 down.
			if (y0 >= m_etgapy)
			{
				e -= gap;
				etend -= gap;
			}
		}

		m_etgapy = y0 + 1;

		if (del)
		{
			m_etgapn = gap + 1;
			System.arraycopy(et, e + 1, et, e, etend - e - 1);
		} else
		{
			m_etgapn = gap - 1;
			System.arraycopy(et, e, et, e + 1, etend - e);
		}
		// Packed as signed xstep in bits 19-31, colour index in bits 13-18, x0 in bits 0-12; an
		// index above TMAX would spill into xstep.
		et[e] = (xstep << XSTEPSHIFT) | (righti << TSHIFT) | x0;
	}

	@Override
	void draw(int[] dst, int dw, int dh, int x0, int y0, int x1, int y1)
	{
		int scale = m_sscale;
		int scaleinv;
		// Same value as the division, without performing it.
		if (scale == 32768)
		{
			scaleinv = 32768;
		} else
		{
			scaleinv = 0x40000000 / scale;
		}
		int di = y0 * dw + x0;
		int dt = x1 - x0;
		int da = dw - dt;
		int sx0 = m_sx0, sy0 = m_sy0;
		int wx0 = (x0 - sx0) * scaleinv;
		int wy = (y0 - sy0) * scaleinv;
		int[] et = m_et;

		for (int y = y0; y < y1; y++)
		{
			int xi = wx0;
			int yb = wy >> EYSHIFT;
			int e = m_ybucket[yb];
			int etend = m_ybucket[yb + 1];

			int c0 = m_color[0];

			int x = x0;
			for (; e < etend && x < x1; e++)
			{
				int w = et[e];
				int xa = (w & X0MAX) << EXSHIFT;
				int xstep = (w >> XSTEPSHIFT) << EXSHIFT;	//xstep is signed
				int xb = xa + xstep;

				//reversed to avoid gaps if xstep<0
				if (xb < xa)
				{
					int t = xa;
					xa = xb;
					xb = t;
					xstep = -xstep;
				}

				// Start of the 0x8000-wide pixel cell holding the edge; pixels before it lie
				// wholly in the gap.
				int xal = xa & ~0x7fff;
				//1.Outside, there's a gap so flat fill it
				for (; xi < xal && x < x1; xi += scaleinv, x++)
				{
					if (c0 != 0)
					{
						dst[di] = c0;
					}
					di++;
				}
				//2.Inside, antialias the edge
				int c1 = m_color[(w >> TSHIFT) & TMAX];
				int xar = xal + 0x8000;

				for (; xi < xb && x < x1; xi += scaleinv, x++)
				{
					int xfrac;		// coverage of the edge in this pixel
					if (xb <= xar)
					{
						// The edge stays inside one pixel, so coverage is taken at its midpoint.
						xfrac = (xa & 0x7fff) + (xstep >> 1);	//smooth fill
					} else if (xi < xar)
					{
						int dx = xar - xa;
						xfrac = 0x8000 - ((dx * dx / xstep) >> 1);	//integrate from xa to xar
					} else if (xi < (xb & ~0x7fff))
					{
						int xif = (xi & ~0x7fff) + 0x4000;	//Final full cell
						// Full cells crossed by a shallow edge use the edge position at the cell
						// centre.
						xfrac = 0x8000 - fdiv(xif - xa, xstep);
					} else
					{
						int dx = xb & 0x7fff;	//integrate from xb to 0
						xfrac = (dx * dx / xstep) >> 1;
					}
					//colour 0 is transparent
					dst[di] = bilurpRgb(c1 == 0 ? dst[di] : c1, c0 == 0 ? dst[di] : c0, xfrac);
					di++;
				}

				// The colour right of this edge fills the next gap.
				c0 = c1;
			}

			//3.Outside end
			if (c0 == 0)
			{
				int n = x1 - x;
				if (n > 0)
				{
					di += n;
				}
			} else
			{
				for (; x < x1; x++)
				{
					if (c0 != 0)
					{
						dst[di] = c0;
					}
					di++;
				}
			}

			wy += scaleinv;
			di += da;
		}
	}

	//Called to shrink internal edge table before drawing
	public int finish()
	{
		m_csum++;

		// Closes the gap by shifting the later edges down; the return value is the number of live
		// edges.
		int hd = m_ybucket[m_etgapy];
		int n = m_etgapn;
		if (n != 0)
		{
			System.arraycopy(m_et, hd, m_et, hd - m_etgapn, m_etn - hd);

			for (int y = m_etgapy; y <= m_height; y++)
			{
				m_ybucket[y] -= n;
			}
		}
		for (int y = 0; y < m_height; y++)
		{
			// getXy2 starts its walk at m_ylast, so each row restarts from its first edge.
			m_ylast[y] = m_ybucket[y];
		}

		return m_etn - n;
	}

	//Returns rgb
	//	x, y in fixed-point
	public int getRgb(int x, int y)
	{
		return m_color[getXy(x, y)];
	}

	public final int getXy(int xf, int yf)
	{
		if (xf >= 0 && xf < m_widthf && yf >= 0 && yf < m_heightf)
		{
			int x = xf >> EXSHIFT;
			int y = yf >> EYSHIFT;
			// A cache hit needs the same row and x inside [m_cachex0, m_cachex1).
			return (y != m_cachey || x < m_cachex0 || x >= m_cachex1)
				? getXy2(xf, yf)
				: m_cachet;
		} else
		{
			return 0;
		}
	}

	//Returns colour index used (lower bank) or texture used (upper bank)
	public final int getXy2(int xf, int yf)
	{
		int x = xf >> EXSHIFT;
		int y = yf >> EYSHIFT;

		m_cachey = y;
		m_cachex0 = 0;
		int etend = m_ybucket[y + 1];
		int[] et = m_et;

		int t;
		// Walks back from the last edge used in this row to one lying fully left of x, then
		// forward.
		int e = m_ylast[y];
		if (e < etend)
		{
			//walk back from the last accessed edge
			int xstep, w, x0, x1;
			for (;;)
			{
				w = et[e];
				x0 = w & X0MAX;
				xstep = w >> XSTEPSHIFT;
				x1 = x0 + xstep;
				if (x >= x0 && x > x1)
				{
					m_cachex0 = xstep < 0 ? x0 : x1;
					t = (w >> TSHIFT) & TMAX;
					// Past the last edge of a row the result is 0 up to the right end.
					if (++e == etend)
					{
						m_cachex1 = Integer.MAX_VALUE;
						m_cachet = 0;
						return 0;
					}
					break;
				}
				if (e == m_ybucket[y])
				{
					t = 0;
					break;
				}
				e--;
				m_ylast[y] = e;
			}

			for (; e < etend; e++)
			{
				w = et[e];
				x0 = w & X0MAX;
				xstep = w >> XSTEPSHIFT;
				x1 = x0 + xstep;
				if (x < x0 && x <= x1)
				{
					break;
				}
				if (x < x0 || x < x1)
				{
					int yfrac = yf & ((1 << EYSHIFT) - 1);
					// Edge x at this sub-row: x0=100, xstep=32, yfrac=16384 gives 116 << 11,
					// halfway along the step.
					int xf0 = (x0 << EXSHIFT) + ((xstep * yfrac) >> EXBITS);
					if (xf < xf0)
					{
						break;
					}
				}
				m_ylast[y] = e;
				m_cachex0 = xstep < 0 ? x0 : x1;
				t = (w >> TSHIFT) & TMAX;
			}

			m_cachet = t;
			m_cachex1 = xstep < 0 ? x1 : x0;
			return t;
		} else	//e==etend
		{
			m_cachex1 = Integer.MAX_VALUE;
			m_cachet = 0;
			return 0;
		}
	}

	void init(int width, int height, int nedges, int ncolors)
	{
		setNcolors(ncolors);

		setWidthHeight(width, height);
		// One bucket per row plus an end marker.
		int n = (height << EYBITS) + 1;

		if (m_ybucket == null || m_ybucket.length < n)
		{
			m_ybucket = allocInt(n);
			m_ylast = allocInt(n);
			m_etn = nedges;
			m_et = allocInt(m_etn);
		} else
		{
			// On reuse with rows that fit, the existing table and its size are kept, and nedges is not used.
			do
			{
				m_ybucket[--n] = 0;
			} while (n != 0);
		}
		// All slots start as the gap, placed at the end of the last row.
		m_etgapy = height;
		m_ybucket[height] = m_etn;
		m_etgapn = m_etn;
		m_cachey = -1;			//the cached span belongs to the old shape
	}

	//calculates edge vector from endpoints
	public void line(int x1f, int y1f, int x2f, int y2f, int lcolor, int rcolor)
	{
		int y0 = y1f >> EYSHIFT;
		int y1 = y2f >> EYSHIFT;

		// Edges that start and end in the same row add nothing.
		if (y1 - y0 != 0)
		{
			// Edges are stored top to bottom; swapping colours or endpoints keeps rcolor on the
			// right side.
			if (y1 > y0)
			{
				int t = lcolor;
				lcolor = rcolor;
				rcolor = t;		//store left-to-right
			} else
			{
				int t = x1f;
				x1f = x2f;
				x2f = t;
				t = y0;
				y0 = y1;
				y1 = t;
			}

			x1f >>= EXSHIFT;
			x2f >>= EXSHIFT;
			int xdiff = (x2f - x1f);
			// Per-row x step with 15 fractional bits; x 100 to 164 over 4 rows gives 16 per row.
			int xstep = xdiff << EYSHIFT;

			int h = y1 - y0;
			if (h > 1)
			{
				xstep /= h;
			}

			x1f <<= EYSHIFT;

			for (int y = y0; y < y1; y++)
			{
				int x2f2 = x1f + xstep;
				addEdge((x1f) >> EYSHIFT, y, (x2f2) >> EYSHIFT, lcolor, rcolor, y == y0);		//must be left-to-right
				x1f = x2f2;
			}
		}
	}

	public void setColor(int i, int color)	//Lets you set index
	{
		m_color[i] = color;
	}

	void setNcolors(int ncolors)
	{
		m_color = new int[ncolors];
		m_texlibi = new int[ncolors];
		// Index 0 is reserved; draw uses m_color[0] as the fill left of the first edge.
		m_colorn = 1;
	}

	public void setTexture(int i, Vilib lib, int libi)
	{
		m_texlib = lib;
		m_texlibi[i] = libi;
	}

	@Override
	public void setWidthHeight(int width, int height)
	{
		super.setWidthHeight(width, height);
		m_widthf = width << (EXSHIFT + EXBITS);
		m_heightf = height << EYSHIFT;
	}
}
