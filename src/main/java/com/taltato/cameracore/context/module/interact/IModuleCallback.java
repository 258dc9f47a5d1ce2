/*
 * Defines the calls the camera core makes toward the UI side: mode open and close, session and
 * preview setup, photo, burst and video capture, zoom, QR-code results, and access to the preview
 * surface and render thread. It extends the AE/AF/AWB, face-detection, timer and screen-flash
 * outputs, so one implementing object receives all of those callbacks as well. Several methods
 * return a value, so the core also reads UI state back through this interface instead of only
 * pushing events to it.
 */
package com.taltato.cameracore.context.module.interact;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;

import com.taltato.cameracore.context.module.feature.aeafawb.IAeAfAwbOutput;
import com.taltato.cameracore.context.module.feature.facedetection.IFaceDetectionOutput;
import com.taltato.cameracore.context.module.feature.screenflash.IScreenFlashManager;
import com.taltato.cameracore.context.module.feature.timer.ITimerOutput;
import com.taltato.common.QrCodeData;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;

import java.util.List;

/**
 * Output of the camera core to the UI: mode, session and capture events, video state, zoom,
 * preview frames and the render thread; the feature outputs are inherited.
 */
public interface IModuleCallback extends IAeAfAwbOutput, IFaceDetectionOutput, ITimerOutput, IScreenFlashManager {
    // mode and session
    void onModeOpened(int moduleId);

    void onModeClosed(int moduleId);

    void onCameraSessionConfigured();

    void onCreateSessionExecuted();

    void onPreviewSurfaceConfigured(Size size);

    void onPreviewCaptureArrived();

    /**
     * An untyped channel beside the named callbacks: a command code, one object and two ints.
     * SubModeInterface has a three-argument postMessageToUi, and
     * ModuleInputInterface.postMessageToMode carries messages the other way.
     */
    void postMessageToUi(int command, Object extra, int arg1, int from);

    // photo capture
    void onImageCaptureStart();

    void onImageCaptureEnd();

    void onShutter(int num);

    void onPreviewCaptured(Bitmap bitmap);

    void reviewCapturedFrame(Uri uri, Bitmap bitmap);

    void onContinuousShotStarted();

    void onContinuousShotUnsupported();

    void onContinuousShotStopped();

    void updateContinuousShotNum(String num);

    void removeThirdLaunchReviewNode();

    void confirmThirdLaunchFinish(boolean show, Uri uri, Intent intent);

    // video
    void showVideoReview(Bitmap bitmap);

    void onFbVideoStared(long startTime, double maxDuration);

    void onFbVideoStopped();

    /**
     * One of the queries mixed in with the events; the core reads its return value, so an
     * implementation has to answer it directly and cannot post the work for later.
     */
    boolean isShortVideoRecording();

    void onVideoCaptureStart(int finalCameraRotation, double videoSlowFactor);

    void onVideoCaptureStop(long time, boolean uiAnimation);

    void onVideoCaptureEnd();

    void onVideoPaused();

    void onVideoResumed();

    void onVideoTimeUpdated(String time);

    void onMaximunVideoFileSizeReached();

    // focus, zoom, QR code
    boolean isPreviewOccludedByUi();

    boolean isFocusShowing();

    void onZoomStateChanged(float ratio);

    void resetZoomRatio(float ratio);

    void onMaxZoomRatioInited(float ratio);

    void onDetectedQrCodeUpdate(List<QrCodeData> qrCodeDataList);

    boolean isQrCodeDetectedClosed();

    void showQrCodeTips(boolean show);

    // preview surface, blur animations and render thread
    boolean isFirstFrameArrived();

    boolean isNeedAcquireSurfaceTexture();

    void acquireSurfaceTexture();

    SurfaceTexture getSurfaceTexture();

    boolean isSurfaceCreated();

    void stopChangeModeBlur();

    void stopSwitchCameraBlur();

    boolean animateChangeModeBlur();

    boolean animateSwitchCameraBlur();

    /**
     * runOnRenderThread and postToUiThread let core code move a Runnable onto the render thread or
     * the UI thread without owning either thread itself.
     */
    void runOnRenderThread(Runnable runnable);

    void setDrawFrameListener(DrawFrameListener listener);

    /**
     * All six arguments pass through unchanged and this interface gives none of them defaults, so
     * each caller supplies its own factor, type, flags and Handler.
     */
    void addOneShotPreviewFrameListener(OneShotPreviewFrameListener listener, float factor,
            boolean waitForAttach, int type, boolean blur, Handler handler);

    void requestPreviewFrameBitmap(boolean copy);

    Bitmap getLastFrameBitmap();

    void notifyFrameAvailable();

    void postToUiThread(Runnable runnable);

    boolean isHighTempExit();
}
