package com.taltato.algolib.maskdetection;

import android.util.Log;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "maskDetection": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1); the detector finds no mask.
 */
@Implements(MaskDetectionUtil.class)
public class ShadowMaskDetectionUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeInit(boolean useGpu) {
        return nextHandle();
    }
}
