/*
 * Camera mode that shows a texture preview and takes single JPEG stills, saving each one to
 * storage. configOutputStream has the JPEG capture and then the preview add their outputs to one
 * list, and it may set custom tuning hints on the session builder. configPreview starts the
 * preview and installs a callback that keeps the latest preview result. onShutterButtonClick
 * refuses to shoot until such a result exists or while a capture is running, then hands the JPEG
 * bytes from its image listener to storage. onDestroy releases both use cases.
 */
package com.taltato.camera.mode;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Size;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TemplateMtkSrgbMode extends AbstractModeImpl {
    private static final String TAG = "TemplateMtkSrgbMode";

    private final TexturePreview mTexturePreview;
    private final JpegImageCapture mJpegImageCapture;
    /**
     * Written by the preview callback on each completed frame; stays null until the first preview
     * frame completes, which blocks the shutter.
     */
    private TotalCaptureResult mPreviewResult;

    public TemplateMtkSrgbMode(int mode, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(mode, moduleReference, moduleRequester);
        mTexturePreview  = new TexturePreview(moduleReference, moduleRequester);
        mJpegImageCapture = new JpegImageCapture(moduleReference, moduleRequester, 10);
    }

    @Override
    public boolean isCapturing() {
        // Busy if either the base mode or the JPEG use case reports a capture, so a second press
        // during a capture is rejected.
        return super.isCapturing() || mJpegImageCapture.isCapturing();
    }

    @Override
    public boolean onShutterButtonClick() {
        if (isCapturing()) {
            LogUtil.e(TAG, "onShutterButtonClick return by  isCapturing");
            return false;
        }
        LogUtil.i(TAG, "onShutterButtonClick E");
        // A shot needs at least one completed preview frame, so presses before preview starts
        // return false.
        if (mPreviewResult == null) {
            LogUtil.e(TAG, "onShutterButtonClick return for previewResult is null ");
            return false;
        }

        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());

        mJpegImageCapture.configCaptureRequestBuilder(builder);

        // The P3 hint uses the same condition as in configOutputStream, so the still request
        // matches the streaming request's tuning.
        SettingCharacteristics.setNoiseReduction(builder,true);
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1 && !ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
            builder.set(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2); //display P3
        }

        // Completion does nothing here; the photo arrives only through the image listener below.
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                    TotalCaptureResult result) {
            }
        };

        ImageCapture.OnImageAvailableListener imageAvailableListener = (imageReader, jpegSize) -> {

            // If no image is ready, the listener returns without saving anything.
            ImageReaderReference.ImageReference imageReference = imageReader.acquireLatestImage();
            if (imageReference == null) {
                return;
            }
            ByteBuffer buffer = imageReference.getPlanes()[0].getBuffer();
            // a non-positive size means the whole buffer holds the JPEG
            byte[] data = new byte[jpegSize > 0 ? jpegSize : buffer.remaining()];
            buffer.get(data);
            int width = imageReference.getWidth();
            int height = imageReference.getHeight();
            // The image is closed only after its bytes and size have been read, because the buffer
            // is not touched afterwards.
            imageReference.close();

            // The timestamp is taken when the bytes are saved, not when the frame was exposed.
            JpegData jpegData = new JpegData(data, System.currentTimeMillis(),width,height);
            addPhotoToStorage(jpegData, "", true);
        };

        // Whatever captureEx returns is passed back as the click result.
        return mJpegImageCapture.captureEx(builder.build(), captureCallback, imageAvailableListener, null,
                mModuleReference.getHandler(), true, 0);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize,
            Size pictureSize, CaptureRequest.Builder builder) {

        List<OutputConfiguration> outputs = new ArrayList<>();

        // The JPEG output goes into the list before the preview output.
        mJpegImageCapture.configOutputStream(outputs, surfaceTexture, pictureSize, builder);
        mTexturePreview.configOutputStream(outputs, surfaceTexture, previewSize, builder);

        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1 && !ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
            // The streaming hint and display P3 hint are set on the session builder only under the
            // same flags checked at capture time.
            builder.set(SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING, new int[]{0, 1});
            builder.set(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);// display P3
        }

        return outputs;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder,
            List<OutputConfiguration> mTargetConfigList, SurfaceTexture previewTexture) {
        mTexturePreview.configPreview(session, builder, mTargetConfigList, previewTexture);
        // The callback keeps the most recent result, and onShutterButtonClick checks it.
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                    TotalCaptureResult mPreviewResult) {
                super.onCaptureCompleted(session, request, mPreviewResult);
                // The qualified this is needed because the parameter has the same name as the
                // field.
                TemplateMtkSrgbMode.this.mPreviewResult = mPreviewResult;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both use cases are released after the base mode has been destroyed.
        mTexturePreview.release();
        mJpegImageCapture.release();
    }

    @Override
    public int getSessionType() {
        // A fixed value with no dependence on any state.
        return 36875;
    }
}
