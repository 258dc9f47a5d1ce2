/*
 * A horizontal progress bar view. It either drives a LevelListDrawable foreground by level or,
 * with any other foreground, fills a rectangle from the left edge in the paint color. Progress and
 * max are stored here, and setting either one updates the foreground level and schedules a redraw
 * on the next animation frame.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SimpleLinearProgressBar extends View {

    /**
     * Top of the level range used for full progress, matching the Drawable level maximum.
     */
    private static final int MAX_LEVEL = 10000;

    private Paint mPaint;
    /**
     * Defaults to the level range, so progress given in levels maps one to one.
     */
    private int mMax = MAX_LEVEL;
    private int mProgress;

    public SimpleLinearProgressBar(Context context) {
        super(context);
        mPaint = new Paint();
        configPaintDefaultColor();
    }

    public SimpleLinearProgressBar(@NonNull Context context,
                                   @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        configPaintDefaultColor();
    }

    public SimpleLinearProgressBar(@NonNull Context context,
                                   @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint();
        configPaintDefaultColor();
    }

    public void setProgressColor(int color) {
        // Takes a color resource id rather than a color value and resolves it through the context.
        mPaint.setColor(getContext().getColor(color));
    }

    public void clearProgressColor() {
        configPaintDefaultColor();
    }

    /**
     * Copies a ColorDrawable foreground's color into the paint. With any other foreground the
     * paint keeps its color, so clearProgressColor then leaves a color set by setProgressColor in
     * place.
     */
    private void configPaintDefaultColor() {
        Drawable progressDrawable = getForeground();
        if (progressDrawable instanceof ColorDrawable) {
            mPaint.setColor(((ColorDrawable) progressDrawable).getColor());
        }
    }

    /**
     * Maps progress onto the foreground's level. The product is taken as a long so large progress
     * values don't overflow int; progress 30 of max 120 gives level 2500. mMax must not be 0.
     */
    public void setProgress(int progress) {
        if (mProgress != progress) {
            mProgress = progress;
            Drawable progressDrawable = getForeground();
            if (progressDrawable instanceof LevelListDrawable) {
                progressDrawable.setLevel((int) ((long) mProgress * MAX_LEVEL / mMax));
            }
            postInvalidateOnAnimation();
        }
    }

    public void setMax(int max) {
        if (mMax != max) {
            mMax = max;
            Drawable progressDrawable = getForeground();
            if (progressDrawable instanceof LevelListDrawable) {
                // Uses the same level mapping as setProgress, applying the stored progress against
                // the new max.
                progressDrawable.setLevel((int) ((long) mProgress * MAX_LEVEL / mMax));
            }
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void onDrawForeground(@NonNull Canvas canvas) {
        Drawable foreground = getForeground();
        if (foreground instanceof LevelListDrawable) {
            // What this drawable shows is decided by the level set in setProgress or setMax;
            // mProgress is not read here.
            foreground.draw(canvas);
        } else {
            Rect rect = canvas.getClipBounds();
            // Fills in proportion from the clip's left edge; progress 30 of max 120 over a 400 px
            // clip fills 100 px.
            int endX = rect.left + rect.width() * mProgress / mMax;
            canvas.drawRect(rect.left, rect.top, endX, rect.bottom, mPaint);
        }
    }
}
