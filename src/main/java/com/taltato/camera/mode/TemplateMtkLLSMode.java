/*
 * Takes a single YUV_420_888 frame on each shutter press, rotates and mirrors it in software,
 * compresses it to JPEG and saves it. The output streams are a texture preview plus one YUV
 * stream, and the shutter request is configured for both. Before that, the shutter handler tries
 * to set a custom tuning hint. All decoding and saving happen inside the image listener, so the
 * capture callback only logs.
 */
package com.taltato.camera.mode;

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

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TemplateMtkLLSMode extends AbstractModeImpl {

    private static final String TAG = "TemplateMtkLLSMode";
    private final TexturePreview mTexturePreview;
    private final YuvImageCapture mYuvImageCapture;

    public TemplateMtkLLSMode(int id, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(id, moduleReference, moduleRequester);
        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888,
                3);
    }

    @Override
    public boolean onShutterButtonClick() {
        CaptureRequest.Builder builder = createCaptureRequestBuilder(getCameraDevice());
        LogUtil.e(TAG, "ffff onShutterButtonClick: ");

        // The hint is optional: if setting it throws, the error is logged and the capture still
        // goes ahead without it.
        try {
            SettingCharacteristics.trySetHintForCustomTuning(builder,
                    SettingCharacteristics.MTK_CONTROL_CAPTURE_HINT_FOR_CUSTOM_TUNING,
                    33);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "onShutterButtonClick: ", e);
        }

        // yuv
        mYuvImageCapture.configCaptureRequestBuilder(builder);
        // The preview stream's settings are added to the same request as the YUV stream's.
        mTexturePreview.configCaptureRequestBuilder(builder);

        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                LogUtil.i(TAG, "onCaptureCompleted: ");
            }
        };

        ImageReader.OnImageAvailableListener imageAvailableListener = (reader) -> {
            LogUtil.i(TAG, "yuv Image onImageAvailable: ");
            Image image = null;
            // Only the newest YUV frame is used; acquireLatestImage drops any older queued frames.
            image = reader.acquireLatestImage();
            if (image != null) {
                // Image timestamps are in nanoseconds, so dividing by 1000 stores microseconds,
                // e.g. 5_000_000_000 ns becomes 5_000_000.
                long timestamp = image.getTimestamp()/1000;
                // Rotation to the capture orientation and mirroring are applied during conversion,
                // so the JPEG needs no further transform.
                YuvImage yuvimage = YuvUtils.convImageToYuvImage(-1, image, getCaptureOrientation(), isMirror());
                // The Image is closed as soon as conversion returns, before compression, so the
                // reader's buffer is freed early.
                image.close();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int w = yuvimage.getWidth();
                int h = yuvimage.getHeight();
                // Compresses the whole frame at quality 95, using the width and height of the
                // converted image rather than those of the original Image.
                Rect rect = new Rect(0, 0, w, h);
                yuvimage.compressToJpeg(rect, 95, baos);
                byte[] bytes = baos.toByteArray();
                addPhotoToStorage(new JpegData(bytes, timestamp, w, h));

            }
        };

        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        return mYuvImageCapture.capture(builder.build(), captureCallback, imageAvailableListener, null, mModuleReference.getHandler());
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size displaySize, Size encodeSize, CaptureRequest.Builder previewRequestBuilder) {
        final List<OutputConfiguration> surfaces = new ArrayList<>();
        mTexturePreview.configOutputStream(surfaces, surfaceTexture, displaySize, previewRequestBuilder);
        mYuvImageCapture.configOutputStream(surfaces, surfaceTexture, encodeSize, previewRequestBuilder, "0");
        return surfaces;
    }

    @Override
    public void configPreview(CameraCaptureSession captureSession, CaptureRequest.Builder previewRequestBuilder, List<OutputConfiguration> surfaces, SurfaceTexture surfaceTexture) {
        mTexturePreview.configPreview(captureSession, previewRequestBuilder, surfaces, surfaceTexture);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the preview and YUV resources after the base class cleanup.
        mTexturePreview.release();
        mYuvImageCapture.release();
    }
}
