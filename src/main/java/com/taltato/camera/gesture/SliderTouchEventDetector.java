/*
 * Forwards a touch event to the listener only while exactly one pointer is down; with two or more
 * it returns false without calling the listener.
 */
package com.taltato.camera.gesture;

import android.content.Context;
import android.view.MotionEvent;

public class SliderTouchEventDetector {
    private final Listener mListener;

    public SliderTouchEventDetector(Context context, Listener listener) {
        this.mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return event.getPointerCount() == 1 && this.mListener.onSliderTouchEvent(event);
    }

    public interface Listener {
        boolean onSliderTouchEvent(MotionEvent motionEvent);
    }
}
