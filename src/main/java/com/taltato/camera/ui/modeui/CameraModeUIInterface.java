package com.taltato.camera.ui.modeui;

/**
 * Has a single method, so it can be supplied as a lambda.
 */
public interface CameraModeUIInterface {
    /**
     * Posts a message to the mode, optionally delayed.
     */
    void postMessageToMode(int message, int arg1, Object obj, int delay);
}
