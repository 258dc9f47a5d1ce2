/*
 * Draws a horizontal slider in one of four styles (a tick ruler under a fixed centre mark, a knob
 * over a row of dots, a knob on a track from its start, or a knob on a track from its centre) and
 * turns drags and taps into integer values for a ValueChangeListener. All styles share
 * mMoveOffSet, the shift from the anchor mStartOffSet. Touch moves, scroller frames and the tap
 * animator change it through updateMoveValue; onActionUp snaps and clamps it, and
 * notifyValueChange maps it to an index. Callers set draw resources first and then the matching
 * update*ValueData, because the ranges are derived from the spacing or knob radius.
 */
package com.taltato.camera.ui.commonui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.OverScroller;

import androidx.core.content.ContextCompat;

import com.taltato.camera.R;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.VibratorHelper;

/**
 * Offsets are pixels along X. In right-to-left layouts mLinePadding is negative and the min/max
 * bounds are swapped, so the same formulas give mirrored positions.
 */
public class SliderView extends View {

    /**
     * Pixels of slack around the slider span drawn last frame within which a press can still start
     * a tap-to-select.
     */
    private static final int CLICK_RANGE_DEVIATION = 50;
    /**
     * A press counts as a tap only if the finger stays, and ends, within this many pixels of where
     * it went down.
     */
    private static final int HANDLE_CLICK_DEVIATION = 20;
    private static final String TAG = "SliderView";
    private int mIndicatorCount = -1;
    /**
     * mMoveOffSet is the current shift of the knob or ruler from mStartOffSet, the anchor X set in
     * onLayout; the drawn position is their sum.
     */
    private float mMoveOffSet, mStartOffSet = 0f;
    private int mDefaultIndex = -1;
    private boolean mNeedDrawBackground = true;
    /**
     * Bounds for mMoveOffSet set by the update*ValueData methods; RTL swaps them so min stays the
     * lower bound.
     */
    private float mMinMoveOffset, mMaxMoveOffset;
    private int mViewHeight, mViewWidth;
    /**
     * X of the previous touch event, reset at the end of every onTouchEvent, so a move step is the
     * change since the last event rather than since the press.
     */
    private float mPointDownX;
    private int mThinColor;
    /**
     * Spacing between ticks or dots, negated in right-to-left layouts by setIndicatorDrawResource.
     */
    private float mLinePadding;
    private int mLineHeight;
    private int mCenterIndicatorHeight;

    private float mLineStartY, mCenterIndicatorStartY;
    /**
     * Outer X limits of the drawn slider, recorded by onDraw and read by onTouchEvent to decide
     * whether a press may become a tap.
     */
    private float mSliderFarLeftPos, mSliderFarRightPos;
    private float mDefaultIndicatorRadius;
    private ValueChangeListener mListener;
    private float mDefaultIndicatorPadding;
    private float mCircleRadius, mLineWidth;
    private LinearGradient mLeftToRightGradient, mRightToLeftGradient;
    private float mGradientWidth;
    private LinearGradient mBackgroundGradient;
    private boolean mIsRtlDirection;
    /**
     * Finger pixels per pixel of slider movement; drag and scroller deltas are divided by it.
     */
    private float mMoveAcceleration = 2;
    private float mLineBottomBase;
    private final Paint mThickPaint = new Paint();
    private final Paint mThinPaint = new Paint();
    private final Paint mRightTextPaint = new TextPaint();
    private Drawable mLeftDrawable;
    private Drawable mRightDrawable;
    private String mInsideText;
    private float mRightTextMargin;
    private float mRightTextWidth;
    private float mRightTextHeight;
    private int mRightTextMaxLength;
    private SLIDER_TYPE mSliderType = SLIDER_TYPE.TYPE_CIRCLE;
    private int mInsideDrawablePaddingRight;
    private OverScroller mScroller;
    private ValueAnimator mValueAnimator;
    private float mLastScrollX;
    private VelocityTracker mVelocityTracker;
    private String mCurrentPrefKey = null;
    /**
     * True only for the key pref_camera_wb_temp_key; it replaces the filled track with a coloured
     * gradient in the circle style.
     */
    private boolean mDrawBackgroundGradient = false;
    /**
     * Number of value steps for the circle styles, used both to map offsets to values and to snap
     * offsets.
     */
    private int mValueCount = 100;
    private boolean mDrawManualAutoHint = false;
    private Drawable mManualAutoHint;
    /**
     * X of a press that may become a tap; -1 means no tap is pending.
     */
    private float mBaseClickPosX = -1f;
    private boolean mSupportClickSelected = false;
    /**
     * mMoveOffSet captured when the tap animation starts; each animated value is added to it
     * instead of being accumulated.
     */
    private float mAnimatorBaseOffset;
    /**
     * Last index that triggered a vibration and the offset it was recorded at; a new vibration
     * needs both a new index and at least one spacing of movement since then.
     */
    private int mLastIndicatorValue = -1;
    private boolean mVibrateClickEffect = false;
    private float mVibrateOffSet = 0f;

    public enum SLIDER_TYPE {
        TYPE_LINE_INDICATOR,
        TYPE_POINT_INDICATOR,
        TYPE_CIRCLE,
        TYPE_CIRCLE_HALF,
    }


    /**
     * onActionDown fires on each press, onValueChange with the index computed in
     * notifyValueChange, and onActionUp after a release or after the tap animation ends.
     */
    public interface ValueChangeListener {
        void onValueChange(int value);

        void onActionDown();

        void onActionUp();
    }

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initial(attrs);
    }

    public void setValueChangeListener(ValueChangeListener listener) {
        mListener = listener;
    }

    public void setDrawBackground(boolean drawBackground) {
        mNeedDrawBackground = drawBackground;
    }

    /**
     * A non-null key also turns on snapping for the circle styles in onActionUp, and
     * pref_manual_focus_key rescales reported indices in notifyValueChange.
     */
    public void setCurrentPrefKey(String prefKey) {
        mCurrentPrefKey = prefKey;
        mDrawBackgroundGradient = "pref_camera_wb_temp_key".equals(prefKey);
    }

    public void setSupportClickSelected(boolean clickSelectedable) {
        mSupportClickSelected = clickSelectedable;
    }

    public void setVibrateClickEffect(boolean vibrateClickable) {
        mVibrateClickEffect = vibrateClickable;
    }

    /**
     * The hint drawable is loaded the first time it is enabled and kept afterwards, even when
     * disabled again.
     */
    public void setDrawManualAutoHint(boolean drawAutoHint) {
        if (drawAutoHint && mManualAutoHint == null) {
            mManualAutoHint = ContextCompat.getDrawable(getContext(), R.drawable.ic_manual_slider_auto_hint);
        }
        mDrawManualAutoHint = drawAutoHint;
    }

    /**
     * Converts an index to mMoveOffSet by inverting notifyValueChange's mapping, so the matching
     * update*ValueData call must come first. Only the first optional flag is read.
     */
    public void setCurrentIndex(int index, boolean... centerPos) {
        if (mSliderType == SLIDER_TYPE.TYPE_LINE_INDICATOR) {
            // Ticks shift left by index spacings so that tick index lands under the centre mark
            // drawn at mStartOffSet.
            mMoveOffSet = -index * (mLinePadding);
        } else if (mSliderType == SLIDER_TYPE.TYPE_POINT_INDICATOR) {
            mMoveOffSet = index * (mLinePadding);
        } else if (mSliderType == SLIDER_TYPE.TYPE_CIRCLE_HALF) {
            // Counts from the middle value: 101 values and mMaxMoveOffset 100 give a step of 200 /
            // 100 = 2, so index 60 becomes (60 - 50) * 2 = 20.
            int middleOffset = mValueCount / 2;
            mMoveOffSet = (index - middleOffset) * ((mMaxMoveOffset * 2f) / (mValueCount - 1));
            mMoveOffSet = mIsRtlDirection ? -mMoveOffSet : mMoveOffSet;
        } else {
            boolean isCenterPos = centerPos != null && centerPos.length > 0 ? centerPos[0] : false;
            if (isCenterPos) {
                // (max - min) / 2 is the midpoint here because this style's minimum is 0.
                mMoveOffSet = (mMaxMoveOffset - mMinMoveOffset) / 2;
            } else {
                // With mMaxMoveOffset 200 and 100 values each step is 2 px, so index 30 gives 60,
                // or 140 when mirrored for RTL.
                mMoveOffSet = index * (mMaxMoveOffset / mValueCount);
                mMoveOffSet = mIsRtlDirection ? (mMaxMoveOffset - mMoveOffSet) : mMoveOffSet;
            }
        }
        // Moves the vibration reference to the new position so the next vibration needs a full
        // spacing of movement from here.
        if (mVibrateClickEffect) {
            mVibrateOffSet = mMoveOffSet;
        }
        // Schedules a layout pass so onLayout recomputes mStartOffSet for the current style.
        requestLayout();
    }

    /**
     * Switches to the tick ruler and needs mLinePadding from setIndicatorDrawResource. An interval
     * of -1 spans all ticks: 5 ticks at 30 px give -120..0, and in RTL the spacing is -30 so the
     * range becomes 0..120 after the swap. Any other interval is a pixel distance used directly.
     */
    public void updateIndicatorValueData(int indicatorCount, int interval, int defaultIndex) {
        mSliderType = SLIDER_TYPE.TYPE_LINE_INDICATOR;
        mMoveAcceleration = 1;
        mIndicatorCount = indicatorCount;
        mMoveOffSet = 0;
        if (interval == -1) {
            mMinMoveOffset = -(indicatorCount - 1) * (mLinePadding);
        } else {
            mMinMoveOffset = mIsRtlDirection ? interval : -interval;
        }
        mMaxMoveOffset = 0;
        if (mIsRtlDirection) {
            mMaxMoveOffset = mMinMoveOffset;
            mMinMoveOffset = 0;
        }
        // The tick at this index gets a dot above it in onDraw.
        mDefaultIndex = defaultIndex;
    }

    /**
     * Switches to the dot row: 5 dots 30 px apart give 0..120, or -120..0 in RTL where the spacing
     * is negative. mLineWidth stores the unsigned span so onLayout can centre the row.
     */
    public void updatePointIndicatorValueData(int indicatorCount) {
        mSliderType = SLIDER_TYPE.TYPE_POINT_INDICATOR;
        mMoveAcceleration = 1;
        mIndicatorCount = indicatorCount;
        mMoveOffSet = 0;
        mMinMoveOffset = 0;
        mMaxMoveOffset = (indicatorCount - 1) * (mLinePadding);
        if (mIsRtlDirection) {
            mMinMoveOffset = mMaxMoveOffset;
            mMaxMoveOffset = 0;
        }
        mLineWidth = (indicatorCount - 1) * Math.abs(mLinePadding);
    }

    /**
     * Must precede updateIndicatorValueData and updatePointIndicatorValueData, which read
     * mLinePadding, and the first layout, where mThinColor is baked into the edge-fade gradients.
     */
    public void setIndicatorDrawResource(int thickColor, int thinColor, int thickStroke,
                                         int thinStroke, int verticalLineHeight, int horizontalLineHeight,
                                         float lineDistance, float indicatorRadius, float indicatorPadding) {
        mThickPaint.setStrokeWidth(thickStroke);
        mThickPaint.setColor(thickColor);
        mThinPaint.setStrokeWidth(thinStroke);
        mThinColor = thinColor;
        mThinPaint.setColor(thinColor);
        mCenterIndicatorHeight = verticalLineHeight;
        mLineHeight = horizontalLineHeight;
        mLinePadding = mIsRtlDirection ? -lineDistance : lineDistance;
        mDefaultIndicatorRadius = indicatorRadius;
        mDefaultIndicatorPadding = indicatorPadding;
        mLineBottomBase = getContext().getResources().getDimension(R.dimen.bokeh_slider_bottom_base_size);
    }

    /**
     * Needs mCircleRadius from setCircleDrawResource. The range stops one diameter short of the
     * track so the knob, placed by its left edge, stays on it: a 300 px track with radius 10 gives
     * 0..280. Finger motion is scaled down by 1.2.
     */
    public void updateCircleValueData(float lineWidth) {
        mSliderType = SLIDER_TYPE.TYPE_CIRCLE;
        mMoveAcceleration = 1.2f;
        mMoveOffSet = 0;
        mMaxMoveOffset = lineWidth - (mCircleRadius * 2);
        mMinMoveOffset = 0;
        mLineWidth = lineWidth;
    }

    /**
     * The range is symmetric about the track centre, e.g. a 300 px track with radius 10 gives
     * -140..140. Acceleration is screen width over track width, so a swipe across the whole screen
     * moves the knob the full track length.
     */
    public void updateCircleHalfValueData(float lineWidth) {
        mSliderType = SLIDER_TYPE.TYPE_CIRCLE_HALF;
        mMoveAcceleration = (ContextUtil.sScreenW / lineWidth);
        mMoveOffSet = 0;
        mMaxMoveOffset = (lineWidth / 2) - mCircleRadius;
        mMinMoveOffset = -mMaxMoveOffset;
        mLineWidth = lineWidth;
    }

    public void setCircleValueCount(int valueCount) {
        mValueCount = valueCount;
    }

    /**
     * Must precede the updateCircle* calls, which read mCircleRadius; the thick paint is set to
     * stroke style so the knob is drawn as a ring.
     */
    public void setCircleDrawResource(int thickColor, int thinColor, int stroke, int circleRadius) {
        mThickPaint.setStrokeWidth(stroke);
        mThickPaint.setStyle(Paint.Style.STROKE);
        mThickPaint.setColor(thickColor);
        mThinPaint.setStrokeWidth(stroke);
        mThinPaint.setColor(thinColor);
        mCircleRadius = circleRadius;
    }

    /**
     * In RTL the drawables are swapped so each stays at the same logical end of the slider.
     */
    public void setInsideDrawable(Drawable leftDrawable, Drawable rightDrawable) {
        if (mIsRtlDirection) {
            mLeftDrawable = rightDrawable;
            mRightDrawable = leftDrawable;
        } else {
            mLeftDrawable = leftDrawable;
            mRightDrawable = rightDrawable;
        }
    }

    /**
     * Truncates the text to fit mRightTextMaxLength and caches its measured bounds, which onDraw
     * uses to place it beside an edge and centre it vertically.
     */
    public void setInsideText(int textRes) {
        mInsideText = measureText(getContext().getResources().getString(textRes));
        Rect bounds = new Rect();
        mRightTextPaint.getTextBounds(mInsideText, 0, mInsideText.length(), bounds);
        mRightTextHeight = bounds.height();
        mRightTextWidth = bounds.width();
    }

    // Shortens the text with an ellipsis until it fits within mRightTextMaxLength.
    private String measureText(String s1) {
        String tempText = null;
        if (mRightTextPaint.measureText(s1) < mRightTextMaxLength) {
            return s1;
        } else {
            // Drops one trailing character per try; if even one character plus the ellipsis is too
            // wide, that shortest attempt is returned.
            for (int i = s1.length(); i > 0; i--) {
                tempText = s1.substring(0, i) + "...";
                if (mRightTextPaint.measureText(tempText) < mRightTextMaxLength) {
                    return tempText;
                }
            }
        }
        return tempText;
    }

    public SLIDER_TYPE getCurrentSliderType() {
        return mSliderType;
    }

    /**
     * Index 0 of the SliderView styled attributes fills mInsideDrawablePaddingRight and index 1
     * fills mRightTextMaxLength.
     */
    private void initial(AttributeSet attrs) {
        mThickPaint.setAntiAlias(true);
        mThinPaint.setAntiAlias(true);
        mRightTextPaint.setAntiAlias(true);
        mRightTextPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.bokeh_slider_right_text_size));
        mRightTextPaint.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        mRightTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.bokeh_slider_text_color));
        mRightTextMargin = getContext().getResources().getDimension(R.dimen.bokeh_slider_right_text_margin);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SliderView);
        mInsideDrawablePaddingRight = typedArray.getDimensionPixelSize(0, 0);
        mRightTextMaxLength = typedArray.getDimensionPixelSize(1, 0);
        typedArray.recycle();

        mScroller = new OverScroller(getContext());
        mGradientWidth = getContext().getResources().getDimensionPixelSize(R.dimen.slider_view_gradient_width);

        // Values are set per tap in doAnimatorOnActionUp. Each update passes the animated value as
        // an absolute distance from mAnimatorBaseOffset with notification and overflow stop off,
        // so outside the range the knob moves only a third of that distance until the end handler
        // clamps.
        mValueAnimator = ValueAnimator.ofFloat(0, 0);
        mValueAnimator.addUpdateListener(valueAnimator -> updateMoveValue(false, (float) valueAnimator.getAnimatedValue(), false, mAnimatorBaseOffset));
        mValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mAnimatorBaseOffset = mMoveOffSet;
            }

            // On end or cancel the offset is snapped and clamped, the value reported again, and
            // the listener told the touch has finished.
            @Override
            public void onAnimationEnd(Animator animation) {
                onActionUp();
                notifyValueChange();
                if (mListener != null) {
                    mListener.onActionUp();
                }
            }
        });
        // Layout direction is read once here; later setters rely on it to mirror spacing, ranges
        // and drawables.
        mIsRtlDirection = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mViewWidth = getWidth();
        mViewHeight = getHeight();
        if (mSliderType == SLIDER_TYPE.TYPE_LINE_INDICATOR) {
            mStartOffSet = mViewWidth / 2f;
        } else if (mSliderType == SLIDER_TYPE.TYPE_CIRCLE_HALF) {
            mStartOffSet = mViewWidth / 2f - mCircleRadius;
        } else {
            mStartOffSet = (mViewWidth - mLineWidth) / 2;
        }
        // The RTL dot row starts from the right, e.g. 50 becomes 350, matching its negative
        // spacing.
        if (mIsRtlDirection && mSliderType == SLIDER_TYPE.TYPE_POINT_INDICATOR) {
            mStartOffSet = mViewWidth - mStartOffSet;
        }
        // Both the centre mark and the ticks end mLineBottomBase above the bottom edge.
        mCenterIndicatorStartY = mViewHeight - mCenterIndicatorHeight - mLineBottomBase;
        mLineStartY = mViewHeight - mLineHeight - mLineBottomBase;
        // Drawables are centred vertically and inset by mInsideDrawablePaddingRight from their
        // side.
        if (mLeftDrawable != null) {
            mLeftDrawable.setBounds(mInsideDrawablePaddingRight, (getHeight()  - mLeftDrawable.getIntrinsicHeight())/2
                    , mLeftDrawable.getIntrinsicWidth() + mInsideDrawablePaddingRight, mLeftDrawable.getIntrinsicHeight() + (getHeight()  - mLeftDrawable.getIntrinsicHeight())/2);
        }
        if (mRightDrawable != null) {
            mRightDrawable.setBounds(getWidth() - mInsideDrawablePaddingRight - mRightDrawable.getIntrinsicWidth(), (getHeight()  - mRightDrawable.getIntrinsicHeight())/2
                    , getWidth() - mInsideDrawablePaddingRight,mRightDrawable.getIntrinsicHeight() +(getHeight()  - mRightDrawable.getIntrinsicHeight())/2);
        }
        // Edge-fade gradients are built on the first layout only and reused later, so mThinColor
        // and the paddings must be set by then.
        if (mLeftToRightGradient == null) {
            mLeftToRightGradient = new LinearGradient(getPaddingStart(), 0, getPaddingStart() + mGradientWidth, 0,
                    ContextCompat.getColor(getContext(), R.color.slider_gradient_end_color), mThinColor, Shader.TileMode.CLAMP);
        }
        if (mRightToLeftGradient == null) {
            mRightToLeftGradient = new LinearGradient(getWidth() - getPaddingEnd() - mGradientWidth, 0, getWidth() - getPaddingEnd(), 0,
                    mThinColor, ContextCompat.getColor(getContext(), R.color.slider_gradient_end_color), Shader.TileMode.CLAMP);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float endX;
        endX = event.getX();
        // The tracker is obtained once and fed every event.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                mPointDownX = event.getX();
                mBaseClickPosX = event.getX();
                // A touch far outside the slider's current range does not count as a click.
                if (mIsRtlDirection) {
                    // In RTL mSliderFarLeftPos is taken from the larger of the anchor and the
                    // drawn position, so the test is written mirrored.
                    if (mBaseClickPosX > (mSliderFarLeftPos + CLICK_RANGE_DEVIATION) || mBaseClickPosX < (mSliderFarRightPos - CLICK_RANGE_DEVIATION)) {
                        mBaseClickPosX = -1f;
                    }
                } else {
                    if (mBaseClickPosX < (mSliderFarLeftPos - CLICK_RANGE_DEVIATION) || mBaseClickPosX > (mSliderFarRightPos + CLICK_RANGE_DEVIATION)) {
                        mBaseClickPosX = -1f;
                    }
                }
                if (mListener != null) {
                    mListener.onActionDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float x;
                x = (event.getX() - mPointDownX) / mMoveAcceleration;
                // upOnOverflow is true, so dragging past either bound snaps and clamps at once
                // through onActionUp.
                updateMoveValue(true, x, true, -1f);

                // Moving beyond HANDLE_CLICK_DEVIATION from the press ends the tap candidate for
                // this gesture.
                if (mBaseClickPosX != -1f && Math.abs(mBaseClickPosX - event.getX()) > HANDLE_CLICK_DEVIATION) {
                    mBaseClickPosX = -1f;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A tap needs tap mode on, a pending candidate and a release near the press;
                // otherwise the slider snaps where it is. A lifted second finger or a cancel takes
                // the same path.
                if (mSupportClickSelected && mBaseClickPosX != -1f && Math.abs(mBaseClickPosX - event.getX()) <= HANDLE_CLICK_DEVIATION) {
                    doAnimatorOnActionUp();
                } else {
                    onActionUp();
                    if (mListener != null) {
                        mListener.onActionUp();
                    }
                }
                break;
            default:
                break;
        }
        // Stored after every event so the next move measures only the new delta.
        mPointDownX = endX;
        return true;
    }

    /**
     * baseOffsetX of -1 adds x to the current offset; any other value sets the offset to
     * baseOffsetX + x. notifyValueChange clamps internally, so the reported value is always within
     * range.
     */
    public void updateMoveValue(boolean notify, float x, boolean upOnOverflow, float baseOffsetX) {
        if (baseOffsetX != -1f) {
            mMoveOffSet = baseOffsetX + x;
        } else {
            mMoveOffSet += x;
        }
        if (notify) notifyValueChange();
        // With bounds 0..120, offset 110 and x 30, the raw 140 becomes 110 + 10 = 120.
        if (mMoveOffSet > mMaxMoveOffset || mMoveOffSet < mMinMoveOffset) {
            if (upOnOverflow) {
                onActionUp();
            } else {
                // Beyond the bounds only a third of the movement is applied.
                mMoveOffSet = mMoveOffSet - x + (x / 3);
            }
        }
        invalidate();
    }

    private void notifyValueChange() {
        if (mListener != null) {
            // Both forms clamp to the range; the RTL one applies the upper bound first.
            float offset = mIsRtlDirection ? Math.max(mMinMoveOffset, Math.min(mMaxMoveOffset, mMoveOffSet)) : Math.min(mMaxMoveOffset, Math.max(mMinMoveOffset, mMoveOffSet));
            int index = 0;
            if (mSliderType == SLIDER_TYPE.TYPE_LINE_INDICATOR || mSliderType == SLIDER_TYPE.TYPE_POINT_INDICATOR) {
                // Ticks and dots report the nearest spacing count, e.g. offset -45 with spacing 30
                // gives round(1.5) = 2.
                index = Math.round(Math.abs(offset / mLinePadding));
            } else if (mSliderType == SLIDER_TYPE.TYPE_CIRCLE) {
                // The circle reports the truncated fraction of the range times the count, e.g. 101
                // of 200 with 100 values gives 50; RTL counts from the other end, and the result
                // stays in 0..mValueCount.
                index = (int) ((offset / mMaxMoveOffset) * mValueCount);
                index = mIsRtlDirection ? (mValueCount - index) : index;
                index = Math.max(0, index);
                index = Math.min(index, mValueCount);
            } else if (mSliderType == SLIDER_TYPE.TYPE_CIRCLE_HALF) {
                // The half circle counts steps from the middle: range -100..100 and 101 values
                // give a step of 2, so offset 7 rounds 3.5 to 4 and reports 54.
                float scaleUnit = (mMaxMoveOffset * 2f) / (mValueCount - 1);
                int valueUnit = Math.round(offset / scaleUnit);
                valueUnit = mIsRtlDirection ? -valueUnit : valueUnit;
                index = mValueCount / 2 + valueUnit;
            }
            // Vibrates when the index changes and the offset's magnitude differs from the last
            // vibration point by at least one whole spacing; the reference then moves to that
            // index's tick position.
            if (mVibrateClickEffect && index != mLastIndicatorValue &&
                    Math.abs(Math.abs(mVibrateOffSet) - Math.abs(mMoveOffSet)) >= (int) Math.abs(mLinePadding)) {
                VibratorHelper.vibrate(2);
                mLastIndicatorValue = index;
                mVibrateOffSet = index * mLinePadding;
            }
            // Manual focus reports the indicator index scaled to a 0..100 range.
            if ("pref_manual_focus_key".equals(mCurrentPrefKey)) {
                // Integer division: 11 indicators give a factor of 10, so index 3 reports 30.
                index *= 100 / (mIndicatorCount - 1);
            }
            mListener.onValueChange(index);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            if (Math.abs(mScroller.getCurrX() - mScroller.getFinalX()) <= 5) {
                onActionUp();
            } else {
                float scrollerXOffset = mScroller.getCurrX() - mLastScrollX;
                updateMoveValue(true, scrollerXOffset / mMoveAcceleration, true, -1f);
                mLastScrollX = mScroller.getCurrX();
            }
        }
    }

    /**
     * Stops the scroller, snaps to the nearest step, clamps into range and reports the value.
     * Ticks and dots snap to the spacing, e.g. -44 with spacing 30 becomes -30; the circle styles
     * snap only when a pref key is set.
     */
    public void onActionUp() {
        mScroller.forceFinished(true);
        if (mSliderType == SLIDER_TYPE.TYPE_LINE_INDICATOR
                || mSliderType == SLIDER_TYPE.TYPE_POINT_INDICATOR) {
            mMoveOffSet = Math.round(mMoveOffSet / mLinePadding) * mLinePadding;
        } else {
            if (mCurrentPrefKey != null) {
                if (mSliderType == SLIDER_TYPE.TYPE_CIRCLE_HALF) {
                    // Same step notifyValueChange uses, since mLineWidth - 2r equals twice
                    // mMaxMoveOffset here.
                    float scaleUnit = (mLineWidth - mCircleRadius * 2) / (mValueCount - 1);
                    mMoveOffSet = Math.round(mMoveOffSet / scaleUnit) * scaleUnit;
                } else {
                    // mMaxMoveOffset 200 and 100 values give 2 px steps, so 61 snaps to 62.
                    float scaleUnit = mMaxMoveOffset / mValueCount;
                    mMoveOffSet = Math.round(mMoveOffSet / scaleUnit) * scaleUnit;
                }
            }
        }
        if (mMoveOffSet < mMinMoveOffset) {
            mMoveOffSet = mMinMoveOffset;
        } else if (mMoveOffSet > mMaxMoveOffset) {
            mMoveOffSet = mMaxMoveOffset;
        }
        notifyValueChange();
        invalidate();
    }

    /**
     * Computes the distance from the current offset to the tapped spot and animates over it at one
     * millisecond per pixel.
     */
    private void doAnimatorOnActionUp() {
        LogUtil.i(TAG, "doAnimatorOnActionUp, mMoveOffSet = " + mMoveOffSet + ", mBaseClickPosX = " + mBaseClickPosX);
        if (mValueAnimator.isRunning()) {
            // Cancelling also fires the end handler, so the earlier tap snaps and reports before
            // this one starts.
            mValueAnimator.cancel();
        }
        float actionUpOffset = 0;
        if (mSliderType == SLIDER_TYPE.TYPE_CIRCLE) {
            // Knob: distance from its left edge to the tap, e.g. anchor 50, offset 100 and tap at
            // 250 give 100.
            actionUpOffset = mBaseClickPosX - mStartOffSet - mMoveOffSet;
        } else {
            // Ruler: the shift that brings the tick nearest the tap under the centre, e.g. anchor
            // 200, tap 265 and spacing 30 give round(-2.17) * 30 = -60.
            actionUpOffset = Math.round((mStartOffSet - mBaseClickPosX) / mLinePadding) * mLinePadding;
            if (mSliderType == SLIDER_TYPE.TYPE_POINT_INDICATOR) {
                // Dots: the target dot's offset minus the current one, e.g. anchor 50, spacing 40,
                // offset 40 and tap 135 give 80 - 40 = 40.
                actionUpOffset = -actionUpOffset - mMoveOffSet;
            }
        }
        // Keeps the final point offset within mMinMoveOffset..mMaxMoveOffset.
        if (mSliderType == SLIDER_TYPE.TYPE_POINT_INDICATOR) {
            if (actionUpOffset > (mMaxMoveOffset - mMoveOffSet)) {
                actionUpOffset = mMaxMoveOffset - mMoveOffSet;
            } else if (actionUpOffset < (mMinMoveOffset - mMoveOffSet)) {
                actionUpOffset = mMinMoveOffset - mMoveOffSet;
            }
        }
        LogUtil.i(TAG, "doAnimatorOnActionUp: offset = " + actionUpOffset);
        mValueAnimator.setFloatValues(0, actionUpOffset);
        // The duration in milliseconds equals the pixel distance, e.g. 40 px takes 40 ms.
        mValueAnimator.setDuration((long) Math.abs(actionUpOffset));
        mValueAnimator.start();
    }

    /**
     * Flings the scroller when horizontal speed, measured per 700 ms, exceeds 300; otherwise
     * snaps. The fling starts from 0 with mLastScrollX reset, so computeScroll applies deltas from
     * zero.
     */
    private void countVelocityTracker() {
        mScroller.forceFinished(true);
        mVelocityTracker.computeCurrentVelocity(700);
        float xVelocity = mVelocityTracker.getXVelocity();
        if (Math.abs(xVelocity) > 300) {
            mScroller.fling(0, 0, (int) xVelocity, 0, Integer.MIN_VALUE, 300, 0, 0);
        } else {
            onActionUp();
        }
        mLastScrollX = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mNeedDrawBackground) {
            canvas.drawColor(ContextCompat.getColor(getContext(), R.color.zoom_slider_background));
        }
        if (mLeftDrawable != null) {
            mLeftDrawable.draw(canvas);
        }
        if (mRightDrawable != null) {
            mRightDrawable.draw(canvas);
        }
        if (!TextUtils.isEmpty(mInsideText)) {
            canvas.drawText(mInsideText, mIsRtlDirection ? mRightTextMargin : getWidth() - mRightTextWidth - mRightTextMargin,
                    (getHeight() + mRightTextHeight) / 2, mRightTextPaint);
        }
        float drawOffSet = mStartOffSet + mMoveOffSet;
        // Far-left is the lesser of anchor and drawn position, no further left than the start
        // padding; in RTL it is the greater, no further right than the end padding.
        mSliderFarLeftPos = Math.max(getPaddingStart(), Math.min(mStartOffSet, drawOffSet));
        if (mIsRtlDirection) {
            mSliderFarLeftPos = Math.min(mViewWidth - getPaddingEnd(), Math.max(mStartOffSet, drawOffSet));
        }
        // Cleared each frame because the tick loop and the gradient branch leave a shader set on
        // the shared thin paint.
        mThinPaint.setShader(null);
        if (mSliderType == SLIDER_TYPE.TYPE_LINE_INDICATOR) {
            float offset = 0f;
            for (int i = 0; i < mIndicatorCount; i++) {
                offset = drawOffSet + mLinePadding * i;
                // Ticks outside the padded area are skipped; those within mGradientWidth of either
                // edge get the fade gradient.
                if (offset < getPaddingStart() || offset > (getWidth() - getPaddingEnd())) {
                    continue;
                } else if (offset < (getPaddingStart() + mGradientWidth)) {
                    mThinPaint.setShader(mLeftToRightGradient);
                } else if (offset > (getWidth() - getPaddingEnd() - mGradientWidth)) {
                    mThinPaint.setShader(mRightToLeftGradient);
                } else {
                    mThinPaint.setShader(null);
                }
                // The default tick gets a dot above it unless it sits exactly on the centre mark.
                if (i == mDefaultIndex && offset != mStartOffSet) {
                    canvas.drawCircle(offset, mLineStartY - mDefaultIndicatorPadding, mDefaultIndicatorRadius, mThinPaint);
                }
                canvas.drawLine(offset, mLineStartY, offset, mLineStartY + mLineHeight, mThinPaint);
            }
            // Records the last tick's X even when that tick was skipped as outside the padding.
            mSliderFarRightPos = offset;

            canvas.drawLine(mViewWidth / 2.0f, mCenterIndicatorStartY, mViewWidth / 2.0f,
                    mCenterIndicatorStartY + mCenterIndicatorHeight, mThickPaint);
        } else if (mSliderType == SLIDER_TYPE.TYPE_CIRCLE) {
            float centerY = getHeight() / 2f;
            // The gradient is built once from the anchor and track width of the first such frame,
            // with its end colours swapped in RTL; the thin paint keeps the white colour
            // afterwards.
            if (mDrawBackgroundGradient) {
                if (mBackgroundGradient == null) {
                    mBackgroundGradient = new LinearGradient(mStartOffSet, centerY, mStartOffSet + mLineWidth, centerY,
                            new int[] {
                                    mIsRtlDirection ? ContextCompat.getColor(getContext(),
                                            R.color.manual_wb_slider_line_end_color) : ContextCompat.getColor(getContext(),
                                            R.color.manual_wb_slider_line_start_color),
                                    ContextCompat.getColor(getContext(), R.color.manual_wb_slider_line_center_color),
                                    mIsRtlDirection ? ContextCompat.getColor(getContext(),
                                            R.color.manual_wb_slider_line_start_color) : ContextCompat.getColor(getContext(),
                                            R.color.manual_wb_slider_line_end_color)
                            },
                            new float[] { 0, 0.5f, 1.0f }, Shader.TileMode.CLAMP);
                }
                mThinPaint.setShader(mBackgroundGradient);
                mThinPaint.setColor(Color.WHITE);
            }
            canvas.drawLine(mStartOffSet, centerY, mStartOffSet + mLineWidth, centerY, mThinPaint);
            // With the gradient shown, the filled part is left out.
            if (!mDrawBackgroundGradient) {
                canvas.drawLine(mStartOffSet, centerY, drawOffSet, centerY, mThickPaint);
            }
            // The knob ring is centred one radius right of the drawn offset, which marks its left
            // edge.
            canvas.drawCircle(drawOffSet + mCircleRadius, centerY, mCircleRadius, mThickPaint);
            mSliderFarRightPos = mStartOffSet + mLineWidth;
            if (mDrawManualAutoHint && mManualAutoHint != null) {
                mManualAutoHint.setBounds((getWidth() - mManualAutoHint.getIntrinsicWidth()) / 2, (getHeight() - mManualAutoHint.getIntrinsicHeight()) / 2,
                        (getWidth() + mManualAutoHint.getIntrinsicWidth()) / 2, (getHeight() + mManualAutoHint.getIntrinsicHeight()) / 2);
                mManualAutoHint.draw(canvas);
            }
        } else if (mSliderType == SLIDER_TYPE.TYPE_CIRCLE_HALF) {
            float centerY = getHeight() / 2f;
            float offsetX = (mViewWidth - mLineWidth) / 2f;
            canvas.drawLine(offsetX, centerY, (mViewWidth + mLineWidth) / 2f, centerY, mThinPaint);
            // The fill runs from the track centre to the knob only once the knob has moved more
            // than a radius; left of centre it ends at the knob's right edge.
            if (Math.abs(mMoveOffSet) > mCircleRadius) {
                canvas.drawLine(mStartOffSet + mCircleRadius, centerY,
                        drawOffSet < (mStartOffSet + mCircleRadius) ? drawOffSet + 2 * mCircleRadius : drawOffSet, centerY, mThickPaint);
            }
            canvas.drawCircle(drawOffSet + mCircleRadius, centerY, mCircleRadius, mThickPaint);
            mSliderFarRightPos = mStartOffSet + mLineWidth;
        } else if (mSliderType == SLIDER_TYPE.TYPE_POINT_INDICATOR) {
            float centerY = getHeight() / 2f;
            float offset = 0f;
            for (int i = 0; i < mIndicatorCount; i++) {
                offset = mStartOffSet + mLinePadding * i;
                // Dots within one radius of the knob's centre are hidden under it.
                if (offset < (drawOffSet - mCircleRadius) || offset > (drawOffSet + mCircleRadius)) {
                    canvas.drawCircle(offset, centerY, mDefaultIndicatorRadius, mThinPaint);
                }
            }
            mSliderFarRightPos = offset;
            // Here the knob is centred on the drawn offset itself, matching the dot positions.
            canvas.drawCircle(drawOffSet, centerY, mCircleRadius, mThickPaint);
        }
        // Caps the recorded right end at the end padding.
        mSliderFarRightPos = Math.min(getWidth() - getPaddingEnd(), mSliderFarRightPos);
    }
}
