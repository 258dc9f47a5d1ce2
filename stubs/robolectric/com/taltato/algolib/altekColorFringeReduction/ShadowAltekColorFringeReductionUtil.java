package com.taltato.algolib.altekColorFringeReduction;

import com.taltato.common.utils.LogUtil;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "alCFR_jni": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1); the in-place fringe pass leaves the frame as it is.
 */
@Implements(AltekColorFringeReductionUtil.class)
public class ShadowAltekColorFringeReductionUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long native_init(int frame_width, int frame_height, boolean enableShift, String tunningParamPath) {
        return nextHandle();
    }
}
