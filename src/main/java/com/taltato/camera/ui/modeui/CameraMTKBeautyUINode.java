/*
 * Adds the camera UI's image-processing start and stop notifications after the base class's own
 * capture start and end handling.
 */
package com.taltato.camera.ui.modeui;

import android.view.ViewGroup;

import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uipackage.BaseModeUINode;

public class CameraMTKBeautyUINode extends BaseModeUINode {

    public CameraMTKBeautyUINode(ViewGroup parent, CameraUIContext cameraUIContext, UiEventProxy dispatcher) {
        super(parent, cameraUIContext, dispatcher);
    }

    @Override
    public void onImageCaptureStart() {
        super.onImageCaptureStart();
        mCameraUI.onImageProcessingStarted();
    }

    @Override
    public void onImageCaptureEnd() {
        super.onImageCaptureEnd();
        mCameraUI.onImageProcessingStopped();
    }
}
