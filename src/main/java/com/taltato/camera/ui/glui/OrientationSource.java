package com.taltato.camera.ui.glui;

/**
 * Gives the GL root the display rotation and the compensation to draw with.
 */
public interface OrientationSource {
    int getDisplayRotation();

    int getCompensation();
}
