package com.taltato.algolib.watermark;

import android.graphics.Bitmap;

import com.taltato.common.utils.ProductConfig;

/**
 * Wrapper for the native watermark library. It loads only when ProductConfig.isSupportWaterMark is
 * set; otherwise addLabel and process throw UnsatisfiedLinkError.
 */
public class WaterMarkUtil {

    /**
     * 往图片上添加文字水印
     *
     * @param img         所要添加水印的图片
     * @param imgWidth    图片宽度
     * @param imgHeight   图片高度
     * @param rotation    水印旋转
     * @param waterMark   水印数据
     * @return true:成功，false:失败
     */
    public static native boolean addLabel(byte[] img, int imgWidth, int imgHeight, int rotation,
                                          byte[] waterMark);

    public static native boolean process(byte[] imgYuv, int dstWidth, int dstHeight,
                                         byte[] waterMark,byte[] alpha,int rotation,int gwidth, int gheight,
                                         int position);

    static {
        if(ProductConfig.isSupportWaterMark) {
            System.loadLibrary("waterMark");
        }
    }


    /**
     * Generate the NV21 pixel data from an ARGB Bitmap.
     * <p>
     * The {@link Bitmap.Config#ARGB_8888} is recommended.
     *
     * @param argb  the input Bitmap
     * @param nv21  the output NV21 array
     * @param alpha the output Alpha array
     */
    public static void fetchNv21(Bitmap argb, byte[] nv21, byte[] alpha) {
        final int argbWidth = argb.getWidth();
        final int argbHeight = argb.getHeight();
        final int[] pixels = new int[argbWidth * argbHeight];
        argb.getPixels(pixels, 0, argbWidth, 0, 0, argbWidth, argbHeight);
        // Ensure that the resolution is compatible
        final int width = argbWidth & ~1;
        // Rounds down to even so every 2x2 chroma block is complete, e.g. 101x75 becomes 100x74.
        // The odd last row or column is not written.
        final int height = argbHeight & ~1;
        // Loop over all pixels and add NV21 / Alpha values, see also https://en.wikipedia.org/wiki/Y%E2%80%B2UV
        for (int j = 0; j < height; ++j) {
            for (int i = 0; i < width; ++i) {
                final int pixelIndex = j * width + i;
                final int argbPixel = pixels[j * argbWidth + i];
                final int red = (argbPixel >> 16) & 0xFF;
                final int green = (argbPixel >> 8) & 0xFF;
                final int blue = argbPixel & 0xFF;
                // Integer BT.601 studio-range luma, where +128 before >>8 rounds. White gives
                // (220*255+128)>>8 = 219, plus 16 = 235.
                final int y = clamp(((66 * red + 129 * green + 25 * blue + 128) >> 8) + 16, 16, 255);
                nv21[pixelIndex] = (byte) y;

                // Chroma comes from the top-left pixel of each 2x2 block, not an average.
                if (j % 2 == 0 && i % 2 == 0) {
                    final int u = clamp(((-38 * red - 74 * green + 112 * blue + 128) >> 8) + 128, 0, 255);
                    final int v = clamp(((112 * red - 94 * green - 18 * blue + 128) >> 8) + 128, 0, 255);
                    // Chroma plane starts after the full bitmap size
                    final int nv21Offset = j / 2 * width + argbWidth * argbHeight + i;
                    // V before U is the NV21 interleave order.
                    nv21[nv21Offset] = (byte) v;
                    nv21[nv21Offset + 1] = (byte) u;
                }
                // Alpha is optional; null skips it.
                if (alpha != null) {
                    final int a = (argbPixel >> 24) & 0xFF;
                    alpha[pixelIndex] = (byte) a;
                }
            }
        }
    }

    /**
     * Bounds input to [min, max].
     */
    private static int clamp(int luma, int min, int max) {
        return luma < min ? min : Math.min(luma, max);
    }
}
