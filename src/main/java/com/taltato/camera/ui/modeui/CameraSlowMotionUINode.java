/*
 * Slow motion node with no content view: onModeOpen returns null, opening clears mHasClosedNode
 * and closing sets it, and mode messages and capture start and end do nothing.
 */
package com.taltato.camera.ui.modeui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.uicontext.CameraUIContext;

public class CameraSlowMotionUINode extends AbstractModeUINode {

    public CameraSlowMotionUINode(ViewGroup parent, CameraUIContext cameraUI, UiEventProxy uiEventProxy) {
        super(parent, cameraUI, uiEventProxy);
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup container) {
        // Cleared on each open and set in onModeClose, so the inherited flag tracks whether the
        // node is closed.
        mHasClosedNode = false;
        return null;
    }

    @Override
    public void onModeClose() {
        mHasClosedNode = true;
    }

    @Override
    public void handleModeMessage(int type, int extra, Object obj) {
    }

    @Override
    public void onImageCaptureStart() {

    }

    @Override
    public void onImageCaptureEnd() {

    }
}
