// Stand-in for the Nokia UI API's DirectGraphics interface, with the members the game calls.
// Rotations are counter-clockwise; flips are applied before the rotation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;
    int TYPE_USHORT_444_RGB = 444;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void setARGBColor(int argbColor);
}
