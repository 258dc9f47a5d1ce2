/*
 * Builds the aperture and beauty controls shared by the bokeh and portrait sub modes. onModeOpen
 * inflates the layout and reads the saved aperture level and beauty value for the current sub
 * mode. It wires a beauty button that cycles through three beauty types, and a slider whose index
 * into the aperture entries is turned back into a 0–100 level preference. Clicking the aperture
 * button reloads the entries for the current camera and slides the slider panel in over the
 * function row; hideBokehSlider slides it back out. tempApertureValue holds the last chosen index
 * for the open, slider and click paths, with -1 meaning the per-camera default is used.
 */
package com.taltato.camera.ui.modeui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.commonui.RotateImageView;
import com.taltato.camera.ui.commonui.RotateTextView;
import com.taltato.camera.ui.commonui.SliderView;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uipackage.CameraAnimationManager;
import com.taltato.common.preference.ProgressPreference;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.BeautyUtil;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

public class BokehUINode extends AbstractModeUINode implements View.OnClickListener {

    private static final String TAG = "BokehUINode";
    public static final int sMSG_BOKEH_SLIDER_AUTO_HIDE = 10002;
    /**
     * Rear-camera default slider index: 2 when ProductConfig.sReduceBokehLevel is 3, otherwise 5.
     */
    private static final int BOKEH_APERTURE_DEFAULT_INDEX = ProductConfig.sReduceBokehLevel == 3 ? 2 : 5;
    /**
     * Default slider index used when the front camera is active.
     */
    private static final int PORTRAIT_APERTURE_DEFAULT_INDEX = 3;

    /**
     * Overwritten by initialBokehSliderData for the current camera, and compared with the chosen
     * index to pick the default-styled button icon.
     */
    private int mDefaultBokehApertureIndex = BOKEH_APERTURE_DEFAULT_INDEX;
    private ProgressPreference mPreferenceCustom;

    private RotateImageView mApertureBtn;
    private SliderView mBokehSliderView;

    private Drawable mApertureLeftDrawable;

    private RotateTextView mSliderValueHint;

    /**
     * Display strings for each slider position, loaded from resources, so the slider index is an
     * index into this array.
     */
    private String[] mBokehApertureData;
    private View mSliderLayout;
    private View mFuncLayout;
    private RotateImageView mBeautyBtn;
    private Drawable mBeautyLeftDrawable;
    // Cache temporary selection
    private int tempApertureValue = -1;
    /**
     * Index of the beauty type shown on the beauty button, stepped through 0, 1, 2 by each click.
     */
    private int mCurrentBeautyType;

    public BokehUINode(ViewGroup parent, CameraUIContext cameraUIContext, UiEventProxy dispatcher) {
        super(parent, cameraUIContext, dispatcher);
    }

    /**
     * Runs on the main looper so that hideBokehSlider changes views on the UI thread; message
     * codes other than the auto-hide code are ignored.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case sMSG_BOKEH_SLIDER_AUTO_HIDE:
                    hideBokehSlider();
                    break;
            }
        }
    };


    public void applyPreferenceValueToUI() {
        LogUtil.d(TAG, "applyPreferenceValueToUI...");
        // Looks up the bokeh level preference object again on each data refresh.
        mPreferenceCustom = (ProgressPreference) mSettingContext.getCameraPreference("pref_bokeh_level_key");
    }

    /**
     * Acts only while the panel is visible, so a second call, for example from onModeClose after
     * an auto-hide, does not replay the animation. Needs mSliderLayout, so onModeOpen must have
     * run first.
     */
    public void hideBokehSlider() {
        if (mSliderLayout.getVisibility() == View.VISIBLE) {
            // Slides the panel down by 128 dp. Visibility and layout changes wait for the
            // animation's end, so the panel stays drawn while it moves.
            CameraAnimationManager.translateAnim(mSliderLayout, 0, ContextUtil.dp2px(128), new CameraAnimationManager.DefaultAnimCallback(){
                @Override
                public void onAnimEnd() {
                    super.onAnimEnd();
                    mSliderLayout.setVisibility(View.GONE);
                    mCameraUI.onSliderBarVisibilityChange(false);
                    mFuncLayout.setVisibility(View.VISIBLE);
                    mCameraUI.onModeBottomContract();
                }
            });
        }
    }

    /**
     * The entries array and the default index are both reloaded on every call from the current
     * camera: front uses the portrait default, rear the bokeh default.
     */
    private void initialBokehSliderData() {
        int id = Utils.isFrontCamera(mCameraUI.getCameraId()) ? R.array.portrait_aperture_entries : R.array.bokeh_aperture_entries;
        mBokehApertureData = mContext.getResources().getStringArray(id);
        mDefaultBokehApertureIndex = Utils.isFrontCamera(mCameraUI.getCameraId()) ? PORTRAIT_APERTURE_DEFAULT_INDEX : BOKEH_APERTURE_DEFAULT_INDEX;

        // Both drawables are loaded together the first time only, so checking one of them for null
        // covers both.
        if (mBeautyLeftDrawable == null) {
            mBeautyLeftDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_bokeh_beauty_left_icon);
            mApertureLeftDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_bokeh_aperture_left_icon);
        }
    }

    @Override
    public void onRefreshData() {
        applyPreferenceValueToUI();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        com.taltato.camera.ui.utils.Utils.setOrientation(mContentView, orientation, true);
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup parent) {
        LogUtil.d(TAG, " initUiNodeComponent...");
        // Not attached to the parent here; the caller attaches the returned view.
        View inflate = mInflater.inflate(R.layout.portrait_modeui_container, parent, false);

        mFuncLayout = inflate.findViewById(R.id.bokeh_func_layout);
        mBeautyBtn = mFuncLayout.findViewById(R.id.bokeh_beauty_btn);
        mApertureBtn = mFuncLayout.findViewById(R.id.bokeh_aperture_btn);
        mApertureBtn.setOnClickListener(this);

        String beauty = null;
        String aperture = null;

        // Sub mode 10 is bokeh, otherwise portrait
        if (mCameraUI.getModeTag().getSubMode() == 10) {
            // The aperture level is read through mCameraUI, while the beauty value below is read
            // through mSettingContext.
            aperture = mCameraUI.getPreferenceValueFromKey("pref_bokeh_level_key");
            beauty = mSettingContext.getPreferenceValueFromKey("pref_fb_smoothskin_key");
        } else {
            aperture = mCameraUI.getPreferenceValueFromKey("pref_portrait_level_key");
            beauty = mSettingContext.getPreferenceValueFromKey("pref_portrait_beauty_key");
        }

        // Must run before the level conversion, because the entry count and the default index
        // depend on which camera is active.
        initialBokehSliderData();
        if (aperture != null) {
            // The stored level runs from 0 to 100, and 100 maps to the first entry. The index is
            // round((1 - level/100) * (n - 1)); with 11 entries, 50 gives 5, 100 gives 0 and 0
            // gives 10. A non-integer string throws NumberFormatException.
            float level = Integer.parseInt(aperture)/ 100f;
            tempApertureValue = Math.round((1 - level) * (mBokehApertureData.length - 1));
        }

        // A value of -1, meaning nothing chosen yet, falls back to the default index for this
        // camera.
        String iconText = mBokehApertureData[tempApertureValue < 0 ? mDefaultBokehApertureIndex : tempApertureValue];
        // The plain default icon style is used when the index equals the default or when no level
        // was saved.
        boolean isDefault = tempApertureValue == mDefaultBokehApertureIndex || aperture == null;
        if (isDefault) {
            mApertureBtn.setImageBitmap(BitmapUtils.getCustomSelectBitmap(iconText, R.drawable.ic_portrait_aperture_default_without, "Bokeh_Aperture", mContext, Color.parseColor("#F0F2F2")));
        } else {
            mApertureBtn.setImageBitmap(BitmapUtils.getCustomSelectBitmap(iconText, R.drawable.ic_bokeh_aperture_selected, "Bokeh_Aperture", mContext));
        }


        // A missing beauty preference is treated as a raw value of 0 before it is mapped to a
        // type.
        int beautyType = BeautyUtil.getBeautyType(beauty != null ? Integer.parseInt(beauty) : 0);
        mCurrentBeautyType = beautyType;
        mBeautyBtn.setImageResource(BeautyUtil.getBeautyRes(beautyType));
        mBeautyBtn.setOnClickListener((v -> {
            // Cycles 0→1→2→0, shows the type's hint through UI message 10500, and stores the
            // type's value under the beauty key of the current sub mode.
            mCurrentBeautyType = (mCurrentBeautyType + 1) % 3;
            mBeautyBtn.setImageResource(BeautyUtil.getBeautyRes(mCurrentBeautyType));
            mCameraUI.sendMessageToUi(10500, BeautyUtil.getBeautyTypeHintRes(mCurrentBeautyType), 0, null);
            if (mCameraUI.getModeTag().getSubMode() == 10) {
                mCameraUI.setPreferenceValueToKey("pref_fb_smoothskin_key", String.valueOf(BeautyUtil.getBeautyTypeValue(mCurrentBeautyType)));
            } else {
                mCameraUI.setPreferenceValueToKey("pref_portrait_beauty_key", String.valueOf(BeautyUtil.getBeautyTypeValue(mCurrentBeautyType)));
            }
        }));

        mSliderLayout = inflate.findViewById(R.id.bokeh_slider_layout);
        mSliderValueHint = mSliderLayout.findViewById(R.id.bokeh_value_hint);
        mSliderValueHint.setTypeface(ContextUtil.sSelectTypeface);
        // The hint starts on the same entry the button shows.
        mSliderValueHint.setText(iconText);

        mBokehSliderView = mSliderLayout.findViewById(R.id.bokeh_slider_view);
        mBokehSliderView.setValueChangeListener(new SliderView.ValueChangeListener() {
            @Override
            public void onValueChange(int value) {
                LogUtil.i(TAG, "onValueChange: " + value);
                final SliderView.SLIDER_TYPE currentSliderType = mBokehSliderView.getCurrentSliderType();
                if (currentSliderType == SliderView.SLIDER_TYPE.TYPE_LINE_INDICATOR) {
                    // Clamps values past the end to the last entry, so the array index below stays
                    // in range at the top end.
                    value = Math.min(value, mBokehApertureData.length - 1);
                    // Skips repeated callbacks for the same index, so the icon bitmap and the
                    // preference are not rewritten.
                    if(value == tempApertureValue) return;
                    tempApertureValue = value;
                    String icon = mBokehApertureData[value];
                    mSliderValueHint.setText(icon);
                    if (mDefaultBokehApertureIndex == value) {
                        mApertureBtn.setImageBitmap(BitmapUtils.getCustomSelectBitmap(icon, R.drawable.ic_portrait_aperture_default_without, "Bokeh_Aperture", mContext, Color.parseColor("#F0F2F2")));
                    } else {
                        mApertureBtn.setImageBitmap(BitmapUtils.getCustomSelectBitmap(icon, R.drawable.ic_bokeh_aperture_selected, "Bokeh_Aperture", mContext));

                    }
                    // The inverse of the open-time conversion: (1 - value/(n - 1)) * 100, with any
                    // fraction dropped by the int cast. With 11 entries, index 5 gives 50, index 0
                    // gives 100 and index 10 gives 0.
                    int renderLevel = (int) ((1 - (float) value / (mBokehApertureData.length - 1)) * 100);
                    LogUtil.i(TAG, "onValueChange: progress=" + renderLevel);

                    // Sub mode 10 writes the bokeh key, any other sub mode the portrait key,
                    // matching the keys read in onModeOpen.
                    if (mCameraUI.getModeTag().getSubMode() == 10) {
                        mCameraUI.setPreferenceValueToKey("pref_bokeh_level_key", String.valueOf(renderLevel));
                    } else {
                        mCameraUI.setPreferenceValueToKey("pref_portrait_level_key", String.valueOf(renderLevel));
                    }
                }
            }

            @Override
            public void onActionDown() {

            }

            @Override
            public void onActionUp() {

            }
        });
        return inflate;
    }

    @Override
    public void onFirstPreviewArrived() {
        LogUtil.d(TAG, "[onFirstPreviewArrived]");
    }

    @Override
    public void onModeClose() {
        // Closing the mode animates the slider panel away if it is showing.
        hideBokehSlider();
    }

    @Override
    public void onImageCaptureStart() {
        mCameraUI.onImageProcessingStarted();
    }

    @Override
    public void onImageCaptureEnd() {
        mCameraUI.onImageProcessingStopped();
    }

    @Override
    public float getSubPanelHeight() {
        return mCameraUI.getDimensionPixelSize(R.dimen.common_seekbar_height);
    }

    @Override
    public void onModeUiHide() {
        uninit(mAnimType);
    }

    @Override
    public void onModeUiShow() {
        show(mAnimType);
    }

    @Override
    public void handleModeMessage(int message, int arg1, Object obj) {

    }

    @Override
    public boolean isHasPanelMode() {
        return true;
    }


    @Override
    public void onClick(View v) {
        // Reloads the entries and the default index on every click, so a camera switch since
        // onModeOpen is reflected before the slider is set up.
        initialBokehSliderData();
        int id = v.getId();
        if (id == R.id.bokeh_aperture_btn) {
            Boolean value = mCameraUI.getViewModel().getFilterMenuOn().getValue();
            // While the filter menu is open, the click only closes it and does not open the
            // slider.
            if (Boolean.TRUE.equals(value)) {
                mCameraUI.hideFilterOnRestoreDefaults();
                return;
            }

            // Opens only when the panel is hidden; a click while it is showing does nothing.
            if (mSliderLayout.getVisibility() != View.VISIBLE) {
                mFuncLayout.setVisibility(View.GONE);
                mCameraUI.onSliderBarVisibilityChange(true);
                mSliderLayout.setVisibility(View.VISIBLE);
                // Mirror of hideBokehSlider: the function row is hidden and the panel slides up
                // from 128 dp below.
                CameraAnimationManager.translateAnim(mSliderLayout, ContextUtil.dp2px(128), 0, null);

                mBokehSliderView.setIndicatorDrawResource(ContextCompat.getColor(mContext, R.color.bokeh_indicator_center_color),
                        ContextCompat.getColor(mContext, R.color.bokeh_indicator_normal_color),
                        mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_indicator_center_stroke),
                        mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_indicator_normal_stroke),
                        mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_indicator_center_line_height),
                        mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_indicator_normal_line_height),
                        mContext.getResources().getDimension(R.dimen.bokeh_indicator_normal_line_padding),
                        mContext.getResources().getDimension(R.dimen.bokeh_indicator_default_radius),
                        mContext.getResources().getDimension(R.dimen.bokeh_indicator_default_padding));

                // One indicator per aperture entry, with the default index marked.
                mBokehSliderView.updateIndicatorValueData(mBokehApertureData.length, -1, mDefaultBokehApertureIndex);
                mBokehSliderView.setInsideDrawable(mApertureLeftDrawable, null);
                mBokehSliderView.setInsideText(R.string.slider_portrait_text_hint);
                mBokehSliderView.setSupportClickSelected(true);
                mBokehSliderView.setVibrateClickEffect(true);
                // Restores the last chosen index, or the default if none, so reopening shows the
                // previous choice.
                int value1 = tempApertureValue < 0 ? mDefaultBokehApertureIndex : tempApertureValue;
                mSliderValueHint.setText(mBokehApertureData[value1]);
                mBokehSliderView.setCurrentIndex(value1);
                // Tells the camera UI the bottom area grew; hideBokehSlider reports the matching
                // contraction.
                mCameraUI.onModeBottomExpand();
            }
        }
    }
}
