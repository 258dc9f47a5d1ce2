/*
 * Binds a custom seek bar to the stored progress preference under "pref_portrait_level_key".
 * onModeOpen inflates the bar, wires the change listener, turns off automatic value text and loads
 * the stored value. Each progress change writes the value back as a string and relabels the bar
 * through Util.degreeToStringWithFxx. onRefreshData reloads the value. Capture start and end hide
 * and show the parent container and tell mCameraUI that image processing started or stopped.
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
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.Util;

public class SingleCamBokehUINode extends AbstractModeUINode {
    private static final String TAG = "SingleCamBokehUINode";
    private CustomSeekBar mCustomSeek;
    private ProgressPreference mPreferenceCustom;
    /**
     * fromUser is not checked, so the setProgress call in applyPreferenceValueToUI also fires this
     * and writes the same value back. mPreferenceCustom must be set before any change, which
     * applyPreferenceValueToUI ensures by assigning it before setProgress.
     */
    private final CustomSeekBar.OnSeekBarChangeListener mListener = new CustomSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser) {
            mPreferenceCustom.setValue(String.valueOf(seekBar.getProgress()));
            mCustomSeek.setValueText(Util.degreeToStringWithFxx(progress));
        }
    };

    public SingleCamBokehUINode(ViewGroup parent, CameraUIContext context, UiEventProxy uiEventProxy) {
        super(parent, context, uiEventProxy);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        Utils.setOrientation(mContentView, orientation, true);
    }

    @Override
    public void onRefreshData() {
        applyPreferenceValueToUI();
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup parent) {
        LogUtil.d(TAG, " initUiNodeComponent...");
        // The inflated root of this layout must itself be a CustomSeekBar, or the cast fails.
        mCustomSeek = (CustomSeekBar) mInflater.inflate(R.layout.portrait_modeui_container,
                parent, false);
        mCustomSeek.setOnSeekBarChangeListener(mListener);
        // With auto text off, the label changes only through the setValueText calls in this class.
        mCustomSeek.disableAutoUpdateValueText();
        applyPreferenceValueToUI();
        return mCustomSeek;
    }

    @Override
    public void onFirstPreviewArrived() {
        LogUtil.d(TAG, "[onFirstPreviewArrived]");
    }

    @Override
    public void onModeClose() {

    }

    @Override
    public float getSubPanelHeight() {
        // The panel height is the shared seek bar height dimension, in pixels.
        return mCameraUI.getDimensionPixelSize(R.dimen.common_seekbar_height);
    }

    @Override
    public void handleModeMessage(int type, int arg, Object obj) {

    }

    @Override
    public void onModeUiHide() {
        // Hiding uses uninit with the node's own animation type, and showing uses show with the
        // same type.
        uninit(mAnimType);
    }

    @Override
    public void onModeUiShow() {
        show(mAnimType);
    }

    /**
     * The preference is looked up again on each call. The bar is updated only once onModeOpen has
     * created it, so an earlier call only caches the preference.
     */
    public void applyPreferenceValueToUI() {
        LogUtil.d(TAG, "applyPreferenceValueToUI...");
        mPreferenceCustom = (ProgressPreference) mSettingContext.
                getCameraPreference("pref_portrait_level_key");
        if (mCustomSeek != null) {
            // The stored string must be an integer, or parseInt throws NumberFormatException. For
            // example, "5" sets progress 5 and then labels it.
            int progress =  Integer.parseInt(mPreferenceCustom.getValue());
            mCustomSeek.setProgress(progress);
            mCustomSeek.setValueText(Util.degreeToStringWithFxx(progress));
        }
    }

    @Override
    public boolean isHasPanelMode() {
        return true;
    }

    @Override
    public void onImageCaptureStart() {
        // INVISIBLE keeps the parent's layout space, so nothing moves while it is hidden during
        // capture.
        mParent.setVisibility(View.INVISIBLE);
        mCameraUI.onImageProcessingStarted();
    }

    @Override
    public void onImageCaptureEnd() {
        mParent.setVisibility(View.VISIBLE);
        mCameraUI.onImageProcessingStopped();
    }

}
