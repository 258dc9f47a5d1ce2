/*
 * Keeps current, start and target angles, each in 0..359. setOrientation either jumps to the
 * target or records the start angle, start time, direction and end time. onDraw then moves the
 * current angle by elapsed time and invalidates itself each frame until the end time passes. At
 * that point it snaps to the target and calls updateStateAfterAnimation. The canvas is turned by
 * the negative of the current angle about the padded content centre before ImageView draws.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * An ImageView whose drawable follows the device orientation, turning towards it at a fixed speed
 * when animated. The drawable turns inside the view; the view's bounds stay.
 */
public class RotateImageView extends ImageView implements Rotatable {
    private static final int ANIMATION_SPEED = 270; // degrees per second

    private int mCurrentDegree = 0;
    private int mStartDegree = 0;
    private int mTargetDegree = 0;
    private boolean mClockwise = false;
    private boolean mEnableAnimation = true;
    private long mAnimationStartTime = 0;
    private long mAnimationEndTime = 0;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected int getCurrentDegree() {
        return mCurrentDegree;
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        mEnableAnimation = animation;
        // Folds any integer into 0..359, for example -90 becomes 270 and 450 becomes 90.
        degree = degree >= 0 ? degree % 360 : degree % 360 + 360;
        // A repeated target returns here, but mEnableAnimation has already taken the new value.
        if (degree == mTargetDegree) {
            return;
        }
        mTargetDegree = degree;
        if (mEnableAnimation) {
            mStartDegree = mCurrentDegree;
            mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();
            int diff = mTargetDegree - mCurrentDegree;
            diff = diff >= 0 ? diff : 360 + diff; // 0..359
            // Turns the shorter way.
            diff = diff > 180 ? diff - 360 : diff;
            // Example: from 0 to 270 the diff is 270, which becomes -90. The drawable turns
            // counterclockwise 90 degrees over 90*1000/270 = 333 ms.
            mClockwise = diff >= 0;
            mAnimationEndTime = mAnimationStartTime + Math.abs(diff) * 1000L / ANIMATION_SPEED;
        } else {
            mCurrentDegree = mTargetDegree;
            // Without animation, subclasses hear of the new angle at once.
            updateStateAfterAnimation();
        }
        invalidate();
    }

    /**
     * Runs when the drawable has reached its target orientation.
     */
    protected void updateStateAfterAnimation() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        Rect bounds = drawable.getBounds();
        int w = bounds.right - bounds.left;
        int h = bounds.bottom - bounds.top;
        if (w == 0 || h == 0) {
            return;
        }
        if (mCurrentDegree != mTargetDegree) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < mAnimationEndTime) {
                int deltaTime = (int) (time - mAnimationStartTime);
                // Example: start 0, clockwise, 200 ms elapsed gives 0 + 270*200/1000 = 54 degrees.
                // Integer division drops the fraction.
                int degree = mStartDegree + ANIMATION_SPEED * (mClockwise ? deltaTime : -deltaTime) / 1000;
                mCurrentDegree = degree >= 0 ? degree % 360 : degree % 360 + 360;
                // Asking for another frame keeps the turn going until the end time.
                invalidate();
            } else {
                // Once the end time has passed, the angle is set exactly to the target, so
                // truncation in the step above never leaves it short.
                mCurrentDegree = mTargetDegree;
                updateStateAfterAnimation();
            }
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        int width = getWidth() - left - right;
        int height = getHeight() - top - bottom;
        // Restoring to the count taken on entry undoes the translate and rotate below in one step.
        int saveCount = canvas.getSaveCount();
        canvas.save();
        // Translate to the centre, rotate, then translate back, so the turn is about the centre of
        // the area inside the padding.
        canvas.translate(left + width / 2f, top + height / 2f);
        canvas.rotate(-mCurrentDegree);
        canvas.translate(-left - width / 2f, -top - height / 2f);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
