/*
 * Shows the Ultra HDR page with an on/off switch and records each toggle for analytics. onCreate
 * captures the default time-zone name and subscribes to UI mode changes from the activity-scoped
 * SettingsResourcesViewModel. onCreateView inflates the layout and runs initLayout, which each
 * mode change reruns to recolor the texts and rebind the switch. setItemData must be called before
 * onCreateView, since initLayout reads mData. A click flips the preference between "on" and "off"
 * and hands the new state, a timestamp and the time zone to uploadUltraHDRInfo.
 */
package com.taltato.camera.ui.settingsui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.taltato.camera.R;
import com.taltato.camera.ui.commonui.SettingToggleButton;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.analytics.UltraHDRDataTrackingInfo;
import com.taltato.common.shortcutwidget.NTFontUtils;
import com.taltato.common.viewmodel.SettingsResourcesViewModel;

import java.util.Locale;
import java.util.TimeZone;

public class UltraHDRFragment extends Fragment {

    private static final String TAG = "UltraHDRFragment";

    private View mLayout;

    private SettingToggleButton mSwich;

    private SettingItemData mData;

    private TextView mCameraUltraTitle;

    private TextView mOnText;

    private TextView mOffText;
    
    private TextView mTips;

    private TextView mUltraRatio;

    /**
     * Long English display name of the default time zone in its standard-time form, taken once in
     * onCreate and attached to every toggle record.
     */
    private String mTimezone = "";

    protected SettingsResourcesViewModel mResourcesViewModel;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTimezone = TimeZone.getDefault().getDisplayName(false, TimeZone.LONG,
                Locale.ENGLISH);

        mResourcesViewModel = ViewModelProviders.of(requireActivity())
                .get(SettingsResourcesViewModel.class);
        onRegisterViewModelObserver(mResourcesViewModel);
    }

    protected void onRegisterViewModelObserver(SettingsResourcesViewModel viewModel) {
        viewModel.getUiMode().observe(this, uiMode -> onUiModeChanged(uiMode));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mResourcesViewModel.getUiMode().removeObservers(this);
    }

    /**
     * Runs initLayout on every emitted value without comparing to a previous mode, so repeated
     * values also rebuild the views.
     */
    protected void onUiModeChanged(int uiMode) {
        initLayout();
    }


    public void setItemData(SettingItemData data) {
        mData = data;
    }


    private void initLayout() {
        mCameraUltraTitle = mLayout.findViewById(R.id.camera_title);
        mCameraUltraTitle.setTextColor(mResourcesViewModel.getTitle().getValue());
        mCameraUltraTitle.setTypeface(NTFontUtils.getNTypeFace());
        NTFontUtils.adaptNTypeFont(mCameraUltraTitle);
        mOffText = mLayout.findViewById(R.id.off_text);
        mOffText.setTextColor(mResourcesViewModel.getTitle().getValue());
        mOnText = mLayout.findViewById(R.id.on_text);
        mOnText.setTextColor(mResourcesViewModel.getTitle().getValue());
        mTips = mLayout.findViewById(R.id.content_ultra);
        mTips.setTextColor(mResourcesViewModel.getCircleUncheck().getValue());
        mUltraRatio = mLayout.findViewById(R.id.Ultra_hdr_txt);
        mUltraRatio.setTextColor(mResourcesViewModel.getTitle().getValue());
        mSwich = mLayout.findViewById(R.id.ultra_hdr_switch);
        // Any value other than the exact string "off" shows the switch as on.
        if (mData.mValue.equals("off")) {
            mSwich.setCheck(false, false);
        } else {
            mSwich.setCheck(true, false);
        }

        // setOnClickListener replaces the previous listener, so reruns of initLayout leave only
        // one handler.
        mSwich.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UltraHDRDataTrackingInfo info = new UltraHDRDataTrackingInfo();
                // close is true when the stored value is "on"; the click then stores "off". Any
                // other stored value, null included, becomes "on".
                boolean close = "on".equals(mData.mPref.getValue());
                mSwich.setCheck(!close, true);
                mData.mPref.setValue(close ? "off" : "on");
                info.setmOpenUltraHDR(!close);
                info.setmTimeStamp(System.currentTimeMillis());
                info.setZonedDateTime(mTimezone);
                uploadUltraHDRInfo(info);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null root, so the root element's layout attributes have no parent to
        // apply to.
        mLayout = inflater.inflate(R.layout.activity_camera_ultra_hdr_settings, null);
        initLayout();
        return mLayout;
    }

    /**
     * Sends the record's toString text under the Ultra_hdr_info event name; nothing is sent when
     * the tracking instance or info is null.
     */
    public void uploadUltraHDRInfo(UltraHDRDataTrackingInfo info) {
        NTCameraDataTracking tracking = NTCameraDataTracking.getInstance();
        if (tracking != null && info != null) {
            tracking.trackingData("Ultra_hdr_info", info.toString());
        }
    }
}
