/*
 * Turns horizontal drags on a recording shutter into stop, lock and capture callbacks, and draws
 * an inner circle that follows the drag plus a centred rounded rectangle whose size grows with it.
 * onLayout derives the geometry: the lock icon's centre and the two centred rectangles.
 * onTouchEvent builds the drag offset and scale from that geometry, and on release decides between
 * locking and stopping. dispatchDraw paints from the same offset and scale. setVisibility plays an
 * entry animation on show, and on hide fades out before applying the visibility and resetting. The
 * child views are looked up in onFinishInflate, so volumeRecord, resetDragState and visibility
 * changes need inflation to have finished.
 */
package com.taltato.camera.ui.commonui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.taltato.camera.R;
import com.taltato.common.utils.LogUtil;

/**
 * 滑动拖拽的自定义view类，主要功能是响应横向拖拽事件，实现短按、滑动、点击拍照等
 */
public class RecordingDragView extends ConstraintLayout {

    /**
     * dragToStop(true) comes from a tap inside the centre area while locked; dragToStop(false)
     * comes from any other release that stops short of the lock threshold, a plain tap included.
     */
    public interface DragListener {
        void dragToStop(boolean clicked);

        void dragToLock();

        void clickToCapture();
    }

    private static final String TAG = "RecordingDragView";
    /**
     * The three sizes are read from dimension resources once, in the constructor.
     */
    private final float mInsideCircleRadius;
    private final float mLockInsideCornerRadius;
    private final float mLockInsideIconSize;

    /**
     * 按压处坐标
     */
    private float mPointX = -1;
    /**
     * -1 means no press has been recorded; a move that sees mPointX at -1 only records its x and
     * draws nothing.
     */
    private float mPointY = -1;
    /**
     * The inner circle's colour switches between the start colour and the recording colour.
     */
    private final Paint mPaint = new Paint();
    private final Paint mRectPaint = new Paint();

    /**
     * 图标滑动偏移量
     */
    private float mBitmapDrawOffSet;

    /**
     * 中心按钮触发区域
     */
    private final Rect mCenterBgTouchRect = new Rect();
    /**
     * A square of side mLockInsideIconSize centred in this view, set in onLayout; getScaleRect
     * shrinks it around the same centre before drawing.
     */
    private final RectF mLockInsideDrawRect = new RectF();
    /**
     * The largest drag offset is mLockIconCenterX - width/2, and half of that is the lock
     * threshold. With width 400 and lock centre 350, the maximum is 150 and the threshold is 75.
     */
    private float mLockIconCenterX;

    /**
     * 是否锁定录制
     */
    private boolean mIsRecordingLock = false;
    /**
     * Size of the lock's inner rounded rectangle relative to mLockInsideDrawRect, kept between 0
     * and 1. It is 0 right after the entry animation and for a leftward drag, so nothing visible
     * is drawn until a drag goes right.
     */
    private float mScaleFactor = 0;
    /**
     * Set only when the entry colour animation ends. Before that, a move below the threshold
     * leaves the animated colour alone.
     */
    private boolean mIsColorAnimEnd = false;
    private DragListener mListener;
    private View mSwitchIcon;
    private View mLockBg;
    private View mCenterBgIcon;
    private View mLockIcon;
    private View mCaptureIcon;
    private View mUnion;
    /**
     * Set by volumeRecord and cleared by resetDragState. While it is set, moves are ignored and a
     * release never locks.
     */
    private boolean mIsVolumeRecord = false;
    /**
     * The fade of a hide still running, null when no hide is pending.
     */
    private ObjectAnimator mHideAnimator;
    private int mHideVisibility;
    /**
     * Posted 100 ms after a hide starts, matching the fade. It calls super.setVisibility so the
     * override's animation logic is skipped, then resets the drag state.
     */
    private final Runnable mHideRunnable = () -> {
        mHideAnimator = null;
        super.setVisibility(mHideVisibility);
        resetDragState();
    };

    public RecordingDragView(Context context) {
        this(context, null);
    }

    public RecordingDragView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both paints are anti-aliased. The circle starts in the start colour and the rectangle always
     * uses the recording colour.
     */
    public RecordingDragView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInsideCircleRadius = context.getResources().getDimension(R.dimen.recording_inside_circle_radius);
        mLockInsideCornerRadius = context.getResources().getDimension(R.dimen.recording_lock_corner_radius);
        mLockInsideIconSize = context.getResources().getDimension(R.dimen.recording_lock_inside_size);
        mPaint.setAntiAlias(true);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.quick_rec_start_color));
        mRectPaint.setAntiAlias(true);
        mRectPaint.setColor(ContextCompat.getColor(getContext(), R.color.recording_inside_circle_color));
    }

    /**
     * 设置拖拽监听器
     */
    public void setDragListener(DragListener listener) {
        mListener = listener;
    }

    /**
     * Hides the lock widgets. While not locked, every later release ends in dragToStop(false).
     */
    public void volumeRecord() {
        LogUtil.i(TAG, "volumeRecord: ");
        mIsVolumeRecord = true;
        mLockIcon.setVisibility(GONE);
        mLockBg.setVisibility(GONE);
        mUnion.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must provide all six ids, because these views are used without null checks
        // from here on.
        mCenterBgIcon = findViewById(R.id.quick_record_shutter_bg);
        mLockBg = findViewById(R.id.quick_record_lock_bg);
        mLockIcon = findViewById(R.id.quick_record_lock);
        mSwitchIcon = findViewById(R.id.quick_record_switch);
        mUnion = findViewById(R.id.quick_record_union);
        mCaptureIcon = findViewById(R.id.capture_in_record);
        // The capture button stays hidden until a drag locks the recording.
        mCaptureIcon.setVisibility(GONE);
        mCaptureIcon.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.clickToCapture();
            }
        });
        mIsRecordingLock = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // getX is in this view's coordinates, so the lock centre is comparable with getWidth()/2
        // and the drag offset.
        mLockIconCenterX = mLockIcon.getX() + mLockIcon.getWidth() / 2f;
        // Uses the shutter background's size but centres it in this view, whatever the child's
        // real position. With a 400x200 view and a 100x100 icon, the rectangle is
        // (150,50)-(250,150).
        mCenterBgTouchRect.set((getWidth() - mCenterBgIcon.getWidth()) / 2,
                (getHeight() - mCenterBgIcon.getHeight()) / 2,
                (getWidth() + mCenterBgIcon.getWidth()) / 2,
                (getHeight() + mCenterBgIcon.getHeight()) / 2);
        mLockInsideDrawRect.set((getWidth() - mLockInsideIconSize) / 2f,
                (getHeight() - mLockInsideIconSize) / 2f,
                (getWidth() + mLockInsideIconSize) / 2f,
                (getHeight() + mLockInsideIconSize) / 2f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // While locked, moves return before updating mPointX, so the release test uses
                // these down coordinates.
                mPointX = event.getX();
                mPointY = event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                setWillNotDraw(false);
                //如果锁定录制后或者在音量键录制模式下，不再处理之后的touch move事件
                if (mIsRecordingLock || mIsVolumeRecord) {
                    return true;
                }
                if (mPointX != -1) {
                    float dis = event.getX() - mPointX;
                    // Deltas accumulate, and only the right side is clamped, so a leftward drag
                    // makes the offset negative.
                    mBitmapDrawOffSet += dis;
                    mBitmapDrawOffSet = Math.min(mBitmapDrawOffSet, mLockIconCenterX - getWidth() / 2f);
                    mPointX = event.getX();
                } else {
                    mPointX = event.getX();
                    return true;
                }
                // Moves are ignored when the lock centre lies exactly on the view's right edge.
                if ((mLockIconCenterX - getWidth()) != 0) {
                    // Scale is offset / (max/2), clamped to [0,1]. With a maximum of 150, an
                    // offset of 30 gives 0.4, an offset of 90 gives 1, and a negative offset gives
                    // 0.
                    mScaleFactor = Math.max(Math.min(mBitmapDrawOffSet / ((mLockIconCenterX - getWidth() / 2f) / 2f), 1), 0);
                    // The clamp keeps the lock background at 1 until the scale passes about 0.87,
                    // reaching 1.15 at a scale of 1. For example, 0.9 gives 1.035.
                    float scaleFactorX = Math.max(mScaleFactor * 1.15f, 1);
                    scaleFactorX = Math.min(scaleFactorX, 1.15f);
                    mLockBg.setScaleX(scaleFactorX);
                    mLockBg.setScaleY(scaleFactorX);
                } else {
                    return true;
                }
                // At or past the threshold the circle returns to the start colour, matching the
                // release rule that will lock.
                if (mBitmapDrawOffSet >= (mLockIconCenterX - getWidth() / 2f) / 2f) {
                    mPaint.setColor(ContextCompat.getColor(getContext(), R.color.quick_rec_start_color));
                } else {
                    /**
                     * 颜色动画结束后，直接设置内圆颜色
                     */
                    if (mIsColorAnimEnd) {
                        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.recording_inside_circle_color));
                    }
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                setWillNotDraw(true);

                // A release while locked stops only if the press began inside the centre
                // rectangle. Otherwise it becomes a click, and the drag fields are kept.
                if (mIsRecordingLock) {
                    if (mCenterBgTouchRect.contains((int) mPointX, (int) mPointY)) {
                        mBitmapDrawOffSet = 0;
                        mPointX = -1;
                        mPointY = -1;
                        mIsRecordingLock = false;
                        if (mListener != null) {
                            mListener.dragToStop(true);
                        }
                    } else {
                        performClick();
                    }
                } else {
                    // Locking hides the lock widgets and shows the capture button. Volume
                    // recording can never lock.
                    if (mBitmapDrawOffSet >= (mLockIconCenterX - getWidth() / 2f) / 2f && !mIsVolumeRecord) {
                        mIsRecordingLock = true;
                        mCaptureIcon.setVisibility(VISIBLE);
                        mLockIcon.setVisibility(GONE);
                        mLockBg.setVisibility(GONE);
                        mUnion.setVisibility(GONE);
                        if (mListener != null) {
                            mListener.dragToLock();
                        }
                    } else {
                        mCaptureIcon.setVisibility(GONE);
                        if (mIsRecordingLock) {
                            mLockIcon.setVisibility(VISIBLE);
                            mLockBg.setVisibility(VISIBLE);
                            mUnion.setVisibility(VISIBLE);
                            mIsRecordingLock = false;
                        }
                        // The listener is told after the widgets are updated.
                        if (mListener != null) {
                            mListener.dragToStop(false);
                        }
                    }
                    /**
                     * 重置拖拽状态
                     */
                    mBitmapDrawOffSet = 0;
                    mPointX = -1;
                    mPointY = -1;
                    invalidate();
                }
                break;
            }
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Only the positive part of the offset moves the circle. An offset of 60 puts it at
        // width/2 + 60, and a leftward drag leaves it centred.
        float insideCircleDrawCenterX = getWidth() / 2f + Math.max(mBitmapDrawOffSet, 0);
        // 按当前缩放比例绘制锁定内部的圆角矩形
        RectF rectF = getScaleRect(mLockInsideDrawRect, mScaleFactor);
        // The rectangle is drawn on every pass, including while locked, at whatever mScaleFactor
        // the last move left.
        canvas.drawRoundRect(rectF, mLockInsideCornerRadius, mLockInsideCornerRadius, mRectPaint);
        // Once locked, the circle disappears.
        if (!mIsRecordingLock) {
            canvas.drawCircle(insideCircleDrawCenterX, getHeight() / 2f, mInsideCircleRadius, mPaint);
        }
    }

    /**
     * Returns a new rectangle with the same centre and each half-size multiplied by scale. A side
     * of 40 at scale 0.5 becomes 20, and scale 0 gives an empty rectangle.
     */
    private RectF getScaleRect(RectF arg, float scale) {
        float centerX = arg.centerX();
        float centerY = arg.centerY();
        float newHalfWidth = (arg.width() / 2f) * scale;
        float newHalfHeight = (arg.height() / 2f) * scale;

        return new RectF(
                centerX - newHalfWidth,
                centerY - newHalfHeight,
                centerX + newHalfWidth,
                centerY + newHalfHeight
        );
    }

    /**
     * Clears the lock and volume mode and restores the lock widgets. mScaleFactor and the circle
     * colour are reset by animateStartAnim on the next show, not here.
     */
    public void resetDragState() {
        LogUtil.i(TAG, "resetDragState: ");
        mBitmapDrawOffSet = 0;
        mPointX = -1;
        mPointY = -1;
        mIsRecordingLock = false;
        mIsVolumeRecord = false;
        mCaptureIcon.setVisibility(GONE);
        mLockIcon.setVisibility(VISIBLE);
        mLockBg.setVisibility(VISIBLE);
        mUnion.setVisibility(VISIBLE);
    }

    /**
     * 显示时播放入场动画，隐藏时先淡出再重置拖拽状态
     */
    @Override
    public void setVisibility(int visibility) {
        // A show cancels both halves of a pending hide, the fade and the delayed runnable, because
        // the runnable would otherwise still hide the view.
        if (visibility == VISIBLE) {
            // A hide still fading out is dropped, so it neither fades nor hides this view; its
            // reset is done now.
            if (mHideAnimator != null) {
                mHideAnimator.cancel();
                removeCallbacks(mHideRunnable);
                mHideAnimator = null;
                resetDragState();
            }
            super.setVisibility(visibility);
            // A completed or cancelled fade leaves alpha below 1, so it is restored before the
            // entry animation.
            setAlpha(1f);
            animateStartAnim();
        } else {
            // A second hide replaces the first. The new fade starts again from alpha 1 and only
            // the last visibility value is applied.
            if (mHideAnimator != null) {
                mHideAnimator.cancel();
                removeCallbacks(mHideRunnable);
            }
            ObjectAnimator ani = ObjectAnimator.ofFloat(this, "alpha", new float[]{1f, 0f});
            ani.setDuration(100);
            ani.start();
            mHideAnimator = ani;
            mHideVisibility = visibility;
            // The hide is finished by this delayed runnable, not by an animator listener, so
            // cancelling needs both cancel() and removeCallbacks.
            postDelayed(mHideRunnable, 100);
        }
    }

    /**
     * Resets the drawn state, then runs every animator together for 125 ms. The shutter background
     * bounces from 0.85 and fades in, the switch icon fades out while turning to -60 degrees, the
     * lock icon fades to 0.6 while turning from 45 degrees, and the circle colour moves to the
     * recording colour.
     */
    private void animateStartAnim() {

        mScaleFactor = 0;
        mLockIcon.setAlpha(0);
        mLockBg.setAlpha(1f);
        mSwitchIcon.setAlpha(1f);
        mLockBg.setScaleX(1);
        mLockBg.setScaleY(1);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.quick_rec_start_color));

        AnimatorSet set = new AnimatorSet();
        BounceInterpolator interpolator = new BounceInterpolator();

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(mCenterBgIcon, "ScaleX",
                new float[]{0.85f, 1f});
        scaleXAnimator.setDuration(125);
        scaleXAnimator.setInterpolator(interpolator);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(mCenterBgIcon, "ScaleY",
                new float[]{0.85f, 1.0f});
        scaleYAnimator.setInterpolator(interpolator);
        scaleYAnimator.setDuration(125);

        ObjectAnimator centerBgIconVisibleAnimator = ObjectAnimator.ofFloat(mCenterBgIcon, "alpha",
                new float[]{0f, 1f});
        centerBgIconVisibleAnimator.setDuration(125);

        ObjectAnimator lockIconVisibleAnimator = ObjectAnimator.ofFloat(mLockIcon, "alpha",
                new float[]{0f, 0.6f});
        lockIconVisibleAnimator.setDuration(125);

        ObjectAnimator switchIconInvisibleAnimator = ObjectAnimator.ofFloat(mSwitchIcon, "alpha",
                new float[]{1f, 0f});
        switchIconInvisibleAnimator.setDuration(125);

        ObjectAnimator switchIconRotateAnimator = ObjectAnimator.ofFloat(mSwitchIcon, "rotation",
                new float[]{0f, -60f});
        switchIconRotateAnimator.setDuration(125);

        ObjectAnimator lockIconRotateAnimator = ObjectAnimator.ofFloat(mLockIcon, "rotation",
                new float[]{45f, 0f});
        lockIconRotateAnimator.setDuration(125);

        ObjectAnimator lockBgVisibleAlphaAnimator = ObjectAnimator.ofFloat(mLockBg, "alpha", new float[]{1f, 0.6f});
        lockBgVisibleAlphaAnimator.setDuration(125);

        ValueAnimator insideCircleColorAnimator = ValueAnimator.ofArgb(ContextCompat.getColor(getContext(), R.color.quick_rec_start_color), ContextCompat.getColor(getContext(), R.color.recording_inside_circle_color));
        insideCircleColorAnimator.setDuration(125);
        insideCircleColorAnimator.addUpdateListener(animation -> {
            // Drawing stays enabled only while the colour animation is running.
            setWillNotDraw(!animation.isRunning());
            mPaint.setColor((Integer) animation.getAnimatedValue());
            invalidate();
        });
        insideCircleColorAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                mIsColorAnimEnd = true;
            }
        });

        // Each with() attaches to the scaleX animator, so all of them start at the same moment.
        set.play(scaleXAnimator).with(scaleYAnimator).with(switchIconRotateAnimator).with(centerBgIconVisibleAnimator)
                .with(lockIconVisibleAnimator).with(switchIconInvisibleAnimator).with(lockIconVisibleAnimator)
                .with(lockIconRotateAnimator).with(lockBgVisibleAlphaAnimator).with(insideCircleColorAnimator);

        set.start();
    }

    /**
     * Sets the lock flag without touching the widgets. While it is true, moves are ignored and a
     * release takes the locked branch.
     */
    public void setIsRecordingLock(boolean isRecordingLock) {
        mIsRecordingLock = isRecordingLock;
    }

}
