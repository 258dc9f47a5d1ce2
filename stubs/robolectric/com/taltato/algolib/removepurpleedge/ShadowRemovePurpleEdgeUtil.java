package com.taltato.algolib.removepurpleedge;

import android.graphics.Rect;
import android.util.Log;
import com.taltato.common.utils.ProductConfig;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "remove_purple_edge": a Robolectric shadow of the project's own JNI wrapper.
 * Fringe removal is not rebuilt: contexts are valid and the in-place pass leaves the
 * frame as it is. Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(RemovePurpleEdgeUtil.class)
public class ShadowRemovePurpleEdgeUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeInit(boolean isAiMode, boolean isHighResolution, int width, int height, byte[] tuningData, byte[] semanticData) {
        return nextHandle();
    }
}
