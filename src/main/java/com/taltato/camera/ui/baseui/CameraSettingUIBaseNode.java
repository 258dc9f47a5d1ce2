/*
 * Base for settings-screen UI nodes that publishes theme colors and drawables through a
 * SettingsResourcesViewModel. The view model is obtained from the activity, so every node of that
 * activity shares one instance and its observers. Subclasses call updateDynamicSettingsResources
 * to load the current resources and updateDynamicSettingUiMode to record the UI mode.
 * setOrientation also rotates the content view right away.
 */
package com.taltato.camera.ui.baseui;

import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.viewmodel.SettingsResourcesViewModel;

public class CameraSettingUIBaseNode extends AbstractUINode {

    private final static String TAG = "CameraSettingUIBaseNode";

    private SettingsResourcesViewModel mResourceViewModel;

    public CameraSettingUIBaseNode(ViewGroup root, CameraUIContext cameraUI, UiEventProxy eventProxy) {
        super(root, cameraUI, eventProxy);
        // ViewModelProviders.of(activity) scopes the instance to the activity, so it outlives
        // configuration changes and is shared with everything else using that activity.
        mResourceViewModel = ViewModelProviders.of(mCameraUI.getActivity()).get(SettingsResourcesViewModel.class);
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        // The base setter only stores the value until the next show; this also rotates the
        // existing content view at once.
        Utils.setOrientation(mContentView, orientation, false);
    }

    /**
     * Re-reads every resource through ContextCompat and writes it with LiveData.setValue. setValue
     * must run on the main thread and notifies active observers even when a value is unchanged, so
     * calling this after resources change lets observers restyle.
     */
    protected void updateDynamicSettingsResources() {
        mResourceViewModel.getTitle().setValue(ContextCompat.getColor(mCameraUI.getActivity(), R.color.setting_title_color));
        mResourceViewModel.getDescription().setValue(ContextCompat.getColor(mCameraUI.getActivity(), R.color.setting_description_color));
        mResourceViewModel.getBgUncheck().setValue(ContextCompat.getColor(mCameraUI.getActivity(), R.color.setting_bg_uncheck_color));
        mResourceViewModel.getBgCheck().setValue(ContextCompat.getColor(mCameraUI.getActivity(), R.color.setting_bg_check_color));
        mResourceViewModel.getCircleUncheck().setValue(ContextCompat.getColor(mCameraUI.getActivity(), R.color.setting_circle_uncheck_color));
        mResourceViewModel.getCircleCheck().setValue(ContextCompat.getColor(mCameraUI.getActivity(), R.color.setting_circle_check_color));
        mResourceViewModel.getBackground().setValue(ContextCompat.getColor(mCameraUI.getActivity(), R.color.setting_background));
        mResourceViewModel.getTopTitleLayout().setValue(ContextCompat.getColor(mCameraUI.getActivity(), R.color.setting_top_title_layout_color));
        mResourceViewModel.getDetailArrowRight().setValue(ContextCompat.getDrawable(mCameraUI.getActivity(), R.drawable.detail_arrow_right));
        mResourceViewModel.getArrowBack().setValue(ContextCompat.getDrawable(mCameraUI.getActivity(), R.drawable.ic_arrow_back));
        mResourceViewModel.getResetBg().setValue(ContextCompat.getDrawable(mCameraUI.getActivity(), R.drawable.reset_setting_background));
        mResourceViewModel.getHoldShutterBurst().setValue(ContextCompat.getDrawable(mCameraUI.getActivity(), R.drawable.hold_shutter_burst));
        mResourceViewModel.getHoldShutterRecord().setValue(ContextCompat.getDrawable(mCameraUI.getActivity(), R.drawable.hold_shutter_record));
        mResourceViewModel.getListDivider().setValue(ContextCompat.getDrawable(mCameraUI.getActivity(), R.drawable.list_divider));
        // Both radio selectors are loaded from the same drawable resource.
        mResourceViewModel.getFirstRadioButtonSelector().setValue(ContextCompat.getDrawable(mCameraUI.getActivity(), R.drawable.radio_button_selector));
        mResourceViewModel.getSecondRadioButtonSelector().setValue(ContextCompat.getDrawable(mCameraUI.getActivity(), R.drawable.radio_button_selector));
    }

    protected void updateDynamicSettingUiMode(int currentUiMode) {
        // Stored mode; null until the first call writes it.
        Integer uiMode = mResourceViewModel.getUiMode().getValue();
        // The title color is unboxed for this log, so updateDynamicSettingsResources must have run
        // first or this throws a NullPointerException.
        LogUtil.d(TAG, "getTitle Color = " + Integer.toHexString(mResourceViewModel.getTitle().getValue()));
        if (uiMode == null) {
            mResourceViewModel.getUiMode().setValue(currentUiMode);
        } else {
            LogUtil.d(TAG, "currentUiMode = "+ uiMode + " uiMode = " + currentUiMode);
            // Comparing Integer with int unboxes, so this compares values. The LiveData is written
            // only on change: stored 1 with current 2 writes 2, while stored 2 with current 2
            // writes nothing and observers are not notified.
            if (uiMode != currentUiMode) {
                mResourceViewModel.getUiMode().setValue(currentUiMode);
            }
        }
    }


    /**
     * Lets subclasses observe or update the shared settings resources.
     */
    protected SettingsResourcesViewModel getResourceViewModel() {
        return mResourceViewModel;
    }
}
