/*
 * Video encoder page built on SubSettingFragment that adds summary text under both options in the
 * description color. onCreateView inflates its own layout and calls init. The initLayout override
 * also reruns on each UI mode change.
 */
package com.taltato.camera.ui.settingsui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltato.camera.R;

public class VideoEncoderFragment extends SubSettingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.setting_video_encoder_fragment_layout, container, false);

        mDescriptionColor = mResourcesViewModel.getDescription().getValue();

        init();

        return mLayout;
    }

    @Override
    public void initLayout() {
        // Read before the base layout runs, so the summaries pick up the current theme's
        // description color.
        mDescriptionColor = mResourcesViewModel.getDescription().getValue();
        super.initLayout();

        if (mLayout != null) {
            TextView option1Summary = mLayout.findViewById(R.id.option1_summary);
            TextView option2Summary = mLayout.findViewById(R.id.option2_summary);
            option1Summary.setTextColor(mDescriptionColor);
            option2Summary.setTextColor(mDescriptionColor);
        }
    }

}
