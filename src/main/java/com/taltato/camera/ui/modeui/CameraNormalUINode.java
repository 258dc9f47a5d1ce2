/*
 * Normal mode node that adds no views and handles capture feedback. With HDR active, a capture
 * starts the image-processing indicator; otherwise it starts the bottom shutter's processing
 * animation. The isCapturing flag ensures onImageProcessingStopped is called only after a capture
 * start this node saw. Show and hide call super and then animate with mAnimType.
 */
package com.taltato.camera.ui.modeui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.utils.Utils;

public class CameraNormalUINode extends AbstractModeUINode{

    private static String TAG = "CameraNormalUINode";

    /**
     * Set on every capture start and cleared on the first capture end, so an extra end call does
     * nothing.
     */
    private boolean isCapturing = false;

    public CameraNormalUINode(ViewGroup parent, CameraUIContext cameraUIContext, UiEventProxy dispatcher) {
        super(parent, cameraUIContext, dispatcher);
    }

    @Override
    public void onImageCaptureStart() {
        // The HDR state is read at capture start, which chooses between the processing indicator
        // and the shutter animation.
        if (mCameraUI.getSettingContext().isHdrActive()) {
            isCapturing = true;
            mCameraUI.onImageProcessingStarted();
        } else {
            isCapturing = true;
            mCameraUI.onBottomShutterStartProcessingAnim();
        }
    }

    @Override
    public void onImageCaptureEnd() {
        // Both start paths end with the same onImageProcessingStopped call, whichever feedback was
        // started.
        if (isCapturing) {
            isCapturing = false;
            mCameraUI.onImageProcessingStopped();
        }
    }

    @Override
    public View onModeOpen(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    @Override
    public void onModeClose() {

    }

    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        Utils.setOrientation(mContentView, orientation, true);
    }

    @Override
    public void onModeUiShow() {
        super.onModeUiShow();
        show(mAnimType);
    }

    @Override
    public void onModeUiHide() {
        super.onModeUiHide();
        uninit(mAnimType);
    }

    @Override
    public void handleModeMessage(int message, int arg1, Object obj) {

    }

}
