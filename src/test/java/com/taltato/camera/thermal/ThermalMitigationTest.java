package com.taltato.camera.thermal;

import static com.taltato.camera.mode.ModeScreen.grantPermissions;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.common.setting.CameraDeviceInfoManager;
import com.taltato.host.HostThermal;
import com.taltato.thermal.ThermalInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The thermal mitigation service (host stand-in) tells the running camera to close: the camera shows the
 * overheating dialog and finishes five seconds later.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the launcher draws: each window on its own thread's canvas
public class ThermalMitigationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void disableCameraFromTheServiceShowsTheExitDialogAndClosesTheCamera() throws Exception {
        CameraDeviceInfoManager.injectInstance(ReflectionHelpers.callConstructor(CameraDeviceInfoManager.class));
        grantPermissions(app);
        // As the launcher runs it: a visible window whose frames come as the clock goes (the dialog, shown from
        // the thermal handler's thread, draws on that thread's own frames).
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        ShadowChoreographer.setPaused(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, launch).setup().visible();
        CameraActivity activity = controller.get();
        assertTrue(runUntil(() -> HostThermal.listeners() > 0));

        Bundle extras = new Bundle();
        extras.putInt("thermalLevel", 7);
        HostThermal.report(List.of(new ThermalInfo("disableCamera", 1)), extras);
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(activity.getString(R.string.toast_high_temp_shutdown_camera),
                shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
        assertTrue(runUntil(activity::isFinishing));
        controller.pause().stop().destroy();
        assertEquals(0, HostThermal.listeners());
    }
}
