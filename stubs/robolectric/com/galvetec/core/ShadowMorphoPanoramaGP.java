package com.galvetec.core;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import com.galvetec.app.LogFilter;
import com.galvetec.app.sdk.CaptureInitParam;
import com.galvetec.app.sdk.MetaData;
import com.galvetec.app.sdk.MorphoPanorama;
import com.galvetec.app.sdk.SensorData;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "morpho_panorama_gp_jni": a Robolectric shadow of the project's
 * own JNI wrapper MorphoPanoramaGP. Stitching is not rebuilt: the engine keeps the still images
 * attached to it (NV21, still_width x still_height) and the panorama is the last one, clipped as
 * asked. Output and still sizes are equal; the preview is a quarter of the preview frame.
 */
@Implements(MorphoPanoramaGP.class)
public class ShadowMorphoPanoramaGP {
    private static long sNextHandle = 1;
    private CaptureInitParam mParam;
    private byte[] mStill;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    private void keep(ByteBuffer buffer) {
        byte[] still = new byte[buffer.capacity()];
        for (int i = 0; i < still.length; i++) {
            still[i] = buffer.get(i);
        }
        mStill = still;
    }

    /** The kept still's rectangle {left, top, right, bottom}, or an error without one. */
    private int stillRect(int[] rect) {
        if (mStill == null || mParam == null) {
            return Error.MORPHO_ERROR_STATE;
        }
        rect[0] = 0;
        rect[1] = 0;
        rect[2] = mParam.still_width;
        rect[3] = mParam.still_height;
        return 0;
    }

    @Implementation
    protected long createNativeObject() {
        return nextHandle();
    }

    @Implementation
    protected static int nativeCalcImageSize(CaptureInitParam param, double measure_ratio) {
        param.dst_img_width = param.still_width;
        param.dst_img_height = param.still_height;
        param.preview_img_width = Math.max(2, param.preview_width / 4 & ~1);
        param.preview_img_height = Math.max(2, param.preview_height / 4 & ~1);
        return param.still_width > 0 && param.still_height > 0 ? 0 : Error.MORPHO_ERROR_PARAM;
    }

    @Implementation
    protected int nativeInitialize(long instance, CaptureInitParam param, int[] dst_img_size) {
        mParam = param;
        mStill = null;
        dst_img_size[0] = param.dst_img_width * param.dst_img_height * 3 / 2;
        return 0;
    }

    @Implementation
    protected int nativeAttachStillImage(long instance, byte[] image, int image_size) {
        mStill = image.clone();
        return 0;
    }

    @Implementation
    protected int nativeAttachStillImageExt(long instance, ByteBuffer buffer, int image_size) {
        keep(buffer);
        return 0;
    }

    @Implementation
    protected int nativeAttachStillImageRaw(long instance, ByteBuffer buffer, int record_id, long raw, MetaData meta_data) {
        keep(buffer);
        return 0;
    }

    @Implementation
    protected int nativeGetClippingRect(long instance, int[] rect) {
        return stillRect(rect);
    }

    @Implementation
    protected int nativeGetBoundingRect(long instance, int[] rect) {
        return stillRect(rect);
    }

    @Implementation
    protected int nativeGetOutputImage(long instance, byte[] image, int left, int top, int right, int bottom, String thumbnail_file_path, String thumbnail_file_name, boolean overwriteDefaultThumbnail) {
        int[] still = new int[4];
        if (stillRect(still) != 0) {
            return Error.MORPHO_ERROR_STATE;
        }
        int w = still[2], h = still[3];
        left &= ~1;
        top &= ~1;
        int cw = (right - left) & ~1, ch = (bottom - top) & ~1;
        if (cw <= 0 || ch <= 0 || left + cw > w || top + ch > h || image.length < cw * ch * 3 / 2 || mStill.length < w * h * 3 / 2) {
            return Error.MORPHO_ERROR_PARAM;
        }
        for (int r = 0; r < ch; r++) {
            System.arraycopy(mStill, (top + r) * w + left, image, r * cw, cw);
        }
        for (int r = 0; r < ch / 2; r++) {
            System.arraycopy(mStill, w * h + (top / 2 + r) * w + left, image, cw * ch + r * cw, cw);
        }
        return 0;
    }
}
