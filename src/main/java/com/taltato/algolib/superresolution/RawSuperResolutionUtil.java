/*
 * Runs a native raw-image super-resolution library and sends how long each single-call run took to
 * the analytics tracker. processImageCorrectly hands one capture and its sensor metadata straight
 * to native code. The handle-based path uses nativeInit, then addInputImage calls, then
 * nativeUnInit, with a handle that the caller keeps. A shared static counter, sIndex, is reset by
 * processImageCorrectly, advanced by addImageIndex and compared with IMG_NUMS by isLastImg, so
 * callers can tell when ten images have been counted.
 */
package com.taltato.algolib.superresolution;

import android.hardware.HardwareBuffer;

import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.reflect.ApiHelper;

import java.nio.ByteBuffer;

public class RawSuperResolutionUtil {

    private static final String TAG = "RawSuperResolutionUtil";
    /**
     * Count that isLastImg waits for: it becomes true only once addImageIndex has raised sIndex
     * from 0 to exactly 10.
     */
    public static final int IMG_NUMS = 10;
    private static int sIndex = 0;

    static {
        // Loaded unconditionally, so on a device without this library the first use of the class
        // throws UnsatisfiedLinkError.
        System.loadLibrary("superResolutionRaw");
    }

    public static void processImageCorrectly(int sensorIsoIndex, HardwareBuffer image,
            int width, int height, float[] rgbToRgb,
            long[] timeStamp, boolean sensorType,
            int cropX, int cropY, int cropWidth, int[][] cropRegion, int angle,
            float blackScale, float whiteScale, float[] rgbGains,
            float[] rgbRegionGains, float wbR, float wbG, float wbB,
            float sensorGain, float digitalGain,
            long exposureTime, float iso, int bufferChannel, int bayerPattern,
            float[][] blackLevel,
            ByteBuffer byteBuffer, int rowStride,
            ByteBuffer byteBuffer1, int rowStride1,
            ByteBuffer byteBuffer2, int rowStride2,
            int[] noiseArray, int[] roll, long point) {
        // The incoming angle is shifted by 90 degrees before native use, and only an exact 360
        // wraps to 0: angle 270 gives 0, angle 0 gives 90, and angle 90 gives 180.
        int transAngle = 90 + angle;
        if (transAngle == 360) {
            transAngle = 0;
        }
        // Resets the shared counter so that later addImageIndex calls count again from zero.
        sIndex = 0;
        // Wall-clock timing brackets only the native call. The result is sent as
        // "Algorithm:RAWSR;ProcessTime:<ms>" under the key algorithm_time_info.
        long start = System.currentTimeMillis();

        processImageCorrectlyNative(sensorIsoIndex, image,
                width, height, rgbToRgb, timeStamp, cropX, cropY, cropWidth,
                cropRegion, transAngle, blackScale, whiteScale, rgbGains, rgbRegionGains,
                wbR, wbG, wbB, sensorGain, digitalGain, exposureTime, iso, bufferChannel,
                bayerPattern, blackLevel,
                byteBuffer, rowStride, byteBuffer1, rowStride1,
                byteBuffer2, rowStride2, noiseArray, roll, point);

        long end = System.currentTimeMillis();
        long processTime = (end - start);
        StringBuilder sb = new StringBuilder();
        sb.append("Algorithm:").append("RAWSR").append(";").append("ProcessTime:")
                .append((processTime));
        String algorithmTimeInfo = sb.toString();
        NTCameraDataTracking.getInstance()
                .trackingData("algorithm_time_info", algorithmTimeInfo);


    }


    public static native void nativeUnInit(long handle);

    /**
     * Returns the handle that addInputImage and nativeUnInit take; this class stores no handle of
     * its own, so the caller must keep it.
     */
    public static native long nativeInit(boolean isPhysicalRaw, int width, int height);

    public static void addInputImage(long handle, int index,
            HardwareBuffer image,
            ByteBuffer yuvImage,
            int orientation, int width,
            int height, float zoomRatio,
            boolean isBayer, boolean sensorType,
            float mirrorRatio, float[] timeInfo,
            float[] sensorCurve, float[] rgbToRgb, float[] ispCurve,
            float ispExpoGain, float sensorSen, float sensorExp,
            float totalExpoGain, float minValue, long maxValue,
            float baseGain, int bufferChannel,
            int bayerPattern, float[][] blackLevel, boolean back,
            int cropX, int cropY, int cropWidth, int cropHeight, int[][] cropRegion, int angle,
            int noiseLevelArray, int rolloffArray, long timeInfo2) {
        // Uses the same 90-degree shift as processImageCorrectly, so angle 270 becomes 0 and angle
        // 180 becomes 270.
        int transAngle = 90 + angle;
        if (transAngle == 360) {
            transAngle = 0;
        }
        // Reads the hidden mNativeObject field of the HardwareBuffer through reflection and
        // unboxes it to a long, so native code receives that field's value alongside the Java
        // object itself.
        long addr = (Long) ApiHelper.getDeclaredField("android.hardware.HardwareBuffer", "mNativeObject",
                image);
        addInputImage(handle, index, addr, image, yuvImage,
                orientation, width, height, zoomRatio, isBayer, sensorType, mirrorRatio, timeInfo,
                sensorCurve, rgbToRgb, ispCurve, ispExpoGain, sensorSen,
                sensorExp, totalExpoGain, minValue, maxValue, baseGain, bufferChannel,
                bayerPattern, blackLevel, cropX, cropY, cropWidth, cropHeight, cropRegion,
                transAngle, noiseLevelArray, rolloffArray, timeInfo2);
    }

    private static native void addInputImage(long handle, int index,
            long addr, HardwareBuffer image,
            ByteBuffer yuvImage,
            int orientation, int width, int height, float zoomRatio, boolean isBayer,
            boolean sensorType, float mirrorRatio, float[] timeInfo, float[] sensorCurve,
            float[] rgbToRgb, float[] ispCurve, float ispExpoGain, float sensorSen,
            float sensorExp, float totalExpoGain, float minValue, long maxValue, float baseGain,
            int bufferChannel, int bayerPattern,
            float[][] blackLevel,
            int cropX,
            int cropY,
            int cropWidth, int cropHeight, int[][] cropRegion, int angle, int noiseLevelArray,
            int rolloffArray,
            long timeInfo2
    );

    private static native void processImageCorrectlyNative(int sensorIsoIndex, HardwareBuffer image,
            int width, int height, float[] rgbToRgb, long[] timeStamp,
            int cropX, int cropY, int cropWidth, int[][] cropRegion, int angle,
            float blackScale, float whiteScale, float[] rgbGains, float[] rgbRegionGains,
            float wbR, float wbG, float wbB, float sensorGain, float digitalGain,
            long exposureTime, float iso, int bufferChannel, int bayerPattern,
            float[][] blackLevel,
            ByteBuffer byteBuffer, int rowStride,
            ByteBuffer byteBuffer1, int rowStride1,
            ByteBuffer byteBuffer2, int rowStride2,
            int[] noiseArray, int[] roll, long point);


    /**
     * True only when the counter equals IMG_NUMS exactly, so a counter that has already passed 10
     * reports false.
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
}
