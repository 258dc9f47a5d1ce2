/*
 * Carries per-frame capture values (image and capture timestamps, ISO, exposure, rolling shutter
 * skew, focus distance) as a plain mutable holder. Every setter returns this, so a value is built
 * by chaining, e.g. new CaptureInfo().setImageTimeStamp(t).setCaptureTimeStamp(c). Unset fields
 * stay 0. toString also reports whether the two timestamps are equal, which makes mismatched pairs
 * easy to spot in logs.
 */
package com.galvetec.utils.camera;

public class CaptureInfo {
    private long mImageTimeStamp,
            mCaptureTimeStamp;
    private int mIsoSpeed;
    private long mExposureTime,
            mRollingShutterSkew;
    private float mLensFocusDistance;

    @Override
    public String toString() {
        return "CaptureInfo{" +
                "mImageTimeStamp=" + mImageTimeStamp +
                ", mCaptureTimeStamp=" + mCaptureTimeStamp +
                ", " + (mImageTimeStamp == mCaptureTimeStamp ? "TimeStamp is match" : "TimeStamp is mismatch") +
                ", mIsoSpeed=" + mIsoSpeed +
                ", mExposureTime=" + mExposureTime +
                ", mRollingShutterSkew=" + mRollingShutterSkew +
                ", mLensFocusDistance=" + mLensFocusDistance +
                '}';
    }

    /**
     * Returns this so the setters can be chained.
     */
    public CaptureInfo setImageTimeStamp(long ts) {
        mImageTimeStamp = ts;
        return this;
    }

    public CaptureInfo setCaptureTimeStamp(long ts) {
        mCaptureTimeStamp = ts;
        return this;
    }

    public CaptureInfo setIsoSpeed(int isoSpeed) {
        mIsoSpeed = isoSpeed;
        return this;
    }

    public CaptureInfo setExposureTime(long exposureTime) {
        mExposureTime = exposureTime;
        return this;
    }

    public CaptureInfo setRollingShutterSkew(long rollingShutterSkew) {
        mRollingShutterSkew = rollingShutterSkew;
        return this;
    }

    public CaptureInfo setLensFocusDistance(float lensFocusDistance) {
        mLensFocusDistance = lensFocusDistance;
        return this;
    }

    public long getImageTimeStamp() {
        return mImageTimeStamp;
    }

    public long getCaptureTimeStamp() {
        return mCaptureTimeStamp;
    }

    public int getIsoSpeed() {
        return mIsoSpeed;
    }

    public long getExposureTime() {
        return mExposureTime;
    }

    public long getRollingShutterSkew() {
        return mRollingShutterSkew;
    }

    public float getLensFocusDistance() {
        return mLensFocusDistance;
    }
}
