/*
 * Makes RecyclerView draw itemTouchHelper.mOverdrawChild last and caches its child index in
 * mOverdrawChildPosition, where -1 means it has not been looked up yet.
 */
package com.taltato.common.widgets.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 重新滚动被选中的Child View的绘制顺序
 */
class ItemTouchHelperChildOrder implements RecyclerView.ChildDrawingOrderCallback {

    final ItemTouchHelper itemTouchHelper;

    ItemTouchHelperChildOrder(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    @Override
    public int onGetChildDrawingOrder(int childCount, int index) {
        // When there is no overdraw child, the default order is kept.
        if (itemTouchHelper.mOverdrawChild == null) {
            return index;
        }
        int position = itemTouchHelper.mOverdrawChildPosition;
        if (position == -1) {
            position = itemTouchHelper.mRecyclerView.indexOfChild(itemTouchHelper.mOverdrawChild);
            itemTouchHelper.mOverdrawChildPosition = position;
        }
        if (index == childCount - 1) {
            return position;
        }
        // Example with childCount 5 and position 1: indexes 0 to 4 map to 0, 2, 3, 4 and 1.
        return index < position ? index : index + 1;
    }
}
