/*
 * Holds everything one capture needs before and during post-processing: fixed rotation, mirror,
 * filter and session id from construction, plus camera images and CaptureResult metadata gathered
 * up to expected counts. addImage and addCaptureResults append under the object lock and discard
 * extras with a warning. isDataReady and isThumbnailReadyUpdate compare the gathered sizes against
 * those counts to decide when processing or a thumbnail update may begin. Preview frames go to a
 * separate unbounded blocking queue. The remaining members are setters and getters that carry
 * per-capture parameters, intermediate images, thumbnails and the storage packet between the
 * stages that handle the task.
 */
package com.taltato.camera.captureUtil;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.util.SizeF;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.common.ImageBuffer;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PostProcessTask {
    private static final String TAG = "PostProcessTask";
    /**
     * Static, so one value is shared by every task in the process; it is separate from the
     * per-task mUltraHdrDisabled flag.
     */
    private static boolean ultraHdrOn = false;
    public Location mLocation;
    public int captureType;
    public boolean colorSpaceP3 = false;
    /**
     * Volatile so a write from one thread is seen by readers on other threads without taking the
     * object lock.
     */
    public volatile boolean fastThumbnail = false;
    private final String mSessionId;
    private final IModuleReference mReference;
    private final int mRotation;
    private final boolean mMirror;
    private final int mFilterId;
    private final List<Integer> mSubTasks;
    private final List<ImageBuffer> mImages;
    private final List<CaptureResult> mCaptureResults;
    private final BlockingQueue<ImageBuffer> mPreviewImages;
    /**
     * Expected image and metadata counts; addImage and addCaptureResults stop storing once these
     * are reached, and the readiness checks compare against them.
     */
    private int mInputImgCount;
    private int mInputMetaCount;
    /**
     * Debug JPEGs keyed by image position; a plain HashMap, so getDebugJpeg and removeDebugJpeg
     * return null for a position never put.
     */
    private final Map<Integer, JpegData> mDebugJpegMap;
    /**
     * Accumulates description parts joined by underscores through addDesc.
     */
    public StringBuilder mDesc;
    private boolean mManualCaptureTask = false;
    private CapturePostProcessingCenter.PostProcessCallback mPostProcessCallback = null;
    private Bitmap mThumb;
    private JpegData mThumbJpeg;
    private ImageBuffer mTuningImage;
    /**
     * When true, isDataReady also waits until a tuning image has been set.
     */
    private boolean mNeedTuningImage;

    /**
     * Wall-clock milliseconds taken when the task is constructed.
     */
    private long mTimestamp;

    private int cameraType;
    private int captureOrientation;
    private StoragePacket mPacket;

    public ImageBuffer getTuningImage() {
        return mTuningImage;
    }

    public void setTuningImage(ImageBuffer tuningImage) {
        mTuningImage = tuningImage;
    }

    public boolean isNeedTuningImage() {
        return mNeedTuningImage;
    }

    public void setNeedTuningImage(boolean needTuningImage) {
        mNeedTuningImage = needTuningImage;
    }

    public void setResultImageBuffer(ImageBuffer resultImageBuffer) {
        this.resultImageBuffer = resultImageBuffer;
    }

    public ImageBuffer getResultImageBuffer() {
        return resultImageBuffer;
    }

    private ImageBuffer resultImageBuffer;


    public int getCaptureWidth() {
        return captureWidth;
    }

    public int getCaptureHeight() {
        return captureHeight;
    }

    private int captureWidth;
    private int captureHeight;

    private boolean captureResult = false;

    @Override
    public String toString() {
        return "PostProcessTask{" +
                "mSessionId='" + mSessionId + '\'' +
                ", mPacket=" + mPacket +
                '}';
    }

    public void setCaptureResult(boolean result) {
        this.captureResult = result;
    }

    public boolean getCaptureResult() {
        return captureResult;
    }

    public void setCaptureType(int type) {
        this.captureType = type;
    }

    public int getCaptureType() {
        return captureType;
    }

    public void setCaptureSize(int width, int height) {
        this.captureWidth = width;
        this.captureHeight = height;
    }

    private MakerNote mMakerNote;
    private int mWaterMarkStatus;
    private int mFrtFaceLevel;
    private int mFrtHairLevel;
    private int mDehazeLevel;

    private Rect mSensorRect;

    private boolean mDebugMode;
    private volatile boolean mCaptureFailed;
    private int upScaleWidth;
    private int upScaleHeight;
    private SizeF mSensorPhysicalSize;

    private int[] beautyLevels;

    private float zoomRatio = 1f;

    /**
     * With the default of 0 and FIXED_IMAGE_NUM mode, any image count satisfies the check, so the
     * thumbnail is ready at once.
     */
    private int fixedImageForThumbnailUpdate = 0;

    private long mOverrideShutterSpeed;
    private int mOverrrideIso;

    private boolean mUltraHdrDisabled;
    private int portraitLevel;

    /**
     * Selects which condition isThumbnailReadyUpdate uses to decide a thumbnail can be produced.
     */
    public enum THUMBNAIL_UPDATE_MODE {
        FULL_IMAGE_META,
        ONLY_IMAGE,
        ZERO_SHUTTER,
        FIXED_IMAGE_NUM
    }

    /**
     * ZERO_SHUTTER is ready unconditionally, ONLY_IMAGE ignores metadata and the tuning image, and
     * FIXED_IMAGE_NUM uses its own threshold. FULL_IMAGE_META, and a null mode since every
     * comparison fails, fall through to isDataReady. Example: with 4 expected images, a fixed
     * threshold of 2 and two images stored, FIXED_IMAGE_NUM returns true while ONLY_IMAGE returns
     * false.
     */
    public synchronized boolean isThumbnailReadyUpdate(THUMBNAIL_UPDATE_MODE mode) {
        if (mode == THUMBNAIL_UPDATE_MODE.ZERO_SHUTTER) {
            return true;
        } else if (mode == THUMBNAIL_UPDATE_MODE.ONLY_IMAGE) {
            return mImages.size() < mInputImgCount ? false : true;
        } else if (mode == THUMBNAIL_UPDATE_MODE.FIXED_IMAGE_NUM) {
            return mImages.size() < fixedImageForThumbnailUpdate ? false : true;
        }

        return isDataReady();
    }

    public synchronized int getImageSize() {
        return mImages.size();
    }

    public PostProcessTask(IModuleReference reference, String sessionId,
                           int rotation, boolean mirror, int filterId) {
        // Defaults to expecting one image and one CaptureResult.
        this(reference, sessionId, rotation, mirror, filterId, 1, 1);
    }

    public PostProcessTask(IModuleReference reference, String sessionId,
                           int rotation, boolean mirror, int filterId, int inputImgCount,
                           int inputMetaCount) {
        mSessionId = sessionId;
        mReference = reference;
        mRotation = rotation;
        mMirror = mirror;
        mFilterId = filterId;
        mInputImgCount = inputImgCount;
        mInputMetaCount = inputMetaCount;
        mSubTasks = new ArrayList<Integer>();
        mImages = new ArrayList<ImageBuffer>();
        mCaptureResults = new ArrayList<CaptureResult>();
        mDebugJpegMap = new HashMap<>();
        mMakerNote = new MakerNote();

        // Unbounded, so put in addPreviewImage never waits for free capacity.
        mPreviewImages = new LinkedBlockingQueue<>();
        mDesc = new StringBuilder();

        mTimestamp = System.currentTimeMillis();
    }

    /**
     * Not synchronized and not bounded; a repeated scene is simply added again.
     */
    public void addTask(int scene) {
        mSubTasks.add(scene);
    }

    /**
     * Stores only up to mInputImgCount images. Example: with a count of 3, a fourth call logs a
     * warning and the image is not kept.
     */
    public synchronized void addImage(ImageBuffer image) {
        if (mImages.size() < mInputImgCount) {
            mImages.add(image);
        } else {
            LogUtil.w(TAG, "Image number has exceeded!");
        }
    }

    /**
     * Same cap as addImage, but against mInputMetaCount; extra results are logged and not kept.
     */
    public synchronized void addCaptureResults(CaptureResult captureResults) {
        if (mCaptureResults.size() < mInputMetaCount) {
            mCaptureResults.add(captureResults);
        } else {
            LogUtil.w(TAG, "Meta number has exceeded!");
        }
    }

    /**
     * Ready only when both counts are met and, if a tuning image is required, one has been set.
     * Because the comparisons use >=, lowering a count with a setter after data arrived still
     * reports ready.
     */
    public synchronized boolean isDataReady() {
        return mImages.size() >= mInputImgCount
                && mCaptureResults.size() >= mInputMetaCount
                && !(mNeedTuningImage && mTuningImage == null);
    }

    /**
     * If the thread is interrupted while putting, the image is not queued and the exception is
     * only logged.
     */
    public void addPreviewImage(ImageBuffer image) {
        try {
            mPreviewImages.put(image);
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "addPreviewImage: ", e);
        }
    }

    public String getSessionId() {
        return mSessionId;
    }

    public int getRotation() {
        return mRotation;
    }

    public boolean isMirror() {
        return mMirror;
    }

    public int getFilterId() {
        return mFilterId;
    }

    /**
     * Returns the live list, so callers see and can change the task's own sub-task entries.
     */
    public List<Integer> getSubTasks() {
        return mSubTasks;
    }

    /**
     * Returns the live list that addImage fills, not a copy.
     */
    public List<ImageBuffer> getImages() {
        return mImages;
    }

    public List<CaptureResult> getCaptureResults() {
        return mCaptureResults;
    }

    public int getInputImgCount() {
        return mInputImgCount;
    }

    public int getInputMetaCount() {
        return mInputMetaCount;
    }

    public BlockingQueue<ImageBuffer> getPreviewImages() {
        return mPreviewImages;
    }

    public void setPostProcessCallback(CapturePostProcessingCenter.
                                               PostProcessCallback PostProcessCallback) {
        mPostProcessCallback = PostProcessCallback;
    }

    public CapturePostProcessingCenter.PostProcessCallback getPostProcessCallback() {
        return mPostProcessCallback;
    }

    public void setThumb(Bitmap thumb, JpegData thumbJpeg) {
        mThumb = thumb;
        mThumbJpeg = thumbJpeg;
    }

    public Bitmap getThumb() {
        return mThumb;
    }

    public JpegData getThumbJpeg() {
        return mThumbJpeg;
    }

    public StringBuilder getDesc() {
        return mDesc;
    }

    /**
     * The underscore goes only between parts. Example: "hdr" then "night" gives "hdr_night". If an
     * empty string is added first, the length stays 0, so the next part gets no leading
     * underscore.
     */
    public void addDesc(String desc) {
        if (mDesc.length() != 0) {
            mDesc.append("_");
        }
        mDesc.append(desc);
    }

    /**
     * Same joining rule as the String overload, appending the builder's current contents.
     */
    public void addDesc(StringBuilder desc) {
        if (mDesc.length() != 0) {
            mDesc.append("_");
        }
        mDesc.append(desc);
    }

    public StoragePacket getPacket() {
        return mPacket;
    }

    public void setPacket(StoragePacket packet) {
        mPacket = packet;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public int getCameraType() {
        return cameraType;
    }

    public void setCaptureOrientation(int orientation) {
        this.captureOrientation = orientation;
    }

    public int getCaptureOrientation() {
        return captureOrientation;
    }

    public JpegData getDebugJpeg(int imgPos) {
        return mDebugJpegMap.get(imgPos);
    }

    /**
     * Removes and returns the entry for this position, or null if there was none.
     */
    public JpegData removeDebugJpeg(int imgPos) {
        return mDebugJpegMap.remove(imgPos);
    }

    public MakerNote getMakerNote() {
        return mMakerNote;
    }

    public void setWaterMarkStatus(int watermarkStatus) {
        this.mWaterMarkStatus = watermarkStatus;
    }

    public int getWaterMarkStatus() {
        return mWaterMarkStatus;
    }

    public void setFrtParam(int faceLevel, int hairLevel) {
        mFrtFaceLevel = faceLevel;
        mFrtHairLevel = hairLevel;
    }

    public int getFrtFaceLevel() {
        return mFrtFaceLevel;
    }

    public int getFrtHairLevel() {
        return mFrtHairLevel;
    }

    public void setDehazeParam(int level) {
        mDehazeLevel = level;
    }

    public int getDehazeLevel() {
        return mDehazeLevel;
    }

    /**
     * Changes the threshold used by addImage and the readiness checks. Images already stored
     * beyond a lower count stay in the list.
     */
    public void setInputImgCount(int inputImgCount) {
        mInputImgCount = inputImgCount;
    }

    /**
     * Changes the metadata threshold in the same way, without removing results already stored.
     */
    public void setInputMetaCount(int inputMetaCount) {
        mInputMetaCount = inputMetaCount;
    }

    public void setSensorRect(Rect sensorRect) {
        mSensorRect = sensorRect;
    }

    public Rect getSensorRect() {
        return mSensorRect;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    /**
     * A second put for the same position replaces the earlier JPEG.
     */
    public void putDebugJpegMap(int imgPos, JpegData jpegData) {
        mDebugJpegMap.put(imgPos, jpegData);
    }

    public IModuleReference getReference() {
        return mReference;
    }

    /**
     * Volatile field, so a failure flagged on one thread is visible to threads polling
     * isCaptureFailed.
     */
    public void setCaptureFailed(boolean failed) {
        mCaptureFailed = failed;
    }

    public boolean isCaptureFailed() {
        return mCaptureFailed;
    }

    public void setUpScaleWidth(int upScaleWidth) {
        this.upScaleWidth = upScaleWidth;
    }

    public void setUpScaleHeight(int upScaleHeight) {
        this.upScaleHeight = upScaleHeight;
    }

    public int getUpScaleWidth() {
        return upScaleWidth;
    }

    public int getUpScaleHeight() {
        return upScaleHeight;
    }

    public void setSensorPhysicalSize(SizeF sensorPhysicalSize) {
        this.mSensorPhysicalSize = sensorPhysicalSize;
    }

    public SizeF getSensorPhysicalSize() {
        return mSensorPhysicalSize;
    }

    public void setBeautyLevels(int[] beautyLevels) {
        this.beautyLevels = beautyLevels;
    }

    public int[] getBeautyLevels() {
        return this.beautyLevels;
    }

    /**
     * Defaults to 1 when never set.
     */
    public void setZoomRatio(float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }

    public int getFixedImageForThumbnailUpdate() {
        return fixedImageForThumbnailUpdate;
    }

    public void setFixedImageForThumbnailUpdate(int fixedImageForThumbnailUpdate) {
        this.fixedImageForThumbnailUpdate = fixedImageForThumbnailUpdate;
    }

    public void setOverrideIso(int iso) {
        this.mOverrrideIso = iso;
    }

    public int getOverrideIso() {
        return this.mOverrrideIso;
    }

    public void setOverrideShutterSpeed(long shutterSpeed) {
        this.mOverrideShutterSpeed = shutterSpeed;
    }

    public long getOverrideShutterSpeed() {
        return this.mOverrideShutterSpeed;
    }

    public void setManualCaptureTask(boolean manualCaptureMode) {
        this.mManualCaptureTask = manualCaptureMode;
    }

    public boolean isManualCaptureTask() {
        return this.mManualCaptureTask;
    }

    public boolean isUltraHdrDisabled() {
        return mUltraHdrDisabled;
    }

    public void setUltraHdrDisabled(boolean disabled) {
        mUltraHdrDisabled = disabled;
    }

    public static boolean isUltraHdrOn() {
        return ultraHdrOn;
    }

    /**
     * Changes the shared static flag for all tasks and logs the new value.
     */
    public static void setUltraHdrOn(boolean on) {
        ultraHdrOn = on;
        LogUtil.d(TAG, "ultraHdrOn:" + ultraHdrOn);
    }

    public void setPortraitLevel(int level) {
        portraitLevel = level;
    }

    public int getPortraitLevel() {
        return portraitLevel;
    }

    private int mNight;

    private YuvImage hdrImage;
    private int hdrOrientation;

    /**
     * Stores the orientation together with the HDR image so the two are always set in one call.
     */
    public void setHdrImage(YuvImage image, int orientation) {
        hdrImage = image;
        hdrOrientation = orientation;
    }

    public YuvImage getHdrImage() {
        return hdrImage;
    }

    private YuvImage sdrImage;

    public int getHdrOrientation() {
        return hdrOrientation;
    }

    public void setSdrImage(YuvImage image) {
        sdrImage = image;
    }

    public YuvImage getSdrImage() {
        return sdrImage;
    }

    public void setNight(int level) {
        mNight = level;
    }

    public int getNight() {
        return mNight;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
