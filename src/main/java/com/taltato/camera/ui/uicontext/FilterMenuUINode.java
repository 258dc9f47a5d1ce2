/*
 * Runs the horizontal filter picker over the camera preview: a RecyclerView of filter thumbnails
 * that snaps to one item and writes the snapped index into the "pref_filter_key" preference.
 * Scroll listeners commit the selection while the list moves and again when it settles, and a
 * preference listener scrolls the list back when the value changes elsewhere. A GL render layer
 * draws the visible thumbnails from the live preview texture, but only while the menu is shown and
 * after its first global layout. The view model's filter-menu LiveData drives visibility, and
 * camera switch, pause and downward flings all close the menu through it.
 */
package com.taltato.camera.ui.uicontext;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.adapter.FilterAdapter;
import com.taltato.camera.filter.Effects;
import com.taltato.camera.filter.FilterLayoutManager;
import com.taltato.camera.filter.FilterSnapHelper;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.EdgeTransparentView;
import com.taltato.camera.ui.baseui.AbstractUINode;
import com.taltato.camera.ui.glui.GLRenderLayer;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.VibratorHelper;

public class FilterMenuUINode extends AbstractUINode {
    private static final String TAG = FilterMenuUINode.class.getSimpleName();

    /**
     * Minimum downward travel, in MotionEvent pixels, for a fling to close the menu.
     */
    public static final int FILTER_FLING_DOWN_THRESHOLD = 50;

    private ImageView mFilterIndicator;

    private GLRenderLayer mFilterMenuRenderLayer;
    private RecyclerView mFilterMenu;
    private FilterAdapter mFilterAdapter;
    private EdgeTransparentView mFilterMenuContainer;
    /**
     * Cleared each time the menu is toggled and set by a one-shot global layout listener, so the
     * render layer never draws holders that have not been laid out.
     */
    private boolean mFilterMenuLayoutReady = false;

    private FilterLayoutManager mFilterLayoutManager;
    private FilterSnapHelper mFilterSnapHelper;

    private CameraPreference mFilterPref;
    private int mFilterIndex;
    /**
     * Stays false while the layout-complete handler jumps to the saved filter, so the scroll
     * listener does not commit the intermediate positions it passes.
     */
    private boolean mFilterHasScrollToInit = false;

    private final CameraPreference.PreferenceOutStatusInterface mFilterValueChangeListener
            = new CameraPreference.PreferenceOutStatusInterface() {
        @Override
        public void onValueChanged(CameraPreference preference, String oldValue, String newValue) {
            // A non-numeric value makes parseInt throw here.
            mFilterIndex = Integer.parseInt(newValue);
            // Scrolls only when the shown snap differs from the new value and the list is not
            // visible, so a selection the user is scrolling to is not fought.
            if (mFilterMenu != null
                    && (findCurrentSnapPosition() != mFilterIndex)
                    && mFilterMenu.getVisibility() != View.VISIBLE) {
                if (mFilterLayoutManager != null) {
                    // Scrolling must run on the main thread, so calls from other threads are
                    // posted to the view.
                    if (Looper.getMainLooper().isCurrentThread()) {
                        mFilterLayoutManager.smoothScrollToPosition(null, null, mFilterIndex);
                    } else {
                        mFilterMenu.post(() -> mFilterLayoutManager.smoothScrollToPosition(null, null, mFilterIndex));
                    }
                }
            }
        }

        @Override
        public void onOverrideValueChanged(ListPreference listPreference, String s, boolean b, boolean[] booleans) { }
    };

    public FilterMenuUINode(ViewGroup parent, CameraUIContext cameraUI, UiEventProxy eventProxy) {
        super(parent, cameraUI, eventProxy);
        initUiNodeComponent();
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void initUiNodeComponent() {
        mFilterMenuContainer = mParent.findViewById(R.id.filter_menu_container);
        mFilterPref = mSettingContext.getCameraPreference("pref_filter_key");
        mFilterMenu = mParent.findViewById(R.id.filter_menu);
        mFilterPref.registerPreferenceOutStatusListener(mFilterValueChangeListener);
        mFilterIndex = Integer.parseInt(mFilterPref.getValue());
        mFilterIndicator = mParent.findViewById(R.id.filter_indicator);
        mFilterLayoutManager = new FilterLayoutManager(mContext, RecyclerView.HORIZONTAL, false);
        mFilterLayoutManager.setUiEventProxy(mUiEventProxy);
        mFilterMenu.setLayoutManager(mFilterLayoutManager);
        mFilterSnapHelper = new FilterSnapHelper();
        mFilterSnapHelper.attachToRecyclerView(mFilterMenu);
        mFilterAdapter = new FilterAdapter();
        mFilterAdapter.setFront(Utils.isFrontCamera(mViewModel.getCameraId()));
        mOrientation = mSettingContext.getDisplayOrientation();
        mFilterAdapter.setOrientation(mOrientation);
        mFilterMenu.setHasFixedSize(true);
        // Pool and view cache are sized to the number of effects, for view type 0, so a holder can
        // be kept for each filter instead of being rebound while scrolling.
        mFilterMenu.getRecycledViewPool().setMaxRecycledViews(0, Effects.EffectNameList.length);
        mFilterMenu.setItemViewCacheSize(Effects.EffectNameList.length);

        mFilterMenu.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // The first item gets a leading inset and the last a trailing inset of half the
                // spare width, so either end can sit centred; e.g. a 1080 px menu with 120 px
                // items gives (1080-120)/2 = 480 px.
                int pos = parent.getChildViewHolder(view).getAdapterPosition();
                int itemWidth = mContext.getResources().getDimensionPixelSize(R.dimen.filter_item_size);
                outRect.left = outRect.right = mContext.getResources().getDimensionPixelSize(R.dimen.filter_item_h_padding);
                if (pos == 0) {
                    outRect.left = (mFilterMenu.getMeasuredWidth() - itemWidth) / 2;
                } else if (pos == state.getItemCount() - 1) {
                    outRect.right = (mFilterMenu.getMeasuredWidth() - itemWidth) / 2;
                }

                // Three XORs swap left and right without a temporary, mirroring the end insets for
                // right-to-left layouts.
                if (ContextUtil.isRtl()) {
                    outRect.right ^= outRect.left;
                    outRect.left ^= outRect.right;
                    outRect.right ^= outRect.left;
                }
            }
        });

        mFilterMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean mScrolled;
            int mScrolledDxSum;
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!mFilterHasScrollToInit) {
                    return;
                }
                if (dx != 0 || dy != 0) {
                    mScrolled = true;
                }
                // Horizontal movement adds up until it reaches one item width; e.g. with 120 px
                // items, dx of 50, 50 and 30 reaches 130 and fires once, then the sum restarts at
                // 0.
                mScrolledDxSum += dx;
                if (Math.abs(mScrolledDxSum) >= mContext.getResources().getDimensionPixelSize(R.dimen.filter_item_size)) {
                    View snapView = mFilterSnapHelper.findSnapView(mFilterLayoutManager);
                    if (snapView != null) {
                        int currentPosition = mFilterLayoutManager.getPosition(snapView);
                        int targetPosition = mFilterLayoutManager.getTargetPosition();
                        // Commits mid-scroll only when no programmatic target is pending (-1) or
                        // the snap view has reached a positive target, so a tap-driven scroll does
                        // not write each item it passes.
                        if ((targetPosition > 0 && currentPosition == targetPosition) || (targetPosition == -1)) {
                            mFilterPref.setValue(String.valueOf(currentPosition));
                            mCameraUI.showEffectSelectedName(mContext.getString(Effects.EffectNameIds[currentPosition]));
                        }
                    }

                    // A short vibration marks each item width passed, whether or not a value was
                    // committed.
                    VibratorHelper.vibrate(2);
                    mScrolledDxSum = 0;
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Movement followed by idle commits the final snap position, whatever the
                // scroll-time check decided, and clears the pending target.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mScrolled) {
                    mScrolled = false;
                    View snapView = mFilterSnapHelper.findSnapView(mFilterLayoutManager);
                    if (snapView != null) {
                        Log.i(TAG, "onScrollStateChanged: position = " + mFilterLayoutManager.getPosition(snapView));
                        mFilterPref.setValue(String.valueOf(mFilterLayoutManager.getPosition(snapView)));
                        mCameraUI.showEffectSelectedName(mContext.getString(Effects.EffectNameIds[mFilterLayoutManager.getPosition(snapView)]));
                    }
                    mFilterLayoutManager.setTargetPosition(-1);
                }
                // The running sum restarts on every state change, so ticks are counted afresh for
                // each drag or settle.
                mScrolledDxSum = 0;
            }
        });

        mFilterMenuRenderLayer = new GLRenderLayer(mContext, -1) {
            @Override
            public void draw(ExtTexture texture, SurfaceTexture surfaceTexture, GLCanvas canvas) {
                // The layer is registered once and draws on every frame, so it returns early when
                // the menu is hidden or not yet laid out.
                if (mFilterMenu.getVisibility() != View.VISIBLE || !mFilterMenuLayoutReady) {
                    return;
                }

                try {
                    int start = mFilterLayoutManager.findFirstVisibleItemPosition();
                    int end = mFilterLayoutManager.findLastVisibleItemPosition();
                    // Feeds the preview texture at the uncropped render size to the adapter, then
                    // has each visible holder draw from it; a holder not yet bound for a position
                    // is skipped.
                    mFilterAdapter.updateTexture(mContext, texture, surfaceTexture,
                            mCameraPreviewRender.getUnCroppedRenderWidth(), mCameraPreviewRender.getUnCroppedRenderHeight());
                    for (int i = start; i < end + 1; i++) {
                        FilterAdapter.FilterHolder holder = (FilterAdapter.FilterHolder) mFilterMenu.findViewHolderForAdapterPosition(i);
                        if (holder != null) {
                            holder.onDraw();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "An error occurred when draw : " + e);
                }
                // Runs after the try block, so the preview view's GL context is made current again
                // even when a holder threw.
                mCameraPreviewView.makeCurrent();

            }
        };

        final GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
                if (e1 != null && e2 != null) {
                    float dx = e2.getX() - e1.getX();
                    float dy = e2.getY() - e1.getY();
                    // Only a mostly vertical, downward fling longer than the threshold closes the
                    // menu; returning false lets the list still handle the gesture.
                    if (Math.abs(dy) > Math.abs(dx) && dy > FILTER_FLING_DOWN_THRESHOLD) {
                        mViewModel.getFilterMenuOn().setValue(false);
                    }
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mFilterMenu != null && mFilterLayoutManager != null) {
                    View child = mFilterMenu.findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        int position = mFilterMenu.getChildAdapterPosition(child);
                        // Taps scroll to the touched item unless capture or recording is in
                        // progress.
                        if (!mUiEventProxy.isCapturingOrRecording()) {
                            mFilterLayoutManager.smoothScrollToPosition(null, null, position);
                        }
                    }
                }
                return super.onSingleTapUp(e);
            }
        });
        mFilterMenu.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            // Returning false leaves the event to the RecyclerView, which keeps its own scrolling
            // and snapping.
            return false;
        });

        mFilterIndicator.setEnabled(false);
        mFilterMenu.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) { }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                FilterAdapter.FilterHolder holder = (FilterAdapter.FilterHolder) mFilterMenu.findContainingViewHolder(view);
                if (holder != null) {
                    // Holder resources are released on the render thread, where the draw calls use
                    // them.
                    mCameraPreviewView.runOnRenderThread(holder::release);
                }
            }
        });

        mCameraPreviewView.addLayer(mFilterMenuRenderLayer);
        mFilterLayoutManager.setOnLayoutCompleteListener(state -> {
            mFilterHasScrollToInit = false;
            int position = Integer.parseInt(mFilterPref.getValue());
            // Jumps straight to the saved filter by one step width per position, reversed for
            // right-to-left; e.g. 120 px items with 10 px padding at position 3 scroll 3 × 140 =
            // 420 px, then smoothScrollToPosition lets the snap land exactly.
            int distance = (mCameraUI.getDimensionPixelSize(R.dimen.filter_item_size) + mCameraUI.getDimensionPixelSize(R.dimen.filter_item_h_padding) * 2) * (ContextUtil.isRtl() ? -1 * position : position);
            mFilterMenu.scrollBy(distance, 0);
            mFilterLayoutManager.smoothScrollToPosition(null, null, position);
            // Commits stay blocked for 50 ms, letting the jump's scroll callbacks pass first.
            mFilterMenu.postDelayed(() -> mFilterHasScrollToInit = true, 50);
            mFilterLayoutManager.setTargetPosition(-1);
        });
        mViewModel.getFilterMenuOn().observe(mCameraUI.getActivity(), on -> {
            mFilterMenuContainer.setVisibility(on ? View.VISIBLE : View.GONE);
            mFilterIndicator.setVisibility(on ? View.VISIBLE : View.GONE);
            // Render layer visibility uses 0 for shown and 1 for hidden.
            mFilterMenuRenderLayer.setVisibility(on ? 0 : 1);
            mFilterMenuLayoutReady = false;
            if (on) {
                mFilterMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mFilterMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mFilterMenuLayoutReady = true;
                    }
                });
            }
            // Detaching the adapter when closed removes the children, which releases their holders
            // through the detach listener above.
            mFilterMenu.setAdapter(on ? mFilterAdapter : null);
        });
    }

    private int findCurrentSnapPosition() {
        // Returns -1 when the helpers are absent or no view is snapped.
        int position = -1;
        if (mFilterSnapHelper != null && mFilterLayoutManager != null) {
            View view = mFilterSnapHelper.findSnapView(mFilterLayoutManager);
            if (view != null) {
                position = mFilterLayoutManager.getPosition(view);
            }
        }
        return position;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        if (mFilterAdapter != null) {
            mFilterAdapter.setOrientation(orientation);
        }
    }

    @Override
    public void onCameraIdChanged(int cameraId) {
        // A switch of camera closes an open menu before the adapter learns whether the new camera
        // faces front.
        if (mViewModel.getFilterMenuOn().getValue() == Boolean.TRUE) {
            mViewModel.getFilterMenuOn().setValue(false);
        }
        if (mFilterAdapter != null) {
            mFilterAdapter.setFront(Utils.isFrontCamera(cameraId));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mViewModel.getFilterMenuOn().getValue() == Boolean.TRUE) {
            mViewModel.getFilterMenuOn().setValue(false);
        }
    }

    /**
     * Closes on downward travel past the threshold alone, with no check of horizontal movement.
     */
    public void onFling(@NonNull MotionEvent e1, @NonNull MotionEvent e2) {
        float dy = e2.getY() - e1.getY();
        if (dy > FILTER_FLING_DOWN_THRESHOLD) {
            mViewModel.getFilterMenuOn().setValue(false);
        }
    }
}
