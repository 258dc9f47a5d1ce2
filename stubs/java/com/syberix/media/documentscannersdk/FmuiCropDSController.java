package com.syberix.media.documentscannersdk;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Stand-in for the vendor's document-crop SDK (no registry serves it): it cuts out the bounding
 * box of the quad instead of rectifying its perspective.
 */
public class FmuiCropDSController {
    public FmuiCropDSController() {
    }

    public void initController() {
    }

    public Bitmap documentCrop(Bitmap bitmap, Point[] quad) {
        if (quad == null || quad.length == 0) {
            return bitmap;
        }
        int left = bitmap.getWidth(), top = bitmap.getHeight(), right = 0, bottom = 0;
        for (Point p : quad) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        left = Math.max(0, left);
        top = Math.max(0, top);
        right = Math.min(bitmap.getWidth(), right);
        bottom = Math.min(bitmap.getHeight(), bottom);
        if (right <= left || bottom <= top) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }
}
