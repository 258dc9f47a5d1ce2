/*
 * Drives the settings screen as a person would, and checks both the live settings and what the
 * settings store keeps. openSettings starts the camera through CameraScreen, opens the centre menu
 * and taps its more icon. tapItem scrolls the list one position at a time until a view with the
 * title appears, then clicks its nearest ancestor with a click listener. changeMeshLineAndEncoder
 * builds on tapItem and is shared with RestoreDefaultsTest. The test changes rows, level-2 pages
 * and a choice dialog, leaves with back presses, and compares each key's value in memory with the
 * value read back from the store after the activity stops.
 */
package com.taltato.camera.ui.settingsui;

import static com.taltato.camera.ui.uinode.CameraCenterMenuUINodeTest.find;
import static com.taltato.camera.ui.uinode.CameraCenterMenuUINodeTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.ui.uicontext.CameraScreen;
import com.taltato.camera.ui.uinode.CameraCenterMenuUINodeTest;
import com.taltato.common.preference.CameraPreference;
import com.taltato.common.setting.SettingContextOutInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen that the centre menu's "more" opens on the screen CameraActivity builds at its start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /** Starts the camera and opens the settings screen from the centre menu's "more". */
    static CameraScreen openSettings() throws Exception {
        CameraScreen screen = CameraScreen.start();
        CameraCenterMenuUINodeTest.openCentreMenu(screen);
        screen.activity.findViewById(R.id.iv_more).performClick();
        // The recycler exists only once the settings screen has been inflated, so its presence
        // marks the screen as open.
        assertTrue(runUntil(() -> screen.activity.findViewById(R.id.settings_recycler) != null));
        return screen;
    }

    /** Scrolls the settings list to the item with this title and taps it. */
    static void tapItem(CameraScreen screen, String title) throws Exception {
        RecyclerView list = screen.activity.findViewById(R.id.settings_recycler);
        View item = null;
        // Items outside the laid-out window are not children of the list, so each position is
        // scrolled in before find searches; the loop stops at the first match.
        for (int p = 0; p < list.getAdapter().getItemCount() && item == null; p++) {
            list.scrollToPosition(p);
            // The result of runUntil is not checked: if layout never settles, the search simply
            // runs over what is laid out.
            runUntil(() -> !list.isLayoutRequested());
            item = find(list, title);
        }
        assertNotNull(title, item);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        // Drains the main looper so work posted by the click has run before the caller checks
        // anything.
        CameraScreen.idle();
    }

    /** Flips the mesh line's switch row and picks the video encoder's second option on its level-2 page. */
    static void changeMeshLineAndEncoder(CameraScreen screen) throws Exception {
        // The Grid lines row flips its switch in place, with no page in between.
        tapItem(screen, "Grid lines");
        tapItem(screen, "Video encoder");
        // option2_layout exists only on the encoder's level-2 page, so waiting for it waits for
        // that page to open.
        assertTrue(runUntil(() -> screen.activity.findViewById(R.id.option2_layout) != null));
        screen.activity.findViewById(R.id.option2_layout).performClick();
        screen.activity.findViewById(R.id.btn_setting_back).performClick();
        assertTrue(runUntil(() -> screen.activity.findViewById(R.id.settings_recycler) != null));
    }

    /** The value the settings store holds for the key, as the next start reads it. */
    private static String persisted(SettingContextOutInterface settings, String key) throws Exception {
        // Reads the private data depot and the preference's store group by reflection. It then
        // calls getPersistValue with null as its second argument, so the value comes from the
        // store rather than from the in-memory preference.
        CameraPreference pref = settings.getCameraPreference(key);
        Object depot = CameraScreen.field(settings.getClass(), "mDataDepot").get(settings);
        int group = (int) CameraScreen.field(pref.getClass(), "mStoreGroup").get(pref);
        return (String) depot.getClass().getMethod("getPersistValue", String.class, String.class, int.class)
                .invoke(depot, key, null, group);
    }

    @Test
    public void rowsAndLevel2PagesChangeTheSettingsAndTheStoreKeepsThem() throws Exception {
        CameraScreen screen = openSettings();
        SettingContextOutInterface settings = screen.ui.getSettingContext();
        // Each target is the opposite of the current value, so the test holds whichever way the
        // switch starts.
        String flipped = "on".equals(settings.getPreferenceValueFromKey("pref_camera_mesh_line_key")) ? "off" : "on";
        String ultraHdr = "on".equals(settings.getPreferenceValueFromKey("pref_ultra_hdr")) ? "off" : "on";
        // A group's label band stands right above its first row: rows are apart by at most the band and a line.
        RecyclerView list = screen.activity.findViewById(R.id.settings_recycler);
        // Gaps may be at most band plus an eighth of it: a band of 80 px allows 90 px between one
        // row's bottom and the next row's top.
        int band = screen.activity.getResources().getDimensionPixelSize(R.dimen.filter_item_size);
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            // More than one child is needed because the inner loop compares each child with the
            // one before it.
            assertTrue(runUntil(() -> list.getChildCount() > 1 && !list.isLayoutRequested()));
            for (int i = 1; i < list.getChildCount(); i++) {
                assertTrue(list.getChildAt(i).getTop() - list.getChildAt(i - 1).getBottom() <= band + band / 8);
            }
        }
        list.scrollToPosition(0);

        changeMeshLineAndEncoder(screen);
        tapItem(screen, "Watermark"); // the watermark page
        assertTrue(runUntil(() -> screen.activity.findViewById(R.id.watermark_device_logo_layout) != null));
        // Turns the device logo on, which is checked later as "on" for
        // pref_shutter_watermark_logo_key.
        screen.activity.findViewById(R.id.watermark_device_logo_layout).performClick();
        screen.activity.findViewById(R.id.btn_setting_back).performClick();
        assertTrue(runUntil(() -> screen.activity.findViewById(R.id.settings_recycler) != null));
        tapItem(screen, "Anti-flicker"); // more than two values: a dialog offers them all
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, choices.getCount());
        choices.performItemClick(choices.getChildAt(2), 2, 2); // 60 Hz
        CameraScreen.idle();
        tapItem(screen, "Ultra HDR"); // the Ultra HDR page
        assertTrue(runUntil(() -> screen.activity.findViewById(R.id.ultra_hdr_switch) != null));
        screen.activity.findViewById(R.id.ultra_hdr_switch).performClick();
        screen.activity.onBackPressed(); // back to the list, then out of the settings screen
        assertTrue(runUntil(() -> screen.activity.findViewById(R.id.settings_recycler) != null));
        // The second back press leaves the settings screen; isShown on its root turns false once
        // it is hidden.
        screen.activity.onBackPressed();
        View settingsScreen = screen.activity.findViewById(R.id.modes_and_settings_root);
        assertTrue(runUntil(() -> !settingsScreen.isShown()));

        assertEquals(flipped, settings.getPreferenceValueFromKey("pref_camera_mesh_line_key"));
        // The grid overlay's visibility must follow the flipped value: visible exactly when the
        // value is "on".
        assertEquals("on".equals(flipped), screen.activity.findViewById(R.id.mesh_line_view).getVisibility() == View.VISIBLE);
        assertEquals("video/hevc", settings.getPreferenceValueFromKey("pref_video_encoder_key"));
        assertEquals("on", settings.getPreferenceValueFromKey("pref_shutter_watermark_logo_key"));
        assertEquals(ultraHdr, settings.getPreferenceValueFromKey("pref_ultra_hdr"));
        assertEquals("60hz", settings.getPreferenceValueFromKey("pref_camera_antibanding_key"));
        // The activity is stopped before the store reads, so they see the store as the stop leaves
        // it, which is what the next start would read.
        screen.controller.pause().stop();
        assertEquals(flipped, persisted(settings, "pref_camera_mesh_line_key"));
        assertEquals("video/hevc", persisted(settings, "pref_video_encoder_key"));
        assertEquals("on", persisted(settings, "pref_shutter_watermark_logo_key"));
        assertEquals(ultraHdr, persisted(settings, "pref_ultra_hdr"));
        assertEquals("60hz", persisted(settings, "pref_camera_antibanding_key"));
        screen.controller.destroy();
    }
}
