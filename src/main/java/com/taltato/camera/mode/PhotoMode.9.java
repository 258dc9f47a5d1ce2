package com.taltato.camera.mode;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.AudioManager;
import android.util.Rational;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.offlineproc.OfflineHandler;
import com.taltato.algolib.offlineproc.OfflinePostProc;
import com.taltato.camera.mode.usecase.CombinationImageCapture;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.node.BeautyNode;
import com.taltato.camera.pipeline.node.DistortionCorrectionNode;
import com.taltato.camera.pipeline.node.FilterNode;
import com.taltato.camera.pipeline.node.HALJpegEncodeNode;
import com.taltato.camera.pipeline.node.Hdr5Node;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.node.PortraitRepairNode;
import com.taltato.camera.pipeline.node.RemovePurpleEdgeNode;
import com.taltato.camera.pipeline.node.UpscaleNode;
import com.taltato.camera.pipeline.node.WaterMarkNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.common.Hdr5EvData;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {
    protected TotalCaptureResult mPreviewResult;

    private CombinationImageCapture mCombinationImageCapture;
    private int mAsdSceneType;
    private int mBeautyLevel;
    private boolean mIsHighDefinitionOn;

    /**
     * Builds and submits one HDR5 burst of MfnrCount multi-frame noise-reduction frames on the raw
     * surface, then one negative-EV frame and one final frame on the YUV surface. Returns false
     * without submitting anything when the offline parameters ask for no noise-reduction frames.
     */
    private boolean takeYuvHdr5Picture(CaptureRequest.Builder captureRequestBuilder,
                                       DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeYuvHdr5Picture");
        CaptureHolder captureHolderBase = extraBuilder.build().getCaptureHolder();
        captureHolderBase.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        mCombinationImageCapture = new CombinationImageCapture(mModuleReference,
                mModuleRequester, captureHolderBase.getRawImageCapture().getImageReaderRef(),
                captureHolderBase.getYuvImageCapture().getImageReaderRef(),captureHolderBase.getRawImageCapture().getTuningImageReaderRef(), true);

        if (mDebugMode) {
            captureHolderBase.getDescBuilder().append("HDR5");
            captureHolderBase.getDescBuilder().append(this.getCommonDebugDesc());
        }

        mCombinationImageCapture.configCaptureRequestBuilderWithTuningImage(captureRequestBuilder);
        OfflineHandler offlineHandler = new OfflineHandler();
        int iso = SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_SENSITIVITY, 0, true);
        long exposureTime = SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_EXPOSURE_TIME, 0L, true);

        // Layout of result as read below: index 10 is the noise-reduction frame count, 11 the
        // tuning index, and 12 onward one frame index per frame. So result must hold at least 12 +
        // MfnrCount entries.
        long[] result = OfflinePostProc.buildMMFParams(iso, exposureTime,captureHolderBase.getPhysicalId(), false);

        offlineHandler.initialize(0x20,captureHolderBase.getRawImageCapture().getPictureSize().getWidth()
                ,captureHolderBase.getRawImageCapture().getPictureSize().getHeight()
                ,0x23,captureHolderBase.getYuvImageCapture().getPictureSize().getWidth(),captureHolderBase.getYuvImageCapture().getPictureSize().getHeight(),
                0x6, result);
        LogUtil.i("PhotoMode", "configureMfnrRequest params" +
                " result: " + Arrays.toString(result) +
                " offlineHandler:" + offlineHandler);
        int MfnrCount = (int)result[10];

        // Nothing has been submitted yet, so the offline handler created above must be released
        // here or it is left initialized with no task owning it.
        if (MfnrCount < 1) {
            offlineHandler.release();
            return false;
        }
        Hdr5EvData evData = null;
        if (NTCameraConfigCenter.CALC_HDR5_EV_BY_TUNING == 1) {
            float[] customCalcInfo = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NOTHING_AE_CUSTOM_CALC_INFO, null, false);
            // Index 18 is read, so fewer than 19 values means there is no tuning data. The lux and
            // face rule below is used instead.
            if (customCalcInfo == null || customCalcInfo.length < 19) {
                evData = null;
            } else {
                evData = new Hdr5EvData(customCalcInfo[18], customCalcInfo[17]);
            }
            LogUtil.d("PhotoMode", "takeYuvHdr5Picture hdr5EvData " + evData);
        }
        LogUtil.d("PhotoMode", "takeYuvHdr5Picture configureMfnrRequest invoke E");
        SettingCharacteristics.trySetHintForCustomTuning(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 0x24, mAsdSceneType);
        SettingCharacteristics.setNoiseReduction(captureRequestBuilder, false);

        List<CaptureRequest> requestList = new ArrayList<>();
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_SCENE_MODE, 0);
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_AE_LOCK, false);
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, 1);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, 0);
        // In-sensor zoom is read from the holder's preview result, not from mPreviewResult.
        boolean inSensorZoomStatus = (1 == SettingCharacteristics.tryGet(captureHolderBase.getPreviewResult(), SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0));
        LogUtil.d("PhotoMode", "inSensorZoomStatus:  " + inSensorZoomStatus);
        if (inSensorZoomStatus) {
            SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.NT_IN_SENSOR_ZOOM_CAPTURE_KEY, 1);
        }

        // Noise-reduction frames go to the raw and tuning surfaces only. The YUV surface is added
        // back just for the last frame.
        captureRequestBuilder.removeTarget(mCombinationImageCapture.getYuvImageSurface());
        captureRequestBuilder.addTarget(mCombinationImageCapture.getRawImageSurface());
        captureRequestBuilder.addTarget(mCombinationImageCapture.getTuningImageSurface());

        // The noise-reduction frames are captured at zero compensation, whatever the builder
        // carried from preview.
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);

        for (int index = 0; index < MfnrCount; index++) {
            // Without multi-tuning support only frame 0 carries the tuning surface. It is added
            // back before the negative-EV frame.
            if ((index != 0) && !ProductConfig.isOfflineSupportMultiTuning) {
                captureRequestBuilder.removeTarget(mCombinationImageCapture.getTuningImageSurface());
            }
            captureRequestBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, (int)result[10]);
            captureRequestBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX, (int)result[index + 12]);
            captureRequestBuilder.set(SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, result[11]);
            requestList.add(captureRequestBuilder.build());
        }

        // These hints were set only for the noise-reduction frames. They are cleared so the two EV
        // frames built next do not carry them.
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_ISP_TUNING, null);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.MTK_MFNR_REQUEST_MODE_KEY, null);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_COUNT, null);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_INDEX,  null);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_ISP_FRAME_TUNING_INDEX, null);
        LogUtil.d("PhotoMode", "takeYuvHdr5Picture configureMfnrRequest invoke X");


        Rational step = getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        LogUtil.i("PhotoMode", "takeYuvHdr5Picture: step=" + step);

        if(!ProductConfig.isOfflineSupportMultiTuning) {
            captureRequestBuilder.addTarget(mCombinationImageCapture.getTuningImageSurface());
        }

        //first
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_AE_LOCK, true);
        SettingCharacteristics.trySetHintForCustomTuning(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 0x25, mAsdSceneType);
        int evCompensation;
        if (evData == null) {
            Face[] faces = SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.STATISTICS_FACES, null);
            // A bright scene with at least one detected face, or any front-camera capture, uses -4
            // EV. Every other case uses -3 EV.
            if ((SettingCharacteristics.getLuxIndex(mPreviewResult) > 250 && faces != null && faces.length > 0) || isFrontCam()) {
                //bright scene and human exist
                evCompensation = -4;
            } else {
                evCompensation = -3;
            }
            // This converts whole EV into compensation steps. With a step of 1/6, -3 becomes -3 *
            // (6 / 1) = -18 steps. The denominator is divided by the numerator before multiplying.
            evCompensation = evCompensation *(step.getDenominator()/step.getNumerator());
        } else {
            evCompensation = (int)evData.mNegativeEvIndex;
        }
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evCompensation);
        requestList.add(captureRequestBuilder.build());

        //second
        captureRequestBuilder.addTarget(mCombinationImageCapture.getYuvImageSurface());
        // The final frame goes to the YUV surface alone. Its raw and tuning targets are removed.
        captureRequestBuilder.removeTarget(mCombinationImageCapture.getRawImageSurface());
        captureRequestBuilder.removeTarget(mCombinationImageCapture.getTuningImageSurface());
        if (isFrontCam()) {
            SettingCharacteristics.trySetHintForCustomTuning(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                    0x25, mAsdSceneType);
        } else {
            SettingCharacteristics.trySetHintForCustomTuning(captureRequestBuilder, SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                    0x26, mAsdSceneType);
        }

        if (evData != null) {
            // The front camera takes half the negative index, truncated toward zero: -9 gives
            // -4.5, then -4. The rear camera uses the positive index.
            evCompensation = isFrontCam() ? (int)(evData.mNegativeEvIndex / 2.0f) : (int)evData.mPositiveEvIndex;
        } else {
            evCompensation = isFrontCam() ?  -2 : 1;
            // Here the multiplication comes first. With a step of 1/6, a rear camera gives 1 * 6 /
            // 1 = 6 steps.
            evCompensation = evCompensation * step.getDenominator() / step.getNumerator();
        }
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evCompensation);
        requestList.add(captureRequestBuilder.build());

        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();
        // The task expects one result per request. That is MfnrCount + 2 here.
        AlgoPostTask postTask = AlgoPostTask.Factory.createAlgoPostTask(requestList.size());
        postTask.setOfflineHandler(offlineHandler);
        // Tuning images come from every noise-reduction frame plus the negative-EV frame when
        // multi-tuning is supported (MfnrCount + 1). Otherwise they come only from the first
        // noise-reduction frame and the negative-EV frame, so the count is 2.
        postTask.setTuningCount(ProductConfig.isOfflineSupportMultiTuning ? MfnrCount + 1 : 2);

        postTask.setExtra(extraBuilder.build());
        postTask.addNodeParameter(IAlgoNode.AlgoName.Hdr5, new Hdr5Node.NodeInput()
                .setInSensorZoom(inSensorZoomStatus)
                .setMfnrCount(MfnrCount)
                .setEvStep(step)
                .setAsdType(mAsdSceneType)
                .setRWImageOutputSize(captureHolderBase.getYuvImageCapture().getPictureSize().getWidth(), captureHolderBase.getYuvImageCapture().getPictureSize().getHeight())
        );
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Hdr5.name());
        if (ProductConfig.sSupportedRemovePurpleEdge && !isFrontCam() && !captureHolderBase.isRestrict(IAlgoNode.AlgoName.RemovePurpleEdge)) {
            postTask.addNodeParameter(IAlgoNode.AlgoName.RemovePurpleEdge, new RemovePurpleEdgeNode.NodeInput()
                    .setAiEnable(false));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.RemovePurpleEdge.name());
        }
        if (isDistortionCorrectionOn(captureHolderBase.getPhysicalId()) && !captureHolderBase.isRestrict(IAlgoNode.AlgoName.DistortionCorrection)) {
            postTask.addNodeParameter(IAlgoNode.AlgoName.DistortionCorrection, new DistortionCorrectionNode.NodeInput());
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.DistortionCorrection.name());
        }
        if (isFrontCam() && mBeautyLevel > 0) {
            // This takes a snapshot of the shared level table, so later changes to it do not alter
            // this capture's beauty parameters.
            int[] beautyLevel = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            postTask.addNodeParameter(IAlgoNode.AlgoName.Beauty, new BeautyNode.NodeInput()
                    .setBeautyLevel(beautyLevel));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Beauty.name());
        }
        if (mIsHighDefinitionOn && ProductConfig.isSupportPortraitRepair && !captureHolderBase.isRestrict(IAlgoNode.AlgoName.PortraitRepair) && MutualExclusionSwitchUtil.canUseFrt()) {
            postTask.addNodeParameter(IAlgoNode.AlgoName.PortraitRepair,
                    new PortraitRepairNode.NodeInput().setModeImpl(mDebugMode ? this : null));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.PortraitRepair.name());
        }

        final int colorNum = getFilterWithColorMode();
        final int waterMarkStatus= mModuleReference.getSettingProxy().getWaterMarkStatus();
        // A filter or watermark needs the software JPEG encoder. Without either, encoding is left
        // to the HAL encoder.
        final boolean needJpgNode = (colorNum > 0 || waterMarkStatus > 0);
        // Upscaling is added only when the YUV size needs it and there is a software JPEG stage or
        // Ultra HDR output to consume it.
        if (needUpscale(captureHolderBase.getYuvImageCapture().getPictureSize())
                && (needJpgNode || needUltraHdr())) {
            postTask.addNodeParameter(IAlgoNode.AlgoName.Upscale, new UpscaleNode.NodeInput()
                    .setRWImageOutputSize(captureHolderBase.getYuvImageCapture().getUpScaleSize().getWidth(),
                            captureHolderBase.getYuvImageCapture().getUpScaleSize().getHeight())
            );
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Upscale.name());
        }

        if (colorNum > 0) {
            postTask.addNodeParameter(IAlgoNode.AlgoName.Filter, new FilterNode.NodeInput().setFilterId(colorNum));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Filter.name());
        }
         if (waterMarkStatus > 0) {
            postTask.addNodeParameter(IAlgoNode.AlgoName.WaterMark, new WaterMarkNode.NodeInput()
                    .setWaterMarkStatus(waterMarkStatus) );
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.WaterMark.name());
        }

        if (needJpgNode) {
            postTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode,
                    new JpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        } else {
            postTask.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode, new HALJpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr())
                    .setRWImageOutputSize(captureHolderBase.getYuvImageCapture().getUpScaleSize().getWidth(),
                            captureHolderBase.getYuvImageCapture().getUpScaleSize().getHeight()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.HALJpegEncode.name());
        }

        // The output is closed once its JPEG data has been handed to storage.
        postTask.setCompletedListener(output -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + output);
            updatePhotoToStorage(captureHolderBase.getSessionId(), output.getResultJpegData());
            output.close();
        });

        CameraCaptureSession.CaptureCallback sessionCaptureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                // This EV is read for logging only. Every result is passed on to the post task.
                final int ev = SettingCharacteristics.tryGet(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
                LogUtil.d("PhotoMode", "EV:" +ev);
                postTask.addTotalCaptureResult(result);
            }
        };


        ImageCapture.OnImageAvailableListener rawImageListener = (ref, index) -> {
            LogUtil.i("PhotoMode", "Image raw onImageAvailable: ");
            ImageReaderReference.ImageReference reference = ref.acquireNextImage();
            // A null reference means no image was available. Nothing is added to the task in that
            // case.
            if (reference != null ) {
                postTask.addImage(new ImageBuffer(reference));
            }
        };

        ImageCapture.OnImageAvailableListener yuvImageListener = (ref, index) -> {
            LogUtil.i("PhotoMode", "Image yuv onImageAvailable: ");
            ImageReaderReference.ImageReference reference = ref.acquireNextImage();
            if (reference != null) {
                postTask.addImage(new ImageBuffer(reference));
            }
        };

        ImageCapture.OnImageAvailableListener tuningImageAvailableListener = (ref, index) -> {
            LogUtil.i("PhotoMode", "tuning Image onImageAvailable: ");
            ImageReaderReference.ImageReference reference = ref.acquireNextImage();
            if (reference != null) {
                postTask.addTuningImage(new ImageBuffer(reference));
            }
        };

        OneShotPreviewFrameListener previewFrameListener = getOneShotPreviewFrameListener(captureHolderBase);
        return mCombinationImageCapture.captureBurstEx(requestList, sessionCaptureCallback,
                rawImageListener, yuvImageListener, tuningImageAvailableListener,
                previewFrameListener, mModuleReference.getHandler(), false, 0);
    }
}
