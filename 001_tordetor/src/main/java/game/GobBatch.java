/*
 * Collects tiles with positions and flags during a frame and draws them together in render. With
 * clip on, two sets of parallel arrays are kept: the main set for the frame being built and a
 * spare set holding what was drawn last frame plus rectangles added by addSpare. render swaps the
 * sets after drawing, so eraseGobs, called before the next render, can repaint the background over
 * every old position and then empty the spare set.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GobBatch {
	
	/**
	 * Enables the spare set; without it render never swaps and eraseGobs throws.
	 */
	private boolean clip;
	private int count;
	private Tile[] gobs;
	private short[] xs;
	private short[] ys;
	private short[] flags;
	private int sCount;
	private Tile[] sGobs;
	private short[] sXs;
	private short[] sYs;
	private short[] sFlags;
	private boolean outlined;
	
	/**
	 * With clip, the first arrays are moved to the spare side by swap and a second set is made for
	 * the main side.
	 */
	public GobBatch(boolean clip) {
		resize(16);
		this.clip = clip;
		if (clip) {
			swap();
			resize(16);
		}
	}
	
	private void resize(int size) {
		Tile[] ngobs = new Tile[size];
		short[] nxs = new short[size];
		short[] nys = new short[size];
		short[] nflags = new short[size];
		
		if (count > 0) {
			System.arraycopy(gobs, 0, ngobs, 0, count);
			System.arraycopy(xs, 0, nxs, 0, count);
			System.arraycopy(ys, 0, nys, 0, count);
			System.arraycopy(flags, 0, nflags, 0, count);
		}
		
		gobs = ngobs;
		xs = nxs;
		ys = nys;
		flags = nflags;
	}
	
	private void swap() {
		Tile[] tmpGobs = gobs;
		gobs = sGobs;
		sGobs = tmpGobs;
		short[] tmpXs = xs;
		xs = sXs;
		sXs = tmpXs;
		short[] tmpYs = ys;
		ys = sYs;
		sYs = tmpYs;
		short[] tmpFlags = flags;
		flags = sFlags;
		sFlags = tmpFlags;
		int tmpCount = count;
		count = sCount;
		sCount = tmpCount;
	}
	
	private void ensureCapacity() {
		if (count == gobs.length) {
			resize(gobs.length * 2);
		}
	}
	
	public void add(Tile tile, int x, int y, int flags) {
		ensureCapacity();
		gobs[count] = tile;
		xs[count] = (short)x;
		ys[count] = (short)y;
		this.flags[count] = (short)flags;
		count++;
	}
	
	/**
	 * Grows the spare arrays by swapping them to the main side, where resize works, then swapping
	 * back.
	 */
	private void ensureSpare() {
		if (sCount == sGobs.length) {
			swap();
			resize(gobs.length * 2);
			swap();
		}
	}
	
	public void addSpare(int x, int y, int width, int height) {
		ensureSpare();
		sGobs[sCount] = null;
		sXs[sCount] = (short)x;
		sYs[sCount] = (short)y;
		// Width goes in the high byte and height in the low byte, e.g. 20 by 10 gives 5130; values
		// above 255 do not survive decoding.
		sFlags[sCount] = (short)((width << 8) + height);
		sCount++;
	}
	
	public void clear() {
		clearMain();
		clearSpare();
	}
	
	private void clearMain() {
		count = 0;
	}
	
	private void clearSpare() {
		sCount = 0;
	}
	
	public void render(Graphics g) {
		int savedClipX = g.getClipX();
		int savedClipY = g.getClipY();
		int savedClipWidth = g.getClipWidth();
		int savedClipHeight = g.getClipHeight();
		GameCanvas.resetClip(g);
		int gobCount = count;
		for (int i = 0; i < gobCount; i++) {
			gobs[i].draw(g, xs[i], ys[i], flags[i]);
		}
		if (outlined) {
			GameCanvas.resetClip(g);
			g.setColor(0xFF0000);
			gobCount = count;
			for (int i = 0; i < gobCount; i++) {
				gobs[i].drawBounds(g, xs[i], ys[i], flags[i]);
			}
		}
		// The caller's clip is restored, then the just-drawn entries become the spare set and the
		// main set is emptied for the next frame.
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		if (clip) {
			swap();
		}
		clearMain();
	}
	
	public void eraseGobs(Graphics g, Image image) {
		if (!clip) {
			throw new IllegalStateException("eraseGobs is forbidden until refreshment is activated");
		}
		int savedClipX = g.getClipX();
		int savedClipY = g.getClipY();
		int savedClipWidth = g.getClipWidth();
		int savedClipHeight = g.getClipHeight();
		if (!outlined) {
			int spareCount = sCount;
			for (int i = 0; i < spareCount; i++) {
				Tile gob = sGobs[i];
				int gobX = sXs[i];
				int gobY = sYs[i];
				short flagsShort = sFlags[i];
				int tWidth;
				int tHeight;
				if (gob != null) {
					gobX += gob.offsetX(flagsShort);
					gobY += gob.offsetY(flagsShort);
					tWidth = gob.width;
					tHeight = gob.height;
				} else {
					// entries without a gob keep the width in the high byte and the height in the low byte
					tWidth = flagsShort >> 8 & 255;
					tHeight = flagsShort & 255;
				}
				g.setClip(gobX, gobY, tWidth, tHeight);
				// The background image is drawn at the origin but clipped to the old rectangle, so
				// only that area is overwritten; 20 is TOP | LEFT.
				g.drawImage(image, 0, 0, 20);
			}
		} else {
			g.setClip(0, 0, image.getWidth(), image.getHeight());
			g.drawImage(image, 0, 0, 20);
		}
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		clearSpare();
	}
}
