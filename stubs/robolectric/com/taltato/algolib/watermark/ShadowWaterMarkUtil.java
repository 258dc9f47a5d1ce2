package com.taltato.algolib.watermark;

import android.graphics.Bitmap;
import com.taltato.common.utils.ProductConfig;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "waterMark": a Robolectric shadow of the project's own JNI wrapper;
 * stamping is not rebuilt: the in-place passes succeed and leave the frame as it is.
 */
@Implements(WaterMarkUtil.class)
public class ShadowWaterMarkUtil {
    @Implementation
    protected static boolean addLabel(byte[] img, int imgWidth, int imgHeight, int rotation, byte[] waterMark) {
        return img != null;
    }

    @Implementation
    protected static boolean process(byte[] imgYuv, int dstWidth, int dstHeight, byte[] waterMark, byte[] alpha, int rotation, int gwidth, int gheight, int position) {
        return imgYuv != null;
    }
}
