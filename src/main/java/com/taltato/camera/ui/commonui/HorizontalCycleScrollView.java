/*
 * Shows the views of a UserAdapter in a horizontal row, with one item (mSelected) in the middle
 * slot and kept pressed as the selection. setListener must run first: it fills mChilds and
 * mOrigChilds, adds the views in rotated order and reports the starting selection. A touch on a
 * child reaches onTouch, which measures the item spacing and calls startDrag. startDrag snapshots
 * every child and hides it; onInterceptTouchEvent then takes the gesture, onTouchEvent follows the
 * finger and dispatchDraw paints the snapshots shifted by it. On up or cancel, endDrag rounds the
 * travel to whole items, re-adds the views around the new selection and calls onSelected.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;

public class HorizontalCycleScrollView extends LinearLayout
        implements View.OnTouchListener {

    private static final String TAG = "HorizontalCycleScrollView";
    /**
     * Extra fraction of a child's width added when its snapshot is scaled; at 0 the factor in
     * startDrag is (w + 0*w)/w = 1, so snapshots keep the child's size.
     */
    private static final float DRAG_SCALE = 0.0f;

    private Rect mDragRect = new Rect();

    private Handler mHandler;

    /**
     * Children in working order: non-cycle mode never reorders it, so its index is the adapter
     * position, while cycle-mode endDrag rebuilds it from the layout so its index is the on-screen
     * slot.
     */
    private ArrayList<View> mChilds = new ArrayList<View>();
    /**
     * Adapter order, never reordered, so a cycle-mode view can be mapped back to its adapter
     * position.
     */
    private ArrayList<View> mOrigChilds = new ArrayList<>();
    private UserAdapter mListener = null;

    private int mBitmapOffsetX;
    private float mLastMotionX;
    private float mDownX;
    private float mTouchOffsetX;
    private int mTouchViewIndex = 0;     //记录获得touch事件的view在mChild中的索引
    private int mDragStep;

    private boolean mDragging;

    int mWidthPx;
    int mHeightPx;
    /**
     * One snapshot per mChilds entry, allocated on the first drag; startDrag fills only null
     * entries, and non-cycle endDrag nulls them so the next drag captures fresh ones.
     */
    private Bitmap []mDragBitmap = null;

    /**
     * With 5 slots the middle one is Math.round(2.5f) - 1 = 2, matching the default of mSelected.
     */
    private final int VISIBLE_COUNT = 5;
    private boolean mCycle = false;
    private int mSelected = 2;          //记录CycleScrollView的View中处于中间View的索引
    private float mItemDist = 0;        //每个child view左边缘之间的距离
    private final Rect mRect = new Rect();

    public HorizontalCycleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public interface UserAdapter {
        public int getCount();
        public View getView(int position);
        public void onSelected(View v, int position);
    }

    /**
     * Each call appends the adapter's views again, so setup is one call; the Handler kept here is
     * needed later by reShow and the click listener.
     */
    public void setListener(UserAdapter listener, Handler lvHandler) {
        mListener = listener;
        mHandler = lvHandler;

        final int count = mListener.getCount();

        int middle = Math.round(VISIBLE_COUNT / 2.0f) - 1;
        if (mCycle) {
            mSelected = middle;
        } else {
            // Non-cycle mode starts in the middle of the list: 5 items give Math.round(2.5f) - 1 =
            // 2, 4 items give 1.
            mSelected = Math.round(count / 2.0f) - 1;
        }

        for (int i = 0; i < count; i++) {
            View v = mListener.getView(i);
            v.setOnTouchListener(this);
            mChilds.add(i, v);
            mOrigChilds.add(i, v);
            if (mCycle) {
                addView(v, i);
            }

            if (!mCycle) {
                // This listener is reached when onTouch returns false and the child's own touch
                // handling completes a tap.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int orig = mSelected;
                        int total = mChilds.size();
                        //找到当前被点击的View在mChilds中的索引，这个索引需要在mSelected发生变化前确定
                        int realIndex = lookupIndex(v);
                        if (realIndex != -1) {
                            //如果点击了中间View，只重新设置其按下状态
                            if (mSelected == realIndex) {
                                mTouchViewIndex = realIndex;
                                // Posting applies the pressed state after the current click has
                                // been handled.
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        HorizontalCycleScrollView.this.mChilds.get(mSelected).setPressed(true);
                                    }
                                });
                                return;
                            }
                            //如果点击了非中间View，就将该View作为中间View
                            mSelected = realIndex;
                            mTouchViewIndex = mSelected;
                        }

                        // Slot i gets mChilds[(mSelected - 2 + total + i) % total]; e.g. total 5,
                        // mSelected 0 gives 3, 4, 0, 1, 2, and i < mod hides slots 0 and 1 so the
                        // wrapped items do not show.
                        removeAllViews();
                        int curMiddle = Math.round(VISIBLE_COUNT / 2.0f) - 1;

                        for (int i = 0; i < total; i++) {
                            int mod = (mSelected - curMiddle + total + i) % total;
                            addView(mChilds.get(mod), i);
                            if ((mSelected < curMiddle && i < mod) || (mSelected > curMiddle && i > mod)) {
                                mChilds.get(mod).setVisibility(View.INVISIBLE);
                            } else {
                                mChilds.get(mod).setVisibility(View.VISIBLE);
                            }
                        }
                        mListener.onSelected(mChilds.get(mSelected), mSelected);
                        mChilds.get(orig).setPressed(false);
                        mHandler.post(new Runnable() {
                            public void run() {
                                HorizontalCycleScrollView.this.mChilds.get(mSelected).setPressed(true);
                            }
                        });
                    }
                });
            }

        }
        invalidate();
        if (!mCycle) {
            // At setup the non-cycle views are added here, after the loop, with the same rotation
            // that puts mSelected in the middle slot.
            for(int j = 0; j < count; j++) {
                int mod = (mSelected - middle + count + j) % count;
                addView(mChilds.get(mod), j);
            }
        }
        mListener.onSelected(mOrigChilds.get(mSelected), mSelected);
        mOrigChilds.get(mSelected).setPressed(true);
    }

    /**
     * Snapshots each child into mDragBitmap and hides it, so dispatchDraw moves images while the
     * real views stay put. mTouchOffsetX is the finger's distance from the touched child's left
     * edge in this layout's coordinates. Calls while mDragging is set do nothing.
     */
    private void startDrag(View ve, int w, int h, int t) {
        if (mDragging) {
            return;
        }

        final int size = mChilds.size();
        if (mDragBitmap == null) {
            mDragBitmap = new Bitmap[size];
        }

        mWidthPx = w;
        mHeightPx = h;

        Rect offsetView = mDragRect;
        offsetView.set(ve.getScrollX(), ve.getScrollY(), 0, 0);
        offsetDescendantRectToMyCoords(ve, offsetView);
        mTouchOffsetX = mLastMotionX - offsetView.left;

        // Two passes over the children, skipping filled entries, let a child whose capture failed
        // because entry j was still empty be retried once j exists.
        for (int i = 0; i < size * 2; i++) {
            final int index = i % size;
            if (mDragBitmap[index] != null) {
                continue;
            }

            View child;
            if (mCycle) {
                child = mChilds.get((mTouchViewIndex + index) % size);
            }
            else {
                child = mChilds.get(index);
            }
            child.clearFocus();
            child.setPressed(false);

            // The cache is forced on with a transparent background for the capture; each changed
            // setting is restored afterwards or on the skip path.
            final boolean willNotCache = child.willNotCacheDrawing();
            child.setWillNotCacheDrawing(false);

            // Reset the drawing cache background color to fully transparent
            // for the duration of this operation
            final int color = child.getDrawingCacheBackgroundColor();
            child.setDrawingCacheBackgroundColor(0);
            if (color != 0) {
                child.destroyDrawingCache();
            }
            child.buildDrawingCache();

            int j;
            Bitmap cache = child.getDrawingCache();
            if (mCycle) {
                // j is the child whose size and bitmap config the fallback drawing borrows: the
                // previous index in cycle mode (index 0 of 5 gives 4), otherwise the selected
                // child.
                j = (index + size - 1) % size;
            }
            else {
                j = mSelected;
            }

            // Without a cache the child is drawn by hand into a bitmap sized like child j, which
            // needs mDragBitmap[j] for its config; until then the child is only hidden.
            if (cache == null) {
                LogUtil.d(TAG, "jdoe---getDrawingCache failed!!!");
                if (mDragBitmap[j] == null) {
                    child.destroyDrawingCache();
                    child.setWillNotCacheDrawing(willNotCache);
                    child.setDrawingCacheBackgroundColor(color);
                    child.clearAnimation();
                    child.setVisibility(View.GONE);
                    continue;
                }
                child.layout(0, 0, mChilds.get(j).getWidth(), mChilds.get(j).getHeight());
                cache = Bitmap.createBitmap(mChilds.get(j).getWidth(), mChilds.get(j).getHeight(), mDragBitmap[j].getConfig());
                Canvas cacheCanvas = new Canvas(cache);
                cacheCanvas.translate(-mChilds.get(j).getScrollX(), -mChilds.get(j).getScrollY());
                child.draw(cacheCanvas);
            }

            int cacheWidth = cache.getWidth();
            int cacheHeight = cache.getHeight();

            Matrix m = new Matrix();
            float scale = (mChilds.get(j).getWidth() + DRAG_SCALE * mChilds.get(j).getWidth()) / mChilds.get(j).getWidth();
            m.setScale(scale, scale);

            mDragBitmap[index] = Bitmap.createBitmap(cache, 0, 0, cacheWidth, cacheHeight, m, true);

            child.destroyDrawingCache();
            child.setWillNotCacheDrawing(willNotCache);
            child.setDrawingCacheBackgroundColor(color);
            child.clearAnimation();
            child.setVisibility(View.GONE);
        }

        //从下面这里开始要注意index的含义变成了相对值
        mBitmapOffsetX = (mDragBitmap[mTouchViewIndex].getWidth() -
                mDragBitmap[mTouchViewIndex].getWidth()) / 2;

        mDragging = true;
        invalidate();
    }

    /**
     * In non-cycle mode bitmap i is drawn at the finger travel plus mItemDist * (2 - mSelected +
     * i), its normal slot; mSelected 0 puts bitmap 0 at 2 * mItemDist. The y of mChilds.get(1)
     * needs at least two children.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {

        super.dispatchDraw(canvas);

        if (mDragging && mDragBitmap != null) {
            float x = getScrollX() + mLastMotionX - mTouchOffsetX - mBitmapOffsetX;
            // sub counts whole items moved; the cycle branch draws two runs so snapshots pushed
            // past the right end reappear on the left.
            int sub = (int)(mLastMotionX - mTouchOffsetX) / (int)mItemDist;
            if (mCycle) {
                for(int i = 0; i < mChilds.size() - sub; i++) {
                    if (mDragBitmap[i] == null) {
                        continue;
                    }
                    canvas.drawBitmap(mDragBitmap[i], x + mItemDist * i, mChilds.get(1).getY(), null);
                }

                for(int i = mChilds.size() - sub - 1, j = 0; i < mChilds.size(); i++, j++) {
                    if (mDragBitmap[i] == null) {
                        continue;
                    }
                    canvas.drawBitmap(mDragBitmap[i], x - mItemDist * (sub + 1 - j), mChilds.get(1).getY(), null);
                }
            }
            else {
                int curMiddle = Math.round(VISIBLE_COUNT / 2.0F) - 1;
                for (int i = 0; i < mChilds.size(); i++) {
                    if (mDragBitmap[i] == null) {
                        continue;
                    }
                    canvas.drawBitmap(mDragBitmap[i], mLastMotionX - mDownX + mItemDist * (curMiddle - mSelected + i), mChilds.get(1).getY(), null);
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mDragging || super.dispatchKeyEvent(event);
    }

    /**
     * Returning mDragging makes this layout take the rest of the gesture once a child's onTouch
     * has started a drag, so moves arrive at onTouchEvent in this layout's coordinates.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getX(0);
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mDownX = x;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                endDrag();
                break;
        }

        return mDragging;
    }

    /**
     * Needs the Handler from setListener.
     */
    public void reShow(){
        mHandler.post(new Runnable() {
            public void run() {
                mChilds.get(mSelected).setPressed(true);
            }
        });
    }

    /**
     * Cycle mode: under 0.05 items counts as a tap and the step brings the touched view to the
     * middle (touched 4 gives 2 - 4 = -2); mChilds is then rebuilt from the rotated layout and the
     * middle view is looked up in mOrigChilds.
     */
    private void endDrag() {
        if (mDragging) {
            //恢复mDragging标志
            mDragging = false;
            if (mCycle) {
                final int size = mChilds.size();
                int curMiddle = Math.round(VISIBLE_COUNT / 2.0f) - 1;
                float diff = (mLastMotionX - mDownX) / mItemDist;
                //确定在拖动结束后，View的移动
                mDragStep = Math.round(diff);
                if (Math.abs(diff) < 0.05) {
                    mDragStep = curMiddle - mTouchViewIndex;
                }

                for (int i = 0; i < size; i++) {
                    mDragBitmap[i].recycle();

                    View v = mChilds.get(i);
                    removeView(v);
                }

                for (int i = 0; i < size; i++) {
                    //这里mod的计算应该是(i+size-mDragStep)%size
                    int mod = (i + size - mDragStep) % size;
                    View v = mChilds.get(mod);
                    addView(v, i);
                    v.setVisibility(View.VISIBLE);
                }

                //手动更新mChilds数组下标
                mChilds.clear();
                for (int i = 0; i < size; i++) {
                    mChilds.add(i, getChildAt(i));
                }

                View lastSelected = mChilds.get(curMiddle);

                for (int i = 0; i < size; i++) {
                    if (lastSelected == mOrigChilds.get(i)) {
                        mListener.onSelected(lastSelected, i);
                        lastSelected.setPressed(true);
                        break;
                    }
                }
            }
            else {
                final int size = mChilds.size();
                // Travel -130 with spacing 100 rounds to -1, so mSelected grows by one; the move
                // limits in onTouchEvent keep the result between the first and last item.
                mDragStep = Math.round((mLastMotionX - mDownX) / mItemDist);

                for(int i = 0; i < size; i++) {
                    mDragBitmap[i].recycle();
                    mDragBitmap[i] = null;
                }

                removeAllViews();

                mSelected -= mDragStep;
                int curMiddle = Math.round(VISIBLE_COUNT / 2.0f) - 1;

                for (int i = 0; i < size; i++) {
                    int mod = (mSelected - curMiddle + size + i) % size;
                    addView(mChilds.get(mod), i);
                    if ((mSelected < curMiddle && i < mod) || (mSelected > curMiddle && i > mod)) {
                        mChilds.get(mod).setVisibility(View.INVISIBLE);
                    } else {
                        mChilds.get(mod).setVisibility(View.VISIBLE);
                    }
                }

                // onSelected fires only when the selection moved.
                if (mDragStep != 0) {
                    mListener.onSelected(mChilds.get(mSelected), mSelected);
                }
                mChilds.get(mSelected).setPressed(true);
            }
        }
    }

    /**
     * Returns true for every event so this layout keeps receiving the gesture after taking it
     * over.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);

        final int action = ev.getAction();
        final float x = ev.getX(0);
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mDownX = x;
                break;

            case MotionEvent.ACTION_MOVE:
                int left = 0;
                int right = this.getWidth();
                if (x < left || x > right) {
                }
                else if (mCycle) {
                    final Rect invalidateRect = mRect;
                    invalidateRect.union(0, 0, mWidthPx, mHeightPx);
                    invalidate(invalidateRect);

                    mLastMotionX = x;
                }
                else {
                    // Non-cycle moves are accepted only while travel stays within mSelected items
                    // to the right or the items after it to the left; size 5, mSelected 1, spacing
                    // 100 allows 100 right and 300 left.
                    float widthToTheLeft = mItemDist * mSelected;
                    float widthToTheRight = mItemDist * (mChilds.size() - mSelected - 1);
                    if ((x > mDownX && x - mDownX <= widthToTheLeft) || (x < mDownX && mDownX - x <= widthToTheRight)) {
                        final Rect invalidateRect = mRect;
                        invalidateRect.union(0, 0, mWidthPx, mHeightPx);
                        invalidate(invalidateRect);

                        mLastMotionX = x;
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                endDrag();
                break;
        }

        return true;
    }

    private void onMiddle(int sel) {

    }

    /**
     * Index of v in mChilds by identity, or -1.
     */
    private int lookupIndex(View v) {
        int res = -1;
        for (int i = 0; i < mChilds.size(); i++) {
            if (mChilds.get(i) == v) {
                res = i;
                break;
            }
        }
        return res;
    }

    /**
     * mItemDist is measured once, from the x gap between mSelected and its left neighbour, or
     * children 0 and 1 when mSelected is 0.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mItemDist == 0) {
            if (mSelected == 0) {
                mItemDist = mChilds.get(1).getX() - mChilds.get(0).getX();
            }
            else {
                mItemDist = mChilds.get(mSelected).getX() - mChilds.get(mSelected - 1).getX();
            }
        }

        if (mCycle) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    for (int i = 0; i < mChilds.size(); i++) {
                        if (mChilds.get(i) == v) {
                            mTouchViewIndex = i;
                            break;
                        }
                    }

                    startDrag(v, getWidth(), getHeight(), v.getTop());
                    return true;
            }
        }
        else {
            final int action = event.getAction();
            final float x = event.getX(0);
            final float y = event.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = x;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moves up to 8 pixels stay a tap: false is returned so the child can still
                    // deliver the click.
                    if (Math.abs(x - mDownX) > 8.0f) {
                        int left = getScrollX();
                        int right = v.getLeft();

                        for (int i = 0; i < mChilds.size(); i++) {
                            if (mChilds.get(i) == v) {
                                mTouchViewIndex = i;
                                break;
                            }
                        }

                        int curMiddle = Math.round(VISIBLE_COUNT / 2.0f) - 1;
                        // Converts mDownX from the touched child's coordinates to this layout's,
                        // taking its slot as 2 - (mSelected - mTouchViewIndex); mSelected 2,
                        // touched 3, spacing 100, down at 30 gives 330.
                        mDownX = mDownX + curMiddle * mItemDist - mItemDist * (mSelected - mTouchViewIndex);
                        mLastMotionX = mDownX;

                        startDrag(v, getWidth(), getHeight(), v.getTop());
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

}
