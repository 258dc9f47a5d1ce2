package com.taltato.camera.mode;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.camera.captureUtil.CapturePostProcessingCenter;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.mode.motion.MotionManager;
import com.taltato.camera.mode.motioncapture.MotionCaptureHelper;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.boost.CpuScheduler;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.analytics.CapturePhotoInfo;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.BeautyUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Photo capture mode. A shutter press picks exactly one capture path, tried in a fixed priority
 * order.
 */
public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {

    protected TotalCaptureResult mPreviewResult;
    protected TotalCaptureResult mHistPreviewResult;
    protected YuvImageCapture mMainYuvImageCapture;
    protected YuvImageCapture mSubYuvImageCapture;
    protected final RawImageCapture mMainRawImageCapture;
    protected final RawImageCapture mSubRawImageCapture;
    private final JpegImageCapture mMainJpegImageCapture;
    private final JpegImageCapture mSubJpegImageCapture;
    private AtomicBoolean mDocDetectionOn = new AtomicBoolean(false);
    private boolean mShot2SeeAllowPreview = false;
    protected HdrDetectionHelper mHdrDetectionHelper;
    private MotionCaptureHelper mMotionCaptureHelper;
    private volatile boolean mRecording;

    private String[] mPhysicalIds;

    private boolean mUltraHdrOn;
    private MotionManager mMotionManager;
    private volatile long mPreviewChangedTimeStamp = -1;
    private boolean hdrDetectResult = false;

    private Size mPreviewSize;

    private int mBeautyLevel;
    private int mAsdSceneType;
    private int mNightCheckDetectScene;
    private boolean mHighPicSzOn;

    @Override
    public void onPreCapture() {
        Log.i("PhotoMode", "onPreCapture: ");
        // More than one physical id means a logical multi-camera. A null or single-entry array is
        // treated as a single camera.
        boolean isVirtualCamera = mPhysicalIds != null && mPhysicalIds.length > 1;
        mModuleRequester.getCameraId();
        if (isVirtualCamera) {
            SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
        }
        if (mMotionCaptureHelper != null) {
            mMotionCaptureHelper.onPreCapture();
        }
        if (null != mMotionManager && mMotionManager.isMotionPhotoOn()) {
            // Cached pre-capture frames are dropped if the preview changed less than 50 ms ago,
            // either way since abs is used. The timestamp starts at -1, so before any preview
            // change the gap is huge and nothing is cleared.
            if (Math.abs(SystemClock.elapsedRealtime() - mPreviewChangedTimeStamp) < 50) {
                mMotionManager.clearPreCaptureCache();
            }
        }
        // The parent pre-capture runs only after the motion helpers have prepared.
        super.onPreCapture();
    }

    /**
     * Chooses the RAW, YUV and JPEG outputs and the physical id to capture from. On a logical
     * camera this follows the recommended master camera.
     */
    private CaptureHolder initCaptureHolder() {
        CaptureHolder captureHolder = new CaptureHolder();
        captureHolder.setPreviewResult(mPreviewResult);
        LogUtil.d("PhotoMode", "initCaptureHolder mPhysicalIds:" + Arrays.toString(mPhysicalIds));
        boolean isVirtualCamera = mPhysicalIds != null && mPhysicalIds.length > 1;
        YuvImageCapture yuv;
        RawImageCapture raw;
        JpegImageCapture jpeg;
        int physicalId;
        if (isVirtualCamera) {
            int masterCameraId = SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult);
            LogUtil.d("PhotoMode", "initCaptureHolder masterCameraId:" + masterCameraId);
            // A negative master id means none was reported, so the current setting camera id is
            // used.
            if (masterCameraId < 0) {
                // master camera id is unavailable, use the current camera id
                masterCameraId = mModuleReference.getSettingProxy().getCameraId();
            }

            // Any master that is not the wide-angle camera uses the Main outputs; the wide-angle
            // one uses Sub.
            boolean isMain = !Utils.isWideAngleCam(masterCameraId);
            raw = isMain ? mMainRawImageCapture : mSubRawImageCapture;
            yuv = isMain ? mMainYuvImageCapture : mSubYuvImageCapture;
            // This reads as (isMTK || isMain), so on MTK the Main JPEG output is used even when
            // the master is the wide-angle camera.
            jpeg = ProductConfig.isMTK || isMain ? mMainJpegImageCapture : mSubJpegImageCapture;
            // Free buffers of the RAW/YUV pair that will not be used are discarded.
            if (isMain) {
                mSubRawImageCapture.discardFreeBuffers();
                mSubYuvImageCapture.discardFreeBuffers();
            } else {
                mMainRawImageCapture.discardFreeBuffers();
                mMainYuvImageCapture.discardFreeBuffers();
            }
            physicalId = masterCameraId;
        } else {
            physicalId = mModuleReference.getSettingProxy().getCameraId();

            raw = mMainRawImageCapture;
            yuv = mMainYuvImageCapture;
            jpeg = mMainJpegImageCapture;
        }

        if (mDebugMode) {
            int unique = SettingCharacteristics.tryGet(mPreviewResult,
                    SettingCharacteristics.NT_CAMERA_UNIQUE_KEY, -1, true);
            // -1 is the default when the key is absent, so the Ukey tag is only added when the
            // result carries a value.
            if (unique != -1) {
                captureHolder.getDescBuilder().append("Ukey" + unique + "_");
            }
        }
        LogUtil.d("PhotoMode", "initCaptureHolder physicalId:" + physicalId);

        captureHolder.setRawImageCapture(raw)
                .setYuvImageCapture(yuv)
                .setJpegImageCapture(jpeg)
                .setPhysicalId(physicalId);
        return captureHolder;
    }

    @Override
    public boolean onShutterButtonClick() {
        // false means no capture was started: the camera is not open, a capture is in flight, or a
        // pause is pending.
        if (!isOpened() || isCapturing() || prePause) {
            return false;
        }

        final CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        if (builder == null) {
            return false;
        }
        SettingCharacteristics.resetCaptureKeys(builder);
        mShot2SeeAllowPreview = false;
        // The field is copied once, so every later step uses the same preview result even if the
        // field is replaced meanwhile.
        TotalCaptureResult preview = mPreviewResult;
        if (preview == null) {
            LogUtil.i("PhotoMode", "onShutterButtonClick: skipped for histPreviewResult==null");
            return false;
        }
        CpuScheduler.executeSched("shutter_click", 500);
        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
        MakerNote makerNote = new MakerNote();
        CapturePostProcessingCenter.addCommonMakerNote(preview, makerNote);
        CaptureHolder captureHolder = initCaptureHolder();
        captureHolder.setMakerNote(makerNote);
        captureHolder.setWaterMarkOnOrFilter(mModuleReference.getSettingProxy().getWaterMarkStatus() > 0
                || getFilterWithColorMode() > 0);
        extraBuilder.setCameraId(captureHolder.getPhysicalId())
                .setMirror(isFrontCam() && isMirror())
                .setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio())
                .setCaptureOri(getCaptureOrientation())
                .setDisplayOri(getDisplayOrientation())
                .setPreviewSize(mPreviewSize)
                .setAsdType(mAsdSceneType)
                .setCameraType(captureHolder.getPhysicalId())
                .setLocation(mModuleReference.getSettingProxy().getCurLocation())
                .setCaptureHolder(captureHolder);
        // The master id in the request matches the physical id chosen for the holder, so the
        // request and the output buffers refer to the same camera.
        SettingCharacteristics.trySet(builder,SettingCharacteristics.MTK_MASTER_ID_REQUEST,
                captureHolder.getPhysicalId());
        CameraCharacteristics characteristics;
        characteristics = mModuleReference.getSettingProxy()
                .getCameraCharacteristics(captureHolder.getPhysicalId());
        Rect rect = characteristics.get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF physicalSize = characteristics.get(
                CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        extraBuilder.setSensorRect(rect);
        extraBuilder.setSensorPhysicSize(physicalSize);
        // Ultra HDR needs both the preference set to "on" and the remote switch equal to 1.
        mUltraHdrOn = ("on".equals(mModuleRequester.getPreferenceValueForKey("pref_ultra_hdr"))
                && NTCameraConfigCenter.ULTRA_HDR_SWITCH == 1);
        // Defaults to off when the key is missing. When on, the motion, super night and MMF
        // offline paths are skipped.
        boolean isInsensorZoom = 1 == SettingCharacteristics.tryGet(preview, SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0);
        boolean isHdrD = isHdrDetected();
        // Request keys follow the same priority as the dispatch below: recording, then live photo,
        // then super resolution, then HDR/night.
        if (mRecording) {
            applyCaptureKeys(builder, preview, false, isMFNREnable());
        } else if (isLivePhotoOn()) {
            applyCaptureKeys(builder, preview, false, true);
        } else if (isSuperResolutionOn()) {
            applyCaptureKeys(builder, preview, false, false);
        } else {
            // With no forced HDR detection and no super night lite, a night scene at or above
            // LLHDR combined with detected HDR passes false for HDR. The detection result goes
            // separately, so night and HDR are never both applied.
            if (!mHdrDetectionHelper.getSupportForceDetectHdr()
                    && !ProductConfig.isSupportSuperNightLite
                    && mNightCheckDetectScene >= SettingCharacteristics.NightSceneMode.LLHDR.ordinal()
                    && isHdrD) {
                applyCaptureKeys(builder, preview, false, isMFNREnable(), isHdrD);//night and hdr not all on
            } else {
                applyCaptureKeys(builder, preview, isHdrEnable(), isMFNREnable());
            }
        }
        String captureInfo = "physicalId:" + captureHolder.getPhysicalId() + ";flash mode:" + getFlashValue();
        // With Display P3 the tuning hint is only set when the product lacks the food/flower
        // tuning tag. The holder is marked P3 in both cases.
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            if (!ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
                SettingCharacteristics.trySet(builder,
                        SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING,
                        2);// p3
            }
            captureHolder.setColorSpaceP3(true);
        }
        //埋点内容
        int evValue = mModuleReference.getFeatureManager().getEvValue();
        CapturePhotoInfo capturePhotoInfo = new CapturePhotoInfo();
        capturePhotoInfo.setPhotoMode(getModeId());
        // 1 marks any non-zero EV, whether positive or negative.
        capturePhotoInfo.setExposure_adjust(evValue == 0 ? 0 : 1);
        capturePhotoInfo.setExposure_new(evValue);
        capturePhotoInfo.setTimer(capturePhotoInfo.convertTimerValue(getPreferenceValueForKey("pref_camera_self_timer_key")));
        capturePhotoInfo.setColor_mode(!"-1".equals(getPreferenceValueForKey("pref_color_mode_key")) ? 1 : 0);
        capturePhotoInfo.setFilter(Effects.EffectNameString[mModuleRequester.getFilterId()]);
        String ratio = SettingCharacteristics.calculateRatio(mModuleReference.getSettingProxy().getPreviewSize());
        capturePhotoInfo.setRatio(capturePhotoInfo.convertRatio(ratio));
        capturePhotoInfo.setMotion(isLivePhotoOn() ? 1 : 0);
        capturePhotoInfo.setCamera_id(getPhysicalCameraId(preview));
        capturePhotoInfo.setZoom_ratio(Utils.floatValueConvert(getZoomRatio()));
        capturePhotoInfo.setImage_quality(mHighPicSzOn ? 1 : 0);
        capturePhotoInfo.setFlash(CapturePhotoInfo.convertFlashMode(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key")));
        capturePhotoInfo.setRetouching(BeautyUtil.getBeautyType(mBeautyLevel));
        capturePhotoInfo.setBokeh("0");
        String hdrMode = mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key");
        if ("force".equals(hdrMode)) {
            capturePhotoInfo.setHdr(3);//1 manual, 2 trigger，3 force
        } else if (hdrMode.equalsIgnoreCase("off")) {
            capturePhotoInfo.setHdr(0);
        } else {
            capturePhotoInfo.setHdr(hdrDetectResult ? 2 : 1);
        }
        String nightMode = getPreferenceValueForKey("pref_photo_night_key");
        // Tracking codes for night mode: 2 means switched off, 1 means a night scene was detected,
        // 0 means neither.
        if (nightMode.equalsIgnoreCase("off")) {
            capturePhotoInfo.setNightmode(2);
        } else {
            if (mNightCheckDetectScene > 0) {
                capturePhotoInfo.setNightmode(1);
            } else {
                capturePhotoInfo.setNightmode(0);
            }
        }
        NTCameraDataTracking.getInstance().trackingData("photo_info", capturePhotoInfo.toString());
        // Recording snapshot, document detection and live photo take priority over every algorithm
        // policy check below.
        if (mRecording) {
            return takeVideoSnapshot(builder, extraBuilder);
        } else if (mDocDetectionOn.get()) {
            return takeNoteDetectPicture(builder, extraBuilder);
        } else if (isLivePhotoOn()) {
            return takeLivePhoto(builder, extraBuilder);
        }
        try {
            // A missing key reads as 0. If reading it throws IllegalArgumentException, this is
            // logged and capture continues with the remaining paths.
            if (Optional.ofNullable(builder.get(SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY)).orElse(0) > 0) {
                return takeRemosaicPicture(extraBuilder.build(), builder);
            }
        } catch (IllegalArgumentException e) {
            LogUtil.i("PhotoMode", "get NT_REMOSAIC_CAPTURE_KEY error,", e);
        }
        // Motion capture is tried either before HDR or after it, depending on
        // isSupportMotionCapturePrior. The conditions are the same in both places.
        boolean sceneMotionCapture = ProductConfig.isSupportMotionCapture && isMotionCaptureScene(preview);
        // CHECK MOTION CAPTURE.
        if (!isInsensorZoom && ProductConfig.isSupportMotionCapturePrior && sceneMotionCapture) {
            // Each policy branch overwrites the holder's restrict list. The list from the last
            // branch reached is the one that stays.
            List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.Motion);
            captureHolder.setRestrictList(algoList);
            // Policy result 2 takes this path and 0 aborts the capture with false. Any other value
            // falls through to the next path.
            int policyRes = AlgoPolicy.PolicyScene.Motion.isPolicyAllowed(algoList);
            if (policyRes == 2) {
                return takeMotionPicture(builder, extraBuilder);
            } else if (policyRes == 0) {
                return false;
            }
        }
        // RAW HDR (bit 3) is preferred over YUV HDR5 (bit 8), which is preferred over YUV HDR (bit
        // 4). If RAW HDR is enabled but no history preview exists, the YUV variants are not tried
        // either.
        boolean supportRawHdr = isHdrD;
        TotalCaptureResult histPreview = mHistPreviewResult;
        //CHECK HDR POLICY.
        if (supportRawHdr) {
            if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(3) && ProductConfig.isPhotoSupportRawHdr) {
                if (histPreview != null) {
                    List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.RawHdr);
                    captureHolder.setRestrictList(algoList);
                    int policyRes = AlgoPolicy.PolicyScene.RawHdr.isPolicyAllowed(algoList);
                    if (policyRes == 2) {
                        LogUtil.i("PhotoMode", "takeRawHdrPicture NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING = " + builder.build().get(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING));
                        return takeRawHdrPicture(builder, extraBuilder, histPreview);
                    } else if (policyRes == 0) {
                        return false;
                    }
                } else {
                    LogUtil.e("PhotoMode", "onShutterButtonClick: doRawHDR but hist == null");
                }
            } else if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(8)) {
                List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.YuvHdr5);
                captureHolder.setRestrictList(algoList);
                int policyRes = AlgoPolicy.PolicyScene.YuvHdr5.isPolicyAllowed(algoList);
                if (policyRes == 2) {
                    return takeYuvHdr5Picture(builder, extraBuilder);
                } else if (policyRes == 0) {
                    return false;
                }
            } else if (ProductConfig.sSupportHdrAlgoBitMasker.isEnable(4)) {
                List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.YuvHdr);
                captureHolder.setRestrictList(algoList);
                int policyRes = AlgoPolicy.PolicyScene.YuvHdr.isPolicyAllowed(algoList);
                if (policyRes == 2) {
                    return takeYuvHdrPicture(builder, extraBuilder);
                } else if (policyRes == 0) {
                    return false;
                }
            }
        }
        //HDR ALREADY TRIGGER, CAN'T FOLLOW, HDR MODE CAN'T USE MOTION CAPTURE.
        if (!isInsensorZoom && !ProductConfig.isSupportMotionCapturePrior && sceneMotionCapture) {
            List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.Motion);
            captureHolder.setRestrictList(algoList);
            int policyRes = AlgoPolicy.PolicyScene.Motion.isPolicyAllowed(algoList);
            if (policyRes == 2) {
                return takeMotionPicture(builder, extraBuilder);
            } else if (policyRes == 0) {
                return false;
            }
        }
        int ev = mModuleReference.getFeatureManager().getEvValue();
        boolean sceneNight = mNightCheckDetectScene > 0;

        // Super night needs a detected night scene and either EV 0 or the front camera.
        if (!isInsensorZoom && ProductConfig.isSupportSuperNight && sceneNight && (ev == 0 || isFrontCam())) {
            List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.PhotoNight);
            captureHolder.setRestrictList(algoList);
            int policyRes = AlgoPolicy.PolicyScene.PhotoNight.isPolicyAllowed(algoList);
            if (policyRes == 2) {
                return takeNightPicture(builder, extraBuilder);
            } else if (policyRes == 0) {
                return false;
            }
        } else {
            capturePhotoInfo.setNightmode(0);
        }
        if (isSuperResolutionOn()) {
            List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.SuperResolution);
            captureHolder.setRestrictList(algoList);
            int policyRes = AlgoPolicy.PolicyScene.SuperResolution.isPolicyAllowed(algoList);
            if (policyRes == 2) {
                return takeSuperResolutionPicture(builder, extraBuilder);
            } else if (policyRes == 0) {
                return false;
            }
        }
        if (!isInsensorZoom && ProductConfig.isSupportMMFOffline) {
            List<IAlgoNode.AlgoName> algoList = AlgoPolicy.getAlgoSceneRestrict(AlgoPolicy.PolicyScene.MMFOffline);
            captureHolder.setRestrictList(algoList);
            int policyRes = AlgoPolicy.PolicyScene.MMFOffline.isPolicyAllowed(algoList);
            if (policyRes == 2) {
                // Unlike the other paths, a false result from MMF offline falls back to the normal
                // picture instead of ending the capture.
                if (takeMMFOffline(builder, extraBuilder)) {
                    return true;
                }
            } else if (policyRes == 0) {
                return false;
            }
        }
        // The default path when no earlier path took or refused the capture.
        return takeNormalPicture(builder, extraBuilder);
    }
}
