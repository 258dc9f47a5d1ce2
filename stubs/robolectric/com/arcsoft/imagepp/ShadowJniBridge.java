package com.arcsoft.imagepp;

import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the native library "jni_arcsoft_camera_pp_engine": a Robolectric shadow of the
 * project's own JNI wrapper JniBridge. The bokeh engine is not rebuilt: engines get valid handles,
 * capture processing leaves the master image as it is (an in-place pass-through, result 0), the depth
 * map is found by block matching the master against the aux frame, in-place preview processing leaves
 * the main frame, and preview processing with outputs copies the main and sub frames' luma and chroma into the output buffers; the last preview
 * pass's blur level is kept (blurLevel()). Handles are counters from 1, so each init gets its own valid handle.
 */
@Implements(JniBridge.class)
public class ShadowJniBridge {
    private static long sNextHandle = 1;

    private static synchronized long nextHandle() {
        return sNextHandle++;
    }

    private static void copy(ArcSoftInput in, ByteBuffer out) {
        if (out == null || in == null || in.getImages().length == 0 || in.getImages()[0] == null) {
            return;
        }
        int o = 0;
        for (ByteBuffer plane : in.getImages()[0].getBuffers()) {
            if (plane == null) {
                continue;
            }
            for (int i = 0; i < plane.capacity() && o < out.capacity(); i++) {
                out.put(o++, plane.get(i));
            }
        }
    }

    /** Luma of an image at (x, y): its first plane, or its bytes. */
    private static int luma(MASVLOffscreen image, int x, int y) {
        int at = y * image.getStride() + x;
        if (image.getBuffers() != null && image.getBuffers()[0] != null) return image.getBuffers()[0].get(at) & 0xff;
        return image.getBytes()[at] & 0xff;
    }

    /**
     * The depth of the master frame from the aux frame, by block matching: each DEPTH_BLOCK square of the master is
     * found along its row in the aux within MAX_DISPARITY blocks; the nearer the object, the larger the shift and
     * the brighter the grey depth pixel (0 is far). Extra info: depth width, height and the focus point, as ints.
     */
    @Implementation
    protected static ArcSoftGDepthData nativeCaptureCalculateDepthMap(long handle, ArcSoftInput inMainImg, ArcSoftInput inSubImg, Param param, boolean dump, boolean dumpImage) {
        if (inMainImg == null || inSubImg == null || inMainImg.getImages().length == 0 || inSubImg.getImages().length == 0) {
            return null;
        }
        MASVLOffscreen main = inMainImg.getImages()[0], sub = inSubImg.getImages()[0];
        int w = Math.min(main.getWidth(), sub.getWidth()) / DEPTH_BLOCK, h = Math.min(main.getHeight(), sub.getHeight()) / DEPTH_BLOCK;
        if (w <= 0 || h <= 0) return null;
        int[][] m = new int[h][w], a = new int[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                m[y][x] = luma(main, x * DEPTH_BLOCK, y * DEPTH_BLOCK);
                a[y][x] = luma(sub, x * DEPTH_BLOCK, y * DEPTH_BLOCK);
            }
        }
        byte[] depth = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int best = 0, bestCost = Integer.MAX_VALUE;
                for (int d = 0; d <= MAX_DISPARITY && x - d >= 0; d++) {
                    int cost = 0;
                    for (int k = -1; k <= 1; k++) {
                        int xm = Math.max(0, Math.min(w - 1, x + k)), xa = Math.max(0, Math.min(w - 1, x + k - d));
                        cost += Math.abs(m[y][xm] - a[y][xa]);
                    }
                    if (cost < bestCost) {
                        bestCost = cost;
                        best = d;
                    }
                }
                depth[y * w + x] = (byte) (best * 255 / MAX_DISPARITY);
            }
        }
        ByteBuffer extra = ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        extra.putInt(w).putInt(h).putInt(param == null ? -1 : param.focusX).putInt(param == null ? -1 : param.focusY).rewind();
        return new ArcSoftGDepthData(new MASVLOffscreen(null, depth, w, h, w, h, MASVLOffscreen.ASVL_PAF_GRAY), extra);
    }

    private static final int DEPTH_BLOCK = 8, MAX_DISPARITY = 8;

    @Implementation
    protected static long nativeCaptureCreate(int captureMode) {
        return nextHandle();
    }

    @Implementation
    protected static long nativePreviewCreate(int previewMode) {
        return nextHandle();
    }

    private static volatile int sBlurLevel = -1;

    /** The blur level of the last preview pass (-1 before any), as the engine was asked for it. */
    public static int blurLevel() {
        return sBlurLevel;
    }

    private static void asked(Param param) {
        if (param != null && param.getRefocusParam() != null) sBlurLevel = param.getRefocusParam().getblurLevel();
    }

    /** The in-place preview pass: the main frame stays as it is. */
    @Implementation
    protected static long nativePreviewProcess(long handle, ArcSoftInput inMainImg, ArcSoftInput inSubImg, Param param, boolean dump, boolean dumpImage) {
        asked(param);
        return 0L;
    }

    @Implementation
    protected static long nativePreviewProcessWithOutputs(long handle, ArcSoftInput inMainImg, ArcSoftInput inSubImg, Param param, ByteBuffer outMainImg, ByteBuffer outSubImg, boolean dump, boolean dumpImage) {
        asked(param);
        copy(inMainImg, outMainImg);
        copy(inSubImg, outSubImg);
        return 0L;
    }
}
