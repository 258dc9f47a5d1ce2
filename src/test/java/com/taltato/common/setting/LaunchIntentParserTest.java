/*
 * Feeds launch intents through LaunchIntentParser and checks the camera mode and launch tag it
 * derives for each. The intents cover the system still and video actions, third-party capture, a
 * secure launch, assistant extras, a widget launch and a later intent with no action.
 */
package com.taltato.common.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.taltato.common.R;
import com.taltato.common.shortcutwidget.ui.CameraConfigFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchIntentParserTest {

    /**
     * Follows the start-up order: init runs before parseCameraMode, both on the same intent. The
     * same SettingContext is passed as both constructor arguments.
     */
    private static LaunchIntentParser parse(Intent intent) {
        SettingContext settings = new SettingContext(RuntimeEnvironment.getApplication(), intent);
        LaunchIntentParser parser = new LaunchIntentParser(settings, settings);
        parser.init(intent);
        parser.parseCameraMode(intent);
        return parser;
    }

    @Test
    public void eachLaunchIntentNamesItsModeAndEntry() {
        LaunchIntentParser still = parse(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
        assertEquals(ModeIndex.PHOTO_ID, still.getCameraModeTag().getSubMode());
        // The system still-image action counts as a main launch.
        assertEquals(LaunchTag.LAUNCH_MODE_MAIN, still.getLaunchTag().getLaunchMode());

        LaunchIntentParser video = parse(new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA));
        assertEquals(ModeIndex.VIDEO_ID, video.getCameraModeTag().getSubMode());

        LaunchIntentParser capture = parse(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        assertTrue(capture.getLaunchTag().isThirdPartyCaptureLaunched());
        assertEquals(ModeIndex.PHOTO_ID, capture.getCameraModeTag().getSubMode());

        LaunchIntentParser record = parse(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30));
        assertTrue(record.getLaunchTag().isThirdPartyVideoLaunched());
        assertEquals(ModeIndex.VIDEO_ID, record.getCameraModeTag().getSubMode());
        // The duration limit extra is given in seconds and comes back in milliseconds: 30 * 1000 =
        // 30000.
        assertEquals(30000, record.getMaxVideoDurationInMs());

        LaunchIntentParser secure = parse(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE));
        assertTrue(secure.getLaunchTag().isSecureLaunched());
        assertFalse(secure.getLaunchTag().isThirdPartyLaunched());

        // Both assistant extras ride on a still-image action, yet the parsed mode is video.
        LaunchIntentParser assistant = parse(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                .putExtra("com.google.assistant.extra.OPEN_IN_VIDEO_MODE", true)
                .putExtra("com.google.assistant.extra.CAMERA_OPEN_ONLY", true));
        assertEquals(ModeIndex.VIDEO_ID, assistant.getCameraModeTag().getSubMode());
    }

    @Test
    public void widgetVideoLaunchWithoutHdrOrFlashExtraOpensVideo() {
        Context app = RuntimeEnvironment.getApplication();
        // The preference file for widget 7 is named KEY_CAMERA_WIDGET plus "_7", which matches the
        // widget extra below. Only a flash entry is stored, and the intent carries neither an HDR
        // extra nor a flash extra.
        app.getSharedPreferences(CameraConfigFragment.KEY_CAMERA_WIDGET + "_7", Context.MODE_PRIVATE).edit()
                .putString(CameraConfigFragment.KEY_CAMERA_MODE_FLASH_ENTRY,
                        app.getString(R.string.pref_camera_flashmode_entry_auto))
                .commit();
        LaunchIntentParser widget = parse(new Intent("com.taltato.camera.WIDGET_CAMERA")
                .putExtra("android.intent.extras.CAMERA_FLAG_WIDGET", "7")
                .putExtra("android.intent.extras.CAMERA_SUB_MODE", "video"));
        assertEquals(ModeIndex.VIDEO_ID, widget.getCameraModeTag().getSubMode());
    }

    @Test
    public void newIntentWithoutActionFallsBackToPhoto() {
        LaunchIntentParser parser = parse(new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA)
                .putExtra("android.intent.extras.CAMERA_SUB_MODE", "video"));
        // A new intent with no action and no extras replaces the earlier video mode with photo.
        parser.tryToParseIdAndModeFromNewIntent(new Intent());
        assertEquals(ModeIndex.PHOTO_ID, parser.getCameraModeTag().getSubMode());
    }
}
