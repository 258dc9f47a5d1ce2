/*
 * Overlays invisible, clickable child views on rectangles supplied by a list of FilterViewItem.
 * setData stores the list and posts viewCreator. viewCreator adds or removes plain Views until the
 * child count matches the item count, then gives each child its item's name as content description
 * and a click handler. onLayout places child i on item i's rect. The listener is read at click
 * time, so it may be set before or after setData.
 */
package com.taltato.camera.ui.glui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class FilterGridLayout extends ViewGroup {

    private List<? extends FilterViewItem> mData;
    private OnItemClickListener mOnItemClickListener;

    public FilterGridLayout(Context context) {
        super(context);
    }

    public FilterGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Center and Enter keys return false without reaching any child.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The l, t, r and b arguments are not used. Each child i takes the rect of item i; children
        // without an item keep their place until the posted rebuild removes them.
        int childCount = Math.min(getChildCount(), getItemCount());
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            FilterViewItem item = mData.get(i);
            Rect rect = item.getRect();
            childView.layout(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    public void setData(List<? extends FilterViewItem> data) {
        mData = data;
        // A pending rebuild is dropped first, so several setData calls before the next loop pass
        // cause only one rebuild, using the latest list.
        removeCallbacks(viewCreator);
        post(viewCreator);
    }

    final Runnable viewCreator = () -> {
        //View 复用
        int childCount = getChildCount();
        int itemCount = getItemCount();
        // For example, 3 children and 5 items add 2 new Views at the end.
        if (childCount < itemCount) {
            for (int i = 0; i < itemCount - childCount; i++) {
                // 1.创建一个view
                View view = new View(getContext());
                // 2.添加到当前容器
                addView(view);
            }
        } else if (childCount > itemCount) {
            //如果找到的itemview过多，就移除一部分
            for (int i = 0; i < childCount - itemCount; i++) {
                // Children are removed from the end. For example, 5 children and 2 items remove
                // indices 4, 3 and 2.
                removeViewAt(childCount - 1 - i);
            }
        }

        // After the adjustment the child count equals the item count, so mData.get(i) stays in
        // range.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            // 设置点击事件
            FilterViewItem item = mData.get(i);
            view.setContentDescription(item.getName());
            final int position = i;
            // Reused views get a new listener that replaces the old one, with the position and
            // item of this rebuild.
            view.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, position, item);
                }
            });
        }
    };

    public int getItemCount() {
        // A null list counts as empty, so the rebuild removes every child.
        return mData == null ? 0 : mData.size();
    }

    /**
     * 条目点击监听
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, FilterViewItem item);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }
}
