/*
 * Draws a filled dot of diameter 2 * radius centred on (x, y), used as the food.
 */
import javax.microedition.lcdui.Graphics;

public class Cursor {
	public GameScreen owner;
	public int x, y;
	public int drawX, drawY;
	public static int radius = 3;
	public int energyBoost = 5600000;

	public Cursor (GameScreen o) {
		owner = o;
	}

	public void paint(Graphics g) {
		g.setColor (0xDEC100);
		g.fillArc(drawX, drawY, radius * 2, radius * 2, 0, 360);
	}

	public void moveTo(int x, int y) {
		this.x = x;		   
		this.y = y;
		// fillArc takes a bounding box, so drawX/drawY are its top-left corner.
		drawX = x - radius;
		drawY = y - radius;
	}
}
