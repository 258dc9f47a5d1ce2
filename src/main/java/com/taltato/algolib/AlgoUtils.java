/*
 * Packs an Image's width, height and the buffers and row strides of planes 0 and 2 into a
 * BufferInfo, skipping plane 1.
 */
package com.taltato.algolib;

import android.media.Image;

import java.nio.ByteBuffer;

public class AlgoUtils {
    public AlgoUtils() {
    }

    /**
     * Index 0 of buffer and stride holds plane 0 and index 1 holds plane 2; an image with fewer
     * than three planes makes getPlanes()[2] throw ArrayIndexOutOfBoundsException.
     */
    public static BufferInfo convert(Image image) {
        BufferInfo bufferInfo = new BufferInfo();
        ByteBuffer[] byteBuffers = new ByteBuffer[2];
        int[] stride = new int[2];
        bufferInfo.width = image.getWidth();
        bufferInfo.height = image.getHeight();
        byteBuffers[0] = image.getPlanes()[0].getBuffer();
        byteBuffers[1] = image.getPlanes()[2].getBuffer();
        stride[0] = image.getPlanes()[0].getRowStride();
        stride[1] = image.getPlanes()[2].getRowStride();
        bufferInfo.buffer = byteBuffers;
        bufferInfo.stride = stride;
        return bufferInfo;
    }

    /**
     * Arrays pair by index: stride[k] is the row stride of buffer[k].
     */
    public static class BufferInfo {
        public ByteBuffer[] buffer;
        public int[] stride;
        public int width;
        public int height;

        public BufferInfo() {
        }
    }
}
