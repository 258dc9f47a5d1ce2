package com.taltato.camera.ui.uicontext;

/**
 * Values that travel with the commands sent to the camera UI context.
 */
public class CameraUiContextCommand {
    /**
     * The kind of a long capture whose progress the UI shows (message 10303).
     */
    public enum CaptureKind {
        NIGHT,
        EXPERT
    }
}
