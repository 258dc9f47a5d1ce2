/*
 * Draws short GL transition effects over the camera preview: a dimmed frame after capture, a
 * flipping blurred frame when the camera switches, and a growing blur when the mode switches. A
 * caller picks a type with addAnimator, and the inner factory builds the matching RenderAnimator.
 * prepareAnimator renders the current preview into offscreen textures and blurs it, start stamps
 * the start time, and advance is called each frame to draw one step and return the animator's
 * state. animationStateAdvance moves an animator from its first phase into its fade phase. Once
 * apply returns STATE_IDLE the animator is dropped and the type reset to ANIMATOR_NONE. The blur
 * textures and effects belong to the outer object, are shared by the inner animators, and are
 * released in onDestroy.
 */
package com.taltato.camera.ui.glui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES30;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.taltato.camera.filter.Effects;
import com.taltato.camera.filter.MorphoFilterRender;
import com.taltato.common.glcontext.glrender.FastBlurEffect;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.glcontext.glrender.GaussianBlurEffect;
import com.taltato.common.glcontext.glrender.RawTexture;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds at most one animator at a time: addAnimator replaces it, and advance drops it once it
 * reports idle.
 */
public class GLPreviewAnimator {
    private static final String TAG = "GLPreviewAnimator";
    /**
     * Type codes passed to addAnimator. The factory maps 1, 2 and 3 to the capture, camera switch
     * and fast-blur mode animators; any other value, including ANIMATOR_NONE, yields no animator.
     */
    public static final int ANIMATOR_NONE = 0;
    public static final int ANIMATOR_CAPTURE = 1;
    public static final int ANIMATOR_SWITCH_CAMERA = 2;
    public static final int ANIMATOR_SWITCH_MODE = 3;
    /**
     * Read and written through the lock-guarded getter and setter, and reset to ANIMATOR_NONE when
     * the current animator reports idle.
     */
    private int mAnimatorType = ANIMATOR_NONE;
    /**
     * Current animator, or null when none is active. prepareAnimator, start, advance and
     * isFadingOut dereference it without a check, so addAnimator must have produced one before
     * they are called.
     */
    private RenderAnimator mRenderAnimator;
    /**
     * Size in pixels of previewTexture, auxiliaryGaussianTexture and blurTexture. The Gaussian
     * path captures the preview at 256x256 and blurs it at that size before it is stretched to the
     * preview bounds.
     */
    private int width = 256;
    private int height = 256;
    private RawTexture previewTexture;
    /**
     * Filter applied to the captured frame before blurring. Only values above zero trigger the
     * filter pass, so the default -1 and 0 skip it.
     */
    private int mFilterId = -1;
    private GaussianBlurEffect gaussianBlur;
    private RawTexture auxiliaryGaussianTexture;
    private RawTexture blurTexture;
    private Lock mAnimatorTypeLock = new ReentrantLock();
    /**
     * The mode-switch fade-outs keep drawing past their duration until this is true, so the
     * blurred frame stays up until a live preview frame can replace it.
     */
    private boolean mIsFirstPreviewArrive = false;
    private RenderAnimatorFactory mRenderAnimatorFactory = new RenderAnimatorFactory();
    /**
     * Set by setPreviewFrameLayoutSize. mGLViewHeight is where the bottom black bar ends in the
     * mode-switch animators.
     */
    private int mGLViewWidth;
    private int mGLViewHeight;

    /**
     * Fast blur state for ModeFastBlurAnimator. Each blur step draws mFastBlurTexture2 through the
     * effect into mFastBlurTexture1, then back into mFastBlurTexture2, so texture2 always holds
     * the latest result.
     */
    private FastBlurEffect mFastBlurEffect;
    private RawTexture mFastBlurTexture1;
    private RawTexture mFastBlurTexture2;
    public boolean isFirstPreviewArrive() {
        return mIsFirstPreviewArrive;
    }

    public void setFirstPreviewArrive(boolean firstPreviewArrive) {
        LogUtil.d(TAG, "setFirstPreviewArrive firstPreviewArrive:" + firstPreviewArrive);
        mIsFirstPreviewArrive = firstPreviewArrive;
    }

    /**
     * Allocates every offscreen texture and effect up front, so each prepare renders into existing
     * textures instead of creating new ones. They live until onDestroy recycles them.
     */
    public GLPreviewAnimator(){
        previewTexture = new RawTexture(width, height, true);
        gaussianBlur = new GaussianBlurEffect();
        mFastBlurEffect = new FastBlurEffect();
        auxiliaryGaussianTexture = new RawTexture(width, height, true);
        blurTexture = new RawTexture(width, height, true);
        mFastBlurTexture1 = new RawTexture(512,512, true);
        mFastBlurTexture2 = new RawTexture(512,512, true);

    }
    public void setFilterId(int filterId) {
        LogUtil.d(TAG,"setFilterId:" + filterId);
        mFilterId = filterId;
    }
    public void setPreviewFrameLayoutSize(int glViewWidth, int glViewHeight) {
        mGLViewWidth = glViewWidth;
        mGLViewHeight = glViewHeight;
    }

    /**
     * Draws the current preview frame into the given rectangle. The animators call it with mode 0
     * to capture the frame into an offscreen texture.
     */
    public interface Renderer {
        void render (GLCanvas canvas, int x, int y, int w, int h, int mode);
    }

    public int getAnimatorType() {
        mAnimatorTypeLock.lock();
        try {
            return mAnimatorType;
        } finally {
            mAnimatorTypeLock.unlock();
        }
    }

    private void setAnimatorType(int animator) {
        mAnimatorTypeLock.lock();
        try {
            mAnimatorType = animator;
        } finally {
            mAnimatorTypeLock.unlock();
        }
    }

    /**
     * Replaces any current animator without stopping it. An unknown type leaves mRenderAnimator
     * null, so hasAnimator returns false.
     */
    public void addAnimator(int anim) {
        setAnimatorType(anim);
        mRenderAnimator = mRenderAnimatorFactory.create(mAnimatorType);
    }

    /**
     * Prepare animation data when all preparation work is done, start() method should be
     * called immediately;
     *
     * @param canvas The canvas for drawing.
     * @param x The x offset of preview frame.
     * @param y The y offset of preview frame.
     * @param w The width of preview frame.
     * @param h The height of preview frame.
     * @param renderer The renderer for preview frame.
     * @param para An ambiguous parameter bag to animator, used to transfer animation related
     *             preparation data, see each sub-class for detail.
     */
    public void prepareAnimator(GLCanvas canvas, int x, int y, int w, int h,
                                Renderer renderer, int... para) {
        // Forwards the varargs unchanged. The base prepare ignores them, CameraSwitchAnimator
        // reads angles and old bounds, and ModeFastBlurAnimator reads para[0] and para[1].
        mRenderAnimator.prepare(canvas, x, y, w, h, renderer, para);
    }

    /**
     * Unlike isRunning, this is true right after addAnimator, before start has stamped a time.
     */
    public boolean hasAnimator() {
        return mRenderAnimator != null;
    }

    public boolean isRunning() {
        return mRenderAnimator != null && mRenderAnimator.isRunning();
    }

    /**
     * Start the animator.
     */
    public void start() {
        // After this, isRunning stays true until the animator's apply clears mStartTime.
        mRenderAnimator.start();
    }

    public int advance(GLCanvas canvas, int x, int y, int w, int h, CameraPreviewRender previewRender) {
        // Draws one frame and returns the state code, for example 2 while the capture dimming
        // lasts. On STATE_IDLE the animator is discarded, so the next advance would need a new
        // addAnimator first.
        int ret = mRenderAnimator.apply(canvas, x, y, w, h, previewRender);
        if (ret == RenderAnimator.STATE_IDLE) {
            mRenderAnimator = null;
            setAnimatorType(ANIMATOR_NONE);
        }
        return ret;
    }

    /**
     * Moves the current animator, if any, to its next state.
     *
     * @param canvas The canvas for drawing;
     * @param x The x offset of preview frame.
     * @param y The y offset of preview frame.
     * @param w The width of preview frame.
     * @param h The height of preview frame.
     */
    public void animationStateAdvance(GLCanvas canvas, int x, int y, int w, int h) {
        // The camera switch and both mode animators override stateAdvance. The capture animator
        // inherits the empty base version, so this call does nothing during a capture.
        if (mRenderAnimator != null) {
            mRenderAnimator.stateAdvance(canvas, x, y, w, h);
        }
    }

    public void onDestroy() {
        // Each resource is recycled once and then nulled, so a second call does nothing.
        // Afterwards the animators that draw into these textures cannot run.
        if (previewTexture != null) {
            previewTexture.recycle();
            previewTexture = null;
        }
        if (gaussianBlur != null) {
            gaussianBlur.recycle();
            gaussianBlur = null;
        }
        if (auxiliaryGaussianTexture != null) {
            auxiliaryGaussianTexture.recycle();
            auxiliaryGaussianTexture = null;
        }
        if (blurTexture != null) {
            blurTexture.recycle();
            blurTexture = null;
        }
        if (mFastBlurEffect != null) {
            mFastBlurEffect.recycle();
            mFastBlurEffect = null;
        }
        if (mFastBlurTexture1 != null) {
            mFastBlurTexture1.recycle();
            mFastBlurTexture1 = null;
        }
        if (mFastBlurTexture2 != null) {
            mFastBlurTexture2.recycle();
            mFastBlurTexture2 = null;
        }
    }

    /**
     * This method renders blurred preview into {@link #blurTexture}
     * @param canvas canvas
     * @param width width
     * @param height height
     * @param blurRadius blurRadius
     * @param renderer renderer
     */
    private void renderGaussianBlurTexture(GLCanvas canvas, int width, int height, float blurRadius,
                                           boolean rotation, Renderer renderer) {
        if (LogUtil.isLoggable(Log.VERBOSE)) {
            LogUtil.v(TAG, "render gaussian blur texture, start, width = " + width
                    + ", height = " + height + ", mFilterId = " + mFilterId);
        }
        // Alpha is saved and forced to 1 so the captured frame is opaque, then restored at the
        // end. Without this, a caller's fade alpha would be baked into the texture.
        float alpha = canvas.getAlpha();
        canvas.setAlpha(1);
        previewTexture.setIsFlippedVertically(false);
        canvas.beginRenderTarget(previewTexture);
        // The renderer fills previewTexture at its own 256x256 size; the width and height
        // arguments are only logged.
        renderer.render(canvas, 0, 0, previewTexture.getWidth(), previewTexture.getHeight(),0);
        canvas.endRenderTarget();
        if (mFilterId > 0) {
            /*切换模式滤镜处理*/
            canvas.beginRenderTarget(previewTexture);
            // A new filter renderer is created, bound to previewTexture, drawn with mFilterId and
            // torn down on each call, so no filter GL state carries over between animations.
            MorphoFilterRender morphoFilterRender = new MorphoFilterRender();
            morphoFilterRender.init();
            morphoFilterRender.initTexture(previewTexture.getId(), previewTexture.getWidth(), previewTexture.getHeight());
            morphoFilterRender.onDraw(mFilterId, -1);
            morphoFilterRender.unInit();
            canvas.endRenderTarget();
        }
        // Separable Gaussian blur in two passes with the same step: the vertical pass goes from
        // previewTexture into auxiliaryGaussianTexture, and the horizontal pass from there into
        // blurTexture. The effect is cleared from each source after its draw, so later plain draws
        // of that texture are unblurred.
        canvas.beginRenderTarget(auxiliaryGaussianTexture);
        gaussianBlur.setBlurStep(blurRadius);
        gaussianBlur.setVertical(true);
        previewTexture.setEffect(gaussianBlur);
        previewTexture.draw(canvas, 0, 0, auxiliaryGaussianTexture.getWidth(), auxiliaryGaussianTexture.getHeight());
        previewTexture.setEffect(null);
        canvas.endRenderTarget();

        canvas.beginRenderTarget(blurTexture);
        gaussianBlur.setBlurStep(blurRadius);
        gaussianBlur.setVertical(false);
        auxiliaryGaussianTexture.setEffect(gaussianBlur);
        auxiliaryGaussianTexture.draw(canvas, 0, 0, blurTexture.getWidth(), blurTexture.getHeight());
        auxiliaryGaussianTexture.setEffect(null);
        canvas.endRenderTarget();
        canvas.setAlpha(alpha);

        LogUtil.v(TAG, "render mode blur texture, end, blur texture = " + blurTexture);
    }

    public boolean isFadingOut() {
        return mRenderAnimator.isFadingOut();
    }
    private class RenderAnimatorFactory {
        /**
         * The parameter shadows the outer field of the same name. addAnimator passes that field
         * just after setting it, so the result matches the type stored.
         */
        private RenderAnimator create(int mAnimatorType) {
            switch (mAnimatorType) {
                case ANIMATOR_CAPTURE:
                    return new CaptureRenderAnimator();
                case ANIMATOR_SWITCH_CAMERA:
                    return new CameraSwitchAnimator();
                case ANIMATOR_SWITCH_MODE:
                    return new ModeFastBlurAnimator();
                default:
                    LogUtil.w(TAG, "RenderAnimatorFactory.create anim = " + mAnimatorType);
                    return null;
            }
        }
    }

    /**
     * An animator runs while mStartTime is positive. Subclasses end it by setting mStartTime to 0,
     * which makes their apply return STATE_IDLE.
     */
    public abstract class RenderAnimator {
        /**
         * Shared states: 1 means finished and 4 holds the blurred frame. Each subclass adds its
         * own codes 2 and 3, so those values only mean something within one animator class.
         */
        protected static final int STATE_IDLE = 1;
        protected static final int STATE_HOLD_ON = 4;
        protected Interpolator mInterpolator;
        /**
         * Written by start, stateAdvance and apply. Being volatile, a write is visible to any
         * thread that calls isRunning.
         */
        protected volatile long mStartTime;

        protected RenderAnimator() {
            mInterpolator = new FastOutSlowInInterpolator();
        }

        protected void prepare(GLCanvas canvas, int x, int y, int w, int h,
                               Renderer renderer, int... para) {

        }

        protected void start() {
            mStartTime = SystemClock.uptimeMillis();
        }

        protected boolean isRunning() {
            return mStartTime > 0;
        }

        protected abstract int apply(GLCanvas canvas, int x, int y, int w, int h,
                                     CameraPreviewRender previewRender);

        protected void stateAdvance(GLCanvas canvas, int x, int y, int w, int h) {}

        protected boolean isFadingOut(){
            return false;
        }
    }

    private class CaptureRenderAnimator extends RenderAnimator {

        private static final int DURATION_BLACK = 100;
        private static final int STATE_CAPTURE = 2;

        @Override
        protected int apply(GLCanvas canvas, int x, int y, int w, int h,
                            CameraPreviewRender previewRender) {
            LogUtil.i(TAG, "CaptureRenderAnimator apply: ");
            long time = SystemClock.uptimeMillis() - mStartTime;

            previewRender.directDraw(canvas, x, y, w, h);
            // Black at alpha 180 of 255 dims the frame by about 70 percent. The rectangle starts
            // one pixel above y and is one pixel taller, so it also covers the row above the
            // frame.
            final int shadowColor = Color.argb(180, 0, 0, 0);
            canvas.fillRect(x, y - 1, w, h + 1, shadowColor);

            // After 100 ms, clearing mStartTime makes isRunning false. The frame drawn at, say,
            // 104 ms is still dimmed, but the call returns STATE_IDLE.
            if (time >= DURATION_BLACK) {
                mStartTime = 0;
            }

            return !isRunning() ? STATE_IDLE : STATE_CAPTURE;
        }
    }

    /**
     * First stage rotates the blurred frame, a second stage moves it from the old preview
     * bounds to the new ones, then it fades out over the live preview.
     */
    private class CameraSwitchAnimator extends RenderAnimator {

        private static final int STATE_ROTATE = 2;
        private static final int STATE_FADE = 3;

        /**
         * Durations in ms: 400 for the flip, 50 for the final fade, and 200 for the bounds move
         * when it only starts after the flip has ended.
         */
        private static final float DURATION_ROTATE = 400;
        private static final float DURATION_FADE = 50;
        private static final float DURATION_FADE_EX = 200;

        private int mAnimatorState = STATE_IDLE;
        private int mFromAngle;
        private int mToAngle;
        /**
         * When mReverse is 1 the flip plays backwards. The mFrom fields hold the preview bounds
         * before the switch and are where the bounds move starts.
         */
        private int mReverse;
        private int mFromX;
        private int mFromY;
        private int mFromW;
        private int mFromH;
        /**
         * Start time and length of the bounds move. Zero means it has not started; it is set on
         * the first frame where h differs from mFromH.
         */
        private long mSecStartTime;
        private float mSecStageDur;

        private CameraSwitchAnimator() {
        }

        @Override
        protected void prepare(GLCanvas canvas, int x, int y, int w, int h, Renderer renderer, int... para) {
            // Blurs the current frame into blurTexture with step 15, so the blurred frame covers
            // the preview during the flip.
            renderGaussianBlurTexture(canvas, w, h, 15f, true, renderer);
            // para[0] and para[1] are the start and end angles in degrees, so at least two values
            // are required.
            mFromAngle = para[0];
            mToAngle = para[1];
            if (para.length >= 3) {
                mReverse = para[2];
                mFromX = para[3];
                mFromY = para[4];
                mFromW = para[5];
                mFromH = para[6];
            }
        }

        @Override
        protected void start() {
            super.start();
            mAnimatorState = STATE_ROTATE;
        }

        @Override
        protected void stateAdvance(GLCanvas canvas, int x, int y, int w, int h) {
            // Restarting mStartTime gives the 50 ms fade its own time base, separate from the
            // flip.
            mStartTime = SystemClock.uptimeMillis();
            mAnimatorState = STATE_FADE;
        }

        @Override
        protected int apply(GLCanvas canvas, int x, int y, int w, int h,
                            CameraPreviewRender previewRender) {
            switch (mAnimatorState) {
                default:
                    LogUtil.w(TAG, "camera switch animator, apply, state = " + mAnimatorState);
                    break;
                case STATE_ROTATE:
                    rotateApply(canvas, x, y, w, h, blurTexture);
                    break;
                case STATE_FADE:
                    fadeApply(canvas, x, y, w, h, blurTexture, previewRender);
                    break;
            }
            // Only fadeApply zeroes mStartTime. Until stateAdvance moves to the fade, the rotate
            // state keeps redrawing, flat once 400 ms have passed.
            if (mStartTime == 0) {
                // The fade has finished
                mAnimatorState = STATE_IDLE;
            }
            return mAnimatorState;
        }

        private void rotateApply(GLCanvas canvas, int x, int y, int w, int h,
                RawTexture texture) {
            float elapse = SystemClock.uptimeMillis() - mStartTime;
            float p = 1f;
            // Within 400 ms, p is the eased flip progress, inverted when mReverse is 1. If the
            // height changes mid-flip, the bounds move gets the remaining flip time: a change
            // first seen at 300 ms gets 400 - 300 = 100 ms.
            if (elapse <= DURATION_ROTATE) {
                p = elapse / DURATION_ROTATE;
                p = Math.min(1, p);
                p = mInterpolator.getInterpolation(p);
                if (mReverse == 1) {
                    p = 1f - p;
                }
                if (h != mFromH && mSecStartTime == 0) {
                    mSecStartTime = SystemClock.uptimeMillis();
                    mSecStageDur = DURATION_ROTATE - elapse;
                }
            } else {
                // A height change first seen after the flip gets the fixed 200 ms move.
                if (h != mFromH && mSecStartTime == 0) {
                    mSecStartTime = SystemClock.uptimeMillis();
                    mSecStageDur = DURATION_FADE_EX;
                }
            }

            // Each edge moves from the old bounds to the current ones by eased progress; for
            // example, height 1000 to 1400 at progress 0.5 gives 1200.
            if (mSecStartTime != 0) {
                float secStageElapse = SystemClock.uptimeMillis() - mSecStartTime;
                float secStageProg = secStageElapse / mSecStageDur;
                secStageProg = mInterpolator.getInterpolation(secStageProg);
                secStageProg = Math.min(1, secStageProg);
                int ax = mFromX;
                int ay = mFromY;
                int aw = mFromW;
                int ah = mFromH;
                int bx = x;
                int by = y;
                int bw = w;
                int bh = h;
                y = (int) (ay + (by - ay) * secStageProg);
                h = (int) (ah + (bh - ah) * secStageProg);
                x = (int) (ax + (bx - ax) * secStageProg);
                w = (int) (aw + (bw - aw) * secStageProg);
            }

            // The pivot is the frame's vertical centre cy, pushed back in z by cy times t, where t
            // peaks at 0.5 mid-flip, so the frame recedes and returns. The angle is the delta mod
            // 360 scaled by p. Past 90 degrees, 180 is added so the frame faces the viewer again:
            // from 0 to 180 at p 0.75 gives 135, drawn as 315.
            if (elapse <= DURATION_ROTATE) {
                float cy = y + h / 2;
                float t = p < 0.5 ? p : 1 - p;
                float cz = cy * t;
                float ar = p * ((mToAngle - mFromAngle + 360) % 360);
                float rot = ar;
                if (ar > 90) {
                    rot += 180;
                }
                canvas.translate(0, cy, -cz);
                canvas.rotate(rot, 1, 0, 0);
                canvas.translate(0, -cy, 0);
            }
            texture.draw(canvas, x, y, w, h);
        }

        private void fadeApply(GLCanvas canvas, int x, int y, int w, int h,
                RawTexture texture, CameraPreviewRender previewRender) {
            // The live preview is drawn first, then the blur on top with alpha 1 - 0.28 p². At 25
            // ms p is 0.5 and alpha 0.93; at 50 ms alpha is 0.72 and the animation ends.
            previewRender.directDraw(canvas, x, y, w, h);
            float time = SystemClock.uptimeMillis() - mStartTime;
            float p = time / DURATION_FADE;
            float a = -0.56f * 0.5f * p * p + 1f;
            canvas.setAlpha(a);
            texture.draw(canvas, x, y, w, h);
            if (time >= DURATION_FADE) {
                mStartTime = 0;
            }
        }

        protected boolean isFadingOut(){
            return mAnimatorState == STATE_FADE;
        }
    }

    /**
     * Shows the gaussian blurred frame between black bars, then fades the bars from the
     * last preview bounds to the new ones.
     */
    private class ModeSwitchAnimator extends RenderAnimator {

        // STATE_IDLE 1, inherit from super
        private static final int STATE_DISPLAY_BLUR = 2;
        private static final int STATE_FADE_OUT = 3;

        public static final int DURATION_FADE_OUT = 400;

        private int mAnimatorState = STATE_IDLE;
        /**
         * Top and height of the preview before the switch, from para[0] and para[1]. The black
         * bars start from these edges.
         */
        int mLastY;
        int mLastHeight;

        private ModeSwitchAnimator() {
        }

        @Override
        protected void prepare(GLCanvas canvas, int x, int y, int w, int h,
                               Renderer renderer, int... para) {
            renderGaussianBlurTexture(canvas, w, h, 15f, true, renderer);
            // last preview frame layout bound
            mLastY = para[0];
            mLastHeight = para[1];
        }

        @Override
        protected void start() {
            super.start();
            mAnimatorState = STATE_DISPLAY_BLUR;
        }

        @Override
        protected void stateAdvance(GLCanvas canvas, int x, int y, int w, int h) {
            mStartTime = SystemClock.uptimeMillis();
            mAnimatorState = STATE_FADE_OUT;
        }

        @Override
        protected int apply(GLCanvas canvas, int x, int y, int w, int h,
                            CameraPreviewRender previewRender) {
            switch (mAnimatorState) {
                default:
                    LogUtil.w(TAG, "mode switch animator, apply, state = " + mAnimatorState);
                    break;
                case STATE_DISPLAY_BLUR:
                    blurInApply(canvas, x, y, w, h, blurTexture);
                    break;
                case STATE_FADE_OUT:
                    blurOutApply(canvas, x, y, w, h, blurTexture, previewRender);
                    break;
            }
            if (mStartTime == 0) {
                mAnimatorState = STATE_IDLE;
            }
            return mAnimatorState;
        }

        /**
         * Show the gaussian blur texture.
         */
        private void blurInApply(GLCanvas canvas, int x, int y, int w, int h,
                                 RawTexture texture) {
            // The blur is drawn over the full screen height, then black bars go above mLastY and
            // below mLastY + mLastHeight down to mGLViewHeight. For example, top 200, height 1000
            // and view 1600 give bars over 0 to 200 and 1200 to 1600.
            texture.draw(canvas, x, 0, w, ContextUtil.sScreenH);
            canvas.fillRect(x, 0, w, mLastY, Color.BLACK);
            int bottomLeft = mLastY + mLastHeight;
            canvas.fillRect(x, bottomLeft, w, mGLViewHeight - bottomLeft, Color.BLACK);
        }

        /**
         * Draws the preview under the blur texture and moves the black bars to the new
         * preview bounds.
         */
        private void blurOutApply(GLCanvas canvas, int x, int y, int w, int h,
                                  RawTexture texture, CameraPreviewRender previewRender) {
            // Progress eased over 400 ms and clamped to 1.
            float time = SystemClock.uptimeMillis() - mStartTime;
            float p = time / DURATION_FADE_OUT;
            p = p > 1.0f ? 1.0f : p;
            p = mInterpolator.getInterpolation(p);
            previewRender.directDraw(canvas, x, y, w, h);
            texture.draw(canvas, 0, 0, w, ContextUtil.sScreenH);
            // If the bounds are unchanged, the bars sit at the current preview. Otherwise each bar
            // edge moves linearly from its old edge to the new one; for example, the top going
            // from 200 to 0 is at 100 when p is 0.5.
            if (y == mLastY && h == mLastHeight) {
                canvas.fillRect(0, 0, w, y, Color.BLACK);
                int bottomLeft = y + h;
                canvas.fillRect(0, bottomLeft, w, mGLViewHeight - bottomLeft, Color.BLACK);
            } else {
                canvas.fillRect(0, 0, w, mLastY + (int) ((y - mLastY) * p), Color.BLACK);
                int bottomLeft = mLastY + mLastHeight;
                int bottomLeft2 = bottomLeft + (int) ((y + h - bottomLeft) * p);
                canvas.fillRect(0, bottomLeft2, w, mGLViewHeight - bottomLeft2, Color.BLACK);
            }

            // Past 400 ms the animator keeps redrawing its last frame until the first preview flag
            // is set.
            if (time >= DURATION_FADE_OUT){
                if(mIsFirstPreviewArrive) {
                    mStartTime = 0;
                }
            }
        }

        protected boolean isFadingOut(){
            return mAnimatorState == STATE_FADE_OUT;
        }
    }

    /**
     * The horizontal center of the blurred frame stays in place while its top and height
     * follow the preview bounds according to the ratio change progress.
     */
    public class ModeFastBlurAnimator extends RenderAnimator {

        // STATE_IDLE 1, inherit from super
        private static final int STATE_FADE_IN = 2;
        private static final int STATE_FADE_OUT = 3;
        private int mAnimatorState = STATE_IDLE;

        /**
         * Durations in ms. measureBlurOutDuration picks one of the three fade-out tiers after
         * scaling against FULL, and DURATION_FADE_IN bounds the blur-in phase.
         */
        public static final int DURATION_FADE_OUT_SHORT = 125;
        public static final int DURATION_FADE_OUT_MID = 225;
        public static final int DURATION_FADE_OUT_LONG = 325;
        public static final int DURATION_FADE_OUT_FULL = 800;
        public static final int DURATION_FADE_OUT_LONGER = 500;
        public static final int DURATION_FADE_IN = 625;

        /**
         * Separate decelerating curve for the bounds move. mRatioStartTime stays -1 until the
         * first frame where h differs from mStartH, and the move lasts 500 ms from then.
         */
        private Interpolator mRatioInterpolator;

        /**
         * Divides the blur step each frame. It starts at 2 and doubles up to 16, so successive
         * passes use 1/2, 1/4, 1/8 and then 1/16 of the start size.
         */
        int mStep;
        private float progress = 0f;
        int mStartX;
        int mStartY;
        int mStartW;
        int mStartH;

        int mLastY;
        int mLastHeight;

        boolean mFreezed;

        private long mRatioStartTime = -1;
        @Override
        protected void prepare(GLCanvas canvas, int x, int y, int w, int h,
                               Renderer renderer, int... para) {
            LogUtil.v(TAG, "render gaussian blur texture, start,x,y=" + x + "," + y
                    + ",wxh=" + w + "x"+h + ", mFilterId = " + mFilterId);

            // The preview bounds at prepare time. They are the fixed start of the bounds animation
            // and the size passed to the blur effect.
            mStartX = x;
            mStartY = y;
            mStartW = w;
            mStartH = h;

            mStep = 2;
            mFreezed = false;
            // Replaces the base FastOutSlowIn curve with a decelerating one for the fade-out. The
            // bounds move decelerates more strongly, with factor 1.5.
            mInterpolator = new DecelerateInterpolator();
            mRatioInterpolator = new DecelerateInterpolator(1.5f);

            // Captures the frame into mFastBlurTexture2 at 512x512 with alpha forced to 1, and
            // restores alpha afterwards.
            float alpha = canvas.getAlpha();
            canvas.setAlpha(1);
            mFastBlurTexture2.setIsFlippedVertically(false);
            canvas.beginRenderTarget(mFastBlurTexture2);
            renderer.render(canvas, 0, 0, mFastBlurTexture2.getWidth(),
                    mFastBlurTexture2.getHeight(), 0);
            canvas.endRenderTarget();
            if (mFilterId > 0) {
                /*切换模式滤镜处理*/
                String filterName = mFilterId < 10_000 ? Effects.EffectNameList[mFilterId] : "autovivid";
                if (!"glass".equals(filterName)) {
                    canvas.beginRenderTarget(mFastBlurTexture2);
                    MorphoFilterRender morphoFilterRender = new MorphoFilterRender();
                    morphoFilterRender.init();
                    morphoFilterRender.initTexture(mFastBlurTexture2.getId(),
                            mFastBlurTexture2.getWidth(), mFastBlurTexture2.getHeight());
                    morphoFilterRender.onDraw(mFilterId, -1);
                    morphoFilterRender.unInit();
                    canvas.endRenderTarget();
                }
            }
            // One pass pair at the full start size, into texture1 and back into texture2, so
            // texture2 already holds a blurred frame before the first apply.
            canvas.beginRenderTarget(mFastBlurTexture1);

            mFastBlurEffect.setStep(mStartW, mStartH, false);
            mFastBlurTexture2.setEffect(mFastBlurEffect);
            mFastBlurTexture2.draw(canvas, 0, 0, mFastBlurTexture1.getWidth(), mFastBlurTexture1.getHeight());
            mFastBlurTexture2.setEffect(null);
            canvas.endRenderTarget();
            canvas.beginRenderTarget(mFastBlurTexture2);
            mFastBlurEffect.setStep(mStartW, mStartH, true);
            mFastBlurTexture1.setEffect(mFastBlurEffect);
            mFastBlurTexture1.draw(canvas, 0, 0, mFastBlurTexture2.getWidth(), mFastBlurTexture2.getHeight());
            mFastBlurTexture1.setEffect(null);
            canvas.endRenderTarget();
            canvas.setAlpha(alpha);
            // At least two values are required here.
            mLastY = para[0];
            mLastHeight = para[1];
        }


        /**
         * Reads a texture back into a JPEG in the cache dir. Element 0 keeps the current
         * framebuffer binding and element 1 a temporary framebuffer with the texture attached. The
         * original binding is restored after readback, so this must run on the thread that owns
         * the GL context.
         */
        public void dumpTexture(int textureId, int width, int height, String label) {
            Bitmap bitmap = Bitmap.createBitmap(width,  height, Bitmap.Config.ARGB_8888);
            int[] storedFrameBuffer = new int[2];
            GLES30.glGetIntegerv(GLES30.GL_FRAMEBUFFER_BINDING, storedFrameBuffer, 0);
            GLES30.glGenFramebuffers(1, storedFrameBuffer, 1);
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, storedFrameBuffer[1]);
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                    GLES30.GL_TEXTURE_2D, textureId, 0);

            // RGBA takes 4 bytes per pixel; for example, 512x512 needs 1048576 bytes.
            ByteBuffer pixels =
                    ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
            GLES30.glReadPixels(0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels);
            // The pixel data is RGBA, not BGRA
            bitmap.copyPixelsFromBuffer(pixels);
            GLES30.glDeleteFramebuffers(1, storedFrameBuffer, 1);
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, storedFrameBuffer[0]);

            // The stream is closed and the bitmap recycled in finally, whether or not compression
            // succeeded.
            FileOutputStream fOut = null;
            File file = new File(ContextUtil.sAppContext.getCacheDir(), "texture_" + label + ".jpeg");
            try {
                fOut = new FileOutputStream(file);
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) {
                    LogUtil.d(TAG, file.getAbsolutePath() + " Successful");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.d(TAG, file.getAbsolutePath() + " Error", e);
            } finally {
                try {
                    if (fOut != null) {
                        fOut.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bitmap.recycle();
            }
        }
        @Override
        protected void start() {
            super.start();
            mStartTime = SystemClock.uptimeMillis();
            // Begins the blur-in phase; mStartTime is the time base for its 625 ms progress.
            mAnimatorState = STATE_FADE_IN;
        }

        @Override
        protected void stateAdvance(GLCanvas canvas, int x, int y, int w, int h) {
            // Restarts the clock for the 125 ms fade of the blur over the live preview, from
            // either the fade-in or the hold state.
            mStartTime = SystemClock.uptimeMillis();
            mAnimatorState = STATE_FADE_OUT;
        }

        @Override
        protected int apply(GLCanvas canvas, int x, int y, int w, int h, CameraPreviewRender previewRender) {
            // States go FADE_IN, then HOLD_ON once progress passes 1, then FADE_OUT after
            // stateAdvance, then IDLE when blurOutApply zeroes mStartTime. HOLD_ON redraws without
            // further blur passes.
            switch (mAnimatorState) {
                default:
                    LogUtil.w(TAG, "mode switch animator, apply, state = " + mAnimatorState);
                    break;
                case STATE_HOLD_ON:
                    blurApply(canvas, x, y, w, h, mFastBlurTexture2);
                    break;
                case STATE_FADE_IN:
                    blurInApply(canvas, x, y, w, h, mFastBlurTexture2);
                    break;
                case STATE_FADE_OUT:
                    blurOutApply(canvas, x, y, w, h, mFastBlurTexture2, previewRender);
                    break;
            }
            if (mStartTime == 0) {
                mAnimatorState = STATE_IDLE;
            }
            return mAnimatorState;
        }

        /**
         * Blurs the texture a bit more on each frame and shows it.
         */
        private void blurInApply(GLCanvas canvas, int x, int y, int w, int h,
                                 RawTexture texture) {
            if (LogUtil.isLoggable(Log.VERBOSE)) {
                LogUtil.v(TAG, "blurInApply: x,y=" + x + "," + y + ", wxh=" + w +"x" + h + ", count=" + mStep);
            }
            float DURATION_FADE_IN_EX = DURATION_FADE_IN;
            progress = (SystemClock.uptimeMillis() - mStartTime) / DURATION_FADE_IN_EX;
            // Each frame runs another pass pair over the already blurred texture2, so the blur
            // accumulates. With mStartW 1080, the horizontal steps go 540, 270, 135, then 67 every
            // later frame.
            canvas.beginRenderTarget(mFastBlurTexture1);
            mFastBlurEffect.setStep(mStartW/mStep, mStartH/mStep, false);
            mFastBlurTexture2.setEffect(mFastBlurEffect);
            mFastBlurTexture2.draw(canvas, 0, 0, mFastBlurTexture1.getWidth(), mFastBlurTexture1.getHeight());
            mFastBlurTexture2.setEffect(null);
            canvas.endRenderTarget();
            canvas.beginRenderTarget(mFastBlurTexture2);
            mFastBlurEffect.setStep(mStartW/mStep,mStartH/mStep, true);
            mFastBlurTexture1.setEffect(mFastBlurEffect);
            mFastBlurTexture1.draw(canvas, 0, 0, mFastBlurTexture2.getWidth(), mFastBlurTexture2.getHeight());
            mFastBlurTexture1.setEffect(null);
            canvas.endRenderTarget();
            drawBlurTexture(canvas, x, y, w, h, texture, checkRatioChangeProgress(h), 1.0f);
            // Once 625 ms have passed, the state moves to HOLD_ON, which stops the extra passes;
            // this frame has already drawn.
            if (progress > 1.0f) {
                progress = 1.0f;
                mAnimatorState = STATE_HOLD_ON;
            }
            if (mStep < 16) {
                mStep = mStep * 2;
            }
        }

        /**
         * Draws the blur texture between the start bounds and the preview bounds at progress
         * {@code p}, with black bars above and below.
         */
        private void drawBlurTexture(GLCanvas canvas, int x, int y, int w, int h,
                                     RawTexture texture, float p, float alpha) {
            // Top and height move from the start bounds toward the current ones by p. If the
            // preview grew, the width scales with height around the centre of the current bounds:
            // w 1080, mStartH 1440 and h2 1920 give width 1440 centred at 540. Otherwise the
            // texture stays at the start bounds and the bars crop it.
            int dy = y - mStartY;
            int dh = h - mStartH;
            if (LogUtil.isLoggable(Log.VERBOSE)) {
                LogUtil.v(TAG, "drawBlurTexture: x,y=" + x + "," + y + ",wxh=" + w
                        +"x" + h + ",p=" + p + ",dh=" + dh + ",p=" + p + ", alpha=" + alpha);
            }
            int y2 = (int) (mStartY + dy * p);
            int h2 = (int) (mStartH + dh * p);
            canvas.setAlpha(alpha);
            if (dh > 0) {
                int w2 = mStartH != 0 ? (w * h2) / mStartH : w;
                texture.draw(canvas, (x + x + w) / 2 - w2 / 2, y2, w2, h2);
            } else {
                texture.draw(canvas, mStartX, mStartY, mStartW, mStartH);
            }
            // Alpha is reset to 1 before the bars are filled, so they stay opaque during the
            // fade-out.
            canvas.setAlpha(1f);
            canvas.fillRect(0, 0, w, y2, Color.BLACK);
            int bottomLeft = y2 + h2;
            canvas.fillRect(0, bottomLeft, w, mGLViewHeight - bottomLeft, Color.BLACK);
        }

        /**
         * Returns 0 until a height change is first seen. After that it returns eased time over 500
         * ms, clamped at 1, and 1 is returned without easing. Once started the clock keeps running
         * even if h returns to mStartH.
         */
        private float checkRatioChangeProgress(int h) {
            int dh = h - mStartH;
            if (mRatioStartTime == -1 && dh != 0) {
                mRatioStartTime = SystemClock.uptimeMillis();
            }
            float RATIO_DURATION = 500f;
            float ratio =  0f;
            if (mRatioStartTime != -1) {
                ratio = (SystemClock.uptimeMillis() - mRatioStartTime) / RATIO_DURATION;
            }
            if (ratio > 1.0f) {
                ratio = 1.0f;
            }
            ratio = ratio != 1.0f ? mRatioInterpolator.getInterpolation(ratio) : ratio;
            return ratio;
        }
        private void blurApply(GLCanvas canvas, int x, int y, int w, int h,
                                 RawTexture texture) {
            if (LogUtil.isLoggable(Log.DEBUG)) {
                LogUtil.d(TAG, "blurApply: x,y=" + x + "," + y + ",wxh=" + w + "x" + h);
            }
            drawBlurTexture(canvas, x, y, w, h, texture, checkRatioChangeProgress(h), 1.0f);
        }


        /**
         * Draws the preview and fades the blur texture out over it.
         *
         * @param canvas canvas
         * @param x x of preview
         * @param y y of preview
         * @param w w of preview
         * @param h h of preview
         * @param texture blur texture
         * @param previewRender renderer
         */
        private void blurOutApply(GLCanvas canvas, int x, int y, int w, int h,
                                  RawTexture texture, CameraPreviewRender previewRender) {
            // Elapsed time is cast to int before dividing by 125 and clamped at 1; for example, 62
            // ms gives 0.496.
            float p = (int)(SystemClock.uptimeMillis() - mStartTime) / 125f;
            p = p > 1.0f ? 1.0f : p;
            float interpolation = mInterpolator.getInterpolation(p);
            float ratio = checkRatioChangeProgress(h);
            int dy = y - mStartY;
            int dh = h - mStartH;

            if (LogUtil.isLoggable(Log.VERBOSE)) {
                LogUtil.v(TAG, "blurOutApply: x,y=" + x + "," + y + ",wxh=" + w + "x" + h + ",p=" + p + ",dh=" + dh);
            }
            int y2 = (int) (mStartY + dy * ratio);
            int h2 = (int) (mStartH + dh * ratio);
            // When the preview shrinks, the live preview is drawn scaled with the moving height
            // around its centre; otherwise it is drawn at its bounds. The blur is then drawn over
            // it with alpha 1 minus eased p, so it is gone at 125 ms.
            if (dh < 0) {
                int w2 = h != 0 ? (w * h2) / h : w;
                previewRender.directDraw(canvas, (x + x + w) / 2 - w2 / 2, y2, w2, h2);
            } else {
                previewRender.directDraw(canvas, x, y, w, h);
            }
            drawBlurTexture(canvas, x, y, w, h, texture, ratio, 1.0f - interpolation);

            // Ends only when the fade is complete, the first preview frame has arrived, and the
            // bounds move has either not started or finished. Otherwise the final frame repeats.
            if (p == 1.0f) {
                if(mIsFirstPreviewArrive && (mRatioStartTime == -1 || ratio == 1.0f)){
                    mStartTime = 0;
                }
            }

        }

        protected boolean isFadingOut() {
            return mAnimatorState == STATE_FADE_OUT;
        }
    }

    public static int measureBlurOutDuration(int dh, int h) {
        // Scales the height change against the 800 ms full duration, then snaps it to a tier:
        // below 225 gives 125, 225 up to 324 gives 225, and anything higher gives 325. For
        // example, dh -300 and h 1200 give 200, so 125. An h of zero throws ArithmeticException.
        int duration = Math.abs(dh) * ModeFastBlurAnimator.DURATION_FADE_OUT_FULL / h;
        int finalDuration = 0;
        if (duration < ModeFastBlurAnimator.DURATION_FADE_OUT_LONG) {
            if (duration < ModeFastBlurAnimator.DURATION_FADE_OUT_MID) {
                finalDuration = ModeFastBlurAnimator.DURATION_FADE_OUT_SHORT;
            } else {
                finalDuration = ModeFastBlurAnimator.DURATION_FADE_OUT_MID;
            }
        } else {
            finalDuration = ModeFastBlurAnimator.DURATION_FADE_OUT_LONG;
        }
        LogUtil.i(TAG, "measureBlurOutDuration: duration=" + duration + ",finalDuration=" + finalDuration);
        return finalDuration;
    }
}
