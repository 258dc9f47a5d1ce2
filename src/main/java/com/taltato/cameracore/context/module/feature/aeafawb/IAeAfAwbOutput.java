package com.taltato.cameracore.context.module.feature.aeafawb;

/**
 * Focus, metering and EV results from the AE/AF/AWB feature to the UI.
 */
public interface IAeAfAwbOutput {
    void onFocusReset(boolean fromVoiceCommand);

    void onPassiveFocusStart();

    void onActiveFocusStart(int x, int y);

    void onMeterAt(int x, int y, Boolean fromAec);

    void onFocusEnd(boolean success, boolean waitForAec);

    void onMeterEnd(boolean waitForAec);

    void onTouchAEAFDeprecated();

    void triggerTouchShot();

    void onLensOcclusion(boolean isOcclusion);

    void hideZoomSlider();

    void resetEV();

    boolean isEvUIShowing();
}
