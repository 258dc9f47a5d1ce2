package com.taltato.camera.thermal;

import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.findText;
import static com.taltato.camera.mode.ModeScreen.grantPermissions;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.ui.uicontext.CameraUIContext;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The phone's temperature readings (millidegrees) drive the running camera: from 56 °C the mode bar refuses video
 * with its warning; from 58 °C the camera shows its closing warning, whose OK closes it, and a cooler reading after it
 * does not lift it. (Flash, forbidden from 55 °C, is CameraControlsTest's.) The host cannot serve the device's
 * thermal zones: ThermalControl.getThermalInfo reads /sys/class/thermal/thermal_zoneN with java.io at fixed paths,
 * which Robolectric cannot redirect, and finds none here (reading 0). So each reading is handed to coolDownIfNeeded,
 * the method that takes the reader's value.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalControlTest {

    /** The warning's OK, in the box that holds the message; null while the message does not show. */
    private static View okOf(View root, String message) {
        View text = findText(root, message);
        return text == null || !text.isShown() ? null : findText((View) text.getParent(), "OK");
    }

    @Test
    public void readingsForbidVideoThenCloseTheCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        grantPermissions(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, launch).setup().visible();
        CameraActivity activity = controller.get();
        assertTrue(runUntil(() -> field(activity, "mCameraScheduler") != null && activity.getThermalControl() != null
                && field(activity.getThermalControl(), "mFlashModePref") != null)); // the first preview started it
        CameraUIContext ui = (CameraUIContext) field(field(activity, "mCameraScheduler"), "mCameraUI");
        View root = activity.getWindow().getDecorView();
        Method reading = ThermalControl.class.getDeclaredMethod("coolDownIfNeeded", long.class);
        reading.setAccessible(true);

        reading.invoke(activity.getThermalControl(), 56000L);
        findText(activity.findViewById(R.id.bottom_horizon_scroll_view), "Video").performClick();
        String noVideo = activity.getString(R.string.high_temperature_forbid_video_recording);
        assertTrue(runUntil(() -> okOf(root, noVideo) != null));
        assertEquals("photo", ui.getSettingContext().getPreferenceValueFromKey("pref_camera_module_key"));
        okOf(root, noVideo).performClick();
        assertFalse(activity.isFinishing());

        reading.invoke(activity.getThermalControl(), 58000L);
        String closing = activity.getString(R.string.toast_high_temp_shutdown_camera);
        assertTrue(runUntil(() -> okOf(root, closing) != null));
        reading.invoke(activity.getThermalControl(), 45000L);
        assertEquals(ThermalControl.ThermalState.EXIT, ui.getThermalState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a person's next tap is no fast click
        okOf(root, closing).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
