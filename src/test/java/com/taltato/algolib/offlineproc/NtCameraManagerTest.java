/*
 * Runs one offline request end to end under Robolectric. A 64x48 YUV frame and its capture result
 * go into NtCameraManager.processImgRequest, and the JPEG comes out in an image from the JPEG
 * provider. The listener decodes that JPEG with ImageIO. The test waits until the input image is
 * closed, then checks the picture size and that the left-to-right luma ramp survives as dark left
 * and bright right pixels. It also checks that no image is still counted as processing.
 */
package com.taltato.algolib.offlineproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Looper;

import com.taltato.common.ImageReaderReference;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The offline request as the capture nodes send it (NcfQcomMMFNode: camera frames in, a JPEG image of the
 * NtCam provider out) goes to the vendor camera service and comes back to the listener with the JPEG made.
 */
@RunWith(RobolectricTestRunner.class)
public class NtCameraManagerTest {
    private static final int W = 64;
    private static final int H = 48;

    /** A camera frame whose luma rises from left (dark) to right (bright). */
    private static NtCameraManager.NtImage frame() {
        // The frame goes through a real ImageWriter into an ImageReader, so the manager receives
        // an Image acquired from a reader, with that reader's plane strides.
        ImageReader reader = ImageReader.newInstance(W, H, ImageFormat.YUV_420_888, 2);
        ImageWriter writer = ImageWriter.newInstance(reader.getSurface(), 2);
        Image image = writer.dequeueInputImage();
        ByteBuffer y = image.getPlanes()[0].getBuffer();
        for (int row = 0; row < H; row++) {
            for (int col = 0; col < W; col++) {
                // The row stride is read from the plane, not assumed to be W, since a plane's rows
                // may be padded. col*255/(W-1) gives 0 at col 0 and 255 at col 63; col 2 gets 8
                // and col 61 gets 246.
                y.put(row * image.getPlanes()[0].getRowStride() + col, (byte) (col * 255 / (W - 1)));
            }
        }
        for (int p = 1; p < 3; p++) {
            ByteBuffer uv = image.getPlanes()[p].getBuffer();
            // 128 is neutral chroma, so the decoded picture is grey and each RGB channel follows
            // the luma.
            for (int i = 0; i < uv.capacity(); i++) uv.put(i, (byte) 128);
        }
        // The same 1000 goes into the capture result's SENSOR_TIMESTAMP, so the frame and its
        // result carry one timestamp.
        image.setTimestamp(1000L);
        writer.queueInputImage(image);
        // Idling the main looper delivers the queued image to the reader, so acquireNextImage has
        // an image to return.
        shadowOf(Looper.getMainLooper()).idle();
        Image received = reader.acquireNextImage();
        ImageReaderReference readerReference = new ImageReaderReference(reader);
        return new NtCameraManager.NtImage(readerReference.new ImageReference(received), 0);
    }

    /** The frame's capture result, as the camera device reports it. */
    private static TotalCaptureResult result(long timestamp) {
        // Only SENSOR_TIMESTAMP is set in the result. The request is built on empty metadata for
        // camera id "0".
        CameraMetadataNative values = new CameraMetadataNative();
        values.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        CaptureRequest request = new CaptureRequest.Builder(new CameraMetadataNative(), false,
                CameraCaptureSession.SESSION_ID_NONE, "0", null).build();
        return new TotalCaptureResult("0", values, request, 0, 0, new ArrayList<>(), 0, new PhysicalCaptureResultInfo[0]);
    }

    @Test
    public void requestComesBackWithTheFrameAsJpeg() throws Exception {
        ArrayList<NtCameraManager.NtImage> inputs = new ArrayList<>();
        inputs.add(frame());
        ArrayList<Image> outputs = new ArrayList<>();
        // The output is an image dequeued from the JPEG provider at the frame's size; the manager
        // writes the encoded JPEG into it.
        outputs.add(NtCameraManager.NtCamImageProvider.Factory.getNtCamImageProvider(
                NtCameraManager.NtCamImageProvider.Type.JPEG, W, H).dequeueInputImage());
        ArrayList<NtCameraManager.NtCaptureResult> results = new ArrayList<>();
        results.add(new NtCameraManager.NtCaptureResult(result(1000L), 0));

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<BufferedImage> jpeg = new AtomicReference<>();
        Map<Object, Object> attributes = new HashMap<>();
        // The test does not rely on the call having finished when it returns: results come back
        // through the latch and the AtomicReference.
        NtCameraManager.processImgRequest(inputs, outputs, results, new NtCameraManager.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ArrayList<Image> images) {
                // The output images close when this returns.
                ByteBuffer data = images.get(0).getPlanes()[0].getBuffer();
                // Only the remaining bytes of plane 0 are copied, the encoded JPEG stream, before
                // the image closes.
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                try {
                    jpeg.set(ImageIO.read(new ByteArrayInputStream(bytes)));
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onInputImageClosed() {
                // The test waits for this callback, so the checks after await run once the manager
                // has closed the input frame.
                done.countDown();
            }

            @Override
            public void onProcessFail() {
            }

            @Override
            public void onBinderDie() {
            }

            @Override
            public void dumpSimulation(ArrayList<NtCameraManager.NtImage> in, ArrayList<NtCameraManager.NtCaptureResult> r,
                    Map map, Image metaImage) {
            }
        }, attributes);

        // Waits up to 60 s for the request; a timeout gives false and fails the test instead of
        // hanging.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        BufferedImage picture = jpeg.get();
        assertNotNull(picture);
        assertEquals(W, picture.getWidth());
        assertEquals(H, picture.getHeight());
        // & 0xff keeps the blue channel, which follows the luma in a grey picture. Column 2 was
        // written as 8 and column 61 as 246, so after JPEG loss they must still be under 40 and
        // over 200.
        int left = picture.getRGB(2, H / 2) & 0xff;
        int right = picture.getRGB(W - 3, H / 2) & 0xff;
        assertTrue("left " + left + " right " + right, left < 40 && right > 200);
        // Once the request is over, no image may remain counted as being processed.
        assertEquals(0, NtCameraManager.getProcessingImages());
    }
}
