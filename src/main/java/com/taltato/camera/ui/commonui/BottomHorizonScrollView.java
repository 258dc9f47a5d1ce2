/*
 * Implements a bottom mode bar that shows a horizontal row of either icon items or text labels,
 * one of which is selected and can be moved by swipes, flings, taps or observer notifications.
 * setData chooses the layout, sizes the items from the screen width and syncs the animator queue
 * with the default selection. Each paging request becomes a 300 ms HorizontalScrollAnimator held
 * in AnimatorQueue, and the queued animators run one after another. All animators share one
 * AnimatorListener, which slides the focus shape behind the icons, sets mSelectedId when a move
 * ends and reports startScroll, then endScroll 100 ms after the last move. onActivityPause mutes
 * that listener, cancels queued and running moves and snaps the focus back to the current
 * selection.
 */
package com.taltato.camera.ui.commonui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.view.ViewConfigurationCompat;

import com.taltato.camera.R;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * onMeasure and onLayout size and place the children themselves instead of relying on the linear
 * layout pass, and icon items report taps back through the Observer interface.
 */
public class BottomHorizonScrollView extends LinearLayoutCompat
        implements Observer, BottomScrollViewControlFlow<List<Object>> {

    private static final String TAG = "BottomHorizonScrollView";
    /**
     * These direction codes are also HorizontalScrollAnimator ids: NEXT moves the selection to
     * index + 1 and PREV moves it to index - 1.
     */
    private static final int SCROLL_TO_PREV = 1;
    private static final int SCROLL_TO_NEXT = 2;

    private static final float BLACK_MAGIC_VALUE = 0.55191505F;

    /**
     * Fill color of the focus shape that createFocusDrawable builds when the style supplies no
     * focus drawable.
     */
    private static final int DEFAULT_FOCUS_COLOR = 0x80BEBEBE;

    /** View type: text items */
    private static final int NT_BOTTOM_HORIZONTAL_TEXT = 1;

    /** View type: icon items */
    private static final int NT_BOTTOM_HORIZONTAL_ICON = 2;

    /** Total item height */
    private int mItemBarHeight;

    /** Total item width */
    private int mItemBarWidth;

    /** The width of the individual item base on the content item. */
    private int mInsideWidthPx;

    /** The height of the individual item base on the content item. */
    private int mInsideHeightPx;

    /** Gesture detector */
    private GestureDetector mGestureDetector;

    /** The minimum distance to slide to a new page is determined according to the specific
     * screen pixel density */
    private int mScaledPagingTouchSlop = 0;

    /**
     * Icon views added by fillImageView; setOrientation rotates them together and clearInvalidData
     * releases them before a refill.
     */
    private ArrayList<CameraModeIconView> mAttachViews;

    /** The use of horizontal slide animation, animation of a lock, to prevent too fast picture
     * mixed */
    private boolean mAnimationRunning;

    /**
     * Initial capacity of mAnimatorRefs.
     */
    private static final int DEFAULT_ANIMATION_RANGE = 2;

    /** Weak references to animators, cancelled when the data is cleared */
    private SparseArray<WeakReference<Animator>> mAnimatorRefs;

    /**
     * Created by the first setData; until then scrollToLeft, scrollToRight and startScrollDistance
     * queue nothing.
     */
    private AnimatorQueue mAnimatorQueue;

    /**
     * Single listener bound to every HorizontalScrollAnimator, so its from/to positions describe
     * whichever animator started last.
     */
    private AnimatorListener mAnimatorListener;

    private static final int INDEX_ANIMATOR_MOVE = 0;

    /**
     * Set by every paging request and cleared on ACTION_UP, ACTION_CANCEL or setData, so one
     * gesture pages at most once.
     */
    private boolean mWaitForIdle;

    private HorizonTextContainer mHorizonTextContainer;

    /**
     * Reused runnable that reports endScroll; it is posted after each move ends and removed when
     * another move starts or the activity pauses.
     */
    private PendingToChangedTask mPendingToChangedTask;

    private OnScrollStateListener mScrollStateListener;

    /**
     * Index of the text label to center; -1 or any out-of-range value falls back to the middle
     * label.
     */
    private int mCenterViewIndex = -1;

    public BottomHorizonScrollView(Context context) {
        this(context, null);
    }

    public BottomHorizonScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Focus rect draw in style
    private int mBackgroundColor;
    /**
     * Text color given to the selected label in text mode.
     */
    private int mFocusColor;
    private int mPaddingStart;
    private int mPaddingEnd;

    /** view inside left and right margin */
    private int mInsideHorizonOffset;

    /** view inside top and bottom margin */
    private int mInsideVerticalOffset;

    /**
     * Horizontal gap between laid-out children; fillImageView forces it to 0.
     */
    private int mRequireOffset;

    private Drawable mFocusDrawable;

    /**
     * Reads the mode_bar style attributes and rounds each dimension to the nearest pixel, then
     * init sets the size and touch values.
     */
    public BottomHorizonScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.mode_bar);

        int backgroundColor = typedArray.getColor(R.styleable.mode_bar_nt_backgroundColor, 0x00000000);
        int focusColor = typedArray.getColor(R.styleable.mode_bar_nt_focusColor, 0);
        float paddingStart = typedArray.getDimension(R.styleable.mode_bar_layout_paddingStart, 0);
        float paddingEnd = typedArray.getDimension(R.styleable.mode_bar_layout_paddingEnd, 0);

        float verticalOffset = typedArray.getDimension(R.styleable.mode_bar_inside_vertical_offset, 0);
        float horizontalOffset = typedArray.getDimension(R.styleable.mode_bar_inside_horizon_offset, 0);
        float requireOffset = typedArray.getDimension(R.styleable.mode_bar_require_offset, 0);

        Drawable focusDrawable = typedArray.getDrawable(R.styleable.mode_bar_focus_drawable);

        mBackgroundColor = backgroundColor;
        mFocusColor = focusColor;
        // Adding 0.5 before truncating rounds half up, so 12.6 px becomes 13 and 12.4 px becomes
        // 12.
        mPaddingStart = (int)(paddingStart + 0.5f);
        mPaddingEnd = (int)(paddingEnd + 0.5f);

        mInsideHorizonOffset = (int)(horizontalOffset + 0.5f);
        mInsideVerticalOffset = (int)(verticalOffset + 0.5f);

        mRequireOffset = (int)(requireOffset + 0.5f);

        mFocusDrawable = focusDrawable;

        // Recycled only after every attribute has been read, because the TypedArray cannot be used
        // afterwards.
        typedArray.recycle();

        init(context);
    }

    void init(Context context) {
        // The bar width is the full display width in pixels, not the measured width of this view,
        // and all item sizes are derived from it.
        mItemBarWidth = context.getResources().getDisplayMetrics().widthPixels;
        mItemBarHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_mode_height);
        mScaledPagingTouchSlop = ViewConfigurationCompat
                .getScaledPagingTouchSlop(ViewConfiguration.get(context));

        mAttachViews = new ArrayList<>();
        mAnimatorRefs = new SparseArray<>(DEFAULT_ANIMATION_RANGE);

        // Reused for every endScroll report, so a removeCallbacks call cancels any report that is
        // still pending.
        mPendingToChangedTask = new PendingToChangedTask();
    }

    /**
     * Slide to the left page, and start the animation
     */
    @Override
    public void scrollToLeft() {
        // The gesture lock is set even when the queue refuses the move, so a refused swipe still
        // ends paging for the current gesture.
        mWaitForIdle = true;
        // allowToPush rejects moves past the last index (capacity - 1) and moves requested while
        // others are still queued.
        if (mAnimatorQueue != null && mAnimatorQueue.allowToPush(SCROLL_TO_NEXT)) {
            HorizontalScrollAnimator scrollAnimator =
                    new HorizontalScrollAnimator(SCROLL_TO_NEXT);
            mAnimatorQueue.addToFirst(scrollAnimator);
        }
    }

    /**
     * Perform a slide to the right page and turn on the animation
     */
    @Override
    public void scrollToRight() {
        // Mirror of scrollToLeft that moves the selection toward index 0.
        mWaitForIdle = true;
        if (mAnimatorQueue != null && mAnimatorQueue.allowToPush(SCROLL_TO_PREV)) {
            HorizontalScrollAnimator scrollAnimator =
                    new HorizontalScrollAnimator(SCROLL_TO_PREV);
            mAnimatorQueue.addToFirst(scrollAnimator);
        }
    }

    @Override
    public void scrollToPosition(int targetId) {
        // Selecting the current item only redraws, so the focus stays put and no listener is
        // called.
        if (targetId == mSelectedId) {
            postInvalidate();
            return;
        }
        // Ids equal to or above the item count are ignored.
        if (targetId < getItemCount()) {
            startScrollDistance(mSelectedId, targetId);
        }
    }

    private void startScrollDistance(int srcId, int targetId) {
        // Only one targeted jump runs at a time; onAnimationEnd or a refill clears the flag.
        if (mAnimationRunning) {
            return;
        }
        mWaitForIdle = true;
        if (mAnimatorQueue != null) {
            HorizontalScrollAnimator scrollAnimator =
                    new HorizontalScrollAnimator(srcId, targetId);
            mAnimatorQueue.addToFirst(scrollAnimator);
        }
        mAnimationRunning = true;
    }

    @Override
    public void setData(int viewType, int defaultId, List<Object> imageDataList,
            List<CharSequence> imageTextList, OnScrollStateListener scrollStateListener) {
        // Empty or null data leaves the current items, selection and listener unchanged.
        if (null == imageDataList || imageDataList.size() == 0) {
            return;
        }
        // Set before filling because fillImageView places the focus at this index and fillTextView
        // highlights it.
        mSelectedId = defaultId;
        if (viewType == NT_BOTTOM_HORIZONTAL_ICON) {
            fillImageView(imageDataList, imageTextList);
        } else if (viewType == NT_BOTTOM_HORIZONTAL_TEXT){
            fillTextView(imageDataList, imageTextList);
        }
        mScrollStateListener = scrollStateListener;
        if (mAnimatorQueue == null) {
            mAnimatorQueue = new AnimatorQueue();
        }
        // Capacity equals the item count, so the queue treats id size - 1 as the last item when
        // paging.
        mAnimatorQueue.setCapacity(imageDataList.size());
        LogUtil.d(TAG, "setData: mSelectedId=" + mSelectedId);
        // sync the queue with the selected view
        mAnimatorQueue.setCurrentId(mSelectedId);

        // Clears the gesture lock so the first swipe after new data can page.
        mWaitForIdle = false;
        requestLayout();
    }

    private void fillImageView(List<Object> imageDataList, List<CharSequence> imageTextList) {
        clearInvalidData();
        removeAllViews();
        // the default focus drawable
        if (mFocusDrawable == null) {
            mFocusDrawable = createFocusDrawable();
        }
        int size = imageDataList.size();
        // Example: screen 1080, no padding, 2 items gives 540 per item, which the next line caps
        // at 2 × a bar height of 150, so each slot is 300 wide.
        int itemWidth =  (mItemBarWidth - (mPaddingStart + mPaddingEnd)) / size;

        itemWidth = Math.min(itemWidth, mItemBarHeight * 2);
        LayoutParams layoutParams = generateLayoutParams(itemWidth, mItemBarHeight);
        CameraModeIconView.Builder builder = new CameraModeIconView.Builder();
        for (int index = 0; index < size; index++) {
            CameraModeIconView itemView = builder
                    .attachDrawable(getContext().getDrawable(
                            (int)imageDataList.get(index)))
                    .observer(this)
                    .params(layoutParams)
                    .viewId(index)
                    .contentDescription(imageTextList.get(index))
                    .create(getContext());
            addView(itemView);
            mAttachViews.add(itemView);
        }

        // The focus shape is inset by the inside offsets on each side, while the slot pitch below
        // adds them back.
        itemWidth -= mInsideHorizonOffset * 2;
        int heightPx = mItemBarHeight - (mInsideVerticalOffset * 2);
        int widthPx = itemWidth;
        // limit the width to 5/3 of the height
        if (widthPx > (heightPx * 5 / 3)) {
            // Integer math, so a 130 px high shape allows at most 130 * 5 / 3 = 216 px of width.
            widthPx = heightPx * 5 / 3;
        }

        int ovalShortRadius = Math.min(widthPx, heightPx);
        // Half of the shape's shorter side; it is only stored here.
        mBezierRadius = ovalShortRadius * 0.5F;

        // Slot pitch used by getCurrentOffset and the move distance; it equals the item width
        // before the inset was removed.
        mInsideWidthPx = itemWidth + mInsideHorizonOffset * 2;
        mInsideHeightPx = mItemBarHeight;
        // Bounds are centered on the origin so dispatchDraw only has to translate to the focus
        // center.
        mFocusDrawable.setBounds(-widthPx / 2, -heightPx / 2, widthPx / 2, heightPx / 2);
        mAnimationRunning = false;
        mCurrentViewType = NT_BOTTOM_HORIZONTAL_ICON;
        mRequireOffset = 0;
        // Centers the row: with the example above, 2 slots of 300 give (1080 - 600) / 2 = 240,
        // plus paddingStart.
        mStartPointX = mPaddingStart + (mItemBarWidth - size * mInsideWidthPx - (size - 1) * mRequireOffset) / 2;
        // Reapplies the stored orientation so new icons match the ones they replace.
        setOrientation(mOrientation, false);
        // Snaps the focus to the default item without animating.
        mCurrentScrollDistance = getCurrentOffset();
    }

    /**
     * Text mode uses one full-width scrolling container as the only child, so onLayout starts it
     * at x = 0 and no focus shape is drawn.
     */
    private void fillTextView(List<Object> imageDataList, List<CharSequence> imageTextList) {
        clearInvalidData();
        removeAllViews();

        // Every data element must be a CharSequence, or toArray throws ArrayStoreException.
        CharSequence[] textArray = imageDataList.toArray(new CharSequence[0]);
        if (mHorizonTextContainer == null) {
            mHorizonTextContainer = new HorizonTextContainer(getContext());
        }
        // Total item width
        int containerWidth = mItemBarWidth;
        int containerHeight= mItemBarHeight;
        LayoutParams layoutParams = generateLayoutParams(containerWidth, containerHeight);
        mHorizonTextContainer.setLayoutParams(layoutParams);
        // Must be set before fillTextView, because each TextView takes the size when it is
        // created.
        mHorizonTextContainer.setTextSize(13);
        mHorizonTextContainer.fillTextView(mSelectedId, textArray, imageTextList.toArray(new CharSequence[0]));
        addView(mHorizonTextContainer);
        mAnimationRunning = false;
        mStartPointX = 0;
        mCurrentViewType = NT_BOTTOM_HORIZONTAL_TEXT;
    }

    public LayoutParams generateLayoutParams(int widthPx, int heightPx) {
        return new LayoutParams(widthPx, heightPx);
    }

    private float getCurrentOffset() {
        // x of the center of the selected slot: with start 240 and pitch 300, id 0 gives 240 + 300
        // × 0.5 = 390.
        return mStartPointX + mInsideWidthPx * (mSelectedId + .5f);
    }

    private int mStartPointX = 0;

    private float mCurrentScrollDistance = 0;

    /** inside mode bar view type,support text or icon with arc item */
    private int mCurrentViewType = NT_BOTTOM_HORIZONTAL_ICON;

    /** Half of the shorter side of the focus rect */
    private float mBezierRadius = 0;

    /** View of the ID of the selected */
    private int mSelectedId = -1;

    // vertical, horizontal
    private int mOrientation = 0;

    @Override
    public void setOrientation(int orientation, boolean animation) {
        // Stored even when no icons exist yet, so a later fillImageView applies it.
        mOrientation = orientation;
        if (null == mAttachViews || mAttachViews.size() == 0) {
            return;
        }
        for (Rotatable rotatableView : mAttachViews) {
            rotatableView.setOrientation(mOrientation, animation);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super pass runs first, then each visible child is measured again at exactly its
        // layout-param size, so match or wrap values are not resolved here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int itemBarWidth = mItemBarWidth;
        int itemBarHeight = mItemBarHeight;

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View view = getChildAt(i);
            if ((null != view) && (view.getVisibility() != View.GONE)) {
                LayoutParams lp = (LayoutParams) view.getLayoutParams();
                // Child width, height
                final int widthSpec =
                        MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                final int heightSpec =
                        MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
                view.measure(widthSpec, heightSpec);
            }
        }
        // resolveSize keeps the bar size unless the parent's spec limits or fixes it.
        setMeasuredDimension(resolveSize(itemBarWidth, widthMeasureSpec),
                resolveSize(itemBarHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        // Children sit in one row from mStartPointX at top 0; with start 240 and width 300, the
        // second child spans 540 to 840 when the gap is 0.
        int childLeft = mStartPointX;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (null != child && child.getVisibility() != View.GONE) {

                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                int childTop = 0;
                int childWidth = lp.width;
                // items are laid out in a row, separated by mRequireOffset
                child.layout(childLeft, childTop, childLeft + childWidth,
                        childTop + lp.height);
                childLeft += lp.width + mRequireOffset;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The detector and listener are created once and kept when the view is attached again.
        if (mGestureDetector == null) {
            mGestureDetector = new GestureDetector(getContext(),
                    new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                        float distanceY) {
                    // distanceX is the previous x minus the current x, so a positive value means
                    // the finger moves left and the bar pages to the next item.
                    if (Math.abs(distanceX) > mScaledPagingTouchSlop) {
                        // After one page the rest of the gesture is consumed without paging again.
                        if (mWaitForIdle) {
                            return true;
                        }
                        if (distanceX > 0) {
                            LogUtil.d(TAG, "onScroll: to left");
                            scrollToLeft();
                        } else {
                            LogUtil.d(TAG, "onScroll: to right");
                            scrollToRight();
                        }
                    }
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY) {
                    // First x minus last x, so a leftward fling is positive, as in onScroll.
                    int scrollDistance = (int)(e1.getX() - e2.getX());

                    if (Math.abs(scrollDistance) > mScaledPagingTouchSlop) {
                        if (mWaitForIdle) {
                            return true;
                        }
                        if (scrollDistance > 0) {
                            LogUtil.d(TAG, "onFling: to left");
                            scrollToLeft();
                        } else {
                            LogUtil.d(TAG, "onFling: to right");
                            scrollToRight();
                        }
                    }
                    return true;
                }
            });
        }

        // for repeat use, create animation listeners only once
        if (mAnimatorListener == null) {
            mAnimatorListener = new AnimatorListener();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void release() {
        // clear all view and release animation
        clearInvalidData();
        mAttachViews = null;
        mGestureDetector = null;
    }

    private void clearInvalidData() {
        // Releases the icon views and cancels any animator still tracked in mAnimatorRefs before
        // both collections are emptied.
        if (null != mAttachViews && mAttachViews.size() > 0) {
            for (CameraModeIconView view : mAttachViews) {
                view.release();
            }
        }
        if (mAnimatorRefs != null) {
            int size = mAnimatorRefs.size();
            for (int index = 0; index < size; index++) {
                WeakReference<Animator> reference = mAnimatorRefs.get(index);
                if (null != reference) {
                    Animator animator = reference.get();
                    if (null != animator) {
                        animator.cancel();
                    }
                }
            }
        }
        mAnimatorRefs.clear();
        mAttachViews.clear();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Nothing, including the focus, is drawn until data has added children.
        if (getChildCount() == 0) {
            return;
        }
        int viewCount = getItemCount();

        // The focus shape is drawn only in icon mode and only for a selection inside 0 to count -
        // 1.
        boolean needDraw = mCurrentViewType == NT_BOTTOM_HORIZONTAL_ICON
                && mSelectedId >= 0 && mSelectedId < viewCount;

        if (needDraw && mFocusDrawable != null) {
            int checkPoint = canvas.save();
            // Moves the origin to the focus center: x from the animation, y at half the bar
            // height.
            canvas.translate(mCurrentScrollDistance, mInsideHeightPx / 2);
            mFocusDrawable.draw(canvas);
            canvas.restoreToCount(checkPoint);
        }
        // Children are drawn after the focus, so the icons appear on top of it.
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Mode bar is hidden, do not intercept the event
                if (getVisibility() != View.VISIBLE) {
                    // Returning false on ACTION_DOWN while hidden refuses the whole gesture.
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling ends the gesture lock, so the next swipe can page again.
                mWaitForIdle = false;
                break;
        }
        // Events the detector does not consume go through normal dispatch, so children such as the
        // text labels still get touches.
        if (mGestureDetector != null && mGestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The default shape has 18 dp corners and a translucent grey fill with antialiasing.
     */
    private Drawable createFocusDrawable() {
        // Rect radius value
        float radiusValue = ContextUtil.dp2px(18);
        // setting the corner radius
        float radius[] = new float[] {
               radiusValue, radiusValue, radiusValue, radiusValue,
               radiusValue, radiusValue, radiusValue, radiusValue
        };
        /* setting inside rect space */
        RectF inset = new RectF(0, 0, 0, 0);
        /* setting outside rect radius */
        float[] outerR = radius;
        RoundRectShape roundRectShape = new RoundRectShape(outerR, inset, outerR);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(DEFAULT_FOCUS_COLOR);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        shapeDrawable.getPaint().setAntiAlias(true);
        shapeDrawable.getPaint().setDither(true);
        return shapeDrawable;
    }

    /**
     * One animation step from 0 to 1 that either jumps between two given indexes or pages one step
     * from the selection at the moment it starts.
     */
    private final class HorizontalScrollAnimator extends ValueAnimator {

        int fromIndex;
        int toIndex;
        int id = -1;

        public HorizontalScrollAnimator(int from, int to) {
            super();
            fromIndex = from;
            toIndex = to;
            configure();
        }

        public HorizontalScrollAnimator(int id) {
            super();
            this.id = id;
            configure();
        }

        /**
         * Every instance uses the same 300 ms accelerate-decelerate curve and the shared listener,
         * which is bound only once it exists after onAttachedToWindow.
         */
        void configure() {
            setFloatValues(0f, 1.0f);
            setInterpolator(new AccelerateDecelerateInterpolator());
            setDuration(300L);
            if (mAnimatorListener != null) {
                mAnimatorListener.bindAnimator(this);
            }
            if (mAnimatorListener != null) {
                // Reactivates the listener muted by onActivityPause, so any new move is animated
                // and reported again.
                mAnimatorListener.reset(true);
            }
        }

        @Override
        public void start() {
            int startTranslationId = fromIndex;
            int endTranslationId = toIndex;
            // Direction animators take the selection at start time, so queued pages chain: two
            // NEXT moves from 1 run 1 to 2 and then 2 to 3.
            if (id == SCROLL_TO_NEXT || id == SCROLL_TO_PREV) {
                startTranslationId = mSelectedId;
                endTranslationId = id == SCROLL_TO_NEXT ? startTranslationId + 1 : startTranslationId - 1;
            }
            // A step outside the items stops the whole queue and cancels itself instead of moving.
            if(startTranslationId >= 0 && endTranslationId <= getItemCount() - 1){
                if (null != mAnimatorListener) {
                    mAnimatorListener.setTranslationPos(startTranslationId, endTranslationId);
                }
                if (mAnimatorQueue != null) {
                    // The queue's current id becomes the target, so allowToPush judges later pages
                    // from where this move ends.
                    mAnimatorQueue.setCurrentId(endTranslationId);
                }
                super.start();
            } else {
                LogUtil.d(TAG,"out of range stop and cancel.");
                if (mAnimatorQueue != null) {
                    mAnimatorQueue.stop();
                }
                cancel();
            }
        }

    }

    @Override
    public int getVisibility() {
        return super.getVisibility();
    }

    private int getItemCount() {
        // In text mode the count is the number of labels, since the container is the only child.
        if (mCurrentViewType == NT_BOTTOM_HORIZONTAL_TEXT && mHorizonTextContainer != null) {
            return mHorizonTextContainer.getTextCount();
        }
        return getChildCount();
    }

    @Override
    public void onActivityPause() {
        if(mAnimatorListener != null){
            // Muting comes first, so the end callback fired by the cancel below only releases the
            // mAnimationRunning lock and neither moves the selection nor reports it.
            mAnimatorListener.reset(false);
        }
        if(mAnimatorQueue != null){
            mAnimatorQueue.cancel();
            // Resyncs the queue with the selection, which still holds the last completed move.
            mAnimatorQueue.setCurrentId(mSelectedId);
        }
        // Snaps the focus back to the selected slot, dropping any partial move.
        mCurrentScrollDistance = getCurrentOffset();
        postInvalidate();
        // Drops any pending endScroll report.
        removeCallbacks(mPendingToChangedTask);
    }

    @Override
    public void onActivityResume() {

    }

    /**
     * Scrolling holder for the text labels: labels that fit are forced to the bar size and shifted
     * to center one label, and wider content keeps the scroll view's own measuring and scrolling.
     */
    private class HorizonTextContainer extends HorizontalScrollView {
        LinearLayoutCompat textContainer;

        /**
         * Bit 8 of a label's view id marks it as selected, and the low byte keeps its index, so at
         * most 256 labels can be told apart.
         */
        static final int TARGET_INDEX_MASK = 0xff00;

        static final int TARGET_INDEX_SHIFT = 8;

        int textSize = 0;

        /**
         * True when the labels' natural widths add up to more than the bar width.
         */
        boolean outOfBounds = false;

        public HorizonTextContainer(Context context) {
            super(context);

            textContainer = new LinearLayoutCompat(context);
            textContainer.setOrientation(LinearLayoutCompat.HORIZONTAL);
            textContainer.setGravity(Gravity.CENTER);
            setHorizontalScrollBarEnabled(false);
            setHorizontalFadingEdgeEnabled(false);
            setOverScrollMode(View.OVER_SCROLL_NEVER);
            addView(textContainer);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Wide content keeps the measure from super so the row can scroll.
            if (outOfBounds) {
                return;
            }
            int containerWidth = mItemBarWidth;
            int containerHeight= mItemBarHeight;
            textContainer.measure(
                    MeasureSpec.makeMeasureSpec(containerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(containerHeight, MeasureSpec.EXACTLY));

            setMeasuredDimension(resolveSize(containerWidth, widthMeasureSpec),
                    resolveSize(containerHeight, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            if (outOfBounds) {
                return;
            }
            int containerWidth = mItemBarWidth;
            int containerHeight= mItemBarHeight;
            textContainer.layout(0, 0, containerWidth, containerHeight);
            // Centering runs after the children have positions, because it reads their left and
            // right edges.
            textContainer.post(translateTask);
        }

        private final Runnable translateTask = () -> {
            if (outOfBounds) return;
            int childCount = textContainer.getChildCount();
            int centerIndex = mCenterViewIndex;
            if (centerIndex < 0 || centerIndex > childCount - 1) {
                // Example: 5 labels with no valid index center label 2.
                centerIndex = childCount / 2;
            }
            if (childCount > 2) {
                View centerView = textContainer.getChildAt(centerIndex);

                // Half the label width without its right padding, so the center is that of the
                // text itself.
                int centerViewWidth = (centerView.getMeasuredWidth() - centerView.getPaddingRight()) / 2;
                int center = (centerView.getLeft() + centerViewWidth);

                // Example: bar 1080, label left 500, width 120 with padding 20 gives center 550
                // and a shift of 540 - 550 = -10.
                int viewTranslateX = (mItemBarWidth / 2) - center;

                int startPos = textContainer.getChildAt(0).getLeft();
                int lastPos = textContainer.getChildAt(childCount - 1).getRight();

                // This local flag only chooses the shift; if centering would push the first label
                // past 0 or the last past the bar width, the shift is 0, and the field is not
                // changed.
                boolean outOfBounds = startPos + viewTranslateX < 0 || lastPos + viewTranslateX > mItemBarWidth;
                textContainer.setTranslationX(outOfBounds ? 0 : viewTranslateX);
                LogUtil.d(TAG, "textContainer translate=" + viewTranslateX);
            }
        };

        public void setTextSize(int size) {
            textSize = size;
        }

        public void fillTextView(int index, CharSequence[] textArray, CharSequence[] contentDescriptions) {
            if (textContainer == null || textArray == null || textArray.length == 0) {
                return;
            }

            // Old labels are removed, so each call replaces the row.
            textContainer.removeAllViews();
            int paddingRight = getContext().getResources()
                    .getDimensionPixelSize(R.dimen.bottom_horizon_scroll_view_text_container_padding);
            float totalWidth = 0f;
            int textArraySize = textArray.length;
            float[] widthArray = new float[textArraySize];
            LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT);
            for (int i = 0; i < textArraySize; i++) {
                // Create a new view
                TextView textView = new TextView(getContext());
                textView.setGravity(Gravity.CENTER);
                textView.setText(textArray[i]);
                // contentDescriptions must have at least as many entries as textArray.
                textView.setContentDescription(contentDescriptions[i]);
                textView.setTextColor(Color.WHITE);
                textView.setAllCaps(true);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                textView.setLines(1);
                // The view id starts as the label's index; updateView adds the selected bit.
                textView.setId(i);
                textView.setLayoutParams(params);
                if (i != textArraySize - 1) {
                    // Every label except the last gets trailing padding as spacing.
                    textView.setPadding(0, 0, paddingRight, 0);
                }
                // Measuring with unspecified specs gives each label its natural width, used only
                // to decide outOfBounds.
                textView.measure(0, 0);
                widthArray[i] = textView.getMeasuredWidth();
                totalWidth += widthArray[i];
                textView.setOnTouchListener((view, event) -> {
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    if (action == MotionEvent.ACTION_UP) {
                        // Masking off bit 8 turns the id back into the index, so tapping the
                        // selected label is a no-op in scrollToPosition.
                        scrollToPosition(view.getId() & 0x00ff);
                    }
                    return true;
                });
                textContainer.addView(textView);
            }
            // Example: labels of 300, 400 and 450 px total 1150, which is wider than a 1080 bar,
            // so the row scrolls.
            outOfBounds = totalWidth > mItemBarWidth;

            updateView(index);
        }

        public void updateView(int selectedIndex) {
            if (textContainer == null || textContainer.getChildCount() == 0) {
                return;
            }

            int lastIndex = textContainer.getChildCount() - 1;
            // Out-of-range indexes change nothing.
            if (selectedIndex < 0 || selectedIndex > lastIndex) {
                return;
            }
            int childPaddingHor = mItemBarWidth;

            for (int i = 0, size = lastIndex + 1; i < size; i++) {
                TextView item = (TextView) textContainer.getChildAt(i);
                int id = item.getId();
                int index = id & 0xff;
                // Only a label flagged as selected but no longer chosen is reset to white; other
                // labels are left as they are.
                if ((id & TARGET_INDEX_MASK) != 0 && index != selectedIndex) {
                    item.setTextColor(Color.WHITE);
                    item.setId(index);
                } else if (index == selectedIndex) {
                    item.setTextColor(mFocusColor);
                    item.setId(index | (1 << TARGET_INDEX_SHIFT));

                    // A newly selected label past the bar's right edge scrolls the row by its own
                    // width; one left of the scroll position scrolls back by that width.
                    if (item.getRight() > childPaddingHor) {
                        smoothScrollBy(item.getMeasuredWidth(), 0);
                    } else if (item.getLeft() < getScrollX()) {
                        smoothScrollBy(-item.getMeasuredWidth(), 0);
                    }
                }
            }
        }

        public int getTextCount() {
            return textContainer != null ? textContainer.getChildCount() : 0;
        }

    }

    @Override
    public void update(Observable observable, Object selectedId) {
        // The payload must be an Integer item id; it is handled like a tap.
        int targetId = (int) selectedId;
        scrollToPosition(targetId);
    }

    @Override
    public void setCenterViewIndex(int index) {
        LogUtil.d(TAG, "setCenterViewIndex: index=" + index);
        // Takes effect on the text container's next layout.
        mCenterViewIndex = index;
    }

    /**
     * Deque of moves: addToFirst pushes at the head and next polls the tail, so moves run in
     * request order while one runs at a time.
     */
    private static final class AnimatorQueue extends ArrayDeque<Animator> {

        /**
         * Animator last handed out by next, which cancel stops.
         */
        private Animator currentAnimator;

        private int queueCapacity = 0;

        private boolean runQueue = false;

        // pending animation destination ID
        private int pendingId = 0;

        // current View ID
        private int currentId = 0;

        // Set the maximum length of the queue, can be set according to the number of View
        // Animations cache length
        public void setCapacity(int capacity) {
            queueCapacity = capacity;
        }

        public void setCurrentId(int viewId) {
            LogUtil.d(TAG, "setCurrentId: id=" + viewId);
            currentId = viewId;
        }

        /**
         * Starts only when idle; pendingId restarts from the current id before the first move
         * runs.
         */
        public void start() {
            if (runQueue) {
                return;
            }
            Animator animator = next();
            if (animator != null) {
                runQueue = true;
                pendingId = currentId;
                animator.start();
            }
        }

        public void stop() {
            // Drops queued moves without cancelling the running one.
            clear();
            runQueue = false;
            pendingId = currentId;
        }

        public boolean allowToPush(int direction) {
            boolean validId = (direction == SCROLL_TO_PREV && currentId != 0)
                    || (direction == SCROLL_TO_NEXT && currentId != queueCapacity - 1);
            // must have a valid View ID
            if (!validId) {
                return false;
            }
            // a new animation is only accepted while the queue is empty
            return isEmpty() || (direction == SCROLL_TO_PREV &&
                    pendingId > 0 && direction == SCROLL_TO_NEXT && pendingId < queueCapacity - 1);
        }

        public void addToFirst(HorizontalScrollAnimator animator) {
            // A move pushed while idle starts at once, and while running it waits for
            // onAnimationEnd.
            push(animator);
            if (!runQueue) {
                start();
            }
            // refresh prepare ID
            pendingId = SCROLL_TO_PREV == animator.id ? pendingId - 1 : pendingId + 1;
            pendingId = Math.min(Math.max(0, pendingId), queueCapacity - 1);
        }

        public Animator next() {
            Animator next = null;
            if (!isEmpty()) {
                next = pollLast();
            }
            // An empty poll while running ends the run, so the next request starts right away.
            if (next == null && runQueue) {
                stop();
            }
            return (currentAnimator = next);
        }

        public void cancel() {
            LogUtil.d(TAG,"cancel currentAnimator=" + currentAnimator);
            stop();
            if (currentAnimator != null) {
                currentAnimator.cancel();
            }
            currentAnimator = null;
        }

    }

    /**
     * Shared callbacks that turn animator progress into focus movement and selection changes, and
     * pass start and end events to the OnScrollStateListener.
     */
    private class AnimatorListener extends AnimatorListenerAdapter
            implements ValueAnimator.AnimatorUpdateListener {

        int fromPos = 0;

        int toPos = 0;

        float translationDx = 0;

        boolean isActivate = true;

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (!isActivate) {
                return;
            }
            if (mCurrentViewType == NT_BOTTOM_HORIZONTAL_ICON) {
                float value = (float) animation.getAnimatedValue();
                // Snaps near-final values to 1 so the last frame sits exactly on the target slot.
                if (value > 0.99F) {
                    value = 1F;
                }
                if (mSelectedId != toPos) {
                    // mSelectedId is still the source until the end, so the focus starts from its
                    // slot: from 1 to 2 with pitch 300 and value 0.5 gives offset + 150.
                    mCurrentScrollDistance = getCurrentOffset() + translationDx * value;
                }
                postInvalidate();
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            if (!isActivate) {
                return;
            }
            LogUtil.d(TAG, "onAnimationStart: fromPos=" + fromPos + ",toPos=" + toPos);
            if (mCurrentViewType == NT_BOTTOM_HORIZONTAL_TEXT && mHorizonTextContainer != null) {
                // Text mode highlights the target label as soon as the move starts, since it has
                // no focus animation.
                mHorizonTextContainer.updateView(toPos);
            }
            // Removes the report posted by the previous move's end, so chained moves report
            // endScroll only once.
            removeCallbacks(mPendingToChangedTask);
            if (null != mScrollStateListener && getVisibility() == View.VISIBLE) {
                mScrollStateListener.startScroll(fromPos, toPos);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The lock is released even when muted, so a cancel during pause does not leave jumps
            // blocked.
            mAnimationRunning = false;
            if (!isActivate) {
                return;
            }
            LogUtil.d(TAG, "onAnimationEnd: toPos=" + toPos);
            mSelectedId = toPos;
            mPendingToChangedTask.setChangedId(mSelectedId);
            // The report waits 100 ms; starting a queued move below fires onAnimationStart, which
            // removes it.
            postDelayed(mPendingToChangedTask, 100);

            if (mAnimatorQueue != null) {
                Animator next = mAnimatorQueue.next();
                if (next != null) {
                    next.start();
                }
            }
        }

        public void reset(boolean activate) {
            LogUtil.d(TAG, "reset activate=" + activate);
            isActivate = activate;
        }

        public void setTranslationPos(int from, int to) {
            // the x position of FROM point need large than 0
            fromPos = from > 0 ? from : 0;
            toPos = to;

            // the total distance of the translation animation
            translationDx = (to - from) * mInsideWidthPx;
        }

        public void bindAnimator(ValueAnimator animator) {
            if (animator != null) {
                animator.addListener(this);
                animator.addUpdateListener(this);
            }
        }

    }

    /**
     * Runnable that tells the listener which item was finally selected, and does so only while the
     * bar is visible.
     */
    private class PendingToChangedTask implements Runnable {

        int toId = 0;

        public void setChangedId(int id) {
            toId = id;
        }

        @Override
        public void run() {
            if (null != mScrollStateListener && getVisibility() == View.VISIBLE) {
                mScrollStateListener.endScroll(toId);
            }
        }
    }

}
