/*
 * Builds a two-choice toggle as a horizontal layout holding two centered TextViews, and draws a
 * stroked rounded rectangle behind the selected one. Styled attributes and dimension resources set
 * the outline, colors and child widths at construction. A click on a child sets mCornerOffset,
 * swaps text colors and moves the padding to the other side. requestLayout then makes onLayout
 * recompute the outline rectangle from that offset, and dispatchDraw paints it before the
 * children. The listener receives 0 for the first choice and 1 for the second.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltato.camera.R;
import com.taltato.common.utils.LogUtil;

/**
 * Toggle view that draws a rounded outline around the selected choice.
 * The inner part includes two TextView components.
 */
public class CornerToggleView extends LinearLayout
        implements View.OnClickListener {

    private final static String TAG = CornerToggleView.class.getName();

    /**
     * Zero from the attributes means the outline takes the view height at the first layout.
     */
    private float mCornerHeight;
    /**
     * Either 0 when the first choice is selected or mCornerToggleOffSet + mPaddingSize for the
     * second; onLayout matches on these two exact values.
     */
    private float mCornerOffset = 0;
    private float mCornerWidth;
    private float mCornerToggleOffSet;

    private float mCornerRadius;

    private int mSelectedTextColor;
    private int mNormalTextColor;

    private int mFirstChoiceSize;
    private int mSecondChoiceSize;
    private int mPaddingSize;

    private float mCornerStrokeWidth;
    private final RectF mSelectedRectF = new RectF();
    private final Paint mPaint = new Paint();

    private TextView mFirstChoiceView;
    private TextView mSecondChoiceView;

    private ToggleListener mListener;

    public CornerToggleView(Context context) {
        this(context, null);
    }

    public CornerToggleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornerToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {

        // Attributes are read by raw index into the fields below; a missing attribute falls back
        // to the given default, and the array is recycled once all values are read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CornerToggleView);
        mCornerHeight = array.getDimension(1, 0);
        mCornerStrokeWidth = array.getDimension(2, 0);
        int mCornerColor = array.getColor(6, Color.WHITE);
        mCornerRadius = array
                .getDimension(0, 108);

        mSelectedTextColor = array
                .getColor(7, Color.WHITE);
        mNormalTextColor = array
                .getColor(5, Color.BLACK);

        mCornerToggleOffSet = array
                .getDimension(3, 0);

        array.recycle();

        // Stroke style, so only the outline is drawn and the labels are not covered by a fill.
        mPaint.setAntiAlias(true);
        mPaint.setColor(mCornerColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mCornerStrokeWidth);

        mFirstChoiceSize = context.getResources()
                .getDimensionPixelSize(R.dimen.corner_toggle_view_first_size);
        mSecondChoiceSize = context.getResources()
                .getDimensionPixelSize(R.dimen.corner_toggle_view_second_size);
        mPaddingSize = context.getResources()
                .getDimensionPixelSize(R.dimen.corner_toggle_view_padding);

        mFirstChoiceView = new TextView(context);
        mFirstChoiceView.setGravity(Gravity.CENTER);
        mFirstChoiceView.setOnClickListener(this);
        mFirstChoiceView.setTextSize(12);
        mFirstChoiceView.setTextColor(mSelectedTextColor);

        mSecondChoiceView = new TextView(context);
        mSecondChoiceView.setGravity(Gravity.CENTER);
        mSecondChoiceView.setOnClickListener(this);
        mSecondChoiceView.setTextSize(12);
        mSecondChoiceView.setTextColor(mNormalTextColor);

        // Children get fixed widths from resources and full height, so the outline width can be
        // taken from these same sizes.
        LayoutParams firstParams = new LayoutParams(mFirstChoiceSize, LayoutParams.MATCH_PARENT);
        addView(mFirstChoiceView, firstParams);

        LayoutParams secondParams = new LayoutParams(mSecondChoiceSize, LayoutParams.MATCH_PARENT);
        addView(mSecondChoiceView, secondParams);
    }

    /**
     * 设置两个选项的text.
     */
    public void setToggleText(CharSequence[] text) {
        // At least two entries are needed and extra entries are ignored; on failure both labels
        // keep their current text.
        if (text == null || text.length < 2) {
            LogUtil.w(TAG, "setToggleText failed !");
            return;
        }

        mFirstChoiceView.setText(text[0]);
        mSecondChoiceView.setText(text[1]);
    }

    /**
     * 设置点击监听器.
     */
    public void setClickListener(ToggleListener listener) {
        mListener = listener;
    }

    /**
     * 重置滑动块至初始状态.
     */
    public void resetToggleState() {
        // Same offset, colors and padding as a click on the first choice, but the listener is not
        // notified.
        mCornerOffset = 0;
        mFirstChoiceView.setTextColor(mSelectedTextColor);
        mSecondChoiceView.setTextColor(mNormalTextColor);
        setPadding(0, 0, mPaddingSize, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Checked on each layout; once set to a nonzero height it stays fixed, even if the view is
        // later resized.
        if (mCornerHeight == 0) {
            mCornerHeight = getHeight();
        }

        // Half the stroke width is inset because a stroke is centered on the rectangle edge.
        // Example: stroke 4 and first size 100 give left 2 and right 102. For the second choice
        // with toggle offset 90 and padding 10, left is 100 and the width is the second size minus
        // 2. Any other offset keeps the left and width from the previous layout.
        if (mCornerOffset == 0) {
            mCornerWidth = mFirstChoiceSize;
            mSelectedRectF.left = mCornerOffset + mCornerStrokeWidth / 2;
        } else if (mCornerOffset == (mCornerToggleOffSet + mPaddingSize)) {
            mCornerWidth = mSecondChoiceSize - mCornerStrokeWidth / 2;
            mSelectedRectF.left = mCornerOffset;
        }
        mSelectedRectF.top = mCornerStrokeWidth / 2;

        mSelectedRectF.right = mSelectedRectF.left + mCornerWidth;
        mSelectedRectF.bottom = mCornerHeight - mSelectedRectF.top;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn before the children, so the labels sit on top of the outline.
        canvas.drawRoundRect(mSelectedRectF, mCornerRadius, mCornerRadius, mPaint);
        super.dispatchDraw(canvas);
    }

    @Override
    public void onClick(View v) {

        // Stays -1 if the click came from some other view, and the listener still receives that
        // value.
        int clickType = -1;
        if (v == mFirstChoiceView) {
            mCornerOffset = 0;
            mFirstChoiceView.setTextColor(mSelectedTextColor);
            mSecondChoiceView.setTextColor(mNormalTextColor);
            setPadding(0, 0, mPaddingSize, 0);
            clickType = 0;
        } else if (v == mSecondChoiceView) {
            mCornerOffset = mCornerToggleOffSet + mPaddingSize;
            mFirstChoiceView.setTextColor(mNormalTextColor);
            mSecondChoiceView.setTextColor(mSelectedTextColor);
            setPadding(mPaddingSize, 0, 0, 0);
            clickType = 1;
        }

        //更新，触发绘制
        requestLayout();

        if (mListener != null) {
            mListener.onClick(clickType);
        }
    }

    /**
     * type is 0 for the first choice and 1 for the second.
     */
    public interface ToggleListener {
        void onClick(int type);
    }
}
