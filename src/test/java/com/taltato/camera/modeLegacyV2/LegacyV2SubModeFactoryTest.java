/*
 * Builds a Robolectric back camera with a fixed stream map and a 1080p camcorder profile, wraps a
 * ModuleContext around a new LegacyV2SubModeFactory, and reads the module's private reference and
 * requester so each test can call the factory with the same arguments the module would. The first
 * test maps listed ids to their expected classes and also checks the fallback for an unlisted id.
 * The second opens the shadow camera and asks PhotoMode for its output configurations. It then
 * places the device, a recording session and the mode into the module's private fields, presses
 * the shutter and inspects the single still request the session receives.
 */
package com.taltato.camera.modeLegacyV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.ProxySession;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import com.taltato.camera.activity.CameraActivity;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.cameracore.context.module.ModuleContext;
import com.taltato.cameracore.context.module.interact.IModuleCallback;
import com.taltato.cameracore.context.module.submode.AbstractMode;
import com.taltato.cameracore.context.module.submode.CameraPhotoMode;
import com.taltato.cameracore.context.module.submode.SubModeInterface;
import com.taltato.common.setting.SettingContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The legacy factory, as ModeContext calls it with the module's own reference and requester: every
 * id it lists builds its mode, and the legacy photo mode configures its streams and its still request.
 * The product is the one the test host sets (com.taltato.host.DevicePropertiesPlugin).
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyV2SubModeFactoryTest {
    /**
     * Listed in the stream map for YUV and for the 0x22 output, and equal to the 1920x1080 of the
     * camcorder profile registered in setUp.
     */
    private static final Size PREVIEW = new Size(1920, 1080);
    /**
     * Matches the 4000x3000 active array and is listed for YUV, RAW_SENSOR and 0x21, the capture
     * formats the photo mode's streams use.
     */
    private static final Size PICTURE = new Size(4000, 3000);

    /**
     * Reassigned by setUp before every test, so no camera, module or session state carries over
     * from one test to the next.
     */
    private CameraManager cameraManager;
    private IModuleReference reference;
    private IModuleRequester requester;
    private ModuleContext module;

    @Before
    public void setUp() throws Exception {
        // The activity is built but not created, and serves only as the Context for the camera
        // service, the settings and the module.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).get();
        cameraManager = activity.getSystemService(CameraManager.class);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The 90 set here is the value the still request's JPEG_ORIENTATION is checked against at
        // the end of the second test.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // With the 1/6 step on the next line, -12..12 steps span -2 EV to +2 EV (12 × 1/6 = 2).
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(960, 540))
                .addOutputSize(ImageFormat.YUV_420_888, PREVIEW)
                .addOutputSize(ImageFormat.YUV_420_888, PICTURE)
                .addOutputSize(ImageFormat.RAW_SENSOR, PICTURE)
                .addOutputSize(0x22 /* HAL implementation defined: MediaRecorder */, PREVIEW)
                .addOutputSize(0x21 /* HAL blob: JPEG */, PICTURE)
                .build());
        // Registered under id "0", which is the id openCamera asks for in the second test.
        shadowOf(cameraManager).addCamera("0", characteristics);
        // Camera 0's 1080p profile: 20 Mbit/s video at 30 fps and 1920x1080, with 128 kbit/s
        // two-channel audio at 48 kHz.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
                30, 1, 2, 2, 20000000, 30, 1920, 1080, 3, 128000, 48000, 2));
        SettingContext settings = new SettingContext(activity, activity.getIntent());
        // The settings must be initialized and their looper drained before
        // bindIndependentInterface, so the module binds to loaded preferences.
        settings.initialize();
        // The preferences load on the settings thread.
        shadowOf(settings.getSettingHandler().getLooper()).idle();
        module = new ModuleContext(activity, cameraManager, new LegacyV2SubModeFactory());
        module.bindIndependentInterface(null, settings);
        // The UI side of the module (CameraScheduler binds the UI's callback): it takes every call.
        setField(ModuleContext.class, module, "mModuleOutputInterface", java.lang.reflect.Proxy.newProxyInstance(
                IModuleCallback.class.getClassLoader(), new Class<?>[]{IModuleCallback.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        // Both are read from the module and not built anew, so modes made in the tests talk to the
        // same module the second test later fills in.
        reference = (IModuleReference) field(module, "mModuleReference");
        requester = (IModuleRequester) field(module, "mModuleRequester");
    }

    /**
     * getDeclaredField searches only the runtime class of owner, not its superclasses, so a field
     * declared higher up throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Takes the declaring class explicitly, unlike field, so fields that AbstractMode declares can
     * be set on a PhotoMode instance.
     */
    private static void setField(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** The capture session that the module holds once the camera is open: it keeps each request. */
    private static class Session extends ProxySession {
        /**
         * Every request passed to capture or captureBurst, kept in call order.
         */
        final List<CaptureRequest> requests = new ArrayList<>();

        Session() {
            super(null);
        }

        @Override
        public int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
            requests.add(request);
            return requests.size();
        }

        @Override
        public int captureBurst(List<CaptureRequest> list, CaptureCallback callback, Handler handler) {
            requests.addAll(list);
            return requests.size();
        }
    }

    @Test
    public void buildsEveryListedMode() {
        // Insertion order keeps the loop and any failure message in ascending id order.
        Map<Integer, Class<?>> modes = new LinkedHashMap<>();
        modes.put(0, PhotoMode.class);
        modes.put(1, BeautyMode.class);
        modes.put(2, CameraManualMode.class);
        modes.put(3, PanoramaMode.class);
        modes.put(4, NightLiteMode.class);
        modes.put(5, CameraVideoMode.class);
        modes.put(6, PanoHDRMode.class);
        modes.put(7, CameraTimelapseMode.class);
        modes.put(9, SingleCamBokehMode.class);
        modes.put(10, BokehMode.class);
        modes.put(11, CameraSlowMotionMode.class);
        modes.put(12, MacroMode.class);
        modes.put(14, TemplateRawMMFCaptureMode.class);
        modes.put(15, RemosaicMode.class);
        modes.put(16, BeautyVideoMode.class);
        modes.put(17, TemplateSATCaptureMode.class);
        modes.put(18, TemplateRawHDRMode.class);
        modes.put(19, TemplateRawHDRFrontMode.class);
        modes.put(20, TemplateTurboNightMode.class);
        modes.put(21, TemplateTurboFrontNightMode.class);
        // The one expected class from the shared mode package rather than modeLegacyV2.
        modes.put(30, com.taltato.camera.mode.TemplateRangeEvDumpCaptureMode.class);
        LegacyV2SubModeFactory factory = new LegacyV2SubModeFactory();
        for (Map.Entry<Integer, Class<?>> e : modes.entrySet()) {
            // Each id gets a freshly created mode, built with the module's own reference and
            // requester.
            SubModeInterface mode = factory.create(e.getKey(), reference, requester);
            assertSame("mode id " + e.getKey(), e.getValue(), mode.getClass());
        }
        // An id the factory does not list falls back to the plain photo mode.
        assertSame(CameraPhotoMode.class, factory.create(99, reference, requester).getClass());
    }

    @Test
    public void photoModeConfiguresItsStreamsAndStillRequest() throws Exception {
        // Id 0 is the legacy photo mode, as the first test asserts.
        PhotoMode mode = (PhotoMode) new LegacyV2SubModeFactory().create(0, reference, requester);
        CameraDevice[] device = new CameraDevice[1];
        // The state callback runs on the main looper because no handler is given, so device[0]
        // stays null until the idle on the next statement.
        cameraManager.openCamera("0", new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice camera) { device[0] = camera; }
            @Override public void onDisconnected(CameraDevice camera) { }
            @Override public void onError(CameraDevice camera, int error) { }
        }, null);
        shadowOf(Looper.getMainLooper()).idle();
        CaptureRequest.Builder builder = device[0].createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

        SurfaceTexture preview = new SurfaceTexture(0);
        // Outputs come back in a fixed order: analysis YUV, preview, main YUV, JPEG, RAW; the
        // assertions below index into that order.
        List<OutputConfiguration> outputs = mode.configOutputStream(preview, PREVIEW, PICTURE, builder);

        // A logical camera with no physical ids: the analysis YUV stream, the preview texture, and
        // the main YUV, JPEG and RAW captures; the sub captures add nothing.
        assertEquals(5, outputs.size());
        // The preview surface is matched by its string form containing the texture's, which places
        // the preview stream at index 1.
        assertTrue(String.valueOf(outputs.get(1).getSurface()).contains(String.valueOf(preview)));
        // Each pair is compared once (j > i); no two configurations may share a Surface object.
        for (int i = 0; i < outputs.size(); i++) {
            for (int j = i + 1; j < outputs.size(); j++) {
                assertTrue("stream " + i + " and " + j, outputs.get(i).getSurface() != outputs.get(j).getSurface());
            }
        }

        // The shutter of the open mode, with a preview result, sends its still request to the session.
        Session session = new Session();
        // These fields are set by reflection to stand for an opened camera, without running the
        // module's open path.
        setField(ModuleContext.class, module, "mCameraDevice", device[0]);
        setField(ModuleContext.class, module, "mCaptureSession", session);
        setField(ModuleContext.class, module, "mSubMode", mode);
        setField(AbstractMode.class, mode, "mOpened", true);
        // Preview values for the shutter: ISO 100, 10 ms exposure (10,000,000 ns), no exposure
        // compensation.
        CameraMetadataNative values = new CameraMetadataNative();
        values.set(CaptureResult.SENSOR_SENSITIVITY, 100);
        values.set(CaptureResult.SENSOR_EXPOSURE_TIME, 10_000_000L);
        values.set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        mode.mPreviewResult = new TotalCaptureResult(values, 0);
        // True means the mode accepted the press; the still request is sent later, from the
        // loopers drained below.
        assertTrue(mode.onShutterButtonClick());
        // Alternates the module handler's looper and the main looper five times, so work posted
        // from one to the other is run; a single round may leave a posted step pending.
        for (int i = 0; i < 5; i++) {
            shadowOf(reference.getHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, session.requests.size());
        CaptureRequest still = session.requests.get(0);
        // A plain shot goes to the main YUV capture alone, in auto mode, turned as the sensor is.
        assertEquals(1, still.getTargets().size());
        // Index 2 is the main YUV capture in the output order above.
        assertTrue(still.containsTarget(outputs.get(2).getSurface()));
        assertEquals(CaptureRequest.CONTROL_MODE_AUTO, (int) still.get(CaptureRequest.CONTROL_MODE));
        assertEquals(90, (int) still.get(CaptureRequest.JPEG_ORIENTATION));
    }
}
