package com.galvetec.core;

import android.util.Log;
import com.galvetec.app.LogFilter;
import com.galvetec.app.sdk.ImageRefinerInitParam;
import com.galvetec.app.sdk.ImageRerfinerMetaData;
import com.galvetec.app.sdk.RectData;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "morpho_imagerefiner_jni": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1). Process fuses the added NV21 images (the exposure bracket) pixel by
 * pixel, each weighted by how well exposed its luma is (mid-grey most, clipped or black least); one image is
 * given back as it is.
 */
@Implements(MorphoImageRefiner.class)
public class ShadowMorphoImageRefiner {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    private ImageRefinerInitParam mParam;
    private final java.util.List<byte[]> mImages = new java.util.ArrayList<>();

    @Implementation
    protected long createNativeObject() {
        return nextHandle();
    }

    @Implementation
    protected int nativeInit(long instance, ImageRefinerInitParam param) {
        mParam = param;
        mImages.clear();
        return 0;
    }

    @Implementation
    protected int nativeAddImage(long instance, byte[] imgData, ImageRerfinerMetaData metaData) {
        if (mParam == null || imgData == null || imgData.length < mParam.width * mParam.height * 3 / 2) {
            return Error.MORPHO_ERROR_PARAM;
        }
        mImages.add(imgData);
        return 0;
    }

    @Implementation
    protected int nativeProcess(long instance, byte[] img) {
        int w = mParam == null ? 0 : mParam.width, h = mParam == null ? 0 : mParam.height;
        if (mImages.isEmpty() || img == null || img.length < w * h * 3 / 2) {
            return Error.MORPHO_ERROR_STATE;
        }
        long[] sum = new long[6];
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                java.util.Arrays.fill(sum, 0);
                long total = 0;
                for (byte[] in : mImages) {
                    int l = in[y * w + x] & 0xFF, weight = 1 + Math.min(l, 255 - l);
                    total += weight;
                    sum[0] += weight * (in[y * w + x] & 0xFF);
                    sum[1] += weight * (in[y * w + x + 1] & 0xFF);
                    sum[2] += weight * (in[(y + 1) * w + x] & 0xFF);
                    sum[3] += weight * (in[(y + 1) * w + x + 1] & 0xFF);
                    sum[4] += weight * (in[w * h + y / 2 * w + x] & 0xFF);
                    sum[5] += weight * (in[w * h + y / 2 * w + x + 1] & 0xFF);
                }
                img[y * w + x] = (byte) (sum[0] / total);
                img[y * w + x + 1] = (byte) (sum[1] / total);
                img[(y + 1) * w + x] = (byte) (sum[2] / total);
                img[(y + 1) * w + x + 1] = (byte) (sum[3] / total);
                img[w * h + y / 2 * w + x] = (byte) (sum[4] / total);
                img[w * h + y / 2 * w + x + 1] = (byte) (sum[5] / total);
            }
        }
        return 0;
    }

    @Implementation
    protected int nativeUninit(long instance) {
        mImages.clear();
        return 0;
    }
}
