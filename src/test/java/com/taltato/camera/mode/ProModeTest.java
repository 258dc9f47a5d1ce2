/*
 * Drives Pro mode through the real activity under Robolectric: each test starts the camera with
 * ModeScreen, switches to CameraManualMode and works the manual panel, a RecyclerView of rows that
 * share one slider view. The first two tests tap rows, drag the slider and compare the resulting
 * CameraPreference values with the preview request builder or the last still CaptureRequest. They
 * then press the shutter and wait for one saved image. The third sends a raw tap through the
 * activity's window to the EV row. Every wait goes through ModeScreen.runUntil, because
 * preferences and requests change after the UI events are handled.
 */
package com.taltato.camera.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.common.preference.CameraPreference;
import com.taltato.host.HostCaptureSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;

/** Pro mode (id 2) reached from the mode bar of CameraActivity: its panel's values reach the request, and it saves. */
@RunWith(RobolectricTestRunner.class)
public class ProModeTest {
    /**
     * Vendor keys have no public CaptureRequest constant, so they are built by name and read back
     * from the request builders like any other key.
     */
    private static final CaptureRequest.Key<Integer> ISO_VALUE =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.iso_exp_priority.use_iso_value", Integer.class);
    /**
     * The tests expect this to be non-zero while a fixed ISO is in effect and 0 after reset.
     */
    private static final CaptureRequest.Key<Long> ISO_PRIORITY =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.iso_exp_priority.use_iso_exp_priority", Long.class);
    /**
     * Holds Kelvin, while the white balance preference is in units of 100 K: a preference of 50
     * gives 5000 here.
     */
    private static final CaptureRequest.Key<Integer> WB_TEMPERATURE =
            new CaptureRequest.Key<>("org.codeaurora.qcamera3.manualWB.color_temperature", Integer.class);

    /**
     * Reads the first MediaStore image row's id and opens that photo. If there is no row, id -1 is
     * used instead. Any IOException fails the test as an AssertionError.
     */
    private static ExifInterface savedExif(CameraActivity activity) {
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, null, null, null);
                InputStream in = activity.getContentResolver().openInputStream(ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.moveToFirst() ? c.getLong(0) : -1))) {
            return new ExifInterface(in);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * findViewHolderForAdapterPosition returns null until the row has been laid out, so the row is
     * scrolled into view and the test waits for its holder before clicking.
     */
    private static void tapRow(RecyclerView rows, int position) throws InterruptedException {
        rows.scrollToPosition(position);
        assertTrue(ModeScreen.runUntil(() -> rows.findViewHolderForAdapterPosition(position) != null));
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void panelValuesReachTheRequestResetRestoresThemAndThePhotoSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        CameraActivity activity = screen.activity;
        // The UI context is reached by reflection: the activity's mCameraScheduler field, then
        // that object's mCameraUI.
        CameraUIContext ui = (CameraUIContext) ModeScreen.field(ModeScreen.field(activity, "mCameraScheduler"), "mCameraUI");
        // The preference is read live each time. Its value is "auto" until a fixed ISO is picked,
        // and again after reset.
        CameraPreference iso = ui.getSettingContext().getCameraPreference("pref_camera_iso_key");
        screen.choose("Pro", CameraManualMode.class);
        assertTrue(ModeScreen.runUntil(() -> activity.findViewById(R.id.manual_recycler_view) != null));

        // The ISO row opens its slider; a drag picks a fixed ISO, which the preview request carries.
        RecyclerView rows = activity.findViewById(R.id.manual_recycler_view);
        // Row positions used by these tests: 0 EV, 1 ISO, 2 shutter, 3 white balance, 4 focus.
        tapRow(rows, 1);
        assertTrue(ModeScreen.runUntil(() -> activity.findViewById(R.id.manual_slider_view) != null));
        // Every slider in these tests gets the same drag of -150.
        ModeScreen.drag(activity.findViewById(R.id.manual_slider_view), -150);
        assertTrue(ModeScreen.runUntil(() -> !"auto".equals(iso.getValue())));
        CaptureRequest.Builder preview = (CaptureRequest.Builder) ModeScreen.field(screen.module, "mPreviewRequestBuilder");
        // The preference holds the ISO as a decimal string, so it is parsed before comparing it
        // with the integer key.
        assertTrue(ModeScreen.runUntil(() -> Integer.valueOf(iso.getValue()).equals(preview.get(ISO_VALUE))));
        assertNotEquals(Long.valueOf(0), preview.get(ISO_PRIORITY));

        // The exposure row's slider sets the compensation, the focus row's the lens distance.
        CameraPreference ev = ui.getSettingContext().getCameraPreference("pref_camera_exposure_key");
        CameraPreference focus = ui.getSettingContext().getCameraPreference("pref_manual_focus_key");
        // The default is captured before the drag, both to detect a change and to compare against
        // after reset.
        String evDefault = ev.getValue();
        tapRow(rows, 0);
        ModeScreen.drag(activity.findViewById(R.id.manual_slider_view), -150);
        // The EV preference is an integer compensation index, which must equal
        // CONTROL_AE_EXPOSURE_COMPENSATION.
        assertTrue(ModeScreen.runUntil(() -> !evDefault.equals(ev.getValue())
                && Integer.valueOf(ev.getValue()).equals(preview.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))));
        String focusDefault = focus.getValue();
        tapRow(rows, 4);
        ModeScreen.drag(activity.findViewById(R.id.manual_slider_view), -150);
        // LENS_FOCUS_DISTANCE and the minimum focus distance are in diopters. The expected
        // distance is minimum - minimum * p / 100, where p is the focus preference. For a minimum
        // of 10 and p = 30 this gives 7. p = 0 gives the closest focus and p = 100 gives 0, which
        // is infinity. Float.equals compares exact values, so the request must carry exactly this
        // computed number.
        float minimum = ui.getSettingContext().getCameraCharacteristics().get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        assertTrue(ModeScreen.runUntil(() -> !focusDefault.equals(focus.getValue()) && Float.valueOf(
                minimum - minimum * Integer.parseInt(focus.getValue()) / 100f).equals(preview.get(CaptureRequest.LENS_FOCUS_DISTANCE))));

        // Reset brings every value back, and the request back to the camera's own choice.
        activity.findViewById(R.id.manual_reset_value_btn).performClick();
        // A single condition checks that all three preferences are back at their defaults and that
        // ISO priority has returned to 0.
        assertTrue(ModeScreen.runUntil(() -> "auto".equals(iso.getValue()) && Long.valueOf(0).equals(preview.get(ISO_PRIORITY))
                && evDefault.equals(ev.getValue()) && focusDefault.equals(focus.getValue())));

        // Taking a photo after the reset checks that Pro mode still saves.
        screen.shutter();
        assertTrue(ModeScreen.runUntil(() -> screen.images() == 1));
        controller.pause().stop().destroy();
    }

    @Test
    public void shutterSpeedAndWhiteBalanceReachTheCaptureRequest() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        CameraActivity activity = screen.activity;
        CameraUIContext ui = (CameraUIContext) ModeScreen.field(ModeScreen.field(activity, "mCameraScheduler"), "mCameraUI");
        CameraPreference shutter = ui.getSettingContext().getCameraPreference("pref_camera_shutterspeed_key");
        CameraPreference wb = ui.getSettingContext().getCameraPreference("pref_camera_wb_temp_key");
        // With the shutter watermark on, the shot goes through the post-processing pipeline, which writes the EXIF from
        // the capture's result (a plain JPEG keeps the camera's own).
        ui.getSettingContext().setPreferenceValueToKey("pref_shutter_watermark_logo_key", "on");
        // The watermark preference is set before the mode is chosen, so it is already in force for
        // the shot.
        screen.choose("Pro", CameraManualMode.class);
        assertTrue(ModeScreen.runUntil(() -> activity.findViewById(R.id.manual_recycler_view) != null));
        RecyclerView rows = activity.findViewById(R.id.manual_recycler_view);

        // The shutter row's slider picks an exposure time; the white balance row's a colour temperature (in 100 K).
        tapRow(rows, 2);
        assertTrue(ModeScreen.runUntil(() -> activity.findViewById(R.id.manual_slider_view) != null));
        ModeScreen.drag(activity.findViewById(R.id.manual_slider_view), -150);
        assertTrue(ModeScreen.runUntil(() -> !"0".equals(shutter.getValue())));
        tapRow(rows, 3);
        ModeScreen.drag(activity.findViewById(R.id.manual_slider_view), -150);
        // A positive value shows that a colour temperature was picked.
        assertTrue(ModeScreen.runUntil(() -> Integer.parseInt(wb.getValue()) > 0));

        screen.shutter();
        assertTrue(ModeScreen.runUntil(() -> screen.images() == 1));
        // The still request is checked, not the preview builder, since the values must reach the
        // capture itself.
        CaptureRequest still = HostCaptureSession.lastCapture();
        // For example, a preference of "10000000" must appear here as 10000000 ns, and in the EXIF
        // below as 0.01 s.
        assertEquals(Long.valueOf(shutter.getValue()), still.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(Integer.valueOf(Integer.parseInt(wb.getValue()) * 100), still.get(WB_TEMPERATURE));
        // The photo (once the full picture replaces the preview saved first) carries the exposure time picked and
        // the lens's f-number in its EXIF.
        assertTrue(ModeScreen.runUntil(() -> savedExif(activity).getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null));
        ExifInterface exif = savedExif(activity);
        assertEquals(Long.parseLong(shutter.getValue()) / 1e9, exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0), 1e-4);
        // The f-number is a fixed value with a 0.01 tolerance; it does not depend on any panel
        // setting.
        assertEquals(1.88, exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0), 0.01);
        controller.pause().stop().destroy();
    }

    @Test
    public void aFingerOnTheEvValueOpensItsSlider() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        CameraActivity activity = screen.activity;
        screen.choose("Pro", CameraManualMode.class);
        assertTrue(ModeScreen.runUntil(() -> activity.findViewById(R.id.manual_recycler_view) != null));
        RecyclerView rows = activity.findViewById(R.id.manual_recycler_view);
        // Touching before row 0 is bound and the proxy reports idle could miss the row.
        assertTrue(ModeScreen.runUntil(() -> rows.findViewHolderForAdapterPosition(0) != null && ModeScreen.proxy(activity).isIdle()));

        // The row sits above the bottom row, so a tap where the EV value is drawn reaches it, not the top bar.
        int[] at = new int[2];
        // The touch point is the row's centre in window coordinates. A row at (0, 1500) that is
        // 1080x200 is tapped at (540, 1600).
        View ev = rows.findViewHolderForAdapterPosition(0).itemView;
        ev.getLocationInWindow(at);
        float x = at[0] + ev.getWidth() / 2f, y = at[1] + ev.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Dispatching to the activity rather than to the row makes the window's view hierarchy
        // decide which view receives the tap. A DOWN and an UP 50 ms apart at one point form a
        // tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The slider must be both attached and shown, and row 0 must show its selected icon.
        assertTrue(ModeScreen.runUntil(() -> activity.findViewById(R.id.manual_slider_view) != null
                && activity.findViewById(R.id.manual_slider_view).isShown()
                && rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.selected_icon).isShown()));
        controller.pause().stop().destroy();
    }
}
