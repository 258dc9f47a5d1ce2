package com.taltato.camera.modeLegacyV2;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.AudioManager;
import android.util.Size;
import android.util.SizeF;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.distortioncorrection.DistortionCorrectionUtil;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.captureUtil.PostProcessTask;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.filter.FilterUtil;
import com.taltato.camera.mode.WaterMarkManager;
import com.taltato.camera.modeLegacyV2.motion.MotionManager;
import com.taltato.camera.modeLegacyV2.motioncapture.MotionCaptureHelper;
import com.taltato.camera.modeLegacyV2.usecase.MMFRawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.ImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.YuvPreview;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.glcontext.glrender.CaptureCallback;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.BeautyUtil;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.VendorTagUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/*
 * This file is one part of a larger class. It holds the shutter-press path:
 * choosing the capture pipeline, building the capture request and starting
 * the burst or single-shot capture. Members declared in other parts and used here:
 *   private void handleMotionPhotoJpegReady(int i, MakerNote note, StringBuilder builder, String s, JpegData[] datas, CaptureResult result, Bitmap bitmap, String s1)
 *   private void checkIfHideCaptureTips(boolean[] zs)
 *   private void applySRCaptureRequest(CaptureRequest.Builder builder, int i)
 *   private StringBuilder getDebugDesc(CaptureRequest.Builder builder, StringBuilder builder1, boolean z)
 *   private List<CaptureRequest> buildLLHDRBurstCaptureRequest(CaptureRequest.Builder builder, CaptureResult result, int i)
 *   private boolean isSuperResolutionOn()
 *   protected String getFlashValue()
 *   private byte[] saveDocDetectionImage(JpegData data)
 *   public boolean isCapturing()
 *   private boolean isSupportDistortionCorrection()
 *   private boolean isFrontHdrTouchEv(CaptureRequest.Builder builder)
 */
public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {
    private int mBeautyLevel;
    protected TotalCaptureResult mCCMPreviewResult;
    private boolean mHighPicSzOn;
    private boolean mIsHighDefinitionOn;
    private boolean mIsMotionCaptureAction;
    private String[] mPhysicalIds;
    protected TotalCaptureResult mPreviewResult;
    private volatile boolean mRecording;
    private boolean mDocDetectionOn = false;
    private boolean mShot2SeeAllowPreview = false;
    private boolean hdrDetectResult = false;
    private final boolean isRawSuperResolution;
    private int previousSceneType;
    private Integer mCurrentNightScene;
    private int mNightCheckDetectScene;
    private MotionManager mMotionManager;
    private final TexturePreview mTexturePreview;
    private final YuvPreview mYuvPreview;
    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;
    protected HdrDetectionHelper mHdrDetectionHelper;
    private NightModeHelper mSuperNightHelper;
    private RawHDRHelper mRawHDRHelper;
    protected final RawImageCapture mMainRawImageCapture;
    protected final RawImageCapture mSubRawImageCapture;
    private MotionCaptureHelper mMotionCaptureHelper;
    private RawSuperResolutionHelper mRawSuperResolutionHelper;
    private SRModeHelper mSrModeHelper;

    @Override
    public boolean onShutterButtonClick() {
        if (!isOpened() || isCapturing() || prePause) {
            return false;
        }

        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());

        if (builder == null) {
            return false;
        }
        // Runs on the fresh builder before anything else sets a key, so the settings made below
        // are not undone by the reset.
        SettingCharacteristics.resetCaptureKeys(builder);
        // This static flag is set before the preview-result check, so it is updated even when the
        // press is then rejected.
        PostProcessTask.setUltraHdrOn("on".equals(mModuleRequester.getPreferenceValueForKey("pref_ultra_hdr")));
        mShot2SeeAllowPreview = false;

        // A local snapshot keeps one preview result for the whole method and its callbacks, even
        // if the field is replaced meanwhile.
        final TotalCaptureResult previewResult = mPreviewResult;
        if (previewResult == null) {
            LogUtil.i("PhotoMode", "onShutterButtonClick: skipped for previewResult==null");
            return false;
        }

        // Stamped only after every early rejection, so rejected presses leave no timestamp.
        setShutterTimeStamp();
        final TotalCaptureResult ccmPreviewResult = mCCMPreviewResult;
        final boolean fIsRecording = mRecording;
        final boolean frontCam = isFrontCam();
        final boolean fIsMirror = frontCam && isMirror();
        final int displayOrientation = getDisplayOrientation();
        int orientation = getCaptureOrientation();
        final boolean isMultiCam = mPhysicalIds != null && mPhysicalIds.length > 1;
        int cameraId = mModuleReference.getSettingProxy().getCameraId();

        final int previousEv = mModuleReference.getFeatureManager().getEvValue();

        RawImageCapture mRawImageCapture;
        ImageCapture mYuvImageCapture;
        ImageCapture mJpegImageCapture;
        if (isMultiCam) {
            // A negative id means no recommendation, and the setting's camera id is kept.
            int masterCameraId = SettingCharacteristics.getRecommendMasterCameraId(previewResult);
            if (masterCameraId >= 0) {
                cameraId = masterCameraId;
            }
            // Every camera that is not wide angle counts as main.
            boolean isMainCameraType = !Utils.isWideAngleCam(cameraId);
            mRawImageCapture = isMainCameraType ? mMainRawImageCapture : mSubRawImageCapture;
            mYuvImageCapture = isMainCameraType ? mMainYuvImageCapture : mSubYuvImageCapture;
            mJpegImageCapture = isMainCameraType ? mMainJpegImageCapture : mSubJpegImageCapture;

            // discard free buffers for good
            if (isMainCameraType) {
                // Only the unused camera's RAW and YUV readers drop their free buffers. The JPEG
                // readers keep theirs.
                mSubRawImageCapture.discardFreeBuffers();
                mSubYuvImageCapture.discardFreeBuffers();
            } else {
                mMainRawImageCapture.discardFreeBuffers();
                mMainYuvImageCapture.discardFreeBuffers();
            }
        } else {
            mRawImageCapture = mMainRawImageCapture;
            mYuvImageCapture = mMainYuvImageCapture;
            mJpegImageCapture = mMainJpegImageCapture;
        }

        // This cast is taken before the MMF branch below may point mYuvImageCapture at the raw
        // capture. It therefore always holds the main or sub YUV capture, which is what the
        // helpers and the up-scale size expect.
        final YuvImageCapture mProductionYuvImageCapture = (YuvImageCapture) mYuvImageCapture;

        final Size previewSize = mProductionYuvImageCapture.getUpScaleSize();

        CameraCharacteristics cameraCharacteristics = mModuleReference.getSettingProxy().getCameraCharacteristics(cameraId);
        Rect sensorRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF sensorPhysicalSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        boolean isUWCamera = Utils.isWideAngleCam(cameraId);
        // One-element arrays let the anonymous callbacks write a value that checkIfHideCaptureTips
        // reads later.
        final boolean[] showSteadyToast = new boolean[1];

        boolean isHdrOn = mModuleReference.getSettingProxy().isHdrActive();
        final boolean fIsDocDetection = mDocDetectionOn;

        int filterId = mModuleRequester.getFilterId();

        // SR cannot work while recording
        final boolean superResolutionOn = isSuperResolutionOn() && fIsRecording == false;

        final boolean fUseHighPicSize = mIsHighDefinitionOn;
        final boolean livePhotoOn = !fIsRecording && mMotionManager != null && mMotionManager.isMotionPhotoOn();

        final boolean useSR = superResolutionOn;

        // Enable hdr only when hdr is active, live photo is off, not recording and ev is untouched
        boolean enableHdr = isHdrOn && !livePhotoOn && !fIsRecording && previousEv == 0;

        // 需要AI hdr 检测
        final boolean fbHDRDetection = hdrDetectResult && !fIsRecording && previousEv == 0;

        final float[] expPercent = mHdrDetectionHelper.getExpPercent();
        // Only the first two entries are used, so getExpPercent must return at least two values.
        float[] twoPercent = new float[]{expPercent[0], expPercent[1]};

        final float irRatio = SettingCharacteristics.getIR(mPreviewResult);

        final boolean useHighPicSize = mHighPicSzOn;

        // Beauty is applied only to front-camera shots. Rear shots always use level 0.
        int beautyLevel = frontCam ? mBeautyLevel : 0;
        // A per-shot copy, so any change to the params does not touch the shared
        // BeautyShotUtil.levels.
        int[] portraitParams = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);

        final MakerNote makerNote = new MakerNote();
        // When not recording, mCurrentNightScene is unboxed and must not be null.
        final int nightSceneMode = fIsRecording ? SettingCharacteristics.NightSceneMode.NONE.ordinal() : mCurrentNightScene;
        // Watermark is forced off for live photo and doc detection.
        final int waterMarkStatus = (livePhotoOn || fIsDocDetection) ? 0 : getWaterMarkStatus();

        // Ultra HDR is never used on the wide-angle camera.
        final boolean isUltraHdr = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_ultra_hdr")) && (!isUWCamera);

        builder.set(SettingCharacteristics.QCOM_BURST_FPS, (byte) 0);
        StringBuilder desc = new StringBuilder();

        int detectedNightScene = SettingCharacteristics.NightSceneMode.NONE.ordinal();
        if (previewResult != null) {
            detectedNightScene = SettingCharacteristics.getDetectedNtScene(previewResult);
        }
        // Distortion correction only on the wide-angle camera at normal picture size, when
        // supported and the preference is on.
        boolean needDocCorrection = isUWCamera && !useHighPicSize &&
                isSupportDistortionCorrection() && "on".equals(getPreferenceValueForKey("pref_distortion_correction"));
        mHdrDetectionHelper.addStatusToMakerNote(makerNote);
        if (livePhotoOn) {
            desc.append("motion-photo");
        } else {
            if (mDebugMode) {
                mHdrDetectionHelper.addStatusToDesc(desc);
            }
        }
        LogUtil.d("PhotoMode", "onShutterButtonClick: sr:" + superResolutionOn + ",hp:" + useHighPicSize + ",lp:" + livePhotoOn + ",hdr:" + enableHdr +
                " ,motion capture enable:" + ProductConfig.isSupportMotionCapture + ", nt:" + detectedNightScene + ",dc:" + needDocCorrection);

        float previewZoomRatio = getZoomRatio();

        CapturePhotoInfo capturePhotoInfo = new CapturePhotoInfo();

        int photoMode = getModeId();

        capturePhotoInfo.setPhotoMode(photoMode);
        capturePhotoInfo.setExposure_adjust(previousEv == 0 ? 0 : 1);
        capturePhotoInfo.setExposure_new(previousEv);
        capturePhotoInfo.setTimer(capturePhotoInfo.convertTimerValue(getPreferenceValueForKey("pref_camera_self_timer_key")));
        capturePhotoInfo.setColor_mode(0);
        capturePhotoInfo.setFilter(Effects.EffectNameString[mModuleRequester.getFilterId()]);

        if (mModuleReference.getSettingProxy().getPreviewSize() != null) {
            capturePhotoInfo.setRatio(capturePhotoInfo.convertRatio(
                    SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize())));
        }
        capturePhotoInfo.setMotion(livePhotoOn ? 1 : 0);
        capturePhotoInfo.setCamera_id(getPhysicalCameraId(previewResult));
        capturePhotoInfo.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
        capturePhotoInfo.setImage_quality(useHighPicSize ? 1 : 0);
        capturePhotoInfo.setFlash(CapturePhotoInfo.convertFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")));
        capturePhotoInfo.setRetouching(BeautyUtil.getBeautyType(mBeautyLevel));
        capturePhotoInfo.setBokeh("0");
        String hdrMode = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
        // HDR tracking code: force is 3, off is 0, otherwise 2 when HDR was detected and 1 when
        // not. hdrMode must not be null unless it equals "force".
        if ("force".equals(hdrMode)) {
            capturePhotoInfo.setHdr(3);
        } else if (hdrMode.equalsIgnoreCase("off")) {
            capturePhotoInfo.setHdr(0);
        } else {
            capturePhotoInfo.setHdr(hdrDetectResult ? 2 : 1);
        }

        // Night tracking code: preference off is 2, a detected night scene above 0 is 1, otherwise
        // 0.
        if (getPreferenceValueForKey("pref_photo_night_key").equalsIgnoreCase("off")) {
            capturePhotoInfo.setNightmode(2);
        } else {
            if (mNightCheckDetectScene > 0) {
                capturePhotoInfo.setNightmode(1);
            } else {
                capturePhotoInfo.setNightmode(0);
            }
        }

        NTCameraDataTracking.getInstance().trackingData("photo_info", capturePhotoInfo.toString());

        // The motion-capture and super-night helpers are only tried when forced HDR detection is
        // unsupported, and only without live photo or recording, at zoom up to 4.04. The first
        // helper that returns true owns the shot, and the method returns true at once.
        if (!mHdrDetectionHelper.getSupportForceDetectHdr()) {
            if (!livePhotoOn && !fIsRecording && previewZoomRatio <= 4.04f) {
                if (ProductConfig.isSupportMotionCapture) {
                    if (mMotionCaptureHelper.onShutterButtonClick(mRawImageCapture, mProductionYuvImageCapture, builder, ccmPreviewResult, mDebugMode,
                            hdrDetectResult, makerNote, desc, isUWCamera, useHighPicSize, expPercent, previousSceneType, previewZoomRatio)) {
                        return true;
                    }
                }

                // This runs after motion capture. It is reached only if motion capture is
                // unsupported or declined the shot.
                if (mSuperNightHelper.onShutterButtonClick(ccmPreviewResult, mRawImageCapture, mProductionYuvImageCapture, builder, cameraId,
                        nightSceneMode, fUseHighPicSize, beautyLevel, useHighPicSize, makerNote, desc, null, previousSceneType, isUltraHdr)) {
                    return true;
                }
            }
        }

        // One random id per press. It keys the storage packet, the post-process tasks and every
        // log line of this shot.
        final String sessionId = UUID.randomUUID().toString();
        // jpegData[0] holds the full capture. jpegData[1] holds the JPEG made from the preview
        // thumbnail. Both travel together to storage under the same session id.
        final JpegData[] jpegData = new JpegData[2];

        final String[] jpegMakerNote = new String[1];

        final Bitmap[] ccmPreviewThumb = new Bitmap[1];
        if (isUWCamera) {
            mModuleReference.getCameraDataTracking().trackingData("uw_capture", 1);
        }
        mModuleReference.getCameraDataTracking().trackingData("capture", 1);
        if (useHighPicSize) {
            mModuleReference.getCameraDataTracking().trackingData("high_quality_capture", 1);
        }

        LogUtil.d("PhotoMode", "hdr=" + fbHDRDetection + ",livePhoto=" + livePhotoOn);

        // Precedence for applying capture keys: live photo or recording first, then SR, then the
        // LLHDR night scene with AI HDR detection, then the default path, which uses enableHdr.
        if (livePhotoOn || fIsRecording) {
            mModuleReference.getCameraDataTracking().trackingData(isFrontCam()
                            ? "front_live_photo_capture" : "back_live_photo_capture"
                    , 1);
            applyCaptureKeys(builder, previewResult, false, !useSR);
        } else if (useSR) {
            applyCaptureKeys(builder, previewResult, false, false);
        } else if (!mHdrDetectionHelper.getSupportForceDetectHdr() && !ProductConfig.isSupportSuperNightLite && detectedNightScene >= SettingCharacteristics.NightSceneMode.LLHDR.ordinal()
                && fbHDRDetection) {
            applyCaptureKeys(builder, previewResult, false, !useSR, fbHDRDetection);
        } else {
            applyCaptureKeys(builder, previewResult, enableHdr, !useSR);
        }

        if (getZoomRatio() >= 2.0f) {// 后置ZOOM拍照次数
            mModuleReference.getCameraDataTracking().trackingData("back_zoom_capture", 1);
        }

        String captureFlash = ("physicalId:" + cameraId + ";flash mode:" + getFlashValue());
        mModuleReference.getCameraDataTracking().trackingData("flash_capture_mode", captureFlash);

        if (mDebugMode) {
            getDebugDesc(builder, desc, enableHdr);
        }

        Integer mfnr = builder.get(CaptureRequest.NOISE_REDUCTION_MODE);
        // High-quality noise reduction implies a multi-frame burst, which frameCount below counts
        // as 3.
        boolean frameAlign = mfnr != null && CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY == mfnr;
        boolean useHdr = enableHdr && ProductConfig.isSupportLocalHDR;

        Integer t = builder.get(SettingCharacteristics.NT_NIGHT_SCENE_MODE_REQUEST_KEY);
        // Read after applyCaptureKeys so it sees the night-scene value that call left on the
        // builder. Reading it earlier would only see the reset state.
        boolean useLowLightHdr = ProductConfig.isSupportLLHDR && t != null && t == SettingCharacteristics.NightSceneMode.LLHDR.ordinal();
        final float exposureIndex = SettingCharacteristics.getLuxIndex(previewResult);
        // Low-light shots are rear only, without live photo or recording, with LLS enabled and a
        // detected scene of at least 18.
        final boolean lowLightShot = !livePhotoOn && !fIsRecording && !frontCam && SettingCharacteristics.isLLSEnable(previewResult) && detectedNightScene >= 18;
        // Burst length: 7 frames for a low-light shot, 5 for LLHDR, 3 for high-quality noise
        // reduction or HDR, otherwise 1.
        final int frameCount = lowLightShot ? 7 : useLowLightHdr ? 5 : frameAlign || enableHdr ? 3 : 1;
        final int lowLightExposureFactor = lowLightShot ? 100 : 50;
        final int llsExpTime = previewResult != null && lowLightShot ? SettingCharacteristics.getLLSExpTime(exposureIndex, isUWCamera, false) : 0;
        // Thumbnail delay is exposure time × frame count plus a margin. For example, a low-light
        // exposure time of 200 gives 200 × 7 + 100 = 1500. Without a low-light shot llsExpTime is
        // 0 and the value is just 50, but it is only used as a delay when lowLightShot is true.
        final int quickThumbDelay = llsExpTime * frameCount + lowLightExposureFactor;
        LogUtil.i("PhotoMode", "onShutterButtonClick: expTime=" + llsExpTime + ", frames=" + frameCount + ", quickThumbDelay=" + quickThumbDelay
                + ",lls=" + lowLightShot);

        // The simple case has no Ultra HDR, no watermark, no SR and no high definition. It is the
        // only starting point for the JPEG path.
        final boolean simpleProcess = !isUltraHdr && waterMarkStatus <= 0 && !useSR && !fUseHighPicSize;
        boolean isLongExposureOrEvSupport = simpleProcess;
        boolean isUseEv = false;

        if (useLowLightHdr || needDocCorrection || useHdr || fUseHighPicSize || beautyLevel > 0) {
            isLongExposureOrEvSupport = false;
        }
        // With HDR or LLHDR and no high definition, isFrontHdrTouchEv can route the shot back to
        // the JPEG path. isUseEv then makes both paths force CONTROL_MODE_AUTO with scene mode
        // disabled.
        if (!isLongExposureOrEvSupport && !fUseHighPicSize && (useHdr || useLowLightHdr)) {
            isLongExposureOrEvSupport = isFrontHdrTouchEv(builder);
            isUseEv = true;
        }
        // This comes after the EV check so a filter always wins: any filterId above 0 sends the
        // shot through the YUV branch, where the filter is applied.
        if (filterId > 0) {
            isLongExposureOrEvSupport = false;
        }
        // When useMmfSetting is true, each burst below is a single built request. When it is
        // false, MMFRawImageCapture.BuilderList fills the request list instead. Live photo,
        // recording and doc detection always use the single request.
        boolean useMmfSetting = livePhotoOn || fIsRecording || fIsDocDetection;
        if (ProductConfig.isSupportMMFOffline && !useHighPicSize && 1 != cameraId && !useMmfSetting) {
            // For an MMF request, both the YUV and the JPEG capture handles point at the raw
            // capture for the rest of the shot. Otherwise the shot falls back to a single request.
            if (MMFRawImageCapture.isMMFRequest(builder, previewResult)) {
                mYuvImageCapture = mRawImageCapture;
                mJpegImageCapture = mYuvImageCapture;
            } else {
                useMmfSetting = true;
            }
        }
        // Doc detection never takes the YUV branch, whatever the flag says.
        if (!isLongExposureOrEvSupport && !fIsDocDetection) {
            if (livePhotoOn) {
                applySRCaptureRequest(builder, 0);
                LogUtil.d("PhotoMode", "onShutterButtonClick: use YuvCapture livePhoto on");
                mYuvImageCapture.configCaptureRequestBuilder(builder);
                builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);

                if (isUseEv) {
                    builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                    builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
                }
                mIsMotionCaptureAction = false;
                // The assignment records whether a pending motion photo was taken. onCaptureFailed
                // reports a motion failure only in that case.
                if (mIsMotionCaptureAction = mMotionManager.onPendingTakeMotionPhoto()) {
                    mMotionManager.onCaptureStart();
                    mMotionManager.onMotionActionStart();
                }
                final CaptureResult[] captureResult = new CaptureResult[1];
                final boolean[] captureFailed = new boolean[1];
                // The preview frame is mirrored when the front camera shot is not mirrored.
                boolean needMirror = frontCam && !fIsMirror;
                PreviewShotCallback mCaptureCallback = new PreviewShotCallback(displayOrientation, 1.0f, needMirror, WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                    @Override
                    public void onOneShotPreviewFrameData(ByteBuffer byteBuffer, int width, int height) {
                        if (byteBuffer != null) {
                            Runnable finishCallback = () -> {
                                ccmPreviewThumb[0] = createThumbFromByteBuffer(byteBuffer, width, height);
                                jpegData[1] = BitmapUtils.compressJpeg(ccmPreviewThumb[0], 90, 0);
                                // The quick preview thumbnail is stored only while the full JPEG
                                // is still missing and the capture has not failed. Once
                                // jpegData[0] exists, the full-image path does the storing.
                                if (jpegData[0] == null && !captureFailed[0]) {
                                    addPhotoToStorage(sessionId, jpegData, null, desc.toString(), -1, filterId, ccmPreviewThumb[0]);
                                    mShot2SeeAllowPreview = true;
                                }
                            };

                            // Low-light shots delay the thumbnail by quickThumbDelay; all other
                            // shots post it at once.
                            if (lowLightShot && quickThumbDelay > -1) {
                                CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finishCallback, quickThumbDelay);
                            } else {
                                CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finishCallback, 0);
                            }

                        }
                    }
                };

                CaptureCallback mImageCallback = new CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        LogUtil.i("PhotoMode", "onCaptureCompleted: yuvImageCapture, zsl" + result.get(CaptureResult.CONTROL_ENABLE_ZSL) + ",sid=" + sessionId);
                        captureResult[0] = result;

                        makerNote.put("MODE", "PHOTO");
                        makerNote.put("PROC", "MP");

                        CapturePostProcessingCenter.addCommonMakerNote(result, makerNote);

                        jpegMakerNote[0] = makerNote.build();

                        LogUtil.i("PhotoMode", "onCaptureCompleted: " + jpegMakerNote[0]);
                        // Half of a two-way hand-off with the image listener. Whichever of capture
                        // result and JPEG arrives second calls handleMotionPhotoJpegReady.
                        if (jpegData[0] != null) {
                            handleMotionPhotoJpegReady(filterId, makerNote, desc, sessionId, jpegData, captureResult[0], ccmPreviewThumb[0], jpegMakerNote[0]);
                        }
                    }

                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                        LogUtil.i("PhotoMode", "onCaptureFailed: yuvImageCapture" + ",sid=" + sessionId);
                        if (mIsMotionCaptureAction && mMotionManager != null) {
                            mMotionManager.onMotionActionFail();
                        }
                    }

                    @Override
                    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                        LogUtil.i("PhotoMode", "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid=" + sessionId);
                        checkIfHideCaptureTips(showSteadyToast);
                    }

                    @Override
                    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                        LogUtil.i("PhotoMode", "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid=" + sessionId);
                        checkIfHideCaptureTips(showSteadyToast);
                    }

                    @Override
                    public void updateCaptureFailed() {
                        super.updateCaptureFailed();
                        captureFailed[0] = true;
                        deletePhotoFromStorage(sessionId);
                        LogUtil.i("PhotoMode", "updateCaptureFailed: +++++++++++");
                    }
                };

                ImageCapture.OnImageAvailableListener onImageAvailableListener = (ref, maxFileSize) -> {
                    LogUtil.i("PhotoMode", "onImageAvailable: ");
                    ImageReaderReference.ImageReference reference = ref.acquireLatestImage();
                    if (reference == null) {
                        return;
                    }

                    YuvImage yuvImage = YuvUtils.convImageToYuvImage(-1, reference.get(), orientation, fIsMirror);
                    // The image reference is closed right after conversion. Beauty, filter and
                    // compression below work on yuvImage alone.
                    reference.close();
                    if (beautyLevel > 0) {
                        BeautyShotUtil.ProcessPictureWithLevels(yuvImage.getYuvData(), yuvImage.getWidth(), yuvImage.getHeight(), 0, isFrontCam(), portraitParams);
                    }
                    if (filterId > 0) {
                        byte[] data = yuvImage.getYuvData();
                        // The filter uses the same array as source and destination, so it rewrites
                        // the YUV data in place.
                        FilterUtil.applyFilter(data, data, filterId, yuvImage.getWidth(), yuvImage.getHeight());
                    }

                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // Compresses the whole frame at quality 95. The bytes are then copied out into
                    // a new array for JpegData.
                    yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 95, os);
                    ByteBuffer rotateByteBuffer = ByteBuffer.wrap(os.toByteArray());
                    byte[] rotateData = new byte[rotateByteBuffer.remaining()];
                    rotateByteBuffer.get(rotateData);
                    jpegData[0] = new JpegData(rotateData, System.currentTimeMillis(), yuvImage.getWidth(), yuvImage.getHeight());
                    CaptureResult result = captureResult[0];
                    // The other half of the hand-off. The photo is finished here only if
                    // onCaptureCompleted has already stored the result.
                    if (result != null) {
                        handleMotionPhotoJpegReady(filterId, makerNote, desc, sessionId, jpegData, result, ccmPreviewThumb[0], jpegMakerNote[0]);
                    }
                };
                Size imageFormat = new Size(mYuvImageCapture.getImageReader().getWidth(), mYuvImageCapture.getImageReader().getHeight());
                // The preview surface is added as an extra target only when the reader size and
                // format do not support the pixel-mode maximum resolution. Front uses the YUV
                // preview reader, rear non-wide uses the texture preview, and wide angle adds
                // none.
                if (!mModuleReference.getSettingProxy().isSupportPixelModeMaximumResolution(imageFormat,
                        mYuvImageCapture.getImageReader().getImageFormat())) {
                    if (isFrontCam()) {
                        builder.addTarget(mYuvPreview.getImageReader().getSurface());
                    } else {
                        if (!isUWCamera) {
                            builder.addTarget(mTexturePreview.getSurface());
                        }
                    }
                }
                applyPixelModeCaptureKeys(builder, mYuvImageCapture, String.valueOf(cameraId));
                final CaptureDataTrackingInfo mCaptureDataTrackingInfo = new CaptureDataTrackingInfo();
                mCaptureDataTrackingInfo.setModeId(getModeId());
                mCaptureDataTrackingInfo.setCameraId(cameraId);
                mCaptureDataTrackingInfo.setFilterId(filterId);
                mCaptureDataTrackingInfo.setBeautyLevel(beautyLevel);
                mCaptureDataTrackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
                mCaptureDataTrackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
                mCaptureDataTrackingInfo.setWaterMarkStatus(getWaterMarkStatus());
                Face[] faces = previewResult.get(CaptureResult.STATISTICS_FACES);
                if (faces != null) {
                    mCaptureDataTrackingInfo.setFaceNum(faces.length);
                }
                mCaptureDataTrackingInfo.setIs50Mp(useHighPicSize ? 1 : 0);
                float colorTemperature = VendorTagUtil.getWbColorTemperatureValue(previewResult);
                // Unboxing, so SENSOR_SENSITIVITY must be present in the preview result.
                int iso = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);
                mCaptureDataTrackingInfo.setIsLivePhoto(1);
                mCaptureDataTrackingInfo.setCct(colorTemperature);
                mCaptureDataTrackingInfo.setIso(iso);
                mCaptureDataTrackingInfo.setIr(SettingCharacteristics.getIR(previewResult));
                mCaptureDataTrackingInfo.setHdrStatus(enableHdr ? 1 : 0);
                mCaptureDataTrackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
                mCaptureDataTrackingInfo.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
                mCaptureDataTrackingInfo.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
                mCaptureDataTrackingInfo.setLuxIndex(exposureIndex);
                mCaptureDataTrackingInfo.setAiSceneInfo(previousSceneType);
                mModuleReference.getCameraDataTracking().trackingData("capture_info", mCaptureDataTrackingInfo.toString());

                List<CaptureRequest> mCaptureRequests = new ArrayList<>();
                if (useMmfSetting) {
                    mCaptureRequests.add(builder.build());
                } else {
                    MMFRawImageCapture.BuilderList(builder, previewResult, mCaptureRequests);
                }

                return mYuvImageCapture.captureBurstMMF(mCaptureRequests, mImageCallback, onImageAvailableListener, mCaptureCallback,
                        ImageFormat.YUV_420_888, mModuleReference.getHandler());
            }
            //Only supportYuvCapture

            LogUtil.d("PhotoMode", "onShutterButtonClick: srOn = " + superResolutionOn);
            if (superResolutionOn) {
                // RAW SR always uses the first back camera id, not the resolved cameraId.
                if (isRawSuperResolution) {
                    //Sr type config
                    LogUtil.d("PhotoMode", "onShutterButtonClick: use SR RawCapture");
                    int nightSceneDetectType = mNightCheckDetectScene;
                    return mRawSuperResolutionHelper.onShutterButtonClick(ccmPreviewResult, Utils.getFirstBackCameraId(), builder, nightSceneDetectType,
                            hdrDetectResult && !fIsRecording, mTexturePreview, previewZoomRatio, twoPercent, previousSceneType, isUltraHdr);
                } else {
                    LogUtil.d("PhotoMode", "onShutterButtonClick: use SR YuvCapture");
                    //Sr type config
                    mYuvImageCapture.configCaptureRequestBuilder(builder);
                    return mSrModeHelper.onShutterButtonClick(mYuvImageCapture, previewResult, builder);
                }
            }

            final PostProcessTask postProcessTask;
            // The steady-tip flag set here is what checkIfHideCaptureTips reads when the sequence
            // completes or aborts.
            if (lowLightShot) {
                // show steady toast
                showSteadyToast[0] = true;
                mOutputInterface.postMessageToUi(10335, null, 1, 0);
                mOutputInterface.postMessageToUi(10304, true, 0, 0);
            }
            // preTask only produces the shot-to-see thumbnail from the preview frame, and only
            // when it is given subtask 5.
            PostProcessTask preTask = new PostProcessTask(mModuleReference, sessionId, orientation, fIsMirror, filterId, 0, 0);
            preTask.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());

            LogUtil.d("PhotoMode", "onShutterButtonClick: shot2SeeTask = " + preTask);
            if (useLowLightHdr) {
                // LLHDR preloads handler 13 asynchronously before its burst arrives.
                postProcessTask = new PostProcessTask(mModuleReference, sessionId, orientation, fIsMirror, filterId, 4,
                        4);
                CapturePostProcessingCenter.getInstance().loadAsync(13);
                postProcessTask.setCaptureType(13);
            } else if (useHdr) {
                double motionSpeed = SettingCharacteristics.getMotionSpeed(previewResult);
                LogUtil.d("PhotoMode", "HDRApp capture MotionSpeed = " + motionSpeed);
                if (ProductConfig.isSupportRAWHDR) {
                    final float exposureIndex1 = SettingCharacteristics.getLuxIndex(ccmPreviewResult);
                    int[] evs = HdrDetectionHelper.getHdrEvArrayFront(exposureIndex1, twoPercent, irRatio);
                    // A fresh, reset builder goes to the RAW HDR helper, so none of the keys set
                    // on the main builder above carry into its burst.
                    final CaptureRequest.Builder builderHdr = createCaptureRequestBuilder(getCameraDevice());
                    SettingCharacteristics.resetCaptureKeys(builderHdr);
                    // The up-scale size here always comes from the main YUV capture, even when the
                    // sub camera was selected.
                    return mRawHDRHelper.onShutterButtonClick(ccmPreviewResult, builderHdr, cameraId, mRawImageCapture, evs, fUseHighPicSize,
                            beautyLevel, useHighPicSize, null, mMainYuvImageCapture.getUpScaleSize(), motionSpeed, irRatio, twoPercent, previousSceneType, isUltraHdr);
                } else {
                    postProcessTask = new PostProcessTask(mModuleReference, sessionId, orientation, fIsMirror, filterId, 3,
                            3);
                    postProcessTask.setCaptureType(17);
                }
            } else {
                postProcessTask = new PostProcessTask(mModuleReference, sessionId, orientation, fIsMirror, filterId);
            }
            LogUtil.d("PhotoMode", "onShutterButtonClick: use YuvCapture");
            mYuvImageCapture.configCaptureRequestBuilder(builder);
            postProcessTask.setDebugMode(mDebugMode);
            postProcessTask.addDesc(desc);
            postProcessTask.getMakerNote().put(makerNote);
            postProcessTask.setSensorRect(sensorRect);
            postProcessTask.setCameraType(cameraId);
            postProcessTask.setCaptureOrientation(getCaptureOrientation());
            Size pictureSize = mYuvImageCapture.getPictureSize();
            postProcessTask.setCaptureSize(pictureSize.getWidth(), pictureSize.getHeight());
            postProcessTask.setLocation(mModuleReference.getSettingProxy().getCurLocation());
            postProcessTask.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
            // When preTask finishes subtask 5, its thumbnail is copied into the main task. The
            // preview is stored once, only if the main task has no packet yet and has not failed.
            preTask.setPostProcessCallback(new CapturePostProcessingCenter.PostProcessCallback() {
                @Override
                public void onProgress(PostProcessTask task, int i, int t) {
                    Integer tid = (Integer) task.getSubTasks().get(i);
                    if (tid == 5) {
                        Bitmap b = task.getThumb();
                        postProcessTask.setThumb(b, task.getThumbJpeg());
                        if (b != null && postProcessTask.getPacket() == null && !postProcessTask.isCaptureFailed()) {
                            LogUtil.i("PhotoMode", "onProgress: shot2SeeTask pres2c, sid=" + postProcessTask.getSessionId());
                            addPreviewToStorage(postProcessTask);
                            mShot2SeeAllowPreview = true;
                        }
                    }
                }
            });
            // Callbacks of the main post-process task. Subtask 5 progress stores the preview;
            // other subtasks store their debug JPEG if one was kept.
            postProcessTask.setPostProcessCallback(new CapturePostProcessingCenter.PostProcessCallback() {
                @Override
                public void onStart(PostProcessTask postProcessTask) {
                    LogUtil.i("PhotoMode", "onStart: sid=" + postProcessTask.getSessionId());
                }

                @Override
                public void onProgress(PostProcessTask postProcessTask, int i, int t) {
                    Integer tid = (Integer) postProcessTask.getSubTasks().get(i);
                    LogUtil.i("PhotoMode", "onProgress: i=" + i + ",t=" + t + ",tid=" + tid + ", sid=" + postProcessTask.getSessionId());
                    if (tid == 5) {
                        if (postProcessTask.getThumb() != null) {
                            addPreviewToStorage(postProcessTask);
                        }
                    } else {
                        JpegData data = postProcessTask.removeDebugJpeg(tid);
                        if (data != null) {
                            String desc = CapturePostProcessingCenter.getDescBySubTask(tid);
                            addPhotoToStorage(data, desc, false);
                        }
                    }
                }

                @Override
                public void onEnd(PostProcessTask postProcessTask) {
                    LogUtil.i("PhotoMode", "onEnd: sid=" + postProcessTask.getSessionId());
                    updatePhotoToStorage(postProcessTask);

                    // release resources
                    List<ImageBuffer> buffers = postProcessTask.getImages();
                    buffers.forEach(ImageBuffer::close);
                    buffers.clear();
                }
            });
            // as2c means the main task makes the shot-to-see thumbnail. This applies when
            // pre-shot2see is unsupported, or for low-light, HDR and LLHDR shots. Otherwise
            // preTask makes it from the preview frame.
            boolean as2c = !ProductConfig.isSupportPreShot2See || lowLightShot || useHdr || useLowLightHdr;
            LogUtil.i("PhotoMode", "onShutterButtonClick: as2c=" + as2c);
            if (as2c) {
                postProcessTask.addTask(5);
            } else {
                preTask.addTask(5);
            }
            if (useLowLightHdr) {
                postProcessTask.addTask(13);
            } else if (useHdr) {
                postProcessTask.addTask(17);
            }
            if (beautyLevel > 0) {
                postProcessTask.addTask(23);
                postProcessTask.setBeautyLevels(portraitParams);
            }
            boolean portraitMode = false, faceRestroe = false;
            if (fUseHighPicSize) {
                if (ProductConfig.isSupportPortraitRepair) {
                    portraitMode = true;
                    postProcessTask.addTask(22);
                } else if (ProductConfig.isSupportFaceRestoration) {
                    faceRestroe = true;
                    String mFaceHairLevel = getPreferenceValueForKey("pref_camera_frt_hair");
                    String mFaceFrtLevel = getPreferenceValueForKey("pref_camera_frt_face");
                    postProcessTask.addTask(19);
                    // Both preferences must parse as integers, or parseInt throws.
                    postProcessTask.setFrtParam(Integer.parseInt(mFaceFrtLevel), Integer.parseInt(mFaceHairLevel));
                }
            }

            boolean doCorrection = false;
            if (needDocCorrection) {
                doCorrection = true;
                DistortionCorrectionUtil.loadCalibration(mModuleReference.getAppContext());
                postProcessTask.addTask(16);
            }

            postProcessTask.setSensorPhysicalSize(sensorPhysicalSize);
            postProcessTask.setWaterMarkStatus(waterMarkStatus);
            // Up-scaling is added for high definition, or for front shots the product config says
            // are down-scaled. The target is the up-scale size of the production YUV capture.
            if (useHighPicSize || (isFrontCam() && ProductConfig.isSupportFrontCaptureDownScale(pictureSize.getWidth(),
                    pictureSize.getHeight()))) {
                postProcessTask.addTask(10);
                postProcessTask.setCameraType(cameraId);
                postProcessTask.setUpScaleWidth(previewSize.getWidth());
                postProcessTask.setUpScaleHeight(previewSize.getHeight());
            }
            // Subtask 9 is always added last, after every optional subtask.
            postProcessTask.addTask(9);
            boolean needMirror = frontCam && !fIsMirror;
            final boolean fAs2c = as2c;
            PreviewShotCallback previewShotCallback = new PreviewShotCallback(displayOrientation, 1.0f, needMirror, WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                @Override
                public void onOneShotPreviewFrameData(ByteBuffer byteBuffer, int width, int height) {
                    if (byteBuffer != null) {
                        ImageBuffer ib = new ImageBuffer(42, width, height);
                        ib.setByteBuffers(new ByteBuffer[]{byteBuffer});
                        LogUtil.i("PhotoMode", "onOneShotPreviewFrameData: as2c=" + fAs2c);
                        // The preview frame goes to whichever task owns subtask 5. Only the
                        // preTask route posts the thumbnail task right away.
                        if (fAs2c) {
                            postProcessTask.addPreviewImage(ib);
                        } else {
                            preTask.addPreviewImage(ib);
                            CapturePostProcessingCenter.getInstance().postTaskForThumbnail(preTask);
                        }
                    }
                }
            };

            CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    LogUtil.i("PhotoMode", "onCaptureFailed: srOn=" + useSR + ",sid=" + postProcessTask.getSessionId());
                    mShot2SeeAllowPreview = false;
                    postProcessTask.setCaptureFailed(true);
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    LogUtil.i("PhotoMode", "onCaptureCompleted: srOn=" + useSR + ",sid=" + postProcessTask.getSessionId());
                    postProcessTask.addCaptureResults(result);

                    Integer isoValue = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    // intValue requires SENSOR_SENSITIVITY in every completed result.
                    LogUtil.d("PhotoMode", "iso value: " + isoValue.intValue());
                    Integer evValue = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                    LogUtil.d("PhotoMode", "ev value:" + evValue);
                    Integer mfnrEnable = result.get(CaptureResult.NOISE_REDUCTION_MODE);
                    LogUtil.d("PhotoMode", "mfnr enable status:" + mfnrEnable);

                    // The task is posted from whichever of this callback and the image listener
                    // makes it data-ready last. Both sides check isDataReady, so the order of
                    // arrival does not matter.
                    if (postProcessTask.isDataReady()) {
                        LogUtil.d("PhotoMode", "ready in onCaptureCompleted");
                        CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                        mShot2SeeAllowPreview = false;
                    }
                }

                @Override
                public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                    LogUtil.i("PhotoMode", "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid=" + sessionId);
                    checkIfHideCaptureTips(showSteadyToast);
                }

                @Override
                public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                    LogUtil.i("PhotoMode", "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid=" + sessionId);
                    checkIfHideCaptureTips(showSteadyToast);
                }
            };

            ImageCapture.OnImageAvailableListener onImageAvailableListener = (ref, maxFileSize) -> {
                // HDR and LLHDR bursts use acquireNextImage so every bracketed frame reaches the
                // task in order. Single shots take only the latest image and drop older ones.
                ImageReaderReference.ImageReference reference = (useHdr || useLowLightHdr) ? ref.acquireNextImage() : ref.acquireLatestImage();
                if (reference != null) {
                    ImageBuffer image = new ImageBuffer(reference);
                    image.setRotation(orientation);
                    image.setMirror(fIsMirror);
                    postProcessTask.addImage(image);
                    if (postProcessTask.isDataReady()) {
                        LogUtil.d("PhotoMode", "ready in imageAvailable");
                        CapturePostProcessingCenter.getInstance().postTask(postProcessTask);
                        mShot2SeeAllowPreview = false;
                    }
                } else {
                    LogUtil.d("PhotoMode", "warning return image is null");
                }
            };
            // A failure to set this key is logged, and the capture continues without it.
            try {
                builder.set(SettingCharacteristics.NT_MOTION_ENABLE, 0);
            } catch (IllegalArgumentException e) {
                LogUtil.w("PhotoMode", "onShutterButtonClick: ", e);
            }
            final CaptureDataTrackingInfo mCaptureDataTrackingInfo = new CaptureDataTrackingInfo();
            mCaptureDataTrackingInfo.setModeId(getModeId());
            mCaptureDataTrackingInfo.setCameraId(mModuleRequester.getCameraId());
            mCaptureDataTrackingInfo.setFilterId(filterId);
            mCaptureDataTrackingInfo.setBeautyLevel(beautyLevel);
            mCaptureDataTrackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
            mCaptureDataTrackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
            mCaptureDataTrackingInfo.setWaterMarkStatus(waterMarkStatus);
            Face[] faces = previewResult.get(CaptureResult.STATISTICS_FACES);
            if (faces != null) {
                mCaptureDataTrackingInfo.setFaceNum(faces.length);
            }
            mCaptureDataTrackingInfo.setIs50Mp(useHighPicSize ? 1 : 0);
            if (useLowLightHdr) {
                mCaptureDataTrackingInfo.addAlgorithm("LLHDR");
            } else if (enableHdr) {
                mCaptureDataTrackingInfo.addAlgorithm("YUVHDR");
            }
            if (doCorrection) {
                mCaptureDataTrackingInfo.addAlgorithm("PDC");
            }

            if (faceRestroe) {
                mCaptureDataTrackingInfo.addAlgorithm("FRT");
            }

            if (portraitMode) {
                mCaptureDataTrackingInfo.addAlgorithm("SuperPortrait");
            }
            float colorTemperature = VendorTagUtil.getWbColorTemperatureValue(previewResult);
            // Unboxing, so SENSOR_SENSITIVITY must be present in the preview result.
            int iso = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);
            mCaptureDataTrackingInfo.setCct(colorTemperature);
            mCaptureDataTrackingInfo.setIso(iso);
            mCaptureDataTrackingInfo.setIr(SettingCharacteristics.getIR(previewResult));
            mCaptureDataTrackingInfo.setHdrStatus(enableHdr ? 1 : 0);
            mCaptureDataTrackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
            mCaptureDataTrackingInfo.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
            mCaptureDataTrackingInfo.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
            mCaptureDataTrackingInfo.setLuxIndex(exposureIndex);
            mCaptureDataTrackingInfo.setAiSceneInfo(previousSceneType);
            mModuleReference.getCameraDataTracking().trackingData("capture_info", mCaptureDataTrackingInfo.toString());

            // Pixel-mode keys are applied after every other builder setting. The burst requests
            // below are built from the builder as it stands at that point.
            applyPixelModeCaptureKeys(builder, mYuvImageCapture, String.valueOf(cameraId));

            if (useLowLightHdr) {
                mModuleReference.getCameraDataTracking().trackingData("llhdr_capture", 1);
                // The burst list is built from the builder now, so every key must already be set.
                return mYuvImageCapture.captureBurstMMF(buildLLHDRBurstCaptureRequest(builder, previewResult, postProcessTask.getCameraType()), mCaptureCallback, onImageAvailableListener, previewShotCallback, ImageFormat.YUV_420_888, mModuleReference.getHandler());
            } else if (useHdr) {
                mModuleReference.getCameraDataTracking().trackingData("hdr_capture", 1);
                return mYuvImageCapture.captureBurstMMF(HdrDetectionHelper.buildHDRBurstCaptureRequest(builder, postProcessTask.getCameraType(), previewResult, twoPercent, irRatio), mCaptureCallback, onImageAvailableListener, previewShotCallback, ImageFormat.YUV_420_888, mModuleReference.getHandler());
            } else {
                List<CaptureRequest> mCaptureRequests = new ArrayList<>();
                if (useMmfSetting) {
                    mCaptureRequests.add(builder.build());
                } else {
                    MMFRawImageCapture.BuilderList(builder, previewResult, mCaptureRequests);
                }
                return mYuvImageCapture.captureBurstMMF(mCaptureRequests, mCaptureCallback,
                        onImageAvailableListener, previewShotCallback,
                        ImageFormat.YUV_420_888, mModuleReference.getHandler());
            }
        }
        //Only supportJpegCapture.
        applySRCaptureRequest(builder, 0);
        // Doc detection without a filter posts this message with true. The image listener posts it
        // with false once the doc image is saved.
        if (fIsDocDetection && filterId <= 0) {
            mOutputInterface.postMessageToUi(10304, true, 0, 0);
        }
        LogUtil.d("PhotoMode", "onShutterButtonClick: use JpegCapture");
        mJpegImageCapture.configCaptureRequestBuilder(builder);
        if (isUseEv) {
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        }

        // Cleared first, so doc detection, third-party use and non-live shots never report a
        // motion failure left over from an earlier press.
        mIsMotionCaptureAction = false;

        if (!fIsDocDetection && livePhotoOn && !isThirdParty()) {
            // The assignment records whether a pending motion photo was taken. onCaptureFailed
            // reports a motion failure only in that case.
            if (mIsMotionCaptureAction = mMotionManager.onPendingTakeMotionPhoto()) {
                mMotionManager.onCaptureStart();
                mMotionManager.onMotionActionStart();
            }
        }
        final CaptureResult[] captureResult = new CaptureResult[1];
        final boolean[] captureFailed = new boolean[1];
        // This stays null for doc detection, so no quick preview thumbnail is made for those
        // shots.
        PreviewShotCallback previewShotCallback = null;
        if (!fIsDocDetection) {
            if (lowLightShot) {
                // show steady toast
                showSteadyToast[0] = true;
                mOutputInterface.postMessageToUi(10335, null, 1, 0);
                mOutputInterface.postMessageToUi(10304, true, 0, 0);
            }

            boolean needMirror = frontCam && !fIsMirror;

            previewShotCallback = new PreviewShotCallback(displayOrientation, 1.0f, needMirror, WaterMarkManager.isWaterMarkLabel(waterMarkStatus)) {
                private long ts = System.currentTimeMillis();

                @Override
                public void onOneShotPreviewFrameData(ByteBuffer byteBuffer, int width, int height) {
                    LogUtil.i("PhotoMode", "onOneShotPreviewFrameData: ");
                    if (byteBuffer != null) {

                        Runnable finishCallback = () -> {
                            ccmPreviewThumb[0] = createThumbFromByteBuffer(byteBuffer, width, height);
                            jpegData[1] = BitmapUtils.compressJpeg(ccmPreviewThumb[0], 90, 0);
                            // The quick preview thumbnail is stored only while the full JPEG is
                            // still missing and the capture has not failed. jpegData[1] is still
                            // filled for the later full-image store.
                            if (jpegData[0] == null && !captureFailed[0]) {
                                addPhotoToStorage(sessionId, jpegData, null, desc.toString(), -1, filterId, ccmPreviewThumb[0]);
                                mShot2SeeAllowPreview = true;
                            }
                        };

                        if (lowLightShot && quickThumbDelay > -1) {
                            CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finishCallback, quickThumbDelay);
                        } else {
                            CapturePostProcessingCenter.getInstance().postTaskForThumbnail(finishCallback, 0);
                        }

                    }
                }
            };
        }
        // Final copies so the anonymous callback can read them.
        final boolean fLiveOn = livePhotoOn, fIsDetectDoc = fIsDocDetection, fHdr = enableHdr;
        CaptureCallback callback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i("PhotoMode", "onCaptureCompleted: mJpegImageCapture, zsl=" + result.get(CaptureResult.CONTROL_ENABLE_ZSL));
                captureResult[0] = result;

                makerNote.put("MODE", "PHOTO");
                // PROC tag precedence: DOC, then MP for live photo, then HDR when enableHdr was
                // set, else MFNR.
                makerNote.put("PROC", fIsDetectDoc ? "DOC" :
                        (fLiveOn ?
                                "MP" : (fHdr ? "HDR" : "MFNR")));

                CapturePostProcessingCenter.addCommonMakerNote(result, makerNote);

                jpegMakerNote[0] = makerNote.build();

                LogUtil.i("PhotoMode", "onCaptureCompleted: " + jpegMakerNote[0]);
                // The full JPEG is stored here only if the image listener has already filled
                // jpegData[0]. Otherwise the listener stores it when it sees captureResult[0] set.
                if (jpegData[0] != null) {
                    addPhotoToStorage(sessionId, jpegData, null, desc.toString(), -1, filterId, ccmPreviewThumb[0], jpegMakerNote[0]);
                    mShot2SeeAllowPreview = false;
                }
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i("PhotoMode", "onCaptureFailed: mJpegImageCapture");
                if (mIsMotionCaptureAction && mMotionManager != null) {
                    mMotionManager.onMotionActionFail();
                }
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                LogUtil.i("PhotoMode", "onCaptureSequenceCompleted: seqid=" + sequenceId + ",sid=" + sessionId + ",fn=" + frameNumber);
                checkIfHideCaptureTips(showSteadyToast);
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i("PhotoMode", "onCaptureSequenceAborted: : seqid=" + sequenceId + ",sid=" + sessionId);
                checkIfHideCaptureTips(showSteadyToast);
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                captureFailed[0] = true;
                deletePhotoFromStorage(sessionId);
                LogUtil.i("PhotoMode", "updateCaptureFailed: -------------");
            }
        };
        boolean recording = fIsRecording;
        ImageCapture.OnImageAvailableListener onImageAvailableListener = (ref, maxFileSize) -> {
            LogUtil.i("PhotoMode", "onImageAvailable: ");
            ImageReaderReference.ImageReference image = ref.acquireLatestImage();
            if (image == null) {
                return;
            }
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            // With maxFileSize 0 or below, the array matches the buffer's remaining bytes, e.g.
            // 3,000,000 remaining gives a 3,000,000-byte array. A positive maxFileSize must not
            // exceed the remaining bytes, or buffer.get throws.
            byte[] data = new byte[maxFileSize <= 0 ? buffer.remaining() : maxFileSize];
            buffer.get(data);
            int width = image.getWidth(), height = image.getHeight();
            // The image is closed only after its bytes, width and height have been read.
            image.close();
            JpegData j = new JpegData(data, System.currentTimeMillis(), width, height);
            if (fIsDocDetection && filterId <= 0) {
                mModuleReference.getCameraDataTracking().trackingData("doc_corrective_capture", 1);
                data = saveDocDetectionImage(j);
                j.setBytes(data);
                jpegData[0] = j;
                mOutputInterface.postMessageToUi(10304, false, 0, 0);
            } else if (livePhotoOn) {
                // For live photo, one storage packet per session id is created on first use and
                // reused after. The motion manager receives it together with the JPEG.
                StoragePacket packet = mStorageMap.get(sessionId);
                if (packet == null) {
                    packet = createPhotoStoragePacket();
                    mStorageMap.put(sessionId, packet);
                    LogUtil.i("PhotoMode", "onShutterButtonClick: mStorageMap.put" + mStorageMap);
                }
                mMotionManager.onCaptureDataArrivedWithLivePhoto(packet, j, filterId);
                jpegData[0] = j;
            } else {
                jpegData[0] = j;
            }
            // Shots taken while recording are flagged on the JPEG before it is stored.
            if (recording) {
                jpegData[0].setUltraHdrOrSnapShut(true);
            }
            // Stores the photo only once the capture result has arrived. If it has not,
            // onCaptureCompleted stores it when it runs.
            if (captureResult[0] != null) {
                addPhotoToStorage(sessionId, jpegData, null, desc.toString(), -1, filterId, ccmPreviewThumb[0], jpegMakerNote[0]);
                mShot2SeeAllowPreview = false;
            }
        };
        if (livePhotoOn) {
            Size imageFormat = new Size(mJpegImageCapture.getImageReader().getWidth(), mJpegImageCapture.getImageReader().getHeight());
            // The preview surface is added as an extra target for live photo only when the JPEG
            // reader size and format do not support the pixel-mode maximum resolution. Wide angle
            // adds none.
            if (!mModuleReference.getSettingProxy().isSupportPixelModeMaximumResolution(imageFormat,
                    mJpegImageCapture.getImageReader().getImageFormat())) {
                if (isFrontCam()) {
                    builder.addTarget(mYuvPreview.getImageReader().getSurface());
                } else {
                    if (!isUWCamera) {
                        builder.addTarget(mTexturePreview.getSurface());
                    }
                }
            }
        }
        // Pixel-mode keys are applied last, just before the request list is built from the
        // builder.
        applyPixelModeCaptureKeys(builder, mJpegImageCapture, String.valueOf(cameraId));

        final CaptureDataTrackingInfo mCaptureDataTrackingInfo = new CaptureDataTrackingInfo();
        mCaptureDataTrackingInfo.setModeId(getModeId());
        mCaptureDataTrackingInfo.setCameraId(cameraId);
        mCaptureDataTrackingInfo.setFilterId(filterId);
        mCaptureDataTrackingInfo.setBeautyLevel(beautyLevel);
        mCaptureDataTrackingInfo.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        mCaptureDataTrackingInfo.setFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        mCaptureDataTrackingInfo.setWaterMarkStatus(getWaterMarkStatus());
        Face[] faces = previewResult.get(CaptureResult.STATISTICS_FACES);
        if (faces != null) {
            mCaptureDataTrackingInfo.setFaceNum(faces.length);
        }
        mCaptureDataTrackingInfo.setIs50Mp(useHighPicSize ? 1 : 0);
        float colorTemperature = VendorTagUtil.getWbColorTemperatureValue(previewResult);
        // Unboxing, so SENSOR_SENSITIVITY must be present in the preview result.
        int iso = previewResult.get(CaptureResult.SENSOR_SENSITIVITY);
        mCaptureDataTrackingInfo.setIsLivePhoto(livePhotoOn ? 1 : 0);
        mCaptureDataTrackingInfo.setCct(colorTemperature);
        mCaptureDataTrackingInfo.setIso(iso);
        mCaptureDataTrackingInfo.setIr(SettingCharacteristics.getIR(previewResult));
        mCaptureDataTrackingInfo.setHdrStatus(enableHdr ? 1 : 0);
        mCaptureDataTrackingInfo.setPreviewRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize()));
        mCaptureDataTrackingInfo.setOverExp(mHdrDetectionHelper.getExpPercent()[0]);
        mCaptureDataTrackingInfo.setUnderExp(mHdrDetectionHelper.getExpPercent()[1]);
        mCaptureDataTrackingInfo.setLuxIndex(exposureIndex);
        mCaptureDataTrackingInfo.setAiSceneInfo(previousSceneType);
        mModuleReference.getCameraDataTracking().trackingData("capture_info", mCaptureDataTrackingInfo.toString());

        // Passed in the same argument slot where the YUV paths pass ImageFormat.YUV_420_888.
        int useGrid = 256;
        List<CaptureRequest> mCaptureRequests = new ArrayList<>();
        if (useMmfSetting) {
            mCaptureRequests.add(builder.build());
        } else {
            MMFRawImageCapture.BuilderList(builder, previewResult, mCaptureRequests);
        }
        return mJpegImageCapture.captureBurstMMF(mCaptureRequests, callback,
                onImageAvailableListener, previewShotCallback,
                useGrid, mModuleReference.getHandler());
    }
}
