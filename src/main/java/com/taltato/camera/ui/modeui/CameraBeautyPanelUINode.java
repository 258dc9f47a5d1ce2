/*
 * Drives the beauty-and-sticker panel of a camera mode: it builds the panel's layout, keeps five
 * beauty seek bars in step with a shared FaceBeautyViewModel, and saves every seek bar change to
 * preferences. Values flow from preferences or gender-based defaults into the view model with
 * postValue, and the view model's observers then move the seek bars. User drags flow back from the
 * seek bars into the view model, preferences and a three-slot manual array, which is replayed when
 * gender estimation ends or the panel hides. Mode messages switch gender estimation on and off. A
 * main-thread handler delays the no-face tip after the first preview in sticker mode.
 */
package com.taltato.camera.ui.modeui;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.commonui.CustomSeekBar;
import com.taltato.camera.ui.commonui.StickerAdapter;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uipackage.CameraAnimationManager;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.setting.Constant;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.viewmodel.FaceBeautyViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The panel also receives sticker picks from StickerAdapter through onStickerEffectSelected, which
 * saves the chosen index and turns sticker mode on or off.
 */
public class CameraBeautyPanelUINode extends AbstractModeUINode
        implements StickerAdapter.OnEffectSelectedListener {
    private static final String TAG = "CameraBeautyPanelUINode";
    /**
     * mTipsEnable gates command 10205 in handleModeMessage. It becomes true when a sticker is
     * picked or MSG_ENABLE_TIPS fires, and false on first preview and on mode close.
     */
    private static final int MSG_ENABLE_TIPS = 1000;
    private boolean mTipsEnable = false;

    /**
     * Tag values stored on mSwitch: MORE means the tab row is collapsed and the next click expands
     * it, and BACK means the opposite.
     */
    private static final int SWITCH_TAG_MORE = 0;
    private static final int SWITCH_TAG_BACK = 1;

    /**
     * Slots of mManualFbEffectParameterArray. Slot 1 holds big-eye on the old beauty lib and
     * whitening on the new one. Slot 2 holds thin-face, or rosy on the non-SPRD new-lib path, so
     * two names share each of those indices.
     */
    private static final int FB_EFFECT_PARAM_SOFTEN_INDEX = 0;
    private static final int FB_EFFECT_PARAM_BIG_EYE_INDEX = 1;
    private static final int FB_EFFECT_PARAM_WHITENING_INDEX = 1;
    private static final int FB_EFFECT_PARAM_THIN_FACE_INDEX = 2;
    private static final int FB_EFFECT_PARAM_ROSY_INDEX = 2;

    private ViewGroup mFaceBeautyLayout;
    private ViewGroup mCustomFaceBeautyGroup;
    private ViewGroup mCustomSeekBarGroup;
    private ImageView mSwitch;
    private View mSkinSmoothSetting;
    private View mEyesBiggerSetting;
    private View mFaceThinSetting;
    private View mWhiteningSetting;
    private View mRosySetting;
    private CustomSeekBar mCustomSkinSeek;
    private CustomSeekBar mCustomEyesSeek;
    private CustomSeekBar mCustomThinSeek;
    private CustomSeekBar mCustomWhiteningSeek;
    private CustomSeekBar mCustomRosySeek;
    private FaceBeautyViewModel mBeautyViewModel;

    /**
     * Records whether the mode UI is meant to be visible, so a layout that finishes inflating
     * later can still call show.
     */
    private boolean mModeUiShow;
    /**
     * The handler is bound to the main looper, so its messages run on the UI thread and can touch
     * views. onModeClose clears its queue.
     */
    private Handler mMainHandler = new MainHandler(Looper.getMainLooper());

    public CameraBeautyPanelUINode(ViewGroup parent, CameraUIContext settingContext,
            UiEventProxy uiEventProxy) {
        super(parent, settingContext, uiEventProxy);
        // Scoped to the activity, so any other component that asks the same activity for
        // FaceBeautyViewModel gets this same instance and its LiveData values.
        mBeautyViewModel =
                ViewModelProviders.of(settingContext.getActivity())
                        .get(FaceBeautyViewModel.class);
    }

    /**
     * Commands 205/10205 are sent only while the camera UI reports no detected face.
     */
    private void tryShowNoFaceDetectedTips() {
        if (!mCameraUI.isFaceDetected()) {
            mCameraUI.sendCommand(205, 10205, 0, null, 0L);
        }
    }

    /**
     * Shared by the five beauty tabs and the sticker button. It shows the control that matches the
     * clicked view's id, then marks only that view as selected, so exactly one tab stays
     * highlighted.
     */
    private View.OnClickListener mBeautyCustomOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            showDegreeSettingsLayout(id);
            mSkinSmoothSetting.setSelected(mSkinSmoothSetting.getId() == id);
            mFaceThinSetting.setSelected(mFaceThinSetting.getId() == id);
            mEyesBiggerSetting.setSelected(mEyesBiggerSetting.getId() == id);
            mRosySetting.setSelected(mRosySetting.getId() == id);
            mWhiteningSetting.setSelected(mWhiteningSetting.getId() == id);
            if (mStickerSelectorBtn != null) {
                mStickerSelectorBtn.setSelected(mStickerSelectorBtn.getId() == id);
            }
        }
    };

    /**
     * The tag decides the direction. For example, a click while the tag is MORE slides the tab
     * group in, sets the tag to BACK and shows the collapse icon. A second click reverses all
     * three steps.
     */
    private View.OnClickListener mSwitchToCustomOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The switch stays disabled until translateAnim's onAnimEnd enables it again, so a
            // second click cannot start an overlapping slide while one is running.
            mSwitch.setEnabled(false);
            if (SWITCH_TAG_MORE == ((int) view.getTag())) {
                translateAnim(mCustomFaceBeautyGroup, true);
                view.setTag(SWITCH_TAG_BACK);
                mSwitch.setImageResource(R.drawable.collapse_icon);
            } else if (SWITCH_TAG_BACK == ((int) view.getTag())) {
                translateAnim(mCustomFaceBeautyGroup, false);
                view.setTag(SWITCH_TAG_MORE);
                mSwitch.setImageResource(R.drawable.expend_icon);
            }
        }
    };

    /**
     * Pushes the stored beauty levels and sticker index into the UI. It returns early without a
     * settings context, or when the current sub-mode is anything other than 1.
     */
    private void applyPreferenceValueToUI() {

        if (mSettingContext == null) {
            LogUtil.e(TAG, "applyPreferenceValueToUI, mSettingContext is null!");
            return;
        }

        int subMode = mSettingContext.getCurrentSubMode();
        if (subMode != 1) {
            LogUtil.e(TAG, "applyPreferenceValueToUI, maybe mode will close...");
            return;
        }

        refreshFbEffectProgressBar();

        // The sticker list exists only after asynchronous inflation, so on the first pass this
        // block is skipped, and the inflate callback calls this method again.
        if (mStickerRecyclerView != null) {
            String value = mSettingContext.getPreferenceValueFromKey("pref_sticker_key");
            if (value != null) {
                // A stored index such as "3" turns sticker mode on, highlights item 3 and scrolls
                // to it, while "0" turns sticker mode off. The string must parse as an int.
                int index = Integer.parseInt(value);
                mIsStickerMode = (index != 0);
                mStickerAdapter.refreshData(index);
                mStickerRecyclerView.scrollToPosition(index);
            }
            LogUtil.d(TAG, "applyPreferenceValueToUI, stickerIndex = " + value);
        }
        LogUtil.d(TAG, "applyPreferenceValueToUI");
    }

    /**
     * Holds the user's manual beauty levels, so they can be restored after gender estimation has
     * replaced the displayed values. It stays null until refreshFbEffectProgressBar first runs.
     */
    private int[] mManualFbEffectParameterArray;

    /**
     * Reads three beauty preferences, picked by the product flags, into the manual array and posts
     * them to the view model. Each key must hold a decimal integer string, or parseInt throws.
     */
    private void refreshFbEffectProgressBar() {
        if (mManualFbEffectParameterArray == null) {
            mManualFbEffectParameterArray = new int[3];
        }

        int softenSkinParam = Integer.parseInt(
                mSettingContext.getPreferenceValueFromKey("pref_fb_smoothskin_key"));
        mManualFbEffectParameterArray[FB_EFFECT_PARAM_SOFTEN_INDEX] = softenSkinParam;

        if (ProductConfig.isSupportNewBeautyLib) {
            int whiteningParam = Integer.parseInt(
                    mSettingContext.getPreferenceValueFromKey("pref_fb_whitening_key"));
            mManualFbEffectParameterArray[FB_EFFECT_PARAM_WHITENING_INDEX] = whiteningParam;
            if (ProductConfig.isSPRD) {
                int thinFaceParam = Integer.parseInt(
                        mSettingContext.getPreferenceValueFromKey("pref_fb_thinface_key"));

                // Slot 2 of the manual array holds the thin-face value on this path.
                mManualFbEffectParameterArray[FB_EFFECT_PARAM_THIN_FACE_INDEX] = thinFaceParam;
                refreshFbEffectProgressBar(softenSkinParam, whiteningParam, thinFaceParam);
            } else {
                int rosyParam = Integer.parseInt(
                        mSettingContext.getPreferenceValueFromKey("pref_fb_rosy_key"));
                mManualFbEffectParameterArray[FB_EFFECT_PARAM_ROSY_INDEX] = rosyParam;
                refreshFbEffectProgressBar(softenSkinParam, whiteningParam, rosyParam);
            }
        } else {
            // The old beauty lib fills the array as {soften, bigeye, thinface}. The new lib fills
            // it as {soften, whitening, thinface} on SPRD and {soften, whitening, rosy} otherwise.
            int bigeyeParam = Integer.parseInt(
                    mSettingContext.getPreferenceValueFromKey("pref_fb_bigeye_key"));
            mManualFbEffectParameterArray[FB_EFFECT_PARAM_BIG_EYE_INDEX] = bigeyeParam;

            int thinFaceParam = Integer.parseInt(
                    mSettingContext.getPreferenceValueFromKey("pref_fb_thinface_key"));
            mManualFbEffectParameterArray[FB_EFFECT_PARAM_THIN_FACE_INDEX] = thinFaceParam;

            refreshFbEffectProgressBar(softenSkinParam, bigeyeParam, thinFaceParam);
        }
        LogUtil.d(TAG, "refreshFbEffectProgressBar, mManualFbEffectParameterArray = "
                + Arrays.toString(mManualFbEffectParameterArray));
    }

    /**
     * Applies the ProductConfig default levels for the estimated gender. Any value other than
     * GENDER_MALE or GENDER_FEMALE leaves the bars unchanged.
     */
    private void refreshFbEffectProgressBar(int gender) {
        if (gender == GENDER_MALE) {
            refreshFbEffectProgressBar(ProductConfig.GENDER_ESTIMATE_MALE_SOFTEN,
                    ProductConfig.GENDER_ESTIMATE_MALE_WHITENING,
                    ProductConfig.GENDER_ESTIMATE_MALE_ROSY);
        } else if (gender == GENDER_FEMALE) {
            refreshFbEffectProgressBar(ProductConfig.GENDER_ESTIMATE_FEMALE_SOFTEN,
                    ProductConfig.GENDER_ESTIMATE_FEMALE_WHITENING,
                    ProductConfig.GENDER_ESTIMATE_FEMALE_ROSY);
        }
    }

    /**
     * The meaning of the second and third arguments follows the same product flags as
     * refreshFbEffectProgressBar(). On the old lib, for example, (40, 20, 30) becomes skin 40,
     * eyes 20 and thin 30.
     */
    private void refreshFbEffectProgressBar(int firstParam,
            int secondParam, int thirdParam) {
        // postValue hands the value to the main thread. The observers added in
        // afterInflateFinished then move the bars. LiveData keeps the latest value, so a post made
        // before the observers exist still reaches them once they are active.
        mBeautyViewModel.getSkin().postValue(firstParam);

        if (ProductConfig.isSupportNewBeautyLib) {
            mBeautyViewModel.getWhitening().postValue(secondParam);
            if (ProductConfig.isSPRD) {
                mBeautyViewModel.getThin().postValue(thirdParam);
            } else {
                mBeautyViewModel.getRosy().postValue(thirdParam);
            }
        } else {
            mBeautyViewModel.getEyes().postValue(secondParam);
            mBeautyViewModel.getThin().postValue(thirdParam);
        }
    }

    /**
     * True while a sticker other than index 0 is chosen. It decides whether the first preview
     * schedules the no-face tip.
     */
    private boolean mIsStickerMode = false;

    private StickerAdapter mStickerAdapter;
    private View mStickerSelectorBtn;
    private RecyclerView mStickerRecyclerView;

    /**
     * Builds the layout only once, while mContentView is null. The Face++ path inflates off the UI
     * thread, so mContentView may still be null when this first returns. The other path inflates
     * synchronously and returns the view at once.
     */
    protected View initUiNodeComponent() {
        if (mContentView == null) {
            LogUtil.d(TAG, " initFaceBeautyLayout");
            if (ProductConfig.isSupportFacePlusPlusFB()) {
                new AsyncLayoutInflater(mCameraUI.getActivity()).inflate(
                        R.layout.face_beauty_and_sticker_container_access, mParent,
                        new AsyncLayoutInflater.OnInflateFinishedListener() {
                            @Override
                            public void onInflateFinished(View view, int resid,
                                    ViewGroup parent) {
                                LogUtil.i(TAG, "onInflateFinished: ");
                                // The mode may close before the background inflation finishes. In
                                // that case the view is dropped rather than wired to a closed
                                // node.
                                if (mHasClosedNode) {
                                    LogUtil.i(TAG,
                                            "onInflateFinished: skipped init for mode already closed");
                                    return;
                                }
                                mFaceBeautyLayout = (ViewGroup) view;
                                mStickerSelectorBtn = mFaceBeautyLayout.findViewById(
                                        R.id.beauty_sticker_btn);
                                mStickerSelectorBtn.setOnClickListener(
                                        mBeautyCustomOnClickListener);
                                mStickerRecyclerView =
                                        mFaceBeautyLayout.findViewById(R.id
                                                .recycler_view_sticker_effect);
                                mStickerRecyclerView.setVisibility(View.VISIBLE);
                                // Builds one sticker entry per asset name, taking its icon from
                                // Utils.STICKER_ICON_IDS at the same index. That table must
                                // therefore be at least as long as the asset list.
                                List<StickerAdapter.Sticker> stickers = new ArrayList<>();
                                for (int i = 0;
                                        i < Constant.STICKER_ASSET_NAMES.length; i++) {
                                    StickerAdapter.Sticker sticker =
                                            new StickerAdapter.Sticker();
                                    sticker.setIconResId(Utils.STICKER_ICON_IDS[i]);
                                    stickers.add(sticker);
                                }
                                RecyclerView.LayoutManager layoutManager =
                                        new LinearLayoutManager(
                                                mCameraUI.getActivity());
                                ((LinearLayoutManager) layoutManager)
                                        .setOrientation(RecyclerView.HORIZONTAL);
                                // The adapter calls back into this node through
                                // onStickerEffectSelected and starts with the current orientation.
                                mStickerAdapter = new StickerAdapter(stickers,
                                        CameraBeautyPanelUINode.this);
                                mStickerAdapter.setOrientation(mOrientation);
                                mStickerRecyclerView.setLayoutManager(layoutManager);
                                mStickerRecyclerView.setFocusable(false);
                                mStickerRecyclerView.setAdapter(mStickerAdapter);
                                mStickerRecyclerView.addOnScrollListener(
                                        mStickerAdapter.getOnScrollListener());
                                // The common wiring runs first, so the seek bars and observers
                                // exist before the stored values are applied.
                                afterInflateFinished();
                                applyPreferenceValueToUI();
                            }
                        });
            } else {
                // The non-Face++ layout has no sticker button or list. It has an expand switch
                // instead, which starts collapsed with the MORE tag.
                mFaceBeautyLayout = (ViewGroup) mInflater.inflate(
                        R.layout.sugar_face_beauty_container_access, mParent, false);
                mSwitch = mFaceBeautyLayout.findViewById(R.id.tabs_expend_switch);
                mSwitch.setTag(SWITCH_TAG_MORE);
                mSwitch.setOnClickListener(mSwitchToCustomOnClickListener);
                afterInflateFinished();
            }

        }
        // On the asynchronous path this runs before the views exist. It still posts the stored
        // levels to the view model, and the sticker part waits for the callback.
        applyPreferenceValueToUI();
        if (mFaceBeautyLayout != null) {
            mFaceBeautyLayout.setVisibility(View.VISIBLE);
        }
        return mContentView;
    }

    /**
     * Shared wiring for both layouts. It publishes the layout as mContentView, looks up the tabs
     * and seek bars, sets the tab visibility for the product flags, and binds each seek bar to its
     * view model LiveData with this node as the lifecycle owner.
     */
    private void afterInflateFinished() {
        mContentView = mFaceBeautyLayout;
        mCustomFaceBeautyGroup = mFaceBeautyLayout.findViewById(R.id.tabs);
        // When the camera UI does not report bottom mode 1, the tab row's height is forced to the
        // bottom_mode_height dimension.
        if (!mCameraUI.isBottomMode(1)) {
            ViewGroup.LayoutParams layoutParams = mCustomFaceBeautyGroup.getLayoutParams();
            layoutParams.height = mCustomFaceBeautyGroup.getResources()
                    .getDimensionPixelSize(R.dimen.bottom_mode_height);
            mCustomFaceBeautyGroup.setLayoutParams(layoutParams);
        }

        mCustomSeekBarGroup = mFaceBeautyLayout.findViewById(R.id.seek_bar_group);
        mSkinSmoothSetting = mFaceBeautyLayout.findViewById(R.id.skin_tab);
        mEyesBiggerSetting = mFaceBeautyLayout.findViewById(R.id.eyes_tab);
        mFaceThinSetting = mFaceBeautyLayout.findViewById(R.id.face_tab);
        mWhiteningSetting = mFaceBeautyLayout.findViewById(R.id.whitening_tab);
        mRosySetting = mFaceBeautyLayout.findViewById(R.id.rosy_tab);

        mSkinSmoothSetting.setOnClickListener(mBeautyCustomOnClickListener);
        mEyesBiggerSetting.setOnClickListener(mBeautyCustomOnClickListener);
        mFaceThinSetting.setOnClickListener(mBeautyCustomOnClickListener);
        mWhiteningSetting.setOnClickListener(mBeautyCustomOnClickListener);
        mRosySetting.setOnClickListener(mBeautyCustomOnClickListener);

        // With a sticker button the sticker tab starts selected. Otherwise skin smoothing is
        // selected. The visible seek bar is left as the layout declares it until a tab is clicked.
        mEyesBiggerSetting.setSelected(false);
        mFaceThinSetting.setSelected(false);
        mWhiteningSetting.setSelected(false);
        mRosySetting.setSelected(false);
        if (mStickerSelectorBtn != null) {
            mSkinSmoothSetting.setSelected(false);
            mStickerSelectorBtn.setSelected(true);
        } else {
            mSkinSmoothSetting.setSelected(true);
        }
        // Tab visibility follows the same flags as the preference keys. The new lib shows
        // whitening plus thin-face (SPRD) or rosy, and the old lib shows big-eye plus thin-face.
        if (ProductConfig.isSupportNewBeautyLib) {
            mEyesBiggerSetting.setVisibility(View.GONE);
            if (ProductConfig.isSPRD) {
                mFaceThinSetting.setVisibility(View.VISIBLE);
                mRosySetting.setVisibility(View.GONE);
            } else {
                mFaceThinSetting.setVisibility(View.GONE);
                mRosySetting.setVisibility(View.VISIBLE);
            }
            mWhiteningSetting.setVisibility(View.VISIBLE);
        } else {
            mEyesBiggerSetting.setVisibility(View.VISIBLE);
            mFaceThinSetting.setVisibility(View.VISIBLE);
            mWhiteningSetting.setVisibility(View.GONE);
            mRosySetting.setVisibility(View.GONE);
        }
        mCustomSkinSeek = mFaceBeautyLayout.findViewById(R.id.skin_smooth_seek_bar);
        mCustomSkinSeek.setOnSeekBarChangeListener(mBeautyCustomChangedListener);
        mCustomEyesSeek = mFaceBeautyLayout.findViewById(R.id.eyes_bigger_seek_bar);
        mCustomEyesSeek.setOnSeekBarChangeListener(mBeautyCustomChangedListener);
        mCustomThinSeek = mFaceBeautyLayout.findViewById(R.id.thin_face_seek_bar);
        mCustomThinSeek.setOnSeekBarChangeListener(mBeautyCustomChangedListener);
        mCustomWhiteningSeek = mFaceBeautyLayout.findViewById(R.id.whitening_seek_bar);
        mCustomWhiteningSeek.setOnSeekBarChangeListener(mBeautyCustomChangedListener);
        mCustomRosySeek = mFaceBeautyLayout.findViewById(R.id.rosy_seek_bar);
        mCustomRosySeek.setOnSeekBarChangeListener(mBeautyCustomChangedListener);
        mCameraUI.getActivity();
        // Each observer copies its LiveData value into the matching seek bar. Because observation
        // is tied to this node's lifecycle, updates arrive only while the node is active.
        mBeautyViewModel.getEyes().observe(this,
                progress -> mCustomEyesSeek.setProgress(progress));

        mBeautyViewModel.getRosy().observe(this,
                progress -> mCustomRosySeek.setProgress(progress));

        mBeautyViewModel.getWhitening().observe(this,
                progress -> mCustomWhiteningSeek.setProgress(progress));

        mBeautyViewModel.getSkin().observe(this,
                progress -> {
                    mCustomSkinSeek.setProgress(progress);
                    LogUtil.i(TAG, "mCustomSkinSeek: " + progress);
                });

        mBeautyViewModel.getThin().observe(this,
                progress -> mCustomThinSeek.setProgress(progress));

        // If onModeUiShow ran before inflation completed, the panel is shown now.
        if (mModeUiShow) {
            show(mAnimType);
        }
    }

    /**
     * At most one beauty seek bar, or the sticker list, is visible at a time. An id that matches
     * none of them hides them all.
     */
    private void showDegreeSettingsLayout(int id) {
        mCustomSkinSeek.setVisibility(id == R.id.skin_tab ? View.VISIBLE : View.GONE);
        mCustomEyesSeek.setVisibility(id == R.id.eyes_tab ? View.VISIBLE : View.GONE);
        mCustomThinSeek.setVisibility(id == R.id.face_tab ? View.VISIBLE : View.GONE);
        mCustomWhiteningSeek.setVisibility(id == R.id.whitening_tab ? View.VISIBLE : View.GONE);
        mCustomRosySeek.setVisibility(id == R.id.rosy_tab ? View.VISIBLE : View.GONE);
        if (mStickerRecyclerView != null) {
            mStickerRecyclerView.setVisibility(
                    id == R.id.beauty_sticker_btn ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Saves every progress change, whatever its source, to its preference key. User drags are also
     * posted to the view model, and outside gender mode they are kept in the manual array.
     */
    private CustomSeekBar.OnSeekBarChangeListener mBeautyCustomChangedListener =
            new CustomSeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(CustomSeekBar seekBar, int value, boolean fromUser) {
                    LogUtil.i(TAG, "onProgressChanged: " + fromUser);
                    if (mIsGenderDetectMode && mGenderStatus == GENDER_STATUS_ACTIVE && fromUser) {
                        // 智能美颜模式下，用户手动调整参数后，直接锁定gender_status。
                        mGenderStatus = GENDER_STATUS_LOCKED;
                        LogUtil.d(TAG, "user adjust, lock gender status...");
                    }

                    // `value` is what gets posted to the view model, while the bar's current
                    // getProgress is what gets saved. The manual array is written with no null
                    // check, so it must already be allocated by refreshFbEffectProgressBar.
                    int progress = seekBar.getProgress();
                    switch (seekBar.getId()) {
                        case R.id.skin_smooth_seek_bar:
                            if (fromUser) {
                                mBeautyViewModel.getSkin().postValue(value);
                            }
                            mSettingContext.setPreferenceValueToKey("pref_fb_smoothskin_key",
                                    String.valueOf(progress));
                            // In gender mode the manual array is left untouched, so
                            // recoverProgressBar can later restore the user's own levels rather
                            // than the gender defaults.
                            if (!mIsGenderDetectMode) {
                                mManualFbEffectParameterArray[FB_EFFECT_PARAM_SOFTEN_INDEX] =
                                        progress;
                            }
                            break;
                        case R.id.eyes_bigger_seek_bar:
                            if (fromUser) {
                                mBeautyViewModel.getEyes().postValue(value);
                            }
                            mSettingContext.setPreferenceValueToKey("pref_fb_bigeye_key",
                                    String.valueOf(progress));
                            if (!mIsGenderDetectMode) {
                                mManualFbEffectParameterArray[FB_EFFECT_PARAM_BIG_EYE_INDEX] =
                                        progress;
                            }
                            break;
                        case R.id.whitening_seek_bar:
                            if (fromUser) {
                                mBeautyViewModel.getWhitening().postValue(value);
                            }
                            mSettingContext.setPreferenceValueToKey("pref_fb_whitening_key",
                                    String.valueOf(progress));
                            if (!mIsGenderDetectMode) {
                                mManualFbEffectParameterArray[FB_EFFECT_PARAM_WHITENING_INDEX] =
                                        progress;
                            }
                            break;
                        case R.id.rosy_seek_bar:
                            if (fromUser) {
                                mBeautyViewModel.getRosy().postValue(value);
                            }
                            mSettingContext.setPreferenceValueToKey("pref_fb_rosy_key",
                                    String.valueOf(progress));
                            if (!mIsGenderDetectMode) {
                                mManualFbEffectParameterArray[FB_EFFECT_PARAM_ROSY_INDEX] =
                                        progress;
                            }
                            break;
                        case R.id.thin_face_seek_bar:
                            if (fromUser) {
                                mBeautyViewModel.getThin().postValue(value);
                            }
                            mSettingContext.setPreferenceValueToKey("pref_fb_thinface_key",
                                    String.valueOf(progress));
                            if (!mIsGenderDetectMode) {
                                mManualFbEffectParameterArray[FB_EFFECT_PARAM_THIN_FACE_INDEX] =
                                        progress;
                            }
                            break;
                    }
                }

                @Override
                public void onStartTrackingTouch(CustomSeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(CustomSeekBar seekBar) {
                }

            };

    /**
     * Slides the tab group between hidden and shown using the layout's fixed height. While it
     * moves, the parent is clipped from the animated value down to the view's measured height, and
     * the background color is moved from the panel parent onto the animating views.
     */
    private void translateAnim(View viewTranslate, boolean show) {
        View parent = (View) viewTranslate.getParent();
        CameraAnimationManager.DefaultAnimCallback defaultAnimCallback =
                new CameraAnimationManager.DefaultAnimCallback() {
            @Override
            public void onAnimUpdate(View view, ValueAnimator animator) {
                super.onAnimUpdate(view, animator);
                // For example, with a height of 200 a show animation runs the clip top from 200 to
                // 0, revealing the group from the bottom up.
                float value = (Float) animator.getAnimatedValue();
                if (parent != null) {
                    parent.setClipBounds(
                            new Rect(0, (int) value, viewTranslate.getMeasuredWidth(),
                            viewTranslate.getMeasuredHeight()));
                }
            }

            @Override
            public void onAnimBegin() {
                super.onAnimBegin();
                if (show) {
                    viewTranslate.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimEnd() {
                super.onAnimEnd();
                // Clears the clip and puts the background back on the panel parent, and makes the
                // moving views transparent again. It also enables the switch that the click
                // listener disabled.
                mSwitch.setEnabled(true);
                viewTranslate.setVisibility(show ? View.VISIBLE : View.GONE);
                if (parent != null) {
                    parent.setClipBounds(null);
                }
                if (mParent != null) {
                    mParent.setBackgroundColor(mParent.getResources()
                            .getColor(R.color.bottom_mode_background, null));
                }
                mCustomSeekBarGroup.setBackgroundColor(Color.TRANSPARENT);
                viewTranslate.setBackgroundColor(Color.TRANSPARENT);
            }
        };
        if (mParent != null) {
            mParent.setBackgroundColor(Color.TRANSPARENT);
        }
        mCustomSeekBarGroup.setBackgroundColor(
                mCustomSeekBarGroup.getResources().getColor(R.color.bottom_mode_background, null));
        viewTranslate.setBackgroundColor(
                viewTranslate.getResources().getColor(R.color.bottom_mode_background, null));
        // A show starts one height away and ends at 0. A hide runs the same values in reverse.
        if (show) {
            CameraAnimationManager.translateAnim(viewTranslate, viewTranslate.getLayoutParams().height, 0, defaultAnimCallback);
        } else {
            CameraAnimationManager.translateAnim(viewTranslate, 0, viewTranslate.getLayoutParams().height, defaultAnimCallback);
        }
    }

    /**
     * Reapplies the saved preferences whenever the base node asks for a data refresh.
     */
    @Override
    public void onRefreshData() {
        super.onRefreshData();
        applyPreferenceValueToUI();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        // Rotates the panel's views and tells the sticker adapter, if the sticker list exists, so
        // its icons follow the device orientation.
        Utils.setOrientation(mContentView, orientation, true);
        if (mStickerAdapter != null) {
            mStickerAdapter.setOrientation(orientation);
        }
    }

    @Override
    public View onModeOpen(LayoutInflater inflateHelper, ViewGroup parent) {
        // Clears the closed flag before building, so an asynchronous inflation started now is not
        // discarded by its callback.
        mHasClosedNode = false;
        return initUiNodeComponent();
    }

    @Override
    public void onModeClose() {
        // Marks the node closed for any pending inflate callback, turns the tip gate off, and
        // drops any delayed MSG_ENABLE_TIPS, so no tip fires after close.
        mHasClosedNode = true;
        mTipsEnable = false;
        mMainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onImageCaptureStart() {
        // The panel is made INVISIBLE rather than GONE during capture, so it keeps its space.
        // onImageCaptureEnd restores it.
        mParent.setVisibility(View.INVISIBLE);
        mCameraUI.onImageProcessingStarted();
    }

    @Override
    public void onImageCaptureEnd() {
        mParent.setVisibility(View.VISIBLE);
        mCameraUI.onImageProcessingStopped();
    }

    /**
     * The gender status moves SCAN to ACTIVE on message 10206, and ACTIVE to LOCKED when the user
     * drags a bar in gender mode. It goes back to SCAN on message 10199 and on each first preview.
     */
    private static final int GENDER_STATUS_SCAN = 0;
    private static final int GENDER_STATUS_ACTIVE = 1;
    private static final int GENDER_STATUS_LOCKED = 2;
    private static final int GENDER_MALE = 0;
    private static final int GENDER_FEMALE = 1;
    private int mGenderStatus = GENDER_STATUS_SCAN;
    private boolean mIsGenderDetectMode = false;

    private static final long MSG_ENABLE_TIPS_DELAY = 1500L;

    @Override
    public void handleModeMessage(int msg, int arg1, Object obj) {
        // 10198 and 10199 switch gender estimation on and off. 10205 is forwarded only while tips
        // are enabled. 10206 applies gender defaults from arg1 unless the status is LOCKED.
        if (msg == 10198) {
            mIsGenderDetectMode = true;
            openGenderEstimate(true);
        } else if (msg == 10199) {
            mIsGenderDetectMode = false;
            openGenderEstimate(false);
            // Only the sticker layout restores the manual levels here. Without a sticker button
            // the panel is shown again by openGenderEstimate instead.
            if (mStickerSelectorBtn != null) {
                recoverProgressBar();
            }
            mGenderStatus = GENDER_STATUS_SCAN;
        } else if (msg == 10205 && mTipsEnable) {
            mCameraUI.handleNodeRequirement(10205, arg1, 0, obj);
        } else if (msg == 10206 && mGenderStatus != GENDER_STATUS_LOCKED) {
            mGenderStatus = GENDER_STATUS_ACTIVE; // 刷新状态，等待用户调整后锁定
            if (mManualFbEffectParameterArray == null) {
                LogUtil.e(TAG, "CMD_TOAST_GENDER_DETECTED, manual condition not arrive");
            } else {
                refreshFbEffectProgressBar(arg1);
            }
        }
    }

    /**
     * Posts the saved manual levels back to the view model. It does nothing before the array is
     * first filled.
     */
    private void recoverProgressBar() {
        if (mManualFbEffectParameterArray == null) {
            LogUtil.i(TAG, "recoverProgressBar, mManualFbEffectParameterArray is null.");
            return;
        }

        // On the new lib, slot 2 is read through the ROSY index, which equals the THIN_FACE index.
        // The same value therefore serves whichever of rosy or thin-face the product flags select.
        if (ProductConfig.isSupportNewBeautyLib) {
            refreshFbEffectProgressBar(mManualFbEffectParameterArray[FB_EFFECT_PARAM_SOFTEN_INDEX],
                    mManualFbEffectParameterArray[FB_EFFECT_PARAM_WHITENING_INDEX],
                    mManualFbEffectParameterArray[FB_EFFECT_PARAM_ROSY_INDEX]);
        } else {
            refreshFbEffectProgressBar(mManualFbEffectParameterArray[FB_EFFECT_PARAM_SOFTEN_INDEX],
                    mManualFbEffectParameterArray[FB_EFFECT_PARAM_BIG_EYE_INDEX],
                    mManualFbEffectParameterArray[FB_EFFECT_PARAM_THIN_FACE_INDEX]);
        }
        LogUtil.i(TAG, "recoverProgressBar, mManualFbEffectParameterArray = "
                + Arrays.toString(mManualFbEffectParameterArray));
    }

    /**
     * Sends 10201 with arg1 0 when opening and 1 when closing. Layouts without a sticker button
     * hide the panel while estimation is open and show it again on close.
     */
    private void openGenderEstimate(boolean open) {
        if (open) {
            if (mStickerSelectorBtn == null) {
                uninit(mAnimType);
            }
            mCameraUI.handleNodeRequirement(10201, 0, 0, null);
        } else {
            mCameraUI.handleNodeRequirement(10201, 1, 0, null);
            if (mStickerSelectorBtn == null) {
                show(mAnimType);
            }
        }
    }

    /**
     * Adds up the layout heights of the seek bar group and the tab row, counting only those that
     * are visible. For example, 120 plus 90 gives 210. It returns 0 before the layout exists.
     */
    @Override
    public float getSubPanelHeight() {
        float res = 0;
        if (mFaceBeautyLayout != null) {
            View view = mFaceBeautyLayout.findViewById(R.id.seek_bar_group);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                res += view.getLayoutParams().height;
            }
            view = mFaceBeautyLayout.findViewById(R.id.tabs);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                res += view.getLayoutParams().height;
            }
        }
        return res;
    }

    /**
     * Restores the manual levels, where a sticker layout exists, before tearing down the panel
     * with animation type 0.
     */
    @Override
    public void onModeUiHide() {
        mModeUiShow = false;
        if (mStickerSelectorBtn != null) {
            recoverProgressBar();
        }
        uninit(0);
    }

    /**
     * Reports the UI as shown, then lets the gender check decide whether the panel actually
     * appears.
     */
    @Override
    public void onModeUiShow() {
        mModeUiShow = true;
        checkShouldShowBeautyPanel();
    }

    /**
     * Each new preview resets the tip gate and gender status. Sticker mode schedules the tip for
     * 1500 ms later and sends handleFlashStateChanged(203, true).
     */
    @Override
    public void onFirstPreviewArrived() {
        LogUtil.d(TAG, "[onFirstPreviewArrived]");
        mTipsEnable = false;
        mGenderStatus = GENDER_STATUS_SCAN;
        if (mIsStickerMode) {
            mMainHandler.sendEmptyMessageDelayed(MSG_ENABLE_TIPS, MSG_ENABLE_TIPS_DELAY);
            mSettingContext.handleFlashStateChanged(203, true);
        }
        checkShouldShowBeautyPanel(); // check should show beauty panel.
    }

    // if open gender estimate, should prevent face beauty panel show.
    public void checkShouldShowBeautyPanel() {
        // The panel is shown by default. It is hidden only when gender estimation is supported,
        // its preference reads "on", and the layout has no sticker button.
        boolean shouldShow = true;
        if (ProductConfig.isSupportGenderEstimate && mSettingContext != null) {
            String value = mSettingContext.getCameraPreference("pref_gender_estimate_key")
                    .getDataDepotValue();
            LogUtil.i(TAG, "onModeUiShow: " + value);
            // This assigns mIsGenderDetectMode from the preference and tests the result in one
            // step. When it is on, the female defaults are posted before the show-or-hide
            // decision.
            if (mIsGenderDetectMode = "on".equalsIgnoreCase(value)) {
                refreshFbEffectProgressBar(GENDER_FEMALE);
                if (mStickerSelectorBtn == null) {
                    shouldShow = false;
                    mShowing = false;
                }
            }
        }

        if (shouldShow) {
            show(mAnimType);
        } else {
            uninit();
        }
    }

    /**
     * For example, going from index 0 to 2 enables stickers. stickerOfEnable is false, so the
     * no-face tip is tried. Going from 2 to 5, or back to 0, skips the tip. The index is saved,
     * and handleFlashStateChanged(203, ...) receives the new state.
     */
    @Override
    public void onStickerEffectSelected(int index) {
        boolean stickerEnable = index != 0;
        boolean stickerOfEnable = mIsStickerMode || !stickerEnable;
        if (!stickerOfEnable) {
            tryShowNoFaceDetectedTips();
        }
        mIsStickerMode = stickerEnable;
        mTipsEnable = stickerEnable;
        mSettingContext.setPreferenceValueToKey("pref_sticker_key", String.valueOf(index));
        mSettingContext.handleFlashStateChanged(203, stickerEnable);
    }

    @Override
    public boolean isIdle() {
        return mCameraUI.isIdle();
    }

    /**
     * The panel is hidden for the length of a video recording and shown again when recording
     * stops.
     */
    @Override
    public void onVideoCaptureStart() {
        mParent.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onVideoCaptureStop() {
        mParent.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isHasPanelMode() {
        return true;
    }

    /**
     * Handles the delayed MSG_ENABLE_TIPS on the main thread. It opens the tip gate and then shows
     * the no-face tip if no face is currently detected.
     */
    private class MainHandler extends Handler {

        MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ENABLE_TIPS) {
                mTipsEnable = true;
                tryShowNoFaceDetectedTips();
            }
        }
    }
}
