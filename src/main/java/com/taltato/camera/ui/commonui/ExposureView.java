package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The EV bar beside the focus ring: a vertical line with a sun-shaped thumb. Scrolling moves the
 * thumb; each move reports the bar length as the maximum, 0 as the minimum and the thumb position
 * (counted from the bottom) to the listener, which maps it onto the exposure compensation range.
 * After a timer without use the bar dims.
 */
public class ExposureView extends View implements FocusMeterView.IExposureUIInterface, Rotatable {
    private static final long DIM_DELAY_MS = 3000;
    private static final float DIM_ALPHA = 0.5f;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IOutputListener mListener;
    private boolean mShowing;
    private boolean mChanging;
    private float mPosition = -1f; // from the bottom of the bar, -1 until laid out
    private int mOrientation;
    private final Runnable mDimRunnable = () -> setAlpha(DIM_ALPHA);

    public ExposureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setColor(0xFFFFFFFF);
        mLinePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        mThumbPaint.setColor(0xFFFFC107);
        mThumbPaint.setStyle(Paint.Style.FILL);
        setVisibility(GONE);
    }

    public void setOutputListener(IOutputListener listener) {
        mListener = listener;
    }

    private int getBarLength() {
        return mOrientation % 180 == 0 ? getHeight() : getWidth();
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        mOrientation = degree >= 0 ? degree % 360 : degree % 360 + 360;
        invalidate();
    }

    @Override
    public void onUp() {
        if (mChanging) {
            mChanging = false;
            if (mListener != null) {
                mListener.onEvChangeEnd();
            }
        }
    }

    @Override
    public void show() {
        mShowing = true;
        setAlpha(1f);
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    public void reset() {
        mPosition = -1f;
        mChanging = false;
        invalidate();
    }

    @Override
    public void clear() {
        removeCallbacks(mDimRunnable);
        boolean wasShowing = mShowing;
        mShowing = false;
        mChanging = false;
        setVisibility(GONE);
        if (wasShowing && mListener != null) {
            mListener.onExposureViewClear();
        }
    }

    @Override
    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Takes the scroll distances of the gesture (positive when the finger moves up or left) and
     * the size of the area the gesture runs on.
     */
    @Override
    public boolean onScroll(float distanceX, float distanceY, int width, int height) {
        int length = getBarLength();
        if (!mShowing || length <= 0) {
            return false;
        }
        float delta;
        switch (mOrientation) {
            case 90:
                delta = distanceX;
                break;
            case 180:
                delta = -distanceY;
                break;
            case 270:
                delta = -distanceX;
                break;
            default:
                delta = distanceY;
                break;
        }
        int area = mOrientation % 180 == 0 ? height : width;
        float scale = area > 0 ? (float) length * 2 / area : 1f;
        if (mPosition < 0) {
            mPosition = length / 2f;
        }
        mPosition = Math.max(0f, Math.min(length, mPosition + delta * scale));
        removeCallbacks(mDimRunnable);
        setAlpha(1f);
        if (mListener != null) {
            if (!mChanging) {
                mChanging = true;
                mListener.onEvChangeStart();
            }
            mListener.onEvChange(length, 0, Math.round(mPosition));
        }
        invalidate();
        return true;
    }

    @Override
    public void onTimerStart() {
        removeCallbacks(mDimRunnable);
        postDelayed(mDimRunnable, DIM_DELAY_MS);
    }

    @Override
    public void onTimerEnd() {
        removeCallbacks(mDimRunnable);
        setAlpha(1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int length = getBarLength();
        if (length <= 0) {
            return;
        }
        float pos = mPosition < 0 ? length / 2f : mPosition;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.save();
        canvas.rotate(-mOrientation, cx, cy);
        // In the turned frame the bar runs vertically through the centre.
        float half = length / 2f;
        float top = cy - half;
        float bottom = cy + half;
        float thumbY = bottom - pos;
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        if (thumbY - radius > top) {
            canvas.drawLine(cx, top, cx, thumbY - radius, mLinePaint);
        }
        if (thumbY + radius < bottom) {
            canvas.drawLine(cx, thumbY + radius, cx, bottom, mLinePaint);
        }
        canvas.drawCircle(cx, thumbY, radius * 0.6f, mThumbPaint);
        canvas.restore();
    }
}
