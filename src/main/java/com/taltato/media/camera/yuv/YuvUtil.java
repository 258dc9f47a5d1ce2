package com.taltato.media.camera.yuv;

/**
 * NV21 helpers for the preview analysis paths.
 */
public final class YuvUtil {
    private YuvUtil() {
    }

    /**
     * Scales an NV21 frame to dstWidth x dstHeight by nearest neighbour and writes it, as NV21, to
     * the start of dst, which must hold at least dstWidth * dstHeight * 3 / 2 bytes.
     */
    public static void scaleNV21Data(byte[] src, int srcWidth, int srcHeight,
                                     byte[] dst, int dstWidth, int dstHeight) {
        for (int y = 0; y < dstHeight; y++) {
            int srcRow = (int) ((long) y * srcHeight / dstHeight) * srcWidth;
            int dstRow = y * dstWidth;
            for (int x = 0; x < dstWidth; x++) {
                dst[dstRow + x] = src[srcRow + (int) ((long) x * srcWidth / dstWidth)];
            }
        }
        int srcUv = srcWidth * srcHeight;
        int dstUv = dstWidth * dstHeight;
        int chromaWidth = dstWidth / 2;
        int chromaHeight = dstHeight / 2;
        int srcChromaWidth = srcWidth / 2;
        int srcChromaHeight = srcHeight / 2;
        for (int y = 0; y < chromaHeight; y++) {
            int srcRow = srcUv + (int) ((long) y * srcChromaHeight / chromaHeight) * srcWidth;
            int dstRow = dstUv + y * dstWidth;
            for (int x = 0; x < chromaWidth; x++) {
                int sx = (int) ((long) x * srcChromaWidth / chromaWidth) * 2;
                dst[dstRow + 2 * x] = src[srcRow + sx];
                dst[dstRow + 2 * x + 1] = src[srcRow + sx + 1];
            }
        }
    }
}
