/*
 * Feeds AdvancedThermalControl status lists by hand and records what its single listener hears. A
 * repeated cameraBrightness report at the same level reaches the listener once, and a
 * disableCamera value of 0 does nothing. A value of 1 calls highTemperatureQuit, shows the
 * overheating dialog and finishes the activity once five seconds pass on the looper's clock.
 */
package com.taltato.camera.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.taltato.camera.R;
import com.taltato.thermal.ThermalInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the thermal mitigation service reports reaches the camera: a new brightness cap is passed
 * on once, and "disableCamera" tells the listeners, shows the overheating dialog and closes the
 * camera five seconds later.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedThermalControlTest {

    @Test
    public void disableCameraShowsTheExitDialogAndFinishesAfterFiveSeconds() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The handler posts to the main looper, which runs delayed work only when idled, so
        // idleFor below drives the timed finish.
        AdvancedThermalControl control = new AdvancedThermalControl(activity, null, null,
                new Handler(Looper.getMainLooper()));
        List<String> heard = new ArrayList<>();
        control.addThermalTemperatureListener(new AdvancedThermalControl.ThermalListener() {
            // Records level and brightness as one string, so a single list comparison checks both
            // values and the number of calls.
            @Override public void onTemperatureLevelUpdate(int level, int brightness) { heard.add("level" + level + "/" + brightness); }
            @Override public void notifyTemperatureLevelUpdate(int level, int status) { }
            @Override public void onScreenBrightnessChange(int brightness) { }
            @Override public void highTemperatureQuit() { heard.add("quit"); }
        });
        Bundle extras = new Bundle();
        extras.putInt("thermalLevel", 3);

        control.onThermalStatus(List.of(new ThermalInfo("cameraBrightness", 180)), extras);
        // The second identical report adds nothing to heard, which keeps exactly one entry.
        control.onThermalStatus(List.of(new ThermalInfo("cameraBrightness", 180)), extras);
        // A disableCamera value of 0 is not acted on: nothing is heard and the activity keeps
        // running.
        control.onThermalStatus(List.of(new ThermalInfo("disableCamera", 0)), extras);
        assertEquals(List.of("level3/180"), heard);
        assertFalse(activity.isFinishing());

        control.onThermalStatus(List.of(new ThermalInfo("disableCamera", 1)), extras);
        assertEquals(List.of("level3/180", "quit"), heard);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.toast_high_temp_shutdown_camera),
                shadowOf(dialog).getMessage().toString());

        // At 4900 ms the five-second delay has not yet passed, and 200 ms more takes the clock to
        // 5100 ms, past it; the finish also dismisses the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
        assertFalse(dialog.isShowing());
    }
}
