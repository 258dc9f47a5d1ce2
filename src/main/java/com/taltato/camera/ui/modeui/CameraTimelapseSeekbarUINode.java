/*
 * Lets the user pick the time-lapse frame interval from a button that opens a sliding scale. The
 * content view holds two layouts that take turns on screen: the button row and the slider panel. A
 * click on the button fills the slider and animates it up. hideIntervalSlider animates it back
 * down and then swaps the layouts again. The interval strings come from a resource array that is
 * loaded on first use. The chosen index is kept in tempIntervalValue and written to the list
 * preference found under the frame-interval key. Mode close, pause and the start of video capture
 * each fold the slider away.
 */
package com.taltato.camera.ui.modeui;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.commonui.RotateImageView;
import com.taltato.camera.ui.commonui.SliderView;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uipackage.CameraAnimationManager;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.VibratorHelper;

public class CameraTimelapseSeekbarUINode extends AbstractModeUINode implements View.OnClickListener {
    private static final String TAG = "CameraTimelapseSeekbarU";
    private RotateImageView mIntervalBtn;
    private View mFuncLayout;
    private View mSliderLayout;
    private SliderView mIntervalSliderView;
    private TextView mSliderValueHint;
    private Drawable mIntervalLeftDrawable;
    private Drawable mIntervalRightDrawable;
    private String[] mIntervalData;
    private ListPreference mTimelapsePreference = null;
    /**
     * Stays -1 until a preference value has been mapped to an index. Until then onClick falls back
     * to mDefaultIntervalIndex. onValueChange compares each new index against this value to skip
     * repeated reports of the same index.
     */
    private int tempIntervalValue = -1;
    public static final int mDefaultIntervalIndex = 0;

    public static final int sMSG_TIMELAPSE_SLIDER_AUTO_HIDE = 10004;
    /**
     * Bound to the main looper, so hideIntervalSlider runs on the UI thread. The handler reacts
     * only to sMSG_TIMELAPSE_SLIDER_AUTO_HIDE.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == sMSG_TIMELAPSE_SLIDER_AUTO_HIDE) {
                hideIntervalSlider();
            }
        }
    };

    public CameraTimelapseSeekbarUINode(ViewGroup parent, CameraUIContext cameraUIContext,
            UiEventProxy uiEventProxy) {
        super(parent, cameraUIContext, uiEventProxy);
    }

    /**
     * Slides the panel down by 128 dp from its place, the same distance onClick raises it from.
     * The visibility swap and the calls to mCameraUI wait for the animation end, so the button row
     * reappears only once the panel is out of sight. It needs mSliderLayout, so
     * initUiNodeComponent must have run first.
     */
    public void hideIntervalSlider() {
        float height = ContextUtil.dp2px(128);
        CameraAnimationManager.translateAnim(mSliderLayout, 0, height, new CameraAnimationManager.DefaultAnimCallback() {
            @Override
            public void onAnimEnd() {
                super.onAnimEnd();
                mSliderLayout.setVisibility(View.GONE);
                mFuncLayout.setVisibility(View.VISIBLE);
                mCameraUI.onSliderBarVisibilityChange(false);
                mCameraUI.onModeBottomContract();
            }
        });
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        // Rotates the whole content view to the new orientation, then keeps the value in
        // mOrientation.
        Utils.setOrientation(mContentView, orientation, true);
        mOrientation = orientation;
    }

    @Override
    public void handleModeMessage(int messageId, int type, Object obj) {

    }

    private void getUIPreferenceGroup() {
        LogUtil.d(TAG, "getFBUIPreferenceGroup mSettingContext = " + mSettingContext);
        // With no setting context, mTimelapsePreference keeps whatever an earlier lookup found.
        if (mSettingContext == null) {
            return;
        }
        String timelapseKey = "pref_video_time_lapse_frame_interval_key";
        mTimelapsePreference = (ListPreference) mSettingContext.getCameraPreference(timelapseKey);
    }
    /**
     * Inflates the layout only on the first open and reuses it after that. The view lookups and
     * listeners are bound again on every call. The layout is not attached to parent here, so the
     * caller adds the returned view.
     */
    protected View initUiNodeComponent(ViewGroup parent) {
        if (mContentView == null) {
            mContentView = mInflater.inflate(R.layout.timelapse_setting_seekbar_layout, parent, false);
        }
        mFuncLayout = mContentView.findViewById(R.id.time_lapse_func_layout);
        mIntervalBtn = mFuncLayout.findViewById(R.id.time_lapse_btn);
        mIntervalBtn.setOnClickListener(this);
        mSliderLayout = mContentView.findViewById(R.id.time_lapse_slider_layout);
        mSliderValueHint = mSliderLayout.findViewById(R.id.time_lapse_value_hint);
        mSliderValueHint.setTypeface(ContextUtil.sSelectTypeface);
        mIntervalSliderView = mSliderLayout.findViewById(R.id.time_lapse_slider_view);
        mIntervalSliderView.setValueChangeListener(new SliderView.ValueChangeListener() {
            @Override
            public void onValueChange(int i) {
                LogUtil.i(TAG, "onValueChange: " + i);
                // Clamps the slider index to the last entry. With five interval strings, a report
                // of 7 becomes 4.
                i = Math.min(i, mIntervalData.length - 1);
                // A repeat of the same index does nothing, so the vibration, the preference write
                // and the toast happen once per real change.
                if (i == tempIntervalValue) {
                } else {
                    VibratorHelper.vibrate(2);
                    tempIntervalValue = i;
                    mSliderValueHint.setText(mIntervalData[i]);
                    mIntervalBtn.setImageBitmap(BitmapUtils.getCustomSelectBitmap(mIntervalData[i],
                            R.drawable.ic_time_lapse_on, "Interval", mContext));
                    if (mTimelapsePreference != null) {
                        // The button and hint still update when no preference was found; only the
                        // stored value is skipped.
                        mTimelapsePreference.setValue(mIntervalData[i]);
                    }
                    handleToast(i);
                }
            }

            @Override
            public void onActionDown() {
            }

            @Override
            public void onActionUp() {
            }
        });

        getUIPreferenceGroup();
        // The button icon is set from the stored value only when the preference exists and has
        // entries. Otherwise the button keeps its layout image and tempIntervalValue stays as it
        // was.
        if (mTimelapsePreference != null && mTimelapsePreference.getEntries().length > 0) {
            initialize(mTimelapsePreference);
        }
        return mContentView;
    }

    @Override
    public void onRefreshData() {
        super.onRefreshData();

        getUIPreferenceGroup();
        if (mTimelapsePreference != null && mTimelapsePreference.getEntries().length > 0) {
            initialize(mTimelapsePreference);
        }
    }

    /**
     * Loads the interval strings first when needed, because getIntervalDataIndex reads them. The
     * index is stored so that the slider later opens at the saved value.
     */
    private void initialize(ListPreference listPreference) {
        if (mIntervalData == null) {
            initialIntervalSliderData();
        }
        int index = getIntervalDataIndex(listPreference.getValue());
        mIntervalBtn.setImageBitmap(BitmapUtils.getCustomSelectBitmap(mIntervalData[index],
                R.drawable.ic_time_lapse_on, "Interval", mContext));
        tempIntervalValue = index;
    }

    /**
     * A linear search by exact string match. A value that is not in the array, null included,
     * yields index 0.
     */
    private int getIntervalDataIndex(String value) {
        for (int i = 0; i < mIntervalData.length; i++) {
            if (mIntervalData[i].equals(value)) {
                return i;
            }
        }
        return mDefaultIntervalIndex;
    }

    /**
     * Maps the slider index to a hint string, from the car hint at index 0 to the night hint at
     * index 6. Any other index leaves messageId at -1, and the message is still sent.
     */
    private void handleToast(int which) {
        int messageId = -1;
        switch (which) {
            case 0:
                messageId = R.string.toast_time_lapse_speed_for_car;
                break;
            case 1:
                messageId = R.string.toast_time_lapse_speed_for_crowd;
                break;
            case 2:
                messageId = R.string.toast_time_lapse_speed_for_fast_cloud;
                break;
            case 3:
                messageId = R.string.toast_time_lapse_speed_for_sun;
                break;
            case 4:
                messageId = R.string.toast_time_lapse_speed_for_slow_cloud;
                break;
            case 5:
                messageId = R.string.toast_time_lapse_speed_for_shadow;
                break;
            case 6:
                messageId = R.string.toast_time_lapse_speed_for_night;
                break;
        }
        mCameraUI.sendMessageToUi(10325, messageId, 0, null);
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup parent) {
        mHasClosedNode = false;
        return initUiNodeComponent(parent);
    }

    @Override
    public void onModeClose() {
        mHasClosedNode = true;
        // Folds the slider away only if it is showing, so closing the mode starts no animation on
        // a hidden panel.
        if (mSliderLayout.getVisibility() == View.VISIBLE) {
            hideIntervalSlider();
        }
    }

    @Override
    public void onVideoCaptureStart() {
        if (mSliderLayout.getVisibility() == View.VISIBLE) {
            hideIntervalSlider();
        }
        // The slider is folded before the whole node hides.
        hide();
    }

    @Override
    public void onVideoCaptureStop() {
        show();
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
    public void onImageCaptureStart() {

    }

    @Override
    public void onImageCaptureEnd() {

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSliderLayout.getVisibility() == View.VISIBLE) {
            hideIntervalSlider();
        }
    }

    /**
     * Each resource is loaded at most once. Both drawables are fetched together, guarded by the
     * left one.
     */
    private void initialIntervalSliderData() {
        if (mIntervalData == null) {
            mIntervalData = mContentView.getResources().getStringArray(R.array.pref_video_time_lapse_frame_interval_entryvalues);
        }
        if (mIntervalLeftDrawable == null) {
            mIntervalLeftDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_time_lapse);
            mIntervalRightDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_speed);
        }
    }
    @Override
    public void onClick(View v) {
        // Must run before mIntervalData is read below, because the click can come before any
        // preference lookup has loaded the strings.
        initialIntervalSliderData();
        mFuncLayout.setVisibility(View.GONE);
        // The layout swap and the calls to mCameraUI happen at once here. Only the slide-up below
        // is animated, with no end callback.
        mCameraUI.onModeBottomExpand();
        mCameraUI.onSliderBarVisibilityChange(true);
        mSliderLayout.setVisibility(View.VISIBLE);
        float height = ContextUtil.dp2px(128);
        // Starts the panel 128 dp below its place and moves it up to its layout position.
        CameraAnimationManager.translateAnim(mSliderLayout, height, 0, null);

        mIntervalSliderView.setCircleDrawResource(ContextCompat.getColor(mContext, R.color.bokeh_circle_selected_color),
                ContextCompat.getColor(mContext, R.color.bokeh_circle_normal_color),
                mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_circle_stroke),
                mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_circle_radius));
        mIntervalSliderView.updateCircleValueData(mContext.getResources().getDimension(R.dimen.bokeh_circle_line_width));
        mIntervalSliderView.setIndicatorDrawResource(ContextCompat.getColor(mContext, R.color.bokeh_circle_selected_color),
                ContextCompat.getColor(mContext, R.color.bokeh_indicator_normal_color),
                mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_indicator_center_stroke),
                mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_indicator_normal_stroke),
                mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_indicator_center_line_height),
                mContext.getResources().getDimensionPixelSize(R.dimen.bokeh_indicator_normal_line_height),
                mContext.getResources().getDimension(R.dimen.time_lapse_indicator_normal_line_padding),
                mContext.getResources().getDimension(R.dimen.bokeh_indicator_default_radius),
                mContext.getResources().getDimension(R.dimen.bokeh_indicator_default_padding));
        // One indicator point per interval string, so the length of the scale follows the resource
        // array.
        mIntervalSliderView.updatePointIndicatorValueData(mIntervalData.length);
        mIntervalSliderView.setInsideDrawable(mIntervalLeftDrawable, null);
        mIntervalSliderView.setInsideText(R.string.slider_time_lapse_text_hint);
        mIntervalSliderView.setSupportClickSelected(true);
        // With no stored value yet, tempIntervalValue is -1 and the slider opens at index 0.
        int currentInterval = tempIntervalValue >= 0 ? tempIntervalValue : mDefaultIntervalIndex;
        mSliderValueHint.setText(mIntervalData[currentInterval]);
        mIntervalSliderView.setCurrentIndex(currentInterval);
    }

}
