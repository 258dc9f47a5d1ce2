/*
 * Runs AlgoPostTask end to end. Each task test builds a task with the factory, sets a capture
 * holder and sensor rect as its extra, names its nodes with their inputs, then feeds capture
 * results and image buffers and waits on a latch for the completion listener's JPEG. The last test
 * calls the static interceptor through reflection on a DataCollector, with no task running. Frames
 * are a small 64x48 NV21 gradient, so runs are quick and the JPEG width can be checked against W.
 */
package com.taltato.camera.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.util.Pair;

import com.taltato.camera.pipeline.node.BaseAlgoNode;
import com.taltato.camera.pipeline.node.BeautyNode;
import com.taltato.camera.pipeline.node.IAlgoNode;
import com.taltato.camera.pipeline.node.JpegEncodeNode;
import com.taltato.camera.pipeline.node.PortraitRepairNode;
import com.taltato.camera.pipeline.node.YuvHdrNode;
import com.taltato.common.ImageBuffer;
import com.taltato.common.utils.JpegData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A capture task collects its frame and result, runs its node list on the post-processing thread and
 * hands the JPEG to its listener; face-only nodes are dropped for a frame without faces, and tuning
 * images switch the encoding to the HAL's unless the picture is mirrored.
 */
@RunWith(RobolectricTestRunner.class)
public class AlgoPostTaskTest {

    private static final int W = 64;
    private static final int H = 48;

    /**
     * With faces null, STATISTICS_FACES is left unset; that is the no-faces case of the first
     * test.
     */
    private static TotalCaptureResult result(Face[] faces) {
        CameraMetadataNative values = new CameraMetadataNative();
        values.set(CaptureResult.JPEG_ORIENTATION, 0);
        if (faces != null) {
            values.set(CaptureResult.STATISTICS_FACES, faces);
        }
        return new TotalCaptureResult(values, 1);
    }

    /**
     * 64 × 48 × 3 / 2 = 4608 bytes: 3072 luma bytes, then 1536 chroma bytes filled with the
     * neutral value 128.
     */
    private static byte[] frame() {
        byte[] nv21 = new byte[W * H * 3 / 2];
        for (int i = 0; i < W * H; i++) {
            // Luma is four times the column index, so each row ramps from 0 to 252 (column 63 ×
            // 4).
            nv21[i] = (byte) (i % W * 4);
        }
        java.util.Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        return nv21;
    }

    /** Runs task to its end; returns the JPEG its listener got. */
    private static JpegData run(AlgoPostTask task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<JpegData> jpeg = new AtomicReference<>();
        // The listener is set before the result and image are fed, so a fast completion cannot be
        // missed.
        task.setCompletedListener(output -> {
            jpeg.set(output.getResultJpegData());
            done.countDown();
        });
        task.addTotalCaptureResult(result(null));
        task.addImage(new ImageBuffer(ImageFormat.NV21, W, H, frame(), 1L));
        // The 60-second bound makes a task that never completes fail the test instead of hanging
        // it.
        assertTrue("the task did not finish", done.await(60, TimeUnit.SECONDS));
        return jpeg.get();
    }

    /**
     * Sets the extra on the given task and returns that same task, so it wraps the factory call
     * inline.
     */
    private static AlgoPostTask task(AlgoPostTask task) {
        task.setExtra(new DataCollector.ExtraBuilder()
                .setCaptureHolder(new CaptureHolder())
                .setSensorRect(new Rect(0, 0, W, H))
                .build());
        return task;
    }

    @Test
    public void capturedFrameBecomesJpegWithoutFaceNodesWhenThereAreNoFaces() throws Exception {
        AlgoPostTask task = task(AlgoPostTask.Factory.createAlgoPostTask(1));
        task.addNodeParameter(IAlgoNode.AlgoName.PortraitRepair, new PortraitRepairNode.NodeInput());
        task.addNodeParameter(IAlgoNode.AlgoName.Beauty, new BeautyNode.NodeInput());
        task.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());

        JpegData jpeg = run(task);
        byte[] bytes = jpeg.getBytes();
        assertNotNull(bytes);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        assertEquals(W, jpeg.getWidth());
        // The pipeline string lists the nodes that actually ran; the face nodes are absent because
        // the result carried no faces.
        String pipeline = task.getAlgoPipeline();
        assertTrue(pipeline, pipeline.contains("JpegEncode"));
        assertFalse(pipeline, pipeline.contains("PortraitRepair"));
        assertFalse(pipeline, pipeline.contains("Beauty"));
    }

    @Test
    public void hdrBracketWithoutFaceStatisticsBecomesJpeg() throws Exception {
        // PhotoMode's YUV HDR task: EV 0 and -24, the first frame copied once more.
        AlgoPostTask task = task(AlgoPostTask.Factory.createAlgoPostTask(2));
        task.addNodeParameter(IAlgoNode.AlgoName.YuvHdr, new YuvHdrNode.NodeInput().setEvList(new int[] {0, -24})
                .setNeedCopyEv0(true).setRWImageOutputType(RWImageProvider.Type.YUV));
        task.addNodeParameter(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput());
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<JpegData> jpeg = new AtomicReference<>();
        task.setCompletedListener(output -> {
            jpeg.set(output.getResultJpegData());
            done.countDown();
        });
        // The writer supplies real Image objects through a two-buffer YUV reader surface; the loop
        // dequeues both buffers.
        ImageWriter writer = ImageWriter.newInstance(
                ImageReader.newInstance(W, H, ImageFormat.YUV_420_888, 2).getSurface(), 2);
        for (int i = 0; i < 2; i++) {
            CameraMetadataNative values = new CameraMetadataNative(); // face detection off: no face statistics
            values.set(CaptureResult.JPEG_ORIENTATION, 0);
            // Result and image get the same timestamp, 1 then 2, for each of the two frames.
            values.set(CaptureResult.SENSOR_TIMESTAMP, i + 1L);
            // Compensation values 0 and -24 match the EV list given to the YuvHdr node.
            values.set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, i == 0 ? 0 : -24);
            task.addTotalCaptureResult(new TotalCaptureResult(values, 1));
            Image image = writer.dequeueInputImage();
            image.setTimestamp(i + 1L);
            task.addImage(new ImageBuffer(image));
        }
        assertTrue("the task did not finish", done.await(60, TimeUnit.SECONDS));
        byte[] bytes = jpeg.get().getBytes();
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
    }

    @Test
    public void tuningImagesSwapInHalJpegEncodingUnlessMirroredAndFacesKeepTheirNodes() throws Exception {
        // The interceptor is a private static field, read with a null owner.
        Field field = AlgoPostTask.class.getDeclaredField("sAlgoListInterceptor");
        field.setAccessible(true);
        AlgoPostTask.AlgoListInterceptor interceptor = (AlgoPostTask.AlgoListInterceptor) field.get(null);
        // One 20x20 face with score 90, so PortraitRepair is expected to stay in the list.
        Face face = new Face.Builder().setBounds(new Rect(10, 10, 30, 30)).setScore(90).build();
        // Both mirror values are run; only the unmirrored case should switch to HAL encoding.
        for (boolean mirror : new boolean[] {false, true}) {
            DataCollector collector = new DataCollector(1, 1, true, null);
            collector.setExtra(new DataCollector.ExtraBuilder()
                    .setCaptureHolder(new CaptureHolder()).setMirror(mirror).build());
            collector.addTotalCaptureResult(result(new Face[] {face}));
            collector.addTuningImage(new ImageBuffer(ImageFormat.NV21, W, H, frame(), 1L));
            List<Pair<IAlgoNode.AlgoName, BaseAlgoNode.BasicInput>> list = new ArrayList<>();
            list.add(new Pair<>(IAlgoNode.AlgoName.PortraitRepair, new PortraitRepairNode.NodeInput()));
            list.add(new Pair<>(IAlgoNode.AlgoName.JpegEncode, new JpegEncodeNode.NodeInput()));

            // The list is changed in place, so the assertions read the entries at index 0 and 1
            // afterwards.
            interceptor.onInterceptorList(list, collector, false);
            assertEquals(IAlgoNode.AlgoName.PortraitRepair, list.get(0).first);
            assertEquals(mirror ? IAlgoNode.AlgoName.JpegEncode : IAlgoNode.AlgoName.HALJpegEncode,
                    list.get(1).first);
        }
    }
}
