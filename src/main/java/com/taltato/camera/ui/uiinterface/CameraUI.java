/*
 * Declares the contract the camera side uses to drive the UI: lifecycle calls, zoom, thermal and
 * orientation updates, posting of messages and commands, touch gestures and keys, capture and
 * video progress, face and QR detection results, and hooks into the preview SurfaceTexture and
 * render thread. Nothing here defines behaviour; each call's effect rests with the implementing
 * class.
 */
package com.taltato.camera.ui.uiinterface;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.thermal.ThermalControl;
import com.taltato.cameracore.context.module.feature.IFeature;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.storage.StorageContext;
import com.taltato.cameracore.context.storage.StorageOutStatus;
import com.taltato.common.QrCodeData;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.viewmodel.CameraViewModel;

import java.util.List;

public interface CameraUI {

    void init();

    void onNewIntent(Intent intent);

    /**
     * Lifecycle entries: onResume takes a flag on whether GL is ready, and pausing is split into
     * onPrePause and onPause.
     */
    void onResume(boolean gl_ready);

    void onPrePause();

    void onPause();

    void onOrientationChanged(int orientation);

    void onSlopeOrientationChanged(int orientation, int slopeTime);

    /**
     * Zoom entries carry a float ratio, first the maximum and then each change.
     */
    void onMaxZoomRatioInited(float maxRatio);

    void onZoomRatioChanged(float zoomRatio);

    void onTemperatureStateChanged(ThermalControl.ThermalState state);

    void onTorchDisabledByOverheating();

    void onSessionConfigured();

    /**
     * These three form a set around the first preview frame: a notification, a reset and a query.
     */
    void onFirstPreviewFrameArrived();

    void resetFirstFrameFlag();

    boolean isFirstFrameArrived();

    void notifyFrameAvailable();

    /**
     * Reports render status for a camera id, with the render size in pixels, a message code and an
     * optional payload object.
     */
    void notifyGLViewStatus(int camera, int renderWidth, int renderHeight, int msg, Object extra);

    void requestPreviewFrameBitmap(boolean b);

    /**
     * Message posting group: each call takes an int message code, the full form adds two int
     * arguments and an object, the Delay variants add a long delay, and removeMessages takes the
     * same code.
     */
    void sendEmptyMessageToUi(int message);

    void removeMessages(int message);

    void sendMessageToUi(int message, int p1, int p2, Object extra);

    void sendEmptyMessageToUiDelay(int message, long delay);

    void sendMessageToUiDelay(int message, int p1, int p2, Object extra, long delay);

    /**
     * Commands take a type, two ints, a payload and a delay named in milliseconds;
     * sendEmptyCommand carries only the type.
     */
    void sendCommand(int type, int arg1, int arg2, Object extra, long delayMs);

    void sendEmptyCommand(int type);

    //centralControl视频按钮等 通过该接口发送事件
    void sendEventToCentralVideoButton(MotionEvent event);

    //centralControl抓拍功能键等 通过该接口发送事件
    void sendEventToCentralShutterButton(MotionEvent event);

    void postToUiThread(Runnable runnable);

    /**
     * Wiring calls that hand the UI its storage context, its event proxy and the settings output
     * interface.
     */
    void setupInteractiveInterface(StorageContext mStorageContext, UiEventProxy mUiEventProxy);

    void bindSettingContextListener(SettingContextOutInterface settingContextOut);

    void onWindowFocusChanged(boolean hasFocus);

    void onDestroy();

    void keepScreenOn(boolean keepScreenOn);

    boolean onBackPress();

    void setCoverImage(Bitmap bitmap);

    Context getApplicationContext();

    CameraViewModel getViewModel();

    /**
     * Gesture callbacks receive touch coordinates as floats, along with scroll distances or fling
     * velocities; the scale calls receive the platform ScaleGestureDetector.
     */
    boolean onSingleTapUp(float x, float y);

    boolean onScaleBegin(ScaleGestureDetector detector);

    boolean onScale(ScaleGestureDetector detector);

    void onScaleEnd(ScaleGestureDetector detector);

    boolean onScroll(float x, float y, float distanceX, float distanceY);

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    void onLongPress(float x, float y);

    void onDown(float x, float y);

    void onUp();

    boolean onInterceptActivityTouchEvent(MotionEvent ev);

    boolean isFocusShowing();

    boolean isPreviewOccludedByUi();

    boolean isFilterOn();

    /**
     * Preview SurfaceTexture access is a request, a check whether one is needed, and a getter.
     */
    void acquireSurfaceTexture();

    boolean isNeedAcquireSurfaceTexture();

    SurfaceTexture getSurfaceTexture();

    int getFlingDirection();

    ViewGroup getCameraUiRoot();

    void onImagePicked(int requestCode, int resultCode, Intent data);

    void animateScreenFlash(boolean isContinuousShot);

    void reviewCaptureFrame(Uri uri, Bitmap bitmap);

    void thirdLaunchConfirmFinish(boolean success, Uri uri, Intent data);

    void onStopped();

    /**
     * Video callbacks: start gives a time and a bit rate, stop gives a duration and whether the
     * file was saved, and time updates arrive as ready-made strings.
     */
    void onVideoCaptureStart(long currentTime, double bitRate);

    void onVideoCaptureStop(long duration, boolean fileSaved);

    void onVideoTimeUpdated(String timeString);

    void onVideoPaused();

    void onVideoResumed();

    void onVideoCaptureEnd();

    void onContinuousShotStop();

    void resetPrePause();

    boolean animateChangeModeBlur();

    boolean animateSwitchCameraBlur();

    void stopChangeModeBlur();

    void stopSwitchCameraBlur();

    Bitmap getLastFrameBitmap();

    void onFbVideoStared(long currentTimeMillis, double bitRate);

    void onFbVideoStopped();

    void handlePreparePreviewSurface(Size previewSize);

    boolean isUIAccessible();

    void clearFaceUI();

    /**
     * Detection results are face rectangles with the device state, an int gender array, and a list
     * of QR code entries.
     */
    void onDetectedFaceUpdate(Rect[] facesEN, IFeature.DeviceState deviceState);

    void onDetectedFaceGenderUpdate(int[] genders);

    void onDetectedQrCodeUpdate(List<QrCodeData> qrCodeData);

    void showQrCodeTips(boolean show);

    void showEffectSelectedName(String name);

    boolean isThirdParty();

    boolean isQrCodeDetectedClosed();

    IModuleCallback getModuleCallback();

    StorageOutStatus getStorageCallback();

    void RenderAreaChanged(Rect rect);

    /**
     * Registers a listener for one preview frame, along with the render ratio, filter state,
     * display orientation, a boolean flag and the GL Handler.
     */
    void addOneShotPreviewFrameListener(OneShotPreviewFrameListener previewFrameListener, float renderRatio, boolean filterOn, int mDisplayOrientation, boolean b, Handler glHandler);

    void hideZoomSlider();

    void onCaptureTextureCopied(Bitmap key);

    ThermalControl.ThermalState getThermalState();

    void clearScreenOnFlag();

    boolean isGuidePageShowing();

    boolean isReviewShowing();

    boolean isEvUIShowing();

    boolean isVideoRecording();

    boolean isShortVideoRecording();

    boolean isSurfaceCreated();

    boolean checkLocationPermission();

    /**
     * Render-thread hooks take a Runnable and a DrawFrameListener respectively.
     */
    void runOnRenderThread(Runnable runnable);

    void onContinuousShotStart();

    void setDrawFrameListener(DrawFrameListener listener);


    void simulateKeyDownAndUp();

    void onConfigurationChange(Configuration config);

    /**
     * Key events pass the platform key code and KeyEvent and return a boolean.
     */
    boolean onKeyUp(int keyCode, KeyEvent event);

    boolean onKeyDown(int keyCode, KeyEvent event);
}
