package com.taltato.cameracore.context.module.feature;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;

/**
 * How a feature joins the module: its interfaces, the keys it puts on a request and the callback
 * that reads the repeating results.
 */
public interface IFeatureConfigurator {
    void setModuleInteract(IModuleReference reference, IModuleRequester requester);

    /** Null when the feature reads no repeating result. */
    CameraCaptureSession.CaptureCallback getRepeatingCaptureCallback();

    void sendSettingChangeRequest();

    void configCaptureRequest(CaptureRequest.Builder builder);
}
