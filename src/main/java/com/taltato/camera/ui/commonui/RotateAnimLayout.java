package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

public class RotateAnimLayout extends FrameLayout implements Rotatable {
    /**
     * Every animated turn takes this many milliseconds, whatever the angle.
     */
    int ANIMATION_TIME = 270;
    private static final int SET_ROTATION = 2;

    // The current degree of rotation of this layout.
    private int mCurrentDegree = 0;
    // The target degree of rotation of this layout.
    private int mTargetDegree = 0;
    // The original degree before animation.
    private int mStartDegree = 0;
    // The time when the animation starts.
    private long mAnimationStartTime = 0;
    // The time when the animation ends.
    private long mAnimationEndTime = 0;
    // The speed of the animation in degrees per second.
    private int mAnimationSpeed = 0;
    // The rotation direction of the animation.
    private boolean mClockwise = false;

    public RotateAnimLayout(Context context) {
        super(context);
    }

    public RotateAnimLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateAnimLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOrientation(int orientation, boolean animation) {
        // Normalises the angle to degrees, e.g. -90 becomes 270 and 450 becomes 90.
        orientation = (orientation >= 0) ? (orientation % 360)
                : (orientation % 360 + 360);
        // Repeating the current target is ignored, even while an animation is running.
        if (orientation == mTargetDegree)
            return;

        mTargetDegree = orientation;
        if (!animation) {
            mCurrentDegree = mTargetDegree;
            setViewRotation(mCurrentDegree);
            return;
        }

        mStartDegree = mCurrentDegree;
        mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();

        // Takes the shortest turn. Example: 270 to 0 gives -270, then 90, so 90 degrees clockwise.
        // 0 to 270 gives 270, then -90, so 90 degrees counter-clockwise. A turn of exactly 180
        // runs counter-clockwise.
        int diff = mTargetDegree - mCurrentDegree;
        diff = (diff >= 0) ? diff : 360 + diff; // make it in range [0, 360).

        // Make it in range [-179, 180]. That's the shorted distance between the
        // two angles
        diff = diff > 180 ? diff - 360 : diff;

        mClockwise = (diff >= 0) && diff != 180;
        // Degrees per second, e.g. 90 * 1000 / 270 = 333.
        mAnimationSpeed = Math.abs(diff) * 1000 / ANIMATION_TIME;
        mAnimationEndTime = mAnimationStartTime + ANIMATION_TIME;
        doAnimation();
    }

    /**
     * Each message computes one frame and queues the next until the end time passes.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_ROTATION: {
                    doAnimation();
                    break;
                }
            }
        }
    };

    // Calculate the current degree and schedule the next update.
    private void doAnimation() {
        if (mCurrentDegree != mTargetDegree) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < mAnimationEndTime) {
                int deltaTime = (int) (time - mAnimationStartTime);
                // Example: start 0, speed 333, 135 ms elapsed, clockwise gives 44 degrees, then
                // normalised into [0, 360).
                int degree = mStartDegree + mAnimationSpeed
                        * (mClockwise ? deltaTime : -deltaTime) / 1000;
                degree = (degree >= 0) ? (degree % 360) : (degree % 360 + 360);
                mCurrentDegree = degree;
                setViewRotation(mCurrentDegree);
                mHandler.sendEmptyMessage(SET_ROTATION);
            } else {
                // The last step snaps exactly to the target, so integer rounding never leaves a
                // residue.
                mCurrentDegree = mTargetDegree;
                setViewRotation(mCurrentDegree);
            }
        }
    }

    // Sets the rotation angle to the given degree.
    private void setViewRotation(int rotation) {
        // Negated so the content turns opposite to the reported orientation.
        super.setRotation(-rotation);
        invalidate();
    }

}
