/*
 * Detects a note's corner quad in the first captured YUV frame and crops the frame to it, passing
 * on one NV21 byte-array buffer. onAlgoMethodCall runs detection first; only if it returns 0 does
 * it crop, using the quad that detection wrote into a field. If either step fails, the full
 * uncropped frame is converted to NV21 and passed on instead. After either path, the capture
 * result and tuning image are forwarded and the input is closed.
 */
package com.taltato.camera.pipeline.node;

import android.graphics.ImageFormat;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import com.taltato.algolib.notedetect.NoteDetectUtil;
import com.taltato.camera.pipeline.AlgoUtil;
import com.taltato.common.ImageBuffer;
import com.taltato.common.utils.LogUtil;
import com.taltato.yuvutils.YuvUtils;

import java.nio.ByteBuffer;

public class NoteDetectNode extends BaseAlgoNode<NoteDetectNode.NodeInput, NoteDetectNode.NodeOutput> {

    /**
     * Detection writes the quad here and cropping reads it back, so a crop always uses the quad
     * from the most recent detection; setCropInputImage must run after setCaptureInputImage on the
     * same frame.
     */
    private final NoteDetectUtil.ArcSoftNoteEngineQuadPackage noteDetecCapturePoint = new NoteDetectUtil.ArcSoftNoteEngineQuadPackage();
    @Override
    protected NoteDetectNode.NodeOutput onCreateOutput(NoteDetectNode.NodeInput input) {
        LogUtil.w(TAG, "NoteDetectNode onCreateOutput");
        return new NodeOutput(input);
    }

    @Override
    protected int onAlgoMethodCall(NoteDetectNode.NodeInput input, NoteDetectNode.NodeOutput output) {
        LogUtil.w(TAG, "NoteDetectNode onAlgoMethodCall");

        // Only index 0 of the image and capture-result lists is used, so any further frames are
        // ignored.
        ImageBuffer imageBuffer = input.getInputImageBuffer().get(0);
        TotalCaptureResult totalCaptureResult = input.getInputTotalCaptureResult().get(0);
        // Starting at -1 means a failed detection leaves ret nonzero and sends control to the
        // uncropped fallback below.
        int ret = -1;

        if (totalCaptureResult != null && imageBuffer != null) {
            Image image = AlgoUtil.convertImageFromImageBuffer(imageBuffer);

            int captureRet = setCaptureInputImage(image);
            LogUtil.w(TAG, "NoteDetectNode setCaptureInputImage ret: " + captureRet);
            if (captureRet == 0) {
                ret = setCropInputImage(image, output);
                LogUtil.w(TAG, "NoteDetectNode setCropInputImage ret: " + ret);
            }

            if (ret != 0 ) {
                // Fall back to the uncropped frame when detection or cropping failed
                byte[] bytes = YuvUtils.getByteFromNV21Image(image, 0, false);
                // The fallback keeps the full frame's width and height and reuses the input's row
                // stride with the freshly converted NV21 bytes.
                output.addOutputImageBuffer(new ImageBuffer(ImageFormat.NV21, image.getWidth(), image.getHeight(), bytes, imageBuffer.getRowStride(), 0L));
                output.setOutputFormat(BaseAlgoNode.DataFormat.ByteArray);
                LogUtil.w(TAG, "NoteDetectNode skip because algo ret: " + ret);
            }

            // Exactly one buffer is added in this call: cropping adds one only when it returns 0,
            // and the fallback adds one only when ret is nonzero, so index 0 is that buffer.
            output.getOutputImageBuffer().get(0).retrieve();
            output.setOutputParamMap(null);
            output.addOutputTuningImage(input.getInputTuningImage());
            output.addOutputTotalCaptureResult(input.getInputTotalCaptureResult());
            // The input is closed only after the output buffer has been built from its image.
            input.close();

        } else {
            // A missing image or capture result returns -1 with no output buffer added.
            LogUtil.w(TAG, "NoteDetectNode input.getInputImageBuffer().size: " + input.getInputImageBuffer().size());
            return -1;
        }



        return 0;
    }


    /**
     * Returns -1 for any layout other than three planes; otherwise it returns the native result.
     * The V plane is passed without its own stride, so it is taken to share the U plane's row
     * stride.
     */
    public int  setCaptureInputImage(Image image) {
        int ret;
        if (image.getPlanes().length == 3) {
            ret = NoteDetectUtil.detectVerticesVideoNoteEngine(image.getPlanes()[0].getBuffer(),
                    image.getPlanes()[1].getBuffer(),
                    image.getPlanes()[2].getBuffer(),
                    image.getPlanes()[0].getRowStride(),
                    image.getPlanes()[1].getRowStride(),
                    image.getWidth(),
                    image.getHeight(),
                    true,
                    noteDetecCapturePoint
            );
        } else {
            return -1;
        }

        return ret;
    }

    public int setCropInputImage(Image image, NodeOutput output) {
        // The native crop reports width in slot 0, height in slot 1 and the Y and UV row strides
        // in slots 2 and 3; slot 4 is not read here.
        int[] outCropWH = new int[5];
        if (image.getPlanes().length == 3) {
            ByteBuffer ByteBufferY = image.getPlanes()[0].getBuffer();
            ByteBuffer ByteBufferU = image.getPlanes()[1].getBuffer();
            ByteBuffer ByteBufferV = image.getPlanes()[2].getBuffer();
            int yStride = image.getPlanes()[0].getRowStride();
            int uvStride = image.getPlanes()[1].getRowStride();
            int width = image.getWidth();
            int height = image.getHeight();

            int[] rowStrides = new int[2];
            // Both scratch arrays are sized for the full frame, and the copies below read
            // cropWidth*cropHeight Y bytes and half that in UV, so the crop must fit inside the
            // frame.
            byte[] outY = new byte[width * height];
            byte[] outUV = new byte[width * height / 2];

            int ret = NoteDetectUtil.cropImageNoteEngine(
                    ByteBufferY, ByteBufferU, ByteBufferV, yStride, uvStride, width, height,
                    noteDetecCapturePoint, outY, outUV, outCropWH);
            if (ret != 0) {
                return ret;
            }
            int cropWidth = outCropWH[0];
            int cropHeight = outCropWH[1];
            rowStrides[0] = outCropWH[2];
            rowStrides[1] = outCropWH[3];

            // Y and UV are packed back to back. A 1000x800 crop gives 800,000 Y bytes followed by
            // 400,000 UV bytes, 1,200,000 in total. This buffer is added only when ret is zero.
            byte[] outImageBuffer = new byte[cropWidth * cropHeight * 3 / 2];
            System.arraycopy(outY, 0, outImageBuffer, 0, cropWidth * cropHeight);
            System.arraycopy(outUV, 0, outImageBuffer, cropWidth * cropHeight,
                    outImageBuffer.length - cropWidth * cropHeight);
            output.addOutputImageBuffer(new ImageBuffer(
                    ImageFormat.NV21,
                    cropWidth,
                    cropHeight,
                    outImageBuffer,
                    rowStrides,
                    0L));
            output.setOutputFormat(BaseAlgoNode.DataFormat.ByteArray);

            return  ret;
        } else {
            return -1;
        }

    }


    @Override
    public AlgoName getAlgoName() {
        return AlgoName.NoteDetect;
    }


    public static class NodeInput extends BasicInput {

        private int mNoteDetectStatus;

        public NodeInput setNoteDetectStatus(int status) {
            mNoteDetectStatus = status;
            return this;
        }

    }

    public static class NodeOutput extends BasicOutput {

        NodeOutput(NodeInput input) {
            super(input);
        }

    }

}
