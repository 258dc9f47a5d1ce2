/*
 * Sub-setting page with a hint image that switches between the burst and record drawables from the
 * resources view model to match the checked option.
 */
package com.taltato.camera.ui.settingsui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taltato.camera.R;

public class HoldShutterFragment extends SubSettingFragment {
    private ImageView mImageView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.setting_hold_shutter_fragment, container, false);
        mImageView = mLayout.findViewById(R.id.hold_shutter_hint_image);
        init();
        return mLayout;
    }
    @Override
    public void checkButton(int position) {
        super.checkButton(position);
        // Position 0 shows the burst drawable and any other position shows the record one; a
        // drawable that has not been set yet clears the image.
        if (position == 0) {
            mImageView.setImageDrawable(mResourcesViewModel.getHoldShutterBurst().getValue());
        } else {
            mImageView.setImageDrawable(mResourcesViewModel.getHoldShutterRecord().getValue());
        }
    }
}
