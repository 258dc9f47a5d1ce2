/*
 * Shows the time-lapse frame-interval choices in a bottom setting layout and keeps it in step with
 * the list preference found under the frame-interval key. Opening the mode inflates the container
 * on first use, sets this node as the layout's item listener and passes on the orientation. It
 * then hands the preference to the layout, a step onRefreshData repeats. The node hides during
 * video capture and shows again when capture stops.
 */
package com.taltato.camera.ui.modeui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltato.camera.R;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.commonui.VideoBottomSettingLayout;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.utils.Utils;
import com.taltato.common.preference.ListPreference;
import com.taltato.common.utils.LogUtil;

public class CameraTimelapseUINode extends AbstractModeUINode implements VideoBottomSettingLayout.VideoBottomSettingLayoutItemOnClickListener {
    private static final String TAG = "CameraTimelapseUINode";
    private ViewGroup mTimelapseLayout = null;
    private VideoBottomSettingLayout mSettingLayout;
    private ListPreference mTimelapsePreference = null;

    public CameraTimelapseUINode(ViewGroup parent, CameraUIContext cameraUIContext,
                                 UiEventProxy uiEventProxy) {
        super(parent, cameraUIContext, uiEventProxy);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        Utils.setOrientation(mContentView, orientation, true);
        mOrientation = orientation;
        // The setting layout gets the orientation separately from the rotation applied to the
        // content view.
        mSettingLayout.setOrientation(mOrientation);
    }

    @Override
    public void handleModeMessage(int messageId, int type, Object obj) {

    }

    private void getUIPreferenceGroup() {
        LogUtil.d(TAG, "getFBUIPreferenceGroup mSettingContext = " + mSettingContext);
        // With no setting context, the preference found earlier is kept.
        if (mSettingContext == null) {
            return;
        }
        String timelapseKey = "pref_video_time_lapse_frame_interval_key";
        mTimelapsePreference = (ListPreference) mSettingContext.getCameraPreference(timelapseKey);
    }

    protected View initUiNodeComponent() {
        LogUtil.i(TAG, "initUiNodeComponent: " + mContentView);
        if (mContentView == null) {
            // Inflating with a non-null root attaches the layout to mParent and returns mParent
            // itself. So mTimelapseLayout and mContentView refer to the parent group, and the
            // lookup below searches inside it.
            mTimelapseLayout = (ViewGroup) mInflater.inflate(R.layout.timelapse_setting_container, mParent);
            mContentView = mTimelapseLayout;
        }
        mSettingLayout = mTimelapseLayout.findViewById(R.id.timelapse_setting_container);
        mSettingLayout.setListener(this);
        mSettingLayout.setOrientation(mOrientation);

        getUIPreferenceGroup();
        // initialize is skipped when the preference is missing or has no entries.
        if (mTimelapsePreference != null && mTimelapsePreference.getEntries().length > 0) {
            mSettingLayout.initialize(mTimelapsePreference);
        }
        return mContentView;
    }

    @Override
    public void onRefreshData() {
        super.onRefreshData();

        getUIPreferenceGroup();
        if (mTimelapsePreference != null && mTimelapsePreference.getEntries().length > 0) {
            mSettingLayout.initialize(mTimelapsePreference);
        }
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup parent) {
        mHasClosedNode = false;
        return initUiNodeComponent();
    }

    @Override
    public void onModeClose() {
        mHasClosedNode = true;
    }

    @Override
    public void onVideoCaptureStart() {
        hide();
    }

    @Override
    public void onVideoCaptureStop() {
        show();
    }

    @Override
    public void onImageCaptureStart() {

    }

    @Override
    public void onImageCaptureEnd() {

    }

    @Override
    public boolean onInterceptClick() {
        // Clicks are blocked when there is no event proxy or when the proxy reports the UI as not
        // accessible.
        return mUiEventProxy == null || !mUiEventProxy.isUIAccessible();
    }

    @Override
    public void onModeUiHide() {
        uninit(mAnimType);
    }

    @Override
    public void onModeUiShow() {
        LogUtil.i(TAG, "onModeUiShow: " + mContentView);
        show(mAnimType);
    }
}
