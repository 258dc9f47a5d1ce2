/*
 * Sends real capture intents through the manifest to CameraActivity and walks each through the
 * in-app flow. Each test waits for the shutter or record button to be ready, taps it, waits for
 * the review controls, then taps done, retake, play or cancel. Every wait goes through runUntil,
 * which advances the main looper until the condition holds or returns false. Every outcome is read
 * from the activity's shadow: result code, result intent and started activities. setUp injects a
 * new device-info manager and installs a fake MediaStore with a mounted primary volume before any
 * launch.
 */
package com.taltato.camera.activity;

import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.grantPermissions;
import static com.taltato.camera.mode.ModeScreen.proxy;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.taltato.camera.R;
import com.taltato.cameracore.context.module.submode.SubModeInterface;
import com.taltato.common.setting.CameraDeviceInfoManager;
import com.taltato.host.MediaStoreProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Another app's capture request (ACTION_IMAGE_CAPTURE, ACTION_VIDEO_CAPTURE), as the manifest resolves it: shoot,
 * review, and return the photo or clip to the caller (in the file it named, or as inline data), or cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A CameraDeviceInfoManager is built through its constructor by reflection, which reaches
        // it even if it is not public, and injected before each test.
        CameraDeviceInfoManager.injectInstance(ReflectionHelpers.callConstructor(CameraDeviceInfoManager.class));
        grantPermissions(app);
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
    }

    /**
     * Asserts that the manifest maps the intent to CameraActivity. It then runs the activity
     * through create, start, resume and visible so its views can be shown.
     */
    private ActivityController<CameraActivity> launch(Intent intent) {
        assertEquals(CameraActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(CameraActivity.class, intent).setup();
    }

    /** Shoots once the camera is ready and waits for the review screen. */
    private static void shootAndReview(CameraActivity activity) throws InterruptedException {
        View shutter = activity.findViewById(R.id.photo_shutter_button_photo);
        // runUntil returns false when it gives up, so wrapping it in assertTrue turns a camera
        // that never gets ready into a test failure.
        assertTrue(runUntil(() -> shutter.isShown() && shutter.isEnabled()));
        // A shown, enabled shutter is not enough: the UiEventProxy must also accept capture before
        // the click counts.
        assertTrue(runUntil(proxy(activity)::isCaptureAccessible));
        shutter.performClick();
        // The review buttons may not exist until the review screen is inflated, so findViewById is
        // null-checked before isShown.
        assertTrue(runUntil(() -> activity.findViewById(R.id.btn_done) != null && activity.findViewById(R.id.btn_done).isShown()));
        assertTrue(activity.findViewById(R.id.btn_retake).isShown());
        assertTrue(activity.findViewById(R.id.btn_cancel).isShown());
    }

    @Test
    public void doneWritesThePhotoToTheCallersFileAndReturnsOk() throws Exception {
        // The caller's output file lives in the app's cache directory and is passed as a file Uri
        // in EXTRA_OUTPUT.
        File out = new File(app.getCacheDir(), "shot.jpg");
        // setPackage keeps resolution inside this app, so launch tests this manifest's filter.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setPackage(app.getPackageName())
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        ActivityController<CameraActivity> controller = launch(intent);
        CameraActivity activity = controller.get();
        shootAndReview(activity);
        activity.findViewById(R.id.btn_done).performClick();
        // Done finishes later than the click, so the test polls for isFinishing instead of
        // checking once.
        assertTrue(runUntil(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A non-null decode shows the bytes written to the caller's file form a decodable image.
        Bitmap photo = BitmapFactory.decodeFile(out.getPath());
        assertNotNull(photo);
        controller.pause().stop().destroy();
    }

    /** No file named: retake drops the first shot, done returns the second as a small bitmap in the result. */
    @Test
    public void retakeThenDoneReturnsTheBitmapInline() throws Exception {
        ActivityController<CameraActivity> controller =
                launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setPackage(app.getPackageName()));
        CameraActivity activity = controller.get();
        shootAndReview(activity);
        // Retake must hide the review controls and leave the activity running, ready for a second
        // shot.
        activity.findViewById(R.id.btn_retake).performClick();
        assertTrue(runUntil(() -> !activity.findViewById(R.id.btn_done).isShown()));
        assertFalse(activity.isFinishing());
        shootAndReview(activity);
        activity.findViewById(R.id.btn_done).performClick();
        assertTrue(runUntil(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Without EXTRA_OUTPUT the photo comes back as a Bitmap under the "data" extra, read with
        // the typed getParcelableExtra.
        Bitmap data = shadowOf(activity).getResultIntent().getParcelableExtra("data", Bitmap.class);
        assertNotNull(data);
        // A width times height above zero rules out an empty bitmap.
        assertTrue(data.getWidth() * data.getHeight() > 0);
        controller.pause().stop().destroy();
    }

    /** The record button acts once UiEventProxy and the mode take it (a stop: after the mode's shortest clip). */
    private static boolean recordTakesATap(CameraActivity activity) {
        // Reads the current sub-mode through three private fields, from the activity's scheduler
        // through its module context. It can be null, which the check below covers.
        SubModeInterface mode = (SubModeInterface) field(field(field(activity, "mCameraScheduler"), "mModuleContext"), "mSubMode");
        // Both gates must pass: the UI proxy accepts capture and the sub-mode's video shutter is
        // accessible.
        return proxy(activity).isCaptureAccessible() && mode != null && mode.isVideoShutterAccessible();
    }

    /** Records a clip once the camera is ready and waits for its review. */
    private static void recordAndReview(CameraActivity activity) throws InterruptedException {
        View record = activity.findViewById(R.id.video_start_btn);
        assertTrue(runUntil(() -> record.isShown() && record.isEnabled()));
        // The same gate is polled before the start tap and again before the stop tap, since a stop
        // is only taken after the mode's shortest clip.
        assertTrue(runUntil(() -> recordTakesATap(activity)));
        record.performClick();
        // The recording time text being shown is the sign that recording started.
        assertTrue(runUntil(() -> activity.findViewById(R.id.recording_time_text) != null
                && activity.findViewById(R.id.recording_time_text).isShown()));
        assertTrue(runUntil(() -> recordTakesATap(activity)));
        record.performClick();
        // The play button on the review screen marks that recording stopped, and done must be
        // shown beside it.
        assertTrue(runUntil(() -> activity.findViewById(R.id.btn_play) != null && activity.findViewById(R.id.btn_play).isShown()));
        assertTrue(activity.findViewById(R.id.btn_done).isShown());
    }

    /** A recorded clip is reviewed: play opens it in the video player, done returns its uri. */
    @Test
    public void videoCaptureRecordsReviewsPlaysAndReturnsTheClip() throws Exception {
        ActivityController<CameraActivity> controller =
                launch(new Intent(MediaStore.ACTION_VIDEO_CAPTURE).setPackage(app.getPackageName()));
        CameraActivity activity = controller.get();
        recordAndReview(activity);

        activity.findViewById(R.id.btn_play).performClick();
        // Play starts a viewer rather than returning, so the clip's uri is taken from that
        // ACTION_VIEW intent and checked later against the result.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        Uri clip = player.getData();
        assertEquals("video/mp4", player.getType());
        activity.findViewById(R.id.btn_done).performClick();
        assertTrue(runUntil(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // With no EXTRA_OUTPUT, done returns the same uri that play opened.
        assertEquals(clip, shadowOf(activity).getResultIntent().getData());
        controller.pause().stop().destroy();
    }

    /** The caller named a file: the clip is copied into it and done returns that file's uri. */
    @Test
    public void videoCaptureCopiesTheClipToTheCallersFile() throws Exception {
        Uri out = Uri.fromFile(new File(app.getCacheDir(), "clip.mp4"));
        ActivityController<CameraActivity> controller = launch(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .setPackage(app.getPackageName()).putExtra(MediaStore.EXTRA_OUTPUT, out));
        CameraActivity activity = controller.get();
        recordAndReview(activity);
        activity.findViewById(R.id.btn_done).performClick();
        assertTrue(runUntil(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // With EXTRA_OUTPUT the result carries the caller's own uri back.
        assertEquals(out, shadowOf(activity).getResultIntent().getData());
        byte[] clip = Files.readAllBytes(new File(out.getPath()).toPath());
        // Bytes 4 to 7 of an MP4 file hold the type of its first box, "ftyp", so this checks that
        // a real clip, not an empty file, was copied.
        assertEquals("ftyp", new String(clip, 4, 4, StandardCharsets.US_ASCII));
        controller.pause().stop().destroy();
    }

    @Test
    public void cancelReturnsCanceled() throws Exception {
        ActivityController<CameraActivity> controller =
                launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setPackage(app.getPackageName()));
        CameraActivity activity = controller.get();
        // A cancel button separate from the review screen's btn_cancel, shown before any shot is
        // taken.
        View cancel = activity.findViewById(R.id.btn_cancel_third);
        assertTrue(runUntil(cancel::isShown));
        cancel.performClick();
        // Cancel finishes during the click itself, so isFinishing is asserted without polling.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        controller.pause().stop().destroy();
    }
}
