package com.taltato.camera.pipeline.ncf;

import static com.taltato.camera.mode.ModeScreen.runUntil;
import static com.taltato.camera.mode.ModeScreen.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.mode.ModeScreen;
import com.taltato.camera.mode.NcfPhotoMode;
import com.taltato.common.utils.ProductConfig;
import com.taltato.sdk.onlineconfig.ConfigGrabber;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The NCF capture on the MediaTek product (Pong, whose configuration makes ProductConfig.isMTK true), with the
 * NCF switch turned on by the remote config (ncf_switch) and the product's own sub-mode set: the shutter of the
 * launcher activity's photo mode runs the MTK capture engine to the vendor camera service and the photo is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class MtkNcfCaptureTest {
    @BeforeClass
    public static void mediatekDevice() {
        System.setProperty("camera.product", "Pong");
        System.setProperty("camera.prop.com.taltato.camera.legacy.mode", "false");
    }

    @Test
    public void shutterRunsTheMtkEngineAndSaves() throws Exception {
        ConfigGrabber.serve("ntcamera_remote_config", new JSONArray("[{\"ncf_switch\":1}]"));
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        assertTrue(ProductConfig.isMTK);
        assertEquals(NcfPhotoMode.class, field(screen.module, "mSubMode").getClass());

        screen.shutter();

        // The full-size photo that the vendor camera service made from the burst.
        assertTrue(runUntil(() -> screen.photoSize() == 4000));
        controller.pause().stop().destroy();
    }
}
