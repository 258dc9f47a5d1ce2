package com.taltato.cameracore.context.module.interact;

/**
 * State of the camera core that the UI asks before it acts.
 */
public interface ModuleInterStatusInterface {
    boolean isCaptureAccessible();

    boolean isUserActionAccessible();

    boolean isModeAllowPreviewPhoto();

    boolean isBurstCaptureAccessible();

    boolean isCapturing();

    boolean isPreviewStarted();

    boolean isIdle();

    boolean isChangeModeAccessible(String modeValue);

    boolean isActiveFocusing();

    boolean isSelfTimerTriggered();
}
