/*
 * Chooses the YUV capture stream size for either the logical camera or a given physical camera and
 * passes it to the inherited ImageCapture stream setup, which gets the chosen physical size rather
 * than the requested picture size. Both configOutputStream overloads build the same candidate list
 * from the camera's YUV_420_888 output sizes, pick a best match for the requested aspect ratio,
 * and then decide whether that match or the requested size is used. The chosen stream size is kept
 * in mPictureSize and the size to upscale to in upScaleSize, read back through getPictureSize and
 * getUpScaleSize. The getters return null until a configOutputStream overload has run.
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

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class YuvImageCapture extends ImageCapture {
    private static final String TAG = "YuvImageCapture";
    private final int mFormat;
    private final int mMaxImages;
    /**
     * Size actually handed to the superclass stream setup by the last configOutputStream call.
     */
    private Size mPictureSize;
    /**
     * Requested picture size, or for the front upscale case the widest supported JPEG size of the
     * same ratio, so it can be larger than mPictureSize.
     */
    private Size upScaleSize;

    public YuvImageCapture(IModuleReference reference, IModuleRequester requester, int format, int maxImages) {
        super(reference, requester);
        mFormat = format;
        mMaxImages = maxImages;
    }

    /**
     * Delegates first and then sets the inherited usage field.
     */
    public YuvImageCapture(IModuleReference reference, IModuleRequester requester, int format, int maxImages, long usage) {
        this(reference, requester, format, maxImages);
        this.usage = usage;
    }

    /**
     * Calls the flagged super constructor directly, because the four-argument constructor cannot
     * pass the high-speed flag on.
     */
    public YuvImageCapture(IModuleReference reference, IModuleRequester requester, int format, int maxImages, boolean isHighSpeedCapture) {
        super(reference, requester, isHighSpeedCapture);
        mFormat = format;
        mMaxImages = maxImages;
    }

    public YuvImageCapture(IModuleReference reference, IModuleRequester requester, int format, int maxImages, long usage, boolean isHighSpeedCapture) {
        this(reference, requester, format, maxImages, isHighSpeedCapture);
        this.usage = usage;
    }

    /**
     * Characteristics and the front and wide-angle checks use the parsed physicalCameraId, but the
     * sensor-width filter still tests the logical camera id from the setting proxy, and unlike the
     * logical overload there is no sub mode 6 exclusion.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> outputConfigs, SurfaceTexture surface, Size pictureSize, CaptureRequest.Builder previewRequestBuilder, String physicalCameraId) {
        CameraCharacteristics cameraCharacteristics = mReference.getSettingProxy().getCameraCharacteristics(Integer.parseInt(physicalCameraId));
        StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // A 4000x3000 request gives 1.333, the ratio used both for the YUV match and for any
        // upscale target.
        float pictureAspectRatio = (float) pictureSize.getWidth() / pictureSize.getHeight();
        final Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        Size physicalSize;
        Size[] sizePhysical = sizes;
        if (ProductConfig.isFrontAllAspectRatioSupportUpscale && Utils.isFrontCamera(mReference.getSettingProxy().getCameraId())) {
            Rect sensorRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // Only sizes no wider than the active array survive; with a 4000-pixel-wide sensor a
            // 4608x3456 entry is dropped, so the optimal pick can never exceed the sensor width.
            sizePhysical = Arrays.stream(sizePhysical).filter(s -> s.getWidth() <= sensorRect.width()).collect(Collectors.toList()).toArray(new Size[0]);
        }
        physicalSize = SettingUtils.getOptimalSize(sizePhysical, pictureAspectRatio, -1L, false);
        // Any of three cases keeps the matched YUV size as the stream size: a front camera whose
        // requested size allows downscale, a wide-angle camera, or the back-camera size change
        // switched off; otherwise the requested size is streamed as is.
        if ((ProductConfig.isSupportFrontCaptureDownScale(pictureSize.getWidth(), pictureSize.getHeight()) && (Utils.isFrontCamera(Integer.parseInt(physicalCameraId)))) || Utils.isWideAngleCam(Integer.parseInt(physicalCameraId)) || !ProductConfig.isChangeBackCameraCaptureSize) {
            mPictureSize = physicalSize;
            int subMode = mReference.getSettingProxy().getCurrentSubMode();
            // Only sub modes 0 and 9 on the front camera pick an upscale target.
            if (ProductConfig.sPickFrontUpscaleSizeDuringConfigOutputStream && mRequester.isFrontCam()
                    && (subMode == 0 || subMode == 9)) {
                final Size[] supportedSizes = mReference.getSettingProxy().getSettingCharacteristics().getSupportPictureSizes(ImageFormat.JPEG);
                // only the upscale target changes, the stream keeps the physical size
                pictureSize = SettingUtils.getMaxWidthSize(supportedSizes, pictureAspectRatio);
            }
        } else {
            // The requested size is used for both the stored picture size and the stream, so no
            // upscale step is implied (upScaleSize equals mPictureSize).
            mPictureSize = pictureSize;
            physicalSize = pictureSize;
        }
        // Set after the branch so it also captures the JPEG upscale target picked above.
        upScaleSize = pictureSize;
        LogUtil.i(TAG, "configOutputStream: size =" + Arrays.toString(sizePhysical) + ", mPictureSize:" + mPictureSize + ", physicalSize:" + physicalSize + ", physical id= " + physicalCameraId);
        return super.configOutputStream(outputConfigs, surface, physicalSize, previewRequestBuilder, physicalCameraId);
    }

    /**
     * Same selection as the physical overload but on the current logical camera, with sub mode 6
     * always taking the requested-size branch.
     */
    @Override
    public List<OutputConfiguration> configOutputStream(List<OutputConfiguration> outputConfigs, SurfaceTexture surface, Size pictureSize, CaptureRequest.Builder previewRequestBuilder) {
        int cameraId = mReference.getSettingProxy().getCameraId();
        CameraCharacteristics cameraCharacteristics = mReference.getSettingProxy().getCameraCharacteristics();
        StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        float pictureAspectRatio = (float) pictureSize.getWidth() / pictureSize.getHeight();
        final Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        Size physicalSize;
        Size[] sizePhysical = sizes;
        if (ProductConfig.isFrontAllAspectRatioSupportUpscale && Utils.isFrontCamera(mReference.getSettingProxy().getCameraId())) {
            Rect sensorRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            sizePhysical = Arrays.stream(sizePhysical).filter(s -> s.getWidth() <= sensorRect.width()).collect(Collectors.toList()).toArray(new Size[0]);
        }
        physicalSize = SettingUtils.getOptimalSize(sizePhysical, pictureAspectRatio, -1L, false);
        int subMode = mReference.getSettingProxy().getCurrentSubMode();
        if (subMode != 6
                && ((ProductConfig.isSupportFrontCaptureDownScale(pictureSize.getWidth(), pictureSize.getHeight()) && Utils.isFrontCamera(cameraId)) || Utils.isWideAngleCam(cameraId) || !ProductConfig.isChangeBackCameraCaptureSize)) {
            mPictureSize = physicalSize;
            if (ProductConfig.sPickFrontUpscaleSizeDuringConfigOutputStream && mRequester.isFrontCam()
                    && (subMode == 0 || subMode == 9)) {
                final Size[] supportedSizes = mReference.getSettingProxy().getSettingCharacteristics().getSupportPictureSizes(ImageFormat.JPEG);
                // Reassigning the parameter changes only upScaleSize below; physicalSize stays the
                // matched YUV size.
                pictureSize = SettingUtils.getMaxWidthSize(supportedSizes, pictureAspectRatio);
            }
        } else {
            mPictureSize = pictureSize;
            physicalSize = pictureSize;
        }
        upScaleSize = pictureSize;
        LogUtil.i(TAG, "configOutputStream: size =" + Arrays.toString(sizePhysical) + ", mPictureSize:" + mPictureSize + ", final picked physicalSize:" + physicalSize + ", upScaleSize:" + upScaleSize);
        return super.configOutputStream(outputConfigs, surface, physicalSize, previewRequestBuilder);
    }


    /**
     * Builds a YV12 reader at the ISP size for YUV, calling decrement on any previous reference
     * first so the old one is not overwritten while still counted.
     */
    @Override
    protected void configTuningImageReader() {
        Size size = SettingCharacteristics.getIspSizeForYuv(mReference.getSettingProxy().getCameraCharacteristics());
        if (mTuningImageReader != null) {
            mTuningImageReader.decrement();
        }
        ImageReader imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(),
                ImageFormat.YV12, 48);
        mTuningImageReader = new ImageReaderReference(imageReader);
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

    /**
     * Read after configOutputStream; null before the first call.
     */
    public Size getUpScaleSize() {
        return upScaleSize;
    }
}
