/*
 * Draws two shutter animations on one canvas: the countdown animation and the loading animation
 * each get this view as their callback, call update() to trigger invalidate(), and are painted in
 * onDraw. Their start, time and end callbacks pass through this view to one optional AnimListener.
 * Callers start and stop each animation through the public methods, and cancelAllAnim stops
 * whichever ones report that they have started.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.taltato.common.utils.LogUtil;

/**
 * 拍照闪烁动画
 */
public class CaptureAnimView extends View implements CaptureAnimListener {

    private static final String TAG = "CaptureAnimView";

    /**
     * Both animations are created in the constructor and live as long as the view; each receives
     * this view as its callback target.
     */
    private final ShutterTimeLoadingAnim mShutterTimeLoadingAnim;
    private final ShutterLoadingAnim mShutterLoadingAnim;

    public interface AnimListener {
        void onAnimStart();

        void onTimeLoading(String time);

        void onAnimEnd(boolean bStart);
    }

    /**
     * Optional; each callback below checks for null, so events raised before setListener is called
     * are dropped.
     */
    private AnimListener mListener;

    public CaptureAnimView(Context context) {
        this(context, null);
    }

    public CaptureAnimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaptureAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mShutterTimeLoadingAnim = new ShutterTimeLoadingAnim(context, this);
        mShutterLoadingAnim = new ShutterLoadingAnim(context, this);
    }

    public void setListener(AnimListener listener) {
        this.mListener = listener;
    }

    public void startShutterCountDownAnim(long durationMS) {
        LogUtil.d(TAG, "startShutterCountDownAnim: ");
        mShutterTimeLoadingAnim.start(durationMS);
    }

    public void stopShutterCountDownAnim() {
        LogUtil.d(TAG, "stopShutterCountDownAnim: ");
        mShutterTimeLoadingAnim.stop();
    }

    public void startShutterLoadingAnim() {
        LogUtil.d(TAG, "startShutterLoadingAnim: ");
        mShutterLoadingAnim.start();
    }

    public void stopShutterLoadingAnim() {
        LogUtil.d(TAG, "stopShutterLoadingAnim: ");
        mShutterLoadingAnim.stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn in this order, so the loading animation paints over the countdown wherever they
        // overlap.
        mShutterTimeLoadingAnim.draw(canvas);
        mShutterLoadingAnim.draw(canvas);
    }

    @Override
    public void update() {
        // Invalidating schedules onDraw, which redraws both animations, not just the one that
        // asked for the update.
        invalidate();
    }

    @Override
    public void onAnimStart() {
        if (mListener != null) {
            mListener.onAnimStart();
        }
    }

    @Override
    public void onTimeLoading(String timeStr) {
        if (mListener != null) {
            mListener.onTimeLoading(timeStr);
        }
    }

    @Override
    public void onAnimEnd(boolean bStart) {
        if (mListener != null) {
            mListener.onAnimEnd(bStart);
        }
    }

    /**
     * Checks each animation's started flag first, so stop() is skipped on an animation that is
     * idle.
     */
    public void cancelAllAnim() {
        if (mShutterLoadingAnim.isShutterAnimStart()) {
            mShutterLoadingAnim.stop();
        }
        if (mShutterTimeLoadingAnim.isShutterAnimStart()) {
            mShutterTimeLoadingAnim.stop();
        }
    }
}
