/*
 * Vertical zoom slider that draws a track centred in the view, a white segment from the thumb down
 * to the bottom, and a round thumb. Progress runs from 0 to 1 and maps linearly to a scale from 1
 * to MAX_ZOOM. onScroll adds drag distance to the progress, clamps it, reports both values to the
 * listener and redraws. setScale performs the inverse mapping without notifying the listener.
 * onLayout must run before drawing so the track is positioned.
 */
package com.taltato.camera.ui.uinode;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.taltato.camera.R;

public class SingleCamSlider extends View {
    private static final String TAG = "SingleCamSlider";
    /**
     * Defaults to 4 until onMaxZoomRatioInited replaces it.
     */
    public float MAX_ZOOM = 4f;

    protected Paint linePaint = new Paint();
    protected Paint thumbPaint = new Paint();
    protected Paint highLightLinePaint = new Paint();

    protected float startY;
    protected float viewWidth;

    protected String lineOriginColor = "#3DFFFFFF";
    /**
     * The system display density converts dp to pixels.
     */
    protected final float DP = Resources.getSystem().getDisplayMetrics().density;

    protected float mTotalLength;
    protected float mProgress = 0.0f;
    protected int inactiveColor;

    protected OnSliderScrollListener mOnSlideScrollListener;

    public SingleCamSlider(Context context) {
        this(context, null);
    }

    public SingleCamSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleCamSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setAntiAlias(true);
        inactiveColor = Color.parseColor(lineOriginColor);
        linePaint.setColor(inactiveColor);
        linePaint.setStrokeWidth(2 * DP);

        highLightLinePaint.setAntiAlias(true);
        highLightLinePaint.setColor(Color.WHITE);
        highLightLinePaint.setStrokeWidth(2 * DP);

        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setAntiAlias(true);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SingleCamSlider);
        // Reads the first attribute of the styleable as the track length in pixels; with no value
        // the length is 0.
        mTotalLength = ta.getDimensionPixelOffset(0, 0);
        ta.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Moves the origin to the top of the track at the horizontal centre, so the drawing
        // helpers work in track coordinates.
        canvas.translate(viewWidth / 2, startY);
        drawLine(canvas);
        drawThumb(canvas);
        canvas.restore();
    }

    private void drawLine(Canvas canvas) {
        canvas.drawLine(0, 0, 0, mTotalLength, linePaint);
    }

    private void drawThumb(Canvas canvas) {
        // Progress 0 puts the thumb at the bottom and 1 puts it at the top. For example, length
        // 200 and progress 0.25 give y 150, with the highlight drawn from 150 to 200.
        float height = mTotalLength * (1 - mProgress);

        canvas.drawCircle(0, height, DP * 5, thumbPaint);
        canvas.drawLine(0, height, 0, mTotalLength, highLightLinePaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float viewHeight = bottom - top;
        // Centres the track vertically; view height 300 with length 200 gives startY 50.
        startY = (viewHeight - mTotalLength) / 2;
        viewWidth = getMeasuredWidth();
    }

    public boolean onScroll(float e1, float e2, float distanceX, float distanceY) {
        // Only e2 is used, as a distance along the track. For example, 50 over a length of 200
        // adds 0.25 to the progress.
        mProgress += e2 / mTotalLength;
        
        if(mProgress > 1.0f){
            mProgress = 1.0f;
        }else if (mProgress < 0.0f){
            mProgress = 0.0f;
        }

        // For example, progress 0.5 with MAX_ZOOM 4 gives a scale of 2.5.
        float scale = mProgress * (MAX_ZOOM - 1) + 1;

        // A listener must be set before scrolling, because it is called without a null check.
        mOnSlideScrollListener.onSliderProgressChanged(mProgress, scale);
        invalidate();
        return true;
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }


    public void setProgress(float progress) {
        // An unchanged value skips the redraw.
        if (mProgress != progress) {
            mProgress = progress;
            invalidate();
        }
    }

    public void onMaxZoomRatioInited(float maxZoom) {
        // Does not redraw; the new maximum takes effect on the next setScale or onScroll.
        MAX_ZOOM = maxZoom;
    }

    public void setScale(float scale) {
        // Inverse of the mapping in onScroll, so scale 2.5 with MAX_ZOOM 4 gives 0.5. Unlike
        // onScroll, no clamping is applied here.
        float progress = (scale - 1) / (MAX_ZOOM - 1);
        setProgress(progress);
    }

    public OnSliderScrollListener getScrollListener() {
        return mOnSlideScrollListener;
    }

    public void setScrollListener(OnSliderScrollListener listener) {
        mOnSlideScrollListener = listener;
    }

    public float getProgress() {
        return mProgress;
    }

    public interface OnSliderScrollListener {
        public void onSliderProgressChanged(float progress, float scale);
    }
}
