/*
 * Implements a reprocess mode: a YUV frame is captured, fed back into the session through an input
 * stream, and the JPEG the camera produces from it is saved. Stream setup declares preview, YUV
 * and JPEG outputs plus a YUV input, and configPreview opens an ImageWriter on the session's input
 * surface. On shutter, the YUV image and its capture result are gathered in a ReprocessData.
 * Whichever arrives second triggers reprocess, which builds a request from that result, queues the
 * image and saves the resulting JPEG.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.JpegImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TemplateYuvReprocessCaptureMode extends AbstractModeImpl {

    private static final String TAG = "TemplateReprocessCaptureMode";
    private final TexturePreview mTexturePreview;
    private final YuvImageCapture mYuvImageCapture;
    private final JpegImageCapture mJpegImageCapture;

    /**
     * Feeds YUV images into the session's input surface. It is created in configPreview and closed
     * on reconfiguration and in onDestroy, so reprocess works only after a session with an input
     * stream is configured.
     */
    private ImageWriter mImageWriter;

    public TemplateYuvReprocessCaptureMode(int modeId, IModuleReference moduleRef, IModuleRequester moduleReq) {
        super(modeId, moduleRef, moduleReq);
        mTexturePreview = new TexturePreview(moduleRef, moduleReq);
        mYuvImageCapture = new YuvImageCapture(moduleRef, moduleReq, ImageFormat.YUV_420_888, 2);
        mJpegImageCapture = new JpegImageCapture(moduleRef, moduleReq);
    }

    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        // The first request targets only the preview and YUV streams; the JPEG stream is targeted
        // later by the reprocess request.
        mTexturePreview.configCaptureRequestBuilder(builder);
        mYuvImageCapture.configCaptureRequestBuilder(builder);
        // Collects the result and the image of this one capture, which arrive through separate
        // callbacks in either order.
        ReprocessData reprocessData = new ReprocessData();
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                LogUtil.i(TAG, "onImageAvailable: ");
                reprocessData.result = result;
                if (reprocessData.isReady()) {
                    reprocess(reprocessData);
                }
            }
        };
        ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                LogUtil.i(TAG, "onImageAvailable: ");
                Image nextImage = reader.acquireLatestImage();
                if (nextImage != null) {
                    // The image is not closed here; it is handed to reprocess, where queueing it
                    // through the ImageWriter passes it to the camera as input.
                    reprocessData.image = nextImage;
                    if (reprocessData.isReady()) {
                        reprocess(reprocessData);
                    }
                }
            }
        };
        return mYuvImageCapture.capture(builder.build(), captureCallback, onImageAvailableListener, null, null);
    }

    private void reprocess(ReprocessData reprocessData) {
        CameraDevice cameraDevice = mModuleReference.getCameraCaptureSession().getDevice();
        try {
            // A reprocess request must be built from the TotalCaptureResult of the capture that
            // produced the queued image, which is why the result and the image are kept together.
            CaptureRequest.Builder builder = cameraDevice.createReprocessCaptureRequest(reprocessData.result);
            ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image imageJpeg = reader.acquireLatestImage();
                    if (imageJpeg == null) {
                        return;
                    }
                    // The JPEG bytes are read from the output image and saved as a new photo.
                    JpegData data = SubModeUtil.getJpegData(imageJpeg);
                    addPhotoToStorage(data, "", true);
                }
            };
            // The JPEG target is added and the input image is queued before the request is
            // submitted, so the reprocessed frame has both its input and an output to land in.
            mJpegImageCapture.configCaptureRequestBuilder(builder);
            mImageWriter.queueInputImage(reprocessData.image);
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                }

                @Override
                public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                    LogUtil.e(TAG, "capture reprocess request fail, request = " + request + ", failure = " + failure.getReason());
                }
            };
            mJpegImageCapture.capture(builder.build(), captureCallback, onImageAvailableListener, null, null);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "reprocess: ", e);
            // A CameraAccessException ends the reprocess, and the held image is closed so its
            // buffer returns to the YUV reader.
            reprocessData.image.close();
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewSurfaceTexture, Size previewSize, Size captureSize, CaptureRequest.Builder builder) {
        // The order is preview, YUV, JPEG, and both capture outputs use captureSize.
        List<OutputConfiguration> configurations = new ArrayList<>();
        mTexturePreview.configOutputStream(configurations, previewSurfaceTexture, previewSize, builder);
        mYuvImageCapture.configOutputStream(configurations, previewSurfaceTexture, captureSize, builder);
        mJpegImageCapture.configOutputStream(configurations, previewSurfaceTexture, captureSize, builder);
        return configurations;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size captureSize, CaptureRequest.Builder builder) {
        CameraCharacteristics characteristics = getCameraCharacteristics();
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        map.getInputFormats();
        int format = ImageFormat.YUV_420_888;
        // The input stream takes the size of the YUV images that are queued to it, when the device
        // lists it as an input size, and else the first size listed.
        Size[] inputSizes = map.getInputSizes(format);
        LogUtil.i(TAG, "configOutputStream: supported YUV_420_888=" + Arrays.toString(inputSizes));
        Size yuvSize = mYuvImageCapture.getPictureSize();
        // Example: if getPictureSize returns 4000x3000 and that size appears in inputSizes, it is
        // used; otherwise inputSizes[0] is taken, so the input and YUV sizes can differ.
        Size inputSize = Arrays.asList(inputSizes).contains(yuvSize) ? yuvSize : inputSizes[0];
        return new InputConfiguration(inputSize.getWidth(), inputSize.getHeight(), format);
    }

    @Override
    public void configPreview(CameraCaptureSession captureSession, CaptureRequest.Builder builder, List<OutputConfiguration> outputConfigurations, SurfaceTexture previewSurfaceTexture) {
        Surface inputSurface = captureSession.getInputSurface();
        if (mImageWriter != null) {
            // Closing the previous writer first leaves only one open writer when the session is
            // reconfigured.
            mImageWriter.close();
        }
        if (inputSurface != null) {
            // The session has an input surface only when it was created with the input
            // configuration; the writer can hold up to two images at once.
            mImageWriter = ImageWriter.newInstance(inputSurface, 2);
        }
        mTexturePreview.configPreview(captureSession, builder, outputConfigurations, previewSurfaceTexture);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The use cases and the writer are released after the base class teardown, and nulling the
        // writer stops a later configPreview from closing it again.
        super.onDestroy();
        mTexturePreview.release();
        mYuvImageCapture.release();
        mJpegImageCapture.release();
        if (mImageWriter != null) {
            mImageWriter.close();
            mImageWriter = null;
        }
    }

    /**
     * Pairs one capture's image and result; isReady needs both before reprocess may run.
     */
    private static class ReprocessData {
        public Image image;
        public TotalCaptureResult result;

        public boolean isReady() {
            return image != null & result != null;
        }

    }
}
