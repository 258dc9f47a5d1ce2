package com.taltato.algolib.hdrdetection;

import android.util.Log;
import com.taltato.algolib.LogUtil;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "hdrDetection": a Robolectric shadow of the project's own JNI
 * wrapper. init gives a valid handle; the detector finds no HDR scene (0, the NONE type). Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(HdrDetectionUtil.class)
public class ShadowHdrDetectionUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeInit(boolean front) {
        return nextHandle();
    }
}
