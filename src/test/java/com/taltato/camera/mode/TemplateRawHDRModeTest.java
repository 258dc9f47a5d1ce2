package com.taltato.camera.mode;

import static org.junit.Assert.assertTrue;

import com.taltato.camera.activity.CameraActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * RAW HDR (id 18): the burst planned from the preview's RAW luma histogram, developed offline and saved. Reached as
 * RemosaicModeTest's mode: a product variant whose configured start mode (pref_camera_module_key) is "rawhdr", on
 * the MediaTek product (Pong, camera/mode's factory), whose results carry that histogram.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateRawHDRModeTest {
    @BeforeClass
    public static void productStartingInTheMode() {
        System.setProperty("camera.product", "Pong");
        System.setProperty("camera.prop.com.taltato.camera.legacy.mode", "false");
        System.setProperty("camera.feature.pref_camera_module_key", "rawhdr");
    }

    @Test
    public void opensAndSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        assertTrue(ModeScreen.field(screen.module, "mSubMode") instanceof TemplateRawHDRMode);

        screen.shutter();

        // The developed 4000x3000 photo replaces the 320x240 processing placeholder.
        assertTrue(ModeScreen.runUntil(() -> screen.photoSize() == 4000));
        controller.pause().stop().destroy();
    }
}
