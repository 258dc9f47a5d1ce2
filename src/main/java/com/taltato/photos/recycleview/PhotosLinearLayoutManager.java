/*
 * Behaves as the stock LinearLayoutManager with one change: an IndexOutOfBoundsException raised
 * while laying out children is logged as a warning and swallowed rather than thrown on to
 * RecyclerView.
 */
package com.taltato.photos.recycleview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.common.utils.LogUtil;

public class PhotosLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "PhotosLinearLayoutManager";

    public PhotosLinearLayoutManager(Context context) {
        super(context);
    }

    public PhotosLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public PhotosLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // Only this exception type is caught, so any other error from the layout pass still
            // propagates; a swallowed one ends that pass with no retry.
            LogUtil.w(TAG, "onLayoutChildren ", e);
        }
    }
}
