/*
 * Sets up a preview stream and a JPEG capture stream, and on each shutter press sends one still
 * request at maximum sensor resolution. The remosaic and noise-reduction keys on that request
 * depend on the most recent preview result. onPreviewCaptureCompleted keeps that latest result in
 * mPreviewResult, and onShutterButtonClick reads it once to choose the keys. The JPEG bytes that
 * come back are stored as they are, stamped with the current wall-clock time. configOutputStream
 * has to run before any capture, because it registers both the preview target and the JPEG target.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;

import androidx.annotation.NonNull;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RemosaicMode extends AbstractModeImpl {

    private static final String TAG = "RemosaicMode";

    /**
     * Field initializers run after the super constructor returns, so the inherited
     * mModuleReference and mModuleRequester are already set when these helpers are built.
     */
    private final TexturePreview mTexturePreview = new TexturePreview(mModuleReference, mModuleRequester);
    private final JpegImageCapture mJpegImageCapture = new JpegImageCapture(mModuleReference, mModuleRequester, 2);

    public RemosaicMode(int modeIndex, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeIndex, moduleReference, moduleRequester);
    }

    /**
     * Holds the last completed preview result, replaced on every preview frame. It stays null
     * until the first preview frame completes, and a shutter press in that state sends remosaic
     * off.
     */
    private TotalCaptureResult mPreviewResult;

    @Override
    public boolean onShutterButtonClick() {
        // Returns false without capturing when the camera is closed or a capture is still in
        // flight, so only one still request is outstanding at a time.
        if (isOpened() && !mJpegImageCapture.isCapturing()) {
            // Copies the field to a local so the status lookup below works on one snapshot, even
            // if a new preview frame replaces the field meanwhile.
            TotalCaptureResult previewResult = mPreviewResult;
            CaptureRequest.Builder captureRequestBuilder =
                    createCaptureRequestBuilder(getCameraDevice());
            mTexturePreview.configCaptureRequestBuilder(captureRequestBuilder);
            mJpegImageCapture.configCaptureRequestBuilder(captureRequestBuilder);

            // Asks the sensor for its full-resolution pixel mode on this request only; the preview
            // request is untouched.
            captureRequestBuilder.set(
                    CaptureRequest.SENSOR_PIXEL_MODE, CaptureRequest.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION);

            // Defaults to 0, so remosaic stays off when there is no preview result, the key is
            // missing or the status is anything but 1.
            int remosaicCaputreEnable = 0;
            try {
                // A null previewResult short-circuits to a null status instead of calling get on
                // it.
                Integer remosaicStatus = previewResult == null ? null
                        : previewResult.get(SettingCharacteristics.NT_REMOSAIC_STATUS);
                LogUtil.i(TAG, "onShutterButtonClick: NT_REMOSAIC_STATUS=" + remosaicStatus);
                if (remosaicStatus != null && remosaicStatus == 1) {
                    remosaicCaputreEnable = 1;
                }
            } catch (IllegalArgumentException e) {
                LogUtil.w(TAG, "onShutterButtonClick: NT_REMOSAIC_STATUS not exist");
            }

            captureRequestBuilder.set(SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY,
                    remosaicCaputreEnable);

            // The two noise-reduction settings move opposite to remosaic. With status 1,
            // remosaicCaputreEnable is 1, the mode is FAST and the custom flag is 0. With any
            // other status, the value is 0, the mode is HIGH_QUALITY and the custom flag is 1.
            int noiseReductionMode =
                    CaptureRequest.NOISE_REDUCTION_MODE_FAST;
            if (0 == remosaicCaputreEnable) {
                noiseReductionMode =
                        CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY;
            }
            captureRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, noiseReductionMode);

            // The vendor key takes a byte, hence the cast of the 0 or 1 value.
            int customNoiseReduction = remosaicCaputreEnable == 0 ? 1 : 0;
            captureRequestBuilder.set(SettingCharacteristics.QC_CUSTOM_NOISE_REDUCTION,
                    (byte) customNoiseReduction);

            LogUtil.i(TAG, "onShutterButtonClick: remosaicCaputreEnable=" + remosaicCaputreEnable
                    + ", noiseReductionMode=" + noiseReductionMode
                    + ", customNoiseReduction=" + customNoiseReduction);

            // Returns whatever JpegImageCapture.capture reports. Its callbacks are delivered on
            // the module handler.
            return mJpegImageCapture.capture(captureRequestBuilder.build(),
                    new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(
                                @NonNull CameraCaptureSession session,
                                @NonNull CaptureRequest request,
                                @NonNull TotalCaptureResult result) {
                            // Only logs the noise-reduction mode the device actually applied,
                            // which helps check the choice made above.
                            LogUtil.i(TAG, "onCaptureCompleted: noiseReductionMode="
                                    + result.get(CaptureResult.NOISE_REDUCTION_MODE));
                        }
                    },
                    new ImageReader.OnImageAvailableListener() {
                        @Override
                        public void onImageAvailable(ImageReader imageReader) {
                            LogUtil.i(TAG, "onImageAvailable: ");
                            // Plane 0 of the JPEG image holds the compressed bytes. They are
                            // copied into an array before close, because the plane buffer cannot
                            // be used after the Image is closed.
                            Image image = imageReader.acquireLatestImage();
                            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                            byte[] pixels = new byte[buffer.remaining()];
                            buffer.get(pixels);
                            int width = image.getWidth();
                            int height = image.getHeight();
                            image.close();

                            // Uses System.currentTimeMillis rather than the sensor timestamp, so
                            // the saved time is when the bytes arrived.
                            JpegData jpegData =
                                    new JpegData(pixels, System.currentTimeMillis(), width, height);

                            addPhotoToStorage(jpegData);
                        }
                    }, null,
                    mModuleReference.getHandler());
        }
        return false;
    }

    @NonNull
    @Override
    public List<OutputConfiguration> configOutputStream(@NonNull SurfaceTexture surfaceTexture,
                                                        @NonNull Size previewSize,
                                                        @NonNull Size pictureSize,
                                                        @NonNull CaptureRequest.Builder sharedRequestBuilder) {
        LogUtil.i(TAG, "configOutputStream: " + pictureSize);
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();

        mTexturePreview.configOutputStream(outputConfigurations, surfaceTexture,
                previewSize, sharedRequestBuilder);

        mJpegImageCapture.configOutputStream(outputConfigurations, surfaceTexture,
                pictureSize, sharedRequestBuilder);
        return outputConfigurations;
    }

    @Override
    public void configPreview(@NonNull CameraCaptureSession session,
                              @NonNull CaptureRequest.Builder builder,
                              @NonNull List<OutputConfiguration> outputConfigurations,
                              @NonNull SurfaceTexture surface) {
        mTexturePreview.configPreview(session, builder, outputConfigurations, surface);
    }

    @Override
    public void onPreviewCaptureCompleted(CameraCaptureSession session,
                                          CaptureRequest request,
                                          TotalCaptureResult result) {
        // Calls the base handling first, then records the result that the next shutter press will
        // read.
        super.onPreviewCaptureCompleted(session, request, result);
        mPreviewResult = result;
    }

    @Override
    public int getSessionType() {
        return 0x9004;
    }
}
