package com.taltato.algolib.turbonight;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native libraries "turbonight" (back) and "turboNightFront": a Robolectric shadow of the
 * project's own JNI wrapper. As TurboNightHelper calls it, each added frame is a RAW burst frame of 16-bit samples
 * (the frame's index in the wrapper's "stride" slot); the merge (processImageCorrectly) gives the mean of the frames
 * added since the last merge, sample by sample, as P010: the mean 10-bit sample as luma in the upper bits of each
 * 16-bit Y sample, neutral chroma in the interleaved U/V plane (the host's RAW frames are grey), the whole frame as
 * its crop (left, top, right, bottom), and 0 for success; with no frame added it reports failure (-1).
 */
@Implements(TurboNightUtil.class)
public class ShadowTurboNightUtil {
    private static long[] sSums;
    private static int sCount;

    private static synchronized void add(ByteBuffer dat, int width, int height) {
        ByteBuffer in = dat.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int samples = Math.min(width * height, in.capacity() / 2);
        if (sSums == null || sSums.length != samples) {
            sSums = new long[samples];
            sCount = 0;
        }
        for (int i = 0; i < samples; i++) sSums[i] += in.getShort(2 * i) & 0xFFFF;
        sCount++;
    }

    private static synchronized long merge(int width, int height, ByteBuffer y, int yStride, ByteBuffer v, int vStride,
            ByteBuffer u, int uStride, int[] crop) {
        if (sSums == null || sCount == 0 || sSums.length < width * height) return -1;
        ByteBuffer yOut = y.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer uOut = u.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer vOut = v.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int mean = (int) Math.min(1023, sSums[row * width + col] / sCount);
                yOut.putShort(row * yStride + 2 * col, (short) (mean << 6));
                if (row % 2 == 0 && col % 2 == 0) { // one U and one V sample per 2x2 block, 4 bytes apart
                    uOut.putShort(row / 2 * uStride + 2 * col, (short) (512 << 6));
                    vOut.putShort(row / 2 * vStride + 2 * col, (short) (512 << 6));
                }
            }
        }
        crop[0] = 0;
        crop[1] = 0;
        crop[2] = width;
        crop[3] = height;
        sSums = null;
        sCount = 0;
        return 0;
    }

    @Implementation
    protected static void addInputImage(int tid, long timestamp, ByteBuffer dat, int width, int height, int stride, float exposure,
            boolean hasPreExp, boolean hasAddExp, float preExp, float[] destFpn, float[] colorMatrix, float[] lensShading, float[] whiteBalance,
            float weit1, float weit2, float contrast, float saturation, float sharpness, float gamma, float aperture, long sensorTime, float brightness,
            int cropX, int cropY, float[][] tonemapCurve, int mCurImgNums, int mTotImgNums, int path, int devid, int[][] region, int rotation, int imgFormat) {
        add(dat, width, height);
    }

    @Implementation
    protected static void addInputFrontImage(ByteBuffer dat, int width, int height, int stride, float exposure,
            boolean hasPreExp, boolean hasAddExp, float preExp, float[] destFpn, float[] colorMatrix, float[] lensShading, float[] whiteBalance,
            float weit1, float weit2, float contrast, float saturation, float sharpness, float gamma, float aperture, long sensorTime, float brightness,
            int cropX, int cropY, float[][] tonemapCurve, int mCurImgNums, int mTotImgNums, int path, int devid, int[][] region, int rotation, int imgFormat) {
        add(dat, width, height);
    }

    @Implementation
    protected static long processImageCorrectlyNative(int width, int height, float[] rgbGains, long[] timestamps,
            int cropX, int cropY, int cropWidth, int[][] regions, int rotation,
            int imageFormat, float exposure, float[] colorMatrix, float[] whiteBalance,
            float[] shadingMap, float[] lensShading, float focal, float aperture,
            float iso, float contrast, float saturation, long sensorTime,
            float brightness, int stride, int bitsPerSample, float[][] tonemapCurve,
            ByteBuffer Y, int Y_len, ByteBuffer UV, int UV_len, ByteBuffer destImgLabel, int destImgLabelLen, int[] dtemp) {
        return merge(width, height, Y, Y_len, UV, UV_len, destImgLabel, destImgLabelLen, dtemp);
    }

    @Implementation
    protected static long processFrontImageCorrectlyNative(int width, int height, float[] rgbGains, long[] timestamps,
            int cropX, int cropY, int cropWidth, int[][] regions, int rotation,
            int imageFormat, float exposure, float[] colorMatrix, float[] whiteBalance,
            float[] shadingMap, float[] lensShading, float focal, float aperture,
            float iso, float contrast, float saturation, long sensorTime,
            float brightness, int stride, int bitsPerSample, float[][] tonemapCurve,
            ByteBuffer Y, int Y_len, ByteBuffer UV, int UV_len, ByteBuffer destImgLabel, int destImgLabelLen, int[] dtemp) {
        return merge(width, height, Y, Y_len, UV, UV_len, destImgLabel, destImgLabelLen, dtemp);
    }
}
