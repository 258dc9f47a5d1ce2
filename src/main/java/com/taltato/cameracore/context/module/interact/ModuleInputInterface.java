/*
 * Lists the calls the UI makes into the camera core: shutter, long-press and video buttons,
 * third-party review answers, panorama setup, post-processing results, touch focus, EV dragging
 * and zoom. It is the input side that matches IModuleCallback's output.
 */
package com.taltato.cameracore.context.module.interact;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;

import com.taltato.common.storage.StoragePacket;

/**
 * Input of the UI to the camera core: shutter and video buttons, third-party review, touch, EV
 * and zoom.
 */
public interface ModuleInputInterface {
    void handleShutterButtonClick(int keyCode);

    void handleShutterButtonLongPressed();

    void handleShutterButtonLongPressCanceled();

    void handleVideoShutterButtonClick();

    void handleVideoSnapshotButtonClick();

    void handleVideoShutterButtonLongPressed();

    void handleVideoShutterButtonLongPressCanceled();

    void handleVideoPauseButtonClick();

    void handleVideoReviewShow();

    void handleVideoReviewHide();

    void handleZoomIndicatorClick(float zoomRatio);

    void handleTeleHelperViewSurfaceTextureAvailable(SurfaceTexture surfaceTexture);

    void handleThirdPartyFinishClick(boolean isSecureCamera, Uri imageUri, Intent insideData);

    void handleThirdPartyRedoClick();

    void handleThirdPartyConfirmClick();

    void onPanoramaViewInited(int displayWidth, int displayHeight);

    void onPanoramaDirectionBtnClicked(int type);

    /**
     * handlePreProcessDone and handleProcessFailed share their names and argument types with the
     * no-op defaults in SubModeInterface, so an implementation can hand them on to the active
     * sub-mode.
     */
    void handleImagePostProcessDone(StoragePacket storagePacket);

    void handlePreProcessDone(StoragePacket storagePacket);

    void handleProcessFailed();

    /**
     * Counterpart of IModuleCallback.postMessageToUi in the other direction; the last int is a
     * delay whose unit this interface does not fix.
     */
    void postMessageToMode(int what, int arg, Object obj, int delay);

    void restTouchFocus();

    void onEvChange(int newEvValue, int minValue, int maxValue);

    void onEvChangeStart();

    void onEvChangeEnd();

    void onExposureViewClear();

    void onSingleTapUp(int x, int y);

    void onLongPressed(int x, int y);

    void onDragMove(int value, int key, int pointerCount);

    void onDragEnd(int value, int key, int pointerCount);

    void setZoomRatio(float ratio);
}
