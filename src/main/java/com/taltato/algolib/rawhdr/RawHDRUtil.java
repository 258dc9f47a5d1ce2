/*
 * Connects a multi-frame raw HDR capture to native libraries chosen per platform, with separate
 * front and rear paths. addInputImage pushes each frame: it shifts the rotation, reads the
 * HardwareBuffer's native pointer and routes the frame to the front or rear native add.
 * processImageCorrectly shifts the rotation the same way, resets the frame counter, runs the
 * matching native process and reports how long it took. The static counter sIndex is advanced only
 * by addImageIndex and compared with IMG_NUMS in isLastImg. Native handles come from the public
 * init natives and are held by callers, not by this class.
 */
package com.taltato.algolib.rawhdr;

import android.hardware.HardwareBuffer;

import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.reflect.ApiHelper;
import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;

public class RawHDRUtil {
    /**
     * Frame count at which isLastImg reports true.
     */
    public static final int IMG_NUMS = 10;
    private static final String TAG = "RawHDRUtil";
    /**
     * Frames counted so far; starts at 0, is advanced only by addImageIndex and is reset to 0 by
     * processImageCorrectly.
     */
    private static int sIndex = 0;

    static {
        // MTK platforms load a single library; all others load two separate libraries, and both
        // must load for class initialization to succeed.
        if (ProductConfig.isMTK) {
            System.loadLibrary("rawhdrmtkcapture");
        } else {
            System.loadLibrary("rawhdrcapture");
            System.loadLibrary("rawhdrfrontcapture");
        }
    }

    public static void processImageCorrectly(int cameraId, HardwareBuffer buffer, int width, int height, int planes, long[] exposures, boolean isFront, int numImage, int[][] orientations, int rotation, float[] ev, float[] gamma, ByteBuffer mediaData, int mediaDataString_length, ByteBuffer metadata, int metadataString_length, ByteBuffer xmpData, int xmpDataString_length, int[] errorCode, boolean runFrontAlgo, boolean runAhdr, long timeStamp) {

        // Turns the caller's rotation a quarter turn and folds exactly 360 back to 0: 0→90,
        // 90→180, 180→270, 270→0. Only a sum equal to 360 is folded, so the result stays within
        // 0..270 only for inputs that are multiples of 90 below 360.
        rotation = rotation + 90;
        rotation = rotation == 360 ? 0 : rotation;

        // Clears the frame counter before processing so that the next capture's addImageIndex
        // calls count up from 0 again.
        sIndex = 0;

        // Front captures go to the front native, which takes runFrontAlgo but neither planes nor
        // runAhdr; the rear native takes planes and runAhdr instead. In both cases the timing
        // covers only the native call and is tagged RAWHDRFront or RAWHDR.
        if (isFront) {
            long processStartTime = System.currentTimeMillis();
            processFrontImageCorrectlyNative(cameraId, buffer, width, height, exposures, numImage, orientations, rotation, ev, gamma, mediaData, mediaDataString_length, metadata, metadataString_length, xmpData, xmpDataString_length, errorCode, runFrontAlgo, timeStamp);

            String trackingInfo = "Algorithm:RAWHDRFront;" + "ProcessTime:" + (System.currentTimeMillis() - processStartTime);
            NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", trackingInfo);
        } else {
            long processStartTime = System.currentTimeMillis();
            processImageCorrectlyNative(cameraId, buffer, width, height, planes, exposures, numImage, orientations, rotation, ev, gamma, mediaData, mediaDataString_length, metadata, metadataString_length, xmpData, xmpDataString_length, errorCode, runAhdr, timeStamp);

            String trackingInfo = "Algorithm:RAWHDR;" + "ProcessTime:" + (System.currentTimeMillis() - processStartTime);
            NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", trackingInfo);
        }
    }

    public static void addInputImage(long handle, int cameraId, HardwareBuffer buffer, ByteBuffer metadata, int rawFormat, int width, int height, float gain, boolean isMono, boolean useIso16383, float whitelevel, float[] ccm, float[] lensShadings, float[] rChannels, float[] bChannels, float tGain, float exposureBias, float time_start, float isoAdjust, float drcGain, float adrcGain, float digitalGain, long exposureTime, float iso, int cfa, int frameIndex, float[][] fdAETilesAE, boolean isFront, int format, int planes, int stride, int scanline, int[][] orientations, int rotation, int numImage, boolean runFrontAlgo, boolean isLowlight, long timeStamp) {
        // Applies the same quarter-turn shift as processImageCorrectly, so both natives receive
        // rotation on the same scale. The reflected field below is cast and unboxed, which
        // requires a non-null Long.
        rotation = rotation + 90;
        rotation = rotation == 360 ? 0 : rotation;
        // native pointer of the HardwareBuffer, read via reflection
        long bufferAddr = (Long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject", buffer);
        // Both natives receive the Java HardwareBuffer and its raw pointer; runFrontAlgo reaches
        // only the front native and isLowlight only the rear one.
        if (isFront) {
            addInputFrontImage(handle, cameraId, bufferAddr, buffer, metadata, rawFormat, width, height, gain, isMono, useIso16383, whitelevel, ccm, lensShadings, rChannels, bChannels, tGain, exposureBias, time_start, isoAdjust, drcGain, adrcGain, digitalGain, exposureTime, iso, cfa, frameIndex, fdAETilesAE, format, planes, stride, scanline, orientations, rotation, numImage, runFrontAlgo, timeStamp);
        } else {
            addInputImage(handle, cameraId, bufferAddr, buffer, metadata, rawFormat, width, height, gain, isMono, useIso16383, whitelevel, ccm, lensShadings, rChannels, bChannels, tGain, exposureBias, time_start, isoAdjust, drcGain, adrcGain, digitalGain, exposureTime, iso, cfa, frameIndex, fdAETilesAE, format, planes, stride, scanline, orientations, rotation, numImage, isLowlight, timeStamp);
        }
    }

    /**
     * Uses equality, not >=: starting from 0, the tenth addImageIndex makes this true and an
     * eleventh makes it false again.
     */
    public static synchronized boolean isLastImg() {
        return sIndex == IMG_NUMS;
    }

    public static synchronized int getImageIndex() {
        return sIndex;
    }

    public static synchronized void addImageIndex() {
        sIndex++;

    }

    private static native void addInputFrontImage(long handle, int cameraId, long native_handle, HardwareBuffer buffer, ByteBuffer metadata, int rawFormat, int width, int height, float gain, boolean isMono, boolean useIso16383, float whitelevel, float[] ccm, float[] lensShadings, float[] rChannels, float[] bChannels, float tGain, float exposureBias, float time_start, float isoAdjust, float drcGain, float adrcGain, float digitalGain, long exposureTime, float iso, int cfa, int frameIndex, float[][] fdAETilesAE, int format, int planes, int stride, int scanline, int[][] orientations, int rotation, int numImage, boolean runAlgo, long timeStamp);

    private static native void addInputImage(long handle, int cameraId, long native_handle, HardwareBuffer buffer, ByteBuffer metadata, int rawFormat, int width, int height, float gain, boolean isMono, boolean useIso16383, float whitelevel, float[] ccm, float[] lensShadings, float[] rChannels, float[] bChannels, float tGain, float exposureBias, float time_start, float isoAdjust, float drcGain, float adrcGain, float digitalGain, long exposureTime, float iso, int cfa, int frameIndex, float[][] fdAETilesAE, int format, int planes, int stride, int scanline, int[][] orientations, int rotation, int numImage, boolean isLowlight, long timeStamp);

    /**
     * The returned long is not stored anywhere in this class; callers must keep it themselves.
     */
    public static native long nativeFrontInit(boolean runAlgo, int cameraId, int maxFrameNum);

    public static native void nativeFrontUnInit(long handle);

    public static native void nativeUnInit(long handle);

    public static native long nativeInit(boolean runAlgo, boolean HDR, int maxFrameNum, int usage);

    private static native void processImageCorrectlyNative(int cameraId, HardwareBuffer buffer, int width, int height, int format, long[] exposurefactor, int sensorOrientation, int[][] orientations, int rotation, float[] toneFactor, float[] ltmCurve, ByteBuffer mediaData, int mediaDataString_length, ByteBuffer metadata, int metadataString_length, ByteBuffer xmpData, int xmpDataString_length, int[] xmpLength, boolean runAhdr, long timeStamp);

    private static native void processFrontImageCorrectlyNative(int cameraId, HardwareBuffer buffer, int imageWidth, int imageHeight, long[] exposurefactor, int sensorOrientation, int[][] orientations, int rotation, float[] toneFactor, float[] ltmCurve, ByteBuffer mediaData, int mediaDataString_length, ByteBuffer metadata, int metadataString_length, ByteBuffer xmpData, int xmpDataString_length, int[] xmpLength, boolean runAlgo, long timeStamp);

}
