/*
 * Picks the first top-bar preference button that is enabled, has more than one entry value and is
 * not in the excluded key list, then taps it once per entry value. After each tap it checks the
 * setting context for the next value and samples the icon colour. A second test starts and stops a
 * shot count on the top-bar node and checks the item container is visible. The helpers find
 * buttons by walking the view tree, tap with a raw touch pair, and sample the drawn icon.
 */
package com.taltato.camera.ui.uinode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.taltato.camera.ui.commonui.MyPreferenceButton;
import com.taltato.camera.ui.uicontext.CameraScreen;
import com.taltato.common.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A tap on a top-bar item moves its list preference to the next entry, wrapping at the end, and
 * the value is written through the setting context; the button shows each value's own icon.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTopBarNodeTest {
    /**
     * A button whose preference key is in this list is never picked for the cycling test.
     */
    private static final List<String> OWN_HANDLING = Arrays.asList("pref_filter_key",
            "pref_color_mode_key", "pref_google_lens_key", "pref_camera_flashmode_key");

    @Test
    public void tapCyclesThePreferenceThroughItsEntries() throws Exception {
        CameraScreen screen = CameraScreen.start();
        MyPreferenceButton button = null;
        List<MyPreferenceButton> buttons = new ArrayList<>();
        collect(screen.activity.findViewById(com.taltato.camera.R.id.top_bar_item_container), buttons);
        for (MyPreferenceButton b : buttons) {
            ListPreference p = b.getPref();
            // All four conditions must hold; a single-value list could not show a change of value.
            if (p != null && p.isEnabled() && p.getEntryValues().length > 1 && !OWN_HANDLING.contains(p.getKey())) {
                button = b;
                break;
            }
        }
        // Fails here rather than with a null pointer later when no button qualifies.
        assertNotNull("no cyclable top-bar item", button);
        ListPreference pref = button.getPref();
        CharSequence[] values = pref.getEntryValues();
        Set<Integer> colours = new HashSet<>();
        // One tap per entry brings the value full circle; with three values starting at index 2
        // the expected values are those at 0, 1, then 2.
        for (int i = 0; i < values.length; i++) {
            // Read afresh before every tap, so each expectation follows from the value the last
            // tap left.
            int index = pref.findIndexOfEntryValue(pref.getValue());
            // The modulo wraps the last entry to the first: with three values, index 2 expects
            // values[0].
            String expected = values[(index + 1) % values.length].toString();
            tap(button);
            CameraScreen.idle();
            assertEquals(expected, screen.ui.getSettingContext().getPreferenceValueFromKey(pref.getKey()));
            // Values repeat in no iteration, so the set size equals the entry count only if every
            // value's icon samples a different colour.
            colours.add(shownColour(button));
        }
        // Each value draws its own icon, told apart by its colour.
        assertEquals(values.length, colours.size());
    }

    @Test
    public void theItemsComeBackWhenABurstEndsWhileTheShutterIsStillHeld() throws Exception {
        CameraScreen screen = CameraScreen.start();
        CameraTopBarNode node = screen.get(screen.ui, "mTopBarNode");
        node.onTopBarShotCountStarted("12");
        // The stop call takes true, and the container must still be visible afterwards.
        node.onTopBarShotCountStopped(true);
        assertEquals(View.VISIBLE, screen.activity.findViewById(com.taltato.camera.R.id.top_bar_item_container).getVisibility());
    }

    /** The colour at the left of the button's icon, inside its shape. */
    private static int shownColour(MyPreferenceButton button) {
        Drawable icon = button.getDrawable();
        assertNotNull(button.getPref().getKey() + " draws nothing", icon);
        // Sized to the drawable's intrinsic size; a drawable reporting no intrinsic size (-1)
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        // For a 48 by 48 icon this samples the pixel at (4, 24), near the left edge at mid height.
        int colour = bitmap.getPixel(bitmap.getWidth() / 12, bitmap.getHeight() / 2);
        // A fully opaque sample means the point lies inside the icon's shape and not on
        // transparent background.
        assertEquals(0xFF, Color.alpha(colour));
        return colour;
    }

    /**
     * Depth-first in child order; a matched button's children are not searched and other leaf
     * views are ignored.
     */
    private static void collect(View view, List<MyPreferenceButton> out) {
        if (view instanceof MyPreferenceButton) {
            out.add((MyPreferenceButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events are at local point (1, 1) with no meta state, the up event 50 ms after the
        // down.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        // Moves the wall clock one second ahead of now after each tap.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
    }
}
