package com.taltato.camera.modeLegacyV2;

import static com.taltato.camera.mode.ModeScreen.runUntil;
import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.findText;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.cameracore.context.module.interact.ModuleInterStatusInterface;
import com.taltato.host.HostServices;
import com.taltato.host.MediaStoreProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The legacy mode set (com.taltato.camera.legacy.mode=true, set for the device by com.taltato.host.DevicePropertiesPlugin
 * before the application starts): the launcher activity starts on modeLegacyV2's photo mode, its shutter saves a
 * photo, and the mode bar switches to the legacy video mode.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyModesTest {
    @BeforeClass
    public static void legacyDevice() {
        System.setProperty("camera.prop.com.taltato.camera.legacy.mode", "true");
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

    private ActivityController<CameraActivity> start() throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        HostServices.bindManifestServices(app);
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup().visible();
        // The first preview frame ends the start: the scheduler registers the gesture recognizer.
        assertTrue(runUntil(() -> field(controller.get(), "mGestureRecognizer") != null));
        return controller;
    }

    private static Object subMode(CameraActivity activity) {
        return field(field(field(activity, "mCameraScheduler"), "mModuleContext"), "mSubMode");
    }

    @Test
    public void startsOnTheLegacyPhotoModeAndItsShutterSavesAPhoto() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        assertEquals(PhotoMode.class, subMode(activity).getClass());

        activity.findViewById(R.id.photo_shutter_button_photo).performClick();

        assertTrue(runUntil(() -> savedPhotoSize() == 4000));
        controller.pause().stop().destroy();
    }

    @Test
    public void theModeBarSwitchesAmongTheLegacyModes() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();

        ModuleInterStatusInterface status = (ModuleInterStatusInterface)
                field(field(field(activity, "mCameraScheduler"), "mModuleContext"), "mModuleInterStatusInterface");
        findText(activity.findViewById(R.id.bottom_horizon_scroll_view), "Video").performClick();
        // The bar takes the next tap once the new mode's preview runs.
        assertTrue(runUntil(() -> subMode(activity) instanceof CameraVideoMode && status.isIdle()));

        findText(activity.findViewById(R.id.bottom_horizon_scroll_view), "Photo").performClick();
        assertTrue(runUntil(() -> subMode(activity) instanceof PhotoMode));
        controller.pause().stop().destroy();
    }
}
