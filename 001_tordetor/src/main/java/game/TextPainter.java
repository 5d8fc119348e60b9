/*
 * Draws a string in one colour, optionally ringed by a one-pixel outline and optionally placed by
 * screen percentage.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPainter {
	
	private int color;
	private int outlineColor;
	private boolean outline;
	private boolean centered;
	
	public TextPainter() {
		color = 0xFFFFFF;
		outlineColor = 0x000000;
		outline = false;
		centered = false;
	}
	
	public void setOutline(boolean enabled) {
		outline = enabled;
	}
	
	public void setColors(int c, int oc) {
		color = c;
		outlineColor = oc;
	}
	
	public void setCentered(boolean enabled) {
		centered = enabled;
	}
	
	public void drawText(Graphics g, String text, int x, int y) {
		GameCanvas.resetClip(g);
		Font font = g.getFont();
		int width = font.stringWidth(text);
		if (centered) {
			// x and y are percentages of the screen size
			x = GameCanvas.screenWidth * x / 100 - width / 2;
			// y is scaled over the height minus the font height, so 100 puts the text's bottom on
			// the screen's bottom; e.g. on a 240-wide screen, x 50 and a 60-pixel string give left
			// edge 120 - 30 = 90.
			y = (GameCanvas.screenHeight - font.getHeight()) * y / 100;
		}
		if (outline) {
			g.setColor(outlineColor);
			// The outline is the text drawn at all eight one-pixel neighbour offsets, before the
			// main colour goes on top.
			for (int dy = -1; dy < 2; dy++) {
				for (int dx = -1; dx < 2; dx++) {
					if (dx != 0 || dy != 0) {
						g.drawString(text, x + dx, y + dy, 20);
					}
				}
			}
		}
		g.setColor(color);
		g.drawString(text, x, y, 20);
	}
}
