/*
 * Mutable per-capture record that carries one shot's state through the pipeline. It holds the RAW,
 * YUV and JPEG capture use cases, camera ids, thumbnail bitmaps and JPEG data, a maker note, a
 * description builder, flags and a feature map. Most setters return this so values can be chained
 * when the holder is filled in. Each holder gets a random UUID session id and its creation time as
 * timestamp. setCaptureFailed and peekUpdateThumbRunnable also change state beyond the field their
 * name suggests.
 */
package com.taltato.camera.pipeline;

import android.graphics.Bitmap;
import android.hardware.camera2.CaptureResult;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class CaptureHolder {

    private RawImageCapture mRawImageCapture;

    /**
     * Names in this list make isRestrict return true; a null list restricts nothing.
     */
    private List<IAlgoNode.AlgoName> mRestrictList;

    private YuvImageCapture mYuvImageCapture;

    private JpegImageCapture mJpegImageCapture;

    private int mPhysicalId;

    private int mLogicalCameraId;

    private int mMasterCameraId;

    private int mSlaverCameraId;

    private Bitmap mThumbnailBitmap;

    /**
     * Set through setCaptureFailed, which also discards the thumbnail bitmap and the blurred
     * thumbnail JPEG.
     */
    private boolean mCaptureFailed;

    private CaptureResult mPreviewResult;

    private JpegData mBlurredThumbJpegData;

    private JpegData mThumbJpegData;

    private JpegData mResultJpegData;

    /**
     * Starts as an empty builder so callers can append without creating one, unless setDescBuilder
     * replaces it.
     */
    private StringBuilder mDescBuilder;

    private boolean mShowSteadyToast;

    // 缩略图策略
    private ThumbnailStrategy mThumbnailStrategy = ThumbnailStrategy.NONE;

    /**
     * The strategy and parameter defaults here match the values the constructor assigns again.
     */
    private int mThumbnailParam = 0;

    /**
     * Created in the constructor, so it is non-null until setMakerNote replaces it.
     */
    private MakerNote mMakerNote;

    private boolean mSatisfyUpdateThumbnail;

    private boolean mColorSpaceP3;
    private boolean mWaterMarkOnOrFilter;

    /**
     * Milliseconds since the epoch, taken at construction unless setTimeStamp overrides it.
     */
    private long mTimeStamp;
    private String mSessionId;

    private Bitmap mThumbnailBlurred;

    /**
     * Can be taken once through peekUpdateThumbRunnable, which clears it, or read repeatedly
     * through getUpdateThumbRunnable, which does not.
     */
    private Runnable mUpdateThumbRunnable;
    /**
     * A raw HashMap with no type parameters, so keys and values are not type-checked and callers
     * must cast what they read.
     */
    private HashMap mFeatureMap;

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        this.mSessionId = sessionId;
    }

    public CaptureHolder() {
        mThumbnailStrategy = ThumbnailStrategy.NONE;
        mThumbnailParam = 0;
        // The -1 is overwritten before the constructor returns, so a new holder's timestamp is its
        // creation time in milliseconds.
        mTimeStamp = -1;
        // A fresh random UUID per holder; setSessionId can replace it.
        mSessionId = UUID.randomUUID().toString();
        mMakerNote = new MakerNote();
        mDescBuilder = new StringBuilder();

        this.mTimeStamp = System.currentTimeMillis();
    }

    public CaptureHolder setJpegImageCapture(JpegImageCapture jpegImageCapture) {
        this.mJpegImageCapture = jpegImageCapture;
        return this;
    }

    public RawImageCapture getRawImageCapture() {
        return mRawImageCapture;
    }

    public CaptureHolder setRawImageCapture(RawImageCapture rawImageCapture) {
        this.mRawImageCapture = rawImageCapture;
        return this;
    }

    public void setRestrictList(List<IAlgoNode.AlgoName> list) {
        this.mRestrictList = list;
    }

    /**
     * Returns false when no list has been set, and logs every query under the AlgoPolicy tag.
     */
    public boolean isRestrict(IAlgoNode.AlgoName name) {
        boolean ret = mRestrictList != null && mRestrictList.contains(name);
        LogUtil.d("AlgoPolicy", name + " AlgoName isRestrict:" + ret);
        return ret;
    }

    public YuvImageCapture getYuvImageCapture() {
        return mYuvImageCapture;
    }

    public CaptureHolder setYuvImageCapture(YuvImageCapture yuvImageCapture) {
        this.mYuvImageCapture = yuvImageCapture;
        return this;
    }

    public JpegImageCapture getJpegImageCapture() {
        return mJpegImageCapture;
    }

    public int getPhysicalId() {
        return mPhysicalId;
    }

    public CaptureHolder setPhysicalId(int physicalId) {
        this.mPhysicalId = physicalId;
        return this;
    }

    public int getLogicalCameraId() {
        return mLogicalCameraId;
    }

    public CaptureHolder setLogicalCameraId(int logicalCameraId) {
        this.mLogicalCameraId = logicalCameraId;
        return this;
    }

    public int getMasterCameraId() {
        return mMasterCameraId;
    }

    public int getSlaverCameraId() {
        return mSlaverCameraId;
    }

    public CaptureHolder setMasterCameraId(int masterCameraId) {
        this.mMasterCameraId = masterCameraId;
        return this;
    }

    public CaptureHolder setSlaverCameraId(int slaverCameraId) {
        this.mSlaverCameraId = slaverCameraId;
        return this;
    }

    public Bitmap getThumbnailBitmap() {
        return mThumbnailBitmap;
    }

    public CaptureHolder setThumbnailBitmap(Bitmap thumbnailBitmap) {
        this.mThumbnailBitmap = thumbnailBitmap;
        return this;
    }

    public boolean isCaptureFailed() {
        return mCaptureFailed;
    }

    /**
     * Runs for both true and false. It recycles the current bitmap before dropping it, so any
     * other code still holding that Bitmap can no longer draw it. The blurred thumbnail JPEG is
     * cleared too. The plain thumbnail JPEG, the result JPEG and the blurred Bitmap are kept.
     */
    public CaptureHolder setCaptureFailed(boolean captureFailed) {
        this.mCaptureFailed = captureFailed;
        if (mThumbnailBitmap != null) {
            mThumbnailBitmap.recycle();
        }
        this.mThumbnailBitmap = null;
        this.mBlurredThumbJpegData = null;
        return this;
    }

    public CaptureResult getPreviewResult() {
        return mPreviewResult;
    }

    public CaptureHolder setPreviewResult(CaptureResult previewResult) {
        this.mPreviewResult = previewResult;
        return this;
    }

    public JpegData getBlurredThumbJpegData() {
        return mBlurredThumbJpegData;
    }

    public CaptureHolder setBlurredThumbJpegData(JpegData blurredThumbJpegData) {
        this.mBlurredThumbJpegData = blurredThumbJpegData;
        return this;
    }

    public JpegData getResultJpegData() {
        return mResultJpegData;
    }

    public CaptureHolder setResultJpegData(JpegData resultJpegData) {
        this.mResultJpegData = resultJpegData;
        return this;
    }

    public boolean isShowSteadyToast() {
        return mShowSteadyToast;
    }

    public CaptureHolder setShowSteadyToast(boolean showSteadyToast) {
        this.mShowSteadyToast = showSteadyToast;
        return this;
    }

    public ThumbnailStrategy getThumbnailStrategy() {
        return mThumbnailStrategy;
    }

    public CaptureHolder setThumbnailStrategy(ThumbnailStrategy thumbnailStrategy) {
        this.mThumbnailStrategy = thumbnailStrategy;
        return this;
    }

    public CaptureHolder setThumbnailParam(int param) {
        this.mThumbnailParam = param;
        return this;
    }

    public int getThumbnailParam() {
        return this.mThumbnailParam;
    }

    public MakerNote getMakerNote() {
        return mMakerNote;
    }

    public CaptureHolder setMakerNote(MakerNote makerNote) {
        this.mMakerNote = makerNote;
        return this;
    }

    public StringBuilder getDescBuilder() {
        return mDescBuilder;
    }

    public CaptureHolder setDescBuilder(StringBuilder descBuilder) {
        this.mDescBuilder = descBuilder;
        return this;
    }

    public boolean isSatisfyUpdateThumbnail() {
        return mSatisfyUpdateThumbnail;
    }

    public CaptureHolder setSatisfyUpdateThumbnail(boolean satisfyUpdateThumbnail) {
        this.mSatisfyUpdateThumbnail = satisfyUpdateThumbnail;
        return this;
    }

    public Runnable getUpdateThumbRunnable() {
        return mUpdateThumbRunnable;
    }

    /**
     * Returns the runnable and clears the field, so a second call returns null until a new
     * runnable is set. At most one caller of this method receives a given runnable.
     */
    public Runnable peekUpdateThumbRunnable() {
        Runnable runnable = mUpdateThumbRunnable;
        mUpdateThumbRunnable = null;
        return runnable;
    }

    public CaptureHolder setUpdateThumbRunnable(Runnable updateThumbRunnable) {
        this.mUpdateThumbRunnable = updateThumbRunnable;
        return this;
    }

    /**
     * Separate from the blurred thumbnail JPEG data; setCaptureFailed does not touch this Bitmap.
     */
    public void setThumbnailBlurred(Bitmap blurred) {
        this.mThumbnailBlurred = blurred;
    }

    public Bitmap getThumbnailBlurred() {
        return mThumbnailBlurred;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long stamp) {
        this.mTimeStamp = stamp;
    }

    /**
     * Its getter is getThumbJpegData, not a name matching this setter.
     */
    public void setThumbnailJpegData(JpegData jpegData) {
        mThumbJpegData = jpegData;
    }

    public JpegData getThumbJpegData() {
        return mThumbJpegData;
    }

    /**
     * Unlike most setters here, this one and setWaterMarkOnOrFilter return void and cannot be
     * chained.
     */
    public void setColorSpaceP3(boolean colorSpaceP3) {
        mColorSpaceP3 = colorSpaceP3;
    }
    public void setWaterMarkOnOrFilter(boolean waterMarkOnOrFilter) {
        mWaterMarkOnOrFilter = waterMarkOnOrFilter;
    }
    public boolean getWaterMarkOnOrFilter() {
        return mWaterMarkOnOrFilter;
    }

    public boolean isColorSpaceP3() {
        return mColorSpaceP3;
    }
    public void setFeatureMap(HashMap featureMap) {
        this.mFeatureMap = featureMap;
    }
    public HashMap getFeatureMap() {
        return mFeatureMap;
    }
}
