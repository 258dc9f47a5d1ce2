/*
 * Camera2 capture callback that overrides nothing and adds only updateCaptureFailed, which logs an
 * error.
 */
package com.taltato.common.glcontext.glrender;

import android.hardware.camera2.CameraCaptureSession;

import com.taltato.common.utils.LogUtil;

public class CaptureCallback extends CameraCaptureSession.CaptureCallback {
    private static final String TAG = "NothingCaptureCallback";

    public void updateCaptureFailed() {
        LogUtil.e(TAG, "updateCaptureFailed");
    }
}
