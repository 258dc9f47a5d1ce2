/*
 * Robolectric tests for the app's entry points besides the plain camera start: each intent is
 * first resolved through the package manager to the expected class, then built with Robolectric
 * and driven through as many lifecycle steps as the case needs. Trampoline and gate tests inspect
 * the next started intent recorded on the activity's shadow; the offline tests seed the app cache
 * with input frames and descriptors, launch CameraActivity with a "type" extra and check the JPEG
 * files it writes; the backup test feeds files straight to the manifest's backup agent. Shared
 * helpers set app-op modes, write UTF-8 text files and check a JPEG's start marker.
 */
package com.taltato.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.backup.BackupAgent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's entry activities other than the camera screen, each reached as the manifest declares
 * it: the shortcut and voice trampolines, the permission gate, the location consent screen, the
 * offline algorithm runs, and the backup agent's restore filter.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryActivitiesTest {
    /**
     * Class name compared with the component of intents the trampolines start.
     */
    private static final String CAMERA = "com.taltato.camera.activity.CameraActivity";

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /** The manifest's only activity for the intent; fails when the manifest lost or doubled it. */
    private Intent resolve(Intent intent, String expectedClass) {
        // Flags 0 mean no extra match filtering; a null result means no activity answers the
        // intent.
        ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
        assertNotNull(info);
        assertEquals(expectedClass, info.activityInfo.name);
        // setClassName returns the same intent, now explicit, so launch() can load the class by
        // name.
        return intent.setClassName(mApp, expectedClass);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
        // The intent must carry a component, otherwise getComponent() is null; the controller is
        // returned before create so each test picks its own lifecycle steps.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent);
    }

    @Test
    public void shortcutForwardsItsIntentWithExtrasToTheCamera() throws Exception {
        // The facing extra of 1 must arrive unchanged on the forwarded intent.
        Intent intent = new Intent("android.media.action.SHORTCUT_CAMERA").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("android.intent.extras.CAMERA_FACING", 1);
        // The shortcut forwards during create, so no later lifecycle step is needed.
        Activity shortcut = launch(resolve(intent, CameraShortCutActivity.class.getName())).create().get();
        Intent started = shadowOf(shortcut).getNextStartedActivity();
        assertEquals(CAMERA, started.getComponent().getClassName());
        assertEquals("android.media.action.SHORTCUT_CAMERA", started.getAction());
        assertEquals(1, started.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
    }

    @Test
    public void voiceLaunchForwardsToTheCameraAndEndsOnPause() throws Exception {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                .addCategory(Intent.CATEGORY_VOICE);
        ActivityController<Activity> controller = launch(resolve(intent, VoiceCameraActivity.class.getName()));
        Activity voice = controller.create().start().resume().get();
        Intent started = shadowOf(voice).getNextStartedActivity();
        assertEquals(CAMERA, started.getComponent().getClassName());
        assertTrue(started.hasExtra("com.taltato.camera.isvoiceassistant"));
        // The forwarded start must clear the task it is launched into.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The voice activity stays alive while resumed and finishes only once paused.
        assertFalse(voice.isFinishing());
        controller.pause();
        assertTrue(voice.isFinishing());
    }

    @Test
    public void permissionGateAsksForWhatIsMissingThenForwardsTheCamerasResult() throws Exception {
        // Storage is granted while camera and audio are denied, so exactly those two should be
        // requested.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(mApp).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity gate = launch(captureThroughGate()).create().get();
        assertEquals(2, shadowOf(gate).getLastRequestedPermission().requestedPermissions.length);
        // The framework sends a permission request as a started activity with this action; the
        // following null shows the camera was not started as well.
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(gate).getNextStartedActivity().getAction());
        assertNull(shadowOf(gate).getNextStartedActivity());
        // Recorded starts are cleared so the next round reads only its own intent.
        shadowOf(mApp).clearNextStartedActivities();

        // all granted, writing settings allowed: the camera is started for the caller's result
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // With every permission held and the settings op allowed, the gate goes straight to the
        // camera and keeps the capture action.
        allowWritingSettings(AppOpsManager.MODE_ALLOWED);
        gate = launch(captureThroughGate()).create().get();
        Intent camera = shadowOf(gate).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(mApp).clearNextStartedActivities();

        // writing settings not allowed: the system's grant screen comes first
        allowWritingSettings(AppOpsManager.MODE_ERRORED);
        gate = launch(captureThroughGate()).create().get();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(gate).getNextStartedActivity().getAction());
    }

    private Intent captureThroughGate() {
        // The gate is addressed by component directly, carrying the capture action the camera must
        // receive.
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setComponent(new ComponentName(mApp, PermissionActivity.class));
    }

    @Test
    public void locationConsentOpensTheHelpPageThenTheCameraOnOk() throws Exception {
        // setup() runs create, start and resume, so the consent dialog is showing when the test
        // reads it.
        Intent intent = new Intent().setComponent(new ComponentName(mApp, CameraSettingsDialogueActivity.class));
        Activity consent = launch(intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The neutral button opens the help page at the activity's URL constant, with the dialog
        // still up.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent page = shadowOf(consent).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(CameraSettingsDialogueActivity.URL, page.getDataString());
        // The positive button starts the camera with the location extra set, dismisses the dialog
        // and finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent camera = shadowOf(consent).getNextStartedActivity();
        assertEquals(CAMERA, camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra("com.taltato.camera.isGoogleLocation", false));
        assertFalse(dialog.isShowing());
        assertTrue(consent.isFinishing());
    }

    @Test
    public void offlinePortraitRepairRunsTurnCachedFramesIntoJpegsAndFinish() throws Exception {
        // OfflineTest_Frt22111: a JSON descriptor beside an NV12 frame
        File dir22 = new File(mApp.getCacheDir(), "facialrestoration");
        dir22.mkdirs();
        // Width, height, strides, face count, rotation, iso and one face box are given as JSON;
        // the frame is 16*16*3/2 = 384 bytes, a 256-byte Y plane plus 128 bytes of chroma.
        write(new File(dir22, "shot1.txt"), "{\"width\":\"16\",\"height\":\"16\",\"stride\":[\"16\",\"16\"],"
                + "\"faceNum\":\"1\",\"rotation\":\"0\",\"iso\":\"100\",\"faceArr\":[2,2,12,12]}");
        Files.write(new File(dir22, "shot1_facial_restoration_16x16_before.yuv").toPath(), new byte[16 * 16 * 3 / 2]);
        // OfflineTest_Frt23111: a header text file beside an NV21 frame, geometry in the names
        File dir23 = new File(mApp.getCacheDir(), "portrait_repair");
        dir23.mkdirs();
        // Input and output files share this prefix; only the suffix differs.
        String base = "20240101_120000_16x16_16_100_";
        write(new File(dir23, base + "input.txt"), "portrait_repair_algo_version1.0\niso:100\nface_angle:0\n"
                + "face_num:1\nface: 2, 2, 12, 12\n");
        Files.write(new File(dir23, base + "input.nv21").toPath(), new byte[16 * 16 * 3 / 2]);

        // Both runs go through the launcher intent and differ only in the "type" extra; each must
        // finish within create.
        for (String type : new String[] {"OfflineTest_Frt22111", "OfflineTest_Frt23111"}) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .putExtra("type", type);
            Activity camera = launch(resolve(intent, CAMERA)).create().get();
            assertTrue(type, camera.isFinishing());
        }
        // The outputs are named from the inputs: the _before.yuv suffix becomes _output.jpeg, and
        // the prefix gets output.jpeg.
        assertJpeg(new File(dir22, "shot1_facial_restoration_16x16_output.jpeg"));
        assertJpeg(new File(dir23, base + "output.jpeg"));
    }

    @Test
    public void offlineFrt22111RunSkipsAnInvalidDescriptorAndKeepsTheOthersOnTheirOwnFrames() throws Exception {
        File dir = new File(mApp.getCacheDir(), "facialrestoration");
        dir.mkdirs();
        String json = "{\"width\":\"16\",\"height\":\"16\",\"stride\":[\"16\",\"16\"],"
                + "\"faceNum\":\"1\",\"rotation\":\"0\",\"iso\":\"100\",\"faceArr\":[2,2,12,12]}";
        // Both frames are whole, so only the descriptor decides which one is processed.
        String[] names = {"a", "b"};
        for (String name : names) {
            Files.write(new File(dir, name + "_facial_restoration_16x16_before.yuv").toPath(), new byte[16 * 16 * 3 / 2]);
        }
        // Each of the two descriptors is the broken one once, so one round lists it before the good one.
        for (int good = 0; good < 2; good++) {
            write(new File(dir, names[good] + ".txt"), json);
            write(new File(dir, names[1 - good] + ".txt"), "{not json");
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .putExtra("type", "OfflineTest_Frt22111");
            launch(resolve(intent, CAMERA)).create();
            assertJpeg(new File(dir, names[good] + "_facial_restoration_16x16_output.jpeg"));
        }
    }

    @Test
    public void offlineFrt22111RunWithoutItsFolderFinishes() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("type", "OfflineTest_Frt22111");
        // No facialrestoration folder is created, and the run must still finish rather than stay
        // open.
        assertTrue(launch(resolve(intent, CAMERA)).create().get().isFinishing());
    }

    @Test
    public void offlineFrt22111RunSkipsAShortFrameAndProcessesTheNext() throws Exception {
        File dir = new File(mApp.getCacheDir(), "facialrestoration");
        dir.mkdirs();
        for (String name : new String[] {"a", "b"}) {
            write(new File(dir, name + ".txt"), "{\"width\":\"16\",\"height\":\"16\",\"stride\":[\"16\",\"16\"],"
                    + "\"faceNum\":\"1\",\"rotation\":\"0\",\"iso\":\"100\",\"faceArr\":[2,2,12,12]}");
        }
        // a's frame holds only its Y plane; b's is whole.
        Files.write(new File(dir, "a_facial_restoration_16x16_before.yuv").toPath(), new byte[16 * 16]);
        Files.write(new File(dir, "b_facial_restoration_16x16_before.yuv").toPath(), new byte[16 * 16 * 3 / 2]);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("type", "OfflineTest_Frt22111");
        assertTrue(launch(resolve(intent, CAMERA)).create().get().isFinishing());
        // The short frame yields no output, and the run goes on to write b's JPEG.
        assertFalse(new File(dir, "a_facial_restoration_16x16_output.jpeg").exists());
        assertJpeg(new File(dir, "b_facial_restoration_16x16_output.jpeg"));
    }

    @Test
    public void offlineFrt23111RunSkipsAShortFrameAndProcessesTheNext() throws Exception {
        File dir = new File(mApp.getCacheDir(), "portrait_repair");
        dir.mkdirs();
        String[] bases = {"20240101_120000_16x16_16_100_", "20240101_120001_16x16_16_100_"};
        for (String base : bases) {
            write(new File(dir, base + "input.txt"), "portrait_repair_algo_version1.0\niso:100\nface_angle:0\n"
                    + "face_num:1\nface: 2, 2, 12, 12\n");
        }
        // The first frame holds only its Y plane; the second is whole.
        Files.write(new File(dir, bases[0] + "input.nv21").toPath(), new byte[16 * 16]);
        Files.write(new File(dir, bases[1] + "input.nv21").toPath(), new byte[16 * 16 * 3 / 2]);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("type", "OfflineTest_Frt23111");
        assertTrue(launch(resolve(intent, CAMERA)).create().get().isFinishing());
        // The first input is skipped without output; the second is still written.
        assertFalse(new File(dir, bases[0] + "output.jpeg").exists());
        assertJpeg(new File(dir, bases[1] + "output.jpeg"));
    }

    @Test
    public void restoreKeepsOnlyWidgetAndThemeColourFiles() throws Exception {
        assertTrue((mApp.getApplicationInfo().flags & (1 << 26)) != 0); // FLAG_FULL_BACKUP_ONLY: restores reach onRestoreFile
        // The manifest's backup agent must be CameraBackUpAgent, loaded and created from that
        // name.
        String agentName = mApp.getApplicationInfo().backupAgentName;
        assertEquals(CameraBackUpAgent.class.getName(), agentName);
        BackupAgent agent = Robolectric.buildBackupAgent(
                Class.forName(agentName).asSubclass(BackupAgent.class)).create().get();
        File prefs = new File(mApp.getDataDir(), "shared_prefs");
        prefs.mkdirs();
        // Two widget or theme files and one general preferences file; only the first two may
        // survive the restore.
        String[] names = {"camera_short_widget_3.xml", "theme_color_xml.xml", "com.taltato.camera_preferences.xml"};
        for (String name : names) {
            File source = new File(mApp.getCacheDir(), "restore-" + name);
            write(source, "<map/>");
            try (ParcelFileDescriptor data = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY)) {
                // Each file is offered with its size, destination, file type, mode 0600 and
                // modification time 0.
                agent.onRestoreFile(data, source.length(), new File(prefs, name), BackupAgent.TYPE_FILE, 0600, 0);
            }
        }
        assertTrue(new File(prefs, names[0]).exists());
        assertTrue(new File(prefs, names[1]).exists());
        // The general preferences file is refused, so nothing is written at its destination.
        assertFalse(new File(prefs, names[2]).exists());
    }

    private void allowWritingSettings(int mode) {
        // Sets the write-settings app op for this process's uid and the app's package.
        shadowOf(mApp.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), mApp.getPackageName(), mode);
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void assertJpeg(File file) throws Exception {
        // Requiring more than two bytes lets the marker check index both bytes safely; the file
        // name is the failure message.
        assertTrue(file.getName(), file.length() > 2);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A JPEG starts with the start-of-image marker 0xFF 0xD8.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
    }
}
