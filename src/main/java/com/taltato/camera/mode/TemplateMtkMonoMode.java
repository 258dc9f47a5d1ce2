/*
 * Runs a single-frame YUV capture mode that hands each shot to an AlgoPostTask for JPEG encoding
 * and storage. configOutputStream sets up the preview stream and one YUV_420_888 stream, and
 * configPreview keeps the latest preview result. onShutterButtonClick refuses to shoot while
 * AlgoPostTask is not accepting pictures or no preview result exists yet. Each click creates a
 * task holding a JpegEncode node and capture metadata, then feeds it the capture result and the
 * YUV image from two separate callbacks. The completion listener of the task stores the JPEG and
 * closes the output.
 */
package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Size;

import com.bravimex.utils.exif.MakerNote;
import com.taltato.camera.pipeline.AlgoPostTask;
import com.taltato.camera.pipeline.CaptureHolder;
import com.taltato.camera.pipeline.DataCollector;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.ImageBuffer;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class TemplateMtkMonoMode extends AbstractModeImpl {
    private static final String TAG = "TemplateMtkMonoMode";

    private final TexturePreview mTexturePreview;
    private final YuvImageCapture mYuvImageCapture;
    /**
     * Latest preview result, overwritten on every completed preview frame; while it is null,
     * capture is blocked.
     */
    private TotalCaptureResult mPreviewResult;

    public TemplateMtkMonoMode(int mode, IModuleReference moduleReference,
                               IModuleRequester moduleRequester) {
        super(mode, moduleReference, moduleRequester);

        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester,
                ImageFormat.YUV_420_888, 10);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(
            SurfaceTexture surfaceTexture,
            Size previewSize,
            Size photoSize,
            CaptureRequest.Builder previewBuilder) {
        ArrayList<OutputConfiguration> list = new ArrayList<>();

        // The preview stream is added before the YUV stream, so the returned list keeps that
        // order.
        mTexturePreview.configOutputStream(list, surfaceTexture, previewSize, previewBuilder);

        mYuvImageCapture.configOutputStream(list, surfaceTexture, photoSize, previewBuilder);

        return list;
    }

    @Override
    public void configPreview(CameraCaptureSession session,
                              CaptureRequest.Builder builder,
                              List<OutputConfiguration> outputConfigurations,
                              SurfaceTexture surfaceTexture) {
        mTexturePreview.configPreview(session, builder, outputConfigurations, surfaceTexture);

        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                mPreviewResult = result;
            }
        });
    }

    @Override
    public boolean onShutterButtonClick() {
        // The AlgoPostTask check runs first, so a busy pipeline rejects the click before any
        // request builder is created.
        if (!AlgoPostTask.isPictureAccepted()) {
            LogUtil.e(TAG, "onShutterButtonClick return by Not isPictureAccepted");
            return false;
        }
        LogUtil.i(TAG, "onShutterButtonClick E");
        if (mPreviewResult == null) {
            LogUtil.e(TAG, "onShutterButtonClick return for previewResult is null ");
            return false;
        }
        CaptureRequest.Builder captureRequestBuilder =
                createCaptureRequestBuilder(getCameraDevice());
        // A null builder ends the click with false, and no request is sent.
        if (captureRequestBuilder == null) {
            return false;
        }

        // Capture keys are reset on the new builder before any target is added to it.
        SettingCharacteristics.resetCaptureKeys(captureRequestBuilder);
        TotalCaptureResult totalCaptureResult = mPreviewResult;

        if (totalCaptureResult == null) {
            LogUtil.i(TAG, "onShutterButtonClick: skipped for previewResult==null");
            return false;
        }

        // Metadata for the post task: mirroring only for a mirrored front camera, the wide-angle
        // camera id whichever camera is active, the current zoom ratio, both orientations, and a
        // capture holder carrying a new MakerNote.
        DataCollector.ExtraBuilder extraBuilder = new DataCollector.ExtraBuilder();
        extraBuilder.setMirror(isFrontCam() && isMirror());
        extraBuilder.setCameraId(Utils.getWideAngleCameraId());
        extraBuilder.setZoomRatio(mModuleReference.getFeatureManager().getZoomRatio());
        extraBuilder.setCaptureOri(getCaptureOrientation());
        extraBuilder.setDisplayOri(getDisplayOrientation());
        CaptureHolder captureHolder = new CaptureHolder();
        captureHolder.setMakerNote(new MakerNote());
        extraBuilder.setCaptureHolder(captureHolder);

        // The task is created by the factory with arguments 1 and false, then given a JpegEncode
        // node with default input.
        final AlgoPostTask task = AlgoPostTask.Factory.createAlgoPostTask(1, false);
        task.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
        task.setExtra(extraBuilder.build());
        // On completion the JPEG is stored and then the output is closed, so it must not be
        // touched after this listener returns.
        task.setCompletedListener(output -> {
            LogUtil.e(TAG, "onPostAlgoCompleted " + output);
            addPhotoToStorage(output.getResultJpegData(), "", true);
            output.close();
        });

        // The capture result and the YUV image reach the task on separate callbacks, in either
        // order, through addTotalCaptureResult and addImage.
        CameraCaptureSession.CaptureCallback captureCallback =
                new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session,
                                                   CaptureRequest request,
                                                   TotalCaptureResult result) {
                        LogUtil.i(TAG, "onCaptureCompleted: " + task);
                        task.addTotalCaptureResult(result);
                    }
                };

        // Each acquired image is wrapped in an ImageBuffer for the task; a null acquire is
        // skipped.
        ImageCapture.OnImageAvailableListener imageAvailableListener = (imageReader, handler) -> {
            ImageReaderReference.ImageReference imageReference = imageReader.acquireNextImage();
            if (imageReference != null) {
                LogUtil.i(TAG, "yuv Image onImageAvailable: " + imageReference.get());
                task.addImage(new ImageBuffer(imageReference));
            }
        };
        // The YUV reader surface is added as the request target just before build. The single
        // request then runs on the module handler, and its boolean becomes the result of the
        // click.
        captureRequestBuilder.addTarget(mYuvImageCapture.getImageReader().getSurface());
        return mYuvImageCapture
                .captureEx(captureRequestBuilder.build(), captureCallback, imageAvailableListener,
                        null,
                        mModuleReference.getHandler(), true, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Base class teardown runs first, then the preview and the YUV capture are released.
        super.onDestroy();
        mTexturePreview.release();
        mYuvImageCapture.release();
    }
}
