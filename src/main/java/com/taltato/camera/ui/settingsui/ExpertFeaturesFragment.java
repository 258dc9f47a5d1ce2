/*
 * Shows two toggle rows, histogram and level meter, backed by preferences from the camera view
 * model's expert repository. Each repository update rewrites both titles and toggle states,
 * passing false as setCheck's second argument. A tap anywhere on a row flips its toggle, passing
 * true, and writes "on" or "off" back to the preference. Theme colors reload only when the
 * configuration's uiMode differs from the value captured in onResume.
 */
package com.taltato.camera.ui.settingsui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.taltato.camera.R;
import com.taltato.camera.ui.commonui.SettingToggleButton;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.preference.DataRepository;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.viewmodel.CameraViewModel;

public class ExpertFeaturesFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "ExpertFeaturesFragment";
    private TextView mHistogramTitle;
    private TextView mLevelMeterTitle;
    private SettingToggleButton mHistogramButton;
    private SettingToggleButton mLevelMeterButton;
    private DataRepository mExpertSettings;
    private View mLayout;
    /**
     * uiMode snapshot taken in onResume and compared on configuration changes.
     */
    private int mCurrentUIMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.setting_expert_fragment_layout, container, false);
        View histogramLayout = layout.findViewById(R.id.histogram_layout);
        View levelLayout = layout.findViewById(R.id.level_layout);
        // Whole rows receive the clicks, not just the toggle buttons.
        histogramLayout.setOnClickListener(this);
        levelLayout.setOnClickListener(this);
        mHistogramTitle = layout.findViewById(R.id.histogram_title);
        mLevelMeterTitle = layout.findViewById(R.id.level_title);
        mHistogramButton = layout.findViewById(R.id.histogram_toggle_btn);
        mLevelMeterButton = layout.findViewById(R.id.level_toggle_btn);
        mLayout = layout;
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CameraViewModel viewModel =
                ViewModelProviders.of(requireActivity()).get(CameraViewModel.class);

        // Bound to the view lifecycle, so updates stop when the view is destroyed.
        viewModel.getExpertSettingPrefList().observe(getViewLifecycleOwner(),
                this::onDataSetChanged);
    }

    private void updateThemeColor() {
        if (mLayout != null) {
            int colorRes = ContextCompat.getColor(mLayout.getContext(), R.color.setting_title_color);
            ((TextView) mLayout.findViewById(R.id.textView)).setTextColor(colorRes);
            // textView2 may be missing from the layout, so it alone is null-checked; the other
            // views are cast and used directly.
            TextView v2 = mLayout.findViewById(R.id.textView2);
            if (v2 != null) {
                v2.setTextColor(colorRes);
            }
            ((TextView) mLayout.findViewById(R.id.level_title)).setTextColor(colorRes);
            mHistogramButton.loadColorRes();
            mLevelMeterButton.loadColorRes();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeated configuration changes with the same uiMode do not reload colors.
        if (mCurrentUIMode != newConfig.uiMode) {
            mCurrentUIMode = newConfig.uiMode;
            updateThemeColor();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mCurrentUIMode = getResources().getConfiguration().uiMode;
    }

    public void onDataSetChanged(DataRepository dataRepository) {
        mExpertSettings = dataRepository;
        LogUtil.i(TAG, "onDataSetChanged: " + mExpertSettings);
        // A null repository is still stored, but the views keep their previous state.
        if (mExpertSettings == null) {
            return;
        }
        setData();
    }

    /**
     * Both preference keys must be present in the repository.
     */
    private void setData() {
        CameraPreference histogramPref = mExpertSettings.get("pref_histogram_key");
        mHistogramTitle.setText(histogramPref.getTitle());
        // Only the exact string "on" counts as checked; any other value, including null, shows as
        // off.
        mHistogramButton.setCheck("on".equals(histogramPref.getValue()), false);
        CameraPreference levelPref = mExpertSettings.get("pref_level_meter_key");
        mLevelMeterTitle.setText(levelPref.getTitle());
        mLevelMeterButton.setCheck("on".equals(levelPref.getValue()), false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.histogram_layout:
                CameraPreference histogramPref = mExpertSettings.get("pref_histogram_key");
                // For example, a value of "off" gives false, so the toggle becomes checked and the
                // preference is set to "on".
                boolean isHistogramOn = "on".equals(histogramPref.getValue());
                mHistogramButton.setCheck(!isHistogramOn, true);
                histogramPref.setValue(!isHistogramOn ? "on" : "off");
                break;

            case R.id.level_layout:
                CameraPreference levelPref = mExpertSettings.get("pref_level_meter_key");
                boolean isLevelOn = "on".equals(levelPref.getValue());
                mLevelMeterButton.setCheck(!isLevelOn, true);
                levelPref.setValue(!isLevelOn ? "on" : "off");
                break;

            default:
                break;
        }
    }
}
