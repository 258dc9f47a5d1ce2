/*
 * Runs the "more modes" panel: a four-column grid of the camera modes whose sort determiner is
 * negative, slid up and down by paired translation and alpha animators, plus a lazily inflated
 * editor where the user drags modes between a bottom-bar list and a more list. The grid is rebuilt
 * from the view model's mode preference LiveData whenever that value changes. The editor reads the
 * same preference, and saving writes new sort determiners, persists them and posts the preference,
 * which triggers that rebuild. Tapping a grid item asks the camera UI to switch mode, and on
 * success the panel closes at once while mDelayShowUI holds back onModeMoreUIHide until
 * onModeOpenFinish.
 */
package com.taltato.camera.ui.uinode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.adapter.ModeEditMenuAdapter;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractUINode;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.common.ModeData;
import com.taltato.common.preference.CameraModePreference;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.VibratorHelper;

import java.util.ArrayList;
import java.util.List;

public class CameraModeMoreUINode extends AbstractUINode {

    /**
     * Row model handed to ModeEditMenuAdapter. updateModeEditData wraps one ModeData in it, clears
     * isDraggable for photo and video, and sets isSelected only for the preference's current mode.
     */
    public class ModeEditBean {
        public ModeData modeData;
        public boolean isDraggable;
        public boolean isDragging = false;
        public boolean isSelected;
    }

    /**
     * Holds the name and icon views of one grid cell. The typeface is set once at creation, so a
     * recycled cell keeps it without being set again on each bind.
     */
    private static class MoreMenuViewHolder extends RecyclerView.ViewHolder {
        private final TextView modeName;
        private final ImageView modeIcon;

        public MoreMenuViewHolder(View convertView) {
            super(convertView);
            modeName = convertView.findViewById(R.id.mode_item_name);
            modeName.setTypeface(ContextUtil.sNormalTypeface);
            modeIcon = convertView.findViewById(R.id.mode_item_icon);
        }

        public void bind(String modeName, int iconId) {
            this.modeName.setText(modeName);
            this.modeIcon.setImageResource(iconId);
        }
    }

    /**
     * Backs the grid with its own list, so the grid's contents change only through
     * refreshModeData.
     */
    private class ModeMoreMenuAdapter extends RecyclerView.Adapter<MoreMenuViewHolder> {
        private List<ModeData> mModeDataList = new ArrayList<>();
        /**
         * Clears and refills the internal list, then redraws every cell, because the new list can
         * differ from the old one in length and order.
         */
        public void refreshModeData(List<ModeData> lists) {
            mModeDataList.clear();
            mModeDataList.addAll(lists);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public MoreMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mode_more_menu_item, parent, false);
            return new MoreMenuViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(@NonNull MoreMenuViewHolder holder, int position) {
            holder.bind(mModeDataList.get(position).getName(),
                    mModeDataList.get(position).getTopIconId());
            // The listener is re-set on each bind and reads the holder's adapter position at click
            // time, so a tap that lands after a data refresh uses the current position, and a
            // holder that has no position is rejected by the range check.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Grid taps do nothing while the editor overlay covers the panel.
                    if (isModeEditShowing()) return;
                    int pos = holder.getAdapterPosition();
                    if (pos < 0 || pos >= mModeDataList.size()) {
                        return;
                    }
                    String mode = mModeDataList.get(pos).getValue();
                    // The single panorama cell stands for the merged panorama pair. The view
                    // model's pano enter value picks the mode that actually opens, and "panorama"
                    // is kept when that value is null.
                    if (TextUtils.equals(mode, "panorama")) {
                        String defaultMode = mViewModel.getPanoModeEnterValue().getValue();
                        if(defaultMode != null){
                            mode = defaultMode;
                        }
                    }

                    // On a false result nothing changes and the panel stays open.
                    boolean result = mCameraUI.changeModeTo(mode);
                    if (result) {
                        // Defer the hide callback until the new mode has finished opening.
                        mDelayShowUI = true;
                        // 当模式更改成功之后需要直接处理不等动画结束
                        mModeMoreMenuMask.setVisibility(View.GONE);
                        // These steps match the collapse end listener but run without the slide,
                        // so the panel disappears in the same frame as the mode switch starts.
                        mShowing = false;
                        // Resets the offset so the next expand starts from the list's laid-out
                        // position.
                        mModeMoreMenu.setTranslationY(0);
                        mContentView.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mModeDataList.size();
        }
    }

    private final ModeMoreMenuAdapter mAdapter = new ModeMoreMenuAdapter();
    private RecyclerView mModeMoreMenu;
    private static final String TAG = "CameraModeMoreUINode";
    /**
     * Duration in milliseconds, shared by the expand and collapse sets.
     */
    private static final long MENU_ANIMATION_TIME = 300;
    /**
     * Resized to the list's measured height before each run. The animation start listeners make it
     * visible and the end listeners hide it, so it is shown only while a slide is running.
     */
    private View mModeMoreMenuMask;
    /**
     * Each set pairs a translationY animator, kept in a field so show and hide can replace its
     * values before every run, with a fade of the edit button.
     */
    private AnimatorSet mMenuExpandAnimatorSet;
    private ObjectAnimator mMenuExpandAnimator;
    private AnimatorSet mMenuCollapseAnimatorSet;
    private ObjectAnimator mMenuCollapseAnimator;
    private ImageView mModeEdit;
    private ViewGroup mModeEditLayout;
    private RecyclerView mModeEditMenu;
    private ModeEditMenuAdapter mModeEditAdapter;
    private ItemTouchHelper mTouchHelper;
    private ImageView mModeEditResetBtn;
    private ImageView mModeEditConfirmBtn;

    /**
     * Visible only when the more list is empty and the editor is not showing.
     */
    private View mEmptyView;

    // When this flag is true, onModeMoreUIHide is not called at the end of the
    // collapse animation but deferred until the new mode has finished opening.
    private boolean mDelayShowUI;

    /**
     * initUINode runs before the observer is registered because refreshData writes to mEmptyView
     * and mAdapter's grid, both of which are looked up during init.
     */
    public CameraModeMoreUINode(ViewGroup parent, CameraUIContext uiContext,
                                UiEventProxy proxy) {
        super(parent, uiContext, proxy);
        initUINode(parent);
        // The observer is bound to the activity's lifecycle. Each posted preference, including the
        // one posted after an editor save, rebuilds the grid.
        mViewModel.getModePref().observe(mCameraUI.getActivity(), new Observer<CameraModePreference>() {
            @Override
            public void onChanged(CameraModePreference cameraModePreference) {
                refreshData(cameraModePreference);
            }
        });
    }

    @Override
    public void show() {
        LogUtil.i(TAG, "show: ");
        super.show();
        // Stops a collapse that is still running, so the two sets do not drive translationY at the
        // same time.
        mMenuCollapseAnimatorSet.cancel();
        mModeMoreMenu.bringToFront();
        // The height is measured again on every show because the row count follows the data. For
        // example, nine modes in four columns make three rows, and the list starts offset by those
        // three rows' height and slides up to zero.
        int measuredHeight = getMenuMoreMeasuredHeight();
        updateMenuMaskHeight(measuredHeight);
        mMenuExpandAnimator.setFloatValues(measuredHeight, 0);
        mMenuExpandAnimatorSet.start();
    }

    @Override
    public void hide() {
        LogUtil.i(TAG, "hide: ");
        mMenuExpandAnimatorSet.cancel();
        final int height = getMenuMoreMeasuredHeight();
        updateMenuMaskHeight(height);
        mMenuCollapseAnimator.setFloatValues(0, height);
        mMenuCollapseAnimatorSet.start();
    }

    /**
     * Makes the mask match the list's height. It expects ConstraintLayout params on the mask, and
     * it does nothing while the mask is null.
     */
    private void updateMenuMaskHeight(int height) {
        if(mModeMoreMenuMask != null){
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mModeMoreMenuMask.getLayoutParams();
            layoutParams.height = height;
            mModeMoreMenuMask.setLayoutParams(layoutParams);
        }
    }

    /**
     * Measures with the parent's width as an upper bound and no height limit, so the result is the
     * full height the grid's content needs. It returns 0 while the list is null.
     */
    private int getMenuMoreMeasuredHeight() {
        int height = 0;
        if (mModeMoreMenu != null) {
            mModeMoreMenu.measure(View.MeasureSpec.makeMeasureSpec(mParent.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height = mModeMoreMenu.getMeasuredHeight();
        }
        return height;
    }

    /**
     * Builds both animator sets once, after init has found mModeMoreMenu and mModeEdit. The start
     * values captured here are replaced by show and hide before each run. Both slides use the same
     * cubic Bezier curve over MENU_ANIMATION_TIME, while the edit button fades linearly: in during
     * expand, out during collapse.
     */
    private void initMenuAnimator() {
        mMenuExpandAnimatorSet = new AnimatorSet();
        mMenuExpandAnimator = ObjectAnimator.ofFloat(mModeMoreMenu,
                "translationY", mModeMoreMenu.getMeasuredHeight(), 0);
        mMenuExpandAnimator.setInterpolator(new PathInterpolator(0.2f, 0, 0, 1));
        ObjectAnimator expandAlphaAnimator = ObjectAnimator.ofFloat(mModeEdit, "alpha", 0.0f, 1f);
        expandAlphaAnimator.setInterpolator(new LinearInterpolator());
        mMenuExpandAnimatorSet.playTogether(mMenuExpandAnimator, expandAlphaAnimator);
        mMenuExpandAnimatorSet.setDuration(MENU_ANIMATION_TIME);
        mMenuExpandAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                LogUtil.i(TAG, "MenuExpandAnimator onAnimationEnd: ");
                mModeMoreMenuMask.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationStart(Animator animation) {
                LogUtil.i(TAG, "MenuExpandAnimator onAnimationStart: ");
                // The panel's content becomes visible and mShowing turns true only once the expand
                // actually starts.
                mModeMoreMenuMask.setVisibility(View.VISIBLE);
                if (mContentView != null) {
                    mShowing = true;
                    mContentView.setVisibility(View.VISIBLE);
                }
            }
        });

        mMenuCollapseAnimatorSet = new AnimatorSet();
        mMenuCollapseAnimator = ObjectAnimator.ofFloat(mModeMoreMenu,
                "translationY", 0, getMenuMoreMeasuredHeight());
        mMenuCollapseAnimator.setInterpolator(new PathInterpolator(0.2f, 0, 0, 1));
        ObjectAnimator collapseAlphaAnimator = ObjectAnimator.ofFloat(mModeEdit, "alpha", 1.0f, 0f);
        collapseAlphaAnimator.setInterpolator(new LinearInterpolator());
        mMenuCollapseAnimatorSet.playTogether(mMenuCollapseAnimator, collapseAlphaAnimator);
        mMenuCollapseAnimatorSet.setDuration(MENU_ANIMATION_TIME);
        mMenuCollapseAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Resets the same state as a successful grid tap, including the zero translation
                // that the next expand relies on.
                mModeMoreMenuMask.setVisibility(View.GONE);
                if (mContentView != null) {
                    mShowing = false;
                    mModeMoreMenu.setTranslationY(0);
                    mContentView.setVisibility(View.GONE);
                }
                // When no mode change is pending, the camera UI is told the panel has closed as
                // soon as the slide ends.
                if (!mDelayShowUI) {
                    mCameraUI.onModeMoreUIHide();
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                LogUtil.i(TAG, "MenuCollapseAnimator onAnimationStart: ");
                mModeMoreMenuMask.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onCameraModeChange(int modeId) {
        hide();
    }

    /**
     * Clears the flag before the callback, so the callback fires once per accepted grid switch and
     * a mode open with no pending switch does nothing.
     */
    public void onModeOpenFinish() {
        if (mDelayShowUI) {
            mDelayShowUI = false;
            mCameraUI.onModeMoreUIHide();
        }
    }

    @Override
    public void initUINode(ViewGroup parent) {
        ViewStub moreMenuViewStub = parent.findViewById(R.id.mode_more_view_stub);
        mContentView = moreMenuViewStub.inflate();
        // A tap on the background outside the list collapses the panel, unless the editor is open.
        parent.findViewById(R.id.mode_more_background).setOnClickListener(view -> {
            if (!isModeEditShowing()) {
                hide();
            }
        });
        mModeEdit = parent.findViewById(R.id.mode_edit);
        // The first tap inflates the editor, which loads its own data. Later taps reload from the
        // current preference so the editor shows the saved order.
        mModeEdit.setOnClickListener(v -> {
            if (mModeEditLayout == null) {
                inflateModeEditLayout();
            } else {
                updateModeEditData(false);
            }
            mModeEditLayout.setVisibility(View.VISIBLE);
            // In front of the list, which show() brought to the front.
            ((View) mModeEditLayout.getParent()).bringToFront();
        });
        mModeMoreMenu = mParent.findViewById(R.id.mode_more_menu);
        mEmptyView = mParent.findViewById(R.id.tv_mode_empty);
        mModeMoreMenu.setLayoutManager(new GridLayoutManager(parent.getContext(), 4));
        mModeMoreMenu.setAdapter(mAdapter);
        mModeMoreMenuMask = mParent.findViewById(R.id.mode_more_menu_mask);
        initMenuAnimator();
    }

    /**
     * If the edit layout is already in the hierarchy, it is reused and nothing is rebuilt.
     * Otherwise the stub is inflated, the vertical list and its adapter are set up, data is
     * loaded, the drag helper is attached, and the reset, confirm and back buttons are wired.
     */
    private void inflateModeEditLayout() {
        mModeEditLayout = mParent.findViewById(R.id.mode_edit_layout);
        if (mModeEditLayout != null) {
            return;
        }
        ViewStub mModeEditViewStub = mParent.findViewById(R.id.mode_edit_view_stub);
        mModeEditLayout = (ViewGroup) mModeEditViewStub.inflate().findViewById(R.id.mode_edit_layout);
        mModeEditMenu = mModeEditLayout.findViewById(R.id.mode_edit_menu);
        mModeEditAdapter = new ModeEditMenuAdapter(mContext);
        mModeEditMenu.setLayoutManager(new LinearLayoutManager(mContext,
                LinearLayoutManager.VERTICAL, false));
        mModeEditMenu.setAdapter(mModeEditAdapter);
        updateModeEditData(false);
        mTouchHelper = new ItemTouchHelper(new ModeEditTouchHelper());
        mTouchHelper.attachToRecyclerView(mModeEditMenu);

        // Long-press drag is turned off in ModeEditTouchHelper, so a drag can start only from this
        // listener. Position 0 and the internal tab position are section headers and are never
        // dragged.
        mModeEditAdapter.setEditListener(viewHolder -> {
            if (viewHolder.getLayoutPosition() == 0 ||
                    viewHolder.getLayoutPosition() == mModeEditAdapter.getInternalTabPosition()) {
                return;
            }

            mTouchHelper.startDrag(viewHolder);
        });

        mModeEditResetBtn = mModeEditLayout.findViewById(R.id.mode_edit_reset);
        mModeEditResetBtn.setOnClickListener(v -> {
            // Reset reloads the default order for the current camera facing into the editor only.
            // Nothing is saved until confirm or back.
            VibratorHelper.vibrate(0);
            updateModeEditData(true);
        });
        mModeEditConfirmBtn = mModeEditLayout.findViewById(R.id.mode_edit_confirm);
        // Bottom items get determiners "0", "1" and onward in list order, and more items get
        // "-101", "-102" and downward. For example, bottom [photo, video] and more [bokeh,
        // panorama] give photo "0", video "1", bokeh "-101" and panorama "-102".
        View.OnClickListener saveModeOrder = v -> {
            CameraModePreference currentPreference =
                    (CameraModePreference) mCameraUI.getSettingContext()
                        .getCameraPreference("pref_camera_module_key");
            List<ModeEditBean> bottomItems = mModeEditAdapter.getBottomModeList();
            List<ModeEditBean> moreItems = mModeEditAdapter.getMoreModeList();
            // Records whether the editor's merged portrait entry was bokeh. The hidden partner of
            // that pair then copies the visible one's determiner, so both keep the same place.
            boolean base = false;
            for (int i = 0; i < bottomItems.size(); i++) {
                ModeEditBean bean = bottomItems.get(i);
                if (!base && "bokeh".equals(bean.modeData.getValue())) {
                    base = true;
                }
                currentPreference.updateModeSortDeterminer(bean.modeData.getValue(), String.valueOf(i));
            }
            for (int i = 0; i < moreItems.size(); i++) {
                ModeEditBean bean = moreItems.get(i);
                if (!base && "bokeh".equals(bean.modeData.getValue())) {
                    base = true;
                }
                currentPreference.updateModeSortDeterminer(bean.modeData.getValue(), String.valueOf(-101 - i));
            }
            // If bokeh never appeared, the visible entry was portrait, so bokeh copies portrait's
            // value. Otherwise portrait copies bokeh's.
            if (!base) {
                currentPreference.updateModeSortDeterminer("bokeh", currentPreference.getModeSortDeterminer("portrait"));
            } else {
                currentPreference.updateModeSortDeterminer("portrait", currentPreference.getModeSortDeterminer("bokeh"));
            }
            // panorama_night always takes panorama's value, keeping that pair together in the same
            // place.
            currentPreference.updateModeSortDeterminer("panorama_night", currentPreference.getModeSortDeterminer("panorama"));
            // Persists the new determiners, then rebuilds the preference's mode data. The post
            // delivers the preference to the observer later, on the main thread, where refreshData
            // redraws the grid.
            currentPreference.cacheSortDeterminerToDisk();
            currentPreference.updateModeData();
            mViewModel.getModePref().postValue(currentPreference);
            mModeEditLayout.setVisibility(View.GONE);
        };
        mModeEditLayout.findViewById(R.id.mode_edit_back).setOnClickListener(saveModeOrder);
        mModeEditConfirmBtn.setOnClickListener(saveModeOrder);
    }

    /**
     * Splits the preference's modes into the bottom list (determiner zero or greater) and the more
     * list (negative determiner), keeping list order. isPriority switches the source to the
     * default list for the current camera facing. It returns early until the editor adapter exists
     * or while the preference has no value.
     */
    private void updateModeEditData(boolean isPriority) {
        if(mModeEditAdapter == null){
            return;
        }
        CameraModePreference modePref = mViewModel.getModePref().getValue();
        if (modePref == null) return;
        List<ModeData> modeList = isPriority
                ? modePref.getDefaultModeDataList(mCameraUI.isFrontCam())
                : modePref.getModeDatas();
        List<ModeEditBean> bottom = new ArrayList<>();
        List<ModeEditBean> more = new ArrayList<>();
        boolean showPortrait = true;
        boolean showPano = true;
        // Only the first mode of each merged pair becomes a row. For example, [photo, portrait,
        // bokeh] yields rows for photo and portrait, and bokeh is skipped.
        for (ModeData modeData : modeList) {
            if ((!showPortrait && ("bokeh".equals(modeData.getValue()) ||
                    "portrait".equals(modeData.getValue())))) {
                //在界面中合并Portrait和Bokeh，只保留一个bean
                continue;
            }
            if ((!showPano && ("panorama".equals(modeData.getValue()) ||
                    "panorama_night".equals(modeData.getValue())))) {
                //在界面中合并Panorama和Panorama_night，只保留一个bean
                continue;
            }
            ModeEditBean bean = new ModeEditBean();
            bean.modeData = modeData;
            bean.isDraggable = !"photo".equals(modeData.getValue()) &&
                    !"video".equals(modeData.getValue());
            bean.isSelected = modeData.getValue().equals(modePref.getCurrentMode().getValue());
            if (modeData.getSortDeterminer() >= 0) {
                bottom.add(bean);
            } else {
                more.add(bean);
            }
            if ("bokeh".equals(modeData.getValue()) ||
                    "portrait".equals(modeData.getValue())) {
                showPortrait = false;
            }
            if ("panorama".equals(modeData.getValue()) ||
                    "panorama_night".equals(modeData.getValue())) {
                showPano = false;
            }
        }
        mModeEditAdapter.updateEditMenuData(bottom, more);
        mEmptyView.setVisibility(more.isEmpty() && !isModeEditShowing() ? View.VISIBLE : View.GONE);
    }

    public void showMoreModes() {
        show();
        mCameraUI.onModeMoreUIShow();
    }

    /**
     * Keeps only the modes with a negative determiner, applying the same pair merge as the editor.
     * For example, if panorama and panorama_night are both at "-101", only the one listed first
     * gets a grid cell.
     */
    private void refreshData(CameraModePreference pref) {
        List<ModeData> list = pref.getModeDatas();
        List<ModeData> moreModeDatas = new ArrayList<>();
        boolean showPortrait = true;
        boolean showPano = true;
        for (ModeData data : list) {
            if (data.getSortDeterminer() >= 0) {
                continue;
            }
            if ((!showPortrait && ("bokeh".equals(data.getValue()) ||
                    "portrait".equals(data.getValue())))) {
                //在界面中合并Portrait和Bokeh，只保留一个bean
                continue;
            }
            if ((!showPano && ("panorama".equals(data.getValue()) ||
                    "panorama_night".equals(data.getValue())))) {
                //在界面中合并Panorama和Panorama_night，只保留一个bean
                continue;
            }
            moreModeDatas.add(data);
            if ("bokeh".equals(data.getValue()) ||
                    "portrait".equals(data.getValue())) {
                showPortrait = false;
            }
            if ("panorama".equals(data.getValue()) ||
                    "panorama_night".equals(data.getValue())) {
                showPano = false;
            }
        }
        mAdapter.refreshModeData(moreModeDatas);
        mEmptyView.setVisibility(moreModeDatas.isEmpty() && !isModeEditShowing() ? View.VISIBLE : View.GONE);
    }

    /**
     * False until the editor has been inflated at least once.
     */
    public boolean isModeEditShowing() {
        return mModeEditLayout != null && mModeEditLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Saves the same way as the back button in the edit layout while the editor shows; otherwise
     * hides the menu.
     */
    public void onBackPress() {
        if (!isModeEditShowing()) {
            hide();
        } else {
            // Repeats saveModeOrder step for step, so the back key and the editor's confirm and
            // back buttons store the same determiners. A change to the determiner scheme has to be
            // made in both places.
            CameraModePreference currentPreference =
                    (CameraModePreference) mCameraUI.getSettingContext()
                            .getCameraPreference("pref_camera_module_key");
            List<ModeEditBean> bottomItems = mModeEditAdapter.getBottomModeList();
            List<ModeEditBean> moreItems = mModeEditAdapter.getMoreModeList();
            boolean base = false;
            for (int i = 0; i < bottomItems.size(); i++) {
                ModeEditBean bean = bottomItems.get(i);
                if (!base && "bokeh".equals(bean.modeData.getValue())) {
                    base = true;
                }
                currentPreference.updateModeSortDeterminer(bean.modeData.getValue(), String.valueOf(i));
            }
            for (int i = 0; i < moreItems.size(); i++) {
                ModeEditBean bean = moreItems.get(i);
                if (!base && "bokeh".equals(bean.modeData.getValue())) {
                    base = true;
                }
                currentPreference.updateModeSortDeterminer(bean.modeData.getValue(), String.valueOf(-101 - i));
            }
            if (!base) {
                currentPreference.updateModeSortDeterminer("bokeh", currentPreference.getModeSortDeterminer("portrait"));
            } else {
                currentPreference.updateModeSortDeterminer("portrait", currentPreference.getModeSortDeterminer("bokeh"));
            }
            currentPreference.updateModeSortDeterminer("panorama_night", currentPreference.getModeSortDeterminer("panorama"));
            currentPreference.cacheSortDeterminerToDisk();
            currentPreference.updateModeData();
            mViewModel.getModePref().postValue(currentPreference);
            mModeEditLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Allows only vertical drags and no swipe. Because long-press drag is off, dragging starts
     * only through startDrag from the adapter's edit listener.
     */
    private class ModeEditTouchHelper extends ItemTouchHelper.Callback {

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder viewHolder,
                              @NonNull RecyclerView.ViewHolder target) {
            // The adapter's rows are: header at 0, bottom items at 1 through B, the internal tab
            // at B+1, then the more items. For example, with B = 3 the tab is at 4, position 2 is
            // bottom inner index 1, and position 6 is more inner index 6 - 3 - 2 = 1.
            int fromPos = viewHolder.getAdapterPosition();
            int toPos = target.getAdapterPosition();
            int internalTabPos = mModeEditAdapter.getInternalTabPosition();
            LogUtil.d(TAG, "onMove: fromPosition" + fromPos + "    toPosition:" + toPos +
                    "  internalTabPos:" + internalTabPos +
                    "  bottomModeSize" + mModeEditAdapter.getBottomModeList().size() +
                    "  moreModeSize:" + mModeEditAdapter.getMoreModeList().size());
            // Hovering over the top header changes nothing but still reports the move as handled.
            if (toPos == 0) {
                return true;
            }

            List<ModeEditBean> fromList;
            List<ModeEditBean> toList;
            int fromInnerPos;
            int toInnerPos;
            boolean isInsideMove = false;
            if (fromPos < internalTabPos) {
                fromList = mModeEditAdapter.getBottomModeList();
                // 减去Tab本身，所在位置就是其自身list的inner Position
                fromInnerPos = fromPos - 1;
            } else {
                fromList = mModeEditAdapter.getMoreModeList();
                // 减去Tab和大list本身，所在位置就是其自身list的inner Position
                fromInnerPos = fromPos - mModeEditAdapter.getBottomModeList().size() - 2;
            }

            // Dropping on the internal tab moves the item across the tab: a bottom item goes to
            // the head of the more list, and a more item goes to the end of the bottom list.
            if (toPos == internalTabPos) {
                if (fromPos < internalTabPos) {
                    toList = mModeEditAdapter.getMoreModeList();
                    toInnerPos = 0;
                } else {
                    toList = mModeEditAdapter.getBottomModeList();
                    toInnerPos = toList.size();
                }
            } else {
                if (toPos < internalTabPos) {
                    toList = mModeEditAdapter.getBottomModeList();
                    // Dropping onto photo or video redirects the target to the other of the pair
                    int[] photoVideoPos = mModeEditAdapter.getPhotoVideoModePosition(toList);
                    // isInsideMove marks a redirect onto the other mode of the photo and video
                    // pair, so the dragged bean is removed and reinserted rather than swapped.
                    if (fromPos > toPos && toPos == photoVideoPos[0]) {
                        toPos = photoVideoPos[1];
                        isInsideMove = true;
                    } else if (fromPos < toPos && toPos == photoVideoPos[1]) {
                        toPos = photoVideoPos[0];
                        isInsideMove = true;
                    }
                    // 减去Tab本身，所在位置就是其自身list的inner Position
                    toInnerPos = toPos - 1;
                } else {
                    toList = mModeEditAdapter.getMoreModeList();
                    // 减去Tab和大list本身，所在位置就是其自身list的inner Position
                    toInnerPos = toPos - mModeEditAdapter.getBottomModeList().size() - 2;
                }
            }
            // Vibrates only when the inner index actually changes.
            if (fromInnerPos != toInnerPos) {
                VibratorHelper.vibrate(2);
            }

            ModeEditBean fromBean = fromList.get(fromInnerPos);
            // toBean is null when the target is the slot past the end of the bottom list.
            ModeEditBean toBean = toInnerPos >= toList.size() ? null : toList.get(toInnerPos);
            if (isInsideMove && fromList == toList) {
                fromList.remove(fromInnerPos);
            } else if (fromList == toList) {
                fromList.remove(fromInnerPos);
                fromList.add(fromInnerPos, toBean);
                toList.remove(toInnerPos);
            } else {
                // A move across lists only removes the bean from its source list before it is
                // inserted into the target.
                fromList.remove(fromInnerPos);
            }
            toList.add(toInnerPos, fromBean);
            // Uses toPos after any photo and video redirect, so the animated row lands where the
            // bean was inserted.
            mModeEditAdapter.notifyItemMoved(fromPos, toPos);
            return true;
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE &&
                    viewHolder instanceof ModeEditMenuAdapter.ModeEditMenuContentHolder) {
                ModeEditMenuAdapter.ModeEditMenuContentHolder holder =
                        (ModeEditMenuAdapter.ModeEditMenuContentHolder) viewHolder;
                holder.updateDraggingState(true);
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof ModeEditMenuAdapter.ModeEditMenuContentHolder) {
                ModeEditMenuAdapter.ModeEditMenuContentHolder holder =
                        (ModeEditMenuAdapter.ModeEditMenuContentHolder) viewHolder;
                holder.updateDraggingState(false);
            }
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }
    }
}
