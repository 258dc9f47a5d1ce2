package com.taltato.common.motion;

/**
 * One NV12 preview frame held for a motion photo: the bytes, their size and how the frame is to be
 * turned and mirrored. The buffer is allocated once and reused for later frames.
 */
public class PreviewFrame {
    private final byte[] mBuffer;
    private long mTimestamp;
    private int mWidth;
    private int mHeight;
    private int mOrientation;
    private boolean mFront;
    private boolean mMirror;

    public PreviewFrame(int length) {
        mBuffer = new byte[length];
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    public int getLength() {
        return mBuffer.length;
    }

    /** In microseconds. */
    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public boolean isFront() {
        return mFront;
    }

    public void setFront(boolean front) {
        mFront = front;
    }

    public boolean isMirror() {
        return mMirror;
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    @Override
    public String toString() {
        return "PreviewFrame{" + mWidth + "x" + mHeight + ", ts=" + mTimestamp + ", orientation=" + mOrientation
                + ", front=" + mFront + ", mirror=" + mMirror + "}";
    }
}
