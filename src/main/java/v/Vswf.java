/*
 * Reads a .swf-style vector file from a Vdisplay stream and passes the outlines of its shape
 * definitions to a Vpolyn contour as straight line segments carrying fill colors. open reads the
 * header and frame rectangle and derives a scale, with optional rotation, that maps the frame onto
 * the contour's width and height. parseTags then walks the tag stream, sends DefineShape tags to
 * parseDefineShape and skips other tags by their length. Shape records move a pen held in
 * m_xswf/m_yswf, transformXy maps it to destination coordinates, and quad splits curves until they
 * are flat. Every byte comes through read(); getByte and getWord discard leftover bits of the
 * shared bit buffer.
 */
package v;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class Vswf extends V {
    static final boolean TRACE         = false;
    static final boolean EDGEALIGN     = false;
    static final int EDGEFRAC = 28672;

    /**
     * Tag type codes as they appear in the upper ten bits of each tag header. parseTags dispatches
     * only on stagEnd and the three DefineShape codes and skips all others by length.
     */
    static final int stagEnd             = 0;
    static final int stagShowFrame       = 1;
    static final int stagDefineShape     = 2;
    static final int stagFreeCharacter   = 3;
    static final int stagPlaceObject     = 4;
    static final int stagRemoveObject    = 5;
    static final int stagDefineBits      = 6;
    static final int stagDefineButton    = 7;
    static final int stagJPEGTables      = 8;
    static final int stagSetBackgroundColor = 9;
    static final int stagDefineFont      = 10;
    static final int stagDefineText      = 11;
    static final int stagDoAction        = 12;
    static final int stagDefineFontInfo  = 13;
    static final int stagDefineSound     = 14;
    static final int stagStartSound      = 15;
    static final int stagDefineButtonSound   = 17;
    static final int stagSoundStreamHead     = 18;
    static final int stagSoundStreamBlock    = 19;

    static final int stagDefineBitsLossless  = 20;
    static final int stagDefineBitsJPEG2 = 21;
    static final int stagDefineShape2    = 22;
    static final int stagDefineButtonCxform  = 23;
    static final int stagProtect         = 24;

    static final int stagPlaceObject2    = 26;
    static final int stagRemoveObject2   = 28;
    static final int stagDefineShape3    = 32;
    static final int stagDefineText2     = 33;
    static final int stagDefineButton2   = 34;
    static final int stagDefineBitsJPEG3 = 35;
    static final int stagDefineBitsLossless2 = 36;
    static final int stagDefineSprite    = 39;
    static final int stagNameCharacter   = 40;
    static final int stagFrameLabel      = 43;

    static final int stagSoundStreamHead2    = 45;
    static final int stagDefineMorphShape    = 46;
    static final int stagDefineFont2 = 48;

    /* shape record flags */
    static final int eflagsMoveTo        =   0x01;
    static final int eflagsFill0         =   0x02;
    static final int eflagsFill1         =   0x04;
    static final int eflagsLine          =   0x08;
    static final int eflagsNewStyles     =   0x10;
    static final int eflagsEnd           =   0x80;

    /**
     * Fill style type bytes. parseShapeStyle tests the 0x10 bit before the 0x40 bit, so both
     * gradient codes (0x10 and 0x12) take the gradient branch.
     */
    static final int fillBits        =           0x40;
    static final int fillMaxGradientColors   =   8;
    static final int fillGradient        =       0x10;
    static final int fillLinearGradient  =       0x10;
    static final int fillRadialGradient  =       0x12;


    /**
     * Counts read() calls, including calls past end of stream, so a tag skip compared against
     * m_tagEnd always terminates.
     */
    int m_filePos;

    /**
     * Maps a fill-style index from shape records to the value returned by Vpolyn.addColor. Only
     * solid fills write a slot, and slot 0 is never written, so it stays 0.
     */
    int[] m_cmap  = new int[16];

    /**
     * Current pen position in file units, relative to the frame centre. Each record's deltas
     * accumulate into it.
     */
    int m_xswf;
    int m_yswf;
    /**
     * Pen reset value (minus half the frame size), restored at each shape start and at each
     * move-to so that move-to coordinates act as absolute.
     */
    int m_xswf0;
    int m_yswf0;

    /**
     * Pen position after transformXy, in destination units with a 15-bit fraction.
     */
    int m_x;
    int m_y;

    int m_fill0;
    int m_fill1;

    /**
     * Bits of the current byte not yet consumed, kept in the low m_bitPos bits of m_bitBuf.
     */
    int m_bitPos;
    int m_bitBuf;

    /**
     * Widths of the fill and line style indices in shape records, re-read after every style table.
     */
    int m_nFillBits;
    int m_nLineBits;

    int m_tagEnd;

    int m_x0, m_x1, m_y0, m_y1;           /* Frame dimensions, set by getRect() */

    /**
     * Stores the contour and initialises it before open, because open reads its width and height
     * to compute the scale.
     */
    public void make(Vdisplay sys, Vpolyn contour, String fname, int w, int h, int nedges, int ncolors, int rotate)
    {
        m_contour = contour;
        contour.init(w, h, nedges, ncolors);
        if( !open( sys, fname, rotate ) ) {
            System.out.println("Could not open ");
        }
    }

    /**
     * Returns false if the stream can't be opened or an I/O error occurs while parsing. The
     * finally block closes the stream on every path, and contour.finish runs only after a complete
     * tag walk.
     */
    public boolean open(Vdisplay sys, String fname, int rotate)
    {
        m_filePos = 0;
        m_bufi = m_bufn = 0;
        StringBuffer sb = new StringBuffer("/");
        sb.append(fname);
        m_in = sys.open(sb.toString());
        if( m_in == null ) {
            return false;
        }
        try {
            /* skip signature and version */
            read();
            read();
            read();
            read();
            /* file length */
            getDWord();

            getRect();

            int xres = m_x1-m_x0;
            int yres = m_y1-m_y0;
            // Unary minus binds before the shift, so the origin is (-xres)>>1. For example, a
            // frame 6400 wide starts the pen at -3200, which lands on the centre m_xc.
            m_xswf = -xres>>1;
            m_xswf0 = m_xswf;
            m_yswf = -yres>>1;
            m_yswf0 = m_yswf;

            // Destination coordinates carry a 15-bit fraction, so width 320 gives 320<<15 =
            // 10485760. Dividing by xres = 6400 gives scale 1638, roughly 0.05 pixel per file
            // unit. Both axes use this width-derived scale.
            int destXScale = m_contour.getWidth() << 15;
            int destYScale = m_contour.getHeight() << 15;
            m_xc = destXScale >> 1;
            m_yc = destYScale >> 1;
            int scale = destXScale / xres;

            // With a rotation, the x output mixes in y via m_xscale2 = scale·(-sin), and the y
            // output mixes in x via m_yscale2 = scale·sin.
            if( rotate != 0 ) {
                int cosScale = fcos(rotate);
                int sinScale = fsin(rotate);
                m_xscale  = fmul(scale, cosScale);
                m_xscale2 = fmul(scale, -sinScale);
                m_yscale  = fmul(scale, cosScale);
                m_yscale2 = fmul(scale,  sinScale);
            } else {
                m_xscale  = scale;
                m_xscale2 = 0;
                m_yscale  = scale;
                m_yscale2 = 0;
            }

            getWord();                        /* skip frame rate */
            getWord();                        /* & frame count */
            parseTags(false,0);
            m_contour.finish();
        } catch( UncheckedIOException e ) {
            return false;
        } finally {
            try {
                m_in.close();
            } catch (IOException e) {
            }
            m_in = null;
        }
        return true;
    }

    /**
     * Open only while open() runs and set back to null afterwards.
     */
    InputStream m_in;
    int m_xc;
    int m_yc;
    int m_xscale;
    int m_xscale2;
    int m_yscale;
    int m_yscale2;
    Vpolyn m_contour;
    /**
     * Read index and fill count of m_buf. When they are equal, the next read() refills the buffer.
     */
    int m_bufi;
    int m_bufn;

    /**
     * Resets the pen and fills so each shape starts from the frame centre. It then reads the
     * bounds rectangle, the style tables and the index widths, and processes records until
     * parseShapeRecord reports the end.
     */
    void parseDefineShape(int version)
    {
        /* character id */
        getWord();
        m_fill0 = m_fill1 = 0;

        this.m_xswf = m_xswf0;
        this.m_yswf = m_yswf0;

        getRect(); 
        int dx = m_x1-m_x0;
        int dy = m_y1-m_y0;    /* size not used yet */
        boolean done = false;

        parseShapeStyle(version); 
        // The bit state is byte-aligned at this point because parseShapeStyle ends with a byte or
        // word read, which cleared leftover bits.
        m_nFillBits = getBits(4);
        m_nLineBits = getBits(4); 

        while( !done ) {
            done = parseShapeRecord(version);
        }
    }

    /**
     * Reads one record MSB-first: a type bit, then either 5 flag bits for a style change or an
     * edge. A flags value of 0 ends the shape, and the method returns true when the shape is
     * finished.
     */
    boolean parseShapeRecord(int version)
    {
        boolean edgeRecord;
        boolean done = false;
        if( getBits(1) != 0 ) {
            edgeRecord = true;
        } else {
            edgeRecord = false;
        }

        if( !edgeRecord ) {
            int flags = getBits(5);
            if( flags != 0 ) {
                if( (flags&eflagsMoveTo)!=0 ) {
                    /* move-to is absolute: restart from the origin */
                    this.m_xswf = m_xswf0;
                    this.m_yswf = m_yswf0;
                    int nbits = getBits(5);
                    getXy(nbits); 
                }
                if( (flags&eflagsFill0)!=0 ) {
                    m_fill0 = fillColor(getBits(m_nFillBits)); 
                }
                if( (flags&eflagsFill1)!=0 ) {
                    m_fill1 = fillColor(getBits(m_nFillBits)); 
                }
                if( (flags&eflagsLine)!=0 ) {
                    getBits(m_nLineBits);        /* line style */
                }
                if( (flags&eflagsNewStyles)!=0 ) {
                    // The new style table resets the bit state through getByte, so the two
                    // following 4-bit widths start on a byte boundary.
                    parseShapeStyle(version); 
                    m_nFillBits = getBits(4);
                    m_nLineBits = getBits(4); 
                }
                if( (flags&eflagsEnd)!=0 ) {
                    done = true;
                }
            } else {
                // End of shape
                done = true;
            }
        } else {
            // EDGERECORD
            boolean straight = false;
            if( getBits(1) != 0 ) {
                straight = true;
            }
            // The stored field holds the coordinate width minus 2, so a field value of 0 means
            // 2-bit deltas.
            int nBits = getBits(4)+2;
            if( straight ) {
                // Straight edge
                if( getBits(1) != 0 ) {
                    // General line
                    int x = getSBits(nBits); 
                    int y = getSBits(nBits);
                    lineTo(x, y); 
                } else {
                    if( getBits(1) != 0 ) {
                        // Vertical line
                        int y = getSBits(nBits);
                        lineTo(0, y); 
                    } else {
                        // Horizontal line
                        int x = getSBits(nBits); 
                        lineTo(x, 0);
                    }
                }
            } else {
                // Curved edge (quadratic segment)
                int oldx = m_x; 
                int oldy = m_y;
                getXy(nBits);
                int cx = m_x; 
                int cy = m_y;
                getXy(nBits);
                quad(oldx, oldy, cx, cy, m_x, m_y); 
            }
        }
        return done;
    }

    /**
     * Out-of-range indices yield 0, the same value as the never-written slot 0.
     */
    private int fillColor(int index)
    {
        if( index < 0 || index >= m_cmap.length ) {
            return 0;
        }
        return m_cmap[index];
    }

    /**
     * Reads the fill table and line table. A count byte of 0xff means a 16-bit count follows.
     * Style indices are 1-based, so m_cmap grows to nFills+1 entries (20 fills give length 21) and
     * never shrinks.
     */
    void parseShapeStyle(int version)
    {
        int fillType;
        int i;
        // Read fill styles.
        int nFills = getByte(); 

        if( nFills == 0xff ) {
            nFills = getWord(); 
        }

        if( m_cmap.length <= nFills ) {
            m_cmap = new int[nFills+1]; 
        }
        for( i = 1; i <= nFills; i++ ) {
            fillType = getByte(); 
            int color;
            if( (fillType&fillGradient) != 0 ) {
                getMatrix();
                int nColors = getByte();
                for( int j = 0; j < nColors; j++ ) {
                    getByte();        /* ratio */
                    // Gradient colors are consumed only to keep the read position right; they
                    // register nothing.
                    getColor(version);
                }
            } else if( (fillType&fillBits) != 0 ) {
                getWord();        /* bitmap id */
                getMatrix();
            } else {
                // Color fill
                color = getColor(version);
                // Register the color with the contour.
                m_cmap[i] = m_contour.addColor(color); 
            }
        }
        // Read line styles.
        int nLines = getByte(); 

        if( nLines == 0xff ) {
            nLines = getWord(); 
        }
        for( i = 1; i <= nLines; i++ ) {
            getWord();          /* width in twips */
            getColor(version);
        }
    }

    /**
     * Loops until an end tag or end of stream. At end of stream read() returns -1, getWord yields
     * -1|(-1<<8) = -1, and the tag becomes -1>>6 = -1, which the switch treats as the end.
     */
    void parseTags(boolean isSprite, int frameNum)
    {
        if( isSprite ) {
            getWord();
            getWord(); 
        }

        boolean done = false;
        while( !done ) {
            int tag = getTag();
            switch( tag ) {
                case -1:
                case stagEnd:
                    done = true;
                    break;
                case stagDefineShape:
                    parseDefineShape(0);
                    break;
                case stagDefineShape2:
                    parseDefineShape(2);
                    break;
                case stagDefineShape3:
                    parseDefineShape(3);
                    break;
                default  /* skip the tag      */:
                    while( m_filePos < m_tagEnd ) {
                        read();
                    }
                    break;
            }
        }  // end-while
    }

    /**
     * Emits a quadratic segment as lines. It recurses on de Casteljau halves until the curve fits
     * within one pixel row or its midpoint lies on the chord.
     */
    void quad(int x0, int y0, int x1, int y1, int x2, int y2)
    {
        // dy0, dy1, dy2 are the integer rows of the points; coordinates have a 15 bit fraction.
        int dy0, dy1, dy2;
        dy0 = y0 >> 15;
        dy1 = y1 >> 15;
        dy2 = y2 >> 15;
        int dist = dy0-dy2;
        // Flat case: the endpoint rows differ by at most one and the control point shares a row
        // with one endpoint.
        if( dist>=-1 && dist<=1 && (dy0==dy1 || dy2==dy1) ) {
            m_contour.line(x0, y0, x2, y2, m_fill0, m_fill1);
        } else {
            int xa, ya;         /* midpoints of the control polygon */
            xa = (x0+x1)>>1; 
            int xc = (x1+x2)>>1;
            // (xb,yb) is the curve point at t=1/2. For P0=(0,0), P1=(2,4), P2=(4,0), xa=(1,2),
            // xc=(3,2) and xb=(2,2).
            int xb = (xa+xc)>>1;
            ya = (y0+y1)>>1; 
            int yc = (y1+y2)>>1;
            int yb = (ya+yc)>>1;
            /* Flat enough: draw as a single line */
            if( distanceSquaredToLine( xb >> 15, yb >> 15, x0 >> 15, y0 >> 15, x2 >> 15, y2 >> 15) == 0 ) {
                this.m_contour.line(x0, y0, x2, y2, m_fill0, m_fill1);
            } else {
                // Subdivide at the curve's midpoint.
                quad(x0, y0, xa, ya, xb, yb);
                quad(xb, yb, xc, yc, x2, y2);
            }
        }
    }

    /**
     * Takes deltas, not an absolute point, and draws from the previous transformed pen position to
     * the new one.
     */
    void lineTo(int x1, int y1)
    {
        int x0 = this.m_x;            /* 15 bit frac */
        int y0 = this.m_y;            /* 15 bit frac */
        transformXy(x1, y1);
        this.m_contour.line(x0, y0, this.m_x, this.m_y, m_fill0, m_fill1);
    }

    /* Squared distance from point (x,y) to the segment (x1,y1)-(x2,y2).
     * Returns 0 if the point is on an endpoint and Integer.MAX_VALUE if
     * the nearest point lies outside the segment or the segment has no length.
     */
    int distanceSquaredToLine( int x, int y, int x1, int y1, int x2, int y2)
    {
        int dx31 = x - x1;        /* point minus line-origin */
        int dy31 = y - y1;
        if( (dx31 == 0 && dy31 == 0) || (x==x2 && y==y2) ) {
            return 0;
        }

        int dx21 = x2 - x1;        /* line endpt 2 - line endpt 1 */
        int dy21 = y2 - y1;
        if( dx21 == 0 && dy21 == 0 ) {
            return Integer.MAX_VALUE;
        }

        // u is the projection parameter t with a 15-bit fraction. The dot product is shifted left
        // 15 bits in an int, so it keeps its value only while its magnitude stays below 2^16. In
        // the example, (2·4+2·0)<<15 / 16 = 16384, which is t = 0.5.
        int u = (dx31*dx21 + dy31*dy21)<<15;
        int len2 = dx21*dx21 + dy21*dy21;
        u /= len2;        /* 15 bit fraction */

        // 32768 is t = 1, so a projection at or past the second endpoint is treated as outside.
        if( u<0 || u>=32768 ) {
            /*  the nearest point lies outside the line segment */
            return Integer.MAX_VALUE;
        }
        int px = x1 + (u*dx21>>15);    /* line pt closest to the given pt */
        int py = y1 + (u*dy21>>15);

        dx31 = px - x;    /* line pt minus given pt */
        dy31 = py - y;

        return dx31*dx31 + dy31*dy31;
    }

    /**
     * Reads a transform only to advance past it. The optional scale and rotate pairs share one
     * 5-bit width each, and the translate pair always follows.
     */
    void getMatrix()
    {
        initBits();
        if( getBits(1) != 0 ) {          /* scale factors present */
            int n = getBits(5);
            getSBits(n); 
            getSBits(n);        /* skip view matrix Sx,Sy */
        }
        if( getBits(1) != 0 ) {          /* rotate/skew factors present */
            int n = getBits(5);
            getSBits(n); 
            getSBits(n);        /* skip view matrix R0,R1 */
        }
        int n = getBits(5);
        getSBits(n);         /* dx: skip view x  (twips) */
        getSBits(n);         /* dy: skip view y  (twips) */
    }


    /**
     * Starts byte-aligned, then reads a 5-bit field width and four signed fields in the order
     * xmin, xmax, ymin, ymax.
     */
    void getRect()
    {
        initBits();
        int n = getBits(5);
        m_x0 = getSBits(n);
        m_x1 = getSBits(n);
        m_y0 = getSBits(n);
        m_y1 = getSBits(n);
    }

    /**
     * Sign-extends an n-bit field from its top bit. For example, n=4 with bits 1110 gives 14 |
     * 0xfffffff0 = -2.
     */
    int getSBits(int n)
    {
        int i = getBits(n);
        if( (i&(1<<(n-1))) != 0 ) {
            i |= 0xffffffff<<n;
        }
        return i;
    }

    void getXy(int nBits)
    {
        int x = getSBits(nBits);
        int y = getSBits(nBits);
        transformXy(x, y);
    }

    void transformXy(int x, int y)
    {
        this.m_xswf += x;
        this.m_yswf += y;
        this.m_x = this.m_xc + this.m_xscale*this.m_xswf + this.m_xscale2*this.m_yswf;
        this.m_y = this.m_yc + this.m_yscale*this.m_yswf + this.m_yscale2*this.m_xswf;
    }

    /**
     * Clears leftover bits first, so a byte read after bit fields always starts at the next byte
     * boundary.
     */
    int getByte()
    {
        initBits();
        return read();
    }

    /**
     * Little-endian: the first byte is the low byte.
     */
    int getWord()
    {
        initBits();
        int h1 = read();
        int h2 = read();
        return h1 | (h2<<8);
    }

    int getDWord()
    {
        int w = getWord();
        int h3 = read();
        int h4 = read();
        return w | (h3<<16) | (h4<<24);
    }

    /* flash .swf type colors:  0x00RRGGBB for RGB and 0xAARRGGBB for RGBA */
    int getColor(int version)
    {
        int r = getByte();
        int g = getByte();
        int b = getByte();
        int a;
        if( version == 3 ) {
            a = getByte();
        } else {
            a = 0;
        }
        int color = (a<<24) | (r<<16) | (g<<8) | b;
        return color;
    }

    /**
     * The 16-bit header packs the type in its upper 10 bits and the length in its low 6. A length
     * of 0x3f means a 32-bit length follows. m_tagEnd is measured from the position after the
     * header.
     */
    int getTag()
    {
        int tag = getWord();
        int tagLen = tag & 0x3f;
        tag >>= 6;              /* remove Type from TagLen*/
        if( tagLen == 0x3f ) {
            tagLen = getDWord();
        }
        m_tagEnd = m_filePos + tagLen;
        return tag;
    }

    void initBits()
    {
        m_bitPos = m_bitBuf = 0;
    }

    /**
     * Returns the next n bits MSB-first. While the buffer holds fewer than n bits, they are
     * shifted into place and a new byte is loaded. For n=5 on byte 0xB4, it returns 0xB4>>3 = 22
     * and leaves 3 bits, value 4. A following n=4 then combines 4<<1 with the top bit of the next
     * byte.
     */
    int getBits(int n)
    {
        int r = 0;
        int b;
        while( true ) {
            b = n - m_bitPos;
            if( b<= 0 ) {
                break;
            }
            r = r | m_bitBuf<<b;
            n -= m_bitPos;
            m_bitBuf = read();
            m_bitPos = 8;
        }
        r = r | m_bitBuf>> -b;
        m_bitPos -= n;
        // Keeps only the m_bitPos unread low bits so later ORs don't pick up consumed bits.
        m_bitBuf = m_bitBuf & 0xff>>(8-m_bitPos);
        return r;
    }

    /**
     * Returns the next byte as 0..255, or -1 at end of stream. On end of stream it resets m_bufn
     * so the next call tries the stream again, and m_filePos advances either way.
     */
    int read()
    {
        int i =-1;
        try {
            m_filePos++;
            if( m_bufi == m_bufn ) {
                m_bufn = m_in.read(m_buf, 0, m_buf.length);
                m_bufi = 0;
                if( m_bufn <= 0 ) {
                    m_bufn = 0;
                    return i;
                }
            }
            i = m_buf[m_bufi++] & 0xFF;
        } catch( IOException ioe ) {
            throw new UncheckedIOException(ioe);
        }
        return i;
    }
    
    byte[] m_buf = new byte[128];
}
