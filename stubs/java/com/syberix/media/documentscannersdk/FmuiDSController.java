package com.syberix.media.documentscannersdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Stand-in for the vendor's document-scanner SDK (no registry serves it, and its detector is a
 * trained model): it finds the page as the bright part of the frame (luma 160 and up) when that is
 * at least a tenth of the frame, its corners being the bright pixels furthest towards each corner of
 * the frame (so a turned page keeps its corners). The quad is top left, top right, bottom right,
 * bottom left, in the caller's coordinates; with no page it is, as the SDK reports it, the four
 * corners of the whole frame.
 */
public class FmuiDSController {
    private boolean mInitialized;

    public FmuiDSController() {
    }

    public void initDSController(Activity activity) {
        mInitialized = activity != null;
    }

    /** argb holds width x height pixels; the quad is given in preview coordinates. */
    public Point[] documentScan(int[] argb, int width, int height, int previewWidth, int previewHeight) {
        if (!mInitialized || argb == null || argb.length < width * height) {
            return null;
        }
        return page(argb, width, height, previewWidth, previewHeight);
    }

    /** The bitmap is read at about 512 pixels across; the quad is given in its coordinates. */
    public Point[] documentScan(Bitmap bitmap) {
        int step = Math.max(1, bitmap.getWidth() / 512);
        int w = (bitmap.getWidth() + step - 1) / step, h = (bitmap.getHeight() + step - 1) / step;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                argb[y * w + x] = bitmap.getPixel(x * step, y * step);
            }
        }
        return page(argb, w, h, bitmap.getWidth(), bitmap.getHeight());
    }

    private static Point[] page(int[] argb, int width, int height, int outWidth, int outHeight) {
        long count = 0;
        int[] best = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE}; // -x-y, x-y, x+y, y-x
        int[][] at = new int[4][2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                if ((77 * (c >> 16 & 255) + 150 * (c >> 8 & 255) + 29 * (c & 255)) >> 8 < 160) continue;
                count++;
                int[] score = {x + y, x - y, x + y, y - x};
                for (int i = 0; i < 4; i++) {
                    if (i == 0 ? score[i] < best[i] : score[i] > best[i]) {
                        best[i] = score[i];
                        at[i][0] = x;
                        at[i][1] = y;
                    }
                }
            }
        }
        if (count * 10 < (long) width * height) {
            return new Point[]{new Point(0, 0), new Point(outWidth, 0), new Point(outWidth, outHeight), new Point(0, outHeight)};
        }
        Point[] quad = new Point[4];
        for (int i = 0; i < 4; i++) {
            quad[i] = new Point(at[i][0] * outWidth / width, at[i][1] * outHeight / height);
        }
        return quad;
    }

    public void destroy() {
        mInitialized = false;
    }
}
