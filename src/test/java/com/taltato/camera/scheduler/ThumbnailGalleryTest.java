package com.taltato.camera.scheduler;

import static com.taltato.camera.mode.ModeScreen.addPhoto;
import static com.taltato.camera.mode.ModeScreen.grantPermissions;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.taltato.camera.AlgoForegroundService;
import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.provider.ProcessingMediaManager;
import com.taltato.common.setting.CameraDeviceInfoManager;
import com.taltato.host.MediaStoreProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The thumbnail of the newest photo in the camera folder opens the gallery with the intent UiEventProxy builds. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailGalleryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Grants the permissions, puts a photo in the camera folder and starts the camera from the launcher. */
    private Uri prepareAPhoto() throws Exception {
        CameraDeviceInfoManager.injectInstance(ReflectionHelpers.callConstructor(CameraDeviceInfoManager.class));
        grantPermissions(app);
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, 1000L);
        return addPhoto(app, values);
    }

    /** Starts the camera, taps the thumbnail once it shows the photo; returns the started gallery. */
    private ShadowActivity.IntentForResult openThumbnail(ActivityController<CameraActivity> controller) throws Exception {
        CameraActivity activity = controller.get();
        View thumbnail = activity.findViewById(R.id.thumbnailimg);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(runUntil(() -> thumbnail.isShown()
                && (thumbnail.performClick() || true) && shadow.peekNextStartedActivity() != null));
        return shadow.getNextStartedActivityForResult();
    }

    /** The start of the app's algorithm foreground service among the services started so far, or null. */
    private Intent algoServiceStarted() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && AlgoForegroundService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private ActivityController<CameraActivity> launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return Robolectric.buildActivity(CameraActivity.class, launch).setup();
    }

    @Test
    public void thumbnailClickStartsTheGalleryReviewOfTheNewestPhoto() throws Exception {
        Uri photo = prepareAPhoto();
        ActivityController<CameraActivity> controller = launch();
        ShadowActivity.IntentForResult started = openThumbnail(controller);
        assertEquals(601, started.requestCode);
        assertEquals("com.android.camera.action.REVIEW", started.intent.getAction());
        assertEquals(photo, started.intent.getData());
        assertEquals("image/jpeg", started.intent.getType());
        assertTrue(started.intent.getBooleanExtra("action_from_camera", false));
        assertTrue((started.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(algoServiceStarted());
        controller.pause().stop().destroy();
    }

    /** A photo still in post-processing: the gallery gets its processing uri, the algorithm service keeps the
     *  process in the foreground while the gallery shows, and the camera stops it when it comes back. */
    @Test
    public void aStillProcessingPhotoStartsTheForegroundServiceWhichStopsOnResume() throws Exception {
        Uri photo = prepareAPhoto();
        long id = ContentUris.parseId(photo);
        Uri processing = Uri.parse("content://" + app.getString(R.string.provider_authority) + "/processing/" + id);
        app.getContentResolver().insert(processing, new ContentValues());
        ActivityController<CameraActivity> controller = launch();

        ShadowActivity.IntentForResult started = openThumbnail(controller);
        assertEquals(processing, started.intent.getParcelableExtra("processing_uri_intent_extra", Uri.class));
        Intent service = algoServiceStarted();
        assertEquals(AlgoForegroundService.class.getName(), service.getComponent().getClassName());

        controller.pause().stop();
        // the device reports the started service as running in the foreground
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = service.getComponent();
        running.foreground = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        controller.restart().start().resume();
        assertEquals(service.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        controller.pause().stop().destroy();
        ProcessingMediaManager.getInstance().remove(id); // the process's list outlives this test
    }
}
