/*
 * Builds a CameraActivity under Robolectric as the launcher would and hands out its controller,
 * the activity, and the UI context held in a private field of the activity's scheduler. start
 * overrides a device property, grants permissions, sets up the activity and makes it visible, then
 * polls the main looper until the UI root exists. field and get are reflective helpers, used
 * across the tests to reach private state.
 */
package com.taltato.camera.ui.uicontext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.mode.ModeScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;

/**
 * Test helper (no test of its own): starts the camera as the launcher does and hands out the
 * screen's CameraUIContext, which the scheduler built.
 */
public final class CameraScreen {
    public final ActivityController<CameraActivity> controller;
    public final CameraActivity activity;
    public final CameraUIContext ui;

    private CameraScreen(ActivityController<CameraActivity> controller) throws Exception {
        this.controller = controller;
        this.activity = controller.get();
        // Both lookups read private fields by name, so a renamed field fails here with
        // NoSuchFieldException.
        Object scheduler = field(CameraActivity.class, "mCameraScheduler").get(activity);
        this.ui = (CameraUIContext) field(scheduler.getClass(), "mCameraUI").get(scheduler);
    }

    public static CameraScreen start() throws Exception {
        ShadowSystemProperties.override("ro.product.device", "Tetris");
        Application app = RuntimeEnvironment.getApplication();
        ModeScreen.grantPermissions(app);
        CameraScreen screen = new CameraScreen(Robolectric.buildActivity(CameraActivity.class).setup().visible());
        // The screen is built once the settings end their launch init, on their own thread.
        for (int i = 0; i < 3000 && screen.ui.getCameraUiRoot() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // One more drain so work posted while the root was created has run before callers use the
        // screen.
        idle();
        return screen;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        // Walks up the superclasses because getDeclaredField sees only fields declared on that
        // exact class, not inherited ones.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Object owner, String name) throws Exception {
        // The cast is unchecked, so a wrong T shows up only at the caller, as a
        // ClassCastException.
        return (T) field(owner.getClass(), name).get(owner);
    }
}
