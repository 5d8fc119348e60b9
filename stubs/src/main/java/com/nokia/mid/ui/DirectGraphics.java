// Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics: pixel and image drawing through a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws width x height pixels of format TYPE_USHORT_444_RGB (0x0RGB each); manipulation is not supported. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_444_RGB || manipulation != 0) {
            throw new IllegalArgumentException();
        }
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                rgb[row * width + col] = 0xFF000000 | (p & 0xF00) * 0x1100 | (p & 0xF0) * 0x110 | (p & 0xF) * 0x11;
            }
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, false);
    }

    /** Draws the image like Graphics.drawImage; manipulation is not supported. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        if (manipulation != 0) {
            throw new IllegalArgumentException();
        }
        g.drawImage(image, x, y, anchor);
    }
}
