/*
 * Wraps either an image loaded from the pack or one cell of a shared image, together with the
 * cell's size and its position inside that image. split cuts a loaded tile into a grid of cells
 * that share its image. The clipped draw methods set the clip to the cell and shift the whole
 * image so that only that cell appears at the target point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageTile {
	private Image image;	
	public final short width, height;
	
	private int offsetX, offsetY;

	public ImageTile(final String name) {
		// Load in the file specified and make is immutable
		final byte[] imageData = GameCanvas.readPackEntry(name);
        image = Image.createImage(imageData, 0, imageData.length);
		
		width = (short)image.getWidth();
		height = (short)image.getHeight();
	}
	
	public ImageTile(final ImageTile baseTile, final int cellX, final int cellY, final int tileWidth, final int tileHeight) {
		width = (short)tileWidth;
		height = (short)tileHeight;
		
		// Save a reference to the image
		image = baseTile.image;
		
		// Cell must be setup if Image is shared / extracted from a larger one
		offsetX = cellX * tileWidth;
		offsetY = cellY * tileHeight;
	}

	public ImageTile[] split(int tileWidth, int tileHeight) {
		// Integer division drops any partial row or column; e.g. a 64x32 image cut into 16x16
		// gives 4x2 = 8 tiles, stored row by row, so cell (x, y) is at y*4 + x.
		int numTilesX = width / tileWidth;
		int numTilesY = height / tileHeight;

		ImageTile[] output = new ImageTile[numTilesX * numTilesY];

		int index = 0;
		for (int y = 0; y < numTilesY; y++) {
			for (int x = 0; x < numTilesX; x++) {
				output[index++] = new ImageTile(this, x, y, tileWidth, tileHeight);
			}
		}

		return output;
	}
	
	public void drawClipped(Graphics g, int x, int y) {
		// The clip stays set on g after the call, so later draws on g are limited to this
		// rectangle until the clip is changed.
		g.setClip(x, y, width, height);
		g.drawImage(image, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
	}

	public void draw(Graphics g, int x, int y) {
		// Draws the whole image at x, y with no clip and no cell offset.
		g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
	}
	
	public void drawFrame(Graphics g, int x, int y) {
		g.setClip(x, y, width, height);
		g.drawImage(image, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
	}

	public void drawIfVisible(Graphics g, int x, int y) {
		// Skips the draw when the tile lies fully outside the tested 176 by 208 area starting at
		// 0, 0.
		if (x < -width || x > 176 || y < -height || y > 208)
			return;

		g.setClip(x, y, width, height);
		g.drawImage(image, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
	}

}
