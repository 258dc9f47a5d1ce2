package com.taltato.camera.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.utils.SurfaceUtils;
import android.util.Size;

import com.taltato.camera.R;
import com.taltato.camera.activity.CameraActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The streams a mode configures on the back and the front camera, as CameraActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class ModeStreamsTest {
    /** The surface format of a JPEG ImageReader. */
    private static final int BLOB = 0x21;

    @SuppressWarnings("unchecked")
    private static List<String> streams(ModeScreen screen) {
        List<String> out = new ArrayList<>();
        Object camera = ModeScreen.field(screen.module, "mCameraContext");
        for (OutputConfiguration c : (List<OutputConfiguration>) ModeScreen.field(camera, "mOutputConfigs")) {
            if (c.getSurface() == null) { out.add("deferred"); continue; }
            Size size = SurfaceUtils.getSurfaceSize(c.getSurface());
            out.add(SurfaceUtils.getSurfaceFormat(c.getSurface()) + ":" + size);
        }
        return out;
    }

    @Test
    public void proConfiguresPreviewJpegYuvAndRawAndTheFrontCameraFallsBackToPhoto() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start();
        screen.choose("Pro", CameraManualMode.class);
        // Pro sets up every output at once, so each shot can pick JPEG, YUV or RAW without reconfiguring.
        assertEquals(Arrays.asList(ImageFormat.PRIVATE + ":320x240", BLOB + ":4000x3000",
                ImageFormat.YUV_420_888 + ":4000x3000", ImageFormat.RAW_SENSOR + ":4000x3000"), streams(screen));

        // The front camera has no Pro mode: the switch opens photo mode there, which previews through a YUV stream.
        assertTrue(ModeScreen.runUntil(ModeScreen.proxy(screen.activity)::isIdle)); // it refuses a tap while the screen is busy
        screen.activity.findViewById(R.id.switch_camera_facing).performClick();
        assertTrue(ModeScreen.runUntil(() -> ModeScreen.field(screen.module, "mCameraDevice") != null
                && "1".equals(((CameraDevice) ModeScreen.field(screen.module, "mCameraDevice")).getId())
                && ModeScreen.field(screen.module, "mSubMode") instanceof NcfPhotoMode && screen.previewing()));
        assertEquals(Arrays.asList(ImageFormat.YUV_420_888 + ":320x240", ImageFormat.YUV_420_888 + ":4000x3000",
                BLOB + ":4000x3000", ImageFormat.RAW_SENSOR + ":4000x3000"), streams(screen));
        controller.pause().stop().destroy();
    }
}
