/*
 * Holds the image buffers and per-shot settings gathered for one capture: a preview frame, the
 * source JPEG and optional YUV bytes with their sizes, plus orientation, an opaque bokeh parameter
 * object, filter, watermark, beauty levels, face boxes, sensor physical size and a timestamp.
 * Producers fill it through setters, and a consumer calls isComplete() to decide whether enough
 * image data has arrived to proceed. Only the image buffers and their four dimensions go through
 * the instance lock. Arrays are stored and handed back by reference.
 */
package com.taltato.cameracore.context.module.submode.util;

import android.util.SizeF;

import com.taltato.common.utils.ProductConfig;

public class DualPortraitSaver {
    private byte[] previewData;
    private byte[] sourceJpegData;
    /**
     * Explicitly starts as null and is never checked by isComplete(), so a capture can count as
     * complete without YUV data.
     */
    private byte[] sourceYuvData = null;

    private int previewWidth;
    private int previewHeight;
    private int sourceWidth;
    private int sourceHeight;

    private int mCaptureOrientation;

    private Object bokehParam;

    private int mFilterId;

    private int mWatermark;

    private int beautyLevel;
    private int[] beautyLevels;

    /**
     * The left, top, right and bottom coordinates of target face
     * {left, top,right,bottom, left, top,right,bottom, ......}
     */
    private int[][] faces;

    /**
     * The total target faces.
     */
    private int faceNum;

    private SizeF mSensorPhysicalSize;

    private long mTimeStamp;

    /**
     * The buffer and dimension accessors are synchronized on this instance, so a reader calling
     * isComplete() sees writes made from other threads through these setters.
     */
    public synchronized byte[] getPreviewData() {
        return previewData;
    }

    public synchronized void setPreviewData(byte[] previewData) {
        this.previewData = previewData;
    }

    public synchronized byte[] getSourceJpegData() {
        return sourceJpegData;
    }

    public synchronized void setSourceJpegData(byte[] sourceJpegData) {
        this.sourceJpegData = sourceJpegData;
    }

    public synchronized void setSourceYuvData(byte[] sourceYuvData) {
        this.sourceYuvData = sourceYuvData;
    }

    public synchronized byte[] getSourceYuvData() {
        return sourceYuvData;
    }

    public synchronized int getSourceWidth() {
        return sourceWidth;
    }

    public synchronized void setSourceWidth(int sourceWidth) {
        this.sourceWidth = sourceWidth;
    }

    public synchronized int getSourceHeight() {
        return sourceHeight;
    }

    public synchronized void setSourceHeight(int sourceHeight) {
        this.sourceHeight = sourceHeight;
    }

    public synchronized int getPreviewWidth() {
        return previewWidth;
    }

    public synchronized void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public synchronized int getPreviewHeight() {
        return previewHeight;
    }

    public synchronized void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    /**
     * The answer depends on a product flag. With bokeh post-processing it needs the preview frame,
     * the JPEG and the preview size. Without it, it needs the JPEG and the source size. Sizes are
     * only checked as non-negative, so a dimension still at its default of 0 passes. For example,
     * JPEG set, preview null and flag off gives true; the same state with the flag on gives false.
     */
    public synchronized boolean isComplete() {
        boolean hasComplete;
        if (ProductConfig.isSupportBokehPostProcess) {
            hasComplete = previewData != null
                    && sourceJpegData != null
                    && previewWidth >= 0
                    && previewHeight >= 0;
        } else {
            hasComplete = sourceJpegData != null
                    && sourceWidth >= 0
                    && sourceHeight >= 0;
        }
        return hasComplete;
    }

    /**
     * From here on the accessors are not synchronized, so values set on one thread are not
     * guaranteed visible to another through this object's lock.
     */
    public int getCaptureOrientation() {
        return mCaptureOrientation;
    }

    public void setCaptureOrientation(int captureOrientation) {
        this.mCaptureOrientation = captureOrientation;
    }

    public void setBokehParam(Object bokehParam) {
        this.bokehParam = bokehParam;
    }

    public Object getBokehParam() {
        return this.bokehParam;
    }

    public void setFilterId(int filterId) {
        this.mFilterId = filterId;
    }

    public int getFilterId() {
        return mFilterId;
    }

    public void setWatermark(int watermark) {
        this.mWatermark = watermark;
    }

    public int getWatermark() {
        return mWatermark;
    }

    public int getBeautyLevel() {
        return beautyLevel;
    }

    public void setBeautyLevel(int beautyLevel) {
        this.beautyLevel = beautyLevel;
    }

    public int[] getBeautyLevels() {
        return beautyLevels;
    }

    public void setBeautyLevels(int[] beautyLevels) {
        this.beautyLevels = beautyLevels;
    }

    /**
     * The array is returned as stored, so changes made by the caller show up here too.
     */
    public int[][] getFaces() {
        return faces;
    }

    public void setFaces(int[][] faces) {
        this.faces = faces;
    }

    public int getFaceNum() {
        return faceNum;
    }

    /**
     * Kept apart from faces, so nothing here makes it match faces.length.
     */
    public void setFaceNum(int faceNum) {
        this.faceNum = faceNum;
    }

    public void setSensorPhysicalSize(SizeF sensorPhysicalSize) {
        mSensorPhysicalSize = sensorPhysicalSize;
    }

    public SizeF getSensorPhysicalSize() {
        return mSensorPhysicalSize;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.mTimeStamp = timeStamp;
    }
}
