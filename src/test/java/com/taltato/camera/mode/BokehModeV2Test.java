package com.taltato.camera.mode;

import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.adobe.xmp.XMPMeta;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.cameracore.context.module.usecase.ImageCapture;
import com.taltato.common.refocus.parser.GDepth;
import com.taltato.host.HostFrames;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The dual-camera bokeh mode of id 14 ("test"): the configured start mode, opened on the dual back camera
 * (HostCameraManager's logical camera "2", camera.dual) as a caller names it (CAMERA_FACING 2), on the MediaTek build
 * of PacmanPro (ro.soc.manufacturer), whose dual YUV capture streams the ISP tuning image. The shutter's main, aux and
 * tuning frames go through BokehNode; the saved photo carries the depth map and the mode's level in its GDepth XMP.
 */
@RunWith(RobolectricTestRunner.class)
public class BokehModeV2Test {
    @BeforeClass
    public static void mediatekProductStartingInTheMode() {
        System.setProperty("camera.product", "PacmanPro");
        System.setProperty("camera.prop.ro.soc.manufacturer", "Mediatek");
        System.setProperty("camera.prop.com.taltato.camera.ncf", "0");
        System.setProperty("camera.feature.pref_camera_module_key", "test");
        System.setProperty("camera.dual", "true");
    }

    @Test
    public void shutterSavesADepthPhoto() throws Exception {
        ModeScreen screen = new ModeScreen();
        Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA").putExtra("android.intent.extras.CAMERA_FACING", 2);
        ActivityController<CameraActivity> controller = screen.start(intent);
        assertTrue(runUntil(() -> field(screen.module, "mSubMode") instanceof BokehModeV2));
        BokehModeV2 mode = (BokehModeV2) field(screen.module, "mSubMode");
        screen.shutter();
        XMPMeta[] xmp = new XMPMeta[1];
        assertTrue(runUntil(() -> (xmp[0] = ModeScreen.savedXmp(screen.activity)) != null));
        assertEquals("image/png", xmp[0].getPropertyString(GDepth.NS_GDEPTH, "Mime"));
        assertEquals((int) field(mode, "mBokehLevel"), (int) xmp[0].getPropertyInteger(GDepth.NS_GFOCUS, "BlurAtInfinity"));
        controller.pause().stop().destroy();
    }

    @Test
    public void hdrShutterEndsItsCapture() throws Exception {
        ModeScreen screen = new ModeScreen();
        Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA").putExtra("android.intent.extras.CAMERA_FACING", 2);
        ActivityController<CameraActivity> controller = screen.start(intent);
        assertTrue(runUntil(() -> field(screen.module, "mSubMode") instanceof BokehModeV2));
        BokehModeV2 mode = (BokehModeV2) field(screen.module, "mSubMode");
        int[] window = new int[400 * 300];
        for (int i = 0; i < window.length; i++) window[i] = i % 400 < 200 ? 0xFFFFFFFF : 0xFF101010;
        HostFrames.show(window, 400, 300);
        assertTrue(runUntil(() -> (boolean) field(mode, "mDetectedHdr")));
        screen.shutter();
        assertTrue(runUntil(() -> ModeScreen.savedXmp(screen.activity) != null));
        // the HDR burst of three requests gives three main frames, one aux and one tuning frame
        ImageCapture capture = (ImageCapture) field(mode, "mDualYuvCapture");
        assertTrue(runUntil(() -> !capture.isCapturing()));
        HostFrames.show(null, 0, 0);
        controller.pause().stop().destroy();
    }
}
