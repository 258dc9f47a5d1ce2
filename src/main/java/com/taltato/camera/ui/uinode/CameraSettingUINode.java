/*
 * A camera settings panel: it inflates a container, places a settings list fragment in its
 * fragment slot, and can swap that list for a second-level fragment for some list preferences.
 * Clicks on list items become preference writes, a camera switch, a mode change or a
 * restore-defaults dialog. Opening and closing slide the wrapper in and out; the real base show
 * and hide happen at the edges of those animations, and the display refresh rate is raised at
 * slide-in and restored at the end of slide-out. A title bar above the list fades in and out as
 * the list scrolls, using one reused animator set. When the UI mode changes, colors, dialogs and
 * status bar icons are restyled. The flags mShowingSublist, isAnimationsRunning and mDelayShowUI
 * are shared by the click, back and animation paths.
 */
package com.taltato.camera.ui.uinode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.CameraSettingUIBaseNode;
import com.taltato.camera.ui.commonui.SettingToggleButton;
import com.taltato.camera.ui.settingsui.AbstractRecyclerFragment;
import com.taltato.camera.ui.settingsui.HoldShutterFragment;
import com.taltato.camera.ui.settingsui.ItemData;
import com.taltato.camera.ui.settingsui.ModeAndSettingFragmentFactory;
import com.taltato.camera.ui.settingsui.ModesAndSettingsListener;
import com.taltato.camera.ui.settingsui.SettingItemData;
import com.taltato.camera.ui.settingsui.SettingsLevel2Layout;
import com.taltato.camera.ui.settingsui.SubSettingFragment;
import com.taltato.camera.ui.settingsui.SubSettingItemData;
import com.taltato.camera.ui.settingsui.TopModeData;
import com.taltato.camera.ui.settingsui.UltraHDRFragment;
import com.taltato.camera.ui.settingsui.VideoEncoderFragment;
import com.taltato.camera.ui.settingsui.WaterMarkSettingFragment;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.ModeData;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.shortcutwidget.NTFontUtils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;
import java.util.List;

public class CameraSettingUINode extends CameraSettingUIBaseNode {
    public static final int MENU_ANIMATION_DURATION = 250;
    private static final String TAG = "CameraModesAndSettingsUINode";
    private static final String VERSION_PREFIX = "v";

    /**
     * True from the start to the end of either slide animation; item clicks are ignored while it
     * is set.
     */
    private boolean isAnimationsRunning;
    private ViewGroup mContainerLayout;
    private ViewGroup mWrapperLayout;
    private TextView mVersionText;
    private View mSettingTopLayout;
    private TextView mSettingTopTitleText;
    private BottomSheetDialog mDialog;//linearLayout restore setting dialog.
    private RotateDialog mRestoreDialog;
    private SettingsLevel2Layout mSubSettingsLayout;//recyclerview select subSetting item.
    private AbstractRecyclerFragment mSettingsFragment;
    private ImageButton mBackButton;

    /**
     * Start and end colors of the title bar background animation, read again from the resource
     * view model whenever the UI mode changes.
     */
    private int mTargetTopLayoutColor;
    private int mDefaultTopLayoutColor;
    private ValueAnimator mBackgroundAnimator;
    private ValueAnimator mAlphaAnimator;
    /**
     * Built once, with its listener and duration added in initUiNodeComponent; each title change
     * gives its two child animators new end values before starting it again.
     */
    private final AnimatorSet mTopAnimatorSet = new AnimatorSet();
    /**
     * Whether the title bar is in its shown state; the animator set's listener also reads it to
     * choose visibility at the start and end of a run.
     */
    private boolean mSettingTopTitleLayoutShowing;
    /**
     * True while a second-level fragment fills the fragment slot in place of the settings list;
     * the back button and touches on the level-2 area collapse it.
     */
    private boolean mShowingSublist = false;
    /**
     * The item whose second level was last opened; onResume opens it again if the last collapse
     * asked for a restore.
     */
    private SettingItemData mLevel2SettingItemData;
    private boolean mRestoreLevel2Fragment;
    /**
     * Set when a mode change started from this panel was accepted; while it is true, both hide
     * paths skip onSettingMoreUIHide.
     */
    private boolean mDelayShowUI;
    /**
     * Display mode id saved just before the high refresh rate is requested, so it can be put back
     * at the end of slide-out.
     */
    private int refreshModeId;
    /**
     * Turns a click on a list item into an action chosen by the item type.
     */
    private final ModesAndSettingsListener.OnItemClickListener mOnItemClickListener =
            new ModesAndSettingsListener.OnItemClickListener() {
                @Override
                public void onRecyclerViewItemClick(View view, ItemData itemData, int pos) {
                    // Ignoring clicks during a slide keeps fragment transactions and mode changes
                    // from starting halfway through the animation.
                    if (isAnimationsRunning) {
                        return;
                    }
                    ItemData.ItemDataType itemType = itemData.getType();
                    LogUtil.i(TAG, "onRecyclerViewItemClick: itemType=" + itemType);
                    switch (itemType) {
                        case DEFAULT_SETTING:
                            // Only the restore key opens a confirmation; other default-type items
                            // do nothing.
                            if ("pref_restore_default_key".equals(((SettingItemData) itemData).mKey)) {
                                warnResetToFactory();
                            }
                            break;
                        case LIST_SETTING:
                            SettingItemData settingData = (SettingItemData) itemData;
                            expandLevel2Layout(view, settingData);
                            break;
                        case SUB_SETTING:
                            // The panel goes back to the main list first, then the tapped position
                            // is written as the parent preference's entry index, skipped when it
                            // already matches.
                            collapseLevel2Layout(false);
                            SettingItemData parentSetting = ((SubSettingItemData) itemData).mParentSetting;
                            if (pos != parentSetting.mPref.getValueIndex()) {
                                parentSetting.mPref.setEntryValueIndex(pos);
                            }
                            break;
                        case SWITCH_SETTING:
                            SettingItemData settingItemData = (SettingItemData) itemData;
                            // A switch flips between index 0 and 1, so it needs at least two entry
                            // values.
                            if (settingItemData.mEntryValues.length <= 1) {
                                LogUtil.e(TAG, "onRecyclerViewItemClick error " + settingItemData);
                                return;
                            }
                            ListPreference pref = settingItemData.mPref;
                            if (!pref.isClickable()) {
                                return;
                            }
                            // The camera-id switch is handed to the event proxy instead of being
                            // toggled here; the break skips the toggle below.
                            if (pref.getKey().equals("pref_camera_id_key")) {
                                mCameraUI.getUiEventProxy().switchCameraId(1);
                                break;
                            } else if (pref.getKey().equals("pref_camera_recordlocation_key")) {
                                // A true result means the location click was handled elsewhere
                                // (the log cites missing permission), so the panel hides and the
                                // value is not toggled.
                                if (mCameraUI.getUiEventProxy().onRecordLocationClicked()) {
                                    hide();
                                    LogUtil.i(TAG, "onRecyclerViewItemClick key:" + pref.getKey() + ", not has location permission.");
                                    return;
                                }
                            }
                            LogUtil.i(TAG, "onRecyclerViewItemClick key:" + pref.getKey() + ", current value is " + pref.getValue());
                            // Index 0 becomes 1 and any other index becomes 0; for example, a
                            // stored index of 2 also becomes 0.
                            int index = 0;
                            if (pref.getValueIndex() == 0) {
                                index = 1;
                            }
                            pref.setEntryValueIndex(index);
                            ((SettingToggleButton) view.findViewById(R.id.setting_toggle_btn)).toggle();
                            break;
                        case MODE:
                            TopModeData topModeData = (TopModeData) itemData;
                            ModeData modeData = topModeData.getModeData();
                            // The panel hides in either case; mDelayShowUI is set only when
                            // changeModeTo reports success.
                            if (mCameraUI.changeModeTo(modeData.getValue())) {
                                mDelayShowUI = true;
                            }
                            hide();
                            break;
                    }
                }
            };

    /**
     * Fades the title bar in or out when the list reports that its own title scrolled in or out of
     * view.
     */
    private final ModesAndSettingsListener.ScrollTopTitleListener mScrollTopTitleListener = new ModesAndSettingsListener.ScrollTopTitleListener() {
        @Override
        public void onTitleStateChange(boolean isShowing) {
            // Repeated reports of the same state are ignored; a running set is ended first so it
            // reaches its final values before its animators get new ones.
            if (mSettingTopTitleLayoutShowing != isShowing) {
                if (mTopAnimatorSet.isRunning()) {
                    mTopAnimatorSet.end();
                }
                mSettingTopTitleLayoutShowing = isShowing;
                LogUtil.d(TAG, "onTitleStateChange " + mSettingTopTitleLayoutShowing);
                if (mSettingTopTitleLayoutShowing) {
                    mBackgroundAnimator.setIntValues(mDefaultTopLayoutColor, mTargetTopLayoutColor);
                    mAlphaAnimator.setFloatValues(0f, 1.0f);
                } else {
                    mBackgroundAnimator.setIntValues(mTargetTopLayoutColor, mDefaultTopLayoutColor);
                    mAlphaAnimator.setFloatValues(1.0f, 0f);
                }
                mTopAnimatorSet.playTogether(mAlphaAnimator, mBackgroundAnimator);
                mTopAnimatorSet.start();
            }
        }
    };
    private int mCurrentUIMode;

    public CameraSettingUINode(ViewGroup parent, CameraUIContext cameraUIContext, UiEventProxy uiEventProxy) {
        super(parent, cameraUIContext, uiEventProxy);
        // The starting uiMode is kept so onConfigurationChange can tell whether anything changed.
        mCurrentUIMode = mCameraUI.getApplicationContext().getResources().getConfiguration().uiMode;
        initUINode(parent);
        initSettingFragment();
        // Puts the settings list into the fragment slot with the slide animations; initUINode and
        // initSettingFragment must run first so the views, listeners and fragment exist.
        mCameraUI.getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in, R.anim.slide_out, 0, 0)
                .replace(R.id.setting_fragment_container, mSettingsFragment)
                .setReorderingAllowed(true)
                .commit();
    }

    private void initSettingFragment() {
        // Created only once; collapseLevel2Layout calls this again and reuses the same instance,
        // along with its listeners.
        if (mSettingsFragment == null) {
            mSettingsFragment = ModeAndSettingFragmentFactory
                    .createFragment(AbstractRecyclerFragment.ModesAndSettingsType.SETTINGS);
            mSettingsFragment.setType(AbstractRecyclerFragment.ModesAndSettingsType.SETTINGS);
            mSettingsFragment.setItemClickListener(mOnItemClickListener);
            mSettingsFragment.setScrollTopTitleListener(mScrollTopTitleListener);
        }
    }

    /**
     * Restyles the panel when any part of uiMode differs from the last value seen, not only the
     * night bits; an unchanged uiMode does nothing.
     */
    public void onConfigurationChange(Configuration configuration) {
        LogUtil.d(TAG, "current uiMode is " + mCurrentUIMode + ", new uiMode is " + configuration.uiMode);
        if (mCurrentUIMode != configuration.uiMode) {
            mCurrentUIMode = configuration.uiMode;
            // Views exist only after initUINode has set mContentView, so nothing can be restyled
            // before that.
            if (mContentView == null) {
                LogUtil.w(TAG, "[setOrientation]view is null,return.");
                return;
            }
            // Resources are refreshed before any view-model color or drawable is read below.
            updateDynamicSettingsResources();
            updateDynamicSettingUiMode(mCurrentUIMode);
            mContainerLayout.setBackgroundColor(getResourceViewModel().getBackground().getValue());
            mBackButton.setImageDrawable(getResourceViewModel().getArrowBack().getValue());
            // The dialog is only rebuilt if it is open, so it picks up the new colors.
            if (mDialog != null && mDialog.isShowing()) {
                //重新生成一遍弹框
                warnResetToFactory();
            }
            mDefaultTopLayoutColor = getResourceViewModel().getBackground().getValue();
            mTargetTopLayoutColor = getResourceViewModel().getTopTitleLayout().getValue();
            // Keeps the current title state but uses the new palette for it.
            mSettingTopLayout.setBackgroundColor(mSettingTopTitleLayoutShowing ?
                    mTargetTopLayoutColor : mDefaultTopLayoutColor);
            // A second-level fragment always goes with a hidden title, and the bar is made
            // transparent again after the color set above.
            if (mShowingSublist) {
                hideTopTitleImmediately();
            }
            mSettingTopTitleText.setTextColor(getResourceViewModel().getTitle().getValue());
            WindowInsetsController windowInsetsController = mCameraUI.getActivity().getWindow().getDecorView().getWindowInsetsController();
            if (windowInsetsController != null) {
                // Light status bar icons are asked for when the night bits say NO; otherwise the
                // flag is cleared. The mask argument limits the change to that one flag.
                windowInsetsController.setSystemBarsAppearance(
                        ((mCurrentUIMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
    }

    @Override
    public void initUINode(ViewGroup parent) {
        super.initUINode(parent);
        mContainerLayout = (ViewGroup) mInflater.inflate(R.layout.modes_and_settings_layout, mParent, false);
        mBackButton = mContainerLayout.findViewById(R.id.btn_setting_back);
        // The back button closes an open second level first, and only hides the panel when none is
        // open.
        mBackButton.setOnClickListener(v -> {
            if (mShowingSublist) {
                collapseLevel2Layout(false);
            } else {
                hide();
            }
        });
        mSubSettingsLayout = mContainerLayout.findViewById(R.id.settings_level2);
        // Every touch on the level-2 area is consumed; a finger lift there closes an open second
        // level.
        mSubSettingsLayout.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mShowingSublist) {
                    collapseLevel2Layout(false);
                }
            }
            return true;
        });
        mWrapperLayout = mContainerLayout.findViewById(R.id.mode_and_settings_wrapper);
        mVersionText = mContainerLayout.findViewById(R.id.mode_and_settings_text_version_code);
        // The version text only responds to taps when debug logging is on; otherwise it is removed
        // from the layout.
        if (LogUtil.isLoggable(Log.DEBUG)) {
            mVersionText.setOnClickListener(new View.OnClickListener() {
                private int count = 0;
                private long startTime;

                @Override
                public void onClick(View v) {
                    // Ten taps whose first and tenth fall within 10 seconds turn the debug setting
                    // on. For example, a first tap at 0 ms and a tenth at 8000 ms give 8000 −
                    // 10000 < 0, so it turns on; a tenth at 12000 ms resets the count. Exactly
                    // 10000 ms still counts, and the count starts again after every tenth tap.
                    if (count == 0) {
                        startTime = System.currentTimeMillis();
                    }
                    count++;
                    if (count == 10) {
                        long endTime = System.currentTimeMillis();
                        long duration = endTime - startTime;
                        if (duration - 10 * 1000 > 0) {
                            count = 0;
                            LogUtil.d(TAG, "debug ui count timeout");
                            return;
                        } else {
                            mCameraUI.setPreferenceValueToKey(
                                    "pref_debug_setting_key", "on");
                            count = 0;
                            LogUtil.d(TAG, "debug ui show");
                        }
                    }
                }
            });
        } else {
            mVersionText.setVisibility(View.GONE);
        }
        initUiNodeComponent();
        // mContentView is set last; onConfigurationChange treats null here as not yet built.
        mContentView = mContainerLayout;
    }

    protected void initUiNodeComponent() {
        mSettingTopLayout = mContainerLayout.findViewById(R.id.setting_top_title_layout);
        mSettingTopTitleText = (TextView) mContainerLayout.findViewById(R.id.setting_top_title);
        mSettingTopTitleText.setAllCaps(false);
        mSettingTopTitleText.setTypeface(NTFontUtils.getNTypeFace());
        // Replaces the title text from the layout with the font utility's first-letter-capital
        // form.
        mSettingTopTitleText.setText(NTFontUtils.toFirstLetterCaptital(mSettingTopTitleText.getText().toString()));

        // These must run before the animators below read their first colors from the view model.
        updateDynamicSettingsResources();
        updateDynamicSettingUiMode(mCurrentUIMode);

        // The first endpoints go from background to title color; onTitleStateChange sets them
        // again on every run.
        mBackgroundAnimator =
                ValueAnimator.ofArgb(getResourceViewModel().getBackground().getValue(),
                        getResourceViewModel().getTopTitleLayout().getValue());
        mBackgroundAnimator.addUpdateListener(animation -> mSettingTopLayout.
                setBackgroundColor((Integer) animation.getAnimatedValue()));

        mAlphaAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAlphaAnimator.addUpdateListener(animation -> mSettingTopTitleText.
                setAlpha((float) animation.getAnimatedValue()));
        // The title becomes visible when a show-run starts and is hidden only when a hide-run
        // ends, so a fade-out stays visible until its alpha reaches 0.
        mTopAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (mSettingTopTitleLayoutShowing) {
                    mSettingTopTitleText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!mSettingTopTitleLayoutShowing) {
                    mSettingTopTitleText.setVisibility(View.GONE);
                }
            }
        });
        // Applies to both child animators of the set.
        mTopAnimatorSet.setDuration(200);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches a UI mode change made while paused; if uiMode is the same this does nothing.
        onConfigurationChange(mCameraUI.getActivity().getResources().getConfiguration());
        if (mRestoreLevel2Fragment && mLevel2SettingItemData != null) {
            // A null view is allowed; only the in-place cycling case uses the view, and it checks
            // for null.
            expandLevel2Layout(null,mLevel2SettingItemData);
        }
    }

    /**
     * Hides at once through the base class, with no slide-out, and cancels any slide still running
     * on the content view.
     */
    public void pause() {
        super.hide();
        mContentView.clearAnimation();
        mCameraUI.hideModesAndSettingsBlur();
        LogUtil.i(TAG, "pause: mDelayShowUI=" + mDelayShowUI);
        if (!mDelayShowUI) {
            mCameraUI.onSettingMoreUIHide();
        }
    }

    /**
     * Adds the panel to its parent hidden, with neither the slide-in nor the slide-out.
     */
    public void attachHidden() {
        // Calls the base methods directly, so this class's color mode, animation and status bar
        // steps do not run.
        super.show();
        super.hide();
    }

    @Override
    public void show() {
        // The color mode is set before the base show so the panel appears with the right colors,
        // then the wrapper slides in.
        super.changeColorMode(false, false);
        super.show();
        showAnimator();
    }

    @Override
    public void hide() {
        // These four sub-mode values get the first color mode argument set to true; every other
        // sub-mode gets false.
        if (mCameraUI.getModeTag().getSubMode() == 0
                || mCameraUI.getModeTag().getSubMode() == 10
                || mCameraUI.getModeTag().getSubMode() == 9
                || mCameraUI.getModeTag().getSubMode() == 2) {
            super.changeColorMode(true, false);
        } else {
            super.changeColorMode(false, false);
        }
        // The base hide is delayed until the slide-out ends, so the panel stays visible while it
        // animates out.
        hideAnimator();

        WindowInsetsController windowInsetsController = mCameraUI.getActivity().getWindow().getDecorView().getWindowInsetsController();
        if (windowInsetsController != null) {
            // Reverses the status bar show done in showMoreSettings.
            windowInsetsController.hide(WindowInsets.Type.statusBars());
        }
    }

    public void onModeOpenFinish() {
        LogUtil.i(TAG, "onModeOpenFinish: mDelayShowUI=" + mDelayShowUI);
    }

    @Override
    public void refresh() {
        super.refresh();
        // The list is only told to rebind when the panel and fragment are both visible.
        if (isShowing() && mSettingsFragment != null && mSettingsFragment.isVisible()) {
            mSettingsFragment.notifyDataSetChanged();
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        if (mSettingsFragment != null) {
            mSettingsFragment.setOrientation(orientation);
        }
        // Both the panel and its parent are turned to match the device orientation.
        Utils.setOrientation(mContainerLayout, orientation, true);
        Utils.setOrientation(mParent, orientation, true);
    }

    /**
     * Entry point for opening the panel: the blur comes first, then the slide-in, then the status
     * bar styling and show that hide reverses.
     */
    public void showMoreSettings() {
        mCameraUI.showModesAndSettingsBlur();
        show();
        WindowInsetsController windowInsetsController = mCameraUI.getActivity().getWindow().getDecorView().getWindowInsetsController();
        if (windowInsetsController != null) {
            windowInsetsController.setSystemBarsAppearance(
                    ((mCurrentUIMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            windowInsetsController.show(WindowInsets.Type.statusBars());
        }
    }

    /**
     * Slides the wrapper in and holds isAnimationsRunning for the whole slide.
     */
    public void showAnimator() {
        if (mWrapperLayout != null) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimationsRunning = true;
                    // The high refresh rate is kept for as long as the panel is open; it is only
                    // lowered at the end of slide-out.
                    setHighRefreshRate();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimationsRunning = false;
                    // Pairs with the drawCanvas call at the start of slide-out.
                    mCameraPreviewView.clearCanvas();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mWrapperLayout.startAnimation(animation);
        }
    }

    private void hideAnimator() {
        if (mWrapperLayout != null) {
            // Stops any slide still running before the slide-out begins.
            mWrapperLayout.clearAnimation();
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimationsRunning = true;
                    mCameraPreviewView.drawCanvas();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Uses the base hide, not this class's override, so no second slide-out
                    // starts.
                    CameraSettingUINode.super.hide();
                    mCameraUI.hideModesAndSettingsBlur();
                    LogUtil.i(TAG, "onAnimationEnd: mDelayShowUI=" + mDelayShowUI);
                    // Skipped after an accepted mode change from this panel.
                    if (!mDelayShowUI) {
                        mCameraUI.onSettingMoreUIHide();
                    }
                    isAnimationsRunning = false;
                    setNormalRefreshRate();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mWrapperLayout.startAnimation(animation);
        }
    }

    /**
     * If a second level is open, puts the main settings list back with the close animations. The
     * optional flag says whether onResume should open the same second level again.
     * commitAllowingStateLoss lets this run even after the activity's state has been saved.
     */
    public void collapseLevel2Layout(boolean isFromDialog, boolean... isRestoreLevel2) {
        if (mShowingSublist) {
            FragmentManager fragmentManager = mCameraUI.getActivity().getSupportFragmentManager();
            mShowingSublist = false;
            initSettingFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.frag_close_enter, R.anim.frag_close_exit);
            fragmentTransaction.replace(R.id.setting_fragment_container, mSettingsFragment);
            // Only a first argument of true asks for a restore; no argument or an empty array
            // counts as false. For example, collapseLevel2Layout(false) clears the remembered
            // item.
            mRestoreLevel2Fragment = isRestoreLevel2 != null && isRestoreLevel2.length > 0 && isRestoreLevel2[0];
            LogUtil.d(TAG, "collapseLevel2Layout restoreLevel2Layout ? " + mRestoreLevel2Fragment);
            if (!mRestoreLevel2Fragment) {
                mLevel2SettingItemData = null;
            }
            fragmentTransaction.setReorderingAllowed(true)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Opens a second level for a list setting, but only when none is open and the panel is
     * showing. Some keys get their own fragment; the rest move to their next value in place.
     */
    private void expandLevel2Layout(View view, SettingItemData settingItemData) {
        LogUtil.i(TAG,"expandLevel2Layout: "+mShowingSublist+" mShowing: "+mShowing);
        if (!mShowingSublist&&mShowing) {
            FragmentManager fragmentManager = mCameraUI.getActivity().getSupportFragmentManager();
            mShowingSublist = true;
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            ListPreference pref = settingItemData.mPref;
            mLevel2SettingItemData = settingItemData;
            fragmentTransaction.setCustomAnimations(R.anim.frag_open_enter, R.anim.frag_open_exit);
            // An item with no preference only gets a fragment for the watermark key, added by
            // class with no arguments.
            if (pref == null) {
                if ("pref_shutter_watermark_logo_key".equals(settingItemData.mKey)) {
                    fragmentTransaction.replace(R.id.setting_fragment_container,
                            WaterMarkSettingFragment.class, null);
                }
            } else {
                // These three keys each get a dedicated fragment that receives the item data
                // before it is added.
                switch (pref.getKey()) {
                    case "pref_video_encoder_key":
                        SubSettingFragment videoFragment = new VideoEncoderFragment();
                        videoFragment.setItemData(settingItemData);
                        fragmentTransaction.replace(R.id.setting_fragment_container, videoFragment);
                        break;
                    case "pref_long_press_shutter_button_key":
                        SubSettingFragment holdShutterFragment = new HoldShutterFragment();
                        holdShutterFragment.setItemData(settingItemData);
                        fragmentTransaction.replace(R.id.setting_fragment_container, holdShutterFragment);
                        break;
                    case "pref_ultra_hdr":
                        UltraHDRFragment ultraHDRFragment = new UltraHDRFragment();
                        ultraHDRFragment.setItemData(settingItemData);
                        fragmentTransaction.replace(R.id.setting_fragment_container, ultraHDRFragment);
                        break;
                    default:
                        // Other list settings cycle to their next value in place
                        mShowingSublist = false;
                        // Moves to the next entry and wraps at the end: with 3 entries, index 2
                        // becomes (2 + 1) % 3 = 0. The flag is cleared, so no second level counts
                        // as open.
                        pref.setEntryValueIndex((pref.getValueIndex() + 1) % pref.getEntries().length);
                        if (view != null) {
                            TextView summary = view.findViewById(android.R.id.summary);
                            if (summary != null) {
                                summary.setText(pref.getEntry());
                            }
                        }
                        break;
                }
            }
            // The title is hidden only when a second-level fragment actually took the slot.
            if (mShowingSublist) {
                hideTopTitleImmediately();
            }
            fragmentTransaction.setReorderingAllowed(true)
                    .commit();
        }
    }

    /**
     * Builds one sub-item per entry value; index i pairs the icon, value and title, so mIconIds
     * and mEntries must be at least as long as mEntryValues. The item whose value equals the
     * parent's current value is marked selected.
     */
    private List<ItemData> createSubSettingData(SettingItemData parentData) {
        List<ItemData> newData = new ArrayList<>();
        for (int i=0; i < parentData.mEntryValues.length; i++) {
            SubSettingItemData data = new SubSettingItemData();
            data.mParentSetting = parentData;
            data.mIconId = parentData.mIconIds.get(i);
            data.mValue = parentData.mEntryValues[i];
            if (data.mValue.equals(parentData.mValue)) {
                data.setSelected(true);
            }
            data.mTitle = parentData.mEntries[i];
            data.setType(ItemData.ItemDataType.SUB_SETTING);
            newData.add(data);
        }
        return newData;
    }

    /**
     * Hides the title with no animation and always makes the bar transparent, even if the title
     * was already hidden.
     */
    private void hideTopTitleImmediately() {
        if (mSettingTopTitleLayoutShowing) {
            mSettingTopTitleLayoutShowing = false;
            mSettingTopTitleText.setVisibility(View.GONE);
        }
        mSettingTopLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
    }

    /**
     * Asks the user to confirm restoring the defaults; ProductConfig decides whether this uses a
     * bottom sheet or a rotating dialog.
     */
    private void warnResetToFactory() {
        FragmentActivity activity = mCameraUI.getActivity();
        if (ProductConfig.isSupportLinearLayoutSettingUI) {
            // Any open sheet is closed first, so rebuilding it after a UI mode change leaves only
            // one on screen.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            View dialog = LayoutInflater.from(mContext).inflate(R.layout.reset_setting_dialog_layout, null);
            ConstraintLayout resetLayout = dialog.findViewById(R.id.reset_setting_layout);
            resetLayout.setBackground(getResourceViewModel().getResetBg().getValue());

            TextView dialogTitle = dialog.findViewById(R.id.reset_setting_title);
            dialogTitle.setTextColor(getResourceViewModel().getTitle().getValue());

            TextView cancel = dialog.findViewById(R.id.cancel);
            cancel.setTextColor(getResourceViewModel().getTitle().getValue());
            TextView reset = dialog.findViewById(R.id.reset);
            reset.setTextColor(getResourceViewModel().getTitle().getValue());

            // The lambdas read mDialog when clicked, which by then is the sheet assigned below.
            cancel.setOnClickListener(v -> mDialog.dismiss());
            reset.setOnClickListener(v -> {
                mDialog.dismiss();
                onRestorePreferencesClicked();
            });

            mDialog = new BottomSheetDialog(activity, R.style.MyBottomSheetDialogTheme);
            mDialog.setContentView(dialog);
            mDialog.show();
        } else {
            Runnable runnable = () -> {
                onRestorePreferencesClicked();
            };
            // A new rotating dialog is made on each call; OK runs the restore and cancel has no
            // action.
            mRestoreDialog = new RotateDialog(mContainerLayout, mCameraUI, mCameraUI.getUiEventProxy());
            mRestoreDialog.configAlertDialog(null, activity.getString(
                    R.string.confirm_restore_message), activity.getString(android.R.string.ok),
                    runnable, activity.getString(android.R.string.cancel), null);
            // The current orientation is set before showing so the dialog is drawn rotated to
            // match.
            mRestoreDialog.setOrientation(mOrientation);
            mRestoreDialog.show();
        }
    }

    private void onRestorePreferencesClicked() {
        mUiEventProxy.onRestoreClicked();
    }

    public boolean isSublistShowing() {
        return mShowingSublist;
    }

    /**
     * Reports on whichever of the two dialogs the ProductConfig flag chooses.
     */
    public boolean isRestoreDialogShowing() {
        if (ProductConfig.isSupportLinearLayoutSettingUI) {
            return mDialog != null && mDialog.isShowing();
        } else {
            return mRestoreDialog != null && mRestoreDialog.isShowing();
        }
    }

    /**
     * Back handling: removes both kinds of restore dialog, then closes an open second level and
     * passes on the optional restore flag.
     */
    public void onBackPress(boolean restoreLevel2Layout , boolean... isRestoreLevel2) {
        if (mRestoreDialog != null) {
            mRestoreDialog.uninit();
            mRestoreDialog = null;
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (mShowingSublist) {
            collapseLevel2Layout(restoreLevel2Layout ,isRestoreLevel2);
        }
    }

    /**
     * Saves the current display mode id, then asks for the first supported mode of 120 Hz or more
     * in the order the array gives; that is not always the highest rate. If no mode reaches 120
     * Hz, the window attributes are left alone.
     */
    private void setHighRefreshRate(){
        if (mCameraUI != null) {
            Window window = mCameraUI.getActivity().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            Display.Mode[] supportedModes = window.getWindowManager().getDefaultDisplay().getSupportedModes();
            refreshModeId = window.getWindowManager().getDefaultDisplay().getMode().getModeId();
            for (Display.Mode mode : supportedModes) {
                if (mode.getRefreshRate() - 120 >= 0) {
                    LogUtil.i(TAG, "setHighRefreshRate, pick mode id:"
                            + mode.getModeId() + ",refreshRate:" + mode.getRefreshRate());
                    params.preferredDisplayModeId = mode.getModeId();
                    window.setAttributes(params);
                    break;
                }
            }
        } else {
            LogUtil.w(TAG, "setHighRefreshRate failed");
        }
    }
    /**
     * Puts back the mode id saved by setHighRefreshRate; if that never ran, the id is the field
     * default 0, which asks for no preferred mode.
     */
    private void setNormalRefreshRate(){
        if (mCameraUI != null){
            LogUtil.i(TAG, "setNormalRefreshRate, displayModeId:"+refreshModeId);
            Window window = mCameraUI.getActivity().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.preferredDisplayModeId = refreshModeId;
            window.setAttributes(params);
        } else {
            LogUtil.i(TAG, "setNormalRefreshRate failed");
        }
    }

    /**
     * Declares two callbacks with the same names as the ones this node calls on its event proxy;
     * onRecordLocationClicked returns true when the click was handled elsewhere.
     */
    public interface CameraSettingUINodeInterface {
        void onRestoreClicked();

        boolean onRecordLocationClicked();
    }
}
