package com.taltato.algolib.singlecambokeh;

import com.taltato.common.analytics.NTCameraDataTracking;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "singlecamBokeh": a Robolectric shadow of the project's own JNI wrapper.
 * Blur is not rebuilt: init gives a valid handle, and the in-place preview and picture passes leave
 * the frames as they are. Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(SingleCamBokehUtil.class)
public class ShadowSingleCamBokehUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long native_init() {
        return nextHandle();
    }
}
