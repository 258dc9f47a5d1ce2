/*
 * Runs the camera widget's card provider against CardHostStandIn, which records each card's layout
 * and the calls made on its views as JSON. Tests add a widget, resize it, switch theme colour
 * mode, tap it, change its settings and remove it, then read back what the host holds. The tap
 * test goes on to parse the started intent the way the camera's start does. Each widget's settings
 * live in SharedPreferences named with its id, and the last test calls the provider with no host
 * installed.
 */
package com.taltato.common.shortcutwidget.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.taltato.cardservice.CardWidgetManager;
import com.taltato.common.R;
import com.taltato.common.setting.LaunchIntentParser;
import com.taltato.common.setting.ModeIndex;
import com.taltato.common.setting.SettingContext;
import com.taltato.common.shortcutwidget.CameraWidgetManager;
import com.taltato.host.CardHostStandIn;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraWidgetProviderTest {
    private static final String AUTHORITY = "com.taltato.camera.authority.APP_CAMERA.shortcut";
    /**
     * The widget id also names the widget's preference files, such as camera_short_widget_7.
     */
    private static final int WIDGET = 7;

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // The card manager is a process singleton; each test runs in a fresh application.
        reset(CardWidgetManager.class, "sInstance");
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets a static field to null. f.set(null, ...) works only for static fields.
     */
    private static void reset(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private CardHostStandIn host() {
        CardHostStandIn host = CardHostStandIn.install();
        // Running the main looper's pending work lets the install finish before a test adds
        // widgets.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void hostGetsCardForEachSize() throws Exception {
        CardHostStandIn host = host();
        // A span of 2 by 2 picks camera_shortcut_2x2. The last two numbers reach the card as the
        // layout width, as the 1x1 check below shows with 200.
        host.addWidget(WIDGET, AUTHORITY, 2, 2, 451, 451);
        JSONObject card = host.card(WIDGET);
        assertEquals(R.layout.camera_shortcut_2x2, card.getInt("layout_id"));
        assertEquals("Camera", host.view(WIDGET, R.id.camera_label_2x2).getString("setText"));
        assertEquals("Photo", host.view(WIDGET, R.id.camera_mode_2x2).getString("setText"));
        // With no preset stored, the card shows the default label, mode and zoom.
        assertEquals("35", host.view(WIDGET, R.id.camera_zoom_2x2).getString("setText"));
        assertEquals(R.color.analog_clock_bg_color,
                host.view(WIDGET, R.id.camera_layout_2x2).getInt("setBackgroundTintList"));
        assertEquals(R.color.ql_card_style_primary_color,
                host.view(WIDGET, R.id.camera_label_2x2).getInt("setTextColorWithColorRes"));

        host.resize(WIDGET, 2, 1, 451, 200);
        assertEquals(R.layout.camera_shortcut_2x1, host.card(WIDGET).getInt("layout_id"));
        assertEquals("Camera", host.view(WIDGET, R.id.camera_label_2x1).getString("setText"));
        host.resize(WIDGET, 1, 1, 200, 200);
        assertEquals(R.layout.camera_shortcut_1x1, host.card(WIDGET).getInt("layout_id"));
        assertEquals(200, host.view(WIDGET, R.id.camera_layout_1x1).getInt("layout_width"));
        // the host the card kit trusts is granted the card's files
        assertTrue(host.grantFile("com.taltato.camera.cardclient.filepermission",
                Uri.parse("content://com.taltato.camera.cardclient.fileprovider/card.png")));
    }

    @Test
    public void themeColourModeDrawsBauhausColoursAndOffRestoresDefaults() throws Exception {
        CardHostStandIn host = host();
        host.addWidget(WIDGET, AUTHORITY, 2, 2, 451, 451);
        // Theme mode swaps the default tints for bauhaus_ colour resources and stores the scheme
        // in the theme_color_xml preferences.
        host.setThemeColorMode(true);
        int background = host.view(WIDGET, R.id.camera_layout_2x2).getInt("setBackgroundTintList");
        int text = host.view(WIDGET, R.id.camera_label_2x2).getInt("setTextColorWithColorRes");
        assertTrue(mApp.getResources().getResourceEntryName(background).startsWith("bauhaus_bg_"));
        assertTrue(mApp.getResources().getResourceEntryName(text).startsWith("bauhaus_fg_"));
        assertFalse(mApp.getSharedPreferences("theme_color_xml", Context.MODE_PRIVATE).getAll().isEmpty());

        // The scheme stays with the widget across redraws.
        host.resumeView(WIDGET);
        assertEquals(background, host.view(WIDGET, R.id.camera_layout_2x2).getInt("setBackgroundTintList"));

        // Switching theme mode off restores R.color.analog_clock_bg_color and empties
        // theme_color_xml.
        host.setThemeColorMode(false);
        assertEquals(R.color.analog_clock_bg_color,
                host.view(WIDGET, R.id.camera_layout_2x2).getInt("setBackgroundTintList"));
        assertTrue(mApp.getSharedPreferences("theme_color_xml", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void tapStartsCameraWithWidgetPreset() throws Exception {
        // The preset is written before the host exists, so the first draw already shows it. Mode
        // value "5" appears as "Video", and lens value "1" comes out as CAMERA_FACING 1.
        mApp.getSharedPreferences("camera_short_widget_" + WIDGET, Context.MODE_PRIVATE).edit()
                .putString("camera_mode_name_value", "5")
                .putString("camera_mode_name_entry_index", "1")
                .putString("camera_mode_lens_value", "1")
                .commit();
        CardHostStandIn host = host();
        host.addWidget(WIDGET, AUTHORITY, 2, 2, 451, 451);
        assertEquals("Video", host.view(WIDGET, R.id.camera_mode_2x2).getString("setText"));

        host.click(WIDGET);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.taltato.camera.WIDGET_CAMERA", started.getAction());
        assertEquals("video", started.getStringExtra("android.intent.extras.CAMERA_SUB_MODE"));
        assertEquals(1, started.getIntExtra("android.intent.extras.CAMERA_FACING", -1));
        assertEquals(String.valueOf(WIDGET), started.getStringExtra("android.intent.extras.CAMERA_FLAG_WIDGET"));
        String zoom = started.getStringExtra("android.intent.extras.CAMERA_FOCALLENGTH_VALUE");
        // The zoom extra carries more than the label does: only its first two characters are
        // expected to equal the zoom text on the card.
        assertEquals(host.view(WIDGET, R.id.camera_zoom_2x2).getString("setText"), zoom.substring(0, 2));

        // The camera's start reads the preset from the same intent.
        SettingContext settings = new SettingContext(mApp, started);
        // The intent is parsed the same way as a launch, with init before parseCameraMode. With no
        // EV or fps preset stored, both come back as "0".
        LaunchIntentParser parser = new LaunchIntentParser(settings, settings);
        parser.init(started);
        parser.parseCameraMode(started);
        assertTrue(parser.getWidgetFlag());
        assertEquals(String.valueOf(WIDGET), parser.getWidgetId());
        assertEquals(ModeIndex.VIDEO_ID, parser.getCameraModeTag().getSubMode());
        assertEquals(zoom, parser.getWidgetZoomValue());
        assertEquals("0", parser.getWidgetEVValue());
        assertEquals("0", parser.getResFps());
    }

    @Test
    public void settingChangePushesCardAndRemovalClearsSettings() throws Exception {
        CardHostStandIn host = host();
        host.addWidget(WIDGET, AUTHORITY, 2, 2, 451, 451);
        mApp.getSharedPreferences("camera_short_widget_" + WIDGET, Context.MODE_PRIVATE).edit()
                .putString("camera_label", "Street").commit();
        // The label is stored after the widget is added, so only this call brings it onto the
        // card.
        CameraWidgetManager.getInstance().onConfigChanged(WIDGET);
        assertEquals("Street", host.view(WIDGET, R.id.camera_label_2x2).getString("setText"));

        // Removal drops the card and empties the widget's preference file.
        host.remove(WIDGET);
        assertNull(host.card(WIDGET));
        assertTrue(mApp.getSharedPreferences("camera_short_widget_" + WIDGET, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void withoutHostUpdateIsDroppedAndThemeModeIsOff() {
        // No card service installed: the provider still builds its card, and publishing it fails quietly.
        Bundle options = new Bundle();
        // The spans of 2 by 2 and the api level go in the options bundle, and "99" is the widget
        // id passed as a string.
        options.putInt("span_x", 2);
        options.putInt("span_y", 2);
        options.putInt("api_level", 10);
        // Calls the provider directly through the content resolver, with the method
        // "updateAppWidget".
        mApp.getContentResolver().call(Uri.parse("content://" + AUTHORITY), "updateAppWidget", "99", options);
        // Idling the main looper makes any work the call posted run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CardWidgetManager.Companion.getInstance(mApp).isThemeColorModeEnabled());
        assertTrue(mApp.getSharedPreferences("theme_color_xml", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
