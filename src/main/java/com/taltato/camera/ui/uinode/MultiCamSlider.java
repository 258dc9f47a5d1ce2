/*
 * Vertical zoom slider that splits one track into a normal-lens section and a wide-angle section,
 * drawing the line and thumb of the active section and dotting the other. The track length
 * mTotalLength from the superclass is cut into 18 small steps: the top two thirds belong to the
 * normal section and the bottom third to the wide section, with a ring marking the boundary.
 * Scroll gestures move mProgress between 0 and 1 within the active section and report it with a
 * zoom scale, and setScale maps a scale back to progress.
 */
package com.taltato.camera.ui.uinode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.taltato.common.utils.LogUtil;

public class MultiCamSlider extends SingleCamSlider {

    private static final String TAG = "MultiCamSliderView";

    /**
     * Zoom scale reached at full progress in wide-angle mode; normal mode uses MAX_ZOOM from the
     * superclass.
     */
    public static final float WIDE_ANGEL_MAX_ZOOM = 2.5f;

    private Paint dotFillPaint = new Paint();
    private Paint dotStrokePaint = new Paint();
    private Paint dotStrokeInactivePaint = new Paint();
    private float mNormalLength;
    private float mWideLength;

    private boolean mWideAngleCam = false;
    private float dotRadius;
    private float minimumScale,sectionScale;

    public MultiCamSlider(Context context) {
        this(context, null);
    }

    public MultiCamSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiCamSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dotFillPaint.setColor(inactiveColor);
        dotFillPaint.setStyle(Paint.Style.FILL);
        dotFillPaint.setAntiAlias(true);

        dotStrokePaint.setColor(Color.WHITE);
        dotStrokePaint.setStyle(Paint.Style.STROKE);
        dotStrokePaint.setStrokeWidth(DP * 2);
        dotStrokePaint.setAntiAlias(true);

        dotStrokeInactivePaint.setColor(inactiveColor);
        dotStrokeInactivePaint.setStyle(Paint.Style.STROKE);
        dotStrokeInactivePaint.setStrokeWidth(DP * 2);
        dotStrokeInactivePaint.setAntiAlias(true);

        // Computed once here from mTotalLength as it stands after the superclass constructor.
        // Example with mTotalLength 180: minimumScale is 10 and sectionScale is 60, so the wide
        // track is 60 long, the normal track 120, and the boundary ring sits at y = 120.
        minimumScale = mTotalLength/18;
        sectionScale = minimumScale * 6;
        mWideLength = sectionScale;
        mNormalLength = mWideLength*2;
        dotRadius = DP;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The origin moves to the horizontal centre at startY, so every draw call below uses x = 0
        // and y measured down the track.
        canvas.translate(viewWidth / 2f, startY);
        drawLine(canvas);
        drawDot(canvas);
        drawThumb(canvas);
        canvas.restore();
    }

    private void drawLine(Canvas canvas) {
        if (!mWideAngleCam) {
            // Both lines stop DP*3 short of the boundary ring, whose radius is DP*3, so they meet
            // its edge instead of crossing it.
            canvas.drawLine(0, 0, 0, sectionScale*2 - DP*3, linePaint);
        } else {
            canvas.drawLine(0, sectionScale*2+DP*3, 0, sectionScale*3-DP*3, linePaint);
        }
    }

    private void drawDot(Canvas canvas) {
        // The boundary ring is always drawn, and the dots mark the inactive section. Normal mode
        // draws six dots below the ring at minimumScale steps (y 130 to 180 in the example); wide
        // mode draws twelve from the top to just above the ring (y 0 to 110).
        canvas.drawCircle(0, sectionScale*2, DP*3, dotStrokePaint);

        if (!mWideAngleCam) {
            for (int i = 1; i <= 6; i++) {
                canvas.drawCircle(0,(minimumScale*i)+(sectionScale*2), dotRadius, dotFillPaint);
            }
        } else {
            for (int i = 0; i < 12; i++) {
                canvas.drawCircle(0,minimumScale*i, dotRadius, dotFillPaint);
            }
        }
    }

    private void drawThumb(Canvas canvas) {
        float currThumbY;
        if (!mWideAngleCam) {
            // Progress 1 puts the thumb at the top of its section. Normal: y = 120 * (1 - p), so p
            // = 0 sits on the ring and p = 1 at 0. Wide: y = 120 + 60 * (1 - p), running from 180
            // up to the ring. The highlight line joins the thumb to the ring edge.
            currThumbY = mNormalLength * (1-mProgress);
            canvas.drawLine(0, currThumbY, 0, sectionScale*2-DP*3, highLightLinePaint);
        } else {
            currThumbY = mNormalLength + mWideLength * (1-mProgress);
            canvas.drawLine(0, sectionScale*2+DP*3, 0, currThumbY, highLightLinePaint);
        }
        canvas.drawCircle(0, currThumbY, DP * 5, thumbPaint);
    }

    @Override
    public boolean onScroll(float e1, float distanceY, float e2, float currentY) {
        if (mWideAngleCam) {
            // distanceY is divided by the active section's length, so a drag over the full section
            // spans progress 0 to 1. In the example a 30 px drag adds 0.5 in wide mode but only
            // 0.25 in normal mode.
            mProgress += distanceY / mWideLength;
        } else {
            mProgress += distanceY / mNormalLength;
        }
        // Clamped before the scale is computed, so the reported scale stays between 1 and the
        // mode's maximum.
        if (mProgress > 1) {
            mProgress = 1;
        } else if (mProgress < 0) {
            mProgress = 0;
        }

        float scale;
        if (mWideAngleCam) {
            // Linear map: in wide mode p = 0.5 gives 1 + 0.5 * 1.5 = 1.75.
            scale = 1f + mProgress * (WIDE_ANGEL_MAX_ZOOM - 1);
        } else {
            scale = 1f + mProgress * (MAX_ZOOM - 1);
        }

        // Called without a null check, so setScrollListener must have run before scrolls arrive.
        mOnSlideScrollListener.onSliderProgressChanged(mProgress, scale);
        postInvalidate();
        return true;
    }

    @Override
    public void setScrollListener(OnSliderScrollListener listener) {
        mOnSlideScrollListener = listener;
    }

    /**
     * mProgress is kept as it is, so after the redraw the same progress maps to the other
     * section's thumb position and scale range.
     */
    public void setWideAngleCam(boolean wideAngleCam) {
        LogUtil.i(TAG, "setZoomUiStyle: " + wideAngleCam);
        mWideAngleCam = wideAngleCam;
        invalidate();
    }

    @Override
    public float getProgress() {
        return mProgress;
    }

    @Override
    public void setScale(float scale) {
        float currentProgress;
        if (mWideAngleCam) {
            // Inverse of the onScroll mapping: a scale of 1.75 in wide mode gives (1.75 - 1) / 1.5
            // = 0.5, which goes to setProgress without clamping here.
            currentProgress = (scale - 1f) / (WIDE_ANGEL_MAX_ZOOM - 1);
        } else {
            currentProgress = (scale - 1f) / (MAX_ZOOM - 1);
        }
        setProgress(currentProgress);
    }

    public boolean isWideAngleCam() {
        return mWideAngleCam;
    }

}
