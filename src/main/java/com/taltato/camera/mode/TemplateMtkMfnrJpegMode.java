/*
 * Takes one JPEG from the HAL per shutter press, with noise reduction on. A custom tuning hint of
 * 2 goes on both the preview and capture requests when the Display P3 screen flag is 1 and
 * ProductConfig.isSupportFoodAndFlowerNewTuningTag is false. configPreview keeps the newest
 * preview result, and a shutter press is refused until one has arrived or while a capture is
 * running. The JPEG bytes are copied out of the reader image and saved directly.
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

public class TemplateMtkMfnrJpegMode extends AbstractModeImpl {

    private static final String TAG = "TemplateMtkMfnrJpegMode";
    private final TexturePreview mTexturePreview;
    private final JpegImageCapture mJpegImageCapture;
    /**
     * Written by the preview callback on each completed preview frame; only its null check is
     * used, as a gate for the shutter.
     */
    private TotalCaptureResult mPreviewResult;

    public TemplateMtkMfnrJpegMode(int id, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(id, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mJpegImageCapture = new JpegImageCapture(moduleReference, moduleRequester, 10);
    }

    @Override
    public boolean isCapturing() {
        // Busy when either the base mode or the JPEG reader reports a capture in progress.
        return super.isCapturing() || mJpegImageCapture.isCapturing();
    }

    @Override
    public boolean onShutterButtonClick() {
        // Returning false rejects overlapping shutter presses while a previous JPEG is still
        // pending.
        if (isCapturing()) {
            LogUtil.e(TAG, "onShutterButtonClick return by  isCapturing");
            return false;
        }

        LogUtil.i(TAG, "onShutterButtonClick E");
        // A null preview result means no preview frame has completed since configPreview, so the
        // press is rejected.
        if (mPreviewResult == null) {
            LogUtil.e(TAG, "onShutterButtonClick return for previewResult is null ");
            return false;
        }

        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        mJpegImageCapture.configCaptureRequestBuilder(builder);
        // Same condition as in configOutputStream, so the capture and the preview carry the same
        // tuning hint value.
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            if (!ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
                builder.set(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);
            }
        }
        SettingCharacteristics.setNoiseReduction(builder, true);
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            // Left empty because the JPEG listener alone saves the result.
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            }
        };

        ImageCapture.OnImageAvailableListener imageAvailableListener = (reader, pictureSize) -> {
            ImageReaderReference.ImageReference imageReference = reader.acquireLatestImage();
            if (imageReference == null) {
                return;
            }

            ByteBuffer buffer = imageReference.getPlanes()[0].getBuffer();
            // A positive pictureSize sets the copied length; otherwise all remaining bytes are
            // copied, e.g. pictureSize 0 with 2_400_000 bytes remaining copies all 2_400_000. A
            // positive pictureSize larger than remaining makes buffer.get throw
            // BufferUnderflowException.
            byte[] bytes = new byte[pictureSize <= 0 ? buffer.remaining() : pictureSize];
            buffer.get(bytes);
            int width = imageReference.getWidth();
            int height = imageReference.getHeight();
            // The image is closed right after its bytes and size are read, returning the buffer to
            // the reader before the save.
            imageReference.close();
            // The timestamp is the wall-clock time at which the image arrived, not the sensor
            // timestamp.
            addPhotoToStorage(new JpegData(bytes, System.currentTimeMillis(), width, height), "", true);
        };

        return mJpegImageCapture.captureEx(builder.build(), captureCallback, imageAvailableListener, null, mModuleReference.getHandler(), true, 0);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size displaySize, Size encodeSize, CaptureRequest.Builder previewRequestBuilder) {
        final List<OutputConfiguration> surfaces = new ArrayList<>();
        // The capture stream is configured before the preview stream
        mJpegImageCapture.configOutputStream(surfaces, surfaceTexture, encodeSize, previewRequestBuilder);
        mTexturePreview.configOutputStream(surfaces, surfaceTexture, displaySize, previewRequestBuilder);
        if (NTCameraConfigCenter.SCREEN_DISPLAY_P3_SUPPORT == 1) {
            if (!ProductConfig.isSupportFoodAndFlowerNewTuningTag) {
                // The streaming hint array and the custom tuning hint are set on the preview
                // builder during stream setup, matching the capture-time hint in
                // onShutterButtonClick.
                previewRequestBuilder.set(SettingCharacteristics.MTK_CONTROL_STREAMING_HINT_FOR_CUSTOM_TUNING, new int[]{0, 1});
                previewRequestBuilder.set(SettingCharacteristics.NOTHING_CAMERA_HINT_FOR_CUSTOM_TUNING, 2);
            }
        }

        return surfaces;
    }

    @Override
    public void configPreview(CameraCaptureSession captureSession, CaptureRequest.Builder previewRequestBuilder, List<OutputConfiguration> surfaces, SurfaceTexture surfaceTexture) {
        mTexturePreview.configPreview(captureSession, previewRequestBuilder, surfaces, surfaceTexture);
        // Every completed preview frame overwrites mPreviewResult, which the shutter handler
        // requires to be non-null.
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

    @Override
    public void onDestroy() {
        // Base cleanup runs first, then the preview and JPEG capture are released.
        super.onDestroy();
        mTexturePreview.release();
        mJpegImageCapture.release();
    }
}
