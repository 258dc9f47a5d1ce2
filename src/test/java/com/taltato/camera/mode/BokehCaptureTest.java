package com.taltato.camera.mode;

import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.arcsoft.imagepp.ShadowJniBridge;
import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.host.HostServices;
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
 * Bokeh mode (NcfBokehMode on this product) on a device with a dual back camera (HostCameraManager's logical
 * camera, camera.dual), started as a caller asks for it: the camera intent with the sub-mode extra "bokeh" (the
 * shortcut widget's back portrait). The slider's level reaches the preview engine, and the shutter's master burst
 * and aux frame go through the NCF bokeh engine and node to the vendor camera service, whose photo is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class BokehCaptureTest {
    @BeforeClass
    public static void dualCamera() {
        System.setProperty("camera.dual", "true");
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** The longer side (EXIF) of the first saved photo; 0 while there is none. */
    private int savedPhotoSize() {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) return 0;
            try (InputStream in = app.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                ExifInterface exif = new ExifInterface(in);
                return Math.max(exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0), exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
            }
        } catch (IOException e) {
            return 0;
        }
    }

    @Test
    public void sliderReachesTheEngineAndTheShutterSaves() throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        HostServices.bindManifestServices(app);
        Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA").putExtra("android.intent.extras.CAMERA_SUB_MODE", "bokeh");
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup().visible();
        CameraActivity activity = controller.get();
        assertTrue(runUntil(() -> field(activity, "mGestureRecognizer") != null));
        Object module = field(field(activity, "mCameraScheduler"), "mModuleContext");
        assertTrue(runUntil(() -> field(module, "mSubMode") instanceof NcfBokehMode));
        NcfBokehMode mode = (NcfBokehMode) field(module, "mSubMode");
        // The preview pairs go through the engine at the stored level.
        assertTrue(runUntil(() -> ShadowJniBridge.blurLevel() == (int) field(mode, "mBokehLevel")));
        int before = ShadowJniBridge.blurLevel();

        activity.findViewById(R.id.bokeh_aperture_btn).performClick();
        runUntil(() -> activity.findViewById(R.id.bokeh_slider_view).isShown());
        ModeScreen.drag(activity.findViewById(R.id.bokeh_slider_view), 15);
        assertTrue(runUntil(() -> (int) field(mode, "mBokehLevel") != before));
        int level = (int) field(mode, "mBokehLevel");
        assertTrue(runUntil(() -> ShadowJniBridge.blurLevel() == level));

        activity.findViewById(R.id.photo_shutter_button_photo).performClick();
        // The full-size photo that the vendor camera service made (a preview-sized placeholder comes first).
        assertTrue(runUntil(() -> savedPhotoSize() == 4000));
        controller.pause().stop().destroy();
    }
}
