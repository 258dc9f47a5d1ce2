package com.taltato.algolib.rawdeepdenoise;

import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.SystemProperties;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "RawDeepDenoise": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1); RAW denoising is not rebuilt and leaves the output as it is.
 */
@Implements(RawDeepDenoiseUtil.class)
public class ShadowRawDeepDenoiseUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long native_init(int inWidth, int inHeight, int inCfaType, int bitDepth, int algType, String MT_DEEP_MODEL, String MODEL_NAME, String cachePath, float[] shadingCoefR, float[] shadingCoefGR, float[] shadingCoefB, float[] gammaValue, float tuning_noiseScale, float tuning_noise_offset, float tuning_sharpenSigma, float contrastThd, float toneLevel) {
        return nextHandle();
    }
}
