package com.taltato.camera.mode;

import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.arcsoft.imagepp.ShadowJniBridge;
import com.taltato.camera.activity.CameraActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Bokeh mode (NcfBokehMode on this product) on a device with a dual back camera (HostCameraManager's logical
 * camera, camera.dual), started as a caller asks for it: the camera intent with the sub-mode extra "bokeh" (the
 * shortcut widget's back portrait). The slider's level reaches the preview engine, and the shutter's master burst
 * and aux frame go through the NCF bokeh engine and node to the vendor camera service, whose photo is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class BokehCaptureTest {
    @BeforeClass
    public static void dualCamera() {
        System.setProperty("camera.dual", "true");
    }

    @Test
    public void sliderReachesTheEngineAndTheShutterSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA").putExtra("android.intent.extras.CAMERA_SUB_MODE", "bokeh");
        ActivityController<CameraActivity> controller = screen.start(intent);
        Object module = screen.module;
        assertTrue(runUntil(() -> field(module, "mSubMode") instanceof NcfBokehMode));
        NcfBokehMode mode = (NcfBokehMode) field(module, "mSubMode");
        // The preview pairs go through the engine at the stored level.
        assertTrue(runUntil(() -> ShadowJniBridge.blurLevel() == (int) field(mode, "mBokehLevel")));
        screen.slideBokeh(mode);

        screen.shutter();
        // The full-size photo that the vendor camera service made (a preview-sized placeholder comes first).
        assertTrue(runUntil(() -> screen.photoSize() == 4000));
        controller.pause().stop().destroy();
    }
}
