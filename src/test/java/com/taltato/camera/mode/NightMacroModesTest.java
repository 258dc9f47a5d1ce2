package com.taltato.camera.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taltato.camera.activity.CameraActivity;
import com.taltato.common.utils.ProductConfig;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Night (id 4) on the MediaTek product (Pong with its legacy sub-mode set off, so camera/mode's modes run), reached
 * from the mode bar of CameraActivity: the multi-frame night capture saves its merged photo in the place of its processing one.
 */
@RunWith(RobolectricTestRunner.class)
public class NightMacroModesTest {
    @BeforeClass
    public static void mediatekDevice() {
        System.setProperty("camera.product", "Pong");
        System.setProperty("camera.prop.com.taltato.camera.legacy.mode", "false");
    }

    @Test
    public void nightSavesTheMergedPhotoInPlaceOfItsProcessingOne() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        assertTrue(ProductConfig.isMTK);
        screen.choose("Night", NightLiteMode.class);

        screen.shutter();

        // The merged photo takes the place of the preview shot that stood for it while the frames were processed.
        assertTrue(ModeScreen.runUntil(() -> screen.photoSize() == 4000));
        assertEquals(1, screen.images());
        controller.pause().stop().destroy();
    }
}
