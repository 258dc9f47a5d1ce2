package com.taltato.camera.ui.uicontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.TextView;

import com.taltato.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Codes sent by a node or by the module reach, through the context, the node that shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraUIContextTest {

    @Test
    public void superMacroPanelRequirementShowsAndHidesTheModeTip() throws Exception {
        CameraScreen screen = CameraScreen.start();
        screen.ui.sendCommand(200, 12, 0, null, 0);
        CameraScreen.idle();
        screen.ui.onFirstPreviewFrameArrived();
        CameraScreen.idle();
        TextView hint = screen.activity.findViewById(R.id.mode_capture_tips_hint);
        assertEquals(screen.activity.getString(R.string.super_macro_tip), hint.getText().toString());
        assertEquals(View.VISIBLE, ((View) hint.getParent()).getVisibility());

        screen.ui.sendCommand(201, 12, 0, null, 0);
        CameraScreen.idle();
        assertNotEquals(View.VISIBLE, ((View) hint.getParent()).getVisibility());
    }

    @Test
    public void moduleLensOcclusionIsToldByTheTipAndCleared() throws Exception {
        CameraScreen screen = CameraScreen.start();
        screen.ui.getModuleCallback().onLensOcclusion(true);
        CameraScreen.idle();
        TextView tip = screen.activity.findViewById(R.id.tip_msg);
        assertEquals(screen.activity.getString(R.string.don_t_cover_the_lens), tip.getText().toString());
        View layout = screen.activity.findViewById(R.id.short_term_tip_layout);
        assertEquals(View.VISIBLE, layout.getVisibility());

        screen.ui.getModuleCallback().onLensOcclusion(false);
        CameraScreen.idle();
        assertNotEquals(View.VISIBLE, layout.getVisibility());
    }
}
