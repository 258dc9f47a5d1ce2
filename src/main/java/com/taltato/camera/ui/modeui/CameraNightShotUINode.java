/*
 * Mode node with no view of its own: opening it only sends node requirement 311 to the camera UI
 * and returns null, and capture start and end turn the image-processing indicator on and off.
 */
package com.taltato.camera.ui.modeui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.uicontext.CameraUIContext;

public class CameraNightShotUINode extends AbstractModeUINode {

    public CameraNightShotUINode(ViewGroup parent, CameraUIContext dependence, UiEventProxy dispatcher) {
        super(parent, dependence, dispatcher);
    }

    @Override
    public void handleModeMessage(int message, int arg1, Object obj) {
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup parent) {
        // No content view is created; the null return means this mode adds nothing to the mode UI
        // area.
        mCameraUI.handleNodeRequirement(311, 0, 0, null);
        return null;
    }

    @Override
    public void onModeClose() {

    }

    @Override
    public void onImageCaptureStart() {
        mCameraUI.onImageProcessingStarted();
    }

    @Override
    public void onImageCaptureEnd() {
        mCameraUI.onImageProcessingStopped();
    }
}
