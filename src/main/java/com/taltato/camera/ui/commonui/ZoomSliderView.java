/*
 * Draws a horizontal zoom ruler and turns horizontal drags into zoom values. Tick positions come
 * from one spacing rule shared by initialZoomLengthValueMap and onDraw: ten equal gaps from 1x to
 * 2x, then gaps that shrink every second tick, with each even tick marking the next integer zoom.
 * mMoveOffSet shifts the whole ruler. Touch moves, flings in computeScroll and setCurrentValue all
 * change it, calculateZoomValue maps it back to a zoom value for the listener and a haptic tick,
 * and onActionUp snaps it back into range. With ultra-wide support a 0.6x mark sits one padding to
 * the left of 1x, and positive offsets reach it.
 */
package com.taltato.camera.ui.commonui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Range;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.OverScroller;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.taltato.camera.R;
import com.taltato.camera.ui.utils.MathUtils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;
import com.taltato.common.utils.VibratorHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.TreeMap;

public class ZoomSliderView extends View {
    private static final String TAG = "ZoomSliderView";
    private ZoomValueChangeListener mZoomListener;
    private int mLineHeight;
    private int mCenterIndicatorHeight;
    private float mStartY;
    private float mStartFocal;
    private final Paint mThickPaint = new Paint();
    private final Paint mThinPaint = new Paint();
    private final Paint mFocalPaint = new Paint();
    private final Paint mCenterIndicatorPaint = new Paint();
    /**
     * Default tick count: indices 0 to 46, so the last even tick maps to 46 / 2 - 3 = 20x.
     * initialZoomLengthValueMap uses whatever count is set when it runs, which is from initial.
     */
    private int mIndicatorCount = 47;
    private float mStartOffSet = 0;
    /**
     * 0 puts 1x under mStartOffSet. Negative values shift the ruler left toward higher zoom, and
     * positive values, up to mMaxMoveOffset, shift it right toward 0.6x.
     */
    private float mMoveOffSet; //偏移量
    /**
     * 0 without ultra-wide support, otherwise mUltraWideAnglePadding; set by
     * setSupportUltraWideAngle.
     */
    private float mMaxMoveOffset; //底部最大滑动距离
    /**
     * Stored negated by updateSupportZoomRange, so it is zero or below. Until that call it is 0,
     * so moves left of 1x count as past the limit.
     */
    private float mMinMoveOffset; //顶部最大滑动距离
    private float mPointDownX; //之前触摸点的位置
    private float mUltraWideAnglePadding; //超广角的数字距离
    private int mDivider1T2Padding; //1-2刻度左边线间距
    private int mDivider2ToMaxPaddingBase; //2满格到末尾的刻度左边线间距初始值
    private float mDecreaseDivider; //迭减值
    private float mMaxZoomValue; //最大变焦值
    private boolean mShowSliderBackground = true;
    private boolean mSupportUltraWideAngle = ProductConfig.isSupportWideLens;//是否支持超广角
    private boolean mSupportSat;//是否支持超广角数字变焦
    private int mThickPaintAlpha;
    private int mThinPaintAlpha;
    private float mIndicatorTextY;
    private static final int sMaxZoomValueSize = ProductConfig.MAX_ZOOM;
    /**
     * Maps a zoom value to the distance in pixels from the 1x tick to that value's tick; the 0.6
     * entry is negative. Sorted keys let calculateZoomValue walk them in order.
     */
    private final TreeMap<Float, Float> mZoomLengthValueMap = new TreeMap<>();
    /**
     * Filled only when zoom inside the ultra-wide span is supported. Each 0.1 step from 0.6 to 0.9
     * owns a quarter of the positive offset range, and larger offsets mean smaller zoom.
     */
    private final TreeMap<Float, Range<Float>> mMarcoZoomLengthValueMap = new TreeMap<>();
    private OverScroller mScroller;
    /**
     * Scroller X seen at the previous computeScroll, so that only the change is applied.
     */
    private float mLastScrollX;
    private float mGradientWidth;
    /**
     * Step value and time of the last haptic tick, used by shouldTick; -1 means none yet.
     */
    private float mLastBias = -1;
    private long mTickTime = -1;
    private Map<Float, Float> mRatioFocalMapBack;
    private Map<Float, Float> mRatioFocalMapFront;

    private int mFocalHeight;

    /**
     * Only the back map is read, in drawFocalLength. It must be set before the first draw, because
     * it is dereferenced there without a null check.
     */
    public void setRatioFocalMap(Map<Float, Float> ratioFocalMapBack, Map<Float, Float> ratioFocalMapFront) {
        mRatioFocalMapBack = ratioFocalMapBack;
        mRatioFocalMapFront = ratioFocalMapFront;
    }

    public ZoomSliderView(Context context) {
        this(context, null);
    }

    public ZoomSliderView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomSliderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initial(attrs);
    }

    public void setZoomValueChangeListener(ZoomValueChangeListener listener) {
        mZoomListener = listener;
    }

    /**
     * Moves the ruler so the given zoom sits under the start offset. Exact keys use their stored
     * distance; other values interpolate between the floor and ceiling keys, with 0.6 as the lower
     * key below 1x. For 2.5 the distance is half of 2's plus half of 3's. For 0.8 with ultra-wide
     * it is half of -padding, so mMoveOffSet becomes padding / 2. If either neighbour key is
     * missing, such as 0.6 without ultra-wide, nothing changes. No listener is notified.
     */
    public void setCurrentValue(float value) {
        Float offSet = mZoomLengthValueMap.get(value);
        if (offSet == null) { // Adapt linear transform curve
            double rawValue = value;
            float upValue = (float) Math.ceil(rawValue);
            float lowValue = value > 1 ? (float) Math.floor(rawValue) : 0.6f;
            float bias = (value - lowValue) / (upValue - lowValue);
            Float upRatio = mZoomLengthValueMap.get(upValue);
            Float lowRatio = mZoomLengthValueMap.get(lowValue);
            if (upRatio != null && lowRatio != null) {
                offSet = (1 - bias) * lowRatio + bias * upRatio;
            }
        }
        LogUtil.d(TAG, "setCurrentValue=" + value + ",offSet " + offSet);
        if (offSet != null) {
            // Negated because shifting the ruler left by a tick's distance brings that tick to the
            // start offset.
            mMoveOffSet = -offSet;
            postInvalidate();
        }
    }

    /**
     * The minimum offset is passed as a positive distance and stored negated. The tick map is not
     * rebuilt here.
     */
    public void updateSupportZoomRange(int indicatorCount, float minMoveOffset, float maxZoomValue) {
        mIndicatorCount = indicatorCount;
        mMinMoveOffset = -minMoveOffset;
        mMaxZoomValue = maxZoomValue;
    }

    public void setSupportUltraWideAngle(boolean supportUltraWideAngle, boolean supportSat) {
        // Both flags are masked by the product setting, and in-span zoom also requires ultra-wide.
        mSupportUltraWideAngle = supportUltraWideAngle && ProductConfig.isSupportWideLens;
        mSupportSat = supportSat && mSupportUltraWideAngle;
        if (mSupportUltraWideAngle) {
            mMaxMoveOffset = mUltraWideAnglePadding;
            // 0.6 sits a full padding to the left of 1x, hence the negative distance.
            mZoomLengthValueMap.put(0.6f, -mMaxMoveOffset);
            if (supportSat) {//支持变焦
                // The four ranges split [0, padding] into quarters; with padding 96, 0.7 owns [48,
                // 72].
                mMarcoZoomLengthValueMap.put(0.6f, new Range<>(mMaxMoveOffset / 4f * 3f, mMaxMoveOffset));
                mMarcoZoomLengthValueMap.put(0.7f, new Range<>(mMaxMoveOffset / 2f, mMaxMoveOffset / 4f * 3f));
                mMarcoZoomLengthValueMap.put(0.8f, new Range<>(mMaxMoveOffset / 4f, mMaxMoveOffset / 2f));
                mMarcoZoomLengthValueMap.put(0.9f, new Range<>(ZERO, mMaxMoveOffset / 4f));
            }
        } else {
            mMaxMoveOffset = ZERO;
            // Dropping the 0.6 key hides it from the zoom search and from setCurrentValue
            // interpolation.
            mZoomLengthValueMap.remove(0.6f);
        }
        // invalidate must run on the main thread; from any other thread the redraw is posted.
        if (Looper.getMainLooper().isCurrentThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
        LogUtil.d(TAG, "setSupportUltraWideAngle: " + mZoomLengthValueMap);
    }

    private void initial(AttributeSet attrs) {
        mThickPaint.setAntiAlias(true);
        mThinPaint.setAntiAlias(true);
        mCenterIndicatorPaint.setAntiAlias(true);
        mCenterIndicatorPaint.setColor(ContextCompat.getColor(getContext(), R.color.zoom_slider_indicator_color));
        mCenterIndicatorPaint.setStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.zoom_slider_center_indicator_stroke_width));

        // The pixel defaults apply when the layout leaves an attribute out.
        @SuppressLint("Recycle") TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ZoomSliderView);
        int strokeThickColor = typedArray.getColor(R.styleable.ZoomSliderView_thickStrokeColor, Color.WHITE);
        int strokeThinColor = typedArray.getColor(R.styleable.ZoomSliderView_thinStrokeColor, Color.WHITE);
        int strokeThickWidth = typedArray.getDimensionPixelSize(R.styleable.ZoomSliderView_thickStrokeWidth, 1);
        int strokeThinWidth = typedArray.getDimensionPixelSize(R.styleable.ZoomSliderView_thinStrokeWidth, 1);
        mLineHeight = typedArray.getDimensionPixelSize(R.styleable.ZoomSliderView_lineHeight, 60);
        mCenterIndicatorHeight = typedArray.getDimensionPixelSize(R.styleable.ZoomSliderView_centerIndicatorHeight, 24);
        mUltraWideAnglePadding = typedArray.getDimensionPixelSize(R.styleable.ZoomSliderView_ultraWideAnglePadding, 96);
        mThickPaint.setStrokeWidth(strokeThickWidth);
        mThickPaint.setColor(strokeThickColor);
        mThickPaint.setTextAlign(Paint.Align.CENTER);
        mThickPaint.setTypeface(ContextUtil.sSelectTypeface);
        mThickPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.zoom_slider_indicator_text_size));

        mThinPaint.setStrokeWidth(strokeThinWidth);
        mThinPaint.setColor(strokeThinColor);

        mFocalPaint.setColor(ContextCompat.getColor(getContext(), R.color.zoom_slider_focal_color));
        mFocalPaint.setTextAlign(Paint.Align.CENTER);
        mFocalPaint.setTypeface(ContextUtil.sLetteraMonoLLTypeface);
        mFocalPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.zoom_slider_focal_text_size));
        mFocalHeight = getContext().getResources().getDimensionPixelSize(R.dimen.zoom_slider_focal_height);
        typedArray.recycle();

        mIndicatorStartY = getContext().getResources().getDimensionPixelSize(R.dimen.zoom_slider_center_indicator_margin_top);
        mIndicatorTextY = getContext().getResources().getDimensionPixelSize(R.dimen.zoom_slider_indicator_text_martin_top);

        mDivider1T2Padding = getContext().getResources().getDimensionPixelSize(R.dimen.zoom_slider_line_1t2_divider_padding);
        mDivider2ToMaxPaddingBase = getContext().getResources().getDimensionPixelSize(R.dimen.zoom_slider_line_2t20_divider_padding_base);
        mDecreaseDivider = getContext().getResources().getDimension(R.dimen.zoom_slider_line_2t20_decrease_padding);
        // Captured after the colours are set, because setColor also sets alpha. calculateAlpha
        // scales from these base values, since the paint alpha is overwritten while drawing.
        mThickPaintAlpha = mThickPaint.getAlpha();
        mThinPaintAlpha = mThinPaint.getAlpha();
        mGradientWidth = getContext().getResources().getDimensionPixelSize(R.dimen.slider_view_gradient_width);
        mStartOffSet = ContextUtil.sScreenW / 2f; //初始状态下第一根线居中
        mMaxMoveOffset = ZERO;
        // Drives flings; computeScroll reads it.
        mScroller = new OverScroller(getContext());
        //填充初始数据
        for (int i = 1; i <= sMaxZoomValueSize; i++) {
            if (i == 1) {
                mZoomLengthValueMap.put(1.0f, 0f);
            } else {
                mZoomLengthValueMap.put((float) i, -1f);
            }
        }
        initialZoomLengthValueMap();
    }

    //初始化变焦与偏移量映射的集合
    private void initialZoomLengthValueMap() {
        // mStartOffSet is subtracted again when storing, which leaves plain distances from the 1x
        // tick.
        float tempOffset = mStartOffSet + mMoveOffSet;
        //第一段刻线之间的距离一样
        float divider = ZERO;
        for (int i = 0; i < mIndicatorCount; i++) {
            if (i <= 10) {
                divider = mDivider1T2Padding;
                // Tick 10 does not advance, so the second segment's first gap starts from 2x.
                if (i == 10) { //停留到2倍的位置
                    divider = mDivider2ToMaxPaddingBase;
                    mZoomLengthValueMap.put(2f, tempOffset - mStartOffSet);
                } else {
                    tempOffset += divider;
                }
            } else {
                //第二段刻线间距逐渐递减
                tempOffset += divider;
                if (i % 2 == 0) {//偶数刻线对应整数变焦值
                    divider -= mDecreaseDivider;
                    mZoomLengthValueMap.put((float) (i / 2 - 3), tempOffset - mStartOffSet);
                }
            }
        }
    }

    /**
     * Read in onDraw; no redraw is requested here.
     */
    public void setShowBackground(boolean showBackground) {
        mShowSliderBackground = showBackground;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centres the tick lines vertically; focal-length labels sit mFocalHeight above them.
        mStartY = (getHeight() - mLineHeight) / 2f;
        mStartFocal = mStartY - mFocalHeight;
    }

    private VelocityTracker mVelocityTracker;

    /**
     * Consumes every pointer event and returns true. mPointDownX is updated after each event,
     * including ACTION_DOWN, so a move applies only the change since the previous event, damped by
     * 1.5: a 30 px drag shifts the ruler 20 px. A listener must be set before touches arrive,
     * because isZoomAvailable is called on it unguarded. Lifting, cancelling or a secondary finger
     * going up snaps the ruler through onActionUp.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Feeds the tracker that countVelocityTracker reads for fling speed.
        mVelocityTracker.addMovement(event);
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                float offSetX = (event.getX() - mPointDownX) / 1.5f;
                if (mZoomListener.isZoomAvailable(offSetX)) {
                    updateMoveValue(true, offSetX, false);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                onActionUp();
                break;
            case MotionEvent.ACTION_UP:
                onActionUp();
                break;
            default:
                break;
        }
        mPointDownX = x;
        return true;
    }

    /**
     * Runs while a fling from countVelocityTracker is active. Each frame applies the scroller's
     * change since mLastScrollX, damped by 1.5 like drags, and updateMoveValue ends the fling at a
     * limit. Within 5 px of the final X the fling counts as done and the ruler snaps.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            int finalValue = Math.abs(mScroller.getCurrX() - mScroller.getFinalX());
            if (finalValue <= 5) {//找一个合适的阀值来确定渐变完成
                onActionUp();
            } else {
                //获取当前的值
                float currValue = mScroller.getCurrX();
                //更新偏移量
                updateMoveValue(true, (currValue - mLastScrollX) / 1.5f, true);
                //更新上一个值
                mLastScrollX = currValue;
            }
        }
    }

    /**
     * Stops any fling and settles the offset. Past the far end it is clamped to mMinMoveOffset
     * without notifying the listener. Without ultra-wide, mMaxMoveOffset is 0, so any non-negative
     * offset returns to 1x. With ultra-wide, an offset at or beyond the padding settles on 0.6x,
     * and values between 0 and the padding stay where they are. Negative offsets within range are
     * left alone.
     */
    public void onActionUp() {
        mScroller.forceFinished(true);
        if (mMoveOffSet < mMinMoveOffset) {
            mMoveOffSet = mMinMoveOffset;
            invalidate();
        } else if (mMoveOffSet >= (mMaxMoveOffset / 2f)) {
            if (mSupportUltraWideAngle && mMoveOffSet < mMaxMoveOffset) {
                return;
            }
            mMoveOffSet = mMaxMoveOffset;
            calculateZoomValue(true, true);
            invalidate();
        } else if (mMoveOffSet > ZERO && mMoveOffSet < (mMaxMoveOffset / 2f)) {
            if (mSupportUltraWideAngle) return;
            mMoveOffSet = ZERO;
            calculateZoomValue(true, false);
            invalidate();
        }
    }

    /**
     * Measures velocity in pixels per 700 ms. Above 300 it starts a fling from X 0, unbounded to
     * the left and capped at 300 to the right, and mLastScrollX restarts at 0 to match. Slower
     * releases just snap.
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

    /**
     * Adds a shift to the offset, then recomputes the zoom and redraws. Past either limit, a fling
     * (overLimitEndScrollIfNeed) is stopped and settled. A drag instead keeps only a third of the
     * step as resistance: a 9 px step past the edge moves 3 px.
     */
    public void updateMoveValue(boolean notifyChange, float offSetX, boolean overLimitEndScrollIfNeed) {
        mMoveOffSet += offSetX;
        LogUtil.i(TAG, "updateMoveValue: " + mMoveOffSet + ",max=" + mMaxMoveOffset + ",min=" + mMinMoveOffset);
        if (mMoveOffSet > mMaxMoveOffset || mMoveOffSet < mMinMoveOffset) {
            if (overLimitEndScrollIfNeed) {
                onActionUp();
            } else {
                mMoveOffSet -= offSetX;
                mMoveOffSet += offSetX / 3f;
            }
        }
        // Without in-span zoom, any non-negative offset jumps to an end: a rightward step goes to
        // 0.6x, and a zero or leftward step goes back to 1x.
        if (mSupportUltraWideAngle && !mSupportSat && mMoveOffSet >= ZERO) {
            mMoveOffSet = offSetX > ZERO ? mMaxMoveOffset : ZERO;
        }
        // A rightward step (offSetX > 0), which lowers the zoom value, is passed as isIncreasing.
        calculateZoomValue(notifyChange, offSetX > 0);
        invalidate();
    }

    /**
     * Decides whether a zoom change crosses a haptic step. Reaching exactly 0.6 ticks once, until
     * another value is seen. Below 2 the step value is the hundredths digit, so 1.47 gives 7, up
     * to float rounding. From 2 on it is the hundredths within each half, so 3.2 gives 20. A tick
     * fires when that value rose (isIncreasing) or fell against mLastBias. It is dropped if
     * another tick fired under 40 ms ago, and mLastBias is updated either way.
     */
    private boolean shouldTick(float currentBias, boolean isIncreasing) {
        if (currentBias == 0.6f) {
            if (mLastBias != currentBias) {
                mLastBias = currentBias;
                return true;
            }
            return false;
        } else if (currentBias < 2) {
            currentBias = (int) (currentBias * 100 % 10); //step
        } else {
            currentBias = (int) (currentBias * 100 % 50); //step
        }
        boolean tick = false;
        if (isIncreasing) {
            if (currentBias > mLastBias) {
                tick = true;
            }
        } else {
            if (currentBias < mLastBias) {
                tick = true;
            }
        }
        mLastBias = currentBias;
        if (tick) {
            long time = System.currentTimeMillis();
            if (time - mTickTime < 40) return false;
            mTickTime = time;
        }
        return tick;
    }

    private static final float ZERO = 0f;

    /**
     * Maps mMoveOffSet to a zoom value, checking cases in order. At or beyond the padding with
     * ultra-wide it gives 0.6. At 0, or positive without in-span zoom, it gives 1. Positive with
     * in-span zoom uses the range search. At or past the far limit it gives mMaxZoomValue.
     * Otherwise it takes the integer mark at or before the distance plus a fraction toward the
     * next integer. It then notifies the listener if asked and may vibrate. It returns false only
     * for an empty map.
     */
    private boolean calculateZoomValue(boolean notifyChange, boolean isIncreasing) {
        if (mZoomLengthValueMap.isEmpty()) {
            return false;
        }
        float currentSelectValue = 1f;
        if (mSupportUltraWideAngle && mMoveOffSet >= mMaxMoveOffset) {
            currentSelectValue = 0.6f;
        } else if (mMoveOffSet == ZERO || (!mSupportSat && mMoveOffSet > 0)) {
            currentSelectValue = 1.0f; //当偏移量为0或超广角未开启变焦功能的时候显示值为1
        } else if (mMoveOffSet > ZERO && mSupportSat) {
            currentSelectValue = searchMarcoZoomValue(mMoveOffSet);
        } else if (mMoveOffSet <= mMinMoveOffset) {
            currentSelectValue = mMaxZoomValue;
        } else {
            Float[] zoomValueIndex = mZoomLengthValueMap.keySet().toArray(new Float[0]);
            // Keys come back in ascending order, so the walk stops at the last integer mark whose
            // distance is not past |offset|.
            currentSelectValue = searchIndexInOrderlyRange(zoomValueIndex, Math.abs(mMoveOffSet), mSupportUltraWideAngle);//简单的判断就行 列表已经排序好
            Float currentOffSet = mZoomLengthValueMap.get(currentSelectValue);
            Float nextOffset = mZoomLengthValueMap.get(currentSelectValue + 1);
            if (currentOffSet != null && nextOffset != null) {
                // MathUtils.round turns the distance past the base mark and the gap to the next
                // integer mark into the fraction added to the base. For example, marks 2 at 200 px
                // and 3 at 260 px with offset -230 give a distance of 30 over a gap of 60.
                float roundBias = MathUtils.round(Math.abs(mMoveOffSet) - currentOffSet, nextOffset - currentOffSet, 2, 1);
                Log.i(TAG, "calculateZoomValue: baseZoomValue=" + currentSelectValue + ",offset" + mMoveOffSet + ", round=" + roundBias);
                currentSelectValue = currentSelectValue + roundBias;
            }
        }
        if (notifyChange && mZoomListener != null) {
            mZoomListener.onValueChange(currentSelectValue);
        }
        if (ZoomSliderView.this.shouldTick(currentSelectValue, isIncreasing)) {
            // No vibration while the listener reports video recording.
            if (mZoomListener != null && !mZoomListener.isVideoRecording()) {
                VibratorHelper.vibrate(2);
            }
        }
        return true;
    }

    /**
     * Draws ticks left to right from the 1x position startX, using the spacing of
     * initialZoomLengthValueMap so that labels match the stored distances. Each line's alpha fades
     * near both padded edges.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShowSliderBackground) {
            canvas.drawColor(ContextCompat.getColor(getContext(), R.color.zoom_slider_background));
        }
        float startX = mStartOffSet + mMoveOffSet; //偏移起始线
        float endY = mStartY + mLineHeight;
        // The 0.6 line and label are skipped once they pass the left padding. The three thin
        // in-span lines are drawn regardless, and calculateAlpha makes any left of the padding
        // fully transparent.
        if (mSupportUltraWideAngle) {
            float limitStartX = startX - mUltraWideAnglePadding; //往左偏移一个超广角的距离
            float ultraWideAngleAverageDivider = mUltraWideAnglePadding / 4f;
            boolean shouldDrawText = limitStartX >= getPaddingStart(); //超广角0.6数字需要绘制
            if (shouldDrawText) {//需要绘制数字和大线
                mThickPaint.setAlpha(calculateAlpha(mThickPaint, limitStartX));
                canvas.drawLine(limitStartX, mStartY, limitStartX, endY, mThickPaint);
                canvas.drawText(String.valueOf(0.6f), limitStartX, mIndicatorTextY, mThickPaint);
                drawFocalLength(canvas, 0.6f, limitStartX);
            }
            if (mSupportSat) {
                for (int i = 0; i < 3; i++) {
                    limitStartX = limitStartX + ultraWideAngleAverageDivider;
                    mThinPaint.setAlpha(calculateAlpha(mThinPaint, limitStartX));
                    canvas.drawLine(limitStartX, mStartY, limitStartX, endY, mThinPaint);
                }
            }
        }
        float divider = ZERO;
        for (int i = 0; i < mIndicatorCount; i++) {
            if (i <= 10) {
                divider = mDivider1T2Padding;
                // First-segment ticks are drawn only inside the padded width but still advance, so
                // later ticks keep their positions.
                if (startX >= getPaddingStart() && startX <= (getWidth() - getPaddingEnd())) {
                    Paint paint;
                    if (i == 0 || i == 10) {
                        paint = mThickPaint;
                    } else {
                        paint = mThinPaint;
                    }
                    paint.setAlpha(calculateAlpha(paint, startX));
                    canvas.drawLine(startX, mStartY, startX, endY, paint);
                    if (i == 0) {
                        canvas.drawText(String.valueOf(1), startX, mIndicatorTextY, paint);
                        drawFocalLength(canvas, 1, startX);
                    } else if (i == 10) {
                        canvas.drawText(String.valueOf(2), startX, mIndicatorTextY, paint);
                        drawFocalLength(canvas, 2, startX);
                    }
                }
                // Same rule as the map: tick 10 does not advance.
                if (i == 10) {
                    divider = mDivider2ToMaxPaddingBase;
                } else {
                    startX = startX + divider;
                }
            } else {
                //第二段刻线间距逐渐递减
                startX = startX + divider;
                Paint paint;
                if (i % 2 == 0) {//偶数用粗线,奇数用细线
                    divider -= mDecreaseDivider;
                    paint = mThickPaint;
                } else {
                    paint = mThinPaint;
                }
                // While the gap stays positive, later ticks lie further right, so the first one
                // past the right edge ends the loop. Ticks left of the padding are skipped but
                // still advance.
                if (startX >= getWidth() - getPaddingEnd()) {
                    break;
                }
                if (startX <= getPaddingStart()) {
                    continue;
                }
                paint.setAlpha(calculateAlpha(paint, startX)); //alpha
                canvas.drawLine(startX, mStartY, startX, endY, paint);
                // Only the last tick of this segment gets a label, showing the maximum as an
                // integer.
                if (i == mIndicatorCount - 1) {
                    canvas.drawText(String.valueOf((int) mMaxZoomValue), startX, mIndicatorTextY, paint);
                    drawFocalLength(canvas, mMaxZoomValue, startX);
                }
            }
        }
        //绘制最上面的一根
        canvas.drawLine(getWidth() / 2f, endY - mCenterIndicatorHeight, getWidth() / 2f, endY, mCenterIndicatorPaint);
    }

    private float mIndicatorStartY;

    /**
     * Uses the back map's entry for this ratio, or else scales the 1x focal length linearly: with
     * 26 at 1x, 3x draws 78. With neither entry present, nothing is drawn.
     */
    private void drawFocalLength(Canvas canvas, float value, float startX) {
        float focal;
        Float f = mRatioFocalMapBack.get(value);
        if (f != null) {
            focal = f;
        } else {
            Float mm = mRatioFocalMapBack.get(1f);
            if (mm != null) {
                focal = value * mm;
            } else {
                return;
            }
        }
        canvas.drawText(Util.formatFocalLength(focal), startX, mStartFocal, mFocalPaint);
    }

    /**
     * Finds the range that holds the offset and moves linearly from key + 0.1 at its lower end to
     * key at its upper end, truncated to three decimals. With padding 96, offset 60 falls in 0.7's
     * [48, 72] and gives about 0.7 + 12 / 24 / 10 = 0.75. At shared bounds the later, larger key's
     * result is kept. Offsets outside every range return -1.
     */
    private float searchMarcoZoomValue(float moveOffSet) {
        float[] result = {-1};
        mMarcoZoomLengthValueMap.forEach((key, value) -> {
            if (value.contains(moveOffSet)) {
                float result1 = key + (value.getUpper() - moveOffSet) / (value.getUpper() - value.getLower()) / 10f;
                result[0] = new BigDecimal(result1).setScale(3, RoundingMode.DOWN).floatValue();
            }
        });
        return result[0];
    }

    /**
     * Starts after the 0.6 key when it is present, since its distance is negative, and advances
     * while the next key's distance is not past moveOffSet. With keys 1, 2 and 3 at 0, 200 and
     * 260, a moveOffSet of 230 stops at 2. A null or empty array gives -1.
     */
    private float searchIndexInOrderlyRange(Float[] sortedOffset, float moveOffSet, boolean contains0_6) {
        int index = 0;
        if (contains0_6) {
            index = 1;
        }
        if (sortedOffset != null && sortedOffset.length > 0) {
            for (int i = index + 1; i < sortedOffset.length; i++) {
                Float startOffset = mZoomLengthValueMap.get(sortedOffset[i]);
                if (startOffset == null) {
                    return sortedOffset[index];
                }
                if (startOffset <= moveOffSet) {
                    index++;
                } else {
                    return sortedOffset[index];
                }
            }
            return sortedOffset[index];
        }
        return -1;
    }

    public float getMaxZoomValue() {
        return mMaxZoomValue;
    }

    private int calculateAlpha(Paint paint, float startX) { //根据位置计算边缘渐变透明度
        int alpha;
        if (paint == mThickPaint) {
            alpha = mThickPaintAlpha;
        } else {
            alpha = mThinPaintAlpha;
        }
        if (startX - getPaddingStart() <= mGradientWidth) {
            alpha = (int) (alpha / mGradientWidth * (startX - getPaddingStart()));
        } else if (startX > (getWidth() - getPaddingEnd()) - mGradientWidth) {
            alpha -= (int) (alpha / mGradientWidth * (startX - ((getWidth() - getPaddingEnd()) - mGradientWidth)));
        }
        return Math.max(0, alpha);
    }


    /**
     * isZoomAvailable can veto each drag step by its damped shift; isVideoRecording suppresses
     * haptics.
     */
    public interface ZoomValueChangeListener {
        void onValueChange(float value);

        boolean isZoomAvailable(float offSetX);

        boolean isVideoRecording();
    }
}
