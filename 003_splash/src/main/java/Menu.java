/*
 * Draws a menu: a black background, a centred logo above the items, and the item strings in one
 * column, with the current item bold and highlighted and disabled items dimmed. Selection moves
 * with wrap-around, and getEnabledSelection returns -1 for a disabled choice. setItems spins until
 * a running paint finishes, using the volatile mPainting flag, so one frame never mixes old and
 * new arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu {
	private Canvas			 can;
	private int				 w, h;
	private String[] 		mText;
	private boolean[]		mEnabled;
	private boolean			wrap = true;
	private Image			mLogo;
	private int				 logoX, logoY;
	private int				 menuX;
	private int				 menuYI, menuHI, menuYO;
	private int				 noBold;
	private int			 cNormal = 0xD9FE2A;
	private int			 cDisabled = 0x738713;
	private int			 cHighlight = 0x71FF2B;
	private Font				 bold, plain;
	private int			 current;

	private volatile boolean			mPainting;

	public Menu (Canvas cv, String[] mi, boolean[] enabl) {
		mText = mi;
		mEnabled = enabl;
		w = cv.getWidth();
		h = cv.getHeight();

		bold = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
		plain = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);

		// Positions are fractions of the height over 127. On a 254-pixel screen, items start at 90
		// and span 150, so rows are 30 apart.
		menuYI = h * 45 / 127;
		menuHI = h * 75 / 127;
		menuYO = h * 7 / 127;
		try {
			mLogo = Image.createImage ("/images/spiders.png");
		} catch (Exception e) {
			// A blank 91 x 31 image is used when the logo resource cannot be loaded, so paint
			// always has an image.
			mLogo = Image.createImage (91, 31);
		}
		logoX = w / 2;
		// Centres the logo vertically in the band above the first item.
		logoY = (menuYI - 1) / 2;
		menuX = w / 2;

		current = 0;
	}
	
	public void paint (Graphics g) {
		mPainting = true;

		g.setColor (0x000000);
		g.fillRect (0, 0, w, h);
		
		g.drawImage (mLogo, logoX, logoY, Graphics.HCENTER | Graphics.VCENTER);

		// DRAW THE MENU ITEMS
		for (int x = 0; x < mText.length; x++) {
			if (x != current) {
				g.setFont (plain);
				g.setColor (cNormal);
			} else {
				g.setFont (bold);
				g.setColor (cHighlight);
			}
			// The disabled colour overrides both normal and highlight, but a disabled current item
			// keeps the bold font.
			if (!mEnabled[x])
				g.setColor (cDisabled);
			g.drawString (mText[x], menuX, menuYI +
					1 + x * menuHI / 5,
					Graphics.TOP | Graphics.HCENTER);
		}

		mPainting = false;
	}
	
	public void setSelected (int m) {
		current = m;
	}

	public void selectNext () {
		moveSelection (1);
	}

	public void selectPrevious () {
		moveSelectionBack (1);
	}

	public void moveSelection (int move) {
		// Forward moves wrap: with 4 items, current 3 plus 1 gives 0.
		if (wrap)
			current = (current + move) % mText.length;
	}

	public void moveSelectionBack (int move) {
		if (wrap)
			current = (current
				+ (5 - move
					% mText.length)) % mText.length;
	}

	public void setEnabled (int m, boolean en) {
		mEnabled [m] = en;
	}

	public void setItems (String[] mi, boolean[] enabl) {
		while (mPainting)
			try {
				Thread.yield ();
			} catch (Exception ex) {
			}
		mText = mi;
		mEnabled = enabl;
	}

	public int getEnabledSelection () {
		if (mEnabled[current])
			return current;
		else
			return -1;
	}

	public boolean[] getEnabled () {
		return mEnabled;
	}
}
