package com.taltato.camera.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.cameracore.context.module.submode.SubModeInterface;
import com.taltato.host.DevicePropertiesPlugin;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Beauty video (mode 16), reached from video mode's beauty button on a product that has it. */
@RunWith(RobolectricTestRunner.class)
public class VideoBeautyTest {
    /** The saved video's MIME type and file path, or null while there is none. */
    private static String[] savedVideo(CameraActivity activity) {
        try (Cursor c = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATA}, null, null, null)) {
            return c != null && c.getCount() == 1 && c.moveToFirst() ? new String[] {c.getString(0), c.getString(1)} : null;
        }
    }

    /** A product with beauty video: no ConfigMap of the tree turns FEATURE_MEDIA_CAMERA_BEAUTYVIDEO_SUPPORTED on. */
    @BeforeClass
    public static void productWithBeautyVideo() {
        System.setProperty(DevicePropertiesPlugin.FEATURE_PREFIX + "FEATURE_MEDIA_CAMERA_BEAUTYVIDEO_SUPPORTED", "true");
    }

    /** Taps the record button once the screen and the mode take a tap (UiEventProxy, then the mode's own check). */
    private static void tapRecord(CameraActivity activity, SubModeInterface mode, BooleanSupplier done) throws InterruptedException {
        assertTrue(ModeScreen.runUntil(() -> ModeScreen.proxy(activity).isCaptureAccessible() && mode.isVideoShutterAccessible()));
        activity.findViewById(R.id.video_start_btn).performClick();
        assertTrue(ModeScreen.runUntil(done));
    }

    @Test
    public void beautyButtonOpensBeautyVideoWhoseLevelReachesTheEngineAndTheRecordingSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        CameraActivity activity = screen.activity;
        screen.choose("Video", CameraVideoMode.class);
        // The button acts only once the screen has settled (VideoUINode.onClick, then changeModeTo).
        assertTrue(ModeScreen.runUntil(() -> ModeScreen.proxy(activity).isUIAccessible() && ModeScreen.proxy(activity).isIdle()));
        activity.findViewById(R.id.video_beauty_btn).performClick();
        assertTrue(ModeScreen.runUntil(() -> ModeScreen.field(screen.module, "mSubMode") instanceof BeautyVideoMode
                && screen.previewing()));

        // The button opened the slider; its level is the engine's smooth-skin level, scaled by the beauty factor.
        View slider = activity.findViewById(R.id.beauty_slider_view);
        assertTrue(ModeScreen.runUntil(slider::isShown));
        ModeScreen.drag(slider, slider.getWidth() / 10f);
        int level = Integer.parseInt(((TextView) activity.findViewById(R.id.beauty_value_hint)).getText().toString());
        assertTrue(level > 0);
        assertTrue(ModeScreen.runUntil(() -> BeautyShotUtil.levels[1] == (int) (level * BeautyShotUtil.sBeautyFactor)));

        // Recorded through the GL encoder: the MP4 lands in MediaStore. The record button refuses a tap while the
        // screen is still busy, and a stop in the recording's first 1.2 s: each tap waits until it is taken.
        SubModeInterface mode = (SubModeInterface) ModeScreen.field(screen.module, "mSubMode");
        tapRecord(activity, mode, () -> (boolean) ModeScreen.field(mode, "mRecording"));
        long started = System.currentTimeMillis();
        ModeScreen.runUntil(() -> System.currentTimeMillis() - started > 2000);
        tapRecord(activity, mode, () -> (boolean) ModeScreen.field(mode, "mStopping") || !(boolean) ModeScreen.field(mode, "mRecording"));
        assertTrue(ModeScreen.runUntil(() -> savedVideo(activity) != null));
        assertEquals("video/mp4", savedVideo(activity)[0]);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(savedVideo(activity)[1]);
        assertTrue(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) >= 1000);
        controller.pause().stop().destroy();
    }
}
