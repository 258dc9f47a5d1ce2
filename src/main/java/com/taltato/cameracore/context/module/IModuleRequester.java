/*
 * Calls that a capture module makes back into its owning camera context. They query state such as
 * open, front-facing, mirrored or filter, and they drive the preview and session. They also post
 * Runnables to the context worker, UI or render thread, or submit commands to the module executor.
 * They report lifecycle events for video, still image and panorama capture. Request keys can be
 * set with a restart flag, and features can shape a CaptureRequest.Builder before it is used.
 */
package com.taltato.cameracore.context.module;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import com.taltato.cameracore.context.module.feature.IFeature;
import com.taltato.common.executor.ParamsCommand;

public interface IModuleRequester {

    /**
     * Takes a request template id, unlike the no-argument recreateSession overload declared
     * further down.
     */
    void recreateSession(int requestTemplate);

    // Base Feature MemberRequest API List
    boolean isGLContextReady();

    boolean isThirdParty();

    boolean isOpened();

    boolean isFilterOn();

    boolean isScreenFlashing();

    boolean needAFLock();

    boolean isSurfaceCreated();

    boolean isMirror();

    boolean isFrontCam();

    String getPreferenceValueForKey(String key);

    int getFilterId();

    int getColorModeId();

    int getWaterMarkStatus();

    // Base Feature MemberRequest API List End

    boolean isQuickThumbnailDisabled();

    void restartPreview();

    void stopPreview();

    void recreateSession();

    void addUseCaseCaptureCallback(CameraCaptureSession.CaptureCallback callback);

    void removeUseCaseCallbacks();

    /**
     * Each of these three takes a Runnable, and the thread it runs on is chosen by which method is
     * called rather than by an argument.
     */
    void postEventToContextWorkThread(Runnable r);

    void postToUiThread(Runnable r);

    void postToRenderThread(Runnable r);

    /**
     * Only the start event carries data, an int orientation and a double length; the pause,
     * resume, end, error and stop events take no arguments.
     */
    void onVideoCaptureStart(int orientation, double length);

    void onVideoCapturePause();

    void onVideoCaptureResume();

    void onVideoCaptureEnd();

    void onVideoCaptureError();

    void onVideoCaptureStop();

    void onImageCaptureStart();

    void onImageCaptureEnd();

    void onImageCaptureFail();

    void onPanoramaCaptureStart();

    void onPanoramaCaptureEnd();

    void onZoomChanged(float ratio);

    void updatePreview(boolean skipSetUp);

    void updateCaptureCondition(boolean openFlash);

    <T> void set(CaptureRequest.Key<T> key, T value, boolean restart);

    void removeCommand(ParamsCommand command);

    void onTimerCancel();

    void onPreCapture();

    void beforePreCapture();

    boolean isModePreCaptureReady();

    void onShutterCanceled(int captureSize);

    /**
     * Takes a Rect named activeArray and a float zoom and returns a new Rect; the mapping between
     * them is defined by the implementation.
     */
    Rect convertZoomRationToCropRegion(Rect activeArray, float zoom);

    int getCameraId();

    void setModeCaptureBuilder(CaptureRequest.Builder builder);

    void setAsdCaptureCallback(CameraCaptureSession.CaptureCallback callback);

    void applyPrefValueToCaptureRequestBuilder(CaptureRequest.Builder builder, int templateType);

    void configCaptureRequestViaFeatures(IFeature iFeature, CaptureRequest.Builder builder);

    boolean isSupportTapScreenShutter();

    <T> void setSync(CaptureRequest.Key<T> key, T value, boolean restart);

    void addSessionTags(CaptureRequest.Builder captureRequest);

    int getCaptureOrientation();

    boolean triggerShutterButtonLongPressed(int delayTime);

    boolean triggerShutterButtonClicked(int shutterSeconds);

    void submitToModuleExecutor(ParamsCommand command);

    /**
     * This is the delayed form of submitToModuleExecutor. delayTime is a long whose unit is set by
     * the implementation.
     */
    void submitToModuleExecutor(ParamsCommand command, long delayTime);

    /**
     * Takes a builder together with a callback, while setModeCaptureCallback below takes only the
     * callback.
     */
    void registryModePreviewCaptureCallback(CaptureRequest.Builder builder,
                                            CameraCaptureSession.CaptureCallback callback);

    void setModeCaptureCallback(CameraCaptureSession.CaptureCallback callback);
}
