/*
 * Builds the video-mode overlay: a function row holding a beauty button and an HDR-plus toggle,
 * plus a beauty slider panel that takes the row's place while open. A boolean from the view model
 * (getVideoSliderOn) decides which of the two is visible. The beauty button, the slider's value
 * hint and the auto-hide message change the panel only by setting that flag. One preference
 * listener, shared by the beauty and SHDR preferences, keeps the cached beauty value and the
 * HDR-plus button's visibility current. onModeOpen must run first because it inflates the views
 * and registers the listeners that onModeClose later removes.
 */
package com.taltato.camera.ui.modeui;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.commonui.RotateImageView;
import com.taltato.camera.ui.commonui.RotateTextView;
import com.taltato.camera.ui.commonui.SliderView;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.preference.ProgressPreference;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

public class VideoUINode extends AbstractModeUINode implements View.OnClickListener {
    private static final String TAG = "VideoUINode";
    private boolean mIsSupportVideoBeauty;
    private ListPreference mShdr;
    private static boolean mIsHdr10Selected = false ;
    private View mContentView;

    //beauty slider
    public static final int sMSG_VIDEO_SLIDER_AUTO_HIDE = 10003;
    /**
     * While true, show() returns early, so the node stays hidden behind the review UI.
     */
    private boolean mVideoReviewUIShow;
    private ProgressPreference mBeauty;
    private View mFuncLayout , mSliderLayout;
    private RotateImageView mBeautyBtn;
    private RotateTextView mSliderValueHint;
    private RotateImageView mVideoHdrPlusBtn;
    private SliderView mBeautySliderView;
    /**
     * Cached beauty preference string, refreshed by mPrefListener and parsed with Integer.parseInt
     * when the slider opens, so a non-numeric value throws NumberFormatException there.
     */
    private String mBeautyValue;
    private Drawable mBeautyLeftDrawable, mBeautyRightDrawable;
    /**
     * Bound to the main looper so the flag change made by hideBeautySlider runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == sMSG_VIDEO_SLIDER_AUTO_HIDE) {
                hideBeautySlider();
            }
        }
    };

    public VideoUINode(ViewGroup parent, CameraUIContext uiContext, UiEventProxy eventProxy) {
        super(parent,uiContext,eventProxy);
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup container) {
        // Views are inflated before the quality check below, because onVideoQualityChanged
        // immediately calls show() or hide().
        View view = initUiNodeComponent();

        String videoQuality = mSettingContext.getPreferenceValueFromKey("pref_video_quality_key");
        // The current video quality decides mIsSupportVideoBeauty, which later gates show() in the
        // capture and review callbacks.
        onVideoQualityChanged(mSettingContext.isSupportBeautyVideo(videoQuality));
        mShdr = (ListPreference) mCameraUI.getPreferenceFromKey("pref_video_shdr_key");
        mShdr.registerPreferenceOutStatusListener(mPrefListener);

        if (ProductConfig.isSupportBeautyVideo) {
            mBeauty = (ProgressPreference) mCameraUI.getPreferenceFromKey("pref_video_beauty_key");
            mBeautyValue = mBeauty.getValue();
            mBeauty.registerPreferenceOutStatusListener(mPrefListener);
            // The observer is tied to this node's lifecycle. True hides the function row and shows
            // the slider with its circle style and the cached value. False restores the row and
            // collapses the bottom area.
            mViewModel.getVideoSliderOn().observe(this, new Observer<Boolean>() {
                        @Override
                        public void onChanged(Boolean isShow) {
                            if (isShow) {
                                initialBeautySliderData();
                                mFuncLayout.setVisibility(View.GONE);
                                mCameraUI.onSliderBarVisibilityChange(true);
                                mCameraUI.onModeBottomExpand();
                                mSliderLayout.setVisibility(View.VISIBLE);
                                mBeautySliderView.setCircleDrawResource(ContextCompat.getColor(mContext, R.color.bokeh_circle_selected_color)
                                        , ContextCompat.getColor(mContext, R.color.bokeh_circle_normal_color)
                                        , mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_circle_stroke)
                                        , mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_circle_radius));
                                mBeautySliderView.updateCircleValueData(mContext.getResources().getDimension(R.dimen.bokeh_circle_line_width));
                                mBeautySliderView.setInsideDrawable(mBeautyLeftDrawable, mBeautyRightDrawable);
                                // For example, a cached "40" sets slider index 40 and shows 40 in
                                // the hint.
                                int currentBeauty = Integer.parseInt(mBeautyValue);
                                LogUtil.i(TAG, "onChanged: " + mBeautyValue);
                                mBeautySliderView.setCurrentIndex(currentBeauty);
                                updateBeautySlider(currentBeauty);
                            } else {
                                mSliderLayout.setVisibility(View.GONE);
                                mFuncLayout.setVisibility(View.VISIBLE);
                                mCameraUI.onSliderBarVisibilityChange(false);
                                mCameraUI.onModeBottomContract();
                            }
                        }
                    });
        }
        return view;
    }

    protected View initUiNodeComponent() {
        LogUtil.d(TAG, "add video beauty ui.");
        // A view left over from an earlier open is detached from its parent first, since a fresh
        // one is inflated below.
        if (mContentView != null) {
            ViewParent viewParent = mContentView.getParent();
            if (viewParent != null) {
                LogUtil.d(TAG, "the view is redundant.");
                ((ViewGroup) viewParent).removeView(mContentView);
            }
        }
        mContentView = mInflater.inflate(R.layout.video_beauty_switch, null, false);
        mFuncLayout = mContentView.findViewById(R.id.video_func_layout);
        if (ProductConfig.isSupportBeautyVideo) {
            mBeautyBtn = mFuncLayout.findViewById(R.id.video_beauty_btn);
            mBeautyBtn.setOnClickListener(this);
            mSliderLayout = mContentView.findViewById(R.id.beauty_slider_layout);
            mSliderValueHint = mSliderLayout.findViewById(R.id.beauty_value_hint);
            mSliderValueHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewModel.getVideoSliderOn().setValue(false);
                    // Tapping the hint closes the slider and then switches mode with
                    // changeModeTo(5).
                    mCameraUI.changeModeTo(5);
                }
            });
            mBeautySliderView = (SliderView) mSliderLayout.findViewById(R.id.beauty_slider_view);
            mBeautySliderView.setValueChangeListener(new SliderView.ValueChangeListener() {
                @Override
                public void onValueChange(int value) {
                    LogUtil.i(TAG, "onValueChange: " + value);
                    updateBeautySlider(value);
                    // Each slider move writes the value straight back to the beauty preference as
                    // a string.
                    mCameraUI.setPreferenceValueToKey("pref_video_beauty_key", String.valueOf(value));
                }

                @Override
                public void onActionDown() {
                }

                @Override
                public void onActionUp() {
                }
            });
        }

        if (ProductConfig.isSupportHdr10Plus) {
            mVideoHdrPlusBtn = mFuncLayout.findViewById(R.id.video_hdr_plus_btn);
        }

        // Stays false when the settings context is missing, which keeps the HDR-plus button
        // hidden.
        boolean shdrEnabled = false;
        if (mSettingContext == null) {
            LogUtil.e(TAG, "initUiNodeComponent: enforce shdr off cause mSettingContext == null");
        } else {
            String shdrStr = mSettingContext.getPreferenceValueFromKey("pref_video_shdr_key");
            shdrEnabled = TextUtils.equals("on", shdrStr);
        }

        if (mVideoHdrPlusBtn != null) {
            mVideoHdrPlusBtn.setVisibility(shdrEnabled ? View.VISIBLE : View.GONE);
            mVideoHdrPlusBtn.setOnClickListener(this);
            // init ui
            String isHdr10toggledON = mSettingContext == null ? null
                    : mSettingContext.getPreferenceValueFromKey("pref_video_hdr_plus_key");
            // Restores the toggle from the HDR-plus preference; a null or non-"on" value leaves it
            // unselected.
            mVideoHdrPlusBtn.setSelected("on".equals(isHdr10toggledON));
        }
        return mContentView;
    }

    private void updateBeautySlider(int value) {
        mSliderValueHint.setText(String.valueOf(value));
        if (mBeautyBtn != null) {
            // Outside sub-mode 16 the button shows the plain icon. In sub-mode 16 it shows a
            // bitmap built from the value text.
            if (mCameraUI.getModeTag().getSubMode() != 16) {
                mBeautyBtn.setImageResource(R.drawable.ic_bokeh_beauty);
            } else {
                mBeautyBtn.setImageBitmap(BitmapUtils.getCustomSelectBitmap(String.valueOf(value), R.drawable.ic_bokeh_beauty_selected, "Bokeh_Beauty", mContext));
            }
        }
    }

    /**
     * Any value other than "on", including null, hides the button and clears its selection. This
     * clears only the view state and does not write the preference.
     */
    private void handleHdrPlusBtnState(String value) {
        if (mVideoHdrPlusBtn == null) {
            return;
        }
        boolean shdrOn = TextUtils.equals(value, "on");
        if (shdrOn) {
            mVideoHdrPlusBtn.setVisibility(View.VISIBLE);
        } else {
            mVideoHdrPlusBtn.setSelected(false);
            mVideoHdrPlusBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCameraIdChanged(int cameraId) {
        super.onCameraIdChanged(cameraId);
        // The front camera passes null, so the HDR-plus button is always hidden there.
        handleHdrPlusBtnState(mCameraUI.isFrontCam() ? null : mSettingContext.getPreferenceValueFromKey("pref_video_shdr_key"));
    }

    @Override
    public void onModeClose() {
        LogUtil.d(TAG, "remove video beauty ui. mView=" + mContentView);
        if (mBeauty != null) {
            mBeauty.unregisterPreferenceOutStatusListener(mPrefListener);
        }
        if (mShdr != null) {
            mShdr.unregisterPreferenceOutStatusListener(mPrefListener);
        }
        // Listeners are removed before uninit, and the view reference is cleared so the next open
        // inflates anew.
        uninit();
        mContentView = null;
    }

    @Override
    public void handleModeMessage(int msgId, int arg1, Object arg2) {
        switch (msgId) {
            // A 1 in arg1 is passed on as true.
            case 10443:
                boolean isNoVideo = arg1 == 1;
                mCameraUI.onAutoMacroUpdate(isNoVideo);
                break;
            case 10301:
                // A null arg2 counts as false; a non-Boolean arg2 would throw ClassCastException
                // on the cast.
                mCameraUI.onAsdResultUpdate(arg1, arg2 != null && (boolean) arg2);
                break;
            // arg1 == 1 reports beauty support for the new quality and goes through the same path
            // as the check in onModeOpen.
            case 101: {
                boolean isSupport = arg1 == 1;
                onVideoQualityChanged(isSupport);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onOrientationChanged(int degree) {
        super.onOrientationChanged(degree);
        Utils.setOrientation(mContentView, degree, true);
    }

    @Override
    public void onImageCaptureStart() {
    }

    @Override
    public void onImageCaptureEnd() {
    }

    @Override
    public void onVideoCaptureStart() {
        // The HDR-plus button is hidden for the whole recording, whatever beauty support is.
        if (mVideoHdrPlusBtn != null) {
            mVideoHdrPlusBtn.setVisibility(View.GONE);
        }
        if (!mIsSupportVideoBeauty) return;
        // The slider is closed before the node hides, so the function row is restored when the
        // node reappears.
        mViewModel.getVideoSliderOn().setValue(false);
        hide();
    }

    @Override
    public void onVideoCaptureStop() {
        if (mSettingContext != null && mVideoHdrPlusBtn != null) {
            // 直接显示 or 隐藏 就是了
            String shdrStr = mSettingContext.getPreferenceValueFromKey("pref_video_shdr_key");
            // Visibility is recomputed from camera facing and the SHDR preference. Unlike
            // handleHdrPlusBtnState, this leaves the button's selection untouched.
            boolean shdrEnabled = !mCameraUI.isFrontCam() && TextUtils.equals("on", shdrStr);
            mVideoHdrPlusBtn.setVisibility(shdrEnabled ? View.VISIBLE : View.GONE);
        }

        if (!mVideoReviewUIShow && mIsSupportVideoBeauty) {
            show();
        }
    }

    @Override
    public void onVideoReviewUIShow(boolean show) {
        mVideoReviewUIShow = show;
        // A showing review UI hides the node. Once it closes, the node shows again only if the
        // quality supports beauty.
        if (!mVideoReviewUIShow && mIsSupportVideoBeauty) {
            show();
        } else {
            hide();
        }
    }

    @Override
    public void onModeUiHide() {
    }

    @Override
    public void onModeUiShow() {
        super.onModeUiShow();
        // Sends the guide message only when not third-party, short video is supported, the option
        // string is not "noguide", and the short-video guide has not yet been shown.
        if (!isThirdParty() && ProductConfig.isSupportShortVideo &&
                !ProductConfig.sShortVideoOptionStr.equals("noguide") && !mCameraUI.hasGuideShown("short-video-guide")) {
            mCameraUI.sendMessageToUi(107, 3,0, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shared by the beauty and SHDR preferences and told apart by key; override changes are
     * ignored.
     */
    private CameraPreference.PreferenceOutStatusInterface mPrefListener = new CameraPreference.PreferenceOutStatusInterface() {
        @Override
        public void onValueChanged(CameraPreference pref, String prefKey, String value) {
            if ("pref_video_beauty_key".equals(prefKey)) {
                mBeautyValue = value;
                LogUtil.i(TAG, "onValueChanged: " + mBeautyValue);
            } else if ("pref_video_shdr_key".equals(prefKey)) {
                // The callback may arrive off the main thread. It then posts to the content view,
                // and the update is dropped if no view exists.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    handleHdrPlusBtnState(value);
                } else if (mContentView != null) {
                    mContentView.post(() -> handleHdrPlusBtnState(value));
                }
            }
        }

        @Override
        public void onOverrideValueChanged(ListPreference pref, String prefKey,
                                           boolean isOverridden, boolean[] filterDate) {

        }
    };

    private void onVideoQualityChanged(boolean isSupport) {
        mIsSupportVideoBeauty = isSupport;
        // Records support first, because the capture and review callbacks read the flag later.
        if (mIsSupportVideoBeauty) {
            show();
        } else {
            hide();
        }
    }

    @Override
    public void show() {
        LogUtil.d(TAG, "show: mVideoReviewUIShow=" + mVideoReviewUIShow);
        // The review UI takes priority over every show request routed through here.
        if (mVideoReviewUIShow) {
            return;
        }
        super.show();
    }

    @Override
    public void onSliderBarVisibilityChange(boolean isShow) {
        if (mBeautyBtn != null) {
            // The beauty button hides while any slider bar is visible and returns when it closes.
            mBeautyBtn.setVisibility(isShow ? View.GONE : View.VISIBLE);
        }
    }

    public void hideBeautySlider() {
        mViewModel.getVideoSliderOn().setValue(false);
    }

    private void initialBeautySliderData() {
        // Both drawables load once, on the first slider open; only the left one is checked.
        if (mBeautyLeftDrawable == null) {
            mBeautyLeftDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_bokeh_beauty_left_icon);
            mBeautyRightDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_bokeh_beauty_right_icon);
        }
    }

    @Override
    public void onClick(View v) {
        LogUtil.i(TAG, "onClick: ");
        // Clicks are ignored while the event proxy reports the UI as not accessible.
        if (!mUiEventProxy.isUIAccessible()) return;
        if (v.getId() == R.id.video_beauty_btn) {
            // Outside sub-mode 16 the mode first switches to "beautyvideo", then the slider opens.
            // Inside it, the slider opens directly.
            if (mCameraUI.getModeTag().getSubMode() != 16) {
                mCameraUI.changeModeTo("beautyvideo");
                mViewModel.getVideoSliderOn().setValue(true);
            } else {
                mViewModel.getVideoSliderOn().setValue(true);
            }
        } else if (v.getId() == R.id.video_hdr_plus_btn) {
            // Flips the view's selection, then saves the new state as "on" or "off".
            v.setSelected(!v.isSelected());
            mSettingContext.setPreferenceValueToKey("pref_video_hdr_plus_key", v.isSelected() ? "on" : "off");
        }
    }

}
