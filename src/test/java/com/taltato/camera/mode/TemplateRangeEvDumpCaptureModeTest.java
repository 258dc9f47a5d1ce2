package com.taltato.camera.mode;

import static org.junit.Assert.assertTrue;

import com.taltato.camera.activity.CameraActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * EV-range dump (id 30): one shutter press steps the exposure across its range, each step saved as its own JPEG.
 * Reached as RemosaicModeTest's mode: a product variant whose configured start mode (pref_camera_module_key) is
 * "rangeevdump", on Tetris.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateRangeEvDumpCaptureModeTest {
    @BeforeClass
    public static void productStartingInTheMode() {
        System.setProperty("camera.feature.pref_camera_module_key", "rangeevdump");
    }

    @Test
    public void opensAndSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        assertTrue(ModeScreen.field(screen.module, "mSubMode") instanceof TemplateRangeEvDumpCaptureMode);

        screen.shutter();

        // One JPEG per exposure step from -3 to +3 EV in the sensor's 1/6 EV steps: 37.
        assertTrue(ModeScreen.runUntil(() -> screen.images() >= 37, 3000));
        controller.pause().stop().destroy();
    }
}
