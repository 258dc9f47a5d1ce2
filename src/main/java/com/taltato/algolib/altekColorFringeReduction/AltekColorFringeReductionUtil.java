/*
 * Wraps the native color fringe reduction library "alCFR_jni" behind one static handle. init must
 * run first: it replaces any existing handle with one built for the frame size, the shift flag and
 * a tuning file chosen by camera type. process then forwards the Y and chroma planes and their
 * strides to that handle, and unInit closes it. When the library did not load, init does nothing,
 * so process keeps returning -1.
 */
package com.taltato.algolib.altekColorFringeReduction;

import com.taltato.common.utils.LogUtil;

import java.nio.ByteBuffer;

public class AltekColorFringeReductionUtil {

    private static final String TAG = "AltekColorFringeReductionUtil";
    private static long sHandle = -1;

    private static boolean loaded = false;
    private static final String tunningParamForMainCam = "/vendor/etc/camera/CFR_para4_Nothing_M_v100-8_AI.bin";
    private static final String tunningParamForUWCam =  "/vendor/etc/camera/CFR_para4_Nothing_UW_v101-5_AI.bin";

    static {
        try {
            System.loadLibrary("alCFR_jni");
            loaded = true;
        } catch (java.lang.UnsatisfiedLinkError e) {
            LogUtil.e(TAG, "static initializer: ", e);
        }
    }

    public static void init(int frame_width, int frame_height, boolean enableShift, boolean isUWCam) {
        if (!loaded) {
            return;
        }
        // Calling init twice closes the first instance before the second is created, so only one
        // native instance is held at a time.
        if (sHandle != -1) {
            native_close(sHandle);
        }
        // isUWCam selects the ultra-wide tuning file; otherwise the main camera file is used.
        sHandle = native_init(frame_width, frame_height, enableShift, isUWCam ? tunningParamForUWCam : tunningParamForMainCam);
    }

    public static int process(ByteBuffer yBuffer, ByteBuffer uvBuffer, ByteBuffer vuBuffer, int yStride,
                              int uvStride, float weight, int[] pixelArrayShift, int ev_index, int[][] gain_map_array_enable,
                              int isMultiCam, long timestamp ){
        if (sHandle != -1) {
            return native_process(sHandle, yBuffer, uvBuffer, vuBuffer, yStride, uvStride,weight, pixelArrayShift, ev_index,
                    gain_map_array_enable, isMultiCam, timestamp);
        }
        // -1 tells the caller that no handle exists; any other value is whatever the native call
        // returned.
        return -1;
    }

    public static void unInit() {
        if (sHandle != -1) {
            native_close(sHandle);
            // Resetting to -1 makes a second unInit do nothing and makes process return -1 until
            // init runs again.
            sHandle = -1;
        }
    }

    private static native long native_init(int frame_width, int frame_height, boolean enableShift, String tunningParamPath);
    private static native void native_close(long addr);
    private static native int native_process(long addr, ByteBuffer yBuffer, ByteBuffer uvBuffer, ByteBuffer vuBuffer,
                                             int yStride, int uvStride, float weight, int[] pixelArrayShift, int ev_index,
                                             int[][] gain_map_array_enable, int isMultiCam, long timestamp);

    private static native boolean native_initSp();
    private static native void native_closeSp();
    private static native void native_processSp();
}
