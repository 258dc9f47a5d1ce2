package com.taltato.camera.modeLegacyV2;

import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.adobe.xmp.XMPMeta;
import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.mode.ModeScreen;
import com.taltato.common.refocus.parser.GDepth;
import com.taltato.host.MediaStoreProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Bokeh (id 10) of the legacy mode set on a device with a dual back camera (HostCameraManager's logical camera,
 * camera.dual), started by the camera intent with the sub-mode extra "bokeh": the level set on the bokeh slider
 * and the depth map found from the master and aux frames reach the saved photo's GDepth XMP.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyBokehCaptureTest {
    @BeforeClass
    public static void legacyDualCameraDevice() {
        System.setProperty("camera.prop.com.taltato.camera.legacy.mode", "true");
        System.setProperty("camera.dual", "true");
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shutterSavesADepthPhoto() throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        ModeScreen.grantPermissions(app);
        Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA").putExtra("android.intent.extras.CAMERA_SUB_MODE", "bokeh");
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup().visible();
        CameraActivity activity = controller.get();
        assertTrue(runUntil(() -> field(activity, "mGestureRecognizer") != null));
        Object module = field(field(activity, "mCameraScheduler"), "mModuleContext");
        assertTrue(runUntil(() -> field(module, "mSubMode") instanceof BokehMode));
        BokehMode mode = (BokehMode) field(module, "mSubMode");
        int before = (int) field(mode, "mBokehLevel");
        activity.findViewById(R.id.bokeh_aperture_btn).performClick();
        runUntil(() -> activity.findViewById(R.id.bokeh_slider_view).isShown());
        ModeScreen.drag(activity.findViewById(R.id.bokeh_slider_view), 15);
        assertTrue(runUntil(() -> (int) field(mode, "mBokehLevel") != before));
        int level = (int) field(mode, "mBokehLevel");

        assertTrue(runUntil(ModeScreen.proxy(activity)::isCaptureAccessible));
        activity.findViewById(R.id.photo_shutter_button_photo).performClick();

        // The depth photo: the depth map (a PNG) and the focus with the slider's blur level, in its XMP.
        assertTrue(runUntil(() -> ModeScreen.savedXmp(app) != null));
        XMPMeta xmp = ModeScreen.savedXmp(app);
        assertEquals("image/png", xmp.getPropertyString(GDepth.NS_GDEPTH, "Mime"));
        assertEquals(level, (int) xmp.getPropertyInteger(GDepth.NS_GFOCUS, "BlurAtInfinity"));
        controller.pause().stop().destroy();
    }
}
