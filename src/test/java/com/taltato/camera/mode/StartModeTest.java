package com.taltato.camera.mode;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.hardware.camera2.CameraDevice;
import com.taltato.algolib.singlecambokeh.ShadowSingleCamBokehUtilV2;
import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * The modes that no mode bar entry or intent extra asks for: the product's configured start mode
 * (pref_camera_module_key, read by LaunchIntentParser with every registered mode name) does. Each case is a product
 * variant that starts in one of them; the mode opens and its shutter saves the photo. Tetris unless named; the
 * MediaTek modes on Pong with camera/mode's factory (legacy modes off).
 */
@RunWith(StartModeTest.OwnDevice.class)
public class StartModeTest {
    /** The device a case runs on: the product, its configured start mode and other JVM properties (key=value). */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Device {
        String product() default "Tetris";

        String mode();

        String[] props() default {};
    }

    private static final String MTK = "camera.prop.com.taltato.camera.legacy.mode=false";

    private final ModeScreen screen = new ModeScreen();

    /** Starts the camera, checks that it opened in the mode, presses the shutter and waits until the photo is saved. */
    private void opensAndSaves(Class<?> mode, BooleanSupplier saved) throws Exception {
        ActivityController<CameraActivity> controller = screen.start();
        assertTrue(mode.isInstance(ModeScreen.field(screen.module, "mSubMode")));
        screen.shutter();
        assertTrue(ModeScreen.runUntil(saved));
        controller.pause().stop().destroy();
    }

    /** Remosaic (id 15): the sensor's full-resolution JPEG (8000x6000 on the quad-bayer back camera). */
    @Test
    @Device(mode = "remosaic")
    public void remosaic() throws Exception {
        opensAndSaves(RemosaicMode.class, () -> screen.photoSize() == 8000);
    }

    /**
     * SAT capture (id 17): a SAT product with two logical back cameras (HostCameraManager's camera.dual and
     * camera.sat), the second being the SAT camera. The session binds a RAW stream to each of its physical cameras.
     */
    @Test
    @Device(product = "Pacman", mode = "satphoto", props = {"camera.dual=true", "camera.sat=true"})
    public void satCapture() throws Exception {
        opensAndSaves(TemplateSATCaptureMode.class, () -> screen.images() >= 1);
    }

    /**
     * RAW HDR (id 18): the burst planned from the preview's RAW luma histogram (MediaTek results carry it),
     * developed offline; the developed 4000x3000 photo replaces the 320x240 processing placeholder.
     */
    @Test
    @Device(product = "Pong", mode = "rawhdr", props = MTK)
    public void rawHdr() throws Exception {
        opensAndSaves(TemplateRawHDRMode.class, () -> screen.photoSize() == 4000);
    }

    /** Front RAW HDR (id 19): the RAW burst merged, reprocessed offline to YUV and saved in the placeholder's stead. */
    @Test
    @Device(mode = "rawhdrfront")
    public void rawHdrFront() throws Exception {
        opensAndSaves(TemplateRawHDRFrontMode.class, () -> screen.photoSize() == 4000);
    }

    /** The legacy set's Portrait (id 9) on a variant with RAW HDR and no turbo night: its preview gets the bokeh blur. */
    @Test
    @Device(mode = "portrait", props = {"camera.prop.com.taltato.camera.legacy.mode=true",
            "camera.feature.FEATURE_CAMERA_RAWHDR=true"})
    public void legacyPortraitWithRawHdr() throws Exception {
        ActivityController<CameraActivity> controller = screen.start();
        Object mode = ModeScreen.field(screen.module, "mSubMode");
        assertTrue(mode instanceof com.taltato.camera.modeLegacyV2.SingleCamBokehMode);
        assertTrue(ModeScreen.runUntil(() -> ShadowSingleCamBokehUtilV2.blurLevel() == (int) ModeScreen.field(mode, "mPortraitLevel")));
        controller.pause().stop().destroy();
    }

    /**
     * Turbo night (id 20): the shutter's RAW burst is merged into one P010 frame, which the offline processor
     * develops into the saved JPEG: the grey scene. Had the merge failed, the single-frame fallback (BAYToYUV) would
     * leave the offline output unwritten: a black and green photo.
     */
    @Test
    @Device(mode = "turbonight")
    public void turboNight() throws Exception {
        opensAndSaves(TemplateTurboNightMode.class, () -> screen.photoSize() == 4000);
        assertGrey(screen.photoCentre());
    }

    /** Front turbo night (id 21): turbo night's path on the front camera (the front library's merge); the user turns to it. */
    @Test
    @Device(mode = "turbonightfront")
    public void turboNightFront() throws Exception {
        ActivityController<CameraActivity> controller = screen.start();
        assertTrue(ModeScreen.runUntil(ModeScreen.proxy(screen.activity)::isIdle));
        screen.activity.findViewById(R.id.switch_camera_facing).performClick();
        assertTrue(ModeScreen.runUntil(() -> ModeScreen.field(screen.module, "mCameraDevice") != null
                && "1".equals(((CameraDevice) ModeScreen.field(screen.module, "mCameraDevice")).getId())
                && ModeScreen.field(screen.module, "mSubMode") instanceof TemplateTurboFrontNightMode && screen.previewing()));

        screen.shutter();

        assertTrue(ModeScreen.runUntil(() -> screen.photoSize() == 4000));
        assertGrey(screen.photoCentre());
        controller.pause().stop().destroy();
    }

    /** The merged frame developed: the grey scene. */
    private static void assertGrey(int centre) {
        assertTrue(Color.red(centre) > 16 && Math.abs(Color.red(centre) - Color.blue(centre)) < 8);
    }

    /** MTK super night (id 22): its RAW burst and tuning image through the offline ISP and the SuperNight merge. */
    @Test
    @Device(product = "Pong", mode = "mtksupernight", props = MTK)
    public void mtkSuperNight() throws Exception {
        opensAndSaves(TemplateMtkSuperNightMode.class, () -> screen.photoSize() == 4000);
    }

    /** MTK dark vision (id 23): its RAW burst through the dark-vision pipeline. */
    @Test
    @Device(product = "Pong", mode = "mtkdarkvision", props = MTK)
    public void mtkDarkVision() throws Exception {
        opensAndSaves(TemplateMtkDarkVisionMode.class, () -> screen.photoSize() == 4000);
    }

    /**
     * MTK motion (id 24): its two-frame RAW burst through raw denoise, the ISP, YUV HDR, upscale and the ISP's JPEG
     * encoder; the upscaled photo is saved.
     */
    @Test
    @Device(product = "Pong", mode = "mtkmotion", props = MTK)
    public void mtkMotion() throws Exception {
        opensAndSaves(TemplateMtkMotionMode.class, () -> screen.photoSize() == 8160);
    }

    /** MTK MFNR JPEG (id 25): the still request on the JPEG stream (a device's still template carries android.control.enableZsl). */
    @Test
    @Device(product = "Pong", mode = "mtkmfnr", props = MTK)
    public void mtkMfnrJpeg() throws Exception {
        opensAndSaves(TemplateMtkMfnrJpegMode.class, () -> screen.photoSize() == 4000);
    }

    /** MTK super resolution (id 26): the 8-frame YUV burst with its tuning image, merged by the SR library and reprocessed by the ISP. */
    @Test
    @Device(product = "Pong", mode = "mtksr", props = MTK)
    public void mtkSuperResolution() throws Exception {
        opensAndSaves(TemplateMtkSuperResolutionMode.class, () -> screen.photoSize() == 4000);
    }

    /** MTK purple-fringe removal (id 27): the YUV frame through the purple-edge node and the JPEG encoder. */
    @Test
    @Device(product = "Pong", mode = "mtkremovepurpleegde", props = MTK)
    public void mtkRemovePurpleEdge() throws Exception {
        opensAndSaves(TemplateMtkRemovePurpleEdgeMode.class, () -> screen.photoSize() == 4000);
    }

    /** MTK sRGB (id 28): the still request on the JPEG stream. */
    @Test
    @Device(product = "Pong", mode = "mtksrgb", props = MTK)
    public void mtkSrgb() throws Exception {
        opensAndSaves(TemplateMtkSrgbMode.class, () -> screen.photoSize() == 4000);
    }

    /** MTK mono (id 29): the YUV frame encoded to JPEG. */
    @Test
    @Device(product = "Pong", mode = "mtkmono", props = MTK)
    public void mtkMono() throws Exception {
        opensAndSaves(TemplateMtkMonoMode.class, () -> screen.photoSize() == 4000);
    }

    /** EV-range dump (id 30): one press steps the exposure from -3 to +3 EV in the sensor's 1/6 EV steps, a JPEG each: 37. */
    @Test
    @Device(mode = "rangeevdump")
    public void rangeEvDump() throws Exception {
        opensAndSaves(TemplateRangeEvDumpCaptureMode.class, () -> screen.images() >= 37);
    }

    /**
     * Runs each case as a process of its own, as the app runs on its device: a class loader of its own (the product's
     * configuration is read into static fields once) and the case's device properties set before its application
     * starts (DevicePropertiesPlugin reads them).
     */
    public static class OwnDevice extends RobolectricTestRunner {
        public OwnDevice(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // A configuration of the case's own, so that Robolectric gives it a sandbox of its own.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass(method.getDeclaringClass().getName() + "#" + method.getName())
                    .build();
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            Device device = method.getAnnotation(Device.class);
            System.setProperty("camera.product", device.product());
            System.setProperty("camera.feature.pref_camera_module_key", device.mode());
            for (String prop : device.props()) {
                System.setProperty(prop.substring(0, prop.indexOf('=')), prop.substring(prop.indexOf('=') + 1));
            }
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }

        @Override
        protected void finallyAfterTest(FrameworkMethod method) {
            super.finallyAfterTest(method);
            Device device = method.getAnnotation(Device.class);
            System.clearProperty("camera.product");
            System.clearProperty("camera.feature.pref_camera_module_key");
            for (String prop : device.props()) {
                System.clearProperty(prop.substring(0, prop.indexOf('=')));
            }
        }
    }
}
