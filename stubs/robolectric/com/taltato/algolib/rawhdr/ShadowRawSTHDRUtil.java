package com.taltato.algolib.rawhdr;

import android.hardware.HardwareBuffer;
import com.taltato.common.utils.ProductConfig;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "strawhdr": a Robolectric shadow of the project's own JNI wrapper.
 * Init gives a valid handle (a counter from 1); RAW HDR is not rebuilt and leaves the output as it is.
 * getSTNUM plans a burst of 8 frames (the count RawHDRSTHelper sizes its task for) from the preview's luma histogram
 * (256 bins): two frames at -2 EV, two more at -4 EV when over 1% of the scene is clipped, two at +2 EV when over 1% is
 * crushed, the rest at EV 0; getSTExposuresInfo gives that plan's exposures (time scaled by 2^ev from the preview's,
 * cut to the frame interval with the rest moved to gain).
 */
@Implements(RawSTHDRUtil.class)
public class ShadowRawSTHDRUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeInit(int cameraId, int maxFrameNum, int[] ltm, int HDR, boolean isLog, boolean isFront, int debugplayer) {
        return nextHandle();
    }

    @Implementation
    protected static long nativeFrontInit(int cameraId, int maxFrameNum, int[] ltm, int HDR, boolean isLog, boolean isFront, int debugplayer) {
        return nextHandle();
    }

    private static int[] sPlanEv = {0};
    private static long sTime;
    private static long sFrameInterval;
    private static int sIso;

    /** Callers pass: adrc gain, ISO, exposure time, lux, gain, frame interval, CCT, ..., Y histogram, ..., out count. */
    @Implementation
    protected static synchronized void getSTNUM(float adrcGain, int iso, long time, float lux, float gain, long frameInterval,
            int cct, float darkBoostGain, float ratio, int[] yHist, boolean isFront, boolean isFirstBack, int[] num,
            int sensorGain, int ispGain, boolean hasFace, int mode) {
        long total = 0, clipped = 0, crushed = 0;
        for (int bin = 0; yHist != null && bin < yHist.length; bin++) {
            total += yHist[bin];
            if (bin >= yHist.length - 6) clipped += yHist[bin];
            if (bin < 6) crushed += yHist[bin];
        }
        int[] evs = new int[8];
        int n = 8;
        evs[--n] = evs[--n] = -2;
        if (total > 0 && clipped * 100 > total) evs[--n] = evs[--n] = -4;
        if (total > 0 && crushed * 100 > total) evs[--n] = evs[--n] = 2;
        sPlanEv = evs;
        sTime = Math.max(1, time);
        sFrameInterval = Math.max(sTime, frameInterval);
        sIso = Math.max(1, iso);
        num[0] = sPlanEv.length;
    }

    @Implementation
    protected static synchronized void getSTExposuresInfo(int count, long[] times, int[] gains, long[] truncTimes,
            int[] truncGains, int[] expoCompens, int[] downscales, float[] darkAreaGain) {
        int maxEv = 0;
        for (int i = 0; i < count && i < sPlanEv.length; i++) {
            int ev = sPlanEv[i];
            maxEv = Math.max(maxEv, ev);
            times[i] = Math.max(1, (long) (sTime * Math.pow(2, ev)));
            gains[i] = sIso;
            truncTimes[i] = Math.min(times[i], sFrameInterval);
            truncGains[i] = (int) (sIso * (double) times[i] / truncTimes[i]);
            expoCompens[i] = ev;
            downscales[i] = 1 << Math.max(0, -ev);
        }
        darkAreaGain[0] = 1 << maxEv;
    }
}
