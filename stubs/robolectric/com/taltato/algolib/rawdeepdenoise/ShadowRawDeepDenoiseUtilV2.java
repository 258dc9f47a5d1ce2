package com.taltato.algolib.rawdeepdenoise;

import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SystemProperties;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "RawDeepDenoiseV2": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1); RAW denoising is not rebuilt and leaves the output as it is.
 */
@Implements(RawDeepDenoiseUtilV2.class)
public class ShadowRawDeepDenoiseUtilV2 {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long native_init(int width, int height, int cropW, int cropH, String maker, String model, float[] gainR, float[] gainG, float[] gainB, float[] gammaValue, float blackLevel, float whiteLevel, float k0, float k1, float k2) {
        return nextHandle();
    }
}
