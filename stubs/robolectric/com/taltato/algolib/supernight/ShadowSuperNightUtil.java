package com.taltato.algolib.supernight;

import com.taltato.algolib.LogUtil;
import com.taltato.algolib.PreInitializer;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "superNight": a Robolectric shadow of the project's own JNI wrapper.
 * The merge is not rebuilt: it reports no merged result (false), so callers take their
 * corrected single-frame path; correction leaves the frame as it is and succeeds. Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(SuperNightUtil.class)
public class ShadowSuperNightUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeInit(boolean isM, boolean isFront, int width, int height) {
        return nextHandle();
    }

    @Implementation
    protected static long nativeInitFront(int width, int height) {
        return nextHandle();
    }

    @Implementation
    protected static boolean nativeUninit(long handle) {
        return handle > 0;
    }

    @Implementation
    protected static boolean nativeUninitFront(long handle) {
        return handle > 0;
    }

    @Implementation
    protected static boolean nativeCorrectImage(long handle, ByteBuffer yuv_data, int YStride, int UVStride, int width, int height, boolean jump_correct, int exif, float expectEv, float[] rgbGain, float[] c, float exposureTime, float sensitivity, float useZoom, float exposureBias, float baseEV, long id, float firstOriginFrameEV, int expectLeastHistIndex, int expectMostHistIndex, float[][] savedRGBGain) {
        return handle > 0;
    }

    @Implementation
    protected static boolean nativeCorrectImageFront(long handle, ByteBuffer yuv_data, int YStride, int UVStride, int width, int height, int exif, float expectEv, float[] rgbGain, float[] c, float exposureTime, float sensitivity, float useZoom, float exposureBias, float baseEV, long id, float firstOriginFrameEV, int expectLeastHistIndex, int expectMostHistIndex, float[][] savedRGBGain) {
        return handle > 0;
    }
}
