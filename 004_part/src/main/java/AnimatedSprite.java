/*
 * Holds a sprite's frames, a fixed-point world position and a sized box around that position.
 * setSize or reset must run before positioning or testing, because they fill in the pixel sizes
 * and the negative offsets that draw and the edge getters add to worldX and worldY. draw turns the
 * position into whole pixels and adds the camera. nextFrame steps through the frames, and
 * collidesWith and overlapsRect compare the edge values.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {
	public ImageTile[] frames;
	public int worldX, worldY;
	public int speedX,speedY, startX, startY,lastX,lastY;
	public int offsetX, offsetY;
	public int  pixelWidth, pixelHeight, halfHeight, halfWidth;
	public int elapsed;
	public int marginBottom, marginTop, marginRight, marginLeft;
	
	public int frameIndex;
	public short frameWidth, frameHeight;
	public boolean active = true;

	public AnimatedSprite(final ImageTile[] imageTiles) {
		this.frames = imageTiles;
	}
	
	public void setSize(final int width, final int height) {
		frameWidth = (short) width;
		frameHeight = (short) height;

		// Sizes and positions are fixed point with 8 fractional bits
		pixelWidth = frameWidth << 8;
		pixelHeight = frameHeight << 8;
		halfWidth = pixelWidth >> 1;
		halfHeight = pixelHeight >> 1;
		// offsetY is minus half the height, so worldY marks the vertical middle; e.g. a height of
		// 16 gives pixelHeight 4096, halfHeight 2048 and offsetY -2048.
		offsetY = -halfHeight;
	}
	
	public void reset() {
		// With no frames the size stays as it was, and offsetX below is still taken from the
		// current pixelWidth.
		if (frames != null) {
			setSize(frames[0].width, frames[0].height);
			frameIndex = 0;
		}
		active = true;
		elapsed = 0;
		offsetX =  -(pixelWidth >> 1);
	}

	public void draw(Graphics g, final int cameraX, final int cameraY) {
		if (!active)
			return;

		// Adding the negative offset before the shift places the frame's corner at the position
		// minus half the size, in whole pixels.
		final int drawX = ((worldX + offsetX) >> 8) + cameraX;
		final int drawY = ((worldY + offsetY) >> 8) + cameraY;
		
		frames[frameIndex].drawClipped(g, drawX, drawY);
	}


	/**
	 * Uses the same position math as draw but does not check active.
	 */
	public void drawOffset(Graphics g, final int cameraX, final int cameraY) {
		final int drawX = ((worldX + offsetX) >> 8);
		final int drawY = ((worldY + offsetY) >> 8);
		
		frames[frameIndex].drawClipped(g, drawX + cameraX, drawY + cameraY);
	}

	public boolean collidesWith(AnimatedSprite other) {
		// Returns true only when all four strict comparisons pass, so any equal value counts as no
		// collision. After reset, offsetX is minus half the width, so getRight gives worldX -
		// halfWidth + marginRight and getLeft gives worldX + halfWidth - marginLeft.
		if (worldX + marginRight + offsetX >= other.getLeft())
			return false;
		if (worldX - offsetX - marginLeft <= other.getRight())
			return false;
		if (worldY + marginBottom + offsetY >= other.getTop())
			return false;
		if (worldY - offsetY - marginTop <= other.getBottom())
			return false;

		return true;
	}

	public boolean overlapsRect(int xl, int yt, int xr, int yb) {
		if (getRight() >= xr)
			return false;
		if (getLeft() <= xl)
			return false;
		if (getBottom() >= yb)
			return false;
		if (getTop() <= yt)
			return false;

		return true;
	}

	public int getRight() {
		return worldX + marginRight + offsetX;
	}

	public int getLeft() {
		return worldX - offsetX - marginLeft;
	}

	public int getBottom() {
		return worldY + marginBottom + offsetY;
	}

	public int getTop() {
		return worldY - offsetY - marginTop;
	}

    public boolean nextFrame() {
		// Advances without wrapping. Returns true once the last frame is already showing, and
		// frameIndex stays there.
		if (frameIndex < frames.length - 1) {
			frameIndex++;
			return false;
		}
		
		return true;
	}
}
