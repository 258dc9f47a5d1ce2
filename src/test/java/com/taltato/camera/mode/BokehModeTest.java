package com.taltato.camera.mode;

import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.adobe.xmp.XMPMeta;
import com.arcsoft.imagepp.ShadowJniBridge;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.common.refocus.parser.GDepth;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Bokeh (id 10) as camera/mode's factory builds it with NCF off: BokehMode, on the MediaTek build of PacmanPro
 * (ro.soc.manufacturer, the product whose camcorder profiles ProductConfig looks up on MediaTek) with a dual back
 * camera. The slider's level reaches the preview engine; the shutter's RAW master, aux frame and ISP tuning image
 * go through BokehPrepareNode and BokehNode, and the saved photo carries the depth map and level in its GDepth XMP.
 */
@RunWith(RobolectricTestRunner.class)
public class BokehModeTest {
    @BeforeClass
    public static void mediatekDualCameraWithoutNcf() {
        System.setProperty("camera.product", "PacmanPro");
        System.setProperty("camera.prop.ro.soc.manufacturer", "Mediatek");
        System.setProperty("camera.prop.com.taltato.camera.ncf", "0");
        System.setProperty("camera.dual", "true");
    }

    @Test
    public void sliderReachesTheEngineAndTheShutterSavesADepthPhoto() throws Exception {
        ModeScreen screen = new ModeScreen();
        Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA").putExtra("android.intent.extras.CAMERA_SUB_MODE", "bokeh");
        ActivityController<CameraActivity> controller = screen.start(intent);
        CameraActivity activity = screen.activity;
        assertTrue(runUntil(() -> field(screen.module, "mSubMode") instanceof BokehMode));
        BokehMode mode = (BokehMode) field(screen.module, "mSubMode");
        assertTrue(runUntil(() -> ShadowJniBridge.blurLevel() == (int) field(mode, "mBokehLevel")));
        int level = screen.slideBokeh(mode);

        screen.shutter();
        XMPMeta[] xmp = new XMPMeta[1];
        assertTrue(runUntil(() -> (xmp[0] = ModeScreen.savedXmp(activity)) != null));
        assertEquals("image/png", xmp[0].getPropertyString(GDepth.NS_GDEPTH, "Mime"));
        assertEquals(level, (int) xmp[0].getPropertyInteger(GDepth.NS_GFOCUS, "BlurAtInfinity"));
        controller.pause().stop().destroy();
    }
}
