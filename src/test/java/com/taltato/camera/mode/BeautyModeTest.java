package com.taltato.camera.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.modeLegacyV2.BeautyMode;
import com.taltato.camera.ui.uicontext.CameraUIContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Beauty mode (id 1) reached from the more-modes grid of CameraActivity: its levels reach the beauty engine, and it saves. */
@RunWith(RobolectricTestRunner.class)
public class BeautyModeTest {
    private static SeekBar seekBarIn(View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SeekBar found = seekBarIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void eyeLevelReachesTheEngineAndThePhotoSaves() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        CameraActivity activity = screen.activity;
        CameraUIContext ui = (CameraUIContext) ModeScreen.field(ModeScreen.field(activity, "mCameraScheduler"), "mCameraUI");
        screen.choose("Beauty", BeautyMode.class);

        // The eyes tab shows its slider; the arrow keys move it as a user would.
        // The panel is built on the main looper after the mode opens; its tabs take taps once they have their listener.
        assertTrue(ModeScreen.runUntil(() -> activity.findViewById(R.id.eyes_tab) != null && activity.findViewById(R.id.eyes_tab).hasOnClickListeners()));
        activity.findViewById(R.id.eyes_tab).performClick();
        SeekBar eyes = seekBarIn(activity.findViewById(R.id.eyes_bigger_seek_bar));
        int before = eyes.getProgress();
        for (int i = 0; i < 10; i++) {
            eyes.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        String level = String.valueOf(eyes.getProgress());
        assertTrue(eyes.getProgress() > before);
        assertTrue(ModeScreen.runUntil(() -> level.equals(ui.getSettingContext().getPreferenceValueFromKey("pref_fb_bigeye_key"))));
        assertTrue(ModeScreen.runUntil(() -> BeautyShotUtil.levels[2] == Integer.parseInt(level)));

        screen.shutter();
        assertTrue(ModeScreen.runUntil(() -> screen.images() == 1));
        assertEquals(Integer.parseInt(level), BeautyShotUtil.levels[2]);
        controller.pause().stop().destroy();
    }
}
