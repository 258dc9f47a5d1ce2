/*
 * Adapts RecyclerView scroll callbacks for an AbsListView.OnScrollListener. Scroll states are
 * mapped one to one. onScroll is forwarded only when the first visible position, the visible count
 * or the item count differs from the values last forwarded.
 */
package com.taltato.photos.recycleview;

import android.widget.AbsListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns RecyclerView scroll callbacks into the AbsListView ones (scroll state, first visible item,
 * visible count, total count) that a list listener such as Glide's ListPreloader expects. Needs a
 * LinearLayoutManager.
 */
public class RecyclerToListViewScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Sent for any RecyclerView state outside the three mapped ones.
     */
    public static final int UNKNOWN_SCROLL_STATE = Integer.MIN_VALUE;

    private final AbsListView.OnScrollListener mScrollListener;
    /**
     * Starting at -1 makes the first onScrolled always forward, since visibleCount is never
     * negative.
     */
    private int mLastFirstVisible = -1;
    private int mLastVisibleCount = -1;
    private int mLastItemCount = -1;

    public RecyclerToListViewScrollListener(AbsListView.OnScrollListener scrollListener) {
        mScrollListener = scrollListener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        int listViewState;
        switch (newState) {
            case RecyclerView.SCROLL_STATE_DRAGGING:
                listViewState = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                break;
            case RecyclerView.SCROLL_STATE_IDLE:
                listViewState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                listViewState = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                break;
            default:
                listViewState = UNKNOWN_SCROLL_STATE;
        }
        // No AbsListView exists here, so the view argument is null, and the wrapped listener must
        // not use it.
        mScrollListener.onScrollStateChanged(null, listViewState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Throws ClassCastException for a layout manager that is not a LinearLayoutManager or one
        // of its subclasses, such as GridLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        // This is the difference of the two positions: first 3 and last 7 give 4. With no items
        // both positions are -1, and the count is 0.
        int visibleCount = Math.abs(firstVisible - layoutManager.findLastVisibleItemPosition());
        int itemCount = recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
        if (firstVisible != mLastFirstVisible || visibleCount != mLastVisibleCount
                || itemCount != mLastItemCount) {
            mScrollListener.onScroll(null, firstVisible, visibleCount, itemCount);
            mLastFirstVisible = firstVisible;
            mLastVisibleCount = visibleCount;
            mLastItemCount = itemCount;
        }
    }
}
