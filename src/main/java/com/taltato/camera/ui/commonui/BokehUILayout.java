/*
 * Bokeh and portrait control strip for the camera UI: a row with a beauty button and an aperture
 * button, plus a slider panel that replaces that row when the aperture button is tapped. Child
 * views are bound in initView when the layout attaches to a window, so refreshData, onClick and
 * hideBokehSlider must only run after attachment. refreshData reads the stored levels for the
 * current sub-mode, picks the aperture label array for the front or back camera and draws both
 * buttons. The beauty button and the slider then write their new values straight back through the
 * CameraUIContext, and hideBokehSlider animates the slider away again.
 */
package com.taltato.camera.ui.commonui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.taltato.camera.R;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uipackage.CameraAnimationManager;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.BeautyUtil;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

public class BokehUILayout extends LinearLayout implements View.OnClickListener {

    private static final String TAG = BokehUILayout.class.getSimpleName();

    private Context mContext;
    private CameraUIContext mCameraUI;
    private View mFuncLayout;
    private RotateImageView mBeautyBtn;
    private RotateImageView mApertureBtn;
    private Drawable mBeautyLeftDrawable;
    private Drawable mApertureLeftDrawable;
    private View mSliderLayout;
    private RotateTextView mSliderValueHint;
    private SliderView mBokehSliderView;
    /**
     * Aperture labels shown on the slider, loaded from a string array resource; index 0 pairs with
     * stored progress 100 and the last index with progress 0.
     */
    private String[] mBokehApertureData;
    /**
     * This initial value is overwritten by initialBokehSliderData with the front or back camera
     * default before refreshData or onClick reads it.
     */
    private int mDefaultBokehApertureIndex = (ProductConfig.sReduceBokehLevel == 3)
            ? 2 : 5;
    private static final int BOKEH_APERTURE_DEFAULT_INDEX = (ProductConfig.sReduceBokehLevel == 3)
            ? 2 : 5;
    private static final int PORTRAIT_APERTURE_DEFAULT_INDEX = 3;
    /**
     * Currently selected aperture index, or -1 until a stored level is read or the slider picks a
     * value; onClick falls back to the default index while it is negative.
     */
    private int tempApertureValue = -1;
    /**
     * Beauty type shown on the beauty button, cycled through 0, 1 and 2 by taps.
     */
    private int mCurrentBeautyType;

    public BokehUILayout(Context context) {
        this(context, null);
    }

    public BokehUILayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public BokehUILayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        mContext = context;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Child views are looked up here, so they stay null until the layout is attached.
        initView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void initView() {
        mFuncLayout = findViewById(R.id.bokeh_func_layout);
        mBeautyBtn = mFuncLayout.findViewById(R.id.bokeh_beauty_btn);
        mApertureBtn = mFuncLayout.findViewById(R.id.bokeh_aperture_btn);
        mApertureBtn.setOnClickListener(this);
        mSliderLayout = findViewById(R.id.bokeh_slider_layout);
        mSliderValueHint = mSliderLayout.findViewById(R.id.bokeh_value_hint);
        mBokehSliderView = mSliderLayout.findViewById(R.id.bokeh_slider_view);

    }

    /**
     * Rebinds both buttons, the hint text and the slider listener to the given context; each call
     * replaces the listeners set by the previous call.
     */
    public void refreshData(CameraUIContext cameraUIContext) {
        mCameraUI = cameraUIContext;
        // Clearing the cached labels forces initialBokehSliderData to reload them, so a change
        // between front and back camera gets the matching array.
        mBokehApertureData = null;
        String portraitLevel = null;
        String beautyLevel = null;
        // Sub-mode 10 keeps its levels under the bokeh and smooth-skin keys and every other
        // sub-mode under the portrait keys; the listeners below persist to the same pair.
        if (cameraUIContext.getModeTag().getSubMode() == 10) {
            portraitLevel = mCameraUI.getPreferenceValueFromKey("pref_bokeh_level_key");
            beautyLevel = mCameraUI.getPreferenceValueFromKey("pref_fb_smoothskin_key");
        } else {
            portraitLevel = mCameraUI.getPreferenceValueFromKey(
                    "pref_portrait_level_key");
            beautyLevel = mCameraUI.getPreferenceValueFromKey(
                    "pref_portrait_beauty_key");
        }
        boolean isShowDefaultIndicate = true;
        initialBokehSliderData(mCameraUI.getCameraId());
        if (portraitLevel != null) {
            // Stored progress runs inversely to the index: with 11 labels, progress 50 gives
            // round(0.5 × 10) = 5, progress 100 gives 0 and progress 0 gives 10. The value must
            // parse as an integer or parseInt throws.
            int progress = Integer.parseInt(portraitLevel);
            tempApertureValue = Math.round((1.0f - progress / 100.0f)
                    * (mBokehApertureData.length - 1));
        }
        // With no stored level the default label is shown and tempApertureValue keeps whatever it
        // held before.
        final String currentBokehString = mBokehApertureData[portraitLevel == null
                ? mDefaultBokehApertureIndex : tempApertureValue];
        final String valueHint = currentBokehString;
        // is show default indicate icon
        if ((portraitLevel == null) || tempApertureValue == mDefaultBokehApertureIndex) {
            isShowDefaultIndicate = true;
        } else {
            isShowDefaultIndicate = false;
        }
        // The default aperture gets the neutral icon tinted with a fixed color; any other choice
        // gets the selected icon.
        if (isShowDefaultIndicate) {
            mApertureBtn.setImageBitmap(BitmapUtils.getCustomSelectBitmap(currentBokehString,
                    R.drawable.ic_portrait_aperture_default_without, "Bokeh_Aperture", mContext, Color.parseColor("#F0F2F2")));
        } else {
            mApertureBtn.setImageBitmap(BitmapUtils.getCustomSelectBitmap(currentBokehString,
                    R.drawable.ic_bokeh_aperture_selected, "Bokeh_Aperture", mContext));
        }
        // A missing beauty level counts as 0 before it is mapped to a beauty type.
        final int beautyLevelInt = beautyLevel != null ? Integer.parseInt(beautyLevel) : 0;
        mCurrentBeautyType = BeautyUtil.getBeautyType(beautyLevelInt);
        mBeautyBtn.setImageResource(BeautyUtil.getBeautyRes(mCurrentBeautyType));
        mBeautyBtn.setOnClickListener(v -> {
            // Taps cycle the type 0 → 1 → 2 → 0, post the matching hint through message 10500 and
            // store the BeautyUtil value for that type.
            mCurrentBeautyType = (mCurrentBeautyType + 1) % 3;
            mBeautyBtn.setImageResource(BeautyUtil.getBeautyRes(mCurrentBeautyType));
            mCameraUI.sendMessageToUi(10500,
                    BeautyUtil.getBeautyTypeHintRes(mCurrentBeautyType), 0, null);
            // persist beauty level
            if (mCameraUI.getModeTag().getSubMode() == 10) {
                mCameraUI.setPreferenceValueToKey("pref_fb_smoothskin_key", String.valueOf(
                        BeautyUtil.getBeautyTypeValue(mCurrentBeautyType)));
            } else {
                mCameraUI.setPreferenceValueToKey("pref_portrait_beauty_key", String.valueOf(
                        BeautyUtil.getBeautyTypeValue(mCurrentBeautyType)));
            }
        });
        mSliderValueHint.setTypeface(ContextUtil.sSelectTypeface);
        mSliderValueHint.setText(valueHint);
        mBokehSliderView.setValueChangeListener(new SliderView.ValueChangeListener() {
            @Override
            public void onValueChange(int value) {
                LogUtil.i(TAG, "onValueChange: " + value);
                // Only the line-indicator slider type changes the aperture; other slider types are
                // ignored.
                if (mBokehSliderView.getCurrentSliderType() ==
                        SliderView.SLIDER_TYPE.TYPE_LINE_INDICATOR) {
                    // Clamps to the last label so the value stays inside the array, and a repeat
                    // of the current index returns early so the icon and preference are not
                    // rewritten.
                    value = Math.min(value, mBokehApertureData.length - 1);
                    if (value == tempApertureValue) {
                        return;
                    }
                    tempApertureValue = value;
                    final String dimText = mBokehApertureData[value];
                    mSliderValueHint.setText(dimText);
                    if (mDefaultBokehApertureIndex == value) {
                        mApertureBtn.setImageBitmap(BitmapUtils.getCustomSelectBitmap(dimText,
                                R.drawable.ic_portrait_aperture_default_without,
                                "Bokeh_Aperture", mContext, Color.parseColor("#F0F2F2")));
                    } else {
                        mApertureBtn.setImageBitmap(BitmapUtils.getCustomSelectBitmap(dimText,
                                R.drawable.ic_bokeh_aperture_selected,
                                "Bokeh_Aperture", mContext));
                    }
                    // Inverse of the mapping in refreshData: with 11 labels, index 5 gives (1 −
                    // 5/10) × 100 = 50; the cast truncates rather than rounds.
                    final int progress = (int) ((1.0f - (float) value /
                            (mBokehApertureData.length - 1)) * 100);
                    LogUtil.i(TAG, "onValueChange: progress=" + progress);
                    // The key is chosen by the sub-mode at the time of the change, matching the
                    // pair refreshData reads.
                    if (cameraUIContext.getModeTag().getSubMode() == 10) {
                        cameraUIContext.setPreferenceValueToKey(
                                "pref_bokeh_level_key", String.valueOf(progress));
                    } else {
                        cameraUIContext.setPreferenceValueToKey(
                                "pref_portrait_level_key", String.valueOf(progress));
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
    }

    /**
     * Loads the front-camera portrait labels or the back-camera bokeh labels only while the cache
     * is empty, but recomputes the default index on every call: 3 for the front camera, otherwise
     * 2 or 5 depending on ProductConfig.sReduceBokehLevel.
     */
    private void initialBokehSliderData(int cameraId) {
        if (mBokehApertureData == null) {
            final int dataSize = Utils.isFrontCamera(cameraId)
                    ? R.array.portrait_aperture_entries
                    : R.array.bokeh_aperture_entries;
            mBokehApertureData = mContext.getResources().getStringArray(dataSize);
        }

        mDefaultBokehApertureIndex = Utils.isFrontCamera(cameraId) ?
                PORTRAIT_APERTURE_DEFAULT_INDEX : BOKEH_APERTURE_DEFAULT_INDEX;

        // Both left-side icons are loaded once and reused; onClick places the aperture one inside
        // the slider.
        if (mBeautyLeftDrawable == null) {
            mBeautyLeftDrawable =
                    ContextCompat.getDrawable(mContext, R.drawable.ic_bokeh_beauty_left_icon);
            mApertureLeftDrawable =
                    ContextCompat.getDrawable(mContext, R.drawable.ic_bokeh_aperture_left_icon);
        }
    }

    /**
     * Only a visible slider is hidden: it translates from 0 to a 128dp offset, and only when that
     * animation ends are the function row restored and the UI told the bottom area contracted.
     */
    public void hideBokehSlider() {
        if (mSliderLayout.getVisibility() == VISIBLE) {
            CameraAnimationManager.translateAnim(mSliderLayout, 0,
                    ContextUtil.dp2px(128), new CameraAnimationManager.DefaultAnimCallback() {
                        @Override
                        public void onAnimEnd() {
                            super.onAnimEnd();
                            mSliderLayout.setVisibility(GONE);
                            mFuncLayout.setVisibility(VISIBLE);
                            mCameraUI.onModeBottomContract();
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        // Refreshes the default index for the current camera before the slider is configured.
        initialBokehSliderData(mCameraUI.getCameraId());
        if (v.getId() == R.id.bokeh_aperture_btn) {
            // While the filter menu is open the tap only closes the filter and the slider stays
            // hidden.
            if (Boolean.TRUE.equals(mCameraUI.getViewModel().getFilterMenuOn().getValue())) {
                mCameraUI.hideFilterOnRestoreDefaults();
                return;
            }
            // Already expanded, so repeated taps are ignored.
            if (mSliderLayout.getVisibility() == VISIBLE) {
                return;
            }
            // Swaps the function row for the slider and slides it in from a 128dp offset to 0, the
            // reverse of hideBokehSlider.
            mFuncLayout.setVisibility(GONE);
            mSliderLayout.setVisibility(VISIBLE);
            CameraAnimationManager.translateAnim(mSliderLayout, ContextUtil.dp2px(128 / 1), 0, null);
            mBokehSliderView.setIndicatorDrawResource(ContextCompat.getColor(mContext,
                            R.color.bokeh_indicator_center_color),
                    ContextCompat.getColor(mContext, R.color.bokeh_indicator_normal_color),
                    mContext.getResources().getDimensionPixelSize(
                            R.dimen.bokeh_indicator_center_stroke),
                    mContext.getResources().getDimensionPixelSize(
                            R.dimen.bokeh_indicator_normal_stroke),
                    mContext.getResources().getDimensionPixelSize(
                            R.dimen.bokeh_indicator_center_line_height),
                    mContext.getResources().getDimensionPixelSize(
                            R.dimen.bokeh_indicator_normal_line_height),
                    mContext.getResources().getDimension(
                            R.dimen.bokeh_indicator_normal_line_padding),
                    mContext.getResources().getDimension(
                            R.dimen.bokeh_indicator_default_radius),
                    mContext.getResources().getDimension(
                            R.dimen.bokeh_indicator_default_padding)
            );
            // One slider tick per label, with the default index marked.
            mBokehSliderView.updateIndicatorValueData(mBokehApertureData.length,
                    -1, mDefaultBokehApertureIndex);
            mBokehSliderView.setInsideDrawable(mApertureLeftDrawable, null);
            mBokehSliderView.setInsideText(R.string.slider_portrait_text_hint);
            mBokehSliderView.setSupportClickSelected(true);
            mBokehSliderView.setVibrateClickEffect(true);
            // Restores the last chosen or stored index, or the default while tempApertureValue is
            // still -1.
            int selectIndex = tempApertureValue < 0 ? mDefaultBokehApertureIndex : tempApertureValue;
            mSliderValueHint.setText(mBokehApertureData[selectIndex]);
            mBokehSliderView.setCurrentIndex(selectIndex);
            mCameraUI.onBokehSliderExpand();
        }
    }

}
