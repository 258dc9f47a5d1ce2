package com.taltato.algolib.superresolution;

import android.hardware.HardwareBuffer;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.reflect.ApiHelper;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "superResolutionRaw": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1); RAW super resolution is not rebuilt and leaves the output as it is.
 */
@Implements(RawSuperResolutionUtil.class)
public class ShadowRawSuperResolutionUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeInit(boolean isPhysicalRaw, int width, int height) {
        return nextHandle();
    }
}
