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
 * a P010 frame, or an NV21 frame of another size, into a YUV output as NV21 scaled to the output (also on a plain request),
 * an NV21 frame into a JPEG (blob) output as its JPEG stream (the ISP's encoder), a buffer of the output's own size as a copy;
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

    /**
     * A plain request of merged P010 frames (P010ToYUV, TurboNightHelper) or of YUV frames into YUV outputs (YUVToYUV,
     * the up/down-scale task) is developed; other plain requests stay as they are.
     */
    @Implementation
    protected static int nativeProcessHWBuffers(long ptr, long[] inBufferPtr, long[] outBufferPtr) {
        for (int i = 0; i < inBufferPtr.length; i++) {
            int[] shape = com.taltato.host.HostHardwareBuffer.shape(inBufferPtr[i]);
            int[] out = i < outBufferPtr.length ? com.taltato.host.HostHardwareBuffer.shape(outBufferPtr[i]) : null;
            boolean yuvToYuv = shape != null && out != null && shape[2] == android.graphics.ImageFormat.YUV_420_888
                    && out[2] == android.graphics.ImageFormat.YUV_420_888;
            if (!yuvToYuv && (shape == null || shape[2] != android.graphics.ImageFormat.YCBCR_P010)) return 0;
        }
        return develop(inBufferPtr, outBufferPtr);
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
            } else if (inShape[2] == android.graphics.ImageFormat.YCBCR_P010
                    && outShape[2] == android.graphics.ImageFormat.YUV_420_888) { // P010 (Y, then U/V) to NV21, scaled to the output
                in.order(java.nio.ByteOrder.LITTLE_ENDIAN);
                int w = inShape[0], h = inShape[1], ow = outShape[0], oh = outShape[1];
                for (int r = 0; r < oh; r++) {
                    for (int c = 0; c < ow; c++) {
                        int sr = r * h / oh, sc = c * w / ow;
                        out.put(r * ow + c, (byte) ((in.getShort(2 * (sr * w + sc)) & 0xFFFF) >> 8));
                        if (r % 2 == 0 && c % 2 == 0) {
                            int uv = 2 * w * h + (sr / 2) * 2 * w + (sc / 2) * 4;
                            out.put(pixels + r / 2 * ow + c, (byte) ((in.getShort(uv + 2) & 0xFFFF) >> 8));
                            out.put(pixels + r / 2 * ow + c + 1, (byte) ((in.getShort(uv) & 0xFFFF) >> 8));
                        }
                    }
                }
            } else if (inShape[2] == android.graphics.ImageFormat.YUV_420_888 && outShape[2] == inShape[2]
                    && (inShape[0] != outShape[0] || inShape[1] != outShape[1])) { // NV21 scaled to the output
                int w = inShape[0], h = inShape[1], ow = outShape[0], oh = outShape[1];
                for (int r = 0; r < oh; r++) {
                    for (int c = 0; c < ow; c++) {
                        int sr = r * h / oh, sc = c * w / ow;
                        out.put(r * ow + c, in.get(sr * w + sc));
                        if (r % 2 == 0 && c % 2 == 0) {
                            out.put(pixels + r / 2 * ow + c, in.get(w * h + sr / 2 * w + sc / 2 * 2));
                            out.put(pixels + r / 2 * ow + c + 1, in.get(w * h + sr / 2 * w + sc / 2 * 2 + 1));
                        }
                    }
                }
            } else if ((outShape[2] == android.graphics.ImageFormat.JPEG || outShape[2] == HardwareBuffer.BLOB)
                    && inShape[2] == android.graphics.ImageFormat.YUV_420_888) { // the ISP's JPEG encode of an NV21 frame
                byte[] nv21 = new byte[inShape[0] * inShape[1] * 3 / 2];
                in.get(0, nv21);
                java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
                new android.graphics.YuvImage(nv21, android.graphics.ImageFormat.NV21, inShape[0], inShape[1], null)
                        .compressToJpeg(new android.graphics.Rect(0, 0, inShape[0], inShape[1]), 95, jpeg);
                if (jpeg.size() > out.capacity()) return -1;
                out.clear();
                out.put(jpeg.toByteArray());
            } else {
                in.limit(Math.min(in.capacity(), out.capacity()));
                out.put(in);
            }
        }
        return 0;
    }
}
