package com.taltato.camera.mode;

import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taltato.camera.activity.CameraActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The plain photo mode (camera/mode PhotoMode, NCF off) on Tetris, a Qualcomm product: the offline library gives it
 * no multi-frame plan there, so the shutter takes the single frame that the HAL encodes, with no ISP tuning image.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoModeTest {
    @BeforeClass
    public static void withoutNcf() {
        System.setProperty("camera.prop.com.taltato.camera.ncf", "0");
    }

    @Test
    public void theShutterSavesTheEncodedPhotoInPlaceOfThePreviewPlaceholder() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        assertEquals(PhotoMode.class, field(screen.module, "mSubMode").getClass());
        screen.shutter();
        assertTrue(runUntil(() -> screen.photoSize() == 4000, 3000)); // the placeholder is the preview's 320 x 240
        controller.pause().stop().destroy();
    }
}
