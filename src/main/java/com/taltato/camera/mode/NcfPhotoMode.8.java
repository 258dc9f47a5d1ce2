package com.taltato.camera.mode;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Rational;
import com.syberix.media.documentscannersdk.FmuiCropDSController;
import com.syberix.media.documentscannersdk.FmuiDSController;
import com.taltato.algolib.llhdrcapture.LowLightHdrUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.mode.motioncapture.MotionCaptureHelper;
import com.taltato.camera.mode.usecase.MMFRawImageCapture;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.media.camera.yuv.YuvUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NcfPhotoMode extends AbstractModeImpl
        implements AudioManager.OnAudioFocusChangeListener {
    protected NightModeHelper mSuperNightHelper;
    protected int mNightCheckDetectScene;
    private int previousSceneType;
    protected HdrDetectionHelper mHdrDetectionHelper;

    private  void applySRCaptureRequest(CaptureRequest.Builder builder,int srMode) {
        try {
            builder.set(SettingCharacteristics.NT_SR_ENABLE, srMode);
        } catch (IllegalArgumentException e) {
            LogUtil.e("NcfPhotoMode", "onShutterButtonClick: NT_SR_ENABLE tag not exist");
        }
    }

    /**
     * The caller's builder is changed in place. After return it holds the last bracket's EV, ZSL
     * off, LLHDR night mode and noise reduction off. BuilderList runs once for the base request
     * and once for each of the three brackets.
     */
    private List<CaptureRequest> buildLLHDRBurstCaptureRequest(CaptureRequest.Builder builder,
                                                               CaptureResult result, int scene) {
        ArrayList<CaptureRequest> list = new ArrayList<>();
        // Every bracket offset is added to this base value, not to the previous frame's. ZSL stays
        // on for the first request only when the user has set no EV shift.
        int compensation = builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, compensation == 0);

        LogUtil.d("NcfPhotoMode",
                "MFNR Touch ev value :" + compensation);
        LogUtil.d("NcfPhotoMode", "LLHDRDebug ZSL Enable :"
                + builder.get(CaptureRequest.CONTROL_ENABLE_ZSL));
        builder.set(CaptureRequest.CONTROL_MODE,CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE,
                CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        MMFRawImageCapture.BuilderList(builder, result, list);
        for (int i = 0; i < 3; i++) {
            Rational step = getCameraCharacteristics().get(
                    CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            int value = compensation;
            if (scene == 2) {
                // This converts an EV offset into compensation steps. With a step of 1/3, an
                // offset of 2 EV becomes 2 * 3 / 1 = 6 steps. Scene 2 takes its offsets from the
                // _uw table.
                value += (LowLightHdrUtil.ev_array_text_uw[i] * step.getDenominator()
                        / step.getNumerator());
            } else {
                value += (LowLightHdrUtil.ev_array_text[i] * step.getDenominator()
                        / step.getNumerator());
            }
            LogUtil.i("NcfPhotoMode", "LLHDR applyRealParameters: , value" + value);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            builder.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY,
                    SettingCharacteristics.NightSceneMode.LLHDR.ordinal());
            SettingCharacteristics.setNoiseReduction(builder, false);
            builder.set(CaptureRequest.CONTROL_MODE,CameraMetadata.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE,
                    CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
            MMFRawImageCapture.BuilderList(builder, result, list);
        }
        return list;
    }

    private final Object sDocScanLock = new Object();
    private final class DecodeHandler extends Handler {
        private boolean isRunnable = true;
        DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!isRunnable) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case 10001: {
                    scanPreviewData();
                    break;
                }
                case 10002: {
                    try {
                        // Cleared first so that any message still queued behind this one is
                        // ignored. quit() also drops pending messages without running them. The
                        // controller is destroyed on this thread, so it cannot overlap a
                        // scanPreviewData running here.
                        isRunnable = false;
                        mHandlerThread.getLooper().quit();
                        mHandlerThread = null;
                        mDSController.destroy();
                        mDSController = null;
                    } catch (Exception e) {
                        LogUtil.e("NcfPhotoMode", "DecodeHandlerThread quit failed");
                    }
                    break;
                }
            }
        }
    }

    private HandlerThread mHandlerThread;
    private DecodeHandler mDecodeHandler;

    private final QuickVideoHandler mVideoHandler;

    private volatile boolean mRecording;
    private FmuiDSController mDSController;
    private FmuiCropDSController mCropDSController;
    private YuvImage mAnalysisBuffer;
    private byte[] mScanPreviewBuffer;
    private int[] mRgbData;
    private Point[] mScanResult;

    private volatile PreviewHandler mPreviewHandler;

    private MotionCaptureHelper mMotionCaptureHelper;
    private MotionManager mMotionManager;
    private RawHDRHelper mRawHDRHelper;
    protected final RawImageCapture mMainRawImageCapture;
    protected final RawImageCapture mSubRawImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;

    private SRModeHelper mSrModeHelper;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;

    private int mPreviewWidth;
    private int mPreviewHeight;

    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;
    private final TexturePreview mTexturePreview;
    private int mBeautyLevel;

    protected TotalCaptureResult mPreviewResult;
    private boolean mHighPicSzOn;

    private boolean hdrDetectResult = false;

    private volatile boolean mIsStillInPhotoMode;

    private CaptureDataTrackingInfo getCommonCaptureDataTrackingInfo() {
        CaptureDataTrackingInfo trackingInfo = new CaptureDataTrackingInfo();
        trackingInfo.setCameraId(mModuleReference.getSettingProxy().getCameraId());
        trackingInfo.setModeId(mModeId);
        trackingInfo.setFilterId(getFilterWithColorMode());
        trackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        trackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        trackingInfo.setWaterMarkStatus(getWaterMarkStatus());
        trackingInfo.setBeautyLevel(mBeautyLevel);
        trackingInfo.setBokehLevel(-1);
        // Read once into a local so that every field comes from the same result. If it is null,
        // the preview-derived fields keep their defaults.
        TotalCaptureResult previewResult = mPreviewResult;
        if (previewResult != null) {
            float cct = VendorTagUtil.getWbColorTemperatureValue(previewResult);
            int iso = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);
            trackingInfo.setCct(cct);
            trackingInfo.setIso(iso);
            trackingInfo.setIr(SettingCharacteristics.getIR(previewResult));
            trackingInfo.setLuxIndex(SettingCharacteristics.getLuxIndex(previewResult));
            //face
            Face[] faces = previewResult.get(CaptureResult.STATISTICS_FACES);
            // Face count stays unset when the result carries no face statistics.
            if (faces != null) {
                trackingInfo.setFaceNum(faces.length);
            }
        }
        trackingInfo.setHdrStatus(isHdr() ? 1 : 0);
        trackingInfo.setPreviewRatio(
                SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        // Index 0 is the over-exposure share and index 1 the under-exposure share.
        trackingInfo.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
        trackingInfo.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
        trackingInfo.setIs50Mp(mHighPicSzOn ? 1 : 0);
        trackingInfo.setIsLivePhoto(isLivePhotoOn() ? 1 : 0);
        return trackingInfo;
    }

    public boolean isLLS() {
        return !isLivePhotoOn() && !mRecording
                && !isFrontCam()
                && SettingCharacteristics.isLLSEnable(mPreviewResult,
                mModuleRequester.getCameraId(), mModeId) && mNightCheckDetectScene >= 18;
    }

    public boolean isMFNREnable() {
        // MFNR is off only while super resolution is on and not recording.
        return !isSuperResolutionOn() || mRecording;
    }

    public boolean isLivePhotoOn() {
        MotionManager motionManager = mMotionManager;
        return motionManager != null && motionManager.isMotionPhotoOn() && !mRecording;
    }

    public boolean isHdr() {
        return mModuleReference.getSettingProxy().isHdrActive()
                && !isLivePhotoOn()
                && !mRecording
                && mModuleReference.getFeatureManager().getEvValue() == 0;
    }

    private boolean isContinuousShotOrRecording() {
        return mRecording || mIsContinuousShooting;
    }
    //Document scanner
    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);
    private boolean mIsContinuousShooting = false;

    private boolean isSuperResolutionOn() {
        // Super resolution needs rear camera, zoom of at least 2.0 and the high picture size off.
        return ProductConfig.isSupportSuperResolution
                && !isFrontCam()
                && getZoomRatio() >= 2.0f
                && !mHighPicSzOn;
    }

    protected String getHDRValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
    }

    protected String getAsdValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_asd_key");
    }

    protected String getFlashValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key");
    }

    protected String getMotionPhotoValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_live_photo_key");
    }

    protected String getAsdSelectValue() {
        return mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_asd_select_result_key");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Document scanner
        previousSceneType = -1;
        init();
    }

    @Override
    public void onClose(Bundle bundle) {
        super.onClose(bundle);
        mIsStillInPhotoMode = false;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mOutputInterface.postMessageToUi(10300, null, 0,0);
        mModuleReference.getSettingProxy().checkPhotoRestriction("pref_camera_high_picture_size_key", "off");
        if (mVideoHandler.hasMessages(10010)) {
            mVideoHandler.removeMessages(10010);
        }


        // Exactly one of onDestroy and onCameraSyncRelease does this teardown, depending on the
        // same product flag.
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            synchronized (this) {
                mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();
                if (mDecodeHandler != null) {
                    this.mDecodeHandler.sendEmptyMessage(10002);
                    mDecodeHandler = null;
                }
                if (mPreviewHandler != null) {
                    // Message 2 is queued before quitSafely so it is still handled, and the join
                    // then waits for the thread to finish.
                    mPreviewHandler.sendEmptyMessage(2);
                    mPreviewHandler.getLooper().quitSafely();
                    try {
                        mPreviewHandler.getLooper().getThread().join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mPreviewWidth = 0;
                mPreviewHeight = 0;
                mPreviewHandler = null;
            }
        }

        if (mMotionManager != null) {
            mMotionManager.release();
            LogUtil.i("NcfPhotoMode", "onDestroy: MotionManager = null");
        }

        if (mSuperNightHelper != null) {
            mSuperNightHelper.release();
        }

        if (mRawHDRHelper != null) {
            mRawHDRHelper.release();
            mRawHDRHelper = null;
        }

        if (mMainRawImageCapture != null) {
            mMainRawImageCapture.release();
        }

        if (mSubRawImageCapture != null) {
            mSubRawImageCapture.release();
        }

        if (mSrModeHelper != null) {
            mSrModeHelper.release();
        }

        if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(16)) {
            // Unload to release memory resource.
            CapturePostProcessingCenter.getInstance().unloadAsync(13);
        }

        if (mRawSuperResolutionHelper != null) {
            mRawSuperResolutionHelper.release();
        }

        if (mMotionCaptureHelper != null) {
            mMotionCaptureHelper.release();
        }
        mTexturePreview.release();

        if (mMainYuvImageCapture != null) {
            mMainYuvImageCapture.release();
        }
        if (mSubYuvImageCapture != null) {
            mSubYuvImageCapture.release();
        }
        mMainJpegImageCapture.release();
        mSubJpegImageCapture.release();
    }

    @Override
    public void onCameraSyncRelease() {
        super.onCameraSyncRelease();
        if (!ProductConfig.isSupportModeCameraSyncRelease) {
            return;
        }
        synchronized (this) {
            mModuleReference.getImageWriterManager().closeReprocessPreviewWriter();
            // mOpened true keeps the decode thread alive. Only the preview handler's queue is
            // cleared and message 2 is still sent.
            if (mDecodeHandler != null && !mOpened) {
                this.mDecodeHandler.sendEmptyMessage(10002);
                mDecodeHandler = null;
            }
            if (mPreviewHandler != null) {
                // Pending work is dropped first so that message 2 runs next. quitSafely still
                // delivers messages already queued, so it is handled before the loop ends.
                mPreviewHandler.removeCallbacksAndMessages(null);
                mPreviewHandler.sendEmptyMessage(2);
                if (!mOpened) {
                    LogUtil.d("NcfPhotoMode", "quite preview handler");
                    mPreviewHandler.getLooper().quitSafely();
                    try {
                        // The join waits for the preview thread to finish before its handler
                        // reference and the sizes are reset.
                        mPreviewHandler.getLooper().getThread().join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mPreviewHandler = null;
                    mPreviewWidth = 0;
                    mPreviewHeight = 0;
                }
            }
        }
    }

    private void init() {
        LogUtil.i("NcfPhotoMode", "init");
        //Document scanner
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("document bitmap thread");
            mHandlerThread.start();
            mDecodeHandler = new DecodeHandler(mHandlerThread.getLooper());
        } else {
            // The thread is being reused, so a teardown request still queued from an earlier
            // release must not run and destroy it.
            mDecodeHandler.removeMessages(10002);
        }
        if (mDSController == null) {
            mDSController = new FmuiDSController();
            mDSController.initDSController(mModuleReference.getActivity());
        }
        if (mCropDSController == null) {
            mCropDSController = new FmuiCropDSController();
            mCropDSController.initController();
        }

        if (mPreviewHandler == null) {
            HandlerThread thread = new HandlerThread("PreviewThread");
            thread.start();
            mPreviewHandler = new PreviewHandler(thread.getLooper());
        }

        mPreviewWidth = 0;
        mPreviewHeight = 0;
        hdrDetectResult = false;
    }

    private void scanPreviewData() {
        YuvImage analysisBuffer = mAnalysisBuffer;
        if (analysisBuffer == null || mDSController == null) {
            LogUtil.i("NcfPhotoMode", "documentMode has release");
            return;
        }
        boolean needLog = Log.isLoggable("NcfPhotoMode", Log.DEBUG);
        if (needLog) {
            LogUtil.i("NcfPhotoMode", "start scan");
        }

        if (mScanPreviewBuffer == null) {
            // 131072 is 256*256*2. This is more than the 98304 bytes a 256x256 4:2:0 frame needs.
            // It is allocated once and reused for every scan.
            mScanPreviewBuffer = new byte[131072];
        }

        if (null == mRgbData) {
            // One int per pixel of the 256x256 downscaled frame, reused across scans.
            mRgbData = new int[256 * 256];
        }

        // downscale the preview frame to 256x256 before scanning
        YuvUtil.scaleNV21Data(analysisBuffer.getYuvData(), analysisBuffer.getWidth(),
                analysisBuffer.getHeight(), mScanPreviewBuffer,
                256,
                256);
        com.taltato.camera.ui.utils.Utils.I420toARGB(mScanPreviewBuffer, 256,
                256, mRgbData);

        Point[] points;
        // scanDocument calls the same controller from the capture path, so both scan calls are
        // serialized on this lock.
        synchronized (sDocScanLock) {
            points = mDSController.documentScan(mRgbData, 256, 256, mPreviewWidth, mPreviewHeight);
        }

        if (points != null) {
            boolean found = hasFoundDocument(points, mPreviewWidth, mPreviewHeight, needLog);
            if (LogUtil.isLoggable(Log.VERBOSE)) {
                LogUtil.v("NcfPhotoMode", "scanPreviewData: found = "+found);
            }
            if (!found) {
                mScanResult = null;
            } else {
                mScanResult = points;
            }
            StringBuilder sb = new StringBuilder();
            // Corners are sent as "x" pairs joined by commas, for example
            // "12x30,240x28,250x230,10x236". When no document was found, the string is empty.
            if (mScanResult != null) {
                for (int i = 0; i < points.length; i++) {
                    Point point = points[i];
                    sb.append(point.x).append("x").append(point.y);
                    if (i < points.length - 1) {
                        sb.append(",");
                    }
                }
            }
            // With detection off, the same null message used on destroy is posted, whatever the
            // scan found.
            if (mDocDetectionOn.get()) {
                mOutputInterface.postMessageToUi(10300, sb.toString(), found ? 1 : 0, 0);
            } else {
                mOutputInterface.postMessageToUi(10300, null, 0,0);
            }
        } else {
            LogUtil.i("NcfPhotoMode", "scan bitmap failed");
            mOutputInterface.postMessageToUi(10300, null,0, 0);
        }
    }
    public Point[] scanDocument(Bitmap bitmap, int mDisplayOrientation) {
        Point[] points;
        synchronized (sDocScanLock) {
            points = mDSController.documentScan(bitmap);
        }
        if (!hasFoundDocument(points, bitmap.getWidth(), bitmap.getHeight(), true)) {
            if (mScanResult != null) {
                // fall back to the last preview result, mapped to the bitmap's orientation and size
                points = new Point[mScanResult.length];
                Point size = new Point(bitmap.getWidth(), bitmap.getHeight());
                // At 90 and 270 the preview width and height swap roles. Example: preview 1000x750
                // and bitmap 3000x4000 at 90 give scaleX = 3000/750 = 4 and scaleY = 4000/1000 =
                // 4.
                float scaleX = (float) size.x
                        / ((mDisplayOrientation == 0 || mDisplayOrientation == 180) ?
                        mPreviewWidth : mPreviewHeight);
                float scaleY = (float) size.y
                        / ((mDisplayOrientation == 0 || mDisplayOrientation == 180) ?
                        mPreviewHeight : mPreviewWidth);
                for (int i = 0; i < mScanResult.length; i++) {
                    if (mDisplayOrientation == 0) {
                        points[i] = new Point((int)(mScanResult[i].x * scaleX), (int)(mScanResult[i].y *
                                scaleY));
                    } else if (mDisplayOrientation == 90) {
                        // Rotating by 90 shifts the corner order by one and maps (x, y) to (W -
                        // y*scaleX, x*scaleY). With the numbers above, (100, 200) becomes (2200,
                        // 400).
                        int originIndex = (i + 3) % 4;
                        points[i] = new Point((int)(bitmap.getWidth()
                                - mScanResult[originIndex].y * scaleX), (int)(mScanResult[originIndex].x * scaleY));
                    } else if (mDisplayOrientation == 180) {
                        int originIndex = (i + 2) % 4;
                        points[originIndex] = new Point((int)(bitmap.getWidth()
                                - mScanResult[i].x
                                * scaleX), (int)(bitmap.getHeight() - mScanResult[i].y
                                * scaleY));
                    } else if (mDisplayOrientation == 270) {
                        int originIndex = (i + 3)%4;
                        int newIndex = (i + 2)%4;
                        points[newIndex] = new Point((int)(mScanResult[originIndex].y * scaleX),
                                (int) (bitmap.getHeight() - mScanResult[originIndex].x * scaleY));
                    }
                }
            } else {
                points = null;
            }
        }
        return points;
    }

    public Bitmap cropDocumentBitmap(Bitmap bitmap,Point[] points) {
        return mCropDSController.documentCrop(bitmap, points);
    }

    private boolean hasFoundDocument(Point[] points, int width, int height, boolean needLog) {
        boolean found = false;
        for (Point point : points) {
            if (LogUtil.isLoggable(Log.VERBOSE)) {
                LogUtil.v("NcfPhotoMode", "scan finish, result is " + point);
            }
            // && binds tighter than ||, so a point counts as found when either coordinate lies
            // strictly inside the frame. For width 256 and height 256, (0, 50) counts but (0, 256)
            // does not. A result whose corners all sit on the frame corners reads as not found,
            // and so does an empty array.
            if (point.x != 0 && point.x != width || point.y != 0
                    && point.y != height) {
                found = true;
                // When logging is requested, every point is visited so each one gets logged;
                // otherwise the first hit ends the loop.
                if (!needLog) {
                    break;
                }
            }
        }
        return found;
    }
    private byte[] saveDocDetectionImage(JpegData data) {
        byte[] jpegByte = data.getBytes();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegByte, 0, jpegByte.length);
        int orientation = Util.getJpegExifOrientation(jpegByte);
        // Rotate first so that scanDocument maps preview corners into the upright bitmap's
        // coordinates.
        if (orientation != 0) {
            bitmap = BitmapUtils.rotateBitmap(bitmap, orientation, true);
        }
        Point[] points = scanDocument(bitmap, orientation);
        // If no corners are available, the whole rotated image is encoded.
        if (points != null) {
            bitmap = cropDocumentBitmap(bitmap, points);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The pixels are already upright, and the re-encoded JPEG carries no orientation from the
        // input.
        bitmap.compress(Bitmap.CompressFormat.JPEG,100, stream);
        return stream.toByteArray();
    }
}
