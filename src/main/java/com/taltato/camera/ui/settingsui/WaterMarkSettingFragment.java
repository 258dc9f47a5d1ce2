/*
 * Shows the watermark settings: a device-logo toggle and a date checkbox that is visible only
 * while the logo is on, each bound to a CameraPreference. onCreateView inflates and caches the
 * views. onActivityCreated observes the watermark preference list from the activity-scoped
 * CameraViewModel, and setData copies each delivered DataRepository into the widgets. Clicks read
 * the current preference value, flip it between "on" and "off", and update the widgets to match.
 * Colors come from resources and are reapplied when onConfigurationChanged sees a new uiMode.
 */
package com.taltato.camera.ui.settingsui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.taltato.camera.R;
import com.taltato.camera.ui.commonui.SettingToggleButton;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.DataRepository;
import com.taltato.common.viewmodel.CameraViewModel;

public class WaterMarkSettingFragment extends Fragment implements View.OnClickListener {

    private View mLayout;

    private TextView mWatermarkDeviceTitle;

    private TextView mWatermarkDateTitle;

    private SettingToggleButton mWaterDeviceButton;

    private androidx.appcompat.widget.AppCompatCheckBox mWatermarkDateButton;

    /**
     * Baseline uiMode taken on resume; onConfigurationChanged recolors only when the incoming mode
     * differs from it.
     */
    private int mCurrentUIMode;

    /**
     * Set by onDataSetChanged and read by onClick, so it must have been delivered before a row is
     * clicked.
     */
    private DataRepository mWatermarkSettings;

    private View mDivider;

    private Group mGroupDate;

    private TextView mTvAdditional;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.setting_watermark_fragment_layout, container, false);
        View watermarkDeviceLayout = layout.findViewById(R.id.watermark_device_logo_layout);
        View watermarkDateLayout = layout.findViewById(R.id.watermark_date_layout);
        watermarkDeviceLayout.setOnClickListener(this);
        watermarkDateLayout.setOnClickListener(this);
        mWatermarkDeviceTitle = layout.findViewById(R.id.watermark_device_title);
        mWatermarkDateTitle = layout.findViewById(R.id.watermark_date_title);
        mWaterDeviceButton = layout.findViewById(R.id.watermark_device_toggle_btn);
        mWatermarkDateButton = layout.findViewById(R.id.watermark_date_toggle_btn);
        mGroupDate = layout.findViewById(R.id.group_date);
        mDivider = layout.findViewById(R.id.divider);
        mTvAdditional = layout.findViewById(R.id.tv_additional);

        mLayout = layout;
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CameraViewModel cameraViewModel = ViewModelProviders.of(requireActivity()).get(CameraViewModel.class);
        // Observing with the view lifecycle owner ties the subscription to the inflated views, so
        // setData runs only while they exist.
        cameraViewModel.getWatermarkSettingPrefList().observe(getViewLifecycleOwner(), this::onDataSetChanged);
    }

    private void updateThemeColor() {
        if (mLayout != null) {
            // Colors are resolved again from resources, which pick the variant for the current
            // night-mode configuration.
            int textColor = ContextCompat.getColor(mLayout.getContext(), R.color.setting_title_color);
            int summaryColor = ContextCompat.getColor(mLayout.getContext(), R.color.setting_description_color);
            ((TextView) mLayout.findViewById(R.id.textView)).setTextColor(textColor);

            TextView description = mLayout.findViewById(R.id.textView2);
            if (description != null) {
                description.setTextColor(summaryColor);
            }
            ((TextView) mLayout.findViewById(R.id.watermark_device_title)).setTextColor(textColor);
            ((TextView) mLayout.findViewById(R.id.watermark_date_title)).setTextColor(textColor);
            mWaterDeviceButton.loadColorRes();
            // Setting the selector again makes the checkbox reload the resource variant for the
            // current theme.
            mWatermarkDateButton.setButtonDrawable(R.drawable.setting_checkbox_selector);

            int color = ContextCompat.getColor(mLayout.getContext(), R.color.setting_divider_color);
            if(mTvAdditional != null) {
                mTvAdditional.setTextColor(summaryColor);
            }
            mDivider.setBackgroundColor(color);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mCurrentUIMode != newConfig.uiMode) {
            mCurrentUIMode = newConfig.uiMode;
            updateThemeColor();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume from the current resources, so comparisons use the mode
        // actually in effect.
        mCurrentUIMode = getResources().getConfiguration().uiMode;
    }

    public void onDataSetChanged(DataRepository data) {
        mWatermarkSettings = data;
        // A null repository is still stored but leaves the widgets untouched.
        if (mWatermarkSettings != null) {
            setData();
        }
    }

    private void setData() {
        // Both keys must be present in the repository, because the returned preferences are used
        // without null checks.
        CameraPreference watermarkPreference = mWatermarkSettings.get("pref_shutter_watermark_logo_key");
        mWatermarkDeviceTitle.setText(watermarkPreference.getTitle());
        mWaterDeviceButton.setCheck("on".equals(watermarkPreference.getValue()), false);
        // The date row follows the logo state: logo "off" hides the date checkbox while its stored
        // value stays unchanged.
        mGroupDate.setVisibility("on".equals(watermarkPreference.getValue()) ? View.VISIBLE : View.GONE);

        CameraPreference watermarkDatePreference = mWatermarkSettings.get("pref_shutter_watermark_date_key");
        mWatermarkDateTitle.setText(watermarkDatePreference.getTitle());
        mWatermarkDateButton.setChecked("on".equals(watermarkDatePreference.getValue()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.watermark_device_logo_layout:
                CameraPreference watermarkPreference = mWatermarkSettings.get("pref_shutter_watermark_logo_key");
                boolean watermarkDeviceSelected = "on".equals(watermarkPreference.getValue());
                // Toggle rule: "on" becomes "off", and anything else, null included, becomes "on";
                // switch, preference and date-group visibility change together so they stay
                // consistent.
                mWaterDeviceButton.setCheck(!watermarkDeviceSelected, true);
                watermarkPreference.setValue(!watermarkDeviceSelected ? "on" : "off");
                mGroupDate.setVisibility(!watermarkDeviceSelected ? View.VISIBLE : View.GONE);
                break;
            case R.id.watermark_date_layout:
                CameraPreference watermarkDatePreference = mWatermarkSettings.get("pref_shutter_watermark_date_key");
                boolean watermarkDateSelected = "on".equals(watermarkDatePreference.getValue());
                // Unlike the logo toggle, changing the date preference alters nothing else on
                // screen.
                mWatermarkDateButton.setChecked(!watermarkDateSelected);
                watermarkDatePreference.setValue(!watermarkDateSelected ? "on" : "off");
                break;

            default:
                break;
        }
    }
}
