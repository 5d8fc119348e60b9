/*
 * Offers three options: a pointer-speed slider, clearing high scores through the ScoreStore, and a
 * help page of fixed text. The slider keeps a marker pixel between x1 and x1 + xL; the constructor
 * maps the incoming speed to that pixel, and applySpeed maps it back, saves it under the key MS
 * and sets Pointer.SPEED. While help shows, paint draws only its lines and the next activateOption
 * closes it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OptionsScreen {
	private boolean ready = true;
	private Canvas canvas;
	private int w = 0, h = 0, midX, pY, yInc;
	private String ttlText = "OPTIONS";
	private String[] mText = { "Controls:", "UP or 2 = UP",
			"DOWN or 8 = DOWN", "LEFT or 4 = LEFT", "RIGHT or 6 = RIGHT",
			"FIRE or 5 = TAP FLOOR",
			"", "All 5 Games Unlocked", "When Full Version", "Is Purchased.",
			"Spiders v1.0 Trial",
			"\u00a9 Example Studio", "www.examplestudio.example"
		};
	private int cBack		= 0x000000;
	private int cTitle	= 0xFF0000;
	private int cSelected = 0x2CE501;
	private int cNormal	= 0xDDDD01;
	private int cCleared	= 0xDD;
	private Font l, s;
	private int noItems;
	private int sel = 0;

	private boolean painting;

	private boolean helpDisplayed	= false;
	// Time the high scores were last cleared
	private long clearTime = 0L;
	private ScoreStore store;
	public int x1, xL, bL, markerX, spd;
	public int mMin	= 500;
	public int mMax	= 2500;
	public GameScreen	gameScreen;

	public OptionsScreen (Canvas c, ScoreStore l, int time) {
		canvas = c;
		store = l;
		Pointer.SPEED = time;
		w = c.getWidth ();
		h = c.getHeight ();
		
		this.l = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		s = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		
		// Rows use fractions of the height over 127, and yInc is split evenly among the three
		// rows.
		pY = 30 * h / 127;
		yInc = 97 * h / 127;
		xL = 2 * w / 3;
		x1 = (w - xL) / 2;
		// bL is speed units per slider pixel, truncated. A width of 176 gives xL 117, x1 29 and bL
		// 2000 / 117 = 17, so speed 1000 puts the marker at 500 / 17 + 29 = 58.
		bL = (mMax - mMin) / xL;
		markerX = (time - mMin) / bL + x1;
		noItems = 3;
		sel = 0;
		midX = w / 2;
	}

	public void paint (Graphics g) {
		painting = true;
		
		g.setColor (cBack);
		g.fillRect (0, 0, w, h);

		if (!helpDisplayed) {
			// TITLE
			g.setColor (cTitle);
			g.setFont (l);
			g.drawString (ttlText, midX, 5, Graphics.TOP | Graphics.HCENTER);

			// MENU ITEMS
			// Shading for Drawing Speed
			if (sel == 0)
				g.setColor (cSelected);
			else
				g.setColor (cNormal);
	
			// Slider
			g.setFont (s);
			g.drawString ("Pointer Speed", midX,
				0 * yInc / noItems + pY,
				Graphics.TOP | Graphics.HCENTER);
			g.drawString ("Fast", x1,
				s.getHeight () + 7 + 0 * yInc / noItems + pY + 4,
				Graphics.TOP | Graphics.HCENTER);
			g.drawString ("Slow", x1 + xL,
				s.getHeight () + 7 + 0 * yInc / noItems + pY + 4,
				Graphics.TOP | Graphics.HCENTER);
			g.drawLine (x1, s.getHeight () + 7 + 0*yInc/noItems + pY,
				x1 + xL, s.getHeight () + 7 + 0*yInc/noItems + pY);
			if (sel != 0)
				g.setColor (cSelected);
			else
				g.setColor (cNormal);
			g.drawLine (markerX, s.getHeight () + 7 + 0*yInc/noItems
				+ pY - 3, markerX, s.getHeight () + 7 + 0*yInc/noItems
				+ pY + 3);
				
			// Clear Scores
			if (sel == 1) {
				g.setColor (cSelected);
			} else g.setColor (cNormal);
			// For two seconds after a clear the item shows cCleared as feedback.
			if (System.currentTimeMillis () - clearTime <= 2000L)
				g.setColor (cCleared);
			g.setFont (s);
			g.drawString ("Clear High Scores", midX,
				1 * yInc / noItems + pY + s.getHeight () + 7,
				Graphics.TOP | Graphics.HCENTER);

			// Help
			if (sel == 2) {
				g.setColor (cSelected);
			} else {
				g.setColor (cNormal);
			}
			g.setFont (s);
			g.drawString ("Help", midX,
				2 * yInc / noItems + pY + s.getHeight (),
				Graphics.TOP | Graphics.HCENTER);
		} else {
			// HELP TEXT
			Font terminus = Font.getFont (Font.FACE_MONOSPACE,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
					
			g.setFont (terminus);
				
			g.setColor (0x00FF00);
			// Help lines share the full height evenly.
			int drawingY = h / mText.length;
			for (int l = 0; l < mText.length; l++)
				g.drawString (mText[l], 1, 1 + l * drawingY,
					Graphics.TOP | Graphics.LEFT);
		}

		painting = false;
	}
	
	public void nextOption () {
		sel = (sel + 1) % noItems;
	}

	public void previousOption () {
		// 1 % noItems binds first, so this adds noItems - 1; from 0 it goes to 2.
		sel = (sel + (noItems - 1 % noItems)) % noItems;
	}

	public void increaseSpeed () {
		// Moves the marker 3 pixels right, toward Slow, clamped to the line; it acts only while
		// the slider is selected.
		if (sel == 0)
			markerX = Math.min (markerX + 3, x1 + xL);
	}

	public void decreaseSpeed () {
		if (sel == 0)
			markerX = Math.max (markerX - 3, x1);
	}

	public void activateOption () {	
		// Any activation while help shows only closes it.
		if (helpDisplayed) {
			helpDisplayed = false;
			
		} else {
			if (sel == 1) {
				store.clearScores ();
				System.gc ();
				clearTime = System.currentTimeMillis ();	
			}
			if (sel == 2) helpDisplayed = true;
		}
	}

	public void applySpeed () {
		// Inverse of the constructor's mapping, also truncated: marker 58 gives 500 + 29 * 17 =
		// 993, so a round trip need not return the starting speed.
		spd = mMin + (markerX - x1) * bL;
		store.saveSetting ("MS", String.valueOf (spd)); 
		Pointer.SPEED = spd;
	}
}
