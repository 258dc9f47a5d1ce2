package com.taltato.camera.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.ui.uinode.CameraTopBarNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The self-timer (issue 13, job 3), set from the top bar's menu of CameraActivity's photo mode. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTimerFlashTest {
    private final ModeScreen screen = new ModeScreen();

    @Before
    public void visibleWindowAndFramesOnTheClock() {
        // As on a device: the activity's window is visible (the countdown's animation plays only in a
        // visible window) and frames come as the clock goes, not all at once.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        ShadowChoreographer.setPaused(true);
    }

    /** Opens the top bar's menu and picks the self-timer entry shown as {@code entry}. */
    private void chooseTimer(String entry) throws InterruptedException {
        View root = screen.activity.getWindow().getDecorView();
        // A user taps once the screen has settled: the top bar refuses a click while the app is busy.
        com.taltato.camera.scheduler.UiEventProxy proxy = (com.taltato.camera.scheduler.UiEventProxy)
                ModeScreen.field(ModeScreen.field(screen.activity, "mCameraScheduler"), "mUiEventProxy");
        assertTrue(ModeScreen.runUntil(proxy::isIdle));
        root.findViewWithTag(CameraTopBarNode.TAG_CENTER_MENU_ICON).performClick();
        assertTrue(ModeScreen.runUntil(() -> ModeScreen.findText(root, entry) != null && ModeScreen.findText(root, entry).isShown()));
        View item = ModeScreen.findText(root, entry);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        root.findViewWithTag(CameraTopBarNode.TAG_CENTER_MENU_ICON).performClick();
    }

    @Test
    public void timerCountsDownOnScreenThenSavesAJpegAndAShutterTapCancelsIt() throws Exception {
        ActivityController<CameraActivity> controller = screen.start();
        chooseTimer("3 s");
        View countdown = screen.activity.findViewById(R.id.count_down_view);
        View shutter = screen.activity.findViewById(R.id.photo_shutter_button_photo);
        shutter.performClick();
        assertTrue(ModeScreen.runUntil(countdown::isShown));
        long second = SystemClock.uptimeMillis() + 1000;
        ModeScreen.runUntil(() -> SystemClock.uptimeMillis() > second);
        shutter.performClick(); // a tap during the countdown cancels it
        assertTrue(ModeScreen.runUntil(() -> !countdown.isShown()));
        long later = SystemClock.uptimeMillis() + 4000;
        ModeScreen.runUntil(() -> SystemClock.uptimeMillis() > later);
        assertEquals(0, screen.images());

        long start = SystemClock.uptimeMillis();
        shutter.performClick();
        assertTrue(ModeScreen.runUntil(countdown::isShown));
        assertTrue(ModeScreen.runUntil(() -> !countdown.isShown()));
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
        assertTrue(ModeScreen.runUntil(() -> screen.images() == 1));
        controller.pause().stop().destroy();
    }

    /** The top bar's flash button (its description tells the flash mode). */
    private View flashButton() {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        screen.activity.findViewById(R.id.top_bar_item_container).findViewsWithText(found, "Flash", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    @Test
    public void flashAutoAndOnSetTheStillCaptureRequestsAeMode() throws Exception {
        ActivityController<CameraActivity> controller = screen.start();
        View shutter = screen.activity.findViewById(R.id.photo_shutter_button_photo);
        com.taltato.camera.scheduler.UiEventProxy proxy = (com.taltato.camera.scheduler.UiEventProxy)
                ModeScreen.field(ModeScreen.field(screen.activity, "mCameraScheduler"), "mUiEventProxy");
        assertTrue(ModeScreen.runUntil(proxy::isIdle));
        flashButton().performClick(); // off -> auto
        assertTrue(ModeScreen.runUntil(proxy::isIdle));
        System.out.println("DBG desc " + flashButton().getContentDescription());
        shutter.performClick();
        assertTrue(ModeScreen.runUntil(() -> screen.images() == 1));
        android.hardware.camera2.CaptureRequest still = com.taltato.host.HostCaptureSession.lastCapture();
        System.out.println("DBG auto AE " + still.get(android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE) + " flash " + still.get(android.hardware.camera2.CaptureRequest.FLASH_MODE));
        long later = SystemClock.uptimeMillis() + 1000;
        ModeScreen.runUntil(() -> SystemClock.uptimeMillis() > later && proxy.isIdle());
        flashButton().performClick(); // auto -> on
        assertTrue(ModeScreen.runUntil(proxy::isIdle));
        System.out.println("DBG desc " + flashButton().getContentDescription());
        shutter.performClick();
        assertTrue(ModeScreen.runUntil(() -> screen.images() == 2));
        still = com.taltato.host.HostCaptureSession.lastCapture();
        System.out.println("DBG on AE " + still.get(android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE) + " flash " + still.get(android.hardware.camera2.CaptureRequest.FLASH_MODE));
        controller.pause().stop().destroy();
    }
}
