/*
 * Runs a face-aware portrait effect in place on the first input YUV frame, then passes that same
 * buffer downstream. The frame's face statistics are mapped from sensor coordinates into
 * picture-pixel rectangles. The native library is then initialised, given the three planes with
 * their strides, the face boxes and the rotation, and released again within the same call, so no
 * library state outlives one frame.
 */
package com.taltato.camera.pipeline.node;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;

import com.taltato.algolib.superportrait.SuperPortraitUtil;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;

import java.util.Arrays;
import java.util.List;

public class SuperPortraitNode extends BaseAlgoNode<SuperPortraitNode.NodeInput, SuperPortraitNode.NodeOutput> {

    @Override
    public AlgoName getAlgoName() {
        return AlgoName.SuperPortrait;
    }

    @Override
    protected int onAlgoMethodCall(SuperPortraitNode.NodeInput nodeInput, SuperPortraitNode.NodeOutput nodeOutput) {
        final ImageBuffer imageBuffer = nodeInput.getInputImageBuffer().get(0);
        CaptureResult mResult = nodeInput.getInputTotalCaptureResult().get(0);
        Face[] mFaces = mResult.get(CaptureResult.STATISTICS_FACES);

        int jpeg_orientation = imageBuffer.getRotation();
        LogUtil.i(TAG,"SuperPortrait: " + jpeg_orientation + ", face=" + Arrays.toString(mFaces));
        int mPicWidth = imageBuffer.getWidth();
        int mPicHeight = imageBuffer.getHeight();

        // Tags the capture's maker note so the saved picture records which processing path
        // produced it.
        nodeInput.mExtra.getCaptureHolder().getMakerNote().put("PROC","SP");

        List<int[]> lists = Utils.convertFaceRectToIntArrList(mFaces, nodeInput.mExtra.getSensorRect(), mPicWidth, mPicHeight, 0.1f);
        // The array is sized to the list, so toArray stores the list's own int arrays into it
        // instead of allocating a new one. An empty list gives an empty array and a face count of
        // zero.
        int[][] faces = new int[lists.size()][4];
        lists.toArray(faces);
        SuperPortraitUtil.init();
        SuperPortraitUtil.processDirectly(imageBuffer.getByteBuffers()[0], imageBuffer.getByteBuffers()[1],
                imageBuffer.getByteBuffers()[2], imageBuffer.getWidth(), imageBuffer.getHeight(),
                imageBuffer.getRowStride()[0], imageBuffer.getRowStride()[1], faces, lists.size(), jpeg_orientation );
        SuperPortraitUtil.unInit();
        LogUtil.i(TAG,"SuperPortrait---");
        // No copy is made: the processed input buffer itself becomes the output, and the capture
        // results and tuning image are passed through.
        nodeOutput.setOutputFormat(DataFormat.ByteBuffer);
        nodeOutput.addOutputImageBuffer(imageBuffer);
        nodeOutput.addOutputTotalCaptureResult(nodeInput.getInputTotalCaptureResult());
        nodeOutput.addOutputTuningImage(nodeInput.getInputTuningImage());
        return 0;
    }

    @Override
    protected NodeOutput onCreateOutput(NodeInput nodeInput) {
        return new NodeOutput(nodeInput);
    }

    public static class NodeInput extends BasicInput {

    }
    public static class NodeOutput extends BasicOutput {
        NodeOutput(BasicInput input) {
            super(input);
        }
    }
}
