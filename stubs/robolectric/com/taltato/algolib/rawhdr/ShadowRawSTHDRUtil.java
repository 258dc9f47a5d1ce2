package com.taltato.algolib.rawhdr;

import android.hardware.HardwareBuffer;
import com.taltato.common.utils.ProductConfig;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "strawhdr": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1); RAW HDR is not rebuilt and leaves the output as it is.
 */
@Implements(RawSTHDRUtil.class)
public class ShadowRawSTHDRUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeInit(int cameraId, int maxFrameNum, int[] ltm, int HDR, boolean isLog, boolean isFront, int debugplayer) {
        return nextHandle();
    }

    @Implementation
    protected static long nativeFrontInit(int cameraId, int maxFrameNum, int[] ltm, int HDR, boolean isLog, boolean isFront, int debugplayer) {
        return nextHandle();
    }
}
