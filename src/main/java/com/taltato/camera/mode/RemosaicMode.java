/*
 * Runs a capture mode that shows a texture preview and takes JPEG stills at the sensor's
 * maximum-resolution pixel mode. Every completed preview frame is stored in mPreviewResult. On
 * each shutter press the vendor remosaic status from that stored result decides whether the still
 * request turns on the remosaic capture key, and noise reduction is requested only when it does
 * not. Output streams come from the preview helper first and then the JPEG helper. The JPEG bytes
 * delivered by the image reader are wrapped with their size and a timestamp and passed to storage.
 */
package com.taltato.camera.mode;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RemosaicMode extends AbstractModeImpl {
    private static final String TAG = "RemosaicMode";

    private final TexturePreview mTexturePreview;
    private final JpegImageCapture mJpegImageCapture;

    /**
     * Null until the first preview frame completes, and remosaic stays off while it is null.
     */
    private TotalCaptureResult mPreviewResult;

    public RemosaicMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mJpegImageCapture = new JpegImageCapture(moduleReference, moduleRequester, 2);
    }

    @Override
    public int getSessionType() {
        return 36868;
    }

    @Override
    public boolean onShutterButtonClick() {
        // Returns false without building a request while the mode is not opened or an earlier JPEG
        // is still in flight.
        if (!isOpened() || mJpegImageCapture.isCapturing()) {
            return false;
        }
        // The field is read once into a local, so the whole remosaic decision uses a single result
        // even if a newer preview frame replaces it meanwhile.
        final TotalCaptureResult previewResult = mPreviewResult;
        final CaptureRequest.Builder captureRequestBuilder = createCaptureRequestBuilder(getCameraDevice());
        mTexturePreview.configCaptureRequestBuilder(captureRequestBuilder);
        mJpegImageCapture.configCaptureRequestBuilder(captureRequestBuilder);
        // Both helpers configure the builder before these set calls, so the values set here
        // replace any they wrote for the same keys.
        captureRequestBuilder.set(CaptureRequest.SENSOR_PIXEL_MODE, CaptureRequest.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION);
        // Stays 0 unless the status is exactly 1. For example, a status of 0, a null status or a
        // missing key all leave it at 0.
        int remosaicCaputreEnable = 0;
        try {
            Integer status = previewResult == null ? null
                    : previewResult.get(SettingCharacteristics.NT_REMOSAIC_STATUS);
            LogUtil.i(TAG, "onShutterButtonClick: NT_REMOSAIC_STATUS=" + status);
            if (status != null && status == 1) {
                remosaicCaputreEnable = 1;
            }
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "onShutterButtonClick: NT_REMOSAIC_STATUS not exist");
        }
        captureRequestBuilder.set(SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY, remosaicCaputreEnable);
        // The flag is the inverse of remosaic: enable 1 passes false and enable 0 passes true.
        SettingCharacteristics.setNoiseReduction(captureRequestBuilder, remosaicCaputreEnable == 0);
        LogUtil.i(TAG, "onShutterButtonClick: remosaicCaputreEnable=" + remosaicCaputreEnable + ", noiseReductionMode=");
        return mJpegImageCapture.capture(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session,
                    CaptureRequest request, TotalCaptureResult result) {
                // Only logs the noise-reduction mode the device actually applied, for comparison
                // with the requested one.
                Integer reductionMode = result.get(CaptureResult.NOISE_REDUCTION_MODE);
                LogUtil.i(TAG, "onCaptureCompleted: noiseReductionMode=" + reductionMode);
            }
        }, new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                LogUtil.i(TAG, "onImageAvailable: ");
                Image image = reader.acquireLatestImage();
                // The bytes and the dimensions are copied out before close(), because the plane
                // buffer belongs to the image and is released with it.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                int w = image.getWidth();
                int h = image.getHeight();
                image.close();
                // The timestamp is wall-clock time at delivery, not the sensor timestamp.
                final JpegData jpegData = new JpegData(data, System.currentTimeMillis(), w, h);
                addPhotoToStorage(jpegData);
            }
        }, null, mModuleReference.getHandler());
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture,
            Size previewSize, Size captureSize, CaptureRequest.Builder builder) {
        LogUtil.i(TAG, "configOutputStream: " + captureSize);
        List<OutputConfiguration> configurations = new ArrayList<>();
        // The preview output is added before the JPEG output. The preview uses previewSize and the
        // JPEG stream uses captureSize.
        mTexturePreview.configOutputStream(configurations, surfaceTexture, previewSize, builder);
        mJpegImageCapture.configOutputStream(configurations, surfaceTexture, captureSize, builder);
        return configurations;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder captureRequestBuilder,
            List<OutputConfiguration> configurations, SurfaceTexture previewTexture) {
        // Only the preview helper sets up the repeating request, and the JPEG stream is used only
        // by shutter captures.
        mTexturePreview.configPreview(session, captureRequestBuilder, configurations, previewTexture);
    }

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
            TotalCaptureResult partialResult) {
        super.onPreviewCaptureCompleted(session, request, partialResult);
        // Called on every preview frame, so a shutter press always sees the latest status.
        mPreviewResult = partialResult;
    }
}
