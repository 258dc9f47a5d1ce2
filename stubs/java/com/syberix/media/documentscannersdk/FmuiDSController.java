package com.syberix.media.documentscannersdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Stand-in for the vendor's document-scanner SDK (no registry serves it, and its detector is a
 * trained model): it finds no document, which it reports, as the SDK does, with the four corners
 * of the whole frame (top left, top right, bottom right, bottom left) in the caller's coordinates.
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
        return wholeFrame(previewWidth, previewHeight);
    }

    public Point[] documentScan(Bitmap bitmap) {
        return wholeFrame(bitmap.getWidth(), bitmap.getHeight());
    }

    private static Point[] wholeFrame(int width, int height) {
        return new Point[]{new Point(0, 0), new Point(width, 0), new Point(width, height), new Point(0, height)};
    }

    public void destroy() {
        mInitialized = false;
    }
}
