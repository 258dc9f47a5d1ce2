/*
 * Captures a pair of YUV_420_888 frames through DualYuvImageCapture and saves each one as its own
 * JPEG. configOutputStream registers the preview and dual capture surfaces, limits the storage
 * save queue to two entries, and loads the bokeh level preference. onSharedPreferenceChanged then
 * keeps that level up to date. On shutter, a single request goes out with separate listeners for
 * the main and sub readers. Both listeners turn their frame into a rotated, optionally mirrored
 * YuvImage, compress it at quality 95, and pass it to storage.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;

import androidx.annotation.NonNull;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.DualYuvImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * [Abstract]
 * 本模式使用模板功能, 由AbstractModeImpl提供大多数功能
 */
public class TemplateBokehMode extends AbstractModeImpl {
    private static final String TAG = "BokehMode";

    private final TexturePreview mTexturePreview;
    private final DualYuvImageCapture mDualYuvCapture;

    /**
     * Holds the raw string of the bokeh level preference. It is first read when the output streams
     * are configured and then replaced whenever that preference changes.
     */
    private String mBokehLevel;

    public TemplateBokehMode(int modeIndex,
                             IModuleReference moduleReference,
                             IModuleRequester moduleRequester) {
        super(modeIndex, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        // Both capture outputs deliver YUV_420_888, which the listeners below convert with
        // YuvUtils.
        mDualYuvCapture = new DualYuvImageCapture(moduleReference, moduleRequester,
                ImageFormat.YUV_420_888, 2);
    }

    @NonNull
    @Override
    public List<OutputConfiguration> configOutputStream(@NonNull SurfaceTexture surfaceTexture,
                                                        @NonNull Size previewSize,
                                                        @NonNull Size pictureSize,
                                                        @NonNull CaptureRequest.Builder sharedRequestBuilder) {
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();
        mTexturePreview.configOutputStream(outputConfigurations, surfaceTexture,
                previewSize, sharedRequestBuilder);
        mDualYuvCapture.configOutputStream(outputConfigurations, surfaceTexture, pictureSize,
                sharedRequestBuilder);
        // Limits the storage save queue to two entries for this mode.
        mModuleReference.getStorageProxy().setSaveQueueLimit(2);
        mModuleReference.getSettingProxy().getCameraCharacteristics();
        // Reads the level here so it is set even if the preference never changes during the
        // session.
        mBokehLevel = getPreferenceValueForKey("pref_bokeh_level_key");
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
    public void onSharedPreferenceChanged(String key, String value) {
        super.onSharedPreferenceChanged(key, value);
        LogUtil.d(TAG, "onSharedPreferenceChanged " + key + " = " + value);
        // Only the bokeh level key updates the field; every other key is left to the base class.
        if (key.equals("pref_bokeh_level_key")) {
            mBokehLevel = value;
        }
    }

    /**
     * 拍照按钮按下的回调函数
     *
     * @return 返回true代表支持该操作，否则不支持，UI不应该执行该操作
     */
    @Override
    public boolean onShutterButtonClick() {
        LogUtil.i(TAG, "onShutterButtonClick: ");
        // Nothing is captured, and false is returned, while the camera is closed or a previous
        // dual capture is still in progress.
        if (isOpened() && !mDualYuvCapture.isCapturing()) {
            CaptureRequest.Builder requestBuilder =
                    mDualYuvCapture.createCaptureRequestBuilder();
            mDualYuvCapture.configCaptureRequestBuilder(requestBuilder);

            // Rotation and mirroring are fixed at the moment of the press and captured by both
            // listeners, so the two images of a pair are always transformed the same way.
            int rotation = getCaptureOrientation();
            boolean needMirror = isFrontCam() && isMirror();
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                               @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                }
            };

            ImageReader.OnImageAvailableListener mainImageListener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    LogUtil.i(TAG, "onImageAvailable: mainImageListener");
                    Image image = imageReader.acquireLatestImage();
                    if (image != null) {
                        // Divides the image timestamp by 1,000, turning nanoseconds into
                        // microseconds.
                        long timestamp = image.getTimestamp() / 1000;
                        YuvImage yuvImage =
                                YuvUtils.convImageToYuvImage(-1, image, rotation, needMirror);
                        // The Image is closed right after conversion, which frees its reader slot
                        // before the slower JPEG compression.
                        image.close();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // The width and height come from the converted YuvImage, so the full-frame
                        // rect matches whatever size the conversion produced.
                        int width = yuvImage.getWidth();
                        int height = yuvImage.getHeight();
                        yuvImage.compressToJpeg(new Rect(0, 0, width, height),
                                95,
                                outputStream);
                        byte[] resultData = outputStream.toByteArray();
                        JpegData jpegData = new JpegData(resultData, timestamp, width, height);
                        addPhotoToStorage(jpegData);
                    }
                }
            };
            // The sub listener runs the same convert, compress and save steps as the main
            // listener, so each frame of the pair is stored as a separate photo.
            ImageReader.OnImageAvailableListener subImageListener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    LogUtil.i(TAG, "onImageAvailable: subImageListener");
                    Image image = imageReader.acquireLatestImage();
                    if (image != null) {
                        long timestamp = image.getTimestamp() / 1000;
                        YuvImage yuvImage =
                                YuvUtils.convImageToYuvImage(-1, image, rotation, needMirror);
                        image.close();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        int width = yuvImage.getWidth();
                        int height = yuvImage.getHeight();
                        yuvImage.compressToJpeg(new Rect(0, 0, width, height),
                                95,
                                outputStream);
                        byte[] resultData = outputStream.toByteArray();
                        JpegData jpegData = new JpegData(resultData, timestamp, width, height);
                        addPhotoToStorage(jpegData);
                    }
                }
            };

            // Sends one request that feeds both readers and returns whatever
            // DualYuvImageCapture.capture reports. The callbacks run on the module handler.
            return mDualYuvCapture.capture(requestBuilder.build(),
                    captureCallback,
                    mainImageListener,
                    subImageListener,
                    null, mModuleReference.getHandler());
        }
        return false;
    }
}
