/*
 * Implements YUV reprocessing: a shutter press captures a YUV_420_888 frame, and once both its
 * image and its TotalCaptureResult have arrived, the image is fed back into the session's input
 * through an ImageWriter. A reprocess request built from that result then yields a JPEG that is
 * saved. At session setup, configOutputStream adds the preview, YUV and JPEG outputs, and
 * configInputStream declares a YUV input stream. configPreview creates the ImageWriter on the
 * session's input surface, and reprocess uses that writer. onDestroy releases the three use-cases
 * and closes the writer.
 */
package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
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
import android.media.ImageReader.OnImageAvailableListener;
import android.media.ImageWriter;
import android.util.Size;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.JpegImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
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
     * Writer bound to the current session's input surface; it is replaced on each configPreview
     * and set back to null in onDestroy.
     */
    private ImageWriter mImageWriter;

    public TemplateYuvReprocessCaptureMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 2);
        mJpegImageCapture = new JpegImageCapture(moduleReference, moduleRequester);
    }

    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        mTexturePreview.configCaptureRequestBuilder(builder);
        mYuvImageCapture.configCaptureRequestBuilder(builder);
        // Made fresh for each press; each callback stores its part and then checks readiness, so
        // reprocessing starts once both the image and the result are present.
        final ReprocessData reprocessData = new ReprocessData();
        CaptureCallback captureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onImageAvailable: ");
                reprocessData.result = result;
                if (reprocessData.isReady()) {
                    reprocess(reprocessData);
                }
            }
        };
        final OnImageAvailableListener imageAvailableListener = new OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                LogUtil.i(TAG, "onImageAvailable: ");
                // acquireLatestImage can return null, in which case nothing is stored.
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                // The image is kept open here because it is queued to the ImageWriter later as the
                // reprocess input.
                reprocessData.image = image;
                if (reprocessData.isReady()) {
                    reprocess(reprocessData);
                }
            }
        };
        // No one-shot preview listener and no handler are passed for the YUV capture.
        return mYuvImageCapture.capture(builder.build(), captureCallback, imageAvailableListener, null, null);
    }

    private void reprocess(ReprocessData reprocessData) {
        // The device is taken from the current capture session, the same session whose input
        // surface the writer targets.
        CameraDevice cameraDevice = mModuleReference.getCameraCaptureSession().getDevice();
        try {
            // In camera2 a reprocess request must be created from the TotalCaptureResult of the
            // capture that produced the input image, which is why the result is gathered alongside
            // the image.
            CaptureRequest.Builder reprocessRequestBuilder = cameraDevice.createReprocessCaptureRequest(reprocessData.result);
            OnImageAvailableListener imageAvailableListener = new OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }
                    // The reprocessed output is read as JPEG data and saved.
                    JpegData jpegData = SubModeUtil.getJpegData(image);
                    addPhotoToStorage(jpegData, "", true);
                }
            };
            // The JPEG use-case configures the reprocess request builder before the request is
            // built.
            mJpegImageCapture.configCaptureRequestBuilder(reprocessRequestBuilder);
            CaptureRequest myJpegRequest = reprocessRequestBuilder.build();
            // Queues the YUV image into the input stream before the request is submitted, so the
            // reprocess request has an input buffer to consume.
            mImageWriter.queueInputImage(reprocessData.image);
            CaptureCallback captureCallback = new CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    LogUtil.e(TAG, "capture reprocess request fail, request = " + request + ", failure = " + failure.getReason());
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

                }
            };
            mJpegImageCapture.capture(myJpegRequest, captureCallback, imageAvailableListener, null, null);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "reprocess: ", e);
            reprocessData.image.close();
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size imageSize, CaptureRequest.Builder builder) {
        ArrayList<OutputConfiguration> outputConfigurations = new ArrayList<>();
        mTexturePreview.configOutputStream(outputConfigurations, texture, previewSize, builder);
        mYuvImageCapture.configOutputStream(outputConfigurations, texture, imageSize, builder);
        // The JPEG output uses the same image size as the YUV output.
        mJpegImageCapture.configOutputStream(outputConfigurations, texture, imageSize, builder);
        return outputConfigurations;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size imageSize, CaptureRequest.Builder builder) {
        CameraCharacteristics characteristics = getCameraCharacteristics();
        // The stream configuration map lists the input formats and sizes the camera accepts.
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        map.getInputFormats();
        Size[] sizes = map.getInputSizes(ImageFormat.YUV_420_888);
        LogUtil.i(TAG, "configOutputStream: supported YUV_420_888=" + Arrays.toString(sizes));
        // Assumes the camera lists at least one YUV_420_888 input size. The size of the YUV images
        // that are queued to the input is used when listed, and else the first size listed.
        Size yuvSize = mYuvImageCapture.getPictureSize();
        Size size = Arrays.asList(sizes).contains(yuvSize) ? yuvSize : sizes[0];
        // The input stream uses the same YUV_420_888 format as the capture output, so captured
        // frames can be queued straight back as input.
        return new InputConfiguration(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888);
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> outputConfigurations, SurfaceTexture texture) {
        // getInputSurface returns null for a session created without an input configuration; in
        // that case no writer is created.
        Surface inputSurface = session.getInputSurface();
        // Closes any writer left from an earlier session before a new one is bound to this
        // session's input surface.
        if (mImageWriter != null) {
            mImageWriter.close();
        }
        if (inputSurface != null) {
            mImageWriter = ImageWriter.newInstance(inputSurface, 2);
        }
        mTexturePreview.configPreview(session, builder, outputConfigurations, texture);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // After the base teardown, each use-case is released and the writer is closed and cleared.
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
     * Pairs one capture's image with its result; isReady needs both to be non-null.
     */
    private static class ReprocessData {
        Image image;
        TotalCaptureResult result;

        public boolean isReady() {
            return image != null & result != null;
        }
    }
}
