package com.taltato.camera.mode;

import static org.junit.Assert.assertEquals;

import com.taltato.camera.activity.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Switching modes on CameraActivity's mode bar closes one mode and opens the next on the session it asks for. */
@RunWith(RobolectricTestRunner.class)
public class ModeSwitchTest {
    @Test
    public void eachModeOpensOnItsOwnSessionKind() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        assertEquals("36874", ModeScreen.lastSessionType());
        screen.choose("Pro", CameraManualMode.class);
        assertEquals("36869", ModeScreen.lastSessionType());
        // Slow motion asks for a constrained high-speed session.
        screen.choose("Slow motion", CameraSlowMotionMode.class);
        assertEquals("1", ModeScreen.lastSessionType());
        screen.choose("Photo", NcfPhotoMode.class);
        assertEquals("36874", ModeScreen.lastSessionType());
        controller.pause().stop().destroy();
    }
}
