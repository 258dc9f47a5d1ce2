package com.taltato.camera.ui.glui.animation;

import com.taltato.common.glcontext.glrender.GLCanvas;

/**
 * Fades a view's drawing between two alpha values.
 */
public class AlphaAnimation extends CanvasAnimation {
    private float mStartAlpha;
    private float mEndAlpha;
    private float mCurrentAlpha;

    public AlphaAnimation(float from, float to) {
        setAlpha(from, to);
    }

    public void setAlpha(float from, float to) {
        mStartAlpha = from;
        mEndAlpha = to;
        mCurrentAlpha = from;
    }

    @Override
    protected void onCalculate(float progress) {
        mCurrentAlpha = Math.max(0f, Math.min(1f, mStartAlpha + (mEndAlpha - mStartAlpha) * progress));
    }

    @Override
    public void apply(GLCanvas canvas) {
        canvas.setAlpha(canvas.getAlpha() * mCurrentAlpha);
    }
}
