package com.taltato.camera.mode;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.algolib.superresolution.SuperResolutionUtil;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.camera.pipeline.node.BeautyNode;
import com.taltato.camera.pipeline.node.DistortionCorrectionNode;
import com.taltato.camera.pipeline.node.FilterNode;
import com.taltato.camera.pipeline.node.HALJpegEncodeNode;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.node.PortraitRepairNode;
import com.taltato.camera.pipeline.node.RemovePurpleEdgeNode;
import com.taltato.camera.pipeline.node.ReprocessNode;
import com.taltato.camera.pipeline.node.SuperResolutionNode;
import com.taltato.camera.pipeline.node.UpscaleNode;
import com.taltato.camera.pipeline.node.WaterMarkNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.ui.uicontext.MutualExclusionSwitchUtil;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.analytics.CaptureDataTrackingInfo;
import com.taltato.common.glcontext.glrender.CaptureCallback;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import java.util.Arrays;
import java.util.List;

/**
 * Photo capture mode. Each shutter path builds a post-processing task from algorithm nodes and
 * records each added node's name in the capture tracking info.
 */
public class PhotoMode extends AbstractModeImpl implements AudioManager.OnAudioFocusChangeListener {
    private boolean mIsHighDefinitionOn;
    private int mBeautyLevel;

    private boolean mShot2SeeAllowPreview = false;
    protected TotalCaptureResult mPreviewResult;

    /**
     * Single-frame snapshot. The task is created for one frame and no thumbnail is produced at
     * capture time.
     */
    private boolean takeVideoSnapshot(CaptureRequest.Builder previewRequestBuilder,
            DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeVideoSnapshot");
        CaptureHolder h = extraBuilder.build().getCaptureHolder();
        boolean upScale = needUpscale(h.getYuvImageCapture().getPictureSize());
        h.setThumbnailStrategy(ThumbnailStrategy.NONE);

        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(1);
        algoPostTask.setExtra(extraBuilder.build());
        // Preview is allowed again once the task has collected its frame, before post-processing
        // finishes.
        algoPostTask.setCollectCompletedListener((r) -> mShot2SeeAllowPreview = true);

        if (ProductConfig.sSupportedRemovePurpleEdge && !isFrontCam()) {
            // 视频拍照默认关闭
            boolean removePurpleEdgeEnable = false;
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.RemovePurpleEdge, new RemovePurpleEdgeNode.NodeInput()
                    .setAiEnable(removePurpleEdgeEnable));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.RemovePurpleEdge.name());
        }

        if (isDistortionCorrectionOn(algoPostTask.getExtra().getCaptureHolder().getPhysicalId())) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.DistortionCorrection,
                    new DistortionCorrectionNode.NodeInput());
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.DistortionCorrection.name());
        }

        if (isFrontCam() && mBeautyLevel > 0) {
            // The node gets its own copy of the levels, so later changes to BeautyShotUtil.levels
            // do not affect this capture.
            int[] level = Arrays.copyOf(BeautyShotUtil.levels, BeautyShotUtil.levels.length);
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Beauty,
                    new BeautyNode.NodeInput().setBeautyLevel(level));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Beauty.name());
        }

        // 已开启HD并且支持Frt时，才能开启人像修复
        if (mIsHighDefinitionOn && ProductConfig.isSupportPortraitRepair
                && MutualExclusionSwitchUtil.canUseFrt()) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.PortraitRepair, new PortraitRepairNode.NodeInput()
                    .setModeImpl(mDebugMode ? this : null));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.PortraitRepair.name());
        }

        // Filter and watermark both change pixels after capture, so either one routes the frame
        // through JpegEncode instead of HALJpegEncode.
        boolean needJpegEncode = getFilterWithColorMode() > 0 || mModuleRequester.getWaterMarkStatus() > 0;
        // Upscale runs as its own node only on the JpegEncode path. On the HAL path, HALJpegEncode
        // is given the upscale size as its output size instead, even when upScale is false.
        if (upScale && needJpegEncode) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Upscale, new UpscaleNode.NodeInput()
                    .setRWImageOutputSize(h.getYuvImageCapture().getUpScaleSize().getWidth(),
                            h.getYuvImageCapture().getUpScaleSize().getHeight()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Upscale.name());
        }

        if (getFilterWithColorMode() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Filter, new FilterNode.NodeInput()
                    .setFilterId(getFilterWithColorMode()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Filter.name());
        }

        if (mModuleRequester.getWaterMarkStatus() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.WaterMark,
                    new WaterMarkNode.NodeInput().setWaterMarkStatus(mModuleRequester.getWaterMarkStatus()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.WaterMark.name());
        }

        if (needJpegEncode) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        } else {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode, new HALJpegEncodeNode.NodeInput()
                    .setRWImageOutputSize(h.getYuvImageCapture().getUpScaleSize().getWidth(),
                            h.getYuvImageCapture().getUpScaleSize().getHeight()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.HALJpegEncode.name());
        }
        algoPostTask.setCompletedListener(r -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + r);
            JpegData jpegData = r.getResultJpegData();
            // The result is flagged before it is stored so storage handles it as a snapshot rather
            // than a normal capture.
            jpegData.setUltraHdrOrSnapShut(true);
            updatePhotoToStorage(algoPostTask.getExtra().getCaptureHolder().getSessionId(), jpegData);
            // The result is closed only after its JPEG has been handed to storage.
            r.close();
        });
        mModuleReference.getCameraDataTracking().trackingData("capture_info", trackingInfo.toString());
        return takeYuvImageCapture(previewRequestBuilder, algoPostTask, true);
    }

    /**
     * The document snapshot skips post-processing and takes a JPEG capture directly with no
     * thumbnail.
     */
    private boolean takeDocSnapshot(DataCollector.Extra extra, CaptureRequest.Builder previewRequestBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeDocSnapshot");
        extra.getCaptureHolder().setThumbnailStrategy(ThumbnailStrategy.NONE);
        mModuleReference.getCameraDataTracking().trackingData("capture_info",
                getCommonCaptureDataTrackingInfo().toString());
        return takeJpegImageCapture(extra.getCaptureHolder(), previewRequestBuilder, "");
    }


    /**
     * This is the same direct JPEG path as the document snapshot, differing only in the log tag.
     */
    private boolean takeRemosaicPicture(DataCollector.Extra extra, CaptureRequest.Builder
            previewRequestBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeRemosaicPicture");
        extra.getCaptureHolder().setThumbnailStrategy(ThumbnailStrategy.NONE);
        mModuleReference.getCameraDataTracking().trackingData("capture_info",
                getCommonCaptureDataTrackingInfo().toString());
        return takeJpegImageCapture(extra.getCaptureHolder(), previewRequestBuilder, "");
    }

    /**
     * Multi-frame super-resolution capture. A YUV burst is merged, reprocessed and then encoded.
     */
    private boolean takeSuperResolutionPicture(CaptureRequest.Builder previewRequestBuilder
            , DataCollector.ExtraBuilder extraBuilder) {
        LogUtil.d("PhotoMode", "onShutterButtonClick, takeSuperResolutionPicture");
        // The burst length depends on sensor sensitivity from mPreviewResult. When that key is
        // absent, 0 is passed to getSRImageNum.
        int inStandardBurstCount = SuperResolutionUtil.getSRImageNum(
                SettingCharacteristics.tryGet(mPreviewResult, CaptureResult.SENSOR_SENSITIVITY, 0));
        // The task is sized to the burst. The same inStandardBurstCount goes to
        // buildSRBurstCaptureRequest, so the number of frames requested matches the number the
        // task collects. Change both together.
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(inStandardBurstCount);
        algoPostTask.setExtra(extraBuilder.build());
        CaptureHolder captureHolder = algoPostTask.getExtra().getCaptureHolder();
        // Unlike the snapshot paths, this one shows a thumbnail immediately instead of waiting for
        // the final image.
        captureHolder.setThumbnailStrategy(ThumbnailStrategy.IMMEDIATELY);
        if (mDebugMode) {
            captureHolder.getDescBuilder().append("SR").append(getCommonDebugDesc());
        }
        // Only a value of exactly 1 counts as in-sensor zoom. A missing key reads as 0, which
        // means off. This reads the holder's preview result, not mPreviewResult.
        boolean inSensorZoomStatus = 1 == SettingCharacteristics.tryGet(captureHolder.getPreviewResult(),
                SettingCharacteristics.NT_IN_SENSOR_ZOOM_ENABLE_KEY, 0);
        LogUtil.d("PhotoMode", "inSensorZoomStatus:  " + inSensorZoomStatus);

        CaptureDataTrackingInfo trackingInfo = getCommonCaptureDataTrackingInfo();

        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.SuperResolution, new SuperResolutionNode.NodeInput()
                .setInSensorZoom(inSensorZoomStatus)
                .setRWImageOutputType(RWImageProvider.Type.YUV)
                .setInputParamMap(getSuperResolutionReprocessMap()));
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.SuperResolution.name());

        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Reprocess, new ReprocessNode.NodeInput()
                .setOfflineMode(2)
                .setRWImageOutputType(RWImageProvider.Type.YUV));
        trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Reprocess.name());

        // Purple-edge removal is skipped when the holder restricts it. When it runs, the AI pass
        // is off and the SR variant is on.
        if (ProductConfig.sSupportedRemovePurpleEdge && !isFrontCam()
                && !captureHolder.isRestrict(IAlgoNode.AlgoName.RemovePurpleEdge)) {
            // 超分拍照默认关闭
            boolean removePurpleEdgeEnable = false;
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.RemovePurpleEdge, new RemovePurpleEdgeNode.NodeInput()
                    .setAiEnable(removePurpleEdgeEnable)
                    .setSrEnable(true));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.RemovePurpleEdge.name());
        }

        if (getFilterWithColorMode() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Filter, new FilterNode.NodeInput()
                    .setFilterId(getFilterWithColorMode()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.Filter.name());
        }

        if (mModuleRequester.getWaterMarkStatus() > 0) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.WaterMark,
                    new WaterMarkNode.NodeInput().setWaterMarkStatus(mModuleRequester.getWaterMarkStatus()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.WaterMark.name());
        }
        boolean needJpegEncode = getFilterWithColorMode() > 0 || mModuleRequester.getWaterMarkStatus() > 0;
        if (needJpegEncode) {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode,
                    new JpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.JpegEncode.name());
        } else {
            algoPostTask.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode,
                    new HALJpegEncodeNode.NodeInput().setNeedUltraHdr(needUltraHdr()));
            trackingInfo.addAlgorithm(IAlgoNode.AlgoName.HALJpegEncode.name());
        }

        // Storage is updated through the holder's session id, and the result is released
        // afterwards.
        algoPostTask.setCompletedListener(r -> {
            LogUtil.e("PhotoMode", "onPostAlgoCompleted " + r);
            updatePhotoToStorage(captureHolder.getSessionId(), r.getResultJpegData());
            r.close();
        });

        mModuleReference.getCameraDataTracking().trackingData("capture_info",
                trackingInfo.toString());

        List<CaptureRequest> requestList = buildSRBurstCaptureRequest(captureHolder.getYuvImageCapture(),
                algoPostTask.getExtraBuilder().build().getSensorRect(), previewRequestBuilder, inSensorZoomStatus,
                inStandardBurstCount);

        CaptureCallback captureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                    CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i("PhotoMode", "onCaptureCompleted: yuvImageCapture, zsl"
                        + result.get(CaptureResult.CONTROL_ENABLE_ZSL)
                        + ",sid=" + captureHolder.getSessionId());
                // Every completed frame's metadata goes to the task, one per burst request.
                algoPostTask.addTotalCaptureResult(result);
            }

            @Override
            public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId,
                    long frameNumber) {
                LogUtil.i("PhotoMode", "onCaptureSequenceCompleted: seqid=" + sequenceId
                        + ",sid=" + captureHolder.getSessionId());
                // The capture tips are hidden on both normal completion and abort, so an aborted
                // burst never leaves them on screen.
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                LogUtil.i("PhotoMode", "onCaptureSequenceAborted: : seqid=" + sequenceId
                        + ",sid=" + captureHolder.getSessionId());
                checkIfHideCaptureTips(captureHolder);
            }

            @Override
            public void updateCaptureFailed() {
                super.updateCaptureFailed();
                // The holder is marked failed before the photo stored under this session id is
                // deleted.
                captureHolder.setCaptureFailed(true);
                deletePhotoFromStorage(captureHolder.getSessionId());
                LogUtil.i("PhotoMode", "updateCaptureFailed: +++++++++++");
            }
        };

        ImageCapture.OnImageAvailableListener onImageAvailableListener = (imageReaderReference, imageIndex) -> {
            // A null image is only logged and not added, so the task then receives fewer images
            // than requested.
            ImageReaderReference.ImageReference imageReference = imageReaderReference.acquireNextImage();
            if (imageReference != null) {
                algoPostTask.addImage(new ImageBuffer(imageReference));
            } else {
                LogUtil.d("PhotoMode", "warning return image is null");
            }
        };

        ImageCapture.OnImageAvailableListener tuningListener = (imageReaderReference, imageIndex) -> {
            ImageReaderReference.ImageReference imageReference = imageReaderReference.acquireNextImage();
            if (imageReference != null) {
                // Tuning frames go to a separate channel of the task and are not mixed with the
                // burst images.
                algoPostTask.addTuningImage(new ImageBuffer(imageReference));
            } else {
                LogUtil.d("PhotoMode", "warning return image is null");
            }
        };

        // The one-shot preview listener is registered on the module handler before the burst is
        // submitted, so it is in place for the next preview frame.
        OneShotPreviewFrameListener listener = getOneShotPreviewFrameListener(captureHolder);
        mModuleReference.getModuleOutput().addOneShotPreviewFrameListener(listener,
                listener.getScale(), listener.isFlipHorizontal(),
                listener.getRotation(), listener.getLabel(),
                mModuleReference.getHandler());
        return captureHolder.getYuvImageCapture().captureBurstEx(requestList, captureCallback,
                onImageAvailableListener, null,
                mModuleReference.getHandler(), false,
                0, tuningListener);
    }

}
