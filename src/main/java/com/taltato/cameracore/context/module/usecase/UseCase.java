/*
 * Contract for a camera stream use case: configOutputStream adds its OutputConfiguration to the
 * given list and returns the list, and release frees the use case's resources. The constants are
 * distinct powers of two, so they combine as bit flags; for example, TEXTURE_PREVIEW |
 * JPEG_CAPTURE equals 17.
 */
package com.taltato.cameracore.context.module.usecase;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Size;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface UseCase {
    int TEXTURE_PREVIEW = 1;
    int YUV_PREVIEW = 2;
    int SUB_YUV_PREVIEW = 4;
    int REPROCESS_PREVIEW = 8;
    int JPEG_CAPTURE = 16;
    int RAW_CAPTURE = 32;
    int YUV_CAPTURE = 64;
    int SUB_YUV_CAPTURE = 128;
    int REPROCESS_CAPTURE = 256;
    int VIDEO_CAPTURE = 512;
    int HIGH_SPEED_VIDEO_CAPTURE = 1024;

    @Retention(RetentionPolicy.SOURCE)
    @interface YUVFormat {}

    List<OutputConfiguration> configOutputStream(List<OutputConfiguration> configs, SurfaceTexture st,
                                                 Size sizes, CaptureRequest.Builder previewBuilder);

    void release();
}
