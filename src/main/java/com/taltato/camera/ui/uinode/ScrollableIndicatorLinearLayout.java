/*
 * Draws a highlight drawable behind one child of this layout and slides it to another child when
 * asked to animate. setCurPos only records the target index and a start flag and then requests a
 * frame. Each dispatchDraw runs drawIndicator before the children are drawn, so the indicator lies
 * beneath them. On the first frame after a request, the OverScroller starts from the current
 * child's left edge, or from the in-flight x if an animation is still running. Each frame then
 * draws the drawable at the scroller's x and requests another frame. Once the scroller finishes,
 * the pending index becomes mCurPos.
 */
package com.taltato.camera.ui.uinode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.taltato.common.utils.LogUtil;

public class ScrollableIndicatorLinearLayout extends LinearLayout {

    private static final String TAG = "ScrollableIndicatorLinearLayout";
    public static final int DURATION = 300;
    private Drawable mRoundRectDrawable;

    private int mCurPos;
    private int mPendingPos = -1; // -1 means no pending position

    /**
     * Only the x coordinate is read back when drawing, so the y passed to startScroll has no
     * visible effect.
     */
    private final OverScroller mIndicatorScroller = new OverScroller(getContext(), new AccelerateDecelerateInterpolator());

    private boolean mPendingStartScrolling;

    public ScrollableIndicatorLinearLayout(Context context) {
        this(context, null);
    }

    public ScrollableIndicatorLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollableIndicatorLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing before super.dispatchDraw places the indicator underneath the child views.
        drawIndicator(canvas);
        super.dispatchDraw(canvas);
    }

    protected void drawIndicator(Canvas canvas) {
        // Promoting the pending index before anything else means the frame after the scroller
        // finishes draws the indicator statically under the new child. The start-flag check keeps
        // a new request from being promoted before its animation starts.
        if (mPendingPos != -1 && mIndicatorScroller.isFinished() && !mPendingStartScrolling) {
            mCurPos = mPendingPos;
            mPendingPos = -1;
            LogUtil.i(TAG, "drawIndicator: scroll end");
        }
        final int heightIndicator = getHeight();
        if (mPendingPos == -1) {
            final View target = getChildAt(mCurPos);
            if (target != null) {
                final int childEnd = target.getRight();
                final int childStart = target.getLeft();

                canvas.save();
                canvas.clipRect(childStart, 0, childEnd, heightIndicator);
                mRoundRectDrawable.setBounds(childStart, 0, childEnd, heightIndicator);
                mRoundRectDrawable.draw(canvas);
                canvas.restore();
            } else {
                LogUtil.e(TAG, "drawIndicator: target == null");
            }

        } else {
            final View to = getChildAt(mPendingPos);
            if (to != null) {
                checkStartAnimFlag(to);
                // Advances the scroller to the current frame time; getCurrX below then gives the
                // interpolated left edge.
                mIndicatorScroller.computeScrollOffset();
                // The width comes from the target child for the whole slide, so the width snaps to
                // the target's width while only the left edge is animated.
                final int w = to.getWidth();
                final int left = mIndicatorScroller.getCurrX();
                final int right = left + w;
                canvas.save();
                canvas.clipRect(left, 0, right, heightIndicator);
                mRoundRectDrawable.setBounds(left, 0, right, heightIndicator);
                mRoundRectDrawable.draw(canvas);
                canvas.restore();
                // Keeps frames coming while the slide runs; the frame after it ends is handled by
                // the check at the top.
                postInvalidateOnAnimation();
            } else {
                LogUtil.e(TAG, "drawIndicator: target == null");
            }
        }

    }

    private void checkStartAnimFlag(View newTarget) {
        if (mPendingStartScrolling) {
            final View from = getChildAt(mCurPos);
            if (from != null) {
                final int left = from.getLeft();
                int startX;
                // When the target changes mid-slide, the new slide starts from where the indicator
                // is now. For example, moving from left 0 toward 120 and retargeted at x 60 to a
                // child at 240 gives startX 60 and dx 180.
                if (!mIndicatorScroller.isFinished()) {
                    mIndicatorScroller.abortAnimation();
                    startX = mIndicatorScroller.getCurrX();
                } else {
                    startX = left;
                }
                final int dx = newTarget.getLeft() - startX;
                mIndicatorScroller.startScroll(startX, this.getTop(), dx, 0, DURATION);
                LogUtil.i(TAG, "drawIndicator: indicator start scrolling");
            } else {
                // With no child at mCurPos there is no start point, so the indicator jumps
                // straight to the target.
                mCurPos = mPendingPos;
                mPendingPos = -1;
                LogUtil.i(TAG, "drawIndicator: skip scrolling animation for child from is null");
            }
            // Cleared so the animation is started only once per request.
            mPendingStartScrolling = false;
        }
    }

    public void setCurPos(int pos, boolean animation) {
        LogUtil.i(TAG, "setCurPos: pos=" + pos + ", animated=" + animation);
        // A non-animated set drops any pending target and stops the scroller, so the next frame
        // draws statically.
        if (mCurPos == -1 || !animation) {
            mCurPos = pos;
            mIndicatorScroller.abortAnimation();
            mPendingPos = -1;
            mPendingStartScrolling = false;
        } else {
            // Repeating the current pending target does not restart its animation.
            if (mPendingPos != pos) {
                mPendingPos = pos;
                mPendingStartScrolling = true;
            }
        }
        postInvalidateOnAnimation();
    }

    /**
     * Must be called before the first draw, because drawIndicator uses the drawable without a null
     * check.
     */
    public void setIndicatorDrawable(Drawable drawable) {
        mRoundRectDrawable = drawable;
    }
}
