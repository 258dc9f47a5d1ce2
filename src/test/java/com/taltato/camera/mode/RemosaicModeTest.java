package com.taltato.camera.mode;

import static org.junit.Assert.assertTrue;

import com.taltato.camera.activity.CameraActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Remosaic (id 15): no mode bar entry or intent extra asks for it; the product's configured start mode
 * (pref_camera_module_key, read by LaunchIntentParser with every registered mode name) does. A product variant that
 * starts in "remosaic" opens RemosaicMode, whose shutter saves the sensor's full-resolution JPEG (8000x6000 on the
 * device stand-in's quad-bayer back camera).
 */
@RunWith(RobolectricTestRunner.class)
public class RemosaicModeTest {
    @BeforeClass
    public static void productStartingInRemosaic() {
        System.setProperty("camera.feature.pref_camera_module_key", "remosaic");
    }

    @Test
    public void remosaicSavesTheFullResolutionPhoto() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        assertTrue(ModeScreen.field(screen.module, "mSubMode") instanceof RemosaicMode);

        screen.shutter();

        // A large JPEG takes its time on a loaded host.
        assertTrue(ModeScreen.runUntil(() -> screen.photoSize() == 8000, 3000));
        controller.pause().stop().destroy();
    }
}
