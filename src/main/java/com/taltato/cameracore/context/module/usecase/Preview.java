/*
 * Base for preview use cases that holds the module reference and requester. It forwards preview
 * capture-result callbacks to the requester and frame-draw listeners to the module output, and
 * leaves stream configuration and release to subclasses through UseCase.
 */
package com.taltato.cameracore.context.module.usecase;

import android.hardware.camera2.CameraCaptureSession;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.glcontext.glrender.DrawFrameListener;

public abstract class Preview implements UseCase {
    protected final IModuleReference mReference;
    protected final IModuleRequester mRequester;

    public Preview(IModuleReference reference, IModuleRequester requester) {
        mReference = reference;
        mRequester = requester;
    }

    public void setPreviewCaptureResultCallback(CameraCaptureSession.CaptureCallback callback) {
        mRequester.addUseCaseCaptureCallback(callback);
    }

    public void setDrawFrameListener(DrawFrameListener callback) {
        mReference.getModuleOutput().setDrawFrameListener(callback);
    }

}
