/*
 * Adapts camera-module events to the camera UI by implementing IModuleCallback over one CameraUI
 * reference. Most event methods turn into an integer-coded command or message through sendCommand
 * or sendMessageToUi, carrying two int arguments and an optional object. Boolean flags travel as 1
 * or 0. Queries and render-side operations such as surface texture, frame listeners, blur
 * animations and thread posting pass straight through to the UI. Image-capture start and end also
 * write the view model's capturing flag and close open menus before their command goes out.
 */
package com.taltato.camera.ui;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;

import com.taltato.camera.thermal.ThermalControl;
import com.taltato.camera.ui.uiinterface.CameraUI;
import com.taltato.cameracore.context.module.feature.IFeature;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.common.QrCodeData;
import com.taltato.common.Thumbnail;
import com.taltato.common.glcontext.glrender.DrawFrameListener;
import com.taltato.common.glcontext.glrender.OneShotPreviewFrameListener;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

import java.util.List;

public class ModuleCallback implements IModuleCallback {

    private static final String TAG = "ModuleEventProxy";

    /**
     * Set once by the constructor and used by every callback; most methods dereference it without
     * a null check.
     */
    private CameraUI mCameraUI;

    public ModuleCallback(CameraUI ui) {
        mCameraUI = ui;
    }

    // UI management
    @Override
    public void onModeOpened(int moduleId) {
        // The module id rides in the first int slot under code 200; onModeClosed uses the same
        // layout with 201.
        mCameraUI.sendCommand(
                200, moduleId, 0, null, 0);
    }

    @Override
    public void onModeClosed(int moduleId) {
        mCameraUI.sendCommand(
                201, moduleId, 0, null, 0);
    }

    @Override
    public void onCameraSessionConfigured() {
        mCameraUI.onSessionConfigured();
    }

    @Override
    public void onPreviewCaptureArrived() {
        // Carries no payload, so the code 2 alone tells the UI that a preview capture arrived.
        mCameraUI.sendCommand(2, 0, 0,
                null, 0);
    }

    @Override
    public void postMessageToUi(int command, Object extra, int arg1,
            int from) {
        // All module-originated messages share code 205: the module's own command moves into the
        // first int slot, arg1 into the second, extra becomes the object and from is passed last.
        mCameraUI.sendCommand(205,
                command, arg1, extra, from);
    }

    @Override
    public void onImageCaptureStart() {
        // postValue on the view model's value is delivered later on the main thread, so a getValue
        // right after this call can still see the old state.
        mCameraUI.getViewModel().getCapturing().postValue(true);
        // Adjusts CPU placement for the camera HAL group with the full CPU set when capture
        // begins.
        ContextUtil.adjustCpuSetCpus(ContextUtil.sCameraHalCpuGroup, ContextUtil.sCpuSetFull, -1);
        // Boolean.TRUE.equals treats a null menu value as closed, so only a menu known to be open
        // is posted closed; the colour-mode menu below follows the same rule.
        if (Boolean.TRUE.equals(mCameraUI.getViewModel().getFilterMenuOn().getValue())) {
            mCameraUI.getViewModel().getFilterMenuOn().postValue(false);
        }
        if (Boolean.TRUE.equals(mCameraUI.getViewModel().getColorModeMenuOn().getValue())) {
            mCameraUI.getViewModel().getColorModeMenuOn().postValue(false);
        }

        // Sent after the capturing flag and menu changes are posted, so code 202 follows them.
        mCameraUI.sendCommand(202, 0, 0,
                null, 0);
    }

    @Override
    public void onImageCaptureEnd() {
        // Clears the capturing flag before code 204 is sent, mirroring the order in
        // onImageCaptureStart.
        mCameraUI.getViewModel().getCapturing().postValue(false);
        mCameraUI.sendCommand(204, 0, 0,
                null, 0);
    }

    @Override
    public void onPreviewSurfaceConfigured(Size size) {
        mCameraUI.handlePreparePreviewSurface(size);
    }

    @Override
    public void onCreateSessionExecuted() {
        mCameraUI.resetFirstFrameFlag();
    }

    @Override
    public void onShutter(int num) {
        // The shutter number goes in the first int slot of code 44.
        mCameraUI.sendCommand(44, num, 0, null, 0);
    }

    @Override
    public void onPreviewCaptured(Bitmap bitmap) {
        mCameraUI.onCaptureTextureCopied(bitmap);
    }

    @Override
    public void reviewCapturedFrame(Uri uri, Bitmap bitmap) {
        // Logs at error level through a Thumbnail built from the uri and bitmap before handing
        // both to the UI.
        LogUtil.e(TAG, "reviewCapturedFrame " + new Thumbnail(uri, bitmap));
        mCameraUI.reviewCaptureFrame(uri, bitmap);
    }

    @Override
    public void onContinuousShotStarted() {
        // The first argument of code 10400 is 1 here and 0 in onContinuousShotStopped, so the same
        // code marks both start and stop.
        mCameraUI.sendMessageToUi(10400, 1, 0, null);
        mCameraUI.onContinuousShotStart();
    }

    @Override
    public void onContinuousShotUnsupported() {
        mCameraUI.sendEmptyMessageToUi(310);
    }

    @Override
    public void onContinuousShotStopped() {
        // Sends code 25 with a null object before the stop message, while updateContinuousShotNum
        // sends the same code with the count string.
        mCameraUI.sendMessageToUi(25, 0, 0, null);
        mCameraUI.sendMessageToUi(10400, 0, 0, null);
        mCameraUI.onContinuousShotStop();
    }

    @Override
    public void updateContinuousShotNum(String num) {
        mCameraUI.sendMessageToUi(25, 0, 0, num);
    }

    @Override
    public void removeThirdLaunchReviewNode() {
        LogUtil.e(TAG, "removeThirdLaunchReviewNode()");
        mCameraUI.sendCommand(46, 0, 0, null, 0);
    }

    @Override
    public void confirmThirdLaunchFinish(boolean show, Uri uri, Intent intent) {
        mCameraUI.thirdLaunchConfirmFinish(show, uri, intent);
    }

    @Override
    public void showVideoReview(Bitmap bitmap) {
        mCameraUI.setCoverImage(bitmap);
    }

    // Video
    @Override
    public void onFbVideoStared(long startTime, double maxDuration) {
        // The long start time is narrowed by an int cast, keeping only its low 32 bits; the double
        // maxDuration is boxed into the object slot.
        mCameraUI.sendCommand(10420, (int) startTime, 0,
                maxDuration, 0);
    }

    @Override
    public void onFbVideoStopped() {
        mCameraUI.sendCommand(10421, 0, 0, null, 0);
    }

    @Override
    public boolean isShortVideoRecording() {
        return mCameraUI.isShortVideoRecording();
    }

    @Override
    public void onVideoCaptureStart(int finalCameraRotation, double videoSlowFactor) {
        // The rotation rides in the first int slot and the slow-motion factor is boxed into the
        // object slot.
        mCameraUI.sendCommand(10422, finalCameraRotation, 0,
                videoSlowFactor, 0);
    }

    @Override
    public void onVideoCaptureStop(long time, boolean uiAnimation) {
        // The elapsed time is narrowed to int like the start time above, and uiAnimation is boxed
        // as a Boolean object rather than encoded as 1 or 0.
        mCameraUI.sendCommand(10424, (int) time, 0, uiAnimation,
                0);
    }

    @Override
    public void onVideoCaptureEnd() {
        mCameraUI.sendCommand(10423, 0, 0, null, 0);
    }

    @Override
    public void onVideoPaused() {
        mCameraUI.sendCommand(10425, 0, 0, null, 0);
    }

    @Override
    public void onVideoResumed() {
        mCameraUI.sendCommand(10426, 0, 0, null, 0);
    }

    @Override
    public void onVideoTimeUpdated(String time) {
        mCameraUI.sendCommand(10427, 0, 0, time, 0);
    }

    @Override
    public void onMaximunVideoFileSizeReached() {
        mCameraUI.sendCommand(11, 0, 0, null, 0);
    }

    @Override
    public boolean isPreviewOccludedByUi() {
        return mCameraUI.isPreviewOccludedByUi();
    }

    @Override
    public void onSmileShot() {
        mCameraUI.sendEmptyCommand(606);
    }

    @Override
    public void onPassiveFocusStart() {
        mCameraUI.sendCommand(600, 0, 0, null, 0);
    }

    @Override
    public void onActiveFocusStart(int x, int y) {
        mCameraUI.sendCommand(601, x, y, null, 0);
    }

    @Override
    public void onMeterAt(int x, int y, Boolean fromAec) {
        // fromAec is a nullable Boolean passed as the object, while the tap coordinates fill both
        // int slots.
        mCameraUI.sendCommand(602, x, y, fromAec, 0);
    }

    @Override
    public void onFocusEnd(boolean success, boolean waitForAec) {
        // Both flags become ints, for example success true and waitForAec false give arguments 1
        // and 0.
        mCameraUI.sendCommand(603, success ? 1 : 0, waitForAec ? 1 : 0, null,
                0);
    }

    @Override
    public void onMeterEnd(boolean waitForAec) {
        // Only waitForAec is sent, as 1 or 0 in the first slot of code 607.
        mCameraUI.sendCommand(607, waitForAec ? 1 : 0, 0, null, 0);
    }

    @Override
    public void onTouchAEAFDeprecated() {
        mCameraUI.sendCommand(608, 0, 0, null, 0);
    }

    @Override
    public void triggerTouchShot() {
        mCameraUI.sendEmptyCommand(605);
    }

    @Override
    public void onLensOcclusion(boolean isOcclusion) {
        // Occlusion is encoded 1 for covered and 0 for clear under code 10209.
        mCameraUI.sendCommand(10209, isOcclusion ? 1 : 0, 0, null, 0);
    }

    @Override
    public void hideZoomSlider() {
        mCameraUI.hideZoomSlider();
    }

    @Override
    public void onFocusReset(boolean fromVoiceCommand) {
        // Unlike the other focus callbacks, the flag is boxed into the object slot instead of an
        // int slot.
        mCameraUI.sendCommand(604, 0, 0, fromVoiceCommand, 0);
    }

    // face detection
    @Override
    public void onDetectedFaceUpdate(Rect[] frameArray, IFeature.DeviceState state) {
        mCameraUI.onDetectedFaceUpdate(frameArray, state);
    }

    @Override
    public void onDetectedFaceGenderUpdate(int[] genderArray) {
        mCameraUI.onDetectedFaceGenderUpdate(genderArray);
    }

    @Override
    public void clearFaceUI() {
        mCameraUI.clearFaceUI();
    }

    // zoom
    @Override
    public void onZoomStateChanged(float ratio) {
        // Removes any 625 message still queued before sending the new one, so a quick run of zoom
        // changes leaves only the latest ratio waiting.
        mCameraUI.removeMessages(625);
        mCameraUI.sendCommand(625, 0, 0, ratio, 0);
    }

    @Override
    public void resetZoomRatio(float ratio) {
        mCameraUI.removeMessages(625);
        // Same code as onZoomStateChanged but with a first argument of 1, which separates a reset
        // from an ordinary zoom update.
        mCameraUI.sendCommand(625, 1, 0, ratio, 0);
    }

    @Override
    public void onMaxZoomRatioInited(float ratio) {
        // Skipped when no UI is held; the other null-checked callbacks below follow the same
        // pattern.
        if (mCameraUI != null) {
            mCameraUI.onMaxZoomRatioInited(ratio);
        }
    }

    @Override
    public void updateRenderUIForSelfTimer(int countdownTime, int giveUpTag, Object lock) {
        if (mCameraUI != null) {
            // The countdown and give-up tag fill the int slots and the lock object is handed over
            // unchanged in the object slot.
            mCameraUI.sendCommand(23, countdownTime, giveUpTag,
                    lock, 0);
        }
    }

    @Override
    public void resetEV() {
        mCameraUI.sendCommand(610, 0, 0, null, 0);
    }

    @Override
    public boolean isEvUIShowing() {
        return mCameraUI.isEvUIShowing();
    }

    @Override
    public boolean isFocusShowing() {
        return mCameraUI.isFocusShowing();
    }

    /**
     * Builds an ACTION_DOWN MotionEvent at (-100, -100) whose event time is 100 ms after its down
     * time; a MotionEvent from obtain should be recycled by whoever uses it.
     */
    private MotionEvent getKeyVolumeDownEvent() {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(
                now, now + 100, MotionEvent.ACTION_DOWN, -100f, -100f, 0);
        return event;
    }

    /**
     * Same as getKeyVolumeDownEvent but with ACTION_UP.
     */
    private MotionEvent getKeyVolumeUpEvent() {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(
                now, now + 100, MotionEvent.ACTION_UP, -100f, -100f, 0);
        return event;
    }

    @Override
    public void startScreenFlash(Animator.AnimatorListener listener) {
        LogUtil.i(TAG, "startScreenFlash: ");
        if (mCameraUI != null) {
            // The animator listener travels as the object of message 930.
            mCameraUI.sendMessageToUi(930, 0, 0, listener);
        }
    }

    @Override
    public void stopScreenFlash() {
        LogUtil.i(TAG, "stopScreenFlash: ");
        if (mCameraUI != null) {
            // Drops any queued 931, including one scheduled by the delayed overload, then sends a
            // fresh one at once.
            mCameraUI.removeMessages(931);
            mCameraUI.sendEmptyMessageToUi(931);
        }
    }

    @Override
    public void stopScreenFlash(Animator.AnimatorListener listener, long showFlashTimeMs) {
        LogUtil.i(TAG, "stopScreenFlash: delay=" + showFlashTimeMs);
        if (mCameraUI != null) {
            // Schedules 931 after showFlashTimeMs with the listener attached, without removing an
            // earlier pending one.
            mCameraUI.sendMessageToUiDelay(931, 0, 0, listener, showFlashTimeMs);
        }
    }

    @Override
    public void onDetectedQrCodeUpdate(List<QrCodeData> qrCodeDataList){
        if (mCameraUI != null) {
            mCameraUI.onDetectedQrCodeUpdate(qrCodeDataList);
        }
    }

    @Override
    public boolean isQrCodeDetectedClosed() {
        if (mCameraUI != null) {
            return mCameraUI.isQrCodeDetectedClosed();
        }
        // Reports detection as not closed when no UI is held.
        return false;
    }

    @Override
    public void showQrCodeTips(boolean show) {
        if (mCameraUI != null) {
            mCameraUI.showQrCodeTips(show);
        }
    }

    @Override
    public boolean isFirstFrameArrived() {
        return mCameraUI.isFirstFrameArrived();
    }

    @Override
    public boolean isNeedAcquireSurfaceTexture() {
        return mCameraUI.isNeedAcquireSurfaceTexture();
    }

    @Override
    public void acquireSurfaceTexture() {
        mCameraUI.acquireSurfaceTexture();
    }

    @Override
    public void stopChangeModeBlur() {
        mCameraUI.stopChangeModeBlur();
    }

    @Override
    public void stopSwitchCameraBlur() {
        mCameraUI.stopSwitchCameraBlur();
    }

    @Override
    public boolean animateChangeModeBlur() {
        return mCameraUI.animateChangeModeBlur();
    }

    @Override
    public boolean animateSwitchCameraBlur() {
        return mCameraUI.animateSwitchCameraBlur();
    }

    @Override
    public void runOnRenderThread(Runnable runnable) {
        mCameraUI.runOnRenderThread(runnable);
    }

    @Override
    public void setDrawFrameListener(
            DrawFrameListener listener) {
        mCameraUI.setDrawFrameListener(listener);
    }

    @Override
    public void addOneShotPreviewFrameListener(
            OneShotPreviewFrameListener listener, float factor,
            boolean waitForAttach, int type, boolean blur,
            Handler handler) {
        mCameraUI.addOneShotPreviewFrameListener(listener, factor,
                waitForAttach, type, blur, handler);
    }

    @Override
    public void requestPreviewFrameBitmap(boolean copy) {
        mCameraUI.requestPreviewFrameBitmap(copy);
    }

    @Override
    public Bitmap getLastFrameBitmap() {
        return mCameraUI.getLastFrameBitmap();
    }

    @Override
    public void notifyFrameAvailable() {
        mCameraUI.notifyFrameAvailable();
    }

    @Override
    public void postToUiThread(Runnable runnable) {
        mCameraUI.postToUiThread(runnable);
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return mCameraUI.getSurfaceTexture();
    }

    @Override
    public boolean isHighTempExit() {
        // True only when the UI's thermal state is exactly EXIT; any other state returns false.
        return mCameraUI.getThermalState() == ThermalControl.ThermalState.EXIT;
    }

    @Override
    public boolean isSurfaceCreated() {
        return mCameraUI.isSurfaceCreated();
    }
}
