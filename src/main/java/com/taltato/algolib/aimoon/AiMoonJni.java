/*
 * Wraps a native detector from the "aimoon" library. doDetect creates the native handle on first
 * use, converts the camera Image through AlgoUtils, and copies the rectangles that the native side
 * writes into a shared int array into Rect objects. release frees the handle, so the next doDetect
 * creates a new one. All state is static, so every caller shares one handle and one result buffer.
 */
package com.taltato.algolib.aimoon;

import android.graphics.Rect;
import android.media.Image;

import com.taltato.algolib.AlgoUtils;

import java.nio.ByteBuffer;

public class AiMoonJni {
    private static long sHandle;
    static boolean isLoadSuccessful;
    /**
     * This array is reused on every call, so its contents are valid only until the next detection
     * overwrites them.
     */
    static int[] MAX_RECT = new int[4 * 10]; //每个矩形4个坐标; 支持10个矩形返回
    static {
        try {
            System.loadLibrary("aimoon");
            isLoadSuccessful = true;
        } catch (Exception | UnsatisfiedLinkError e){
            e.printStackTrace();
            isLoadSuccessful = false;
        }
        // -1 means there is no native handle; doDetect and release both test against it.
        sHandle = -1;
    }

    /**
     * Runs detection on the given image, initializing the native handle on first use.
     * @param image input image
     * @return a rect array or null
     */
    public static Rect[] doDetect(Image image) {
        // If the library failed to load, the handle stays -1 and doDetect returns null rather than
        // an empty array.
        if (isLoadSuccessful && sHandle == -1) {
            sHandle = nInit();
        }
        Rect[] result = null;

        if (sHandle != -1) {
            AlgoUtils.BufferInfo buffer = AlgoUtils.convert(image);
            int[] resultArray = new int[1];
            nDetect(sHandle, buffer.buffer, buffer.width, buffer.height, buffer.stride, MAX_RECT, resultArray);
            // resultArray[0] counts ints, not rectangles: a value of 8 yields two Rects, the
            // second read from MAX_RECT[4..7].
            result = new Rect[resultArray[0]/4];
            for (int i = 0; i < resultArray[0]/4; i++) {
                result[i] = new Rect();
                result[i].left = MAX_RECT[i*4];
                result[i].top = MAX_RECT[i*4 + 1];
                result[i].right = MAX_RECT[i*4 + 2];
                result[i].bottom = MAX_RECT[i*4 + 3];
            }
        }
        return result;
    }

    public static void release() {
        if (sHandle != -1) {
            nUnInit(sHandle);
            sHandle = -1;
        }
    }

    /** Native */
    private static native long nInit();

    private static native int nUnInit(long handle);

    private static native int nDetect(long handle, ByteBuffer[] imageData, int width, int height, int[] stride,
                                      int[] resultBuff, int[] num);

    private static native int nProcess(long handle, ByteBuffer[] imageYUV0, int widthYUV0, int heightYUV0, int[] strideYUV0,
                                       ByteBuffer[] imageYUV1, int widthYUV1, int heightYUV1, int[] strideYUV1);
}
