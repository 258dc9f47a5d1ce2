/*
 * Checks the launcher activity's UI context: how the settings screen is first added, and how codes
 * and module callbacks turn into tips and recording state. The first test creates the activity
 * only up to create, so it can hook the root view before the screen is built, and then finishes
 * the lifecycle itself. The other tests use CameraScreen.start and drain the main looper after
 * each call, so posted UI work has landed before they assert.
 */
package com.taltato.camera.ui.uicontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.mode.ModeScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The screen the context builds at the start, and codes sent by a node or by the module reach,
 * through the context, the node that shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraUIContextTest {

    @Test
    public void settingsScreenIsBuiltHiddenWithNothingSlidingOverTheCamera() throws Exception {
        // Repeats CameraScreen.start's setup by hand, because start runs the whole lifecycle and
        // the listener below must be attached before the activity resumes.
        ShadowSystemProperties.override("ro.product.device", "Tetris");
        ModeScreen.grantPermissions(RuntimeEnvironment.getApplication());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).create();
        Object scheduler = CameraScreen.field(CameraActivity.class, "mCameraScheduler").get(controller.get());
        CameraUIContext ui = (CameraUIContext) CameraScreen.field(scheduler.getClass(), "mCameraUI").get(scheduler);
        // The settings root is added to mRootView, so the hierarchy listener goes there.
        ViewGroup root = (ViewGroup) CameraScreen.field(CameraUIContext.class, "mRootView").get(ui);
        // The screen is built once its window shows; the settings screen's state as it is built.
        List<String> built = new ArrayList<>();
        root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child.getId() == R.id.modes_and_settings_root) {
                    // Posting to the front of the main queue records the visibility and the
                    // wrapper's animation just after the add, before work already queued can
                    // change them.
                    new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> built.add(child.getVisibility()
                            + " " + child.findViewById(R.id.mode_and_settings_wrapper).getAnimation()));
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) { }
        });
        // Completes the lifecycle begun at create.
        controller.start().postCreate(null).resume().visible();
        assertTrue(ModeScreen.runUntil(() -> !built.isEmpty()));
        // View.GONE is 8, so the expected string reads "8 null": hidden, with no animation on the
        // wrapper.
        assertEquals(View.GONE + " null", built.get(0));
        controller.pause().stop().destroy();
    }

    @Test
    public void superMacroPanelRequirementShowsAndHidesTheModeTip() throws Exception {
        CameraScreen screen = CameraScreen.start();
        // Code 200 with argument 12; code 201 with the same argument later undoes it.
        screen.ui.sendCommand(200, 12, 0, null, 0);
        CameraScreen.idle();
        // Reports the first preview frame before the tip's text and its parent's visibility are
        // read.
        screen.ui.onFirstPreviewFrameArrived();
        CameraScreen.idle();
        TextView hint = screen.activity.findViewById(R.id.mode_capture_tips_hint);
        assertEquals(screen.activity.getString(R.string.super_macro_tip), hint.getText().toString());
        // Visibility is checked on the hint's parent, which is the view that shows or hides the
        // tip.
        assertEquals(View.VISIBLE, ((View) hint.getParent()).getVisibility());

        screen.ui.sendCommand(201, 12, 0, null, 0);
        CameraScreen.idle();
        // assertNotEquals accepts both GONE and INVISIBLE.
        assertNotEquals(View.VISIBLE, ((View) hint.getParent()).getVisibility());
    }

    @Test
    public void moduleLensOcclusionIsToldByTheTipAndCleared() throws Exception {
        CameraScreen screen = CameraScreen.start();
        // Calls the module callback directly, as the module would.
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

    @Test
    public void aVideoStartIsShownAsAnOrdinaryRecordingNotAShortVideo() throws Exception {
        CameraScreen screen = CameraScreen.start();
        // Called on the context itself, while the next test takes the module-callback path with
        // the same arguments.
        screen.ui.onVideoCaptureStart(-1, 30.0);
        CameraScreen.idle();
        assertTrue(screen.ui.isVideoRecording());
        assertFalse(screen.ui.isShortVideoRecording());
        // The quick-record drag view of a short video is not inflated.
        assertNull(screen.activity.findViewById(R.id.recording_drag_view));
    }

    @Test
    public void aRecordingWithoutAMaximumDurationShowsNoProgressBar() throws Exception {
        CameraScreen screen = CameraScreen.start();
        screen.ui.getModuleCallback().onVideoCaptureStart(-1, 30.0); // as the video mode starts a recording
        CameraScreen.idle();
        assertTrue(screen.ui.isVideoRecording());
        View bar = screen.activity.findViewById(R.id.video_progress_bar);
        // Passes both when the bar was never inflated and when it exists but is not shown.
        assertTrue(bar == null || !bar.isShown());
    }
}
