package com.taltato.camera.mode;

import static org.junit.Assert.assertTrue;

import com.taltato.camera.activity.CameraActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Front RAW HDR (id 19): the RAW burst merged, reprocessed offline to YUV and saved as the photo (not the processing
 * placeholder). Reached as RemosaicModeTest's mode: a product variant whose configured start mode
 * (pref_camera_module_key) is "rawhdrfront", on Tetris.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateRawHDRFrontModeTest {
    @BeforeClass
    public static void productStartingInTheMode() {
        System.setProperty("camera.feature.pref_camera_module_key", "rawhdrfront");
    }

    @Test
    public void opensAndSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        assertTrue(ModeScreen.field(screen.module, "mSubMode") instanceof TemplateRawHDRFrontMode);

        screen.shutter();

        // The developed 4000x3000 photo replaces the 320x240 processing placeholder.
        assertTrue(ModeScreen.runUntil(() -> screen.photoSize() == 4000));
        controller.pause().stop().destroy();
    }
}
