package com.taltato.camera.mode;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Rational;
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
import com.taltato.cameracore.context.module.usecase.DownstreamYuvPreview;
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
import com.taltato.common.setting.Utils;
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
 * This photo mode analyses each YUV preview frame for night, scene, HDR, document, mask and QR,
 * and adjusts capture request keys from preview results. It also saves or discards short recorded
 * videos.
 */
public class NcfPhotoMode extends AbstractModeImpl implements
        AudioManager.OnAudioFocusChangeListener {

    /**
     * This is shared by all instances and set in the constructor from a system property.
     */
    private static boolean SUPPORT_FORCE_DETECT_DOC;

    protected HdrDetectionHelper mHdrDetectionHelper;
    protected NightModeHelper mSuperNightHelper;
    //raw hdr/super hdr 都会使用到这个类
    private RawHDRHelper mRawHDRHelper;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    private SRModeHelper mSrModeHelper;
    private MotionCaptureHelper mMotionCaptureHelper;
    private MotionManager mMotionManager;
    protected final RawImageCapture mMainRawImageCapture;

    protected final RawImageCapture mSubRawImageCapture;
    private final TexturePreview mTexturePreview;
    private final YuvPreview mYuvPreview;
    private final DownstreamYuvPreview mTeleViewHelperPreview;

    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;

    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);
    private boolean mPreviewInit;
    /**
     * true means no document result is shown. It starts true, so nothing is cleared at startup.
     */
    private boolean mHasClearDocResult = true;

    private boolean mAsdResultText = false;

    private int mPreviewWidth, mPreviewHeight;

    protected TotalCaptureResult mPreviewResult;
    protected TotalCaptureResult mHistPreviewResult;
    protected TotalCaptureResult mCCMPreviewResult;
    private boolean mAsdOn, mMaskDetectionOn;
    /**
     * true means no scene result is shown. It starts true, so nothing is cleared at startup.
     */
    private boolean mHasClearAsdResult = true;
    private boolean mMaskDetected;
    private volatile ImageWriterReference mImageWriter;

    protected int mNightCheckDetectScene = 0;
    private int frameCount = 0;
    /**
     * -1 means no scene has been stored.
     */
    private int previousSceneType = -1;
    private int mPreviewFrameDetectInterval = 0;

    private final Set<String> mCaptureSessions = new CopyOnWriteArraySet<>();
    private DecodeHandler mDecodeHandler;

    private NoteDetectUtil.ArcSoftNoteEngineQuadPackage mNoteDetecPreviewPoint = new NoteDetectUtil.ArcSoftNoteEngineQuadPackage();

    private QrCodeDetectionManager mQrCodeDetectionManager;
    private boolean isRecreateSessionP3 = false;
    private final boolean isRawSuperResolution = ProductConfig.isSupportRawSuperResolution;
    private final boolean isSupportRawSuperResolutionSensorZoom = ProductConfig.isSupportRawSuperResolutionSensorZoom;
    private boolean mInSensorZoomStatus = false;
    private boolean hdrDetectResult = false;
    private boolean mIsContinuousShooting = false;
    private volatile boolean mIsStillInPhotoMode = true;
    private boolean mSatZooming = false;
    private boolean mNeedCheckZoomRatio = false;

    private String[] mPhysicalIds;
    private final QuickVideoHandler mVideoHandler;

    private Uri mVideoUri;
    private ParcelFileDescriptor mVideoFD;
    private long mDuration;
    private String mDurationStr;

    private final YuvPreview.OnImageAvailableListener mPreviewYuvListener
            = new YuvPreview.OnImageAvailableListener() {
        // These output arrays are reused for SceneDetectionUtil on every frame and are guarded by
        // the synchronized block below.
        int[] sceneType = new int[3];
        int[] sceneRating = new int[3];
        int maskCount = 0, maskOffCount = 0;
        boolean mMaskDetectionInit = true;
        int asdCount = 0;
        int mPreviewFrameCount = 0;

        @Override
        public void onImageAvailable(ImageReaderReference imageReader) {
            // This locks on the listener instance. It serialises callbacks, so the counters and
            // the reused sceneType/sceneRating arrays never serve two frames at once.
            synchronized (this) {
                // Only the newest frame is taken. On every path the acquired image must leave
                // through exactly one of enqueueImageWriter, close or decrement.
                ImageReaderReference.ImageReference reader = imageReader.acquireLatestImage();
                if (reader == null) {
                    return;
                }
                onFrameAvailable();
                // Analysis is skipped until the preview is initialised, the camera is open, no
                // pause is pending and the window has focus. Even then, the frame is forwarded to
                // the writer when one exists and the mode is open and not pausing.
                if (!mPreviewInit || !isOpened() || prePause || !mWindowFocused) {
                    if (!prePause && isOpened() && mImageWriter != null) {
                        enqueueImageWriter(reader);
                    } else {
                        reader.close();
                    }
                    return;
                }
                // The flags make each clearing message post once per transition, not on every
                // frame. Resetting previousSceneType to AUTO makes the next non-AUTO detection
                // count as a change.
                boolean clearAsdAndDocResult = isContinuousShotOrRecording() || mIsPause;
                boolean isCaptureSession = isCapturing();
                if (clearAsdAndDocResult) {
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
                // every frame is counted; detection is skipped while capturing and on each interval-th frame
                int frameIndex = ++mPreviewFrameCount;
                // The non-short-circuit | evaluates both sides. An interval of 0 turns off the
                // periodic skip and avoids a modulo by zero. With an interval of 4, frames 4, 8,
                // 12 and so on are skipped.
                boolean skipPreviewDetect = isCaptureSession
                        | (mPreviewFrameDetectInterval != 0
                        && frameIndex % mPreviewFrameDetectInterval == 0);
                if (ProductConfig.isSupportAfLensStatusTracking &&
                        AfLensDataUploadUtils.isNeedUpload() && mPreviewFrameCount >= 60) {
                    int afLensStatus = SettingCharacteristics.getAFLensStatus(mPreviewResult);
                    AfLensDataUploadUtils.updateAfLensDataUploadTimeStamp();
                    NTCameraDataTracking.getInstance().trackingData("af_lens_status",
                            afLensStatus);
                }
                if (!clearAsdAndDocResult && !skipPreviewDetect) {
                    TotalCaptureResult result = mPreviewResult;
                    // QR scanning runs only when there is a preview result and its lux index is
                    // below sQrcodeDetectThreshold.
                    if (isSupportQrScanning() &&
                            (mQrCodeDetectionManager != null && result != null &&
                                    (SettingCharacteristics.getLuxIndex(result)
                                            < ProductConfig.sQrcodeDetectThreshold))) {
                        mQrCodeDetectionManager.process(reader);
                    }
                    int displayOrientation = getDisplayOrientation();
                    if (isFrontCam()) {
                        // For multiples of 90, the front camera maps d to (270 - d) mod 360, so 0
                        // becomes 270 and 90 becomes 180. Any other value, including a negative
                        // one that % leaves negative, passes through unchanged. The back camera
                        // adds 90, so 270 becomes 0.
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
                        }
                    } else {
                        displayOrientation = (displayOrientation + 90) % 360;
                    }
                    int orientation = displayOrientation;
                    mPreviewWidth = reader.getWidth();
                    mPreviewHeight = reader.getHeight();
                    ByteBuffer yBuffer = reader.getPlanes()[0].getBuffer();
                    ByteBuffer uBuffer = reader.getPlanes()[1].getBuffer();
                    ByteBuffer vBuffer = reader.getPlanes()[2].getBuffer();
                    int yRowStride = reader.getPlanes()[0].getRowStride();
                    int uvRowStride = reader.getPlanes()[1].getRowStride();
                    if (ProductConfig.isSupportRaterDetect) {
                        LsdInterface.getInstance().detProcess(isFrontCam(), reader, orientation,
                                mPreviewResult, mScoreUpdateListener);
                    }
                    // -1 marks values that are not known until the first preview result arrives.
                    float luxIndex = -1.0F, adrcGain = -1.0F, ir = -1.0F;
                    if (result != null) {
                        luxIndex = SettingCharacteristics.getLuxIndex(result);
                        adrcGain = SettingCharacteristics.getAdrcGain(result);
                        ir = SettingCharacteristics.getIR(result);
                    }
                    int cameraId = mModuleRequester.getCameraId();
                    // On a camera with several physical ids, the recommended master id replaces
                    // the logical id.
                    if (mPhysicalIds != null && mPhysicalIds.length > 1 && result != null) {
                        cameraId = SettingCharacteristics.getRecommendMasterCameraId(result);
                    }
                    String asdSelectResultPref = mModuleReference
                            .getSettingProxy()
                            .getPreferenceValueFromKey("pref_asd_select_result_key");
                    int asdResult = previousSceneType;
                    boolean isSceneChanged = false;
                    if (AsdHelper.AsdSceneType.AUTO.getTypeName().equals(asdSelectResultPref)) {
                        // && binds tighter than ||. Night is chosen when the result reports a
                        // night scene, or when super resolution is on and the night check is above
                        // 0. Either way it also needs live photo off and canTakeBokehNight. Night
                        // takes precedence over the ASD detector below.
                        boolean isNightScene = !isLivePhotoOn() && (SettingCharacteristics
                                .isNightSceneDetected(result, cameraId,
                                        mModeId) || isSuperResolutionOn() && mNightCheckDetectScene > 0)
                                && MutualExclusionSwitchUtil.canTakeBokehNight();
                        if (isNightScene) {
                            asdResult = AsdHelper.AsdSceneType.NIGHT.getId();
                            String colorModeValue = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_color_mode_key");
                            if (!"-1".equals(colorModeValue) && AsdHelper.AsdSceneType.isColorModeScene(asdResult)) {
                                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key", "10004");
                            }
                            mHasClearAsdResult = false;
                        } else if (mAsdOn) {
                            boolean isFaceDetected = false;
                            boolean isOverBright = false;
                            float[] customInfo = null;
                            if (result != null) {
                                // each value keeps what was read before the first failure
                                try {
                                    customInfo = SettingCharacteristics.tryGet(result,
                                            SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
                                    isFaceDetected = result.get(CaptureResult.STATISTICS_FACES).length > 0;
                                    isOverBright = customInfo[11] > 5000.0F;
                                } catch (Exception e) {
                                }
                            }

                            asdResult = SceneDetectionUtil.getPreviewSceneResult(
                                    yBuffer, uBuffer, vBuffer, mPreviewWidth, mPreviewHeight,
                                    yRowStride, uvRowStride, orientation, sceneType, sceneRating,
                                    isFaceDetected,isOverBright);
                            if (SUPPORT_FORCE_DETECT_DOC) {
                                asdResult = 12;   //force select DOCUMENT scene
                            }
                            String colorModeValue = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_color_mode_key");
                            if (!"-1".equals(colorModeValue)) {
                                if (AsdHelper.AsdSceneType.isColorModeScene(asdResult)) {
                                    // Scene ids map to preference values by offset, so scene 3
                                    // stores "10003". Scenes that are not colour-mode scenes store
                                    // "10000". A preference of "-1" is never changed.
                                    mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key", String.valueOf(10000 + asdResult));
                                } else {
                                    mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key", "10000");
                                }
                            }
                            if (mDebugMode) {
                                String asdDebugInfo = String.format(Locale.ENGLISH, "type=[%3d,%3d,%3d] rate=[%4d,%4d,%4d] asdResult=%d B2D=%f",
                                        sceneType[0], sceneType[1], sceneType[2],
                                        sceneRating[0], sceneRating[1], sceneRating[2], asdResult, customInfo!=null ? customInfo[11]:0.0F);
                                mOutputInterface.postMessageToUi(10310, asdDebugInfo, 0, 0);
                            }
                            // Night from the detector is demoted to AUTO here, because night is
                            // only reported through the branch above.
                            if (asdResult == AsdHelper.AsdSceneType.NIGHT.getId()) {
                                asdResult = AsdHelper.AsdSceneType.AUTO.getId();
                            }
                            // Text becomes -1 when a filter is active. It also becomes -1 when
                            // isSupportDetectDocUW is false and zoom is below 1.0.
                            if (asdResult == AsdHelper.AsdSceneType.TEXT.getId()
                                    && (mModuleRequester.getFilterId() > 0 || !ProductConfig.isSupportDetectDocUW && getZoomRatio() < 1.0F)) {
                                asdResult = -1;
                            }
                            mAsdResultText = (asdResult == AsdHelper.AsdSceneType.TEXT.getId());
                        } else {
                            if (ProductConfig.isSupportColorMode && mModuleRequester.getColorModeId() > Integer.parseInt("10000")) {
                                mModuleReference.getSettingProxy().setPreferenceValueToKey("pref_color_mode_key", "10000");
                            }
                            // With ASD off, asdResult starts from previousSceneType. It becomes -1
                            // only if a result is still shown or the previous scene was night.
                            // Otherwise it equals previousSceneType and no change is posted.
                            if (!mHasClearAsdResult || asdResult == AsdHelper.AsdSceneType.NIGHT.getId()) {
                                asdResult = -1;
                            }
                        }

                        // Everything below runs only on a change. FLOWERS is requested on entering
                        // the flower scene and NONE on leaving it. Other transitions send no
                        // scene-mode request.
                        if (previousSceneType != asdResult) {
                            int flowersId = AsdHelper.AsdSceneType.FLOWER.getId();
                            if (asdResult == flowersId) {
                                LogUtil.d("NcfPhotoMode", "onImageAvailable: NT_SCENE_MODE_REQ=FLOWERS");
                                mModuleRequester.set(SettingCharacteristics.NT_SCENE_MODE_REQ, SettingCharacteristics.NTSceneMode.FLOWERS.ordinal(), false);
                                isSceneChanged = true;
                            } else if (previousSceneType == flowersId) {
                                LogUtil.d("NcfPhotoMode", "onImageAvailable: NT_SCENE_MODE_REQ=NONE");
                                mModuleRequester.set(SettingCharacteristics.NT_SCENE_MODE_REQ, SettingCharacteristics.NTSceneMode.NONE.ordinal(), false);
                                isSceneChanged = true;
                            }
                            if (asdResult == AsdHelper.AsdSceneType.NIGHT.getId()) {
                                LogUtil.d("NcfPhotoMode", "SCENE IS NIGHT");
                                mOutputInterface.postMessageToUi(10301, false, asdResult, 0);
                                previousSceneType = asdResult;
                                // The cleared flag is true only when the stored scene is -1.
                                mHasClearAsdResult = previousSceneType == -1;
                            } else if ("off".equals(getAsdValue()) && ProductConfig.isSupportSettingAsd) {
                                LogUtil.d("NcfPhotoMode", "SCENE DETECTION TURN OFF");
                                mOutputInterface.postMessageToUi(10301, true, 0, 0);
                                previousSceneType = -1;
                                mHasClearAsdResult = true;
                                asdResult = -1;
                            } else {
                                LogUtil.d("NcfPhotoMode", "SCENE DETECTION TURN ON asdResult=" + asdResult);
                                mOutputInterface.postMessageToUi(10301, false, asdResult, 0);
                                previousSceneType = asdResult;
                                mHasClearAsdResult = previousSceneType == -1;
                            }
                        }
                    }
                    if (mDebugMode) {
                        AsdHelper.AsdSceneType nowType = AsdHelper.AsdSceneType.convertSceneType(asdResult);
                        mOutputInterface.postMessageToUi(10337, nowType.getTypeName(), 0, 0);
                    }
                    float[] customInfo = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
                    // hdrd is customInfo[10] only when the remote switch equals 1 and the info
                    // exists. Otherwise it is -1.
                    int hdrd = NTCameraConfigCenter.NT_HDRD_SWITCH == 1 && customInfo != null ? (int) (customInfo[10]) : -1;
                    // The boolean argument is true for a night result, a zoom of 2.1 or more, an
                    // active filter, or motion photo on.
                    int isHdr = mHdrDetectionHelper.checkHdrDetectionResult(
                            yBuffer, uBuffer, vBuffer, mPreviewWidth, mPreviewHeight,
                            yRowStride, uvRowStride, orientation, luxIndex, adrcGain, ir,cameraId,
                            asdResult == AsdHelper.AsdSceneType.NIGHT.getId() ||
                                    getZoomRatio() >= 2.1 ||
                                    mModuleRequester.getFilterId() > 0 ||
                                    (mMotionManager != null && mMotionManager.isMotionPhotoOn()),  hdrd);
                    hdrDetectResult = isHdr > 0;
                    mHdrDetectionHelper.handleHdrResult(mModuleReference.getSettingProxy(), isHdr);
                    boolean rawHdrEnableResult = false;
                    if (result != null && ProductConfig.sSupportHdrAlgoBitMasker.isEnable(3) && !ProductConfig.isMTK) {
                        try {
                            Integer value = result.get(SettingCharacteristics.NT_RAW_HDR_ENABLE_RESULT);
                            rawHdrEnableResult = value != null && value == 1;
                            // When HDR is detected and the result reports raw HDR enabled,
                            // NT_RAW_HDR_ENABLE is requested as 0. A read failure is logged and
                            // leaves the flag false.
                            if (hdrDetectResult && rawHdrEnableResult) {
                                mModuleRequester.set(SettingCharacteristics.NT_RAW_HDR_ENABLE,
                                        0, true);
                            }
                        } catch (Exception e) {
                            LogUtil.e("NcfPhotoMode", "NT_RAW_HDR_ENABLE_RESULT, Exception e = ", e);
                        }
                    }
                    frameCount ++;
                    if (mDocDetectionOn.get()) {
                        if (mModuleRequester.getFilterId() <= 0) {
                            if (mDecodeHandler != null && mDecodeHandler.isRunnable
                                    && !mDecodeHandler.hasMessages(10001)) {
                                // Document detection is sent on every third analysed frame
                                // (frameCount 3, 6, 9, and so on). It is sent only when no 10001
                                // message is pending, so at most one is queued. frameCount counts
                                // only frames that reach analysis.
                                if (frameCount % 3 == 0) {
                                    detectPreviewData(yBuffer, uBuffer, vBuffer, mPreviewWidth,
                                            mPreviewHeight, yRowStride, uvRowStride);
                                }
                            }
                            // This is set even on frames where nothing was sent, so turning
                            // detection off later posts exactly one 10300.
                            mHasClearDocResult = false;
                        } else {
                            mDecodeHandler.removeMessages(10001);
                            mOutputInterface.postMessageToUi(10300, null,
                                    0, 0);
                        }
                    } else {
                        if (!mHasClearDocResult) {
                            mDecodeHandler.removeMessages(10001);
                            mOutputInterface.postMessageToUi(10300, null, 0, 0);
                            mHasClearDocResult = true;
                        }
                    }
                    if (isFrontCam() && mMaskDetectionOn) {

                        // Mask detection runs on the first analysed frame and then on every sixth
                        // one. maskCount climbs from 0 to 5 over five frames, and the sixth frame
                        // detects and resets it. A mask is reported at once. "No mask" is reported
                        // only after three negative runs in a row while a mask is shown, which is
                        // about eighteen frames.
                        if (mMaskDetectionInit || maskCount >= 5) {
                            boolean result2 = MaskDetectionUtil.detect(yBuffer, uBuffer,
                                    vBuffer, mPreviewWidth, mPreviewHeight, yRowStride,
                                    uvRowStride, orientation);
                            if (mMaskDetected && !result2) {
                                maskOffCount++;
                            } else if (result2) {
                                maskOffCount = 0;
                            }
                            if (mMaskDetected != result2 && result2) {
                                mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 1, false);
                                LogUtil.i("NcfPhotoMode", "onImageAvailable: NT_MASK_DETECTED_KEY true");
                                // On the first run a positive sets the key without setting
                                // mMaskDetected, so the next positive sets the key again.
                                if (!mMaskDetectionInit) mMaskDetected = true;
                                isSceneChanged = true;
                            } else if (maskOffCount >= 3) {
                                mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0, false);
                                LogUtil.i("NcfPhotoMode", "onImageAvailable: NT_MASK_DETECTED_KEY false");
                                mMaskDetected = false;
                                maskOffCount = 0;
                                isSceneChanged = true;
                            }
                            maskCount = 0;
                        } else {
                            maskCount++;
                        }
                        mMaskDetectionInit = false;
                    } else {
                        if (mMaskDetected) {
                            mMaskDetected = false;
                            LogUtil.i("NcfPhotoMode", "MaskDetection force clear result");
                            mModuleRequester.set(SettingCharacteristics.NT_MASK_DETECTED_KEY, (byte) 0, false);
                            maskCount = 0;
                            isSceneChanged = true;
                        }
                    }
                    // Flower and mask changes together trigger one updatePreview(false) per frame,
                    // not one per key.
                    if (isSceneChanged) {
                        mModuleRequester.updatePreview(false);
                    }

                } else if (mQrCodeDetectionManager != null) {
                    mQrCodeDetectionManager.clearResult();
                }
                // With a writer present, the frame goes through BeautyShotUtil and is then queued
                // to the writer. Without one it is decremented.
                if (mImageWriter != null) {
                    Image.Plane[] planes = reader.getPlanes();
                    Image.Plane yPlane = planes[0];
                    Image.Plane uPlane = planes[1];
                    Image.Plane vPlane = planes[2];
                    BeautyShotUtil.ProcessPreview(yPlane.getBuffer(), uPlane.getBuffer(),
                            vPlane.getBuffer(), null,
                            false,
                            reader.getWidth(), reader.getHeight(),
                            vPlane.getRowStride(), uPlane.getRowStride(),
                            uPlane.getPixelStride(), getCaptureOrientation());
                    enqueueImageWriter(reader);

                } else {
                    reader.decrement();
                }
            }
        }
    };

    /**
     * 10502 is posted only for a score of exactly 1.0. The debug text also needs
     * DET_DEBUG_ENABLED.
     */
    private final LsdInterface.ScoreUpdateListener mScoreUpdateListener = score -> {
        if (score == 1.0F) {
            mOutputInterface.postMessageToUi(10502, null, 0, 0);
        }
        if (mDebugMode && LsdInterface.DET_DEBUG_ENABLED) {
            String scoreInfo = String.format(Locale.ENGLISH, "raterScore:%.2f", score);
            mModuleReference.getModuleOutput().postMessageToUi(10503, scoreInfo, 0, 0);
        }
    };

    /**
     * This callback reads preview results and drives the night scene, motion, HDR, tuning and
     * in-sensor zoom request keys.
     */
    protected CameraCaptureSession.CaptureCallback mPreviewCallback =
            new CameraCaptureSession.CaptureCallback() {
                private int mMotionEnable = 0;
                private double mMotionSpeed = 0.0d;
                private int mMotionSpeedLevel = 0;
                private boolean mScreenFlashing = false,
                        mCurrentMotionDetectDisable = true;
                private long mScreenFlashingChangeTimestamp = -1L;
                private int lastMotionEnableMetaValue = -1;

                // This starts at the high threshold, and the hysteresis below switches it between
                // the high and low values.
                private int mInSensorZoomIsoThreshold = ProductConfig.sInSensorZoomIsoHighThreshold;

                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    // The result is stored before the capture check, so the YUV listener always
                    // sees the newest result, even while capturing.
                    NcfPhotoMode.this.mPreviewResult = result;

                    // Nothing else runs during capture, so no request keys change from here
                    // mid-capture.
                    if (isCapturing()) {
                        return;
                    }

                    Rational[] ccmMatrixs = result.get(
                            SettingCharacteristics.QC_CCM_RATIONAL);
                    // This assumes a numeric device id. A non-numeric id throws here.
                    int cameraId = Integer.parseInt(session.getDevice().getId());
                    boolean isContinuousShotOrRecord = isContinuousShotOrRecording();
                    boolean isMotionPhotoOn = mMotionManager != null
                            && mMotionManager.isMotionPhotoOn();
                    // The night check runs only outside continuous shot, recording and motion
                    // photo, and only when the helper exists. Otherwise NONE is stored.
                    if (!isContinuousShotOrRecord && !isMotionPhotoOn && mSuperNightHelper != null && MutualExclusionSwitchUtil.canTakeBokehNight()) {
                        mNightCheckDetectScene = mSuperNightHelper.checkNightSceneMode(cameraId, result, hdrDetectResult, mHdrDetectionHelper.getExpPercent());
                    } else {
                        mNightCheckDetectScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();
                    }

                    boolean isSuperResolutionOn = isSuperResolutionOn();

                    // The CCM result is replaced only when its first element is a number.
                    // Otherwise the previous one is kept.
                    if (ccmMatrixs.length > 0
                            && !ccmMatrixs[0].isNaN()) {
                        mCCMPreviewResult = result;
                    }

                    if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(2)) {
                        int[] yHist = SettingCharacteristics.getYHist(result);
                        if (yHist != null && yHist.length > 0) {
                            mHistPreviewResult = result;
                        } else {
                            LogUtil.e("NcfPhotoMode", "onCaptureCompleted: yHits == null");
                        }
                    }

                    boolean isScreenFlashing = mModuleRequester.isScreenFlashing();
                    if (mScreenFlashing != isScreenFlashing) {
                        mScreenFlashingChangeTimestamp = SystemClock.elapsedRealtime();
                        mScreenFlashing = isScreenFlashing;
                    }
                    float currentLuxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);
                    // Brightness is reported only while the screen is not flashing and more than
                    // 500 ms after the flashing state last changed. The initial -1 timestamp lets
                    // the first frames pass.
                    if (!isScreenFlashing
                            && Math.abs(SystemClock.elapsedRealtime() - mScreenFlashingChangeTimestamp) > 500L) {
                        // This is true when the lux index is at or above the front flash
                        // threshold.
                        boolean flashOnWhenLowAmbientLight = currentLuxIndex >= AbstractModeImpl.sFlashLuxFrontThreshold;
                        mModuleReference.getSettingProxy().onBrightValueChanged(flashOnWhenLowAmbientLight);
                    }

                    if (null != mPhysicalIds && mPhysicalIds.length > 1) {
                        int masterId = SettingCharacteristics.getRecommendMasterCameraId(result);
                        // A negative master id keeps the camera id taken from the session.
                        if (masterId >= 0) {
                            cameraId = masterId;
                        }
                    }
                    boolean needUpdate = false;
                    // true only when motion detection was switched on by this frame
                    boolean motionApplied = false;
                    double motionSpeed = 0.0;
                    int motionEnable;
                    int motionSpeedLevel;
                    // Motion keys are driven from results only on QCOM, off the wide-angle camera,
                    // and outside continuous shot, recording and motion photo.
                    if (!isContinuousShotOrRecord && !isMotionPhotoOn && !Utils.isWideAngleCam(cameraId) && ProductConfig.isQCOM) {
                        double motionExposureTime = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_EXPOSURETIME, 0D);
                        motionEnable = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_ENABLE, 0);
                        motionSpeed = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_SPEED, 0D);
                        motionSpeedLevel = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_SPEED_LEVEL, 0);
                        boolean usingMotionSpeedSetting = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_motion_detection_key"));

                        // A change counts only when the motion detection preference is "on".
                        // Otherwise the result values are ignored.
                        boolean isMotionStatusChange = (mMotionEnable != motionEnable
                                || mMotionSpeedLevel != motionSpeedLevel) && usingMotionSpeedSetting;
                        if (isMotionStatusChange) {
                            needUpdate = true;
                            // Motion is switched off while continuous shooting, at or below the
                            // daytime speed threshold, or when the result's enable value is not 1.
                            // Applying motion also forces the night scene request to NONE.
                            if (mIsContinuousShooting || motionSpeed <= NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD || motionEnable != 1) {
                                mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE, 0, false);
                                mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, 0, false);

                                mMotionEnable = 0;
                                mMotionSpeed = 0;
                                mMotionSpeedLevel = 0;
                            } else {
                                mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE, motionEnable, false);
                                mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, motionSpeedLevel, false);
                                mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal(), false);

                                mMotionEnable = motionEnable;
                                mMotionSpeed = motionSpeed;
                                mMotionSpeedLevel = motionSpeedLevel;
                                motionApplied = true;
                            }
                        }

                    } else {
                        // Leaving the motion path resets both keys once. The stored zeros stop the
                        // reset from repeating.
                        if (mMotionEnable != 0 || mMotionSpeedLevel != 0) {
                            mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE, 0, false);
                            mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED_LEVEL, 0, false);
                            mMotionEnable = 0;
                            mMotionSpeed = 0;
                            mMotionSpeedLevel = 0;
                        }

                        // On MTK these values feed only the debug text below. No key is set from
                        // them.
                        if (ProductConfig.isMTK) {
                            motionEnable = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_ENABLE, 0);
                            motionSpeed = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_SPEED, 0D);
                            motionSpeedLevel = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_SPEED_LEVEL, 0);
                        } else {
                            motionEnable = 0;
                            motionSpeedLevel = 0;
                        }

                        final Integer tuningFrameCount = SettingCharacteristics.tryGet(result, SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_RESULT, 0);
                        final Integer tuningFrameIndex = SettingCharacteristics.tryGet(result, SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_RESULT, 0);
                        // A nonzero tuning frame count or index in the result resets both tuning
                        // requests to 0.
                        if ((tuningFrameCount != 0) || (tuningFrameIndex != 0)) {
                            needUpdate = true;
                            mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, 0, false);
                            mModuleRequester.set(SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, 0, false);
                        }

                    }
                    if (!isSuperResolutionOn) {
                        if (!motionApplied && mNightCheckDetectScene != mNightCheckDetectScene && !isCapturing()) {
                            needUpdate = true;
                            mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, mNightCheckDetectScene, false);
                        } else if (motionApplied && (mNightCheckDetectScene != mNightCheckDetectScene)) {
                            needUpdate = true;
                            mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal(), false);
                        }

                    } else {
                        // With super resolution on, the night scene request is held at NONE. A raw
                        // HDR enable result (bit 1, not MTK) is answered with NT_RAW_HDR_ENABLE 0.
                        if (mNightCheckDetectScene != SettingCharacteristics.NightSceneMode.NONE.ordinal() && !isCapturing()) {
                            needUpdate = true;
                            mModuleRequester.set(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY, SettingCharacteristics.NightSceneMode.NONE.ordinal(), false);
                        }
                        if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(1) && !ProductConfig.isMTK) {
                            Integer value = result.get(SettingCharacteristics.NT_RAW_HDR_ENABLE_RESULT);
                            boolean rawHdrEnableResult = value != null && value == 1;
                            if (rawHdrEnableResult) {
                                needUpdate = true;
                                mModuleRequester.set(SettingCharacteristics.NT_RAW_HDR_ENABLE,
                                        0, false);
                            }
                        }
                    }

                    if (ProductConfig.isSupportMotionCapture && ProductConfig.isSupportAppControlMotionDetect) {
                        // Motion detection is disabled during a night scene, after an HDR result,
                        // or when the lux index is outside the lower/upper range. The request
                        // sends 0 to disable and 1 to enable, and only on a change. The state
                        // starts as disabled, so the first request sent can only be an enable.
                        boolean disableMotionDetect = mNightCheckDetectScene > 0 || hdrDetectResult ||
                                currentLuxIndex < NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD ||
                                currentLuxIndex > NTCameraConfigCenter.MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD;
                        if (disableMotionDetect != mCurrentMotionDetectDisable) {
                            needUpdate = true;
                            LogUtil.i("NcfPhotoMode", "need " + (disableMotionDetect ? "disable" : "enable") + " Motion Detect " +
                                    " nightScene:" + (mNightCheckDetectScene > 0) +
                                    " hdrDetectResult:" + hdrDetectResult +
                                    " currentLuxIndex:" + currentLuxIndex +
                                    " enableLuxRange:[" + NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD + "," + NTCameraConfigCenter.MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD + "]");
                            mModuleRequester.set(SettingCharacteristics.NT_CONTROL_MOTION_DETECT, disableMotionDetect ? 0 : 1, false);
                            mCurrentMotionDetectDisable = disableMotionDetect;
                        }
                    }

                    int isoValue = SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_SENSITIVITY, 0);

                    // ISO hysteresis: the threshold drops to the low value once ISO exceeds the high one
                    boolean keepInSensorZoomStatus = false;
                    // The ISO hysteresis works like this, taking a high threshold of 800 and a low
                    // of 400 as an example. ISO 900 turns the status off and drops the threshold
                    // to 400. ISO 600 keeps it off. ISO 350 turns it back on and restores 800. ISO
                    // 700 then keeps it on.
                    if (isoValue <= mInSensorZoomIsoThreshold) {
                        keepInSensorZoomStatus = true;
                        mInSensorZoomIsoThreshold = ProductConfig.sInSensorZoomIsoHighThreshold;
                    }
                    if (isoValue > ProductConfig.sInSensorZoomIsoHighThreshold) {
                        keepInSensorZoomStatus = false;
                        mInSensorZoomIsoThreshold = ProductConfig.sInSensorZoomIsoLowThreshold;
                    }
                    // In-sensor zoom needs a configured ratio above 0, a zoom of at least 2.0 and
                    // the ISO status above. The key is sent only when this changes.
                    boolean enableInSensorZoom = (ProductConfig.sInSensorZoomRatio > 0) && (getZoomRatio() >= 2.0f) && keepInSensorZoomStatus;
                    if (enableInSensorZoom != mInSensorZoomStatus) {
                        needUpdate = true;
                        mModuleRequester.set(SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, enableInSensorZoom ? 1 : 0, false);

                        mInSensorZoomStatus = enableInSensorZoom;
                    }

                    if (mDebugMode) {
                        float totalGain = SettingCharacteristics.getTotalGain(result);
                        float sensorGain = SettingCharacteristics.getSensorGain(result, cameraId);
                        long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);

                        float[] technicalData = SettingCharacteristics.tryGet(result, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
                        if(technicalData != null) {
                            String motionDetectText = String.format(Locale.ENGLISH, "motion detect: speed: %.3f, speed_leve:%d, motion_enable:%d,tGain:%.2f,sGain:%.2f,sensorExp:%d\n" +
                                            "CustomHDRD: aelvreal:%.2f, dyrange:%.2f, ratio:%.2f, B2M:%.2f, M2D:%.2f, MidRatio:%.2f, oeRatio:%.2f, hdrDetect:%.2f",
                                    motionSpeed, motionSpeedLevel, motionEnable,
                                    totalGain, sensorGain, exposureTime,
                                    technicalData[3], technicalData[4], technicalData[5], technicalData[6],
                                    technicalData[7], technicalData[8], technicalData[9], technicalData[10]);
                            mOutputInterface.postMessageToUi(10441, motionDetectText, 0, 0);
                        }else {
                            String motionDetectText = String.format(Locale.ENGLISH, "motion detect: speed: %.3f, speed_leve:%d, motion_enable:%d,tGain:%.2f,sGain:%.2f,sensorExp:%d\n",
                                    motionSpeed, motionSpeedLevel, motionEnable,
                                    totalGain, sensorGain, exposureTime);
                            mOutputInterface.postMessageToUi(10441, motionDetectText, 0, 0);
                        }
                    }

                    // This gives at most one preview update per result, and none after leaving
                    // photo mode.
                    if (needUpdate && mIsStillInPhotoMode) {
                        mModuleRequester.updatePreview(true);
                    }

                }
            };

    /**
     * This listener for short video encoding updates the duration text and, when encoding ends,
     * keeps or deletes the file.
     */
    TextureMovieEncoder.TextureMovieEncoderListener mEncoderListener =
            new TextureMovieEncoder.TextureMovieEncoderListener() {
                @Override
                public void onMovieEncoderStarted() {
                    LogUtil.i("NcfPhotoMode", "onMovieEncoderStarted: ");
                }

                @Override
                public void onMovieEncoderProcessed(long duration) {
                    if (LogUtil.isLoggable(Log.VERBOSE)) {
                        LogUtil.v("NcfPhotoMode", "onMovieEncoderProcessed: " + duration);
                    }
                    mDuration = duration;
                    String time = Util.millisecondToTimeString(duration, false);
                    // UI time updates are posted only when the formatted text changes, not on
                    // every encoded frame.
                    if (!time.equals(mDurationStr)) {
                        mDurationStr = time;
                        mModuleRequester.postToUiThread(() -> mModuleReference.getModuleOutput()
                                .onVideoTimeUpdated(time));
                    }
                }

                @Override
                public void onMovieEncodeCompleted(VideoEncoderCore videoEncoderCore, Bitmap bitmap) {
                    LogUtil.i("NcfPhotoMode", "onMovieEncodeCompleted, mShortVideoRecordDuration = " +
                            mDuration);
                    boolean needAddVideo = false;
                    // The video is kept only when a positive duration was reported, the file has a
                    // video track, and its frame count is above 0. Any exception, including one
                    // from addVideoToStorage, leaves needAddVideo false, so the entry is deleted
                    // below.
                    if (mDuration > 0) {
                        FileDescriptor videoFD = videoEncoderCore.getFd();
                        if (videoFD != null) {
                            try {
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(videoFD);
                                String hasVideo = retriever.extractMetadata(
                                        MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                                Log.i("NcfPhotoMode", "onMovieEncodeCompleted: hasVideo=" + hasVideo);
                                if ("yes".equals(hasVideo)) {
                                    String fcStr = retriever.extractMetadata(
                                            MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                                    Log.i("NcfPhotoMode", "onMovieEncodeCompleted: fc=" + fcStr);
                                    if (fcStr != null && Integer.parseInt(fcStr) > 0) {
                                        //insert video
                                        addVideoToStorage(mVideoUri, MediaRecorder.OutputFormat.MPEG_4, "");
                                        needAddVideo = true;
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e("NcfPhotoMode", "onMovieEncodeCompleted: ", e);
                            }
                        }
                    }

                    // The descriptor is closed before the temporary entry is deleted.
                    if (mVideoFD != null) {
                        try {
                            mVideoFD.close();
                        } catch (IOException e) {
                            LogUtil.e("NcfPhotoMode", "onMovieEncodeCompleted: ", e);
                        }
                    }
                    //clean temp file
                    if (!needAddVideo) {
                        if (mVideoUri != null) {
                            ContentResolver resolver = mModuleReference.getAppContext()
                                    .getContentResolver();
                            if (resolver != null) {
                                try {
                                    int ret = resolver.delete(mVideoUri, null, null);
                                    LogUtil.i("NcfPhotoMode", "cleanTempFile for no video frames saved: " +
                                            "ret" + ret);
                                } catch (Exception e) {
                                    LogUtil.e("NcfPhotoMode", "cleanTempFile: ", e);
                                }
                            }
                        }
                    }
                    // After this reset, a later completion with no progress callbacks sees a
                    // duration of -1 and deletes its entry.
                    mVideoFD = null;
                    mVideoUri = null;
                    mDuration = -1;
                    mDurationStr = null;
                }
            };

    /**
     * Helpers for unsupported features stay null. Callers must check mSuperNightHelper,
     * mRawHDRHelper, mMotionCaptureHelper, mRawSuperResolutionHelper and mSrModeHelper.
     */
    public NcfPhotoMode(int modeId, IModuleReference reference, IModuleRequester requester) {
        super(modeId, reference, requester);
        mMotionManager = new MotionManager(mModuleReference);
        mTexturePreview = new TexturePreview(mModuleReference, mModuleRequester);
        mYuvPreview = new YuvPreview(mModuleReference, mModuleRequester, 35, 5);
        mTeleViewHelperPreview = new DownstreamYuvPreview(mModuleReference, mModuleRequester);
        mMainYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, 35,
                AlgoPolicy.MAX_YUV_BUFFER, ProductConfig.isMTK);
        mSubYuvImageCapture = new YuvImageCapture(mModuleReference, mModuleRequester, 35,
                AlgoPolicy.MAX_YUV_BUFFER, ProductConfig.isMTK);
        mMainJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);
        mSubJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);
        mHdrDetectionHelper = new HdrDetectionHelper(reference, requester);
        if (ProductConfig.isSupportSuperNight) {
            mSuperNightHelper = new NightModeHelper(reference, requester, mOutputInterface, this);
        }
        // Bit 2 wins over bit 1. Only one raw HDR helper is created, and it is RawHDRSTHelper when
        // both bits are enabled.
        if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(2)) {
            mRawHDRHelper = new RawHDRSTHelper(reference, requester, mOutputInterface, this);
        } else if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(1)) {
            mRawHDRHelper = new RawHDRHelper(reference, requester, mOutputInterface, this);
        }
        // The field is static, so each construction rereads the property and the value applies to
        // every instance.
        SUPPORT_FORCE_DETECT_DOC = SystemProperties.getBoolean("com.taltato.camera.algo.doc", false);
        mMainRawImageCapture = new MMFRawImageCapture(mModuleReference, mModuleRequester, 32,
                AlgoPolicy.MAX_RAW_BUFFER, ProductConfig.isMTK);
        mSubRawImageCapture = new MMFRawImageCapture(mModuleReference, mModuleRequester, 32,
                AlgoPolicy.MAX_RAW_BUFFER, ProductConfig.isMTK);
        if (ProductConfig.isSupportMotionCapture) {
            mMotionCaptureHelper = new MotionCaptureHelper(reference, requester, mOutputInterface, this);
        }
        // The quick video handler runs on the main looper.
        mVideoHandler = new QuickVideoHandler(this, Looper.getMainLooper());
        // Raw and non-raw super resolution are exclusive, so at most one of the two helpers
        // exists.
        if (ProductConfig.isSupportSuperResolution) {
            if (isRawSuperResolution) {
                mRawSuperResolutionHelper = new RawSuperResolutionHelper(reference, requester, mOutputInterface, this);
            } else {
                mSrModeHelper = new SRModeHelper(reference, requester, this);
            }
        }
    }
}
