package com.taltato.algolib.offlineproc;

import android.hardware.HardwareBuffer;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the platform's offline-processing library (ProductConfig.OFFLINE_LIB_NAME): a
 * Robolectric shadow of the project's own JNI wrapper. The host has no image signal processor:
 * sessions get valid handles, requests are accepted (0) and leave the output buffers as they are,
 * and a hardware buffer's native handle has no file descriptors and no ints. Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(OfflineProcServer.class)
public class ShadowOfflineProcServer {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeInit(int type, int width, int height, int format, int usageFlags, int capacity, int length) {
        return nextHandle();
    }

    @Implementation
    protected static long nativeInit(int type, int width, int height, int format, int usageFlags, int capacity, int length, long[] data) {
        return nextHandle();
    }

    @Implementation
    protected static int[] nativeGetHWBufferFdInts(HardwareBuffer hwBuffer) {
        return new int[]{0, 0};
    }
}
