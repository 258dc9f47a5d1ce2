package com.taltato.camera.mode;

import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.host.HostFrames;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Panorama mode (PanoramaModeV2 on this product) as a user reaches it from the more-modes grid of CameraActivity:
 * the sweep follows the frames that the camera stand-in gives while it is turned (by a share of the frame each
 * sensor frame, so a loaded host gives the same frames, only later).
 */
@RunWith(RobolectricTestRunner.class)
public class PanoramaCaptureTest {
    private final ModeScreen screen = new ModeScreen();

    private ActivityController<CameraActivity> openPanorama() throws Exception {
        ActivityController<CameraActivity> controller = screen.start();
        screen.choose("Panorama", PanoramaModeV2.class);
        // A user starts the sweep once the screen has settled and the panel is shown.
        UiEventProxy proxy = (UiEventProxy) field(field(screen.activity, "mCameraScheduler"), "mUiEventProxy");
        assertTrue(runUntil(() -> proxy.isIdle() && screen.activity.findViewById(R.id.pano_preview) != null));
        return controller;
    }

    private boolean shows(int text) {
        View v = ModeScreen.findText(screen.activity.getWindow().getDecorView(), screen.activity.getString(text));
        return v != null && v.isShown();
    }

    /** Length of the small panorama shown during the sweep (turned by the sensor orientation). */
    private int thumbnailLength() {
        ImageView preview = screen.activity.findViewById(R.id.pano_preview);
        if (!(preview.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        return Math.max(shown.getWidth(), shown.getHeight());
    }

    private void shutter() {
        screen.activity.findViewById(R.id.photo_shutter_button_photo).performClick();
    }

    /** Runs until the frames sent so far are through the panorama's preview and engine threads (a loaded host lags). */
    private void drained() throws InterruptedException {
        Object mode = field(screen.module, "mSubMode");
        for (String thread : new String[] {"mPanoramaPreview", "mPanoramaHandler"}) {
            boolean[] reached = new boolean[1];
            ((android.os.Handler) field(mode, thread)).post(() -> reached[0] = true);
            assertTrue(runUntil(() -> reached[0]));
        }
        runUntil(() -> false, 2); // the thumbnail they posted to the main looper
    }

    /** Runs until the camera has sent ten more frames, more than the app holds back. */
    private static void tenFrames() throws InterruptedException {
        long now = HostFrames.lastPreviewFrame();
        assertTrue(runUntil(() -> HostFrames.lastPreviewFrame() >= now + 10));
    }

    @Test
    public void sweepFollowsTheTurningCameraAndStopSavesTheStitchedImage() throws Exception {
        ActivityController<CameraActivity> controller = openPanorama();
        HostFrames.turn(0.03, 0);
        screen.shutter(); // the sweep starts once the shutter takes a tap
        assertTrue(runUntil(() -> thumbnailLength() > 0));
        int first = thumbnailLength();
        assertTrue("the panorama grows as the camera turns", runUntil(() -> thumbnailLength() > first * 2));

        HostFrames.turn(0, 0);
        // Frames taken while turning may still be on their way through a loaded host: rounds until one adds nothing.
        int held;
        int rounds = 0;
        do {
            held = thumbnailLength();
            tenFrames();
            drained();
        } while (held != thumbnailLength() && ++rounds < 5);
        assertEquals("held still, nothing is added", held, thumbnailLength());

        shutter();
        assertTrue(runUntil(() -> screen.saved() != null));
        BufferedImage image = screen.saved();
        // A frame is 1920 rows high; the sweep added far more than a frame's 320-column centre strip.
        assertEquals(1920, Math.min(image.getWidth(), image.getHeight()));
        assertTrue(Math.max(image.getWidth(), image.getHeight()) > 3 * 320);
        controller.pause().stop().destroy();
    }

    @Test
    public void tooFastWrongWayAndOffTheLineAreTold() throws Exception {
        ActivityController<CameraActivity> controller = openPanorama();
        HostFrames.turn(0.005, 0);
        screen.shutter();
        assertTrue(runUntil(() -> thumbnailLength() > 0));
        tenFrames();
        assertFalse(shows(R.string.panorama_move_slow));

        HostFrames.turn(0.1, 0);
        assertTrue("too fast", runUntil(() -> shows(R.string.panorama_move_slow)));

        HostFrames.turn(-0.03, 0);
        assertTrue("the wrong way", runUntil(() -> shows(R.string.panorama_arcsoft_warn_back)));

        // Tilted while sweeping: the guide asks to keep the line.
        assertFalse(shows(R.string.panorama_arcsoft_warn_up));
        HostFrames.turn(0.01, 0.01);
        assertTrue("off the line", runUntil(() -> shows(R.string.panorama_arcsoft_warn_up)));
        controller.pause().stop().destroy();
    }

    @Test
    public void switchedDirectionSweepsTheOtherWay() throws Exception {
        ActivityController<CameraActivity> controller = openPanorama();
        screen.activity.findViewById(R.id.pano_preview_layout).performClick();
        assertTrue(runUntil(() -> Integer.valueOf(1).equals(field(field(screen.module, "mSubMode"), "mDirection"))));

        HostFrames.turn(-0.03, 0);
        screen.shutter();
        assertTrue(runUntil(() -> thumbnailLength() > 0));
        int first = thumbnailLength();
        assertTrue(runUntil(() -> thumbnailLength() > first * 2));
        assertFalse(shows(R.string.panorama_arcsoft_warn_back));

        shutter();
        assertTrue(runUntil(() -> screen.saved() != null));
        controller.pause().stop().destroy();
    }
}
