/*
 * Captures one RAW10 frame and reprocesses it through the camera's input stream into a YUV image,
 * which is turned into NV21, mirrored when needed, encoded as JPEG and saved. configOutputStream
 * adds preview, RAW and YUV outputs, and configInputStream requests a RAW10 input stream only if
 * the device lists that format. configPreview then opens an ImageWriter on the session's input
 * surface. At the shutter, the capture callback and the image listener each fill a shared
 * ReprocessData, and whichever completes the pair starts reprocess. reprocess builds a request
 * from the capture result, queues the RAW image into the writer and captures to the YUV stream.
 * Without a writer from configPreview, the RAW image is dropped.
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
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.util.Size;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TemplateRawReprocessCaptureMode extends AbstractModeImpl {
    private static final String TAG = "TemplateReprocessCaptureMode";
    private final RawImageCapture mRawImageCapture;
    private final YuvImageCapture mYuvImageCapture;
    private final TexturePreview mTexturePreview;
    /**
     * Feeds images into the session's input surface. It is recreated on every configPreview and
     * stays null when the session has no input surface.
     */
    private ImageWriter mImageWriter;

    public TemplateRawReprocessCaptureMode(int id, IModuleReference moduleReference, IModuleRequester requester) {
        super(id, moduleReference, requester);
        mTexturePreview = new TexturePreview(moduleReference, requester);
        mRawImageCapture = new RawImageCapture(moduleReference, requester, ImageFormat.RAW10, 2);
        mYuvImageCapture = new YuvImageCapture(moduleReference, requester, ImageFormat.YUV_420_888, 2);
    }

    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        // The first request targets the preview and the RAW stream; the YUV stream is targeted
        // only by the later reprocess request.
        mTexturePreview.configCaptureRequestBuilder(builder);
        mRawImageCapture.configCaptureRequestBuilder(builder);
        // A new holder per shutter press keeps the image and result of one capture from pairing
        // with another.
        ReprocessData reprocessData = new ReprocessData();
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                LogUtil.i(TAG, "onImageAvailable: ");
                reprocessData.result = result;
                if (reprocessData.isReady()) {
                    reprocess(reprocessData);
                }
            }
        };
        ImageReader.OnImageAvailableListener onImageAvailableListener
                = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                LogUtil.i(TAG, "onImageAvailable: ");
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    reprocessData.image = image;
                    if (reprocessData.isReady()) {
                        reprocess(reprocessData);
                    }
                }
            }
        };
        return mRawImageCapture.capture(builder.build(), captureCallback, onImageAvailableListener, null, null);
    }

    // Holds the raw image and its capture result until both have arrived.
    private static class ReprocessData {
        Image image;
        TotalCaptureResult result;

        public boolean isReady() {
            return image != null & result != null;
        }
    }

    private void reprocess(ReprocessData data) {
        // With no writer the RAW image cannot be fed back, so it is closed to return its buffer to
        // the reader.
        if (mImageWriter == null) {
            LogUtil.e(TAG, "reprocess: no input surface");
            data.image.close();
            return;
        }
        CameraDevice cameraDevice = mModuleReference.getCameraCaptureSession().getDevice();
        try {
            // The reprocess request is derived from the original capture's result, so the
            // reprocessing uses that capture's settings.
            CaptureRequest.Builder builder = cameraDevice.createReprocessCaptureRequest(data.result);
            ImageReader.OnImageAvailableListener onImageAvailableListener
                    = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }
                    int width = image.getWidth();
                    int height = image.getHeight();
                    long timestamp = image.getTimestamp() / 1000;
                    // NV21 needs a full-size luma plane plus interleaved chroma at half that size:
                    // for 4000x3000 this is 12,000,000 + 6,000,000 = 18,000,000 bytes.
                    byte[] nv21 = new byte[image.getWidth() * image.getHeight() * 3 / 2];
                    SubModeUtil.imageToNV21(image, nv21);
                    // Closed right after conversion, since the NV21 array now holds the pixels.
                    image.close();
                    JpegData jpegData = convertYuvToJpeg(nv21, width, height,
                            timestamp, null);
                    addPhotoToStorage(jpegData, "", true);
                }
            };
            mYuvImageCapture.configCaptureRequestBuilder(builder);
            // After queueing, the writer owns the image, so this path does not close it.
            mImageWriter.queueInputImage(data.image);
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    LogUtil.e(TAG, "capture reprocess request fail, request = " + request + ", failure = " + failure.getReason());
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

                }
            };
            mYuvImageCapture.capture(builder.build(), captureCallback, onImageAvailableListener, null, null);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "reprocess: ", e);
            data.image.close();
        }
    }

    protected JpegData convertYuvToJpeg(byte[] nv21, int width, int height,
                                        long timestamp, CaptureResult result) {
        int captureOrientation = getCaptureOrientation();
        if (isMirror()) {
            SubModeUtil.doNv21Mirror(nv21, width, height);
            // Mirroring flips the frame horizontally, so the orientation turns by 180: for example
            // 90 becomes 270, and 270 becomes 450 % 360 = 90.
            captureOrientation = (captureOrientation + 180) % 360;
        }
        byte[] jpeg = SubModeUtil.nv21ToJpeg(nv21, width, height);
        JpegData jpegData = new JpegData(jpeg, timestamp, width, height);
        // The EXIF time is the current wall-clock time, not the sensor timestamp carried by
        // JpegData.
        jpegData.addExifMessage(System.currentTimeMillis(), captureOrientation, getLocation(), result);
        return jpegData;
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size pictureSize, CaptureRequest.Builder builder) {
        ArrayList<OutputConfiguration> list = new ArrayList<>();
        mTexturePreview.configOutputStream(list, texture, previewSize, builder);
        mRawImageCapture.configOutputStream(list, texture, pictureSize, builder);
        mYuvImageCapture.configOutputStream(list, texture, pictureSize, builder);
        return list;
    }

    @Override
    public InputConfiguration configInputStream(Size inputSize, Size captureSize, CaptureRequest.Builder builder) {
        CameraCharacteristics cameraCharacteristics = getCameraCharacteristics();
        StreamConfigurationMap configurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        int format = mRawImageCapture.getFormat();
        // When RAW10 is not a listed input format this returns null, the session gets no input
        // surface, and configPreview leaves mImageWriter null.
        if (Arrays.stream(configurationMap.getInputFormats()).anyMatch(f -> f == format)) {
            return new InputConfiguration(captureSize.getWidth(), captureSize.getHeight(),
                    format);
        }
        return null;
    }

    @Override
    public void configPreview(CameraCaptureSession captureSession, CaptureRequest.Builder builder, List<OutputConfiguration> configs, SurfaceTexture texture) {
        Surface inputSurface = captureSession.getInputSurface();
        // Each session has its own input surface, so any writer from an earlier session is closed
        // before a new one is made.
        if (mImageWriter != null) {
            mImageWriter.close();
            mImageWriter = null;
        }
        if (inputSurface != null) {
            // The writer is created for the session's input surface with a maximum of 2 images.
            mImageWriter = ImageWriter.newInstance(inputSurface, 2);
        }
        mTexturePreview.configPreview(captureSession, builder, configs, texture);
    }

    @Override
    public void onDestroy() {
        mTexturePreview.release();
        mRawImageCapture.release();
        mYuvImageCapture.release();
        if (mImageWriter != null) {
            mImageWriter.close();
            mImageWriter = null;
        }
    }
}
