/*
 * Video-mode contract: reports capture rate, fps, encoder and mute state, and handles pause,
 * snapshot and long-press shutter input.
 */
package com.taltato.cameracore.context.module.submode;

public interface IVideoMode {
    double getCaptureRate();

    String getFps();

    String getVideoEncoder();

    boolean isMute();

    void onVideoPauseResumeButtonClick();

    void onVideoShutterButtonLongPressCanceled();

    void onVideoShutterButtonLongPressed();

    void onVideoSnapshotButtonClick();
}
