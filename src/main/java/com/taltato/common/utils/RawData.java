package com.taltato.common.utils;

/**
 * Raw sensor bytes of one frame with its timestamp and size (the raw sibling of JpegData).
 */
public class RawData {
    private final byte[] mBytes;
    private final long mTimestamp;
    private final int mWidth;
    private final int mHeight;

    public RawData(byte[] bytes, long timestamp, int width, int height) {
        mBytes = bytes;
        mTimestamp = timestamp;
        mWidth = width;
        mHeight = height;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
