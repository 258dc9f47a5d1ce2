package com.taltato.camera.mode;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.os.SystemProperties;
import android.util.Rational;
import android.util.Size;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.camera.pipeline.node.FilterNode;
import com.taltato.camera.pipeline.node.HALJpegEncodeNode;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.node.RawDeepDenoiseNode;
import com.taltato.camera.pipeline.node.RemovePurpleEdgeNode;
import com.taltato.camera.pipeline.node.ReprocessNode;
import com.taltato.camera.pipeline.node.UpscaleNode;
import com.taltato.camera.pipeline.node.WaterMarkNode;
import com.taltato.camera.pipeline.node.YuvHdrNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {
    private volatile boolean mIsStillInPhotoMode;

    private int mAsdSceneType;
    protected HdrDetectionHelper mHdrDetectionHelper;

    private int previousSceneType;
    private boolean hdrDetectResult = false;
    /**
     * Volatile because it is read from capture callbacks as well as the thread that sets it.
     */
    private volatile boolean mRecording;
    private boolean mHighPicSzOn;
    /**
     * These properties are read once at class load, so changes take effect only in a new process.
     */
    private static final int MOTION_IMAGE_NUM = SystemProperties.getInt("com.taltato.camera.motioncapture.imagenum", 2);
    private static final boolean FORCE_MOTION_CAPTURE = SystemProperties.getBoolean("com.taltato.camera.motioncapture.forcemotion",false);
    private static final boolean DISABLE_MOTION_CAPTURE = SystemProperties.getBoolean("com.taltato.camera.motioncapture.disable",false);
    private static final boolean FORCE_MOTION_HDR = SystemProperties.getBoolean("com.taltato.camera.motioncapture.forcehdr",false);

    protected TotalCaptureResult mPreviewResult;
    protected TotalCaptureResult mCCMPreviewResult;

    
    /**
     * Builds either one raw request or MOTION_IMAGE_NUM bracketed requests for HDR. It then
     * registers the post-processing nodes and starts the raw capture.
     */
    private boolean takeMotionPicture(CaptureRequest.Builder captureRequestBuilder, DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeMotionPicture");

        CaptureHolder captureHolder = extraBuilder.build().getCaptureHolder();
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        extraBuilder.setRawFormat(RawFormat.getMorphoRawFormatByCameraId(captureHolder.getPhysicalId()));

        // The tuning surface is added before any request is built, so request 0 includes it.
        captureHolder.getRawImageCapture().configCaptureRequestBuilderWithTuningImage(captureRequestBuilder);

        String motionCaptureDesc = applyMotionCapture(captureRequestBuilder);
        if (mDebugMode) {
            captureHolder.getDescBuilder().append(motionCaptureDesc);
        }

        // Builder settings made before the loop are shared by every frame built below.
        SettingCharacteristics.setNoiseReduction(captureRequestBuilder, false);

        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_SCENE_MODE,CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        SettingCharacteristics.trySetHintForCustomTuning(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                25, mAsdSceneType);

        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);

        ArrayList<CaptureRequest> captureRequests = new ArrayList<>();
        List<Integer> list = new ArrayList<>();
        if ((ProductConfig.isSupportMotionHDRCapture && isHdrDetected()) || FORCE_MOTION_HDR) {
            // The HDR path replaces the IMMEDIATELY thumbnail strategy set earlier with
            // FIXED_IMAGES and parameter 1.
            captureHolder.setThumbnailStrategy(ThumbnailStrategy.FIXED_IMAGES);
            captureHolder.setThumbnailParam(1);
            // Every frame is built from the same builder, so changes stick to later frames. With
            // the default of 2 frames, frame 0 is EV 0 and frame 1 gets the low EV. The list
            // records one EV per request, in request order, for YuvHdr. A property value of 0 or
            // less builds no request.
            for (int i = 0; i < MOTION_IMAGE_NUM; i++) {
                if (i == MOTION_IMAGE_NUM - 1) {
                    // Exposure compensation is changed only before the last build; earlier frames
                    // keep the builder's current value.
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_EV_LOW_VALUE);
                    list.add(NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_EV_LOW_VALUE);
                } else {
                    list.add(0);
                }
                // The tuning surface is removed before building every frame after the first, so
                // only request 0 carries the tuning raw.
                if (i != 0) {
                    //The first RAW does not delete TuningRawImageCapture
                    captureRequestBuilder.removeTarget(captureHolder.getRawImageCapture().getTuningImageSurface());
                }
                captureRequests.add(captureRequestBuilder.build());
            }
        } else {
            captureRequests.add(captureRequestBuilder.build());
        }
        // The post task is sized to the number of requests actually built, 1 or MOTION_IMAGE_NUM.
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(captureRequests.size());
        algoPostTask.setExtra(extraBuilder.build());

        // The flag is volatile because this listener can run after the user has left photo mode.
        // The motion keys are reset in preview only while still in photo mode on MTK.
        algoPostTask.setCollectCompletedListener(captureData -> {
            if(mIsStillInPhotoMode && ProductConfig.isMTK) {
                mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE,0,false);
                mModuleRequester.set(SettingCharacteristics.NT_MOTION_ENABLE,0,false);
                mModuleRequester.set(SettingCharacteristics.NT_MOTION_SPEED,0.0D,false);
                mModuleRequester.updatePreview(true);
            }
        });

        CaptureDataTrackingInfo commonCaptureTrackingInfo = getCommonCaptureDataTrackingInfo();
        if (!ProductConfig.isSupportSkippedRDDProcess) {
            Size lsSize = getCameraCharacteristics()
                    .get(new CameraCharacteristics.Key<>("android.lens.info.shadingMapSize", Size.class));
            // The CCM comes from its own preview result, separate from mPreviewResult.
            Rational[] ccm = SettingCharacteristics.getCCM(mCCMPreviewResult);
            RawDeepDenoiseNode.NodeInput rawDeepDenoiseNodeInput = new RawDeepDenoiseNode.NodeInput()
                    .setLSChannelSize(lsSize)
                    .setCCM(ccm)
                    .setRWImageOutputType(RWImageProvider.Type.RAW);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.RawDeepDenoise, rawDeepDenoiseNodeInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.RawDeepDenoise.name());
        }

        ReprocessNode.NodeInput reprocessNodeInput = new ReprocessNode.NodeInput()
                .setOfflineMode(1)
                .setRWImageOutputNumber(captureRequests.size())
                .setRWImageOutputType(RWImageProvider.Type.YUV)
                .setRWImageOutputSize(captureHolder.getRawImageCapture().getPictureSize().getWidth(), captureHolder.getRawImageCapture().getPictureSize().getHeight());
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Reprocess, reprocessNodeInput);
        commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Reprocess.name());

        // This adds the YuvHdr restriction check, which does not change the frame count chosen
        // above. When YuvHdr is restricted, the bracketed frames are still captured with no HDR
        // node.
        if ((ProductConfig.isSupportMotionHDRCapture && isHdrDetected()
                && !captureHolder.isRestrict(IAlgoNode.AlgoName.YuvHdr)) || FORCE_MOTION_HDR) {
            YuvHdrNode.NodeInput YuvHdrInput = new YuvHdrNode.NodeInput()
                    .setEvList(list)
                    .setNeedCopyEv0(true)
                    .setRWImageOutputType(RWImageProvider.Type.YUV);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.YuvHdr, YuvHdrInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.YuvHdr.name());
        }

        if (ProductConfig.sSupportedRemovePurpleEdge
                && !isFrontCam()
                && !captureHolder.isRestrict(IAlgoNode.AlgoName.RemovePurpleEdge)) {
            RemovePurpleEdgeNode.NodeInput removePurpleEdgeNodeInput = new RemovePurpleEdgeNode.NodeInput()
                    .setAiEnable(false);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.RemovePurpleEdge, removePurpleEdgeNodeInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.RemovePurpleEdge.name());
        }
        int filterId = getFilterWithColorMode();
        int finalWaterMarkStatus = mModuleReference.getSettingProxy().getWaterMarkStatus();
        // A filter or watermark needs the software JPEG path. Otherwise the HAL encodes.
        boolean needJpegEncode = filterId > 0 || finalWaterMarkStatus > 0;
        // Upscale runs only when the size calls for it and there is software encoding or Ultra HDR
        // output.
        if (needUpscale(captureHolder.getYuvImageCapture().getPictureSize())
                && (needJpegEncode || needUltraHdr())) {
            UpscaleNode.NodeInput upscaleNodeInput = new UpscaleNode.NodeInput()
                    .setRWImageOutputSize(captureHolder.getYuvImageCapture().getUpScaleSize().getWidth(),
                            captureHolder.getYuvImageCapture().getUpScaleSize().getHeight());
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Upscale, upscaleNodeInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Upscale.name());
        }
        if (filterId > 0) {
            FilterNode.NodeInput filterNodeInput = new FilterNode.NodeInput()
                    .setFilterId(filterId);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Filter, filterNodeInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.Filter.name());
        }
        if (finalWaterMarkStatus > 0) {
            WaterMarkNode.NodeInput waterMarkInput = new WaterMarkNode.NodeInput()
                    .setWaterMarkStatus(finalWaterMarkStatus);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.WaterMark, waterMarkInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.WaterMark.name());
        }
        if (needJpegEncode) {
            JpegEncodeNode.NodeInput jpegEncodeInput = new JpegEncodeNode.NodeInput()
                    .setNeedUltraHdr(needUltraHdr());
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, jpegEncodeInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        } else {
            HALJpegEncodeNode.NodeInput halJpegEncodeInput = new HALJpegEncodeNode.NodeInput()
                    .setNeedUltraHdr(needUltraHdr())
                    .setRWImageOutputSize(captureHolder.getYuvImageCapture().getUpScaleSize().getWidth(),
                            captureHolder.getYuvImageCapture().getUpScaleSize().getHeight());
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode, halJpegEncodeInput);
            commonCaptureTrackingInfo.addAlgorithm(IAlgoNode.AlgoName.HALJpegEncode.name());
        }

        algoPostTask.setCompletedListener(data -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + data);
            updatePhotoToStorage(captureHolder.getSessionId(), data.getResultJpegData());
            // The data is closed only after its JPEG bytes are handed to storage.
            data.close();
        });
        mModuleReference.getCameraDataTracking().trackingData(
                "capture_info",
                commonCaptureTrackingInfo.toString());

        return takeRawImageCapture(captureRequests, algoPostTask, 0, true, 1);
    }

    private String getCommonDebugDesc() {
        mHdrDetectionHelper.getExpPercent();
        mHdrDetectionHelper.getConVal();
        final float previewAdrcGain = SettingCharacteristics.getAdrcGain(mPreviewResult);
        final float luxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);
        SettingCharacteristics.getIR(mPreviewResult);
        SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED, 0.0D).doubleValue();
        final float[] ALGO_CUSTOM_CALC_INFO = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);

        String debugStr = String.format(Locale.ENGLISH, "_luxindex_%.2f" +
                        "_previewAdrcGain_%.2f" +
                        "_B2D_%.2f" +
                        "_AI_%d" +
                        "_BV_%s" +
                        "_DR_%s" +
                        "_OE_%s"
                , luxIndex
                , previewAdrcGain
                , (ALGO_CUSTOM_CALC_INFO != null && ALGO_CUSTOM_CALC_INFO.length >= 12) ? ALGO_CUSTOM_CALC_INFO[11] : 0f
                , previousSceneType
                , (ALGO_CUSTOM_CALC_INFO != null && ALGO_CUSTOM_CALC_INFO.length >= 10) ? String.format("%03d", (int) ALGO_CUSTOM_CALC_INFO[3]) : "0"
                , (ALGO_CUSTOM_CALC_INFO != null && ALGO_CUSTOM_CALC_INFO.length >= 10) ? String.format("%05d", (int) ALGO_CUSTOM_CALC_INFO[4]) : "0"
                , (ALGO_CUSTOM_CALC_INFO != null && ALGO_CUSTOM_CALC_INFO.length >= 10) ? String.format("%05d", (int) ALGO_CUSTOM_CALC_INFO[9]) : "0"
        );
        return debugStr;
    }

    private String applyMotionCapture(CaptureRequest.Builder captureRequestBuilder) {
        LogUtil.d("PhotoMode", "applyMotionCapture E");
        int motionEnable = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_ENABLE, 0).intValue();
        double motionSpeed = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED, 0.0D).doubleValue();
        int motionSpeedLevel = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED_LEVEL, 0).intValue();
        float luxIndex = SettingCharacteristics.getLuxIndex(mPreviewResult);
        float[] expPercent = mHdrDetectionHelper.getExpPercent();
        float[] conVal = mHdrDetectionHelper.getConVal();

        // Carry the preview's motion detection over to the capture request
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        // The motion values come from the latest preview result, so mPreviewResult must be current
        // when the shutter fires.
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.NT_MOTION_ENABLE, motionEnable);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.NT_MOTION_SPEED, motionSpeed);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.NT_MOTION_SPEED_LEVEL, motionSpeedLevel);
        captureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, 0);

        String desc = String.format(Locale.ENGLISH,
                "MOTION_lux_%.2f_motion_%d_speed_%.2f_level_%d_hdrCon_%f_llhdrCon_%f_overexposedPixels_%f_UnderexposedPixels_%f",
                luxIndex, motionEnable, motionSpeed, motionSpeedLevel,
                conVal[0], conVal[1], expPercent[0], expPercent[1]);
        LogUtil.d("PhotoMode", "applyMotionCapture X desc:" + desc);
        return desc;
    }

    private Map<Object, Object> getSuperResolutionReprocessMap() {
        Map<Object, Object> map = new HashMap<>();
        if (ProductConfig.isQCOM) {
            Rect cropRegion = mPreviewResult.get(CaptureResult.SCALER_CROP_REGION);
            if (cropRegion != null) {
                // Each crop edge is doubled, e.g. (100, 50, 2000, 1500) becomes (200, 100, 4000,
                // 3000). With no crop in the preview result, no crop key is added.
                cropRegion.left *= 2;
                cropRegion.top *= 2;
                cropRegion.right *= 2;
                cropRegion.bottom *= 2;
                map.put(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }
            map.put(SettingCharacteristics.NT_QCOM_OFFLINE_PHYSICAL_CAMERAID, mModuleRequester.getCameraId());
            map.put(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION, (byte) 0);
            map.put(CaptureRequest.NOISE_REDUCTION_MODE, 1);
            map.put(CaptureRequest.CONTROL_ZOOM_RATIO, 1.0F);
            map.put(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        }
        // If both platform flags were set, the later MTK crop would replace the QCOM one. With
        // neither set, the map is empty.
        if (ProductConfig.isMTK) {
            map.put(SettingCharacteristics.MTK_CONTROL_CAPTURE_SINGLE_YUV_NR, 1);
            if (ProductConfig.isProductOf(ProductConfig.ProductName.P23114)) {
                // On this product the crop is always fixed at 4096x3072.
                map.put(CaptureRequest.SCALER_CROP_REGION, new Rect(0, 0, 4096, 3072));
            }
        }
        return map;
    }

    private int getFilterWithColorMode() {
        int filterId = mModuleRequester.getFilterId();
        // Without a filter, fall back to the color mode when one is selected
        return filterId == 0 && ProductConfig.isSupportColorMode && mModuleRequester.getColorModeId() != -1
                ? mModuleRequester.getColorModeId() : filterId;
    }

    private boolean isHdrDetected() {
        int evValue = mModuleReference.getFeatureManager().getEvValue();
        boolean forceHdr = "force".equals(mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_hdr_d_key"));
        // Detection or the "force" preference is not enough while recording or with non-zero EV
        // compensation.
        return (hdrDetectResult || forceHdr) && !mRecording && evValue == 0;
    }

    private boolean isHdrEnable() {
        int evValue = mModuleReference.getFeatureManager().getEvValue();
        // Unlike detection, this also requires Live Photo to be off.
        return mModuleReference.getSettingProxy().isHdrActive() && !mRecording && !isLivePhotoOn() && evValue == 0;
    }

    private boolean isDistortionCorrectionOn(int cameraId) {
        // Applies only to the wide-angle camera and never while the high picture size is on.
        return Utils.isWideAngleCam(cameraId) && !mHighPicSzOn && isSupportDistortionCorrection()
                && "on".equals(getPreferenceValueForKey("pref_distortion_correction"));
    }

    private boolean isMotionCaptureScene(TotalCaptureResult result) {
        boolean motionDetectionOn = "on".equals(mModuleRequester.getPreferenceValueForKey("pref_motion_detection_key"));
        // The preference, the zoom limit and the disable property all return false before the
        // force property is read, so forcing never overrides them.
        if (!motionDetectionOn) {
            LogUtil.i("PhotoMode", "isMotionCaptureScene: motion detection disabled");
            return false;
        }
        // Motion capture is off at 2x zoom and above.
        if (getZoomRatio() >= 2.0F) {
            LogUtil.i("PhotoMode", "isMotionCaptureScene: motion not support when zoom>=2x");
            return false;
        }
        if (DISABLE_MOTION_CAPTURE) {
            return false;
        }
        byte flicker = SettingCharacteristics.tryGet(result, SettingCharacteristics.NT_MOTION_FLICKER,
                Byte.valueOf((byte) 0), true).byteValue();
        int motionEnable = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_ENABLE, 0,
                true).intValue();
        double motionSpeed = SettingCharacteristics.tryGet(result, SettingCharacteristics.MOTION_SPEED,
                0.0D, true).doubleValue();
        // A mismatch between enable and speed is only logged. The threshold checks below still
        // need motionEnable exactly 1 and no flicker.
        if ((motionEnable == 0 && motionSpeed != 0.0) || (motionEnable != 0 && motionSpeed == 0.0)) {
            LogUtil.w("PhotoMode",
                    "warning, motionEnable & motionSpeed does not match :" + motionEnable + ", " + motionSpeed);
        }
        float luxIndex = SettingCharacteristics.getLuxIndex(result);
        boolean forceMotionCapture = FORCE_MOTION_CAPTURE;
        LogUtil.i("PhotoMode",
                "isMotionCaptureScene: luxIndex\uff1a" + luxIndex + ", motionEnable:" + motionEnable + ", flicker:"
                + (int) flicker + ", motionSpeed:" + motionSpeed + ", forMotionCapture: " + forceMotionCapture);
        LogUtil.d("PhotoMode",
                "motion parameters :" + NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_EV_LOW_VALUE + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD + ","
                + NTCameraConfigCenter.MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD);
        // Night range uses the night speed threshold
        if (luxIndex >= NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD
                && luxIndex <= NTCameraConfigCenter.MOTION_CAPTURE_NIGHT_LUXINDEX_UPPER_THRESHOLD) {
            // The night band is closed at both ends, so a lux index equal to the daytime upper
            // threshold belongs here, not to the daytime band.
            return forceMotionCapture || (flicker == 0 && motionEnable == 1
                    && motionSpeed >= NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_NIGHT_THRESHOLD);
        }
        // Daytime range uses the daytime speed threshold
        if (luxIndex >= NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_LOWER_THRESHOLD
                && luxIndex < NTCameraConfigCenter.MOTION_CAPTURE_DAYTIME_LUXINDEX_UPPER_THRESHOLD) {
            return forceMotionCapture || (flicker == 0 && motionEnable == 1
                    && motionSpeed >= NTCameraConfigCenter.MOTION_CAPTURE_DEFAULT_DAYTIME_THRESHOLD);
        }
        // Outside both lux bands only the force property can return true.
        return forceMotionCapture;
    }
}
