package com.taltato.camera.ui.glui.animation;

import android.graphics.Rect;

import com.taltato.camera.ui.glui.GLView;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.GaussianBlurEffect;
import com.taltato.common.glcontext.glrender.RawTexture;

/**
 * Blurs a view's drawing, the blur step moving between two levels. The view draws into an
 * offscreen texture of the preview rect; a vertical and a horizontal Gaussian pass then draw it back
 * blurred. Level 0 draws the view as it is.
 */
public class BlurAnimation extends CanvasAnimation {
    private final GLView mView;
    private final Rect mPreviewRect = new Rect();
    private RawTexture mSceneTexture;
    private RawTexture mPassTexture;
    private GaussianBlurEffect mEffect;
    private float mFromLevel;
    private float mToLevel;
    private float mCurrentLevel;
    private boolean mRenderTargetBegun;
    private volatile boolean mReleasePending;

    public BlurAnimation(GLView view) {
        mView = view;
    }

    public void setAnimDuration(int duration) {
        setDuration(duration);
    }

    public void setBlurLevel(int from, int to) {
        mFromLevel = from;
        mToLevel = to;
        mCurrentLevel = from;
    }

    /**
     * Sets the blur to its start level for the first frame.
     */
    public void startToBlur() {
        mCurrentLevel = mFromLevel;
    }

    public void setPreviewRect(Rect rect) {
        if (rect == null || rect.equals(mPreviewRect)) {
            return;
        }
        mPreviewRect.set(rect);
        // The textures belong to the render thread, which releases them at its next apply().
        mReleasePending = true;
    }

    public float getCurrentLevel() {
        return mCurrentLevel;
    }

    @Override
    protected void onCalculate(float progress) {
        mCurrentLevel = mFromLevel + (mToLevel - mFromLevel) * progress;
    }

    @Override
    public void apply(GLCanvas canvas) {
        mRenderTargetBegun = false;
        if (mReleasePending) {
            mReleasePending = false;
            releaseTextures();
        }
        int w = mPreviewRect.isEmpty() ? mView.getWidth() : mPreviewRect.width();
        int h = mPreviewRect.isEmpty() ? mView.getHeight() : mPreviewRect.height();
        if (mCurrentLevel < 1f || w <= 0 || h <= 0) {
            return;
        }
        if (mSceneTexture == null) {
            mSceneTexture = new RawTexture(w, h, true);
            mPassTexture = new RawTexture(w, h, true);
            if (mEffect != null) {
                mEffect.recycle();
            }
            mEffect = new GaussianBlurEffect();
        }
        canvas.beginRenderTarget(mSceneTexture);
        canvas.translate(-mPreviewRect.left, -mPreviewRect.top);
        mRenderTargetBegun = true;
    }

    @Override
    public void onRendered(GLCanvas canvas) {
        if (!mRenderTargetBegun) {
            return;
        }
        mRenderTargetBegun = false;
        canvas.endRenderTarget();
        if (mSceneTexture == null || mPassTexture == null) {
            return; // released by another thread since apply()
        }
        int step = Math.round(mCurrentLevel);
        canvas.beginRenderTarget(mPassTexture);
        mEffect.setBlurStep(step);
        mEffect.setVertical(true);
        mSceneTexture.setEffect(mEffect);
        mSceneTexture.draw(canvas, 0, 0);
        mSceneTexture.setEffect(null);
        canvas.endRenderTarget();

        mEffect.setBlurStep(step);
        mEffect.setVertical(false);
        mPassTexture.setEffect(mEffect);
        mPassTexture.draw(canvas, mPreviewRect.left, mPreviewRect.top,
                mPassTexture.getWidth(), mPassTexture.getHeight());
        mPassTexture.setEffect(null);
    }

    private void releaseTextures() {
        if (mSceneTexture != null) {
            mSceneTexture.recycle();
            mSceneTexture = null;
        }
        if (mPassTexture != null) {
            mPassTexture.recycle();
            mPassTexture = null;
        }
    }

    public void destroy() {
        releaseTextures();
        if (mEffect != null) {
            mEffect.recycle();
            mEffect = null;
        }
    }
}
