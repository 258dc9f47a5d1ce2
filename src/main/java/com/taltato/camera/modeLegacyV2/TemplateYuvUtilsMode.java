/*
 * Implements a mode that captures one YUV_420_888 frame and encodes it with the YuvUtils library.
 * The image is converted to I420 using the capture orientation and mirror flag, then converted to
 * NV21 and compressed to JPEG on a computation thread. A storage packet is created when the
 * shutter is pressed and is filled later through updatePhotoToStorage once the JPEG is ready.
 * Stream setup adds a texture preview and a YUV capture output, and the preview result callback
 * does nothing.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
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
import java.util.concurrent.Callable;

public class TemplateYuvUtilsMode extends AbstractModeImpl {

    private static final String TAG = "TemplateYuvUtilsMode";
    /**
     * Package-private use cases; the preview and capture outputs and the request targets come from
     * these two objects.
     */
    TexturePreview mPreview;
    YuvImageCapture mImageCapture;

    public TemplateYuvUtilsMode(int modeId, IModuleReference moduleRef, IModuleRequester moduleReq) {
        super(modeId, moduleRef, moduleReq);
        mPreview = new TexturePreview(moduleRef, moduleReq);
        mImageCapture = new YuvImageCapture(moduleRef, moduleReq, ImageFormat.YUV_420_888, 3);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewSurfaceTexture, Size previewSize, Size captureSize, CaptureRequest.Builder builder) {
        LogUtil.i(TAG, "configOutputStream: " + captureSize);
        List<OutputConfiguration> configurations = new ArrayList<>();
        mPreview.configOutputStream(configurations, previewSurfaceTexture, previewSize, builder);
        mImageCapture.configOutputStream(configurations, previewSurfaceTexture, captureSize, builder);
        return configurations;
    }

    @Override
    public void configPreview(CameraCaptureSession captureSession, CaptureRequest.Builder builder, List<OutputConfiguration> outputConfigurations, SurfaceTexture previewSurfaceTexture) {
        mPreview.setPreviewCaptureResultCallback(mPreviewCallback);
        mPreview.configPreview(captureSession, builder, outputConfigurations, previewSurfaceTexture);
    }

    @Override
    public boolean onShutterButtonClick() {
        LogUtil.i(TAG, "onShutterButtonClick: ");
        // Refuses the click while the camera is closed or a capture is still in flight, returning
        // false.
        if (!isOpened() || mImageCapture.isCapturing()) {
            return false;
        }
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        CaptureRequest captureRequest;
        mPreview.configCaptureRequestBuilder(builder);
        mImageCapture.configCaptureRequestBuilder(builder);
        captureRequest = builder.build();
        // The packet is created before the request is submitted and is completed asynchronously by
        // updatePhotoToStorage once the JPEG is encoded.
        StoragePacket packet = createPhotoStoragePacket();
        // Both capture callbacks are empty; this mode drives storage only from the image listener.
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            }

            @Override
            public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            }
        };

        OneShotPreviewFrameListener previewFrameListener = new OneShotPreviewFrameListener() {
            @Override
            public void onOneShotPreviewFrameData(ByteBuffer buffer, int width, int height) {
                LogUtil.i(TAG, "onOneShotPreviewFrameData: " + width + "x " + height);
                Callable<byte[]> bytesCallable = () -> {
                    Bitmap bitmapFromByteBuffer = BitmapUtils.getBitmapFromByteBuffer(buffer, width, height, isFrontCam() && !isMirror(), 1.f, getDisplayOrientation());
                    return BitmapUtils.compressJpeg(bitmapFromByteBuffer, 90, 0).getBytes();
                };
            }
        };

        ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    // The timestamp stays in nanoseconds, the Image unit, when it is passed to
                    // JpegData.
                    long timestamp = image.getTimestamp();
                    int width = image.getWidth();
                    int height = image.getHeight();
                    LogUtil.i(TAG, "onImageAvailable: " + width + "x" + height + ", timestamp=" + timestamp);

                    int frameSize = width * height * 3 / 2;
                    // One direct buffer holds two frames: the first frameSize bytes become the
                    // I420 slice and the second frameSize bytes the NV21 slice, so they share
                    // memory but never overlap. For 4000x3000, frameSize is 18,000,000 and the
                    // buffer is 36,000,000 bytes.
                    ByteBuffer src = ByteBuffer.allocateDirect(frameSize * 2);
                    ((Buffer) src).position(0).limit(frameSize);
                    // Setting position and limit before slice fixes each slice's start and length;
                    // the slice sees only the bytes inside that window.
                    ByteBuffer i420 = src.slice();

                    ((Buffer) src).position(frameSize).limit(frameSize + frameSize);
                    ByteBuffer nv21 = src.slice();

                    // The width/height swap below and the conversion use this one value.
                    int orientation = getCaptureOrientation();
                    LogUtil.i(TAG, "onImageAvailable: Android420ToI420++++");
                    long ts = System.currentTimeMillis();
                    // Orientation and the mirror flag go into this conversion, and the size swap
                    // below assumes its I420 output is laid out in the rotated size. The image is
                    // closed right after because the I420 slice now holds the pixel data used
                    // later.
                    YuvUtils.convertImageToI420(image, i420, orientation, isMirror());
                    LogUtil.i(TAG, "onImageAvailable: Android420ToI420---- cost=" + (System.currentTimeMillis() - ts));
                    image.close();

                    // A 90/270 degree rotation swaps the output dimensions
                    int nv21Width;
                    int nv21Height;
                    // Example: a 4000x3000 image with orientation 90 gives a 3000x4000 NV21 frame,
                    // while 0 or 180 keeps 4000x3000.
                    if (orientation % 180 != 0) {
                        nv21Height = width;
                        nv21Width = height;
                    } else {
                        nv21Height = height;
                        nv21Width = width;
                    }
                    // These copies exist because the lambda below may capture only effectively
                    // final locals.
                    int finalNv21Width = nv21Width;
                    int finalNv21Height = nv21Height;
                    // Encoding runs on a computation thread, and with no observeOn the consumer
                    // runs there too, so updatePhotoToStorage is called off the camera handler.
                    Observable.fromCallable(() -> {
                                YuvUtils.convertI420ToNV21(i420, nv21, finalNv21Width, finalNv21Height);
                                // The copy takes every byte left in the NV21 slice, which is
                                // frameSize bytes unless the conversion moved its position.
                                byte[] data = new byte[nv21.remaining()];
                                nv21.get(data);

                                YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, finalNv21Width, finalNv21Height, null);
                                ByteArrayOutputStream out = new ByteArrayOutputStream();

                                // The whole frame is compressed at JPEG quality 95, and JpegData
                                // records the rotated dimensions so they match the encoded pixels.
                                yuvImage.compressToJpeg(new Rect(0, 0, finalNv21Width, finalNv21Height), 95, out);
                                byte[] imageBytes = out.toByteArray();
                                JpegData jpegData = new JpegData(imageBytes, timestamp, finalNv21Width, finalNv21Height);
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    LogUtil.e(TAG, "onImageAvailable: ", e);
                                }
                                return jpegData;
                            }
                    ).subscribeOn(Schedulers.computation()).subscribe(new Consumer<JpegData>() {
                        @Override
                        public void accept(JpegData jpegData) throws Throwable {
                            updatePhotoToStorage(packet, jpegData);
                        }
                    });
                }
                // This is logged on every call, including when no image was available.
                LogUtil.i(TAG, "onImageAvailable: captureOrientation=" + getCaptureOrientation());
            }
        };
        return mImageCapture.capture(captureRequest, captureCallback, imageAvailableListener, previewFrameListener, mModuleReference.getHandler());
    }

    /**
     * No-op preview result callback installed in configPreview.
     */
    private final CameraCaptureSession.CaptureCallback mPreviewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
        }
    };
}
