package com.taltato.camera.modeLegacyV2;

import static com.taltato.camera.mode.ModeScreen.runUntil;
import static com.taltato.camera.mode.ModeScreen.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.mode.ModeScreen;
import com.taltato.host.HostFrames;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The legacy mode set (com.taltato.camera.legacy.mode=true, set for the device by com.taltato.host.DevicePropertiesPlugin
 * before the application starts): the launcher activity starts on modeLegacyV2's photo mode, its shutter saves a
 * photo, the document scanner outlines a page, and the mode bar switches to the legacy video mode.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyModesTest {
    @BeforeClass
    public static void legacyDevice() {
        System.setProperty("camera.prop.com.taltato.camera.legacy.mode", "true");
    }

    private final ModeScreen screen = new ModeScreen();

    private ActivityController<CameraActivity> start() throws Exception {
        return screen.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    @Test
    public void startsOnTheLegacyPhotoModeAndItsShutterSavesAPhoto() throws Exception {
        ActivityController<CameraActivity> controller = start();
        assertEquals(PhotoMode.class, field(screen.module, "mSubMode").getClass());

        screen.shutter();

        assertTrue(runUntil(() -> screen.photoSize() == 4000));
        controller.pause().stop().destroy();
    }

    @Test
    public void theModeBarSwitchesAmongTheLegacyModes() throws Exception {
        ActivityController<CameraActivity> controller = start();
        // Each tap waits until the screen has settled, as the bar refuses a change while it is busy.
        screen.choose("Video", CameraVideoMode.class);
        screen.choose("Photo", PhotoMode.class);
        controller.pause().stop().destroy();
    }

    @Test
    public void theDocumentScannerOutlinesAPageOnceTheDocumentButtonIsOn() throws Exception {
        ActivityController<CameraActivity> controller = start();
        ModeScreen.showPage();
        View button = screen.activity.findViewById(R.id.asd_result_btn);
        assertTrue(runUntil(button::isShown)); // the scene detection shows the document button
        assertTrue(runUntil(ModeScreen.proxy(screen.activity)::isIdle));
        button.performClick();
        // The scanner's quad of the page reaches the outline.
        View outline = screen.activity.findViewById(R.id.doc_scanner_view);
        assertTrue(runUntil(() -> ((java.util.List<?>) field(outline, "mPointDataList")).size() == 4));
        HostFrames.show(null, 0, 0);
        controller.pause().stop().destroy();
    }
}
