/*
 * A test mode that registers a preview plus RAW_SENSOR outputs for the cameras with ids "0" and
 * "2", each at the first RAW size its stream map lists. On each shutter press it sends one capture
 * to one of the two RAW outputs, chosen by zoom ratio. Frames and capture results are only logged
 * with their timestamps and then released; nothing is stored. configOutputStream must run before a
 * capture so that the RAW outputs exist in the session.
 */
package com.taltato.camera.mode;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureRequest.Builder;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.usecase.RawImageCapture;
import com.taltato.cameracore.context.module.usecase.TexturePreview;
import com.taltato.cameracore.context.module.usecase.YuvImageCapture;
import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TemplateSATRawCaptureMode extends AbstractModeImpl {

    private static final String TAG = "SATRawCaptureMode";

    private final TexturePreview mTexturePreview;
    private final RawImageCapture mMainRawImageCapture;
    private final RawImageCapture mUWRawImageCapture;

    private final YuvImageCapture mMainYuvImageCapture;
    /**
     * Record the RAW sizes picked in configOutputStream.
     */
    private Size mainSize, uwSize;

    public TemplateSATRawCaptureMode(int mode, IModuleReference moduleReference, IModuleRequester moduleRequester) {
        super(mode, moduleReference, moduleRequester);

        mTexturePreview = new TexturePreview(moduleReference, moduleRequester);
        mMainRawImageCapture = new RawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, 2);
        mUWRawImageCapture = new RawImageCapture(moduleReference, moduleRequester, ImageFormat.RAW_SENSOR, 2);

        mMainYuvImageCapture = new YuvImageCapture(moduleReference, moduleRequester, ImageFormat.YUV_420_888, 2);
    }

    @Override
    public boolean onShutterButtonClick() {
        // A new request builder for each press, so only the RAW target chosen below is added to
        // it.
        final Builder builder = createCaptureRequestBuilder(getCameraDevice());

        // Zoom ratios of 1.0 and above target camera "0", and lower ratios target camera "2". For
        // example, 0.5 uses mUWRawImageCapture.
        if (getZoomRatio() >= 1.0f) {
            mMainRawImageCapture.configCaptureRequestBuilder(builder, new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    // Each frame is acquired and closed at once, so the reader never runs out of
                    // buffers.
                    Image image = imageReader.acquireLatestImage();
                    if (image != null) {
                        Log.i(TAG, "onImageAvailable: main ts=" + image.getTimestamp());
                        image.close();
                    }
                }
            }, null);
        } else {
            mUWRawImageCapture.configCaptureRequestBuilder(builder, new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    Image image = imageReader.acquireLatestImage();
                    if (image != null) {
                        Log.i(TAG, "onImageAvailable: uw ts=" + image.getTimestamp());
                        image.close();
                    }
                }
            }, null);
        }


        // The completion callback does nothing but log the sensor timestamp of the result.
        CaptureCallback callback = new CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                LogUtil.i(TAG, "onImageAvailable: " + result.get(CaptureResult.SENSOR_TIMESTAMP));
            }
        };

        try {
            // With a null handler, CameraCaptureSession delivers the callback on the calling
            // thread's looper.
            mModuleReference.getCameraCaptureSession().capture(builder.build(), callback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // Access failures are printed, and the press reports false.
            return false;
        }

        return true;
    }

    @Nullable
    @Override
    public List<OutputConfiguration> configOutputStream(SurfaceTexture texture, Size previewSize, Size pictureSize, Builder builder) {
        List<OutputConfiguration> list = new ArrayList<>();

        // The integer ids 0 and 2 must match the string ids "0" and "2" passed to the RAW outputs
        // below.
        CameraCharacteristics mainCharacteristics = mModuleReference.getSettingProxy().getCameraCharacteristics(0);
        CameraCharacteristics uwCharacteristics = mModuleReference.getSettingProxy().getCameraCharacteristics(2);

        StreamConfigurationMap mainMap = mainCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        StreamConfigurationMap uwMap = uwCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Each camera must list at least one RAW_SENSOR size; otherwise the [0] index below fails.
        Size[] mainRawOutputSizes = mainMap.getOutputSizes(ImageFormat.RAW_SENSOR);
        Size[] uwRawOutputSizes = uwMap.getOutputSizes(ImageFormat.RAW_SENSOR);

        Log.i(TAG, "configOutputStream: main=" + Arrays.toString(mainRawOutputSizes)
                + ", uw=" + Arrays.toString(uwRawOutputSizes));

        // The preview output is added first, ahead of both RAW outputs.
        mTexturePreview.configOutputStream(list, texture, previewSize, builder);
        // Takes whichever size the map lists first, with no sorting. The chosen size is the RAW
        // size for camera "0", regardless of pictureSize.
        mainSize = mainRawOutputSizes[0];
        mMainRawImageCapture.configOutputStream(list, texture, mainSize, builder, "0");
        uwSize = uwRawOutputSizes[0];
        // Camera "2" gets its own first-listed RAW size in the same way.
        mUWRawImageCapture.configOutputStream(list, texture, uwSize, builder, "2");

        return list;
    }

    @Override
    public void configPreview(CameraCaptureSession session, Builder requestBuilder, List<OutputConfiguration> streamList, SurfaceTexture texture) {
        mTexturePreview.configPreview(session, requestBuilder, streamList, texture);
    }
}
