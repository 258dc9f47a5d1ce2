/*
 * Runs the professional (manual) camera panel: a horizontal RecyclerView shows the preferences
 * named in PROFESSIONAL_GROUP, and tapping one opens a slider that writes values back into that
 * CameraPreference. The slider layout is inflated lazily the first time it is needed. Preview
 * values that arrive through handleModeMessage fill in the item labels while a preference is at
 * its default. mPrefValueChanges records, per position, whether a value has moved off its default;
 * it drives both the slider's own reset button and the panel-wide reset button. mSelectedPosition
 * (-1 when nothing is selected) is shared by adapter binding, slider callbacks and click handlers.
 * onModeOpen builds the view and registers a listener on the shutter-speed preference, and
 * onModeClose unregisters it.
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
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.commonui.InterceptConstraintLayout;
import com.taltato.camera.ui.commonui.RotateAnimLayout;
import com.taltato.camera.ui.commonui.RotateImageView;
import com.taltato.camera.ui.commonui.RotateTextView;
import com.taltato.camera.ui.commonui.SliderView;
import com.taltato.camera.ui.commonui.TopBarItemDecoration;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.utils.MathUtils;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.DataRepository;
import com.taltato.common.preference.DefaultPreferenceUtils;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;
import com.taltato.common.utils.VibratorHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class CameraProUINode extends AbstractModeUINode {
    private static final String TAG = "CameraProUINode";
    /**
     * Positions 0 to 4 of this array are also the indexes used by mPrefValueChanges,
     * PROFESSIONAL_SELECTED_ICONS and the positions hard-coded in handleModeMessage. Reordering
     * the keys requires matching changes in all of them.
     */
    private static final String[] PROFESSIONAL_GROUP = {
            "pref_camera_exposure_key",
            "pref_camera_iso_key",
            "pref_camera_shutterspeed_key",
            "pref_camera_wb_temp_key",
            "pref_manual_focus_key",
    };

    /**
     * Parallel to PROFESSIONAL_GROUP. handleClick replaces the last entry with a different icon
     * when the current preference is off its default.
     */
    private static final int[] PROFESSIONAL_SELECTED_ICONS = new int[]{
            R.drawable.ic_ev_selected, R.drawable.ic_iso_selected, R.drawable.ic_shutter_selected,
            R.drawable.ic_wb_selected, R.drawable.ic_af_selected};

    /**
     * The index for PROFESSIONAL_GROUP in CameraProUINode which specifies to handle shutterSpeed.
     */
    private final int mShutterSpeedPrefIndex = 2;
    /**
     * Upper bound of the slider for non-list preferences. onValueChange also clamps stored and
     * displayed values to it.
     */
    private static final int PROGRESS_DEFAULT_MAX_COUNT = 100;
    RecyclerView mRecyclerView;
    private ManualItemAdapter mAdapter;

    /**
     * Loaded from the stored per-camera scroll index in initUiNodeComponent and onRefreshData.
     */
    private int mCurrentPreferenceIndex = DEFAULT_INDEX;

    /**
     * The preference the slider edits. handleManualItemClick sets it from mSelectedPosition, and
     * the slider and reset callbacks read it.
     */
    private CameraPreference mCurrentPreference;
    /**
     * Built from PROFESSIONAL_GROUP by updateUiGroup. The adapter's item count and positions come
     * from it.
     */
    private DataRepository mUIGroup;
    private Drawable mLeftDrawable;
    private Drawable mRightDrawable;
    private InterceptConstraintLayout mManualItemSelectLayout;
    private SliderView mManualSliderView;
    private RotateTextView mManualSliderText;
    private RotateImageView mManualSliderResetBtn;
    /**
     * The preview values below stay null until handleModeMessage first reports each one. While the
     * matching value is null, getManualRealValue returns null and the item icon is hidden.
     * mPreviewExposureValue only ever acts as a received marker.
     */
    private String mPreviewFocusValue;
    private String mPreviewIsoValue;
    private String mPreviewShutterSpeedValue;
    private String mPreviewWbTempValue;
    private String mPreviewExposureValue;
    /**
     * Bounds of the white-balance temperature. The 0 to 100 slider maps linearly onto this range
     * in both directions.
     */
    private static final int WB_TEMP_MIN_VALUE = 23;
    private static final int WB_TEMP_MAX_VALUE = ProductConfig.sWbTemperatureMaxValue;
    /**
     * Last slider index that was applied or loaded. onValueChange uses it to drop repeated
     * callbacks for the same index.
     */
    private int mTempValue;
    private RotateImageView mResetValueBtn;
    /**
     * Set when the panel-wide reset button was hidden only because the slider bar appeared, so
     * that it can be shown again when the bar goes away.
     */
    private boolean mNeedResetValueBtnVisible = false;
    /**
     * True from the moment onImageCaptureStart sends the steady hint until onImageCaptureEnd
     * withdraws it, so the hint is withdrawn at most once.
     */
    private boolean mHasSendSteadyHint = false;
    /**
     * One flag per position, true while that preference differs from its default. If any flag is
     * true, mResetValueBtn is shown.
     */
    private boolean[] mPrefValueChanges = new boolean[]{false, false, false, false, false};
    private boolean mIsManualValueChanged = false;
    /**
     * -1 means no item is selected and the slider is not tied to any preference.
     */
    private int mSelectedPosition = -1;
    private RotateImageView mWideAngleBtn;

    public static final int MSG_AUTO_HIDE_SLIDER = 10000;
    public static final int AUTO_HIDE_SLIDER_DELAY_TIME = 3000;

    public static int DEFAULT_INDEX = 0;

    public CameraProUINode(ViewGroup parentView, CameraUIContext uiContext, UiEventProxy uiEventProxy) {
        super(parentView, uiContext, uiEventProxy);
    }

    private enum ManualItemPayload {
        PAYLOAD_TEXT,
        PAYLOAD_ICON,
    }

    /**
     * Listens to the shutter-speed preference. Only a reset to default done elsewhere triggers any
     * action here.
     */
    private final CameraPreference.PreferenceOutStatusInterface mPrefListener = new CameraPreference.PreferenceOutStatusInterface() {
        @Override
        public void onValueChanged(CameraPreference preference, String oldValue, String newValue) {

        }

        @Override
        public void onOverrideValueChanged(ListPreference preference, String oldValue, boolean isOverride, boolean[] extraValues) {

        }

        @Override
        public void onValueChangeToDefault(CameraPreference preference, String key) {
            LogUtil.d(TAG, "onValueChangeToDefault: key = " + key + ", default value is " + preference.getDefaultValue());
            if ("pref_camera_shutterspeed_key".equals(key)) {
                mPrefValueChanges[mShutterSpeedPrefIndex] = false;
                // Changing the reset button's visibility touches a view, so off the main thread
                // the update is posted through mContentView. If the content view was never built,
                // the update is skipped.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    handleResetBtnState();
                } else {
                    if (mContentView != null) {
                        mContentView.post(() -> {
                            handleResetBtnState();
                        });
                    }
                }
            }
        }
    };

    /**
     * A negative position means "the current selection", as onCameraIdChanged passes -1. The
     * selection is cleared before the rebind so that handleClick draws the normal item view
     * instead of the selected icon. The slider-on LiveData is then set to false.
     */
    public void handleSliderHide(int position) {
        if (position < 0) {
            position = mSelectedPosition;
        }
        mSelectedPosition = -1;
        mAdapter.notifyItemChanged(position);
        if (mManualItemSelectLayout != null) {
            mManualItemSelectLayout.setVisibility(View.GONE);
        }
        mCameraUI.getViewModel().getManualSliderOn().postValue(false);
    }

    /**
     * The panel-wide reset button is visible exactly when at least one entry of mPrefValueChanges
     * is true.
     */
    private void handleResetBtnState() {
        boolean changed = false;
        for (boolean b : mPrefValueChanges) {
            if (b) {
                changed = true;
                break;
            }
        }
        mResetValueBtn.setVisibility(changed ? View.VISIBLE : View.GONE);
    }

    /**
     * Bound to the main looper. MSG_AUTO_HIDE_SLIDER closes the slider for whatever item is
     * selected when the message runs.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_AUTO_HIDE_SLIDER) {
                handleSliderHide(mSelectedPosition);
            }
        }
    };

    private final SliderView.ValueChangeListener mValueChangeListener = new SliderView.ValueChangeListener() {
        @Override
        public void onValueChange(int value) {
            // mSelectedPosition indexes mPrefValueChanges below, so callbacks that arrive while
            // the slider is hidden or nothing is selected are ignored.
            if (mManualSliderView.getVisibility() != View.VISIBLE || mSelectedPosition == -1) {
                return;
            }
            if (value == mTempValue) {
                // skip same value
                return;
            }
            mTempValue = value;
            String newValue = null;
            // For list preferences other than exposure, the slider omits the first and last
            // entries (see setSliderViewIndex), so slider index 0 maps to entry 1, 1 to entry 2,
            // and so on. Exposure maps slider index to entry index one to one.
            if (mCurrentPreference instanceof ListPreference) {
                if (!"pref_camera_exposure_key".equals(mCurrentPreference.getKey())) {
                    value++;
                }
                ListPreference pref = (ListPreference) mCurrentPreference;
                newValue = pref.getEntryValueByIndex(value);
                boolean isDefaultValue = TextUtils.equals(newValue, mCurrentPreference.getDefaultValue());
                mManualSliderResetBtn.setEnabled(!isDefaultValue);
                pref.setEntryValueIndex(value);
                // For list preferences the flag follows each change: it is set when the value
                // leaves the default and cleared when it returns.
                mPrefValueChanges[mSelectedPosition] = !isDefaultValue;
            } else {
                int defaultValue = Integer.parseInt(mCurrentPreference.getDefaultValue());
                // For non-list preferences the flag is only ever set here. Once true, it stays
                // true until a reset clears it.
                if (!mPrefValueChanges[mSelectedPosition]) {
                    mPrefValueChanges[mSelectedPosition] = value != defaultValue;
                }
                mManualSliderResetBtn.setEnabled(value != defaultValue);
                if ("pref_camera_wb_temp_key".equals(mCurrentPreference.getKey())) {
                    // Linear map from slider 0 to 100 onto the temperature range: slider 0 stores
                    // 23, slider 100 stores WB_TEMP_MAX_VALUE, and values in between are truncated
                    // to int.
                    int wbTempValue = (int) (value * ((WB_TEMP_MAX_VALUE - WB_TEMP_MIN_VALUE) / 100f) + WB_TEMP_MIN_VALUE);
                    mCurrentPreference.setValue(String.valueOf(wbTempValue));
                } else {
                    mCurrentPreference.setValue(String.valueOf(Math.min(PROGRESS_DEFAULT_MAX_COUNT, value)));
                }
            }
            handleResetBtnState();
            // For exposure and white balance the label is built from the stored value, re-read
            // after the write, rather than from the slider index. For white balance the two differ
            // because of the mapping above.
            if ("pref_camera_exposure_key".equals(mCurrentPreference.getKey())
                    || "pref_camera_wb_temp_key".equals(mCurrentPreference.getKey())) {
                if ("pref_camera_exposure_key".equals(mCurrentPreference.getKey())) {
                    int progress = Integer.parseInt(mCurrentPreference.getValue());
                    // Vibrates, passing 2 to the helper, when the stored exposure value reaches 0.
                    if (Math.min(PROGRESS_DEFAULT_MAX_COUNT, progress) == 0) {
                        VibratorHelper.vibrate(2);
                    }
                }
                mManualSliderText.setText(getManualRealValue(mCurrentPreference, Math.min(PROGRESS_DEFAULT_MAX_COUNT, Integer.parseInt(mCurrentPreference.getValue()))));
            } else {
                mManualSliderText.setText(getManualRealValue(mCurrentPreference, Math.min(PROGRESS_DEFAULT_MAX_COUNT, value)));
            }
            // Any user move hides the auto hint that setSliderViewIndex may have drawn.
            mManualSliderView.setDrawManualAutoHint(false);
        }

        @Override
        public void onActionDown() {

        }

        @Override
        public void onActionUp() {

        }
    };

    /**
     * The tag holds the position that bind stored just before delegating here. Tapping a different
     * item rebinds the whole list so that the old selection reverts, then opens the slider for the
     * new item. Tapping the selected item again toggles the slider.
     */
    private final View.OnClickListener mClickListener = view -> {
        int pos = (int) view.getTag();
        if (pos != mSelectedPosition) {
            mAdapter.notifyDataSetChanged();
            mSelectedPosition = pos;
            handleManualItemClick();
        } else {
            if (mManualItemSelectLayout == null) {
                inflateManualItemLayout();
            }
            if (mManualItemSelectLayout.getVisibility() == View.VISIBLE) {
                handleSliderHide(pos);
            } else {
                handleManualItemClick();
            }
        }
    };

    /**
     * The slider layout must exist before its fields are used, so it is inflated on first use. The
     * slider is then styled by key: focus uses the indicator style with a click vibration; the
     * other keys use the circle style. Exposure additionally gets half-value circle data and the
     * left and right drawables. Finally setSliderViewIndex loads the current value.
     */
    private void handleManualItemClick() {
        if (mManualItemSelectLayout == null) {
            inflateManualItemLayout();
        }
        mCameraUI.getViewModel().getManualSliderOn().postValue(true);
        mManualItemSelectLayout.setVisibility(View.VISIBLE);
        mCurrentPreference = mUIGroup.get(mSelectedPosition);
        mManualSliderView.setCurrentPrefKey(mCurrentPreference.getKey());
        if ("pref_manual_focus_key".equals(mCurrentPreference.getKey())) {
            mManualSliderView.setIndicatorDrawResource(ContextCompat.getColor(mContext, R.color.bokeh_indicator_center_color),
                    ContextCompat.getColor(mContext, R.color.bokeh_indicator_normal_color),
                    mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_indicator_center_stroke),
                    mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_indicator_normal_stroke),
                    mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_indicator_center_line_height),
                    mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_indicator_normal_line_height),
                    mContext.getResources().getDimension(R.dimen.manual_indicator_normal_line_padding),
                    -1, -1);
            mManualSliderView.updateIndicatorValueData(26, -1, -1);
            mManualSliderView.setInsideDrawable(null, null);
            mManualSliderView.setVibrateClickEffect(true);
        } else {
            mManualSliderView.setCircleDrawResource(ContextCompat.getColor(mContext, R.color.bokeh_circle_selected_color),
                    ContextCompat.getColor(mContext, R.color.bokeh_circle_normal_color),
                    mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_circle_stroke),
                    mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_circle_radius));
            if ("pref_camera_exposure_key".equals(mCurrentPreference.getKey())) {
                mManualSliderView.updateCircleHalfValueData(mContext.getResources().getDimension(R.dimen.manual_circle_line_width));
                mManualSliderView.setInsideDrawable(mLeftDrawable, mRightDrawable);
            } else {
                mManualSliderView.updateCircleValueData(mContext.getResources().getDimension(R.dimen.manual_circle_long_line_width));
                mManualSliderView.setInsideDrawable(null, null);
            }
            mManualSliderView.setVibrateClickEffect(false);
        }
        setSliderViewIndex(false);
    }

    /**
     * Turns the current preference value into a slider count and index, a label, a reset-button
     * enabled state and an auto-hint state. manualResetClick is true only on the reset paths,
     * where it changes the focus case below.
     */
    private void setSliderViewIndex(boolean manualResetClick) {
        if (mCurrentPreference == null) {
            LogUtil.w(TAG, "setSliderViewIndex: skipped as mCurrentPreference == null");
            return;
        }
        int defaultIndex = 0;
        int index = 0;
        boolean isManualAuto = false;
        if (mCurrentPreference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) mCurrentPreference;
            int currentIdx = listPref.getValueIndex();
            String value = listPref.getEntryByIndex(currentIdx);
            if ("pref_camera_exposure_key".equals(mCurrentPreference.getKey())) {
                // Exposure uses every entry: the slider count equals the entry count, and the
                // index is the entry index. The label comes from getManualRealValue with the
                // parsed entry, which divides it by 4 (an entry of 6 gives 1.5 before rounding).
                mManualSliderView.setCircleValueCount(listPref.getCount());
                mManualSliderResetBtn.setEnabled(!value.equals(mCurrentPreference.getDefaultValue()));
                mManualSliderText.setText(getManualRealValue(mCurrentPreference, Integer.parseInt(value)));
                mManualSliderView.setDrawManualAutoHint(false);
                index = currentIdx;
            } else {
                // The other list preferences leave out the first and last entries. With 7 entries
                // the slider has 5 positions, and entry 3 sits at slider index 2.
                mManualSliderView.setCircleValueCount(listPref.getCount() - 2);
                index = currentIdx - 1;
                mManualSliderText.setText(getManualRealValue(mCurrentPreference, currentIdx));
                if (mContext.getResources().getString(R.string.pref_camera_pref_entry_auto).equals(value)) {
                    mManualSliderResetBtn.setEnabled(false);
                    isManualAuto = true;
                    mManualSliderView.setDrawManualAutoHint(true);
                    // While the value is auto, the thumb is parked at the slider position of the
                    // middle entry, for example 2 when there are 7 entries. The auto hint is drawn
                    // and reset is disabled because there is nothing to reset.
                    index = (listPref.getCount() - 1) / 2 - 1;
                } else {
                    mManualSliderResetBtn.setEnabled(true);
                    mManualSliderView.setDrawManualAutoHint(false);
                }
            }
        } else {
            String value = mCurrentPreference.getValue();
            if (value == null) {
                // A null value leaves the slider as it was, including mTempValue.
                return;
            }
            index = Integer.parseInt(value);
            defaultIndex = Integer.parseInt(mCurrentPreference.getDefaultValue());
            mManualSliderResetBtn.setEnabled(index != defaultIndex);

            // For non-list preferences the default value also means auto, so the hint is drawn
            // exactly when the stored value equals the default.
            mManualSliderView.setDrawManualAutoHint(index == defaultIndex);
            mManualSliderText.setText(getManualRealValue(mCurrentPreference, index));
            if ("pref_camera_wb_temp_key".equals(mCurrentPreference.getKey())) {
                // Inverse of the mapping in onValueChange: the default parks the thumb at the
                // middle, 50; otherwise (stored - 23) * 100 / (max - 23) is used, so a stored 23
                // gives 0 and the maximum gives 100.
                if (index == defaultIndex) {
                    index = 50;
                } else {
                    index -= WB_TEMP_MIN_VALUE;
                    index = (int) (100 * ((float) index) / (WB_TEMP_MAX_VALUE - WB_TEMP_MIN_VALUE));
                }
            } else if ("pref_manual_focus_key".equals(mCurrentPreference.getKey())) {
                // A stored -1 takes its index from the displayed value times 100; for example, a
                // preview of "0.40" gives 40. After a reset the index is forced to 50 instead.
                // Every focus index is then divided by 4, so 40 becomes 10 and 80 becomes 20.
                if (index == -1) {
                    index = (int) (Float.parseFloat(Optional.ofNullable(getManualRealValue(mCurrentPreference, index)).orElse("-1")) * 100);
                    if (manualResetClick) {
                        index = (int) (0.5 * 100);
                    }
                }
                index /= 4;
            }
            mManualSliderView.setCircleValueCount(100);
        }

        // Kept equal to the index given to the slider, so that if the slider reports this same
        // index back, onValueChange skips it.
        mTempValue = index;
        mManualSliderView.setCurrentIndex(index, isManualAuto);
    }

    /**
     * Returns the text shown for a preference at the given value, or null while the needed preview
     * value has not been reported yet. Callers hide the item icon when the result is null.
     */
    private String getManualRealValue(CameraPreference preference, int value) {
        String realValue = null;
        if (preference instanceof ListPreference) {
            if ("pref_camera_exposure_key".equals(preference.getKey())) {
                // The exposure label is value / 4 passed through MathUtils.round; for example, 6
                // gives 1.5 before rounding. It stays null until handleModeMessage has run once.
                float exposureValue = MathUtils.round(value / 4f, 1f, 1, 4);
                if (mPreviewExposureValue == null) {
                    realValue = null;
                } else {
                    realValue = String.valueOf(exposureValue);
                }
            } else {
                realValue = ((ListPreference) preference).getEntryValueByIndex(value);
                // At the default entry the label shows the live preview value. Otherwise it shows
                // the entry's label, except for ISO and shutter speed before their preview has
                // been reported.
                if (preference.getDefaultValue().equals(realValue)) {
                    realValue = getManualPreviewValue(preference.getKey());
                } else {
                    if ("pref_camera_iso_key".equals(preference.getKey())
                            && mPreviewIsoValue == null) {
                        realValue = null;
                    } else if ("pref_camera_shutterspeed_key".equals(preference.getKey())
                            && mPreviewShutterSpeedValue == null) {
                        realValue = null;
                    } else {
                        realValue = ((ListPreference) preference).getEntryByIndex(value);
                    }
                }
            }
        } else {
            int defaultValue = Integer.parseInt(preference.getDefaultValue());
            // Non-list preferences at their default show the preview value. Other keys at a
            // non-default value fall through and return null.
            if (defaultValue == value) {
                realValue = getManualPreviewValue(preference.getKey());
            } else {
                if ("pref_manual_focus_key".equals(preference.getKey())) {
                    float focusValue = MathUtils.round(value * 0.01f, 1, 2, 4);
                    if (mPreviewFocusValue == null) {
                        realValue = null;
                    } else {
                        // The value times 0.01 goes through MathUtils.round and is printed with
                        // two decimals; for example, 40 gives "0.40". Locale.ENGLISH keeps the dot
                        // separator that Float.parseFloat in setSliderViewIndex reads back.
                        realValue = String.format(Locale.ENGLISH, "%.2f", focusValue);
                    }
                } else if ("pref_camera_wb_temp_key".equals(preference.getKey())) {
                    // The value is shown in hundreds of kelvin: 50 becomes "5000K".
                    int temp = value * 100;
                    if (mPreviewWbTempValue == null) {
                        realValue = null;
                    } else {
                        realValue = temp + "K";
                    }
                }
            }
        }

        return realValue;
    }

    /**
     * The ViewStub is found only until it has been inflated once. After that, the views are looked
     * up under the camera UI root. This method also loads the exposure slider drawables, so it
     * must run before handleManualItemClick styles the slider.
     */
    private void inflateManualItemLayout() {
        ViewStub manualItemStubView = mCameraUI.getCameraUiRoot().findViewById(R.id.manual_item_value_select_stub);
        View root = manualItemStubView != null ? manualItemStubView.inflate() : mCameraUI.getCameraUiRoot();
        mManualItemSelectLayout = root.findViewById(R.id.manual_item_select_layout);
        mManualSliderView = mManualItemSelectLayout.findViewById(R.id.manual_slider_view);
        mManualSliderText = mManualItemSelectLayout.findViewById(R.id.manual_value);
        mManualSliderText.setTypeface(ContextUtil.sNormalTypeface);
        mManualSliderText.setOrientation(getOrientation(), false);
        mManualSliderResetBtn = mManualItemSelectLayout.findViewById(R.id.manual_value_reset_btn);
        mManualSliderResetBtn.setOrientation(getOrientation(), false);
        mManualSliderResetBtn.setEnabled(false);
        // Resets only the selected preference and clears its flag. The focus item is rebound
        // because its icon depends on whether it is at the default. setSliderViewIndex(true) then
        // reloads the slider, using the reset behaviour for focus.
        mManualSliderResetBtn.setOnClickListener(v -> {
            if (mSelectedPosition == -1) {
                LogUtil.e(TAG, "mSelectedPosition unInit");
                return;
            }
            mCurrentPreference.resetValue();
            if ("pref_manual_focus_key".equals(mCurrentPreference.getKey())) {
                mAdapter.notifyItemChanged(mSelectedPosition);
            }
            mPrefValueChanges[mSelectedPosition] = false;
            setSliderViewIndex(true);
            handleResetBtnState();
        });
        mLeftDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_manual_slider_left_icon);
        mRightDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_manual_slider_right_icon);
        mManualSliderView.setValueChangeListener(mValueChangeListener);
        mManualSliderView.setDrawBackground(false);
        mManualItemSelectLayout.setTouchListener(new InterceptConstraintLayout.TouchListener() {
            @Override
            public void onActionDown() {

            }

            @Override
            public void onActionUp() {

            }

            @Override
            public void onVerticalFling() {

            }
        });
    }

    /**
     * Builds the panel on the first open and returns the same view on later opens. The listener on
     * the shutter-speed preference is registered on every open.
     */
    protected View initUiNodeComponent() {
        if (mContentView == null) {
            // The panel is built only once. Later opens reuse mContentView, and the
            // changed-flag scan below is not repeated.
            mContentView = mInflater.inflate(R.layout.professional_panel_main, mParent, false).findViewById(R.id.pro_main_panel);
            mRecyclerView = mContentView.findViewById(R.id.manual_recycler_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            mAdapter = new ManualItemAdapter();
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setHasFixedSize(true);
            mWideAngleBtn = mContentView.findViewById(R.id.manual_wide_angle_btn);
            // The button starts selected only when the wide-angle camera is the active one.
            mWideAngleBtn.setSelected(mCameraUI.getCameraId() == Utils.getWideAngleCameraId());
            if (!ProductConfig.isSupportWideLens) {
                mWideAngleBtn.setVisibility(View.GONE);
            }
            mWideAngleBtn.setOnClickListener(v -> {
                // Clicks are ignored while the event proxy is busy. After toggling, the camera is
                // switched, through switchCameraId(6), only if the active camera does not already
                // match the new state: wide-angle when selected, first back camera otherwise.
                if (!mUiEventProxy.isIdle()) {
                    return;
                }
                mWideAngleBtn.setSelected(!mWideAngleBtn.isSelected());
                if ((v.isSelected() && mCameraUI.getCameraId() != Utils.getWideAngleCameraId())
                        || (!v.isSelected() && mCameraUI.getCameraId() != Utils.getFirstBackCameraId())) {
                    mUiEventProxy.switchCameraId(6);
                }
                if (v.isSelected()) {
                    // Expanding the bottom area here is undone in onModeClose when the button is
                    // still selected.
                    mCameraUI.onModeBottomExpand();
                    mCameraUI.sendMessageToUi(10332, 0, 0, null);
                } else {
                    mCameraUI.onModeBottomContract();
                }
            });

            mResetValueBtn = mContentView.findViewById(R.id.manual_reset_value_btn);
            // Resets every preference, then reloads the slider if one is open, so its thumb and
            // label follow the reset.
            mResetValueBtn.setOnClickListener(v -> {
                resetAllManualData();
                if (mSelectedPosition != -1) {
                    setSliderViewIndex(true);
                }
            });

            CameraPreference pref;

            // The stored scroll index is chosen per camera: the main-camera key for the first back
            // camera and the wide-camera key otherwise.
            if (mSettingContext != null) {
                updateUiGroup();
                boolean isFirstBackCamera = Utils.isFirstBackCamera(mSettingContext.getCameraId());
                LogUtil.d(TAG, "[CameraProUINode]: isFirstBackCamera: " + isFirstBackCamera);
                if (isFirstBackCamera) {
                    mCurrentPreferenceIndex = DefaultPreferenceUtils.getInstance(mCameraUI.getActivity()).get(
                            "pref_scroll_index_main_cam_key", DEFAULT_INDEX);
                } else {
                    mCurrentPreferenceIndex = DefaultPreferenceUtils.getInstance(mCameraUI.getActivity()).get(
                            "pref_scroll_index_wide_cam_key", DEFAULT_INDEX);
                }
                boolean needValueReset = false;
                // Sets a changed flag for each preference whose stored value differs from its
                // default, so a panel reopened with manual values shows the reset button.
                for (int i = 0; i < mUIGroup.size(); i++) {
                    pref = mUIGroup.get(i);
                    if (!TextUtils.equals(pref.getValue(), pref.getDefaultValue())) {
                        needValueReset = true;
                        mPrefValueChanges[i] = true;
                    }
                }
                mResetValueBtn.setVisibility(needValueReset ? View.VISIBLE : View.GONE);
            }
            // This is registered when the view is built and on each later open, and unregistered
            // in onModeClose.
            pref = mUIGroup.get(mShutterSpeedPrefIndex);
            if (pref != null) {
                pref.registerPreferenceOutStatusListener(mPrefListener);
            }
            mAdapter.notifyDataSetChanged();
            // The panel stays hidden while the mode-more view is showing.
            if (mCameraUI.isModeMoreShowing()) {
                mContentView.setVisibility(View.GONE);
            }
        } else {
            CameraPreference pref = mUIGroup.get(mShutterSpeedPrefIndex);
            if (pref != null) {
                pref.registerPreferenceOutStatusListener(mPrefListener);
            }
        }

        return mContentView;
    }

    @Override
    public void hide() {
        // Hides the slider without clearing mSelectedPosition, so the item keeps its selected
        // look.
        super.hide();
        if (mManualItemSelectLayout != null && mManualItemSelectLayout.getVisibility() == View.VISIBLE) {
            mManualItemSelectLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSliderBarVisibilityChange(boolean isVisible) {
        // The wide-angle button is hidden while the slider bar is visible and whenever the wide
        // lens is unsupported. The reset button is hidden under the bar, and
        // mNeedResetValueBtnVisible records that it must come back when the bar goes away.
        mWideAngleBtn.setVisibility(isVisible || !ProductConfig.isSupportWideLens ? View.GONE : View.VISIBLE);
        if (mResetValueBtn.getVisibility() == View.VISIBLE && isVisible) {
            mNeedResetValueBtnVisible = true;
            mResetValueBtn.setVisibility(View.GONE);
        } else if (!isVisible && mNeedResetValueBtnVisible) {
            mNeedResetValueBtnVisible = false;
            mResetValueBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clearing mNeedResetValueBtnVisible stops onSliderBarVisibilityChange from showing the button
     * again after a reset. The hide is posted, so it runs after the current UI work. The method
     * then sends UI message 10334 and rebinds every item.
     */
    private void resetAllManualData() {
        for (int i = 0; i < mUIGroup.size(); i++) {
            mUIGroup.get(i).resetValue();
        }
        Arrays.fill(mPrefValueChanges, false);
        if (mResetValueBtn.getVisibility() == View.VISIBLE) {
            mNeedResetValueBtnVisible = false;
            mResetValueBtn.post(() -> {
                mResetValueBtn.setVisibility(View.GONE);
            });
        }
        mCameraUI.sendEmptyMessageToUi(10334);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup parentView) {
        // The inflater and parent arguments are not used; the view is built from the node's own
        // fields.
        mHasClosedNode = false;
        return initUiNodeComponent();
    }

    @Override
    public void onCameraIdChanged(int newCameraId) {
        // Passes -1 so that whatever item is selected gets deselected and the slider closes.
        handleSliderHide(-1);
    }

    @Override
    public void onModeClose() {
        mHasClosedNode = true;
        // Collapses the bottom area that the wide-angle click expanded, then hides the slider and
        // drops the shutter-speed listener registered at open.
        if (mWideAngleBtn != null && mWideAngleBtn.isSelected()) {
            mCameraUI.onModeBottomContract();
        }
        if (mManualItemSelectLayout != null && mManualItemSelectLayout.getVisibility() == View.VISIBLE) {
            mManualItemSelectLayout.setVisibility(View.GONE);
        }
        CameraPreference pref = mUIGroup.get(mShutterSpeedPrefIndex);
        if (pref != null) {
            pref.unregisterPreferenceOutStatusListener(mPrefListener);
        }
    }

    /**
     * Maps a key to its last reported preview value. White balance gets a "K" suffix when present.
     * Any key not listed, exposure included, shows "auto".
     */
    private String getManualPreviewValue(String preferenceKey) {
        String previewValue;
        switch (preferenceKey) {
            case "pref_camera_iso_key":
                previewValue = mPreviewIsoValue;
                break;
            case "pref_camera_shutterspeed_key":
                previewValue = mPreviewShutterSpeedValue;
                break;
            case "pref_camera_wb_temp_key":
                if (mPreviewWbTempValue == null) {
                    previewValue = null;
                } else {
                    previewValue = mPreviewWbTempValue + "K";
                }
                break;
            case "pref_manual_focus_key":
                previewValue = mPreviewFocusValue;
                break;
            default:
                previewValue = "auto";
                break;
        }
        return previewValue;
    }

    @Override
    public void handleModeMessage(int msgType, int arg, Object obj) {
        // The first mode message of any type marks exposure as received with a non-null marker and
        // rebinds item 0, so the exposure label starts showing.
        if (mPreviewExposureValue == null) {
            mPreviewExposureValue = "null";
            mAdapter.notifyItemChanged(0, ManualItemPayload.PAYLOAD_TEXT);
        }
        int position = 0;
        String value = "auto";
        // Each known type stores obj as one preview value and names the item position it updates:
        // 10308 is ISO (1), 10306 shutter speed (2), 10307 white balance (3) and 10305 focus (4).
        // Any other type leaves position 0 with "auto".
        switch (msgType) {
            case 10308:
                mPreviewIsoValue = (String) obj;
                value = mPreviewIsoValue;
                position = 1;
                break;
            case 10306:
                mPreviewShutterSpeedValue = (String) obj;
                value = mPreviewShutterSpeedValue;
                position = 2;
                break;
            case 10307:
                mPreviewWbTempValue = (String) obj;
                value = mPreviewWbTempValue + "K";
                position = 3;
                break;
            case 10305:
                mPreviewFocusValue = (String) obj;
                value = mPreviewFocusValue;
                position = 4;
                break;
        }
        // Unselected items get a text-only rebind. For the selected item, the slider label is
        // updated directly, but only while the user has not changed that preference, so a manual
        // value is not overwritten by the live one.
        if (mAdapter != null && position != mSelectedPosition) {
            mAdapter.notifyItemChanged(position, ManualItemPayload.PAYLOAD_TEXT);
        } else if (position == mSelectedPosition && !mPrefValueChanges[mSelectedPosition]) {
            mManualSliderText.setText(value);
        }
    }

    @Override
    public void onImageCaptureStart() {
        // Sends the steady hint (10335 with arg 1) when the stored shutter speed is above
        // 250000000. A value that is not numeric makes Long.parseLong throw NumberFormatException.
        boolean steady = Long.parseLong(mCameraUI.getSettingContext()
                .getPreferenceValueFromKey("pref_camera_shutterspeed_key")) > 250000000;
        if (steady) {
            mCameraUI.sendMessageToUi(10335, 1, 0, null);
            mHasSendSteadyHint = true;
        }
    }

    @Override
    public void onImageCaptureEnd() {
        // Withdraws the hint with arg 0 only if onImageCaptureStart sent it.
        if (mHasSendSteadyHint) {
            mCameraUI.sendMessageToUi(10335, 0, 0, null);
            mHasSendSteadyHint = false;
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.setOrientation(orientation);
        com.taltato.camera.ui.utils.Utils.setOrientation(mContentView, orientation, true);
        // The slider text and reset button exist only after inflateManualItemLayout, hence the
        // null checks.
        if (mManualSliderText != null) {
            mManualSliderText.setOrientation(orientation, true);
        }
        if (mManualSliderResetBtn != null) {
            mManualSliderResetBtn.setOrientation(orientation, true);
        }
    }

    private void updateUiGroup() {
        // Rebuilds the repository from PROFESSIONAL_GROUP. Before the list exists, only the
        // repository is updated.
        mUIGroup = mSettingContext.getDataRepository(PROFESSIONAL_GROUP);
        if (mRecyclerView == null) {
            return;
        }
        // Removes the existing decoration before adding a new one, so the list keeps a single
        // decoration sized to the current group count.
        if (mRecyclerView.getItemDecorationCount() == 1) {
            mRecyclerView.removeItemDecorationAt(0);
        }
        mRecyclerView.addItemDecoration(new TopBarItemDecoration(
                mUIGroup.size(),
                mContext.getResources().getDimensionPixelOffset(R.dimen.top_bar_inner_item_width),
                false, null));
    }

    @Override
    public void onRefreshData() {
        super.onRefreshData();
        // Reloads the group and the stored per-camera index, then rebinds every item. Unlike the
        // first build, it does not rescan the changed flags.
        if (mSettingContext != null) {
            updateUiGroup();
            boolean isFirstBackCamera = Utils.isFirstBackCamera(mSettingContext.getCameraId());
            LogUtil.d(TAG, "[CameraProUINode]: isFirstBackCamera: " + isFirstBackCamera);
            if (isFirstBackCamera) {
                mCurrentPreferenceIndex = DefaultPreferenceUtils.getInstance(mCameraUI.getActivity()).get(
                        "pref_scroll_index_main_cam_key", DEFAULT_INDEX);
            } else {
                mCurrentPreferenceIndex = DefaultPreferenceUtils.getInstance(mCameraUI.getActivity()).get(
                        "pref_scroll_index_wide_cam_key", DEFAULT_INDEX);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean isHasPanelMode() {
        return true;
    }

    @Override
    public void onModeUiHide() {
        // Hiding the mode UI goes through uninit(0), and showing it goes through show with the
        // node's current animation type.
        uninit(0);
    }

    @Override
    public void onModeUiShow() {
        show(mAnimType);
    }

    /**
     * A full bind sets the base icon, the label and the selected or normal state. A bind carrying
     * PAYLOAD_TEXT refreshes only the label, which is what handleModeMessage asks for.
     */
    private class ManualItemAdapter extends RecyclerView.Adapter<ManualItemViewHolder> {
        @Override
        public ManualItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.professional_panel_item, parent, false);
            RotateAnimLayout rotateAnimLayout = itemView.findViewById(R.id.manual_panel_item_rotate_layout);
            rotateAnimLayout.setOrientation(getOrientation(), false);
            return new ManualItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ManualItemViewHolder holder, int position) {
            holder.bind(position);
            holder.handleClick(position);
        }

        @Override
        public void onBindViewHolder(ManualItemViewHolder holder, int position, List<Object> payloads) {
            if (payloads.size() > 0) {
                // Only the first payload is checked; any other payload type leaves the holder
                // unchanged.
                if (ManualItemPayload.PAYLOAD_TEXT.equals(payloads.get(0))) {
                    holder.updateHint(mUIGroup.get(position));
                }
            } else {
                onBindViewHolder(holder, position);
            }
        }

        @Override
        public void onViewAttachedToWindow(ManualItemViewHolder holder) {
            // Recycled item views may carry an earlier rotation, so the current orientation is
            // applied each time one is attached.
            com.taltato.camera.ui.utils.Utils.setOrientation(holder.itemView, getOrientation(), false);
        }

        @Override
        public int getItemCount() {
            return mUIGroup.size();
        }
    }

    private class ManualItemViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mNormalItemView;
        private ImageView mIcon;
        private TextView mValue;
        private RotateImageView mSelectedIcon;

        public ManualItemViewHolder(View itemView) {
            super(itemView);
            mNormalItemView = itemView.findViewById(R.id.item);
            mIcon = itemView.findViewById(R.id.icon);
            mValue = itemView.findViewById(R.id.value);
            mValue.setTypeface(ContextUtil.sNormalTypeface);
            mSelectedIcon = itemView.findViewById(R.id.selected_icon);
            mSelectedIcon.setOrientation(getOrientation(), false);
        }

        public void bind(int position) {
            CameraPreference pref = mUIGroup.get(position);

            mIcon.setImageResource(pref.getIconId());
            updateHint(pref);

            // Each click stores the bound position as the view's tag and then delegates to
            // mClickListener, which reads the tag back.
            itemView.setOnClickListener(v -> {
                v.setTag(position);
                mClickListener.onClick(v);
            });
        }

        /**
         * Shows the label from getManualRealValue and hides the icon while that label is null.
         * INVISIBLE keeps the icon's space, so the layout does not jump.
         */
        public void updateHint(CameraPreference pref) {
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                int currentIdx = listPref.getValueIndex();
                if ("pref_camera_exposure_key".equals(pref.getKey())) {
                    // For exposure, the stored value itself is the argument, not the entry index,
                    // because getManualRealValue divides it by 4.
                    currentIdx = Integer.parseInt(pref.getValue());
                }
                String realValue = getManualRealValue(pref, currentIdx);

                if (realValue == null) {
                    mIcon.setVisibility(View.INVISIBLE);
                } else {
                    mIcon.setVisibility(View.VISIBLE);
                }

                mValue.setText(realValue);
            } else {
                int currentIdx = Integer.parseInt(pref.getValue());
                String realValue = getManualRealValue(pref, currentIdx);
                if ("pref_manual_focus_key".equals(pref.getKey())) {
                    // Off its default, focus shows the ic_mf icon. Only bind resets the icon to
                    // the base one, so the base icon returns on a full rebind but not on a
                    // text-only payload.
                    if (!pref.getDefaultValue().equals(pref.getValue())) {
                        mIcon.setImageResource(R.drawable.ic_mf);
                    }
                }
                if (realValue == null) {
                    mIcon.setVisibility(View.INVISIBLE);
                } else {
                    mIcon.setVisibility(View.VISIBLE);
                }

                mValue.setText(realValue);
            }
        }

        /**
         * The selected item shows only its selected icon; other items show the normal icon and
         * label. The last position checks mCurrentPreference, which handleManualItemClick has
         * already set to the selected item's preference.
         */
        public void handleClick(int position) {
            if (position == mSelectedPosition) {
                mNormalItemView.setVisibility(View.GONE);
                int selectedIcon = PROFESSIONAL_SELECTED_ICONS[position];
                if (position == PROFESSIONAL_SELECTED_ICONS.length - 1
                        && !TextUtils.equals(mCurrentPreference.getValue(), mCurrentPreference.getDefaultValue())) {
                    selectedIcon = R.drawable.ic_mf_selected;
                }
                mSelectedIcon.setImageResource(selectedIcon);
                mSelectedIcon.setVisibility(View.VISIBLE);
            } else {
                mNormalItemView.setVisibility(View.VISIBLE);
                mSelectedIcon.setVisibility(View.GONE);
            }
        }
    }
}
