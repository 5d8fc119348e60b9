package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tile {
	
	private Image image;
	private int srcX;
	private int srcY;
	public short width;
	public short height;
	public short frameHeight;
	public short offsetX;
	public short offsetY;
	// pieces are drawn at their offset; the origin stays at 0
	public short originX;
	public short originY;
	public short marginX;
	public short marginY;
	
	// record: u16 srcX, u16 srcY, u8 width, u8 height, s8 offsetX, s8 offsetY, s8 marginX, s8 marginY
	Tile(byte[] data, int offset, Image image) {
		this.image = image;
		srcX = (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
		srcY = (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
		width = (short)(data[offset + 4] & 0xFF);
		height = (short)(data[offset + 5] & 0xFF);
		offsetX = data[offset + 6];
		offsetY = data[offset + 7];
		marginX = data[offset + 8];
		marginY = data[offset + 9];
		frameHeight = height;
	}
	
	public Tile(Image image) {
		this.image = image;
		width = (short)image.getWidth();
		height = (short)image.getHeight();
		frameHeight = height;
	}
	
	public int offsetX(int flags) {
		return offsetX + originX;
	}
	
	public int offsetY(int flags) {
		return offsetY + originY;
	}
	
	public void draw(Graphics g, int x, int y, int flags) {
		g.drawRegion(image, srcX, srcY, width, height, 0, x + offsetX(flags), y + offsetY(flags), 20);
	}
	
	// draws the width x height part that lies at (x, y) when the tile's top-left is at (x, 0)
	public void drawPart(Graphics g, int x, int y, int width, int height) {
		g.drawRegion(image, srcX, srcY + y, width, height, 0, x, y, 20);
	}
	
	public void drawBounds(Graphics g, int x, int y, int flags) {
		g.drawRect(x + offsetX(flags), y + offsetY(flags), width - 1, height - 1);
	}
	
	public boolean hitsRect(int x, int y, int flags, int rx, int ry, int rw, int rh) {
		int left = x + offsetX(flags);
		int top = y + offsetY(flags);
		return left < rx + rw && rx < left + width && top < ry + rh && ry < top + height;
	}
	
	public boolean hitsFrame(int x, int y, int flags, Tile other, int ox, int oy, int oflags) {
		return other.hitsRect(ox, oy, oflags, x + offsetX(flags), y + offsetY(flags), width, height);
	}
	
	public Image getImage() {
		return Image.createImage(image, srcX, srcY, width, height, 0);
	}
}
