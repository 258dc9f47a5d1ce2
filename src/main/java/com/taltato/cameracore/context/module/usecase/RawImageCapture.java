/*
 * Configures a raw-format capture stream and works out two derived sizes: mPictureSize, which is
 * either a YUV size matched to the requested aspect ratio or the requested size itself, and
 * upScaleSize, the size the output is meant to be scaled up to. Both configOutputStream overloads
 * configure the stream at the first RAW_SENSOR size the camera lists, whatever size was requested.
 * The physical-camera overload reads that camera's characteristics, and the other overload reads
 * the current camera's. configTuningImageReader swaps the inherited tuning reader for a YV12
 * reader at the ISP size.
 */
package com.taltato.cameracore.context.module.usecase;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Size;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A ImageCapture describes a Raw image capture case.
 */
public class RawImageCapture extends ImageCapture {
    private static final String TAG = "RawImageCapture";

    private final int mMaxImages;
    /**
     * One of the raw formats marked by RawFormat, returned by getFormat.
     */
    private final int mFormat;

    private Size mPictureSize;
    /**
     * The scale-up target, set together with mPictureSize in configOutputStream.
     */
    private Size upScaleSize;

    public RawImageCapture(IModuleReference reference, IModuleRequester requester,
                           @RawFormat int format, int maxImages) {
        super(reference, requester);
        mFormat = format;
        mMaxImages = maxImages;
    }

    public RawImageCapture(IModuleReference reference, IModuleRequester requester,
                           @RawFormat int format, int maxImages, boolean rawReproces) {
        super(reference, requester, rawReproces);
        mFormat = format;
        mMaxImages = maxImages;
    }

    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> configs, SurfaceTexture st, Size size, CaptureRequest.Builder builder, String physicalCameraID) {
        CameraCharacteristics cameraCharacteristics = mReference.getSettingProxy().getCameraCharacteristics(Integer.parseInt(physicalCameraID));
        StreamConfigurationMap map = cameraCharacteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // rawSizes[0] becomes the stream size, so a camera that lists no RAW_SENSOR sizes makes
        // this method throw.
        final Size[] rawSizes = map.getOutputSizes(ImageFormat.RAW_SENSOR);
        final Size bigestPictureSize = size;
        // Aspect ratio of the requested size, for example 4000x3000 gives 1.333, used to choose
        // the YUV and JPEG sizes.
        float aspect = (float) bigestPictureSize.getWidth() / (float) bigestPictureSize.getHeight();
        Size[] yuvSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        // For a front camera with this flag set, YUV sizes wider than the sensor active array are
        // removed, so the optimal size cannot exceed the sensor width; the check uses the current
        // camera id, not physicalCameraID.
        if (ProductConfig.isFrontAllAspectRatioSupportUpscale) {
            if (Utils.isFrontCamera(mReference.getSettingProxy().getCameraId())) {
                Rect rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                yuvSizes = Arrays.stream(yuvSizes)
                        .filter(size1 -> size1.getWidth() <= rect.width())
                        .collect(Collectors.toList()).toArray(new Size[0]);
            }
        }
        final Size optimalSize = SettingUtils.getOptimalSize(yuvSizes, aspect, -1L, false);

        // The YUV-matched size is taken when front downscale is supported for this size on a front
        // physical camera, or whenever back-camera size changes are disabled; in that case
        // upScaleSize is the requested size. Otherwise both sizes are the requested size.
        if ((ProductConfig.isSupportFrontCaptureDownScale(bigestPictureSize.getWidth(), bigestPictureSize.getHeight())
                && Utils.isFrontCamera(Integer.parseInt(physicalCameraID)))
                || !ProductConfig.isChangeBackCameraCaptureSize) {
            mPictureSize = optimalSize;
            upScaleSize = size;
            int currentSubMode = mReference.getSettingProxy().getCurrentSubMode();

            // front camera in sub modes 0 and 9 upscales to the widest supported JPEG size
            if (ProductConfig.sPickFrontUpscaleSizeDuringConfigOutputStream &&
                    mRequester.isFrontCam() &&
                    (currentSubMode == 0 ||
                            currentSubMode == 9)) {
                upScaleSize = SettingUtils.getMaxWidthSize(
                        mReference.getSettingProxy().getSettingCharacteristics().
                                getSupportPictureSizes(ImageFormat.JPEG), aspect);
            }
        } else {
            mPictureSize = size;
            upScaleSize = size;
        }
        LogUtil.i(TAG, "configOutputStream: size =" + Arrays.toString(rawSizes)
                + ", mPictureSize:" + mPictureSize + ", physicalSize:" + rawSizes[0]
                + ", upScaleSize:" + upScaleSize + ", physical id= " + physicalCameraID);

        return super.configOutputStream(configs, st, rawSizes[0], builder, physicalCameraID);
    }

    @Override
    protected void configTuningImageReader() {
        Size ispSize =
                SettingCharacteristics.getIspSizeForRaw(mReference.getSettingProxy().getCameraCharacteristics());
        // Before the previous tuning reader reference is replaced, this object's hold on it is
        // given up through decrement.
        if (mTuningImageReader != null) {
            mTuningImageReader.decrement();
        }
        // A YV12 reader at the ISP size with room for 48 images.
        ImageReader tuningImageReader = ImageReader.newInstance(ispSize.getWidth(),
                ispSize.getHeight(), ImageFormat.YV12, 48);
        mTuningImageReader = new ImageReaderReference(tuningImageReader);
    }

    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> configs, SurfaceTexture st,
                                                        Size size, CaptureRequest.Builder builder) {
        // Uses the current camera's characteristics, not those of a specific physical camera.
        CameraCharacteristics cameraCharacteristics = mReference.getSettingProxy().getCameraCharacteristics();
        StreamConfigurationMap map = cameraCharacteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        final Size[] rawSizes = map.getOutputSizes(ImageFormat.RAW_SENSOR);
        final Size bigestPictureSize = size;
        float aspect = (float) bigestPictureSize.getWidth() / (float) bigestPictureSize.getHeight();
        Size[] yuvSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        if (ProductConfig.isFrontAllAspectRatioSupportUpscale) {
            if (Utils.isFrontCamera(mReference.getSettingProxy().getCameraId())) {
                Rect rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                yuvSizes = Arrays.stream(yuvSizes)
                        .filter(size1 -> size1.getWidth() <= rect.width())
                        .collect(Collectors.toList()).toArray(new Size[0]);
            }
        }
        final Size optimalSize = SettingUtils.getOptimalSize(yuvSizes, aspect, -1L, false);

        // This value is always overwritten by one of the two branches below.
        mPictureSize = new Size(size.getWidth(), size.getHeight());

        // Same size selection as the physical-camera overload, but the front-camera test uses the
        // current camera id.
        if ((ProductConfig.isSupportFrontCaptureDownScale(bigestPictureSize.getWidth(), bigestPictureSize.getHeight())
                && Utils.isFrontCamera(mReference.getSettingProxy().getCameraId()))
                || !ProductConfig.isChangeBackCameraCaptureSize) {
            mPictureSize = optimalSize;
            upScaleSize = size;
            int currentSubMode = mReference.getSettingProxy().getCurrentSubMode();

            // front camera in sub modes 0 and 9 upscales to the widest supported JPEG size
            if (ProductConfig.sPickFrontUpscaleSizeDuringConfigOutputStream &&
                    mRequester.isFrontCam() &&
                    (currentSubMode == 0 ||
                            currentSubMode == 9)) {
                upScaleSize = SettingUtils.getMaxWidthSize(
                        mReference.getSettingProxy().getSettingCharacteristics().
                                getSupportPictureSizes(ImageFormat.JPEG), aspect);
            }

        } else {
            mPictureSize = size;
            upScaleSize = size;
        }
        LogUtil.i(TAG, "configOutputStream: size =" + Arrays.toString(rawSizes)
                + ", mPictureSize:" + mPictureSize
                + ", upScaleSize:" + upScaleSize + ", physicalSize:" + rawSizes[0]);

        return super.configOutputStream(configs, st, rawSizes[0], builder);
    }

    @Override
    public int getFormat() {
        return mFormat;
    }

    @Override
    public int getMaxImages() {
        return mMaxImages;
    }

    @Override
    public Size getPictureSize() {
        return mPictureSize;
    }
    public Size getUpScaleSize() {
        return upScaleSize;
    }

    /**
     * Source-retained marker for raw format parameters; it lists no allowed values, so no value is
     * checked.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RawFormat {
    }
}
