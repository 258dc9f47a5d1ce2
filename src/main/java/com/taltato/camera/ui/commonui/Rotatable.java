package com.taltato.camera.ui.commonui;

/**
 * Views that follow device orientation; each implementation decides how a change is applied.
 */
public interface Rotatable {
    // Sets the orientation of the receiver in degrees.
    void setOrientation(int degree, boolean animation);
}
