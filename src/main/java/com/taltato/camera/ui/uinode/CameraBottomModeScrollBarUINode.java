/*
 * Drives the horizontal mode bar at the bottom of the camera screen. Observers registered in
 * initUiNodeComponent rebuild the bar's items from the mode preference through
 * refreshModeItemView, and hide or show the bar as the manual slider, filter menu or colour-mode
 * menu opens or closes. refreshModeItemView records the list in mBottomModes and the selected slot
 * in mIndex. showContentView later scrolls back to that slot, and findModeUI searches that list.
 * Taps on items either open the extra-modes panel or ask the camera UI to change mode, and
 * horizontal flings become taps on the neighbouring item.
 */
package com.taltato.camera.ui.uinode;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractUINode;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.ModeData;
import com.taltato.common.preference.CameraModePreference;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.viewmodel.CameraViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CameraBottomModeScrollBarUINode extends AbstractUINode {
    private BottomModeScrollView mBottomModeScrollView;

    private static final String TAG = "CameraBottomModeScrollBarUINode";

    /**
     * Slot the bar should rest on. It holds the current mode's index, or -1 when
     * refreshModeItemView cannot place it, and showContentView scrolls back to it.
     */
    private int mIndex;
    private List<ModeData> mBottomModes;
    /**
     * False until the first refreshModeItemView finishes, so only that first positioning is done
     * without animation.
     */
    private boolean mInited;

    /**
     * The trailing more item, appended unless third party. As an instance field initializer it
     * runs after the superclass constructor returns, so it reads mContext as that constructor left
     * it. The static MORE_MODE_VALUE is usable here even though it is declared below.
     */
    private final ModeData mMoreMode = new ModeData(
            mContext.getString(R.string.more),
            MORE_MODE_VALUE,
            -1,
            -1,
            -1);

    public static final String MORE_MODE_VALUE = "more";

    /**
     * Turns a fling into a click on the neighbouring item: a negative velocityX picks curPos + 1,
     * anything else picks curPos - 1. For example, curPos 2 with velocityX -800 clicks item 3.
     * Returns false when the container is not visible, when there is no scroll view, or when no
     * view holder is found for that position, leaving the gesture to the caller.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int visibility = mContentView.getVisibility();
        if (View.VISIBLE != visibility) {
            return false;
        }

        if (null != mBottomModeScrollView) {
            int curPos = mBottomModeScrollView.getCurPos();
            int idx = velocityX < 0 ? curPos + 1 : curPos - 1;
            BottomModeScrollView.ViewHolder viewHolder = mBottomModeScrollView.findViewHolderByPosition(idx);
            if (null != viewHolder) {
                viewHolder.mItemView.callOnClick();
                return true;
            }
        }
        return false;
    }

    public CameraBottomModeScrollBarUINode(ViewGroup parent, CameraUIContext context, UiEventProxy proxy) {
        super(parent, context, proxy);
        initUiNodeComponent();
    }

    protected void initUiNodeComponent() {
        mBottomModeScrollView = (BottomModeScrollView) mParent.findViewById(R.id.bottom_horizon_scroll_view);
        mBottomModeScrollView.setOnItemClickListener(new BottomModeScrollView.OnItemClickListener() {
            @Override
            public void onItemClick(BottomModeScrollView.ViewHolder viewHolder) {
                // A tap on the already-selected slot does nothing.
                if (viewHolder.mPosition == mBottomModeScrollView.getCurPos()) {
                    return;
                }

                String value = viewHolder.mModeData.getValue();
                if (MORE_MODE_VALUE.equals(value)) {
                    // The bar moves onto the more item itself before the extra-modes panel opens.
                    mBottomModeScrollView.setCurPos(viewHolder.mPosition, true);
                    mCameraUI.showMoreModes();
                } else {
                    String moduleName = value;
                    // The panorama slot may stand for another module: the view model's pano enter
                    // value replaces the name when it is non-null.
                    if (TextUtils.equals(moduleName, "panorama")) {
                        String packName = mViewModel.getPanoModeEnterValue().getValue();
                        moduleName = packName != null ? packName : moduleName;
                    }
                    // When this returns true the bar is not moved here. When it returns false but
                    // the stored current mode already equals the requested name, the bar moves
                    // onto the tapped slot and the extra-modes panel closes; otherwise the bar is
                    // left alone.
                    boolean changed = mCameraUI.changeModeTo(moduleName);
                    if (!changed) {
                        CameraModePreference pref = (CameraModePreference) mCameraUI.getSettingContext().getCameraPreference("pref_camera_module_key");
                        boolean sameMode = pref.getCurrentMode().getValue().equals(moduleName);
                        if (sameMode) {
                            mBottomModeScrollView.setCurPos(viewHolder.mPosition, true);
                            mCameraUI.hideMoreModes();
                        }
                    }
                }
            }
        });
        // The content view is the bar's parent container, so visibility checks and orientation
        // rotation act on the whole container.
        mContentView = mParent.findViewById(R.id.bottom_horizon_scroll_view_parent);

        FragmentActivity activity = mCameraUI.getActivity();
        CameraViewModel viewModel = ViewModelProviders.of(activity).get(CameraViewModel.class);
        // Every new mode preference value rebuilds the bar.
        viewModel.getModePref().observe(activity, this::refreshModeItemView);
        viewModel.getManualSliderOn().observe(activity, (showing) -> {
            if (showing) {
                hide();
            } else {
                show();
            }
        });

        // Closing the filter or colour-mode menu brings the bar back only when not night shooting,
        // whereas closing the manual slider brings it back unconditionally.
        viewModel.getFilterMenuOn().observe(activity, (showing) -> {
            if (showing) {
                hide();
            } else if (!mCameraUI.isNightShooting()) {
                show();
            }
        });

        viewModel.getColorModeMenuOn().observe(activity, (showing) -> {
            if (showing) {
                hide();
            } else if (!mCameraUI.isNightShooting()) {
                show();
            }
        });
    }

    /**
     * Rebuilds the bar from the stored preference, then shows it only when both menu flags are
     * exactly FALSE; a null flag leaves visibility unchanged. Nothing happens while no preference
     * is stored.
     */
    public void onModeOpen(int modeId) {
        LogUtil.i(TAG, "showBottomMode: " + mCameraUI.isBottomMode(modeId));
        CameraModePreference pref = mViewModel.getModePref().getValue();
        if (pref != null) {
            refreshModeItemView(pref);
            if (Boolean.FALSE.equals(mViewModel.getFilterMenuOn().getValue())
                    && Boolean.FALSE.equals(mViewModel.getColorModeMenuOn().getValue())) {
                show();
            }
        }
    }

    /**
     * Fills the bar in one of two layouts. For a bottom mode, it keeps modes with a non-negative
     * sort determiner in the preference's order, taking only the first of bokeh/portrait and the
     * first of panorama/panorama_night, and adds the more item unless third party. Otherwise it
     * shows just photo and the current mode.
     */
    private void refreshModeItemView(CameraModePreference preference) {
        if (null == preference) {
            LogUtil.d(TAG, "refreshModeItemView, bottom mode list =  null");
            return;
        }
        String curModeValue = preference.getValue();
        if (mCameraUI.isBottomMode(curModeValue)) {
            List<ModeData> modeDatas = preference.getModeDatas();
            List<ModeData> list = new ArrayList<>();
            boolean portraitModeAdd = false;
            boolean panoramaModeAdd = false;
            int index = 0;
            int portraitIndex = -1;
            int panoramaIndex = -1;
            // portrait/bokeh and panorama/panorama_night each occupy a single slot in the bar
            for (ModeData md : modeDatas) {
                if (md.getSortDeterminer() >= 0) {
                    String module = md.getValue();
                    if ("bokeh".equals(module) || "portrait".equals(module)) {
                        if (!portraitModeAdd) {
                            portraitModeAdd = true;
                            // index counts only added items, so portraitIndex and panoramaIndex
                            // are bar slots, not positions in modeDatas.
                            portraitIndex = index;
                            list.add(md);
                            index++;
                        }
                    } else if ("panorama".equals(module) || "panorama_night".equals(module)) {
                        if (!panoramaModeAdd) {
                            panoramaModeAdd = true;
                            panoramaIndex = index;
                            list.add(md);
                            index++;
                        }
                    } else {
                        list.add(md);
                        index++;
                    }
                }
            }
            if (!isThirdParty()) {
                list.add(mMoreMode);
            }
            mBottomModeScrollView.setData(list);
            mBottomModes = list;

            ModeData moduleData = preference.getCurrentMode();
            // indexOf relies on ModeData.equals. If the current mode is not in the list, a
            // panorama or portrait variant takes the slot of its pair; for example, bokeh maps to
            // slot 3 when portrait sits there. Any other miss leaves -1.
            int curIndex = list.indexOf(moduleData);
            if (curIndex == -1) {
                String module = moduleData.getValue();
                if ("panorama".equals(module) || "panorama_night".equals(module)) {
                    curIndex = panoramaIndex;
                } else if ("portrait".equals(module) || "bokeh".equals(module)) {
                    curIndex = portraitIndex;
                }
            }
            mIndex = curIndex;
            boolean withAnimation = mInited;
            // With the extra-modes panel open, the bar stays on the more item while mIndex keeps
            // the mode's slot, so a later showContentView scrolls back to that slot.
            if (mCameraUI.isModeMoreShowing()) {
                mBottomModeScrollView.setCurPos(list.indexOf(mMoreMode), true);
            } else {
                mBottomModeScrollView.setCurPos(curIndex, withAnimation);
            }
        } else {
            // A non-bottom mode closes the extra-modes panel and shows two items, photo then the
            // current mode, with slot 1 selected.
            if (mCameraUI.isModeMoreShowing()) {
                mCameraUI.hideMoreModes();
            }
            Map<String, ModeData> modePrefMap = preference.getOriginModes();
            List<ModeData> modeDataList = new ArrayList<>();
            modeDataList.add(modePrefMap.get("photo"));
            ModeData moduleData = preference.getCurrentMode();
            modeDataList.add(moduleData);
            mBottomModeScrollView.setData(modeDataList);
            mBottomModes = modeDataList;
            mIndex = modeDataList.size() - 1;
            mBottomModeScrollView.setCurPos(modeDataList.size() - 1, true);
        }
        mInited = true;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        Utils.setOrientation(mContentView, orientation, true);
    }

    public int getBottomModeScrollViewVisibility() {
        if (mBottomModeScrollView != null) {
            return mBottomModeScrollView.getVisibility();
        }
        else {
            return View.GONE;
        }
    }

    /**
     * Returns the item view of the first entry whose value equals mode, or null when the bar is
     * not filled yet or nothing matches. mode must be non-null.
     */
    public View findModeUI(String mode) {
        if (mBottomModes != null && mBottomModeScrollView != null) {
            for(int i = 0; i < mBottomModes.size(); i ++) {
                String cur = mBottomModes.get(i).getValue();
                if (mode.equals(cur)) {
                    return mBottomModeScrollView.findViewHolderByPosition(i).mItemView;
                }
            }
        }
        return null;
    }

    @Override
    public void showContentView() {
        super.showContentView();
        // Moves the bar back to mIndex when it was left elsewhere, for example on the more item.
        if (mIndex != mBottomModeScrollView.getCurPos()) {
            mBottomModeScrollView.setCurPos(mIndex, true);
        }
    }

    /**
     * Ignored when the scroll view was not found.
     */
    public void setOnScrollVerticalListener(BottomModeScrollView.onFlingListener onScrollVerticalListener) {
        if (mBottomModeScrollView != null) {
            mBottomModeScrollView.setFlingListener(onScrollVerticalListener);
        }
    }
}
