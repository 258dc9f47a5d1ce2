/*
 * A read-only view that a module uses to query the shared camera context. It exposes the app and
 * activity context, the camera device and capture session, the settings and storage proxies,
 * handlers, a thread and an executor, the image reader and writer managers, the preview builder
 * and callback, and a sound player. All methods here take at most one or two plain arguments, and
 * every one returns a value. An implementation therefore decides when each object exists and
 * whether it may be null.
 */
package com.taltato.cameracore.context.module;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.fragment.app.FragmentActivity;

import com.taltato.cameracore.context.module.feature.FeatureManager;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.storage.StorageManagerInterface;
import com.taltato.common.analytics.NTCameraDataTracking;
import com.taltato.common.setting.SettingContextOutInterface;
import com.taltato.common.sound.SoundClips;

import java.util.concurrent.Executor;

public interface IModuleReference {
    StorageManagerInterface getStorageProxy();
    Context getAppContext();
    FragmentActivity getActivity();
    CamcorderProfile getVideoCamcorderProfile();
    CameraDevice getCameraDevice();
    CameraCaptureSession getCameraCaptureSession();
    NTCameraDataTracking getCameraDataTracking();
    IModuleCallback getModuleOutput();
    SettingContextOutInterface getSettingProxy();
    FeatureManager getFeatureManager();
    Handler getHandler();
    HandlerThread getHandlerThread();
    Handler getPreviewHandler();
    Executor getModuleExecutor();
    int getOrientation();
    ImageReaderManager getImageReaderManager();
    ImageWriterManager getImageWriterManager();
    CaptureRequest.Builder getPreviewRequestBuilder();
    CameraCaptureSession.CaptureCallback getPreviewCaptureCallback();
    SoundClips.Player getSoundPlayer();
    /**
     * These two overloads return a CaptureRequest for a request template id. The second adds a
     * boolean named support, and what it changes is set by the implementation.
     */
    CaptureRequest getAeAfTriggerCaptureRequest(int templateType);
    CaptureRequest getAeAfTriggerCaptureRequest(int templateType, boolean support);
    CaptureRequest getLockAeCaptureRequest();
}
