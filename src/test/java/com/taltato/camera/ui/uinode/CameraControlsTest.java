package com.taltato.camera.ui.uinode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.common.preference.CameraModePreference;
import com.taltato.host.HostServices;

import android.hardware.camera2.CaptureRequest;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The camera controls as a person uses them, on the screen that CameraActivity builds at its start. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {

    private static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name);
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Starts the launcher activity and runs until the first preview frame has ended the start. */
    private static ActivityController<CameraActivity> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        HostServices.bindManifestServices(app);
        // The device's cameras and media profiles, which the app may have cached from an earlier start in this JVM.
        ((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics("0");
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup().visible();
        assertTrue(runUntil(() -> field(controller.get(), "mGestureRecognizer") != null));
        return controller;
    }

    @Test
    public void tapOnTheModeBarChangesTheMode() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        CameraUIContext ui = (CameraUIContext) field(field(activity, "mCameraScheduler"), "mCameraUI");
        CameraModePreference pref = (CameraModePreference) ui.getSettingContext().getCameraPreference("pref_camera_module_key");
        assertEquals("photo", pref.getValue());

        findText(activity.findViewById(R.id.bottom_horizon_scroll_view), "Video").performClick();

        assertTrue(runUntil(() -> "video".equals(pref.getValue())));
        controller.pause().stop().destroy();
    }

    @Test
    public void zoomIndicatorSetsTheRequestsZoomRatio() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        Object module = field(field(activity, "mCameraScheduler"), "mModuleContext");

        ((View) findText(activity.findViewById(R.id.zoom_indicator_view), "2").getParent()).performClick();

        assertTrue(runUntil(() -> {
            CaptureRequest.Builder preview = (CaptureRequest.Builder) field(module, "mPreviewRequestBuilder");
            return preview != null && Float.valueOf(2f).equals(preview.get(CaptureRequest.CONTROL_ZOOM_RATIO));
        }));
        controller.pause().stop().destroy();
    }
}
