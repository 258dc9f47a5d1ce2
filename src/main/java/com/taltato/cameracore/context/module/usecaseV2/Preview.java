/*
 * Base for preview use cases, holding the module reference and requester that subclasses use to
 * reach request builders and trigger preview updates. Capture-result callbacks are added through
 * the requester, and draw-frame listeners are set on the module output.
 */
package com.taltato.cameracore.context.module.usecaseV2;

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

    public void setDrawFrameListener(DrawFrameListener listener) {
        mReference.getModuleOutput().setDrawFrameListener(listener);
    }
}
