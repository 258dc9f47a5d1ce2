/*
 * Wraps an inflated layout holding a title, a value label and a SeekBar, configured from XML
 * attributes, and re-exposes the bar's events through its own listener interface with this view as
 * the source. The constructor reads the attributes and inflates the layout; onFinishInflate then
 * binds the child views and applies the stored range, widths, title and placeholder visibility.
 * Progress changes are forwarded to the listener and, unless disabled, also rewrite the value
 * label. Most setters check for null because the child views are bound only in onFinishInflate.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltato.camera.R;
import com.taltato.camera.ui.utils.Utils;

public class CustomSeekBar extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

    protected TextView mTitleTextView;
    protected TextView mValueTextView;
    protected SeekBar mSeekBar;
    protected OnSeekBarChangeListener mChangeListener;
    protected boolean mAutoUpdateValueText;
    private int mTitleId;
    protected boolean mRightViewHolderVisible;
    private int mTitleWidth;
    private int mValueWidth;
    private int mMaxValue;
    private int mMinValue;

    public CustomSeekBar(Context context) {
        this(context, null);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing defStyleAttr lets a theme style supply defaults; otherwise the range is 0 to
        // 100, value text updates are on, and the right placeholder is hidden.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomScaleBar, defStyleAttr, 0);
        mTitleId = typedArray.getResourceId(R.styleable.CustomScaleBar_titleText, 0);
        mRightViewHolderVisible = typedArray.getBoolean(R.styleable.CustomScaleBar_rightViewVisible, false);
        mTitleWidth = typedArray.getDimensionPixelOffset(R.styleable.CustomScaleBar_titleWidth, 0);
        mValueWidth = typedArray.getDimensionPixelOffset(R.styleable.CustomScaleBar_valueWidth, 0);
        mAutoUpdateValueText = typedArray.getBoolean(R.styleable.CustomScaleBar_autoUpdateValueText, true);
        mMaxValue = typedArray.getInt(R.styleable.CustomScaleBar_maxValue, 100);
        mMinValue = typedArray.getInt(R.styleable.CustomScaleBar_minValue, 0);
        typedArray.recycle();
        // Attaching to this view makes the layout's children direct children here, so findViewById
        // in onFinishInflate can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.custom_seekbar, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleTextView = findViewById(R.id.title_text_view);
        mValueTextView = findViewById(R.id.value_text_view);
        // This view is looked up only so its width can be set from the valueWidth attribute.
        View view = findViewById(R.id.progress_value_view);
        mSeekBar = findViewById(R.id.seek_bar);
        mSeekBar.setMax(mMaxValue);
        mSeekBar.setMin(mMinValue);
        // This view listens to the inner bar and forwards events to mChangeListener.
        mSeekBar.setOnSeekBarChangeListener(this);
        // A width of 0 means the attribute was not set, so the layout's own width is kept.
        if(mTitleWidth != 0){
            ViewGroup.LayoutParams layoutParams = mTitleTextView.getLayoutParams();
            layoutParams.width = mTitleWidth;
            mTitleTextView.setLayoutParams(layoutParams);
        }
        if(mValueWidth != 0){
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = mValueWidth;
            view.setLayoutParams(layoutParams);
        }
        if(mTitleId != 0){
            mTitleTextView.setText(mTitleId);
        }
        // The placeholder on the right is removed from layout unless the rightViewVisible
        // attribute is true.
        if(!mRightViewHolderVisible){
            findViewById(R.id.hold_place).setVisibility(View.GONE);
        }
    }

    public void setTitle(int stringRes){
        if(mTitleTextView != null){
            mTitleTextView.setText(stringRes);
        }
    }

    public void setTitle(String title){
        if(mTitleTextView != null){
            mTitleTextView.setText(title);
        }
    }

    public void setProgress(int progress){
        if(mSeekBar != null){
            // SeekBar clamps the value to its range and, if the value changes, calls
            // onProgressChanged with fromUser false, so the value label updates as well.
            mSeekBar.setProgress(progress);
        }
    }

    public int getProgress() {
        if(mSeekBar != null){
            return mSeekBar.getProgress();
        }
        // Returns 0 before the child views are bound.
        return 0;
    }

    /**
     * This view registers itself on the inner SeekBar and forwards calls. The listener is stored
     * even when no seek bar exists yet, and receives calls once the seek bar is looked up.
     */
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener){
        if(mSeekBar != null){
            mSeekBar.setOnSeekBarChangeListener(this);
        }
        this.mChangeListener = onSeekBarChangeListener;
    }

    public void setValueText(String value){
        if(mValueTextView != null){
            mValueTextView.setText(value);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The listener is told before the label is rewritten, and gets this wrapper rather than
        // the inner SeekBar.
        if(mChangeListener != null){
            mChangeListener.onProgressChanged(this, progress, fromUser);
        }
        if(mAutoUpdateValueText && mValueTextView != null){
            // The progress number is formatted by Utils.degree2StringWithPlus before it is shown.
            mValueTextView.setText(Utils.degree2StringWithPlus(progress,getContext()));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if(mChangeListener != null){
            mChangeListener.onStartTrackingTouch(this);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(mChangeListener != null){
            mChangeListener.onStopTrackingTouch(this);
        }
    }


    /**
     * Only onProgressChanged must be implemented; the tracking callbacks do nothing by default.
     */
    public interface OnSeekBarChangeListener{
        void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser);
        default void onStartTrackingTouch(CustomSeekBar seekBar){

        }
        default void onStopTrackingTouch(CustomSeekBar seekBar){

        }
    }

    /**
     * After this the label changes only through setValueText.
     */
    public void disableAutoUpdateValueText(){
        mAutoUpdateValueText = false;
    }

    public void setMax(int maxValue) {
        // The stored value is also what onFinishInflate applies to the bar.
        mMaxValue = maxValue;
        mSeekBar.setMax(maxValue);
    }

    public void setMin(int minValue) {
        mMinValue = minValue;
        mSeekBar.setMin(minValue);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches this layout without being handled by a
        // child, so it does not pass on to the parent.
        return true;
    }
}
