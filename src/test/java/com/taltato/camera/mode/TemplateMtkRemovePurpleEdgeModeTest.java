package com.taltato.camera.mode;

import static org.junit.Assert.assertTrue;

import com.taltato.camera.activity.CameraActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * MTK purple-fringe removal (id 27): the YUV frame through the purple-edge node and the JPEG encoder; the photo is
 * saved. Reached as RemosaicModeTest's mode: a product variant whose configured start mode (pref_camera_module_key)
 * is "mtkremovepurpleegde", on the MediaTek product (Pong, camera/mode's factory).
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateMtkRemovePurpleEdgeModeTest {
    @BeforeClass
    public static void productStartingInTheMode() {
        System.setProperty("camera.product", "Pong");
        System.setProperty("camera.prop.com.taltato.camera.legacy.mode", "false");
        System.setProperty("camera.feature.pref_camera_module_key", "mtkremovepurpleegde");
    }

    @Test
    public void opensAndSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        assertTrue(ModeScreen.field(screen.module, "mSubMode") instanceof TemplateMtkRemovePurpleEdgeMode);

        screen.shutter();

        assertTrue(ModeScreen.runUntil(() -> screen.photoSize() == 4000));
        controller.pause().stop().destroy();
    }
}
