package com.taltato.camera.mode;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.util.Size;
import android.util.SizeF;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.algolib.offlineproc.NtCameraManager;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.mode.usecase.CombinationImageCapture;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.boost.CpuScheduler;
import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.camera.pipeline.ncf.NcfAlgoPostTask;
import com.taltato.camera.pipeline.ncf.NcfCaptureCommonParameter;
import com.taltato.camera.pipeline.ncf.captureEngine.NcfCaptureEngineFactory;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.BeautyUtil;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Photo mode that turns a shutter press into one capture path: video snapshot, document picture,
 * live photo, remosaic, HDR, night, super resolution or MMF offline.
 */
public class NcfPhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {

    private boolean mUltraHdrOn;
    protected TotalCaptureResult mPreviewResult;
    protected TotalCaptureResult mHistPreviewResult;
    private boolean mHighPicSzOn;
    private boolean mIsHighDefinitionOn;
    private int mBeautyLevel;
    private String[] mPhysicalIds;
    private Size mPreviewSize;
    private CombinationImageCapture mCombinationImageCapture;
    private volatile boolean mRecording;
    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);
    private boolean mShot2SeeAllowPreview = false;
    private boolean hdrDetectResult = false;
    protected int mNightCheckDetectScene;
    protected HdrDetectionHelper mHdrDetectionHelper;

    @Override
    public boolean onShutterButtonClick() {
        if (!isOpened() || isCapturing() || prePause) {
            return false;
        }
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        if (builder == null) {
            return false;
        }
        SettingCharacteristics.resetCaptureKeys(builder);
        // reset the shot-to-see preview flag for this capture
        mShot2SeeAllowPreview = false;
        // Read once so the maker note, capture keys and common parameters all use one preview
        // result. The later direct reads of mPreviewResult (camera id, lux, night pre-capture) may
        // see a newer frame if the field is replaced in between.
        TotalCaptureResult histPreviewResult = this.mPreviewResult;
        if (histPreviewResult == null) {
            LogUtil.i("NcfPhotoMode", "onShutterButtonClick: skipped for histPreviewResult==null");
            return false;
        }
        CpuScheduler.executeSched("shutter_click", 500);
        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
        MakerNote makerNote = new MakerNote();
        CapturePostProcessingCenter.addCommonMakerNote(histPreviewResult, makerNote);
        // 此处使用当前的CaptureHolder还是构造新的？
        CaptureHolder captureHolder = initCaptureHolder();
        captureHolder.setMakerNote(makerNote);
        // True when any watermark status is above 0 or a filter or colour mode id is above 0.
        boolean waterMarkOnOrFilter = mModuleReference.getSettingProxy().getWaterMarkStatus() > 0 || getFilterWithColorMode() > 0;
        captureHolder.setWaterMarkOnOrFilter(waterMarkOnOrFilter);

        extraBuilder.setCameraId(captureHolder.getPhysicalId())
                .setMirror(isFrontCam() && isMirror())
                .setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio())
                .setCaptureOri(getCaptureOrientation())
                .setDisplayOri(getDisplayOrientation())
                .setPreviewSize(mPreviewSize)
                .setCameraType(captureHolder.getPhysicalId())
                .setLocation(mModuleReference.getSettingProxy().getCurLocation())
                .setCaptureHolder(captureHolder);

        if (ProductConfig.isMTK) {
            SettingCharacteristics.trySet(builder, SettingCharacteristics.MTK_MASTER_ID_REQUEST, captureHolder.getPhysicalId());
        }
        CameraCharacteristics cc = mModuleReference.getSettingProxy().getCameraCharacteristics(captureHolder.getPhysicalId());
        Rect sensorSize = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF physicalSensorSize = cc.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        extraBuilder.setSensorRect(sensorSize);
        extraBuilder.setSensorPhysicSize(physicalSensorSize);

        // Needs both the "on" preference and the remote switch set to 1. The result is kept in a
        // field and passed on to the capture engines.
        mUltraHdrOn = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_ultra_hdr")) && NTCameraConfigCenter.ULTRA_HDR_SWITCH == 1;
        // Counts as on only when the key reads exactly 1. A missing key falls back to 0. In-sensor
        // zoom turns off the night and MMF offline paths below.
        int isZoomOn = 1 == SettingCharacteristics.tryGet(histPreviewResult, SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0) ? 1 : 0;
        boolean isHdrDetected = isHdrDetected();
        // Key choice follows the same priority as the capture dispatch further down: recording
        // first, then live photo, then super resolution. The fourth branch needs all of these: no
        // forced HDR detection, no super night lite support, a night scene at or above LLHDR, and
        // detected HDR. It then passes the detection result and keeps the HDR-enable flag false.
        if (mRecording) {
            applyCaptureKeys(builder, histPreviewResult, false, isMFNREnable());
        } else if (isLivePhotoOn()) {
            applyCaptureKeys(builder, histPreviewResult, false, true);
        } else if (isSuperResolutionOn()) {
            applyCaptureKeys(builder, histPreviewResult, false, false);
        } else if (!mHdrDetectionHelper.getSupportForceDetectHdr() && !ProductConfig.isSupportSuperNightLite && mNightCheckDetectScene >= SettingCharacteristics.NightSceneMode.LLHDR.ordinal()
                && isHdrDetected) {
            applyCaptureKeys(builder, histPreviewResult, false, isMFNREnable(), isHdrDetected);
        } else {
            applyCaptureKeys(builder, histPreviewResult, isHdrEnable(), isMFNREnable());
        }
        String extraDebugInfo = "physicalId:" + captureHolder.getPhysicalId()
                + ";flash mode:" + getFlashValue();

        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            SettingCharacteristics.trySet(builder, SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);
            captureHolder.setColorSpaceP3(true);
        }

        int evValue = mModuleReference.getFeatureManager().getEvValue();
        CapturePhotoInfo info = new CapturePhotoInfo();
        info.setPhotoMode(getModeId());
        info.setExposure_adjust(evValue == 0 ? 0 : 1);
        info.setExposure_new(evValue);
        info.setTimer(info.convertTimerValue(getPreferenceValueForKey("pref_camera_self_timer_key")));
        info.setColor_mode("-1".equals(getPreferenceValueForKey("pref_color_mode_key")) ? 0 : 1);
        // The filter id indexes the name array directly, so it must lie within the array bounds.
        info.setFilter(Effects.EffectNameString[mModuleRequester.getFilterId()]);
        info.setRatio(info.convertRatio(SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize())));
        info.setMotion(isLivePhotoOn() ? 1 : 0);
        info.setCamera_id(getPhysicalCameraId(mPreviewResult));
        info.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
        info.setImage_quality(mHighPicSzOn ? 1 : 0);
        info.setFlash(CapturePhotoInfo.convertFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")));
        info.setRetouching(BeautyUtil.getBeautyType(mBeautyLevel));
        info.setBokeh("0");

        String hdrKey = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
        // Tracked HDR value: 3 means forced, 0 means off, 2 means auto with HDR detected, and 1
        // means auto without detection.
        if ("force".equals(hdrKey)) {
            info.setHdr(3);
        } else if (hdrKey.equalsIgnoreCase("off")) {
            info.setHdr(0);
        } else {
            info.setHdr(hdrDetectResult ? 2 : 1);
        }

        // Tracked night value: 2 when the preference is off, otherwise 1 when a night scene is
        // detected and 0 when none is.
        if (getPreferenceValueForKey("pref_photo_night_key").equalsIgnoreCase("off")) {
            info.setNightmode(2);
        } else {
            info.setNightmode(mNightCheckDetectScene > 0 ? 1 : 0);
        }

        NTCameraDataTracking.getInstance().trackingData("photo_info", info.toString());

        // Recording wins over document detection, which wins over live photo. The remaining
        // capture paths run only when none of these apply.
        if (mRecording) {
            return takeVideoSnapshot(builder, extraBuilder);
        } else if (mDocDetectionOn.get()) {
            return takeNoteDetectPicture(builder, extraBuilder);
        } else if (isLivePhotoOn()) {
            return takeLivePhoto(builder, extraBuilder);
        } else {
            try {
                // A null key value counts as 0. An IllegalArgumentException from get() is logged
                // and the normal capture path continues, as if remosaic were off.
                int remosaic = Optional.ofNullable((Integer) builder.get(SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY)).orElse(0);
                if (remosaic > 0) {
                    return takeRemosaicPicture(extraBuilder.build(), builder);
                }
            } catch (IllegalArgumentException e) {
                LogUtil.i("NcfPhotoMode", "get NT_REMOSAIC_CAPTURE_KEY error,", e);
            }

            final int physicalId = Utils.getPhysicalCameraId(mPhysicalIds, mPreviewResult, mModuleReference.getSettingProxy().getCameraId());
            // Decided from the YUV picture size. When true, the output size is the YUV upscale
            // size; otherwise it is the raw picture size.
            boolean upscale = needUpscale(captureHolder.getYuvImageCapture().getPictureSize());
            // init common params
            NcfCaptureCommonParameter.Builder commonParameterBuilder = new NcfCaptureCommonParameter.Builder()
                    .setPreviewCaptureResult(histPreviewResult)
                    .setPhysicalCameraId(physicalId)
                    .setBeautyLevel(isFrontCam() ? mBeautyLevel : 0)
                    .setCommonDebugDesc(getCommonDebugDesc())
                    .setHighPicSzOn(mHighPicSzOn)
                    .setHighDefinitionOn(mIsHighDefinitionOn)
                    .setCameraCharacteristics(mModuleReference.getSettingProxy().getCameraCharacteristics(physicalId))
                    .setIsFrontCam(isFrontCam())
                    .setFilterId(getFilterWithColorMode())
                    .setModeImpl(this)
                    .setDebugMode(mDebugMode)
                    .setLogicalCameraId(mModuleReference.getSettingProxy().getCameraId())
                    .setSessionType(getSessionType())
                    .setNeedUpScale(upscale)
                    .setUltraHdrOn(mUltraHdrOn)
                    .setWaterMarkStatus(getWaterMarkStatus() > 0)
                    .setIModuleRequester(mModuleRequester)
                    .setDataExtraBuilder(extraBuilder)
                    .setAlgoHandler(mModuleReference.getHandler())
                    .setCaptureBuilder(builder)
                    .setRawImageCapture(extraBuilder.build().getCaptureHolder().getRawImageCapture())
                    .setSessionId(captureHolder.getSessionId())
                    .setMirror(isMirror() ? 1 : 0);
            if (upscale) {
                commonParameterBuilder.setOutputSize(captureHolder.getYuvImageCapture().getUpScaleSize());
            } else {
                commonParameterBuilder.setOutputSize(captureHolder.getRawImageCapture().getPictureSize());
            }
            TotalCaptureResult histPreviewCaptureResult = this.mHistPreviewResult;
            // HDR capture uses one algorithm per bit. Bit 3 selects raw HDR and bit 8 selects YUV
            // HDR5. Every branch here runs only for cut mode 0 or 1, and mode 1 enables cutting.
            // Any other cut mode, or a missing engine, falls through to the night, super
            // resolution and MMF checks below instead of failing.
            if (isHdrDetected) {
                LogUtil.i("NcfPhotoMode", "takeRawHdrPicture");
                if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(3)) {
                    // With a stored history result, the MTK raw HDR engine runs and that older
                    // result replaces the preview result in the common parameters. Without one,
                    // only QCOM continues, through its own raw HDR engine with the HDR detection
                    // helper.
                    if (histPreviewCaptureResult != null) {
                        LogUtil.i("NcfPhotoMode", "takeRawHdrPicture NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING = " + builder.build().get(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING));
                        commonParameterBuilder.setPreviewCaptureResult(histPreviewCaptureResult);
                        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
                        int cutMode = CaptureFilter.getInstance().getAlgorithmCutMode();
                        if ((cutMode == 0) || (cutMode == 1)) {
                            commonParameterBuilder.setEnableCut(cutMode == 1);
                            return NcfCaptureEngineFactory.getInstance().getMtkRawHdrCaptureEngine(commonParameterBuilder.build(), null, getOneShotPreviewFrameListener(captureHolder)).processCapture();
                        }
                    } else if (ProductConfig.isQCOM) {
                        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
                        int cutMode = CaptureFilter.getInstance().getAlgorithmCutMode();
                        if ((cutMode == 0) || (cutMode == 1)) {
                            commonParameterBuilder.setEnableCut(cutMode == 1);
                            return NcfCaptureEngineFactory.getInstance().getQcomRawHdrCaptureEngine(commonParameterBuilder.build(), getOneShotPreviewFrameListener(captureHolder), mHdrDetectionHelper).processCapture();
                        }
                    } else {
                        LogUtil.e("NcfPhotoMode", "onShutterButtonClick: doRawHDR but hist == null");
                    }
                } else if(ProductConfig.sSupportHdrAlgoBitMasker.isEnable(8)) {
                    if (ProductConfig.isMTK) {
                        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
                        int cutMode = CaptureFilter.getInstance().getAlgorithmCutMode();
                        if ((cutMode == 0) || (cutMode == 1)) {
                            commonParameterBuilder.setEnableCut(cutMode == 1);
                            // Kept in a field so it lives past this call. It combines the raw, YUV
                            // and tuning image readers of this capture holder.
                            mCombinationImageCapture = new CombinationImageCapture(
                                    mModuleReference, mModuleRequester,
                                    captureHolder.getRawImageCapture().getImageReaderRef(),
                                    captureHolder.getYuvImageCapture().getImageReaderRef(),
                                    captureHolder.getRawImageCapture().getTuningImageReaderRef(),
                                    true);
                            return NcfCaptureEngineFactory.getInstance().getMtkYuvHdr5CaptureEngine(commonParameterBuilder.build(), mCombinationImageCapture, getOneShotPreviewFrameListener(captureHolder)).processCapture();
                        } else {
                            LogUtil.e("NcfPhotoMode", "onShutterButtonClick: yuvHdr5 skipped by algorithmCutMode " + cutMode);
                        }
                    } else {
                        LogUtil.e("NcfPhotoMode", "onShutterButtonClick: yuvHdr5 current not support QCOM platform");
                    }
                }
            }
            int evZero = mModuleReference.getFeatureManager().getEvValue();
            LogUtil.i("NcfPhotoMode", "NightScene :" + mNightCheckDetectScene);
            // The night path needs in-sensor zoom off, super night support, a detected night
            // scene, and EV 0 unless the front camera is used.
            if (isZoomOn != 1 && ProductConfig.isSupportSuperNight && (mNightCheckDetectScene > 0) && (evZero == 0 || isFrontCam())) {
                boolean enableCutBurst = false;
                // Scenes up to SUPERNIGHT_LITE run without a module callback or cut burst, except
                // SUPERNIGHT_LITE itself when the lite animation is shown. Scenes below
                // SUPERNIGHT_LITE also report night mode 0. Every other scene registers
                // mOutputInterface and enables cut burst, which is shutter type 1.
                if (mNightCheckDetectScene <= SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal() && (mNightCheckDetectScene != SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal() || !ProductConfig.isSuperNightLiteShowAnim)) {
                    if (mNightCheckDetectScene != SettingCharacteristics.NightSceneMode.SUPERNIGHT_LITE.ordinal()) {
                        info.setNightmode(0);
                    }
                } else {
                    commonParameterBuilder.setIModuleCallback(mOutputInterface);
                    enableCutBurst = true;
                }
                LogUtil.d("NcfPhotoMode", "Nightmode :" + info.getNightmode());
                captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
                // Thumbnail wait grows with the pending offline queue. For example, with 2 images
                // still processing the parameter is 3 × SHUTTER_DELAY.
                captureHolder.setThumbnailParam(NightModeHelper.SHUTTER_DELAY * (NtCameraManager.getProcessingImages() + 1));
                commonParameterBuilder.setShutterType(enableCutBurst ? 1 : 0);
                commonParameterBuilder.setNightDetectScene(mNightCheckDetectScene);
                float[] evArray = NightModeHelper.getEvArray(mNightCheckDetectScene, isFrontCam());
                commonParameterBuilder.setNightEvArray(evArray);
                // The EV array length gives the number of night frames, so the array must match
                // the scene passed here.
                onNightPreCapture(mPreviewResult, mNightCheckDetectScene, evArray.length, captureHolder);
                // Copies for capture by the listener and the lambda below.
                boolean finalEnableCutBurst = enableCutBurst;
                final CaptureHolder finalChooser = captureHolder;
                return NcfCaptureEngineFactory.getInstance().getSuperNightCaptureEngine(commonParameterBuilder.build(),
                        null,
                        getOneShotPreviewFrameListener(captureHolder),
                        null,
                        null,
                        new NcfAlgoPostTask.OnPostTaskProcessListener() {
                            @Override
                            public void onPostProcessTaskCompleted(final JpegData data) {
                                LogUtil.e("NcfPhotoMode", "onPostAlgoCompleted " + data + ", sessionId :" + finalChooser.getSessionId());
                                // Paired with the true call made when frames are collected. Here
                                // false is passed once post-processing has finished, before the
                                // JPEG is stored.
                                optimizeCapturePerformance(finalChooser.getSessionId(), false);
                                updatePhotoToStorage(finalChooser.getSessionId(), data);
                            }

                            @Override
                            public void onPostProcessFailed(final String failMsg) {
                                handleProcessFail(failMsg);
                            }
                        },
                        collector -> {
                            LogUtil.i("NcfPhotoMode", "takeNcfNightCapture: data collected");
                            // Runs once all night frames are collected, which is earlier than
                            // post-processing completion.
                            optimizeCapturePerformance(finalChooser.getSessionId(), true);

                            // stop the shutter animation once all night frames are collected
                            if (finalEnableCutBurst) {
                                mOutputInterface.postMessageToUi(10303, null, 0, 0);
                            }
                        }, null).processCapture();

            } else if (isSuperResolutionOn()) {
                // Super resolution uses a plain shutter and needs the active array rectangle. With
                // a cut mode other than 0 or 1 it falls back to the single capture engine.
                commonParameterBuilder.setShutterType(0);
                commonParameterBuilder.setSensorRect(sensorSize);
                captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
                int cutMode = CaptureFilter.getInstance().getAlgorithmCutMode();
                if ((cutMode == 0) || (cutMode == 1)) {
                    commonParameterBuilder.setEnableCut(cutMode == 1);
                    return NcfCaptureEngineFactory.getInstance().getSRCaptureEngine(commonParameterBuilder.build(),
                            null,
                            getOneShotPreviewFrameListener(captureHolder),
                            null,
                            null,
                            null).processCapture();
                }
                return NcfCaptureEngineFactory.getInstance().getSingleCaptureEngine(commonParameterBuilder.build(),
                        null,
                        getOneShotPreviewFrameListener(captureHolder),
                        null,
                        null).processCapture();
            } else if (isZoomOn != 1 && ProductConfig.isSupportMMFOffline) {
                captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
                float currentLux = SettingCharacteristics.getLuxIndex(mPreviewResult);
                // Above 380 lux, the request carries a custom tuning hint and turns ZSL off, so
                // the frame is captured fresh rather than taken from the zero-shutter-lag queue.
                // The thumbnail then waits for collected data instead of showing right away.
                if (currentLux > 380) {
                    SettingCharacteristics.trySetHintForCustomTuning(builder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 33);
                    SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
                    captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
                }
                int cutMode = CaptureFilter.getInstance().getAlgorithmCutMode();
                if ((cutMode == 0) || (cutMode == 1)) {
                    commonParameterBuilder.setEnableCut(cutMode == 1);
                    return NcfCaptureEngineFactory.getInstance().getMMFCaptureEngine(commonParameterBuilder.build(),
                            null,
                            getOneShotPreviewFrameListener(captureHolder),
                            null,
                            null,
                            null).processCapture();
                }
                return NcfCaptureEngineFactory.getInstance().getSingleCaptureEngine(commonParameterBuilder.build(),
                        null,
                        getOneShotPreviewFrameListener(captureHolder),
                        null,
                        null).processCapture();
            }
        }

        // Reached when no path applied, for example with in-sensor zoom on and super resolution
        // off. No capture starts in that case.
        return false;
    }

    protected boolean needUpscale(Size snapSize) {
        // True whenever the high picture size is on. For the front camera, it is also true when
        // the product config allows capture downscale for this snapshot size.
        return mHighPicSzOn || (isFrontCam() && ProductConfig.isSupportFrontCaptureDownScale(snapSize.getWidth(), snapSize.getHeight()));
    }

}
