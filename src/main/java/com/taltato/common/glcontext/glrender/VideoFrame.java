package com.taltato.common.glcontext.glrender;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * A YUV frame in CPU memory: I420 (three planes) or NV21 (a Y plane and interleaved chroma, where
 * the U view starts at the first U byte and the V view at the first V byte). The transform is the
 * texture matrix that goes with the frame when it is drawn.
 */
public class VideoFrame {
    public enum VideoFormat {
        I420,
        NV21
    }

    private final int mWidth;
    private final int mHeight;
    private final VideoFormat mFormat;
    private final float[] mTransform;
    private final ByteBuffer mDataY;
    private final int mStrideY;
    private final ByteBuffer mDataU;
    private final int mStrideU;
    private final ByteBuffer mDataV;
    private final int mStrideV;

    public VideoFrame(int width, int height, VideoFormat format, float[] transform,
            ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV) {
        mWidth = width;
        mHeight = height;
        mFormat = format;
        mTransform = transform;
        mDataY = dataY;
        mStrideY = strideY;
        mDataU = dataU;
        mStrideU = strideU;
        mDataV = dataV;
        mStrideV = strideV;
    }

    /**
     * Wraps the planes of a YUV_420_888 image without copying: chroma with a pixel stride of 2 is
     * the interleaved NV21 layout, a pixel stride of 1 is I420.
     */
    public VideoFrame(Image image, float[] transform) {
        Image.Plane[] planes = image.getPlanes();
        mWidth = image.getWidth();
        mHeight = image.getHeight();
        mTransform = transform;
        mDataY = planes[0].getBuffer();
        mStrideY = planes[0].getRowStride();
        mDataU = planes[1].getBuffer();
        mStrideU = planes[1].getRowStride();
        mDataV = planes[2].getBuffer();
        mStrideV = planes[2].getRowStride();
        mFormat = planes[1].getPixelStride() == 2 ? VideoFormat.NV21 : VideoFormat.I420;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public VideoFormat getFormatType() {
        return mFormat;
    }

    public float[] getTransform() {
        return mTransform;
    }

    public ByteBuffer getDataY() {
        return mDataY;
    }

    public ByteBuffer getDataU() {
        return mDataU;
    }

    public ByteBuffer getDataV() {
        return mDataV;
    }

    public int getStrideY() {
        return mStrideY;
    }

    public int getStrideU() {
        return mStrideU;
    }

    public int getStrideV() {
        return mStrideV;
    }
}
