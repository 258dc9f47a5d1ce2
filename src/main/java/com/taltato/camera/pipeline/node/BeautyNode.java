/*
 * Applies beauty retouching in place to the first input image, using face rectangles taken from
 * the first capture result. It then forwards the same buffer with its capture results and tuning
 * images unchanged. The NodeInput setter supplies the beauty levels, which onAlgoMethodCall hands
 * to BeautyShotUtil along with the capture orientation and camera id.
 */
package com.taltato.camera.pipeline.node;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;

import com.taltato.algolib.beautyshot.BeautyShotUtil;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;

import java.util.List;

public class BeautyNode extends BaseAlgoNode<BeautyNode.NodeInput, BeautyNode.NodeOutput> {

    /**
     * Minimum face size passed to the face-rectangle conversion; the distortion correction node
     * passes -1 in the same position.
     */
    private final static float MinFaceSizeValue = 0.1f;

    @Override
    public AlgoName getAlgoName() {
        return AlgoName.Beauty;
    }

    @Override
    protected NodeOutput onCreateOutput(NodeInput input) {
        return new NodeOutput(input);
    }

    public static class NodeInput extends BasicInput {
        private int[] mBeautyLevels;

        public NodeInput setBeautyLevel(int[] beautyLevels) {
            mBeautyLevels = beautyLevels;
            return this;
        }
    }

    public static class NodeOutput extends BasicOutput {
        public NodeOutput(NodeInput input) {
            super(input);
        }
    }

    @Override
    protected int onAlgoMethodCall(NodeInput input, NodeOutput output) {

        ImageBuffer imageBuffer = input.getInputImageBuffer().get(0);
        // A null first capture result yields null faces rather than an exception, and that null is
        // what the converter receives.
        Face[] faces = input.getInputTotalCaptureResult().get(0)==null ? null
                : input.getInputTotalCaptureResult().get(0)
                .get(CaptureResult.STATISTICS_FACES);
        //get face rect info position for beauty shot
        List<int[]> rectList = Utils.convertFaceRectToIntArrList(faces,
                input.mExtra.getSensorRect(),
                imageBuffer.getWidth(),imageBuffer.getHeight(),MinFaceSizeValue);

        // toArray fills this array in place because its length equals the list size; each row is
        // one rectangle of four ints.
        int[][]   rects = new int[rectList.size()][4];
        rectList.toArray(rects);
        input.mExtra.getCaptureHolder().getMakerNote().put("PROC", "Beauty");
        LogUtil.i(TAG, "run: BeautyShotUtil.ProcessPicture+++");

        // The image is modified inside its own byte buffers, so the same buffer is passed on as
        // the output below. The last argument is true only when the camera id equals 1.
        BeautyShotUtil.ProcessPicture(imageBuffer.getByteBuffers(),
                imageBuffer.getWidth(), imageBuffer.getHeight(), imageBuffer.getRowStride(),
                input.mBeautyLevels, input.mExtra.getCaptureOri(), rectList.size(),
                rects, input.mExtra.getCameraId()==1);

        LogUtil.i(TAG, "run: BeautyShotUtil.ProcessPicture---");
        output.setOutputFormat(DataFormat.ByteBuffer);
        output.addOutputImageBuffer(imageBuffer);
        output.addOutputTotalCaptureResult(input.getInputTotalCaptureResult());
        output.addOutputTuningImage(input.getInputTuningImage());
        return 0;
    }
}
