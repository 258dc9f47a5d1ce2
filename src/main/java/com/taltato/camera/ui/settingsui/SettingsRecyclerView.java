/*
 * Reports touches that land on empty space in a settings list to a registered listener, while the
 * list's own scrolling and item handling still run. The touch listener set up in the constructor
 * looks for a child under each event. When there is none, it forwards down and up events. It
 * forwards move events only once they drift more than 10 pixels from the recorded down point.
 * mTouchX and mTouchY hold that down point between events.
 */
package com.taltato.camera.ui.settingsui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SettingsRecyclerView extends RecyclerView {

    public static final int SPAN_COUNT_LEVEL1 = 3;

    public static final int SPAN_COUNT_LEVEL2 = 2;

    public static final int SPAN_COUNT_VDF_SETTING = 1;

    /**
     * X of the last ACTION_DOWN on blank space, the origin for the 10-pixel move threshold; reset
     * to 0 on ACTION_UP, as is mTouchY.
     */
    private float mTouchX;

    private float mTouchY;

    private OnTouchBlankPositionListener mTouchBlankPosListener;

    public interface OnTouchBlankPositionListener {

        // touch the blank position of the RecyclerView
        void onTouchBlank(MotionEvent event);
    }

    public SettingsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Tells the RecyclerView that adapter content changes do not change its own size, so it
        // can skip relayout of itself.
        setHasFixedSize(true);

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();

                // findChildViewUnder returns null when (x, y) hits no child, which is what marks
                // the touch as blank; with no listener set nothing is tracked at all.
                View targetView = findChildViewUnder(x, y);
                // if touch this blank position
                if (targetView == null && mTouchBlankPosListener != null) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mTouchX = x;
                            mTouchY = y;

                            mTouchBlankPosListener.onTouchBlank(event);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // if the move exceeds the touch threshold, notify the listener again
                            if (Math.abs(mTouchX - x) > 10 || Math.abs(mTouchY - y) > 10) {
                                mTouchBlankPosListener.onTouchBlank(event);
                            }

                            break;

                        case MotionEvent.ACTION_UP:
                            mTouchX = 0;
                            mTouchY = 0;

                            mTouchBlankPosListener.onTouchBlank(event);
                            break;

                        default:
                            break;
                    }

                }

                // Returning false leaves the event unconsumed, so the list's own scrolling and
                // child clicks still receive it.
                return false;
            }
        });
    }

    /**
     * Passing null turns off blank-touch reporting, because the listener guard then skips all
     * handling.
     */
    public void setTouchBlankPosListener(OnTouchBlankPositionListener listener) {
        mTouchBlankPosListener = listener;
    }

}
