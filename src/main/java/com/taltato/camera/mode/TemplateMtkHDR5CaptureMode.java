/*
 * Runs a three-frame HDR capture that combines the YUV, RAW and tuning-image streams and hands
 * every result to one algorithm post-processing task. configOutputStream registers the preview,
 * RAW and YUV streams, then wraps the RAW, YUV and tuning readers in one combined capture object,
 * so it must run before onShutterButtonClick. configPreview keeps the latest preview result, which
 * each shutter press copies into the capture holder. On a shutter press, the burst requests,
 * capture metadata, image listeners and thumbnail callbacks all feed a single AlgoPostTask, which
 * is given parameters for the Hdr5 and HAL JPEG encode nodes.
 */
package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Size;
import android.util.SizeF;

import com.taltato.camera.mode.usecase.CombinationImageCapture;
import com.taltato.camera.pipeline.AlgoPolicy;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.node.HALJpegEncodeNode;
import com.taltato.camera.pipeline.node.Hdr5Node;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.thumbnail.ThumbnailStrategy;
import com.taltato.camera.pipeline.thumbnail.ThumbnailUpdateManager;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.glcontext.glrender.PreviewShotCallback;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TemplateMtkHDR5CaptureMode extends AbstractModeImpl {

    private static final String TAG = "TemplateMtkHDR5CaptureMode";
    private final TexturePreview mTexturePreview;
    private final RawImageCapture mRawImageCapture;
    private final YuvImageCapture mYuvImageCapture;
    /**
     * Built in configOutputStream from the readers of the RAW and YUV captures and null until
     * then, so configOutputStream must come before any shutter press.
     */
    private CombinationImageCapture mCombinationImageCapture;
    /**
     * Latest completed preview result, overwritten on every preview frame by the callback set in
     * configPreview; it is null until the first frame completes.
     */
    TotalCaptureResult mPreviewResult;

    public TemplateMtkHDR5CaptureMode(int id, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(id, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        // RAW_SENSOR capture; besides the RAW reader, it also supplies the tuning-image reader
        // that the combined capture uses.
        mRawImageCapture = new RawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR,
                AlgoPolicy.MAX_RAW_BUFFER, true);
        mYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888,
                AlgoPolicy.MAX_YUV_BUFFER);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size displaySize, Size encodeSize, CaptureRequest.Builder previewRequestBuilder) {
        final List<OutputConfiguration> surfaces = new ArrayList<>();
        mTexturePreview.configOutputStream(surfaces, surfaceTexture, displaySize, previewRequestBuilder);
        mRawImageCapture.configOutputStream(surfaces, surfaceTexture, encodeSize, previewRequestBuilder);
        mYuvImageCapture.configOutputStream(surfaces, surfaceTexture, encodeSize, previewRequestBuilder);
        // Created only after both captures have configured their streams, because it takes their
        // image reader references; calling configOutputStream again replaces it with a new
        // instance.
        mCombinationImageCapture = new CombinationImageCapture(mModuleReference,
                mModuleRequester, mRawImageCapture.getImageReaderRef(),
                mYuvImageCapture.getImageReaderRef(), mRawImageCapture.getTuningImageReaderRef(), true);
        return surfaces;
    }

    @Override
    public void configPreview(CameraCaptureSession captureSession, CaptureRequest.Builder previewRequestBuilder, List<OutputConfiguration> surfaces, SurfaceTexture surfaceTexture) {
        mTexturePreview.configPreview(captureSession, previewRequestBuilder, surfaces, surfaceTexture);
        // Replaces the preview capture callback so that every completed preview frame updates
        // mPreviewResult; super still runs first.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                mPreviewResult = result;
            }
        });
    }



    @Override
    public void onDestroy() {
        if (mRawImageCapture != null) {
            mRawImageCapture.release();
        }

        if (mYuvImageCapture != null) {
            mYuvImageCapture.release();
        }
    }

    @Override
    public boolean isCapturing() {
        // A capture counts as in progress while either the RAW or the YUV stream is still busy.
        return (mRawImageCapture != null && mRawImageCapture.isCapturing())
                || (mYuvImageCapture != null && mYuvImageCapture.isCapturing());
    }

    @Override
    public boolean onShutterButtonClick() {
        // All three burst requests come from this one builder. Each build() snapshots the
        // builder's current settings, so a later change affects only the requests built after it.
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        List<CaptureRequest> captureRequestList = new ArrayList<>();
        // The combined capture's tuning settings are applied first, so the overrides below take
        // precedence for any key both of them set.
        mCombinationImageCapture.configCaptureRequestBuilderWithTuningImage(builder);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        // Locking AWB keeps white balance from changing between the differently exposed frames, so
        // their colors stay comparable.
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);

        builder.addTarget(mCombinationImageCapture.getYuvImageSurface());

        // Two YUV frames (base EV and EV+1), then one RAW frame with tuning data at EV-2
        {
            captureRequestList.add(builder.build());
            builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
            // Compensation is counted in units of the device's CONTROL_AE_COMPENSATION_STEP, so 1
            // here means one step, not necessarily one full EV.
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 1);
            captureRequestList.add(builder.build());
            // The third request drops the YUV target and writes to the RAW and tuning surfaces
            // instead, so the burst yields two YUV images, one RAW image and one tuning image.
            builder.removeTarget(mCombinationImageCapture.getYuvImageSurface());
            builder.addTarget(mCombinationImageCapture.getRawImageSurface());
            builder.addTarget(mCombinationImageCapture.getTuningImageSurface());
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, -2);
            captureRequestList.add(builder.build());
        }
        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
        // Physical id 0 and the COLLECTED thumbnail strategy are fixed values; this holder is
        // shared by the thumbnail runnable and the preview-shot callback below.
        CaptureHolder captureHolder = new CaptureHolder()
                .setPreviewResult(mPreviewResult)
                .setPhysicalId(0)
                .setThumbnailStrategy(ThumbnailStrategy.COLLECTED);

        extraBuilder.setCameraId(mModuleRequester.getCameraId())
                .setMirror(isFrontCam() && isMirror())
                .setCaptureOri(getCaptureOrientation())
                .setDisplayOri(getDisplayOrientation())
                .setCaptureHolder(captureHolder)
                .setLocation(mModuleReference.getSettingProxy().getCurLocation())
                .setRawFormat(RawFormat.getRawFormatByCameraId(0));

        // Sensor active-array size and physical size are read for the first back camera, not for
        // the id passed to setCameraId, and both go into the extra for the algorithm.
        CameraCharacteristics cameraCharacteristics = mModuleReference.getSettingProxy().getCameraCharacteristics(Utils.getFirstBackCameraId());
        Rect sensorRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        extraBuilder.setSensorRect(sensorRect);
        extraBuilder.setSensorPhysicSize(sensorSize);

        // The argument 3 matches the number of requests built into captureRequestList above.
        AlgoPostTask algoPostTask = AlgoPostTask.Factory.createAlgoPostTask(3);
        algoPostTask.setExtra(extraBuilder.build());
        // The Hdr5 node is told to output at the RAW capture's configured picture size.
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.Hdr5, new Hdr5Node.NodeInput()
                .setRWImageOutputSize(mRawImageCapture.getPictureSize().getWidth(),
                mRawImageCapture.getPictureSize().getHeight()));

        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                // The applied exposure compensation is read only for logging, defaulting to 0 when
                // the key is absent; every result, including those of the two YUV frames, is added
                // to the task.
                int ev = SettingCharacteristics.tryGet(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
                LogUtil.d(TAG, "EV:" +ev);
                algoPostTask.addTotalCaptureResult(result);
            }
        };

        // The RAW and YUV listeners take the next queued image so that no frame of the burst is
        // skipped; each non-null image is wrapped and passed to the task, and a null acquire is
        // ignored.
        ImageCapture.OnImageAvailableListener rawImageAvailableListener = (reader, pictureSize) -> {
            LogUtil.i(TAG, "Image raw onImageAvailable: ");
            ImageReaderReference.ImageReference imageReference = reader.acquireNextImage();
            if (imageReference != null) {
                algoPostTask.addImage(new ImageBuffer(imageReference));
                LogUtil.d(TAG, "Image format:" + imageReference.getFormat());
            }
        };

        ImageCapture.OnImageAvailableListener yuvImageAvailableListener = (reader, pictureSize) -> {
            LogUtil.i(TAG, "Image yuv onImageAvailable: ");
            ImageReaderReference.ImageReference imageReference = reader.acquireNextImage();

            if (imageReference != null) {
                algoPostTask.addImage(new ImageBuffer(imageReference));
            }
        };

        ImageCapture.OnImageAvailableListener tuningImageAvailableListener = (reader, pictureSize) -> {
            LogUtil.i(TAG, "tuning Image onImageAvailable: ");
            // Unlike the RAW and YUV listeners, this one takes the latest image, discarding any
            // older queued tuning images; the burst requests only one.
            ImageReaderReference.ImageReference imageReference = reader.acquireLatestImage();

            if (imageReference != null) {
                algoPostTask.addTuningImage(new ImageBuffer(imageReference));
            }

        };

        // A default NodeInput is registered for the HAL JPEG encode node, with no extra parameters
        // set.
        algoPostTask.addNodeParameter(IAlgoNode.AlgoName.HALJpegEncode, new HALJpegEncodeNode.NodeInput());

        captureHolder.setUpdateThumbRunnable(() -> {
            LogUtil.i(TAG, "captureHolder updateThumbRunnable invoke, resultJpegData:"
                    + captureHolder.getResultJpegData() + " ,isCaptureFailed:"
                    + captureHolder.isCaptureFailed() + " ,thumbnailBitmap:"
                    + captureHolder.getThumbnailBitmap()+" ,thumbnailJpegData:"
                    + captureHolder.getBlurredThumbJpegData());
            // The preview is saved through addPreviewToStorage only when all of these hold: the
            // final JPEG is not yet available, the capture has not failed, and both the thumbnail
            // bitmap and its blurred JPEG exist. Once the result JPEG is set, this does nothing.
            if (captureHolder.getResultJpegData() == null
                    && !captureHolder.isCaptureFailed()
                    && captureHolder.getThumbnailBitmap() != null
                    && captureHolder.getBlurredThumbJpegData() != null ) {

                addPreviewToStorage(captureHolder);
            }
        });

        // Scale is 1.0. The flip flag is true only for a front camera with mirroring off, and the
        // watermark flag comes from the current watermark status.
        PreviewShotCallback previewShotCallback = new PreviewShotCallback(getDisplayOrientation(), 1.f,
                isFrontCam() && !isMirror(), WaterMarkManager.isWaterMarkLabel(getWaterMarkStatus())) {
            @Override
            public void onOneShotPreviewFrameData(ByteBuffer frame, int width, int height) {
                LogUtil.i(TAG, "onOneShotPreviewFrameData: frame:" + frame + " ,width:" + width + " height:" + height);
                // A null frame is skipped; otherwise the preview pixels are posted to build the
                // thumbnail attached to captureHolder.
                if (frame != null) {
                    ThumbnailUpdateManager.getInstance().postTaskForThumbnail(captureHolder, frame, width, height);
                }
            }
        };

        // Submits the three requests as one burst on the module handler, with the capture
        // callback, the three image listeners and the preview-shot callback; its result becomes
        // the shutter handler's return value.
        return mCombinationImageCapture.captureBurstEx(captureRequestList, captureCallback, rawImageAvailableListener, yuvImageAvailableListener, tuningImageAvailableListener, previewShotCallback, mModuleReference.getHandler(), false, 0);
    }

}
