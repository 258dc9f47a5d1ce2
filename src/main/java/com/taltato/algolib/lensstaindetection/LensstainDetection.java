/*
 * Wraps a native lens-stain detector held in one static handle: init creates it once the library
 * has loaded, doProcess passes image planes and row strides to it and gets back a two-float
 * result, and unInit frees it. A handle of -1 means no instance exists, and while that holds both
 * doProcess overloads return {0, 0} without calling native code, so init must succeed first.
 */
package com.taltato.algolib.lensstaindetection;

import android.media.Image;

import java.nio.ByteBuffer;

public class LensstainDetection {
    private static long sHandle;
    private static boolean isLoadSuccessful;

    static {
        try {
            System.loadLibrary("lensstainDetection");
            isLoadSuccessful = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            // A missing library leaves this false, so init never calls nInit and every doProcess
            // call returns the zero result.
            isLoadSuccessful = false;
        }
        sHandle = -1;
    }

    public static boolean init() {
        if (isLoadSuccessful && sHandle == -1) {
            sHandle = nInit();
        }
        // Returns false both when the library is missing and when nInit itself returned -1.
        return sHandle != -1;
    }

    public static void unInit() {
        if (sHandle != -1) {
            nUnInit(sHandle);
            sHandle = -1;
        }
    }

    public static float[] doProcess(Image image) {
        float[] result = new float[2];
        if (!isLoadSuccessful || sHandle == -1) {
            result[0] = 0;
            result[1] = 0;
            return result;
        }

        ByteBuffer[] inputs = new ByteBuffer[2];
        int[] strides = new int[2];
        // Only planes 0 and 2 are passed, and each is paired with its own row stride; plane 1 is
        // not read.
        inputs[0] = image.getPlanes()[0].getBuffer();
        inputs[1] = image.getPlanes()[2].getBuffer();
        strides[0] = image.getPlanes()[0].getRowStride();
        strides[1] = image.getPlanes()[2].getRowStride();
        int width = image.getWidth();
        int height = image.getHeight();
        nProcess(sHandle, inputs, width, height, strides, result);
        return result;
    }

    public static float[] doProcess(ByteBuffer[] inputs, int width, int height, int[] strides) {
        float[] result = new float[2];
        if (!isLoadSuccessful || sHandle == -1) {
            result[0] = 0;
            result[1] = 0;
            return result;
        }

        nProcess(sHandle, inputs, width, height, strides, result);
        return result;
    }

    private static native long nInit();

    private static native int nProcess(long el, ByteBuffer[] inputs, int width, int height, int[] strides, float[] result);

    private static native int nSetLimitationIn(long el, int port, float gear);

    private static native int nUnInit(long el);


}
