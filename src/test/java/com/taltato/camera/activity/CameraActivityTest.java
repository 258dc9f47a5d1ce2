/*
 * Robolectric tests that start CameraActivity and check what the start leaves behind: the camera
 * device opened, the video snapshot reader released on stop, the broadcast receivers registered as
 * not exported, and the permission-denied paths. Tests that need a camera first call
 * ModeScreen.grantPermissions; the rest launch without it and stay at the permission request. Each
 * test ends with the pause, stop and destroy lifecycle steps, and asynchronous conditions are
 * awaited through ModeScreen.runUntil.
 */
package com.taltato.camera.activity;

import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraDevice;
import android.os.Looper;
import com.taltato.camera.mode.ModeScreen;
import com.taltato.common.setting.CameraDeviceInfoManager;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The start of the app through the launcher activity of the manifest, on the host's camera device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app caches the device's camera list per process; the test's process starts without one. */
    @Before
    public void startWithoutACachedCameraList() {
        CameraDeviceInfoManager.injectInstance(ReflectionHelpers.callConstructor(CameraDeviceInfoManager.class));
    }

    private ActivityController<CameraActivity> launch() throws Exception {
        // The launcher intent is limited to the app's package, and the assertion fails when the
        // manifest's launcher entry resolves to another class; the same intent is then handed to
        // the activity, so it starts exactly as a launcher tap would.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(CameraActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // setup() drives create, start and resume in one call.
        return Robolectric.buildActivity(CameraActivity.class, intent).setup();
    }

    @Test
    public void startReachesTheFirstPreviewFrameWithTheBackCameraOpen() throws Exception {
        ModeScreen.grantPermissions(app);
        ActivityController<CameraActivity> controller = launch();
        CameraActivity activity = controller.get();
        // The first preview frame ends the start: the scheduler's listener registers the gesture recognizer.
        assertTrue(runUntil(() -> activity.mGestureRecognizer != null));
        // ShadowCameraManager keeps the last opened device in a static field, read here by
        // reflection.
        CameraDevice device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        // Id "0" is the device the test name calls the back camera.
        assertEquals("0", device.getId());
        controller.pause().stop().destroy();
    }

    @Test
    public void stopReleasesTheVideoSnapshotImageReader() throws Exception {
        ModeScreen.grantPermissions(app);
        // Started with the video camera action rather than through launch(), so no manifest
        // resolution check runs here.
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class, new Intent("android.media.action.VIDEO_CAMERA")).setup();
        CameraActivity activity = controller.get();
        assertTrue(runUntil(() -> activity.mGestureRecognizer != null));
        // The reader manager is held through the scheduler's module context; it is kept in a local
        // so it can still be checked after stop.
        Object readers = field(field(activity.mCameraScheduler, "mModuleContext"), "mImageReaderManager");
        assertTrue(runUntil(() -> field(readers, "mVideoSnapShotImageReader") != null));
        // Only pause and stop run here, so the release seen below comes from stop rather than
        // destroy.
        controller.pause().stop();
        assertTrue(runUntil(() -> field(readers, "mVideoSnapShotImageReader") == null));
        controller.destroy();
    }

    @Test
    public void theBackTouchAndHeadsetReceiversTakeNoOtherAppsBroadcasts() throws Exception {
        ModeScreen.grantPermissions(app);
        ActivityController<CameraActivity> controller = launch();
        int found = 0;
        // Counts every registered receiver whose filter has either action; exactly two must match.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction("com.camera.bk.function")
                    || w.intentFilter.hasAction(CameraActivity.ACTION_BLUETOOTH_CLOSE_CAMERA)) {
                found++;
                // The mask keeps only the two export bits, so a receiver registered as exported,
                // or with neither flag, fails.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & (Context.RECEIVER_EXPORTED | Context.RECEIVER_NOT_EXPORTED));
            }
        }
        assertEquals(2, found);
        controller.pause().stop().destroy();
    }

    @Test
    public void deniedPermissionsShowTheGoToSettingsDialogAndOpenNoCamera() throws Exception {
        // No permissions are granted, so the start ends at the permission request.
        ActivityController<CameraActivity> controller = launch();
        CameraActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));

        // Every requested permission is answered as denied, with one result per requested name.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // Idling the main looper runs any work the result handler posted, such as showing the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // A null scheduler shows no camera was started after the denial.
        assertNull(activity.mCameraScheduler);
        controller.pause().stop().destroy();
    }

    @Test
    public void backWhileThePermissionsAreStillMissingLeavesTheActivity() throws Exception {
        ActivityController<CameraActivity> controller = launch();
        CameraActivity activity = controller.get();
        // Still null, so the activity is at the permission stage when back is pressed.
        assertNull(activity.mCameraScheduler);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
