package com.taltato.camera.mode;

import static org.junit.Assert.assertTrue;

import com.taltato.camera.activity.CameraActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * MTK mono (id 29): the YUV frame encoded to JPEG; the photo is saved. Reached as RemosaicModeTest's mode: a product
 * variant whose configured start mode (pref_camera_module_key) is "mtkmono", on the MediaTek product (Pong,
 * camera/mode's factory).
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateMtkMonoModeTest {
    @BeforeClass
    public static void productStartingInTheMode() {
        System.setProperty("camera.product", "Pong");
        System.setProperty("camera.prop.com.taltato.camera.legacy.mode", "false");
        System.setProperty("camera.feature.pref_camera_module_key", "mtkmono");
    }

    @Test
    public void opensAndSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        assertTrue(ModeScreen.field(screen.module, "mSubMode") instanceof TemplateMtkMonoMode);

        screen.shutter();

        assertTrue(ModeScreen.runUntil(() -> screen.photoSize() == 4000));
        controller.pause().stop().destroy();
    }
}
