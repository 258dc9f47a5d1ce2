package com.taltato.algolib.singlecambokeh;

import com.taltato.common.analytics.NTCameraDataTracking;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "singlecamBokehV2": a Robolectric shadow of the project's own JNI wrapper.
 * init gives a valid handle (counters from 1, so each init gets its own). The preview pass blurs the frame's luma
 * in place outside the faces, with a box radius that grows with the blur level (0 to 100; 0 leaves the frame),
 * a plain stand-in for the segmentation-based bokeh. Its arguments are read in the order the app's callers
 * (NcfPortraitMode, SingleCamBokehMode) pass them: width, height, y stride, uv stride, uv pixel stride, blur
 * level, face rectangles (left, top, right, bottom), face count, orientation. blurLevel() tells the level of
 * the last frame blurred. The picture pass leaves the frames as they are.
 */
@Implements(SingleCamBokehUtilV2.class)
public class ShadowSingleCamBokehUtilV2 {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    private static volatile int sBlurLevel = -1;

    @Implementation
    protected static long native_init() {
        return nextHandle();
    }

    /** The blur level of the last preview frame processed, or -1 before any. */
    public static int blurLevel() {
        return sBlurLevel;
    }

    @Implementation
    protected static long native_processPreview(long handle, ByteBuffer yImage, ByteBuffer uImage, ByteBuffer vImage,
            ByteBuffer depth, boolean useDepth, int width, int height, int yStride, int uvStride, int uvPixelStride,
            int level, int[][] faces, int faceCount, int orientation, boolean incRotate) {
        if (handle <= 0 || yImage == null || width <= 0 || height <= 0) {
            return -1;
        }
        blur(yImage, width, height, yStride, Math.round(Math.min(width, height) / 20f * Math.max(0, Math.min(100, level)) / 100f),
                faces, faceCount);
        sBlurLevel = level;
        return 0;
    }

    /** A box blur of the luma plane, rows then columns, leaving the face rectangles sharp. */
    static void blur(ByteBuffer y, int width, int height, int stride, int radius, int[][] faces, int faceCount) {
        if (radius <= 0) {
            return;
        }
        int[] plane = new int[width * height];
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                plane[r * width + c] = y.get(r * stride + c) & 0xFF;
            }
        }
        int[] rows = new int[plane.length];
        int[] sums = new int[Math.max(width, height) + 1];
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) sums[c + 1] = sums[c] + plane[r * width + c];
            for (int c = 0; c < width; c++) {
                int from = Math.max(0, c - radius), to = Math.min(width - 1, c + radius);
                rows[r * width + c] = (sums[to + 1] - sums[from]) / (to - from + 1);
            }
        }
        for (int c = 0; c < width; c++) {
            for (int r = 0; r < height; r++) sums[r + 1] = sums[r] + rows[r * width + c];
            for (int r = 0; r < height; r++) {
                if (inFace(c, r, faces, faceCount)) continue;
                int from = Math.max(0, r - radius), to = Math.min(height - 1, r + radius);
                y.put(r * stride + c, (byte) ((sums[to + 1] - sums[from]) / (to - from + 1)));
            }
        }
    }

    private static boolean inFace(int x, int y, int[][] faces, int faceCount) {
        for (int i = 0; faces != null && i < Math.min(faceCount, faces.length); i++) {
            int[] f = faces[i];
            if (f != null && f.length >= 4 && x >= f[0] && x < f[2] && y >= f[1] && y < f[3]) return true;
        }
        return false;
    }
}
