/*
 * Captures a RAW10 frame and sends it back through the camera as a reprocess input, then turns the
 * YUV output into NV21, mirrors it when needed, encodes it to JPEG and stores it. Each shutter
 * press creates a ReprocessData that collects the capture result from the capture callback and the
 * image from the reader listener, and whichever of the two arrives second triggers reprocess.
 * configPreview builds mImageWriter on the session's input surface, and reprocess queues the raw
 * image into that writer before submitting the YUV reprocess request. When the session has no
 * input surface, mImageWriter stays null and reprocess closes the raw image without producing a
 * photo.
 */
package com.taltato.camera.mode;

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
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TemplateRawReprocessCaptureMode extends AbstractModeImpl {
    /**
     * Built in configPreview from the session input surface, closed and rebuilt on every
     * configPreview call and closed in onDestroy; null means there is no reprocess input.
     */
    private ImageWriter mImageWriter;
    private static final String TAG = "TemplateReprocessCaptureMode";
    private final TexturePreview mTexturePreview;
    private final RawImageCapture mRawImageCapture;
    private final YuvImageCapture mYuvImageCapture;


    public TemplateRawReprocessCaptureMode(int subMode, IModuleReference moduleReference,
            IModuleRequester moduleRequester) {
        super(subMode, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        // The RAW10 reader supplies the reprocess input and the YUV_420_888 reader receives the
        // reprocessed output.
        mRawImageCapture = new RawImageCapture(moduleReference, moduleRequester,
                ImageFormat.RAW10, 2);
        mYuvImageCapture =
                new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 2);
    }


    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        mTexturePreview.configCaptureRequestBuilder(builder);
        mRawImageCapture.configCaptureRequestBuilder(builder);
        // A new ReprocessData per press pairs this press's result with its own image; either
        // callback may call reprocess once it sees both fields set.
        ReprocessData data = new ReprocessData();
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                    TotalCaptureResult result) {
                LogUtil.i(TAG, "onImageAvailable: ");
                data.result = result;
                if (data.isReady()) {
                    reprocess(data);
                }
            }
        };

        ImageReader.OnImageAvailableListener listener = new ImageReader.OnImageAvailableListener() {

            @Override
            public void onImageAvailable(ImageReader reader) {
                LogUtil.i(TAG, "onImageAvailable: ");
                // acquireLatestImage drops any older queued frames, so only the newest raw image
                // is kept for this press.
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    data.image = image;
                    if (data.isReady()) {
                        reprocess(data);
                    }
                }
            }
        };
        return mRawImageCapture.capture(builder.build(), captureCallback, listener, null, null);
    }

    private void reprocess(ReprocessData data) {
        // Without an input writer the raw image cannot be sent back to the camera, so it is closed
        // to return its buffer to the reader.
        if (mImageWriter == null) {
            LogUtil.e(TAG, "reprocess: no input surface");
            data.image.close();
            return;
        }
        CameraDevice device = mModuleReference.getCameraCaptureSession().getDevice();
        try {
            // The reprocess request is built from the raw frame's capture result so the queued
            // image is processed with settings matching that frame.
            CaptureRequest.Builder builder =
                    device.createReprocessCaptureRequest(data.result);
            ImageReader.OnImageAvailableListener listener = new ImageReader.OnImageAvailableListener() {

                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }
                    int width = image.getWidth();
                    int height = image.getHeight();
                    long timestamp = image.getTimestamp() / 1000L;
                    // NV21 needs width*height luma bytes plus half as many interleaved chroma
                    // bytes; e.g. 4000x3000 gives 18,000,000 bytes.
                    byte[] nv21 = new byte[image.getWidth() * image.getHeight() * 3 / 2];
                    SubModeUtil.imageToNV21(image, nv21);
                    // The image is closed once copied so the YUV reader can reuse its buffer; the
                    // null result passed next means no capture result reaches the EXIF step.
                    image.close();
                    JpegData data = convertYuvToJpeg(nv21, width, height, timestamp,
                            null);
                    addPhotoToStorage(data,"",true);
                }
            };
            mYuvImageCapture.configCaptureRequestBuilder(builder);
            // The raw image is queued before the request is submitted; ImageWriter takes over the
            // queued image, so it is not closed here.
            mImageWriter.queueInputImage(data.image);
            CameraCaptureSession.CaptureCallback captureCallback =
                    new CameraCaptureSession.CaptureCallback() {

                        @Override
                        public void onCaptureFailed(CameraCaptureSession session,
                                CaptureRequest request, CaptureFailure failure) {
                            LogUtil.e(TAG,
                                    "capture reprocess request fail, request = " + request + ", failure = "
                                            + failure.getReason());
                        }

                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session,
                                CaptureRequest request,
                                TotalCaptureResult result) {
                            //do nothing.
                        }

                    };
            mYuvImageCapture.capture(builder.build(), captureCallback, listener, null, null);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "reprocess: ", e);
            // When createReprocessCaptureRequest throws, the raw image has not been queued yet, so
            // it is closed here to release its buffer.
            data.image.close();
        }

    }
    protected JpegData convertYuvToJpeg(byte[] yuv, int width, int height,long timestamp,
            CaptureResult result) {
        int rotation = getCaptureOrientation();
        // Mirroring flips the NV21 data in place and adds 180 degrees wrapped into 0..359; e.g. an
        // orientation of 270 becomes 90.
        if (isMirror()) {
            SubModeUtil.doNv21Mirror(yuv, width, height);
            rotation += 180;
            rotation %= 360;
        }

        byte[] jpegData = SubModeUtil.nv21ToJpeg(yuv, width, height);
        JpegData data = new JpegData(jpegData, timestamp, width, height);
        // EXIF receives the current wall-clock time, the adjusted rotation, the location and the
        // given result, which may be null.
        data.addExifMessage(System.currentTimeMillis(), rotation, getLocation(), result);
        return data;
    }
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize,
            Size captureSize, CaptureRequest.Builder builder) {
        List<OutputConfiguration> configList = new ArrayList<>();
        // Each use case appends its own configuration, giving the order preview, raw, then YUV.
        mTexturePreview.configOutputStream(configList, texture, previewSize, builder);
        mRawImageCapture.configOutputStream(configList, texture, captureSize, builder);
        mYuvImageCapture.configOutputStream(configList, texture, captureSize,builder);

        return configList;
    }

    @Override
    public InputConfiguration configInputStream(Size previewSize, Size captureSize,
            CaptureRequest.Builder builder) {
        CameraCharacteristics ch = getCameraCharacteristics();
        final StreamConfigurationMap mapC =
                ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        final int format = mRawImageCapture.getFormat();
        boolean isSupported = Arrays.stream(mapC.getInputFormats()).anyMatch(x -> x == format);
        return isSupported ? new InputConfiguration(captureSize.getWidth(), captureSize.getHeight(),
                format) : null;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder,
            List<OutputConfiguration> configList, SurfaceTexture texture) {
        // getInputSurface returns null for a session without a reprocess input; the old writer is
        // closed first so a new session never writes into a stale surface, and the new writer
        // holds at most 2 images.
        Surface surface = session.getInputSurface();
        if (mImageWriter != null) {
            mImageWriter.close();
            mImageWriter = null;
        }
        if (surface != null) {
            mImageWriter = ImageWriter.newInstance(surface, 2);
        }
        mTexturePreview.configPreview(session, builder, configList, texture);
    }

    @Override
    public void onDestroy() {
        // Releases all three use cases and closes the writer, leaving the field null.
        mTexturePreview.release();
        mRawImageCapture.release();
        mYuvImageCapture.release();
        if (mImageWriter != null) {
            mImageWriter.close();
            mImageWriter = null;
        }
    }

    private static class ReprocessData {
        Image image;
        TotalCaptureResult result;

        /**
         * True only once both the result and the image have been set for this press.
         */
        public boolean isReady() {
            return image != null & result != null;
        }
    }


}
