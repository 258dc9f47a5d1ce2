package com.taltato.camera.mode;

import static org.junit.Assert.assertTrue;

import com.taltato.camera.activity.CameraActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * MTK dark vision (id 23): its RAW burst through the dark-vision pipeline; the photo is saved. Reached as
 * RemosaicModeTest's mode: a product variant whose configured start mode (pref_camera_module_key) is
 * "mtkdarkvision", on the MediaTek product (Pong, camera/mode's factory).
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateMtkDarkVisionModeTest {
    @BeforeClass
    public static void productStartingInTheMode() {
        System.setProperty("camera.product", "Pong");
        System.setProperty("camera.prop.com.taltato.camera.legacy.mode", "false");
        System.setProperty("camera.feature.pref_camera_module_key", "mtkdarkvision");
    }

    @Test
    public void opensAndSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        assertTrue(ModeScreen.field(screen.module, "mSubMode") instanceof TemplateMtkDarkVisionMode);

        screen.shutter();

        assertTrue(ModeScreen.runUntil(() -> screen.photoSize() == 4000));
        controller.pause().stop().destroy();
    }
}
