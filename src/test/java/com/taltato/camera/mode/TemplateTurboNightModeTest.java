package com.taltato.camera.mode;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import com.taltato.camera.activity.CameraActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Turbo night (id 20): the shutter's RAW burst is merged into one P010 frame, which the offline processor develops
 * into the saved JPEG. Reached as RemosaicModeTest's mode: a product variant whose configured start mode
 * (pref_camera_module_key) is "turbonight", on Tetris.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateTurboNightModeTest {
    @BeforeClass
    public static void productStartingInTheMode() {
        System.setProperty("camera.feature.pref_camera_module_key", "turbonight");
    }

    @Test
    public void mergesTheBurstAndSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        assertTrue(ModeScreen.field(screen.module, "mSubMode") instanceof TemplateTurboNightMode);

        screen.shutter();

        assertTrue(ModeScreen.runUntil(() -> screen.photoSize() == 4000, 3000));
        // The merged frame, developed: the grey scene. Had the merge failed, the single-frame fallback (BAYToYUV)
        // would leave the offline output unwritten: a black and green photo.
        int centre = screen.photoCentre();
        assertTrue(Color.red(centre) > 16 && Math.abs(Color.red(centre) - Color.blue(centre)) < 8);
        controller.pause().stop().destroy();
    }
}
