/*
 * Snaps the filter strip to the attached child whose centre lies nearest the middle of the list.
 * findSnapView picks the vertical or horizontal OrientationHelper, and findCenterView scores each
 * child by distance to that middle, treating the first and last attached children as a quarter of
 * the spare screen width further inward so end items can also win. In right-to-left layouts the
 * two shifts swap sides.
 */
package com.taltato.camera.filter;

import android.view.View;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.common.utils.ContextUtil;

/**
 * @apiNote 让 RecyclerView 滚动到选中的 filter
 */
public class FilterSnapHelper extends LinearSnapHelper {

    public static final String TAG = "FilterSnapHelper";

    /**
     * Created on first use for the layout manager passed then and reused afterwards, so each stays
     * tied to that layout manager.
     */
    private OrientationHelper mVerticalHelper;
    private OrientationHelper mHorizontalHelper;
    /**
     * Item width in pixels from R.dimen.filter_item_size, used to size the end-item shift; kept
     * from the last non-null attach.
     */
    private int mItemSize;

    RecyclerView mRecyclerView;

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView)
            throws IllegalStateException {
        mRecyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
        if(recyclerView != null){
            mItemSize = recyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.filter_item_size);
        }
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mVerticalHelper == null) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return mVerticalHelper;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mHorizontalHelper == null) {
            mHorizontalHelper =
                    OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return mHorizontalHelper;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Vertical is tried first; if neither direction can scroll, null is returned and no snap
        // happens.
        if (layoutManager.canScrollVertically()) {
            return findCenterView(layoutManager, getVerticalHelper(layoutManager));
        } else if (layoutManager.canScrollHorizontally()) {
            return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
        }
        return null;
    }


    private View findCenterView(RecyclerView.LayoutManager layoutManager,
                                OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        // Middle of the space between the paddings, e.g. 0 + 1080 / 2 = 540 with no padding.
        final int center = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        int absClosest = Integer.MAX_VALUE;

        boolean rtl = ContextUtil.isRtl();
        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            int childCenter = 0;
            // The first and last items are shifted so they can also snap to the center.
            if (i == 0 && !rtl) {
                // The shift is (sScreenW − mItemSize) / 4: with a 1080 px screen and 200 px items
                // it is 220, so a first child centred at 100 scores as if at 320. Index 0 is the
                // first attached child, which is the adapter's first item only near the start.
                childCenter = (helper.getDecoratedStart(child) + (helper.getDecoratedMeasurement(child) / 2) + (ContextUtil.sScreenW - mItemSize) / 4);
            } else if (i == childCount - 1 && !rtl) {
                childCenter = (helper.getDecoratedStart(child) + (helper.getDecoratedMeasurement(child) / 2) - (ContextUtil.sScreenW - mItemSize) / 4);
            } else if(i == childCount - 1 && rtl){
                childCenter = (helper.getDecoratedStart(child) + (helper.getDecoratedMeasurement(child) / 2) + (ContextUtil.sScreenW - mItemSize) / 4);
            }else if(i == 0 && rtl){
                childCenter = (helper.getDecoratedStart(child) + (helper.getDecoratedMeasurement(child) / 2) - (ContextUtil.sScreenW - mItemSize) / 4);
            }else {
                childCenter =
                        helper.getDecoratedStart(child) + (helper.getDecoratedMeasurement(child) / 2);
            }
            // Strict less-than keeps the earlier child when two are equally close.
            int absDistance = Math.abs(childCenter - center);

            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }
}
