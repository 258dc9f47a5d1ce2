/*
 * Drives a home-screen card tap end to end. It seeds preferences for widget 3, has the installed
 * card host fire the click, and resolves the intent it starts through the package manager to a
 * CameraActivity subclass. That activity is launched with the tap's extras. Once its gesture
 * recognizer exists, the test reads by reflection the module preference the camera UI settled on
 * and the id of the camera the shadow camera manager last opened.
 */
package com.taltato.common.shortcutwidget.provider;

import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.grantPermissions;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraDevice;

import com.taltato.camera.activity.CameraActivity;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.setting.SettingContext;
import com.taltato.host.CardHostStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

/** A tap on the home-screen card, as the card host makes it, starts the camera in the mode the card names. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTapStartTest {
    private static final String AUTHORITY = "com.taltato.camera.authority.APP_CAMERA.shortcut";
    private static final int WIDGET = 3;

    @Test
    public void tapOnTheCardStartsTheCameraInTheCardsMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The card's settings live in a per-widget file, here camera_short_widget_3, and the mode
        // value "5" stored in it is what should make the camera open in video, as checked below.
        app.getSharedPreferences("camera_short_widget_" + WIDGET, Context.MODE_PRIVATE).edit()
                .putString("camera_mode_name_value", "5")
                .putString("camera_mode_name_entry_index", "1")
                .commit();
        CardHostStandIn host = CardHostStandIn.install();
        host.addWidget(WIDGET, AUTHORITY, 2, 2, 451, 451);
        host.click(WIDGET);
        // Robolectric records the activity the click starts instead of launching it, so the tap's
        // intent is taken from the application shadow.
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertNotNull(tap);

        // The system resolves the tap's intent to one of the manifest's camera activities and starts it.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(tap, 0);
        assertNotNull(resolved);
        Class<? extends Activity> target = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        assertTrue(CameraActivity.class.isAssignableFrom(target));
        grantPermissions(app);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(target, new Intent(tap).setClassName(app, target.getName())).setup().visible();
        Activity activity = controller.get();
        // The test takes the gesture recognizer field being set as the camera screen being ready,
        // and the assertion fails if runUntil reports it never appeared.
        assertTrue(runUntil(() -> field(activity, "mGestureRecognizer") != null));

        Object ui = field(field(activity, "mCameraScheduler"), "mCameraUI");
        SettingContext settings = (SettingContext) ui.getClass().getMethod("getSettingContext").invoke(ui);
        CameraPreference mode = settings.getCameraPreference("pref_camera_module_key");
        assertEquals("video", mode.getValue());
        // The widget id travels as a string extra, so 3 must read back as "3".
        assertEquals(String.valueOf(WIDGET), tap.getStringExtra("android.intent.extras.CAMERA_FLAG_WIDGET"));
        CameraDevice device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertEquals("0", device.getId());
        // Walking the lifecycle down releases the activity and its camera before the next test.
        controller.pause().stop().destroy();
    }
}
