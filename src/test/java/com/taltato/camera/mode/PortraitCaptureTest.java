package com.taltato.camera.mode;

import static com.taltato.camera.mode.ModeScreen.runUntil;
import static com.taltato.camera.mode.ModeScreen.field;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.taltato.algolib.singlecambokeh.ShadowSingleCamBokehUtilV2;
import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Portrait mode (NcfPortraitMode on this product) as a user reaches it from the mode bar of CameraActivity: the
 * bokeh level slider reaches the single-camera bokeh engine's preview pass, and the shutter saves the photo.
 */
@RunWith(RobolectricTestRunner.class)
public class PortraitCaptureTest {
    /** A finger dragged along the slider by dx. */
    private static void drag(View slider, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = slider.getWidth() / 2f, y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void bokehSliderReachesTheEngineAndTheShutterSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        CameraActivity activity = screen.activity;
        Object module = screen.module;

        screen.choose("Portrait", NcfPortraitMode.class);
        NcfPortraitMode mode = (NcfPortraitMode) field(module, "mSubMode");
        // The preview frames go through the engine at the stored level.
        assertTrue(runUntil(() -> ShadowSingleCamBokehUtilV2.blurLevel() == (int) field(mode, "mPortraitLevel")));
        int before = ShadowSingleCamBokehUtilV2.blurLevel();

        screen.apertureButton().performClick();
        runUntil(() -> activity.findViewById(R.id.bokeh_slider_view).isShown());
        // Towards the wide aperture end: a stronger blur.
        drag(activity.findViewById(R.id.bokeh_slider_view), 15);
        // The drag's levels reach the mode one by one on its preview thread: the engine catches up with the latest.
        assertTrue(runUntil(() -> (int) field(mode, "mPortraitLevel") != before
                && ShadowSingleCamBokehUtilV2.blurLevel() == (int) field(mode, "mPortraitLevel")));
        int level = (int) field(mode, "mPortraitLevel");
        assertTrue(level > before);

        screen.shutter();
        assertTrue(runUntil(() -> screen.images() == 1));
        controller.pause().stop().destroy();
    }
}
