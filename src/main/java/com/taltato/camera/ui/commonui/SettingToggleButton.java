/*
 * Draws a switch as a rounded background filling the view with a round thumb that slides between
 * two padded end points. onLayout derives the track ends, setCheck and toggle flip mIsCheck and
 * run mCheckAnimator between them, and onDraw picks colors from mIsCheck and, when no animation
 * runs, snaps the thumb to the end matching the state. Colors come from resources and can be
 * overridden by passing a SettingsResourcesViewModel to loadColorRes. The checked state is also
 * exposed as an "on" or "off" content description.
 */
package com.taltato.camera.ui.commonui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;

import com.taltato.camera.R;
import com.taltato.common.viewmodel.SettingsResourcesViewModel;

public class SettingToggleButton extends View {

    /**
     * Thumb track bounds of this toggle, set in onLayout; the animator bounds come from them.
     */
    private float mCircleStartX;
    private float mCircleEndX;


    private int mUnCheckBgColor;
    private int mCheckBgColor;
    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBackgroundRectF = new RectF();
    private float mBackgroundCornerRadius;
    private int mUnCheckCircleColor;
    private int mCheckCircleColor;
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mCircleX;
    private float mCircleY;
    private float mCircleRadius;
    private ValueAnimator mCheckAnimator;


    private boolean mIsCheck = false;
    /**
     * Content descriptions applied on every state change; as non-final statics they are shared by
     * all instances.
     */
    public static String VALUE_ON = "on";
    public static String VALUE_OFF = "off";

    public SettingToggleButton(Context context) {
        this(context, null);
    }

    public SettingToggleButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingToggleButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Radius values are read once here, while colors can be reloaded later through loadColorRes.
     */
    private void initialize() {
        mBackgroundCornerRadius = getContext().getResources().getDimension(R.dimen.settings_toggle_btn_background_radius);
        mCircleRadius = getContext().getResources().getDimension(R.dimen.settings_toggle_btn_circle_radius);
        loadColorRes();
        // The initial 0..1 range is replaced by the track ends before every start.
        mCheckAnimator = ValueAnimator.ofFloat(0, 1);
        mCheckAnimator.addUpdateListener(animation -> {
            mCircleX = (float) animation.getAnimatedValue();
            // Keeps the thumb inside the current track even if layout moved the ends while the
            // animation ran.
            if (mCircleX < mCircleStartX) {
                mCircleX = mCircleStartX;
            }
            if (mCircleX > mCircleEndX) {
                mCircleX = mCircleEndX;
            }
            invalidate();
        });
        mCheckAnimator.setDuration(200);
        mCheckAnimator.setInterpolator(new FastOutLinearInInterpolator());
    }

    public void loadColorRes() {
        loadColorRes(null);
    }

    /**
     * Resource colors load first and are replaced by the view model's values when one is given.
     * The paint colors set here hold only until onDraw, which sets them from mIsCheck each frame;
     * postInvalidate queues that redraw.
     */
    public void loadColorRes(SettingsResourcesViewModel settingsResourcesViewModel) {
        mUnCheckBgColor = ContextCompat.getColor(getContext(), R.color.setting_bg_uncheck_color);
        mCheckBgColor = ContextCompat.getColor(getContext(), R.color.setting_bg_check_color);
        if (settingsResourcesViewModel != null) {
            mUnCheckBgColor = settingsResourcesViewModel.getBgUncheck().getValue();
            mCheckBgColor = settingsResourcesViewModel.getBgCheck().getValue();
        }
        mBgPaint.setColor(mUnCheckBgColor);

        mUnCheckCircleColor = ContextCompat.getColor(getContext(), R.color.setting_circle_uncheck_color);
        mCheckCircleColor = ContextCompat.getColor(getContext(), R.color.setting_circle_check_color);
        if (settingsResourcesViewModel != null) {
            mUnCheckCircleColor = settingsResourcesViewModel.getCircleUncheck().getValue();
            mCheckCircleColor = settingsResourcesViewModel.getCircleCheck().getValue();
        }
        mCirclePaint.setColor(mUnCheckCircleColor);

        postInvalidate();
    }

    /**
     * Without animation a running animator is cancelled so onDraw snaps the thumb to its end. With
     * animation a running one is ended first, then the thumb runs from the opposite end, not from
     * where it was, toward the new state's end. Background and thumb colors switch at once on the
     * next draw.
     */
    public void setCheck(boolean check, boolean withAnimation) {
        mIsCheck = check;
        invalidate();
        if (withAnimation) {
            if (mCheckAnimator.isRunning()) {
                mCheckAnimator.end();
            }
            mCheckAnimator.setFloatValues(mIsCheck ? mCircleStartX : mCircleEndX, mIsCheck ? mCircleEndX : mCircleStartX);
            mCheckAnimator.start();
        } else if (mCheckAnimator.isRunning()) {
            mCheckAnimator.cancel();
        }
        setContentDescription(mIsCheck ? VALUE_ON : VALUE_OFF);
    }

    /**
     * Behaves like setCheck(!isCheck(), true).
     */
    public void toggle() {
        mIsCheck = !mIsCheck;
        invalidate();
        if (mCheckAnimator.isRunning()) {
            mCheckAnimator.end();
        }
        mCheckAnimator.setFloatValues(mIsCheck ? mCircleStartX : mCircleEndX, mIsCheck ? mCircleEndX : mCircleStartX);
        mCheckAnimator.start();
        setContentDescription(mIsCheck ? VALUE_ON : VALUE_OFF);
    }


    public boolean isCheck() {
        return mIsCheck;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The background fills the whole view ignoring padding, while thumb centers are inset by
        // padding plus radius: width 100, padding 4 on each side and radius 10 give 14..86. Before
        // the first layout both ends are 0.
        int paddingStart = getPaddingStart();
        int paddingEnd = getPaddingEnd();
        mBackgroundRectF.set(0, 0, getWidth(), getHeight());
        mCircleY = getHeight() / 2f;
        mCircleStartX = paddingStart + mCircleRadius;
        mCircleEndX = getWidth() - paddingEnd - mCircleRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While animating, mCircleX is set by the update listener instead.
        if (!mCheckAnimator.isRunning()) {
            mCircleX = mIsCheck ? mCircleEndX : mCircleStartX;
        }

        mBgPaint.setColor(mIsCheck ? mCheckBgColor : mUnCheckBgColor);
        mCirclePaint.setColor(mIsCheck ? mCheckCircleColor : mUnCheckCircleColor);
        canvas.drawRoundRect(mBackgroundRectF, mBackgroundCornerRadius, mBackgroundCornerRadius, mBgPaint);
        canvas.drawCircle(mCircleX, mCircleY, mCircleRadius, mCirclePaint);
    }
}
