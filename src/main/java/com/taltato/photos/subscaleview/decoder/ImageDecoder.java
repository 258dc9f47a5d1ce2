package com.taltato.photos.subscaleview.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * An interface for classes that can decode images for display in a {@link com.taltato.photos.subscaleview.SubsamplingScaleImageView}.
 */
public interface ImageDecoder {

    /**
     * Any decoding failure surfaces as a checked Exception the caller must handle.
     */
    Bitmap decode(Context context, Uri uri) throws Exception;

}
