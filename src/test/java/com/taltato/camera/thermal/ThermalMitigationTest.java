package com.taltato.camera.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.common.setting.CameraDeviceInfoManager;
import com.taltato.host.HostServices;
import com.taltato.host.HostThermal;
import com.taltato.thermal.ThermalInfo;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The thermal mitigation service (host stand-in) tells the running camera to close: the camera shows the
 * overheating dialog and finishes five seconds later.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalMitigationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static boolean runUntil(long ms, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void disableCameraFromTheServiceShowsTheExitDialogAndClosesTheCamera() throws Exception {
        CameraDeviceInfoManager.injectInstance(ReflectionHelpers.callConstructor(CameraDeviceInfoManager.class));
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        HostServices.bindManifestServices(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, launch).setup();
        CameraActivity activity = controller.get();
        assertTrue(runUntil(5000, () -> HostThermal.listeners() > 0));

        Bundle extras = new Bundle();
        extras.putInt("thermalLevel", 7);
        HostThermal.report(List.of(new ThermalInfo("disableCamera", 1)), extras);
        assertTrue(runUntil(2000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(activity.getString(R.string.toast_high_temp_shutdown_camera),
                shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
        assertTrue(runUntil(8000, activity::isFinishing));
        controller.pause().stop().destroy();
        assertEquals(0, HostThermal.listeners());
    }
}
