/*
 * Sets up and drives the camera's top bar. Setup finds the bar, video-size indicator and
 * background views under the parent, then wires a click listener and LiveData observers on the
 * shared view model. A tap on a preference button either goes to a dedicated handler (filter,
 * color mode, lens, or flash while hot) or cycles the preference to its next entry value and
 * reports a toast state to the UI. Observers rebuild the bar from the top-setting repository and
 * mirror the filter and color-mode menu flags. Later camera events such as bursts, video start and
 * stop, mode changes and pause are forwarded to the bar view.
 */
package com.taltato.camera.ui.uinode;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.thermal.ThermalControl;
import com.taltato.camera.ui.baseui.AbstractUINode;
import com.taltato.camera.ui.commonui.CameraTopBarView;
import com.taltato.camera.ui.commonui.MyPreferenceButton;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.DataRepository;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.setting.CameraModeTag;
import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.Arrays;
import java.util.List;

public class CameraTopBarNode extends AbstractUINode {
    private static final String TAG = "CameraTopBarNode";

    /**
     * Compared with view.getTag() in the click listener to recognise the center-menu icon, which
     * is clicked with no preference attached.
     */
    public static final String TAG_CENTER_MENU_ICON = "CameraCenterMenuIcon";
    public static final String TAG_MORE_MENU_ICON = "CameraMoreMenuIcon";

    private CameraTopBarView mTopBarView;
    private View mVideoSizeIndicator;
    private View mBackground;

    private ViewGroup mMainMenu , mSubMenu;

    /**
     * Pixel sizes read from dimension resources during setup.
     */
    private int topBarMainMenuH, topBarSubmenuH;

    /**
     * Calls initUINode right after the base constructor, so the view fields and listeners exist as
     * soon as construction returns.
     */
    public CameraTopBarNode(ViewGroup parent, CameraUIContext cameraUI, UiEventProxy uiEventProxy) {
        super(parent, cameraUI, uiEventProxy);
        initUINode(parent);
    }

    @Override
    public void initUINode(ViewGroup parent) {
        super.initUINode(parent);
        initUiNodeComponent();
    }

    protected void initUiNodeComponent() {
        FragmentActivity activity = mCameraUI.getActivity();
        mTopBarView = mParent.findViewById(R.id.camera_top_bar);
        mVideoSizeIndicator = mParent.findViewById(R.id.video_circle_indicator);
        mBackground = mParent.findViewById(R.id.top_bar_background);

        mMainMenu = mTopBarView.findViewById(R.id.camera_top_bar_main_menu);

        // The stored filter value must be a decimal integer string or Integer.parseInt throws
        // NumberFormatException; for example "3" gives filter id 3.
        String value = mCameraUI.getPreferenceValueFromKey("pref_filter_key");

        int filterId = Integer.parseInt(value);
        mTopBarView.setFilterId(filterId);

        mTopBarView.setItemClickListener(new CameraTopBarView.TopBarListener() {

            @Override
            public void onItemClick(View view, ListPreference listPreference, boolean hasSubMenu) {
                // The fast-click guard is keyed on the bar view itself, so rapid taps on different
                // buttons share one debounce window.
                if (Utils.isFastClick(mTopBarView)) return;

                // Taps on buttons that are not visible, or made while the event proxy reports it
                // is busy, are dropped.
                if (view.getVisibility() != View.VISIBLE ||
                        !mUiEventProxy.isIdle()) {
                    return;
                }

                // A preference marked non-clickable swallows the tap; a null preference falls
                // through to the icon branch below.
                if (listPreference != null && !listPreference.isClickable()) {
                    return;
                }

                LogUtil.d(TAG, " onClick id=" + view.getId() + " " + listPreference + " hasSubMenu=" + hasSubMenu);
                // The UI context is notified before any branch runs, even when the branch taken
                // then does nothing.
                mCameraUI.onTopBarItemClick();
                if (listPreference == null) {
                    if (CameraTopBarNode.TAG_CENTER_MENU_ICON.equals(view.getTag())) {
                        // The center menu is toggled only when the event proxy reports the UI as
                        // accessible.
                        if (mUiEventProxy.isUIAccessible()) {
                            mCameraUI.handleCameraCenterMenuUINodeChange();
                        }
                    }
                } else {
                    String key = listPreference.getKey();
                    // The stored ASD result is cleared when it is the night scene and the tapped
                    // key is in the night mutex list, or the text scene and the key is in the text
                    // mutex list; && binds tighter than ||, so each scene test pairs with its own
                    // list.
                    String asdSelectResultKey = mCameraUI.getSettingContext().getPreferenceValueFromKey("pref_asd_select_result_key");
                    boolean isClearAsdSelectResult = (AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(asdSelectResultKey)
                            && Arrays.asList(AsdHelper.SMB_MUTEX_IN_ASD_NIGHT).contains(key) ||
                            AsdHelper.AsdSceneType.TEXT.getTypeName().equals(asdSelectResultKey)
                                    && Arrays.asList(AsdHelper.SMB_MUTEX_IN_ASD_TEXT).contains(key));
                    if (isClearAsdSelectResult) {
                        mCameraUI.getSettingContext().getCameraPreference("pref_asd_select_result_key").resetValue();
                    }
                    // Filter, color mode and lens keys open their own handlers instead of cycling
                    // values, and the flash key shows the high-temperature dialog whenever the
                    // thermal state is anything but NORMAL.
                    if ("pref_filter_key".equals(key)) {
                        onFilterSignerClick();
                    } else if ("pref_color_mode_key".equals(key)) {
                        onColorModeSignerClick();
                    } else if ("pref_google_lens_key".equals(key)) {
                        mCameraUI.onGoogleLensClick(view);
                    } else if ("pref_camera_flashmode_key".equals(key)
                            && mCameraUI.getThermalState() != ThermalControl.ThermalState.NORMAL) {
                        mCameraUI.showHighTemperatureDialog(R.string.high_temperature_forbid_flash, null, false);
                    } else {
                        // Cycles to the next entry and wraps around; with entries [off, on, auto]
                        // and current value "auto", index 2 becomes (2 + 1) % 3 = 0, so "off" is
                        // stored.
                        String oldValue = listPreference.getValue();
                        int oldIndex = listPreference.findIndexOfEntryValue(oldValue);
                        oldIndex = (oldIndex + 1) % listPreference.getEntryValues().length;
                        String nextValue = listPreference.getEntryValueByIndex(oldIndex);
                        mCameraUI.setPreferenceValueToKey(key, nextValue);
                        LogUtil.d(TAG, "onItemClick setPreferenceValueToKey key=" + key
                                + " nextValue=" + nextValue + " oldValue=" + oldValue);

                        // Runs after the new value is written; the state it sends is computed from
                        // pref.getValue().
                        handleFunctionStateChange(listPreference);
                    }
                }
            }

            @Override
            public void onFilterSignerClick() {
                // Flips the view-model flag, and its observer set up below updates the bar; a null
                // flag is left unchanged, so nothing toggles until the flag has a value. The zoom
                // slider is hidden in every case.
                MutableLiveData<Boolean> filterMenuOn = mViewModel.getFilterMenuOn();
                mCameraUI.onFilterSignerClick();
                Boolean value = filterMenuOn.getValue();
                if (value != null) {
                    filterMenuOn.setValue(!value);
                }
                mCameraUI.hideZoomSlider();
            }

            @Override
            public void onColorModeSignerClick() {
                // Same toggle pattern as the filter handler, applied to the color-mode flag and
                // its observer.
                MutableLiveData<Boolean> colorModeMenuOn = mViewModel.getColorModeMenuOn();
                mCameraUI.onColorModeSignerClick();
                Boolean value = colorModeMenuOn.getValue();
                if (value != null) {
                    colorModeMenuOn.setValue(!value);
                }
                mCameraUI.hideZoomSlider();
            }

            @Override
            public boolean isCurrentBokehMode() {
                // Reports bokeh only when the current sub-mode equals 10.
                return mCameraUI.getSettingContext().getCurrentSubMode() == 10;
            }
        });

        // The bar becomes the content view that the orientation calls in this class rotate.
        mContentView = mTopBarView;

        topBarMainMenuH = mCameraUI.getDimensionPixelSize(R.dimen.top_bar_height);
        topBarSubmenuH = mCameraUI.getDimensionPixelSize(R.dimen.top_bar_submenu_size);

        mViewModel.getDisplayCutoutHeight().observe(activity, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                // Only non-null, non-zero cutout heights are logged.
                if (integer != null && integer != 0) {
                    LogUtil.d(TAG, "applyDisplayCutout: " + integer);
                }
            }
        });

        mViewModel.getDisplayCutoutBottomToPreviewTop().observe(activity, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
            }
        });

        mViewModel.getTopSettingPrefList().observe(mCameraUI.getActivity(), new Observer<DataRepository>() {
            @Override
            public void onChanged(DataRepository dataRepository) {
                //录像未停止时，高像素不允许展开显示top bar
                if (mTopBarView != null) {
                    // By De Morgan this is false only when high picture size is on and video is
                    // recording at the same time.
                    boolean isShowInSecondMenu = !mSettingContext.isHighPictureSizeOn() || !mCameraUI.isVideoRecording();
                    mTopBarView.getTopBarContainer().onRepositoryChange(dataRepository, isThirdParty(),
                            mCameraUI.isCameraCenterMenuShow(), isShowInSecondMenu);
                    // The whole bar is rotated at once, while the container's own orientation is
                    // posted to a later turn of the main loop, after onRepositoryChange has
                    // returned.
                    Utils.setOrientation(mContentView, mOrientation, true);
                    mTopBarView.post(() -> {
                        mTopBarView.getTopBarContainer().setOrientation(mOrientation, false);
                        CameraModeTag.isPanoramaMode(mSettingContext.getCurrentSubMode());
                    });
                }
            }
        });

        // The second argument is true only when neither short-video recording nor night shooting
        // is active; the third passes the night-shooting state on its own.
        mViewModel.getFilterMenuOn().observe(mCameraUI.getActivity(),
                isOn -> mTopBarView.handleFilterSignerStatusOn(
                        isOn,
                        !mCameraUI.isShortVideoRecording() && !mCameraUI.isNightShooting(),
                        mCameraUI.isNightShooting()));

        // Uses the same argument rules as the filter observer above.
        mViewModel.getColorModeMenuOn().observe(mCameraUI.getActivity(),
                isOn -> mTopBarView.handleColorModeSignerStatusOn(
                        isOn,
                        !mCameraUI.isShortVideoRecording() && !mCameraUI.isNightShooting(),
                        mCameraUI.isNightShooting()));
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        // Rotation is skipped until setup has assigned the content view.
        if (mContentView != null) {
            Utils.setOrientation(mContentView, orientation, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTopBarView != null) {
            // Both menu flags are reset to false before the bar pauses, so the menus start closed
            // when the node comes back.
            mViewModel.getFilterMenuOn().setValue(false);
            mViewModel.getColorModeMenuOn().setValue(false);
            mTopBarView.onPause();
        }
    }

    /**
     * Maps the new value to a state code. Stabilization gives 1 for "standard" and 2 for "super";
     * flash gives 1 for "led"; any other key gives 1 for "on"; everything else gives 0. When the
     * toast id is 0 or less the state stays 0, but the message is still sent.
     */
    private void handleFunctionStateChange(ListPreference pref) {
        int infoId = pref.getToastId();
        int state = 0;
        if (infoId > 0) {
            if ("pref_video_stabilization_key".equals(pref.getKey())) {
                if ("standard".equals(pref.getValue())) {
                    state = 1;
                } else if ("super".equals(pref.getValue())) {
                    state = 2;
                }
            } else if ("pref_camera_flashmode_key".equals(pref.getKey())) {
                if ("led".equals(pref.getValue())) {
                    state = 1;
                }
            } else {
                if ("on".equals(pref.getValue())) {
                    state = 1;
                }
            }
        }
        mCameraUI.sendMessageToUi(infoId, state, 0, null);
    }

    private void refreshOdmDemoWaterMarkDisplayStatus(boolean isDisplay) {
        // Acts only when the product supports the watermark, both contexts are set, and the ASD
        // preference is "on" in any letter case; command 925 then carries 1 to show or 0 to hide.
        if (!ProductConfig.isSupportOdmDemoWaterMark || mSettingContext == null || mCameraUI == null)
            return;
        if ("on".equalsIgnoreCase(mSettingContext.getPreferenceValueFromKey("pref_camera_asd_key")))
            mCameraUI.sendCommand(925,
                    isDisplay ? 1 : 0, 0, null, 0L);
    }

    public void hideForFilter() {
        // Hides the bar's filter-related parts first, then the watermark; showForFilter restores
        // only the watermark.
        mTopBarView.hideForFilter();
        refreshOdmDemoWaterMarkDisplayStatus(false);
    }

    public void showForFilter() {
        refreshOdmDemoWaterMarkDisplayStatus(true);
    }

    public void onTopBarShotCountStarted(String burstShotCount) {
        // The node is shown first so the burst count appears even if the bar was hidden.
        show();
        if (mTopBarView != null) {
            mTopBarView.onContinuousShotStarted(burstShotCount);
        }
    }

    public void onTopBarShotCountStopped(boolean isLongPressShutter) {
        if (mTopBarView != null) {
            mTopBarView.onContinuousShotStopped(isLongPressShutter);
        }
    }

    public void onVideoCaptureStart(long baseTime, double compressionRate) {
        if (mTopBarView != null) {
            mTopBarView.onVideoCaptureStart(baseTime, compressionRate);
        }
        if (mVideoSizeIndicator != null) {
            // The indicator stays hidden while recording; onVideoCaptureStop decides whether it
            // returns.
            mVideoSizeIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVideoCaptureStop() {
        if (mTopBarView != null) {
            mTopBarView.onVideoCaptureStopped();
        }
        // The indicator returns only outside third-party use, and only when sub-mode 5 has its
        // video fps preference enabled or sub-mode 11 has its slow-motion fps preference enabled.
        // Both preferences are cast to ListPreference.
        int subMode = mCameraUI.getSettingContext().getCurrentSubMode();
        ListPreference videoFpsPreference = ((ListPreference) mCameraUI.getSettingContext()
                .getCameraPreference("pref_video_fps_key"));
        ListPreference slowMotionFpsPreference = ((ListPreference) mCameraUI.getSettingContext()
                .getCameraPreference("pref_slow_motion_fps_key"));
        if (!isThirdParty() && ((subMode == 5 && videoFpsPreference.isEnabled())
                || (subMode == 11 && slowMotionFpsPreference.isEnabled()))) {
            mVideoSizeIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCameraModeChange(int subMode) {
        // Sub-modes 5 and 11 show the indicator and all others hide it; in third-party use it is
        // left as it is.
        if (mVideoSizeIndicator != null && !isThirdParty()) {
            mVideoSizeIndicator.setVisibility((subMode == 5
                    || subMode == 11
            ) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void show() {
        LogUtil.i(TAG, "show: ");
        super.show();
    }

    @Override
    public void hide() {
        LogUtil.i(TAG, "hide: ");
        super.hide();
    }

    public void onModeMoreUIShow() {
        // Paints the background black and hides every bar container while the more-mode UI is up;
        // onModeMoreUIHide restores the theme color and the containers.
        mBackground.setBackgroundColor(Color.BLACK);
        mTopBarView.handleTopBarContainerVisible(false, false,false);
    }

    public void onModeMoreUIHide() {
        mBackground.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bottom_mode_background));
        int subMode = mCameraUI.getSettingContext().getCurrentSubMode();
        // Main-menu content stays hidden for sub-modes 3 and 6 and is shown for every other
        // sub-mode.
        boolean isShowContentMainMenu = (subMode != 3)
                && (subMode != 6);
        mTopBarView.handleTopBarContainerVisible(true, isShowContentMainMenu,false);
    }

    public void onModeOpen(int subMode) {
        // Only reveals an indicator that is currently GONE, and never hides it.
        if ((subMode == 5 || subMode == 11) &&
                mVideoSizeIndicator.getVisibility() == View.GONE) {
            if (!isThirdParty()) {
                mVideoSizeIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onVideoPaused() {
        mTopBarView.onVideoPaused();
    }


    public void onVideoResumed() {
        mTopBarView.onVideoResumed();
    }

    public void updateVideoTimeTag(String videoTimeTag) {
        mTopBarView.updateVideoTimeTag(videoTimeTag);
    }


    public void setFilterId(int newFilterId) {
        if (mTopBarView != null) {
            mTopBarView.setFilterId(newFilterId);
            // Any positive filter id sets the filter button's accessibility text to the filter-off
            // string; zero or a negative id leaves that text unchanged.
            if (newFilterId > 0) {
                mTopBarView.setContentDesc("pref_filter_key",
                        mContext.getString(R.string.accessibility_filter_off));
            }
        }
    }

    public void setColorModeId(int newColorModeId) {
        if (mTopBarView != null) {
            mTopBarView.setColorModeId(newColorModeId);
        }
    }

    public void onGoogleLensAvailable(boolean available) {
        if (mTopBarView != null) {
            MyPreferenceButton googleLensButton = mTopBarView.getBtnBySettingKey("pref_google_lens_key");
            // Swaps between the selector and disabled drawables; nothing happens when the bar has
            // no lens button.
            if (googleLensButton != null) {
                googleLensButton.setImageResource(available ? R.drawable.ic_google_lens_icon_selector :
                        R.drawable.ic_google_lens_disable);
            }
        }
    }

    public void setPreferenceGroup(MyPreferenceButton[] buttonItems, DataRepository dataRepository, int subMode,
                                   boolean isCenterMenuUiInit) {
        LogUtil.v(TAG, "setPreferenceGroup subMode+++" + subMode);
        // Resets every button, so none keeps its preference, alpha or visibility from earlier
        // passes.
        for (int i = 0; i < buttonItems.length; i++) {
            MyPreferenceButton buttonItem = buttonItems[i];
            buttonItem.setAlpha(1.0f);
            buttonItem.setPreference(null, null);
            buttonItem.setVisibility(View.INVISIBLE);
        }

        List<CameraPreference> visibleSettings = dataRepository.getAll();
        // Binds preferences to buttons by position, the i-th preference to the i-th button, so the
        // repository must hold no more entries than there are buttons or the array index throws.
        for (int i = 0; i < visibleSettings.size(); i++) {
            ListPreference listPreference = (ListPreference) visibleSettings.get(i);
            MyPreferenceButton buttonItem = buttonItems[i];
            LogUtil.i(TAG, "setPreferenceGroup: " + listPreference);
            buttonItem.setPreference(listPreference, null);
            // A disabled preference stays bound to its button, but the button is invisible and
            // disabled.
            buttonItem.setVisibility(listPreference.isEnabled() ? View.VISIBLE : View.INVISIBLE);
            buttonItem.setEnabled(listPreference.isEnabled());
        }
        // Focus is granted to visible buttons only; this loop does not clear focusability on the
        // others.
        for (MyPreferenceButton buttonItem : buttonItems) {
            if (buttonItem.getVisibility() == View.VISIBLE) {
                buttonItem.setFocusable(true);
            }
        }
        LogUtil.v(TAG, "setPreferenceGroup subMode---");
    }

    public void onPanoramaShutterButtonPressed(boolean pressed) {
        // The bar is hidden while the panorama shutter is held and shown again on release.
        if (pressed) {
            hide();
        } else {
            show();
        }
    }

    public void handleFilterSignerStatusOn(boolean on) {
        // Passes false for both flags, unlike the view-model observer, which derives them from the
        // recording and night-shooting state.
        mTopBarView.handleFilterSignerStatusOn(on, false, false);
    }

    public void handleColorModeSignerStatusOn(boolean on) {
        mTopBarView.handleColorModeSignerStatusOn(on, false, false);
    }

    @Override
    protected void onRelease() {
        if (mTopBarView != null) {
            boolean isShowInSecondMenu = !mSettingContext.isHighPictureSizeOn() || !mCameraUI.isVideoRecording();
            // Passing a null repository tells the bar container to rebuild with no preferences on
            // release.
            mTopBarView.getTopBarContainer().onRepositoryChange(null, mCameraUI.isThirdParty(),
                    mCameraUI.isCameraCenterMenuShow(), isShowInSecondMenu);
        }
    }

    public void handleCameraCenterMenuUIVisibilityChange(boolean visible) {
        if (mTopBarView != null) {
            mTopBarView.handleCameraCenterMenuUIVisibilityChange(visible);
        }

        if (mBackground != null) {
            // The background follows the center menu's visibility; INVISIBLE keeps its layout
            // space when hidden.
            mBackground.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

}
