package com.taltato.camera.modeLegacyV2;

import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.mode.ModeScreen;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.host.HostFrames;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * HDR panorama (id 6, the legacy PanoHDRMode) on Pong: a user picks Panorama in the more-modes grid, turns the
 * night switch on beside the shutter and sweeps the camera (turned by a share of the frame each sensor frame);
 * the mode takes a bracketed still each time the guide reaches its target and saves them stitched.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyPanoHdrTest {
    private final ModeScreen screen = new ModeScreen();

    @BeforeClass
    public static void pong() {
        System.setProperty("camera.product", "Pong");
        System.setProperty("camera.prop.com.taltato.camera.legacy.mode", "true");
    }

    private ActivityController<CameraActivity> sweep() throws Exception {
        ActivityController<CameraActivity> controller = screen.start();
        screen.choose("Panorama", PanoramaMode.class);
        UiEventProxy proxy = (UiEventProxy) field(field(screen.activity, "mCameraScheduler"), "mUiEventProxy");
        View night = screen.activity.findViewById(R.id.pano_super_night_switch);
        assertTrue("the switch shows once the grid has closed", runUntil(() -> proxy.isIdle() && night.isShown()));
        night.performClick();
        assertTrue(runUntil(() -> field(screen.module, "mSubMode") instanceof PanoHDRMode && proxy.isIdle()));
        HostFrames.turn(0.01, 0);
        shutter();
        frames(125);
        return controller;
    }

    private void shutter() {
        screen.activity.findViewById(R.id.photo_shutter_button_photo).performClick();
    }

    /** Runs until the camera has sent count more frames (counted from its next one: the last number may be an earlier test's). */
    private static void frames(int count) throws InterruptedException {
        long before = HostFrames.lastPreviewFrame();
        assertTrue(runUntil(() -> HostFrames.lastPreviewFrame() != before));
        long start = HostFrames.lastPreviewFrame();
        assertTrue(runUntil(() -> HostFrames.lastPreviewFrame() >= start + count));
    }

    @Test
    public void sweepSavesTheStitchedStills() throws Exception {
        ActivityController<CameraActivity> controller = sweep();
        // A press while a still is being taken is refused (PanoHDRMode.onShutterButtonClick): the user holds still.
        HostFrames.turn(0, 0);
        assertTrue(runUntil(() -> !(Boolean) field(field(screen.module, "mSubMode"), "mRequestTakePicture")));
        shutter();
        assertTrue(runUntil(() -> screen.saved() != null));
        BufferedImage image = screen.saved();
        // Stills of 2560x1920, one each half frame of the sweep (about a frame and a quarter), side by side.
        assertEquals(1920, image.getHeight());
        assertTrue(image.getWidth() + " wide", image.getWidth() > 3200);
        controller.pause().stop().destroy();
    }

    @Test
    public void turningBackEndsTheSweepAndSaves() throws Exception {
        ActivityController<CameraActivity> controller = sweep();
        HostFrames.turn(-0.03, 0);
        assertTrue("saved without a second press", runUntil(() -> screen.saved() != null));
        controller.pause().stop().destroy();
    }
}
