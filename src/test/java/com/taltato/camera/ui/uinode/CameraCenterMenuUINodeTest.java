/*
 * Supplies the polling and view-search helpers used by the other screen tests, and tests the
 * centre menu. runUntil alternates a condition check with a 10 ms sleep and a main-looper drain.
 * find searches a view tree depth first by tag or by TextView text. openCentreMenu waits for the
 * top bar's icon and an idle, accessible event proxy before clicking it. The tests set a quick
 * option and open settings through more, and close the menu with a fast upward swipe over its
 * list.
 */
package com.taltato.camera.ui.uinode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltato.camera.R;
import com.taltato.camera.ui.uicontext.CameraScreen;
import com.taltato.common.preference.ListPreference;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The centre menu that the top bar's menu icon opens on the screen CameraActivity builds at its start. */
@RunWith(RobolectricTestRunner.class)
public class CameraCenterMenuUINodeTest {

    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        boolean held = false;
        // Up to 6000 rounds of 10 ms, about 60 s; the assignment in the loop condition keeps the
        // latest result, so the loop ends on the first true.
        for (int i = 0; i < 6000 && !(held = condition.getAsBoolean()); i++) {
            Thread.sleep(10);
            CameraScreen.idle();
        }
        // One last check, because the condition may have turned true during the final drain.
        return held || condition.getAsBoolean();
    }

    public static View find(View v, Object textOrTag) {
        // The tag is compared with equals on the argument, so the same String can match either a
        // tag or a TextView's text.
        if (textOrTag.equals(v.getTag())
                || v instanceof TextView && ((TextView) v).getText().toString().equals(textOrTag)) {
            return v;
        }
        // Children are searched in order and the first match wins, so with duplicate titles the
        // earliest in the tree is returned.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), textOrTag);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the centre menu as a person does, with the top bar's menu icon. */
    public static void openCentreMenu(CameraScreen screen) throws InterruptedException {
        View bar = screen.activity.findViewById(R.id.camera_top_bar);
        // A person taps once the preview runs and the camera takes input.
        assertTrue(runUntil(() -> find(bar, CameraTopBarNode.TAG_CENTER_MENU_ICON) != null
                && screen.ui.getUiEventProxy().isIdle() && screen.ui.getUiEventProxy().isUIAccessible()));
        // The icon is looked up again, since runUntil returns only a boolean.
        find(bar, CameraTopBarNode.TAG_CENTER_MENU_ICON).performClick();
        assertTrue(runUntil(() -> screen.ui.isCameraCenterMenuShow()
                && screen.activity.findViewById(R.id.iv_more) != null));
    }

    @Test
    public void quickOptionSetsItsSettingAndMoreOpensTheSettingsScreen() throws Exception {
        CameraScreen screen = CameraScreen.start();
        openCentreMenu(screen);
        // The option buttons share a parent with the Self timer title, so that parent is the row
        // to search.
        View timerRow = (View) find(screen.activity.findViewById(R.id.rv_center_menu), "Self timer").getParent();
        ListPreference timer = (ListPreference) screen.ui.getSettingContext().getCameraPreference("pref_camera_self_timer_key");

        find(timerRow, "3 s").performClick();

        // Finds "3 s" among the entries and takes the entry value at the same index, so the stored
        // string is not written into the test.
        String threeSeconds = timer.getEntryValues()[Arrays.asList(timer.getEntries()).indexOf("3 s")].toString();
        assertEquals(threeSeconds, screen.ui.getSettingContext().getPreferenceValueFromKey("pref_camera_self_timer_key"));
        assertEquals(threeSeconds, screen.ui.getViewModel().getShutterTimerValue().getValue()); // the shutter's countdown reads it
        // Polled because the selection marks may update after the value is set.
        assertTrue(runUntil(() -> find(timerRow, "3 s").isSelected() && !find(timerRow, "Off").isSelected()));

        // High picture size takes the sensor's full-resolution capture size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a later tap, not a double tap
        find((View) find(screen.activity.findViewById(R.id.rv_center_menu), "High picture size").getParent(), "On").performClick();
        assertTrue(runUntil(() -> new Size(8000, 6000).equals(screen.ui.getSettingContext().getPictureSize())));

        screen.activity.findViewById(R.id.iv_more).performClick();

        assertTrue(runUntil(() -> screen.activity.findViewById(R.id.settings_recycler) != null));
        // Opening settings closes the menu.
        assertFalse(screen.ui.isCameraCenterMenuShow());
        screen.controller.pause().stop().destroy();
    }

    @Test
    public void quickSwipeUpOnTheOpenMenuClosesIt() throws Exception {
        CameraScreen screen = CameraScreen.start();
        // Opened without the icon, whose fast-click guard keeps the last tap's time in a static field.
        assertTrue(runUntil(() -> screen.ui.getUiEventProxy().isIdle() && screen.ui.getUiEventProxy().isUIAccessible()));
        screen.ui.handleCameraCenterMenuUINodeChange(true);
        assertTrue(runUntil(() -> screen.ui.isCameraCenterMenuShow() && screen.activity.findViewById(R.id.iv_more) != null));
        View list = screen.activity.findViewById(R.id.rv_center_menu);

        // A finger flicks up across the rows, as to push the dropped-down menu back.
        float x = list.getWidth() / 2f, y = list.getHeight() * 0.8f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) {
            // Moves of 60 px every 10 ms; the up lands 240 px above the start at 40 ms, an average
            // of 6 px per ms.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - 60 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y - 240, 0));

        assertTrue(runUntil(() -> !screen.ui.isCameraCenterMenuShow()));
        screen.controller.pause().stop().destroy();
    }
}
