package com.arcsoft.imagepp;

import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "jni_arcsoft_camera_pp_engine": a Robolectric shadow of the
 * project's own JNI wrapper JniBridge. The bokeh engine is not rebuilt: engines get valid handles,
 * capture processing leaves the master image as it is (an in-place pass-through, result 0), no depth
 * map is found (null), and preview processing with outputs copies the main and sub frames' luma
 * and chroma into the output buffers. Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(JniBridge.class)
public class ShadowJniBridge {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    private static void copy(ArcSoftInput in, ByteBuffer out) {
        if (out == null || in == null || in.getImages().length == 0 || in.getImages()[0] == null) {
            return;
        }
        int o = 0;
        for (ByteBuffer plane : in.getImages()[0].getBuffers()) {
            if (plane == null) {
                continue;
            }
            for (int i = 0; i < plane.capacity() && o < out.capacity(); i++) {
                out.put(o++, plane.get(i));
            }
        }
    }

    @Implementation
    protected static long nativeCaptureCreate(int captureMode) {
        return nextHandle();
    }

    @Implementation
    protected static long nativePreviewCreate(int previewMode) {
        return nextHandle();
    }

    @Implementation
    protected static long nativePreviewProcessWithOutputs(long handle, ArcSoftInput inMainImg, ArcSoftInput inSubImg, Param param, ByteBuffer outMainImg, ByteBuffer outSubImg, boolean dump, boolean dumpImage) {
        copy(inMainImg, outMainImg);
        copy(inSubImg, outSubImg);
        return 0L;
    }
}
