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
 * sessions get valid handles, requests are accepted (0) and leave the output buffers as they are, but for a
 * request on lists of hardware buffers with a request id or parameters (nativeProcessHWBuffers), which develops each input buffer into
 * the output buffer of the same index: a 16-bit raw frame as grey NV21 (10-bit samples to 8 bits, neutral chroma),
 * a buffer of the output's own size as a copy;
 * and a hardware buffer's native handle has no file descriptors and one int, the buffer's id. Handles are counters from 1, so each init gets its own valid handle.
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
        planMultiFrame(data);
        return nextHandle();
    }

    /**
     * MTK: the library answers a multi-frame parameter block (OfflinePostProc.buildMMFParams, 20 slots) with its frame
     * plan in slots 10..19: the frame count, the tuning frame's index, each frame's index, and their sum as the check
     * (OfflinePostProc.checkMMFParams). The host plans the app's default multi-frame burst, the first frame tuned.
     */
    private static void planMultiFrame(long[] data) {
        if (data == null || data.length != 20 || data[10] != 0) return;
        int frames = com.taltato.camera.pipeline.ncf.captureEngine.qcom.QcomMMFCaptureEngine.MFF_REQUEST_NUMBER;
        data[10] = frames;
        data[11] = 0;
        for (int i = 0; i < frames; i++) data[12 + i] = i;
        long sum = 0;
        for (int i = 10; i <= 18; i++) sum += data[i];
        data[19] = sum;
    }

    /** No file descriptors; one int, the buffer's id (its native object, see com.taltato.host.HostHardwareBuffer). */
    @Implementation
    protected static int[] nativeGetHWBufferFdInts(HardwareBuffer hwBuffer) {
        if (hwBuffer == null) {
            return new int[]{0, 0};
        }
        long id = org.robolectric.util.ReflectionHelpers.getField(hwBuffer, "mNativeObject");
        return new int[]{0, 1, (int) id};
    }

    @Implementation
    protected static int nativeProcessHWBuffers(long ptr, long[] inBufferPtr, long[] outBufferPtr, long reqId) {
        return develop(inBufferPtr, outBufferPtr);
    }

    @Implementation
    protected static int nativeProcessHWBuffers(long ptr, long[] inBufferPtr, long[] outBufferPtr, long[] params) {
        return develop(inBufferPtr, outBufferPtr);
    }

    private static int develop(long[] inBufferPtr, long[] outBufferPtr) {
        for (int i = 0; i < Math.min(inBufferPtr.length, outBufferPtr.length); i++) {
            java.nio.ByteBuffer in = com.taltato.host.HostHardwareBuffer.data(inBufferPtr[i]);
            java.nio.ByteBuffer out = com.taltato.host.HostHardwareBuffer.data(outBufferPtr[i]);
            int[] inShape = com.taltato.host.HostHardwareBuffer.shape(inBufferPtr[i]);
            int[] outShape = com.taltato.host.HostHardwareBuffer.shape(outBufferPtr[i]);
            if (in == null || out == null) return -2;
            int pixels = outShape[0] * outShape[1];
            if (inShape[2] == android.graphics.ImageFormat.RAW_SENSOR && pixels <= in.capacity() / 2
                    && pixels * 3 / 2 <= out.capacity()) {
                in.order(java.nio.ByteOrder.LITTLE_ENDIAN);
                for (int p = 0; p < pixels; p++) out.put(p, (byte) Math.min(255, (in.getShort(2 * p) & 0xFFFF) >> 2));
                for (int p = pixels; p < pixels * 3 / 2; p++) out.put(p, (byte) 128);
            } else {
                in.limit(Math.min(in.capacity(), out.capacity()));
                out.put(in);
            }
        }
        return 0;
    }
}
