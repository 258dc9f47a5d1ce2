package com.taltato.camera.mode;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.os.SystemProperties;
import android.util.Size;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.AlgoPolicy.PolicyScene;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.camera.pipeline.node.BeautyNode;
import com.taltato.camera.pipeline.node.DistortionCorrectionNode;
import com.taltato.camera.pipeline.node.FilterNode;
import com.taltato.camera.pipeline.node.HALJpegEncodeNode;
import com.taltato.camera.pipeline.node.IAlgoNode.AlgoName;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.node.PortraitRepairNode;
import com.taltato.camera.pipeline.node.RemovePurpleEdgeNode;
import com.taltato.camera.pipeline.node.ReprocessNode;
import com.taltato.camera.pipeline.node.UpscaleNode;
import com.taltato.camera.pipeline.node.WaterMarkNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {
    protected TotalCaptureResult mPreviewResult;

    // ================== Photo Settings ==================
    private boolean mHighPicSzOn;
    private boolean mUltraHdrOn;
    private int mBeautyLevel;
    private boolean mIsHighDefinitionOn;
    private int mAsdSceneType;

    private boolean takeNormalPicture(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeNormalPicture");
        // Only a policy result of 2 lets the capture go ahead; any other value returns false
        // before a post task is built.
        if (PolicyScene.PhotoNormal.isPolicyAllowed(null) != 2) {
            return false;
        }
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(1);
        algoPostTask.setExtra(extraBuilder.build());
        CaptureHolder holder = algoPostTask.getExtra().getCaptureHolder();

        boolean forceEnableMFNR =
                SystemProperties.getBoolean("com.taltato.camera" +
                        ".photo.normal.force.mfnr",
                        false);
        SettingCharacteristics.setNoiseReduction(builder, forceEnableMFNR);
        // Scenes brighter than 380 lux turn ZSL off and wait for the collected result for the
        // thumbnail. Darker scenes keep ZSL on and show the thumbnail at once.
        if (SettingCharacteristics.getLuxIndex(mPreviewResult)
                > 380.0F) {
            SettingCharacteristics.trySetHintForCustomTuning(builder,
                    SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 33, mAsdSceneType);
            SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
            holder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        } else {
            holder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
            SettingCharacteristics.trySetHintForCustomTuning(builder,
                    SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 0, mAsdSceneType);
            SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, true);
        }

        // set capture algorithm flags to limit unwanted algorithm
        holder.setRestrictList(AlgoPolicy.getAlgoSceneRestrict(PolicyScene.PhotoNormal));

        CaptureDataTrackingInfo info = getCommonCaptureDataTrackingInfo();

        if (ProductConfig.sSupportedRemovePurpleEdge && !isFrontCam()) {
            if (!holder.isRestrict(AlgoName.RemovePurpleEdge)) {
                algoPostTask.addNodeParameter(AlgoName.RemovePurpleEdge, new RemovePurpleEdgeNode.NodeInput()
                        .setAiEnable(false));
                info.addAlgorithm(AlgoName.RemovePurpleEdge.name());
            }
        }

        if (isDistortionCorrectionOn(holder.getPhysicalId())) {
            if (!holder.isRestrict(AlgoName.DistortionCorrection)) {
                algoPostTask.addNodeParameter(AlgoName.DistortionCorrection, new DistortionCorrectionNode.NodeInput());
                info.addAlgorithm(AlgoName.DistortionCorrection.name());
            }
        }

        if (isFrontCam() && mBeautyLevel > 0) {
            // The node gets its own copy, so later changes to the shared static levels do not
            // alter a task already queued. mBeautyLevel only decides whether beauty runs.
            int[] levels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            algoPostTask.addNodeParameter(AlgoName.Beauty, new BeautyNode.NodeInput().setBeautyLevel(levels));
            info.addAlgorithm(AlgoName.Beauty.name());
        }

        if (mIsHighDefinitionOn && ProductConfig.isSupportPortraitRepair &&
                !holder.isRestrict(AlgoName.PortraitRepair) && MutualExclusionSwitchUtil.canUseFrt()) {
            // The mode itself is handed to the node only in debug mode; otherwise null is passed.
            algoPostTask.addNodeParameter(AlgoName.PortraitRepair,
                    new PortraitRepairNode.NodeInput().setModeImpl(this.mDebugMode ? this : null));
            info.addAlgorithm(AlgoName.PortraitRepair.name());
        }

        boolean withResize = needUpscale(holder.getYuvImageCapture().getPictureSize());
        int colorMode = getFilterWithColorMode();
        // Filter or watermark output needs the app-side JPEG encoder. Otherwise the HAL encoder is
        // used.
        boolean useJpegEnc = colorMode > 0 || mModuleRequester.getWaterMarkStatus() > 0;
        // A separate Upscale node is added only when app-side encoding or Ultra HDR is involved.
        // Plain HAL encoding takes the upscale size directly through its own output size.
        if (withResize && (useJpegEnc || needUltraHdr())) {
            algoPostTask.addNodeParameter(AlgoName.Upscale, new UpscaleNode.NodeInput().setRWImageOutputSize(holder.getYuvImageCapture().getUpScaleSize().getWidth(), holder.getYuvImageCapture().getUpScaleSize().getHeight()));
            info.addAlgorithm(AlgoName.Upscale.name());
        }

        if (colorMode > 0) {
            algoPostTask.addNodeParameter(AlgoName.Filter,
                    new FilterNode.NodeInput().setFilterId(colorMode));
            info.addAlgorithm(AlgoName.Filter.name());
        }
        int watermarkStatus = mModuleReference.getSettingProxy().getWaterMarkStatus();
        if (watermarkStatus > 0) {
            algoPostTask.addNodeParameter(AlgoName.WaterMark,
                    new WaterMarkNode.NodeInput().setWaterMarkStatus(watermarkStatus));
            info.addAlgorithm(AlgoName.WaterMark.name());
        }

        if (useJpegEnc) {
            algoPostTask.addNodeParameter(AlgoName.JpegEncode, new JpegEncodeNode.NodeInput()
                    .setNeedUltraHdr(needUltraHdr()));
            info.addAlgorithm(AlgoName.JpegEncode.name());
        } else {
            algoPostTask.addNodeParameter(AlgoName.HALJpegEncode,
                    new HALJpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr())
                            .setRWImageOutputSize(holder.getYuvImageCapture().getUpScaleSize().getWidth(), holder.getYuvImageCapture().getUpScaleSize().getHeight()));
            info.addAlgorithm(AlgoName.HALJpegEncode.name());
        }
        // The output is closed only after its JPEG data has been handed to storage for this
        // session.
        algoPostTask.setCompletedListener((output -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + output);
            updatePhotoToStorage(holder.getSessionId(), output.getResultJpegData());
            output.close();
        }));

        mModuleReference.getCameraDataTracking().trackingData("capture_info", info.toString());
        // set ISP tuning size image to request
        holder.getYuvImageCapture().configCaptureRequestBuilderWithTuningImage(builder);

        List<CaptureRequest> requests = new ArrayList<>();
        requests.add(builder.build());
        // A single request goes out, matching the post task created for one frame.
        return takeYuvImageCapture(requests, algoPostTask, ProductConfig.isMTK);
    }

    /**
     * Upscaling is needed when high picture size is on, or when the front camera supports capture
     * downscale at this size.
     */
    private boolean needUpscale(Size size) {
        return mHighPicSzOn || (isFrontCam() && ProductConfig.isSupportFrontCaptureDownScale(size.getWidth(), size.getHeight()));
    }

    /**
     * Ultra HDR is never used on the front camera and always needs full-screen P3 support.
     */
    private boolean needUltraHdr() {
        return (ProductConfig.isSupportUltraHDR || mUltraHdrOn) && ProductConfig.isSupportFullScreensP3 && !isFrontCam();
    }

    /**
     * Multi-frame offline capture of raw frames. The frame count and per-frame indices come from
     * buildMMFParams, based on the preview ISO and exposure.
     */
    private boolean takeMMFOffline(CaptureRequest.Builder builder, DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeMMFOffline");
        CaptureHolder holder = extraBuilder.build().getCaptureHolder();
        holder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);

        if (mDebugMode) {
            holder.getDescBuilder().append("MFNR");
            holder.getDescBuilder().append(getCommonDebugDesc());
        }
        // If the preview result lacks these keys, 0 is passed on as the ISO and the exposure time.
        int isoIndex = SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_SENSITIVITY, 0, true);
        long shutterSpeed = SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_EXPOSURE_TIME, 0L, true);

        long[] params = OfflinePostProc.buildMMFParams(isoIndex, shutterSpeed, holder.getPhysicalId(), false);
        OfflineHandler handler = new OfflineHandler();
        // Offline mode 6 here must match setOfflineMode(6) on the reprocess node below.
        handler.initialize(ImageFormat.RAW_SENSOR, holder.getRawImageCapture().getPictureSize().getWidth(),
                holder.getRawImageCapture().getPictureSize().getHeight(), ImageFormat.YUV_420_888,
                holder.getYuvImageCapture().getPictureSize().getWidth(),
                holder.getYuvImageCapture().getPictureSize().getHeight(), 6, params);

        LogUtil.i("PhotoMode", "onShutterButtonClick params[10]: " + params[10] + " offlineHandler:" + handler);
        // params[10] is the number of raw frames to request. It sizes the post task, the request
        // loop and the tuning count.
        final int total = (int) params[10];

        // With no frames to capture, the offline handler is released here because no post task
        // will own it. The caller gets false and nothing is queued.
        if (total < 1) {
            handler.release();
            return false;
        }
        CaptureDataTrackingInfo info = getCommonCaptureDataTrackingInfo();
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(total);
        // Multi-tuning keeps a tuning image for every frame. Without it, only the first frame has
        // one.
        if (ProductConfig.isOfflineSupportMultiTuning) {
            algoPostTask.setTuningCount(total);
        }
        algoPostTask.setExtra(extraBuilder.build());
        algoPostTask.setOfflineHandler(handler);

        // Reprocess output uses the plain YUV picture size. Any enlargement to the upscale size
        // happens later in Upscale or HALJpegEncode.
        algoPostTask.addNodeParameter(AlgoName.Reprocess,
                new ReprocessNode.NodeInput()
                        .setRWImageOutputType(RWImageProvider.Type.YUV)
                        .setOfflineMode(6)
                        .setRWImageOutputSize(holder.getYuvImageCapture().getPictureSize().getWidth(),
                                holder.getYuvImageCapture().getPictureSize().getHeight()));
        info.addAlgorithm(AlgoName.Reprocess.name());
        if (ProductConfig.sSupportedRemovePurpleEdge && !isFrontCam()) {
            if (!holder.isRestrict(AlgoName.RemovePurpleEdge)) {
                algoPostTask.addNodeParameter(AlgoName.RemovePurpleEdge, new RemovePurpleEdgeNode.NodeInput()
                        .setAiEnable(false));
                info.addAlgorithm(AlgoName.RemovePurpleEdge.name());
            }
        }

        if (isDistortionCorrectionOn(holder.getPhysicalId())) {
            if (!holder.isRestrict(AlgoName.DistortionCorrection)) {
                algoPostTask.addNodeParameter(AlgoName.DistortionCorrection, new DistortionCorrectionNode.NodeInput());
                info.addAlgorithm(AlgoName.DistortionCorrection.name());
            }
        }

        if (isFrontCam() && mBeautyLevel > 0) {
            int[] levels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            algoPostTask.addNodeParameter(AlgoName.Beauty, new BeautyNode.NodeInput().setBeautyLevel(levels));
            info.addAlgorithm(AlgoName.Beauty.name());
        }

        if (mIsHighDefinitionOn && ProductConfig.isSupportPortraitRepair &&
                !holder.isRestrict(AlgoName.PortraitRepair) && MutualExclusionSwitchUtil.canUseFrt()) {
            algoPostTask.addNodeParameter(AlgoName.PortraitRepair,
                    new PortraitRepairNode.NodeInput().setModeImpl(this.mDebugMode ? this : null));
            info.addAlgorithm(AlgoName.PortraitRepair.name());
        }

        boolean withResize = needUpscale(holder.getYuvImageCapture().getPictureSize());
        int colorMode = getFilterWithColorMode();
        boolean useJpegEnc = colorMode > 0 || mModuleRequester.getWaterMarkStatus() > 0;
        if (withResize && (useJpegEnc || needUltraHdr())) {
            algoPostTask.addNodeParameter(AlgoName.Upscale, new UpscaleNode.NodeInput().setRWImageOutputSize(holder.getYuvImageCapture().getUpScaleSize().getWidth(), holder.getYuvImageCapture().getUpScaleSize().getHeight()));
            info.addAlgorithm(AlgoName.Upscale.name());
        }

        if (colorMode > 0) {
            algoPostTask.addNodeParameter(AlgoName.Filter,
                    new FilterNode.NodeInput().setFilterId(colorMode));
            info.addAlgorithm(AlgoName.Filter.name());
        }
        int watermarkStatus = mModuleReference.getSettingProxy().getWaterMarkStatus();
        if (watermarkStatus > 0) {
            algoPostTask.addNodeParameter(AlgoName.WaterMark,
                    new WaterMarkNode.NodeInput().setWaterMarkStatus(watermarkStatus));
            info.addAlgorithm(AlgoName.WaterMark.name());
        }

        if (useJpegEnc) {
            algoPostTask.addNodeParameter(AlgoName.JpegEncode, new JpegEncodeNode.NodeInput()
                    .setNeedUltraHdr(needUltraHdr()));

            info.addAlgorithm(AlgoName.JpegEncode.name());
        } else {
            algoPostTask.addNodeParameter(AlgoName.HALJpegEncode,
                    new HALJpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr())
                            .setRWImageOutputSize(holder.getYuvImageCapture().getUpScaleSize().getWidth(), holder.getYuvImageCapture().getUpScaleSize().getHeight()));
            info.addAlgorithm(AlgoName.HALJpegEncode.name());
        }

        algoPostTask.setCompletedListener((output -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + output);
            updatePhotoToStorage(holder.getSessionId(), output.getResultJpegData());
            output.close();
        }));

        mModuleReference.getCameraDataTracking().trackingData("capture_info", info.toString());

        List<CaptureRequest> requests = new ArrayList<>();
        // set ISP tuning size image to request
        holder.getRawImageCapture().configCaptureRequestBuilderWithTuningImage(builder);
        // Unlike the normal path, there is no dark-scene branch. ZSL is left as the builder had
        // it, and the thumbnail strategy stays IMMEDIATELY from the start of this method.
        if (SettingCharacteristics.getLuxIndex(mPreviewResult)
                > 380.0F) {
            SettingCharacteristics.trySetHintForCustomTuning(builder,
                    SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 33, mAsdSceneType);
            SettingCharacteristics.trySet(builder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
            holder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);

        }
        builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, 1);
        builder.set(SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0);
        // Each pass changes only the per-frame keys and then builds, so every request holds its
        // own frame index. The shared keys set before the loop stay the same across all frames.
        for (int i = 0; i < total; i++) {
            // Without multi-tuning support, only the first request keeps the ISP tuning image
            // target. This matches the tuning-image count of 1 passed to takeRawImageCapture
            // below.
            if (i != 0 && !ProductConfig.isOfflineSupportMultiTuning) {
                // delete ISP tuning size image from request for after 1st frame
                builder.removeTarget(holder.getRawImageCapture().getTuningImageSurface());
            }
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, total);
            // Reads params[12] through params[12 + total - 1], so buildMMFParams must return at
            // least 12 + total entries. Otherwise this throws ArrayIndexOutOfBoundsException.
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, (int) params[12 + i]);
            builder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX,
                    params[11]);

            requests.add(builder.build());
        }
        return takeRawImageCapture(requests, algoPostTask, 0, true,
                ProductConfig.isOfflineSupportMultiTuning ? total : 1);
    }
}
