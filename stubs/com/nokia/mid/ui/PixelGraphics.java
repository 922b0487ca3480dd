// Stand-in implementation of the Nokia UI API's DirectGraphics: turns 444 and 4444 pixels and
// images into ARGB, applies the flips and rotations, and draws the result as an RGB image on the
// MIDP Graphics, so its clip and alpha blending apply.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PixelGraphics implements DirectGraphics {
    private final Graphics g;

    PixelGraphics(Graphics g) {
        this.g = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
            int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                int p = pixels[offset + r * scanlength + c];
                int a = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12) & 15 : 15;
                argb[r * width + c] = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16
                        | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
            }
        }
        draw(argb, width, height, x, y, manipulation);
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int w = img.getWidth(), h = img.getHeight();
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        draw(argb, w, h, x, y, manipulation);
    }

    public void setARGBColor(int argbColor) {
        g.setColor(argbColor & 0xFFFFFF);
        // The emulator's Graphics wraps an AWT one; its class may come from another class loader,
        // so it is reached by name.
        try {
            Object awt = g.getClass().getMethod("getGraphics").invoke(g);
            ((java.awt.Graphics) awt).setColor(new java.awt.Color(argbColor, true));
        } catch (Exception e) {
        }
    }

    private void draw(int[] src, int w, int h, int x, int y, int manipulation) {
        int rotation = manipulation & 0x1FF;
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        boolean turned = rotation == ROTATE_90 || rotation == ROTATE_270;
        int dw = turned ? h : w, dh = turned ? w : h;
        int[] dst = new int[w * h];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int fc = flipX ? w - 1 - c : c, fr = flipY ? h - 1 - r : r;
                int dc, dr;
                switch (rotation) {
                case ROTATE_90:
                    dc = fr;
                    dr = w - 1 - fc;
                    break;
                case ROTATE_180:
                    dc = w - 1 - fc;
                    dr = h - 1 - fr;
                    break;
                case ROTATE_270:
                    dc = h - 1 - fr;
                    dr = fc;
                    break;
                default:
                    dc = fc;
                    dr = fr;
                }
                dst[dr * dw + dc] = src[r * w + c];
            }
        }
        g.drawImage(Image.createRGBImage(dst, dw, dh, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
