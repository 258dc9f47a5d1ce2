package com.taltato.camera.mode;

import static com.taltato.camera.mode.ModeScreen.runUntil;
import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.findText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltato.algolib.singlecambokeh.ShadowSingleCamBokehUtilV2;
import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.host.HostServices;
import com.taltato.host.MediaStoreProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Portrait mode (NcfPortraitMode on this product) as a user reaches it from the mode bar of CameraActivity: the
 * bokeh level slider reaches the single-camera bokeh engine's preview pass, and the shutter saves the photo.
 */
@RunWith(RobolectricTestRunner.class)
public class PortraitCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int images() {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** A finger dragged along the slider by dx. */
    private static void drag(View slider, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = slider.getWidth() / 2f, y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void bokehSliderReachesTheEngineAndTheShutterSaves() throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.mountPrimaryVolume();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        HostServices.bindManifestServices(app);
        ((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics("0");
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup().visible();
        CameraActivity activity = controller.get();
        assertTrue(runUntil(() -> field(activity, "mGestureRecognizer") != null));
        Object module = field(field(activity, "mCameraScheduler"), "mModuleContext");

        findText(activity.findViewById(R.id.bottom_horizon_scroll_view), "Portrait").performClick();
        assertTrue(runUntil(() -> field(module, "mSubMode") instanceof NcfPortraitMode));
        NcfPortraitMode mode = (NcfPortraitMode) field(module, "mSubMode");
        // The preview frames go through the engine at the stored level.
        assertTrue(runUntil(() -> ShadowSingleCamBokehUtilV2.blurLevel() == (int) field(mode, "mPortraitLevel")));
        int before = ShadowSingleCamBokehUtilV2.blurLevel();

        activity.findViewById(R.id.bokeh_aperture_btn).performClick();
        runUntil(() -> activity.findViewById(R.id.bokeh_slider_view).isShown());
        // Towards the wide aperture end: a stronger blur.
        drag(activity.findViewById(R.id.bokeh_slider_view), 15);
        assertTrue(runUntil(() -> (int) field(mode, "mPortraitLevel") != before));
        int level = (int) field(mode, "mPortraitLevel");
        assertTrue(runUntil(() -> ShadowSingleCamBokehUtilV2.blurLevel() == level));
        assertTrue(level > before);

        activity.findViewById(R.id.photo_shutter_button_photo).performClick();
        assertTrue(runUntil(() -> images() == 1));
        controller.pause().stop().destroy();
    }
}
