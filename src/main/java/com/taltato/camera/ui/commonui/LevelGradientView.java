/*
 * Draws a level indicator: a fixed centre square and reference line, plus a second line rotated by
 * the current tilt angle. The line fades out as the tilt moves away from level and is highlighted
 * once the tilt settles near level. onSlopeOrientationChanged takes in readings no more often than
 * once per 80 ms and works out the shortest angle change. It lets setSlopeOrientationOrAnimation
 * and checkStartSelectAnimation update the selection state, then animates mCurrentSlopeOrientation
 * toward the new target. onDraw reads that angle to work out a visibility alpha, and calls hide or
 * show, which animate the view's own alpha.
 */
package com.taltato.camera.ui.commonui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.taltato.camera.R;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.VibratorHelper;

public class LevelGradientView extends View {
    public static final String TAG = "LevelGradientView";

    /**
     * getOrientationType maps a rotation of 90 or 270 to HORIZONTAL and every other value to
     * LANDSCAPE.
     */
    private static final int LANDSCAPE = 0;
    private static final int HORIZONTAL = 1;


    /**
     * 隐藏渐隐动画时长
     */
    private static final long SELECT_ANIMTION_TIME = 625;

    /**
     * 点亮透明度渐变动画
     */
    private static final long SELECT_ANIMTION_FADE_IN_TIME = 375;

    /**
     * 开始渐隐的角度
     */
    private static final float SlopeGradientAngleStart = 5f;


    /**
     * 上次旋转时间
     */
    private long mStartSmoothRotateTime;
    /**
     * Minimum gap in ms between accepted readings, and also the length of each angle animation.
     */
    private static final long SmoothRotateDuration = 80;
    /**
     * 中心矩形尺寸
     */
    private int mRectangleSize;


    /**
     * Angle distance from level, in degrees, at or beyond which onDraw computes alpha 0 and hides
     * the view.
     */
    private static final long MAX_SLOPE_ORIENTATION_EFFECTIVE = 10;
    /**
     * An offset larger than this many degrees makes the current angle jump straight to the target.
     */
    private static final long MIN_SLOPE_ORIENTATION_EFFECTIVE = 1;
    /**
     * When no selection animation is pending, an offset larger than this clears the selection.
     */
    private static final long TRIGGER_SLOPE_ORIENTATION_EFFECTIVE = 2;
    private static final long SLOPE_ORIENTATION_SPEED = 4;
    private static final long HORIZONTAL_THRESHOLD_ORIENTATION = 3;
    /**
     * The count must exceed this, so the fourth near-level reading in a row triggers selection.
     */
    private static final long TRIGGER_SELECT_COUNT = 3;

    /**
     * 方向类型
     */
    private int mOrientationType = LANDSCAPE;

    /***
     * 实际绘制部分paint
     */
    private final Paint mHorizontalPaint = new Paint();

    private float mViewCenterX;
    private float mViewCenterY;

    private final RectF mCenterRectanglePos = new RectF();

    /**
     * 选中时水平线paint
     */
    private Paint mHorizontalSelectPaint;
    /**
     * 中央正常部分paint
     */
    private Paint mNormalPaint;

    /**
     * 角度
     */
    private float mTargetSlopeOrientation = 0f;
    /**
     * Target of the last accepted reading; each new reading is unwrapped relative to this value,
     * not to the animated position.
     */
    private float mLastSlopeOrientation;
    /**
     * Angle actually drawn; the rotation animator writes it on each frame.
     */
    private float mCurrentSlopeOrientation;
    /**
     * 是否需要绘制
     */
    private boolean mIsNeedDraw = true;

    /**
     * 是否处于选中高亮状态
     */
    private boolean mIsSelect = false;
    /**
     * Number of near-level readings in a row; it is reset when a reading is off level or when
     * selection triggers.
     */
    private int mTargetSelectCount = 0;
    /**
     * Set back to true only when mSelectAlphaAnimator ends; while false,
     * setSlopeOrientationOrAnimation only checks for selection.
     */
    private boolean mIsSelectAnimationEnd = true;

    /**
     * Its start and end values are replaced on each accepted reading.
     */
    private final ValueAnimator mSlopeOrientationAnimator =
            ValueAnimator.ofFloat(0, 0);

    /**
     * While this runs, onSlopeOrientationChanged drops every reading.
     */
    private final ValueAnimator mSelectAlphaAnimator = ValueAnimator.ofFloat(1, 0);
    private ValueAnimator mFadeOutAnim;
    private ValueAnimator mFadeInAnim;
    /**
     * Visibility that hide and show last asked for; this can differ from the alpha still being
     * animated.
     */
    private boolean mShow = true;
    /**
     * Alpha taken from the normal colour resource, so onDraw can scale it instead of overwriting
     * it with 255.
     */
    private int mNormalAlpha;
    /**
     * Alpha computed by the last onDraw; 1 means the tilt was within 5 degrees of level.
     */
    private float mAlpha = 1;

    private boolean mRecording = false;

    public LevelGradientView(Context context) {
        this(context, null);
    }

    public LevelGradientView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LevelGradientView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        mHorizontalPaint.setAntiAlias(true);
        mHorizontalPaint.setStyle(Paint.Style.STROKE);
        mHorizontalPaint.setStrokeWidth(getContext().getResources()
                .getDimension(R.dimen.level_gradient_line_stroke_width));
        mHorizontalPaint.setColor(ContextCompat.getColor(getContext(),
                R.color.level_gradient_horizontal_color));


        // Both extra paints copy the stroke style and width of mHorizontalPaint and differ only in
        // colour.
        mHorizontalSelectPaint = new Paint(mHorizontalPaint);
        mHorizontalSelectPaint.setColor(ContextCompat.getColor(getContext(),
                R.color.level_gradient_horizontal_select_color));

        mNormalPaint = new Paint(mHorizontalPaint);
        mNormalPaint.setColor(ContextCompat.getColor(getContext(),
                R.color.level_gradient_normal_color));

        mNormalAlpha = mNormalPaint.getAlpha();

        mRectangleSize = getContext().getResources()
                .getDimensionPixelSize(R.dimen.level_gradient_rectangle_size);

        mSlopeOrientationAnimator.addUpdateListener(animation -> {
            mCurrentSlopeOrientation = (float) animation.getAnimatedValue();
            invalidate();
        });
        mSelectAlphaAnimator.addUpdateListener(animation -> {
            this.setAlpha((float) animation.getAnimatedValue());
        });
        mSelectAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mIsSelectAnimationEnd = true;
            }
        });

        // The fade animators change the alpha of the whole view, separate from the paint alphas
        // set in onDraw.
        mFadeOutAnim = new ValueAnimator();
        mFadeOutAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LevelGradientView.this.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        mFadeInAnim = new ValueAnimator();
        mFadeInAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LevelGradientView.this.setAlpha((Float) animation.getAnimatedValue());
            }
        });
    }

    public void onVideoRecordingChange(boolean recording) {
        mRecording = recording;
    }

    public void onSlopeOrientationChanged(int rotation, int slopeOrientation, boolean needForceSetup) {
        LogUtil.v(TAG, "onSlopeOrientationChanged()  orientation = [" + rotation + "], slopeValue = [" + slopeOrientation + "]");
        //选中闪烁动画进行中时不更新角度
        if (mSelectAlphaAnimator.isRunning()) {
            return;
        }
        mOrientationType = getOrientationType(rotation);
        // Readings are dropped while the view is not VISIBLE or less than 80 ms after the last
        // accepted one.
        if (getVisibility() == VISIBLE && System.currentTimeMillis() - mStartSmoothRotateTime > SmoothRotateDuration) {
            mStartSmoothRotateTime = System.currentTimeMillis();
            // Unwraps to the shortest signed change; for example, last 350 and new 10 give -340,
            // which becomes +20. The % 180 then turns a change of exactly ±180 into 0.
            float offset = slopeOrientation - mLastSlopeOrientation;
            if (offset < -180) {
                offset += 360;
            } else if (offset > 180) {
                offset -= 360;
            }
            offset = offset % 180f;
            // This runs before the new target is computed, so its near-level checks still see the
            // previous target.
            setSlopeOrientationOrAnimation(offset);

            if (mSlopeOrientationAnimator.isRunning()) {
                mSlopeOrientationAnimator.cancel();
            }

            // Java % keeps the sign, so the target stays in (-360, 360); for example, 350 + 20 =
            // 370 becomes 10.
            mTargetSlopeOrientation = (mLastSlopeOrientation + offset) % 360f;
            LogUtil.v(TAG, "onSlopeOrientationChanged: mTargetSlopeOrientation=" + mTargetSlopeOrientation);
            // While selected, the target snaps to the level angle within 90 degrees of the last
            // angle, and the first match wins. In landscape, a last angle of 175 snaps to 180, and
            // a last angle of 90 ties and also goes to 180.
            if (mIsSelect) {
                if (mOrientationType == LANDSCAPE) {
                    if (Math.abs(180 - mLastSlopeOrientation) <= 90) {
                        mTargetSlopeOrientation = 180;
                    } else if (Math.abs(360 - mLastSlopeOrientation) <= 90) {
                        mTargetSlopeOrientation = 360;
                    } else if (Math.abs(-180 - mLastSlopeOrientation) <= 90) {
                        mTargetSlopeOrientation = -180;
                    } else if (Math.abs(-360 - mLastSlopeOrientation) <= 90) {
                        mTargetSlopeOrientation = -360;
                    } else {
                        mTargetSlopeOrientation = 0;
                    }
                } else {
                    if (Math.abs(270 - mLastSlopeOrientation) <= 90) {
                        mTargetSlopeOrientation = 270;
                    } else if (Math.abs(-90 - mLastSlopeOrientation) <= 90) {
                        mTargetSlopeOrientation = -90;
                    } else if (Math.abs(-270 - mLastSlopeOrientation) <= 90) {
                        mTargetSlopeOrientation = -270;
                    } else {
                        mTargetSlopeOrientation = 90;
                    }
                }
            }
            LogUtil.v(TAG, "changeSlopeOrientation:" + mLastSlopeOrientation + "->" + mTargetSlopeOrientation);
            // Animates linearly from the last target over 80 ms; mLastSlopeOrientation is updated
            // at once, so the next reading is measured from the target.
            mSlopeOrientationAnimator.setFloatValues(mLastSlopeOrientation, mTargetSlopeOrientation);
            mSlopeOrientationAnimator.setInterpolator(new LinearInterpolator());
            mSlopeOrientationAnimator.setDuration(SmoothRotateDuration);
            mSlopeOrientationAnimator.start();
            mLastSlopeOrientation = mTargetSlopeOrientation;
        }
    }

    /**
     * 根据角度时绘制还是插值
     */
    private void setSlopeOrientationOrAnimation(float offset) {
        float absOffset = Math.abs(offset);

        // While a selection animation is pending, only the selection counter runs; if it triggers,
        // the angle is left as it is.
        if (!mIsSelectAnimationEnd) {
            if (checkStartSelectAnimation()) {
                LogUtil.i(TAG, "setSlopeOrientationOrAnimation: checkStartSelectAnimation=true");
                return;
            }
        } else if (absOffset > TRIGGER_SLOPE_ORIENTATION_EFFECTIVE) {
            //其他选中效果需要重置
            mIsSelect = false;
            // Shows the view again if it was hidden by a selection timeout while the tilt still
            // gave full alpha.
            if (!mShow && mAlpha == 1) {
                show(0);
            }
        } else {
            checkStartSelectAnimation();
        }
        LogUtil.v(TAG, "onSlopeOrientationChanged  mTargetSlopeOrientation = [" + Math.abs(mTargetSlopeOrientation) % 90f + "]" + mIsNeedDraw);
        // A near-level target, or a move larger than 1 degree, is taken at once; a smaller jitter
        // pulls the target back to the drawn angle.
        if (mIsNeedDraw) {
            //一旦进入到显示状态，除了选中效果，其他都是实时值
            if (checkSelectSlopeOrientation()) {
                mCurrentSlopeOrientation = mTargetSlopeOrientation;
            } else if (absOffset > MIN_SLOPE_ORIENTATION_EFFECTIVE) {
                mCurrentSlopeOrientation = mTargetSlopeOrientation;
            } else {
                mTargetSlopeOrientation = mCurrentSlopeOrientation;
            }
        } else {
            mCurrentSlopeOrientation = mTargetSlopeOrientation;
        }
    }

    /***
     * 是否可以显示矫正SlopeOrientation
     */
    private boolean checkShowSlopeOrientation() {
        // Distance to the nearest multiple of 90 must be under 10; for example, 83 gives 90 - 83 =
        // 7, which returns true.
        float slopeFloatValue = Math.abs(mTargetSlopeOrientation) % 90f;
        if (slopeFloatValue > 45f) {
            return 90f - slopeFloatValue < MAX_SLOPE_ORIENTATION_EFFECTIVE;
        }
        return slopeFloatValue < MAX_SLOPE_ORIENTATION_EFFECTIVE;
    }

    /***
     * 是否可以显示选中SlopeOrientation
     */
    private boolean checkSelectSlopeOrientation() {
        // Same test with a 3 degree limit; for example, -178 gives 178 % 90 = 88, a distance of 2,
        // which returns true.
        float slopeFloatValue = Math.abs(mTargetSlopeOrientation) % 90f;
        if (Math.abs(mTargetSlopeOrientation) % 90f > 45f) {
            return 90f - slopeFloatValue < 3;
        }
        return slopeFloatValue < 3;
    }

    private boolean checkStartSelectAnimation() {
        LogUtil.v(TAG, "checkStartSelectAnimation mTargetSlopeOrientation : [" + mTargetSlopeOrientation + "] mCurrentSlopeOrientation : [" + mCurrentSlopeOrientation + "]" +
                "mTargetSelectCount Start = [" + mTargetSelectCount + "]");
        // Any reading that is not near level breaks the run, clears the selection and re-shows a
        // view that was hidden at full alpha.
        if (checkSelectSlopeOrientation()) {
            mTargetSelectCount++;
        } else {
            mIsSelect = false;
            mTargetSelectCount = 0;
            if (!mShow && mAlpha == 1) {
                show(0);
            }
        }

        if (mTargetSelectCount > TRIGGER_SELECT_COUNT) {
            LogUtil.i(TAG, "checkStartSelectAnimation: " + mIsSelect);
            boolean wasSelected = mIsSelect;
            mIsSelect = true;

            mTargetSelectCount = 0;
            // Runs only on entering selection: vibrates unless recording, makes sure the view is
            // shown and schedules one hide after 3000 ms. The earlier callback is removed first,
            // so only one hide is pending.
            if (!wasSelected) {
                if (!mRecording) {
                    VibratorHelper.vibrate(2);
                }
                removeCallbacks(mDelayHideRunner);
                if (!mShow) {
                    show(0);
                }
                postDelayed(mDelayHideRunner, 3000);
            }
            return true;
        }
        return false;
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        mViewCenterX = getWidth() / 2.0f;
        mViewCenterY = getHeight() / 2.0f;

        // Centres the square; for example, width 1080 and size 100 give left 490 and right 590.
        mCenterRectanglePos.left = (getWidth() - mRectangleSize) / 2.0f;
        mCenterRectanglePos.top = (getHeight() - mRectangleSize) / 2.0f;
        mCenterRectanglePos.right = mCenterRectanglePos.left + mRectangleSize;
        mCenterRectanglePos.bottom = mCenterRectanglePos.top + mRectangleSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mIsNeedDraw) {
            return;
        }
        super.onDraw(canvas);
        float alpha = 1.0f;
        //非法区间片段
        float rawFloatValue1;
        float rawFloatValue2;
        if (mOrientationType == LANDSCAPE) {
            rawFloatValue1 = 180f;
            rawFloatValue2 = 0f;
        } else {
            rawFloatValue1 = 270f;
            rawFloatValue2 = 90;
        }
        // Distance of the drawn angle from the level axis. In landscape the axis is 0/180,
        // otherwise 90/270; for example, -172 in landscape gives min(172, 8) = 8.
        float floatValue2 = Math.abs(rawFloatValue2 - Math.abs(mCurrentSlopeOrientation)) % 180f;
        float floatValue1 = Math.abs(rawFloatValue1 - Math.abs(mCurrentSlopeOrientation)) % 180f;


        float min = Math.min(floatValue2, 180f - floatValue2);
        // Alpha is 1 up to 5 degrees off level, falls linearly to 0 at 10 degrees, and stays 0
        // beyond that. For example, 8 degrees gives 1 - 3/5 = 0.4.
        if (min > SlopeGradientAngleStart) {
            if (min > MAX_SLOPE_ORIENTATION_EFFECTIVE) {
                alpha = 0;
            } else {
                alpha = 1.0f - (min - SlopeGradientAngleStart) / (MAX_SLOPE_ORIENTATION_EFFECTIVE - SlopeGradientAngleStart);
            }
        }
        // Reaching zero hides the view at once, and leaving zero shows it after 75 ms. Neither
        // happens while selected, so a selected view stays until the delayed hide.
        if (alpha == 0 && mShow) {
            if (!mIsSelect) {
                hide(-1);
            }
        } else if (alpha != 0 && !mShow) {
            if (!mIsSelect) {
                show(75);
            }
        }

        mAlpha = alpha;

        // The floor of 1/255 keeps the line paint alpha at 1 or more.
        alpha = Math.max(Math.abs(alpha), 1 / 255f);

        mHorizontalPaint.setAlpha((int) (255 * alpha));
        mNormalPaint.setAlpha((int) (mNormalAlpha * alpha));
        //绘制中心矩形
        canvas.drawRect(mCenterRectanglePos, mIsSelect ? mHorizontalPaint : mNormalPaint);

        //绘制中心参考线
        if (mOrientationType == LANDSCAPE) {
            // The reference line runs across the screen in landscape and down the screen
            // otherwise.
            canvas.drawLine(0, mViewCenterY, getWidth(), mViewCenterY, mNormalPaint);
        } else {
            canvas.drawLine(mViewCenterX, 0, mViewCenterX, getHeight(), mNormalPaint);
        }

        //绘制水平线
        canvas.save();
        // The canvas turns opposite to the tilt about the centre; save and restore keep this
        // rotation off later draws.
        canvas.rotate(-mCurrentSlopeOrientation, mViewCenterX, mViewCenterY);
        //进行角度变换
        canvas.drawLine(0, mViewCenterY, getWidth(), mViewCenterY, mIsSelect ? mHorizontalSelectPaint : mHorizontalPaint);
        canvas.restore();
    }

    /**
     * Posted 3 s after selection is entered.
     */
    private final Runnable mDelayHideRunner = new Runnable() {
        @Override
        public void run() {
            hide(0);
        }
    };

    private void hide(long delay) {
        LogUtil.i(TAG, "hide delay=" + delay);
        // Both fade animators are cancelled so they do not fight over the view alpha.
        removeCallbacks(mDelayHideRunner);
        mShow = false;
        mFadeInAnim.cancel();
        mFadeOutAnim.cancel();

        float alpha = getAlpha();
        mFadeOutAnim.setFloatValues(alpha, 0);
        // The fade time scales with the current alpha, so alpha 0.4 fades in 250 ms. A delay of -1
        // instead makes the duration zero.
        mFadeOutAnim.setDuration(delay == -1 ? 0 : (long) (alpha * SELECT_ANIMTION_TIME));
        mFadeOutAnim.setStartDelay(delay);
        mFadeOutAnim.start();
    }


    private void show(long delay) {
        LogUtil.i(TAG, "show delay=" + delay);
        removeCallbacks(mDelayHideRunner);
        mShow =true;
        mFadeOutAnim.cancel();
        mFadeInAnim.cancel();

        float alpha = getAlpha();
        mFadeInAnim.setFloatValues(alpha, 1);
        // The fade-in time scales with the missing alpha, so from 0 it takes 375 ms and from 0.6
        // it takes 150 ms.
        mFadeInAnim.setDuration((long) ((1 - alpha) * SELECT_ANIMTION_FADE_IN_TIME));
        mFadeInAnim.setStartDelay(delay);
        mFadeInAnim.start();
    }

    private int getOrientationType(int orientation) {
        return orientation == 90 || orientation == 270 ? HORIZONTAL : LANDSCAPE;
    }
}
