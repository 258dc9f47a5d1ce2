package com.taltato.camera.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.view.View;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.ui.uinode.CameraTopBarNode;
import com.taltato.host.HostCaptureSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The self-timer and the flash, set from the top bar of CameraActivity's photo mode. */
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

    /** Each test starts the app's process afresh, but the JVM keeps the last top-bar click of the test before. */
    @Before
    public void freshProcess() throws ReflectiveOperationException {
        java.lang.reflect.Field last = com.taltato.camera.ui.utils.Utils.class.getDeclaredField("sLastClickViewId");
        last.setAccessible(true);
        last.setInt(null, View.NO_ID);
    }

    /** Runs until the screen has settled: a user taps then, and the top bar refuses a click while the app is busy. */
    private void settle() throws InterruptedException {
        com.taltato.camera.scheduler.UiEventProxy proxy = (com.taltato.camera.scheduler.UiEventProxy)
                ModeScreen.field(ModeScreen.field(screen.activity, "mCameraScheduler"), "mUiEventProxy");
        assertTrue(ModeScreen.runUntil(proxy::isIdle));
    }

    /** Opens the top bar's menu and picks the self-timer entry shown as {@code entry}. */
    private void chooseTimer(String entry) throws InterruptedException {
        View root = screen.activity.getWindow().getDecorView();
        settle();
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
        screen.shutter();
        assertTrue(ModeScreen.runUntil(countdown::isShown));
        long second = SystemClock.uptimeMillis() + 1000;
        ModeScreen.runUntil(() -> SystemClock.uptimeMillis() > second);
        shutter.performClick(); // a tap during the countdown cancels it
        assertTrue(ModeScreen.runUntil(() -> !countdown.isShown()));
        long later = SystemClock.uptimeMillis() + 4000;
        ModeScreen.runUntil(() -> SystemClock.uptimeMillis() > later);
        assertEquals(0, screen.images());

        screen.shutter();
        long start = SystemClock.uptimeMillis();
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

    /** A finger's tap on the top bar's flash button (it answers touches, not clicks). */
    private void tapFlash() {
        long t = SystemClock.uptimeMillis();
        flashButton().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        flashButton().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void flashOnTakesTheStillWithTheTorchFlash() throws Exception {
        ActivityController<CameraActivity> controller = screen.start();
        settle();
        tapFlash(); // off -> on (this product offers off, on, torch, led)
        assertTrue(ModeScreen.runUntil(() -> "Flash on".contentEquals(flashButton().getContentDescription())));
        screen.shutter();
        assertTrue(ModeScreen.runUntil(() -> screen.images() == 1));
        // The code's flash "on" is its torch path: pre-capture and the still itself with the torch lit.
        CaptureRequest still = HostCaptureSession.lastCapture();
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON), still.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH), still.get(CaptureRequest.FLASH_MODE));
        controller.pause().stop().destroy();
    }

    /** The top bar's screen-flash button on the front camera (it has no description to find it by). */
    private com.taltato.camera.ui.commonui.MyPreferenceButton screenFlashButton() {
        android.view.ViewGroup bar = screen.activity.findViewById(R.id.top_bar_item_container);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View button = bar.getChildAt(i).findViewById(R.id.inner_image);
            if (button instanceof com.taltato.camera.ui.commonui.MyPreferenceButton && "pref_camera_screenflash_key"
                    .equals(((com.taltato.camera.ui.commonui.MyPreferenceButton) button).getMyPreferenceButtonKey())) {
                return (com.taltato.camera.ui.commonui.MyPreferenceButton) button;
            }
        }
        return null;
    }

    @Test
    public void frontCameraScreenFlashOnLightsTheScreenThenSavesTheStill() throws Exception {
        ActivityController<CameraActivity> controller = screen.start();
        settle();
        screen.activity.findViewById(R.id.switch_camera_facing).performClick();
        assertTrue(ModeScreen.runUntil(() -> screenFlashButton() != null && screenFlashButton().isShown()));
        for (int tap = 0; tap < 2; tap++) { // off -> auto -> on; a user's taps come over half a second apart
            long later = SystemClock.uptimeMillis() + 600;
            ModeScreen.runUntil(() -> SystemClock.uptimeMillis() > later);
            settle();
            long t = SystemClock.uptimeMillis();
            screenFlashButton().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            screenFlashButton().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        }
        assertTrue(ModeScreen.runUntil(() -> "on".equals(screenFlashButton().getPref().getValue())));
        settle();
        screen.shutter();
        Object animations = ModeScreen.field(ModeScreen.field(ModeScreen.field(screen.activity, "mCameraScheduler"), "mCameraUI"), "mAnimationManager");
        assertTrue(ModeScreen.runUntil(() -> ModeScreen.field(animations, "mScreenFlashInner") != null
                && ((View) ModeScreen.field(animations, "mScreenFlashInner")).isShown()));
        assertTrue(ModeScreen.runUntil(() -> screen.images() == 1));
        controller.pause().stop().destroy();
    }
}
