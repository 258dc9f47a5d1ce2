/*
 * Forwards face restoration requests to the native facialRestoration library, which is loaded once
 * when the class initializes. The byte-array overload passes one frame with its rotation and
 * format and returns nothing. The ByteBuffer-array overload passes per-plane buffers with their
 * strides and returns the native long result unchanged.
 */
package com.taltato.algolib.facialrestoration;

import java.nio.ByteBuffer;

public class FacialRestorationUtil {
    static {
        // Loading happens in the static initializer, so the native methods are bound before either
        // process overload can run; if the library is missing, the first use of the class throws
        // UnsatisfiedLinkError.
        System.loadLibrary("facialRestoration");
    }

    public static void process(byte[] data, int width, int height, int rotation, int format, int[][] faceRect, int level,
                               int cameraType, int cameraOtherType, int novaFlag) {
        native_process(data, width, height, rotation, format, faceRect, level, cameraType, cameraOtherType, novaFlag);
    }

    public static long process(ByteBuffer[] data, int width, int height, int[] stride, int[][] faceRect, int level,
                               int cameraType, int cameraOtherType, int novaFlag, boolean addWather) {
        return native_process_directly(data, width, height, stride, faceRect, level,
                cameraType, cameraOtherType, novaFlag, addWather);
    }

    private static native void native_process(byte[] data, int width, int height, int rotation, int format, int[][] faceRect,
                                              int level, int cameraType, int cameraOtherType, int novaFlag);

    private static native long native_process_directly(ByteBuffer[] data, int width, int height, int[] stride, int[][] faceRect,
                                                       int level, int cameraType, int cameraOtherType, int novaFlag, boolean addWather);
}
