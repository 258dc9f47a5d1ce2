/*
 * Exercises AeAfAwbManager's shutter hold on a Robolectric back camera whose characteristics the
 * setup fills in, with a real FeatureManager and fakes for the module reference and requester.
 * setUp opens camera "0" to build a preview request. result() feeds capture results for that
 * request, with chosen AF and AE states, into the manager's repeating callback. The shot counts as
 * released when the requester's triggerShutterButtonClicked is called, so each test counts that
 * call after every result. The setup's last result leaves the manager in a state where each click
 * starts from.
 */
package com.taltato.cameracore.context.module.feature.aeafawb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;

import com.taltato.cameracore.context.module.Fakes;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.feature.FeatureManager;
import com.taltato.cameracore.context.module.feature.IFeature;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.common.executor.ParamsCommand;
import com.taltato.common.setting.CameraDeviceInfoManager;
import com.taltato.common.setting.SettingContextOutInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemProperties;

/** AE/AF holds the shutter until focus and exposure converge, or until its timeout. */
@RunWith(RobolectricTestRunner.class)
public class AeAfAwbManagerTest {
    private final Fakes requesterCalls = new Fakes();
    private AeAfAwbManager aeAfAwb;
    private CaptureRequest request;

    @Before
    public void setUp() throws Exception {
        ShadowSystemProperties.override("ro.product.device", "Tetris");
        Application app = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // A non-zero minimum focus distance gives the camera a movable lens.
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 4});
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{0, 1});
        // With a step of 1/6, the range -12 to 12 spans -2 to +2 EV.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        CameraManager cameraManager = app.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", characteristics);
        // a fresh manager, so cameras that an earlier test registered are not cached here
        Constructor<CameraDeviceInfoManager> fresh = CameraDeviceInfoManager.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        CameraDeviceInfoManager.injectInstance(fresh.newInstance());
        // The fresh instance is injected before init, so init fills it rather than an instance
        // left over from another test.
        CameraDeviceInfoManager.getInstance().init(cameraManager, app);
        request = Fakes.openCamera(cameraManager, "0").createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).build();

        FeatureManager featureManager = new FeatureManager(app);
        SettingContextOutInterface settings = new Fakes()
                .answer("getPreferenceValueFromKey", a -> "auto").of(SettingContextOutInterface.class);
        IModuleReference reference = new Fakes()
                .answer("getFeatureManager", a -> featureManager)
                .answer("getSettingProxy", a -> settings)
                .answer("getModuleOutput", a -> new Fakes().of(IModuleCallback.class))
                .answer("getAeAfTriggerCaptureRequest", a -> request)
                .of(IModuleReference.class);
        IModuleRequester requester = requesterCalls
                .answer("submitToModuleExecutor", a -> { ((ParamsCommand) a[0]).execute(); return null; })
                .answer("getPreferenceValueForKey", a -> "auto")
                .answer("isModePreCaptureReady", a -> true)
                .answer("triggerShutterButtonClicked", a -> true)
                .of(IModuleRequester.class);
        aeAfAwb = (AeAfAwbManager) featureManager.getFeature(FeatureManager.KEY_AE_AF_AWB_MANAGER);
        // The feature is wired up, given camera 0 and mode 0, enabled, given a 1080 by 1440
        // preview rect and told that preview is running, all before any result arrives.
        aeAfAwb.setModuleInteract(reference, requester);
        aeAfAwb.onCameraIdChange(0);
        aeAfAwb.onModeOpen(0);
        aeAfAwb.setEnable(true);
        aeAfAwb.updatePreviewRect(new Rect(0, 0, 1080, 1440));
        aeAfAwb.onDeviceStateChange(IFeature.DeviceState.PREVIEWING);
        // auto flash with AE asking for flash: the shot needs an AF trigger and an AE precapture
        result(CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED, CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED);
    }

    private void result(int afState, int aeState) throws Exception {
        CameraMetadataNative values = new CameraMetadataNative();
        values.set(CaptureResult.CONTROL_AF_STATE, afState);
        values.set(CaptureResult.CONTROL_AE_STATE, aeState);
        values.set(CaptureResult.CONTROL_ZOOM_RATIO, 1f);
        TotalCaptureResult result = new TotalCaptureResult(values, 0);
        // The result's request is set through the private mRequest field so that
        // result.getRequest() returns the same request the reference hands out.
        Field field = CaptureResult.class.getDeclaredField("mRequest");
        field.setAccessible(true);
        field.set(result, request);
        aeAfAwb.getRepeatingCaptureCallback().onCaptureCompleted(null, request, result);
        // Idling runs whatever the callback posted to the main looper before the caller checks the
        // count.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shotWaitsForFocusThenExposure() throws Exception {
        // true means AE/AF took the click and is holding the shot.
        assertEquals(true, aeAfAwb.onShutterButtonClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Focus still scanning and AE still searching: nothing is released.
        result(CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, CaptureResult.CONTROL_AE_STATE_SEARCHING);
        assertEquals(0, requesterCalls.count("triggerShutterButtonClicked"));

        // Focus is locked but AE is still in precapture, so the shot keeps waiting.
        result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_PRECAPTURE);
        assertEquals(0, requesterCalls.count("triggerShutterButtonClicked"));

        // Both have converged, and the shot is released exactly once.
        result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        assertEquals(1, requesterCalls.count("triggerShutterButtonClicked"));
    }

    @Test
    public void focusTimeoutLetsTheShotGoOnWithoutFocus() throws Exception {
        aeAfAwb.onShutterButtonClick();
        // Half a second in, with focus still scanning, the AF wait has not yet ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        result(CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        assertEquals(0, requesterCalls.count("triggerShutterButtonClicked"));
        // past the AF wait the AE precapture goes out, and converged exposure takes the shot
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Same scanning state as before; only the elapsed time differs, and now the shot is
        // released.
        result(CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        assertEquals(1, requesterCalls.count("triggerShutterButtonClicked"));
    }
}
