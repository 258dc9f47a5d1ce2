/*
 * Wraps a native portrait library behind one static handle, where -1 means no native instance
 * exists. Callers run init first, then process for byte arrays or processDirectly for separate Y,
 * U and V buffers, and unInit to release the instance. Every public method is synchronized on the
 * class, so handle changes and processing calls never overlap.
 */
package com.taltato.algolib.superportrait;

import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;

public class SuperPortraitUtil {

    private static long sHandle;

    static {
        // The native library is loaded only on products flagged as supporting this feature, while
        // the handle is set to -1 either way.
        if (ProductConfig.isSupportSuperPortrait) {
            System.loadLibrary("superPortrait");
        }

        sHandle = -1;
    }

    public static synchronized void init() {
        // Releasing an existing instance before creating a new one stops a repeated init from
        // dropping the earlier native handle while it is still live.
        if (sHandle != -1) {
            unInit();
        }
        sHandle = native_init();
    }

    public static synchronized void process(byte[] data, int width, int height, int rotation,
                                            int format, int[][] rects, int l, int t) {
        // Before init or after unInit the call does nothing, and the native return value is
        // discarded in both processing paths.
        if (sHandle != -1) {
            native_process(sHandle, data, width, height, rotation, format, rects, l, t);
        }
    }

    public static synchronized void unInit() {
        if (sHandle != -1) {
            native_unInit(sHandle);
            sHandle = -1;
        }
    }

    public static synchronized void processDirectly(ByteBuffer buffer, ByteBuffer bufferU,
            ByteBuffer bufferV, int width, int height, int yStride,
            int uvStride, int[][] rects, int faceCount, int orientation) {
        if (sHandle != -1) {
            nativeProcessDirectly(sHandle, buffer, bufferU, bufferV, width, height, yStride, uvStride,
                    rects, faceCount, orientation);
        }
    }


    private static native long native_init();

    private static native long native_process(long handle, byte[] data, int width, int height,
                                              int rotation, int format, int[][] rects, int l, int t);

    private static native long nativeProcessDirectly(long handle, ByteBuffer buffer,
            ByteBuffer bufferU, ByteBuffer bufferV, int width, int height, int yStride,
            int uvStride, int[][] rects, int faceCount, int orientation);


    private static native void native_unInit(long handle);

}
