/*
 * Image view that draws a rotatable icon as its background and reports taps to an Observer.
 * Builder.create wraps the supplied drawable in a ModePositionDrawable, installs it with
 * setBackgroundDrawable and stores a StateChangedObservable as the view tag. setOrientation either
 * snaps the rotation or starts an animation at 270 degrees per second along the shorter arc. That
 * animation runs as a loop: each drawable invalidation computes the angle from elapsed time and
 * schedules mAnimationTask, whose setRotateDegree invalidates again, until the end time passes.
 * release breaks these links.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

import java.util.Observable;
import java.util.Observer;

public class CameraModeIconView extends AppCompatImageView
        implements Rotatable, Drawable.Callback {
    private static final String TAG = "CameraModeIconView";

    /**
     * Rotation speed in degrees per second, used both for the animation length and for the angle
     * at each step.
     */
    private static final int ANIMATION_SPEED = 270;
    private static final float DEFAULT_RATIO_HEIGHT = 0.65f;

    private ModePositionDrawable mModePositionDrawable;

    /**
     * False while a rotation animation runs; invalidateDrawable only advances the angle then.
     */
    private boolean isAnimationEnd = true;

    /**
     * Target, currently drawn and starting angles in degrees.
     */
    private int mTargetDegree = 0;
    private int mCurrentDegree = 0;
    private int mStartDegree = 0;

    private long mAnimationStartTime = 0;
    private long mAnimationEndTime = 0;
    /**
     * True when the animation moves toward increasing angles.
     */
    private boolean isDirectionCW = false;

    public CameraModeIconView(Context context) {
        this(context, null);
    }

    public CameraModeIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraModeIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each invalidation during an animation recomputes the angle from the start time, e.g.
     * starting at 0 counter-clockwise, 100 ms later 0 − 100 × 270 / 1000 = −27, wrapped to 333.
     * Once the end time passes the angle snaps to the target and the loop stops.
     */
    @Override
    public void invalidateDrawable(Drawable drawable) {
        super.invalidateDrawable(drawable);
        if(drawable != null) {
            ModePositionDrawable rotateDrawable = (ModePositionDrawable) drawable;
            if ((!isAnimationEnd)&&(mTargetDegree != mCurrentDegree)) {
                long now = AnimationUtils.currentAnimationTimeMillis();
                if (now < mAnimationEndTime) {
                    int delta = (int) (now - mAnimationStartTime);
                    mCurrentDegree = (mStartDegree + (isDirectionCW ? 1 : -1) * delta
                            * ANIMATION_SPEED / 1000);
                    mCurrentDegree = mCurrentDegree >= 0 ? (mCurrentDegree % 360) :
                            (mCurrentDegree % 360 + 360);
                    // A time of 0 is already past, so the task is posted to run at once.
                    rotateDrawable.scheduleSelf(mAnimationTask, 0);
                } else {
                    mCurrentDegree = mTargetDegree;
                    isAnimationEnd = true;
                    rotateDrawable.setRotateDegree(mCurrentDegree);
                }
            }
        }
    }

    @Override
    public void scheduleDrawable(Drawable drawable,
                                 Runnable runnable, long delay) {
        super.scheduleDrawable(drawable, runnable, delay);
    }

    @Override
    public void unscheduleDrawable(Drawable drawable) {
        super.unscheduleDrawable(drawable);
    }

    /**
     * Takes the offered size in each dimension for EXACTLY and AT_MOST specs; under UNSPECIFIED
     * the request stays 0 and resolveSize returns 0, so the view measures as empty in that
     * dimension.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        /*可用空间*/
        int iconSuggestedWidth =   MeasureSpec.getSize(widthMeasureSpec);
        int iconWidthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        int iconSuggestedHeight = MeasureSpec.getSize(heightMeasureSpec);
        int iconHeightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);

        int measureWidth = 0, measureHeight = 0;
        switch(iconHeightMeasureMode) {
            case MeasureSpec.EXACTLY:
                measureHeight = iconSuggestedHeight;
                break;
            case MeasureSpec.AT_MOST:
                measureHeight = iconSuggestedHeight;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                break;
        }
        switch (iconWidthMeasureMode) {
            case MeasureSpec.EXACTLY:
                measureWidth = iconSuggestedWidth;
                break;
            case MeasureSpec.AT_MOST:
                measureWidth = iconSuggestedWidth;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                break;
        }
        measureWidth = resolveSize(measureWidth, widthMeasureSpec);
        measureHeight = resolveSize(measureHeight, heightMeasureSpec);
        setMeasuredDimension(measureWidth , measureHeight);
    }

    /**
     * The argument must be a ModePositionDrawable, as it is cast and given this view as callback;
     * the previous one is detached first so it no longer drives invalidateDrawable here.
     */
    @Override
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(d);
        if(mModePositionDrawable != null) {
            mModePositionDrawable.setCallback(null);
        }
        mModePositionDrawable = null;
        mModePositionDrawable = (ModePositionDrawable) d;
        mModePositionDrawable.setCallback(this);
    }

    /**
     * Without a background drawable nothing happens, and an orientation equal to the current
     * target is ignored.
     */
    @Override
    public void setOrientation(int orientation, boolean animation) {
        if(mModePositionDrawable == null) {
            return;
        }
        // Wraps negative and large angles, e.g. −90 becomes 270 and 450 becomes 90.
        orientation = orientation >= 0 ? orientation % 360 : orientation % 360 + 360;
        if(orientation == mTargetDegree) {
            return;
        }
        if(!animation) {
            mCurrentDegree = mTargetDegree = orientation;
            mModePositionDrawable.setRotateDegree(orientation);
        }else {
            mTargetDegree = orientation;
            mStartDegree = mCurrentDegree;
            mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();
            // Picks the shorter arc: from 350 to 10 the raw −340 becomes 20, clockwise, lasting 20
            // × 1000 / 270 ≈ 74 ms; from 0 to 270 the 270 becomes −90, counter-clockwise, about
            // 333 ms.
            int diff = mTargetDegree - mCurrentDegree;
            diff = diff >= 0 ? diff : 360 + diff;
            diff = diff > 180 ? diff - 360 : diff;
            isDirectionCW = diff >= 0;
            mAnimationEndTime = mAnimationStartTime
                    + (long) (Math.abs(diff) * 1000.0f / ANIMATION_SPEED);
            isAnimationEnd = false;
            LogUtil.d(TAG, "setOrientation: degree=" + orientation);
            // Redrawing at the start angle triggers the first invalidateDrawable call, which
            // starts the animation loop.
            mModePositionDrawable.setRotateDegree(mStartDegree);
        }
    }

    /**
     * Consumes every gesture; on finger lift the view id is published to the observer held in the
     * tag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP) {
            Object tag = getTag();
            if (tag != null && tag instanceof StateChangedObservable) {
                StateChangedObservable publisher = (StateChangedObservable) tag;
                publisher.publishEvent(getId());
            }
        }

        return true;
    }

    /**
     * Drops the drawable's fill and bounds, clears the tag so later taps publish nothing, and
     * nulls the drawable so setOrientation returns early.
     */
    public void release() {
        if(mModePositionDrawable != null) {
            mModePositionDrawable.release();
        }
        setTag(null);
        mModePositionDrawable = null;
    }

    /**
     * Applies the latest computed angle; setRotateDegree invalidates the drawable, which calls
     * invalidateDrawable again and continues the loop.
     */
    private final Runnable mAnimationTask = new Runnable() {
        @Override
        public void run() {
            if (mModePositionDrawable != null) {
                mModePositionDrawable.setRotateDegree(mCurrentDegree);
            }
        }
    };

    /**
     * Collects the icon drawable, layout params, observer, id and content description; the
     * observer must be set before create, since java.util.Observable rejects a null observer.
     */
    public static final class Builder{
        private Drawable attachDrawable;
        private LinearLayoutCompat.LayoutParams params;
        private Observer observer;
        private int viewId;
        private CharSequence contentDescription;

        public Builder attachDrawable(Drawable val) {
            attachDrawable = val;
            return this;
        }

        public Builder params(LinearLayoutCompat.LayoutParams val) {
            params = val;
            return this;
        }

        public Builder observer(Observer val) {
            observer = val;
            return this;
        }

        public Builder viewId(int val) {
            viewId = val;
            return this;
        }

        public Builder contentDescription(CharSequence val) {
            contentDescription = val;
            return this;
        }

        /**
         * The drawable is wrapped rather than used directly, so it is drawn as a fixed 24dp square
         * at the center of the view and can rotate.
         */
        public CameraModeIconView create(Context context) {
            CameraModeIconView iconView = new CameraModeIconView(context);
            ModePositionDrawable modePositionDrawable = new ModePositionDrawable(context, attachDrawable);
            /* use to observe icon view state changed */
            final StateChangedObservable publisher = new StateChangedObservable(observer);

            iconView.setLayoutParams(params);
            iconView.setId(viewId);
            iconView.setTag(publisher);
            iconView.setBackgroundDrawable(modePositionDrawable);
            iconView.setContentDescription(contentDescription);

            return iconView;
        }
    }

    /**
     * Background drawable that draws its inner drawable, or a bitmap when one is held, rotated by
     * the negated localDegree around the center of its bounds.
     */
    private final static class ModePositionDrawable extends Drawable {
        private Rect localBounds = new Rect();
        private int localAlpha = 255;
        private ColorFilter localColorFilter;
        private int localDegree = 0;
        private Drawable localFillDrawable;
        private Bitmap marshmallowBitmap;

        public ModePositionDrawable(Context context, int drawableId) {
            localFillDrawable = context.getDrawable(drawableId);
        }

        public ModePositionDrawable(Context context, Drawable drawable) {
            localFillDrawable = drawable;
        }

        @Override
        public void draw(Canvas canvas) {
            int width = localBounds.right - localBounds.left;
            int height = localBounds.bottom - localBounds.top;
            // Saving here and restoring at the end keeps the rotation and translation from leaking
            // into later drawing.
            int checkpoint = canvas.save();
            final float px = 0.5f * width;
            final float py = 0.5f * height;
            /* prefer the bitmap if present, otherwise draw the fill drawable */
            if (marshmallowBitmap != null && !marshmallowBitmap.isRecycled()) {
                canvas.translate(px,py);
                // Offsets the bitmap by half its width on both axes, which centers a square bitmap
                // on the translated origin.
                final int len = marshmallowBitmap.getWidth() / 2;
                canvas.rotate(-localDegree, 0, 0);
                canvas.drawBitmap(marshmallowBitmap, -len, -len, null);
            } else if (localFillDrawable != null) {
                /* rotate around the center of the bounds */
                canvas.rotate(-localDegree, px + localBounds.left, py + localBounds.top);
                localFillDrawable.draw(canvas);
            }
            canvas.restoreToCount(checkpoint);
        }

        @Override
        public void setAlpha(int alpha) {
            localAlpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            localColorFilter = colorFilter;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Centers the inner drawable in a fixed 24dp square whatever the bounds: with 100 px
         * bounds and a 72 px square it starts at (100 − 72) / 2 = 14 px.
         */
        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            Rect insetRect = new Rect(bounds);
            int width = insetRect.width();
            int height = insetRect.height();
            int fixSize = ContextUtil.dp2px(24);
            int l = (width - fixSize) / 2;
            int t = (height - fixSize) / 2;
            int r = l + fixSize;
            int b = t + fixSize;
            if(localFillDrawable != null) {
                localFillDrawable.setBounds(
                        l,
                        t,
                        r,
                        b);
            }
            localBounds.set(insetRect);
            invalidateSelf();
        }

        /**
         * Stores the angle and invalidates, which routes through the view's invalidateDrawable.
         */
        public void setRotateDegree(int degree) {
            localDegree = degree;
            invalidateSelf();
        }

        public void release() {
            localBounds.setEmpty();
            localFillDrawable = null;
        }
    }

    /**
     * Observable holding the single observer registered at construction; publishEvent must mark it
     * changed, since notifyObservers does nothing otherwise, and passes the view id as the
     * argument.
     */
    private static final class StateChangedObservable extends Observable {

        public StateChangedObservable(Observer observer) {
            deleteObservers();
            addObserver(observer);
        }

        public void publishEvent(int id) {
            setChanged();
            notifyObservers(id);
        }
    }
}
