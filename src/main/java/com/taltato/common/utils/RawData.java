package com.taltato.common.utils;

/**
 * Raw sensor bytes of one frame with its timestamp and size (the raw sibling of JpegData).
 */
public class RawData {
    private final byte[] bytes;
    private final long timestamp;
    private final int width;
    private final int height;

    public RawData(byte[] bytes, long timestamp, int width, int height) {
        this.bytes = bytes;
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
