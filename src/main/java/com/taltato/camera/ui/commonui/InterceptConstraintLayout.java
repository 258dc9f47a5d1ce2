/*
 * Passes touches to the ConstraintLayout's children while reporting downs, ups and downward swipes
 * to an optional TouchListener. dispatchTouchEvent remembers where a finger last went down; a
 * mostly vertical move at least 100 pixels downward calls onVerticalFling and sends the children a
 * cancel instead. A move that drifts no more than 6 pixels sideways is consumed without reaching
 * the children.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public class InterceptConstraintLayout extends ConstraintLayout {

    private float mPointDownX;
    private float mPointDownY;
    private TouchListener mListener;

    public InterceptConstraintLayout(Context context) {
        super(context);
    }

    public InterceptConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTouchListener(TouchListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger going down also resets the origin, read from the first pointer
                // by getX and getY.
                mPointDownY = ev.getY();
                mPointDownX = ev.getX();
                if (mListener != null) mListener.onActionDown();
                break;
            case MotionEvent.ACTION_MOVE:
                float diffX = Math.abs(ev.getX() - mPointDownX);
                float diffY = Math.abs(ev.getY() - mPointDownY);
                // Only downward, mostly vertical moves count. onVerticalFling fires on every such
                // move event, and the event is not passed to the children, which get a cancel instead.
                if (diffY > diffX && ev.getY() - mPointDownY >= 100) {
                    if (mListener != null) mListener.onVerticalFling();
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                if (diffX <= 6) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mPointDownY = -1;
                if (mListener != null) mListener.onActionUp();
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When forceIntercept returns true, events that reach this layout's own onTouchEvent are
        // consumed instead of getting the default handling.
        if (mListener != null && mListener.forceIntercept()) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Every callback has a default, so a listener overrides only what it needs.
     */
    public interface TouchListener {
        default void onVerticalFling() {
        }

        default boolean forceIntercept() {
            return false;
        }

        default void onActionDown() {
        }

        default void onActionUp() {
        }
    }
}
