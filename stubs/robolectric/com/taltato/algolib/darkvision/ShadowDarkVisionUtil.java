package com.taltato.algolib.darkvision;

import android.graphics.Rect;
import com.taltato.algolib.LogUtil;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "darkVision": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1); the night merge is not rebuilt: it reports no merged result (false).
 */
@Implements(DarkVisionUtil.class)
public class ShadowDarkVisionUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeInit(boolean isFrontCamera, boolean arcsoftAdjustFaceBrightness, int logLevel, int pdaf) {
        return nextHandle();
    }

    @Implementation
    protected static long nativeInitOld(boolean isFrontCamera, boolean isSupport, int isDark, int lightMean) {
        return nextHandle();
    }

    @Implementation
    protected static boolean nativeUnInit(long handle) {
        return handle > 0;
    }

    @Implementation
    protected static boolean nativeUnInitOld(long handle) {
        return handle > 0;
    }
}
