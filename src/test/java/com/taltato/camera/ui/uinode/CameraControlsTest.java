/*
 * End-to-end tests of the launcher activity's controls. Each test starts CameraActivity with
 * permissions granted, waits for the gesture recognizer and the UI root, and dismisses the
 * first-run guide if it shows. It then acts as a finger would and checks the mode preference, a
 * setting, or the camera module's preview request, all read through private fields. Touches are
 * built as MotionEvents and sent through the activity's dispatchTouchEvent, while some controls
 * are clicked directly on their views. Every test ends by pausing, stopping and destroying its
 * activity.
 */
package com.taltato.camera.ui.uinode;

import static com.taltato.camera.LaunchSession.pinchEvent;
import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.findText;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.mode.ModeScreen;
import com.taltato.camera.ui.commonui.MyPreferenceButton;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.common.preference.CameraModePreference;
import com.taltato.host.MediaStoreProvider;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The camera controls as a person uses them, on the screen that CameraActivity builds at its start. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {

    /** Each test starts the app as a new process would: no click remembered from an earlier test in this JVM. */
    @Before
    public void forgetTheLastClick() {
        // View.NO_ID means no earlier view, so a test's first click is never compared with a click
        // from another test.
        ReflectionHelpers.setStaticField(com.taltato.camera.ui.utils.Utils.class, "sLastClickViewId", View.NO_ID);
    }

    /** Starts the launcher activity and runs until the first preview frame has ended the start. */
    private static ActivityController<CameraActivity> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ModeScreen.grantPermissions(app);
        // The device's cameras and media profiles, which the app may have cached from an earlier start in this JVM.
        ((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics("0");
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup().visible();
        // Both must exist: the recognizer receives the dispatched touches, and the root holds the
        // controls.
        assertTrue(runUntil(() -> field(controller.get(), "mGestureRecognizer") != null
                && ui(controller.get()).getCameraUiRoot() != null));
        // A first start shows the colour-mode guide, which takes the first touch.
        if (ui(controller.get()).isGuidePageShowing()) tap(controller.get(), 1, 1);
        assertFalse(ui(controller.get()).isGuidePageShowing());
        return controller;
    }

    @Test
    public void tapOnTheModeBarChangesTheMode() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        // The UI context is reached through the scheduler, the same chain that ui() uses.
        CameraUIContext ui = (CameraUIContext) field(field(activity, "mCameraScheduler"), "mCameraUI");
        CameraModePreference pref = (CameraModePreference) ui.getSettingContext().getCameraPreference("pref_camera_module_key");
        assertEquals("photo", pref.getValue());

        assertTrue(runUntil(() -> ui(activity).getUiEventProxy().isIdle())); // the bar refuses a tap until the screen settles
        View lens = activity.findViewById(R.id.google_lens_btn);
        assertTrue(lens.isShown());
        // Rect.intersect returns true on any overlap, so the assertion fails when the two
        // on-screen rectangles share a pixel.
        assertFalse("the lens button covers the mode bar",
                onScreen(lens).intersect(onScreen(activity.findViewById(R.id.bottom_horizon_scroll_view_parent))));
        findText(activity.findViewById(R.id.bottom_horizon_scroll_view), "Video").performClick();

        // The mode preference changes asynchronously, so it is polled rather than read once.
        assertTrue(runUntil(() -> "video".equals(pref.getValue())));
        controller.pause().stop().destroy();
    }

    @Test
    public void zoomIndicatorSetsTheRequestsZoomRatio() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        Object module = field(field(activity, "mCameraScheduler"), "mModuleContext");

        assertTrue(runUntil(() -> ui(activity).getUiEventProxy().isUIAccessible())); // the module drops the tap until then
        ((View) findText(activity.findViewById(R.id.zoom_indicator_view), "2").getParent()).performClick();

        assertTrue(runUntil(() -> {
            CaptureRequest.Builder preview = (CaptureRequest.Builder) field(module, "mPreviewRequestBuilder");
            // Float.valueOf(2f).equals compares boxed values, so a ratio not yet set gives false
            // instead of throwing.
            return preview != null && Float.valueOf(2f).equals(preview.get(CaptureRequest.CONTROL_ZOOM_RATIO));
        }));
        controller.pause().stop().destroy();
    }

    @Test
    public void switchButtonReopensOnTheFrontCamera() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();

        Object module = field(field(activity, "mCameraScheduler"), "mModuleContext");

        // The back camera's session is kept so that a different session object later shows it was
        // rebuilt.
        Object backSession = field(module, "mCaptureSession");
        assertTrue(runUntil(() -> ui(activity).getUiEventProxy().isIdle())); // the button refuses a tap until the screen settles
        activity.findViewById(R.id.switch_camera_facing).performClick();

        // The front camera is open and its session configured with the photo mode's streams.
        assertTrue(runUntil(() -> {
            CameraDevice device = (CameraDevice) field(module, "mCameraDevice");
            CameraCaptureSession session = (CameraCaptureSession) field(module, "mCaptureSession");
            // All four must hold together: a device whose id is "1" and a new session that differs
            // from backSession.
            return device != null && "1".equals(device.getId()) && session != null && session != backSession;
        }));
        CameraUIContext ui = (CameraUIContext) field(field(activity, "mCameraScheduler"), "mCameraUI");
        assertTrue(ui.isFrontCam());
        controller.pause().stop().destroy();
    }

    /** The preview request's value of a key once the condition on it holds. */
    private static <T> boolean previewRequestHas(Object module, CaptureRequest.Key<T> key, java.util.function.Predicate<T> test)
            throws InterruptedException {
        // The builder is read again on each poll, since the module may replace it, and the
        // predicate runs only on a non-null value.
        return runUntil(() -> {
            CaptureRequest.Builder preview = (CaptureRequest.Builder) field(module, "mPreviewRequestBuilder");
            return preview != null && preview.get(key) != null && test.test(preview.get(key));
        });
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A 100×50 view at (20, 400) gives the rectangle (20, 400, 120, 450).
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static CameraUIContext ui(CameraActivity activity) {
        return (CameraUIContext) field(field(activity, "mCameraScheduler"), "mCameraUI");
    }

    /** A finger down and up again 50 ms later, as the launcher's tap. */
    private static void tap(CameraActivity activity, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both events carry down time t; the up's event time is t + 50.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapOnThePreviewSetsTheFocusAndMeteringRegions() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        Object module = field(field(activity, "mCameraScheduler"), "mModuleContext");
        // Reaches the preview's content view through the scheduler, the UI context and the render
        // node, to aim the touch at it.
        View preview = (View) field(field(field(field(activity, "mCameraScheduler"), "mCameraUI"), "mRenderUINode"), "mContentView");
        // A quarter in from the preview's left and top: a 1080×1440 preview at (0, 0) gives (270,
        // 360).
        float x = preview.getLeft() + preview.getWidth() / 4f, y = preview.getTop() + preview.getHeight() / 4f;

        tap(activity, x, y);

        // The regions are boxes about the tapped point, in the sensor's active array (4000x3000, turned 90 degrees).
        assertTrue(previewRequestHas(module, CaptureRequest.CONTROL_AF_REGIONS, r -> r[0].getMeteringWeight() > 0));
        assertTrue(previewRequestHas(module, CaptureRequest.CONTROL_AE_REGIONS, r -> r[0].getMeteringWeight() > 0));
        // The ring ends focused; a plain tap locks nothing, so no lock tip shows.
        com.taltato.camera.ui.commonui.FocusIndicatorRotateLayout ring = (com.taltato.camera.ui.commonui.FocusIndicatorRotateLayout)
                field(field(field(ui(activity), "mRenderUINode"), "mFocusMeterView"), "mFocusIndicator");
        // Polls the ring's own isFocused until it reports true.
        assertTrue(runUntil(ring::isFocused));
        View lockTip = findText(activity.getWindow().getDecorView(), activity.getString(R.string.focus_locked_hint));
        // Passes when the hint text is absent or present but hidden.
        assertTrue(lockTip == null || !lockTip.isShown());
        controller.pause().stop().destroy();
    }

    /** Two fingers about (x, y) moving from 200 px apart to 200 * scale, as the launcher's pinch. */
    private static void pinch(CameraActivity activity, float x, float y, float scale) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(pinchEvent(t, t, MotionEvent.ACTION_DOWN, x, y, 100, 1));
        // Packing pointer index 1 above ACTION_POINTER_INDEX_SHIFT marks the second finger's down.
        activity.dispatchTouchEvent(pinchEvent(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 100, 2));
        for (int i = 1; i <= 10; i++) {
            // The spread grows linearly over ten moves: for scale 1.5 it is 100 + 5i, from 105 at
            // i = 1 to 150 at i = 10.
            activity.dispatchTouchEvent(pinchEvent(t, t + 20L * i, MotionEvent.ACTION_MOVE, x, y, 100 + (100 * scale - 100) * i / 10, 2));
            runUntil(() -> false, 2); // a frame: the app shows each step's zoom before the next move
        }
        // The second finger lifts first with POINTER_UP, then the last finger with UP, both at the
        // final spread.
        activity.dispatchTouchEvent(pinchEvent(t, t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 100 * scale, 2));
        activity.dispatchTouchEvent(pinchEvent(t, t + 240, MotionEvent.ACTION_UP, x, y, 100 * scale, 1));
    }

    @Test
    public void pinchOutZoomsTheRequestIn() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        Object module = field(field(activity, "mCameraScheduler"), "mModuleContext");
        View preview = (View) field(field(field(field(activity, "mCameraScheduler"), "mCameraUI"), "mRenderUINode"), "mContentView");

        // Centred on the preview; scale 1.5 spreads the fingers from 200 to 300 px apart.
        pinch(activity, preview.getWidth() / 2f, preview.getHeight() / 2f, 1.5f);

        // Any ratio above 1.2 passes; no exact zoom is required.
        assertTrue(previewRequestHas(module, CaptureRequest.CONTROL_ZOOM_RATIO, r -> r > 1.2f));
        controller.pause().stop().destroy();
    }

    /** Taps a view where it shows on the screen. */
    private static void tap(CameraActivity activity, View view) throws InterruptedException {
        assertTrue(runUntil(() -> ui(activity).getUiEventProxy().isIdle())); // as a person waits for the screen
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Aims at the view's centre in screen coordinates, because the touch goes to the activity
        // and reaches the view only through dispatch.
        tap(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        runUntil(() -> false, 100); // a second: a person's next tap is no fast click
    }

    private static MyPreferenceButton topBarButton(View view, String key) {
        // Searches depth first for a MyPreferenceButton whose preference key matches, and returns
        // null when none is found.
        if (view instanceof MyPreferenceButton && ((MyPreferenceButton) view).getPref() != null
                && key.equals(((MyPreferenceButton) view).getPref().getKey())) {
            return (MyPreferenceButton) view;
        }
        // The loop runs only for a ViewGroup, so a leaf that does not match ends the branch.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MyPreferenceButton found = topBarButton(((ViewGroup) view).getChildAt(i), key);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void flashItemCyclesIntoTheRequestAndIsBlockedWhenHot() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        Object module = field(field(activity, "mCameraScheduler"), "mModuleContext");
        CameraUIContext ui = ui(activity);
        MyPreferenceButton flash = topBarButton(activity.findViewById(R.id.top_bar_item_container), "pref_camera_flashmode_key");
        assertEquals("off", flash.getPref().getValue());
        // A non-null drawable means the button has an icon to show.
        assertTrue(flash.getDrawable() != null); // the flash's icon shows

        tap(activity, flash);
        // The first tap turns the flash from off to on; the tap helper waits for idle before and
        // about a second after.
        assertEquals("on", ui.getSettingContext().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        tap(activity, flash);

        assertEquals("torch", ui.getSettingContext().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        // Polls for the torch value in the preview request, not just in the setting.
        assertTrue(previewRequestHas(module, CaptureRequest.FLASH_MODE, m -> m == CaptureRequest.FLASH_MODE_TORCH));
        // The content description ends with the current mode's name.
        assertTrue(flash.getContentDescription().toString().endsWith("torch"));

        // The phone's thermal reading passes 55 degrees: flash is forbidden and a tap only tells why.
        Object thermal = field(field(activity, "mCameraScheduler"), "mThermalControl");
        // coolDownIfNeeded is private, so it is looked up as a declared method and made accessible
        // before it is invoked.
        Method reading = thermal.getClass().getDeclaredMethod("coolDownIfNeeded", long.class);
        reading.setAccessible(true);
        reading.invoke(thermal, 55500L);
        tap(activity, flash);

        // The third tap leaves the value at torch and only opens the dialog.
        assertEquals("torch", ui.getSettingContext().getPreferenceValueFromKey("pref_camera_flashmode_key"));
        // The dialog lives in a private field of the UI context and is checked for showing.
        assertTrue(((RotateDialog) field(ui, "mHighTemperatureDialog")).isShowing());
        controller.pause().stop().destroy();
    }

    @Test
    public void filterStripTapPicksTheFilterThatTheCaptureUses() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        Object module = field(field(activity, "mCameraScheduler"), "mModuleContext");
        CameraUIContext ui = ui(activity);

        // Tapping the filter button opens the strip whose position 1 is picked next.
        tap(activity, topBarButton(activity.findViewById(R.id.top_bar_item_container), "pref_filter_key"));
        RecyclerView strip = activity.findViewById(R.id.filter_menu);
        // Waits until the strip is shown and the holder at position 1 is bound.
        assertTrue(runUntil(() -> strip.isShown() && strip.findViewHolderForAdapterPosition(1) != null));
        tap(activity, strip.findViewHolderForAdapterPosition(1).itemView);

        // The setting holds the tapped position, "1", as a string.
        assertTrue(runUntil(() -> "1".equals(ui.getSettingContext().getPreferenceValueFromKey("pref_filter_key"))));
        android.widget.TextView name = activity.findViewById(R.id.filter_name_toast); // the strip names the picked filter
        // EffectNameIds[1] is the string id at the tapped position; contentEquals compares it with
        // the toast's CharSequence text.
        assertTrue(runUntil(() -> activity.getString(com.taltato.camera.filter.Effects.EffectNameIds[1]).contentEquals(name.getText())));
        Object requester = field(module, "mModuleRequester");
        // The module's requester must report the same id, 1, for the capture.
        assertEquals(1, requester.getClass().getMethod("getFilterId").invoke(requester));
        controller.pause().stop().destroy();
    }

    @Test
    public void colourModeMenuPicksVividForTheCapture() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        Object module = field(field(activity, "mCameraScheduler"), "mModuleContext");
        CameraUIContext ui = ui(activity);
        assertEquals("-1", ui.getSettingContext().getPreferenceValueFromKey("pref_color_mode_key")); // standard

        tap(activity, topBarButton(activity.findViewById(R.id.top_bar_item_container), "pref_color_mode_key"));
        RecyclerView menu = activity.findViewById(R.id.color_mode_menu);
        assertTrue(runUntil(() -> menu.isShown() && menu.findViewHolderForAdapterPosition(1) != null));
        assertTrue(runUntil(() -> menu.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_view).getHeight() > 0)); // "Vivid" shows
        tap(activity, menu.findViewHolderForAdapterPosition(1).itemView);

        // "10000" is the value stored for the item at position 1.
        assertTrue(runUntil(() -> "10000".equals(ui.getSettingContext().getPreferenceValueFromKey("pref_color_mode_key"))));
        Object requester = field(module, "mModuleRequester");
        // The requester's colour mode id must match the stored setting.
        assertEquals(10000, requester.getClass().getMethod("getColorModeId").invoke(requester));
        controller.pause().stop().destroy();
    }

    @Test
    public void moreModesGridTapOpensThatMode() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        CameraModePreference pref = (CameraModePreference) ui(activity).getSettingContext().getCameraPreference("pref_camera_module_key");

        assertTrue(runUntil(() -> ui(activity).getUiEventProxy().isIdle())); // the bar refuses a tap until the screen settles
        findText(activity.findViewById(R.id.bottom_horizon_scroll_view), "More").performClick();
        RecyclerView grid = activity.findViewById(R.id.mode_more_menu);
        // Waits until the grid has slid fully in, with translationY at 0, and lists Panorama.
        assertTrue(runUntil(() -> grid.isShown() && grid.getTranslationY() == 0 && findText(grid, "Panorama") != null));
        // The modes stand side by side, the first one whole below the top bar.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
        assertTrue(onScreen(grid.getChildAt(0)).top >= onScreen(activity.findViewById(R.id.camera_top_bar)).bottom);
        View item = findText(grid, "Panorama");
        while (item.getParent() != grid) item = (View) item.getParent();
        item.performClick();

        // The mode preference must become "panorama".
        assertTrue(runUntil(() -> "panorama".equals(pref.getValue())));
        controller.pause().stop().destroy();
    }

    @Test
    public void flingOnThePreviewMovesToTheNextMode() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        CameraModePreference pref = (CameraModePreference) ui(activity).getSettingContext().getCameraPreference("pref_camera_module_key");
        View preview = (View) field(field(ui(activity), "mRenderUINode"), "mContentView");
        float y = preview.getHeight() / 2f;

        // A quick swipe to the left, as the launcher's "swipe 250 y 70 y 100".
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 18 px every 10 ms take x from 250 to 70 in 100 ms, 1.8 px per ms to the
            // left.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 250 - 18 * i, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 70, y, 0));

        // After the leftward fling the mode preference must read "video".
        assertTrue(runUntil(() -> "video".equals(pref.getValue())));
        controller.pause().stop().destroy();
    }

    @Test
    public void longPressLocksExposureAndFocus() throws Exception {
        // The long-press lock is a capture action: it waits for storage that can take a picture.
        MediaStoreProvider.install();
        // The primary volume is mounted after the provider is installed and before the activity
        // starts.
        MediaStoreProvider.mountPrimaryVolume();
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        Object module = field(field(activity, "mCameraScheduler"), "mModuleContext");
        View preview = (View) field(field(ui(activity), "mRenderUINode"), "mContentView");
        float x = preview.getWidth() / 2f, y = preview.getHeight() / 2f;

        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        runUntil(() -> false, 80); // held for 0.8 s
        // The up uses the current uptime, so its event time covers the whole wait rather than a
        // fixed offset.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));

        // The hold must lock exposure and set autofocus to AUTO.
        assertTrue(previewRequestHas(module, CaptureRequest.CONTROL_AE_LOCK, locked -> locked));
        assertTrue(previewRequestHas(module, CaptureRequest.CONTROL_AF_MODE, m -> m == CaptureRequest.CONTROL_AF_MODE_AUTO));

        controller.pause().stop().destroy();
    }

    @Test
    public void dragBesideTheFocusRingSetsTheEvCompensation() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        Object module = field(field(activity, "mCameraScheduler"), "mModuleContext");
        View preview = (View) field(field(ui(activity), "mRenderUINode"), "mContentView");
        float x = preview.getWidth() / 2f, y = preview.getHeight() / 2f;
        // A first tap places the focus ring; the wait after it gives the ring time to appear
        // before the drag begins.
        tap(activity, x, y);
        runUntil(() -> false, 30);

        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 10 px upward, 30 ms apart, end 100 px above the start; the up comes at
            // 330 ms at that same point.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, x, y - 10 * i, 0));
            runUntil(() -> false, 3);
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x, y - 100, 0));

        // Only a non-zero compensation is required, with no sign or size fixed.
        assertTrue(previewRequestHas(module, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev -> ev != 0));
        controller.pause().stop().destroy();
    }
}
