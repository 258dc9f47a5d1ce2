package com.taltato.camera.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.host.HostServices;
import com.taltato.host.MediaStoreProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/** Taking photos in photo mode, through the launcher activity of the manifest, on the host's camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private ActivityController<CameraActivity> launch() throws Exception {
        HostServices.bindManifestServices(app);
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        Field started = CameraActivity.class.getDeclaredField("mGestureRecognizer");
        started.setAccessible(true);
        // The first preview frame ends the start: the scheduler's listener registers the gesture recognizer.
        assertTrue(runUntil(() -> {
            try {
                return started.get(controller.get()) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        return controller;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private int images() {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    @Test
    public void fullStorageShowsTheStorageTipAndTheShutterSavesNothing() throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        // 40 MB left: below the 150 MB the storage keeps free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10000, 10000);
        ActivityController<CameraActivity> controller = launch();
        CameraActivity activity = controller.get();
        String tip = activity.getString(R.string.toast_storage_unavailable);
        assertTrue(runUntil(() -> shows(activity.getWindow().getDecorView(), tip)));

        activity.findViewById(R.id.photo_shutter_button_photo).performClick();
        runUntil(() -> false);
        assertTrue(shows(activity.getWindow().getDecorView(), tip));
        assertEquals(0, images());
        controller.pause().stop().destroy();
    }
}
