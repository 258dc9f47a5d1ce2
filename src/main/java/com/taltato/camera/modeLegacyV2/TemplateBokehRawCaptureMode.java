/*
 * A camera mode that shows a texture preview and, on each shutter press, sends one still request
 * to a RAW stream. configOutputStream builds the session outputs: the preview, then two RAW_SENSOR
 * streams tagged "0" and "2". configPreview hands the preview setup to mTexturePreview.
 * onShutterButtonClick uses the zoom ratio to choose which one of the two RAW streams the request
 * targets. Its listeners and callback only log timestamps and release images.
 */
package com.taltato.camera.modeLegacyV2;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.util.Size;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecaseV2.RawImageCapture;
import com.taltato.cameracore.context.module.usecaseV2.TexturePreview;
import com.taltato.cameracore.context.module.usecaseV2.YuvImageCapture;
import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板化v2拍摄，v2是指采用了新的架构组件:
 * 1. 采用 {@link IModuleReference} 关联组件
 * 2. 采用 {@link IModuleRequester} 实现组件之间的通信
 */

public class TemplateBokehRawCaptureMode extends AbstractModeImpl {
    private static final String TAG = "TemplateBokehRawCapture";
    private final TexturePreview mTexturePreview;

    private final RawImageCapture mMainRawImageCapture;
    private final RawImageCapture mUWRawImageCapture;
    private final YuvImageCapture mMainYuvImageCapture;
    private final YuvImageCapture mUWYUVImageCapture;

    /**
     * Every use-case helper gets the same reference and requester, so they all work through the
     * same module links; each capture helper also gets its image format and the count 2.
     */
    public TemplateBokehRawCaptureMode(int id, IModuleReference reference, IModuleRequester requester) {
        super(id, reference, requester);
        mTexturePreview = new TexturePreview(reference, requester);

        mMainRawImageCapture = new RawImageCapture(reference, requester, ImageFormat.RAW_SENSOR, 2);
        mUWRawImageCapture = new RawImageCapture(reference, requester, ImageFormat.RAW_SENSOR, 2);

        mMainYuvImageCapture = new YuvImageCapture(reference, requester, ImageFormat.YUV_420_888, 2);
        mUWYUVImageCapture = new YuvImageCapture(reference, requester, ImageFormat.YUV_420_888, 2);
    }

    @Override
    public boolean onShutterButtonClick() {

        CaptureRequest.Builder building = createCaptureRequestBuilder(getCameraDevice());
        // Each shot adds only one RAW target. For example, a ratio of 1.0 or 2.0 goes to
        // mMainRawImageCapture, and 0.6 goes to mUWRawImageCapture.
        if (getZoomRatio() >= 1.0) {
            mMainRawImageCapture.configCaptureRequestBuilder(building, new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // acquireLatestImage skips older queued frames. Closing the image gives its
                    // buffer back to the reader, which otherwise stalls once its image limit is
                    // reached.
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        Log.i(TAG, "onImageAvailable: main ts=" + image.getTimestamp());
                        image.close();
                    }
                }
            }, null);
        } else {
            mUWRawImageCapture.configCaptureRequestBuilder(building, new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        Log.i(TAG, "onImageAvailable: uw ts=" + image.getTimestamp());
                        image.close();
                    }
                }
            }, null);
        }

        // Only logs the sensor timestamp from the result, which can be matched against the
        // timestamps logged by the image listeners.
        CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                Long ts = result.get(CaptureResult.SENSOR_TIMESTAMP);
                LogUtil.i(TAG, "onImageAvailable: " + ts);
            }
        };
        // The null handler sends the callback to the calling thread's looper. Returning true means
        // only that the request was queued, not that an image arrived.
        try {
            mModuleReference.getCameraCaptureSession().capture(building.build(), callback, null);
            return true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size captureSize, CaptureRequest.Builder builder) {
        // The list is filled in order: preview, then the main RAW stream, then the other RAW
        // stream. Both RAW streams use captureSize.
        List<OutputConfiguration> configs = new ArrayList<>();
        mTexturePreview.configOutputStream(configs, texture, previewSize, builder);
        mMainRawImageCapture.configOutputStream(configs, texture, captureSize, builder, "0");
        mUWRawImageCapture.configOutputStream(configs, texture, captureSize, builder, "2");
        return configs;
    }

    @Override
    public void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> configs, SurfaceTexture texture) {
        // The whole preview setup is handed on with the same session, builder and output list.
        mTexturePreview.configPreview(session, builder, configs, texture);
    }
}
