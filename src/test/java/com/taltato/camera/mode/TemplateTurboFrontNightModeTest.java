package com.taltato.camera.mode;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.hardware.camera2.CameraDevice;
import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Front turbo night (id 21): TemplateTurboNightModeTest's path on the front camera (the front library's merge).
 * The product variant starts in "turbonightfront"; the user turns to the front camera, where the mode stays.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateTurboFrontNightModeTest {
    @BeforeClass
    public static void productStartingInTheMode() {
        System.setProperty("camera.feature.pref_camera_module_key", "turbonightfront");
    }

    @Test
    public void mergesTheFrontBurstAndSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        assertTrue(ModeScreen.runUntil(ModeScreen.proxy(screen.activity)::isIdle));
        screen.activity.findViewById(R.id.switch_camera_facing).performClick();
        assertTrue(ModeScreen.runUntil(() -> ModeScreen.field(screen.module, "mCameraDevice") != null
                && "1".equals(((CameraDevice) ModeScreen.field(screen.module, "mCameraDevice")).getId())
                && ModeScreen.field(screen.module, "mSubMode") instanceof TemplateTurboFrontNightMode && screen.previewing()));

        screen.shutter();

        assertTrue(ModeScreen.runUntil(() -> screen.photoSize() == 4000, 3000));
        int centre = screen.photoCentre(); // the merged frame developed (see TemplateTurboNightModeTest)
        assertTrue(Color.red(centre) > 16 && Math.abs(Color.red(centre) - Color.blue(centre)) < 8);
        controller.pause().stop().destroy();
    }
}
