package golf;

import v.V;
import v.Vdisplay;
import v.Vector;
import v.Vfont;
import v.Viewport;
import v.Vilib;
import v.Vmenu;
import v.Vphob;
import v.VpolyTerrain;
import v.Vpolyn;
import v.Vsprite;
import v.Vswf;
import v.Vterrain;
import v.Vtext;

public class Golf extends Viewport
{
    static final boolean ATT_TRIAL = false;

    static final int BALLMINSCALE = 16384;  // minimum scaling factor for ball
    static final int CAMDIST = 305816;  // camera distance behind golfer
    static final boolean CHEAT = false;
    static final int CLUBDRIVER = 0;  // index of driver club
    static final int CLUBN = 11;  // number of clubs
    static final int CLUBPUTTER = 10;  // index of putter
    static final int CLUBWEDGE = 9;  // index of wedge
    static final int COURSEN = 3;  // number of courses
    static final int C_DESERT = 1;
    static final int C_JUNGLE = 3;
    static final int C_MOUNTAIN = 0;  // course number for mountain
    static final int C_OCEAN = 2;
    static final int FEET = 10922;  // 1 foot
    static final int FLAGRAN = 3;
    static final int FORCEH4 = 58;
    static final int FORCEHEIGHT = FORCEH4 * 4;
    static final int FORCEWIDTH = 40;
    static final int FTPERSEC = 11184;  // feet per second
    static final int GRAVITY = 359834;  // acceleration due to gravity
    static final int HOLEN = 18;  // holes per course
    static final int HOLESKEW = 6;
    static final int INCHES = FEET / 12;  // 1 inch
    static final int MAGIC = 59;
    static final int MENUCOLORBG = 0x800070a0;  // translucent blue background
    static final int MENUINSET = 4;
    static final int MPH = 16403;  // miles per hour conversion
    static final boolean OROBOT = false;
    static final int POLYDIM = 512;  // size in meters of terrain array
    static final int PREFS_COURSE = 10;  // game course
    static final int PREFS_FLAGS = 4;
    static final int PREFS_HOLE = 0;  // game hole number
    static final int PREFS_KEY = 8;
    static final int PREFS_N = 40;
    static final int PREFS_PIN = 6;
    static final int PREFS_SCORE = 2;
    static final int PREFS_TOP = 12;
    static final int SCROLLAMT = 1048576;  // keyboard overhead view scroll adjustment
    static final int SCROLLSHOW = 4194304;
    static final int SKYBOT = 0xff3399ff;
    static final int SKYTOP = 0xff005995;
    static final int STATENEWSIZE = 1;  // game state new screen size
    static final int STATEOVERHEAD = 4;  // game state main overhead view
    static final int STATEOVERHEADBALLMOVE = 8;  // overhead as ball moves
    static final int STATESWINGWAIT = 6;  // game state expect player swing or clubs
    static final int STATE_BALL_MOVE = 0;  // game state ball is moving forward
    static final int STATE_FORCE_SET = 11;
    static final int STATE_MAIN_MENU = 9;  // main menu
    static final int STATE_MOVE = 14;  // up/down/left/right keys move perspective view
    static final int STATE_NEWHOLE = 2;  // game state generate new hole, initialize data
    static final int STATE_OVERHEAD_MESSAGE = 7;  // message on top of overhead
    static final int STATE_OVERHEAD_SINK = 5;  // overhead sink effect when ball in water
    static final int STATE_PUTT = 13;
    static final int STATE_SCORE = 10;  // show score card
    static final int STATE_SWING = 12;
    static final int SWINGFRAMES = 3;
    static final int TEXTCOLOR = 0xffffffff;
    static final int TOPN = 7;  // number of top scores
    static final int TRACERN = 8;  // number of tracer sprites
    static final boolean TREESHADOW = true;  // whether tree shadows are on
    static final int UPDOWN = 10922;  // perspective view up/down
    static final int VELMIN = 455;  // ball velocity considered stopping
    static final int WINDBITS = 5 + 2;
    static final int WINDSTEP = 128;  // wind change per frame traveling to target speed
    static final int WINDSZ = 32;  // arrow size in window
    static final int WORLDBITS = 9;  // meters
    static final int WORLDDIM = 1 << WORLDBITS;  // size in meters of a side of the world
    static final int WS = 2;
    static final int YARDS = FEET * 3;  // 1 yard
    static final int ZOOMSCALE = 49152;  // overhead zoom in factor
    static final int ZOOMSCALEINV = 21845;  // overhead zoom out factor

    static final int AIMTHRESH = FAST ? 512 : 1024;

    static final String URL = "market://details?id=com.example.golf";
    static final String[] m_opponentName = {"None", "Liz", "Chip"};

    static final String[] m_clubs = { // club names with menu key
    "1 1W-250", "2 3W-230", "3 3i-200", "4 4i-185", "5 5i-170", "6 6i-155",
        "7 7i-140", "8 8i-125", "9 9i-110", "# PW-60", "* PT-100" };

    static final int m_clubRangeLoft[] = { // max club range and loft angle per club
        8191500, 1092, 7536180, 1365, 6553200, 1456, 6061710, 1820,
        5570220, 2184, 5078730, 2548, 4587240, 2912, 4095750, 3276,
        3604260, 3640, 1965960, 5461, 1092200, 0 };

    static final String[] m_courseName = {"1 Sierra Pines", "2 Desert Palms", "3 Maritime Moors", "4 Random Hole"};

    static final int[] m_holeCoords = {
    // per hole: tee x,z (m), flag x,z (m), view x,z (m)
    // course mountain
     89, 436, 75, 76, 75, 76, 178, 95, 187, 252, 187, 252, 291, 461, 472, 56, 300, 167,
     89, 441, 94, 71, 94, 71, 193, 150, 190, 332, 190, 332, 282, 450, 459, 57, 303, 251,
    175, 449, 88, 134, 161, 202, 272, 268, 279, 380, 279, 380, 426, 444, 307, 61, 411, 304,
     88, 436, 92, 94, 92, 94, 176, 196, 184, 386, 184, 386, 447, 465, 236, 67, 427, 183,
     75, 447, 150, 138, 90, 215, 191, 252, 190, 428, 203, 432, 289, 460, 462, 62, 288, 169,
     90, 402, 84, 97, 84, 97, 165, 152, 175, 385, 175, 388, 442, 457, 199, 56, 452, 216,
    // course desert
     79, 465, 58, 60, 58, 60, 170, 158, 174, 343, 174, 343, 409, 463, 187, 64, 420, 209,
     62, 455, 127, 67, 127, 67, 199, 230, 212, 418, 212, 418, 294, 454, 446, 64, 298, 225,
     79, 464, 102, 63, 102, 63, 175, 189, 168, 400, 168, 400, 408, 464, 198, 95, 404, 203,
     66, 452, 134, 74, 50, 293, 203, 172, 197, 382, 197, 382, 304, 449, 417, 59, 281, 204,
     59, 448, 158, 71, 71, 192, 268, 291, 288, 449, 288, 449, 409, 465, 269, 60, 406, 262,
     79, 461, 194, 69, 83, 202, 170, 164, 179, 398, 179, 398, 266, 446, 430, 68, 260, 167,
    // course ocean
     93, 461, 212, 60, 77, 179, 192, 151, 163, 307, 163, 307, 223, 463, 449, 61, 273, 248,
    182, 465, 74, 79, 152, 180, 276, 154, 280, 333, 280, 333, 444, 469, 215, 46, 398, 86,
     69, 455, 74, 72, 99, 219, 227, 247, 225, 384, 225, 384, 438, 470, 185, 63, 418, 105,
     58, 400, 64, 63, 76, 196, 144, 200, 137, 457, 137, 457, 232, 464, 457, 48, 215, 106,
     76, 460, 259, 102, 82, 154, 197, 247, 196, 463, 196, 463, 283, 462, 155, 48, 386, 153,
     65, 457, 63, 127, 64, 231, 151, 231, 158, 366, 158, 366, 445, 453, 157, 93, 440, 120,
    };

    // terrain file suffix per hole
    static final String[] m_holeTerrain = {
    "holes_1_3", "holes_1_3", "holes_1_3", "holes_4_6", "holes_4_6", "holes_4_6",
    "holes_7_9", "holes_7_9", "holes_7_9", "holes_10_12", "holes_10_12", "holes_10_12",
    "holes_13_15", "holes_13_15", "holes_13_15", "holes_16_18", "holes_16_18", "holes_16_18"};

    static final byte[] m_par = {
    4, 3, 5, 4, 3, 5, 4, 3, 5,
    4, 3, 5, 4, 3, 5, 4, 3, 5};

    int m_aim; // aim heading
    int m_aimdist; // distance along aim (m)
    boolean m_applet;
    boolean m_bad; // bad club or input
    Vsprite m_ball; // ball sprite
    Vsprite m_ballShadow; // ball shadow sprite
    Vsprite m_ballTracer; // sprite for aim ball
    int m_ballDist; // distance to flag (m)
    int m_ballStopped; // frames ball stopped (animation frames)
    Vsprite m_ballo; // overhead ball
    Vsprite m_balloShadow; // overhead ball shadow
    int m_camdist; // terrain camera distance (m)
    int m_camheight; // terrain camera height (m)
    int m_club; // club number
    VpolyTerrain m_contour; // game terrain
    Vsprite m_copyright;
    int m_course;
    boolean m_dragok; // motion is drag gesture
    Vtext m_evalIn; // eval number input
    Vsprite m_evalMenu; // menu to enter key number
    Vtext m_evalPin; // PIN number field
    Vsprite m_flag; // flag position
    Vsprite m_flago; // overhead flag position
    int m_force; // force factor applied in swing
    Vsprite m_forceControl; // force bar display
    Vsprite m_forceSprite; // force sprite
    Vsprite m_golfer; // golfer
    int m_height2; // new screen height set in setWidthHeight
    int m_hole;
    byte[] m_prefs = new byte[PREFS_N]; // preferences
    int m_keyTries; // number of tries to enter valid eval key
    Vilib m_lib;
    Vmenu m_menu; // game menu
    Vtext m_menuClub; // current club selection text
    boolean m_menuHide; // game menu hidden state
    Vmenu m_menuc; // club menu
    Vmenu m_menum; // main menu
    Vmenu m_menuo; // overhead menu
    Vtext m_message; // message on perspective view or overhead screen
    int m_oballx; // saved x other player
    int m_obally; // saved y
    int m_oballz; // saved z
    boolean m_odone; // other player hole complete
    int m_oforce; // other player force
    int m_oscore; // other player score
    int m_ostrokes; // other player stroke count
    int m_ovx; // overhead view x location
    int m_ovy; // overhead view y location
    boolean m_random;
    boolean m_resume;
    int m_scalemin; // minimum overhead scale
    int m_score;
    Vsprite m_scoreCard; // score card at end of hole
    Vtext m_scoreHole; // rows and columns in score card
    Vtext m_scoreRound;
    Vtext m_scoreScore;
    Vtext m_scoreStrokes;
    Vtext m_scoreTitle;
    int m_strokes; // stroke counter
    boolean m_sunk; // ball in hole
    Vtext m_soundMenu; // menu item for sound
    int m_state; // one of STATE* game states
    int m_statelast;
    Vterrain m_terrain;
    String m_terrainName; // loaded terrain file name
    Vtext m_wait; // wait text
    Vphob m_ballp = new Vphob();
    Vector m_ballpLast = new Vector();
    boolean m_eval = true;
    int m_golferPic = 39;
    boolean m_oturn;
    int m_pballx; // saved x player
    int m_pbally; // saved y
    int m_pballz; // saved z
    boolean m_pdone; // player hole complete
    String m_pin; // unique player pin, decimal digits
    int m_opponent = 1;
    int m_pbase = m_golferPic; // player golferPic
    int m_pscore; // player score
    int m_pstrokes; // player stroke count
    boolean m_preloadFail;
    StringBuffer m_sb = new StringBuffer();
    Vswf m_swf = new Vswf(); // terrain reader
    Vsprite[] m_tracer = new Vsprite[TRACERN]; // tracer sprites
    int m_traceri; // tracer sprite index next to use
    int m_ty0; // terrain camera initial height (m)
    Vector m_v = new Vector();
    int m_width2; // new screen width set in setWidthHeight
    int m_windAngle; // wind direction on ground
    int m_windAngle2; // towards direction
    Vpolyn m_windArrow; // wind direction arrow
    int m_windMph; // wind speed
    int m_windMph2; // towards speed
    Vswf m_windSwf;
    Vsprite m_overhead; // overhead view
    Vsprite m_overlay;
    Vtext m_overlayClub;
    Vtext m_overlayHole;
    Vtext m_overlayScore;
    Vtext m_overlayStroke;
    Vtext m_overlayWind;
    Vtext m_overlayYards; // strokes, club, yards in overlay
    Vsprite m_korea;

    public static void main(String[] args)
    // start in a window of width height, 800 x 480 by default
    {
        int w = args.length > 1 ? Integer.parseInt(args[0]) : 800;
        int h = args.length > 1 ? Integer.parseInt(args[1]) : 480;
        Vdisplay display = new Vdisplay(w, h);
        Golf golf = new Golf();
        golf.setWidthHeight(w, h);
        golf.init(display);
        golf.run();
        System.exit(0);
    }

    void aim(int h)
    // rotate m_aim by angle h and adjust view if rotation is large enough
    {
        m_aim += h;
        m_aimdist = 0; // trigger motion to new view
        int d = m_aim - m_terrain.getHeading() & 0x7fff;
        if (d > 16384)
            d = 32768 - d;
        if (d > AIMTHRESH)  // change view when jump large enough
        {
            m_terrain.move(m_camdist);
            m_terrain.setHeading(m_aim);
            m_terrain.move(-m_camdist);
            wipeLeftToRight();
            flush();
        }
    }

    void ballHit()
    // launch ball based on m_force
    {
        int force = m_force >> 15;
        m_state = STATE_BALL_MOVE;

        // setup wind
        if (m_oturn)
            m_ballp.m_wind.set(0, 0, 0);
        else
        {
            int w = fmul(m_windMph, 196836);
            m_ballp.m_wind.set(fmul(w, fsin(m_windAngle)), 0,
                -fmul(w, fcos(m_windAngle)));
        }

        m_ballStopped = 0;
        m_strokes++;

        // compute initial speed to reach club distance at club loft
        int c = m_club << 1;
        int dist = m_clubRangeLoft[c]; // club distance
        int loft = m_clubRangeLoft[c + 1]; // club loft angle
        dist = (int)((long)dist * force / 200L);
        int vel;
        int yvel;

        if (loft == 0)
        {
            vel = fsqrtl(dist * 12);
            yvel = 0;
        }
        else
        {
            long b = fmul(dist, 29491) * (long) GRAVITY;
            vel = fsqrtl(b / fsin(loft << 1));
            yvel = fmul(fsin(loft), vel);
            vel = fmul(fcos(loft), vel);
        }

        int sin = fsin(m_aim);
        int cos = fcos(m_aim);

        m_ballp.setPosition(m_ball.getWx(), m_ball.getWy(), m_ball.getWz());
        m_ballpLast.set(m_ballp.getPosition());

        m_ballp.setVelocity(
            fmul(sin, vel),
            yvel,
            fmul(-cos, vel));
    }

    boolean ballMove()
    // advance ball forward movement and land or sink
    {
        boolean ret = true;

        flagWave();

        int t = m_tlast;
        if (t <= 0 || t > 60)
            t = 60; // at most 60 ms per step
        t <<= 5;
        m_ballp.step(t);
        int x = m_ballp.m_position.m_x;
        int y = m_ballp.m_position.m_y;
        int z = m_ballp.m_position.m_z;

        if (x >> 24 != 0 || z >> 24 != 0) // check world boundaries
        {
            sound("bad");
            m_strokes++;
            if (m_state == STATE_BALL_MOVE)
                overheadSwitch(STATEOVERHEAD);
            message("Out of bounds");
            m_ball.setWxyz(m_ballpLast.m_x, m_ballpLast.m_y, m_ballpLast.m_z);
            holeViewChange();
            m_state = STATE_OVERHEAD_MESSAGE;
            ret = true;
        }
        else
        {
            int h = m_contour.getHeight(x, z);

            // ball tracers while ball is in the air
            Vsprite tr = m_tracer[m_traceri];
            if (y - h > FEET && m_club != CLUBWEDGE)
            {
                if (tr == null)
                {
                    tr = new Vsprite();
                    m_tracer[m_traceri] = tr;
                    tr.setImage(m_lib, 38);
                    tr.setAlpha(16384);
                    tr.setScale(m_ball.getScale());
                    tr.m_scalemin = 16384;
                }
                tr.setWxyz(m_ball.m_wx, m_ball.m_wy, m_ball.m_wz);
                if (!tr.isLinked())
                    m_terrain.addTail(tr);
            }
            else
                m_terrain.remove(tr);
            m_traceri++;
            if (m_traceri == TRACERN)
                m_traceri = 0;

            m_v.set(m_flag.getWx() - x, m_flag.getWy() - y, m_flag.getWz() - z);
            int d = m_v.magnitudeApprox();
            boolean in = false;
            if (d < FEET * 2)
            {
                if (d <= INCHES)
                    in = true;
                else if (distanceSquaredToLine(m_flag.m_wx, m_flag.m_wz, m_ball.m_wx, m_ball.m_wz, x, z) <= INCHES)
                    in = true; // ball path passes over the hole
            }

            m_ball.setWxyz(x, y, z);
            m_ballShadow.setWxyz(x, h, z);

            m_ballo.setXy(x, z);  // overhead ball coords
            m_balloShadow.setXy(x, (y - h >> 1) + z);

            if (in)
            {
                int vel = m_ballp.m_velocity.magnitudeApprox();
                if (vel < 364000)
                {
                    sound("incup");
                    m_ballp.setVelocity(0, 0, 0);
                    if (
                        m_strokes <= m_par[m_hole] &&
                        (
                        m_opponent == 0 ||
                        !m_oturn || !m_pdone || m_strokes <= m_pstrokes)
                        )

                    {
                        // celebrate a good hole
                        golfer(63);
                        m_ball.off();
                        m_ballShadow.off();
                        render();
                        m_terrain.add(m_ball);
                        m_terrain.add(m_ballShadow);
                        if (m_opponent != 0 && !m_oturn && !m_odone && !m_pdone)
                            sound("music");
                        waitMs(400);
                    }
                    if (m_oturn)
                        m_odone = true;
                    else
                        m_pdone = true;
                    if (m_opponent != 0 && !(m_odone && m_pdone))
                    {
                        // switch to other player
                        m_sunk = true;
                    }
                    else
                    {
                        m_ball.off();
                        m_ballShadow.off();
                        m_ballTracer.off();
                        m_ballo.off();
                        m_balloShadow.off();
                        render();
                        waitMs(500);
                        scoreCard();
                    }
                    return false;
                }

                // too fast, bounce off hole edge
                Vector vv = m_ballp.m_velocity;
                vv.m_y = 0;
                int vvel = vv.magnitudeApprox();
                vvel -= vvel >> 4;
                int tx = fran();
                vv.set(fmul(tx, vvel), 0, fmul(32768 - tx, vvel));
            }

            // ball is considered stopped after a steady distance
            int delta = d - m_ballDist;
            if (delta > -2 * INCHES && delta < 2 * INCHES)
            {
                m_ballStopped++;
                if (m_club == CLUBPUTTER && delta > 0 &&
                    d > FEET && d < FEET * 10)
                    m_bad = true;
            }
            else
            {
                m_ballStopped = 0;
                m_ballDist = d;
            }

            boolean stopped = m_ballStopped >= 20;

            Vector v = m_ballp.m_velocity;
            if ((m_ballp.m_grounded && v.m_x == 0 && v.m_y == 0 && v.m_z == 0) ||
                stopped)
            {
                t = m_contour.getTexture(x, z);
                if (m_strokes >= 12) // too many
                {
                    sound("bad");
                    if (m_oturn)
                        m_odone = true;
                    else
                        m_pdone = true;
                    if (m_opponent == 0)
                        m_odone = true;
                    if (m_odone && m_pdone)
                        scoreCard();
                    return false;
                }
                else if (t == 3) // water
                {
                    sound("water");
                    m_strokes++;
                    if (m_state == STATE_BALL_MOVE)
                        overheadSwitch(STATE_OVERHEAD_SINK);
                    m_ball.setWxyz(m_ballpLast.m_x, m_ballpLast.m_y, m_ballpLast.m_z);
                    int i = (m_course * HOLEN + m_hole) * 6;
                    if (m_ballpLast.m_x >> 15 == m_holeCoords[i]
                        && m_ballpLast.m_z >> 15 == m_holeCoords[i + 1])
                        holeViewChange(m_holeCoords[i + 4] << 15,
                        m_holeCoords[i + 5] << 15); // back at tee, use tee view
                    else
                        holeViewChange();
                    m_balloShadow.setXyi(-1000, -1000);
                    m_state = STATE_OVERHEAD_SINK;
                    ret = true;
                }
                else
                    ret = !stopped;
            }
        }
        return ret;
    }

    final void click()
    // audio click
    {
        if (Vmenu.m_mouse)
            sound("click");
    }

    void clubSelect(int club)
    // set to one of CLUB* choices
    {
        if (club < 0)
            club = 0;
        else if (club >= CLUBN)
            club = CLUBN - 1;
        m_club = club;
        m_overlayClub.setText(m_clubs[club].substring(2));

        // adjust golfer pose
        if (club == CLUBPUTTER)
            m_golfer.setImage(m_golferPic + 17);
        else
            m_golfer.setImage(m_golferPic);
    }

    void clubSelectDistance(int dist)
    {
        int bx = m_ball.m_wx;
        int bz = m_ball.m_wz;
        int fx = m_flag.m_wx - bx >> 5;
        int fz = m_flag.m_wz - bz >> 5;
        if (m_contour.getTexture(bx + fx, bz + fz) == 4) // green
            clubSelect(CLUBPUTTER);
        else
        {
            if (dist >= 1965960) // wedge range
            {
                for (int i = 0; i < CLUBWEDGE << 1; i += 2)
                    if (m_clubRangeLoft[i] < dist)
                    {
                        i >>= 1;
                        if (i != 0)
                            i--; // move up 1 club
                        clubSelect(i);
                        return;
                    }
                clubSelect(CLUBWEDGE - 1);
            }
            else
                clubSelect(CLUBWEDGE);
        }
    }

    void dispose()
    {
    }

    static int distanceSquaredToLine(int xp, int yp, int x0, int y0, int x1, int y1)
    {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int i;
        int denom = fmul(dx, dx) + fmul(dy, dy);

        if (denom == 0)
        {
            dx = xp - x1; // zero-length line
            dy = yp - y1;
            i = fmul(dx, dx) + fmul(dy, dy);
        }
        else
        {
            int denomi = 1073741824 / denom; // one divide
            int u = fmul(fmul(xp - x0, dx) + fmul(yp - y0, dy), denomi);
            if (u < 0 || u > 32768)
                i = Integer.MAX_VALUE; // outside the segment
            else
            {
                int x = x0 + fmul(u, dx);
                int y = y0 + fmul(u, dy);
                dx = x - xp;
                dy = y - yp;
                i = fmul(dx, dx) + fmul(dy, dy);
            }
        }

        return i;
    }

    boolean eval()
    // check previously entered key, true while not accepted
    {
        boolean z = true;
        String pin = m_pin;
        int n = pin.length();
        int csum = 0;
        for (int i = 0; i < n; i++)
            if (i < 5 || i >= n - 5)
                csum += m_pin.charAt(i) & 0xff;
        int b = prefRead(PREFS_KEY);

        if (m_keyTries != 3)
        {
            int c0;
            if (n == 0)
                c0 = 0;
            else
                c0 = m_pin.charAt(0) & 0x1f;

            int key = (csum << 12 | 0x760 | c0) & 0xffff;
            if (b == key)
                z = false;
        }
        else if ((b >> 5 & 0x7f) == MAGIC)
            z = false;

        return z;
    }

    int evalHash(int n)
    // hash evaluation factor
    {
        return ((n << 5) & 0xffff) | (n >> 11) & 0x1f;
    }

    void fadeIn(Vsprite p)
    // fade in overlay message p
    {
        int alpha = 2048;

        waitMs(0);
        while (alpha < 32768 && isRunning())
        {
            p.setAlpha(alpha);
            render();
            waitMs(32);
            alpha += m_tlast << 6;
        }
        p.setAlpha(32768);
    }

    void fadeOut(Vsprite p)
    // fade out overlay message p
    {
        int alpha = p.getAlpha() - 2048;

        waitMs(0);
        while (alpha > 0 && isRunning())
        {
            p.setAlpha(alpha);
            render();
            waitMs(32);
            alpha -= m_tlast << 6;
        }
        p.setAlpha(0);
        render();
    }

    void flagWave()
    {
        Vsprite flag = m_flago;
        if (m_terrain.isLinked())
            flag = m_flag;
        int t = m_display.time() >> 8;
        t &= 3;
        if (t == 3)
            t = 1;
        flag.setImage(t + 28);
    }

    void flush()
    // discard any keys typed ahead as they can lead to selecting wrong menu
    {
        if (!m_oturn)
        {
            while (keyGet() != 0)
                ;
            m_mousex = 0;
            m_mousey = 0;
            m_dragx = 0;
            m_dragy = 0;
        }
    }

    void forceSet()
    //  increment and clamp force
    {
        flagWave();
        char key = keyGet();
        if (key == '\u0006' || key == '\b')
        {
            if (!m_oturn)
            {
                remove(m_forceControl); // remove force display
                m_state = STATESWINGWAIT;
                return;
            }
        }

        int t = m_tlast;
        if (t > 100)
            t = 100; // max 100 ms adjust
        t *= 4000;
        int f = m_force + t;
        if (f > 6553600)
            f = 6553600;
        boolean done = true;
        if (m_oturn)
            done = f > m_oforce;
        else
            done = keyFire(key);
        if (m_force == 0 || m_force < 6553600 && !done)
        {
            m_force = f;
            f /= 28248;
            m_forceSprite.setWidthHeight(FORCEWIDTH, f);
            m_forceSprite.setXyi(0, FORCEHEIGHT - f);
            m_forceSprite.setColor(0xffff0000);
        }
        else
        {
            remove(m_forceControl);
            if (m_oturn)
            {
                m_force = m_oforce;
                done = true;
            }
            m_bad = false;
            if (!done)
            {
                // bar went off the top, shot flies off to a random side
                m_bad = true;
                sound("bad");
                int a = franRange(910, 1365);

                if (fran() < 16384)
                    a = -a;
                m_aim += a;
            }
            else if (m_mousex != 0)
                click();
            if (m_club == CLUBPUTTER)
                m_state = STATE_PUTT;
            else
                m_state = STATE_SWING;
        }
    }

    void swingFrame(int pic)
    // show golfer pose and advance ball while waiting
    {
        if (isRunning() &&
            (m_state == STATE_BALL_MOVE || m_state == STATE_PUTT || m_state == STATE_SWING) &&
            !m_sunk)
        {
            m_golfer.setImage(pic);
            int wait = 96;
            int vel = m_ballp.m_velocity.magnitudeApprox();
            if (vel != 0) // iterate ball movement for up to 3 frames
            {
                for (int i = 0; i < 3; i++)
                {
                    if (m_state == STATE_BALL_MOVE && !ballMove())
                        break;
                    render();
                    waitMs(32);
                    wait -= m_tlast;
                    if (wait < 0)
                        break;
                }
            }
            else
            {
                render();
                waitMs(wait);
            }
            keyGet();
            m_mousex = 0;
        }
    }

    final void golfer(int pic)
    {
        m_golfer.setImage(m_golferPic + pic - 39);
    }

    void help()
    {
        m_dragy = 0;
        menuOff();
        Vtext pt = new Vtext();
        pt.setColor(MENUCOLORBG);
        int w = m_width - (m_width >> 2);
        if (w > 640)
            w = 640;
        pt.setWidthHeight(w, 0);
        if (Vmenu.m_mouse)
            pt.setFile(m_display, "help.txt");
        else
            pt.setFile(m_display, "helpkey.txt");
        w += 64;
        pt.setWidthHeight(w, pt.getHeight());

        addCenter(pt);
        int xs = (pt.getX() >> 15) + w - 40;
        Vsprite close = new Vsprite();
        close.setImage(m_lib, 26);
        close.setXyi(xs, 20);
        add(close);

        Vsprite up = new Vsprite();
        up.setImage(m_lib, 22);
        up.setXyi(xs, 100);
        Vsprite down = new Vsprite();
        down.setImage(m_lib, 24);
        down.setXyi(xs, m_height - 40);

        int x = m_width - w << 14;
        int y = 0;
        pt.setXy(x, y);
        int fh0 = Vtext.getFontDefault().getHeight();
        int fh = (m_height / fh0 - 1) * fh0 << 15;

        while (isRunning())
        {
            if (screenResize())
            {
                remove(pt);
                close.off();
                up.off();
                down.off();
                help(); // restart help
                return;
            }
            boolean fup = y < 0;
            if (fup)
            {
                if (!up.isLinked())
                    add(up);
            }
            else
                up.off();
            int h = (y >> 15) + pt.getHeight();
            boolean fdn = h > m_height;
            if (fdn)
            {
                if (!down.isLinked())
                    add(down);
            }
            else
                down.off();
            render();
            waitMs(32);
            char key = keyGet();

            if (m_mousex != 0)
            {
                if (key == '\u0005')
                {
                    // map taps on the scroll arrows to keys
                    boolean fx = m_mousex > xs - 24 && m_mousex < xs + 32;
                    if (fx && up.isLinked() && m_mousey >= up.m_sy0 && m_mousey < up.m_sy1 + 24)
                        key = '\u0003';
                    else if (fx && down.isLinked() && m_mousey >= down.m_sy0 - 24 && m_mousey < down.m_sy1 + 24)
                        key = '\u0004';
                    else if (!fx || m_mousey < close.m_sy0 - 6 || m_mousey >= up.m_sy0)
                        key = 0;
                }
                m_mousex = 0;
                if (key != 0)
                    m_dragy = 0;
            }
            if (key == '2' || key == '\u0003')
            {
                if (fup)
                    y += fh;
                if (y > 0)
                    y = 0;
                pt.setXy(x, y);
            }
            else if (key == '8' || key == '\u0004')
            {
                if (fdn)
                    y -= fh;
                pt.setXy(x, y);
            }
            else if (m_dragy != 0)
            {
                y += m_dragy << 15;
                int lim = (m_height - pt.getHeight()) << 15;
                if (y > 0)
                    y = 0;
                else if (y < lim)
                    y = lim;
                pt.setXy(x, y);
                m_dragx = 0;
                m_dragy = 0;
            }
            else if (key != 0)
                break;
        }

        remove(pt);
        close.off();
        up.off();
        down.off();
    }

    void helpTv()
    // tv help text
    {
        if (m_gtv)
        {
            Vsprite p = new Vsprite();
            p.setZ(-2);
            p.setColor(MENUCOLORBG);
            p.m_width = 440;
            p.addCenterBs("");
            p.addCenterBs("Press left and right to aim");
            p.addCenterBs("Press Enter to begin swing");
            p.addCenterBs("Press Enter again to set force");
            p.addCenterBs("(before bar goes off top)");
            p.addCenterBs("Press up, down, Enter to select");
            p.addCenterBs("in-game menu at lower right");
            p.addCenterBs("");
            addCenter(p);
            fadeIn(p);
            while (keyGet() == 0 && isRunning())
                waitMs(32);
            fadeOut(p);
            p.off();
            p.removeAll();
        }
    }

    final void holeInit()
    // initialize hole data and view based on m_hole
    {
        holeInit0();
        wipeLeftToRight();
        if (!m_menuHide && !m_menu.isLinked())
        {
            if (m_menu.m_square == 0)
                m_menu.select('5');
            menuShow(m_menu);
        }
        flush();
    }

    final void holeInit0()
    // initialize hole data based on m_hole
    {
        m_overlayHole.setNumber(m_hole + 1);
        if (m_overlayStroke != null)
        {
            StringBuffer sb = sbinit("Par ");
            sb.append(m_par[m_hole]);
            sb.append(" - ");
            m_overlayStroke.setText(sb.toString());
        }
        m_strokes = 0; // strokes per hole
        m_ostrokes = m_strokes;
        m_bad = false;
        m_state = STATESWINGWAIT;
        if (m_terrain != null)
        {
            m_terrain.removeAll();
            remove(m_terrain);
        }
        if (m_overhead != null)
        {
            m_overhead.removeAll();
            remove(m_overhead);
        }

        StringBuffer sb;
        if (m_course == C_MOUNTAIN)
            sb = sbinit("c0_");
        else if (m_course == C_DESERT)
            sb = sbinit("c1_");
        else if (m_course == C_OCEAN)
            sb = sbinit("c2_");
        else
            sb = sbinit("c3_");
        sb.append(m_holeTerrain[m_hole]);
        String name = sb.toString();
        if (!name.equals(m_terrainName))
            terrainInit(name); // time-intensive
        else
            m_overhead.add(m_contour);
        add(m_terrain);

        // tee and flag locations per hole
        int i = (m_course * HOLEN + m_hole) * 6;
        int wx = m_holeCoords[i];
        int wz = m_holeCoords[i + 1];
        int hx = m_holeCoords[i + 2];
        int hz = m_holeCoords[i + 3];

        // recreate all sprites and hole view
        m_ballShadow = spriteTerrain(37, wx, wz, 2730, 16384);
        m_ballShadow.setAlpha(16384);
        m_ball = spriteTerrain(38, wx, wz, 2730, 16384);
        if (m_opponent != 0)
        {
            m_oballx = m_ball.m_wx;
            m_obally = m_ball.m_wy;
            m_oballz = m_ball.m_wz;
            m_pballx = m_oballx;
            m_pbally = m_obally;
            m_pballz = m_oballz;
            m_oturn = false;
            m_golferPic = m_pbase;
            m_odone = false;
            m_pdone = false;
        }
        m_ballTracer = spriteTerrain(38, wx, wz, 2730, 1); // aim ball
        m_ballTracer.setAlpha(24576);

        m_balloShadow = sprite2d(m_overhead, 37, wx, wz, 0, 16384); // overhead golf ball shadow
        m_balloShadow.setScale(4096);
        m_balloShadow.setAlpha(16384);
        m_ballo = sprite2d(m_overhead, 38, wx, wz, 0, 16384); // overhead golf ball
        m_ballo.setScale(4096);

        m_flag = spriteTerrain(28, hx, hz, 76454, 2048);
        m_flag.m_shadow = true;
        m_flag.m_noSubPixel = true;
        m_flago = sprite2d(m_overhead, 28, hx, hz, 0, 1365); // overhead flag
        m_flago.m_noSubPixel = true;
        m_flago.setScale(1092);
        m_golfer = spriteTerrain(56, wx, wz, 65532, 1); // golfer
        m_golfer.m_shadow = true;

        holeViewChange(m_holeCoords[i + 4] << 15,
            m_holeCoords[i + 5] << 15);

        // trees beside the golfer
        int x = 87376;
        if (m_course == C_JUNGLE)
        {
            spriteTerrainRot(31, -x, -54610, 109220, 1, TREESHADOW);
            spriteTerrainRot(32, 76454, -32766, 21844, 1, TREESHADOW);
        }
        else if (m_course == C_DESERT)
        {
            spriteTerrainRot(35, -x + 10922, -32766, 152908, 1, TREESHADOW);
            spriteTerrainRot(36, 76454, -43688, 54610, 1, TREESHADOW);
        }
        else if (m_course == C_MOUNTAIN)
        {
            spriteTerrainRot(33, -x, -76454, 131064, 1, TREESHADOW);
            spriteTerrainRot(33, x, -76454, 131064, 1, TREESHADOW);
        }
        else
        {
            spriteTerrainRot(34, -x - 21844, -76454, 109220, 1, TREESHADOW);
            spriteTerrainRot(34, x, -76454, 109220, 1, TREESHADOW);
        }

        if (!FAST)
            m_wait.off();
    }  // end holeInit

    void holeViewChange()
    // set up hole view, switching players when the other one is farther away
    {
        int flagx = m_flag.getWx();
        int flagz = m_flag.getWz();

        m_bad = false;
        tracerOff();

        if (m_opponent != 0)
        {
            playerSave(); // save current player state to restore later
            int disto, distp;
            if (m_odone)
                disto = -1;
            else
                disto = fdist(flagx - m_oballx, flagz - m_oballz);
            if (m_pdone)
                distp = -1;
            else
                distp = fdist(flagx - m_pballx, flagz - m_pballz);
            if ((disto > distp) != m_oturn)
            {
                // farther player plays next, switch stats
                m_oturn = !m_oturn;
                if (m_oturn)
                {
                    m_ball.setWxyz(m_oballx, m_obally, m_oballz);
                    m_ballShadow.setWxyz(m_oballx, m_obally, m_oballz);
                    if (m_opponent == 1)
                        m_golferPic = 114;
                    else
                        m_golferPic = 89;

                    m_score = m_oscore;
                    m_strokes = m_ostrokes;
                    menuOff(m_menu);
                    int i = (m_course * HOLEN + m_hole) * 6;
                    if (m_oballx >> 15 == m_holeCoords[i]
                        && m_oballz >> 15 == m_holeCoords[i + 1])
                    {
                        flagx = m_holeCoords[i + 4] << 15;
                        flagz = m_holeCoords[i + 5] << 15; // at tee, use tee view
                    }
                }
                else
                {
                    // switch back to player
                    m_ball.setWxyz(m_pballx, m_pbally, m_pballz);
                    m_ballShadow.setWxyz(m_pballx, m_pbally, m_pballz);
                    m_golferPic = m_pbase;
                    m_score = m_pscore;
                    m_strokes = m_pstrokes;
                }
                m_overlayStroke.setNumber(m_strokes);
                m_overlayScore.setNumber(m_score);
            }
        }

        holeViewChange(flagx, flagz);
    }  // end holeviewchange


    void holeViewChange(int lookx, int lookz)
    // set up hole view looking from the ball to lookx, lookz
    {
        m_sunk = false;
        int wx = m_ball.getWx();
        int wy = m_ball.getWy();
        int wz = m_ball.getWz();
        m_golfer.setWxyz(wx, wy, wz);
        int dist = fdist(wx - lookx, wz - lookz);
        int fx = m_flag.getWx();
        int fz = m_flag.getWz();
        if (fx != lookx || fz != lookz)
            dist += fdist(fx - lookx, fz - lookz);
        m_terrain.setWxyz(wx, wy, wz);
        m_terrain.lookAt(lookx, lookz);

        // skew view slightly off the straight line to the target
        if (!m_oturn || m_oscore < m_pscore)
        {
            int h = franRange(-364, 364);
            m_terrain.setHeading(m_terrain.getHeading() + h);
        }

        m_terrain.setHeight(m_camheight);
        m_ty0 = m_terrain.m_wy;
        m_terrain.move(-m_camdist);

        m_aim = m_terrain.getHeading();
        m_state = STATESWINGWAIT;
        clubSelectDistance(dist);

        // other player force based on distance, elevation and club
        if (m_oturn)
        {
            int elev = m_flag.m_wy - m_ball.m_wy;
            int cdist = m_clubRangeLoft[m_club << 1];
            if (dist > cdist)
            {
                if (m_course == 0 && m_hole == 14)
                    m_oforce = 5242880;
                else if (m_course == 1 && m_hole == 11)
                    m_oforce = 6553600;
                else
                    m_oforce = franRange(5898240, 6553600);
                elev = 0;
            }
            else
                m_oforce = fdiv(dist, cdist) * 200;
            if (m_club == CLUBPUTTER)
                elev = fmul(elev, franRange(65536, 262144));
            else
                elev = fmul(elev, franRange(0, 65536));
            elev <<= 1;
            m_oforce += elev;
        }
        if (m_overlayStroke != null)
        {
            m_overlayStroke.setNumber(m_strokes + 1);
            m_overlayScore.setNumber(m_score + m_strokes);
        }
        if (m_club == CLUBPUTTER && dist < FEET * 100)
        {
            m_overlayYards.setText("Feet ");
            m_overlayYards.setNumber(dist / FEET);
        }
        else
        {
            m_overlayYards.setText("Yards ");
            m_overlayYards.setNumber(dist / YARDS);
        }
    }  // end holeviewchange

    @Override
    public void init(Vdisplay display)
    {
        super.init(display);
        m_state = STATE_MAIN_MENU;
    }  // end init

    void keyDebug(char key)
    {
        switch (key)
        {
            case '\b':
            case '*':
                if (m_state != STATEOVERHEAD)
                {
                    if (m_strokes == 0)
                    {
                        m_strokes = (m_display.time() & 7) + 1;
                        m_overlayStroke.setNumber(m_strokes + 1);
                        m_overlayScore.setNumber(m_score + m_strokes + 1);
                    }
                    scoreCard();
                }
                break;
            default:
                break;
        }
    }

    final boolean keyFire(char key)
    {
        return key == '\u0005' || key == '5' || key == ' ' || key == '\n';
    }


    void keyMove()
    // move the perspective view with keys
    {
        char key = keyGet();
        while (key != 0)
        {
            switch (key)
            {
                case '\u0001':
                case '4':
                    m_terrain.setHeading(m_terrain.getHeading() - 512);
                    break;
                case '\u0002':
                case '6':
                    m_terrain.setHeading(m_terrain.getHeading() + 512);
                    break;
                case '\u0003':
                case '2':
                    m_terrain.move(32768);
                    break;
                case '\u0004':
                case '8':
                    m_terrain.move(-32768);
                    break;
                case '\u0006':
                case '\b':
                    m_state = STATESWINGWAIT;
                    break;
                default:
                    break;
            }
            key = keyGet();
        }
    }  // end keyMove


    void keyOverhead()
    // handle keys for STATEOVERHEAD state, may change state
    {
        wind();

        if (!m_oturn)
        {
            for (; ; )
            {
                char key = keyGet();
                if (m_menuo.m_square != 0 && m_menuHide && key == '\u0005' && m_mousex > 0 && m_menuo.pick(m_mousex, m_mousey))
                {
                    m_menuo.select('9');
                    key = '0';
                }

                if (!m_menuHide)
                {
                    if (!m_menuo.isLinked())
                    {
                        m_menuo.select('9');
                        menuShow(m_menuo);
                    }
                    if (key == '\u0005' && m_mousex > 0 && m_overlay.pick(m_mousex, m_mousey))
                        key = '0';
                    key = menuKey(m_menuo, key); // handle menu commands from keys and touch
                    if (key == '9' || key == '\u0006')
                        menuOff(m_menuo);
                    else if (key == '0')
                    {
                        menuHide(m_menuo);
                        key = 0;
                    }
                }

                Vsprite pov = m_overhead;
                if (m_dragx != 0 || m_dragy != 0)
                {
                    pov.addXy(m_dragx << 15, m_dragy << 15);
                    overheadScrollChange();
                    m_dragx = 0;
                    m_dragy = 0;
                }
                if (key == 0)
                {
                    // move the overhead ball along the aim line
                    flagWave();
                    if (m_aimdist >= 436880)
                        m_aimdist = 0;
                    int t = m_tlast;
                    if (t < 0 || t > 100)
                        t = 100;
                    m_aimdist += t * 910;
                    int x = m_ball.getWx() + fmul(fsin(m_aim), m_aimdist);
                    int z = m_ball.getWz() - fmul(fcos(m_aim), m_aimdist);
                    m_ballo.setXy(x, z);
                    return;
                }
                int oscale = pov.getScale();
                switch (key)
                {
                    case '\u0001':
                    case '4':
                        pov.addXy(SCROLLAMT, 0);
                        overheadScrollChange();
                        break;
                    case '\u0002':
                    case '6':
                        pov.addXy(-SCROLLAMT, 0);
                        overheadScrollChange();
                        break;
                    case '\u0003':
                    case '2':
                        pov.addXy(0, SCROLLAMT);
                        overheadScrollChange();
                        break;
                    case '\u0004':
                    case '8':
                        pov.addXy(0, -SCROLLAMT);
                        overheadScrollChange();
                        break;
                    case '\u0006':
                    case '\b':
                    case '7':
                    case '9':
                        m_state = STATESWINGWAIT;
                        m_menuHide = false;
                        perspectiveSwitch();
                        return;
                    case '+':
                    case '1':
                        if (oscale < 131072)
                            overheadZoom(ZOOMSCALE);
                        break;
                    case '-':
                    case '3':
                        if (oscale > 4096)
                            overheadZoom(ZOOMSCALEINV);
                        break;
                    case '0':
                        m_menuHide = false;
                        menuShow(m_menuo);
                        break;
                    default:
                        break;
                }
            }
        }
    }  // end keyOverhead

    void keyPerspective()
    // handle keys for STATESWINGWAIT state, may change state
    {
        wind();
        int msq = m_menu.m_square;

        for (; ; )
        {
            char key;

            if (m_oturn)
            {
                if (m_state == STATESWINGWAIT)
                {
                    key = '\u0005';
                    menuOff(m_menu);
                }
                else
                    key = 0;
                m_mousex = 0;
            }
            else
                key = keyGet();


            if (key == '\u0005' && m_mousex > 0)
            {
                m_dragok = false;
                if (msq != 0 && m_menuHide && m_menu.pick(m_mousex, m_mousey))
                {
                    click();
                    m_menu.off();
                    m_menu.select('9');
                    key = '0';
                }
                else if (!m_menuHide && m_overlay.pick(m_mousex, m_mousey))
                    key = '0';
                else if (m_menuHide
                    || msq != 0 && (m_mousey < m_menu.m_child.m_sy0 || m_mousex > msq && m_mousex < m_width - msq &&
                    m_mousey < m_height - msq)
                    || msq == 0 && (m_mousex < m_menu.m_sx0 || m_mousey < m_menu.m_sy0))
                {
                    m_dragok = true; // tap outside the menu
                    if (m_gtv || m_golfer.pick(m_mousex, m_mousey))
                    {
                        key = '5';
                        if (msq != 0)
                            menuOff(m_menu);
                    }
                    else
                    {
                        // turn toward the tapped side
                        if (m_mousex < m_ball.m_sx0)
                            key = '4';
                        else
                            key = '6';
                    }
                }
            }

            if (!m_oturn)
            {
                if (!m_menuHide)
                {
                    if (!m_menu.isLinked())
                    {
                        if (msq == 0)
                            m_menu.select('5');
                        menuShow(m_menu);
                    }
                    key = menuKey(m_menu, key);
                    if (keyFire(key))
                        menuOff(m_menu);
                    else if (key == '0')
                    {
                        menuHide(m_menu);
                        key = 0;
                    }
                }
                else
                {
                    if (msq != 0)
                    {
                        if (m_menu.isLinked())
                        {
                            if (keyFire(key))
                                menuOff(m_menu);
                        }
                        else
                        {
                            if (!keyFire(key))
                            {
                                addTail(m_menu);
                                menuHidePos(m_menu);
                            }
                        }
                    }
                }
                if (key == 0)
                {
                    if (m_dragx != 0)
                    {
                        if (m_dragok)
                            aim(m_dragx * -64);
                    } // end horizontal drag
                    else if (m_dragy != 0)
                    {
                        if (m_dragok)
                        {
                            int y = m_terrain.getWy() + m_dragy * 5461;
                            if (y < m_ty0)
                                y = m_ty0;
                            m_terrain.setWxyz(m_terrain.getWx(), y, m_terrain.getWz());
                            if (!FAST)
                                wipeLeftToRight();
                        }
                    } // end vertical drag
                    else // animate aim ball along the aim line
                    {
                        if (m_aimdist >= 131064)
                            m_aimdist = 0;
                        int t = m_tlast;
                        if (t < 0 || t > 100)
                            t = 100;
                        m_aimdist += t * 303;
                        int x = m_ball.getWx() + fmul(fsin(m_aim), m_aimdist);
                        int z = m_ball.getWz() - fmul(fcos(m_aim), m_aimdist);
                        if (!m_ballTracer.isLinked())
                            m_terrain.add(m_ballTracer);
                        int yg = m_contour.getHeight(x, z);
                        m_ballTracer.setWxyz(x, yg + 3640, z);
                        flagWave();
                        return;
                    }
                    m_dragx = 0;
                    m_dragy = 0;
                }
            }

            switch (key)
            {
                case '\u0001':
                case '4':
                    aim(-128);
                    break;
                case '\u0002':
                case '6':
                    aim(128);
                    break;
                case '\u0003':
                case '2':
                    m_terrain.setWxyz(m_terrain.getWx(), m_terrain.getWy() + UPDOWN, m_terrain.getWz());
                    if (!FAST)
                        wipeLeftToRight();
                    break;
                case '\u0004':
                case '8':
                {
                    int y = m_terrain.getWy() - UPDOWN;
                    if (y < m_ty0)
                        y = m_ty0;
                    m_terrain.setWxyz(m_terrain.getWx(), y, m_terrain.getWz());
                    if (!FAST)
                        wipeLeftToRight();
                    break;
                }
                case '\u0005':
                case '\n':
                case ' ':
                case '5':
                {
                    // show force bar and start swing
                    m_aimdist = 0;
                    m_ballTracer.off();
                    int y = m_height - 8;
                    if (y > m_ball.m_sy1)
                        y = m_ball.m_sy1;
                    y -= FORCEHEIGHT;
                    if (y < 0)
                        y = 0;
                    m_forceControl.setXyi((m_width >> 1) + (m_width >> 2) - 20, y);
                    add(m_forceControl);
                    m_ballp.setVelocity(0, 0, 0);
                    m_force = 0;
                    waitMs(0);
                    forceSet();
                    m_state = STATE_FORCE_SET;
                    return;
                }
                case '\u0006':
                case '\b':
                case '9':
                    menuOff(m_menu);
                    m_state = STATE_MAIN_MENU;
                    return;
                case '0':
                    if (m_menuHide)
                    {
                        m_menuHide = false;
                        menuShow(m_menu);
                    }
                    break;
                case '1':
                    menuOff(m_menu);
                    menuClub(); // menu for club selection
                    if (!m_menuHide)
                    {
                        if (m_menu.m_square == 0)
                            m_menu.select('5');
                        menuShow(m_menu);
                    }
                    break;
                case '7':
                    menuOff(m_menu);
                    overheadSwitch(STATEOVERHEAD); // overhead view
                    return;
                default:
                    break;
            }
        }
    } // end keyperspective



    boolean keyPressed()
    // true for any key except arrow keys
    {
        char key = keyGet();
        return key != 0 && key != '\u0003' && key != '\u0004' && key != '\u0001' && key != '\u0002';
    }

    void mcenter(Vtext pt, String s)
    // set menu button text and center it on its button
    {
        pt.setText(s);
        Vsprite ps = pt.m_parent;
        if (ps != null)
        {
            ps = ps.m_child;
            if (ps != null)
                pt.setXyi(ps.m_width - pt.m_width - 8 >> 1, pt.m_sy >> 15);
        }
    }

    void menuEnd(Vmenu m, boolean force)
    // rebuild menu items on button images
    {
        boolean fsmall = (m_height <= 160 || m_width <= 176);
        boolean fbig = m_height > 360 && m_width > 360;
        Vsprite selected = m.getSelected();
        Vsprite p = m.m_child;
        m.m_child = null;
        m.m_color = 0;

        // button image by screen size
        int pic;
        if (Vmenu.m_hd)
            pic = 15;
        else if (fbig)
            pic = 14;
        else if (fsmall)
            pic = 12;
        else
            pic = 13;

        int h = m_height;
        if (h > m_width && Vmenu.m_mouse)
            h = m_width;
        int hw = (h - ADHEIGHT << 15) / m.m_height;
        if (hw > 81920)
            hw = 81920;
        while (p != null)
        {
            Vsprite root = new Vsprite();
            root.m_id = p.m_id;
            m.addTail(root);
            if (p == selected)
            {
                selected = null;
                m.m_selected = root;
            }
            int img = p.m_libi;

            Vsprite q = new Vsprite();
            if (img != -1)
            {
                q.setColor(MENUCOLORBG);
                q.setWidthHeight(32, 32);
            }
            else
                q.setImage(m_lib, pic);

            int w = q.m_width;
            m.m_width = w;
            root.m_width = w;
            root.m_height = q.m_height;
            int y = fmul(hw, p.m_sy);
            root.setXy(0, y);
            y = (y >> 15) + q.m_height;
            m.m_height = y;

            // q is the button, root its parent, p the item
            Vsprite next = p.m_sibling;
            int yadjust = 0;
            int xadjust = 8;
            if (img != -1)
            {
                xadjust = 0;
                int alpha = p.m_alpha;
                p.m_parent = null;
                int id = p.m_id;
                p = new Vsprite();
                p.m_id = id;
                p.setImage(m_lib, img);
                p.m_alpha = alpha;
            }
            else if (fsmall)
                yadjust = 1;
            if (fbig)
                yadjust = -1;
            p.setXyi((w - p.m_width - xadjust) >> 1, (q.m_height - p.m_height + 1 >> 1) + yadjust);
            q.setZ(1);
            root.add(q);
            p.m_parent = null;
            root.add(p);
            p = next;
        }
    }

    void menuAbout()
    {
        m_copyright.setColor(MENUCOLORBG);
        addCenter(m_copyright);
        render();
        while (keyPressed() == false && isRunning())
        {
            if (screenResize())
            {
                remove(m_copyright);
                addCenter(m_copyright);
                renderWait();
            }
            waitMs(32);
        }
        remove(m_copyright);
    }

    boolean menuCheck()
    // open main menu on request, returns true if a new hole was started
    {
        char key = keyGet();
        m_mousex = 0;
        m_dragx = 0;
        m_dragy = 0;
        if (key == '\u0005' || key == '\u0006' || key == '\b' || key == '0' || key == '5' || key == '9')
        {
            int state = m_state; // resume state
            m_state = STATE_MAIN_MENU;
            while (isRunning() == true)
            {
                screenResize();
                menuMain();
                renderWait();
                if (m_state != STATE_MAIN_MENU)
                    break;
            }
            if (m_state == STATE_NEWHOLE)
                return true;
            else
            {
                m_state = state;
                return false;
            }
        }
        return false;
    }

    int menuChoice(String[] s, int sel, Vmenu caller, String choiceName)
    // run menuChoice submenu and return selection
    {
        caller.off();
        Vtext but = caller.getSelectedText(); // text of selection prompt
        Vmenu m = new Vmenu();
        for (int i = 0; i < s.length; i++)
        {
            char id = (char)(i + '1');
            m.add(s[i], id);
            if (i == sel)
                m.select(id);
        }
        menuEnd(m, true);
        addCenter(m);
        int sel2 = sel;
        while (isRunning())
        {
            char key = menuKey(m, keyGet());
            if (key == 0)
            {
                render();
                waitMs(32);
            }
            else
            {
                int i = key - '1';
                if (sel != i && i >= 0 && i < s.length)
                {
                    sel2 = i;
                    menuChoiceSet(but, choiceName, s[sel2]);
                }
                break;
            }
        }
        m.removeAllStar();
        m.off();
        addCenter(caller);
        return sel2;
    }  // end menuchoice

    void menuChoiceSet(Vtext but, String choiceName, String choiceText)
    // set text on existing menu choice button
    {
        StringBuffer caption = new StringBuffer();
        caption.append(choiceName);
        caption.append(": ");
        caption.append(choiceText);
        mcenter(but, caption.toString());
    }

    void menuClub()
    {
        m_menuc.selectOrdinal(m_club);
        menuShow(m_menuc);
        while (isRunning())
        {
            if (screenResize())
                menuShow(m_menuc);
            render();
            waitMs(32);
            char key = menuKey(m_menuc, keyGet());
            if (key == 0)
                continue;
            else
            {
                if (key != '0')
                    clubSelect(m_menuc.selectedOrdinal());
                break;
            }
        }
        menuOff(m_menuc);
    }


    void menuEval()
    // ask user for key number
    {
        addCenter(m_evalMenu);

        Vtext in = m_evalIn;
        StringBuffer sb = sbinit("_");
        in.setField(sb);

        int i = 0;
        while (isRunning())
        {
            if (screenResize())
            {
                remove(m_evalMenu);
                addCenter(m_evalMenu);
            }

            boolean up;
            char key = keyGet();
            if (key == '\u0005' && m_mousex != 0)
            {
                // map taps on the arrow images to keys
                key = 0;
                for (Vsprite p = m_evalMenu.m_child; p != null; p = p.m_sibling)
                {
                    int id = p.m_libi;
                    if (id != -1 && p.pick(m_mousex, m_mousey, 16))
                        switch (id)
                        {
                        case 19:
                            key = '\u0001';
                            break;
                        case 20:
                            key = '\u0002';
                            break;
                        case 21:
                            key = '\u0005';
                            break;
                        case 22:
                            key = '\u0003';
                            break;
                        case 24:
                            key = '\u0004';
                            break;
                        default:
                            break;
                        }
                }
                m_mousex = 0;
            }
            up = key == '\u0003';
            if (up || key == '\u0004')
            {
                // change the last digit up or down
                if (i > 0)
                {
                    key = sb.charAt(--i);
                    sb.deleteCharAt(i);
                    if (up)
                    {
                        if (key == '9')
                            key = '0';
                        else
                            key++;
                    }
                    else
                    {
                        if (key == '0')
                            key = '9';
                        else
                            key--;
                    }
                }
                else
                    key = '0';
            }
            else if (key == '\u0002')
                key = '0';
            if (key >= '0' && key <= '9')
            {
                if (i == 6)
                {
                    sb.deleteCharAt(0);
                    i--;
                }
                sb.insert(i++, key);
                in.setField(sb);
            }
            else if (key == '\u0001' || key == 0x7f || key == '\b')
            {
                if (i > 0)
                {
                    sb.deleteCharAt(--i);
                    in.setField(sb);
                }
            }
            else if (key == '\u0005' || key == '\n')
            {
                if (i > 1) // don't overwrite if no number entered
                {
                    sb.deleteCharAt(i);
                    int k = Integer.parseInt(sb.toString());
                    if (k == prefRead(PREFS_KEY))
                        m_keyTries++;
                    else
                    {
                        m_keyTries = 1;
                        prefWrite(PREFS_KEY, k);
                    }
                    prefSave();
                }
                break;
            }
            else if (key == '\u0006')
                break;
            render();
            waitMs(32);
        }
        remove(m_evalMenu);
        if (!eval())
        {
            menuMakeMain();
            m_menum.select('N');
        }
        else if (m_keyTries != 0)
        {
            Vsprite p = new Vsprite();
            p.setColor(MENUCOLORBG);
            p.addCenterBs("The key and PIN");
            p.addCenterBs("do not agree.");
            p.addCenterBs("Both must match");
            p.addCenterBs("purchase info.");
            addCenter(p);
            render();
            while (keyPressed() == false && isRunning() && !screenResize())
                waitMs(32);
            remove(p);
            p.removeAll();
        }
    } // end menuEval


    void menuHide(Vmenu m)
    // hide menu to edges
    {
        m_menuHide = true;
        int msq = m.m_square;
        if (msq != 0)
        {
            m.erase();
            menuHidePos(m);
        }
        else
            m.off();
        m_overlay.off();
    }


    void menuHidePos(Vmenu m)
    // move menu to hidden position
    {
        int msq = m.m_square;
        int xoff = m.m_child.m_sx >> 15;
        m.m_child.setXyi(xoff, 0);
        m.setWidthHeight(msq, msq);
        m.setXyi(0, m_height - msq - xoff);
    }

    char menuKey(Vmenu m, char key)
    // pass key and mouse to menu m, returns selected key
    {
        char key1 = m.key(key, m_mousex, m_mousey);
        if (m_mousex != 0 || m_mousey != 0)
        {
            if (key1 != 0)
                click();
            m_mousex = 0;
            m_mousey = 0;
            render();
        }
        return key1;
    }

    void menuMain()
    // main menu
    {
        if (m_menum == null)
            menuMakeMain();

        if (!m_menum.isLinked())
        {
            boolean once = m_terrain == null;
            if (once)
            {
                // title screen while the first hole loads
                setColor(SKYTOP);
                setColorGradient(SKYBOT);
                Vsprite title = new Vsprite();
                title.setImage(m_lib, 0);
                add(title);
                int y1 = m_height - m_copyright.getHeight();
                y1 -= m_height >> 3;
                m_copyright.setXyi((m_width - m_copyright.getWidth()) >> 1, y1);
                addTail(m_copyright);
                title.center(0, 0, m_width, y1);
                if (!FAST)
                {
                    m_wait = new Vtext("Loading...");
                    addTail(m_wait);
                    m_wait.center(0, y1 - m_wait.m_height + MENUINSET, m_width, y1);
                }
                render();
                m_lib.deletePicture(0);
                removeAll();
                waitMs(500);
                waitMs(0);
                setColor(0);  setColorGradient(0);
                sizeInit();  m_hole = prefRead(PREFS_HOLE);
                m_score = prefRead(PREFS_SCORE);
                m_oscore = m_score >> 8;
                m_score &= 0xff;
                m_course = prefRead(PREFS_COURSE);
                m_hole = 0;
                m_score = 0;
                m_oscore = 0;
                holeInit0();

                m_menum.select('R');
                m_state = STATE_MAIN_MENU;
                if (m_gtv)
                {
                    helpTv();
                    m_display.ads(false);
                    m_state = STATESWINGWAIT;
                    return;
                }
                flush();
            }

            if (m_resume == (m_hole == 0 && m_strokes == 0 && once))
            {
                m_resume = !m_resume;
                menuMakeMain();
                if (m_resume)
                    m_menum.select('R');
                else
                    m_menum.select('N');
            }

            addCenter(m_menum);
        }
        m_display.ads(true);

        char key = menuKey(m_menum, keyGet());
        boolean exit = false;

        if (key == '\b')
        {
            if (m_menum.getSelected().getId() != 'E')
            {
                m_menum.select('E');
                key = 0;
            }
            else if (m_gtv)
                key = 'E';
        }

        switch (key)
        {
        case '\u0006':
        case '\b':
        case '9':
        case 'R':
            m_state = STATESWINGWAIT;
            m_menuHide = false;
            exit = true; // resume game
            break;
        case 'A':
            remove(m_menum);
            menuAbout();
            break;
        case 'B':
            if (URL != null)
                m_display.showUrl(URL);
            break;
        case 'E':
            m_display.exit();
            break;
        case 'H':
            m_display.ads(false);
            help();
            break;
        case 'N':
            menuOff();
            m_random = false;
            exit = menuNewGame();
            break;
        case 'S':
            soundOn(m_soundOff);
            break;
        default:
            break;
        }

        if (exit)
        {
            menuOff();
            render();
            m_display.ads(false);
            setColor(0);  setColorGradient(0);
        }
    }  // end menumain


    void menuMake()
    {
        Vmenu.m_hd = m_width >= 1080 && m_height >= 1080;
        Vsprite.m_inset = 2;
        Vtext.setTextColorDefault(TEXTCOLOR);
        int msquare = 0;
        if (Vmenu.m_mouse && !m_gtv)  // touch menus
        {
            Vmenu.m_mouse = true;
            if (m_width >= 176 && m_height >= 176)
            {
                if (Vmenu.m_hd)
                    msquare = 128;
                else if (m_width < 294 || m_height < 294)
                    msquare = 48;
                else
                    msquare = 72;
            }
        }

        if (m_display.prefsRead("par72golf", m_prefs))
        {
            int flags = prefRead(PREFS_FLAGS);
            if ((flags & 1) != 0)
                m_soundOff = true;
            if ((flags & 2) != 0)
                m_golferPic = 64;
            else
                m_golferPic = 39;
            m_pbase = m_golferPic;
            m_opponent = (flags >> 4) & 3;
            if (m_opponent > 2)
                m_opponent = 2;
            m_resume = m_hole != 0;
        }

        int t = prefRead(PREFS_PIN);
        if (t == 0)
        {
            t = m_display.time() & 0xffff;
            prefWrite(PREFS_PIN, t);
        }

        String pin = m_display.getPin();
        int n = pin.length();
        if (n == 0)
        {
            pin = String.valueOf(t);
            n = pin.length();
        }
        m_pin = pin;

        Vfont f = new Vfont();
        boolean small = !(m_height > 176 && m_width > 176 && (m_height >= 320 || m_width > 320));
        if (Vmenu.m_hd)
            f.open(m_display, "f48.bin");
        else if (small)
            f.open(m_display, "f10.bin");
        else if (m_width <= 360 || m_height <= 360)
            if (m_width < 320 || m_height < 320)
                f.open(m_display, "f13.bin");
            else
                f.open(m_display, "f16.bin");
        else
            f.open(m_display, "f25.bin");
        Vtext.setFontDefault(f);

        Vmenu.setColorDefault(MENUCOLORBG);
        Vtext.setTextColorDefault(TEXTCOLOR);
        m_lib = new Vilib(m_display, "golf", 0);
        Vmenu.m_lib = m_lib;
        V.m_lib = m_lib;

        // main popup menu
        menuMakeMain();

        // game menu
        Vmenu m = new Vmenu();
        m_menu = m;
        if (msquare != 0)
        {
            m.m_square = msquare;
            Vmenu.m_lib = m_lib;
            m.m_color = 0;
            m.m_dim = Vmenu.m_hd ? 24576 : 16384;
            m.addTouch('9', 16);
            m.addTouch('1', 17);
            m.addTouch('7', 18);
            m.addTouch('4', 19);
            m.addTouch('6', 20);
            m.addTouch('5', 21);
        }
        else
        {
            m.addIcon("1 Club", 17);
            m.addIcon("4 Left", 19);
            m.addIcon("5 Swing", 21);
            m.addIcon("6 Right", 20);
            m.addIcon("7 Above", 18);
            m.addIcon("9 Back", 16);
            menuEnd(m, false);
        }

        // overhead menu
        m = new Vmenu();
        m_menuo = m;
        if (msquare != 0)
        {
            m.m_square = msquare;
            Vmenu.m_lib = m_lib;
            m.m_color = 0;
            m.m_dim = Vmenu.m_hd ? 24576 : 16384;
            m.addTouch('9', 16);
            m.addTouch('2', 22);
            m.addTouch('1', 23);
            m.addTouch('8', 24);
            m.addTouch('3', 25);
            m.addTouch('4', 19);
            m.addTouch('6', 20);
        }
        else
        {
            m.addIcon("1 In", 23);
            m.addIcon("3 Out", 25);
            m.addIcon("2 Up", 22);
            m.addIcon("8 Down", 24);
            m.addIcon("4 Left", 19);
            m.addIcon("6 Right", 20);
            m.addIcon("9 Back", 16);
            menuEnd(m, false);
        }

        // club menu
        m = new Vmenu();
        m_menuc = m;
        for (int i = 0; i < CLUBN; i++)
            m.add(m_clubs[i]);

        // score card
        Vsprite p = new Vsprite();
        p.setWidthHeight(f.tab(0) * 3 + MENUINSET * 1, 0);
        m_scoreCard = p;
        p.setColor(MENUCOLORBG);
        m_scoreTitle = p.addBs("");
        m_scoreHole = p.addBs("");
        m_scoreStrokes = p.addBs("");
        m_scoreRound = p.addBs("");
        m_scoreScore = p.addBottom("", 4);

        // game overlay on perspective and overhead views
        Vsprite p1 = new Vsprite();
        m_overlay = p1;
        p1.setXyi(MENUINSET, MENUINSET);
        p1.setColor(MENUCOLORBG);
        m_overlayHole = p1.addBottom("Hole ", 2);
        m_overlayStroke = p1.addBottom("Par 3 -", 2);
        m_overlayScore = p1.addBottom("Score ", 3);
        m_overlayYards = p1.addBottom("Yards ", 3);
        m_overlayClub = p1.addBs("PT-100");
        m_overlayWind = p1.addBottom("Wind ", 2);

        // wind arrow beside the wind text
        m_windArrow = new Vpolyn();
        m_windArrow.m_rotate = 16384;
        m_windSwf = new Vswf();
        int i = (Vmenu.m_hd) ? WINDSZ * 2 : WINDSZ;
        m_windArrow.setWidthHeight(i, i);
        m_windArrow.setXy(
            m_overlayWind.getX() + ((m_overlayWind.getWidth() - 10) << 15),
            m_overlayWind.getY() - ((i - m_overlayWind.getHeight()) << 14));
        p1.addTail(m_windArrow);
        wind();

        // force bar
        Vsprite p2 = new Vsprite();
        m_forceControl = p2;
        m_forceSprite = new Vsprite();
        p2.add(m_forceSprite);
        p2.add(new Vsprite(0, 0, FORCEWIDTH, FORCEH4, 0x60e0e0e0));
        p2.add(new Vsprite(0, FORCEH4, FORCEWIDTH, FORCEH4, 0x60a0a0a0));
        p2.add(new Vsprite(0, FORCEH4 * 2, FORCEWIDTH, FORCEH4, 0x60606060));
        p2.add(new Vsprite(0, FORCEH4 * 3, FORCEWIDTH, FORCEH4, 0x60202020));
        Vsprite meter = new Vsprite();
        meter.setImage(m_lib, 27);
        p2.add(meter);
        if (Vmenu.m_hd)
            p2.setScale(49152);

        // key entry for the trial version
        Vsprite p3 = new Vsprite();
        m_evalMenu = p3;
        p3.setColor(MENUCOLORBG);
        f = Vtext.getFontDefault();
        p3.setWidthHeight(f.stringWidth("www.studio.example") + (Vsprite.m_inset << 1), 0);
        p3.addCenterBs("Trial Version");
        p3.addCenterBs("1 of 18 Holes");
        StringBuffer sb = sbinit("PIN: ");
        sb.append(m_pin);
        p3.addCenterBs(sb.toString());
        m_evalIn = p3.addCenterBottom("Enter key: ", 7);

        if (Vmenu.m_mouse)
        {
            // touch arrows for digit entry
            int y = p3.m_height + 16;
            int h = 128;
            p3.m_height = y + h;
            int w = p3.m_width;
            int xc = (w >> 1) - 4;
            new Vsprite(p3, m_lib, 22, xc, y + 8);
            new Vsprite(p3, m_lib, 24, xc, y + h - 24);
            y += 54;
            new Vsprite(p3, m_lib, 21, xc, y);
            new Vsprite(p3, m_lib, 19, 24, y);
            new Vsprite(p3, m_lib, 20, w - 24 - 8, y);
        }

        // about message
        Vsprite p4 = new Vsprite();
        m_copyright = p4;
        m_copyright.m_width = Vtext.getFontDefault().stringWidth("Copyright 2017 Studio");
        p4.addCenterBs("");
        p4.addCenterBs("Par 72 Golf HD Lite 3.1.10");
        p4.addCenterBs("Plays first hole");
        p4.addCenterBs("Buy full version for more");
        p4.addCenterBs("Copyright 2017 Studio");
        p4.addCenterBs("All rights reserved");
        p4.addCenterBs("support@studio.example");
        p4.addCenterBs("");
    }


    void menuMakeMain()
    {
        Vmenu m = m_menum;

        if (m == null)
        {
            m = new Vmenu();
            m_menum = m;
        }
        else
        {
            m.removeAllStar();
            m.setWidthHeight(0, 0);
        }
        m.add("New Game");
        if (m_resume)
            m.add("Resume");
        if (m_display.isAudioSupported())
        {
            if (m_soundOff)
                m_soundMenu = m.add("Sound: Off");
            else
                m_soundMenu = m.add("Sound: On");
        }
        m.add("Help");
        m.add("About");
        if (URL != null)
            m.add("Buy Full Version");
        m.add("Exit");
        menuEnd(m, true);
    }  // end menumakemain


    boolean menuNewGame()
    // set game parameters (gender, course, opponent) and start
    {
        int opWas = m_opponent;
        Vmenu m = new Vmenu();
        m.add("Start Game");
        m.select('S');
        m.add("Course");
        if (m_golferPic == 39)
            m.add("Player: Male");
        else
            m.add("Player: Female");
        Vtext vt = m.add("Opponent: None");
        menuChoiceSet(vt, "Opponent", m_opponentName[m_opponent]);
        m.add("Back");
        menuEnd(m, true);
        addCenter(m);
        while (screenResize() == false)
        {
            Vtext ps = null;
            char key = menuKey(m, keyGet());
            if (isRunning() == false)
                key = '9';
            switch (key)
            {
            case 'B':
            case '9':
            case '\u0006':
            case '\b':
                if (opWas != m_opponent)
                    holeInit0();
                m.off();
                m.removeAllStar();
                return false;
            case 'C':
            {
                m.off();
                Vmenu mc = new Vmenu();
                for (int i = 0; i <= COURSEN; i++)
                    mc.add(m_courseName[i]);
                mc.select((char)('1' + m_course));
                mc.add("Back");
                menuEnd(mc, true);
                addCenter(mc);
                while (isRunning())
                {
                    if (screenResize())
                    {
                        mc.off();
                        addCenter(mc);
                    }
                    key = menuKey(mc, keyGet());
                    render();
                    waitMs(32);
                    int course = key - '1';
                    if (course >= 0 && course <= COURSEN)
                    {
                        if (course != m_course)
                        {
                            m_course = key - '1';
                            m_hole = 0;
                            m_random = m_course == COURSEN;
                            if (m_random)
                                m_course = franRange(0, COURSEN - 1); // pick one of the courses
                            holeInit0();
                            wipeLeftToRight();
                            m_state = STATE_MAIN_MENU;
                        }
                        break;
                    }
                    else if (key == '\u0006' || key == '0' || key == 'B')
                        break;
                }
                mc.off();
                mc.removeAllStar();
                addCenter(m);
                break;
            }
            case 'O':
                m_opponent++;
                if (m_opponent >= 3)
                    m_opponent = 0;
                menuChoiceSet(m.getSelectedText(), "Opponent", m_opponentName[m_opponent]);
                break;
            case 'P':
                ps = m.getSelectedText();
                if (m_golferPic == 39)
                {
                    m_golferPic = 64;
                    mcenter(ps, "Player: Female");
                }
                else
                {
                    m_golferPic = 39;
                    mcenter(ps, "Player: Male");
                }
                m_pbase = m_golferPic;
                prefSave();
                if (m_golfer != null)
                    if (m_club == CLUBPUTTER)
                        m_golfer.setImage(m_golferPic + 17);
                    else
                        m_golfer.setImage(m_golferPic);
                break;
            case 'S':
                if (!m_random)
                    m_hole = 0;
                m_oscore = 0;
                m_score = 0;
                m_state = STATE_NEWHOLE;
                if (m_oturn)
                {
                    // swap back to player
                    m_oturn = false;
                    m_golferPic = m_pbase;
                    m_score = m_pscore;
                    m_strokes = m_pstrokes;
                }
                prefSave();
                m.off();
                m.removeAllStar();
                m_menuHide = false;
                sound("music");
                return true;
            default:
                break;
            }
            renderWait();
        }
        m.off();
        m.removeAllStar();
        return menuNewGame();
    } // end menuNewGame



    void menuOff()
    // turn off main menu
    {
        if (m_menum != null)
            m_menum.off();
    }


    void menuOff(Vmenu menu)
    // turn off game menu and overlay
    {
        menu.off();
        m_overlay.off();
    }  // end menuoff


    void menuShow(Vmenu m)
    // show menu with the overlay
    {
        if (!m_oturn)
        {
            if (m.m_width != 0)
                m.off();
            if (!m.isLinked())
            {
                if (m.m_square != 0)
                    m.resize(m_width, m_height - m_overlay.m_height + MENUINSET * 4);
                addTail(m);
            }
            int x = 0;
            if (m.m_square == 0)
                x = m_width - m.m_width;
            int y = m_height - m.m_height;
            if (y < 0)
            {
                y = 0;
                m.setScale((m_height << 15) / m.m_height);
            }
            else
                m.setScale(32768);
            if (!Vmenu.m_mouse)
            {
                x -= 32;
                y -= 32;
            }
            m.setXyi(x, y);
            addTail(m_overlay);
        }
    } // end menushow

    void message(String s)
    {
        m_message = new Vtext(s);
        addCenter(m_message);
    }

    void overheadOff()
    {
        setColor(0);
        menuOff(m_menuo);
        remove(m_overhead);
    }

    void overheadScrollChange()
    // keep the overhead terrain on screen, centered when smaller than the screen
    {
        Vsprite p = m_overhead;
        int scale = p.getScale();
        int x0 = p.getX();
        int y0 = p.getY();
        int size = POLYDIM * scale;
        int x1 = x0 + size;
        int y1 = y0 + size;
        int w = m_width << 15;
        int h = m_height << 15;

        if (x0 > 0 && x1 > w)
        {
            x1 -= x0;
            x0 = 0;
        }
        if (x1 < w && x0 < 0)
        {
            x0 += w - x1;
            x1 = w;
        }
        if (x0 >= 0 && x1 <= w)
        {
            x1 -= x0;
            x0 = w - x1 >> 1;
        }

        if (y0 > 0 && y1 > h)
        {
            y1 -= y0;
            y0 = 0;
        }
        if (y1 < h && y0 < 0)
        {
            y0 += h - y1;
            y1 = h;
        }
        if (y0 >= 0 && y1 <= h)
        {
            y1 -= y0;
            y0 = h - y1 >> 1;
        }

        p.setXy(x0, y0);
        if (x0 != m_ovx || y0 != m_ovy)
        {
            m_ovx = x0;
            m_ovy = y0;
        }
    }

    void overheadSwitch(int state)
    // switch to overhead view in the given state
    {
        setColor(0xff0ce356);
        m_state = state;
        m_ballo.setXy(m_ball.getWx(), m_ball.getWz());

        remove(m_terrain);
        add(m_overhead);
        m_ovx--;
        overheadView();
        if (!m_menuHide && state == STATEOVERHEAD)
        {
            if (m_menuo.m_square == 0)
                m_menuo.select('9');
            menuShow(m_menuo);
        }
        else if (m_state == STATEOVERHEAD && m_menuo.m_square != 0 && !m_menuo.isLinked())
        {
            addTail(m_menuo);
            menuHide(m_menuo);
        }

        wipeTopToBottom();

        waitMs(0);
    } // end overheadswitch


    void overheadView()
    // show ball and flag in overhead view
    {
        int x0 = m_flag.getWx();
        int y0 = m_flag.getWz();
        int x1 = m_ball.getWx();
        int y1 = m_ball.getWz();

        if (x0 > x1)
        {
            int t = x0;
            x0 = x1;
            x1 = t;
        }
        if (y0 > y1)
        {
            int t = y0;
            y0 = y1;
            y1 = t;
        }

        // padding around flag and ball
        int n = 1048576;
        x0 -= n;
        x1 += n;
        y0 -= n;
        y1 += n;
        int w = x1 - x0;
        int h = y1 - y0;

        // scale to fit both width and height
        int scale = (m_width << 15) / (w >> 15);
        int scale2 = (m_height << 15) / (h >> 15);
        if (scale2 < scale)
            scale = scale2;
        if (scale > 131072)
            scale = 131072;
        else if (scale < m_scalemin)
            scale = m_scalemin;

        // center between flag and ball
        x0 = x0 + x1 >> 1;
        x0 = fmul(scale, x0);
        x0 >>= 15;
        y0 = y0 + y1 >> 1;
        y0 = fmul(scale, y0);
        y0 >>= 15;
        m_overhead.setXyi((m_width >> 1) - x0, (m_height >> 1) - y0);
        m_overhead.setScale(scale);

        if (FAST || m_state != STATEOVERHEADBALLMOVE)
            overheadScrollChange();
        else
        {
            m_overhead.remove(m_ballo);
            m_overhead.remove(m_balloShadow);
            overheadScrollChange();
            m_overhead.add(m_balloShadow);
            m_overhead.add(m_ballo);
        }
    }  // end overheadview


    void overheadZoom(int scale)
    // apply scale factor to overhead view, around the view center
    {
        Vsprite pov = m_overhead;
        int scale0 = pov.getScale();
        int scale0i = 1073741824 / scale0;
        int x = ((m_width >> 1) - (pov.getX() >> 15)) * scale0i;
        int y = ((m_height >> 1) - (pov.getY() >> 15)) * scale0i;

        int scale1 = fmul(scale, scale0);

        if (scale1 < m_scalemin)
            scale1 = m_scalemin; // min scaling limit
        pov.setScale(scale1);
        pov.setXy(
            (m_width << 14) - fmul(x, scale1),
            (m_height << 14) - fmul(y, scale1));
        overheadScrollChange();
    }  // end overhead zoom


    void perspectiveSwitch()
    // switch back to perspective view from overhead view
    {
        overheadOff();
        tracerOff();
        add(m_terrain);

        wipeLeftToRight();

        if (!m_menuHide)
            menuShow(m_menu);
        else if (m_menu.m_square != 0 && !m_menu.isLinked())
        {
            addTail(m_menu);
            menuHidePos(m_menu);
        }
        flush();
    }  // end perspectiveSwitch


    void playerLoad()
    {
    }

    void playerSave()
    {
        if (m_oturn)
        {
            m_oballx = m_ball.getWx();
            m_obally = m_ball.getWy();
            m_oballz = m_ball.getWz();
            m_ostrokes = m_strokes;
            m_oscore = m_score;
        }
        else
        {
            m_pballx = m_ball.getWx();
            m_pbally = m_ball.getWy();
            m_pballz = m_ball.getWz();
            m_pstrokes = m_strokes;
            m_pscore = m_score;
        }
    }

    int prefRead(int i)
    {
        return (m_prefs[i] & 0xff) + ((m_prefs[i + 1] & 0xff) << 8);
    }

    void prefSave()
    // save game preferences for player
    {
        int flags = 0;
        if (m_soundOff)
            flags |= 1;
        if (m_golferPic == 64)
            flags |= 2;
        flags |= m_opponent << 4;

        if (m_random)
            prefWrite(PREFS_HOLE, 0);
        else
            prefWrite(PREFS_HOLE, m_hole);
        prefWrite(PREFS_COURSE, m_course);
        int score = m_score;
        if (score > 255)
            score = 255;
        if (m_opponent != 0)
            score |= m_oscore << 8;
        prefWrite(PREFS_SCORE, score);
        prefWrite(PREFS_FLAGS, flags);
        m_display.prefsWrite("par72golf", m_prefs);
    }

    void prefWrite(int i, int w)
    {
        m_prefs[i] = (byte)w;
        m_prefs[i + 1] = (byte)(w >> 8);
    }  // end prefwrite


    void preload(int first, int last)
    // preload pictures, remembering failure
    {
        if (!m_preloadFail)
        {
            if (m_lib.preload(first, last) == false)
                m_preloadFail = true;
        }
    }


    @Override
    public void run()
    // game loop
    {
        if (m_lib == null)
            menuMake();

        while (isRunning())
        {
            screenResize();
            switch (m_state)
            {
            case STATE_BALL_MOVE:
                if (m_bad)
                    golfer(62);
                if (!menuCheck())
                {
                    boolean ballVisible = (m_ball.m_zclipped == 0 && m_ball.m_sx1 > 0 &&
                        m_ball.m_sx0 < m_width && m_ball.m_sy0 > -20) ||
                        (m_ballShadow.m_zclipped == 0 && visible(m_ballShadow));
                    if (!ballVisible)
                    {
                        overheadSwitch(STATEOVERHEADBALLMOVE);
                        break;
                    }
                    if (!ballMove() && m_state != STATE_SCORE)
                    {
                        holeViewChange();
                        wipeLeftToRight();
                    }
                }
                break;
            case STATENEWSIZE:
                sizeInit();  m_state = STATE_NEWHOLE;
                continue;
            case STATE_NEWHOLE:
                holeInit();
                break;
            case STATEOVERHEAD:
                keyOverhead();
                break;
            case STATE_OVERHEAD_SINK:
            {
                // ball sinks into the water
                int i = m_ballo.getAlpha();
                i -= 512;
                if (i >= 0)
                {
                    m_ballo.setAlpha(i);
                    m_ballo.setXy(m_ballo.getX(), m_ballo.getY() + 2048);
                }
                else
                {
                    m_ballo.setAlpha(32768);
                    if (FAST)
                        waitMs(1000);
                    m_state = STATESWINGWAIT;
                    perspectiveSwitch();
                }
                break;
            }
            case STATESWINGWAIT:
                keyPerspective();
                break;
            case STATE_OVERHEAD_MESSAGE:
                if (keyGet() != 0) // key or touch pressed
                {
                    remove(m_message);
                    m_message = null;
                    m_state = STATESWINGWAIT;
                    m_menuHide = false;
                    perspectiveSwitch();
                }
                break;
            case STATEOVERHEADBALLMOVE:
                if (!menuCheck())
                {
                    if (!ballMove())
                    {
                        if (m_state != STATE_SCORE)
                        {
                            holeViewChange();
                            m_terrain.renderTerrain();
                            m_state = STATESWINGWAIT;
                            perspectiveSwitch();
                        }
                    }
                    else
                    {
                        // follow the ball when it leaves the view
                        boolean ballVisible = visible(m_ballo) || visible(m_balloShadow);
                        if (!ballVisible)
                            overheadView();
                    }
                }
                break;
            case STATE_MAIN_MENU:
                menuMain();
                break;
            case STATE_SCORE:
                if (keyPressed())
                {
                    remove(m_scoreCard);
                    topInsert();
                    m_hole = 0;
                    if (m_hole == 0)
                    {
                        topShow();
                        m_score = 0;
                        m_oscore = 0;
                        menuAbout();
                        m_course++;
                        if (m_course == COURSEN)
                            m_course = 0;
                        m_state = STATE_NEWHOLE;
                    }
                    else
                    {
                        if (!FAST && m_hole % 3 == 0)
                        {
                            addCenter(m_wait);
                            render();
                        }
                        if (eval())
                        {
                            menuEval();
                            if (eval()) // reset if key still wrong
                            {
                                m_hole = 0;
                                m_score = 0;
                                m_oscore = 0;
                            }
                        }
                        remove(m_overhead);
                        m_state = STATE_NEWHOLE;
                    }
                    flush(); // discard any keys typed ahead
                    continue;
                }
                break;
            case STATE_FORCE_SET:
                forceSet();
                break;
            case STATE_SWING:
            {
                int pic = m_golferPic - 1;
                preload(pic + 2, pic + 17);
                swingFrame(pic + 2);
                swingFrame(pic + 3);
                swingFrame(pic + 4);
                swingFrame(pic + 5);
                swingFrame(pic + 6);
                swingFrame(pic + 7);
                swingFrame(pic + 8);
                sound("swing");
                swingFrame(pic + 9);
                swingFrame(pic + 10);
                if (isRunning())
                {
                    ballHit();
                    swingFrame(pic + 11);
                    swingFrame(pic + 12);
                    swingFrame(pic + 13);
                    swingFrame(pic + 14);
                    swingFrame(pic + 15);
                    swingFrame(pic + 16);
                    swingFrame(pic + 17);
                }
                break;
            }
            case STATE_PUTT:
            {
                m_bad = false;
                int p = m_golferPic + 16;
                preload(p + 2, p + 6);
                swingFrame(p + 2);
                sound("hit");
                ballHit();
                swingFrame(p + 3);
                swingFrame(p + 4);
                swingFrame(p + 5);
                swingFrame(p + 6);
                break;
            }
            case STATE_MOVE:
                keyMove();
                break;
            default:
                break;
            }
            render();
            waitMs(32);
        }
    }  // end run

    private final StringBuffer sbinit(String s)
    {
        m_sb.setLength(0);
        m_sb.append(s);
        return m_sb;
    }

    private final void sbSigned(int n)
    {
        m_sb.append('\u0001');
        if (n < 0)
        {
            m_sb.append('-');
            n = -n;
        }
        else
            m_sb.append('+');
        m_sb.append(n);
    }

    private final void sbTab2()
    // pad to the second tab stop
    {
        m_sb.append('\t');
        Vfont f = Vtext.getFontDefault();
        int w = f.stringWidth(m_sb.toString());
        if (w < f.tab(0) * 2)
            m_sb.append('\t');
    }

    private final void sbUnsigned(int n)
    {
        m_sb.append('\u0001');
        m_sb.append(n);
    }

    void scoreCard()
    // end of hole adjusting score and showing the score card
    {
        int par = m_par[m_hole];

        // switch back to player
        if (m_opponent != 0 && m_oturn)
        {
            playerSave();
            m_oturn = false;
            m_golferPic = m_pbase;
            m_score = m_pscore;
            m_strokes = m_pstrokes;
        }

        String s;
        switch (par - m_strokes)
        {
        case 0:
            s = "Par";
            break;
        case 1:
            s = "Birdie!";
            break;
        case 2:
            s = "Eagle!";
            break;
        case 3:
            s = "Double Eagle!";
            break;
        default:
            s = "Scorecard";
            break;
        }
        scoreCard0(s);
        m_score += m_strokes;
        m_oscore += m_ostrokes;
        render();
        m_odone = false;
        m_pdone = false;
        m_state = STATE_SCORE;
        m_hole++;
        if (m_hole == HOLEN)
        {
            topInsert();
            m_hole = 0;  // restart game
            m_oscore = 0;
            m_score = 0;
        }
        prefSave();
        sound("music");
    }

    private final void scoreCard0(String s)
    {
        int par = m_par[m_hole];
        boolean two = m_opponent != 0;

        if (two)
        {
            // switch back to player
            if (m_oturn)
            {
                playerSave();
                m_oturn = false;
                m_score = m_pscore;
                m_strokes = m_pstrokes;
            }
        }

        m_scoreTitle.setText(s);
        m_scoreTitle.setXyi(m_scoreCard.getWidth() - m_scoreTitle.getWidth() >> 1, 0);

        StringBuffer sb = sbinit("Hole ");
        sb.append(m_hole + 1);
        int n = m_strokes - par;
        sbTab2();
        if (!two)
            sb.append('\t');
        sbSigned(n);
        if (two)
        {
            sb.append('\t');
            n = m_ostrokes - par;
            sbSigned(n);
        }
        m_scoreHole.setText(sb.toString());
        sb = sbinit("Strokes");
        sbTab2();
        if (!two)
            sb.append('\t');
        sbUnsigned(m_strokes);
        if (two)
        {
            sb.append('\t');
            sbUnsigned(m_ostrokes);
        }
        m_scoreStrokes.setText(sb.toString());
        sb = sbinit("Round");
        sbTab2();
        boolean round = !m_random;
        if (round)
        {
            int m = 0;
            for (int i = 0; i <= m_hole; i++)
                m += m_par[i];
            int n1 = m_score + m_strokes - m;
            if (!two)
                sb.append('\t');
            sbSigned(n1);
            if (two)
            {
                n1 = m_oscore + m_ostrokes - m;
                sb.append('\t');
                sbSigned(n1);
            }
        }
        m_scoreRound.setText(sb.toString());
        sb = sbinit("Score");
        sbTab2();
        if (!two)
            sb.append('\t');
        sbUnsigned(m_score + m_strokes);
        if (two)
        {
            sb.append('\t');
            sbUnsigned(m_oscore + m_ostrokes);
        }
        m_scoreScore.setText(sb.toString());

        addCenter(m_scoreCard);
        m_scoreCard.m_sy = 131072;
    }

    private final boolean screenResize()
    // apply a pending screen size change and wait while paused
    {
        if (m_terrain != null)
        {
            boolean ret = false;
            for (; ; )
            {
                if (m_width != m_width2 || m_height != m_height2)
                {
                    if (m_menum != null)
                    {
                        m_menum.off();
                        m_menum = null;
                    }

                    if (m_terrain == null)
                        return false;
                    ret = true;
                    Vmenu m = null;
                    if (m_menu.isLinked())
                    {
                        m = m_menu;
                        m.off();
                    }
                    else if (m_menuo.isLinked())
                    {
                        m = m_menuo;
                        m.off();
                    }
                    m_menuc.off();
                    m_overlay.off();
                    super.setWidthHeight(m_width2, m_height2);
                    m_terrain.setWidthHeight(m_width2, m_height2);
                    sizeInit2();
                    if (m_width2 > m_height2)
                        m_overhead.setScale(m_width2 * 64);
                    else
                        m_overhead.setScale(m_height2 * 64);
                    overheadScrollChange();
                    if (m != null && m.m_square != 0)
                    {
                        if (m_menuHide)
                        {
                            menuShow(m);
                            menuHide(m);
                        }
                        else
                        {
                            m_overlay.off();
                            menuShow(m);
                        }
                    }
                }
                if (m_pause && isRunning())
                {
                    render();
                    waitMs(32);
                }
                else
                    break;
            }
            return ret;
        }
        return false;
    }


    @Override
    public void setWidthHeight(int width, int height)
    {
        if (m_gtv && width > 1280)
        {
            width = width * 3 / 4;
            height = height * 3 / 4;
        }
        if ((width & 1) != 0)
            width++;
        m_scalemin = width << 6;  // minimum overhead scale
        int s = height << 6;
        if (s < m_scalemin)
            m_scalemin = s;
        if (m_width != 0)
        {
            m_width2 = width;
            m_height2 = height;
        }
        else
        {
            m_width2 = width;
            m_height2 = height;
            super.setWidthHeight(width, height);
        }
    }


    void sizeInit()
    // set up terrain size based on screen size
    {
        if (m_terrain != null)
        {
            remove(m_terrain);
            m_terrain.destroy();
        }
        boolean dbuf = true;
        m_terrain = new Vterrain(m_width, m_height, dbuf);
        m_terrainName = null; // force reload
        sizeInit2();

        m_terrain.setZ(8388607);
    }  // end sizeInit

    void sizeInit2()
    // set camera for screen size
    {
        int h = m_height;
        m_terrain.move(m_camdist);

        m_camdist = CAMDIST;

        int ch, cd, f;
        if (m_width > h)
        {
            ch = 141986;
            cd = 240284;
            f = 1080;
        }
        else
        {
            ch = 218440;
            cd = 196596;
            f = 1920;
        }
        cd = cd * f / h;

        m_camdist = cd;
        m_camheight = ch;

        h >>= 2;
        m_terrain.setHeight(m_camheight);
        m_ty0 = m_terrain.m_wy;
        m_terrain.move(-m_camdist);
        m_terrain.setHorizon(h);
        m_terrain.setSkyGradient(SKYTOP, SKYBOT);
    }  // end sizeInit2

    void sound(String name)
    {
        if (!m_soundOff && isRunning())
        {
            if (m_display.audio(name) == false)
                m_soundOff = true;
        }
    }

    void soundOn(boolean on)
    {
        m_soundOff = !on;
        if (m_soundMenu != null)
        {
            if (on)
                m_soundMenu.setText("Sound: On");
            else
                m_soundMenu.setText("Sound: Off");
        }
        prefSave();
    }

    Vsprite sprite2d(Vsprite parent, int libi, int x, int y, int id, int minscale)
    {
        Vsprite ps = new Vsprite();
        ps.setImage(m_lib, libi);
        ps.setXyi(x, y);
        ps.setId(id);
        ps.setScaleMin(minscale);
        parent.add(ps);
        return ps;
    }

    Vsprite spriteTerrain(int libi, int x, int z, int heightInches, int minscale)
    {
        Vsprite ps = new Vsprite();
        spriteTerrainf(ps, libi, x << 15, z << 15, heightInches, minscale);
        return ps;
    }

    void spriteTerrainf(Vsprite ps, int libi, int x, int z, int heightInches, int minscale)
    {
        ps.setImage(m_lib, libi);
        int ht = ps.getHeight();
        if (ht != 0)
        {
            int scale = fdiv(heightInches, ht << 15);
            ps.setScale(scale);
            ps.setScaleMin(minscale);
            ps.setWxyz(x, m_contour.getHeight(x, z), z);
            m_terrain.add(ps);
        }
    }

    Vsprite spriteTerrainRot(int libi, int x, int z, int heightInches, int minscale, boolean shadow)
    {
        int wx = m_ball.getWx();
        int wz = m_ball.getWz();
        wx += m_terrain.rotateX(x, z);
        wz += m_terrain.rotateZ(x, z);
        Vsprite ps = new Vsprite();
        spriteTerrainf(ps, libi, wx, wz, heightInches, minscale);
        ps.m_shadow = shadow;
        return ps;
    }

    void terrainInit(String name)
    // load terrain file and set surface properties
    {
        if (!name.equals(m_terrainName))
        {
            m_terrainName = name;
            VpolyTerrain p = m_contour;
            if (p == null)
                p = new VpolyTerrain();
            else
                p.off();
            m_ballp.setGround(p);
            Vphob.setGravity(-GRAVITY);
            m_contour = p;
            m_terrain.m_contour = p;
            m_terrain.m_lib = m_lib;
            p.setZ(8388607);

            m_swf.make(m_display, p, name, POLYDIM, POLYDIM, 16900, 64, 0);

            // convert colors to textures, colors, friction and restitution
            int[] pc = p.m_color;

            for (int i = 0; i < p.m_colorn; i++)
            {
                int c = pc[i];
                int r = c >> 16 & 0xff;
                int g = c >> 8 & 0xff;
                int b = c & 0xff;

                int friction = 16384;
                int restitution = 0;
                int texture;
                if (r == 0 && g == 0 && b != 0)
                {
                    friction = 32768;
                    texture = 3; // water
                    c = b;
                }
                else if (r == 0 && g != 0 && b == 0)
                {
                    friction = 9830;
                    texture = 2;
                    c = g;
                }
                else if (r != 0 && g == 0 && b == 0)
                {
                    friction = 19660;
                    texture = 1;
                    c = r;
                }
                else if (r == 0 && g != 0 && b != 0)
                {
                    friction = 9830;
                    texture = 4; // green
                    c = b;
                }
                else if (r != 0 && g == 0 && b != 0)
                {
                    if (m_course == C_MOUNTAIN)
                        texture = 8;
                    else if (m_course == C_OCEAN)
                        texture = 10;
                    else
                        texture = 5;
                    c = b;
                }
                else if (r != 0 && g != 0 && b == 0)
                {
                    friction = 22937;
                    texture = 6;
                    c = r;
                }
                else
                {
                    if (m_course == C_MOUNTAIN)
                        texture = 9;
                    else if (m_course == C_OCEAN)
                        texture = 11;
                    else
                        texture = 7;
                    if (c == 0 && m_course == C_OCEAN)
                        c = 64;
                    else
                        c = b;
                }
                p.setTexture(i, m_lib, texture);
                p.setColor(i, c);
                p.setFrictionRestitution(i, friction, restitution);
            }

            p.makeHeight();
            m_overhead = new Vsprite();
            m_overhead.setZ(8388607);
            p.setScale(32768);
            m_overhead.add(p);
        }
    }  // end terrainInit


    void topInsert()
    // insert current score and course into top scores, lowest first
    {
        if (!m_random)
        {
            int score = m_oscore << 8 | m_score;
            int flags = m_course;

            for (int i = 0; i < TOPN; i++)
            {
                int j = i << 2;
                int s = prefRead(j + PREFS_TOP);
                int f = prefRead(j + PREFS_TOP + 2);
                if ((score & 0xff) > (s & 0xff) && s != 0)
                    continue;
                prefWrite(j + PREFS_TOP, score);
                prefWrite(j + PREFS_TOP + 2, flags);
                // shift the rest down
                while (++i < TOPN)
                {
                    j += 4;
                    int s0 = prefRead(j + PREFS_TOP);
                    int f0 = prefRead(j + PREFS_TOP + 2);
                    prefWrite(j + PREFS_TOP, s);
                    prefWrite(j + PREFS_TOP + 2, f);
                    s = s0;
                    f = f0;
                }
            }
        }
    }  // end topInsert


    void topShow()
    // show top scores and wait for confirm
    {
        if (!m_random)
        {
            m_display.ads(true);

            Vsprite p = new Vsprite();
            p.setColor(MENUCOLORBG);
            p.setWidthHeight(Vtext.getFontDefault().stringWidth("\t\tMaritime Moors"), 0);
            p.addCenterBs("Top Scores");
            StringBuffer sb = m_sb;
            for (int i = 0; i < TOPN; i++)
            {
                int score = prefRead((i << 2) + PREFS_TOP);
                int score2 = score >> 8;
                score &= 0xff;
                if (score == 0)
                {
                    p.addBs("--\t--\t--");
                    continue;
                }
                int flags = prefRead((i << 2) + PREFS_TOP + 2);
                sb.setLength(0);
                sb.append(score);
                sb.append('\t');
                if (score2 == 0)
                    sb.append("--");
                else
                    sb.append(score2);
                sb.append('\t');
                int course = flags;
                if (course < 0 || course >= COURSEN)
                    course = 0;
                sb.append(m_courseName[course].substring(2));
                Vtext ps = p.addBs(sb.toString());
                if (score == m_score && score2 == m_oscore && course == m_course)
                    ps.setTextColor(0xffffff00); // highlight the current score
            }
            addCenter(p);
            p.m_sy = 131072;

            while (isRunning())
            {
                if (screenResize())
                {
                    p.off();
                    addCenter(p);
                }
                char key = keyGet();
                if (key == '\u0005' || key == '\u0006' || key == '\b' || key == '\n' || key == '5' || key == ' ')
                    break;
                renderWait();
            }

            p.off();
            p.removeAll();
            m_display.ads(false);
        }
        else
            m_random = false; // reset for next round
    }  // end topShow


    void tracerOff()
    {
        for (int i = 0; i < TRACERN; i++)
        {
            Vsprite p = m_tracer[i];
            if (p != null)
                p.off();
        }
    }

    void wind()
    // move wind speed and direction toward random targets and update the overlay
    {
        int d = m_windMph2 - m_windMph >> WINDBITS;
        if (d == 0)
            m_windMph2 = m_display.time() & 0x3ffff;
        else if (d > 0)
            m_windMph += WINDSTEP;
        else
            m_windMph -= WINDSTEP;
        d = m_windAngle2 - m_windAngle >> WINDBITS;
        if (d == 0)
            m_windAngle2 = m_display.time() & 0x7fff;
        else if (d > 0)
            m_windAngle += 2;
        else
            m_windAngle -= 2;

        m_overlayWind.setNumber(m_windMph + 16384 >> 15);
        int dir = m_windAngle;
        if (m_state != STATEOVERHEAD && m_terrain != null)
            dir += m_terrain.getHeading();
        int a = dir & 0x7c00;
        if (a != m_windArrow.m_rotate)
        {
            m_windArrow.m_rotate = a;
            int i = (Vmenu.m_hd) ? WINDSZ * 2 : WINDSZ;
            m_windSwf.make(m_display, m_windArrow, "arrow", i, i, 48, 2, a);
        }
    }  // end wind

    private final boolean yesNo(String prompt)
    {
        boolean result = false;
        Vmenu m = new Vmenu();
        m.add(prompt);
        char y = prompt.charAt(0);
        m.select(y);
        m.add("No, Continue", 'Z');
        menuEnd(m, true);
        addCenter(m);
        while (isRunning())
        {
            if (screenResize())
            {
                m.off();
                addCenter(m);
            }
            char key = m.key(keyGet(), m_mousex, m_mousey);
            if (key == y)
            {
                result = true;
                break;
            }
            else if (key == 'Z')
                break;
            render();
            waitMs(32);
        }
        m.off();
        m.removeAll();
        return result;
    }
}
