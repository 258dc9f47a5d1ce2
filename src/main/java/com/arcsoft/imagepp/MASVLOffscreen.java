/*
 * Describes an image whose pixels come either as a byte array or as an array of ByteBuffer planes,
 * together with width, height, stride, aligned height and a format constant. Construction records
 * each plane's limit in bufferLengths, and the factory methods set aligned height to the height.
 * Construction, hasExcessData and toString rewind planes, resetting their position to 0, so a
 * caller's buffer position does not survive these calls.
 */
package com.arcsoft.imagepp;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

/**
 - input image.
 - 图像数据可以以byte[] 或者ByteBuffer[] 形式传入
 */
public class MASVLOffscreen {
    public static final int ASVL_PAF_NV21 = 2050;
    public static final int ASVL_PAF_NV12 = 2049;
    public static final int ASVL_PAF_GRAY = 1793;

    /**
     * Each factory sets exactly one of buffers and bytes and passes null for the other.
     */
    public final ByteBuffer[] buffers;
    public final byte[] bytes;

    public final int width, height; //图像水平方向和竖直方向的大小
    public final int stride;  //stride可以是行长 也可以是width(取决于有padding与否)
    public final int alignedHeight;
    @ImageFormat
    public final int format;

    //默认为NV21
    public MASVLOffscreen() {
        // All sizes are 0 and both data fields null, with NV21 as the format.
        this(null, null, 0, 0, 0, 0, ASVL_PAF_NV21);
    }

    /**
     * Aligned height is set to the height and bytes to null.
     */
    public MASVLOffscreen(ByteBuffer[] buffers, int width, int height, int stride, @ImageFormat int format) {
        this(buffers, null, width, height, stride, height, format);
    }

    public MASVLOffscreen(ByteBuffer[] buffers, byte[] bytes, int width, int height, int stride, int alignedHeight, @ImageFormat int format) {
        this.buffers = buffers;
        if (buffers == null) {
            this.bufferLengths = null;
        } else {
            // A null plane gets length 0; rewinding only resets the position, so each recorded
            // length is the plane's limit at construction time.
            this.bufferLengths = new int[buffers.length];
            for (int i = 0; i < bufferLengths.length; i++) {
                final ByteBuffer buffer = buffers[i];
                if (buffer != null) {
                    buffer.rewind();
                    bufferLengths[i] = buffer.limit();
                } else {
                    bufferLengths[i] = 0;
                }
            }
        }
        this.bytes = bytes;
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.alignedHeight = alignedHeight;
        this.format = format;
    }

    /**
     * Declared after the constructor but assigned in both of its branches, so it is null exactly
     * when buffers is null.
     */
    public final int[] bufferLengths;


    /**
     * @return ASVL_PAF_NV21 with alighned height equals height
     */
    public static MASVLOffscreen create(byte[] bytes, int width, int height, int stride) {
        return new MASVLOffscreen(null, bytes, width, height, stride, height, ASVL_PAF_NV21);
    }

    /**
     * @param bytes  yuv data buffer
     * @param width  image width
     * @param height image height
     * @param stride image stride
     * @param format image format
     * @return MASVLOffscreen
     */
    public static MASVLOffscreen create(byte[] bytes, int width, int height, int stride, @ImageFormat int format) {
        return new MASVLOffscreen(null, bytes, width, height, stride, height, format);
    }

    /**
     * @return ASVL_PAF_NV21 with alighned height equals height
     */
    public static MASVLOffscreen create(ByteBuffer[] bufferPlanes, int width, int height, int stride) {
        return new MASVLOffscreen(bufferPlanes, width, height, stride, ASVL_PAF_NV21);
    }

    /**
     * @param bufferPlanes  yuv data in buffer planes
     * @param width         image width
     * @param height        image height
     * @param stride        image stride
     * @param format        image format
     * @return MASVLOffscreen
     */
    public static MASVLOffscreen create(ByteBuffer[] bufferPlanes, int width, int height, int stride, @ImageFormat int format) {
        return new MASVLOffscreen(bufferPlanes, null, width, height, stride, height, format);
    }

    // whether the data is larger than a plain width * height image (3/2 for byte arrays, 1 for the first plane)
    public boolean hasExcessData() {
        // Byte arrays are compared with width * height * 3 / 2, e.g. 4 x 2 gives 12, so 13 bytes
        // is excess; for planes only the first plane's limit is compared with width * height. With
        // neither data source, or a null first plane, the result is false.
        if (buffers == null && bytes != null) {
            return bytes.length > 3 * width * height / 2;
        } else if (buffers != null && buffers[0] != null) {
            buffers[0].rewind();
            return buffers[0].limit() > width * height;
        }
        return false;
    }

    public ByteBuffer[] getBuffers() {
        return buffers;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @ImageFormat
    public int getFormat() {
        return format;
    }

    public int getHeight() {
        return height;
    }

    public int getStride() {
        return stride;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        int l0 = 0, l1 = 0;
        // Lengths stay 0 unless there are at least two planes; a null plane among them also
        // reports 0.
        if (buffers != null && buffers.length >= 2) {
            final ByteBuffer b0 = buffers[0], b1 = buffers[1];
            if (b0 != null) {
                b0.rewind();
                l0 = b0.limit();
            }
            if (b1 != null) {
                b1.rewind();
                l1 = b1.limit();
            }
        }
        return "MASVLOffscreen{" +
                "buffers[0].length=" + l0 +
                ", buffers[1].length=" + l1 +
                ", width=" + width +
                ", height=" + height +
                ", stride=" + stride +
                ", format=" + format +
                '}';
    }


    @Retention(RetentionPolicy.SOURCE)
    public @interface ImageFormat {
    }
}
