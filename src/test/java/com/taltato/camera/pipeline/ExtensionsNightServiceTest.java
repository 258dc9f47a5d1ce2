package com.taltato.camera.pipeline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.LensShadingMap;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Looper;

import com.taltato.algolib.proxy.ExtensionsInterfaceProxyWrapper;
import com.taltato.algolib.supernight.SuperNightUtil;
import com.taltato.host.HostServices;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Night processing for another app: a client binds ExtensionsInterfaceProxyImplService as the app's own
 * client (ExtensionsInterfaceProxyWrapper) does and hands it the frames of a night shot; the service runs
 * them through the night and reprocess nodes and fills the client's output image.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsNightServiceTest {
    private static final int W = 640, H = 480;

    private static Image frame(ImageWriter writer, int luma) {
        Image image = writer.dequeueInputImage();
        ByteBuffer y = image.getPlanes()[0].getBuffer();
        while (y.hasRemaining()) y.put((byte) luma);
        return image;
    }

    @Test
    public void aBoundClientGetsItsNightShotProcessedIntoItsOutputImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostServices.bindManifestServices(app);
        ImageWriter in = ImageWriter.newInstance(ImageReader.newInstance(W, H, ImageFormat.YUV_420_888, 10).getSurface(), 10);
        ImageWriter out = ImageWriter.newInstance(ImageReader.newInstance(W, H, ImageFormat.YUV_420_888, 2).getSurface(), 2);
        // the night bracket of the back camera: one frame per EV step
        Image[] frames = new Image[SuperNightUtil.EV_ARRAY.length];
        for (int i = 0; i < frames.length; i++) frames[i] = frame(in, 40 + 10 * i);
        Image output = out.dequeueInputImage();
        TotalCaptureResult[] results = new TotalCaptureResult[frames.length];
        for (int i = 0; i < frames.length; i++) {
            CameraMetadataNative values = new CameraMetadataNative();
            values.set(CaptureResult.JPEG_ORIENTATION, 90);
            values.set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, (int) SuperNightUtil.EV_ARRAY[i]);
            values.set(CaptureResult.SENSOR_EXPOSURE_TIME, 50_000_000L);
            values.set(CaptureResult.SENSOR_SENSITIVITY, 800);
            values.set(CaptureResult.STATISTICS_FACES, new Face[0]);
            values.set(CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL, new float[] {64, 64, 64, 64});
            values.set(CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE, CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE_ON);
            float[] gains = new float[4 * 4 * 3];
            java.util.Arrays.fill(gains, 1f);
            values.set(CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP, new LensShadingMap(gains, 3, 4));
            values.set(CaptureResult.CONTROL_ZOOM_RATIO, 1f);
            values.set(CaptureResult.SCALER_CROP_REGION, new Rect(0, 0, 4000, 3000));
            CaptureRequest request = new CaptureRequest.Builder(new CameraMetadataNative(), false, -1, "0", new HashSet<>()).build();
            results[i] = new TotalCaptureResult("0", values, request, 1, i, new ArrayList<>(), 0, new PhysicalCaptureResultInfo[0]);
        }

        // as the service reads the call: the frames, the images to fill, their results, and a tuning image; made from
        // a worker thread, as the bound service is made on the main thread
        Image tuning = frame(in, 0);
        Thread call = new Thread(() -> new ExtensionsInterfaceProxyWrapper(app).processNight(frames, new Image[] {output}, results, tuning));
        call.start();
        while (call.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            call.join(10);
        }

        ByteBuffer y = output.getPlanes()[0].getBuffer();
        boolean lit = false;
        while (y.hasRemaining()) lit |= y.get() != 0;
        assertTrue(lit);
    }
}
