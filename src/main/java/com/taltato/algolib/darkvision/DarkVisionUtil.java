/*
 * Guards a native night-mode engine whose handle lives in sHandler, with -1 meaning none. init
 * creates it through nativeInitOld, the setter and processing wrappers pass it to native code, and
 * release frees it with the matching nativeUnInitOld and restores -1. Each wrapper holds
 * sSyncObject for its whole call, so setup, processing and release never overlap. A wrapper that
 * finds no engine logs a warning and returns, giving false where it returns a value. The other
 * public natives take a handle directly and are not locked by this class.
 */
package com.taltato.algolib.darkvision;

import android.graphics.Rect;

import com.taltato.algolib.LogUtil;

import java.nio.ByteBuffer;

public class DarkVisionUtil {

    private static final String TAG = "DarkVisionUtil";

    public static final float[] EV_ARRAY = {0, 0, 0, 0, 0 ,0 ,0 ,0};

    static {
        // Loaded without a catch, so a missing library makes class initialization fail and every
        // later use of the class throws.
        System.loadLibrary("darkVision");
    }

    /**
     * Public, so callers of the public native methods can take the same lock the wrappers use.
     */
    public static final Object sSyncObject = new Object();

    /**
     * Set only from nativeInitOld and freed only with nativeUnInitOld; nativeInit and nativeUnInit
     * are not used by the wrappers.
     */
    private static long sHandler = -1;

    public native static long nativeInit(boolean isFrontCamera, boolean arcsoftAdjustFaceBrightness,
                                         int logLevel, int pdaf);
    public native static long nativeInitOld(boolean isFrontCamera, boolean isSupport, int isDark, int lightMean);
    public native static boolean nativeUnInit(long handle);
    public native static boolean nativeUnInitOld(long handle);
    private native static void nativeSetRawInfo(long handler, int width, int height,
            int rawStride, float[] pixel, float[] pixelArray, float apRatio,
            boolean hasGoldPixel, boolean isAlsc, float lightMean, float lightContrast,
            float hdr_apRatio, int callTimes, float exposureTime, float goldExposerTime,
            float sensitivity, long exposureTime_normal,
            float apRatio_normal, int lastAeMode, int pdaf,
            float[][] noise_level, int cameraId, int shutterMs,
            int shutterGoldMs, int[][] origPatternData);
    private native static void nativeSetFaceInfo(long handler, int imageWidth, int imageHeight,
                                                 int left, int top, int right, int bottom, int orientation);
    private native static boolean nativeProcessDarkVision(long handler, boolean rawFullSize, int darkVisionLevel, ByteBuffer outyuvBuffer, int nightModeProcessType, int evIndex, int withAEBType, int[] exifinfo);
    private native static boolean nativeSetInputImage(long handler, boolean isRawProcessed, int bufferFormat, int bufferSize, byte[] input_buffer, int width, int height, int stride, int orientation);

    /**
     * Callers must supply the handle themselves, since sHandler is private and this class has no
     * getter for it; the call runs outside sSyncObject unless the caller takes that lock.
     */
    public native static boolean nativeAddInputImage(long handler, ByteBuffer outputBuffer,
            int frameWidth, int frameHeight, int stratgeId, int frameNum, int seq, int num,
            boolean isAutoExposeEnded, boolean hasGoldPixel, float lightMean,
            float ilc_ratio, float[] AwbGain, float[] CCMFixed, float lightContrast,
            float hdr_apRatio, int callTimes, float luxIndex, float exposureTime_Gold,
            float sensitivity, long exposureTime_normal,
            float apRatio, int userExpMode,
            int isGolden, float[][] noise_level,
            int[][] origPatternData, int nightModeProcessType, int qcomTuningMode,
            int[] nrRatio);

    public native static boolean nativeCorrectImage(long handler, ByteBuffer outputBuffer,
            int frameWidth, int frameHeight, int stratgeId, int destWidth,
            boolean useIPM, int ILCRatio0, float ILCRatio1, float[] tlb, float[] fClrRatio,
            float LuxIndex, float exposureTime_nor, int exposeMode, float luxIndex,
            float exposureTime_OIS, float afDac, long afDacNormal, float apEV,
            int callTimes, int evSlices, float[][] depthMap);

    public static native boolean nativeProcessImage(long handler, boolean needZoom, int sceType,
            int zoomR, int ai_mode, int ai_filter, int maternity_mode, boolean isSmallSource,
            int[][] metaData, int orientation, int decisionValue, int l_evSlice, ByteBuffer mainFrame,
                                                    int[] mProcessedRawImageBufferSize);

    public static void init(boolean isFrontCamera, boolean isSupport, int isDark, int lightMean) {
        synchronized (sSyncObject) {
            // A second init while an engine exists is ignored, so its new arguments do not apply
            // until release has run.
            if (sHandler == -1) {
                sHandler = nativeInitOld(isFrontCamera, isSupport, isDark, lightMean);
            }
        }
    }

    public static void setFaceInfo(int imageWidth, int imageHeight, Rect faceRect, int orientation) {
        synchronized (sSyncObject) {
            if (sHandler == -1) {
                LogUtil.w(TAG, "setFaceInfo failed, engine hasn't been initialized!");
                return;
            }
            // faceRect must be non-null; its four edges are unpacked into separate ints for the
            // native call.
            nativeSetFaceInfo(sHandler, imageWidth, imageHeight, faceRect.left, faceRect.top, faceRect.right, faceRect.bottom, orientation);
        }
    }

    public static void setRawInfo(int width, int height, int rawStride, float[] pixel, float[] pixelArray,
                                  float apRatio, boolean hasGoldPixel, boolean isAlsc, float lightMean, float lightContrast,
                                  float hdr_apRatio, int callTimes, float exposureTime, float goldExposerTime,
                                  float sensitivity, long exposureTime_normal, float apRatio_normal, int lastAeMode,
                                  int pdaf, float[][] noise_level, int cameraId, int shutterMs,
                                  int shutterGoldMs, int[][] origPatternData) {
        synchronized (sSyncObject) {
            if (sHandler == -1) {
                LogUtil.w(TAG, "setRawInfo failed, engine hasn't been initialized!");
                return;
            }
            // Arguments are forwarded in the same order with sHandler put first.
            nativeSetRawInfo(sHandler, width, height,
                    rawStride, pixel, pixelArray, apRatio,
                    hasGoldPixel, isAlsc,
                    lightMean,
                    lightContrast,
                    hdr_apRatio,
                    callTimes,
                    exposureTime,
                    goldExposerTime,
                    sensitivity,
                    exposureTime_normal,
                    apRatio_normal,
                    lastAeMode,
                    pdaf, noise_level, cameraId, shutterMs, shutterGoldMs, origPatternData);
        }
    }

    public static boolean setInputImage(boolean isRawProcessed, int bufferFormat, int bufferSize, byte[] input_buffer, int width, int height, int stride, int orientation) {
        synchronized (sSyncObject) {
            if (sHandler == -1) {
                LogUtil.w(TAG, "setInputImage failed, engine hasn't been initialized!");
                // False here and false from native code look the same, so the caller cannot tell a
                // missing engine from a failed call.
                return false;
            }
            return nativeSetInputImage(sHandler, isRawProcessed, bufferFormat, bufferSize, input_buffer, width, height, stride, orientation);

        }
    }

    public static boolean processDarkVision(boolean rawFullSize, int darkVisionLevel, ByteBuffer outyuvBufferReal, int nightModeProcessType, int evIndex, int withAEBType, int[] exifinfo) {
        synchronized (sSyncObject) {
            if (sHandler == -1) {
                LogUtil.w(TAG, "processDarkVision failed, engine hasn't been initialized!");
                return false;
            }

            // outyuvBufferReal and exifinfo are passed straight through, so anything native code
            // writes into them reaches the caller.
            return nativeProcessDarkVision(sHandler, rawFullSize, darkVisionLevel, outyuvBufferReal , nightModeProcessType, evIndex, withAEBType, exifinfo);
        }
    }

    public static void release() {
        synchronized (sSyncObject) {
            if (sHandler != -1) {
                // The boolean from nativeUnInitOld is ignored and the handle is reset to -1 either
                // way, so init can create a new engine.
                nativeUnInitOld(sHandler);
                sHandler = -1;
            }
        }
    }
}
