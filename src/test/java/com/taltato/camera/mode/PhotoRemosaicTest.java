package com.taltato.camera.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Size;
import android.view.View;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.scheduler.UiEventProxy;
import com.taltato.camera.ui.uicontext.CameraUIContext;
import com.taltato.camera.ui.uinode.CameraCenterMenuUINodeTest;
import com.taltato.camera.ui.uinode.CameraTopBarNode;
import com.taltato.common.setting.SettingCharacteristics;
import com.taltato.host.HostCaptureSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Remosaic as a branch of the photo mode (Tetris, NcfPhotoMode): with High picture size on in the centre menu and a
 * quad-bayer back sensor that reports it can remosaic, the shutter asks for the remosaic capture
 * (com.taltato.camera.remosaic.enable=1, takeRemosaicPicture) and the full-resolution JPEG is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoRemosaicTest {
    @Test
    public void highPictureSizeShutterTakesTheRemosaicPicture() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        Object scheduler = ModeScreen.field(screen.activity, "mCameraScheduler");
        UiEventProxy proxy = (UiEventProxy) ModeScreen.field(scheduler, "mUiEventProxy");
        CameraUIContext ui = (CameraUIContext) ModeScreen.field(scheduler, "mCameraUI");
        View bar = screen.activity.findViewById(R.id.camera_top_bar);
        assertTrue(ModeScreen.runUntil(() -> proxy.isIdle() && proxy.isUIAccessible()
                && CameraCenterMenuUINodeTest.find(bar, CameraTopBarNode.TAG_CENTER_MENU_ICON) != null));
        CameraCenterMenuUINodeTest.find(bar, CameraTopBarNode.TAG_CENTER_MENU_ICON).performClick();
        assertTrue(ModeScreen.runUntil(() -> screen.activity.findViewById(R.id.rv_center_menu) != null));
        View menu = screen.activity.findViewById(R.id.rv_center_menu);
        assertTrue(ModeScreen.runUntil(() -> ModeScreen.findText(menu, "High picture size") != null));
        ModeScreen.findText((View) ModeScreen.findText(menu, "High picture size").getParent(), "On").performClick();
        assertTrue(ModeScreen.runUntil(() -> new Size(8000, 6000).equals(ui.getSettingContext().getPictureSize())
                && screen.previewing() && proxy.isIdle()));

        screen.shutter();
        // A 48-megapixel JPEG takes its time on a loaded host. A tap that lands while the old session closes for the
        // new size is lost with it, and the shutter takes taps again: the user taps again.
        for (int i = 0; i < 3 && !ModeScreen.runUntil(() -> screen.photoSize() == 8000, 1000); i++) {
            if (proxy.isCaptureAccessible()) screen.shutter();
        }
        assertEquals(8000, screen.photoSize());
        assertEquals(1, (int) HostCaptureSession.lastCapture().get(SettingCharacteristics.NT_REMOSAIC_CAPTURE_KEY));
        controller.pause().stop().destroy();
    }
}
