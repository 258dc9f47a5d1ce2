/*
 * Common contract for camera use cases that append their output configurations to a session's list
 * and free their resources on release.
 */
package com.taltato.cameracore.context.module.usecaseV2;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Size;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface UseCase {
  /**
   * Each flag is a distinct bit, so they combine by OR: TEXTURE_PREVIEW | JPEG_CAPTURE gives 17.
   */
  int TEXTURE_PREVIEW = 1;
  int YUV_PREVIEW = 1 << 1;
  int SUB_YUV_PREVIEW = 1 << 2;
  int REPROCESS_PREVIEW = 1 << 3;
  int JPEG_CAPTURE = 1 << 4;
  int RAW_CAPTURE = 1 << 5;
  int YUV_CAPTURE = 1 << 6;
  int SUB_YUV_CAPTURE = 1 << 7;
  int REPROCESS_CAPTURE = 1 << 8;
  int VIDEO_CAPTURE = 1 << 9;
  int HIGH_SPEED_VIDEO_CAPTURE = 1 << 10;

  List<OutputConfiguration> configOutputStream(
      List<OutputConfiguration> configs,
      SurfaceTexture surfaceTexture,
      Size size, CaptureRequest.Builder builder
  );

  void release();

  @Retention(RetentionPolicy.SOURCE)
  @interface YUVFormat {
  }
}
