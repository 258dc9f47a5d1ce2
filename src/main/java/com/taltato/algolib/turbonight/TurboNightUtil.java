/*
 * Bridges Java to two native night-image libraries, which are loaded once when the class is first
 * used. Frames go in one at a time through addInputImage, and then processImageCorrectly runs the
 * native merge. Both entry points shift rotation by 90 degrees and then pick the front-camera or
 * rear-camera native function from isFront. processImageCorrectly also times the native call and
 * reports the elapsed milliseconds to analytics. The static counter sIndex is shared by all
 * callers: processImageCorrectly resets it to 0, addImageIndex raises it, and isLastImg compares
 * it with IMG_NUMS.
 */
package com.taltato.algolib.turbonight;

import com.taltato.common.analytics.NTCameraDataTracking;

import java.nio.ByteBuffer;

public class TurboNightUtil {

    private static final String TAG = "RawHDRUtil";

    /**
     * Count that sIndex must reach for isLastImg to return true; nothing in this class checks it
     * against mTotImgNums.
     */
    public static final int IMG_NUMS = 10;

    /**
     * Static frame counter for the whole process. The synchronized accessors below read and change
     * it, and processImageCorrectly sets it back to 0.
     */
    private static int sIndex;

    static {
        // Both libraries load in the static initializer, before any native method can run; if
        // either is missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("turbonight");
        System.loadLibrary("turboNightFront");
    }

    /**
     * 处理拍摄好的图片
     */
    public static long processImageCorrectly(int width, int height, float[] rgbGains, long[] timestamps,
                                             boolean isFront, int cropX, int cropY, int cropWidth,
                                             int[][] regions, int rotation,
                                             int imageFormat, float exposure, float[] colorMatrix,
                                             float[] whiteBalance, float[] shadingMap, float[] lensShading,
                                             float focal, float aperture, float iso, float contrast,
                                             float saturation, long sensorTime, float brightness,
                                             int stride, int bitsPerSample, float[][] tonemapCurve,
                                             ByteBuffer Y, int Y_len,
                                             ByteBuffer UV, int UV_len,
                                             ByteBuffer destImgLabel, int destImgLabelLen,
                                             int[] dtemp) {
        // Shifts rotation by a quarter turn and wraps only the exact value 360, so inputs 0, 90,
        // 180 and 270 become 90, 180, 270 and 0; any other input is passed on unwrapped.
        rotation += 90;
        if (rotation == 360) {
            rotation = 0;
        }
        // Resets the shared frame counter at the start of processing, so a later capture begins
        // counting from 0 again.
        sIndex = 0;
        // The front and rear paths call different native functions with identical arguments;
        // isFront itself is not passed to native code.
        if (isFront) {
            // Wall-clock timing around the native call only; the rotation shift and the counter
            // reset are not included in the measured time.
            long start=System.currentTimeMillis();
            long result = processFrontImageCorrectlyNative(width, height, rgbGains, timestamps,
                    cropX, cropY, cropWidth, regions, rotation, imageFormat, exposure, colorMatrix
                    , whiteBalance, shadingMap, lensShading, focal, aperture, iso, contrast,
                    saturation, sensorTime, brightness, stride, bitsPerSample, tonemapCurve, Y, Y_len,
                    UV, UV_len, destImgLabel, destImgLabelLen, dtemp);
            long end=System.currentTimeMillis();
            long time=end-start;
            StringBuilder value =new StringBuilder();
            value.append("Algorithm:"+"TFNTFront"+";");
            value.append("ProcessTime:"+time);
            // Sends a string like "Algorithm:TFNTFront;ProcessTime:850" under the event key
            // algorithm_time_info, then returns the native result unchanged.
            NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", String.valueOf(value));
            return result;
        }
        long start=System.currentTimeMillis();
        // Rear-camera path, reached only when isFront is false; it builds the same timing report
        // as the front branch.
        long result = processImageCorrectlyNative(width, height, rgbGains, timestamps,
                cropX, cropY, cropWidth, regions, rotation, imageFormat, exposure, colorMatrix
                , whiteBalance, shadingMap, lensShading, focal, aperture, iso, contrast,
                saturation, sensorTime, brightness, stride, bitsPerSample, tonemapCurve, Y, Y_len,
                UV, UV_len, destImgLabel, destImgLabelLen, dtemp);
        long end=System.currentTimeMillis();
        long time=end-start;
        StringBuilder value =new StringBuilder();
        value.append("Algorithm:"+"TFNTFront"+";");
        value.append("ProcessTime:"+time);
        NTCameraDataTracking.getInstance().trackingData("algorithm_time_info", String.valueOf(value));
        return result;
    }

    /**
     * Public entry for one input frame. It applies the same rotation shift as
     * processImageCorrectly and forwards everything else unchanged. The front-camera native call
     * takes no tid or timestamp, so those two values are dropped on that path.
     */
    public static void addInputImage(int tid, long timestamp, ByteBuffer dat, int width, int height, int stride, float exposure,
                                     boolean hasPreExp, boolean hasAddExp, float preExp, float[] destFpn, float[] colorMatrix, float[] lensShading, float[] whiteBalance,
                                     float weit1, float weit2, float contrast, float saturation, float sharpness, float gamma, float aperture, long sensorTime, float brightness,
                                     int cropX, int cropY, float[][] tonemapCurve,boolean isFront,int mCurImgNums,int mTotImgNums,int path, int devid, int[][] region, int rotation,int imgFormat) {
        rotation += 90;
        if (rotation == 360) {
            rotation = 0;
        }
        if (isFront) {
            addInputFrontImage(dat, width, height, stride, exposure, hasPreExp, hasAddExp, preExp, destFpn, colorMatrix, lensShading, whiteBalance,
                    weit1, weit2, contrast, saturation, sharpness, gamma, aperture, sensorTime, brightness, cropX, cropY,
                    tonemapCurve,mCurImgNums,mTotImgNums,path,devid,region, rotation,imgFormat);
        } else {
            // Resolves to the private native overload, which has no isFront parameter, so this is
            // a call into native code rather than recursion into this method.
            addInputImage(tid, timestamp, dat, width, height, stride, exposure, hasPreExp, hasAddExp, preExp, destFpn, colorMatrix, lensShading, whiteBalance,
                    weit1, weit2, contrast, saturation, sharpness, gamma, aperture, sensorTime, brightness, cropX, cropY,
                    tonemapCurve,mCurImgNums,mTotImgNums,path,devid,region, rotation,imgFormat);
        }
    }

    /**
     * True only when the counter equals IMG_NUMS exactly; if the counter goes past 10, this
     * returns false again.
     */
    public static synchronized boolean isLastImg() {
        return sIndex == IMG_NUMS;
    }

    /**
     * Synchronized read, so it sees increments made by addImageIndex on other threads.
     */
    public static synchronized int getImageIndex() {
        return sIndex;
    }

    /**
     * Only way to advance the counter; callers must invoke it once per frame for isLastImg to
     * become true after ten frames.
     */
    public static synchronized void addImageIndex() {
        sIndex++;
    }

    /**
     * Native front-camera frame intake, reached only through the public addInputImage when isFront
     * is true.
     */
    private native static void addInputFrontImage(ByteBuffer dat, int width, int height, int stride, float exposure,
                                   boolean hasPreExp, boolean hasAddExp, float preExp, float[] destFpn, float[] colorMatrix, float[] lensShading, float[] whiteBalance,
                                   float weit1, float weit2, float contrast, float saturation, float sharpness, float gamma, float aperture, long sensorTime, float brightness,
                                   int cropX, int cropY, float[][] tonemapCurve, int mCurImgNums,int mTotImgNums,int path, int devid, int[][] region, int rotation,int imgFormat);

    /**
     * Native rear-camera frame intake; same parameters as the front one plus the leading tid and
     * timestamp.
     */
    private native static void addInputImage(int tid, long timestamp, ByteBuffer dat, int width, int height, int stride, float exposure,
                                   boolean hasPreExp, boolean hasAddExp, float preExp, float[] destFpn, float[] colorMatrix, float[] lensShading, float[] whiteBalance,
                                   float weit1, float weit2, float contrast, float saturation, float sharpness, float gamma, float aperture, long sensorTime, float brightness,
                                   int cropX, int cropY, float[][] tonemapCurve, int mCurImgNums,int mTotImgNums,int path, int devid, int[][] region, int rotation,int imgFormat);

    /**
     * Public native call that writes into the caller-supplied dest array; unlike the other entry
     * points, it takes colorMatrix and whiteBalance as single floats.
     */
    public native static void correctImage(byte[] dest, int width, int height, int stride,
                                           float colorMatrix, float[] colorTransfer, float[] lensShading,
                                           float whiteBalance, float weit1, float weit2,
                                           float contrast, float saturation, long sensorTime,
                                           float brightness, int cropX, int cropY,
                                           float[][] tonemapCurve, int path);

    /**
     * Native front-camera processing; the returned long is passed straight back to callers of
     * processImageCorrectly.
     */
    private native static long processFrontImageCorrectlyNative(int width, int height, float[] rgbGains, long[] timestamps,
                                                          int cropX, int cropY, int cropWidth, int[][] regions, int rotation,
                                                          int imageFormat, float exposure, float[] colorMatrix, float[] whiteBalance,
                                                          float[] shadingMap, float[] lensShading, float focal, float aperture,
                                                          float iso, float contrast, float saturation, long sensorTime,
                                                          float brightness, int stride, int bitsPerSample, float[][] tonemapCurve,
                                                          ByteBuffer Y, int Y_len, ByteBuffer UV, int UV_len,
                                                          ByteBuffer destImgLabel, int destImgLabelLen, int[] dtemp);

    /**
     * Native rear-camera processing, with the same parameter list as the front variant.
     */
    private native static long processImageCorrectlyNative(int width, int height, float[] rgbGains, long[] timestamps,
                                                          int cropX, int cropY, int cropWidth, int[][] regions, int rotation,
                                                          int imageFormat, float exposure, float[] colorMatrix, float[] whiteBalance,
                                                          float[] shadingMap, float[] lensShading, float focal, float aperture,
                                                          float iso, float contrast, float saturation, long sensorTime,
                                                          float brightness, int stride, int bitsPerSample, float[][] tonemapCurve,
                                                          ByteBuffer Y, int Y_len, ByteBuffer UV, int UV_len,
                                                          ByteBuffer destImgLabel, int destImgLabelLen, int[] dtemp);
}
