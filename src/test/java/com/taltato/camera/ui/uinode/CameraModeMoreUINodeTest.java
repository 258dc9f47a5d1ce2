package com.taltato.camera.ui.uinode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.adapter.ModeEditMenuAdapter;
import com.taltato.camera.mode.ModeScreen;
import com.taltato.camera.ui.uicontext.CameraScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In the more-modes editor a mode dragged from the "more" list onto the tab joins the bottom bar;
 * leaving the editor with OK stores the new order, which the next start of the camera reads back, and Back
 * then closes the more-modes menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraModeMoreUINodeTest {

    @Test
    public void modeMovedToTheBottomBarStaysThereAfterRestart() throws Exception {
        CameraScreen screen = CameraScreen.start();
        screen.ui.showMoreModes();
        CameraScreen.idle();
        screen.activity.findViewById(R.id.mode_edit).performClick();
        CameraScreen.idle();
        ViewGroup more = screen.activity.findViewById(R.id.mode_more_root); // the editor is in front of the list
        assertEquals(R.id.mode_edit_root, more.getChildAt(more.getChildCount() - 1).getId());
        RecyclerView menu = screen.activity.findViewById(R.id.mode_edit_menu);
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1080, 4000);
        ModeEditMenuAdapter adapter = (ModeEditMenuAdapter) menu.getAdapter();
        assertFalse("no mode in the more list", adapter.getMoreModeList().isEmpty());
        int tab = adapter.getInternalTabPosition();
        String moved = adapter.getMoreModeList().get(0).modeData.getValue();
        assertFalse(screen.ui.isBottomMode(moved));

        CameraModeMoreUINode node = screen.get(screen.ui, "mModeMoreUINode");
        ItemTouchHelper helper = screen.get(node, "mTouchHelper");
        ItemTouchHelper.Callback callback = screen.get(helper, "mCallback");
        RecyclerView.ViewHolder from = menu.findViewHolderForAdapterPosition(tab + 1);
        RecyclerView.ViewHolder onto = menu.findViewHolderForAdapterPosition(tab);
        assertNotNull(from);
        assertNotNull(onto);
        callback.onMove(menu, from, onto);
        screen.activity.findViewById(R.id.mode_edit_confirm).performClick();
        CameraScreen.idle();
        assertTrue(screen.ui.isBottomMode(moved));
        screen.activity.onBackPressed(); // then Back closes the menu
        assertTrue(ModeScreen.runUntil(() -> !screen.ui.isModeMoreShowing()));
        screen.controller.pause().stop().destroy();

        CameraScreen again = CameraScreen.start();
        assertTrue(again.ui.isBottomMode(moved));
    }
}
