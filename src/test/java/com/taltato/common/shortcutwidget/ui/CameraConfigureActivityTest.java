/*
 * Exercises the card's configuration screen under Robolectric. Each test starts with
 * CardWidgetManager's static instance cleared, installs the card host, adds widget 12 and opens
 * the screen with configure(), which carries the card's own configure action and widget id. The
 * fragment's changes are saved on a background thread, so tests poll the per-widget preferences
 * file or the host's pushed view with short sleeps, idling the main looper so posted results run.
 * One test checks the slow-motion table directly, and one checks that an invalid id cancels the
 * screen.
 */
package com.taltato.common.shortcutwidget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.content.DialogInterface;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import android.widget.TextView;

import androidx.preference.EditTextPreference;

import com.taltato.cardservice.CardWidgetManager;
import com.taltato.common.R;
import com.taltato.common.shortcutwidget.config.CameraConfig;
import com.taltato.common.shortcutwidget.config.resFPSconfig.ResFPSConfigFactory;
import com.taltato.host.CardHostStandIn;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CameraConfigureActivityTest {
    private static final String AUTHORITY = "com.taltato.camera.authority.APP_CAMERA.shortcut";
    private static final int WIDGET = 12;

    @Before
    public void setUp() throws Exception {
        // Clearing the static field before each test keeps an instance built against an earlier
        // test's host from being reused, and the array form lets more static fields be reset the
        // same way.
        for (String[] f : new String[][] {{CardWidgetManager.class.getName(), "sInstance"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static Intent configure(int widgetId) {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, and the id goes in the card's EXTRA_WIDGET_ID
        // rather than the platform's appWidgetId extra.
        return new Intent(CardWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName())
                .putExtra(CardWidgetManager.EXTRA_WIDGET_ID, widgetId);
    }

    @Test
    public void labelChangeIsSavedAndPushedToHost() throws Exception {
        CardHostStandIn host = CardHostStandIn.install();
        // Idling the main looper runs the work the host install posted, before the widget is
        // added.
        shadowOf(Looper.getMainLooper()).idle();
        host.addWidget(WIDGET, AUTHORITY, 2, 2, 451, 451);
        Intent intent = configure(WIDGET);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        // the screen reads the card's "widget_id" only, so the platform's configure action (appWidgetId) is not declared
        assertNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(intent.getPackage()), 0));
        ActivityController<CameraConfigureActivity> controller =
                Robolectric.buildActivity(CameraConfigureActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        CameraConfigureActivity activity = controller.get();
        CameraConfigFragment fragment = (CameraConfigFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.camera_settings);
        assertNotNull(fragment);
        // Before any change, the label view shows the default "Camera".
        assertEquals("Camera", ((TextView) activity.findViewById(R.id.camera_label_activity)).getText().toString());

        EditTextPreference label = fragment.findPreference(CameraConfigFragment.KEY_CAMERA_MODE_LABEL);
        // Opening the dialog through the fragment mirrors a tap on the label preference, and the
        // idle lets the dialog fragment commit so it can be found below.
        fragment.onDisplayPreferenceDialog(label);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is the first DialogPrefFragCompat among the parent manager's fragments, and
        // get() throws if none was added.
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogPrefFragCompat).findFirst().get();
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText("  Night walk ");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The label is saved in the background and the card is pushed from the main thread.
        SharedPreferences settings = activity.getSharedPreferences("camera_short_widget_" + WIDGET, Context.MODE_PRIVATE);
        // Waits up to 1200 passes of 50 ms, about 60 s, for the host's label view to show the
        // text; the padded input "  Night walk " must come back without its spaces both here and
        // in the file.
        for (int i = 0; i < 1200 && !"Night walk".equals(host.view(WIDGET, R.id.camera_label_2x2).optString("setText")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Night walk", settings.getString(CameraConfigFragment.KEY_CAMERA_MODE_LABEL, null));
        assertEquals("Night walk", host.view(WIDGET, R.id.camera_label_2x2).optString("setText"));
    }

    /**
     * List equality is ordered, so the options must come back in exactly this order.
     */
    @Test
    public void asteroidsBackSlowMotionOffersFourOptions() {
        // the back lens's slow-motion list of the product's table: 1080p 120/240/480 and 4K 120
        assertEquals(Arrays.asList(CameraConfig.SLOW_MOTION_1080P_120, CameraConfig.SLOW_MOTION_1080P_240,
                CameraConfig.SLOW_MOTION_1080P_480, CameraConfig.SLOW_MOTION_4K_120),
                ResFPSConfigFactory.getConfigStrategy("Asteroids").getResFPSOptions(
                        CameraConfig.CAMERA_SUBMODE_SLOW_MOTION, CameraConfig.CAMERA_LENS_BACK, false, false));
    }

    @Test
    public void modeChangeFinishedAfterLeavingIsDropped() throws Exception {
        CardHostStandIn host = CardHostStandIn.install();
        shadowOf(Looper.getMainLooper()).idle();
        host.addWidget(WIDGET, AUTHORITY, 2, 2, 451, 451);
        ActivityController<CameraConfigureActivity> controller =
                Robolectric.buildActivity(CameraConfigureActivity.class, configure(WIDGET)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        CameraConfigFragment fragment = (CameraConfigFragment)
                controller.get().getSupportFragmentManager().findFragmentById(R.id.camera_settings);
        // the mode is saved in the background; the user leaves before its message is handled
        fragment.onPreferenceChange(fragment.findPreference(CameraConfigFragment.KEY_CAMERA_MODE), CameraConfig.CAMERA_SUBMODE_VIDEO);
        // The activity is destroyed right after the change, before the save's result reaches the
        // main thread.
        controller.pause().stop().destroy();
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("camera_short_widget_" + WIDGET, Context.MODE_PRIVATE);
        // Polls up to 200 times 50 ms, about 10 s, for the background save to write the video
        // mode; the looper is not idled here, so the result message stays queued.
        for (int i = 0; i < 200 && !CameraConfig.CAMERA_SUBMODE_VIDEO.equals(settings.getString(CameraConfigFragment.KEY_CAMERA_MODE_VALUE, null)); i++) {
            Thread.sleep(50);
        }
        // The extra wait lets any message posted by the save arrive, and the idle then runs it
        // against the destroyed screen, failing the test if that throws.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraConfig.CAMERA_SUBMODE_VIDEO, settings.getString(CameraConfigFragment.KEY_CAMERA_MODE_VALUE, null));
    }

    @Test
    public void expertAfterFrontLensResetsBackZoom() throws Exception {
        CardHostStandIn host = CardHostStandIn.install();
        shadowOf(Looper.getMainLooper()).idle();
        host.addWidget(WIDGET, AUTHORITY, 2, 2, 451, 451);
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("camera_short_widget_" + WIDGET, Context.MODE_PRIVATE);
        // the back lens was set to 50mm earlier
        settings.edit().putString(CameraConfigFragment.KEY_CAMERA_MODE_BACK_ZOOM_VALUE, "2")
                .putString(CameraConfigFragment.KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, "50mm").commit();
        ActivityController<CameraConfigureActivity> controller =
                Robolectric.buildActivity(CameraConfigureActivity.class, configure(WIDGET)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        CameraConfigFragment fragment = (CameraConfigFragment)
                controller.get().getSupportFragmentManager().findFragmentById(R.id.camera_settings);
        // Each row holds the preference key, the stored value key and the new value; the front
        // lens comes first, so that switching to manual mode afterwards has to undo it.
        String[][] changes = {{CameraConfigFragment.KEY_CAMERA_MODE_LENS, CameraConfigFragment.KEY_CAMERA_MODE_LENS_VALUE, CameraConfig.CAMERA_LENS_FRONT},
                {CameraConfigFragment.KEY_CAMERA_MODE, CameraConfigFragment.KEY_CAMERA_MODE_VALUE, CameraConfig.CAMERA_SUBMODE_MANUAL}};
        for (String[] c : changes) {
            fragment.onPreferenceChange(fragment.findPreference(c[0]), c[2]);
            // Each change waits for its own value to reach the file, then sleeps 200 ms and idles,
            // so the next change starts from the settled state.
            for (int i = 0; i < 200 && !c[2].equals(settings.getString(c[1], null)); i++) {
                Thread.sleep(50);
            }
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // expert mode puts the lens back to the rear one, whose zoom is reset like the other settings
        assertEquals(CameraConfig.CAMERA_LENS_BACK, settings.getString(CameraConfigFragment.KEY_CAMERA_MODE_LENS_VALUE, null));
        // The back zoom entry must move from the 50mm seeded above to 35mm.
        assertEquals("35mm", settings.getString(CameraConfigFragment.KEY_CAMERA_MODE_BACK_ZOOM_ENTRY, null));
    }

    @Test
    public void missingWidgetIdCancels() {
        // A widget id of -1 must make the screen finish during setup with RESULT_CANCELED.
        Intent intent = configure(-1);
        CameraConfigureActivity activity = Robolectric.buildActivity(CameraConfigureActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
