package com.taltato.camera.mode;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.util.Range;
import android.util.Rational;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.camera.pipeline.node.BaseAlgoNode;
import com.taltato.camera.pipeline.node.BeautyNode;
import com.taltato.camera.pipeline.node.DistortionCorrectionNode;
import com.taltato.camera.pipeline.node.FilterNode;
import com.taltato.camera.pipeline.node.HALJpegEncodeNode;
import com.taltato.camera.pipeline.node.IAlgoNode.AlgoName;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.node.NightNode;
import com.taltato.camera.pipeline.node.PortraitRepairNode;
import com.taltato.camera.pipeline.node.RemovePurpleEdgeNode;
import com.taltato.camera.pipeline.node.ReprocessNode;
import com.taltato.camera.pipeline.node.UltraHdrNode;
import com.taltato.camera.pipeline.node.UpscaleNode;
import com.taltato.camera.pipeline.node.WaterMarkNode;
import com.taltato.camera.pipeline.node.YuvHdrNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.SettingCharacteristics.NightSceneMode;
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {
    private int mNightCheckDetectScene;
    
    protected TotalCaptureResult mPreviewResult;

    private int mAsdSceneType;
    private int mBeautyLevel;
    private boolean mUltraHdrOn;
    private boolean mHighPicSzOn;
    private boolean mIsHighDefinitionOn;

    /**
     * This is volatile, so reads in the capture listeners see the latest write without locking.
     */
    private volatile boolean mIsStillInPhotoMode;
    
    private int mPreviewFrameDetectInterval;
    /**
     * Ids of night sessions between frame collection and algorithm completion.
     */
    private final Set<String> mCaptureSessions;

    /**
     * Captures a two-frame YUV HDR burst. Frame 0 is at 0 EV with noise reduction and the tuning
     * image, frame 1 at -24 compensation steps without either. Both go through the post-processing
     * chain built below.
     */
    private boolean takeYuvHdrPicture(CaptureRequest.Builder afBuilder, DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeYuvHdrPicture");
        CaptureHolder captureHolder = extraBuilder.build().getCaptureHolder();
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        captureHolder.getYuvImageCapture().configCaptureRequestBuilderWithTuningImage(afBuilder);
        mModuleReference.getSettingProxy().getCameraCharacteristics(captureHolder.getPhysicalId());

        if (mDebugMode) {
            captureHolder.getDescBuilder().append("HDR");
            captureHolder.getDescBuilder().append(getCommonDebugDesc());
        }
        SettingCharacteristics.trySetHintForCustomTuning(afBuilder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                35, mAsdSceneType);

        //This means it need 2 frame image.
        List<CaptureRequest> captureRequestList = new ArrayList<>();

        //===========================image 0 start==================================
        //prepare capture Metadata
        //1. set mode to auto and lock AE.
        afBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        // The builder is shared by both frames, so this AE lock and the disabled ZSL apply to the
        // minus-EV frame too.
        SettingCharacteristics.trySet(afBuilder, CaptureRequest.CONTROL_AE_LOCK, true);

        //2. disable ZSL
        SettingCharacteristics.trySet(afBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);

        //3. get capture Builder for zeroEv image
        SettingCharacteristics.setNoiseReduction(afBuilder, true);
        afBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        captureRequestList.add(afBuilder.build());

        //===========================image 0 end==================================

        //===========================image 1 start==================================
        //  this image is minus
        //get capture Builder for minus EV image
        SettingCharacteristics.setNoiseReduction(afBuilder, false);
        afBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -24);
        // This must come after the first build(). Each build() snapshots the builder, so frame 0
        // keeps the tuning surface and noise reduction, and only this minus-EV frame drops them.
        afBuilder.removeTarget(captureHolder.getYuvImageCapture().getTuningImageSurface());

        captureRequestList.add(afBuilder.build());
        //===========================image 1 end==================================
        //prepare capture Metadata end
        
        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();

        // The post task expects exactly one input frame per request sent, so the list size is the
        // frame count.
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(captureRequestList.size());
        algoPostTask.setExtra(extraBuilder.build());
        trackingInfo.addAlgorithm(AlgoName.YuvHdr.name());

        // These values must match, in the same order, the compensation values set on the two
        // requests above: 0 first, then -24.
        List<Integer> evParam = new ArrayList<>();
        evParam.add(0);
        evParam.add(-24);
        algoPostTask.addNodeParameter(AlgoName.YuvHdr, new YuvHdrNode.NodeInput()
                .setEvList(evParam)
                .setNeedCopyEv0(true)
                .setRWImageOutputType(RWImageProvider.Type.YUV));

        if (ProductConfig.sSupportedRemovePurpleEdge && !isFrontCam()) {
            if (!captureHolder.isRestrict(AlgoName.RemovePurpleEdge)) {
                algoPostTask.addNodeParameter(AlgoName.RemovePurpleEdge, new RemovePurpleEdgeNode.NodeInput()
                        .setAiEnable(false));
                trackingInfo.addAlgorithm(AlgoName.RemovePurpleEdge.name());
            }
        }

        if (isDistortionCorrectionOn(captureHolder.getPhysicalId())) {
            if (!captureHolder.isRestrict(AlgoName.DistortionCorrection)) {
                algoPostTask.addNodeParameter(AlgoName.DistortionCorrection, new DistortionCorrectionNode.NodeInput());
                trackingInfo.addAlgorithm(AlgoName.DistortionCorrection.name());
            }
        }

        if (isFrontCam() && mBeautyLevel > 0) {
            // The node gets its own copy, so changes on either side do not reach the shared
            // BeautyShotUtil.levels array.
            int[] levels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            algoPostTask.addNodeParameter(AlgoName.Beauty, new BeautyNode.NodeInput().setBeautyLevel(levels));
            trackingInfo.addAlgorithm(AlgoName.Beauty.name());
        }

        if (mIsHighDefinitionOn) {
            if (ProductConfig.isSupportPortraitRepair &&
                    !captureHolder.isRestrict(AlgoName.PortraitRepair)
                    && MutualExclusionSwitchUtil.canUseFrt()) {
                // The mode is handed to the node only in debug mode; otherwise the node gets null.
                algoPostTask.addNodeParameter(AlgoName.PortraitRepair, new PortraitRepairNode.NodeInput().setModeImpl(mDebugMode?this:null));
                trackingInfo.addAlgorithm(AlgoName.PortraitRepair.name());
            }
        }

        int filterId = getFilterWithColorMode();
        int waterMarkStatus = mModuleReference.getSettingProxy().getWaterMarkStatus();
        // A filter or watermark is applied in software, so the software JPEG encoder is needed.
        // Otherwise the HAL JPEG encoder is used.
        boolean needJpegEncode = filterId > 0 || waterMarkStatus > 0;
        // Upscale runs only when the software encoder or Ultra HDR follows. Otherwise
        // HALJpegEncode takes the upscale size as its own output size.
        if (needUpscale(captureHolder.getYuvImageCapture().getPictureSize())) {
            if (needJpegEncode || needUltraHdr()) {
                algoPostTask.addNodeParameter(AlgoName.Upscale, new UpscaleNode.NodeInput().setRWImageOutputSize(
                        captureHolder.getYuvImageCapture().getUpScaleSize().getWidth(),
                        captureHolder.getYuvImageCapture().getUpScaleSize().getHeight()));
                trackingInfo.addAlgorithm(AlgoName.Upscale.name());
            }
        }

        if (filterId > 0) {
            algoPostTask.addNodeParameter(AlgoName.Filter, new FilterNode.NodeInput().setFilterId(filterId));
            trackingInfo.addAlgorithm(AlgoName.Filter.name());
        }
        if (waterMarkStatus > 0) {
            algoPostTask.addNodeParameter(AlgoName.WaterMark, new WaterMarkNode.NodeInput().setWaterMarkStatus(waterMarkStatus));
            trackingInfo.addAlgorithm(AlgoName.WaterMark.name());
        }

        if (needJpegEncode) {
            algoPostTask.addNodeParameter(AlgoName.JpegEncode, new JpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr()));
            trackingInfo.addAlgorithm(AlgoName.JpegEncode.name());
        } else {
            //using halJpeg
            algoPostTask.addNodeParameter(AlgoName.HALJpegEncode, new HALJpegEncodeNode
                    .NodeInput()
                    .setNeedUltraHdr(needUltraHdr())
                    .setRWImageOutputSize(
                            captureHolder.getYuvImageCapture().getUpScaleSize().getWidth(),
                            captureHolder.getYuvImageCapture().getUpScaleSize().getHeight()));
            trackingInfo.addAlgorithm(AlgoName.HALJpegEncode.name());
        }
        algoPostTask.setCompletedListener(algoResultInfo -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + algoResultInfo);
            // Result data is stored before close(), which releases the algorithm result.
            updatePhotoToStorage(captureHolder.getSessionId(), algoResultInfo.getResultJpegData());
            algoResultInfo.close();
        });
        mModuleReference.getCameraDataTracking().trackingData("capture_info", trackingInfo.toString());
        return takeYuvImageCapture(captureRequestList, algoPostTask, true);
    }

    /**
     * Captures a night burst with one frame per entry of the scene's EV array. The frames go
     * through Night, Reprocess and optional nodes before encoding. Preview is throttled from
     * collection until completion.
     */
    private boolean takeNightPicture(CaptureRequest.Builder afBuilder, DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeNightPicture");
        CaptureHolder captureHolder = extraBuilder.build().getCaptureHolder();
        String cameraInfo = "cameraId:" + mModuleReference.getSettingProxy().getCameraId()
                + ";flashmode:" + mModuleReference.getSettingProxy().getPreferenceValueFromKey("pref_camera_flashmode_key");

        float[] evList = NightModeHelper.getEvArray(mNightCheckDetectScene, isFrontCam());
        int frameRate = NightModeHelper.SHUTTER_DELAY;
        // The collected-thumbnail wait is one shutter delay per night frame plus one. For example,
        // a delay of 100 with 6 frames gives 700.
        int needTimeShow = frameRate * (AlgoPolicy.getNightNum() + 1);

        captureHolder.setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        captureHolder.setThumbnailParam(needTimeShow);
        onNightPreCapture(mPreviewResult, mNightCheckDetectScene, evList.length, captureHolder);

        captureHolder.getRawImageCapture().configCaptureRequestBuilderWithTuningImage(afBuilder);
        int hintForCustomTuning;
        // This depends on NightSceneMode ordinal order. Every scene up to SUPERNIGHT_LITE delays,
        // except SUPERNIGHT_LITE itself when its animation is shown. A delay gives shutter sound
        // direction 0, otherwise 1.
        boolean needDelay = mNightCheckDetectScene <= NightSceneMode.SUPERNIGHT_LITE.ordinal()
                && (mNightCheckDetectScene != NightSceneMode.SUPERNIGHT_LITE.ordinal() || !ProductConfig.isSuperNightLiteShowAnim);
        int shutterSoundDir = needDelay ? 0 : 1;

        if (mDebugMode) {
            captureHolder.getDescBuilder().append("SN");
            captureHolder.getDescBuilder().append(getCommonDebugDesc());
        }

        extraBuilder.setRawFormat(RawFormat.getRawFormatByCameraId(captureHolder.getPhysicalId()));

        SettingCharacteristics.trySet(afBuilder, CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        SettingCharacteristics.trySet(afBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySet(afBuilder, CaptureRequest.CONTROL_AWB_LOCK, true);

        // The frame count must equal evList.length, the number of requests built below.
        SettingCharacteristics.trySet(afBuilder, SettingCharacteristics.NOTHING_TUNING_FRAMECOUNT_REQUEST, evList.length);
        //add for night three ae
        float lxindex = SettingCharacteristics.getLuxIndex(mPreviewResult);
        // The lux index is truncated to an int before it goes into the request.
        SettingCharacteristics.trySet(afBuilder, SettingCharacteristics.NOTHING_AE_THIRD_LUX_INDEX_REQUEST, (int)lxindex);

        //Binder algorithm for Custom tuning
        if (mNightCheckDetectScene == NightSceneMode.SUPERNIGHT.ordinal()) {
            hintForCustomTuning = 23;
        } else if (mNightCheckDetectScene == NightSceneMode.DARKVISION.ordinal()) {
            hintForCustomTuning = 27;
        } else {
            hintForCustomTuning = 24;
        }
        SettingCharacteristics.trySetHintForCustomTuning(afBuilder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                hintForCustomTuning, mAsdSceneType);

        List<CaptureRequest> captureRequestList = new ArrayList<>();
        //============================== image0 -n start =========================================
        for (int i = 0; i <= evList.length - 1; i++) {
            // Frame 0 keeps the tuning surface configured above, so only the first night frame
            // outputs the tuning image.
            if (i != 0) {
                //only the first frame outputs the tuning image
                afBuilder.removeTarget(captureHolder.getRawImageCapture().getTuningImageSurface());
            }
            Rational rational = getCameraCharacteristics().get(android.hardware.camera2.CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // Converts EV to compensation steps: EV times denominator over numerator. For example,
            // a step of 1/6 with -2.0 EV gives -12. The int cast truncates toward zero, so -1.1 EV
            // becomes -6, not -7.
            int evStep = (int) (evList[i] * rational.getDenominator() / rational.getNumerator());
            if (evStep != 0) {
                // afBuilder is reused across iterations, so once a nonzero step locks AE, the lock
                // stays on for every later frame. Frames before the first nonzero step keep AE
                // unlocked.
                SettingCharacteristics.trySet(afBuilder, CaptureRequest.CONTROL_AE_LOCK, true);
                LogUtil.d("PhotoMode", "takeNightPicture: ev = " + evStep + "   lock ae");
            }

            LogUtil.i("PhotoMode", "takeNightPicture: step=" + rational + ", value" + evStep);
            afBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evStep);
            // Each frame carries its index so the frames of the burst can be told apart.
            SettingCharacteristics.trySet(afBuilder, SettingCharacteristics.NOTHING_TUNING_FRAMEINDEX_REQUEST, i);

            CaptureRequest request = afBuilder.build();
            captureRequestList.add(request);
        }//for
        //============================== image0 -n end =========================================

        AlgoPostTask postTask = AlgoPostTask.Factory.createAlgoPostTask(evList.length);
        postTask.setExtra(extraBuilder.build());

        int finalShutterSoundDir = shutterSoundDir;
        postTask.setCollectCompletedListener((callbackData) -> {
            // Collection marks this session active and throttles preview until the completion
            // listener removes it.
            optimizeCapturePerformance(captureHolder.getSessionId(), true);
            if (finalShutterSoundDir == 1) {
                // When sound direction is 1, the UI message waits for the collected-thumbnail time
                // set above. Any other thumbnail strategy posts it without delay.
                int sceneDelay = captureHolder.getThumbnailStrategy() == ThumbnailStrategy.COLLECTED ?
                        captureHolder.getThumbnailParam() : 0;
                mOutputInterface.postMessageToUi(10303, null, 0, sceneDelay);
            }
        });

        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();
        postTask.addNodeParameter(AlgoName.Night, new NightNode.NodeInput().setNightSense(mNightCheckDetectScene)
                .setEvList(evList)
                .setRWImageOutputType(RWImageProvider.Type.RAW));
        trackingInfo.addAlgorithm(AlgoName.Night.name());

        BaseAlgoNode.BasicInput input = new ReprocessNode.NodeInput().setOfflineMode(1)
                .setRWImageOutputType(RWImageProvider.Type.YUV);
        // Without the high picture size, Reprocess output is pinned to the raw picture size.
        if (!mHighPicSzOn) {
            input.setRWImageOutputSize(
                    captureHolder.getRawImageCapture().getPictureSize().getWidth(),
                    captureHolder.getRawImageCapture().getPictureSize().getHeight());
        }

        postTask.addNodeParameter(AlgoName.Reprocess, input);
        trackingInfo.addAlgorithm(AlgoName.Reprocess.name());

        if (isDistortionCorrectionOn(captureHolder.getPhysicalId())) {
            if (!captureHolder.isRestrict(AlgoName.DistortionCorrection)) {
                postTask.addNodeParameter(AlgoName.DistortionCorrection, new DistortionCorrectionNode.NodeInput());
                trackingInfo.addAlgorithm(AlgoName.DistortionCorrection.name());
            }
        }

        if (isFrontCam() && mBeautyLevel > 0) {
            int[] levels = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            postTask.addNodeParameter(AlgoName.Beauty, new BeautyNode.NodeInput().setBeautyLevel(levels));
            trackingInfo.addAlgorithm(AlgoName.Beauty.name());
        }

        if (mIsHighDefinitionOn) {
            if (ProductConfig.isSupportPortraitRepair &&
                    !captureHolder.isRestrict(AlgoName.PortraitRepair)
                    && MutualExclusionSwitchUtil.canUseFrt()) {
                postTask.addNodeParameter(AlgoName.PortraitRepair, new PortraitRepairNode.NodeInput().setModeImpl(mDebugMode ? this : null));
                trackingInfo.addAlgorithm(AlgoName.PortraitRepair.name());
            }
        }

        // Unlike the HDR path, night upscales whenever the picture size needs it, whichever
        // encoder follows.
        if (needUpscale(captureHolder.getYuvImageCapture().getPictureSize())) {
            postTask.addNodeParameter(AlgoName.Upscale, new UpscaleNode.NodeInput().setRWImageOutputSize(
                    captureHolder.getYuvImageCapture().getUpScaleSize().getWidth(),
                    captureHolder.getYuvImageCapture().getUpScaleSize().getHeight()));
            trackingInfo.addAlgorithm(AlgoName.Upscale.name());
        }

        int filterId = getFilterWithColorMode();
        if (filterId > 0) {
            postTask.addNodeParameter(AlgoName.Filter, new FilterNode.NodeInput().setFilterId(filterId));
            trackingInfo.addAlgorithm(AlgoName.Filter.name());
        }
        int waterMarkStatus = mModuleReference.getSettingProxy().getWaterMarkStatus();
        if (waterMarkStatus > 0) {
            postTask.addNodeParameter(AlgoName.WaterMark, new WaterMarkNode.NodeInput().setWaterMarkStatus(waterMarkStatus));
            trackingInfo.addAlgorithm(AlgoName.WaterMark.name());
        }

        boolean needJpegEncode = filterId > 0 || waterMarkStatus > 0;
        boolean enableUltraHdr = ProductConfig.isSupportUltraHDR || mUltraHdrOn;
        // Ultra HDR replaces the JPEG encode step. It needs either the product flag or the user
        // setting, and is excluded with a filter, on the front camera, or when restricted.
        boolean needUltraHdr = enableUltraHdr && filterId <= 0 && !isFrontCam() && !captureHolder.isRestrict(AlgoName.UltraHdr);
        if (needUltraHdr) {
            LogUtil.i("PhotoMode", "takeNightPicture: ultraHdrOn=" + mUltraHdrOn);
            postTask.addNodeParameter(AlgoName.UltraHdr, new UltraHdrNode.NodeInput());
            trackingInfo.addAlgorithm(AlgoName.UltraHdr.name());
        } else {
            if (needJpegEncode) {
                postTask.addNodeParameter(AlgoName.JpegEncode, new JpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr()));
                trackingInfo.addAlgorithm(AlgoName.JpegEncode.name());
            } else {
                //using halJpeg
                postTask.addNodeParameter(AlgoName.HALJpegEncode, new HALJpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr()));
                trackingInfo.addAlgorithm(AlgoName.HALJpegEncode.name());
            }
        }

        postTask.setCompletedListener(algoResultInfo -> {
            optimizeCapturePerformance(captureHolder.getSessionId(), false);
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + algoResultInfo);
            String sessionId = captureHolder.getSessionId();
            StoragePacket storagePacket = mStorageMap.get(sessionId);
            JpegData resultJpegData = algoResultInfo.getResultJpegData();
            // The Ultra HDR decision made at setup is stamped on the stored JPEG.
            resultJpegData.setUltraHdrOrSnapShut(needUltraHdr);
            updatePhotoToStorage(sessionId, resultJpegData);
            algoResultInfo.close();
        });
        mModuleReference.getCameraDataTracking().trackingData("capture_info", trackingInfo.toString());

        return takeRawImageCapture(captureRequestList, postTask, shutterSoundDir, true, 1);
    }

    /**
     * The session set works as a reference count. start adds an id and always lowers preview to
     * 5-20 fps with a detect interval of 3. A finish restores 30 fps and interval 0 only once the
     * set is empty. Removing an unknown id still restores when the set is empty.
     */
    private void optimizeCapturePerformance(String sessionId, boolean start) {
        LogUtil.d("PhotoMode", "start " + start + ",mCaptureSessions:" + mCaptureSessions);
        if (start) {
            mCaptureSessions.add(sessionId);
        } else {
            mCaptureSessions.remove(sessionId);
        }

        // While other night captures are still running, the throttled preview is kept.
        if (!mCaptureSessions.isEmpty() && !start) {
            LogUtil.d("PhotoMode", " returned mCaptureSessions:" + mCaptureSessions);
            return;
        }

        mPreviewFrameDetectInterval = start ? 3 : 0;

        try {
            // The preview request is changed only while still in photo mode. Failures are logged
            // and ignored, so capture completion does not depend on the preview update.
            if (mIsStillInPhotoMode) {
                mModuleReference.getPreviewRequestBuilder().set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        new Range<>(5, start ? 20 : 30));
                mModuleRequester.updatePreview(true);
            }
        } catch (Exception e) {
            LogUtil.w("PhotoMode", "optimizeCapturePerformance  warning:" + e);
        }
    }
}
