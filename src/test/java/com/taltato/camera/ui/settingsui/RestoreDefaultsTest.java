/*
 * Opens the settings screen through SettingsScreenTest's helpers and changes the grid-line and
 * video-encoder settings. It then taps Restore defaults and checks that a confirmation dialog
 * shows while every value stays as changed. Only after the dialog's reset button is clicked does
 * it poll with runUntil until both keys hold their default values again and the list shows the
 * encoder's default option.
 */
package com.taltato.camera.ui.settingsui;

import static com.taltato.camera.ui.uinode.CameraCenterMenuUINodeTest.find;
import static com.taltato.camera.ui.uinode.CameraCenterMenuUINodeTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.ui.uicontext.CameraScreen;
import com.taltato.common.setting.SettingContextOutInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Restore defaults on the settings screen (a class of its own: the app keeps static state per process). */
@RunWith(RobolectricTestRunner.class)
public class RestoreDefaultsTest {

    @Test
    public void restoreDefaultsAsksThenResetsTheSettingsAndTheList() throws Exception {
        CameraScreen screen = SettingsScreenTest.openSettings();
        SettingContextOutInterface settings = screen.ui.getSettingContext();
        // The grid-line value is captured before any change, so the reset is checked against the
        // start value, while the encoder is compared with fixed strings.
        String meshLine = settings.getPreferenceValueFromKey("pref_camera_mesh_line_key");
        SettingsScreenTest.changeMeshLineAndEncoder(screen);

        SettingsScreenTest.tapItem(screen, "Restore defaults");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("video/hevc", settings.getPreferenceValueFromKey("pref_video_encoder_key")); // nothing reset before OK
        // Confirms the flip took effect; otherwise the later equality with meshLine would hold
        // without any reset.
        assertNotEquals(meshLine, settings.getPreferenceValueFromKey("pref_camera_mesh_line_key"));
        dialog.findViewById(R.id.reset).performClick();

        // The settings thread resets every setting.
        assertTrue(runUntil(() -> "video/avc".equals(settings.getPreferenceValueFromKey("pref_video_encoder_key"))
                && meshLine.equals(settings.getPreferenceValueFromKey("pref_camera_mesh_line_key"))));
        RecyclerView list = screen.activity.findViewById(R.id.settings_recycler);
        assertTrue(runUntil(() -> {
            // Scrolling to the last position brings the encoder row into the laid-out children so
            // find can reach it; this is repeated on each poll because the list may rebind after
            // the reset.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            View encoder = find(list, "Video encoder");
            // The search runs in the parent of the title view, so it reads the option text shown
            // beside the Video encoder title.
            return encoder != null && find((View) encoder.getParent(), "H.264") != null;
        }));
        screen.controller.pause().stop().destroy();
    }
}
