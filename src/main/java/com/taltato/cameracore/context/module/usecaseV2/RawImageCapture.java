/*
 * Configures a raw-format capture stream whose buffer size is the first size the camera lists for
 * that format. Each configOutputStream call reads the camera's stream configuration map, records a
 * picture size and an up-scale size for the getters, then delegates to the parent ImageCapture to
 * build the output configuration. The picture size is the requested size, or the best YUV size of
 * the same aspect ratio when the product config allows down-scaling it. The getters return null
 * before the first configuration.
 */
package com.taltato.cameracore.context.module.usecaseV2;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.preference.SettingUtils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

public class RawImageCapture extends ImageCapture {
  private static final String TAG = "RawImageCapture";

  @RawFormat
  private final int mFormat;
  private final int mMaxImages;
  private Size mPictureSize;
  private Size upScaleSize;

  public RawImageCapture(
      IModuleReference moduleReference, IModuleRequester moduleRequester,
      @RawFormat int format, int maxImages
  ) {
    super(moduleReference, moduleRequester);
    mFormat = format;
    mMaxImages = maxImages;
  }

  @Override
  public List<OutputConfiguration> configOutputStream(
      List<OutputConfiguration> configs,
      SurfaceTexture surfaceTexture,
      Size size, CaptureRequest.Builder builder, String physicalId
  ) {
    // Characteristics are looked up for the physical camera whose id string is parsed as an
    // integer, so a non-numeric physicalId throws NumberFormatException.
    StreamConfigurationMap map = mReference.getSettingProxy()
        .getCameraCharacteristics(Integer.parseInt(physicalId))
        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    Size[] sizes = map.getOutputSizes(mFormat);
    // The float cast avoids integer division: 4000x3000 gives 1.333 rather than 1.
    float targetRatio = size.getWidth() / (float) size.getHeight();
    final Size[] yuvSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
    // Pick the top resolution with desired aspect ratio
    final Size physicalSize =
        SettingUtils.getOptimalSize(yuvSizes, targetRatio, -1, false);
    // With down-scaling, the picture size becomes the YUV-derived size while upScaleSize keeps the
    // requested size; otherwise both equal the requested size.
    if (ProductConfig.isSupportFronCaptureDownScale(size.getWidth(), size.getHeight())) {
      mPictureSize = physicalSize;
      upScaleSize = size;
    } else {
      mPictureSize = size;
      upScaleSize = size;
    }
    LogUtil.i(
        TAG,
        "configOutputStream: size =" + Arrays.toString(sizes) + ", mPictureSize:"
            + mPictureSize + ", physicalSize:" + sizes[0] + ", upScaleSize:" + upScaleSize
            + ", physical id= " + physicalId
    );
    // The stream always uses the first listed raw size, whatever mPictureSize holds, so the format
    // must have at least one listed size.
    return super.configOutputStream(configs, surfaceTexture, sizes[0], builder, physicalId);
  }

  @Override
  public List<OutputConfiguration> configOutputStream(
      List<OutputConfiguration> configs,
      SurfaceTexture surfaceTexture, Size size, CaptureRequest.Builder builder
  ) {
    // Same as the physical-camera overload, but reads the current camera's characteristics and
    // sets no physical id.
    StreamConfigurationMap map = mReference.getSettingProxy()
        .getCameraCharacteristics()
        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    Size[] sizes = map.getOutputSizes(mFormat);
    float targetRatio = size.getWidth() / (float) size.getHeight();
    final Size[] yuvSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
    // Pick the top resolution with desired aspect ratio
    final Size physicalSize =
        SettingUtils.getOptimalSize(yuvSizes, targetRatio, -1, false);
    mPictureSize = new Size(size.getWidth(), size.getHeight());
    if (ProductConfig.isSupportFronCaptureDownScale(size.getWidth(), size.getHeight())) {
      mPictureSize = physicalSize;
      upScaleSize = size;
    } else {
      mPictureSize = size;
      upScaleSize = size;
    }
    LogUtil.i(
        TAG,
        "configOutputStream: size =" + Arrays.toString(sizes) + ", mPictureSize:"
            + mPictureSize + ", physicalSize:" + sizes[0]
    );
    return super.configOutputStream(configs, surfaceTexture, sizes[0], builder);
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
   * Marker for raw format ints; source retention drops it from compiled classes.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface RawFormat {
  }
}
