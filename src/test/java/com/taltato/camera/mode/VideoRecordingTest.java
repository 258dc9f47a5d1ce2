package com.taltato.camera.mode;

import static com.taltato.camera.mode.ModeScreen.findText;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.ui.commonui.MyPreferenceButton;
import com.taltato.cameracore.context.module.submode.SubModeInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/** Recording video through the camera screen that the launcher starts, on the host's camera and recorder stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ModeScreen screen = new ModeScreen();

    private static void idle(long ms) throws InterruptedException {
        runUntil(() -> false, (int) (ms / 10));
    }

    private static boolean shown(View root, int id) {
        View v = root.findViewById(id);
        return v != null && v.isShown();
    }

    private static int count(ContentResolver resolver, String[] columns) {
        try (Cursor c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** The duration (ms) and description of the one saved video, once it is in MediaStore. */
    private static Object[] savedVideo(ContentResolver resolver) throws InterruptedException {
        String[] columns = {MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DESCRIPTION, MediaStore.Video.Media.DISPLAY_NAME};
        assertTrue(runUntil(() -> count(resolver, columns) > 0));
        try (Cursor c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("video/mp4", c.getString(0));
            assertTrue(c.getString(3), c.getString(3).endsWith(".mp4"));
            return new Object[] {c.getLong(1), c.getString(2)};
        }
    }

    /** Clicks record until the mode bar hides for the recording: the shutter refuses while the screen is still busy. */
    private static boolean record(View root) throws InterruptedException {
        for (int i = 0; i < 120 && shown(root, R.id.bottom_horizon_scroll_view); i++) {
            root.findViewById(R.id.video_start_btn).performClick();
            idle(500);
        }
        return !shown(root, R.id.bottom_horizon_scroll_view);
    }

    /** Taps record once UiEventProxy and the mode take the tap (a stop: after the mode's shortest clip). */
    private void tapRecord(View root) throws InterruptedException {
        assertTrue(runUntil(() -> ModeScreen.proxy(screen.activity).isCaptureAccessible()
                && ((SubModeInterface) ModeScreen.field(screen.module, "mSubMode")).isVideoShutterAccessible()));
        root.findViewById(R.id.video_start_btn).performClick();
    }

    /** Clicks the shown text, or the nearest view around it that takes clicks. */
    private static boolean clickText(View root, String text) {
        View v = findText(root, text);
        if (v == null || !v.isShown()) return false;
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.performClick()) return true;
        }
        return false;
    }

    /** Starts the launcher activity as the manifest declares it and switches the mode bar to the named mode. */
    private ActivityController<CameraActivity> openMode(String modeName, int modeViewId) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityController<CameraActivity> controller = screen.start(intent);
        switchMode(controller.get().getWindow().getDecorView(), modeName, modeViewId);
        return controller;
    }

    /** Picks a mode on the mode bar, or under its More, and waits until it shows its record button and the given view. */
    private static void switchMode(View root, String modeName, int modeViewId) throws InterruptedException {
        // The mode bar refuses a switch until the camera is idle after its start.
        assertTrue(runUntil(() -> {
            if (!shown(root, modeViewId) && !clickText(root, modeName)) clickText(root, "More");
            return shown(root, R.id.video_start_btn) && shown(root, modeViewId);
        }));
        idle(500);
    }

    @Test
    public void recordAndStopSavesAnMp4WithItsDurationAndShowsItsThumbnail() throws Exception {
        ActivityController<CameraActivity> controller = openMode("Video", R.id.video_beauty_btn);
        View root = controller.get().getWindow().getDecorView();
        tapRecord(root);
        // Recording: the timer with its red dot shows and the mode bar hides.
        assertTrue(runUntil(() -> shown(root, R.id.recording_time_text) && shown(root, R.id.recording_red_point)));
        assertFalse(shown(root, R.id.bottom_horizon_scroll_view));
        idle(1500);
        tapRecord(root);
        assertTrue((long) savedVideo(app.getContentResolver())[0] >= 1500);
        assertTrue(runUntil(() -> shown(root, R.id.bottom_horizon_scroll_view)));
        assertFalse(shown(root, R.id.recording_time_text));
        ImageView thumbnail = (ImageView) ((ViewGroup) root.findViewById(R.id.thumbnailimg)).getChildAt(0);
        assertTrue(runUntil(() -> thumbnail.getDrawable() != null));
        controller.pause().stop().destroy();
    }

    @Test
    public void pauseHoldsTheTimerAndTheSnapshotButtonSavesAJpegWhileRecording() throws Exception {
        ActivityController<CameraActivity> controller = openMode("Video", R.id.video_beauty_btn);
        View root = controller.get().getWindow().getDecorView();
        ContentResolver resolver = app.getContentResolver();
        tapRecord(root);
        assertTrue(runUntil(() -> shown(root, R.id.video_pause_btn) && shown(root, R.id.video_capture_btn)));
        idle(1000);
        // The buttons of the bar take one click in 300 ms: each click here comes later than that.
        root.findViewById(R.id.video_pause_btn).performClick();
        idle(1000);
        TextView timer = root.findViewById(R.id.recording_time_text);
        String atPause = timer.getText().toString();
        idle(2000);
        assertEquals(atPause, timer.getText().toString());
        root.findViewById(R.id.video_pause_btn).performClick();
        assertTrue(runUntil(() -> !atPause.contentEquals(timer.getText())));
        idle(500);
        root.findViewById(R.id.video_capture_btn).performClick();
        assertTrue(runUntil(() -> screen.images() == 1));
        idle(500);
        tapRecord(root);
        savedVideo(resolver);
        controller.pause().stop().destroy();
    }

    private static android.graphics.Rect bounds(View root, int id) {
        View v = root.findViewById(id);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    @Test
    public void theRecordButtonTakesTheShuttersPlaceAndTheModesButtonsStayClearOfTheTopBar() throws Exception {
        ActivityController<CameraActivity> controller = openMode("Video", R.id.video_beauty_btn);
        View root = controller.get().getWindow().getDecorView();
        // The photo shutter is hidden in video: the record button still sits in the bottom row, above the zoom row.
        assertTrue(bounds(root, R.id.video_start_btn).bottom <= bounds(root, R.id.zoom_indicator_view).top);
        assertEquals(bounds(root, R.id.video_start_btn).centerY(), bounds(root, R.id.thumbnailimg).centerY());
        assertTrue(bounds(root, R.id.video_beauty_btn).top >= bounds(root, R.id.camera_top_bar).bottom);
        assertTrue(bounds(root, R.id.video_beauty_btn).bottom <= bounds(root, R.id.bottom_horizon_scroll_view).top);
        // Each top-bar item draws its icon; a blank button with no preference keeps the frame rate's place.
        ViewGroup bar = root.findViewById(R.id.top_bar_item_container);
        assertTrue(runUntil(() -> {
            for (int i = 0; i < bar.getChildCount(); i++) {
                ImageView item = bar.getChildAt(i).findViewById(R.id.inner_image);
                boolean blank = item instanceof MyPreferenceButton && ((MyPreferenceButton) item).getPref() == null;
                if (!blank && (item.getDrawable() == null || item.getDrawable().getIntrinsicWidth() <= 0)) return false;
            }
            return bar.getChildCount() > 2;
        }));
        switchMode(root, "Time-lapse", R.id.time_lapse_btn);
        assertTrue(bounds(root, R.id.time_lapse_btn).top >= bounds(root, R.id.camera_top_bar).bottom);
        assertTrue(bounds(root, R.id.time_lapse_btn).bottom <= bounds(root, R.id.bottom_horizon_scroll_view).top);
        controller.pause().stop().destroy();
    }

    /** Drags a slider to the right, a few pixels a move, until its hint text reads the wanted value. */
    private static boolean dragUntil(View slider, TextView hint, String value) throws InterruptedException {
        long t = android.os.SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f, x = slider.getWidth() / 2f;
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // A first move back by more than a tap's play makes it a drag.
        x -= 30;
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        for (int i = 0; i < 200 && !value.contentEquals(hint.getText()); i++) {
            x += 2;
            slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
            idle(10);
        }
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
        return value.contentEquals(hint.getText());
    }

    @Test
    public void timeLapseRecordsAtTheIntervalItsSliderSets() throws Exception {
        ActivityController<CameraActivity> controller = openMode("Time-lapse", R.id.time_lapse_btn);
        View first = controller.get().getWindow().getDecorView();
        first.findViewById(R.id.time_lapse_btn).performClick();
        assertTrue(runUntil(() -> shown(first, R.id.time_lapse_slider_view)));
        // A ratio of 2: one frame of two is kept, and the video plays back in half the recorded time.
        assertTrue(dragUntil(first.findViewById(R.id.time_lapse_slider_view), first.findViewById(R.id.time_lapse_value_hint), "2"));
        idle(500);
        controller.pause().stop().destroy();
        // The next time, the mode opens with the interval kept in the settings.
        controller = openMode("Time-lapse", R.id.time_lapse_btn);
        View root = controller.get().getWindow().getDecorView();
        long started = System.nanoTime();
        assertTrue(record(root));
        idle(3000);
        tapRecord(root);
        // The camera's frames come in real time, 30 a second; the recorder keeps one of two.
        long recorded = (System.nanoTime() - started) / 1000000;
        Object[] video = savedVideo(app.getContentResolver());
        assertEquals("timelapse", video[1]);
        long duration = (long) video[0];
        assertTrue("recorded " + recorded + " ms into " + duration, duration > (recorded - 1500) * 0.4 && duration < recorded * 0.55);
        controller.pause().stop().destroy();
    }

    private static boolean showsText(View root, String text) {
        View v = findText(root, text);
        return v != null && v.isShown();
    }

    @Test
    public void fullStorageEndsTheRecordingAndKeepsIt() throws Exception {
        ActivityController<CameraActivity> controller = openMode("Video", R.id.video_beauty_btn);
        View root = controller.get().getWindow().getDecorView();
        assertTrue(record(root));
        idle(1500);
        // 40 MB left: below what the storage keeps free; the recording stops at the next space check.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10000, 10000);
        assertTrue(runUntil(() -> shown(root, R.id.bottom_horizon_scroll_view)));
        assertTrue((long) savedVideo(app.getContentResolver())[0] >= 1500);
        controller.pause().stop().destroy();
    }

    @Test
    public void inACallTheRecordingHasNoSoundAndSaysSoAndARingingCallDisablesRecord() throws Exception {
        ActivityController<CameraActivity> controller = openMode("Video", R.id.video_beauty_btn);
        View root = controller.get().getWindow().getDecorView();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The call holds the audio focus: the request for it is refused.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertTrue(record(root));
        assertTrue(runUntil(() -> showsText(root, app.getString(R.string.toast_video_recording_in_call_state))));
        idle(1500);
        tapRecord(root);
        assertTrue((long) savedVideo(app.getContentResolver())[0] >= 1500);
        assertTrue(runUntil(() -> shown(root, R.id.bottom_horizon_scroll_view)));

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertTrue(runUntil(() -> !root.findViewById(R.id.video_start_btn).isEnabled()));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertTrue(runUntil(() -> root.findViewById(R.id.video_start_btn).isEnabled()));
        controller.pause().stop().destroy();
    }

    @Test
    public void lowStorageRefusesRecordAndSaysSo() throws Exception {
        ActivityController<CameraActivity> controller = openMode("Video", R.id.video_beauty_btn);
        View root = controller.get().getWindow().getDecorView();
        // 40 MB left: the record button is refused before any recording starts, with the storage tip.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10000, 10000);
        root.findViewById(R.id.video_start_btn).performClick();
        assertTrue(runUntil(() -> showsText(root, app.getString(R.string.toast_storage_unavailable))));
        idle(1500);
        assertTrue(shown(root, R.id.bottom_horizon_scroll_view));
        assertFalse(shown(root, R.id.recording_time_text));
        controller.pause().stop().destroy();
    }

    /** With the platform's own surfaces (as the launcher runs), the codec surface the session prepares is valid. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void slowMotionRecordsInAHighSpeedSessionAndPlaysBackSlower() throws Exception {
        ActivityController<CameraActivity> controller = openMode("Slow motion", R.id.video_start_btn);
        View root = controller.get().getWindow().getDecorView();
        assertTrue(record(root));
        idle(1500);
        tapRecord(root);
        Object[] video = savedVideo(app.getContentResolver());
        assertEquals("slowmotion", video[1]);
        // Captured at 120 frames a second, played at 30: four times the recorded time.
        assertTrue("played " + video[0], (long) video[0] >= 4 * 1500);
        controller.pause().stop().destroy();
    }
}
