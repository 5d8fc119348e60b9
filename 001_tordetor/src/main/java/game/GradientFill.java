/*
 * Paints a vertical colour gradient into a mutable image using the Nokia DirectGraphics 4-4-4
 * pixel format. Each row's colour is interpolated linearly between the two colours and cut to 4
 * bits per channel, and the lost low bits become an 8x8 ordered dither. Only the first columns, at
 * most 4, are computed pixel by pixel; the rest of the width is filled by copying the image onto
 * itself.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GradientFill {
	
	/**
	 * Row buffer reused across calls and replaced only when a wider strip is needed.
	 */
	private static short[] buffer;
    // 8x8 ordered dither thresholds
    private static byte[] dither = new byte[] {
            0x00, (byte) 0x80, 0x20, (byte) 0xA0, 0x08, (byte) 0x88, 0x28, (byte) 0xA8,
            (byte) 0xC0, 0x40, (byte) 0xE0, 0x60, (byte) 0xC8, 0x48, (byte) 0xE8, 0x68,
            0x30, (byte) 0xB0, 0x10, (byte) 0x90, 0x38, (byte) 0xB8, 0x18, (byte) 0x98,
            (byte) 0xF0, 0x70, (byte) 0xD0, 0x50, (byte) 0xF8, 0x78, (byte) 0xD8, 0x58,
            0x0C, (byte) 0x8C, 0x2C, (byte) 0xAC, 0x04, (byte) 0x84, 0x24, (byte) 0xA4,
            (byte) 0xCC, 0x4C, (byte) 0xEC, 0x6C, (byte) 0xC4, 0x44, (byte) 0xE4, 0x64,
            0x3C, (byte) 0xBC, 0x1C, (byte) 0x9C, 0x34, (byte) 0xB4, 0x14, (byte) 0x94,
            (byte) 0xFC, 0x7C, (byte) 0xDC, 0x5C, (byte) 0xF4, 0x74, (byte) 0xD4, 0x54
    };

	
	private GradientFill() {
	}
	
	/**
	 * p is a percentage applied to each channel, e.g. 0x808080 at 50 gives 0x404040.
	 */
	public static int scaleColor(int c, int p) {
		return rgb(red(c) * p / 100, green(c) * p / 100, blue(c) * p / 100);
	}
	
	private static int red(int rgb) {
		return rgb >> 16 & 0xFF;
	}
	
	private static int green(int rgb) {
		return rgb >> 8 & 0xFF;
	}
	
	private static int blue(int rgb) {
		return rgb & 0xFF;
	}
	
	private static int rgb(int r, int g, int b) {
		return r << 16 | g << 8 | b;
	}
	
	public static void fill(Image image, int x, int y, int width, int height, int fromRgb,
			int toRgb) {
		int ditheringAlpha = 4;
		int lastY = height - 1;
		// With 4 dither bits, accuracy is 1 << 4 = 16, the low-bit mask is 15 and the channel mask
		// is 0xF0.
		int accuracy = 1 << 8 - ditheringAlpha;
		int accurateBitsMask = accuracy - 1;
		int imageSweepMask = 0xFF & ~accurateBitsMask;
		int imageFromRed = red(fromRgb) & imageSweepMask;
		int imageFromGreen = green(fromRgb) & imageSweepMask;
		int imageFromBlue = blue(fromRgb) & imageSweepMask;
		int imageToRed = red(toRgb) & imageSweepMask;
		int imageToGreen = green(toRgb) & imageSweepMask;
		int imageToBlue = blue(toRgb) & imageSweepMask;
		int diffRed = imageToRed - imageFromRed;
		int diffGreen = imageToGreen - imageFromGreen;
		int diffBlue = imageToBlue - imageFromBlue;
		int w = Math.min(4, width);
		Graphics graphics = image.getGraphics();
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		if (buffer == null || buffer.length < w) {
			buffer = new short[w];
		}
		for (int j = 0; j < height; j++) {
			int red = imageFromRed + diffRed * j / lastY;
			int green = imageFromGreen + diffGreen * j / lastY;
			int blue = imageFromBlue + diffBlue * j / lastY;
			// Each channel splits into its 4-bit level and a remainder scaled to 0..240 for
			// comparison with the thresholds; e.g. red 0x37 gives level 0x30 and remainder 7 * 256
			// / 16 = 112, so pixels whose threshold is below 112, 7 of every 16, step up to 0x40.
			int accurateRed = red & accurateBitsMask;
			int accurateGreen = green & accurateBitsMask;
			int accurateBlue = blue & accurateBitsMask;
			red -= accurateRed;
			green -= accurateGreen;
			blue -= accurateBlue;
			accurateRed = (accurateRed << 8) / accuracy;
			accurateGreen = (accurateGreen << 8) / accuracy;
			accurateBlue = (accurateBlue << 8) / accuracy;
			for (int k = 0; k < w; k++) {
				int pixelRed = red;
				int pixelGreen = green;
				int pixelBlue = blue;
				int ditherIndex = (k & 0x7) + ((j & 0x7) << 3);
				int ditherValue = dither[ditherIndex] & 0xFF;
				if (accurateRed > ditherValue) {
					pixelRed += accuracy;
				}
				if (accurateGreen > ditherValue) {
					pixelGreen += accuracy;
				}
				if (accurateBlue > ditherValue) {
					pixelBlue += accuracy;
				}
				// Clamping to 0xF0 keeps a dithered step past the top level, such as 0xF0 + 16,
				// inside the 4-bit channel.
				pixelRed = pixelRed <= imageSweepMask ? pixelRed : imageSweepMask;
				pixelGreen = pixelGreen <= imageSweepMask ? pixelGreen : imageSweepMask;
				pixelBlue = pixelBlue <= imageSweepMask ? pixelBlue : imageSweepMask;
				pixelRed &= 0xF0;
				pixelGreen &= 0xF0;
				pixelBlue &= 0xF0;
				// pack into a 4-4-4 RGB pixel
				buffer[k] = (short)(pixelRed << 4 | pixelGreen | pixelBlue >> 4);
			}
			// One row of w pixels per line; 444 selects the 16-bit 4-4-4 RGB format.
			directGraphics.drawPixels(buffer, false, 0, w, x, y + j, w, 1, 0, 444);
		}
		// widen the drawn strip by copying it onto itself, doubling each time
		int copiedWidth = w;
		while (copiedWidth < width) {
			// Each pass copies the columns already filled to the right, clipped to the remaining
			// width, so the dither repeats every 4 columns; e.g. width 20 copies 4 columns, then
			// 8, then the last 4.
			graphics.setClip(x + copiedWidth, y, Math.min(w, width - copiedWidth), height);
			directGraphics.drawImage(image, copiedWidth, 0, 20, 0);
			copiedWidth += w;
			w *= 2;
		}
	}
}
