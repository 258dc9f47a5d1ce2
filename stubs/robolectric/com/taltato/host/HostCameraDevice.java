/*
 * Host stand-in: the camera device's constrained high-speed sessions (a device is not rebuilt). Robolectric's
 * CameraDeviceImpl shadow answers every session configuration with a regular session; this one answers a
 * SessionConfiguration of type SESSION_HIGH_SPEED with the framework's own CameraConstrainedHighSpeedCaptureSession
 * over a host session (HostCaptureSession), so the app's high-speed request lists are built by the framework from
 * the device's high-speed video configurations (HostCameraManager) and run by the host's sensor. All other
 * configurations stay with Robolectric's shadow. Requests for a logical camera's physical cameras
 * (createCaptureRequest with physical ids) get the template's settings for each of them.
 */
package com.taltato.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraConstrainedHighSpeedCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.ConditionVariable;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class HostCameraDevice extends ShadowCameraDeviceImpl {
    @RealObject private CameraDeviceImpl device;

    /** A request template carries android.control.enableZsl (false), as a device's templates fill that key,
     * and android.scaler.cropRegion, the whole active array (no zoom). */
    @Implementation
    @Override
    protected CaptureRequest.Builder createCaptureRequest(int templateType) {
        CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
        builder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false);
        CameraCharacteristics characteristics = ReflectionHelpers.getField(device, "mCharacteristics");
        android.graphics.Rect active = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active != null) builder.set(CaptureRequest.SCALER_CROP_REGION, new android.graphics.Rect(active));
        return builder;
    }

    /** A request of a logical camera that also sets its physical cameras: each starts from the same template. */
    @Implementation
    protected CaptureRequest.Builder createCaptureRequest(int templateType, Set<String> physicalCameraIdSet) {
        CaptureRequest template = createCaptureRequest(templateType).build();
        return new CaptureRequest.Builder(ReflectionHelpers.getField(template, "mLogicalCameraSettings"), false,
                CameraCaptureSession.SESSION_ID_NONE, device.getId(), physicalCameraIdSet);
    }

    @Implementation
    @Override
    protected void createCaptureSession(SessionConfiguration config) throws CameraAccessException {
        if (config.getSessionType() != SessionConfiguration.SESSION_HIGH_SPEED) {
            super.createCaptureSession(config);
            return;
        }
        checkIfCameraClosedOrInError();
        CameraCaptureSession.StateCallback callback = config.getStateCallback();
        CameraCaptureSessionImpl inner = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, inner, "mStateCallback", callback);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, inner, "mDeviceImpl", device);
        CameraConstrainedHighSpeedCaptureSessionImpl session =
                Shadow.newInstanceOf(CameraConstrainedHighSpeedCaptureSessionImpl.class);
        CameraCharacteristics characteristics = ReflectionHelpers.getField(device, "mCharacteristics");
        ConditionVariable initialized = new ConditionVariable(true);
        ReflectionHelpers.setField(CameraConstrainedHighSpeedCaptureSessionImpl.class, session, "mSessionImpl", inner);
        ReflectionHelpers.setField(CameraConstrainedHighSpeedCaptureSessionImpl.class, session, "mCharacteristics", characteristics);
        ReflectionHelpers.setField(CameraConstrainedHighSpeedCaptureSessionImpl.class, session, "mInitialized", initialized);
        ReflectionHelpers.setField(CameraConstrainedHighSpeedCaptureSessionImpl.class, session, "TAG",
                "CameraConstrainedHighSpeedCaptureSessionImpl");
        config.getExecutor().execute(() -> callback.onConfigured(session));
    }
}
