/*
 * Provides a capture mode that shows a texture preview and, on a shutter press, takes one
 * YUV_420_888 still, copies it to NV21, encodes it as JPEG and hands it to storage. At session
 * setup the preview and YUV capture use-cases each add their output streams to one list. A preview
 * callback keeps the latest TotalCaptureResult, and the still request is built on top of it. The
 * still's image and its capture result arrive through two separate callbacks that fill one shared
 * YuvImagePack. Each callback stores its part and then checks the pack, so conversion starts once
 * both parts are in. A one-shot preview frame is also scaled to a quarter and delivered to the
 * module output on the main thread.
 */
package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageReader.OnImageAvailableListener;
import android.util.Size;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.SubModeUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TemplateYuvCaptureMode extends AbstractModeImpl {
    private static final String TAG = "TemplateYuvCaptureMode";
    private final TexturePreview mPreview;
    private final YuvImageCapture mImageCapture;
    /**
     * Latest completed preview result, written by the callback installed in configPreview and read
     * on each shutter press; it stays null until the first preview frame completes.
     */
    private TotalCaptureResult mPreviewResult;
    private final CaptureCallback mPreviewCallback = new CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
    };

    public TemplateYuvCaptureMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mPreview = new TexturePreview(moduleReference, moduleRequester);
        mImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 3);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size imageSize, CaptureRequest.Builder builder) {
        ArrayList<OutputConfiguration> outputConfigurations = new ArrayList<>();
        // The preview use-case adds its outputs first, then the YUV capture use-case, so the list
        // keeps that order.
        mPreview.configOutputStream(outputConfigurations, texture, previewSize, builder);
        mImageCapture.configOutputStream(outputConfigurations, texture, imageSize, builder);
        return outputConfigurations;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> outputConfigurations, SurfaceTexture texture) {
        mPreview.setPreviewCaptureResultCallback(mPreviewCallback);
        mPreview.configPreview(session, builder, outputConfigurations, texture);
        // Records every completed preview result so that the next still request can be based on
        // the preview's current settings.
        setPreviewCaptureCallback(new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                mPreviewResult = result;
            }
        });
    }

    @Override
    public boolean onShutterButtonClick() {
        LogUtil.i(TAG, "onShutterButtonClick: ");
        // Rejects the press while the mode is not open or the capture use-case reports a capture
        // already running; false tells the caller no capture was started.
        if (!isOpened() || mImageCapture.isCapturing()) {
            return false;
        }
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        // The still request starts from the most recent preview result recorded in configPreview,
        // together with the two flags passed here.
        applyCaptureKeys(builder, mPreviewResult, true, true);
        // Both use-cases configure the same builder, preview first and then the YUV capture.
        mPreview.configCaptureRequestBuilder(builder);
        mImageCapture.configCaptureRequestBuilder(builder);
        OneShotPreviewFrameListener oneShotPreviewFrameListener = new OneShotPreviewFrameListener() {
            @Override
            public void onOneShotPreviewFrameData(ByteBuffer srcBuffer, int width, int height) {
                LogUtil.i(TAG, "onOneShotPreviewFrameData: ");
                // An empty or zero-sized frame produces no thumbnail.
                if (srcBuffer == null || width == 0 || height == 0) {
                    return;
                }
                // Decodes the frame on the computation scheduler and delivers the bitmap on the
                // main thread; the flag is true only for the front camera with mirroring off, and
                // 0.25f is the scale passed in.
                Observable.fromCallable(() -> BitmapUtils.getBitmapFromByteBuffer(srcBuffer, width, height, isFrontCam() && !isMirror(), 0.25f, getDisplayOrientation()))
                        .subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(bitmap -> mModuleReference.getModuleOutput().onPreviewCaptured(bitmap));
            }
        };
        // A new pack is made for each press, so the image and result of one capture are never
        // paired with those of another.
        YuvImagePack yuvImagePack = new YuvImagePack();
        final CaptureCallback captureCallback = new CaptureCallback() {
            @Override
            public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                LogUtil.i(TAG, "onCaptureStarted: timestamp=" + timestamp + ", frameNumber=" + frameNumber);
            }

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: frame=" + result.getFrameNumber());
                // Stores the result first, then converts only if the image callback has already
                // filled in the bytes.
                yuvImagePack.mCaptureResult = result;
                if (yuvImagePack.isDataReady()) {
                    JpegData jpegData = convertYuvToJpeg(yuvImagePack.mBytes, yuvImagePack.width, yuvImagePack.height, yuvImagePack.timestamp, yuvImagePack.mCaptureResult);
                    addPhotoToStorage(jpegData, "", true);
                }
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: " + failure.getFrameNumber());
            }
        };
        final OnImageAvailableListener mOnImageAvailableListener = new OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // acquireLatestImage discards older queued images and can return null, in which
                // case nothing is stored.
                Image image = reader.acquireLatestImage();
                LogUtil.i(TAG, "onImageAvailable =" + image);
                if (image != null) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    // Image timestamps are in nanoseconds, so this gives microseconds; for example
                    // 5,000,000,000 ns becomes 5,000,000.
                    long timestamp = image.getTimestamp() / 1000;
                    // NV21 needs width*height luma bytes plus half that for the interleaved
                    // chroma; a 4000x3000 frame needs 18,000,000 bytes.
                    byte[] bytes = new byte[image.getWidth() * image.getHeight() * 3 / 2];
                    SubModeUtil.imageToNV21(image, bytes);
                    // The image is closed as soon as its data is copied, which returns its buffer
                    // to the reader; the pack holds only the copy.
                    image.close();
                    yuvImagePack.mBytes = bytes;
                    yuvImagePack.width = width;
                    yuvImagePack.height = height;
                    yuvImagePack.timestamp = timestamp;
                    // Same readiness check as in onCaptureCompleted, so conversion runs from
                    // whichever callback completes the pack.
                    if (yuvImagePack.isDataReady()) {
                        JpegData jpegData = convertYuvToJpeg(yuvImagePack.mBytes, yuvImagePack.width, yuvImagePack.height, yuvImagePack.timestamp, yuvImagePack.mCaptureResult);
                        addPhotoToStorage(jpegData, "", true);
                    }
                }
            }
        };
        // Both callbacks and the one-shot listener are handed to the capture use-case along with
        // the module's handler, and its result is returned as the click result.
        return mImageCapture.capture(builder.build(), captureCallback, mOnImageAvailableListener, oneShotPreviewFrameListener, mModuleReference.getHandler());
    }

    /**
     * Orientation goes into EXIF rather than into the pixels, so width and height pass through
     * unchanged. With mirroring on, the NV21 bytes are flipped in place and the orientation gains
     * a half turn modulo 360: 90 becomes 270, and 270 becomes 450, which wraps to 90. The EXIF
     * time is the current wall-clock time, not the frame timestamp.
     */
    protected JpegData convertYuvToJpeg(byte[] nv21Bytes, int width, int height, long timestamp, CaptureResult mActiveResult) {
        int orientation = getCaptureOrientation();
        if (isMirror()) {
            // Mirroring the frame flips its orientation by half a turn
            SubModeUtil.doNv21Mirror(nv21Bytes, width, height);
            orientation += 180;
            orientation = orientation % 360;
        }
        byte[] bytes = SubModeUtil.nv21ToJpeg(nv21Bytes, width, height);
        JpegData jpegData = new JpegData(bytes, timestamp, width, height);
        jpegData.addExifMessage(System.currentTimeMillis(), orientation, getLocation(), mActiveResult);
        return jpegData;
    }


    /**
     * Collects one capture's parts. The bytes, size and timestamp are set together by the image
     * callback and the result by the capture callback. isDataReady checks only the bytes and the
     * result.
     */
    private static class YuvImagePack {
        byte[] mBytes;
        int width;
        int height;
        long timestamp;
        CaptureResult mCaptureResult;

        boolean isDataReady() {
            return mBytes != null && mCaptureResult != null;
        }
    }


}
