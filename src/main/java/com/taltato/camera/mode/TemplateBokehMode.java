/*
 * Runs a two-output YUV capture mode. The session gets a texture preview output plus the outputs
 * of a dual YUV capture, and a shutter press sends one request whose two image listeners each
 * convert their frame to a JPEG and store it. The bokeh level preference is read when streams are
 * configured and refreshed when it changes.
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
import com.taltato.cameracore.context.module.usecase.DualYuvImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.common.utils.JpegData;
import com.taltato.common.utils.LogUtil;
import com.taltato.yuvutils.YuvUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TemplateBokehMode extends AbstractModeImpl {
    private static final String TAG = "BokehMode";
    private String mBokehLevel;
    private final TexturePreview mTexturePreview;
    /**
     * Built for YUV_420_888. Its isCapturing state gates the shutter.
     */
    private final DualYuvImageCapture mDualYuvCapture;

    public TemplateBokehMode(int modeId, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(modeId, moduleReference, moduleRequester);

        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mDualYuvCapture = new DualYuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 2);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture previewSurface, Size previewSize, Size captureSize, CaptureRequest.Builder previewBuilder) {
        List<OutputConfiguration> outputConfigurations = new ArrayList<>();

        mTexturePreview.configOutputStream(outputConfigurations, previewSurface, previewSize, previewBuilder);
        // Preview outputs are added to the list before the capture outputs, and the same list is
        // returned for session creation.
        mDualYuvCapture.configOutputStream(outputConfigurations, previewSurface, captureSize, previewBuilder);

        // Caps the storage save queue at 2 pending items; each press stores two JPEGs.
        mModuleReference.getStorageProxy().setSaveQueueLimit(2);
        mModuleReference.getSettingProxy().getCameraCharacteristics();
        // The bokeh level is read once per stream configuration. onSharedPreferenceChanged keeps
        // it current afterwards.
        mBokehLevel = getPreferenceValueForKey("pref_bokeh_level_key");
        return outputConfigurations;
    }

    @Override
    public void configPreview(CameraCaptureSession cameraSession, CaptureRequest.Builder previewBuilder, List<OutputConfiguration> outputConfigurationList, SurfaceTexture surface) {
        mTexturePreview.configPreview(cameraSession, previewBuilder, outputConfigurationList, surface);
    }

    @Override
    public void onSharedPreferenceChanged(String key, String newValue) {
        super.onSharedPreferenceChanged(key, newValue);
        LogUtil.d(TAG, "onSharedPreferenceChanged " + key + " = " + newValue);
        // Every key reaches the base class first. Only the bokeh level key then updates the cached
        // value.
        if (key.equals("pref_bokeh_level_key")) {
            mBokehLevel = newValue;
        }
    }

    @Override
    public boolean onShutterButtonClick() {
        LogUtil.i(TAG, "onShutterButtonClick: ");
        // A press is ignored and false is returned when the mode is not opened or a dual capture
        // is still running.
        if (isOpened() && !mDualYuvCapture.isCapturing()) {
            CaptureRequest.Builder requestBuilder = mDualYuvCapture.createCaptureRequestBuilder();
            mDualYuvCapture.configCaptureRequestBuilder(requestBuilder);

            // Rotation and mirroring are read once here, so both listeners apply the same values
            // even if the settings change before the frames arrive.
            int rotation = getCaptureOrientation();
            boolean needMirror = isFrontCam() && isMirror();
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    // The callback adds nothing to the default handling; photos come only from the
                    // image listeners.
                    super.onCaptureCompleted(session, request, result);
                }
            };

            ImageReader.OnImageAvailableListener mainImageListener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    LogUtil.i(TAG, "onImageAvailable: mainImageListener");
                    Image image = reader.acquireLatestImage();

                    // A null image means no frame was available. Otherwise the timestamp is the
                    // sensor time in nanoseconds divided by 1000, so 2,000,000,000 becomes
                    // 2,000,000.
                    if (image != null) {
                        //photo time
                        long timestamp = image.getTimestamp()/1000;
                        YuvImage yuvImage = YuvUtils.convImageToYuvImage(-1, image, rotation, needMirror);
                        // The Image goes back to its reader as soon as the YuvImage holds the
                        // converted data, before the slower JPEG encoding.
                        image.close();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        int width = yuvImage.getWidth();
                        int height = yuvImage.getHeight();
                        // The whole converted frame is compressed at quality 95 and stored along
                        // with its width, height and timestamp.
                        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 95, out);
                        byte[] data = out.toByteArray();
                        JpegData jpegData = new JpegData(data, timestamp, width, height);
                        addPhotoToStorage(jpegData);
                    }

                }
            };

            // Handles the second YUV output the same way as the main listener, so one press stores
            // two separate JPEGs.
            ImageReader.OnImageAvailableListener subImageListener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    LogUtil.i(TAG, "onImageAvailable: subImageListener");
                    Image image = reader.acquireLatestImage();

                    if (image != null) {
                        //photo time
                        long timestamp = image.getTimestamp()/1000;
                        YuvImage yuvImage = YuvUtils.convImageToYuvImage(-1, image, rotation, needMirror);
                        image.close();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        int width = yuvImage.getWidth();
                        int height = yuvImage.getHeight();
                        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 95, out);
                        byte[] data = out.toByteArray();
                        JpegData jpegData = new JpegData(data, timestamp, width, height);
                        addPhotoToStorage(jpegData);
                    }

                }
            };

            // No preview-shot callback is passed. The boolean from capture is returned as the
            // outcome of the press.
            return mDualYuvCapture.capture(requestBuilder.build(), captureCallback, mainImageListener, subImageListener, null, mModuleReference.getHandler());
        }
        return false;
    }


}
