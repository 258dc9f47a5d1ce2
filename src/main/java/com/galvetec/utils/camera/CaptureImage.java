/*
 * Holds one camera frame, backed either by an android.media.Image or by a private copy of a byte
 * array, plus capture metadata (ISO, exposure, skew, lens values, capture timestamp) filled in
 * later through package-private setters. Both constructors zero every metadata field; the Image
 * constructor takes timestamp and size from the Image, while the byte constructor stamps the frame
 * with SystemClock.elapsedRealtimeNanos(). close() releases whichever backing is currently held.
 */
package com.galvetec.utils.camera;

import android.media.Image;
import android.os.SystemClock;

/**
 * CaptureImage class.<br>
 * <br>
 */
public class CaptureImage {
    private long mCaptureTimeStamp,
            mExposureTime,
            mRollingShutterSkew;
    private int mIsoSpeed;
    /**
     * Boxed Float, but both constructors set these through the setters, so the unboxing getters do
     * not see null.
     */
    private Float mLensApertureSize,
            mLensFocusDistance;

    private Image _image;
    // Copy of raw data, used when no Image is held
    private byte[] mRaw;

    private final long mImageTimeStamp;
    private final int mWidth,
            mHeight;

    private boolean mDoMatchingTimestamp;

    CaptureImage(Image image) {
        this(image, false);
    }

    CaptureImage(Image image, boolean doMatchingTimestamp) {
        _image = image;
        // An empty array rather than null, so raw() on an Image-backed frame returns a non-null
        // value until a second close().
        mRaw = new byte[0];
        setIsoSpeed(0);
        setExposureTime(0);
        setRollingShutterSkew(0);
        setCaptureTimeStamp(0);
        setLensApertureSize(0);
        setLensFocusDistance(0);
        // A null Image gives timestamp, width and height of 0 rather than failing.
        mImageTimeStamp = image != null ? image.getTimestamp() : 0;
        mWidth = image != null ? image.getWidth() : 0;
        mHeight = image != null ? image.getHeight() : 0;
        mDoMatchingTimestamp = doMatchingTimestamp;
    }

    CaptureImage(byte[] data, int width, int height) {
        _image = null;
        // Cloned, so later writes to the caller's array do not change this frame.
        mRaw = data.clone();
        setIsoSpeed(0);
        setExposureTime(0);
        setRollingShutterSkew(0);
        setCaptureTimeStamp(0);
        setLensApertureSize(0);
        setLensFocusDistance(0);
        // No Image timestamp exists for raw bytes, so the construction time in elapsed-realtime
        // nanoseconds is used instead.
        mImageTimeStamp = SystemClock.elapsedRealtimeNanos();
        mWidth = width;
        mHeight = height;
        mDoMatchingTimestamp = false;
    }

    protected Image image() {
        return _image;
    }

    /**
     * @return raw data
     */
    public byte[] raw() {
        // Returns the internal array itself, not a copy; null after close() on a byte-backed
        // frame.
        return mRaw;
    }

    /**
     * Close this image.<br>
     * <br>
     */
    void close() {
        // One backing is released per call: an Image-backed frame drops its Image on the first
        // call and its empty raw array only on a second call.
        if (null != _image) {
            _image.close();
            _image = null;
        } else {
            mRaw = null;
        }
    }

    void setIsoSpeed(int isoSpeed) {
        mIsoSpeed = isoSpeed;
    }

    int getIsoSpeed() {
        return mIsoSpeed;
    }

    void setExposureTime(long exposureTime) {
        mExposureTime = exposureTime;
    }

    long getExposureTime() {
        return mExposureTime;
    }

    void setRollingShutterSkew(long rollingShutterSkew) {
        mRollingShutterSkew = rollingShutterSkew;
    }

    long getRollingShutterSkew() {
        return mRollingShutterSkew;
    }

    void setCaptureTimeStamp(long captureTimeStamp) {
        mCaptureTimeStamp = captureTimeStamp;
    }

    long getCaptureTimeStamp() {
        return mCaptureTimeStamp;
    }

    void setLensApertureSize(float lensApertureSize) {
        mLensApertureSize = lensApertureSize;
    }

    float getLensApertureSize() {
        return mLensApertureSize;
    }

    void setLensFocusDistance(float lensFocusDistance) {
        mLensFocusDistance = lensFocusDistance;
    }

    float getLensFocusDistance() {
        return mLensFocusDistance;
    }

    long getImageTimeStamp() {
        return mImageTimeStamp;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    /**
     * True only when built by the two-argument Image constructor with true.
     */
    boolean isDoMatchingTimestamp() {
        return mDoMatchingTimestamp;
    }

    @Override
    public String toString() {
        return "CaptureImage{" +
                "mCaptureTimeStamp=" + mCaptureTimeStamp +
                ", mIsoSpeed=" + mIsoSpeed +
                ", mExposureTime=" + mExposureTime +
                ", mRollingShutterSkew=" + mRollingShutterSkew +
                ", mLensApertureSize=" + mLensApertureSize +
                ", mLensFocusDistance=" + mLensFocusDistance +
                ", mImageTimeStamp=" + mImageTimeStamp +
                ", mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", mDoMatchingTimestamp=" + mDoMatchingTimestamp +
                '}';
    }
}
