/*
 * Takes over a front-camera shutter click so the screen lights up first, then fires the shutter
 * itself and dims the screen afterwards. A click with the screen-flash setting active calls the
 * module output's startScreenFlash and sets mScreenFlashTriggered. When the start animation ends,
 * the shutter is fired again at this feature's priority. The flash is then stopped after mTimeout
 * ms if the shutter accepted, or at once if it refused. mScreenFlashTriggered blocks a second
 * start until the stop animation ends, a shutter cancel, a mode close or a return to preview
 * clears it, and isIdle reports busy while it is set.
 */
package com.taltato.cameracore.context.module.feature.screenflash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.feature.BaseFeature;
import com.taltato.cameracore.context.module.feature.IFeature;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;

public class ScreenFlashManager extends BaseFeature implements IFeature.IShutterListener {
    private static final String TAG = "ScreenFlashManager";

    private IModuleCallback mListener;
    /**
     * Time in ms the screen stays lit after an accepted shutter; setTimeout replaces it.
     */
    private int mTimeout = 5000;
    private boolean mScreenFlashTriggered;
    // Once the screen flash is shown, triggers the shutter and schedules the flash to stop.
    private Animator.AnimatorListener mScreenFlashStartListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            LogUtil.i(TAG, "ScreenFlash Started: ");
            if (mModuleRequester != null) {
                // mScreenFlashTriggered is still true here, so if this call reaches
                // onShutterButtonClick again, that method returns false instead of starting a
                // second flash.
                boolean result = mModuleRequester.triggerShutterButtonClicked(getShutterPriority());
                LogUtil.d(TAG, "ScreenFlash end to shutter result = " + result);
                // A refused shutter ends the flash at once; an accepted one keeps the screen lit
                // for mTimeout ms, 5000 unless changed.
                stopScreenFlash(result ? mTimeout : 0);
            }
        }
    };
    private long mTimestamp = -1L;
    // Listener for disabling screen flash.
    private Animator.AnimatorListener mScreenFlashStopListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            LogUtil.i(TAG, "ScreenFlash stopped: ");
            mScreenFlashTriggered = false;
            // Records when the flash last went off, in elapsed-realtime ms.
            mTimestamp = SystemClock.elapsedRealtime();
        }
    };

    public ScreenFlashManager(Context context, int cameraId) {
        super(context, cameraId);
    }

    public void setTimeout(int delay) {
        mTimeout = delay;
    }

    @Override
    public void setModuleInteract(IModuleReference reference, IModuleRequester requester) {
        super.setModuleInteract(reference, requester);
        if (mModuleReference != null) {
            mListener = mModuleReference.getModuleOutput();
        }
    }

    @Override
    public boolean onShutterButtonClick() {
        // Only a front camera in a sub-mode that supports screen flash, with no flash already
        // running and a module attached, can take the click.
        if (!mScreenFlashTriggered && Utils.isFrontCamera(mCameraId)
                && Utils.isSubModeSupportScreenFlash(mSubModeId) && mModuleReference != null) {
            SettingContextOutInterface settingProxy = mModuleReference.getSettingProxy();
            // A missing setting proxy or an inactive screen-flash setting leaves the click to
            // other listeners.
            if ((settingProxy == null) || !settingProxy.isScreenFlashActive()) {
                return false;
            }
            LogUtil.i(TAG, "onShutterButtonClick: startScreenFlash");
            // Returning true consumes the click; the real shutter is fired later by
            // mScreenFlashStartListener once the flash is visible.
            mListener.startScreenFlash(mScreenFlashStartListener);
            mScreenFlashTriggered = true;
            return true;
        }
        return false;
    }

    @Override
    public int getShutterPriority() {
        return 150;
    }

    @Override
    public boolean onShutterButtonLongPressed() {
        return false;
    }

    @Override
    public boolean onShutterButtonLongPressCanceled() {
        return false;
    }

    @Override
    public void onShutterCanceled() {
        // A zero delay hides the flash and clears the flag at once.
        stopScreenFlash(0);
    }

    @Override
    public void configCaptureRequest(CaptureRequest.Builder builder) {

    }

    @Override
    public void onDeviceStateChange(IFeature.DeviceState state) {
        // Going back to preview while the flash is up hides it with no stop listener, so
        // mTimestamp is not updated on this path.
        if (mScreenFlashTriggered) {
            switch (state) {
                case PREVIEWING:
                    if (mListener != null) {
                        mListener.stopScreenFlash();
                    }
                    mScreenFlashTriggered = false;
                    break;
            }
        }
    }

    /**
     * Does nothing unless a flash is active. A zero delay hides the flash and clears the flag
     * immediately; a non-zero delay leaves the flag set until mScreenFlashStopListener runs.
     */
    private void stopScreenFlash(long delay) {
        if (mScreenFlashTriggered) {
            if (mListener == null) {
                mScreenFlashTriggered = false;
                return;
            }
            if (delay != 0) {
                mListener.stopScreenFlash(mScreenFlashStopListener, delay);
            } else {
                mListener.stopScreenFlash();
                mScreenFlashTriggered = false;
            }
        }
    }

    @Override
    public void onModeClose(int modeId) {
        mScreenFlashTriggered = false;
    }

    @Override
    public void sendSettingChangeRequest() {

    }

    @Override
    public CameraCaptureSession.CaptureCallback getRepeatingCaptureCallback() {
        return null;
    }

    @Override
    public boolean isIdle() {
        LogUtil.d(TAG, "isIdle: mScreenFlashTriggered=" + mScreenFlashTriggered);
        // Busy from the flash start until it is stopped.
        return !mScreenFlashTriggered;
    }

    public boolean isScreenFlashTriggered() {
        return mScreenFlashTriggered;
    }
}
