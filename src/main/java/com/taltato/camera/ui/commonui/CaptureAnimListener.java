/*
 * Callback set for a capture animation: time text, updates, start, and end with a load flag.
 */
package com.taltato.camera.ui.commonui;

public interface CaptureAnimListener {
    void onTimeLoading(String time);
    void update();
    void onAnimStart();
    void onAnimEnd(boolean loadEnd);
}
