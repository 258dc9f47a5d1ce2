/*
 * Wraps a native dual-camera bokeh engine behind static methods that share one native handle,
 * sHandle, where -1 means no engine. init or test creates the engine once, and init also hands it
 * the calibration bytes. setSetCameraImageInfo and doBokehProcess then forward work to that
 * engine, and release frees it and restores -1 so a later init can start over. Every forwarding
 * method does nothing while the handle is -1, and native return codes are dropped. No locking is
 * done, so calls from several threads must be ordered by the caller.
 */
package com.taltato.algolib.bokeh;

import android.graphics.Rect;

import java.nio.ByteBuffer;

public class DualBokehJni {
    /**
     * Codes run 1 to 12 but not in angle order: 270 is 3 and 180 is 4, so convert by lookup, not
     * arithmetic.
     */
    public static final int ARC_DCR_FOC_0 = 0x0001;
    public static final int ARC_DCR_FOC_90 = 0x0002;
    public static final int ARC_DCR_FOC_270 = 0x0003;
    public static final int ARC_DCR_FOC_180 = 0x0004;
    public static final int ARC_DCR_FOC_30 = 0x0005;
    public static final int ARC_DCR_FOC_60 = 0x0006;
    public static final int ARC_DCR_FOC_120 = 0x0007;
    public static final int ARC_DCR_FOC_150 = 0x0008;
    public static final int ARC_DCR_FOC_210 = 0x0009;
    public static final int ARC_DCR_FOC_240 = 0x000A;
    public static final int ARC_DCR_FOC_300 = 0x000B;
    public static final int ARC_DCR_FOC_330 = 0x000C;

    /**
     * Set once by the static block; isInitialed and release both check it, since native methods
     * throw UnsatisfiedLinkError when their library failed to load.
     */
    private static boolean sLoadSuccessful = false;

    private static long sHandle = -1;

    static {
        try {
            System.loadLibrary("dualCamBokeh");
            sLoadSuccessful = true;
        } catch(Throwable e) {
            e.printStackTrace();
            sLoadSuccessful = false;
        }
    }

    private static native long nInit(int logLevel);

    private static native long nReset(long handle);

    private static native int nUnInit(long handle);

    private static native int nSetCaliData(long handle, byte[] caliData);

    private static native int nSetDistortionCoef(long handle,
                                                 float[] distortionCoef);

    private static native int nSetImageDegree(long handle, int degree);

    private static native int nSetCameraImageInfo(long handle, int cameraId,
                                                  int width, int height, int camWarpType, int deviceDegree);

    private static native int nProcess(long handle, ByteBuffer[] bufferArrayIn, int cameraId,
                                       int frameNum, int[] exifInfo, ByteBuffer[] bufferArrayOut, int width,
                                       int height, int[] resultInfo, int cameraWarpType, boolean needFusionProcess,
                                        int deviceDegree, int logLevel, int faceDir, Rect[] needLdc, int[] cameraWarpTypes, ByteBuffer[] maglDataArray, int cameraNum,
                                        int ITOLevel, int[] needGreyWorld, int[] fusionData);

    private static native int nSetLogLevel(long handle, int logLevel);

    public static void test() {
        // Creates the engine without calibration data, and a later init will not add it, because
        // init skips everything once the handle is set.
        if (sHandle == -1) {
            sHandle = nInit(0);
        }
    }

    public static boolean isInitialed() {
        // True only when the library loaded and a handle exists; release turns it back to false.
        return sLoadSuccessful && sHandle != -1;
    }

    public static void init(byte[] caliData) {
        if (sHandle == -1) {
            sHandle = nInit(0);
            // Calibration is sent only when nInit returned a handle other than -1.
            if (sHandle != -1) {
                nSetCaliData(sHandle, caliData);
            }
        }
    }

    /**
     * Argument order differs from the native call: cameraId is last here but second in
     * nSetCameraImageInfo, and cameraType fills the camWarpType slot.
     */
    public static void setSetCameraImageInfo(int width, int height, int cameraType, int deviceDegree, int cameraId) {
        if (sHandle != -1) {
            nSetCameraImageInfo(sHandle, cameraId, width, height, cameraType, deviceDegree);
        }
    }

    public static void doBokehProcess(ByteBuffer[] bufferArrayIn, int cameraId, int frameNum, int[] exifInfo, ByteBuffer[] bufferArrayOut, int width,
            int height, int[] resultInfo, int cameraWarpType, boolean needFusionProcess, int deviceDegree, int logLevel, int faceDir, Rect[] needLdc, int[] cameraWarpTypes, ByteBuffer[] maglDataArray, int cameraNum,
                                      int ITOLevel, int[] needGreyWorld, int[] fusionData) {
        if (sHandle != -1 ) {
            // The caller's fusionData is forwarded, so anything native code writes there reaches
            // the caller.
            nProcess(sHandle, bufferArrayIn, cameraId, frameNum, exifInfo, bufferArrayOut, width, height, resultInfo, cameraWarpType, needFusionProcess, deviceDegree, logLevel, faceDir, needLdc,
                    cameraWarpTypes, maglDataArray, cameraNum, ITOLevel, needGreyWorld, fusionData);
        }
    }

    public static void release() {
        // Skipping when the library never loaded keeps nUnInit, which could not be linked, from
        // being called.
        if (!sLoadSuccessful) {
            return ;
        }
        if (sHandle != -1) {
            nUnInit(sHandle);
            sHandle = -1;
        }
    }
}
