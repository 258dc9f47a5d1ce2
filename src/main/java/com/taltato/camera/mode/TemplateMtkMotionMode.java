/*
 * A camera mode that shows preview on a texture and, on a shutter press, takes a two-frame raw
 * burst at exposure compensation 0 and then -14. The frames, their capture results and a tuning
 * image are fed into an AlgoPostTask. That task chains raw denoise, reprocess, YUV HDR, upscale,
 * filter, watermark and JPEG encode, then stores the JPEG. The preview callback set in
 * configPreview keeps the latest preview result in mPreviewResult. The shutter path reads that
 * result for motion settings, the master camera id and the colour matrix. A preview frame grabbed
 * during the burst drives a placeholder thumbnail until the final JPEG is ready.
 */
package com.taltato.camera.mode;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.RWImageProvider;
import com.taltato.camera.pipeline.node.FilterNode;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.node.RawDeepDenoiseNode;
import com.taltato.camera.pipeline.node.ReprocessNode;
import com.taltato.camera.pipeline.node.UpscaleNode;
import com.taltato.camera.pipeline.node.WaterMarkNode;
import com.taltato.camera.pipeline.node.YuvHdrNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TemplateMtkMotionMode extends AbstractModeImpl {
    private static final String TAG = "TemplateMtkMotionMode";
    private final TexturePreview mTexturePreview;
    private final RawImageCapture mRawImageCapture;
    /**
     * Latest preview result, replaced on every completed preview frame by the callback from
     * configPreview and read at shutter time; it stays null until the first preview frame
     * completes.
     */
    TotalCaptureResult mPreviewResult;

    public TemplateMtkMotionMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mRawImageCapture = new RawImageCapture(moduleReference, moduleRequester, 32, 18, true);
    }

    /**
     * Copies the motion values from the latest preview result into the capture request. It leaves
     * the builder untouched when the flicker flag reads 1 or motion enable is anything but 1. In
     * each tryGet call the third argument is the value used when the key can't be read, so a
     * missing enable key counts as enabled.
     */
    private void applyMotionCaptureIfNeed(CaptureRequest.Builder captureRequestBuilder) {
        LogUtil.d(TAG, "applyMotionCaptureIfNeed E");

        Byte ntMotionFlicker = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.NT_MOTION_FLICKER, (byte) 0);
        if (ntMotionFlicker == 1) {
            LogUtil.d(TAG, "applyMotionCaptureIfNeed X abort by flicker is " + 1);
            return;
        }

        Integer motionEnable = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_ENABLE, 1);

        if (motionEnable != 1) {
            LogUtil.d(TAG, "applyMotionCaptureIfNeed X abort by motionEnable is 0");
            return;
        }

        Double motionSpeed = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED, 0.0);
        Integer motionSpeedLevel = SettingCharacteristics.tryGet(mPreviewResult, SettingCharacteristics.MOTION_SPEED_LEVEL, 0);

        // These writes happen only after both checks pass, so an aborted call leaves ZSL and scene
        // mode as the caller set them.
        SettingCharacteristics.trySet(captureRequestBuilder, CaptureRequest.CONTROL_ENABLE_ZSL, false);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.NT_MOTION_ENABLE, motionEnable);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.NT_MOTION_SPEED, motionSpeed);
        SettingCharacteristics.trySet(captureRequestBuilder, SettingCharacteristics.NT_MOTION_SPEED_LEVEL, motionSpeedLevel);

        captureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);

        LogUtil.d(TAG, "applyMotionCaptureIfNeed X motionSpeed:" + motionSpeed + ",motionSpeedLevel:" + motionSpeedLevel);
    }

    @Override
    public boolean isCapturing() {
        // The mode counts as busy while either the base class or the raw burst reports a capture
        // in flight.
        return super.isCapturing() || mRawImageCapture.isCapturing();
    }

    @Override
    public boolean isCaptureAccessible() {
        // A new shot is refused while a burst is running or while post-processing is not accepting
        // pictures; only then does the base class decide.
        if (isCapturing()) {
            return false;
        }
        if (!AlgoPostTask.isPictureAccepted()) {
            return false;
        }
        return super.isCaptureAccessible();
    }

    @Override
    public boolean onShutterButtonClick() {
        // Builds one shared request builder. All settings applied to it before
        // buildMotionCaptureRequestWithHdr run are copied into both burst requests. Exposure
        // compensation is set to 0 here, so the first frame is the EV 0 frame.
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        SettingCharacteristics.trySetHintForCustomTuning(builder,
                SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING, 25);
        builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CameraMetadata.STATISTICS_LENS_SHADING_MAP_MODE_ON);
        // The tuning image target must be added before the burst is built, because the burst
        // builder strips it from every request after the first.
        mRawImageCapture.configCaptureRequestBuilderWithTuningImage(builder);
        applyMotionCaptureIfNeed(builder);
        List<CaptureRequest> captureRequests = buildMotionCaptureRequestWithHdr(builder, mRawImageCapture, mPreviewResult);

        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
        // The holder follows this one shot from capture to thumbnail and storage, and its session
        // id later keys the stored JPEG.
        CaptureHolder captureHolder = new CaptureHolder()
                .setPreviewResult(mPreviewResult)
                .setRawImageCapture(mRawImageCapture)
                .setPhysicalId(SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult))
                .setThumbnailStrategy(ThumbnailStrategy.COLLECTED);
        extraBuilder.setCameraId(SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult))
                .setMirror(isFrontCam() && isMirror())
                .setCaptureOri(getCaptureOrientation())
                .setDisplayOri(getDisplayOrientation())
                .setCaptureHolder(captureHolder)
                .setLocation(mModuleReference.getSettingProxy().getCurLocation())
                .setRawFormat(RawFormat.getRawFormatByCameraId(SettingCharacteristics.getRecommendMasterCameraId(mPreviewResult)));

        // Sensor geometry is read from the first back camera's characteristics, not from the
        // master camera id used above.
        CameraCharacteristics cc = mModuleReference.getSettingProxy().getCameraCharacteristics(Utils.getFirstBackCameraId());
        Rect sensorRect = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF sensorPhysicSize = cc.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        extraBuilder.setSensorRect(sensorRect);
        extraBuilder.setSensorPhysicSize(sensorPhysicSize);

        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(2);
        algoPostTask.setExtra(extraBuilder.build());

        // Reads the lens shading map size through a key built from its string name. The request
        // turned lens shading map mode on, so the denoise node gets the map dimensions alongside
        // the colour matrix from the preview result.
        Size size = getCameraCharacteristics().get(new CameraCharacteristics.Key<Size>("android.lens.info.shadingMapSize", Size.class));
        Rational[] ccm = SettingCharacteristics.getCCM(mPreviewResult);
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.RawDeepDenoise, new RawDeepDenoiseNode.NodeInput()
                .setLSChannelSize(size)
                .setCCM(ccm)
                .setRWImageOutputType(RWImageProvider.Type.RAW));

        // Changes the task's own extra builder after setExtra, using the orientation from the
        // setting proxy.
        algoPostTask.getExtraBuilder().setCameraType(4).setCaptureOri(mModuleReference.getSettingProxy().getCaptureOrientation());

        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Reprocess, new ReprocessNode.NodeInput()
                .setOfflineMode(1)
                .setRWImageOutputNumber(2)
                .setRWImageOutputType(RWImageProvider.Type.YUV));

        // The EV list must match the exposure compensations of the two burst requests, 0 and then
        // -14. If the burst changes, this list has to change with it, or the HDR node would pair
        // frames with the wrong exposures.
        List<Integer> evList = new ArrayList<>();
        evList.add(0);
        evList.add(-14);
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.YuvHdr, new YuvHdrNode.NodeInput()
                .setEvList(evList)
                .setNeedCopyEv0(true)
                .setRWImageOutputType(RWImageProvider.Type.YUV));
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Upscale, new UpscaleNode.NodeInput());
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Filter, new FilterNode.NodeInput().setFilterId(1));
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.WaterMark, new WaterMarkNode.NodeInput().setWaterMarkStatus(mModuleReference.getSettingProxy().getWaterMarkStatus()));
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
        // Runs once post-processing finishes: it stores the result JPEG under the shot's session
        // id, then closes the output to free its buffers.
        algoPostTask.setCompletedListener((algoOutput -> {
            LogUtil.e(TAG, "onPostAlgoCompleted " + algoOutput);
            updatePhotoToStorage(captureHolder.getSessionId(), algoOutput.getResultJpegData());
            algoOutput.close();
        }));
        // The tuning image reader takes the latest image, and a null reference is skipped rather
        // than queued.
        ImageCapture.OnImageAvailableListener onImageAvailableListener = (imageCapture, requestId) -> {
            LogUtil.i(TAG, "tuning Image onImageAvailable: ");
            ImageReaderReference.ImageReference imgReference = imageCapture.acquireLatestImage();
            if (imgReference != null) {
                algoPostTask.addTuningImage(new ImageBuffer(imgReference));
            }
        };
        // Each completed burst request passes its capture result to the task, so frame metadata
        // reaches the algorithms alongside the raw images.
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                algoPostTask.addTotalCaptureResult(result);
            }
        };
        // Takes the next image, not the latest, so each raw burst frame is queued in arrival order
        // and none is dropped in favour of a newer one.
        ImageCapture.OnImageAvailableListener onRawImageAvailableListener = (frames, requestId) -> {
            ImageReaderReference.ImageReference ir = frames.acquireNextImage();
            if (ir != null) {
                LogUtil.i(TAG, "bufferIndex++");
                algoPostTask.addImage(new ImageBuffer(ir));
            }
        };
        // Stores the preview placeholder only while the final JPEG is still absent, the capture
        // has not failed, and both the thumbnail bitmap and the blurred thumbnail JPEG exist. Once
        // the real JPEG arrives, a later invocation adds nothing.
        captureHolder.setUpdateThumbRunnable(() -> {
            LogUtil.i(TAG, "captureHolder updateThumbRunnable invoke, resultJpegData:" + captureHolder.getResultJpegData() +" ,isCaptureFailed:" + captureHolder.isCaptureFailed() + " ,thumbnailBitmap:" + captureHolder.getThumbnailBitmap() + " ,thumbnailJpegData:" + captureHolder.getBlurredThumbJpegData());
            if (captureHolder.getResultJpegData() == null &&
                    !captureHolder.isCaptureFailed() &&
                    captureHolder.getThumbnailBitmap() != null &&
                    captureHolder.getBlurredThumbJpegData() != null) {
                addPreviewToStorage(captureHolder);
            }
        });

        // Passes the grabbed preview frame to the thumbnail manager for this shot's holder; a null
        // frame posts nothing.
        PreviewShotCallback previewShotCallback = new PreviewShotCallback(getDisplayOrientation(), 1.0f, isFrontCam() && !isMirror(), WaterMarkManager.isWaterMarkLabel(getWaterMarkStatus())) {
            @Override
            public void onOneShotPreviewFrameData(ByteBuffer frame, int width, int height) {
                LogUtil.i(TAG, "onOneShotPreviewFrameData: frame:" + frame + " ,width:" + width + " height:" + height);
                if (frame != null) {
                    ThumbnailUpdateManager.getInstance().postTaskForThumbnail(captureHolder, frame, width, height);
                }
            }
        };
        // Starts the burst with the two requests and all listeners on the module handler. The
        // method returns true at once while capture and processing go on asynchronously.
        mRawImageCapture.captureBurstEx(captureRequests, captureCallback, onRawImageAvailableListener, previewShotCallback, mModuleReference.getHandler(), false, 0, onImageAvailableListener);
        return true;
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size photoSize, CaptureRequest.Builder builder) {
        // The preview output is added first, then the raw capture outputs for the photo size under
        // physical id "0", into one list that the session is created from.
        ArrayList<OutputConfiguration> outputConfigs = new ArrayList<>();
        mTexturePreview.configOutputStream(outputConfigs, texture, previewSize, builder);
        mRawImageCapture.configOutputStream(outputConfigs, texture, photoSize, builder, "0");
        return outputConfigs;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> outputConfigs, SurfaceTexture texture) {
        mTexturePreview.configPreview(session, builder, outputConfigs, texture);
        // Every completed preview frame overwrites mPreviewResult, so a shutter press always works
        // from the most recent preview metadata.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                mPreviewResult = result;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Mutates the caller's builder while iterating. Request 0 keeps the caller's settings,
     * including the tuning target. Request 1 gets compensation -14 and loses the tuning surface.
     * With count 2 this yields [EV 0 with tuning image, EV -14 without], and the builder keeps the
     * -14 and missing-target state after return.
     */
    private List<CaptureRequest> buildMotionCaptureRequestWithHdr(CaptureRequest.Builder builder, ImageCapture rawImageCapture, TotalCaptureResult result) {
        LogUtil.i(TAG, "buildMotionCaptureRequest");
        List<CaptureRequest> result_requests = new ArrayList<>();
        int count = 2;
        for (int i = 0; i < count; i++) {
            if (i == 1) {
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -14);
            }
            // only the first request carries the tuning image output
            if (i != 0) {
                builder.removeTarget(rawImageCapture.getTuningImageSurface());
            }
            result_requests.add(builder.build());
        }
        return result_requests;
    }

    @Override
    public void onDestroy() {
        // The base class is torn down before the preview and raw capture use cases release their
        // resources.
        super.onDestroy();
        mTexturePreview.release();
        mRawImageCapture.release();
    }

    @Override
    public int getSessionType() {
        return 36880;
    }
}
