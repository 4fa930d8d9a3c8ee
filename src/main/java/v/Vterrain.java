package v;

// Smoothly undulating 3D terrain from grayscale contour map.
// Height is specified by grayscale, in the range 0 to 255, and rendering
// writes the distance of each pixel into its top byte, achieving hidden
// line removal and varying the step size along each view ray.

public class Vterrain extends Viewport {


//-----------------------
// Public fields.
//-----------------------

public VpolyTerrain m_contour;
public Vilib         m_lib;

/**
 * 32768 is cos 0 in 15-bit fixed point. With m_hsin at 0, this is the heading north.
 */
public int  m_hcos = 32768;       // Cosine of heading from north.
public int  m_hsin;               // Sine of heading from north.
public int  m_horizon;            // y of horizon.


//-----------------------
// Private constants.
//-----------------------

static final int  ZBSHIFT = 1;

static final int  ZDSHIFT =  6;   // Distance shift.
static final int       ZM = 32;   // Vertical magnitude.
static final int    ZHS   = 12;   // Horizontal shift.
static final int       ZMAG= 5;   // Magnitude shift.
static final int      ZHB  = 4;   // Horizontal bits.

static final int       FOCAL = 1024; // Projection distance.

static final boolean ZGH = true;  // Get vertical integer pixel heights.
static final boolean SMOOTH = false; // Lose texture parallax.

static final int  TEXSHIFT = 10;  // Texture shift.

static final int  TEXFRACMASK = (1 << TEXSHIFT) - 1;

// Skip horizontal blocks this step times: 1, 2, 4
public static final int COLINC = 2;

// Lighting shift.
static final int  LIGHTSHIFT = (SMOOTH ? 10 : 0);

/**
 * ZMAX is chosen so that ze >> ZDSHIFT stays within 0 to 255.
 */
static final int ZMAX   = 16352;
static final int ZSTEPMAX = 64;
static final int ZSKIP = 7 << ZMAG;


//-----------------------
// Private fields.
//-----------------------

int m_heading; // Rotation about the y-axis, in the range 0 to 32767.
int[]                 m_sky;
short[]               m_skywrite; // Y at which to start drawing the sky.
boolean               m_render;
int[]                  m_texi;


//=========================================================================
//                              LIGHT
//=========================================================================

// Apply lighting to a packed RGB color component, where light is a 15-bit
// signed fraction.
private final int light(int c, int light) {
    int d = c & 255;
    // light is a fraction of 32768. For example, light = 16384 turns 200 into 300, which is
    // clamped to 255, and light = -32768 gives 0.
    d += (d * light) >> 15;
    if (d < 0) {
        d = 0;
    }
    else
    if (d > 255) {
        d = 255;
    }
    return d;
}


//=========================================================================
//                      DRAW TERRAIN AND SPRITES
//=========================================================================

// Draw the terrain and sky.  Includes hidden line removal.
// Also update array m_skywrite.
// Do this on a grid using a viewing rectangle for horizontal clipping.
// For each x, scan from viewing rectangle bottom y to top.
// Above the terrain, the column is filled from the sky gradient.
void drawTerrain(int[] rgb, int pitch, int h, int x0, int y0, int x1, int y1) {

int xs, ys, ze;
// Must be signed.
int xv, dx, dy, dz, dslope, dslope0, dy0;
// Must include sign bit.
int ysi, ysitop, s;
// ze = distance from viewer.
// dx, dy, dz = slope of view ray.
// wx, wy, wz = current point of view ray.
// zs = height covered by one pixel at the current distance.

VpolyTerrain pt = m_contour;
Vilib  vlib = m_lib;
int[]       sky = m_sky;
int[]     texlibi = pt.m_texlibi;

dslope0 = 1;
// Rays at rows below the horizon start with a downward slope. For example, y1 = 200 and horizon
// 100 give dy0 = -100.
dy0 = -dslope0 * (y1 - m_horizon);

// Resetting m_cachey to -1 makes the cache test fail for any non-negative wz, so the first visible
// voxel always looks up its texture.
pt.m_cachey = -1;
int wx, wy, wz, z0, z1, z2, z3, zstep, xi, zi, zi0, c, zs, ht, d, d2, h2;
int wi = 0;
int[]   timgRgb = null;
int tx;
int ty;
boolean dbl;
int lite;
int skyc;

// Loop through each x.

for (xs = x0; xs < x1; xs += COLINC) {

    ys = y1;
    ysi = y1 * pitch + xs;
    ysitop = y0 * pitch  + xs;
    s = m_skywrite[xs];
    if (s < y0) {
        s = y0;
        }
    z0 = pt.m_zout;
    z1 = z0;
    z2 = z0;
    z3 = z0;
    // The ray is traced only when the stored sky start s lies less than two rows below y1.
    if (s-2 < y1) {

    // Compute direction of ray from camera in world coordinates.
    // Views found using fcos and fsin should be fully utilized, so
    // have about 32 times more precision than integer world coordinates.
    xv = (xs - (pitch >> 1)) * dslope0;
    // The forward component is -sin or -cos shifted by ZMAG. This gives screen-x offsets 32 times
    // the weight of one forward unit.
    dx = ((xv * m_hcos) >> 15) - (-m_hsin >> ZMAG);
    dz = ((xv * m_hsin) >> 15) + (-m_hcos >> ZMAG);
    dy = dy0;
    dslope = dslope0;

    // Start the ray ZSKIP steps out from the viewer.
    wx = m_wx;
    wy = m_wy;
    wz = m_wz;
    dbl = true;
    zstep = 1;
    zs = 0;
    ze = ZSKIP;

    wx += dx * ZSKIP;
    wy += dy * ZSKIP;
    wz += dz * ZSKIP;
    zs += ZSKIP;

    // Position ray start point: step back while below ground and the
    // ground keeps getting lower.
    ht = pt.getHeight(wx, wz);
    d = ht - wy;
    // Stepping back stops at ZSKIP >> 1 (224 >> 1 = 112). It also stops once the ground behind the
    // ray is higher than the current gap.
    while (d > 0 && ze > (ZSKIP >> 1)) {
        ze -= zstep;
        wx -= dx;
        wy -= dy;
        wz -= dz;
        zs -= zstep;
        d2 = pt.getHeight(wx, wz) - wy;
        if (d2 > d) {
            break;
        }
        d = d2;
    }

    // Create a column from s to y1.
    for (; ze < ZMAX; ze += zstep) {

    wx += dx;
    wy += dy;
    wz += dz;

    if (ZGH) {
        ht = pt.getHeight(wx, wz);
    }
    else {
        // Retrieve heights from a 2X2 square for bilinear interpolation.
        xi = wx >> 16;
        zi = wz >> 16;

        if (xi < 0 || xi >= 255 || zi < 0 || zi >= 255) {
            z0 = pt.m_zout;
            ht = z0;
            z1 = z0;
            z2 = z0;
            z3 = z0;
        }
        else {
            zi0 = (zi << 8) | xi;
            z0 = (pt.m_zcache[zi0] & 255) << ZHS;
            z1 = (pt.m_zcache[zi0+1] & 255) << ZHS;
            z2 = (pt.m_zcache[zi0+256] & 255) << ZHS;
            z3 = (pt.m_zcache[zi0+257] & 255) << ZHS;

            // Fractional position within the square.
            xi = (wx >> 4) & 0xfff;
            zi = (wz >> 4) & 0xfff;
            ht = z0; if (z0 != z1) ht += (((z1 - z0) * xi) >> 12);
            h2 = z2; if (z2 != z3) h2 += (((z3 - z2) * xi) >> 12);
            if (ht != h2) ht += (((h2 - ht) * zi) >> 12);
            }
        }

    d = ht - wy;
    if (d > 0) {

        // Visible voxel(s).
        dbl = false;
        // The ground rose more than one pixel's height (zs) within a coarse step. Back up one step
        // and halve the step, slope and direction, then retry, so thin ridges are not skipped.
        if (d > zs  &&  zstep > 1) {

            // Too far, take half step.
            wx -= dx;
            wy -= dy;
            wz -= dz;
            ze -= zstep;
            zstep >>= 1;
            dslope >>= 1;
            dx >>= 1;
            dy >>= 1;
            dz >>= 1;
            continue;
            }

        // Visible voxel found: render it using its texture.

        xi = wx >> (TEXSHIFT + 1);
        // The texture index is looked up again only when the ray leaves the cached row (wz >> 15)
        // or the span m_cachex0 to m_cachex1.
        if (pt.m_cachey != wz >> 15 || pt.m_cachex0 > xi || xi >= pt.m_cachex1) {
            // Points outside 0 to 1 << 24 on either axis use texture index 3.
            if (wx < 0  ||  wx >= (1 << 24)  ||
                    wz < 0  ||  wz >= (1 << 24)) {
                wi = 3; // Off-map.
                }
            else {
                wi = pt.getXy2(wx, wz);
                wi = texlibi[wi];
                }
            timgRgb = vlib.getPicture(wi).m_rgb;
            }
        // Textures are 512 by 512. Texel coordinates wrap every 512 << TEXSHIFT world units.
        tx = (wx >> TEXSHIFT) & 511;
        ty = (wz >> TEXSHIFT) & 511;
        c = timgRgb[(ty << 9) + tx];

        if (ZGH  ||  z0 != z1 || z0 != z2 || z0 != z3) {

            // Apply lighting from the slope towards a nearby point.
            lite = ht - pt.getHeight(wx + (1 << 15), wz + (1 << 15));

            if (lite != 0) {
                // For texture indices 5 and 7 the shading difference is quartered.
                if (wi == 5  ||  wi == 7) {
                    lite >>= 2;
                    }
                c = pt.shade(c, lite);
                }
            }
        // The top byte holds ze >> ZDSHIFT. The loop only runs while ze < ZMAX, so ze is at most
        // 16351, and 16351 >> 6 = 255 fits in the byte.
        c = ((ze >> ZDSHIFT) << 24) | (c & 0xffffff);

        // Draw 1,2, or 4 pixels width.
        while (ht > wy) {
            ysi -= pitch;
            if (ysi < ysitop) {
                // Setting ze to ZMAX also ends the ray loop once the column reaches the top of the
                // rectangle.
                ze = ZMAX;
                break;
                }
            rgb[ysi] = c;
            if (COLINC >= 2) {
                rgb[ysi+1] = c;
                }
            if (COLINC == 4) {
                rgb[ysi+2] = c;
                rgb[ysi+3] = c;
                }
            dy  += dslope;
            wy += zs;
            ys--;
            }
        zs += dslope;
        continue;
        }

    zs += dslope;
    // The step doubles only after two empty steps in a row, because a hit clears dbl. Doubling
    // stops at ZSTEPMAX.
    if (dbl && zstep < ZSTEPMAX) {
        zstep <<= 1;
        dslope <<= 1;
        dx <<= 1;
        dy <<= 1;
        dz <<= 1;
        }
    dbl = true;
    }
    // m_skywrite is updated only when the rectangle starts at the top row, so the stored sky start
    // covers the whole column.
    if (y0 == 0) {
        m_skywrite[xs] = (short) ys;
        }
    }

    // With no buffer the sky is painted up to y0. With a buffer, painting stops at s, and rows
    // above s keep the sky from earlier frames.
    if (m_rgb == null) {
        s = y0;
        }

    // Draw the sky above the terrain.
    for (ys--; ys >= s; ys--) {
        ysi -= pitch;
        skyc = sky[ys];
        rgb[ysi] = skyc;
        if (COLINC >= 2) {
            rgb[ysi+1] = skyc;
            }
        if (COLINC == 4) {
            rgb[ysi+2] = skyc;
            rgb[ysi+3] = skyc;
            }
        }
    }
}

// Draw all child Vsprites, restricted to the rectangle (x0,y0)-(x1,y1).
private void drawSprites(int[] rgb, int pitch, int h, int x0, int y0, int x1, int y1) {

    for (Vsprite sprite = m_child; sprite != null; sprite = sprite.m_sibling) {
        Vilib vlib = sprite.m_lib;
        if (vlib != null) {
            int zscale = sprite.m_sscale;
            int x0a = sprite.m_sx0;
            int y0a = sprite.m_sy0;
            int x1a = sprite.m_sx1;
            int y1a = sprite.m_sy1;
            int shskew = 0;

            // Skew for the shadow.
            if (sprite.m_shadow) {
                int dy = y1a - y0a;
                shskew = dy >> 1;

                // Lie with respect to feet.
                x0a += shskew;
                }

            // Clip the 2D sprite to the viewing rectangle.
            if (x0a < x0) {
                x0a = x0;
                }
            if (y0a < y0) {
                y0a = y0;
                }
            if (x1a > x1) {
                x1a = x1;
                }
            if (y1a > y1) {
                y1a = y1;
                }

            sprite.m_zclipped = 0;
            if (y0a < y1a) {

                // Rescale sprite to 3D screen and draw it.
                int i = sprite.m_libi;
                int x0f = sprite.m_sx0f;
                int y0f = sprite.m_sy0f;
                int rz = sprite.m_sz >> 15;
                if (x0a < x1a ) {
                    sprite.m_zclipped = vlib.drawPicture(i, rgb, pitch, h,
                        x0a, y0a, x1a, y1a, x0f, y0f, zscale, rz, sprite.m_alpha);
                    }
                if (shskew != 0) {

                    // Draw shadow.
                    x0a = sprite.m_sx0;
                    // The shadow starts shskew rows, half the sprite height, above the sprite's
                    // bottom edge.
                    y0a = sprite.m_sy1 - shskew;
                    if (x0a < x0) {
                        x0a = x0;
                        }
                    if (x0a < x1a) {
                        // The shadow is offset left by shskew in 15-bit fixed point, matching the
                        // skew added to x0a.
                        x0f -= shskew << 15;
                        y0f = y0a << 15;
                        if (y0a < y0) {
                            y0a = y0;
                            }
                        if (y0a < y1a) {
                            Vpicture vp = vlib.getPicture(i);
                            if (vp != null) {
                                vp.drawShadow(rgb, pitch, h,
                                    x0a, y0a, x1a, y1a, x0f, y0f, zscale, rz + 1, 128);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

// Repaint the rectangle (x0,y0)-(x1,y1).
@Override
void draw(int[] rgb, int pitch, int h, int x0, int y0, int x1, int y1) {
    if (m_rgb != null) {
        if (m_render) {
            // A partial rectangle leaves m_render set, so the whole buffer is rendered later.
            m_render = x1 != m_width  ||  y1 != m_height;
            drawTerrain(m_rgb, pitch, h, x0, y0, x1, y1);
            }
        super.draw(rgb, pitch, h, x0, y0, x1, y1);
        }
    else {
        drawTerrain(rgb, pitch, h, x0, y0, x1, y1);
        }
    drawSprites(rgb, pitch, h, x0, y0, x1, y1);
    }

// Get the heading used in rotateX and rotateZ.
public int getHeading() {
    return m_heading;
    }

// Retrieve the x component of vector [x,z] when rotated about the y-axis by
// the current heading.
public int rotateX(int x, int z) {
    return fmul(x, m_hcos) - fmul(z, m_hsin);
    }

// Retrieve the z component of vector [x,z] when rotated about the y-axis by
// the current heading.
public int rotateZ(int x, int z) {
    return fmul(z, m_hcos) + fmul(x, m_hsin);
    }

// Set the height of the viewer to h above the ground.
public void setHeight(int h) {
    if (m_contour != null) {
        setWxyz(m_wx, h + m_contour.getHeight(m_wx, m_wz), m_wz);
        }
    }

// Set the horizontal angle of view in the range 0 to 32767.
public void setHeading(int h) {
    // Headings wrap at 15 bits, so 32768 becomes 0.
    h &= 32767;
    if (h != m_heading) {
        m_heading = h;
        m_hcos = fcos(h);
        m_hsin = fsin(h);
        }
    }

public void setHorizon(int horizon) {
    m_horizon = horizon;
    }

// Point the terrain camera at a world coordinate.
// Note that the y coordinate (height) is ignored.
public void lookAt(int x, int z) {
    m_heading = fatan2(x - m_wx, m_wz - z);
    m_hcos = fcos(m_heading);
    m_hsin = fsin(m_heading);
    }

// Move the viewer parallel to the xz-plane.
public void move(int dist) {
    int x = fmul(dist, m_hsin);
    int z = fmul(dist, m_hcos);
    // At heading 0 (m_hsin 0, m_hcos 32768), a positive dist moves toward smaller z.
    setWxyz(m_wx + x, m_wy, m_wz - z);
    }

// Set the [wx,wy,wz] of this terrain to a point inside the contour [x,z] that
// is h height units above the ground.
public void setWxhz(int x, int h, int z) {
    h += m_contour.getHeight(x, z);
    setWxyz(x, h, z);
    }

// Set the projected, scaled screen coordinates and z value for the Vsprite s
// relative to this Vterrain's field of view in this Viewport.
public void setScreenCoords(Vsprite s) {
    int ze;
    int xe;
    int xe0, ze0, ye0;
    int x, y;
    int scale;
    long zscale;

    xe0 = s.m_wx - m_wx;
    ze0 = m_wz - s.m_wz;
    ze = fmul(ze0, m_hcos) + fmul(xe0, m_hsin);
    // Sprites closer than 131072 in front, behind the viewer, or at 65536*8176 or beyond get an
    // empty screen rectangle.
    if (ze > 131072 && ze < 65536*8176) {

        xe = fmul(xe0, m_hcos) - fmul(ze0, m_hsin);
        ye0 = s.m_wy - m_wy;

        scale = s.m_scale;

        // Project onto screen, centered horizontally, with y relative to
        // the horizon. Use long arithmetic to avoid overflow.
        zscale = FOCAL;
        // FOCAL << 30 is 2^40, which needs a long. For example, ze = 1 << 26 gives zscale = 16384.
        zscale <<= 30;
        zscale /= ze;

        scale = (int)(scale * zscale >> 15);

        // If the scale is within about 10% of unity, don't bother scaling.
        if (scale > 29491 && scale < 36044) {
            scale = 32768;
            }

        // m_width << 14 is half the width in 15-bit fixed point, which centres x on the screen.
        x = (m_width << 14) + (int)(xe * zscale >> 15);
        y = (m_horizon << 15) - (int)(ye0 * zscale >> 15);
        s.rescale(x, y, scale);

        s.setZ((ze >> 1) - 32768); // Half avoids overflow in scaling.
        }
    else {
        s.m_sx0 = 0;
        s.m_sx1 = 0;
        s.m_sy0 = 0;
        s.m_sy1 = 0;
        }
    }

// Set this Viewport to a sky gradient.
public void setSkyGradient(int top, int bot) {

int i, n, db;

    m_sky = new int[m_height];
    // The gradient runs 10 rows past the horizon, limited to m_height. n must be positive for the
    // division. For example, n = 110 gives db = 297, and the last row blends at 32373.
    n = m_horizon + 10;
    if (n > m_height) {
        n = m_height;
        }
    db = 32768 / n;

    // Gradient down to just below the horizon, solid colour beneath.
    for (i = 0; i < n; i++) {
        m_sky[i] = bilurpRgb(top, bot, i*db);
        }
    for (i = n; i < m_height; i++) {
        m_sky[i] = bot;
        }

    m_skywrite = allocShort(m_width);
    }

// Draw changes.
@Override
void renderChangeDetect(int x0, int y0, int zscale) {

    // Detect changes to Vterrain.
    int csum = m_wx + m_wy + m_wz + m_heading + m_horizon;
    csum += m_width + m_height;
    if (csum != m_csum) {
        m_csum = csum;
        m_render = true;
        rescale(x0, y0, zscale);
        redraw(m_sx0, m_sy0, m_sx1, m_sy1);

        // Probably moving, so regenerate and redraw all sprites.
        for (Vsprite sprite = m_child; sprite != null; sprite = sprite.m_sibling) {
            // Sprite checksums are refreshed here so the else branch does not redraw them again on
            // the next pass.
            sprite.m_csum = sprite.m_wx + sprite.m_wy + sprite.m_wz + sprite.m_libi;
            setScreenCoords(sprite);
            }
        }
    else {

        // Detect change to any sprite and redraw all changes.
        for (Vsprite sprite = m_child; sprite != null; sprite = sprite.m_sibling) {

            // If this changes, rerender sprite and redraw it.
            csum = sprite.m_wx + sprite.m_wy + sprite.m_wz + sprite.m_libi;
            if (csum != sprite.m_csum) {
                sprite.m_csum = csum;

                // Redraw the area the sprite used to cover.
                sprite.redraw();

                // Replot and redraw the sprite.
                setScreenCoords(sprite);
                sprite.redraw();
                }
            }
        }
    }

// If the terrain needs to be rendered, then render it.
public void renderTerrain() {
    if (!m_render || m_rgb == null) {
        return;
        }
    m_render = false;
    drawTerrain(m_rgb, m_width, m_height, 0, 0, m_width, m_height);
    }

// Ensure that viewport is at least this far above the terrain.
public void setAboveGround() {
    // The viewer keeps at least 1 << 17 height units above the ground at its position.
    int h = m_contour.getHeight(m_wx, m_wz) + (1 << 17);
    if (m_wy < h) {
        m_wy = h;
        }
    }

// Set the size; without double buffering, drop the m_rgb buffer.
public Vterrain(int width, int height, boolean doubleBuffer) {
    setWidthHeight(width, height);
    // Without double buffering, terrain is drawn straight into the caller's rgb in draw, and
    // renderTerrain does nothing.
    if (doubleBuffer == false) {
        if (m_rgb != null) {
            deleteInt(m_rgb);
            m_rgb = null;
            }
        }
    }
}
