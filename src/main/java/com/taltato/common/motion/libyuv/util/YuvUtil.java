package com.taltato.common.motion.libyuv.util;

/**
 * YUV 4:2:0 layout conversions and mirroring on byte arrays. NV12 is a Y plane followed by
 * interleaved U,V pairs; I420 is a Y plane followed by a U plane and a V plane. Width and height
 * are even; dst must hold width * height * 3 / 2 bytes.
 */
public final class YuvUtil {
    private YuvUtil() {
    }

    public static void yuvNV12ToI420(byte[] src, int width, int height, byte[] dst) {
        int ySize = width * height;
        int chroma = ySize / 4;
        System.arraycopy(src, 0, dst, 0, ySize);
        for (int i = 0; i < chroma; i++) {
            dst[ySize + i] = src[ySize + 2 * i];
            dst[ySize + chroma + i] = src[ySize + 2 * i + 1];
        }
    }

    public static void yuvI420ToNv12(byte[] src, int width, int height, byte[] dst) {
        int ySize = width * height;
        int chroma = ySize / 4;
        System.arraycopy(src, 0, dst, 0, ySize);
        for (int i = 0; i < chroma; i++) {
            dst[ySize + 2 * i] = src[ySize + i];
            dst[ySize + 2 * i + 1] = src[ySize + chroma + i];
        }
    }

    /** Mirrors an I420 frame left to right, each plane row by row. */
    public static void yuvMirrorI420LeftRight(byte[] src, int width, int height, byte[] dst) {
        mirrorPlane(src, 0, width, height, dst);
        int ySize = width * height;
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        mirrorPlane(src, ySize, chromaWidth, chromaHeight, dst);
        mirrorPlane(src, ySize + chromaWidth * chromaHeight, chromaWidth, chromaHeight, dst);
    }

    private static void mirrorPlane(byte[] src, int offset, int width, int height, byte[] dst) {
        for (int row = 0; row < height; row++) {
            int start = offset + row * width;
            int end = start + width - 1;
            for (int x = 0; x < width; x++) {
                dst[start + x] = src[end - x];
            }
        }
    }
}
