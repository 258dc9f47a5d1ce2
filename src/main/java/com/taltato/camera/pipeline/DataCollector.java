/*
 * Gathers what one capture needs into lists capped by counts fixed at construction: primary and
 * slaver image buffers, their TotalCaptureResults, and optional tuning images. InnerListener
 * supplies the camera capture callback and image-available listeners that feed the add methods,
 * and each accepted add re-runs the completion check. Once complete, a collector that is not
 * special sorts its results by frame number and reorders its images to match, then hands itself to
 * the registered listener. Extra carries per-capture metadata such as orientation, mirroring and
 * sensor geometry, and is filled through an ExtraBuilder bound to it.
 */
package com.taltato.camera.pipeline;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.util.Size;
import android.util.SizeF;

import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.camera.pipeline.ncf.mtk.NcfSTRawHdrNode;
import com.taltato.camera.pipeline.ncf.qcom.NcfRawHdrNode;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Its lists are plain ArrayLists, and the getters return them by reference, so a consumer sees and
 * can change the collector's own storage.
 */
public class DataCollector {

    private static final String TAG = "DataCollector";

    public interface OnDataCollectCompletedListener {
        void onCollected(DataCollector collector);
    }

    /**
     * The constructor is private, so only the owning DataCollector creates it, and it routes every
     * callback into that one collector.
     */
    public static class InnerListener {
        private final DataCollector mCollector;

        private InnerListener(DataCollector collector) {
            mCollector = collector;
        }

        /**
         * Each call returns a new callback object. Only completed results are forwarded, and they
         * go to the primary result list, never to the slaver list.
         */
        public CameraCaptureSession.CaptureCallback getCaptureCallback() {
            return new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    mCollector.addTotalCaptureResult(result);
                }
            };
        }


        /**
         * The listener's second argument is ignored. Each notification pulls one image from the
         * provider, wraps it, and offers it to the primary image list, where addImage enforces the
         * cap.
         */
        public ImageCapture.OnImageAvailableListener getInputImageListener() {

            return (provider, value) -> {
                final ImageReaderReference.ImageReference ref = provider.acquireNextImage();
                if (ref != null) {
                    ImageBuffer imageBuffer = new ImageBuffer(ref);
                    mCollector.addImage(imageBuffer);
                } else {
                    LogUtil.e(TAG, "getInputImageListener ref is null");
                }
            };
        }

        /**
         * This works like the input listener but feeds the tuning list, whose cap is mTuningCount
         * rather than the primary image count.
         */
        public ImageCapture.OnImageAvailableListener getTuningImageListener() {

            return (provider, value) -> {
                final ImageReaderReference.ImageReference ref = provider.acquireNextImage();
                if (ref != null) {
                    ImageBuffer imageBuffer = new ImageBuffer(ref);
                    mCollector.addTuningImage(imageBuffer);
                } else {
                    LogUtil.e(TAG, "getTuningImageListener ref is null");
                }
            };
        }
    }

    private final InnerListener mInnerListener;
    private final int mImageCount;
    private final int mSlaverImageCount;
    private final int mTotalCaptureCount;
    private final int mSlaverResultCount;
    /**
     * This flag makes tuning images part of the completion condition and sets the starting tuning
     * count.
     */
    private final boolean isNeedTuningImage;
    /**
     * When true, checkCollectComplete skips resortInput, so buffers stay in arrival order.
     */
    private final boolean mSpecial;
    /**
     * This field is mutable, unlike the other counts. It starts at 1 or 0 depending on
     * isNeedTuningImage and can be changed later through setTuningCount.
     */
    private int mTuningCount;
    private final List<ImageBuffer> mImage = new ArrayList<>();
    private final List<ImageBuffer> mSlaverImage = new ArrayList<>();
    private final List<TotalCaptureResult> mTotalCaptureResult = new ArrayList<>();
    private final List<TotalCaptureResult> mSlaverTotalCaptureResult = new ArrayList<>();
    private final List<ImageBuffer> mTuningImage = new ArrayList<>();
    /**
     * This is set only by clearRef. Once it is set, isCollectCompleted reports true whatever the
     * list sizes are.
     */
    private boolean isClosed;
    private OfflineHandler mHandler;
    private OnDataCollectCompletedListener mCollectCompletedListener;
    private Extra mExtra = new Extra();

    /**
     * Each setter writes straight into the wrapped Extra and returns this, so calls can be
     * chained. build returns that same instance rather than a copy.
     */
    public static class ExtraBuilder {

        final Extra mExtra;

        public ExtraBuilder() {
            mExtra = new Extra();
        }

        /**
         * This wraps an existing Extra so that setters change it in place. Extra uses this form to
         * create the builder bound to itself.
         */
        public ExtraBuilder(Extra extra) {
            mExtra = extra;
        }

        public ExtraBuilder setCameraId(int camId) {
            mExtra.mCamId = camId;
            return this;
        }

        public ExtraBuilder setDisplayOri(int displayOri) {
            mExtra.mDisplayOri = displayOri;
            return this;
        }

        public ExtraBuilder setSensorRect(Rect sensorRect) {
            mExtra.mSensorRect = sensorRect;
            return this;
        }

        public ExtraBuilder setSensorPhysicSize(SizeF sensorPhysicSize) {
            mExtra.mSensorPhysicSize = sensorPhysicSize;
            return this;
        }

        public ExtraBuilder setLocation(Location location) {
            mExtra.mLocation = location;
            return this;
        }

        public ExtraBuilder setScreenFlashing(boolean screenFlashing) {
            mExtra.isScreenFlashing = screenFlashing;
            return this;
        }

        public ExtraBuilder setRawFormat(int rawFormat) {
            mExtra.mRawFormat = rawFormat;
            return this;
        }

        /**
         * This sets both the resettable mirror flag and its prime copy, so the prime value
         * survives a later isMirrorAndReset.
         */
        public ExtraBuilder setMirror(boolean mirror) {
            mExtra.isMirror = mirror;
            mExtra.isPrimeMirror = mirror;
            return this;
        }


        public ExtraBuilder setZoomRatio(float zoomRatio) {
            mExtra.mZoomRatio = zoomRatio;
            return this;
        }

        public ExtraBuilder setBeginBokehLevel(int beginBokehLevel) {
            mExtra.beginBokehLevel = beginBokehLevel;
            return this;
        }

        public ExtraBuilder setAsdType(int asdType) {
            mExtra.mAsdType = asdType;
            return this;
        }

        public ExtraBuilder setCameraType(int type) {
            mExtra.mCamType = type;
            return this;
        }

        public ExtraBuilder setPreviewSize(Size previewSize) {
            mExtra.mPreviewSize = previewSize;
            return this;
        }

        /**
         * This sets both the resettable orientation and its prime copy. For example, after
         * setCaptureOri(90) and getCaptureOriAndReset(), getCaptureOri gives 0 while
         * getPrimeCaptureOri still gives 90.
         */
        public ExtraBuilder setCaptureOri(int captureOri) {
            mExtra.mCaptureOri = captureOri;
            mExtra.mPrimeCaptureOri = captureOri;
            return this;
        }

        public ExtraBuilder setCaptureHolder(CaptureHolder holder) {
            mExtra.mCaptureHolder = holder;
            return this;
        }

        public ExtraBuilder setSessionType(int sessionType) {
            mExtra.mSessionType = sessionType;
            return this;
        }

        public ExtraBuilder setIsNeedUpScale(boolean need) {
            mExtra.isNeedUpScale = need;
            return this;
        }

        public Extra build() {
            return mExtra;
        }
    }

    /**
     * This holds per-capture metadata. Unset int and float fields read as 0, reference fields as
     * null, and flags as false, except the session type, which has its own default.
     */
    public static class Extra {
        private int mCamId;
        private int mCamType;
        private float mZoomRatio;
        private int beginBokehLevel;
        private int mAsdType;
        private CaptureHolder mCaptureHolder;
        /**
         * Each Extra owns a builder bound to itself, which DataCollector.getExtraBuilder hands
         * out. A builder obtained before setExtra replaces the Extra keeps writing to the old one.
         */
        private final ExtraBuilder mExtraBuilder = new ExtraBuilder(this);
        private int mCaptureOri;
        private int mPrimeCaptureOri;
        private int mDisplayOri;
        private boolean isMirror;
        private boolean isPrimeMirror;
        private Rect mSensorRect;
        private SizeF mSensorPhysicSize;
        private Location mLocation;
        private boolean isScreenFlashing;
        private int mRawFormat;
        private Size mPreviewSize;
        private int mSessionType = 36874;
        /**
         * Each Extra starts with its own fresh HDR info objects. The getters return these held
         * instances, so callers fill them in place.
         */
        private NcfSTRawHdrNode.STRawHDRInfo mStRawHDRInfo = new NcfSTRawHdrNode.STRawHDRInfo();
        private NcfRawHdrNode.RawHDRInfo mRawHDRInfo = new NcfRawHdrNode.RawHDRInfo();
        private boolean isNeedUpScale = false;

        @Override
        public String toString() {
            return "Extra{" +
                    "mCamId=" + mCamId +
                    ", mCaptureHolder=" + mCaptureHolder +
                    ", mDisplayOri=" + mDisplayOri +
                    ", mCaptureOri=" + mCaptureOri +
                    ", mSensorRect=" + mSensorRect +
                    ", mSensorPhysicSize=" + mSensorPhysicSize +
                    ", mLocation=" + mLocation +
                    ", isScreenFlashing=" + isScreenFlashing +
                    ", mRawFormat=" + mRawFormat +
                    ", isMirror=" + isMirror +
                    ", mPreviewSize=" + mPreviewSize +
                    ", mSessionType=" + mSessionType +
                    ", isNeedUpScale=" + isNeedUpScale +
                    ", mAsdType=" + mAsdType +
                    '}';
        }

        public int getCameraId() {
            return mCamId;
        }

        public int getCameraType() {
            return mCamType;
        }


        public float getZoomRatio() {
            return mZoomRatio;
        }

        public int getBeginBokehLevel() {
            return beginBokehLevel;
        }

        public int getAsdType() {
            return mAsdType;
        }

        public int getCaptureOri() {
            return mCaptureOri;
        }

        /**
         * This returns the current orientation and zeroes it, so a second call returns 0 until the
         * value is set again. The prime orientation is left unchanged.
         */
        public int getCaptureOriAndReset() {
            int captureOri = mCaptureOri;
            mCaptureOri = 0;
            return captureOri;
        }

        public int getPrimeCaptureOri() {
            return mPrimeCaptureOri;
        }

        public int getDisplayOri() {
            return mDisplayOri;
        }

        public boolean isMirror() {
            return isMirror;
        }

        /**
         * This returns the mirror flag and clears it. isPrimeMirror keeps the value that setMirror
         * last wrote.
         */
        public boolean isMirrorAndReset() {
            boolean mirror = isMirror;
            isMirror = false;
            return mirror;
        }

        public boolean isPrimeMirror() {
            return isPrimeMirror;
        }

        public Rect getSensorRect() {
            return mSensorRect;
        }

        public SizeF getSensorPhysicSize() {
            return mSensorPhysicSize;
        }

        public Location getLocation() {
            return mLocation;
        }

        public boolean isScreenFlashing() {
            return isScreenFlashing;
        }

        public int getRawFormat() {
            return mRawFormat;
        }

        public CaptureHolder getCaptureHolder() {
            return mCaptureHolder;
        }

        public Size getPreviewSize() {
            return mPreviewSize;
        }

        public int getSessionType() {
            return mSessionType;
        }

        public NcfSTRawHdrNode.STRawHDRInfo getStRawHdrInfo() {
            return mStRawHDRInfo;
        }

        public NcfRawHdrNode.RawHDRInfo getRawHdrInfo() {
            return mRawHDRInfo;
        }

        public boolean getIsNeedUpScale() {
            return isNeedUpScale;
        }

        /**
         * This copies field values into a new Extra, and that Extra gets its own builder.
         * Reference fields such as location, sensor rect, sizes and capture holder are shared, not
         * cloned. The session type, upscale flag and both HDR info objects are not copied, so the
         * new Extra keeps its own defaults for them.
         */
        public Extra copy() {
            Extra extra = new Extra();
            extra.isMirror = isMirror;
            extra.isPrimeMirror = isPrimeMirror;
            extra.isScreenFlashing = isScreenFlashing;
            extra.mCamId = mCamId;
            extra.mCaptureOri = mCaptureOri;
            extra.mPrimeCaptureOri = mPrimeCaptureOri;
            extra.mAsdType = mAsdType;
            extra.mDisplayOri = mDisplayOri;
            extra.mLocation = mLocation;
            extra.mPreviewSize = mPreviewSize;
            extra.mRawFormat = mRawFormat;
            extra.mSensorPhysicSize = mSensorPhysicSize;
            extra.mCamType = mCamType;
            extra.mSensorRect = mSensorRect;
            extra.mZoomRatio = mZoomRatio;
            extra.beginBokehLevel = beginBokehLevel;
            extra.mCaptureHolder = mCaptureHolder;
            return extra;
        }
    }

    /**
     * After this replacement, getExtra and getExtraBuilder refer to the new Extra. Builders handed
     * out earlier still point at the previous one.
     */
    public void setExtra(Extra extra) {
        mExtra = extra;
    }

    /**
     * The width and height come from the first primary image, so at least one image must already
     * have been collected. On an empty list, get(0) throws IndexOutOfBoundsException.
     */
    public int getWidth() {
        return mImage.get(0).getWidth();
    }

    public int getHeight() {
        return mImage.get(0).getHeight();
    }

    public void setHandler(OfflineHandler handler) {
        mHandler = handler;
    }

    public void setCollectCompletedListener(OnDataCollectCompletedListener collectCompletedListener) {
        mCollectCompletedListener = collectCompletedListener;
    }

    /**
     * The check requires primary images, slaver images and primary results to reach their counts,
     * plus tuning images only when they are needed. Slaver results play no part. For example, with
     * 3 images, 3 results and tuning count 1, it is true only after the third image, third result
     * and first tuning image.
     */
    public boolean isCollectCompleted() {
        return isClosed || (mImage.size() >= mImageCount && mSlaverImage.size() >= mSlaverImageCount
                && mTotalCaptureResult.size() >= mTotalCaptureCount
                && (!isNeedTuningImage || mTuningImage.size() >= mTuningCount));
    }

    public List<TotalCaptureResult> getTotalCaptureResult() {
        return mTotalCaptureResult;
    }

    public List<TotalCaptureResult> getSlaverTotalCaptureResult() {
        return mSlaverTotalCaptureResult;
    }

    public OfflineHandler getHandler() {
        return mHandler;
    }

    public List<ImageBuffer> getTuningImageBuffer() {
        return mTuningImage;
    }

    public List<ImageBuffer> getImageBuffer() {
        return mImage;
    }

    public boolean isNeedTuningImage() {
        return isNeedTuningImage;
    }

    public List<ImageBuffer> getSlaverImageBuffer() {
        return mSlaverImage;
    }

    /**
     * Changing the count does not re-run the completion check. The new value takes effect at the
     * next accepted add or the next isCollectCompleted call.
     */
    public void setTuningCount(int count) {
        mTuningCount = count;
        LogUtil.i(TAG, "setTuningCount: " + count);
    }

    public int getTuningCount() {
        return mTuningCount;
    }

    /**
     * This is the shortest constructor. It expects as many results as images, needs tuning images
     * only when ProductConfig.isMTK is true, sets no handler, and, through the chain below, gets
     * zero slaver counts and is not special.
     */
    public DataCollector(int imageCount) {
        this(imageCount, imageCount, ProductConfig.isMTK, null);
    }

    /**
     * This delegates with zero slaver images and zero slaver results.
     */
    public DataCollector(int imageCount, int captureCount, boolean isNeedTuningImage, OfflineHandler handler) {
        this(imageCount, 0, captureCount, 0, isNeedTuningImage, handler);
    }

    /**
     * This form passes slaverImageCount as the slaver result count as well.
     */
    public DataCollector(int imageCount, int slaverImageCount, int captureCount, boolean isNeedTuningImage, OfflineHandler handler, boolean isSpecial) {
        this(imageCount, slaverImageCount, captureCount, slaverImageCount, isNeedTuningImage, handler, isSpecial);
    }

    // slaverResultCount is not used; the slaver result count follows slaverImageCount
    public DataCollector(int imageCount, int slaverImageCount, int captureCount, int slaverResultCount, boolean isNeedTuningImage, OfflineHandler handler) {
        this(imageCount, slaverImageCount, captureCount, isNeedTuningImage, handler, false);
    }

    /**
     * All delegating constructors end here. It fixes the caps, derives the starting tuning count
     * (1 if tuning images are needed, else 0), and creates the single InnerListener.
     */
    public DataCollector(int imageCount, int slaverImageCount, int captureCount, int slaverResultCount, boolean isNeedTuningImage, OfflineHandler handler, boolean isSpecial) {
        mImageCount = imageCount;
        mSlaverImageCount = slaverImageCount;
        mTotalCaptureCount = captureCount;
        mSlaverResultCount = slaverResultCount;
        this.isNeedTuningImage = isNeedTuningImage;
        mTuningCount = isNeedTuningImage ? 1 : 0;
        mSpecial = isSpecial;
        mHandler = handler;
        mInnerListener = new InnerListener(this);
    }

    /**
     * Buffers beyond mImageCount are not stored. The overflow is logged with a Throwable so that
     * the stack of the extra caller is recorded.
     */
    public void addImage(ImageBuffer buffer) {
        if (mImage.size() < mImageCount) {
            mImage.add(buffer);
            LogUtil.i(TAG, "addImage: [" + mImage.size() + "/" + mImageCount + "],image" + buffer);
            checkCollectComplete();
        } else {
            LogUtil.e(TAG, "addImage: [" + mImage.size() + "/" + mImageCount + "] already full,image" + buffer, new Throwable());
        }
    }

    /**
     * This follows the same cap-and-log pattern as addImage, using the slaver image count.
     */
    public void addSlaverImage(ImageBuffer buffer) {
        if (mSlaverImage.size() < mSlaverImageCount) {
            mSlaverImage.add(buffer);
            LogUtil.i(TAG, "addSlaverImage: [" + mSlaverImage.size() + "/" + mSlaverImageCount + "], image" + buffer);
            checkCollectComplete();
        } else {
            LogUtil.e(TAG, "addSlaverImage: [" + mSlaverImage.size() + "/" + mSlaverImageCount + "] already full,image" + buffer, new Throwable());
        }
    }

    /**
     * A result is accepted only while the list is below mTotalCaptureCount. Each accepted result
     * may complete the collection and trigger sorting and the listener.
     */
    public void addTotalCaptureResult(TotalCaptureResult totalCaptureResult) {
        if (mTotalCaptureResult.size() < mTotalCaptureCount) {
            mTotalCaptureResult.add(totalCaptureResult);
            LogUtil.i(TAG, "addTotalCaptureResult: [" + mTotalCaptureResult.size() + "/" + mImageCount + "],image" + totalCaptureResult);
            checkCollectComplete();
        } else {
            LogUtil.i(TAG, "addTotalCaptureResult: [" + mTotalCaptureResult.size() + "/" + mImageCount + "] already full,image" + totalCaptureResult, new Throwable());
        }
    }

    /**
     * This is capped by mSlaverResultCount. The completion check runs after each accepted result,
     * so a slaver result arriving once every other count is met notifies the listener again.
     */
    public void addSlaverTotalCaptureResult(TotalCaptureResult captureResult) {
        if (mSlaverTotalCaptureResult.size() < mSlaverResultCount) {
            mSlaverTotalCaptureResult.add(captureResult);
            LogUtil.i(TAG, "addSlaverTotalCaptureResult: [" + mSlaverTotalCaptureResult.size() + "/" + mSlaverResultCount + "], captureResult" + captureResult);
            checkCollectComplete();
        } else {
            LogUtil.i(TAG, "addSlaverTotalCaptureResult: [" + mSlaverTotalCaptureResult.size() + "/" + mSlaverResultCount + "] already full,image" + captureResult, new Throwable());
        }
    }

    /**
     * The cap is read at call time, so raising it with setTuningCount lets more tuning images in.
     */
    public void addTuningImage(ImageBuffer buffer) {
        if (mTuningImage.size() < mTuningCount) {
            mTuningImage.add(buffer);
            LogUtil.i(TAG, "addTuningImage: [" + mTuningImage.size() + "/" + mTuningCount + "],image" + buffer);
            checkCollectComplete();
        } else {
            LogUtil.i(TAG, "addTuningImage: [" + mTuningImage.size() + "/" + mTuningCount + "] already full,image" + buffer, new Throwable());
        }
    }

    public boolean isClosed() {
        return isClosed;
    }

    /**
     * This marks the collector closed, clears the primary image, tuning and result lists, and
     * drops the handler and listener. The slaver lists are left as they are. Later adds are still
     * stored up to their caps but no longer reach a listener.
     */
    public void clearRef() {
        isClosed = true;
        mImage.clear();
        mTuningImage.clear();
        mTotalCaptureResult.clear();
        mHandler = null;
        mCollectCompletedListener = null;
    }

    /**
     * This runs synchronously inside whichever add accepted a buffer. Sorting happens before the
     * listener is called, so the listener sees the ordered lists.
     */
    private void checkCollectComplete() {
        if (isCollectCompleted()) {
            if (!mSpecial) {
                resortInput();
            }
            if (mCollectCompletedListener != null) {
                mCollectCompletedListener.onCollected(this);
            }
        }
    }

    // Orders results by frame number and images by the matching result's sensor timestamp
    private void resortInput() {
        for (int i = 0; i < mImage.size(); i++) {
            LogUtil.d("SortInput", i + "/" + mImage.size() + " image timeStamp:" + mImage.get(i).getTimestamp() + " format:" + mImage.get(i).getFormat() + " Size: " + mImage.get(i).getWidth() + " * " + mImage.get(i).getHeight());
        }
        for (int i = 0; i < mTotalCaptureResult.size(); i++) {
            int ev = SettingCharacteristics.tryGet(mTotalCaptureResult.get(i), CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            LogUtil.d("SortInput", i + "/" + mTotalCaptureResult.size() + "captureResult timestamp:" + mTotalCaptureResult.get(i).get(CaptureResult.SENSOR_TIMESTAMP) + " ev:" + ev + " FrameNo:" + mTotalCaptureResult.get(i).getFrameNumber());
        }
        for (int i = 0; i < mTuningImage.size(); i++) {
            LogUtil.d("SortInput", i + "/" + mTuningImage.size() + " tuning image timeStamp:" + mTuningImage.get(i).getTimestamp() + " format:" + mTuningImage.get(i).getFormat() + " Size: " + mTuningImage.get(i).getWidth() + " * " + mTuningImage.get(i).getHeight());
        }
        // The results are first put in frame-number order. Then each result's sensor timestamp is
        // mapped to its new index, and a missing timestamp is keyed as 0. If two results share a
        // timestamp, the later index wins.
        mTotalCaptureResult.sort(Comparator.comparing(TotalCaptureResult::getFrameNumber));
        Map<Long, Integer> tempMap = new HashMap<>(mTotalCaptureResult.size());
        for (int i = 0; i < mTotalCaptureResult.size(); i++) {
            tempMap.put(SettingCharacteristics.tryGet(mTotalCaptureResult.get(i), CaptureResult.SENSOR_TIMESTAMP, 0L), i);
        }
        // With NCF simulation enabled, the images keep their arrival order and only the results
        // are sorted.
        if (!ProductConfig.openNCFSimulation) {
            // Each image takes the position of the result with the same timestamp. For example,
            // results for frames 12, 10 and 11 with timestamps 500, 300 and 400 sort to map
            // {300:0, 400:1, 500:2}, so images that arrived as 500, 300, 400 become 300, 400, 500.
            mImage.sort(Comparator.comparing(it -> tempMap.get(it.getTimestamp())));
            mTuningImage.sort(Comparator.comparing(it -> tempMap.get(it.getTimestamp())));
        }
        LogUtil.d("SortInput", "afterResort");
        for (int i = 0; i < mImage.size(); i++) {
            LogUtil.d("SortInput", i + "/" + mImage.size() + " image timeStamp:" + mImage.get(i).getTimestamp() + " format:" + mImage.get(i).getFormat() + " Size: " + mImage.get(i).getWidth() + " * " + mImage.get(i).getHeight());
        }
        for (int i = 0; i < mTotalCaptureResult.size(); i++) {
            int ev = SettingCharacteristics.tryGet(mTotalCaptureResult.get(i), CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            LogUtil.d("SortInput", i + "/" + mTotalCaptureResult.size() + "captureResult timestamp:" + mTotalCaptureResult.get(i).get(CaptureResult.SENSOR_TIMESTAMP) + " ev:" + ev + " FrameNo:" + mTotalCaptureResult.get(i).getFrameNumber());
        }
        for (int i = 0; i < mTuningImage.size(); i++) {
            LogUtil.d("SortInput", i + "/" + mTuningImage.size() + " tuning image timeStamp:" + mTuningImage.get(i).getTimestamp() + " format:" + mTuningImage.get(i).getFormat() + " Size: " + mTuningImage.get(i).getWidth() + " * " + mTuningImage.get(i).getHeight());
        }
    }

    @Override
    public String toString() {
        return "DataCollector{" +
                "mImageCount=" + mImageCount +
                ", mTotalCaptureCount=" + mTotalCaptureCount +
                ", isNeedTuningImage=" + isNeedTuningImage +
                ", mImage=" + mImage.size() +
                ", mTotalCaptureResult=" + mTotalCaptureResult.size() +
                ", mTuningImage=" + mTuningImage +
                ", mHandler=" + mHandler +
                ", mCollectCompletedListener=" + mCollectCompletedListener +
                ", mExtra=" + mExtra +
                '}';
    }

    public InnerListener getInnerListener() {
        return mInnerListener;
    }

    public int getImageCount() {
        return mImageCount;
    }

    /**
     * This returns the builder bound to the current Extra, so its setters change the metadata this
     * collector already holds.
     */
    public ExtraBuilder getExtraBuilder() {
        return mExtra.mExtraBuilder;
    }

    public Extra getExtra() {
        return mExtra;
    }
}
