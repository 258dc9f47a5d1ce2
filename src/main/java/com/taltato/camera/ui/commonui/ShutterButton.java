/*
 * Shutter view that reports press changes, clicks, long presses and raw touches to a single
 * OnShutterButtonListener. drawableStateChanged reports each change of pressed state once,
 * deferring the release report by a post. performClick forwards clicks unless a volume key is
 * marked down, telling tracking whether the click was volume-triggered. When the NCF switch and
 * product flag are on, onTouchEvent also measures the time between successive ACTION_UP events for
 * CaptureFilter.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.taltato.camera.pipeline.ncf.CaptureFilter;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.remoteconfig.NTCameraConfigCenter;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

public class ShutterButton extends RotateImageView implements View.OnLongClickListener {
    private static final String TAG = "ShutterButton";

    /**
     * Only onShutterButtonClick must be implemented; returning true from onTouchEvent consumes the
     * event before the view's own click and long-press handling.
     */
    public interface OnShutterButtonListener {
        void onShutterButtonClick(ShutterButton b);
        default void onShutterButtonLongPressed(ShutterButton b) {}
        default void onShutterButtonFocus(ShutterButton b, boolean pressed) {}
        default boolean onTouchEvent(MotionEvent event) { return false; }
    }

    private OnShutterButtonListener mListener;
    private boolean mOldPressed;
    private boolean mVolumeKeyDown = false;
    private boolean isVolumeShutter = false;
    /**
     * Returns false for every feedback constant, so this view never plays haptic feedback.
     */
    @Override
    public boolean performHapticFeedback(int feedbackConstant) {
        return false;
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(this);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        mListener = listener;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        boolean pressed = isPressed();

        if (LogUtil.isLoggable(Log.VERBOSE)) {
            LogUtil.v(TAG, "drawableStateChanged() pressed = " + pressed);
        }

        // mOldPressed keeps it to one callback per transition, since drawable state also changes
        // for reasons other than pressing.
        if (pressed != mOldPressed) {
            if (!pressed) {
                // When pressed goes from true to false, the user either properly
                // clicked the button or moved their finger off the button.  Delay
                // our action slightly so that the UI has time to visually process
                // the change before the actual action is done.
                post(new Runnable() {
                    @Override
                    public void run() {
                        callShutterButtonFocus(pressed);
                    }
                });
            } else {
                callShutterButtonFocus(pressed);
            }
            mOldPressed = pressed;
        }
    }

    private void callShutterButtonFocus(boolean pressed) {
        if (mListener != null) {
            mListener.onShutterButtonFocus(this, pressed);
        }
    }

    @Override
    public boolean performClick() {
        LogUtil.i(TAG, "[AutoTest], performClick");
        // While a volume key is marked down, taps are ignored entirely: neither the click listener
        // nor the shutter callback runs.
        if (mVolumeKeyDown) {
            return false;
        }
        boolean result = super.performClick();
        if (mListener != null) {
            // The volume flag is recorded before the click callback and cleared after it, so it
            // tags a single click; with no listener the flag stays set.
            NTCameraDataTracking.getInstance().setVolumeShutter(isVolumeShutter);
            mListener.onShutterButtonClick(this);
            isVolumeShutter = false;
        }
        return result;
    }

    private long lastActionUpTime = 0;  // last time of ACTION_UP
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (NTCameraConfigCenter.NCF_SWITCH == 1
                && ProductConfig.isNcfCaptureModeEnable
                && event.getAction() == MotionEvent.ACTION_UP) {
            // The first UP only stores a timestamp; later ones report the gap, e.g. UPs at 1000
            // and 1350 ms report 350.
            if (lastActionUpTime == 0) {
                lastActionUpTime = System.currentTimeMillis();
            } else {
                long current = System.currentTimeMillis();
                int gap = (int)(current - lastActionUpTime);
                CaptureFilter.getInstance().updateCaptureActionGap(gap);
                lastActionUpTime = current;
            }
        }
        if (mListener != null) {
            if (mListener.onTouchEvent(event)) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }


    @Override
    public boolean onLongClick(View v) {
        LogUtil.i(TAG, "[AutoTest], onLongClick");
        if (mListener != null) {
            mListener.onShutterButtonLongPressed(this);
            return true;
        }
        return false;
    }

    @Override
    protected void updateStateAfterAnimation() {
        // refreshDrawableState re-runs drawableStateChanged, so the pressed-state callbacks see
        // the current state.
        refreshDrawableState();
        postInvalidate();
    }

    /**
     * performClick checks this flag to drop taps while it is set.
     */
    public void setVolumeKeyDown(boolean keyDown) {
        this.mVolumeKeyDown = keyDown;
    }

    public boolean isVolumeKeyDown() {
        return mVolumeKeyDown;
    }

    public void setVolumeShutter(boolean isVolumeShutter) {
        this.isVolumeShutter = isVolumeShutter;
    }

    public boolean isVolumeShutter() {
        return isVolumeShutter;
    }
}
