package com.taltato.camera.ui.glui.animation;

import com.taltato.common.glcontext.glrender.GLCanvas;

/**
 * Turns a view's drawing about a pivot from one angle to another (degrees about the z axis).
 */
public class RotateAnimation extends CanvasAnimation {
    private float mFromDegree;
    private float mToDegree;
    private float mCurrentDegree;
    private int mPivotX;
    private int mPivotY;

    public RotateAnimation(int from, int to, int duration) {
        mFromDegree = from;
        mToDegree = to;
        mCurrentDegree = from;
        setDuration(duration);
    }

    public void setRotate(float from, float to, int duration, int pivotX, int pivotY) {
        mFromDegree = from;
        mToDegree = to;
        mCurrentDegree = from;
        mPivotX = pivotX;
        mPivotY = pivotY;
        setDuration(duration);
    }

    @Override
    public int getCanvasSaveFlags() {
        return GLCanvas.SAVE_FLAG_MATRIX;
    }

    @Override
    protected void onCalculate(float progress) {
        mCurrentDegree = mFromDegree + (mToDegree - mFromDegree) * progress;
    }

    @Override
    public void apply(GLCanvas canvas) {
        canvas.translate(mPivotX, mPivotY);
        canvas.rotate(mCurrentDegree, 0, 0, 1);
        canvas.translate(-mPivotX, -mPivotY);
    }
}
