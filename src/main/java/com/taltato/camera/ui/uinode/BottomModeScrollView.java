/*
 * Shows a row of mode names built from a list of ModeData, keeps the index of the current item,
 * colours that item and slides the inner LinearLayout so its centre lines up with the centre of
 * the bar. setData rebuilds the row and leaves the centring to the next onLayout through
 * mScrollPending, because item positions are only known after layout. setCurPos centres at once,
 * or posts the work when the row has not been laid out. A GestureDetector watches touches without
 * taking them from the items and passes flings to the listener.
 */
package com.taltato.camera.ui.uinode;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltato.camera.R;
import com.taltato.common.ModeData;

import java.util.ArrayList;
import java.util.List;

/**
 * The bottom bar of mode names. The items sit in one row that slides so that the current item is
 * centred; the current item is drawn in the selected colour. Taps on an item go to the item click
 * listener, flings anywhere on the bar to the fling listener.
 */
public class BottomModeScrollView extends FrameLayout {
    /**
     * Length of an animated slide in setCurPos.
     */
    private static final int SCROLL_DURATION_MS = 250;

    public interface OnItemClickListener {
        void onItemClick(ViewHolder viewHolder);
    }

    public interface onFlingListener {
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    public static class ViewHolder {
        public int mPosition;
        public View mItemView;
        public ModeData mModeData;
    }

    private final LinearLayout mContainer;
    private final List<ViewHolder> mViewHolders = new ArrayList<>();
    private final GestureDetector mGestureDetector;
    private final int mSelectedColor;
    private final int mNormalColor;
    private OnItemClickListener mOnItemClickListener;
    private onFlingListener mFlingListener;
    /**
     * -1 means no current item, so no item gets the selected colour and scrollToCurrent does
     * nothing.
     */
    private int mCurPos = -1;
    /**
     * Set by setData so that the next onLayout centres the current item once the new items have
     * widths.
     */
    private boolean mScrollPending;

    public BottomModeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelectedColor = context.getColor(R.color.bottom_mode_text_selected_color);
        mNormalColor = context.getColor(R.color.bottom_mode_text_gradient_color_start);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        mContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(mContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.START | Gravity.CENTER_VERTICAL));
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector follow the rest of the gesture, which
                // onFling needs.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts as handled only when a listener is set and returns true.
                return mFlingListener != null && mFlingListener.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setFlingListener(onFlingListener listener) {
        mFlingListener = listener;
    }

    public void setData(List<ModeData> data) {
        // Old holders are dropped along with their views, so positions only mean something for the
        // current data.
        mContainer.removeAllViews();
        mViewHolders.clear();
        int padding = getResources().getDimensionPixelSize(
                R.dimen.bottom_horizon_scroll_view_text_container_padding);
        for (int i = 0; i < data.size(); i++) {
            ModeData modeData = data.get(i);
            TextView item = new TextView(getContext());
            item.setText(modeData.getName());
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, 0, padding, 0);
            item.setTextColor(mNormalColor);
            ViewHolder holder = new ViewHolder();
            holder.mPosition = i;
            holder.mItemView = item;
            holder.mModeData = modeData;
            // The lambda captures this item's holder, so the listener receives its position and
            // ModeData.
            item.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(holder);
                }
            });
            mViewHolders.add(holder);
            mContainer.addView(item, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // The current index survives a data change only while it is still in range; for example,
        // index 5 with three new items becomes -1.
        if (mCurPos >= mViewHolders.size()) {
            mCurPos = -1;
        }
        updateSelection();
        mScrollPending = true;
        requestLayout();
    }

    public int getCurPos() {
        return mCurPos;
    }

    public void setCurPos(int pos, boolean animation) {
        // An out-of-range position is ignored and the current selection stays as it was.
        if (pos < 0 || pos >= mViewHolders.size()) {
            return;
        }
        mCurPos = pos;
        updateSelection();
        // The scroll below takes the place of the one a setData left for the next layout.
        mScrollPending = false;
        // Width 0 means the row has not been laid out, so item lefts are not yet known; centring
        // runs later, without animation.
        if (mContainer.getWidth() == 0) {
            post(() -> scrollToCurrent(false));
        } else if (mContainer.isLayoutRequested()) {
            post(() -> scrollToCurrent(animation));
        } else {
            scrollToCurrent(animation);
        }
    }

    public ViewHolder findViewHolderByPosition(int pos) {
        if (pos < 0 || pos >= mViewHolders.size()) {
            return null;
        }
        return mViewHolders.get(pos);
    }

    private void updateSelection() {
        for (ViewHolder holder : mViewHolders) {
            boolean selected = holder.mPosition == mCurPos;
            holder.mItemView.setSelected(selected);
            ((TextView) holder.mItemView).setTextColor(selected ? mSelectedColor : mNormalColor);
        }
    }

    /**
     * Slides the row so the centre of the current item is at the centre of the bar.
     */
    private void scrollToCurrent(boolean animation) {
        ViewHolder holder = findViewHolderByPosition(mCurPos);
        if (holder == null) {
            return;
        }
        View item = holder.mItemView;
        // For example, with a bar 400 wide and an item at left 300 and 80 wide, the item centre is
        // 340 and the target is 200 - 340 = -140, moving the row 140 to the left.
        float target = getWidth() / 2f - (item.getLeft() + item.getWidth() / 2f);
        // Stops a running slide so it cannot carry on towards an older target.
        mContainer.animate().cancel();
        if (animation) {
            mContainer.animate().translationX(target).setDuration(SCROLL_DURATION_MS).start();
        } else {
            mContainer.setTranslationX(target);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centring depends on the bar width, so a size change needs it again as well as a pending
        // scroll.
        if (changed || mScrollPending) {
            mScrollPending = false;
            scrollToCurrent(false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector sees every event on its way to the items, and returning false still lets
        // taps reach them.
        mGestureDetector.onTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Receives the events that no item consumed, such as touches outside the items.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
