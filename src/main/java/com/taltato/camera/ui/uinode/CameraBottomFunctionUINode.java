/*
 * Runs the camera screen's bottom strip, which holds a zoom indicator row, a pop-up zoom slider, a
 * front-camera crop toggle, a scene-detection (ASD) button, an auto-macro button, a panorama-night
 * switch and the bokeh layout. Zoom requests come from indicator taps, slider moves, scroll
 * gestures and animators, and they all pass through updateZoomValue. That method either sets the
 * ratio through the UI event proxy or asks the proxy to switch between the main and wide-angle
 * back cameras, and it stores a pending camera id when the switch cannot happen at once. Host
 * hooks such as onModeOpen, onSessionConfigured, onCameraIdChanged and video start/stop rebuild
 * the indicator values, zoom range and button states from preferences and ProductConfig flags. A
 * main-looper Handler runs the delayed slider and ASD hides, and the mode, zoom and keep-gone
 * fields are state that these paths share.
 */
package com.taltato.camera.ui.uinode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractUINode;
import com.taltato.camera.ui.commonui.BokehUILayout;
import com.taltato.camera.ui.commonui.RotateAnimLayout;
import com.taltato.camera.ui.commonui.RotateImageView;
import com.taltato.camera.ui.commonui.RotateTextView;
import com.taltato.camera.ui.commonui.ZoomIndicatorView;
import com.taltato.camera.ui.commonui.ZoomSliderView;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uipackage.CameraAnimationManager;
import com.taltato.camera.ui.utils.MathUtils;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.setting.CameraModeTag;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.AsdHelper;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CameraBottomFunctionUINode extends AbstractUINode {
    private static final String TAG = "CameraBottomFunctionUINode";
    /**
     * Delay in ms before the ASD button hides when no new scene is detected outside mode 0. It is
     * also the re-armed delay when a night type is deselected by a click while a hide was pending.
     */
    public static final int HIDE_ASD_AUTO_DELAY = 3000;
    /**
     * Shorter hide delay in ms, used for mode 0 auto results and when a night type is selected by
     * a click while a hide was pending.
     */
    private static final long HIDE_ASD_NIGHT_DELAY = 500;
    /**
     * Message code that makes mHandler animate the zoom slider away; it is re-armed with a 2000 ms
     * delay after each slider interaction.
     */
    private static final int sMSG_AUTO_HIDE = 10001;
    /**
     * Message code that makes mHandler reset the ASD type to AUTO and hide its button.
     */
    private static final int sMSG_HIDE_ASD_AUTO_TYPE = 10002;
    /**
     * Animator for back-camera indicator taps. It is kept so that onZoomRatioReset can cancel it
     * and onSessionConfigured can see whether it is still running.
     */
    private ValueAnimator mZoomAnimator;
    /**
     * Front crop animator; startFrontCamAnimator cancels a running one before it builds the next.
     */
    private ValueAnimator mFrontZoomAnimator;
    /**
     * Fade animator of the front indicator text. It is stored so that a later call or
     * cancelZoomIndicatorAnimator can cancel a fade that is still pending.
     */
    private ViewPropertyAnimator mAnimator;
    private ZoomIndicatorView mZoomIndicator;
    private RotateAnimLayout mFrontZoomIndicator;
    private ImageView mFrontZoomIndicatorImage;
    private TextView mFrontZoomIndicatorText;

    private ZoomSliderView mZoomSliderView;
    private RotateTextView mZoomSliderTextView;
    private RotateImageView mAsdResultBtn;
    private RotateImageView mAutoMacroResultBtn;
    private RotateImageView mPanoNightSwitchView;
    private RotateAnimLayout mZoomSlideTextViewWrapper;
    private View mBottomFunctionLayout;
    private View mFunctionBtnLayout;
    private View mSlideBarLayout;
    private BokehUILayout mBokehUILayout;
    private int mCurrentMode;
    private boolean mFirstInit = false;
    private boolean isUltraWideAngleLensSupport = true;
    /**
     * Zoom values in the same order as the indicator labels, rebuilt by setZoomIndicator.
     * updateZoomIndicatorText scans this list to pick which item to relabel.
     */
    private final List<Float> mZoomIndicatorValue = new ArrayList<>();
    /**
     * Camera id to write into pref_camera_id_key at the next preview update, or UNSUPPORTED when
     * no switch is pending.
     */
    private int mChangeCameraIdInIdle = UNSUPPORTED;
    /**
     * Set to true when updateZoomValue leaves the wide camera for zoom at or above 1, and to false
     * when it moves to the wide camera.
     */
    private boolean mNeedUpdateZoomWhenCameraOpen = false;
    /**
     * Back-camera zoom ratio last applied or requested. The value 1.0 is the default and 0.6
     * stands for the ultra-wide position.
     */
    private float mCurrentZoomValue = 1.0f;
    /**
     * Front-camera ratio, stored as 1 plus a crop ratio from ProductConfig.
     */
    private float mFrontZoomValue = 1.0f;
    /**
     * Slider travel for the normal zoom range, computed once from MAX_ZOOM and restored whenever
     * the default range is used again.
     */
    private float mZoomSliderMaxMoveOffset;
    private RotateImageView mDocScanSuccessBtn;
    private List<Integer> mZoomRatios = new ArrayList<>();
    /**
     * Scene type shown on the ASD button. AUTO means the button shows nothing, so any non-AUTO
     * detection counts as a change.
     */
    private AsdHelper.AsdSceneType mCurrentAsdType = AsdHelper.AsdSceneType.AUTO;
    /**
     * True between onVideoCaptureStart and onVideoCaptureStop, and cleared by onModeOpen. While it
     * is set, isSupportZoom limits zoom, indicator visibility is left alone and macro detections
     * are ignored.
     */
    private boolean mIsVideoRecording;
    /**
     * When true, isSupportZoom reports UNSUPPORTED and showZoomIndicator returns false.
     * handleZoomIndicatorStatus sets it to the inverse of its show flag, and isVideoZoomDisabled
     * sets it in mode 5.
     */
    private boolean mKeepZoomIndicatorGone = false;
    /**
     * Slides the whole content view down while recording and back up afterwards. The update
     * listener attached in initUiNodeComponent writes each frame into translationY.
     */
    private final ValueAnimator mRecordingContentTranslationAnimator = new ValueAnimator()
            .setDuration(RECORDING_CONTENT_TRANSLATION_TIME);
    /**
     * A compile-time constant, so its value is already in place when the instance field above
     * calls setDuration.
     */
    private static final long RECORDING_CONTENT_TRANSLATION_TIME = 200;
    /**
     * True while the mode-change blur runs; updateAutoMacroResult ignores detections during that
     * time.
     */
    private boolean mModeChangeBlurAnimShowing = false;

    /**
     * Widget flag captured in onModeOpen; it decides whether a zoom value handed over by the
     * widget is applied.
     */
    private boolean mOpenCameraWidgetFlag = false;
    /**
     * The Handler is bound to the main looper, so the delayed hides always run on the UI thread
     * that owns these views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == sMSG_AUTO_HIDE) {
                hideZoomSlider();
            } else if (msg.what == sMSG_HIDE_ASD_AUTO_TYPE) {
                hideAsdBtn();
            }
        }
    };
    /**
     * Maps zoom ratio to 35 mm focal length for the back cameras. Lookups use exact float keys, so
     * only 1.0, 2.0 and 0.6 find a label.
     */
    private Map<Float, Float> mRatioFocalMapBack = new HashMap<>();
    /**
     * The same kind of map for the front camera, keyed by 1 plus the minimum and default crop
     * ratios.
     */
    private Map<Float, Float> mRatioFocalMapFront = new HashMap<>();

    /**
     * Return codes of isSupportZoom. UNSUPPORTED also serves as the "nothing pending" marker in
     * mChangeCameraIdInIdle.
     */
    public static final int SUPPORTED = 0;
    public static final int UNSUPPORTED = -1;
    public static final int UNSUPPORTED_WITH_TIP = -2;

    /**
     * Resets the type to AUTO as well as hiding the button, so the next non-AUTO detection in
     * updateAsdResult counts as new and shows the icon again.
     */
    private void hideAsdBtn() {
        mCurrentAsdType = AsdHelper.AsdSceneType.AUTO;
        mAsdResultBtn.setVisibility(View.GONE);
        mAsdResultBtn.setSelected(false);
    }

    /**
     * All view lookups run here in the constructor, so the parent must already contain the
     * bottom-function layout ids.
     */
    public CameraBottomFunctionUINode(ViewGroup parent, CameraUIContext cameraUI,
            UiEventProxy uiEventProxy) {
        super(parent, cameraUI, uiEventProxy);
        initUiNodeComponent();
    }

    /**
     * Binds views, attaches every listener and builds the focal maps. Later calls depend on the
     * fields set here, such as mZoomIndicator, mZoomSliderView and mContentView.
     */
    private void initUiNodeComponent() {
        CameraModeTag modeTag = mCameraUI.getModeTag();
        int mode = modeTag.getSubMode();
        // Video modes start the front camera at 1.0 and other modes at 1 plus the default crop.
        // For example, a default crop of 0.2 would give 1.2.
        float initZoom = CameraModeTag.isVideoMode(mode) ? 0.0f : ProductConfig.sFrontCameraDefaultCropRatio;
        mFrontZoomValue = 1.0f + initZoom;
        LogUtil.d(TAG, "mFrontZoomValue: " + mFrontZoomValue);
        initZoomRatioLengthFocalMap();
        // Computed before the slider is bound, because updateZoomRange and onFbVideoStopped fall
        // back to this offset.
        mZoomSliderMaxMoveOffset = calcZoomSliderMaxMoveOffset();
        mBottomFunctionLayout = mParent.findViewById(R.id.bottom_function_view);
        mFunctionBtnLayout = mParent.findViewById(R.id.function_btn_layout);
        mSlideBarLayout = mParent.findViewById(R.id.zoom_slide_layout);
        mZoomSliderTextView = mParent.findViewById(R.id.zoom_slider_text);
        mZoomSlideTextViewWrapper = mParent.findViewById(R.id.zoom_slider_text_wrapper);
        mZoomSliderTextView.setTypeface(ContextUtil.sSelectTypeface);
        mZoomSliderView = mParent.findViewById(R.id.zoom_slide_bar);
        mZoomSliderView.setRatioFocalMap(mRatioFocalMapBack, mRatioFocalMapFront);
        mZoomSliderView.setZoomValueChangeListener(new ZoomSliderView.ZoomValueChangeListener() {
            @Override
            public boolean isZoomAvailable(float currentZoomVal) {
                // Slider moves are accepted only when the current mode and camera allow zoom and
                // capture is accessible.
                return isSupportZoom() == SUPPORTED
                        && mCameraUI.isCaptureAccessible();
            }

            @Override
            public void onValueChange(float val) {
                updateZoomValue(val, false);
                // The slider label pads ".6" to "0.6", while the indicator item keeps the short
                // ".6" form written by updateZoomIndicatorText.
                String text = updateZoomIndicatorText(val, null);
                text = ".6".equals(text) ? "0" + text : text;
                mZoomSliderTextView.setText(text);
                // Each slider move restarts the 2 s auto-hide countdown, so the slider stays open
                // while the user drags.
                if (mHandler.hasMessages(sMSG_AUTO_HIDE)) {
                    mHandler.removeMessages(sMSG_AUTO_HIDE);
                }
                mHandler.sendEmptyMessageDelayed(sMSG_AUTO_HIDE, 2000);
            }

            @Override
            public boolean isVideoRecording() {
                return mIsVideoRecording || mCameraUI.isShortVideoRecording();
            }
        });
        mAsdResultBtn = mParent.findViewById(R.id.asd_result_btn);
        mAsdResultBtn.setSelected(false);
        // ASD clicks are ignored unless the proxy is idle. restart records whether a hide was
        // pending, so that the hide timer is re-armed only in that case.
        mAsdResultBtn.setOnClickListener((v) -> {
            if (!mUiEventProxy.isIdle()) {
                return;
            }
            boolean restart = mHandler.hasMessages(sMSG_HIDE_ASD_AUTO_TYPE);
            mHandler.removeMessages(sMSG_HIDE_ASD_AUTO_TYPE);
            v.setSelected(!v.isSelected());
            // In mode 0, the night type toggles pref_photo_night_key. Any other type writes the
            // selected type name, or the AUTO name when deselected, into
            // pref_asd_select_result_key.
            if (mCurrentMode == 0) {
                mCameraUI.dismissColorModeOnboarding();
                if (mCurrentAsdType == AsdHelper.AsdSceneType.NIGHT) {
                    mCameraUI.getSettingContext().setPreferenceValueToKey("pref_photo_night_key",
                            v.isSelected() ? "on" : "off");
                    if (restart) {
                        // Example: selecting night while a hide was pending hides the button after
                        // 500 ms, and deselecting it waits 3000 ms.
                        mHandler.sendEmptyMessageDelayed(sMSG_HIDE_ASD_AUTO_TYPE,
                                v.isSelected() ? HIDE_ASD_NIGHT_DELAY : HIDE_ASD_AUTO_DELAY);
                    }
                } else {
                    mCameraUI.getSettingContext().setPreferenceValueToKey(
                            "pref_asd_select_result_key",
                            (v.isSelected() ? mCurrentAsdType : AsdHelper.AsdSceneType.AUTO).getTypeName());
                }
            } else if (mCurrentMode == 5) {
                mCameraUI.getSettingContext().setPreferenceValueToKey("pref_video_night_key",
                        v.isSelected() ? "on" : "off");
            }
            // On selection, settings that conflict with the chosen scene are reset. A toast
            // command is sent only when the type defines a positive toast id.
            if (v.isSelected()) {
                handleAsdMutexWithSmb(mCurrentMode);
                if (mCurrentAsdType.getToastId() > 0) {
                    mCameraUI.sendCommand(205, 203, 0, mCurrentAsdType.getToastId(), 0L);
                }
            }
        });
        mAutoMacroResultBtn = mParent.findViewById(R.id.macro_result_btn);
        // The macro button starts with the state stored in pref_auto_macro_select_key and writes
        // it back on each toggle.
        mAutoMacroResultBtn.setSelected("on".equals(mSettingContext
                .getPreferenceValueFromKey("pref_auto_macro_select_key")));
        mAutoMacroResultBtn.setOnClickListener((v) -> {
            v.setSelected(!v.isSelected());
            mSettingContext.setPreferenceValueToKey("pref_auto_macro_select_key",
                    v.isSelected() ? "on" : "off");
        });
        mZoomIndicator = mParent.findViewById(R.id.zoom_indicator_view);
        mBokehUILayout = mParent.findViewById(R.id.portrait_container);
        // During init the full label array is used no matter whether the product has a wide lens;
        // later rebuilds pick the array by that flag.
        setZoomIndicator(true, true);
        mZoomIndicator.setItemClickListener(new ZoomIndicatorView.IndicatorClickListener() {
            @Override
            public boolean onClick(ZoomIndicatorView.IndicatorItemViewHolder viewHolder) {
                final float zoom = viewHolder.getZoomValue();
                // When a lens switch is needed while the camera is busy, or gestures are blocked,
                // the tap returns false and nothing changes.
                boolean isIdSwitchAndIdle = isNeedChangeIdWhenZoomChange(zoom);
                LogUtil.i(TAG, "onClick: isIdSwitchAndIdle =" + isIdSwitchAndIdle);
                mCameraUI.dismissColorModeOnboarding();
                if (!isIdSwitchAndIdle && isGestureAccessible()) {
                    // The focal label is looked up in the back map only. A zoom that is not an
                    // exact key leaves the item text unchanged.
                    Float focal = mRatioFocalMapBack.get(zoom);
                    if (focal != null) {
                        viewHolder.mFocalLengthValue = Util.formatFocalLength(focal);
                        viewHolder.updateText();
                    }
                    // In mode 10 with bokeh 2x tele support, the tap is handed to the proxy and
                    // reported as not handled here.
                    if (mCurrentMode == 10 && ProductConfig.isSupportBokehZoom2xTele) {
                        mUiEventProxy.onZoomIndicatorClick(zoom);
                        return false;
                    }
                    // Mode 11 jumps straight to the tapped value with no animation.
                    if (mCurrentMode == 11) {
                        updateZoomValue(zoom, false);
                        mZoomSliderView.setCurrentValue(zoom);
                        mZoomSliderTextView.setText(String.valueOf(zoom).replace(".0", ""));
                    } else {
                        // The animation starts one tenth of the way to the target. For example,
                        // going from 1.0 to 2.0 runs 1.1 to 2.0 over 250 ms, and going from 1.0 to
                        // 0.6 starts at 0.96.
                        float startVal = mCurrentZoomValue  + (zoom - mCurrentZoomValue) / 10;
                        LogUtil.d(TAG, "startValue: " + startVal + "  mCurrentZoomValue: " + mCurrentZoomValue);
                        mZoomAnimator = ValueAnimator.ofFloat(startVal, zoom)
                                .setDuration(250);
                        mZoomAnimator.setInterpolator(new LinearInterpolator());
                        // Each frame goes through updateZoomValue. On a non-SAT back camera, the
                        // first frame that crosses 1x can trigger a lens switch instead of a ratio
                        // change.
                        mZoomAnimator.addUpdateListener(animation -> {
                            final float val = (float) animation.getAnimatedValue();
                            updateZoomValue(val, false);
                        });
                        mZoomAnimator.addListener(new AnimatorListenerAdapter() {
                            // Set in onAnimationStart so that end, cancel and pause post 10501
                            // with 0 to pair with the 10501 with 1 sent at start.
                            boolean needResetSatZoom = false;
                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                                // Cancel and pause snap the zoom to the tapped value before
                                // syncing the slider, so an interrupted animation still ends on
                                // the target.
                                updateZoomValue(zoom, false);
                                updateZoomSlideView();
                                if (needResetSatZoom) {
                                    mUiEventProxy.postMessageToMode(10501, 0, null, 0);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                updateZoomSlideView();
                                if (needResetSatZoom) {
                                    mUiEventProxy.postMessageToMode(10501, 0, null, 0);
                                }
                            }

                            @Override
                            public void onAnimationPause(Animator animation) {
                                super.onAnimationPause(animation);
                                updateZoomValue(zoom, false);
                                updateZoomSlideView();
                                if (needResetSatZoom) {
                                    mUiEventProxy.postMessageToMode(10501, 0, null, 0);
                                }
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                // Fires only in modes 0 or 5 on a SAT camera when the tap crosses
                                // 1x in either direction. For example, 1.0 to 0.6 crosses, but 2.0
                                // to 5.0 does not.
                                if ((mCurrentMode == 0 || mCurrentMode == 5)
                                        && Utils.isSatCamera(mCameraUI.getCameraId())
                                        && ((mCurrentZoomValue < 1.0f && zoom >= 1.0f) || (mCurrentZoomValue >= 1.0f && zoom < 1.0f))) {
                                    mUiEventProxy.postMessageToMode(10501, 1, null, 0);
                                    needResetSatZoom = true;
                                }
                            }

                            // Moves the slider thumb and its label to the tapped value, with a
                            // trailing ".0" removed, so "2.0" shows as "2".
                            private void updateZoomSlideView() {
                                mZoomSliderView.setCurrentValue(zoom);
                                mZoomSliderTextView.setText(String.valueOf(zoom).replace(".0", ""));
                            }
                        });
                        mZoomAnimator.start();

                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onActionMove(float y) {
                // Drags that start on the indicator drive the slider only once it is visible, for
                // example after a long press.
                if (mSlideBarLayout.getVisibility() == View.VISIBLE) {
                    mZoomSliderView.updateMoveValue(true, y, false);
                }
            }

            @Override
            public void onActionUp() {
                LogUtil.i(TAG, "onActionUp: ");
                if (mSlideBarLayout.getVisibility() == View.VISIBLE) {
                    // Releasing finishes the slider drag and arms the auto-hide countdown again.
                    mZoomSliderView.onActionUp();
                    mHandler.sendEmptyMessageDelayed(sMSG_AUTO_HIDE, 2000);
                }
            }

            @Override
            public boolean isZoomAvailable(final float zoom) {
                return isSupportZoom() == SUPPORTED
                        && mCameraUI.isCaptureAccessible();
            }

            @Override
            public void onViewLongClick() {
                LogUtil.i(TAG, "onViewLongClick: ");
                // A long press opens the slider only when zoom is fully supported; the tip case is
                // ignored here.
                if (isSupportZoom() != SUPPORTED) return;
                showZoomSlider();
            }

            @Override
            public boolean isGestureAccessible() {
                return mUiEventProxy.isGestureAccessible();
            }
        });
        mPanoNightSwitchView = mParent.findViewById(R.id.pano_super_night_switch);
        final String panoModeEnterValue = mViewModel.getPanoModeEnterValue().getValue();
        // The switch starts selected only when the view model last entered panorama through the
        // night value.
        mPanoNightSwitchView.setSelected("panorama_night".equals(panoModeEnterValue));
        // Ignored unless the UI is accessible. The button state flips first; deselecting enters
        // panorama unless the sub mode is already 3, and selecting enters panorama_night unless it
        // is already 6.
        mPanoNightSwitchView.setOnClickListener((v) -> {
            if (!mUiEventProxy.isUIAccessible()) return;
            v.setSelected(!v.isSelected());
            if (!v.isSelected()) {
                if (mCameraUI.getSettingContext().getCurrentSubMode() == 3)
                    return;
                mViewModel.getPanoModeEnterValue().setValue("panorama");
                mCameraUI.changeModeTo("panorama");
                mCameraUI.sendCommand(10410, 0, 0, null, 0L);
            } else {
                if (mCameraUI.getSettingContext().getCurrentSubMode() == 6)
                    return;
                mViewModel.getPanoModeEnterValue().setValue("panorama_night");
                mCameraUI.changeModeTo("panorama_night");
                mCameraUI.sendCommand(10410, 1, 0, null, 0L);
            }
        });
        // Without front-zoom support these front views stay null, and the front-indicator code
        // checks for null before use.
        if (ProductConfig.isSupportFrontCamZoom) {
            mFrontZoomIndicator = mParent.findViewById(R.id.front_zoom_indicator_view);
            mFrontZoomIndicatorImage = mParent.findViewById(R.id.front_zoom_indicator_Image);
            mFrontZoomIndicatorText = mParent.findViewById(R.id.front_zoom_indicator_text);
            mFrontZoomIndicator.setOnClickListener((v) -> {
                mCameraUI.dismissColorModeOnboarding();
                // nextIsDefault is the inverse of the current selection: unselected gives (0+1)%2
                // = 1, which is true, and selected gives 0. A selected image therefore means the
                // minimum-crop state.
                final boolean nextIsDefault = ((isFrontZoomIndicatorSelected() ? 1 : 0) + 1) % 2 == 1;
                float target = (nextIsDefault ? ProductConfig.sFrontCameraMinCropRatio
                        : ProductConfig.sFrontCameraDefaultCropRatio) + 1.0f;
                // The target is built with the same expression as the front map keys, so the
                // lookup matches whenever that map was filled.
                Float focal = mRatioFocalMapFront.get(target);
                setFrontZoomIndicatorSelected(nextIsDefault, focal == null ? null :
                        Util.formatFocalLength(focal));
                startFrontCamAnimator(target);
            });
        }
        // When the filter menu opens, modes 10 and 9 hide only the zoom slider, bokeh slider and
        // indicator, while other modes hide the whole node. Closing the menu shows the node again
        // unless night shooting is in progress.
        mViewModel.getFilterMenuOn().observe(mCameraUI.getActivity(), filterMenuOn -> {
            if (filterMenuOn) {
                if (mCurrentMode == 10 || mCurrentMode == 9) {
                    hideZoomSlider();
                    mBokehUILayout.hideBokehSlider();
                    mZoomIndicator.setVisibility(View.GONE);
                } else {
                    hide();
                }
            } else {
                if (!mCameraUI.isNightShooting()) {
                    hideBokehSliderBar();
                    show();
                }
            }
        });
        // The color-mode menu hides the whole strip while it is open and shows it again
        // afterwards, unless a night shot is running.
        mViewModel.getColorModeMenuOn().observe(mCameraUI.getActivity(), colorModeOn -> {
            if (colorModeOn) {
                hide();
            } else {
                if (!mCameraUI.isNightShooting()) {
                    show();
                }
            }
        });
        // The base class uses mContentView, so hide, show and orientation act on this layout.
        mContentView = mBottomFunctionLayout;
        mRecordingContentTranslationAnimator.setInterpolator(new LinearInterpolator());
        mRecordingContentTranslationAnimator.addUpdateListener(animation -> {
            if (mContentView != null) {
                mContentView.setTranslationY((float) animation.getAnimatedValue());
            }
        });
    }

    /**
     * Builds the ratio-to-35 mm maps from camera characteristics using only the first listed focal
     * length. The main back camera gets entries at 1x and 2x, the wide camera at 0.6 using its own
     * focal length at factor 1, and the front camera at its minimum and default crops. All of this
     * is nested under the main back camera, so missing characteristics there leave both maps
     * empty.
     */
    private void initZoomRatioLengthFocalMap() {
        LogUtil.i(TAG, "initZoomRatioLengthFocalMap: ++");
        final int physicId = Utils.getFirstBackCameraId();
        CameraCharacteristics cameraCharacteristics = mCameraUI.getSettingContext().getCameraCharacteristics(physicId);
        if (cameraCharacteristics != null) {
            float[] maxFocal = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            SizeF sensor = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            if (maxFocal != null && sensor != null) {
                float f = Util.convTo35MMFocalLength(sensor, 1f, maxFocal[0]);
                mRatioFocalMapBack.put(1.0f, f);
                f = Util.convTo35MMFocalLength(sensor, 2f, maxFocal[0]);
                mRatioFocalMapBack.put(2.0f, f);
            }
            if (ProductConfig.isSupportWideLens) {
                final int wideCamera = Utils.getWideAngleCameraId();
                cameraCharacteristics = mCameraUI.getSettingContext()
                        .getCameraCharacteristics(wideCamera);
                if (cameraCharacteristics != null) {
                    maxFocal = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    sensor = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                    if (maxFocal != null && sensor != null) {
                        float f = Util.convTo35MMFocalLength(sensor, 1f, maxFocal[0]);
                        mRatioFocalMapBack.put(0.6f, f);
                    }
                }
            }
            final int frontCamera = Utils.getFirstFrontCameraId();
            cameraCharacteristics = mCameraUI.getSettingContext().getCameraCharacteristics(frontCamera);
            if (cameraCharacteristics != null) {
                maxFocal = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                sensor = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                if (maxFocal != null && sensor != null) {
                    float zoomRatio = Util.convTo35MMFocalLength(sensor
                            , 1f + ProductConfig.sFrontCameraMinCropRatio, maxFocal[0]);
                    mRatioFocalMapFront.put(1f + ProductConfig.sFrontCameraMinCropRatio, zoomRatio);
                    zoomRatio = Util.convTo35MMFocalLength(sensor
                            , 1f + ProductConfig.sFrontCameraDefaultCropRatio, maxFocal[0]);
                    mRatioFocalMapFront.put(1f + ProductConfig.sFrontCameraDefaultCropRatio, zoomRatio);
                }
            }
        }

        LogUtil.i(TAG, "initZoomRatioLengthFocalMap: --" + mRatioFocalMapBack + mRatioFocalMapFront);
    }

    /**
     * Animates the front ratio from its current value to endVal over 250 ms with an ease-out
     * curve, sending each frame through updateZoomValue.
     */
    private void startFrontCamAnimator(float endVal) {
        if (mFrontZoomAnimator != null && mFrontZoomAnimator.isRunning()) {
            mFrontZoomAnimator.cancel();
        }
        mFrontZoomAnimator = ValueAnimator.ofFloat(mFrontZoomValue, endVal)
                .setDuration(250);
        mFrontZoomAnimator.setInterpolator(new PathInterpolator(0, 0, 0, 1));
        mFrontZoomAnimator.addUpdateListener(animation -> {
            final float val = (float) animation.getAnimatedValue();
            updateZoomValue(val, false);
        });
        mFrontZoomAnimator.start();
    }

    /**
     * With a focal string, shows it as text, then after 800 ms fades it out and fades the icon
     * back in. Without one, shows the icon at once. The text is split before "mm", so "26mm"
     * becomes "26\nmm"; a string that starts with "mm" is left whole because the index must be
     * above 0.
     */
    private void setFrontZoomIndicatorSelected(final boolean selected, String focal) {
        LogUtil.i(TAG, "setFrontZoomIndicatorSelected: " + selected + " " + focal);
        if (mFrontZoomIndicatorImage != null) {
            mFrontZoomIndicatorImage.setSelected(selected);
        }
        if (mFrontZoomIndicatorText != null) {
            mAnimator = mFrontZoomIndicatorText.animate();
            // Cancels a fade still pending from an earlier call before the text is reset for this
            // one.
            mAnimator.cancel();
            if (focal != null) {
                final int index = focal.toLowerCase(Locale.ENGLISH).indexOf("mm");
                if (index > 0) {
                    focal = focal.substring(0, index) + "\nmm";
                }
                mFrontZoomIndicatorText.setAlpha(1f);
                mFrontZoomIndicatorText.setVisibility(View.VISIBLE);
                mFrontZoomIndicatorText.setText(focal);
                mFrontZoomIndicatorImage.setVisibility(View.INVISIBLE);
                mAnimator
                        .alpha(0.0f)
                        .setStartDelay(800)
                        .withEndAction(new Runnable(){
                    @Override
                    public void run() {
                        mFrontZoomIndicatorText.setVisibility(View.INVISIBLE);
                        mFrontZoomIndicatorImage.setAlpha(0.0f);
                        mFrontZoomIndicatorImage.setVisibility(View.VISIBLE);
                        mFrontZoomIndicatorImage.animate()
                                .alpha(1.0f)
                                .start();
                    }
                });
            } else {
                mFrontZoomIndicatorImage.setVisibility(View.VISIBLE);
                mFrontZoomIndicatorText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reports false when the front indicator was never bound.
     */
    private boolean isFrontZoomIndicatorSelected() {
        if (mFrontZoomIndicatorImage != null) {
            return mFrontZoomIndicatorImage.isSelected();
        }
        return false;
    }

    /**
     * Rebuilds indicator labels and values. When the product has a wide lens, the first array
     * entry becomes 0.6, or is dropped entirely if the mode lacks ultra-wide support. Every other
     * entry is parsed as a float, so those labels must be numeric. For example, labels [w, 1, 2]
     * give values [0.6, 1, 2], or [1, 2] without ultra-wide support.
     */
    private void setZoomIndicator(boolean isInit, boolean animate) {
        String[] zoomIndicatorTextArray;
        List<String> zoomIndicatorTextList = new ArrayList<>();
        if (isInit) {
            zoomIndicatorTextArray = mContext.getResources()
                    .getStringArray(R.array.zoom_indicator_text);
        } else {
            if (ProductConfig.isSupportWideLens) {
                zoomIndicatorTextArray = mContext.getResources()
                        .getStringArray(R.array.zoom_indicator_text);
            } else {
                zoomIndicatorTextArray = mContext.getResources()
                        .getStringArray(R.array.zoom_indicator_text_without_wide);
            }
        }
        mZoomIndicatorValue.clear();
        for (int i = 0; i < zoomIndicatorTextArray.length; i++) {
            if (i == 0 && ProductConfig.isSupportWideLens) {
                if (isUltraWideAngleLensSupport) {
                    mZoomIndicatorValue.add(0.6f);
                    zoomIndicatorTextList.add(zoomIndicatorTextArray[i]);
                }
            } else {
                mZoomIndicatorValue.add(Float.parseFloat(zoomIndicatorTextArray[i]));
                zoomIndicatorTextList.add(zoomIndicatorTextArray[i]);
            }
        }
        // High picture size counts only in mode 0; it is passed to the indicator so that it can
        // show that state.
        boolean isHighSize = TextUtils.equals("on",
                mSettingContext.getPreferenceValueFromKey("pref_camera_high_picture_size_key"))
                && mCurrentMode == 0;
        mZoomIndicator.initialIndicator(zoomIndicatorTextList, mZoomIndicatorValue,
                Utils.isWideAngleCam(mCameraUI.getCameraId()), animate, isHighSize);
    }

    /**
     * Commits a lens switch that updateZoomValue could not start, but only if the camera has not
     * already reached that id, and then clears the pending marker.
     */
    public void onCameraPreviewUpdated() {
        if (mChangeCameraIdInIdle != CameraBottomFunctionUINode.UNSUPPORTED
                && mChangeCameraIdInIdle != mCameraUI.getCameraId()) {
            mCameraUI.getSettingContext().setPreferenceValueToKey("pref_camera_id_key",
                    String.valueOf(mChangeCameraIdInIdle));
            mChangeCameraIdInIdle = CameraBottomFunctionUINode.UNSUPPORTED;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing drops the slider without animation and cancels its auto-hide message, so no
        // delayed hide fires while paused.
        hideZoomSliderImmediately();
        hideBokehSliderBar();
    }

    /**
     * Scroll-to-zoom entry point. UNSUPPORTED is ignored silently, the tip case sends message
     * 10333, and during capture or recording only video modes go on. The slider is moved by the
     * scroll distance and then opened if hidden, unless a countdown is running. If it is already
     * open, its countdown is restarted.
     */
    public void onScroll(float distanceY) {
        final int isSupportZoom = isSupportZoom();
        if (isSupportZoom == UNSUPPORTED) return;
        if (isSupportZoom == UNSUPPORTED_WITH_TIP) {
            mCameraUI.sendEmptyMessageToUi(10333);
            return;
        }
        if (mCameraUI.isCapturingOrRecording() && !CameraModeTag.isVideoMode(mCurrentMode)) {
            return;
        }
        mZoomSliderView.updateMoveValue(true, distanceY, true);
        if (mSlideBarLayout.getVisibility() != View.VISIBLE) {
            if (!mCameraUI.isCountingDown()) {
                showZoomSlider();
            }
        } else {
            mCameraUI.onSliderBarVisibilityChange(true);
            mHandler.removeMessages(sMSG_AUTO_HIDE);
            mHandler.sendEmptyMessageDelayed(sMSG_AUTO_HIDE, 2000);
        }
    }

    /**
     * UNSUPPORTED covers modes without zoom, non-back cameras, a forced-hidden indicator, and
     * recording on the wide camera or in mode 7. UNSUPPORTED_WITH_TIP covers the wide camera in
     * mode 2 and mode 0 with high picture size on.
     */
    private int isSupportZoom() {
        if (!Utils.isModeSupportZoom(mCurrentMode) || !Utils.isBackCamera(mCameraUI.getCameraId())
                || mKeepZoomIndicatorGone || (mIsVideoRecording && (mCameraUI.getCameraId() == Utils.getWideAngleCameraId()
                || mCurrentMode == 7))) {
            return UNSUPPORTED;
        }
        if ((mCameraUI.getCameraId() == Utils.getWideAngleCameraId()
                && mCurrentMode == 2)
                || mCurrentMode == 0 && "on".equals(mSettingContext.getPreferenceValueFromKey("pref_camera_high_picture_size_key"))) {
            return UNSUPPORTED_WITH_TIP;
        }
        return SUPPORTED;
    }

    /**
     * Resets every button and returns the back zoom to 1x. forceUpdate skips the lens-switch
     * branches of updateZoomValue, so the ratio is set on whichever back camera is open.
     */
    public void doRestoreDefault() {
        mViewModel.getPanoModeEnterValue().setValue("panorama");
        mPanoNightSwitchView.setSelected(false);
        mAutoMacroResultBtn.setSelected(false);
        mAsdResultBtn.setSelected(false);
        mAsdResultBtn.setVisibility(View.GONE);
        mCurrentZoomValue = 1.0f;
        mCurrentAsdType = AsdHelper.AsdSceneType.AUTO;
        updateZoomIndicatorText(mCurrentZoomValue, null);
        updateZoomValue(mCurrentZoomValue, true);
    }

    /**
     * Reconfigures the strip for a newly opened mode. In order, it updates the bokeh layout,
     * rebuilds indicators, applies any widget zoom, sets keep-gone and layout margin, updates zoom
     * range, indicator visibility and the front toggle, restores ASD state and shows the
     * panorama-night switch.
     */
    public void onModeOpen(final int modeId) {
        mIsVideoRecording = false;
        // Only changes into or out of mode 2 touch the transition flag. The flag is true when both
        // modes agree on zoom support.
        if (modeId != mCurrentMode && (modeId == 2 || mCurrentMode == 2)) {
            boolean dataAnimSupport = Utils.isModeSupportZoom(modeId) == Utils.isModeSupportZoom(mCurrentMode);
            mZoomIndicator.setShowTransitionAnimation(dataAnimSupport);
        }
        if (modeId == 3) {
            mPanoNightSwitchView.setSelected(false);
        } else if (modeId == 6){
            mPanoNightSwitchView.setSelected(true);
        }
        hideBokehSliderBar();
        if (modeId == 10 || modeId == 9) {
            mBokehUILayout.setVisibility(View.VISIBLE);
            mBokehUILayout.refreshData(mCameraUI);
        } else {
            mBokehUILayout.setVisibility(View.GONE);
        }
        // mCurrentMode is updated here, before setUltraWideAngleLensSupport and updateZoomRange,
        // because both read it.
        mCurrentMode = modeId;
        mAutoMacroResultBtn.setVisibility(View.GONE);

        setUltraWideAngleLensSupport(true);
        final int id = mCameraUI.getCameraId();
        boolean isCurrentWideAngel = id == Utils.getWideAngleCameraId();
        boolean isBokehMode = modeId == 2;
        mOpenCameraWidgetFlag = mCameraUI.getWidgetFlag();
        LogUtil.i(TAG, "onModeOpen: mOpenCameraWidgetFlag =  " + mOpenCameraWidgetFlag);
        // The widget zoom applies only when the mode did not change or the host asked for an init
        // zoom. The init flag is cleared first so that it applies once.
        if (mOpenCameraWidgetFlag && (!mCameraUI.getIsChangedMode() || mCameraUI.isInitZoomForWidget())) {
            mCameraUI.resetInitZoomForWidget();
            final String zoom = mCameraUI.getZoomValue();
            LogUtil.i(TAG, "onModeOpen: zoomValue =  " + zoom);
            changeFocalToZoom(zoom, id);
            boolean isFront = Utils.isFrontCamera(id);
            if (isFront) {
                LogUtil.i(TAG, "onModeOpen: mFrontZoomValue=" + mFrontZoomValue);
                // A front ratio more than 0.1 away from 1.0 leaves the toggle unselected. For
                // example, 1.2 gives unselected and 1.05 gives selected.
                if (Math.abs(mFrontZoomValue - 1.0f) > 0.1f) {
                    setFrontZoomIndicatorSelected(false, zoom);
                } else {
                    setFrontZoomIndicatorSelected(true, zoom);
                }
            }
            // Skipped for mode 2 on the wide camera, where the indicator is not shown.
            if (!isBokehMode || !isCurrentWideAngel) {
                updateZoomIndicatorText(mCurrentZoomValue, zoom);
                mZoomSliderView.setCurrentValue(mCurrentZoomValue);
                // Rounds to one decimal for the label, so 1.23 becomes 1.2 and 2.0 shows as "2".
                final float zoomValue = Math.round(mCurrentZoomValue * 10) / 10f;
                mZoomSliderTextView.setText(String.valueOf(zoomValue).replace(".0", ""));
            }
        } else if (mCurrentZoomValue != 1.0f) {
            LogUtil.i(TAG, "onModeOpen: z="+mCurrentZoomValue+",id="+id+",m="+mCurrentMode);
            // Outside the widget path, a 0.6 zoom survives only on the wide or SAT camera;
            // otherwise it falls back to 1.0 before relabeling.
            mCurrentZoomValue = mCurrentZoomValue == 0.6f && !isCurrentWideAngel && !Utils.isSatCamera(id) ? 1.0f : mCurrentZoomValue;
            if (!isBokehMode || !isCurrentWideAngel) {
                updateZoomIndicatorText(mCurrentZoomValue, null);
            }
        }
        boolean isNight = "on".equals(mCameraUI.getPreferenceValueFromKey("pref_video_night_key"));
        boolean isSHDR = "on".equals(mCameraUI.getPreferenceValueFromKey("pref_video_shdr_key"));
        boolean isSuperEIS = "on".equals(mCameraUI.getPreferenceValueFromKey("pref_video_super_eis_key"));
        // Mode 5 derives keep-gone from video settings. Other modes, except mode 2 on the wide
        // camera, clear it through handleZoomIndicatorStatus, unless high picture size in mode 0
        // without SAT forces it.
        if (modeId == 5) {
            mKeepZoomIndicatorGone = isVideoZoomDisabled(isNight, isSuperEIS);
        } else if (modeId != 2 || !isCurrentWideAngel) {
            handleZoomIndicatorStatus(true, false);
        }
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mContentView.getLayoutParams();
        // Mode 2 lifts the strip by the bottom mode bar height; all other modes sit at the bottom
        // edge.
        if (isBokehMode) {
            layoutParams.bottomMargin = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.bottom_mode_height);
        } else {
            layoutParams.bottomMargin = 0;
        }
        mContentView.setLayoutParams(layoutParams);
        updateZoomRange(modeId, isNight, isSHDR, isSuperEIS);
        // The same conditions as isSupportZoom's UNSUPPORTED case, without the recording checks,
        // plus the mode 2 wide-camera exclusion.
        boolean visibility = Utils.isModeSupportZoom(modeId)
                && Utils.isBackCamera(id) && !mKeepZoomIndicatorGone
                && (!isBokehMode || !isCurrentWideAngel);
        LogUtil.d(TAG, "onModeOpen zoomIndicatorVisible =" + visibility +
                " mKeepZoomIndicatorGone=" + mKeepZoomIndicatorGone);
        if (mZoomIndicator.getVisibility() == View.VISIBLE) {
            if (!visibility) {
                CameraAnimationManager.fadeOut(mZoomIndicator, true, null);
            }
        } else {
            if (visibility) {
                // Fades in only after the preview space exists; before that the indicator is left
                // hidden.
                if (mCameraUI.isPreviewSpaceInitialized()) {
                    CameraAnimationManager.fadeIn(mZoomIndicator, null);
                }
            }
        }
        // The front toggle is shown only for the front camera in mode 0.
        if (mFrontZoomIndicator != null) {
            boolean display = Utils.isFrontCamera(id)
                    && mCurrentMode == 0;
            mFrontZoomIndicator.setVisibility(display ? View.VISIBLE : View.GONE);
        }
        // Mode 0 restores a remembered NIGHT or TEXT choice, mode 5 follows the video night
        // preference, and other modes pass -1. force is true, so the result is applied even when
        // it maps to AUTO.
        String asd = mCameraUI.getPreferenceValueFromKey("pref_asd_select_result_key");
        int updateId = -1;
        if (modeId == 0) {
            if (!AsdHelper.AsdSceneType.AUTO.getTypeName().equals(asd)) {
                if (AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(asd)) {
                    updateId = AsdHelper.AsdSceneType.NIGHT.getId();
                } else if (AsdHelper.AsdSceneType.TEXT.getTypeName().equals(asd)) {
                    updateId = AsdHelper.AsdSceneType.TEXT.getId();
                }
            }
        } else if (modeId == 5) {
            updateId = isNight ? AsdHelper.AsdSceneType.NIGHT.getId() : AsdHelper.AsdSceneType.AUTO.getId();
        }
        updateAsdResult(updateId, true);
        // Called with false, so a remembered TEXT choice is also restored in mode 0.
        handleAsdSelectMemoryStatus(false);
        LogUtil.d(TAG, "onModeOpen " + modeId + ", keepZoomIndicatorGone = "
                + mKeepZoomIndicatorGone + ", asdSelect = " + asd);
        // The panorama-night switch fades in only in modes 6 and 3 and only on products that
        // support it.
        if (ProductConfig.isSupportPanoramaNight) {
            if (modeId == 6 || modeId == 3) {
                CameraAnimationManager.fadeIn(mPanoNightSwitchView, null);
            } else {
                CameraAnimationManager.fadeOut(mPanoNightSwitchView, true, null);
            }
        }
    }

    /**
     * True when super EIS is on without zoom support. Otherwise it is true when stabilization is
     * "super", when super EIS is on with EIS-only-ultra-wide support, or when night is on with a
     * wide camera and no night ultra-wide support.
     */
    public boolean isVideoZoomDisabled(boolean isNight, boolean isSuperEIS) {
        LogUtil.d(TAG, "isVideoZoomDisabled isVideoSuperEisZoomSupport=" +
                ProductConfig.isVideoSuperEisZoomSupport + " superEisOn=" + isSuperEIS);
        if (!ProductConfig.isVideoSuperEisZoomSupport && isSuperEIS) {
            return true;
        }
        return !TextUtils.equals("super", mCameraUI.getPreferenceValueFromKey("pref_video_stabilization_key"))
                && (!ProductConfig.isVideoSuperEisOnlyUwSupport || !isSuperEIS)
                && (ProductConfig.isSupportNightVideoUW || !isNight || !Utils.isWideAngleCam(mSettingContext.getCameraId())) ? false : true;
    }

    /**
     * Picks slider ticks, travel and maximum zoom. Mode 11, or the requested mode 5 with night,
     * SHDR or general super EIS, gets 11 ticks with the slow-motion limit. Modes 2, 5 and 7 get 27
     * ticks with the video limit. Mode 10 with bokeh 2x gets 11 ticks with the bokeh limit.
     * Everything else uses the MAX_ZOOM defaults.
     */
    public void updateZoomRange(int mode, boolean isNight, boolean isSHDR, boolean isSuperEIS) {
        LogUtil.i(TAG, "updateZoomRange: submode=" + mode + ",night=" + isNight + ",hdr=" + isSHDR + ",eis=" + isSuperEIS);
        if (mZoomSliderView != null) {
            float offset = mZoomSliderMaxMoveOffset;
            float maxZoom = ProductConfig.MAX_ZOOM;
            int zoomIndicatorCount = getMaxZoomIndicatorCount();
            if (mCurrentMode == 11
                    || (mode == 5
                    && (isNight || isSHDR || (isSuperEIS && !ProductConfig.isVideoSuperEisOnlyUwSupport)))) {
                offset = mContext.getResources()
                        .getDimension(R.dimen.zoom_slider_slow_motion_max_move_offset);
                maxZoom = ProductConfig.SLOW_MOTION_AND_NIGHT_MAX_ZOOM;
                zoomIndicatorCount = 11;
            } else if (mCurrentMode == 2 || mCurrentMode == 5 || mCurrentMode == 7) {
                offset = mContext.getResources().getDimension(R.dimen.zoom_slider_manual_max_move_offset);
                maxZoom = ProductConfig.VIDEO_MAX_ZOOM;
                zoomIndicatorCount = 27;
            } else if (mCurrentMode == 10 && ProductConfig.isSupportBokeh2x) {
                offset = mContext.getResources().getDimension(R.dimen.zoom_slider_slow_motion_max_move_offset);
                maxZoom = ProductConfig.BOKEH_MAX_ZOOM;
                zoomIndicatorCount = 11;
            }
            mZoomSliderView.updateSupportZoomRange(zoomIndicatorCount, offset, maxZoom);
            boolean enableUW = isUltraWideAngleLensSupport;
            // In mode 5 the ultra-wide stop is allowed only when each active video feature (night,
            // SHDR, super EIS) has ultra-wide support.
            if (mCurrentMode == 5) {
                enableUW = (ProductConfig.isSupportNightVideoUW || !isNight)
                        && (ProductConfig.isSupportVideoSHDRUW || !isSHDR)
                        && (ProductConfig.isVideoSuperEisOnlyUwSupport || !isSuperEIS);
            }
            // The second flag is true only for a SAT-capable mode on a SAT camera.
            mZoomSliderView.setSupportUltraWideAngle(enableUW,
                    mSettingContext.isModeSupportSAT(mCurrentMode) && Utils.isSatCamera(mCameraUI.getCameraId()));
        }
    }

    /**
     * Tick count grows with MAX_ZOOM as 2 × max + 7: 10 gives 27, 15 gives 37, and 20 or any other
     * value gives 47.
     */
    private int getMaxZoomIndicatorCount() {
        int maxZoom = ProductConfig.MAX_ZOOM;
        switch (maxZoom) {
            case 10:
                return 27;
            case 15:
                return 37;
            case 20:
            default:
                return 47;
        }
    }

    /**
     * Picks slider travel for MAX_ZOOM 10, 15 or 20; any other value uses the 20x dimension.
     */
    private float calcZoomSliderMaxMoveOffset() {
        int maxZoom = ProductConfig.MAX_ZOOM;
        switch (maxZoom) {
            case 10:
                return mContext.getResources()
                        .getDimension(R.dimen.zoom_slider_normal_max_move_offset_10x);
            case 15:
                return mContext.getResources()
                        .getDimension(R.dimen.zoom_slider_normal_max_move_offset_15x);
            case 20:
            default:
                return mContext.getResources()
                        .getDimension(R.dimen.zoom_slider_normal_max_move_offset_20x);
        }
    }

    /**
     * Pushes the stored ratio to the new session. The front camera sends mFrontZoomValue and,
     * outside widget launches, posts a toggle update. The back camera first moves a wide-camera
     * value to 0.6, or to 1.0 in mode 5 with EIS-only-ultra-wide super EIS, and in sub mode 12
     * picks 2.0 or 1.0 from the macro SFE status.
     */
    public void onSessionConfigured() {
        CameraModeTag mode = mCameraUI.getModeTag();
        if (mCameraUI.isFrontCam()) {
            LogUtil.d(TAG, "onSessionConfigured: " + mode + ", mFrontZoomValue = " +
                    mFrontZoomValue);
            mUiEventProxy.setZoomRatio(mFrontZoomValue);
            boolean pipSupport = mCameraUI.getWidgetFlag();
            if (!pipSupport) {
                float target = ProductConfig.sFrontCameraDefaultCropRatio + 1.0f;
                mHandler.post(() -> {
                    float frontZoomValue = mFrontZoomValue;
                    // Selected only when the front ratio is neither the default target nor more
                    // than 0.1 from 1.0. For example, 1.0 gives selected and the default 1 plus
                    // crop gives unselected.
                    setFrontZoomIndicatorSelected(
                        (frontZoomValue == target || (Math.abs(frontZoomValue - 1.0f) > 0.1f))
                            ? false : true, null);
                });
            }
        } else {
            int id = mCameraUI.getCameraId();
            LogUtil.d(TAG, "onSessionConfigured: cameraId=" + id + ",modeTag="+mode + ", currentZoomValue = " +
                    mCurrentZoomValue);
            if (Utils.isWideAngleCam(id)) {
                float targetZoom = 0.6f;
                final int submode = mode.getSubMode();
                if (submode == 5
                        && "on".equals(mCameraUI.getPreferenceValueFromKey("pref_video_super_eis_key"))
                        && ProductConfig.isVideoSuperEisOnlyUwSupport) {
                    targetZoom = 1.0f;
                }
                if (targetZoom != mCurrentZoomValue) {
                    mCurrentZoomValue = targetZoom;

                    // The posted relabel happens only in sub mode 5 and only when no tap animator
                    // is running.
                    if (submode == 5 && (mZoomAnimator == null
                            || !mZoomAnimator.isRunning())) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // If the ZoomAnimator is running, the updateAnimator will update this value
                                updateZoomIndicatorText(mCurrentZoomValue, null);
                            }
                        });
                    }
                }
            }
            if (mode.getSubMode() == 12) {
                final int sfeStatus = mSettingContext.getMacroSfeStatus();
                if (sfeStatus == 0) {
                    // SFE status 0 gives 2.0, and any other status gives 1.0.
                    mCurrentZoomValue = 2.0f;
                } else {
                    mCurrentZoomValue = 1.0f;
                }
                LogUtil.i(TAG, "onSessionConfigured: sfeStatus = " + sfeStatus +
                        "    mCurrentZoomValue = " + mCurrentZoomValue);
            }
            mUiEventProxy.setZoomRatio(mCurrentZoomValue);
        }
    }

    public void onModeChangeBlurStart() {
        LogUtil.d(TAG, "onModeChangeBlurStart");
        // The macro button is hidden at blur start, and detections are ignored until
        // onModeChangeBlurEnd.
        mModeChangeBlurAnimShowing = true;
        if (mAutoMacroResultBtn != null && mAutoMacroResultBtn.getVisibility() == View.VISIBLE) {
            mAutoMacroResultBtn.setVisibility(View.GONE);
        }
    }

    public void onModeChangeBlurEnd() {
        LogUtil.d(TAG, "onModeChangeBlurEnd");
        mModeChangeBlurAnimShowing = false;
    }

    public void updateAutoMacroResult(boolean isMacro) {
        if (mIsVideoRecording || mModeChangeBlurAnimShowing) {
            return;
        }
        LogUtil.d(TAG, "updateAutoMacroResult: detected:" + isMacro);
        // Visibility is changed only when it differs from the detection, so repeated identical
        // results cause no view updates.
        if (isMacro != (mAutoMacroResultBtn.getVisibility() == View.VISIBLE)) {
            mAutoMacroResultBtn.setVisibility(isMacro ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * An id of -2 only deselects an already selected button. Forced or non-AUTO results cancel a
     * pending hide and switch the icon when the type changed, but never to TEXT on the wide
     * camera. A non-forced AUTO result schedules one hide: 500 ms in mode 0 and 3000 ms otherwise.
     */
    public void updateAsdResult(int id, boolean force) {
        AsdHelper.AsdSceneType newType = AsdHelper.AsdSceneType.convertSceneType(id);
        if (LogUtil.isLoggable(2)) {
            LogUtil.d(TAG, "updateAsdResult: id=" + id + ", force" + force);
        }
        if (id == -2 && mAsdResultBtn.isSelected()) {
            mAsdResultBtn.setSelected(false);
            return;
        }
        if (force || newType != AsdHelper.AsdSceneType.AUTO) {
            if (mHandler.hasMessages(sMSG_HIDE_ASD_AUTO_TYPE)) {
                mHandler.removeMessages(sMSG_HIDE_ASD_AUTO_TYPE);
            }
            LogUtil.v(TAG, "updateAsdResult: cur=" + mCurrentAsdType.getId() + ", tar=" + newType.getId());
            if (newType.getId() != mCurrentAsdType.getId()
                    && (mCameraUI.getCameraId() != Utils.getWideAngleCameraId()
                    || newType.getId() != AsdHelper.AsdSceneType.TEXT.getId())) {
                mCurrentAsdType = newType;
                LogUtil.d(TAG, "TrackingTest, update asd icon");
                final boolean isNight = mCurrentAsdType == AsdHelper.AsdSceneType.NIGHT;
                // Only NIGHT and TEXT make the button visible; other types keep it gone while
                // still storing the type.
                mAsdResultBtn.setVisibility(isNight
                        || mCurrentAsdType == AsdHelper.AsdSceneType.TEXT ? View.VISIBLE : View.GONE);
                mAsdResultBtn.setImageDrawable(mCurrentAsdType.getIcon(mContext.getResources()));
                // In mode 0, a night icon's selection mirrors pref_photo_night_key; other cases
                // start unselected.
                if (isNight && mCurrentMode == 0) {
                    final String nightValue = mCameraUI.getPreferenceValueFromKey(
                            "pref_photo_night_key");
                    mAsdResultBtn.setSelected("on".equals(nightValue));
                } else {
                    mAsdResultBtn.setSelected(false);
                }
            }
        } else {
            // A hide already queued is left to run, so repeated AUTO results do not push the hide
            // later.
            if (mHandler.hasMessages(sMSG_HIDE_ASD_AUTO_TYPE)) return;
            if (mCurrentMode == 0) {
                mHandler.sendEmptyMessageDelayed(sMSG_HIDE_ASD_AUTO_TYPE, HIDE_ASD_NIGHT_DELAY);
            } else {
                mHandler.sendEmptyMessageDelayed(sMSG_HIDE_ASD_AUTO_TYPE, HIDE_ASD_AUTO_DELAY);
            }
        }
    }

    /**
     * Replaces the function buttons with the slider. The label wrapper grows from 2/3 to full size
     * over 120 ms, starting at the selected indicator's x (relative to the screen center) and 72
     * dp lower. The slider fades in, and the 2 s auto-hide is armed.
     */
    public void showZoomSlider() {
        hideBokehSliderBar();
        if (Boolean.TRUE.equals(mCameraUI.getViewModel().getFilterMenuOn().getValue())) {
            mCameraUI.hideFilterOnRestoreDefaults();
        }
        mSlideBarLayout.setVisibility(View.VISIBLE);
        mFunctionBtnLayout.setVisibility(View.INVISIBLE);
        float x = mZoomIndicator.getSelectIndicatorX();
        int[] location = new int[2];
        mZoomSlideTextViewWrapper.getLocationInWindow(location);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(120L);
        animationSet.setInterpolator(new PathInterpolator(0, 0, 0, 1));
        // Example: an indicator at x = 300 on a 1080 px screen starts the label 240 px left of its
        // resting spot.
        TranslateAnimation animation = new TranslateAnimation(
                x - ContextUtil.sScreenW / 2f,
                0,
                ContextUtil.dp2px(72),
                0
        );
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                0.6666666666667f, 1f, 0.6666666666667f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        animationSet.addAnimation(animation);
        animationSet.addAnimation(scaleAnimation);
        mZoomSlideTextViewWrapper.startAnimation(animationSet);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(120L);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        mZoomSliderView.startAnimation(alphaAnimation);
        mCameraUI.onSliderBarVisibilityChange(true);
        mHandler.removeMessages(sMSG_AUTO_HIDE);
        mHandler.sendEmptyMessageDelayed(sMSG_AUTO_HIDE, 2000);
    }

    /**
     * Acts only in modes 10 and 9. After the bokeh slider closes, the zoom indicator is shown
     * again when showZoomIndicator allows it.
     */
    public void hideBokehSliderBar() {
        if(mCurrentMode == 10 || mCurrentMode == 9) {
            mBokehUILayout.hideBokehSlider();
            if(showZoomIndicator(mCurrentMode)) {
                handleZoomIndicatorStatus(true, false);
            }
        }
    }

    /**
     * An expanded bokeh slider takes the place of both the zoom slider and the indicator row.
     */
    public void onBokehSliderExpand() {
        hideZoomSliderImmediately();
        mZoomIndicator.setVisibility(View.GONE);
    }

    /**
     * Mirrors showZoomSlider: the label shrinks back toward the indicator while the slider fades
     * out. The layout becomes INVISIBLE only when the animation ends. If the slider is not visible
     * or the mode lacks zoom, it hides at once instead.
     */
    public void hideZoomSlider() {
        if(mSlideBarLayout.getVisibility() == View.VISIBLE && (Utils.isModeSupportZoom(mCurrentMode))) {
            LogUtil.d(TAG, "mCurrentMode:" + mCurrentMode);
            float x = mZoomIndicator.getSelectIndicatorX();
            int[] location = new int[2];
            mZoomSlideTextViewWrapper.getLocationInWindow(location);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.setDuration(120L);
            animationSet.setInterpolator(new PathInterpolator(0, 0, 0, 1));
            ScaleAnimation scaleAnimation = new ScaleAnimation(
                    1f, 0.6666666666667f, 1f, 0.6666666666667f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            scaleAnimation.setDuration(120L);
            animationSet.addAnimation(scaleAnimation);
            TranslateAnimation animation = new TranslateAnimation(
                    0,
                    x - ContextUtil.sScreenW / 2f,
                    0,
                    ContextUtil.dp2px(72)
            );
            animationSet.addAnimation(animation);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSlideBarLayout.setVisibility(View.INVISIBLE);
                    mFunctionBtnLayout.setVisibility(View.VISIBLE);
                    mCameraUI.onSliderBarVisibilityChange(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mZoomSlideTextViewWrapper.startAnimation(animationSet);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(120L);
            alphaAnimation.setInterpolator(new LinearInterpolator());
            mZoomSliderView.startAnimation(alphaAnimation);
        } else{
            hideZoomSliderImmediately();
        }
    }

    /**
     * Hides without animation and sets the layout GONE, unlike the INVISIBLE end state of the
     * animated hide.
     */
    private void hideZoomSliderImmediately() {
        if (mHandler.hasMessages(sMSG_AUTO_HIDE)) {
            mHandler.removeMessages(sMSG_AUTO_HIDE);
        }
        mSlideBarLayout.setVisibility(View.GONE);
        mFunctionBtnLayout.setVisibility(View.VISIBLE);
        mCameraUI.onSliderBarVisibilityChange(false);
    }

    /**
     * Besides the base hide, cancels the auto-hide and drops the slider so that it is not left
     * open behind a hidden strip.
     */
    @Override
    public void hide() {
        super.hide();
        if (mHandler.hasMessages(sMSG_AUTO_HIDE)) {
            mHandler.removeMessages(sMSG_AUTO_HIDE);
        }
        hideZoomSliderImmediately();
    }

    public boolean isZoomIndicatorVisible() {
        if (mZoomIndicator == null) return false;
        return mZoomIndicator.getVisibility() == View.VISIBLE;
    }

    /**
     * True for a back camera without forced hiding, outside mode 2 on the wide camera, and while
     * the filter menu is closed. The filter value is unboxed, so that LiveData must hold a value.
     */
    private boolean showZoomIndicator(int postModeValue) {
        return Utils.isBackCamera(mCameraUI.getCameraId()) &&
                !mKeepZoomIndicatorGone && (postModeValue != 2
                || !Utils.isWideAngleCam(mCameraUI.getCameraId())) &&
                !((boolean) mViewModel.getFilterMenuOn().getValue());
    }

    /**
     * Recomputes ultra-wide support for the current mode. Mode 5 turns it off for super EIS
     * without EIS-only-ultra-wide support, or for night or SHDR without matching ultra-wide
     * support. The indicator is then rebuilt, with the argument used as its animate flag.
     */
    public void setUltraWideAngleLensSupport(boolean isInit) {
        isUltraWideAngleLensSupport = Utils.isModeSupportZoomWideAngle(mCurrentMode);
        if (mCurrentMode == 5) {
            boolean isNight = "on".equals(mCameraUI.getPreferenceValueFromKey("pref_video_night_key"));
            boolean isSHDR = "on".equals(mCameraUI.getPreferenceValueFromKey("pref_video_shdr_key"));
            boolean isSuperEIS = "on".equals(mCameraUI.getPreferenceValueFromKey("pref_video_super_eis_key"));
            if ((isSuperEIS && !ProductConfig.isVideoSuperEisOnlyUwSupport)
                    || (!ProductConfig.isSupportNightVideoUW && isNight)
                    || (!ProductConfig.isSupportVideoSHDRUW && isSHDR)) {
                isUltraWideAngleLensSupport = false;
            }
        }
        setZoomIndicator(false, isInit);
    }

    /**
     * With high picture size on in mode 0, show becomes true only on SAT products, which also lose
     * indicator-tap zoom. Keep-gone is set before the visibility checks, so showZoomIndicator sees
     * the new value. Visibility is not changed while recording.
     */
    public void handleZoomIndicatorStatus(boolean show, boolean resetZoom) {
        if (TextUtils.equals("on", mSettingContext.getPreferenceValueFromKey("pref_camera_high_picture_size_key"))
                && mCurrentMode == 0) {
            if (ProductConfig.isSupportSAT) {
                mZoomIndicator.updateIndicatorZoomEnable(false);
            }
            show = ProductConfig.isSupportSAT ? true : false;
        }
        mKeepZoomIndicatorGone = !show;
        LogUtil.i(TAG, "handleZoomIndicatorStatus: show = " + show
                + " resetZoom=" + resetZoom);
        if (Utils.isModeSupportZoom(mCurrentMode)
                && Utils.isBackCamera(mCameraUI.getCameraId()) && showZoomIndicator(mCurrentMode)) {
            if (!mIsVideoRecording) {
                mZoomIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            if (resetZoom) {
                // The UI is reset only if updateZoomValue accepted 1x; a refused lens switch while
                // busy leaves everything as it was.
                if (!updateZoomValue(1.0f, false)) {
                    return;
                }
                // When the wide-lens item is shown, 1x is the second item, so index 1 is
                // relabeled.
                int zoomIndex = mZoomIndicator.isCurrentShowWideAngleLens() ? 1 : 0;
                mCurrentZoomValue = 1.0f;
                String text = String.valueOf(1.0f).replace(".0", "");
                mZoomIndicator.updateText(zoomIndex, text, null);
                mZoomSliderView.setCurrentValue(mCurrentZoomValue);
                mZoomSliderTextView.setText(text);
            }
        }
    }

    /**
     * Shows or hides the ultra-wide stop on both the indicator and the slider, but only for a back
     * camera in a zoom mode.
     */
    public void updateZoomIndicator(boolean supportWideAngleLens) {
        if (Utils.isModeSupportZoom(mCurrentMode)
                && Utils.isBackCamera(mCameraUI.getCameraId())) {
            mZoomIndicator.updateIndicator(supportWideAngleLens);
            mZoomSliderView.setSupportUltraWideAngle(supportWideAngleLens,
                    mSettingContext.isModeSupportSAT(mCurrentMode) && Utils.isSatCamera(mCameraUI.getCameraId()));
        }
    }

    public void updateIndicatorZoomEnable(boolean enable) {
        if (Utils.isModeSupportZoom(mCurrentMode)
                && Utils.isBackCamera(mCameraUI.getCameraId())) {
            // Disabling on a non-wide camera resets the zoom UI to 1x, while on the wide camera
            // the slider is only hidden.
            if (!enable &&  mCameraUI.getCameraId() != Utils.getWideAngleCameraId()) {
                onZoomRatioReset(mCurrentMode);
            } else if (mCameraUI.getCameraId() == Utils.getWideAngleCameraId()) {
                hideZoomSlider();
            }
            mZoomIndicator.updateIndicatorZoomEnable(enable);
        }
    }

    /**
     * Re-enables indicator zoom after high picture size is turned off, in zoom modes only.
     */
    public void updateZoomEnableHighSizeOff() {
        if (!Utils.isModeSupportZoom(mCurrentMode)) {
            return;
        }
        mZoomIndicator.updateIndicatorZoomEnable(true);
    }

    /**
     * Hides the panorama-night switch while the panorama shutter is held. This applies only in
     * panorama modes on supporting products and only once the switch is bound.
     */
    public void onPanoramaShutterButtonPressed(boolean hide) {
        if (mPanoNightSwitchView == null
                || !CameraModeTag.isPanoramaMode(mCurrentMode)
                || !ProductConfig.isSupportPanoramaNight) return;
        mPanoNightSwitchView.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Type 1, or type 2 in mode 2, resets the zoom UI. Modes 5 and 0 recompute the ultra-wide
     * stop, and types 1 and 8 in mode 5 re-evaluate keep-gone. A front camera outside video modes
     * is set to 1 plus the default crop.
     */
    @Override
    public void onCameraIdChanged(int type) {
        LogUtil.d(TAG, "onCameraIdChanged");
        mAutoMacroResultBtn.setVisibility(View.GONE);
        // Called with true, so a remembered TEXT choice is not restored after a camera switch; a
        // remembered night choice is.
        handleAsdSelectMemoryStatus(true);
        int mode = mCameraUI.getModeTag().getSubMode();
        if (type == 1
                || type == 2 && mode == 2) {
            onZoomRatioReset(mode);
        }
        if (Utils.isModeSupportZoom(mode)) {
            if (mode == 5
                    || mode == 0) {
                final boolean enable = mode == 5 ?
                        isVideoWideLensSupport() : isUltraWideAngleLensSupport;
                mZoomIndicator.updateIndicator(enable);
                mZoomSliderView.setSupportUltraWideAngle(enable,
                        mSettingContext.isModeSupportSAT(mode) && Utils.isSatCamera(mCameraUI.getCameraId()));
            }
            boolean isNight = "on".equals(mCameraUI.getPreferenceValueFromKey("pref_video_night_key"));
            boolean isSuperEIS = "on".equals(mCameraUI.getPreferenceValueFromKey("pref_video_super_eis_key"));
            if ((type == 1 || type == 8)
                    && mode == 5) {
                mKeepZoomIndicatorGone = isVideoZoomDisabled(isNight, isSuperEIS);
            }
            mZoomIndicator.setVisibility((showZoomIndicator(mode) ? View.VISIBLE : View.GONE));
            LogUtil.d(TAG, "onCameraIdChanged mKeepZoomIndicatorGone=" +
                    mKeepZoomIndicatorGone + " showZoom=" + showZoomIndicator(mode));
            if (Utils.isFrontCamera(mCameraUI.getCameraId())
                    && !CameraModeTag.isVideoMode(mode)) {
                final float target = ProductConfig.sFrontCameraDefaultCropRatio + 1.0f;
                updateZoomValue(target, false);
            }
            if (mFrontZoomIndicator != null) {
                boolean display = Utils.isFrontCamera(mCameraUI.getCameraId())
                        && mode == 0;
                mFrontZoomIndicator.setVisibility(display ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        // Rotates the content view to follow the device orientation.
        com.taltato.camera.ui.utils.Utils.setOrientation(mContentView, orientation, true);
    }

    // True when the zoom needs a lens switch that cannot happen while the camera is busy.
    private boolean isNeedChangeIdWhenZoomChange(float zoom) {
        // A SAT camera in a SAT mode zooms across 1x without switching, so it never needs a camera
        // change here. The front camera never does either.
        if (mCameraUI.isFrontCam()) return false;
        int cameraID = mCameraUI.getCameraId();
        boolean isSatCamera = Utils.isSatCamera(cameraID);
        int mode = mCurrentMode;
        boolean needChangId = (zoom < 1 && !Utils.isWideAngleCam(cameraID)
                && !isSatCamera || zoom >= 1 && Utils.isWideAngleCam(cameraID)) ? true : false;
        if (needChangId && isSatCamera && mSettingContext.isModeSupportSAT(mode)) {
            return false;
        }
        // Example: zoom 0.6 on the main back camera while it is not idle gives true, and zoom 2.0
        // on the wide camera while not idle also gives true.
        return (zoom < 1 && !Utils.isWideAngleCam(cameraID) && !isSatCamera && !mUiEventProxy
                .isIdle() || zoom >= 1 && Utils.isWideAngleCam(cameraID) && !mUiEventProxy
                .isIdle()) ? true : false;
    }

    /**
     * Returns false only when a lens switch is needed and the proxy is not idle. The front camera
     * and SAT-mode cameras set the ratio directly. Below 1x on the main camera, or at or above 1x
     * on the wide camera outside mode 2, a switch is requested instead. The back value is stored
     * even when a switch was requested.
     */
    private boolean updateZoomValue(float zoom, boolean forceUpdate) {
        LogUtil.i(TAG,"updateZoomValue: "+zoom);
        if (mCameraUI.isFrontCam()) {
            mFrontZoomValue = zoom;
            mUiEventProxy.setZoomRatio(zoom);
        } else {
            int cameraID = mCameraUI.getCameraId();
            boolean isSatCamera = Utils.isSatCamera(cameraID);
            int mode = mCurrentMode;
            if (isSatCamera && mSettingContext.isModeSupportSAT(mode)) {
                mUiEventProxy.setZoomRatio(zoom);
                mChangeCameraIdInIdle = UNSUPPORTED;
                // Below 1x in video without night support on the ultra-wide, drop the night ASD icon.
                if (mCurrentMode == 5 && zoom < 1) {
                    if (mAsdResultBtn.getVisibility() == View.VISIBLE && !ProductConfig.isSupportNightVideoUW) {
                        updateAsdResult(AsdHelper.AsdSceneType.AUTO.getId(), true);
                    }
                }
            } else if (zoom < 1 && !Utils.isWideAngleCam(cameraID) && !isSatCamera && !forceUpdate) {
                if (!mUiEventProxy.isIdle()) {
                    return false;
                }
                // When the proxy cannot switch at once, the target id is kept for
                // onCameraPreviewUpdated to commit later.
                if (!mUiEventProxy.switchCameraId(6)) {
                    mChangeCameraIdInIdle = Utils.getWideAngleCameraId();
                }
                mNeedUpdateZoomWhenCameraOpen = false;
            } else if (zoom >= 1 && Utils.isWideAngleCam(cameraID) && mCurrentMode != 2
                    && !forceUpdate) {
                if (!mUiEventProxy.isIdle()) {
                    return false;
                }
                if (!mUiEventProxy.switchCameraId(6)) {
                    mChangeCameraIdInIdle = Utils.getFirstBackCameraId();
                }
                mNeedUpdateZoomWhenCameraOpen = true;
            } else {
                // All other cases, including forced updates and zoom on the wide camera in mode 2,
                // set the ratio and clear any pending switch.
                mUiEventProxy.setZoomRatio(zoom);
                mChangeCameraIdInIdle = UNSUPPORTED;
            }
            mCurrentZoomValue = zoom;
        }
        return true;
    }

    /**
     * Unless a reset is requested, only modes that reset zoom after resume act, and only when zoom
     * is not at its default. On the wide camera outside mode 2, the camera id is reset and the UI
     * flag is passed so the indicator is relabeled to 1x.
     */
    public void onResumeForZoom(boolean resetZoom) {
        CameraModeTag mode = mCameraUI.getModeTag();
        float target = (CameraModeTag.isVideoMode(mode.getSubMode()) ?
                0.0f : ProductConfig.sFrontCameraDefaultCropRatio) + 1.0f;
        LogUtil.i(TAG, "onResumeForZoom: " + resetZoom + target);
        if (!resetZoom && (mCurrentZoomValue != 1.0f || (Utils.isFrontCamera(mCameraUI.getCameraId()) && mCurrentZoomValue != target))) {
            if (Utils.isModeResetZoomAfterResume(mode.getSubMode())) {
                int id = mCameraUI.getCameraId();
                boolean wideAngelCam = id == Utils.getWideAngleCameraId();
                boolean isMultiMode = mode.getSubMode() != 2;
                if (wideAngelCam && isMultiMode) {
                    mCameraUI.getSettingContext().resetCameraIdInNormalResume();
                }
                onZoomRatioReset(mode.getSubMode(), wideAngelCam && isMultiMode);
            }
        }
    }

    /**
     * Rounds to one decimal and picks the last indicator value not above it. For example, with
     * values [0.6, 1, 2], 1.46 rounds to 1.5 and gives index 1 with text "1.5", while 0.6 gives
     * the short form ".6". Returns the text written into the indicator.
     */
    private String updateZoomIndicatorText(float value, String focal) {
        String text;
        int zoomIndex = 0;
        value = Math.round(value * 10) / 10f;
        for (int i = 0; i < mZoomIndicatorValue.size(); i++) {
            if (value >= mZoomIndicatorValue.get(i)) {
                zoomIndex = i;
            }
        }
        if (value == 0.6f) {
            text = ".6";
        } else {
            text = String.valueOf(MathUtils.round(value, 1f,1,1))
                    .replace(".0", "");
        }
        // When ultra-wide is supported but the wide item is not currently shown, the index is
        // shifted down one to match the visible items.
        zoomIndex = isUltraWideAngleLensSupport &&
                !mZoomIndicator.isCurrentShowWideAngleLens() &&
                zoomIndex > 0 ? zoomIndex - 1 : zoomIndex;
        mZoomIndicator.updateText(zoomIndex, text, focal);
        return text;
    }

    /**
     * Restores ASD state from preferences. Mode 5 follows the video night preference, shows the
     * button only for a back camera or supported front night, and aligns the CameraPreference
     * object with it. Mode 0 restores night always, and text only when this is not a camera
     * switch.
     */
    private void handleAsdSelectMemoryStatus(boolean isCameraSwitch) {
        String asdSelectResultValue = mCameraUI.getSettingContext().getPreferenceValueFromKey("pref_asd_select_result_key");
        boolean isAsdSelectNight = AsdHelper.AsdSceneType.NIGHT.getTypeName().equals(asdSelectResultValue);
        boolean isVideoNight = "on".equals(mCameraUI.getPreferenceValueFromKey("pref_video_night_key"));
        if (mAsdResultBtn == null) return;
        if (mCurrentMode == 5) {
            mCurrentAsdType = isVideoNight ? AsdHelper.AsdSceneType.NIGHT : AsdHelper.AsdSceneType.AUTO;
            mAsdResultBtn.setImageDrawable(mCurrentAsdType.getIcon(mContext.getResources()));
            mAsdResultBtn.setVisibility(isVideoNight && (Utils.isBackCamera(mCameraUI.getCameraId())
                    || ProductConfig.isSupportNightVideoFront) ? View.VISIBLE : View.GONE);
            mAsdResultBtn.setSelected(isVideoNight);
            CameraPreference cameraPreference = mSettingContext.getCameraPreference("pref_video_night_key");
            if (isVideoNight && !"on".equals(cameraPreference.getValue())) {
                cameraPreference.setValue("on");
            } else if (!isVideoNight && "on".equals(cameraPreference.getValue())) {
                cameraPreference.setValue("off");
            }
        } else if (mCurrentMode == 0) {
            boolean isAsdSelectText = AsdHelper.AsdSceneType.TEXT.getTypeName().equals(asdSelectResultValue);
            if (isAsdSelectNight) {
                mCurrentAsdType = AsdHelper.AsdSceneType.NIGHT;
            } else if (!isCameraSwitch && isAsdSelectText && mCurrentAsdType != AsdHelper.AsdSceneType.TEXT) {
                mCurrentAsdType = AsdHelper.AsdSceneType.TEXT;
            }
            if (isAsdSelectNight || !isCameraSwitch && isAsdSelectText) {
                mAsdResultBtn.setImageDrawable(mCurrentAsdType.getIcon(mContext.getResources()));
                mAsdResultBtn.setVisibility(View.VISIBLE);
                mAsdResultBtn.setSelected(true);

            }
        }
    }

    /**
     * Only mode 0 acts. Selecting night resets every night-conflicting setting, with the aspect
     * ratio written back to its default through the setting context. Selecting text resets the
     * text-conflicting settings.
     */
    private void handleAsdMutexWithSmb(final int mode) {
        if (mode == 0) {
            if (mCurrentAsdType.getId() == AsdHelper.AsdSceneType.NIGHT.getId()) {
                for (String key : AsdHelper.SMB_MUTEX_IN_ASD_NIGHT) {
                    if ("pref_camera_picture_aspect_ratio_key".equals(key)) {
                        ListPreference pi = (ListPreference) mCameraUI.getSettingContext()
                                .getCameraPreference(key);
                        mCameraUI.getSettingContext().setPreferenceValueToKey(key,
                                pi.getDefaultValue());
                    } else {
                        mCameraUI.getSettingContext().getCameraPreference(key).resetValue();
                    }
                }
            } else if (mCurrentAsdType.getId() == AsdHelper.AsdSceneType.TEXT.getId()) {
                for (String key : AsdHelper.SMB_MUTEX_IN_ASD_TEXT) {
                    mCameraUI.getSettingContext().getCameraPreference(key).resetValue();
                }
            }
        }
    }

    /**
     * Resets zoom UI state without sending a ratio. It cancels the tap animator and indicator
     * animation and drops the slider. The front camera goes back to the unselected default crop
     * (1.0 in video), when its toggle exists. The back camera goes to 1x when the first vararg is
     * true, or in a zoom mode off the wide camera.
     */
    public void onZoomRatioReset(int mode, boolean... resetUI) {
        if (mZoomAnimator != null && mZoomAnimator.isRunning()) {
            mZoomAnimator.cancel();
        }
        if(mZoomIndicator != null) mZoomIndicator.cancelAnimation();
        hideZoomSliderImmediately();
        boolean isUserCall = resetUI != null && resetUI.length > 0 && resetUI[0];
        final boolean front = mCameraUI.isFrontCam();
        // The Throwable is passed only so the log carries the caller's stack trace.
        LogUtil.i(TAG, "onZoomRatioReset: front=" + front + ",mode=" + mode, new Throwable());
        if (front) {
            if (mFrontZoomIndicator != null) {
                setFrontZoomIndicatorSelected(false, null);
                float initVal = CameraModeTag.isVideoMode(mode)
                        ? 0f : ProductConfig.sFrontCameraDefaultCropRatio;
                mFrontZoomValue = 1f + initVal;
            }
        } else {
            if (isUserCall || (Utils.isModeSupportZoom(mode) && mCameraUI.getCameraId() != Utils.getWideAngleCameraId())) {
                int index = mZoomIndicator.isCurrentShowWideAngleLens() ? 1 : 0;
                mCurrentZoomValue = 1.0f;
                String text = String.valueOf(1.0f).replace(".0", "");
                mZoomIndicator.updateText(index, text, null);
                mZoomSliderView.setCurrentValue(1.0f);
                mZoomSliderTextView.setText(text);
            }
        }
    }

    /**
     * Switches the slider to the video zoom range with 27 ticks; onFbVideoStopped restores the
     * default range.
     */
    public void onFbVideoStarted() {
        if (mZoomSliderView != null) {
            mZoomSliderView.updateSupportZoomRange(
                    27,
                    mContext.getResources().getDimension(R.dimen.zoom_slider_manual_max_move_offset),
                    ProductConfig.VIDEO_MAX_ZOOM);
        }
    }

    public void onFbVideoStopped() {
        if (mZoomSliderView != null) {
            mZoomSliderView.updateSupportZoomRange(
                    getMaxZoomIndicatorCount(),
                    mZoomSliderMaxMoveOffset,
                    ProductConfig.MAX_ZOOM);
        }
    }

    /**
     * Enters recording layout. The slider and ASD/macro buttons are hidden, and the indicator is
     * hidden on the wide camera or in mode 7. Otherwise the ultra-wide stop is removed, except in
     * a SAT-capable mode 5. The strip then slides down.
     */
    @Override
    public void onVideoCaptureStart() {
        LogUtil.d(TAG, "onVideoCaptureStart");
        hideZoomSlider();
        mIsVideoRecording = true;
        mZoomIndicator.setSoundEffectsEnabled(false);
        mZoomSliderView.setShowBackground(false);
        if (mAsdResultBtn.getVisibility() == View.VISIBLE) {
            mAsdResultBtn.setVisibility(View.GONE);
        }
        if (mAutoMacroResultBtn.getVisibility() == View.VISIBLE) {
            mAutoMacroResultBtn.setVisibility(View.GONE);
        }
        if (mCameraUI.getCameraId() == Utils.getWideAngleCameraId()) {
            mZoomIndicator.setVisibility(View.GONE);
        } else if (mCurrentMode == 7) {
            mZoomIndicator.setVisibility(View.GONE);
        } else if(mCurrentMode != 5 || !mSettingContext.isModeSupportSAT(mCurrentMode)){
            mZoomIndicator.updateIndicator(false);
            mZoomSliderView.setSupportUltraWideAngle(false, false);
        }
        // The running slide is cancelled before new values are set, so a return slide still in
        // progress is replaced rather than merged.
        mRecordingContentTranslationAnimator.cancel();
        mRecordingContentTranslationAnimator.setFloatValues(0,
                mContext.getResources().getDimensionPixelSize(R.dimen.bottom_function_video_recording_translation));
        mRecordingContentTranslationAnimator.start();
    }

    /**
     * Leaves recording layout. A selected ASD button reappears unless it is front-camera mode 5
     * without front night support. The indicator and ultra-wide stop are restored per camera and
     * mode, and the strip slides back up.
     */
    @Override
    public void onVideoCaptureStop() {
        LogUtil.d(TAG, "onVideoCaptureStop");
        hideZoomSlider();
        mIsVideoRecording = false;
        mZoomIndicator.setSoundEffectsEnabled(true);
        mContentView.setTranslationY(0.0f);
        mZoomSliderView.setShowBackground(true);
        final boolean isNotSupportAsd = mCurrentMode == 5 &&
                mCameraUI.isFrontCam() && !ProductConfig.isSupportNightVideoFront;
        if (mAsdResultBtn.getVisibility() != View.VISIBLE && mAsdResultBtn.isSelected()
                && !isNotSupportAsd) {
            mAsdResultBtn.setVisibility(View.VISIBLE);
        }
        if (mCameraUI.getCameraId() == Utils.getWideAngleCameraId()) {
            if (!ProductConfig.isVideoSuperEisOnlyUwSupport
                    || !"on".equals(mCameraUI.getPreferenceValueFromKey("pref_video_super_eis_key"))) {
                mZoomIndicator.setVisibility(View.VISIBLE);
            }
        } else if (mCurrentMode == 7 && !mCameraUI.isFrontCam()) {
            mZoomIndicator.setVisibility(View.VISIBLE);
        } else {
            final boolean enable = mCurrentMode == 5
                    ? isVideoWideLensSupport() : isUltraWideAngleLensSupport;
            mZoomIndicator.updateIndicator(enable);
            mZoomSliderView.setSupportUltraWideAngle(enable,
                    mSettingContext.isModeSupportSAT(mCurrentMode) && Utils.isSatCamera(mCameraUI.getCameraId()));
        }
        mRecordingContentTranslationAnimator.cancel();
        mRecordingContentTranslationAnimator.setFloatValues(mContext.getResources()
                .getDimensionPixelSize(R.dimen.bottom_function_video_recording_translation), 0);
        mRecordingContentTranslationAnimator.start();
    }

    /**
     * Allows the ultra-wide stop in video only on a back camera with super EIS off and with night
     * and SHDR either off or supported on ultra-wide.
     */
    private boolean isVideoWideLensSupport() {
        final boolean isNight = "on".equals(mCameraUI
                .getPreferenceValueFromKey("pref_video_night_key"));
        final boolean isSuperEIS = "on".equals(mCameraUI
                .getPreferenceValueFromKey("pref_video_super_eis_key"));
        final boolean isSHDR = "on".equals(mCameraUI
                .getPreferenceValueFromKey("pref_video_shdr_key"));
        return Utils.isBackCamera(mSettingContext.getCameraId())
                && !isSuperEIS
                && (ProductConfig.isSupportNightVideoUW || !isNight)
                && (ProductConfig.isSupportVideoSHDRUW || !isSHDR);
    }

    /**
     * Continuous shooting hides the strip for its whole duration and shows it again when it stops.
     */
    public void onContinuousShotStart() {
        hide();
    }
    public void onContinuousShotStop() {
        show();
    }

    /**
     * For the front camera on products with front zoom, stops the text fade and snaps to the icon
     * state. Otherwise, the back indicator's own animation is cancelled.
     */
    private void cancelZoomIndicatorAnimator() {
        if (ProductConfig.isSupportFrontCamZoom && (!Utils.isBackCamera(mSettingContext.getCameraId()))) {
            if(mAnimator != null){
                mAnimator.cancel();
                mFrontZoomIndicatorText.setVisibility(View.INVISIBLE);
                mFrontZoomIndicatorText.setAlpha(0.0f);
                mFrontZoomIndicatorImage.setVisibility(View.VISIBLE);
                mFrontZoomIndicatorImage.setAlpha(1.0f);
            }
        }else{
            mZoomIndicator.CancelAnim();
        }
    }
    /**
     * A mode change cancels indicator animations, forces a zoom UI reset, returns the ASD and
     * video night preferences to defaults, and hides the indicator for modes without zoom.
     */
    @Override
    public void onCameraModeChange(int mode) {
        cancelZoomIndicatorAnimator();
        onZoomRatioReset(mode, true);
        mCameraUI.getSettingContext().getCameraPreference("pref_asd_select_result_key").resetValue();
        mCameraUI.getSettingContext().getCameraPreference("pref_video_night_key").resetValue();
        mAutoMacroResultBtn.setVisibility(View.GONE);
        if(!Utils.isModeSupportZoom(mode)) {
            mZoomIndicator.setVisibility(View.GONE);
        }
    }

    public void onStop() {
        // Drops every pending message and post, so queued slider or ASD hides do not fire after
        // stop.
        mHandler.removeCallbacksAndMessages(null);
    }
    /**
     * The timer countdown hides the strip; onTimerEnd shows it again only if no other state needs
     * it hidden.
     */
    public void onTimerStart() {
        hide();
    }

    public void onTimerEnd() {
        // Shows again only when the mode bottom is collapsed, both menus are explicitly closed,
        // and the camera is not the wide camera in sub mode 2.
        if (!mCameraUI.isModeBottomExpanded() &&
                Boolean.FALSE.equals(mViewModel.getFilterMenuOn().getValue()) &&
                Boolean.FALSE.equals(mViewModel.getColorModeMenuOn().getValue())
                && (mCameraUI.getModeTag().getSubMode() != 2
                        || !Utils.isWideAngleCam(mCameraUI.getCameraId()))) {
            show();
        }
    }

    /**
     * Returns the back-camera value only; the front ratio is kept separately.
     */
    public float getCurrentZoomValue() {
        return mCurrentZoomValue;
    }
    /**
     * Returns 0 when the slider was never bound.
     */
    public float getMaxZoomValue() {
        if (mZoomSliderView != null) {
            return mZoomSliderView.getMaxZoomValue();
        }
        return 0.0f;
    }

    /**
     * Maps a focal-length value to a zoom ratio for the given camera.
     * @param value focal-length value
     * @param cameraId current camera id
     * */
    public void changeFocalToZoom (String value, int cameraId) {
        // With null characteristics, an empty focal array and a null sensor size are passed on to
        // ProductConfig for mapping.
        if (value == null) return;
        CameraCharacteristics cameraCharacteristics = mCameraUI.getSettingContext().getCameraCharacteristics(cameraId);
        float[] focalLengths = new float[0];
        SizeF sensorSize = null;
        if (cameraCharacteristics != null) {
            focalLengths = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        }
        int subMode = mCameraUI.getModeTag().getSubMode();
        final int sfeStatus = mSettingContext.getMacroSfeStatus();
        float zoomRatio = ProductConfig.mapFocalToZoomRatio(value, cameraId,
                subMode, sfeStatus, sensorSize,
                focalLengths);
        // Only stores the result in the back or front field; the ratio reaches the camera later,
        // for example in onSessionConfigured.
        if (Utils.isBackCamera(cameraId)) {
            mCurrentZoomValue = zoomRatio;
        } else {
            mFrontZoomValue = zoomRatio;
        }
        LogUtil.i(TAG, "changeFocalToZoom: ratio" + zoomRatio + ", id=" + cameraId);
    }
}
