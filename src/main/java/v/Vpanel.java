/*
 * Bottom-docked strip TILEH tall whose children are icon sprites laid left to right in TILEW-wide
 * slots, advanced by iconX.
 */
package v;

public class Vpanel extends Vsprite {
	Vilib m_lib;
	Vfont m_font;
	int m_statush;

	public static final int TILEW  = 54;
	public static final int TILEH  = 24;
	
	int iconX;

    public void addIcon(int pic, int id){
		Vsprite sprite = new Vsprite();
		sprite.setAlpha(16384);
		sprite.setImage(m_lib, pic);
		// Shift binds looser than minus, so a 30-wide image sits at iconX + (54-30)/2 = iconX +
		// 12.
		sprite.setXyi(iconX + (TILEW - (sprite.m_width)>>1),
			    m_statush + (TILEH - sprite.m_height>>1));
		iconX += TILEW;	
		sprite.setId(id);
		add(sprite);
	}

    @Override
    public void setWidthHeight(int width, int height){
    	m_width = width;
    	m_height = TILEH;
        setXyi(0, height - m_height);
    }

	public Vpanel(Vilib lib) {
		m_lib = lib;
		m_color = 0x40000000;
		m_font = Vtext.getFontDefault();
		m_statush = 0;
		setZ(-1000);
	}

} //Vpanel
