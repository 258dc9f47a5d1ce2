package com.taltato.camera.pipeline.ncf;

import static com.taltato.camera.mode.ModeScreen.runUntil;
import static com.taltato.camera.mode.ModeScreen.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.mode.NcfPhotoMode;
import com.taltato.common.utils.ProductConfig;
import com.taltato.host.HostServices;
import com.taltato.host.MediaStoreProvider;
import com.taltato.sdk.onlineconfig.ConfigGrabber;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The NCF capture on the MediaTek product (Pong, whose configuration makes ProductConfig.isMTK true), with the
 * NCF switch turned on by the remote config (ncf_switch) and the product's own sub-mode set: the shutter of the
 * launcher activity's photo mode runs the MTK capture engine to the vendor camera service and the photo is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class MtkNcfCaptureTest {
    @BeforeClass
    public static void mediatekDevice() {
        System.setProperty("camera.product", "Pong");
        System.setProperty("camera.prop.com.taltato.camera.legacy.mode", "false");
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** The longer side (EXIF) of the first saved photo; 0 while there is none. */
    private int savedPhotoSize() {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) return 0;
            try (InputStream in = app.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                ExifInterface exif = new ExifInterface(in);
                return Math.max(exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0),
                        exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
            }
        } catch (IOException e) {
            return 0;
        }
    }

    @Test
    public void shutterRunsTheMtkEngineAndSaves() throws Exception {
        ConfigGrabber.serve("ntcamera_remote_config", new JSONArray("[{\"ncf_switch\":1}]"));
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        HostServices.bindManifestServices(app);
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup().visible();
        CameraActivity activity = controller.get();
        assertTrue(runUntil(() -> field(activity, "mGestureRecognizer") != null));
        assertTrue(ProductConfig.isMTK);
        Object module = field(field(activity, "mCameraScheduler"), "mModuleContext");
        assertEquals(NcfPhotoMode.class, field(module, "mSubMode").getClass());

        activity.findViewById(R.id.photo_shutter_button_photo).performClick();

        // The full-size photo that the vendor camera service made from the burst.
        assertTrue(runUntil(() -> savedPhotoSize() == 4000));
        controller.pause().stop().destroy();
    }
}
