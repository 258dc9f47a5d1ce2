/*
 * Contract each camera feature implements so FeatureManager can drive it through lifecycle, mode,
 * camera-switch, device-state and preview-rect events; the request-configuration and
 * repeating-callback hooks it also calls come from the IFeatureConfigurator superinterface.
 */
package com.taltato.cameracore.context.module.feature;

import android.graphics.Rect;

public interface IFeature extends IFeatureConfigurator {


    /**
     * Shutter hooks; FeatureManager compares getShutterPriority() with a mode value to choose
     * which listeners to call, and a true return stops the dispatch.
     */
    public interface IShutterListener {

        int getShutterPriority();

        boolean onShutterButtonClick();

        default void onShutterCanceled() {
        }

        boolean onShutterButtonLongPressed();

        boolean onShutterButtonLongPressCanceled();
    }

    public static enum DeviceState {
        UNKNOWN,
        PREVIEWING,
        CAPTURING,
        RECORDING
    }

    void onUpdateFocusAndFaceUI(boolean hasTap);

    void onModeOpen(int mode);

    void onModeClose(int mode);

    int getKey();

    void onResume();

    void onPause();

    void onOrientationChanged(int orientation);

    void beforeCameraChange(int currentCameraId, int cameraIdToSwitch);

    void onCameraIdChange(int newCameraId);

    /**
     * By default a feature counts as idle, so FeatureManager.isIdle is held back only by features
     * that override this.
     */
    default boolean isIdle() {
        return true;
    }

    boolean isEnable();

    void setEnable(boolean isEnabled);

    boolean isSupport(int mode);

    void onDeviceStateChange(DeviceState state);

    void updatePreviewRect(Rect rect);
}
