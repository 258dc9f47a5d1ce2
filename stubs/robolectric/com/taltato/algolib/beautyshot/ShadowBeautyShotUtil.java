package com.taltato.algolib.beautyshot;

import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.utils.LogUtil;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "beautyShot": a Robolectric shadow of the project's own JNI wrapper.
 * Beautifying is not rebuilt: init gives a valid handle and the in-place passes leave
 * the frames as they are. Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(BeautyShotUtil.class)
public class ShadowBeautyShotUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long native_init() {
        return nextHandle();
    }
}
