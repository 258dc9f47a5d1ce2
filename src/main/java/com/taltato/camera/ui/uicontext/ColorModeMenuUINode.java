/*
 * A horizontal, snapping color-mode picker over the camera preview whose scroll position and the
 * pref_color_mode_key preference keep each other in step: position 0 maps to "-1" (standard) and
 * any other position to a non-standard value ("10000" when switching from standard). The
 * RecyclerView scroll listener writes the preference and the title/description text, while the
 * preference listener scrolls the list when the value changes while the list is not visible. A GL
 * render layer draws live previews into each visible holder on every frame, gated by the view
 * model's getColorModeMenuOn flag and a one-shot layout-ready flag. That LiveData flag drives
 * visibility, adapter attachment and the scene-info status, and downward flings, pause and camera
 * switches all clear it.
 */
package com.taltato.camera.ui.uicontext;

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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.adapter.ColorModeAdapter;
import com.taltato.camera.filter.FilterLayoutManager;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.EdgeTransparentView;
import com.taltato.camera.ui.baseui.AbstractUINode;
import com.taltato.camera.ui.glui.GLRenderLayer;
import com.taltato.camera.ui.typer.ColorModeSceneInfoController;
import com.taltato.camera.ui.typer.SceneState;
import com.taltato.camera.ui.typer.TypewriterTextview;
import com.taltato.common.glcontext.glrender.ExtTexture;
import com.taltato.common.glcontext.glrender.GLCanvas;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.VibratorHelper;

public class ColorModeMenuUINode extends AbstractUINode {
    private static final String TAG = "ColorModeMenuUINode";
    /**
     * Minimum downward travel, in MotionEvent pixels, that closes the menu; shared by the gesture
     * detector and the public onFling.
     */
    public static final int FLING_DOWN_THRESHOLD = 50;
    private EdgeTransparentView mColorMenuContainer;
    private RecyclerView mColorModeMenu;
    private ColorModeAdapter mColorModeAdapter;
    private FilterLayoutManager mColorModeLayoutManager;
    private LinearSnapHelper mColorModeSnapHelper;
    private CameraPreference mColorModePref;
    private CameraPreference mFilterPref;
    private GLRenderLayer mColorMenuRenderLayer;
    private ImageView mColorModeIndicator;
    /**
     * Parsed integer value of pref_filter_key, forwarded to the adapter whenever the preference
     * changes.
     */
    private int mFilterIndex;
    private ConstraintLayout mColorModeInfoLayout;
    private TextView mTvTitle;
    private TextView mTvDesc;
    private TextView mTvSceneStatus;
    private TypewriterTextview mTvSceneInfo;
    private ColorModeSceneInfoController mColorModeSceneInfoController;
    /**
     * Cleared on every show/hide and set by the first global layout after showing; the render
     * layer draws nothing until it is true.
     */
    private boolean mColorModeMenuLayoutReady = false;
    /**
     * Kept false while the layout-complete listener performs its programmatic scroll, so
     * onScrolled ignores that movement; set true 50 ms later.
     */
    private boolean mColorModeHasScrollToInit = false;
    /**
     * Adapter position matching the color-mode preference: 0 for "-1", 1 for any other value.
     */
    private int mColorModeIndex;

    private final CameraPreference.PreferenceOutStatusInterface mColorModeValueChangeListener = new CameraPreference.PreferenceOutStatusInterface() {
        @Override
        public void onValueChanged(CameraPreference pref, String key, String value) {
            LogUtil.d(TAG, "key:" + key + " value:" + value);
            // Any value other than "-1" maps to item 1, e.g. "10000" gives 1.
            mColorModeIndex = "-1".equals(value) ? 0 : 1;
            if (mColorModeSceneInfoController != null) {
                mColorModeSceneInfoController.updateScene(value);
            }
            // Scrolls only while the list is not visible and the snapped item differs;
            // findCurrentSnapPosition returns -1 when nothing is snapped, which never equals 0 or
            // 1, so a scroll is then requested.
            if (mColorModeMenu != null && (findCurrentSnapPosition() != mColorModeIndex) && mColorModeMenu.getVisibility() != View.VISIBLE) {
                if (mColorModeLayoutManager != null) {
                    // RecyclerView must be touched on the main thread, so calls arriving from
                    // other threads are posted to the view's queue.
                    if (Looper.getMainLooper().isCurrentThread()) {
                        mColorModeLayoutManager.smoothScrollToPosition(null, null, mColorModeIndex);
                    } else {
                        mColorModeMenu.post(() -> mColorModeLayoutManager.smoothScrollToPosition(null, null, mColorModeIndex));
                    }
                }
            }
        }

        @Override
        public void onOverrideValueChanged(ListPreference pref, String key, boolean override, boolean[] disable) {
        }
    };

    private final CameraPreference.PreferenceOutStatusInterface mFilterValueChangeListener = new CameraPreference.PreferenceOutStatusInterface() {
        @Override
        public void onValueChanged(CameraPreference pref, String key, String value) {
            LogUtil.d(TAG, "key:" + key + " value:" + value);
            // Integer.parseInt throws NumberFormatException for a non-numeric value, and nothing
            // here catches it.
            mFilterIndex = Integer.parseInt(value);
            if (mColorModeAdapter != null) {
                mColorModeAdapter.setFilterIndex(mFilterIndex);
            }
        }

        @Override
        public void onOverrideValueChanged(ListPreference pref, String key, boolean override, boolean[] disable) {
        }
    };

    public ColorModeMenuUINode(ViewGroup parent, CameraUIContext cameraUI, UiEventProxy uiEventProxy) {
        super(parent, cameraUI, uiEventProxy);
        initUiNodeComponent();
    }

    protected void initUiNodeComponent() {
        mColorMenuContainer = mParent.findViewById(R.id.color_mode_menu_container);
        mColorModePref = mSettingContext.getCameraPreference("pref_color_mode_key");
        mFilterPref = mSettingContext.getCameraPreference("pref_filter_key");
        mFilterPref.registerPreferenceOutStatusListener(mFilterValueChangeListener);
        // Read before the adapter is created so setFilterIndex below starts from the current
        // value.
        mFilterIndex = Integer.parseInt(mFilterPref.getValue());
        mColorModeMenu = mParent.findViewById(R.id.color_mode_menu);
        mColorModePref.registerPreferenceOutStatusListener(mColorModeValueChangeListener);
        mColorModeIndex = "-1".equals(mColorModePref.getValue()) ? 0 : 1;
        mColorModeIndicator = mParent.findViewById(R.id.color_mode_indicator);
        mColorModeInfoLayout = mParent.findViewById(R.id.color_mode_info_container);
        mTvTitle = mColorModeInfoLayout.findViewById(R.id.tv_title);
        mTvDesc = mColorModeInfoLayout.findViewById(R.id.tv_desc);
        mTvSceneStatus = mColorModeInfoLayout.findViewById(R.id.tv_scene_status);
        mTvSceneInfo = mColorModeInfoLayout.findViewById(R.id.tv_scene_info);
        mColorModeSceneInfoController = new ColorModeSceneInfoController(mColorModeInfoLayout, mTvSceneStatus, mTvSceneInfo);

        mColorModeLayoutManager = new FilterLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        mColorModeLayoutManager.setUiEventProxy(mUiEventProxy);

        mColorModeMenu.setLayoutManager(mColorModeLayoutManager);
        mColorModeSnapHelper = new LinearSnapHelper();
        mColorModeSnapHelper.attachToRecyclerView(mColorModeMenu);
        mColorModeAdapter = new ColorModeAdapter();
        mColorModeAdapter.setFilterIndex(mFilterIndex);
        final boolean isFrontCamera = Utils.isFrontCamera(mViewModel.getCameraId());
        mColorModeAdapter.setFront(isFrontCamera);
        mOrientation = mSettingContext.getDisplayOrientation();
        mColorModeAdapter.setOrientation(mOrientation);
        mColorModeMenu.setHasFixedSize(true);
        // Holders of view type 0 are pooled and cached at most two each; detached holders have
        // their resources released on the render thread (see the attach-state listener).
        mColorModeMenu.getRecycledViewPool().setMaxRecycledViews(0, 2);
        mColorModeMenu.setItemViewCacheSize(2);
        mColorModeMenu.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
                int position = holder.getAdapterPosition();
                // Gives the first item enough left inset, and the last enough right inset, to sit
                // centered where the snap helper aligns it; e.g. a 1080 px wide menu with 200 px
                // items gives 440 px.
                int previewSize = mContext.getResources().getDimensionPixelSize(R.dimen.filter_item_size);
                outRect.left = mContext.getResources().getDimensionPixelSize(R.dimen.filter_item_h_padding);
                outRect.right = outRect.left;
                if (position == 0) {
                    outRect.left = (mColorModeMenu.getMeasuredWidth() - previewSize) / 2;
                } else if (position == state.getItemCount() - 1) {
                    outRect.right = (mColorModeMenu.getMeasuredWidth() - previewSize) / 2;
                }
                // In right-to-left layouts the insets are swapped so the centering padding lands
                // on the visual start and end.
                if (ContextUtil.isRtl()) {
                    int t = outRect.left;
                    outRect.left = outRect.right;
                    outRect.right = t;
                }
            }
        });
        mColorModeMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Horizontal pixels scrolled since the last threshold crossing or state change, and
            // whether any real movement happened since the last idle.
            int mScrolledDxSum;
            boolean mScrolled;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When the list settles after movement, the snapped position decides the
                // preference; a non-standard value is only overwritten while the current value is
                // "-1", so an existing non-standard value is kept.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mScrolled) {
                    mScrolled = false;
                    View snapView = mColorModeSnapHelper.findSnapView(mColorModeLayoutManager);
                    if (snapView != null) {
                        Log.i(TAG, "onScrollStateChanged: position = " + mColorModeLayoutManager.getPosition(snapView));
                        if (mColorModeLayoutManager.getPosition(snapView) == 0) {
                            mColorModePref.setValue("-1");
                            mTvTitle.setText(R.string.color_mode_standard_title);
                            mTvDesc.setText(R.string.color_mode_standard_desc);
                        } else {
                            if ("-1".equals(mColorModePref.getValue())) {
                                mColorModePref.setValue("10000");
                                mTvTitle.setText(R.string.color_mode_vivid_title);
                                mTvDesc.setText(R.string.color_mode_vivid_desc);
                            }
                        }
                    }
                    // -1 means no pending target, which lets the onScrolled check below accept any
                    // snapped position.
                    mColorModeLayoutManager.setTargetPosition(-1);
                }
                // Reset on every state change, including the start of a drag, so threshold
                // counting restarts.
                mScrolledDxSum = 0;
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Skips the programmatic initial scroll so it neither writes the preference nor
                // vibrates.
                if (!mColorModeHasScrollToInit) {
                    return;
                }
                if (dx != 0 || dy != 0) {
                    mScrolled = true;
                }
                mScrolledDxSum += dx;
                int previewSize = mContext.getResources().getDimensionPixelSize(R.dimen.filter_item_size);
                // Fires each time travel reaches one item width; e.g. with 200 px items, steps of
                // 120 and 90 sum to 210, which triggers and resets the sum to 0.
                if (Math.abs(mScrolledDxSum) >= previewSize) {
                    View snapView = mColorModeSnapHelper.findSnapView(mColorModeLayoutManager);
                    if (snapView != null) {
                        int position = mColorModeLayoutManager.getPosition(snapView);
                        int targetPosition = mColorModeLayoutManager.getTargetPosition();
                        // Applies only with no pending target (-1) or once the snapped view
                        // reaches a positive target; a scroll aimed at position 0 therefore
                        // updates only at idle.
                        if ((targetPosition > 0 && position == targetPosition) || targetPosition == -1) {
                            if (position == 0) {
                                mColorModePref.setValue("-1");
                                mTvTitle.setText(R.string.color_mode_standard_title);
                                mTvDesc.setText(R.string.color_mode_standard_desc);
                            } else {
                                if ("-1".equals(mColorModePref.getValue())) {
                                    mColorModePref.setValue("10000");
                                    mTvTitle.setText(R.string.color_mode_vivid_title);
                                    mTvDesc.setText(R.string.color_mode_vivid_desc);
                                }
                            }
                        }
                    }
                    // Vibrates on every threshold crossing, whether or not the preference changed.
                    VibratorHelper.vibrate(2);
                    mScrolledDxSum = 0;
                }
            }
        });

        mColorMenuRenderLayer = new GLRenderLayer(mContext, -1) {
            @Override
            public void draw(ExtTexture cameraTexture, SurfaceTexture cameraSurfaceTexture, GLCanvas canvas) {
                // Nothing is drawn while the list is hidden or before its first layout after
                // showing.
                if (mColorModeMenu.getVisibility() != View.VISIBLE) {
                    return;
                }
                if (!mColorModeMenuLayoutReady) {
                    return;
                }
                try {
                    int first = mColorModeLayoutManager.findFirstVisibleItemPosition();
                    int last = mColorModeLayoutManager.findLastVisibleItemPosition();
                    // The camera texture and the preview's un-cropped size go to the adapter once
                    // per frame, then each visible holder draws using the preference value parsed
                    // as an int ("-1" gives -1).
                    mColorModeAdapter.updateTexture(mContext, cameraTexture, cameraSurfaceTexture, mCameraPreviewRender.getUnCroppedRenderWidth(), mCameraPreviewRender.getUnCroppedRenderHeight());
                    for (int i = first; i < last + 1; i++) {
                        ColorModeAdapter.ColorModeHolder holder = (ColorModeAdapter.ColorModeHolder) mColorModeMenu.findViewHolderForAdapterPosition(i);
                        if (holder != null) {
                            holder.onDraw(Integer.parseInt(mColorModePref.getValue()));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "An error occurred when draw : " + e);
                }
                // Called after every drawn frame, even one that failed, so the preview view's
                // context is made current again.
                mCameraPreviewView.makeCurrent();
            }
        };

        GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(@Nullable MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Closes the menu only for a mostly vertical downward fling longer than the
                // threshold; e.g. dx 20, dy 80 closes it, dy 40 does not. Returning false leaves
                // the event unconsumed.
                if (e1 != null && e2 != null) {
                    float diffX = e2.getX() - e1.getX();
                    float diffY = e2.getY() - e1.getY();
                    if (Math.abs(diffY) > Math.abs(diffX) && (diffY > FLING_DOWN_THRESHOLD)) {
                        mViewModel.getColorModeMenuOn().setValue(false);
                    }
                }
                return false;
            }
            @Override
            public boolean onSingleTapUp(@NonNull MotionEvent e) {
                // A tap scrolls the touched item to the snap point unless capturing or recording;
                // the scroll listener then updates the preference.
                if (mColorModeMenu != null && mColorModeLayoutManager != null) {
                    View child = mColorModeMenu.findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        int pos = mColorModeMenu.getChildAdapterPosition(child);
                        if (!mUiEventProxy.isCapturingOrRecording()) {
                            mColorModeLayoutManager.smoothScrollToPosition(null, null, pos);
                        }
                    }
                }
                return super.onSingleTapUp(e);
            }
        });

        // Returns false so the RecyclerView still handles its own drags and flings after the
        // detector sees the event.
        mColorModeMenu.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return false;
        });

        mColorModeIndicator.setEnabled(false);
        mColorModeMenu.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View child) {

            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View child) {
                // Holder release is queued onto the render thread instead of running on the UI
                // thread.
                ColorModeAdapter.ColorModeHolder holder = (ColorModeAdapter.ColorModeHolder) mColorModeMenu.findContainingViewHolder(child);
                if (holder != null) {
                    mCameraPreviewView.runOnRenderThread(holder::release);
                }
            }
        });
        mCameraPreviewView.addLayer(mColorMenuRenderLayer);

        // After each layout pass, jumps one item stride per position, then smooth-scrolls so the
        // snap settles; e.g. 200 px items with 20 px padding give a 240 px stride, so vivid
        // scrolls 240 px (or -240 in RTL).
        mColorModeLayoutManager.setOnLayoutCompleteListener(state -> {
            mColorModeHasScrollToInit = false;
            int position = "-1".equals(mColorModePref.getValue()) ? 0 : 1;
            int size = (mCameraUI.getDimensionPixelSize(R.dimen.filter_item_size) + 2 * (mCameraUI.getDimensionPixelSize(R.dimen.filter_item_h_padding)));
            int dx = ContextUtil.isRtl() ? -position * size : position * size;
            mColorModeMenu.scrollBy(dx, 0);
            mColorModeLayoutManager.smoothScrollToPosition(null, null, position);
            mColorModeMenu.postDelayed(() -> mColorModeHasScrollToInit = true, 50);
            mColorModeLayoutManager.setTargetPosition(-1);
        });
        mViewModel.getColorModeMenuOn().observe(mCameraUI.getActivity(), showMenu -> {
            mColorMenuContainer.setVisibility(showMenu ? View.VISIBLE : View.GONE);
            mColorModeIndicator.setVisibility(showMenu ? View.VISIBLE : View.GONE);
            mColorMenuRenderLayer.setVisibility(showMenu ? 0 : 1);
            mColorModeInfoLayout.setVisibility(showMenu ? View.VISIBLE : View.GONE);
            boolean isStandard = "-1".equals(mColorModePref.getValue());
            mTvTitle.setText(isStandard ? R.string.color_mode_standard_title : R.string.color_mode_vivid_title);
            mTvDesc.setText(isStandard ? R.string.color_mode_standard_desc : R.string.color_mode_vivid_desc);
            // Re-armed on every change; the global layout listener removes itself on its first
            // callback, so it sets the flag only once per show.
            mColorModeMenuLayoutReady = false;
            if (showMenu) {
                mColorModeMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mColorModeMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mColorModeMenuLayoutReady = true;
                    }
                });
                if (mColorModeSceneInfoController != null) {
                    mColorModeSceneInfoController.updateScene(mColorModePref.getValue());
                    // Vivid mode starts the scene-info controller in DETECTING; hiding the menu
                    // switches it to HIDE.
                    if (!isStandard) {
                        mColorModeSceneInfoController.changeStatus(SceneState.DETECTING);
                    }
                }
            } else {
                if (mColorModeSceneInfoController != null) {
                    mColorModeSceneInfoController.changeStatus(SceneState.HIDE);
                }
            }
            // The adapter is attached only while the menu is shown.
            mColorModeMenu.setAdapter(showMenu ? mColorModeAdapter : null);
        });
        // Sets the initial text from the stored value before the menu is ever shown.
        mTvTitle.setText("-1".equals(mColorModePref.getValue()) ? R.string.color_mode_standard_title : R.string.color_mode_vivid_title);
        mTvDesc.setText("-1".equals(mColorModePref.getValue()) ? R.string.color_mode_standard_desc : R.string.color_mode_vivid_desc);
    }

    /**
     * The adapter and every bound holder get the new orientation; positions without a bound holder
     * return null and are skipped.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        if (mColorModeAdapter != null) {
            mColorModeAdapter.setOrientation(orientation);
            for (int i = 0; i < mColorModeAdapter.getItemCount(); i++) {
                ColorModeAdapter.ColorModeHolder holder = (ColorModeAdapter.ColorModeHolder) mColorModeMenu.findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    holder.onOrientationChanged(orientation);
                }
            }
        }
    }

    /**
     * Returns the adapter position of the snapped child, or -1 when the helper or manager is
     * missing or nothing is snapped.
     */
    private int findCurrentSnapPosition() {
        if (mColorModeSnapHelper != null && mColorModeLayoutManager != null) {
            View snapView = mColorModeSnapHelper.findSnapView(mColorModeLayoutManager);
            if (snapView != null) {
                return mColorModeLayoutManager.getPosition(snapView);
            }
        }
        return -1;
    }

    /**
     * Closes an open menu before updating the adapter's front-camera flag for the new camera.
     */
    @Override
    public void onCameraIdChanged(int cameraId) {
        if (mViewModel.getColorModeMenuOn().getValue() == Boolean.TRUE) {
            mViewModel.getColorModeMenuOn().setValue(false);
        }
        if (mColorModeAdapter != null) {
            mColorModeAdapter.setFront(Utils.isFrontCamera(cameraId));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing closes an open menu through the same LiveData flag the observer reacts to.
        if (mViewModel.getColorModeMenuOn().getValue() == Boolean.TRUE) {
            mViewModel.getColorModeMenuOn().setValue(false);
        }
    }

    /**
     * Unlike the gesture detector, checks only vertical travel; both events must be non-null.
     */
    public void onFling(MotionEvent e1, MotionEvent e2) {
        float diffY = e2.getY() - e1.getY();
        if (diffY > FLING_DOWN_THRESHOLD) {
            mViewModel.getColorModeMenuOn().setValue(false);
        }
    }
}
