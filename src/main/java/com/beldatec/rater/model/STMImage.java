package com.beldatec.rater.model;

/**
 * Image passed to the native detector. pixelFormat takes one of the STM_PIX_FMT values and
 * orientation one of the STM_ORIENTATION values.
 */
public class STMImage {
    public final static int STM_PIX_FMT_GRAY8 = 0x0;///< Y        1        8bpp ( 1 channel 8 bit data )*/
    public final static int STM_PIX_FMT_YUV420P = 0x01;///< YYYY..   1.5      12bpp( YY planes, All the U plane bytes following all)*/
    public final static int STM_PIX_FMT_NV12 = 0x02;///< YYYY..   1.5     12bpp( YY planes, then a UVUV plane )*/
    public final static int STM_PIX_FMT_NV21 = 0x03;///< YYYY     1.5       12bpp( YY planes, then a UVUV plane )*/
    public final static int STM_PIX_FMT_BGRA8888 = 0x4;///< 4x8 bit BGRA packed 32 bits 4 times the same as kCVPixelFormatType_32BGRA*/
    public final static int STM_PIX_FMT_BGR888 = 0x5;///< 3x8 bit BGR  packed 24 bits, plus padding for word alignment
    public final static int STM_PIX_FMT_RGBA8888	= 0x6;///< 4x8 bit RGBA packed 32 bits*/
    public final static int STM_PIX_FMT_RGB888 = 0x7;///< 3x8 bit RGB  packed 24 bits, plus padding for word alignment
    public final static int STM_PIX_FMT_GRAY16 = 0x8;///< 1x16 bit gray packed 16 bits

    /**
     * Orientation values count quarter turns from 0 to 3; they are not degrees.
     */
    public final static int STM_ORIENTATION_0 = 0x0;
    public final static int STM_ORIENTATION_90 = 0x1;
    public final static int STM_ORIENTATION_180 = 0x2;
    public final static int STM_ORIENTATION_270 = 0x3;

    public byte[] data;
    public int height;
    public int width;
    /**
     * Given separately from width because the 24-bit formats may carry padding for word alignment.
     */
    public int stride;
    public int orientation;
    public int pixelFormat;

    /**
     * Seconds and microseconds are kept in separate fields.
     */
    public Time timeStamp;
    public static class Time {
        public long tvSec;// seconds
        public long tvUsec;// microseconds
    }
}
