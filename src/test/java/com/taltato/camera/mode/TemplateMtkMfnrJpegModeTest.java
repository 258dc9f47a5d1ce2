package com.taltato.camera.mode;

import static org.junit.Assert.assertTrue;

import com.taltato.camera.activity.CameraActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * MTK MFNR JPEG (id 25): the still request on the JPEG stream (a device's still template carries
 * android.control.enableZsl); the JPEG is saved. Reached as RemosaicModeTest's mode: a product variant whose
 * configured start mode (pref_camera_module_key) is "mtkmfnr", on the MediaTek product (Pong, camera/mode's
 * factory).
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateMtkMfnrJpegModeTest {
    @BeforeClass
    public static void productStartingInTheMode() {
        System.setProperty("camera.product", "Pong");
        System.setProperty("camera.prop.com.taltato.camera.legacy.mode", "false");
        System.setProperty("camera.feature.pref_camera_module_key", "mtkmfnr");
    }

    @Test
    public void opensAndSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        assertTrue(ModeScreen.field(screen.module, "mSubMode") instanceof TemplateMtkMfnrJpegMode);

        screen.shutter();

        assertTrue(ModeScreen.runUntil(() -> screen.photoSize() == 4000));
        controller.pause().stop().destroy();
    }
}
