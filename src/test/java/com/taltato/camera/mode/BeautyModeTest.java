/*
 * Checks that the eye slider of the beauty mode, opened from the mode grid, moves under a real
 * drag and that its level reaches two places: the UI's stored preference and
 * BeautyShotUtil.levels. It then takes a photo and checks that exactly one image is saved and that
 * the engine level is unchanged. ModeScreen drives the activity and waits on its looper between
 * steps.
 */
package com.taltato.camera.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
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
    /**
     * Searches depth-first in child order and returns the first SeekBar it meets. Because the loop
     * condition re-tests instanceof, a leaf view that is not a SeekBar skips the loop and yields
     * null, as does a group with no SeekBar inside it.
     */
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
        // The UI context sits behind two private fields, so it is read by reflection through the
        // scheduler's field rather than through any public getter.
        CameraUIContext ui = (CameraUIContext) ModeScreen.field(ModeScreen.field(activity, "mCameraScheduler"), "mCameraUI");
        screen.choose("Beauty", BeautyMode.class);

        // The eyes tab shows its slider; a finger dragged along it on the screen moves it, as nothing over the
        // panel takes the touch.
        // The panel is built on the main looper after the mode opens; its tabs take taps once they have their listener.
        assertTrue(ModeScreen.runUntil(() -> activity.findViewById(R.id.eyes_tab) != null && activity.findViewById(R.id.eyes_tab).hasOnClickListeners()));
        activity.findViewById(R.id.eyes_tab).performClick();
        SeekBar eyes = seekBarIn(activity.findViewById(R.id.eyes_bigger_seek_bar));
        // A width above zero means layout has run, so the on-screen coordinates read below are
        // real; the idle check keeps the drag from landing while the screen is still busy.
        assertTrue(ModeScreen.runUntil(() -> eyes.isShown() && eyes.getWidth() > 0 && ModeScreen.proxy(activity).isIdle()));
        int before = eyes.getProgress();
        int[] at = new int[2];
        eyes.getLocationInWindow(at);
        // The drag starts at the slider's centre and ends a quarter of its width to the right; for
        // a 400-pixel slider that is from x+200 to x+300, in ten 10-pixel steps 20 ms apart.
        float x = at[0] + eyes.getWidth() / 2f, y = at[1] + eyes.getHeight() / 2f, dx = eyes.getWidth() / 4f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Kept as a string because the preference store returns strings, so the later comparison
        // can use equals directly.
        String level = String.valueOf(eyes.getProgress());
        assertTrue(eyes.getProgress() > before);
        assertTrue(ModeScreen.runUntil(() -> level.equals(ui.getSettingContext().getPreferenceValueFromKey("pref_fb_bigeye_key"))));
        assertTrue(ModeScreen.runUntil(() -> BeautyShotUtil.levels[2] == Integer.parseInt(level)));

        screen.shutter();
        assertTrue(ModeScreen.runUntil(() -> screen.images() == 1));
        // Checks that the capture itself does not reset the engine's eye level back from the
        // dragged value.
        assertEquals(Integer.parseInt(level), BeautyShotUtil.levels[2]);
        controller.pause().stop().destroy();
    }
}
