/*
 * Shows a portrait level seek bar whose value is saved under pref_portrait_level_key and restored
 * whenever the view is built or data is refreshed. After the first preview, a main-looper handler
 * waits 1500 ms before enabling tips. Only then are type 323 messages forwarded, and a tip command
 * is sent unless a face is already detected. Closing the mode clears the flag and every pending
 * message. Capture start hides the parent container and reports processing started; capture end
 * reverses both.
 */
package com.taltato.camera.ui.modeui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.commonui.CustomSeekBar;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.Util;

public class CameraPortraitUINode extends AbstractModeUINode {
    private static final String TAG = "CameraPortraitUINode";

    private static final long MSG_ENABLE_TIPS_DELAY = 1500;
    private static final int MSG_ENABLE_TIPS = 1000;
    private static final int DEFAULT_PORTRAIT_LEVEL_VALUE = 100;

    private CustomSeekBar mCustomSeek;
    private boolean mTipsEnable = false;

    /**
     * Bound to the main looper, so the delayed enable runs on the UI thread.
     */
    private final Handler mMainHandler = new MainHandler(Looper.getMainLooper());

    public CameraPortraitUINode(ViewGroup parent, CameraUIContext cameraUI, UiEventProxy uiEventProxy) {
        super(parent, cameraUI, uiEventProxy);
    }

    private CustomSeekBar.OnSeekBarChangeListener mPortraitCustomChangedListener = new CustomSeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(final CustomSeekBar seekBar, final int progress, final boolean fromUser) {
            // Stores the bar's progress as a string, which applyPreferenceValueToUI parses back
            // with Integer.parseInt.
            mSettingContext.setPreferenceValueToKey("pref_portrait_level_key", String.valueOf(seekBar.getProgress()));
            // Set here by hand because initUiNodeComponent disables automatic value text updates.
            mCustomSeek.setValueText(Util.degreeToStringWithFxx(progress));
        }

        @Override
        public void onStartTrackingTouch(CustomSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(CustomSeekBar seekBar) {
        }

    };

    private void applyPreferenceValueToUI() {
        LogUtil.d(TAG, "initSavedFBParams");
        // Returns early if the view has not been inflated yet, for example when onRefreshData runs
        // before onModeOpen.
        if (mCustomSeek == null) {
            return;
        }
        String value = mSettingContext.getPreferenceValueFromKey("pref_portrait_level_key");
        // The stored value must be an integer string; anything else throws NumberFormatException.
        int progress = Integer.parseInt(value);
        mCustomSeek.setProgress(progress);
        mCustomSeek.setValueText(Util.degreeToStringWithFxx(progress));
    }

    protected View initUiNodeComponent() {
        if (mContentView == null) {
            LogUtil.d(TAG, " initPortraitLayout");
            // Inflated with no root, so the layout's root gets no parent layout params from
            // inflation.
            mContentView = mCustomSeek = (CustomSeekBar) mInflater.inflate(R.layout.portrait_modeui_container, null, false);
            mCustomSeek.setOnSeekBarChangeListener(mPortraitCustomChangedListener);
            mCustomSeek.disableAutoUpdateValueText();
        }
        // Runs on every open, not just the first, so the bar always shows the stored level.
        applyPreferenceValueToUI();
        mCustomSeek.setVisibility(View.VISIBLE);
        return mContentView;
    }

    @Override
    public void onRefreshData() {
        super.onRefreshData();
        applyPreferenceValueToUI();
    }

    @Override
    public void onOrientationChanged(int orientationDegree) {
        super.onOrientationChanged(orientationDegree);
        Utils.setOrientation(mContentView, orientationDegree, true);
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup container) {
        return initUiNodeComponent();
    }

    @Override
    public void onFirstPreviewArrived() {
        LogUtil.d(TAG, "[onFirstPreviewArrived]");
        // Tips stay off until the delayed message fires, 1500 ms later.
        mTipsEnable = false;
        mMainHandler.sendEmptyMessageDelayed(MSG_ENABLE_TIPS, MSG_ENABLE_TIPS_DELAY);
    }

    private void showTips() {
        // No tip is requested while a face is detected.
        if (mCameraUI.isFaceDetected()) return;
        mCameraUI.sendCommand(205, 323, 0, null, 0);
    }

    @Override
    public void onModeClose() {
        mTipsEnable = false;
        // A null token removes every callback and message, so a pending enable cannot fire after
        // close.
        mMainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onImageCaptureStart() {
        mParent.setVisibility(View.INVISIBLE);
        mCameraUI.onImageProcessingStarted();
    }

    @Override
    public void onImageCaptureEnd() {
        mParent.setVisibility(View.VISIBLE);
        mCameraUI.onImageProcessingStopped();
    }

    @Override
    public void handleModeMessage(int type, int extra, Object obj) {
        // Dropped while the node is not showing, even when tips are enabled.
        if(!mShowing) return;
        switch (type) {
            case 323:
                if (mTipsEnable)
                    mCameraUI.handleNodeRequirement(323, extra, 0, obj);
                break;
            default:
                break;
        }
    }

    @Override
    public float getSubPanelHeight() {
        return mCameraUI.getDimensionPixelSize(R.dimen.common_seekbar_height);
    }

    @Override
    public void onModeUiHide() {
        // Hides with the animation type held by the base class; onModeUiShow uses the same one.
        uninit(mAnimType);
    }

    @Override
    public void onModeUiShow() {
        show(mAnimType);
    }

    @Override
    public boolean isHasPanelMode() {
        return true;
    }

    private class MainHandler extends Handler {
        MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Enables tips, then immediately tries to show one.
                case MSG_ENABLE_TIPS:
                    mTipsEnable = true;
                    showTips();
                    break;
                default:
                    break;
            }
        }

    }

}
