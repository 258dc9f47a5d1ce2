/*
 * Holds the pieces of a dual-camera portrait capture until they can be processed together: image
 * buffers (source JPEG, optional YUV, preview), their dimensions, and capture metadata such as
 * orientation, filter, watermark, beauty levels, face data, sensor size, timestamp and the capture
 * result. Callers fill it through setters and call isComplete to learn whether the buffers needed
 * in the current ProductConfig mode have arrived. The buffer and size accessors and isComplete are
 * synchronized on the instance, so they all use one lock; the metadata accessors take no lock.
 */
package com.taltato.camera.mode.usecase;

import android.hardware.camera2.TotalCaptureResult;
import android.util.SizeF;

import com.taltato.common.utils.ProductConfig;

public class DualPortraitSaver {
  private byte[] sourceJpegData;
  /**
   * Explicit null matches the default; isComplete never reads this buffer, so a missing YUV frame
   * does not hold back completion.
   */
  private byte[] sourceYuvData = null;
  private byte[] previewData;
  /**
   * Width and height fields start at 0, which already passes the non-negative checks in
   * isComplete; only a negative value set by a caller fails them.
   */
  private int sourceWidth;
  private int sourceHeight;
  private int previewWidth;
  private int previewHeight;
  private int mCaptureOrientation;
  /**
   * Stored as a plain Object that this class never inspects or casts.
   */
  private Object bokehParam;
  private int mFilterId;
  private int mWatermark;
  private int beautyLevel;
  private int[] beautyLevels;
  private int[][] faces;
  private int faceNum;
  private SizeF mSensorPhysicalSize;
  private long mTimeStamp;
  private TotalCaptureResult mTotalCaptureResult;

  public synchronized byte[] getPreviewData() {
    return this.previewData;
  }

  public synchronized void setPreviewData(byte[] data) {
    this.previewData = data;
  }

  public synchronized byte[] getSourceJpegData() {
    return this.sourceJpegData;
  }

  public synchronized void setSourceJpegData(byte[] data) {
    this.sourceJpegData = data;
  }

  public synchronized void setSourceYuvData(byte[] sourceYuvData) {
    this.sourceYuvData = sourceYuvData;
  }

  public synchronized byte[] getSourceYuvData() {
    return sourceYuvData;
  }

  public synchronized int getSourceWidth() {
    return this.sourceWidth;
  }

  public synchronized void setSourceWidth(int w) {
    this.sourceWidth = w;
  }

  public synchronized int getSourceHeight() {
    return this.sourceHeight;
  }

  public synchronized void setSourceHeight(int h) {
    this.sourceHeight = h;
  }

  public synchronized int getPreviewWidth() {
    return this.previewWidth;
  }

  public synchronized void setPreviewWidth(int w) {
    this.previewWidth = w;
  }

  public synchronized int getPreviewHeight() {
    return this.previewHeight;
  }

  public synchronized void setPreviewHeight(int h) {
    this.previewHeight = h;
  }

  /**
   * Picks its checks by ProductConfig.isSupportBokehPostProcess: when set, previewData and
   * sourceJpegData must be non-null and the preview size non-negative; otherwise only
   * sourceJpegData and the source size count. Example: flag set, JPEG present, preview 640x480 but
   * previewData null gives false.
   */
  public synchronized boolean isComplete() {
    if (ProductConfig.isSupportBokehPostProcess) {
      if (this.previewData == null || this.sourceJpegData == null || this.previewWidth < 0
          || this.previewHeight < 0) {
        return false;
      }
    } else {
      if (this.sourceJpegData == null || this.sourceWidth < 0 || this.sourceHeight < 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * From here on the accessors are plain field reads and writes with no synchronized modifier.
   */
  public int getCaptureOrientation() {
    return mCaptureOrientation;
  }

  public void setCaptureOrientation(int mRotate) {
    this.mCaptureOrientation = mRotate;
  }

  public void setBokehParam(Object bokehParam) {
    this.bokehParam = bokehParam;
  }

  public Object getBokehParam() {
    return bokehParam;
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

  public void setBeautyLevel(int level) {
    this.beautyLevel = level;
  }

  public int[] getBeautyLevels() {
    return beautyLevels;
  }

  public void setBeautyLevels(int[] levels) {
    this.beautyLevels = levels;
  }

  public int[][] getFaces() {
    return faces;
  }

  /**
   * The array is kept as given; nothing here ties faceNum to its length.
   */
  public void setFaces(int[][] faces) {
    this.faces = faces;
  }

  public int getFaceNum() {
    return faceNum;
  }

  public void setFaceNum(int faceNum) {
    this.faceNum = faceNum;
  }

  public void setSensorPhysicalSize(SizeF size) {
    this.mSensorPhysicalSize = size;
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

  public TotalCaptureResult getTotalCaptureResult() {
    return mTotalCaptureResult;
  }

  public void setTotalCaptureResult(TotalCaptureResult result) {
    this.mTotalCaptureResult = result;
  }
}
