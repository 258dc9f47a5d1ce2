/*
 * Implements a camera mode that shoots one YUV_420_888 frame and saves it as a JPEG. Stream setup
 * pairs a texture preview with a YUV capture output. Every completed preview result is kept so
 * that a shutter request can inherit its settings. On shutter, the capture result and the image
 * arrive through separate callbacks that write into one YuvImagePack, and whichever callback fills
 * it second converts the NV21 copy to JPEG with EXIF and stores it. A downscaled bitmap of the
 * next preview frame is also sent to the module output.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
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
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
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
     * Most recent preview result, overwritten by the callback installed in configPreview; it stays
     * null until a preview frame completes and is read when a shutter request is built.
     */
    private TotalCaptureResult mPreviewResult;

    public TemplateYuvCaptureMode(int modeId, IModuleReference moduleRef, IModuleRequester moduleReq) {
        super(modeId, moduleRef, moduleReq);
        mPreview = new TexturePreview(moduleRef, moduleReq);
        mImageCapture = new YuvImageCapture(moduleRef, moduleReq, ImageFormat.YUV_420_888, 3);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewSurfaceTexture, Size previewSize, Size captureSize, CaptureRequest.Builder builder) {
        // The preview output is added before the capture output, so the list order follows these
        // two calls; both use cases also receive the same request builder.
        List<OutputConfiguration> configurations = new ArrayList<>();
        mPreview.configOutputStream(configurations, previewSurfaceTexture, previewSize, builder);
        mImageCapture.configOutputStream(configurations, previewSurfaceTexture, captureSize, builder);
        return configurations;
    }

    @Override
    public void configPreview(CameraCaptureSession captureSession, CaptureRequest.Builder builder, List<OutputConfiguration> outputConfigurations, SurfaceTexture previewSurfaceTexture) {
        mPreview.setPreviewCaptureResultCallback(mPreviewCallback);
        mPreview.configPreview(captureSession, builder, outputConfigurations, previewSurfaceTexture);
        setPreviewCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                // Keeping every completed result means the shutter uses the newest preview frame
                // available at click time.
                mPreviewResult = result;
            }
        });
    }

    @Override
    public boolean onShutterButtonClick() {
        LogUtil.i(TAG, "onShutterButtonClick: ");
        // Returns false when the camera is not open or a capture is in progress.
        if (!isOpened() || mImageCapture.isCapturing()) {
            return false;
        }
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        // The latest preview result is applied to the still request before the two use cases add
        // their output targets.
        applyCaptureKeys(builder, mPreviewResult, true, true);
        CaptureRequest captureRequest;
        mPreview.configCaptureRequestBuilder(builder);
        mImageCapture.configCaptureRequestBuilder(builder);
        captureRequest = builder.build();

        OneShotPreviewFrameListener previewFrameListener = new OneShotPreviewFrameListener() {
            @Override
            public void onOneShotPreviewFrameData(ByteBuffer buffer, int width, int height) {
                LogUtil.i(TAG, "onOneShotPreviewFrameData: ");
                // A missing buffer or a zero dimension ends the listener, so no thumbnail is
                // posted for that capture.
                if (buffer == null || width == 0 || height == 0) {
                    return;
                }
                // The bitmap is built at a quarter of the frame's scale on a computation thread,
                // mirrored only for a front camera that is not set to mirror, and delivered on the
                // main thread to onPreviewCaptured.
                Observable.fromCallable(() ->
                                BitmapUtils.getBitmapFromByteBuffer(buffer, width, height, isFrontCam() && !isMirror(), 0.25f, getDisplayOrientation()))
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(bitmap -> mModuleReference.getModuleOutput().onPreviewCaptured(bitmap));
            }
        };
        // Shared by the capture callback and the image listener; the result and the pixel data may
        // arrive in either order, and the conversion runs from whichever callback finds both
        // present.
        YuvImagePack yuvImagePack = new YuvImagePack();
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
                LogUtil.i(TAG, "onCaptureStarted: timestamp=" + timestamp + ", frameNumber=" + frameNumber);
            }

            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: frame=" + result.getFrameNumber());
                // Recording the result first lets isDataReady succeed here when the image listener
                // has already stored the bytes.
                yuvImagePack.mCaptureResult = result;
                if (yuvImagePack.isDataReady()) {
                    JpegData jpegData = convertYuvToJpeg(yuvImagePack.mBytes, yuvImagePack.width, yuvImagePack.height, yuvImagePack.timestamp, yuvImagePack.mCaptureResult);
                    addPhotoToStorage(jpegData, "", true);
                }
            }

            @Override
            public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                LogUtil.i(TAG, "onCaptureFailed: " + failure.getFrameNumber());
            }
        };
        ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // acquireLatestImage returns the newest queued image and discards older ones, so
                // each call converts at most one frame.
                Image image = reader.acquireLatestImage();
                LogUtil.i(TAG, "onImageAvailable =" + image);
                if (image != null) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    // Image timestamps are in nanoseconds, so dividing by 1000 stores
                    // microseconds: for example, 5,000,000,000 ns becomes 5,000,000.
                    long timestamp = image.getTimestamp() / 1000;
                    // NV21 holds a full-resolution luma plane plus half as many bytes of
                    // interleaved chroma: 4000x3000 gives 12,000,000 + 6,000,000 = 18,000,000
                    // bytes.
                    byte[] nv21 = new byte[image.getWidth() * image.getHeight() * 3 / 2];
                    SubModeUtil.imageToNV21(image, nv21);
                    // The image is closed right after the copy so the reader can reuse its buffer;
                    // later steps read only the nv21 array.
                    image.close();
                    yuvImagePack.mBytes = nv21;
                    yuvImagePack.width = width;
                    yuvImagePack.height = height;
                    yuvImagePack.timestamp = timestamp;
                    if (yuvImagePack.isDataReady()) {
                        JpegData jpegData = convertYuvToJpeg(yuvImagePack.mBytes, yuvImagePack.width, yuvImagePack.height, yuvImagePack.timestamp, yuvImagePack.mCaptureResult);
                        addPhotoToStorage(jpegData, "", true);
                    }
                }
            }
        };
        return mImageCapture.capture(captureRequest, captureCallback, imageAvailableListener, previewFrameListener, mModuleReference.getHandler());
    }

    /**
     * Holds the two halves of one capture; isDataReady checks only the bytes and the result,
     * because width, height and timestamp are set together with the bytes.
     */
    private static class YuvImagePack {
        byte[] mBytes;
        CaptureResult mCaptureResult;
        int width;
        int height;
        long timestamp;

        boolean isDataReady() {
            return mBytes != null && mCaptureResult != null;
        }
    }

    /**
     * Turns an NV21 frame into JpegData with EXIF; the JPEG keeps the sensor dimensions, and
     * rotation is carried only in the EXIF orientation.
     */
    protected JpegData convertYuvToJpeg(byte[] nv21, int width, int height, long timestamp, CaptureResult captureResult) {
        int orientation = getCaptureOrientation();
        if (isMirror()) {
            // Mirroring flips the caller's array in place and adds 180 degrees modulo 360 to the
            // orientation, so 90 becomes 270 and 270 becomes (270 + 180) % 360 = 90.
            SubModeUtil.doNv21Mirror(nv21, width, height);
            orientation += 180;
            orientation %= 360;
        }
        byte[] jpegData = SubModeUtil.nv21ToJpeg(nv21, width, height);
        JpegData outDate = new JpegData(jpegData, timestamp, width, height);
        // EXIF receives the current wall-clock time, the adjusted orientation, the current
        // location and the frame's capture result.
        outDate.addExifMessage(System.currentTimeMillis(), orientation, getLocation(), captureResult);
        return outDate;
    }

    /**
     * Empty result callback given to the preview; it ignores every completed preview frame.
     */
    private final CameraCaptureSession.CaptureCallback mPreviewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
        }
    };
}
