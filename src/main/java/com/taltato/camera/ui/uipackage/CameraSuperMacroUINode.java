/*
 * Mode UI node that adds a camera requirement toggle to the base node: requirement 337 is raised
 * with value 1 once the preview first arrives and set back to 0 when the mode closes.
 */
package com.taltato.camera.ui.uipackage;

import android.view.ViewGroup;

import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.common.utils.LogUtil;

class CameraSuperMacroUINode extends BaseModeUINode {

    private static final String TAG = "CameraSuperMacroUINode";
    public CameraSuperMacroUINode(ViewGroup parent, CameraUIContext cameraUI, UiEventProxy uiEventProxy) {
        super(parent, cameraUI, uiEventProxy);
    }

    @Override
    public void onFirstPreviewArrived() {
        LogUtil.d(TAG, "[onFirstPreviewArrived]");
        // Requirement 337 switched on once preview is running
        mCameraUI.handleNodeRequirement(337, 1, 0, null);
    }

    @Override
    public void onModeClose() {
        // Requirement 337 switched off again when leaving the mode
        mCameraUI.handleNodeRequirement(337, 0, 0, null);
        // The base close logic runs only after the requirement is switched off.
        super.onModeClose();
    }

}
