/*
 * Applies a single-frame portrait blur to the first YUV buffer. Faces from the first capture
 * result are converted to integer rectangles, then the buffer, portrait and shine levels, face
 * list and capture orientation go to the bokeh library, and that same buffer object is forwarded
 * as the output image.
 */
package com.taltato.camera.pipeline.node;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;

import com.taltato.algolib.singlecambokeh.ISingleCamBokeh;
import com.taltato.common.ImageBuffer;
import com.taltato.common.setting.Utils;
import com.taltato.common.utils.LogUtil;

import java.util.List;

public class SingleCamBokehNode
    extends BaseAlgoNode<SingleCamBokehNode.NodeInput, SingleCamBokehNode.NodeOutput> {
    private static final float MinFaceSizeValue = 0.1f;

    @Override
    public IAlgoNode.AlgoName getAlgoName() {
        return IAlgoNode.AlgoName.SingleCamBokeh;
    }

    public static class NodeInput extends BasicInput {
        int portraitLevel;
        int shineThreshold;
        int shineLevel;

        public NodeInput setPortraitLevel(int portraitLevel) {
            this.portraitLevel = portraitLevel;
            return this;
        }

        public NodeInput setShineThreshold(int shineThreshold) {
            this.shineThreshold = shineThreshold;
            return this;
        }

        public NodeInput setShineLevel(int shineLevel) {
            this.shineLevel = shineLevel;
            return this;
        }
    }

    public static class NodeOutput extends BaseAlgoNode.BasicOutput {
        public NodeOutput(NodeInput input) {
            super(input);
        }
    }

    @Override
    protected NodeOutput onCreateOutput(NodeInput input) {
        return new NodeOutput(input);
    }

    @Override
    protected int onAlgoMethodCall(NodeInput input, NodeOutput output) {
        // Derived from the camera type; it drives the face conversion and is passed to the
        // library.
        boolean mIsFront = Utils.isFrontCamera(input.mExtra.getCameraType());
        ImageBuffer yuv =input.getInputImageBuffer().get(0);
        Face[] faces = null;
        // Faces stay null when the first capture result is missing, and the converter then
        // receives null.
        if(input.getInputTotalCaptureResult().get(0) != null){
            faces = input.getInputTotalCaptureResult().get(0).get(CaptureResult.STATISTICS_FACES);
        }
        List<int[]> faceList = Utils.convertFaceRectToIntArrList(faces, input.mExtra.getSensorRect(), yuv.getWidth(), yuv.getHeight(),
                MinFaceSizeValue, mIsFront);
        // toArray fills facesArray itself, since its length equals the list size.
        int[][] facesArray = new int[faceList.size()][4];
        faceList.toArray(facesArray);

        LogUtil.i(TAG, "run: SingleCamBokehUtil.process+++");
        // Tags the maker note with the portrait level, e.g. level 3 gives SBK:3.
        input.mExtra.getCaptureHolder().getMakerNote().put("PROC","SBK:"+ input.portraitLevel);
        ISingleCamBokeh.getInstance().processPicture(
                yuv.getByteBuffers(),
                yuv.getWidth(),
                yuv.getHeight(),
                yuv.getRowStride(),
                input.portraitLevel,
                input.shineThreshold,
                input.shineLevel,
                facesArray,
                facesArray.length,
                input.mExtra.getCaptureOri(),
                mIsFront);
        LogUtil.i(TAG, "run: SingleCamBokehUtil.process---");
        // Output is the input buffer itself, in ByteBuffer format, with all input capture results
        // and tuning images forwarded.
        output.setOutputFormat(DataFormat.ByteBuffer);
        output.addOutputImageBuffer(yuv);
        output.addOutputTotalCaptureResult(input.getInputTotalCaptureResult());
        output.addOutputTuningImage(input.getInputTuningImage());
        return 0;
    }
}
