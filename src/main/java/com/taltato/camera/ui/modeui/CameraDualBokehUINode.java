/*
 * Ties one seek bar to the portrait level preference. onModeOpen inflates the seek bar once and
 * reuses it afterwards, then reloads the preference object and pushes its stored integer into the
 * bar and its value text. onRefreshData repeats the same reload. Each progress change writes the
 * bar's progress back to the preference and formats the text with Util.degreeToStringWithFxx,
 * because automatic text updates are turned off. Capture start hides the parent container and
 * capture end shows it again.
 */
package com.taltato.camera.ui.modeui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.commonui.CustomSeekBar;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.preference.ProgressPreference;
import com.taltato.common.utils.EventBus;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.Util;

/**
 * Dual Camera Bokeh Mode UI Node.
 */
public class CameraDualBokehUINode extends AbstractModeUINode {
    private static final String TAG = "CameraDualBokehUINode";

    private CustomSeekBar mCustomSeek;
    private ProgressPreference mPreferenceCustom;

    public CameraDualBokehUINode(ViewGroup parent, CameraUIContext cameraUIContext, UiEventProxy dispatcher) {
        super(parent, cameraUIContext, dispatcher);
    }

    /**
     * Needs mPreferenceCustom loaded before any progress event; onModeOpen loads it before
     * returning the view.
     */
    private CustomSeekBar.OnSeekBarChangeListener mListener = new CustomSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(CustomSeekBar slider, int progress, boolean fromUser) {
            mPreferenceCustom.setValue(String.valueOf(slider.getProgress()));
            mCustomSeek.setValueText(Util.degreeToStringWithFxx(progress));
        }
    };

    private void getUIPreferenceGroup() {
        mPreferenceCustom = (ProgressPreference) mSettingContext.getCameraPreference("pref_portrait_level_key");
    }

    public void applyPreferenceValueToUI() {
        LogUtil.d(TAG, "applyPreferenceValueToUI...");
        // Returns early until onModeOpen has inflated the seek bar, so a refresh before opening
        // leaves the views alone. The stored value must parse as an integer.
        if (mCustomSeek == null) {
            return;
        }
        int progress = Integer.parseInt(mPreferenceCustom.getValue());
        mCustomSeek.setProgress(progress);
        mCustomSeek.setValueText(Util.degreeToStringWithFxx(progress));
    }

    @Override
    public void onRefreshData() {
        super.onRefreshData();
        getUIPreferenceGroup();
        applyPreferenceValueToUI();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        Utils.setOrientation(mContentView, orientation, true);
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup parent) {
        LogUtil.d(TAG, " initUiNodeComponent...");
        if (mContentView == null) {
            // The layout's root view is cast to CustomSeekBar and serves as both the content view
            // and the seek bar.
            mContentView = mCustomSeek = (CustomSeekBar) mInflater.inflate(R.layout.portrait_modeui_container, null, false);
            mCustomSeek.setOnSeekBarChangeListener(mListener);
            // Stops the bar from writing its own value text, so the listener and
            // applyPreferenceValueToUI alone set it in the formatted form.
            mCustomSeek.disableAutoUpdateValueText();
        }
        getUIPreferenceGroup();
        applyPreferenceValueToUI();
        mCustomSeek.setVisibility(View.VISIBLE);
        return mContentView;
    }

    @Override
    public void onFirstPreviewArrived() {
        LogUtil.d(TAG, "[onFirstPreviewArrived]");
        // Sends node requirement 328 once the first preview frame has arrived.
        mCameraUI.handleNodeRequirement(328, 0, 0, null);
    }

    @Override
    public void onModeClose() {
        // Closing the mode publishes event 0 on the shared EventBus.
        EventBus.getInstance().publishEvent(0);
    }

    @Override
    public void onImageCaptureStart() {
        // The parent container stays invisible from capture start until onImageCaptureEnd shows it
        // again.
        mParent.setVisibility(View.INVISIBLE);
        mCameraUI.onImageProcessingStarted();
    }

    @Override
    public void onImageCaptureEnd() {
        mParent.setVisibility(View.VISIBLE);
        mCameraUI.onImageProcessingStopped();
    }

    @Override
    public float getSubPanelHeight() {
        return mCameraUI.getDimensionPixelSize(R.dimen.common_seekbar_height);
    }

    @Override
    public void handleModeMessage(int message, int arg1, Object obj) {
    }

    @Override
    public boolean isHasPanelMode() {
        return true;
    }

    @Override
    public void onModeUiHide() {
        uninit(mAnimType);
    }

    @Override
    public void onModeUiShow() {
        show(mAnimType);
    }

}
