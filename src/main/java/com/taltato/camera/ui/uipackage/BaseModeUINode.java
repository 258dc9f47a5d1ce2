/*
 * A mode UI node with no behaviour of its own: it passes its constructor arguments to
 * AbstractModeUINode and leaves every mode callback empty.
 */
package com.taltato.camera.ui.uipackage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.uicontext.CameraUIContext;

public class BaseModeUINode extends AbstractModeUINode {
    public BaseModeUINode(ViewGroup stickyRoot, CameraUIContext cameraUIContext, UiEventProxy appUIProxy) {
        super(stickyRoot,cameraUIContext,appUIProxy);
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup parent) {
        // No layout is inflated for this mode, so the caller gets null instead of a view.
        return null;
    }

    @Override
    public void onModeClose() {

    }

    @Override
    public void onImageCaptureStart() {

    }

    @Override
    public void onImageCaptureEnd() {

    }

    @Override
    public void handleModeMessage(int msg, int arg1, Object obj) {

    }
}
