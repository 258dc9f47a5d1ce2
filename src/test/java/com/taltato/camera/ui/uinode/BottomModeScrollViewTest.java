/*
 * Tests the bottom mode bar alone and on the full screen. The first test feeds three ModeData
 * entries into a bare BottomModeScrollView in a plain activity and records each tap as
 * value@position. It also checks that setCurPos with an index out of range keeps the earlier
 * selection. The second test has ModeScreen choose Video, then polls until that label's centre,
 * including the row's translation, lies within one pixel of the bar's centre.
 */
package com.taltato.camera.ui.uinode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.taltato.camera.R;
import com.taltato.camera.mode.CameraVideoMode;
import com.taltato.camera.mode.ModeScreen;
import com.taltato.common.ModeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The bottom mode bar: a tap on a mode hands that mode to the listener (which switches the mode),
 * the selection follows setCurPos and out-of-range positions leave it unchanged; the row slides to
 * centre the mode a user taps.
 */
@RunWith(RobolectricTestRunner.class)
public class BottomModeScrollViewTest {

    @Test
    public void tapReportsTheModeAndSelectionFollowsCurPos() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BottomModeScrollView bar = new BottomModeScrollView(activity, null);
        // Three modes, so valid positions are 0 to 2.
        List<ModeData> modes = List.of(new ModeData("Photo", "photo", -1, -1, 0),
                new ModeData("Video", "video", -1, -1, 1), new ModeData("More", "more", -1, -1, 2));
        bar.setData(modes);
        List<String> tapped = new ArrayList<>();
        bar.setOnItemClickListener(holder -> tapped.add(holder.mModeData.getValue() + "@" + holder.mPosition));

        bar.setCurPos(1, false);
        // getCurPos is still 1 afterwards, so the tap only reports position 2 to the listener and
        // does not move the selection itself.
        bar.findViewHolderByPosition(2).mItemView.performClick();
        // 7 lies outside 0..2, so the selection must stay at 1.
        bar.setCurPos(7, false);

        assertEquals(List.of("more@2"), tapped);
        assertEquals(1, bar.getCurPos());
        assertTrue(bar.findViewHolderByPosition(1).mItemView.isSelected());
        assertEquals("Video", ((TextView) bar.findViewHolderByPosition(1).mItemView).getText().toString());
        // No holder exists past the last of the three modes.
        assertNull(bar.findViewHolderByPosition(3));
    }

    @Test
    public void tappedModeSlidesToTheCentre() throws Exception {
        ModeScreen screen = new ModeScreen();
        screen.start();
        screen.choose("Video", CameraVideoMode.class);
        View bar = screen.activity.findViewById(R.id.bottom_horizon_scroll_view);
        assertTrue(ModeScreen.runUntil(() -> {
            View item = ModeScreen.findText(bar, "Video");
            // The row's translation plus the item's left plus half its width: a translation of
            // -120, left 300 and width 80 give 220, the centre of a bar 440 px wide.
            float centre = ((View) item.getParent()).getTranslationX() + item.getLeft() + item.getWidth() / 2f;
            return Math.abs(centre - bar.getWidth() / 2f) < 1;
        }, 100));
    }
}
