package com.taltato.photos.subscaleview.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

/**
 * An interface for classes that can decode image tiles for display in a {@link com.taltato.photos.subscaleview.SubsamplingScaleImageView}.
 */
public interface ImageRegionDecoder {

    /**
     * Unlike decodeRegion, init declares a checked Exception, so setup failures must be handled by
     * the caller.
     */
    Point init(Context context, Uri uri) throws Exception;

    Bitmap decodeRegion(Rect sRect, int sampleSize);

    boolean isReady();

    void recycle();
}
