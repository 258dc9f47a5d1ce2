package com.taltato.algolib.rawhdr;

import android.hardware.HardwareBuffer;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.utils.ProductConfig;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "rawhdrcapture": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1); RAW HDR is not rebuilt and leaves the output as it is.
 */
@Implements(RawHDRUtil.class)
public class ShadowRawHDRUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeInit(boolean runAlgo, boolean HDR, int maxFrameNum, int usage) {
        return nextHandle();
    }

    @Implementation
    protected static long nativeFrontInit(boolean runAlgo, int cameraId, int maxFrameNum) {
        return nextHandle();
    }
}
