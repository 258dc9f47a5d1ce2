/*
 * The contract between the module layer and one sub-mode. It covers the lifecycle from onCreate to
 * onDestroy, the output and input streams for the capture session, preview events, shutter and
 * capture handling, zoom, EV and preferences, and third-party review. Each default body does
 * nothing, returns a fixed answer or forwards to another method here. Some chain:
 * isChangeModeAccessible(String) falls to the no-argument form, and isVideoShutterAccessible falls
 * to isCaptureAccessible.
 */
package com.taltato.cameracore.context.module.submode;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Bundle;
import android.util.Size;

import com.taltato.common.preference.CameraPreference;
import com.taltato.common.storage.StoragePacket;

import java.util.List;

/**
 * A sub-mode as ModuleContext and ModeContext drive it: lifecycle, session streams, preview and
 * capture. The defaults serve the calls that only some modes answer.
 */
public interface SubModeInterface {
    // lifecycle
    void onCreate();

    void open(Bundle bundle);

    void onOpen(Bundle bundle);

    void onPause();

    void onPrePause();

    void resetPrePause();

    void close(Bundle bundle);

    void onClose(Bundle bundle);

    void onDestroy();

    void onCameraSyncRelease();

    boolean isOpened();

    int getModeId();

    // session and preview
    int getSessionType();

    /**
     * Returns the outputs used to create the session. configInputStream returns the input side,
     * which camera2 uses only for reprocessable sessions.
     */
    List<OutputConfiguration> configOutputStream(SurfaceTexture surfaceTexture, Size previewSize, Size pictureSize, CaptureRequest.Builder builder);

    InputConfiguration configInputStream(Size previewSize, Size pictureSize, CaptureRequest.Builder builder);

    void configPreview(CameraCaptureSession session, CaptureRequest.Builder builder, List<OutputConfiguration> outputConfigurations, SurfaceTexture surfaceTexture);

    CaptureRequest.Builder createPreviewRequestBuilder(CameraDevice cameraDevice) throws CameraAccessException;

    int getCaptureTemplateType();

    void setStreamConfigChanged(boolean changed);

    boolean isStreamConfigChanged();

    void onSessionConfigured(boolean isCreate);

    /** ModuleContext hands the session on; a mode that needs it overrides this form. */
    default void onSessionConfigured(CameraCaptureSession session, boolean isCreate) {
        // Forwarding keeps modes that implement only onSessionConfigured(boolean) working when the
        // caller uses this two-argument form.
        onSessionConfigured(isCreate);
    }

    /**
     * This hook and the two GL hooks after it do nothing unless a mode overrides them.
     */
    default void onSurfacePrepared() {
    }

    default void configGLContext() {
    }

    default void releaseGLResource() {
    }

    void onPreviewStarted();

    void onFirstPreviewFrameArrived();

    void onPreviewCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result);

    boolean isModeAllowPreviewPhoto();

    // camera and device state
    void onCameraIdWillChange(int cameraId);

    void onCameraIdChanged(int cameraId);

    void onCameraError();

    void onOrientationChanged(int orientation);

    void onWindowFocusChanged(boolean hasFocus);

    boolean onBackPressed();

    // capture
    boolean isIdle();

    boolean isCapturing();

    boolean isCaptureAccessible();

    boolean isUserActionAccessible();

    default boolean isVideoShutterAccessible() {
        // Unless a mode overrides it, the video shutter is allowed exactly when a capture is.
        return isCaptureAccessible();
    }

    default boolean isChangeModeAccessible() {
        return true;
    }

    default boolean isChangeModeAccessible(String modeValue) {
        // The default ignores modeValue and falls back to the no-argument form, which allows every
        // change; a mode that must refuse one particular target overrides this form.
        return isChangeModeAccessible();
    }

    boolean isSupportBurstCapture();

    boolean isSupportTapScreenShutter();

    boolean needAFLock();

    void beforePreCapture();

    void onPreCapture();

    default boolean isModePreCaptureReady() {
        // By default pre-capture counts as ready at once, so a mode with no pre-capture work of
        // its own always answers true.
        return true;
    }

    boolean onShutterButtonClick();

    boolean onLongPressShutterButton();

    void onLongPressShutterButtonCanceled();

    void onTimerCancel();

    // zoom, EV, settings
    void onZoomChanged(float zoomRatio);

    void onZoomIndicatorClick(float zoom);

    default void onEvChange(int ev, int lowEv, int highEv) {
    }

    void onSharedPreferenceChanged(String key, String value);

    String getPreferenceValueForKey(String key);

    CameraPreference getPreferenceForKey(String key);

    default void onTeleHelperViewSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {
    }

    // UI and third-party capture
    void postMessageToUi(int what, Object obj, int arg);

    default void handleUiMessage(int what, int arg, Object obj) {
    }

    void onThirdPartyConfirmClick();

    void onThirdPartyReviewFinished();

    /**
     * The default does nothing with the bytes or the size.
     */
    default void reviewImageToCaller(byte[] data, int width, int height) {
    }

    default void handlePreProcessDone(StoragePacket packet) {
    }

    default void handleProcessFailed() {
    }
}
