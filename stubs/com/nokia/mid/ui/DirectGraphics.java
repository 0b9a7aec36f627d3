/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
 * serves: draws images and 4444 ARGB pixel arrays flipped and rotated over MIDP 2.0's Graphics
 * (as RGB images, which keep their transparency), and reads pixels back from the image a Graphics
 * paints on.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws the image flipped, then rotated counter-clockwise, as the manipulation asks. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        drawArgb(argb, width, height, x, y, anchor, manipulation);
    }

    /** Draws 4444 ARGB pixels; without transparency every pixel is opaque. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12) & 0xf : 0xf;
                argb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 0xf) * 17 << 16 | ((p >> 4) & 0xf) * 17 << 8 | (p & 0xf) * 17;
            }
        }
        drawArgb(argb, width, height, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    /** Reads 4444 ARGB pixels from the image this Graphics paints on. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        Image image = ((org.microemu.device.DisplayGraphics) graphics).getImage();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | ((p >> 20) & 0xf) << 8 | ((p >> 12) & 0xf) << 4 | ((p >> 4) & 0xf));
            }
        }
    }

    private void drawArgb(int[] argb, int width, int height, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int turns = ((manipulation & 0x1ff) / 90) % 4;
        int w = width;
        int h = height;
        int[] out = argb;
        if (flipH || flipV) {
            out = new int[w * h];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    out[(flipV ? h - 1 - row : row) * w + (flipH ? w - 1 - col : col)] = argb[row * w + col];
                }
            }
        }
        for (int t = 0; t < turns; t++) {
            // one quarter turn counter-clockwise: the right column becomes the top row
            int[] turned = new int[w * h];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    turned[(w - 1 - col) * h + row] = out[row * w + col];
                }
            }
            out = turned;
            int swap = w;
            w = h;
            h = swap;
        }
        graphics.drawImage(Image.createRGBImage(out, w, h, true), x, y, anchor);
    }
}
