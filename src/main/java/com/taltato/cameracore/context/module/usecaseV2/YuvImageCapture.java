/*
 * Configures a YUV-format capture stream and picks its buffer size. Each configOutputStream call
 * reads the camera's stream configuration map for mFormat, takes the best listed size with the
 * requested aspect ratio, and uses it when the product config allows down-scaling the requested
 * size or the camera is wide-angle; otherwise the requested size is used unchanged. The chosen
 * size becomes both mPictureSize and the size passed to the parent ImageCapture, while upScaleSize
 * always keeps the requested size. Getters return null before the first configuration.
 */
package com.taltato.cameracore.context.module.usecaseV2;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.Arrays;
import java.util.List;

public class YuvImageCapture extends ImageCapture {
  private static final String TAG = "YuvImageCapture";

  @UseCase.YUVFormat
  private final int mFormat;
  private final int mMaxImages;
  private Size mPictureSize;
  private Size upScaleSize;

  public YuvImageCapture(
      IModuleReference moduleReference, IModuleRequester moduleRequester,
      @UseCase.YUVFormat int format, int maxImages
  ) {
    super(moduleReference, moduleRequester);
    mFormat = format;
    mMaxImages = maxImages;
  }

  // Also sets the usage flags for the capture buffers.
  public YuvImageCapture(
      IModuleReference moduleReference, IModuleRequester moduleRequester,
      @UseCase.YUVFormat int format, int maxImages, long usage
  ) {
    super(moduleReference, moduleRequester);
    mFormat = format;
    mMaxImages = maxImages;
    this.usage = usage;
  }

  @Override
  public List<OutputConfiguration> configOutputStream(
      List<OutputConfiguration> configs,
      SurfaceTexture surfaceTexture,
      Size size, CaptureRequest.Builder builder, String physicalId
  ) {
    // Physical camera ids must be numeric strings; the same parsed id is also checked for wide
    // angle.
    StreamConfigurationMap map = mReference.getSettingProxy()
        .getCameraCharacteristics(Integer.parseInt(physicalId))
        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    // Float division keeps the fraction: 4000x3000 gives 1.333, 1920x1080 gives 1.778.
    float targetRatio = size.getWidth() / (float) size.getHeight();
    final Size[] sizes = map.getOutputSizes(mFormat);
    // Pick the top resolution with desired aspect ratio
    Size physicalSize =
        SettingUtils.getOptimalSize(sizes, targetRatio, -1, false);
    // Example: requesting 4000x3000 on a wide-angle camera stores the best-matching listed size as
    // both mPictureSize and the stream size, with upScaleSize staying 4000x3000.
    if (ProductConfig.isSupportFronCaptureDownScale(size.getWidth(), size.getHeight())
        || Utils.isWideAngleCam(Integer.parseInt(physicalId))) {
      mPictureSize = physicalSize;
    } else {
      // Resetting physicalSize here makes the stream and mPictureSize both the requested size.
      mPictureSize = size;
      physicalSize = size;
    }
    upScaleSize = size;
    LogUtil.i(
        TAG,
        "configOutputStream: size =" + Arrays.toString(sizes) + ", mPictureSize:"
            + mPictureSize + ", physicalSize:" + physicalSize + ", physical id= " + physicalId
    );
    return super.configOutputStream(configs, surfaceTexture, physicalSize, builder, physicalId);
  }

  @Override
  public List<OutputConfiguration> configOutputStream(
      List<OutputConfiguration> configs,
      SurfaceTexture surfaceTexture, Size size, CaptureRequest.Builder builder
  ) {
    // Uses the current camera's id and characteristics instead of a physical one, and adds no
    // physical id to the configuration.
    int currentCameraId = mReference.getSettingProxy().getCameraId();
    StreamConfigurationMap map = mReference.getSettingProxy()
        .getCameraCharacteristics()
        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    float targetRatio = size.getWidth() / (float) size.getHeight();
    final Size[] sizes = map.getOutputSizes(mFormat);
    // Pick the top resolution with desired aspect ratio
    Size physicalSize =
        SettingUtils.getOptimalSize(sizes, targetRatio, -1, false);
    // Sub-mode 6 always keeps the requested size, whatever the down-scale or wide-angle checks
    // would return.
    if (mReference.getSettingProxy().getCurrentSubMode() != 6
        && (ProductConfig.isSupportFronCaptureDownScale(size.getWidth(), size.getHeight())
        || Utils.isWideAngleCam(currentCameraId))) {
      mPictureSize = physicalSize;
    } else {
      mPictureSize = size;
      physicalSize = size;
    }
    upScaleSize = size;
    LogUtil.i(
        TAG,
        "configOutputStream: size =" + Arrays.toString(sizes) + ", mPictureSize:"
            + mPictureSize + ", final picked physicalSize:" + physicalSize + ", upScaleSize:" + upScaleSize
    );
    return super.configOutputStream(configs, surfaceTexture, physicalSize, builder);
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
}
