package com.taltato.camera.mode;

import static org.junit.Assert.assertTrue;

import com.taltato.camera.activity.CameraActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * MTK motion (id 24): its two-frame RAW burst through raw denoise, the ISP, YUV HDR, upscale and the ISP's JPEG
 * encoder; the upscaled photo is saved. Reached as RemosaicModeTest's mode: a product variant whose configured start
 * mode (pref_camera_module_key) is "mtkmotion", on the MediaTek product (Pong, camera/mode's factory).
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateMtkMotionModeTest {
    @BeforeClass
    public static void productStartingInTheMode() {
        System.setProperty("camera.product", "Pong");
        System.setProperty("camera.prop.com.taltato.camera.legacy.mode", "false");
        System.setProperty("camera.feature.pref_camera_module_key", "mtkmotion");
    }

    @Test
    public void opensAndSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        assertTrue(ModeScreen.field(screen.module, "mSubMode") instanceof TemplateMtkMotionMode);

        screen.shutter();

        // A large JPEG takes its time on a loaded host.
        assertTrue(ModeScreen.runUntil(() -> screen.photoSize() == 8160, 3000));
        controller.pause().stop().destroy();
    }
}
