/*
 * Drives a CameraContext built on Robolectric's camera manager and the main looper, checking its
 * state value after each call and again after the looper idles. The callback fake stores the
 * opened device and the configured session in one-slot arrays. Later steps pass those values back
 * into createSession and closeCamera, so each test must idle after openCamera before it uses
 * device[0]. The dependency fake always supplies common-session parameters with an empty list and
 * null remaining fields.
 */
package com.taltato.cameracore.context.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.ProxyCameraDevice;
import android.hardware.camera2.ProxySession;
import android.os.Handler;
import android.os.Looper;

import com.taltato.common.executor.CommandExecutor;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CameraContext's states through open, session, close and a device error. */
@RunWith(RobolectricTestRunner.class)
public class CameraContextTest {
    /**
     * Records every callback call so the tests can count onError and onConfigured.
     */
    private final Fakes events = new Fakes();
    /**
     * One-slot arrays let the answer lambdas store values while the fields stay final; they hold
     * null until the matching callback has run.
     */
    private final CameraDevice[] device = new CameraDevice[1];
    private final CameraCaptureSession[] session = new CameraCaptureSession[1];
    private CameraContext cameraContext;

    @Before
    public void setUp() {
        CameraManager cameraManager = Fakes.cameraManager();
        Handler main = new Handler(Looper.getMainLooper());
        CameraContext.Callback callback = events
                .answer("onOpened", a -> device[0] = (CameraDevice) a[0])
                .answer("onConfigured", a -> session[0] = (CameraCaptureSession) a[0])
                .of(CameraContext.Callback.class);
        CameraContext.ModuleDependency dependency = new Fakes()
                .answer("getCreateSessionParams", a -> new CameraContext.SessionParameters(
                        CameraContext.COMMON_SESSION, new ArrayList<>(), null, null, null))
                .of(CameraContext.ModuleDependency.class);
        // The executor and the context share the main-looper handler, so posted work runs only
        // when idle() drains the looper, which is why the intermediate TO_ states can be asserted.
        cameraContext = new CameraContext(cameraManager, new CommandExecutor(main), main, callback, dependency);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openSessionAndCloseMoveTheState() {
        assertTrue(cameraContext.isReadyToOpenCamera());
        // openCamera changes the state at once; the ALREADY_OPEN state and the onOpened callback
        // come only after the looper runs.
        cameraContext.openCamera(0);
        assertEquals(CameraContext.CAMERA_STATE_TO_OPEN, cameraContext.getStateValue());
        assertFalse(cameraContext.isReadyToOpenCamera());
        idle();
        assertEquals(CameraContext.CAMERA_STATE_ALREADY_OPEN, cameraContext.getStateValue());
        assertTrue(device[0] instanceof ProxyCameraDevice);

        cameraContext.createSession(device[0], null);
        assertEquals(CameraContext.CAMERA_STATE_TO_SESSION, cameraContext.getStateValue());
        idle();
        assertEquals(CameraContext.CAMERA_STATE_ALREADY_SESSION, cameraContext.getStateValue());
        assertTrue(session[0] instanceof ProxySession);

        // Right after closeCamera the context reports the close as in progress, yet it already
        // allows a new open, as the asserts below expect.
        cameraContext.closeCamera(device[0], session[0]);
        assertEquals(CameraContext.CAMERA_STATE_TO_CLOSE, cameraContext.getStateValue());
        assertTrue(cameraContext.isCameraContextRunning());
        assertTrue(cameraContext.isReadyToOpenCamera());
    }

    @Test
    public void deviceErrorClosesAndBlocksNewSessions() {
        cameraContext.openCamera(0);
        idle();
        // A fatal device error is injected through callError; after idling, the context has
        // reported onError once and treats the device as closed.
        cameraContext.callError(device[0], CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        idle();
        assertEquals(1, events.count("onError"));
        assertEquals(CameraContext.CAMERA_STATE_ALREADY_CLOSE, cameraContext.getStateValue());
        assertTrue(cameraContext.isCameraDeviceDisconnectedOrError());
        assertFalse(cameraContext.isCameraDeviceOpened());

        // Session creation on the errored device must not reach onConfigured.
        cameraContext.createSession(device[0], null);
        idle();
        assertEquals(0, events.count("onConfigured"));
    }
}
