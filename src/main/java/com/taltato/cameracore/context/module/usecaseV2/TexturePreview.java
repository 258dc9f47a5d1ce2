/*
 * Supplies the SurfaceTexture-backed preview output for a capture session and owns the Surface
 * made from that texture. configOutputStream adds one output configuration, bound to a new Surface
 * at once or deferred with only a size when no texture exists yet; configPreview later attaches a
 * Surface to a deferred configuration and finalizes it on the session. Each new Surface releases
 * and replaces the previous one in mSurface, which request builders target until release clears
 * it.
 */
package com.taltato.cameracore.context.module.usecaseV2;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Size;
import android.view.Surface;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.List;

public class TexturePreview extends Preview {
  private static final String TAG = "TexturePreview";
  private Surface mSurface;

  public TexturePreview(
      IModuleReference moduleReference, IModuleRequester moduleRequester
  ) {
    super(moduleReference, moduleRequester);
  }

  @Override
  public List<OutputConfiguration> configOutputStream(
      List<OutputConfiguration> configs,
      SurfaceTexture surfaceTexture,
      Size size, CaptureRequest.Builder builder
  ) {
    // A null list is replaced by a new one, so this call can start a configuration list.
    if (configs == null)
      configs = new ArrayList<>();
    final OutputConfiguration configuration = getOutputConfiguration(
        surfaceTexture,
        size
    );
    configs.add(configuration);
    return configs;
  }

  private OutputConfiguration getOutputConfiguration(
      SurfaceTexture surfaceTexture,
      Size size
  ) {
    OutputConfiguration configuration;
    if (surfaceTexture == null) {
      // Deferred configuration: only the size and SurfaceTexture class are known, and
      // configPreview must add the Surface before the session can use it.
      configuration = new OutputConfiguration(size, SurfaceTexture.class);
    } else {
      Surface surface = new Surface(surfaceTexture);
      configuration = new OutputConfiguration(surface);
      // The old Surface is released before being replaced, so a reconfiguration does not leave the
      // previous one unreleased.
      if (mSurface != null) {
        mSurface.release();
      }
      mSurface = surface;
    }
    return configuration;
  }

  public List<OutputConfiguration> configOutputStream(
      List<OutputConfiguration> configs,
      SurfaceTexture surfaceTexture, Size size,
      CaptureRequest.Builder builder, String defaultCameraId
  ) {
    if (configs == null)
      configs = new ArrayList<>();

    final OutputConfiguration configuration = getOutputConfiguration(
        surfaceTexture,
        size
    );
    configuration.setPhysicalCameraId(defaultCameraId);
    configs.add(configuration);
    return configs;
  }

  public Surface configPreview(
      CameraCaptureSession session,
      CaptureRequest.Builder builder,
      List<OutputConfiguration> configs,
      SurfaceTexture surfaceTexture
  ) {
    LogUtil.v(TAG, "configPreview: ");
    Surface surface = null;
    // Returns before touching the builder when any input is missing, so no target is added.
    if (session == null || configs == null || surfaceTexture == null) {
      return null;
    }

    try {
      // Add preview surface to the first output config that has none
      boolean needsFinalize = false;
      for (OutputConfiguration config : configs) {
        // Do not reconfigure if current config already contains a Surface
        if (config.getSurface() != null) {
          continue;
        }
        surface = new Surface(surfaceTexture);
        config.addSurface(surface);
        needsFinalize = true;
        break;
      }

      // Finalize output config if it has changed
      if (needsFinalize) {
        session.finalizeOutputConfigurations(configs);
      }
    } catch (CameraAccessException | IllegalStateException e) {
      LogUtil.e(TAG, "finalizePreviewOutputConfigs", e);
    }
    if (surface != null) {
      if (mSurface != null) {
        mSurface.release();
      }
      mSurface = surface;
    }
    builder.addTarget(mSurface);
    return mSurface;
  }

  @Override
  public void release() {
    if (mSurface != null) {
      mSurface.release();
      mSurface = null;
    }
  }

  public void configCaptureRequestBuilder(CaptureRequest.Builder builder) {
    // With ZSL support the texture is left out of the request unless the zsd preference is exactly
    // off; a null preference value also skips it.
    if (ProductConfig.isSupportZSL && !"off".equals(
        mRequester.getPreferenceValueForKey("pref_camera_zsd_key"))
    ) {
      return;
    }
    builder.addTarget(mSurface);
  }

  public Surface getSurface() {
    return mSurface;
  }
}
