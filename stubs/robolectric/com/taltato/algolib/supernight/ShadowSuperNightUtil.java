package com.taltato.algolib.supernight;

import com.taltato.algolib.LogUtil;
import com.taltato.algolib.PreInitializer;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "superNight": a Robolectric shadow of the project's own JNI wrapper.
 * The back camera's merge (nativeAddInputImage, nativeProcessImage) keeps the added frames of a handle and gives
 * their mean, sample by 16-bit sample, with the whole frame as its crop; the front camera's merge is not rebuilt:
 * it reports no merged result (false), so callers take their corrected single-frame path; correction leaves the
 * frame as it is and succeeds. Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(SuperNightUtil.class)
public class ShadowSuperNightUtil {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    @Implementation
    protected static long nativeInit(boolean isM, boolean isFront, int width, int height) {
        return nextHandle();
    }

    @Implementation
    protected static long nativeInitFront(int width, int height) {
        return nextHandle();
    }

    @Implementation
    protected static boolean nativeUninit(long handle) {
        return handle > 0;
    }

    @Implementation
    protected static boolean nativeUninitFront(long handle) {
        return handle > 0;
    }

    @Implementation
    protected static boolean nativeCorrectImage(long handle, ByteBuffer yuv_data, int YStride, int UVStride, int width, int height, boolean jump_correct, int exif, float expectEv, float[] rgbGain, float[] c, float exposureTime, float sensitivity, float useZoom, float exposureBias, float baseEV, long id, float firstOriginFrameEV, int expectLeastHistIndex, int expectMostHistIndex, float[][] savedRGBGain) {
        return handle > 0;
    }

    @Implementation
    protected static boolean nativeCorrectImageFront(long handle, ByteBuffer yuv_data, int YStride, int UVStride, int width, int height, int exif, float expectEv, float[] rgbGain, float[] c, float exposureTime, float sensitivity, float useZoom, float exposureBias, float baseEV, long id, float firstOriginFrameEV, int expectLeastHistIndex, int expectMostHistIndex, float[][] savedRGBGain) {
        return handle > 0;
    }

    /** Sums of the 16-bit samples of the frames added to each handle, and how many frames were added. */
    private static final Map<Long, long[]> SUMS = new HashMap<>();
    private static final Map<Long, Integer> COUNTS = new HashMap<>();

    @Implementation
    protected static synchronized boolean nativeAddInputImage(long handle, ByteBuffer frame, int width, int height,
            int rowStride, int rawFormat, int index, int frameCount, boolean chroma, boolean isMainCam, float ev,
            float fixBrightLevel, float[] blackLevel, float[] wbGain, float exposureTime, float isoGain, int expoGain,
            float aGain, float totalGain, float luxIndex, long exposureTimeNs, float adrcGain, int shadingState,
            int shadingLen, float[][] shadingMap, int[][] v4acc, int v4accLen, int faceOrientationUse,
            int faceOrientation, int[] meteringBrightness) {
        ByteBuffer in = frame.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN);
        in.position(0);
        long[] sum = SUMS.computeIfAbsent(handle, h -> new long[in.capacity() / 2]);
        for (int i = 0; i < sum.length && 2 * i + 1 < in.capacity(); i++) sum[i] += in.getShort(2 * i) & 0xFFFF;
        COUNTS.merge(handle, 1, Integer::sum);
        return handle > 0;
    }

    @Implementation
    protected static synchronized boolean nativeProcessImage(long handle, boolean isMainCam, int width, int height,
            int rowStride, int rawFormat, int frameCount, boolean chroma, int[][] v4acc, int v4accLen,
            int faceOrientationUse, int faceOrientation, ByteBuffer out, int[] cropRect, String json,
            ByteBuffer tuningY, ByteBuffer tuningU, ByteBuffer tuningV, int tuningYStride, int tuningUvStride,
            int tuningHeight) {
        long[] sum = SUMS.remove(handle);
        Integer count = COUNTS.remove(handle);
        if (sum == null || count == null) return false;
        ByteBuffer o = out.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < sum.length && 2 * i + 1 < o.capacity(); i++) o.putShort(2 * i, (short) (sum[i] / count));
        cropRect[0] = 0;
        cropRect[1] = 0;
        cropRect[2] = width;
        cropRect[3] = height;
        return true;
    }
}
