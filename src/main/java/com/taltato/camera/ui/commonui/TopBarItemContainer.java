/*
 * A horizontal, non-scrolling row of camera setting buttons, built from the enabled top-level list
 * preferences of a DataRepository and followed by one extra trailing indicator item that toggles
 * the center menu. onRepositoryChange rebuilds the adapter's list, reorders it, and swaps in a
 * fresh TopBarItemDecoration for spacing. The adapter records every bound button so that later
 * orientation and center-menu changes can be pushed to them. The center-menu flag mCenterMenuShow
 * is shared: the outer class, the adapter and both view holders read or write it. Touches pass
 * through dispatchTouchEvent, which detects mostly vertical flings and reports them to a
 * registered onFlingListener.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.DataRepository;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TopBarItemContainer extends RecyclerView {
    private static final String TAG = "TopBarContainer";
    private Context mContext;
    private TopBarAdapter mAdapter;
    /**
     * Width in pixels of one item, handed to the decoration so it can compute even gaps.
     */
    private int mLevelTwoItemWidth;

    /**
     * Only left and right are filled in; the decoration uses them as item offsets in the fps
     * layout.
     */
    private final Rect mFpsSpecialRect = new Rect();
    private MyPreferenceButton.MyButtonListener mItemClickListener;
    /**
     * True while the center menu is open; it dims the buttons and picks the indicator's starting
     * frame.
     */
    private boolean mCenterMenuShow;
    private onFlingListener mFlingListener;
    private VelocityTracker mVelocityTracker;
    /**
     * Copy of the ACTION_DOWN event, kept until the gesture ends to measure total travel; it is
     * recycled on the next DOWN or at UP or CANCEL.
     */
    private MotionEvent mLastEvent;

    public TopBarItemContainer(Context context) {
        super(context);
        initialize(context);
    }

    public TopBarItemContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public void setItemClickListener(MyPreferenceButton.MyButtonListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * A null repository empties the row. Visibility is only switched on here; passing show as
     * false leaves the current visibility unchanged.
     */
    public void onRepositoryChange(DataRepository repository, boolean isCenterMenuItem, boolean cameraCenterMenuShow, boolean show) {
        if (mAdapter != null) {
            mAdapter.onItemDataChange(repository, isCenterMenuItem, cameraCenterMenuShow);
            LogUtil.d(TAG, "onRepositoryChange: " + repository + "   isNeedShowTopBar: " + show);
            if (show) {
                setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Reaches only the buttons bound since the last data change, because the adapter clears its
     * list of rotatable views at that point.
     */
    public void setOrientation(int orientation, boolean animation) {
        mAdapter.updateOrientation(orientation, animation);
    }

    private void initialize(Context context) {
        mContext = context;
        mLevelTwoItemWidth = context.getResources().getDimensionPixelOffset(R.dimen.top_bar_inner_item_width);

        mFpsSpecialRect.left = mContext.getResources().getDimensionPixelOffset(R.dimen.top_bar_fps_item_left_offset);
        mFpsSpecialRect.right = mContext.getResources().getDimensionPixelOffset(R.dimen.top_bar_center_circle_right_offset);

        mAdapter = new TopBarAdapter();
        // Scrolling is disabled in both directions, so all items are laid out side by side and
        // their spacing comes only from the item decoration.
        setLayoutManager(new LinearLayoutManager(mContext, HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        // Drops focus from a view as it is recycled, so a focused button does not carry that focus
        // into a different item.
        setRecyclerListener(holder -> {
            if (holder.itemView.hasFocus()) {
                holder.itemView.clearFocus();
            }
        });
        setAdapter(mAdapter);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (LogUtil.isLoggable(Log.DEBUG)) {
            LogUtil.d(TAG, "dispatchTouchEvent, action is" + ev.getAction());
        }
        // Tracking starts at DOWN, and the tracker created there is needed by MOVE. Every MOVE is
        // consumed here and never reaches the items, so the items only see DOWN and, unless a
        // swipe is detected, UP or CANCEL.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Without a fling listener the event passes through unchanged, and the tracker
                // stays alive until the next DOWN recycles it.
                if (null != mFlingListener) {
                    mVelocityTracker.addMovement(ev);
                    // Velocity in pixels per 1500 ms
                    mVelocityTracker.computeCurrentVelocity(1500);
                    // Get the current Y axis direction velocity of the move.
                    float yVelocity = mVelocityTracker.getYVelocity();
                    //Get the current move in the X axis direction velocity.
                    float xVelocity = mVelocityTracker.getXVelocity();

                    ViewConfiguration conf = ViewConfiguration.get(getContext());
                    // dx and dy are the total distance from the stored DOWN event to this final
                    // event.
                    float dx = Math.abs(mLastEvent.getX() - ev.getX());
                    float dy = Math.abs(mLastEvent.getY() - ev.getY());
                    final int minSlop = conf.getScaledMinimumFlingVelocity();
                    final int touchSlop = conf.getScaledPagingTouchSlop();
                    // An axis qualifies only when it moved farther than the paging touch slop and
                    // its velocity, in the units chosen above, exceeds the minimum fling velocity.
                    final boolean matchXVelocityRequirement =
                            dx > touchSlop && Math.abs(xVelocity) > minSlop;
                    final boolean matchYVelocityRequirement =
                            dy > touchSlop && Math.abs(yVelocity) > minSlop;

                    boolean fling;
                    // When both axes qualify, the swipe must be steep enough. For example, dx 100
                    // and dy 200 give 2.0, which counts as a fling; dx 100 and dy 150 give 1.5,
                    // which does not. A swipe that qualifies only horizontally never triggers the
                    // listener.
                    if (matchXVelocityRequirement && matchYVelocityRequirement) {
                        fling = dy / dx >= 1.7778;
                    } else {
                        fling = matchYVelocityRequirement;
                    }
                    if (fling) {
                        mFlingListener.onFling(mLastEvent, ev, xVelocity, yVelocity);
                    }

                    // Both objects are released and set to null here, so the next gesture starts
                    // fresh.
                    mLastEvent.recycle();
                    mLastEvent = null;
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    // A swipe that qualifies on either axis consumes the UP, so the items below
                    // never receive it and no click fires.
                    if (matchYVelocityRequirement || matchXVelocityRequirement) {
                        return true;
                    }
                }
                break;
            // A new gesture replaces anything left over from one that never reached UP or CANCEL.
            case MotionEvent.ACTION_DOWN:
                if (mLastEvent != null) {
                    mLastEvent.recycle();
                }
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                }
                mLastEvent = MotionEvent.obtain(ev);
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                mVelocityTracker.addMovement(ev);
                return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Repeated calls with the same value are skipped. onItemDataChange also writes
     * mCenterMenuShow, so a data change can cause the next call here to be skipped.
     */
    public void handleCameraCenterMenuUIVisibilityChange(boolean show, boolean force) {
        if (mCenterMenuShow == show) return;
        mCenterMenuShow = show;
        if (mAdapter != null) {
            mAdapter.handleCameraCenterMenuUIVisibilityChange(show, force);
        }
    }

    /**
     * Returns the horizontal center of the filter button in window coordinates, or -1 when the
     * filter preference is not listed or has no child view. The data index is used directly as the
     * layout manager's child index. For example, a view at x 300 with width 80 gives 340.
     */
    public int getFilterViewX() {
        int position = -1;

        for (int i = 0; i < mAdapter.mDataList.size(); i++) {
            if (mAdapter.mDataList.get(i) != null && "pref_filter_key".equals(mAdapter.mDataList.get(i).getKey())) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            return -1;
        }

        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        View view = Objects.requireNonNull(layoutManager).getChildAt(position);
        if (view != null) {
            int[] filterViewLocationOnScreen = new int[2];
            view.getLocationInWindow(filterViewLocationOnScreen);
            return filterViewLocationOnScreen[0] + view.getWidth() / 2;
        }

        return -1;
    }

    /**
     * Same lookup and result as getFilterViewX, applied to the color mode button.
     */
    public int getColorModeViewX() {
        int position = -1;

        for (int i = 0; i < mAdapter.mDataList.size(); i++) {
            if (mAdapter.mDataList.get(i) != null && "pref_color_mode_key".equals(mAdapter.mDataList.get(i).getKey())) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            return -1;
        }

        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        View view = Objects.requireNonNull(layoutManager).getChildAt(position);
        if (view != null) {
            int[] filterViewLocationOnScreen = new int[2];
            view.getLocationInWindow(filterViewLocationOnScreen);
            return filterViewLocationOnScreen[0] + view.getWidth() / 2;
        }

        return -1;
    }

    /**
     * Returns the icon resource for the currently selected color mode value, or -1 when color mode
     * is not in the list.
     */
    public int getColorModeResId() {
        for (int i = 0; i < mAdapter.mDataList.size(); i++) {
            ListPreference preference = mAdapter.mDataList.get(i);
            if (preference != null && "pref_color_mode_key".equals(preference.getKey())) {
                return preference.getIconId(preference.getValueIndex());
            }
        }
        return -1;
    }

    /**
     * Positions 0 to size - 1 are preference buttons, and position 0 may be a null placeholder.
     * The one extra last position is the center menu indicator.
     */
    private class TopBarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_NORMAL = 0;
        private static final int TYPE_MORE = 1;

        /**
         * Indicator from the most recent binding of the trailing item; null until that item is
         * first bound.
         */
        private LottieAnimationRotatableView mCenterMenuIndicator;
        public RecyclerView mRecyclerView;
        private final List<ListPreference> mDataList = new ArrayList<>();
        /**
         * Buttons are appended on every bind and cleared on each data change; they are the targets
         * of orientation and alpha updates.
         */
        private final List<RotateImageView> mRotatableViews = new ArrayList<>();

        public TopBarAdapter() {
        }

        public void updateOrientation(int orientation, boolean animation) {
            for (RotateImageView icon : mRotatableViews) {
                if (icon != null) {
                    icon.setOrientation(orientation, animation);
                }
            }
        }

        /**
         * Keeps only enabled preferences of level 0. isFpsEnable becomes true once either fps
         * preference is found enabled; the check keeps running until then, so a later fps
         * preference can still set it.
         */
        public void onItemDataChange(DataRepository repository, boolean isCenterMenuItem, boolean cameraCenterMenuShow) {
            mCenterMenuShow = cameraCenterMenuShow;
            mRotatableViews.clear();
            mDataList.clear();
            boolean isFpsEnable = false;
            if (repository != null) {
                ListPreference colorModePref = null;
                List<CameraPreference> preferences = repository.getAll();
                for (CameraPreference cameraPreference : preferences) {
                    if (LogUtil.isLoggable(Log.DEBUG)) {
                        LogUtil.d(TAG, "cameraPreference:" + cameraPreference.toString());
                    }
                    if (cameraPreference instanceof ListPreference) {
                        ListPreference pref = (ListPreference) cameraPreference;
                        if (!isFpsEnable) {
                            if ("pref_video_fps_key".equals(pref.getKey()) || "pref_slow_motion_fps_key".equals(pref.getKey())) {
                                isFpsEnable = pref.isEnabled();
                            }
                        }
                        if (pref.isEnabled()) {
                            if (pref.getLevel() == 0) {
                                mDataList.add(pref);
                            }
                            if ("pref_color_mode_key".equals(pref.getKey())) {
                                colorModePref = pref;
                            }
                        }
                    }
                }
                // Color mode is forced to index 1, or to the end of a shorter list. If it was not listed because of its level,
                // remove does nothing and it is inserted anyway.
                if (colorModePref != null) {
                    LogUtil.d(TAG, "replace colorModePref to index 1");
                    mDataList.remove(colorModePref);
                    mDataList.add(Math.min(1, mDataList.size()), colorModePref);
                }
                // When fps is active and a video quality setting comes first, a null entry is
                // inserted at position 0. It is bound as a blank button and pushes the quality
                // item to position 1, where the decoration applies the fps offsets.
                if (isFpsEnable && !mDataList.isEmpty()) {
                    ListPreference preference = mDataList.get(0);
                    if (preference != null) {
                        String key = preference.getKey();
                        boolean isVideo = "pref_video_quality_key".equals(key) || "pref_time_lapse_quality_key".equals(key) || "pref_slow_motion_quality_key".equals(key);
                        if (isVideo) {
                            mDataList.add(0, null);
                        }
                    }
                }
                // Only one decoration is kept; the old one is removed before a new one is built
                // from the new count.
                if (getItemDecorationCount() > 0) {
                    removeItemDecorationAt(0);
                }
                // itemCount includes the trailing indicator, so three preferences give 4. When the
                // count is 1 for a center menu item, -1 is passed, and the decoration then adds no
                // offset instead of centering the lone indicator.
                int itemCount = getItemCount();
                addItemDecoration(new TopBarItemDecoration(isCenterMenuItem && itemCount == 1 ? -1 : itemCount, mLevelTwoItemWidth, isFpsEnable, mFpsSpecialRect));
                notifyDataSetChanged();
            } else {
                // After the lists are cleared, getItemCount is already 1, so only the holder at
                // layout position 0 is unbound before the refresh.
                int count = getItemCount();
                for (int i = 0; i < count; i++) {
                    ViewHolder viewHolder = findViewHolderForLayoutPosition(i);
                    if (viewHolder instanceof TopBarViewHolder) {
                        ((TopBarViewHolder) viewHolder).preferenceButton.setPreference(null, null);
                    }
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The slot at index size, one past the data, is the indicator; with an empty list,
            // position 0 is that slot.
            if (mDataList.size() == 0 || mDataList.size() == position) {
                return TYPE_MORE;
            } else {
                return TYPE_NORMAL;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_NORMAL) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.top_bar_inner_item, parent, false);
                return new TopBarViewHolder(view);
            } else {
                View view2 = LayoutInflater.from(mContext).inflate(R.layout.top_bar_inner_item2, parent, false);
                return new TopBarView2Holder(view2);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof TopBarViewHolder) {
                // A reused view may have been moved or faded, so it is reset to its default before
                // binding.
                holder.itemView.setTranslationX(0f);
                holder.itemView.setAlpha(1f);

                // The fps placeholder shows no icon and has an empty content description.
                if (position == 0 && mDataList.get(position) == null) {
                    ((TopBarViewHolder) holder).preferenceButton.setImageDrawable(null);
                    ((TopBarViewHolder) holder).preferenceButton.setContentDescription("");
                } else {
                    ((TopBarViewHolder) holder).bindReference(mDataList.get(position), position);

                    if (mDataList.get(position) == null) {
                        ((TopBarViewHolder) holder).preferenceButton.setSelected(false);
                    }
                }

                // Every bind appends here, including rebinds of the same holder.
                mRotatableViews.add(((TopBarViewHolder) holder).preferenceButton);
            } else {
                ((TopBarView2Holder) holder).bindReference();
                // Keeps the most recently bound indicator so later visibility changes can animate
                // it.
                mCenterMenuIndicator = ((TopBarView2Holder) holder).mLottieAnimationRotatableView;
            }
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            mRecyclerView = recyclerView;
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            // Detaches the preference from a recycled button so it no longer refers to the old
            // data.
            if (holder instanceof TopBarViewHolder) {
                ((TopBarViewHolder) holder).preferenceButton.setPreference(null, null);
            }
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() {
            // One more than the data list, for the trailing indicator.
            return mDataList.size() + 1;
        }

        /**
         * Buttons are dimmed to 0.2 while the menu shows or when their preference is not
         * clickable. An icon that is not a preference button, or one without a preference, counts
         * as clickable.
         */
        public void handleCameraCenterMenuUIVisibilityChange(boolean show, boolean force) {
            for (RotateImageView icon : mRotatableViews) {
                boolean clickable = !(icon instanceof MyPreferenceButton) || ((MyPreferenceButton) icon).getPref() == null
                        || ((MyPreferenceButton) icon).getPref().isClickable();
                icon.setAlpha(show || !clickable ? 0.2f : 1);
            }

            if (mCenterMenuIndicator == null) return;
            // Hiding without force jumps to the first frame, the hidden state, with no animation.
            if (!show && !force) {
                mCenterMenuIndicator.setProgress(0);
                mCenterMenuIndicator.cancelAnimation();
                return;
            }
            // Showing plays the animation forward from the first frame; hiding with force plays it
            // backward from the last frame.
            if (show) {
                mCenterMenuIndicator.setProgress(0);
                mCenterMenuIndicator.setSpeed(1.0f);
            } else {
                mCenterMenuIndicator.setProgress(1);
                mCenterMenuIndicator.setSpeed(-1.0f);
            }
            mCenterMenuIndicator.playAnimation();
        }

        class TopBarViewHolder extends RecyclerView.ViewHolder {
            MyPreferenceButton preferenceButton;

            public TopBarViewHolder(@NonNull View itemView) {
                super(itemView);
                preferenceButton = itemView.findViewById(R.id.inner_image);
            }

            /**
             * The click listener is registered together with the position, so each click reports
             * which slot fired. With a null preference, only the listener and the empty preference
             * are set.
             */
            public void bindReference(ListPreference pref, int position) {
                preferenceButton.setBtnClickListener(mItemClickListener, position);
                preferenceButton.setPreference(pref, null);
                if (pref != null) {
                    preferenceButton.setEnabled(pref.isEnabled());
                    preferenceButton.setFocusable(true);
                    // A disabled but force-visible preference is drawn fully transparent
                    if (!pref.isEnabled() && pref.isForceVisible()) {
                        preferenceButton.setAlpha(0.f);
                    } else {
                        // A clickable preference is fully opaque unless the center menu is open;
                        // in every other case it is drawn at 0.2.
                        preferenceButton.setAlpha(pref.isClickable() && !mCenterMenuShow ? 1.f : 0.2f);
                    }
                }
            }
        }

        class TopBarView2Holder extends RecyclerView.ViewHolder {
            LottieAnimationRotatableView mLottieAnimationRotatableView;

            public TopBarView2Holder(@NonNull View itemView) {
                super(itemView);
                mLottieAnimationRotatableView = itemView.findViewById(R.id.inner_image);
            }

            /**
             * Shows the last frame when the menu is open and the first frame when it is closed,
             * matching the end states of the show and hide animations. Clicks go to the shared
             * listener with no preference, so that listener must be set before the first click.
             */
            public void bindReference() {
                mLottieAnimationRotatableView.setTag("CameraCenterMenuIcon");
                mLottieAnimationRotatableView.setProgress(mCenterMenuShow ? 1 : 0);
                mLottieAnimationRotatableView.setOnClickListener(v -> mItemClickListener.onClick(v, null, false));
            }
        }

    }

    /**
     * Receives the stored DOWN event, the final event of a qualifying swipe, and velocities in
     * pixels per 1500 ms.
     */
    public interface onFlingListener {
        void onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float xVelocity, float yVelocity);
    }

    /**
     * A non-null listener turns on fling detection in dispatchTouchEvent.
     */
    public void setFlingListener(onFlingListener listener) {
        mFlingListener = listener;
    }
}
