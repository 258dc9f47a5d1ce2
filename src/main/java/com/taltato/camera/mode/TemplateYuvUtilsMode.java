/*
 * Provides a capture mode with a texture preview and a YUV_420_888 still that the YuvUtils library
 * converts. The image callback rotates the frame, mirrors it when mirroring is on and writes it as
 * I420 into a direct buffer. A computation thread then turns it into NV21, compresses it to JPEG
 * at quality 95 and fills a storage packet. The packet is created when the shutter is pressed and
 * filled later through updatePhotoToStorage. At session setup the preview use-case adds its
 * outputs before the YUV capture use-case.
 */
package com.taltato.camera.mode;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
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
import com.taltato.common.storage.StoragePacket;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.yuvutils.YuvUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TemplateYuvUtilsMode extends AbstractModeImpl {
    private static final String TAG = "TemplateYuvUtilsMode";
    private final CaptureCallback mPreviewCallback = new CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
    };
    TexturePreview mPreview;
    YuvImageCapture mImageCapture;

    public TemplateYuvUtilsMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);
        mPreview = new TexturePreview(moduleReference, moduleRequester);
        mImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 3);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size imageSize, CaptureRequest.Builder builder) {
        LogUtil.i(TAG, "configOutputStream: " + imageSize);
        ArrayList<OutputConfiguration> outputConfigurations = new ArrayList<>();
        mPreview.configOutputStream(outputConfigurations, texture, previewSize, builder);
        mImageCapture.configOutputStream(outputConfigurations, texture, imageSize, builder);
        return outputConfigurations;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> outputConfigurations, SurfaceTexture texture) {
        mPreview.setPreviewCaptureResultCallback(mPreviewCallback);
        mPreview.configPreview(session, builder, outputConfigurations, texture);
    }

    @Override
    public boolean onShutterButtonClick() {
        LogUtil.i(TAG, "onShutterButtonClick: ");
        // Refuses the press while the mode is not open or a capture is already running, returning
        // false.
        if (!isOpened() || mImageCapture.isCapturing()) {
            return false;
        }
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        mPreview.configCaptureRequestBuilder(builder);
        mImageCapture.configCaptureRequestBuilder(builder);
        // Reserved at press time and captured by the image callback, which fills it once the JPEG
        // is ready.
        final StoragePacket packet = createPhotoStoragePacket();
        CaptureCallback captureCallback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {

            }
        };
        OneShotPreviewFrameListener oneShotPreviewFrameListener = new OneShotPreviewFrameListener() {
            @Override
            public void onOneShotPreviewFrameData(ByteBuffer srcBuffer, int width, int height) {
                LogUtil.i(TAG, "onOneShotPreviewFrameData: " + width + "x " + height);
                Observable.fromCallable(() -> {
                    // The flag is true only for the front camera with mirroring off; scale 1f
                    // keeps the full frame size, and the bitmap is compressed to JPEG at quality
                    // 90.
                    Bitmap bitmap = BitmapUtils.getBitmapFromByteBuffer(srcBuffer, width, height, isFrontCam() && !isMirror(), 1f, getDisplayOrientation());
                    return BitmapUtils.compressJpeg(bitmap, 90, 0);
                });
            }
        };
        final OnImageAvailableListener mOnImageAvailableListener = new OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // acquireLatestImage may return null; then only the closing orientation log runs.
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    // Kept as the Image's nanosecond timestamp and passed to JpegData without
                    // conversion.
                    final long timestamp = image.getTimestamp();
                    final int width = image.getWidth();
                    final int height = image.getHeight();
                    LogUtil.i(TAG, "onImageAvailable: " + width + "x" + height + ", timestamp=" + timestamp);
                    // I420 takes width*height*3/2 bytes, as NV21 does; a 1920x1080 frame needs
                    // 3,110,400 bytes, so the shared buffer holds 6,220,800.
                    int size = width * height * 3 / 2;
                    // One direct buffer split into an I420 half and an NV21 half
                    ByteBuffer buffer = ByteBuffer.allocateDirect(size * 2);
                    ((Buffer) buffer).position(0).limit(size);
                    // Slices the first half, [0, size), as the I420 target; the next slice takes
                    // [size, 2*size) as the NV21 target.
                    ByteBuffer i420Buffer = buffer.slice();
                    ((Buffer) buffer).position(size).limit(size + size);
                    ByteBuffer nv21Buffer = buffer.slice();
                    // Read once here for the width and height swap below. The conversion call
                    // uses the same value.
                    int captureOrientation = getCaptureOrientation();
                    LogUtil.i(TAG, "onImageAvailable: Android420ToI420++++");
                    long start = System.currentTimeMillis();
                    // The conversion reads the image planes, so the image is closed only after
                    // this call returns.
                    YuvUtils.convertImageToI420(image, i420Buffer, captureOrientation, isMirror());
                    LogUtil.i(TAG, "onImageAvailable: Android420ToI420---- cost=" + (System.currentTimeMillis() - start));
                    image.close();
                    // A quarter-turn rotation swaps the output dimensions
                    final int imageWidth = captureOrientation % 180 == 0 ? width : height;
                    // For example, a 4000x3000 frame at 90 or 270 gives a 3000x4000 output, while
                    // 0 or 180 keeps 4000x3000.
                    final int imageHeight = captureOrientation % 180 == 0 ? height : width;
                    Observable.fromCallable(() -> {
                        // Converts the rotated I420 half into the NV21 half using the swapped
                        // dimensions.
                        YuvUtils.convertI420ToNV21(i420Buffer, nv21Buffer, imageWidth, imageHeight);
                        // YuvImage takes a byte array, so the NV21 data is copied out of the
                        // direct buffer.
                        byte[] bytes = new byte[nv21Buffer.remaining()];
                        nv21Buffer.get(bytes);
                        YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, imageWidth, imageHeight, null);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Compresses the whole frame, with no crop, at quality 95.
                        yuvImage.compressToJpeg(new Rect(0, 0, imageWidth, imageHeight), 95, baos);
                        byte[] jpegBytes = baos.toByteArray();
                        // The JPEG record carries the rotated dimensions and the raw image
                        // timestamp.
                        JpegData jpegData = new JpegData(jpegBytes, timestamp, imageWidth, imageHeight);
                        try {
                            Thread.sleep(5000L);
                        } catch (InterruptedException e) {
                            LogUtil.e(TAG, "onImageAvailable: ", e);
                        }
                        return jpegData;
                    })
                            .subscribeOn(Schedulers.computation())
                            .subscribe(new Consumer<JpegData>() {
                                @Override
                                public void accept(JpegData jpegData) throws Throwable {
                                    // Fills the packet that was reserved when the shutter was
                                    // pressed.
                                    updatePhotoToStorage(packet, jpegData);
                                }
                            });
                }
                // Reads the capture orientation again at the end of every callback, including when
                // no image was acquired.
                LogUtil.i(TAG, "onImageAvailable: captureOrientation=" + getCaptureOrientation());
            }
        };
        // Hands the request, the callbacks and the module handler to the capture use-case, and
        // returns its result as the click result.
        return mImageCapture.capture(builder.build(), captureCallback, mOnImageAvailableListener, oneShotPreviewFrameListener, mModuleReference.getHandler());
    }


}
