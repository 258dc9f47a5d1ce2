package com.taltato.camera.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.ui.uicontext.CameraUIContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Super macro (id 12) on a product with super macro (Pong, camera/mode's modes) whose device has the macro lens as its
 * second back camera (-Dcamera.macro=true): chosen in the more-modes grid of CameraActivity, it moves to that camera
 * and its shutter saves the full-size photo. (A class of its own: the night test runs on the device without that lens.)
 */
@RunWith(RobolectricTestRunner.class)
public class MacroModeTest {
    @BeforeClass
    public static void deviceWithMacroLens() {
        System.setProperty("camera.product", "Pong");
        System.setProperty("camera.prop.com.taltato.camera.legacy.mode", "false");
        System.setProperty("camera.macro", "true");
    }

    @Test
    public void macroMovesToTheMacroCameraAndSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        screen.choose("Macro", MacroMode.class);
        // The switch to the macro camera has settled once the screen takes a tap again.
        assertTrue(ModeScreen.runUntil(ModeScreen.proxy(screen.activity)::isIdle));
        CameraUIContext ui = (CameraUIContext) ModeScreen.field(ModeScreen.field(screen.activity, "mCameraScheduler"), "mCameraUI");
        assertEquals("2", ui.getSettingContext().getPreferenceValueFromKey("pref_camera_id_key"));

        screen.shutter();

        assertTrue(ModeScreen.runUntil(() -> screen.photoSize() == 4000));
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingMacroEndsItsPreviewThread() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        screen.choose("Macro", MacroMode.class);
        assertTrue(ModeScreen.runUntil(() -> previewThreads() == 1));

        screen.choose("Photo", AbstractModeImpl.class);

        assertTrue(ModeScreen.runUntil(() -> !(ModeScreen.field(screen.module, "mSubMode") instanceof MacroMode)));
        assertTrue(ModeScreen.runUntil(() -> previewThreads() == 0));
        controller.pause().stop().destroy();
    }

    private static long previewThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && "MarcoPreviewHandler".equals(t.getName())).count();
    }
}
