package com.taltato.algolib.superresolution;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Log;
import com.taltato.algolib.LogUtil;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.ProductConfig;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "superResolution": a Robolectric shadow of the project's own
 * JNI wrapper. It keeps the input frames it is given and, as its result, copies the chosen frame
 * (outIndex) into the destination planes: a multi-frame merge of one frame. Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(SuperResolutionUtil.class)
public class ShadowSuperResolutionUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    private static final java.util.List<ByteBuffer[]> FRAMES = new java.util.ArrayList<>();

    @Implementation
    protected static long native_init(int imageNum) {
        return nextHandle();
    }

    @Implementation
    protected static void native_setInputImage(long handle, ByteBuffer b1, ByteBuffer b2, ByteBuffer b3, int stride, int width, int height, int uvStride) {
        FRAMES.add(new ByteBuffer[]{b1, b2, b3});
    }

    @Implementation
    protected static int native_process(long handle, int outIndex, int width, int height, int yuvFormat, ByteBuffer dstYByteBuffer, ByteBuffer dstUByteBuffer, ByteBuffer dstVByteBuffer) {
        if (outIndex < 0 || outIndex >= FRAMES.size()) {
            return -1;
        }
        ByteBuffer[] in = FRAMES.get(outIndex);
        ByteBuffer[] dst = {dstYByteBuffer, dstUByteBuffer, dstVByteBuffer};
        for (int p = 0; p < 3; p++) {
            if (in[p] == null || dst[p] == null) {
                continue;
            }
            for (int i = 0; i < in[p].capacity() && i < dst[p].capacity(); i++) {
                dst[p].put(i, in[p].get(i));
            }
        }
        return 0;
    }

    @Implementation
    protected static void native_unInit(long handle) {
        FRAMES.clear();
    }
}
