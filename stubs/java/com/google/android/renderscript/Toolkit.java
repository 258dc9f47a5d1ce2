/*
 * blur reads ARGB pixels and runs three horizontal-then-vertical box passes of radius radius/3 (at
 * least 1) into a new ARGB_8888 bitmap. yuvToRgbBitmap decodes each pixel with integer BT.601
 * coefficients.
 */
package com.google.android.renderscript;

import android.graphics.Bitmap;

/**
 * Stand-in for the RenderScript intrinsics replacement toolkit (not served by a registry), with
 * the two operations the app calls, done in Java: a box blur (three passes, close to a Gaussian)
 * and YUV to RGB (BT.601).
 */
public final class Toolkit {
    public static final Toolkit INSTANCE = new Toolkit();

    private Toolkit() {
    }

    /** A blurred copy of the bitmap; radius 1 to 25 pixels. */
    public Bitmap blur(Bitmap input, int radius) {
        if (radius < 1 || radius > 25) {
            throw new IllegalArgumentException("radius must be 1 to 25, was " + radius);
        }
        int w = input.getWidth(), h = input.getHeight();
        int[] px = new int[w * h];
        input.getPixels(px, 0, w, 0, 0, w, h);
        // The library's blur uses a true Gaussian kernel, so results differ slightly from these
        // box passes.
        int r = Math.max(1, radius / 3);
        for (int pass = 0; pass < 3; pass++) {
            px = boxBlur(px, w, h, r, true);
            px = boxBlur(px, w, h, r, false);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private static int[] boxBlur(int[] src, int w, int h, int r, boolean horizontal) {
        int[] dst = new int[src.length];
        int lines = horizontal ? h : w, len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, rr = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int c = horizontal ? src[line * w + k] : src[k * w + line];
                    a += c >>> 24;
                    rr += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                int idx = horizontal ? line * w + i : i * w + line;
                dst[idx] = ((a / n) << 24) | ((rr / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        return dst;
    }

    /** NV21 (Y, then interleaved V and U) to an ARGB bitmap. */
    public Bitmap yuvToRgbBitmap(byte[] yuv, int width, int height, YuvFormat format) {
        if (format != YuvFormat.NV21) {
            throw new IllegalArgumentException("unsupported format " + format);
        }
        int[] px = new int[width * height];
        int ySize = width * height;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int o = ySize + (row / 2) * width + (col / 2) * 2;
                int v = yuv[o] & 0xff;
                int u = yuv[o + 1] & 0xff;
                int y = Math.max(0, (yuv[row * width + col] & 0xff) - 16) * 298;
                int cr = v - 128, cb = u - 128;
                int rr = clamp((y + 409 * cr + 128) >> 8);
                int g = clamp((y - 100 * cb - 208 * cr + 128) >> 8);
                int b = clamp((y + 516 * cb + 128) >> 8);
                px[row * width + col] = 0xff000000 | (rr << 16) | (g << 8) | b;
            }
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, width, 0, 0, width, height);
        return out;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
