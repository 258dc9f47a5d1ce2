package com.taltato.camera.mode;

import static org.junit.Assert.assertTrue;

import com.taltato.camera.activity.CameraActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * SAT capture (id 17): a SAT product (Pacman) whose configured start mode is "satphoto", on a device with two
 * logical back cameras (HostCameraManager's camera.dual and camera.sat), the second being the SAT camera. The
 * session binds a RAW stream to each of its physical cameras; the shutter's JPEG is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateSATCaptureModeTest {
    @BeforeClass
    public static void productStartingInTheMode() {
        System.setProperty("camera.product", "Pacman");
        System.setProperty("camera.dual", "true");
        System.setProperty("camera.sat", "true");
        System.setProperty("camera.feature.pref_camera_module_key", "satphoto");
    }

    @Test
    public void opensAndSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        assertTrue(ModeScreen.field(screen.module, "mSubMode") instanceof TemplateSATCaptureMode);

        screen.shutter();

        assertTrue(ModeScreen.runUntil(() -> screen.images() >= 1));
        controller.pause().stop().destroy();
    }
}
