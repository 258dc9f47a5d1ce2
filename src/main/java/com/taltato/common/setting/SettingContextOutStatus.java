/*
 * Callback contract the settings layer uses to report changes outward. These include launch done,
 * picture size and video quality, camera id and mode tag switches, and preference value changes.
 * Other callbacks ask the receiver to apply parameters to the capture request or to update the
 * preview. hasLocationPermission is the only member that returns a value, so it is a query rather
 * than a notification.
 */
package com.taltato.common.setting;

import android.content.Intent;
import android.media.CamcorderProfile;
import android.util.Size;

import com.taltato.common.ModeChangeMessage;
import com.taltato.common.executor.ParamsCommand;
import com.taltato.common.preference.ListPreference;

public interface SettingContextOutStatus {
    void onLaunchInitDone();
    void onPictureSizeChanged(Size photoSize, Size videoSize);
    void onVideoQualityChanged(Size photoSize, Size videoSize, CamcorderProfile profile);
    void onCameraModeTagChanged(ModeChangeMessage msg);
    void onCameraIdWillChange(int oldCameraId, int newCameraId, CameraModeTag newCameraModeTag);
    void onCameraIdChanged(int oldCameraId, int newCameraId);
    void onPreferenceValueChanged(String key, String value);
    void onListPrefOverrideValueChanged(ListPreference pref, String value, boolean isNotify);
    void onRefreshUIForRestoreDefaults();
    void onStorageDirAvailable();
    void applyConfigToCaptureRequestSync(ParamsCommand configuration, boolean isParameterTable);
    void applyConfigToCaptureRequestSyncForQc(ParamsCommand c, boolean isForThumbnail, String qcColorEffect);
    void updatePreview();
    void onFirstUpdatePreviewOnCameraOpened();
    void onCameraPreviewUpdated();
    boolean hasLocationPermission();
    void beforeCameraChange(int oldCameraId, int newCameraId);
    void afterCameraChanged(int oldCameraId, CameraModeTag oldTag, boolean result);
    void onShutterSoundStateChanged();
    /**
     * This is the only default method, so implementers such as SettingContextOutStatusAdapter may
     * leave it out and get a no-op.
     */
    default void onWidgetIdChanged(Intent intent) {}
}
