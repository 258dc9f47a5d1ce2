/*
 * Base fragment for a two-option setting page. It shows the entries of mData as radio choices,
 * keeps the two radio buttons in sync, and writes the chosen index back into the preference.
 * onCreate gets the activity-scoped SettingsResourcesViewModel and observes its UI mode, and a
 * changed mode reruns initLayout to reapply colors and drawables. Subclasses inflate mLayout and
 * call init. setItemData must come before the layout is built and before onResume, because
 * initLayout, checkButton and the lifecycle callbacks use mData directly.
 */
package com.taltato.camera.ui.settingsui;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.taltato.camera.R;
import com.taltato.common.shortcutwidget.NTFontUtils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.viewmodel.SettingsResourcesViewModel;

public class SubSettingFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = "SubSettingFragment";

    public SettingItemData mData;

    public RadioButton mOption1Button;

    public RadioButton mOption2Button;

    public View mLayout;

    /**
     * Last UI mode received from the view model; it starts at 0, so the first observed value that
     * differs triggers a layout refresh.
     */
    protected int mCurrentUIMode;

    protected int mTitleColor;

    protected int mDescriptionColor;

    protected SettingsResourcesViewModel mResourcesViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so every settings fragment of that activity shares the same
        // theme values.
        mResourcesViewModel = ViewModelProviders.of(requireActivity())
                .get(SettingsResourcesViewModel.class);
        onRegisterViewModelObserver(mResourcesViewModel);
    }

    /**
     * Loads the title color and initializes the layout.
     */
    public void init() {
        mTitleColor = mResourcesViewModel.getTitle().getValue();
        initLayout();
    }

    public void initLayout() {
        LogUtil.d(TAG, "mTitleColor = " + Integer.toHexString(mTitleColor) +
                " textColor = " + Integer.toHexString(mResourcesViewModel.getTitle().getValue()));
        mTitleColor = mResourcesViewModel.getTitle().getValue();

        // Without an inflated layout this call only refreshes mTitleColor.
        if (mLayout != null) {
            TextView title = mLayout.findViewById(R.id.textView);
            title.setTextColor(mTitleColor);
            TextView description = mLayout.findViewById(R.id.textView2);
            if (description != null) {
                description.setTextColor(mTitleColor);
            }
            title.setTypeface(NTFontUtils.getNTypeFace());
            // NT font adaption
            NTFontUtils.adaptNTypeFont(title);

            View option1Layout = mLayout.findViewById(R.id.option1_layout);
            View option2Layout = mLayout.findViewById(R.id.option2_layout);
            TextView option1Title = mLayout.findViewById(R.id.option1_title);
            TextView option2Title = mLayout.findViewById(R.id.option2_title);
            // The radio buttons are looked up again on each call so their drawables follow the
            // current theme selectors.
            mOption1Button = mLayout.findViewById(R.id.option1_button);
            mOption1Button.setButtonDrawable(mResourcesViewModel.getFirstRadioButtonSelector().getValue());
            mOption2Button = mLayout.findViewById(R.id.option2_button);
            mOption2Button.setButtonDrawable(mResourcesViewModel.getSecondRadioButtonSelector().getValue());

            // checkButton also writes the index back to the preference when it has more than one
            // entry.
            checkButton(mData.mSelectIndex);

            // A single entry hides the second row and attaches no click listeners, so the choice
            // cannot be changed. With two or more entries, only the first two are shown.
            if (mData.mEntries.length == 1) {
                option1Title.setText(mData.mEntries[0]);
                option2Layout.setVisibility(View.GONE);
            } else {
                option1Title.setText(mData.mEntries[0]);
                option1Title.setTextColor(mTitleColor);
                option2Title.setText(mData.mEntries[1]);
                option2Title.setTextColor(mTitleColor);

                option1Layout.setOnClickListener(this);
                option2Layout.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void onUiModeChanged(int uiMode) {
        LogUtil.d(TAG, "mCurrentUIMode = " + mCurrentUIMode + ", uiMode = " + uiMode);
        // Only a real change rebuilds the layout, so repeated identical values from the LiveData
        // are ignored.
        if (mCurrentUIMode != uiMode) {
            mCurrentUIMode = uiMode;
            initLayout();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with unregisterPreferenceOutStatusListener in onDestroy.
        mData.registerPreferenceOutStatusListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mData.unregisterPreferenceOutStatusListener();
        // The observer was registered with this fragment as owner, so removing it stops further
        // onUiModeChanged calls.
        mResourcesViewModel.getUiMode().removeObservers(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.option1_layout:
                checkButton(0);
                break;


            case R.id.option2_layout:
                checkButton(1);
                break;

            default:
                break;
        }
    }

    public void checkButton(int index) {
        // Any index other than 0 selects the second option; for example, 1 and 5 both check
        // mOption2Button.
        if (index == 0) {
            mOption1Button.setChecked(true);
            mOption2Button.setChecked(false);
        } else {
            mOption1Button.setChecked(false);
            mOption2Button.setChecked(true);
        }
        // The index is stored only when the preference has more than one entry; with entries {A,
        // B}, clicking the second row calls setEntryValueIndex(1).
        if (mData.mPref.getEntries().length > 1) {
            mData.mPref.setEntryValueIndex(index);
        }
    }

    public void setItemData(SettingItemData data) {
        mData = data;
    }

    /**
     * The fragment is the lifecycle owner, so updates arrive only while it is at least started.
     */
    protected void onRegisterViewModelObserver(SettingsResourcesViewModel viewModel) {
        viewModel.getUiMode().observe(this, uiMode -> onUiModeChanged(uiMode));
    }
}
