// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws 16-bit pixels, ARGB
// colours and triangles through the MIDP 2.0 Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int TYPE_USHORT_4444_ARGB = 4444;
    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
        // MicroEmulator draws through AWT: its Graphics hands out the AWT one, which takes alpha.
        try {
            // When this reflective call fails, only the RGB set above applies, so alpha is lost,
            // unlike the Nokia API, which draws with it.
            Object awt = g.getClass().getMethod("getGraphics", new Class[0]).invoke(g, new Object[0]);
            Class color = Class.forName("java.awt.Color");
            Object c = color.getConstructor(new Class[] {Integer.TYPE, Boolean.TYPE})
                    .newInstance(new Object[] {new Integer(argb), Boolean.TRUE});
            awt.getClass().getMethod("setColor", new Class[] {color}).invoke(awt, new Object[] {c});
        } catch (Throwable t) {
        }
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        setARGBColor(argb);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (left >= right || top >= bottom) {
            return;
        }
        int w = right - left;
        int[] rgb = new int[w * (bottom - top)];
        // Only FLIP_HORIZONTAL is applied; FLIP_VERTICAL and the rotations in manipulation are
        // ignored, unlike the Nokia API, which applies them.
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        for (int row = top; row < bottom; row++) {
            for (int col = left; col < right; col++) {
                int sx = flip ? width - 1 - (col - x) : col - x;
                int p = pixels[offset + (row - y) * scanlength + sx] & 0xFFFF;
                int a = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12) * 0x11 : 0xFF;
                rgb[(row - top) * w + col - left] = a << 24 | ((p >> 8) & 15) * 0x110000
                        | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
            }
        }
        g.drawRGB(rgb, 0, w, left, top, w, bottom - top, transparency);
    }
}
