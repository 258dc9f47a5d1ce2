package com.taltato.camera.modeLegacyV2;

import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.adobe.xmp.XMPMeta;
import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.mode.ModeScreen;
import com.taltato.common.google.android.apps.photos.api.generate.XmpUtil;
import com.taltato.common.refocus.parser.GDepth;
import com.taltato.host.MediaStoreProvider;

import java.io.IOException;
import java.io.InputStream;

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

    /** The first saved photo once it is a refocus photo (its XMP says so); null before. */
    private XMPMeta savedDepthPhoto() {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) return null;
            try (InputStream in = app.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                return XmpUtil.extractXMPMeta(in.readAllBytes());
            }
        } catch (IOException e) {
            return null;
        }
    }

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
        assertTrue(runUntil(() -> savedDepthPhoto() != null));
        XMPMeta xmp = savedDepthPhoto();
        assertEquals("image/png", xmp.getPropertyString(GDepth.NS_GDEPTH, "Mime"));
        assertEquals(level, (int) xmp.getPropertyInteger(GDepth.NS_GFOCUS, "BlurAtInfinity"));
        controller.pause().stop().destroy();
    }
}
