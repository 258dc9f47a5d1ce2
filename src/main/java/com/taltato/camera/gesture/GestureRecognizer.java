/*
 * Feeds each touch event to an Android GestureDetector, a ScaleGestureDetector and a
 * DownUpDetector, and forwards their callbacks to one Listener using plain coordinates. Two flags
 * shared by the inner listeners gate gestures: starting a scale blocks scroll and fling until the
 * next down, and an up blocks fling until the next down. The gesture detector sees each event
 * before the down/up detector, so a fling found on the final up is still delivered, while one
 * after an earlier pointer-up is dropped.
 */
package com.taltato.camera.gesture;

import android.content.Context;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class GestureRecognizer
{
    private static final String TAG = "GestureRecognizer";

    public interface Listener
    {
        default void onDown(float x, float y)
        {
        }

        default void onUp()
        {
        }

        boolean onSingleTapUp(float x, float y);

        default boolean onDoubleTap(float x, float y)
        {
            return false;
        }

        boolean onScroll(float dx, float dy, float totalX, float totalY);

        boolean onScaleBegin(ScaleGestureDetector detector);

        boolean onScale(ScaleGestureDetector detector);

        void onScaleEnd(ScaleGestureDetector detector);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        void onLongPress(float x, float y);
    }

    private final Listener mListener;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final DownUpDetector mDownUpDetector;
    /**
     * Set when a scale begins and cleared only on the next reported down, so a pinch is not also
     * delivered as a scroll or fling.
     */
    private boolean mSkipOtherGestureForScaling;

    /**
     * Cleared on each reported up and set again on the next down.
     */
    private boolean mFling = true;

    public GestureRecognizer(Context context, Listener listener)
    {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new MyGestureListener(), null, true);
        mScaleDetector = new ScaleGestureDetector(context, new MyScaleListener());
        mDownUpDetector = new DownUpDetector(new MyDownUpListener());
    }

    public void onTouchEvent(MotionEvent event)
    {
        mGestureDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        mDownUpDetector.onTouchEvent(event);
    }

    /**
     * Skips the down/up detector, so neither flag is reset here: after a scale, scroll and fling
     * stay blocked, and onDown and onUp are never sent.
     */
    public void onTouchSettingPageEvent(MotionEvent event)
    {
        mGestureDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
    }

    public void cancelScale()
    {
        long now = SystemClock.uptimeMillis();
        // A synthetic cancel at time now, sent only to the scale detector, so it ends any scale in
        // progress without touching the other detectors.
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        mScaleDetector.onTouchEvent(cancel);
        cancel.recycle();
    }

    private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            mSkipOtherGestureForScaling = true;
            return mListener.onScaleBegin(detector);
        }

        public boolean onScale(ScaleGestureDetector detector)
        {
            return mListener.onScale(detector);
        }

        public void onScaleEnd(ScaleGestureDetector detector)
        {
            mListener.onScaleEnd(detector);
        }
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return mListener.onSingleTapUp(e.getX(), e.getY());
        }

        @Override
        public boolean onDoubleTap(MotionEvent ev)
        {
            return mListener.onDoubleTap(ev.getX(), ev.getY());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
        {
            // Returning true marks these events handled without reaching the listener.
            if ((e1 == null) || (e2 == null) || mSkipOtherGestureForScaling)
                return true;
            // Totals run from the first event to the current one, while dx is the previous
            // position minus the current one. A finger moving right from x=100 to x=160 gives a
            // totalX of 60 and a negative dx.
            return mListener.onScroll(dx, dy, e2.getX() - e1.getX(), e2.getY() - e1.getY());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy)
        {
            if ((e1 == null) || (e2 == null) || mSkipOtherGestureForScaling || !mFling)
                return true;
            return mListener.onFling(e1, e2, vx, vy);
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            mListener.onLongPress(e.getX(), e.getY());
        }
    }

    private class MyDownUpListener implements DownUpDetector.DownUpListener
    {
        public void onDown(MotionEvent e)
        {
            // A new touch starts with both gates open again.
            mSkipOtherGestureForScaling = false;
            mFling = true;
            mListener.onDown(e.getX(), e.getY());
        }

        public void onUp(MotionEvent e)
        {
            mFling = false;
            mListener.onUp();
        }
    }
}
