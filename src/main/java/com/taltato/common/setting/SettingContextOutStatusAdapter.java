/*
 * Gives the SettingContextOutStatus callbacks empty bodies, so a listener can extend it and
 * override only the callbacks it needs.
 */
package com.taltato.common.setting;

import android.media.CamcorderProfile;
import android.util.Size;

import com.taltato.common.ModeChangeMessage;
import com.taltato.common.executor.ParamsCommand;
import com.taltato.common.preference.ListPreference;

public class SettingContextOutStatusAdapter implements  SettingContextOutStatus {

    @Override
    public void onLaunchInitDone() {

    }

    @Override
    public void onPictureSizeChanged(Size photoSize, Size videoSize) {

    }

    @Override
    public void onVideoQualityChanged(Size photoSize, Size videoSize, CamcorderProfile profile) {

    }

    @Override
    public void onCameraModeTagChanged(ModeChangeMessage msg) {

    }

    @Override
    public void onCameraIdWillChange(int oldCameraId, int newCameraId, CameraModeTag newCameraModeTag) {

    }

    @Override
    public void onCameraIdChanged(int oldCameraId, int newCameraId)
    {

    }

    @Override
    public void onPreferenceValueChanged(String key, String value) {

    }

    @Override
    public void onListPrefOverrideValueChanged(ListPreference pref, String value, boolean isNotify) {

    }

    @Override
    public void onRefreshUIForRestoreDefaults() {

    }

    @Override
    public void onStorageDirAvailable() {

    }

    @Override
    public void applyConfigToCaptureRequestSync(ParamsCommand configuration, boolean isParameterTable) {

    }

    @Override
    public void applyConfigToCaptureRequestSyncForQc(ParamsCommand c, boolean isForThumbnail, String qcEffect) {

    }

    @Override
    public void updatePreview() {

    }

    @Override
    public void onFirstUpdatePreviewOnCameraOpened() {

    }

    @Override
    public void onCameraPreviewUpdated() {

    }

    /**
     * Returns false, so a subclass that does not override this reports that it has no location
     * permission. Callers reading it will treat location as unavailable.
     */
    @Override
    public boolean hasLocationPermission() {
        return false;
    }

    @Override
    public void beforeCameraChange(int oldCameraId, int newCameraId) {

    }

    @Override
    public void afterCameraChanged(int oldCameraId, CameraModeTag oldTag, boolean result) {}

    /**
     * onWidgetIdChanged is not overridden here, so the interface default applies, which also does
     * nothing.
     */
    @Override
    public void onShutterSoundStateChanged() {}
}
