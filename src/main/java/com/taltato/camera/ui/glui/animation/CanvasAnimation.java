package com.taltato.camera.ui.glui.animation;

import com.taltato.common.glcontext.glrender.GLCanvas;

/**
 * An animation applied to a GLCanvas around a view's drawing. It runs from its start time for its
 * duration; {@link #calculate} moves it to a time and {@link #apply} sets the canvas for the
 * current progress. With keep-last-status it goes on applying its end state once finished.
 */
public abstract class CanvasAnimation {
    private static final long ANIMATION_START = -1;
    private static final long NO_ANIMATION = -2;

    private long mStartTime = NO_ANIMATION;
    protected int mDuration;
    protected boolean mKeepLastStatus;

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setKeepLastStatus(boolean keep) {
        mKeepLastStatus = keep;
    }

    public boolean isKeepLastStatus() {
        return mKeepLastStatus;
    }

    public void start() {
        mStartTime = ANIMATION_START;
    }

    public void setStartTime(long time) {
        mStartTime = time;
    }

    /**
     * Moves the animation to the given time; returns true while it still runs.
     */
    public boolean calculate(long currentTimeMillis) {
        if (mStartTime == NO_ANIMATION) {
            return false;
        }
        if (mStartTime == ANIMATION_START) {
            mStartTime = currentTimeMillis;
        }
        int elapse = (int) (currentTimeMillis - mStartTime);
        float x = mDuration <= 0 ? 1f : Math.max(0f, Math.min(1f, (float) elapse / mDuration));
        onCalculate(x);
        if (elapse >= mDuration) {
            mStartTime = NO_ANIMATION;
        }
        return mStartTime != NO_ANIMATION;
    }

    /**
     * -1 saves the whole canvas state (matrix and alpha).
     */
    public int getCanvasSaveFlags() {
        return -1;
    }

    /**
     * Sets the state for the progress, 0 at the start and 1 at the end.
     */
    protected abstract void onCalculate(float progress);

    /**
     * Sets the canvas before the view draws.
     */
    public abstract void apply(GLCanvas canvas);

    /**
     * Runs after the view has drawn, before the canvas is restored.
     */
    public void onRendered(GLCanvas canvas) {
    }
}
