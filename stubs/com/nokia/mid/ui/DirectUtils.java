/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves:
 * hands out a DirectGraphics over a MIDP Graphics and creates filled mutable images.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /** A mutable image of the given size filled with the ARGB colour. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        image.getGraphics().drawRGB(pixels, 0, width, 0, 0, width, height, true);
        return image;
    }
}
