package com.taltato.algolib.rawrps;

import com.taltato.common.utils.SystemProperties;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "RawRPS": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1); RAW processing is not rebuilt and leaves the output as it is.
 */
@Implements(RawRpsUtil.class)
public class ShadowRawRpsUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long native_init(int width, int height, int stride, int bayerFormat, int sensorId) {
        return nextHandle();
    }
}
