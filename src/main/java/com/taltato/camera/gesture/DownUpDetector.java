/*
 * Collapses touch actions into one down/up pair. The first down or pointer-down reports onDown.
 * The next up, pointer-up or cancel reports onUp, so lifting one of two fingers already counts as
 * up.
 */
package com.taltato.camera.gesture;

import android.view.MotionEvent;

/** DownUpDetector detects up and down of one or more fingers. */
public class DownUpDetector {
    private DownUpListener mListener;
    /**
     * Whether a down has been reported without a matching up yet.
     */
    private boolean mStillDown;

    public DownUpDetector(DownUpListener listener) {
        mListener = listener;
    }

    /**
     * Repeated states are dropped, so a second finger landing while one is down reports nothing.
     */
    private void setState(boolean isDown, MotionEvent e) {
        if (isDown == mStillDown)
            return;
        mStillDown = isDown;
        if (isDown) {
            mListener.onDown(e);
        } else {
            mListener.onUp(e);
        }
    }

    public void onTouchEvent(MotionEvent e) {
        // Masking strips the pointer index bits so pointer-down and pointer-up match their case
        // labels.
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                setState(true, e);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                setState(false, e);
                break;
        }
    }

    public interface DownUpListener {
        void onDown(MotionEvent e);

        void onUp(MotionEvent e);
    }
}
