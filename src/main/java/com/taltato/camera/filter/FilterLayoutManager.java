/*
 * Lays out the filter strip linearly, centres the item reached by a smooth scroll, and refuses
 * horizontal scrolling while the UiEventProxy reports a capture or recording.
 * smoothScrollToPosition reuses one CenterSmoothScroller and records the requested position for
 * getTargetPosition, and onLayoutCompleted forwards each finished layout to an optional listener.
 */
package com.taltato.camera.filter;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.scheduler.UiEventProxy;

public class FilterLayoutManager extends LinearLayoutManager {

    private static final float MILLISECONDS_PER_INCH = 70f;
    private final CenterSmoothScroller mCenterSmoothScroller;
    /**
     * Last position passed to smoothScrollToPosition or setTargetPosition; it is stored when the
     * scroll starts, not when it ends.
     */
    private int mTargetPosition;
    private OnLayoutCompleteListener mOnLayoutCompleteListener;
    private UiEventProxy mUiEventProxy;

    public int getTargetPosition() {
        return mTargetPosition;
    }

    public void setTargetPosition(int targetPosition) {
        mTargetPosition = targetPosition;
    }

    public FilterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        mCenterSmoothScroller = new CenterSmoothScroller(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        mCenterSmoothScroller.setTargetPosition(position);
        startSmoothScroll(mCenterSmoothScroller);
        mTargetPosition = position;
    }

    public void setOnLayoutCompleteListener(OnLayoutCompleteListener listener) {
        mOnLayoutCompleteListener = listener;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        // The superclass runs first so the listener sees the finished layout.
        super.onLayoutCompleted(state);
        if (mOnLayoutCompleteListener != null) {
            mOnLayoutCompleteListener.onLayoutCompleted(state);
        }
    }

    /**
     * Must be set before the RecyclerView asks canScrollHorizontally, which reads this proxy
     * without a null check.
     */
    public void setUiEventProxy(UiEventProxy uiEventProxy) {
        mUiEventProxy = uiEventProxy;
    }

    /**
     * 拍摄或者录像的时候禁止左右滑动
     */
    @Override
    public boolean canScrollHorizontally() {
        return !mUiEventProxy.isCapturingOrRecording();
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {

        public CenterSmoothScroller(Context context) {
            super(context);
        }

        /**
         * Ignores snapPreference and returns the shift that puts the view's midpoint on the box's
         * midpoint. Example: a box 0..1080 has centre 540 and a view at 700..900 has midpoint 800,
         * so the result is -260.
         */
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                                    int snapPreference) {
            int boxCenter = boxStart + (boxEnd - boxStart) / 2;
            int viewMid = viewStart + (viewEnd - viewStart) / 2;
            return boxCenter - viewMid;
        }

        /**
         * Milliseconds per pixel: 70 ms per inch over the screen density, e.g. 70 / 420 ≈ 0.167 ms
         * per pixel at 420 dpi; a larger constant slows the scroll.
         */
        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
        }
    }

    public interface OnLayoutCompleteListener {

        void onLayoutCompleted(RecyclerView.State state);
    }
}
