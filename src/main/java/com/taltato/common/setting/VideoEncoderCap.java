/*
 * Holds a codec id and the maximum frame width and height given at construction.
 */
package com.taltato.common.setting;

public class VideoEncoderCap {
    int mCodec;
    int mMaxFrameWidth;
    int mMaxFrameHeight;

    public VideoEncoderCap(int codec, int width, int height) {
        mCodec = codec;
        mMaxFrameWidth = width;
        mMaxFrameHeight = height;
    }
}
