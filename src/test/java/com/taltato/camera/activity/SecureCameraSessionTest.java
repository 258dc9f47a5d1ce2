/*
 * Drives a full lock-screen session of SecureCameraActivity against a fake MediaStore: one photo
 * exists before launch, a shot is taken, and the review intent sent by the thumbnail is inspected.
 * The shared ModeScreen helpers grant permissions, insert media, and poll the main looper through
 * runUntil until a condition holds. The session ends with an ACTION_USER_PRESENT broadcast sent
 * after the activity is stopped.
 */
package com.taltato.camera.activity;

import static com.taltato.camera.mode.ModeScreen.addPhoto;
import static com.taltato.camera.mode.ModeScreen.grantPermissions;
import static com.taltato.camera.mode.ModeScreen.proxy;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.taltato.camera.R;
import com.taltato.host.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The lock-screen camera sees only its own session: a photo taken before gets no thumbnail, and the session's
 * shot opens the gallery in secure mode with that photo's id alone. Unlocked behind the gallery, it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureCameraSessionTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void seesOnlyItsOwnSessionsPhotosAndEndsWhenTheUserUnlocks() throws Exception {
        grantPermissions(mApp);
        // The fake provider must be installed and its primary volume mounted before addPhoto
        // writes into it.
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        // Inserted before launch, so it belongs to no session; its id is compared against the
        // shot's below.
        Uri earlier = addPhoto(mApp, new ContentValues());
        PackageInfo photos = new PackageInfo(); // the device's gallery
        photos.packageName = "com.google.android.apps.photos";
        photos.applicationInfo = new ApplicationInfo();
        photos.applicationInfo.packageName = photos.packageName;
        // Marked installed in the shadow package manager so a lookup by this package name
        // succeeds.
        photos.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(mApp.getPackageManager()).installPackage(photos);

        Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE").setClassName(mApp, SecureCameraActivity.class.getName());
        // visible() attaches the window, which lets isShown on the views below become true.
        ActivityController<SecureCameraActivity> controller = Robolectric.buildActivity(SecureCameraActivity.class, intent).setup().visible();
        SecureCameraActivity secure = controller.get();
        View shutter = secure.findViewById(R.id.photo_shutter_button_photo);
        View thumbnail = secure.findViewById(R.id.thumbnailimg);
        ShadowActivity shadow = shadowOf(secure);
        assertTrue(runUntil(() -> shutter.isShown() && shutter.isEnabled()));
        assertTrue(runUntil(proxy(secure)::isCaptureAccessible));
        // Before any shot the session owns no photo, so a thumbnail tap starts nothing even though
        // an earlier photo exists.
        thumbnail.performClick();
        assertNull(shadow.peekNextStartedActivity());

        shutter.performClick();
        // The "|| true" keeps the click's return value out of the condition. Each poll taps the
        // thumbnail again, and only a recorded activity start ends the wait.
        assertTrue(runUntil(() -> thumbnail.isShown() && (thumbnail.performClick() || true) && shadow.peekNextStartedActivity() != null));
        // getNextStartedActivity, unlike the peek above, removes the start from the shadow's
        // queue.
        Intent review = shadow.getNextStartedActivity();
        assertEquals("com.android.camera.action.REVIEW", review.getAction());
        long shot = ContentUris.parseId(review.getData());
        assertTrue(shot != ContentUris.parseId(earlier));
        // The secure-mode extra lists exactly one id, the session's shot, leaving out the earlier
        // photo.
        assertArrayEquals(new long[] {shot}, review.getLongArrayExtra("com.google.android.apps.photos.api.secure_mode_ids"));

        // Pausing and stopping first puts the camera in the state it has behind the gallery when
        // the user unlocks.
        controller.pause().stop();
        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Idling delivers the broadcast, whose handling must finish the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(secure.isFinishing());
        controller.destroy();
    }
}
