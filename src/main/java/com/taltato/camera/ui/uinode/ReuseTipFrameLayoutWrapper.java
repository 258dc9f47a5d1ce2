/*
 * Hosts the camera preview's overlay tips and zoom controls: a short-term tip with an optional
 * auto-dismiss callback, two long-term tip slots, a mode-capture hint, a lens-angle tip, a submode
 * or scene confirmation prompt, a QR-code tip, a filter-name toast, a self-timer cancel view and
 * two zoom sliders. onFinishInflate looks up most child views, wires click handlers, creates the
 * main-thread handler and builds the fade animators, so other methods must run only after
 * inflation. Each faded tip has a reusable pair of 300 ms alpha animators, and the animated hide
 * paths attach a one-shot listener that sets the view GONE at the end and then removes itself. The
 * zoom style computed by setZoomUiStyle is cached in mStyle and decides which slider
 * showZoomSlider reveals, and each reveal schedules MSG_HIDE_SLIDER to hide both sliders 5000 ms
 * later. Slider scrolls, tip clicks and confirmations are all forwarded to the single
 * OnTipClickListener set by the host.
 */
package com.taltato.camera.ui.uinode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.taltato.camera.R;
import com.taltato.camera.ui.commonui.RotateLayout;
import com.taltato.camera.ui.commonui.RotateTextLayout;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.analytics.AnalyticsManager;
import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.LogUtil;

public class ReuseTipFrameLayoutWrapper extends ConstraintLayout {

    /**
     * Log tag for every LogUtil call in this class, including the handler's message log.
     */
    private static String TAG = "ReuseTip";

    public static final String REGULAR_ANGLE_JSON = "anim/ic_regular_angle.json";
    public static final String WIDE_ANGLE_JSON = "anim/ic_wide_angle.json";

    /**
     * Parent of the zoom controls; its visibility is set by setZoomLensParentVisibility and must
     * be VISIBLE for showWideTip to do anything.
     */
    private ConstraintLayout zoomLayout;
    /**
     * Duration in milliseconds shared by every fade animator built in initAnimation.
     */
    private static final int TOAST_ANIMATION_DURATION = 300;
    /**
     * The two zoom sliders; showZoomSlider makes one of them visible according to mStyle, while
     * hideZoomSlider and setZoomSliderValue act on both.
     */
    private MultiCamSlider mMultiCamSlider;
    private SingleCamSlider mSingleCamSlider;

    /**
     * Null until createFocalSwitchView runs on a device that supports focal switching;
     * setFocalSwitchViewVisibility returns early while it is null.
     */
    private WrapFocalSwitchView mFocalSwitchView;

    /**
     * Maps from scene value to icon and text resource ids, filled lazily by buildAiResArray on the
     * first scene in handleFacePlusAiScene that is not the module key.
     */
    private SparseIntArray mAiIconArray;
    private SparseIntArray mAiTextArray;
    /**
     * short term message tip
     */
    private TextView mTipInfo;
    /**
     * Parent of the short-term tip; its visibility drives shortMsgTipShowing and
     * getCurrentShortShowingText, and it is the target of the short-term animators.
     */
    private LinearLayout mTipLayout;
    /**
     * Reused for every show and hide of the short tip, so callers check isRunning and end the
     * opposite animator before starting one.
     */
    private ObjectAnimator mShortTermShowAnimator;
    private ObjectAnimator mShortTermHideAnimator;

    /**
     * Self-timer cancel button; its click listener is replaced on each showCancelView call.
     */
    private TextView mCountDownCancelView;
    // ui of normal angle and wide angle tips
    private RotateTextLayout mWideTipsLayout;

    /**
     * Fade pair for the lens-angle tip, used by showWideTip and hideWideTip.
     */
    private ObjectAnimator mWideTipsShowAnimator;
    private ObjectAnimator mWideTipsHideAnimator;

    /**
     * Container of the tips
     */
    private ViewGroup mTipsContainer;
    /**
     * Rotating wrapper of the tips; setOrientationOnChanged passes each orientation change to it
     * when it exists.
     */
    private RotateLayout mTipsRotateContainer;

    /**
     * Zoom style last computed by setZoomUiStyle, SINGLE_CAM or MULTI_CAM; -1 until then, which
     * showZoomSlider treats like MULTI_CAM because it only tests for SINGLE_CAM, and which
     * showWideTip treats as not multi-camera.
     */
    private int mStyle = -1;

    /**
     * long term message tip
     */
    // 1st
    private LinearLayout mAlwaysShowParent;
    /**
     * First long-term slot; showLongTermMessageTip always fills this slot before the secondary
     * one.
     */
    private TextView mAlwaysShowTipInfo;
    private ObjectAnimator mAlwaysTipShowAnimator;
    private ObjectAnimator mAlwaysTipHideAnimator;
    // 2nd
    private LinearLayout mSecondaryAlwaysShowParent;
    /**
     * Second long-term slot; used only when the first slot already shows a different message.
     */
    private TextView mSecondaryAlwaysShowTipInfo;
    private ObjectAnimator mSecondaryAlwaysTipShowAnimator;
    private ObjectAnimator mSecondaryAlwaysTipHideAnimator;

    /**
     * Whether each long-term slot is occupied; both flags flip at the start of a show or hide, not
     * when the fade finishes.
     */
    private boolean mIsShowingLongTermMsgTip;
    private boolean mIsShowingSecondaryLongTermMsgTip;

    /**
     * Mode capture tips
     */
    private TextView mModeCaptureTipsHint;
    /**
     * Parent of the mode-capture hint; faded by the mode-capture animators and also toggled
     * without animation by handleCameraCenterMenuUIVisibilityChange.
     */
    private LinearLayout mModeCaptureTipsParent;

    private ObjectAnimator mModeCaptureTipsShowAnimator;
    private ObjectAnimator mModeCaptureTipsHideAnimator;

    /**
     * Confirm submode switching
     */
    private LinearLayout mModeSwitchConfirmLayout;
    /**
     * Confirmation prompt; its String tag, when present, is the value handed to
     * onModeSwitchConfirmClick.
     */
    private ImageView mPendingModeIcon;
    private TextView mPendingModeConfirmTv;

    /**
     * Mode indicator; its click handler expects an Integer mode id stored under the R.id.mode_id
     * tag.
     */
    private LinearLayout mModeIndicatorLayout;
    private ImageView mModeIndicatorIcon;
    private TextView mModeIndicatorTv;

    // qr code detected tips
    private LinearLayout mQrCodeTipsLayout;
    private ImageView mQrCodeTipsIcon;
    private TextView mQrCodeTipsTextView;
    /**
     * Set when the user taps the QR tip; it is stored and exposed here but showQrCodeTips does not
     * read it.
     */
    private boolean mIsQrCodeDetectedClosed;
    private TextView mFilterToastView;
    // listener for short tips disappear
    private OnShortTermMessageDisappearListener mOnShortTermMessageDisappearListener;
    // listener for wide tips message disappear
    private OnWideTipMessageDisappearListener mOnWideTipsMessageDisappearListener;

    /**
     * Single host callback for clicks, slider zoom ratios and confirmations; every call site in
     * this class checks it for null first.
     */
    private OnTipClickListener mOnTipClickListener;
    /**
     * Lottie icon inside the lens-switch view; null until initLensSwitchViewIfNull inflates the
     * stub.
     */
    private LottieAnimationView multiCamZoomIcon;
    private View mLensSwitchView;
    /**
     * Created in InitNewZoomUI on the main looper; it carries only MSG_HIDE_SLIDER.
     */
    private Handler mMainHandler;

    /**
     * Forwards only the zoom ratio to the host; the progress value is dropped.
     */
    private SingleCamSlider.OnSliderScrollListener mSingleSliderScrollListener =
            new SingleCamSlider.OnSliderScrollListener() {
                @Override
                public void onSliderProgressChanged(float processValue, float zoomRatio) {
                    if (mOnTipClickListener == null) {
                        return;
                    }
                    mOnTipClickListener.setZoomRatio(zoomRatio);
                }
            };
    /**
     * Same forwarding for the multi-camera slider, so either slider reports zoom through
     * setZoomRatio.
     */
    private SingleCamSlider.OnSliderScrollListener mMultiSliderScrollListener =
            new SingleCamSlider.OnSliderScrollListener() {
                @Override
                public void onSliderProgressChanged(float processValue, float zoomRatio) {
                    if (mOnTipClickListener == null) {
                        return;
                    }
                    mOnTipClickListener.setZoomRatio(zoomRatio);
                }
            };

    /**
     * callback while the short msg disappears
     */
    private final Runnable mShortTermMessageDisappearRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOnShortTermMessageDisappearListener != null) {
                mOnShortTermMessageDisappearListener.OnShortTermMessageDisappear();
            }
        }
    };

    /**
     * Only the XML inflation constructor exists; child views are not available until
     * onFinishInflate runs.
     */
    public ReuseTipFrameLayoutWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * zoom ui styles
     */
    public final static int SINGLE_CAM = 0;
    public final static int MULTI_CAM = 1;

    public TextView getCountDownCancelView() {
        return mCountDownCancelView;
    }

    public LinearLayout getModeIndicatorLayout() {
        return mModeIndicatorLayout;
    }

    public void setOrientationOnChanged(int orientation) {
        if (mTipsRotateContainer != null) {
            mTipsRotateContainer.setOrientation(orientation, false);
        }
    }

    public void setOnTipClickListener(OnTipClickListener listener) {
        mOnTipClickListener = listener;
    }

    /**
     * Listener for the short-term tips disappear
     */
    public interface OnShortTermMessageDisappearListener {
        void OnShortTermMessageDisappear();
    }

    public void setOnShortTermMessageDisappearListener(OnShortTermMessageDisappearListener listener) {
        mOnShortTermMessageDisappearListener = listener;
    }

    /**
     * Callback when the wide tip times out
     */
    public interface OnWideTipMessageDisappearListener {
        void onWideTipsMessageDisappear();
    }

    public void setOnWideTipsMessageDisappearListener(OnWideTipMessageDisappearListener listener) {
        mOnWideTipsMessageDisappearListener = listener;
    }

    /**
     * Sets the ratio on both sliders whichever is visible, so the hidden one is already in step
     * when shown; both sliders must have been found in onFinishInflate.
     */
    public void setZoomSliderValue(float value) {

        LogUtil.i(TAG, "setZoomSliderValue: ratio=" + value);
        mSingleCamSlider.setScale(value);
        mMultiCamSlider.setScale(value);

    }

    public void setZoomValue(String value) {
    }

    /**
     * Click callbacks of the tip layout
     */
    public interface OnTipClickListener {
        // Callback when switching lens
        void onZoomLensSwitchClick(View view);

        void onZoomLensSingleClick(View view);

        boolean onFocalSwitchClick(View view);

        /**
         * Receives the Integer stored under the mode indicator's R.id.mode_id tag.
         */
        void onModeIndicatorClick(int modeId);

        int getCameraId();

        /**
         * Called on every progress change of either slider with its zoom ratio.
         */
        void setZoomRatio(float zoomRatio);

        /**
         * Receives the confirm layout's String tag; returning true makes the confirmation tip
         * hide.
         */
        boolean onModeSwitchConfirmClick(String value);
    }

    /**
     * Views are looked up and click handlers wired first, then the handler and sliders, and
     * initAnimation runs last because each ObjectAnimator is bound to the view instance it is
     * given.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        mTipsContainer = findViewById(R.id.tips_container);
        mTipsRotateContainer = findViewById(R.id.tips_rotate_contain);

        mTipLayout = findViewById(R.id.short_term_tip_layout);
        mTipInfo = findViewById(R.id.tip_msg);

        mAlwaysShowTipInfo = findViewById(R.id.tip_msg_show_always);
        mAlwaysShowParent = findViewById(R.id.tip_msg_show_always_parent);

        mSecondaryAlwaysShowTipInfo = findViewById(R.id.tip_msg_secondary_show_always);
        mSecondaryAlwaysShowParent = findViewById(R.id.tip_msg_secondary_show_always_parent);

        mModeCaptureTipsHint = findViewById(R.id.mode_capture_tips_hint);
        mModeCaptureTipsParent = findViewById(R.id.mode_capture_tips_hint_parent);

        mModeSwitchConfirmLayout = findViewById(R.id.mode_switch_confirm_layout);
        mPendingModeIcon = findViewById(R.id.pending_mode_icon);
        mPendingModeConfirmTv = findViewById(R.id.pending_mode_confirm_tv);
        mWideTipsLayout = findViewById(R.id.wide_text_layout);

        // Debounced through Utils.isFastClick. The host is called only when a String tag is
        // present, which showSubModeSwitchConfirmTip sets and handleFacePlusAiScene clears, and
        // the tip hides only if the host returns true; the analytics flag is set on every click
        // that passes debouncing, even with no tag.
        mModeSwitchConfirmLayout.setOnClickListener(v -> {
            if (Utils.isFastClick(this)) {
                return;
            }

            // Continue to switch to the new submode
            if (mOnTipClickListener != null && v.getTag() != null) {
                if (mOnTipClickListener.onModeSwitchConfirmClick((String) v.getTag())) {
                    hideSubmodeSwitchConfirmTip();
                }
            }
            AnalyticsManager.getInstance().setFromAsd(true);
        });

        mModeIndicatorLayout = findViewById(R.id.mode_indicator_layout);
        mModeIndicatorIcon = findViewById(R.id.mode_indicator_icon);
        mModeIndicatorTv = findViewById(R.id.mode_indicator_tv);

        // Debounced like the confirm layout; nothing is forwarded when no listener is set or the
        // mode id tag is missing.
        mModeIndicatorLayout.setOnClickListener(v -> {
            if (Utils.isFastClick(this)) {
                return;
            }

            // Continue to switch to the new mode
            if (mOnTipClickListener != null) {
                Object tag = mModeIndicatorLayout.getTag(R.id.mode_id);
                if (tag != null) {
                    mOnTipClickListener.onModeIndicatorClick((Integer) tag);
                }
            }
        });

        mQrCodeTipsLayout = findViewById(R.id.qr_code_tips_layout);
        mQrCodeTipsIcon = findViewById(R.id.qr_code_tips_icon);
        mQrCodeTipsTextView = findViewById(R.id.qr_code_tips_tv);
        // Records the dismissal in mIsQrCodeDetectedClosed, readable through
        // isQrCodeDetectedClosed, then hides the tip without animation.
        mQrCodeTipsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isFastClick(ReuseTipFrameLayoutWrapper.this)) {
                    return;
                }
                mIsQrCodeDetectedClosed = true;
                showQrCodeTips(false);
            }
        });
        mCountDownCancelView = findViewById(R.id.count_down_cancel_view);
        mFilterToastView = findViewById(R.id.filter_name_toast);

        // Must run before any slider or handler use, since showZoomSlider and hideZoomSlider use
        // mMainHandler without a null check.
        InitNewZoomUI();

        initAnimation();
    }

    /**
     * Creates the hide-timer handler, finds the zoom layout and both sliders, and attaches the
     * scroll listeners that forward zoom ratios to the host.
     */
    private void InitNewZoomUI() {
        mMainHandler = new MainHandler(Looper.getMainLooper());
        zoomLayout = findViewById(R.id.zoom_layout);
        mMultiCamSlider = findViewById(R.id.multi_cam_slider_view);
        mSingleCamSlider = findViewById(R.id.single_cam_slider_view);
        mSingleCamSlider.setScrollListener(mSingleSliderScrollListener);
        mMultiCamSlider.setScrollListener(mMultiSliderScrollListener);
    }

    /**
     * Builds paired fade-in (alpha 0 to 1) and fade-out (alpha 1 to 0) animators for the short
     * tip, both long-term slots, the wide tip and the mode-capture hint, each 300 ms. Because both
     * end values are fixed, a fade always starts from its full start value, e.g. a fade-out cut
     * into a half-finished fade-in jumps to alpha 1 first.
     */
    private void initAnimation() {
        mShortTermShowAnimator = ObjectAnimator.ofFloat(mTipLayout, "alpha", 0.0f, 1.0f);
        mShortTermShowAnimator.setDuration(TOAST_ANIMATION_DURATION);
        mShortTermHideAnimator = ObjectAnimator.ofFloat(mTipLayout, "alpha", 1.0f, 0.0f);
        mShortTermHideAnimator.setDuration(TOAST_ANIMATION_DURATION);
        mAlwaysTipShowAnimator = ObjectAnimator.ofFloat(mAlwaysShowParent, "alpha", 0.0f, 1.0f);
        mAlwaysTipShowAnimator.setDuration(TOAST_ANIMATION_DURATION);
        mAlwaysTipHideAnimator = ObjectAnimator.ofFloat(mAlwaysShowParent, "alpha", 1.0f, 0.0f);
        mAlwaysTipHideAnimator.setDuration(TOAST_ANIMATION_DURATION);
        mSecondaryAlwaysTipShowAnimator = ObjectAnimator.ofFloat(mSecondaryAlwaysShowParent, "alpha", 0.0f, 1.0f);
        mSecondaryAlwaysTipShowAnimator.setDuration(TOAST_ANIMATION_DURATION);
        mSecondaryAlwaysTipHideAnimator = ObjectAnimator.ofFloat(mSecondaryAlwaysShowParent, "alpha", 1.0f, 0.0f);
        mSecondaryAlwaysTipHideAnimator.setDuration(TOAST_ANIMATION_DURATION);
        mWideTipsShowAnimator = ObjectAnimator.ofFloat(mWideTipsLayout, "alpha", 0.0f, 1.0f);
        mWideTipsShowAnimator.setDuration(TOAST_ANIMATION_DURATION);
        mWideTipsHideAnimator = ObjectAnimator.ofFloat(mWideTipsLayout, "alpha", 1.0f, 0.0f);
        mWideTipsHideAnimator.setDuration(TOAST_ANIMATION_DURATION);

        mModeCaptureTipsShowAnimator = ObjectAnimator.ofFloat(mModeCaptureTipsParent, "alpha", 0.0f, 1.0f);
        mModeCaptureTipsShowAnimator.setDuration(TOAST_ANIMATION_DURATION);
        mModeCaptureTipsHideAnimator = ObjectAnimator.ofFloat(mModeCaptureTipsParent, "alpha", 1.0f, 0.0f);
        mModeCaptureTipsHideAnimator.setDuration(TOAST_ANIMATION_DURATION);
    }

    // text of the mode indicator
    public void setIndicatorText(String text) {
        mModeIndicatorTv.setText(text);
    }

    public boolean isModeIndicatorShow() {
        return mModeIndicatorLayout != null && mModeIndicatorLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Toggles visibility without animation; hiding returns early when the tip is already not
     * visible, so repeated hides do nothing.
     */
    public void showQrCodeTips(boolean visible) {
        if (visible) {
            mQrCodeTipsLayout.setVisibility(View.VISIBLE);
        } else {
            if (mQrCodeTipsLayout.getVisibility() != View.VISIBLE) {
                return;
            }
            mQrCodeTipsLayout.setVisibility(View.GONE);
        }
    }

    /*
     * Damping factor applied to the vertical scroll position before it reaches the slider.
     */
    private static final float PENALITY_PARAM = 0.5F;

    /**
     * Scales only y, e.g. y = 800 becomes 400, leaving x and both distances unchanged. The event
     * goes to the single-camera slider if visible, else to the multi-camera slider, and false is
     * returned when neither is visible.
     */
    public boolean onScroll(float x, float y, float distanceX, float distanceY) {

        y = y * PENALITY_PARAM;

        if (mSingleCamSlider != null && mSingleCamSlider.getVisibility() == View.VISIBLE) {
            return mSingleCamSlider.onScroll(x, y, distanceX, distanceY);
        }
        if (mMultiCamSlider != null && mMultiCamSlider.getVisibility() == View.VISIBLE) {
            return mMultiCamSlider.onScroll(x, y, distanceX, distanceY);
        }

        return false;
    }

    /**
     * True only when the camera's facing has more than one camera, e.g. a back camera on a device
     * with several back cameras; a front camera on a device with one front camera gives false.
     */
    private static boolean isNeedShow(int cameraId) {
        boolean isNeedShow =
                (com.taltato.common.setting.Utils.isBackCamera(cameraId)
                        && com.taltato.common.setting.Utils.hasMultiBackCamera()) ||
                        (com.taltato.common.setting.Utils.isFrontCamera(cameraId)
                                && com.taltato.common.setting.Utils.hasMultiFrontCamera());
        return isNeedShow;
    }

    /**
     * Does nothing when focal switching is unsupported, leaving mFocalSwitchView null. Both
     * branches use the two-argument ResourcePair, so the wrapper drives an ImageView found under
     * R.id.lens_switch_view in the given layout, with drawable index 0 for X1 and 1 for X2; only
     * the drawable pair depends on whether there are several back cameras.
     */
    public void createFocalSwitchView(View layout) {
        if (com.taltato.common.setting.Utils.isSupportFocalSwitch()) {
            if (com.taltato.common.setting.Utils.hasMultiBackCamera()) {
                mFocalSwitchView = new WrapFocalSwitchView(layout, new ResourcePair(R.id.lens_switch_view,
                        new int[]{R.drawable.back_telephoto_lens, R.drawable.back_wideangle_lens}));
            } else {
                mFocalSwitchView = new WrapFocalSwitchView(layout, new ResourcePair(R.id.lens_switch_view,
                        new int[]{R.drawable.lens_range_noraml, R.drawable.lens_range_wide_angle}));
            }
        }
    }

    /**
     * Hiding this layout also stops showWideTip from showing the lens-angle tip.
     */
    public void setZoomLensParentVisibility(boolean isVisible) {
        if (!isVisible) {
            zoomLayout.setVisibility(View.GONE);
        } else {
            zoomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the view only if requested and isNeedShow allows it for this camera, and the wrapper
     * applies the visibility to the delegate's parent too. When shown, the first back or first
     * front camera gets the X1 label and any other camera X2, e.g. a second back camera id selects
     * the index 1 drawable.
     */
    public void setFocalSwitchViewVisibility(int cameraId, boolean isVisible) {
        if (mFocalSwitchView == null) {
            return;
        }
        boolean isNeedShow = isNeedShow(cameraId);
        boolean visible = isNeedShow && isVisible;
        mFocalSwitchView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            if (cameraId != com.taltato.common.setting.Utils.getFirstBackCameraId()
                    && cameraId != com.taltato.common.setting.Utils.getFirstFrontCameraId()) {
                mFocalSwitchView.refresh("X2");
            } else {
                mFocalSwitchView.refresh("X1");
            }
        }
    }

    /**
     * update new zoom lens ui status
     **/
    public void setZoomLensSliderVisibility(boolean visible) {
        // Showing uses mStyle from the last setZoomUiStyle call and restarts the 5000 ms auto-hide
        // timer; hiding hides both sliders and drops the pending timer.
        if (!visible) {
            hideZoomSlider();
        } else {
            showZoomSlider(mStyle);
        }
    }

    /**
     * Does nothing without the toast view; visibility is changed only when it differs, while the
     * text is set on every call, including a hide.
     */
    public void handleFilterToastStatus(boolean isShown, String filterName) {
        if (mFilterToastView == null) {
            return;
        }
        int newVisibility = isShown ? View.VISIBLE : View.GONE;
        int curVisibility = mFilterToastView.getVisibility();
        if (curVisibility != newVisibility) {
            mFilterToastView.setVisibility(newVisibility);
        }
        mFilterToastView.setText(filterName);
    }

    /**
     * Chooses MULTI_CAM only when both the camera id and the module support lens switching, and
     * caches the result in mStyle for later slider and wide-tip calls. In single style the
     * lens-switch view is hidden if it was ever inflated; in multi style it is inflated on first
     * use and shown.
     */
    public void setZoomUiStyle(int cameraId, int moduleIndex, boolean needInitAction) {

        boolean curCamSupport = com.taltato.common.setting.Utils.isCameraIdSupportLensSwitch(cameraId);
        boolean modeSupport = com.taltato.common.setting.Utils.isModeSupportLensSwitch(moduleIndex);

        boolean isCurrentWideAngleCamera = com.taltato.common.setting.Utils.isWideAngleCam(cameraId);
        int zoomStyle = (curCamSupport && modeSupport) ? MULTI_CAM : SINGLE_CAM;
        mStyle = zoomStyle;
        if (zoomStyle == SINGLE_CAM) {
            if (mLensSwitchView != null) {
                mLensSwitchView.setVisibility(View.GONE);
            }
        } else {
            initLensSwitchViewIfNull();
            // Stops any icon animation left from an earlier call before progress and speed are
            // set.
            multiCamZoomIcon.cancelAnimation();
            // With needInitAction the icon animates: a non-wide camera plays backwards from
            // progress 1 to 0, a wide camera forwards from 0 to 1. Without it the icon jumps to
            // the end state, 1 for wide and 0 otherwise, so both paths finish at the same frame.
            if (needInitAction) {
                if (!isCurrentWideAngleCamera) {
                    multiCamZoomIcon.setProgress(1f);
                    multiCamZoomIcon.setSpeed(-1f);
                    multiCamZoomIcon.playAnimation();
                } else {
                    multiCamZoomIcon.setProgress(0f);
                    multiCamZoomIcon.setSpeed(1f);
                    multiCamZoomIcon.playAnimation();
                }
            } else {
                multiCamZoomIcon.setProgress(isCurrentWideAngleCamera ? 1f : 0f);
            }
            if (mLensSwitchView != null) {
                mLensSwitchView.setVisibility(View.VISIBLE);
            }
        }
        // Runs in either style, so the multi-camera slider always knows the current wide-angle
        // state.
        mMultiCamSlider.setWideAngleCam(isCurrentWideAngleCamera);
    }

    /**
     * Uses the cached mStyle, so it shows the style chosen by the last setZoomUiStyle call.
     */
    public void showZoomSlider() {
        showZoomSlider(mStyle);
    }

    /**
     * @param style 0:single cam; 1:multi cams;
     */
    private void showZoomSlider(int style) {
        // Removing first means each show restarts a full 5000 ms countdown from now instead of
        // keeping an earlier, shorter one.
        mMainHandler.removeMessages(MainHandler.MSG_HIDE_SLIDER);
        mMainHandler.sendEmptyMessageDelayed(MainHandler.MSG_HIDE_SLIDER, MainHandler.SLIDER_HIDE_DELAY);
        // Only SINGLE_CAM picks the single slider; any other value, including the initial -1,
        // shows the multi-camera slider. The unused slider becomes INVISIBLE here, whereas
        // hideZoomSlider makes both GONE.
        if (style == SINGLE_CAM) {
            mSingleCamSlider.setVisibility(View.VISIBLE);
            mMultiCamSlider.setVisibility(View.INVISIBLE);
        } else {
            mSingleCamSlider.setVisibility(View.INVISIBLE);
            mMultiCamSlider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts one interface over either a TextView (focal type) or an ImageView (lens type); the
     * ResourcePair type decides which lookup runs, and getDelegateView returns whichever was set.
     */
    private class WrapFocalSwitchView {
        private TextView delegateFocalView;
        private ImageView delegateLensView;
        private ResourcePair rPair;

        WrapFocalSwitchView(View layout, ResourcePair resourcePair) {
            if (resourcePair != null && resourcePair.rType == ResourcePair.FOCAL) {
                delegateFocalView = layout.findViewById(resourcePair.rLayoutId);
            }
            if (resourcePair != null && resourcePair.rType == ResourcePair.LENS) {
                delegateLensView = layout.findViewById(resourcePair.rLayoutId);
            }
            this.rPair = resourcePair;
        }


        /**
         * A text delegate shows the label as given; an image delegate maps X1 to resource index 0
         * and X2 to index 1 and ignores any other label.
         */
        private void refresh(String content) {
            if (delegateFocalView != null) {
                delegateFocalView.setText(content);
            } else if (delegateLensView != null) {
                if ("X1".equals(content)) {
                    delegateLensView.setImageResource(rPair.getResId(0));
                } else if ("X2".equals(content)) {
                    delegateLensView.setImageResource(rPair.getResId(1));
                }
            }
        }

        public void setTag(String tag) {
            getDelegateView().setTag(tag);
        }

        public int getVisibility() {
            return getDelegateView().getVisibility();
        }

        public void setEnabled(boolean enabled) {
            getDelegateView().setEnabled(enabled);
        }

        /**
         * Applies the visibility to the delegate and to its parent view, so hiding also hides the
         * surrounding container.
         */
        public void setVisibility(int visibility) {
            getDelegateView().setVisibility(visibility);
            ((View) getDelegateView().getParent()).setVisibility(visibility);
        }

        public void setOnClickListener(OnClickListener onClickListener) {
            getDelegateView().setOnClickListener(onClickListener);
        }

        public View getDelegateView() {
            return delegateFocalView == null ? delegateLensView : delegateFocalView;
        }
    }


    /**
     * binding res pairs for Zoom ui and Lens Range ui.
     */
    private class ResourcePair {
        /**
         * The one-argument constructor keeps the default FOCAL type with no resource ids; the
         * two-argument one switches to LENS.
         */
        static final int FOCAL = 1;
        static final int LENS = 2;
        int rLayoutId;
        int[] rResIds = null;
        int rType = FOCAL;

        public ResourcePair(int layoutId) {
            this.rLayoutId = layoutId;
        }

        public ResourcePair(int layoutId, int[] resIds) {
            this.rType = LENS;
            this.rLayoutId = layoutId;
            this.rResIds = resIds;
        }

        /**
         * Returns -1 when no ids were given or the index is past the end, e.g. index 2 on a
         * two-element array.
         */
        public int getResId(int index) {
            return rResIds != null && index < rResIds.length ? rResIds[index] : -1;
        }
    }

    /**
     * Shows the lens angle tip while the multi-cam zoom layout is visible.
     */
    public void showWideTip(int orientation) {
        // Does nothing unless the zoom layout is visible and the style is MULTI_CAM. Each call
        // restarts the 3000 ms timeout that notifies the wide-tip listener.
        if (zoomLayout.getVisibility() == View.VISIBLE && mStyle == MULTI_CAM) {

            removeCallbacks(mWideTipMessageDisappearRunnable);
            postDelayed(mWideTipMessageDisappearRunnable, 3000);
            // Ending a running fade-out fires its end listener, which sets the tip GONE, so the
            // check below then fades it back in.
            if (mWideTipsHideAnimator.isRunning()) {
                mWideTipsHideAnimator.end();
            }
            // An already visible tip keeps its current orientation; the given orientation is
            // applied only when the tip is newly shown.
            if (mWideTipsLayout.getVisibility() != View.VISIBLE) {
                mWideTipsLayout.setOrientation(orientation);
                mWideTipsLayout.setVisibility(View.VISIBLE);
                mWideTipsShowAnimator.start();
            }
        }
    }

    /**
     * Returns early if the tip is hidden or already fading out, which also keeps a second one-shot
     * listener from being attached. A running fade-in is ended first, and the timeout is cancelled
     * so the listener is not notified after this hide.
     */
    public void hideWideTip(boolean immediate) {
        LogUtil.d(TAG, "hideWideTip: " + immediate);
        if (mWideTipsLayout.getVisibility() != View.VISIBLE
                || mWideTipsHideAnimator.isRunning()) {
            return;
        }
        if (mWideTipsShowAnimator.isRunning()) {
            mWideTipsShowAnimator.end();
        }
        removeCallbacks(mWideTipMessageDisappearRunnable);

        // With immediate the view goes GONE at once; otherwise the one-shot listener sets GONE
        // when the 300 ms fade ends.
        if (immediate) {
            // hide without animation
            mWideTipsLayout.setVisibility(View.GONE);
        } else {
            mWideTipsHideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    mWideTipsLayout.setVisibility(View.GONE);
                    mWideTipsHideAnimator.removeListener(this);
                }
            });
            mWideTipsHideAnimator.start();
        }
    }

    /**
     * Runs 3000 ms after the last showWideTip; it only notifies the listener and does not hide the
     * tip.
     */
    private final Runnable mWideTipMessageDisappearRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOnWideTipsMessageDisappearListener != null) {
                mOnWideTipsMessageDisappearListener.onWideTipsMessageDisappear();
            }
        }
    };

    /**
     * Shows a long term message; a different message is shown as the secondary tip.
     */
    public void showLongTermMessageTip(String message) {
        LogUtil.i(TAG, "showLongTermMessageTip: " + message);
        // Cancelling a running fade-out also runs its end listener, which sets the parent GONE, so
        // the cancel must come before setVisibility for VISIBLE to win.
        if (!mIsShowingLongTermMsgTip) {
            // The 1st tip is not being displayed currently, display it now
            mAlwaysTipHideAnimator.cancel();
            mAlwaysShowTipInfo.setText(message);
            mAlwaysShowParent.setVisibility(View.VISIBLE);
            mAlwaysTipShowAnimator.start();
            mIsShowingLongTermMsgTip = true;
        } else if ((message != null) && (!message.equals(mAlwaysShowTipInfo.getText().toString()))) {
            // The 1st tip is being displayed already, display the secondary tip too.
            mSecondaryAlwaysTipHideAnimator.cancel();
            // The second slot takes any non-null message that differs from the first slot's text,
            // replacing whatever it showed; a null message or one equal to the first slot is
            // ignored while the first slot is occupied.
            mSecondaryAlwaysShowTipInfo.setText(message);
            mSecondaryAlwaysShowParent.setVisibility(View.VISIBLE);
            mSecondaryAlwaysTipShowAnimator.start();
            mIsShowingSecondaryLongTermMsgTip = true;
        }
    }

    /**
     * Still true while the tip fades out, since the layout goes GONE only when the hide animation
     * ends.
     */
    public boolean shortMsgTipShowing() {
        return mTipLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * The text is replaced even when a tip is already showing. The disappear callback is
     * rescheduled from now only when delayMillis is positive; zero or negative leaves no callback
     * pending.
     */
    public void showShortTermMessageTip(String message,
            int drawable, int delayMillis) {
        Resources res = getResources();

        mTipInfo.setText(message);
        // Ensure callback only executed once
        removeCallbacks(mShortTermMessageDisappearRunnable);
        if (delayMillis > 0) {
            postDelayed(mShortTermMessageDisappearRunnable, delayMillis);
        }

        // Ending a running fade-out triggers its end listener, which sets the layout GONE, so the
        // check below fades it back in instead of letting it vanish with the new text.
        if (mShortTermHideAnimator.isRunning()) {
            mShortTermHideAnimator.end();
        }
        if (mTipLayout.getVisibility() != View.VISIBLE) {
            mTipLayout.setVisibility(View.VISIBLE);
            mShortTermShowAnimator.start();
        }
    }

    /**
     * Returns null when the views are missing or the tip is not visible, but returns the text
     * during a fade-out.
     */
    public String getCurrentShortShowingText() {
        if (mTipLayout != null && mTipInfo != null && mTipLayout.getVisibility() == View.VISIBLE) {
            return mTipInfo.getText().toString();
        }
        return null;
    }

    /**
     * Reschedules only the callback, not the tip; e.g. 2000 notifies the listener two seconds from
     * now, and 0 just cancels the pending callback.
     */
    public void updateShortTermAutoDisappearTime(int delayMillis) {
        removeCallbacks(mShortTermMessageDisappearRunnable);
        if (delayMillis > 0) {
            postDelayed(mShortTermMessageDisappearRunnable, delayMillis);
        }
    }

    /**
     * hideShortTermMessageTip with anim
     */
    public void hideShortTermMessageTip() {
        // Ending a running fade-in puts alpha at 1, so the fade-out starts from full opacity.
        if (mShortTermShowAnimator.isRunning()) {
            mShortTermShowAnimator.end();
        }
        removeCallbacks(mShortTermMessageDisappearRunnable);
        // Skipped when the tip is already hidden or fading out, so at most one one-shot listener
        // is attached at a time.
        if (mTipLayout.getVisibility() == View.VISIBLE && !mShortTermHideAnimator.isRunning()) {
            mShortTermHideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    mTipLayout.setVisibility(View.GONE);
                    mShortTermHideAnimator.removeListener(this);
                }
            });
            mShortTermHideAnimator.start();
        }
    }

    /**
     * Sets GONE at once without fading and cancels the pending callback, so the disappear listener
     * is not notified for this tip.
     */
    public void hideShortTipsImmediately() {
        if (mShortTermShowAnimator.isRunning()) {
            mShortTermShowAnimator.end();
        }
        removeCallbacks(mShortTermMessageDisappearRunnable);
        mTipLayout.setVisibility(View.GONE);
    }

    /**
     * A null message clears both slots; otherwise each slot is cleared only if its text equals the
     * message. With first 'A' and second 'B', hiding 'B' fades out only the second slot. Clearing
     * the first slot never moves the second message into it.
     */
    public void hideLongTermMessageTip(String message) {
        LogUtil.i(TAG, "hideLongTermMessageTip: " + message);
        // We can remove the first message, or the second message.
        if (mIsShowingLongTermMsgTip && ((message == null) || message.equals(mAlwaysShowTipInfo.getText().toString()))) {

            // A fade-in cut short here leaves alpha partway, and the fade-out below starts again
            // from 1.
            mAlwaysTipShowAnimator.cancel();
            mAlwaysTipHideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    mAlwaysShowParent.setVisibility(View.GONE);
                    mAlwaysTipHideAnimator.removeListener(this);
                }
            });
            mAlwaysTipHideAnimator.start();
            // Cleared before the fade ends, so a show during the fade-out reuses this slot and
            // cancels the fade-out.
            mIsShowingLongTermMsgTip = false;
        }

        if (mIsShowingSecondaryLongTermMsgTip
                && ((message == null) || message.equals(mSecondaryAlwaysShowTipInfo.getText().toString()))) {
            mSecondaryAlwaysTipShowAnimator.cancel();
            mSecondaryAlwaysTipHideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    mSecondaryAlwaysShowParent.setVisibility(View.GONE);
                    mSecondaryAlwaysTipHideAnimator.removeListener(this);
                }
            });
            mSecondaryAlwaysTipHideAnimator.start();
            mIsShowingSecondaryLongTermMsgTip = false;
        }
    }

    /**
     * Shows the hint while the centre menu is hidden and hides it while the menu is shown, without
     * animation. Visibility changes only when it currently equals show, e.g. show=true with the
     * hint VISIBLE makes it GONE.
     */
    public void handleCameraCenterMenuUIVisibilityChange(boolean show) {
        if (mModeCaptureTipsParent != null) {
            if ((mModeCaptureTipsParent.getVisibility() == VISIBLE) == show) {
                mModeCaptureTipsParent.setVisibility(!show ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Cancelling a running fade-out runs its end listener, which sets the parent GONE, so the
     * check below then fades it back in with the new text.
     */
    public void showModeCaptureTips(String msg) {
        mModeCaptureTipsHideAnimator.cancel();
        mModeCaptureTipsHint.setText(msg);

        if (mModeCaptureTipsParent.getVisibility() != View.VISIBLE) {
            mModeCaptureTipsHint.setText(msg);
            mModeCaptureTipsParent.setVisibility(View.VISIBLE);
            mModeCaptureTipsShowAnimator.start();
        }
    }

    /**
     * The keep-steady hint is a format string whose argument is filled with another string
     * resource; any other id is set directly as text.
     */
    public void showModeCaptureTips(int messageId) {
        mModeCaptureTipsHideAnimator.cancel();
        if (messageId == R.string.capture_keep_steady_hint) {
            Resources res = getResources();
            String str = res.getString(R.string.pref_camera_save_pos_entry_p);
            mModeCaptureTipsHint.setText(res.getString(messageId, str));
        } else {
            mModeCaptureTipsHint.setText(messageId);
        }

        if (mModeCaptureTipsParent.getVisibility() != View.VISIBLE) {
            mModeCaptureTipsParent.setVisibility(View.VISIBLE);
            mModeCaptureTipsShowAnimator.start();
        }
    }

    /**
     * A running fade-in is cancelled and the fade-out restarts from alpha 1. Returns early if the
     * hint is already hidden or fading out.
     */
    public void hideModeCaptureTips() {
        mModeCaptureTipsShowAnimator.cancel();
        if (mModeCaptureTipsParent.getVisibility() != View.VISIBLE || mModeCaptureTipsHideAnimator.isRunning()) {
            return;
        }

        mModeCaptureTipsHideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                mModeCaptureTipsParent.setVisibility(View.GONE);
                mModeCaptureTipsHideAnimator.removeListener(this);
            }
        });
        mModeCaptureTipsHideAnimator.start();
    }

    public void showModeIndicator(boolean isNeedShown) {
    }

    public void showModeIndicator(int resId, String cameraAlias, int modeResId, String modeAlias) {
    }


    /**
     * Under the module key only scene value 12 leads to a confirmation tip, passed on as the
     * submode id; other values under that key do nothing. Any other key looks the scene value up
     * in the icon and text maps, and SparseIntArray.get returns 0 for unknown values, so unknown
     * scenes show nothing.
     */
    public void handleFacePlusAiScene(String sceneKey, int sceneValue, String asdText) {
        if (LogUtil.sEnableLog) {
            LogUtil.d(TAG, "showAsdTip scene = " + sceneValue + "   key= " + sceneKey + "   value= " + asdText);
        }
        // A submode switch is suggested
        if ("pref_camera_module_key".equals(sceneKey)) {
            if (12 == sceneValue) {
                showSubModeSwitchConfirmTip(asdText, sceneValue);
            }
        } else {
            // Build the arrays on first use
            if (mAiIconArray == null || mAiTextArray == null) {
                buildAiResArray(getContext());
            }
            int textRes = mAiTextArray.get(sceneValue);
            int iconRes = mAiIconArray.get(sceneValue);
            if (iconRes > 0 && textRes > 0) {
                // Clearing the tag makes a tap on this prompt skip onModeSwitchConfirmClick and
                // only set the analytics flag.
                mModeSwitchConfirmLayout.setTag(null);
                mModeSwitchConfirmLayout.setVisibility(View.VISIBLE);
                mPendingModeIcon.setImageResource(iconRes);
                mPendingModeConfirmTv.setText(textRes);
            }
        }
    }

    /**
     * Build the scene icons ids and texts arrays, using TypedArrays
     *
     * @param context The context, used to access the resources
     */
    public void buildAiResArray(Context context) {

        // Load the conversion values
        final int[] aiIdsConversion = context.getResources().getIntArray(R.array.camera_faceplus_asd_scene);

        // Load the scene icons ids
        final TypedArray aiIconsIdsArray = context.getResources().obtainTypedArray(R.array.camera_faceplus_asd_icons);

        // Load the scene texts resources ids
        final TypedArray aiTextsIdsArray = context.getResources().obtainTypedArray(R.array.camera_faceplus_asd_text);

        // Initialize the arrays with the number of scenes
        final int faceplusSupportedModesCount = aiIdsConversion.length;
        final SparseIntArray scenesIcons = new SparseIntArray(faceplusSupportedModesCount);
        final SparseIntArray scenesTexts = new SparseIntArray(faceplusSupportedModesCount);

        for (int i = 0; i < faceplusSupportedModesCount; i++) {
            int sceneKey = aiIdsConversion[i];    // Fetch the scene key
            scenesIcons.append(sceneKey, aiIconsIdsArray.getResourceId(i, 0));    // Add the icon id
            scenesTexts.append(sceneKey, aiTextsIdsArray.getResourceId(i, 0));    // Add the text id
        }

        // Store the arrays
        mAiIconArray = scenesIcons;
        mAiTextArray = scenesTexts;

        aiIconsIdsArray.recycle();
        aiTextsIdsArray.recycle();
    }

    /**
     * Show a tip asking the user to confirm switching to the given submode
     */
    public void showSubModeSwitchConfirmTip(String extraData, int submodeId) {
        // The confirm_mode_tip string is a format with one placeholder filled by the submode's
        // name. Only submode ids 10, 9, 12 and 4 have an icon; any other id leaves resId at -1 and
        // the prompt is not shown. When shown, extraData becomes the tag that the click handler
        // passes to onModeSwitchConfirmClick.
        LogUtil.i(TAG, "showSubModeSwitchConfirmTip: value = " + extraData + ", mode = " + submodeId);
        Resources res = getResources();
        final String modeName = res.getString(Utils.getSubModeName(submodeId));
        String modeBase = res.getString(R.string.confirm_mode_tip);

        String message = String.format(modeBase, modeName); // fill the mode name into the tip

        int resId = -1;
        switch (submodeId) {
            case 10:
                resId = R.drawable.switch_bokeh;
                break;

            case 9:
                resId = R.drawable.switch_portrait;
                break;

            case 12:
                resId = R.drawable.ic_super_macro_normal;
                break;

            case 4:
                resId = R.drawable.switch_night;
                break;
        }


        if (resId > 0) {
            mModeSwitchConfirmLayout.setVisibility(View.VISIBLE);
            mModeSwitchConfirmLayout.setTag(extraData);
            mPendingModeIcon.setImageResource(resId);
            mPendingModeConfirmTv.setText(message);
        }
    }

    /**
     * For an available scene index it shows the tips container and makes the short tip visible
     * with icon padding and the scene text, bypassing the animators and the disappear callback. An
     * unavailable index fades the short tip out through hideShortTermMessageTip.
     */
    public void showSprdAsdTip(int sceneIndex) {
        if (AsdHelper.isAvailable(sceneIndex)) {
            showTips(true);
            // An earlier fade-out leaves alpha at 0, so without this the tip would be VISIBLE but
            // unseen.
            mTipLayout.setAlpha(1f);
            Resources res = getResources();
            int paddingStart = res.getDimensionPixelSize(R.dimen.tip_with_icon_padding_start);
            int paddingTop = res.getDimensionPixelSize(R.dimen.tip_icon_padding_top);
            int paddingEnd = res.getDimensionPixelSize(R.dimen.tip_with_icon_padding_end);
            int paddingBottom = res.getDimensionPixelSize(R.dimen.tip_icon_padding_bottom);
            mTipLayout.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
            mTipInfo.setText(AsdHelper.getAiSceneTextByIndex(getContext(), sceneIndex));
            mTipLayout.setVisibility(View.VISIBLE);
        } else {
            LogUtil.i(TAG, "clean asdtip  mode = " + sceneIndex);
            hideShortTermMessageTip();
        }
    }

    /**
     * Hide the tip asking to confirm the switching of the Submode
     */
    public void hideSubmodeSwitchConfirmTip() {
        // Hides without animation and leaves the tag in place until the next show or scene call
        // replaces it.
        mModeSwitchConfirmLayout.setVisibility(View.GONE);
    }


    /**
     * Show cancel Self-timer view
     */
    public void showCancelView(OnClickListener listener) {
        // Does nothing when the view is missing; otherwise the click listener is replaced on each
        // call.
        if (mCountDownCancelView != null) {
            mCountDownCancelView.setVisibility(View.VISIBLE);
            mCountDownCancelView.setOnClickListener(listener);
        }
    }

    /**
     * Hide cancel Self-timer view
     */
    public void hideCancelView() {
        if (mCountDownCancelView != null) {
            mCountDownCancelView.setVisibility(View.GONE);
        }
    }

    public boolean isCancelViewShow() {
        return mCountDownCancelView != null && mCountDownCancelView.getVisibility() == View.VISIBLE;
    }

    /**
     * Toggles the tips container as a whole; the children's own visibility is left unchanged.
     */
    public void showTips(boolean toShow) {
        mTipsContainer.setVisibility(toShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Cancels the pending auto-hide, so the sliders stay up until a later show or
     * sendHideSliderDelayedMessage schedules it again.
     */
    public void removeHideSliderDelayedMessage() {
        mMainHandler.removeMessages(MainHandler.MSG_HIDE_SLIDER);
    }

    /**
     * Adds a hide 5000 ms from now without removing an earlier one, so an older pending message
     * still hides the sliders at its own time.
     */
    public void sendHideSliderDelayedMessage() {
        mMainHandler.sendEmptyMessageDelayed(MainHandler.MSG_HIDE_SLIDER, MainHandler.SLIDER_HIDE_DELAY);
    }

    /**
     * Only when a slider is already visible does it restart the 5000 ms countdown, so the
     * countdown begins from the first preview frame.
     */
    public void onFirstPreviewArrived() {
        boolean needHideSliderLater = (mSingleCamSlider != null && mSingleCamSlider.getVisibility() == View.VISIBLE)
                || (mMultiCamSlider != null && mMultiCamSlider.getVisibility() == View.VISIBLE);
        if (!needHideSliderLater) {
            return;
        }

        mMainHandler.removeMessages(MainHandler.MSG_HIDE_SLIDER);
        mMainHandler.sendEmptyMessageDelayed(MainHandler.MSG_HIDE_SLIDER, MainHandler.SLIDER_HIDE_DELAY);
    }

    /**
     * Runs on the main looper, so hideZoomSlider changes views on the UI thread; messages other
     * than MSG_HIDE_SLIDER are logged and ignored.
     */
    public class MainHandler extends Handler {
        public static final int MSG_HIDE_SLIDER = 3;
        /**
         * Delay in milliseconds before the sliders hide after a show or restart.
         */
        public static final int SLIDER_HIDE_DELAY = 5000;

        MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "[handleMessage] msg.what = " + msg.what);
            switch (msg.what) {
                case MSG_HIDE_SLIDER:
                    hideZoomSlider();
                    break;
            }
        }
    }

    /**
     * Removes pending hide messages too, so no later timer fires again; both sliders go GONE
     * whichever was shown.
     */
    public void hideZoomSlider() {
        mMainHandler.removeMessages(MainHandler.MSG_HIDE_SLIDER);
        mSingleCamSlider.setVisibility(View.GONE);
        mMultiCamSlider.setVisibility(View.GONE);
    }

    /**
     * Only the single-camera slider is given the maximum zoom ratio.
     */
    public void onMaxZoomRatioInited(float maxZoomRatio) {
        mSingleCamSlider.onMaxZoomRatioInited(maxZoomRatio);
    }

    public SingleCamSlider getSingleCamSliderView() {
        return mSingleCamSlider;
    }

    /**
     * ViewStub.inflate replaces the stub in the hierarchy and works only once, so the null check
     * guards every later call. The click forwards to onZoomLensSwitchClick without the fast-click
     * check used by the other tips.
     */
    private void initLensSwitchViewIfNull() {
        if (mLensSwitchView == null) {
            ViewStub viewStub = findViewById(R.id.multi_cam_zoom_icon_view_stub);
            mLensSwitchView = viewStub.inflate();
            multiCamZoomIcon = mLensSwitchView.findViewById(R.id.multi_cam_zoom_icon);

            mLensSwitchView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnTipClickListener != null) {
                        mOnTipClickListener.onZoomLensSwitchClick(view);
                    }
                }
            });
        }
    }

    /**
     * Does nothing until the lens-switch view has been inflated by setZoomUiStyle in multi-camera
     * style.
     */
    public void setMultiCamIconContentDescription(String text) {
        if (multiCamZoomIcon != null) {
            multiCamZoomIcon.setContentDescription(text);
        }
    }

    /**
     * True after a tap on the QR tip until the host resets it through setIsQrCodeDetectedClosed.
     */
    public boolean isQrCodeDetectedClosed() {
        return mIsQrCodeDetectedClosed;
    }

    public void setIsQrCodeDetectedClosed(boolean isQrCodeDetectedClosed) {
        mIsQrCodeDetectedClosed = isQrCodeDetectedClosed;
    }
}
