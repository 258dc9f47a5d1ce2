package com.taltato.camera.mode;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.util.Log;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.maskdetection.MaskDetectionUtil;
import com.taltato.algolib.notedetect.NoteDetectUtil;
import com.taltato.algolib.scenedetection.SceneDetectionUtil;
import com.taltato.camera.mode.QrCode.QrCodeDetectionManager;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.mode.motioncapture.MotionCaptureHelper;
import com.taltato.camera.mode.strater.LsdInterface;
import com.taltato.camera.mode.usecase.MMFRawImageCapture;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvPreview;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.ImageWriterReference;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.glcontext.TextureRecoder.TextureMovieEncoder;
import com.taltato.common.glcontext.TextureRecoder.VideoEncoderCore;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.AfLensDataUploadUtils;
import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Photo capture mode: it runs preview-frame scene, HDR, document, mask and QR detection and
 * records quick video clips.
 */
public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {

    protected TotalCaptureResult mPreviewResult;
    private final YuvPreview mYuvPreview;
    private final TexturePreview mTexturePreview;

    private final JpegImageCapture mSubJpegImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    protected YuvImageCapture mMainYuvImageCapture;

    protected final RawImageCapture mMainRawImageCapture;
    protected final RawImageCapture mSubRawImageCapture;

    protected HdrDetectionHelper mHdrDetectionHelper;
    private NightModeHelper mSuperNightHelper;
    private RawHDRHelper mRawHDRHelper;
    private MotionCaptureHelper mMotionCaptureHelper;
    private SRModeHelper mSrModeHelper;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    private boolean mAsdOn;
    private boolean mAsdResultText = false;
    private boolean mHasClearAsdResult = true;
    private boolean mHasClearDocResult = true;
    private DecodeHandler mDecodeHandler;
    private boolean mMaskDetectionOn;
    private boolean mMaskDetected;
    private boolean mPreviewInit;
    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);
    private QrCodeDetectionManager mQrCodeDetectionManager;
    private boolean mIsContinuousShooting = false;
    private int frameCount = 0;
    private boolean hdrDetectResult = false;

    private int mAsdSceneType;
    private final boolean isRawSuperResolution = ProductConfig.isSupportRawSuperResolution;
    private final boolean isSupportRawSuperResolutionSensorZoom = ProductConfig.isSupportRawSuperResolutionSensorZoom;

    private final QuickVideoHandler mVideoHandler;
    private Uri mVideoUri;
    private ParcelFileDescriptor mVideoFD;
    private long mDuration;
    private String mDurationStr;

    /**
     * This is volatile so that other threads see mode exit.
     */
    private volatile boolean mIsStillInPhotoMode = true;
    private String[] mPhysicalIds;
    private int mPreviewWidth;
    private int mPreviewHeight;

    /**
     * -1 means no scene result is shown.
     */
    private int previousSceneType = -1;
    private int mNightCheckDetectScene = 0;
    private int mPreviewFrameDetectInterval = 0;
    private MotionManager mMotionManager;

    public PhotoMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mMotionManager = new MotionManager(mModuleReference);
        mTexturePreview = new TexturePreview(mModuleReference, mModuleRequester);
        // 35 is ImageFormat.YUV_420_888.
        mYuvPreview = new YuvPreview(mModuleReference, mModuleRequester, 35, 5);
        mMainYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, 35, AlgoPolicy.MAX_YUV_BUFFER, ProductConfig.isMTK);
        mSubYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, 35, AlgoPolicy.MAX_YUV_BUFFER, ProductConfig.isMTK);
        mMainJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);
        mSubJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);
        mHdrDetectionHelper = new HdrDetectionHelper(moduleReference, moduleRequester);
        if (ProductConfig.isSupportSuperNight) {
            mSuperNightHelper = new NightModeHelper(moduleReference, moduleRequester, mOutputInterface, this);
        }
        // Bit 2 takes precedence over bit 1, so at most one raw HDR helper is created. With
        // neither bit set mRawHDRHelper stays null.
        if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(2)) {
            mRawHDRHelper = new RawHDRSTHelper(moduleReference, moduleRequester, mOutputInterface, this);
        } else if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(1)) {
            mRawHDRHelper = new RawHDRHelper(moduleReference, moduleRequester, mOutputInterface, this);
        }
        // This static flag is re-read from the system property on each construction and is shared
        // by all instances. When true it forces scene 12 in ASD.
        SUPPORT_FORCE_DETECT_DOC = SystemProperties.getBoolean("com.taltato.camera.algo.doc", false);
        // 32 is ImageFormat.RAW_SENSOR.
        mMainRawImageCapture = new MMFRawImageCapture(mModuleReference, mModuleRequester, 32, AlgoPolicy.MAX_RAW_BUFFER, ProductConfig.isMTK);
        mSubRawImageCapture = new MMFRawImageCapture(mModuleReference, mModuleRequester, 32, AlgoPolicy.MAX_RAW_BUFFER, ProductConfig.isMTK);
        if (ProductConfig.isSupportMotionCapture) {
            mMotionCaptureHelper = new MotionCaptureHelper(moduleReference, moduleRequester, mOutputInterface, this);
        }
        mVideoHandler = new QuickVideoHandler(this, Looper.getMainLooper());
        // Raw super resolution and SRModeHelper are exclusive; only one of them is created.
        if (ProductConfig.isSupportSuperResolution) {
            if (isRawSuperResolution) {
                mRawSuperResolutionHelper = new RawSuperResolutionHelper(moduleReference, moduleRequester, mOutputInterface, this);
            } else {
                mSrModeHelper = new SRModeHelper(moduleReference, moduleRequester, this);
            }
        }
    }

    /**
     * This is a copy-on-write set so it can be read from camera threads while it is being changed.
     */
    private final Set<String> mCaptureSessions = new CopyOnWriteArraySet<>();
    /**
     * This is volatile because the preview listener thread reads it.
     */
    private volatile ImageWriterReference mImageWriter;
    private NoteDetectUtil.ArcSoftNoteEngineQuadPackage mNoteDetecPreviewPoint = new NoteDetectUtil.ArcSoftNoteEngineQuadPackage();
    private boolean isRecreateSessionP3 = false;

    private boolean mSatZooming = false;
    private boolean mNeedCheckZoomRatio = false;
    private static boolean SUPPORT_FORCE_DETECT_DOC;

    private final YuvPreview.OnImageAvailableListener mPreviewYuvListener = new YuvPreview.OnImageAvailableListener() {

        private int[] sceneType = new int[3];
        private int[] sceneRating = new int[3];

        private int maskCount = 0;
        private int maskOffCount = 0;
        private boolean mMaskDetectionInit = true;

        private int asdCount = 0;
        private int mPreviewFrameCount = 0;

        @Override
        public void onImageAvailable(ImageReaderReference reference) {
            // This locks on the listener instance, which serialises frame handling and its
            // per-listener counters.
            synchronized (this) {
                // acquireLatestImage drops older queued frames; null means there is nothing to
                // process.
                ImageReaderReference.ImageReference imageRef = reference.acquireLatestImage();
                if (imageRef == null) {
                    return;
                }

                onFrameAvailable();

                // Until preview is initialised, the window has focus and continuous shooting has
                // stopped, detection is skipped. The frame still goes to the image writer when one
                // exists and the mode is open and not pausing; otherwise it is closed here. Every
                // path must release imageRef exactly once: by enqueue, close or decrement.
                if (!mPreviewInit || !isOpened() || prePause || !mWindowFocused || mIsContinuousShooting) {
                    if (!prePause && isOpened() && mImageWriter != null) {
                        enqueueImageWriter(imageRef);
                    } else {
                        imageRef.close();
                    }
                    return;
                }
                // On capture frames the ASD and document overlays are cleared once, and the flags
                // stop this from being posted again. Resetting previousSceneType to AUTO makes the
                // next real result differ, so it is re-posted.
                boolean isCaptuerFrame = isContinuousShotOrRecording() || mIsPause;
                boolean isCapturing = isCapturing();

                if (isCaptuerFrame) {
                    if (!mHasClearAsdResult) {
                        mOutputInterface.postMessageToUi(10301, true, 0, 0);
                        mHasClearAsdResult = true;
                    }
                    if (!mHasClearDocResult) {
                        mOutputInterface.postMessageToUi(10300, null, 0, 0);
                        mHasClearDocResult = true;
                    }
                    previousSceneType = AsdHelper.AsdSceneType.AUTO.getId();
                }

                // only every mPreviewFrameDetectInterval-th frame is skipped from detection
                int frameIndex = ++mPreviewFrameCount;
                // The modulo test is guarded so that an interval of 0 disables periodic skipping.
                // With interval 4, frames 4, 8 and 12 are skipped. Frames are also skipped while a
                // capture is in progress.
                boolean skipDetectFrame = isCapturing | (mPreviewFrameDetectInterval != 0 && frameIndex % mPreviewFrameDetectInterval == 0);

                // AF lens status is uploaded only after this listener has counted 60 preview
                // frames.
                if (ProductConfig.isSupportAfLensStatusTracking
                        && AfLensDataUploadUtils.isNeedUpload() && mPreviewFrameCount >= 60) {
                    int afLensStatus = SettingCharacteristics.getAFLensStatus(mPreviewResult);
                    AfLensDataUploadUtils.updateAfLensDataUploadTimeStamp();
                    NTCameraDataTracking.getInstance().trackingData("af_lens_status", afLensStatus);
                }

                if (!isCaptuerFrame && !skipDetectFrame) {
                    // The preview result is read once into a local because the field can be
                    // replaced while this frame is processed.
                    TotalCaptureResult previewResult = mPreviewResult;
                    if (isSupportQrScanning() && mQrCodeDetectionManager != null && previewResult != null
                            && SettingCharacteristics.getLuxIndex(previewResult) < ProductConfig.sQrcodeDetectThreshold) {
                        mQrCodeDetectionManager.process(imageRef);
                    }

                    int displayOrientation = getDisplayOrientation();
                    if (isFrontCam()) {
                        // The front camera maps orientation o to (270 - o) mod 360, so 0 becomes
                        // 270 and 90 becomes 180. Values that are not multiples of 90 pass through
                        // unchanged.
                        switch (displayOrientation % 360) {
                            case 0:
                                displayOrientation = 270;
                                break;
                            case 90:
                                displayOrientation = 180;
                                break;
                            case 180:
                                displayOrientation = 90;
                                break;
                            case 270:
                                displayOrientation = 0;
                                break;
                            default:
                                break;
                        }
                    } else {
                        // The back camera adds 90 and wraps, so 270 becomes 0.
                        displayOrientation = (displayOrientation + 90) % 360;
                    }

                    // Planes 0, 1 and 2 are Y, U and V. Only the U row stride is passed, so V is
                    // taken to share it.
                    mPreviewWidth = imageRef.getWidth();
                    mPreviewHeight = imageRef.getHeight();
                    ByteBuffer mYBuffer = imageRef.getPlanes()[0].getBuffer();
                    ByteBuffer mUBuffer = imageRef.getPlanes()[1].getBuffer();
                    ByteBuffer mVBuffer = imageRef.getPlanes()[2].getBuffer();
                    int mPreviewYRowStride = imageRef.getPlanes()[0].getRowStride();
                    int mPreviewURowStride = imageRef.getPlanes()[1].getRowStride();

                    if (ProductConfig.isSupportRaterDetect) {
                        LsdInterface.getInstance().detProcess(isFrontCam(), imageRef, displayOrientation, mPreviewResult, mScoreUpdateListener);
                    }

                    // A value of -1 marks a missing reading when no preview result has arrived
                    // yet.
                    float mLuxIndex = -1;
                    float mAdrcGain = -1;
                    float mIR = -1;
                    if (previewResult != null) {
                        mLuxIndex = SettingCharacteristics.getLuxIndex(previewResult);
                        mAdrcGain = SettingCharacteristics.getAdrcGain(previewResult);
                        mIR = SettingCharacteristics.getIR(previewResult);
                    }
                    int currentCameraId = mModuleRequester.getCameraId();
                    String[] physicalIds = mPhysicalIds;
                    // With more than one physical id, the camera id recommended in the preview
                    // result replaces the logical id.
                    if (physicalIds != null && physicalIds.length > 1 && previewResult != null) {
                        currentCameraId = SettingCharacteristics.getRecommendMasterCameraId(previewResult);
                    }
                    boolean needUpdatePreview = false;
                    String asdResult = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_asd_select_result_key");
                    int sceneResult = previousSceneType;

                    // Scene logic runs only when the ASD selection is AUTO. Otherwise sceneResult
                    // keeps previousSceneType and nothing is posted to the UI.
                    if (AsdHelper.AsdSceneType.AUTO.getTypeName().equals(asdResult)) {
                        // Night detection comes before the scene algorithm and is skipped while
                        // live photo is on.
                        boolean nightDetected = !isLivePhotoOn()
                                && SettingCharacteristics.isNightSceneDetected(previewResult, currentCameraId, mModeId)
                                && MutualExclusionSwitchUtil.canTakeBokehNight();
                        if (nightDetected) {
                            sceneResult = AsdHelper.AsdSceneType.NIGHT.getId();
                            String defaultColorMode = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_color_mode_key");
                            if (!"-1".equals(defaultColorMode)
                                    && AsdHelper.AsdSceneType.isColorModeScene(sceneResult)) {
                                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key", "10004");
                            }
                            mHasClearAsdResult = false;
                        } else if (mAsdOn) {
                            boolean hasFaces = false;
                            boolean isB2dHigh = false;
                            float[] aeCalcInfo = null;
                            if (previewResult != null) {
                                aeCalcInfo = SettingCharacteristics.tryGet(previewResult,
                                        SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
                                if (aeCalcInfo != null) {
                                    hasFaces = previewResult.get(CaptureResult.STATISTICS_FACES).length > 0;
                                    isB2dHigh = aeCalcInfo[11] > 5000;
                                }
                            }
                            sceneResult = SceneDetectionUtil.getPreviewSceneResult(mYBuffer, mUBuffer, mVBuffer,
                                    mPreviewWidth, mPreviewHeight, mPreviewYRowStride, mPreviewURowStride,
                                    displayOrientation, sceneType, sceneRating, hasFaces, isB2dHigh);
                            if (SUPPORT_FORCE_DETECT_DOC) {
                                sceneResult = 12;
                            }
                            String colorModeId = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_color_mode_key");
                            if (!"-1".equals(colorModeId)) {
                                if (AsdHelper.AsdSceneType.isColorModeScene(sceneResult)) {
                                    // The colour mode id is the scene id plus 10000, so scene 3
                                    // gives "10003". A value of "-1" leaves the colour mode
                                    // untouched.
                                    mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key",
                                            String.valueOf((sceneResult + 10000)));
                                } else {
                                    mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key", "10000");
                                }
                            }

                            if (mDebugMode) {
                                String debugInfo = String.format(Locale.ENGLISH, "type=[%3d,%3d,%3d] rate=[%4d,%4d,%4d] asdResult=%d B2D=%f",
                                        sceneType[0], sceneType[1], sceneType[2], sceneRating[0], sceneRating[1],
                                        sceneRating[2], sceneResult, aeCalcInfo != null ? aeCalcInfo[11] : 0f);
                                mOutputInterface.postMessageToUi(10310, debugInfo, 0, 0);
                            }
                            // An ASD night result from the scene algorithm is reported as AUTO.
                            // Night is only shown through the isNightSceneDetected branch above.
                            if (sceneResult == AsdHelper.AsdSceneType.NIGHT.getId()) {
                                sceneResult = AsdHelper.AsdSceneType.AUTO.getId();
                            }
                            // no text detection with a filter, or below 1x zoom when the ultra wide does not support it
                            if (sceneResult == AsdHelper.AsdSceneType.TEXT.getId() && (mModuleRequester.getFilterId() > 0
                                    || !ProductConfig.isSupportDetectDocUW && getZoomRatio() < 1.0f)) {
                                sceneResult = -1;
                            }

                            mAsdResultText = sceneResult == AsdHelper.AsdSceneType.TEXT.getId();
                        } else {
                            // With ASD off, any scene-specific colour mode above the 10000 base is
                            // reset to the base.
                            if (mModuleRequester.getColorModeId() > Integer.parseInt("10000")) {
                                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key", "10000");
                            }
                            // A result that was already shown, or a stale night result, is turned
                            // into -1 so the overlay is cleared.
                            if (!mHasClearAsdResult || sceneResult == AsdHelper.AsdSceneType.NIGHT.getId()) {
                                sceneResult = -1;
                            }
                        }
                        // UI messages and scene-mode requests are sent only when the result
                        // changes. Entering or leaving FLOWER switches NT_SCENE_MODE_REQ between
                        // FLOWERS and NONE.
                        if (previousSceneType != sceneResult) {
                            if (sceneResult == AsdHelper.AsdSceneType.FLOWER.getId()) {
                                LogUtil.d("PhotoMode", "onImageAvailable: NT_SCENE_MODE_REQ=FLOWERS");
                                mModuleRequester.set(SettingCharacteristics.NT_SCENE_MODE_REQ, SettingCharacteristics.NTSceneMode.FLOWERS.ordinal(), false);
                                needUpdatePreview = true;
                            } else if (previousSceneType == AsdHelper.AsdSceneType.FLOWER.getId()) {
                                LogUtil.d("PhotoMode", "onImageAvailable: NT_SCENE_MODE_REQ=NONE");
                                mModuleRequester.set(SettingCharacteristics.NT_SCENE_MODE_REQ, SettingCharacteristics.NTSceneMode.NONE.ordinal(), false);
                                needUpdatePreview = true;
                            }
                            if (sceneResult == AsdHelper.AsdSceneType.NIGHT.getId()) {
                                LogUtil.d("PhotoMode", "SCENE IS NIGHT");
                                mOutputInterface.postMessageToUi(10301, false, sceneResult, 0);
                                previousSceneType = sceneResult;
                                // Night ids are never -1, so this leaves the overlay marked as
                                // shown.
                                mHasClearAsdResult = (sceneResult == -1);
                            } else if ("off".equals(getAsdValue()) && ProductConfig.isSupportSettingAsd) {
                                LogUtil.d("PhotoMode", "SCENE DETECTION TURN OFF");
                                mOutputInterface.postMessageToUi(10301, true, 0, 0);
                                previousSceneType = -1;
                                mHasClearAsdResult = true;
                                sceneResult = -1;
                            } else {
                                LogUtil.d("PhotoMode", "SCENE DETECTION TURN ON asdResult=" + sceneResult);
                                mOutputInterface.postMessageToUi(10301, false, sceneResult, 0);
                                previousSceneType = sceneResult;
                                mHasClearAsdResult = (sceneResult == -1);
                            }
                        }
                    }

                    AsdHelper.AsdSceneType sceneTypeEnum = AsdHelper.AsdSceneType.convertSceneType(sceneResult);
                    // The tuning tag is 5 for flower, 4 for food and 0 for anything else. On MTK
                    // the hint is sent on every detection frame, not only on change.
                    if (ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
                        if (sceneTypeEnum == AsdHelper.AsdSceneType.FLOWER) {
                            mAsdSceneType = 5; //flower
                            if (ProductConfig.isMTK) {
                                mModuleRequester.set(SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING, new int[]{0, mAsdSceneType}, true);
                            }
                        } else if (sceneTypeEnum == AsdHelper.AsdSceneType.GOURMET) {
                            mAsdSceneType = 4; //food
                            if (ProductConfig.isMTK) {
                                mModuleRequester.set(SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING, new int[]{0, mAsdSceneType}, true);
                            }
                        } else {
                            mAsdSceneType = 0; //auto
                            if (ProductConfig.isMTK) {
                                mModuleRequester.set(SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING, new int[]{0, mAsdSceneType}, true);
                            }
                        }
                    }

                    if (mDebugMode) {
                        mOutputInterface.postMessageToUi(10337, sceneTypeEnum.getTypeName(), 0, 0);
                    }
                    float[] aePackage = SettingCharacteristics.tryGet(mPreviewResult,
                            SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
                    int isHdrViewFinder = -1;
                    // The HDR viewfinder flag is read from the AE package only when the remote
                    // switch is 1; otherwise it is passed as -1.
                    if (NTCameraConfigCenter.NT_HDRD_SWITCH == 1) {
                        if (aePackage != null) {
                            isHdrViewFinder = (int) aePackage[10];
                        }
                    }

                    // The boolean argument holds back HDR detection for night scenes, zoom of 2.1x
                    // or more, an active filter, or motion photo.
                    int hdrDetectionResult = mHdrDetectionHelper.checkHdrDetectionResult(mYBuffer, mUBuffer, mVBuffer,
                            mPreviewWidth, mPreviewHeight, mPreviewYRowStride, mPreviewURowStride,
                            displayOrientation, mLuxIndex, mAdrcGain, mIR, currentCameraId,
                            sceneResult == AsdHelper.AsdSceneType.NIGHT.getId() || getZoomRatio() >= 2.1
                                    || mModuleRequester.getFilterId() > 0
                                    || (mMotionManager != null && mMotionManager.isMotionPhotoOn()),
                            isHdrViewFinder);
                    PhotoMode.this.hdrDetectResult = hdrDetectionResult > 0;
                    mHdrDetectionHelper.handleHdrResult(mModuleReference.getSettingProxy(), hdrDetectionResult);

                    if (previewResult != null && ProductConfig.sSupportHdrAlgoBitMasker.isEnable(3) && !ProductConfig.isMTK) {
                        try {
                            Integer rawHdrResult = previewResult.get(SettingCharacteristics.NT_RAW_HDR_ENABLE_RESULT);
                            boolean value = rawHdrResult != null && rawHdrResult == 1;
                            // When HDR is detected and the preview result reports raw HDR enabled
                            // as 1, NT_RAW_HDR_ENABLE is requested as 0.
                            if (PhotoMode.this.hdrDetectResult && value) {
                                mModuleRequester.set(SettingCharacteristics.NT_RAW_HDR_ENABLE, 0, true);
                            }
                        } catch (Exception e) {
                            LogUtil.e("PhotoMode", "NT_RAW_HDR_ENABLE_RESULT, Exception e = ", e);
                        }
                    }

                    // frameCount counts only frames that reach detection, so document detection
                    // runs on every third of those.
                    frameCount++;

                    if (mDocDetectionOn.get()) {
                        if (mModuleRequester.getFilterId() <= 0) {
                            // Document detection is queued only when no 10001 message is pending,
                            // so at most one decode waits at a time.
                            if (mDecodeHandler != null && mDecodeHandler.isRunnable
                                    && !mDecodeHandler.hasMessages(10001)
                                    && frameCount % 3 == 0) {
                                detectPreviewData(mYBuffer, mUBuffer, mVBuffer, mPreviewWidth, mPreviewHeight,
                                        mPreviewYRowStride, mPreviewURowStride);
                            }
                            mHasClearDocResult = false;
                        } else {
                            mDecodeHandler.removeMessages(10001);
                            mOutputInterface.postMessageToUi(10300, null, 0, 0);
                        }
                    } else if (!mHasClearDocResult) {
                        mDecodeHandler.removeMessages(10001);
                        mOutputInterface.postMessageToUi(10300, null, 0, 0);
                        mHasClearDocResult = true;
                    }

                    if (isFrontCam() && mMaskDetectionOn) {
                        // Mask detection runs on the first frame and then once every six frames.
                        // maskCount counts five skipped frames, and the sixth runs the detector
                        // and resets the count to 0.
                        if (!mMaskDetectionInit && maskCount < 5) {
                            maskCount++;
                        } else {
                            boolean maskDetected = MaskDetectionUtil.detect(
                                    mYBuffer, mUBuffer, mVBuffer,
                                    mPreviewWidth, mPreviewHeight, mPreviewYRowStride, mPreviewURowStride, displayOrientation);
                            // A hit sets the mask key at once, but clearing needs three detector
                            // misses in a row while a mask is latched. maskOffCount counts those
                            // misses and any hit resets it.
                            if (mMaskDetected && !maskDetected) {
                                maskOffCount++;
                            } else if (maskDetected) {
                                maskOffCount = 0;
                            }
                            if (mMaskDetected != maskDetected && maskDetected) {
                                mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0x01, false);
                                LogUtil.i("PhotoMode", "onImageAvailable: NT_MASK_DETECTED_KEY true");
                                // On the very first detection mMaskDetected stays false, so a hit
                                // on the next detection run sets the key again.
                                if (!mMaskDetectionInit) {
                                    mMaskDetected = true;
                                }
                                needUpdatePreview = true;
                            } else if (maskOffCount >= 3) {
                                mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0x00, false);
                                LogUtil.i("PhotoMode", "onImageAvailable: NT_MASK_DETECTED_KEY false");
                                maskOffCount = 0;
                                mMaskDetected = false;
                                needUpdatePreview = true;
                            }
                            maskCount = 0;
                        }
                        mMaskDetectionInit = false;
                    } else {
                        // When mask detection is off or the back camera is in use, a latched mask
                        // result is cleared once.
                        if (mMaskDetected) {
                            mMaskDetected = false;
                            LogUtil.i("PhotoMode", "MaskDetection force clear result");
                            mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0x00, false);
                            maskCount = 0;
                            needUpdatePreview = true;
                        }
                    }

                    // Requests set above use false, and the preview is updated once per frame
                    // here.
                    if (needUpdatePreview) {
                        mModuleRequester.updatePreview(false);
                    }
                } else {
                    if (mQrCodeDetectionManager != null) {
                        mQrCodeDetectionManager.clearResult();
                    }
                }

                // The beauty filter works on the plane buffers in place before the frame is
                // enqueued to the writer. Without a writer the reference is only decremented.
                if (mImageWriter != null) {
                    Image.Plane plane0 = imageRef.getPlanes()[0];
                    Image.Plane plane1 = imageRef.getPlanes()[1];
                    Image.Plane plane2 = imageRef.getPlanes()[2];
                    BeautyShotUtil.ProcessPreview(plane0.getBuffer(), plane1.getBuffer(), plane2.getBuffer(), null, false,
                            imageRef.getWidth(), imageRef.getHeight(), plane2.getRowStride(),
                            plane1.getRowStride(), plane1.getPixelStride(), getCaptureOrientation());
                    enqueueImageWriter(imageRef);
                } else {
                    imageRef.decrement();
                }
            }
        }
    };

    private final LsdInterface.ScoreUpdateListener mScoreUpdateListener = score -> {
        // Only an exact score of 1.0 posts the rater message.
        if (score == 1.0f) {
            mOutputInterface.postMessageToUi(10502, null, 0, 0);
        }
        if (mDebugMode && LsdInterface.DET_DEBUG_ENABLED) {
            String tagDebugInfo = String.format(Locale.ENGLISH, "raterScore:%.2f", score);
            mModuleReference.getModuleOutput().postMessageToUi(10503, tagDebugInfo, 0, 0);
        }
    };

    TextureMovieEncoder.TextureMovieEncoderListener mEncoderListener = new TextureMovieEncoder.TextureMovieEncoderListener() {
        @Override
        public void onMovieEncoderStarted() {
            LogUtil.i("PhotoMode", "onMovieEncoderStarted: ");
        }

        @Override
        public void onMovieEncoderProcessed(long timestamp) {
            if (LogUtil.isLoggable(2)) {
                LogUtil.v("PhotoMode", "onMovieEncoderProcessed: " + timestamp);
            }
            mDuration = timestamp;
            String timeStr = Util.millisecondToTimeString(timestamp, false);
            // The UI is updated only when the formatted time string changes, not on every encoded
            // frame.
            if (!timeStr.equals(mDurationStr)) {
                mDurationStr = timeStr;
                mModuleRequester.postToUiThread(() -> mModuleReference.getModuleOutput().onVideoTimeUpdated(timeStr));
            }
        }

        @Override
        public void onMovieEncodeCompleted(VideoEncoderCore encoderCore, Bitmap bitmap) {
            LogUtil.i("PhotoMode", "onMovieEncodeCompleted, mShortVideoRecordDuration = " + mDuration);
            boolean completed = false;
            // The clip is saved only if some time was encoded and the file reports a video track
            // with a positive frame count. Any parse or retriever error leaves completed false.
            if (mDuration > 0) {
                FileDescriptor fileDescriptor = encoderCore.getFd();
                if (fileDescriptor != null) {
                    MediaMetadataRetriever retriever = null;
                    try {
                        retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(fileDescriptor);
                        String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                        Log.i("PhotoMode", "onMovieEncodeCompleted: hasVideo=" + hasVideo);
                        if ("yes".equals(hasVideo)) {
                            String fc = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                            Log.i("PhotoMode", "onMovieEncodeCompleted: fc=" + fc);
                            if (fc != null && Integer.parseInt(fc) > 0) {
                                addVideoToStorage(mVideoUri, 2, "");
                                completed = true;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e("PhotoMode", "onMovieEncodeCompleted: ", e);
                    }
                }
            }

            if (mVideoFD != null) {
                try {
                    mVideoFD.close();
                } catch (IOException ioException) {
                    LogUtil.e("PhotoMode", "onMovieEncodeCompleted: ", ioException);
                }
            }

            // A clip that was not completed is deleted from the content provider so no empty entry
            // remains.
            if (!completed && mVideoUri != null) {
                ContentResolver cr = mModuleReference.getAppContext().getContentResolver();
                if (cr != null) {
                    try {
                        int status = cr.delete(mVideoUri, null, null);
                        LogUtil.i("PhotoMode", "cleanTempFile for no video frames saved: ret" + status);
                    } catch (Exception e) {
                        LogUtil.e("PhotoMode", "cleanTempFile: ", e);
                    }
                }
            }

            // Per-recording state is reset. A duration of -1 makes the next completion fail the
            // check above unless new frames are processed.
            mVideoFD = null;
            mVideoUri = null;
            mDuration = -1;
            mDurationStr = null;
        }
    };
}
