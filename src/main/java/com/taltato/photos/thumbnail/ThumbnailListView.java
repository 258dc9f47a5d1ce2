/*
 * Runs a horizontal thumbnail strip and tracks its scroll offset as a pixel value computed from
 * the first visible child, assuming every item takes the adapter's item width plus one margin on
 * each side. setCurrentThumbnail, scrollToX and animatorScrollToX take absolute offsets and turn
 * them into relative scrollBy calls against that computed value. The animated path first jumps to
 * within a fixed distance of the target, then lets the inner Animator step through the rest on a
 * handler loop. setAdapter must run before any geometry method, because it caches the item sizes
 * those methods use.
 */
package com.taltato.photos.thumbnail;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.common.utils.LogUtil;
import com.taltato.photos.recycleview.PhotosLinearLayoutManager;

public class ThumbnailListView extends RecyclerView {

    private static final String TAG = "ThumbnailListView";

    private LinearLayoutManager mLinearLayoutManager;
    private ThumbnailAdapter mAdapter;

    private int mViewWidth;
    private int mThumbnailWidth;
    private int mThumbnailHeight;
    private int mThumbnailMargin;
    private int mScrollLengthLimit;

    private Animator mAnimator;

    public ThumbnailListView(Context context) {
        this(context, null);
    }

    public ThumbnailListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbnailListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Stays 0 until the first layout pass, so centring in setCurrentThumbnail before then
        // works with an empty viewport.
        mViewWidth = r - l;
    }

    private void initialize(Context context) {
        mLinearLayoutManager = new PhotosLinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        this.setLayoutManager(mLinearLayoutManager);
    }

    /**
     * This is an overload, not an override of the base setAdapter, so item sizes are cached only
     * when an adapter is passed through this method.
     */
    public void setAdapter(ThumbnailAdapter adapter) {
        super.setAdapter(adapter);

        mAdapter = adapter;
        mAdapter.setThumbnailView(this);

        mThumbnailWidth = mAdapter.getItemWidth();
        mThumbnailHeight = mAdapter.getItemHeight();
        mThumbnailMargin = mAdapter.getItemMargin();

        // Set to 56 item slots. With a 100 px item and 4 px margins this is 56 * 108 = 6048 px,
        // the longest distance animatorScrollToX animates.
        mScrollLengthLimit = 56 * (mThumbnailWidth + 2 * mThumbnailMargin);
    }

    public int getViewWidth() {
        return mViewWidth;
    }

    public Rect getThumbnailItemRect(int position) {
        int sl = getScrollLength();

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        // For example, position 5 with width 100 and margin 4 starts at 544 in content
        // coordinates, so with a scroll length of 348 the rect starts at 196 on screen.
        left = position * (mThumbnailWidth + mThumbnailMargin * 2) + (mThumbnailMargin);
        left -= sl;
        right = left + mThumbnailWidth;
        bottom = 0 + mThumbnailHeight;
        return new Rect(left, top, right, bottom);
    }

    /**
     * 获取RecyclerView滚动的距离。
     *
     * 根据第一个可见子项的位置（index从0开始）和它的左偏移量计算滚动长度。
     */
    public int getScrollLength() {
        final int count = mLinearLayoutManager.getChildCount();
        if (count <= 0) {
            LogUtil.w(TAG, "get scroll length, count = " + count);
            return 0;
        }
        final int first = mLinearLayoutManager.findFirstVisibleItemPosition();
        final View view = mLinearLayoutManager.findViewByPosition(first);
        final int length = view.getWidth();
        final int left = view.getLeft() - mThumbnailMargin;
        // The first visible slot starts at first * slot width in content coordinates, and
        // subtracting that slot's on-screen edge gives the offset. For example, with first 3,
        // width 100, margin 4 and child left -20, the edge is -24 and the result is 324 + 24 =
        // 348.
        return first * (length + mThumbnailMargin * 2) - left;
    }

    public int getVisibleStart() {
        final int count = mLinearLayoutManager.getChildCount();
        // Returns 0 when nothing is laid out, which is the same value as when item 0 is first.
        if (count <= 0) {
            LogUtil.w(TAG, "get visible start, count = " + count);
            return 0;
        }
        return mLinearLayoutManager.findFirstVisibleItemPosition();
    }

    public int getVisibleEnd() {
        final int count = mLinearLayoutManager.getChildCount();
        if (count <= 0) {
            LogUtil.w(TAG, "get visible end, count = " + count);
            return 0;
        }
        return mLinearLayoutManager.findLastVisibleItemPosition();
    }

    public int getItemIndex(View child) {
        return mLinearLayoutManager.getPosition(child);
    }

    /**
     * RecyclerView has no working absolute scrollTo, so the target is reached by scrolling the
     * difference from the computed offset.
     */
    public void scrollToX(int x) {
        int sl = getScrollLength();
        int d = x - sl;
        this.scrollBy(d, 0);
    }

    public void smoothScrollToX(int x) {
        int sl = getScrollLength();
        int d = x - sl;
        this.smoothScrollBy(d, 0);
    }

    public void stopAnimatorScroll() {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
    }

    public void animatorScrollToX(int x) {
        // Halts any running Animator and fling first, so two scroll sources do not move the list
        // at once.
        stopAnimatorScroll();
        stopScroll();
        final int sl = getScrollLength();
        if (sl == x) {
            return;
        }
        final int diff = x - sl;
        int sl2 = sl;
        // Far targets are reached in two stages: an instant jump to within the limit of x, then an
        // animation over the rest. For example, with a limit of 6048, offset 0 and x 10000, the
        // jump is 3952 and 6048 px are animated.
        if (Math.abs(diff) > mScrollLengthLimit) {
            if (diff > 0) {
                int scroll = x - mScrollLengthLimit - sl;
                this.scrollBy(scroll, 0);
            }
            else {
                int scroll = mScrollLengthLimit + x - sl;
                this.scrollBy(scroll, 0);
            }
            sl2 = getScrollLength();
        }
        final float progress = Math.abs(x - sl2) / (float) mScrollLengthLimit; // (0, 1.0]
        // For example, a quarter of the limit left gives 300 + 125 = 425 ms.
        long time = (long) (300 + 500 * progress);
        // we never allow it longer than 800ms
        if (time > 800L) {
            time = 800L;
        }
        mAnimator = new Animator(sl2, x, time);
        mAnimator.start();
    }

    public void setCurrentThumbnail(int position, boolean animate) {
        if (position < 0) {
            position = 0;
        }

        final int last = mAdapter.getItemCount() - 1;
        if (position > last) {
            position = last;
        }

        final int itemWidth = mThumbnailWidth + 2 * mThumbnailMargin;
        final int middle = (mViewWidth - itemWidth) / 2;
        // For example, a 1080 px viewport and a 108 px slot give a middle of 486, so position 10
        // targets 594. Early items whose target would be negative are pinned to 0.
        int target = position * itemWidth - middle;
        if (target < 0) {
            target = 0;
        }
        if (animate) {
            animatorScrollToX(target);
        } else {
            scrollToX(target);
        }
    }

    /**
     * Moves the scroll from mFromX to mToX every 8 ms on a Handler bound to the thread that
     * created it.
     */
    private class Animator {
        private static final int MSG_ADVANCE = 1;
        private static final int REQUEST_INTERVAL = 8;
        private DecelerateInterpolator mInterpolator = new DecelerateInterpolator(2);
        private long mStartTime = 0;
        private long mDuration = 0;
        private float mProgress;
        private int mFromX = 0;
        private int mToX = 0;
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == MSG_ADVANCE) {
                    advance();
                }
            }
        };

        private Animator(int from, int to, long duration) {
            mFromX = from;
            mToX = to;
            mDuration = duration;
        }

        private void start() {
            // A nonzero start time marks the animation as running, and both cancel and completion
            // reset it to 0.
            mStartTime = SystemClock.uptimeMillis();
            mHandler.sendEmptyMessageDelayed(MSG_ADVANCE, REQUEST_INTERVAL);
        }

        @SuppressWarnings("unused")
        private void forcedEnd() {
            cancel();
            scrollToX(mToX);
        }

        private void cancel() {
            mStartTime = 0;
            mHandler.removeMessages(MSG_ADVANCE);
        }

        private void advance() {
            final float diff = SystemClock.uptimeMillis() - mStartTime;
            float x = diff / mDuration;
            if (x > 1) {
                x = 1;
            }
            // For example, halfway through the time the eased progress is 0.9375, so a run from 0
            // to 1000 is at 937.
            mProgress = mInterpolator.getInterpolation(x);
            int to = (int) (mFromX + (mToX - mFromX) * mProgress);
            // Each frame sets an absolute position, so any other movement in between is
            // overwritten on the next frame.
            scrollToX(to);
            if (x < 1) {
                mHandler.sendEmptyMessageDelayed(MSG_ADVANCE, REQUEST_INTERVAL);
            } else {
                mStartTime = 0;
                mHandler.removeMessages(MSG_ADVANCE);
            }
        }

        private boolean isRunning() {
            return mStartTime != 0;
        }
    }
}
