package com.taltato.algolib.hdrdetection;

import android.util.Log;
import com.taltato.algolib.LogUtil;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "hdrDetection": a Robolectric shadow of the project's own JNI
 * wrapper. init gives a valid handle; the detector measures the frame's clipped highlights and shadows
 * (nativeProcessDirectly). Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(HdrDetectionUtil.class)
public class ShadowHdrDetectionUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeInit(boolean front) {
        return nextHandle();
    }

    /** The thresholds the app sets: confidences as fractions, exposure levels as 8-bit luma. */
    private static volatile float sHdrLow, sHdrHigh, sOverExp = 240, sUnderExp = 30;
    private static volatile int sLast;

    @Implementation
    protected static void nativeSetHDRThresholdLow(float threshold) {
        sHdrLow = threshold;
    }

    @Implementation
    protected static void nativeSetHDRThresholdHigh(float threshold) {
        sHdrHigh = threshold;
    }

    @Implementation
    protected static void nativeSetOverExpThreshold(float threshold) {
        sOverExp = threshold;
    }

    @Implementation
    protected static void nativeSetUnderExpThreshold(float threshold) {
        sUnderExp = threshold;
    }

    /**
     * Measures the luma plane: exposureStats gets the share of clipped highlights (at or above the over-exposure
     * level) and of crushed shadows (at or below the under-exposure level). A scene with both is a high dynamic
     * range scene; its confidence is twice the smaller share. From the high threshold on it is HDR (LLHDR when
     * shadows fill more than half the frame), below the low threshold NONE, in between the last answer holds.
     */
    @Implementation
    protected static int nativeProcessDirectly(long handle, ByteBuffer y, ByteBuffer uv, ByteBuffer cbcr, int width,
            int height, int stride, int format, int rotation, float[] stats, float[] exposureStats) {
        int over = 0, under = 0;
        for (int row = 0; row < height; row++) {
            for (int x = 0; x < width; x++) {
                int v = y.get(row * stride + x) & 255;
                if (v >= sOverExp) over++;
                else if (v <= sUnderExp) under++;
            }
        }
        float overShare = over / (float) (width * height), underShare = under / (float) (width * height);
        float confidence = 2 * Math.min(overShare, underShare);
        boolean lowLight = underShare > 0.5f;
        if (stats != null && stats.length >= 2) {
            stats[0] = lowLight ? 0 : confidence;
            stats[1] = lowLight ? confidence : 0;
        }
        if (exposureStats != null && exposureStats.length >= 2) {
            exposureStats[0] = overShare;
            exposureStats[1] = underShare;
        }
        if (confidence >= sHdrHigh && confidence > 0) {
            sLast = lowLight ? HdrDetectionUtil.LLHDR : HdrDetectionUtil.HDR;
        } else if (confidence < sHdrLow || confidence == 0) {
            sLast = HdrDetectionUtil.NONE;
        }
        return sLast;
    }
}
